// Does the `gradle TASK...` command's part for a one-project build, with Gradle's in-process host
// ProjectBuilder: java ... de.l11n.gvgp.example.GradleKt <project dir> [task...]
package de.l11n.gvgp.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    try {
        val dir = File(args[0]).absoluteFile
        val project = ProjectBuilder.builder()
            .withProjectDir(dir)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle"))
            .build()
        // evaluate() applies the directory's build.gradle itself
        (project as ProjectInternal).evaluate()
        // as gradle does, a task's dependencies run before it, and each task runs once
        val done = mutableSetOf<Task>()
        fun run(task: Task) {
            // Marking a task done before its dependencies run means a shared dependency runs once,
            // and a dependency cycle stops instead of recursing forever.
            if (done.add(task)) {
                task.taskDependencies.getDependencies(task).forEach { run(it) }
                task.actions.forEach { it.execute(task) }
            }
        }
        // An unknown task name, like a missing project directory argument, throws and ends the
        // process with status 1.
        for (name in args.drop(1)) {
            run(project.tasks.getByName(name))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle keeps a worker pool alive after a build; end the process as the gradle command does
    exitProcess(0)
}
