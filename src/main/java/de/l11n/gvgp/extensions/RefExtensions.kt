/*
 * Gives JGit refs a name without the tag prefix.
 */
package de.l11n.gvgp.extensions

import org.eclipse.jgit.lib.Ref

/**
 * Names not starting with refs/tags/ come back unchanged.
 */
val Ref.nameTrimmedTagPrefix: String
    get() = name.removePrefix("refs/tags/")
