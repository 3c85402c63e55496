/*
 * Builds javax.crypto Cipher objects for password-based encryption. Both factories pass the same
 * algorithm name, class salt and iteration count to one shared builder, so a decryptor made from a
 * pass phrase undoes an encryptor made from that same phrase. On any failure the factories return
 * null instead of throwing.
 */
package com.ixlator.android.vizmangalib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {
	
	private static final String TAG = PbeCipher.class.getSimpleName();
	
	// placeholder: supply the real 8-byte salt
	private static final byte[] SALT = {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};

	/**
	 * Every exception is swallowed, including the NullPointerException from a null pass phrase, so
	 * callers must check the result for null.
	 */
	public static Cipher createEncryptor(String passPhrase) {
		Cipher cipher = null;
		// Must match the count in createDecryptor, or the derived keys will not agree.
		int count = 10;
		try {
            cipher = createCipher(passPhrase, "PBEWITHSHA-256AND256BITAES-CBC-BC", count, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
        	cipher = null;
        }
		return cipher;
	}

	private static Cipher createCipher(String passPhrase, String algorithm,
			int count, int mode) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		// The salt and count are given both to the key spec here and to the parameter spec passed
		// to init.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, count, 32);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
		SecretKey secretKey = factory.generateSecret(pbeKeySpec);

		PBEParameterSpec spec = new PBEParameterSpec(SALT, count);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, secretKey, spec);
		return cipher;
	}

	/**
	 * Mirror of createEncryptor in decrypt mode; it also returns null on failure.
	 */
	public static Cipher createDecryptor(String passPhrase) {
		Cipher cipher = null;
		int count = 10;
		try {
            cipher = createCipher(passPhrase, "PBEWITHSHA-256AND256BITAES-CBC-BC", count, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
        	cipher = null;
        }
		return cipher;
	}
}
