import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

/**
 * Draws the menu windows, with the incoming window and the outgoing one sliding horizontally past
 * each other.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener
{
	public int counter;
	public int stepCount;
	public boolean screenDrawn;
	public boolean ready;
	public boolean pending;
	public boolean active;
	public int progress;
	public int blinkCounter;
	public long internalEventTime;
	public Image[] images;
	public int lastMenuEnabled;
	public int timer;
	public Image[] labelImages;
	public int[] cursor;
	public int[] windowState;
	public int level;
	public boolean[] flags;
	public int[][] itemCounts;
	public int keyState;
	public boolean secondMenuEnabled;
	public String[] bannerText;
	public int[] taxPaid;
	public int taxCalc;
	public MediaSound[] soundEffects;
	public int[] tableData;
	public String[] unitNames;
	public int[][][] fieldData;
	public String[] bgmNames;
	public String[][][] messageTable;



	public void drawScreen(Graphics g)
	{
		int[] a = new int[2];
		int[] b = new int[2];
		
		// The whole screen is cleared first, because the sliding windows leave uncovered areas.
		setColorRgb(g, 0x000000);	fillRectOffset(g, 0, 0, getWidth(), getHeight());
		
		// a[0] is the current menu mode and a[1] the previous one; index c is passed on as y, so 0
		// means the active window and 1 the outgoing one.
		a[0] = getMenuMode();	a[1] = windowState[2];
		// horizontal offsets of the current and the previous window while they slide
		b[0] = (windowState[0] == 0) ? 12 + windowState[1] * 30 : 12 - windowState[1] * 30 ;
		b[1] = (windowState[0] == 0) ? 12 - (8-windowState[1]) * 30 : 12 + (8-windowState[1]) * 30 ;
		
		// The outgoing window is drawn only while the slide is still under way (windowState[1] >
		// 0).
		for ( int c = 0; c < 2; c++ )
		{
			if ( (c==0) || ( c==1 && windowState[1] > 0 ) )
			{	
				if(a[c] == 7)
				{		
					drawItemList(g, b[c], c);
				}
				else if(a[c] == 8)
				{		
					drawItemWindow(g, b[c], c);
				}				
				else if(a[c] == 14 || a[c] == 15 || a[c] == 16 ||  a[c] == 11 || a[c] == 12)
				{		
					drawPartySlots(g, b[c], c);
				}
				
				else if(a[c] == 9 || a[c] == 10)
				{		
					drawSkillList(g, b[c], c);
				}
				else if(a[c] == 18 || a[c] == 19 || a[c] == 13)
				{		
					drawStatusWindow(g, b[c], c);
				}
				else if(a[c] == 20)
				{		
					drawEtherWindow(g, b[c], c);
				}				
				else if(a[c] == 21 || a[c] == 22)
				{		
					drawChoiceDialog(g, b[c], c );
				}
				else if(a[c] == 23 || a[c] == 24)
				{		
					drawResultMessage(g, b[c], c);
				}
				
				else if(a[c] == 25 || a[c] == 26)
					drawConfirmDialog(g, b[c], c);
				else if(a[c] == 27 || a[c] == 28)
					drawProgressMessage(g, b[c], c);
			}
		}
	
				
		// This is set only after both windows are drawn.
		screenDrawn = true;
	}



	/**
	 * y == 1 draws the list all grey and without the cursor, as the inactive window.
	 */
	private void drawItemList(Graphics g, int x, int y)
	{
		// The box height grows with the entry count; for example, 8 entries give 8*12+8 = 104.
		drawFramedBox(g, x, 80, 216, bgmNames.length*12+8);
		for (int i=0; i<bgmNames.length; i++){
			// entries 1 and 7 stay grey while they are disabled
			if(i!= cursor[0] || y==1 || ( i == 7 && lastMenuEnabled == 0 ) || ( i == 1 && !secondMenuEnabled ) )
				setColorRgb(g, 0x808080);
			else
				setColorRgb(g, 0xFFFFFF);
			drawText(g, bgmNames[i], x+108, 84+i*12, 1);
		}
		
		if(y==0){
			drawImageAligned(g, images[42], x+8 , 86+cursor[0]*12, 0);
		}
	}

	private void drawItemWindow(Graphics g, int x, int y)
	{
		drawFramedBox(g, x, 66, 216, 128);
		drawFramedBox(g, x, 206, 216, 14);
		// taxCalc == 0 shows the empty-list message and hides the cursor further down.
		if(taxCalc == 0){
			setColorRgb(g, 0xFFFFFF);
			drawText(g, "\u4f7f\u3048\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u3042\u308a\u307e\u305b\u3093", x+108, 66+4, 1);  
		}
		
		else{
			// cursor[1] is the first visible row, cursor[0] the selected entry
			for (int i=0; i<10; i++ ){
				int itemId = taxPaid[i+cursor[1]];
				// 255 marks an empty slot
				if(itemId == 255){
					continue;
				}
				// These rows use grey or white by selection; every other item is drawn green.
				if( (getSystemTable(itemId,2) & 0x4) == 0 && (getSystemTable(itemId,2) & 0x1) == 0  || (getSystemTable(itemId,2) & 0x2) != 0){
					if(y==1 || i != cursor[0] - cursor[1]){
						setColorRgb(g, 0x808080);
					} else {
						setColorRgb(g, 0xFFFFFF);
					}
				}
				else {
					setColorRgb(g, 0x208020);
				}
				drawText(g, bannerText[i+cursor[1]], x + 16+8, 66+2+i*12, 0);
				drawText(g, "x" + itemCounts[itemId][0], x + 196-16, 66+2+i*12, 0);
			}
			// The description line shows the selected entry and appears only in the active window.
			int itemId = taxPaid[cursor[0]];
			if(itemId != 255 ){
				if(y == 0 ){
					setColorRgb(g, 0xFFFFFF);
					drawText(g, getItemText(itemId, 1), x + 16+8, 206+1, 0);
				}
			}
		}
		
		if(y==0 && taxCalc != 0)
			drawImageAligned(g, images[42], x+8 , 66+4+( cursor[0] - cursor[1])*12, 0);
		
	}		
	
	private void drawPartySlots(Graphics g, int x, int y)
	{
		int[] modes = new int[2];
		modes[0] = getMenuMode();
		modes[1] = windowState[2];

		
		int a;	
		int b =0;
		// b counts only occupied slots, so empty positions (0xFF) leave no gap in the 59-pixel
		// rows.
		for ( int i=0 ; i<4 ; i++ ) {
			a = getPosition(i);
			if(a == 0xFF) continue;

			drawImageAligned(g, labelImages[56],  x + 12, 4 + b*59 + 3, 0);			drawImageAligned(g, labelImages[a+0+1],  x + 12 + 4, 4 + b*59 + 8, 0);	
			// The stored parameter is shown plus one.
			String str3 = "" + (getUnitParam(a,0) +1) ;
			setColorRgb( g ,0xFFFFFF);
			drawText(g, str3,  (x + 12) + 128-2, 4 + b*59 + 4, 0);		
			drawText(g, unitNames[a],  (x + 12 ) + 32 + 3, 4 + b*59 + 4, 0);			
			setColorRgb( g ,0x3D3D3D);
			fillRectOffset(g, (x + 12 ) + 126+12, 4 + b*59 + 20, 50, 18);
			setColorRgb( g ,0x5A5A5A);
			fillRectOffset(g, (x + 12 ) + 126+12, 4 + b*59 + 42, 50, 18);
			setColorRgb( g ,0xFFFF00);
			drawText(g, (b==3)?"Reserve"  :"Attacker" , (x + 12 ) + 126+12 + 42, 4 + b*59 + 44, 2);	
			if(b==0)
				drawText(g, "\u79fb\u52d5\uff77\uff6c\uff97", (x + 12 ) + 126+12 + 42 , 4 + b*59 + 23, 2);	
			drawGauge( g,getUnitParam(a,2), x + 12 + 38+12, 4 + b*59 + 20,0,2, false, 2*2);		   	 
			drawGauge( g,getUnitParam(a,3), x + 12 + 68+12, 4 + b*59 + 20,0,0, false, 2*2);		   	 
			
			drawGauge( g,getUnitParam(a,4), x + 12 + 38+12, 4 + b*59 + 30,0,2, false, 2*2);		   	 
			drawGauge( g,getUnitParam(a,5), x + 12 + 68+12, 4 + b*59 + 30,0,0, false, 2*2);		   	 
			drawGauge( g,getUnitParam(a,15), x + 12 + 74+12, 4 + b*59 + 41,0,2, false, 5);		   	 
			drawGauge( g,getUnitParam(a,14), x + 12 + 68+12, 4 + b*59 + 50,0,2, false, 6);		   	 
			b++;
		}
		if(modes[y] == 11){
			drawFramedBox(g, x+12, 107, 192, 26);
			setColorRgb( g ,0xFFFFFF);
			drawText(g, "\u4f7f\u7528\u3057\u3066\u3082\u52b9\u679c\u304c\u306a\u3044" , 120, 115, 1);	
		}
		else if(modes[y] == 12){
			drawFramedBox(g, x+12, 107, 192, 26);
			setColorRgb( g ,0xFFFFFF);
			drawText(g, "\u4f7f\u7528\u3057\u3066\u3082\u52b9\u679c\u304c\u306a\u3044" , 120, 115, 1);	
		}
		else if(modes[y] == 15 && y ==0|| modes[y] == 16 && y ==0 ){			boolean flag = false;
			if(modes[y] == 15 ){						if(getSystemTable(windowState[4], 1) == 5){		flag = true;		}
			} else if(modes[y] == 16){				if(getStatusLevel(windowState[5], windowState[6], 1) == 3){		flag = true;		}
			}
			// flag: the effect applies to the whole party
			if(flag){
				b=0;
				// These rows are placed by position index i, not by the drawn-slot count b.
				for ( int i=0 ; i<4 ; i++ ) {
					a = getPosition(i);
					if(a == 0xFF) continue;
					// Units whose parameter 20 equals 2 get no gauge and no marker.
					if( getUnitParam(a,20) == 2 ) continue; 					int x2 = (x+12) + 12;
					// windowState[13] bobs the value: steps 0..3 move it from y2+6 up to y2, steps
					// 4..7 move it back down to y2+6, and later steps leave it resting at y2+6.
					// For example, step 0 gives +6, step 3 gives +0 and step 6 gives +4.
					int y2 = 4 + i*59 + 45;					if(windowState[13] < 4){
						drawGauge( g,windowState[9+a], x2, y2+(3-windowState[13]  )*2 , 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawGauge( g,getUnitParam(a,5), x2+20 , y2+(3-windowState[13] )*2, 3, 1, false,2*2);           
					}else if(windowState[13] < 8) {
						drawGauge( g,windowState[9+a], x2, y2+(windowState[13]-4 )*2, 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawGauge( g,getUnitParam(a,5), x2+20 , y2+(windowState[13]-4 )*2, 3, 1, false,2*2);           
					}else{
						drawGauge( g,windowState[9+a], x2, y2+6, 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawGauge( g,getUnitParam(a,5), x2+20 , y2+6, 3, 1, false,2*2);           
					}
					b++;
				}
			}
			else if(windowState[7] != 0xFFFF)
			{
				
				int x2 = (x+12+12);
				int y2 = 4 + cursor[0]*59 + 45;
				a = getPosition(cursor[0]);
				if(windowState[13] < 4)
				{
					drawGauge( g,windowState[7], x2, y2+(3-windowState[13] )*2, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawGauge( g,getUnitParam(a,5), x2+20 , y2+(3-windowState[13])*2, 3, 1, false,2*2);           
				}
				else if(windowState[13] < 8)
				{
					drawGauge( g,windowState[7], x2, y2+(windowState[13]-4 )*2, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawGauge( g,getUnitParam(a,5), x2+20 , y2+(windowState[13]-4 )*2, 3, 1, false,2*2);           
				}else
				{
					drawGauge( g,windowState[7], x2, y2+6, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawGauge( g,getUnitParam(a,5), x2+20 , y2+6, 3, 1, false,2*2);           
				}
			}			
		}
		
		// Cursor markers are drawn only in the active window; effects on the whole party mark
		// every occupied, eligible slot.
		if(y ==0){
			if(windowState[3] == 8){
				if(getSystemTable(windowState[4], 1) != 5){
					drawImageAligned(g, images[42], x+6 , 4 + cursor[0]*59+26, 0);	    		
				} else {
					for ( int i=0 ; i<4 ; i++ ){
						a = getPosition(i);
						if(a == 0xFF) continue;
						if( getUnitParam(a,20) == 2 ) continue;
						drawImageAligned(g, images[42], x+6 , 4 + i*59+26, 0);	    		
					}
				}
			} else if(windowState[3] == 9){
				if(getStatusLevel(windowState[5], windowState[6], 1) != 3){
					drawImageAligned(g, images[42], x+6 , 4 + cursor[0]*59+26, 0);	    		
				} else {
					for ( int i=0 ; i<4 ; i++ ){
						a = getPosition(i);
						if(a == 0xFF) continue;
						if( getUnitParam(a,20) == 2 ) continue; 
						drawImageAligned(g, images[42], x+6 , 4 + i*59+26, 0);	    		
					}
				}
			} else if(windowState[3] == 7 && windowState[4] == 17 && windowState[5] != 0xFF){
				// blinking marker on the second selected slot
				if(blinkCounter % 2 == 1)
					drawImageAligned(g, images[42], x+6 , 4 + windowState[5]*59 + 34, 0);	    		
				drawImageAligned(g, images[42], x+6 , 4 + cursor[0]*59+26, 0);	    		
			} else {
				drawImageAligned(g, images[42], x+6 , 4 + cursor[0]*59+26, 0);	    		
			}
		}

	}



}
