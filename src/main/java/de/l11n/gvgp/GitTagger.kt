/*
 * Derives a project version from git tags through JGit and, when configured, creates and pushes
 * release tags. A GitTagger opens the repository found from a directory once and keeps the
 * resulting Git handle, or null, for all later calls. getVersionData is the entry point: in AUTO
 * mode it parses every version tag reachable from HEAD and keeps the greatest, otherwise it runs
 * git describe with a beta or release glob built from the prefix and suffix settings. Each
 * describe runs in long form, and its commit count becomes the patch or build number, while a
 * second describe against the matching release tag decides between RELEASE and BETA.
 */
package de.l11n.gvgp

import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.JGitInternalException
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.slf4j.LoggerFactory

/**
 * Holds the repository handle for one working tree; the secondary constructor opens the one at the
 * Gradle project's root directory.
 */
class GitTagger(dirToUse : File) {
    companion object {
        private val logger = LoggerFactory.getLogger(GitTagger::class.java)
        /**
         * Used both as the exception text and as the log message when no repository is found.
         */
        private const val ERROR_MSG_NO_VALID_REPOSITORY = "No valid git repository. Use \"git init\" to initialize one"
    }
    /**
     * findGitDir searches the given directory and its parents for a git directory and leaves
     * gitDir null if none exists; only that case is caught, logged and turned into a null git,
     * which getVersionData reports as NoValidGitVersionInfo. Methods using git!! expect a
     * repository to have been found.
     */
    private val git = try{
        val gitDirLookUp = FileRepositoryBuilder().findGitDir(dirToUse)
        if (gitDirLookUp.gitDir == null) {
            throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
        }
        val builtRep = gitDirLookUp.build()
        Git.wrap(builtRep)
    } catch (ex : GitVersioningException) {
        logger.error(ERROR_MSG_NO_VALID_REPOSITORY,ex)
        null
    }
    constructor(
        project : Project
    ): this(
        project.rootDir
    )

    /**
     * AUTO first tries the greatest tag reachable from HEAD and falls back to whichever of the
     * beta and release describe results compares greater, with ties going to release. RELEASE
     * returns the release version unless its major.minor is below the beta's, in which case it
     * either tags a new release or throws GitVersioningException. Every other mode returns the
     * beta version.
     */
    internal fun getVersionData(
        extension : GitVersioningExtension
    ) : GitVersionInfo {
        val versionMode = extension.versionMode.get()
        if (git == null) {
            return GitVersionInfo.NoValidGitVersionInfo(versionMode)
        }
        if (versionMode == VersionMode.AUTO) {
            val foundVersionInfo = getMostRecentVersionFromCurrentBranch(extension)
            if (foundVersionInfo !is GitVersionInfo.NoValidGitVersionInfo) {
                return foundVersionInfo
            }
            val betaVersionInfo = fetchVersionData(VersionMode.BETA, extension)
            val releaseVersionInfo = fetchVersionData(VersionMode.RELEASE,extension)
            return if (betaVersionInfo > releaseVersionInfo) betaVersionInfo else releaseVersionInfo
        }
        val betaVersionInfo = fetchVersionData(VersionMode.BETA,extension)
        if (versionMode == VersionMode.RELEASE) {
            val releaseVersionInfo = fetchVersionData(VersionMode.RELEASE, extension)
            // Example: a newest beta of 1.3 and a newest release of 1.2 make this negative, so a
            // release tag for 1.3 is needed.
            if (releaseVersionInfo.compareMajorMinor(betaVersionInfo) < 0) {
                if (extension.createNewReleaseTags.get()) {
                    val newReleaseVersionInfo = tagNewReleaseVersion(extension)
                    if (newReleaseVersionInfo !is GitVersionInfo.NoValidGitVersionInfo) {
                        return newReleaseVersionInfo
                    }
                    throw GitVersioningException("unable to create release tag")
                } else {
                    throw GitVersioningException(
                        "newest release tag older than newest beta tag. " +
                                "Tagging of new release versions is disabled please tag new release version"
                    )
                }

            }
            return releaseVersionInfo
        } else {
            return betaVersionInfo
        }
    }

    /**
     * A JGit failure or no matching tag yields NoValidGitVersionInfo for the mode. Output that the
     * mode's regex rejects throws GitVersioningException from getVersionInfoFromString.
     */
    internal fun fetchVersionData(mode : VersionMode,extension: GitVersioningExtension): GitVersionInfo {
        val match : String? = try {
            // Long form always appends -<count>-g<hash>, even when HEAD is exactly the tag (count
            // 0), and the parsing regex requires that tail.
            git!!.describe()
                .setLong(true)
                .setMatch(getDescribeMatcher(mode,extension))
                .call()
        } catch (e : JGitInternalException) {
            logger.error(
                "failed to execute git.describe in mode '${mode.name}'. Defaulting to version 0.0",
                e
            )
            return GitVersionInfo.NoValidGitVersionInfo(mode)
        }
        return when {
            match == null -> {
                logger.info("currently no version is tagged. Using fallback")
                GitVersionInfo.NoValidGitVersionInfo(mode)
            }
            else -> {
                getVersionInfoFromString(match,mode,extension)
            }
        }
    }

    internal fun getVersionInfoFromString(
        description: String,
        mode: VersionMode,
        extension: GitVersioningExtension
    ): GitVersionInfo {
        // Example with prefix v and an empty suffix: v1.2-5-gabc123 gives major 1, minor 2, patch
        // 5 (commits since the tag) and hash abc123; the build number is always 0 here.
        val matchResult = getDescribeVersionRegex(mode,extension).matchEntire(description)
            ?: throw GitVersioningException("Failed to parse ${mode.name} version")
        val major = matchResult.groups["major"]!!.value.toInt()
        val minor = matchResult.groups["minor"]!!.value.toInt()
        val patch = matchResult.groups["patch"]!!.value.toInt()
        val hash = matchResult.groups["hash"]!!.value
        // Only AUTO derives the mode: it is RELEASE when the commits since the matching release
        // tag are at most patch, else BETA. A missing release tag counts as Int.MAX_VALUE and so
        // gives BETA for any smaller patch.
        val effectiveMode = if (mode != VersionMode.AUTO) mode else if (getCommitCountFromMatchingReleaseTag(description,extension) <= patch) VersionMode.RELEASE else VersionMode.BETA
        return GitVersionInfo(
            major,
            minor,
            patch,
            0,
            hash,
            effectiveMode
        )
    }

    /**
     * Sorts the branch's versions with the closure as comparator and takes the last element. An
     * empty list yields NoValidGitVersionInfo in AUTO mode, which makes getVersionData fall back
     * to describe.
     */
    internal fun getMostRecentVersionFromCurrentBranch(
        extension: GitVersioningExtension
    ) : GitVersionInfo {
        val versions = fetchAllVersionsFromCurrentBranch(extension)
        return versions
            .sortedWith(GitTaggerGetMostRecentVersionFromCurrentBranchClosure::invoke)
            .lastOrNull()
            ?: GitVersionInfo.NoValidGitVersionInfo(VersionMode.AUTO)
    }

    internal fun fetchAllTagsFromCurrentBranch() : List<Ref> {
        // The RevWalk is closed by use after filtering. A tag is kept when its commit is HEAD or
        // an ancestor of HEAD, so tags that exist only on other branches are dropped.
        return RevWalk(git!!.repository).use { walk ->
            val headId = git.repository.resolve("HEAD")
            val headCommit = walk.parseCommit(headId)
            val tags = git.tagList().call()
            tags.filter { ref ->
                walk.isMergedInto(walk.parseCommit(ref.objectId),headCommit)
            }
        }
    }

    /**
     * Keeps tags whose names fit the version regex, describes each one and drops those that fail
     * to describe or parse.
     */
    internal fun fetchAllVersionsFromCurrentBranch(extension: GitVersioningExtension): List<GitVersionInfo> {
        return fetchAllTagsFromCurrentBranch()
            .filter {
                checkIfRefIsVersion(it,extension)
            }
            .map {
                getVersionWithRef(it,extension)
            }.filter {
                it !is GitVersionInfo.NoValidGitVersionInfo
            }
    }

    internal fun getVersionWithRef(ref : Ref,extension: GitVersioningExtension) : GitVersionInfo {
        val match : String? = try {
            // The tag's own name serves as the describe glob, giving that tag plus the commits
            // since it in long form.
            git!!.describe()
                .setLong(true)
                .setMatch(ref.nameTrimmedTagPrefix)
                .call()
        } catch (e : JGitInternalException) {
            logger.error(
                "Failed to execute git.describe for ref \"${ref.name}\". No valid Version",
                e
            )
            return GitVersionInfo.NoValidGitVersionInfo(VersionMode.AUTO)
        }
        if (match == null) {
            logger.info("No version tag found for ref \"${ref.name}\". No valid version")
            return GitVersionInfo.NoValidGitVersionInfo(VersionMode.AUTO)
        }
        return parseVersionFromDescription(match,extension)
    }

    internal fun parseVersionFromDescription(
        description : String,
        extension: GitVersioningExtension
    ) : GitVersionInfo {
        val noValidVersion = GitVersionInfo.NoValidGitVersionInfo(VersionMode.AUTO)
        // Appends the describe tail to the user's versionRegex: with NumbersMode.FOUR the commit
        // count becomes buildNumber, otherwise patch. Example without FOUR and versionRegex
        // v(?<major>[0-9]+)\.(?<minor>[0-9]+): v1.2-3-gabc gives major 1, minor 2, patch 3 and
        // build number 0.
        val pattern = Regex(
            extension.versionRegex.get().pattern
            + if (extension.numbersMode.get() == NumbersMode.FOUR) {
                "-(?<buildNumber>[0-9]+)"
            } else {
                "-(?<patch>[0-9]+)"
            }
            + "-g(?<hash>[a-fA-F\\d]*)"
        )
        val matches = pattern.matchEntire(description) ?: return noValidVersion
        // versionRegex is expected to define the named groups major and minor; if either matched
        // nothing the result is NoValidGitVersionInfo.
        val major = matches.groups["major"]?.value?.toInt() ?: return noValidVersion
        val minor = matches.groups["minor"]?.value?.toInt() ?: return noValidVersion
        // In FOUR mode patch comes from versionRegex and defaults to 0 when that group matched
        // nothing.
        val patch = matches.groups["patch"]?.value?.toInt() ?: 0
        // the version regex may not define a "buildNumber" group at all
        val buildNumber = try {
            matches.groups["buildNumber"]?.value?.toInt() ?: 0
        } catch (cause : IllegalArgumentException) {
            0
        }
        val hash = matches.groups["hash"]?.value ?: return noValidVersion
        // RELEASE when the commit count derived by GitVersionInfo.getCommitsSince reaches the
        // count since the matching release tag. That count is Int.MAX_VALUE when no release tag is
        // found, which gives BETA for any smaller value.
        return GitVersionInfo(
            major,
            minor,
            patch,
            buildNumber,
            hash,
            if (
                GitVersionInfo.getCommitsSince(patch,buildNumber,extension) >= getCommitCountFromMatchingReleaseTag(
                    description,
                    extension
                )
            ) {
                VersionMode.RELEASE
            } else {
                VersionMode.BETA
            }
        )
    }

    /**
     * find only needs the regex to match somewhere in the tag name. major and minor must parse,
     * and in FOUR mode patch must too, or the tag is not treated as a version.
     */
    internal fun checkIfRefIsVersion(ref : Ref, extension: GitVersioningExtension) : Boolean {
        val regex = extension.versionRegex.get()
        val regexMatches = regex.find(
            ref.nameTrimmedTagPrefix
        )
        return if (regexMatches == null) {
            false
        } else {
            regexMatches.groups["major"]?.value?.toInt() ?: return false
            regexMatches.groups["minor"]?.value?.toInt() ?: return false
            if (extension.numbersMode.get() == NumbersMode.FOUR) {
                regexMatches.groups["patch"]?.value?.toInt() ?: return false
            }
            true
        }
    }

    /**
     * Counts commits from HEAD back to the release tag for the same version, using the first
     * versionRegex match in the description plus -<releaseIdentifier> as the describe glob.
     * Example: v1.2 with identifier release gives glob v1.2-release, and output
     * v1.2-release-4-gabc returns 4. The description must contain a versionRegex match. Any
     * failure returns Int.MAX_VALUE, which callers read as a beta build.
     */
    internal fun getCommitCountFromMatchingReleaseTag(
        description: String,
        extension: GitVersioningExtension
    ) : Int {
        val releaseIdentifier = extension.releaseIdentifier.get()
        val regex = extension.versionRegex.get()
        val match = regex.find(description)!!
        val releaseTagDescription = "${match.value}-$releaseIdentifier"
        val tagMatch = try {
            git!!.describe()
                .setLong(true)
                .setMatch(releaseTagDescription)
                .call()
        } catch (_ : JGitInternalException) {
            logger.error(
                "failed to execute git.describe to determine last release tag. Enforce Beta build"
            )
            return Int.MAX_VALUE
        }
        if (tagMatch == null) {
            logger.info("there is no release tag committed yet. Enforce Beta build")
            return Int.MAX_VALUE
        }
        val matchResult = "$releaseTagDescription-(?<patch>[0-9]+)-g[a-fA-F\\d]*".toRegex().matchEntire(tagMatch)
        return matchResult?.let { it.groups["patch"]!!.value.toInt() } ?: Int.MAX_VALUE
    }

    internal fun getDescribeMatcher(versionPrefix : String,suffix : String) : String {
        // Builds a git describe glob in which each [0-9]* is a digit followed by any text. Prefix
        // v and suffix -beta give v[0-9]*.[0-9]*-beta, which matches v1.2-beta or v10.3-beta.
        return "$versionPrefix[0-9]*.[0-9]*$suffix"
    }

    @Suppress("DEPRECATION")
    internal fun getDescribeMatcher(mode : VersionMode,extension: GitVersioningExtension) : String {
        val versionPrefix = extension.versionPrefix.get()
        val suffix = when(mode) {
            VersionMode.RELEASE -> {
                logger.warn("Using deprecated code. Please change to new convention")
                extension.releaseVersionSuffix.get()
            }
            VersionMode.BETA -> {
                logger.warn("Using deprecated code. Please change to new convention")
                extension.betaVersionSuffix.get()
            }
            else -> {
                ""
            }
        }
        return getDescribeMatcher(versionPrefix,suffix)
    }

    @Suppress("DEPRECATION")
    internal fun getDescribeVersionRegex(mode : VersionMode,extension: GitVersioningExtension) : Regex {
        val versionPrefix = extension.versionPrefix.get()
        val suffix = when(mode) {
            VersionMode.RELEASE -> {
                logger.warn("Using deprecated code. Please change to new convention")
                extension.releaseVersionSuffix.get()
            }
            VersionMode.BETA -> {
                logger.warn("Using deprecated code. Please change to new convention")
                extension.betaVersionSuffix.get()
            }
            else -> {
                ""
            }
        }
        return getDescribeVersionRegex(versionPrefix,suffix)
    }
    internal fun getDescribeVersionRegex(versionPrefix : String,suffix: String) : Regex {
        // The tail matches the long describe form -<count>-g<hash>, with the count captured as
        // patch.
        return "$versionPrefix(?<major>[0-9]+)\\.(?<minor>[0-9]+)$suffix-(?<patch>[0-9]+)-g(?<hash>[a-fA-F\\d]*)".toRegex()
    }

    /**
     * An existing tag with the same name is returned unchanged, even if it points elsewhere.
     * Otherwise JGit's tag command tags HEAD, because no object is set.
     */
    private fun createTag(tagName: String, annotated: Boolean) : Ref {
        //reuse an existing tag with the same name
        val tags = git!!.tagList().call()
        val tagExists = tags.firstOrNull { ref ->
            ref.nameTrimmedTagPrefix == tagName
        }
        if (tagExists != null) {
            return tagExists
        }
        return git.tag()
            .setAnnotated(annotated)
            .setName(tagName)
            .call()
    }

    /**
     * Re-reads both versions. A release describe that does not parse throws
     * GitVersioningException, which is treated as having no release yet. When the release is not
     * greater, it tags the beta's major.minor with the release suffix and re-runs the release
     * describe so the new tag is parsed. Example: prefix v, beta 1.3 and suffix -release create
     * v1.3-release.
     */
    private fun tagNewReleaseVersion(extension: GitVersioningExtension) : GitVersionInfo {
        val betVer = fetchVersionData(VersionMode.BETA, extension)
        val relVer = try {
            fetchVersionData(VersionMode.RELEASE,extension)
        } catch (ex : GitVersioningException) {
            logger.info("could not parse release version. First release?",ex)
            GitVersionInfo.NoValidGitVersionInfo(VersionMode.RELEASE)
        }
        val versionPrefix = extension.versionPrefix.get()
        // Only a compareTo result of exactly 1 skips tagging.
        if (relVer.compareTo(betVer) == 1) {
            return relVer
        }
        val betaMajor = betVer.major
        val betaMinor = betVer.minor
        logger.info("Creating new release tag on base of beta version $betaMajor.$betaMinor")
        createTag("$versionPrefix$betaMajor.$betaMinor${extension.releaseVersionSuffix.get()}",true)
        return fetchVersionData(VersionMode.RELEASE, extension)
    }

    internal fun pushTags() : Boolean {
        // Pushes all local tags to the configured remote. Returns true only when the closure
        // accepts every push result, and also when the result list is empty.
        val pushResult = git!!
            .push()
            .setPushTags()
            .call()
        return pushResult.toList().stream().allMatch(GitTaggerPushTagsClosure::invoke)
    }

    internal fun getCurrentBranch() : String {
        // Returns the current branch name, or NO_VALID_BRANCH when no repository was opened.
        return git?.repository?.branch ?: "NO_VALID_BRANCH"
    }
}
