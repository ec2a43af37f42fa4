/*
 * Checks the build-jar plugin on throwaway builds made by TestBuild.modules and run. The tests
 * cover the extension defaults and source directories, and a dependency version conflict that
 * stops createProject and compileJava. They also cover pom contents and publishing. Publishing
 * goes to a local HTTP repository started from stubs/MavenRepository.groovy, which stores files
 * when Basic credentials match and otherwise answers 401.
 */
package utry.robot.gradle.plugin

import com.sun.net.httpserver.HttpServer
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
        // checkDependensTask must come before compileJava, so a conflict stops compilation.
        assertTrue(app.tasks.compileJava.taskDependencies.getDependencies(null).contains(app.tasks.checkDependensTask))
    }

    @Test
    void differentVersionsOfOneArtifactConflictAndStopCreateProjectAndCompile() {
        // The conflict only shows when the project dependency is followed: lib wants g:a 2.0 while
        // app asks for 1.0.
        def build = modules(libs: '', 'libs/lib': "dependencies { compile 'g:a:2.0' }",
                app: "dependencies { compile project(':libs:lib'); compile 'g:a:1.0' }")
        def conflicts = new CheckDependsUtils().checkDependens(build.app)
        assertEquals(1, conflicts.size())
        assertTrue(conflicts[0].contains('g:a:1.0') && conflicts[0].contains('g:a:2.0'))
        run(build.app, 'createProject')
        // When there is a conflict, createProject runs but creates no source directories.
        assertFalse(build.app.file('src/main/java').exists())
        try {
            run(build.app, 'compileJava')
            fail()
        } catch (Exception e) {
            // Gradle wraps a failing task action, so the plugin's conflict message is on the
            // cause.
            assertEquals('发布失败,存在依赖冲突', e.cause.message)
        }
    }

    @Test
    void sameVersionIsNoConflictAndCreateProjectMakesSourceDirs() {
        def build = modules(app: "dependencies { compile project(':lib'); compile 'g:a:1.0' }",
                lib: "dependencies { compile 'g:a:1.0' }")
        // Equal versions on both sides give an empty list, not null.
        assertEquals([], new CheckDependsUtils().checkDependens(build.app))
        run(build.app, 'createProject')
        ['src/main/java', 'user-data', 'src/main/resources', 'src/test/java', 'src/test/resources'].each {
            assertTrue(it, build.app.file(it).directory)
        }
    }

    @Test
    void pomDropsSiblingsAndSdkLowercasesArtifactIdAndAddsPlatform() {
        // The module named App checks that the pom artifactId is lowercased.
        def app = modules(robotSDK: '', App: """robotExtension { platform_version = '2.0' }
            dependencies { compile project(':robotSDK'); compile 'com.utry.robot:sdk:1.0'; compile 'g:a:1.0' }""").App
        run(app, 'generatePomFileForMavenJavaPublication')
        def pom = new XmlSlurper().parse(app.file('build/publications/mavenJava/pom-default.xml'))
        assertEquals('app', pom.artifactId.text())
        // The pom drops both the sibling project robotSDK and the com.utry.robot:sdk artifact,
        // leaving only g:a.
        assertEquals(['a'], pom.dependencies.dependency.artifactId*.text())
        assertEquals('2.0', pom.properties.'platform.versiomn'.text())
    }

    @Test
    void publishUploadsWithCredentialsAndReportsRefusal() {
        File stored = new File(ROOT.parentFile, 'published')
        // Port '0' lets the system choose a free port. GroovyShell.run returns the script's last
        // value, the started server, whose port is read back below.
        HttpServer server = new GroovyShell().run(new File(System.getProperty('basedir'), 'stubs/MavenRepository.groovy'),
                ['0', stored.path, 'admin', 'secret'] as String[])
        try {
            String settings = "publish_version = '1.0.0'; publish_maven_url = 'http://localhost:${server.address.port}/releases/'"
            def app = modules(lib: '', app: """dependencies { compile project(':lib') }
                robotExtension { $settings; publish_password = 'secret' }""").app
            run(app, 'jar', 'publish')
            ['app-1.0.0.jar', 'app-1.0.0-sources.jar', 'app-1.0.0.pom'].each {
                // Files land under the group com.utry.robot and publish_version 1.0.0 beneath the
                // URL path releases.
                assertTrue(it, new File(stored, "releases/com/utry/robot/app/1.0.0/$it").file)
            }
            // modules wipes the previous build, so this publish starts fresh with the wrong
            // password.
            app = modules(app: "robotExtension { $settings; publish_password = 'wrong' }").app
            try {
                run(app, 'jar', 'publish')
                fail()
            } catch (Exception e) {
                // The 401 appears only in the innermost cause of the wrapped failure.
                while (e.cause) e = e.cause
                assertTrue(e.message, e.message.contains('401'))
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
