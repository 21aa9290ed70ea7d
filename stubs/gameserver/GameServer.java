/*
 * Stand-in for the game's own server (not part of the game; the real server is not rebuilt).
 * A small HTTP server on 127.0.0.1 that
 *  - serves the four data chunks that GameCanvas.downloadChunk asks for, at the path it builds
 *    from the source URL: <sourceURL><extraData><prefix>4_<name>_0<chunk>.dat?uid=... (any
 *    file name of that shape, chunk 0 to 3), with the sizes it checks (102400, 102400, 102400
 *    and 47244 bytes). The chunks are built from data/ by ArchiveBuilder when the server starts.
 *  - answers every other request, among them the registration-status request of
 *    GameCanvas.checkServerStatus (<sourceURL><statusPath>), with "N": not registered. That is
 *    the licence check, and it stays in force: there is no key and no setting that changes the
 *    answer.
 *
 * System properties: gameserver.port (default 8080), gameserver.data (default "data").
 * Start: java -cp target/classes -Dgameserver.port=8080 gameserver.GameServer
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

    /** The file name downloadChunk asks for: ...4_<name>_0<chunk>.dat */
    static final Pattern CHUNK = Pattern.compile("[^/]*4_[^/]+_0([0-3])\\.dat");

    /** The one answer to the registration-status request: not registered. */
    static final byte[] NOT_REGISTERED = "N".getBytes(StandardCharsets.US_ASCII);

    final byte[][] chunks = new byte[4][];
    HttpServer http;

    public GameServer(ArchiveBuilder archive) {
        for (int c = 0; c < 4; c++) {
            chunks[c] = archive.chunk(c);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("gameserver.port", "8080"));
        ArchiveBuilder archive = new ArchiveBuilder(Paths.get(System.getProperty("gameserver.data", "data")));
        archive.build();
        GameServer server = new GameServer(archive);
        server.start(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + server.port() + "/ ("
                + archive.archive.length + " bytes of data in four chunks)");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        Matcher m = CHUNK.matcher(file);
        byte[] body;
        String type;
        if (m.matches()) {
            body = chunks[Integer.parseInt(m.group(1))];
            type = "application/octet-stream";
        } else {
            body = NOT_REGISTERED;
            type = "text/plain";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
