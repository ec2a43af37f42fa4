/*
 * Stand-in for the `gradle` command, which is not served here: Gradle 4.9's ProjectBuilder hosts
 * the build. Run from the root directory of a multi-project build as
 * `stubs/gradle <module> <task>...`; every subdirectory with a build.gradle becomes a module, and
 * the named tasks run in the given order, each once, with their dependencies first.
 */
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

File rootDir = new File('.').canonicalFile
def root = ProjectBuilder.builder().withProjectDir(rootDir)
        .withGradleUserHomeDir(new File(System.getProperty('java.io.tmpdir'), 'robot-gradle-home')).build()
def modules = rootDir.listFiles().findAll { new File(it, 'build.gradle').file }.sort().collect {
    ProjectBuilder.builder().withName(it.name).withProjectDir(it).withParent(root).build()
}
modules.each { it.apply(from: it.file('build.gradle')) }
modules.each { it.evaluate(); it.tasks.realize() }

Set<Task> done = new HashSet<>()
Closure run
run = { Task task ->
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).sort { it.path }.each { run(it) }
    if (task.actions) {
        println "> Task ${task.path}"
        task.execute()
    }
}
def module = root.project(args[0])
args.tail().each { run(module.tasks.getByName(it)) }
System.exit(0) // Gradle leaves non-daemon threads running
