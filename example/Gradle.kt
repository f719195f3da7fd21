// Does the `gradle TASK...` command's part for a one-project build, with Gradle's in-process host
// ProjectBuilder: java ... de.l11n.gvgp.example.GradleKt <project dir> [task...]
package de.l11n.gvgp.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    try {
        val dir = File(args[0]).absoluteFile
        val project = ProjectBuilder.builder()
            .withProjectDir(dir)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle"))
            .build()
        project.apply(mapOf("from" to File(dir, "build.gradle")))
        (project as ProjectInternal).evaluate()
        for (name in args.drop(1)) {
            val task = project.tasks.getByName(name)
            task.actions.forEach { it.execute(task) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle keeps a worker pool alive after a build; end the process as the gradle command does
    exitProcess(0)
}
