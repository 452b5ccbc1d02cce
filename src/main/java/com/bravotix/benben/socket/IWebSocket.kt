/*
 * Declares the operations a websocket client offers: send, reconnect, status, stop, run time.
 */
package com.bravotix.benben.socket

interface IWebSocket {
    fun sendText(text: String)
    fun reconnect()
    fun getConnectStatus(): Int
    fun stop()

    fun getTodayRunTime(): Long

}
