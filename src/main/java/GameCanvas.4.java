import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static boolean soundFlag = false;
    public int etherValue;
    public int swordValue;
    public int suitValue;
    public boolean activeFlag;
    public boolean fillFlag;
    public boolean drawFlag;
    public int logoValue;
    public int clawCount;
    public long spiritTime;
    public long etherTime;
    public Image[] boostImages;
    public byte[] rawData;
    public int flipMode;
    public int transferValue;
    public Image[] aquaImages;
    public int closeValue;
    public int currentMode;
    public int targetMode;
    public int cursorSide;
    public int turnSide;
    public int[][] joustTable;
    public int[][] downHealTable;
    public int enemyCount;
    public int[] cursor;
    public int[] battleData;
    public boolean[] flags;
    public boolean lgFlag;
    public int[] frameGuard;
    public int stageValue;
    public int[][] meetingTable;
    public int backlightValue;
    public boolean[] smallFlags;
    public int[][] refreshTable;
    public int requestValue;
    public int openValue;
    public int lostPower;
    public int[][] grenadeTable;
    public Image backImage;
    public AudioPresenter bgmPresenter;
    public MediaSound[] soundEffects;
    public int[][][] nextChapterData;

    /**
     * Layers are drawn in a fixed order: background, stage, units, then the phase menu, then phase
     * effects, then cursor markers and numbers, and the flags[1] icon last so it sits on top of
     * everything.
     */
    public void drawBattleScreen(Graphics graphics) {
        // The phase is read once so that every check in this frame works from the same value.
        int phase = getPhase();
        drawBackground(graphics);
        drawStage(graphics);
        drawUnits(graphics);
        // Menus appear only while currentMode equals targetMode. During a mode change, only the
        // scene and the effects are drawn.
        if (currentMode == targetMode) {
            switch (phase) {
                case 3:
                case 4:
                    drawCommandMenu(graphics);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    drawCommandMenu(graphics);
                    break;
                case 13:
                    drawItemMenu(graphics);
                    break;
                case 14:
                    drawSkillMenu(graphics);
                    break;
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21:
                case 35:
                case 36:
                case 38:
                    drawTargetMenu(graphics);
                    break;
                case 22:
                    drawStatusMenu(graphics);
                    break;
                case 26:
                case 34:
                case 37:
                    drawMessageWindow(graphics);
                    break;
                case 27:
                case 28:
                case 29:
                case 41:
                    drawResultWindow(graphics);
                    break;
                default:
                    drawDefaultWindow(graphics);
                    break;
            }
        }
        // The phase 6 effect and its overlay run only while the frame counter battleData[1] is
        // below 32.
        if (phase == 6 && battleData[1] < 32) {
            drawPhaseEffect(graphics);
            drawPhaseOverlay(graphics);
        }
        // 65535 in battleData is the marker for "no value to show", so no number is drawn.
        if (phase == 42 && battleData[8] != 65535) {
            drawBattleValue(graphics);
        }
        if (phase == 15) {
            drawAttackEffect(graphics);
        }
        if (phase == 16 || phase == 24) {
            drawSpellEffect(graphics);
        }
        if (phase == 23) {
            drawEscapeEffect(graphics);
        }
        if (phase == 33) {
            drawScoreEffect(graphics);
        }
        if (phase == 34 || phase == 35) {
            drawSummonEffect(graphics);
        }
        if (phase == 36) {
            drawSpecialEffect(graphics);
        }
        if (phase == 37 || phase == 38) {
            drawRefreshEffect(graphics);
        }
        if (phase == 17 && battleData[8] != 65535) {
            drawBattleValue(graphics);
        }
        if (phase == 18) {
            drawMeetingEffect(graphics);
        }
        if (phase == 19) {
            drawAstralEffect(graphics);
        }
        if (phase == 20) {
            drawMinorEffect(graphics);
        }
        if (phase == 7 && phase == turnSide) {
            drawGrenadeEffect(graphics);
        }
        if (phase == 32) {
            if (battleData[5] == 0 && battleData[8] != 65535) {
                drawBattleValue(graphics);
            } else if (battleData[5] == 1) {
                // Target indices 4 and up are enemies, so subtracting 4 gives the enemy index. For
                // example, target 6 is enemy 2.
                int x = getEnemyParam(getTarget(0) - 4, 32);
                int y = getEnemyParam(getTarget(0) - 4, 33) - 10;
                // Enemy parameter 2 is a size class. Class 0 lifts the number 24 px, and classes 1
                // and 2 lift it 32 px. Any other class gets no extra lift.
                if (getEnemyParam(getTarget(0) - 4, 2) == 0) {
                    y -= 24;
                } else if (getEnemyParam(getTarget(0) - 4, 2) == 1) {
                    y -= 32;
                } else if (getEnemyParam(getTarget(0) - 4, 2) == 2) {
                    y -= 32;
                }
                // the number rises for 4 frames, falls back for 4, then rests
                if (battleData[1] < 4) {
                    // For frames 0 to 3 the y position is y, y-1, y-2, y-3.
                    drawLargeNumber(graphics, battleData[6], x,
                            y - battleData[1], 3, 1, false, 4);
                } else if (battleData[1] < 8) {
                    // For frames 4 to 7 the y position is y-3, y-2, y-1, y, which joins the
                    // resting position with no jump.
                    drawLargeNumber(graphics, battleData[6], x,
                            y - 3 + battleData[1] - 4, 3, 1, false, 4);
                } else {
                    drawLargeNumber(graphics, battleData[6], x, y, 3, 1, false,
                            4);
                }
            }
        }
        if (cursorSide == turnSide) {
            if (phase == 4) {
                // The enemy marker sits 4 px left of the enemy anchor and 20 px above it, plus 48
                // px more for size 0 or 64 px for sizes 1 and 2.
                int x = getEnemyParam(cursor[1], 32) - 4;
                int y = getEnemyParam(cursor[1], 33) - 20;
                if (getEnemyParam(cursor[1], 2) == 0) {
                    y -= 48;
                } else if (getEnemyParam(cursor[1], 2) == 1) {
                    y -= 64;
                } else if (getEnemyParam(cursor[1], 2) == 2) {
                    y -= 64;
                }
                // clawCount % 8 / 2 makes the marker bob 0 to 3 px over every 8 counts. For
                // example, counts 6 and 7 both give 3.
                drawImageAligned(graphics, boostImages[58], x, y + clawCount % 8 / 2, 0);
            } else if (phase != 8 && phase != 46) {
                if (phase != 9 && phase != 41 && phase != 43) {
                    if (phase != 29 && phase != 31 && phase != 45) {
                        if (phase == 21) {
                            int targetType = getSkillParam(battleData[2],
                                    battleData[3], 1);
                            // Target type 1 marks every enemy and type 3 marks every party member.
                            // Types 5, 1 and 3 skip the single marker, and type 5 draws no marker
                            // at all.
                            if (targetType != 5 && targetType != 1 && targetType != 3) {
                                int x;
                                int y;
                                // Cursor values 0 to 3 are party columns 80 px apart. For example,
                                // cursor 2 gives x = 168.
                                if (cursor[0] < 4) {
                                    x = cursor[0] * 80 + 8;
                                    y = 10;
                                } else {
                                    int enemy = cursor[0] - 4;
                                    x = getEnemyParam(enemy, 32) - 4;
                                    y = getEnemyParam(enemy, 33) - 20;
                                    if (getEnemyParam(enemy, 2) == 0) {
                                        y -= 48;
                                    } else if (getEnemyParam(enemy, 2) == 1) {
                                        y -= 64;
                                    } else if (getEnemyParam(enemy, 2) == 2) {
                                        y -= 64;
                                    }
                                }
                                drawImageAligned(graphics, boostImages[58], x, y, 0);
                            } else if (targetType == 1) {
                                for (int enemy = 0; enemy < enemyCount; enemy++) {
                                    // Only enemies whose parameter 34 is 0 get a marker.
                                    if (getEnemyParam(enemy, 34) == 0) {
                                        int x = getEnemyParam(enemy, 32) - 4;
                                        int y = getEnemyParam(enemy, 33) - 20;
                                        if (getEnemyParam(enemy, 2) == 0) {
                                            y -= 48;
                                        } else if (getEnemyParam(enemy, 2) == 1) {
                                            y -= 64;
                                        } else if (getEnemyParam(enemy, 2) == 2) {
                                            y -= 64;
                                        }
                                        drawImageAligned(graphics, boostImages[58], x, y, 0);
                                    }
                                }
                            } else if (targetType == 3) {
                                int y = 20;
                                int slot = 0;
                                for (int n = 0; n < 4; n++) {
                                    // Members with stat 20 set are skipped without advancing the
                                    // slot, so the remaining markers close up to the left.
                                    if (getStat(n, 20) == 0) {
                                        drawImageAligned(graphics, boostImages[58], slot * 80 + 8, y, 0);
                                        slot++;
                                    }
                                }
                            }
                        } else if (phase == 26) {
                            int x;
                            int y;
                            if (cursor[0] < 4) {
                                x = cursor[0] * 80 + 8;
                                y = 10;
                            } else {
                                int enemy = cursor[0] - 4;
                                x = getEnemyParam(enemy, 32) - 4;
                                y = getEnemyParam(enemy, 33) - 20;
                                if (getEnemyParam(enemy, 2) == 0) {
                                    y -= 48;
                                } else if (getEnemyParam(enemy, 2) == 1) {
                                    y -= 64;
                                } else if (getEnemyParam(enemy, 2) == 2) {
                                    y -= 64;
                                }
                            }
                            drawImageAligned(graphics, boostImages[58], x, y, 0);
                        } else if (phase == 25) {
                            if (battleData[7] != 65535) {
                                int x;
                                int y;
                                // Values below 4 name a party member; the number goes over that
                                // member's column.
                                if (battleData[4] < 4) {
                                    // screen slot of the party member
                                    int slot = 0;
                                    // The slot counts the positions passed before the one holding
                                    // this member. If no position matches, the slot ends at 4 and
                                    // x is 336.
                                    for (int n = 0; n < 4 && getPosition(n) != battleData[4]; n++) {
                                        slot++;
                                    }
                                    x = slot * 80 + 16;
                                    // Party numbers rest at a fixed row, 63.
                                    y = 63;
                                } else {
                                    int enemy = battleData[4] - 4;
                                    x = getEnemyParam(enemy, 32) - 4;
                                    y = getEnemyParam(enemy, 33) - 20;
                                    if (getEnemyParam(enemy, 2) == 0) {
                                        y -= 24;
                                    } else if (getEnemyParam(enemy, 2) == 1) {
                                        y -= 32;
                                    } else if (getEnemyParam(enemy, 2) == 2) {
                                        y -= 32;
                                    }
                                }
                                // The number drops from y+3 to y over frames 0 to 3, climbs back
                                // to y+3 over frames 4 to 7, and then rests at y+3. For example,
                                // frame 2 draws at y+1 and frame 6 at y+2.
                                if (battleData[1] < 4) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3 - battleData[1], 3, 1, false, 4);
                                    // When battleData[3] is 8, the target's stat 5 is also shown
                                    // 30 px to the right, following the same motion.
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getStat(battleData[4], 5), x + 30,
                                                y + 3 - battleData[1], 3, 1, false, 4);
                                    }
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + battleData[1] - 4, 3, 1, false, 4);
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getStat(battleData[4], 5), x + 30,
                                                y + battleData[1] - 4, 3, 1, false, 4);
                                    }
                                } else {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3, 3, 1, false, 4);
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getStat(battleData[4], 5), x + 30, y + 3, 3, 1,
                                                false, 4);
                                    }
                                }
                            }
                        } else if (phase == 17) {
                            if (battleData[7] != 65535) {
                                int align;
                                // Skill parameter 2 picks the alignment passed to drawLargeNumber:
                                // 1 when it is zero, 3 otherwise.
                                if (getSkillParam(battleData[2],
                                        battleData[3], 2) == 0) {
                                    align = 1;
                                } else {
                                    align = 3;
                                }
                                int x;
                                int y;
                                if (battleData[4] < 4) {
                                    // screen slot of the party member
                                    int slot = 0;
                                    for (int n = 0; n < 4 && getPosition(n) != battleData[4]; n++) {
                                        slot++;
                                    }
                                    x = slot * 80 + 16;
                                    y = 63;
                                } else {
                                    int enemy = battleData[4] - 4;
                                    x = getEnemyParam(enemy, 32) - 4;
                                    y = getEnemyParam(enemy, 33) - 20;
                                    if (getEnemyParam(enemy, 2) == 0) {
                                        y -= 24;
                                    } else if (getEnemyParam(enemy, 2) == 1) {
                                        y -= 32;
                                    } else if (getEnemyParam(enemy, 2) == 2) {
                                        y -= 32;
                                    }
                                }
                                if (battleData[1] < 4) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3 - battleData[1], align, 1, false, 4);
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + battleData[1] - 4, align, 1, false, 4);
                                } else {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3, align, 1, false, 4);
                                }
                            } else {
                                // With no single value to show, only skills 26 and 27 aimed at the
                                // whole party (target type 3) draw numbers, one for each member.
                                int skillId = getSkillParam(battleData[2],
                                        battleData[3], 3);
                                int targetType = getSkillParam(battleData[2],
                                        battleData[3], 1);
                                if ((skillId == 26 || skillId == 27) && targetType == 3) {
                                    int align = 3;
                                    int slot = 0;
                                    for (int n = 0; n < 4; n++) {
                                        int member = getPosition(n);
                                        // 255 marks an empty position. Only occupied positions
                                        // take a column, so the columns stay packed.
                                        if (member != 255) {
                                            int x = slot * 80 + 16;
                                            int y = 63;
                                            // Members with stat 19 or stat 20 set, or with no
                                            // value, get no number. Their column is still counted,
                                            // so the others keep their places.
                                            if (getStat(member, 19) == 0 && getStat(member, 20) == 0
                                                    && battleData[9 + member] != 65535) {
                                                if (battleData[1] < 4) {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x,
                                                            y + 3 - battleData[1], align, 1,
                                                            false, 4);
                                                } else if (battleData[1] < 8) {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x,
                                                            y + battleData[1] - 4, align, 1,
                                                            false, 4);
                                                } else {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x, y + 3,
                                                            align, 1, false, 4);
                                                }
                                            }
                                            // The slot advances for every occupied position,
                                            // whether or not a number was drawn.
                                            slot++;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (battleData[0] != 65535) {
                        // count occupied slots before the targeted member
                        int slot = 0;
                        for (int n = 0; n < 4; n++) {
                            int member = getPosition(n);
                            if (member != 255) {
                                // Stopping at the targeted member leaves the slot on that member's
                                // column.
                                if (cursor[1] == member) {
                                    break;
                                }
                                slot++;
                            }
                        }
                        // When frameGuard is 3, image 55 takes the place of the number and follows
                        // the same rise and fall.
                        if (frameGuard[cursor[1]] == 3) {
                            if (battleData[1] < 4) {
                                // On frames 0 to 3 the y position rises 76, 75, 74, 73. On frames
                                // 4 to 7 it falls back 73 to 76, and after that it rests at 76.
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80,
                                        76 - battleData[1], 1);
                            } else if (battleData[1] < 8) {
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80,
                                        73 + battleData[1] - 4, 1);
                            } else {
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80, 76, 1);
                            }
                        } else if (battleData[1] < 4) {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    76 - battleData[1], 1, 1, false, 4);
                            // Image 53 (guard value 2) sits at the column's left edge, and image
                            // 56 (value 4) sits 8 px further in. Both sit 8 px above the number.
                            if (frameGuard[cursor[1]] == 2) {
                                drawImageAligned(graphics, boostImages[53], slot * 80,
                                        76 - battleData[1] - 8, 0);
                            } else if (frameGuard[cursor[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                        76 - battleData[1] - 8, 0);
                            }
                        } else if (battleData[1] < 8) {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    73 + battleData[1] - 4, 1, 1, false, 4);
                            if (frameGuard[cursor[1]] == 2) {
                                drawImageAligned(graphics, boostImages[53], slot * 80,
                                        73 + battleData[1] - 4 - 8, 0);
                            } else if (frameGuard[cursor[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                        73 + battleData[1] - 4 - 8, 0);
                            }
                        } else {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    76, 1, 1, false, 4);
                            if (frameGuard[cursor[1]] == 2) {
                                // 68 is the resting row 76 minus the 8 px badge offset.
                                drawImageAligned(graphics, boostImages[53], slot * 80, 68, 0);
                            } else if (frameGuard[cursor[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80, 68, 0);
                            }
                        }
                    } else {
                        // Here the loop index is the screen column itself, so an empty position
                        // leaves its column blank.
                        for (int slot = 0; slot < 4; slot++) {
                            int member = getPosition(slot);
                            if (member != 255 && getStat(member, 19) == 0 && getStat(member, 20) == 0) {
                                if (battleData[1] < 4) {
                                    // Values for the whole party come from battleData[10 +
                                    // member].
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 76 - battleData[1], 1, 1, false, 4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80,
                                                76 - battleData[1] - 8, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                                76 - battleData[1] - 8, 0);
                                    }
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 73 + battleData[1] - 4, 1, 1, false,
                                            4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80,
                                                73 + battleData[1] - 4 - 8, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                                73 + battleData[1] - 4 - 8, 0);
                                    }
                                } else {
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 76, 1, 1, false, 4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80, 68, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80, 68, 0);
                                    }
                                }
                            }
                        }
                    }
                } else if (battleData[0] != 65535) {
                    // Phases 9, 41 and 43 highlight one target when a single value is set, and all
                    // targets otherwise.
                    drawTargetHighlight(graphics);
                } else {
                    drawAllHighlight(graphics);
                }
            } else {
                // Phases 8 and 46 use the enemy highlight.
                drawEnemyHighlight(graphics);
            }
        }
        if (flags[1]) {
            // This is drawn last so the icon stays above every other layer.
            drawImageAligned(graphics, boostImages[57], 173, 220, 0);
        }
    }
}
