/*
 * Exercises the crypto helpers without Android. It covers Base64 padding and round trips,
 * PacketCipher encryption and its format and checksum errors, and RSA signing with the key files
 * in src/main/assets. It also checks the error code for bad keys and loading a certificate from a
 * PKCS12 test keystore. The file paths are relative, so the tests must run from the module root.
 */
package cn.uc.paysdk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.uc.paysdk.face.commons.SDKError;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CryptoTest {

    /**
     * Fixed 16-entry key passed to both encrypt and decrypt, so round trips reproduce the input.
     */
    private static final int[] KEY = {3, 1, 4, 1, 5, 9, 2, 6, 5, 3, 5, 8, 9, 7, 9, 3};

    static String asset(String name) throws IOException {
        // Reads the asset file as UTF-8 text, the same form the app gets from its assets.
        return StreamUtil.readString(new FileInputStream("src/main/assets/" + name));
    }

    @Test
    public void base64RoundTripsEveryPaddingAndLongInput() {
        // Three input bytes give four characters with no padding, two bytes give one =, and one
        // byte gives two =.
        assertEquals("YWJj", Base64.encode("abc".getBytes()));
        assertEquals("YWI=", Base64.encode("ab".getBytes()));
        assertEquals("YQ==", Base64.encode("a".getBytes()));
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String text = Base64.encode(data);
        // 200 bytes encode to 268 characters before separators (67 groups of 4), and the encoder
        // puts spaces into output this long. decode must skip them to restore the bytes.
        assertTrue(text.contains(" "));
        assertArrayEquals(data, Base64.decode(text));
        assertArrayEquals("ab".getBytes(), Base64.decode("YWI="));
    }

    @Test
    public void packetCipherRoundTrip() {
        byte[] plain = "pay order 12345, amount 6.00".getBytes();
        byte[] packet = PacketCipher.encrypt(7, plain, KEY);
        assertTrue(PacketCipher.isEncrypted(packet));
        assertEquals(plain.length + PacketCipher.HEADER_LENGTH, packet.length);
        // The type passed to encrypt, 7, appears in byte 3 of the packet.
        assertEquals(7, packet[3]);
        // decrypt works in place: after it returns OK, the plain bytes sit from offset 8 of the
        // same array.
        assertEquals(PacketCipher.OK, PacketCipher.decrypt(packet, KEY));
        byte[] body = new byte[plain.length];
        System.arraycopy(packet, 8, body, 0, plain.length);
        assertArrayEquals(plain, body);
        // Ordinary text is not taken for an encrypted packet.
        assertFalse(PacketCipher.isEncrypted(plain));
    }

    @Test
    public void packetCipherRejectsBadFormatAndChecksum() {
        // Both an input that is too short and one with a wrong header give ERR_FORMAT.
        assertEquals(PacketCipher.ERR_FORMAT, PacketCipher.decrypt("m9".getBytes(), KEY));
        assertEquals(PacketCipher.ERR_FORMAT, PacketCipher.decrypt("x90_abcdefgh".getBytes(), KEY));
        byte[] packet = PacketCipher.encrypt(1, "hello world".getBytes(), KEY);
        // Flipping one bit in byte 9, inside the body, makes decrypt report ERR_CHECKSUM instead
        // of OK.
        packet[9] ^= 0x10;
        assertEquals(PacketCipher.ERR_CHECKSUM, PacketCipher.decrypt(packet, KEY));
    }

    @Test
    public void rsaSignAndVerifyWithShippedKeys() throws Exception {
        String publicPem = asset("rsa_public.key");
        String privatePem = asset("rsa_private.key");
        assertEquals("RSA", RsaKeyLoader.loadPublicKey("RSA",
                new ByteArrayInputStream(publicPem.getBytes())).getAlgorithm());

        // sign and verify take each key as the asset text itself, and verify fails once the signed
        // text changes.
        String sign = RsaSigner.sign("amount=6.00&order=12345", privatePem);
        assertTrue(RsaSigner.verify("amount=6.00&order=12345", sign, publicPem));
        assertFalse(RsaSigner.verify("amount=9.00&order=12345", sign, publicPem));
    }

    @Test
    public void rsaBadKeyGivesError() {
        try {
            RsaSigner.sign("text", "bm90IGEga2V5");
            fail();
        } catch (SDKError e) {
            // Input that is not a valid key makes both sign and verify throw SDKError with code
            // -258.
            assertEquals(-258, e.getCode());
        }
        try {
            RsaSigner.verify("text", "c2ln", "bm90IGEga2V5");
            fail();
        } catch (SDKError e) {
            assertEquals(-258, e.getCode());
        }
    }

    @Test
    public void loadsCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream("src/test/resources/test.p12"), "changeit".toCharArray());
        // getEncoded gives the certificate's DER bytes, which loadCertificate must parse back into
        // a certificate with the same subject.
        X509Certificate cert = (X509Certificate) RsaKeyLoader.loadCertificate(
                new ByteArrayInputStream(store.getCertificate("server").getEncoded()));
        assertEquals("CN=*.localhost", cert.getSubjectX500Principal().getName());
    }
}
