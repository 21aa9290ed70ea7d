import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
    public static int defaultLevel = 100;
    public static ScriptInterpreter script = null; // スクリプトのインタープリター
    public int tick;
    public int keyPressed; // 1: 上, 2: 下, 0x1010: 決定
    public int keyRepeat;
    public int keyState;
    public boolean running;
    public boolean repaintRequested;
    public boolean sceneBusy;
    public int mode;
    public long lastFrameTime;
    public int scene;
    public int sceneParam;
    public Image[] systemImages;
    public int[] partyMembers;
    public int continueEnabled;
    public int extraMenuEnabled;
    public int menuState;
    public String message;
    public Image[] faceImages;
    public int[] statusValues;
    public int[] flagValues;
    public int money;
    public int[][] mapData;
    public int scriptExitMode;
    public int playMode;
    public int scrollX;
    public int area;
    public int returnArea;
    public int point;
    public int returnPoint;
    public boolean[] softKeys;
    public Image backgroundImage;
    public int[] eventFlags;
    public int[] cursor;
    public int[] work;
    public boolean[] itemFlags;
    public int[] itemCounts;
    public int fadeLevel;
    public int fadeType;
    public int[][] enemyData;
    public int saveSlot;
    public int resumeState;
    public int playTime;
    public boolean chapterCleared;
    public String[] listLabels;
    public int[] listIds;
    public int listCount;
    public Image[] titleImages;
    public int[][] skillData;
    public Image logoImage;
    public boolean soundEnabled;
    public PrimitiveArray primitives;
    public int listPage;
    public int[] pageStack;
    public int[][] cursorStack;
    public int listDepth;
    public int listMode;
    public int[] charaParams;
    public int[][] effectData;
    public String[] names;

    // 選択中キャラクターの能力値を現在の装備で計算する
    private void updateStatusValues() {
        // work[5] holds the chosen character. The results go in work[8..14], in the same order
        // that updateEquipPreview uses for work[15..21].
        int chara = work[5];
        work[8] = baseAttack(chara) + weaponBonus(chara, false);
        work[9] = baseDefense(chara) + armorBonus(chara, false);
        work[10] = baseEtherAttack(chara) + weaponBonus(chara, true);
        work[11] = baseEtherDefense(chara) + armorBonus(chara, true);
        work[12] = baseEvasion(chara);
        work[13] = baseAccuracy(chara);
        work[14] = baseSpeed(chara);
    }

    // カーソル位置のアイテムを装備した場合の能力値を計算する
    private void updateEquipPreview() {
        int chara = work[5];
        int slot = work[6];
        // listIds is read before the listCount check; that is safe because empty slots hold 255.
        int itemId = listIds[cursor[0]];
        int attack;
        // Only the stat for the slot being changed uses the highlighted item; slot 0 affects
        // attack values and slot 1 affects defense values. Every other stat keeps the bonus from
        // the current equipment, so the preview can be compared with the values from
        // updateStatusValues.
        if (listCount != 0 && slot == 0) {
            // 128 と 255 はアイテムなしの項目
            if (itemId != 128 && itemId != 255) {
                attack = baseAttack(chara) + itemBonus(itemId, 2);
            } else {
                attack = baseAttack(chara);
            }
        } else {
            attack = baseAttack(chara) + weaponBonus(chara, false);
        }
        work[15] = attack;
        int defense;
        if (listCount != 0 && slot == 1) {
            if (itemId != 128 && itemId != 255) {
                defense = baseDefense(chara) + itemBonus(itemId, 2);
            } else {
                defense = baseDefense(chara);
            }
        } else {
            defense = baseDefense(chara) + armorBonus(chara, false);
        }
        work[16] = defense;
        int etherAttack;
        if (listCount != 0 && slot == 0) {
            if (itemId != 128 && itemId != 255) {
                etherAttack = baseEtherAttack(chara) + itemBonus(itemId, 3);
            } else {
                etherAttack = baseEtherAttack(chara);
            }
        } else {
            etherAttack = baseEtherAttack(chara) + weaponBonus(chara, true);
        }
        work[17] = etherAttack;
        int etherDefense;
        if (listCount != 0 && slot == 1) {
            if (itemId != 128 && itemId != 255) {
                etherDefense = baseEtherDefense(chara) + itemBonus(itemId, 3);
            } else {
                etherDefense = baseEtherDefense(chara);
            }
        } else {
            etherDefense = baseEtherDefense(chara) + armorBonus(chara, true);
        }
        work[18] = etherDefense;
        work[19] = baseEvasion(chara);
        work[20] = baseAccuracy(chara);
        work[21] = baseSpeed(chara);
    }

    public void scriptScene() {
        switch (getSubState()) {
            case 0:
                initScriptScene();
                clearKeys();
                sceneBusy = true;
                script.start();
                if (playMode == 1) {
                    beginFade(5);
                } else {
                    beginFade(2);
                }
                setSoftKeys(6);
                if (playMode == 1) {
                    setSoftKeys(4);
                }
                setSubState(1);
                return;
            case 1:
                // 先のページへの移動要求があればスクリプトの状態を初期化して移動する
                if (softKeys[1] && script.requestedPage != 65535 && script.requestedPage > script.currentPage) {
                    softKeys[1] = false;
                    script.currentPage = script.requestedPage;
                    script.requestedPage = 65535;
                    clearScriptScreen();
                    script.selection = -1;
                    setSoftKeys(4);
                    resetMessage();
                    script.reset();
                    script.position = 0;
                    script.redraw = true;
                    for (int i = 0; i < 5; i++) {
                        script.flags[i] = false;
                    }
                    for (int i = 0; i < 24; i++) {
                        script.texts[i] = "";
                        script.position = 0;
                        script.values[i] = 0;
                    }
                }
                // After a jump the request equals the current page, so the skip soft key stays
                // replaced.
                if (script.requestedPage == script.currentPage) {
                    setSoftKeys(4);
                }
                script.update();
                updateEffects();
                if (!script.isRunning()) {
                    // Only a script that ends in its return area fades out and picks the next
                    // scene by scriptExitMode; otherwise the scene ends at once without a fade.
                    if (area == returnArea) {
                        clearKeys();
                        if (playMode == 1) {
                            beginFade(4);
                        } else {
                            beginFade(1);
                        }
                        setSubState(2);
                        return;
                    }
                    sceneBusy = false;
                    endScene();
                    return;
                }
                break;
            case 2:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    endScene();
                    if (scriptExitMode == 1) {
                        sceneParam = 3;
                        changeScene(6);
                        return;
                    }
                    if (scriptExitMode == 10) {
                        changeScene(15);
                        return;
                    }
                    changeScene(10);
                }
                break;
            default:
                break;
        }
    }

    public void titleScene() {
        switch (getSubState()) {
            case 0:
                sceneBusy = true;
                cursor[1] = 0;
                // The cursor starts on Continue when continue data exists, and on New Game
                // otherwise.
                if (continueEnabled == 1) {
                    cursor[0] = 1;
                } else {
                    cursor[0] = 0;
                }
                clearKeys();
                beginFade(0);
                setSoftKeys(10);
                setSubState(1);
                resetFrameCounter();
                return;
            case 1:
                if (getFadeState() == 0) {
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((keyPressed & 1) != 0) {
                    playSound(2);
                    work[0] = 0;
                    // Moving up from the top entry wraps to the last entry, which is 2 if the
                    // extra menu is present and 1 otherwise.
                    if (cursor[0] == 0) {
                        if (extraMenuEnabled == 1) {
                            cursor[0] = 2;
                            return;
                        }
                        cursor[0] = 1;
                        return;
                    }
                    cursor[0]--;
                    return;
                }
                if ((keyPressed & 2) != 0) {
                    playSound(2);
                    work[0] = 0;
                    // The cursor wraps from the last entry to the first. Without the extra menu
                    // the last entry is 1; with it, the last entry is 2.
                    if (extraMenuEnabled == 0 && cursor[0] == 1 || cursor[0] == 2) {
                        cursor[0] = 0;
                        return;
                    }
                    cursor[0]++;
                    return;
                }
                if ((keyPressed & 0x1010) != 0) {
                    if (cursor[0] == 0) {
                        playSound(0);
                        initNewGame();
                        setSoftKeys(4);
                        beginFade(1);
                        setSubState(3);
                        return;
                    }
                    if (cursor[0] == 1) {
                        if (continueEnabled == 1) {
                            setSoftKeys(4);
                            playSound(0);
                            loadContinueData();
                            beginFade(1);
                            setSubState(5);
                            return;
                        }
                        playSound(5);
                        return;
                    }
                    if (cursor[0] == 2) {
                        beginTimedFade(1, 32);
                        setSubState(6);
                        return;
                    }
                    break;
                }
                if (softKeys[1]) {
                    setSoftKeys(4);
                    clearKeys();
                    beginTimedFade(1, 32);
                    setSubState(4);
                    return;
                }
                break;
            case 3:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    titleImages = null;
                    System.gc();
                    sceneParam = 0;
                    changeScene(6);
                    // When the PP03 application parameter is present, this second scene change
                    // replaces the one just made to 6.
                    if (IApplication.getCurrentApp().getParameter("PP03") != null) {
                        changeScene(19);
                        return;
                    }
                }
                break;
            case 4:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    System.gc();
                    listMode = 0;
                    listPage = 0;
                    listDepth = 0;
                    cursor[0] = 0;
                    cursor[1] = -1;
                    changeScene(16);
                    return;
                }
                break;
            case 5:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    titleImages = null;
                    System.gc();
                    changeScene(6);
                    return;
                }
                break;
            case 6:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    titleImages = null;
                    System.gc();
                    changeScene(22);
                }
                break;
            default:
                break;
        }
    }

    public void logoScene() {
        switch (getSubState()) {
            case 0:
                clearKeys();
                sceneBusy = true;
                beginFade(0);
                setSoftKeys(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    resetFrameCounter();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                work[0]++;
                // The logo stays on screen for 40 frames after the fade-in completes.
                if (work[0] >= 40) {
                    resetFrameCounter();
                    beginFade(1);
                    setSubState(3);
                    return;
                }
                break;
            case 3:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    logoImage = null;
                    changeScene(10);
                }
                break;
            default:
                break;
        }
    }

    public void continueScene() {
        switch (getSubState()) {
            case 0:
                clearKeys();
                sceneBusy = true;
                cursor[0] = 0;
                beginFade(0);
                setSoftKeys(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    resetFrameCounter();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((keyPressed & 1) == 0 && (keyPressed & 2) == 0) {
                    if ((keyPressed & 0x1010) != 0) {
                        beginFade(1);
                        if (cursor[0] == 0) {
                            setSubState(3);
                            return;
                        }
                        setSubState(4);
                        return;
                    }
                    break;
                }
                // With only two entries, pressing up or down toggles the cursor between them.
                cursor[0] = (cursor[0] + 1) % 2;
                return;
            case 3:
                if (getFadeState() == 3) {
                    // 状態値を再開用の値に置き換える
                    if (resumeState != 32769 && resumeState != 1) {
                        if (resumeState != 4 && resumeState != 3) {
                            if (resumeState != 32774 && resumeState != 6) {
                                if (resumeState == 32772 || resumeState == 32771) {
                                    resumeState = 32770;
                                }
                            } else {
                                resumeState = 5;
                            }
                        } else {
                            resumeState = 2;
                        }
                    } else {
                        resumeState = 0;
                    }
                    sceneBusy = false;
                    // The save data is applied before the party and the inventory are restored
                    // from it.
                    applySaveData();
                    restoreParty();
                    restoreInventory();
                    System.gc();
                    changeScene(6);
                    return;
                }
                break;
            case 4:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    System.gc();
                    changeScene(10);
                }
                break;
            default:
                break;
        }
    }

    public void saveScene() {
        switch (getSubState()) {
            case 0:
                clearKeys();
                loadSaveInfo();
                sceneBusy = true;
                beginFade(6);
                setSoftKeys(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    resetFrameCounter();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((keyPressed & 0x1010) != 0) {
                    work[0] = 0;
                    softKeys[0] = false;
                    softKeys[1] = false;
                    setSoftKeys(9);
                    setSubState(4);
                    return;
                }
                break;
            case 3:
                work[0]++;
                // Waits a couple of frames before writing, so the screen drawn this frame shows
                // before the blocking save. A failed write offers a retry through the soft keys,
                // which leads back to state 3.
                if (work[0] >= 2) {
                    resetFrameCounter();
                    if (!writeSave()) {
                        softKeys[0] = false;
                        softKeys[1] = false;
                        setSoftKeys(9);
                        setSubState(5);
                        return;
                    }
                    setSubState(6);
                    return;
                }
                break;
            case 4:
                if (softKeys[0]) {
                    clearKeys();
                    setSoftKeys(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 5:
                if (softKeys[0]) {
                    clearKeys();
                    setSoftKeys(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 6:
                work[0]++;
                // The result stays on screen until 120 frames pass or the decide key is pressed,
                // whichever comes first.
                if (work[0] < 120 && (keyPressed & 0x1010) == 0) {
                    break;
                }
                resetFrameCounter();
                beginTimedFade(1, 32);
                setSubState(7);
                return;
            case 7:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    changeScene(10);
                }
                break;
            default:
                break;
        }
    }

    public void exportScene() {
        switch (getSubState()) {
            case 0:
                clearKeys();
                loadSaveInfo();
                sceneBusy = true;
                beginFade(6);
                setSoftKeys(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    resetFrameCounter();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((keyPressed & 0x1010) != 0) {
                    work[0] = 0;
                    softKeys[0] = false;
                    softKeys[1] = false;
                    setSoftKeys(9);
                    setSubState(4);
                    return;
                }
                break;
            case 3:
                work[0]++;
                if (work[0] >= 2) {
                    resetFrameCounter();
                    // A result of 1 means success and waits for the decide key; any other result
                    // shows retry or cancel.
                    if (transferSave() == 1) {
                        setSubState(5);
                        return;
                    }
                    softKeys[0] = false;
                    softKeys[1] = false;
                    setSoftKeys(9);
                    setSubState(6);
                    return;
                }
                break;
            case 4:
                if (softKeys[0]) {
                    clearKeys();
                    setSoftKeys(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 5:
                if ((keyPressed & 0x1010) != 0) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 6:
                if (softKeys[0]) {
                    clearKeys();
                    setSoftKeys(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 7:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    changeScene(10);
                }
                break;
            default:
                break;
        }
    }

    public void loadScene() {
        switch (getSubState()) {
            case 0:
                loadSaveInfo();
                sceneBusy = true;
                beginFade(6);
                setSoftKeys(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    softKeys[0] = false;
                    softKeys[1] = false;
                    resetFrameCounter();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                setSoftKeys(9);
                if (softKeys[0]) {
                    clearKeys();
                    setSoftKeys(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    clearKeys();
                    setSoftKeys(4);
                    beginTimedFade(1, 32);
                    setSubState(5);
                    return;
                }
                break;
            case 3:
                work[0]++;
                // Waits two frames so the screen updates before the blocking read.
                if (work[0] >= 2) {
                    resetFrameCounter();
                    readSave();
                    applySaveData();
                    setSubState(4);
                    return;
                }
                break;
            case 4:
                work[0]++;
                if (work[0] < 120 && (keyPressed & 0x1010) == 0) {
                    break;
                }
                resetFrameCounter();
                beginTimedFade(1, 32);
                setSubState(5);
                return;
            case 5:
                if (getFadeState() == 3) {
                    sceneBusy = false;
                    sceneParam = 0;
                    changeScene(6);
                }
                break;
            default:
                break;
        }
    }

    public void loadListPage() {
        byte[] text = new byte[50];
        // リストの各ページのデータ先頭位置
        int base = (new int[]{0, 366, 642, 1329, 2974, 3063, 3206, 3339, 4386, 4889, 5008, 5411, 5812, 6381, 7059, 8465,
                8830, 9720, 10471, 10737, 11054, 11333, 11622, 11780, 12429})[listPage];
        for (int i = 0; i < 50; i++) {
            text[i] = 0;
        }
        byte[] data = loadResource(10);
        for (int i = 0; i < 66; i++) {
            listLabels[i] = "";
            listIds[i] = 255;
        }
        // Bytes are signed in Java; adding 256 and masking with 0xff turns each byte into its
        // unsigned value 0–255, so a stored count of 200 reads as 200 rather than -56. The count
        // must not exceed 66, the number of slots cleared above.
        listCount = data[0 + base] + 256 & 0xff;
        // 各項目は 4 バイト: リンク先 1, 文字列位置 2, 文字列長 1
        for (int i = 0; i < listCount; i++) {
            // The link is the page opened when this item is chosen; 255 marks an item that cannot
            // be entered and is skipped by the cursor search below.
            int link = data[i * 4 + 1 + base] + 256 & 0xff;
            // The text offset is relative to the page start, so the label bytes sit at base +
            // textOffset.
            short textOffset = readShort(data, i * 4 + 2 + base);
            // The length must be 50 or less, because the label is copied into the fixed 50-byte
            // buffer and a longer value overruns it.
            int length = data[i * 4 + 4 + base] + 256 & 0xff;
            // The buffer is cleared for every item so a short label never carries bytes from a
            // longer one before it, although only the first length bytes are turned into the
            // string.
            for (int j = 0; j < 50; j++) {
                text[j] = 0;
            }
            listIds[i] = link;
            if (length == 0) {
                listLabels[i] = "";
            } else {
                for (int j = 0; j < length; j++) {
                    text[j] = data[textOffset + j + base];
                }
                listLabels[i] = new String(text, 0, length);
                listLabels[i] = script.convert(listLabels[i]);
            }
        }
        // -1: 最初の有効な項目を選ぶ, -2: 上の階層で選んでいた項目に戻す
        if (cursor[1] == -1) {
            // If no item has a link other than 255, cursor[1] stays -1, and the list scene then
            // ignores the decide key.
            for (int i = 0; i < listCount; i++) {
                if (listIds[i] != 255) {
                    cursor[1] = i;
                    break;
                }
            }
        } else if (cursor[1] == -2) {
            // Restores the item cursor that was pushed when this level was entered, so returning
            // up the tree lands on the same item.
            cursor[1] = cursorStack[listDepth][1];
        }
        changeScene(17);
    }

    public void listScene() {
        switch (getSubState()) {
            case 0:
                clearKeys();
                sceneBusy = true;
                setSoftKeys(7);
                // The fade-in only starts when arriving from a finished fade-out, so moving
                // between pages does not fade again.
                if (getFadeState() == 3) {
                    beginTimedFade(0, 32);
                }
                setSubState(1);
                return;
            case 1:
                if (getFadeState() == 0) {
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((keyPressed & 1) == 0 && (keyRepeat & 1) == 0) {
                    if ((keyPressed & 2) == 0 && (keyRepeat & 2) == 0) {
                        if ((keyPressed & 0x1010) != 0) {
                            // 下の階層へ移動
                            if (cursor[1] != -1 && cursor[1] != listCount && listIds[cursor[1]] != 255) {
                                // The page and both cursor values are pushed at the current depth
                                // before the depth grows; the return path pops them in reverse
                                // order. pageStack and cursorStack must be as deep as the deepest
                                // link chain.
                                pageStack[listDepth] = listPage;
                                cursorStack[listDepth][0] = cursor[0];
                                cursorStack[listDepth][1] = cursor[1];
                                listDepth++;
                                listPage = listIds[cursor[1]];
                                cursor[0] = 0;
                                cursor[1] = -1;
                                changeScene(16);
                                return;
                            }
                            break;
                        }
                        if (softKeys[0]) {
                            // 上の階層へ戻る
                            if (listDepth > 0) {
                                listDepth--;
                                listPage = pageStack[listDepth];
                                cursor[0] = cursorStack[listDepth][0];
                                // -2 tells loadListPage to take the item cursor from cursorStack
                                // after the page reloads, because the page data has to be read
                                // again first.
                                cursor[1] = -2;
                                changeScene(16);
                                return;
                            }
                            beginTimedFade(1, 32);
                            setSubState(3);
                            return;
                        }
                        break;
                    }
                    // cursor[0] is the first visible row; with 16 rows shown, it only advances
                    // while rows remain below the window. For example, with listCount 20 it stops
                    // at 4.
                    if (!scrollDown() && cursor[0] + 16 < listCount) {
                        cursor[0]++;
                        return;
                    }
                    break;
                }
                if (!scrollUp() && cursor[0] > 0) {
                    cursor[0]--;
                    return;
                }
                break;
            case 3:
                if (getFadeState() == 3) {
                    // List mode 0 sets area and point 11/0, and list mode 1 sets 7/6, with both
                    // the return and current values kept equal.
                    if (listMode == 0) {
                        returnArea = 11;
                        area = 11;
                        returnPoint = 0;
                        point = 0;
                        return;
                    }
                    if (listMode == 1) {
                        returnArea = 7;
                        area = 7;
                        returnPoint = 6;
                        point = 6;
                    }
                }
                break;
            default:
                break;
        }
    }
}
