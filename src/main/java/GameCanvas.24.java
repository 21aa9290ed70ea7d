import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public int mode;
    public boolean active;
    public boolean fillFlag;
    public boolean ready;
    public boolean updated;
    public boolean partyHealed;
    public int phase;
    public int timer;
    public int stage;
    public Image[] images;
    public int[] values;
    public int total;
    public boolean[] readFlags;
    public int[][] downHealTable;
    public int[][] onTable;
    // number of entries in the second cursor row
    public int secondRowCount;
    // [0] cursor index, [1] cursor row
    public int[] windowPos;
    public int[] battleState;
    public boolean[] flags;
    public boolean loaded;
    public int cursor;
    public int delay;
    public boolean[] enabled;
    public int[] params;
    public int powerStrike;
    public int vibrateMode;
    public int offset;
    public int[][] grenadeTable;
    public PrimitiveArray primitives;
    public int[][] grid;
    public int[][][] layers;

    public void accumulateMeter(int number) {
        int total;
        if (this.getMode() == 2) {
            number *= 3;
        }
        int slot = this.getLevel(0) - 4;
        int gauge = this.getStat(slot, 35);
        total = gauge + number;
        this.setStat(slot, 35, total);
        if (total >= 100) {
            int balanced = this.getStat(slot, 36);
            int newbal = 0;
            if (balanced < 3) {
                newbal = balanced + 1;
                this.setStat(slot, 36, newbal);
                newbal = total % 100;
                this.setStat(slot, 35, newbal);
            }
            else
            {
                this.setStat(slot, 35, 100);
            }
        }
    }

    public void updateScene2() {
        int input = this.dequeue();
        if (input == -1) {
            return;
        }
        this.powerStrike = input;
        int dead;
        if (input == 128) {
            this.readFlags[0] = false;
            dead = this.getLevel(0);
            clearBonus(dead);
            if (this.getUnitParam(this.getLevel(0), 23) == 2) {
                addBonus(this.getLevel(0), 10);
            }
            if (this.isPartyReady()) {
                this.setHpEpFull(10);
            } else if (this.hasStatus(getLevel(0), 17)) {
                this.battleState[0] = this.getUnitParam(this.getLevel(0), 3) / 5;
                this.battleState[1] = 0;
                this.windowPos[1] = getLevel(0);
                this.setHpEpFull(30);
            } else {
                tickTimers(getLevel(0));
                this.setHpEpFull(11);
            }
            this.resetQueue();
            return;
        }
        if (input == 144) {
            this.windowPos[0] = 0;
            this.readFlags[0] = false;
            if (!this.flags[0]) {
                this.setOption(1);
            }
            this.vibrateMode = 1;
            this.buildMainMenu();
            this.setHpEpFull(13);
            this.resetQueue();
            return;
        }
        this.setHpEpFull(5);
    }

    public void tickTimers(int tick) {
        if (tick >= 4) {
            for(int a = 0; a < 49;a++) {
                if (onTable[tick-4][a] != 0 && onTable[tick-4][a] != 255) {
                    onTable[tick-4][a]--;
                    if (onTable[tick-4][a] <= 0) {
                        onTable[tick-4][a] = 0;
                    }
                }
            }
        } else {
            int call = 255;
            for(int a = 0; a < 49;a++) {
                if (downHealTable[tick][a] != 0) {
                    if (downHealTable[tick][a]==255) {
                        if (call > a) {
                            call = a;
                        }
                    } else {
                        downHealTable[tick][a]--;
                        if (downHealTable[tick][a] <= 0) {
                            downHealTable[tick][a] = 0;
                            if (this.getUnitParam(tick, 25)==a) {
                                this.setUnitParam(tick, 25, 255);
                            }
                        }
                    }
                }
            }
            if (tick < 4 && 
            this.getUnitParam(tick, 25) == 255 && call !=255) {
                this.setUnitParam(tick, 25, call);
            }
        }
    }

    public void addComputedBonus(int bonus, int eval, int requestedBonus) {
        int mod;
        if (requestedBonus == 0) {
            mod = calcBonusBase(bonus, eval, 7);
        } else {
            mod = calcBonusFactor(bonus, eval, 5);
        }
        setUnitParam(bonus, 24, getUnitParam(bonus, 24) + mod);
    }

    public void addBonus(int bonus, int mod) {
        setUnitParam(bonus, 24, getUnitParam(bonus, 24) + mod);
    }

    public void clearBonus(int clearing) {
        setUnitParam(clearing, 24, 0);
    }

    public void updateGrenadeArc(int number) {
        int spawnedYet = 0;
        for (int a = 0; a < 20; a++) {
            if (number == 0) {
                if (this.grenadeTable[a][2] == 0 && this.grenadeTable[a][3] == 0 && spawnedYet == 0) {
                    this.grenadeTable[a][0] = this.randomRange(-20, 20);
                    this.grenadeTable[a][1] = 0;
                    this.grenadeTable[a][2] = this.randomRange(8, 16);
                    this.grenadeTable[a][3] = this.randomRange(3, 6);
                    spawnedYet = 1;
                } else if (this.grenadeTable[a][2] != 0 || this.grenadeTable[a][3] != 0) {
                    this.grenadeTable[a][1] -= this.grenadeTable[a][3];
                    this.grenadeTable[a][2]--;
                    if (this.grenadeTable[a][2] <= 0) {
                        this.grenadeTable[a][3] = 0;
                        this.grenadeTable[a][2] = 0;
                    }
                }
            } else if (this.grenadeTable[a][2] == 0 && this.grenadeTable[a][3] == 0 && spawnedYet == 0) {
                this.grenadeTable[a][0] = this.randomRange(0, 239);
                this.grenadeTable[a][1] = 180;
                this.grenadeTable[a][2] = this.randomRange(8, 16);
                this.grenadeTable[a][3] = this.randomRange(3, 6);
                spawnedYet = 1;
            } else if (this.grenadeTable[a][2] != 0 || this.grenadeTable[a][3] != 0) {
                this.grenadeTable[a][1] -= this.grenadeTable[a][3];
                this.grenadeTable[a][2]++;
                if (this.grenadeTable[a][1] <= 95) {
                    this.grenadeTable[a][3] = 0;
                    this.grenadeTable[a][2] = 0;
                }
            }
        }
    }
    
    public void selectNextMember() {
        boolean gotnext = true;
        if (this.windowPos[1] == 0) {
            this.windowPos[0] = 4;
            this.windowPos[1] = 1;
            do {
                if (this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    gotnext = false;
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                    if (this.windowPos[0] == this.secondRowCount + 4) {
                        this.windowPos[0] = 4;
                        gotnext = false;
                    } else {
                        gotnext = true;
                    }
                }
            } while (gotnext);
        } else {
            this.windowPos[0] = 0;
            this.windowPos[1] = 0;
            do {
                int sbar1 = this.getPosition(this.windowPos[0]);
                if (sbar1 != 255) {
                    int unlock = this.getUnitParam(sbar1, 19);
                    int unlock2 = this.getUnitParam(sbar1, 20);
                    if (unlock == 0 && unlock2 == 0) {
                        gotnext = false;
                    } else {
                        this.windowPos[0] = this.windowPos[0] + 1;
                        if (this.windowPos[0] == 4) {
                            this.windowPos[0] = 0;
                            gotnext = false;
                        } else {
                            gotnext = true;
                        }
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                    if (this.windowPos[0] == 4) {
                        this.windowPos[0] = 0;
                        gotnext = false;
                    } else {
                        gotnext = true;
                    }
                }
            } while (gotnext);
        }
    }

    public void moveCursorUp(int quickstring) {
        int add_e8 = this.windowPos[0];
        int dead2 = this.windowPos[1];
        int dead = this.battleState[2];
        int saveit = this.battleState[3];
        int flood;
        if (quickstring == 0) {
            flood = this.calcBonusFactor(dead, saveit, 1);
        } else {
            flood = this.getSystemTable(saveit, 1);
        }
        boolean canupdate = true;
        do {
            if (this.windowPos[1] == 0) {
                if (this.windowPos[0] == 0) {
                    boolean watersystem = false;
                    if (flood == 6) {
                        watersystem = true;
                    }
                    if (watersystem) {
                        this.windowPos[0] = this.secondRowCount - 1 + 4;
                        this.windowPos[1] = 1;
                    } else {
                        this.windowPos[0] = 3;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] - 1;
                }
            } else if (this.windowPos[0] == 4) {
                boolean watersystem = false;
                if (flood == 6) {
                    watersystem = true;
                }
                if (watersystem) {
                    this.windowPos[0] = 3;
                    this.windowPos[1] = 0;
                } else {
                    this.windowPos[0] = this.secondRowCount - 1 + 4;
                }
            } else {
                this.windowPos[0] = this.windowPos[0] - 1;
            }
            if (this.windowPos[1] == 0) {
                if (flood == 7) {
                    int sbar1 = this.getPosition(this.windowPos[0]);
                    if (sbar1 != 255 && this.getUnitParam(sbar1, 19) == 1 && 
                    this.getUnitParam(sbar1, 20) == 0) {
                        canupdate = false;
                    }
                } else {
                    int sbar1 = this.getPosition(this.windowPos[0]);
                    if (sbar1 != 255 && this.getUnitParam(sbar1, 19) == 0 && 
                    this.getUnitParam(sbar1, 20) == 0) {
                        canupdate = false;
                    }
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] >= 4 && 
                this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    canupdate = false;
                }
            }
            if (add_e8 == this.windowPos[0] && 
            dead2 == this.windowPos[1]) {
                canupdate = false;
            }
        } while (canupdate);
    }

    public void moveCursorDown(int quickstring) {
        int add_e8 = this.windowPos[0];
        int dead2 = this.windowPos[1];
        int dead = this.battleState[2];
        int saveit = this.battleState[3];
        int flood;
        if (quickstring == 0) {
            flood = this.calcBonusFactor(dead, saveit, 1);
        } else {
            flood = this.getSystemTable(saveit, 1);
        }
        boolean canupdate = true;
        do {
            if (this.windowPos[1] == 0) {
                if (this.windowPos[0] == 3) {
                    boolean watersystem = false;
                    if (flood == 6) {
                        watersystem = true;
                    }
                    if (watersystem) {
                        this.windowPos[0] = 4;
                        this.windowPos[1] = 1;
                    } else {
                        this.windowPos[0] = 0;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] == this.secondRowCount - 1 + 4) {
                    boolean watersystem = false;
                    if (flood == 6) {
                        watersystem = true;
                    }
                    if (watersystem) {
                        this.windowPos[0] = 0;
                        this.windowPos[1] = 0;
                    } else {
                        this.windowPos[0] = 4;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                }
            }
            if (this.windowPos[1] == 0) {
                if (flood == 7) {
                    int sbar1 = this.getPosition(this.windowPos[0]);
                    if (sbar1 != 255 && this.getUnitParam(sbar1, 19) == 1 && 
                    this.getUnitParam(sbar1, 20) == 0) {
                        canupdate = false;
                    }
                } else {
                    int sbar1 = this.getPosition(this.windowPos[0]);
                    if (sbar1 != 255 && this.getUnitParam(sbar1, 19) == 0 && 
                    this.getUnitParam(sbar1, 20) == 0) {
                        canupdate = false;
                    }
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] >= 4 && 
                this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    canupdate = false;
                }
            }
            if (add_e8 == this.windowPos[0] && 
            dead2 == this.windowPos[1]) {
                canupdate = false;
            }
        } while (canupdate);
    }
}
