/*
 * Pairs a notebook's file on disk with the file editors show; when only one is given, they are the
 * same file.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

/**
 * A notebook: [file] is the notebook on disk, [originFile] the file that editors show.
 */
class BackedNotebookVirtualFile(val file: VirtualFile, val originFile: VirtualFile = file) {
    /**
     * Gives the path of the disk file, never of originFile.
     */
    override fun toString() = file.path
}
