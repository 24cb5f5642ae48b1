/*
 * Owns one kernel process and its temporary connection file. start writes the file, puts its path
 * into the command, launches the process on the IO dispatcher and returns fresh random ids with
 * the notebook path. start does not wait for the kernel to answer. dispose ends the process and
 * deletes the file, so each started client must be disposed to release both.
 */
package com.intellij.jupyter.execution.process

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a kernel in a separate process. [command] is an argv like kernel.json's, where
 * `{connection_file}` stands for the connection file's path.
 */
class SeparateJupyterKernelClient(
    private val command: List<String>,
    val kernelSpec: JupyterKernelSpec,
    private val connectionParameters: JupyterConnectionParameters,
) : Disposable {
    private var connectionFile: Path? = null
    private var process: Process? = null

    /** Writes the connection file and launches the kernel in the notebook's folder. */
    suspend fun start(options: SessionStartupOptionsImpl): JupyterSessionData = withContext(Dispatchers.IO) {
        // Remembered before anything else can fail, so dispose deletes the file even if writing it
        // or launching the process throws.
        val file = Files.createTempFile("kernel-", ".json").also { connectionFile = it }
        connectionParameters.writeConnectionFile(file)
        // Every {connection_file} inside an argument is replaced, e.g. "-f {connection_file}"
        // becomes "-f /tmp/kernel-123.json". The kernel's stdout is discarded and its stderr goes
        // to this JVM's stderr. If the program cannot be run, start() throws IOException and no
        // process is recorded.
        process = ProcessBuilder(command.map { it.replace("{connection_file}", file.toString()) })
            .directory(options.notebookPath.toAbsolutePath().parent.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Both ids are random UUIDs generated here, not values reported by the kernel.
        JupyterSessionData(UUID.randomUUID().toString(), UUID.randomUUID().toString(), options.notebookPath.toString())
    }

    /** Ends the kernel process and deletes the connection file. */
    override fun dispose() {
        process?.run {
            destroy()
            // Asks the process to end, allows five seconds, then kills it and waits with no limit,
            // so the process has exited once dispose returns.
            if (!waitFor(5, TimeUnit.SECONDS)) destroyForcibly().waitFor()
        }
        // Deleting a file that is already gone is not an error.
        connectionFile?.let(Files::deleteIfExists)
    }
}
