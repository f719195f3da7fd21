package de.l11n.gvgp

import java.io.File

import org.gradle.api.provider.Property

/**
 * Each Property is read with get(), which throws if neither a value nor a convention has been set.
 */
@Suppress("unused")
public interface GitVersioningExtension {

    companion object {

        /**
         * DEFAULT_VERSION_REGEX also expects a leading "v", so change both together or default
         * tags stop matching.
         */
        public const val DEFAULT_VERSION_PREFIX: String = "v"

        @Deprecated("please use new versioning mode")
        public const val DEFAULT_BETA_VERSION_SUFFIX: String = "-beta"

        @Deprecated("please use new versioning mode")
        public const val DEFAULT_RELEASE_VERSION_SUFFIX: String = "-release"

        public const val DEFAULT_CREATE_NEW_RELEASE_TAGS: Boolean = true
        public const val DEFAULT_PUSH_CREATED_TAGS: Boolean = true

        @Deprecated("please use auto mode")
        public val DEFAULT_Version_MODE: VersionMode = VersionMode.AUTO

        public const val DEFAULT_MAIN_BRANCH_NAME: String = "main"

        /**
         * By default the branch name is added to beta versions but not to release versions.
         */
        public const val DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION: Boolean = true

        public const val DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION: Boolean = false

        /**
         * A string identifier for release builds, separate from the deprecated "-release" suffix.
         */
        public const val DEFAULT_RELEASE_IDENTIFIER: String = "release"

        public val DEFAULT_NUMBERS_MODE: NumbersMode = NumbersMode.THREE

        /**
         * A replacement regex must still define the named groups "major" and "minor", as the
         * versionRegex doc requires.
         */
        public val DEFAULT_VERSION_REGEX: Regex = Regex("v(?<major>[0-9]+)\\.(?<minor>[0-9]+)")

        public const val DEFAULT_CREATE_GET_VERSION_TASK: Boolean = false

    }

    /**
     * Property to configure the beta version suffix (for build builds).
     *
     * Default: "-beta"
     */
    @Deprecated("please use new versioning mode")
    public val betaVersionSuffix: Property<String>

    /**
     * Property to configure the release version suffix (for new version tag builds).
     *
     * Default: "-release"
     */
    @Deprecated("please use new versioning mode")
    public val releaseVersionSuffix: Property<String>

    /**
     * Defines the first part of the git version tag.
     *
     * Default: "v"
     */
    public val versionPrefix: Property<String>

    /**
     * Defines if new release tags (the ones with "-release") should be
     * automatically created on release builds.
     *
     * Default: true
     */
    @Deprecated("no longer working")
    public val createNewReleaseTags: Property<Boolean>

    /**
     * Identifier for the build if it is a release build
     *
     * Defaults to [DEFAULT_RELEASE_IDENTIFIER]
     */
    public val releaseIdentifier: Property<String>

    /**
     * Defines if created release tags should be pushed to the remote.
     *
     * Default: true
     */
    public val pushCreatedTags: Property<Boolean>

    /**
     * Defines the mode in which the plugin should run
     *
     * (See [VersionMode] for details on possible values:
     * AUTO, BETA and RELEASE)
     */
    @Deprecated("please use mode AUTO. This will be the only one in future releases")
    public val versionMode: Property<VersionMode>

    /**
     * Defines the path to the git directory
     */
    public val gitDirectory: Property<File>

    /**
     * Defines the branch to use as main (stable) branch
     *
     * Defaults to [DEFAULT_MAIN_BRANCH_NAME]
     */
    public val gitMainBranch: Property<String>

    /**
     * Defines if the name of your feature branch should be added to
     * the beta version or not.
     *
     * Default: true
     */
    public val gitAddBranchNameToBetaVersion: Property<Boolean>

    /**
     * Defines if the name of your feature branch should be
     * added to the release version when not on the main branch.
     *
     * Default: false
     */
    public val gitAddBranchNameToReleaseVersionIfNotOnMain: Property<Boolean>

    /**
     * Defines how many numbers the version string has.
     *
     * THREE: major.minor.patch
     * FOUR: major.minor.patch.build
     */
    public val numbersMode: Property<NumbersMode>

    /**
     * Defines the regex to use for
     * parsing the versions of all git tags.
     *
     * Default: "v(?<major>[0-9]+)\.(?<minor>[0-9]+)"
     *
     * Your regex need to be able to be used in a [Regex].
     * You must define two named groups: "major" and "minor"
     * to parse the version from the tag name.
     */
    public val versionRegex: Property<Regex>

    /**
     * Defines if the task to print the versionString
     * should be created.
     *
     * Default: false
     */
    public val createGetVersionTask: Property<Boolean>

}
