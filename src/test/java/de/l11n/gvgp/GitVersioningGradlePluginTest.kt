package de.l11n.gvgp

import java.io.File
import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitVersioningGradlePluginTest {

    @TempDir
    lateinit var dir: File

    private fun commits(git: Git, count: Int) = repeat(count) {
        git.commit().setAllowEmpty(true).setSign(false).setMessage("commit").call()
    }

    // a repository in dir with an annotated tag on its first commit and `count` commits after it
    private fun repository(tag: String, count: Int): Git {
        val git = Git.init().setDirectory(dir).setInitialBranch("main").call()
        commits(git, 1)
        git.tag().setAnnotated(true).setName(tag).call()
        commits(git, count)
        return git
    }

    // the project in projectDir with the plugin applied by its id, configured and evaluated
    private fun evaluate(projectDir: File = dir, configure: GitVersioningExtension.() -> Unit = {}): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply("de.l11n.gvgp")
        project.extensions.getByType(GitVersioningExtension::class.java).configure()
        (project as ProjectInternal).evaluate()
        return project
    }

    @Test
    fun autoModeGivesBetaVersionWithBranchNameOffMain() {
        val git = repository("v1.2", 3)
        assertEquals("1.2.3-SNAPSHOT", evaluate().version)
        git.checkout().setCreateBranch(true).setName("feat").call()
        assertEquals("1.2.3-feat-SNAPSHOT", evaluate().version)
    }

    @Test
    fun gitDirectoryNamesTheRepositoryToRead(@TempDir projectDir: File) {
        repository("v1.2", 3)
        assertEquals("0.0.0", evaluate(projectDir).version)
        assertEquals("1.2.3-SNAPSHOT", evaluate(projectDir) { gitDirectory.set(dir) }.version)
    }

    @Test
    @Suppress("DEPRECATION")
    fun releaseModeCreatesTheReleaseTagUnlessDisabled() {
        val git = repository("v3.1-beta", 2)
        assertEquals("0.0.0", evaluate { versionMode.set(VersionMode.RELEASE); createNewReleaseTags.set(false) }.version)
        assertEquals(listOf("refs/tags/v3.1-beta"), git.tagList().call().map { it.name })
        assertEquals("3.1.0", evaluate { versionMode.set(VersionMode.RELEASE) }.version)
        assertEquals(listOf("refs/tags/v3.1-beta", "refs/tags/v3.1-release"), git.tagList().call().map { it.name })
    }
}
