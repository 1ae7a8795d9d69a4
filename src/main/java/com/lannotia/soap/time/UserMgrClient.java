package com.lannotia.soap.time;

import a.c.f;
import a.c.i;

import com.lannotia.digest.Digests;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.api.Verifier;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.soap.fault.SoapRequestException;
import com.lannotia.xml.TagExtractor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;
import org.bouncycastle.util.encoders.Base64;

/**
 * Client for the user manager SOAP service.
 * <p>
 * Validates a user by sending a time-stamped digest built from the user name,
 * the cached server time, a random salt and the stored password digest.
 * The server time is kept in a cache that is synchronized with the service,
 * optionally verifying the signature of the returned time.
 */
public class UserMgrClient
{
    /**
     * -1 marks "no timestamp set"; reset() restores it. The value is sent and digested as its
     * decimal text, so -1 is hashed as "-1".
     */
    private long timestamp = -1;
    /**
     * Shared by every instance: all clients see one cached server time and drift. A value of 0
     * means the cache has never been synchronized, which validateUser rejects.
     */
    static long serverTime = 0L;
    static long localTimeDrift = 0L;
    static long previousServerTime = 0L;

    protected boolean valid = false;
    protected boolean dumpMessages = false;
    protected boolean debug = false;
    protected boolean logStats = false;
    protected boolean gzipReceive = false;
    protected boolean gzipSend = false;
    protected boolean secureMode = false;
    protected boolean collectMethodStats = false;
    protected boolean collectBandwidthStats = false;
    protected int lastRequestLength = 0;
    protected int lastContentLength = 0;
    protected int totalRequestLength = 0;
    protected int totalContentLength = 0;
    protected int totalTransactions = 0;
    protected String namespace = "urn:userMgrService";
    protected String endpoint = "http://localhost:8080/eje/services/userMgrService";
    protected String encoding = "UTF8";
    protected HttpSoapTransport transport = null;
    protected SecureRandom random = null;
    protected String userName = null;
    protected long userId = -1;
    protected byte[] digest = null;
    protected Verifier verifier = null;

    protected Hashtable statsCounts;

    /**
     * Just to make default constructor have some private access.
     */
    private UserMgrClient()
    {
    }

    /**
     * Constructor to create a client against a service, providing it the
     * namespace of the interface against which the requests will be made,
     * the endpoint to which the requests will be directed.
     * <p>
     * In addition to those basic parameters (namespace and endpoint), we
     * supply a verifying handle to be able to verify server responses.
     *
     * @param namespace The namespace of the requests; the SOAP action sent
     *                  is 'namespace#operationName'.
     * @param endpoint  The URL against which to exercise the requests.
     * @param verifier  A verifier capable of verifying signatures or values.
     */
    public UserMgrClient(String namespace, String endpoint, Verifier verifier)
    {
        this.namespace = namespace;
        this.endpoint = endpoint;
        this.verifier = verifier;

        random = new SecureRandom();

        statsCounts = new Hashtable();

        transport = new HttpSoapTransport(this.endpoint, this.namespace);
    }

    /**
     * Alter the setting that causes request and response
     * messages to be dumped on the console (together with debug).
     *
     * @param newSetting if set to true enables dumping of messages.
     */
    public void setDumpMessages(boolean newSetting)
    {
        dumpMessages = newSetting;
        transport.setDumpMessages(dumpMessages);
    }

    /**
     * Alter the setting that causes diagnostic output
     * to be shown on the console.
     *
     * @param newSetting if set to true enables diagnostic output.
     */
    public void setDebug(boolean newSetting)
    {
        debug = newSetting;
        transport.setDebug(debug);
    }

    /**
     * Alter the setting that makes the transport record response
     * contents and lets this client update its usage statistics.
     *
     * @param newSetting if set to true enables logging.
     */
    public void setLogStats(boolean newSetting)
    {
        logStats = newSetting;
        transport.setLogging(logStats);
    }

    /**
     * Indicate whether the client should decompress responses using Gzip or not.
     *
     * @param newSetting if set to true, enable gunzip processing of the response.
     */
    public void setGzipReceive(boolean newSetting)
    {
        gzipReceive = newSetting;
        transport.setGzipReceive(gzipReceive);
    }

    /**
     * Indicate whether the request should rather provide a gzip compressed request.
     *
     * @param newSetting if set to true, compress the request in gzip format.
     */
    public void setGzipSend(boolean newSetting)
    {
        gzipSend = newSetting;
        transport.setGzipSend(gzipSend);
    }

    /**
     * The username provided during authentication.
     *
     * @param userName a name to identify the bearer of the user authentication token.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Convenience method to access the username.
     *
     * @return the username.
     */
    public String getUserName()
    {
        return this.userName;
    }

    /**
     * The id of the authenticated user's account.
     *
     * @param userId the account id the service returned for the user name.
     */
    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public long getUserId()
    {
        return this.userId;
    }

    /**
     * Settings the session copies onto each proxy: compression both ways, traces (the
     * transport's logging), full logging (message dumps), debug, and the secure-mode flag.
     */
    public void setCompressEnabled(boolean newSetting)
    {
        setGzipSend(newSetting);
        setGzipReceive(newSetting);
    }

    public boolean getCompressEnabled()
    {
        return gzipSend;
    }

    public void setPrintTraces(boolean newSetting)
    {
        setLogStats(newSetting);
    }

    public boolean getPrintTraces()
    {
        return logStats;
    }

    public void setFullLogging(boolean newSetting)
    {
        setDumpMessages(newSetting);
    }

    public boolean getDebug()
    {
        return debug;
    }

    public void setSecureMode(boolean newSetting)
    {
        secureMode = newSetting;
    }

    /**
     * Convenience method to access the timestamp.
     *
     * @return the timestamp.
     */
    public long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Convenience method to set the timestamp.
     *
     * @param timestamp of the digest creation.
     */
    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Convenience method to access this object's private digest.
     * <p>The digest is combined with the user name, the server time,
     * a salt and the timestamp to build the authentication digest
     * sent with requests.
     *
     * @return the stored digest.
     */
    public byte[] getDigest()
    {
        return this.digest;
    }

    /**
     * Setting the digest directly (from a signed encoding for example).
     *
     * @param digest to be set as the new value.
     */
    public void setDigest(byte[] digest)
    {
        this.digest = digest;
    }

    /**
     * Replace the current digest with the hash of the supplied parameter.
     *
     * @param password to use as the hash value for a subsequent (secure) transfer of user authentication.
     */
    public void hashDigest(byte[] password)
    {
        this.digest = Digests.digest(password);
    }

    /**
     * Update statistics on usage and bandwidth.
     * <p>
     * Because we need to aggregate some info in order to compute statistics,
     * need to do this optionally.
     *
     * @param methodName sets the name of the method to be associated with the transaction being recorded.
     */
    protected void recordStats(String methodName)
    {
        if (debug)
        {
            System.out.println("updateStats(): collectBandwidthUsageStats [" + collectBandwidthStats +
                    "], collectMethodCallStats [" + collectMethodStats + "]");
        }
        // Lengths come from the transport, which records them only while logging is on, so nothing
        // is counted without it.
        if (!transport.isLogging())
        {
            System.out.println("logging isn't enabled for httpTransport!");
            return;
        }
        if (collectMethodStats)
        {
            // Per-method call counts. The first call for a name stores 1, and later calls replace
            // the Integer with one higher.
            if (statsCounts.get(methodName) == null)
            {
                statsCounts.put(methodName, new Integer(1));
            }
            else
            {
                Integer val = (Integer) statsCounts.get(methodName);
                statsCounts.put(methodName, new Integer(val.intValue() + 1));
            }
        }
        if (collectBandwidthStats)
        {
            lastRequestLength = transport.getLastRequestLength();
            lastContentLength = transport.getLastContentLength();
            totalTransactions++;
            totalContentLength += lastContentLength;
            totalRequestLength += lastRequestLength;
            if (debug)
            {
                System.out.println("lastRequestLength [" + lastRequestLength + "]");
                System.out.println("lastContentLength [" + lastContentLength + "]");
                System.out.println("totalTransactions [" + totalTransactions + "]");
                System.out.println("totalContentLengths [" + totalContentLength + "]");
                System.out.println("totalRequestLengths [" + totalRequestLength + "]");
            }
        }
    }

    /**
     * Method to generate the authentication digest, using the cached server time
     * and a fresh random salt.
     *
     * @return the user name, server time, encoded salt, encoded digest and the timestamp as a vector of strings.
     */
    protected Vector generateDigest() throws SoapException
    {
        if (debug)
        {
            System.out.println("doDigestGeneration() called...");
        }
        Vector request = new Vector(6);

        try
        {
            // get the values that will be encoded in the call arguments
            long currentMillis = currentServerTime();
            byte[] millis = ("" + currentMillis).getBytes(encoding);
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            // userName must be set beforehand; a null name fails here with a NullPointerException.
            byte[] userNameBytes = userName.getBytes(encoding);
            byte[] timestampBytes = ("" + timestamp).getBytes(encoding);

            // Positions 0 to 4 are the argument order the service reads. The digest at index 3
            // covers the name, the time text, the raw salt bytes, the stored digest and the
            // timestamp text, in that order. The server must rebuild it from the same values.
            request.add(0, userName);
            // The same currentMillis is sent and digested, so the transmitted time always matches
            // the hashed one.
            request.add(1, "" + currentMillis);
            request.add(2, new String(Base64.encode(salt), encoding));
            request.add(3, new String(Base64.encode(Digests.digestAll(userNameBytes, millis, salt, digest, timestampBytes)),
                    encoding));
            request.add(4, "" + timestamp);
        } catch (UnsupportedEncodingException e)
        {
            throw new SoapException("Unable to generate digest using UTF16: " + e.getMessage());
        }
        return request;
    }

    /**
     * Request the validation of the username and password.
     * On failure the user name and digest are cleared.
     *
     * @return boolean indicating if the user name and password if the are valid or not.
     */
    public boolean validateUser() throws SoapException, SoapRequestException, IOException
    {
        // serverTime stays 0 until synchronizeTime or refreshServerTime has run, and a digest
        // built without it would carry an unsynchronized time.
        if (serverTime == 0L)
        {
            throw new SoapRequestException("Server time not synchronized yet.  Call 'primeServerTimeCache()' first");
        }

        try
        {

            String methodName = "isUserValid";
            transport.setSoapAction(methodName);
            i envelope = new i(namespace, methodName);
            envelope.a("in0", generateDigest());
            transport.addEnvelopeElement(envelope);
            transport.invoke();
            if (logStats)
                recordStats(methodName);
            i response = transport.getResponse();
            // Unboxing the result throws a NullPointerException if the response has no such
            // element.
            valid = (Boolean) (response.a(methodName + "Return"));
            if (!valid)
            {
                // After a rejected attempt the name is emptied and the digest is replaced by the
                // hash of empty bytes. The rejected password digest is therefore not reused by
                // later calls.
                this.setUserName("");
                hashDigest("".getBytes());
            }
            return valid;
        } catch (f kse)
        {
            throw new SoapException(kse.b);
        }
    }

    /**
     * @return server time, advanced by a millisecond if it would not move forward.
     */
    public long currentServerTime()
    {
        // Passing true makes every call return a strictly larger value, so two digests built in
        // the same millisecond still carry different times.
        return refreshServerTime(true);
    }

    /**
     * Recompute the cached server time from the local clock and the
     * recorded drift.  The cached time never goes backwards; when it
     * would not advance it keeps the last value, or is advanced by one
     * millisecond if requested.
     *
     * @param overlapValues if true, add a millisecond when the time did not advance
     * @return long representing the timestamp to associate with server accesses.
     */
    public long refreshServerTime(boolean overlapValues)
    {
        // Keep the previous value so the new one can be compared against it and never move
        // backwards.
        UserMgrClient.previousServerTime = UserMgrClient.serverTime;
        // Server time is the local clock minus the recorded drift. For example, a local 10,000
        // with drift 250 gives 9,750. If the previous value was already 9,750, it stays 9,750, or
        // becomes 9,751 when overlapValues is true.
        UserMgrClient.serverTime = System.currentTimeMillis() - UserMgrClient.localTimeDrift;
        if (UserMgrClient.serverTime <= UserMgrClient.previousServerTime)
        {
            UserMgrClient.serverTime = UserMgrClient.previousServerTime;
            if (overlapValues)
            {
                UserMgrClient.serverTime += 1L;
                if (debug)
                {
                    System.out.println("cached server time += 1ms");
                }
            }
        }
        return UserMgrClient.serverTime;
    }

    /**
     * Request the server's time without a signature.
     *
     * @return the server time in milliseconds.
     */
    public long fetchUnsignedServerTime() throws SoapException, IOException
    {
        try
        {
            String methodName = "getUnsignedServerMillis";
            transport.setSoapAction(methodName);
            if (debug)
            {
                System.out.println("calling ksoap methodName: " + methodName);
            }
            i envelope = new i(namespace, methodName);
            transport.addEnvelopeElement(envelope);
            transport.invoke();
            if (logStats)
                recordStats(methodName);
            i response = transport.getResponse();
            return (Long) (response.a(methodName + "Return"));
        } catch (f kse)
        {
            throw new SoapException(kse.b);
        }
    }

    /**
     * Request and verify the signature of the server's time.
     *
     * @return the verified server time in milliseconds.
     */
    private long fetchSignedServerTime() throws SoapException, SoapRequestException, IOException
    {
        try
        {
            String methodName = "getServerMillis";
            transport.setSoapAction(methodName);
            if (debug)
            {
                System.out.println("calling ksoap methodName: " + methodName);
            }
            i envelope = new i(namespace, methodName);
            transport.addEnvelopeElement(envelope);
            transport.invoke();
            if (logStats)
                recordStats(methodName);

            i response = transport.getResponse();
            String dataWithSignature = (String) response.a(methodName + "Return");

            // verify the signature
            String sig = TagExtractor.extractTag("signature", dataWithSignature);
            String signedData = TagExtractor.extractTag("signed-value", dataWithSignature);

            if (debug)
            {
                System.out.println("signedResponse [" + dataWithSignature + "]");
                System.out.println("     Signature [" + sig + "]");
                System.out.println("   signedValue [" + signedData + "]");
            }

            try
            {
                // The signature is checked over the raw signed-value bytes in the platform default
                // charset. The time is parsed only after verification succeeds.
                if (verifier.verify(signedData.getBytes(), Base64.decode(sig)))
                {
                    // good to go, pass the time along.
                    return Long.parseLong(signedData);
                }
                else
                {
                    // avoid tampering with the time
                    if (debug)
                    {
                        System.out.println("Signature [" + sig + "] for server time is invalid!");
                    }
                    // An unverified time is never stored; the caller's serverTime assignment does
                    // not happen.
                    throw new SoapRequestException("Signature for server time is invalid!");
                }
            } catch (UnsupportedVersionException sce)
            {
                if (debug)
                {
                    System.out.println("Unable to verify signature for server time, " +
                            "FatalCryptoException: " + sce.getMessage());
                }
                throw new SoapRequestException("Unable to verify signature for server time");
            }
        } catch (f kse)
        {
            throw new SoapException(kse.b);
        }
    }

    /**
     * Move the server time to adjust for network lag and such.
     *
     * @param secureRequest if true, request the signed server time and verify it.
     */
    public void synchronizeTime(boolean secureRequest) throws SoapRequestException
    {
        try
        {
            long currentClientTime = 0L;
            long localTimeNetworkAdjustment = 0L;
            long totalTimeDrift = 0L;
            int repetitions = 1;
            for (int rep = 0; rep < repetitions; rep++)
            {
                currentClientTime = System.currentTimeMillis();

                if (secureRequest)
                {
                    serverTime = fetchSignedServerTime();
                }
                else
                {
                    serverTime = fetchUnsignedServerTime();
                }
                long stopMillis = System.currentTimeMillis();

                // adjust the expected local time to reflect network and middleware latencies
                // i.e. local time should be longer by this value.
                // (serverTime + localTimeNetworkAdjustment = totalElapsedTime)
                long totalElapsedTime = stopMillis - currentClientTime;
                // Half the round trip is taken as the one-way latency, with integer division, so
                // 201 ms gives 100.
                localTimeNetworkAdjustment = totalElapsedTime / 2;

                // record this latest figure for the amount of local time drift
                localTimeDrift = currentClientTime - (serverTime + localTimeNetworkAdjustment);

                totalTimeDrift += localTimeDrift;

                // correct server time, make sure we don't return ridiculous server times
                serverTime = System.currentTimeMillis() - localTimeDrift;

                if (debug)
                {
                    System.out.println("rep [" + rep + "] round trip time [" + totalElapsedTime + "]ms");
                    System.out.println("rep [" + rep + "] halfOfRoundTrip [" + localTimeNetworkAdjustment + "]ms");
                    System.out.println("rep [" + rep + "]  localTimeDrift [" + localTimeDrift + "]ms");
                }
            }
        } catch (Exception e)
        {
            if (debug)
            {
                e.printStackTrace();
            }
            throw new SoapRequestException("Unable to synchronize to server time: " + e.getMessage());
        }
    }

    /**
     * Convenience method to reset caches and values.  Clear out memory.
     */
    public void reset()
    {
        lastContentLength = 0;
        lastRequestLength = 0;
        totalContentLength = 0;
        totalRequestLength = 0;
        totalTransactions = 0;
        valid = false;
        userName = "";
        timestamp = -1;
        // The digest array is overwritten in place, so any caller still holding the same array
        // from getDigest sees the wiped bytes. The user name becomes empty rather than null.
        if (digest != null)
        {
            SecureWipe.wipeBytes(digest); // erase our client side store.
        }
    }

    /**
     * Returns the state of the user authorization attempt.
     *
     * @return true if credentials are valid and false if this isn't the case.
     */
    public boolean isValid()
    {
        return valid;
    }
}
