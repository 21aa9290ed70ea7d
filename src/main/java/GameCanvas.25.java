import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static MainApp app = null;
    public int keyState;
    public int mode;
    public boolean running;
    public boolean needsRepaint;
    public boolean suspended;
    public boolean inBattle;
    public int frameCount;
    public long lastTime;
    public int scene;
    public int subScene;
    public Image[] charImages;
    public int waitTimer;
    public int[] workValues;
    public int scrollY;
    public int[][] mapData;
    public int counter;
    public int[][] eventTable;
    public int[][] flagTable;
    public Image battleImage;
    public int[] stepValues;
    public int enemyCount;
    public int[] windowPos;
    public int[] battleState;
    public int selectIndex;
    public int[][] partyTable;
    public int keyRepeat;
    public Image[] itemImages;
    public boolean[] eventFlags;
    public int messageIndex;
    public int[][] dropTable;
    public int dropCount;
    public int battleTurn;
    public int battleExp;
    public int[][] skillTable;
    public int loadProgress;
    public int textOffset;
    public String[] labelText;
    public int[] menuSelectIndex;
    public int menuCount;
    public Image[] effectImages;
    public AudioPresenter audioPresenter;
    public MediaSound[] sounds;
    public int[][][] mapLayers;
    public int[] attackCounts;
    public String[] messageLines;

    public void updateVictory() {
        boolean bl;
        int n;
        int n1;
        switch (this.getEnemyCheck()) {
            case 0: {
                this.initSkipFlags();
                this.resetReadFlags();
                this.stopDownload();
                this.inBattle = true;
                this.playMusic(4);
                this.setFadeState(0, 32);
                this.setHpEpFull(1);
                this.refreshScreen();
                this.battleState[0] = this.battleExp;
                int n2 = 0;
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255 || this.getUnitParam(n, 19) != 0) continue;
                    ++n2;
                }
                int[] fArray = this.battleState;
                // Split the pooled experience evenly among party slots whose param 19 is zero. If
                // every occupied slot has a nonzero param 19, n2 stays 0 and this division throws
                // ArithmeticException.
                fArray[0] = fArray[0] / n2;
                for (n1 = 0; n1 < 4; ++n1) {
                    this.battleState[2 + n1] = -1;
                    this.battleState[6 + n1] = -1;
                    this.battleState[10 + n1] = -1;
                    this.battleState[14 + n1] = -1;
                }
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255) continue;
                    this.battleState[2 + n] = -1;
                    this.battleState[6 + n] = -1;
                    this.battleState[10 + n] = this.getUnitParam(n, 3);
                    this.battleState[14 + n] = this.getUnitParam(n, 5);
                    // Units with param 20 set to 1 take 75% of the per-unit share up front, not a
                    // tick at a time. With a share of 40, each such unit gains 30 at once. Units
                    // already at the level cap of 40 are skipped.
                    if (this.getUnitParam(n, 20) != 1 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                    int n3 = this.battleState[0] * 75 / 100;
                    this.setUnitParam(n, 14, this.getUnitParam(n, 14) + n3);
                    this.setUnitParam(n, 15, this.getUnitParam(n, 15) - n3);
                    // Loop because one lump sum can cross several thresholds. The overshoot below
                    // zero (n3) carries into the next threshold after loadSlot reloads param 15
                    // for the new level. battleState[19 + n] counts the levels gained.
                    do {
                        // The continue here goes to the while test. When param 15 is still
                        // positive, the loop ends without a level up.
                        if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                        int n4 = n;
                        this.battleState[19 + n4] = this.battleState[19 + n4] + 1;
                        n3 = this.getUnitParam(n, 15) * -1;
                        this.loadSlot(n, this.getUnitParam(n, 0) + 1);
                        if (this.getUnitParam(n, 0) + 1 >= 40) continue;
                        this.setUnitParam(n, 15, this.getUnitParam(n, 15) - n3);
                    } while (this.getUnitParam(n, 15) <= 0);
                }
                // Keep the per-unit share in slot 18. Slot 0 is counted down to zero during the
                // tally in state 3.
                this.battleState[18] = this.battleState[0];
                this.buildDropTable();
                break;
            }
            case 1: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.stopAllSound();
                this.playEffect(15);
                this.setHpEpFull(2);
                break;
            }
            case 2: {
                int[] fArray = this.battleState;
                fArray[1] = fArray[1] + 1;
                if (this.battleState[1] < 8) break;
                this.battleState[1] = 0;
                this.setHpEpFull(3);
                break;
            }
            case 3: {
                this.running = true;
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255 || this.getUnitParam(n, 20) != 0 || this.getUnitParam(n, 19) != 0) continue;
                    // Only units with param 20 and param 19 both zero gain one point per frame
                    // while the pool lasts. Each level up records the stat gains into slots 2..5
                    // and 6..9 so they can be shown counting up.
                    if (this.battleState[0] > 0 && this.getUnitParam(n, 0) + 1 < 40) {
                        this.setUnitParam(n, 14, this.getUnitParam(n, 14) + 1);
                        this.setUnitParam(n, 15, this.getUnitParam(n, 15) - 1);
                    }
                    if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                    int n5 = n;
                    this.battleState[19 + n5] = this.battleState[19 + n5] + 1;
                    this.loadSlot(n, this.getUnitParam(n, 0) + 1);
                    // The pending gain is the new param 3 minus the value already shown in slot 10
                    // + n. The display then moves toward it by one per frame below.
                    this.battleState[2 + n] = this.getUnitParam(n, 3) - this.battleState[10 + n];
                    this.battleState[6 + n] = this.getUnitParam(n, 5) - this.battleState[14 + n];
                }
                if (this.battleState[0] > 0) {
                    int[] fArray = this.battleState;
                    int n6 = 0;
                    fArray[n6] = fArray[n6] - 1;
                }
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255) continue;
                    if (this.battleState[2 + n] > 0) {
                        int n7 = n;
                        this.battleState[2 + n7] = this.battleState[2 + n7] - 1;
                        int n8 = n;
                        this.battleState[10 + n8] = this.battleState[10 + n8] + 1;
                    }
                    if (this.battleState[6 + n] <= 0) continue;
                    int n9 = n;
                    this.battleState[6 + n9] = this.battleState[6 + n9] - 1;
                    int n10 = n;
                    this.battleState[14 + n10] = this.battleState[14 + n10] + 1;
                }
                // nine counters in total: the shared pool plus two per party slot
                int doneCount = 0;
                if (this.battleState[0] <= 0) {
                    ++doneCount;
                }
                n1 = 0;
                while (n1 < 4) {
                    if (this.battleState[2 + n1] <= 0) {
                        ++doneCount;
                    }
                    if (this.battleState[6 + n1] <= 0) {
                        ++doneCount;
                    }
                    ++n1;
                }
                // The confirm keys (mask 4112) skip the tally. The rest of the pool is applied all
                // at once, using the same per-tick rules as the step above, and the tally ends.
                if ((this.keyState & 4112) != 0) {
                    while (this.battleState[0] > 0) {
                        for (n1 = 0; n1 < 4; ++n1) {
                            n = this.getPosition(n1);
                            if (n == 255 || this.getUnitParam(n, 20) != 0 || this.getUnitParam(n, 19) != 0) continue;
                            if (this.getUnitParam(n, 0) + 1 < 40) {
                                this.setUnitParam(n, 14, this.getUnitParam(n, 14) + 1);
                                this.setUnitParam(n, 15, this.getUnitParam(n, 15) - 1);
                            }
                            if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                            int n11 = n;
                            this.battleState[19 + n11] = this.battleState[19 + n11] + 1;
                            this.loadSlot(n, this.getUnitParam(n, 0) + 1);
                            this.battleState[2 + n] = this.getUnitParam(n, 3) - this.battleState[10 + n];
                            this.battleState[6 + n] = this.getUnitParam(n, 5) - this.battleState[14 + n];
                        }
                        int[] fArray = this.battleState;
                        int n12 = 0;
                        fArray[n12] = fArray[n12] - 1;
                    }
                    this.setHpEpFull(4);
                }
                // State 4 is entered only when all nine counters have reached zero. If the pool is
                // empty and no stat gains are pending, that is 1 + 4 * 2 = 9.
                if (doneCount != 9) break;
                this.setHpEpFull(4);
                break;
            }
            case 4: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setHpEpFull(5);
                break;
            }
            case 5: {
                if (this.getFadeStatus() != 3) break;
                n1 = 0;
                for (n = 0; n < 4; ++n) {
                    if (this.battleState[19 + n] == 0) continue;
                    ++n1;
                }
                if (n1 == 0) {
                    this.setFadeState(0, 32);
                    this.setHpEpFull(6);
                    break;
                }
                // battleState[23] scans slots 0..3 for the first unit with a level-up count still
                // pending. If it reaches 4, no entry is left and all counts are cleared.
                this.battleState[23] = 0;
                do {
                    bl = false;
                    if (this.battleState[19 + this.battleState[23]] != 0) {
                        bl = true;
                        continue;
                    }
                    int[] fArray = this.battleState;
                    int n13 = 23;
                    fArray[n13] = fArray[n13] + 1;
                    if (this.battleState[23] < 4) continue;
                    bl = true;
                } while (!bl);
                if (this.battleState[23] >= 4) {
                    for (n = 0; n < 4; ++n) {
                        this.battleState[19 + n] = 0;
                    }
                    break;
                }
                // Show the new technique or special for this unit if one unlocks at its new level.
                // Otherwise clear its entry so the next pass moves to the next unit.
                if (this.chooseTarget(this.battleState[23])) {
                    this.setFadeState(0, 32);
                    this.setHpEpFull(9);
                    break;
                }
                // No unlock was found, so this unit is done. The next frame in state 5 rescans for
                // the next unit.
                this.battleState[19 + this.battleState[23]] = 0;
                break;
            }
            case 6: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.refreshScreen();
                this.setHpEpFull(7);
                break;
            }
            case 7: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setHpEpFull(8);
                break;
            }
            case 8: {
                if (this.getFadeStatus() != 3) break;
                this.reviveDownedUnits();
                this.refreshScreen();
                this.itemImages = null;
                this.battleImage = null;
                System.gc();
                this.setMenuIndex(6);
                break;
            }
            case 9: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.setHpEpFull(10);
                break;
            }
            case 10: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setHpEpFull(11);
                break;
            }
            case 11: {
                this.running = true;
                if (this.getFadeStatus() != 3) break;
                // Clear the unit whose unlock was just shown before scanning for the next unit.
                this.battleState[19 + this.battleState[23]] = 0;
                n1 = 0;
                for (n = 0; n < 4; ++n) {
                    if (this.battleState[19 + n] == 0) continue;
                    ++n1;
                }
                if (n1 == 0) {
                    this.setFadeState(0, 32);
                    this.setHpEpFull(6);
                    break;
                }
                this.battleState[23] = 0;
                do {
                    bl = false;
                    if (this.battleState[19 + this.battleState[23]] != 0) {
                        bl = true;
                        continue;
                    }
                    this.battleState[23] = this.battleState[23] + 1;
                    if (this.battleState[23] < 4) continue;
                    bl = true;
                } while (!bl);
                if (this.battleState[23] >= 4) {
                    for (n = 0; n < 4; ++n) {
                        this.battleState[19 + n] = 0;
                    }
                    break;
                }
                if (this.chooseTarget(this.battleState[23])) {
                    this.setFadeState(0, 32);
                    this.setHpEpFull(9);
                    break;
                }
                this.battleState[19 + this.battleState[23]] = 0;
                this.battleState[23] = 0;
            }
        }
    }

    /**
     * Finds the first technique (of 6) and the first special whose unlock level equals the unit's
     * level plus one. 255 marks none found. Both are packed as tech << 8 | special into
     * battleState[19 + n]. Returns false only when both are 255 (0xFFFF), so at least one match is
     * needed.
     */
    public boolean chooseTarget(int n) {
        int n1;
        int n2 = 255;
        for (n1 = 0; n1 < 6; ++n1) {
            // Param 0 is stored zero-based, so the displayed level is param 0 + 1.
            if (this.getTechParam(n, n1, 8) != this.getUnitParam(n, 0) + 1) continue;
            n2 = n1;
            break;
        }
        int n3 = 255;
        n1 = this.attackCounts[n];
        for (int i = 0; i < n1; ++i) {
            if (this.getSpecialParam(n, i, 6) != this.getUnitParam(n, 0) + 1) continue;
            n3 = i;
            break;
        }
        n1 = n2 << 8 | n3;
        if (n1 == 65535) {
            return false;
        }
        this.battleState[19 + n] = n1;
        return true;
    }

    public void reviveDownedUnits() {
        for (int i = 0; i < 4; ++i) {
            if (this.getUnitParam(i, 19) == 0) continue;
            this.setUnitParam(i, 19, 0);
            this.setUnitParam(i, 2, 1);
        }
    }

    /**
     * Rolls up to two drops per defeated enemy (stat 34 nonzero) into at most 8 distinct items.
     * The quantities of matching item ids are merged. Each item's label and name are set, and its
     * quantity is added through addStat.
     */
    public void buildDropTable() {
        this.dropCount = 0;
        for (int i = 0; i < 8; ++i) {
            this.dropTable[i][0] = 255;
            this.dropTable[i][1] = 0;
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.getStat(i, 34) == 0) continue;
            for (int j = 0; j < 2; ++j) {
                int n;
                int n2;
                int n3;
                if (j == 0) {
                    n2 = this.getStat(i, 28);
                    n3 = this.getStat(i, 27);
                    n = this.getStat(i, 26);
                } else {
                    n2 = this.getStat(i, 31);
                    n3 = this.getStat(i, 30);
                    n = this.getStat(i, 29);
                }
                if (n3 == -1) continue;
                int n4 = this.randomRange(0, 99);
                int n5 = 0;
                // Drop rate class 0 gives 10%, 1 gives 20% and 2 gives 100%. -1 or any other value
                // gives 0%, so the drop never happens.
                if (n != -1) {
                    if (n == 0) {
                        n5 = 10;
                    } else if (n == 1) {
                        n5 = 20;
                    } else if (n == 2) {
                        n5 = 100;
                    }
                }
                if (n4 >= n5) continue;
                // n6 starts at dropCount, meaning a new entry. It is replaced if this item id is
                // already in the table.
                int n6 = this.dropCount;
                for (int k = 0; k < this.dropCount; ++k) {
                    if (this.dropTable[k][0] != n2) continue;
                    n6 = k;
                    break;
                }
                // The maximum quantity n3 gives a random count from 1 to n3. A maximum of 1 always
                // gives exactly 1.
                int n7 = n3 == 1 ? 1 : this.randomRange(1, n3);
                int[] nArray = this.dropTable[n6];
                nArray[1] = nArray[1] + n7;
                if (n6 != this.dropCount) continue;
                this.dropTable[n6][0] = n2;
                ++this.dropCount;
            }
        }
        for (int i = 0; i < this.dropCount; ++i) {
            int n8 = this.dropTable[i][0];
            int n9 = this.dropTable[i][1];
            this.setSkillValue(i, this.getItemName(n8, 0));
            // Tens and units digits. A total of 7 shows as "x07". Totals of 100 or more show a
            // tens digit above 9.
            int n = n9 / 10;
            int n10 = n9 % 10;
            // count shown as two digits after "x"
            this.labelText[i] = "x".concat(String.valueOf(n).concat(String.valueOf(n10)));
            this.addStat(n8, n9);
        }
    }

    public void updateBattleExit() {
        switch (this.getEnemyCheck()) {
            case 0: {
                this.resetReadFlags();
                this.inBattle = true;
                this.startFade(0);
                this.setHpEpFull(1);
                this.playMusic(4);
                // Both slots are reused as a frame counter here. Slot 1 waits 16 frames in state 2
                // before fading out.
                this.battleState[0] = this.battleState[1] = 0;
                break;
            }
            case 1: {
                if (this.getFadeStatus() != 0) break;
                this.playEffect(16);
                this.setHpEpFull(2);
                break;
            }
            case 2: {
                int[] fArray = this.battleState;
                fArray[1] = fArray[1] + 1;
                if (this.battleState[1] < 16) break;
                this.battleState[1] = 0;
                this.startFade(1);
                this.setHpEpFull(3);
                break;
            }
            case 3: {
                if (this.getFadeStatus() != 3) break;
                this.setMenuIndex(14);
            }
        }
    }

    /**
     * Fills labelText and menuSelectIndex with up to 66 entries. Categories 0..3 are equipment of
     * type n. Category 4 is the specials known by unit n2. Category 5 is techniques. For
     * categories 0..4, menuCount is the number of entries shown. For category 5 it is always 6,
     * and blank slots hold 255.
     */
    public void buildChoices(int n, int n2) {
        int[] nArray = new int[]{1, 2, 4, 8};
        for (int i = 0; i < 66; ++i) {
            this.labelText[i] = "";
            this.menuSelectIndex[i] = 255;
        }
        this.menuCount = 0;
        if (n <= 3) {
            for (int i = 0; i < 66; ++i) {
                if (n != this.getSystemTable(i, 0) || this.skillTable[i][0] < 1) continue;
                boolean bl = false;
                if (n == 0) {
                    bl = true;
                } else if ((this.getSystemTable(i, 1) & nArray[n2]) != 0) {
                    int n3 = 0;
                    for (int j = 0; j < 4; ++j) {
                        if ((this.skillTable[i][1] & nArray[j]) == 0 || j == n2) continue;
                        ++n3;
                    }
                    if (n3 < this.skillTable[i][0]) {
                        bl = true;
                    }
                }
                if (!bl) continue;
                this.labelText[this.menuCount] = this.getItemName(i, 0);
                this.menuSelectIndex[this.menuCount] = i;
                ++this.menuCount;
            }
        } else if (n == 4) {
            for (int i = 0; i < this.attackCounts[n2]; ++i) {
                if (this.getSpecialParam(n2, i, 6) > this.getUnitParam(n2, 0) + 1) continue;
                this.labelText[this.menuCount] = this.getSpecialName(n2, i);
                this.menuSelectIndex[this.menuCount] = i;
                ++this.menuCount;
            }
        } else if (n == 5) {
            for (int i = 0; i < 6; ++i) {
                // A technique is usable only while the unit's level is at least its start level
                // (param 8) and below its end level (param 9). The slot position is kept, so index
                // i matches the technique number.
                if (this.getTechParam(n2, i, 8) <= this.getUnitParam(n2, 0) + 1 && this.getUnitParam(n2, 0) + 1 < this.getTechParam(n2, i, 9)) {
                    this.labelText[i] = this.getTechName(n2, i);
                    this.menuSelectIndex[i] = i;
                } else {
                    this.labelText[i] = "";
                    this.menuSelectIndex[i] = 255;
                }
                ++this.menuCount;
            }
        }
    }

    /**
     * Moves the cursor windowPos[0] up by one, wrapping from the top to the last of n2 items. The
     * first visible row windowPos[1] is kept so a window of n rows shows the cursor. With n2 == 0
     * the cursor is reset and no sound plays.
     */
    public void moveCursorWrapBack(int n, int n2) {
        if (n2 == 0) {
            this.windowPos[0] = 0;
            return;
        }
        this.playEffect(2);
        if (this.windowPos[0] == 0) {
            this.windowPos[0] = n2 - 1;
        } else {
            int[] nArray = this.windowPos;
            nArray[0] = nArray[0] - 1;
        }
        // When wrapping to the last item, the window is shown with its bottom row at the end. With
        // n2 = 10 and n = 4, the first visible row becomes 6.
        if (this.windowPos[1] > this.windowPos[0] || this.windowPos[0] > this.windowPos[1] + (n - 1)) {
            if (this.windowPos[0] == n2 - 1) {
                this.windowPos[1] = this.windowPos[0] - (n - 1);
            } else {
                int[] nArray = this.windowPos;
                nArray[1] = nArray[0];
            }
        }
    }

    /**
     * Moves the cursor down by one, wrapping from the last item back to the first. When the cursor
     * leaves the window, the window is scrolled so the cursor is on its bottom row, or back to the
     * top after wrapping.
     */
    public void moveCursorWrap(int n, int n2) {
        if (n2 == 0) {
            this.windowPos[0] = 0;
            return;
        }
        this.playEffect(2);
        if (this.windowPos[0] == n2 - 1) {
            this.windowPos[0] = 0;
        } else {
            int[] nArray = this.windowPos;
            nArray[0] = nArray[0] + 1;
        }
        if (this.windowPos[1] > this.windowPos[0] || this.windowPos[0] > this.windowPos[1] + (n - 1)) {
            if (this.windowPos[0] == 0) {
                this.windowPos[1] = 0;
            } else {
                this.windowPos[1] = this.windowPos[0] - (n - 1);
            }
        }
    }

    /**
     * Equips item n3 in unit n's slot n2. The previous item's ownership bit for this unit is
     * cleared first so its copy counts as free in buildChoices. n3 == 128 means unequip and stores
     * 255.
     */
    public void setSkillBit(int n, int n2, int n3) {
        int n4 = this.getUnitParam(n, n2);
        int[] nArray = new int[]{1, 2, 4, 8};
        if (n4 != 255) {
            this.skillTable[n4][1] = this.skillTable[n4][1] & (nArray[n] ^ 0xFFFFFFFF);
        }
        if (n3 == 128) {
            this.setUnitParam(n, n2, 255);
        } else {
            this.setUnitParam(n, n2, n3);
            this.skillTable[n3][1] = this.skillTable[n3][1] | nArray[n];
        }
    }

}
