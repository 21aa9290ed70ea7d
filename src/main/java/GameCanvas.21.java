import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

/**
*GameCanvasクラスはメインとなるゲームを担当します
*/
public class GameCanvas extends Canvas implements Runnable, MediaListener {

    public static CacheLauncherApp gameController = null;
    public int gameMode;
    public boolean ready;
    public boolean running;
    public boolean saveState;
    public boolean resetMenuState;
    public boolean hasCardKey;
    public boolean partyHealed;
    public int logoTimer;
    public long lastTick;
    public int stage;
    public Image[] boostImages;
    public byte[] rawData;
    public int[] unitIds;
    public String messageText;
    public int soundState;
    public int selectedSlot;
    public int unitState;
    public int statusTicks;
    public int[][] specialMoveTable;
    public int[][] ghostList;
    public Image[] armorImages;
    public Image battleBackground;
    public int listCount;
    public int battleVariation;
    public int scrollY;
    public int enemyCount;                  // number of rows of ghostList in use
    public int[] windowPos;
    public int[] battleState;
    public boolean[] flags;
    public boolean animating;
    public int menuDepth;
    public int cardKey;
    public int itemState;
    public Image[] iconImages;
    public boolean[] setFlags;
    public boolean[] smallFlags;
    public int frameCounter;
    public int[][] dropTable;
    public int[] colorTable;
    public int cursorIndex2;
    public int powerStrike;
    public int launchState;
    public int vibrateMode;
    public int[][] skillTable;
    public int neutralEtherAttack;
    public int playbackState;
    public int menuIndex;
    public int openState;
    public boolean nextChapterState;
    public int dxStage;
    public String[] labelText;
    public Image[] effectImages;
    public AudioPresenter audioPresenter;
    public int[][] progressTable;
    public int[] yesFlags;
    public int[][][] nextChapterData;
    public int[][][] dropRates;
    public int[] attackCounts;
    public int[][][] bai12Table;
    public String[] hpTexts;
    public String[] noTexts;
    public String[] bgmNames;
    public String[][][] textTable;
    public int[][][] systemData;
    public int[][] safetyLevels = new int[8][];

    // Battle logic: enemy turn. Choose action and target, then calculate the result
    public void decideEnemyAction() {
    	int actionType = 0;
    	final int turn = getLevel(0);
    	// Turn-order entries 0-3 are party slots and 4 and up are enemies, so subtracting 4 gives
    	// the ghostList row; the same offset is added back for hasStatus.
    	int unit = turn - 4;

    	final int unitAtk = getStat(unit, 20);
    	final int unitGuard = getStat(unit, 21);
    	int rand = randomRange(0, 9);

    	// Below this threshold the unit's standard action (field 11) is used
    	int threshold = 0;
    	// Field 20 sets how often the standard action is used: 0 always, 1 for rolls 0-6 (70%), 2
    	// for 0-4 (50%), 3 for 0-2 (30%); any other value keeps 0, so the action is always random.
    	switch (unitAtk) {
    	case 0:
    		threshold = 10;
    		break;

    	case 1:
    		threshold = 7;
    		break;

    	case 2:
    		threshold = 5;
    		break;

    	case 3:
    		threshold = 3;
    		break;
    	}

    	final int flag8 = getStat(unit, 23);
    	switch (flag8) {
    	case 1:
    		if (getStat(unit, 36) < 1)
    			threshold = 10;
    		break;

    	case 2:
    		// With a limit of 200 in field 38, the standard action is forced while field 3 is
    		// above 40.
    		if (getStat(unit, 3) > getStat(unit, 38) / 5)
    			threshold = 10;
    		break;

    	case 3:
    		// With a limit of 200 in field 38, the standard action is forced while field 3 is
    		// above 100.
    		if (getStat(unit, 3) > getStat(unit, 38) / 2)
    			threshold = 10;
    		break;

    	case 4:{
    		int count = 0;
    		for (int i = 0; i < enemyCount; i++) {
    			if (getStat(i, 34) == 0)
    				count++;
    		}

    		// Counts enemies whose field 34 is 0; the standard action is forced while more than
    		// one of them remains.
    		if (count > 1)
    			threshold = 10;
    		}
    		break;

    	case 5:
    		if (getSoundIndex() != 1)
    			threshold = 10;
    		break;
    	}

    	if (hasStatus(unit + 4, 22))
    		threshold = 10;

    	// A roll at or above the threshold, or no standard action in field 11 (-1), picks a random
    	// filled slot from fields 13-18; with threshold 10 the roll (0-9) never reaches it, so the
    	// standard action is forced unless field 11 is -1.
    	if (rand >= threshold || ghostList[unit][11] == -1) {
    		// Select random action
    		int count = 0;
    		for (int i = 0; i < 6; i++) {
    			// 13-18, action slots
    			if (getStat(unit, 13 + i) != -1)
    				count++;
    		}
    		// Slot ids are offset by 48 so a cardKey of 48 or more marks a slot action and lower
    		// values a standard action; getSystemCell is called with cardKey - 48 to undo the
    		// offset.
    		cardKey = getStat(unit, 13 + randomRange(0, count - 1)) + 48;
    		actionType = getSystemCell(cardKey - 48, 6);

    		// A slot action whose type (field 6) is above 25 is swapped for the standard action
    		// while field 3 equals field 38, e.g. a unit at 40 of 40.
    		if (getSystemCell(cardKey - 48, 6) > 25 && getStat(unit, 3) == getStat(unit, 38))
    			cardKey = getStat(unit, 11);
    	}
    	else
    		// Or select standard action
    		cardKey = getStat(unit, 11);

    	// Select a target
    	if (unitGuard == 0)
    		windowPos[1] = pickWeightedUnit(2, 0);
    	else if (unitGuard == 1)
    		windowPos[1] = pickWeightedUnit(2, 1);
    	else if (unitGuard == 2)
    		windowPos[1] = pickWeightedUnit(13, 1);
    	else if (unitGuard == 3)
    		windowPos[1] = pickWeightedUnit(13, 0);
    	else if (unitGuard == 4)
    		windowPos[1] = pickWeightedUnit(7, 1);
    	else if (unitGuard == 5)
    		windowPos[1] = pickWeightedUnit(9, 1);
    	else {
    		int target;
    		// Repeats until the roll lands on an occupied position (not 255) whose unit has fields
    		// 20 and 19 both 0; if no such unit exists this never ends.
    		do {
    			rand = 1;
    			target = getPosition(randomRange(0, 3));

    			if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    				rand = 0;
    		} while (rand != 0);
    		windowPos[1] = target;
    	}

    	if (cardKey >= 48) {
    		// A status action (type 13-25 but not 22) against a target that already has that
    		// status falls back to the standard action, so the turn is not spent on it again.
    		if (getSystemCell(cardKey - 48, 5) != 0
    				&& actionType >= 13 && actionType <= 25 && actionType != 22)
    			if (hasStatus(windowPos[1], actionType))
    				cardKey = getStat(unit, 11);
    	}

    	windowPos[0] = 1; // 1 = party member target / 0 = enemy-side target
    	// Status 22 on the acting unit overrides the chosen target with a random live unit on
    	// either side; it also forced the standard action above.
    	if (hasStatus(unit + 4, 22)) {
    		int target;
    		do { // Random target on either side
    			rand = 1;
    			windowPos[0] = randomRange(0, 1);

    			if (windowPos[0] == 0) {
    				// randomRange(0, enemyCount - 1) never returns 255, so that check only matters
    				// for the party side; an enemy is accepted while its field 34 is 0.
    				target = randomRange(0, enemyCount - 1);
    				if (target != 255 && getStat(target, 34) == 0)
    					rand = 0;
    			}
    			else {
    				target = getPosition(randomRange(0, 3));
    				if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    					rand = 0;
    			}

    		} while (rand != 0);
    		windowPos[1] = target;
    	}

    	// windowPos[0] picks the formula: 0 means an enemy hits its own side, 1 means it hits the
    	// party.
    	if (windowPos[0] == 0)
    		battleState[0] = calcRefreshDamage(windowPos[1], unit);
    	else
    		battleState[0] = calcHitDamage(windowPos[1], unit);

    	battleState[1] = 0;
    }

    // Battle logic: ally turn with a random target on either side, calculate the result
    public void decideAllyAction() {
    	final int turn = getLevel(0);

    	// powerStrike is rolled as 0 or 1 before the target is chosen.
    	powerStrike = randomRange(0, 1);
    	int rand = 1;
    	int target;
    	// Same target search as for a confused enemy: repeats until a live unit on either side is
    	// hit, and never ends if there is none.
    	do {
    		rand = 1;
    		windowPos[0] = randomRange(0, 1);

    		if (windowPos[0] == 0) {
    			target = randomRange(0, enemyCount - 1);
    			if (target != 255 && getStat(target, 34) == 0)
    				rand = 0;
    		}
    		else {
    			target = getPosition(randomRange(0, 3));
    			if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    				rand = 0;
    		}
    	} while (rand != 0);
    	windowPos[1] = target;

    	if (windowPos[0] == 0)
    		battleState[0] = calcAttackDamage(turn, windowPos[1]);
    	else
    		battleState[0] = calcVanishDamage(turn, windowPos[1]);

    	battleState[1] = 0;
    }

    public boolean checkPartyWiped(int unit) {
    	// Applies the damage in battleState[0] before the HP check, so the check sees the new
    	// value.
    	setUnitState(unit, battleState[0]);

    	if (getUnitParam(unit, 2) <= 0) {
    		// Status 43 revives the unit once at 1 HP and is used up; without it HP is clamped to
    		// 0, field 19 is set, all 49 statuses are cleared and the unit leaves the queue.
    		if (hasStatus(unit, 43)) { // Resurrected
    			setUnitParam(unit, 2, 1);
    			setUnitParam(unit, 19, 0);
    			clearStatus(unit, 43);
    			checkRevive(unit);
    		}
    		else {
    			setUnitParam(unit, 2, 0);
    			setUnitParam(unit, 19, 1);

    			for (int i = 0; i < 49; i++)
    				clearStatus(unit, i);

    			setUnitParam(unit, 25, 255);
    			removeFromQueue(unit);
    		}
    	}

    	int total = 0;
    	int dead = 0;
    	for (int i = 0; i < 4; i++) {
    		if (getUnitParam(i, 20) != 0)
    			continue;
    		else
    			total++;

    		if (getUnitParam(i, 19) != 0) // dead
    			dead++;
    	}

    	// Only slots with field 20 at 0 are counted; if all are excluded, 0 == 0 and the party
    	// counts as wiped.
    	if (dead == total)
    		return true;
    	else
    		return false;
    }

    public boolean checkBattleOver() {
    	for (int i = 0; i < 4; i++) {
    		final int target = getPosition(i);
    		if (target == 255 || getUnitParam(target, 19) != 0 || getUnitParam(target, 20) != 0)
    			continue;

    		// Each live member's damage is read from battleState[10 + unit index], so battleState
    		// needs at least 14 entries.
    		setUnitState(target, battleState[10 + target]);

    		if (getUnitParam(target, 2) <= 0) {
    			if (hasStatus(target, 43)) { // Resurrected
    				setUnitParam(target, 2, 1);
    				setUnitParam(target, 19, 0);
    				clearStatus(target, 43);
    				checkRevive(target);
    			}
    			else {
    				setUnitParam(target, 2, 0);
    				setUnitParam(target, 19, 1);

    				for (int j = 0; j < 49; j++)
    					clearStatus(target, j);

    				setUnitParam(target, 25, 255);
    				removeFromQueue(target);
    			}
    		}
    	}
        int total = 0;
        int dead = 0;
        for (int i = 0; i < 4; i++) {
            if (getUnitParam(i, 20) != 0)
                continue;
            else
                total++;

            if (getUnitParam(i, 19) != 0) // dead
                dead++;
        }

        if (dead == total)
            return true;
        else
            return false;
    }

    public void resetUnitTurns() {
    	for (int i = 0; i < 4; i++)
    		setUnitParam(i, 23, 0);

    	for (int i = 0; i < enemyCount; i++)
    		setGhostValue(i, 37, 0);
    }

    public void clearSetFlags() {
        for (int i = 0; i < 5; i++)
            setFlags[i] = false;
    }

    public void restoreSetFlags() {
        for (int i = 0; i < 5; i++)
            setFlags[i] = smallFlags[i];
    }

    public void clearFlagsBuffer() {
        for (int i = 0; i < 5; i++)
            smallFlags[i] = false;
    }

    public void setFlag(int index) {
        setFlags[index] = true;
    }

    public void markFlag(int index) {
        smallFlags[index] = true;
    }

    public int getLevel(int idx) {
        if (idx >= 0 && idx < 8)
            return safetyLevels[1][idx];
        return 0;
    }

    public void setLevel(int idx, int value) {
        if (idx >= 0 && idx < 8)
            safetyLevels[1][idx] = value;
    }

    public int getPosition(int index) {
        if (index >= 0 && index < 4)
            return safetyLevels[0][index];
        return 255; // empty
    }

    public void setPosition(int index, int value) {
        if (index >= 0 && index < 4) {
            // Only unit indexes 0-3 or 255 (empty) are stored; any other value is dropped without
            // notice.
            if ((value >= 0 && value < 4) || value == 255)
                safetyLevels[0][index] = value;
        }
    }

    public int getUnitParam(int unit, int field) {
        if (unit < 0 || unit >= 4)
            return 0;
        if (field < 0 || field >= 26)
            return 0;
        return specialMoveTable[unit][field];
    }

    public void setUnitParam(int unit, int field, int val) {
        if (unit < 0 || unit >= 4)
            return;
        if (field < 0 || field >= 26)
            return;
        specialMoveTable[unit][field] = val;
    }

    public int getStat(int partner, int field) {
        if (partner < 0 || partner >= enemyCount)
            return 0;
        if (field < 0 || field >= 40)
            return 0;
        return ghostList[partner][field];
    }

    /**
     * These variants bound the row by 4 instead of enemyCount, so they reach rows 0-3 even when
     * fewer enemies are in use.
     */
    public int getStatChecked(int partner, int field) {
        if (partner < 0 || partner >= 4)
            return 0;
        if (field < 0 || field >= 40)
            return 0;
        return ghostList[partner][field];
    }

    public void setGhostValue(int partner, int field, int val) {
        if (partner < 0 || partner >= enemyCount)
            return;
        if (field < 0 || field >= 40)
            return;
        ghostList[partner][field] = val;
    }

    public void setStatChecked(int partner, int field, int val) {
        if (partner < 0 || partner >= 4)
            return;
        if (partner < 0 || field >= 40)
            return;
        ghostList[partner][field] = val;
    }

    public int getSkill(int partner, int skillId, int field) {
        if (partner < 0 || partner >= 4)
            return 0;
        if (skillId < 0 || skillId >= 6)
            return 0;
        if (field < 0 || field >= 9)
            return 0;
        return nextChapterData[partner][skillId][field];
    }

    public String getSkillName(int partner, int skillId) {
        if (partner < 0 || partner >= 4)
            return "";
        if (skillId < 0 || skillId >= 6)
            return "";
        return textTable[2][partner][skillId];
    }

    public int getDropRate(int partner, int dropIdx, int itemSlot) {
        if (partner < 0 || partner >= 4)
            return 0;
        if (dropIdx < 0 || dropIdx >= 6)
            return 0;
        if (itemSlot < 0 || itemSlot >= 12)
            return 0;
        return dropRates[partner][dropIdx][itemSlot];
    }

    public String getTextAt(int case_, int index) {
        if (case_ < 0 || case_ >= 4)
            return "";
        if (index < 0 || index >= 6)
            return "";
        return textTable[3][case_][index];
    }

    public int getBaiValue(int partner, int baiIdx, int field) {
        if (partner < 0 || partner >= 4)
            return 0;
        int maxBai = attackCounts[partner];
        // The valid range is per member, taken from attackCounts.
        if (baiIdx < 0 || baiIdx >= maxBai)
            return 0;
        if (field < 0 || field >= 8)
            return 0;
        return bai12Table[partner][baiIdx][field];
    }

    public String getSpecialName(int partner, int index) {
        if (partner < 0 || partner >= 4)
            return "";
        int maxBai = attackCounts[partner];
        if (index < 0 || index >= maxBai)
            return "";
        return textTable[5][partner][index];
    }

    public int getSystemTable(int sekijun, int type) {
        if (sekijun < 0 || sekijun >= 66)
            return 0;
        if (type < 0 || type >= 4)
            return 0;
        return systemData[4][sekijun][type];
    }

    public String getHelpText(int index) {
        if (index < 0 || index >= 7)
            return "";
        return hpTexts[index];
    }

    public int getPartyValue(int index, int field) {
        if (index < 0 || index >= 7)
            return 0;
        if (field < 0 || field >= 6)
            return 0;
        return systemData[2][index][field];
    }

    public int getSystemCell(int index, int field) {
        if (index < 0 || index >= 10)
            return 0;
        if (field < 0 || field >= 7)
            return 0;
        return systemData[3][index][field];
    }

    public String getUnitName(int unit, int act) {
        if (unit < 0 || unit >= 10)
            return "";
        if (act < 0 || act >= 4)
            return "";
        return textTable[7][unit][act];
    }

    public void initBattle() {
        // Image loading is wrapped in resetState(true)/resetState(false); rawData is dropped
        // afterwards and System.gc() at the end frees the buffers.
        resetState(true);

        iconImages = new Image[7];
        int[] offsetSize;

                rawData = loadRawData(8);

                for (int i = 0; i < 7; i++) {
                    offsetSize = findIntRecord(rawData, i);

                    int offset = offsetSize[0];
                    int size = offsetSize[1];
                    iconImages[i] = loadImage(rawData, offset, size);
                }

                // Background depends on the stage
                if(4 <= stage && stage <= 5)
                	rawData = loadRawData(2);
                else if(6 <= stage && stage <= 7)
                	rawData = loadRawData(3);
                else
                	rawData = loadRawData(4);

                offsetSize = findIntRecord(rawData, 0);

                int offset = offsetSize[0];
                int size = offsetSize[1];
                battleBackground = loadImage(rawData, offset, size);

                rawData = null;

                resetState(false);

        battleVariation = randomRange(0, 3);
        scrollY = 0;
        
        for (int i = 0; i < 4; i++) {
            setUnitParam(i, 17, 0);
            setUnitParam(i, 16, 0);
            setUnitParam(i, 6, 0);
            setUnitParam(i, 24, 0);
            // Field 25 is reset to 255, the same value a defeated unit gets.
            setUnitParam(i, 25, 255);
            setSlotHp(i, 0);
        }

        initSkipFlags();

        // Every turn-order entry starts at 255, i.e. empty.
        for (int i = 0; i < 8; i++)
            setLevel(i, 255);

        listCount = 0;
        flags[0] = false;
        flags[1] = false;

        animating = false;
        menuDepth = 0;
        launchState = 0;

        // A frameCounter of 0 or 1 picks background mode 2 or 3 and slot 3 before the stage is
        // checked.
        if (frameCounter == 0)
            setBackgroundMode(2);
        else if (frameCounter == 1)
            setBackgroundMode(3);
        else if (4 <= stage && stage <= 7)
            setBackgroundMode(0);
        else
            setBackgroundMode(1);

        clearSetFlags();
        clearFlagsBuffer();

        cursorIndex2 = 0;

        for (int i = 0; i < 4; i++)
            colorTable[i] = -1;

        stopAllSound();

        if (frameCounter == 0 || frameCounter == 1)
            setSelectedSlot(3);
        else
            setSelectedSlot(2);

        startPlayback();

        resetKeyState();
        setMenuIndex(3);

        System.gc();
    }

}
