/*
 * Serializable holder for one mail attachment: its content as a String, file name, size, content
 * type and an integer serialization type, each set and read through plain accessors. The values
 * are stored as given and never checked against each other; the size, for example, is not compared
 * with the content's length. The only logic is a content-type test and a short text form.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.io.Serializable;

public class Attachment implements Serializable
{
    
    private int attachmentFileSize;
    private String attachment;
    private String attachmentFileName;
    private int attachmentSerializationType;
    private String attachmentContentType;
    
    public void setAttachment(String s)
    {
        this.attachment = s;
    }
    
    public void setAttachmentContentType(String s)
    {
        this.attachmentContentType = s;
    }
    
    public void setAttachmentFileName(String s)
    {
        this.attachmentFileName = s;
    }
    
    public void setAttachmentFileSize(int i)
    {
        this.attachmentFileSize = i;
    }
    
    public void setAttachmentSerializationType(int i)
    {
        this.attachmentSerializationType = i;
    }
    
    public String getAttachment()
    {
        return attachment;
    }
    
    /**
     * Returns true only when the content type is non-null and contains both substrings, anywhere
     * and in either order; a type holding just the first one gives false.
     */
    public boolean isTransientSpecialDeliveryAttachmentKey()
    {
        return ( attachmentContentType != null && 
                 attachmentContentType.contains("application/sd-unconstrained-attachment-key") && 
                 attachmentContentType.contains("transient.key") );
    }
    
    public String getAttachmentContentType()
    {
        return attachmentContentType;   
    }
    
    public String getAttachmentFileName()
    {
        return attachmentFileName;
    }
    
    public int getAttachmentFileSize()
    {
        return attachmentFileSize;
    }
    
    public int getAttachmentSerializationType()
    {
        return attachmentSerializationType;
    }
    
    /**
     * Gives the content type followed by the size, for example application/pdf size="1024 bytes";
     * a null type prints as "null".
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(attachmentContentType);
        sb.append(" size=\"");
        sb.append(attachmentFileSize);
        sb.append(" bytes\"");
        return sb.toString();
    }
    
}
