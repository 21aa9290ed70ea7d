import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.MediaListener;

/**
 * Canvas for the game; moveEnemy drives one NPC per call through the shared static
 * ScriptInterpreter state, which must be set before any movement runs.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener {

    public static ScriptInterpreter state = null;
    public boolean running;
    public boolean battleFlag;
    public boolean soundOn;
    public int maxHP;
    public int attackCounter;
    public AudioPresenter bgm11;

    ////////////////////////////////////////////////////////////////
    // Movement / AI
    ////////////////////////////////////////////////////////////////

    /**
     * NPC movement AI.
     * Direction: 1 = stand, 2 = left, 3 = right, 4 = up, 5 = down.
     */
    private void moveEnemy(int direction, int enemy) {
        // nextX and nextY hold the position before the step; the collision test probes that
        // position plus the step.
        int nextX, nextY;
        if (direction != 1) {
            if (direction == 2) {
                // running and battleFlag are set on every move attempt, including blocked ones,
                // and are never cleared here.
                running = true;
                battleFlag = true;
                nextX = state.blocks[enemy][0];
                nextY = state.blocks[enemy][1];
                // While flags[18] is set and flags[26] is not, the NPC steps 4 pixels instead of
                // 2. A blocked step adds one back to the countdown, which the decrement below
                // cancels, so the countdown waits until the path is clear.
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    // getCollisionAt returning 0 means the target cell is free; on any other value
                    // the NPC stays in place.
                    if (getCollisionAt(nextX - 4, nextY, enemy) == 0)
                        state.blocks[enemy][0] = nextX - 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(nextX - 2, nextY, enemy) == 0)
                    state.blocks[enemy][0] = nextX - 2;
                // Each walking direction alternates between two frame values, blockLinks[enemy][0]
                // plus an offset and plus that offset with 0x8000 added, switching after 4 calls;
                // here the pair is 0x8003 and 0x8004. Any other current frame is reset to the
                // first of the pair with the counter at zero.
                if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 0x8003) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8004;
                    }
                } else if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 0x8004) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8003;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8003;
                }
            } else if (direction == 3) {
                running = true;
                battleFlag = true;
                nextX = state.blocks[enemy][0];
                nextY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(nextX + 4, nextY, enemy) == 0)
                        state.blocks[enemy][0] = nextX + 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(nextX + 2, nextY, enemy) == 0)
                    state.blocks[enemy][0] = nextX + 2;
                // Moving right alternates frames at base + 3 and base + 4, switching every 4
                // calls, so a full cycle takes 8 calls.
                if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 3) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 4;
                    }
                } else if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 4) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 3;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 3;
                }
            } else if (direction == 4) {
                running = true;
                battleFlag = true;
                nextX = state.blocks[enemy][0];
                nextY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(nextX, nextY - 4, enemy) == 0)
                        state.blocks[enemy][1] = nextY - 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(nextX, nextY - 2, enemy) == 0)
                    state.blocks[enemy][1] = nextY - 2;
                // Moving up alternates base + 6 and base + 0x8006 every 4 calls.
                if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 6) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8006;
                    }
                } else if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 0x8006) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 6;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 6;
                }
            } else if (direction == 5) {
                running = true;
                battleFlag = true;
                nextX = state.blocks[enemy][0];
                nextY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(nextX, nextY + 4, enemy) == 0)
                        state.blocks[enemy][1] = nextY + 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(nextX, nextY + 2, enemy) == 0)
                    state.blocks[enemy][1] = nextY + 2;
                // Moving down alternates base + 1 and base + 0x8001 every 4 calls.
                if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 1) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8001;
                    }
                } else if (state.blockLinks[enemy][1] == state.blockLinks[enemy][0] + 0x8001) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 1;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 1;
                }
            }
        }
        // The step countdown in blockParams[enemy][0] drops by one on every call, including
        // standing and blocked steps; a new direction is chosen only once it reaches zero or
        // below.
        state.blockParams[enemy][0]--;
        if (state.blockParams[enemy][0] <= 0) {
            // Scripted loop for flags[18] without flags[20]: the NPC circles the rectangle x
            // 440..568, y 368..400. Each edge test picks the heading for the next leg and sets its
            // standing frame. If the NPC is off every edge the old heading is kept.
            if (state.flags[18] == 1 && state.flags[20] != 1) {
                if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] > 368) {
                    state.blockFlags[enemy] = 4;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 5;
                } else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568) {
                    state.blockFlags[enemy] = 3;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                } else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] < 400) {
                    state.blockFlags[enemy] = 5;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0;
                } else if (state.blocks[enemy][1] == 400 && state.blocks[enemy][0] > 440) {
                    state.blockFlags[enemy] = 2;
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8002;
                }
                // A scripted leg always restarts with a countdown of 4 and the frame counter at
                // zero, so the route is checked again every 4 calls. With 4-pixel steps that is 16
                // pixels per check, which matches the 16-pixel grid of the corner coordinates.
                state.blockParams[enemy][0] = 4;
                state.blockParams[enemy][1] = 0;
                return;
            }
            // With flags[21] set and flags[23] clear, the NPC follows a fixed route only while
            // flags[28] is set. Otherwise it is parked facing base + 2 with heading 1, and the
            // countdown is left at zero or below, so this branch runs again on the next call.
            if (state.flags[21] == 1 && state.flags[23] != 1) {
                if (state.flags[28] == 1) {
                    if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 424)
                        state.blockFlags[enemy] = 3;
                    else if (state.blocks[enemy][0] == 424 && state.blocks[enemy][1] > 240)
                        state.blockFlags[enemy] = 4;
                    else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] < 616
                             && state.blocks[enemy][0] != 200)
                        state.blockFlags[enemy] = 3;
                    else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                        state.blockFlags[enemy] = 4;
                    else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 376)
                        state.blockFlags[enemy] = 2;
                    else if (state.blocks[enemy][0] == 376 && state.blocks[enemy][1] < 176)
                        state.blockFlags[enemy] = 5;
                    else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 264)
                        state.blockFlags[enemy] = 2;
                    else if (state.blocks[enemy][0] == 264 && state.blocks[enemy][1] > 160)
                        state.blockFlags[enemy] = 4;
                    else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 88)
                        state.blockFlags[enemy] = 2;
                    else if (state.blocks[enemy][0] == 88 && state.blocks[enemy][1] < 192)
                        state.blockFlags[enemy] = 5;
                    else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                        state.blockFlags[enemy] = 3;
                    else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                        state.blockFlags[enemy] = 5;
                    else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                        state.blockFlags[enemy] = 2;
                    else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                        state.blockFlags[enemy] = 5;
                    // The heading is mapped to its standing frame: 1 and 5 give base + 0, 2 gives
                    // base + 0x8002, 3 gives base + 2, and 4 gives base + 5. A value outside 1..5
                    // leaves the frame unchanged.
                    switch (state.blockFlags[enemy]) {
                        case 1:
                        case 5:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0;
                            break;

                        case 2:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8002;
                            break;

                        case 3:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                            break;

                        case 4:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 5;
                            break;
                    }
                    state.blockParams[enemy][0] = 4;
                    state.blockParams[enemy][1] = 0;
                    return;
                }
                state.blockFlags[enemy] = 1;
                state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                return;
            }
            // With flags[24] set and flags[26] clear, the NPC follows one of three routes chosen
            // by blockParams[enemy][2]. A new route is drawn only at the junction (184, 336), so
            // the NPC keeps the same route for a whole lap.
            if (state.flags[24] == 1 && state.flags[26] != 1) {
                if (state.flags[28] == 1) {
                    if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] == 336)
                        state.blockParams[enemy][2] = randomRange(0, 2);
                    switch (state.blockParams[enemy][2]) {
                        case 0:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 456)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 456 && state.blocks[enemy][1] < 368
                                     && state.blocks[enemy][1] != 176)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] > 352)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 352 && state.blocks[enemy][0] < 632)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 632 && state.blocks[enemy][1] > 240)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] > 616)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 472)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] < 176)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 312)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 312 && state.blocks[enemy][1] > 160)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 152)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 152 && state.blocks[enemy][1] > 128
                                     && state.blocks[enemy][1] != 192)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 24)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 24 && state.blocks[enemy][1] < 192)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockFlags[enemy] = 5;
                            break;

                        case 1:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 456)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 456 && state.blocks[enemy][1] < 368
                                     && state.blocks[enemy][1] != 256)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] > 352)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 352 && state.blocks[enemy][0] < 632)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 632 && state.blocks[enemy][1] > 240)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] > 616)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 472)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] < 256)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 256 && state.blocks[enemy][0] > 440)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] < 304)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 328)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 328 && state.blocks[enemy][1] < 320)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 320 && state.blocks[enemy][0] > 232)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 232 && state.blocks[enemy][1] > 304)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockFlags[enemy] = 5;
                            break;

                        case 2:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 232)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 232 && state.blocks[enemy][1] > 320)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 320 && state.blocks[enemy][0] < 328
                                     && state.blocks[enemy][0] != 184)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 328 && state.blocks[enemy][1] > 304)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] < 440
                                     && state.blocks[enemy][0] > 200)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] > 256)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 256 && state.blocks[enemy][0] < 472
                                     && state.blocks[enemy][0] != 200)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] > 128)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 344)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 344 && state.blocks[enemy][1] < 176)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 264)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 264 && state.blocks[enemy][1] > 160)
                                state.blockFlags[enemy] = 4;
                            else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 88)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 88 && state.blocks[enemy][1] < 192)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                                state.blockFlags[enemy] = 3;
                            else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                                state.blockFlags[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockFlags[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockFlags[enemy] = 5;
                            break;
                    }
                    switch (state.blockFlags[enemy]) {
                        case 1:
                        case 5:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0;
                            break;

                        case 2:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8002;
                            break;

                        case 3:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                            break;

                        case 4:
                            state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 5;
                            break;
                    }
                    state.blockParams[enemy][0] = 4;
                    state.blockParams[enemy][1] = 0;
                    return;
                }
                // With flags[28] clear, the NPC is parked the same way as in the flags[21] branch
                // and is checked again on every call.
                state.blockFlags[enemy] = 1;
                state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                return;
            }
            // Free wandering: a random heading 1..5 is chosen for 8..16 calls. Standing (heading
            // 1) adds another 8..16 calls, giving 16..32, and keeps a standing frame that faces
            // the direction of the last move.
            state.blockFlags[enemy] = randomRange(1, 5);
            state.blockParams[enemy][0] = randomRange(8, 16);
            state.blockParams[enemy][1] = 0;
            if (state.blockFlags[enemy] == 1) {
                state.blockParams[enemy][0] += randomRange(8, 16);
                // The facing after a stop is taken from the direction argument of this call. When
                // that is 1 or unknown, the frame is left as it was.
                if (direction == 2) {
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8002;
                    return;
                }
                if (direction == 3) {
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                    return;
                }
                if (direction == 4) {
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 5;
                    return;
                }
                if (direction == 5) {
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0;
                    return;
                }
            } else {
                // Keep wandering NPCs within 16 pixels of their home position
                if (state.blockFlags[enemy] == 2) {
                    if (state.blocks[enemy][0] <= state.blocks[enemy][2] - 16) {
                        state.blockFlags[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    // The standing frame for the picked heading is set even when that heading was
                    // just replaced by standing, so the NPC keeps facing that way.
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0x8002;
                    return;
                }
                if (state.blockFlags[enemy] == 3) {
                    if (state.blocks[enemy][0] >= state.blocks[enemy][2] + 16) {
                        state.blockFlags[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 2;
                    return;
                }
                if (state.blockFlags[enemy] == 4) {
                    if (state.blocks[enemy][1] <= state.blocks[enemy][3] - 16) {
                        state.blockFlags[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 5;
                    return;
                }
                if (state.blockFlags[enemy] == 5) {
                    if (state.blocks[enemy][1] >= state.blocks[enemy][3] + 16) {
                        state.blockFlags[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockLinks[enemy][1] = state.blockLinks[enemy][0] + 0;
                }
            }
        }
    }

}
