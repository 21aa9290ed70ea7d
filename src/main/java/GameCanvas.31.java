import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
	public static ScriptInterpreter state = null;
	public int helpFlags;
	public int keyState;
	public int stageId;
	public boolean running;
	public boolean messageBoxVisible;
	public boolean battleFlag;
	public boolean soundOn;
	public boolean dirty;
	public int clawCount;
	public int stage;
	public int demoStep;
	public int cursorIndex;
	public Image boostImages[];
	public int unitIds[];
	public int stackMap;
	public Image actionImages[];
	public int flagTable[];
	public int rowFlags[];
	public int[][] codeTable;
	public Image kickImages[];
	public int closeFrame;
	public int timer;
	public boolean endFlag;
	public int cursor3;
	public int getCounter;
	public int fullRecoverFlag;
	public int[] cursor2;
	public int cardKey;
	public String labels[];
	public int menuCount;
	public int cursor;
	public int playerCoordX;
	public int currentRoom;
	public int stateTimer;
	public int stationsClear;
	public int openCount;
	public Image formationImages[];
	public int formationCount;
	public int grenadeIndex;
	public int lostPower;
	public int scrollIndex;
	public int unitCount;
	public boolean skipNextTrigger;
	public int[][] grenadeTable;
	public boolean charSelected;
	public int yesFlags[];
	public int[][] heatBlowTable;
	public int[][][] burningData;
	public String attackInfo[][];

	public void updateEffects() {
		// The interpreter's stack position, registers and five entry slots are saved here because
		// each sprite script below runs on the shared interpreter; they are put back after the
		// loop so the main script resumes where it was.
		int prevStackMap = this.state.stackMap;
		this.state.prevLastData = this.state.lastData2;
		this.state.prevExecuting = this.state.executing;
		this.state.prevOpCountExecuted = this.state.opCountExecuted;
		for (int i = 0; i < 5; i++) {
			this.state.prevEntry[i] = this.state.entry[i];
		}
		
		int numSpecialCharFields = this.state.currentSprites;
		for (int i = 0; i < numSpecialCharFields; i++) {
			this.state.lastReturnIndex = i;

			// Only sprites whose recall index is 0 run their script this frame; each sprite keeps
			// its own label, data and executing flag, swapped in before execute() and stored back
			// after.
			if (this.state.recallIndices[i] == 0) {
				this.state.gosubEntry(this.state.passageLabels[i]);
				this.state.lastData2 = this.state.lastData[i];
				this.state.executing = this.state.labels_r24[i];
				this.state.execute();
				this.state.passageLabels[i] = this.state.stackMap;
				this.state.lastData[i] = this.state.lastData2;
				this.state.labels_r24[i] = this.state.executing;
			}

			// counts down, then switches between the two alternating values
			if (this.state.aliveTimes[i][0] != 0xffff) {
				this.state.aliveTimes[i][3]--;
				if (this.state.aliveTimes[i][3] <= 0) {
					if (this.state.angles[i] == this.state.aliveTimes[i][0]) {
						this.state.angles[i] = this.state.aliveTimes[i][1];
					} else {
						this.state.angles[i] = this.state.aliveTimes[i][0];
					}
					this.state.aliveTimes[i][3] = this.state.aliveTimes[i][2];
					// Setting running asks for a redraw because the sprite's angle changed.
					this.running = true;
				}
			}
		}

		this.state.stackMap = prevStackMap;
		this.state.lastData2 = this.state.prevLastData;
		this.state.executing = this.state.prevExecuting;
		this.state.opCountExecuted = this.state.prevOpCountExecuted;
		for (int i = 0; i < 5; i++) {
			this.state.entry[i] = this.state.prevEntry[i];
		}

		// The count is read again because the scripts run above may have changed it.
		numSpecialCharFields = this.state.currentSprites;
		// Walking backwards lets each removal shift the later entries down one place without
		// skipping an entry still to be checked. Every sprite with recall index 1 is dropped and
		// all of its parallel arrays are kept in step.
		for (int i = numSpecialCharFields - 1; i >= 0; i--) {
			if (this.state.recallIndices[i] == 1) {
				for (int slot = i; slot < numSpecialCharFields - 1; slot++) {
					for (int k = 0; k < 2; k++) {
						this.state.locations[slot][k] = this.state.locations[slot + 1][k];
					}
					for (int k = 0; k < 4; k++) {
						this.state.labels[slot][k] = this.state.labels[slot + 1][k];
					}
					this.state.angles[slot] = this.state.angles[slot + 1];
					this.state.passageLabels[slot] = this.state.passageLabels[slot + 1];
					this.state.recallIndices[slot] = this.state.recallIndices[slot + 1];
					this.state.lastData[slot] = this.state.lastData[slot + 1];
					this.state.labels_r24[slot] = this.state.labels_r24[slot + 1];
					for (int k = 0; k < 4; k++) {
						this.state.aliveTimes[slot][k] = this.state.aliveTimes[slot + 1][k];
					}
				}
				this.state.currentSprites--;
			}
		}
	}
	
	// returns an object index, a block index + 48, or -1 when nothing is in front of the player
	public int findTargetAt() {
		int newY = 0;
		int newX = 0;
		int originX = cursor; //X
		int originY = playerCoordX;//current Y

		// The probe point lies 12 pixels ahead in the facing direction. Codes that differ only by
		// 0x8000 are the two walking frames of the same direction, so they map alike; an unknown
		// code probes the player's own position.
		switch (currentRoom) {
		case 1:
		case 32769:
		case 0:
			newY = originY + 12;
			newX = originX;
			break;
		case 4:
		case 3:
		case 2:
			newY = originY;
			newX = originX + 12;
			break;
		case 6:
		case 32774:
		case 5:
			newY = originY - 12;
			newX = originX;
			break;
		case 32772:
		case 32771:
		case 32770:
			newY = originY;
			newX = originX - 12;
			break;
		default:
			newY = originY;
			newX = originX;
			break;
		}
		for (int i = 0; i < this.state.objectCount; i++) {
			// Objects marked 0xfffe are skipped as targets.
			if (this.state.renderTimes[i][0] != 0xfffe) {
				int objectX = this.state.blockX[i][0];
				int objectY = this.state.blockX[i][1];

				// An object is hit when the probe lies within 8 pixels of its position on both
				// axes, a 17 by 17 box. Objects are checked before blocks, so an object wins where
				// both overlap.
				if (objectX - 8 <= newX && newX <= objectX + 8 && objectY - 8 <= newY
						&& newY <= objectY + 8) {
					return i;
				}
			}
		}
		for (int i = 0; i < this.state.blockCount; i++) {
			// Only live blocks of type 5 can be targeted; a state of 255 removes a block.
			if (this.state.blockState[i] != 255 && this.state.blockType[i] == 5) {
				int blockLeft = this.state.doors[i][0];
				int blockTop = this.state.doors[i][1];

				if (this.state.currentAlive[i] == 255
						|| this.state.currentAlive[i] == 2 && (stationsClear == 28 || stationsClear == 35)
						|| this.state.currentAlive[i] == 3 && stationsClear == 42) {
					if (this.state.currentAlive[i] == 2) {
						// Alive state 2 counts only when stationsClear is 28 or 35, and only while
						// the player stands outside the block (with Y allowing 1 to 4 pixels of
						// slack) but the probe lands inside its 16 pixel cell.
						if ((stationsClear == 28 || stationsClear == 35)
								&& (blockLeft > originX
								|| originX > blockLeft + 16
								|| blockTop > originY - 1 || originY - 4 > blockTop + 16)
								&& blockLeft <= newX && newX <= blockLeft + 16
								&& blockTop <= newY && newY <= blockTop + 16) {
							// Adding 48 keeps block results apart from object indices; callers
							// treat anything at or above 48 as a block.
							return i + 48;
						}
					} else if (blockLeft <= newX && newX <= blockLeft + 16 && blockTop <= newY
							&& newY <= blockTop + 16) {
						return i + 48;
					}
				}
			}
		}
		return -1;
	}
	public void updateFacing() {
		switch (currentRoom) {
		case 1:
		case 32769:
		case 0:
			advance_ani(2);
			return;
		case 4:
		case 3:
		case 2:
			advance_ani(4);
			return;
		case 6:
		case 32774:
		case 5:
			advance_ani(1);
			return;
		case 32772:
		case 32771:
		case 32770:
			advance_ani(3);
			return;
		default:
			return;
		}
	}

	public void updatePlayer() {
		// Bits 0x1 to 0x8 of helpFlags are up, down, left and right, tested in that order, so only
		// one direction is handled per frame. Holding one flips between its two walk frames every
		// 4 frames; a blocked 4 pixel step sets the standing frame instead.
		if ((helpFlags & 0x1) != 0) {
			if (currentRoom == 6) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 32774;
				}
			} else if (currentRoom == 32774) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 6;
				}
			} else {
				stateTimer = 0;
				currentRoom = 6;
			}
			if (!canMoveTo(cursor, playerCoordX - 4)) {
				stateTimer = 0;
				if (currentRoom != 5) {
					currentRoom = 5;
					running = true;
				}
			}
			advance_ani(1);
		} else if ((helpFlags & 0x2) != 0) {
			if (currentRoom == 1) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 32769;
				}
			} else if (currentRoom == 32769) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 1;
				}
			} else {
				stateTimer = 0;
				currentRoom = 1;
			}
			if (!canMoveTo(cursor, playerCoordX + 4)) {
				stateTimer = 0;
				if (currentRoom != 0) {
					currentRoom = 0;
					running = true;
				}
			}
			advance_ani(2);
		} else if ((helpFlags & 0x4) != 0) {
			if (currentRoom == 32771) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 32772;
				}
			} else if (currentRoom == 32772) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 32771;
				}
			} else {
				stateTimer = 0;
				currentRoom = 32771;
			}
			if (!canMoveTo(cursor - 4, playerCoordX)) {
				stateTimer = 0;
				if (currentRoom != 32770) {
					currentRoom = 32770;
					running = true;
				}
			}
			advance_ani(3);
		} else if ((helpFlags & 0x8) != 0) {
			if (currentRoom == 3) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 4;
				}
			} else if (currentRoom == 4) {
				stateTimer++;
				if (stateTimer >= 4) {
					stateTimer = 0;
					currentRoom = 3;
				}
			} else {
				stateTimer = 0;
				currentRoom = 3;
			}
			if (!canMoveTo(cursor + 4, playerCoordX)) {
				stateTimer = 0;
				if (currentRoom != 2) {
					currentRoom = 2;
					running = true;
				}
			}
			advance_ani(4);
		} else if ((keyState & 4112) != 0) {
			int currentChoice = 0;
			int typeDir = findTargetAt();
			if (typeDir != -1 && typeDir < 48) {
				// the object turns to face the player
				switch (currentRoom) {
				case 1:
				case 32769:
				case 0:
					currentChoice = 5;
					break;
				case 4:
				case 3:
				case 2:
					currentChoice = 32770;
					break;
				case 6:
				case 32774:
				case 5:
					currentChoice = 0;
					break;
				case 32772:
				case 32771:
				case 32770:
					currentChoice = 2;
					break;
				default:
					break;
				}
				if (this.state.renderTimes[typeDir][0] == 0xffff) {
					this.state.renderTimes[typeDir][1] = 0xffff;
				} else {
					this.state.renderTimes[typeDir][1] = this.state.renderTimes[typeDir][0] + currentChoice;
				}
				this.state.lastLabel = typeDir;
				this.state.gosub(this.state.objectScripts[typeDir]);
				changeMode(4);
				setHpEpFull(1);
				running = true;
			} else if (typeDir != -1) {
				typeDir -= 48;
				this.state.lastBlockIndex = typeDir;
				this.state.gosub(this.state.block_ro2[typeDir]);
				changeMode(4);
				setHpEpFull(1);
				running = true;
			}
		} else {
			// Releasing every key drops any walk frame back to the standing frame of the same
			// direction.
			stateTimer = 0;
			if (currentRoom == 1 || currentRoom == 32769) {
				currentRoom = 0;
				running = true;
			} else if (currentRoom == 6 || currentRoom == 32774) {
				currentRoom = 5;
				running = true;
			} else if (currentRoom == 32771 || currentRoom == 32772) {
				currentRoom = 32770;
				running = true;
			} else if (currentRoom == 3 || currentRoom == 4) {
				currentRoom = 2;
				running = true;
			}
		}
		// lostPower holds the active pickup tag, 255 meaning none; scrollIndex counts its frames
		// down, and when it goes below zero the effect is stopped.
		if (lostPower != 255) {
			scrollIndex--;
			if (scrollIndex < 0) {
				stopDownload();
				lostPower = 255;
				running = true;
			}
		}
		checkItemPickup();
	}
	public void checkItemPickup() {
		int originX = cursor; //X
		int originY = playerCoordX;//current Y
		for (int i = 0; i < this.state.wall_cnt; i++) {
			int areaX = this.state.goingThrough[i][0];
			int areaY = this.state.goingThrough[i][1];
			int areaWidth = this.state.op_work[i][0];
			int areaHeight = this.state.op_work[i][1];
			int requiredFlag = this.state.preambleBoth[i];

			// A required flag of -1 means the area is always active. The area spans width and
			// height in 16 pixel tiles from its origin, so a width of 2 covers X to X+32
			// inclusive.
			if ((requiredFlag == -1 || this.state.tmpFixedArea[requiredFlag] == 1)
					&& (originX >= areaX && originX <= areaX + areaWidth * 16 && originY >= areaY
					&& originY <= areaY + areaHeight * 16)) {
				this.state.gosubFast(this.state.radar[i]);
				changeMode(4);
				setHpEpFull(1);
				return;
			}
		}
	}
	
	public void advance_ani(int direction) {
		// skipNextTrigger suppresses exactly one block trigger check, then clears itself.
		if (skipNextTrigger == true) {
			skipNextTrigger = false;
			return;
		}
		int originX = cursor; //X
		int originY = playerCoordX;//current Y
		for (int i = 0; i < this.state.blockCount; i++) {
			int doorX = this.state.doors[i][0];
			int doorY = this.state.doors[i][1];
			// Type 6 and type 0 blocks fire from any direction; other types fire only when their
			// type equals the direction given.
			if (this.state.blockType[i] != 6 && this.state.blockType[i] != 0 && this.state.blockType[i] != direction) {
				continue;
			}
			if (originX >= doorX && originX <= doorX + 16 && originY >= doorY && originY <= doorY + 16) {
				// A type 0 block runs its script at once without switching mode.
				if (this.state.blockType[i] == 0) {					
					this.state.gosub(this.state.block_ro2[i]);
					this.state.execute();
					return;
				}
				this.state.gosub(this.state.block_ro2[i]);
				changeMode(4);
				setHpEpFull(1);
				return;
			}
		}
	}

	public void item_get() {
		int originX = cursor; //X
		int originY = playerCoordX;//current Y
		// The item the player still stands on is remembered so its effect is not started again
		// each frame; the index goes back to 255 once the player leaves its 16 pixel cell.
		if (grenadeIndex != 255) {
			int itemX = this.state.jougai[grenadeIndex][0];
			int itemY = this.state.jougai[grenadeIndex][1];
			if (itemX > originX || originX > itemX + 16 || itemY > originY
					|| originY > itemY + 16) {
				grenadeIndex = 255;
			}
		}
		if (grenadeIndex == 255) {
			for (int i = 0; i < this.state.okane_cnt; i++) {
				int itemX = this.state.jougai[i][0];
				int itemY = this.state.jougai[i][1];
				if (originX >= itemX && originX <= itemX + 16 && originY >= itemY
						&& originY <= itemY + 16) {
					grenadeIndex = i;
					lostPower = this.state.jougai_tag[i];
					// Tag 2 does not reload the effect countdown.
					if (lostPower != 2) {
						scrollIndex = 15;
					}
					switch (this.state.jougai_tag[i]) {
					case 0:
						for (int unit = 0; unit < 4; unit++) {
							// Tag 0 sets each unit's stat to a fifth of its parameter 3, so a
							// parameter of 50 gives 10.
							setStatValue(unit, getUnitParam(unit, 3) / 5);
						}
						playEffect(8);
						startDownload(15);
						break;
					case 3:
						for (int unit = 0; unit < 4; unit++) {
							setStatValue(unit, 10);
						}
						playEffect(8);
						startDownload(15);
						break;
					case 4:
						for (int unit = 0; unit < 4; unit++) {
							setStatValue(unit, 30);
						}
						playEffect(8);
						startDownload(15);
						break;
					case 5:
						for (int unit = 0; unit < 4; unit++) {
							setStatValue(unit, 60);
						}
						playEffect(8);
						startDownload(15);
						break;
					}
					for (int unit = 0; unit < 4; unit++) {
						// A unit whose parameter 2 is 0 is set to 1.
						if (getUnitParam(unit, 2) == 0) {
							setUnitParam(unit, 2, 1);
						}
					}
				}
			}
		}
	}
	
	public int getImageHeight(int i) {
		// Bit 0x8000 is dropped before indexing the image arrays, and an index past the loaded
		// count returns 0 rather than reading past the end.
		if ((i & 0x8000) != 0) {
			i &= ~0x8000;
		}
		if (getResult() == 9) {
			if (i >= yesFlags[closeFrame]) {
				return 0;
			}
			return kickImages[i].getHeight();
		} 
		if(i >= this.formationCount) {
			return 0;
		} 
		return formationImages[i].getHeight();
	}
	public int getImageWidth(int i) {
		if ((i & 0x8000) != 0) {
			i &= ~0x8000;
		}
		if (getResult() == 9) {
			if (i >= yesFlags[closeFrame]) {
				return 0;
			}
			return kickImages[i].getWidth();
		} 
		if(i >= this.formationCount) {
			return 0;
		} 
		return formationImages[i].getWidth();
	}
	
	public void drawMessageBox(Graphics g) {
		// When the box is hidden it still draws if cursor3 is nonzero and endFlag is set.
		if (messageBoxVisible == false && (cursor3 == 0 || !endFlag)) {
			return;
		}
		if (cursor3 == 0) {
			return;
		}
		// cursor3 values 1 to 4 draw a growing box, 16 pixels taller per step and centred on the
		// full box; cursor3 of 4 gives a 64 pixel box starting 9 pixels below stageWidth.
		if (cursor3 < 5) {
			drawRectOffset(g, 0, state.stageWidth + 41 - (cursor3 * 16) / 2, 239, cursor3 * 16);
			return;
		}

		int textY = state.stageWidth + 4;
		int textX = 6;
		drawRectOffset(g, 0, state.stageWidth, 239, 75);
		if (state.isEndOp()) {
			setColorRgb(g, 16777215);
			drawTextAligned(g, "はい", textX + 12, textY, 0, false);
			drawTextAligned(g, "いいえ", textX + 12, textY + 12, 0, false);
			// The choice cursor sits 12 pixels per line beside the yes/no options, following
			// cursor2[0].
			g.drawImage(boostImages[42], textX + 2, textY + this.cursor2[0] * 12 + 4);
			return;
		}
		if (this.state.layerMask != 255) {
			g.drawImage(actionImages[state.layerMask], 2, state.stageWidth + 6 + 9);
			textX += 24;
		}
		setColorRgb(g, 16777215);
		if (this.state.currentText != "") {
			drawTextAligned(g, this.state.currentText, textX, textY, 0, false);
			textY += 13;
		}
		if (!this.state.isWaitOp() && !soundOn) {
			if (this.state.isTextOp()) {
				for (int line = 0; line < this.state.modulatedCount - 1; line++) {
					setColorRgb(g, 16777215);
					drawTextAligned(g, this.state.textLines[line], textX, textY, 0, false);
					textY += 13;
				}
				// The last line shows only registers[2] characters, so text appears one character
				// at a time.
				String string = this.state.textLines[this.state.modulatedCount - 1].substring(0, this.state.registers[2]);
				setColorRgb(g, 16777215);
				drawTextAligned(g, string, textX, textY, 0, false);
			}
		} else {
			for (int line = 0; line < this.state.modulatedCount; line++) {
				setColorRgb(g, 16777215);
				drawTextAligned(g, this.state.textLines[line], textX, textY, 0, false);
				textY += 13;
			}
		}
		if (this.state.isLoopOp() && endFlag) {
			// clawCount % 4 bobs the prompt image up and down by 0 to 3 pixels.
			g.drawImage(boostImages[43], 232, state.stageWidth + 66 + clawCount % 4);
		}
	}
	public void paintPartyList(Graphics g) {
		if (this.state.isBranchOp()) {
			for (int i = 0; i < this.state.modulatedCount; i++) {
				setColorRgb(g, 16777215);
				// A timer of 1 draws the text in black instead of white.
				if (timer == 1) {
					setColorRgb(g, 0);
				}
				drawText(g, this.state.textLines[i], 2, this.state.history[i], 0);
			}
		} else if (this.state.isSpriteOp()) {
			for (int i = 0; i < this.state.modulatedCount - 1; i++) {
				setColorRgb(g, 16777215);
				if (timer == 1) {
					setColorRgb(g, 0);
				}
				drawText(g, this.state.textLines[i], 2, this.state.history[i], 0);
			}
			String string = this.state.textLines[this.state.modulatedCount - 1].substring(0, this.state.registers[2]);
			setColorRgb(g, 16777215);
			if (timer == 1) {
				setColorRgb(g, 0);
			}

			drawText(g, string, 2, this.state.history[this.state.modulatedCount - 1], 0);
		}
		if (this.state.hasChoices()) {
			int i = this.state.history[this.state.modulatedCount - 1] + 12;
			g.drawImage(boostImages[43], 230, i + clawCount % 4);
		}
	}

	protected void writeIntBigEndian(byte[] bs, int i, int value) {
		// Writes four bytes, most significant first; 0x01020304 becomes 01 02 03 04 at bs[i] to
		// bs[i+3].
		bs[i + 0] = (byte) ((value >> 24) & 0xff);
		bs[i + 1] = (byte) ((value >> 16) & 0xff);
		bs[i + 2] = (byte) ((value >> 8) & 0xff);
		bs[i + 3] = (byte) ((value >> 0) & 0xff);
	}

	protected void sendSaveData() {
		byte[] puzzleState = null;
		puzzleState = open();
		writeScratchBytes(52, puzzleState, puzzleState.length);
	}
}
