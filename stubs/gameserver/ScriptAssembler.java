/*
 * Stand-in data tool (not part of the game): assembles the readable event-script sources in
 * data/scripts into the byte code that ScriptInterpreter runs (map scripts as romCode, scene
 * scripts as ramCode).
 *
 * Source lines:
 *   ; comment                      (also after an instruction)
 *   label:                         (a label may stand alone or before an instruction)
 *   mnemonic arg arg ...           (mnemonics are the interpreter's method names, see OPS)
 *   .text "string"                 (ASCII bytes ended by 00 00, as showText and its kin read)
 *   .byte n n ...
 * An argument is a number (decimal, 0x hex, negative allowed) or a label; a label is the byte
 * offset in the same code record, which is what the interpreter's pc and text pointers are.
 * Shorts are little-endian, as ScriptInterpreter.readShort reads them.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScriptAssembler {

    /** Mnemonic, opcode and operand layout (b = byte, s = little-endian short), from ScriptInterpreter.execute(). */
    static final Map<String, Object[]> OPS = new LinkedHashMap<>();

    static void op(String name, int code, String args) {
        OPS.put(name, new Object[] { code, args });
    }

    static {
        op("readBlock", 0x00, "bbsbs");          // col, row, frame, direction, script: an NPC block
        op("readEntry", 0x01, "bbs");            // col, row, value: a sprite
        op("halt", 0x02, "b");                   // ends the script (the byte is skipped)
        op("dispatchCommand", 0x03, "b");
        op("showText", 0x04, "s");               // text: message box line
        op("setFlag", 0x05, "b");
        op("clearFlag", 0x06, "b");
        op("showSceneText07", 0x07, "ss");       // y, text
        op("branchIf", 0x0b, "bbbbss");          // type, index, op, state, false target, end target
        op("branchElseIf", 0x0c, "bbbbss");
        op("pushBranch", 0x0d, "s");
        op("popBranch", 0x0e, "");
        op("startEncounter", 0x0f, "b");         // battle; the script resumes after it when won
        op("playScene", 0x10, "b");              // event scene number (sceneArchiveIds index)
        op("jump", 0x11, "s");
        op("callSub", 0x12, "s");
        op("returnFromSub", 0x13, "");
        op("readString", 0x14, "s");
        op("waitForInput", 0x15, "");            // waits for the select key, empties the box
        op("setBackdrop", 0x17, "b");            // scene picture (sceneImages index)
        op("setBackdropScroll", 0x18, "b");
        op("scrollBackdrop", 0x19, "");
        op("showSceneText1a", 0x1a, "ss");       // y, text: a scene text line
        op("showSceneText1b", 0x1b, "ss");
        op("closeMessage", 0x1c, "");
        op("setWait", 0x1d, "s");
        op("setSceneY", 0x1e, "s");              // picture y offset (sceneY)
        op("closeDialog", 0x1f, "");             // waits for the select key, closes the box
        op("setFaceIndex", 0x20, "b");           // face picture in the box (255 none)
        op("setWindowY", 0x21, "s");
        op("waitText22", 0x22, "s");
        op("setCameraTile", 0x23, "bb");
        op("showChoice", 0x24, "s");
        op("scrollBackdropTo", 0x25, "s");
        op("yield", 0x26, "");
        op("setFrame", 0x27, "s");
        op("slideSprite", 0x28, "bb");
        op("slideSpriteY", 0x29, "bb");
        op("addSpriteHere", 0x2a, "s");
        op("removeSprite", 0x2b, "");
        op("countdown", 0x2c, "s");
        op("stop", 0x2d, "");
        op("animateSpriteX", 0x2e, "sbb");
        op("animateSpriteY", 0x2f, "sbb");
        op("setPlayerTile", 0x30, "bb");         // col, row: the player's tile
        op("panCameraX", 0x31, "bb");
        op("panCameraY", 0x32, "bb");
        op("setFrameCycle", 0x33, "ssb");
        op("changeStage", 0x34, "b");            // stage to load (state 6)
        op("spawnSprite", 0x35, "bbbbs");
        op("animateRow", 0x36, "sbbb");
        op("animateColumn", 0x37, "sbbb");
        op("setPlayerPixel", 0x38, "bbbb");
        op("clearTables", 0x39, "");
        op("addBlockAtPixel", 0x3a, "bbbbsss");
        op("runMenuChoice", 0x3b, "ss");         // yes target, no target
        op("playSound", 0x3c, "");
        op("setPlayerFrame", 0x3d, "s");         // the player's frame (0 down, 2 right, 5 up, 0x8002 left)
        op("addPanelNoFrame", 0x3e, "bbbs");
        op("setPriority", 0x3f, "b");
        op("startBannerTransition", 0x40, "b");
        op("endTransition", 0x41, "");
        op("setBank", 0x42, "b");
        op("fillPartySlot", 0x43, "b");
        op("giveItem", 0x44, "b");               // adds one of item n (addItem(n, 1))
        op("setPanelFrame", 0x45, "s");
        op("addPanelEntry", 0x46, "bbsbs");      // col, row, frame, type, script: a panel
        op("startShakeX", 0x47, "");
        op("startLineEffect", 0x48, "ssss");
        op("runSizeEffect", 0x49, "b");
        op("startTileTransition", 0x4a, "bb");
        op("interpolateSprite", 0x4b, "bbbbb");
        op("beginVibration", 0x4c, "");
        op("endVibration", 0x4d, "");
        op("startCircleEffect", 0x4e, "ss");
        op("stopLineOrCircleEffect", 0x4f, "");
        op("startShake", 0x50, "");
        op("stopShake", 0x51, "");
        op("setSkipTarget", 0x52, "s");
        op("clearPartySlots", 0x53, "");
        op("clearMessages", 0x54, "");           // waits for the select key, empties the lines
        op("setBlockFrames", 0x55, "ss");
        op("moveAlongX", 0x56, "bbb");
        op("moveAlongY", 0x57, "bbb");
        op("playSoundEffect", 0x58, "b");
        op("switchMusic", 0x59, "b");
        op("stopAllAudio", 0x5a, "");
        op("stopSoundEffect", 0x5b, "");
        op("stopMusic", 0x5c, "");
        op("saveStates", 0x5d, "");
        op("restoreStates", 0x5e, "");
        op("waitOnFlag", 0x5f, "b");
        op("loadSceneImages60", 0x60, "b");
        op("addRecordEntry", 0x63, "bbb");
        op("addPanelWithState", 0x64, "bbsbsb");
        op("addAreaEntry", 0x65, "bbbbbs");
        op("waitText66", 0x66, "s");
        op("setScrollOffset", 0x67, "bbbb");
        op("waitFlagThenContinue68", 0x68, "b");
        op("waitFlagThenContinue69", 0x69, "b");
        op("soundOn", 0x6c, "");
        op("soundOff", 0x6d, "");
        op("loadSceneImages70", 0x70, "b");
        op("addPanelFromStream", 0x77, "bbbbbs");
        op("setSpriteFrame", 0x78, "s");
    }

    public static byte[] assemble(Path file) throws IOException {
        return assemble(Files.readAllLines(file, StandardCharsets.UTF_8), file.toString());
    }

    public static byte[] assemble(List<String> lines, String where) {
        // Two passes: the first fixes label offsets, the second emits with them.
        Map<String, Integer> labels = new HashMap<>();
        byte[] code = null;
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n = 0;
            for (String raw : lines) {
                n++;
                String line = stripComment(raw).trim();
                while (true) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).matches("[A-Za-z_][A-Za-z0-9_]*")) {
                        if (pass == 0) {
                            if (labels.put(line.substring(0, colon), out.size()) != null) {
                                throw new IllegalArgumentException(where + ":" + n + ": label twice");
                            }
                        }
                        line = line.substring(colon + 1).trim();
                    } else {
                        break;
                    }
                }
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    emit(line, out, labels, pass == 1);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(where + ":" + n + ": " + e.getMessage(), e);
                }
            }
            code = out.toByteArray();
        }
        return code;
    }

    static String stripComment(String s) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    static void emit(String line, ByteArrayOutputStream out, Map<String, Integer> labels, boolean resolve) {
        if (line.startsWith(".text")) {
            String s = line.substring(5).trim();
            if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
                throw new IllegalArgumentException("expected .text \"...\"");
            }
            byte[] b = s.substring(1, s.length() - 1).getBytes(StandardCharsets.US_ASCII);
            for (byte x : b) {
                // ASCII only: bytes from 0x80 would be read as the first half of a two-byte
                // character, and a 0 would end the text.
                if (x <= 0) {
                    throw new IllegalArgumentException("text must be printable ASCII");
                }
            }
            // The interpreter copies a text into a 60-byte buffer.
            if (b.length > 58) {
                throw new IllegalArgumentException("text longer than 58 bytes");
            }
            out.write(b, 0, b.length);
            out.write(0);
            out.write(0);
            return;
        }
        String[] t = line.split("\\s+");
        if (t[0].equals(".byte")) {
            for (int i = 1; i < t.length; i++) {
                out.write(value(t[i], labels, resolve));
            }
            return;
        }
        Object[] op = OPS.get(t[0]);
        if (op == null) {
            throw new IllegalArgumentException("unknown mnemonic " + t[0]);
        }
        String args = (String) op[1];
        if (t.length - 1 != args.length()) {
            throw new IllegalArgumentException(t[0] + " takes " + args.length() + " operands");
        }
        out.write((Integer) op[0]);
        for (int i = 0; i < args.length(); i++) {
            int v = value(t[i + 1], labels, resolve);
            if (args.charAt(i) == 'b') {
                if (v < -128 || v > 255) {
                    throw new IllegalArgumentException("byte operand out of range: " + v);
                }
                out.write(v & 0xff);
            } else {
                if (v < -32768 || v > 65535) {
                    throw new IllegalArgumentException("short operand out of range: " + v);
                }
                out.write(v & 0xff);
                out.write((v >> 8) & 0xff);
            }
        }
    }

    static int value(String s, Map<String, Integer> labels, boolean resolve) {
        if (s.matches("-?[0-9]+")) {
            return Integer.parseInt(s);
        }
        if (s.matches("-?0[xX][0-9a-fA-F]+")) {
            boolean neg = s.startsWith("-");
            int v = Integer.parseInt(s.substring(neg ? 3 : 2), 16);
            return neg ? -v : v;
        }
        if (!resolve) {
            return 0;
        }
        Integer v = labels.get(s);
        if (v == null) {
            throw new IllegalArgumentException("unknown label " + s);
        }
        return v;
    }

    /** Lists the mnemonics, for the data README. */
    public static List<String> listing() {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Object[]> e : OPS.entrySet()) {
            l.add(String.format("%02x %-22s %s", (Integer) e.getValue()[0], e.getKey(), e.getValue()[1]));
        }
        return l;
    }
}
