import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener{
	/** Effect type 3: particles move upward */
	static final int EFFECT_UP_RAIN = 3;
	/** Effect type 4: particles move downward */
	static final int EFFECT_DOWN_RAIN = 4;
	public static ScriptInterpreter	state			= null;
	public int						cursorIndex;
	public boolean					running;
	public boolean					redraw;
	public boolean					soundOn;
	public boolean					dirty;
	public int						stage;
	/** Active effect type (0: none, 1 to 4) */
	public int						effectType2;
	/** Images used in place of formationImages while getResult() is 9 */
	public Image[]					kickImages;
	public boolean[]				flags;
	public int[][]					skillTable;
	/** Camera X (scroll) */
	public int						cameraX;
	/** Camera Y (scroll) */
	public int						cameraY;
	/** Cursor X in map coordinates */
	public int						cursor;
	/** Cursor Y in map coordinates */
	public int						targetY;
	public int						currentRoom;
	public int						stageId;
	/** Sprite image table */
	public Image[]					formationImages;
	/**
	 * Particle table of the active effect.
	 * [slot][0: X, 1: Y, 2: value that depends on the effect, 3: remaining frames]
	 */
	public int[][]					grenadeTable;
	public int[][][]				burningData;
	public int[][][]				networkConfig;
	
	/**
	 * Draws the map objects and sprites of the given layer.
	 */
	public void drawSprites(Graphics g,int index) {
		int dx = 0;
		int dy = 0;
		int c = 0;
		int cx = 0;
		int cy = 0;
		int srcX = 0;
		int srcY = 0;
		int srcW = 0;
		int srcH = 0;
		for(int i=0;i < state.objectCount;i++){
			if((state.objectTypes[i] == 2) || (state.objectImages[i] == 254) || (state.objectImages[i] == 255))
			{
				// type 2 objects are drawn only where they lie in the area beside the cursor
				if ((state.objectTypes[i] == 2) && (state.objectImages[i] != 254) && (state.objectImages[i] != 255) && (index == 0)
						&& ((stageId == 28) || (stageId == 35))) {
					int x = state.objectPositions[i][0];
					int y = state.objectPositions[i][1];
					// Objects whose 16x16 box contains the cursor point are skipped entirely. Only
					// the other type 2 objects are considered for the strip drawing below.
					if (((x <= cursor) && (cursor <= x + 16) && ((y <= targetY - 1) && (targetY - 4 <= y + 16))) != true) {
						cx = cursor - cameraX;
						cy = targetY - cameraY;
						c = state.objectImages[i];
						srcX = 0;
						srcY = 0;
						srcW = 16;
						srcH = 16;
						dx = state.objectPositions[i][0] - cameraX;
						dy = state.objectPositions[i][1] - cameraY;
						if((currentRoom == 0x8001) || (currentRoom ==  1) || (currentRoom ==  0)) {
							// area below the cursor
							if(((cx - 24 - 16 <= dx) && (dx + 16 <= cx + 24 + 16)
									&& (cy <= dy) && (dy + 16 <= cy + 48 + 16)) == true){
								// Clips the 16x16 tile to the 48-pixel-wide strip centred on the
								// cursor. For example, with cx = 100 and dx = 70, srcX = 100 - 24
								// - 70 = 6, so columns 6 to 15 are drawn at 76, which is cx - 24.
								// The width passed on is always srcW - srcX, so srcW holds the
								// right edge rather than a width.
								if(cx-24 > dx){srcX = cx - 24 - dx;}else if(dx+16 > cx+24){srcW = dx+16 - (cx+24);}
								if(dy+16 > cy+48){srcH = 16 - (dy+16 - (cy+48));}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((currentRoom ==  4) || (currentRoom ==  3) || (currentRoom ==  2)) {
							// area right of the cursor
							if(((cx <= dx) && (dx + 16 <= cx + 56 + 16)
									&& (cy - 24 - 16 <= dy) && (dy + 16 <= cy + 24 + 16)) == true){
								if(cy-24 > dy){srcY = cy - 24 - dy;}else if(dy+16 > cy+24){srcH = dy+16 - (cy+24);}
								if(dx+16 > cx+56){srcW = 16 - (dx+16 - (cx+56));}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((currentRoom ==  0x8006) || (currentRoom == 6) || (currentRoom == 5)) {
							// area above the cursor
							if(((cx - 24 - 16 <= dx) && (dx + 16 <= cx + 24 + 16)
								&& (cy - 48 - 16 <= dy) && (dy + 16 <= cy)) == true){
								if(cx-24 > dx){
									srcX = cx - 24 - dx;
								}
								else if(dx+16 > cx+24){
									srcW = dx+16 - (cx+24);
								}
								if(cy-48 > dy){
									srcY = cy - 48 - dy;
								}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((currentRoom ==  0x8004) || (currentRoom ==  0x8003) || (currentRoom ==  0x8002)) {
							// area left of the cursor
							if(((cx - 56 - 16 <= dx) && (dx + 16 <= cx)
								&& (cy - 24 - 16 <= dy) && (dy + 16 <= cy + 24 + 16)) == true){
								if(cy-24 > dy){
									srcY = cy - 24 - dy;
								}
								else if(dy+16 > cy+24){
									srcH = dy+16 - (cy+24);
								}
								if(cx-56 > dx){
									srcX = cx - 56 - dx;
								}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
					}
				}
			} else {
				dx = state.objectPositions[i][0] - cameraX;
				dy = state.objectPositions[i][1] - cameraY;
				drawSprite(g,dx,dy,0,state.objectImages[i],index);
			}
		}
		
		for(int i=0;i < state.spriteCount;i++){
			// A frame of 0xff marks an unused sprite slot.
			if(state.spriteFrames[i] == 0xff){continue;}
			dx = state.spritePositions[i][0] - cameraX;
			dy = state.spritePositions[i][1] - cameraY;
			// Bit 0x10000 of the frame selects the clipped draw. In that case spriteTargets[i][1]
			// is the number of cut pixels and [2] selects the drawn part.
			if((state.spriteFrames[i] & 65536) != 0) {
				drawSpriteClipped(g,dx,dy,state.spriteFlags[i],state.spriteFrames[i],state.spriteTargets[i][1],state.spriteTargets[i][2],index);
			}
			else
			{
				drawSprite(g,dx,dy,state.spriteFlags[i],state.spriteFrames[i],index);
			}
			if((stage == 2) || (stage == 1)) {
				if (((state.flags[79] == 1)&&(i == 0))||
				((state.flags[78] == 1)&&(i == 1))||
				((state.flags[77] == 1)&&(i == 2))) {
					// A marker image is drawn 18 pixels above the first three sprites while flags
					// 79, 78 and 77 are set for them.
					drawImageAligned(g,formationImages[145],dx,dy-18,0);
				}
			}
		}
	}
	/**
	 * Draws a map sprite.
	 * @param g Graphics context
	 * @param x X coordinate (adjusted for camera)
	 * @param y Y coordinate (adjusted for camera)
	 * @param flg 0: layer chosen by position against the cursor, 1: always layer 0, 2: always layer 1
	 * @param c Image index; bit 0x8000 draws it through drawImageRegion with mode 1
	 * @param index Layer being drawn: 0 behind the cursor, 1 in front of it, other values draw every sprite
	 */
	public void drawSprite(Graphics g,int x,int y,int flg, int c,int index) {
		boolean disp = false;
		// While getResult() is 9 the sprite comes from kickImages and is shifted by state.textDelay.
		boolean bKick = false;
		// While getResult() is 9, kickImages must hold every index that formationImages is given
		// here.
		if(getResult() == 9){bKick = true;}
		int bx = cursor - cameraX;
		int by = targetY - cameraY;
		int n = c;
		int w = 0,h = 0;
		// The 0x8000 bit only selects the draw mode, so it is cleared before indexing the image
		// table.
		if((c & 32768) != 0) {n = c & ~32768;}
		if(bKick == false){
			w = formationImages[n].getWidth();
			h = formationImages[n].getHeight();
		}
		else
		{
			w = kickImages[n].getWidth();
			h = kickImages[n].getHeight();
		}
		// draw only if an edge lies within the screen area (-32 to 240)
		if(((-32<x && x<240) || (-32< x + w && x + w<240)) &&
		    ((-32<y && y<240) || (-32< y + h && y + h<240)) == true){
				disp = true;
		}
		else
		{
			return;
		}
		if(index == 0) {
			// Layer 0 takes sprites whose bottom edge is at or above the cursor row, and layer 1
			// takes the rest. This lets the cursor sprite be drawn between the two layers.
			if((((y + h <= by)) && (flg == 0)) || (flg == 1)) {disp = true;}else{disp = false;}
		}
		else if(index == 1) {
			if(((y + h > by) && (flg == 0)) || (flg == 2)) {disp = true;}else{disp = false;}
		}
		else
		{
			disp = true;
		}
		if (disp != true) {
			return;
		}
		if(bKick == false){
			if((stage == 11) && (state.flags[31] == 1) && (state.flags[55] != 1)
					&& (c == 70)){
				// cut a random 4 to 8 pixels off the bottom
				int nAlpha4 = randomRange(4,8);
				// A new cut is picked on every frame, so the sprite's bottom edge flickers.
				drawImageRegion(g,formationImages[n],0,0,w,h-nAlpha4,1,x,y,0);
			}
			else
			{if((c & 32768) != 0) {
				drawImageRegion(g,formationImages[n],0,0,w,h,1,x,y,0);
			}
			else
			{
				drawImageAligned(g,formationImages[n],x,y,0);
			}
		}}
		else
		{
			if((c & 32768) != 0) {
				drawImageRegion(g,kickImages[n],0,0,w,h,1,x,y + state.textDelay,0);
			}
			else
			{
				drawImageAligned(g,kickImages[n],x,y + state.textDelay,0);
			}
		}
	}
	/**
	 * Draws a map sprite with part of it cut off and spawns particles of the active effect at the cut line.
	 * @param g Graphics context
	 * @param x X coordinate (adjusted for camera)
	 * @param y Y coordinate (adjusted for camera)
	 * @param flg 0: layer chosen by position against the cursor, 1: always layer 0, 2: always layer 1
	 * @param c Image index; bit 0x8000 draws it through drawImageRegion with mode 1, bit 0x10000 marks a clipped sprite
	 * @param _clipSize Number of pixels used by the cut
	 * @param _flags Selects which part of the image is drawn
	 * @param index Layer being drawn: 0 behind the cursor, 1 in front of it, other values draw every sprite
	 */
	public void drawSpriteClipped(Graphics g,int x,int y,int flg, int c,int _clipSize,int _flags,int index) {
		boolean disp = false;
		boolean bKick = false;
		if(getResult() == 9){bKick = true;}
		int bx = cursor - cameraX;
		int by = targetY - cameraY;
		int n = c;
		int w = 0,h = 0;
		if((c & 32768) != 0) {n = c & ~32768;}
		// The 0x10000 marker must be stripped along with 0x8000 before n is used as an image
		// index.
		if((n & 65536) != 0) {n &= ~65536;}
		if(bKick == false){
			w = formationImages[n].getWidth();
			h = formationImages[n].getHeight();
		}
		else
		{
			w = kickImages[n].getWidth();
			h = kickImages[n].getHeight();
		}
		// draw only if an edge lies within the screen area (-32 to 240)
		if(((-32<x && x<240) || (-32< x + w && x + w<240)) &&
		    ((-32<y && y<240) || (-32< y + h && y + h<240)) == true){
				disp = true;
		}
		else
		{
			return;
		}
		if(index == 0) {
			if((((y + h <= by)) && (flg == 0)) || (flg == 1)) {disp = true;}else{disp = false;}
		}
		else if(index == 1) {
			if(((y + h > by) && (flg == 0)) || (flg == 2)) {disp = true;}else{disp = false;}
		}
		else
		{
			disp = true;
		}
		if (disp != true) {
			return;
		}
		// Particles are spawned on every call, so the spawn rate follows the draw rate. Effect 2
		// spawns three per call. When all 30 slots are busy the extra spawns are dropped.
		if((stage != 9) || (state.flags[79] != 1)) {
			if(effectType2 == EFFECT_UP_RAIN) {
				// The third argument is the Y limit for effects 3 and 4. Rising particles use the
				// sprite top (y) and falling ones use the sprite bottom (y + h).
				spawnGrenade(x,y + h - _clipSize,y);
			}
			else if(effectType2 == EFFECT_DOWN_RAIN) {
				spawnGrenade(x,y + h - _clipSize,y + h);
			}
			else
			{
				spawnGrenade(x,y + h - _clipSize,w);
				if(effectType2 == 2) {
					spawnGrenade(x,y + h - _clipSize,w);
					spawnGrenade(x,y + h - _clipSize,w);
				}
			}
		}
		if(bKick == false){
			// Flags 3 and 4 keep the top h - _clipSize rows. Flag 5 and the default case keep the
			// bottom _clipSize rows at their original position.
			if((_flags == 3) ||
					(_flags == 4)) {
				if((c & 32768) != 0) {
					drawImageRegion(g,formationImages[n],0,0,w,h - _clipSize,1,x,y,0);
				}
				else
				{
					drawImageRegion(g,formationImages[n],0,0,w,h - _clipSize,0,x,y,0);
				}
			}
			else if(_flags == 5) {
				if((c & 32768) != 0) {
					drawImageRegion(g,formationImages[n],0,0,w,_clipSize,1,x,y + (h - _clipSize),0);
				}
				else
				{
					drawImageRegion(g,formationImages[n],0,0,w,_clipSize,0,x,y + (h - _clipSize),0);
				}
			}
			else if((_flags == 6) ||
					(_flags == 7)) {
				// Flags 6 and 7 skip the left _clipSize columns. Flags 8 and 9 draw the left part
				// shifted right by _clipSize.
				if((c & 32768) != 0) {
					drawImageRegion(g,formationImages[n],_clipSize,0,w - _clipSize,h,1,x,y,0);
				}
				else
				{
					drawImageRegion(g,formationImages[n],_clipSize,0,w - _clipSize,h,0,x,y,0);
				}
			}
			else if((_flags == 8) ||
					(_flags == 9)) {
				if((c & 32768) != 0) {
					drawImageRegion(g,formationImages[n],0,0,w - _clipSize,h,1,x + _clipSize,y,0);
				}
				else
				{
					drawImageRegion(g,formationImages[n],0,0,w - _clipSize,h,0,x + _clipSize,y,0);
				}
			}
			else
			{
				if((c & 32768) != 0) {
					drawImageRegion(g,formationImages[n],0,h - _clipSize,w,_clipSize,1,x,(y + (h - _clipSize)),0);
				}
				else
				{
					drawImageRegion(g,formationImages[n],0,h - _clipSize,w,_clipSize,0,x,y + (h - _clipSize),0);
				}
			}
		}
		else
		{
			if((c & 32768) != 0) {
				drawImageRegion(g,kickImages[n],0,h - _clipSize,w,_clipSize,1,x,(y + (h - _clipSize) + state.textDelay),0);
			}
			else
			{
				drawImageRegion(g,kickImages[n],0,h - _clipSize,w,_clipSize,0,x,y + (h - _clipSize) + state.textDelay,0);
			}
		}
	}
	/**
	 * Clears the particles and selects the active effect.
	 * @param effectID Effect type (1 to 4)
	 */
	public void setEffectType(int effectID){
		// Particles are cleared before the type changes because slot fields mean different things
		// per effect. Effects 1 and 2 treat a slot as busy while [2] or [3] is non-zero, while
		// effects 3 and 4 look only at [3] and keep a Y limit in [2].
		clearGrenades();
		effectType2 = effectID;
	}
	/**
	 * Stops the active effect.
	 */
	public void clearEffect(){
		// Only the type is reset and grenadeTable keeps its contents. Particles stop being moved
		// and drawn because both update and draw return early on type 0.
		effectType2 = 0;
		return;
	}
	/**
	 * Moves the particles of the active effect and frees each slot of grenadeTable
	 * when its remaining frame count runs out.
	 */
	public void updateGrenades() {
		if (effectType2 == 0) {return;}
		else if(effectType2 == 1) {
			// The fixed count of 30 requires grenadeTable to have at least 30 rows.
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] != 0) || (grenadeTable[i][3] != 0)) {
					grenadeTable[i][1]--;
					// The angle grows by 6 each frame, and the particle rises 1 pixel per frame
					// for 25 frames.
					grenadeTable[i][2] += 2 * 3;
					grenadeTable[i][3]--;
					if(grenadeTable[i][3] <= 0) {grenadeTable[i][3] = 0;grenadeTable[i][2] = 0;grenadeTable[i][1] = 0;grenadeTable[i][0] = 0;}
				}
			}
		} else if(effectType2 == 2) {
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] != 0) || (grenadeTable[i][3] != 0)) {
					// The particle falls 3 pixels per frame over its 5-frame life. Its [2] field
					// counts down from 5, so both fields reach zero together when the slot is
					// freed.
					grenadeTable[i][1] += 1*3;
					grenadeTable[i][2] -= 1;
					grenadeTable[i][3]--;
					if(grenadeTable[i][3] <= 0) {grenadeTable[i][3] = 0;grenadeTable[i][2] = 0;grenadeTable[i][1] = 0;grenadeTable[i][0] = 0;}
				}
			}
		} else if(effectType2 == EFFECT_UP_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] != 0) {
					// The particle moves 6 pixels per frame for 50 frames, which is 300 pixels in
					// all.
					grenadeTable[i][1] -= 6;
					grenadeTable[i][3]--;
					if(grenadeTable[i][3] <= 0) {grenadeTable[i][3] = 0;grenadeTable[i][1] = 0;grenadeTable[i][0] = 0;}
				}
			}
		} else if(effectType2 == EFFECT_DOWN_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] != 0) {
					grenadeTable[i][1] += 6;
					grenadeTable[i][3]--;
					if(grenadeTable[i][3] <= 0) {grenadeTable[i][3] = 0;grenadeTable[i][1] = 0;grenadeTable[i][0] = 0;}
				}
			}
		}

	}
	/**
	 * Puts one particle of the active effect into the first free slot of grenadeTable;
	 * nothing happens when all 30 slots are in use.
	 * @param starty_x X position (left edge of the spread for effects 1 and 2)
	 * @param starty_y Y position
	 * @param width Horizontal spread for effects 1 and 2, Y limit for effects 3 and 4
	 */
	public void spawnGrenade(int starty_x,int starty_y,int width) {
		if(effectType2 == 1) {
			// A random X across the given width is chosen before the free-slot search, so the
			// random call is made even when no slot is free.
			int padx = randomRange(starty_x,starty_x + width);
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] == 0) && (grenadeTable[i][3] == 0)){
					{
						// start position
						grenadeTable[i][0] = padx;grenadeTable[i][1] = starty_y;
						// The starting angle is 0 to 359 and is multiplied by 32 at draw time.
						grenadeTable[i][2] = randomRange(0,360-1);
						grenadeTable[i][3] = 5 * 5;
					}
					return;
				}
			}
		} else if(effectType2 == 2) {
			int padx = randomRange(starty_x,starty_x + width);
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] == 0) && (grenadeTable[i][3] == 0)){
					{
						// start position
						grenadeTable[i][0] = padx;grenadeTable[i][1] = starty_y;
						grenadeTable[i][2] = 5;
						grenadeTable[i][3] = 1 * 5;
					}
					return;
				}
			}
		} else if(effectType2 == EFFECT_UP_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] == 0){
					{
						// start position
						grenadeTable[i][0] = starty_x;grenadeTable[i][1] = starty_y;
						grenadeTable[i][2] = width;
						grenadeTable[i][3] = 10 * 5;
					}
					return;
				}
			}
		} else if(effectType2 == EFFECT_DOWN_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] == 0){
					{
						// start position
						grenadeTable[i][0] = starty_x;grenadeTable[i][1] = starty_y;
						grenadeTable[i][2] = width;
						grenadeTable[i][3] = 10 * 5;
					}
					return;
				}
			}
		}

	}
	/**
	 * Draws the particles of the active effect from grenadeTable.
	 */
	public void drawGrenades(Graphics g) {
		int	fx,fy,fh = 0,fw = 0;
		int btime = 0;
		if (effectType2 == 0) {return;}
		else if(effectType2 == 1) {
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] != 0) || (grenadeTable[i][3] != 0)) {
					// sways sideways along a sine curve that widens as the particle ages
					fx = grenadeTable[i][0] + (((com.nttdocomo.opt.ui.j3d.Math.sin(((grenadeTable[i][2]) * 32)) * ((25+5) - grenadeTable[i][3]))/4096));
					fy = grenadeTable[i][1];
					// Each particle picks one of two colours every frame, which makes it flicker.
					if(randomRange(0,2- 1) == 0) {
						setColorRgb(g,0x000000);
					} else {
						setColorRgb(g,0xC000);
					}
					// Particles get the same textDelay shift as sprites, but only while
					// getResult() is 9.
					int c = state.textDelay;if((getResult() != 9)){c = 0;}
					fillArcOffset(g,fx,fy + c,2,2,0,360);
				}
			}
		} else if(effectType2 == 2) {
			for(int i = 0;i < 30;i++) {
				if((grenadeTable[i][2] != 0) || (grenadeTable[i][3] != 0)) {
					fx = grenadeTable[i][0];
					fy = grenadeTable[i][1];
					if(randomRange(0,2- 1) == 0) {
						setColorRgb(g,0x000000);
					} else {
						setColorRgb(g,0xC000);
					}
					btime = grenadeTable[i][3];
					{
						int c = state.textDelay;if((getResult() != 9)){c = 0;}
						fillArcOffset(g,fx,fy + c,2,2,0,360);
					}
				}
			}
		} else if(effectType2 == EFFECT_UP_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] != 0) {
					fx = grenadeTable[i][0];
					fy = grenadeTable[i][1];
					{
						fw = 16;
						fh = 4;
					}
					btime = grenadeTable[i][2];
					setColorRgb(g,0xffffff);
					{
						// drawn only while not above the Y limit
						if(fy < btime){}
						else
						{
							int c = state.textDelay;if((getResult() != 9)){c = 0;}
							fillArcOffset(g,fx,fy + c,fw,fh,0,360);
						}
					}
				}
			}
		} else if(effectType2 == EFFECT_DOWN_RAIN) {
			for(int i = 0;i < 30;i++) {
				if(grenadeTable[i][3] != 0) {
					fx = grenadeTable[i][0];
					fy = grenadeTable[i][1];
					{
						fw = 16;
						fh = 4;
					}
					btime = grenadeTable[i][2];
					setColorRgb(g,0xffffff);
					{
						// drawn only while the particle's lower edge has not passed the Y limit
						if(fy + (4) <= btime){
							int c = state.textDelay;if((getResult() != 9)){c = 0;}
							fillArcOffset(g,fx,fy + c,fw,fh,0,360);
						}
					}
				}
			}
		}
	}

}
