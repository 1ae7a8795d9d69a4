/*
 * Data holder with public mutable fields and no logic; the no-argument constructor leaves every
 * field at its default value.
 */
package com.lannotia.vaultletsuite.vaultletmail;

public class SealedEnvelope
{
    public byte signature[];
    public byte preSharedPassphrase[];
    public long id;
    public String retainedContentLocator;
    public String content;
    public String notificationAddress;
    public String name;
    public int version;
    public MailItem[] recipients;
    public SealedEnvelope()
    {
    }
}
