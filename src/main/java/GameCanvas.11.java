import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaPresenter;

// Drawing of the sound, transfer, loading and message screens, plus the byte-record lookup helpers.
public class GameCanvas extends Canvas implements Runnable, MediaListener
{
	public static ScriptInterpreter state = null;
	public int ether;
	public int keyState;
	public int equipIndex;
	public int suitIndex;
	public boolean isAction;
	public boolean dispBack;
	public boolean partyHealed;
	public Font font;
	public long elapsedTime;
	public Image[] boostImages;
	public int[] unitIds;
	public int transferCount;
	public boolean noUsableItem;
	public long nextTime;
	public String primaryText;
	public String secondaryText;
	public int sysMesCount;
	public int[] offsets;
	public int timer;
	public boolean[] readFlags;
	public int[] cursor2;
	public boolean[] flags;
	public int escapeCount;
	public int slotType;
	public String[] itemNames;
	public int[] itemIds;
	public int stealFailed;
	public Image[] backgroundImages;
	public Image logoImage;
	public AudioPresenter soundPresenter;
	public AudioPresenter bgmPresenter;
	public boolean epMidHeal;
	public int[] yesFlags;
	public int[][][] burningData;
	public String[] bgmNames;
	public String[][][] textTable;

  public void partyHealedDrawSoundMenu(Graphics graphics)
  {
    String label = "";
    String arg = "<";
    String margin = "<<";
    String[] blankTile = { label, arg, margin };
    int renderer = 0;
    // When transferCount is 1, an extra transfer entry is drawn, and the graphics above it shift
    // up 16 pixels to make room.
    if (transferCount == 1)
    {
      renderer = 16;
    }
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, getWidth(), getHeight());
    drawImageAligned(graphics, backgroundImages[3], 0, 30, 0);
    drawImageAligned(graphics, backgroundImages[2], 78, 160 - renderer, 0);
    drawImageAligned(graphics, backgroundImages[1], 71, 176 - renderer, 0);
    drawImageAligned(graphics, backgroundImages[4], 82, 213, 0);
    drawImageAligned(graphics, backgroundImages[5], 0, 230, 0);
    // The cursor moves 16 pixels per entry, matching the menu spacing.
    drawImageAligned(graphics, backgroundImages[0], 40, 160 + cursor2[0] * 16 - renderer, 0);
    setColorRgb(graphics, 16777215);
    if (transferCount == 1)
    {
      drawText(graphics, "データ転送", 120, 178, 1);
    }
    drawText(graphics, "(*)SOUND", 120, 196, 1);
    // getWaitTimer(0) indexes the three-entry marker array, so it must return 0..2.
    drawText(graphics, blankTile[getWaitTimer(0)], 150, 196, 0);
  }
	public void drawLogoScreen(Graphics g)
	{
		setColorRgb(g, 16777215);
		fillRectOffset(g, 0, 0, getWidth(), getHeight());
		drawImageAligned(g, logoImage, 66, 122, 0);
	}
	public void drawYesNoDialog(Graphics g)
	{
		String[] label = { "はい", "いいえ" };
		setColorRgb(g, 0);
		fillRectOffset(g, 0, 0, 240, 240);
		setColorRgb(g, 16777215);
		drawText(g, "コンティニューしますか？", 32, 100, 0);
		if (cursor2[0] == 0)
		{
			setColorRgb(g, 16777215);
		}
		else
		{
			setColorRgb(g, 8421504);
		}
		drawText(g, label[0], 120, 140, 0);
		if (cursor2[0] == 1)
		{
			setColorRgb(g, 16777215);
		}
		else
		{
			setColorRgb(g, 8421504);
		}
		drawText(g, label[1], 120, 160, 0);
		// The pointer follows the 20-pixel row spacing; the +4 aligns it with the text.
		drawImageAligned(g, boostImages[42], 100, 140 + cursor2[0] * 20 + 4, 0);
	}
  public void drawSaveMessage(Graphics graphics)
  {
    int enemyCheck = getEnemyCheck();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    // The message steps run as follows: 0..2 show the notice, and 3..6 show progress, confirm,
    // retry and done states. Other values draw only the black screen.
    if (enemyCheck <= 2)
    {
        drawFramedBox(graphics, 20, 75, 200, 96);
        int offsetX = 22;
        int gap = 13;
        int start = 78;
        setColorRgb(graphics, 16777215);
        drawText(graphics, "次章アプリにデータを", offsetX, start, 0);
        start += gap;
        drawText(graphics, "引き継げます。", offsetX, start, 0);
        start += gap;
        // The extra line advance before the red text leaves a blank line between the notice and
        // the warning.
        setColorRgb(graphics, 16711680);
        start += gap;
        drawText(graphics, "ご注意", offsetX, start, 0);
        start += gap;
        drawText(graphics, "本アプリを削除されますと", offsetX, start, 0);
        start += gap;
        drawText(graphics, "次章アプリに", offsetX, start, 0);
        start += gap;
        drawText(graphics, "データを引き継ぐ事ができません。", offsetX, start, 0);
        start += gap;
    }
    else if (enemyCheck == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "セーブ中です。", 120, 124, 1);
    }
    else if (enemyCheck == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "引継ぎデータをセーブしますか？", 120, 124, 1);
    }
    else if (enemyCheck == 5)
    {
        drawFramedBox(graphics, 20, 115, 200, 30);
        int left = 23;
        int top = 117;
        setColorRgb(graphics, 16777215);
        drawText(graphics, "データが作成できませんでした。", left, top, 0);
        top += 13;
        drawText(graphics, "再度、データを作成しますか？", left, top, 0);
        top += 13;
    }
    else if (enemyCheck == 6)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "セーブが完了しました。", 120, 124, 1);
    }
  }
  public void drawTransferMessage(Graphics graphics)
  {
    int enemyCheck = getEnemyCheck();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    if (enemyCheck <= 2)
    {
        drawFramedBox(graphics, 20, 75, 200, 96);
        int offsetX = 22;
        int gap = 13;
        int start = 78;
        setColorRgb(graphics, 16777215);
        drawText(graphics, "次章アプリにデータを", offsetX, start, 0);
        start += gap;
        drawText(graphics, "転送します。", offsetX, start, 0);
        start += gap;
        setColorRgb(graphics, 16711680);
        start += gap;
        drawText(graphics, "ご注意", offsetX, start, 0);
        start += gap;
        drawText(graphics, "次章アプリをダウンロード", offsetX, start, 0);
        start += gap;
        drawText(graphics, "していませんと次章アプリに", offsetX, start, 0);
        start += gap;
        drawText(graphics, "データを転送する事ができません。", offsetX, start, 0);
        start += gap;
    }
    else if (enemyCheck == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "アプリ起動中です。", 120, 124, 1);
    }
    else if (enemyCheck == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "引継ぎデータを転送しますか？", 120, 124, 1);
    }
    else if (enemyCheck == 5)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "次章アプリが見つかりません。", 120, 124, 1);
    }
    else if (enemyCheck == 6)
    {
        drawFramedBox(graphics, 20, 115, 200, 30);
        int left = 23;
        int top = 117;
        setColorRgb(graphics, 16777215);
        drawText(graphics, "アプリの起動に失敗しました。", left, top, 0);
        top += 13;
        drawText(graphics, "再度、アプリを起動しますか？", left, top, 0);
        top += 13;
    }
  }
  public void drawLoadingMessage(Graphics graphics)
  {
    int enemyCheck = getEnemyCheck();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    if (enemyCheck <= 2)
    {
        drawFramedBox(graphics, 20, 115, 200, 30);
        int left = 23;
        int top = 117;
        setColorRgb(graphics, 16777215);
        drawText(graphics, "引継ぎデータがあります。", left, top, 0);
        top += 13;
        drawText(graphics, "引継ぎますか?", left, top, 0);
        top += 13;
    }
    else if (enemyCheck == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "ロード中です。", 120, 124, 1);
    }
    else if (enemyCheck == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "ロードが完了しました。", 120, 124, 1);
    }
  }
  public void drawItemList(Graphics graphics)
  {
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, getWidth(), getHeight());
    drawPanel(graphics, 2, 2, 44, 14);
    drawPanel(graphics, 2, 16, 236, 216);
    setColorRgb(graphics, 16777215);
    drawText(graphics, "ヘルプ", 6, 4, 0);
    // Shows at most 16 rows starting at the scroll top cursor2[0], clamped to the stealFailed item
    // count. With top 10 and 20 items, rows 10..19 are shown.
    int numItems = (cursor2[0] + 16 > stealFailed) ? stealFailed : cursor2[0] + 16;
    int numOnScreen = numItems - cursor2[0];
    for (int i = 0; i < numOnScreen; i++)
    {
      String item = itemNames[i + cursor2[0]];
      // An id of 255 skips the highlight and underline but still draws the name.
      if (itemIds[i + cursor2[0]] != 255)
      {
        int textSize = item.length();
        int strWidth = font.stringWidth(item);
        int fillY = 18 + i * 13;
        // cursor2[1] holds the absolute selected index, compared against the scroll top plus the
        // row.
        if (cursor2[1] == i + cursor2[0])
        {
          setColorRgb(graphics, 4210943);
          fillRectOffset(graphics, 4, fillY, strWidth, 12);
        }
        else
        {
          int lineY = 18 + i * 13 + 11;
          setColorRgb(graphics, 16752768);
          drawLineOffset(graphics, 4, lineY, 4 + strWidth, lineY);
        }
      }
      setColorRgb(graphics, 16777215);
      drawText(graphics, item, 4, 18 + i * 13, 0);
    }
    if (cursor2[0] > 0)
    {
      drawImageRegion(graphics, boostImages[43], 0, 0, 8, 8, 2, 231, 8, 0);
    }
    // The down arrow appears only when items remain below the visible 16.
    if (cursor2[0] + 16 < stealFailed)
    {
      drawImageAligned(graphics, boostImages[43], 232, 232, 0);
    }
  }
  // White screen when timer is 1, otherwise black bars above and below an 80-pixel band.
  public void drawScreenMask(Graphics graphics)
  {
    if (timer == 1)
    {
      setColorRgb(graphics, 16777215);
      fillRectOffset(graphics, 0, 0, 240, 240);
    }
    else
    {
      setColorRgb(graphics, 0);
      // state.textDelay is the top of the 80-pixel clear band; the lower bar fills the rest of the
      // 240-pixel screen, so the values assume 0..160.
      fillRectOffset(graphics, 0, 0, 240, state.textDelay);
      fillRectOffset(graphics, 0, state.textDelay + 80, 240, 160 - state.textDelay);
    }
  }
	// Marks a text as read when it is shown and its key bit is held.
	public void updateReadFlags()
	{
		// While noUsableItem is set, read flags are never updated.
		if (noUsableItem) {
			return;
		}
		// Uses reference comparison with literals, so only those literal instances, not equal
		// strings built at run time, count as empty.
		if (primaryText != "" && primaryText != "　" && (keyState & 0x20000) != 0) {
			readFlags[0] = true;
		}
		if (secondaryText != "" && secondaryText != "　" && (keyState & 0x40000) != 0) {
			readFlags[1] = true;
		}
	}
	public synchronized void mediaAction(MediaPresenter presenter, int event, int param)
	{
		switch (event)
		{
		// Event 3 restarts the presenter that raised it; BGM restarts only while epMidHeal is set.
		// Play failures are ignored so the callback never throws.
		case 3: 
			if (soundPresenter == presenter) {
				try
				{
					soundPresenter.play();
				}
				catch (Exception e) {}
			} else if ((bgmPresenter == presenter) && 
				(epMidHeal)) {
				try
				{
					bgmPresenter.play();
				}
				catch (Exception e) {}
			}
			break;
		}
	}
	protected void resetReadFlags()
	{
		for (int i = 0; i < 2; i++) {
			readFlags[i] = false;
		}
	}
	protected static short readShortBE(byte[] data, int offset)
	{
		// Each byte is masked to 0..255 before shifting, so a negative byte does not sign-extend;
		// the cast then makes 0x80 0x00 read back as -32768.
		return (short)(((data[offset] + 256 & 0xFF) << 8) + (data[(offset + 1)] + 256 & 0xFF));
	}
	protected static short readShortLE(byte[] data, int offset)
	{
		// Low byte first: bytes 0x34 0x12 give 0x1234.
		return (short)(((data[(offset + 1)] + 256 & 0xFF) << 8) + (data[offset] + 256 & 0xFF));
	}
	protected static int readIntBE(byte[] data, int offset)
	{
		// No cast is needed here, since the top byte shifted by 24 already sets the int sign bit;
		// bytes FF FF FF FE give -2.
		return ((data[offset] + 256 & 0xFF) << 24) + ((data[(offset + 1)] + 256 & 0xFF) << 16) + ((data[(offset + 2)] + 256 & 0xFF) << 8) + (data[(offset + 3)] + 256 & 0xFF);
	}
	// Finds the entry with the given key in the record table and counts the run of
	// consecutive keys after it; returns { data offset, size, run length } or null.
	protected static short[] findShortRecord(byte[] data, int key)
	{
		short[] result = new short[3];
		boolean found = false;
		short index = 0;
		int recLen = 8;
		short fileSize = readShortBE(data, 4);
		short recCount = readShortBE(data, 6);
		for (int j = 0; j < recCount; j++)
		{
			short recKey = readShortBE(data, recLen + j * 6 + 0);
			if (found)
			{
				// Once a match is found, the loop only extends while keys rise by exactly one. The
				// first gap ends the run, so entries must be sorted for later keys to count.
				if (recKey == index + 1) {
					index++;
				} else {
					break;
				}
			}
			else if (recKey == (short) key)
			{
				short pos = readShortBE(data, recLen + j * 6 + 2);
				short size = readShortBE(data, recLen + j * 6 + 4);
				
				// The offset is computed in short arithmetic, so tables reaching past 32767 bytes
				// wrap negative; findIntRecord covers that case.
				result[0] = ((short)(pos + recLen + 6 * recCount));
				result[1] = size;
				found = true;
				index = recKey;
			}
		}
		if (found)
		{
			// The run length counts the key itself: keys 5, 6, 7 after a match on 5 give 3.
			result[2] = ((short)(index - key + 1));
			return result;
		}
		return null;
	}
	// Same as findShortRecord, but reads the data offset as unsigned.
	protected static int[] findIntRecord(byte[] data, int key)
	{
		int[] result = new int[3];
		boolean found = false;
		int index = 0;
		int recLen = 8;
		short fileSize = readShortBE(data, 4);
		short recCount = readShortBE(data, 6);
		for (int j = 0; j < recCount; j++)
		{
			short recKey = readShortBE(data, recLen + j * 6 + 0);
			if (found)
			{
				if (recKey == index + 1) {
					index++;
				} else {
					break;
				}
			}
			else if (recKey == key)
			{
				short posS = readShortBE(data, recLen + j * 6 + 2);
				short sizeS = readShortBE(data, recLen + j * 6 + 4);
				if (posS < 0) {
					// A negative short here is a position of 32768 or more. The OR restores bit 15
					// on the low 15 bits: -32768 becomes 32768, and -1 becomes 65535.
					result[0] = ((32768 | posS + 32768) + recLen + 6 * recCount);
				} else {
					result[0] = (posS + recLen + 6 * recCount);
				}
				// The size stays a signed short, so sizes of 32768 or more come back negative.
				result[1] = sizeS;
				found = true;
				index = recKey;
			}
		}
		if (found)
		{
			result[2] = (index - key + 1);
			return result;
		}
		return null;
	}

}
