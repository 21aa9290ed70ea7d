/*
 * Drives save and load through the field menu and reads the scratchpad file at fixed offsets to
 * check what was written. The save block from offset 52 is checked field by field and read back
 * with loadSave. A transfer code is captured through an IApplication that records its launch
 * arguments, then imported by a fresh Game on its own scratchpad. A battle resumed mid-vibration
 * must restart the vibrator and redraw every panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;

/** Save and load, continue, the data transfer to the next chapter, resume. */
public class SaveTest {

    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void saveThenLoadThenContinueOnALaterStart() throws Exception {
        Game g = Game.field();
        GameCanvas c = g.c;
        g.tap(Game.SOFT1).until(7, 7).frames(8).tap(Game.UP).tap(Game.UP).tap(Game.UP); // Save
        // With a key given, until runs at least one frame and taps SELECT every 8 frames until
        // sub-state 22 is reached again.
        g.tap(Game.SELECT).until(7, 22).frames(8).tap(Game.SELECT).until(7, 22, Game.SELECT); // Yes
        assertEquals(1, c.extraFlag); // Load is open now
        assertEquals(1, g.scratchInt(36));
        g.frames(8).tap(Game.SOFT1).until(7, 7).frames(8).tap(Game.SOFT1).until(7, 3);
        // The wall stops the player at x 24, so the x of 120 after Load can only come from the
        // saved data.
        g.hold(Game.LEFT, 40);
        assertEquals(24, c.playerX);
        g.tap(Game.SOFT1).until(7, 7).frames(8).tap(Game.UP).tap(Game.UP); // Load
        g.tap(Game.SELECT).until(7, 26).frames(8).tap(Game.SELECT).until(7, 3);
        assertEquals(120, c.playerX);
        assertEquals(176, c.playerY);

        // later sleeps until the clock passes the second stored at scratchpad int 0. The same Game
        // restarts on its own scratchpad file, so the save made above is still there.
        g.later().start(Game.url(), null, Game.ARGS).until(11, 2); // a later start: no download
        assertEquals(1, g.c.cursor2[0]); // on Continue
        g.tap(Game.SELECT).until(7, 3);
        assertEquals(120, g.c.playerX);
        assertEquals(176, g.c.playerY);
        assertEquals(1, GameCanvas.state.flags[1]); // no opening again
    }

    @Test
    public void saveLayoutReadsBack() throws Exception {
        Game g = Game.field();
        GameCanvas c = g.c;
        g.hold(Game.UP, 5);
        c.sendSaveData();
        // 1370 bytes from offset 52; the offsets below are relative to 52.
        byte[] b = g.scratch(52, 1370);
        int[] at = { 0, 12, 16, 24, 432, 452, 456, 460, 988, 992, 1308, 1328, 1340, 1364 };
        // Calendar field 1 is YEAR, so offset 1340 holds the current year minus 1900.
        int[] is = { 0, 3, 15, 300, 0, 120, 156, 15, 1, 1, 65535, 1, Calendar.getInstance().get(1) - 1900, 3 };
        for (int i = 0; i < at.length; i++) {
            assertEquals("offset " + at[i], is[i], java.nio.ByteBuffer.wrap(b, at[i], 4).getInt());
        }
        // Zeroing these in memory first shows that loadSave takes its values from the file.
        c.playerX = 0;
        c.bannerTable[0][0] = 0;
        GameCanvas.state.flags[1] = 0;
        c.loadSave();
        assertEquals(120, c.playerX);
        assertEquals(15, c.bannerTable[0][0]);
        assertEquals(1, GameCanvas.state.flags[1]);

        c.stage = 7; // stage 7 before its flag 27: a save on (376, 560) comes back at y 551
        c.playerX = 376;
        c.playerY = 560;
        c.sendSaveData();
        c.loadSave();
        assertEquals(551, c.playerY);
    }

    @Test
    public void transferCodeExportedAndImported() throws Exception {
        Game g = Game.field();
        g.c.setUnitParam(0, 14, 123456);
        g.c.bannerTable[5][0] = 7;
        g.c.setUnitParam(1, 21, 5); // a one-digit weapon id, written as two digits
        g.hold(Game.DOWN, 16).tap(Game.SELECT).until(9, 1, Game.SELECT); // the door: the last scene
        g.until(15, 2, Game.SELECT).tap(Game.SELECT).until(15, 4).tap(Game.SOFT1).until(11, 2, Game.SELECT);
        // The ending leaves 1 in scratchpad byte 1422 before the title is reached.
        assertEquals(1, g.scratch(1422, 1)[0]);
        final String[][] launched = new String[1][];
        new IApplication() { // the phone: starts the next chapter
            public void start() {
            }

            // launched is a one-element array so that the anonymous class can store the argument
            // array it is handed.
            public void launch(int type, String[] args) {
                launched[0] = args;
            }
        };
        g.tap(Game.UP); // the third entry: data transfer
        assertEquals(2, g.c.cursor2[0]);
        g.tap(Game.SELECT).until(22, 2).tap(Game.SELECT).until(22, 4).tap(Game.SOFT1).until(22, 6);
        String code = launched[0][2];
        assertEquals("PP04", launched[0][1]);
        // 194 characters: four 17-character member blocks (2 + 6 + 5 + 2 + 2, e.g. "15", "123456",
        // param 15, weapon "20", armour "49"), then two digits per item, 63 items. Item 5 sits at
        // 68 + 2 × 5 = 78, and member 1's weapon at 17 + 13.
        assertEquals(4 * 17 + 63 * 2, code.length());
        assertTrue(code, code.startsWith(String.format("15123456%05d2049", g.c.getUnitParam(0, 15))));
        assertEquals("07", code.substring(4 * 17 + 10, 4 * 17 + 12)); // item 5
        assertEquals("05", code.substring(17 + 13, 17 + 15));

        // A new Game has a fresh scratchpad, and the code reaches the game as the pp03 launch
        // value.
        Game next = new Game().start(Game.url(), code, Game.ARGS).until(11, 2);
        next.tap(Game.SELECT).until(19, 2).tap(Game.SOFT1).until(19, 4);
        GameCanvas c = next.c;
        assertEquals(123456, c.getUnitParam(0, 14));
        assertEquals(20, c.getUnitParam(0, 21));
        assertEquals(49, c.getUnitParam(0, 22));
        assertEquals(5, c.getUnitParam(1, 21));
        assertEquals(7 + 5, c.bannerTable[5][0]); // and five more of item 5
        next.tap(Game.SELECT).until(7, 3, Game.SELECT); // the new chapter opens
        assertEquals(0, c.stage);
    }

    @Test
    public void resumeRestartsTheVibrationOfAHit() throws Exception {
        Game g = Game.battle();
        // At most 5000 taps of two frames each, stopping once a hit has set vibration state 1.
        for (int i = 0; i < 5000 && g.c.vibrationState[0] != 1; i++) {
            g.tap(Game.SELECT);
        }
        int left = g.c.vibrationState[1];
        // Attribute 1 is set to 0 so that the assertion after resume shows resume set it back to
        // 1.
        PhoneSystem.setAttribute(1, 0); // the phone stops the vibrator while suspended
        g.app.resume();
        assertEquals(1, PhoneSystem.getAttribute(1));
        assertEquals(left, g.c.vibrationState[1]);
        for (boolean b : g.c.panelDirty) {
            assertTrue(b); // every battle panel is drawn again
        }
        g.frames(1);
        assertEquals(3, g.c.getState()); // the battle goes on
    }
}
