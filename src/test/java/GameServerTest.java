import static org.junit.Assert.assertEquals;

import gameserver.ArchiveBuilder;
import gameserver.GameServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in answers the chunk URLs of downloadChunk and the status request of checkServerStatus. */
public class GameServerTest {

    static GameServer server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        ArchiveBuilder archive = new ArchiveBuilder(Paths.get("data"));
        archive.build();
        server = new GameServer(archive);
        server.start(0);
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Test
    public void chunksAtTheUrlsDownloadChunkBuilds() throws Exception {
        // sourceURL + extraData + <prefix> + 4 + "_" + name + "_0" + chunk + ".dat?uid=NULLGWDOCOMO"
        int[] sizes = { 102400, 102400, 102400, 47244 };
        for (int c = 0; c < 4; c++) {
            assertEquals(sizes[c], get(base + "app4_test_0" + c + ".dat?uid=NULLGWDOCOMO").length);
        }
    }

    @Test
    public void statusIsAlwaysNotRegistered() throws Exception {
        assertEquals("N", new String(get(base + "status"), "US-ASCII"));
        assertEquals("N", new String(get(base + "anything?key=1"), "US-ASCII"));
    }
}
