/*
 * Supplies the factory base with a kernel that runs as a separate process.
 * createConnectionParameters picks five free loopback ports and a random key and remembers them.
 * createKernelClient passes them, together with the command and spec, to a new
 * SeparateJupyterKernelClient. Calling createKernelClient first throws
 * UninitializedPropertyAccessException.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/**
 * Starts [kernelSpec]'s kernel by [command], an argv like kernel.json's with `{connection_file}`.
 */
open class SeparateJupyterNotebookKernelSessionFactory(
    private val command: List<String>,
    private val kernelSpec: JupyterKernelSpec,
) : JupyterNotebookKernelSessionFactory() {
    // The parameters of the attempt in progress: createKernelClient is called right after createConnectionParameters.
    private lateinit var connectionParameters: JupyterConnectionParameters

    override fun createConnectionParameters(): JupyterConnectionParameters {
        // Binding to port 0 makes the OS choose a free port; the socket is closed at once so the
        // kernel can bind that port itself.
        val ports = List(5) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } }
        // The ports are assigned in the order shell, iopub, stdin, control, hb; the key is a
        // random UUID string.
        return JupyterConnectionParameters(ports[0], ports[1], ports[2], ports[3], ports[4], UUID.randomUUID().toString())
            .also { connectionParameters = it }
    }

    override fun createKernelClient() = SeparateJupyterKernelClient(command, kernelSpec, connectionParameters)
}
