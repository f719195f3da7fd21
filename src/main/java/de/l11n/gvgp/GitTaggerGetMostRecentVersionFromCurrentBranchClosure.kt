/*
 * Compares two version infos via GitVersionInfo.compareTo, so invalid placeholders sort lowest.
 */
package de.l11n.gvgp

internal object GitTaggerGetMostRecentVersionFromCurrentBranchClosure : (GitVersionInfo, GitVersionInfo) -> Int {
    override fun invoke(first: GitVersionInfo, second: GitVersionInfo): Int
        = first.compareTo(second)
}
