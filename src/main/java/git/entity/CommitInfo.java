/*
 * Value object for one commit, holding its id, date, author, full message and a branch name, with
 * a getter and setter for each field. Its natural order puts later dates first, which TreeSet
 * relies on. toString prints the date as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
 */
package git.entity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * git信息
 */
public class CommitInfo implements Comparable<CommitInfo>{
    /**
     * 提交id
     */
    private String commitId;
    /**
     * 提交日期
     */
    private Date date;
    /**
     * 作者
     */
    private String author;
    /**
     * 提交信息
     */
    private String commitStr;

    /**
     * Holds whatever branch name the creator passes. GitServiceImp and GitTest pass the branch
     * HEAD was on when the commit was read.
     */
    private String branchName;

    public CommitInfo() {
    }

    public CommitInfo(String commitId, Date date, String author, String commitStr, String branchName) {
        this.commitId = commitId;
        this.date = date;
        this.author = author;
        this.commitStr = commitStr;
        this.branchName = branchName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCommitStr() {
        return commitStr;
    }

    public void setCommitStr(String commitStr) {
        this.commitStr = commitStr;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared between threads.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "CommitInfo{" +
                "commitId='" + commitId + '\'' +
                ", date=" + format.format(date) +
                ", author='" + author + '\'' +
                ", commitStr='" + commitStr + '\'' +
                ", branchName='" + branchName + '\'' +
                '}';
    }

    /**
     * 依据gitcommit提交时间进行降序排列
     *
     * @param o commitInfo
     * @return int
     */
    @Override
    public int compareTo(CommitInfo o) {
        Date date = o.getDate();
        // A null date on this object places it after the other, and a non-null date here with a
        // null date on the other places this one first.
        if (this.date == null){
            return 1;
        }
        if (date == null){
            return -1;
        }
        // Comparing the long values directly avoids overflow from subtraction. For example, this
        // at 2000 ms and the other at 1000 ms returns -1, so the later commit sorts first.
        if (this.date.getTime() > date.getTime()){
            return -1;
        }
        if (this.date.getTime() < date.getTime()){
            return 1;
        }
        return 0;
    }
}
