import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

/**
 * Main game canvas for the i-mode DoJa platform: holds map, camera, battle-queue and menu state as
 * public fields shared with the rest of the game, and draws the save/load dialogs.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static GameState state = null;
    public static boolean saveFailed = false;

    public Image[] boostImages;
    public Image[] kickImages;
    public long lastTick;
    public boolean running;
    public int[] cursorIndex;
    public int[][] grenadeTable;
    public int health;
    public boolean soundOn;
    public byte[] rawData;
    public int transferCount;
    public String[] noTexts;
    public int coolTimer;
    public boolean hasCardKey;
    public int vibrateMode;
    public boolean chapterFlag;
    public int[] listCells;
    public int listCount;
    public long elapsedTime;
    public int[] cursor2;
    public int[][][] burningData;
    public boolean eventFlag;
    public boolean dirty;
    public int barCount;
    public int mapColumns;
    public int mapRows;
    public int cameraX;
    public int cameraY;
    public int cursor;
    public int targetY;
    public int stageId;
    public int bonusCount;
    public boolean[] flags;
    public boolean animating;
    public int menuDepth;
    public int encounterSteps;
    public int backlightOn;
    public int[] battleData;
    public boolean[] smallFlags;
    public int[][][] mapLayers;
    public int frameCount;
    public int[][][] networkConfig;
    public int gameMode;
    public int demoStep;
    public MediaSound[] soundEffects;
    public String[] bgmNames;
    public boolean[] soundFlags;

    /**
     * Save prompt: a white question with "yes"/"no" rows 16 px apart. In mode 1 both choices are
     * greyed and no pointer is drawn; in mode 0 the pointer sits at 116 + cursor2[1] * 18 + 4,
     * e.g. 120 for yes and 138 for no.
     */
    private void drawChoiceDialog(Graphics g, int y, int mode) {
        drawFramedBox(g, y, 110, 216, 40);
        setColorRgb(g, 16777215);
        drawText(g, "セーブしますか？", y + 12, 117, 0);
        // Only the choice under cursor2[1] is white (16777215 is 0xFFFFFF); the other is grey
        // 8421504 (0x808080).
        if (cursor2[1] == 0 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "はい", y + 168, 117, 0);
        if (cursor2[1] == 1 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "いいえ", y + 168, 133, 0);
        if (mode == 0) {
            drawImageAligned(g, boostImages[42], y + 148,
                    116 + cursor2[1] * 18 + 4, 0);
        }
    }

    /**
     * slot picks which value is tested: 0 uses getEnemyCheck(), 1 uses battleData[2]. Any other
     * slot throws ArrayIndexOutOfBoundsException.
     */
    private void drawResultMessage(Graphics g, int y, int slot) {
        int[] items = new int[2];
        items[0] = getEnemyCheck();
        items[1] = battleData[2];
        drawFramedBox(g, y, 120, 216, 20);
        setColorRgb(g, 16777215);
        // 23 shows "saving"; otherwise saveFailed picks the failure or completed text, so
        // saveFailed must be set before the value leaves 23.
        if (items[slot] == 23) {
            drawText(g, "セーブ中です。", 120, 124, 1);
        } else if (saveFailed) {
            drawText(g, "セーブに失敗しました。", 120, 124, 1);
        } else {
            drawText(g, "セーブが完了しました。", 120, 124, 1);
        }
    }

    /**
     * Same layout and cursor rules as drawChoiceDialog, with the load question.
     */
    private void drawConfirmDialog(Graphics g, int y, int mode) {
        drawFramedBox(g, y, 110, 216, 40);
        setColorRgb(g, 16777215);
        drawText(g, "ロードしますか？", y + 12, 117, 0);
        if (cursor2[1] == 0 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "はい", y + 168, 117, 0);
        if (cursor2[1] == 1 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "いいえ", y + 168, 133, 0);
        if (mode == 0) {
            drawImageAligned(g, boostImages[42], y + 148,
                    116 + cursor2[1] * 18 + 4, 0);
        }
    }

    private void drawProgressMessage(Graphics g, int y, int slot) {
        int[] items = new int[2];
        items[0] = getEnemyCheck();
        items[1] = battleData[2];
        drawFramedBox(g, y, 120, 216, 20);
        setColorRgb(g, 16777215);
        // Here 27 means "loading in progress"; any other value shows the load as complete.
        if (items[slot] == 27) {
            drawText(g, "ロード中です。", 120, 124, 1);
        } else {
            drawText(g, "ロードが完了しました。", 120, 124, 1);
        }
    }

    // Moves toward the given map pixel where the tiles allow it; returns whether the position changed.
    public boolean moveTo(int pixelX, int pixelY) {
        // Targets outside [0, size*16] are refused. The bound is inclusive, so x == mapColumns *
        // 16 still reaches getTile.
        if (pixelX < 0 || mapColumns * 16 < pixelX || pixelY < 0
                || mapRows * 16 < pixelY) {
            return false;
        }

        // Names are swapped: these keep the old cursor (x) and targetY (y), compared at the end to
        // detect movement.
        int oldTargetY = cursor;
        int oldCameraY = targetY;
        byte cellAtDestination = getTile(pixelX, pixelY);
        // Tile 0 is passable. Each sideways branch probes the leading edge (12 px left or 8 px
        // right of cursor) at the body height, then above (-8) and below (+4).
        if (cellAtDestination == 0) {
            if (cursor > pixelX) {
                byte cellLeftAbove, cellLeftBelow, cellRightAbove, cellRightBelow;
                cellAtDestination = getTile(cursor - 12, pixelY);
                if (cellAtDestination == 0) {
                    cellLeftAbove = getTile(cursor - 12, pixelY - 8);
                    cellLeftBelow = getTile(cursor - 12, pixelY + 4);
                    cellRightAbove = getTile(cursor, pixelY - 8);
                    cellRightBelow = getTile(cursor, pixelY + 4);
                    if (cellLeftAbove == 0) {
                        cursor = pixelX;
                    } else if (cellLeftAbove == 1 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        // Steps down onto a lip when only the upper-left probe is 1. Y snaps to a
                        // multiple of 4 then adds 4: pixelY 50 gives (54/4)*4+4 = 56.
                        targetY = (pixelY + 4) / 4 * 4 + 4;
                    }
                } else if (cellAtDestination != 15) {
                    cellLeftAbove = getTile(cursor - 12, pixelY - 9);
                    cellLeftBelow = getTile(cursor - 12, pixelY - 13);
                    cellRightAbove = getTile(cursor, pixelY - 9);
                    cellRightBelow = getTile(cursor, pixelY - 13);
                    if (cellLeftAbove == 0 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        // Step-up snap, e.g. pixelY 50 gives (41/4)*4+4 = 44.
                        targetY = (pixelY - 9) / 4 * 4 + 4;
                    }
                }
            } else if (cursor < pixelX) {
                byte cellLeftAbove, cellLeftBelow, cellRightAbove, cellRightBelow;
                cellAtDestination = getTile(cursor + 8, pixelY);
                if (cellAtDestination == 0) {
                    cellLeftAbove = getTile(cursor + 8, pixelY - 8);
                    cellLeftBelow = getTile(cursor + 8, pixelY + 4);
                    cellRightAbove = getTile(cursor, pixelY - 8);
                    cellRightBelow = getTile(cursor, pixelY + 4);
                    if (cellLeftAbove == 0) {
                        cursor = pixelX;
                    } else if (cellLeftAbove == 1 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        targetY = (pixelY + 4) / 4 * 4 + 4;
                    }
                } else if (cellAtDestination != 15) {
                    cellLeftAbove = getTile(cursor + 8, pixelY - 9);
                    cellLeftBelow = getTile(cursor + 8, pixelY - 13);
                    cellRightAbove = getTile(cursor, pixelY - 9);
                    cellRightBelow = getTile(cursor, pixelY - 13);
                    if (cellLeftAbove == 0 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        targetY = (pixelY - 9) / 4 * 4 + 4;
                    }
                }
            } else if (targetY > pixelY) {
                byte cellLeft, cellRight;
                cellAtDestination = getTile(pixelX, targetY - 12);
                if (cellAtDestination == 0) {
                    cellLeft = getTile(pixelX - 8, targetY - 12);
                    cellRight = getTile(pixelX + 4, targetY - 12);
                    if (cellLeft == 0 && cellRight == 0) {
                        targetY = pixelY;
                    } else if (cellLeft == 0 && cellRight != 15) {
                        // E.g. pixelX 30 gives (26/4)*4 = 24. Integer division truncates toward
                        // zero, so negative inputs round differently; that cannot happen after the
                        // bounds check.
                        cursor = (pixelX - 4) / 4 * 4;
                    } else if (cellLeft != 15 && cellRight == 0) {
                        cursor = (pixelX + 4) / 4 * 4;
                    }
                }
            } else {
                byte cellLeft, cellRight;
                cellLeft = getTile(pixelX - 8, pixelY);
                cellRight = getTile(pixelX + 4, pixelY);
                if (cellLeft == 0 && cellRight == 0) {
                    targetY = pixelY;
                } else if (cellLeft == 0 && cellRight != 15) {
                    cursor = (pixelX - 4) / 4 * 4;
                } else if (cellLeft != 15 && cellRight == 0) {
                    cursor = (pixelX + 4) / 4 * 4;
                }
            }
        } else if (targetY < pixelY
                && getTile(pixelX, pixelY - 1) == 0) {
            byte cellLeft, cellRight;
            cellLeft = getTile(pixelX - 8, pixelY - 1);
            cellRight = getTile(pixelX + 4, pixelY - 1);
            if (cellLeft == 0 && cellRight == 0) {
                targetY = pixelY - 1;
            }
        }

        boolean moved;
        // Scroll, grenade check and step counter run only on a real position change, so blocked
        // moves do not count toward encounters.
        if (cursor != oldTargetY || targetY != oldCameraY) {
            moved = true;
            checkGrenadeTrigger();
            clampScroll();
            // The counter does not decrease when gameMode is 7 and state.flags[79] is 1.
            if (gameMode != 7 || state.flags[79] != 1) {
                encounterSteps--;
            }
            running = true;
        } else {
            moved = false;
        }
        return moved;
    }

    public void updateOpenRange() {
        if (stageId == 14 || stageId == 21) {
            // Stages 14 and 21 allow a longer walk before the next encounter: 135–165 steps
            // against 80–100.
            encounterSteps = randomRange(135, 165);
        } else {
            encounterSteps = randomRange(80, 100);
        }
    }

    /**
     * Centres a 240x240 view on the player, clamped to the map. The lower clamp runs last, so maps
     * smaller than 15 tiles pin the camera at 0.
     */
    public void clampScroll() {
        cameraX = cursor - 120;
        if (cameraX > mapColumns * 16 - 240) {
            cameraX = mapColumns * 16 - 240;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraY = targetY - 120;
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Same clamping as clampScroll, but for an explicit top-left corner.
     */
    public void setScroll(int x, int y) {
        cameraX = x;
        if (cameraX > mapColumns * 16 - 240) {
            cameraX = mapColumns * 16 - 240;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraY = y;
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Uses up one charge of unit param 17 and records the actor in menuDepth. Units use ids 0–3.
     */
    public void startUnitAction(int unit) {
        setUnitParam(unit, 17, getUnitParam(unit, 17) - 1);
        flags[0] = false;
        flags[1] = true;
        flags[2] = false;
        menuDepth = unit;
    }

    /**
     * Bars use ids offset by 4 in menuDepth and in the queue, so bar 0 is id 4.
     */
    public void startSpawn(int bar) {
        setStat(bar, 36, getStat(bar, 36) - 1);
        flags[0] = false;
        flags[1] = true;
        flags[2] = false;
        animating = true;
        menuDepth = bar + 4;
        beginAction(0);
    }

    /**
     * Unless param 19 is set, pushes the actor onto the front of the level list. Shifting starts
     * at the end so no entry is overwritten; listCount must stay under the list capacity of 8.
     */
    public void advanceUnitQueue() {
        if (getUnitParam(menuDepth, 19) != 0) {
            menuDepth = 0;
            flags[0] = false;
            flags[1] = false;
        } else {
            for (int j = listCount; j >= 1; j--) {
                setLevel(j, getLevel(j - 1));
            }
            setLevel(0, menuDepth);
            listCount++;
            flags[0] = false;
            flags[1] = false;
        }
    }

    public void advanceQueue() {
        if (getStat(menuDepth - 4, 34) != 0) {
            menuDepth = 0;
            flags[0] = false;
            flags[1] = false;
            animating = false;
        } else {
            for (int j = listCount; j >= 1; j--) {
                setLevel(j, getLevel(j - 1));
            }
            setLevel(0, menuDepth);
            listCount++;
            flags[0] = false;
            flags[1] = false;
            animating = false;
        }
    }

    /**
     * An id may appear only once in the queue, and it also needs charges left (param 17 > 0) with
     * param 19 clear.
     */
    public boolean canQueue(int id) {
        for (int j = 0; j < listCount; j++) {
            if (getLevel(j) == id) {
                return false;
            }
        }

        if (getUnitParam(id, 17) <= 0 || getUnitParam(id, 19) != 0) {
            return false;
        }
        return true;
    }

    /**
     * flags[2] is true when at least one of units 0–3 is eligible and not already queued.
     */
    public void updateSlots() {
        int j = 0;
        for (int k = 0; k < 4; k++) {
            if (getUnitParam(k, 20) == 0
                    && getUnitParam(k, 19) == 0
                    && getUnitParam(k, 17) >= 1) {
                int l = 0;
                for (int i1 = 0; i1 < listCount; i1++) {
                    if (getLevel(i1) == k) {
                        l = 1;
                    }
                }
                if (l == 0) {
                    j++;
                }
            }
        }
        if (j >= 1) {
            flags[2] = true;
        } else {
            flags[2] = false;
        }
    }

    public boolean canQueueBar(int slot) {
        for (int i = 0; i < listCount; i++) {
            if (getLevel(i) == slot + 4) {
                return false;
            }
        }
        if (getStat(slot, 36) <= 0) {
            return false;
        }
        if (getStat(slot, 34) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Stat 23 gates the roll (5: exactly one active unit, 4: at most one live bar, 3: HP at or
     * below half of stat 38, 2: at or below a fifth). Stat 22 sets a 1-in-r chance, e.g. 1 gives 1
     * in 5. Any other value never triggers.
     */
    public boolean rollSpecialAction(int id) {
        if (getStat(id, 3) <= 0) {
            return false;
        }
        int enemyMode = getStat(id, 23);
        if (enemyMode == 5) {
            if (countActiveUnits() != 1) {
                return false;
            }
        } else if (enemyMode == 4) {
            int count = 0;
            for (int i = 0; i < barCount; i++) {
                if (getStat(i, 34) == 0) {
                    count++;
                }
            }
            if (count > 1) {
                return false;
            }
        } else if (enemyMode == 3) {
            if (getStat(id, 3) > getStat(id, 38) / 2) {
                return false;
            }
        } else if (enemyMode == 2) {
            if (getStat(id, 3) > getStat(id, 38) / 5) {
                return false;
            }
        }

        int enemyAttack = getStat(id, 22);
        int r;
        if (enemyAttack == 1) {
            r = 5;
        } else if (enemyAttack == 2) {
            r = 8;
        } else if (enemyAttack == 3) {
            r = 10;
        } else if (enemyAttack == 4) {
            r = 15;
        } else {
            r = 0;
        }
        if (r != 0) {
            if (randomRange(1, r) == 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Builds the turn order. listCount is half the live actors, rounded up, e.g. 5 actors give 3
     * slots.
     */
    public void rebuildQueue() {
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            int pos = getPosition(i);
            if (pos != 255 && getUnitParam(pos, 19) == 0
                    && getUnitParam(pos, 20) == 0) {
                idx++;
            }
        }
        for (int i = 0; i < barCount; i++) {
            if (getStat(i, 34) == 0) {
                idx++;
            }
        }

        if (idx % 2 == 0) {
            listCount = idx / 2;
        } else {
            listCount = idx / 2 + 1;
        }

        boolean busy = true;
        int i = 0;
        // Repeats until someone can act. resetUnitTurns must clear params 23/37 to
        // non-zero-blocking values, or this loop never ends.
        do {
            for (int j = 0; j < 4; j++) {
                int pos = getPosition(j);
                if (pos != 255 && getUnitParam(pos, 19) == 0
                        && getUnitParam(pos, 20) == 0
                        && getUnitParam(pos, 23) == 0) {
                    setLevel(i, pos);
                    i++;
                }
            }
            for (int j = 0; j < barCount; j++) {
                if (getStat(j, 34) != 0 || getStat(j, 37) != 0) {
                    continue;
                }
                setLevel(i, j + 4);
                i++;
            }
            if (i == 0) {
                resetUnitTurns();
            } else {
                busy = false;
            }
        } while (busy);

        // When there are fewer fresh actors than slots, the fastest actor that already acted
        // (marker 1) is chosen to fill the last slot; 255 means none.
        int bestIdx = 255;
        if (i < listCount) {
            if (listCount - i > 1) {
                listCount--;
            }
            int bestScore = -1000;
            for (int j = 0; j < 4; j++) {
                int pos = getPosition(j);
                if (pos != 255 && getUnitParam(pos, 23) == 1
                        && getUnitParam(pos, 19) == 0
                        && getUnitParam(pos, 20) == 0) {
                    int score = priorityOf(pos);
                    if (bestScore < score) {
                        bestScore = score;
                        bestIdx = pos;
                    }
                }
            }
            for (int j = 0; j < barCount; j++) {
                if (getStat(j, 34) != 0 || getStat(j, 37) != 1) {
                    continue;
                }
                int score = timeOfBar(j);
                if (bestScore < score) {
                    bestScore = score;
                    bestIdx = j + 4;
                }
            }
        }

        // Order the queued entries by descending priority.
        for (int j = 0; j < i - 1; j++) {
            int id = getLevel(j);
            int score;
            if (id < 4) {
                score = priorityOf(id);
            } else {
                score = timeOfBar(id - 4);
            }
            int bestIdx_ = j;
            int bestScore_ = score;
            for (int k = j + 1; k < i; k++) {
                id = getLevel(k);
                if (id < 4) {
                    score = priorityOf(id);
                } else {
                    score = timeOfBar(id - 4);
                }
                if (bestScore_ < score) {
                    bestScore_ = score;
                    bestIdx_ = k;
                }
            }
            if (bestIdx_ != j) {
                int tmp = getLevel(j);
                setLevel(j, getLevel(bestIdx_));
                setLevel(bestIdx_, tmp);
            }
        }

        if (bestIdx != 255) {
            setLevel(listCount - 1, bestIdx);
        }

        // Marks the queued actors as having acted: units get 2 if they are the refill pick and 1
        // otherwise, and bars get stat 37 = 1.
        for (int j = 0; j < listCount; j++) {
            int id = getLevel(j);
            int score = 0;
            if (id < 4) {
                if (id == bestIdx) {
                    setUnitParam(id, 23, 2);
                } else {
                    setUnitParam(id, 23, 1);
                }
                score = priorityOf(id);
            } else if (id != 255) {
                setStat(id - 4, 37, 1);
                score = timeOfBar(id - 4);
            }

        }

        // Slots past listCount up to the fixed size 8 are filled with 255 meaning empty.
        for (int j = listCount; j < 8; j++) {
            setLevel(j, 255);
        }
    }

    public void removeFromQueue(int id) {
        for (int i = 0; i < listCount; i++) {
            if (getLevel(i) == id) {
                for (int j = i; j < listCount - 1; j++) {
                    setLevel(j, getLevel(j + 1));
                }
                listCount--;
                return;
            }
        }
    }

    /**
     * Speed less param 24, scaled by param 0 + 1, e.g. (30-6)*(2+1) = 72.
     */
    public int priorityOf(int unit) {
        int spd = getSpeed(unit) - getUnitParam(unit, 24);
        return spd * (getUnitParam(unit, 0) + 1);
    }

    public int timeOfBar(int i) {
        return getSpeed(i + 4);
    }

    /**
     * Wraps to the previous live bar (stat 34 == 0). It stops after a full circle, so the index
     * stays put if none are live.
     */
    public void selectPrev() {
        int oldIndex = cursor2[1];
        boolean cont = true;
        do {
            if (cursor2[1] == 0) {
                cursor2[1] = barCount - 1;
            } else {
                cursor2[1]--;
            }
            if (getStat(cursor2[1], 34) == 0) {
                cont = false;
            } else if (oldIndex == cursor2[1]) {
                cont = false;
            }
        } while (cont);
    }

    public void selectNext() {
        int oldIndex = cursor2[1];
        boolean cont = true;
        do {
            if (cursor2[1] == barCount - 1) {
                cursor2[1] = 0;
            } else {
                cursor2[1]++;
            }
            if (getStat(cursor2[1], 34) == 0) {
                cont = false;
            } else if (oldIndex == cursor2[1]) {
                cont = false;
            }
        } while (cont);
    }

    /**
     * Wraps within backlightOn entries and keeps a four-row window starting at cursor2[2];
     * wrapping to the end shows the last four rows.
     */
    public void moveCursorUp() {
        if (cursor2[0] == 0) {
            cursor2[0] = backlightOn - 1;
        } else {
            cursor2[0]--;
        }
        if (cursor2[2] <= cursor2[0] && cursor2[0] <= cursor2[2] + 3) {
            // selection still inside the four visible rows
        } else if (cursor2[0] == backlightOn - 1) {
            cursor2[2] = cursor2[0] - 3;
        } else {
            cursor2[2] = cursor2[0];
        }
    }

    public void moveCursorDown() {
        if (cursor2[0] == backlightOn - 1) {
            cursor2[0] = 0;
        } else {
            cursor2[0]++;
        }
        if (cursor2[2] <= cursor2[0] && cursor2[0] <= cursor2[2] + 3) {
            // selection still inside the four visible rows
        } else if (cursor2[0] == 0) {
            cursor2[2] = 0;
        } else {
            cursor2[2] = cursor2[0] - 3;
        }
    }

}
