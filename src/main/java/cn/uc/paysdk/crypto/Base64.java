/*
 * Converts bytes to and from the standard Base64 alphabet with '=' padding. encode packs every
 * three bytes into a 24-bit value and emits four 6-bit characters, adding a space after each 15
 * groups (60 characters). decode skips whitespace and control characters before each
 * four-character group, so it accepts encode's spaced output and line-broken key text. decode runs
 * decodeTo over an in-memory stream.
 */
package cn.uc.paysdk.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 一个字节数组的Base64编码与解码.
 * 
 */
public class Base64 {

    /**
     * Base64编码表.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Maps one character to its 6-bit value: 'A' gives 0, 'a' gives 26, '0' gives 52. '=' maps to
     * 0 so padding adds no bits, and any other character throws a RuntimeException.
     */
    private static int decodeChar(char ch) {
        if (ch >= 65 && ch <= 90) { // A ~ Z
            return ch - 65;
        } else if (ch >= 97 && ch <= 122) { // a ~ z
            return ch - 97 + 26;
        } else if (ch >= 48 && ch <= 57) { // 0 ~ 9
            return ch - 48 + 26 + 26;
        } else {
            switch (ch) {
                case '+':
                    return 62;
                case '/':
                    return 63;
                case '=':
                    return 0;
                default:
                    throw new RuntimeException("unexpected code: " + ch);
            }
        }
    }

    /**
     * 字节编码.
     * 
     * @param data 字节
     * @return string
     */
    public static String encode(byte[] data) {
        int lens = data.length; // 字节长度
        StringBuffer result = new StringBuffer(data.length * 3 / 2); // 编码结果
        // eLen covers the whole three-byte groups and left is 0, 1 or 2; 7 bytes give eLen 6 and
        // left 1.
        int eLen = (lens / 3) * 3; // 完整三字节组部分的长度
        int left = lens - eLen; // 剩余字节数
        int eWord = 18; // 第一个字符的右移位数
        int eWord2 = 12; // 第二个字符的右移位数
        int eWord3 = 6; // 第三个字符的右移位数
        // The post-decrement test sees 14 down to 0, so the space follows the 15th group, and then
        // the count restarts.
        int lineSize = 14; // 插入空格前还可输出的组数
        int i = 0; // 当前位置
        // Ends with i equal to eLen, because i advances by 3 only while at least three bytes
        // remain.
        for (i = 0; i <= lens - 3; i += 3) {
            int d = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8
                    | (data[i + 2] & 0xff);
            result.append(ALPHABET[(d >> eWord) & 63]);
            result.append(ALPHABET[(d >> eWord2) & 63]);
            result.append(ALPHABET[(d >> eWord3) & 63]);
            result.append(ALPHABET[d & 63]);
            if (lineSize-- <= 0) { // 每15组(60个字符)插入一个空格
                result.append(" ");
                lineSize = 14;
            }
        }

        // This holds only when left is 2: the two remaining bytes give 16 bits, written as three
        // characters plus one '='. Bytes 0x4D 0x61 give "TWE=".
        if (i == eLen + left - 2) {
            int d = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            result.append(ALPHABET[(d >> eWord) & 63]);
            result.append(ALPHABET[(d >> eWord2) & 63]);
            result.append(ALPHABET[(d >> eWord3) & 63]);
            result.append("=");
        } else if (i == eLen + left - 1) {
            int d = (data[i] & 0xff) << 16;

            result.append(ALPHABET[(d >> eWord) & 63]);
            result.append(ALPHABET[(d >> eWord2) & 63]);
            result.append("==");
        }
        return result.toString();
    }

    /**
     * Reads four characters per group into a 24-bit value and writes up to three bytes. A
     * truncated final group makes charAt throw StringIndexOutOfBoundsException.
     */
    private static void decodeTo(String s, OutputStream os) throws IOException {
        int idx = 0;
        int len = s.length();
        while (true) {
            // Skips every char up to ' ', including newlines; reaching the end here is the normal
            // exit for unpadded input.
            while (idx < len && s.charAt(idx) <= ' ') {
                idx++;
            }
            if (idx == len) {
                break;
            }
            int b = (decodeChar(s.charAt(idx)) << 18) + (decodeChar(s.charAt(idx + 1)) << 12)
                    + (decodeChar(s.charAt(idx + 2)) << 6) + (decodeChar(s.charAt(idx + 3)));
            os.write((b >> 16) & 255);
            // '=' in the third place means the group held one byte, and in the fourth place two.
            // Either case ends decoding, so any text after padding is ignored.
            if (s.charAt(idx + 2) == '=') {
                break;
            }
            os.write((b >> 8) & 255);
            if (s.charAt(idx + 3) == '=') {
                break;
            }
            os.write(b & 255);
            idx += 4;
        }

    }

    /**
     * 字节解码.
     * 
     * @param s string
     * @return 字节
     */
    public static byte[] decode(String s) { // 字节解码
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writes to a ByteArrayOutputStream cannot raise IOException, so this catch only
            // satisfies the checked signature; invalid characters surface as decodeChar's
            // RuntimeException instead.
            decodeTo(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }
}
