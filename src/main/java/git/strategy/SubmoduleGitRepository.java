package git.strategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;
import org.gradle.internal.impldep.org.eclipse.jgit.api.errors.GitAPIException;

public class SubmoduleGitRepository implements GitRepositoryConfigure {
    /**
     * Fallback location, from the folder holding the .git file, used only when the file has no
     * gitdir line and a project name is given.
     */
    private final String PATH_PREFIX = "../.git/modules/";

    @Override
    public Git getGit(File dir) {
        return getGit(null, dir);
    }

    @Override
    public Git getGit(String projectName, File dir) {
        // Only a .git file is handled here. A directory is a standalone repository.
        if (dir.isDirectory()) return null;

        BufferedReader bufferedReader = null;
        String submodulePath = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(dir)));

            // a submodule's .git file points to its repository with a "gitdir:" line
            try {
                // Stops at the first line containing "gitdir:". Otherwise submodulePath ends as
                // null once the file is exhausted.
                while ((submodulePath = bufferedReader.readLine()) != null) {
                    if (submodulePath.contains("gitdir:")) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (submodulePath == null) {
            if (projectName != null) {
                submodulePath = PATH_PREFIX + projectName;
            }
        } else {
            // Keeps the text after the first colon, e.g. "gitdir: ../.git/modules/lib" becomes
            // "../.git/modules/lib".
            submodulePath = submodulePath.substring(submodulePath.indexOf(":") + 1).trim();
        }

        if (submodulePath == null) return null;
        // A relative path is taken from the folder holding the .git file.
        submodulePath = dir.getAbsoluteFile().toPath().resolveSibling(submodulePath).normalize().toString();
        File file = new File(submodulePath);
        // Null when the resolved repository directory does not exist.
        if (!file.exists()) return null;

        Git git = null;
        try {
            // Opens the directory the pointer names as the repository, with the folder holding the
            // .git file as the work tree.
            git = Git.init().setGitDir(file).setDirectory(dir.getAbsoluteFile().getParentFile()).call();
        } catch (GitAPIException e) {
            e.printStackTrace();
        }


        return git;
    }
}
