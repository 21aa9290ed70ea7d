import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

import java.io.ByteArrayOutputStream;

/**
 * ゲームのキャンバス。
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener {
	public static ScriptInterpreter state = null;

	public int ether;

	public int frameCounter;

	public boolean running;

	public boolean paused;

	public boolean partyHealed;

	/** 当たり判定や枠の色で参照されるステージ番号 */
	public int stage;

	/** 数字描画用のイメージ */
	public Image[] boostImages;

	public int flipMode;

	public int subState;

	public long timestamp;

	public String resourceName;

	public int responseCode;

	/** acaLoads のリソースから読み込んだイメージ */
	public Image[] kickImages;

	/** 最後に読み込んだ acaLoads のインデックス */
	public int loadedIndex;

	/** 次に読み込む先頭イメージのレコード番号 */
	public int bolteLevel;

	public int loadCount;

	public int row;

	/** マップのバイト列 */
	public byte[] byteBuffer;

	/** 1 バイトに 2 タイル分を持つ当たり判定マップ */
	public byte[] mapData;

	/** 読み込み済みのフォーメーションイメージ番号 */
	public int neutralEtherAttack;

	/** マップの横幅 */
	public int mapCols;

	/** マップの縦幅 */
	public int mapRows;

	public int cursor;

	public int targetY;

	public int column;

	public int stageId;

	public Image[] formationImages;

	/** formationImages の数 */
	public int formationCount;

	public boolean animating2;

	public boolean chapterFlag;

	public boolean bgm07Played;

	public boolean[][] menuFlags;

	public int[] acaLoads;

	public int[] yesFlags;

	public int[][][] dropRates;

	public int[][] safetyLevels = new int[8][];

	/** 変換用バッファの初期サイズ */
	private static final int BUF_SIZE = 10 * 1024;

	/**
	 * リソースを読み込んで MediaSound に変換して返します
	 * 
	 * @param data
	 *            リソースのバイト列
	 * @param off
	 *            リソースでのオフセット
	 * @param len
	 *            長さ
	 * @return サウンド。失敗した場合は null
	 */
	protected MediaSound loadSound(byte[] data, int off, int len) {
		MediaSound sound = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(BUF_SIZE);
			byte[] b = null;
			os.write(data, off, len);
			os.close();
			// getSound and use can throw on bad data; the catch makes the method return null, so
			// callers must check for it.
			sound = MediaManager.getSound(os.toByteArray());

			// サウンドの使用準備
			sound.use();

		} catch (Exception e) {
			// 例外が発生したらnullを返す
		}
		return sound;
	}

	/**
	 * イメージデコードします
	 * 
	 * @param data
	 *            リソースのバイト列
	 * @param off
	 *            リソースでのオフセット
	 * @param len
	 *            長さ
	 * @return イメージ。失敗した場合は null
	 */
	protected Image decodeImage(byte[] data, int off, int len) {
		Image image = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(BUF_SIZE);
			byte[] b = null;
			os.write(data, off, len);
			os.close();
			MediaImage mediaImage = MediaManager.getImage(os.toByteArray());

			mediaImage.use(); // イメージの使用準備
			image = mediaImage.getImage();
		} catch (Exception e) {
			// 例外が発生したらnullを返す
		}
		return image;
	}

	/**
	 * 空のイメージを作成します。失敗した場合は GC を行い null を返します。
	 * 
	 * @param w
	 *            幅
	 * @param h
	 *            高さ
	 * @return イメージ
	 */
	protected Image createBlankImage(int w, int h) {
		byte[] b = null;
		Image image;
		try {
			image = Image.createImage(w, h);
		} catch (Exception e) {
			// Failing to create an image triggers a GC so a later call may succeed; this call
			// still returns null.
			System.gc();
			return null;
		}
		return image;
	}

	/**
	 * 数字の描画
	 * 
	 * @param g
	 *            Graphics
	 * @param number
	 *            描画する数字
	 * @param x
	 *            数字の x 座標
	 * @param y
	 *            数字の y 座標
	 * @param colorSet
	 *            色番号
	 * @param align
	 *            0 左寄り、1 中央寄り、2 右寄り
	 * @param prefix
	 *            先頭に0を詰めて出力する
	 * @param minDigits
	 *            0詰めする最小桁数
	 */
	public void drawNumber(Graphics g, int number, int x, int y, int colorSet, int align, boolean prefix, int minDigits) {

		// 負値は描画しない
		if (number < 0) {
			return;
		}

		boolean margin = false;
		int position = x;
		int divisor = 100000;
		int partWidth = 6;

		if (align == 1) {
			// 中寄りなので先頭座標をずらす
			if (number > 1000) {
				position -= partWidth * 2;
			} else if (number > 100) {
				position -= partWidth * 1.5;
			} else if (number > 10) {
				position -= partWidth;
			} else {
				position -= partWidth / 2;
			}
		}
		// Digits are drawn from the hundred-thousands place down, so numbers of 1,000,000 and
		// above lose their higher digits. Image index is digit + colorSet*10, so boostImages needs
		// 10 images per colour set.
		int i_number = (number / divisor) % 10;

		// 0 以外か、prefix かつ minDigits>=6 の場合
		if (i_number != 0 || (prefix && minDigits >= 6)) {
			int removeIndex = 0 + i_number;
			int imageIndex = removeIndex + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			// 左寄りの場合、数字処理する度に桁の幅を加える
			if (align == 0) {
				// Left align moves on only for drawn digits, so the number starts at x.
				position += partWidth;
			}
		}

		// minDigits>=6 の場合、右寄りまたは数字を描いた中寄りでは次の桁の始点をずらす
		if (minDigits >= 6) {
			if (align == 2) {
				position += partWidth;
			} else if (align == 1 && margin) {
				position += partWidth;
			}
		}
		divisor = 10000;
		i_number = (number / divisor) % 10;

		// 0 以外か margin か、prefix かつ minDigits>=5 の場合
		if (i_number != 0 || (margin) || (prefix && minDigits >= 5)) {
			int removeIndex = 0 + i_number;
			int imageIndex = removeIndex + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			position += partWidth;
		}
		divisor = 1000;
		i_number = (number / divisor) % 10;

		// 0 以外か margin か、prefix かつ minDigits>=4 の場合
		if (i_number != 0 || (margin) || (prefix && minDigits >= 4)) {
			int removeIndex = 0 + i_number;
			int imageIndex = removeIndex + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			// 左寄りの時、次桁の開始座標を進める
			if (align == 0) {
				position += partWidth;
			}
		}
		// In right align the position moves on for every digit, drawn or not, so the ones digit
		// always lands at the same x whatever the number's length.
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}
		divisor = 100;
		i_number = ((number % 1000) / divisor);

		// 0 以外か margin か、prefix かつ minDigits>=3 の場合
		if (i_number != 0 || (margin) || (prefix && minDigits >= 3)) {
			int removeIndex = 0 + i_number;
			int imageIndex = removeIndex + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			// 左寄りの時、次桁の開始座標を進める
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}
		divisor = 10;
		i_number = ((number % 100) / divisor);

		// 0 以外か margin か、prefix かつ minDigits>=2 の場合
		if (i_number != 0 || (margin) || (prefix && minDigits >= 2)) {
			int removeIndex = 0 + i_number;
			int imageIndex = removeIndex + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}

		{
			int removeIndex = 0 + (number % 10);
			int imageIndex = removeIndex + colorSet * 10;
			// 一の位を描画
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
		}
	}

	/**
	 * 大きい数字の描画
	 * 
	 * @param g
	 *            Graphics
	 * @param number
	 *            描画する数字
	 * @param x
	 *            数字の x 座標
	 * @param y
	 *            数字の y 座標
	 * @param colorSet
	 *            色番号
	 * @param align
	 *            0 左寄り、1 中央寄り、2 右寄り
	 * @param prefix
	 *            先頭に0を詰めて出力する
	 * @param minDigits
	 *            0詰めする最小桁数
	 */
	public void drawLargeNumber(Graphics g, int number, int x, int y, int colorSet, int align, boolean prefix,
			int minDigits) {

		// 負値は描画しない
		if (number < 0) {
			return;
		}
		int iNumber = 0;
		boolean margin = false;
		int position = x;
		int partWidth = 9;

		if (align == 1) {
			// 中寄りなので先頭座標をずらす
			if (number > 1000) {
				position -= partWidth * 2;
			} else if (number > 100) {
				// 13 here stands in for the 1.5-digit shift that drawNumber computes (9*1.5 rounds
				// to 13).
				position -= 13;
			} else if (number > 10) {
				position -= partWidth;
			} else {
				position -= partWidth / 2;
			}
		}
		// Only exactly 5 forced digits draw the ten-thousands place; otherwise large numbers show
		// at most 4 digits and higher places are dropped.
		if (prefix && minDigits == 5) {
			iNumber = (number / 10000) % 10;
			// Large digit images start at index 59 of boostImages, again 10 per colour set.
			int imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			position += partWidth;
		}

		iNumber = (number / 1000) % 10;
		if (iNumber != 0 || (prefix && minDigits >= 4)) {
			int imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}

		iNumber = (number % 1000) / 100;
		if (iNumber != 0 || margin || (prefix && minDigits >= 3)) {
			int	 imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}

		iNumber = (number % 100) / 10;
		if (iNumber != 0 || margin || (prefix && minDigits >= 2)) {
			int	imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			margin = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && margin) {
			position += partWidth;
		}

		iNumber = (number % 10);
		int	imageIndex = 59 + iNumber + colorSet * 10;
		drawImageAligned(g, boostImages[imageIndex], position, y, 0);
	}

	/**
	 * 枠付きの四角形を描画します。
	 */
	public void drawFramedBox(Graphics g, int left, int top, int width, int height) {
		// 上罫線
		setColorRgb(g, 0x686B72);
		// Light top and left edges with dark bottom and right make a raised bevel; the fill is
		// inset by one so it leaves the edges alone.
		drawLineOffset(g, left, top, left + width - 1, top);
		// 左罫線
		drawLineOffset(g, left, top, left, top + height);
		// 下罫線
		setColorRgb(g, 0x272727);
		drawLineOffset(g, left + 1, top + height, left + width, top + height);
		// 右罫線
		drawLineOffset(g, left + width, top, left + width, top + height);
		// 内側を塗りつぶす
		setColorRgb(g, 0x3D3D3D);
		fillRectOffset(g, left + 1, top + 1, width - 1, height - 1);
	}


	/**
	 * 色をセットして四角形を表示します。
	 * 
	 * @param g
	 *            Graphicsオブジェクト
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param width
	 *            幅
	 * @param height
	 *            高さ
	 */
	public void drawRectOffset(Graphics g, int x, int y, int width, int height) {
		// 塗りつぶしの色をセット
		setColorRgb(g, 0x004080);
		// ステージ９でフラグ79が立っているときは黒色
		if (stage == 9 && state.flags[79] == 1) {
			setColorRgb(g, 0x000000);
		}
		// 四角形を表示
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
		// 四角の枠の色をセット
		setColorRgb(g, 0x0080C0);
		// ステージ９でフラグ79が立っているときは黒色
		if (stage == 9 && state.flags[79] == 1) {
			setColorRgb(g, 0x000000);
		}
		// 四角の枠を表示
		g.drawRect(x, y, width, height);
	}

	/**
	 * acaLoads のリソースからコードとイメージを読み込みます
	 * 
	 * @param ordinal
	 *            acaLoads のインデックス
	 */
	protected void loadBankImages(int ordinal) {

		// resetState(true/false) brackets every loader, including the failure path. The catch
		// swallows errors, so kickImages may be partly filled with nulls.
		resetState(true);
		try {
			byte[] fileData = readResource(acaLoads[ordinal]);
			int dataOffset = 0;
			int[] stageData = findIntRecord(fileData, dataOffset);

			// Record 0 is code copied into ramCode, so images are read from record 1 on;
			// bolteLevel 1 records where the first image is for loadStackedImages.
			state.ramCode = new byte[stageData[1]];
			System.arraycopy(fileData, stageData[0], state.ramCode, 0, stageData[1]);

			int count = yesFlags[ordinal];
			if (count > 0) {
				bolteLevel = 0x01;// 1
				kickImages = new Image[count];
				for (int j = 0; j < count; j++) {
					// レコード 0 はコードなのでイメージは 1 から
					int[] offsetAndSize = findIntRecord(fileData, j + 1);
					int offset = offsetAndSize[0];
					int size = offsetAndSize[1];
					kickImages[j] = decodeImage(fileData, offset, size);
				}
			}
		} catch (Exception e) {
		}
		// Set after loading, even on failure, so the interpreter always restarts with timer 0 and
		// no pending delay.
		state.timer = 0x00;// 0
		state.delayArg = -1;
		loadedIndex = ordinal;
		resetState(false);
	}

	/**
	 * acaLoads のリソースからイメージを読み込みます
	 * 
	 * @param ordinal
	 *            acaLoads のインデックス
	 */
	protected void loadPartialImages(int ordinal) {
		resetState(true);
		try {
			byte[] fileData = readResource(acaLoads[ordinal]);

			int count = yesFlags[ordinal];
			if (count > 0) {
				bolteLevel = 0x00;// 0
				kickImages = new Image[count];
				for (int j = 0; j < count; j++) {
					int[] offsetAndSize = findIntRecord(fileData, j);
					int offset = offsetAndSize[0];
					int size = offsetAndSize[1];
					kickImages[j] = decodeImage(fileData, offset, size);
				}
			}
		} catch (Exception e) {
		}
		state.delayArg = -1;
		loadedIndex = ordinal;
		resetState(false);

	}

	/**
	 * 前回のリソースの先頭イメージに続けて、指定リソースのイメージを読み込みます
	 * 
	 * @param ordinal
	 *            acaLoads のインデックス
	 */
	protected void loadStackedImages(int ordinal) {
		resetState(true);

		try {
			byte[] fileData1 = readResource(acaLoads[loadedIndex]);
			int count = yesFlags[ordinal];
			kickImages = new Image[count + 1];
			// Re-reads the resource last loaded and puts its first image (record bolteLevel) at
			// slot 0, followed by the new resource's images. loadedIndex and bolteLevel must still
			// describe that last load.
			int[] offsetAndSize = findIntRecord(fileData1, bolteLevel);
			int offset = offsetAndSize[0];
			int size = offsetAndSize[1];
			kickImages[0] = decodeImage(fileData1, offset, size);
			if (count > 0) {
				byte[] fileData2 = readResource(acaLoads[ordinal]);
				for (int j = 0; j < count; j++) {
					int[] offsetAndSize2 = findIntRecord(fileData2, j);
					int offset2 = offsetAndSize2[0];
					int size2 = offsetAndSize2[1];
					kickImages[j + 1] = decodeImage(fileData2, offset2, size2);
				}
			}
		} catch (Exception e) {
		}
		// After stacking, the new resource holds no code record, so its first image is record 0.
		bolteLevel = 0x00;// 0
		loadedIndex = ordinal;
		resetState(false);
	}

	/**
	 * 共通イメージの解放
	 */
	protected void releaseImages() {
		kickImages = null;
		System.gc();
	}

	/**
	 * コード、マップ、フォーメーションイメージを読み込みます
	 * 
	 * @param ordinal
	 *            safetyLevels の各表のインデックス
	 */
	protected void loadFormation(int ordinal) {
		resetState(true);
		byte[] fileData = readResource(safetyLevels[5][ordinal]);

		short[] logoData = findShortRecord(fileData, 0);
		state.romCode = new byte[logoData[1]];
		System.arraycopy(fileData, logoData[0], state.romCode, 0, logoData[1]);

		short[] mapData = findShortRecord(fileData, 1);

		// The map record holds a little-endian width and height, then mapCols*mapRows bytes of
		// tiles, then the packed collision map right after them.
		mapCols = readShortLE(fileData, mapData[0]);
		mapRows = readShortLE(fileData, mapData[0] + 2);

		int mapSize = mapCols * mapRows;
		byteBuffer = new byte[mapSize];
		System.arraycopy(fileData, mapData[0] + 4, byteBuffer, 0, mapSize);
		// 当たり判定マップは 1 バイトに 2 タイル
		if (mapCols % 2 == 0) {
			// Half a byte per tile, rounded up per row. Example: 5 columns by 4 rows gives 3*4 =
			// 12 bytes.
			mapSize = mapCols / 2 * mapRows;
		} else {
			mapSize = (mapCols + 1) / 2 * mapRows;
		}

		this.mapData = new byte[mapSize];
		System.arraycopy(fileData, mapData[0] + 4 + byteBuffer.length, this.mapData, 0, mapSize);
		// animating2 can only be true once bgm07Played is set; chapterFlag is taken from menuFlags
		// whatever its value.
		if (bgm07Played) {
			animating2 = menuFlags[ordinal][0];
		} else {
			animating2 = false;
		}
		chapterFlag = menuFlags[ordinal][1];

		int idx0 = safetyLevels[2][ordinal];
		// 読み込み済みと異なる場合だけフォーメーションイメージを読み込む
		if (neutralEtherAttack != idx0) {
			int romImagesCount = safetyLevels[4][idx0];

			formationImages = new Image[romImagesCount];

			byte[] snBytes = readResource(21);

			// 先頭の 88 枚は共通リソースから
			int i = 0;
			// Entries 0 to 87 always come from resource 21, so romImagesCount must be at least 88.
			// The rest come from the stage file by the same record numbers, so its first 88
			// records are skipped.
			while (i < 88) {
				int[] snData = findIntRecord(snBytes, i);
				int snOffset = snData[0];
				int snSize = snData[1];
				formationImages[i] = decodeImage(snBytes, snOffset, snSize);
				++i;
			}

			byte[] fileData2 = readResource(safetyLevels[3][idx0]);
			while (i < romImagesCount) {
				int[] snData2 = findIntRecord(fileData2, i);
				int snOffset2 = snData2[0];
				int snSize2 = snData2[1];
				formationImages[i] = decodeImage(fileData2, snOffset2, snSize2);
				++i;
			}

			neutralEtherAttack = idx0;
			formationCount = romImagesCount;
		}
		resetState(false);
	}

	/**
	 * 指定座標の当たり判定値を返します。マップ外は 1、物体に当たる場合は 15。
	 */
	public byte getTileColor(int deltaX, int deltaY) {
		int j;
		int count;
		// On stages 1 and 2 the first 2 or 3 sprites block as boxes, checked before the map, so
		// they block even outside the map bounds.
		if (stage >= 1 && stage <= 2) {

			if (stage == 2) {
				j = 0;
				for (count = 3; j < count; ++j) {
					int spriteX = state.spritePositions[j][0] + 8;
					int spriteY = state.spritePositions[j][1] + 24;
					if (spriteX - 4 <= deltaX && deltaX <= spriteX + 4 && spriteY - 8 <= deltaY && deltaY <= spriteY + 2) {
						return 15;
					}
				}
			}

			if (stage == 1) {
				j = 0;
				for (count = 2; j < count; ++j) {
					int spriteX = state.spritePositions[j][0] + 8;
					int spriteY = state.spritePositions[j][1] + 24;
					if (spriteX - 4 <= deltaX && deltaX <= spriteX + 4 && spriteY - 8 <= deltaY && deltaY <= spriteY + 2) {
						return 15;
					}
				}
			}
		}

		// Out-of-map points return 1, not 0, so callers treat the edge as solid. The left limit is
		// -4, not 0, so x from -3 to -1 passes; integer division rounds those toward zero, into
		// tile column 0.
		if (deltaX <= -4 || deltaX >= mapCols * 16 || deltaY <= 0 || deltaY >= mapRows * 16) {
			return 1;
		}
		int tileX = (int) ((deltaX) / 16);
		int tileY = deltaY / 16;
		int rowWidth = mapCols;
		if (mapCols % 2 == 1) {
			++rowWidth;
		}
		int bytesPerRow = rowWidth / 2;
		// The map is 4 bits per tile, two tiles per byte, rows padded to whole bytes. Example:
		// mapCols 5 gives rowWidth 6 and 3 bytes per row, so tile (3,2) is byte 2*3+1 = 7, low
		// nibble.
		byte packed = mapData[tileY * bytesPerRow + (tileX) / 2];
		byte mapColorIndex;

		// 奇数タイルは下位 4 ビット、偶数タイルは上位 4 ビット
		if ((tileX) % 2 == 1) {
			mapColorIndex = (byte) (packed & 15);
		} else {
			mapColorIndex = (byte) ((packed >> 4) & 15);
		}

		// A nonzero map value wins over blocks and panels; only empty tiles (0) go on to the
		// object checks.
		if (mapColorIndex != 0) {
			return (byte) mapColorIndex;
		}

		// blocks
		for (j = 0; j < state.blockCount; ++j) {
			int blockX = state.blocks[j][0];
			int blockY = state.blocks[j][1];
			// Block boxes here reach 8 left but only 4 right; getCollisionAt uses 8 on both sides.
			if (blockX - 8 <= deltaX && deltaX <= blockX + 4 && blockY - 8 <= deltaY && deltaY <= blockY + 2) {
				return 15;
			}
		}

		// panels
		for (j = 0; j < state.panelCount; ++j) {

			if (state.panelStates[j] != 2) {
				if (state.panelSteps[j] != 0xFF) {
					int x1 = state.panels[j][0];
					int y1 = state.panels[j][1];
					if (x1 <= deltaX && deltaX <= x1 + 12 && y1 <= deltaY && deltaY <= y1 + 12) {
						return 15;
					}
				}
			}
			// 状態 2 のパネルは特定ステージで、cursor/targetY がパネル上にないときだけ判定
			else if (stageId == 28 || stageId == 35) {
				int pmapX1 = state.panels[j][0];
				int pmapY1 = state.panels[j][1];
				if (pmapX1 > cursor || cursor > pmapX1 + 16 || pmapY1 > targetY - 1 || targetY - 4 > pmapY1 + 16) {
					if (pmapX1 <= deltaX && deltaX <= pmapX1 + 12 && pmapY1 <= deltaY && deltaY <= pmapY1 + 12) {
						return 15;
					}
				}
			}
		}

		return mapColorIndex;
	}

	/**
	 * 指定座標の当たり判定値を返します。
	 * 
	 * @param block
	 *            判定から除くブロックの番号
	 */
	public byte getCollisionAt(int deltaX, int deltaY, int block) {
		byte mapColorIndex;

		// While flag 18 is set and flag 26 is not, the map is skipped and value 0 is used; only
		// the box at cursor/targetY can still block, and blocks and panels are never checked.
		if (state.flags[18] == 1 && state.flags[26] != 1) {
			mapColorIndex = 0;
		} else {
			if (deltaX <= 0 || deltaX >= mapCols * 16 || deltaY <= 0 || deltaY >= mapRows * 16) {
				return 1;
			}

			// Tile lookup here is offset by +8 in x and -8 in y from getTileColor, so the same
			// point can land in a different tile than there.
			int tileX = (deltaX + 8) / 16;
			int tileY = (deltaY - 8) / 16;
			int rowWidth = mapCols;
			if (mapCols % 2 == 1) {
				++rowWidth;
			}
			int bytesPerRow = rowWidth / 2;
			int heightMap = tileY * bytesPerRow + tileX / 2;
			if (tileX % 2 == 1) {
				mapColorIndex = (byte) (mapData[heightMap] & 0x0F);
			} else {
				mapColorIndex = (byte) (mapData[heightMap] >> 4 & 0x0F);
			}
			if (mapColorIndex != 0) {
				return mapColorIndex;
			}
		}

		int x = cursor;
		int y = targetY;
		if (x - 8 <= deltaX && deltaX <= x + 8 && y - 8 <= deltaY && deltaY <= y + 8) {
			return 15;
		}
		// Same condition as above: return before blocks and panels so that only the cursor/targetY
		// box applies in this mode.
		if (state.flags[18] == 1 && state.flags[26] != 1) {
			return mapColorIndex;
		}

		// blocks
		for (int j = 0; j < state.blockCount; ++j) {
			// 自分自身は除く
			if (block != j) {
				int blockX = state.blocks[j][0];
				int blockY = state.blocks[j][1];
				if (blockX - 8 <= deltaX && deltaX <= blockX + 8 && blockY - 8 <= deltaY && deltaY <= blockY + 2) {

					return 15;
				}
			}
		}

		// panels
		for (int j = 0; j < state.panelCount; ++j) {
			// Panels with step 255 are inactive and never block. State 2 is not checked here,
			// unlike getTileColor.
			if (state.panelSteps[j] == 255) {
				continue;
			}

			int panelX = state.panels[j][0];
			int panelY = state.panels[j][1];
			if (panelX <= deltaX && deltaX <= panelX + 12 && panelY <= deltaY && deltaY <= panelY + 12) {
				return 15;
			}
		}
		return mapColorIndex;
	}


}
