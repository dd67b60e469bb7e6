/*
 * Selects files whose date, parsed from the file name, lies more than a set number of days before
 * a reference date, measured in exact milliseconds. FileAppender uses it with one day to free
 * space.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * 它依据文件名中的时间来判断是否已经超过最大保存天数
 */
public class AgeFileFilter implements FileFilter {

    static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    private final Date referenceDate;
    private final int maxAgeDays;

    public AgeFileFilter(Date referenceDate, int maxAgeDays) {
        this.referenceDate = referenceDate;
        this.maxAgeDays = maxAgeDays;
    }


    static boolean isExpired(String fileName, Date referenceDate, long maxAgeDays) {
        Date fileDate = FileUtil.parseDate(fileName);
        if (fileDate != null) {
            long time = referenceDate.getTime() - fileDate.getTime();
            // Strict comparison in milliseconds: with maxAgeDays 1, a file 30 hours older than the
            // reference is expired, and one exactly 24 hours older is not. Names FileUtil cannot
            // parse are never expired.
            return time > maxAgeDays * MILLIS_PER_DAY;
        }
        return false;
    }

    @Override
    public boolean accept(File file) {
        return isExpired(file.getName(), referenceDate, maxAgeDays);
    }
}
