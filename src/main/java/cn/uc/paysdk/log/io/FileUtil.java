/*
 * Handles log files on disk: appending lines, naming a rolled file by adding a 14-digit timestamp
 * suffix, finding that timestamp again in a name, and optionally gzipping a rolled file.
 * getRolloverPath writes the suffix and parseDate reads it, and both use DATE_FORMAT, so they must
 * change together.
 */
package cn.uc.paysdk.log.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * 日志文件工具. 回滚后的文件名为原路径加".yyyyMMddHHmmss".
 */
public class FileUtil {

    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * The 14 digits must be followed by a dot or the end of the name. A name with .gz after the
     * suffix still matches, but a digit run longer than 14 does not.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\.(\\d{14})(\\.|$)");

    /**
     * 在文件末尾追加一行文本，目录不存在时先创建.
     */
    public static void appendText(String path, String text) {
        File file = new File(path);
        // mkdirs lets the first write create the log directory and does nothing if the directory
        // already exists.
        file.getParentFile().mkdirs();
        try {
            // The file is opened in append mode and closed after each call, so every call adds the
            // text and a newline in UTF-8.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                writer.write(text);
                writer.write("\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // IO failures surface as unchecked exceptions that carry the path.
            throw new IllegalStateException("写日志文件失败: " + path, e);
        }
    }

    /**
     * @return 同目录下带当前日期时间的回滚文件路径
     */
    public static String getRolloverPath(String path) {
        // Locale.US keeps the digits ASCII whatever the device locale; the time is in the device's
        // default time zone.
        return path + "." + new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * @return 文件名中的回滚日期，没有时为null
     */
    public static Date parseDate(String fileName) {
        Matcher matcher = DATE_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so any 14 digits parse, and out-of-range
            // fields roll over into the next unit.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(matcher.group(1));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return 文件的最后修改时间(ms)
     */
    public static long getTime(String fileName) {
        // File.lastModified gives 0 when the file does not exist.
        return new File(fileName).lastModified();
    }

    /**
     * 处理回滚过的文件: compress时压缩为path + ".gz"并删除原文件，否则保留原文件.
     */
    public static void handleRolledFile(String path, boolean compress) throws IOException {
        if (!compress) {
            return;
        }
        InputStream in = new FileInputStream(path);
        try {
            // The compressed copy is written next to the original as path + .gz; its name still
            // matches parseDate, so clearFiles removes it too.
            OutputStream out = new GZIPOutputStream(new FileOutputStream(path + ".gz"));
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The original is deleted only after both streams closed without an exception; on failure
        // it stays in place.
        new File(path).delete();
    }
}
