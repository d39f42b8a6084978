/*
 * Reads the server's reply to the first encryption request. On a NAK the constructor records the
 * frame text as the error. Otherwise a visitor walks the parsed text comms elements and records
 * the Y, s, i and N parameters. Success is marked only when all four arrived in usable form. Any
 * exception while parsing, such as a malformed Base64 salt, becomes an error carrying its message.
 * The getters then feed the second request's key derivation.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementVisitor;

import java.util.Arrays;
import java.util.Base64;

/**<p>
 * Response to start vCnC encryption.</p>
 */
public class VCncEncryptionFirstResponse extends AuthenticationResponse
{
	public VCncEncryptionFirstResponse(final ResponseMessage rawResponseMessage)
	{
		super(rawResponseMessage);
		// NAK frames are never parsed; their raw text becomes the error.
		if (!rawResponseMessage.isNAK())
		{
			try
			{
				String rawResponse = rawResponseMessage.getFrameAsString();
				if (parseResponseParameters(rawResponse))
				{
					setSuccess();
				}
				else
				{
					setError("UNEXPECTED_RESPONSE");
				}
			}
			catch (Exception ex)
			{
				// Everything is caught, so a bad reply never escapes the constructor as an
				// exception.
				setError(ex.getLocalizedMessage());
			}
		}
		else
		{
			setError(rawResponseMessage.getFrameAsString());
		}
	}
	
	private boolean parseResponseParameters(final String rawResponse)
	{
		parseResponseAsTextComms(rawResponse,new ResponseVisitor());
		// Iterations stays zero when 'i' never appeared, so it must be above zero. Missing Y, s or
		// N leave their fields null.
		return (iterations>0) && (salt!=null) && (nonce!=null) && types!=null;
	}
	
	public int[] getAuthenticationTypes()
	{
		// A copy is returned so callers cannot change stored state; call only after success, since
		// copying a null array throws.
		return Arrays.copyOf(types,types.length);
	}
	public int getIterations()
	{
		return iterations;
	}
	public byte[] getSalt()
	{
		return Arrays.copyOf(salt,salt.length);
	}
	public String getFullNonce()
	{
		return nonce;
	}
	
	private class ResponseVisitor implements StrategyElementVisitor
	{
		@Override
		public void beginVisitTree()
		{
		}
		@Override
		public void endVisitTree()
		{
		}
		@Override
		public void beginVisitModule(ModuleElement module)
		{
		}
		@Override
		public void beginVisitStructuredElements()
		{
		}
		@Override
		public void endVisitStructuredElements()
		{
		}
		@Override
		public void endVisitModule(ModuleElement module)
		{
		}
		@Override
		public void beginVisitParameter(ParameterElement parameter)
		{
			ParameterValue val = parameter.getParameterValue();
			// Names are matched case-sensitively; unknown names are ignored and a repeated name
			// overwrites the earlier value.
			switch(parameter.getName())
			{
				case "Y":
					{
						// Y holds a list; each entry becomes one int authentication type.
						ParameterValue[] arr = ParameterValue.toParameterValueArray(val);
						types = new int[arr.length];
						for (int i = 0; i < arr.length; i++)
						{
							types[i] = ParameterValue.toInt(arr[i]);
						}
					}
					break;
				case "s":
					{
						String base64Salt = ParameterValue.toString(val);
						// Base64 decoding throws IllegalArgumentException on bad input, which the
						// constructor turns into an error.
						salt = Base64.getDecoder().decode(base64Salt);
					}
					break;
				case "i":
					iterations = ParameterValue.toInt(val);
					break;
				case "N":
					nonce = ParameterValue.toString(val);
					break;
			}
		}
		@Override
		public void endVisitParameter(ParameterElement parameter)
		{
		}
	}
	
	private int[] types;
	private byte[] salt;
	private int iterations;
	private String nonce;
}
