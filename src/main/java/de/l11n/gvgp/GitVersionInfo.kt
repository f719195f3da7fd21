package de.l11n.gvgp

@Suppress("MemberVisibilityCanBePrivate")
open class GitVersionInfo(
    val major: Int,
    val minor: Int,
    val patchCount: Int,
    val buildNumber: Int, // number of this build
    val hash: String,
    val mode: VersionMode
) {

    companion object {

        internal fun getCommitsSince(
            patchCount: Int,
            buildNumber: Int,
            extension: GitVersioningExtension
        ): Int {
            // In THREE mode the commit count is the patch number; otherwise it is the build
            // number.
            return if (extension.numbersMode.get() == NumbersMode.THREE)
                patchCount
            else
                buildNumber
        }

    }

    // placeholder used when no valid version could be determined;
    // it always sorts below any real version
    class NoValidGitVersionInfo(mode: VersionMode) : GitVersionInfo(0, 0, 0, 0, "noHash", mode) {

        override fun compareTo(other: GitVersionInfo): Int {
            if (other !is NoValidGitVersionInfo)
                return -1
            // if two of these are compared,
            // it is likely that they are the same (but both could be wrong)
            return 0
        }

        /**
         * Delegates so that major/minor ordering ranks the placeholder the same way as the full
         * comparison.
         */
        override fun compareMajorMinor(other: GitVersionInfo): Int = this.compareTo(other)

    }

    @Deprecated("only use for legacy code")
    open fun compareMajorMinor(other: GitVersionInfo): Int {
        // A real version always ranks above the placeholder, whatever its numbers.
        if (other is NoValidGitVersionInfo)
            return 1
        var res: Int = major - other.major
        if (res != 0)
            return res
        res = minor - other.minor
        if (res != 0)
            return res
        return 0
    }

    /**
     * Compares major, minor, patchCount and buildNumber in that order, and the first nonzero
     * difference is returned. Example: 1.3.0 against 1.2.9 returns 1, the minor difference.
     */
    open operator fun compareTo(other: GitVersionInfo): Int {
        if (other is NoValidGitVersionInfo)
            return 1
        var res: Int = major - other.major
        if (res != 0)
            return res
        res = minor - other.minor
        if (res != 0)
            return res
        res = patchCount - other.patchCount
        if (res != 0)
            return res
        res = buildNumber - other.buildNumber
        if (res != 0)
            return res
        // if all is the same, prefer release versions to beta versions
        if (this.mode == VersionMode.RELEASE
            && this.mode != other.mode) {
            return 1
        }
        else if (this.mode == VersionMode.BETA
            && this.mode != other.mode) {
            return -1
        }
        return 0
    }

    fun getVersionString(extension: GitVersioningExtension): String {
        return "$major.$minor.$patchCount" +
                if (extension.numbersMode.get() == NumbersMode.FOUR) ".$buildNumber" else ""
    }

}
