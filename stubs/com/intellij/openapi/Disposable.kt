// Stand-in for the IDE host's Disposable: the host is not available here.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
