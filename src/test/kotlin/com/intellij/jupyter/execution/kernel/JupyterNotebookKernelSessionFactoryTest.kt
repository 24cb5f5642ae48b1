/*
 * Tests SeparateJupyterNotebookKernelSessionFactory.buildSession end to end with real processes. A
 * Python kernel covers success and a failing post-creation step, a missing program covers launch
 * retries, and "sleep 600" stands for a kernel that never answers, covering verification timeouts
 * and caller cancellation. withProgress captures standard output, where the console progress stubs
 * print, so tests can check the attempt texts. kernelProcessAlive looks at the test JVM's live
 * descendant processes to show that every launched kernel ended. The Python tests need
 * /usr/bin/python3 with ipykernel installed.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class JupyterNotebookKernelSessionFactoryTest {
    @TempDir
    lateinit var dir: Path

    private val progress = ByteArrayOutputStream()

    private val spec = JupyterKernelSpec("python3", "Python 3", "python")
    private val python = listOf("/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}")

    /**
     * Builds a factory straight from a raw command, such as a missing program or sleep.
     */
    private suspend fun build(vararg command: String) = build(SeparateJupyterNotebookKernelSessionFactory(command.toList(), spec))

    /**
     * The notebook need not exist; only its folder, the temporary dir, is used as the kernel's
     * working directory.
     */
    private suspend fun build(factory: JupyterNotebookKernelSessionFactory) =
        factory.buildSession(Project(), BackedNotebookVirtualFile(VirtualFile(dir.resolve("test.ipynb").toString())))

    /** Runs [action] while the console progress goes to [progress]. */
    private fun <T> withProgress(action: suspend CoroutineScope.() -> T): T {
        val out = System.out
        // Autoflush is on so every printed line reaches the buffer. The buffer lives for the whole
        // test, so repeated calls add to the same text.
        System.setOut(PrintStream(progress, true))
        try {
            return runBlocking(block = action)
        } finally {
            System.setOut(out)
        }
    }

    /**
     * Any live child counts, not only kernels, so every process the test started must have ended.
     */
    private fun kernelProcessAlive() = ProcessHandle.current().descendants().anyMatch { it.isAlive }

    @Test
    fun `buildSession verifies a real kernel and disposing the session ends it`() {
        val session = withProgress { build(*python.toTypedArray()) }
        // kernelInfo was stored while the session was built, from the real kernel's reply.
        assertEquals("python", session.kernelInfo!!.getJSONObject("language_info").getString("name"))
        assertTrue(kernelProcessAlive())
        // Disposing through Disposer also disposes what is registered under the session, which is
        // how the kernel client is reached.
        Disposer.dispose(session)
        // This can be checked at once, because client dispose waits for the process to exit.
        assertFalse(kernelProcessAlive())
    }

    @Test
    fun `a failing post-creation step disposes the session and ends its kernel`() {
        val factory = object : SeparateJupyterNotebookKernelSessionFactory(python, spec) {
            // error() throws IllegalStateException, the type the caller should receive.
            override suspend fun afterSessionCreation(session: JupyterNotebookSession) = error("post-creation failed")
        }
        // The post-creation failure reaches the caller with its own exception type.
        assertThrows<IllegalStateException> { withProgress { build(factory) } }
        assertFalse(kernelProcessAlive())
    }

    @Test
    fun `a kernel command that cannot start is tried three times and its error reaches the caller`() {
        // ProcessBuilder.start throws IOException naming the program it could not run.
        val error = assertThrows<IOException> { withProgress { build("/no/such/python", "{connection_file}") } }
        assertTrue(error.message!!.contains("/no/such/python"))
        val text = progress.toString()
        // The progress stubs print to the captured stdout, so these texts show that three launch
        // attempts were made.
        assertTrue(text.contains("attempt 2/3") && text.contains("attempt 3/3"), text)
        assertTrue(text.contains("Starting the kernel, attempt 3"), text)
        assertFalse(kernelProcessAlive())
    }

    @Test
    fun `a kernel that never answers fails verification after three attempts`() {
        // sleep never opens the kernel ports, so every verification attempt waits until its
        // timeout.
        val error = assertThrows<IllegalStateException> { withProgress { build("sleep", "600") } }
        assertEquals("Kernel verification timed out or was cancelled", error.message)
        // The coroutines library may put a copy of the error in front of the original.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is TimeoutCancellationException })
        // The third check attempt was reached before the failure was reported.
        assertTrue(progress.toString().contains("Checking the kernel, attempt 3"))
        assertFalse(kernelProcessAlive())
    }

    @Test
    fun `the caller's cancellation before or during verification is not retried and ends the kernel`() {
        // The first attempt waits one second before it verifies.
        for (cancelAfter in listOf(500L, 2500L)) {
            withProgress {
                // Runs on Dispatchers.Default so blocking steps in build do not hold up the
                // runBlocking thread that times the cancellation.
                val job = launch(Dispatchers.Default) { build("sleep", "600") }
                delay(cancelAfter)
                val start = System.currentTimeMillis()
                job.cancelAndJoin()
                // Cancellation, including ending the kernel, must finish within a second.
                assertTrue(System.currentTimeMillis() - start < 1000)
            }
            // The buffer holds both runs' output, so neither run may have started a second
            // attempt.
            assertFalse(progress.toString().contains("attempt 2"), progress.toString())
            assertFalse(kernelProcessAlive(), "cancelled after ${cancelAfter}ms")
        }
    }
}
