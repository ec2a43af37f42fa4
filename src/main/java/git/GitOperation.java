/*
 * Returns one shared GitOperation, built when its nested holder class first loads.
 */
package git;

public class GitOperation {
    public static GitOperation getGitOperation(){
        return SingleGitController.gitOperation;
    }

    static class SingleGitController{
        private  static GitOperation gitOperation = new GitOperation();
    }

}
