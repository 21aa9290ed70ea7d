/*
 * Checks the chunked download against a local GameServer. A server whose chunk 2 is cut to 1000
 * bytes stops the game in state 1/3 with two chunks counted at scratchpad int 16. A retry against
 * a good server on the same port then completes all four chunks, stores the archive from offset
 * 1542 and unpacks the pictures and sounds. downloadChunk's return codes are checked directly for
 * a refused connection, an unusable URL and a scratchpad too small to hold a chunk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import gameserver.ArchiveBuilder;
import gameserver.GameServer;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The download of the four data chunks into the scratchpad and the unpacking (state 1). */
public class DownloadTest {

    /**
     * Clearing scratchpad.size matters because errorCodes sets it to 2000, and any later start in
     * the same JVM would otherwise get a scratchpad too small for chunk 0.
     */
    @After
    public void stop() {
        Game.stopAll();
        System.clearProperty("scratchpad.size");
    }

    @Test
    public void wrongSizedChunkIsRefusedAndTheRetryCompletes() throws Exception {
        // Called for its side effect: it builds the shared archive into Game.data, which the good
        // server below serves.
        Game.url();
        ArchiveBuilder cut = new ArchiveBuilder(Paths.get("data")) {
            public byte[] chunk(int c) {
                // Arrays.copyOf with a shorter length keeps only the first 1000 bytes of chunk 2;
                // every other chunk is served whole.
                return c == 2 ? Arrays.copyOf(super.chunk(c), 1000) : super.chunk(c);
            }
        };
        cut.build();
        GameServer bad = new GameServer(cut);
        // Port 0 lets the system pick a free port; the good server reopens that same port, so the
        // URL the game already holds still works for the retry.
        bad.start(0);
        int port = bad.port();
        Game g = new Game().start("http://127.0.0.1:" + port + "/", null, Game.ARGS).until(1, 3);
        assertEquals(2, g.scratchInt(16)); // chunks 0 and 1 kept
        assertArrayEquals(new byte[1000], g.scratch(1542 + 204800, 1000)); // nothing of chunk 2
        bad.stop();
        GameServer good = new GameServer(Game.data);
        good.start(port);
        try {
            // The finally block stops the good server even when until fails its assertion after
            // 5000 frames.
            g.tap(Game.SOFT2).until(12, 0); // retry
        } finally {
            good.stop();
        }
        assertEquals(4, g.scratchInt(16));
        // The whole archive matches byte for byte, so the retry rewrote chunk 2 completely rather
        // than keeping the cut copy.
        assertArrayEquals(Game.data.archive, g.scratch(1542, Game.data.archive.length));
        for (int i = 0; i < 99; i++) {
            assertNotNull("system picture " + i, g.c.boostImages[i]);
        }
        assertNotNull(g.c.actionImages[27]);
        assertNotNull(g.c.armorImages[63]);
        assertNotNull(g.c.bgTexture);
        assertNotNull(g.c.sounds[22]);
        assertNotNull(g.c.soundEffects[13]);
    }

    @Test
    public void errorCodes() throws Exception {
        Game g = Game.first();
        // Binding port 0 and closing the socket again yields a port nothing listens on, so the
        // connection is refused.
        ServerSocket s = new ServerSocket(0);
        CacheLauncherApp.sourceUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
        assertEquals(6, g.c.downloadChunk(0)); // no connection
        CacheLauncherApp.sourceUrl = "nowhere:";
        assertEquals(7, g.c.downloadChunk(0)); // no such connection at all
        CacheLauncherApp.sourceUrl = Game.url();
        System.setProperty("scratchpad.size", "2000");
        assertEquals(-1, g.c.downloadChunk(0)); // the scratchpad cannot hold it
        assertFalse(g.scratchpad.exists()); // nothing stored
    }
}
