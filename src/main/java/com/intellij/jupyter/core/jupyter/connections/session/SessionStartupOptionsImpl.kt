/*
 * Startup options of which only notebookPath is kept; the kernel is launched in that path's
 * folder.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import java.nio.file.Path

class SessionStartupOptionsImpl(project: Project, val notebookPath: Path, file: BackedNotebookVirtualFile)
