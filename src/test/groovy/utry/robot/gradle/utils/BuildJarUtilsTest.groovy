/*
 * Checks the plugin's jar tasks on one fixed build. The app module depends on lib inside libs, on
 * g:a (forced), on g:b and on an SDK artifact, while lib also supplies g:b. The artifacts are
 * written into the file repository once per class. build() recreates the modules and adds two
 * config resources, then each test runs a task and inspects output directories or the produced
 * jar's manifest.
 */
package utry.robot.gradle.utils

import java.util.jar.JarFile
import org.gradle.api.Project
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*
import static utry.robot.gradle.TestBuild.*

class BuildJarUtilsTest {

    @BeforeClass
    static void artifacts() {
        // These are written as a pom plus an empty jar, so resolution works from the file
        // repository alone.
        ['g:a:1.0', 'g:b:1.0', 'com.utry.robot:sdk-core:1.0'].each { artifact(it) }
    }

    /** app depends on lib (inside libs), on g:a (forced) and on the SDK artifact; lib supplies g:b. */
    static Map<String, Project> build(String appScript = '') {
        def build = modules(libs: '', 'libs/lib': "dependencies { compile 'g:b:1.0' }", app: """
            dependencies { compile project(':libs:lib'); compile 'g:a:1.0'; compile 'g:b:1.0'; compile 'com.utry.robot:sdk-core:1.0' }
            configurations.compile.resolutionStrategy.force 'g:a:1.0'
            $appScript""")
        // These resources feed outputRuntimeJars and the Include-Resource manifest entry.
        File config = build.app.file('src/main/resources/config')
        config.mkdirs()
        new File(config, 'common.properties').text = 'k=v'
        new File(config, 'other.xml').text = '<x/>'
        build
    }

    static String attribute(File jar, String name) {
        // withCloseable releases the jar after reading, so later builds can delete it.
        new JarFile(jar).withCloseable { it.manifest.mainAttributes.getValue(name) }
    }

    @Test
    void cleanBuildEmptiesBuildAndKeepsIt() {
        def app = build().app
        // A nested file checks that cleaning removes whole trees, not only top-level entries.
        File deep = app.file('build/classes/x/y.class')
        deep.parentFile.mkdirs()
        deep.text = ''
        run(app, 'cleanBuild')
        assertTrue(app.buildDir.directory)
        assertEquals([], app.buildDir.list() as List)
    }

    @Test
    void outputRuntimeJarsCopiesConfigAndJarsNoSiblingSupplies() {
        def app = build().app
        // g:b is left out because the sibling lib supplies it. The sorted result is a-1.0.jar and
        // sdk-core-1.0.jar.
        assertEquals(['a-1.0.jar', 'sdk-core-1.0.jar'], new FilterProjectDependencies().filterDependencies(app).sort())
        run(app, 'outputRuntimeJars')
        // common.properties comes out named after the project, as app.properties, while other.xml
        // keeps its name.
        assertEquals(['app.properties', 'other.xml'], app.file('build/config').list().toList().sort())
        assertEquals(['a-1.0.jar', 'sdk-core-1.0.jar'], app.file('build/runtime-libs').list().toList().sort())
    }

    @Test
    void jarAndReleaseJarWriteManifestAndVersionedJar() {
        // IF_HAVE_MAIN_CLASS_NAME sets Main-Class, and jar.ext.vs is appended to the project name,
        // giving app1.2.3.
        def app = build("robotExtension { IF_HAVE_MAIN_CLASS_NAME = 'a.App' }\njar.ext.vs = '1.2.3'").app
        app.file('src/main/java/a').mkdirs()
        app.file('src/main/java/a/App.java').text = 'package a; class App {}'
        run(app, 'releaseJar')
        File released = app.file('build/release/app1.2.3.jar')
        assertTrue(released.file)
        assertNotNull(new JarFile(released).withCloseable { it.getEntry('a/App.class') })
        // releaseJar removes intermediate class and tmp output once the jar is built.
        assertFalse(app.file('build/classes').exists() || app.file('build/tmp').exists())
        assertEquals('app1.2.3', attribute(released, 'Implementation-Version'))
        // Class-Path lists a and b but not the SDK jar, which the SDK entries below name.
        // Dependency-Size counts those two.
        assertEquals('runtime-libs/a-1.0.jar runtime-libs/b-1.0.jar', attribute(released, 'Class-Path'))
        assertEquals('2', attribute(released, 'Dependency-Size'))
        assertEquals(['common.properties', 'other.xml'], attribute(released, 'Include-Resource').split(',').toList().sort())
        assertEquals('master', attribute(released, 'Branch-Name'))
        assertEquals('[g:a:1.0, g:b:1.0]', attribute(released, 'Artifact-Resource'))
        assertEquals('com.utry.robot:sdk-core:1.0', attribute(released, 'SDK-Artifact'))
        assertEquals('sdk-core-1.0.jar', attribute(released, 'SDK-FileName'))
        assertEquals('[]', attribute(released, 'Plugins-Artifact'))
        // This is 'true' because app's build script forces g:a.
        assertEquals('true', attribute(released, 'Force_Modules'))
        assertEquals('a.App', attribute(released, 'Main-Class'))
    }

    @Test
    void preJarTakesMainClassFromCln() {
        def app = build("preJar.ext.cln = 'a.Main'").app
        run(app, 'preJar')
        // preJar.ext.cln supplies Main-Class without the extension setting.
        assertEquals('a.Main', attribute(app.tasks.preJar.archivePath, 'Main-Class'))
    }

    @Test
    void sourceJarHoldsMainSources() {
        def app = build().app
        app.file('src/main/java/a').mkdirs()
        app.file('src/main/java/a/App.java').text = 'package a; class App {}'
        run(app, 'sourceJar')
        File sources = app.file('build/libs/app-sources.jar')
        // sourceJar packs .java files from main sources into build/libs with the -sources suffix.
        assertNotNull(new JarFile(sources).withCloseable { it.getEntry('a/App.java') })
    }
}
