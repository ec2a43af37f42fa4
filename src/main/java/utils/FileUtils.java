/*
 * Provides two static path helpers that share precompiled patterns and keep no state between
 * calls. deleteDir walks a directory tree depth first and removes what lies below a path.
 * getRealPath resolves a leading "../" run against the JVM working directory and returns other
 * paths unchanged or only lightly trimmed.
 */
package utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    //以../和./开头的的正则表达式
    private static final String pathStart = "((^\\.{2}/)|(^\\./))(.*)";

    //../的正则表达式
    private static final String resolvePatter = "\\.{2}/";

    //匹配前面的若干个../，第3组为其后的路径
    private static final String realPath = "^((\\.{2}/)*)(.*)";


    private static Pattern pathPattern = Pattern.compile(resolvePatter);//../模式的表达式

    private static Pattern startPattern = Pattern.compile(pathStart);//以../和./开头的表达式

    private static Pattern realPathPattern = Pattern.compile(realPath);

    /**
     * 删除路径下的文件和文件夹
     */
    public static void deleteDir(String path) {
        // Only the contents are removed; the directory named by path itself is left in place.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        String[] content = file.list();//取出文件夹中的文件名称
        // list returns null when path is not a directory or cannot be read, so a plain file is
        // left alone.
        if (content == null) {
            return;
        }
        for (String name : content) {
            File temp = new File(path, name);
            if (temp.isDirectory()) {//判定是否为文件夹
                deleteDir(temp.getAbsolutePath());//递归调用，删除文件夹中的所有文件
                temp.delete();//删除文件夹
            } else {
                // A file that cannot be deleted ends the whole walk and leaves the remaining
                // entries untouched.
                if (!temp.delete()) {
                    return;
                }
            }
        }

    }

    /**
     * 获取正确的绝对路径
     */
    public static String getRealPath(String path) {
        Matcher startMatcher = startPattern.matcher(path);//判断以../或./开头
        Matcher pathMatcher = pathPattern.matcher(path);//判断../
        // A File with an empty name resolves to the current working directory.
        File file = new File("");
        String absolutePath = file.getAbsolutePath();
        int i = 0;
        String result = null;
        if (startMatcher.find()) {
            // For "./x/y" the result is "x/y", still relative, with no working directory
            // prepended.
            if (path.startsWith("./")) {
                result = startMatcher.group(4);
                return result;
            }
            // Counts every "../" anywhere in the path, not only the leading run.
            while (pathMatcher.find()) {
                i++;
            }
            if (i == 0) {
                return path;
            }
            // Each "../" drops one trailing separator segment, so working dir /a/b/c with "../../d/e"
            // gives /a/d/e, and C:\a\b\c gives C:\a\d\e on Windows.
            for (int j = 0; j < i; j++) {
                absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            }
            Matcher matcher = realPathPattern.matcher(path);
            if (matcher.find()) {
                // For "../../d/e", group 3 is "d/e".
                path = matcher.group(3);
            }
            if (path != null) {
                result = absolutePath + File.separator + path.replace("/", File.separator);
            }
        } else {
            return path;
        }
        return result;
    }
}
