/*
 * Opens an ordinary repository from its .git directory and uses the directory's parent as the work
 * tree. The project-name variant ignores the name.
 */
package git.strategy;

import java.io.File;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;
import org.gradle.internal.impldep.org.eclipse.jgit.api.errors.GitAPIException;

public class IndependentGitRepository implements GitRepositoryConfigure {


    @Override
    public Git getGit(File dir) {
        Git git = null;
        try {
            // JGit's init opens an existing repository in place and creates a new one only when
            // none exists there.
            git = Git.init().setGitDir(dir).setDirectory(dir.getParentFile()).call();
        } catch (GitAPIException e) {
            // On failure the trace is printed and null is returned.
            e.printStackTrace();
        }
        return git;
    }

    @Override
    public Git getGit(String projectName, File dir) {
        // A directory repository needs no project name.
        return getGit(dir);
    }
}
