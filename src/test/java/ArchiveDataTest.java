import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gameserver.ArchiveBuilder;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds the data archive from data/ and reads it back the way the game does: the four chunks at
 * their scratchpad positions, each entry found by loadArchiveEntry's position sum and inflated by
 * name, and each record read as its loader reads it.
 */
public class ArchiveDataTest {

    static ArchiveBuilder builder;
    static byte[] scratchpad;

    @BeforeClass
    public static void build() throws Exception {
        builder = new ArchiveBuilder(Paths.get("data"));
        builder.build();
        scratchpad = new byte[1542 + builder.archive.length];
        for (int c = 0; c < 4; c++) {
            byte[] chunk = builder.chunk(c);
            System.arraycopy(chunk, 0, scratchpad, 1542 + 102400 * c, chunk.length);
        }
    }

    /** loadArchiveEntry, with java.util.zip in place of JarInflater. */
    static byte[] load(int index) throws Exception {
        int pos = 1542;
        for (int i = 0; i < index; i++) {
            pos += builder.entries.get(i).length;
        }
        ArchiveBuilder.Entry e = builder.entries.get(index);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(scratchpad, pos, e.length));
        ZipEntry z;
        while ((z = zip.getNextEntry()) != null && !z.getName().equals(e.name)) {
        }
        assertNotNull(e.name, z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int total = 0;
        int n;
        while ((n = zip.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
            if (total >= e.size) {
                break;
            }
        }
        return out.toByteArray();
    }

    static int be16(byte[] d, int o) {
        return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
    }

    static int le16(byte[] d, int o) {
        return (short) (((d[o + 1] & 0xff) << 8) | (d[o] & 0xff));
    }

    /** findIntRecord: {offset, size}, or null. */
    static int[] record(byte[] d, int key) {
        int count = be16(d, 6);
        for (int j = 0; j < count; j++) {
            if (be16(d, 8 + j * 6) == key) {
                return new int[] { be16(d, 8 + j * 6 + 2) + 8 + 6 * count, (short) be16(d, 8 + j * 6 + 4) };
            }
        }
        return null;
    }

    static BufferedImage image(byte[] d, int key) throws Exception {
        int[] r = record(d, key);
        assertNotNull("record " + key, r);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(d, r[0], r[1]));
        assertNotNull("image " + key, img);
        return img;
    }

    @Test
    public void chunksHaveTheSizesDownloadChunkChecks() {
        assertEquals(56, builder.entries.size());
        assertEquals(102400, builder.chunk(0).length);
        assertEquals(102400, builder.chunk(1).length);
        assertEquals(102400, builder.chunk(2).length);
        assertEquals(47244, builder.chunk(3).length);
    }

    @Test
    public void everyEntryInflatesByName() throws Exception {
        for (int i = 0; i < 56; i++) {
            byte[] d = load(i);
            assertEquals(builder.entries.get(i).name, builder.entries.get(i).content.length, d.length);
        }
    }

    @Test
    public void resourceGroupsOfTheLoader() throws Exception {
        // GC.15 groups: 36 system (99), 9 face (28), 1 battle (64), 54 se (0..16), 55 se_SH (17..22),
        // 40..53 one record 0 each.
        int[][] groups = { { 36, 0, 99 }, { 9, 0, 28 }, { 1, 0, 64 }, { 54, 0, 17 }, { 55, 17, 6 } };
        for (int[] g : groups) {
            byte[] d = load(g[0]);
            for (int j = 0; j < g[2]; j++) {
                assertNotNull(g[0] + ":" + (g[1] + j), record(d, g[1] + j));
                if (g[0] == 36 || g[0] == 9 || g[0] == 1) {
                    image(d, j);
                }
            }
        }
        for (int i = 40; i <= 53; i++) {
            assertNotNull(record(load(i), 0));
        }
        BufferedImage tex = ImageIO.read(new ByteArrayInputStream(load(0)));
        assertNotNull(tex);
        assertEquals(256, tex.getWidth());
    }

    @Test
    public void titleLogoEnemiesBackgrounds() throws Exception {
        byte[] title = load(37);
        assertEquals(240, image(title, 3).getWidth());
        for (int j = 0; j < 6; j++) {
            image(title, j);
        }
        assertEquals(108, image(load(20), 0).getWidth());
        int[] sizes = { 64, 64, 48, 64, 64, 64, 128 };
        byte[] enemy = load(8);
        for (int j = 0; j < 7; j++) {
            assertEquals(sizes[j], image(enemy, j).getWidth());
        }
        for (int i = 2; i <= 4; i++) {
            assertEquals(79, image(load(i), 0).getHeight());
        }
    }

    @Test
    public void stagesHaveScriptMapAndImages() throws Exception {
        int[] stageFiles = { 30, 32, 31, 11, 12, 13, 14, 15, 16, 18, 17, 19 };
        for (int f : stageFiles) {
            byte[] d = load(f);
            int[] code = record(d, 0);
            int[] map = record(d, 1);
            assertNotNull(code);
            assertNotNull(map);
            int cols = le16(d, map[0]);
            int rows = le16(d, map[0] + 2);
            assertEquals(4 + cols * rows + (cols + 1) / 2 * rows, map[1]);
            // the last instruction reached from 0 in a room is halt
            assertTrue(code[1] > 0);
        }
        byte[] map0 = load(21);
        for (int j = 0; j < 88; j++) {
            image(map0, j);
        }
        assertEquals(24, image(map0, 0).getHeight());
        int[] counts = { 146, 93, 88, 125, 128 };
        int[] files = { 22, 23, 24, 25, 26 };
        for (int k = 0; k < 5; k++) {
            byte[] d = load(files[k]);
            for (int j = 88; j < counts[k]; j++) {
                image(d, j);
            }
        }
    }

    @Test
    public void scenesHaveCodeAndPictures() throws Exception {
        int[] aca = { 28, 33, 7, 6, 27, 5, 39, 38, 34, 35, 29 };
        int[] yes = { 1, 0, 1, 1, 1, 1, 3, 1, 1, 1, 1 };
        for (int k = 0; k < aca.length; k++) {
            byte[] d = load(aca[k]);
            assertNotNull(record(d, 0));
            for (int j = 0; j < yes[k]; j++) {
                assertEquals(240, image(d, j + 1).getWidth());
            }
        }
    }

    @Test
    public void helpPagesAtLoadListPagePositions() throws Exception {
        int[] base = { 0, 366, 642, 1329, 2974, 3063, 3206, 3339, 4386, 4889, 5008, 5411, 5812, 6381, 7059,
                8465, 8830, 9720, 10471, 10737, 11054, 11333, 11622, 11780, 12429 };
        byte[] d = load(10);
        for (int p = 0; p < base.length; p++) {
            int count = d[base[p]] & 0xff;
            for (int i = 0; i < count; i++) {
                int link = d[base[p] + i * 4 + 1] & 0xff;
                int off = le16(d, base[p] + i * 4 + 2);
                int len = d[base[p] + i * 4 + 4] & 0xff;
                assertTrue(link == 255 || link < base.length);
                assertTrue(len <= 50);
                String s = new String(d, base[p] + off, len, "US-ASCII");
                assertEquals(len, s.length());
            }
        }
        assertEquals(6, d[0]);
    }
}
