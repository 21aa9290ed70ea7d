/*
 * Stand-in data tool (not part of the game): turns a readable map file (data/maps/*.map) into the
 * map record that GameCanvas.loadFormation reads (record 1 of a stage file): the width and height
 * as little-endian shorts, one tile byte per cell row by row (mapTiles, drawn from the tile
 * texture), then the collision map (mapData) at 4 bits per cell, two cells a byte (even column in
 * the high half), rows padded to whole bytes. Collision 0 is free, 1 is a wall, 15 an object
 * (GameCanvas.getPlayerCollisionAt / moveTo).
 *
 * Source lines: "size W H", "legend C TILE COLLISION" (one character of the grid), "grid" and then
 * H rows of W legend characters; "#" starts a comment outside the grid.
 */
package gameserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapSource {

    public static byte[] build(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int w = -1;
        int h = -1;
        Map<Character, int[]> legend = new HashMap<>();
        int gridStart = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] t = line.split("\\s+");
            if (t[0].equals("size")) {
                w = Integer.parseInt(t[1]);
                h = Integer.parseInt(t[2]);
            } else if (t[0].equals("legend")) {
                int tile = Integer.parseInt(t[2]);
                int coll = Integer.parseInt(t[3]);
                if (t[1].length() != 1 || tile < 0 || tile > 255 || coll < 0 || coll > 15) {
                    throw new IllegalArgumentException(file + ": bad legend line " + (i + 1));
                }
                legend.put(t[1].charAt(0), new int[] { tile, coll });
            } else if (t[0].equals("grid")) {
                gridStart = i + 1;
                break;
            } else {
                throw new IllegalArgumentException(file + ": unknown line " + (i + 1));
            }
        }
        if (w < 1 || h < 1 || gridStart < 0 || lines.size() < gridStart + h) {
            throw new IllegalArgumentException(file + ": needs size, legend and a grid of H rows");
        }
        int bytesPerRow = (w + 1) / 2;
        byte[] b = new byte[4 + w * h + bytesPerRow * h];
        b[0] = (byte) w;
        b[1] = (byte) (w >> 8);
        b[2] = (byte) h;
        b[3] = (byte) (h >> 8);
        int coll = 4 + w * h;
        for (int y = 0; y < h; y++) {
            String row = lines.get(gridStart + y);
            if (row.length() != w) {
                throw new IllegalArgumentException(file + ": grid row " + (y + 1) + " is not " + w + " wide");
            }
            for (int x = 0; x < w; x++) {
                int[] c = legend.get(row.charAt(x));
                if (c == null) {
                    throw new IllegalArgumentException(file + ": '" + row.charAt(x) + "' not in the legend");
                }
                b[4 + y * w + x] = (byte) c[0];
                int at = coll + y * bytesPerRow + x / 2;
                if (x % 2 == 0) {
                    b[at] |= (byte) (c[1] << 4);
                } else {
                    b[at] |= (byte) c[1];
                }
            }
        }
        return b;
    }
}
