/*
 * Adapts the parent stream class to in-memory use. The array given to setIv is wrapped as a fresh
 * input stream on every call. start and finish also register a new ByteArrayOutputStream as the
 * parent's output, then call the parent's start or finish; generateKey returns what was collected
 * there. flush only sets the input and delegates, so it creates no output buffer. reset wipes the
 * held array and empties the buffer before resetting the parent.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.IvCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.io.IoUtils;
import com.lannotia.core.crypto.wipe.SecureWipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class ArrayStreamEncryptor extends StreamCrypter implements IvCipher
{

    /**
     * Read by every call. It is held by reference, so reset wipes the caller's own array.
     */
    private byte[] data = null;
    /**
     * Null until start or finish has run, so calling generateKey before then throws
     * NullPointerException.
     */
    private ByteArrayOutputStream outputBuffer = null;

    public ArrayStreamEncryptor( SecureRandom random)
    {
        super( random);
    }

    public void setIv( byte[] data)
    {
        this.data = data;
    }

    public byte[] generateKey()
    {
        return outputBuffer.toByteArray();
    }

    @Override
    public void flush() throws IOException
    {
        DataInputStream dataInput = null;
        ByteArrayInputStream byteInput = null;
        try
        {
            byteInput = new ByteArrayInputStream( data);
            dataInput = new DataInputStream( byteInput);

            super.setInput( dataInput);
            super.flush();
        }
        catch ( IOException e)
        {
            throw e;
        }
        finally
        {
            IoUtils.closeQuietly( dataInput);
            IoUtils.closeQuietly( byteInput);
        }
    }


    @Override
    public void start() throws UnsupportedVersionException, IOException
    {
        process( true);
    }

    @Override
    public void finish() throws UnsupportedVersionException, IOException
    {
        process( false);
    }

    /**
     * Shared body of start and finish. New streams are built on every call, so a second call reads
     * the array from its beginning and replaces the previous result.
     */
    private void process( boolean isEncryption) throws UnsupportedVersionException, IOException
    {
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;
        try
        {
            byteInput = new ByteArrayInputStream( data);
            dataInput = new DataInputStream( byteInput);

            outputBuffer = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream( outputBuffer);

            super.setInput( dataInput);
            super.setOutput( dataOutput);

            if ( isEncryption)
            {
                super.start();
            }
            else
            {
                super.finish();
            }

            // Pushes anything still buffered in the data stream into the byte buffer before the
            // caller reads it through generateKey.
            dataOutput.flush();
            outputBuffer.flush();
        }
        catch ( IOException e)
        {
            throw e;
        }
        finally
        {
            IoUtils.closeQuietly( dataInput);
            IoUtils.closeQuietly( byteInput);
            // The byte buffer itself stays open and its bytes stay readable through generateKey.
            IoUtils.closeQuietly( dataOutput);
        }
    }

    @Override
    public void reset()
    {
        if ( data != null)
        {
            // Overwrites the array in place before the reference is dropped.
            SecureWipe.wipeBytes( data);
        }
        data = null;
        if ( outputBuffer != null)
        {
            // The buffer object is kept but emptied, so generateKey after reset returns an empty
            // array rather than throwing.
            outputBuffer.reset();
        }
        super.reset();
    }

}
