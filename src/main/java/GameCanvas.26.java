import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas extends Canvas implements Runnable, MediaListener
{
  public int cursorIndex;
  public boolean running;
  public boolean dirty;
  public boolean changing;
  public boolean waiting;
  public int stage;
  public Image boostImages[];
  public int effectType;
  public int offset;
  // プレイヤー側(0-3)の状態テーブル
  public int downHealTable[][];
  // 敵側(unitId - 4)の状態テーブル
  public int onTable[][];
  public int areaId;
  public int frameCount;
  public int stageId;
  public int selectedIndex;
  public boolean eventFlag;
  public MediaSound[] sounds;
  public int[][][] dataTable;

  /**
   * Evasion after status effects: status 6 raises it by 25% (40 -> 50), then status 16 halves it
   * (50 -> 25); integer division truncates at each step.
   */
  public int getEvasion(int unitId) {
	    int value;
	    if (unitId < 4) {    // プレイヤー
	      value = getUnitParam(unitId, 12);
	    } else {
	      value = getStat(unitId - 4, 9);
	    }

	    if (hasStatus(unitId, 6)) {
	      value = value * 125 / 100;
	    }
	    if (hasStatus(unitId, 16)) {
	      value = value / 2;
	    }

	    return value;
  }

  // 命中値 = 基本値 + 補正 + 乱数(-10..10) - 相手の回避
  public int calcHit(int unitId, int enemy, int hpoint) {
	    // The result can be negative when the target's evasion exceeds the attacker's total; no
	    // clamping is done here.
	    return hpoint + getMagicDefense(unitId) + randomRange(-10, 10) - getEvasion(enemy);
  }

  // unitId: 0-3 はプレイヤー、4 以上は敵 (unitId - 4)
  public void setStatus(int unitId, int type, int value) {
    // Ids 0-3 index downHealTable directly; any id of 4 or more maps to onTable row unitId - 4, so
    // id 4 is enemy row 0.
    if (unitId < 4) {
      downHealTable[unitId][type] = value;
    } else {
      onTable[unitId - 4][type] = value;
    }
  }

  public void clearStatus(int unitId, int type) {
    if (unitId < 4) {
      downHealTable[unitId][type] = 0;
    } else {
      onTable[unitId - 4][type] = 0;
    }
  }

  public boolean hasStatus(int unitId, int type) {
    if (unitId < 4) {
      // Any nonzero value counts as active, so setStatus with 0 is the same as clearStatus.
      return downHealTable[unitId][type] != 0;
    } else {
      return onTable[unitId - 4][type] != 0;
    }
  }

  // 装備アイテム(パラメータ21)の効果値を取得、0xff は未装備
  public int getItemValue(int unitId, boolean strong) {
    int itemno = getUnitParam(unitId, 21);
    // The 0xff check must come before the table lookup, since 0xff is not a real item index.
    if (itemno == 0xff) {
      return 0;
    }
    if (!strong) {
      return getSystemTable(itemno, 2);
    } else {
      return getSystemTable(itemno, 3);
    }
  }

  // 装備アイテム(パラメータ22)の効果値を取得、0xff は未装備
  public int getDefenseItemValue(int unitId, boolean strong) {
    int itemno = getUnitParam(unitId, 22);
    if (itemno == 0xff) {
      return 0;
    }
    if (!strong) {
      return getSystemTable(itemno, 2);
    } else {
      return getSystemTable(itemno, 3);
    }
  }

  /**
   * Players keep this value in unit parameter 18, enemies in stat 39; setSlotHp writes to the same
   * places.
   */
  public int getSlotHp(int unitId) {
    if (unitId < 4) {
      return getUnitParam(unitId, 18);
    } else {
      return getStat(unitId - 4, 39);
    }
  }

  public void setSlotHp(int unitId, int value) {
    if (unitId < 4) {
      setUnitParam(unitId, 18, value);
    } else {
      setStat(unitId - 4, 39, value);
    }
  }

  // プレイヤーごとのフレーム位置(7 刻み)を設定、ステージ 0-3 以外は別の組
  public void setFrameOffset(int unitId) {
    // Enemies leave stageId unchanged.
    if (unitId >= 4) {
      return;
    }
    boolean nanidori = !(0 <= stage && stage <= 3);
    if (unitId == 0) {
      if (!nanidori) {
        stageId = 0;
      } else {
        stageId = 0 + 7;
      }
    } else if (unitId == 1) {
      if (!nanidori) {
        stageId = 7 + 7;
      } else {
        stageId = 7 + 14;
      }
    } else if (unitId == 2) {
      if (!nanidori) {
        stageId = 7 * 4;
      } else {
        stageId = 7 * 5;
      }
    } else if (unitId == 3) {
      // Unit 3 gets 42 in every stage, unlike units 0-2, which switch sets outside stages 0-3 (for
      // example unit 1: 14 or 21).
      stageId = 7 * 6;
    }
  }

}
