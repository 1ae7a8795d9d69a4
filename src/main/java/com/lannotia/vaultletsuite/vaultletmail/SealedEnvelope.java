package com.lannotia.vaultletsuite.vaultletmail;

/**
 * Mutable public data bag; fields start as null or zero and are set directly by callers without
 * checks.
 */
public class SealedEnvelope
{
    public byte key[];
    public byte iv[];
    public long length;
    public String header;
    public String footer;
    public String filename;
    public String contentType;
    public int flags; 
    public MailItem[] attachments;
    public SealedEnvelope()
    {
    }
}
