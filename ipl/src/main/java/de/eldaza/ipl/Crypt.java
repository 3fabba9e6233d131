/*
 * Encrypts and decrypts short texts with one password-based DES key that all callers share. init
 * must run first: it builds the key and the salt-and-iteration parameters, and each later encrypt
 * or decrypt call makes a fresh Cipher from them. Cipher text is the Base64 form of the encrypted
 * UTF-8 bytes. Every method is synchronized because init replaces the static state that the other
 * methods read.
 */
package de.eldaza.ipl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

// The password cipher: password-based DES, the cipher text in Base64.
public class Crypt
{
	static final String algorithm = "PBEWithMD5AndDES";
	public static byte[] salt = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, 0x32, 0x56, 0x35, (byte) 0xE3, 0x03 };
	static SecretKey key;
	static PBEParameterSpec parameters;

	public static synchronized void init(char[] password, byte[] salt, int iterations)
	{
		try
		{
			key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
			parameters = new PBEParameterSpec(salt, iterations);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String encrypt(String text)
	{
		try
		{
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Returns null for a text that this key did not encrypt.
	public static synchronized String decrypt(String text)
	{
		try
		{
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			return null;
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, key, parameters);
		return cipher;
	}
}
