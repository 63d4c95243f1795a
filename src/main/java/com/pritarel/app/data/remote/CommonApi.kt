/*
 * Wraps the shared account and messaging endpoints over ApiClient. login stores the session and
 * then calls me() to fill in the user. watchUnread polls in a loop for as long as the calling
 * coroutine lives.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.AnnouncementItem
import com.pritarel.app.data.remote.ApiClient.get
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 各端共用的接口：登录、当前用户、消息与公告。 */
class CommonApi {
    /** 手机号 + 密码登录：保存会话，再刷新用户与资料。 */
    suspend fun login(phone: String, password: String) {
        // The role comes from ServiceLocator, so init must have run. The session is not touched if
        // this request throws.
        val r = ApiClient.call("POST", "/api/auth/login", buildJsonObject {
            put("phone", phone); put("password", password); put("role", ServiceLocator.role)
        })
        // A missing user object or missing fields fall back to null name and phone and a dstoreId
        // of 0 through the tolerant readers.
        val user = r.fieldOrNull("user")
        ServiceLocator.session.login(
            asStringOrEmpty(r.fieldOrNull("token")),
            asStringOrNull(user.fieldOrNull("name")),
            asStringOrNull(user.fieldOrNull("phone")),
            asLongOrZero(user.fieldOrNull("dstoreId")),
        )
        // The session is saved first, so this request already carries the new token. If me()
        // fails, the login stays saved and the exception propagates to the caller.
        me()
    }

    /** 刷新会话中的 user 与 profile。 */
    suspend fun me() {
        val r = ApiClient.call("GET", "/api/me")
        // A user or profile value that is absent or not an object is stored as null.
        ServiceLocator.session.setUser(r.fieldOrNull("user") as? JsonObject, r.fieldOrNull("profile") as? JsonObject)
    }

    /**
     * unread is sent as the text true or false.
     */
    suspend fun notifications(unreadOnly: Boolean): ListResponse<NotificationItem> =
        get("/api/notifications", mapOf("unread" to unreadOnly))

    suspend fun markRead(id: Long) {
        ApiClient.call("POST", "/api/notifications/$id/read")
    }

    /** 修改密码；oldPassword 为 null 时是强制重设（不校验原密码）。 */
    suspend fun changePassword(oldPassword: String?, newPassword: String) {
        ApiClient.call("POST", "/api/auth/password", buildJsonObject {
            // When oldPassword is null, the key is left out entirely rather than sent as null.
            if (oldPassword != null) put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        })
    }

    suspend fun feedback(content: String) {
        ApiClient.call("POST", "/api/feedback", buildJsonObject { put("content", content) })
    }

    suspend fun agreement(kind: String): TextDoc = get("/api/agreements/$kind")

    suspend fun guide(role: String): TextDoc = get("/api/guides/$role")

    suspend fun announcements(role: String): ListResponse<AnnouncementItem> = get("/api/announcements", mapOf("role" to role))

    /**
     * 每 30 秒查询未读数，变化时回调 (total, prev)；首次回调 prev 为 -1。未登录时不查询。
     * 出错只跳过本轮，直到所在协程被取消。
     */
    suspend fun watchUnread(onChange: (total: Int, prev: Int) -> Unit) {
        // Starting at -1 differs from any non-negative count, so the first successful poll always
        // calls back.
        var prev = -1
        while (true) {
            // While logged out, nothing is fetched and prev keeps its value. After a re-login, a
            // callback fires only if the count differs from the last one seen.
            if (ServiceLocator.session.state.value.isLoggedIn) {
                try {
                    // A missing or non-numeric total reads as 0.
                    val total = asIntOrZero(get<JsonObject>("/api/notifications/unread-count")["total"])
                    if (total != prev) {
                        onChange(total, prev)
                        prev = total
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
            // The delay also runs after failures and while logged out, so checks are never closer
            // than 30 s apart.
            delay(30_000)
        }
    }
}
