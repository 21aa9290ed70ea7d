/*
 * Stand-in for the phone's platform, written from the game's calls: the delegate that opens
 * http URLs for Connector, as com.nttdocomo.io.HttpConnection over java.net.HttpURLConnection.
 * With timeouts asked for, connecting and reading give up after 20 seconds (an IOException).
 */
package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import javax.microedition.io.Connection;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Wraps each opened http URL in an Http that passes every call on to one
 * java.net.HttpURLConnection. The access mode given to open is ignored, and openOutputStream
 * switches the connection to output when it is first asked for.
 */
class HttpConnector extends ConnectorAdapter {
    private static final int TIMEOUT_MS = 20000;

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Http(name, timeouts);
    }

    private static class Http implements HttpConnection {
        private final java.net.HttpURLConnection connection;

        Http(String url, boolean timeouts) throws IOException {
            connection = (java.net.HttpURLConnection) new URL(url).openConnection();
            if (timeouts) {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
            }
        }

        public void setRequestMethod(String method) throws IOException {
            connection.setRequestMethod(method);
        }

        public void connect() throws IOException {
            connection.connect();
        }

        public int getResponseCode() throws IOException {
            return connection.getResponseCode();
        }

        public InputStream openInputStream() throws IOException {
            return connection.getInputStream();
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            connection.setDoOutput(true);
            return connection.getOutputStream();
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public String getType() {
            return connection.getContentType();
        }

        public String getEncoding() {
            return connection.getContentEncoding();
        }

        public long getLength() {
            return connection.getContentLengthLong();
        }

        public void close() {
            connection.disconnect();
        }
    }
}
