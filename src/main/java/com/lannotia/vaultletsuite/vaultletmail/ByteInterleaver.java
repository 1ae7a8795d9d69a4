/*
 * Splits a byte array into the bytes at even indices and those at odd indices, hex-encoding each
 * group as a string in the given charset. interleaveEncoded decodes the two strings and alternates
 * them back into the original order. For a source of 5 bytes, the even string carries indices 0, 2
 * and 4 and the odd string carries 1 and 3.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.io.UnsupportedEncodingException;
import org.bouncycastle.util.encoders.Hex;

public class ByteInterleaver
{
    
    /**
     * Only gates console output of array lengths.
     */
    private static boolean debug = false;
    
    private ByteInterleaver()
    {
    }
    
    /**
     * The odd array holds floor(n/2) bytes: 5 bytes give (5-1)/2 = 2 and 4 give 2. An empty source
     * yields an empty string.
     */
    public static String encodeOddBytes(byte sourceBytes[], String charset) throws UnsupportedEncodingException
    {
        byte odds[] = null;
        if( (sourceBytes.length % 2) == 0 )
        {
            // EXACTLY EVEN
            odds = new byte[sourceBytes.length / 2];
        }
        else
        {
            odds = new byte[ (sourceBytes.length - 1) / 2];
        }
        
        if(debug) System.out.println("odds.length [" + odds.length + "]");
        int oddCount = 0;
        for( int i = 0; i < sourceBytes.length; i++ )
        {
            if( (i % 2) == 1 )
            {
                // ODD
                odds[oddCount++] = sourceBytes[i];
            }
        }
        return new String(Hex.encode(odds), charset);
    }
    
    /**
     * The even array holds ceil(n/2) bytes: 5 bytes give (5+1)/2 = 3 and 4 give 2.
     */
    public static String encodeEvenBytes(byte sourceBytes[], String charset) throws UnsupportedEncodingException
    {
        byte evens[] = null;
        
        if( (sourceBytes.length % 2) == 0 ) evens = new byte[sourceBytes.length / 2];
        else evens = new byte[ (sourceBytes.length + 1)/ 2];
        
        if(debug)
        {
            System.out.println("sourceBytes.length [" + sourceBytes.length + "]");
            System.out.println("evens.length [" + evens.length + "]");
        }
        int evenCount = 0;
        for( int i = 0; i < sourceBytes.length; i++ )
        {
            if( (i % 2) == 0 )
            {
                evens[evenCount++] = sourceBytes[i];
            }
        }
        return new String(Hex.encode(evens), charset);
    }
    
    /**
     * Expects evenPairs to decode to the same number of bytes as oddPairs, or one more, as the two
     * encode methods produce. An unknown charset name raises UnsupportedEncodingException.
     */
    public static byte[] interleaveEncoded(String evenPairs, String oddPairs, String charset) throws UnsupportedEncodingException
    {
        byte oddBytes[] = Hex.decode(oddPairs.getBytes(charset));
        byte evenBytes[] = Hex.decode(evenPairs.getBytes(charset));
        byte merge[] = new byte[oddBytes.length + evenBytes.length];
        int oddCount = 0;
        int evenCount = 0;
        int oddOrEven = 0;
        
        // With 3 even and 2 odd bytes the merge is e0 o0 e1 o1 e2, the inverse of the two encode
        // methods.
        for( int i = 0; i < merge.length; i++ )
        {
            oddOrEven = (i % 2); 
            if( oddOrEven == 0 )
            {
                merge[i] = evenBytes[evenCount++];   
            }
            else
            {
                merge[i] = oddBytes[oddCount++];
            }
        }
        return merge;
    }
    
}
