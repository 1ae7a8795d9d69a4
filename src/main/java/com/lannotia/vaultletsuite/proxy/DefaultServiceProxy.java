/*
 * Exposes RemoteAccountService under this name, passing the namespace, endpoint and verifier
 * straight to its constructor.
 */
package com.lannotia.vaultletsuite.proxy;

import com.lannotia.core.crypto.api.Verifier;

public class DefaultServiceProxy extends RemoteAccountService {

	public DefaultServiceProxy(String wsdlNamespace, String endpointUrl, Verifier signatureVerifier) { 
		super(wsdlNamespace, endpointUrl, signatureVerifier); 
	}
}
