/*
 * Stand-in for the RMI socket factory of Java 8 and older that tunnels RMI through HTTP POST
 * requests (removed from Java after 8). Written from the relay it talks to,
 * com.ca.portal.util.tunneling.HttpServer (RMITunnelingThread), for
 * com.ca.portal.test.util.tunneling.SampleRMIClient:
 * - A client socket to host:port sends each RMI message as one request to the relay on host,
 *   port 80 (system property rmi.http.relay.port may name another):
 *   "POST /java-rmi.cgi?port=<port> HTTP/1.0", a Content-length header and the message as the
 *   body. The relay reads the port after the '=' of that second token, forwards the body to
 *   <local host>:<port> and sends back the server's answer, whose body is the reply.
 * - A server socket takes both plain RMI connections and the requests the relay forwards
 *   ("POST / HTTP/1.0", Content-length, body); it answers such a request, when the RMI runtime
 *   closes the connection, with "HTTP/1.0 200 OK", Content-length and what the runtime wrote.
 * The relay opens a new connection for every request, so each request carries one message in
 * the single-operation form of the RMI wire protocol (header "JRMI", version, 0x4C); the
 * stream handshake the RMI runtime of this JVM starts with is answered on the client side.
 */
package sun.rmi.transport.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI socket factory whose client sockets go through the HTTP relay and whose server sockets
 * also understand the relay's requests.
 */
public class RMIHttpToCGISocketFactory extends RMISocketFactory {

    private static final int MAGIC = 0x4a524d49;
    private static final int HEADER_LENGTH = 7;
    private static final byte STREAM_PROTOCOL = 0x4b;
    private static final byte SINGLE_OP_PROTOCOL = 0x4c;
    private static final byte PROTOCOL_ACK = 0x4e;
    private static final byte DGC_ACK = 0x54;
    /** DGCAck and its unique identifier (int, long, short): the one message with no reply. */
    private static final int DGC_ACK_LENGTH = 15;

    /**
     * Returns a socket whose RMI messages go through the relay on host.
     */
    public Socket createSocket(String host, int port) throws IOException {
        return new HttpSendSocket(host, port, Integer.getInteger("rmi.http.relay.port", 80).intValue());
    }

    /**
     * Returns a server socket that takes plain RMI connections and relayed requests.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        return new HttpAwareServerSocket(port);
    }

    /**
     * Reads one line of an HTTP head, without its line end; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
            c = in.read();
        }
        return line.toString();
    }

    /**
     * Reads the header lines up to the empty one and returns the Content-length, -1 if none.
     */
    private static int readContentLength(InputStream in) throws IOException {
        int length = -1;
        String line = readLine(in);
        while (line != null && line.length() != 0) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
            line = readLine(in);
        }
        return length;
    }

    /**
     * Client side: buffers what the RMI runtime writes and sends it to the relay as one request
     * when the runtime waits for the reply.
     */
    private static class HttpSendSocket extends Socket {

        private static final int HEADER = 0;
        private static final int ENDPOINT = 1;
        private static final int MESSAGES = 2;

        private String host;
        private int port;
        private int relayPort;
        private int timeout = 0;
        private int state = HEADER;
        private byte[] header = new byte[HEADER_LENGTH];
        private ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private byte[] reply = new byte[0];
        private int replyPos = 0;
        private InputStream in = new TunnelInputStream();
        private OutputStream out = new TunnelOutputStream();

        HttpSendSocket(String host, int port, int relayPort) {
            this.host = host;
            this.port = port;
            this.relayPort = relayPort;
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public synchronized void setSoTimeout(int timeout) {
            this.timeout = timeout;
        }

        public synchronized int getSoTimeout() {
            return timeout;
        }

        /** Each request has its own connection: nothing to set here. */
        public void setTcpNoDelay(boolean on) {
        }

        /** Each request has its own connection: nothing to set here. */
        public void setKeepAlive(boolean on) {
        }

        /**
         * Takes the handshake and the whole messages off the written bytes; a DGCAck, which
         * gets no reply, is sent at once, the other messages when the runtime waits to read.
         */
        private synchronized void process(boolean reading) throws IOException {
            byte[] buf = pending.toByteArray();
            int used = 0;
            if (state == HEADER && buf.length >= HEADER_LENGTH) {
                DataInputStream head = new DataInputStream(new ByteArrayInputStream(buf));
                if (head.readInt() != MAGIC) {
                    throw new IOException("not an RMI stream");
                }
                System.arraycopy(buf, 0, header, 0, HEADER_LENGTH);
                header[HEADER_LENGTH - 1] = SINGLE_OP_PROTOCOL;
                used = HEADER_LENGTH;
                if (buf[HEADER_LENGTH - 1] == STREAM_PROTOCOL) {
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(ack);
                    data.writeByte(PROTOCOL_ACK);
                    data.writeUTF(InetAddress.getLocalHost().getHostAddress());
                    data.writeInt(0);
                    setReply(ack.toByteArray());
                    state = ENDPOINT;
                } else if (buf[HEADER_LENGTH - 1] == SINGLE_OP_PROTOCOL) {
                    state = MESSAGES;
                } else {
                    throw new IOException("RMI protocol not supported: " + buf[HEADER_LENGTH - 1]);
                }
            }
            if (state == ENDPOINT && buf.length - used >= 2) {
                // the client's host (UTF) and port, which a relayed request has no use for
                int length = 2 + (((buf[used] & 0xff) << 8) | (buf[used + 1] & 0xff)) + 4;
                if (buf.length - used >= length) {
                    used += length;
                    state = MESSAGES;
                }
            }
            while (state == MESSAGES && used < buf.length) {
                if (buf[used] == DGC_ACK && buf.length - used >= DGC_ACK_LENGTH) {
                    send(buf, used, DGC_ACK_LENGTH);
                    used += DGC_ACK_LENGTH;
                } else if (reading && buf[used] != DGC_ACK) {
                    setReply(send(buf, used, buf.length - used));
                    used = buf.length;
                } else {
                    break;
                }
            }
            pending.reset();
            pending.write(buf, used, buf.length - used);
        }

        private void setReply(byte[] bytes) {
            reply = bytes;
            replyPos = 0;
        }

        /**
         * Sends one message to the relay and returns the body of its answer.
         */
        private byte[] send(byte[] buf, int off, int len) throws IOException {
            Socket relay = new Socket(host, relayPort);
            try {
                relay.setSoTimeout(timeout);
                OutputStream req = new BufferedOutputStream(relay.getOutputStream());
                String head = "POST /java-rmi.cgi?port=" + port + " HTTP/1.0\r\n"
                        + "Content-length: " + (HEADER_LENGTH + len) + "\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                req.write(head.getBytes("ISO-8859-1"));
                req.write(header);
                req.write(buf, off, len);
                req.flush();
                DataInputStream res = new DataInputStream(new BufferedInputStream(relay.getInputStream()));
                String status = readLine(res);
                if (status == null || status.indexOf(" 200") < 0) {
                    throw new IOException("HTTP relay answered: " + status);
                }
                int length = readContentLength(res);
                if (length < 0) {
                    throw new IOException("HTTP relay answered without Content-length");
                }
                byte[] body = new byte[length];
                res.readFully(body);
                return body;
            } finally {
                relay.close();
            }
        }

        private class TunnelOutputStream extends OutputStream {
            public void write(int b) {
                synchronized (HttpSendSocket.this) {
                    pending.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                synchronized (HttpSendSocket.this) {
                    pending.write(b, off, len);
                }
            }

            public void flush() throws IOException {
                process(false);
            }
        }

        private class TunnelInputStream extends InputStream {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (HttpSendSocket.this) {
                    if (replyPos >= reply.length) {
                        process(true);
                    }
                    if (replyPos >= reply.length) {
                        return -1;
                    }
                    int n = Math.min(len, reply.length - replyPos);
                    System.arraycopy(reply, replyPos, b, off, n);
                    replyPos += n;
                    return n;
                }
            }

            public int available() {
                synchronized (HttpSendSocket.this) {
                    return reply.length - replyPos;
                }
            }
        }
    }

    /**
     * Server side: accepts HttpReceiveSockets.
     */
    private static class HttpAwareServerSocket extends ServerSocket {

        HttpAwareServerSocket(int port) throws IOException {
            super(port);
        }

        public Socket accept() throws IOException {
            Socket socket = new HttpReceiveSocket();
            implAccept(socket);
            return socket;
        }
    }

    /**
     * An accepted connection: a relayed request gives its body to the RMI runtime and gets
     * what the runtime wrote as its answer; any other connection is passed on as it is.
     */
    private static class HttpReceiveSocket extends Socket {

        private InputStream in = null;
        private OutputStream out = null;
        private ByteArrayOutputStream answer = null;

        private synchronized void open() throws IOException {
            if (in != null) {
                return;
            }
            BufferedInputStream raw = new BufferedInputStream(super.getInputStream());
            raw.mark(4);
            byte[] first = new byte[4];
            int n = 0;
            while (n < 4) {
                int r = raw.read(first, n, 4 - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            if (n == 4 && "POST".equals(new String(first, "ISO-8859-1"))) {
                readLine(raw);
                int length = readContentLength(raw);
                if (length < 0) {
                    throw new IOException("HTTP request without Content-length");
                }
                byte[] body = new byte[length];
                try {
                    new DataInputStream(raw).readFully(body);
                } catch (EOFException e) {
                    throw new IOException("HTTP request shorter than its Content-length");
                }
                in = new ByteArrayInputStream(body);
                answer = new ByteArrayOutputStream();
                out = answer;
            } else {
                raw.reset();
                in = raw;
                out = super.getOutputStream();
            }
        }

        public InputStream getInputStream() throws IOException {
            open();
            return in;
        }

        public OutputStream getOutputStream() throws IOException {
            open();
            return out;
        }

        /**
         * Sends the answer of a relayed request, then closes the connection.
         */
        public void close() throws IOException {
            ByteArrayOutputStream body = answer;
            answer = null;
            try {
                if (body != null && !isClosed()) {
                    OutputStream res = new BufferedOutputStream(super.getOutputStream());
                    String head = "HTTP/1.0 200 OK\r\n"
                            + "Content-length: " + body.size() + "\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n";
                    res.write(head.getBytes("ISO-8859-1"));
                    body.writeTo(res);
                    res.flush();
                }
            } finally {
                super.close();
            }
        }
    }
}
