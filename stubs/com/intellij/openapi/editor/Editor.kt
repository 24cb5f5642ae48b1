// Stand-in for the IDE host's editors: the host is not available here.
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

class Editor(val virtualFile: VirtualFile)

/** The host's open editors. */
object EditorFactory {
    /**
     * Starts empty and holds only what code adds, unlike the IDE's EditorFactory, which tracks the
     * editors it opens.
     */
    val allEditors = mutableListOf<Editor>()
}
