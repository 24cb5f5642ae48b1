// Stand-in for the IDE host's project: the host is not available here.
package com.intellij.openapi.project

/**
 * An empty class built directly, unlike the host's Project, which is an interface the host
 * supplies.
 */
class Project
