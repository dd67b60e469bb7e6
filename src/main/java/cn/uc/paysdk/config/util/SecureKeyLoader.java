/*
 * Reads the two RSA key files from the app's assets as UTF-8 text and hands each to the callback.
 * It then reports whether both contain more than whitespace.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;

import cn.uc.paysdk.crypto.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取assets中随库发布的RSA密钥(Base64): rsa_public.key为X.509公钥，rsa_private.key为PKCS#8私钥.
 */
public class SecureKeyLoader {

    public static final String PUBLIC_KEY_FILE = "rsa_public.key";

    public static final String PRIVATE_KEY_FILE = "rsa_private.key";

    public interface Callback {

        void onPublicKey(String publicKey);

        void onPrivateKey(String privateKey);
    }

    /**
     * @return 两个密钥是否都读到且非空
     * @throws IOException 密钥文件不存在或读取失败
     */
    public static boolean load(Context context, Callback callback) throws IOException {
        String publicKey = read(context, PUBLIC_KEY_FILE);
        String privateKey = read(context, PRIVATE_KEY_FILE);
        // Both files are read before either callback runs, so if either read throws, no callback
        // is called.
        callback.onPublicKey(publicKey);
        callback.onPrivateKey(privateKey);
        // trim makes a file holding only whitespace or a newline count as empty; the callbacks
        // still receive the untrimmed text.
        return !StringUtil.isEmpty(publicKey.trim()) && !StringUtil.isEmpty(privateKey.trim());
    }

    private static String read(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            return StreamUtil.readString(in);
        } finally {
            // readString does not close the stream, so it is closed here even when reading fails.
            in.close();
        }
    }
}
