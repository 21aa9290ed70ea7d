/*
 * Reads the application's launch arguments into shared static fields, then creates the game
 * canvas, links it back to this application, displays it and runs it on its own thread. Other code
 * reads these statics, and resume forwards to the canvas only once the initialized flag is set.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

public class CacheLauncherApp extends IApplication {
    public static GameCanvas gameCanvas = null;

    public static String sourceUrl = null;

    public static String[] args = null;

    public static String cacheName = null;

    public static int cacheSize = 0;

    public static int threshold = 0;

    public static int frameWait = 0;

    public static String cacheKey = null;

    public static boolean debugMode = false;

    public static String extraData = null;

    public static boolean initialized = false;

    public static boolean needsStartupCheck = true;

    public void start() {
        sourceUrl = getSourceURL();
        // Arguments are read by fixed position, so at least eight must be supplied; items 1, 2 and
        // 4 must parse as integers or start throws.
        args = getArgs();
        cacheName = args[0];
        cacheSize = Integer.parseInt(args[1]);
        threshold = Integer.parseInt(args[2]);
        cacheKey = args[3];
        frameWait = Integer.parseInt(args[4]);

        if (args[5].equals("true")) {
        }

        // Only the exact lowercase string "true" enables debug mode.
        if (args[6].equals("true")) {
            debugMode = true;
        }

        extraData = args[7];

        // "0" stands for no extra data
        if (args[7].equals("0")) {
            extraData = "";
        }

        gameCanvas = new GameCanvas();
        // The back-reference is set before the canvas is shown or its thread starts.
        GameCanvas.gameController = this;

        System.gc();

        Display.setCurrent(gameCanvas);

        // The canvas runs on its own thread, so start returns immediately.
        new Thread(gameCanvas).start();
    }

    public void resume() {
        // Nothing here sets initialized, so resume does nothing until other code sets it to true.
        if (initialized) {
            // Runs only after the game has been initialised.
            gameCanvas.resumeGame();

            if (PhoneSystem.getAttribute(0) == 1) {
                PhoneSystem.setAttribute(0, 1);
            }
        }
    }
}
