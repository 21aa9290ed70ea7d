/*
 * Stand-in data tool (not part of the game): blank placeholder pictures for the archive. An image
 * record is a PNG (MediaManager.getImage decodes it; the platform stand-in uses javax.imageio) of
 * the size the game draws, filled with one colour inside a 1-pixel lighter frame, so that its
 * place on the screen can be seen. The tile texture (map.tex) is an 8-bit Windows BMP, the form
 * that com.nttdocomo.opt.ui.j3d.Texture takes.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Placeholders {

    /** A 1-bit palette PNG: colour 0 fills, colour 1 frames. */
    public static byte[] png(int w, int h, String rgb) {
        if (w < 1 || h < 1) {
            throw new IllegalArgumentException("bad image size " + w + "x" + h);
        }
        int fill = Integer.parseInt(rgb, 16);
        int frame = lighter(fill);
        int rowBytes = (w + 7) / 8;
        byte[] raw = new byte[h * (rowBytes + 1)];
        for (int y = 0; y < h; y++) {
            int o = y * (rowBytes + 1);
            raw[o] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                if (edge) {
                    raw[o + 1 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, w);
        be32(ihdr, h);
        ihdr.write(1);  // bit depth
        ihdr.write(3);  // palette colour
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", new byte[] {
            (byte) (fill >> 16), (byte) (fill >> 8), (byte) fill,
            (byte) (frame >> 16), (byte) (frame >> 8), (byte) frame });
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** An 8-bit bottom-up BMP with a two-colour palette, all pixels colour 0. */
    public static byte[] bmp(int w, int h, String rgb) {
        int fill = Integer.parseInt(rgb, 16);
        int rowBytes = (w + 3) / 4 * 4;
        int colours = 2;
        int offBits = 14 + 40 + 4 * colours;
        int size = offBits + rowBytes * h;
        byte[] b = new byte[size];
        b[0] = 'B';
        b[1] = 'M';
        le32(b, 2, size);
        le32(b, 10, offBits);
        le32(b, 14, 40);
        le32(b, 18, w);
        le32(b, 22, h);
        b[26] = 1;       // planes
        b[28] = 8;       // bits per pixel
        le32(b, 34, rowBytes * h);
        le32(b, 46, colours);
        // palette entries are blue, green, red, 0
        b[54] = (byte) fill;
        b[55] = (byte) (fill >> 8);
        b[56] = (byte) (fill >> 16);
        int frame = lighter(fill);
        b[58] = (byte) frame;
        b[59] = (byte) (frame >> 8);
        b[60] = (byte) (frame >> 16);
        return b;
    }

    static int lighter(int rgb) {
        int r = Math.min(255, ((rgb >> 16) & 0xff) + 96);
        int g = Math.min(255, ((rgb >> 8) & 0xff) + 96);
        int b = Math.min(255, (rgb & 0xff) + 96);
        return (r << 16) | (g << 8) | b;
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        be32(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be32(out, (int) crc.getValue());
    }

    static void be32(ByteArrayOutputStream o, int v) {
        o.write((v >> 24) & 0xff);
        o.write((v >> 16) & 0xff);
        o.write((v >> 8) & 0xff);
        o.write(v & 0xff);
    }

    static void le32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
