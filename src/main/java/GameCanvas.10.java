import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

/**
 * Canvas for an i-mode (DoJa) handset; it also receives media events as a MediaListener and can be
 * run as a thread.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static ScriptInterpreter state = null;
    public static boolean NONE = false;
    public int menuIndex;
    public String[] weaponLabels;
    public int stage;
    public int[] cursor2;
    public int cursor3;
    public int currentRoom;
    public String[][][] tileData;
    public int[][][] burningData;
    public String[] noTexts;
    public int cameraX;
    public int cameraY;
    public int fullRecoverFlag;
    public int[][][] networkConfig;
    public int[][] specialMoveTable;
    public boolean battleFlag;
    public boolean partyHealed;
    public boolean effectOn;
    public boolean soundOn;
    public boolean[] flagTable;
    public boolean charSelected;
    public int barCount;
    public boolean dirty;
    public int cursorIndex;
    public int[] battleData;
    public int quick;
    public int unitCount;
    public String currentText;
    public int[] valueTable;
    public int lostPower;
    public long elapsedTime;
    public int[] frameGuard;
    public Image overlayImage;
    public Image[] boostImages;
    public Image[] kickImages;
    public Image[] armorImages;
    public PrimitiveArray primitiveArray;
    public AudioPresenter audioPresenter;
    public boolean running;
    public int itemCount;
    public String[] itemNames;
    public String[] battleDownHealText;
    public int[] colorTable;

    /**
     * Draws the pop-up value over the single unit picked by cursor2[1], once battleData[1] reaches
     * 16; below 16 nothing is drawn.
     */
    public void drawBoostEffect(Graphics g) {
        // battleData[1] acts as the animation frame: 16-19 rise, 20-23 fall back, 24 and later
        // hold still.
        int n2 = this.battleData[1];
        if (n2 >= 16) {
            int n3 = this.battleData[0];
            int n4 = this.getStat(this.cursor2[1], 32);
            // Stats 32 and 33 give the unit's screen anchor; the value sits 10 pixels above it,
            // then a further 24 or 32 by stat 2.
            int n5 = this.getStat(this.cursor2[1], 33) - 10;
            // Stat 2 values other than 0, 1 and 2 keep only the 10-pixel lift.
            if (this.getStat(this.cursor2[1], 2) == 0) {
                n5 -= 24;
            } else if (this.getStat(this.cursor2[1], 2) == 1) {
                n5 -= 32;
            } else if (this.getStat(this.cursor2[1], 2) == 2) {
                n5 -= 32;
            }
            // frameGuard value 3 shows a single image in place of the number; values 2 and 4 add a
            // marker beside the number.
            if (this.frameGuard[this.cursor2[1]] == 3) {
                if (n2 < 20) {
                    // Rising phase: frame 16 gives offset 0 and frame 19 gives 3 pixels up.
                    this.drawImageAligned(g, this.boostImages[55], n4, n5 - (n2 - 16), 1);
                } else if (n2 < 24) {
                    // Falling phase: n5 - 3 + (n2 - 16) - 4 gives n5 - 3 at frame 20 and n5 at
                    // frame 23, so the sprite lands back on the rest height.
                    this.drawImageAligned(g, this.boostImages[55], n4, n5 - 3 + (n2 - 16) - 4, 1);
                } else {
                    this.drawImageAligned(g, this.boostImages[55], n4, n5, 1);
                }
            } else if (n2 < 20) {
                this.drawLargeNumber(g, n3, n4, n5 - (n2 - 16), 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    // The marker sits 16 pixels left of and 8 pixels above the number, and follows
                    // the same rise and fall.
                    this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - (n2 - 16) - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - (n2 - 16) - 8, 0);
                }
            } else if (n2 < 24) {
                this.drawLargeNumber(g, n3, n4, n5 - 3 + (n2 - 16) - 4, 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - 3 + (n2 - 16) - 4 - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - 3 + (n2 - 16) - 4 - 8, 0);
                }
            } else {
                this.drawLargeNumber(g, n3, n4, n5, 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - 8, 0);
                }
            }
        }
    }

    /**
     * Same pop-up as drawBoostEffect, for every one of the first barCount units whose stat 34 is
     * 0; the value comes from battleData[9 + i] in place of battleData[0].
     */
    public void drawAllBoostEffects(Graphics g) {
        int n2 = this.battleData[1];
        if (n2 >= 16) {
            // frameGuard must have at least barCount entries, and battleData at least 9 +
            // barCount.
            for (int i = 0; i < this.barCount; ++i) {
                if (this.getStat(i, 34) == 0) {
                    int n3 = this.battleData[9 + i];
                    int n4 = this.getStat(i, 32);
                    int n5 = this.getStat(i, 33) - 10;
                    if (this.getStat(i, 2) == 0) {
                        n5 -= 24;
                    } else if (this.getStat(i, 2) == 1) {
                        n5 -= 32;
                    } else if (this.getStat(i, 2) == 2) {
                        n5 -= 32;
                    }
                    if (this.frameGuard[i] == 3) {
                        if (n2 < 20) {
                            this.drawImageAligned(g, this.boostImages[55], n4, n5 - (n2 - 16), 1);
                        } else if (n2 < 24) {
                            this.drawImageAligned(g, this.boostImages[55], n4, n5 - 3 + (n2 - 16) - 4, 1);
                        } else {
                            this.drawImageAligned(g, this.boostImages[55], n4, n5, 1);
                        }
                    } else if (n2 < 20) {
                        this.drawLargeNumber(g, n3, n4, n5 - (n2 - 16), 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - (n2 - 16) - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - (n2 - 16) - 8, 0);
                        }
                    } else if (n2 < 24) {
                        this.drawLargeNumber(g, n3, n4, n5 - 3 + (n2 - 16) - 4, 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - 3 + (n2 - 16) - 4 - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - 3 + (n2 - 16) - 4 - 8, 0);
                        }
                    } else {
                        this.drawLargeNumber(g, n3, n4, n5, 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], n4 - 16, n5 - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], n4 - 8, n5 - 8, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * getEnemyCheck picks the screen: 5 or below is the party result list, 9 to 11 the
     * learned-skill panel, and anything else the item list.
     */
    public void drawPhase(Graphics g) {
        int n2 = this.getEnemyCheck();
        // The party list is drawn whatever running and effectOn are set to; the other two screens
        // need one of them.
        if (n2 <= 5) {
            this.drawBackground(g);
            this.drawPartyList2(g);
        } else if (9 <= n2 && n2 <= 11) {
            if (this.running || this.effectOn) {
                this.drawBackground(g);
                this.drawSkillLearned(g);
            }
        } else if (this.running || this.effectOn) {
            this.drawBackground(g);
            this.drawItemMenu(g);
        }
    }

    public void drawBackground(Graphics g) {
        this.setColorRgb(g, 0);
        this.fillRectOffset(g, 0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws one 63-pixel row for each of the four positions that holds a unit whose params 19 and
     * 20 are both 0.
     */
    public void drawPartyList2(Graphics g) {
        this.setColorRgb(g, 0xFFFFFF);
        int n2 = 0;
        for (int i = 0; i < 4; ++i) {
            // 255 marks an empty position.
            int party = this.getPosition(i);
            // Skipped units leave no gap, because n2 only counts the rows drawn.
            if (party == 255 || this.getUnitParam(party, 20) != 0 || this.getUnitParam(party, 19) != 0) continue;
            this.drawImageAligned(g, this.armorImages[56], 24, 1 + n2 * 63 + 27, 0);
            this.drawImageAligned(g, this.armorImages[1 + party], 28, 1 + n2 * 63 + 27 + 5, 0);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, this.battleDownHealText[party], 59, 28 + n2 * 63 + 3, 0);
            // Param 0 is shown plus one, so a stored 0 reads as 1.
            this.drawText(g, "" + (this.getUnitParam(party, 0) + 1), 150, 1 + n2 * 63 + 27 + 3, 0);
            // battleData[2 + party] holds -1 when that unit gained nothing; any other value shows
            // "LevelUp!" and the gain.
            if (this.battleData[2 + party] != -1) {
                this.setColorRgb(g, 0xFFFF00);
                this.drawText(g, "LevelUp!", 168, 28 + n2 * 63 + 3, 0);
            }
            this.drawNumber(g, this.getUnitParam(party, 2), 74, 1 + n2 * 63 + 27 + 17, 0, 2, false, 4);
            this.drawNumber(g, this.battleData[10 + party], 104, 1 + n2 * 63 + 27 + 17, 0, 0, false, 4);
            this.drawNumber(g, this.getUnitParam(party, 4), 74, 1 + n2 * 63 + 27 + 26, 0, 2, false, 4);
            this.drawNumber(g, this.battleData[14 + party], 104, 1 + n2 * 63 + 27 + 26, 0, 0, false, 4);
            this.drawNumber(g, this.getUnitParam(party, 15), 110, 1 + n2 * 63 + 27 + 39, 0, 2, false, 5);
            this.drawNumber(g, this.getUnitParam(party, 14), 104, 1 + n2 * 63 + 27 + 48, 0, 2, false, 6);
            if (this.battleData[2 + party] == -1) {
                // A row of five dash images fills the gain column when there is no gain; the stat
                // at 6 + party uses three.
                for (int j = 0; j < 5; ++j) {
                    this.drawImageAligned(g, this.boostImages[41], 168 + j * 6, 1 + n2 * 63 + 27 + 18, 0);
                }
            } else {
                this.drawImageAligned(g, this.boostImages[40], 168, 1 + n2 * 63 + 27 + 18, 0);
                this.drawNumber(g, this.battleData[2 + party], 174, 1 + n2 * 63 + 27 + 18, 0, 0, true, 4);
            }
            if (this.battleData[6 + party] == -1) {
                for (int j = 0; j < 3; ++j) {
                    this.drawImageAligned(g, this.boostImages[41], 168 + j * 6, 1 + n2 * 63 + 27 + 27, 0);
                }
            } else {
                this.drawImageAligned(g, this.boostImages[40], 168, 1 + n2 * 63 + 27 + 27, 0);
                this.drawNumber(g, this.battleData[6 + party], 174, 1 + n2 * 63 + 27 + 27, 0, 0, true, 2);
            }
            this.drawImageAligned(g, this.boostImages[41], 168, 1 + n2 * 63 + 27 + 39, 0);
            // The same battleData[18] is shown on both of the last two lines of every row.
            this.drawNumber(g, this.battleData[18], 174, 1 + n2 * 63 + 27 + 39, 0, 0, true, 5);
            this.drawImageAligned(g, this.boostImages[40], 168, 1 + n2 * 63 + 27 + 48, 0);
            this.drawNumber(g, this.battleData[18], 174, 1 + n2 * 63 + 27 + 48, 0, 0, true, 5);
            ++n2;
        }
    }

    /**
     * Lists the items gained; an itemCount of 0 shows a single box with the "none" text in it.
     */
    public void drawItemMenu(Graphics g) {
        this.drawFramedBox(g, 70, 80, 100, 14);
        this.setColorRgb(g, 0xFFFFFF);
        this.drawText(g, "\u7372\u5f97\u30a2\u30a4\u30c6\u30e0", 120, 82, 1);
        if (this.itemCount == 0) {
            this.drawFramedBox(g, 50, 108, 140, 14);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u306a\u3057", 120, 110, 1);
        } else {
            // The box grows 14 pixels for each item, matching the line step below, so itemNames
            // needs at least itemCount entries.
            this.drawFramedBox(g, 50, 108, 140, 14 * this.itemCount);
            this.setColorRgb(g, 0xFFFFFF);
            for (int i = 0; i < this.itemCount; ++i) {
                this.drawText(g, this.getLabel(i), 62, 110 + i * 14, 0);
                this.drawText(g, this.itemNames[i], 160, 110 + i * 14, 0);
            }
        }
    }

    /**
     * battleData[23] selects the unit shown, so it must index armorImages past 0 and
     * battleDownHealText.
     */
    public void drawSkillLearned(Graphics g) {
        int n2 = this.battleData[23];
        this.drawImageAligned(g, this.armorImages[56], 24, 61, 0);
        this.drawImageAligned(g, this.armorImages[1 + n2], 28, 66, 0);
        String s = "" + (this.getUnitParam(n2, 0) + 1);
        this.setColorRgb(g, 0xFFFFFF);
        this.drawText(g, s, 150, 62, 0);
        this.drawText(g, this.battleDownHealText[n2], 59, 62, 0);
        this.setColorRgb(g, 0x3D3D3D);
        this.fillRectOffset(g, 162, 78, 50, 18);
        this.setColorRgb(g, 0x5A5A5A);
        this.fillRectOffset(g, 162, 100, 50, 18);
        this.drawNumber(g, this.getUnitParam(n2, 2), 74, 78, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(n2, 3), 104, 78, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(n2, 4), 74, 87, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(n2, 5), 104, 87, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(n2, 15), 110, 100, 0, 2, false, 5);
        this.drawNumber(g, this.getUnitParam(n2, 14), 104, 109, 0, 2, false, 6);
        int n3 = 158;
        // battleData[19 + unit] packs two ids: the high byte is a special move and the low byte an
        // ether; 255 in either byte means nothing new in that slot.
        int n4 = (this.battleData[19 + n2] & 0xFF00) >> 8;
        if (n4 != 255) {
            this.drawFramedBox(g, 24, n3, 192, 16);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u5fc5\u6bba\u6280", 20, n3 - 14, 0);
            this.drawText(g, this.getSpecialMoveName(n2, n4), 120, n3 + 2, 1);
            this.drawText(g, "\u3092\u7fd2\u5f97\u3057\u305f\u3002", 220, n3 + 18, 2);
            // When a special move was shown, the ether box moves down to y 210 so the two do not
            // overlap.
            n3 = 210;
        }
        int n5 = this.battleData[19 + n2] & 0xFF;
        if (n5 != 255) {
            this.drawFramedBox(g, 24, n3, 192, 16);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u30a8\u30fc\u30c6\u30eb", 20, n3 - 14, 0);
            this.drawText(g, this.getEtherName(n2, n5), 120, n3 + 2, 1);
            this.drawText(g, "\u3092\u7fd2\u5f97\u3057\u305f\u3002", 220, n3 + 18, 2);
        }
    }

    /**
     * Drawing the title also sets running, which opens the gated screens in drawPhase, drawBattle
     * and drawTarget.
     */
    public void drawTitle(Graphics g) {
        this.setColorRgb(g, 0);
        this.fillRectOffset(g, 0, 0, this.getWidth(), this.getHeight());
        this.drawImageAligned(g, this.armorImages[59], 58, 120, 0);
        this.running = true;
    }

    public void drawFrame(Graphics g) {
        if (this.getEnemyCheck() <= 5) {
            this.drawBattle(g);
        } else {
            this.drawScreen(g);
        }
    }

    /**
     * soundOn forces effectOn on, and effectOn stays set afterwards even if soundOn goes off.
     */
    public void drawBattle(Graphics graphics) {
        if (this.soundOn) {
            this.effectOn = true;
        }
        if (this.charSelected || this.effectOn || this.battleFlag || this.cursor3 != 5) {
            if (this.charSelected || this.running || this.effectOn) {
                // On stage 11, with script flags 31 and 51 both 1, the field is blacked out over a
                // fixed 240 by 240 area instead of being drawn at the camera.
                if (this.stage == 11 && this.state.flags[31] == 1 && this.state.flags[51] == 1) {
                    this.setColorRgb(graphics, 0);
                    this.fillRectOffset(graphics, 0, 0, 240, 240);
                } else {
                    this.drawAtCamera(graphics, this.cameraX, this.cameraY);
                }
                this.drawPrimitiveLayer(graphics);
                // The order of these calls fixes what covers what: later layers are painted over
                // earlier ones.
                this.drawLayer(graphics, 0);
                this.drawLayer(graphics, false);
                this.drawCodes(graphics);
                this.drawEffectLayer(graphics);
                // Stage 7 draws layer 1 after the true layer instead of before it, swapping which
                // one ends up on top.
                if (this.stage != 7) {
                    this.drawLayer(graphics, 1);
                }
                this.drawLayer(graphics, true);
                if (this.stage == 7) {
                    this.drawLayer(graphics, 1);
                }
                // 255 in lostPower means there is no power effect to draw.
                if (this.lostPower != 255) {
                    this.drawPowerEffect(graphics);
                }
            }
        }
        // The HUD check differs from the one above: battleFlag and cursor3 alone do not bring it
        // up.
        if (this.charSelected || this.effectOn || this.running) {
            this.drawHud(graphics);
        }
    }

    public void drawTarget(Graphics graphics) {
        if (this.running || this.effectOn) {
            // delayArg -1 means no picture; otherwise the image slides with y = textDelay - timer,
            // so it reaches y 0 when timer equals textDelay.
            if (this.state.delayArg != -1) {
                int y = this.state.textDelay - this.state.timer;
                this.drawImageAligned(graphics, this.kickImages[this.state.delayArg], 0, y, 0);
            } else {
                this.setColorRgb(graphics, 0);
                this.fillRectOffset(graphics, 0, 0, this.getWidth(), this.getHeight());
            }
            this.drawLayer(graphics, 2);
            this.drawStatusOverlay(graphics);
            this.paintPartyList(graphics);
        }
    }

}
