import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public int gameMode;
    public int subMode;
    public boolean running;
    public boolean checkBusy;
    public boolean checkBusyState;
    public boolean initialized;
    public int cursorIndex;
    public long elapsedTicks;
    public Image[] boostImages;
    public int gamePhase;
    public Image[] armorImages;
    public int[] windowPos;
    public int[] battleTempStats;
    public int etherPage;
    public int[][] skillTable;
    public String[] labelText;
    public int[] menuSelectIndex;
    public int menuCount;
    public String[] battleDownHealText;
    public int[][][] tableData;
    public String[][][] menuText;

    private void drawEtherList(Graphics g, int x, int focus) {
        int[] pageIds = new int[2];
        pageIds[0] = getEnemyCheck();
        pageIds[1] = battleTempStats[2];
        this.drawFramedBox(g, x, 66, 216, 128);
        this.drawFramedBox(g, x, 206, 216, 14);
        String text;
        if (this.menuCount == 0) {
            this.setColorRgb(g, 16777215);
            text = "\u4f7f\u3048\u308b\u30a8\u30fc\u30c6\u30eb\u304c\u3042\u308a\u307e\u305b\u3093";
            this.drawText(g, text, x + 108, 68, 1);
        } else {
            int row = 0;

            while(row < 10) {
                // windowPos[1] is the first visible row and windowPos[0] is the absolute cursor
                // index. menuSelectIndex must therefore hold at least windowPos[1] + 10 entries.
                // Slots holding 255 are empty and are skipped.
                if (this.menuSelectIndex[this.windowPos[1] + row] != 255) {
                    int unit = battleTempStats[5];
                    int etherId = this.menuSelectIndex[this.windowPos[1] + row];
                    // The order of these checks sets which colour wins. The flag test (bit 1 set,
                    // bit 2 clear) comes before the EP check, so a flagged entry is never drawn in
                    // the EP-shortage colour even when its cost is too high.
                    if ((this.getEquipStat(unit, etherId, 7) & 1) != 0 && (this.getEquipStat(unit, etherId, 7) & 2) == 0) {
                        this.setColorRgb(g, 2129952);
                    } else if (this.getEquipStat(unit, etherId, 0) > this.getUnitParam(unit, 4)) {
                        // not enough EP
                        this.setColorRgb(g, 16719904);
                    } else if (focus != 1 && row == this.windowPos[0] - this.windowPos[1]) {
                        this.setColorRgb(g, 16777215);
                    } else {
                        this.setColorRgb(g, 8421504);
                    }

                    int index = this.windowPos[1] + row;
                    text = this.labelText[index];
                    this.drawText(g, text, x + 24, 68 + row * 12, 0);
                    // The cost is split into a tens part and a ones part so that a single digit
                    // gets a leading zero. For example, 7 gives "EP:07" and 23 gives "EP:23". A
                    // cost of 123 gives tens 12, so it prints as "EP:123".
                    int tens = this.getEquipStat(unit, this.menuSelectIndex[index], 0) / 10;
                    int ones = this.getEquipStat(unit, this.menuSelectIndex[index], 0) % 10;
                    text = "EP:" + tens + ones;
                    this.drawText(g, text, x + 168, 68 + row * 12, 0);
                }
                ++row;
            }

            int selectedUnit = battleTempStats[5];
            int selectedId = this.menuSelectIndex[this.windowPos[0]];
            // The description uses the cursor's absolute index, not the loop row. It is shown only
            // while focus is 0 and the slot is not empty (255).
            if (selectedId != 255 && focus == 0) {
                this.setColorRgb(g, 16777215);
                this.drawText(g, this.menuText[6][selectedUnit][selectedId], x + 24, 207, 0);
            }

            // focus must be 0 or 1, since it indexes the two-entry pageIds array. Slot 0 comes
            // from getEnemyCheck() and slot 1 from battleTempStats[2].
            if (pageIds[focus] == 10) {
                this.drawFramedBox(g, x + 12, 113, 192, 14);
                this.setColorRgb(g, 16777215);
                text = "EP\u304c\u8db3\u308a\u306a\u3044\uff01";
                this.drawText(g, text, 120, 114, 1);
            }
        }

        if (focus == 0 && this.menuCount != 0) {
            // The cursor's y position is relative to the scroll offset. For example, cursor 12
            // with offset 10 is drawn at 70 + 2 * 12 = 94.
            this.drawImage(g, this.boostImages[42], x + 8, 70 + (this.windowPos[0] - this.windowPos[1]) * 12, 0);
        }

    }

    // appends the value as three digits
    private String formatStat(String label, int value) {
        // Only the last three digits are kept. For example, 1234 gives "234" and 5 gives "005". A
        // negative value gives a minus sign in each digit.
        int h = value / 100 % 10;
        int t = value / 10 % 10;
        int o = value % 10;
        return label + h + t + o;
    }

    private void drawEquipMenu(Graphics g, int x, int focus) {
        // one bit per party member
        int[] unitBits = new int[]{1, 2, 4, 8};
        int[] pageIds = new int[2];
        pageIds[0] = getEnemyCheck();
        pageIds[1] = this.battleTempStats[2];
        int unit = this.battleTempStats[5];

        this.drawImage(g, this.armorImages[56], x + 12, 23, 0);
        this.drawImage(g, this.armorImages[1 + unit], x + 12 + 4, 28, 0);
        // The stored level is zero-based and shown one higher. A stored 0 displays as "1".
        String levelText = "" + (this.getUnitParam(unit, 0) + 1);
        this.setColorRgb(g, 16777215);
        this.drawText(g, levelText, x + 12 + 126, 24, 0);
        this.drawText(g, this.battleDownHealText[unit], x + 12 + 35, 24, 0);
        this.setColorRgb(g, 4013373);
        this.fillRectOffset(g, x + 12 + 138, 40, 50, 18);
        this.setColorRgb(g, 5921370);
        this.fillRectOffset(g, x + 12 + 138, 62, 50, 18);
        if (this.getUnitParam(unit, 20) == 1) {
            this.setColorRgb(g, 16776960);
            levelText = "Reserve";
            this.drawText(g, levelText, x + 12 + 138 + 42, 62, 2);
        }

        this.drawNumber(g, this.getUnitParam(unit, 2), x + 12 + 50, 41, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 3), x + 12 + 80, 41, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 4), x + 12 + 50, 51, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 5), x + 12 + 80, 51, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 15), x + 12 + 86, 62, 0, 2, false, 5);
        this.drawNumber(g, this.getUnitParam(unit, 14), x + 12 + 80, 71, 0, 2, false, 6);
        String text;
        int itemId;
        // Page 18 shows the two equipped slots, page 19 the candidate list, and page 13 six fixed
        // rows. Any other page draws only the header and stats.
        if (pageIds[focus] == 18) {
            this.drawFramedBox(g, x + 12, 120, 123, 14);
            this.setColorRgb(g, 16777215);
            text = "\u6b66\u5668";
            this.drawText(g, text, x + 12, 105, 0);
            itemId = this.getUnitParam(unit, 21);
            // 255 in the equip slot means nothing is equipped, so no name is drawn.
            if (itemId != 255) {
                text = this.getItemText(itemId, 0);
                this.drawText(g, text, x + 24, 121, 0);
            }

            this.drawFramedBox(g, x + 12, 160, 123, 14);
            this.setColorRgb(g, 16777215);
            text = "\u9632\u5177";
            this.drawText(g, text, x + 12, 145, 0);
            itemId = this.getUnitParam(unit, 22);
            if (itemId != 255) {
                text = this.getItemText(itemId, 0);
                this.drawText(g, text, x + 24, 161, 0);
            }
        } else {
            if (pageIds[focus] == 19) {
                this.drawFramedBox(g, x + 12, 90, 123, 124);
                this.drawFramedBox(g, x + 12, 220, 192, 14);
                int color;
                if (this.menuCount == 0) {
                    color = 8421504;
                    this.setColorRgb(g, color);
                    text = "\u88c5\u5099\u3067\u304d\u308b\u7269\u304c";
                    this.drawText(g, text, x + 36, 92, 0);
                    text = "\u3042\u308a\u307e\u305b\u3093";
                    this.drawText(g, text, x + 36, 105, 0);
                } else {
                    for(int i = 0; i < 10; i++) {
                        if (this.menuSelectIndex[this.windowPos[1] + i] != 255) {
                            int rowColor;
                            int entryId = this.menuSelectIndex[this.windowPos[1] + i];
                            // Entry 128 is handled before the skillTable lookup. It never indexes
                            // skillTable and only gets the focus or grey colour.
                            if (entryId == 128) {
                                rowColor = (focus != 1) && (i == this.windowPos[0] - this.windowPos[1])?16777215:8421504;
                            } else if ((this.skillTable[entryId][1] & unitBits[unit]) != 0) {
                                rowColor = 16777088;
                            } else if (focus != 1 && i == this.windowPos[0] - this.windowPos[1]) {
                                rowColor = 16777215;
                            } else {
                                rowColor = 8421504;
                            }

                            this.setColorRgb(g, rowColor);
                            int index = this.windowPos[1] + i;
                            text = this.labelText[index];
                            this.drawText(g, text, x + 36, 92 + i * 12, 0);
                            // This reads the cursor's entry, not row i, so every pass of the loop
                            // draws the same description at the same spot.
                            if (focus == 0) {
                                int selectedId = this.menuSelectIndex[this.windowPos[0]];
                                // Item text is fetched only for ids below 66. The special entry
                                // 128 and the empty marker 255 are excluded.
                                if (selectedId != 128 && selectedId != 255 && selectedId < 66) {
                                    this.setColorRgb(g, 16777215);
                                    text = this.getItemText(selectedId, 1);
                                    this.drawText(g, text, x + 24, 222, 0);
                                }
                            }
                        }
                    }
                }
            } else if (pageIds[focus] == 13) {
                // The six rows are always framed, even when their slot is empty. Only the label
                // depends on the slot not being 255.
                for(int i = 0; i < 6; i++) {
                    this.drawFramedBox(g, x + 12, 100 + i * 16, 192, 14);
                    if (this.menuSelectIndex[i] != 255) {
                        this.setColorRgb(g, 16777215);
                        text = this.labelText[i];
                        this.drawText(g, text, x + 12 + 42, 101 + i * 16 + 1, 0);
                    }
                }

                this.drawImage(g, this.armorImages[23], x + 14, 101, 0);
                this.drawImage(g, this.armorImages[24], x + 14, 117, 0);
                this.drawImage(g, this.armorImages[23], x + 14, 133, 0);
                this.drawImage(g, this.armorImages[23], x + 14 + 14, 133, 0);
                this.drawImage(g, this.armorImages[23], x + 14, 149, 0);
                this.drawImage(g, this.armorImages[24], x + 14 + 14, 149, 0);
                this.drawImage(g, this.armorImages[24], x + 14, 165, 0);
                this.drawImage(g, this.armorImages[23], x + 14 + 14, 165, 0);
                this.drawImage(g, this.armorImages[24], x + 14, 181, 0);
                this.drawImage(g, this.armorImages[24], x + 14 + 14, 181, 0);
                this.drawFramedBox(g, x + 12, 212, 192, 14);
                // The description text is indexed by the cursor position itself, because this page
                // has no scrolling.
                if (this.menuSelectIndex[this.windowPos[0]] != 255) {
                    int selectedUnit = this.battleTempStats[5];
                    this.setColorRgb(g, 16777215);
                    text = this.menuText[4][selectedUnit][this.windowPos[0]];
                    this.drawText(g, text, x + 12 + 12, 213, 0);
                }
            }
        }

        if (pageIds[focus] == 18 || pageIds[focus] == 19) {
            this.drawFramedBox(g, x + 12 + 123 + 12, 100, 57, 95);
            int y = 103;
            String statText;
            int statValue;
            // yellow when the new value is higher, red when lower
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[15];
                if (this.battleTempStats[8] < this.battleTempStats[15]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[8] > this.battleTempStats[15]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[8];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("STR:", statValue);
            this.drawText(g, statText, x + 12 + 123 + 12 + 9, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[16];
                if (this.battleTempStats[9] < this.battleTempStats[16]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[9] > this.battleTempStats[16]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[9];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("VIT:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[17];
                if (this.battleTempStats[10] < this.battleTempStats[17]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[10] > this.battleTempStats[17]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[10];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("EATK:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 3, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[18];
                if (this.battleTempStats[11] < this.battleTempStats[18]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[11] > this.battleTempStats[18]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[11];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("EDEF:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 3, y, 0);
            y += 13;
            // DEX, EVA and AGL are never compared, so they are always drawn in white from the
            // current values.
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("DEX:", this.battleTempStats[12]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("EVA:", this.battleTempStats[13]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("AGL:", this.battleTempStats[14]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
        }

        if (focus == 0) {
            if (pageIds[focus] == 18) {
                // The step of 40 matches the gap between the two slot boxes at y 120 and 160.
                this.drawImage(g, this.boostImages[42], x + 6, 120 + this.windowPos[0] * 40 + 4, 0);
            } else if (pageIds[focus] == 19) {
                if (this.menuCount != 0) {
                    // The cursor is drawn only when the list has entries; otherwise it would point
                    // at the empty-list message.
                    this.drawImage(g, this.boostImages[42], x + 18, 94 + (this.windowPos[0] - this.windowPos[1]) * 12, 0);
                }
            } else if (pageIds[focus] == 13) {
                // The step of 16 matches the row spacing of the six framed boxes.
                this.drawImage(g, this.boostImages[42], x + 6, 98 + this.windowPos[0] * 16 + 6, 0);
            }
        }

    }

    private void drawOptionMenu(Graphics g, int x, int focus) {
        String text;
        String[] onOffLabels = new String[]{"\uff2f\uff26\uff26", "\uff2f\uff2e"};
        String[] volumeLabels = new String[]{"\u7121\u97f3", "\u5c0f", "\u6700\u5927"};
        this.drawFramedBox(g, x, 92, 216, 52);

        int color;
        for(int i = 0; i < 4; i++) {
            // The highlight is white (0xFFFFFF) and the others are grey (0x808080). With focus 1
            // no row is highlighted.
            if (focus != 1 && i == this.windowPos[0]) {
                color = 16777215;
                this.setColorRgb(g, color);
            } else {
                color = 8421504;
                this.setColorRgb(g, color);
            }
            text = this.menuText[1][i][0];
            this.drawText(g, text, x + 12, 93 + i * 12, 0);
            // the first option is the volume, the others are on/off switches
            if (i == 0) {
                // getWaitTimer(0) must return 0..2 and getWaitTimer(1..3) must return 0..1. Any
                // other value throws ArrayIndexOutOfBoundsException.
                text = volumeLabels[this.getWaitTimer(i)];
                this.drawText(g, text, x + 168, 93 + i * 12, 0);
            } else {
                text = onOffLabels[this.getWaitTimer(i)];
                this.drawText(g, text, x + 168, 93 + i * 12, 0);
            }
        }

        this.drawFramedBox(g, x, 182, 216, 14);
        // The bound keeps the menuText[1] lookup within the four option rows.
        if (focus == 0 && this.windowPos[0] < 4) {
            color = 16777215;
            this.setColorRgb(g, color);
            text = this.menuText[1][this.windowPos[0]][1];
            this.drawText(g, text, x + 12, 183, 0);
        }

        if (focus == 0) {
            this.drawImage(g, this.boostImages[42], x + 2, 94 + this.windowPos[0] * 12 + 4, 0);
        }

    }
}
