// Stand-in for the IDE host's background progress, printed to the console: the host is not available here.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    // Only prints the title, where the host shows a cancellable progress indicator.
    println(title)
    return coroutineScope(action)
}
