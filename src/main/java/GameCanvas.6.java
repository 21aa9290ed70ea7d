import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

/**
 * Game screen of the i-mode program; it draws the battle menus, intro band and message bars and
 * plays sounds through MediaSound, with the MediaListener callback.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public int state;
    public boolean running;
    public boolean forceRedraw;
    public boolean paused;
    public boolean soundOn;
    public int fontHeight;
    public long lastTickTime;
    public int subState;
    public int keyState;
    public Image[] mapImages;
    public int frameCount;
    public int[][] mapData;
    public int[][] eventData;
    public Image[] images;
    public int[] cursor;
    public int[] sceneState;
    public boolean loaded;
    public int mapId;
    public int menuItemCount;
    public boolean[] redrawFlags;
    public int[][] itemTable;
    public int scrollOffset;
    public int waitCount;
    public int messageId;
    public int rowRedrawMode;
    public int selectedIndex;
    public int soundIndex;
    public boolean firstRowEnabled;
    public int timer;
    public boolean messageShown;
    public int[][] speedLines;
    public MediaSound[] sounds;
    public int[][] partyStatus;
    public int[][][] chapterData;
    public int[][][] tileLayers;

    /**
     * Draws the four-row command menu only when its area is marked dirty in redrawFlags[4] or a
     * full repaint is forced.
     */
    public void drawCommandMenu(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        // For levels up to 3 that have flag 22 set, only the empty frame is shown and no commands
        // are listed.
        if (getLevel(0) <= 3 && hasFlag(getLevel(0), 22)) {
            return;
        }
        // With no items, or when rowRedrawMode is 0, only the frame is drawn; a negative mode
        // repaints every row below.
        if (menuItemCount > 0 && rowRedrawMode != 0) {
            // A positive mode only repaints the row under the cursor
            if (rowRedrawMode > 0) {
                drawSelectedCommandRow(graphics);
                return;
            }
            int level = getLevel(0);
            for (int row = 0; row < 4; row++) {
                int command = getMenuValue(row, 0);
                if (command != -1) {
                    // Commands 128 and 144 take icon 57; any other value picks icon 22 or 58 from
                    // the skill or magic table.
                    if (command != 128 && command != 144) {
                        // Values of 16 and up index the magic table after subtracting 16, so
                        // command 19 reads magic entry 3; lower values read the skill table
                        // directly.
                        if (command >= 16) {
                            command -= 16;
                            if (getMagicValue(level, command, 0) == 0) {
                                drawImageAligned(graphics, images[22], 0,
                                        166 + row * 19, 0);
                            } else {
                                drawImageAligned(graphics, images[58], 0,
                                        166 + row * 19, 0);
                            }
                        } else if (getSkillValue(level, command, 0) == 0) {
                            drawImageAligned(graphics, images[22], 0, 166 + row * 19,
                                    0);
                        } else {
                            drawImageAligned(graphics, images[58], 0, 166 + row * 19,
                                    0);
                        }
                    } else {
                        drawImageAligned(graphics, images[57], 0, 166 + row * 19, 0);
                    }
                }
                // The row under cursor[0] is drawn white (16777215) and the others grey (8421504).
                if (cursor[0] == row) {
                    setColorRgb(graphics, 16777215);
                } else {
                    setColorRgb(graphics, 8421504);
                }
                if (getMenuValue(row, 0) != -1) {
                    drawText(graphics, getCommandName(row), 26, 169 + row * 19, 0);
                }
                // Column 1 of a row selects images[23 + value] as its right-hand marker; with -1
                // the 16x16 square at the row's left edge is blacked out instead.
                if (getMenuValue(row, 1) != -1) {
                    drawImageAligned(graphics,
                            images[23 + getMenuValue(row, 1)], 1,
                            168 + row * 19, 0);
                } else {
                    setColorRgb(graphics, 0);
                    fillBox(graphics, 0, 166 + row * 19, 16, 16);
                }
            }
            return;
        }
    }

    /**
     * Repaints only the row under cursor[0] in the highlighted colour, so the other rows keep what
     * was drawn earlier. Commands 128 and 144 are not treated specially here, so they take the
     * skill or magic icon rather than icon 57.
     */
    public void drawSelectedCommandRow(Graphics graphics) {
        // The return value is not used here.
        getEnemyCheck();
        int row = cursor[0];
        int level = getLevel(0);
        int command = getMenuValue(row, 0);
        if (command != -1) {
            if (command >= 16) {
                command -= 16;
                if (getMagicValue(level, command, 0) == 0) {
                    drawImageAligned(graphics, images[22], 0, 166 + row * 19, 0);
                } else {
                    drawImageAligned(graphics, images[58], 0, 166 + row * 19, 0);
                }
            } else if (getSkillValue(level, command, 0) == 0) {
                drawImageAligned(graphics, images[22], 0, 166 + row * 19, 0);
            } else {
                drawImageAligned(graphics, images[58], 0, 166 + row * 19, 0);
            }
            setColorRgb(graphics, 16777215);
            if (getMenuValue(row, 0) != -1) {
                drawText(graphics, getCommandName(row), 26, 169 + row * 19, 0);
            }
            if (getMenuValue(row, 1) != -1) {
                drawImageAligned(graphics,
                        images[23 + getMenuValue(row, 1)], 1, 168 + row * 19, 0);
                // Returning here skips the black square, which is only needed when the row has no
                // marker.
                return;
            }
            setColorRgb(graphics, 0);
            fillBox(graphics, 0, 166 + row * 19, 16, 16);
        }
    }

    /**
     * Rows are spaced 19 pixels apart from y=166, so the visible row i - cursor[2] = 2 sits at
     * y=204 and its text at y=207.
     */
    public void drawSkillList(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        // Four visible rows starting at the scroll position in cursor[2]
        for (int i = cursor[2]; i < cursor[2] + 4; i++) {
            // cursor[0] holds an absolute list index, so it is compared with i and not with the
            // visible row number.
            if (cursor[0] == i) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(i, 0);
            if (command != -1) {
                if (command == 128) {
                    drawImageAligned(graphics, images[57], 0, 166 + (i - cursor[2]) * 19,
                            0);
                } else {
                    drawImageAligned(graphics, images[22], 0, 166 + (i - cursor[2]) * 19,
                            0);
                }
                drawText(graphics, getCommandName(i), 26, 169 + (i - cursor[2]) * 19,
                        0);
            }
            if (getMenuValue(i, 1) != -1) {
                drawImageAligned(graphics,
                        images[23 + getMenuValue(i, 1)], 1,
                        168 + (i - cursor[2]) * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillBox(graphics, 0, 166 + (i - cursor[2]) * 19, 16, 16);
            }
        }
        // Scroll arrows when the list is longer than the window
        if (menuItemCount >= 5) {
            drawImageAligned(graphics, images[19], 1, 167, 0);
            drawImageAligned(graphics, images[16], 1, 227, 0);
        }
    }

    /**
     * Shows a single row naming the location at the coordinates held in sceneState[2] and
     * sceneState[3].
     */
    public void drawTargetRow(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        int x = sceneState[2];
        int y = sceneState[3];
        drawImageAligned(graphics, images[22], 0, 166, 0);
        setColorRgb(graphics, 16777215);
        drawText(graphics, getLocationName(x, y), 26, 169, 0);
        // The black square covers the left 16 pixels of the row, where a marker would otherwise
        // sit.
        setColorRgb(graphics, 0);
        fillBox(graphics, 0, 166, 16, 16);
    }

    /**
     * Same layout as drawSkillList: four rows from the scroll position in cursor[2], with arrows
     * when there are 5 or more items.
     */
    public void drawItemList(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        for (int i = cursor[2]; i < cursor[2] + 4; i++) {
            if (cursor[0] == i) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(i, 0);
            if (command != -1) {
                if (command == 128) {
                    drawImageAligned(graphics, images[57], 0, 166 + (i - cursor[2]) * 19,
                            0);
                } else {
                    drawImageAligned(graphics, images[22], 0, 166 + (i - cursor[2]) * 19,
                            0);
                }
                drawText(graphics, getCommandName(i), 26, 169 + (i - cursor[2]) * 19,
                        0);
            }
            if (getMenuValue(i, 1) != -1) {
                drawImageAligned(graphics,
                        images[23 + getMenuValue(i, 1)], 1,
                        168 + (i - cursor[2]) * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillBox(graphics, 0, 166 + (i - cursor[2]) * 19, 16, 16);
            }
        }
        if (menuItemCount >= 5) {
            drawImageAligned(graphics, images[19], 1, 167, 0);
            drawImageAligned(graphics, images[16], 1, 227, 0);
        }
    }

    /**
     * Single row naming the item whose index is held in sceneState[3].
     */
    public void drawItemNameRow(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        drawImageAligned(graphics, images[22], 0, 166, 0);
        setColorRgb(graphics, 16777215);
        drawText(graphics, getItemName(sceneState[3], 0), 26, 169, 0);
        setColorRgb(graphics, 0);
        fillBox(graphics, 0, 166, 16, 16);
    }

    /**
     * Command 3 takes icon 57 here; every other command takes icon 22.
     */
    public void drawPartyCommandMenu(Graphics graphics) {
        if (!redrawFlags[4] && !forceRedraw) {
            return;
        }
        drawMenuFrame(graphics);
        for (int row = 0; row < 4; row++) {
            // The first row is greyed out while it is disabled
            if (!firstRowEnabled && row == 0) {
                setColorRgb(graphics, 4210752);
            } else if (cursor[0] == row) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(row, 0);
            if (command != -1) {
                if (command == 3) {
                    drawImageAligned(graphics, images[57], 0, 166 + row * 19, 0);
                } else {
                    drawImageAligned(graphics, images[22], 0, 166 + row * 19, 0);
                }
                drawText(graphics, getCommandName(row), 26, 169 + row * 19, 0);
            }
            if (getMenuValue(row, 1) != -1) {
                drawImageAligned(graphics,
                        images[23 + getMenuValue(row, 1)], 1, 168 + row * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillBox(graphics, 0, 166 + row * 19, 16, 16);
            }
        }
    }

    /**
     * sceneState[1] counts intro frames; the band, the streaks and the sliding picture each start
     * at a fixed frame.
     */
    public void drawBattleIntro(Graphics graphics) {
        if (!redrawFlags[2] && !forceRedraw) {
            return;
        }
        // The band's vertical centre sits above the message bar; with fontHeight 12 this gives 172
        // - 13 - 34 - 6 = 119.
        int baseY = 172 - (fontHeight + 1) - 34 - 6;
        // The band opens over the first frames, then stays at full size
        if (sceneState[1] <= 7) {
            // Frame 1 clears leftover state with clearGrenades before the band starts growing.
            if (sceneState[1] == 1) {
                clearGrenades();
            }
            setColorRgb(graphics, 4217080);
            // At frame n the band is 30n wide and 6n tall and centred on baseY, so frame 7 gives a
            // 210 x 42 box.
            fillBox(graphics, 0, baseY - sceneState[1] * 3,
                    sceneState[1] * 30, sceneState[1] * 6);
        } else {
            setColorRgb(graphics, 4217080);
            fillBox(graphics, 0, baseY - 24, 240, 60);
        }
        if (sceneState[1] >= 8) {
            // Spawn at most one streak per frame and move the others to the right
            int spawned = 0;
            for (int n = 0; n < 20; n++) {
                // A slot is free when both its speed [2] and its active flag [3] are 0; only the
                // first free slot is filled on each frame.
                if (speedLines[n][2] == 0 && speedLines[n][3] == 0 && spawned == 0) {
                    // New streaks start 20 pixels off the left edge, so their full 20-pixel length
                    // slides in.
                    speedLines[n][0] = -20;
                    speedLines[n][1] = baseY + randomRange(-24, 24);
                    speedLines[n][2] = 8 + randomRange(0, 15);
                    speedLines[n][3] = 1;
                    spawned = 1;
                } else if (speedLines[n][2] != 0 || speedLines[n][3] != 0) {
                    speedLines[n][0] += speedLines[n][2];
                    // Past x=250 the streak is fully off the 240-pixel screen, and its slot is
                    // freed by zeroing speed and flag.
                    if (250 < speedLines[n][0]) {
                        int[] line = speedLines[n];
                        speedLines[n][3] = 0;
                        line[2] = 0;
                    }
                }
                if (speedLines[n][2] != 0 && speedLines[n][3] != 0) {
                    setColorRgb(graphics, 8454143);
                    fillBox(graphics, speedLines[n][0], speedLines[n][1], 20, 1);
                }
            }
        }
        // From frame 16 to 23 the level picture slides right by 12 pixels per frame, from x=-96 to
        // x=-12; from frame 24 it stays at x=0.
        if (16 <= sceneState[1] && sceneState[1] <= 23) {
            drawImageAligned(graphics, images[60 + getLevel(0)],
                    (sceneState[1] - 16) * 12 - 96, 49, 0);
            return;
        }
        if (24 <= sceneState[1]) {
            drawImageAligned(graphics, images[60 + getLevel(0)], 0, 49, 0);
        }
    }

    public void drawMessageBar(Graphics graphics) {
        if (!redrawFlags[2] && !forceRedraw) {
            return;
        }
        // Message ids start at 16, so messageId 16 shows message 0 of the current level.
        int messageIndex = messageId - 16;
        // The larger font is used only for this bar and is reset to size 0 before returning, so
        // later text keeps the normal size.
        setFontSize(graphics, 1);
        // The bar's top edge moves up as the font grows, so the text stays in place above y=162.
        int top = 162 - (fontHeight - 5);
        setColorRgb(graphics, 16777215);
        fillBox(graphics, 0, top - 5, 240, fontHeight + 2);
        setColorRgb(graphics, 255);
        drawText(graphics, getMessage(getLevel(0), messageIndex), 120, top - 4, 1);
        setFontSize(graphics, 0);
    }

    public void drawLocationBanner(Graphics graphics) {
        if (!redrawFlags[2] && !forceRedraw) {
            return;
        }
        int x = sceneState[2];
        int y = sceneState[3];
        setColorRgb(graphics, 16777215);
        fillBox(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 255);
        drawText(graphics, getLocationName(x, y), 120, 124, 1);
    }

    /**
     * Picks the event window from sceneState[6]: 2 shows a choice, 1 shows unit icons, 0 shows the
     * standard window, and other values draw nothing.
     */
    public void drawEventWindow(Graphics graphics) {
        // When the enemy check returns 16, map cells 44, 47 and 48 at the current position take
        // over and show the special event instead.
        if (getEnemyCheck() == 16) {
            int cell = getMapCell(sceneState[2],
                    sceneState[3], 3);
            if (cell != 44 && cell != 47 && cell != 48) {
                if (sceneState[6] == 2) {
                    drawEventChoice(graphics);
                    return;
                }
                if (sceneState[6] == 1) {
                    drawUnitIcons(graphics);
                    return;
                }
                if (sceneState[6] == 0) {
                    drawEventStandard(graphics);
                    return;
                }
            } else {
                if (cell == 44) {
                    drawSpecialEvent(graphics);
                    return;
                }
                if (cell == 47) {
                    drawSpecialEvent(graphics);
                    return;
                }
                if (cell == 48) {
                    drawSpecialEvent(graphics);
                    return;
                }
            }
        } else {
            if (sceneState[6] == 2) {
                drawEventChoice(graphics);
                return;
            }
            if (sceneState[6] == 1) {
                drawUnitIcons(graphics);
                return;
            }
            if (sceneState[6] == 0) {
                drawEventStandard(graphics);
            }
        }
    }
}
