package com.ca.portal.base.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DynamicContentUtility {

    /**
     * The dynamic component persists for comp-key 6387, under the name "myobject" can obtain
     * an OutputStream using a name like "or-6387-myObject.dat" along with interfaces that
     * will be provided by utility interfaces. The component utility interface provide a
     * scratch location that is known to the core portal and is encouraged for use by
     * dynamic components, as these files will be removed when the dynamic component instance
     * is deleted
     */
    public void saveBytes(String name, byte[] b) throws IOException;
    public byte[] loadBytes(String name) throws IOException;

    public OutputStream getOutputStream(String name) throws IOException;
    public InputStream getInputStream(String name) throws IOException;

}
