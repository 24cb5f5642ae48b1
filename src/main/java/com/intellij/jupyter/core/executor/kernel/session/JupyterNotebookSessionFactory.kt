/*
 * A suspending contract that builds a JupyterNotebookSession for a project and one backed notebook
 * file.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project

interface JupyterNotebookSessionFactory {
    suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession
}
