package com.ca.portal.resources.util.io;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it, for output nobody reads.
 */
public class NullOutputStream extends OutputStream {

    /**
     * Discards the byte.
     */
    public void write(int b) {
    }
}
