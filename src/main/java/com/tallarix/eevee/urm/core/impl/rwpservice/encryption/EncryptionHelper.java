package com.tallarix.eevee.urm.core.impl.rwpservice.encryption;

import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.WebResponse;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the Diffie-Hellman key exchange with the RPM and parses its webservice responses. It also handles decrypting responses from the RPM.
 *
 */
public class EncryptionHelper {

	private static Logger logger = LoggerFactory.getLogger(EncryptionHelper.class);
	/**
	 * Created once and shared by all callers for the life of the JVM.
	 */
	private static String guid = null;
	
	/**
	 * Parses results from request to RPM and swaps them out with decrypted payloads.
	 * @param webserviceResponse response holding the encrypted message and its iv
	 * @param secretKey base64 encoded AES key
	 * @return the decrypted response, the unchanged response if it failed, or null on error
	 */
	public static <T> IWebServiceResponse<T> parseResults(IWebServiceResponse<HashMap<String, Object>> webserviceResponse, String secretKey) {
		try {
			// Failures pass through unchanged; the cast requires a WebResponse instance.
			if (!webserviceResponse.success())
				return (WebResponse<T>) webserviceResponse;

			HashMap<String, Object> payloadMap = webserviceResponse.getPayLoad();
			// The payload must hold Base64 strings under "message" and "iv".
			String encryptedMessage = (String) payloadMap.get("message");
			String iv = (String) payloadMap.get("iv");

			// decrypt returns null on failure, which gives an unsuccessful response.
			String plaintext = decrypt(encryptedMessage, iv, secretKey);
			if (plaintext == null)
				return new WebResponse<T>(false, null);
			
			// Wrapping lets a decrypted array or scalar parse as a map: [1,2] becomes
			// {"object":[1,2]}.
			plaintext = "{\"object\":" + plaintext + "}";

			Map<String, Object> payload = JsonParserUtils.getDefault().jsonToMap(plaintext);

			T resultObj = (T) payload.get("object");

			return new WebResponse<T>(webserviceResponse.success(), resultObj);
		} catch (Exception e) {
			logger.error("Parsing encrypted results failed.", e);
			// Callers must handle null instead of an exception.
			return null;
		}
	}

	/**
	 * Gets the public key for the key exchange by initializing a keyagreement and
	 * getting its public key
	 * 
	 * @return Diffie-Hellman public key encoded as base64
	 * @throws Exception
	 */
	public static String getPublicKey(KeyAgreement keyAgreement) throws Exception {

		// Each call makes a new key pair. The same KeyAgreement must then go to generateSecretkey,
		// because only it holds the private key.
		KeyPairGenerator dbGen = KeyPairGenerator.getInstance("DH");
		DHParameterSpec param = new DHParameterSpec(KeyExchangeConstants.p2048, KeyExchangeConstants.g2048);
		dbGen.initialize(param);
		KeyPair dbKeyPair = dbGen.generateKeyPair();

		keyAgreement.init(dbKeyPair.getPrivate());

		DHPublicKey publicKey = (DHPublicKey) dbKeyPair.getPublic();

		// toByteArray is signed big-endian and may add a leading zero byte; generateSecretkey
		// reads peer keys in the same format.
		byte[] publicKeyBytes = publicKey.getY().toByteArray();

		return Base64.getEncoder().encodeToString(publicKeyBytes);
	}

	/**
	 * Generate the key(AES) using DH
	 * 
	 * @param rpmKey       rpm public key
	 * @param keyAgreement initialized DH key agreement
	 * @return Secret key with encoded to string
	 * @throws Exception
	 */
	public static String generateSecretkey(String rpmKey, KeyAgreement keyAgreement) throws Exception {

		// Read as signed, so the peer key needs a leading zero byte when its top bit is set.
		BigInteger serverPublicKeyBigInt = new BigInteger(Base64.getDecoder().decode(rpmKey));

		DHPublicKeySpec spec = new DHPublicKeySpec(serverPublicKeyBigInt, KeyExchangeConstants.p2048,
				KeyExchangeConstants.g2048);

		PublicKey rpmPublicKey = KeyFactory.getInstance("DH").generatePublic(spec);

		// true marks the last phase of a two-party exchange.
		keyAgreement.doPhase(rpmPublicKey, true);

		byte[] sharedSecret = keyAgreement.generateSecret();

		// Make the secret key only 16 bytes long for AES
		sharedSecret = Arrays.copyOf(sharedSecret, 16);

		String secretKey = Base64.getEncoder().encodeToString(sharedSecret);
		
		logger.info("Key successfully exchanged with RPM");

		return secretKey;
	}

	/**
	 * Encrypts a message with the respective key and iv
	 * @param message
	 * @param iv
	 * @param secretKey
	 * @return encrypted message
	 */
	public static String encrypt(String message, byte[] iv, String secretKey) {
		
		IvParameterSpec ivSpec = null;

		try {
			// The key must decode to 16, 24 or 32 bytes; generateSecretkey gives 16.
			SecretKeySpec spec = new SecretKeySpec(Base64.getDecoder().decode(secretKey), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// The IV must be 16 bytes, and the same bytes must reach the peer, e.g. through
			// getIVBase64(iv).
			ivSpec = new IvParameterSpec(iv);

			cipher.init(Cipher.ENCRYPT_MODE, spec, ivSpec);

			byte[] encryptedBytes = cipher.doFinal(message.getBytes("UTF-8"));

			return Base64.getEncoder().encodeToString(encryptedBytes);
		} catch (Exception e) {
			logger.error("Failed to encrypt plaintext.", e);
			return null;
		}
	}

	/**
	 * Decrypt a base64 encoded AES encrypted secret message
	 * @param encryptedString secret message
	 * @param iv base64 encoded iv used by the RPM
	 * @param secretKey
	 * @return original message
	 */
	public static String decrypt(String encryptedString, String iv, String secretKey) {

			Base64.Decoder decoder = Base64.getDecoder();
		try {
			byte[] ivBytes = decoder.decode(iv);
			
			IvParameterSpec ivspec = new IvParameterSpec(ivBytes);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

			byte[] keyBytes = decoder.decode(secretKey);

			SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES");

			cipher.init(Cipher.DECRYPT_MODE, sKey, ivspec);
		
			// Plaintext bytes are decoded as UTF-8, as encrypt encodes them.
			return new String(cipher.doFinal(decoder.decode(encryptedString)), "UTF-8");
		} catch (Exception e) {
			logger.error("Decrypting message failed.", e);
			return null;
		}

	}

	/**
	 * @return guid used by RPM
	 */
	public static String getGuid() {
		generateRandomGUID();
		return guid;
	}

	/**
	 * Generates a random guid for the session with the RPM
	 */
	private static void generateRandomGUID() {
		// The first call fixes the value, in the form "{" + UUID + "}"; later calls return it.
		if (guid != null)
			// guid already generated
			return;
		guid = wrap(UUID.randomUUID().toString());
	}

	private static String wrap(String string) {
		return "{" + string + "}";
	}

	/**
	 * @return KeyAgreement for Diffie-Hellman
	 * @throws Exception
	 */
	public static KeyAgreement getKeyAgreement() throws Exception {
		// Returned uninitialised; getPublicKey initialises it.
		return KeyAgreement.getInstance("DH");
	}

	public static byte[] getIv() throws Exception {
		// 16 bytes matches the AES block size that CBC needs for its IV.
		byte[] iv = new byte[16];

		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.nextBytes(iv);
		return iv;
	}
	
	public static String getIVBase64() throws Exception{
		return Base64.getEncoder().encodeToString(getIv());
	}
	
	/**
	 * Encodes an existing IV so the bytes used to encrypt can be sent with the message.
	 */
	public static String getIVBase64(byte[] iv){
		return Base64.getEncoder().encodeToString(iv);
	}



}
