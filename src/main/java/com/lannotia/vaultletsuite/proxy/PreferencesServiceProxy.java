/*
 * Reads and writes user preferences through the inherited transport, using the same request,
 * invoke and "Return"-property sequence. getPreferences turns the reply's list of key/value
 * strings into a Hashtable keyed by Integer. updatePreferences flattens VaultEntry objects into
 * three parallel lists.
 */
package com.lannotia.vaultletsuite.proxy;

import a.c.f;
import a.c.i;

import com.lannotia.core.crypto.api.Verifier;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.soap.time.UserMgrClient;
import com.lannotia.util.KeyValueUtils;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultEntry;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lombok.SneakyThrows;

public class PreferencesServiceProxy extends UserMgrClient {

	public PreferencesServiceProxy(String wsdlNamespace, String endpointUrl, Verifier signatureVerifier) { 
		super(wsdlNamespace, endpointUrl, signatureVerifier); 
	}

	@SneakyThrows
	public Hashtable getPreferences() {
		if (debug) System.out.println("getPreferences() called...");
		try {
			final String operationName = "getPreferences";
			i request = new i(namespace, operationName);

			request.a("in0", generateDigest());

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			// Each reply element is one string that KeyValueUtils splits into key and value; when
			// two elements share a key, Hashtable.put keeps the later value.
			Vector userPreferences = (Vector) transport.getResponse().a((operationName + "Return"));

			Hashtable userPrefs = new Hashtable();
			for (int i = 0; i < userPreferences.size(); i++) {
				String vaultKeyValue = (String) userPreferences.elementAt(i);
				userPrefs.put(new Integer(KeyValueUtils.getKey(vaultKeyValue)), KeyValueUtils.getValue(vaultKeyValue));
			}
			return userPrefs;
		} catch (f fault) {
			throw new SoapException(fault.b);
		}
	}

	/**
	 * The table's keys are ignored and only its values are sent, each of which must be a
	 * VaultEntry. An empty table sends three empty lists.
	 */
	public void updatePreferences(Hashtable vaultEntries) throws SoapException, java.io.IOException {
		try {
			final String operationName = "updateAsynchronousPreferences";
			i request = new i(namespace, operationName);

			Vector vectorKey = new Vector(vaultEntries.size());
			Vector vectorGroup = new Vector(vaultEntries.size());
			Vector vectorValue = new Vector(vaultEntries.size());

			VaultEntry vaultPref = null;

			// A single pass fills all three vectors, so index n in each one refers to the same
			// entry, in whatever order the Hashtable yields its values.
			Iterator prefEnum = vaultEntries.values().iterator();
			while (prefEnum.hasNext()) {
				vaultPref = (VaultEntry) prefEnum.next();

				vectorKey.add(new Integer(vaultPref.getNameId()));
				vectorGroup.add(new Integer(vaultPref.getGroupId()));
				vectorValue.add(vaultPref.getValue());
			}

			request.a("in0", vectorKey);
			request.a("in1", vectorGroup);
			request.a("in2", vectorValue);

			// Unlike the other operations, the digest goes last here, as in3, after the three
			// lists.
			request.a("in3", generateDigest());

			transport.addEnvelopeElement(request);
			transport.invoke();
			if(logStats) recordStats(operationName);

			transport.getResponse();
		} catch (f fault) {
			throw new SoapException(fault.b);
		}

	}
}
