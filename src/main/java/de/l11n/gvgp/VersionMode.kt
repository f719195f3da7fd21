/*
 * The build mode: BETA appends -SNAPSHOT, and RELEASE may append the branch name.
 */
package de.l11n.gvgp

enum class VersionMode {
    RELEASE,
    BETA,
    AUTO
}
