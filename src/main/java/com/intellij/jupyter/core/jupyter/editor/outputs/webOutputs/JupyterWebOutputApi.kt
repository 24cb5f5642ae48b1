/*
 * Wraps one editor as the front end for web outputs; get builds a new wrapper on every call.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.openapi.editor.Editor

/** The web outputs of one editor; [frontEndApi] is the editor that shows them. */
class JupyterWebOutputApi private constructor(val frontEndApi: Editor) {
    companion object {
        fun get(editor: Editor) = JupyterWebOutputApi(editor)
    }
}
