/*
 * Starts a Jupyter kernel for a notebook under a background progress indicator and returns a
 * session only after the kernel has answered a kernel-info request and a validation task.
 * buildSession runs the dependency hook, then a retry loop that calls
 * createAndVerifySessionWithTimeouts for each attempt; that in turn starts the kernel client
 * through tryToCreateSession and then runs verifySession. Each later attempt gets longer start and
 * verify timeouts and a longer pause. Each layer disposes what it created if a later step fails:
 * the client inside tryToCreateSession, the session after failed verification, and the session
 * again if afterSessionCreation throws.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendKernelInfoRequestAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendValidateTaskAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.getAllJupyterEditors
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.platform.util.progress.reportRawProgress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Launch Jupyter Session
 *
 */
abstract class JupyterNotebookKernelSessionFactory : JupyterNotebookSessionFactory {

    override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
        return withBackgroundProgress(project, JupyterBundle.message("kernel.start.progress.title")) {
            // Runs before any kernel client is created, so subclasses can prepare the environment
            // first; an exception here ends the build without retries.
            checkAndInstallDependencies(project, file)
            reportRawProgress { reporter ->
                createSessionWithSeveralTries(reporter, file, project)
            }.also { session ->
                try {
                    afterSessionCreation(session)
                } catch (t: Throwable) {
                    // The caller never receives the session, so it is disposed here, and its kernel
                    // client with it.
                    Disposer.dispose(session)
                    throw t
                }
            }
        }
    }

    /**
     * No-op by default; subclasses override it to check or install what the kernel needs.
     */
    internal open suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {}

    internal suspend fun createSessionWithSeveralTries(
        reporter: RawProgressReporter,
        file: BackedNotebookVirtualFile,
        project: Project
    ): JupyterNotebookSession = withContext(Dispatchers.Default) {
        var lastError: Throwable? = null

        for (attempt in 1..MAX_SESSION_CREATION_ATTEMPTS) {
            @Suppress("DialogTitleCapitalization")
            try {
                return@withContext createAndVerifySessionWithTimeouts(
                    reporter, project, file, attempt
                )
            } catch (t: Throwable) {
                // Rethrows if the enclosing coroutine itself was cancelled. Only failures scoped
                // to this attempt, such as its own withTimeout expiring, reach the retry logic
                // below.
                currentCoroutineContext().ensureActive()

                lastError = t
                val logger = logger<JupyterNotebookKernelSessionFactory>()

                when (t) {
                    is CancellationException -> {
                        // A per-attempt timeout retries at once, without the pause used for other
                        // errors. On the last attempt the timeout propagates.
                        if (t is TimeoutCancellationException) {
                            logger.warn("Session creation timed out in attempt #$attempt, file = ${file.file.path}", t)
                            if (attempt < MAX_SESSION_CREATION_ATTEMPTS) continue
                            throw t
                        } else {
                            // Any other cancellation is never retried, and is rethrown just below.
                            logger.debug("Session creation cancelled in attempt #$attempt, file = ${file.file.path}")
                        }
                        throw t
                    }

                    else -> {
                        if (attempt < MAX_SESSION_CREATION_ATTEMPTS) {
                            // Yields ": text" when the exception has a non-empty message,
                            // otherwise an empty string, so the progress detail has no dangling
                            // colon.
                            val mediumMessage = t.message?.takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()
                            @Suppress("DialogTitleCapitalization")
                            reporter.details(JupyterBundle.message("kernel.creation.retry", attempt + 1, MAX_SESSION_CREATION_ATTEMPTS, mediumMessage))
                            // The pause grows linearly: 500 ms after attempt 1 and 1000 ms after
                            // attempt 2. No pause follows the last attempt.
                            val delayTime = 500L * attempt
                            logger.warn(
                                "Failed to create session ${file.file.path}, attempt #$attempt, " +
                                        "will retry in ${delayTime}ms. Exception: $t"
                            )
                            delay(delayTime)
                        } else {
                            logger.warn(
                                "Failed to create session ${file.file.path} after $MAX_SESSION_CREATION_ATTEMPTS attempts",
                                t
                            )
                        }
                    }
                }
            }
        }

        // Reached only after the final attempt fails with a non-cancellation error, because every
        // other path returns or throws inside the loop; lastError is therefore set.
        throw lastError!!
    }


    internal suspend fun createAndVerifySessionWithTimeouts(
        reporter: RawProgressReporter,
        project: Project,
        file: BackedNotebookVirtualFile,
        attempt: Int
    ): JupyterNotebookSession {
        // The first attempt shows the plain message; later ones include the attempt number.
        @Suppress("DialogTitleCapitalization")
        if (attempt == 1) {
            reporter.text(JupyterBundle.message("kernel.create.progress"))
        } else {
            reporter.text(JupyterBundle.message("kernel.create.progress.attempt", attempt))
        }

        // The start timeout scales with the attempt: 30 s, 60 s, then 90 s for attempts 1 to 3. On
        // failure, tryToCreateSession has already disposed the client.
        val session = withTimeout(SESSION_START_TIMEOUT * attempt) {
            tryToCreateSession(project, file)
        }

        @Suppress("DialogTitleCapitalization")
        if (attempt == 1) {
            reporter.text(JupyterBundle.message("kernel.validation.progress"))
        } else {
            reporter.text(JupyterBundle.message("kernel.validation.progress.attempt", attempt))
        }

        try {
            // Wait before verification, longer on later attempts
            if (attempt > 0) {
                val delayTime = 1000L * attempt
                logger<JupyterNotebookKernelSessionFactory>().debug(
                    "Waiting ${delayTime}ms before retry attempt ${attempt + 1}, file = ${file.file.path}"
                )
                delay(delayTime)
            }

            // The verify timeout scales like the start timeout: 10 s, 20 s, 30 s. The same limit
            // applies separately to each of the two requests.
            verifySession(session, SESSION_VERIFY_TIMEOUT * attempt)
        } catch (t: Throwable) {

            // Catches Throwable, cancellation included, so a session that never passed
            // verification is torn down before the error reaches the retry loop. NonCancellable
            // lets the cleanup run even when the caller's coroutine is already cancelled, and the
            // outer timeout bounds it at 5 s.
            withTimeout(SESSION_DISPOSE_TIMEOUT) {
                withContext(NonCancellable) {
                    session.coroutineScope.cancel()
                    session.disposeOnly()
                }
            }
            throw t
        }
        return session
    }

    /**
     * Checks the kernel in two steps: first a kernel-info request, then a validation task. The
     * second request is sent only if the first succeeds, because onFailure throws.
     */
    private suspend fun verifySession(session: JupyterNotebookSession, timeout: Duration) {
        // Shared by both failure logs, so the second one reports the time taken by both requests.
        val startTime = System.currentTimeMillis()

        logger<JupyterNotebookKernelSessionFactory>().debug(
            "Verifying by send kernel info request with timeout = $timeout"
        )
        session.sendKernelInfoRequestAndWaitReply(timeout)
            .onFailure {
                logger<JupyterNotebookKernelSessionFactory>().warn("Kernel info request failed in ${System.currentTimeMillis() - startTime}ms")
                when (it) {
                    is CancellationException -> {
                        // Rewrapping the cancellation as IllegalStateException makes the retry
                        // loop treat a verification timeout as an ordinary failure. The loop then
                        // waits and retries instead of propagating it as a cancellation.
                        throw IllegalStateException("Kernel verification timed out or was cancelled", it)
                    }
                    else -> throw it
                }
            }
            .onSuccess { session.setKernelInfo(it) }

        logger<JupyterNotebookKernelSessionFactory>().debug("Verifying by send simple execute request")
        session.sendValidateTaskAndWaitReply(timeout = timeout)
            .onFailure {
                logger<JupyterNotebookKernelSessionFactory>().warn("Execute request failed in ${System.currentTimeMillis() - startTime}ms")
                when (it) {
                    is CancellationException -> {
                        throw IllegalStateException("Kernel validation timed out or was cancelled", it)
                    }
                    else -> throw it
                }
            }
    }

    /**
     * Starts a kernel client and creates a session for it; the client is disposed if anything fails
     */
    private suspend fun tryToCreateSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
        // Used only for the duration figures in the debug and warning logs.
        val startTime = System.currentTimeMillis()
        val connectionParameters = createConnectionParameters()
        val kernelClient: SeparateJupyterKernelClient = createKernelClient()
        // Stays false until the session owns the client, so the finally block disposes the client
        // on any exception or cancellation before that point.
        var success = false
        val kernelSpec = kernelClient.kernelSpec
        try {
            val notebookPath = Paths.get(file.file.path)
            val options = SessionStartupOptionsImpl(project, notebookPath, file)
            val logger = logger<JupyterNotebookKernelSessionFactory>()
            logger.debug("Starting Kernel. File = $file")
            // Suspends until the kernel process is up, and returns the ids and path used to build
            // the session.
            val data = kernelClient.start(options)
            logger.debug(
                "Kernel is started. File = $file, data = $data, duration = ${System.currentTimeMillis() - startTime}ms"
            )

            return createSession(project, kernelClient, data, file, connectionParameters, kernelSpec)
                .also {
                    // From here the client's lifetime is tied to the session, and disposing the
                    // session also disposes the client.
                    Disposer.register(it, kernelClient)
                    success = true
                }
        } finally {
            if (!success) {
                val logger = logger<JupyterNotebookKernelSessionFactory>()
                logger.warn(
                    "Exception during kernel starting. File = $file. duration = ${System.currentTimeMillis() - startTime}ms"
                )
                Disposer.dispose(kernelClient)
            }
        }
    }

    /**
     * No-op by default. If an override throws, buildSession disposes the new session and rethrows.
     */
    internal open suspend fun afterSessionCreation(session: JupyterNotebookSession): Unit = Unit

    private fun createSession(
        project: Project,
        kernelClient: SeparateJupyterKernelClient,
        data: JupyterSessionData,
        file: BackedNotebookVirtualFile,
        connectionParameters: JupyterConnectionParameters,
        kernelSpec: JupyterKernelSpec
    ): JupyterNotebookSession {
        // Builds one lazy accessor per open editor of the origin file, so each editor's web-output
        // front end is looked up only when called. If getAllJupyterEditors returns null, the list
        // is empty.
        val factories = file.originFile.getAllJupyterEditors()
            ?.map { editor ->
                { JupyterWebOutputApi.get(editor).frontEndApi }
            } ?: emptyList()
        return JupyterNotebookSession(
            project, file, kernelClient, connectionParameters, kernelSpec, data.kernelId, data.sessionId, data.path, factories
        )
    }


    /**
     * Called once per attempt, so each retry uses a new client.
     */
    protected abstract fun createKernelClient(): SeparateJupyterKernelClient
    protected abstract fun createConnectionParameters(): JupyterConnectionParameters

    companion object {
        /**
         * The numbers below are scaled by the attempt number: start 30 s times attempt, verify 10
         * s times attempt. Disposal is fixed at 5 s.
         */
        const val MAX_SESSION_CREATION_ATTEMPTS = 3
        val SESSION_START_TIMEOUT = 30.seconds
        val SESSION_VERIFY_TIMEOUT = 10.seconds
        val SESSION_DISPOSE_TIMEOUT = 5.seconds
    }
}
