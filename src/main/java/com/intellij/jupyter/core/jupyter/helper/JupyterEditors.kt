package com.intellij.jupyter.core.jupyter.helper

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.vfs.VirtualFile

/** The host's open editors that show this file. */
fun VirtualFile.getAllJupyterEditors(): List<Editor> = EditorFactory.allEditors.filter { it.virtualFile == this }
