package de.l11n.gvgp.extensions

import org.eclipse.jgit.lib.Ref
import kotlin.text.removePrefix

val Ref.nameTrimmedTagPrefix: String
    get() = name.removePrefix("refs/tags/")
