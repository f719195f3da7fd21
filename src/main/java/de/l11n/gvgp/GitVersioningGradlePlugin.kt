/*
 * Computes the Gradle project version from git data and offers a task that pushes created tags.
 * apply creates the extension, fills in defaults, and registers pushReleaseTag. The rest waits for
 * afterEvaluate so that values from the build script are visible: it builds the GitTagger, checks
 * the regex, sets project.version, then may register getVersion. versionInfo and gitTagger are
 * only assigned inside afterEvaluate, so anything reading them must run after evaluation.
 */
package de.l11n.gvgp

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.kotlin.dsl.create

@Suppress("MemberVisibilityCanBePrivate")
class GitVersioningGradlePlugin : Plugin<Project> {

    companion object {
        const val extensionName = "gitVersioning"
        const val pushReleaseTagTaskName = "pushReleaseTag"
        /**
         * Only checks that the named-group text occurs in the pattern string. major and minor are
         * always required, and patch only in FOUR mode.
         */
        fun sanityCheck(extension: GitVersioningExtension) {
            require("?<major>" in extension.versionRegex.get().pattern) { "please specify \"?<major>\" grouping in regex" }
            require("?<minor>" in extension.versionRegex.get().pattern) { "please specify \"?<minor>\" grouping in regex" }
            if (extension.numbersMode.get() == NumbersMode.FOUR) {
                require("?<patch>" in extension.versionRegex.get().pattern) { "please specify \"?<patch>\" grouping in regex" }
            }
        }
    }

    /**
     * Reading either lateinit field before afterEvaluate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var versionInfo: GitVersionInfo
    private lateinit var gitTagger: GitTagger

    override fun apply(project: Project) {
        val extension = project.extensions.create<GitVersioningExtension>(extensionName)
        initializeExtension(project, extension)

        project.tasks.register(pushReleaseTagTaskName) {
            doLast {
                // The flag is read when the task executes, so any value set in the build script
                // applies.
                if (extension.pushCreatedTags.get()) {
                    gitTagger.pushTags()
                }
            }
        }

        project.afterEvaluate {
            // gitTagger must be created first, because setProjectVersion and the branch checks
            // call it.
            gitTagger = GitTagger(extension.gitDirectory.get())
            sanityCheck(extension)
            setProjectVersion(project, extension)
            createGetVersionTask(project, extension)
        }
    }

    private fun createGetVersionTask(project: Project, extension: GitVersioningExtension) {
        // The task is only registered after evaluation, so a value the build script assigns
        // replaces the set() default from initializeExtension.
        if (extension.createGetVersionTask.get()) {
            project.tasks.register("getVersion") {
                doLast {
                    println(project.version)
                }
            }
        }
    }

    fun isReleaseVersion() = versionInfo.mode == VersionMode.RELEASE
    /**
     * True only when the mode is RELEASE and the current branch name equals the configured main
     * branch exactly.
     */
    fun isReleaseAndOnConfiguredMainBranch(extension: GitVersioningExtension) =
        isReleaseVersion() && extension.gitMainBranch.get() == gitTagger.getCurrentBranch()

    /**
     * Worked example: if getVersionString gives "1.2.3" in BETA mode on branch "feature" with main
     * "main" and branch names enabled, the result is "1.2.3-feature-SNAPSHOT". On main it is
     * "1.2.3-SNAPSHOT". In RELEASE mode off main with its flag on, it is "1.2.3-feature".
     */
    private fun setProjectVersion(project: Project, extension: GitVersioningExtension) {
        try {
            versionInfo = gitTagger.getVersionData(extension)
        } catch (e: GitVersioningException) {
            println(e.message)
            println(e.stackTrace.joinToString("\n"))
            versionInfo = GitVersionInfo.NoValidGitVersionInfo(mode = extension.versionMode.get())
        }
        var versionStr = versionInfo.getVersionString(extension)

        // Checks the mode from versionInfo, not from the extension. When it is AUTO, neither block
        // runs and the string stays as returned.
        if (versionInfo.mode == VersionMode.BETA) {
            if (extension.gitAddBranchNameToBetaVersion.get()) {
                val curBranch = gitTagger.getCurrentBranch()
                if (extension.gitMainBranch.get() != curBranch) {
                    versionStr += "-$curBranch"
                }
            }
            versionStr += "-SNAPSHOT"
        }
        if (versionInfo.mode == VersionMode.RELEASE) {
            if (extension.gitAddBranchNameToReleaseVersionIfNotOnMain.get()) {
                val curBranch = gitTagger.getCurrentBranch()
                if (extension.gitMainBranch.get() != curBranch) {
                    versionStr += "-$curBranch"
                }
            }
        }
        project.version = versionStr
    }

    private fun initializeExtension(
        project: Project,
        extension: GitVersioningExtension
    ) {
        // Conventions are only defaults, and any value the build script sets takes precedence.
        extension.versionPrefix.convention(GitVersioningExtension.DEFAULT_VERSION_PREFIX)
        extension.versionMode.convention(GitVersioningExtension.DEFAULT_Version_MODE)
        extension.betaVersionSuffix.convention(GitVersioningExtension.DEFAULT_BETA_VERSION_SUFFIX)
        extension.releaseVersionSuffix.convention(GitVersioningExtension.DEFAULT_RELEASE_VERSION_SUFFIX)
        extension.createNewReleaseTags.convention(GitVersioningExtension.DEFAULT_CREATE_NEW_RELEASE_TAGS)
        extension.pushCreatedTags.convention(GitVersioningExtension.DEFAULT_PUSH_CREATED_TAGS)

        // Git is looked up in the root project directory unless configured otherwise.
        extension.gitDirectory.convention(project.rootDir)
        extension.gitMainBranch.convention(GitVersioningExtension.DEFAULT_MAIN_BRANCH_NAME)
        extension.gitAddBranchNameToBetaVersion.convention(GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION)
        extension.gitAddBranchNameToReleaseVersionIfNotOnMain.convention(GitVersioningExtension.DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION)
        extension.releaseIdentifier.convention(GitVersioningExtension.DEFAULT_RELEASE_IDENTIFIER)

        extension.versionRegex.convention(GitVersioningExtension.DEFAULT_VERSION_REGEX)
        extension.numbersMode.convention(GitVersioningExtension.DEFAULT_NUMBERS_MODE)
        extension.createGetVersionTask.set(GitVersioningExtension.DEFAULT_CREATE_GET_VERSION_TASK)
    }

}
