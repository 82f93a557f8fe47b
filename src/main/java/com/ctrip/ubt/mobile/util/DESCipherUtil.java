/*
 * Encrypts and decrypts byte arrays with DES, using a key built once from the fixed password
 * string. The static initializer derives the key through a SecretKeyFactory and prepares one
 * encrypt Cipher and one decrypt Cipher that every caller shares. If a step throws, the error is
 * logged and the ciphers not yet set stay null. encrypt and decrypt return null for null or empty
 * input and for any exception, so callers get null instead of an error.
 */
package com.ctrip.ubt.mobile.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCipherUtil {

	private static final String PASSWORD = "PLACEHOLDER_DES_KEY";

	private static final String LOG_TAG = "UBTMobileAgent-" + DESCipherUtil.class.getSimpleName();

	private static SecureRandom random;

	private static DESKeySpec desKey;

	private static SecretKeyFactory keyFactory;

	private static SecretKey secureKey;

	private static Cipher encryptCipher;

	private static Cipher decryptCipher;

	//default ctor
	private DESCipherUtil() {
	}

	static {
		try {
			random = new SecureRandom();
			// DESKeySpec takes the first 8 bytes of the password, encoded in the platform default
			// charset, and throws InvalidKeyException if there are fewer than 8.
			desKey = new DESKeySpec(PASSWORD.getBytes());

			keyFactory = SecretKeyFactory.getInstance("DES");
			secureKey = keyFactory.generateSecret(desKey);

			encryptCipher = Cipher.getInstance("DES");
			decryptCipher = Cipher.getInstance("DES");

			encryptCipher.init(Cipher.ENCRYPT_MODE, secureKey, random);
			decryptCipher.init(Cipher.DECRYPT_MODE, secureKey, random);
		} catch (InvalidKeyException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (InvalidKeySpecException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
		}
	}

	public static byte[] decrypt(byte bytes[]) {
		if (bytes == null || bytes.length < 1) {
			return null;
		}
		try {
			// A ciphertext whose length is not a multiple of the 8-byte DES block fails with
			// IllegalBlockSizeException. A wrong key or corrupt data usually gives
			// BadPaddingException. Both return null.
			return decryptCipher.doFinal(bytes);
		} catch (IllegalBlockSizeException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		} catch (BadPaddingException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		} catch (Exception e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		}
	}

	public static byte[] encrypt(byte bytes[]) {
		if (bytes == null || bytes.length < 1) {
			return null;
		}

		try {
			return encryptCipher.doFinal(bytes);
		} catch (IllegalBlockSizeException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		} catch (BadPaddingException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		} catch (Exception e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			return null;
		}
	}
}
