/*
 * Every request goes through send, which builds the URL from the current base, attaches the bearer
 * token, runs the call on IO and parses the reply. call wraps a JsonElement body. get and post
 * decode the result into the caller's type. The side effects live in send: a 401 clears the
 * session before the error is thrown, and successful non-GET requests to order-related paths
 * broadcast ordersChanged.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 后端回复的错误；message 即服务器给出的文字，页面直接显示。 */
class ApiException(message: String, val status: Int) : Exception(message)

/**
 * 后端调用：JSON 经 OkHttp 发往 [AppConfig.BASE_URL]（每次调用时读取），在 IO 线程执行，
 * 带上 TokenStore 中的令牌。401 时清除登录并发出 unauthorized；订单类写操作后发出 ordersChanged。
 */
object ApiClient {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** 请求体连同默认值一起编码，后端不必知道客户端的默认值。 */
    @PublishedApi internal val bodyJson = Json(AppJson) { encodeDefaults = true }

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun send(method: String, path: String, body: RequestBody? = null, query: Map<String, Any> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
            // Trailing slashes on the base are trimmed, so a base ending in "/" plus "/api/me"
            // yields a single slash. Query values are stringified, so true becomes "true".
            val url = (AppConfig.BASE_URL.trimEnd('/') + path).toHttpUrl().newBuilder()
                .apply { query.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }.build()
            val request = Request.Builder().url(url)
                .method(method, body ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody())
            // The token is read per request, so a new login applies to the next call, and no
            // header is sent when logged out.
            ServiceLocator.tokenStore.token?.let { request.header("Authorization", "Bearer $it") }
            http.newCall(request.build()).execute().use { resp ->
                val json = runCatching { AppJson.parseToJsonElement(resp.body?.string().orEmpty()) }.getOrNull()
                // This check runs before the success check, so a 401 always logs out and the
                // caller still receives an ApiException.
                if (resp.code == 401) {
                    ServiceLocator.session.clearLogin()
                    AppEvents.unauthorized()
                }
                if (!resp.isSuccessful) {
                    val msg = json.fieldOrNull("message").asStringOrEmpty()
                    // The server's message is preferred. Without one, the text carries the HTTP
                    // status code, for example 404.
                    throw ApiException(msg.ifBlank { "请求失败（${resp.code}）" }, resp.code)
                }
                // 订单类写操作成功后通知各订单列表刷新
                if (method != "GET" && orderWrite.containsMatchIn(path)) AppEvents.ordersChanged(System.currentTimeMillis())
                // A success with an empty or unparsable body returns an empty object, so decoders
                // fall back to the model defaults.
                json ?: JsonObject(emptyMap())
            }
        }

    /**
     * Matches anywhere in the path, so /api/orders/…, /api/d/orders/…, /api/d/self-orders,
     * /api/d/self-tickets and /api/d/refunds all count.
     */
    private val orderWrite = Regex("/orders|/self-|/refunds")

    suspend fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, Any> = emptyMap()): JsonElement =
        send(method, path, body?.toString()?.toRequestBody(jsonType), query)

    /**
     * The function is inline and reified, so the target type's serializer is resolved at each call
     * site.
     */
    suspend inline fun <reified T> get(path: String, query: Map<String, Any> = emptyMap()): T =
        AppJson.decodeFromJsonElement(call("GET", path, null, query))

    /**
     * method lets PUT and DELETE reuse the same decode path, and a null body becomes an empty body
     * in send.
     */
    suspend inline fun <reified T> post(path: String, body: JsonElement? = null, method: String = "POST"): T =
        AppJson.decodeFromJsonElement(call(method, path, body))

    inline fun <reified T> body(value: T): JsonElement = bodyJson.encodeToJsonElement(value)
}
