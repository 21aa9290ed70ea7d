/*
 * Stand-in for the phone's platform, written from the game's calls: the phone's part that
 * starts an application. It is given the eight launch arguments (the ADF's AppParam), the source
 * URL, the scratchpad file and an optional PP03 parameter, creates the application, calls
 * start(), and shows the current canvas in a 240x240 window with the keypad on the keyboard.
 * When the window comes back after being minimised it calls resume(), as the phone does after a
 * suspension.
 *
 * Command line:
 *   PhoneLauncher [-url SOURCE_URL] [-scratchpad FILE] [-PP03 VALUE] [ARG0 ... ARG7]
 * or the same as system properties: phone.sourceURL, scratchpad.file, phone.PP03 and
 * phone.AppParam (the eight arguments, separated by spaces); the command line wins. Also
 * scratchpad.size (bytes) and phone.AppClass (the application class, default CacheLauncherApp).
 *
 * Keys: arrows, Enter = select, 0-9, * and #, F1 / F2 = left / right soft key (their labels are
 * shown in the window title).
 */
package com.nttdocomo.ui;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PhoneLauncher {
    public static void main(String[] argv) throws Exception {
        String sourceURL = System.getProperty("phone.sourceURL");
        String scratchpad = System.getProperty("scratchpad.file");
        String pp03 = System.getProperty("phone.PP03");
        String appParam = System.getProperty("phone.AppParam", "").trim();
        List<String> args = new ArrayList<String>(appParam.isEmpty() ? List.<String>of() : Arrays.asList(appParam.split(" +")));
        List<String> given = new ArrayList<String>();
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-url") && i + 1 < argv.length) {
                sourceURL = argv[++i];
            } else if (argv[i].equals("-scratchpad") && i + 1 < argv.length) {
                scratchpad = argv[++i];
            } else if (argv[i].equals("-PP03") && i + 1 < argv.length) {
                pp03 = argv[++i];
            } else {
                given.add(argv[i]);
            }
        }
        if (!given.isEmpty()) {
            args = given;
        }
        if (sourceURL == null || scratchpad == null) {
            System.err.println("usage: PhoneLauncher -url SOURCE_URL -scratchpad FILE [-PP03 VALUE] ARG0 ... ARG7");
            System.exit(2);
        }
        System.setProperty("scratchpad.file", scratchpad);
        IApplication.launchArgs = args.toArray(new String[0]);
        IApplication.sourceURL = sourceURL;
        if (pp03 != null) {
            IApplication.parameters.put("PP03", pp03);
        }

        IApplication app = (IApplication) Class.forName(System.getProperty("phone.AppClass", "CacheLauncherApp"))
                .getDeclaredConstructor().newInstance();
        SwingUtilities.invokeAndWait(() -> openWindow(app));
        app.start();
    }

    private static void openWindow(IApplication app) {
        JFrame window = new JFrame();
        JPanel screen = new JPanel() {
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                Frame frame = Display.getCurrentFrame();
                if (frame instanceof Canvas) {
                    ((Canvas) frame).drawShown(g, 0, 0);
                }
            }
        };
        screen.setPreferredSize(new Dimension(Display.WIDTH, Display.HEIGHT));
        screen.setBackground(java.awt.Color.BLACK);
        window.add(screen);
        window.setResizable(false);
        window.pack();
        window.setTitle(title(null));
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Display.listener = () -> SwingUtilities.invokeLater(() -> {
            String title = title(Display.getCurrentFrame());
            if (!title.equals(window.getTitle())) {
                window.setTitle(title);
            }
            screen.repaint();
        });
        window.setFocusTraversalKeysEnabled(false);
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                key(e, 0);
            }

            public void keyReleased(KeyEvent e) {
                key(e, 1);
            }
        });
        window.addWindowListener(new WindowAdapter() {
            public void windowDeiconified(WindowEvent e) {
                new Thread(app::resume, "resume").start();
            }
        });
        window.setVisible(true);
        window.requestFocus();
    }

    /** The phone's key code of each keyboard key held down (by AWT key code). */
    private static final Map<Integer, Integer> held = new HashMap<Integer, Integer>();

    /** A keyboard key as the phone's key code (the bit getKeypadState sets for it), or -1. */
    static int keyCode(KeyEvent e) {
        // * and # by the character first: on many keyboards they are shifted digits.
        if (e.getKeyChar() == '*' || e.getKeyCode() == KeyEvent.VK_MULTIPLY) {
            return 10;
        }
        if (e.getKeyChar() == '#' || e.getKeyCode() == KeyEvent.VK_NUMBER_SIGN) {
            return 11;
        }
        int vk = e.getKeyCode();
        if (vk >= KeyEvent.VK_0 && vk <= KeyEvent.VK_9) {
            return vk - KeyEvent.VK_0;
        }
        if (vk >= KeyEvent.VK_NUMPAD0 && vk <= KeyEvent.VK_NUMPAD9) {
            return vk - KeyEvent.VK_NUMPAD0;
        }
        switch (vk) {
        case KeyEvent.VK_LEFT: return 16;
        case KeyEvent.VK_UP: return 17;
        case KeyEvent.VK_RIGHT: return 18;
        case KeyEvent.VK_DOWN: return 19;
        case KeyEvent.VK_ENTER: return 20;
        case KeyEvent.VK_F1: return 21;
        case KeyEvent.VK_F2: return 22;
        default: return -1;
        }
    }

    /** A key goes down (type 0) or up (1); it comes up as the code it went down as. */
    private static void key(KeyEvent e, int type) {
        Integer code;
        if (type == 0) {
            code = keyCode(e);
            held.put(e.getKeyCode(), code);
        } else {
            code = held.remove(e.getKeyCode());
        }
        Frame frame = Display.getCurrentFrame();
        if (code != null && code >= 0 && frame instanceof Canvas) {
            ((Canvas) frame).keyEvent(type, code);
        }
    }

    private static String title(Frame frame) {
        String left = frame == null ? null : frame.getSoftLabel(0);
        String right = frame == null ? null : frame.getSoftLabel(1);
        return "F1: " + (left == null ? "" : left) + "   F2: " + (right == null ? "" : right);
    }
}
