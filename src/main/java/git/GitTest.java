/*
 * Command-line check that opens a repository through GitObjectFactory, prints the current branch
 * and the configured user name, then prints each commit reachable from the current branch head.
 * Commits are gathered as CommitInfo in a TreeSet, which orders them by CommitInfo.compareTo, so
 * later commit times come first. Two commits with the same commit time compare as equal, so the
 * set keeps only the first one added.
 */
package git;

import git.entity.CommitInfo;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.gradle.internal.impldep.org.eclipse.jgit.api.Git;
import org.gradle.internal.impldep.org.eclipse.jgit.api.ListBranchCommand;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Constants;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Ref;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.Repository;
import org.gradle.internal.impldep.org.eclipse.jgit.lib.StoredConfig;
import org.gradle.internal.impldep.org.eclipse.jgit.revwalk.RevCommit;
import org.gradle.internal.impldep.org.eclipse.jgit.revwalk.RevWalk;

public class GitTest {
    public static void main(String[] args) {

        // The .git path comes from the first argument, else the fixed path below.
        String path = args.length > 0 ? args[0] : "F:\\workspace\\develop-project\\demo-framework-release-master\\excelParserPlugin\\.git";
        Git git = GitObjectFactory.getInstance().getGit(path);
        ListBranchCommand listBranchCommand = git.branchList();
        Repository repository = listBranchCommand.getRepository();

        String branchName = null;
        try {
            branchName = repository.getBranch();
            StoredConfig config = repository.getConfig();
            // Reads user.name from the repository configuration and prints null when it is not
            // set.
            String name = config.getString("user", null, "name");
            System.out.println("----" + branchName);
            System.out.println("----" + name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Set<CommitInfo> commitInfos = new TreeSet<>();
        try (RevWalk walk = new RevWalk(repository);) {
            // all() starts the log from every ref, so commits from other branches and tags also
            // appear here and must be filtered below.
            Iterable<RevCommit> commits = git.log().all().call();
            for (RevCommit commit : commits) {
                boolean foundInThisBranch = false;

                // check whether the commit is reachable from the current branch head
                RevCommit targetCommit = walk.parseCommit(repository.resolve(commit.getName()));
                // Only local branch refs (refs/heads/...) are tested, and the loop stops once the
                // current branch's tip is found to contain the commit. Every other local branch is
                // ancestry-checked as well but can never set the flag.
                for (Map.Entry<String, Ref> e : repository.getAllRefs().entrySet()) {
                    if (e.getKey().startsWith(Constants.R_HEADS)) {
                        if (walk.isMergedInto(targetCommit, walk.parseCommit(e.getValue().getObjectId()))) {
                            String foundInBranch = e.getValue().getName();
                            if (foundInBranch != null && foundInBranch.equals(Constants.R_HEADS + branchName)) {
                                foundInThisBranch = true;
                                break;
                            }
                        }
                    }
                }

                if (foundInThisBranch) {
                    // getCommitTime is in seconds, so multiplying by the long 1000L gives
                    // milliseconds without int overflow. For example, 1,600,000,000 s becomes
                    // 1,600,000,000,000 ms.
                    CommitInfo commitInfo = new CommitInfo(commit.getName(), new Date(commit.getCommitTime() * 1000L), commit.getAuthorIdent().getName(), commit.getFullMessage(), branchName);
                    System.out.println(commitInfo);
                    commitInfos.add(commitInfo);
                }
            }

            System.out.println(commitInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
