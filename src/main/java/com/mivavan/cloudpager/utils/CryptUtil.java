/*
 * Wraps JCA ciphers for account data: PBKDF2 hashing and password-based encryption, AES with raw
 * key bytes, RSA keys in PKCS#1 form, and Base64 without line wrapping. The AES methods and
 * file-name helpers treat a null or empty key as no encryption and pass data through. Callers can
 * therefore use one path whether or not a key exists. The password-based methods look up the "BC"
 * provider by name, so it must be registered with Security before they run.
 */
package com.mivavan.cloudpager.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

public class CryptUtil {

	public static class PBKDF2 {

		/**
		 * Derives 64 bytes (64 * 8 = 512 bits) from password and salt with HMAC-SHA1. The same
		 * password, salt and count always give the same bytes, which validate relies on.
		 */
		public static byte[] hash(String rawPassword, int iterations, byte[] salt)
				throws NoSuchAlgorithmException, InvalidKeySpecException {

			PBEKeySpec spec = new PBEKeySpec(rawPassword.toCharArray(), salt,
					iterations, 64 * 8);
			SecretKeyFactory skf = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");

			return skf.generateSecret(spec).getEncoded();
		}
		
		public static byte[] encrypt(String password, byte[] rawData, int iterations, byte[] salt) throws java.security.InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			// The key comes from password, salt and iteration count, so decrypt must receive the
			// same three values to reverse the result.
			String algorithm = "PBEWithMD5AndDES";
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, java.security.Security.getProvider("BC"));
			PBEKeySpec keyspec = new PBEKeySpec(password.toCharArray(), salt, iterations, 64 * 8);
			SecretKey key = factory.generateSecret(keyspec);
			Cipher cipher = Cipher.getInstance(algorithm, java.security.Security.getProvider("BC"));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(rawData);
		}

		public static byte[] decrypt(String password, byte[] encryptedData, int iterations, byte[] salt) throws java.security.InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			// Mirror of encrypt. A wrong password or salt typically surfaces as
			// BadPaddingException from doFinal.
			String algorithm = "PBEWithMD5AndDES";
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, java.security.Security.getProvider("BC"));
			PBEKeySpec keyspec = new PBEKeySpec(password.toCharArray(), salt,
					iterations, 64 * 8);
			SecretKey key = factory.generateSecret(keyspec);
			Cipher cipher = Cipher.getInstance(algorithm, java.security.Security.getProvider("BC"));
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(encryptedData);
		}

		public static boolean validate(String rawPassword, byte[] hash,
				int iterations, byte[] salt) throws NoSuchAlgorithmException,
				InvalidKeySpecException {
			byte[] testHash = hash(rawPassword, iterations, salt);

			// constant-time comparison
			int diff = hash.length ^ testHash.length;
			// Lengths are XORed into diff first: a 32-byte hash against a 64-byte one gives 32 ^
			// 64 = 96 and fails even if the prefix matches. The loop then stops at the shorter
			// array.
			for (int i = 0; i < hash.length && i < testHash.length; i++) {
				diff |= hash[i] ^ testHash[i];
			}

			return diff == 0;
		}
	}

	public static byte[] generateSalt() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		// Returns 24 fresh random bytes; AES.generateKey also uses them as a seed.
		final int ivSize = 24;
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[ivSize];
		random.nextBytes(salt);

		return salt;
	}

	public static class AES {

		public static void decryptStream(byte[] aes_key, InputStream input,
				OutputStream output) {
			try {
				int numRead = 0;
				byte buf[] = new byte[1024 * 5];
				// With no key, input is copied through unchanged in 5120-byte chunks, so
				// unencrypted streams use the same call.
				if (aes_key == null || aes_key.length == 0) {
					while (numRead != -1) {
						numRead = input.read(buf);
						if (numRead > 0)
							output.write(buf, 0, numRead);
					}
					output.flush();
				} else {
					Cipher cipher;
					boolean init = false;
					CipherOutputStream cos = null;
					try {
						cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

						cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key,
								"AES"));
						// Bytes written to the CipherOutputStream reach output decrypted. The
						// final padded block is only processed on close, which the finally block
						// performs even after a read failure; closing also closes the caller's
						// output.
						while (numRead != -1) {
							if (!init) {
								cos = new CipherOutputStream(output, cipher);
								init = true;
							}

							numRead = input.read(buf);
							if (numRead > 0)
								cos.write(buf, 0, numRead);
						}
					} finally {
						if (cos != null) {
							cos.flush();
							cos.close();
						}
					}
				}
			} catch (Throwable undeclared) {
				// Checked exceptions such as IOException or an invalid key escape unwrapped,
				// although the method declares none.
				throw rethrow(undeclared);
			}
		}

		public static SecretKey generateKey() throws NoSuchAlgorithmException,
				NoSuchProviderException {
			// Generate a 256-bit key
			final int outputKeyLength = 256;
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.setSeed(CryptUtil.generateSalt());
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(outputKeyLength, secureRandom);
			return keyGenerator.generateKey();
		}

		public static byte[] encrypt(byte[] aes_key, byte[] rawData)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {
			// A null or empty key returns the input array itself.
			if (aes_key == null || aes_key.length == 0)
				return rawData;

			Cipher cipher;

			cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

			// PKCS7 padding rounds output up to the next 16-byte block: 20 bytes encrypt to 32,
			// and an exact 16 also becomes 32.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key, "AES"));

			return cipher.doFinal(rawData);
		}

		public static byte[] decrypt(byte[] aes_key, byte[] encrypted)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {

			// Empty input is returned before any cipher is built, since padded ciphertext is never
			// zero bytes long.
			if (encrypted.length == 0
					|| aes_key == null || aes_key.length == 0) {
				return encrypted;
			}

			Cipher cipher;
			cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key, "AES"));
			return cipher.doFinal(encrypted);
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	public static class RSA {
		public static byte[] convertRSAprivateToPCKS1Format(
				RSAPrivateCrtKey privateKey) throws IOException {
			// Rebuilds the PKCS#1 RSAPrivateKey structure from all eight CRT values of the key and
			// returns its ASN.1 encoding, the format getPrivateKeyFromPCKS1 parses.
			RSAPrivateKey pkInfo = new RSAPrivateKey(privateKey.getModulus(),
					privateKey.getPublicExponent(),
					privateKey.getPrivateExponent(), privateKey.getPrimeP(),
					privateKey.getPrimeQ(), privateKey.getPrimeExponentP(),
					privateKey.getPrimeExponentQ(),
					privateKey.getCrtCoefficient());
			ASN1Primitive primitive = pkInfo.toASN1Primitive();
			return primitive.getEncoded();
		}

		public static PrivateKey getPrivateKeyFromPCKS1(byte[] data)
				throws IOException, NoSuchAlgorithmException,
				InvalidKeySpecException {
			ASN1Primitive asn1Primitive = ASN1Primitive.fromByteArray(data);
			RSAPrivateKey asn1 = RSAPrivateKey.getInstance(asn1Primitive);
			// Only the modulus and private exponent go into the spec. The returned key therefore
			// lacks the CRT values and cannot be passed back to convertRSAprivateToPCKS1Format,
			// which needs an RSAPrivateCrtKey.
			RSAPrivateKeySpec ks = new RSAPrivateKeySpec(asn1.getModulus(),
					asn1.getPrivateExponent());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePrivate(ks);
		}

		public static byte[] encrypt(PublicKey key, byte[] rawData)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {
			Cipher cipher;
			// PKCS#1 v1.5 padding limits input to the key size in bytes minus 11, e.g. 256 - 11 =
			// 245 bytes for the 2048-bit keys from generateKey.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			return cipher.doFinal(rawData);
		}

		public static byte[] getPublicKeySpec(PublicKey publicKey)
				throws NoSuchAlgorithmException, InvalidKeySpecException {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Yields the X.509 SubjectPublicKeyInfo bytes, the form X509EncodedKeySpec accepts to
			// rebuild the key.
			X509EncodedKeySpec spec = factory.getKeySpec(publicKey,
					X509EncodedKeySpec.class);
			return spec.getEncoded();
		}

		public static byte[] decrypt(PrivateKey privateKey, byte[] encrypted)
				throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {
			Cipher cipher;
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			return cipher.doFinal(encrypted);
		}

		public static KeyPair generateKey() throws NoSuchAlgorithmException {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

			// Length of the number of bits in the RSA key
			final int keyLength = 2048;
			keyGen.initialize(keyLength);
			return keyGen.generateKeyPair();
		}
	}

	public static class BASE64Helper {
		public static byte[] decode(String data) {
			// NO_WRAP keeps output on one line with no trailing newline, so encoded strings fit
			// directly into JSON or names.
			return Base64.decode(data, Base64.NO_WRAP);
		}

		public static byte[] encode(byte[] data) {
			return Base64.encode(data, Base64.NO_WRAP);
		}

		public static String encodeToString(byte[] data) {
			return Base64.encodeToString(data, Base64.NO_WRAP);
		}

		public static String decodeToString(byte[] data) {
			// Decoded bytes are turned into text with the platform default charset.
			return new String(Base64.decode(data, Base64.NO_WRAP));
		}
		
		public static String encodeFileName(String fileName, byte[] aes_key){
			if(aes_key == null || aes_key.length == 0) return fileName;
			try {
				// The name is AES-encrypted, then Base64-encoded. Because the Base64 alphabet can
				// produce the separator character, each separator is replaced by five underscores
				// so the result stays a single name. Any failure leaves the name unchanged.
				byte[] encryptedName = AES.encrypt(aes_key, fileName.getBytes());
				encryptedName = BASE64Helper.encodeToString(encryptedName).getBytes();
				fileName = new String(encryptedName);
				fileName = fileName.replaceAll(File.separator, "_____");
			} catch (Throwable e) {
			}
			return fileName;
		}
		
		public static String decodeFileName(String fileName, byte[] aes_key){
			if(aes_key == null || aes_key.length == 0) return fileName;
			try {
				// Reverses encodeFileName step by step: underscores back to separators, Base64
				// decode, then AES decrypt. Exceptions are swallowed, and the name is returned as
				// last assigned before the failing step.
				fileName = fileName.replaceAll("_____", File.separator);
				byte[] encryptedName = BASE64Helper.decode(fileName);
				encryptedName = AES.decrypt(aes_key, encryptedName);
				fileName = new String(encryptedName);
			} catch (Throwable e) {
			}
			return fileName;
		}
		
	}

}
