/*
 * Selects files whose date, parsed from the file name, is older than a reference date by more than
 * a set number of whole days.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * 它依据文件名中的日期来判断是否已经超过最大保存天数（按整天计算）
 */
public class DayAgeFileFilter implements FileFilter {

    private Date referenceDate;
    private int maxAgeDays;

    public DayAgeFileFilter(Date referenceDate, int maxAgeDays) {
        this.referenceDate = referenceDate;
        this.maxAgeDays = maxAgeDays;
    }


    static boolean isExpired(Date referenceDate, String fileName, int maxAgeDays) {
        Date fileDate = FileUtil.parseDate(fileName);
        if (fileDate != null) {
            long time = referenceDate.getTime() - fileDate.getTime();
            // Integer division drops the partial day: with maxAgeDays 1, a 47-hour gap gives 1 and
            // the file is kept, while a 48-hour gap gives 2 and the file is expired. Unparseable
            // names are kept.
            return time / AgeFileFilter.MILLIS_PER_DAY > maxAgeDays;
        }
        return false;
    }

    @Override
    public boolean accept(File file) {
        return isExpired(referenceDate, file.getName(), maxAgeDays);
    }
}
