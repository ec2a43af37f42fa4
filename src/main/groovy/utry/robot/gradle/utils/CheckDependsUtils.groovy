/*
 * Checks a project for dependency version conflicts with the sibling modules it depends on, and
 * returns readable warnings. A first pass finds the sibling whose name matches the given project.
 * It records that project's runtime dependencies by group and name, skipping those exactly matched
 * by a forced module of its compile configuration. It also notes the names of the project modules
 * it depends on. A second pass walks those modules and reports each group and name seen with a
 * different version.
 */
package utry.robot.gradle.utils

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ModuleVersionSelector

class CheckDependsUtils {
    /**
     * Returns the warning strings, which is an empty list when no conflict is found; the project
     * must have a parent, since its siblings are read from it.
     */
    ArrayList<String> checkDependens(Project project) {
        Collection col = project.parent.allprojects
        HashMap jarMap = new HashMap()
        // The module that put each key into jarMap in the second pass; the given project owns the rest.
        HashMap ownerMap = new HashMap()
        List dependenciesProjects = new ArrayList()
        for (Project projectTemp in col) {

            Project parentProject = projectTemp.parent
            // This skips the root project and every project whose name differs, so only the given
            // project's own entry is scanned.
            if (parentProject == null || !project.name.equals(projectTemp.name))
                continue

            //取出所有 dependencies
            Configuration subConfiguration = projectTemp.configurations.runtime
            ArrayList subDepCol = subConfiguration.allDependencies
            Set forcedModules = projectTemp.configurations.compile.resolutionStrategy.forcedModules
            for (Dependency dependency in subDepCol) {
                //记录模块下依赖其它模块的项目名称
                if ("DefaultProjectDependency_Decorated".equals(dependency.class.getSimpleName())) {
                    // A Gradle project prints as project ':libs:core', so the text after the last
                    // colon, minus the closing quote, gives core.
                    String dependProjectStr = dependency.dependencyProject
                    if (dependProjectStr.indexOf(":") > -1) {
                        String projectName = dependProjectStr.substring(dependProjectStr.lastIndexOf(":") + 1, dependProjectStr.length() - 1)
                        dependenciesProjects.add(projectName)
                    }
                }

                // A dependency is dropped only when the group, name and version all equal those of
                // a forced module.
                boolean isAdd = true
                for (ModuleVersionSelector versionSelector in forcedModules) {
                    String selectorGroup = versionSelector.group.toString()
                    String selectorName = versionSelector.name.toString()
                    String selectorVersion = versionSelector.version.toString()

                    String dependencyGroup = dependency.group.toString()
                    String dependencyName = dependency.name.toString()
                    String dependencyVersion = dependency.version.toString()

                    if (selectorGroup.equals(dependencyGroup)
                            && selectorName.equals(dependencyName)
                            && selectorVersion.equals(dependencyVersion)) {
                        isAdd = false
                        break
                    }
                }

                //只校验没有被强制指定版本的依赖
                if (isAdd) {
                    // For example, group com.a, name lib and version 1.0 give the key com.a:lib
                    // and the value com.a:lib:1.0.
                    String key = dependency.group.toString() + ':' + dependency.name.toString()
                    String value = key + ':' + dependency.version.toString()
                    jarMap.put(key, value)
                }
            }
            // This stops after the matching project, since only one entry is wanted.
            break
        }

        ArrayList conflictList = new ArrayList()
        for (Project projectTemp in col) {
            Project parentProject = projectTemp.parent
            // The module's plain name is looked up in the names gathered in the first pass.
            if (parentProject != null && projectTemp.name in dependenciesProjects) {//只检查当前project的下级模块的依赖是否正常
                //取出所有 dependencies
                Configuration subConfiguration = projectTemp.configurations.runtime
                ArrayList subDepCol = subConfiguration.allDependencies
                for (Dependency dependency in subDepCol) {
                    String key = dependency.group.toString() + ':' + dependency.name.toString()
                    String value = key + ':' + dependency.version.toString()
                    if (jarMap.containsKey(key)) {
                        String oldValue = jarMap.get(key)
                        if (oldValue != null && !oldValue.equals(value)) {
                            conflictList.add("警告:" + (ownerMap.get(key) ?: project.name) + "<" + oldValue + ">与" + projectTemp.name + "<" + value + ">依赖冲突，模块构建失败")
                        }
                    } else {
                        jarMap.put(key, value)
                        ownerMap.put(key, projectTemp.name)
                    }
                }
            }
        }

        return conflictList
    }
}
