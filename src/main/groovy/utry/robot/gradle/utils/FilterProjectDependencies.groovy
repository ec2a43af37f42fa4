/*
 * Computes, for one subproject, the file names of the runtime jars it resolves that its sibling
 * project dependencies do not already supply. Three passes share plain local collections. The
 * first reads the target project's forced modules, project dependencies and resolved artifacts.
 * The second collects the artifacts resolved by those depended-on siblings. The third keeps target
 * artifacts absent from the sibling set whose names start with no project name.
 */
package utry.robot.gradle.utils

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ModuleVersionSelector
import org.gradle.api.artifacts.ResolvedArtifact

/**
 * 功能描述    : 过滤子工程引入第三方Jar包的依赖
 */
public class FilterProjectDependencies {

    /**
     * 过滤子工程引入第三方Jar包的依赖, 避免重复引入同一依赖包
     */
    public ArrayList<String> filterDependencies(Project project) {

        //获取子工程的信息
        Collection col = project.parent.allprojects
        HashMap jarMap = new HashMap()
        //被依赖的子工程的列表
        List dependenciesProjects = new ArrayList()

        //强制指定版本的模块名称列表
        List forceDependencies = new ArrayList()
        for (Project projectTemp in col) {
            Project parentProject = projectTemp.parent
            if (parentProject != null) {
                if (project.name.equals(projectTemp.name)) {
                    Configuration subConfiguration = projectTemp.configurations.getByName('runtime')
                    ArrayList subDepCol = subConfiguration.allDependencies
                    // Forced module names come from the compile configuration; the second pass
                    // keeps them out of the sibling map, so a forced artifact stays in the result
                    // unless the prefix rule drops it.
                    Set forcedModules = projectTemp.configurations.compile.resolutionStrategy.forcedModules
                    for (ModuleVersionSelector versionSelector in forcedModules) {
                        String selectorName = versionSelector.name.toString()
                        forceDependencies.add(selectorName)
                    }

                    for (Dependency dependency in subDepCol) {
                        // Project dependencies are picked out only by the simple name of the
                        // decorated runtime class Gradle creates for them.
                        if ("DefaultProjectDependency_Decorated".equals(dependency.class.getSimpleName())) {
                            String dependProjectStr = dependency.dependencyProject

                            if (dependProjectStr.indexOf(":") > -1) {
                                // Takes the text after the last colon, minus the final character,
                                // so a project printed as project ':libs:core' yields core.
                                String projectName = dependProjectStr.substring(dependProjectStr.lastIndexOf(":") +1,
                                        dependProjectStr.length() - 1)

                                dependenciesProjects.add(projectName)
                            }
                        }
                    }

                    //获取依赖包的名称
                    Set artifactCol = projectTemp.configurations.runtime.resolvedConfiguration.resolvedArtifacts
                    for (ResolvedArtifact artifact in artifactCol) {
                        String artifactName = artifact.name
                        // Jars built by depended-on siblings stay out of the map, so they never
                        // reach the result.
                        if (artifactName in dependenciesProjects) {
                            continue
                        }

                        File artifactFile = artifact.file
                        // Keyed by artifact name, so when two artifacts share a name the later
                        // one's file name wins.
                        jarMap.put(artifactName, artifactFile.name)
                    }
                }
            }
        }

        /**
         *  获取工程名称
         */

        ArrayList dependsList = new ArrayList()
        HashMap dependsJarMap =  new HashMap()
        def subProjectNames = new ArrayList()
        for (Project projectTemp in col){
            Project parentProject = projectTemp.parent
            // Every project, the root included, is recorded for the prefix check below, even one
            // without a parent.
            subProjectNames.add(projectTemp.name)
            if (parentProject != null) {
                if (projectTemp.name in dependenciesProjects) {
                    Set artifactCol = projectTemp.configurations.getByName('runtime')
                            .resolvedConfiguration.resolvedArtifacts
                    for (ResolvedArtifact artifact in artifactCol) {
                        String artifactName = artifact.name
                        File artifactFile = artifact.file
                        if (artifactName in forceDependencies) {
                            continue
                        }
                        dependsJarMap.put(artifactName, artifactFile.name)
                    }
                }
            }
        }

        Set keySet = jarMap.keySet()

        for (String key in keySet) {
            String value = dependsJarMap.get(key)

            // An artifact that a depended-on sibling also resolves is dropped here, whichever
            // version either side picked.
            if (value != null) {
                continue
            }

            boolean flag = false
            for (String projectNameJar in subProjectNames) {
                // This is a prefix test, so a project named core also excludes an artifact named
                // core-utils.
                if (key.startsWith(projectNameJar)) {
                    flag = true
                    break
                }
            }

            if (!flag) {
                dependsList.add(jarMap.get(key))
            }
        }

        // Holds jar file names, not artifact names, in the hash map's key order.
        return dependsList
    }
}
