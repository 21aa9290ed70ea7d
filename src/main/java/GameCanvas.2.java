import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;
import java.util.Random;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

	// 起動チェックの結果（100:未チェック）
	public static int startupStatus = 100;
	public static CacheLauncherApp gameController = null;
	public static ScriptInterpreter state = null;

	// キー状態
	public int lastKeyNow;
	public int tmpKeyNow;
	public int lastKeyTrg;
	public int lastKeyRest;
	public int lastKeyIntvl;
	public int lastKeyCnt;
	public int keyRepeatDelay;

	public boolean redraw;
	public boolean redrawAll;
	public boolean resumed;
	public boolean sceneFlag;
	public boolean drawEnabled;
	public boolean running;
	public boolean exitRequested;
	public Random random;
	public Font font;
	public Font defaultFont;
	public int lineHeight;
	public int tickCount;
	public int[] settings;
	public int framesThisSecond;
	public long lastSecondTime;
	public long currentTime;
	public int frameWait;
	public int stage;
	public Image[] boostImages;
	public int[] downloadState;
	public Image backBuffer;
	public Graphics backGraphics;
	public byte[] rawData;
	public int chapterDownloadFlag;
	public int flipMode;
	public int[] selfStats;
	public int[] unitIds;
	public int[][] keyTable;
	public int mapIndex;
	public int subMode;
	public long loopTime;
	public long lastFrameTime;
	public String textBuffer;
	public int loadedStage;
	public int readPos;
	public Image[] actionImages;
	public int[] actionArray;
	public int[] resultTable;
	public int menuIndex;
	public int[][] codeTable;
	public int x;
	public int effectType;
	public Image[] kickImages;
	public int timer;
	public boolean endFlag;
	public int subCounter;

	// ゲーム状態
	public int currentState;
	public int nextState;
	public int subState;
	public int nextSubState;

	public boolean[] readFlags;
	public int[][] specialMoveTable;
	public int[][] statusTable;
	public int[][] slotTable;
	public int[][] slotValues;
	public Image[] armorImages;
	public Image overlayImage;
	public int[] mapOrder;
	public int barMode;
	public int[] windowPos;
	public int[] battleState;
	public boolean[] flags;
	public boolean animating;
	public int[] frameGuard;
	public int subIndex;
	public String[] labels;
	public int[][] labelLinks;
	public boolean[] soundReady;
	public boolean[] soundPending;
	public int frameCounter;
	public int[][] dropTable;
	public int requestMode;
	public int[] colorTable;
	public int cursorIndex;
	public int[][] skillTable;
	public byte[] byteBuffer;
	public byte[] spareBytes;
	public int panelWidth;
	public int formationId;
	public int cursor;
	public int targetY;
	public int currentRoom;
	public int location;
	public int stageId;
	public Image[] formationImages;
	public boolean animating2;
	public boolean chapterFlag;
	public int fadeAlpha;
	public int fadeTarget;
	public int scrollIndex;
	public int waitCount;
	public String[] labelText;
	public int[] labelValues;
	public Image[] backgroundImages;
	public int[][] grenadeTable;
	public Image spriteImage;

	// サウンド
	public AudioPresenter musicPresenter;
	public AudioPresenter soundPresenter;
	public MediaSound[] musicSounds;
	public MediaSound[] effectSounds;
	public int musicNo;
	public int playingMusic;
	public int playingSound;
	public boolean soundLooping;

	public int[] shotCancel;
	public int[][] activeSlots;
	public int[] optionValues;
	public String[] statusTexts;
	public int[][][] chapterData;
	public int[][][] layerTables;
	public String[] hpTexts;
	public String[] texts;
	public String[] choiceTexts;
	public int[][][] effectTables;
	public String[][][] messageTable;
	public int[][] safetyLevels = new int[8][];

	//実行
	public void run() {
		setRedrawAll(true);
		lastSecondTime = System.currentTimeMillis();
		try {
			System.gc();
			loopTime = 0L;
			lastFrameTime = 0L;
			while (!exitRequested) {
				if (running) {
					updateFrame();
					if (drawEnabled) {
						paint(getGraphics());
					}
				}

				// Wraps at 9999 so tick-based timing never overflows; users of tickCount must
				// expect the drop to 0.
				tickCount = (tickCount + 1) % 9999;

				currentTime = loopTime = System.currentTimeMillis();
				// Runs about once per second; the same test below resets the frame counter only
				// after this work, so the two blocks must stay in this order.
				if (currentTime - lastSecondTime > 1000L) {
					if (getSetting(3) == 1) {
						setRedrawAll(true);
					}
					System.gc();
				}

				framesThisSecond++;

				if (currentTime - lastSecondTime > 1000L) {
					lastSecondTime = currentTime;
					framesThisSecond = 0;
				}

				// フレーム待ち
				do {
					loopTime = System.currentTimeMillis();
				} while (loopTime - lastFrameTime < frameWait);
				// 前回時刻を記録
				lastFrameTime = loopTime;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public synchronized void paint(Graphics g) {
		if (!drawEnabled) {
			return;
		}
		g.lock();

		setFontSize(g, 0);
		// Drawing is clipped to a fixed 240x240 area regardless of the canvas size.
		g.setClip(0, 0, 240, 240);
		renderScreen(g, true);

		g.unlock(true);
	}

	protected void resetState(boolean keep) {
		if (!keep) {
			resetKeyState();
		}
	}

	public void resetKeyState() {
		lastKeyNow = 0;
		tmpKeyNow = 0;
		lastKeyTrg = 0;
		lastKeyRest = 0;
		lastKeyIntvl = 0;
		lastKeyCnt = 0;
		keyRepeatDelay = 0;
	}

	public synchronized void processEvent(int type, int param) {}

	// キーパッド状態を内部のキービットに変換する
	private int mapKeyBits(int keys) {
		int bits = 0;

		if ((keys & 0x20000) != 0) {
			bits |= 1;
		}
		if ((keys & 0x80000) != 0) {
			bits |= 2;
		}
		if ((keys & 0x10000) != 0) {
			bits |= 4;
		}
		if ((keys & 0x40000) != 0) {
			bits |= 8;
		}
		if ((keys & 0x100000) != 0) {
			bits |= 0x10;
		}

		if ((keys & 0x200000) != 0) {
			bits |= 0x20000;
		}
		if ((keys & 0x400000) != 0) {
			bits |= 0x40000;
		}

		if ((keys & 0x400) != 0) {
			bits |= 0x20;
		}
		if ((keys & 0x800) != 0) {
			bits |= 0x40;
		}

		if ((keys & 2) != 0) {
			bits |= 0x100;
		}
		if ((keys & 4) != 0) {
			bits |= 0x200;
		}
		if ((keys & 8) != 0) {
			bits |= 0x400;
		}
		if ((keys & 0x10) != 0) {
			bits |= 0x800;
		}
		if ((keys & 0x20) != 0) {
			bits |= 0x1000;
		}
		if ((keys & 0x40) != 0) {
			bits |= 0x2000;
		}
		if ((keys & 0x80) != 0) {
			bits |= 0x4000;
		}
		if ((keys & 0x100) != 0) {
			bits |= 0x8000;
		}
		if ((keys & 0x200) != 0) {
			bits |= 0x10000;
		}

		if ((keys & 1) != 0) {
			bits |= 0x80;
		}

		return bits;
	}

	// 次のゲーム状態を設定する
	public void setState(int newState) {
		nextState = newState;
		nextSubState = 0;
	}

	//現在のゲーム状態を返す。
	public int getState() {
		return currentState;
	}

	public void setSubState(int newSubState) {
		nextSubState = newSubState;
	}

	// 次フレームを待たずにサブ状態を設定する
	public void forceSubState(int newSubState) {
		nextSubState = newSubState;
		subState = newSubState;
	}

	public int getSubState() {
		return subState;
	}

	//キーの状態を読む。
	public void readKeys() {
		lastKeyNow = tmpKeyNow;
		tmpKeyNow = mapKeyBits(getKeypadState());
		// A bit is set only when the key is down now and was up on the previous read, so holding a
		// key yields one trigger.
		lastKeyTrg = (lastKeyNow ^ tmpKeyNow) & tmpKeyNow;	// 新規押下キー

		if (tmpKeyNow != 0) {
			lastKeyRest = 0;

			// キーリピート処理
			if (lastKeyIntvl > 6) {
				lastKeyCnt++;
				if (lastKeyCnt > keyRepeatDelay) {
					lastKeyRest = tmpKeyNow;
					lastKeyCnt = 0;
				}
			}
			else {
				lastKeyIntvl++;
			}
		}
		else {
			lastKeyRest = 0;

			// キーを離したとき
			lastKeyIntvl = 0;
			lastKeyCnt = 0;
		}
		// Fresh presses always count as rest events too, so callers can test lastKeyRest alone for
		// both first press and repeat.
		lastKeyRest |= lastKeyTrg;
	}

	public void updateFrame() {
		// Pending state is committed only here, at the top of a frame, so setState()/setSubState()
		// calls made during a frame take effect on the next one.
		currentState = nextState;
		subState = nextSubState;

		if (redrawAll) {
			redraw = true;
		}
		else {
			redraw = false;
		}
		resumed = false;

		//キー入力
		readKeys();

		resetRest();

		// ゲームステータスによる処理
		int sta = getState();

		if (sta == 0) {
			initGame();	// ゲーム環境初期化
			initAudio();	// サウンド環境初期化
			restoreProgress();
			resetSettings();
			resetKeyState();

			if (CacheLauncherApp.needsStartupCheck) {
				setState(23);
				drawEnabled = true;
			} else {
				setState(1);
			}

			CacheLauncherApp.initialized = true;
			System.gc();
		}
		else if (sta == 23) {
			// 100 means the check has not run yet; this block runs once, and the paint before the
			// check lets the screen show before the possibly slow check.
			if (startupStatus == 100) {
				paint(getGraphics());
				if (CacheLauncherApp.needsStartupCheck) {
					startupStatus = checkStartupStatus();
				} else {
					startupStatus = 1;
				}
				if (startupStatus == 1) {
					setState(1);
				}
				System.gc();
			}
			// Values of 0 or less are failures and 2 asks to launch; either waits for a key
			// matching mask 0x1010 before acting.
			if (startupStatus <= 0 && (lastKeyTrg & 0x1010) != 0) {
				handleStartupFailure();
			} else if (startupStatus == 2 && (lastKeyTrg & 0x1010) != 0) {
				launchApp();
			}
		}
		else if (sta == 1) {
			nextChapterData();
		}
		else if (sta == 2) {
			initBattle();
		}
		else if (sta == 3) {
			runStep();
		}
		else if (sta == 4) {
			updateEvent();
		}
		else if (sta == 5) {
			face();
		}
		else if (sta == 6) {
			drawEnabled = false;

			// 最初のフレームで不要なリソースを解放する
			if (waitCount == 0) {
				kickImages = null;
				rawData = null;
				state.buffer = null;
				byteBuffer = null;
				spareBytes = null;

				// formationImages are kept when the current formation matches the stage's entry in
				// safetyLevels[2], so a reload is avoided.
				if (formationId != safetyLevels[2][stage]) {
					formationImages = null;
				}

				System.gc();
			}

			waitCount++;
			if (waitCount >= 20) {
				waitCount = 0;
				setState(18);
			}
		}
		else if (sta == 18) {
			loadStage(stage);
			clampScroll();
			resetKeyState();
			setState(7);
			System.gc();
		}
		else if (sta == 7) {
			processBattleState();
		}
		else if (sta == 8) {
			kickImages = null;
			prepareScene(timer);
			resetKeyState();
			setState(9);
			System.gc();
		}
		else if (sta == 9) {
			updateScene();
		}
		else if (sta == 10) {
			resetState(true);
			backgroundImages = new Image[6];
			rawData = loadResource(37);
			// Each record gives an offset and length into rawData; rawData is dropped right after
			// to release the whole resource.
			for (int j = 0; j < 6; j++) {
				short[] xywh = findShortRecord(rawData, j);
				backgroundImages[j] = decodeImage(rawData, xywh[0], xywh[1]);
			}
			rawData = null;
			resetState(false);
			stopAllSound();
			resetStats();
			resetKeyState();
			setState(11);
			System.gc();
		}
		else if (sta == 11) {
			updateBackgroundScreen();
		}
		else if (sta == 12) {
			rawData = loadResource(20);
			short[] xywh = findShortRecord(rawData, 0);
			spriteImage = decodeImage(rawData, xywh[0], xywh[1]);

			resetKeyState();
			setState(13);
		}
		else if (sta == 13) {
			updateSplash();
		}
		else if (sta == 14) {
			updateInfoScreen();
		}
		else if (sta == 15) {
			updateResultScreen();
		}
		else if (sta == 22) {
			updateOptionScreen();
		}
		else if (sta == 16) {
			updateHelpScreen();
		}
		else if (sta == 17) {
			updateEndingScreen();
		}
		else if (sta == 19) {
			updateSpecialScreen();
		}

		tickDownload();
		updateTransition();
		updateEffect();
		animateCodes();
		updateCounters();
		updateGrenades();
		updateText();
		handleVolumeKey();
	}

	// 中断からの復帰時に状態とサウンドを戻す
	public void resetGame() {
		resetKeyState();
		lastFrameTime = 0L;
		loopTime = 0L;

		// Clears battleState[10] when resuming in state 1 sub-state 10, so that sub-state
		// restarts.
		if (getState() == 1 && getSubState() == 10) {
			battleState[10] = 0;
		}

		redrawAll = true;
		redraw = true;
		resumed = true;

		// soundReady is null until initGame() has run, so a resume before that skips this.
		if (soundReady != null) {
			for (int i = 0; i < 5; i++) {
				soundReady[i] = true;
				soundPending[i] = true;
			}
		}

		try {
			musicPresenter.stop();
			soundPresenter.stop();
			// Presenters are stopped first, then only music that was playing and only looping
			// effects are restarted; one-shot effects are not replayed.
			PhoneSystem.setAttribute(1, 0);

			// 再開する
			if (playingMusic != -1 && musicNo != -1) {
				musicPresenter.play();
			}
			if (playingSound != -1 && soundLooping) {
				soundPresenter.play();
			}

			// downloadState[0] == 1 means a download was in progress; it is restarted with the id
			// kept in downloadState[1].
			if (downloadState[0] == 1) {
				startDownload(downloadState[1]);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	//ゲーム環境初期化
	public void initGame() {
		boostImages = new Image[99];

		//フォントの設定
		setFrameWait(4);
		font = Font.getFont(1896875008);
		defaultFont = Font.getFont(1896874496);
		lineHeight = defaultFont.getHeight();

		//乱数の設定
		random = new Random();

		initTables();
		specialMoveTable = new int[4][26];
		statusTable = new int[4][40];
		slotTable = new int[4][49];

		slotValues = new int[4][49];
		readFlags = new boolean[2];
		readFlags[0] = false;
		readFlags[1] = false;

		//フラグ
		flags = new boolean[3];
		flags[0] = false;
		flags[1] = false;
		flags[2] = false;
		animating = false;

		// Only rows 0 and 1 of safetyLevels are created here; row 2, read in state 6, must be
		// filled elsewhere before that state runs.
		safetyLevels[1] = new int[8];
		mapOrder = new int[4];
		windowPos = new int[3];
		battleState = new int[24];
		barMode = 1;
		frameGuard = new int[4];

		for (int i = 0; i < 4; i++) {
			mapOrder[i] = i;
		}

		labels = new String[66];
		labelLinks = new int[66][2];
		for (int i = 0; i < 66; i++) {
			labels[i] = "";
			for (int j = 0; j < 2; j++) {
				labelLinks[i][j] = -1;
			}
		}

		cursor = 40;
		targetY = 48;
		stageId = 0;
		currentRoom = 0;
		location = 0;
		updateOpenRange();
		animating2 = false;

		fadeAlpha = 255;
		fadeTarget = 255;
		scrollIndex = 0;
		endFlag = false;

		subCounter = 0;

		armorImages = new Image[64];
		actionImages = new Image[28];
		frameCounter = 255;
		labelText = new String[66];
		labelValues = new int[66];
		for (int i = 0; i < 66; i++) {
			labelText[i] = "";
			labelValues[i] = 255;
		}
		skillTable = new int[66][2];

		//設定値
		settings = new int[4];
		for (int i = 0; i < 4; i++) {
			settings[i] = 1;
		}
		// settings[0] is the volume index 0..2 into {0, 50, 100}; settings[3] == 1 makes the loop
		// force a full redraw every second.
		settings[2] = 0;
		settings[0] = 2;	// 音量

		stage = 0;

		grenadeTable = new int[30][4];

		//サウンド用データ
		soundReady = new boolean[5];
		soundPending = new boolean[5];
		for (int i = 0; i < 5; i++) {
			soundReady[i] = false;
			soundPending[i] = false;
		}

		//ダウンロード取得中データ
		downloadState = new int[3];
		for (int i = 0; i < 3; i++) {
			downloadState[i] = 0;
		}

		dropTable = new int[8][2];

		requestMode = 0;
		cursorIndex = 0;
		colorTable = new int[4];
		timer = 0;

		actionArray = new int[4];
		resultTable = new int[6];
		menuIndex = 0;
		codeTable = new int[10][2];

		x = 0;
		effectType = 0;
		chapterDownloadFlag = 0;
		flipMode = 0;

		//ステータス
		selfStats = new int[4];
		for (int i = 0; i < 4; i++) {
			selfStats[i] = 0;
		}
		resetStats();
		safetyLevels[0] = new int[4];

		keyTable = new int[4][2];

		unitIds = new int[4];
		for (int i = 0; i < 4; i++) {
			setPosition(i, i);
			unitIds[i] = 255;

			keyTable[i][0] = 255;
			keyTable[i][1] = 255;
		}

		state = new ScriptInterpreter(this);

		resetTransition();

		shotCancel = new int[4];
		activeSlots = new int[4][2];
		for (int i = 0; i < 4; i++) {
			shotCancel[i] = -1;
			activeSlots[i][0] = 0;
			activeSlots[i][1] = 0;
		}

		panelWidth = 225;

		// 裏画面バッファ
		try {
			// If the back buffer cannot be created the error is swallowed and backBuffer stays
			// null.
			backBuffer = createBuffer(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
			return;
		} catch (Exception e) {
			String sMsg = "";
			sMsg += e;
			return;
		}
	}

	//サウンド環境初期化
	public void initAudio() {
		musicPresenter = AudioPresenter.getAudioPresenter(0);
		soundPresenter = AudioPresenter.getAudioPresenter(1);

		musicSounds = new MediaSound[14];
		effectSounds = new MediaSound[23];

		musicPresenter.setMediaListener(this);
		soundPresenter.setMediaListener(this);
	}

	public void setMusic(int no) {
		musicNo = no;
	}

	public boolean isMusic(int no) {
		if (musicNo == no) {
			return true;
		}
		return false;
	}

	public boolean isMusicPlaying() {
		if (playingMusic != -1) {
			return true;
		}
		return false;
	}

	// 現在の設定の音量を両方のプレゼンタに反映する
	public void applyVolume() {
		// settings[0] must stay 0..2 or this lookup throws; for example 1 gives 50 on both
		// presenters.
		int volume = (new int[] { 0, 50, 100 })[getSetting(0)];
		musicPresenter.setAttribute(4, volume);
		soundPresenter.setAttribute(4, volume);
	}

	// キー入力で音量設定を切り替える
	public void handleVolumeKey() {
		// Each press lowers the volume one step and wraps from 0 back to 2, keeping the index in
		// range for applyVolume().
		if ((lastKeyTrg & 0x20) != 0) {
			if (settings[0] == 0) {
				settings[0] = 2;
			}
			else {
				settings[0]--;
			}

			applyVolume();
			onVolumeChanged();
		}
	}

	public void playMusic() {
		playingMusic = musicNo;
		playSound(0, 0);
	}

	public void playEffect(int soundNo) {
		// Effect numbers must be below 23, the length of effectSounds.
		if (soundNo >= 23) {
			return;
		}

		playingSound = soundNo;
		stopSound();

		// 無音設定の場合はここで終わり
		if (soundNo >= 17 && getSetting(0) == 0) {
			return;
		}

		// Effects 13 and 14 are started with loop 0, which marks them as looping so resetGame()
		// replays them.
		if (soundNo == 13 || soundNo == 14) {
			playSoundImpl(1, soundNo, 0, 1);
		}
		else {
			playSoundImpl(1, soundNo, 1, 1);
		}
	}

	protected void playSound(int soundClass, int soundNo) {
		playSoundImpl(soundClass, soundNo, 1, 1);
	}

	protected void playSoundImpl(int soundClass, int soundNo, int loop, int period) {
		int result = 0;
		try {
			int[] volume = { 0, 50, 100 };
			int v = volume[getSetting(0)];
			// Music always plays musicSounds[musicNo]; the soundNo argument is ignored for class
			// 0.
			if (soundClass == 0) {
				musicPresenter.setSound(musicSounds[musicNo]);
				musicPresenter.setAttribute(4, v);
				musicPresenter.play();
				return;
			}
			if (loop == 0) {
				soundLooping = true;
			}
			else {
				soundLooping = false;
			}
			soundPresenter.setSound(effectSounds[soundNo]);
			soundPresenter.setAttribute(4, v);
			soundPresenter.play();
			return;
		} catch (Exception e) {
			String sMsg = "playSound:";
			sMsg += e;
			return;
		}
	}

	//すべてのサウンドを停止させる
	public void stopAllSound() {
		try {
			musicPresenter.stop();
			soundPresenter.stop();
			playingMusic = -1;
			playingSound = -1;
			soundLooping = false;
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected void stopSound() {
		try {
			soundPresenter.stop();
			soundLooping = false;
			return;
		} catch (Exception e) {
			return;
		}
	}

	public int getSetting(int index) {
		return settings[index];
	}
}
