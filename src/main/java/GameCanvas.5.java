import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

	public int ether;
	public int subState;
	public boolean running;
	public boolean redrawAll;
	public boolean soundOn;
	public boolean dirty;
	public boolean partyHealed;
	public int frameCount;
	public long elapsedTicks;
	public long elapsedTime;
	public int animFrame;
	public Image[] boostImages;
	public int[] unitIds;
	public int enemyCheck;
	public int fullRecoverFlag;
	public int[][] downHealTable;
	public Image[] armorImages;
	public Image battleBackground;
	public int listCount;
	public int[] reelOrder;
	public int reelIndex;
	public int scrollY;
	public int unitCount;
	public int[] cursor2;
	public int[] battleData;
	public boolean[] flags;
	public boolean animating;
	public int menuDepth;
	public int cardKey;
	public int cursorIndex;
	public Image[] itemImages;
	public boolean[] redrawPanels;
	public Image panelImage;
	public AudioPresenter bgmPresenter;
	public int[] yesFlags;
	public String[] battleDownHealText;
	public int[] apCosts;
	public String[][] attackInfo;
	public String[] noTexts;
	public int[][][] networkConfig;
	public String[][][] stringTable;

	public void drawPartyStatus(Graphics g) {
		if (!redrawPanels[0] && !redrawAll) {
			return;
		}
		// Clipping to the 83-pixel top band keeps the redraw from touching the other panels. The
		// full clip is restored at the end.
		g.setClip(0, 0, getWidth(), 83);
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0, 0, getWidth(), 83);
		int slot = 0;
		// slot counts only the visible, qualifying members, so panels pack left in 80-pixel steps
		// with no gaps for skipped positions. A position of 255 means empty.
		for (int i = 0; i < 4; i++) {
			int idx = getPosition(i);
			if (idx != 255 && getUnitParam(idx, 20) == 0) {
				int x = 3 + slot * 80;
				int y = 0;
				int yOffset;
				int img;
				// The member equal to getLevel(0) is drawn with a different frame and raised by 2
				// pixels.
				if (getLevel(0) == idx) {
					yOffset = 14;
					img = 28;
				} else {
					yOffset = 16;
					img = 27;
				}
				drawImageAligned(g, armorImages[img], x, y + yOffset, 0);
				drawImageAligned(g, armorImages[1 + idx], x + 1, y + yOffset + 10, 0);
				setColorRgb(g, 0xffffff);
				drawText(g, battleDownHealText[idx], x + 40, y + 2, 0x01);
				// Integer percentage, truncated. Dividing by getUnitParam(idx, 3) throws
				// ArithmeticException if it is 0, so that value must be nonzero for every shown
				// unit. Example: 37 of 120 gives 30%, so a 9-pixel bar out of 32.
				int hpPct = (getUnitParam(idx, 2) * 100) / getUnitParam(idx, 3);
				int hpBar = (32 * hpPct) / 100;
				setColorRgb(g, 0xff);
				drawLineOffset(g, x + 40, y + yOffset + 16, x + 40 + hpBar, y + yOffset + 16);
				drawLineOffset(g, x + 40, y + yOffset + 21, x + 40 + hpBar, y + yOffset + 21);
				setColorRgb(g, 0x8888ff);
				fillRectOffset(g, x + 40, y + yOffset + 17, hpBar, 4);
				// Multiplying by 100 and then dividing by 100 leaves the value unchanged, so the
				// AP bar treats getUnitParam(idx, 16) as already being a 0–100 percentage; 50
				// gives an 8-pixel bar out of 16.
				int apPct = (getUnitParam(idx, 16) * 100) / 100;
				int apBar = (16 * apPct) / 100;
				setColorRgb(g, 0xff0000);
				drawLineOffset(g, x + 39, y + yOffset + 48, x + 39 + apBar, y + yOffset + 48);
				drawLineOffset(g, x + 39, y + yOffset + 51, x + 39 + apBar, y + yOffset + 51);
				setColorRgb(g, 0xff8888);
				fillRectOffset(g, x + 39, y + yOffset + 49, apBar, 2);
				if (getUnitParam(idx, 19) == 0) {
					drawLargeNumber(g, getUnitParam(idx, 2), x + 47, y + yOffset + 6, 0, 2, false, 4);
				} else {
					drawLargeNumber(g, getUnitParam(idx, 2), x + 47, y + yOffset + 6, 1, 2, false, 4);
				}
				drawLargeNumber(g, getUnitParam(idx, 4), x + 27, y + yOffset + 28, 0, 2, false, 4);
				drawLargeNumber(g, getUnitParam(idx, 5), x + 47, y + yOffset + 28, 0, 2, false, 4);
				drawLargeNumber(g, getUnitParam(idx, 17), x + 27, y + yOffset + 54, 0, 2, false, 4);
				for (int b = 0; b < getUnitParam(idx, 6); b++) {
					drawImageAligned(g, boostImages[46], x + 37 + b * 6, y + yOffset + 38, 0);
				}
				if (getUnitParam(idx, 25) != 255) {
					int temp = apCosts[getUnitParam(idx, 25)];
					if (temp != 255) {
						drawImageAligned(g, armorImages[temp], x + 57, y + yOffset + 47, 0);
					}
				}
				slot++;
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawReel(Graphics g) {
		drawImageAligned(g, armorImages[0x22], 0x84, 0xb9, 0);
		if (scrollY < 10) {
			// When scrollY is below 10, the entry three steps ahead in the 4-slot reel order is
			// also drawn below the current one. The modulo keeps the index inside reelOrder, which
			// must hold at least 4 entries.
			int idx = reelOrder[(reelIndex + 3) % 4];
			drawImageAligned(g, armorImages[0x1d + idx], 0x87, 0xe4 + scrollY, 0);
		}
		int s = reelOrder[reelIndex];
		drawImageAligned(g, armorImages[0x1d + s], 0x87, 0xc3 + scrollY, 0);
		int t = reelOrder[(reelIndex + 1) % 4];
		drawImageAligned(g, armorImages[0x1d + t], 0x87, 0xa2 + scrollY, 0);
		// scrollY of exactly 10 draws neither the lower nor the upper extra symbol, only the
		// current and next ones.
		if (scrollY > 10) {
			int u = reelOrder[(reelIndex + 2) % 4];
			drawImageAligned(g, armorImages[0x1d + u], 0x87, 0x81 + scrollY, 0);
		}
		// These black bands are painted after the symbols so that anything scrolled past the reel
		// window is covered.
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0x87, 0x99, 16, 32);
		fillRectOffset(g, 0x87, 0xee, 16, 2);
	}

	public void drawUnits(Graphics g) {
		int imgIdx = 0;
		int imgAdj = 0;
		if (!redrawPanels[2] && !redrawAll) {
			return;
		}
		// Each panel resets the clip to the full screen before returning, so later drawing is not
		// limited to this band.
		g.setClip(0, 83, getWidth(), 81);
		setColorRgb(g, 0x000000);
		fillRectOffset(g, -4, 83, getWidth() + 4, 81);
		drawImageAligned(g, battleBackground, 0, 85, 0);
		for (int i = 0; i < unitCount; i++) {
			if (getStat(i, 34) == 1) {
				continue;
			}
			int x = getStat(i, 32);
			int y = getStat(i, 33) - 10;
			int itemType = getStat(i, 1);
			int size = 48;
			// Sprite size class 0, 1 or 2 decides the anchor offset. Any other value keeps the
			// 48-pixel size, with x and y left as the anchor point.
			if (getStat(i, 2) == 0) {
				x -= 24;
				y -= 48;
			} else if (getStat(i, 2) == 1) {
				x -= 32;
				y -= 64;
				size = 64;
			} else if (getStat(i, 2) == 2) {
				x -= 64;
				y -= 64;
				size = 128;
			}
			// The shake only applies while fullRecoverFlag equals enemyCheck. If battleData[0] is
			// 65535, every unit with stat 34 equal to 0 shakes; otherwise only the unit at
			// cursor2[1] does.
			if ((getEnemyCheck() == 9 || getEnemyCheck() == 41 || getEnemyCheck() == 43) && fullRecoverFlag == enemyCheck) {
				int dx = 0;
				int dy = 0;
				boolean shouldShake = false;
				if (battleData[0] == 65535) {
					if (getStat(i, 34) == 0) {
						shouldShake = true;
					}
				} else if (cursor2[1] == i) {
					shouldShake = true;
				}
				// jitter the sprite during the first frames of the effect
				if (shouldShake && battleData[1] < 16) {
					dx = randomRange(-1, 1);
					dy = randomRange(-1, 1);
				}
				drawImageAligned(g, itemImages[itemType], x + dx, y + dy, 0);
			} else if (getEnemyCheck() == 20 && fullRecoverFlag == enemyCheck) {
				int dx = 0;
				int dy = 0;
				int skill = getSkillInfo(battleData[2], battleData[3], 3);
				if (skill == 47) {
					// battleData[4] is in the shifted numbering used for levels, where values 0–3
					// are not units, so subtracting 4 gives the unit index i.
					if (battleData[4] + -4 == i && battleData[1] < 16) {
						dx = randomRange(-1, 1);
						dy = randomRange(-1, 1);
					}
				} else if (skill == 48) {
					if (battleData[1] < 16) {
						dx = randomRange(-1, 1);
						dy = randomRange(-1, 1);
					}
				}
				drawImageAligned(g, itemImages[itemType], x + dx, y + dy, 0);
			} else if (getEnemyCheck() == 10 && getStat(i, 34) == 2) {
				// reveal the sprite from the top down as the effect progresses
				int drawH = battleData[1] * (size / 16);
				drawImageRegion(g, itemImages[itemType], 0, drawH, size, size - drawH, 0, x, y + drawH, 0);
			} else {
				drawImageAligned(g, itemImages[itemType], x, y, 0);
			}
		}
		if (getEnemyCheck() != 27 || cardKey < 48) {
			g.setClip(0, 0, getWidth(), getHeight());
			return;
		}
		// cardKey values of 48 and above select noTexts by cardKey - 48. Lower values select
		// attackInfo directly, as in drawAttackInfo.
		int n = cardKey + -48;
		setColorRgb(g, 0x808080);
		fillRectOffset(g, 0, 123, 240, 14);
		setColorRgb(g, 0x000000);
		drawText(g, noTexts[n], 120, 124, 1);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawCommandPanel(Graphics g) {
		// This panel ignores redrawAll and is redrawn only when its own redraw flag is set.
		if (!redrawPanels[3]) {
			return;
		}
		g.setClip(130, 164, 110, 80);
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 130, 164, 110, 80);
		drawReel(g);
		drawImageAligned(g, armorImages[0], 132, 165, 0);
		drawImageAligned(g, armorImages[0x21], 132, 181, 0);
		drawImageAligned(g, armorImages[0x23], 132, 238, 0);
		drawImageAligned(g, armorImages[0x36], 157, 183, 0);
		for (int i = 0; i < listCount; i++) {
			// Entries 0–3 use their own icons. Higher entries refer to unit getLevel(i) - 4, whose
			// type picks the icon.
			if (getLevel(i) <= 3) {
				drawImageAligned(g, armorImages[12 + getLevel(i)], 154 + i * 20, 165, 0);
			} else {
				int type = getStat(getLevel(i) + -4, 1);
				drawImageAligned(g, armorImages[5 + type], 154 + i * 20, 165, 0);
			}
		}
		if (!flags[1] && flags[0]) {
			int loopState = 0;
			for (int i = 0; i < 4; i++) {
				int idx = getPosition(i);
				if (idx != 255 && getUnitParam(idx, 20) == 0) {
					if (canQueue(idx)) {
						// Only positions 0–2 have an icon spot, so a member at position 3 is never
						// drawn here even if it can be queued.
						if (i == 0) {
							drawImageAligned(g, armorImages[12 + idx], 159, 221, 0);
							drawImageAligned(g, armorImages[0x11], 177, 223, 0);
						} else if (i == 1) {
							drawImageAligned(g, armorImages[12 + idx], 189, 185, 0);
							drawImageAligned(g, armorImages[0x13], 191, 203, 0);
						} else if (i == 2) {
							drawImageAligned(g, armorImages[12 + idx], 219, 221, 0);
							drawImageAligned(g, armorImages[0x12], 206, 223, 0);
						}
					}
				}
			}
		} else if (flags[1]) {
			if (menuDepth < 4) {
				drawImageAligned(g, armorImages[12 + menuDepth], 189, 203, 0);
			} else {
				int unitType = getStat(menuDepth + -4, 1);
				drawImageAligned(g, armorImages[5 + unitType], 189, 203, 0);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawAttackInfo(Graphics g) {
		if (!redrawPanels[4] && !redrawAll) {
			return;
		}
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0, 165, 130, 80);
		drawImageAligned(g, armorImages['7'], 0, 166, 0);
		setColorRgb(g, 0xffffff);
		// getLevel(0) must be 4 or more here, since it is used as a unit index after subtracting
		// 4.
		drawText(g, getHelpText(getStat(getLevel(0) + -4, 0)), 8, 167, 0);
		setColorRgb(g, 0x4a);
		fillRectOffset6(g, 1, 183, 128, 55, 8, 8);
		setColorRgb(g, 0xcc);
		drawRectOffset6(g, 1, 183, 128, 55, 8, 8);
		if (cardKey >= 48) {
			int i = cardKey + -48;
			setColorRgb(g, 0xffffff);
			int yPos = 187;
			drawText(g, "\u653b\u6483\u30bf\u30a4\u30d7\uff1a" + getUnitName(i, 0), 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5bfe\u8c61\u3000\uff1a" + getUnitName(i, 1), 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5c5e\u6027\u3000\uff1a" + getUnitName(i, 2), 8, yPos, 0);
			yPos += 12;
			drawText(g, "" + getUnitName(i, 3), 8, yPos, 0);
			yPos += 12;
		} else {
			int i = cardKey;
			setColorRgb(g, 0xffffff);
			int yPos = 187;
			drawText(g, "\u653b\u6483\u30bf\u30a4\u30d7\uff1a" + attackInfo[i][0], 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5bfe\u8c61\u3000\uff1a" + attackInfo[i][1], 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5c5e\u6027\u3000\uff1a" + attackInfo[i][2], 8, yPos, 0);
			yPos += 12;
		}
	}

	public void clearInfoPanel(Graphics g) {
		if (!redrawPanels[4] && !redrawAll) {
			return;
		}
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0, 164, 130, 80);
	}

}
