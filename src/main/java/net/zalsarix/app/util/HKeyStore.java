/*
 * Keeps one RSA key pair in the Android keystore, named by the app package name, and uses it to
 * turn strings into Base64 ciphertext and back. createKeysIfNeeded loads the keystore, generates
 * the pair on first use and caches the loaded store in a static field. encrypt and decrypt both
 * call it first and then look up the entry by the same alias. encrypt uses the public key from the
 * entry's certificate and decrypt uses the private key, with the same RSA/ECB/PKCS1Padding
 * transformation on both sides.
 */
package net.zalsarix.app.util;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import net.zalsarix.app.App;

public class HKeyStore {

	private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
	private static final String TAG = "HKeyStore";
	/**
	 * Must match the block mode and padding declared in the key spec below, because the keystore
	 * lets the key be used only with the modes it was created for.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	/**
	 * Kept once it is loaded and holds the key, and reused by every later call.
	 */
	private static KeyStore keyStore = null;


	/**
	 * Synchronized so two first callers cannot both generate a pair; after one success, every call
	 * returns the cached store without loading the keystore again.
	 */
	public static synchronized KeyStore createKeysIfNeeded() throws
			NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			KeyStoreException, CertificateException, IOException {
		if (keyStore != null) {
			Log.v(TAG, "createKeysIfNeeded, get cached keyStore");
			return keyStore;
		}

		KeyStore loadedKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
		// The Android keystore takes no stream or password; load(null) just makes its entries
		// available.
		loadedKeyStore.load(null);
		String alias = getAlias();
		// Create new key if needed
		if (loadedKeyStore.containsAlias(alias)) {
			Log.v(TAG, "createKeysIfNeeded, alias already exists");
			return keyStore = loadedKeyStore;
		}

		Log.v(TAG, "createKeysIfNeeded, generate key store key pair...");
		// Create a start and end time, for the validity range of the key pair that's about to be
		// generated.
		Calendar start = new GregorianCalendar();
		Calendar end = new GregorianCalendar();
		end.add(Calendar.YEAR, 99);
		// Initialize a KeyPair generator using RSA and the AndroidKeyStore.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
		AlgorithmParameterSpec spec;
		// Before Android M only KeyPairGeneratorSpec exists. From M on, KeyGenParameterSpec must
		// list the purposes, block mode and padding that encrypt and decrypt will use, or cipher
		// init fails.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			spec = new KeyPairGeneratorSpec.Builder(App.getAppContext())
					.setAlias(alias)
					.setSubject(new X500Principal("CN=" + alias))
					.setSerialNumber(BigInteger.valueOf(1337))
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
		} else {
			spec = new KeyGenParameterSpec.Builder(
					alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setCertificateSubject(new X500Principal("CN=" + alias))
					.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.setCertificateNotBefore(start.getTime())
					.setCertificateNotAfter(end.getTime())
					.build();
		}
		kpg.initialize(spec);
		// The generated pair is stored in the keystore under the alias, which is why the return
		// value is dropped; later calls read it back by alias.
		kpg.generateKeyPair();
		return keyStore = loadedKeyStore;
	}

	public static String encrypt(String input) throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			KeyStoreException, IOException, UnrecoverableEntryException, NoSuchPaddingException,
			InvalidKeyException {
		Log.v(TAG, "encrypt");
		if (input == null) return null;
		KeyStore keyStore = createKeysIfNeeded();
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
				keyStore.getEntry(getAlias(), null);
		// Encryption needs only the public half, taken from the certificate the keystore created
		// together with the pair.
		PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
		// Encrypt the text
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		CipherOutputStream cipherOutputStream = new CipherOutputStream(
				outputStream, cipher);
		cipherOutputStream.write(input.getBytes(StandardCharsets.UTF_8));
		// close runs the final cipher step and writes the RSA block, so the output array must be
		// read only after it.
		cipherOutputStream.close();
		byte [] vals = outputStream.toByteArray();
		// Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
		String result = Base64.encodeToString(vals, Base64.DEFAULT);
		Log.v(TAG, "encrypt, result: " + result);
		return result;
	}

	public static String decrypt(String input) throws
			CertificateException, NoSuchAlgorithmException, KeyStoreException,
			NoSuchProviderException, InvalidAlgorithmParameterException, IOException,
			UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
		Log.v(TAG, "decrypt: " + input);
		// Null or empty input is handed back as is, so an empty stored string decrypts to empty
		// without touching the key.
		if (input == null || "".equals(input)) return input;
		KeyStore keyStore = createKeysIfNeeded();
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
				keyStore.getEntry(getAlias(), null);
		PrivateKey privateKey = privateKeyEntry.getPrivateKey();
		// Decrypt the text
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		CipherInputStream cipherInputStream = new CipherInputStream(
				new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT)), cipher);
		ArrayList<Byte> values = new ArrayList<>();
		int nextByte;
		// Reads the plaintext one byte at a time into a list because its length is not known in
		// advance; the cast keeps the low 8 bits of each 0 to 255 value.
		while ((nextByte = cipherInputStream.read()) != -1) {
			values.add((byte)nextByte);
		}
		byte[] bytes = new byte[values.size()];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = values.get(i);
		}
		return new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
	}

	private static String getAlias() {
		return App.getAppContext().getPackageName();
	}
}
