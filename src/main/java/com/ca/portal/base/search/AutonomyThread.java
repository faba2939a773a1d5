/*
 * Runs a TCP listener that accepts idx data streams only from client IP addresses on a configured
 * allow-list and hands each stream to a background task through RunnableTaskManager. Each task
 * copies the idx records into one buffer, starting at the first #DREREFERENCE line. Before each
 * #DRECONTENT line it adds #DREFIELD metadata looked up from the document or discussion database,
 * and it removes that object's key from the shared index queue. At #DREENDDATA or end of stream it
 * appends its own terminator and POSTs the whole buffer to the DREADDDATA endpoint of the
 * configured index server.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Autonomy;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.UnicodeTranslator;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This is a thread that starts the AutonomyThread streamservice. An AutonomyThread is a program that
 * listens for autonomy idx files and forwards them to autonomy during online indexing. Incoming idx data
 * is read as ISO-8859-1.
 */

public class AutonomyThread extends Thread {
    /**
     * Static, so a port read by any constructor call applies to every instance; it stays 4040 when
     * idx.thread.port is missing or blank.
     */
    private static int port = 4040;
    /**
     * Allowed client addresses, matched case-insensitively against each connection's dotted
     * address text.
     */
    private String[] ipAddresses;
    private Translator tr;
    private String encoding = "ISO-8859-1";

    /**
     * Chosen once when the class loads and used only for the startup message; autoflush makes each
     * println appear at once.
     */
    private static java.io.PrintWriter systemerr = null;

    static {
        // When the local property is "true", console text is encoded as code page 437; if the JVM
        // lacks that charset, the default-encoded writer is used instead.
        if ("true".equals(com.ca.portal.base.properties.Local.getInstance().get("show.western.european.console.chars"))) {
            try {
                systemerr = new java.io.PrintWriter(new java.io.OutputStreamWriter(System.err, "Cp437"), true);
            } catch (java.io.UnsupportedEncodingException uee) {
                systemerr = new java.io.PrintWriter(System.err, true);
            }
        } else {
            systemerr = new java.io.PrintWriter(System.err, true);
        }
    }

    public AutonomyThread() {
        // The value is parsed without trimming, so it must be digits only; a NumberFormatException
        // propagates out of the constructor.
        String idxThreadPort = Autonomy.getInstance().get("idx.thread.port");

        if (idxThreadPort != null && idxThreadPort.trim().length() > 0) {
            port = Integer.parseInt(idxThreadPort);
        }

        String validIPAddress = Autonomy.getInstance().get("valid.ip.address");
        StringTokenizer st = new StringTokenizer(validIPAddress, ",");
        this.ipAddresses = com.ca.portal.util.StringUtility.tokenStringArray(st);

        tr = TranslatorController.getInstance().getDefaultTranslator();
    }

    /**
     * Binds once and loops forever; only an IOException from binding or from accept ends the loop,
     * while per-connection errors are handled inside.
     */
    public void run() {
        ServerSocket serverSocket = null;
        Socket clientSocket = null;

        try {
            serverSocket = new ServerSocket(port);
            String[] args = { InetAddress.getLocalHost().getHostName(), Integer.toString(port) };
            systemerr.println(tr.translate("{0} is listening on port {1}...success", args));

            while (true) {
                clientSocket = serverSocket.accept();

                try {
                    // 30-second read timeout, so a stalled client makes the reading task's
                    // readLine throw instead of blocking it forever.
                    clientSocket.setSoTimeout(30000);

                    String clientIPAddress = clientSocket.getInetAddress().getHostAddress();
                    if (GlobalData.debugMod(16)) {
                        Log.log("AutonomyThread. Incoming ip address: " + clientIPAddress);
                    }

                    // Reset per connection to the locale's default, then overridden by
                    // idx.thread.encoding for allowed clients; the stream itself is always decoded
                    // as ISO-8859-1.
                    encoding = EncodingManager.getEncodingFromLocale(tr.getLocale());
                    String idxThreadEncoding = Autonomy.getInstance().get("idx.thread.encoding");

                    boolean handedOff = false;
                    for (int i = 0; i < ipAddresses.length; i++) {
                        if (ipAddresses[i].equalsIgnoreCase(clientIPAddress)) {
                            if (idxThreadEncoding != null) {
                                encoding = idxThreadEncoding;
                            }

                            // ISO-8859-1 maps each byte to one char, so incoming bytes pass
                            // through unchanged when the buffer is written back as 8859_1.
                            BufferedReader br = new BufferedReader(new java.io.InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1"));
                            // The socket now belongs to the task; closing its reader after parsing
                            // also closes the socket's input stream and thus the socket.
                            RunnableTaskManager.run(new ProcessIDXFileTask(br));
                            handedOff = true;
                            break;
                        }
                    }
                    // Clients not on the list are dropped without any reply.
                    if (!handedOff) {
                        clientSocket.close();
                    }
                } catch (InterruptedIOException ie) {
                    continue;
                } catch (IOException ioe) {
                    // Other I/O errors are logged and only this client's socket is closed; the
                    // loop continues with the next accept.
                    Log.log(ioe);
                    try {
                        clientSocket.close();
                    } catch (IOException ce) {}
                }
            }
        } catch (IOException e) {
            Log.log(e);
        } finally {
            // Reached only when binding or accept fails.
            try {
                clientSocket.close();
                serverSocket.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Class to parse down the idx file and to forward it to Autonomy
     *
     */
    private class ProcessIDXFileTask implements Runnable {
        /**
         * Reader over one client's socket stream, owned and closed by this task.
         */
        private BufferedReader br;

        public ProcessIDXFileTask(BufferedReader bufferedReader) {
            br = bufferedReader;
        }

        /**
         * Any exception from parsing is logged here so it never reaches the executing thread;
         * close is repeated after parse's own close, which a BufferedReader tolerates.
         */
        public void run() {
            if (GlobalData.debugMod(16)) {
                Log.log("AutonomyThread. New thread: parse idx file");
            }

            try {
                parse(br);
                br.close();
            } catch (Exception e) {
                Log.log(e);
            }
        }

        /**
         * Only when unicode.escape.metadata is "true" (any case): text goes through
         * UnicodeTranslator.unicode, then every backslash becomes the literal "bbss"; otherwise it
         * is returned unchanged.
         */
        private String escapeUnsupportedChars(String s) {
            if ("true".equalsIgnoreCase(Autonomy.getInstance().get("unicode.escape.metadata"))) {
                s = UnicodeTranslator.unicode(s);
                s = StringUtil.replaceAll(s , "\\" , "bbss");
            }

            return s;
        }

        private void parse(BufferedReader idxData) {
            StringBuffer sb = new StringBuffer();
            // Carries the key from the latest #DREREFERENCE line to the #DRECONTENT line that
            // follows it.
            String objectKey = "";
            String urlIndexString;
            URL url;
            BufferedOutputStream out = null;
            HttpURLConnection connection = null;
            BufferedReader inBuffer = null;
            boolean validStart = false;
            boolean isUTF8 = false;

            try {
                String s;
                SearchObject doc = null;

                while ((s = idxData.readLine()) != null) {
                    // validStart latches at the first reference line, so any lines before it are
                    // dropped.
                    if (s.startsWith("#DREREFERENCE")) {
                        validStart = true;
                    }

                    if (!validStart) {
                        continue;
                    } else if (s.startsWith("#DREREFERENCE")) {
                        int start = s.lastIndexOf("/");
                        int end = s.lastIndexOf(".");
                        objectKey = s.substring(start + 1, end);
                        // UTF-8 handling applies only to PDF references, and only when
                        // AutonomySearchEngine.utfPDFs is set.
                        isUTF8 = "pdf".equalsIgnoreCase(s.substring(end + 1)) && AutonomySearchEngine.utfPDFs;
                        sb.append(s).append("\n");
                    } else if (s.startsWith("#DRECONTENT")) {
                        // Metadata is appended before the content line so every field precedes
                        // #DRECONTENT in the record.
                        doc = getSearchObject(objectKey);
                        // An object that is gone (lookup failed) has no fields to add.
                        if (doc != null) {
                            addMetadata(sb, doc, isUTF8);
                        }

                        HashMap indexQueue = AutonomySearchEngine.getIndexQueue();

                        // The queue is shared with AutonomySearchEngine; removal happens under the
                        // map's own lock, so other users must synchronize on the same map.
                        synchronized (indexQueue) {
                            indexQueue.remove(objectKey);
                        }

                        if (isUTF8) {
                            sb.append("#DREFIELD DRELANGAUGETYPE=\"" + AutonomySearchEngine.pdfLangType + "\"\n");
                        }

                        sb.append(s).append("\n");
                    } else if (s.startsWith("#DREENDDATA")) {
                        // The incoming terminator is not copied, and anything after it in the
                        // stream is never read.
                        break;
                    } else {
                        sb.append(s).append("\n");
                    }
                }

                // Also appended when the stream ends without a terminator; if no reference line
                // was seen, only this terminator is posted.
                sb.append("#DREENDDATA\n\n");
                idxData.close();

                String server = Autonomy.getInstance().get("autonomy.server");
                String port = Autonomy.getInstance().get("index.port");
                String protocol = "http";
                String protocolInUse;

                // A non-blank http.protocol such as "https" replaces the default scheme; a failure
                // reading it is logged and "http" is kept.
                try {
                    protocolInUse = Autonomy.getInstance().get("http.protocol");
                    if (protocolInUse != null && protocolInUse.trim().length() > 0) {
                        protocol = protocolInUse;
                    }
                } catch (Exception p) {
                    Log.log(p);
                }

                urlIndexString = new String(protocol + "://" + server + ":" + port + "/DREADDDATA?");
                url = new URL(urlIndexString);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setAllowUserInteraction(false);

                out = new BufferedOutputStream(connection.getOutputStream());

                String idxThreadEncoding = Autonomy.getInstance().get("idx.thread.encoding");
                if (idxThreadEncoding != null) {
                    encoding = idxThreadEncoding;
                }

                // Characters outside ISO-8859-1 become '?'; only the inserted metadata can contain
                // them, since the streamed lines were decoded as ISO-8859-1.
                out.write(sb.toString().getBytes("8859_1"));
                out.flush();

                // Requesting the input stream completes the POST and throws for an HTTP error
                // status; the response is read to the end and discarded.
                inBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String result = inBuffer.readLine();

                while (result != null) {
                    result = inBuffer.readLine();
                }

                if (GlobalData.debugMod(16)) {
                    Log.log("AutonomyThread: Output finished");
                }
            } catch (Exception e) {
                Log.log(e);
            } finally {
                // Each resource is closed in its own try because any of them is still null if an
                // earlier step failed.
                try {
                    inBuffer.close();
                } catch (Exception b) {}

                try {
                    out.close();
                } catch (Exception o) {}

                try {
                    connection.disconnect();
                } catch (Exception d) {}
            }
        }

        /**
         * This method fetches metadata from the SearchObject
         * Retrieves metadata for every object
         */
        private void addMetadata(StringBuffer sb, SearchObject obj, boolean isUTF8) {
            // Writes one #DREFIELD line per attribute, each value in double quotes and ending in a
            // newline.
            sb.append("#DREFIELD OBJECTKEY=\"" + obj.getUID() + "\"\n");
            sb.append("#DREFIELD CREATEDATE=\"" + obj.getCreateDate() + "\"\n");
            sb.append("#DREFIELD LASTMODDATE=\"" + obj.getLastModifiedDateTime() + "\"\n");
            sb.append("#DREFIELD LASTMODBY=\"" + obj.getLastModifiedBy() + "\"\n");

            sb.append("#DREFIELD OBJECTTYPE=\"" + obj.getObjectType() + "\"\n");

            // For UTF-8 PDFs the text's UTF-8 bytes are reinterpreted one byte per char, so the
            // ISO-8859-1 write emits the raw UTF-8 bytes; e.g. "é" becomes two chars, sent as
            // bytes C3 A9.
            if (isUTF8) {
                try {
                    sb.append("#DREFIELD OBJECTNAME=\"" + new String(escapeUnsupportedChars(obj.getObjectName()).getBytes("UTF-8"), "8859_1") + "\"\n");
                } catch (Exception e) {
                    sb.append("#DREFIELD OBJECTNAME=\"" + escapeUnsupportedChars(obj.getObjectName()) + "\"\n");
                }
            } else {
                try {
                    // Without UTF-8 the platform default charset supplies the bytes; on any
                    // exception the escaped text is used as is.
                    sb.append("#DREFIELD OBJECTNAME=\"" + new String(escapeUnsupportedChars(obj.getObjectName()).getBytes(), "8859_1") + "\"\n");
                } catch (Exception e) {
                    sb.append("#DREFIELD OBJECTNAME=\"" + escapeUnsupportedChars(obj.getObjectName()) + "\"\n");
                }
            }

            sb.append("#DREFIELD OWNERID=\"" + obj.getOwnerKey() + "\"\n");

            if (obj instanceof Document) {
                sb.append("#DREFIELD MIMETYPE=\"" + ((Document) obj).getMimeType() + "\"\n");
                sb.append("#DREFIELD ISLINK=\"" + ((Document) obj).isLink() + "\"\n");
            }

            // The FILENAME field is written only when the object has a file name.
            if (obj.getFileName() != null) {
                if (isUTF8) {
                    try {
                        sb.append("#DREFIELD FILENAME=\"" + new String(escapeUnsupportedChars(obj.getFileName()).getBytes("UTF-8"), "8859_1") + "\"\n");
                    } catch (Exception e) {
                        sb.append("#DREFIELD FILENAME=\"" + escapeUnsupportedChars(obj.getFileName()) + "\"\n");
                    }
                } else {
                    try {
                        sb.append("#DREFIELD FILENAME=\"" + new String(escapeUnsupportedChars(obj.getFileName()).getBytes(), "8859_1") + "\"\n");
                    } catch (Exception e) {
                        sb.append("#DREFIELD FILENAME=\"" + escapeUnsupportedChars(obj.getFileName()) + "\"\n");
                    }
                }
            }

            // Keys are space-separated, e.g. {3, 17, 42} gives "3 17 42"; null or empty keys still
            // write GROUPKEYS="".
            long[] keysArray = obj.getGroupKeys();
            StringBuffer groupkeysSb = new StringBuffer();
            if (keysArray != null) {
                for (int i = 0; i < keysArray.length; i++) {
                    groupkeysSb.append(keysArray[i]);
                    if (i < (keysArray.length - 1)) {
                        groupkeysSb.append(" ");
                    }
                }
            }

            sb.append("#DREFIELD GROUPKEYS=\"" + groupkeysSb.toString() + "\"\n");

            String desc;

            // CR and LF become spaces so the description stays on one idx line; any exception here
            // sets it to empty, so the field is still written.
            try {
                desc = StringUtil.replaceAll(obj.getDescription(), "\r", " ");
                desc = StringUtil.replaceAll(desc, "\n", " ");
            } catch (Exception e) {
                desc = "";
            }

            if (desc != null) {
                if (isUTF8) {
                    try {
                        sb.append("#DREFIELD DESCRIPTION=\"" + new String(escapeUnsupportedChars(desc).getBytes("UTF-8"), "8859_1") + "\"\n");
                    } catch (Exception e) {
                        sb.append("#DREFIELD DESCRIPTION=\"" + escapeUnsupportedChars(desc) + "\"\n");
                    }
                } else {
                    try {
                        sb.append("#DREFIELD DESCRIPTION=\"" + new String(escapeUnsupportedChars(desc).getBytes(), "8859_1") + "\"\n");
                    } catch (Exception e) {
                        sb.append("#DREFIELD DESCRIPTION=\"" + escapeUnsupportedChars(desc) + "\"\n");
                    }
                }
            }

            // Exactly one of PRIVE, PRIVG and PRIVO is "1": public levels set PRIVE, group levels
            // set PRIVG, and any other value falls to PRIVO.
            long priv = obj.getPermissions();

            if (priv == ObjectRec.PUBMODIFY ||
                    priv == ObjectRec.PUBVIEW_GROUPMODIFY ||
                    priv == ObjectRec.PUBVIEW) {
                sb.append("#DREFIELD PRIVE=\"1\"\n");
                sb.append("#DREFIELD PRIVG=\"0\"\n");
                sb.append("#DREFIELD PRIVO=\"0\"\n");
            } else if (priv == ObjectRec.GROUPMODIFY ||
                    priv == ObjectRec.GROUPVIEW) {
                sb.append("#DREFIELD PRIVE=\"0\"\n");
                sb.append("#DREFIELD PRIVG=\"1\"\n");
                sb.append("#DREFIELD PRIVO=\"0\"\n");
            } else {
                sb.append("#DREFIELD PRIVE=\"0\"\n");
                sb.append("#DREFIELD PRIVG=\"0\"\n");
                sb.append("#DREFIELD PRIVO=\"1\"\n");
            }
        }

        /**
         * A key without "_" is a document key; otherwise the digits before the first "_" are the
         * main key and the rest, with "_" turned into "/", is the entry key; e.g. "57_12_3" gives
         * 57 and "12/3". Returns null on any failure.
         */
        private SearchObject getSearchObject(String suid) {
            SearchObject doc = null;

            try {
                if (suid.indexOf("_") == -1) {
                    doc = DocumentDbAdapter.getDocument(Long.parseLong(suid));
                } else {
                    int splitSpot;
                    splitSpot = suid.indexOf("_");

                    long mainKey = Long.parseLong(suid.substring(0, splitSpot));
                    String subKey = suid.substring(splitSpot + 1);

                    subKey = StringUtil.replaceAll(subKey, "_", "/");

                    doc = DiscussionDbAdapter.getDiscussionEntry(subKey, mainKey);
                }

            } catch (Exception e) {
                Log.log(e);

                // After a failed lookup, every file in temp.directory whose name starts with the
                // key is deleted; if that directory cannot be listed, the loop throws and parsing
                // of the batch stops.
                File tempdir = new File(Autonomy.getInstance().get("temp.directory"));
                File[] files = tempdir.listFiles(new AutonomyTempFileFilter(suid));

                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }

            return doc;
        }
    }

    /**
     * Accepts file names that begin with the given key.
     */
    private static class AutonomyTempFileFilter implements FilenameFilter {
        private String suid = null;
        public AutonomyTempFileFilter (String suid) {
            this.suid = suid;
        }

        public boolean accept(File dir, String name) {
            return name.startsWith(suid);
        }
    }
}
