/*
 * Builds a small Git history once per class and checks GitServiceImp, GitObjectFactory,
 * IndependentGitRepository, CommitInfo ordering and GitTest.main against it. The history gets c1
 * and c2 on master, o1 on branch other, then c3 and c4 on master, with ids kept by message in ids.
 * The tests that take dotGit rely on that repository being built first. The submodule test instead
 * relies on the repository that TestBuild's static block creates under its working directory.
 * GitTest output is captured by swapping System.out.
 */
package git

import git.entity.CommitInfo
import git.imp.GitServiceImp
import git.strategy.IndependentGitRepository
import org.gradle.internal.impldep.org.eclipse.jgit.api.Git
import org.gradle.internal.impldep.org.eclipse.jgit.lib.PersonIdent
import org.junit.BeforeClass
import org.junit.Test
import utry.robot.gradle.TestBuild

import static org.junit.Assert.*

class GitServiceTest {
    // The repository sits beside the build directory, so rebuilding test modules never touches it.
    static File dotGit = new File(TestBuild.ROOT.parentFile, 'history/.git')
    /** Commit ids by message: c1, c2 and c3, c4 on master; o1 on branch other, made from c2. */
    static Map<String, String> ids = [:]

    @BeforeClass
    static void history() {
        // Each run starts from an empty directory, so ids always holds this run's commits.
        dotGit.parentFile.deleteDir()
        Git git = Git.init().setDirectory(dotGit.parentFile).call()
        // The user name 'dev' goes into the repository config, which is where userName is expected
        // to come from.
        git.repository.config.setString('user', null, 'name', 'dev')
        git.repository.config.save()
        // Each commit adds 1000 ms first, so c1 is at 1600000001000 and c2 at 1600000002000. Both
        // are whole seconds, so the dates survive Git's second precision.
        long time = 1600000000000L
        Closure commit = { String message ->
            PersonIdent who = new PersonIdent('dev', 'dev@example.com', new Date(time += 1000), TimeZone.default)
            ids[message] = git.commit().setMessage(message).setAuthor(who).setCommitter(who).call().name
        }
        ['c1', 'c2'].each(commit)
        // other branches off at c2, so o1 is reachable only from other and never from master.
        git.checkout().setCreateBranch(true).setName('other').call()
        commit('o1')
        git.checkout().setName('master').call()
        ['c3', 'c4'].each(commit)
        git.close()
    }

    @Test
    void directoryRepositoryGivesBranchUserAndCommitOnCurrentBranchOnly() {
        def service = new GitServiceImp(dotGit.path)
        assertEquals('master', service.branchName)
        assertEquals('dev', service.userName)
        CommitInfo info = service.getCurrentLogByCommitId(ids.c2)
        assertEquals([ids.c2, 'c2', 'dev', 'master', new Date(1600000002000L)],
                [info.commitId, info.commitStr, info.author, info.branchName, info.date])
        // The lookup only searches commits reachable from the current branch, so o1 gives null.
        assertNull(service.getCurrentLogByCommitId(ids.o1))
    }

    @Test
    void submoduleGitFileOpensItsRepository() {
        // Using TestBuild.ROOT runs TestBuild's static setup, so the submodule repository exists.
        // HEAD there is its single commit, 'first'.
        String first = Git.open(new File(TestBuild.ROOT.parentFile, '.git/modules/build')).log().call().first().name
        // Here '.git' is a file holding a gitdir pointer, not a directory.
        def service = new GitServiceImp('.git')
        assertEquals('master', service.branchName)
        assertEquals('tester', service.userName)
        assertEquals('first', service.getCurrentLogByCommitId(first).commitStr)

        File elsewhere = new File(TestBuild.ROOT.parentFile, 'a/b/.git')
        elsewhere.parentFile.mkdirs()
        // The pointer is resolved from a/b, so ../../history/.git reaches dotGit. The result is
        // compared in canonical form because the path contains '..'.
        elsewhere.text = 'gitdir: ../../history/.git\n'
        assertEquals(dotGit.canonicalFile, new GitServiceImp(elsewhere.path).repository.directory)
        elsewhere.text = 'no pointer\n'
        assertNull(GitObjectFactory.instance.getGit(elsewhere.path))
    }

    @Test
    void logsByLastCommitIdRunFromHeadToThatCommitOnCurrentBranch() {
        def service = new GitServiceImp(dotGit.path)
        // The result runs from HEAD back to c2, c2 included, newest first.
        assertEquals(['c4', 'c3', 'c2'].collect { ids[it] }, service.getLogsByLastCommitId(ids.c2)*.commitId)
        assertEquals([], service.getLogsByLastCommitId(ids.o1))
    }

    @Test
    void repositoriesOpenOnlyFromAPathEndingInGit() {
        assertNull(GitObjectFactory.instance.getGit(dotGit.parent))
        assertNull(GitObjectFactory.instance.getGit(new File(dotGit.parentFile, 'missing/.git').path))
        assertEquals(dotGit, new IndependentGitRepository().getGit('history', dotGit).repository.directory)
    }

    @Test
    void commitInfoSortsNewestFirst() {
        // Ordering is by date only, so the other fields can be null. 1000, 3000, 2000 sorts to
        // 3000, 2000, 1000.
        def infos = [1000L, 3000L, 2000L].collect { new CommitInfo(null, new Date(it), null, null, null) }
        assertEquals([3000L, 2000L, 1000L], infos.sort()*.date*.time)
    }

    @Test
    void gitTestPrintsBranchUserAndCurrentBranchCommitsNewestFirst() {
        def out = new ByteArrayOutputStream()
        PrintStream console = System.out
        System.out = new PrintStream(out, true)
        try {
            GitTest.main(dotGit.path)
        } finally {
            System.out = console
        }
        def lines = out.toString().readLines()
        assertEquals(['----master', '----dev'], lines.take(2))
        // The last line holds every master commit, and o1 is absent.
        assertEquals(['c4', 'c3', 'c2', 'c1'].collect { ids[it] }, (lines.last() =~ /commitId='(\w+)'/).collect { it[1] })
    }
}
