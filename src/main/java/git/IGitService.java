package git;

import git.entity.CommitInfo;

import java.util.List;

/**
 * 提供获取git相关服务
 */
public interface IGitService {

    /**
     * 获取当前分支名称
     *
     * @return s 分支名称
     */
    String getBranchName();

    /**
     * 获取用户名
     *
     * @return s
     */
    String getUserName();

    /**
     * 通过 commitId 获取当前的提交记录
     *
     * @param commitId 当前提交id
     * @return commitInfo
     */
    CommitInfo getCurrentLogByCommitId(String commitId);

    /**
     * 通过commitId获取上一次提交到当前提交的所有日志，包括当前提交
     *
     * @param commitId 当前提交id
     * @return
     */
    List<CommitInfo> getLogsByLastCommitId(String commitId);

}
