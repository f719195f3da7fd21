/*
 * Chooses three- or four-part numbering; FOUR makes sanityCheck require a patch group.
 */
package de.l11n.gvgp

enum class NumbersMode {
    THREE,
    FOUR
}
