/*
 * Offers session disposal as a suspend operator, so a coroutine calls it as instance() and the
 * session is released through Disposer.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.util.Disposer

/**
 * Disposes the given session.
 */
private class CreateAndVerifySessionWithTimeoutsCoroutine(private val session: JupyterNotebookSession) {
  suspend operator fun invoke() {
    Disposer.dispose(session)
  }
}
