@file:JvmName("CityDataKt")

package com.pritarel.app.ui.customer.city

import java.text.Normalizer
import java.util.Locale

// Lowercases, writes ü as v, strips diacritics and drops spaces, apostrophes, middle dots and hyphens.
fun normalizeCityQuery(value: String): String = value.trim()
    .lowercase(Locale.ROOT)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace("u\u0308", "v")
    .replace("u:", "v")
    .replace(Regex("\\p{M}+"), "")
    .replace(Regex("[\\s'’·-]+"), "")
