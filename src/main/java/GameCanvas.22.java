import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener
{
   public static ScriptInterpreter state = null;
   public static boolean suspended = false;
   public int ether;
   public int keyState;
   public int keysTriggered;
   public int selectedStat;
   public int suitIndex;
   public boolean running;
   public boolean fillMode;
   public boolean skipTurn;
   public boolean inBattle;
   public boolean cardKeyFlag;
   public boolean partyHealed;
   public int logoFrame;
   public int clawCount;
   public int posCount;
   public int shakeX;
   public int shakeY;
   public long elapsedTicks;
   public long elapsedTime;
   public int softKeyState;
   public int menuIndex;
   public Image[] boostImages;
   public byte[] rawData;
   public int flipMode;
   public int[] selfStats;
   public long messageTime;
   public String textureName;
   public int[] valueTable;
   public int[] resultValues;
   public int lineCount;
   public int[][] codeTable;
   public Image[] kickImages;
   public int timer;
   public int coolTimer;
   public int enemyCheck;
   public int fullRecoverFlag;
   public boolean[] softKeys;
   public int[][] ghostList;
   public int[][] onTable;
   public Image[] armorImages;
   public Image overlayImage;
   public int remainingActors;
   public int[] mapData;
   public int rotation;
   public int scrollY;
   public int memberCount;
   public int[] windowPos;
   public int[] battleState;
   public boolean[] flags;
   public boolean animating;
   public int cardKey;
   public int[] frameGuard;
   public int actionCount;
   public String[] itemNames;
   public int[][] eventTable;
   public int backlightOn;
   public Image[] itemImages;
   public boolean[] soundFlags;
   public boolean[] smallFlags;
   public int frameCounter;
   public int[][] refreshTable;
   public int requestMode;
   public int[] queueOrder;
   public int cursorIndex2;
   public int powerStrike;
   public int escapeCount;
   public int vibrateMode;
   public int[][] vanishTable;
   public int neutralEtherAttack;
   public int areaIndex;
   public int stepCount;
   public int queueSize;
   public int openCount;
   public boolean jumpFlag;
   public boolean chapterFlag;
   public int dxStage;
   public String[] backLabels;
   public boolean sceneFlag;
   public int[][] grenadeTable;
   public AudioPresenter sePlayer;
   public AudioPresenter bgmPlayer;
   public PrimitiveArray primitiveArray;
   public int inputDelay;
   public int[][] timerTable;
   public int seIndex;
   public int[] choiceValues;
   public int[][][] nextChapterData;
   public int[][][] burningData;
   public int[] attackCounts;
   public int[][][] networkConfig;
   public String[] bgmNames;
   public int[][][] systemTable;
   public int[][] safetyLevels = new int[8][];

   // Advances the battle state machine by one frame.
   public void runStep()
   {
      // Both buffer resets come before the switch, so the setFlag calls made by the current state
      // are the only ones that count for this frame.
      restoreSetFlags();
      clearFlagsBuffer();
      switch(getEnemyCheck()) {
         case 0:
            resetReadFlags();
            stopDownload();
            inBattle = true;
            resetUnitTurns();
            resetQueue();
            resetView();
            setHpEpFull(1);
            startFade(0);
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 1:
            if (getFadeStatus() == 0)
            {
               setHpEpFull(2);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 2:
            rebuildQueue();
            actionCount = 0;
            for (int i = 0; i < 4; i++)
            {
               frameGuard[i] = 0;
            }
            battleState[0] = battleState[1] = 0;
            // Actors numbered 0..3 go to command input (state 3). Higher numbers go to the enemy
            // turn (state 27), which uses getLevel(0) - 4 as its side-relative index.
            if (getLevel(0) <= 3)
            {
               setHpEpFull(3);
            }
            else
            {
               setHpEpFull(27);
            }
            break;
         case 3:
            // A unit with status 19 loses its turn. Its timers still tick and the queue moves on
            // through state 11.
            if (hasStatus(getLevel(0), 19))
            {
               tickTimers(getLevel(0));
               setHpEpFull(11);
               break;
            }
            // Status 22 makes the unit act on its own through decideAllyAction. It always pays the
            // cost-2 HP step and 10 meter.
            if (hasStatus(getLevel(0), 22))
            {
               setFlag(0);
               setFlag(3);
               setFlag(4);
               decideAllyAction();
               setTargetLevel(getLevel(0));
               addExperience(10);
               reduceHp(getLevel(0), 2);
               // windowPos[0] equal to 0 after decideAllyAction takes the attack path through
               // state 46. battleState[15] starts at 0 when the chosen member's frameGuard is 2,
               // and at 1 otherwise. Any other choice shakes the screen through state 44.
               if (windowPos[0] == 0)
               {
                  if (frameGuard[windowPos[1]] == 2)
                  {
                     battleState[15] = 0;
                  }
                  else
                  {
                     battleState[15] = 1;
                  }
                  setHpEpFull(46);
                  break;
               }
               startDownload(30);
               setHpEpFull(44);
               break;
            }
            softKeys[0] = false;
            // Selection restarts at member 0. If that member has stat 34 set, adjustSelection
            // moves the cursor off it.
            windowPos[1] = 0;
            if (getStat(windowPos[1], 34) != 0)
            {
               adjustSelection();
            }
            setTargetLevel(getLevel(0));
            buildUnitMenu(getLevel(0));
            updateSlots();
            if (!flags[0])
            {
               setSoftKeys(0);
            }
            vibrateMode = 0;
            setHpEpFull(4);
            setFlag(0);
            setFlag(3);
            setFlag(4);
            break;
         case 4:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            updateScene2();
            setFlag(0);
            setFlag(2);
            setFlag(4);
            break;
         case 5:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[0] = calcAttackDamage(getLevel(0), windowPos[1]);
            battleState[1] = 0;
            // Values below 16 are the plain attack path, which resolves against windowPos[1]
            // alone.
            if (powerStrike >= 16)
            {
               addExperience(20);
               battleState[15] = 1;
               setHpEpFull(6);
               // powerStrike values of 16 and up are enemy entries, and powerStrike - 16 is their
               // index. For example, 18 reads entry 2. Kinds 2, 3, 6, 7, 12 and 15 turn the attack
               // into an all-target hit.
               int enemyKind = getEnemyData(getLevel(0), powerStrike - 16, 11);
               if (enemyKind == 2 || enemyKind == 3 || enemyKind == 6 || enemyKind == 7 || enemyKind == 12 || enemyKind == 15)
               {
                  // 65535 in battleState[0] marks a hit on every target rather than a damage
                  // figure. States 9, 10, 29/31, 41, 43 and 45 test for it to choose
                  // updateAllStats, the party-wide status roll or checkBattleOver.
                  battleState[0] = 65535;
                  setAreaAttack(getLevel(0));
               }
            }
            else
            {
               addExperience(10);
               // frameGuard equal to 2 starts the two-phase animation in state 8 at phase 0, so it
               // plays twice. Any other value starts at phase 1 and plays once.
               if (frameGuard[windowPos[1]] == 2)
               {
                  battleState[15] = 0;
               }
               else
               {
                  battleState[15] = 1;
               }
               setHpEpFull(8);
            }
            setFlag(2);
            setFlag(0);
            setFlag(4);
            break;
         case 6:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // The windup runs 32 frames before the hit resolves in state 7.
            if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               battleState[15] = 0;
               setHpEpFull(7);
            }
            setFlag(2);
            setFlag(0);
            setFlag(4);
            break;
         case 7:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // The enemy windup length comes from lookupSpace for the enemy entry, so it varies per
            // enemy and is not fixed like the 32 frames in state 6.
            if (battleState[1] >= lookupSpace(getLevel(0), powerStrike - 16))
            {
               battleState[1] = 0;
               battleState[15] = 0;
               setHpEpFull(9);
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 8:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // updateZeta fires on the first frame of each 5-frame phase. For unit 3 using
            // powerStrike 2 or 3, it also fires on every frame from the second on. Two phases take
            // 10 frames, so the path from phase 0 is 10 frames and the path from phase 1 is 5
            // frames.
            if (battleState[1] == 1)
            {
               updateZeta();
            }
            if (battleState[1] >= 2 && getLevel(0) == 3 && (powerStrike == 2 || powerStrike == 3))
            {
               updateZeta();
            }
            if (battleState[1] >= 5)
            {
               battleState[1] = 0;
               battleState[15]++;
               if (battleState[15] >= 2)
               {
                  battleState[15] = 0;
                  setHpEpFull(9);
               }
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 9:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            // The counter advances by 2 per frame while under 16, then by 1 until it reaches 32.
            // From 0 that is 8 frames to reach 16, then 16 more to reach 32, so the result lands
            // on the 24th frame. Values 17 to 31 fall through with nothing but animation.
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] >= 32
                    && battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               // Party members are addressed as member + 4 for status checks, while member indexes
               // windowPos, pending events and card keys directly.
               int member = windowPos[1];
               // There is a 15% chance per resolution (a roll under 15 on 0..99) that status 22 is
               // lifted from the member who was hit.
               if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
               {
                  clearStatus(member + 4, 22);
               }
               // A counter spawn starts only when the member has no status 19, no animation is
               // running, and the member has both a pending event and a card key.
               if (!hasStatus(member + 4, 19) && !animating && hasPendingEvent(member) && hasCardKey(member))
               {
                  playSe(4);
                  startSpawn(member);
                  setFlag(3);
               }
               if (powerStrike >= 16)
               {
                  applyTurnEnd(getLevel(0));
                  // The bonus for an enemy action is computed from the enemy entry. Units with
                  // param 23 equal to 2 also get a flat bonus of 10 on top of it.
                  addComputedBonus(getLevel(0), powerStrike - 16, 0);
                  if (getUnitParam(getLevel(0), 23) == 2)
                  {
                     addBonus(getLevel(0), 10);
                  }
                  if (checkVictory())
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(10);
                  }
                  else if (randomRange(0, 99) < 30 && getStat(windowPos[1], 0) >= 0 && getStat(windowPos[1], 0) <= 3
                          && getEnemyData(getLevel(0), powerStrike - 16, 5) == 19)
                  {
                     battleState[1] = 0;
                     battleState[4] = windowPos[1] + 4;
                     battleState[8] = 52;
                     setHpEpFull(42);
                  }
                  else if (battleState[0] == 65535
                          && getEnemyData(getLevel(0), powerStrike - 16, 5) == 22)
                  {
                     // Effect 22 from an all-target hit gives each living member (stat 34 equal to
                     // 0) its own 30% roll. battleState[4 + j] holds the per-member hit flag, so
                     // indexes 4 to 4 + memberCount - 1 must stay free for it.
                     battleState[1] = 0;
                     battleState[4] = 0;
                     int count = 0;
                     for (int j = 0; j < memberCount; j++)
                     {
                        if (getStat(j, 34) == 0 && randomRange(0, 99) < 30)
                        {
                           battleState[4 + j] = 1;
                           count++;
                        }
                     }
                     if (count != 0)
                     {
                        // Code 40 tells state 42 to apply status 22 to every flagged member. If no
                        // member was flagged, the turn ends the usual way.
                        battleState[8] = 40;
                        setHpEpFull(42);
                     }
                     else if (hasStatus(getLevel(0), 17))
                     {
                        // Status 17 deals a fifth of unit param 3 (integer division) through state
                        // 30. For example, 47 gives 9 and anything under 5 gives 0. windowPos[1]
                        // is pointed at the acting unit so the later states read it as the target.
                        battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                        battleState[1] = 0;
                        windowPos[1] = getLevel(0);
                        setHpEpFull(30);
                     }
                     else
                     {
                        tickTimers(getLevel(0));
                        setHpEpFull(11);
                     }
                  }
                  else if (hasStatus(getLevel(0), 17))
                  {
                     battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getLevel(0);
                     setHpEpFull(30);
                  }
                  else
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else if (cursorIndex2 < 1 && backlightOn < 1)
               {
                  applyTurnEnd(getLevel(0));
                  if (getUnitParam(getLevel(0), 23) == 2)
                  {
                     addBonus(getLevel(0), 10);
                  }
                  if (checkVictory())
                  {
                     setHpEpFull(10);
                  }
                  else if (hasStatus(getLevel(0), 17))
                  {
                     battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getLevel(0);
                     setHpEpFull(30);
                  }
                  else
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else
               {
                  setHpEpFull(4);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 10:
            // The defeat sound plays on frame 1, and the follow-up runs on frame 17.
            battleState[1]++;
            if (battleState[1] == 1)
            {
               playSe(11);
            }
            if (battleState[1] > 16)
            {
               onEnemyDefeated();
               // An effect-22 all-target hit that defeats an enemy still makes its party-wide
               // status roll here, using the same logic as state 9.
               if (shouldLeaveBattle())
               {
                  setSoftKeys(4);
                  startFade(1);
                  setHpEpFull(39);
               }
               else if (battleState[0] == 65535 && powerStrike >= 16 && getEnemyData(getLevel(0), powerStrike - 16, 5) == 22)
               {
                  battleState[1] = 0;
                  battleState[4] = 0;
                  int count = 0;
                  for (int j = 0; j < memberCount; j++)
                  {
                     if (getStat(j, 34) == 0 && randomRange(0, 99) < 30)
                     {
                        battleState[4 + j] = 1;
                        count++;
                     }
                  }
                  if (count != 0)
                  {
                     battleState[8] = 40;
                     setHpEpFull(42);
                  }
                  else if (hasStatus(getLevel(0), 17))
                  {
                     battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getLevel(0);
                     setHpEpFull(30);
                  }
                  else
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(2);
            break;
         case 11:
            resetQueue();
            // scrollY steps 4 per frame through 0..28, so it takes 8 frames to wrap. rotation then
            // advances one step through 0..3 and the queue moves on.
            scrollY = (scrollY + 4) % 32;
            if (scrollY == 0)
            {
               rotation = (rotation + 1) % 4;
               setHpEpFull(12);
            }
            setFlag(2);
            setFlag(3);
            break;
         case 12:
            compactList();
            battleState[0] = battleState[1] = 0;
            // When no actors remain, the queue is rebuilt in state 2 before anyone else acts.
            if (remainingActors <= 0)
            {
               setHpEpFull(2);
            }
            else if (getLevel(0) <= 3)
            {
               setHpEpFull(3);
            }
            else
            {
               setHpEpFull(27);
            }
            setFlag(3);
            break;
         case 13:
            if (!flags[0])
            {
               // Up (bit 1) and down (bit 2) are tested before anything else, so holding either
               // one suppresses both confirm and cancel.
               if ((keyState & 1) != 0)
               {
                  moveCursorUp();
               }
               else if ((keyState & 2) != 0)
               {
                  moveCursorDown();
               }
               else if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
               {
                  if (softKeys[0])
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     setSoftKeys(0);
                     vibrateMode = 0;
                     buildUnitMenu(getLevel(0));
                     if (getStat(windowPos[1], 34) != 0)
                     {
                        adjustSelection();
                     }
                     setHpEpFull(4);
                  }
               }
               else
               {
                  // Keys 0x100, 0x200 and 0x400 pick a menu row directly through selectByKey. The
                  // confirm bits 0x1010 keep the row the cursor is already on.
                  if ((keyState & 0x1010) == 0)
                  {
                     selectByKey();
                  }
                  if (windowPos[0] == 0)
                  {
                     // Row 0 (skills) is refused with the error sound when chapterFlag is off or
                     // the unit has status 24. The early return also skips the auto-mode handling
                     // for this frame.
                     if (!chapterFlag)
                     {
                        playSe(5);
                        return;
                     }
                     if (hasStatus(getLevel(0), 24))
                     {
                        playSe(5);
                        return;
                     }
                     buildSkillMenu(getLevel(0));
                     setHpEpFull(14);
                  }
                  else if (windowPos[0] == 1)
                  {
                     buildItemMenu();
                     setHpEpFull(22);
                  }
                  else if (windowPos[0] == 2)
                  {
                     // Row 2 ends the turn with no action. It pays the cost-2 HP step and sets the
                     // slot HP to 1 before the normal turn-end checks.
                     reduceHp(getLevel(0), 2);
                     setSlotHp(getLevel(0), 1);
                     softKeys[0] = false;
                     setSoftKeys(0);
                     vibrateMode = 0;
                     applyTurnEnd(getLevel(0));
                     if (getUnitParam(getLevel(0), 23) == 2)
                     {
                        addBonus(getLevel(0), 10);
                     }
                     if (hasStatus(getLevel(0), 17))
                     {
                        battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                        battleState[1] = 0;
                        windowPos[1] = getLevel(0);
                        setHpEpFull(30);
                     }
                     else
                     {
                        tickTimers(getLevel(0));
                        setHpEpFull(11);
                     }
                  }
                  else if (windowPos[0] == 3)
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     setSoftKeys(0);
                     vibrateMode = 0;
                     buildUnitMenu(getLevel(0));
                     if (getStat(windowPos[1], 34) != 0)
                     {
                        adjustSelection();
                     }
                     setHpEpFull(4);
                  }
               }
            }
            setFlag(4);
            break;
         case 14:
            if (!flags[0])
            {
               if ((keyState & 1) != 0)
               {
                  moveCursorUp();
               }
               else if ((keyState & 2) != 0)
               {
                  moveCursorDown();
               }
               else if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
               {
                  if (softKeys[0])
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     setSoftKeys(1);
                     vibrateMode = 1;
                     buildMainMenu();
                     setHpEpFull(13);
                  }
               }
               else
               {
                  if ((keyState & 0x1010) == 0)
                  {
                     selectByKey();
                  }
                  // A menu value of 128 marks the back entry. Choosing it returns to the main
                  // command menu instead of using a skill.
                  if (getMenuValue(windowPos[0], 0) == 128)
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     setSoftKeys(1);
                     vibrateMode = 1;
                     buildMainMenu();
                     setHpEpFull(13);
                  }
                  else
                  {
                     softKeys[0] = false;
                     battleState[0] = battleState[1] = 0;
                     battleState[2] = getLevel(0);
                     battleState[3] = getMenuValue(windowPos[0], 0);
                     // Status 25 doubles the skill's cost before it is compared with unit param 4.
                     // For example, a cost of 12 becomes 24 and is refused when param 4 is 20. The
                     // refusal shows state 36 for 30 frames and then returns to state 14.
                     int costFactor = 1;
                     if (hasStatus(battleState[2], 25))
                     {
                        costFactor = 2;
                     }
                     if (getSkillData(battleState[2], battleState[3], 0) * costFactor > getUnitParam(battleState[2], 4))
                     {
                        setSoftKeys(1);
                        vibrateMode = 1;
                        battleState[16] = 14;
                        battleState[17] = 0;
                        setHpEpFull(36);
                        return;
                     }
                     // Skill type 41 skips target selection and needs frameCounter to equal 255.
                     // Every other type goes to target selection in state 21.
                     if (getSkillData(battleState[2], battleState[3], 3) != 41)
                     {
                        if (getSkillData(battleState[2], battleState[3], 1) != 0)
                        {
                           // Target type 7 starts the cursor on the first slot whose unit has
                           // param 19 equal to 1 and param 20 equal to 0. If there is none, it
                           // stays on whichever slot was chosen before. Other non-zero types start
                           // on the caster's own slot. Type 0 starts on the first member that
                           // selectNextMember finds.
                           if (getSkillData(battleState[2], battleState[3], 1) == 7)
                           {
                              for (int j = 0; j < 4; j++)
                              {
                                 if (getUnitParam(getPosition(j), 19) == 1 && getUnitParam(getPosition(j), 20) == 0)
                                 {
                                    windowPos[0] = j;
                                    break;
                                 }
                              }
                              windowPos[1] = 0;
                           }
                           else
                           {
                              windowPos[0] = 0;
                              windowPos[1] = 0;
                              for (int j = 0; j < 4; j++)
                              {
                                 if (getPosition(j) == battleState[2])
                                 {
                                    windowPos[0] = j;
                                    break;
                                 }
                              }
                           }
                        }
                        else
                        {
                           windowPos[0] = 0;
                           windowPos[1] = 0;
                           selectNextMember();
                        }
                        setSoftKeys(1);
                        vibrateMode = 1;
                        setHpEpFull(21);
                        markFlag(4);
                        return;
                     }
                     // If frameCounter is not 255, the skill is refused through state 35 and the
                     // caster returns to state 14 after 30 frames, with no cost paid.
                     if (frameCounter != 255)
                     {
                        setSoftKeys(1);
                        vibrateMode = 1;
                        battleState[16] = 14;
                        battleState[17] = 0;
                        setHpEpFull(35);
                        return;
                     }
                     // The successful path pays the cost-4 HP step, recovers by the skill's cost
                     // value, clears grenades and moves to state 33, which fades out of the
                     // battle.
                     reduceHp(getLevel(0), 4);
                     recoverHpEp(getLevel(0), getSkillData(battleState[2], battleState[3], 0));
                     setFlag(0);
                     clearGrenades();
                     playSe(4);
                     setHpEpFull(33);
                     windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  }
               }
            }
            setFlag(4);
            break;
         case 15:
            battleState[1]++;
            // This is a 16-frame lead-in before the skill effect. resetGrenades takes the effect
            // mode from battleState[6].
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               resetGrenades(battleState[6]);
               setHpEpFull(16);
            }
            setFlag(2);
            break;
         case 16:
            {
               battleState[1]++;
               int skillType = getSkillData(battleState[2], battleState[3], 3);
               // Skill types 47 and 48 never call startWait. Types 44, 47 and 48 finish when
               // isGrenadeReady says so, and every other type finishes on isSuitReady.
               if (battleState[1] == 1 && skillType != 47 && skillType != 48)
               {
                  startWait(getSkillData(battleState[2], battleState[3], 3));
               }
               if (skillType != 44 && skillType != 47 && skillType != 48)
               {
                  // While the effect is not finished, battleState[6] selects the per-frame visual.
                  // Mode 2 uses ghosts, mode 1 uses vanish and mode 0 raises safety. Other values
                  // draw nothing extra.
                  if (isSuitReady(battleState[1], battleState[6]))
                  {
                     battleState[1] = 0;
                     healParty(battleState[2], battleState[3], battleState[4]);
                     setHpEpFull(17);
                  }
                  else if (battleState[6] == 2)
                  {
                     updateGhosts();
                  }
                  else if (battleState[6] == 1)
                  {
                     updateVanish();
                  }
                  else if (battleState[6] == 0)
                  {
                     raiseSafety();
                  }
               }
               else if (isGrenadeReady(battleState[1], skillType))
               {
                  // Setting the counter to 16 lines it up with the isSuitReady path, so state 17
                  // starts from a known count.
                  battleState[1] = 16;
                  healParty(battleState[2], battleState[3], battleState[4]);
                  setHpEpFull(17);
               }
               setFlag(0);
               setFlag(2);
               break;
            }
         case 17:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               // The skill is paid for only once its effect has played. Param 23 equal to 2 gives
               // the flat bonus of 10 in place of the computed skill bonus.
               markFlag(0);
               markFlag(2);
               applyTurnEnd(getLevel(0));
               if (getUnitParam(getLevel(0), 23) == 2)
               {
                  addBonus(getLevel(0), 10);
               }
               else
               {
                  addComputedBonus(getLevel(0), battleState[3], 1);
               }
               reduceHp(getLevel(0), 4);
               recoverHpEp(getLevel(0), getSkillData(battleState[2], battleState[3], 0));
               // When useEther reports a follow-up result, skill types 44, 46 and 47/48 show
               // states 18, 19 and 20 before the turn ends.
               if (useEther(battleState[2], battleState[3], battleState[4]))
               {
                  int skillType = getSkillData(battleState[2], battleState[3], 3);
                  if (skillType == 44)
                  {
                     setHpEpFull(18);
                  }
                  else if (skillType == 46)
                  {
                     setHpEpFull(19);
                  }
                  else if (skillType == 47 || skillType == 48)
                  {
                     setHpEpFull(20);
                  }
               }
               else if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 18:
            // Result screens wait for confirm (0x1010) or the soft key. Auto mode (flags[0]) never
            // dismisses them here.
            if (!flags[0] && ((keyState & 0x1010) != 0 || softKeys[0]))
            {
               softKeys[0] = false;
               markFlag(2);
               if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(2);
            break;
         case 19:
            if (!flags[0] && ((keyState & 0x1010) != 0 || softKeys[0]))
            {
               softKeys[0] = false;
               battleState[1] = 0;
               markFlag(2);
               if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(2);
            break;
         case 20:
            battleState[1]++;
            // This uses the same 24-frame timing as state 9. tryOpenAll succeeding counts as a
            // victory and goes to state 10.
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] >= 32
                    && battleState[1] >= 32)
            {
               battleState[1] = 0;
               updateSkillState();
               if (tryOpenAll())
               {
                  setHpEpFull(10);
               }
               else if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 21:
            // Holding up or down disables every other key in target selection. Only target type 6
            // reacts, by stepping through members with selectNextMember.
            if ((keyState & 1) == 0 && (keyState & 2) == 0)
            {
               if ((keyState & 4) != 0)
               {
                  // Left and right cycle targets only for target types 0, 2, 6 and 7. For other
                  // types the target stays fixed, and the frame ends without setting flags 0 or 2.
                  if (getSkillData(battleState[2], battleState[3], 1) != 0
                          && getSkillData(battleState[2], battleState[3], 1) != 2
                          && getSkillData(battleState[2], battleState[3], 1) != 7
                          && getSkillData(battleState[2], battleState[3], 1) != 6)
                  {
                     break;
                  }
                  moveTargetPrev(0);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 8) != 0)
               {
                  if (getSkillData(battleState[2], battleState[3], 1) != 0
                          && getSkillData(battleState[2], battleState[3], 1) != 2
                          && getSkillData(battleState[2], battleState[3], 1) != 7
                          && getSkillData(battleState[2], battleState[3], 1) != 6)
                  {
                     break;
                  }
                  moveTargetNext(0);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 0x1010) != 0)
               {
                  battleState[0] = battleState[1] = 0;
                  // windowPos[0] values 0..3 are party slots and are resolved through getPosition.
                  // Values of 4 and above are used directly as the target id.
                  if (windowPos[0] < 4)
                  {
                     battleState[4] = getPosition(windowPos[0]);
                  }
                  else
                  {
                     battleState[4] = windowPos[0];
                  }
                  // When isBurningBlocked reports false, the skill is refused through state 38 and
                  // control comes back to target selection after 30 frames. No cost is paid.
                  if (!isBurningBlocked(battleState[4], battleState[2], battleState[3]))
                  {
                     setSoftKeys(1);
                     vibrateMode = 1;
                     battleState[16] = 21;
                     battleState[17] = 0;
                     setHpEpFull(38);
                     return;
                  }
                  // battleState[5] keeps the target type and battleState[6] keeps the effect mode.
                  // States 15 to 17 read both.
                  battleState[5] = getSkillData(battleState[2], battleState[3], 1);
                  battleState[6] = getSkillData(battleState[2], battleState[3], 2);
                  setFlag(0);
                  markFlag(4);
                  playSe(12);
                  setHpEpFull(15);
                  break;
               }
               if (softKeys[0])
               {
                  windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  softKeys[0] = false;
                  buildSkillMenu(getLevel(0));
                  markFlag(0);
                  markFlag(2);
                  setHpEpFull(14);
               }
               break;
            }
            if (getSkillData(battleState[2], battleState[3], 1) == 6)
            {
               selectNextMember();
               setFlag(0);
               setFlag(2);
            }
            break;
         case 22:
            if (!flags[0])
            {
               // Item menu movement also reacts to keysTriggered, so a tap registers even when the
               // key is no longer held. Up is tested before down.
               if ((keyState & 1) == 0 && (keysTriggered & 1) == 0)
               {
                  if ((keyState & 2) == 0 && (keysTriggered & 2) == 0)
                  {
                     if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
                     {
                        if (softKeys[0])
                        {
                           windowPos[0] = 0;
                           softKeys[0] = false;
                           setSoftKeys(1);
                           vibrateMode = 1;
                           buildMainMenu();
                           setHpEpFull(13);
                        }
                     }
                     else
                     {
                        if ((keyState & 0x1010) == 0)
                        {
                           selectByKey();
                        }
                        if (getMenuValue(windowPos[0], 0) == 128)
                        {
                           windowPos[0] = 0;
                           softKeys[0] = false;
                           setSoftKeys(1);
                           vibrateMode = 1;
                           buildMainMenu();
                           setHpEpFull(13);
                        }
                        else
                        {
                           softKeys[0] = false;
                           battleState[0] = battleState[1] = 0;
                           battleState[2] = getLevel(0);
                           battleState[3] = getMenuValue(windowPos[0], 0);
                           // Item 15 skips target selection. It needs frameCounter to equal 255
                           // and is refused through state 34 otherwise. When used, it consumes one
                           // item and fades out through state 33, just like skill type 41.
                           if (battleState[3] == 15)
                           {
                              if (frameCounter != 255)
                              {
                                 setSoftKeys(1);
                                 vibrateMode = 1;
                                 battleState[16] = 22;
                                 battleState[17] = 0;
                                 setHpEpFull(34);
                                 return;
                              }
                              reduceHp(getLevel(0), 3);
                              removeItem(battleState[3], 1);
                              setFlag(0);
                              clearGrenades();
                              playSe(4);
                              setHpEpFull(33);
                           }
                           else
                           {
                              // Item target type 7 starts the cursor the same way skill type 7
                              // does in state 14. Every other item starts on the user's own slot.
                              if (getSystemTable(battleState[3], 1) == 7)
                              {
                                 for (int i = 0; i < 4; i++)
                                 {
                                    if (getUnitParam(getPosition(i), 19) == 1 && getUnitParam(getPosition(i), 20) == 0)
                                    {
                                       windowPos[0] = i;
                                       break;
                                    }
                                 }
                                 windowPos[1] = 0;
                              }
                              else
                              {
                                 windowPos[0] = 0;
                                 windowPos[1] = 0;
                                 for (int i = 0; i < 4; i++)
                                 {
                                    if (getPosition(i) == battleState[2])
                                    {
                                       windowPos[0] = i;
                                       break;
                                    }
                                 }
                              }
                              battleState[0] = battleState[1] = 0;
                              setSoftKeys(1);
                              vibrateMode = 1;
                              setHpEpFull(26);
                              markFlag(4);
                           }
                        }
                     }
                  }
                  else
                  {
                     moveCursorDown();
                  }
               }
               else
               {
                  moveCursorUp();
               }
            }
            setFlag(4);
            break;
         case 23:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               resetGrenades(battleState[6]);
               setHpEpFull(24);
            }
            setFlag(2);
            break;
         case 24:
            battleState[1]++;
            if (battleState[1] == 1)
            {
               startItemEffect(battleState[3]);
            }
            // Unlike state 16, the visual for the mode keeps running on the frame the effect
            // finishes.
            if (isSuitReady(battleState[1], battleState[6]))
            {
               battleState[1] = 0;
               applyItem(battleState[3], battleState[4]);
               setHpEpFull(25);
            }
            if (battleState[6] == 2)
            {
               updateGhosts();
            }
            else if (battleState[6] == 1)
            {
               updateVanish();
            }
            else if (battleState[6] == 0)
            {
               raiseSafety();
            }
            setFlag(0);
            setFlag(2);
            break;
         case 25:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               markFlag(0);
               markFlag(2);
               // The status effect is applied before applyTurnEnd, so turn-end processing already
               // sees it.
               applyStatusEffect(battleState[3], battleState[4]);
               applyTurnEnd(getLevel(0));
               if (getUnitParam(getLevel(0), 23) == 2)
               {
                  addBonus(getLevel(0), 10);
               }
               if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 26:
            if ((keyState & 1) == 0 && (keyState & 2) == 0)
            {
               if ((keyState & 4) != 0)
               {
                  moveTargetPrev(1);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 8) != 0)
               {
                  moveTargetNext(1);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 0x1010) != 0)
               {
                  battleState[0] = battleState[1] = 0;
                  if (windowPos[0] < 4)
                  {
                     battleState[4] = getPosition(windowPos[0]);
                  }
                  else
                  {
                     battleState[4] = windowPos[0];
                  }
                  // When isNetworkBlocked reports false, the item is refused through state 37 and
                  // the item is not consumed.
                  if (!isNetworkBlocked(battleState[4], battleState[3]))
                  {
                     setSoftKeys(1);
                     vibrateMode = 1;
                     battleState[16] = 26;
                     battleState[17] = 0;
                     setHpEpFull(37);
                     return;
                  }
                  // Item use always records target type 6. The item is removed here, before its
                  // effect plays, so cancelling is not possible after this point.
                  battleState[5] = 6;
                  battleState[6] = getSystemTable(battleState[3], 3);
                  reduceHp(getLevel(0), 3);
                  removeItem(battleState[3], 1);
                  setFlag(0);
                  markFlag(4);
                  setHpEpFull(23);
                  break;
               }
               if (softKeys[0])
               {
                  windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  softKeys[0] = false;
                  buildItemMenu();
                  markFlag(0);
                  markFlag(2);
                  setHpEpFull(22);
               }
               break;
            }
            if (getSystemTable(battleState[3], 1) == 6)
            {
               selectNextMember();
               setFlag(0);
               setFlag(2);
            }
            break;
         case 27:
            if (hasStatus(getLevel(0), 19))
            {
               tickTimers(getLevel(0));
               setHpEpFull(11);
               break;
            }
            // The enemy's action is chosen only on the first frame of this state. Later frames
            // only count.
            if (battleState[1] == 0)
            {
               updateSlots();
               if (!flags[0])
               {
                  setSoftKeys(3);
               }
               vibrateMode = 3;
               decideEnemyAction();
               // cardKey values of 48 and up refer to special action entry cardKey - 48. They fill
               // 20 meter and wait 30 frames. Plain attacks fill 10 and wait 8 frames.
               if (cardKey >= 48)
               {
                  accumulateMeter(20);
               }
               else
               {
                  accumulateMeter(10);
               }
               setFlag(0);
               setFlag(2);
               setFlag(3);
               setFlag(4);
            }
            battleState[1]++;
            if (cardKey >= 48)
            {
               if (battleState[1] > 30)
               {
                  // A special action whose field 5 is 0 is resolved by its type: 0 is a single hit
                  // and 1 is a party-wide hit. Any other type waits in this state indefinitely. A
                  // non-zero field 5 runs startExtraAction through state 32.
                  if (getActionData(cardKey - 48, 5) == 0)
                  {
                     int actionType = getActionData(cardKey - 48, 3);
                     if (actionType == 0)
                     {
                        if (windowPos[0] == 1)
                        {
                           startDownload(30);
                        }
                        battleState[1] = 0;
                        setHpEpFull(28);
                        break;
                     }
                     if (actionType == 1)
                     {
                        if (windowPos[0] == 1)
                        {
                           startDownload(30);
                        }
                        battleState[1] = 0;
                        // Party-wide enemy hits precompute per-member damage. Unit slots with
                        // param 19 or 20 set get 65535 so they take no hit.
                        battleState[0] = 65535;
                        if (windowPos[0] == 0)
                        {
                           for (int i = 0; i < memberCount; i++)
                           {
                              if (getStat(i, 34) == 0)
                              {
                                 battleState[9 + i] = calcRefreshDamage(i, getLevel(0) - 4);
                              }
                           }
                        }
                        else
                        {
                           for (int i = 0; i < 4; i++)
                           {
                              if (getUnitParam(i, 19) == 0 && getUnitParam(i, 20) == 0)
                              {
                                 battleState[10 + i] = calcHitDamage(i, getLevel(0) - 4);
                              }
                              else
                              {
                                 battleState[10 + i] = 65535;
                              }
                           }
                        }
                        setHpEpFull(28);
                     }
                     break;
                  }
                  battleState[1] = 0;
                  startExtraAction();
                  setHpEpFull(32);
               }
               break;
            }
            if (battleState[1] > 8)
            {
               if (windowPos[0] == 1)
               {
                  startDownload(30);
               }
               battleState[1] = 0;
               setHpEpFull(28);
            }
            break;
         case 28:
         case 30:
            // The screen shakes only when the target is in mode 1. The shake lasts 5 frames, and
            // both offsets stay in 0..2.
            if (windowPos[0] == 1)
            {
               shakeX = randomRange(0, 2);
               shakeY = randomRange(0, 2);
            }
            battleState[1]++;
            if (battleState[1] > 4)
            {
               shakeY = 0;
               shakeX = 0;
               battleState[1] = 0;
               stopDownload();
               // States 28 and 30 share their body. 30 comes from the status-17 damage and leads
               // to 31. 28 leads to 41 for target mode 0 and to 29 otherwise.
               if (getEnemyCheck() == 30)
               {
                  setHpEpFull(31);
               }
               else if (windowPos[0] == 0)
               {
                  setHpEpFull(41);
               }
               else
               {
                  setHpEpFull(29);
               }
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 29:
         case 31:
            battleState[1]++;
            if (battleState[1] > 16)
            {
               battleState[1] = 0;
               if (battleState[0] == 65535)
               {
                  // An all-target enemy hit ends the battle through state 40 when checkBattleOver
                  // reports true. Only state 29, not 31, runs the 15% status-22 recovery for each
                  // living slot.
                  if (checkBattleOver())
                  {
                     setSoftKeys(4);
                     startFade(1);
                     setHpEpFull(40);
                  }
                  else if (getEnemyCheck() == 29)
                  {
                     for (int i = 0; i < 4; i++)
                     {
                        int unit = getPosition(i);
                        if (unit != 255 && getUnitParam(unit, 19) == 0 && getUnitParam(unit, 20) == 0
                                && hasStatus(unit, 22) && randomRange(0, 99) < 15)
                        {
                           clearStatus(unit, 22);
                           bgmPresenter(unit);
                        }
                     }
                     // An enemy special action with a non-zero field 6 gets its extra action after
                     // the hit. Effect 19 succeeds only on a 30% roll.
                     if (cardKey >= 48
                             && getActionData(cardKey - 48, 5) == 0
                             && getActionData(cardKey - 48, 6) != 0)
                     {
                        startExtraAction();
                        setHpEpFull(32);
                     }
                     else
                     {
                        tickTimers(getLevel(0));
                        setHpEpFull(11);
                     }
                  }
                  else
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else if (checkPartyWiped(windowPos[1]))
               {
                  setSoftKeys(4);
                  startFade(1);
                  setHpEpFull(40);
               }
               else if (getEnemyCheck() == 29 && getUnitParam(windowPos[1], 19) == 0)
               {
                  if (hasStatus(windowPos[1], 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(windowPos[1], 22);
                     bgmPresenter(windowPos[1]);
                  }
                  if (cardKey >= 48 && getActionData(cardKey - 48, 5) == 0
                          && getActionData(cardKey - 48, 6) != 0)
                  {
                     if (getActionData(cardKey - 48, 6) != 19)
                     {
                        startExtraAction();
                        setHpEpFull(32);
                     }
                     else if (randomRange(0, 99) < 30 && getActionData(cardKey - 48, 6) == 19)
                     {
                        startExtraAction();
                        setHpEpFull(32);
                     }
                     else
                     {
                        tickTimers(getLevel(0));
                        setHpEpFull(11);
                     }
                  }
                  else
                  {
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(0);
            break;
         case 32:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               // Target type 1 heals battleState[4] by the amount in battleState[6]. Any other
               // type applies a status.
               if (battleState[5] == 1)
               {
                  healCharacter(battleState[4], battleState[6]);
               }
               else
               {
                  applyStatus();
               }
               markFlag(0);
               markFlag(2);
               tickTimers(getLevel(0));
               setHpEpFull(11);
            }
            setFlag(0);
            setFlag(2);
            break;
         case 33:
            updateFade(1);
            // Phase 0 waits 32 frames before starting the fade-out. Phase 1 waits for fade status
            // 3 and then leaves for menu 4.
            if (battleState[0] == 0)
            {
               battleState[1]++;
               if (battleState[1] >= 32)
               {
                  battleState[0] = 1;
                  battleState[1] = 0;
                  setSoftKeys(4);
                  startFade(1);
               }
            }
            else if (getFadeStatus() == 3)
            {
               stopAllSound();
               resetView();
               setMenuIndex(4);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 34:
         case 35:
            // Refusal messages stay on screen for 30 frames. battleState[16] names the state to
            // return to, and battleState[17] counts the frames.
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setHpEpFull(battleState[16]);
               markFlag(2);
            }
            break;
         case 36:
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setHpEpFull(battleState[16]);
               markFlag(2);
            }
            break;
         case 37:
         case 38:
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setHpEpFull(battleState[16]);
               markFlag(2);
            }
            break;
         case 39:
            if (getFadeStatus() == 3)
            {
               stopAllSound();
               setMenuIndex(4);
            }
            break;
         case 40:
            if (getFadeStatus() == 3)
            {
               // 65535 is stored in pendingPc before the battle images are dropped and collected.
               // This frees their memory before menu 5 loads.
               state.pendingPc = 65535;
               stopAllSound();
               itemImages = null;
               overlayImage = null;
               System.gc();
               setMenuIndex(5);
            }
            break;
         case 41:
            animateSprites();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] < 32)
            {
               // On frame 31, one frame before the hit resolves, the defender gets its status-22
               // recovery roll and the counter-spawn check.
               if (battleState[1] == 31)
               {
                  int member = windowPos[1];
                  if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(member + 4, 22);
                  }
                  if (!hasStatus(member + 4, 19) && !animating && hasPendingEvent(member)
                          && hasCardKey(member))
                  {
                     playSe(4);
                     startSpawn(member);
                     setFlag(3);
                  }
               }
            }
            else if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               // The turn timers tick and the queue advance is requested before the victory check.
               // On victory the later request for state 10 replaces state 11, and battleState[0]
               // is cleared.
               tickTimers(getLevel(0));
               setHpEpFull(11);
               if (checkVictory())
               {
                  battleState[0] = 0;
                  setHpEpFull(10);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 42:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               // Code 52 gives status 19 a value of 5 on the single target. Any other code gives
               // status 22 a value of 5 on each living member flagged in battleState[4 + i].
               if (battleState[8] == 52)
               {
                  onTable[windowPos[1]][19] = 5;
               }
               else
               {
                  for (int i = 0; i < memberCount; i++)
                  {
                     if (getStat(i, 34) == 0
                             && battleState[4 + i] != 0)
                     {
                        onTable[i][22] = 5;
                     }
                  }
               }
               markFlag(0);
               markFlag(2);
               if (hasStatus(getLevel(0), 17))
               {
                  battleState[0] = getUnitParam(getLevel(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getLevel(0);
                  setHpEpFull(30);
               }
               else
               {
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 43:
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] < 32)
            {
               if (battleState[1] == 31)
               {
                  int member = windowPos[1];
                  if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(member + 4, 22);
                  }
                  if (!hasStatus(member + 4, 19) && !animating && hasPendingEvent(member)
                          && hasCardKey(member))
                  {
                     playSe(4);
                     startSpawn(member);
                     setFlag(3);
                  }
               }
            }
            else if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               tickTimers(getLevel(0));
               setHpEpFull(11);
               if (checkVictory())
               {
                  setHpEpFull(10);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 44:
            // This shake always plays, unlike states 28/30. After 5 frames it moves to state 45.
            shakeX = randomRange(0, 2);
            shakeY = randomRange(0, 2);
            battleState[1]++;
            if (battleState[1] > 4)
            {
               shakeY = 0;
               shakeX = 0;
               battleState[1] = 0;
               stopDownload();
               setHpEpFull(45);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 45:
            battleState[1]++;
            if (battleState[1] > 16)
            {
               battleState[1] = 0;
               if (battleState[0] == 65535)
               {
                  if (checkBattleOver())
                  {
                     setSoftKeys(4);
                     startFade(1);
                     setHpEpFull(40);
                  }
                  else
                  {
                     // Unlike state 29, an all-target hit here never leads to an extra enemy
                     // action.
                     for (int i = 0; i < 4; i++)
                     {
                        int unit = getPosition(i);
                        if (unit != 255 && getUnitParam(unit, 19) == 0 && getUnitParam(unit, 20) == 0
                                && hasStatus(unit, 22) && randomRange(0, 99) < 15)
                        {
                           clearStatus(unit, 22);
                           bgmPresenter(unit);
                        }
                     }
                     tickTimers(getLevel(0));
                     setHpEpFull(11);
                  }
               }
               else if (checkPartyWiped(windowPos[1]))
               {
                  setSoftKeys(4);
                  startFade(1);
                  setHpEpFull(40);
               }
               else
               {
                  if (hasStatus(windowPos[1], 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(windowPos[1], 22);
                     bgmPresenter(windowPos[1]);
                  }
                  tickTimers(getLevel(0));
                  setHpEpFull(11);
               }
            }
            setFlag(0);
            break;
         case 46:
            battleState[1]++;
            if (battleState[1] == 1)
            {
               updateZeta();
            }
            // This has the same two-phase timing as state 8, but it ends in state 43, which
            // resolves a unit acting on its own.
            if (battleState[1] >= 2 && getLevel(0) == 3
                    && (powerStrike == 2 || powerStrike == 3))
            {
               updateZeta();
            }
            if (battleState[1] >= 5)
            {
               battleState[1] = 0;
               battleState[15]++;
               if (battleState[15] >= 2)
               {
                  battleState[15] = 0;
                  setHpEpFull(43);
               }
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         default:
            break;
      }
      // Soft key toggles auto mode; in auto mode a direction key hands control back to a member.
      if (enemyCheck != 0 && enemyCheck <= 32)
      {
         if (softKeys[1] && !flags[1])
         {
            if (flags[0])
            {
               flags[0] = false;
               setSoftKeys(vibrateMode);
            }
            else if (flags[2])
            {
               flags[0] = true;
               setSoftKeys(2);
            }
            setFlag(3);
         }
         // The soft-key press is consumed here even when flags[1] blocked the toggle, so a press
         // is never carried into a later frame.
         softKeys[1] = false;
         if (!flags[1] && flags[0])
         {
            int selected = 0;
            // If flags[2] drops while auto mode is on, auto mode is cancelled outright and the
            // normal soft keys come back.
            if (!flags[2])
            {
               flags[0] = false;
               flags[1] = false;
               setSoftKeys(vibrateMode);
               setFlag(3);
               return;
            }
            // Key bit 4 picks slot 0, bit 1 picks slot 1 and bit 8 picks slot 2. Only the first
            // set bit in that order counts, and slot 3 cannot be picked this way.
            int target = 0;
            if ((keyState & 4) != 0)
            {
               target = 0;
               selected = 1;
            }
            else if ((keyState & 1) != 0)
            {
               target = 1;
               selected = 1;
            }
            else if ((keyState & 8) != 0)
            {
               target = 2;
               selected = 1;
            }
            if (selected == 1)
            {
               int slot = 0;
               // Every slot except the chosen one is skipped. The chosen one is also skipped if it
               // is empty (255), if unit param 20 is non-zero, or if canQueue refuses it. In those
               // cases nothing is released, but the frame still ends with setFlag(3).
               while (slot < 4)
               {
                  int unit = getPosition(slot);
                  if (unit == 255 || getUnitParam(unit, 20) != 0 || !canQueue(unit)
                          || slot != target)
                  {
                     slot++;
                     continue;
                  }
                  // A member with status 19 or 23 cannot take control back. The error sound plays
                  // and the flag update is skipped.
                  if (hasStatus(unit, 19) || hasStatus(unit, 23))
                  {
                     playSe(5);
                     return;
                  }
                  playSe(4);
                  releaseSlot(unit);
                  setSoftKeys(vibrateMode);
                  break;
               }
               setFlag(3);
               return;
            }
         }
      }
   }

}
