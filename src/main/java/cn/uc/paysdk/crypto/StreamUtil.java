/*
 * Copies text from a reader to a writer in 1024-char chunks, and readString builds on that to read
 * a whole byte stream as UTF-8. Neither method closes the streams it is given.
 */
package cn.uc.paysdk.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 流工具.
 */
public class StreamUtil {

    /**
     * 把reader的全部内容写入writer.
     */
    public static void copy(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[1024];
        int len;
        while ((len = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, len);
        }
        // Flushing makes sure a buffered writer holds all the copied text when copy returns.
        writer.flush();
    }

    /**
     * @return 输入流的全部内容(UTF-8)
     */
    public static String readString(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        copy(new InputStreamReader(in, "UTF-8"), writer);
        return writer.toString();
    }
}
