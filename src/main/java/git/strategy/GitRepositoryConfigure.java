/*
 * Strategy interface: open a JGit Git from a path, optionally by project name.
 */
package git.strategy;

import java.io.File;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;

public interface GitRepositoryConfigure {
    Git getGit(File dir);

    Git getGit(String projectName, File dir);
}
