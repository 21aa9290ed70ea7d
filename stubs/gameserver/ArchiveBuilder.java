/*
 * Stand-in data tool (not part of the game): builds the game's data archive from the readable
 * sources in data/ (data/archive.txt lists the entries; data/README.md describes the formats).
 *
 * The archive is what GameCanvas.downloadChunk fetches in four chunks (102400, 102400, 102400 and
 * 47244 bytes) and stores back to back in the scratchpad from position 1542. Entry i starts at
 * the sum of the stored lengths of entries 0..i-1 (archiveEntrySizes[i][1]; entry 55, se_SH.dat, takes
 * its size and length from numTables[0][3]) and is a ZIP file holding one member named after the
 * entry, which loadArchiveEntry opens with JarInflater and reads up to the entry's size
 * (archiveEntrySizes[i][0]). Each ZIP is padded to its stored length with its end-of-directory comment.
 *
 * Usage: java gameserver.ArchiveBuilder [dataDir [outDir]]
 *   writes outDir/chunk0.dat .. chunk3.dat (default outDir: target/data) and prints what each
 *   entry holds.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ArchiveBuilder {

    /** Chunk sizes that downloadChunk checks: chunks 0 to 2 are 102400 bytes, chunk 3 is 47244. */
    public static final int[] CHUNK_SIZES = { 102400, 102400, 102400, 47244 };

    /** One entry of the manifest, built. */
    public static class Entry {
        public int index;
        public String name;
        public int size;    // bound on the inflated bytes (archiveEntrySizes[i][0])
        public int length;  // bytes the ZIP takes in the archive (archiveEntrySizes[i][1])
        public byte[] content;
        public byte[] zip;
        public List<String> notes = new ArrayList<>();
    }

    public final Path dataDir;
    public final List<Entry> entries = new ArrayList<>();
    public byte[] archive;

    public ArchiveBuilder(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "data");
        Path out = Paths.get(args.length > 1 ? args[1] : "target/data");
        ArchiveBuilder b = new ArchiveBuilder(data);
        b.build();
        Files.createDirectories(out);
        for (int c = 0; c < 4; c++) {
            Files.write(out.resolve("chunk" + c + ".dat"), b.chunk(c));
        }
        for (Entry e : b.entries) {
            System.out.printf("%2d %-22s %6d/%6d bytes, zip %5d/%5d: %s%n", e.index, e.name,
                    e.content.length, e.size, e.zip.length, e.length, String.join("; ", e.notes));
        }
        System.out.println("archive " + b.archive.length + " bytes, chunks written to " + out);
    }

    /** The bytes of chunk c, as downloadChunk expects them. */
    public byte[] chunk(int c) {
        int from = 0;
        for (int i = 0; i < c; i++) {
            from += CHUNK_SIZES[i];
        }
        byte[] b = new byte[CHUNK_SIZES[c]];
        System.arraycopy(archive, from, b, 0, b.length);
        return b;
    }

    public void build() throws IOException {
        List<String> lines = Files.readAllLines(dataDir.resolve("archive.txt"), StandardCharsets.UTF_8);
        Entry cur = null;
        RecordTable table = null;
        String colour = "808080";
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            try {
                switch (t[0]) {
                case "entry":
                    finish(cur, table);
                    cur = new Entry();
                    cur.index = Integer.parseInt(t[1]);
                    cur.name = t[2];
                    cur.size = Integer.parseInt(t[3]);
                    cur.length = Integer.parseInt(t[4]);
                    if (cur.index != entries.size()) {
                        throw new IllegalArgumentException("entries must be listed in order");
                    }
                    table = new RecordTable();
                    colour = "808080";
                    entries.add(cur);
                    break;
                case "colour":
                    colour = t[1];
                    break;
                case "image":
                    table.put(Integer.parseInt(t[1]), Placeholders.png(Integer.parseInt(t[2]), Integer.parseInt(t[3]), colour));
                    cur.notes.add("image " + t[1] + " " + t[2] + "x" + t[3]);
                    break;
                case "images": {
                    int first = Integer.parseInt(t[1]);
                    int last = Integer.parseInt(t[2]);
                    byte[] png = Placeholders.png(Integer.parseInt(t[3]), Integer.parseInt(t[4]), colour);
                    for (int k = first; k <= last; k++) {
                        table.put(k, png);
                    }
                    cur.notes.add("images " + first + ".." + last + " " + t[3] + "x" + t[4]);
                    break;
                }
                case "sounds": {
                    int first = Integer.parseInt(t[1]);
                    int last = Integer.parseInt(t[2]);
                    for (int k = first; k <= last; k++) {
                        table.put(k, new byte[0]);
                    }
                    cur.notes.add("sounds " + first + ".." + last + " (empty)");
                    break;
                }
                case "script":
                    table.put(Integer.parseInt(t[1]), ScriptAssembler.assemble(dataDir.resolve(t[2])));
                    cur.notes.add("script " + t[1] + " from " + t[2]);
                    break;
                case "map":
                    table.put(Integer.parseInt(t[1]), MapSource.build(dataDir.resolve(t[2])));
                    cur.notes.add("map " + t[1] + " from " + t[2]);
                    break;
                case "records":
                    // A record table with no records (kept so that a mention of the entry stands out).
                    cur.notes.add("record table, no records");
                    break;
                case "texture":
                    cur.content = Placeholders.bmp(Integer.parseInt(t[1]), Integer.parseInt(t[2]), colour);
                    table = null;
                    cur.notes.add("texture " + t[1] + "x" + t[2] + " (8-bit BMP)");
                    break;
                case "help":
                    cur.content = HelpSource.build(dataDir.resolve(t[1]));
                    table = null;
                    cur.notes.add("help list from " + t[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown directive " + t[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("archive.txt:" + n + ": " + e.getMessage(), e);
            }
        }
        finish(cur, table);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Entry e : entries) {
            all.write(e.zip);
        }
        archive = all.toByteArray();
        int total = 0;
        for (int s : CHUNK_SIZES) {
            total += s;
        }
        if (archive.length != total) {
            throw new IllegalStateException("archive is " + archive.length + " bytes, the chunks hold " + total);
        }
    }

    private void finish(Entry e, RecordTable table) {
        if (e == null) {
            return;
        }
        if (table != null) {
            e.content = table.bytes();
        }
        if (e.content.length > e.size) {
            throw new IllegalStateException(e.name + ": " + e.content.length + " bytes, more than its size " + e.size);
        }
        e.zip = Zip.single(e.name, e.content, e.length);
    }

    /**
     * The record table that findShortRecord/findIntRecord read: an 8-byte header (bytes 4-5 the
     * file size, 6-7 the record count, big-endian; bytes 0-3 are not read and stay 0), then one
     * 6-byte row per record (key, position, size; big-endian shorts; the position counts from the
     * end of the rows), then the record data. Rows are sorted by key.
     */
    static class RecordTable {
        final TreeMap<Integer, byte[]> records = new TreeMap<>();

        void put(int key, byte[] data) {
            if (records.put(key, data) != null) {
                throw new IllegalArgumentException("record " + key + " twice");
            }
        }

        byte[] bytes() {
            int count = records.size();
            int dataLen = 0;
            for (byte[] d : records.values()) {
                dataLen += d.length;
            }
            int total = 8 + 6 * count + dataLen;
            byte[] b = new byte[total];
            putShort(b, 4, total & 0xffff);
            putShort(b, 6, count);
            int row = 8;
            int pos = 0;
            int base = 8 + 6 * count;
            for (java.util.Map.Entry<Integer, byte[]> r : records.entrySet()) {
                byte[] d = r.getValue();
                // findShortRecord keeps positions and sizes in signed shorts.
                if (pos > 32767 || d.length > 32767) {
                    throw new IllegalStateException("record " + r.getKey() + " does not fit a short position");
                }
                putShort(b, row, r.getKey());
                putShort(b, row + 2, pos);
                putShort(b, row + 4, d.length);
                System.arraycopy(d, 0, b, base + pos, d.length);
                row += 6;
                pos += d.length;
            }
            return b;
        }

        static void putShort(byte[] b, int off, int v) {
            b[off] = (byte) (v >> 8);
            b[off + 1] = (byte) v;
        }
    }

    /** A ZIP file with one deflated member, padded to an exact length with the archive comment. */
    static class Zip {
        static byte[] single(String name, byte[] data, int length) {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
            d.setInput(data);
            d.finish();
            ByteArrayOutputStream comp = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                int k = d.deflate(buf);
                comp.write(buf, 0, k);
            }
            d.end();
            byte[] c = comp.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(data);
            long crcValue = crc.getValue();

            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // local file header
            le32(o, 0x04034b50);
            le16(o, 20);        // version needed
            le16(o, 0);         // flags: sizes are in this header
            le16(o, 8);         // deflated
            le16(o, 0);         // time
            le16(o, 0x21);      // date 1980-01-01
            le32(o, (int) crcValue);
            le32(o, c.length);
            le32(o, data.length);
            le16(o, nameBytes.length);
            le16(o, 0);
            o.write(nameBytes, 0, nameBytes.length);
            o.write(c, 0, c.length);
            int cdStart = o.size();
            // central directory
            le32(o, 0x02014b50);
            le16(o, 20);
            le16(o, 20);
            le16(o, 0);
            le16(o, 8);
            le16(o, 0);
            le16(o, 0x21);
            le32(o, (int) crcValue);
            le32(o, c.length);
            le32(o, data.length);
            le16(o, nameBytes.length);
            le16(o, 0);         // extra
            le16(o, 0);         // comment
            le16(o, 0);         // disk
            le16(o, 0);         // internal attributes
            le32(o, 0);         // external attributes
            le32(o, 0);         // local header offset
            o.write(nameBytes, 0, nameBytes.length);
            int cdSize = o.size() - cdStart;
            int pad = length - (o.size() + 22);
            if (pad < 0) {
                throw new IllegalStateException(name + ": ZIP of " + (o.size() + 22) + " bytes exceeds its length " + length);
            }
            if (pad > 0xffff) {
                throw new IllegalStateException(name + ": padding of " + pad + " bytes exceeds a ZIP comment");
            }
            // end of central directory, with a comment of zeros as padding
            le32(o, 0x06054b50);
            le16(o, 0);
            le16(o, 0);
            le16(o, 1);
            le16(o, 1);
            le32(o, cdSize);
            le32(o, cdStart);
            le16(o, pad);
            o.write(new byte[pad], 0, pad);
            return o.toByteArray();
        }

        static void le16(ByteArrayOutputStream o, int v) {
            o.write(v & 0xff);
            o.write((v >> 8) & 0xff);
        }

        static void le32(ByteArrayOutputStream o, int v) {
            le16(o, v & 0xffff);
            le16(o, (v >>> 16) & 0xffff);
        }
    }
}
