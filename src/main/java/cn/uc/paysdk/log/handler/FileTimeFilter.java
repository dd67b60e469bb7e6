/*
 * Matches a file name when the time FileUtil derives from it is strictly greater than the
 * threshold given at construction.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.io.FileUtil;

/**
 * 它依据文件的时间值来判断是否已经超过指定阈值
 */
public class FileTimeFilter implements LogFilter {

    private final long threshold;

    public FileTimeFilter(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean matches(String fileName) {
        return FileUtil.getTime(fileName) > threshold;
    }
}
