/*
 * STAND-IN — the device's gallery. Robolectric has no media store: this provider, registered by
 * StartApp under MediaStore's authority, takes each image the app saves to the gallery (insert,
 * then write, then clear IS_PENDING) and keeps it as a file under [folder] (target/gallery/), named
 * as the app names it. StartApp prints the files it got.
 */
package com.pritarel.stubs.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class DeviceGallery : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "image-${System.nanoTime()}"
        folder.mkdirs()
        File(folder, name).createNewFile()
        return uri.buildUpon().appendPath(name).build()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        if (fileOf(uri).exists()) 1 else 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (fileOf(uri).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    private fun fileOf(uri: Uri) = File(folder, uri.lastPathSegment.orEmpty())

    companion object {
        var folder = File("target/gallery")
    }
}
