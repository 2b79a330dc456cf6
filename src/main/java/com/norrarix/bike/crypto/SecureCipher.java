/*
 * Encrypts and decrypts bytes with javax.crypto through a Builder that holds the key, algorithm,
 * transformation and optional IV. Every Builder encrypt or decrypt call builds a fresh
 * SecureCipher from the Builder's fields at that moment, so the setters must be called first.
 * Builder.encrypt zero-fills the input to a multiple of 16 bytes, and decrypt returns those filler
 * bytes untouched. The static encryptString and decryptString pair instead uses JNCryptor with a
 * password and Base64, and decryptString undoes the string layout that encryptString produces.
 */
package com.norrarix.bike.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class SecureCipher {

	public static final String logTag = "SecureCipher";

	/**
	 * Sixteen bytes, the same block size that padToBlock rounds to.
	 */
	public static final byte[] zeroIv = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// placeholder key
	public final static byte[] defaultKey = { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	private byte[] ivBytes;
	private byte[] key;
	private String algorithm;
	private String transformation;

	private SecretKeySpec keySpec;
	private IvParameterSpec iv = null;

	/**
	 * SecretKeySpec rejects a null or empty key with IllegalArgumentException, so the Builder
	 * needs a key before any encrypt or decrypt. iv stays null when no IV was set, and that null
	 * is passed on to Cipher.init.
	 */
	private SecureCipher(Builder builder) {

		key = builder.key;
		algorithm = builder.algorithm;
		transformation = builder.transformation;
		ivBytes = builder.iv;

		keySpec = new SecretKeySpec(key, algorithm);
		if (ivBytes != null)
			iv = new IvParameterSpec(ivBytes);
	}

	@SuppressLint("TrulyRandom")
	public static String encryptString(String data) {
		JNCryptor crypto = new AES256JNCryptor();
		byte[] encryptedBytes = null;

		try {
			// getBytes uses the platform default charset, and decryptString rebuilds the text with
			// the same default, so both ends must share it.
			encryptedBytes = crypto.encryptData(data.getBytes(),
					"PLACEHOLDER_PASS".toCharArray());
		} catch (CryptorException e1) {
			e1.printStackTrace();
		}
		String encryptedStringData = Base64.encodeToString(encryptedBytes,
				Base64.DEFAULT);
		// the password is embedded after the first four characters
		encryptedStringData = (encryptedStringData.substring(0, 4))
				+ "PLACEHOLDER_PASS" + encryptedStringData.substring(4);
		return encryptedStringData;
	}

	/**
	 * Any failure, from an unknown transformation to a wrong key length, is printed and becomes a
	 * null result.
	 */
	private byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String decryptString(String data) {
		byte[] decryptedBytes = null;
		JNCryptor crypto = new AES256JNCryptor();
		try {

			// Characters 4 to 19 are read as the password and cut out, which leaves the Base64
			// text encryptString produced. Input shorter than 20 characters throws
			// StringIndexOutOfBoundsException, and it is not caught here.
			String key = data.substring(4, 20);
			data = (data.substring(0, 4) + data.substring(20));
			decryptedBytes = crypto.decryptData(Base64.decode(data, Base64.DEFAULT),
					key.toCharArray());
		} catch (CryptorException e1) {
			e1.printStackTrace();
		}

		// Null when the cryptor rejected the data.
		return decryptedBytes == null ? null : new String(decryptedBytes);

	}

	private byte[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static class Builder {
		private byte[] key;
		private String algorithm;
		private String transformation;
		private byte[] iv;

		public Builder(byte[] pKey) {
			key = pKey;
		}

		public Builder setAlgorithm(String algo) {
			algorithm = algo;
			return this;
		}

		public Builder setIv(byte[] pIv) {
			iv = pIv;
			return this;
		}

		public Builder setTransformation(String transformation) {
			this.transformation = transformation;
			return this;
		}

		/**
		 * The fill bytes are zero because a new Java array starts zeroed. A 20-byte input gives
		 * padNumber 12 and a 32-byte copy, while a 16-byte or empty input is returned as the same
		 * array.
		 */
		protected byte[] padToBlock(byte[] data) {
			if (data.length % 16 == 0)
				return data;

			int padNumber = 16 - (data.length % 16);
			byte[] modData = new byte[data.length + padNumber];
			System.arraycopy(data, 0, modData, 0, data.length);
			return modData;
		}

		protected byte[] getPaddedBytes(String data) {
			byte[] dataToProcess = data.getBytes();

			return padToBlock(dataToProcess);
		}

		public byte[] encrypt(byte[] data) {
			SecureCipher sc = new SecureCipher(this);
			return sc.encrypt(padToBlock(data));
		}

		public byte[] encrypt(String data) {
			SecureCipher sc = new SecureCipher(this);
			return sc.encrypt(getPaddedBytes(data));
		}

		/**
		 * No padding is removed here, so decrypted output of encrypt keeps its trailing zeros.
		 */
		public byte[] decrypt(byte[] data) {
			SecureCipher sc = new SecureCipher(this);
			return sc.decrypt(data);
		}
	}
}
