/*
 * Builds the opening request of vCnC encryption setup: a frame to the zero address carrying the
 * Base64 user name and a fresh random client nonce. make is the only way to create one. The nonce
 * is kept and exposed through getClientNonce. The second request is later built from this
 * request's frame text and the server's reply.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**<p>
 * Request to start vCnC encryption.</p>
 */
public class VCncEncryptionFirstRequest extends RequestMessage implements IResponseMapped
{
	private VCncEncryptionFirstRequest(final byte[] payloadBytes, final String clientNonce)
	{
		// T2 '7' with header characters '#', 'E', '0' and class 5; the second request uses '1' in
		// place of '0'.
		super('7', CoreBuildingUtils.make7bitSingleFrame(TrendDeviceAddress.ZERO_ADDRESS, '#', 'E', '0', (byte) 5, payloadBytes));
		this.clientNonce = clientNonce;
	}

	@Override
	public ResponseMessage getExpectedResponse(final ResponseMessage rawResponseMessage)
	{
		return new VCncEncryptionFirstResponse(rawResponseMessage);
	}

	public static VCncEncryptionFirstRequest make(final String username)
	{
		final String userName = getEncodedUserName(username);
		final String nonce = createEncodedNonce();
		// The result has the shape Y,U="<base64 name>",N="<base64 nonce>", sent as UTF-8 bytes.
		final String datafield = "Y,U=\"" + userName + "\",N=\"" + nonce + '"';
		return new VCncEncryptionFirstRequest(datafield.getBytes(StandardCharsets.UTF_8),nonce);
	}
	private static String getEncodedUserName(String username)
	{
		// A null user name throws NullPointerException here.
		return Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8));
	}

	public String getClientNonce()
	{
		return clientNonce;
	}
	private static String createEncodedNonce()
	{
		// Nine bytes encode to exactly 12 Base64 characters with no '=' padding, since 9 is a
		// multiple of 3.
		final byte[] nonce = new byte[CLIENT_NONCE_SIZE];
		rand.nextBytes(nonce);
		return Base64.getEncoder().encodeToString(nonce);
	}

	/**
	 * One static generator serves every call to make.
	 */
	private static final SecureRandom rand = new SecureRandom();

	private static final int CLIENT_NONCE_SIZE = 9;
	private final String clientNonce;
}
