/*
 * Keeps one RSA entry in the Android keystore under a fixed alias and uses it to turn strings into
 * Base64 ciphertext and back. The singleton's constructor looks the private key up, calls
 * createNewKeys when it is absent, looks again, and reads the public key from the entry's
 * certificate only when a private key was found. encryptString uses the public key and
 * decryptString the private key, both with RSA/ECB/PKCS1Padding. With no private key loaded, both
 * methods hand their input back unchanged.
 */
package tordevik.com.android.Bhadrata;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class TaalamUtils {
	private static final String TAG = TaalamUtils.class.getSimpleName();

	/**
	 * Both stay null when any lookup fails; encrypt and decrypt test privateKey alone to choose
	 * pass-through.
	 */
	private PrivateKey privateKey;
	private PublicKey publicKey;

	private static TaalamUtils instance;

	/**
	 * Created lazily on first call; the Context from that first call is the one used for key
	 * setup, and later contexts are ignored.
	 */
	public static TaalamUtils getInstance(Context context) {
		if (instance == null) {
			instance = new TaalamUtils(context);
		}
		return instance;
	}

	private TaalamUtils(final Context context) {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// An AndroidKeyStore must be loaded before it can be queried; it takes no stream or
			// password.
			keyStore.load(null);
			privateKey = (PrivateKey) keyStore.getKey("tordevik_key_alias", null);
			if (privateKey == null) {
				createNewKeys(keyStore,context);
				// Second lookup picks up whatever createNewKeys left under the alias; it can still
				// be null, and then publicKey stays null too.
				privateKey = (PrivateKey) keyStore.getKey("tordevik_key_alias", null);
			}
			if (privateKey!=null) {
				Certificate certificate = keyStore.getCertificate("tordevik_key_alias");
				publicKey = certificate.getPublicKey();
			}
		} catch (Exception e) {
			// Keystore failures are only printed, leaving null keys so both string methods pass
			// text through.
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the alias already exists. Otherwise it builds a validity window from now
	 * to one year later and initialises an RSA generator in AndroidKeyStore, using
	 * KeyGenParameterSpec on API 23 and later, or the Context-based KeyPairGeneratorSpec on older
	 * releases.
	 */
	public static void createNewKeys(KeyStore keyStore, Context context) {
		String alias = "tordevik_key_alias";
		try {
			if (!keyStore.containsAlias(alias)) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 1);
				Date startDate = start.getTime();
				Date endDate = end.getTime();
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				KeyGenParameterSpec parameterSpec;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					parameterSpec = new KeyGenParameterSpec.Builder(
							alias,
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
					).setDigests(KeyProperties.DIGEST_SHA256)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
							.setCertificateSubject(new X500Principal("CN=" + alias))
							.setCertificateSerialNumber(BigInteger.TEN)
							.setCertificateNotBefore(startDate)
							.setCertificateNotAfter(endDate)
							.build();
					keyPairGenerator.initialize(parameterSpec);
				} else {
					keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(context)
							.setAlias(alias)
							.setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
							.setSerialNumber(BigInteger.ONE)
							.setStartDate(startDate)
							.setEndDate(endDate)
							.build());
				}
				keyPairGenerator.generateKeyPair();
			}
		} catch (Exception e) {
			// Failures are logged and shown as a short toast with the exception message; nothing
			// reaches the caller.
			Log.e(TAG, Log.getStackTraceString(e));
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the entry under the given alias; keystore errors are only printed.
	 */
	public static void deleteKey(final String alias) {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry(alias);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the input untouched when no key is loaded or the text is empty, null on any
	 * exception, and otherwise the Base64 of the RSA ciphertext of the UTF-8 bytes.
	 */
	public String encryptString(final Context context, final String alias, String initialText) {
		try {
			if (privateKey == null || initialText.isEmpty()) {
				return initialText;
			}
			Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			input.init(Cipher.ENCRYPT_MODE, publicKey);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
			cipherOutputStream.write(initialText.getBytes("UTF-8"));
			// Closing the stream runs the final cipher step, so outputStream holds the ciphertext
			// only after close.
			cipherOutputStream.close();
			byte[] vals = outputStream.toByteArray();
			// Base64.DEFAULT inserts line breaks; decryptString decodes with the same flag.
			return android.util.Base64.encodeToString(vals,android.util.Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Reverses encryptString by Base64-decoding, decrypting with the private key and reading the
	 * result as UTF-8. Returns the input when no key is loaded, and null on any exception, such as
	 * text that is not Base64 or was not made with this key pair.
	 */
	public String decryptString(final Context context, final String alias, String cipherText) {
		try {
			if (privateKey == null) {
				return cipherText;
			}
			Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			output.init(Cipher.DECRYPT_MODE, privateKey);
			CipherInputStream cipherInputStream = new CipherInputStream(
					new ByteArrayInputStream(android.util.Base64.decode(cipherText, android.util.Base64.DEFAULT)), output);
			ArrayList<Byte> values = new ArrayList<>();
			int nextByte;
			// Reads one byte at a time until end of stream; the boxed list is then copied into a
			// plain array for the String constructor.
			while ((nextByte = cipherInputStream.read()) != -1) {
				values.add((byte) nextByte);
			}
			byte[] bytes = new byte[values.size()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = values.get(i).byteValue();
			}
			return new String(bytes, 0, bytes.length, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;
	}

}
