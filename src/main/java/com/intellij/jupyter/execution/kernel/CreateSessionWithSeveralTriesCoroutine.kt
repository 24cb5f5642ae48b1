/*
 * Creates and verifies a notebook session, retrying up to MAX_SESSION_CREATION_ATTEMPTS times; the
 * first success is returned, and if all attempts fail the last error is rethrown.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.execution.kernel.JupyterNotebookKernelSessionFactory.Companion.MAX_SESSION_CREATION_ATTEMPTS
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.RawProgressReporter

private class CreateSessionWithSeveralTriesCoroutine(private val file: BackedNotebookVirtualFile, private val factory: JupyterNotebookKernelSessionFactory, private val reporter: RawProgressReporter, private val project: Project) {
  suspend operator fun invoke(): JupyterNotebookSession {
    val logger = Logger.getInstance(JupyterNotebookKernelSessionFactory::class.java)
    // Taken once, so every logged duration counts from the first attempt, not from the current
    // one.
    val start = System.currentTimeMillis()

    var lastException: Throwable? = null
    // attempt counts from zero but is logged and passed from one, so a limit of 3 gives 1/3, 2/3,
    // 3/3.
    repeat(MAX_SESSION_CREATION_ATTEMPTS) { attempt: Int ->
      logger.debug("Trying to create session for file ${file.file.path} with attempt ${attempt + 1}/$MAX_SESSION_CREATION_ATTEMPTS.")

      try {
        val session = factory.createAndVerifySessionWithTimeouts(reporter, project, file, attempt = attempt + 1)
        logger.info("Session created successfully for file ${file.file.path} in ${System.currentTimeMillis() - start}ms.")
        // This return leaves invoke from inside the repeat lambda, so no further attempts run.
        return session
      }
      catch (e: Throwable) {
        logger.warn("Cannot create session for file ${file.file.path} with attempt ${attempt + 1}/$MAX_SESSION_CREATION_ATTEMPTS in ${System.currentTimeMillis() - start}ms.")
        lastException = e
      }
    }
    // With a limit of zero the loop never runs, lastException stays null and this line throws
    // NullPointerException.
    throw lastException!!
  }
}
