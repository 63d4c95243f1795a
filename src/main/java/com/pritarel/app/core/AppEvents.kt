/*
 * Holds app-wide event streams. Producers call the plain functions, which never suspend because
 * they use trySend or tryEmit, and screens collect the matching flows.
 */
package com.pritarel.app.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

/** 全局事件：单一收集方的事件用缓冲 Channel，启动期间发出的也不丢；ordersChanged 广播给多个页面。 */
object AppEvents {
    data class TodoHit(val refId: Long, val title: String, val content: String)

    /**
     * With a buffered channel, each toast goes to exactly one collector and waits in the buffer
     * until it is collected. If the buffer is full, trySend drops the message silently.
     */
    private val toastChannel = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = toastChannel.receiveAsFlow()
    fun toast(msg: String) {
        toastChannel.trySend(msg)
    }

    private val todoChannel = Channel<TodoHit>(Channel.BUFFERED)
    val todoArrived: Flow<TodoHit> = todoChannel.receiveAsFlow()
    fun todoArrived(hit: TodoHit) {
        todoChannel.trySend(hit)
    }

    /**
     * Conflated, so several 401s that arrive before anyone collects collapse into one pending
     * signal.
     */
    private val unauthorizedChannel = Channel<Unit>(Channel.CONFLATED)
    val unauthorized: Flow<Unit> = unauthorizedChannel.receiveAsFlow()
    fun unauthorized() {
        unauthorizedChannel.trySend(Unit)
    }

    /**
     * There is no replay, so only subscribers present at emit time see a change. The 16 extra
     * buffer slots let tryEmit succeed without suspending while collectors lag.
     */
    private val ordersChangedFlow = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    val ordersChanged: SharedFlow<Long> = ordersChangedFlow
    fun ordersChanged(id: Long) {
        ordersChangedFlow.tryEmit(id)
    }
}
