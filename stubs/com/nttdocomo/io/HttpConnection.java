/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.io), written from the game's calls:
 * an HTTP connection, as Connector.open returns it for an http URL (over
 * java.net.HttpURLConnection, see HttpConnector).
 */
package com.nttdocomo.io;

import java.io.IOException;
import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {
    String GET = "GET";

    void setRequestMethod(String method) throws IOException;

    void connect() throws IOException;

    int getResponseCode() throws IOException;
}
