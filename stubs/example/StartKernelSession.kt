// Example that plays the IDE host's part: it builds one kernel session for a notebook and prints what the kernel reports.
package example

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.kernel.SeparateJupyterNotebookKernelSessionFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Arguments: NOTEBOOK [PYTHON], where PYTHON defaults to python3. */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("Usage: NOTEBOOK [PYTHON]")
        exitProcess(2)
    }
    val python = args.getOrElse(1) { "python3" }
    val factory = SeparateJupyterNotebookKernelSessionFactory(
        listOf(python, "-m", "ipykernel_launcher", "-f", "{connection_file}"),
        JupyterKernelSpec("python3", "Python 3", "python")
    )
    try {
        val session = runBlocking { factory.buildSession(Project(), BackedNotebookVirtualFile(VirtualFile(args[0]))) }
        val info = session.kernelInfo!!
        val language = info.getJSONObject("language_info")
        println("Session id: ${session.sessionId}")
        println("Kernel id: ${session.kernelId}")
        println("Path: ${session.path}")
        println("Kernel: ${info.optString("implementation")} ${info.optString("implementation_version")}")
        println("Language: ${language.optString("name")} ${language.optString("version")}")
        Disposer.dispose(session)
    } catch (e: Throwable) {
        System.err.println("Cannot start the kernel session: $e")
        exitProcess(1)
    }
    exitProcess(0)
}
