/*
 * Three tabs, each carrying the label string it displays.
 */
package com.pritarel.app.ui.customer.city

enum class CityTab(val label: String) {
    ADDRESS("我的地址"), DOMESTIC("国内城市"), OVERSEAS("海外地区")
}
