/*
 * Configures jar packaging for a Gradle project by registering cleanBuild, outputRuntimeJars,
 * preJar and releaseJar tasks and hooking the existing jar task. The tasks run in the order
 * cleanBuild, outputRuntimeJars, jar, releaseJar. outputRuntimeJars copies config files and the
 * filtered runtime libraries under build. The jar task's first action fills version and Git data
 * into project.robotExtension, then buildJar sorts resolved runtime artifacts into project
 * modules, the SDK artifact, plugin artifacts and ordinary libraries and writes each group into
 * manifest attributes. releaseJar then copies the jar under its versioned name.
 */
package utry.robot.gradle.utils

import git.imp.GitServiceImp
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ModuleVersionIdentifier
import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.artifacts.ResolvedModuleVersion
import org.gradle.api.tasks.bundling.Jar
import utils.FileUtils

/**
 * 打jar
 */
class BuildJarUtils {

    /**
     * Supplies the include patterns that decide which runtime files outputRuntimeJars copies.
     */
    FilterProjectDependencies filterProjectDependencies = new FilterProjectDependencies()
    /**
     * Reads the Git user name and branch name that go into robotExtension before the manifest is
     * built.
     */
    GitServiceImp gitServiceImp = new GitServiceImp()

    /**
     * Fills the jar's manifest from the runtime configuration and robotExtension; base_jar_name
     * overrides the jar's base name only when it is not null.
     */
    void buildJar(Project project, Jar jar, String base_jar_name) {
        /**---------- 构建 jar --------*/
        //排除运行时要使用到的库
        ArrayList subDepCol = project.configurations.getByName("runtime").allDependencies
        List dependenciesProjects = new ArrayList()

        String sdk_artifacts = ""
        String sdk_fileName = ""
        for (Dependency dependency : subDepCol) {
            // Only project-to-project dependencies are matched here, by the runtime class name of
            // the dependency object.
            if ("DefaultProjectDependency_Decorated".equals(dependency.class.getSimpleName())) {
                String dependProjectStr = dependency.dependencyProject
                //这里其实目的是分拣子模组，进行干掉(子模组生成的jar都会在dependsProject中进行显示)
                if (dependProjectStr.indexOf(":") > -1) {
                    // Takes the text after the last colon and drops the last character, so a
                    // string like project ':libs:core' gives core.
                    String projectName = dependProjectStr.substring(dependProjectStr.lastIndexOf(":") + 1, dependProjectStr.length() - 1)

                    dependenciesProjects.add(projectName)
                }
            }
        }
        List pluginDependencies = new ArrayList()

        ArrayList dependsArtifact = new ArrayList()
        //查看是否存在干预的依赖到的版本构件
        Set forcedModules = project.configurations.compile.resolutionStrategy.forcedModules
        boolean isForceDepend = false
        if (forcedModules != null && forcedModules.size() > 0) {
            isForceDepend = true
        }

        // Every project in the parent build, this one included, is treated as a module name to
        // exclude.
        Collection col = project.parent.allprojects
        for (Project projectTemp : col) {
            dependenciesProjects.add(projectTemp.name)
        }

        Set artifactCol = project.configurations.runtime.resolvedConfiguration.resolvedArtifacts
        for (ResolvedArtifact artifact : artifactCol) {
            boolean isFilter = false
            String artifactName = artifact.name
            ResolvedModuleVersion moduleVersion = artifact.moduleVersion
            ModuleVersionIdentifier moduleId = moduleVersion.id
            String artifactType = artifact.type
            for (String projectNameTemp : dependenciesProjects) {
                if (projectNameTemp.equals(artifactName)) {
                    isFilter = true
                    break
                }
            }

            // An SDK-group artifact with the SDK prefix is left out of the library list; if
            // several match, the last one wins for SDK-Artifact and SDK-FileName, e.g.
            // name-1.0.jar.
            if (project.robotExtension.sdk_groupname.equals(moduleId.group.toString()) && artifactName.startsWith(project.robotExtension.sdk_prefix)) {
                isFilter = true
                sdk_artifacts = artifact.moduleVersion.id.toString()
                sdk_fileName = moduleId.name + "-" + moduleId.version + "." + artifactType
            }

            // SDK-group artifacts named after a build project are recorded as plugins instead of
            // libraries.
            if (project.robotExtension.sdk_groupname.equals(moduleId.group.toString()) && artifactName in dependenciesProjects) {
                isFilter = true
                pluginDependencies.add(artifact.moduleVersion.id.toString())
            }

            if (!isFilter) {
                String classifierName = artifact.classifier
                // Adds the group:name:version id, plus :classifier when the classifier is
                // non-empty, e.g. g:lib:1.0:jdk8.
                dependsArtifact.add(artifact.moduleVersion.id.toString() + (classifierName == null || "".equals(classifierName) ? "" : (":" + classifierName)))
            }
        }
        //排除工程模块
        ArrayList subDepFileCol = project.configurations.getByName("runtime").collect()
        List class_list = new ArrayList()
        int dependCount = 0
        for (File file : subDepFileCol) {
            String fileName = file.getName()

            boolean isFilter = false
            // Matching is by prefix, so any file whose name starts with a project name is
            // excluded, not only that project's jar.
            for (String projectNameTemp : dependenciesProjects) {
                if (fileName.startsWith(projectNameTemp)) {
                    isFilter = true
                    break
                }
            }

            //过滤掉sdk的那个基础包，因为它要写入到报文中
            if (fileName.equals(sdk_fileName)) {
                isFilter = true
            }

            if (isFilter == false) {
                dependCount++
                class_list.add("runtime-libs/" + fileName)
            }
        }
        // Class-Path needs space-separated entries, each relative, like runtime-libs/a.jar.
        String class_path = class_list.join(" ")

        //获取config文件夹下面的文件列表
        File file = new File(project.projectDir.absolutePath.replaceAll("\\\\", "\\\\\\\\") + '/src/main/resources/config')
        // The list is reset on each call so a second buildJar run (preJar, then jar) does not
        // repeat names.
        project.robotExtension.sourceFileNames = new ArrayList()
        if (file.isDirectory()) {
            File[] files = file.listFiles()
            if (files != null) {
                for (File dirFile : files) {
                    // Names of both files and subfolders in the config folder are recorded;
                    // nothing is collected if the folder is missing.
                    project.robotExtension.sourceFileNames.add(dirFile.getName())
                }
            }
        }
        String resourceNames = project.robotExtension.sourceFileNames.join(",")

        jar.manifest.attributes["Implementation-Title"] = project.name
        jar.manifest.attributes["Implementation-Version"] = project.robotExtension.jar_name
        jar.manifest.attributes["Created-By"] = "${System.getProperty("java.version")}"
        jar.manifest.attributes["Created-Time"] = project.robotExtension.only_dateStr
        jar.manifest.attributes["Class-Path"] = class_path
        jar.manifest.attributes["Dependency-Size"] = dependCount
        jar.manifest.attributes["Include-Resource"] = resourceNames
        jar.manifest.attributes["Branch-Name"] = project.robotExtension.project_branchName
        jar.manifest.attributes["Artifact-Resource"] = dependsArtifact.toString()
        jar.manifest.attributes["SDK-Artifact"] = sdk_artifacts
        jar.manifest.attributes["SDK-FileName"] = sdk_fileName
        jar.manifest.attributes["Force_Modules"] = isForceDepend
        jar.manifest.attributes["Plugins-Artifact"] = pluginDependencies.toString()

        // Main-Class is written only when a main class name was set to a non-empty value.
        if (!"".equals(project.robotExtension.IF_HAVE_MAIN_CLASS_NAME)) {
            jar.manifest.attributes["Main-Class"] = project.robotExtension.IF_HAVE_MAIN_CLASS_NAME
        }

        if (base_jar_name != null) {
            jar.baseName = base_jar_name
        }
    }


    void apply(final Project project) {
        Jar jar = project.tasks.getByName("jar")

        final Jar preJar = project.tasks.create("preJar", Jar)
        preJar.doFirst {
            try {
                // cln is read inside try so that, if it can't be resolved, the exception is
                // swallowed and the existing main class name stays.
                project.robotExtension.IF_HAVE_MAIN_CLASS_NAME = cln
            } catch (Exception e) {
            }
            buildJar(project, preJar, project.robotExtension.jar_name)
        }.with { jar }

        // The action deletes the whole build folder, so outputRuntimeJars starts from an empty
        // output.
        def cleanBuild = project.tasks.create("cleanBuild") << {
            String basePath = (project.projectDir.toString().replaceAll("\\\\", "\\\\\\\\")) + "/build"
            FileUtils.deleteDir(basePath)
        }

        // Compiling and resource processing wait for cleanBuild, which would otherwise empty
        // build/classes and build/resources after they ran, before jar packs them.
        ["compileJava", "processResources"].each { project.tasks.getByName(it).dependsOn(cleanBuild) }

        def outputRuntimeJars = this.getOutputRuntimeJarsTask(project, cleanBuild)

        def releaseJar = this.getReleaseJar(project)

        //执行jar包进行生成
        jar.dependsOn(outputRuntimeJars).doFirst {
            try {
                project.robotExtension.publish_version = vs
                // The publish version is appended to jar_name, which becomes both
                // Implementation-Version and the release file name.
                project.robotExtension.jar_name += project.robotExtension.publish_version
            } catch (Exception e) {
            }
            project.robotExtension.release_author = gitServiceImp.getUserName()
            project.robotExtension.project_branchName = gitServiceImp.getBranchName()

            // Passing null keeps the jar task's own base name, which releaseJar expects as
            // <project>.jar.
            buildJar(project, jar, null)
        }
        releaseJar.dependsOn(jar)

    }

    private Task getReleaseJar(Project project) {
        return project.tasks.create("releaseJar").doLast {
            String basePath = (project.projectDir.toString().replaceAll("\\\\", "\\\\\\\\")) + "/build"
            project.copy {
                String projectPublishName = project.robotExtension.jar_name
                it.from 'build/libs'
                it.into 'build/release'
                // Turns <project>.jar into <jar_name>.jar; the message prints while the copy is
                // configured, before files are copied.
                it.rename(project.name + '.jar', projectPublishName + '.jar')
                println("版本发布完成!")
            }

            // Unless publishing, build/classes and build/tmp are removed; the File.delete
            // afterwards removes each folder if deleteDir left it in place.
            if (!project.robotExtension.isPublish) {
                FileUtils.deleteDir(basePath + "/classes")
                File file = new File(basePath + "/classes")
                if (file.exists()) {
                    file.delete()
                }

                FileUtils.deleteDir(basePath + "/tmp")
                File file1 = new File(basePath + "/tmp")
                if (file1.exists()) {
                    file1.delete()
                }
            }

            println("~~~~~~是否发布~~~~~" + project.robotExtension.isPublish)
        }
    }

    private Task getOutputRuntimeJarsTask(Project project, Task cleanBuild) {
        return project.tasks.create("outputRuntimeJars").dependsOn(cleanBuild).doLast {
            // The filter result becomes include patterns for the runtime-libs copy below.
            List dependsList = filterProjectDependencies.filterDependencies(project)

            project.copy {
                it.from 'src/main/resources/config'
                it.into 'build/config'
                // common.properties is copied as <project>.properties so each module's config has
                // its own file name.
                it.rename("common.properties", project.name + ".properties")
            }

            // The copy is skipped when there are no patterns, since a copy with no include
            // patterns would take every runtime file.
            if (dependsList != null && dependsList.size() > 0) {
                project.copy {
                    it.from project.configurations.runtime
                    it.into 'build/runtime-libs'
                    for (String depends : dependsList) {
                        it.include depends
                    }
                    println("运行时库文件生成")
                    println("build/runtime-libs")
                }
            }
        }
    }
}
