package com.ca.portal.base.api;

import java.io.InputStream;

/**
 * Interface for document metadata
 * 
 */
public interface DocumentContext {

    public long getObjectKey();
    
    public String getTitle();
    
    public String getHeadline();
    
    public String getFileName();
    
    public String getMimeType();
    
    public InputStream getInputStream() throws PortalException;
    
    /** for use only by transformers. allows document contents 
     * to be changed by transformers
     * 
     * @param is
     */
    public void setInputStream(InputStream is);    
    
    /** for use only by transformers. allows mime type 
     * to be changed by transformers
     * 
     * @param mime
     */
    public void setMimeType(String mime);
    
    /** for use only by transformers. allows filename
     * to be changed by transformers
     * 
     * @param name
     */
    public void setFileName(String name);      
}
