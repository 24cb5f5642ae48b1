// Stand-in for the IDE host's progress reporting, printed to the console: the host is not available here.
package com.intellij.platform.util.progress

interface RawProgressReporter {
    fun text(text: String?)
    fun details(details: String?)
}

/**
 * Prints text and details to standard output instead of showing them in a progress indicator.
 */
private object ConsoleProgressReporter : RawProgressReporter {
    override fun text(text: String?) = println("  $text")
    override fun details(details: String?) = println("    $details")
}

class RawProgressReporterHandle(val reporter: RawProgressReporter) : AutoCloseable {
    override fun close() {}
}

suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T = action(ConsoleProgressReporter)

fun internalCurrentStepAsRaw() = RawProgressReporterHandle(ConsoleProgressReporter)
