/*
 * Sets up one lenient Json instance and null-tolerant readers. The readers turn loosely typed
 * response fields into strings, numbers or zero defaults instead of throwing.
 */
package com.pritarel.app.core

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 全应用共用的 Json：模型都有默认值，未知字段忽略。 */
val AppJson = Json {
    ignoreUnknownKeys = true
    // A null or unknown enum value for a non-null field falls back to that field's default instead
    // of failing the decode.
    coerceInputValues = true
    explicitNulls = false
    isLenient = true
}

fun <T> decode(element: JsonElement, deserializer: DeserializationStrategy<T>): T =
    AppJson.decodeFromJsonElement(deserializer, element)

/** 对象字段；接收者为 null 或非对象、字段缺失时为 null。JsonNull 原样返回。 */
fun JsonElement?.fieldOrNull(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/** 基本值的内容（字符串不带引号，数字为其文本）；null、JsonNull 和对象/数组为 null。 */
fun asStringOrNull(element: JsonElement?): String? =
    (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * The JvmName is needed because this top-level function and the extension below would otherwise
 * compile to the same static JVM signature.
 */
@JvmName("asStringOrEmptyOf")
fun asStringOrEmpty(element: JsonElement?): String = asStringOrNull(element).orEmpty()

fun JsonElement?.asStringOrEmpty(): String = asStringOrNull(this).orEmpty()

@JvmName("asDoubleOrZeroOf")
fun asDoubleOrZero(element: JsonElement?): Double = asStringOrNull(element)?.trim()?.toDoubleOrNull() ?: 0.0

fun JsonElement?.asDoubleOrZero(): Double = asDoubleOrZero(this)

fun asLongOrZero(element: JsonElement?): Long =
    asStringOrNull(element)?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L

/**
 * Narrows with toInt, so a long beyond Int range wraps rather than clamps.
 */
fun asIntOrZero(element: JsonElement?): Int = asLongOrZero(element).toInt()
