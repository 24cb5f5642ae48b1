// Stand-in for the IDE host's Logger, writing through java.util.logging: the host is not available here.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
    fun debug(message: String) = delegate.fine(message)
    fun info(message: String) = delegate.info(message)
    fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

    companion object {
        fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
