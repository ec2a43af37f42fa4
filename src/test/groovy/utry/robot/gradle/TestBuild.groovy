package utry.robot.gradle

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.internal.impldep.org.eclipse.jgit.api.Git
import org.gradle.testfixtures.ProjectBuilder

/**
 * The temporary multi-project build the tests run in: the working directory (target/work/build,
 * set by surefire), a Git submodule of target/work, since GitServiceImp opens ".git" there.
 * Outside artifacts come from a file Maven repository under target/work/repo.
 */
class TestBuild {
    static final File ROOT = new File('').absoluteFile
    static final File REPO = new File(ROOT.parentFile, 'repo')
    static final String HEADER = """apply plugin: 'java'
apply plugin: 'maven-publish'
apply plugin: 'utry.robot.build-jar'
repositories { maven { url '${REPO.toURI()}' } }
"""

    static {
        File gitDir = new File(ROOT.parentFile, '.git/modules/build')
        if (!gitDir.exists()) {
            Git.init().setDirectory(ROOT.parentFile).call().close()
            Git git = Git.init().setGitDir(gitDir).setDirectory(ROOT).call()
            new File(ROOT, '.git').text = 'gitdir: ../.git/modules/build\n'
            git.repository.config.setString('user', null, 'name', 'tester')
            git.repository.config.save()
            git.commit().setMessage('first').setAuthor('tester', 't@example.com').call()
            git.close()
        }
    }

    /** Writes group:name:version into the file repository as a pom and an empty jar (a bare zip end record). */
    static void artifact(String coordinates) {
        def (group, name, version) = coordinates.split(':')
        File dir = new File(REPO, "${group.replace('.', '/')}/$name/$version")
        dir.mkdirs()
        new File(dir, "$name-${version}.jar").bytes = [0x50, 0x4b, 5, 6] + [0] * 18 as byte[]
        new File(dir, "$name-${version}.pom").text = "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId>" +
                "<artifactId>$name</artifactId><version>$version</version></project>"
    }

    /**
     * Makes a fresh build with one module a script, each a build.gradle under the header above
     * ('libs/core' is core inside libs, which comes first),
     * and configures it as the runner does; returns the modules by name.
     */
    static Map<String, Project> modules(Map<String, String> scripts) {
        ROOT.listFiles().findAll { it.name != '.git' }.each { it.deleteDir() }
        Project root = ProjectBuilder.builder().withProjectDir(ROOT)
                .withGradleUserHomeDir(new File(ROOT.parentFile, 'gradle-home')).build()
        Map<String, Project> modules = scripts.collectEntries { name, script ->
            File dir = new File(ROOT, name)
            dir.mkdirs()
            new File(dir, 'build.gradle').text = HEADER + script
            Project parent = root.findProject(dir.parentFile.name) ?: root
            [name, ProjectBuilder.builder().withName(dir.name).withProjectDir(dir).withParent(parent).build()]
        }
        modules.values().each { it.apply(from: it.file('build.gradle')) }
        modules.values().each { it.evaluate(); it.tasks.realize() }
        modules
    }

    /** Runs the named tasks of the project as the runner does, dependencies first, each once. */
    static void run(Project project, String... names) {
        Set<Task> done = new HashSet<>()
        Closure execute
        execute = { Task task ->
            if (!done.add(task)) return
            task.taskDependencies.getDependencies(task).sort { it.path }.each { execute(it) }
            if (task.actions) task.execute()
        }
        names.each { execute(project.tasks.getByName(it)) }
    }
}
