import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

/** The registration check at start-up (state 23), against the server stand-in and a dead one. */
public class StartupTest {
    // threshold 0: every start after the first asks the server
    static final String[] ASK = { "test", "3", "0", "status", "30", "false", "false", "0" };

    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void firstRunGoesOnLaterRunIsRefused() throws Exception {
        Game g = new Game().start(Game.url(), null, ASK).frames(3);
        // The first run does not ask the server and goes on to the download, state 1.
        assertEquals(1, GameCanvas.startupStatus);
        assertEquals(1, g.c.getState());
        // Same Game, same scratchpad, so this start counts as a later one.
        g.start(Game.url(), null, ASK).frames(2);
        assertEquals(0, GameCanvas.startupStatus); // "N": not registered
        g.frames(50);
        assertEquals(23, g.c.getState()); // the refusal stays until a key ends the application
        // The band y 135 to 150, where a fourth line would be, stays dark.
        assertEquals(0, g.lit(0, 135, 240, 150)); // three lines of message
    }

    @Test
    public void connectionFailsAfterTheRetries() throws Exception {
        ServerSocket s = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
        Game g = new Game();
        for (int run = 1; run <= 5; run++) {
            // Every run here is let through until the failure count runs out.
            g.start(dead, null, ASK).frames(2);
            assertEquals("run " + run, 1, GameCanvas.startupStatus);
        }
        // Runs 2 to 5 asked and failed, four in all. Run 1 asked nothing.
        assertEquals(4, g.scratchInt(12)); // four failed checks let through
        g.start(dead, null, ASK).frames(2);
        assertEquals(-1, GameCanvas.startupStatus); // the connection-failure message
        assertEquals(23, g.c.getState());
        assertTrue(g.lit(0, 135, 240, 150) > 0); // its fourth line
    }
}
