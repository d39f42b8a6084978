/*
 * Builds the second vCnC encryption request by running the client side of a SCRAM-SHA-256 exchange
 * over the first request and its reply. make derives a salted password with PBKDF2 and turns it
 * into client and server keys. It then sends Y, the server's full nonce and a Base64 client proof.
 * The server key is copied into the instance so the server's proof can be checked later. An SSH
 * password is derived from the client key and the same auth message. One Mac object is reused, and
 * each step re-initialises it with its own key before use.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**<p>
 * Final part of SCRAM authentication, providing the required proof and continuing to set up the encrypted channel.</p>
 */
public final class VCncEncryptionSecondRequest extends RequestMessage implements IResponseMapped
{
	private VCncEncryptionSecondRequest(final byte[] payloadBytes, final String clientAuthMessage, final byte[] serverKey)
	{
		// Same header as the first request except '1' replaces '0'.
		super('7', CoreBuildingUtils.make7bitSingleFrame(TrendDeviceAddress.ZERO_ADDRESS, '#', 'E', '1', (byte) 5, payloadBytes));
		this.clientAuthMessage = clientAuthMessage;
		// Copied so later changes to the caller's array cannot alter the key used by
		// createServerProof.
		this.serverKey = Arrays.copyOf(serverKey,serverKey.length);
	}

	/**
	 * Any failing algorithm lookup or key step throws out of make, so no partly built request is
	 * returned.
	 */
	public static VCncEncryptionSecondRequest make(final VCncEncryptionFirstRequest firstRequestMessage, final VCncEncryptionFirstResponse firstResponseMessage, final int type, final String password) throws Exception 
	{
		final Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
		// Built before the proof because the auth message signs exactly these characters.
		final String datafieldWithoutClientProof = createDatafieldWithoutProof(firstResponseMessage,type);
		final String clientAuthMsg = generateClientAuthMessage(firstRequestMessage,firstResponseMessage,datafieldWithoutClientProof);
		final byte[] salt = firstResponseMessage.getSalt();
		final int iterations = firstResponseMessage.getIterations();
		// PBEKeySpec needs a positive iteration count, which a successful first response
		// guarantees; getSalt returns a copy.
		final SecretKey derivedKey = deriveSecretKeyFromSaltedPassword(password.toCharArray(), salt, iterations);
		final byte[] clientKey= generateClientKey(derivedKey,hmac);
		final String clientProof = createEncodedClientProof(clientAuthMsg,clientKey,hmac);
		// Example: Y=2,N="..." gains ,C="<44 characters>", since the 32-byte proof encodes to 44
		// Base64 characters.
		final String datafield = datafieldWithoutClientProof + ",C=\"" + clientProof + '"';
		byte[] serverKey = generateServerKey(derivedKey,hmac);
		// The request holds the auth message and server key because createServerProof needs them
		// after make returns.
		final VCncEncryptionSecondRequest res = new VCncEncryptionSecondRequest(datafield.getBytes(StandardCharsets.UTF_8),clientAuthMsg,serverKey);
		byte[] sshKey = generateSSHKey(clientKey,hmac);
		// Set after construction because it needs the client key, which the instance does not
		// keep.
		res.sshPassword = generateSSHPassword(sshKey,clientAuthMsg,hmac);
		return res;
	}
	
	public String getClientAuthMessage()
	{
		return clientAuthMessage;
	}
	public String getSshPassword()
	{
		return sshPassword;
	}
	
	// The client sends this
	private static String createEncodedClientProof(final String clientAuthMsg, final byte[] clientKey, final Mac hmac) throws Exception
	{
		// StoredKey is the SHA-256 digest of ClientKey; the signature is an HMAC keyed with it
		// over the auth message.
		final byte[] storedKey = generateStoredKey(clientKey);
		final byte[] clientSignature = generateClientSignature(clientAuthMsg,storedKey,hmac);
		final byte[] clientProof = generateClientProof(clientKey,clientSignature);
		return Base64.getEncoder().encodeToString(clientProof);
	}
	
	// The client checks this
	byte[] createServerProof(final String serverAuthMessage) throws Exception
	{
		final Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
		// Uses the stored ServerKey copy and a fresh Mac, so each call is independent of make's
		// shared Mac.
		hmac.init(new SecretKeySpec(serverKey,HMAC_ALGORITHM));
		return hmac.doFinal(serverAuthMessage.getBytes(StandardCharsets.UTF_8));
	}
	
	// This corresponds to SaltedPassword in SCRAM-SHA-256
	private static SecretKey deriveSecretKeyFromSaltedPassword(final char[] password, final byte[] salt, final int iterations) throws Exception
	{
		// The length is in bits: 32 bytes times 8 gives 256.
		final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_LENGTH * 8);
		final SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
		return factory.generateSecret(spec);
	}
	
	// This corresponds to ClientKey in SCRAM-SHA-256
	private static byte[] generateClientKey(final SecretKey derivedKey, final Mac hmac) throws Exception
	{
		hmac.init(derivedKey);
		// The same derived key with a different label string than generateServerKey yields a
		// separate 32-byte key.
		return hmac.doFinal("Client Key".getBytes(StandardCharsets.UTF_8));
	}
	
	// This corresponds to ServerKey in SCRAM-SHA-256
	private static byte[] generateServerKey(final SecretKey derivedKey, final Mac hmac) throws Exception
	{
		hmac.init(derivedKey);
		return hmac.doFinal("Server Key".getBytes(StandardCharsets.UTF_8));
	}
	
	private static byte[] generateStoredKey(final byte[] clientKey) throws Exception
	{
		final MessageDigest md = MessageDigest.getInstance(STORED_KEY_DIGEST_ALGORITHM);
		return md.digest(clientKey);
	}
	
	private static byte[] generateSSHKey(byte[] clientKey, Mac hmac) throws Exception
	{
		// Keyed with the raw ClientKey bytes, not the derived password key.
		hmac.init(new SecretKeySpec(clientKey,HMAC_ALGORITHM));
		return hmac.doFinal("SSH Key".getBytes(StandardCharsets.UTF_8));
	}
	
	private static String createDatafieldWithoutProof(final VCncEncryptionFirstResponse firstResponseMessage, final int type)
	{
		return "Y=" + type + ',' + "N=\"" + firstResponseMessage.getFullNonce() + '"';
	}
	
	private static String generateClientAuthMessage(final VCncEncryptionFirstRequest firstRequestMessage, final VCncEncryptionFirstResponse firstResponseMessage, final String datafieldWithoutClientProof)
	{
		// Joins the two frames' text and the proofless data field with commas; any change in order
		// or separators changes every signature derived from it.
		return firstRequestMessage.getFrameAsString() + ',' + firstResponseMessage.getFrameAsString() + ',' + datafieldWithoutClientProof;
	}
	
	// This corresponds to ClientSignature in SCRAM-SHA-*
	private static byte[] generateClientSignature(final String clientAuthMsg, final byte[] storedKey, final Mac hmac) throws Exception
	{
		hmac.init(new SecretKeySpec(storedKey, HMAC_ALGORITHM));
		return hmac.doFinal(clientAuthMsg.getBytes(StandardCharsets.UTF_8));
	}
	
	// This corresponds to ClientProof in SCRAM-SHA-*
	private static byte[] generateClientProof(final byte[] clientKey, final byte[] clientSignature)
	{
		// ClientKey and ClientSignature are both 32-byte HMAC-SHA256 outputs, so every index is in
		// range for both.
		byte[] res = new byte[clientKey.length];
		for (int i = 0; i < clientKey.length; i++)
		{
			res[i] = (byte)(clientKey[i] ^ clientSignature[i]);
		}
		return res;
	}
	
	private static String generateSSHPassword(final byte[] sshKey, final String clientAuthMsg, final Mac hmac) throws Exception
	{
		hmac.init(new SecretKeySpec(sshKey,HMAC_ALGORITHM));
		// The 32-byte HMAC result encodes to 44 Base64 characters.
		return Base64.getEncoder().encodeToString(hmac.doFinal(clientAuthMsg.getBytes(StandardCharsets.UTF_8)));
	}
	
	@Override
	public ResponseMessage getExpectedResponse(final ResponseMessage rawResponseMessage)
	{
		return new VCncEncryptionSecondResponse(rawResponseMessage);
	}
	
	/**
	 * In bytes, equal to the 32-byte SHA-256 output size, so the derived key and every HMAC result
	 * share one length.
	 */
	private static final int KEY_LENGTH = 32;
	private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	private static final String STORED_KEY_DIGEST_ALGORITHM = "SHA-256";
	
	private final String clientAuthMessage;
	private final byte[] serverKey;
	private String sshPassword;
}
