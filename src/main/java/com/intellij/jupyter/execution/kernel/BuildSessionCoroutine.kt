/*
 * Runs notebook session start-up inside the current progress step, setting progress text before
 * the dependency check and before the post-creation step, and returns the ready session.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.platform.util.progress.RawProgressReporterHandle
import com.intellij.platform.util.progress.internalCurrentStepAsRaw

/**
 * Checks dependencies, creates a session and runs the post-creation step; the session is disposed if that step fails.
 */
private class BuildSessionCoroutine internal constructor(private val factory: JupyterNotebookKernelSessionFactory, private val project: Project, private val file: BackedNotebookVirtualFile) {
  suspend operator fun invoke(): JupyterNotebookSession {
    // The raw reporter handle is closed by use when the block ends, whether it returns a session
    // or throws.
    return internalCurrentStepAsRaw().use { handle: RawProgressReporterHandle ->
      val reporter: RawProgressReporter = handle.reporter
      reporter.text(JupyterBundle.message("kernel.start.progress.checkingDependencies"))
      // A failure here throws before any session exists, so there is nothing to dispose.
      factory.checkAndInstallDependencies(project, file)
      val session = factory.createSessionWithSeveralTries(reporter, file, project)
      try {
        reporter.text(JupyterBundle.message("kernel.start.progress.afterSessionCreation"))
        factory.afterSessionCreation(session)
      }
      catch (e: Throwable) {
        // Without disposal, a session whose post-creation step failed would stay alive with no
        // owner; the original error is then rethrown unchanged.
        Disposer.dispose(session)
        throw e
      }
      session
    }
  }
}
