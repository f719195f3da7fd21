package de.l11n.gvgp

/**
 * Exception thrown when the plugin could not be applied or failed during running.
 */
@Suppress("MemberVisibilityCanBePrivate")
public class GitVersioningException : Exception {

    public constructor(reason: String) : super(reason)

    /**
     * Keeps the underlying exception as the cause, so its stack trace is preserved.
     */
    public constructor(message: String, reason: Exception) : super(message, reason)

}
