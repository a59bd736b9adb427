/*
 * Thin wrappers over android.util.Log that send every message under one fixed tag, at debug, info,
 * warning or error level.
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {

    private const val TAG = "SagerNet"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun w(message: String, e: Throwable) {
        Log.w(TAG, message, e)
    }

    fun w(e: Throwable) {
        Log.w(TAG, e)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }

    /**
     * An empty message is passed so that only the throwable and its stack trace carry the entry.
     */
    fun e(e: Throwable) {
        Log.e(TAG, "", e)
    }
}
