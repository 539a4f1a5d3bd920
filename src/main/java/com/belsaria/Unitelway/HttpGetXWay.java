/*
 * Fetches a fixed page over a raw socket with a minimal HTTP/1.0 GET and extracts an XWAY network
 * and station from it. connect sends the request, and getInputStream and getOutputStream call it
 * when not yet connected. getXWayAddress calls getBody, which calls getContent, which calls
 * getAll; getAll reads the socket to end of stream and then disconnects, and each later step cuts
 * the text down. The header methods read lines from the same stream once, so whatever they consume
 * is no longer in the text getAll returns.
 */
package com.belsaria.Unitelway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class HttpGetXWay extends HttpURLConnection {

    Socket sock = null;
    String file, user, password;
    private static final char keySeparator = ':';
    Hashtable keys = new Hashtable();
    Vector headers = new Vector();
    boolean gotten = false;

    public HttpGetXWay(String host) throws Exception {
        super(new URL("http://" + host));
        // The path ends in "?" because connect appends the client's local address in dotted form
        // as the last part of the query.
        this.file = "/unsecure/embedded/get?getxway?";
    }

    /**
     * The network text runs from just after "Network:" (8 characters) up to "Station:", and the
     * station text is the rest, joined as "<network>.<station>.0" without trimming. A body of
     * "Network:5Station:12" gives "5.12.0". A missing label or any exception, including a null
     * body, returns the fallback string.
     */
    public String getXWayAddress() {
        String xwaystation = "101.63.0";
        try {
            String body = this.getBody();

            int networkIndex = body.indexOf("Network:");
            int stationIndex = body.indexOf("Station:");

            if (networkIndex != -1 && stationIndex != -1) {
                String network = body.substring(networkIndex + 8, stationIndex);
                String station = body.substring(stationIndex + 8);
                xwaystation = network + "." + station + ".0";
            }
        } catch (Exception ex) {
        }
        return xwaystation;
    }

    public void connect() throws IOException {
        if (connected) {
            return;
        }
        InetAddress addr = InetAddress.getByName(this.getURL().getHost());
        int port = getURL().getPort();
        // If the URL has no explicit port, the standard HTTP port 80 is used.
        if (port == -1) {
            port = 80;
        }

        sock = new Socket(addr, port);
        OutputStream outs = sock.getOutputStream();
        String clientip = sock.getLocalAddress().getHostAddress();
        // HTTP/1.0 without keep-alive has the server close the connection after the response,
        // which is what lets getAll read until end of stream.
        String msg = "GET " + file + clientip + " HTTP/1.0\r\n\r\n";
        send(outs, msg);

        connected = true;
    }

    /**
     * connected is cleared so a later getInputStream reconnects and resends the request; gotten is
     * not reset.
     */
    public void disconnect() {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException ioe) {
            }
            sock = null;
        }
        connected = false;
    }

    /**
     * Each byte becomes one char, and the status line and headers are included unless getHeaders
     * already read them. The finally block closes the stream and the socket even when a read
     * fails.
     */
    public Object getAll() throws IOException {
        InputStream dis = getInputStream();
        StringBuffer response = new StringBuffer();

        int b;
        try {
            while ((b = dis.read()) >= 0) {
                response.append((char) b);
            }
        } finally {
            dis.close();
            disconnect();
        }

        return response.toString();
    }

    public Object getContent() throws IOException {
        String s = getAll().toString();
        if (s != null) {
            // Keeps the text from the first "<HTML>", an exact-case match, or the whole response
            // if the tag is absent.
            int i = s.indexOf("<HTML>");
            if (i < 0) {
                i = 0;
            }
            s = s.substring(i);
        } else {
            new IOException("getContent Exception : No response from the server");
        }
        return s;
    }

    public String getBody() throws IOException {
        String s = getContent().toString();
        int i, j;
        if (s != null) {
            s.toUpperCase();
            i = s.indexOf("<BODY");
            i = s.indexOf(">", i);
            j = s.indexOf("</BODY>");
            // Returns the text between the end of the opening body tag and "</BODY>", or null when
            // either is not found.
            if (i >= 0 && j >= 0) {
                s = s.substring(i + 1, j);
            } else {
                new IOException("getBody Exception : No tag <BODY> or </BODY> in the Web page");
                s = null;
            }
        } else {
            new IOException("getBody Exception : No content in the Web page");
        }

        return s;
    }

    public boolean usingProxy() {
        return false;
    }

    public InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }

        return sock.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (!connected) {
            connect();
        }

        return sock.getOutputStream();
    }

    /**
     * Index 0 is the status line: it has no colon, so getField returns the whole line and
     * getHeaderFieldKey returns null.
     */
    public String getHeaderField(int n) {
        getHeaders();
        return (n < headers.size()) ? getField((String) headers.elementAt(n)) : null;
    }

    /**
     * Keys are stored in lower case, and a repeated header keeps only its last value.
     */
    public String getHeaderField(String key) {
        getHeaders();
        return (String) keys.get(key.toLowerCase());
    }

    public String getHeaderFieldKey(int n) {
        getHeaders();
        return (n < headers.size()) ? getKey((String) headers.elementAt(n)) : null;
    }

    /**
     * Writes only the low 8 bits of each char, then flushes so the request leaves at once.
     */
    static void send(OutputStream dos, String s) throws IOException {
        int i;
        for (i = 0; i < s.length(); i++) {
            dos.write(s.charAt(i));
        }
        dos.flush();
    }

    /**
     * Reads up to '\n' or end of stream and drops '\r'; an empty result, whether from a blank line
     * or from end of stream, is what getHeaders stops on.
     */
    static String recv(InputStream dis) throws IOException {
        String s = "";
        int b;
        while ((b = dis.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                s = s + (char) b;
            }
        }
        return s;
    }

    static String getKey(String s) {
        String key = null;
        if (s != null) {
            int i = s.indexOf(keySeparator);
            if (i >= 0) {
                key = s.substring(0, i).toLowerCase();
            }
        }
        return key;
    }

    static String getField(String s) {
        String field = s;
        if (s != null) {
            int i = s.indexOf(keySeparator);
            if (i >= 0) {
                field = s.substring(i + 1).trim();
            }
        }
        return field;
    }

    /**
     * gotten is set before reading, so a failed read is not retried. An IOException is printed,
     * and any headers read before it are kept.
     */
    void getHeaders() {
        if (gotten) {
            return;
        }

        gotten = true;
        try {
            InputStream dis;
            String header;

            connect();
            dis = sock.getInputStream();
            for (;;) {
                header = recv(dis);
                if (header.length() == 0) {
                    break; // an empty line ends the headers
                }
                headers.addElement(header);
                String key = getKey(header);
                if (key != null) {
                    keys.put(key, getField(header));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
