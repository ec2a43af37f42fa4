package utry.robot.gradle.plugin

import org.junit.Test
import utry.robot.gradle.utils.CheckDependsUtils

import static org.junit.Assert.*
import static utry.robot.gradle.TestBuild.*

class RobotBuildJarPluginTest {

    @Test
    void applyingByIdRegistersExtensionSourceDirsAndCheck() {
        def app = modules(app: '')['app']
        assertEquals('app', app.robotExtension.projectId_)
        assertEquals('app', app.robotExtension.jar_name)
        assertEquals([app.file('src/main/java'), app.file('user-data')], app.sourceSets.main.java.srcDirs as List)
        assertTrue(app.tasks.compileJava.taskDependencies.getDependencies(null).contains(app.tasks.checkDependensTask))
    }

    @Test
    void differentVersionsOfOneArtifactConflictAndStopCreateProject() {
        def build = modules(app: "dependencies { compile project(':lib'); compile 'g:a:1.0' }",
                lib: "dependencies { compile 'g:a:2.0' }")
        def conflicts = new CheckDependsUtils().checkDependens(build.app)
        assertEquals(1, conflicts.size())
        assertTrue(conflicts[0].contains('g:a:1.0') && conflicts[0].contains('g:a:2.0'))
        run(build.app, 'createProject')
        assertFalse(build.app.file('src/main/java').exists())
    }

    @Test
    void sameVersionIsNoConflictAndCreateProjectMakesSourceDirs() {
        def build = modules(app: "dependencies { compile project(':lib'); compile 'g:a:1.0' }",
                lib: "dependencies { compile 'g:a:1.0' }")
        assertEquals([], new CheckDependsUtils().checkDependens(build.app))
        run(build.app, 'createProject')
        ['src/main/java', 'user-data', 'src/main/resources', 'src/test/java', 'src/test/resources'].each {
            assertTrue(it, build.app.file(it).directory)
        }
    }
}
