package com.ca.portal.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * DataPump is responsible for transferring bytes from a given inputstream
 * and placing them in a given outputstream.
 *
 * DataPump provides numerous methods which not only move the data around but
 * also, by default flush the outputstream.  Without doing this, the data may
 * be "stuck" in a buffer on the output side.
 *
 */
public class DataPump
{
    public static void pump(InputStream in, OutputStream out)
    throws java.io.IOException
    {
        int numBytesRead = 0;
        byte[] someBytes = new byte[IOConstants.BYTE_BUFFER_SIZE];

        if (!(in instanceof BufferedInputStream))
        {
            in = new BufferedInputStream(in);
        }

        if (!(out instanceof BufferedOutputStream))
        {
            out = new BufferedOutputStream(out);
        }

        // Both streams are wrapped when not already buffered, and the flush at the end pushes the
        // wrapper's buffer through; neither stream is closed.
        numBytesRead = in.read(someBytes, 0, IOConstants.BYTE_BUFFER_SIZE);

        while(numBytesRead != -1)
        {
            out.write(someBytes, 0, numBytesRead);
            numBytesRead = in.read(someBytes, 0, IOConstants.BYTE_BUFFER_SIZE);
        }

        out.flush();
    }

    public static void pump(InputStream in, OutputStream out, boolean closeAfter)
    throws java.io.IOException
    {
        pump(in, out);

        if (closeAfter == true)
        {
            // The output is closed before the input.
            out.close();
            in.close();
        }
    }

    public static void pump(Reader in, Writer out, boolean closeAfter)
    throws java.io.IOException
    {
        pump(in, out);

        if (closeAfter == true)
        {
            out.close();
            in.close();
        }
    }

    public static void pump(InputStream in, OutputStream out, int totalBytesToRead)
    throws java.io.IOException
    {
        int total = 0;
        int numBytesRead = 0;
        byte[] someBytes = new byte[IOConstants.BYTE_BUFFER_SIZE];

        if (!(in instanceof BufferedInputStream))
        {
            in = new BufferedInputStream(in);
        }

        if (!(out instanceof BufferedOutputStream))
        {
            out = new BufferedOutputStream(out);
        }

        numBytesRead = in.read(someBytes, 0, Math.min(IOConstants.BYTE_BUFFER_SIZE, totalBytesToRead));

        while(numBytesRead != -1)
        {
            total += numBytesRead;
            out.write(someBytes, 0, numBytesRead);

            // Stops once totalBytesToRead bytes are copied; each read is limited to the bytes
            // still remaining, so nothing past the limit is copied.
            if (total >= totalBytesToRead)
            {
                break;
            }

            numBytesRead = in.read(someBytes, 0, Math.min(IOConstants.BYTE_BUFFER_SIZE, totalBytesToRead - total));
        }

        // Unlike the other pumps, this one always closes the output stream, which also closes the
        // caller's stream.
        out.close();
    }

    public static void pump(Reader in, Writer out)
    throws java.io.IOException
    {
        int numCharsRead = 0;
        char[] someChars = new char[IOConstants.CHAR_BUFFER_SIZE];

        if (!(in instanceof BufferedReader))
        {
            in = new BufferedReader(in);
        }

        if (!(out instanceof BufferedWriter))
        {
            out = new BufferedWriter(out);
        }

        numCharsRead = in.read(someChars);

        while(numCharsRead != -1)
        {
            out.write(someChars, 0, numCharsRead);
            numCharsRead = in.read(someChars);
        }

        // The wrapped writer is flushed but not closed, so the caller's writer stays open.
        out.flush();
    }

    /**
     * Reads the stream to its end and closes it in a daemon thread, so that a child process
     * writing to it never blocks on a full pipe.
     */
    public static void drain(final InputStream in) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[IOConstants.BYTE_BUFFER_SIZE];
                try {
                    while (in.read(buf) != -1) {
                    }
                } catch (IOException ignore) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
