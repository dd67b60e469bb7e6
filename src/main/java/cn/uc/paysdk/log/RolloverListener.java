package cn.uc.paysdk.log;

/**
 * 日志文件回滚监听器.
 */
public interface RolloverListener {

    /**
     * @param path 回滚后(改名后)的文件路径
     */
    void onRollover(String path);
}
