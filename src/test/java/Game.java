import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Phone;
import gameserver.ArchiveBuilder;
import gameserver.GameServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the game as the phone does: CacheLauncherApp.start with the eight launch arguments,
 * the server stand-in on 127.0.0.1, a scratchpad file of its own; the game thread idles
 * (GameCanvas.suspended) and the test runs the frames, each painted as the game loop paints it.
 */
class Game {
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22, STAR = 10;
    /**
     * The third argument is the threshold that StartupTest.ASK sets to 0 to make every later start
     * ask the server.
     */
    static final String[] ARGS = { "test", "3", "600", "status", "30", "false", "false", "0" };
    static ArchiveBuilder data;
    static GameServer server;
    static final List<GameCanvas> started = new ArrayList<GameCanvas>();

    final File scratchpad;
    CacheLauncherApp app;
    GameCanvas c;

    Game() throws Exception {
        scratchpad = File.createTempFile("scratchpad", ".bin");
        // Deleting the new temp file leaves a fresh path with no scratchpad, so the first start
        // finds no data. deleteOnExit still covers the file once the game creates it.
        scratchpad.delete();
        scratchpad.deleteOnExit();
    }

    /**
     * One server and archive are shared by every test and built on first use. Port 0 lets the
     * system pick a free port.
     */
    static synchronized String url() throws Exception {
        if (server == null) {
            data = new ArchiveBuilder(Paths.get("data"));
            data.build();
            server = new GameServer(data);
            server.start(0);
        }
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** One start of the application, as the phone starts it. */
    Game start(String url, String pp03, String... args) {
        // This is set before the start so that this Game's file is the one the application opens.
        System.setProperty("scratchpad.file", scratchpad.getPath());
        Phone.launch(url, pp03, args);
        GameCanvas.startupStatus = 100; // a fresh process: the check has not run
        // Static state left by an earlier start in this JVM is reset here, as a new process would
        // have it.
        GameCanvas.suspended = true;
        CacheLauncherApp.initialized = false;
        app = new CacheLauncherApp();
        app.start();
        // The canvas is read right after start(), so it belongs to this start.
        c = CacheLauncherApp.gameCanvas;
        started.add(c);
        return this;
    }

    /** A first run on a fresh scratchpad, against the server stand-in. */
    static Game first() throws Exception {
        return new Game().start(url(), null, ARGS);
    }

    /** A first run through the registration check, the download and the logo to the title. */
    static Game title() throws Exception {
        return first().until(11, 2);
    }

    /** A new game, its opening message closed: the player walks in the briefing room. */
    static Game field() throws Exception {
        return title().tap(SELECT).until(7, 3, SELECT);
    }

    /** Talks to the guard and takes the practice fight: the first command of the battle. */
    static Game battle() throws Exception {
        return field().hold(UP, 16).tap(SELECT).until(3, 4, SELECT);
    }

    /** Waits for the clock to pass the second of the last start-up check (scratchpad int 0). */
    Game later() throws Exception {
        // The check time is kept in whole seconds. Waiting until the clock passes it puts the next
        // start in a later second.
        while (System.currentTimeMillis() / 1000 <= scratchInt(0)) {
            Thread.sleep(50);
        }
        return this;
    }

    /** One pass of the phone's loop (GameCanvas.run): the frame, then the paint. */
    void frame() {
        c.updateFrame();
        c.paint(c.getGraphics());
    }

    /** Pixels lit in the box x0..x1, y0..y1 of the screen shown now. */
    int lit(int x0, int y0, int x1, int y1) {
        BufferedImage screen = Phone.screen(c);
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Alpha is masked off: any non-black pixel counts as lit.
                n += (screen.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    Game frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    Game until(int state, int sub) {
        return until(state, sub, -1);
    }

    /** At least one frame, then frames until the state and sub-state are reached; the key (if any) tapped every 8. */
    Game until(int state, int sub, int key) {
        int i = 0;
        do {
            // The key goes down on frames 0, 8, 16 and so on, and is released after each frame, so
            // every press is a fresh tap.
            if (key >= 0 && i % 8 == 0) {
                Phone.key(c, key, true);
            }
            frame();
            if (key >= 0) {
                Phone.key(c, key, false);
            }
        } while (++i < 5000 && (c.getState() != state || c.getSubState() != sub));
        assertTrue("state " + c.getState() + "/" + c.getSubState(), c.getState() == state && c.getSubState() == sub);
        return this;
    }

    Game hold(int key, int n) {
        Phone.key(c, key, true);
        frames(n);
        Phone.key(c, key, false);
        return this;
    }

    Game tap(int key) {
        // Held for one frame, then released for one, so the key registers as a single press.
        return hold(key, 1).frames(1);
    }

    /** Bytes of the scratchpad file (0 where it was never written). */
    byte[] scratch(int pos, int length) throws Exception {
        byte[] b = new byte[length];
        try (RandomAccessFile f = new RandomAccessFile(scratchpad, "r")) {
            f.seek(pos);
            f.read(b);
        }
        return b;
    }

    int scratchInt(int pos) throws Exception {
        // ByteBuffer is big-endian by default: the first byte is the high one.
        return ByteBuffer.wrap(scratch(pos, 4)).getInt();
    }

    static void stopAll() {
        for (GameCanvas g : started) {
            g.exitRequested = true;
        }
        started.clear();
    }
}
