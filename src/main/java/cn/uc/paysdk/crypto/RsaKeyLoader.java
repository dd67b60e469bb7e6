/*
 * Turns Base64 key text into java.security objects. loadPublicKey decodes the text and parses it
 * as an X.509 public key, loadPrivateKey parses it as PKCS#8, and loadCertificate hands the stream
 * straight to a certificate factory. Key text must be the Base64 body only: PEM header lines
 * contain '-', which Base64.decode rejects, while newlines inside the body are skipped.
 */
package cn.uc.paysdk.crypto;

import cn.uc.paysdk.config.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaKeyLoader {

    /**
     * 获取公钥.
     * 
     * @param algorithm RSA
     * @param keyInputStream key
     * @return 公钥
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws Exception Exception
     */
    public static PublicKey loadPublicKey(String algorithm, InputStream keyInputStream)
            throws NoSuchAlgorithmException, Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        StringWriter writer = new StringWriter();
        // Reads the whole stream with the platform default charset; unlike loadPrivateKey, nothing
        // here checks for null first.
        StreamUtil.copy(new InputStreamReader(keyInputStream), writer);
        byte[] keyBytes = Base64.decode(writer.toString());

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 获取证书.
     * 
     * @param keyInputStream keyInputStream
     * @return 证书
     * @throws Exception Exception
     */
    public static Certificate loadCertificate(InputStream keyInputStream) throws Exception {
        // The certificate factory reads the DER or PEM bytes itself, without going through
        // Base64.decode.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(keyInputStream);
    }

    /**
     * 获取私钥.
     * 
     * @param algorithm RSA
     * @param keyInputStream KEY
     * @return privateKey
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws Exception Exception
     */
    public static PrivateKey loadPrivateKey(String algorithm, InputStream keyInputStream)
            throws NoSuchAlgorithmException, Exception {
        // A null stream or an empty algorithm name yields null rather than an exception, so
        // callers receive a null key.
        if ((keyInputStream == null) || (StringUtil.isEmpty(algorithm))) {
            return null;
        }
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        String keyContent = StreamUtil.readString(keyInputStream);
        byte[] keyBytes = Base64.decode(keyContent);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        return keyFactory.generatePrivate(keySpec);
    }
}
