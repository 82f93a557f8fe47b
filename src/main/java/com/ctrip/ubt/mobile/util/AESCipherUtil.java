/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS7 padding, and can convert
 * through Base64 with no line wrapping. Each public method returns null for null or empty input,
 * then runs doFinal on a Cipher taken from one of two ThreadLocal slots. The first call on a
 * thread builds and initializes that thread's Cipher for the needed mode, and later calls on the
 * same thread reuse it. This keeps threads from sharing one stateful Cipher.
 */
package com.ctrip.ubt.mobile.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESCipherUtil {

    private static final String algorithm = "AES/ECB/PKCS7Padding";
    // placeholder 16-byte key
    private static final byte[] AES_PASSWORD = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * One Cipher per thread for each direction. doFinal returns a Cipher to its initialized state,
     * so reuse on the same thread needs no new init.
     */
    private static final ThreadLocal<Cipher> encryptCipherLocal = new ThreadLocal<Cipher>();
    private static final ThreadLocal<Cipher> decryptCipherLocal = new ThreadLocal<Cipher>();
    //default ctor
    private AESCipherUtil() {
    }

    public static byte[] decrypt(byte[] data) throws Throwable {
        if (data == null || data.length < 1) {
            return null;
        }

        return getDecryptCipher().doFinal(data);
    }

    public static byte[] decryptBase64(String data) throws Throwable {
        // A whitespace-only string counts as empty, but the untrimmed string is what gets decoded.
        if (data == null || data.trim().length() < 1) {
            return null;
        }
        byte[] sourceData = Base64.decode(data, Base64.NO_WRAP);
        return getDecryptCipher().doFinal(sourceData);
    }

    public static byte[] encrypt(byte[] data) throws Throwable {
        if (data == null || data.length < 1) {
            return null;
        }
        return getEncryptCipher().doFinal(data);
    }

    public static String encryptBase64(byte[] data) throws Throwable {
        if (data == null || data.length < 1) {
            return null;
        }
        byte[] encode = getEncryptCipher().doFinal(data);

        return Base64.encodeToString(encode, Base64.NO_WRAP);
    }

    private static Cipher getDecryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Returns this thread's cached cipher if there is one. Otherwise it creates, initializes
        // and stores one. If creation throws, nothing is stored and the next call on this thread
        // tries again.
        Cipher decryptCipher = decryptCipherLocal.get();
        if (decryptCipher != null) {
            return decryptCipher;
        }
        SecretKeySpec aesKey = new SecretKeySpec(AES_PASSWORD, "AES");
        decryptCipher = Cipher.getInstance(algorithm);
        decryptCipher.init(Cipher.DECRYPT_MODE, aesKey);
        decryptCipherLocal.set(decryptCipher);

        return decryptCipher;
    }

    private static Cipher getEncryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher encryptCipher = encryptCipherLocal.get();
        if (encryptCipher != null) {
            return encryptCipher;
        }
        SecretKeySpec aesKey = new SecretKeySpec(AES_PASSWORD, "AES");
        encryptCipher = Cipher.getInstance(algorithm);
        encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey);
        encryptCipherLocal.set(encryptCipher);

        return encryptCipher;
    }
}
