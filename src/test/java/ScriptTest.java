import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** ScriptInterpreter on hand-assembled byte code: branches, flags, subroutines. */
public class ScriptTest {
    /**
     * Opcode bytes as the interpreter reads them.
     */
    static final byte SET = 0x05, CLEAR = 0x06, IF = 0x0b, ELSEIF = 0x0c, ELSE = 0x0d, END = 0x0e,
            JUMP = 0x11, CALL = 0x12, RETURN = 0x13, HALT = 0x02;

    @After
    public void stop() {
        Game.stopAll();
    }

    /** Runs the code (as scene code) from no flags set until halt; flags 10 to 13 afterwards. */
    static int[] run(byte[] code) {
        ScriptInterpreter s = GameCanvas.state;
        s.ramCode = code;
        // Flags are cleared before the reset so no flag from an earlier run leaks in.
        s.clearFlags();
        s.resetState();
        // Capped at 100 steps, so a loop fails the assert instead of hanging.
        for (int i = 0; i < 100 && !s.halted; i++) {
            s.execute();
        }
        assertTrue(s.halted);
        return new int[] { s.flags[10], s.flags[11], s.flags[12], s.flags[13] };
    }

    @Test
    public void aFullMessageQueueDropsItsOldest() throws Exception {
        Game.first().frames(1);
        ScriptInterpreter s = GameCanvas.state;
        byte[][] codes = { { 0x04, 4, 0, 0, 'N', 'e', 'w', 0, 0 }, // text
                { 0x07, 9, 0, 6, 0, 0, 'N', 'e', 'w', 0, 0 }, // scene text at y 9
                { 0x24, 4, 0, 0, 'N', 'e', 'w', 0, 0 } }; // choice text
        for (byte[] code : codes) {
            s.ramCode = code;
            s.resetState();
            // The queue is full at 23. A new message drops m0 and shifts the rest down by one.
            s.messageCount = 23;
            for (int i = 0; i < 23; i++) {
                s.messages[i] = "m" + i;
            }
            s.execute();
            assertEquals(23, s.messageCount);
            assertEquals("m1", s.messages[0]);
            assertEquals("m22", s.messages[21]);
            assertEquals("New", s.messages[22].trim());
            if (code[0] == 0x07) {
                assertEquals(9, s.messageYs[22]);
            }
        }
    }

    @Test
    public void branchesFlagsAndSubroutines() throws Exception {
        Game.first().frames(1);
        ScriptInterpreter s = GameCanvas.state;
        // Jump targets are two bytes, low byte first: 0x1f, 0 is 0x001f.
        byte[] code = { SET, 3, SET, 4, // 00: flags 3 and 4
                IF, 0, 3, 0, 0, 0x0f, 0, 0, 0, // 04: if flag 3 set (else-if at 0f)
                SET, 10, // 0d
                ELSEIF, 0, 4, 0, 0, 0x1a, 0, 0x1f, 0, // 0f: else if flag 4 set (else at 1a, end at 1f)
                SET, 11, // 18
                ELSE, 0x1f, 0, // 1a: else (end at 1f)
                SET, 12, // 1d
                END, // 1f
                SET, 13, HALT, 0 }; // 20
        // Flag 3 set takes the first branch only. Flag 13 follows END on every path.
        assertArrayEquals(new int[] { 1, 0, 0, 1 }, run(code));
        code[0] = CLEAR;
        assertArrayEquals(new int[] { 0, 1, 0, 1 }, run(code));
        code[2] = CLEAR;
        assertArrayEquals(new int[] { 0, 0, 1, 1 }, run(code));
        // END leaves no open branch: the depth is back at -1.
        assertEquals(-1, s.branchDepth);

        byte[] sub = { CALL, 7, 0, // 00: call 07
                JUMP, 0x0c, 0, HALT, // 03: jump 0c
                SET, 11, SET, 50, RETURN, // 07
                SET, 12, HALT, 0 }; // 0c
        // CALL runs 07 and RETURN comes back to 03. JUMP then passes the HALT at 06. Flags 10 and
        // 13 are never set.
        assertArrayEquals(new int[] { 0, 1, 1, 0 }, run(sub));
        assertEquals(1, s.flags[50]);
        s.resetState(); // a reset keeps flags 0 to 47 only
        assertEquals(0, s.flags[50]);
        assertEquals(1, s.flags[11]);
    }
}
