/*
 * Fetches retained special-delivery content by mail id, proving access with a challenge token
 * instead of a per-request digest. getEncryptedChallengeToken uses the secureRandom and
 * systemEmailSuffix stored at construction to get a SignatureVerifier. It runs the hex-decoded
 * challenge through the Digest that the verifier returns and Base64-encodes the result. Faults are
 * sorted into ValidationException, IllegalAccessException or SoapException.
 */
package com.lannotia.vaultletsuite.proxy;

import a.c.f;
import a.c.i;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.error.BaseException;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.soap.time.UserMgrClient;
import com.lannotia.vaultletsuite.SignatureVerifier;
import com.lannotia.vaultletsuite.exceptions.ValidationException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import lombok.SneakyThrows;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class RetainedContentServiceProxy extends UserMgrClient {
	private SecureRandom secureRandom = null;
	private String systemEmailSuffix = null;

	/**
	 * The parent gets a null verifier; the challenge is instead encrypted with the key obtained
	 * from the secure random and system email suffix.
	 */
	public RetainedContentServiceProxy(String wsdlNamespace, String endpointUrl, SecureRandom secureRandom,
											String systemEmailSuffix) { 
		super(wsdlNamespace, endpointUrl, null);

		System.out.println("Instantiating KSoapRetainedContentServiceProxy, w/ secureRandom [" + secureRandom + "]");
		this.secureRandom = secureRandom;
		this.systemEmailSuffix = systemEmailSuffix;
	}

	@SneakyThrows
	public String getRetainedContent(long mailId, String challenge) throws ValidationException {
		try {
			final String operationName = "getRetainedSpecialDeliveryContent";
			if (debug) {
				System.out.println("calling ksoap methodName: " + operationName);
				System.out.println("mailId [" + mailId + "]");
			}
			i request = new i(namespace, operationName);

			request.a("in0", new Long(mailId));
			request.a("in1", this.getEncryptedChallengeToken(challenge));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			return (String) transport.getResponse().a((operationName + "Return"));
		} catch (BaseException e) {
			throw new UnsupportedVersionException(e.getMessage());
		} catch (f fault) {
			SoapException e = new SoapException(fault.b);
			// Expiry is checked before access, so a mail.expired fault yields ValidationException.
			// Each check returns silently on other types, and the SoapException is thrown last.
			checkMailExpired(e);
			checkAccess(e);
			throw e;
		}
	}

	public String getEncryptedChallengeToken(String challengeToken) throws UnsupportedVersionException,
																				BaseException,
																				UnsupportedEncodingException {
		System.out.println("getEncryptedAndEncodedChallengeToken() called, secureRandom [" + secureRandom + "]");

		// A verifier is obtained on every call from the fields set in the constructor.
		SignatureVerifier sgnVerifier = SignatureVerifier.getInstance(this.secureRandom, systemEmailSuffix, debug);

		Digest publicKey = sgnVerifier.getPublicKey();

		// The challenge must be hex text: for example "0a1b" becomes the two bytes 0x0a and 0x1b
		// before they are fed to the digest.
		publicKey.update(Hex.decode(challengeToken.getBytes("UTF-8")));
		byte[] encryptedChallengeToken = publicKey.finish();

		// finish() yields raw bytes, so they are Base64-encoded to travel as a text parameter.
		String encryptedAndEncodedChallengeToken = new String(Base64.encode(encryptedChallengeToken), "UTF-8");

		// Logged only when both debug and logStats are on.
		if(debug && logStats) System.out.println("encryptedAndEncodedChallengeToken [" + encryptedAndEncodedChallengeToken + "]");

		return encryptedAndEncodedChallengeToken;
	}

	private static void checkAccess(SoapException e) throws IllegalAccessException {
		if (e.isOfType("invalid.access")) {
			throw new IllegalAccessException(e.getMessage());
		}
	}

	private static void checkMailExpired(SoapException e) throws ValidationException {
		if (e.isOfType("mail.expired")) {
			throw new ValidationException();
		}
	}
}
