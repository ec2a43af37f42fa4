/*
 * Holds the settings for a Gradle robot SDK plugin: the project id, the jar name and path of the
 * version log, the SDK naming, release and publish details, and the Maven repository credentials.
 * Most fields have fixed defaults that the build script may override, and the constructor seeds
 * the rest from the project.
 */
package utry.robot.gradle.extension

import org.gradle.api.Project

class RobotExtension {
    //作用项目的唯一标识
    String projectId_
    //sdk开头：
    String sdk_prefix = "sdk"
    //groupname
    String sdk_groupname = "com.utry.robot"
    //版本日志的txt路径
    String logFilePath
    //默认服务器时间：精确到日分秒
    String only_dateStr = new Date().format("yyyy-MM-dd HH:mm:ss")
    //project branch name
    String project_branchName = ""
    //jar_name
    String jar_name = ""
    //publish flag
    boolean isPublish = false
    //have main className?
    String IF_HAVE_MAIN_CLASS_NAME = ""
    //source file name list
    ArrayList<String> sourceFileNames
    //release_author
    String release_author = ""

    //publish_groupId
    String publish_groupId = 'com.utry.robot'

    //publish_version
    String publish_version = ''

    //platform_version
    String platform_version = ''

    //publish_maven_url
    String publish_maven_url = 'http://maven.example:8081/repository/sdk-hosted/'

    //publish_username
    String publish_username = "admin"
    //publish_password
    String publish_password = "<PUBLISH_PASSWORD>"

    /**
     * The project must be given when the extension is created, because the id, jar name and log
     * path are all taken from it.
     */
    RobotExtension(Project project) {
        projectId_ = project.name
        jar_name = project.name
        // Each backslash is doubled, so C:\work\app becomes C:\\work\\app/version-log.txt.
        logFilePath = project.projectDir.absolutePath.replaceAll("\\\\","\\\\\\\\") + "/version-log.txt"
    }

}
