/*
 * Sends image uploads and online-package matching to the backend through ApiClient. Replies are
 * decoded into the caller's expected types.
 */
package com.pritarel.app.data.remote

import android.content.Context
import android.net.Uri
import com.pritarel.app.core.AppJson
import com.pritarel.app.data.remote.ApiClient.body
import com.pritarel.app.data.remote.ApiClient.post
import com.pritarel.app.ui.customer.DMatchPackageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/** 通用接口：图片上传与团购套餐识别。 */
class Api {
    /** 上传图片原始字节；回复 {url}（可能是 /uploads/… 的相对地址）。 */
    suspend fun uploadImage(context: Context, uri: Uri, kind: String): UploadResult {
        val resolver = context.contentResolver
        // The stream is read on the IO dispatcher. A null stream becomes an ApiException with
        // status 0, and an unknown MIME type defaults to image/jpeg.
        val (bytes, type) = withContext(Dispatchers.IO) {
            val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException("无法读取图片", 0)
            data to (resolver.getType(uri) ?: "image/jpeg")
        }
        // Sends the raw bytes as the body rather than multipart. kind travels as a query
        // parameter, and the reply is decoded into UploadResult.
        val r = ApiClient.send("POST", "/api/upload", bytes.toRequestBody(type.toMediaTypeOrNull()), mapOf("kind" to kind))
        return AppJson.decodeFromJsonElement(r)
    }

    /**
     * body() encodes the request with default values included before posting.
     */
    suspend fun matchOnlinePackage(req: DMatchPackageRequest): MatchPackageResponse = post("/api/online-packages/match", body(req))
}
