/*
 * STAND-IN — the backend replacement. The platform's real backend server can't be had on this
 * machine; this small HTTP server (JDK HttpServer + kotlinx.serialization) stands in for it. It
 * serves every endpoint the app's API classes (com.pritarel.app.data.remote) call and does the work
 * in memory, starting from the seed stubs/backend/data/backend-seed.json. Tests start it in-process
 * on a free port; README.md ("Backend replacement") tells how to run it by hand.
 */
package com.pritarel.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Starts on [port] (0 picks a free one); [url] is where it listens. Requests run one at a time. */
class BackendServer(port: Int = 0, seed: String = defaultSeed()) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val backend = Backend(plain(Json.parseToJsonElement(seed)) as Rec)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): BackendServer = apply {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) = try {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val call = Call(ex.requestMethod, ex.requestURI.path, query, ex.requestBody.readBytes(),
            ex.requestHeaders.getFirst("Content-Type").orEmpty(),
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
        val (status, reply) = try {
            200 to backend.serve(call)
        } catch (f: Fail) {
            f.status to mapOf("message" to f.message)
        } catch (e: Exception) {
            500 to mapOf("message" to (e.message ?: e.toString()))
        }
        val (type, bytes) = if (reply is StoredFile) reply.type to reply.bytes
        else "application/json; charset=utf-8" to j(reply).toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    } finally {
        ex.close()
    }

    companion object {
        fun defaultSeed(): String = BackendServer::class.java.getResource("/backend-seed.json")!!.readText()
    }
}

/** `main [port]`: starts the replacement (default port 0 = a free one) and prints its URL. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("Backend replacement listening on ${server.url}")
}

/** One request; [m] is the match of its route's path pattern. */
class Call(
    val method: String, val path: String, val query: Map<String, String>,
    val raw: ByteArray, val contentType: String, val token: String?,
) {
    lateinit var m: MatchResult
    val body: Rec by lazy { runCatching { plain(Json.parseToJsonElement(String(raw))) as Rec }.getOrElse { mutableMapOf() } }
    fun id(group: Int = 1): Long = m.groupValues[group].toLong()
}

/** An error reply: status and the message the app shows. */
class Fail(val status: Int, message: String) : Exception(message)

class StoredFile(val type: String, val bytes: ByteArray)

typealias Rec = MutableMap<String, Any?>

/** JSON to plain Kotlin values (mutable maps and lists, String, Long, Double, Boolean, null). */
fun plain(e: JsonElement): Any? = when (e) {
    is JsonObject -> e.mapValuesTo(LinkedHashMap<String, Any?>()) { plain(it.value) }
    is JsonArray -> e.mapTo(ArrayList()) { plain(it) }
    JsonNull -> null
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

/** Plain values back to JSON; null map entries are left out. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

fun Rec.s(k: String): String = when (val v = this[k]) { null -> ""; is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString(); else -> v.toString() }
fun Rec.l(k: String): Long = (this[k] as? Number)?.toLong() ?: s(k).toLongOrNull() ?: 0L
fun Rec.d(k: String): Double = (this[k] as? Number)?.toDouble() ?: s(k).toDoubleOrNull() ?: 0.0
fun Rec.b(k: String): Boolean = this[k] == true

@Suppress("UNCHECKED_CAST")
fun Rec.list(k: String): MutableList<Any?> = this[k] as? MutableList<Any?> ?: ArrayList<Any?>().also { this[k] = it }

@Suppress("UNCHECKED_CAST")
fun Rec.recs(k: String): MutableList<Rec> = list(k) as MutableList<Rec>

@Suppress("UNCHECKED_CAST")
fun Rec.rec(k: String): Rec = this[k] as? Rec ?: LinkedHashMap<String, Any?>().also { this[k] = it }
