/*
 * Sends one SOAP request per invoke over HTTP POST and keeps the parsed reply for getResponse.
 * Elements go into a request envelope that lives as long as the transport; invoke writes it into a
 * byte buffer, optionally gzips it, posts it with headers, then reads either the success body or
 * the error body. With logging on, the whole body is buffered so its received size can be recorded
 * before parsing; otherwise the stream is parsed directly. Network failures are rethrown as
 * IOExceptions with user-readable messages, and the connection is disconnected on every exit.
 */
package com.lannotia.soap.time;

import a.c.i;
import a.d.a.f;

import com.lannotia.core.error.BaseException;
import com.lannotia.io.GzipCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * HttpSoapTransport
 *
 * Posts SOAP envelopes over HTTP, optionally gzip-compressing the request
 * and decompressing the response.
 *
 * Logging is used to ensure we can support content-length aware bandwidth stats
 * collection.
 *
 */
public class HttpSoapTransport
{
    String endpointUrl;
    /**
     * Default header value is a pair of double quotes; setSoapAction replaces it with an unquoted
     * namespace#operation string.
     */
    String soapAction = "\"\"";

    /**
     * Never replaced, so every invoke serializes the same instance that addEnvelopeElement has
     * been passing elements to.
     */
    a.c.b requestEnvelope = new a.c.b();
    /**
     * Replaced at the start of each parse in invoke; getResponse reads whichever instance is
     * current.
     */
    a.c.b responseEnvelope = new a.c.b();

    private boolean debug = false;
    private boolean dumpMessages = false;
    private boolean logging = false;
    private boolean gzipReceive = false;
    private boolean gzipSend = false;
    /**
     * Byte count actually posted, so it is the compressed size when gzipSend is on.
     */
    private int lastRequestLength = 0;
    /**
     * Only the logging branch of invoke sets this, so with logging off it keeps its previous
     * value.
     */
    private int lastContentLength = 0;
    private String namespace;
    public String dump;

    /**
     * Keeps callers from building a transport without an endpoint and namespace.
     */
    private HttpSoapTransport(){};

    public HttpSoapTransport(String url, String namespace)
    {
        this.endpointUrl = url;
        this.namespace = namespace;
    }

    public void setSoapAction(String operationName)
    {
        // For example namespace "urn:userMgrService" and operation "isUserValid" give
        // "urn:userMgrService#isUserValid"; a null namespace yields "null#isUserValid".
        this.soapAction = namespace + "#" + operationName;
    }

    public void setDumpMessages(boolean newSetting)
    {
        this.dumpMessages = newSetting;
    }

    public void setDebug(boolean newSetting)
    {
        this.debug = newSetting;
    }

    public void setLogging(boolean newSetting)
    {
        logging = newSetting;
    }

    public void setGzipReceive(boolean newSetting)
    {
        this.gzipReceive = newSetting;
    }

    public void setGzipSend(boolean newSetting)
    {
        this.gzipSend = newSetting;
    }

    /**
     * @return boolean state of the setting that indicates if requests
     * and responses are being recorded.
     */
    public boolean isLogging()
    {
        return logging;
    }

    /**
     * @return int indicating the last length of the request.
     */
    public int getLastRequestLength()
    {
        return lastRequestLength;
    }

    /**
     * @return int indicating the length of the last response body
     * as received.
     */
    public int getLastContentLength()
    {
        return lastContentLength;
    }

    public void invoke() throws IOException
    {
        HttpURLConnection connection = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // OutputStreamWriter without a charset encodes with the platform default charset, so
            // the posted bytes depend on it.
            a.d.b.a_2 xw = new a.d.b.a_2(new OutputStreamWriter(bos));

            requestEnvelope.a(xw);
            // Flushing before reading bos is needed; characters still held in the writer chain
            // would otherwise be missing from the posted body.
            xw.flush();
            byte[] out = null;
            if(gzipSend)
            {
                // zip it
                if(logging && debug)
                    System.out.println("output length, PRE zipping ["+bos.toByteArray().length+"]");

                out = GzipCodec.compress(bos.toByteArray());

                if(logging && debug)
                    System.out.println("output length, POST zipping ["+out.length+"]");
            }
            else
            {
                // just leave it
                out = bos.toByteArray();
            }
            lastRequestLength = out.length;

            if(this.debug && this.dumpMessages)
            {
                // Prints bos rather than out, so the dump stays readable when the body was
                // gzipped.
                System.out.println("requestDump ["+new String(bos.toByteArray())+"]");
                dump = null;
            }

            BufferedInputStream buffInStream = null;
            // Used both for the buffered stream and, doubled, for the read chunk in the logging
            // branch.
            int bufferSize  = 4048;
            URL url = new URL(endpointUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            if(gzipSend)
            {
                // This header has to track gzipSend so the server knows to decompress the body.
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            if(gzipReceive)
            {
                connection.setRequestProperty("Accept-Encoding","gzip, deflate");
            }
            connection.setRequestProperty("User-Agent", "kSOAP/1.2.0 (HttpTransportSE)");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Connection", "close");
            // Length of out, which is the post-compression size when gzipSend is on.
            connection.setRequestProperty("Content-Length", ""+out.length);
            connection.setRequestMethod("POST");
            if(debug)
            {
                System.out.println("Soap request length ["+out.length+"]");
            }
            OutputStream os = connection.getOutputStream();
            os.write(out, 0, out.length);
            // getOutputStream already connects, so the later connect call is a no-op for an open
            // connection.
            os.close();


            try
            {
                // getInputStream throws for HTTP error statuses; the catch then falls back to the
                // error body so a fault reply from the server can still be parsed.
                connection.connect();
                buffInStream = new BufferedInputStream(connection.getInputStream(), bufferSize);
            }
            catch(IOException ioe)
            {
                // read the error body instead; without one, report the original failure
                InputStream errorStream = connection.getErrorStream();
                if(errorStream == null)
                {
                    connection.disconnect();
                    // Rethrowing the original exception lets the outer catch map it to a readable
                    // message.
                    throw ioe;
                }
                buffInStream = new BufferedInputStream(errorStream, bufferSize);
            }

            byte[] buff;

            int len;
            if(this.debug)
            {
                System.out.println("logging ["+logging+"]");
                System.out.println("useGzipToReceive ["+gzipReceive+"]");
            }
            ByteArrayOutputStream logBos = null;
            f parser;
            // The logging branch holds the entire response in memory before parsing it.
            if(logging)
            {
                // buffer twice the stream buffer size
                buff = new byte[bufferSize*2];
                logBos = new ByteArrayOutputStream();
                // pull out data chunks and just keep track of these chunks
                while ((len = buffInStream.read(buff, 0, buff.length)) != -1)
                {
                    logBos.write(buff, 0, len);
                }
                buffInStream.close();

                byte[] logBytes = null;
                if(gzipReceive)
                {
                    // Records the compressed size: a 1200-byte gzipped body that expands to 5000
                    // bytes gives lastContentLength 1200.
                    lastContentLength = logBos.toByteArray().length;
                    if(logging && debug)
                        System.out.println("zipped lastContentLength ["+lastContentLength+"]");

                    // decompress
                    logBytes = GzipCodec.decompress(logBos.toByteArray());

                    if(logging && debug)
                        System.out.println("UN-zipped lastContentLength ["+logBytes.length+"]");
                }
                else
                {
                    logBytes = logBos.toByteArray();
                    lastContentLength = logBytes.length;

                    if(logging && debug)
                        System.out.println("lastContentLength ["+lastContentLength+"]");

                }
                if(this.debug && this.dumpMessages)
                    System.out.println("responseDump ["+new String(logBytes)+"]");
                // InputStreamReader without a charset decodes with the platform default.
                parser = new f(new InputStreamReader(new ByteArrayInputStream(logBytes)));
            }
            else
            {
                if(gzipReceive)
                {
                    // GZIPInputStream reads the gzip header when constructed, so a plain-text body
                    // fails here with a "Not in GZIP format" message, which the catch below turns
                    // into the service-unavailable message.
                    parser = new f(new InputStreamReader(new GZIPInputStream(buffInStream)));
                }
                else
                {
                    parser = new f(new InputStreamReader(buffInStream));
                }
            }
            // A fresh envelope per call keeps a previous response from being returned if parsing
            // fails.
            responseEnvelope = new a.c.b();
            responseEnvelope.a(parser);

            buffInStream.close();
        }
        catch (BaseException be)
        {
            // Flattened to an IOException carrying only the message, so callers see a single
            // checked type.
            throw new IOException(be.getMessage());
        }
        catch (IOException ioe)
        {
            // The message check runs before the type checks, so a bad gzip body is reported as the
            // service being unavailable whatever its exception type.
            if(ioe.getMessage() != null && ioe.getMessage().toLowerCase().indexOf("not in gzip format") > -1)
            {
	            throw new IOException("Service is temporarily unavailable.  Please try again.");
            }
            else if(ioe instanceof ConnectException)
            {
	            throw new IOException("Service is temporarily unavailable.  Please try again.");
            }
            else if(ioe instanceof SocketException)
            {
                throw new IOException("Network connection may be misconfigured.  Please verify" +
                    " " + "settings and try again.");
            }
            else if(ioe instanceof ProtocolException)
            {
                throw new IOException("Network connection is misbehaving a bit.  Please try" +
                    " " + "again.");
            }
            else if(ioe instanceof SSLException)
            {
                throw new IOException("Temporarily unable to process SSL certificates. " +
                    " " + "Please try again.");
            }
            else if(ioe instanceof UnknownHostException)
            {
                throw new IOException("Domain name service temporarily unavailable.  Please" +
                    " " + "verify settings and try again.");
            }
            else if(ioe instanceof SocketTimeoutException)
            {
                throw new IOException("Request for connection to service timed out.  Please" +
                    " " + "try again.");
            }
            else
            {
                // Any other IOException, including one rethrown from the error-body fallback,
                // passes through unchanged.
                throw ioe;
            }
        }
        catch (Exception e)
        {
            // Runtime failures become an IOException with only their message; the original
            // exception is not attached as a cause.
            throw new IOException(e.getMessage());
        }
        finally
        {
            try
            {
                if(connection != null)
                {
                    // Also runs after the error-stream path has already disconnected; any failure
                    // here is swallowed so it cannot replace the exception already being thrown.
                    connection.disconnect();
                }
            }
            catch (Exception ee)
            {
                // failure to clean up is ignored
            }
        }
    }

    public void addEnvelopeElement(i element)
    {
        requestEnvelope.a(element);
    }

    public i getResponse() throws a.c.f
    {
        // A result of type a.c.f is thrown instead of returned; any other non-null result is cast
        // to i, so a value of a third type ends in ClassCastException.
        if(responseEnvelope.a() instanceof a.c.f)
            throw (a.c.f) responseEnvelope.a();
        else
            return (i) responseEnvelope.a();
    }
}
