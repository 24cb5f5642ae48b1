/*
 * A kernel's name, display name and language, e.g. python3, Python 3, python.
 */
package com.intellij.jupyter.core.jupyter.nbformat

data class JupyterKernelSpec(val name: String, val displayName: String, val language: String)
