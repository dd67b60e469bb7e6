/*
 * Handles a rolled-over log file off the caller's thread by passing its path and the compress flag
 * to FileUtil.handleRolledFile on the remote executor.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.RolloverListener;
import cn.uc.paysdk.log.io.FileUtil;

/**
 * 日志滚动监听器，它在后台线程中处理滚动过的日志文件。
 */
public class RolloverCleaner implements RolloverListener {

    private final boolean compress;

    public RolloverCleaner(boolean compress) {
        this.compress = compress;
    }

    @Override
    public void onRollover(final String path) {
        // Uses LogRecord.remoteExecutor directly, so RemoteAppender.setExecutor does not move this
        // work; errors are only printed.
        LogRecord.remoteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.handleRolledFile(path, compress);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
