/*
 * Sends mail operations to a remote service, and each method follows one sequence: build a request
 * for the namespace and an operation name, add arguments in order as in0, in1 and so on, hand it
 * to the shared transport, invoke it, record stats when logStats is set, and read the reply
 * property named after the operation plus "Return". Faults of type f become a SoapException built
 * from fault.b, and two methods first map particular fault types to other exceptions. The two
 * queue methods turn a VaultletMailData into XML, gzip it and send it as Base64 text.
 */
package com.lannotia.vaultletsuite.proxy;

import a.c.f;
import a.c.i;

import com.lannotia.core.crypto.api.Verifier;
import com.lannotia.core.error.BaseException;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.io.GzipCodec;
import com.lannotia.soap.time.UserMgrClient;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailXml;

import java.io.IOException;

import lombok.SneakyThrows;
import org.bouncycastle.util.encoders.Base64;

public class MailServiceProxy extends UserMgrClient {

	public MailServiceProxy(String wsdlNamespace, String endpointUrl, Verifier signatureVerifier) { 
		super(wsdlNamespace, endpointUrl, signatureVerifier); 
	}
	
	@SneakyThrows
	public long startSelfDestructTimer(long mailId) {
		
		try {
			final String operationName = "startSelfDestructTimerForSpecialDelivery";
			if(debug)System.out.println("calling ksoap methodName: " + operationName);
			
			i request = new i(namespace, operationName);
			
			// Arguments are positional: the digest goes first as in0, and the mail id, boxed as
			// Long, goes second as in1.
			request.a("in0", generateDigest());
			request.a("in1", new Long(mailId));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			// The reply property here is startSelfDestructTimerForSpecialDeliveryReturn, and its
			// value is cast to Long before unboxing.
			return ((Long)transport.getResponse().a((operationName + "Return"))).longValue();
		} catch (f fault){
			throw new SoapException(fault.b);
		}
		
	}
	
	/**
	 * Same pattern as startSelfDestructTimer, but the reply is read as an Integer and an
	 * operation.canceled fault surfaces as SuiteException.
	 */
	@SneakyThrows
	public int incrementSpecialDeliveryViews(long mailId) throws SuiteException {
		
		try {
			final String operationName = "attemptToIncrementSpecialDeliveryViews";
			if(debug)System.out.println("calling ksoap methodName: " + operationName);
			
			i request = new i(namespace, operationName);
			
			request.a("in0", generateDigest());
			request.a("in1", new Long(mailId));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			return ((Integer)transport.getResponse().a((operationName + "Return"))).intValue();
		} catch (f fault){
			SoapException e = new SoapException(fault.b);
			// Must run before the throw: for an operation.canceled fault this call throws
			// SuiteException, and the SoapException below is never reached.
			checkOperationCanceled(e);
			throw e;
		}
		
	}

	/**
	 * Sends digest, mail id and status as in0, in1 and in2; nothing is returned, so the reply is
	 * fetched and discarded.
	 */
	@SneakyThrows
	public void updateMailStatus(long mailId, int status) {
		try {
			final String operationName = "updateMailStatusForRecipient";
			if(debug)System.out.println("calling ksoap methodName: " + operationName);
			
			i request = new i(namespace, operationName);
			
			request.a("in0", generateDigest());
			request.a("in1", new Long(mailId));
			request.a("in2", new Integer(status));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			transport.getResponse();
		} catch (f fault){
			SoapException e = new SoapException(fault.b);
			// An invalid.access fault becomes the checked IllegalAccessException, thrown
			// undeclared through @SneakyThrows; other fault types propagate as SoapException.
			checkInvalidAccess(e);
			throw e;
		}
	}

	/**
	 * synchronized means the two queue calls on one proxy instance never interleave. No digest is
	 * sent here; the only argument is the compressed mail.
	 */
	public synchronized int queueDropBoxMail(VaultletMailData vaultletMailData) throws BaseException, SoapException, IOException  {

		try {
			final String operationName = "queueDropBoxMailForDelivery";
			if(debug)System.out.println("calling ksoap methodName: " + operationName);

			i request = new i(namespace, operationName);

			// Payload pipeline: mail data to XML bytes, then gzip, then Base64, then a UTF-8
			// string.
			byte[] inBuff = VaultletMailXml.toXml(vaultletMailData);
			byte[] outBuff = GzipCodec.compress(inBuff);
			if(debug) System.out.println("queueDropBoxMailForDelivery(): plainBytes.length [" + inBuff.length + "] zippedBytes.length [" + outBuff.length + "]");
			
			// Building the string with a named charset can throw UnsupportedEncodingException,
			// which is one source of the declared IOException.
			request.a("in0", new String(Base64.encode(outBuff), "UTF-8"));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			// This id comes back as an Integer, but queueSpecialDelivery reads a Long, so each
			// cast must match its operation.
			Integer mailId = (Integer)transport.getResponse().a((operationName + "Return"));

			return mailId.intValue();

		} catch (f fault){
			throw new SoapException(fault.b);
		}

	}

	/**
	 * Like queueDropBoxMail, except that the digest leads as in0, the payload moves to in1 and the
	 * returned id is a long.
	 */
	public synchronized long queueSpecialDelivery(VaultletMailData vaultletMailData) throws BaseException, SoapException, IOException  {

		try {
			final String operationName = "queueSpecialDeliveryForDelivery";
			if(debug)System.out.println("calling ksoap methodName: " + operationName);

			i request = new i(namespace, operationName);

			request.a("in0", generateDigest());

			byte[] inBuff = VaultletMailXml.toXml(vaultletMailData);
			byte[] outBuff = GzipCodec.compress(inBuff);

			if(debug) System.out.println("queueSpecialDeliveryForDelivery(): plainBytes.length [" + inBuff.length + "] zippedBytes.length [" + outBuff.length + "]");
			
			request.a("in1", new String(Base64.encode(outBuff), "UTF-8"));

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			Long msgId = (Long)transport.getResponse().a((operationName + "Return"));

			return msgId.longValue();

		} catch (f fault){
			throw new SoapException(fault.b);
		}
	}

	@SneakyThrows
	private static void checkOperationCanceled(SoapException e) {
		if (e.isOfType("operation.canceled")) {
			throw new SuiteException(e.getMessage());
		}
	}
	
	@SneakyThrows
	private static void checkInvalidAccess(SoapException e) {
		if (e.isOfType("invalid.access")) {
			throw new IllegalAccessException(e.getMessage());
		}
	}
}
