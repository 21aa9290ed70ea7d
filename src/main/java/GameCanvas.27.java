import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

   public static CacheLauncherApp gameController = null;
   
   public static ScriptInterpreter state = null;
   
   public int ether;
   
   public int keyState;
   
   public int keysTriggered;
   
   public boolean running;
   
   public boolean settingFlag;
   
   public boolean dirty;
   
   public boolean partyHealed;
   
   public Font font;
   
   public int unlock;
   
   public int[] epBoosts;
   
   public long elapsedTime;
   
   public int displayMode;
   
   public int stage;
   
   public Image[] boostImages;
   
   public int flipMode;
   
   public int stackDepth;
   
   public int extraFlag;
   
   public String messageText;
   
   public int[] statusValues;
   
   public int lineCount;
   
   public int[][] mapData;
   
   public int offsetX;
   
   public int closeTimer;
   
   public int timer;
   
   public boolean endFlag;
   
   public int cursor3;
   
   public int coolTimerTarget;
   
   public int coolTimer;
   
   public int enemyCheck;
   
   public int fullRecoverFlag;
   
   public boolean[] inputFlags;
   
   public int[][] downHealTable;
   
   public int[] mapValues;
   
   public int[] cursor2;
   
   public int[] battleData;
   
   public boolean bgmStopped;
   
   public int cardKey;
   
   public int currentRoom;
   
   public String[] bgmNames;
   
   public int backlightTimer;
   
   public boolean[] soundFlags;
   
   public int frameCounter;
   
   public int escapeCount;
   
   public int launchMode;
   
   public int[][] bannerTable;
   
   public int pendingIndex;
   
   public int timeCounter;
   
   public int modeIndex;
   
   public int openDelay;
   
   public boolean animating2;
   
   public boolean chapterFlag;
   
   public int lostPower;
   
   public int scrollIndex;
   
   public int[] itemIds;
   
   public int stealFailed;
   
   public boolean cancelledMenu;
   
   public Image backImage;
   
   public MediaSound[] soundEffects;
   
   public int stageFlag;
   
   public boolean charSelected;
   
   public int practiceCount;
   
   public int seIndex;
   
   public int exitFlag;
   
   public int[][] heatBlowTable;
   
   public int[][][] burningData;
   
   public int[][][] networkConfig;
   
   public String[] mapNames;
	
	   // Advances the field/menu state machine by one frame.
	   public void processBattleState() {
	      // The switch value is the sub-state set by setHpEpFull; every case that leaves its state
	      // calls setHpEpFull with the next state number, and cases that only wait simply fall to
	      // break and run again next frame.
	      switch(this.getEnemyCheck()) {
	      case 0:
	         this.resetReadFlags();
	         this.dirty = true;
	         this.inputFlags[1] = this.inputFlags[0] = false;
	         this.clearKeys();
	         state.resetState();
	         if(this.getFadeStatus() == 3) {
	            if(this.getSceneKind() == 4) {
	               this.startFade(5);
	            }else if(this.getSceneKind() == 7) {
	               this.startFade(9);
	            }else {
	               this.startFade(2);
	            }
	         }else {
	            this.startFade(2);
	         }

	         this.updateFacing();
	         this.setSubMode(4);
	         if(this.stage == 0 && state.flags[0] != 1) {
	            this.setSubMode(6);
	         }

	         this.setHpEpFull(1);
	         this.running = true;
	         break;
	      case 1:
	         state.execute();
	         this.updateView();
	         this.updateEffects();
	         // When the script can no longer continue, control passes to state 5 with sub mode 5;
	         // the skip check below still runs this frame and can reset the script again.
	         if(!state.canContinue()) {
	            this.inputFlags[1] = this.inputFlags[0] = false;
	            this.updateFacing();
	            this.setSubMode(5);
	            this.setHpEpFull(3);
	         }

	         // Skip: only on stage 0 before flag 0 is set, when the second input flag is raised
	         // and the script holds a forward jump target (65535 means none). The program counter
	         // jumps to pageIndex and the interpreter is reset as on a fresh start, so pageIndex
	         // must be cleared to 65535 to keep the skip from firing twice.
	         if(this.stage == 0 && state.flags[0] != 1 && this.inputFlags[1] && state.pageIndex != 65535 && state.pageIndex > state.pc) {
	            this.inputFlags[1] = false;
	            state.pc = state.pageIndex;
	            state.pageIndex = 65535;
	            this.stopBgm();
	            state.branchDepth = -1;
	            this.setSubMode(4);
	            this.clearEffect();
	            state.clearRegisters();
	            state.messageCount = 0;
	            state.running = true;
	            this.cursor3 = 0;
	            this.endFlag = false;
	            state.layerMask = 255;
	         }
	         break;
	      case 2:
	         if(this.getFadeStatus() == 0) {
	            this.resetReadFlags();
	            this.updateFacing();
	            this.setHpEpFull(3);
	         }
	         break;
	      case 3:
	         this.updatePlayer();
	         this.updateView();
	         this.updateEffects();
	         // Rotates the party order one place when no key is held: slot 1 moves to slot 0, slot
	         // 2 to 1, slot 3 to 2, and the old leader goes to the last filled slot. With slots
	         // A,B,C,D the result is B,C,D,A; with A,B,C and slot 3 empty (255) it is B,C,A.
	         if(this.keyState == 0 && this.inputFlags[1] && this.getPosition(2) != 255) {
	            int i = this.getPosition(0);
	            if(this.getPosition(1) != 255) {
	               this.setPosition(0, this.getPosition(1));
	            }

	            if(this.getPosition(2) != 255) {
	               this.setPosition(1, this.getPosition(2));
	            }else {
	               this.setPosition(1, i);
	            }

	            if(this.getPosition(3) != 255) {
	               this.setPosition(2, this.getPosition(3));
	               this.setPosition(3, i);
	            }else {
	               this.setPosition(2, i);
	            }

	            // Parameter 20 marks the unit standing in slot 3; it is cleared on all four slots
	            // first so exactly one unit, or none, keeps the mark after the reorder.
	            for(int slot = 0; slot < 4; ++slot) {
	               this.setUnitParam(slot, 20, 0);
	            }

	            if(this.getPosition(3) != 255) {
	               this.setUnitParam(this.getPosition(3), 20, 1);
	            }

	            this.setFrameOffset(this.getPosition(0));
	            this.running = true;
	            this.inputFlags[1] = false;
	         }

	         // Leaving the field is only possible once coolTimer has reached its target and
	         // fullRecoverFlag matches the enemy check; the cancel input opens the menu path
	         // (state 6), otherwise an expired openDelay may start the title path (state 4).
	         if(this.coolTimer == this.coolTimerTarget && this.fullRecoverFlag == this.enemyCheck) {
	            if(this.inputFlags[0]) {
	               this.scrollIndex = 0;
	               this.lostPower = 255;
	               this.stopDownload();
	               this.clearKeys();
	               this.inputFlags[0] = false;
	               this.startFade(1);
	               this.setHpEpFull(6);
	               return;
	            }

	            if(this.openDelay <= 0) {
	               this.frameCounter = 255;
	               this.updateOpenRange();
	               if(this.animating2) {
	                  this.scrollIndex = 0;
	                  this.lostPower = 255;
	                  this.stopDownload();
	                  this.setSubMode(4);
	                  this.stopAllSound();
	                  this.playSe(3);
	                  this.startTitle();
	                  this.setHpEpFull(4);
	                  return;
	               }
	            }
	         }
	         break;
	      case 4:
	         this.running = true;
	         // stageFlag 2 counts unlock down by 2 each frame; on reaching zero it is clamped and
	         // the script resumes in state 1. Any other stageFlag counts up, by 2 for flag 1 and
	         // by 10 otherwise, so the rise from 0 to 100 takes 50 or 10 frames.
	         if(this.stageFlag == 2) {
	            this.unlock -= 2;
	            if(this.unlock < 0) {
	               this.unlock = 0;
	               this.finishUnlock();
	               this.stageFlag = 0;
	               state.running = true;
	               this.setHpEpFull(1);
	               return;
	            }
	            break;
	         }

	         if(this.stageFlag == 1) {
	            this.unlock += 2;
	         }else {
	            this.unlock += 10;
	         }

	         // unlock is clamped to 100 before the fade so the next frame in state 5 sees the
	         // final value.
	         if(this.unlock >= 100) {
	            this.unlock = 100;
	            this.setFadeState(1, 64);
	            this.setHpEpFull(5);
	            return;
	         }
	         break;
	      case 5:
	         if(this.getFadeStatus() == 3) {
	            this.finishUnlock();
	            // stageFlag 1 returns to the script; any other value leaves for menu index 2.
	            if(this.stageFlag == 1) {
	               this.stageFlag = 0;
	               state.running = true;
	               this.setHpEpFull(1);
	               return;
	            }

	            this.setMenuIndex(2);
	            return;
	         }
	         break;
	      case 6:
	         if(this.getFadeStatus() == 3) {
	            this.setSubMode(7);
	            this.startFade(6);
	            this.clearKeys();
	            // battleData fields as used here: [0] direction flag of the menu transition, [1]
	            // input delay in frames, [2] state the menu came from, [3] previous menu kind, [4]
	            // chosen action or item, [5] chosen unit, [6] chosen skill or slot, [13] use
	            // animation counter, [16] message timer.
	            this.battleData[0] = 0;
	            this.battleData[1] = 8;
	            this.battleData[2] = 255;
	            this.cursor2[1] = this.cursor2[0] = 0;
	            this.setHpEpFull(7);
	         }
	         break;
	      case 7:
	         // Each menu ignores input for battleData[1] frames (8 when set here) and keeps
	         // clearing the cancel flag meanwhile, so a held key from the previous screen cannot
	         // act at once.
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            this.battleData[1] = 0;
	            // Bits 1 and 2 of the key state move the cursor back and forward; only when
	            // neither is held or triggered are confirm (mask 4112) and cancel examined.
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     // Top menu entries 0 to 8 map to the next state; entries 1 and 7 are
	                     // refused with sound 5 while chapterFlag or extraFlag is not set, and
	                     // entry 4 starts a two step party swap with no unit picked yet (255).
	                     if(this.cursor2[0] == 0) {
	                        this.playSe(0);
	                        this.buildList(0, 0);
	                        this.setHpEpFull(8);
	                     }else if(this.cursor2[0] == 1) {
	                        if(!this.chapterFlag) {
	                           this.playSe(5);
	                           return;
	                        }

	                        this.playSe(0);
	                        this.battleData[4] = 9;
	                        this.setHpEpFull(14);
	                     }else if(this.cursor2[0] == 2) {
	                        this.playSe(0);
	                        this.battleData[4] = 13;
	                        this.setHpEpFull(14);
	                     }else if(this.cursor2[0] == 3) {
	                        this.playSe(0);
	                        this.battleData[4] = 18;
	                        this.setHpEpFull(14);
	                     }else if(this.cursor2[0] == 4) {
	                        this.playSe(0);
	                        this.battleData[4] = 17;
	                        this.battleData[5] = 255;
	                        this.setHpEpFull(14);
	                     }else if(this.cursor2[0] == 5) {
	                        this.playSe(0);
	                        this.setHpEpFull(20);
	                     }else if(this.cursor2[0] == 6) {
	                        this.playSe(0);
	                        this.setHpEpFull(22);
	                     }else if(this.cursor2[0] == 7) {
	                        if(this.extraFlag != 1) {
	                           this.playSe(5);
	                           return;
	                        }

	                        this.playSe(0);
	                        this.setHpEpFull(26);
	                     }else if(this.cursor2[0] == 8) {
	                        this.playSe(0);
	                        this.exitFlag = 1;
	                        this.setFadeState(1, 32);
	                        this.setHpEpFull(31);
	                     }

	                     // The menu timing and cursor are reset after every entry, even when the
	                     // entry moved to state 8 or 31.
	                     this.battleData[0] = 0;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 7;
	                     this.battleData[3] = 7;
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                  }else if(this.inputFlags[0]) {
	                     this.cancelledMenu = true;
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.startFade(1);
	                     this.setHpEpFull(29);
	                  }
	               }else {
	                  this.moveCursorForward(9, 9);
	               }
	            }else {
	               this.backlightOn(9, 9);
	            }
	         }
	         break;
	      case 8:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     // stealFailed is used as the number of entries in the current list; an
	                     // empty list refuses confirm.
	                     if(this.stealFailed <= 0) {
	                        this.playSe(5);
	                        return;
	                     }

	                     if(this.itemIds[this.cursor2[0]] != 255) {
	                        // An item whose system flags include bit 4 or bit 1 can be chosen here
	                        // only if bit 2 is also set.
	                        if((this.getSystemTable(this.itemIds[this.cursor2[0]], 2) & 4) != 0 || (this.getSystemTable(this.itemIds[this.cursor2[0]], 2) & 1) != 0) {
	                           if((this.getSystemTable(this.itemIds[this.cursor2[0]], 2) & 2) == 0) {
	                              this.playSe(5);
	                              return;
	                           }
	                        }

	                        this.playSe(0);
	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 8;
	                        this.battleData[3] = 8;
	                        this.battleData[4] = this.itemIds[this.cursor2[0]];
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setHpEpFull(14);
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 8;
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                     this.setHpEpFull(7);
	                  }
	               }else {
	                  this.moveCursorForward(10, this.stealFailed);
	               }
	            }else {
	               this.backlightOn(10, this.stealFailed);
	            }
	         }
	         break;
	      case 9:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     if(this.stealFailed == 0) {
	                        this.playSe(5);
	                        return;
	                     }

	                     int i = this.itemIds[this.cursor2[0]];
	                     // A skill with flag bit 1 but not bit 2 is refused. A skill is usable
	                     // only when its cost (param 0) does not exceed the unit's parameter 4;
	                     // otherwise state 10 shows a message for up to 40 frames.
	                     if((this.getSkillParam(this.battleData[5], i, 7) & 1) != 0 && (this.getSkillParam(this.battleData[5], i, 7) & 2) == 0) {
	                        this.playSe(5);
	                        return;
	                     }

	                     if(this.getSkillParam(this.battleData[5], i, 0) <= this.getUnitParam(this.battleData[5], 4)) {
	                        this.playSe(0);
	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 9;
	                        this.battleData[3] = 9;
	                        this.battleData[6] = this.itemIds[this.cursor2[0]];
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setHpEpFull(14);
	                     }else if(this.getSkillParam(this.battleData[5], i, 0) > this.getUnitParam(this.battleData[5], 4)) {
	                        this.battleData[16] = 0;
	                        this.setHpEpFull(10);
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 9;

	                     // On cancel, the cursor is put back on the slot of the unit the list
	                     // belonged to so the unit select screen resumes there.
	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorForward(10, this.stealFailed);
	               }
	            }else {
	               this.backlightOn(10, this.stealFailed);
	            }
	         }
	         break;
	      case 10:
	         ++this.battleData[16];
	         // The message closes after 40 frames or on a confirm key, whichever comes first.
	         if(this.battleData[16] >= 40 || (this.keyState & 4112) != 0) {
	            this.setHpEpFull(9);
	         }
	         break;
	      case 11:
	      case 12:
	         ++this.battleData[16];
	         if(this.battleData[16] >= 40 || (this.keyState & 4112) != 0) {
	            this.setHpEpFull(14);
	         }
	         break;
	      case 13:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 13;

	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorForward(6, 6);
	               }
	            }else {
	               this.backlightOn(6, 6);
	            }
	         }
	         break;
	      case 14:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            // During the input delay an empty slot (255) under the cursor is skipped by
	            // stepping forward modulo 4, so the cursor settles on a filled slot.
	            if(this.getPosition(this.cursor2[0]) == 255) {
	               this.cursor2[0] = (this.cursor2[0] + 1) % 4;
	            }

	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playSe(0);
	                     // battleData[3] tells why units are being selected: 8 to use an item, 9
	                     // to use a skill, 7 for a top menu action that needs a unit.
	                     if(this.battleData[3] == 8) {
	                        // When the target check fails, a refusal message is shown in state 12
	                        // (items) or state 11 (skills) instead of using the item or skill.
	                        if(!this.isNetworkBlocked(this.getPosition(this.cursor2[0]), this.battleData[4])) {
	                           this.battleData[16] = 0;
	                           this.setHpEpFull(12);
	                           return;
	                        }

	                        this.battleData[13] = 0;
	                        this.beginItemUse(this.battleData[4], this.getPosition(this.cursor2[0]));
	                        this.setHpEpFull(15);
	                        return;
	                     }

	                     if(this.battleData[3] == 9) {
	                        if(!this.isBurningBlocked(this.getPosition(this.cursor2[0]), this.battleData[5], this.battleData[6])) {
	                           this.battleData[16] = 0;
	                           this.setHpEpFull(11);
	                           return;
	                        }

	                        this.battleData[13] = 0;
	                        this.beginSkillUse(this.battleData[5], this.battleData[6], this.getPosition(this.cursor2[0]));
	                        this.setHpEpFull(16);
	                        return;
	                     }

	                     if(this.battleData[3] == 7) {
	                        if(this.battleData[4] == 17) {
	                           // Swap needs two picks: the first confirm stores the cursor slot in
	                           // battleData[5], the second exchanges the two slots and clears it
	                           // back to 255.
	                           if(this.battleData[5] == 255) {
	                              this.battleData[5] = this.cursor2[0];
	                              return;
	                           }

	                           int swapped = this.getPosition(this.battleData[5]);
	                           this.setPosition(this.battleData[5], this.getPosition(this.cursor2[0]));
	                           this.setPosition(this.cursor2[0], swapped);

	                           // Marks are rebuilt after the swap because the unit in slot 3 may
	                           // have changed.
	                           for(int slot = 0; slot < 4; ++slot) {
	                              this.setUnitParam(slot, 20, 0);
	                           }

	                           if(this.getPosition(3) != 255) {
	                              this.setUnitParam(this.getPosition(3), 20, 1);
	                           }

	                           if(this.getPosition(0) != 255) {
	                              this.setFrameOffset(this.getPosition(0));
	                           }

	                           this.battleData[5] = 255;
	                           return;
	                        }

	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.battleData[3] = 14;
	                        this.battleData[5] = this.getPosition(this.cursor2[0]);
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        // battleData[4] holds the target state (9 skills, 13 status, 18
	                        // equipment), so it is used directly as the next state number.
	                        this.setHpEpFull(this.battleData[4]);
	                        if(this.battleData[4] == 9) {
	                           this.buildList(4, this.battleData[5]);
	                           return;
	                        }

	                        if(this.battleData[4] == 13) {
	                           this.buildList(5, this.battleData[5]);
	                           return;
	                        }
	                     }
	                     break;
	                  }

	                  if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 14;
	                     if(this.battleData[3] == 7) {
	                        if(this.battleData[4] == 9) {
	                           this.cursor2[0] = 1;
	                        }else if(this.battleData[4] == 13) {
	                           this.cursor2[0] = 2;
	                        }else if(this.battleData[4] == 18) {
	                           this.cursor2[0] = 3;
	                        }else if(this.battleData[4] == 17) {
	                           this.cursor2[0] = 4;
	                        }
	                     }else if(this.battleData[3] == 9) {
	                        this.buildList(4, this.battleData[5]);
	                        this.battleData[0] = 1;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setHpEpFull(9);
	                     }else if(this.battleData[3] == 8) {
	                        this.buildList(0, 0);
	                        this.battleData[0] = 1;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.battleData[11] = 0;
	                        this.setHpEpFull(8);
	                     }else {
	                        this.cursor2[0] = 0;
	                     }

	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(this.battleData[3]);
	                     return;
	                  }
	                  break;
	               }

	               // Cursor movement repeats until it lands on a filled slot; when the item or
	               // skill targets everything (type 5 or 3) the cursor does not move, since no
	               // single target is chosen. This loop would not end if the cursor stays on an
	               // empty slot.
	               do {
	                  if(this.battleData[3] == 8) {
	                     if(this.getSystemTable(this.battleData[4], 1) != 5) {
	                        this.moveCursorForward(4, 4);
	                     }
	                  }else if(this.battleData[3] == 9) {
	                     if(this.getSkillParam(this.battleData[5], this.battleData[6], 1) != 3) {
	                        this.moveCursorForward(4, 4);
	                     }
	                  }else {
	                     this.moveCursorForward(4, 4);
	                  }
	               }while(this.getPosition(this.cursor2[0]) == 255);

	               return;
	            }

	            do {
	               if(this.battleData[3] == 8) {
	                  if(this.getSystemTable(this.battleData[4], 1) != 5) {
	                     this.backlightOn(4, 4);
	                  }
	               }else if(this.battleData[3] == 9) {
	                  if(this.getSkillParam(this.battleData[5], this.battleData[6], 1) != 3) {
	                     this.backlightOn(4, 4);
	                  }
	               }else {
	                  this.backlightOn(4, 4);
	               }
	            }while(this.getPosition(this.cursor2[0]) == 255);

	            return;
	         }
	         break;
	      case 15:
	         ++this.battleData[13];
	         if(this.battleData[13] > 16) {
	            // The item takes effect after more than 16 frames of animation; when its count
	            // drops below 1 the list is rebuilt and the item list is shown again.
	            this.applyItem(this.battleData[4], this.getPosition(this.cursor2[0]));
	            this.changeItemCount(this.battleData[4], 1);
	            if(this.bannerTable[this.battleData[4]][0] < 1) {
	               this.buildList(0, 0);
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 14;
	               this.cursor2[1] = this.cursor2[0] = 0;
	               this.battleData[13] = 0;
	               this.setHpEpFull(this.battleData[3]);
	               return;
	            }

	            this.battleData[13] = 0;
	            this.setHpEpFull(14);
	         }
	         break;
	      case 16:
	         ++this.battleData[13];
	         if(this.battleData[13] > 16) {
	            this.useEther(this.battleData[5], this.battleData[6], this.getPosition(this.cursor2[0]));
	            // After paying the cost, the same skill can be used again only if parameter 4
	            // still covers its cost; otherwise control returns to the skill list.
	            this.consumeSkillCost(this.battleData[5], this.getSkillParam(this.battleData[5], this.battleData[6], 0));
	            if(this.getUnitParam(this.battleData[5], 4) >= this.getSkillParam(this.battleData[5], this.battleData[6], 0)) {
	               this.battleData[13] = 0;
	               this.setHpEpFull(14);
	               return;
	            }

	            this.buildList(4, this.battleData[5]);
	            this.battleData[0] = 1;
	            this.battleData[1] = 8;
	            this.battleData[2] = 14;
	            this.battleData[3] = 14;
	            this.cursor2[1] = this.cursor2[0] = 0;
	            this.battleData[13] = 0;
	            this.setHpEpFull(9);
	         }
	         break;
	      case 17:
	         break;
	      case 18:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            // The list is refreshed once, on the frame when the delay reaches 7.
	            if(this.battleData[1] == 7) {
	               this.refreshList();
	            }

	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playSe(0);
	                     if(this.cursor2[0] == 0) {
	                        this.buildList(1, this.battleData[5]);
	                     }else {
	                        this.buildList(2, this.battleData[5]);
	                     }

	                     this.battleData[0] = 0;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 18;
	                     this.battleData[3] = 18;
	                     this.battleData[6] = this.cursor2[0];
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                     this.resetScroll();
	                     this.setHpEpFull(19);
	                  }else if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 18;

	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorForward(2, 2);
	               }
	            }else {
	               this.backlightOn(2, 2);
	            }
	         }
	         break;
	      case 19:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playSe(0);
	                     if(this.stealFailed != 0) {
	                        // Equipment slot index is the chosen category plus 21.
	                        this.setEquipment(this.battleData[5], this.battleData[6] + 21, this.itemIds[this.cursor2[0]]);
	                        this.refreshList();
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 19;
	                     this.cursor2[0] = this.battleData[6];
	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(18);
	                     this.battleData[3] = 14;
	                  }
	               }else if(this.stealFailed != 0) {
	                  this.moveCursorForward(10, this.stealFailed);
	                  this.resetScroll();
	               }
	            }else if(this.stealFailed != 0) {
	               this.backlightOn(10, this.stealFailed);
	               this.resetScroll();
	            }
	         }
	         break;
	      case 20:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playSe(0);
	                     if(this.cursor2[0] == 0) {
	                        // Option 0 cycles 2, 1, 0 downward with wrap; other options flip
	                        // between 0 and 1. Settings are saved after every change.
	                        if(this.epBoosts[0] == 0) {
	                           this.epBoosts[0] = 2;
	                        }else {
	                           --this.epBoosts[0];
	                        }
	                     }else if(this.getWaitTimer(this.cursor2[0]) == 1) {
	                        this.epBoosts[this.cursor2[0]] = 0;
	                     }else {
	                        this.epBoosts[this.cursor2[0]] = 1;
	                     }

	                     if(this.cursor2[0] == 3) {
	                        if(this.getWaitTimer(3) == 0) {
	                           this.setOptionFlag(false);
	                        }else {
	                           this.setOptionFlag(true);
	                        }
	                     }else if(this.cursor2[0] == 0) {
	                        // Sound option 0 stops all sound; any other value starts playback or
	                        // resumes BGM depending on whether BGM is already playing.
	                        if(this.getWaitTimer(0) == 0) {
	                           this.stopAllSound();
	                        }else if(this.getWaitTimer(0) == 1) {
	                           if(!this.isBgmPlaying()) {
	                              this.startPlayback();
	                           }else {
	                              this.resumeBgm();
	                           }
	                        }else if(!this.isBgmPlaying()) {
	                           this.startPlayback();
	                        }else {
	                           this.resumeBgm();
	                        }
	                     }

	                     this.saveParty();
	                  }else if(this.inputFlags[0]) {
	                     this.playSe(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 20;
	                     this.cursor2[0] = 5;
	                     this.cursor2[1] = 0;
	                     this.setHpEpFull(7);
	                  }
	               }else {
	                  this.moveCursorForward(4, 4);
	               }
	            }else {
	               this.backlightOn(4, 4);
	            }
	         }
	         break;
	      case 21:
	      default:
	         break;
	      case 22:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            // In a yes/no prompt both cursor keys toggle cursor2[1] between 0 (yes) and 1
	            // (no).
	            if((this.keyState & 1) != 0 || (this.keysTriggered & 1) != 0 || (this.keyState & 2) != 0 || (this.keysTriggered & 2) != 0) {
	               this.playSe(2);
	               this.cursor2[1] = (this.cursor2[1] + 1) % 2;
	               return;
	            }

	            if((this.keyState & 4112) != 0) {
	               this.playSe(0);
	               if(this.cursor2[1] != 0) {
	                  this.inputFlags[0] = false;
	                  this.battleData[0] = 1;
	                  this.battleData[1] = 8;
	                  this.battleData[2] = 22;
	                  this.cursor2[0] = 6;
	                  this.cursor2[1] = 0;
	                  this.setHpEpFull(7);
	               }else {
	                  this.battleData[16] = 0;
	                  this.setHpEpFull(23);
	               }
	            }else if(this.inputFlags[0]) {
	               this.playSe(1);
	               this.inputFlags[0] = false;
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 22;
	               this.cursor2[0] = 6;
	               this.cursor2[1] = 0;
	               this.setHpEpFull(7);
	            }
	         }
	         break;
	      case 23:
	         // The first frame only sets the flag and returns so the screen can draw the message
	         // before the blocking save in the next frame.
	         if(this.battleData[16] == 0) {
	            this.battleData[16] = 1;
	            return;
	         }

	         this.battleData[16] = 0;
	         this.sendSaveData();
	         this.inputFlags[0] = false;
	         this.setHpEpFull(24);
	         break;
	      case 24:
	         ++this.battleData[16];
	         // The result message stays up to 60 frames or until confirm or cancel; afterwards
	         // extraFlag is set to 1, which unlocks top menu entry 7.
	         if(this.battleData[16] < 60 && (this.keyState & 4112) == 0 && !this.inputFlags[0]) {
	            break;
	         }

	         this.inputFlags[0] = false;
	         this.extraFlag = 1;
	         this.saveParty();
	         this.battleData[16] = 0;
	         this.setHpEpFull(22);
	         break;
	      case 26:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) != 0 || (this.keysTriggered & 1) != 0 || (this.keyState & 2) != 0 || (this.keysTriggered & 2) != 0) {
	               this.playSe(2);
	               this.cursor2[1] = (this.cursor2[1] + 1) % 2;
	               return;
	            }

	            if((this.keyState & 4112) != 0) {
	               this.playSe(0);
	               if(this.cursor2[1] != 0) {
	                  this.inputFlags[0] = false;
	                  this.battleData[0] = 1;
	                  this.battleData[1] = 8;
	                  this.battleData[2] = 26;
	                  this.cursor2[0] = 7;
	                  this.cursor2[1] = 0;
	                  this.setHpEpFull(7);
	               }else {
	                  this.battleData[16] = 0;
	                  this.setHpEpFull(27);
	               }
	            }else if(this.inputFlags[0]) {
	               this.playSe(1);
	               this.inputFlags[0] = false;
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 26;
	               this.cursor2[0] = 7;
	               this.cursor2[1] = 0;
	               this.setHpEpFull(7);
	            }
	         }
	         break;
	      case 27:
	         // As in state 23, one frame is left to draw the message before data is cleared.
	         if(this.battleData[16] == 0) {
	            this.battleData[16] = 1;
	            return;
	         }

	         this.battleData[16] = 0;
	         this.clearData();
	         this.setHpEpFull(28);
	         break;
	      case 28:
	         ++this.battleData[16];
	         if(this.battleData[16] >= 60 || (this.keyState & 4112) != 0) {
	            this.clearKeys();
	            this.startFade(1);
	            this.setHpEpFull(30);
	         }
	         break;
	      case 29:
	         if(this.getFadeStatus() == 3) {
	            this.setSubMode(5);
	            this.startFade(0);
	            this.setHpEpFull(2);
	            this.running = true;
	         }
	         break;
	      case 30:
	         if(this.getFadeStatus() == 3) {
	            this.dirty = false;
	            // The garbage collector is run before the next menu is loaded, once the fade is
	            // complete.
	            System.gc();
	            this.setMenuIndex(6);
	         }
	         break;
	      case 31:
	         if(this.getFadeStatus() == 3) {
	            this.dirty = false;
	            System.gc();
	            this.practiceCount = 0;
	            this.seIndex = 0;
	            this.cursor2[0] = 0;
	            // cursor2[1] starts at -1 for the menu opened at index 16.
	            this.cursor2[1] = -1;
	            this.setMenuIndex(16);
	         }
	      }

	   }
	
}
