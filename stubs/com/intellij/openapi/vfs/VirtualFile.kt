// Stand-in for the IDE host's VirtualFile: the host is not available here.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
