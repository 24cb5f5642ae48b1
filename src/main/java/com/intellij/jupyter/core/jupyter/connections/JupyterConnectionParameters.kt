/*
 * Keeps a kernel's TCP loopback address and its HMAC key together. writeConnectionFile gives the
 * kernel the ports, key and scheme as JSON, and sign computes the signature that
 * JupyterNotebookSession attaches to each shell request. The kernel checks that signature against
 * the key in the file, so both must come from the same instance.
 */
package com.intellij.jupyter.core.jupyter.connections

import java.nio.file.Files
import java.nio.file.Path
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * How to reach a local kernel: its five channel ports and the key that signs its messages.
 */
data class JupyterConnectionParameters(
    val shellPort: Int,
    val iopubPort: Int,
    val stdinPort: Int,
    val controlPort: Int,
    val hbPort: Int,
    val key: String,
) {
    val ip = "127.0.0.1"
    val transport = "tcp"
    val signatureScheme = "hmac-sha256"

    fun address(port: Int) = "$transport://$ip:$port"

    /** Writes the connection file that the kernel reads. */
    fun writeConnectionFile(file: Path) {
        val json = JSONObject()
            .put("ip", ip).put("transport", transport).put("key", key).put("signature_scheme", signatureScheme)
            .put("shell_port", shellPort).put("iopub_port", iopubPort).put("stdin_port", stdinPort)
            .put("control_port", controlPort).put("hb_port", hbPort)
        Files.writeString(file, json.toString())
    }

    /** The HMAC-SHA256 signature of a message's frames, in hex. */
    fun sign(frames: List<String>): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        // Frames are fed in list order with no separator, so the caller's frame order decides the
        // signature.
        frames.forEach { mac.update(it.toByteArray()) }
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned,
        // so the 32-byte digest yields 64 characters.
        return mac.doFinal().joinToString("") { "%02x".format(it) }
    }
}
