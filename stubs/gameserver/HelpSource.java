/*
 * Stand-in data tool (not part of the game): turns data/help0.txt into help0.xhf, the help list
 * that GameCanvas.loadListPage reads. Each page starts at the fixed position that loadListPage
 * looks it up at; a page is a count byte, then one 4-byte row per item (the page it opens, 255
 * for none; the text position from the page start, a little-endian short; the text length), then
 * the texts. Texts are ASCII: loadListPage makes them with new String(bytes), which decodes with
 * the platform's default charset.
 *
 * Source lines: "page N at POS" starts page N; "> P text" is an item that opens page P; "- text" is
 * a line that opens nothing; "#" starts a comment.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class HelpSource {

    public static byte[] build(Path file) throws IOException {
        List<int[]> pages = new ArrayList<>();           // {number, position}
        List<List<Object[]>> items = new ArrayList<>();  // {link, text}
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("page ")) {
                String[] t = line.split("\\s+");
                if (t.length != 4 || !t[2].equals("at")) {
                    throw new IllegalArgumentException(file + ":" + n + ": expected page N at POS");
                }
                int number = Integer.parseInt(t[1]);
                if (number != pages.size()) {
                    throw new IllegalArgumentException(file + ":" + n + ": pages must be listed in order");
                }
                pages.add(new int[] { number, Integer.parseInt(t[3]) });
                items.add(new ArrayList<>());
            } else if (line.startsWith(">")) {
                String[] t = line.substring(1).trim().split("\\s+", 2);
                items.get(items.size() - 1).add(new Object[] { Integer.parseInt(t[0]), t.length > 1 ? t[1] : "" });
            } else if (line.startsWith("-")) {
                items.get(items.size() - 1).add(new Object[] { 255, line.substring(1).trim() });
            } else {
                throw new IllegalArgumentException(file + ":" + n + ": unknown line");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < pages.size(); p++) {
            int base = pages.get(p)[1];
            if (out.size() > base) {
                throw new IllegalArgumentException(file + ": page " + (p - 1) + " runs into page " + p);
            }
            while (out.size() < base) {
                out.write(0);
            }
            List<Object[]> list = items.get(p);
            // loadListPage clears 66 slots, and copies each text into a 50-byte buffer.
            if (list.size() > 66) {
                throw new IllegalArgumentException(file + ": page " + p + " has more than 66 items");
            }
            byte[] head = new byte[1 + 4 * list.size()];
            head[0] = (byte) list.size();
            ByteArrayOutputStream texts = new ByteArrayOutputStream();
            for (int i = 0; i < list.size(); i++) {
                int link = (Integer) list.get(i)[0];
                if (link != 255 && (link < 0 || link >= pages.size())) {
                    throw new IllegalArgumentException(file + ": page " + p + " links to a missing page " + link);
                }
                byte[] s = ((String) list.get(i)[1]).getBytes(StandardCharsets.US_ASCII);
                if (s.length > 50) {
                    throw new IllegalArgumentException(file + ": page " + p + ": text longer than 50 bytes");
                }
                int pos = head.length + texts.size();
                head[1 + 4 * i] = (byte) link;
                head[2 + 4 * i] = (byte) pos;
                head[3 + 4 * i] = (byte) (pos >> 8);
                head[4 + 4 * i] = (byte) s.length;
                texts.write(s, 0, s.length);
            }
            out.write(head, 0, head.length);
            texts.writeTo(out);
        }
        return out.toByteArray();
    }
}
