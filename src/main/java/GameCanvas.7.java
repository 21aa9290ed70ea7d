import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public int ether;
    public int turnCount;
    public boolean inBattle;
    public boolean fillRectFlag;
    public boolean animating;
    public boolean partyHealed;
    public int monsterSortKey;
    public int flipMode;
    public int[][] dropTable;
    public int[][] activeSlots;
    public Image[] armorImages;
    public int enemyCount;
    public int[] battleState;
    public boolean redrawNeeded;
    public int effectCounter;
    public int[][] dropRates;
    public int cursorIndex;
    public boolean slotSelected;
    public int[][] grenadeTable;
    public int[][] effectTable;
    public int[][][] effectFrames;
    public String[][][] labelTable;

    public void drawTargetMarker(Graphics graphics) {
        int frame = this.battleState[1];
        // Drawing is clipped to the 79-pixel band starting at y 85, and the full clip is restored
        // before returning.
        graphics.setClip(0, 85, getWidth(), 79);

        // When the current action resolves to code 48 the marker is drawn on every enemy whose
        // stat 34 is 0; otherwise it is drawn only on the single enemy picked by battleState[4].
        if (getActionCode(this.battleState[2], this.battleState[3], 3) == 48) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int baseX = getStat(i, 32);
                    int baseY = getStat(i, 33) - 10;

                    // Stat 2 values 0, 1 and 2 lift the marker by 24, 32 and 32 pixels. Any other
                    // value leaves it at 10 pixels above stat 33.
                    if (getStat(i, 2) == 0) {
                        baseY -= 24;
                    } else if (getStat(i, 2) == 1) {
                        baseY -= 32;
                    } else if (getStat(i, 2) == 2) {
                        baseY -= 32;
                    }

                    // During frames up to 8 the crosshair shrinks as the frame advances. Frame 0
                    // gives expand 40 and frame 8 gives 16.
                    if (frame <= 8) {
                        int expand = (10 - frame) * 4;
                        setColorRgb(graphics, 0xFFFFFF);
                        drawLineOffset(graphics, baseX - expand - 2, baseY, baseX + expand + 2, baseY);
                        drawLineOffset(graphics, baseX, baseY - expand - 2, baseX, baseY + expand + 2);
                        drawArcOffset(graphics, baseX - expand / 2, baseY - expand / 2, expand, expand, 0, 360);
                    } else if (frame <= 14) {
                        // The sound plays only on frame 9, so it fires once per lock-on even
                        // though this branch draws for six frames.
                        if (frame == 9) {
                            playSound(7);
                        }
                        int dot = 8;
                        setColorRgb(graphics, 0xFFFFFF);
                        drawLineOffset(graphics, baseX - dot - 2, baseY, baseX + dot + 2, baseY);
                        drawLineOffset(graphics, baseX, baseY - dot - 2, baseX, baseY + dot + 2);
                        drawArcOffset(graphics, baseX - dot / 2, baseY - dot / 2, dot, dot, 0, 360);
                        setColorRgb(graphics, 0xFF0000);
                        fillArcOffset(graphics, baseX - 1, baseY - 1, 2, 2, 0, 360);
                    }
                }
            }
        } else {
            // Indices 0 to 3 in battleState[4] are party members, and enemies are stored from 4
            // upward, so subtracting 4 gives the enemy index. Values below 4 would make the index
            // negative.
            int enemy = this.battleState[4] - 4;
            int baseX = getStat(enemy, 32);
            int baseY = getStat(enemy, 33) - 10;
            if (getStat(enemy, 2) == 0) {
                baseY -= 24;
            } else if (getStat(enemy, 2) == 1) {
                baseY -= 32;
            } else if (getStat(enemy, 2) == 2) {
                baseY -= 32;
            }

            if (frame <= 8) {
                int expand = (10 - frame) * 4;
                setColorRgb(graphics, 0xFFFFFF);
                drawLineOffset(graphics, baseX - expand - 2, baseY, baseX + expand + 2, baseY);
                drawLineOffset(graphics, baseX, baseY - expand - 2, baseX, baseY + expand + 2);
                drawArcOffset(graphics, baseX - expand / 2, baseY - expand / 2, expand, expand, 0, 360);
            } else if (frame <= 14) {
                if (frame == 9) {
                    playSound(7);
                }
                int dot = 8;
                setColorRgb(graphics, 0xFFFFFF);
                drawLineOffset(graphics, baseX - dot - 2, baseY, baseX + dot + 2, baseY);
                drawLineOffset(graphics, baseX, baseY - dot - 2, baseX, baseY + dot + 2);
                drawArcOffset(graphics, baseX - dot / 2, baseY - dot / 2, dot, dot, 0, 360);
                setColorRgb(graphics, 0xFF0000);
                fillArcOffset(graphics, baseX - 1, baseY - 1, 2, 2, 0, 360);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawGrenadeRing(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int animFrame = this.battleState[5];
        int moveIndex = this.battleState[6];

        graphics.setClip(0, 85, getWidth(), 79);
        setColorRgb(graphics, 0xFF0000);

        // Frame 0 rings only the enemy chosen by battleState[4]. Frame 1 rings every enemy whose
        // stat 34 is 0. Any other frame draws nothing.
        if (animFrame == 0) {
            int enemy = this.battleState[4] - 4;
            int baseX = getStat(enemy, 32);
            int baseY = getStat(enemy, 33) - 10;
            if (getStat(enemy, 2) == 0) {
                baseY -= 24;
            } else if (getStat(enemy, 2) == 1) {
                baseY -= 32;
            } else if (getStat(enemy, 2) == 2) {
                baseY -= 32;
            }

            // Only the first six grenadeTable rows are read. Column 2 holds an angle in degrees
            // and column 3 holds a radius.
            for (int i = 0; i < 6; i++) {
                // Since 1137/100 is about 4096/360, 90 degrees becomes 1023, which is close to a
                // quarter turn of 1024.
                int angle = this.grenadeTable[i][2] * 1137 / 100; // degrees to 4096-per-turn angle units
                int radius = this.grenadeTable[i][3];
                int dotX = baseX + com.nttdocomo.opt.ui.j3d.Math.cos(angle) * radius / 4096 - 4; // cos/sin are scaled by 4096
                int dotY = baseY + com.nttdocomo.opt.ui.j3d.Math.sin(angle) * radius / 4096 - 4;
                // The -4 applied to dotX and dotY centres each 8x8 dot on its computed point.
                fillArcOffset(graphics, dotX, dotY, 8, 8, 0, 360);
            }
        } else if (animFrame == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int baseX = getStat(i, 32);
                    int baseY = getStat(i, 33) - 10;
                    if (getStat(i, 2) == 0) {
                        baseY -= 24;
                    } else if (getStat(i, 2) == 1) {
                        baseY -= 32;
                    } else if (getStat(i, 2) == 2) {
                        baseY -= 32;
                    }

                    for (int j = 0; j < 6; j++) {
                        int angle = this.grenadeTable[j][2] * 1137 / 100; // degrees to 4096-per-turn angle units
                        int radius = this.grenadeTable[j][3];
                        int dotX = baseX + com.nttdocomo.opt.ui.j3d.Math.cos(angle) * radius / 4096 - 4; // cos/sin are scaled by 4096
                        int dotY = baseY + com.nttdocomo.opt.ui.j3d.Math.sin(angle) * radius / 4096 - 4;
                        fillArcOffset(graphics, dotX, dotY, 8, 8, 0, 360);
                    }
                }
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawUnitIcons(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int animFrame = this.battleState[5];
        int moveIndex = this.battleState[6];

        if (animFrame == 0 || animFrame == 2 || animFrame == 7 || animFrame == 6) {
            int startX;
            int startY;
            // In battleState[4], values 0 to 3 are party indices and 4 or higher are enemies.
            if (this.battleState[4] < 4) {
                int sel = 0;
                // Counting stops at the acting member, and empty positions (255) are skipped
                // without being counted. The member is therefore placed by its rank among occupied
                // slots, not by its raw slot number.
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (pidx == this.battleState[4]) {
                        break;
                    }
                    sel++;
                }
                // For example, the second occupied slot gives sel 1, so startX is 92.
                startX = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                startY = 63;
            } else {
                int idx = this.battleState[4] - 4;
                startX = getStat(idx, 32);
                startY = getStat(idx, 33) - 10;
            }
            drawGrenadeLines(graphics, startX, startY);
        } else if (animFrame == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int startX = getStat(i, 32);
                    int startY = getStat(i, 33) - 10;
                    drawGrenadeLines(graphics, startX, startY);
                }
            }
        } else if (animFrame == 3) {
            // Frame 3 targets every occupied party position where unit params 19 and 20 are both
            // 0. Here the raw slot number i sets x, unlike the ranked placement above.
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int startX = i * 80 + 12;
                    int startY = 63;
                    drawGrenadeLines(graphics, startX, startY);
                }
            }
        }
    }

    public void drawGrenadeLines(Graphics graphics, int startX, int startY) {
        // The clip covers the top 180 pixels while drawing and is reset to the full canvas
        // afterwards.
        graphics.setClip(0, 0, getWidth(), 180);
        setColorRgb(graphics, 0xC0FF);

        // Rows with column 3 equal to 0 are inactive. Each active row draws a vertical line at x
        // offset column 0, running from height column 1 up to height column 2.
        for (int slot = 0; slot < 16; slot++) {
            if (this.grenadeTable[slot][3] != 0) {
                int cx = this.grenadeTable[slot][0];
                int sin_y = this.grenadeTable[slot][1];
                int cos_y = this.grenadeTable[slot][2];
                // The lower end is clamped to 0 so the line never extends below startY.
                if (cos_y < 0) {
                    cos_y = 0;
                }
                drawLineOffset(graphics, startX + cx, startY - sin_y, startX + cx, startY - cos_y);
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawCursor(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int animFrame = this.battleState[5];
        int moveIndex = this.battleState[6];

        if (animFrame == 0 || animFrame == 2 || animFrame == 7 || animFrame == 6) {
            int startX;
            int startY;
            if (this.battleState[4] < 4) {
                int sel = 0;
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (pidx == this.battleState[4]) {
                        break;
                    }
                    sel++;
                }
                startX = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                // The ring sits 20 pixels higher than the grenade lines: 43 against 63 for the
                // party, and stat 33 minus 30 against minus 10 for enemies.
                startY = 43;
            } else {
                int idx = this.battleState[4] - 4;
                startX = getStat(idx, 32);
                startY = getStat(idx, 33) - 30;
            }
            drawRingDots(graphics, startX, startY);
        } else if (animFrame == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int startX = getStat(i, 32);
                    int startY = getStat(i, 33) - 30;
                    drawRingDots(graphics, startX, startY);
                }
            }
        } else if (animFrame == 3) {
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int startX = i * 80 + 12;
                    int startY = 43;
                    drawRingDots(graphics, startX, startY);
                }
            }
        }
    }

    public void drawRingDots(Graphics graphics, int startX, int startY) {
        graphics.setClip(0, 0, getWidth(), 180);
        setColorRgb(graphics, 0x00FF00);

        // Rows with radius (column 0) equal to 0 are skipped. Column 1 is the angle in degrees and
        // column 2 is the dot diameter, centred by subtracting half of it.
        for (int i = 0; i < 16; i++) {
            int cx = this.grenadeTable[i][0];
            if (cx != 0) {
                int cy = this.grenadeTable[i][1] * 1137 / 100; // degrees to 4096-per-turn angle units
                int steps = this.grenadeTable[i][2];
                int offsetX = com.nttdocomo.opt.ui.j3d.Math.cos(cy) * cx / 4096; // cos/sin are scaled by 4096
                int offsetY = com.nttdocomo.opt.ui.j3d.Math.sin(cy) * cx / 4096;
                fillArcOffset(graphics, offsetX + startX - steps / 2, offsetY + startY - steps / 2, steps, steps, 0, 360);
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawParticles(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);

        // This reads grenadeTable rows 0 to 19, so the table needs at least 20 rows. A particle is
        // drawn only when both its size (column 2) and column 3 are nonzero.
        for (int i = 0; i < 20; i++) {
            if (this.grenadeTable[i][2] != 0 && this.grenadeTable[i][3] != 0) {
                int s = this.grenadeTable[i][2];
                int dx = this.grenadeTable[i][0] - s / 2;
                int dy = this.grenadeTable[i][1] - 10;
                fillArcOffset(graphics, dx, dy, s, s, 0, 360);
            }
        }
    }

    public void drawCannotEscapeMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        // All three message boxes share the same white 240x14 band at y 123, with red text centred
        // at x 120.
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "逃げられない！", 120, 124, 1); // "Can't escape!"
    }

    public void drawNotEnoughEpMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "EPが足りない！", 120, 124, 1); // "Not enough EP!"
    }

    public void drawNoEffectMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "使用しても効果がない。", 120, 124, 1); // "Using it has no effect."
    }

    public void drawUnitSprites(Graphics graphics) {
        // For the current armor image, effect 0 makes the sprite rise as battleState[1] grows, and
        // effect 1 makes it start 32 pixels up and move down.
        int effect = getSpecialType(this.battleState[8]);
        // A battleState[4] of 255 means the whole party is targeted. Only occupied positions with
        // params 19 and 20 both 0 draw.
        if (this.battleState[4] == 255) {
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int sx = i * 80 + 12;
                    int sy = 63;

                    // Image index 64 is never drawn in the party and single-target paths. The
                    // all-enemy path below has no such check.
                    if (this.battleState[8] != 64) {
                        if (effect == 0) {
                            drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                        } else {
                            drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                        }
                    }
                }
            }
        } else if (this.battleState[0] == 65535) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0 && this.battleState[4 + i] != 0) {
                    int sx = getStat(i, 32) - 4;
                    int sy = getStat(i, 33) - 20;
                    if (effect == 0) {
                        drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                    } else {
                        drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                    }
                }
            }
        } else {
            int sx;
            int sy;
            if (this.battleState[4] < 4) {
                int sel = 0;
                // Unlike the cursor placement, sel becomes the raw slot number of the matching
                // member. If no member matches, it stays 0.
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (this.battleState[4] == pidx) {
                        sel = i;
                        break;
                    }
                }
                sx = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                sy = 63;
            } else {
                int idx = this.battleState[4] - 4;
                sx = getStat(idx, 32) - 4;
                sy = getStat(idx, 33) - 20;
            }

            if (this.battleState[8] != 64) {
                if (effect == 0) {
                    drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                } else {
                    drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                }
            }
        }
    }

    /**
     * Indices 38 to 53 that are listed under result 1 return 1. Every other index, including 36
     * and 37 and all unlisted values, returns 0.
     */
    public int getSpecialType(int index) {
        int result = 0;
        switch (index) {
            case 38:
            case 39:
            case 40:
            case 42:
            case 44:
            case 46:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
                result = 1;
                break;
            case 36:
            case 37:
            case 41:
            case 43:
            case 45:
            case 47:
            case 50:
                result = 0;
                break;
        }
        return result;
    }
}
