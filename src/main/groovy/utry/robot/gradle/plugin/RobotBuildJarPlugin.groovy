/*
 * Gradle plugin that sets up a robot module build and its Maven publishing when applied. It
 * registers the robotExtension, fixes the main and test source directories, and adds a
 * dependency-conflict check that compileJava waits on. The same check guards the createProject
 * task, which then creates any missing source directories. Jar setup goes to BuildJarUtils.
 * Publishing gets a sources jar, a POM with sibling project dependencies removed, and a repository
 * with credentials, all read from fields of robotExtension.
 */
package utry.robot.gradle.plugin

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.XmlProvider
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.publish.PublicationContainer
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPom
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.SourceSet
import org.gradle.jvm.tasks.Jar

import utry.robot.gradle.extension.RobotExtension
import utry.robot.gradle.utils.BuildJarUtils
import utry.robot.gradle.utils.CheckDependsUtils

class RobotBuildJarPlugin implements Plugin<Project> {

    /**
     * Helper that apply calls once to configure jar building for the project.
     */
    private BuildJarUtils buildJarUtils = new BuildJarUtils()

    /**
     * Creates each configured Java and resource source directory that does not yet exist, printing
     * every name. Java directories use mkdirs, which also creates parents. Resource directories
     * use mkdir, which creates only the last level.
     */
    def configureSrc(SourceSet sourceSet) {
        sourceSet.getJava().getSrcDirs().asList().each {
            println("目录名称>>"+it.name)
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        sourceSet.getResources().getSrcDirs().asList().each {
            println("目录名称>>"+it.name)
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }

    @Override
    void apply(Project project) {
        // A null project leaves nothing registered or configured.
        if (project == null)
            return
        // Registered first, because every later block reads its values through
        // project.robotExtension.
        project.extensions.create("robotExtension", RobotExtension, project)
        // The Java plugin must already be applied, since getPlugin needs its convention to reach
        // the source sets.
        JavaPluginConvention javaConvention = project.getConvention().getPlugin(JavaPluginConvention.class)
        SourceSet main = javaConvention.getSourceSets().getByName(SourceSet.MAIN_SOURCE_SET_NAME)
        SourceSet test = javaConvention.getSourceSets().getByName(SourceSet.TEST_SOURCE_SET_NAME)
        // Sets user-data as a second Java source root next to src/main/java, replacing any earlier
        // source directories.
        main.getJava().setSrcDirs(Arrays.asList("src/main/java", "user-data"))
        main.getResources().setSrcDirs(Arrays.asList("src/main/resources"))
        test.getJava().setSrcDirs(Arrays.asList("src/test/java"))
        test.getResources().setSrcDirs(Arrays.asList("src/test/resources"))

        CheckDependsUtils checkDependsUtils = new CheckDependsUtils()
        // If any conflicts are found, this prints each one and the count, then returns from the
        // closure. Directory creation is skipped, but the build does not fail.
        project.task("createProject").doLast {
            ArrayList conflictList = checkDependsUtils.checkDependens(project)
            if (conflictList.size() > 0) {
                println "构建模块失败,存在以下冲突:\n"
                for (String conflictStr in conflictList) {
                    println conflictStr
                }
                println "依赖冲突个数"+conflictList.size()
                return false
            }
            println "----------------构建模块开始------------------------"
            configureSrc(main)
            configureSrc(test)
            println "----------------构建模块成功------------------------"
        }

        // On conflicts this prints them and fails the task, so the build stops and reports failure.
        def checkDependensTask = project.tasks.create("checkDependensTask").doLast {
            ArrayList conflictList = checkDependsUtils.checkDependens(project)
            if (conflictList.size() > 0) {
                println "发布失败,存在以下冲突:\n"
                for (String conflictStr in conflictList) {
                    println conflictStr
                }
                println "依赖冲突个数"+conflictList.size()
                throw new GradleException("发布失败,存在依赖冲突")
            }
            println "----不存在冲突"
        }
        // Makes every Java compilation run the conflict check first.
        project.tasks.getByName('compileJava').dependsOn(checkDependensTask)

        buildJarUtils.apply(project)

        // Bundles all main sources, Java and resources, under the sources classifier so the
        // publication can attach it.
        Jar sourceJar = project.tasks.create("sourceJar", Jar, new Action<Jar>() {

            @Override
            void execute(Jar jar) {
                jar.classifier = "sources"
                jar.from(main.allSource)
            }
        })

        project.getExtensions().configure(PublishingExtension.class, new Action<PublishingExtension>() {
            @Override
            void execute(PublishingExtension extension) {
                PublicationContainer publications = extension.getPublications()
                MavenPublication publication = publications.create("mavenJava", MavenPublication.class)
                // Lowercases only the first letter, so RobotDemo becomes robotDemo. Null and empty
                // values pass through unchanged.
                String artifactIdName = project.robotExtension.projectId_
                if (artifactIdName != null && !artifactIdName.equals("")) {
                    artifactIdName = artifactIdName.substring(0, 1).toLowerCase() + artifactIdName.substring(1)
                }

                publication.setGroupId(project.robotExtension.publish_groupId)
                publication.setArtifactId(artifactIdName)
                publication.setVersion(project.robotExtension.publish_version)

                publication.from(project.components.getByName("java"))
                publication.artifact(sourceJar)
                MavenPom pom = publication.getPom()

                pom.withXml(new Action<XmlProvider>() {
                    @Override
                    void execute(XmlProvider xmlProvider) {
                        def sourceCodeProject = new ArrayList<String>()
                        // Scans the runtime configuration to find dependencies on other projects
                        // in the same build.
                        Configuration subConfiguration = project.configurations.getByName("runtime")
                        ArrayList subDepCol = subConfiguration.allDependencies
                        for (Dependency dependency in subDepCol) {

                            // Project dependencies are recognised by the simple name of their
                            // decorated class.
                            if ("DefaultProjectDependency_Decorated".equals(dependency.class.getSimpleName())) {
                                String dependProjectStr = dependency.dependencyProject
                                if (dependProjectStr != null && dependProjectStr.indexOf(':') > -1) {
                                    // Takes the text after the last colon and drops the last
                                    // character. For project ':libs:robotSDK' this yields robotSDK.
                                    String projectName = dependProjectStr.substring(dependProjectStr.lastIndexOf(':') + 1, dependProjectStr.length() - 1)
                                    sourceCodeProject.add(projectName)
                                }
                            }
                        }
                        // A dependency on robotSDK also causes any artifact named sdk to be
                        // stripped.
                        if (sourceCodeProject.contains("robotSDK"))
                            sourceCodeProject.add("sdk")
                        Node pomNode = xmlProvider.asNode()
                        if (sourceCodeProject != null && sourceCodeProject.size() > 0) {
                            for (String sourceProject : sourceCodeProject) {
                                // Removes each POM dependency whose artifactId matches a collected
                                // project name, ignoring case.
                                pomNode.dependencies.'*'.findAll() {
                                    sourceProject.equalsIgnoreCase(it.artifactId.text())
                                }.each { it.parent().remove(it) }
                            }
                        }

                        // Adds the platform version as a POM property under the key spelled
                        // exactly as shown.
                        pomNode.appendNode('properties').appendNode('platform.versiomn', project.robotExtension.platform_version)
                    }
                })

                RepositoryHandler repositories = extension.getRepositories()

                // The target repository URL, username and password all come from the extension.
                repositories.maven {
                    it.url(project.robotExtension.publish_maven_url)

                    it.credentials {
                        it.username(project.robotExtension.publish_username)
                        it.password(project.robotExtension.publish_password)
                    }
                }
            }
        })

    }
}
