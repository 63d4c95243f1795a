/*
 * Keeps the page stack as an immutable list inside a StateFlow, and every change assigns a new
 * list, so collectors see each step. Each entry takes a uid from one counter shared by the whole
 * process, so two entries with the same route still differ.
 */
package com.pritarel.app.ui.nav

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 页面栈：每个条目带一个进程内不重复的 uid，AppRoot 渲染栈顶。 */
class AppNavigator {
    data class Entry(val route: Route, val uid: Long)

    private val _stack = MutableStateFlow<List<Entry>>(emptyList())
    val stack: StateFlow<List<Entry>> = _stack.asStateFlow()

    /** 栈底不可再返回。 */
    val canGoBack: Boolean get() = _stack.value.size > 1

    /**
     * Throws on an empty stack, which is the state until the first push, replace, replaceRoot or
     * switchTab.
     */
    val currentEntry: Entry get() = _stack.value.last()

    fun push(route: Route) {
        _stack.value = _stack.value + newEntry(route)
    }

    /** 弹出栈顶；只剩一个条目时不动。 */
    fun pop() {
        val s = _stack.value
        if (s.size > 1) _stack.value = s.dropLast(1)
    }

    fun replace(route: Route) {
        // On an empty stack this acts as push, because dropLast(1) of an empty list is empty.
        _stack.value = _stack.value.dropLast(1) + newEntry(route)
    }

    fun replaceRoot(route: Route) {
        _stack.value = listOf(newEntry(route))
    }

    /** 切换底部标签：栈只留该标签页；已是栈底的同一页保留其 uid（保留页面状态）。 */
    fun switchTab(route: Route) {
        val root = _stack.value.firstOrNull()
        _stack.value = listOf(if (root != null && root.route == route) root else newEntry(route))
    }

    private fun newEntry(route: Route) = Entry(route, nextUid.getAndIncrement())

    private companion object {
        // A companion member, so every navigator instance draws from it; uids start at 1 and stay
        // unique even after a new navigator is built.
        val nextUid = AtomicLong(1)
    }
}
