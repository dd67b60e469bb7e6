/*
 * Deletes log files from a record's internal and external directories. clearFiles narrows this to
 * files whose names carry a rollover timestamp, so the live log file is kept.
 */
package cn.uc.paysdk.log;

import cn.uc.paysdk.log.io.FileUtil;

import java.io.File;
import java.io.FileFilter;

/**
 * 日志目录中文件的清理.
 */
public class LogWriter {

    /**
     * 删除内部和外部日志目录中filter接受的文件.
     */
    public static void deleteFiles(LogRecord record, FileFilter filter) {
        deleteFiles(record.getInternalDir(), filter);
        deleteFiles(record.getExternalDir(), filter);
    }

    /**
     * 删除两个日志目录中所有回滚过的文件(文件名带日期)，当前日志文件保留.
     */
    public static void clearFiles(LogRecord record) {
        deleteFiles(record, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // parseDate needs a dot, 14 digits, then a dot or the end of the name. pay.log is
                // kept, while pay.log plus a 14-digit suffix, and that name with .gz added, are
                // deleted.
                return FileUtil.parseDate(file.getName()) != null;
            }
        });
    }

    private static void deleteFiles(String dir, FileFilter filter) {
        // A null directory, or one that does not exist, yields no file list, so nothing is
        // deleted.
        File[] files = dir == null ? null : new File(dir).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
