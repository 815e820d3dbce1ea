package com.elbedor.android.lib.common.helpers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the tracking events sent to the hub. The scheme: AES-128 in CBC mode with PKCS#5
 * padding; the key is the first 16 bytes of the SHA-256 of {@link #PASSPHRASE}'s UTF-8 bytes; a
 * random 16-byte IV is written in front of the cipher text. The server decrypts with the same
 * passphrase.
 */
public final class CryptorHelper {

	/** Shared with the server; the real app's key is not part of the code. */
	private static final String PASSPHRASE = "elbedor-hub-events";

	/**
	 * One shared generator. Each call takes a fresh IV, so equal texts give different outputs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptorHelper() {
	}

	/** Returns IV followed by the cipher text of the string's UTF-8 bytes. */
	public static byte[] encrypt(String plainText) {
		try {
			// 16 bytes, the AES block size, which CBC requires as the IV length.
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// copyOf pads with zeros and arraycopy fills the tail. Example: a 5-byte text pads to
			// one 16-byte block, giving 16 + 16 = 32 bytes.
			byte[] result = Arrays.copyOf(iv, iv.length + cipherText.length);
			System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
			return result;
		} catch (GeneralSecurityException e) {
			// AES/CBC and SHA-256 are on every platform, so this does not happen.
			throw new IllegalStateException("AES encryption not available", e);
		}
	}

	/**
	 * Derived again on every call; the first 16 of SHA-256's 32 bytes give an AES-128 key.
	 */
	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
