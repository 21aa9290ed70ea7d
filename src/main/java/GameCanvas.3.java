import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import java.util.Random;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static ScriptInterpreter state = null;
    public int ether;
    public int cursor;
    public boolean running;
    public boolean drawing;
    public boolean battleFlag;
    public boolean soundOn;
    public boolean waiting;
    public boolean hasCardKey;
    public boolean partyHealed;
    public Random random;
    public Font font;
    public Font defaultFont;
    public int logoIndex;
    public int fontSize;
    public int clawCount;
    public int unitCount;
    public int shakeX;
    public int shakeY;
    public int titleMode;
    public int unlockLevel;
    public long elapsedTime;
    public int demoState;
    public Image backBuffer;
    public Graphics backGraphics;
    public int chapterDownloadFlag;
    public int flipMode;
    public int[] unitIds;
    public int mapIndex;
    public long messageTime;
    public int lastEventId;
    public int backupW;
    public int lastMapId;
    public int lastMediaId;
    public int lastReadId;
    public int[] rewards;
    public Image[] kickImages;
    public int tick;
    public int requestState;
    public int[][] specialMoveTable;
    public Image sceneImage;
    public int enemyCount;
    public int[] battleData;
    public boolean[] flags;
    public String[] labels;
    public Image[] itemImages;
    public int[][] bannerTable;
    public int neutralEtherAttack;
    public int commandIndex;
    public int frameCount;
    public Image[] formationImages;
    public int textWidth;
    public boolean chapterFlag;
    public int dxStage;
    public Image[] backgroundImages;
    public int[][] grenadeTable;
    public Image overlayImage;
    public int stageFlag;
    public int seIndex;
    public int[] yesFlags;
    public String[] battleDownHealText;
    public int[][][] textTable;
    public String[] noTexts;
    public int[][][] networkConfig;
    public String[] bgmNames;
    public String[][][] messageTable;
    public int[][][] dataTables;
    public int[][] safetyLevels = new int[8][];

    public void handleKeyState() {
        // Input is handled the same way whatever the value of timer 0.
        if (getWaitTimer(0) == 0) {
            if (this.checkInput()) {
                this.processInput();
            }
        } else {
            if (getWaitTimer(0) == 1) {
                if (this.checkInput()) {
                    this.processInput();
                }
            } else if (this.checkInput()) {
                this.processInput();
            }
        }
        // Timer 3 reaching zero deactivates the canvas. Any other value keeps it active on every
        // call.
        if (getWaitTimer(3) == 0) {
            this.setActive(false);
        } else {
            this.setActive(true);
        }
        // Timer 1 reaching zero stops the download.
        if (getWaitTimer(1) == 0) {
            this.stopDownload();
        }
    }

    public void setFontSize(Graphics graphics, int size) {
        // Size 0 selects the main font and any other value the default font. fontSize records the
        // choice for later text measuring.
        if (size == 0) {
            graphics.setFont(font);
        } else {
            graphics.setFont(defaultFont);
        }
        fontSize = size;
    }

    public void setColorRgb(Graphics c, int rgb) {
        // rgb is packed as 0xRRGGBB, so 0xFFFFFF gives 255, 255, 255 and bits above 23 are
        // ignored.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        c.setColor(Graphics.getColorOfRGB(r, g, b));
    }

    public void drawImageAligned(Graphics c, Image image, int x, int y, int align) {
        // Bit 1 of align centres the image horizontally. Other bits are not read here, and the
        // image is always offset by the current shake.
        if ((align & 1) != 0) {
            x -= image.getWidth() / 2;
        }
        c.drawImage(image, x + shakeX, y + shakeY);
    }

    public void drawImageRegion(Graphics c, Image image, int src_x, int src_y, int width, int height, int trans, int dst_x, int dst_y, int anchor) {
        dst_x += shakeX;
        dst_y += shakeY;
        // A non-zero flip mode applies only to this one draw. It is reset to 0 straight after, so
        // later draws are not flipped.
        if (trans != 0) {
            c.setFlipMode(trans);
            c.drawImage(image, dst_x, dst_y, src_x, src_y, width, height);
            c.setFlipMode(0);
        } else {
            c.drawImage(image, dst_x, dst_y, src_x, src_y, width, height);
        }
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextAligned(g, text, x, y, anchor, true);
    }

    public void drawTextAligned(Graphics c, String text, int x, int y, int align, boolean offset) {
        int w = 0;
        int fw = 0;
        int fh = 0;
        int baseline = 0;
        int draw_x = x;
        int draw_y = y;
        c.setPictoColorEnabled(true);
        if ((align & 1) != 0) {
            // The centre bit is cleared from align. Text is then shifted left by half its measured
            // width, plus a fixed 3 pixels for the first font or 5 for the other.
            align = (align & -2) | 0;
            w = text.length();
            if (fontSize == 0) {
                fw = font.stringWidth(text);
                fh = font.getHeight();
                baseline = font.getAscent();
                draw_x = draw_x - fw / 2 - 3;
            } else {
                fw = defaultFont.stringWidth(text);
                fh = defaultFont.getHeight();
                baseline = defaultFont.getAscent();
                draw_x = draw_x - fw / 2 - 5;
            }
            // When offset is false, the text ignores the screen shake.
            if (offset) { draw_x += shakeX; draw_y += shakeY; }
            // The expression simplifies to y plus the font ascent, so y is treated as the top of
            // the text, not its baseline.
            c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
            return;
        }
        // Right alignment ends the text at x, minus the same fixed 3 or 5 pixel margin.
        if ((align & 2) != 0) {
            align = (align & -3) | 0;
            w = text.length();
            if (fontSize == 0) {
                fw = font.stringWidth(text);
                fh = font.getHeight();
                baseline = font.getAscent();
                draw_x = draw_x - fw - 3;
            } else {
                fw = defaultFont.stringWidth(text);
                fh = defaultFont.getHeight();
                baseline = defaultFont.getAscent();
                draw_x = draw_x - fw - 5;
            }
            if (offset) { draw_x += shakeX; draw_y += shakeY; }
            c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
            return;
        }
        if (fontSize == 0) {
            fh = font.getHeight();
            baseline = font.getAscent();
        } else {
            fh = defaultFont.getHeight();
            baseline = defaultFont.getAscent();
        }
        if (offset) { draw_x += shakeX; draw_y += shakeY; }
        c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
    }

    public void fillRectOffset(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + shakeX, y + shakeY, width, height);
    }

    /**
     * The radius and type arguments are unused, so this draws a plain rectangle.
     */
    public void fillRectOffset6(Graphics g, int x, int y, int width, int height, int radius, int type) {
        g.fillRect(x + shakeX, y + shakeY, width, height);
    }

    public void drawRectOffset6(Graphics g, int x, int y, int width, int height, int radius, int type) {
        g.drawRect(x + shakeX, y + shakeY, width, height);
    }

    public void drawLineOffset(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + shakeX, y1 + shakeY, x2 + shakeX, y2 + shakeY);
    }

    public void fillArcOffset(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x + shakeX, y + shakeY, width, height, startAngle, arcAngle);
    }

    public void drawArcOffset(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x + shakeX, y + shakeY, width, height, startAngle, arcAngle);
    }

    public void drawRectOffset(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x + shakeX, y + shakeY, width, height);
    }

    public int randomRange(int min, int max) {
        int mod = max - min + 1;
        // Random.nextInt() can be negative, and Java's % keeps the sign of the dividend, so val
        // lies in -(mod-1)..mod-1. It is folded to 0..mod-1 below. For min=0, max=99, mod is 100
        // and the result lies in 0..99.
        int val = random.nextInt() % mod;
        // Folding by sign maps both k and -k to k, so small values come up about twice as often as
        // zero. Integer.MIN_VALUE % mod is never MIN_VALUE here, so the negation cannot overflow.
        if (val < 0) {
            val *= -1;
        }
        return min + val;
    }

    public void clearGrenades() {
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < 4; ++j) {
                grenadeTable[i][j] = 0;
            }
        }
    }

    public void setupBattle(int battleId) {
        int stage_num = safetyLevels[7][battleId];
        int rand = randomRange(0, 99);
        int stage = -1;
        int i;
        // Each stage row holds a cumulative percentage threshold in column 0. The first row whose
        // threshold is at or above the roll wins. With thresholds 60 and 99, a roll of 0..60 picks
        // stage 0 and 61..99 picks stage 1.
        for (i = 0; i < stage_num; ++i) {
            if (rand <= networkConfig[battleId][i][0]) {
                stage = i;
                break;
            }
        }
        // If every threshold is below the roll, or the stage count is zero, stage 0 is used, so
        // the row lookups below always have an index.
        if (stage == -1) {
            stage = 0;
        }
        enemyCount = 0;
        // A stage row lays out up to four enemies in groups of three columns (setting id, then two
        // stat values) starting at column 1. A setting id of -1 ends the list early, so enemyCount
        // is the number of groups read before the first -1.
        for (i = 0; i < 4; ++i) {
            if (networkConfig[battleId][stage][1 + i * 3] == -1) {
                break;
            }
            int setting_id = networkConfig[battleId][stage][1 + i * 3];
            setStatChecked(i, 0, setting_id);
            // Stats 1..31 are copied from the setting's row in dataTables[1], shifted by one
            // because stat 0 holds the setting id itself.
            for (int j = 1; j < 32; ++j) {
                setStatChecked(i, j, dataTables[1][setting_id][j - 1]);
            }
            setStatChecked(i, 32, networkConfig[battleId][stage][2 + i * 3]);
            setStatChecked(i, 33, networkConfig[battleId][stage][3 + i * 3]);
            setStatChecked(i, 34, 0);
            setStatChecked(i, 35, 0);
            setStatChecked(i, 36, 0);
            // Stat 38 starts equal to stat 3 of the same enemy, so stat 3 must already be set by
            // the copy loop above.
            setStatChecked(i, 38, getStatChecked(i, 3));
            setStatChecked(i, 39, 0);
            ++enemyCount;
        }
    }

    public void resetStats() {
        int i;
        for (i = 0; i < 4; ++i) {
            for (int j = 0; j < 26; ++j) {
                setUnitParam(i, j, 0);
            }
            setUnitParam(i, 21, 255);
            setUnitParam(i, 22, 255);
        }
        // Only slot 3 gets param 20 set to 1. The loop above has just cleared params 0..25 for
        // every slot and then put 255 into 21 and 22.
        setUnitParam(3, 20, 1);
        for (i = 0; i < 4; ++i) {
            loadSlot(i, 15);
            // The slot's level is read from specialMoveTable[i][0]. Entries 0 through that level
            // of expTable are summed into column 14. The sum is added to the existing value, not
            // assigned.
            for (int j = 0; j < specialMoveTable[i][0] + 1; ++j) {
                specialMoveTable[i][14] += expTable[i][j];
            }
            // After loadSlot, param 2 is set to param 3 and param 4 to param 5, so each unit
            // starts with both current values at their caps.
            setUnitParam(i, 2, getUnitParam(i, 3));
            setUnitParam(i, 4, getUnitParam(i, 5));
        }
        for (i = 0; i < 66; ++i) {
            bannerTable[i][0] = 0;
            bannerTable[i][1] = 0;
        }
        addStat(20, 1);
        addStat(26, 1);
        addStat(34, 1);
        addStat(41, 1);
        addStat(49, 2);
        addStat(51, 1);
        addStat(50, 1);
        addStat(0, 15);
        addStat(1, 15);
        addStat(4, 10);
        addStat(5, 5);
        addStat(12, 5);
        addStat(13, 5);
        addStat(15, 10);
        addStat(16, 5);
        setBattleParam(0, 21, 20);
        setBattleParam(1, 21, 26);
        setBattleParam(2, 21, 34);
        setBattleParam(3, 21, 41);
        setBattleParam(0, 22, 49);
        setBattleParam(1, 22, 51);
        setBattleParam(2, 22, 49);
        setBattleParam(3, 22, 50);
    }

    public void releaseResources() {
        resetStats();
        initSkipFlags();
        state.reset();
        // 65535 marks each of these last-used ids as not yet set, so the next request is never
        // mistaken for the previous one.
        lastEventId = 65535;
        backupW = 65535;
        lastMapId = 65535;
        lastMediaId = 65535;
        lastReadId = 65535;
        neutralEtherAttack = -1;
        textWidth = -1;
        formationImages = null;
        itemImages = null;
        sceneImage = null;
        kickImages = null;
        overlayImage = null;
        // The image references are dropped first so that System.gc can reclaim them.
        System.gc();
    }

    public void initSkipFlags() {
        for (int n = 0; n < 4; n++) {
            for (int i = 0; i < 49; i++) {
                clearStatus(n, i);
                // Status ids 0..48 are cleared for both the four unit slots and the matching slots
                // 4..7.
                clearStatus(n + 4, i);
            }
        }
    }

    public void loadSlot(int slot, int index) {
        setUnitParam(slot, 0, index);
        setUnitParam(slot, 1, clawTable[slot][index][0]);
        setUnitParam(slot, 3, clawTable[slot][index][1]);
        setUnitParam(slot, 5, clawTable[slot][index][2]);
        setUnitParam(slot, 7, clawTable[slot][index][3]);
        setUnitParam(slot, 8, clawTable[slot][index][4]);
        setUnitParam(slot, 9, clawTable[slot][index][5]);
        setUnitParam(slot, 10, clawTable[slot][index][6]);
        setUnitParam(slot, 11, clawTable[slot][index][7]);
        setUnitParam(slot, 12, clawTable[slot][index][8]);
        setUnitParam(slot, 13, clawTable[slot][index][9]);
        // 59 is the last index that has no following expTable entry to use. From 59 upward the
        // next threshold is fixed at 99999.
        if (index >= 59) {
            setUnitParam(slot, 15, 99999);
        } else {
            setUnitParam(slot, 15, expTable[slot][index + 1]);
        }
    }

    public void resetSingleTargets() {
        for (int i = 0; i < 4; ++i) {
            setUnitParam(i, 2, specialMoveTable[i][3]);
            setUnitParam(i, 4, specialMoveTable[i][5]);
            setUnitParam(i, 19, 0);
        }
    }

    public void addStat(int id, int value) {
        // Ids of 66 or more are ignored, matching the 66 rows of bannerTable. Negative ids are not
        // checked.
        if (id >= 66) {
            return;
        }
        bannerTable[id][0] += value;
        // Counts are clamped to the range 0..99.
        if (bannerTable[id][0] > 99) {
            bannerTable[id][0] = 99;
        }
    }

    public void subStat(int id, int value) {
        if (id >= 66) {
            return;
        }
        bannerTable[id][0] -= value;
        if (bannerTable[id][0] <= 0) {
            bannerTable[id][0] = 0;
        }
    }

    public synchronized void renderScreen(Graphics g, boolean flag) {
        int copyBack = 1;
        Graphics c = g;
        // While downloading, draw into the off-screen buffer instead
        if (chapterDownloadFlag != 0) {
            c = backGraphics;
            setFontSize(c, 0);
            c.setClip(0, 0, 240, 240);
            running = true;
            drawing = true;
            battleFlag = true;
        }
        // In this state the field scene is drawn into the back buffer while holding its lock. It
        // is not copied to the screen unless a download is also in progress.
        if (titleMode != 0 && unlockLevel == 100 && stageFlag == 2) {
            synchronized (backGraphics) {
                c = backGraphics;
                setFontSize(c, 0);
                c.setClip(0, 0, 240, 260);
                running = true;
                drawing = true;
                battleFlag = true;
                drawFieldScene(c);
            }
        }
        if (titleMode == 0) {
            int mode = getResult();
            if (mode == 3) {
                drawScene(c);
            } else if (mode == 1) {
                renderDownloadStatus(c);
            } else if (mode == 4) {
                drawPhase(c);
            } else if (mode == 5) {
                drawTitle(c);
            } else if (mode == 7) {
                drawFieldScene(c);
            } else if (mode == 9) {
                drawTarget(c);
            } else if (mode == 11) {
                drawSoundMenu(c);
            } else if (mode == 13) {
                drawStatusScreen(c);
            } else if (mode == 14) {
                drawYesNoDialog(c);
            } else if (mode == 15) {
                drawMessageScreen(c);
            } else if (mode == 22) {
                drawTransferMessage(c);
            } else if (mode == 17) {
                drawItemList(c);
            } else if (mode == 19) {
                drawLoadingMessage(c);
            } else if (mode == 23) {
                drawNetworkScreen(c);
            }
        }
        // copyBack is always 1 here, so the buffer is copied whenever a download is running.
        if (chapterDownloadFlag != 0 && copyBack == 1) {
            g.drawImage(backBuffer, 0, 0);
        }
        // The effect layers are drawn straight onto the screen graphics after any buffer copy, so
        // they appear on top of the scene.
        if (flag) {
            drawEffect(g);
            drawCardKey(g);
            drawGrenades(g);
            drawTitle2(g);
            drawKick(g);
        }
        renderOverlay(g);
        // Cleared once the frame is finished, including the overlay.
        drawing = false;
    }

    // Drawn last on every frame; nothing to draw in this class.
    public void renderOverlay(Graphics g) {
    }

    public void renderDownloadStatus(Graphics c) {
        int y = 0;
        this.setColorRgb(c, 0);
        this.fillRectOffset(c, 0, 0, this.getWidth(), this.getHeight());
        int status = this.getEnemyCheck();
        if (status == 1) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u30c1\u30a7\u30c3\u30af\u4e2d", 12, 72, 0);
        } else if (status == 2) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u4e2d", 12, 72, 0);
            int current = this.battleData[1];
            int total = this.battleData[2];
            // Fill width is scaled through a percentage, so it moves in whole 1% steps:
            // current=37, total=50 gives 74*216/100 = 159 pixels. A zero total draws the bar full
            // instead of dividing by zero. current*100 must stay within int range.
            int width = total == 0 ? 216 : current * 100 / total * 216 / 100;
            this.setColorRgb(c, 4243696);
            this.fillRectOffset6(c, 12, 86, width, 14, 8, 8);
            this.setColorRgb(c, 0xFFFFFF);
            this.drawRectOffset6(c, 11, 85, 218, 16, 8, 8);
            this.drawRectOffset6(c, 12, 86, 216, 14, 8, 8);
        } else if (status == 9) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u5c55\u958b\u4e2d", 12, 72, 0);
            int current = this.battleData[3];
            int total = this.battleData[4];
            int width = total == 0 ? 216 : current * 100 / total * 216 / 100;
            this.setColorRgb(c, 4243696);
            this.fillRectOffset6(c, 12, 86, width, 14, 8, 8);
            this.setColorRgb(c, 0xFFFFFF);
            this.drawRectOffset6(c, 11, 85, 218, 16, 8, 8);
            this.drawRectOffset6(c, 12, 86, 216, 14, 8, 8);
        } else if (status == 10) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u5c55\u958b\u4e2d", 12, 72, 0);
        } else if (status == 3) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 20, y = 120, 0);
            y += 14;
            this.drawText(c, "\u30a2\u30d7\u30ea\u306e\u901a\u4fe1\u8a2d\u5b9a\u3092\u8a31\u53ef\u3057\u3001", 20, y, 0);
            this.drawText(c, "\u306a\u308b\u3079\u304f\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067", 20, y += 14, 0);
            this.drawText(c, "\u901a\u4fe1\u3057\u3066\u304f\u3060\u3055\u3044\u3002", 20, y += 14, 0);
            this.drawText(c, "\u30ea\u30c8\u30e9\u30a4\u3057\u307e\u3059\u304b\uff1f", 20, y += 14, 0);
        } else if (status == 4) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 20, y = 120, 0);
            this.drawText(c, "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u3066", 20, y += 14, 0);
            this.drawText(c, "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u8a2d\u5b9a\u3092\u8a31\u53ef\u3057\u306a\u3044\u8a2d\u5b9a\u306b", 20, y += 14, 0);
            this.drawText(c, "\u306a\u3063\u3066\u3044\u306a\u3044\u304b\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002", 20, y += 14, 0);
        }
    }
}
