import com.nttdocomo.opt.ui.j3d.Graphics3D;
import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.opt.ui.j3d.Texture;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.PhoneSystem;

public class GameCanvas extends Canvas implements Runnable, MediaListener
{
    public static CacheLauncherApp app = null;
    public static ScriptInterpreter state = null;
    public int ether;
    public int mode;
    public int menuIndex;
    public boolean running;
    public boolean redraw;
    public boolean refresh;
    public boolean animating;
    public boolean dirty;
    public boolean hasCardKey;
    public boolean partyFlag;
    public int logoState;
    public int turnCount;
    public int unitCount;
    public int shakeX;
    public int shakeY;
    public int[] bgmTable;
    public int waveMode;
    public int waveAmplitude;
    public long lastTime;
    public int stage;
    public Image[] boostImages;
    public int[] downloadState;
    public Image backBuffer;
    public Graphics backGraphics;
    public int chapterDownloadFlag;
    public int flipCounter;
    public int[] selfStats;
    public int stackMapCount;
    public int extraFlag;
    public int transferCount;
    public Graphics3D directorDoorGraphics;
    public String textLabel;
    public int readCount;
    public int[] actionArray;
    public int x;
    public Image[] kickImages;
    public int timer;
    public int fullRecoverFlag;
    public Image[] armorImages;
    public int[] mapCodes;
    public int mapIndex;
    public int[] cursor2;
    public int[] battleData;
    public boolean[] flags;
    public boolean optionFlag;
    public int cardKey;
    public int boostedHitChance;
    public boolean[] soundEnabled;
    public boolean[] subFlags;
    public int pageIndex;
    public int[][] statTable;
    public int shakeTimer;
    public int powerStrike;
    public int launchState;
    public byte[] byteBuffer;
    public Texture bgTexture;
    public int tileCount;
    public int mapWidth;
    public int mapRows;
    public int cameraX;
    public int cameraY;
    public int cursor;
    public int targetY;
    public int queueIndex;
    public int stageId;
    public Image[] formationImages;
    public int lostPower;
    public int[][] paramTable;
    public AudioPresenter audioPresenter;
    public PrimitiveArray fadeQuad;
    public int stageFlag;
    public PrimitiveArray primitiveArray;
    public int seIndex;
    public int[][][] chapterData;
    public int[][][] statusTable;
    public String[][][] textTable;

    public int rollEncounter(int i, int i2)
    {
        if (i < 4) {
            int n4 = this.powerStrike;
            int r1;
            int r2;
            // Indices from 16 up address the skill table after subtracting 16; lower indices use
            // the technique table.
            if (n4 >= 16) {
                n4 -= 16;
                r1 = getSkill(i, n4, 1);
                r2 = getSkill(i, n4, 2);
            } else {
                r1 = getTechnique(i, n4, 1);
                r2 = getTechnique(i, n4, 2);
            }
            int target;
            // i < 4 is the party side. A match against either of the two values read for the
            // current technique returns 2. Otherwise a roll returns 1, and anything else returns
            // 0.
            if (hasStatus(i, 22) && cursor2[0] == 1) {
                target = getUnitParam(i2, 1);
            } else {
                target = getStat(i2 - 4, 19);
            }
            if ((target == r1) || (target == r2)) {
                return 2;
            }
            int chance;
            // The boost overrides the area check: 80 percent, else 50 on area type 1, else 10.
            if (this.boostedHitChance != 0) {
                chance = 80;
            } else if (mapCodes[mapIndex] == 1) {
                chance = 50;
            } else {
                chance = 10;
            }
            if (randomRange(0, 99) < chance) {
                return 1;
            }
        } else {
            int n2 = cardKey;
            int r1;
            int r2;
            // Indices from 48 up use the extended table after subtracting 48.
            if (n2 >= 48) {
                n2 -= 48;
                r1 = getExtendedValue(n2, 1);
                r2 = getExtendedValue(n2, 2);
            } else {
                r1 = getPartyValue(n2, 1);
                r2 = getPartyValue(n2, 2);
            }
            int target;
            if (cursor2[0] == 0) {
                target = getStat(i2 - 4, 19);
            } else {
                target = getUnitParam(i2, 1);
            }
            if ((target == r1) || (target == r2)) {
                return 2;
            }
            int chance;
            if (this.boostedHitChance != 0) {
                chance = 80;
            } else if (getAreaType() == 1) {
                chance = 50;
            } else {
                chance = 10;
            }
            if (randomRange(0, 99) < chance) {
                return 1;
            }
        }
        return 0;
    }

    public int calcGrenadeDamage(int n, int n2) {
        return this.getSkill(n, n2, 6) + this.getAttack(n) + this.getItemValue(n, true);
    }

    public int calcBlitzDamage(int n, int n2) {
        return this.getSkill(n, n2, 6) + this.getEvasion(n) + this.getItemValue(n, false);
    }

    public int calcShatterDamage(int player, int chapter) {
        return getTechnique(player, chapter, 4) + getEvasion(player) + getItemValue(player, false);
    }

    public int calcGrenadeSkillDamage(int n, int n2) {
        return this.getTechnique(n, n2, 4) + this.getAttack(n) + this.getItemValue(n, true);
    }

    public int calcPlainDamage(int n, int n2) {
        return n2 + this.getAttack(n) + this.getItemValue(n, true);
    }

    public int calcAttackDamage(int i, int i2, int i3) {
        // Worked example: plain damage 30 and crit rate 10 give 20. With a roll of 45, 20 * 45 *
        // 10 = 9000, and 9000 / 100 = 90. A negative difference is clamped to 0 before dividing.
        int i4 = ((calcPlainDamage(i, i3) - getCritRate(i2)) * randomRange(40, 50)) * 10;
        if (i4 < 0) {
            i4 = 0;
        }
        i3 = i4 / 100;
        // Integer maths truncates at each step: 90 with status 10 gives 67. Then status 11 gives
        // 83, and attacker status 12 doubles the result to 166. The order of these steps changes
        // the rounding.
        if (hasStatus(i2, 10)) {
            i3 = (i3 * 75) / 100;
        }
        if (hasStatus(i2, 11)) {
            i3 = (i3 * 125) / 100;
        }
        if (hasStatus(i, 12)) {
            i3 *= 2;
        }
        return i3;
    }
    
    public void tickDownload() {
        // downloadState[0] marks the indicator as active and downloadState[1] counts the frames
        // left. Each tick while active uses one frame and turns the indicator off at zero.
        if (downloadState[0] == 1) {
            downloadState[1]--;
            if (downloadState[1] <= 0) {
                this.stopDownload();
            }
        }
    }
    
    public void startDownload(int i) {
        // With no wait time set, the indicator is never turned on and the state is cleared.
        if (getWaitTimer(1) == 0) {
            downloadState[0] = 0;
            downloadState[1] = 0;
            return;
        }
        downloadState[0] = 1;
        downloadState[1] = i;
        PhoneSystem.setAttribute(1, 1);
    }
    
    public void stopDownload() {
        try {
            PhoneSystem.setAttribute(1, 0);
            downloadState[0] = 0;
            downloadState[1] = 0;
        } catch (Exception e) {
            downloadState[0] = 1;
            downloadState[1] = 0;
        }
    }
    
    public void setAttribute0(boolean b) {
        if (b) {
            PhoneSystem.setAttribute(0, 1);
            return;
        }
        PhoneSystem.setAttribute(0, 0);
    }
    
    public void battleData() {
        bgmTable = new int[4];
        // bgmTable[0] = state (0=idle, 1=starting, 2=fading, 3=held)
        // bgmTable[1] = fade type
        // bgmTable[2] = fade level (0-255)
        // bgmTable[3] = step per frame
        bgmTable[0] = 0;
        bgmTable[1] = 0;
        bgmTable[2] = 0;
        bgmTable[3] = 16;
        fadeQuad = new PrimitiveArray(4, 1024, 1);
        // The quad's vertex array holds x, y, z per corner (stride 3), so indices 2, 5, 8 and 11
        // are the z values left unset. The corners sit at plus or minus 1024, which spans the
        // whole screen once drawKick centres it.
        primitiveArray = new PrimitiveArray(5, 12288, 128);
        fadeQuad.getVertexArray()[0] = -1024;
        fadeQuad.getVertexArray()[1] = -1024;
        fadeQuad.getVertexArray()[3] = 1024;
        fadeQuad.getVertexArray()[4] = -1024;
        fadeQuad.getVertexArray()[6] = 1024;
        fadeQuad.getVertexArray()[7] = 1024;
        fadeQuad.getVertexArray()[9] = -1024;
        fadeQuad.getVertexArray()[10] = 1024;
    }

    public void startFade(int i) {
        this.setFadeState(i, 16);
    }

    /**
     * Codes 2, 5 and 9 jump straight to the held state (3) at full level with types 1, 4 and 7, so
     * no ramp is shown. Code 6 clears to idle. Any other code starts a ramp of that type from
     * level 0.
     */
    public void setFadeState(int i, int i2) {
        if (i == 2) {
            bgmTable[0] = 3;
            bgmTable[1] = 1;
            bgmTable[2] = 255;
            bgmTable[3] = i2;
        } else if (i == 5) {
            bgmTable[0] = 3;
            bgmTable[1] = 4;
            bgmTable[2] = 255;
            bgmTable[3] = i2;
        } else if (i == 9) {
            bgmTable[0] = 3;
            bgmTable[1] = 7;
            bgmTable[2] = 255;
            bgmTable[3] = i2;
        } else if (i == 6) {
            bgmTable[0] = 0;
            bgmTable[1] = 0;
            bgmTable[2] = 0;
            bgmTable[3] = i2;
        } else {
            bgmTable[0] = 1;
            bgmTable[1] = i;
            bgmTable[2] = 0;
            bgmTable[3] = i2;
        }
    }
    
    /**
     * Fade state machine, stepped once per frame: 1 (starting) becomes 2 with level 0; 2 adds the
     * step each frame. With step 16 the level goes 0, 16, ... 256, so it reaches 255 on the 16th
     * frame. Types 1, 4 and 7 then stay held at exactly 255; every other type ends and returns to
     * idle.
     */
    public void updateFade() {
        if (bgmTable[0] == 1) {
            bgmTable[0] = 2;
            bgmTable[2] = 0;
            this.running = true;
        } else if (bgmTable[0] == 2) {
            bgmTable[2] += bgmTable[3];
            // The level can pass 255 (for example 256). It is clamped only for held types; ended
            // fades drop to idle, and idle is never drawn.
            if (bgmTable[2] >= 255) {
                if ((bgmTable[1] == 1) || (bgmTable[1] == 4) || (bgmTable[1] == 7)) {
                    bgmTable[0] = 3;
                    bgmTable[2] = 255;
                } else {
                    bgmTable[0] = 0;
                }
            }
            this.running = true;
        }
    }
    
    public void drawKick(Graphics g) {
        try {
            directorDoorGraphics = (Graphics3D) g;
        } catch (Exception e) {
            return;
        }
        int i = 0;
        if (bgmTable[0] == 2 || bgmTable[0] == 3) {
            if (bgmTable[1] == 0 || bgmTable[1] == 3 || bgmTable[1] == 8) {
                // Types 0, 3 and 8 invert the level, so they go from full to none while the others
                // go from none to full. The same bgmTable[2] drives both directions.
                i = 255 - bgmTable[2];
            } else {
                i = bgmTable[2];
            }
            directorDoorGraphics.setScreenCenter(this.getWidth()/2, this.getHeight()/2);
            directorDoorGraphics.enableSemiTransparent(true);
            // Packs the level into equal R, G and B bytes: level 128 gives 0x808080.
            fadeQuad.getColorArray()[0] = (i << 16) | (i << 8) | i;
            if (bgmTable[1] == 0 || bgmTable[1] == 1) {
                directorDoorGraphics.renderPrimitives(this.fadeQuad, 96);
            } else if (bgmTable[1] == 3 || bgmTable[1] == 4) {
                directorDoorGraphics.renderPrimitives(this.fadeQuad, 64);
            } else if (bgmTable[1] == 8 || bgmTable[1] == 7) {
                if (bgmTable[0] == 3) {
                    // Types 7 and 8, once held, cover the 240x240 area with solid red, not the
                    // quad. While ramping they tint the quad red only.
                    this.setColorRgb(g, 255 << 16);
                    this.fillRectOffset(g, 0, 0, 240, 240);
                } else {
                    fadeQuad.getColorArray()[0] = (i << 16) | (0 << 8) | (0);
                    directorDoorGraphics.renderPrimitives(this.fadeQuad, 64);
                }
            }
            directorDoorGraphics.flush();
        }
        // Only one overlay is drawn per frame. In stage 11 with flag 31 set, the method returns
        // right after the overlay.
        if ((this.stage == 9) && (this.state.flags[38] == 1)) {
            this.drawOverlay(g, 1);
            paintMessage(g);
        } else if ((this.timer != 6) && (this.stage == 11) && (this.state.flags[31] == 1)) {
            this.drawOverlay(g, 1);
            return;
        } else if ((this.timer == 6) && (this.stage != 9) && (this.state.flags[79] == 1)) {
            this.drawImageAligned(g, kickImages[0], 0, this.state.textDelay, 0);
            paintPartyList(g);
        }
    }
    
    public int getFadeStatus() {
        if (bgmTable[0] == 3) {
            return 3;
        }
        if (bgmTable[0] != 0) {
            return 2;
        }
        return 0;
    }

    public int launchApp() {
        // When idle this returns 6, the same code that setFadeState treats as a clear. Otherwise
        // it returns the current fade type.
        if (this.getFadeStatus() == 0) {
            return 6;
        }
        return bgmTable[1];
    }
    
    public void shakeScreen() {
        // Count 1 shakes both axes by 0 to 3 pixels and count 2 shakes x only. Any other non-zero
        // count keeps the last offsets but still requests a redraw.
        if (this.unitCount == 0) {
            return;
        } else if (this.unitCount == 1) {
            this.shakeX = randomRange(0, 3);
            this.shakeY = randomRange(0, 3);
        } else if (this.unitCount == 2) {
            this.shakeX = randomRange(0, 3);
            this.shakeY = 0;
        }
        this.running = true;
        this.refresh = true;
    }

    public synchronized void drawPartySlots(Graphics g, int x, int y) {
        int index = 0;
        // Splits the pixel scroll into a tile index and an offset within the tile. x = 37 gives
        // tile 2, offset 5, and 16 columns. x = 32 gives offset 0, and one column fewer is drawn
        // because no partial tile shows.
        int tileX = x / 16;
        int tileY = y / 16;
        int x3 = x % 16;
        int y2 = y % 16;
        int i = x3 == 0 ? 15 : 16;
        int i2 = y2 == 0 ? 15 : 16;
        this.setColorRgb(g, 0 << 16 | 0 << 8);
        g.fillRect(0, 0, 240, 240);
        try {
            this.directorDoorGraphics = (Graphics3D) g;
        } catch (Exception e) {
            return;
        }
        this.directorDoorGraphics.setScreenCenter(0, 0);
        this.directorDoorGraphics.setPrimitiveTextureArray(this.bgTexture);
        this.directorDoorGraphics.setPrimitiveTexture(0);
        this.directorDoorGraphics.enableSemiTransparent(true);
        for (int i3 = 0; i3 < i2; i3++) {
            for (int index2 = 0; index2 < i; index2++) {
                if (tileX + index2 < this.mapWidth && tileY + i3 < this.mapRows) {
                    // Adding 256 and masking turns the signed Java byte into a tile id from 0 to
                    // 255. Ids at or above tileCount are skipped and draw nothing.
                    int r0 = (this.byteBuffer[((tileY + i3)*this.mapWidth)+(tileX+index2)]+256) & 255;
                    if (r0 < this.tileCount) {
                        // The atlas has 15 tiles per row on a 17-pixel pitch (16 pixels plus a
                        // 1-pixel gap). Tile 20 is column 5, row 1, so u runs from 85 to 101 and v
                        // from 17 to 33.
                        int i6 = r0 % 15;
                        int i7 = r0 / 15;
                        // Adding 8 places the sprite's centre in the middle of the 16-pixel cell.
                        // The shake offsets move every tile alike.
                        int i8 = (((index2 * 16) - x3) + 8) + this.shakeX;
                        int i9 = (((i3 * 16) - y2) + 8) + this.shakeY;
                        if (0 <= i8 + 16 && 0 <= i9 + 16 && i8 <= x + 256 && i9 <= y + 256) {
                            // Each sprite takes 3 vertex slots and 8 point-sprite slots, both
                            // indexed by the batch counter, so both arrays must advance together.
                            this.primitiveArray.getVertexArray()[0 + (index * 3)] = i8;
                            this.primitiveArray.getVertexArray()[1 + (index * 3)] = i9;
                            this.primitiveArray.getVertexArray()[2 + (index * 3)] = 0;
                            this.primitiveArray.getPointSpriteArray()[0 + (index * 8)] = 16;
                            this.primitiveArray.getPointSpriteArray()[1 + (index * 8)] = 16;
                            this.primitiveArray.getPointSpriteArray()[2 + (index * 8)] = 0;
                            this.primitiveArray.getPointSpriteArray()[3 + (index * 8)] = i6 * 17;
                            this.primitiveArray.getPointSpriteArray()[4 + (index * 8)] = i7 * 17;
                            this.primitiveArray.getPointSpriteArray()[5 + (index * 8)] = (i6 * 17) + 16;
                            this.primitiveArray.getPointSpriteArray()[6 + (index * 8)] = (i7 * 17) + 16;
                            this.primitiveArray.getPointSpriteArray()[7 + (index * 8)] = 1;
                            index++;
                        }
                    }
                }
            }
            // Render the upper half of the rows as a separate batch
            if (i3 == (i2 / 2) - 1 && index > 0) {
                try {
                    this.directorDoorGraphics.renderPrimitives(this.primitiveArray, 0, index, 0);
                    index = 0;
                } catch (IllegalArgumentException e) {
                    return;
                }
            }
        }
        // Draws whatever is left of the lower rows. A render error abandons the frame without a
        // flush.
        if (index > 0) {
            try {
                this.directorDoorGraphics.renderPrimitives(this.primitiveArray, 0, index, 0);
            } catch (IllegalArgumentException e2) {
                return;
            }
        }
        try {
            this.directorDoorGraphics.flush();
        } catch (Exception e3) {
        }
    }
    
    public void drawItemMenu(Graphics g) {
        for (int i = 0; i < this.state.recordCount; i++) {
            int cursorX = this.state.recordPositions[i][0] - this.cameraX;
            int cursorY = this.state.recordPositions[i][1] - this.cameraY;
            if (cursorX >= -16 && cursorX + 16 <= 256 && cursorY >= -16 && cursorY + 16 <= 256) {
                switch (this.state.recordIds[i]) {
                case 0:
                    this.drawImageAligned(g, this.formationImages[81], cursorX, cursorY, 0);
                    break;
                case 3:
                    this.drawImageAligned(g, this.formationImages[84], cursorX, cursorY, 0);
                    break;
                case 4:
                    if (this.stageId == 0 || this.stageId == 7) {
                        this.drawImageAligned(g, this.formationImages[85], cursorX, cursorY, 0);
                        break;
                    }
                    break;
                case 5:
                    if (this.stageId == 0 || this.stageId == 7) {
                        this.drawImageAligned(g, this.formationImages[86], cursorX, cursorY, 0);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public void drawPartyStatus2(Graphics g) {
        int cursorX = this.cursor - this.cameraX;
        int cursorY = (this.targetY - this.cameraY) - 24;
        // When the marker would fall above the screen it is moved down 32 pixels. Case 0 moves it
        // a further 8 pixels when it is still near the top.
        if (cursorY <= 0) {
            cursorY += 32;
        }

        switch (this.lostPower) {
        case 0:
            if ((cursorY - 32) <= 0) {
                cursorY += 8;
            }
            this.drawImageAligned(g, this.armorImages[44], cursorX - 8, cursorY - 16, 0);
            break;
        case 3:
            this.drawNumber(g, 10, cursorX - 3, cursorY - 8, 1, 1, false, 2);
            break;
        case 4:
            this.drawNumber(g, 30, cursorX, cursorY - 8, 1, 1, false, 2);
            break;
        case 5:
            this.drawNumber(g, 60, cursorX, cursorY - 8, 1, 1, false, 2);
            break;
        }
    }

    public void startTitle() {
        running = true;
        if (this.backBuffer != null) {
            setFontSize(backGraphics, 0);
            backGraphics.setClip(0, 0, 240, 240);
            renderScreen(this.backGraphics, false);
        }
        waveMode = 1;
        waveAmplitude = 0;
        if (stageFlag == 2) {
            waveAmplitude = 100;
        }
    }
    
    public void clearTitle() {
        waveMode = 0;
        waveAmplitude = 0;
        System.gc();
    }
    
    public void drawTitle2(Graphics g) {
        if (waveMode == 0) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        try {
            for (int i = 0; i < 240; i++) {
                // Uses the j3d fixed-point sine, scaled by 4096, so each row shifts by up to
                // waveAmplitude pixels. Each row's phase steps by 64 units per row and per turn.
                int sine = com.nttdocomo.opt.ui.j3d.Math.sin(((this.turnCount + i) * 4) * 16) * waveAmplitude / 4096;
                drawImageRegion(g, backBuffer, 0, i, 240, 1, 0, sine, i, 0);
            }
        } catch (Exception e) {
            waveMode = 0;
        }
    }
    
    public void beginTransition() {
        chapterDownloadFlag = 1;
        flipCounter = 0;
    }
    
    public void resetTransition() {
        chapterDownloadFlag = 0;
        flipCounter = 0;
        for (int i = 0; i < 4; i++) {
            selfStats[i] = 0;
        }
    }
    
    public void setBannerRect(int row) {
        selfStats[0] = 0;
        selfStats[1] = row * 16;
        selfStats[2] = 240;
        selfStats[3] = 48;  // 240/5 == 48
    }
    
    public void setSpriteRect(int col, int row) {
        selfStats[0] = col * 16;
        selfStats[1] = row * 16;
        selfStats[2] = 48;
        selfStats[3] = 48;
    }
    
    public void beginClose() {
        if (chapterDownloadFlag == 0) {
            return;
        }
        this.chapterDownloadFlag = 3;
    }
    
    public void updateTransition() {
        if (chapterDownloadFlag == 0) {
            return;
        }
        // State 1 opens flipCounter from 0 to 32 and then holds at 2. State 3 closes it back to 0
        // and then goes idle. beginClose only acts while a transition is active.
        if (chapterDownloadFlag == 1) {
            this.flipCounter++;
            if (flipCounter >= 32) {
                flipCounter = 32;
                chapterDownloadFlag = 2;
                return;
            }
        } else if (chapterDownloadFlag == 3) {
            this.flipCounter--;
            if (flipCounter <= 0) {
                running = true;
                refresh = true;
                flipCounter = 0;
                chapterDownloadFlag = 0;
                System.gc();
            }
        }
    }
    
    public void drawBanner(Graphics g) {
        if (chapterDownloadFlag == 0) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        int x = selfStats[0] - cameraX;
        int y = selfStats[1] - cameraY;
        int width = selfStats[2];
        int height = selfStats[3];
        running = true;
        refresh = true;
        redraw = true;
        try {
            // The clip is widened by 16 pixels on each side so shifted rows are not cut at the
            // rectangle's edge. It is always restored to the full 240x240, even after an error.
            g.setClip(x - 16, y, width + 32, height);
            // The distortion tapers from 0 at the edges to flipCounter at the middle row. With
            // height 48, row 12 gives 16 and row 24 gives 32 when fully open.
            for (int i = 0; i < height-1; i++) {
                int flip;
                if (i <= height/2) {
                    flip = (flipCounter * (100 * i / (height/2))) / 100;
                } else {
                    flip = (flipCounter * (100 * (height - i) / (height/2))) / 100;
                }
                int sine = com.nttdocomo.opt.ui.j3d.Math.sin(((i * 4) + turnCount) * 64) * flip / 4096;
                drawImageRegion(g, backBuffer, 0 + x, i + y, width, 1, 0, x + sine, y + i, 0);
            }
            g.setClip(0, 0, 240, 240);
        } catch (Exception e) {
            g.setClip(0, 0, 240, 240);
            chapterDownloadFlag = 0;
            return;
        }
    }
}
