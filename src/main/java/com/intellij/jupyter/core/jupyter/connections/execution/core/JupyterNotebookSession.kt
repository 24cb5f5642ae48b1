/*
 * Holds one notebook's kernel session: a ZeroMQ DEALER socket on the kernel's shell port, an IO
 * coroutine scope, and the kernel_info reply once a caller stores it. request signs and sends one
 * Jupyter wire message, then polls the socket until a reply arrives whose parent header carries
 * the same msg_id. The extension functions below wrap request with a timeout and turn error
 * replies into failed Results. dispose cancels the scope and closes the ZeroMQ context, which
 * closes the socket too. disposeOnly goes through Disposer, so anything registered under the
 * session is disposed before it.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.time.Instant
import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZMsg

/**
 * A kernel session for one notebook. It talks to the kernel's shell channel.
 */
class JupyterNotebookSession(
    project: Project,
    file: BackedNotebookVirtualFile,
    kernelClient: SeparateJupyterKernelClient,
    private val connectionParameters: JupyterConnectionParameters,
    kernelSpec: JupyterKernelSpec,
    val kernelId: String,
    val sessionId: String,
    val path: String,
    frontEndApiFactories: List<() -> Any>,
) : Disposable {
    /**
     * A SupervisorJob keeps one failing child from cancelling the others; the whole scope is
     * cancelled only in dispose.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val context = ZContext()
    private val shell = context.createSocket(SocketType.DEALER).apply {
        // A receive waits at most 100 ms, so the loop in request can check for cancellation
        // between polls.
        receiveTimeOut = 100
        // ZeroMQ connects in the background, so this returns even if the kernel is not listening
        // yet; sent messages are queued until the connection is made.
        connect(connectionParameters.address(connectionParameters.shellPort))
    }

    /** The content of the kernel_info reply. */
    var kernelInfo: JSONObject? = null
        private set

    /**
     * The only way to set kernelInfo from outside; this class never sets it itself.
     */
    fun setKernelInfo(info: JSONObject) {
        kernelInfo = info
    }

    /** Disposes the session and what is registered under it, such as its kernel client. */
    fun disposeOnly() = Disposer.dispose(this)

    override fun dispose() {
        coroutineScope.cancel()
        context.close()
    }

    /** Sends a signed message on the shell channel and returns the content of the reply to it. */
    internal suspend fun request(msgType: String, content: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // A fresh random id per call is what the reply loop matches against.
        val msgId = UUID.randomUUID().toString()
        val header = JSONObject().put("msg_id", msgId).put("session", sessionId).put("username", "user")
            .put("date", Instant.now().toString()).put("msg_type", msgType).put("version", "5.3")
        // In wire order: header, an empty parent header, empty metadata, then content. The exact
        // strings that are signed are also the ones sent, so the signature matches what the kernel
        // receives.
        val frames = listOf(header, JSONObject(), JSONObject(), content).map { it.toString() }
        ZMsg().apply {
            // A DEALER adds no routing frame, so the message starts at the delimiter; the kernel's
            // ROUTER socket prefixes its own identity on receipt.
            add("<IDS|MSG>")
            add(connectionParameters.sign(frames))
            frames.forEach { add(it) }
        }.send(shell)
        // Reads until the matching reply arrives; any message for another msg_id is read and
        // dropped.
        var reply: JSONObject? = null
        while (reply == null) {
            // Because recvMsg blocks and ignores cancellation, this is where a withTimeout
            // deadline or the caller's cancellation takes effect, at most about 100 ms late.
            ensureActive()
            // Null means the 100 ms receive timeout passed with no message, so the loop polls
            // again.
            val parts = ZMsg.recvMsg(shell)?.map { it.getString(Charsets.UTF_8) } ?: continue
            // Searched for rather than assumed at index 0, so any identity frames ahead of the
            // delimiter are skipped.
            val delimiter = parts.indexOf("<IDS|MSG>")
            // After the delimiter: signature, header, parent header, metadata, content.
            if (JSONObject(parts[delimiter + 3]).optString("msg_id") == msgId) reply = JSONObject(parts[delimiter + 5])
        }
        reply
    }
}

/**
 * On success, the Result holds the kernel_info_reply content, which includes language_info.
 */
suspend fun JupyterNotebookSession.sendKernelInfoRequestAndWaitReply(timeout: Duration): Result<JSONObject> =
    sendAndWaitReply("kernel_info_request", JSONObject(), timeout)

/** Runs trivial code silently. */
suspend fun JupyterNotebookSession.sendValidateTaskAndWaitReply(timeout: Duration): Result<JSONObject> =
    sendAndWaitReply(
        "execute_request",
        JSONObject().put("code", "1").put("silent", true).put("store_history", false)
            .put("user_expressions", JSONObject()).put("allow_stdin", false).put("stop_on_error", true),
        timeout
    )

/** A timeout comes back as a failure holding the TimeoutCancellationException; so does a reply with status "error". */
private suspend fun JupyterNotebookSession.sendAndWaitReply(msgType: String, content: JSONObject, timeout: Duration) =
    runCatching {
        // An expired timeout throws TimeoutCancellationException, and runCatching turns it into a
        // failure. The caller's own cancellation is caught the same way and also comes back as a
        // failure.
        val reply = withTimeout(timeout) { request(msgType, content) }
        // An error reply becomes an IllegalStateException with a message like "NameError: name 'x'
        // is not defined"; missing fields show as empty strings.
        check(reply.optString("status") != "error") { "${reply.optString("ename")}: ${reply.optString("evalue")}" }
        reply
    }
