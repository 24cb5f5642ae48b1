// Stand-in for the IDE host's Disposer: the host is not available here.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

/** A parent/child tree: disposing a parent disposes its registered children, newest first, then the parent. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    fun dispose(disposable: Disposable) {
        // A child disposed on its own stays listed under its parent and is disposed again with it;
        // the host's Disposer unlinks it.
        synchronized(children) { children.remove(disposable) }.orEmpty().asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
