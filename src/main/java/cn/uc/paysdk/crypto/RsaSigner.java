/*
 * Signs and verifies UTF-8 text with SHA1withRSA, parsing the Base64 key text through RsaKeyLoader
 * on every call. Signatures travel as Base64.encode strings, whose inserted spaces Base64.decode
 * skips on the way back. Any thrown failure, including bad key text, becomes SDKError code -258.
 */
package cn.uc.paysdk.crypto;

import cn.uc.paysdk.face.commons.SDKError;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class RsaSigner {

    /**
     * 签名算法.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

    /**
     * 生成签名.
     * 
     * @param plain 原文
     * @param privatePem 私钥
     * @return 签名结果
     * @throws SDKError SDKError
     */
    public static String sign(String plain, String privatePem) throws SDKError {
        try {
            // Key text becomes bytes in the platform default charset; because Base64 text is
            // ASCII, the charset does not change it.
            PrivateKey privateKey = RsaKeyLoader.loadPrivateKey("RSA", new ByteArrayInputStream(
                    privatePem.getBytes()));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initSign(privateKey);
            sig.update(plain.getBytes("utf-8"));
            byte[] signBytes = sig.sign();
            return Base64.encode(signBytes);
        } catch (Exception e) {
            throw new SDKError("Signature occur error!", -258);
        }

    }

    /**
     * 验证结果.
     * 
     * @param plain 原始文本
     * @param sign 签名
     * @param publicPem 公钥
     * @return 是否成功
     * @throws SDKError SDKError
     */
    public static boolean verify(String plain, String sign, String publicPem)
            throws SDKError {
        try {
            PublicKey publicKey = RsaKeyLoader.loadPublicKey("RSA", new ByteArrayInputStream(
                    publicPem.getBytes()));
            byte[] signatureBytes = Base64.decode(sign);
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(plain.getBytes("utf-8"));
            // A signature that does not match returns false rather than throwing, so callers must
            // handle both a false result and an SDKError.
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            throw new SDKError("Verify data occur error!", -258);
        }

    }
}
