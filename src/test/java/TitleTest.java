import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.nttdocomo.ui.Phone;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

/** The logo (12/13), the title (10/11) and the help list (16/17). */
public class TitleTest {

    @After
    public void stop() {
        Game.stopAll();
    }

    static BufferedImage paint(Game g) {
        g.c.paint(g.c.getGraphics());
        return Phone.screen(g.c);
    }

    @Test
    public void logoThenTitle() throws Exception {
        Game g = Game.first().until(13, 2);
        BufferedImage logo = paint(g);
        // A white background, with the 108x24 logo at (66,122) covering (120,134).
        assertEquals(0xFFFFFF, logo.getRGB(10, 10) & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, logo.getRGB(120, 134) & 0xFFFFFF); // the 108x24 logo at (66,122)
        g.frames(39);
        assertEquals(13, g.c.getState()); // 40 frames of logo
        g.until(11, 2);
        for (int i = 0; i < 6; i++) {
            assertNotNull(g.c.backgroundImages[i]);
        }
        // With no save, Continue is refused.
        assertEquals(0, g.c.cursor2[0]); // New Game: there is no save
        assertEquals("\uff8d\uff99\uff8c\uff9f", g.c.rightLabel); // Help
        g.tap(Game.UP);
        // Only two entries, so UP from the first wraps to the second.
        assertEquals(1, g.c.cursor2[0]); // wraps to Continue: no data transfer entry
        g.tap(Game.SELECT).frames(5);
        assertEquals(2, g.c.getSubState()); // Continue without a save is refused
        g.tap(Game.DOWN);
        assertEquals(0, g.c.cursor2[0]);
        assertNotEquals(paint(g).getRGB(120, 100), 0);
    }

    @Test
    public void helpListOpensPagesAndComesBack() throws Exception {
        Game g = Game.title().tap(Game.SOFT2).until(17, 2);
        assertEquals(6, g.c.menuCount);
        assertEquals("Controls", g.c.labelText[0]);
        assertEquals(0, g.c.cursor2[1]);
        g.tap(Game.DOWN).tap(Game.SELECT).until(17, 2);
        assertEquals("Item: use an item.", g.c.labelText[0]); // page 2
        assertEquals(-1, g.c.cursor2[1]); // nothing on it opens a page
        g.tap(Game.SOFT1).until(17, 2);
        assertEquals("Controls", g.c.labelText[0]);
        assertEquals(1, g.c.cursor2[1]); // back on the item it came from
        g.tap(Game.SOFT1).until(11, 2); // back to the title

        GameCanvas c = g.c; // a list of 20: up stays on the 16 rows shown, slots 0 to 15
        c.menuCount = 20;
        java.util.Arrays.fill(c.menuSelectIndex, 0, 20, 1);
        c.cursor2[0] = 0;
        c.cursor2[1] = -1; // nothing selected
        // From nothing selected, UP lands on slot 15, the last row shown, not entry 19.
        c.selectPrevEntry();
        assertEquals(15, c.cursor2[1]);
        // From the first row it also wraps to slot 15, not past the rows shown.
        c.cursor2[1] = 0; // on the first: wraps to the page end
        c.selectPrevEntry();
        assertEquals(15, c.cursor2[1]);
    }
}
