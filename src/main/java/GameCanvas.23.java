import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public int ether;
    public int keyState;
    public int icicleSword;
    public int astralSuit;
    public boolean activeFlag;
    public boolean subFlag;
    public boolean drawFlag;
    public int logo;
    public int op_demo;
    public byte[] spaceTentData;
    public int[] selfData;
    public int[][] codeTable;
    public int coldValue;
    public boolean[] readInt;
    public int[][] gaistTable;
    public Image[] valkyrieImages;
    public int[] map4;
    public int terminate;
    public int to_bar;
    public int[] windowPos;
    public int[] battleData;
    public boolean[] flags;
    public boolean lg19Flag;
    public int cardKey;
    public int[][] meetingTable;
    public int parseInt;
    public int backlightOn;
    public boolean[] setSound;
    public boolean[] smallFlags;
    public int[][] refreshTable;
    public int[] colorTable;
    public int cursorIndex2;
    public int powerStrike;
    public int escapeState;
    public int launch;
    public int vibrateMode;
    public int[][] vanishingCannon;
    public int ishi_a_alley;
    public int commandValue;
    public int numberValue;
    public int open;
    public boolean chapterFlag;
    public int zetaGist;
    public boolean sha_house02;
    public int[][] grenadeTable;
    public AudioPresenter append;
    public MediaSound[] aquaGistSounds;
    public int practiceCount;
    public int se;
    public int[][][] burningRushData;
    public int[] hitTable;
    public int[] apCosts;
    public int[][][] networkData;
    public String[] textLines;
    public int[][][] system;
    public int[][] safetyLevels = new int[8][];

    public boolean isBurningBlocked(int recorder, int speed, int subRef) {
        // Indices 4 and above are treated as blocked outright, so only party slots 0 to 3 are
        // checked further.
        if (recorder >= 4) {
            return true;
        }
        int stance = getAreaType(speed, subRef, 3);
        // Area type 26 is open only when unit parameters 2 and 3 are equal; any other outcome
        // falls through to true at the end.
        if (stance == 26) {
            if (getUnitParam(recorder, 2) == getUnitParam(recorder, 3)) {
                return false;
            }
        } else if (stance == 27) {
            for (int j = 0; j < 4; j++) {
                if (getPosition(j) != 255) {
                    // When getResult() is 3, units with parameter 19 or 20 set are skipped, so
                    // only units free of both can unblock this.
                    if (getResult() == 3) {
                        if (getUnitParam(j, 20) != 0 || getUnitParam(j, 19) != 0 || getUnitParam(j, 2) == getUnitParam(j, 3)) {
                            continue;
                        }
                        return true;
                    }
                    if (getUnitParam(j, 2) != getUnitParam(j, 3)) {
                        return true;
                    }
                }
            }
            return false;
        } else if (stance == 37) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            for (int j = 1; j <= 12; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            if (hasStatus(recorder, 43)) {
                return true;
            }
            if (hasStatus(recorder, 45)) {
                return true;
            }
            return false;
        } else if (stance == 40) {
            if (getUnitParam(recorder, 17) >= 3) {
                return false;
            }
        } else if (stance == 43) {
            if (hasStatus(recorder, 43)) {
                return false;
            }
        }
        return true;
    }

    public boolean isNetworkBlocked(int recorder, int subRef) {
        if (recorder >= 4) {
            return true;
        }
        // Sub-reference values 0 to 3 compare parameters 2 and 3, values 4 to 7 compare parameters
        // 4 and 5, and 8 requires both pairs to be equal.
        if (subRef <= 3) {
            if (getUnitParam(recorder, 2) == getUnitParam(recorder, 3)) {
                return false;
            }
        } else if (subRef <= 7) {
            if (getUnitParam(recorder, 4) == getUnitParam(recorder, 5)) {
                return false;
            }
        } else if (subRef == 8) {
            if (getUnitParam(recorder, 2) != getUnitParam(recorder, 3)) {
                return true;
            }
            if (getUnitParam(recorder, 4) != getUnitParam(recorder, 5)) {
                return true;
            }
            return false;
        } else if (subRef == 11) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            return false;
        } else if (subRef == 12) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            return false;
        } else if (subRef == 13) {
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(recorder, j)) {
                    return true;
                }
            }
            return false;
        } else if (subRef == 14) {
            if (getUnitParam(recorder, 17) >= 3) {
                return false;
            }
        } else if (subRef == 16) {
            for (int j = 0; j < 4; j++) {
                // Here getPosition returns a unit index that feeds getUnitParam, and 255 marks an
                // empty slot.
                int level = getPosition(j);
                if (level != 255) {
                    if (getUnitParam(level, 2) != getUnitParam(level, 3)) {
                        return true;
                    }
                    if (getUnitParam(level, 4) != getUnitParam(level, 5)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public void append() {
        // cardKey is offset by 48, so a character code such as '3' (51) gives param 3.
        int param = cardKey - 48;
        battleData[2] = logo(param, 3);
        battleData[3] = logo(param, 6);
        battleData[4] = 0;
        battleData[8] = 0;
        battleData[5] = 0;
        battleData[6] = 0;
        // Target kind 4 uses the current unit. Values above 25 of battleData[3] skip the apCosts
        // lookup and set battleData[5] to 1, so apCosts is only indexed from 0 to 25 on this path.
        if (battleData[2] == 4) {
            battleData[4] = getLevel(0);
            if (battleData[3] <= 25) {
                battleData[8] = apCosts[battleData[3]];
                battleData[5] = 0;
            } else {
                battleData[5] = 1;
                battleData[6] = logo(getLevel(0), param, getLevel(0));
            }
        } else if (battleData[2] == 0) {
            battleData[4] = windowPos[1];
            battleData[8] = apCosts[battleData[3]];
            battleData[5] = 0;
        } else {
            // Every live party member that qualifies (neither unit parameter 19 nor 20 set) writes
            // the same values, so battleData[4] becomes 255 when at least one does.
            for (int i = 0; i < 4; i++) {
                int pos = getPosition(i);
                if (pos != 255 && getUnitParam(pos, 19) == 0 && getUnitParam(pos, 20) == 0) {
                    battleData[4] = 255;
                    battleData[8] = apCosts[battleData[3]];
                    battleData[5] = 0;
                }
            }
        }
    }

    public void applyStatus() {
        int stance = 5;
        // Cases 13 to 18, 20, 21 and 23 to 25 pass 255 to setStatus instead of the default 5.
        switch (battleData[3]) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
                stance = 255;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 22:
            default:
                break;
        }
        // Only kind 4 writes without recording parameter 25; kinds 0 and 1 also store the status
        // id in parameter 25 of each affected unit.
        if (battleData[2] == 4) {
            if (battleData[3] <= 25) {
                setStatus(battleData[4], battleData[3], stance);
            }
        } else if (battleData[2] == 0) {
            setStatus(windowPos[1], battleData[3], stance);
            setUnitParam(windowPos[1], 25, battleData[3]);
        } else if (battleData[2] == 1) {
            for (int i = 0; i < 4; i++) {
                int pos = getPosition(i);
                if (pos != 255 && getUnitParam(pos, 19) == 0 && getUnitParam(pos, 20) == 0) {
                    setStatus(pos, battleData[3], stance);
                    setUnitParam(pos, 25, battleData[3]);
                }
            }
        }
    }

    public void updateZeta() {
        int stance = getLevel(0);
        int p = powerStrike;
        // The track depends on the current unit's value from getLevel(0) and on powerStrike.
        // Combinations not listed, including values above 3, play nothing.
        if (stance == 0) {
            if (p == 3) {
                playTrack(19);
            } else if (p >= 0 && p <= 1 || p == 5) {
                playTrack(8);
            } else {
                playTrack(9);
            }
        } else if (stance == 1) {
            playTrack(20);
        } else if (stance == 2) {
            if (p == 0) {
                playTrack(8);
            } else if (p == 1 || p == 5) {
                playTrack(10);
            } else if (p == 2) {
                playTrack(18);
            } else if (p == 3) {
                playTrack(17);
            } else if (p == 4) {
                playTrack(9);
            }
        } else if (stance == 3) {
            if (p == 0) {
                playTrack(8);
            } else if (p == 1) {
                playTrack(10);
            } else if (p == 2 || p == 3) {
                playTrack(20);
            } else if (p == 4) {
                playTrack(17);
            } else if (p == 5) {
                playTrack(19);
            }
        }
    }

    public void resetGrenades(int mode) {
        clearGrenades();
        if (mode == 0) {
            for (int j = 0; j < 6; j++) {
                grenadeTable[j][0] = 0;
                grenadeTable[j][1] = 0;
                // Six entries are spaced 60 apart, covering 0 to 300 in steps around a full 360.
                grenadeTable[j][2] = j * 60;
                grenadeTable[j][3] = 24;
            }
        }
    }

    public void updateGhosts() {
        boolean flag = false;
        for (int j = 0; j < 16; j++) {
            // At most one free slot is seeded per call, the first one found; the rest keep
            // animating.
            if (grenadeTable[j][0] == 0 && !flag) {
                grenadeTable[j][0] = 32;
                grenadeTable[j][1] = randomRange(0, 359);
                grenadeTable[j][2] = randomRange(4, 8);
                flag = true;
            } else if (grenadeTable[j][0] != 0) {
                grenadeTable[j][0] -= 4;
                grenadeTable[j][2] -= randomRange(0, 1);
                // Size is held at a minimum of 2 while the entry fades by 4 per call, so a start
                // of 32 lasts 8 calls.
                if (grenadeTable[j][2] < 2) {
                    grenadeTable[j][2] = 2;
                }
                if (grenadeTable[j][0] <= 0) {
                    // The chained assignment zeros all four fields, which marks the slot as free
                    // for reuse.
                    grenadeTable[j][3] = (grenadeTable[j][2] = grenadeTable[j][1] = grenadeTable[j][0] = 0);
                }
            }
        }
    }

    public void updateVanish() {
        boolean flag = false;
        for (int j = 0; j < 16; j++) {
            // A slot counts as free only when fields 2 and 3 are both 0; a new entry lives for 10
            // calls, moving 6 per call.
            if (grenadeTable[j][2] == 0 && grenadeTable[j][3] == 0 && !flag) {
                grenadeTable[j][0] = randomRange(-20, 20);
                grenadeTable[j][1] = 0;
                grenadeTable[j][2] = -10;
                grenadeTable[j][3] = 10;
                flag = true;
            } else if (grenadeTable[j][3] != 0) {
                grenadeTable[j][1] += 6;
                grenadeTable[j][2] += 6;
                grenadeTable[j][3]--;
                if (grenadeTable[j][3] <= 0) {
                    grenadeTable[j][3] = (grenadeTable[j][2] = grenadeTable[j][1] = grenadeTable[j][0] = 0);
                }
            }
        }
    }

    public void raiseSafety() {
        int i = battleData[1];
        for (int j = 0; j < 6; j++) {
            // Thresholds on battleData[1] are 8, 16 and 23; above 23 nothing changes.
            if (i <= 8) {
                grenadeTable[j][2] += 24;
            } else if (i <= 16) {
                grenadeTable[j][2] += 24;
                grenadeTable[j][3] -= 3;
            } else if (i <= 23) {
                grenadeTable[j][3] += 5;
            }
        }
    }

    public boolean isGrenadeReady(int safety, int item) {
        // Items 44, 47 and 48 all require a value of at least 14; other items are never ready.
        if (item == 44) {
            if (safety >= 14) {
                return true;
            }
        } else if (item == 47) {
            if (safety >= 14) {
                return true;
            }
        } else if (item == 48 && safety >= 14) {
            return true;
        }
        return false;
    }

    public boolean isSuitReady(int safety, int item) {
        // Item 2 requires 16, item 1 requires 26 and item 0 requires 24.
        if (item == 2) {
            if (safety >= 16) {
                return true;
            }
        } else if (item == 1) {
            if (safety >= 26) {
                return true;
            }
        } else if (item == 0 && safety >= 24) {
            return true;
        }
        return false;
    }

    public void startWait(int i) {
        switch(i) {
            case 26:
            case 27:
            case 35:
            case 37:
            case 43:
                playTrack(0);
                break;
            case 1:
            case 10:
            case 11:
            case 13:
            case 40:
            case 44:
            case 45:
            case 46:
                playTrack(7);
                break;
            case 47:
                playTrack(10);
                break;
            case 48:
                playTrack(20);
                break;
        }
    }

    public void setSound(int i) {
        switch(i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
                playTrack(0);
                break;
            case 14:
                playTrack(7);
                break;
            case 15:
                playTrack(4);
                break;
        }
    }

    public int lookupSpace(int i, int i1) {
        return safetyLevels[6][fillRect(i, i1, 11)];
    }

    public void collectBonus() {
        for (int j = 0; j < to_bar; j++) {
            if (getStat(j, 34) == 2) {
                // Stat 34 is set to 1 before the reward is paid, so the same entry is not
                // collected twice.
                open(j, 34, 1);
                int gem;
                int dr = setSound();
                // When map4[terminate] is 3 the reward is raised by half using integer math, so 25
                // becomes 37.
                if (dr == 3) {
                    gem = getStat(j, 25) * 150 / 100;
                } else {
                    gem = getStat(j, 25);
                }
                launch += gem;
                // Queue entries for these indices are offset by 4, past the four party slots.
                removeFromQueue(j + 4);
            }
        }
    }

    public int setSound() {
        return map4[terminate];
    }

    public void resetQueue() {
        cursorIndex2 = 0;
        for (int j = 0; j < 4; j++) {
            colorTable[j] = -1;
        }
        escapeState = -1;
    }

    // Appends a command to the four-slot input queue; false when it is full or the command is -1.
    public boolean enqueue(int i, int j) {
        if (i == -1) {
            return false;
        }
        // Four slots exist in colorTable, so indices 0 to 3 are the only valid write positions.
        if (cursorIndex2 <= 3) {
            colorTable[cursorIndex2] = i;
            cursorIndex2++;
            // A second argument of -1 enqueues silently without calling se.
            if (j != -1) {
                se(j);
            }
            return true;
        } else {
            return false;
        }
    }

    // Takes the oldest command off the queue, or -1 when it is empty.
    public int dequeue() {
        if (cursorIndex2 <= 0) {
            return -1;
        }
        int j = colorTable[0];
        cursorIndex2--;
        // The queue keeps its oldest entry at index 0, so removal shifts the remaining entries
        // left by one; the slot past the new count keeps a stale copy that enqueue later
        // overwrites.
        for (int k = 0; k < cursorIndex2; k++) {
            colorTable[k] = colorTable[k + 1];
        }
        return j;
    }

    public void logo() {
        // escapeState counts down once per call after a selection; only when it reaches 0 is the
        // unit menu rebuilt, and -1 means idle.
        if (escapeState > 0) {
            escapeState--;
            return;
        }
        if (escapeState == 0) {
            if (parseInt == 6) {
                backlightOn = -1;
                escapeState = -1;
                return;
            }
            buildUnitMenu(getLevel(0));
            escapeState = -1;
        }
    }

    public void handleInput() {
        if (backlightOn == -1) {
            return;
        }
        // Input is ignored while the post-selection countdown in escapeState is running.
        if (escapeState >= 0) {
            return;
        }
        // Bits 256, 512 and 1024 route to selectByKey instead of the cursor and confirm handling
        // below; the branches are checked in order, so only one key acts per call.
        if ((keyState & 256) == 0 && (keyState & 512) == 0 && (keyState & 1024) == 0) {
            if (parseInt == -1 && (keyState & 4) != 0) {
                if (backlightOn > 0) {
                    selectPrev();
                    setFlag(4);
                }
            } else if (parseInt == -1 && (keyState & 8) != 0) {
                if (backlightOn > 0) {
                    system();
                    setFlag(4);
                }
            } else if ((keyState & 1) != 0) {
                if (backlightOn > 0) {
                    sha_house02();
                    setFlag(4);
                }
            } else if ((keyState & 2) != 0) {
                if (backlightOn > 0) {
                    moveCursorDown();
                    setFlag(4);
                }
            } else if ((keyState & 4112) != 0 && backlightOn > 0) {
                if (getMenuValue(windowPos[0], 0) == 128) {
                    if (enqueue(128, -1)) {
                        backlightOn = -1;
                        markFlag(4);
                    }
                } else if (getMenuValue(windowPos[0], 0) == 144) {
                    if (enqueue(144, -1)) {
                        backlightOn = -1;
                        markFlag(4);
                    }
                } else if (enqueue(getMenuValue(windowPos[0], 0), getMenuValue(windowPos[0], 1))) {
                    escapeState = 3;
                    se(getLevel(0), 2);
                    if (backlightOn == 0) {
                        setFlag(4);
                    } else {
                        markFlag(4);
                    }
                    if (!flags[0]) {
                        op_demo(0);
                    }
                    vibrateMode = 0;
                }
            } else {
                // Under readInt[0], a 144 entry is queued when parseInt is -1, otherwise a 128
                // entry, and then the flag is cleared.
                if (readInt[0] && parseInt == -1) {
                    readInt[0] = false;
                    backlightOn = -1;
                    enqueue(144, -1);
                    setFlag(4);
                } else if (readInt[0] && parseInt != -1) {
                    if (backlightOn > 0) {
                        readInt[0] = false;
                        backlightOn = -1;
                        enqueue(128, -1);
                        setFlag(4);
                    }
                }
            }
        } else if (selectByKey()) {
            if (enqueue(getMenuValue(windowPos[0], 0), getMenuValue(windowPos[0], 1))) {
                escapeState = 3;
                se(getLevel(0), 2);
                if (backlightOn == 0) {
                    setFlag(4);
                } else {
                    markFlag(4);
                }
                if (!flags[0]) {
                    op_demo(0);
                }
                vibrateMode = 0;
            }
        }
    }

    // Experience carries over into a level-up until level 3, after which it is held at 100.
    public void addExperience(int exp) {
        // The gain is tripled when the value at map4[terminate] is 2, before it is added to the
        // stored experience.
        int exp2 = exp;
        if (setSound() == 2) {
            exp2 *= 3;
        }
        int curExp = getUnitParam(getLevel(0), 16) + exp2;
        setUnitParam(getLevel(0), 16, curExp);
        if (curExp >= 100) {
            int level = getUnitParam(getLevel(0), 17);
            if (level < 3) {
                level++;
                setUnitParam(getLevel(0), 17, level);
                // Only one level is gained per call; a surplus of 250 becomes 50 here, not two
                // extra levels.
                curExp %= 100;
                setUnitParam(getLevel(0), 16, curExp);
            } else {
                // At level 3 the stored experience is clamped to 100 rather than wrapped, so it
                // never exceeds 100 once capped.
                setUnitParam(getLevel(0), 16, 100);
            }
        }
    }
}
