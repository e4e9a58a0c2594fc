/*
 * Stand-in for Anko's logging (org.jetbrains.anko), which no registry serves: only the members
 * this app calls, written on android.util.Log.
 */
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    /**
     * The class name, cut to the 23 characters that Log accepts.
     */
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) {
    Log.d(loggerTag, message.toString(), thr)
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    Log.i(loggerTag, message.toString(), thr)
}

fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) {
    Log.w(loggerTag, message.toString(), thr)
}
