/*
 * Builds a city list from a pipe-separated catalog, groups it by letter, and resolves addresses or
 * search keywords to catalog names. One alias map, built from the cities and a list of short
 * prefecture names, serves both lookups. cityFromText strips country and province prefixes, then
 * takes the longest matching alias. search normalizes the keyword and matches by name, pinyin,
 * initials or alias. Properties initialize in declaration order, so cities exists before aliases
 * and longestAliases are built.
 */
package com.pritarel.app.ui.customer.city

import java.text.Normalizer
import java.util.Locale

object CityData {
    // Each catalog line has the form "letter|pinyin|name".
    val cities: List<City> =
        CITY_CATALOG.lineSequence()
            .filter(String::isNotBlank)
            .map { line ->
                val parts = line.split('|')
                // single() throws unless the letter field is exactly one character, and a line
                // with fewer than three fields throws on indexing.
                City(
                    pinyin = parts[1],
                    letter = parts[0].single(),
                    name = parts[2],
                )
            }
            .toList()

    /**
     * Keys come out in ascending letter order, and each list keeps catalog order.
     */
    val groups = cities.groupBy { it.letter }.toSortedMap()

    val recommended = listOf("北京", "上海", "广州", "深圳", "成都", "杭州", "西安", "南京", "重庆", "武汉", "天津", "长沙")

    private val prefectureShortNames = listOf(
        "阿坝", "大理", "凉山", "怒江", "甘孜", "德宏", "迪庆", "楚雄", "红河", "文山", "西双版纳",
        "湘西", "恩施", "延边", "黔东南", "黔南", "黔西南", "临夏", "甘南", "海南", "海北",
        "黄南", "果洛", "玉树", "海西", "昌吉", "博尔塔拉", "巴音郭楞", "克孜勒苏柯尔克孜", "伊犁",
    )

    // Maps every accepted spelling of a city (full name, with "市", short prefecture forms) to its catalog name.
    private val aliases: Map<String, String> =
        buildMap {
            cities.forEach { city ->
                put(city.name, city.name)
                // Names ending in 自治州, 地区 or 盟 get no 市 spelling.
                if (!city.name.endsWith("自治州") && !city.name.endsWith("地区") && !city.name.endsWith("盟")) put("${city.name}市", city.name)
                if (city.name.endsWith("地区")) {
                    val shortName = city.name.removeSuffix("地区")
                    put(shortName, city.name)
                    put("${shortName}市", city.name)
                }
            }
            prefectureShortNames.forEach { shortName ->
                val cityName = cities.first { it.name.startsWith(shortName) && it.name.endsWith("自治州") }.name
                put("${shortName}州", cityName)
                // Bare 海南 and 海南市 are not added here, so only 海南州 reaches this prefecture.
                if (shortName != "海南") {
                    put(shortName, cityName)
                    put("${shortName}市", cityName)
                }
            }
        }

    /**
     * Longest keys come first, so 黔东南州 is tried before 黔东南.
     */
    private val longestAliases = aliases.entries.sortedByDescending { it.key.length }

    /**
     * Longest first, so 黑龙江省 is stripped whole rather than leaving 省 after 黑龙江.
     */
    private val provincePrefixes = listOf(
        "新疆维吾尔自治区", "广西壮族自治区", "宁夏回族自治区", "内蒙古自治区", "西藏自治区",
        "黑龙江省", "吉林省", "辽宁省", "河北省", "山西省", "江苏省", "浙江省", "安徽省", "福建省", "江西省", "山东省",
        "河南省", "湖北省", "湖南省", "广东省", "海南省", "四川省", "贵州省", "云南省", "陕西省", "甘肃省", "青海省", "台湾省",
        "黑龙江", "辽宁", "河北", "山西", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "四川", "贵州", "云南", "陕西", "甘肃", "青海", "广西", "宁夏", "新疆", "内蒙古", "西藏",
    ).sortedByDescending { it.length }

    private val addressSeparators = Regex("[\\s,，、/|·-]+")
    /**
     * Anchored at the start of the text left after an alias, so in 南京路 the remainder 路 makes 南京
     * fail.
     */
    private val streetSuffix = Regex("^(路|街|大道|大街|胡同|巷|弄|酒店|饭店|大厦|广场|省|自治区|区|县)")

    fun cityFromText(value: String): String? {
        val compact = value
            .trim()
            .removePrefix("中华人民共和国")
            .removePrefix("中国")
            .replace(addressSeparators, "")
        // Without this, 台湾省 would strip to blank and return null.
        if (compact == "台湾省") return "台湾"
        val withoutProvince = (provincePrefixes
            .firstOrNull { compact.startsWith(it) }
            ?.let { compact.removePrefix(it) }
            ?: compact)
            .ifBlank { return null }
        // Longest alias first; reject it when the remainder reads as a street, building or district.
        return longestAliases
            .firstOrNull { (name, _) ->
                withoutProvince.startsWith(name) && !streetSuffix.containsMatchIn(withoutProvince.removePrefix(name))
            }
            ?.value
    }

    fun search(keyword: String): List<City> {
        // 成都市 becomes 成都 before matching.
        val query = normalizeCityQuery(keyword).removeSuffix("市")
        if (query.isBlank()) return emptyList()
        // This catches spellings such as 大理州 that are not substrings of the catalog name.
        val alias = aliases[query]
        return cities.filter { city ->
            query in city.name || query in city.pinyin || query in city.initials ||
                query in city.pinyin.replace('v', 'u') ||
                (city.name == "六安" && (query in "liuan" || query == "la")) ||
                city.name == alias
        }
    }
}

// Lowercases, writes ü as v, strips diacritics and drops spaces, apostrophes, middle dots and hyphens.
fun normalizeCityQuery(value: String): String = value.trim()
    .lowercase(Locale.ROOT)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace("u\u0308", "v")
    .replace("u:", "v")
    .replace(Regex("\\p{M}+"), "")
    .replace(Regex("[\\s'’·-]+"), "")
