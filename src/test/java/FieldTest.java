import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A new game in the briefing room (stage 0): its event script, walking, the field menu. */
public class FieldTest {

    @After
    public void stop() {
        Game.stopAll();
    }

    static String shown(int i) {
        // Messages are compared trimmed, so padding in the stored text does not matter.
        return GameCanvas.state.messages[i].trim();
    }

    @Test
    public void newGameOpeningTalkChoiceAndBox() throws Exception {
        Game g = Game.title().tap(Game.SELECT).until(7, 1).frames(60);
        ScriptInterpreter s = GameCanvas.state;
        assertEquals("Briefing room. Walk with the arrows,", shown(0));
        assertEquals(0, s.flags[1]);
        g.until(7, 3, Game.SELECT);
        assertEquals(1, s.flags[0]); // the opening is over
        assertEquals(1, s.flags[1]);
        // Sixteen frames are enough: the walk to y 116 in front of the guard takes 15 frames at 4
        // px a frame.
        g.hold(Game.UP, 16).tap(Game.SELECT).until(7, 1).frames(60); // the guard
        assertEquals("Guard: Care for a practice fight?", shown(0));
        g.tap(Game.SELECT).frames(10).tap(Game.DOWN);
        assertEquals(1, g.c.cursor2[0]); // "later"
        g.tap(Game.SELECT).frames(30);
        assertEquals("Guard: Any time you like.", shown(0));
        g.until(7, 3, Game.SELECT);
        // 120 to 72 is 12 frames at 4 px. The 13th frame only pushes against the box.
        g.hold(Game.LEFT, 13); // to the box, facing it
        assertEquals(72, g.c.playerX);
        g.tap(Game.SELECT).frames(60);
        assertEquals("You found an item in the box.", shown(0));
        g.until(7, 3, Game.SELECT);
        assertEquals(1, s.flags[2]);
        assertEquals(1, g.c.bannerTable[2][0]);
        g.tap(Game.SELECT).frames(60);
        assertEquals("The box is empty.", shown(0));
        g.until(7, 3, Game.SELECT);
        // Flag 2 keeps the box from giving the item a second time, so the count stays 1.
        assertEquals(1, g.c.bannerTable[2][0]);
    }

    @Test
    public void walkingStopsAtTheGuardAndTheWall() throws Exception {
        Game g = Game.field();
        int steps = g.c.encounterSteps;
        assertEquals(120, g.c.playerX);
        assertEquals(176, g.c.playerY);
        g.hold(Game.UP, 30);
        assertEquals(116, g.c.playerY); // the guard stands on (7,5)
        g.hold(Game.LEFT, 40);
        assertEquals(72, g.c.playerX); // the box on (3,7)
        g.hold(Game.DOWN, 5).hold(Game.LEFT, 40);
        assertEquals(136, g.c.playerY);
        assertEquals(24, g.c.playerX); // the wall
        // The player moves 4 px a frame. 60 + 48 + 20 + 48 = 176 px walked, which is 44 steps off
        // the counter.
        assertEquals(steps - (60 + 48 + 20 + 48) / 4, g.c.encounterSteps); // one a 4-pixel step, none when blocked
        assertEquals(7, g.c.getState());

        g.c.mapCols = 14; // an even column count: the lookup's +8 puts x 216 to 223 past the last column
        g.c.mapData = new byte[7 * 15];
        // The point is x 220, y 236. x + 8 = 228 lies past column 13, and it reads as blocked (1).
        assertEquals(1, g.c.getCollisionAt(14 * 16 - 4, 15 * 16 - 4, -1)); // in the bottom row
    }

    @Test
    public void menuUsesAnItemEquipsAndChangesASetting() throws Exception {
        Game g = Game.field();
        GameCanvas c = g.c;
        g.tap(Game.SOFT1).until(7, 7).frames(8);
        g.tap(Game.SELECT).until(7, 8).frames(8); // Items
        assertEquals(0, c.menuSelectIndex[0]); // item 0, 15 of them
        g.tap(Game.SELECT).until(7, 14).frames(8).tap(Game.SELECT).frames(1); // on the first member
        assertEquals(12, c.getSubState()); // refused: HP is full
        c.setUnitParam(0, 2, 100); // hurt: HP 100 of 300
        g.until(7, 14).tap(Game.SELECT).frames(20);
        // 100 + 300 / 4 = 175.
        assertEquals(175, c.getUnitParam(0, 2)); // a quarter of the maximum
        // One of item 0 is used: 15 becomes 14.
        assertEquals(14, c.bannerTable[0][0]);
        g.tap(Game.SOFT1).until(7, 8).frames(8).tap(Game.SOFT1).until(7, 7).frames(8);

        c.addItem(46, 1); // a uniform in the bag
        g.tap(Game.DOWN).tap(Game.DOWN).tap(Game.DOWN).tap(Game.SELECT).until(7, 14).frames(8); // Character
        g.tap(Game.SELECT).until(7, 18).frames(8).tap(Game.DOWN).tap(Game.SELECT).until(7, 19).frames(8); // armour
        assertEquals(46, c.menuSelectIndex[0]);
        assertEquals(49, c.menuSelectIndex[1]); // worn now
        // work[9] holds the defence shown for the member being equipped.
        int defence = c.work[9];
        g.tap(Game.SELECT).frames(2);
        assertEquals(46, c.getUnitParam(0, 22));
        // Bit 0 of bannerTable[n][1] marks item n as worn.
        assertEquals(0, c.bannerTable[49][1] & 1); // the suit is free again
        assertEquals(defence - 12 + 3, c.work[9]); // defence values 12 and 3
        g.tap(Game.SOFT1).until(7, 18).frames(8).tap(Game.SOFT1).until(7, 14).frames(8).tap(Game.SOFT1).until(7, 7).frames(8);

        assertEquals(3, c.cursor2[0]); // back on Character
        g.tap(Game.DOWN).tap(Game.DOWN); // Settings
        g.tap(Game.SELECT).until(7, 20).frames(8);
        g.tap(Game.SELECT).frames(2); // volume 2 -> 1
        assertEquals(1, c.getSetting(0));
        // The setting is written to the scratchpad at once, with no save.
        assertEquals(1, g.scratchInt(20)); // saved in the party block
        g.tap(Game.DOWN).tap(Game.DOWN).tap(Game.SELECT).frames(2); // all-at-once text on
        assertEquals(1, c.getSetting(2));
        assertEquals(1, g.scratchInt(28));
        g.tap(Game.SOFT1).until(7, 7).frames(8).tap(Game.SOFT1).until(7, 3);
    }

    @Test
    public void volumeKeyStepsDownAndWraps() throws Exception {
        Game g = Game.field();
        int[] expected = { 1, 0, 2 };
        // STAR steps the volume 2, 1, 0 and then wraps to 2. Each step is stored at once.
        for (int v : expected) {
            g.tap(Game.STAR);
            assertEquals(v, g.c.getSetting(0));
            assertEquals(v, g.scratchInt(20));
        }
        // The volume key leaves the field state as it is.
        assertEquals(7, g.c.getState());
    }
}
