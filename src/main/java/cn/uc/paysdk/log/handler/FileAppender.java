/*
 * Appends formatted log lines to a named file on a background executor, trying internal storage
 * first and external storage second against the record's free-space thresholds. When neither has
 * room, it deletes files older than a day and tries once more, then hands the event to the
 * fallback appender. After a write, the rollover filter is checked against the full path. On a
 * match, and only if a listener is set, the record's files are cleared, the file is renamed and
 * the listener gets the new path.
 */
package cn.uc.paysdk.log.handler;

import android.util.Log;

import cn.uc.paysdk.log.LogAppender;
import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.LogWriter;
import cn.uc.paysdk.log.RolloverListener;
import cn.uc.paysdk.log.io.FileUtil;
import cn.uc.paysdk.config.SdkConfig;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * 日志追加器，它负责将日志输出到一个文件里
 */
public class FileAppender extends AbstractAppender {

    private static final String TAG = "FileAppender";
    /**
     * Static, so every FileAppender shares one executor; setExecutor replaces it for all
     * instances.
     */
    private static Executor executor = LogRecord.fileExecutor;

    static void setExecutor(Executor executor) {
        FileAppender.executor = executor;
    }

    private RolloverListener rolloverListener;   // 文件回滚监听器
    private LogFilter filter; // 文件回滚检查过滤器
    private LogAppender fallbackAppender;
    /**
     * Read inside the background task, so it must be set before queued appends run.
     */
    String fileName; // 文件名

    public LogFilter getFilter() {
        return filter;
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    public void setFallbackAppender(LogAppender fallbackAppender) {
        this.fallbackAppender = fallbackAppender;
    }

    @Override
    public void append(final LogRecord record, final LogEvent logEvent) {
        // append returns at once; the write happens later on the executor, and any Throwable is
        // only printed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    write(record, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            private void cleanOld(LogRecord record) {
                // Deletes the record's files whose name date is more than 24 hours before now.
                LogWriter.deleteFiles(record, new AgeFileFilter(new Date(), 1));
            }

            private void cleanAll(LogRecord record) {
                LogWriter.clearFiles(record);
            }

            private void write(LogRecord record, boolean firstTry) {
                // 先用内部，再用外部
                String dir = record.getInternalDir();
                // Free space equal to the limit counts as full, and a null directory also rules
                // the location out.
                if (dir == null || record.getDeviceInfo().getInternalFree() <= record.getThresholds().getInternalLimit()) {
                    dir = null;
                }

                if (dir == null) {
                    dir = record.getExternalDir();
                    if (dir == null || record.getDeviceInfo().getExternalFree() <= record.getThresholds().getExternalLimit()) {
                        dir = null;
                    }
                }

                if (dir == null) {
                    // 内部和外部存储都满了，不能写
                    Log.e(TAG, "没有可用存储空间");
                    // firstTry limits clean-and-retry to a single round, so a full disk cannot
                    // cause endless recursion.
                    if (firstTry) {
                        // 清理过期的日志
                        if (!SdkConfig.quietLog) {
                            Log.d(TAG, "开始旧日志检查删除");
                        }
                        cleanOld(record);
                        // 重试
                        write(record, false);
                    } else {
                        // 不能重试了
                        if (fallbackAppender != null) {
                            fallbackAppender.append(record, logEvent);
                        }
                    }

                } else {
                    // 计算文件路径，将日志内容追加到文件里
                    String filePath = dir + File.separator + fileName;
                    // buildMessage yields an empty string when no formatter is set, and that
                    // string is still passed to appendText.
                    FileUtil.appendText(filePath,
                            buildMessage(record, logEvent));

                    // Rollover needs both a filter match and a listener; a match without a
                    // listener leaves the file growing.
                    if (filter != null && filter.matches(filePath)) {
                        if (rolloverListener != null) {
                            cleanAll(record);

                            // 将当前文件重命名为其它名称
                            String oldFilePath = FileUtil.getRolloverPath(filePath);
                            File currentFile = new File(filePath);
                            File oldFile = new File(oldFilePath);
                            // When renameTo returns false, the listener is not notified and the
                            // file keeps its name, so the next append checks the filter again.
                            if (currentFile.renameTo(oldFile)) {
                                // 重命名成功
                                // 通知监听器
                                rolloverListener.onRollover(oldFilePath);
                            } else {
                                if (!SdkConfig.quietLog) {
                                    Log.e(TAG, "重命名文件失败 from:" + filePath + " to:" + oldFilePath);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void setRolloverListener(RolloverListener rolloverListener) {
        this.rolloverListener = rolloverListener;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public RolloverListener getRolloverListener() {
        return rolloverListener;
    }

    public String getFileName() {
        return fileName;
    }
}
