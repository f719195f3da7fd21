/*
 * Tests the plugin with JUnit 5 by building a real git repository with JGit in a temporary
 * directory, then evaluating a fresh in-process Gradle project with the plugin applied and
 * checking the version, tags, tasks or errors it produces. The repository must exist before
 * evaluate() runs, because the tests expect the version to be fixed during evaluation. Extension
 * settings are applied before ProjectInternal.evaluate(), and run() executes a task's actions
 * directly.
 */
package de.l11n.gvgp

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.eclipse.jgit.transport.URIish
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitVersioningGradlePluginTest {

    /**
     * JUnit gives each test a new empty directory, which holds the repository and is also the
     * default project directory.
     */
    @TempDir
    lateinit var dir: File

    private fun commits(git: Git, count: Int) = repeat(count) {
        // setAllowEmpty allows commits with no file changes, and setSign(false) stops a user's
        // signing setup from taking effect.
        git.commit().setAllowEmpty(true).setSign(false).setMessage("commit").call()
    }

    // a repository in dir with an annotated tag on its first commit and `count` commits after it
    private fun repository(tag: String, count: Int): Git {
        // The initial branch is named main explicitly, so the tests that rely on a branch called
        // main do not depend on git's default branch name.
        val git = Git.init().setDirectory(dir).setInitialBranch("main").call()
        commits(git, 1)
        // The tag goes on the first commit and `count` commits follow it. For example, ("v1.2", 3)
        // gives a tag plus 3 later commits, which the tests expect to read as 1.2.3.
        git.tag().setAnnotated(true).setName(tag).call()
        commits(git, count)
        return git
    }

    // the project in projectDir with the plugin applied by its id, configured and evaluated
    private fun evaluate(projectDir: File = dir, configure: GitVersioningExtension.() -> Unit = {}): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("de.l11n.gvgp")
        // The configure block runs on the extension before evaluation, so every setting is in
        // place when the project is evaluated.
        project.extensions.getByType(GitVersioningExtension::class.java).configure()
        (project as ProjectInternal).evaluate()
        return project
    }

    private fun run(project: Project, taskName: String) {
        val task = project.tasks.getByName(taskName)
        // Only this task's own actions run; its dependencies are not executed.
        task.actions.forEach { it.execute(task) }
    }

    @Test
    fun autoModeGivesBetaVersionWithBranchNameOffMain() {
        val git = repository("v1.2", 3)
        assertEquals("1.2.3-SNAPSHOT", evaluate().version)
        git.checkout().setCreateBranch(true).setName("feat").call()
        assertEquals("1.2.3-feat-SNAPSHOT", evaluate().version)
        // Checking out HEAD's commit id leaves a detached HEAD, so no branch is checked out.
        git.checkout().setName(git.repository.resolve("HEAD").name).call()
        assertEquals("1.2.3-SNAPSHOT", evaluate { gitAddBranchNameToBetaVersion.set(false) }.version)
    }

    @Test
    fun gitDirectoryNamesTheRepositoryToRead(@TempDir projectDir: File) {
        repository("v1.2", 3)
        // projectDir is a separate empty directory, so without gitDirectory no tag is found and
        // the version stays 0.0.0.
        assertEquals("0.0.0", evaluate(projectDir).version)
        assertEquals("1.2.3-SNAPSHOT", evaluate(projectDir) { gitDirectory.set(dir) }.version)
    }

    @Test
    @Suppress("DEPRECATION")
    fun releaseModeCreatesTheReleaseTagUnlessDisabled() {
        val git = repository("v3.1-beta", 2)
        // With createNewReleaseTags false, the version stays 0.0.0 and the next line checks that
        // no tag was added.
        assertEquals("0.0.0", evaluate { versionMode.set(VersionMode.RELEASE); createNewReleaseTags.set(false) }.version)
        assertEquals(listOf("refs/tags/v3.1-beta"), git.tagList().call().map { it.name })
        assertEquals("3.1.0", evaluate { versionMode.set(VersionMode.RELEASE) }.version)
        assertEquals(listOf("refs/tags/v3.1-beta", "refs/tags/v3.1-release"), git.tagList().call().map { it.name })
    }

    @Test
    fun autoModeGivesReleaseVersionWithBranchNameOnlyWhenAsked() {
        val git = repository("v1.2", 3)
        git.tag().setAnnotated(true).setName("v1.2-release").call()
        assertEquals("1.2.3", evaluate().version)
        git.checkout().setCreateBranch(true).setName("feat").call()
        assertEquals("1.2.3", evaluate().version)
        assertEquals("1.2.3-feat", evaluate { gitAddBranchNameToReleaseVersionIfNotOnMain.set(true) }.version)
    }

    @Test
    @Suppress("DEPRECATION")
    fun betaModeCountsCommitsSinceBetaTag() {
        repository("v3.1-beta", 2)
        assertEquals("3.1.2-SNAPSHOT", evaluate { versionMode.set(VersionMode.BETA) }.version)
    }

    @Test
    fun fourNumbersModeAddsBuildNumber() {
        repository("v2.0.7", 3)
        val project = evaluate {
            numbersMode.set(NumbersMode.FOUR)
            // FOUR mode needs a patch group, so tag v2.0.7 followed by 3 commits is expected to
            // give 2.0.7.3.
            versionRegex.set(Regex("v(?<major>[0-9]+)\\.(?<minor>[0-9]+)\\.(?<patch>[0-9]+)"))
        }
        assertEquals("2.0.7.3-SNAPSHOT", project.version)
    }

    @Test
    fun getVersionTaskPrintsVersionOnlyWhenAsked() {
        repository("v1.2", 3)
        assertNull(evaluate().tasks.findByName("getVersion"))
        val project = evaluate { createGetVersionTask.set(true) }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped to capture what the task prints, and the finally block restores it
        // even if the task throws.
        System.setOut(PrintStream(out, true))
        try {
            run(project, "getVersion")
        } finally {
            System.setOut(stdout)
        }
        assertEquals("1.2.3-SNAPSHOT", out.toString().trim())
    }

    @Test
    fun pushReleaseTagPushesTagsOnlyWhenAsked(@TempDir remoteDir: File) {
        val git = repository("v1.2", 3)
        val remote = Git.init().setBare(true).setDirectory(remoteDir).call()
        // A bare repository in a second temporary directory acts as origin, reached by its file
        // URL.
        git.remoteAdd().setName("origin").setUri(URIish(remoteDir.toURI().toURL())).call()
        // With pushCreatedTags false, the remote is expected to stay without tags.
        run(evaluate { pushCreatedTags.set(false) }, GitVersioningGradlePlugin.pushReleaseTagTaskName)
        assertEquals(emptyList<String>(), remote.tagList().call().map { it.name })
        run(evaluate(), GitVersioningGradlePlugin.pushReleaseTagTaskName)
        assertEquals(listOf("refs/tags/v1.2"), remote.tagList().call().map { it.name })
    }

    @Test
    fun sanityCheckRequiresMinorAndInFourModePatchGroups() {
        repository("v1.2", 3)
        fun failure(configure: GitVersioningExtension.() -> Unit): String? {
            var cause: Throwable? = assertThrows(Exception::class.java) { evaluate(configure = configure) }
            // The loop walks the cause chain because the failure is checked as any Exception that
            // may wrap the IllegalArgumentException. It yields null if no IllegalArgumentException
            // is found.
            while (cause !is IllegalArgumentException && cause != null) cause = cause.cause
            return cause?.message
        }
        assertEquals("please specify \"?<minor>\" grouping in regex", failure { versionRegex.set(Regex("v(?<major>[0-9]+)")) })
        // Only FOUR mode is set here, with the default regex, and the test expects the missing
        // patch group to be reported.
        assertEquals("please specify \"?<patch>\" grouping in regex", failure { numbersMode.set(NumbersMode.FOUR) })
    }

    @Test
    fun releaseQueriesFollowVersionModeAndBranch() {
        val git = repository("v1.2", 3)
        // Before the v1.2-release tag exists, the project is not expected to be a release.
        assertFalse(evaluate().plugins.getPlugin(GitVersioningGradlePlugin::class.java).isReleaseVersion())
        git.tag().setAnnotated(true).setName("v1.2-release").call()
        for ((branch, onMain) in listOf("main" to true, "feat" to false)) {
            // main already exists, so only feat is created, on its first checkout.
            git.checkout().setCreateBranch(branch != "main").setName(branch).call()
            val project = evaluate()
            val plugin = project.plugins.getPlugin(GitVersioningGradlePlugin::class.java)
            assertTrue(plugin.isReleaseVersion())
            assertEquals(onMain, plugin.isReleaseAndOnConfiguredMainBranch(project.extensions.getByType(GitVersioningExtension::class.java)))
        }
    }
}
