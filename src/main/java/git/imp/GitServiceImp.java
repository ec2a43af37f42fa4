/*
 * Implements IGitService over one JGit repository, opened in the constructor through
 * GitObjectFactory and kept in fields that every method shares. Branch and user names are read
 * directly from the repository. getCurrentLogByCommitId scans commits from all refs, keeps those
 * reachable from the current branch tip, and returns the one whose id matches.
 * getLogsByLastCommitId walks the current branch from HEAD, newest first, and stops at the given
 * id. Git errors in the two log methods are rethrown as IllegalStateException, while getBranchName
 * prints the error and returns null.
 */
package git.imp;

import git.GitObjectFactory;
import git.IGitService;
import git.entity.CommitInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;
import org.gradle.internal.impldep.org.eclipse.jgit.api.ListBranchCommand;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Constants;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Ref;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Repository;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.StoredConfig;
import org.gradle.internal.impldep.org.eclipse.jgit.revwalk.RevCommit;
import org.gradle.internal.impldep.org.eclipse.jgit.revwalk.RevWalk;

public class GitServiceImp implements IGitService {
    private Git git;
    /**
     * This default path is relative, so it resolves against the JVM's working directory.
     */
    private static final String GIT_PATH = ".git";
    private Repository repository;
    private ListBranchCommand listBranchCommand;

    public GitServiceImp() {
        this(GIT_PATH);
    }

    public GitServiceImp(String path) {
        this.git = GitObjectFactory.getInstance().getGit(path);
        // The branch-list command is used only to reach its Repository.
        this.listBranchCommand = git.branchList();
        this.repository = listBranchCommand.getRepository();
    }

    @Override
    public String getBranchName() {
        try {
            // Gives the short name of the branch HEAD points to, for example "master".
            return repository.getBranch();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getUserName() {
        StoredConfig config = repository.getConfig();
        // Null when no user.name is configured.
        return config.getString("user", null, "name");
    }

    @Override
    public CommitInfo getCurrentLogByCommitId(String commitId) {
        CommitInfo commitInfo = null;
        try (RevWalk walk = new RevWalk(repository)) {
            // Because all() also yields commits reachable only from other refs, the loop below
            // checks that each commit is reachable from the current branch.
            Iterable<RevCommit> commits = git.log().all().call();
            for (RevCommit commit : commits) {
                boolean foundInThisBranch = false;

                // check whether the commit is reachable from the current branch head
                RevCommit targetCommit = walk.parseCommit(repository.resolve(commit.getName()));
                // getBranchName is called again for each local branch ref of each commit, so HEAD
                // is re-read on every comparison.
                for (Map.Entry<String, Ref> e : repository.getAllRefs().entrySet()) {
                    if (e.getKey().startsWith(Constants.R_HEADS)) {
                        if (walk.isMergedInto(targetCommit, walk.parseCommit(e.getValue().getObjectId()))) {
                            String foundInBranch = e.getValue().getName();
                            if (foundInBranch != null && foundInBranch.equals(Constants.R_HEADS + getBranchName())) {
                                foundInThisBranch = true;
                                break;
                            }
                        }
                    }
                }

                if (foundInThisBranch) {
                    String name = commit.getName();
                    // Commit ids are full hex SHA-1 names, so commitId must be given in full to
                    // match.
                    if (name.equals(commitId)) {
                        commitInfo = toCommitInfo(commit, getBranchName());
                    }
                }
            }
        } catch (Exception e) {
            // A checked Git or IO failure is wrapped unchecked, so callers get an exception
            // instead of null.
            throw new IllegalStateException(e);
        }
        // Null when the id is not on the current branch.
        return commitInfo;
    }

    @Override
    public List<CommitInfo> getLogsByLastCommitId(String commitId) {
        List<CommitInfo> commitInfos = new ArrayList<>();
        String branchName = getBranchName();
        try {
            // Walks the current branch from HEAD, newest first, down to and including commitId.
            for (RevCommit commit : git.log().call()) {
                // The commit is added before the id test, so commitId itself ends the list. For
                // example, with history C (HEAD), B, A and commitId B, the result is [C, B].
                commitInfos.add(toCommitInfo(commit, branchName));
                if (commit.getName().equals(commitId)) {
                    return commitInfos;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Empty when the id is not on the current branch.
        return new ArrayList<>();
    }

    private CommitInfo toCommitInfo(RevCommit commit, String branchName) {
        // Converts seconds to milliseconds with a long multiply, so 1,600,000,000 becomes
        // 1,600,000,000,000.
        return new CommitInfo(commit.getName(), new Date(commit.getCommitTime() * 1000L), commit.getAuthorIdent().getName(), commit.getFullMessage(), branchName);
    }
}
