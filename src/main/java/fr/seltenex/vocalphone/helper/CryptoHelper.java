/*
 * Encrypts and decrypts strings with AES in CBC mode and packages the result as Base64 text. Both
 * directions derive the key from the same passphrase field and salt through PBKDF2, so
 * exchangeEncrypt output can be read back by exchangeDecrypt. A fresh random IV is drawn for every
 * encryption and carried inside the output, so the same input encrypts differently each time.
 */
package fr.seltenex.vocalphone.helper;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Shared by every key derivation, so the same passphrase always yields the same key.
	 */
	private static byte[] salt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static String EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

	// Output layout: 4-byte IV length, IV, cipher text; Base64 encoded
	public static String exchangeEncrypt(String clear) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException,
							BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, IOException {		

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

		SecureRandom random = new SecureRandom();

		byte[] clearTextBytes = clear.getBytes();
		// AES has a 16-byte block, so the IV is 16 bytes. For a 2-byte input such as "hi", the
		// padded cipher text is 16 bytes and the packed output is 4 + 16 + 16 = 36 bytes before
		// Base64.
		int ivLenght = cipher.getBlockSize();

		byte[] ivBuffer = new byte[ivLenght];
		random.nextBytes(ivBuffer);

		AlgorithmParameterSpec ivParams = new IvParameterSpec(ivBuffer);

		cipher.init(Cipher.ENCRYPT_MODE, generateKey(EncryptionKey), ivParams);
		byte[] encrypted = cipher.doFinal(clearTextBytes);
		
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(ivLenght);
        outputBuffer.write(b.array(), 0, 4);
        outputBuffer.write(ivBuffer);
        outputBuffer.write(encrypted);

		return Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
	}

	public static String exchangeDecrypt(String cipherText, String secret) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException, InvalidKeyException {
		byte[] encryptedBuffer = Base64.decode(cipherText, Base64.DEFAULT);
        ByteArrayInputStream inputBuffer = new ByteArrayInputStream(encryptedBuffer);

        byte[] lengthArray = new byte[4];
        inputBuffer.read(lengthArray);
        ByteBuffer bb = ByteBuffer.wrap(lengthArray);

		// The length prefix is read big-endian, matching ByteBuffer's default order on the encrypt
		// side; every byte after the IV is treated as cipher text.
		int ivLenght = bb.getInt();
        byte[] ivBuffer = new byte[ivLenght];
		inputBuffer.read(ivBuffer);

        byte[] encryptedBuffer2 = new byte[encryptedBuffer.length-ivLenght-4];
		inputBuffer.read(encryptedBuffer2);

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		AlgorithmParameterSpec ivParams = new IvParameterSpec(ivBuffer);

		cipher.init(Cipher.DECRYPT_MODE, generateKey(EncryptionKey), ivParams);
		byte[] clearText = cipher.doFinal(encryptedBuffer2);
		String message = new String(clearText);
		return message;
	}

	private static SecretKeySpec generateKey(String pass) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKey key = null;

		// PBKDF2 with HMAC-SHA1, 1318 iterations and a 256-bit output, used directly as an AES-256
		// key and recomputed on every call.
		PBEKeySpec keySpec = new PBEKeySpec( pass.toCharArray( ), salt, 1318, 256 );
		SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
		key = factory.generateSecret( keySpec );

		SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(),"AES");

		return skeySpec;
	}
}
