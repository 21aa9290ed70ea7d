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
        g.hold(Game.UP, 16).tap(Game.SELECT).until(7, 1).frames(60); // the guard
        assertEquals("Guard: Care for a practice fight?", shown(0));
        g.tap(Game.SELECT).frames(10).tap(Game.DOWN);
        assertEquals(1, g.c.cursor2[0]); // "later"
        g.tap(Game.SELECT).frames(30);
        assertEquals("Guard: Any time you like.", shown(0));
        g.until(7, 3, Game.SELECT);
        g.hold(Game.LEFT, 13); // to the box, facing it
        assertEquals(72, g.c.cursor);
        g.tap(Game.SELECT).frames(60);
        assertEquals("You found an item in the box.", shown(0));
        g.until(7, 3, Game.SELECT);
        assertEquals(1, s.flags[2]);
        assertEquals(1, g.c.bannerTable[2][0]);
        g.tap(Game.SELECT).frames(60);
        assertEquals("The box is empty.", shown(0));
        g.until(7, 3, Game.SELECT);
        assertEquals(1, g.c.bannerTable[2][0]);
    }

    @Test
    public void walkingStopsAtTheGuardAndTheWall() throws Exception {
        Game g = Game.field();
        int steps = g.c.openDelay;
        assertEquals(120, g.c.cursor);
        assertEquals(176, g.c.targetY);
        g.hold(Game.UP, 30);
        assertEquals(116, g.c.targetY); // the guard stands on (7,5)
        g.hold(Game.LEFT, 40);
        assertEquals(72, g.c.cursor); // the box on (3,7)
        g.hold(Game.DOWN, 5).hold(Game.LEFT, 40);
        assertEquals(136, g.c.targetY);
        assertEquals(24, g.c.cursor); // the wall
        assertEquals(steps - (60 + 48 + 20 + 48) / 4, g.c.openDelay); // one a 4-pixel step, none when blocked
        assertEquals(7, g.c.getState());
    }
}
