import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

public class GameCanvas
	extends Canvas
	implements Runnable, MediaListener
{
	public int gameState;
	public int subState;
	public boolean activeFlag;
	public boolean pauseFlag;
	public boolean redrawFlag;
	public boolean inputLocked;
	public int frameCount;
	public int demoStep;
	public Image[] images;
	public int transferState;
	// 現在表示中のソフトキーラベルの組み合わせ
	public int labelSet;
	// ソフトキーラベル更新中フラグ
	public boolean hasUsableItem;
	public String leftLabel;
	public String rightLabel;
	public int[][] encounterTable;
	public int[] mapData;
	public int memberCount;
	public int[] battleData;
	public boolean[] flags;
	public boolean animating;
	public int slotNo;
	public int[] frameGuard;
	public int etherMode;
	public int[][] eventTable;
	public int exitState;
	public int[][] skillTable;
	public int powerStrike;
	public int effectType3;
	public int[][] statusTable;
	public int cursor;
	public MediaSound[] sounds;
	public PrimitiveArray primitiveArray;
	public int[] yesFlags;
	public int[][][] chapterData;

	// 種別に応じてソフトキーのラベルを設定する
	public void updateSoftLabels(int labelType) {
		int mode = 0;
		hasUsableItem = true;

		// ラベル番号を決める
		if (labelType == 0) {
			boolean b1 = exitState == -1;
			// b2 is false only when flags[1] is off and flags[2] is on, the same condition that
			// shows ﾌﾞｰｽﾄ on the right key.
			boolean b2 = !(!flags[1] && flags[2]);
			if (b1 == false && b2 == false) {
				mode = 0;
			} else if (b1 == true && b2 == false) {
				mode = 1;
			} else if (b1 == false && b2 == true) {
				mode = 2;
			} else if (b1 == true && b2 == true) {
				mode = 3;
			}
		} else if (labelType == 3) {
			boolean b2 = !(!flags[1] && flags[2]);
			if (b2 == false) {
				mode = 4;
			} else {
				mode = 5;
			}
		} else if (labelType == 1) {
			boolean b2 = !(!flags[1] && flags[2]);
			if (b2 == false) {
				mode = 6;
			} else {
				mode = 7;
			}
		} else if (labelType == 2) {
				mode = 8;
		} else if (labelType == 4) {
				mode = 9;
		} else if (labelType == 5) {
				mode = 10;
		} else if (labelType == 6) {
				mode = 11;
		} else if (labelType == 7) {
				mode = 12;
		} else if (labelType == 8) {
				mode = 13;
		} else if (labelType == 9) {
				mode = 14;
		} else if (labelType == 10) {
				mode = 15;
		}

		// 同じ組み合わせなら更新しない
		if (labelSet == mode) {
			hasUsableItem = false;
			return;
		} else {
			labelSet = mode;
		}

		// 表示する

			if (labelType == 0) {
				if (exitState != -1) leftLabel = "\u7d42\u4e86";	// 終了
				else leftLabel = "\uff92\uff86\uff6d\uff70";	// ﾒﾆｭｰ
				// animating is not part of mode, so a change in it alone does not refresh the
				// right-hand label until the mode changes.
				if (!animating && !flags[1] && flags[2]) rightLabel = "\uff8c\uff9e\uff70\uff7d\uff84";  // ﾌﾞｰｽﾄ
				else rightLabel = null;
		} else if (labelType == 3) {
				leftLabel = null;
				if (!animating && !flags[1] && flags[2]) rightLabel = "\uff8c\uff9e\uff70\uff7d\uff84";  // ﾌﾞｰｽﾄ
				else rightLabel = null;
		} else if (labelType == 1) {
				leftLabel = "\u623b\u308b";	// 戻る
				if (!animating && !flags[1] && flags[2]) rightLabel = "\uff8c\uff9e\uff70\uff7d\uff84";  // ﾌﾞｰｽﾄ
				else rightLabel = null;
		} else if (labelType == 2) {
				leftLabel = null;
				rightLabel = "\u623b\u308b";  // 戻る
		} else if (labelType == 4) {
				leftLabel = null;
				rightLabel = null;
		}

			else if (labelType == 5) {
				leftLabel = "\uff92\uff86\uff6d\uff70";	// ﾒﾆｭｰ
				rightLabel = "\u968a\u5217";  // 隊列
		} else if (labelType == 6) {
				leftLabel = null;
				rightLabel = "\uff7d\uff77\uff6f\uff8c\uff9f";  // ｽｷｯﾌﾟ
		}

			else if (labelType == 7) {
				leftLabel = "\u623b\u308b";	// 戻る
				rightLabel = null;

		} else if (labelType == 8) {
				leftLabel = null;
				rightLabel = "\uff98\uff84\uff97\uff72";  // ﾘﾄﾗｲ

		} else if (labelType == 9) {
				leftLabel = "\u306f\u3044";	// はい
				rightLabel = "\u3044\u3044\u3048";  // いいえ

		} else if (labelType == 10) {
				leftLabel = null;
				rightLabel = "\uff8d\uff99\uff8c\uff9f";  // ﾍﾙﾌﾟ
		}


		setSoftLabel(0, leftLabel);
		setSoftLabel(1, rightLabel);

		hasUsableItem = false;
	}

	public void resetBattleData() {
		// Clears the first 24 entries of battleData; this covers the per-target results stored
		// from index 9.
		for (int b1 = 0; b1 < 24; b1++) {
			battleData[b1] = 0;
		}
	}

	/**
	 * The target is an enemy; its state and defence are read at slot targetId + 4, while
	 * frameGuard is indexed by targetId directly.
	 */
	public int calcAttackDamage(int attackerId, int targetId) {
	    int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getState(targetId+4)!=1) {
			if(randomRange(0, 99) <  15) {
				setSlotHp(targetId+4, 2);
			} else {
				setSlotHp(targetId+4, 0);
			}
		}

		int skillId = powerStrike;
		// powerStrike values of 16 and above use the second set of damage functions with skillId -
		// 16 as the index, and always hit (hitRate 100).
		if (skillId >= 16) {
			// effectType3 is cleared here and on the other branch read from skill field 8, so it
			// always holds a value for the current attack.
			effectType3 = 0;
			hitRate = 100;
			skillId-=16;
			if (getGuardState(attackerId, skillId, 0) == 0) {
				attackerAttack= calcBlitzDamage(attackerId, skillId);
				targetDef=getHitRate(targetId+4);
				random1=randomRange(30, 40);
				// A target whose state is not 0 cuts random3 from 10 to 5 (or 8 on the other
				// branch), halving or trimming the final damage.
				if(getState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeDamage(attackerId, skillId);
				targetDef=getCritRate(targetId+4);
				random1=randomRange(40, 50);
				if(getState(targetId+4)!=0) random3=8; else random3=10;
			}
		} else {
			effectType3 = getSkill(attackerId, skillId, 8);  // エフェクト種別
			hitRate = calcHit(attackerId, targetId, getSkill(attackerId, skillId, 7));  // 命中率
			if (getSkill(attackerId, skillId, 0) == 0) {
				attackerAttack= calcShatterDamage(attackerId, skillId);
				targetDef=getHitRate(targetId+4);
				random1=randomRange(30, 40);
				if(getState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeSkillDamage(attackerId, skillId);
				targetDef=getCritRate(targetId+4);
				random1=randomRange(40, 50);
				if(getState(targetId+4)!=0) random3=8; else random3=10;
			}
		}

		int damage = 0;
		// frameGuard is reset for this target before the roll so a value left over from an earlier
		// attack cannot leak into this result.
		frameGuard[targetId] = 0;
		if (randomRange(0, 99) < hitRate) { // 命中判定
            // Damage is (attack - defence) * random1 * random3 / 100, clamped to at least 1 on a
            // hit. Example: attack 50, defence 30, random1 35, random3 10 gives 20*35*10 = 7000,
            // then 70.
            damage = ((attackerAttack-targetDef)*random1*random3);
			// A negative difference is clamped before dividing, so a weak attacker still lands
			// exactly 1 damage rather than 0 or a negative value.
			if (damage < 0) damage = 0;
			damage /= 100;
			if (damage < 1) damage = 1;

			// 倍率補正
			int etherEffect = checkEther(attackerId, targetId+4);
			if (etherEffect == 0) { // 補正なし
				etherMode = 0;
			} else if (etherEffect == 1) { // １．５倍ダメージ
				// Integer math: 7 * 150 / 100 = 10, so odd values round down.
				damage = damage * 150 / 100;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			} else if (etherEffect == 2) { // ２倍ダメージ
				damage *= 2;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			}
		} else {
			damage = 0;
			frameGuard[targetId] = 3;
		}
		// frameGuard ends as 0 for a plain hit, 2 when the ether multiplier applied, 3 on a miss,
		// and 4 for an unmultiplied hit where random3 was reduced by the target's state.
		if(frameGuard[targetId] == 0 && random3 != 10){
			frameGuard[targetId] = 4;
		}
		return damage;
	}

	/**
	 * The attacker's state is read at attackerId + 4 by checkEther, while the target's slot is
	 * used unshifted, the reverse of calcAttackDamage.
	 */
	public int calcHitDamage(int targetId, int attackerId) {
	    int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getState(targetId)!=1) {
			if(randomRange(0, 99) <  15) {
				setSlotHp(targetId, 2);
			} else {
				setSlotHp(targetId, 0);
			}
		}

		// slotNo of 48 and above reads table row slotNo - 48 and always hits; lower values read
		// party entry slotNo and roll against calcHit.
		if (slotNo >= 48)  {
			hitRate = 100;
			int ii = slotNo - 48;
			if (getTableValue(ii, 0) == 0) {
				attackerAttack=getTableValue(ii, 4)+getStat(attackerId, 4);
				targetDef=getHitRate(targetId)+getGuardBonus(targetId, false);
				random1=randomRange(30, 40);
				if(getState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getTableValue(ii, 4)+getStat(attackerId, 6);
				targetDef=getCritRate(targetId)+getGuardBonus(targetId, true);
				random1=randomRange(40, 50);
				if(getState(targetId)!=0) random3=8; else random3=10;
			}
		} else {
			int battleMember = slotNo;
			hitRate = calcHit(attackerId, targetId, getPartyValue(battleMember, 5));  // 命中率
			if (getPartyValue(battleMember, 0) == 0) {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 4);
				targetDef=getHitRate(targetId)+getGuardBonus(targetId, false);
				random1=randomRange(30, 40);
				if(getState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 6);
				targetDef=getCritRate(targetId)+getGuardBonus(targetId, true);
				random1=randomRange(40, 50);
				if(getState(targetId)!=0) random3=8; else random3=10;
			}
		}

		int damage = 0;
		frameGuard[targetId] = 0;
		if (randomRange(0, 99) < hitRate) { // 命中判定
            damage = ((attackerAttack-targetDef)*random1*random3);
			if (damage < 0) damage = 0;
			damage /= 100;
			if (damage < 1) damage = 1;

			// 倍率補正
			int etherEffect = checkEther(attackerId+4, targetId);
			if (etherEffect == 0) { // 補正なし
				etherMode = 0;
			} else if (etherEffect == 1) { // １．５倍ダメージ
				damage = damage * 150 / 100;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			} else if (etherEffect == 2) { // ２倍ダメージ
				damage *= 2;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			}
		} else {
			damage = 0;
			frameGuard[targetId] = 3;
		}
		if(frameGuard[targetId] == 0 && random3 != 10){
			frameGuard[targetId] = 4;
		}
		return damage;
	}

	/**
	 * Same as calcHitDamage, but the target's state and defence are read at targetId + 4 and no
	 * guard bonus is added to defence.
	 */
	public int calcRefreshDamage(int targetId, int attackerId) {
        int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getState(targetId+4)!=1) {
			if(randomRange(0, 99) <  15) {
				setSlotHp(targetId+4, 2);
			} else {
				setSlotHp(targetId+4, 0);
			}
		}

		if (slotNo >= 48)  {
			hitRate = 100;
			int ii = slotNo - 48;
			if (getTableValue(ii, 0) == 0) {
				attackerAttack=getTableValue(ii, 4)+getStat(attackerId, 4);
				targetDef=getHitRate(targetId+4);
				random1=randomRange(30, 40);
				if(getState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getTableValue(ii, 4)+getStat(attackerId, 6);
				targetDef=getCritRate(targetId+4);
				random1=randomRange(40, 50);
				if(getState(targetId+4)!=0) random3=8; else random3=10;
			}
		} else {
			int battleMember = slotNo;
			hitRate = calcHit(attackerId, targetId, getPartyValue(battleMember, 5));  // 命中率
			if (getPartyValue(battleMember, 0) == 0) {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 4);
				targetDef=getHitRate(targetId+4);
				random1=randomRange(30, 40);
				if(getState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 6);
				targetDef=getCritRate(targetId+4);
				random1=randomRange(40, 50);
				if(getState(targetId+4)!=0) random3=8; else random3=10;
			}
		}

		int damage = 0;
		frameGuard[targetId] = 0;
		if (randomRange(0, 99) < hitRate) { // 命中判定
            damage = ((attackerAttack-targetDef)*random1*random3);
			if (damage < 0) damage = 0;
			damage /= 100;
			if (damage < 1) damage = 1;

			// 倍率補正
			int etherEffect = checkEther(attackerId+4, targetId+4);
			if (etherEffect == 0) { // 補正なし
				etherMode = 0;
			} else if (etherEffect == 1) { // １．５倍ダメージ
				damage = damage * 150 / 100;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			} else if (etherEffect == 2) { // ２倍ダメージ
				damage *= 2;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			}
		} else {
			damage = 0;
			frameGuard[targetId] = 3;
		}
		if(frameGuard[targetId] == 0 && random3 != 10){
			frameGuard[targetId] = 4;
		}
		return damage;
	}

	/**
	 * Same as calcAttackDamage, but the target slot is unshifted, guard bonus is added to defence,
	 * and effectType3 is left unchanged.
	 */
	public int calcVanishDamage(int attackerId, int targetId) {
		int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getState(targetId)!=1) {
			if(randomRange(0, 99) <  15) {
				setSlotHp(targetId, 2);
			} else {
				setSlotHp(targetId, 0);
			}
		}

		int skillId = powerStrike;
		if (skillId >= 16) {
			hitRate = 100;
			skillId-=16;
			if (getGuardState(attackerId, skillId, 0) == 0) {
				attackerAttack= calcBlitzDamage(attackerId, skillId);
				targetDef=getHitRate(targetId)+getGuardBonus(targetId, false);
				random1=randomRange(30, 40);
				if(getState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeDamage(attackerId, skillId);
				targetDef=getCritRate(targetId)+getGuardBonus(targetId, true);
				random1=randomRange(40, 50);
				if(getState(targetId)!=0) random3=8; else random3=10;
			}
		} else {
			hitRate = calcHit(attackerId, targetId, getSkill(attackerId, skillId, 7));  // 命中率
			if (getSkill(attackerId, skillId, 0) == 0) {
				attackerAttack= calcShatterDamage(attackerId, skillId);
				targetDef=getHitRate(targetId)+getGuardBonus(targetId, false);
				random1=randomRange(30, 40);
				if(getState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeSkillDamage(attackerId, skillId);
				targetDef=getCritRate(targetId)+getGuardBonus(targetId, true);
				random1=randomRange(40, 50);
				if(getState(targetId)!=0) random3=8; else random3=10;
			}
		}

		int damage = 0;
		frameGuard[targetId] = 0;
		if (randomRange(0, 99) < hitRate) { // 命中判定
				damage = ((attackerAttack-targetDef)*random1*random3);
			if (damage < 0) damage = 0;
			damage /= 100;
			if (damage < 1) damage = 1;

			// 倍率補正
			int etherEffect = checkEther(attackerId, targetId);
			if (etherEffect == 0) { // 補正なし
				etherMode = 0;
			} else if (etherEffect == 1) { // １．５倍ダメージ
				damage = damage * 150 / 100;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			} else if (etherEffect == 2) { // ２倍ダメージ
				damage *= 2;
				etherMode = etherEffect;
				frameGuard[targetId] = 2;
			}
		} else {
			damage = 0;
			frameGuard[targetId] = 3;
		}
		if(frameGuard[targetId] == 0 && random3 != 10){
			frameGuard[targetId] = 4;
		}
		return damage;
	}

	/**
	 * Results are stored at battleData[9 + targetId]; targets whose stat 34 is nonzero are skipped
	 * and keep their previous entry.
	 */
	public void calcAllAttackDamage(int attackerId) {
		for(int targetId = 0; targetId < memberCount; targetId++) {
			if (getStat(targetId, 34) != 0) continue;
			battleData[9+targetId] = calcAttackDamage(attackerId, targetId);
		}
	}
}
