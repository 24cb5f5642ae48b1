/*
 * Identifies one started session: its kernel id, session id and notebook path.
 */
package com.intellij.jupyter.core.jupyter.connections.session

data class JupyterSessionData(val kernelId: String, val sessionId: String, val path: String)
