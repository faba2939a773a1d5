/*
 * Listens on a TCP port for IDX data from hosts in the valid.ip.address list. It reads each
 * connection with a charset chosen from the host locale and settings, and hands the reader to
 * RunnableTaskManager as a ProcessIDXFileTask. Each task copies the IDX text and adds DREFIELD
 * lines before each #DRECONTENT line. For spider-produced documents it replaces the reference with
 * the original.location held in a metadata file under BasicSpider's temp directory. The result is
 * POSTed to the DREADDDATA endpoint of the index server named in the settings read through
 * Autonomy.getInstance(), and the encoding field is shared by the accept loop and every task.
 */
package com.ca.portal.base.spiderservice;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.base.properties.Autonomy;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class BasicSpiderAutonomyAdapter extends Thread {

    /**
     * Shared by all instances and read only when run opens the server socket, so setPort takes
     * effect only if called before that.
     */
    private static int port = 5050;
    /**
     * Written into the OBJECTKEY field of every document sent to the index server.
     */
    public static int SPIDEROBJECTKEY = -1;
    private static PrintWriter systemerr = null;
    /**
     * Never changed in this class, so the Japanese handling depends only on host.locale being ja.
     */
    private boolean JAPANESECONVERSION = true;
    /**
     * Replaced for each accepted connection and read again by parse when it posts, so a task
     * encodes with the value in force at posting time, not the one from its own connection.
     */
    private String encoding = "ISO-8859-1";
    private String[] ipAddresses;
    private Translator translator;

    static {
        // The console writer uses code page 437 when show.western.european.console.chars is true,
        // falls back to the platform default if that charset is unavailable, and flushes on each
        // println.
        if ("true".equals(Local.getInstance().get("show.western.european.console.chars"))) {
            try {
                systemerr = new PrintWriter(new OutputStreamWriter(System.err, "Cp437"), true);
            } catch (UnsupportedEncodingException uee) {
                systemerr = new PrintWriter(System.err, true);
            }
        } else {
            systemerr = new PrintWriter(System.err, true);
        }
    }

    public BasicSpiderAutonomyAdapter() {
        String idxThreadPort = String.valueOf(port);
        if (idxThreadPort != null && idxThreadPort.trim().length() > 0) {
            port = Integer.parseInt(idxThreadPort);
        }

        String validIPAddress = Autonomy.getInstance().get("valid.ip.address");
        // Addresses are split on commas and later compared, ignoring case, with the client's
        // numeric address text.
        StringTokenizer st = new StringTokenizer(validIPAddress, ",");
        ipAddresses = StringUtility.tokenStringArray(st);
        translator = TranslatorController.getInstance().getDefaultTranslator();
    }

    public static void setPort(int p) {
        port = p;
    }

    public void run() {
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        String clientIPAddress;

        try {
            serverSocket = new ServerSocket(port);
            systemerr.println(translator.translate("{0} is listening on port {1}...success",
                    new String[] {
                        InetAddress.getLocalHost().getHostName(), Integer.toString(port)
                    }));
            for (;;) {
                clientSocket = serverSocket.accept();
                try {
                    // The 30-second timeout covers every read on this socket, including reads the
                    // task makes later through its reader.
                    clientSocket.setSoTimeout(30000);
                    clientIPAddress = clientSocket.getInetAddress().getHostAddress();
                    if (GlobalData.debugMod(16)) {
                        Log.log("BasicSpiderAutonomyAdapter. Incoming ip address: " + clientIPAddress);
                    }
                    // Recomputed from the translator locale for each connection, then overridden
                    // by idx.thread.encoding whenever that setting is present.
                    encoding = EncodingManager.getEncodingFromLocale(translator.getLocale());
                    String idxThreadEncoding = Autonomy.getInstance().get("idx.thread.encoding");
                    boolean accepted = false;
                    // only clients listed in valid.ip.address may submit idx data
                    for (int i = 0; i < ipAddresses.length; i++) {
                        if (ipAddresses[i].equalsIgnoreCase(clientIPAddress)) {
                            BufferedReader br;
                            // For a host.locale of ja the reader auto-detects among Japanese
                            // encodings and ignores idx.thread.encoding; parse uses that setting
                            // again when it encodes the outgoing data.
                            if (JAPANESECONVERSION && Local.getInstance().get("host.locale").equalsIgnoreCase("ja")) {
                                br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "JISAutoDetect"));
                            } else {
                                if (idxThreadEncoding != null) {
                                    encoding = idxThreadEncoding;
                                }
                                br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), encoding));
                            }
                            // The socket stays open here because the task owns it through the
                            // reader, and closing a socket's input stream closes the socket.
                            RunnableTaskManager.run(new ProcessIDXFileTask(br));
                            accepted = true;
                            break;
                        }
                    }
                    if (!accepted) {
                        // Connections from unlisted addresses are closed without reading any data.
                        clientSocket.close();
                    }
                } catch (InterruptedIOException ie) {
                } catch (IOException ioe) {
                    Log.log(ioe);
                    try {
                        clientSocket.close();
                    } catch (IOException ce) {
                    }
                }
            }
        } catch (IOException e) {
            Log.log(e);
        } finally {
            try {
                clientSocket.close();
                serverSocket.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * One task is queued per accepted connection; run closes the reader after parse returns, and
     * parse logs its own failures.
     */
    private class ProcessIDXFileTask implements Runnable {
        private BufferedReader br;

        public ProcessIDXFileTask(BufferedReader bufferedReader) {
            br = bufferedReader;
        }

        public void run() {
            if (GlobalData.debugMod(16)) {
                Log.log("BasicSpiderAutonomyAdapter. New thread: parse idx file");
            }
            try {
                parse(br);
                br.close();
            } catch (Exception e) {
                Log.log(e);
            }
        }

        private void parse(BufferedReader idxData) {
            StringBuffer sb = new StringBuffer();
            BufferedReader inBuffer = null;
            BufferedOutputStream out = null;
            HttpURLConnection connection = null;

            try {
                String objectKey = "";
                String extension = "";
                boolean validStart = false;
                String metadata = "";
                boolean hasTitle = false;
                String title = "";
                for (String line; (line = idxData.readLine()) != null;) {
                    if (line.startsWith("#DREREFERENCE")) {
                        validStart = true;
                    }
                    if (!validStart) {
                        continue; //This is bogus leading data.  Ignore it.
                    }
                    if (line.startsWith("#DREREFERENCE")) {
                        //Need for every doc this to be reset
                        hasTitle = false;
                        title = "";
                        // The object key is the text between the last slash and the last dot, and
                        // the extension keeps the dot, so #DREREFERENCE d/spider12.txt gives
                        // spider12 and .txt. With no dot after the slash the extension is empty.
                        // With no slash the key starts at the line's first character, begins with
                        // #DRE and is never treated as a spider key.
                        int start = line.lastIndexOf("/");
                        int end = line.lastIndexOf(".");
                        if (end <= start) {
                            end = line.length();
                        }
                        objectKey = line.substring(start + 1, end);
                        extension = line.substring(end, line.length());
                        // Only references whose object key starts with "spider", in any case, are
                        // replaced by the original.location of their metadata. For other
                        // documents the reference line is kept, and the metadata from the
                        // previous spider document stays in use.
                        if (objectKey.toLowerCase().startsWith("spider")) {
                            metadata = getSpiderMetadata(objectKey, extension);
                            line = "#DREREFERENCE " + getMetadataValue("original.location", metadata);
                        }
                        sb.append(line).append("\n");
                    } else if (line.startsWith("#DRECONTENT")) {
                        // last.modified is stored in milliseconds and sent in seconds, so 5000
                        // becomes 5; a value that is not a number is logged and sent unchanged.
                        String metadataValue = getMetadataValue("last.modified", metadata);
                        try {
                            metadataValue = (Long.parseLong(metadataValue) / 1000) + "";
                        } catch (NumberFormatException nfe) {
                            Log.log(nfe);
                        }
                        sb.append("#DREFIELD LASTMODDATE=\"" + metadataValue + "\"\n");
                        // CREATEDATE is the time of this upload in seconds, not a value from the
                        // metadata.
                        sb.append("#DREFIELD CREATEDATE=\"" + (System.currentTimeMillis() / 1000) + "\"\n");
                        metadataValue = getMetadataValue("original.location", metadata);
                        sb.append("#DREFIELD DREREFERENCE=\"" + metadataValue + "\"\n");
                        sb.append("#DREFIELD DREFILENAME=\"" + metadataValue + "\"\n");
                        sb.append("#DREFIELD FILENAME=\"" + metadataValue + "\"\n");
                        sb.append("#DREFIELD OBJECTKEY=\"" + SPIDEROBJECTKEY + "\"\n");
                        sb.append("#DREFIELD LASTMODBY=\"-1\"\n");
                        sb.append("#DREFIELD OBJECTTYPE=\"-1\"\n");
                        sb.append("#DREFIELD OWNERID=\"-1\"\n");
                        sb.append("#DREFIELD MIMETYPE=\"\"\n");
                        sb.append("#DREFIELD ISLINK=\"\"\n");
                        sb.append("#DREFIELD GROUPKEYS=\"-1\"\n");
                        sb.append("#DREFIELD DESCRIPTION=\"\"\n");
                        sb.append("#DREFIELD PRIVE=\"1\"\n");
                        sb.append("#DREFIELD PRIVG=\"0\"\n");
                        sb.append("#DREFIELD PRIVO=\"0\"\n");
                        // Without a non-blank #DRETITLE for this document, the name comes from
                        // original.location. Values starting with http, or with no slash after the
                        // first character, are used whole; otherwise only the text after the last
                        // slash is used, so d/a.txt becomes a.txt.
                        if (!hasTitle) {
                            title = metadataValue;
                            if (title.toLowerCase().startsWith("http") || title.lastIndexOf("/") <= 0) {
                                //do nothing
                            } else {
                                title = title.substring(title.lastIndexOf('/') + 1);
                            }
                        }
                        sb.append("#DREFIELD OBJECTNAME=\"" + title + "\"\n");
                        // The added fields go before the #DRECONTENT line, which is copied after
                        // them.
                        sb.append(line).append("\n");
                    } else if (line.startsWith("#DRETITLE")) {
                        sb.append(line).append("\n");
                        // The line after #DRETITLE is taken as the title and copied too, so the
                        // loop never checks it for markers.
                        line = idxData.readLine();
                        title = line;
                        hasTitle = true;
                        if (title == null || title.trim().length() == 0) {
                            hasTitle = false;
                        }
                        sb.append(line).append("\n");
                    } else if (line.startsWith("#DREENDDATA")) {
                        // Reading stops at the first #DREENDDATA, anything after it is not sent,
                        // and one terminator is appended below whether or not the input had one.
                        break;
                    } else {
                        sb.append(line).append("\n");
                    }
                }
                sb.append("#DREENDDATA\n\n");

                idxData.close();
                String server = Autonomy.getInstance().get("autonomy.server");
                String indexPort = Autonomy.getInstance().get("index.port");
                String protocol = "http";
                try {
                    String protocolInUse = Autonomy.getInstance().get("http.protocol");
                    if (protocolInUse != null && protocolInUse.trim().length() > 0) {
                        protocol = protocolInUse;
                    }
                } catch (Exception p) {
                    Log.log(p);
                }
                // Uses autonomy.server and index.port, with the http scheme unless http.protocol
                // is set to a non-blank value.
                String urlIndexString = new String(protocol + "://" + server + ":" + indexPort + "/DREADDDATA?");
                URL url = new URL(urlIndexString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setAllowUserInteraction(false);
                out = new BufferedOutputStream(connection.getOutputStream());

                String idxThreadEncoding = Autonomy.getInstance().get("idx.thread.encoding");

                if (JAPANESECONVERSION && Local.getInstance().get("host.locale").equalsIgnoreCase("ja")) {
                    if (idxThreadEncoding == null) {
                        idxThreadEncoding = encoding;
                    }
                    // Japanese text is written by JapaneseConverter in idx.thread.encoding, or in
                    // the encoding field when that is unset. Names starting with euc use the EUC
                    // writer, Shift_JIS the SJIS writer, and any other name writeOtherData.
                    if (idxThreadEncoding.toLowerCase().startsWith("euc")) {
                        JapaneseConverter.writeEucData(sb.toString(), out);
                    } else if (idxThreadEncoding.equalsIgnoreCase("Shift_JIS")) {
                        JapaneseConverter.writeSjisData(sb.toString(), out);
                    } else {
                        JapaneseConverter.writeOtherData(sb.toString(), out, idxThreadEncoding);
                    }

                } else {
                    if (idxThreadEncoding != null) {
                        encoding = idxThreadEncoding;
                    }
                    // The text is encoded with the selected charset, and the bytes sent are in
                    // that encoding.
                    out.write(sb.toString().getBytes(encoding));
                    out.flush();
                }

                // Asking for the input stream sends the request and waits for the reply; the reply
                // lines are discarded, and an error status surfaces as an IOException that is
                // logged.
                inBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // drain the server response
                for (String result = inBuffer.readLine(); result != null; result = inBuffer.readLine()) {
                }
                if (GlobalData.debugMod(16)) {
                    Log.log("BasicSpiderAutonomyAdapter: Output finished");
                }

            } catch (Exception e) {
                Log.log(e);
            } finally {
                // Each close has its own try, so a null or failing resource does not stop the
                // others from being closed.
                try {
                    inBuffer.close();
                } catch (Exception ex) {
                }
                try {
                    out.close();
                } catch (Exception ex) {
                }
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                }
            }
        }

        private String getSpiderMetadata(String objectKey, String extension) {
            String result = "";
            BufferedReader is = null;

            try {
                // The key's first six characters are replaced by metadata and the extension is
                // kept, so spider12 with .txt reads metadata12.txt from the metadata directory.
                String metafileName = "metadata" + objectKey.substring("spider".length(), objectKey.length()) + extension;
                String pathName = BasicSpider.getTempDir() + File.separator + "metadata";
                File metadataDir = new File(pathName);
                File metadataFile = new File(metadataDir, metafileName);
                // Comparing canonical paths keeps the file inside the metadata directory; a name
                // that resolves elsewhere is logged as an IOException and yields an empty result.
                String metadataDirPath = metadataDir.getCanonicalPath();
                if (!metadataDirPath.endsWith(File.separator)) {
                    metadataDirPath = metadataDirPath + File.separator;
                }
                if (!metadataFile.getCanonicalPath().startsWith(metadataDirPath)) {
                    throw new IOException("Invalid metadata file name: " + metafileName);
                }

                is = new BufferedReader(new FileReader(metadataFile));
                StringWriter sw = new StringWriter();
                BufferedWriter os = new BufferedWriter(sw);
                DataPump.pump(is, os);
                result = sw.toString();
            } catch (IOException ioe) {
                Log.log(ioe);
            } finally {
                try {
                    is.close();
                } catch (Exception eee) {
                }
            }
            // Returns the whole file as text, or an empty string when it could not be read.
            return result;
        }

        /**
         * Metadata is text made of key=value lines. A key at the very start is read from after the
         * first = to the first newline. Otherwise the search looks for a newline, the key and =
         * and reads up to the next newline, so with lines original.location=x and
         * last.modified=5000 the key last.modified yields 5000. Null or empty input returns an
         * empty string.
         */
        private String getMetadataValue(String key, String metadataString) {
            if (metadataString == null || key == null || metadataString.length() < 1 || key.length() < 1) {
                return "";
            }
            int valStartsAt = 0;
            int valEndsAt = 0;
            if (metadataString.startsWith(key)) {
                valStartsAt = metadataString.indexOf("=") + 1;
                valEndsAt = metadataString.indexOf("\n");
            } else {
                valStartsAt = metadataString.indexOf("\n" + key + "=") + ("\n" + key + "=").length();
                valEndsAt = metadataString.indexOf("\n", valStartsAt);
            }
            String value = metadataString.substring(valStartsAt, valEndsAt);
            if (value == null) {
                return "";
            }
            return value;
        }
    }
}
