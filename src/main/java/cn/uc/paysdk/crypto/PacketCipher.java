/*
 * Wraps a payload in a packet made of "m90", one command byte, four random seed bytes, the
 * XOR-masked payload and two check bytes, and reverses that in place. Both directions take a key
 * of at least 16 ints: entries 0 to 7 form a running key, and at each 8-byte block the running key
 * gets entries 8 to 15 added, plus eight factors derived from the seed. The check bytes mix an XOR
 * of the plain bytes with the final running key, so decrypt reports OK only when key and packet
 * agree.
 */
package cn.uc.paysdk.crypto;

import java.security.SecureRandom;

/**
 * 数据包加密解密器.
 * 
 */
public class PacketCipher {

    /**
     * ERROR:未知原因.
     */
    public static final int ERR_UNKNOWN = -1;

    /**
     * ERROR:格式错误.
     */
    public static final int ERR_FORMAT = -2;

    /**
     * ERROR:CHECK SUM错误.
     */
    public static final int ERR_CHECKSUM = -3;

    /**
     * ERROR:NULL.
     */
    public static final int ERR_NULL = -1;

    /**
     * OK.
     */
    public static final int OK = 0;

    /**
     * 密钥共16个值，拆为两部分，分别构造出两个8元素的数组.
     */
    public static final int KEY_HALF_LENGTH = 8;

    /**
     * 加密数据的额外长度（8字节头部加2字节校验值）.
     */
    public static final int HEADER_LENGTH = 10;

    /**
     * 对数据包进行解密.
     * 
     * @param data 要解密的数据包(原地解密)
     * @param key 解密的秘钥
     * @return 解密是否成功，返回ERR_xxx的error mask，0表示成功
     */
    public static final int decrypt(byte[] data, int[] key) {
        // Null data returns ERR_NULL, which is -1.
        if (data == null) {
            return ERR_NULL;
        }

        int length = data.length;
        // Needs at least the 10 bytes of header and check values, plus the "m90" magic; on failure
        // data is left untouched.
        if (length < HEADER_LENGTH || data[0] != 'm' || data[1] != '9' || data[2] != '0') {
            return ERR_FORMAT;
        }

        // 密钥前半部分，之后会在其中加入密钥因子
        int[] keyContent = new int[KEY_HALF_LENGTH];
        // Works on copies, so the caller's key array keeps its values; a key shorter than 16
        // entries makes arraycopy throw.
        System.arraycopy(key, 0, keyContent, 0, KEY_HALF_LENGTH);
        // 密钥后半部分
        int[] keyContent2 = new int[KEY_HALF_LENGTH];
        System.arraycopy(key, KEY_HALF_LENGTH, keyContent2, 0, KEY_HALF_LENGTH);
        // 密钥因子
        byte[] keyFactors = new byte[KEY_HALF_LENGTH];
        // 取4字节作为初始值
        keyFactors[0] = data[4];
        // The seed is read from packet bytes 4 to 7, where encrypt stored it; byte 3, the command,
        // is neither checked nor returned.
        keyFactors[1] = data[5];
        keyFactors[2] = data[6];
        keyFactors[3] = data[7];
        // 其余则由该4位数推出（0,1,2,3位）
        keyFactors[4] = (byte) ((keyFactors[0] + 0x57) % 0x100);
        keyFactors[5] = (byte) ((keyFactors[1] + 0x1d) % 0x100);
        keyFactors[6] = (byte) ((keyFactors[2] + 0xab) % 0x100);
        keyFactors[7] = (byte) ((keyFactors[3] + 0x94) % 0x100);

        // 分组与密钥进行异或计算，原地解密
        int checkSum = 0;
        // The masked payload spans packet indices 8 to length-3. Bytes are overwritten with plain
        // values before the check, so data is already changed when ERR_CHECKSUM is returned.
        for (int i = HEADER_LENGTH - 2; i < (length - 2); i++) {
            // Packet index i and payload index i-8 agree mod 8, so this schedule matches encrypt.
            // For example, with key[0]=1, key[8]=2 and seed byte 3, the first update makes entry 0
            // equal 6, and a plain 0x41 travels as 0x47.
            if ((i % KEY_HALF_LENGTH) == 0) { // 每8个byte更新一下密钥
                keyContent[0] = (keyContent[0] + keyContent2[0] + keyFactors[0]) % 0x100;
                keyContent[1] = (keyContent[1] + keyContent2[1] + keyFactors[1]) % 0x100;
                keyContent[2] = (keyContent[2] + keyContent2[2] + keyFactors[2]) % 0x100;
                keyContent[3] = (keyContent[3] + keyContent2[3] + keyFactors[3]) % 0x100;
                keyContent[4] = (keyContent[4] + keyContent2[4] + keyFactors[4]) % 0x100;
                keyContent[5] = (keyContent[5] + keyContent2[5] + keyFactors[5]) % 0x100;
                keyContent[6] = (keyContent[6] + keyContent2[6] + keyFactors[6]) % 0x100;
                keyContent[7] = (keyContent[7] + keyContent2[7] + keyFactors[7]) % 0x100;
            }
            // data[i] is sign-extended, so tmp can carry high bits; only the low 8 bits are stored
            // and compared against the check bytes.
            int tmp = data[i] ^ keyContent[i % KEY_HALF_LENGTH]; // 分组XOR密钥
            data[i] = (byte) (tmp & 0xff);
            checkSum = checkSum ^ tmp; // 校验值计算
        }
        // 检查校验值，如果不一致就返回
        if (data[length - 2] != (byte) (((keyContent[0] ^ checkSum) & 0xFF))
                || data[length - 1] != (byte) (((checkSum ^ keyContent[1]) & 0xFF))) {
            // A mismatch in either check byte rejects the packet.
            return ERR_CHECKSUM;
        }

        return OK;
    }

    /**
     * 判断是否是加密数据.
     * 
     * @param data 待判定的数据
     * @return 是否加密数据
     */
    public static boolean isEncrypted(byte[] data) {
        // A looser test than decrypt: only two magic bytes and a length of 2 are required, so a
        // true result does not guarantee decrypt will succeed.
        return (data != null && data.length >= 2 && data[0] == 'm' && data[1] == '9');
    }

    /**
     * 对数据包进行加密.
     * 
     * @param cmd 指令字
     * @param data 要加密的数据
     * @param key 加密的秘钥
     * @return 加密后的带头部的数据包
     */
    public static final byte[] encrypt(int cmd, byte[] data, int[] key) {

        // 密钥前半部分，之后会在其中加入密钥因子
        int[] keyContent = new int[KEY_HALF_LENGTH];
        System.arraycopy(key, 0, keyContent, 0, KEY_HALF_LENGTH);
        // 密钥后半部分
        int[] keyContent2 = new int[KEY_HALF_LENGTH];
        System.arraycopy(key, KEY_HALF_LENGTH, keyContent2, 0, KEY_HALF_LENGTH);
        // 密钥因子
        byte[] keyFactors = new byte[KEY_HALF_LENGTH];
        // A fresh seed for every call makes equal payloads produce different packets; decrypt
        // reads the seed back from the header.
        SecureRandom rand = new SecureRandom();
        int random = rand.nextInt();
        keyFactors[0] = (byte) ((random >> 24) & 0xff);
        keyFactors[1] = (byte) ((random >> 16) & 0xff);
        keyFactors[2] = (byte) ((random >> 8) & 0xff);
        keyFactors[3] = (byte) (random & 0xff);
        keyFactors[4] = (byte) ((keyFactors[0] + 0x57) % 0x100);
        keyFactors[5] = (byte) ((keyFactors[1] + 0x1d) % 0x100);
        keyFactors[6] = (byte) ((keyFactors[2] + 0xab) % 0x100);
        keyFactors[7] = (byte) ((keyFactors[3] + 0x94) % 0x100);

        int dataLeng = data.length;
        // 结果数据
        byte[] encryptData = new byte[dataLeng + HEADER_LENGTH];
        encryptData[0] = 'm';
        encryptData[1] = '9';
        encryptData[2] = '0';
        // Only the low 8 bits of cmd are kept.
        encryptData[3] = (byte) cmd;
        encryptData[4] = keyFactors[0];
        encryptData[5] = keyFactors[1];
        encryptData[6] = keyFactors[2];
        encryptData[7] = keyFactors[3];

        int checkSum = 0;
        // Plain byte i lands at packet index i+8. Empty data skips the loop, so the check bytes
        // are simply the low bytes of key[0] and key[1].
        for (int i = 0; i < dataLeng; i++) {
            if (i % KEY_HALF_LENGTH == 0) { // 每8个byte更新一下密钥
                keyContent[0] = (keyContent[0] + keyContent2[0] + keyFactors[0]) % 0x100;
                keyContent[1] = (keyContent[1] + keyContent2[1] + keyFactors[1]) % 0x100;
                keyContent[2] = (keyContent[2] + keyContent2[2] + keyFactors[2]) % 0x100;
                keyContent[3] = (keyContent[3] + keyContent2[3] + keyFactors[3]) % 0x100;
                keyContent[4] = (keyContent[4] + keyContent2[4] + keyFactors[4]) % 0x100;
                keyContent[5] = (keyContent[5] + keyContent2[5] + keyFactors[5]) % 0x100;
                keyContent[6] = (keyContent[6] + keyContent2[6] + keyFactors[6]) % 0x100;
                keyContent[7] = (keyContent[7] + keyContent2[7] + keyFactors[7]) % 0x100;
            }
            // The checksum is taken over the plain bytes, which is what decrypt recomputes after
            // unmasking.
            int tmp = data[i] & 255;
            checkSum = checkSum ^ tmp; // 校验值计算
            encryptData[i + HEADER_LENGTH - 2] = (byte) ((tmp ^ keyContent[i % KEY_HALF_LENGTH]) & 255);
        }
        // The last two bytes hold the checksum XORed with running-key entries 0 and 1 as they
        // stand after the final block.
        encryptData[dataLeng + HEADER_LENGTH - 2] = (byte) (((keyContent[0] ^ checkSum) & 0xFF));
        encryptData[dataLeng + HEADER_LENGTH - 2 + 1] = (byte) (((checkSum ^ keyContent[1]) & 0xFF));
        return encryptData;
    }
}
