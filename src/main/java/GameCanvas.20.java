import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

   public int backlightOn;
   public int currentRoom;
   public boolean running;
   public boolean soundOn;

   public boolean tryOpenSlot() {
      // The value 65535 in battleData[0] marks an action aimed at every slot, so each slot is
      // checked. Otherwise only the slot under cursor2[1] is checked.
      if (this.battleData[0] == 65535) {
         return this.tryOpenEach();
      } else if (this.getStat(this.cursor2[1], 3) <= 0) {
         // When stat 3 has reached 0 or below, flag 34 is set to 2 on the slot. Slots carrying
         // this flag are skipped by updateAllStats and tryOpenEach.
         this.setSlotFlag(this.cursor2[1], 34, 2);
         return true;
      }
      return false;
   }


   public void updateAllStats() {
      for(int slot = 0; slot < this.barCount; slot++) {
         if (this.getStat(slot, 34) == 0) {
            // Slot indexes are shifted by 4 when passed to applyItemEffect. The per-slot effect id
            // lives at battleData[9 + slot].
            this.applyItemEffect(slot + 4, this.battleData[9 + slot]);
         }
      }

   }

   public boolean tryOpenEach() {
      boolean opened = false;

      for(int slot = 0; slot < this.barCount; slot++) {
         // The check on stat 34 keeps a slot from being flagged twice, so the method reports true
         // only when a new slot changed.
         if (this.getStat(slot, 3) <= 0 && this.getStat(slot, 34) == 0) {
            this.setSlotFlag(slot, 34, 2);
            opened = true;
         }
      }

      return opened;
   }


   public void setTargetLevel(int unit) {
      int value;
      // The value is raised by 4 and capped at 6. For example, 1 becomes 5, and 3 becomes 6 rather
      // than 7.
      if ((value = this.getUnitParam(unit, 6)) + 4 >= 6) {
         this.setUnitParam(unit, 6, 6);
      } else {
         this.setUnitParam(unit, 6, value + 4);
      }

      this.setSlotHp(unit, 0);
      // Setting menuState to -1 returns the menu to its top level, and setting backlightOn to 0
      // empties the visible list.
      this.menuState = -1;
      this.backlightOn = 0;
   }

   public void buildUnitMenu(int unit) {
      int count;
      for(count = 0; count < 4; ++count) {
         this.setLabel(count, "");
         this.setMenuValue(count, 0, -1);
         this.setMenuValue(count, 1, -1);
      }

      this.backlightOn = 0;
      count = 0;

      int skill;
      for(skill = 0; skill < 6; ++skill) {
         // A skill is listed only when its field 5 matches the current menuState and unit param 6
         // is at least 2.
         if (this.getSkill(unit, skill, 5) == this.menuState && this.getUnitParam(unit, 6) >= 2) {
            this.setLabel(count, this.getSkillName(unit, skill));
            this.setMenuValue(count, 0, skill);
            this.setMenuValue(count, 1, this.getSkill(unit, skill, 6));
            ++count;
         }
      }

      for(skill = 0; skill < 6; ++skill) {
         // A skill is listed only when unit param 0 + 1 falls in the half-open range [field 8,
         // field 9).
         if (this.getSkillField(unit, skill, 10) == this.menuState && this.getUnitParam(unit, 6) >= 2 && this.getSkillField(unit, skill, 8) <= this.getUnitParam(unit, 0) + 1 && this.getUnitParam(unit, 0) + 1 < this.getSkillField(unit, skill, 9)) {
            this.setLabel(count, this.getLabelText(unit, skill));
            // Offsetting the value by 16 keeps these entries apart from the plain skill indexes 0
            // to 5 above.
            this.setMenuValue(count, 0, 16 + skill);
            this.setMenuValue(count, 1, 2);
            ++count;
         }
      }

      // A trailing entry is added only when at least one skill was listed. At the top level it is
      // the menu entry (144); in a submenu it is the exit entry (128).
      if (count != 0 && this.menuState == -1) {
         this.setLabel(count, "ﾒﾆｭｰ");
         this.setMenuValue(count, 0, 144);
         this.setMenuValue(count, 1, -1);
         ++count;
      } else if (count != 0 && this.menuState != -1) {
         this.setLabel(count, "終了");
         this.setMenuValue(count, 0, 128);
         this.setMenuValue(count, 1, -1);
         ++count;
      }

      // backlightOn holds the number of visible menu rows, and cursor2[0] and cursor2[2] are reset
      // so the cursor starts at the first row.
      this.backlightOn = count;
      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildSkillMenu(int unit) {
      boolean hasFlaggedUnit = false;

      int index;
      for(index = 0; index < 10; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      for(index = 0; index < 4; ++index) {
         if (this.getUnitParam(index, 19) != 0) {
            hasFlaggedUnit = true;
         }
      }

      this.backlightOn = 0;
      int count = 0;
      int skillCount = this.attackCounts[unit];

      for(int skill = 0; skill < skillCount; ++skill) {
         boolean usable = true;
         if (this.getSkillValue(unit, skill, 6) <= this.getUnitParam(unit, 0) + 1 && (this.getSkillValue(unit, skill, 7) & 1) != 0) {
            // When the skill type is 7 and no party unit has param 19 set, the skill is hidden.
            if (this.getSkillValue(unit, skill, 1) == 7 && !hasFlaggedUnit) {
               usable = false;
            }

            if (usable) {
               this.setLabel(count, this.getSpecialName(unit, skill));
               int length = this.labels[count].length();

               // pad the name so the cost column lines up
               for(int pad = 0; pad < 11 - length; ++pad) {
                  this.labels[count] = (new StringBuffer()).append(this.labels[count]).append(" ").toString();
               }

               int multiplier = 1;
               if (this.hasStatus(unit, 25)) {
                  multiplier = 2;
               }

               // Because 0 * multiplier is always 0, column 0 is read whether or not status 25 is
               // present. The cost is shown as two digits, so 7 appears as "07"; a cost of 100 or
               // more would print three or more digits.
               int tens = this.getSkillValue(unit, skill, 0 * multiplier) / 10;
               int ones = this.getSkillValue(unit, skill, 0 * multiplier) % 10;
               this.labels[count] = (new StringBuffer()).append(this.labels[count]).append("EP:").append(tens).append(ones).toString();
               this.setMenuValue(count, 0, skill);
               this.setMenuValue(count, 1, -1);
               ++count;
            }
         }
      }

      this.setLabel(count, "戻る");
      this.setMenuValue(count, 0, 128);
      this.setMenuValue(count, 1, -1);
      ++count;
      // With four rows or fewer, the rows before "戻る" are bound to key commands 0, 1 and 2 so that
      // selectByKey can jump to them.
      if (count <= 4) {
         for(index = 0; index < count - 1; ++index) {
            this.setMenuValue(index, 1, 0 + index);
         }
      }

      this.backlightOn = count;
      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildBattleList() {
      boolean hasFlaggedUnit = false;

      for(int index = 0; index < 66; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      for(int unit = 0; unit < 4; ++unit) {
         if (this.getUnitParam(unit, 19) != 0) {
            hasFlaggedUnit = true;
         }
      }

      this.backlightOn = 0;

      for(int item = 0; item < 66; ++item) {
         boolean usable = true;
         // An item is listed only when table column 0 is 0, flag bit 1 is set in column 2, and the
         // owned count is nonzero.
         if (0 == this.getSystemTable(item, 0) && (this.getSystemTable(item, 2) & 1) != 0 && this.skillTable[item][0] != 0) {
            if (this.getSystemTable(item, 1) == 7 && !hasFlaggedUnit) {
               usable = false;
            }

            if (usable) {
               this.setLabel(this.backlightOn, this.getItemText(item, 0));
               this.setMenuValue(this.backlightOn, 0, item);
               this.setMenuValue(this.backlightOn, 1, -1);
               int length = this.labels[this.backlightOn].length();

               // pad the name so the count column lines up
               for(int pad = 0; pad < 13 - length; ++pad) {
                  this.labels[this.backlightOn] = (new StringBuffer()).append(this.labels[this.backlightOn]).append(" ").toString();
               }

               // The count is shown as two digits. A count of 100 or more widens the label.
               int tens = this.skillTable[item][0] / 10;
               int ones = this.skillTable[item][0] % 10;
               this.labels[this.backlightOn] = (new StringBuffer()).append(this.labels[this.backlightOn]).append("x").append(tens).append(ones).toString();
               ++this.backlightOn;
            }
         }
      }

      this.setLabel(this.backlightOn, "戻る");
      this.setMenuValue(this.backlightOn, 0, 128);
      this.setMenuValue(this.backlightOn, 1, -1);
      ++this.backlightOn;
      if (this.backlightOn <= 4) {
         for(int index = 0; index < this.backlightOn - 1; ++index) {
            this.setMenuValue(index, 1, 0 + index);
         }
      }

      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildMainMenu() {
      for(int index = 0; index < 10; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      // Column 1 binds the first three entries to key commands 0 to 2. "戻る" gets -1, so no key
      // selects it.
      this.setLabel(0, "ＥＴＨＥＲ");
      this.setMenuValue(0, 0, 0);
      this.setMenuValue(0, 1, 0);
      this.setLabel(1, "ＩＴＥＭ");
      this.setMenuValue(1, 0, 1);
      this.setMenuValue(1, 1, 1);
      this.setLabel(2, "ＧＵＡＲＤ");
      this.setMenuValue(2, 0, 2);
      this.setMenuValue(2, 1, 2);
      this.setLabel(3, "戻る");
      this.setMenuValue(3, 0, 3);
      this.setMenuValue(3, 1, -1);
      this.backlightOn = 4;
   }

   public boolean animating2;
   public boolean animating;
   public boolean dirty;
   public boolean fillFlag;
   public int menuState;
   public int fullRecoverFlag;
   public int dxStage;
   public static boolean noneFlag = false;
   public int keyState;
   public long lastTick;
   public int pendingCount;
   public int seIndex;
   public int menuDepth;
   public int turnCount;
   public int barCount;
   public int unitCount;
   public int listCount;
   public int openCount;
   public int lostPower;
   public int monsterSortKey;
   public int[] cursor2;
   public int[] slots;
   public int[] attackCounts;
   public int[] unitIds;
   public int[] frameGuard;
   public int[] yesFlags;
   public int[][][] burningData;
   public int[] battleData;
   public int dropCount;
   public int requestFlag;
   public int transferCount;
   public int[][] specialMoveTable;
   public int[][] skillTable;
   public int[][][] nextChapterData;
   public String[] labels;
   public String[] noTexts;
   public int[][] menuValues;
   public String[][][] textTable;
   public int[][] dropTable;
   public boolean[] flags;
   public Image[] armorImages;
   public Image[] boostImages;
   public byte[] rawData;
   public int suitIndex;
   public int buttonHandled;


   public String getLabel(int index) {
      // Indexes outside 0 to 65 read as an empty string and are ignored on write, which matches
      // the 66-row label buffer.
      return index >= 0 && index < 66 ? this.labels[index] : "";
   }

   public void setLabel(int index, String text) {
      if (index >= 0 && index < 66) {
         this.labels[index] = text;
      }

   }

   public String getItemText(int item, int column) {
      return item >= 0 && item < 66 ? (column >= 0 && column < 2 ? this.textTable[8][item][column] : "") : "";
   }

   public int getMenuValue(int index, int column) {
      return index >= 0 && index < 66 ? (column >= 0 && column < 2 ? this.menuValues[index][column] : 0) : 0;
   }

   public void setMenuValue(int index, int column, int value) {
      if (index >= 0 && index < 66 && column >= 0 && column < 2) {
         this.menuValues[index][column] = value;
      }

   }

   public boolean selectByKey() {
      byte command = -1;
      // The key bits are checked in order 256, 512, 1024, and the first match wins. With no match
      // the command stays -1, which would select any of the first four rows whose column 1 is -1.
      if ((this.keyState & 256) != 0) {
         command = 0;
      } else if ((this.keyState & 512) != 0) {
         command = 1;
      } else if ((this.keyState & 1024) != 0) {
         command = 2;
      }

      for(int index = 0; index < 4; ++index) {
         if (this.getMenuValue(index, 1) == command) {
            this.cursor2[0] = index;
            return true;
         }
      }

      return false;
   }

   public void advanceMenuState(int choice) {
      // From the top level (-1), choices 0 and 1 open substates 0 and 1. Each substate then maps
      // to 2/3 or 4/5. Any other choice, or any deeper state, goes to 6.
      if (this.menuState == -1) {
         if (choice == 0) {
            this.menuState = 0;
         } else if (choice == 1) {
            this.menuState = 1;
         } else {
            this.menuState = 6;
         }
      } else if (this.menuState == 0) {
         if (choice == 0) {
            this.menuState = 2;
         } else if (choice == 1) {
            this.menuState = 3;
         } else {
            this.menuState = 6;
         }
      } else if (this.menuState == 1) {
         if (choice == 0) {
            this.menuState = 4;
         } else if (choice == 1) {
            this.menuState = 5;
         } else {
            this.menuState = 6;
         }
      } else {
         this.menuState = 6;
      }

   }

   /**
    * This fills unitIds with eligible party units ordered by the given stat and returns how many
    * there are (0 to 4). pickWeightedUnit reads that prefix.
    */
   public int sortPartyByStat(int stat, int order) {
      for(int index = 0; index < 4; ++index) {
         // Slots are reset to 255 first so that entries past count never hold a stale unit.
         this.unitIds[index] = 255;
      }

      int position;
      int count = position = 0;

      int unit;
      while(position < 4) {
         unit = this.getPosition(position);
         // A unit is kept only when it holds a real position (not 255) and both param 19 and param
         // 20 are zero.
         if (unit != 255 && this.getUnitParam(unit, 19) == 0 && this.getUnitParam(unit, 20) == 0) {
            this.unitIds[count] = unit;
            ++count;
         }

         ++position;
      }

      // selection sort: ascending when order is 0, descending otherwise
      for(position = 0; position < count - 1; ++position) {
         int best = position;
         int bestValue = this.getUnitParam(this.unitIds[position], stat);

         for(int other = position + 1; other < count; ++other) {
            int value = this.getUnitParam(this.unitIds[other], stat);
            if (order == 0) {
               if (bestValue > value) {
                  bestValue = value;
                  best = other;
               }
            } else if (bestValue < value) {
               bestValue = value;
               best = other;
            }
         }

         if (best != position) {
            int swap = this.unitIds[position];
            this.unitIds[position] = this.unitIds[best];
            this.unitIds[best] = swap;
         }
      }

      return count;
   }

   public int pickWeightedUnit(int stat, int order) {
      // The value 0 is returned when count is 0 or when every weight is exhausted by truncation.
      int picked = 0;
      int count = this.sortPartyByStat(stat, order);
      int totalWeight = 0;

      for(int index = 0; index < count; ++index) {
         // The weights run from count down to 1. Their total is count*(count+1)/2, which is 10 for
         // four units.
         totalWeight += index + 1;
      }

      // weighted random pick: entries earlier in the sorted list are more likely
      int roll = this.randomRange(0, 98);
      int accumulated = 0;

      for(int index = 0; index < count; ++index) {
         // Each weight is the entry's share of 100 in integer arithmetic. With count 3 the total
         // weight is 6, so the weights are 50, 33 and 16 and the cumulative bounds are 50, 83 and
         // 99.
         int weight = (count + 1 - (index + 1)) * 100 / totalWeight;
         if (roll < weight + accumulated) {
            picked = this.unitIds[index];
            break;
         }

         accumulated += weight;
      }

      return picked;
   }

   public void compactList() {
      for(int index = 0; index < this.listCount; index++) {
         // This shifts every entry down by one and drops index 0. The last step reads
         // getLevel(listCount), one past the live range, which becomes the new tail before
         // listCount is decremented.
         this.setLevel(index, this.getLevel(index + 1));
      }

      --this.listCount;
      // The message queue is advanced only when flags[1] is set. menuDepth below 4 takes the
      // nextMessage path.
      if (this.flags[1]) {
         if (this.menuDepth < 4) {
            this.nextMessage();
         } else {
            this.advanceQueue();
         }
      }

      this.dropCount = 0;

      for(int index = 0; index < 4; ++index) {
         this.frameGuard[index] = 0;
      }

   }

   public void reduceHp(int unit, int amount) {
      // The result is clamped at 0, so the param never goes negative.
      int result = this.getUnitParam(unit, 6) - amount;
      if (result <= 0) {
         result = 0;
      }

      this.setUnitParam(unit, 6, result);
   }

   public void accumulateMeter(int unit, int amount) {
      int current = this.getUnitParam(unit, 4);
      int multiplier = 1;
      if (this.hasStatus(unit, 25)) {
         multiplier = 2;
      }

      // Status 25 doubles the amount taken from param 4, and the result is clamped at 0.
      int result = current - amount * multiplier;
      if (result <= 0) {
         result = 0;
      }

      this.setUnitParam(unit, 4, result);
   }

   public boolean tryOpenAll() {
      boolean opened = false;
      // Effect 48 applies to every slot that holds an id; effect 47 applies only to the slot in
      // battleData[4]. Any other effect changes nothing.
      int effectType = this.getSkillValue(this.battleData[2], this.battleData[3], 3);
      if (effectType == 48) {
         for(int slot = 0; slot < this.barCount; ++slot) {
            if (this.battleData[9 + slot] != 65535 && this.getStat(slot, 34) == 0 && this.getStat(slot, 3) <= 0) {
               this.setSlotFlag(slot, 34, 2);
               opened = true;
            }
         }
      } else if (effectType == 47) {
         // battleData[4] stores the target with the same +4 offset, so subtracting 4 gives the
         // slot index.
         int slot = this.battleData[4] - 4;
         if (this.getStat(slot, 3) <= 0) {
            this.setSlotFlag(slot, 34, 2);
            opened = true;
         }
      }

      return opened;
   }

   public boolean allSlotsUsed() {
      int used = 0;

      for(int slot = 0; slot < this.barCount; ++slot) {
         if (this.getStat(slot, 34) != 0) {
            ++used;
         }
      }

      // This is true only when every one of the barCount slots has flag 34 set. It is also true
      // when barCount is 0.
      return used >= this.barCount ? true : false;
   }

   public void updateTargetStat() {
      this.applyItemEffect(this.cursor2[1] + 4, this.battleData[0]);
   }

   public void updateSkillState() {
      int effectType = this.getSkillValue(this.battleData[2], this.battleData[3], 3);
      if (effectType == 48) {
         for(int slot = 0; slot < this.barCount; ++slot) {
            if (this.battleData[9 + slot] != 65535 && this.getStat(slot, 34) == 0) {
               this.applyItemEffect(slot + 4, this.battleData[9 + slot]);
            }
         }
      } else if (effectType == 47) {
         int slot = this.battleData[4] - 4;
         if (this.battleData[9] != 65535) {
            this.applyItemEffect(slot + 4, this.battleData[9]);
         }
      }

   }

}
