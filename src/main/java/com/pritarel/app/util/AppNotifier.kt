/*
 * Posts new-message notifications. ensurePermission registers a permission request while the
 * activity is being created and fires it on the first onStart. notify checks the permission again,
 * creates the channel and posts under one fixed id.
 */
package com.pritarel.app.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** 系统通知：新消息提醒。 */
object AppNotifier {
    private const val CHANNEL_ID = "messages"
    /**
     * Every notify call uses this id, so each new notification overwrites the last instead of
     * stacking.
     */
    private const val NOTIFICATION_ID = 1

    /**
     * Android 13+ 申请通知权限。在 super.onCreate 之前调用：此处只注册，页面 onStart 后才发起申请。
     */
    fun ensurePermission(activity: ComponentActivity) {
        // Below Android 13 there is no runtime notification permission, and an already granted one
        // needs no launcher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(activity)) return
        // registerForActivityResult must run before the activity reaches STARTED, which is why the
        // call must come early. The empty callback ignores the user's answer.
        val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The observer removes itself first, so the request fires on one onStart only.
                owner.lifecycle.removeObserver(this)
                // Checked again because the permission may have been granted between creation and
                // start.
                if (!granted(activity)) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        })
    }

    /** 发一条（替换上一条）通知，点开进入应用；count 作为角标数。 */
    fun notify(context: Context, count: Int, title: String, text: String) {
        // Without the permission on Android 13+, nothing is posted and no error is raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(context)) return
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel, so repeating
            // this on every call does not add channels.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // open is null when the package has no launch intent, and then the notification has no tap
        // action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; FLAG_IMMUTABLE is required when targeting Android 12+.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setNumber(count)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Reached only on Android 13+ in the paths above.
     */
    private fun granted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
