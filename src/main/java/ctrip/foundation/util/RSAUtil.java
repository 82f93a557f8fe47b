/*
 * Wraps RSA operations from the Java Cryptography Architecture, taking keys as Base64 strings. It
 * signs with a PKCS#8 private key, verifies and encrypts with X.509 public keys, and checks that a
 * public key parses. Each key operation first decodes the string through decryptBASE64, then
 * builds the matching key spec. It gets its KeyFactory, Signature or Cipher from the "BC"
 * provider, so that provider must be registered. Signatures leave through encryptBASE64, and the
 * file overload of verification reads its input through getByteFromFile.
 */
package ctrip.foundation.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class RSAUtil {

    public static final String KEY_ALGORITHM = "RSA";
    /**
     * Provider name passed to every getInstance call here; those calls throw if it is not
     * installed.
     */
    public static final String KEY_PROVIDER = "BC";
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    public static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String ALGORITHM_SHA256WITHRSA = "SHA256withRSA";
    private static final String ALGORITHM_MD5WITHRSA = "MD5withRSA";

    private static final String GENERAL_PUB_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCg4eSRhN+7viLTHc/QVBlV2oEt\n" +
            "c6pY/YQR9W12qzZuW8W/GJoO7wQ9yFQf9Ge6kdMMGoS+4e60Ije17goai7clfAxa\n" +
            "kew0qhktnyHa6i6rft0QmfRW78JjfVFdjMeBNUJrC9Vmx1AQ3UxiEilmQd44Aaew\n" +
            "ucrsgvc5ifV173Jt7wIDAQAB";

    /**
     * Signs with MD5withRSA and returns the signature as Base64 text produced with Android's
     * DEFAULT flags, which insert line breaks.
     */
    public static String RSASignByMD5(byte[] data, String priK) throws Exception {
        byte[] keyBytes = decryptBASE64(priK);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
        PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
        Signature signature = Signature.getInstance(ALGORITHM_MD5WITHRSA, KEY_PROVIDER);
        signature.initSign(privateK);
        signature.update(data);
        return encryptBASE64(signature.sign());
    }

    /**
     * A signature that does not match returns false. Undecodable Base64 or a malformed key comes
     * out as an exception instead.
     */
    public static boolean RSAVerifyBySHA256(byte[] data, String signPubk, String sign) throws Exception {
        byte[] keyBytes = decryptBASE64(signPubk);
        X509EncodedKeySpec X509Key = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
        PublicKey publicK = keyFactory.generatePublic(X509Key);
        Signature signature = Signature.getInstance(ALGORITHM_SHA256WITHRSA, KEY_PROVIDER);
        signature.initVerify(publicK);
        signature.update(data);
        return signature.verify(decryptBASE64(sign));
    }

    /**
     * priK is parsed as an X.509 public key. PKCS#1 padding limits the input to the key size in
     * bytes minus 11, which is 117 bytes for a 1024-bit key.
     */
    public static byte[] encryptByPublicKey(byte[] encryptData, String priK) throws Exception {
        byte[] keyBytes = decryptBASE64(priK);
        X509EncodedKeySpec X509Key = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
        PublicKey publicK = keyFactory.generatePublic(X509Key);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, KEY_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, publicK);
        return cipher.doFinal(encryptData);
    }

    private static byte[] getByteFromFile(File file) throws Exception {
        InputStream in;
        // A null file yields null data.
        byte[] data = null;
        if (file != null) {
            in = new FileInputStream(file);
            // Sizes the array from file.length() and loops because a single read may return fewer
            // bytes than requested.
            int len = (int) file.length();
            if (len > Integer.MAX_VALUE)
                return null;
            data = new byte[len];
            int bytesRead = 0;
            while (bytesRead < len) {
                int b = in.read(data, bytesRead, len - bytesRead);
                if (b < 0) {
                    break;
                }
                bytesRead += b;
            }

            // If the stream ends before len bytes have been read, null is returned.
            if (bytesRead < len) {
                return null;
            }

            in.close();
        }
        return data;
    }


    /**
     * 判断公钥是否合法
     */
    public static boolean isPublicKeyValid(String signPubk) throws Exception {
        // Only InvalidKeySpecException maps to false. Base64 errors or a missing provider still
        // throw.
        byte[] keyBytes = decryptBASE64(signPubk);
        X509EncodedKeySpec X509Key = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
        try {
            keyFactory.generatePublic(X509Key);
        } catch (InvalidKeySpecException e) {
            return false;
        }
        return true;
    }

    public static boolean RSAVerifyBySHA256(File file, String signPubk, String sign) throws Exception {
        // Reads the whole file with getByteFromFile, then verifies those bytes exactly as the
        // byte-array overload does.
        return RSAVerifyBySHA256(getByteFromFile(file), signPubk, sign);
    }

    @SuppressLint("NewApi")
    public static byte[] decryptBASE64(String key) throws Exception {
        // Turns Base64 text into raw bytes and is used for every key and signature string in this
        // class.
        return Base64.decode(key, Base64.DEFAULT);
    }

    @SuppressLint("NewApi")
    public static String encryptBASE64(byte[] key) throws Exception {
        // Turns bytes into Base64 text with the DEFAULT flags; used for the output of
        // RSASignByMD5.
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    /**
     * Returns the embedded key constant unchanged, without parsing it.
     */
    public static String getGeneralPubKey() {
        return GENERAL_PUB_KEY;
    }
}
