/*
 * Opens a JGit repository from a path that ends in ".git", choosing the opener by what the path is
 * on disk: a regular file goes to the submodule strategy and a directory goes to the independent
 * strategy. getInstance returns one shared factory, built by the JVM when the nested holder class
 * is first loaded.
 */
package git;

import git.strategy.GitRepositoryConfigure;
import git.strategy.IndependentGitRepository;
import git.strategy.SubmoduleGitRepository;

import java.io.File;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;

public class GitObjectFactory {
    private GitRepositoryConfigure independentGitRepository = new IndependentGitRepository();
    private GitRepositoryConfigure submoduleGitRepository = new SubmoduleGitRepository();

    public Git getGit(String path){
        // Null is returned for a null path, for a path not ending in ".git", and for a path that
        // is neither a file nor a directory, such as one that does not exist.
        if (path != null && path.endsWith(".git")){
            File file = new File(path);
            Git git  = null;
            if (file.isFile()){
                git = submoduleGitRepository.getGit(file);
            }else if (file.isDirectory()){
                git =  independentGitRepository.getGit(file);
            }
            return git;
        }
        return null;
    }

    public static GitObjectFactory getInstance(){
        return GitObjectFactorySingle.gitObjectFactory;
    }

    static class GitObjectFactorySingle{
        private static GitObjectFactory gitObjectFactory = new GitObjectFactory();
    }
}
