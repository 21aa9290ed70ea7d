import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.opt.ui.j3d.Graphics3D;
import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.opt.ui.j3d.Texture;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.util.JarInflater;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.io.Connector;

/**
 * Canvas subclass that holds the shared game state and the constant lookup tables. The tables are
 * filled once in the constructor. Several of them are parallel, so their lengths must stay in step
 * when one is edited.
 */
public class GameCanvas extends Canvas implements Runnable, MediaListener
{
    public int ether, help0;
    public int keyState, keysTriggered, cursorIndex, dataInputIndex, suitIndex;
    public boolean running, fillRectFlag, soundOn, inBattle, hasCardKey, partyHealed;
    public int promptBobCount, shakeMode, shakeX, shakeY, title, unlock, exitCode;
    public long elapsedTicks, elapsedTime;
    public int frameWait, transitionPhase, flipMode, stackMode;
    public int extraFlag, pointSpriteIndex, transferCount, accessSlot;
    public boolean noUsableItem;
    public long halfTickTime, messageTime;
    public Graphics3D g3d;
    public String statusText, infoText;
    public int indexA, backupCameraX, indexB, indexC, indexD;
    public Image[] sceneImages;
    public int firstImageRecord;
    public int getFlag, coolTimer, enemyCheck, fullRecoverFlag;
    public boolean[] soundFlags, smallFlags;
    public byte[] mapTiles, graphicsData;
    public int loadedFormationSet;
    public Image[] formationImages;
    public int textWidth;
    public boolean stageHasEncounters;
    public boolean chapterFlag;
    public int dxStage;
    public boolean encountersEnabled, sha_house02;
    public Image[] backgroundImages;
    public Image rectImage;
    public AudioPresenter appendPresenter;
    public AudioPresenter bgmPresenter;
    public MediaSound[] soundClips;
    public MediaSound[] sounds;
    public int saveSlot, paramIndex, quick;
    public boolean epMidHeal;
    public int waveKind, helpPage, helpDepth;
    public int currentApp;
    public boolean[][] menuFlags;
    public int[] sceneArchiveIds, sceneImageCounts;
    public int[][] archiveEntrySizes;
    public String[] characterNames;
    public int[][][] skillParams, specialMoveParams;
    public int[] etherCounts;
    public int[][][] etherParams;
    public int[] statusIcons;
    public String[] enemyNames;
    public String[] elementNames;
    public String[][] attackInfo;
    public String[] enemyActionNames;
    public int[][][] enemyFormations;
    public String[] menuNames;
    public String[][][] stringTables;
    public int[][][] numTables;
    // Per character and level 0..59, the ten values applyLevel copies into unit params 1, 3, 5 and
    // 7..13: element, max HP, max EP, STR, VIT, EATK, EDEF, DEX, EVA, AGL.
    public int[][][] levelStats;
    // Per character and level, the experience needed to reach that level from the one before.
    public int[][] expTable;
    /**
     * Only slots 2 to 7 are filled in the constructor. Slots 0 and 1 stay null, so any read of
     * them needs a guard or a later assignment.
     */
    public int[][] intTables = new int[8][];

    /**
     * Protected, so instances come from a subclass or from code in the same package. The
     * constructor sets every field explicitly, even where the value matches the Java default, so
     * the reset values are visible in one place.
     */
    protected GameCanvas()
    {
        // Five slots, and indices 0 to 4 are all assigned below.
        numTables = new int[5][][];
        // Nine slots, and indices 0 to 8 are all assigned below. Index 2 to 8 are filled before
        // index 1, which is set last.
        stringTables = new String[9][][];
        inBattle = false;
        // -1 marks "none selected", which keeps it apart from the valid index 0. paramIndex,
        // saveSlot, quick, accessSlot and textWidth below use the same marker.
        loadedFormationSet = -1;
        title = 0;
        frameWait = 30;
        keysTriggered = 0;
        help0 = 0;
        fillRectFlag = false;
        soundOn = false;
        chapterFlag = true;
        extraFlag = 0;
        exitCode = 0;
        statusText = "";
        infoText = "";
        unlock = 0;
        // Starts true, unlike the other boolean flags here, which start false apart from
        // chapterFlag.
        encountersEnabled = true;
        sha_house02 = false;
        paramIndex = -1;
        stackMode = 0;
        elapsedTime = 0L;
        elapsedTicks = 0L;
        helpDepth = 0;
        suitIndex = 0;
        epMidHeal = false;
        dxStage = 0;
        shakeX = 0;
        shakeY = 0;
        transferCount = 0;
        hasCardKey = false;
        // -1 means no save slot has been chosen yet, so 0 stays a real slot.
        saveSlot = -1;
        quick = -1;
        partyHealed = false;
        // 65535 is the largest unsigned 16-bit value. These five indices use it as their starting
        // value instead of 0 or -1, so any check against them must compare with 65535.
        backupPlayerY = 65535;
        backupPlayerX = 65535;
        backupCameraY = 65535;
        backupCameraX = 65535;
        savedStage = 65535;
        coolTimer = 0;
        shakeMode = 0;
        keyState = 0;
        getFlag = 0;
        waveKind = 0;
        fullRecoverFlag = 0;
        stageHasEncounters = false;
        currentApp = 0;
        enemyCheck = 0;
        promptBobCount = 0;
        firstImageRecord = 0;
        textWidth = -1;
        cursorIndex = 0;
        helpPage = 0;
        dataInputIndex = 0;
        accessSlot = -1;
        running = false;
        noUsableItem = false;
        messageTime = 0L;
        ether = 0;
        transitionPhase = 0;
        flipMode = 0;
        pointSpriteIndex = 0;
        halfTickTime = 0L;
        // The graphics, image, audio and buffer references start null. Code that uses them must
        // create them first or test for null.
        g3d = null;
        sceneImages = null;
        soundFlags = null;
        smallFlags = null;
        mapTiles = null;
        graphicsData = null;
        formationImages = null;
        backgroundImages = null;
        rectImage = null;
        appendPresenter = null;
        bgmPresenter = null;
        soundClips = null;
        sounds = null;
        // formationArchiveIds and formationImageCounts both have 5 entries.
        int[] formationArchiveIds = {22, 23, 24, 25, 26};
        intTables[3] = formationArchiveIds;
        int[] formationImageCounts = {146, 93, 88, 125, 128};
        intTables[4] = formationImageCounts;
        // stageFormationSets has 12 entries, the same as stageArchiveIds and the number of rows in menuFlags.
        int[] stageFormationSets =
        {
            0, 0, 0, 1, 2, 2, 3, 3, 4, 4, 4, 4
        };
        intTables[2] = stageFormationSets;
        int[] stageArchiveIds =
        {
            30, 32, 31, 11, 12, 13, 14, 15, 16, 18, 17, 19
        };
        intTables[5] = stageArchiveIds;
        // 12 rows of two flags each. Row count matches stageFormationSets and stageArchiveIds. The second flag is
        // true in every row; only the first varies.
        menuFlags = new boolean[][]
        {
            {
                false, true
            },
            {
                false, true
            },
            {
                false, true
            },
            {
                false, true
            },
            {
                true, true
            },
            {
                true, true
            },
            {
                true, true
            },
            {
                true, true
            },
            {
                true, true
            },
            {
                false, true
            },
            {
                true, true
            },
            {
                true, true
            },
        };
        // sceneArchiveIds and sceneImageCounts are read in pairs, so both have 11 entries and must keep the same
        // length.
        sceneArchiveIds = new int[]
        {
            28, 33, 7, 6, 27, 5, 39, 38, 34, 35, 29
        };
        // Every entry is 1 except index 1, which is 0, and index 6, which is 3.
        sceneImageCounts = new int[]
        {
            1, 0, 1, 1, 1, 1, 3, 1, 1, 1, 1
        };
        // Nine entries, written as Unicode escapes so the source file stays ASCII.
        menuNames = new String[]
        {
            "\u30a2\u30a4\u30c6\u30e0", "\u30a8\u30fc\u30c6\u30eb", "\u5fc5\u6bba\u6280",
            "\u30ad\u30e3\u30e9\u30af\u30bf\u30fc", "\u30d0\u30c8\u30eb\u7de8\u6210",
            "\u30b2\u30fc\u30e0\u74b0\u5883", "\u30bb\u30fc\u30d6", "\u30ed\u30fc\u30c9", "\u30d8\u30eb\u30d7"
        };
        // Each row is a pair of ints. Most rows have the first value at least as large as the
        // second, but rows such as {230, 373} and {8, 148} do not, so code must not assume either
        // order.
        archiveEntrySizes = new int[][]
        {
            {
                66538, 19857
            },
            {
                24508, 22336
            },
            {
                11475, 11335
            },
            {
                10479, 10389
            },
            {
                9919, 9867
            },
            {
                11120, 10821
            },
            {
                13740, 13317
            },
            {
                14253, 13573
            },
            {
                6873, 6693
            },
            {
                19094, 17531
            },
            {
                13408, 6709
            },
            {
                1149, 831
            },
            {
                4872, 3139
            },
            {
                2385, 1276
            },
            {
                838, 657
            },
            {
                9151, 4614
            },
            {
                496, 410
            },
            {
                1451, 541
            },
            {
                8031, 4869
            },
            {
                2665, 1691
            },
            {
                230, 373
            },
            {
                21244, 12112
            },
            {
                19552, 16441
            },
            {
                3806, 3831
            },
            {
                8, 148
            },
            {
                18569, 15743
            },
            {
                10496, 7010
            },
            {
                10486, 9881
            },
            {
                10661, 10232
            },
            {
                13012, 12276
            },
            {
                3089, 1828
            },
            {
                2077, 1323
            },
            {
                1263, 791
            },
            {
                123, 238
            },
            {
                11669, 11128
            },
            {
                12737, 12628
            },
            {
                11292, 5636
            },
            {
                9497, 9431
            },
            {
                15147, 14023
            },
            {
                14426, 13932
            },
            {
                1157, 697
            },
            {
                1813, 722
            },
            {
                2353, 978
            },
            {
                4341, 1330
            },
            {
                3953, 1059
            },
            {
                705, 572
            },
            {
                1525, 920
            },
            {
                1653, 850
            },
            {
                613, 500
            },
            {
                1841, 763
            },
            {
                1121, 546
            },
            {
                813, 622
            },
            {
                2593, 695
            },
            {
                1629, 877
            },
            {
                5600, 2324
            },
        };

        // Four rows of two values each, stored as numTables[0].
        int[][] table0 =
        {
            {
                24398, 19123
            },
            {
                24554, 19143
            },
            {
                24398, 19075
            },
            {
                24920, 21528
            },
        };
        numTables[0] = table0;

        // Each row is a base name and an extension, so a file name is built as row[0] + row[1].
        // For example, {"bgm07", ".dat"} gives "bgm07.dat". Only the first and the eleventh rows
        // use an extension other than ".dat", so inserting or reordering rows shifts every index
        // that refers to a later file.
        String[][] archiveNames =
        {
            {
                "map", ".tex"
            },
            {
                "battle", ".dat"
            },
            {
                "bbg1", ".dat"
            },
            {
                "bbg2", ".dat"
            },
            {
                "bbg3", ".dat"
            },
            {
                "cla_goodwill", ".dat"
            },
            {
                "dealings_drug", ".dat"
            },
            {
                "dive_deadbody", ".dat"
            },
            {
                "enemy", ".dat"
            },
            {
                "face", ".dat"
            },
            {
                "help0", ".xhf"
            },
            {
                "hs_ap", ".dat"
            },
            {
                "ishi_a_alley", ".dat"
            },
            {
                "ishi_a_main", ".dat"
            },
            {
                "ishi_b_alley", ".dat"
            },
            {
                "ishi_b_main", ".dat"
            },
            {
                "ishi_c_apart_1f", ".dat"
            },
            {
                "ishi_c_apart_2f", ".dat"
            },
            {
                "ishi_c_apart_cla", ".dat"
            },
            {
                "ishi_c_apart_out", ".dat"
            },
            {
                "logo", ".dat"
            },
            {
                "map0", ".dat"
            },
            {
                "map1", ".dat"
            },
            {
                "map2", ".dat"
            },
            {
                "map3", ".dat"
            },
            {
                "map4", ".dat"
            },
            {
                "map5", ".dat"
            },
            {
                "oneside_time", ".dat"
            },
            {
                "op_demo", ".dat"
            },
            {
                "pilgr_meeting", ".dat"
            },
            {
                "pl_brief", ".dat"
            },
            {
                "pl_pol1f", ".dat"
            },
            {
                "pl_pol2f", ".dat"
            },
            {
                "pp04_start", ".dat"
            },
            {
                "sha_house01", ".dat"
            },
            {
                "sha_house02", ".dat"
            },
            {
                "system", ".dat"
            },
            {
                "title", ".dat"
            },
            {
                "to_bar", ".dat"
            },
            {
                "voi_link", ".dat"
            },
            {
                "bgm01", ".dat"
            },
            {
                "bgm02", ".dat"
            },
            {
                "bgm03", ".dat"
            },
            {
                "bgm04", ".dat"
            },
            {
                "bgm05", ".dat"
            },
            {
                "bgm06", ".dat"
            },
            {
                "bgm07", ".dat"
            },
            {
                "bgm08", ".dat"
            },
            {
                "bgm09", ".dat"
            },
            {
                "bgm10", ".dat"
            },
            {
                "bgm11", ".dat"
            },
            {
                "bgm12", ".dat"
            },
            {
                "bgm13", ".dat"
            },
            {
                "bgm14", ".dat"
            },
            {
                "se", ".dat"
            },
        };
        stringTables[0] = archiveNames;
        // Four names, one for each of the four groups used by the tables that follow.
        characterNames = new String[]
        {
            "ジャン", "メリス", "ラクティス", "バグス"
        };
        // Four rows of six strings each. Rows 0 and 2 use escaped text and rows 1 and 3 use ASCII.
        // specialMoveNames and specialMoveTexts keep the same 4 by 6 shape, so one pair of indices selects
        // matching entries in all three tables.
        String[][] skillNames =
        {
            {
                "\uff7d\uff78\uff98\uff6d\uff70\uff8c\uff9e\uff9b\uff70", "\uff8a\uff72\uff77\uff6f\uff78",
                "\uff7d\uff97\uff6f\uff7c\uff6d\uff8c\uff9e\uff9a\uff70\uff84\uff9e",
                "\uff8b\uff70\uff84\uff8c\uff9e\uff9b\uff70",
                "\uff7d\uff97\uff6f\uff7c\uff6d\uff8c\uff9e\uff9a\uff70\uff84\uff9e",
                "\uff84\uff99\uff88\uff70\uff84\uff9e\uff77\uff6f\uff78"
            },
            {
                "S RANGE SHOT", "L RANGE SHOT", "QUICK FIRE", "SNIPE SHOT", "SNIPE SHOT", "QUICK FIRE"
            },
            {
                "\uff8a\uff9f\uff9c\uff70\uff7d\uff84\uff97\uff72\uff78",
                "\uff9a\uff70\uff7b\uff9e\uff70\uff76\uff9e\uff9d",
                "\uff8c\uff9f\uff97\uff7d\uff9e\uff8f\uff71\uff70\uff91",
                "\uff8c\uff9e\uff97\uff7d\uff84\uff8e\uff9e\uff91", "\uff7f\uff86\uff6f\uff78\uff78\uff9b\uff70",
                "\uff9a\uff70\uff7b\uff9e\uff70\uff76\uff9e\uff9d"
            },
            {
                "GRAPPLE", "LG19BGS", "SMG24BGS", "HGG-BGS", "GRD20BGS", "FLM53BGS"
            }
        };
        stringTables[2] = skillNames;

        // Four groups, each holding six rows of nine ints. This matches the 4 by 6 layout of
        // skillNames, specialMoveNames and specialMoveTexts. Column 5 only holds -1, 0 or 1.
        skillParams = new int[][][]
        {
            {
                {0, 2, 9, 0, 3, -1, 0, 95, 0}, {0, 2, 9, 0, 2, -1, 1, 90, 0},
                {0, 0, 9, 0, 5, 0, 0, 100, 1}, {0, 2, 3, 0, 4, 0, 1, 100, 4}, {0, 0, 9, 0, 4, 1, 0, 100, 1},
                {0, 2, 9, 0, 5, 1, 1, 80, 0}
            },
            {
                {0, 1, 9, 0, 2, -1, 0, 95, 0}, {0, 1, 9, 0, 1, -1, 1, 85, 0}, {0, 1, 9, 0, 3, 0, 0, 95, 0},
                {0, 1, 9, 0, 4, 0, 1, 100, 0}, {0, 1, 9, 0, 3, 1, 0, 80, 0}, {0, 1, 9, 0, 2, 1, 1, 75, 0}
            },
            {
                {0, 2, 9, 0, 2, -1, 0, 100, 0}, {1, 7, 9, 0, 3, -1, 1, 95, 2}, {1, 1, 5, 0, 4, 0, 0, 100, 3},
                {0, 3, 9, 0, 2, 0, 1, 85, 4}, {0, 0, 9, 0, 2, 1, 0, 85, 1}, {1, 7, 9, 0, 3, 1, 1, 95, 2}
            },
            {
                {0, 2, 9, 0, 2, -1, 0, 100, 0}, {0, 7, 9, 0, 3, -1, 1, 80, 2}, {0, 1, 9, 0, 4, 0, 0, 100, 0},
                {0, 1, 9, 0, 5, 0, 1, 95, 0}, {0, 2, 9, 1, 4, 1, 0, 100, 0}, {1, 3, 9, 0, 3, 1, 1, 100, 4}
            }
        };

        // Same 4 by 6 shape as skillNames, stored as stringTables[3].
        String[][] specialMoveNames =
        {
            {
                "\uff97\uff72\uff84\uff86\uff9d\uff78\uff9e\uff8c\uff9e\uff9a\uff70\uff84\uff9e",
                "\uff8d\uff99\uff78\uff98\uff92\uff72\uff7c\uff6e\uff9d",
                "\uff97\uff72\uff84\uff86\uff9d\uff78\uff9e\uff8c\uff9e\uff9a\uff70\uff84\uff9e",
                "\uff8a\uff9e\uff70\uff86\uff9d\uff78\uff9e\uff97\uff6f\uff7c\uff6d",
                "\uff78\uff9e\uff97\uff9d\uff84\uff9e\uff7c\uff6a\uff72\uff76\uff70",
                "\uff8d\uff99\uff78\uff98\uff92\uff72\uff7c\uff6e\uff9d"
            },
            {
                "JUSTICE SPIRIT", "JUDGMENT OF LAW", "SHINING SHOT", "JUSTICE SPIRIT", "FIRE AT RANDOM", "JUDGMENT OF LAW"
            },
            {
                "\uff73\uff99\uff8c\uff8c\uff67\uff9d\uff78\uff9e",
                "\uff7d\uff8a\uff9f\uff72\uff97\uff99\uff7d\uff8b\uff9f\uff71",
                "\uff73\uff99\uff8c\uff8c\uff67\uff9d\uff78\uff9e",
                "\uff7d\uff8a\uff9f\uff72\uff97\uff99\uff7d\uff8b\uff9f\uff71",
                "\uff71\uff72\uff7c\uff78\uff99\uff7f\uff70\uff84\uff9e",
                "\uff7c\uff6c\uff6f\uff80\uff70\uff7f\uff73\uff99"
            },
            {
                "BMP44BGS", "BBC-BGS", "BMP44BGS", "BL21BGS", "LC-BGS", "BBC-BGS"
            }
        };
        stringTables[3] = specialMoveNames;

        // Same 4 by 6 shape, stored as stringTables[4]. Each string joins three parts with a
        // middle dot, in the same order as the three-part rows of attackInfo.
        String[][] specialMoveTexts =
        {
            {
                "敵単体・エーテル・雷／斬", "敵全体・物理・炎", "敵単体・エーテル・雷／斬", "敵単体・物理・炎／打", "敵全体・物理・打", "敵全体・物理・炎"
            },
            {
                "敵単体・物理・突／気", "敵全体・エーテル・突／Ｓ", "敵単体・エーテル・突／Ｂ", "敵単体・物理・突／気", "敵全体・物理・突", "敵全体・エーテル・突／Ｓ"
            },
            {
                "敵単体・物理・斬／気", "敵単体・エーテル・突", "敵単体・物理・斬／気", "敵単体・エーテル・突", "敵単体・エーテル・斬／冷", "敵単体・エーテル・気／Ｓ"
            },
            {
                "敵全体・物理・打", "敵全体・エーテル・Ｂ", "敵全体・物理・打", "敵単体・エーテル・Ｂ", "敵単体・物理・打", "敵全体・エーテル・Ｂ"
            }
        };
        stringTables[4] = specialMoveTexts;

        // Four groups, each holding six rows of twelve ints, in line with skillParams. Column
        // 10 counts 0 to 5 in each group, so it equals the row's own position. Column 9 is 99 in
        // every row.
        specialMoveParams = new int[][][]
        {
            {
                {1, 5, 0, 0, 0, 0, 30, 10, 51, 99, 0, 0},
                {0, 3, 9, 1, 0, 0, 23, 10, 55, 99, 1, 3}, {1, 5, 0, 0, 0, 0, 30, 10, 1, 99, 2, 0},
                {0, 3, 2, 0, 0, 0, 28, 10, 1, 99, 3, 1}, {0, 2, 9, 1, 0, 0, 20, 10, 20, 99, 4, 2},
                {0, 3, 9, 1, 0, 0, 23, 10, 10, 99, 5, 3}
            },
            {
                {0, 1, 6, 0, 0, 0, 23, 10, 45, 99, 0, 5}, {1, 1, 8, 1, 0, 22, 15, 10, 50, 99, 1, 7},
                {1, 1, 7, 0, 0, 0, 18, 10, 1, 99, 2, 4}, {0, 1, 6, 0, 0, 0, 23, 10, 1, 99, 3, 5},
                {0, 1, 9, 1, 0, 0, 13, 10, 12, 99, 4, 6}, {1, 1, 8, 1, 0, 22, 15, 10, 24, 99, 5, 7}
            },
            {
                {0, 0, 6, 0, 0, 0, 22, 10, 53, 99, 0, 8}, {1, 1, 9, 0, 0, 0, 18, 10, 48, 99, 1, 9},
                {0, 0, 6, 0, 0, 0, 22, 10, 12, 99, 2, 8}, {1, 1, 9, 0, 0, 0, 18, 10, 1, 99, 3, 9},
                {1, 0, 6, 0, 0, 0, 17, 10, 24, 99, 4, 10}, {1, 6, 8, 0, 0, 19, 25, 10, 32, 99, 5, 11}
            },
            {
                {0, 2, 5, 1, 0, 0, 24, 10, 54, 99, 0, 12}, {1, 7, 3, 1, 0, 0, 26, 10, 58, 99, 1, 15},
                {0, 2, 5, 1, 0, 0, 24, 10, 1, 99, 2, 12}, {1, 7, 9, 0, 0, 0, 20, 10, 18, 99, 3, 13},
                {0, 2, 9, 0, 0, 0, 22, 10, 8, 99, 4, 14}, {1, 7, 3, 1, 0, 0, 26, 10, 1, 99, 5, 15}
            }
        };

        // 16 entries, stored as intTables[6].
        int[] effectLengths =
        {
            13, 9, 14, 10, 9, 15, 7, 9, 5, 20, 22, 19, 7, 13, 19, 19
        };
        intTables[6] = effectLengths;

        // Row lengths are 2, 4, 10 and 3. These match etherCounts and the group sizes of
        // etherTexts and etherParams, so a count taken from etherCounts[i] bounds an index into row
        // i of each.
        String[][] etherNames =
        {
            {
                "\uff92\uff83\uff9e\uff68\uff76", "\uff78\uff9e\uff6f\uff8a\uff9e\uff72"
            },
            {
                "\uff78\uff9e\uff6f\uff8a\uff9e\uff72", "\uff9b\uff7d\uff84\uff8a\uff9f\uff9c\uff70",
                "\uff74\uff78\uff7d\uff84\uff97\uff8a\uff9f\uff9c\uff70",
                "\uff7b\uff72\uff7a\uff8e\uff9f\uff79\uff6f\uff84"
            },
            {
                "\uff92\uff83\uff9e\uff68\uff76", "\uff71\uff85\uff97\uff72\uff7d\uff9e",
                "\uff98\uff8c\uff9a\uff6f\uff7c\uff6d", "\uff74\uff70\uff83\uff99\uff8c\uff9e\uff9a\uff7d",
                "\uff74\uff70\uff83\uff99\uff98\uff90\uff6f\uff84", "\uff78\uff72\uff6f\uff78",
                "\uff92\uff83\uff9e\uff68\uff76\uff7d\uff75\uff70\uff99", "\uff8c\uff9e\uff70\uff7d\uff84\uff9c\uff9d",
                "\uff98\uff8a\uff9e\uff84\uff70", "\uff7e\uff8c\uff83\uff68\uff70\uff9a\uff8d\uff9e\uff99"
            },
            {
                "\uff8a\uff9e\uff86\uff7c\uff9d\uff78\uff9e\uff76\uff89\uff9d",
                "\uff8c\uff9e\uff70\uff7d\uff84\uff9c\uff9d",
                "\uff8a\uff9e\uff78\uff9e\uff8c\uff67\uff97\uff9d\uff78\uff7d"
            }
        };
        stringTables[5] = etherNames;

        // Row lengths are 2, 4, 10 and 3, the same as etherNames and etherCounts. The text is
        // written as Unicode escapes.
        String[][] etherTexts =
        {
            {
                "HP\u56de\u5fa9", "\u6226\u95d8\u304b\u3089\u9003\u8d70"
            },
            {
                "\u6226\u95d8\u304b\u3089\u9003\u8d70",
                "\u7269\u7406\u653b\u6483\u529b25\uff05\uff80\uff9e\uff73\uff9d",
                "\u7269\u7406\u653b\u6483\u529b25\uff05\uff71\uff6f\uff8c\uff9f",
                "\uff71\uff72\uff83\uff91\u3092\u76d7\u3080"
            },
            {
                "HP\u56de\u5fa9", "\u6575\u306eHP\u306a\u3069\u3092\u8abf\u3079\u308b",
                "\u5168\uff7d\uff83\uff70\uff80\uff7d\u3092\uff78\uff98\uff71",
                "\uff74\uff70\uff83\uff99\u7cfb\u306e\u52b9\u679c\u309225\uff05\uff71\uff6f\uff8c\uff9f",
                "\uff74\uff70\uff83\uff99\u7cfb\u306e\u52b9\u679c\u309225\uff05\uff80\uff9e\uff73\uff9d",
                "\u884c\u52d5\u901f\u5ea625\uff05\uff71\uff6f\uff8c\uff9f",
                "\uff8a\uff9f\uff70\uff83\uff68\uff70\u5168\u54e1\u306eHP\u56de\u5fa9",
                "\uff8c\uff9e\uff70\uff7d\uff84\u56de\u6570+1", "\u6226\u95d8\u4e0d\u80fd\u56de\u5fa9&HP\u56de\u5fa9",
                "HP1\u3067\u4e00\u5ea6\u3060\u3051\u751f\u304d\u6b8b\u308b"
            },
            {
                "\u7121\u5c5e\u6027\u306e\uff74\uff70\uff83\uff99\u653b\u6483",
                "\uff8c\uff9e\uff70\uff7d\uff84\u56de\u6570+1",
                "\u7121\u5c5e\u6027\u306e\uff74\uff70\uff83\uff99\u653b\u6483&\u6575\u306b\uff98\uff8c\uff9a\uff6f\uff7c\uff6d\u52b9\u679c"
            }
        };
        stringTables[6] = etherTexts;

        // These counts equal the row lengths of etherNames, etherTexts and etherParams. Changing any
        // one of those without the others breaks indexing by this count.
        etherCounts = new int[]
        {
            2, 4, 10, 3
        };

        // Four groups of 2, 4, 10 and 3 rows, each row with eight ints. The group sizes follow
        // etherCounts. Some rows appear in more than one group, for example {1, 5, 1, 41, 0, 1,
        // 1, 1} in groups 0 and 1.
        etherParams = new int[][][]
        {
            {
                {2, 2, 2, 26, 50, 1, 1, 3}, {1, 5, 1, 41, 0, 1, 1, 1}
            },
            {
                {1, 5, 1, 41, 0, 1, 1, 1}, {3, 0, 0, 13, 0, 2, 12, 1}, {3, 2, 1, 1, 0, 2, 14, 1},
                {4, 0, 0, 46, 0, 4, 16, 1}
            },
            {
                {2, 2, 2, 26, 50, 1, 1, 3}, {2, 0, 1, 44, 0, 1, 6, 1}, {2, 2, 1, 37, 0, 1, 10, 1},
                {4, 6, 1, 11, 0, 3, 16, 1}, {4, 6, 1, 10, 0, 3, 18, 1}, {7, 2, 1, 45, 0, 2, 20, 1},
                {8, 3, 2, 27, 10, 2, 22, 3}, {6, 2, 1, 40, 0, 4, 26, 1}, {10, 7, 2, 35, 5, 2, 30, 1},
                {11, 2, 2, 43, 0, 3, 32, 1}
            },
            {
                {6, 0, 0, 47, 50, 1, 22, 1}, {6, 2, 1, 40, 0, 4, 26, 1}, {11, 1, 0, 48, 70, 4, 40, 1}
            }
        };

        // Most values lie between 36 and 53, and 64 is the largest value present.
        statusIcons = new int[]
        {
            64, 43, 43, 43, 43, 43, 43, 51, 43, 43, 53, 36, 41, 42, 42, 42, 42, 44, 46, 52, 42, 48, 40,
            38, 38, 46, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 47, 64, 50, 64, 64, 64
        };

        // Seven entries, the same as the rows of table1, table2 and attackInfo. The last three
        // entries share a prefix and two of them are identical.
        enemyNames = new String[]
        {
            "\uff80\uff70\uff97\uff86\uff78\uff9e\uff71",
            "\uff7c\uff6e\uff6f\uff84\uff77\uff6c\uff9d\uff7b\uff70", "U.M.N.\uff83\uff9b\uff98\uff7d\uff84D",
            "\uff71\uff99\uff79\uff9e\uff70\uff7d", "\uff9b\uff77", "\uff9b\uff77", "\uff9b\uff772"
        };
        // Seven rows of 31 ints each. Column 0 counts 0 to 6, so it equals the row index. -1 fills
        // the unused columns. Rows 4 and 5 end in three -1 values where the other rows hold
        // numbers.
        int[][] table1 =
        {
            {
                0, 1, 353, 31, 28, 25, 20, 35, 27, 9, 0, -1, 0, -1, -1, -1, -1, -1, 5, 2, 6, 0, 0, 3, 272, 1, 3, 12, 0, 1, 15
            },
            {
                1, 1, 628, 34, 29, 25, 21, 35, 30, 10, 1, -1, 1, -1, -1, -1, -1, -1, 5, 1, 1, 3, 0, 0, 379, 1, 3, 5, 0, 1, 13
            },
            {
                2, 0, 516, 32, 30, 26, 22, 42, 30, 11, 2, -1, 2, -1, -1, -1, -1, -1, 3, 1, 6, 0, 0, 3, 359, 1, 3, 1, 0, 2, 12
            },
            {
                3, 1, 940, 35, 31, 28, 24, 39, 31, 12, 3, -1, 3, -1, -1, -1, -1, -1, 5, 2, 1, 0, 0, 2, 474, 1, 3, 14, 0, 1, 16
            },
            {
                4, 1, 2893, 37, 32, 29, 33, 41, 31, 13, 4, -1, 4, 5, -1, -1, -1, -1, 3, 2, 1, 2, 0, 3, 784, 1, 2, 2, -1, -1, -1
            },
            {
                5, 1, 2706, 35, 33, 28, 31, 43, 31, 13, 5, -1, 6, 7, -1, -1, -1, -1, 3, 3, 3, 2, 0, 3, 784, 1, 2, 6, -1, -1, -1
            },
            {
                6, 2, 3610, 39, 34, 31, 33, 50, 34, 14, 6, -1, 8, 9, -1, -1, -1, -1, 3, 3, 1, 2, 0, 3, 916, 1, 2, 10, 0, 1, 8
            }
        };
        numTables[1] = table1;
        // Eleven entries, written as Unicode escapes.
        elementNames = new String[]
        {
            "\u65ac", "\u7a81", "\u6253", "\u708e", "\u51b7", "\u96f7", "\u6c17", "\uff22",
            "\uff33", "\u7121", "\u306a\u3057"
        };
        // Seven rows of six ints, one row per entry of enemyNames. Column 2 is always -1 and column 5
        // is always 50.
        int[][] table2 =
        {
            {0, 1, -1, 0, 10, 50}, {1, 7, -1, 0, 12, 50}, {0, 1, -1, 0, 16, 50}, {0, 2, -1, 0, 20, 50},
            {0, 2, -1, 0, 25, 50}, {0, 2, -1, 0, 25, 50}, {0, 2, -1, 0, 30, 50}
        };
        numTables[2] = table2;

        // Seven rows of three strings, in step with table1, table2 and enemyNames. Every row uses the
        // same three-part order.
        attackInfo = new String[][]
        {
            {
                "物理", "単体", "突"
            },
            {
                "エーテル", "単体", "Ｂ"
            },
            {
                "物理", "単体", "突"
            },
            {
                "物理", "単体", "打"
            },
            {
                "物理", "単体", "打"
            },
            {
                "物理", "単体", "打"
            },
            {
                "物理", "単体", "打"
            }
        };
        // Ten entries, the same as the rows of table3 and enemyActionTexts. Some strings repeat at
        // different indices, so an index cannot be recovered from the text.
        enemyActionNames = new String[]
        {
            "\u30df\u30b5\u30a4\u30eb", "\u30b7\u30e7\u30c3\u30c8\u30ac\u30f3",
            "\u30b0\u30ec\u30cd\u30fc\u30c9", "\u4fee\u7406\u4e2d", "\u7d05\u306e\u722a", "\u5fa9\u5143",
            "\u84bc\u306e\u722a", "\u5fa9\u5143", "\u7d05\u306e\u722a", "\u84bc\u306e\u722a"
        };

        // Ten rows of seven ints, in step with enemyActionNames and enemyActionTexts. -1 appears where a column
        // does not apply.
        int[][] table3 =
        {
            {0, 3, -1, 0, 12, 0, 0}, {0, 2, -1, 1, 5, 0, 0}, {0, 3, -1, 1, 5, 0, 0},
            {1, -1, -1, 4, 2, 2, 27}, {0, 0, -1, 0, 30, 0, 0}, {1, -1, -1, 4, 2, 2, 27}, {1, 0, -1, 0, 30, 0, 0},
            {1, -1, -1, 4, 2, 2, 27}, {0, 0, 8, 0, 40, 0, 18}, {1, 0, 8, 0, 40, 0, 25}
        };
        numTables[3] = table3;

        // Ten rows of four strings. An empty string marks a column with nothing to show for that
        // row, so display code must allow "".
        String[][] enemyActionTexts =
        {
            {
                "\u7269\u7406", "\u5358\u4f53", "\u708e", ""
            },
            {
                "\u7269\u7406", "\u5168\u4f53", "\u6253", ""
            },
            {
                "\u7269\u7406", "\u5168\u4f53", "\u708e", ""
            },
            {
                "\u30a8\u30fc\u30c6\u30eb", "\u81ea\u5206", "", "\uff28\uff30\u56de\u5fa9"
            },
            {
                "\u7269\u7406", "\u5358\u4f53", "\u65ac", ""
            },
            {
                "\u30a8\u30fc\u30c6\u30eb", "\u5358\u4f53", "", "\uff28\uff30\u56de\u5fa9"
            },
            {
                "\u30a8\u30fc\u30c6\u30eb", "\u5358\u4f53", "\u65ac", ""
            },
            {
                "\u30a8\u30fc\u30c6\u30eb", "\u5358\u4f53", "", "\uff28\uff30\u56de\u5fa9"
            },
            {
                "\u7269\u7406", "\u5358\u4f53", "\u65ac\uff0f\uff33", "\uff28\uff30\u30cf\u30fc\u30d5"
            },
            {
                "\u30a8\u30fc\u30c6\u30eb", "\u5358\u4f53", "\u65ac\uff0f\uff33", "\uff25\uff30\u30aa\u30fc\u30d0\u30fc"
            }
        };
        stringTables[7] = enemyActionTexts;

        // These values equal the group sizes of enemyFormations, which are 4, 4, 1 and 1. They must
        // change together.
        int[] enemyFormationCounts =
        {
            4, 4, 1, 1
        };
        intTables[7] = enemyFormationCounts;

        // Four groups of 4, 4, 1 and 1 rows. Each row has 13 ints: a leading value, then up to
        // four triples. A triple whose first value is -1 is unused padding, so readers stop at the
        // first -1. The leading values rise to 99 inside each group, and every group ends with 99.
        enemyFormations = new int[][][]
        {
            {
                {29, 2, 60, 170, 2, 120, 160, 2, 180, 170, -1, -1, -1},
                {59, 2, 40, 170, 2, 90, 160, 2, 140, 170, 2, 190, 160},
                {89, 2, 60, 170, 0, 120, 170, 2, 180, 170, -1, -1, -1},
                {99, 1, 60, 170, 1, 120, 170, 1, 180, 170, -1, -1, -1}
            },
            {
                {29, 2, 40, 170, 2, 90, 160, 2, 140, 170, 2, 190, 160},
                {59, 3, 60, 170, 2, 120, 170, 3, 180, 170, -1, -1, -1},
                {89, 1, 60, 170, 3, 115, 170, 1, 170, 170, -1, -1, -1},
                {99, 3, 60, 170, 3, 120, 170, 3, 180, 170, -1, -1, -1}
            },
            {
                {99, 4, 80, 170, 5, 160, 170, -1, -1, -1, -1, -1, -1}
            },
            {
                {99, 6, 120, 170, -1, -1, -1, -1, -1, -1, -1, -1, -1}
            }
        };
        // Each row is a name paired with a description. Several descriptions are repeated across
        // rows, so the row index, not the text, identifies an entry.
        String[][] itemTexts =
        {
            {"\uff71\uff78\uff71\uff7c\uff9e\uff7d\uff84", "HP\u3092\u5c0f\u56de\u5fa9"},
            {"\uff71\uff78\uff71\uff7c\uff9e\uff7d\uff84S", "HP\u3092\u4e2d\u56de\u5fa9"},
            {"\uff71\uff78\uff71\uff7c\uff9e\uff7d\uff84DX", "HP\u3092\u5927\u56de\u5fa9"},
            {"\uff71\uff78\uff71MAX", "HP\u3092\u6700\u5927\u307e\u3067\u56de\u5fa9"},
            {"\uff9b\uff70\uff7d\uff9e\uff7c\uff9e\uff7d\uff84", "EP\u3092\u5c0f\u56de\u5fa9"},
            {"\uff9b\uff70\uff7d\uff9e\uff7c\uff9e\uff7d\uff84S", "EP\u3092\u4e2d\u56de\u5fa9"},
            {"\uff9b\uff70\uff7d\uff9e\uff7c\uff9e\uff7d\uff84DX", "EP\u3092\u5927\u56de\u5fa9"},
            {"\uff9b\uff70\uff7d\uff9eMAX", "EP\u3092\u6700\u5927\u307e\u3067\u56de\u5fa9"},
            {"\uff71\uff78\uff71\uff9b\uff70\uff7d\uff9e", "HP\u3068EP\u3092\u6700\u5927\u307e\u3067\u56de\u5fa9"},
            {"\uff7e\uff9e\uff70\uff80\uff7c\uff9e\uff7d\uff84",
                "\u6226\u95d8\u4e0d\u80fd\u3068HP\u3092\u5c0f\u56de\u5fa9"},
            {"\uff7e\uff9e\uff70\uff80\uff7c\uff9e\uff7d\uff84DX",
                "\u6226\u95d8\u4e0d\u80fd\u3068HP\u3092\u6700\u5927\u307e\u3067\u56de\u5fa9"},
            {"\uff74\uff78\uff7d\uff84\uff97\uff7c\uff9e\uff7d\uff84",
                "\u3059\u3079\u3066\u306e\uff7d\uff83\uff70\uff80\uff7d\u7570\u5e38\u3092\u56de\u5fa9"},
            {"\uff79\uff99\uff8a\uff9e\uff70\uff7c\uff9e\uff7d\uff84",
                "\u8089\u4f53\u7cfb\uff7d\uff83\uff70\uff80\uff7d\u7570\u5e38\u306e\u307f\u56de\u5fa9"},
            {"\uff76\uff9e\uff72\uff7d\uff84\uff7c\uff9e\uff7d\uff84",
                "\u7cbe\u795e\u7cfb\uff7d\uff83\uff70\uff80\uff7d\u7570\u5e38\u306e\u307f\u56de\u5fa9"},
            {"\uff8e\uff9e\uff99\uff83\uff70\uff7c\uff9e", "\uff8c\uff9e\uff70\uff7d\uff84\u56de\u6570+1"},
            {"\uff74\uff7d\uff79\uff70\uff8c\uff9f\uff8e\uff9e\uff70\uff99", "\u6226\u95d8\u304b\u3089\u9003\u8d70"},
            {"\uff7d\uff8d\uff9f\uff70\uff7d\uff83\uff9d\uff84", "HP&EP\u3092\u6700\u5927\u56de\u5fa9"},
            {"\uff90\uff98\uff80\uff98\uff70\uff80\uff9e\uff76\uff9e\uff70",
                "\u7269\u7406\u653b\u6483\u529b:4\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff92\uff80\uff99\uff84\uff9d\uff8c\uff67\uff70",
                "\u7269\u7406\u653b\u6483\u529b:8\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff9a\uff70\uff7b\uff9e\uff70\uff80\uff9e\uff76\uff9e\uff70",
                "\u7269\u7406\u653b\u6483\u529b:13\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff8c\uff9a\uff72\uff91\uff80\uff9e\uff76\uff9e\uff70",
                "\u7269\u7406\u653b\u6483\u529b:19\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff8c\uff9e\uff98\uff6f\uff82\uff74\uff6f\uff7c\uff9e",
                "\u7269\u7406\u653b\u6483\u529b:25\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff8c\uff9e\uff97\uff6f\uff83\uff9e\uff68\uff80\uff9e\uff76\uff9e\uff70",
                "\u7269\u7406\u653b\u6483\u529b:30\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\uff7c\uff9e\uff6c\uff6f\uff78\uff8c\uff9e\uff9a\uff70\uff84\uff9e",
                "\u7269\u7406\u653b\u6483\u529b:35\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"PEACEMAKER", "\u7269\u7406\u653b\u6483\u529b:2\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"FIVESEVEN", "\u7269\u7406\u653b\u6483\u529b:7\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"GOVERMENT", "\u7269\u7406\u653b\u6483\u529b:11\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"JERICHO", "\u7269\u7406\u653b\u6483\u529b:16\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"PYTHON", "\u7269\u7406\u653b\u6483\u529b:20\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"LAWMAN", "\u7269\u7406\u653b\u6483\u529b:24\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"EAGLE", "\u7269\u7406\u653b\u6483\u529b:28\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u58f1\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:2\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u5f10\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:6\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u53c2\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:9\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:2"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u56db\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:12\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:4"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u4e94\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:16\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:6"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u516d\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:19\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:8"},
            {"\u5f37\u5316\u5175\u88c5\u3000\u96f6\u5f0f",
                "\u7269\u7406\u653b\u6483\u529b:22\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:10"},
            {"HAND", "\u7269\u7406\u653b\u6483\u529b:0\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"SWD18BGS", "\u7269\u7406\u653b\u6483\u529b:4\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"AXE06BGS", "\u7269\u7406\u653b\u6483\u529b:9\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"BAI12BGS", "\u7269\u7406\u653b\u6483\u529b:14\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"HMR33BGS", "\u7269\u7406\u653b\u6483\u529b:19\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"LM07BGS", "\u7269\u7406\u653b\u6483\u529b:24\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"BSW11BGS", "\u7269\u7406\u653b\u6483\u529b:30\u3000\uff74\uff70\uff83\uff99\u653b\u6483\u529b:0"},
            {"NONE", "\u7269\u7406\u9632\u5fa1\u529b:0\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\u5236\u670d", "\u7269\u7406\u9632\u5fa1\u529b:3\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\u9632\u8b77\u670d",
                "\u7269\u7406\u9632\u5fa1\u529b:7\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"BGS-A01", "\u7269\u7406\u9632\u5fa1\u529b:4\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff8c\uff67\uff72\uff8a\uff9e\uff70\uff7d\uff70\uff82",
                "\u7269\u7406\u9632\u5fa1\u529b:12\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"BGS-A02", "\u7269\u7406\u9632\u5fa1\u529b:10\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff92\uff80\uff99\uff78\uff9b\uff7d",
                "\u7269\u7406\u9632\u5fa1\u529b:17\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff8c\uff6b\uff7c\uff99\uff71\uff70\uff8f\uff70",
                "\u7269\u7406\u9632\u5fa1\u529b:20\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"BGS-A03", "\u7269\u7406\u9632\u5fa1\u529b:16\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff74\uff78\uff7d\uff84\uff97\uff7d\uff70\uff82",
                "\u7269\u7406\u9632\u5fa1\u529b:25\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:2"},
            {"\uff83\uff9e\uff6d\uff71\uff99\uff71\uff70\uff8f\uff70",
                "\u7269\u7406\u9632\u5fa1\u529b:28\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"BGS-A04", "\u7269\u7406\u9632\u5fa1\u529b:21\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff8a\uff9e\uff84\uff99\uff7d\uff70\uff82",
                "\u7269\u7406\u9632\u5fa1\u529b:30\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff8a\uff9e\uff99\uff77\uff98\uff70\uff71\uff70\uff8f\uff70",
                "\u7269\u7406\u9632\u5fa1\u529b:33\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:5"},
            {"BGS-A05", "\u7269\u7406\u9632\u5fa1\u529b:28\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\uff71\uff7d\uff84\uff97\uff99\uff7d\uff70\uff82",
                "\u7269\u7406\u9632\u5fa1\u529b:38\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:3"},
            {"\uff7f\uff73\uff99\uff76\uff9e\uff70\uff84\uff9e",
                "\u7269\u7406\u9632\u5fa1\u529b:40\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:8"},
            {"BGS-A06", "\u7269\u7406\u9632\u5fa1\u529b:33\u3000\uff74\uff70\uff83\uff99\u9632\u5fa1\u529b:0"},
            {"\u5fdc\u63a5\u5ba4\u306e\uff76\uff70\uff84\uff9e\uff77\uff70",
                "\u5fdc\u63a5\u5ba4\u306e\u6249\u3092\u958b\u3051\u308b\u306e\u306b\u5fc5\u8981"},
            {"\u6240\u9577\u5ba4\u306e\uff76\uff70\uff84\uff9e\uff77\uff70",
                "\u6240\u9577\u5ba4\u306e\u6249\u3092\u958b\u3051\u308b\u306e\u306b\u5fc5\u8981"},
            {"\uff72\uff9d\uff77\uff6d\uff8d\uff9e\uff9d\uff84\uff99\uff70\uff91\u306e\uff76\uff70\uff84\uff9e\uff77\uff70",
                "\uff72\uff9d\uff77\uff6d\uff8d\uff9e\uff9d\uff84\uff99\uff70\uff91\u306e\u6249\u3092\u958b\u3051\u308b\u306e\u306b\u5fc5\u8981"}
        };
        stringTables[8] = itemTexts;

        // Each row has four ints. The value 255 appears as a marker in columns 1 and 3. The last
        // three rows are identical.
        int[][] table4 =
        {
            {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 2, 3, 2},
            {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 2, 3, 2}, {0, 7, 1, 2}, {0, 7, 1, 2}, {0, 2, 1, 1}, {0, 2, 1, 1},
            {0, 2, 1, 1}, {0, 2, 1, 1}, {0, 5, 1, 255}, {0, 5, 2, 255}, {1, 1, 4, 0}, {1, 1, 8, 0}, {1, 1, 13, 0},
            {1, 1, 19, 0}, {1, 1, 25, 0}, {1, 1, 30, 0}, {1, 1, 35, 0}, {1, 2, 2, 0}, {1, 2, 7, 0}, {1, 2, 11, 0},
            {1, 2, 16, 0}, {1, 2, 20, 0}, {1, 2, 24, 0}, {1, 2, 28, 0}, {1, 4, 2, 0}, {1, 4, 6, 0}, {1, 4, 9, 2},
            {1, 4, 12, 4}, {1, 4, 16, 6}, {1, 4, 19, 8}, {1, 4, 22, 10}, {1, 8, 0, 0}, {1, 8, 4, 0}, {1, 8, 9, 0},
            {1, 8, 14, 0}, {1, 8, 19, 0}, {1, 8, 24, 0}, {1, 8, 30, 0}, {2, 8, 0, 0}, {2, 7, 3, 0}, {2, 7, 7, 0},
            {2, 8, 4, 0}, {2, 7, 12, 0}, {2, 8, 10, 0}, {2, 7, 17, 0}, {2, 5, 20, 0}, {2, 8, 16, 0}, {2, 7, 25, 2},
            {2, 5, 28, 0}, {2, 8, 21, 0}, {2, 7, 30, 0}, {2, 2, 33, 5}, {2, 8, 28, 0}, {2, 7, 38, 3}, {2, 7, 40, 8},
            {2, 8, 33, 0}, {0, 255, 4, 255}, {0, 255, 4, 255}, {0, 255, 4, 255}
        };
        numTables[4] = table4;

        // The level tables follow one plain rule for all four characters. Element 10 is "none"
        // (elementNames[10]), which no technique names, and each value grows with the level.
        levelStats = new int[4][60][10];
        expTable = new int[4][60];
        for (int c = 0; c < 4; c++) {
            for (int lv = 0; lv < 60; lv++) {
                int[] row = {10, 150 + lv * 10, 20 + lv * 2, 15 + lv, 13 + lv, 10 + lv, 5 + lv, 20 + lv, 12 + lv, 5 + lv / 2};
                levelStats[c][lv] = row;
                expTable[c][lv] = lv * 50;
            }
        }

        // Four rows, each a label paired with a description, stored as stringTables[1].
        String[][] optionTexts =
        {
            {
                "\u30b5\u30a6\u30f3\u30c9",
                "\u30b5\u30a6\u30f3\u30c9\u306eON/OFF\u3092\u8a2d\u5b9a\u3057\u307e\u3059"
            },
            {
                "\u30d0\u30a4\u30d6\u30ec\u30fc\u30bf\u30fc",
                "\u632f\u52d5\u306eON/OFF\u3092\u8a2d\u5b9a\u3057\u307e\u3059"
            },
            {
                "\u30e1\u30c3\u30bb\u30fc\u30b8\u4e00\u62ec\u8868\u793a",
                "\u4e00\u62ec\u8868\u793a\u306eON/OFF\u3092\u8a2d\u5b9a\u3057\u307e\u3059"
            },
            {
                "\u30d0\u30c3\u30af\u30e9\u30a4\u30c8\u70b9\u706f",
                "\u5e38\u6642\u70b9\u706f\u306eON/OFF\u3092\u8a2d\u5b9a\u3057\u307e\u3059"
            }
        };
        stringTables[1] = optionTexts;
        // This overrides the false set earlier in the constructor, so a new instance always starts
        // with hasCardKey true.
        hasCardKey = true;
    }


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
	public int stage;
	public Image[] boostImages;
	public int[] vibrationState;
	public Image backBuffer;
	public Graphics backGraphics;
	public byte[] rawData;
	public int[] bannerRect;
	public int[] unitIds;
	public int[][] savedSlots;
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
	public int sceneNumber;
	public boolean endFlag;
	public int subCounter;

	// ゲーム状態
	public int currentState;
	public int nextState;
	public int subState;
	public int nextSubState;

	public boolean[] readFlags;
	public int[][] unitParams;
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
	public boolean[] panelDirty;
	public boolean[] pendingPanelDirty;
	public int frameCounter;
	public int[][] dropTable;
	public int requestMode;
	public int[] colorTable;
	public int[][] skillTable;
	public byte[] spareBytes;
	public int panelWidth;
	public int playerX;
	public int playerY;
	public int playerFrame;
	public int location;
	public int stageId;
	public int fadeAlpha;
	public int fadeTarget;
	public int scrollIndex;
	public int waitCount;
	public String[] labelText;
	public int[] labelValues;
	public int[][] grenadeTable;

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
	public String[] choiceTexts;
	public int[][][] effectTables;
	public String[][][] messageTable;

	//実行
	public void run() {
		setBacklight(true);
		lastSecondTime = System.currentTimeMillis();
		try {
			System.gc();
			loopTime = 0L;
			lastFrameTime = 0L;
			while (!exitRequested) {
				if (!suspended) {
					updateFrame();
					if (dirty) {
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
						setBacklight(true);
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
		if (!dirty) {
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
			running = true;
		}
		else {
			running = false;
		}
		resumed = false;

		//キー入力
		readKeys();
		keyState = lastKeyTrg;
		keysTriggered = lastKeyRest;

		shakeScreen();

		// ゲームステータスによる処理
		int sta = getState();

		if (sta == 0) {
			initGame();	// ゲーム環境初期化
			initAudio();	// サウンド環境初期化
			restoreProgress();
			hasRecovery();
			resetKeyState();

			if (CacheLauncherApp.needsStartupCheck) {
				setState(23);
				dirty = true;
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
					startupStatus = updateTimer();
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
				terminateApp();
			} else if (startupStatus == 2 && (lastKeyTrg & 0x1010) != 0) {
				launchApp();
			}
		}
		else if (sta == 1) {
			runStateMachine();
		}
		else if (sta == 2) {
			initBattle();
		}
		else if (sta == 3) {
			runStep();
		}
		else if (sta == 4) {
			updateVictory();
		}
		else if (sta == 5) {
			updateBattleExit();
		}
		else if (sta == 6) {
			dirty = false;

			// 最初のフレームで不要なリソースを解放する
			if (waitCount == 0) {
				sceneImages = null;
				rawData = null;
				state.ramCode = null;
				mapTiles = null;
				spareBytes = null;

				// formationImages are kept when the current formation matches the stage's entry in
				// intTables[2], so a reload is avoided.
				if (loadedFormationSet != intTables[2][stage]) {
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
			loadFormation(stage);
			clampScroll();
			resetKeyState();
			setState(7);
			System.gc();
		}
		else if (sta == 7) {
			fieldScene();
		}
		else if (sta == 8) {
			sceneImages = null;
			loadBankImages(sceneNumber);
			resetKeyState();
			setState(9);
			System.gc();
		}
		else if (sta == 9) {
			scriptScene();
		}
		else if (sta == 10) {
			resetState(true);
			backgroundImages = new Image[6];
			rawData = loadArchiveEntry(37);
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
			titleScene();
		}
		else if (sta == 12) {
			rawData = loadArchiveEntry(20);
			short[] xywh = findShortRecord(rawData, 0);
			logoImage = decodeImage(rawData, xywh[0], xywh[1]);

			resetKeyState();
			setState(13);
		}
		else if (sta == 13) {
			logoScene();
		}
		else if (sta == 14) {
			continueScene();
		}
		else if (sta == 15) {
			saveScene();
		}
		else if (sta == 22) {
			exportScene();
		}
		else if (sta == 16) {
			loadListPage();
		}
		else if (sta == 17) {
			listScene();
		}
		else if (sta == 19) {
			loadScene();
		}

		tickVibration();
		updateTransition();
		updateEffect();
		animateCodes();
		updateFade();
		updateGrenades();
		updateReadFlags();
		handleVolumeKey();
	}

	// 中断からの復帰時に状態とサウンドを戻す
	public void resumeGame() {
		resetKeyState();
		lastFrameTime = 0L;
		loopTime = 0L;

		// Clears battleState[10] when resuming in state 1 sub-state 10, so that sub-state
		// restarts.
		if (getState() == 1 && getSubState() == 10) {
			battleState[10] = 0;
		}

		redrawAll = true;
		running = true;
		resumed = true;

		// panelDirty is null until initGame() has run, so a resume before that skips this.
		if (panelDirty != null) {
			for (int i = 0; i < 5; i++) {
				panelDirty[i] = true;
				pendingPanelDirty[i] = true;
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

			// vibrationState[0] == 1 means the vibrator was running; it is restarted for the frames
			// left in vibrationState[1].
			if (vibrationState[0] == 1) {
				startVibration(vibrationState[1]);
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

		initPrimitives();
		unitParams = new int[4][26];
		statusTable = new int[4][40];
		enemyStats = statusTable;
		slotTable = new int[4][49];
		partyStatusTimers = slotTable;

		slotValues = new int[4][49];
		enemyStatus = slotValues;
		readFlags = new boolean[2];
		softKeys = inputFlags = readFlags;
		readFlags[0] = false;
		readFlags[1] = false;

		//フラグ
		flags = new boolean[3];
		flags[0] = false;
		flags[1] = false;
		flags[2] = false;
		animating = false;

		// Only rows 0 and 1 of intTables are created here; row 2, read in state 6, must be
		// filled elsewhere before that state runs.
		intTables[1] = new int[8];
		mapOrder = new int[4];
		windowPos = new int[3];
		cursor2 = windowPos;
		battleState = new int[24];
		battleData = sceneState = windowState = battleTempStats = work = battleState;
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

		playerX = 40;
		playerY = 48;
		stageId = 0;
		playerFrame = 0;
		location = 0;
		updateOpenRange();
		stageHasEncounters = false;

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
		menuSelectIndex = labelValues;
		for (int i = 0; i < 66; i++) {
			labelText[i] = "";
			labelValues[i] = 255;
		}
		skillTable = new int[66][2];
		bannerTable = itemCounts = skillTable;

		//設定値
		settings = new int[4];
		for (int i = 0; i < 4; i++) {
			settings[i] = 1;
		}
		// settings[0] is the volume index 0..2 into {0, 50, 100}; settings[3] == 1 makes the loop
		// turn the backlight on again every second.
		settings[2] = 0;
		settings[0] = 2;	// 音量

		stage = 0;

		grenadeTable = new int[30][4];

		//サウンド用データ
		panelDirty = new boolean[5];
		pendingPanelDirty = new boolean[5];
		for (int i = 0; i < 5; i++) {
			panelDirty[i] = false;
			pendingPanelDirty[i] = false;
		}

		//バイブレーション状態
		vibrationState = new int[3];
		for (int i = 0; i < 3; i++) {
			vibrationState[i] = 0;
		}

		dropTable = new int[8][2];

		requestMode = 0;
		cursorIndex = 0;
		colorTable = new int[4];
		sceneNumber = 0;

		actionArray = new int[4];
		resultTable = new int[6];
		moveParams = resultTable;
		menuIndex = 0;
		codeTable = new int[10][2];
		codePositions = codeTable;

		x = 0;
		effectType = 0;
		transitionPhase = 0;
		flipMode = 0;

		//ステータス
		bannerRect = new int[4];
		for (int i = 0; i < 4; i++) {
			bannerRect[i] = 0;
		}
		resetStats();
		intTables[0] = new int[4];

		savedSlots = new int[4][2];

		unitIds = new int[4];
		for (int i = 0; i < 4; i++) {
			setPosition(i, i);
			unitIds[i] = 255;

			savedSlots[i][0] = 255;
			savedSlots[i][1] = 255;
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
			backBuffer = createBlankImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
			return;
		} catch (Exception e) {
			String sMsg = "";
			sMsg += e;
			return;
		}
	}

	// フレーム待ち時間（ミリ秒）を設定する
	public void setFrameWait(int wait) {
		frameWait = wait;
	}

	//サウンド環境初期化
	public void initAudio() {
		musicPresenter = AudioPresenter.getAudioPresenter(0);
		soundPresenter = AudioPresenter.getAudioPresenter(1);

		musicSounds = new MediaSound[14];
		soundEffects = musicSounds;
		effectSounds = new MediaSound[23];
		sounds = effectSounds;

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
			saveParty();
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

		// Effects 13 and 14 are started with loop 0, which marks them as looping so resumeGame()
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

    public boolean drawing;
    public boolean battleFlag;
    public boolean waiting;
    public int logoIndex;
    public int fontSize;
    public int demoState;
    public int[] rewards;
    public int tick;
    public int requestState;
    public Image sceneImage;
    public int enemyCount;
    public int[] battleData;
    public Image[] enemyImages;
    public int[][] bannerTable;
    public int commandIndex;
    public int frameCount;

    public void applySettings() {
        // The volume is applied the same way whatever the value of setting 0.
        if (getSetting(0) == 0) {
            if (this.isMusicPlaying()) {
                this.applyVolume();
            }
        } else {
            if (getSetting(0) == 1) {
                if (this.isMusicPlaying()) {
                    this.applyVolume();
                }
            } else if (this.isMusicPlaying()) {
                this.applyVolume();
            }
        }
        // Setting 3 off turns the backlight off; any other value turns it on.
        if (getSetting(3) == 0) {
            this.setBacklight(false);
        } else {
            this.setBacklight(true);
        }
        // Setting 1 (vibration) off stops the vibrator.
        if (getSetting(1) == 0) {
            this.stopVibration();
        }
    }

    public void setFontSize(Graphics graphics, int size) {
        // Size 0 selects the main font and any other value the default font. fontSize records the
        // choice for later text measuring.
        if (size == 0) {
            graphics.setFont(font);
        } else {
            graphics.setFont(defaultFont);
        }
        fontSize = size;
    }

    public void setColorRgb(Graphics c, int rgb) {
        // rgb is packed as 0xRRGGBB, so 0xFFFFFF gives 255, 255, 255 and bits above 23 are
        // ignored.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        c.setColor(Graphics.getColorOfRGB(r, g, b));
    }

    public void drawImageAligned(Graphics c, Image image, int x, int y, int align) {
        // Bit 1 of align centres the image horizontally. Other bits are not read here, and the
        // image is always offset by the current shake.
        if ((align & 1) != 0) {
            x -= image.getWidth() / 2;
        }
        c.drawImage(image, x + shakeX, y + shakeY);
    }

    public void drawImageRegion(Graphics c, Image image, int src_x, int src_y, int width, int height, int trans, int dst_x, int dst_y, int anchor) {
        dst_x += shakeX;
        dst_y += shakeY;
        // A non-zero flip mode applies only to this one draw. It is reset to 0 straight after, so
        // later draws are not flipped.
        if (trans != 0) {
            c.setFlipMode(trans);
            c.drawImage(image, dst_x, dst_y, src_x, src_y, width, height);
            c.setFlipMode(0);
        } else {
            c.drawImage(image, dst_x, dst_y, src_x, src_y, width, height);
        }
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextAligned(g, text, x, y, anchor, true);
    }

    public void drawTextAligned(Graphics c, String text, int x, int y, int align, boolean offset) {
        int w = 0;
        int fw = 0;
        int fh = 0;
        int baseline = 0;
        int draw_x = x;
        int draw_y = y;
        c.setPictoColorEnabled(true);
        if ((align & 1) != 0) {
            // The centre bit is cleared from align. Text is then shifted left by half its measured
            // width, plus a fixed 3 pixels for the first font or 5 for the other.
            align = (align & -2) | 0;
            w = text.length();
            if (fontSize == 0) {
                fw = font.stringWidth(text);
                fh = font.getHeight();
                baseline = font.getAscent();
                draw_x = draw_x - fw / 2 - 3;
            } else {
                fw = defaultFont.stringWidth(text);
                fh = defaultFont.getHeight();
                baseline = defaultFont.getAscent();
                draw_x = draw_x - fw / 2 - 5;
            }
            // When offset is false, the text ignores the screen shake.
            if (offset) { draw_x += shakeX; draw_y += shakeY; }
            // The expression simplifies to y plus the font ascent, so y is treated as the top of
            // the text, not its baseline.
            c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
            return;
        }
        // Right alignment ends the text at x, minus the same fixed 3 or 5 pixel margin.
        if ((align & 2) != 0) {
            align = (align & -3) | 0;
            w = text.length();
            if (fontSize == 0) {
                fw = font.stringWidth(text);
                fh = font.getHeight();
                baseline = font.getAscent();
                draw_x = draw_x - fw - 3;
            } else {
                fw = defaultFont.stringWidth(text);
                fh = defaultFont.getHeight();
                baseline = defaultFont.getAscent();
                draw_x = draw_x - fw - 5;
            }
            if (offset) { draw_x += shakeX; draw_y += shakeY; }
            c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
            return;
        }
        if (fontSize == 0) {
            fh = font.getHeight();
            baseline = font.getAscent();
        } else {
            fh = defaultFont.getHeight();
            baseline = defaultFont.getAscent();
        }
        if (offset) { draw_x += shakeX; draw_y += shakeY; }
        c.drawString(text, draw_x, draw_y + fh - (fh - baseline));
    }

    public void fillRectOffset(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + shakeX, y + shakeY, width, height);
    }

    /**
     * The radius and type arguments are unused, so this draws a plain rectangle.
     */
    public void fillRectOffset6(Graphics g, int x, int y, int width, int height, int radius, int type) {
        g.fillRect(x + shakeX, y + shakeY, width, height);
    }

    public void drawRectOffset6(Graphics g, int x, int y, int width, int height, int radius, int type) {
        g.drawRect(x + shakeX, y + shakeY, width, height);
    }

    public void drawLineOffset(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + shakeX, y1 + shakeY, x2 + shakeX, y2 + shakeY);
    }

    public void fillArcOffset(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x + shakeX, y + shakeY, width, height, startAngle, arcAngle);
    }

    public void drawArcOffset(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x + shakeX, y + shakeY, width, height, startAngle, arcAngle);
    }

    public void drawRectOffset(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x + shakeX, y + shakeY, width, height);
    }

    public int randomRange(int min, int max) {
        int mod = max - min + 1;
        // Random.nextInt() can be negative, and Java's % keeps the sign of the dividend, so val
        // lies in -(mod-1)..mod-1. It is folded to 0..mod-1 below. For min=0, max=99, mod is 100
        // and the result lies in 0..99.
        int val = random.nextInt() % mod;
        // Folding by sign maps both k and -k to k, so small values come up about twice as often as
        // zero. Integer.MIN_VALUE % mod is never MIN_VALUE here, so the negation cannot overflow.
        if (val < 0) {
            val *= -1;
        }
        return min + val;
    }

    public void clearGrenades() {
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < 4; ++j) {
                grenadeTable[i][j] = 0;
            }
        }
    }

    public void setupBattle(int battleId) {
        int stage_num = intTables[7][battleId];
        int rand = randomRange(0, 99);
        int stage = -1;
        int i;
        // Each stage row holds a cumulative percentage threshold in column 0. The first row whose
        // threshold is at or above the roll wins. With thresholds 60 and 99, a roll of 0..60 picks
        // stage 0 and 61..99 picks stage 1.
        for (i = 0; i < stage_num; ++i) {
            if (rand <= enemyFormations[battleId][i][0]) {
                stage = i;
                break;
            }
        }
        // If every threshold is below the roll, or the stage count is zero, stage 0 is used, so
        // the row lookups below always have an index.
        if (stage == -1) {
            stage = 0;
        }
        enemyCount = 0;
        // A stage row lays out up to four enemies in groups of three columns (setting id, then two
        // stat values) starting at column 1. A setting id of -1 ends the list early, so enemyCount
        // is the number of groups read before the first -1.
        for (i = 0; i < 4; ++i) {
            if (enemyFormations[battleId][stage][1 + i * 3] == -1) {
                break;
            }
            int setting_id = enemyFormations[battleId][stage][1 + i * 3];
            setStatChecked(i, 0, setting_id);
            // Stats 1..31 are copied from the setting's row in numTables[1], shifted by one
            // because stat 0 holds the setting id itself.
            for (int j = 1; j < 32; ++j) {
                setStatChecked(i, j, numTables[1][setting_id][j - 1]);
            }
            setStatChecked(i, 32, enemyFormations[battleId][stage][2 + i * 3]);
            setStatChecked(i, 33, enemyFormations[battleId][stage][3 + i * 3]);
            setStatChecked(i, 34, 0);
            setStatChecked(i, 35, 0);
            setStatChecked(i, 36, 0);
            // Stat 38 starts equal to stat 3 of the same enemy, so stat 3 must already be set by
            // the copy loop above.
            setStatChecked(i, 38, getStatChecked(i, 3));
            setStatChecked(i, 39, 0);
            ++enemyCount;
        }
    }

    public void resetStats() {
        int i;
        for (i = 0; i < 4; ++i) {
            for (int j = 0; j < 26; ++j) {
                setUnitParam(i, j, 0);
            }
            setUnitParam(i, 21, 255);
            setUnitParam(i, 22, 255);
        }
        // Only slot 3 gets param 20 set to 1. The loop above has just cleared params 0..25 for
        // every slot and then put 255 into 21 and 22.
        setUnitParam(3, 20, 1);
        for (i = 0; i < 4; ++i) {
            applyLevel(i, 15);
            // The slot's level is read from unitParams[i][0]. Entries 0 through that level
            // of expTable are summed into column 14. The sum is added to the existing value, not
            // assigned.
            for (int j = 0; j < unitParams[i][0] + 1; ++j) {
                unitParams[i][14] += expTable[i][j];
            }
            // After applyLevel, param 2 is set to param 3 and param 4 to param 5, so each unit
            // starts with both current values at their caps.
            setUnitParam(i, 2, getUnitParam(i, 3));
            setUnitParam(i, 4, getUnitParam(i, 5));
        }
        for (i = 0; i < 66; ++i) {
            bannerTable[i][0] = 0;
            bannerTable[i][1] = 0;
        }
        addItem(20, 1);
        addItem(26, 1);
        addItem(34, 1);
        addItem(41, 1);
        addItem(49, 2);
        addItem(51, 1);
        addItem(50, 1);
        addItem(0, 15);
        addItem(1, 15);
        addItem(4, 10);
        addItem(5, 5);
        addItem(12, 5);
        addItem(13, 5);
        addItem(15, 10);
        addItem(16, 5);
        equipItem(0, 21, 20);
        equipItem(1, 21, 26);
        equipItem(2, 21, 34);
        equipItem(3, 21, 41);
        equipItem(0, 22, 49);
        equipItem(1, 22, 51);
        equipItem(2, 22, 49);
        equipItem(3, 22, 50);
    }

    public void releaseResources() {
        resetStats();
        clearAllStatus();
        state.clearFlags();
        // 65535 marks the position backup as empty, so restoreBackup keeps the current position.
        savedStage = 65535;
        backupCameraX = 65535;
        backupCameraY = 65535;
        backupPlayerX = 65535;
        backupPlayerY = 65535;
        loadedFormationSet = -1;
        textWidth = -1;
        formationImages = null;
        enemyImages = null;
        sceneImage = null;
        sceneImages = null;
        overlayImage = null;
        // The image references are dropped first so that System.gc can reclaim them.
        System.gc();
    }

    public void clearAllStatus() {
        for (int n = 0; n < 4; n++) {
            for (int i = 0; i < 49; i++) {
                clearStatus(n, i);
                // Status ids 0..48 are cleared for both the four unit slots and the matching slots
                // 4..7.
                clearStatus(n + 4, i);
            }
        }
    }

    public void applyLevel(int slot, int levelIndex) {
        setUnitParam(slot, 0, levelIndex);
        setUnitParam(slot, 1, levelStats[slot][levelIndex][0]);
        setUnitParam(slot, 3, levelStats[slot][levelIndex][1]);
        setUnitParam(slot, 5, levelStats[slot][levelIndex][2]);
        setUnitParam(slot, 7, levelStats[slot][levelIndex][3]);
        setUnitParam(slot, 8, levelStats[slot][levelIndex][4]);
        setUnitParam(slot, 9, levelStats[slot][levelIndex][5]);
        setUnitParam(slot, 10, levelStats[slot][levelIndex][6]);
        setUnitParam(slot, 11, levelStats[slot][levelIndex][7]);
        setUnitParam(slot, 12, levelStats[slot][levelIndex][8]);
        setUnitParam(slot, 13, levelStats[slot][levelIndex][9]);
        // 59 is the last index that has no following expTable entry to use. From 59 upward the
        // next threshold is fixed at 99999.
        if (levelIndex >= 59) {
            setUnitParam(slot, 15, 99999);
        } else {
            setUnitParam(slot, 15, expTable[slot][levelIndex + 1]);
        }
    }

    public void restoreParty() {
        for (int i = 0; i < 4; ++i) {
            setUnitParam(i, 2, unitParams[i][3]);
            setUnitParam(i, 4, unitParams[i][5]);
            setUnitParam(i, 19, 0);
        }
    }

    public void addItem(int id, int value) {
        // Ids of 66 or more are ignored, matching the 66 rows of bannerTable. Negative ids are not
        // checked.
        if (id >= 66) {
            return;
        }
        bannerTable[id][0] += value;
        // Counts are clamped to the range 0..99.
        if (bannerTable[id][0] > 99) {
            bannerTable[id][0] = 99;
        }
    }

    public void removeItem(int id, int value) {
        if (id >= 66) {
            return;
        }
        bannerTable[id][0] -= value;
        if (bannerTable[id][0] <= 0) {
            bannerTable[id][0] = 0;
        }
    }

    public synchronized void renderScreen(Graphics g, boolean flag) {
        int copyBack = 1;
        Graphics c = g;
        // While a banner transition runs, draw into the off-screen buffer instead
        if (transitionPhase != 0) {
            c = backGraphics;
            setFontSize(c, 0);
            c.setClip(0, 0, 240, 240);
            running = true;
            drawing = true;
            battleFlag = true;
        }
        // In this state the field scene is drawn into the back buffer while holding its lock. It
        // is not copied to the screen unless a banner transition is also running.
        if (waveMode != 0 && waveAmplitude == 100 && waveKind == 2) {
            synchronized (backGraphics) {
                c = backGraphics;
                setFontSize(c, 0);
                c.setClip(0, 0, 240, 260);
                running = true;
                drawing = true;
                battleFlag = true;
                drawFrame(c);
            }
        }
        if (waveMode == 0) {
            int mode = getState();
            if (mode == 3) {
                drawBattleScreen(c);
            } else if (mode == 1) {
                renderDownloadStatus(c);
            } else if (mode == 4) {
                drawBattleResult(c);
            } else if (mode == 5) {
                drawGameOver(c);
            } else if (mode == 7) {
                drawFrame(c);
            } else if (mode == 9) {
                drawScriptScene(c);
            } else if (mode == 11) {
                drawTitleMenu(c);
            } else if (mode == 13) {
                drawLogoScreen(c);
            } else if (mode == 14) {
                drawYesNoDialog(c);
            } else if (mode == 15) {
                drawSaveMessage(c);
            } else if (mode == 22) {
                drawTransferMessage(c);
            } else if (mode == 17) {
                drawHelpList(c);
            } else if (mode == 19) {
                drawLoadingMessage(c);
            } else if (mode == 23) {
                drawStartScreen(c);
            }
        }
        // copyBack is always 1 here, so the buffer is copied whenever a transition runs.
        if (transitionPhase != 0 && copyBack == 1) {
            g.drawImage(backBuffer, 0, 0);
        }
        // The effect layers are drawn straight onto the screen graphics after any buffer copy, so
        // they appear on top of the scene.
        if (flag) {
            drawEffect(g);
            drawBanner(g);
            drawGrenades(g);
            drawWave(g);
            drawFadeAndOverlays(g);
        }
        renderOverlay(g);
        // Cleared once the frame is finished, including the overlay.
        drawing = false;
    }

    // Drawn last on every frame; nothing to draw in this class.
    public void renderOverlay(Graphics g) {
    }

    public void renderDownloadStatus(Graphics c) {
        int y = 0;
        this.setColorRgb(c, 0);
        this.fillRectOffset(c, 0, 0, this.getWidth(), this.getHeight());
        int status = this.getSubState();
        if (status == 1) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u30c1\u30a7\u30c3\u30af\u4e2d", 12, 72, 0);
        } else if (status == 2) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u4e2d", 12, 72, 0);
            int current = this.battleData[1];
            int total = this.battleData[2];
            // Fill width is scaled through a percentage, so it moves in whole 1% steps:
            // current=37, total=50 gives 74*216/100 = 159 pixels. A zero total draws the bar full
            // instead of dividing by zero. current*100 must stay within int range.
            int width = total == 0 ? 216 : current * 100 / total * 216 / 100;
            this.setColorRgb(c, 4243696);
            this.fillRectOffset6(c, 12, 86, width, 14, 8, 8);
            this.setColorRgb(c, 0xFFFFFF);
            this.drawRectOffset6(c, 11, 85, 218, 16, 8, 8);
            this.drawRectOffset6(c, 12, 86, 216, 14, 8, 8);
        } else if (status == 9) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u5c55\u958b\u4e2d", 12, 72, 0);
            int current = this.battleData[3];
            int total = this.battleData[4];
            int width = total == 0 ? 216 : current * 100 / total * 216 / 100;
            this.setColorRgb(c, 4243696);
            this.fillRectOffset6(c, 12, 86, width, 14, 8, 8);
            this.setColorRgb(c, 0xFFFFFF);
            this.drawRectOffset6(c, 11, 85, 218, 16, 8, 8);
            this.drawRectOffset6(c, 12, 86, 216, 14, 8, 8);
        } else if (status == 10) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c7\u30fc\u30bf\u5c55\u958b\u4e2d", 12, 72, 0);
        } else if (status == 3) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 20, y = 120, 0);
            y += 14;
            this.drawText(c, "\u30a2\u30d7\u30ea\u306e\u901a\u4fe1\u8a2d\u5b9a\u3092\u8a31\u53ef\u3057\u3001", 20, y, 0);
            this.drawText(c, "\u306a\u308b\u3079\u304f\u96fb\u6ce2\u72b6\u6cc1\u306e\u826f\u3044\u5834\u6240\u3067", 20, y += 14, 0);
            this.drawText(c, "\u901a\u4fe1\u3057\u3066\u304f\u3060\u3055\u3044\u3002", 20, y += 14, 0);
            this.drawText(c, "\u30ea\u30c8\u30e9\u30a4\u3057\u307e\u3059\u304b\uff1f", 20, y += 14, 0);
        } else if (status == 4) {
            this.setColorRgb(c, 0xFFFFFF);
            this.drawText(c, "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", 20, y = 120, 0);
            this.drawText(c, "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u3066", 20, y += 14, 0);
            this.drawText(c, "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u8a2d\u5b9a\u3092\u8a31\u53ef\u3057\u306a\u3044\u8a2d\u5b9a\u306b", 20, y += 14, 0);
            this.drawText(c, "\u306a\u3063\u3066\u3044\u306a\u3044\u304b\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002", 20, y += 14, 0);
        }
    }

    public static boolean soundFlag = false;
    public int etherValue;
    public int swordValue;
    public int suitValue;
    public boolean activeFlag;
    public boolean fillFlag;
    public boolean drawFlag;
    public int logoValue;
    public long spiritTime;
    public long etherTime;
    public int transferValue;
    public Image[] aquaImages;
    public int closeValue;
    public int[][] joustTable;
    public int[][] partyStatusTimers;
    public boolean lgFlag;
    public int stageValue;
    public int[][] meetingTable;
    public int backlightValue;
    public int[][] refreshTable;
    public int requestValue;
    public int openValue;
    public int lostPower;
    public Image backImage;
    public MediaSound[] soundEffects;

    /**
     * Layers are drawn in a fixed order: the command panel, stage, units, then the phase menu, then
     * phase effects, then cursor markers and numbers, and the flags[1] icon last so it sits on top
     * of everything. Each panel clears and redraws only its own band, on a frame that flags it.
     */
    public void drawBattleScreen(Graphics graphics) {
        // The phase is read once so that every check in this frame works from the same value.
        int phase = getSubState();
        drawCommandPanel(graphics);
        drawPartyStatus(graphics);
        drawUnits(graphics);
        // Menus appear only while currentState equals nextState. During a state change, only the
        // scene and the effects are drawn.
        if (currentState == nextState) {
            switch (phase) {
                case 3:
                case 4:
                    drawCommandMenu(graphics);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    drawCommandMenu(graphics);
                    break;
                case 13:
                    drawPartyCommandMenu(graphics);
                    break;
                case 14:
                    drawSkillList(graphics);
                    break;
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21:
                case 35:
                case 36:
                case 38:
                    drawEtherNameRow(graphics);
                    break;
                case 22:
                    drawItemList(graphics);
                    break;
                case 26:
                case 34:
                case 37:
                    drawItemNameRow(graphics);
                    break;
                case 27:
                case 28:
                case 29:
                case 41:
                    drawAttackInfo(graphics);
                    break;
                default:
                    clearInfoPanel(graphics);
                    break;
            }
        }
        // The phase 6 effect and its overlay run only while the frame counter battleData[1] is
        // below 32.
        if (phase == 6 && battleData[1] < 32) {
            drawSpecialMoveCutIn(graphics);
            drawMessageBar(graphics);
        }
        // 65535 in battleData is the marker for "no value to show", so no number is drawn.
        if (phase == 42 && battleData[8] != 65535) {
            drawStatusIconPopup(graphics);
        }
        if (phase == 15) {
            drawEtherNameBanner(graphics);
        }
        if (phase == 16 || phase == 24) {
            drawEtherOrItemEffect(graphics);
        }
        if (phase == 23) {
            drawItemMessage(graphics);
        }
        if (phase == 33) {
            drawParticles(graphics);
        }
        if (phase == 34 || phase == 35) {
            drawCannotEscapeMessage(graphics);
        }
        if (phase == 36) {
            drawNotEnoughEpMessage(graphics);
        }
        if (phase == 37 || phase == 38) {
            drawNoEffectMessage(graphics);
        }
        if (phase == 17 && battleData[8] != 65535) {
            drawStatusIconPopup(graphics);
        }
        if (phase == 18) {
            drawEnemyInfo(graphics);
        }
        if (phase == 19) {
            drawStealMessage(graphics);
        }
        if (phase == 20) {
            drawBattleEffects(graphics);
        }
        if (phase == 7 && phase == nextSubState) {
            drawSpecialMoveEffect(graphics);
        }
        if (phase == 32) {
            if (battleData[5] == 0 && battleData[8] != 65535) {
                drawStatusIconPopup(graphics);
            } else if (battleData[5] == 1) {
                // Target indices 4 and up are enemies, so subtracting 4 gives the enemy index. For
                // example, target 6 is enemy 2.
                int x = getStat(battleData[4] - 4, 32);
                int y = getStat(battleData[4] - 4, 33) - 10;
                // Enemy parameter 2 is a size class. Class 0 lifts the number 24 px, and classes 1
                // and 2 lift it 32 px. Any other class gets no extra lift.
                if (getStat(battleData[4] - 4, 2) == 0) {
                    y -= 24;
                } else if (getStat(battleData[4] - 4, 2) == 1) {
                    y -= 32;
                } else if (getStat(battleData[4] - 4, 2) == 2) {
                    y -= 32;
                }
                // the number rises for 4 frames, falls back for 4, then rests
                if (battleData[1] < 4) {
                    // For frames 0 to 3 the y position is y, y-1, y-2, y-3.
                    drawLargeNumber(graphics, battleData[6], x,
                            y - battleData[1], 3, 1, false, 4);
                } else if (battleData[1] < 8) {
                    // For frames 4 to 7 the y position is y-3, y-2, y-1, y, which joins the
                    // resting position with no jump.
                    drawLargeNumber(graphics, battleData[6], x,
                            y - 3 + battleData[1] - 4, 3, 1, false, 4);
                } else {
                    drawLargeNumber(graphics, battleData[6], x, y, 3, 1, false,
                            4);
                }
            }
        }
        if (subState == nextSubState) {
            if (phase == 4) {
                // The enemy marker sits 4 px left of the enemy anchor and 20 px above it, plus 48
                // px more for size 0 or 64 px for sizes 1 and 2.
                int x = getStat(cursor2[1], 32) - 4;
                int y = getStat(cursor2[1], 33) - 20;
                if (getStat(cursor2[1], 2) == 0) {
                    y -= 48;
                } else if (getStat(cursor2[1], 2) == 1) {
                    y -= 64;
                } else if (getStat(cursor2[1], 2) == 2) {
                    y -= 64;
                }
                // tickCount % 8 / 2 makes the marker bob 0 to 3 px over every 8 counts. For
                // example, counts 6 and 7 both give 3.
                drawImageAligned(graphics, boostImages[58], x, y + tickCount % 8 / 2, 0);
            } else if (phase != 8 && phase != 46) {
                if (phase != 9 && phase != 41 && phase != 43) {
                    if (phase != 29 && phase != 31 && phase != 45) {
                        if (phase == 21) {
                            int targetType = getEtherValue(battleData[2],
                                    battleData[3], 1);
                            // Target type 1 marks every enemy and type 3 marks every party member.
                            // Types 5, 1 and 3 skip the single marker, and type 5 draws no marker
                            // at all.
                            if (targetType != 5 && targetType != 1 && targetType != 3) {
                                int x;
                                int y;
                                // Cursor values 0 to 3 are party columns 80 px apart. For example,
                                // cursor 2 gives x = 168.
                                if (cursor2[0] < 4) {
                                    x = cursor2[0] * 80 + 8;
                                    y = 10;
                                } else {
                                    int enemy = cursor2[0] - 4;
                                    x = getStat(enemy, 32) - 4;
                                    y = getStat(enemy, 33) - 20;
                                    if (getStat(enemy, 2) == 0) {
                                        y -= 48;
                                    } else if (getStat(enemy, 2) == 1) {
                                        y -= 64;
                                    } else if (getStat(enemy, 2) == 2) {
                                        y -= 64;
                                    }
                                }
                                drawImageAligned(graphics, boostImages[58], x, y, 0);
                            } else if (targetType == 1) {
                                for (int enemy = 0; enemy < enemyCount; enemy++) {
                                    // Only enemies whose parameter 34 is 0 get a marker.
                                    if (getStat(enemy, 34) == 0) {
                                        int x = getStat(enemy, 32) - 4;
                                        int y = getStat(enemy, 33) - 20;
                                        if (getStat(enemy, 2) == 0) {
                                            y -= 48;
                                        } else if (getStat(enemy, 2) == 1) {
                                            y -= 64;
                                        } else if (getStat(enemy, 2) == 2) {
                                            y -= 64;
                                        }
                                        drawImageAligned(graphics, boostImages[58], x, y, 0);
                                    }
                                }
                            } else if (targetType == 3) {
                                int y = 20;
                                int slot = 0;
                                for (int n = 0; n < 4; n++) {
                                    // Members with stat 20 set are skipped without advancing the
                                    // slot, so the remaining markers close up to the left.
                                    if (getUnitParam(n, 20) == 0) {
                                        drawImageAligned(graphics, boostImages[58], slot * 80 + 8, y, 0);
                                        slot++;
                                    }
                                }
                            }
                        } else if (phase == 26) {
                            int x;
                            int y;
                            if (cursor2[0] < 4) {
                                x = cursor2[0] * 80 + 8;
                                y = 10;
                            } else {
                                int enemy = cursor2[0] - 4;
                                x = getStat(enemy, 32) - 4;
                                y = getStat(enemy, 33) - 20;
                                if (getStat(enemy, 2) == 0) {
                                    y -= 48;
                                } else if (getStat(enemy, 2) == 1) {
                                    y -= 64;
                                } else if (getStat(enemy, 2) == 2) {
                                    y -= 64;
                                }
                            }
                            drawImageAligned(graphics, boostImages[58], x, y, 0);
                        } else if (phase == 25) {
                            if (battleData[7] != 65535) {
                                int x;
                                int y;
                                // Values below 4 name a party member; the number goes over that
                                // member's column.
                                if (battleData[4] < 4) {
                                    // screen slot of the party member
                                    int slot = 0;
                                    // The slot counts the positions passed before the one holding
                                    // this member. If no position matches, the slot ends at 4 and
                                    // x is 336.
                                    for (int n = 0; n < 4 && getPosition(n) != battleData[4]; n++) {
                                        slot++;
                                    }
                                    x = slot * 80 + 16;
                                    // Party numbers rest at a fixed row, 63.
                                    y = 63;
                                } else {
                                    int enemy = battleData[4] - 4;
                                    x = getStat(enemy, 32) - 4;
                                    y = getStat(enemy, 33) - 20;
                                    if (getStat(enemy, 2) == 0) {
                                        y -= 24;
                                    } else if (getStat(enemy, 2) == 1) {
                                        y -= 32;
                                    } else if (getStat(enemy, 2) == 2) {
                                        y -= 32;
                                    }
                                }
                                // The number drops from y+3 to y over frames 0 to 3, climbs back
                                // to y+3 over frames 4 to 7, and then rests at y+3. For example,
                                // frame 2 draws at y+1 and frame 6 at y+2.
                                if (battleData[1] < 4) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3 - battleData[1], 3, 1, false, 4);
                                    // When battleData[3] is 8, the target's stat 5 is also shown
                                    // 30 px to the right, following the same motion.
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getUnitParam(battleData[4], 5), x + 30,
                                                y + 3 - battleData[1], 3, 1, false, 4);
                                    }
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + battleData[1] - 4, 3, 1, false, 4);
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getUnitParam(battleData[4], 5), x + 30,
                                                y + battleData[1] - 4, 3, 1, false, 4);
                                    }
                                } else {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3, 3, 1, false, 4);
                                    if (battleData[3] == 8) {
                                        drawLargeNumber(graphics,
                                                getUnitParam(battleData[4], 5), x + 30, y + 3, 3, 1,
                                                false, 4);
                                    }
                                }
                            }
                        } else if (phase == 17) {
                            if (battleData[7] != 65535) {
                                int align;
                                // Skill parameter 2 picks the alignment passed to drawLargeNumber:
                                // 1 when it is zero, 3 otherwise.
                                if (getEtherValue(battleData[2],
                                        battleData[3], 2) == 0) {
                                    align = 1;
                                } else {
                                    align = 3;
                                }
                                int x;
                                int y;
                                if (battleData[4] < 4) {
                                    // screen slot of the party member
                                    int slot = 0;
                                    for (int n = 0; n < 4 && getPosition(n) != battleData[4]; n++) {
                                        slot++;
                                    }
                                    x = slot * 80 + 16;
                                    y = 63;
                                } else {
                                    int enemy = battleData[4] - 4;
                                    x = getStat(enemy, 32) - 4;
                                    y = getStat(enemy, 33) - 20;
                                    if (getStat(enemy, 2) == 0) {
                                        y -= 24;
                                    } else if (getStat(enemy, 2) == 1) {
                                        y -= 32;
                                    } else if (getStat(enemy, 2) == 2) {
                                        y -= 32;
                                    }
                                }
                                if (battleData[1] < 4) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3 - battleData[1], align, 1, false, 4);
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + battleData[1] - 4, align, 1, false, 4);
                                } else {
                                    drawLargeNumber(graphics, battleData[7], x,
                                            y + 3, align, 1, false, 4);
                                }
                            } else {
                                // With no single value to show, only skills 26 and 27 aimed at the
                                // whole party (target type 3) draw numbers, one for each member.
                                int skillId = getEtherValue(battleData[2],
                                        battleData[3], 3);
                                int targetType = getEtherValue(battleData[2],
                                        battleData[3], 1);
                                if ((skillId == 26 || skillId == 27) && targetType == 3) {
                                    int align = 3;
                                    int slot = 0;
                                    for (int n = 0; n < 4; n++) {
                                        int member = getPosition(n);
                                        // 255 marks an empty position. Only occupied positions
                                        // take a column, so the columns stay packed.
                                        if (member != 255) {
                                            int x = slot * 80 + 16;
                                            int y = 63;
                                            // Members with stat 19 or stat 20 set, or with no
                                            // value, get no number. Their column is still counted,
                                            // so the others keep their places.
                                            if (getUnitParam(member, 19) == 0 && getUnitParam(member, 20) == 0
                                                    && battleData[9 + member] != 65535) {
                                                if (battleData[1] < 4) {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x,
                                                            y + 3 - battleData[1], align, 1,
                                                            false, 4);
                                                } else if (battleData[1] < 8) {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x,
                                                            y + battleData[1] - 4, align, 1,
                                                            false, 4);
                                                } else {
                                                    drawLargeNumber(graphics,
                                                            battleData[9 + member], x, y + 3,
                                                            align, 1, false, 4);
                                                }
                                            }
                                            // The slot advances for every occupied position,
                                            // whether or not a number was drawn.
                                            slot++;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (battleData[0] != 65535) {
                        // count occupied slots before the targeted member
                        int slot = 0;
                        for (int n = 0; n < 4; n++) {
                            int member = getPosition(n);
                            if (member != 255) {
                                // Stopping at the targeted member leaves the slot on that member's
                                // column.
                                if (cursor2[1] == member) {
                                    break;
                                }
                                slot++;
                            }
                        }
                        // When frameGuard is 3, image 55 takes the place of the number and follows
                        // the same rise and fall.
                        if (frameGuard[cursor2[1]] == 3) {
                            if (battleData[1] < 4) {
                                // On frames 0 to 3 the y position rises 76, 75, 74, 73. On frames
                                // 4 to 7 it falls back 73 to 76, and after that it rests at 76.
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80,
                                        76 - battleData[1], 1);
                            } else if (battleData[1] < 8) {
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80,
                                        73 + battleData[1] - 4, 1);
                            } else {
                                drawImageAligned(graphics, boostImages[55], 16 + slot * 80, 76, 1);
                            }
                        } else if (battleData[1] < 4) {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    76 - battleData[1], 1, 1, false, 4);
                            // Image 53 (guard value 2) sits at the column's left edge, and image
                            // 56 (value 4) sits 8 px further in. Both sit 8 px above the number.
                            if (frameGuard[cursor2[1]] == 2) {
                                drawImageAligned(graphics, boostImages[53], slot * 80,
                                        76 - battleData[1] - 8, 0);
                            } else if (frameGuard[cursor2[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                        76 - battleData[1] - 8, 0);
                            }
                        } else if (battleData[1] < 8) {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    73 + battleData[1] - 4, 1, 1, false, 4);
                            if (frameGuard[cursor2[1]] == 2) {
                                drawImageAligned(graphics, boostImages[53], slot * 80,
                                        73 + battleData[1] - 4 - 8, 0);
                            } else if (frameGuard[cursor2[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                        73 + battleData[1] - 4 - 8, 0);
                            }
                        } else {
                            drawLargeNumber(graphics, battleData[0], 16 + slot * 80,
                                    76, 1, 1, false, 4);
                            if (frameGuard[cursor2[1]] == 2) {
                                // 68 is the resting row 76 minus the 8 px badge offset.
                                drawImageAligned(graphics, boostImages[53], slot * 80, 68, 0);
                            } else if (frameGuard[cursor2[1]] == 4) {
                                drawImageAligned(graphics, boostImages[56], 8 + slot * 80, 68, 0);
                            }
                        }
                    } else {
                        // Here the loop index is the screen column itself, so an empty position
                        // leaves its column blank.
                        for (int slot = 0; slot < 4; slot++) {
                            int member = getPosition(slot);
                            if (member != 255 && getUnitParam(member, 19) == 0 && getUnitParam(member, 20) == 0) {
                                if (battleData[1] < 4) {
                                    // Values for the whole party come from battleData[10 +
                                    // member].
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 76 - battleData[1], 1, 1, false, 4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80,
                                                76 - battleData[1] - 8, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                                76 - battleData[1] - 8, 0);
                                    }
                                } else if (battleData[1] < 8) {
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 73 + battleData[1] - 4, 1, 1, false,
                                            4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80,
                                                73 + battleData[1] - 4 - 8, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80,
                                                73 + battleData[1] - 4 - 8, 0);
                                    }
                                } else {
                                    drawLargeNumber(graphics, battleData[10 + member],
                                            16 + slot * 80, 76, 1, 1, false, 4);
                                    if (frameGuard[member] == 2) {
                                        drawImageAligned(graphics, boostImages[53], slot * 80, 68, 0);
                                    } else if (frameGuard[member] == 4) {
                                        drawImageAligned(graphics, boostImages[56], 8 + slot * 80, 68, 0);
                                    }
                                }
                            }
                        }
                    }
                } else if (battleData[0] != 65535) {
                    // Phases 9, 41 and 43 highlight one target when a single value is set, and all
                    // targets otherwise.
                    drawBoostEffect(graphics);
                } else {
                    drawAllBoostEffects(graphics);
                }
            } else {
                // Phases 8 and 46 use the enemy highlight.
                drawActionEffect(graphics);
            }
        }
        if (flags[1]) {
            // This is drawn last so the icon stays above every other layer.
            drawImageAligned(graphics, boostImages[57], 173, 220, 0);
        }
    }


	public boolean dirty;
	public int animFrame;
	public Image battleBackground;
	public int listCount;
	public int scrollY;
	public int[] cursor2;
	public int pendingActor;
	public int enemyActionId;
	public Image panelImage;
	public String[][][] stringTable;

	public void drawPartyStatus(Graphics g) {
		if (!panelDirty[0] && !redrawAll) {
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
				// The member equal to getTurnEntry(0) is drawn with a different frame and raised by 2
				// pixels.
				if (getTurnEntry(0) == idx) {
					yOffset = 14;
					img = 28;
				} else {
					yOffset = 16;
					img = 27;
				}
				drawImageAligned(g, armorImages[img], x, y + yOffset, 0);
				drawImageAligned(g, armorImages[1 + idx], x + 1, y + yOffset + 10, 0);
				setColorRgb(g, 0xffffff);
				drawText(g, characterNames[idx], x + 40, y + 2, 0x01);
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
					int statusIcon = statusIcons[getUnitParam(idx, 25)];
					if (statusIcon != 255) {
						drawImageAligned(g, armorImages[statusIcon], x + 57, y + yOffset + 47, 0);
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
			// also drawn below the current one. The modulo keeps the index inside mapOrder, which
			// must hold at least 4 entries.
			int idx = mapOrder[(battleVariation + 3) % 4];
			drawImageAligned(g, armorImages[0x1d + idx], 0x87, 0xe4 + scrollY, 0);
		}
		int s = mapOrder[battleVariation];
		drawImageAligned(g, armorImages[0x1d + s], 0x87, 0xc3 + scrollY, 0);
		int t = mapOrder[(battleVariation + 1) % 4];
		drawImageAligned(g, armorImages[0x1d + t], 0x87, 0xa2 + scrollY, 0);
		// scrollY of exactly 10 draws neither the lower nor the upper extra symbol, only the
		// current and next ones.
		if (scrollY > 10) {
			int u = mapOrder[(battleVariation + 2) % 4];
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
		if (!panelDirty[2] && !redrawAll) {
			return;
		}
		// Each panel resets the clip to the full screen before returning, so later drawing is not
		// limited to this band.
		g.setClip(0, 83, getWidth(), 81);
		setColorRgb(g, 0x000000);
		fillRectOffset(g, -4, 83, getWidth() + 4, 81);
		drawImageAligned(g, battleBackground, 0, 85, 0);
		for (int i = 0; i < enemyCount; i++) {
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
			if ((getSubState() == 9 || getSubState() == 41 || getSubState() == 43) && fullRecoverFlag == enemyCheck) {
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
				drawImageAligned(g, enemyImages[itemType], x + dx, y + dy, 0);
			} else if (getSubState() == 20 && fullRecoverFlag == enemyCheck) {
				int dx = 0;
				int dy = 0;
				int skill = getEtherValue(battleData[2], battleData[3], 3);
				if (skill == 47) {
					// battleData[4] is in the shifted numbering used for turn entries, where values 0–3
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
				drawImageAligned(g, enemyImages[itemType], x + dx, y + dy, 0);
			} else if (getSubState() == 10 && getStat(i, 34) == 2) {
				// reveal the sprite from the top down as the effect progresses
				int drawH = battleData[1] * (size / 16);
				drawImageRegion(g, enemyImages[itemType], 0, drawH, size, size - drawH, 0, x, y + drawH, 0);
			} else {
				drawImageAligned(g, enemyImages[itemType], x, y, 0);
			}
		}
		if (getSubState() != 27 || enemyActionId < 48) {
			g.setClip(0, 0, getWidth(), getHeight());
			return;
		}
		// enemyActionId values of 48 and above select enemyActionNames by enemyActionId - 48. Lower values select
		// attackInfo directly, as in drawAttackInfo.
		int n = enemyActionId + -48;
		setColorRgb(g, 0x808080);
		fillRectOffset(g, 0, 123, 240, 14);
		setColorRgb(g, 0x000000);
		drawText(g, enemyActionNames[n], 120, 124, 1);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawCommandPanel(Graphics g) {
		// This panel ignores redrawAll and is redrawn only when its own redraw flag is set.
		if (!panelDirty[3]) {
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
			// Entries 0–3 use their own icons. Higher entries refer to unit getTurnEntry(i) - 4, whose
			// type picks the icon.
			if (getTurnEntry(i) <= 3) {
				drawImageAligned(g, armorImages[12 + getTurnEntry(i)], 154 + i * 20, 165, 0);
			} else {
				int type = getStat(getTurnEntry(i) + -4, 1);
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
			if (pendingActor < 4) {
				drawImageAligned(g, armorImages[12 + pendingActor], 189, 203, 0);
			} else {
				int unitType = getStat(pendingActor + -4, 1);
				drawImageAligned(g, armorImages[5 + unitType], 189, 203, 0);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	public void drawAttackInfo(Graphics g) {
		if (!panelDirty[4] && !redrawAll) {
			return;
		}
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0, 165, 130, 80);
		drawImageAligned(g, armorImages['7'], 0, 166, 0);
		setColorRgb(g, 0xffffff);
		// getTurnEntry(0) must be 4 or more here, since it is used as a unit index after subtracting
		// 4.
		drawText(g, getEnemyName(getStat(getTurnEntry(0) + -4, 0)), 8, 167, 0);
		setColorRgb(g, 0x4a);
		fillRectOffset6(g, 1, 183, 128, 55, 8, 8);
		setColorRgb(g, 0xcc);
		drawRectOffset6(g, 1, 183, 128, 55, 8, 8);
		if (enemyActionId >= 48) {
			int i = enemyActionId + -48;
			setColorRgb(g, 0xffffff);
			int yPos = 187;
			drawText(g, "\u653b\u6483\u30bf\u30a4\u30d7\uff1a" + getActionInfoText(i, 0), 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5bfe\u8c61\u3000\uff1a" + getActionInfoText(i, 1), 8, yPos, 0);
			yPos += 12;
			drawText(g, "\u653b\u6483\u5c5e\u6027\u3000\uff1a" + getActionInfoText(i, 2), 8, yPos, 0);
			yPos += 12;
			drawText(g, "" + getActionInfoText(i, 3), 8, yPos, 0);
			yPos += 12;
		} else {
			int i = enemyActionId;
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
		if (!panelDirty[4] && !redrawAll) {
			return;
		}
		setColorRgb(g, 0x000000);
		fillRectOffset(g, 0, 164, 130, 80);
	}


    public boolean paused;
    public long lastTickTime;
    public Image[] mapImages;
    public int[][] eventData;
    public int[] sceneState;
    public boolean loaded;
    public int mapId;
    public int[][] itemTable;
    public int scrollOffset;
    public int selectedIndex;
    public int soundIndex;
    public boolean messageShown;
    public int[][] partyStatus;
    public int[][][] tileLayers;

    /**
     * Draws the four-row command menu only when its area is marked dirty in panelDirty[4] or a
     * full repaint is forced.
     */
    public void drawCommandMenu(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        // For a party member (turn entry 0–3) that has flag 22 set, only the empty frame is shown and no commands
        // are listed.
        if (getTurnEntry(0) <= 3 && hasStatus(getTurnEntry(0), 22)) {
            return;
        }
        // With no items, or when commandDelay is 0, only the frame is drawn; -1 (no selection
        // pending) repaints every row below.
        if (commandRowCount > 0 && commandDelay != 0) {
            // While the post-selection countdown runs, only the chosen row is repainted
            if (commandDelay > 0) {
                drawSelectedCommandRow(graphics);
                return;
            }
            int actingMember = getTurnEntry(0);
            for (int row = 0; row < 4; row++) {
                int command = getMenuValue(row, 0);
                if (command != -1) {
                    // Commands 128 and 144 take icon 57; any other value picks icon 22 or 58 from
                    // the skill or magic table.
                    if (command != 128 && command != 144) {
                        // Values of 16 and up index the magic table after subtracting 16, so
                        // command 19 reads magic entry 3; lower values read the skill table
                        // directly.
                        if (command >= 16) {
                            command -= 16;
                            if (getTechniqueValue(actingMember, command, 0) == 0) {
                                drawImageAligned(graphics, armorImages[22], 0,
                                        166 + row * 19, 0);
                            } else {
                                drawImageAligned(graphics, armorImages[58], 0,
                                        166 + row * 19, 0);
                            }
                        } else if (getSkill(actingMember, command, 0) == 0) {
                            drawImageAligned(graphics, armorImages[22], 0, 166 + row * 19,
                                    0);
                        } else {
                            drawImageAligned(graphics, armorImages[58], 0, 166 + row * 19,
                                    0);
                        }
                    } else {
                        drawImageAligned(graphics, armorImages[57], 0, 166 + row * 19, 0);
                    }
                }
                // The row under cursor2[0] is drawn white (16777215) and the others grey (8421504).
                if (cursor2[0] == row) {
                    setColorRgb(graphics, 16777215);
                } else {
                    setColorRgb(graphics, 8421504);
                }
                if (getMenuValue(row, 0) != -1) {
                    drawText(graphics, getLabel(row), 26, 169 + row * 19, 0);
                }
                // Column 1 of a row selects armorImages[23 + value] as its right-hand marker; with
                // -1 the 16x16 square at the row's left edge is blacked out instead.
                if (getMenuValue(row, 1) != -1) {
                    drawImageAligned(graphics,
                            armorImages[23 + getMenuValue(row, 1)], 1,
                            168 + row * 19, 0);
                } else {
                    setColorRgb(graphics, 0);
                    fillRectOffset(graphics, 0, 166 + row * 19, 16, 16);
                }
            }
            return;
        }
    }

    /**
     * Repaints only the row under cursor2[0] in the highlighted colour, so the other rows keep what
     * was drawn earlier. Commands 128 and 144 are not treated specially here, so they take the
     * skill or magic icon rather than icon 57.
     */
    public void drawSelectedCommandRow(Graphics graphics) {
        // The return value is not used here.
        getSubState();
        int row = cursor2[0];
        int actingMember = getTurnEntry(0);
        int command = getMenuValue(row, 0);
        if (command != -1) {
            if (command >= 16) {
                command -= 16;
                if (getTechniqueValue(actingMember, command, 0) == 0) {
                    drawImageAligned(graphics, armorImages[22], 0, 166 + row * 19, 0);
                } else {
                    drawImageAligned(graphics, armorImages[58], 0, 166 + row * 19, 0);
                }
            } else if (getSkill(actingMember, command, 0) == 0) {
                drawImageAligned(graphics, armorImages[22], 0, 166 + row * 19, 0);
            } else {
                drawImageAligned(graphics, armorImages[58], 0, 166 + row * 19, 0);
            }
            setColorRgb(graphics, 16777215);
            if (getMenuValue(row, 0) != -1) {
                drawText(graphics, getLabel(row), 26, 169 + row * 19, 0);
            }
            if (getMenuValue(row, 1) != -1) {
                drawImageAligned(graphics,
                        armorImages[23 + getMenuValue(row, 1)], 1, 168 + row * 19, 0);
                // Returning here skips the black square, which is only needed when the row has no
                // marker.
                return;
            }
            setColorRgb(graphics, 0);
            fillRectOffset(graphics, 0, 166 + row * 19, 16, 16);
        }
    }

    /**
     * Rows are spaced 19 pixels apart from y=166, so the visible row i - cursor2[2] = 2 sits at
     * y=204 and its text at y=207.
     */
    public void drawSkillList(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        // Four visible rows starting at the scroll position in cursor2[2]
        for (int i = cursor2[2]; i < cursor2[2] + 4; i++) {
            // cursor2[0] holds an absolute list index, so it is compared with i and not with the
            // visible row number.
            if (cursor2[0] == i) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(i, 0);
            if (command != -1) {
                if (command == 128) {
                    drawImageAligned(graphics, armorImages[57], 0, 166 + (i - cursor2[2]) * 19,
                            0);
                } else {
                    drawImageAligned(graphics, armorImages[22], 0, 166 + (i - cursor2[2]) * 19,
                            0);
                }
                drawText(graphics, getLabel(i), 26, 169 + (i - cursor2[2]) * 19,
                        0);
            }
            if (getMenuValue(i, 1) != -1) {
                drawImageAligned(graphics,
                        armorImages[23 + getMenuValue(i, 1)], 1,
                        168 + (i - cursor2[2]) * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillRectOffset(graphics, 0, 166 + (i - cursor2[2]) * 19, 16, 16);
            }
        }
        // Scroll arrows when the list is longer than the window
        if (commandRowCount >= 5) {
            drawImageAligned(graphics, armorImages[19], 1, 167, 0);
            drawImageAligned(graphics, armorImages[16], 1, 227, 0);
        }
    }

    /**
     * Shows a single row naming the ether of actor sceneState[2] at ether index sceneState[3].
     */
    public void drawEtherNameRow(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        int etherOwner = sceneState[2];
        int etherIndex = sceneState[3];
        drawImageAligned(graphics, armorImages[22], 0, 166, 0);
        setColorRgb(graphics, 16777215);
        drawText(graphics, getEtherName(etherOwner, etherIndex), 26, 169, 0);
        // The black square covers the left 16 pixels of the row, where a marker would otherwise
        // sit.
        setColorRgb(graphics, 0);
        fillRectOffset(graphics, 0, 166, 16, 16);
    }

    /**
     * Same layout as drawSkillList: four rows from the scroll position in cursor2[2], with arrows
     * when there are 5 or more items.
     */
    public void drawItemList(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        for (int i = cursor2[2]; i < cursor2[2] + 4; i++) {
            if (cursor2[0] == i) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(i, 0);
            if (command != -1) {
                if (command == 128) {
                    drawImageAligned(graphics, armorImages[57], 0, 166 + (i - cursor2[2]) * 19,
                            0);
                } else {
                    drawImageAligned(graphics, armorImages[22], 0, 166 + (i - cursor2[2]) * 19,
                            0);
                }
                drawText(graphics, getLabel(i), 26, 169 + (i - cursor2[2]) * 19,
                        0);
            }
            if (getMenuValue(i, 1) != -1) {
                drawImageAligned(graphics,
                        armorImages[23 + getMenuValue(i, 1)], 1,
                        168 + (i - cursor2[2]) * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillRectOffset(graphics, 0, 166 + (i - cursor2[2]) * 19, 16, 16);
            }
        }
        if (commandRowCount >= 5) {
            drawImageAligned(graphics, armorImages[19], 1, 167, 0);
            drawImageAligned(graphics, armorImages[16], 1, 227, 0);
        }
    }

    /**
     * Single row naming the item whose index is held in sceneState[3].
     */
    public void drawItemNameRow(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        drawImageAligned(graphics, armorImages[22], 0, 166, 0);
        setColorRgb(graphics, 16777215);
        drawText(graphics, getItemText(sceneState[3], 0), 26, 169, 0);
        setColorRgb(graphics, 0);
        fillRectOffset(graphics, 0, 166, 16, 16);
    }

    /**
     * Command 3 takes icon 57 here; every other command takes icon 22.
     */
    public void drawPartyCommandMenu(Graphics graphics) {
        if (!panelDirty[4] && !redrawAll) {
            return;
        }
        clearInfoPanel(graphics);
        for (int row = 0; row < 4; row++) {
            // The first row is greyed out while it is disabled
            if (!chapterFlag && row == 0) {
                setColorRgb(graphics, 4210752);
            } else if (cursor2[0] == row) {
                setColorRgb(graphics, 16777215);
            } else {
                setColorRgb(graphics, 8421504);
            }
            int command = getMenuValue(row, 0);
            if (command != -1) {
                if (command == 3) {
                    drawImageAligned(graphics, armorImages[57], 0, 166 + row * 19, 0);
                } else {
                    drawImageAligned(graphics, armorImages[22], 0, 166 + row * 19, 0);
                }
                drawText(graphics, getLabel(row), 26, 169 + row * 19, 0);
            }
            if (getMenuValue(row, 1) != -1) {
                drawImageAligned(graphics,
                        armorImages[23 + getMenuValue(row, 1)], 1, 168 + row * 19, 0);
            } else {
                setColorRgb(graphics, 0);
                fillRectOffset(graphics, 0, 166 + row * 19, 16, 16);
            }
        }
    }

    /**
     * sceneState[1] counts intro frames; the band, the streaks and the sliding picture each start
     * at a fixed frame.
     */
    public void drawSpecialMoveCutIn(Graphics graphics) {
        if (!panelDirty[2] && !redrawAll) {
            return;
        }
        // The band's vertical centre sits above the message bar; with lineHeight 12 this gives 172
        // - 13 - 34 - 6 = 119.
        int baseY = 172 - (lineHeight + 1) - 34 - 6;
        // The band opens over the first frames, then stays at full size
        if (sceneState[1] <= 7) {
            // Frame 1 clears leftover state with clearGrenades before the band starts growing.
            if (sceneState[1] == 1) {
                clearGrenades();
            }
            setColorRgb(graphics, 4217080);
            // At frame n the band is 30n wide and 6n tall and centred on baseY, so frame 7 gives a
            // 210 x 42 box.
            fillRectOffset(graphics, 0, baseY - sceneState[1] * 3,
                    sceneState[1] * 30, sceneState[1] * 6);
        } else {
            setColorRgb(graphics, 4217080);
            fillRectOffset(graphics, 0, baseY - 24, 240, 60);
        }
        if (sceneState[1] >= 8) {
            // Spawn at most one streak per frame and move the others to the right
            int spawned = 0;
            for (int n = 0; n < 20; n++) {
                // A slot is free when both its speed [2] and its active flag [3] are 0; only the
                // first free slot is filled on each frame.
                if (grenadeTable[n][2] == 0 && grenadeTable[n][3] == 0 && spawned == 0) {
                    // New streaks start 20 pixels off the left edge, so their full 20-pixel length
                    // slides in.
                    grenadeTable[n][0] = -20;
                    grenadeTable[n][1] = baseY + randomRange(-24, 24);
                    grenadeTable[n][2] = 8 + randomRange(0, 15);
                    grenadeTable[n][3] = 1;
                    spawned = 1;
                } else if (grenadeTable[n][2] != 0 || grenadeTable[n][3] != 0) {
                    grenadeTable[n][0] += grenadeTable[n][2];
                    // Past x=250 the streak is fully off the 240-pixel screen, and its slot is
                    // freed by zeroing speed and flag.
                    if (250 < grenadeTable[n][0]) {
                        grenadeTable[n][3] = 0;
                        grenadeTable[n][2] = 0;
                    }
                }
                if (grenadeTable[n][2] != 0 && grenadeTable[n][3] != 0) {
                    setColorRgb(graphics, 8454143);
                    fillRectOffset(graphics, grenadeTable[n][0], grenadeTable[n][1], 20, 1);
                }
            }
        }
        // From frame 16 to 23 the actor's portrait slides right by 12 pixels per frame, from x=-96 to
        // x=-12; from frame 24 it stays at x=0.
        if (16 <= sceneState[1] && sceneState[1] <= 23) {
            drawImageAligned(graphics, armorImages[60 + getTurnEntry(0)],
                    (sceneState[1] - 16) * 12 - 96, 49, 0);
            return;
        }
        if (24 <= sceneState[1]) {
            drawImageAligned(graphics, armorImages[60 + getTurnEntry(0)], 0, 49, 0);
        }
    }

    public void drawMessageBar(Graphics graphics) {
        if (!panelDirty[2] && !redrawAll) {
            return;
        }
        // Message ids start at 16, so chosenCommand 16 shows message 0 of the acting unit.
        int messageIndex = chosenCommand - 16;
        // The larger font is used only for this bar and is reset to size 0 before returning, so
        // later text keeps the normal size.
        setFontSize(graphics, 1);
        // The bar's top edge moves up as the font grows, so the text stays in place above y=162.
        int top = 162 - (lineHeight - 5);
        setColorRgb(graphics, 16777215);
        fillRectOffset(graphics, 0, top - 5, 240, lineHeight + 2);
        setColorRgb(graphics, 255);
        drawText(graphics, getTechniqueName(getTurnEntry(0), messageIndex), 120, top - 4, 1);
        setFontSize(graphics, 0);
    }

    public void drawEtherNameBanner(Graphics graphics) {
        if (!panelDirty[2] && !redrawAll) {
            return;
        }
        int etherOwner = sceneState[2];
        int etherIndex = sceneState[3];
        setColorRgb(graphics, 16777215);
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 255);
        drawText(graphics, getEtherName(etherOwner, etherIndex), 120, 124, 1);
    }

    /**
     * Picks the effect from sceneState[6]: 2 draws the green ring dots (drawRingDotsOnTargets), 1 the lines
     * (drawLinesOnTargets), 0 the six-dot ring (drawGrenadeRing), and other values draw nothing.
     */
    public void drawEtherOrItemEffect(Graphics graphics) {
        // In sub-state 16, ether effect ids 44, 47 and 48 (field 3 of the ether in use) take over
        // and show the target marker instead.
        if (getSubState() == 16) {
            int etherEffectType = getEtherValue(sceneState[2],
                    sceneState[3], 3);
            if (etherEffectType != 44 && etherEffectType != 47 && etherEffectType != 48) {
                if (sceneState[6] == 2) {
                    drawRingDotsOnTargets(graphics);
                    return;
                }
                if (sceneState[6] == 1) {
                    drawLinesOnTargets(graphics);
                    return;
                }
                if (sceneState[6] == 0) {
                    drawGrenadeRing(graphics);
                    return;
                }
            } else {
                if (etherEffectType == 44) {
                    drawTargetMarker(graphics);
                    return;
                }
                if (etherEffectType == 47) {
                    drawTargetMarker(graphics);
                    return;
                }
                if (etherEffectType == 48) {
                    drawTargetMarker(graphics);
                    return;
                }
            }
        } else {
            if (sceneState[6] == 2) {
                drawRingDotsOnTargets(graphics);
                return;
            }
            if (sceneState[6] == 1) {
                drawLinesOnTargets(graphics);
                return;
            }
            if (sceneState[6] == 0) {
                drawGrenadeRing(graphics);
            }
        }
    }

    public int turnCount;
    public int monsterSortKey;
    public boolean redrawNeeded;
    public int effectCounter;
    public boolean slotSelected;
    public int[][] effectTable;
    public int[][][] effectFrames;
    public String[][][] labelTable;

    public void drawTargetMarker(Graphics graphics) {
        int frame = this.battleState[1];
        // Drawing is clipped to the 79-pixel band starting at y 85, and the full clip is restored
        // before returning.
        graphics.setClip(0, 85, getWidth(), 79);

        // When the current action resolves to code 48 the marker is drawn on every enemy whose
        // stat 34 is 0; otherwise it is drawn only on the single enemy picked by battleState[4].
        if (getEtherValue(this.battleState[2], this.battleState[3], 3) == 48) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int baseX = getStat(i, 32);
                    int baseY = getStat(i, 33) - 10;

                    // Stat 2 values 0, 1 and 2 lift the marker by 24, 32 and 32 pixels. Any other
                    // value leaves it at 10 pixels above stat 33.
                    if (getStat(i, 2) == 0) {
                        baseY -= 24;
                    } else if (getStat(i, 2) == 1) {
                        baseY -= 32;
                    } else if (getStat(i, 2) == 2) {
                        baseY -= 32;
                    }

                    // During frames up to 8 the crosshair shrinks as the frame advances. Frame 0
                    // gives expand 40 and frame 8 gives 16.
                    if (frame <= 8) {
                        int expand = (10 - frame) * 4;
                        setColorRgb(graphics, 0xFFFFFF);
                        drawLineOffset(graphics, baseX - expand - 2, baseY, baseX + expand + 2, baseY);
                        drawLineOffset(graphics, baseX, baseY - expand - 2, baseX, baseY + expand + 2);
                        drawArcOffset(graphics, baseX - expand / 2, baseY - expand / 2, expand, expand, 0, 360);
                    } else if (frame <= 14) {
                        // The sound plays only on frame 9, so it fires once per lock-on even
                        // though this branch draws for six frames.
                        if (frame == 9) {
                            playEffect(7);
                        }
                        int dot = 8;
                        setColorRgb(graphics, 0xFFFFFF);
                        drawLineOffset(graphics, baseX - dot - 2, baseY, baseX + dot + 2, baseY);
                        drawLineOffset(graphics, baseX, baseY - dot - 2, baseX, baseY + dot + 2);
                        drawArcOffset(graphics, baseX - dot / 2, baseY - dot / 2, dot, dot, 0, 360);
                        setColorRgb(graphics, 0xFF0000);
                        fillArcOffset(graphics, baseX - 1, baseY - 1, 2, 2, 0, 360);
                    }
                }
            }
        } else {
            // Indices 0 to 3 in battleState[4] are party members, and enemies are stored from 4
            // upward, so subtracting 4 gives the enemy index. Values below 4 would make the index
            // negative.
            int enemy = this.battleState[4] - 4;
            int baseX = getStat(enemy, 32);
            int baseY = getStat(enemy, 33) - 10;
            if (getStat(enemy, 2) == 0) {
                baseY -= 24;
            } else if (getStat(enemy, 2) == 1) {
                baseY -= 32;
            } else if (getStat(enemy, 2) == 2) {
                baseY -= 32;
            }

            if (frame <= 8) {
                int expand = (10 - frame) * 4;
                setColorRgb(graphics, 0xFFFFFF);
                drawLineOffset(graphics, baseX - expand - 2, baseY, baseX + expand + 2, baseY);
                drawLineOffset(graphics, baseX, baseY - expand - 2, baseX, baseY + expand + 2);
                drawArcOffset(graphics, baseX - expand / 2, baseY - expand / 2, expand, expand, 0, 360);
            } else if (frame <= 14) {
                if (frame == 9) {
                    playEffect(7);
                }
                int dot = 8;
                setColorRgb(graphics, 0xFFFFFF);
                drawLineOffset(graphics, baseX - dot - 2, baseY, baseX + dot + 2, baseY);
                drawLineOffset(graphics, baseX, baseY - dot - 2, baseX, baseY + dot + 2);
                drawArcOffset(graphics, baseX - dot / 2, baseY - dot / 2, dot, dot, 0, 360);
                setColorRgb(graphics, 0xFF0000);
                fillArcOffset(graphics, baseX - 1, baseY - 1, 2, 2, 0, 360);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawGrenadeRing(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int targetScope = this.battleState[5];
        int moveIndex = this.battleState[6];

        graphics.setClip(0, 85, getWidth(), 79);
        setColorRgb(graphics, 0xFF0000);

        // Target scope 0 rings only the enemy chosen by battleState[4]. Scope 1 rings every enemy
        // whose stat 34 is 0. Any other scope draws nothing.
        if (targetScope == 0) {
            int enemy = this.battleState[4] - 4;
            int baseX = getStat(enemy, 32);
            int baseY = getStat(enemy, 33) - 10;
            if (getStat(enemy, 2) == 0) {
                baseY -= 24;
            } else if (getStat(enemy, 2) == 1) {
                baseY -= 32;
            } else if (getStat(enemy, 2) == 2) {
                baseY -= 32;
            }

            // Only the first six grenadeTable rows are read. Column 2 holds an angle in degrees
            // and column 3 holds a radius.
            for (int i = 0; i < 6; i++) {
                // Since 1137/100 is about 4096/360, 90 degrees becomes 1023, which is close to a
                // quarter turn of 1024.
                int angle = this.grenadeTable[i][2] * 1137 / 100; // degrees to 4096-per-turn angle units
                int radius = this.grenadeTable[i][3];
                int dotX = baseX + com.nttdocomo.opt.ui.j3d.Math.cos(angle) * radius / 4096 - 4; // cos/sin are scaled by 4096
                int dotY = baseY + com.nttdocomo.opt.ui.j3d.Math.sin(angle) * radius / 4096 - 4;
                // The -4 applied to dotX and dotY centres each 8x8 dot on its computed point.
                fillArcOffset(graphics, dotX, dotY, 8, 8, 0, 360);
            }
        } else if (targetScope == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int baseX = getStat(i, 32);
                    int baseY = getStat(i, 33) - 10;
                    if (getStat(i, 2) == 0) {
                        baseY -= 24;
                    } else if (getStat(i, 2) == 1) {
                        baseY -= 32;
                    } else if (getStat(i, 2) == 2) {
                        baseY -= 32;
                    }

                    for (int j = 0; j < 6; j++) {
                        int angle = this.grenadeTable[j][2] * 1137 / 100; // degrees to 4096-per-turn angle units
                        int radius = this.grenadeTable[j][3];
                        int dotX = baseX + com.nttdocomo.opt.ui.j3d.Math.cos(angle) * radius / 4096 - 4; // cos/sin are scaled by 4096
                        int dotY = baseY + com.nttdocomo.opt.ui.j3d.Math.sin(angle) * radius / 4096 - 4;
                        fillArcOffset(graphics, dotX, dotY, 8, 8, 0, 360);
                    }
                }
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawLinesOnTargets(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int targetScope = this.battleState[5];
        int moveIndex = this.battleState[6];

        if (targetScope == 0 || targetScope == 2 || targetScope == 7 || targetScope == 6) {
            int startX;
            int startY;
            // In battleState[4], values 0 to 3 are party indices and 4 or higher are enemies.
            if (this.battleState[4] < 4) {
                int sel = 0;
                // Counting stops at the acting member, and empty positions (255) are skipped
                // without being counted. The member is therefore placed by its rank among occupied
                // slots, not by its raw slot number.
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (pidx == this.battleState[4]) {
                        break;
                    }
                    sel++;
                }
                // For example, the second occupied slot gives sel 1, so startX is 92.
                startX = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                startY = 63;
            } else {
                int idx = this.battleState[4] - 4;
                startX = getStat(idx, 32);
                startY = getStat(idx, 33) - 10;
            }
            drawGrenadeLines(graphics, startX, startY);
        } else if (targetScope == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int startX = getStat(i, 32);
                    int startY = getStat(i, 33) - 10;
                    drawGrenadeLines(graphics, startX, startY);
                }
            }
        } else if (targetScope == 3) {
            // Scope 3 targets every occupied party position where unit params 19 and 20 are both
            // 0. Here the raw slot number i sets x, unlike the ranked placement above.
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int startX = i * 80 + 12;
                    int startY = 63;
                    drawGrenadeLines(graphics, startX, startY);
                }
            }
        }
    }

    public void drawGrenadeLines(Graphics graphics, int startX, int startY) {
        // The clip covers the top 180 pixels while drawing and is reset to the full canvas
        // afterwards.
        graphics.setClip(0, 0, getWidth(), 180);
        setColorRgb(graphics, 0xC0FF);

        // Rows with column 3 equal to 0 are inactive. Each active row draws a vertical line at x
        // offset column 0, running from height column 1 up to height column 2.
        for (int slot = 0; slot < 16; slot++) {
            if (this.grenadeTable[slot][3] != 0) {
                int cx = this.grenadeTable[slot][0];
                int topHeight = this.grenadeTable[slot][1];
                int bottomHeight = this.grenadeTable[slot][2];
                // The lower end is clamped to 0 so the line never extends below startY.
                if (bottomHeight < 0) {
                    bottomHeight = 0;
                }
                drawLineOffset(graphics, startX + cx, startY - topHeight, startX + cx, startY - bottomHeight);
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawRingDotsOnTargets(Graphics graphics) {
        int phase = this.battleState[2];
        int counter = this.battleState[3];
        int targetScope = this.battleState[5];
        int moveIndex = this.battleState[6];

        if (targetScope == 0 || targetScope == 2 || targetScope == 7 || targetScope == 6) {
            int startX;
            int startY;
            if (this.battleState[4] < 4) {
                int sel = 0;
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (pidx == this.battleState[4]) {
                        break;
                    }
                    sel++;
                }
                startX = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                // The ring sits 20 pixels higher than the grenade lines: 43 against 63 for the
                // party, and stat 33 minus 30 against minus 10 for enemies.
                startY = 43;
            } else {
                int idx = this.battleState[4] - 4;
                startX = getStat(idx, 32);
                startY = getStat(idx, 33) - 30;
            }
            drawRingDots(graphics, startX, startY);
        } else if (targetScope == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    int startX = getStat(i, 32);
                    int startY = getStat(i, 33) - 30;
                    drawRingDots(graphics, startX, startY);
                }
            }
        } else if (targetScope == 3) {
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int startX = i * 80 + 12;
                    int startY = 43;
                    drawRingDots(graphics, startX, startY);
                }
            }
        }
    }

    public void drawRingDots(Graphics graphics, int startX, int startY) {
        graphics.setClip(0, 0, getWidth(), 180);
        setColorRgb(graphics, 0x00FF00);

        // Rows with radius (column 0) equal to 0 are skipped. Column 1 is the angle in degrees and
        // column 2 is the dot diameter, centred by subtracting half of it.
        for (int i = 0; i < 16; i++) {
            int ringRadius = this.grenadeTable[i][0];
            if (ringRadius != 0) {
                int ringAngle = this.grenadeTable[i][1] * 1137 / 100; // degrees to 4096-per-turn angle units
                int dotSize = this.grenadeTable[i][2];
                int offsetX = com.nttdocomo.opt.ui.j3d.Math.cos(ringAngle) * ringRadius / 4096; // cos/sin are scaled by 4096
                int offsetY = com.nttdocomo.opt.ui.j3d.Math.sin(ringAngle) * ringRadius / 4096;
                fillArcOffset(graphics, offsetX + startX - dotSize / 2, offsetY + startY - dotSize / 2, dotSize, dotSize, 0, 360);
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public void drawParticles(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);

        // This reads grenadeTable rows 0 to 19, so the table needs at least 20 rows. A particle is
        // drawn only when both its size (column 2) and column 3 are nonzero.
        for (int i = 0; i < 20; i++) {
            if (this.grenadeTable[i][2] != 0 && this.grenadeTable[i][3] != 0) {
                int s = this.grenadeTable[i][2];
                int dx = this.grenadeTable[i][0] - s / 2;
                int dy = this.grenadeTable[i][1] - 10;
                fillArcOffset(graphics, dx, dy, s, s, 0, 360);
            }
        }
    }

    public void drawCannotEscapeMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        // All three message boxes share the same white 240x14 band at y 123, with red text centred
        // at x 120.
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "逃げられない！", 120, 124, 1); // "Can't escape!"
    }

    public void drawNotEnoughEpMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "EPが足りない！", 120, 124, 1); // "Not enough EP!"
    }

    public void drawNoEffectMessage(Graphics graphics) {
        setColorRgb(graphics, 0xFFFFFF);
        fillRectOffset(graphics, 0, 123, 240, 14);
        setColorRgb(graphics, 0xFF0000);
        drawText(graphics, "使用しても効果がない。", 120, 124, 1); // "Using it has no effect."
    }

    public void drawStatusIconPopup(Graphics graphics) {
        // For the current armor image, effect 0 makes the sprite rise as battleState[1] grows, and
        // effect 1 makes it start 32 pixels up and move down.
        int effect = getSpecialType(this.battleState[8]);
        // A battleState[4] of 255 means the whole party is targeted. Only occupied positions with
        // params 19 and 20 both 0 draw.
        if (this.battleState[4] == 255) {
            for (int i = 0; i < 4; i++) {
                int pidx = getPosition(i);
                if (pidx != 255
                        && getUnitParam(pidx, 19) == 0
                        && getUnitParam(pidx, 20) == 0) {
                    int sx = i * 80 + 12;
                    int sy = 63;

                    // Image index 64 is never drawn in the party and single-target paths. The
                    // all-enemy path below has no such check.
                    if (this.battleState[8] != 64) {
                        if (effect == 0) {
                            drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                        } else {
                            drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                        }
                    }
                }
            }
        } else if (this.battleState[0] == 65535) {
            for (int i = 0; i < this.enemyCount; i++) {
                if (getStat(i, 34) == 0 && this.battleState[4 + i] != 0) {
                    int sx = getStat(i, 32) - 4;
                    int sy = getStat(i, 33) - 20;
                    if (effect == 0) {
                        drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                    } else {
                        drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                    }
                }
            }
        } else {
            int sx;
            int sy;
            if (this.battleState[4] < 4) {
                int sel = 0;
                // Unlike the cursor placement, sel becomes the raw slot number of the matching
                // member. If no member matches, it stays 0.
                for (int i = 0; i < 4; i++) {
                    int pidx = getPosition(i);
                    if (pidx == 255) {
                        continue;
                    }
                    if (this.battleState[4] == pidx) {
                        sel = i;
                        break;
                    }
                }
                sx = sel * 80 + 12; // 80px per slot, 12px left-edge offset
                sy = 63;
            } else {
                int idx = this.battleState[4] - 4;
                sx = getStat(idx, 32) - 4;
                sy = getStat(idx, 33) - 20;
            }

            if (this.battleState[8] != 64) {
                if (effect == 0) {
                    drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 16 - this.battleState[1], 0);
                } else {
                    drawImageAligned(graphics, this.armorImages[this.battleState[8]], sx, sy - 32 + this.battleState[1], 0);
                }
            }
        }
    }

    /**
     * Indices 38 to 53 that are listed under result 1 return 1. Every other index, including 36
     * and 37 and all unlisted values, returns 0.
     */
    public int getSpecialType(int index) {
        int result = 0;
        switch (index) {
            case 38:
            case 39:
            case 40:
            case 42:
            case 44:
            case 46:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
                result = 1;
                break;
            case 36:
            case 37:
            case 41:
            case 43:
            case 45:
            case 47:
            case 50:
                result = 0;
                break;
        }
        return result;
    }


    public int mode;
    public boolean ready;
    public boolean busy;
    public byte[] data;
    public int counter;
    public boolean[] switches;
    public int[] values;

    // Message bar with the name of the item in use
    public void drawItemMessage(Graphics g) {
        // Drawn only while panelDirty[2] or redrawAll is set; otherwise the bar is left off this
        // frame. battleState[3] holds the item id being used.
        if (panelDirty[2] || redrawAll) {
            int itemId = battleState[3];
            setColorRgb(g, 16777215);
            fillRectOffset(g, 0, 123, 240, 14);
            setColorRgb(g, 255);
            drawText(g, getItemText(itemId, 0), 120, 124, 1);
        }
    }

    // Message bar with the result of a steal
    public void drawStealMessage(Graphics g) {
        if (panelDirty[2] || redrawAll) {
            int itemId = -1;
            // A steal counts as a success only when both battleState[9] and [10] are not -1; the
            // item id comes from slot 9, and either being -1 shows the failure text.
            if (battleState[9] != -1 && battleState[10] != -1)
                itemId = battleState[9];
            String message;
            if (itemId != -1)
                message = getItemText(itemId, 0) + "を盗んだ！";
            else
                message = "何も盗めなかった";
            setColorRgb(g, 16777215);
            fillRectOffset(g, 0, 123, 240, 14);
            setColorRgb(g, 255);
            drawText(g, message, 120, 124, 1);
        }
    }

    public void drawEnemyInfo(Graphics g) {
        if (panelDirty[2] || redrawAll) {
            // battleState[4] is offset by 4 to get the index passed to getStat, so a value of 6
            // reads entry 2.
            int target = battleState[4] - 4;
            int targetX = getStat(target, 32);
            // Centres the 112-pixel box on the target's x (stat 32): 112 / 2 = 56, so a target at
            // x = 100 gives a box from 44 to 156.
            int x = -56 + targetX;
            // keep the box inside the 240 pixel wide screen
            if (x < 0)
                x = 0;
            else if (x + 112 >= 240)
                x = 240 - 112 - 1;
            int y = 105;
            int width = 112;
            int height = 40;
            setColorRgb(g, 74);
            fillRectOffset6(g, x, y, width, height, 8, 8);
            setColorRgb(g, 204);
            drawRectOffset6(g, x, y, width, height, 8, 8);
            x += 3;
            y++;
            y++;
            setColorRgb(g, 16777215);
            drawText(g, getEnemyName(getStat(target, 0)), x, y, 0);
            y += 12;
            drawText(g, "ＨＰ: " + getStat(target, 3) + " / " + getStat(target, 38), x, y, 0);
            y += 12;
            // Stat 19 indexes elementNames directly, so it must lie within that array's bounds.
            drawText(g, "弱点: " + elementNames[getStat(target, 19)], x, y, 0);
        }
    }

    public void drawBattleEffects(Graphics g) {
        // Effects are clipped to the band y = 85..163; anything drawn outside it is cut. The clip
        // is not restored here.
        g.setClip(0, 85, getWidth(), 79);
        int etherEffectType = getEtherValue(battleState[2], battleState[3], 3);
        // Ether effect 48 plays the burst on every actor at once, effect 47 the falling hit on a
        // single target.
        if (etherEffectType == 48) {
            for (int actor = 0; actor < enemyCount; actor++) {
                // 65535 in battleState[9 + actor] marks an actor with no result to show; stat 34
                // must be 0 for the actor to be drawn. Slots from 9 upward hold one value per
                // actor.
                if (getStat(actor, 34) == 0 && battleState[9 + actor] != 65535) {
                    int x = getStat(actor, 32);
                    int y = getStat(actor, 33) - 10;
                    x -= 23;
                    // Stat 2 picks the sprite height: 0 raises the effect by 48, 1 and 2 by 64.
                    if (getStat(actor, 2) == 0)
                        y -= 48;
                    else if (getStat(actor, 2) == 1)
                        y -= 64;
                    else if (getStat(actor, 2) == 2)
                        y -= 64;
                    y -= 4;
                    // battleState[1] is the effect tick. A further copy of image 47 appears every
                    // two ticks from 2 to 8, and all vanish at 16.
                    if (battleState[1] >= 2 && battleState[1] < 16)
                        drawImageAligned(g, boostImages[47], x - 10, y - 10, 0);
                    if (battleState[1] >= 4 && battleState[1] < 16)
                        drawImageAligned(g, boostImages[47], x + 20, y - 20, 0);
                    if (battleState[1] >= 6 && battleState[1] < 16)
                        drawImageAligned(g, boostImages[47], x - 20, y + 20, 0);
                    if (battleState[1] >= 8 && battleState[1] < 16)
                        drawImageAligned(g, boostImages[47], x + 10, y + 10, 0);
                    // On each tick where a copy appears, playSkillSound plays the sound for the current
                    // ether effect.
                    if (battleState[1] == 2)
                        playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 4)
                        playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 6)
                        playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 8)
                        playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
                    // From tick 16 the number rises one pixel a tick up to 19, drops back through
                    // 20..23 (tick 20 is 7 pixels up, tick 23 is 4), then rests at the base height
                    // from 24.
                    if (battleState[1] >= 16) {
                        int numberX = getStat(actor, 32);
                        int numberY = getStat(actor, 33) - 10;
                        // The number sits at half the effect offset: 24 for size 0, 32 for sizes 1
                        // and 2.
                        if (getStat(actor, 2) == 0)
                            numberY -= 24;
                        else if (getStat(actor, 2) == 1)
                            numberY -= 32;
                        else if (getStat(actor, 2) == 2)
                            numberY -= 32;
                        if (battleState[1] < 20)
                            drawLargeNumber(g, battleState[9 + actor], numberX, numberY - (battleState[1] - 16), 0, 1, false, 4);
                        else if (battleState[1] < 24)
                            drawLargeNumber(g, battleState[9 + actor], numberX, numberY - 3 + (battleState[1] - 16) - 4, 0, 1, false, 4);
                        else
                            drawLargeNumber(g, battleState[9 + actor], numberX, numberY, 0, 1, false, 4);
                    }
                }
            }
        } else if (etherEffectType == 47) {
            int target = battleState[4] - 4;
            if (battleState[9] != 65535) {
                int x = getStat(target, 32);
                int y = getStat(target, 33) - 10;
                x -= 19;
                y -= 78;
                y -= 80;
                // Three copies fall 20 pixels per tick from 158 above the target's base y; the
                // outer two trail the middle one by 20.
                drawImageAligned(g, boostImages[51], x - 10, y + battleState[1] * 20 - 20, 0);
                drawImageAligned(g, boostImages[51], x + 10, y + battleState[1] * 20 - 20, 0);
                drawImageAligned(g, boostImages[51], x, y + battleState[1] * 20, 0);
                if (battleState[1] == 2)
                    playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
                if (battleState[1] >= 16) {
                    int numberX = getStat(target, 32);
                    int numberY = getStat(target, 33) - 10;
                    if (getStat(target, 2) == 0)
                        numberY -= 24;
                    else if (getStat(target, 2) == 1)
                        numberY -= 32;
                    else if (getStat(target, 2) == 2)
                        numberY -= 32;
                    if (battleState[1] < 20)
                        drawLargeNumber(g, battleState[9], numberX, numberY - (battleState[1] - 16), 0, 1, false, 4);
                    else if (battleState[1] < 24)
                        drawLargeNumber(g, battleState[9], numberX, numberY - 3 + (battleState[1] - 16) - 4, 0, 1, false, 4);
                    else
                        drawLargeNumber(g, battleState[9], numberX, numberY, 0, 1, false, 4);
                }
            }
        }
    }

    public void drawActionEffect(Graphics g) {
        // This clip (y = 95..179) is reset to the full canvas at the end, so later drawing is not
        // cut.
        g.setClip(0, 95, getWidth(), 85);
        // cursor2[1] is the target enemy; effectType, field 8 of the skill in use, selects which
        // image and offset are used.
        int actor = cursor2[1];
        int effectType = getSkill(getTurnEntry(0), chosenCommand, 8);
        int x = getStat(actor, 32);
        int y = getStat(actor, 33) - 10;
        if (effectType == 0) {
            x -= 23;
            if (getStat(actor, 2) == 0)
                y -= 48;
            else if (getStat(actor, 2) == 1)
                y -= 64;
            else if (getStat(actor, 2) == 2)
                y -= 64;
            y -= 4;
            // Images 47 and 48 show only for ticks 0..3.
            if (battleState[1] < 4)
                drawImageAligned(g, boostImages[47], x, y, 0);
        } else if (effectType == 1) {
            x -= 23;
            if (getStat(actor, 2) == 0)
                y -= 24;
            else if (getStat(actor, 2) == 1)
                y -= 32;
            else if (getStat(actor, 2) == 2)
                y -= 32;
            y -= 24;
            if (battleState[1] < 4)
                drawImageAligned(g, boostImages[48], x, y, 0);
        } else if (effectType == 2) {
            x -= 19;
            y -= 78;
            y = y - 80;
            // Same falling image as the frame-47 hit, 20 pixels lower per tick and drawn at every
            // tick.
            drawImageAligned(g, boostImages[51], x, y + battleState[1] * 20, 0);
        } else if (effectType == 3) {
            if (getStat(actor, 2) == 0)
                y -= 24;
            else if (getStat(actor, 2) == 1)
                y -= 32;
            else if (getStat(actor, 2) == 2)
                y -= 32;
            x -= 24;
            y -= 24;
            // small random shake
            x += randomRange(-1, 1);
            y += randomRange(-1, 1);
            drawImageAligned(g, boostImages[52], x, y, 0);
        } else if (effectType == 4) {
            if (getStat(actor, 2) == 0)
                y -= 24;
            else if (getStat(actor, 2) == 1)
                y -= 32;
            else if (getStat(actor, 2) == 2)
                y -= 32;
            x -= 24;
            y -= 24;
            drawImageAligned(g, boostImages[49], x, y, 0);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }


    public int chosenCommand;
    public String[][][] textTable;




    /**
     * Draws one frame of a battle effect inside the battle area (y 85 to 180).
     * The effect type is looked up from the current power strike value; the frame
     * number is taken from battleData[1] and the target unit from windowPos[1].
     * @param paramGraphics Graphics
     */
    public void drawSpecialMoveEffect(Graphics paramGraphics) {
        // The clip 0,85 with height 95 limits every effect to rows 85 through 179; it is reset to
        // the full canvas at the end, so an early return before that line would leave later
        // drawing clipped.
        paramGraphics.setClip(0, 85, getWidth(), 95);
        // The effect type comes from the record of getTurnEntry(0) at chosenCommand minus 16, field 11;
        // a value outside 0 to 15 draws nothing and only resets the clip.
        int effectType = getTechniqueValue(getTurnEntry(0), chosenCommand - 16, 11);
        int targetIdx = windowPos[1];
        int phase = battleData[1];
        switch (effectType) {
        case 0: {
            int x = getStat(targetIdx, 32);
            int y = getStat(targetIdx, 33) - 10;
            // raise the effect according to the unit's size class
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            if (phase == 1) {
              playEffect(9);
            } else if (phase == 12) {
              playEffect(18);
            }
            // Frames 1 to 4 show the first image steady; frames 5 to 12 show the second image
            // jittered by up to one pixel.
            if (phase <= 4) {
              x -= 23;
              y -= 24;
              drawImageAligned(paramGraphics, boostImages[48], x, y, 0);
              break;
            }
            if (phase <= 12) {
              x -= 24;
              y -= 24;
              int shakenX = x + randomRange(-1, 1);
              int shakenY = y + randomRange(-1, 1);
              drawImageAligned(paramGraphics, boostImages[52], shakenX, shakenY, 0);
            }
            break;
        }
        case 1: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (getStat(targetIdx, 2) == 0) {
            y -= 24;
          } else if (getStat(targetIdx, 2) == 1) {
            y -= 32;
          } else if (getStat(targetIdx, 2) == 2) {
            y -= 32;
          }
          if (phase < 4) {
            playEffect(20);
          } else if (phase == 4) {
            playEffect(17);
          }
          if (phase <= 4) {
            // This raise by size class is on top of the one applied above, so during the first
            // four frames the image sits twice as high over the unit.
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            x -= 23;
            y -= 4;
            int shakenX = x + randomRange(-2, 2);
            int shakenY = y + randomRange(-2, 2);
            drawImageAligned(paramGraphics, boostImages[47], shakenX, shakenY, 0);
            break;
          }
          if (phase <= 8) {
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[49], x, y, 0);
          }
          break;
        }
        case 2:
          if (phase <= 12) {
            // Frames 1 to 12 shake the whole screen by 0 to 4 pixels and frame 13 clears it; the
            // sound plays on frames 3, 6 and 9.
            this.shakeX = randomRange(0, 4);
            this.shakeY = randomRange(0, 4);
            if (phase != 3 && phase != 6 && phase != 9)
              break;
            playEffect(19);
            break;
          }
          if (phase == 13) {
            this.shakeX = 0;
            this.shakeY = 0;
          }
          break;
        case 3:
          if (phase <= 8) {
            this.shakeX = randomRange(0, 2);
            this.shakeY = randomRange(0, 2);
            // Each unit gets two frames: phase 1-2 is unit 0, 3-4 unit 1, up to 7-8 unit 3, and
            // the sound plays on the first frame of each pair.
            int unit = (phase - 1) / 2;
            // Units at or past enemyCount, or whose stat 34 is not zero, are skipped, so at most
            // the first four units are hit.
            if (unit < enemyCount && getStat(unit, 34) == 0) {
              int x = getStat(unit, 32);
              int y = getStat(unit, 33) - 10;
              if (getStat(unit, 2) == 0) {
                y -= 24;
              } else if (getStat(unit, 2) == 1) {
                y -= 32;
              } else if (getStat(unit, 2) == 2) {
                y -= 32;
              }
              x -= 24;
              y -= 24;
              drawImageAligned(paramGraphics, boostImages[49], x, y, 0);
              if (phase % 2 == 1)
                playEffect(17);
            }
            break;
          }
          // Only frame 9 gets here, clearing the screen shake once the effect ends; later frames
          // leave shakeX and shakeY alone.
          if (phase <= 9) {
            this.shakeX = 0;
            this.shakeY = 0;
          }
          break;
        case 4: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (phase == 1) {
            playEffect(10);
          } else if (phase == 8) {
            playEffect(19);
          }
          if (phase <= 4) {
            x -= 19;
            y -= 78;
            y -= 80;
            // The image starts 158 pixels above the target and falls 20 pixels per frame, so at
            // phase 4 it is 78 pixels above.
            drawImageAligned(paramGraphics, boostImages[51], x, y + phase * 20, 0);
            break;
          }
          if (phase <= 8) {
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            x -= 24;
            y -= 24;
            // The impact image starts 8 pixels low at phase 4 and rises one pixel per frame up to
            // phase 8.
            drawImageAligned(paramGraphics, boostImages[49], x, y + 8 - (phase - 4), 0);
          }
          break;
        }
        case 5: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (getStat(targetIdx, 2) == 0) {
            y -= 24;
          } else if (getStat(targetIdx, 2) == 1) {
            y -= 32;
          } else if (getStat(targetIdx, 2) == 2) {
            y -= 32;
          }
          if (phase <= 8) {
            // The square shrinks from 36 pixels half-width at phase 1 to 8 at phase 8, with
            // crosshair lines 4 pixels longer on each side.
            int radius = (10 - phase) * 4;
            setColorRgb(paramGraphics, 16777215);
            drawLineOffset(paramGraphics, x - radius - 4, y, x + radius + 4, y);
            drawLineOffset(paramGraphics, x, y - radius - 4, x, y + radius + 4);
            drawRectOffset(paramGraphics, x - radius, y - radius, radius * 2, radius * 2);
            break;
          }
          if (phase <= 14) {
            if (phase == 9 || phase == 13)
              playEffect(17);
            if (phase != 11 && phase != 12) {
              x -= 23;
              y -= 24;
              drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
            }
          }
          break;
        }
        case 6:
          if (phase == 1 || phase == 3 || phase == 5)
            playEffect(20);
          if (phase <= 6) {
            // Each frame draws one image at a random point within x 60-180 and y 110-140,
            // independent of any unit.
            int x = randomRange(60, 180);
            int y = randomRange(110, 140);
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[49], x, y, 0);
          }
          break;
        case 7:
          if (phase == 3 || phase == 6)
            playEffect(17);
          if (phase <= 4) {
            for (int j = 0; j < this.enemyCount; j++) {
              if (getStat(j, 34) == 0) {
                int x = getStat(j, 32);
                int y = getStat(j, 33) - 10;
                if (getStat(j, 2) == 0) {
                  y -= 24;
                } else if (getStat(j, 2) == 1) {
                  y -= 32;
                } else if (getStat(j, 2) == 2) {
                  y -= 32;
                }
                x -= 24;
                y -= 24;
                drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
              }
            }
            break;
          }
          if (phase <= 8)
            for (int j = 0; j < this.enemyCount; j++) {
              if (getStat(j, 34) == 0) {
                int x = getStat(j, 32);
                int y = getStat(j, 33) - 10;
                if (getStat(j, 2) == 0) {
                  y -= 24;
                } else if (getStat(j, 2) == 1) {
                  y -= 32;
                } else if (getStat(j, 2) == 2) {
                  y -= 32;
                }
                x -= 24;
                y -= 24;
                drawImageAligned(paramGraphics, boostImages[49], x, y, 0);
              }
            }
          break;
        case 8: {
          if (phase == 1 || phase == 3)
            playEffect(18);
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (getStat(targetIdx, 2) == 0) {
            y -= 24;
          } else if (getStat(targetIdx, 2) == 1) {
            y -= 32;
          } else if (getStat(targetIdx, 2) == 2) {
            y -= 32;
          }
          if (phase <= 4) {
            x -= 23;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[48], x - 8, y, 0);
            drawImageAligned(paramGraphics, boostImages[48], x + 8, y, 0);
          }
          break;
        }
        case 9: {
          if (phase == 1) {
            playEffect(7);
          } else if (phase == 15) {
            playEffect(8);
          }

          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (getStat(targetIdx, 2) == 0) {
            y -= 24;
          } else if (getStat(targetIdx, 2) == 1) {
            y -= 32;
          } else if (getStat(targetIdx, 2) == 2) {
            y -= 32;
          }
          if (phase <= 14) {
            setColorRgb(paramGraphics, 16777215);
            // three expanding circles, each starting two frames after the previous one
            int size = phase * 4;
            if (size <= 40)
              fillArcOffset(paramGraphics, x - size / 2, y - size / 2, size, size, 0, 360);
            int size2 = (phase - 2) * 4;
            if (0 < size2 && size2 <= 40)
              fillArcOffset(paramGraphics, x - size2 / 2, y - size2 / 2, size2, size2, 0, 360);
            int size3 = (phase - 4) * 4;
            if (0 < size3 && size3 <= 40)
              fillArcOffset(paramGraphics, x - size3 / 2, y - size3 / 2, size3, size3, 0, 360);
            break;
          }
          if (phase <= 19) {
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
          }
          break;
        }
        case 10: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (phase == 1) {
            playEffect(9);
          } else if (phase == 16) {
            playEffect(0);
          }
          if (phase <= 6) {
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            x -= 23;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[48], x, y, 0);
            break;
          }
          // Nothing is drawn on frames 7 to 15; the second image appears only on frames 16 to 22.
          if (phase >= 16 && phase <= 22) {
            x -= 24;
            y -= 48;
            drawImageAligned(paramGraphics, boostImages[50], x, y, 0);
          }
          break;
        }
        case 11:
          if (phase == 1) {
            playEffect(11);
          } else if (phase == 15) {
            playEffect(19);
          }
          if (phase <= 14) {
            // bars closing in from the top and bottom of the battle area
            int barHeight = com.nttdocomo.opt.ui.j3d.Math.sin(phase * 256) * 45 / 4096;
            // Frames 5 to 9 hold the bars at 50 pixels, which covers the 80-pixel gap between row
            // 85 and row 165 with overlap; from frame 10 the angle (phase-6)*256 restarts at the
            // quarter turn, so the bars shrink from 45 back to about 0 by frame 14.
            if (phase >= 5 && phase <= 9) {
              barHeight = 50;
            } else if (phase >= 10) {
              barHeight = com.nttdocomo.opt.ui.j3d.Math.sin((phase - 6) * 256) * 45 / 4096;
            }
            fillRectOffset(paramGraphics, 0, 85, getWidth(), barHeight);
            // The lower bar grows upward from row 165, mirroring the upper bar that grows down
            // from row 85.
            fillRectOffset(paramGraphics, 0, 165 - barHeight, getWidth(), barHeight);
            break;
          }
          if (phase <= 18) {
            int x = getStat(targetIdx, 32);
            int y = getStat(targetIdx, 33) - 10;
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
          }
          break;
        case 12:
          if (phase == 1 || phase == 3 || phase == 5)
            playEffect(20);
          if (phase <= 6) {
            // The image steps right 30 pixels per frame, from x 60 at phase 1 to 210 at phase 6,
            // on a fixed row.
            int x = phase * 30 + 30;
            int y = 130;
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
          }
          break;
        case 13: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (phase == 1)
            playEffect(10);
          if (phase <= 8) {
            x -= 19;
            y -= 78;
            y -= 80;
            // The image falls twice: phases 1-4 and again phases 5-8, since (phase-5) restarts the
            // drop at zero.
            if (phase <= 4) {
              drawImageAligned(paramGraphics, boostImages[51], x, y + phase * 20, 0);
              break;
            }
            drawImageAligned(paramGraphics, boostImages[51], x, y + (phase - 5) * 20, 0);
            break;
          }
          if (phase <= 12) {
            if (getStat(targetIdx, 2) == 0) {
              y -= 24;
            } else if (getStat(targetIdx, 2) == 1) {
              y -= 32;
            } else if (getStat(targetIdx, 2) == 2) {
              y -= 32;
            }
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[49], x, y + 8 - (phase - 8), 0);
          }
          break;
        }
        case 14: {
          int x = getStat(targetIdx, 32);
          int y = getStat(targetIdx, 33) - 10;
          if (getStat(targetIdx, 2) == 0) {
            y -= 24;
          } else if (getStat(targetIdx, 2) == 1) {
            y -= 32;
          } else if (getStat(targetIdx, 2) == 2) {
            y -= 32;
          }
          if (phase == 1) {
            playEffect(7);
          } else if (phase == 9) {
            playEffect(19);
          }

          if (phase <= 8) {
            setColorRgb(paramGraphics, 16777215);
            // eight hooked rays shrinking towards the target
            for (int j = 0; j < 8; j++) {
              int i = (8 - phase) * 5;
              // Each ray sits at j*512, one eighth of a turn apart, and the whole star rotates by
              // 128 (1/32 turn) per tickCount; i shrinks from 35 at phase 1 to 0 at phase 8, so
              // the rays collapse onto the target.
              int x1 = com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.tickCount * 128) * i / 4096;
              int y1 = com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.tickCount * 128) * i / 4096;
              int x2 = com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.tickCount * 128) * (i + 5) / 4096;
              int y2 = com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.tickCount * 128) * (i + 5) / 4096;
              drawLineOffset(paramGraphics, x1 + x, y1 + y, x2 + x, y2 + y);
              // The hook bends back by 64, 1/64 turn, and reaches 10 pixels beyond the inner end
              // of the ray.
              drawLineOffset(paramGraphics, x2 + x, y2 + y,
                  com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.tickCount * 128 - 64) * (i + 10) / 4096 + x,
                  com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.tickCount * 128 - 64) * (i + 10) / 4096 + y);
            }
            break;
          }
          if (phase <= 12) {
            x -= 24;
            y -= 24;
            drawImageAligned(paramGraphics, boostImages[47], x, y, 0);
          }
          break;
        }
        case 15:
          if (phase == 1 || phase == 4 || phase == 7 || phase == 11)
            playEffect(18);
          if (phase <= 14) {
            for (int j = 0; j < 6; j++) {
              // Drop j is visible for four frames starting at frame 2j+1, so the six drops overlap
              // and land from left to right, 30 pixels apart.
              if (j * 2 + 1 <= phase && phase <= j * 2 + 4) {
                int x = j * 30 + 30;
                int y = 160;
                x -= 19;
                y -= 78;
                y -= 80;
                drawImageAligned(paramGraphics, boostImages[51], x, y + (phase - j * 2) * 20, 0);
              }
            }
            break;
          }
          if (phase <= 18)
            for (int j = 0; j < this.enemyCount; j++) {
              if (getStat(j, 34) == 0) {
                int x = getStat(j, 32);
                int y = getStat(j, 33) - 10;
                if (getStat(j, 2) == 0) {
                  y -= 24;
                } else if (getStat(j, 2) == 1) {
                  y -= 32;
                } else if (getStat(j, 2) == 2) {
                  y -= 32;
                }
                x -= 24;
                y -= 24;
                drawImageAligned(paramGraphics, boostImages[49], x, y + 8 - (phase - 15), 0);
              }
            }
          break;
        default:
          break;
      }
      paramGraphics.setClip(0, 0, getWidth(), getHeight());
    }


    public static boolean NONE = false;
    public String[] weaponLabels;
    public int messageBoxStep;
    public String[][][] tileData;
    public int[][][] burningData;
    public int cameraX;
    public int cameraY;
    public boolean effectOn;
    public boolean charSelected;
    public int barCount;
    public String currentText;
    public PrimitiveArray primitiveArray;
    public AudioPresenter audioPresenter;
    public int itemCount;
    public String[] itemNames;

    /**
     * Draws the pop-up value over the single unit picked by cursor2[1], once battleData[1] reaches
     * 16; below 16 nothing is drawn.
     */
    public void drawBoostEffect(Graphics g) {
        // battleData[1] acts as the animation frame: 16-19 rise, 20-23 fall back, 24 and later
        // hold still.
        int popupFrame = this.battleData[1];
        if (popupFrame >= 16) {
            int popupValue = this.battleData[0];
            int popupX = this.getStat(this.cursor2[1], 32);
            // Stats 32 and 33 give the unit's screen anchor; the value sits 10 pixels above it,
            // then a further 24 or 32 by stat 2.
            int popupY = this.getStat(this.cursor2[1], 33) - 10;
            // Stat 2 values other than 0, 1 and 2 keep only the 10-pixel lift.
            if (this.getStat(this.cursor2[1], 2) == 0) {
                popupY -= 24;
            } else if (this.getStat(this.cursor2[1], 2) == 1) {
                popupY -= 32;
            } else if (this.getStat(this.cursor2[1], 2) == 2) {
                popupY -= 32;
            }
            // frameGuard value 3 shows a single image in place of the number; values 2 and 4 add a
            // marker beside the number.
            if (this.frameGuard[this.cursor2[1]] == 3) {
                if (popupFrame < 20) {
                    // Rising phase: frame 16 gives offset 0 and frame 19 gives 3 pixels up.
                    this.drawImageAligned(g, this.boostImages[55], popupX, popupY - (popupFrame - 16), 1);
                } else if (popupFrame < 24) {
                    // Falling phase: popupY - 3 + (popupFrame - 16) - 4 gives popupY - 3 at frame 20 and popupY at
                    // frame 23, so the sprite lands back on the rest height.
                    this.drawImageAligned(g, this.boostImages[55], popupX, popupY - 3 + (popupFrame - 16) - 4, 1);
                } else {
                    this.drawImageAligned(g, this.boostImages[55], popupX, popupY, 1);
                }
            } else if (popupFrame < 20) {
                this.drawLargeNumber(g, popupValue, popupX, popupY - (popupFrame - 16), 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    // The marker sits 16 pixels left of and 8 pixels above the number, and follows
                    // the same rise and fall.
                    this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - (popupFrame - 16) - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - (popupFrame - 16) - 8, 0);
                }
            } else if (popupFrame < 24) {
                this.drawLargeNumber(g, popupValue, popupX, popupY - 3 + (popupFrame - 16) - 4, 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - 3 + (popupFrame - 16) - 4 - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - 3 + (popupFrame - 16) - 4 - 8, 0);
                }
            } else {
                this.drawLargeNumber(g, popupValue, popupX, popupY, 0, 1, false, 4);
                if (this.frameGuard[this.cursor2[1]] == 2) {
                    this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - 8, 0);
                } else if (this.frameGuard[this.cursor2[1]] == 4) {
                    this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - 8, 0);
                }
            }
        }
    }

    /**
     * Same pop-up as drawBoostEffect, for every one of the first enemyCount units whose stat 34 is
     * 0; the value comes from battleData[9 + i] in place of battleData[0].
     */
    public void drawAllBoostEffects(Graphics g) {
        int popupFrame = this.battleData[1];
        if (popupFrame >= 16) {
            // frameGuard must have at least enemyCount entries, and battleData at least 9 +
            // enemyCount.
            for (int i = 0; i < this.enemyCount; ++i) {
                if (this.getStat(i, 34) == 0) {
                    int popupValue = this.battleData[9 + i];
                    int popupX = this.getStat(i, 32);
                    int popupY = this.getStat(i, 33) - 10;
                    if (this.getStat(i, 2) == 0) {
                        popupY -= 24;
                    } else if (this.getStat(i, 2) == 1) {
                        popupY -= 32;
                    } else if (this.getStat(i, 2) == 2) {
                        popupY -= 32;
                    }
                    if (this.frameGuard[i] == 3) {
                        if (popupFrame < 20) {
                            this.drawImageAligned(g, this.boostImages[55], popupX, popupY - (popupFrame - 16), 1);
                        } else if (popupFrame < 24) {
                            this.drawImageAligned(g, this.boostImages[55], popupX, popupY - 3 + (popupFrame - 16) - 4, 1);
                        } else {
                            this.drawImageAligned(g, this.boostImages[55], popupX, popupY, 1);
                        }
                    } else if (popupFrame < 20) {
                        this.drawLargeNumber(g, popupValue, popupX, popupY - (popupFrame - 16), 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - (popupFrame - 16) - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - (popupFrame - 16) - 8, 0);
                        }
                    } else if (popupFrame < 24) {
                        this.drawLargeNumber(g, popupValue, popupX, popupY - 3 + (popupFrame - 16) - 4, 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - 3 + (popupFrame - 16) - 4 - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - 3 + (popupFrame - 16) - 4 - 8, 0);
                        }
                    } else {
                        this.drawLargeNumber(g, popupValue, popupX, popupY, 0, 1, false, 4);
                        if (this.frameGuard[i] == 2) {
                            this.drawImageAligned(g, this.boostImages[53], popupX - 16, popupY - 8, 0);
                        } else if (this.frameGuard[i] == 4) {
                            this.drawImageAligned(g, this.boostImages[56], popupX - 8, popupY - 8, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * getSubState() picks the screen: 5 or below is the party result list, 9 to 11 the
     * learned-skill panel, and anything else the item list.
     */
    public void drawBattleResult(Graphics g) {
        int resultStep = this.getSubState();
        // The party list is drawn whatever running and effectOn are set to; the other two screens
        // need one of them.
        if (resultStep <= 5) {
            this.drawBackground(g);
            this.drawPartyList2(g);
        } else if (9 <= resultStep && resultStep <= 11) {
            if (this.running || this.effectOn) {
                this.drawBackground(g);
                this.drawSkillLearned(g);
            }
        } else if (this.running || this.effectOn) {
            this.drawBackground(g);
            this.drawGainedItems(g);
        }
    }

    public void drawBackground(Graphics g) {
        this.setColorRgb(g, 0);
        this.fillRectOffset(g, 0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws one 63-pixel row for each of the four positions that holds a unit whose params 19 and
     * 20 are both 0.
     */
    public void drawPartyList2(Graphics g) {
        this.setColorRgb(g, 0xFFFFFF);
        int resultRow = 0;
        for (int i = 0; i < 4; ++i) {
            // 255 marks an empty position.
            int party = this.getPosition(i);
            // Skipped units leave no gap, because resultRow only counts the rows drawn.
            if (party == 255 || this.getUnitParam(party, 20) != 0 || this.getUnitParam(party, 19) != 0) continue;
            this.drawImageAligned(g, this.armorImages[56], 24, 1 + resultRow * 63 + 27, 0);
            this.drawImageAligned(g, this.armorImages[1 + party], 28, 1 + resultRow * 63 + 27 + 5, 0);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, this.characterNames[party], 59, 28 + resultRow * 63 + 3, 0);
            // Param 0 is shown plus one, so a stored 0 reads as 1.
            this.drawText(g, "" + (this.getUnitParam(party, 0) + 1), 150, 1 + resultRow * 63 + 27 + 3, 0);
            // battleData[2 + party] holds -1 when that unit gained nothing; any other value shows
            // "LevelUp!" and the gain.
            if (this.battleData[2 + party] != -1) {
                this.setColorRgb(g, 0xFFFF00);
                this.drawText(g, "LevelUp!", 168, 28 + resultRow * 63 + 3, 0);
            }
            this.drawNumber(g, this.getUnitParam(party, 2), 74, 1 + resultRow * 63 + 27 + 17, 0, 2, false, 4);
            this.drawNumber(g, this.battleData[10 + party], 104, 1 + resultRow * 63 + 27 + 17, 0, 0, false, 4);
            this.drawNumber(g, this.getUnitParam(party, 4), 74, 1 + resultRow * 63 + 27 + 26, 0, 2, false, 4);
            this.drawNumber(g, this.battleData[14 + party], 104, 1 + resultRow * 63 + 27 + 26, 0, 0, false, 4);
            this.drawNumber(g, this.getUnitParam(party, 15), 110, 1 + resultRow * 63 + 27 + 39, 0, 2, false, 5);
            this.drawNumber(g, this.getUnitParam(party, 14), 104, 1 + resultRow * 63 + 27 + 48, 0, 2, false, 6);
            if (this.battleData[2 + party] == -1) {
                // A row of five dash images fills the gain column when there is no gain; the stat
                // at 6 + party uses three.
                for (int j = 0; j < 5; ++j) {
                    this.drawImageAligned(g, this.boostImages[41], 168 + j * 6, 1 + resultRow * 63 + 27 + 18, 0);
                }
            } else {
                this.drawImageAligned(g, this.boostImages[40], 168, 1 + resultRow * 63 + 27 + 18, 0);
                this.drawNumber(g, this.battleData[2 + party], 174, 1 + resultRow * 63 + 27 + 18, 0, 0, true, 4);
            }
            if (this.battleData[6 + party] == -1) {
                for (int j = 0; j < 3; ++j) {
                    this.drawImageAligned(g, this.boostImages[41], 168 + j * 6, 1 + resultRow * 63 + 27 + 27, 0);
                }
            } else {
                this.drawImageAligned(g, this.boostImages[40], 168, 1 + resultRow * 63 + 27 + 27, 0);
                this.drawNumber(g, this.battleData[6 + party], 174, 1 + resultRow * 63 + 27 + 27, 0, 0, true, 2);
            }
            this.drawImageAligned(g, this.boostImages[41], 168, 1 + resultRow * 63 + 27 + 39, 0);
            // The same battleData[18] is shown on both of the last two lines of every row.
            this.drawNumber(g, this.battleData[18], 174, 1 + resultRow * 63 + 27 + 39, 0, 0, true, 5);
            this.drawImageAligned(g, this.boostImages[40], 168, 1 + resultRow * 63 + 27 + 48, 0);
            this.drawNumber(g, this.battleData[18], 174, 1 + resultRow * 63 + 27 + 48, 0, 0, true, 5);
            ++resultRow;
        }
    }

    /**
     * Lists the items gained; a dropCount of 0 shows a single box with the "none" text in it.
     */
    public void drawGainedItems(Graphics g) {
        this.drawFramedBox(g, 70, 80, 100, 14);
        this.setColorRgb(g, 0xFFFFFF);
        this.drawText(g, "\u7372\u5f97\u30a2\u30a4\u30c6\u30e0", 120, 82, 1);
        if (this.dropCount == 0) {
            this.drawFramedBox(g, 50, 108, 140, 14);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u306a\u3057", 120, 110, 1);
        } else {
            // The box grows 14 pixels for each item, matching the line step below, so labelText
            // needs at least dropCount entries.
            this.drawFramedBox(g, 50, 108, 140, 14 * this.dropCount);
            this.setColorRgb(g, 0xFFFFFF);
            for (int i = 0; i < this.dropCount; ++i) {
                this.drawText(g, this.getLabel(i), 62, 110 + i * 14, 0);
                this.drawText(g, this.labelText[i], 160, 110 + i * 14, 0);
            }
        }
    }

    /**
     * battleData[23] selects the unit shown, so it must index armorImages past 0 and
     * characterNames.
     */
    public void drawSkillLearned(Graphics g) {
        int learnerUnit = this.battleData[23];
        this.drawImageAligned(g, this.armorImages[56], 24, 61, 0);
        this.drawImageAligned(g, this.armorImages[1 + learnerUnit], 28, 66, 0);
        String levelLabel = "" + (this.getUnitParam(learnerUnit, 0) + 1);
        this.setColorRgb(g, 0xFFFFFF);
        this.drawText(g, levelLabel, 150, 62, 0);
        this.drawText(g, this.characterNames[learnerUnit], 59, 62, 0);
        this.setColorRgb(g, 0x3D3D3D);
        this.fillRectOffset(g, 162, 78, 50, 18);
        this.setColorRgb(g, 0x5A5A5A);
        this.fillRectOffset(g, 162, 100, 50, 18);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 2), 74, 78, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 3), 104, 78, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 4), 74, 87, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 5), 104, 87, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 15), 110, 100, 0, 2, false, 5);
        this.drawNumber(g, this.getUnitParam(learnerUnit, 14), 104, 109, 0, 2, false, 6);
        int boxY = 158;
        // battleData[19 + unit] packs two ids: the high byte is a special move and the low byte an
        // ether; 255 in either byte means nothing new in that slot.
        int specialMoveId = (this.battleData[19 + learnerUnit] & 0xFF00) >> 8;
        if (specialMoveId != 255) {
            this.drawFramedBox(g, 24, boxY, 192, 16);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u5fc5\u6bba\u6280", 20, boxY - 14, 0);
            this.drawText(g, this.getTechniqueName(learnerUnit, specialMoveId), 120, boxY + 2, 1);
            this.drawText(g, "\u3092\u7fd2\u5f97\u3057\u305f\u3002", 220, boxY + 18, 2);
            // When a special move was shown, the ether box moves down to y 210 so the two do not
            // overlap.
            boxY = 210;
        }
        int learnedEtherId = this.battleData[19 + learnerUnit] & 0xFF;
        if (learnedEtherId != 255) {
            this.drawFramedBox(g, 24, boxY, 192, 16);
            this.setColorRgb(g, 0xFFFFFF);
            this.drawText(g, "\u30a8\u30fc\u30c6\u30eb", 20, boxY - 14, 0);
            this.drawText(g, this.getEtherName(learnerUnit, learnedEtherId), 120, boxY + 2, 1);
            this.drawText(g, "\u3092\u7fd2\u5f97\u3057\u305f\u3002", 220, boxY + 18, 2);
        }
    }

    /**
     * Drawing the game-over screen also sets running, which opens the gated screens in drawBattleResult, drawFieldMap
     * and drawScriptScene.
     */
    public void drawGameOver(Graphics g) {
        this.setColorRgb(g, 0);
        this.fillRectOffset(g, 0, 0, this.getWidth(), this.getHeight());
        this.drawImageAligned(g, this.armorImages[59], 58, 120, 0);
        this.running = true;
    }

    public void drawFrame(Graphics g) {
        if (this.getSubState() <= 5) {
            this.drawFieldMap(g);
        } else {
            this.drawScreen(g);
        }
    }

    /**
     * soundOn forces effectOn on, and effectOn stays set afterwards even if soundOn goes off.
     */
    public void drawFieldMap(Graphics graphics) {
        if (this.soundOn) {
            this.effectOn = true;
        }
        if (this.charSelected || this.effectOn || this.battleFlag || this.messageBoxStep != 5) {
            if (this.charSelected || this.running || this.effectOn) {
                // On stage 11, with script flags 31 and 51 both 1, the field is blacked out over a
                // fixed 240 by 240 area instead of being drawn at the camera.
                if (this.stage == 11 && this.state.flags[31] == 1 && this.state.flags[51] == 1) {
                    this.setColorRgb(graphics, 0);
                    this.fillRectOffset(graphics, 0, 0, 240, 240);
                } else {
                    this.drawAtCamera(graphics, this.cameraX, this.cameraY);
                }
                this.drawPrimitiveLayer(graphics);
                // The order of these calls fixes what covers what: later layers are painted over
                // earlier ones.
                this.drawSprites(graphics, 0);
                this.drawMapObjects(graphics, false);
                this.drawCodes(graphics);
                this.drawPlayer(graphics);
                // Stage 7 draws layer 1 after the true layer instead of before it, swapping which
                // one ends up on top.
                if (this.stage != 7) {
                    this.drawSprites(graphics, 1);
                }
                this.drawMapObjects(graphics, true);
                if (this.stage == 7) {
                    this.drawSprites(graphics, 1);
                }
                // 255 in lostPower means there is no power effect to draw.
                if (this.lostPower != 255) {
                    this.drawPartyStatus2(graphics);
                }
            }
        }
        // The HUD check differs from the one above: battleFlag and messageBoxStep alone do not bring it
        // up.
        if (this.charSelected || this.effectOn || this.running) {
            this.drawMessageBox(graphics);
        }
    }

    public void drawScriptScene(Graphics graphics) {
        if (this.running || this.effectOn) {
            // backdropIndex -1 means no picture; otherwise the image slides with y = sceneY - backdropScroll,
            // so it reaches y 0 when backdropScroll equals sceneY.
            if (this.state.backdropIndex != -1) {
                int y = this.state.sceneY - this.state.backdropScroll;
                this.drawImageAligned(graphics, this.sceneImages[this.state.backdropIndex], 0, y, 0);
            } else {
                this.setColorRgb(graphics, 0);
                this.fillRectOffset(graphics, 0, 0, this.getWidth(), this.getHeight());
            }
            this.drawSprites(graphics, 2);
            this.drawScreenMask(graphics);
            this.drawSceneText(graphics);
        }
    }


	public int equipIndex;
	public boolean isAction;
	public boolean dispBack;
	public long nextTime;
	public int sysMesCount;
	public int[] offsets;
	public int escapeCount;
	public int slotType;
	public int[] itemIds;
	public Image logoImage;

  public void drawTitleMenu(Graphics graphics)
  {
    String[] soundMarks = { "", "<", "<<" };
    int menuShiftY = 0;
    // When transferCount is 1, an extra transfer entry is drawn, and the graphics above it shift
    // up 16 pixels to make room.
    if (transferCount == 1)
    {
      menuShiftY = 16;
    }
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, getWidth(), getHeight());
    drawImageAligned(graphics, backgroundImages[3], 0, 30, 0);
    drawImageAligned(graphics, backgroundImages[2], 78, 160 - menuShiftY, 0);
    drawImageAligned(graphics, backgroundImages[1], 71, 176 - menuShiftY, 0);
    drawImageAligned(graphics, backgroundImages[4], 82, 213, 0);
    drawImageAligned(graphics, backgroundImages[5], 0, 230, 0);
    // The cursor moves 16 pixels per entry, matching the menu spacing.
    drawImageAligned(graphics, backgroundImages[0], 40, 160 + cursor2[0] * 16 - menuShiftY, 0);
    setColorRgb(graphics, 16777215);
    if (transferCount == 1)
    {
      drawText(graphics, "データ転送", 120, 178, 1);
    }
    drawText(graphics, "(*)SOUND", 120, 196, 1);
    // getSetting(0) indexes the three-entry marker array, so it must return 0..2.
    drawText(graphics, soundMarks[getSetting(0)], 150, 196, 0);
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
    int messageStep = getSubState();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    // The message steps run as follows: 0..2 show the notice, and 3..6 show progress, confirm,
    // retry and done states. Other values draw only the black screen.
    if (messageStep <= 2)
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
    else if (messageStep == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "セーブ中です。", 120, 124, 1);
    }
    else if (messageStep == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "引継ぎデータをセーブしますか？", 120, 124, 1);
    }
    else if (messageStep == 5)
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
    else if (messageStep == 6)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "セーブが完了しました。", 120, 124, 1);
    }
  }
  public void drawTransferMessage(Graphics graphics)
  {
    int messageStep = getSubState();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    if (messageStep <= 2)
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
    else if (messageStep == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "アプリ起動中です。", 120, 124, 1);
    }
    else if (messageStep == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "引継ぎデータを転送しますか？", 120, 124, 1);
    }
    else if (messageStep == 5)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "次章アプリが見つかりません。", 120, 124, 1);
    }
    else if (messageStep == 6)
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
    int messageStep = getSubState();
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, 240, 240);
    if (messageStep <= 2)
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
    else if (messageStep == 3)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "ロード中です。", 120, 124, 1);
    }
    else if (messageStep == 4)
    {
        drawFramedBox(graphics, 20, 123, 200, 14);
        setColorRgb(graphics, 16777215);
        drawText(graphics, "ロードが完了しました。", 120, 124, 1);
    }
  }
  public void drawHelpList(Graphics graphics)
  {
    setColorRgb(graphics, 0);
    fillRectOffset(graphics, 0, 0, getWidth(), getHeight());
    drawWindow(graphics, 2, 2, 44, 14);
    drawWindow(graphics, 2, 16, 236, 216);
    setColorRgb(graphics, 16777215);
    drawText(graphics, "ヘルプ", 6, 4, 0);
    // Shows at most 16 rows starting at the scroll top cursor2[0], clamped to the menuCount item
    // count. With top 10 and 20 items, rows 10..19 are shown.
    int numItems = (cursor2[0] + 16 > menuCount) ? menuCount : cursor2[0] + 16;
    int numOnScreen = numItems - cursor2[0];
    for (int i = 0; i < numOnScreen; i++)
    {
      String item = labelText[i + cursor2[0]];
      // An id of 255 skips the highlight and underline but still draws the name.
      if (menuSelectIndex[i + cursor2[0]] != 255)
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
    if (cursor2[0] + 16 < menuCount)
    {
      drawImageAligned(graphics, boostImages[43], 232, 232, 0);
    }
  }
  // White screen in scene 1, otherwise black bars above and below an 80-pixel band.
  public void drawScreenMask(Graphics graphics)
  {
    if (sceneNumber == 1)
    {
      setColorRgb(graphics, 16777215);
      fillRectOffset(graphics, 0, 0, 240, 240);
    }
    else
    {
      setColorRgb(graphics, 0);
      // state.sceneY is the top of the 80-pixel clear band; the lower bar fills the rest of the
      // 240-pixel screen, so the values assume 0..160.
      fillRectOffset(graphics, 0, 0, 240, state.sceneY);
      fillRectOffset(graphics, 0, state.sceneY + 80, 240, 160 - state.sceneY);
    }
  }
	// Latches a soft-key press into readFlags while that key shows a label.
	public void updateReadFlags()
	{
		// While labelsUpdating is set, read flags are never updated.
		if (labelsUpdating) {
			return;
		}
		// Uses reference comparison with literals, so only those literal instances, not equal
		// strings built at run time, count as empty; updateSoftLabels leaves null for no label.
		if (leftLabel != null && leftLabel != "" && leftLabel != "　" && (keyState & 0x20000) != 0) {
			readFlags[0] = true;
		}
		if (rightLabel != null && rightLabel != "" && rightLabel != "　" && (keyState & 0x40000) != 0) {
			readFlags[1] = true;
		}
	}
	public synchronized void mediaAction(MediaPresenter presenter, int event, int param)
	{
		switch (event)
		{
		// Event 3 restarts the presenter that raised it; BGM restarts only while music is playing.
		// Play failures are ignored so the callback never throws.
		case 3: 
			if (soundPresenter == presenter) {
				try
				{
					soundPresenter.play();
				}
				catch (Exception e) {}
			} else if ((musicPresenter == presenter) && 
				(isMusicPlaying())) {
				try
				{
					musicPresenter.play();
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
		int headerSize = 8;
		short fileSize = readShortBE(data, 4);
		short recCount = readShortBE(data, 6);
		for (int j = 0; j < recCount; j++)
		{
			short recKey = readShortBE(data, headerSize + j * 6 + 0);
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
				short pos = readShortBE(data, headerSize + j * 6 + 2);
				short size = readShortBE(data, headerSize + j * 6 + 4);
				
				// The offset is computed in short arithmetic, so tables reaching past 32767 bytes
				// wrap negative; findIntRecord covers that case.
				result[0] = ((short)(pos + headerSize + 6 * recCount));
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
		int headerSize = 8;
		short fileSize = readShortBE(data, 4);
		short recCount = readShortBE(data, 6);
		for (int j = 0; j < recCount; j++)
		{
			short recKey = readShortBE(data, headerSize + j * 6 + 0);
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
				short posS = readShortBE(data, headerSize + j * 6 + 2);
				short sizeS = readShortBE(data, headerSize + j * 6 + 4);
				if (posS < 0) {
					// A negative short here is a position of 32768 or more. The OR restores bit 15
					// on the low 15 bits: -32768 becomes 32768, and -1 becomes 65535.
					result[0] = ((32768 | posS + 32768) + headerSize + 6 * recCount);
				} else {
					result[0] = (posS + headerSize + 6 * recCount);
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








	/** 当たり判定や枠の色で参照されるステージ番号 */

	/** 数字描画用のイメージ */



	public long timestamp;

	public String resourceName;

	public int responseCode;

	/** sceneArchiveIds のリソースから読み込んだイメージ */

	/** 最後に読み込んだ sceneArchiveIds のインデックス */
	public int loadedIndex;

	/** 次に読み込む先頭イメージのレコード番号 */

	public int loadCount;

	public int row;

	/** マップのバイト列 */

	/** 1 バイトに 2 タイル分を持つ当たり判定マップ */
	public byte[] mapData;

	/** 読み込み済みのフォーメーションイメージ番号 */

	/** マップの横幅 */
	public int mapCols;

	/** マップの縦幅 */
	public int mapRows;



	public int column;



	/** formationImages の数 */
	public int formationCount;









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

		boolean digitDrawn = false;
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
			int imageIndex = i_number + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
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
			} else if (align == 1 && digitDrawn) {
				position += partWidth;
			}
		}
		divisor = 10000;
		i_number = (number / divisor) % 10;

		// 0 以外か digitDrawn か、prefix かつ minDigits>=5 の場合
		if (i_number != 0 || (digitDrawn) || (prefix && minDigits >= 5)) {
			int imageIndex = i_number + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			position += partWidth;
		}
		divisor = 1000;
		i_number = (number / divisor) % 10;

		// 0 以外か digitDrawn か、prefix かつ minDigits>=4 の場合
		if (i_number != 0 || (digitDrawn) || (prefix && minDigits >= 4)) {
			int imageIndex = i_number + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			// 左寄りの時、次桁の開始座標を進める
			if (align == 0) {
				position += partWidth;
			}
		}
		// In right align the position moves on for every digit, drawn or not, so the ones digit
		// always lands at the same x whatever the number's length.
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
			position += partWidth;
		}
		divisor = 100;
		i_number = ((number % 1000) / divisor);

		// 0 以外か digitDrawn か、prefix かつ minDigits>=3 の場合
		if (i_number != 0 || (digitDrawn) || (prefix && minDigits >= 3)) {
			int imageIndex = i_number + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			// 左寄りの時、次桁の開始座標を進める
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
			position += partWidth;
		}
		divisor = 10;
		i_number = ((number % 100) / divisor);

		// 0 以外か digitDrawn か、prefix かつ minDigits>=2 の場合
		if (i_number != 0 || (digitDrawn) || (prefix && minDigits >= 2)) {
			int imageIndex = i_number + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
			position += partWidth;
		}

		{
			int imageIndex = (number % 10) + colorSet * 10;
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
		boolean digitDrawn = false;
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
			digitDrawn = true;
			position += partWidth;
		}

		iNumber = (number / 1000) % 10;
		if (iNumber != 0 || (prefix && minDigits >= 4)) {
			int imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
			position += partWidth;
		}

		iNumber = (number % 1000) / 100;
		if (iNumber != 0 || digitDrawn || (prefix && minDigits >= 3)) {
			int	 imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
			position += partWidth;
		}

		iNumber = (number % 100) / 10;
		if (iNumber != 0 || digitDrawn || (prefix && minDigits >= 2)) {
			int	imageIndex = 59 + iNumber + colorSet * 10;
			drawImageAligned(g, boostImages[imageIndex], position, y, 0);
			digitDrawn = true;
			if (align == 0) {
				position += partWidth;
			}
		}
		if (align == 2) {
			position += partWidth;
		} else if (align == 1 && digitDrawn) {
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
	public void drawWindow(Graphics g, int x, int y, int width, int height) {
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
	 * sceneArchiveIds のリソースからコードとイメージを読み込みます
	 * 
	 * @param ordinal
	 *            sceneArchiveIds のインデックス
	 */
	protected void loadBankImages(int ordinal) {

		// resetState(true/false) brackets every loader, including the failure path. The catch
		// swallows errors, so sceneImages may be partly filled with nulls.
		resetState(true);
		try {
			byte[] fileData = loadArchiveEntry(sceneArchiveIds[ordinal]);
			int[] ramCodeRecord = findIntRecord(fileData, 0);

			// Record 0 is code copied into ramCode, so images are read from record 1 on;
			// firstImageRecord 1 records where the first image is for loadStackedImages.
			state.ramCode = new byte[ramCodeRecord[1]];
			System.arraycopy(fileData, ramCodeRecord[0], state.ramCode, 0, ramCodeRecord[1]);

			int count = sceneImageCounts[ordinal];
			if (count > 0) {
				firstImageRecord = 0x01;// 1
				sceneImages = new Image[count];
				for (int j = 0; j < count; j++) {
					// レコード 0 はコードなのでイメージは 1 から
					int[] offsetAndSize = findIntRecord(fileData, j + 1);
					int offset = offsetAndSize[0];
					int size = offsetAndSize[1];
					sceneImages[j] = decodeImage(fileData, offset, size);
				}
			}
		} catch (Exception e) {
		}
		// Set after loading, even on failure, so the interpreter always restarts with backdrop scroll 0 and
		// no backdrop picture.
		state.backdropScroll = 0x00;// 0
		state.backdropIndex = -1;
		loadedIndex = ordinal;
		resetState(false);
	}

	/**
	 * sceneArchiveIds のリソースからイメージを読み込みます
	 * 
	 * @param ordinal
	 *            sceneArchiveIds のインデックス
	 */
	protected void loadPartialImages(int ordinal) {
		resetState(true);
		try {
			byte[] fileData = loadArchiveEntry(sceneArchiveIds[ordinal]);

			int count = sceneImageCounts[ordinal];
			if (count > 0) {
				firstImageRecord = 0x00;// 0
				sceneImages = new Image[count];
				for (int j = 0; j < count; j++) {
					int[] offsetAndSize = findIntRecord(fileData, j);
					int offset = offsetAndSize[0];
					int size = offsetAndSize[1];
					sceneImages[j] = decodeImage(fileData, offset, size);
				}
			}
		} catch (Exception e) {
		}
		state.backdropIndex = -1;
		loadedIndex = ordinal;
		resetState(false);

	}

	/**
	 * 前回のリソースの先頭イメージに続けて、指定リソースのイメージを読み込みます
	 * 
	 * @param ordinal
	 *            sceneArchiveIds のインデックス
	 */
	protected void loadStackedImages(int ordinal) {
		resetState(true);

		try {
			byte[] fileData1 = loadArchiveEntry(sceneArchiveIds[loadedIndex]);
			int count = sceneImageCounts[ordinal];
			sceneImages = new Image[count + 1];
			// Re-reads the resource last loaded and puts its first image (record firstImageRecord) at
			// slot 0, followed by the new resource's images. loadedIndex and firstImageRecord must still
			// describe that last load.
			int[] offsetAndSize = findIntRecord(fileData1, firstImageRecord);
			int offset = offsetAndSize[0];
			int size = offsetAndSize[1];
			sceneImages[0] = decodeImage(fileData1, offset, size);
			if (count > 0) {
				byte[] fileData2 = loadArchiveEntry(sceneArchiveIds[ordinal]);
				for (int j = 0; j < count; j++) {
					int[] offsetAndSize2 = findIntRecord(fileData2, j);
					int offset2 = offsetAndSize2[0];
					int size2 = offsetAndSize2[1];
					sceneImages[j + 1] = decodeImage(fileData2, offset2, size2);
				}
			}
		} catch (Exception e) {
		}
		// After stacking, the new resource holds no code record, so its first image is record 0.
		firstImageRecord = 0x00;// 0
		loadedIndex = ordinal;
		resetState(false);
	}

	/**
	 * 共通イメージの解放
	 */
	protected void releaseImages() {
		sceneImages = null;
		System.gc();
	}

	/**
	 * コード、マップ、フォーメーションイメージを読み込みます
	 * 
	 * @param ordinal
	 *            intTables の各表のインデックス
	 */
	protected void loadFormation(int ordinal) {
		resetState(true);
		byte[] fileData = loadArchiveEntry(intTables[5][ordinal]);

		short[] romCodeRecord = findShortRecord(fileData, 0);
		state.romCode = new byte[romCodeRecord[1]];
		System.arraycopy(fileData, romCodeRecord[0], state.romCode, 0, romCodeRecord[1]);

		short[] mapData = findShortRecord(fileData, 1);

		// The map record holds a little-endian width and height, then mapCols*mapRows bytes of
		// tiles, then the packed collision map right after them.
		mapCols = readShortLE(fileData, mapData[0]);
		mapRows = readShortLE(fileData, mapData[0] + 2);

		int mapSize = mapCols * mapRows;
		mapTiles = new byte[mapSize];
		System.arraycopy(fileData, mapData[0] + 4, mapTiles, 0, mapSize);
		// 当たり判定マップは 1 バイトに 2 タイル
		if (mapCols % 2 == 0) {
			// Half a byte per tile, rounded up per row. Example: 5 columns by 4 rows gives 3*4 =
			// 12 bytes.
			mapSize = mapCols / 2 * mapRows;
		} else {
			mapSize = (mapCols + 1) / 2 * mapRows;
		}

		this.mapData = new byte[mapSize];
		System.arraycopy(fileData, mapData[0] + 4 + mapTiles.length, this.mapData, 0, mapSize);
		// stageHasEncounters can only be true once encountersEnabled is set; chapterFlag is taken from menuFlags
		// whatever its value.
		if (encountersEnabled) {
			stageHasEncounters = menuFlags[ordinal][0];
		} else {
			stageHasEncounters = false;
		}
		chapterFlag = menuFlags[ordinal][1];

		int imageSetIndex = intTables[2][ordinal];
		// 読み込み済みと異なる場合だけフォーメーションイメージを読み込む
		if (loadedFormationSet != imageSetIndex) {
			int romImagesCount = intTables[4][imageSetIndex];

			formationImages = new Image[romImagesCount];

			byte[] commonImageData = loadArchiveEntry(21);

			// 先頭の 88 枚は共通リソースから
			int i = 0;
			// Entries 0 to 87 always come from resource 21, so romImagesCount must be at least 88.
			// The rest come from the stage file by the same record numbers, so its first 88
			// records are skipped.
			while (i < 88) {
				int[] snData = findIntRecord(commonImageData, i);
				int snOffset = snData[0];
				int snSize = snData[1];
				formationImages[i] = decodeImage(commonImageData, snOffset, snSize);
				++i;
			}

			byte[] fileData2 = loadArchiveEntry(intTables[3][imageSetIndex]);
			while (i < romImagesCount) {
				int[] snData2 = findIntRecord(fileData2, i);
				int snOffset2 = snData2[0];
				int snSize2 = snData2[1];
				formationImages[i] = decodeImage(fileData2, snOffset2, snSize2);
				++i;
			}

			loadedFormationSet = imageSetIndex;
			formationCount = romImagesCount;
		}
		resetState(false);
	}

	/**
	 * 指定座標の当たり判定値を返します。マップ外は 1、物体に当たる場合は 15。
	 */
	public byte getPlayerCollisionAt(int pointX, int pointY) {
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
					if (spriteX - 4 <= pointX && pointX <= spriteX + 4 && spriteY - 8 <= pointY && pointY <= spriteY + 2) {
						return 15;
					}
				}
			}

			if (stage == 1) {
				j = 0;
				for (count = 2; j < count; ++j) {
					int spriteX = state.spritePositions[j][0] + 8;
					int spriteY = state.spritePositions[j][1] + 24;
					if (spriteX - 4 <= pointX && pointX <= spriteX + 4 && spriteY - 8 <= pointY && pointY <= spriteY + 2) {
						return 15;
					}
				}
			}
		}

		// Out-of-map points return 1, not 0, so callers treat the edge as solid. The left limit is
		// -4, not 0, so x from -3 to -1 passes; integer division rounds those toward zero, into
		// tile column 0.
		if (pointX <= -4 || pointX >= mapCols * 16 || pointY <= 0 || pointY >= mapRows * 16) {
			return 1;
		}
		int tileX = ((pointX) / 16);
		int tileY = pointY / 16;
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
			return mapColorIndex;
		}

		// blocks
		for (j = 0; j < state.blockCount; ++j) {
			int blockX = state.blocks[j][0];
			int blockY = state.blocks[j][1];
			// Block boxes here reach 8 left but only 4 right; getCollisionAt uses 8 on both sides.
			if (blockX - 8 <= pointX && pointX <= blockX + 4 && blockY - 8 <= pointY && pointY <= blockY + 2) {
				return 15;
			}
		}

		// panels
		for (j = 0; j < state.panelCount; ++j) {

			if (state.panelStates[j] != 2) {
				if (state.panelFrames[j] != 0xFF) {
					int x1 = state.panels[j][0];
					int y1 = state.panels[j][1];
					if (x1 <= pointX && pointX <= x1 + 12 && y1 <= pointY && pointY <= y1 + 12) {
						return 15;
					}
				}
			}
			// 状態 2 のパネルは特定ステージで、playerX/playerY がパネル上にないときだけ判定
			else if (stageId == 28 || stageId == 35) {
				int pmapX1 = state.panels[j][0];
				int pmapY1 = state.panels[j][1];
				if (pmapX1 > playerX || playerX > pmapX1 + 16 || pmapY1 > playerY - 1 || playerY - 4 > pmapY1 + 16) {
					if (pmapX1 <= pointX && pointX <= pmapX1 + 12 && pmapY1 <= pointY && pointY <= pmapY1 + 12) {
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
	public byte getCollisionAt(int pointX, int pointY, int block) {
		byte mapColorIndex;

		// While flag 18 is set and flag 26 is not, the map is skipped and value 0 is used; only
		// the box at playerX/playerY can still block, and blocks and panels are never checked.
		if (state.flags[18] == 1 && state.flags[26] != 1) {
			mapColorIndex = 0;
		} else {
			if (pointX <= 0 || pointX + 8 >= mapCols * 16 || pointY <= 0 || pointY >= mapRows * 16) {
				return 1;
			}

			// Tile lookup here is offset by +8 in x and -8 in y from getPlayerCollisionAt, so the same
			// point can land in a different tile than there; the +8 is why points within 8 of the
			// right edge count as outside the map.
			int tileX = (pointX + 8) / 16;
			int tileY = (pointY - 8) / 16;
			int rowWidth = mapCols;
			if (mapCols % 2 == 1) {
				++rowWidth;
			}
			int bytesPerRow = rowWidth / 2;
			int packedIndex = tileY * bytesPerRow + tileX / 2;
			if (tileX % 2 == 1) {
				mapColorIndex = (byte) (mapData[packedIndex] & 0x0F);
			} else {
				mapColorIndex = (byte) (mapData[packedIndex] >> 4 & 0x0F);
			}
			if (mapColorIndex != 0) {
				return mapColorIndex;
			}
		}

		int x = playerX;
		int y = playerY;
		if (x - 8 <= pointX && pointX <= x + 8 && y - 8 <= pointY && pointY <= y + 8) {
			return 15;
		}
		// Same condition as above: return before blocks and panels so that only the playerX/playerY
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
				if (blockX - 8 <= pointX && pointX <= blockX + 8 && blockY - 8 <= pointY && pointY <= blockY + 2) {

					return 15;
				}
			}
		}

		// panels
		for (int j = 0; j < state.panelCount; ++j) {
			// Panels with step 255 are inactive and never block. State 2 is not checked here,
			// unlike getPlayerCollisionAt.
			if (state.panelFrames[j] == 255) {
				continue;
			}

			int panelX = state.panels[j][0];
			int panelY = state.panels[j][1];
			if (panelX <= pointX && pointX <= panelX + 12 && panelY <= pointY && pointY <= panelY + 12) {
				return 15;
			}
		}
		return mapColorIndex;
	}



	public int gameState;
	public boolean pauseFlag;
	public boolean redrawFlag;
	public boolean inputLocked;
	public int demoStep;
	public int transferState;
	// 現在表示中のソフトキーラベルの組み合わせ
	public int labelSet;
	// ソフトキーラベル更新中フラグ
	public boolean labelsUpdating;
	public String leftLabel;
	public String rightLabel;
	public int[][] encounterTable;
	public int etherMode;
	public int[][] eventTable;
	public int effectType3;

	// 種別に応じてソフトキーのラベルを設定する
	public void updateSoftLabels(int labelType) {
		int mode = 0;
		labelsUpdating = true;

		// ラベル番号を決める
		if (labelType == 0) {
			boolean b1 = menuState == -1;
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
			labelsUpdating = false;
			return;
		} else {
			labelSet = mode;
		}

		// 表示する

			if (labelType == 0) {
				if (menuState != -1) leftLabel = "\u7d42\u4e86";	// 終了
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

		labelsUpdating = false;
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
		if(getGuardState(targetId+4)!=1) {
			if(randomRange(0, 99) <  15) {
				setGuardState(targetId+4, 2);
			} else {
				setGuardState(targetId+4, 0);
			}
		}

		int skillId = chosenCommand;
		// chosenCommand values of 16 and above use the second set of damage functions with skillId -
		// 16 as the index, and always hit (hitRate 100).
		if (skillId >= 16) {
			// effectType3 is cleared here and on the other branch read from skill field 8, so it
			// always holds a value for the current attack.
			effectType3 = 0;
			hitRate = 100;
			skillId-=16;
			if (getTechniqueValue(attackerId, skillId, 0) == 0) {
				attackerAttack= calcBlitzDamage(attackerId, skillId);
				targetDef=getDefense(targetId+4);
				random1=randomRange(30, 40);
				// A target whose state is not 0 cuts random3 from 10 to 5 (or 8 on the other
				// branch), halving or trimming the final damage.
				if(getGuardState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeDamage(attackerId, skillId);
				targetDef=getEtherDefense(targetId+4);
				random1=randomRange(40, 50);
				if(getGuardState(targetId+4)!=0) random3=8; else random3=10;
			}
		} else {
			effectType3 = getSkill(attackerId, skillId, 8);  // エフェクト種別
			hitRate = calcHit(attackerId, targetId, getSkill(attackerId, skillId, 7));  // 命中率
			if (getSkill(attackerId, skillId, 0) == 0) {
				attackerAttack= calcShatterDamage(attackerId, skillId);
				targetDef=getDefense(targetId+4);
				random1=randomRange(30, 40);
				if(getGuardState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeSkillDamage(attackerId, skillId);
				targetDef=getEtherDefense(targetId+4);
				random1=randomRange(40, 50);
				if(getGuardState(targetId+4)!=0) random3=8; else random3=10;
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
			int etherEffect = rollDamageMultiplier(attackerId, targetId+4);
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
	 * The attacker's state is read at attackerId + 4 by rollDamageMultiplier, while the target's slot is
	 * used unshifted, the reverse of calcAttackDamage.
	 */
	public int calcHitDamage(int targetId, int attackerId) {
	    int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getGuardState(targetId)!=1) {
			if(randomRange(0, 99) <  15) {
				setGuardState(targetId, 2);
			} else {
				setGuardState(targetId, 0);
			}
		}

		// enemyActionId of 48 and above reads table row enemyActionId - 48 and always hits; lower values read
		// party entry enemyActionId and roll against calcHit.
		if (enemyActionId >= 48)  {
			hitRate = 100;
			int ii = enemyActionId - 48;
			if (getSystemCell(ii, 0) == 0) {
				attackerAttack=getSystemCell(ii, 4)+getStat(attackerId, 4);
				targetDef=getDefense(targetId)+getDefenseItemValue(targetId, false);
				random1=randomRange(30, 40);
				if(getGuardState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getSystemCell(ii, 4)+getStat(attackerId, 6);
				targetDef=getEtherDefense(targetId)+getDefenseItemValue(targetId, true);
				random1=randomRange(40, 50);
				if(getGuardState(targetId)!=0) random3=8; else random3=10;
			}
		} else {
			int battleMember = enemyActionId;
			hitRate = calcHit(attackerId, targetId, getPartyValue(battleMember, 5));  // 命中率
			if (getPartyValue(battleMember, 0) == 0) {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 4);
				targetDef=getDefense(targetId)+getDefenseItemValue(targetId, false);
				random1=randomRange(30, 40);
				if(getGuardState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 6);
				targetDef=getEtherDefense(targetId)+getDefenseItemValue(targetId, true);
				random1=randomRange(40, 50);
				if(getGuardState(targetId)!=0) random3=8; else random3=10;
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
			int etherEffect = rollDamageMultiplier(attackerId+4, targetId);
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
	public int calcEnemyToEnemyDamage(int targetId, int attackerId) {
        int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getGuardState(targetId+4)!=1) {
			if(randomRange(0, 99) <  15) {
				setGuardState(targetId+4, 2);
			} else {
				setGuardState(targetId+4, 0);
			}
		}

		if (enemyActionId >= 48)  {
			hitRate = 100;
			int ii = enemyActionId - 48;
			if (getSystemCell(ii, 0) == 0) {
				attackerAttack=getSystemCell(ii, 4)+getStat(attackerId, 4);
				targetDef=getDefense(targetId+4);
				random1=randomRange(30, 40);
				if(getGuardState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getSystemCell(ii, 4)+getStat(attackerId, 6);
				targetDef=getEtherDefense(targetId+4);
				random1=randomRange(40, 50);
				if(getGuardState(targetId+4)!=0) random3=8; else random3=10;
			}
		} else {
			int battleMember = enemyActionId;
			hitRate = calcHit(attackerId, targetId, getPartyValue(battleMember, 5));  // 命中率
			if (getPartyValue(battleMember, 0) == 0) {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 4);
				targetDef=getDefense(targetId+4);
				random1=randomRange(30, 40);
				if(getGuardState(targetId+4)!=0) random3=5; else random3=10;
			} else {
				attackerAttack=getPartyValue(battleMember, 4)+getStat(attackerId, 6);
				targetDef=getEtherDefense(targetId+4);
				random1=randomRange(40, 50);
				if(getGuardState(targetId+4)!=0) random3=8; else random3=10;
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
			int etherEffect = rollDamageMultiplier(attackerId+4, targetId+4);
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
	public int calcPartyToPartyDamage(int attackerId, int targetId) {
		int hitRate, attackerAttack, targetDef, random1, random3;

		// 状態の更新
		if(getGuardState(targetId)!=1) {
			if(randomRange(0, 99) <  15) {
				setGuardState(targetId, 2);
			} else {
				setGuardState(targetId, 0);
			}
		}

		int skillId = chosenCommand;
		if (skillId >= 16) {
			hitRate = 100;
			skillId-=16;
			if (getTechniqueValue(attackerId, skillId, 0) == 0) {
				attackerAttack= calcBlitzDamage(attackerId, skillId);
				targetDef=getDefense(targetId)+getDefenseItemValue(targetId, false);
				random1=randomRange(30, 40);
				if(getGuardState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeDamage(attackerId, skillId);
				targetDef=getEtherDefense(targetId)+getDefenseItemValue(targetId, true);
				random1=randomRange(40, 50);
				if(getGuardState(targetId)!=0) random3=8; else random3=10;
			}
		} else {
			hitRate = calcHit(attackerId, targetId, getSkill(attackerId, skillId, 7));  // 命中率
			if (getSkill(attackerId, skillId, 0) == 0) {
				attackerAttack= calcShatterDamage(attackerId, skillId);
				targetDef=getDefense(targetId)+getDefenseItemValue(targetId, false);
				random1=randomRange(30, 40);
				if(getGuardState(targetId)!=0) random3=5; else random3=10;
			} else {
				attackerAttack= calcGrenadeSkillDamage(attackerId, skillId);
				targetDef=getEtherDefense(targetId)+getDefenseItemValue(targetId, true);
				random1=randomRange(40, 50);
				if(getGuardState(targetId)!=0) random3=8; else random3=10;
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
			int etherEffect = rollDamageMultiplier(attackerId, targetId);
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
		for(int targetId = 0; targetId < enemyCount; targetId++) {
			if (getStat(targetId, 34) != 0) continue;
			battleData[9+targetId] = calcAttackDamage(attackerId, targetId);
		}
	}

	/**
	 * The target's physical defence (VIT): param 8 for ids 0-3, enemy stat 5 of row id - 4. The
	 * armour bonus is added separately through getDefenseItemValue.
	 */
	public int getDefense(int unitId) {
		if (unitId < 4) {
			return getUnitParam(unitId, 8);
		}
		return getStat(unitId - 4, 5);
	}

	/**
	 * The target's ether defence (EDEF): param 10 for ids 0-3, enemy stat 7 of row id - 4.
	 */
	public int getEtherDefense(int unitId) {
		if (unitId < 4) {
			return getUnitParam(unitId, 10);
		}
		return getStat(unitId - 4, 7);
	}

    public boolean refresh;
    public boolean partyFlag;
    public int logoState;
    public int[] fadeState;
    public int waveMode;
    public int waveAmplitude;
    public long lastTime;
    public int flipCounter;
    public int stackMapCount;
    public String textLabel;
    public int readCount;
    public boolean optionFlag;
    public int boostedHitChance;
    public boolean[] subFlags;
    public int pageIndex;
    public int[][] statTable;
    public int shakeTimer;
    public int launchState;
    public Texture bgTexture;
    public int tileCount;
    public int mapWidth;
    public int queueIndex;
    public PrimitiveArray fadeQuad;

    public int rollDamageMultiplier(int attackerSlot, int targetSlot)
    {
        if (attackerSlot < 4) {
            int n4 = this.chosenCommand;
            int r1;
            int r2;
            // Indices from 16 up address specialMoveParams after subtracting 16; lower indices use
            // skillParams.
            if (n4 >= 16) {
                n4 -= 16;
                r1 = getTechniqueValue(attackerSlot, n4, 1);
                r2 = getTechniqueValue(attackerSlot, n4, 2);
            } else {
                r1 = getSkill(attackerSlot, n4, 1);
                r2 = getSkill(attackerSlot, n4, 2);
            }
            int target;
            // i < 4 is the party side. A match against either of the two values read for the
            // current technique returns 2. Otherwise a roll returns 1, and anything else returns
            // 0.
            if (hasStatus(attackerSlot, 22) && cursor2[0] == 1) {
                target = getUnitParam(targetSlot, 1);
            } else {
                target = getStat(targetSlot - 4, 19);
            }
            if ((target == r1) || (target == r2)) {
                return 2;
            }
            int chance;
            // The boost overrides the area check: 80 percent, else 50 on area type 1, else 10.
            if (this.boostedHitChance != 0) {
                chance = 80;
            } else if (mapOrder[battleVariation] == 1) {
                chance = 50;
            } else {
                chance = 10;
            }
            if (randomRange(0, 99) < chance) {
                return 1;
            }
        } else {
            int n2 = enemyActionId;
            int r1;
            int r2;
            // Indices from 48 up use the extended table after subtracting 48.
            if (n2 >= 48) {
                n2 -= 48;
                r1 = getSystemCell(n2, 1);
                r2 = getSystemCell(n2, 2);
            } else {
                r1 = getPartyValue(n2, 1);
                r2 = getPartyValue(n2, 2);
            }
            int target;
            if (cursor2[0] == 0) {
                target = getStat(targetSlot - 4, 19);
            } else {
                target = getUnitParam(targetSlot, 1);
            }
            if ((target == r1) || (target == r2)) {
                return 2;
            }
            int chance;
            if (this.boostedHitChance != 0) {
                chance = 80;
            } else if (getMode() == 1) {
                chance = 50;
            } else {
                chance = 10;
            }
            if (randomRange(0, 99) < chance) {
                return 1;
            }
        }
        return 0;
    }

    public int calcGrenadeDamage(int n, int n2) {
        return this.getTechniqueValue(n, n2, 6) + this.getUnitParam(n, 9) + this.getItemValue(n, true);
    }

    public int calcBlitzDamage(int n, int n2) {
        return this.getTechniqueValue(n, n2, 6) + this.getEvasion(n) + this.getItemValue(n, false);
    }

    public int calcShatterDamage(int player, int skillIndex) {
        return getSkill(player, skillIndex, 4) + getEvasion(player) + getItemValue(player, false);
    }

    public int calcGrenadeSkillDamage(int n, int n2) {
        return this.getSkill(n, n2, 4) + this.getUnitParam(n, 9) + this.getItemValue(n, true);
    }

    public int calcPlainDamage(int n, int n2) {
        return n2 + this.getUnitParam(n, 9) + this.getItemValue(n, true);
    }

    public int calcAttackDamage(int i, int i2, int i3) {
        // Worked example: plain damage 30 and ether defence 10 give 20. With a roll of 45, 20 * 45 *
        // 10 = 9000, and 9000 / 100 = 90. A negative difference is clamped to 0 before dividing.
        int i4 = ((calcPlainDamage(i, i3) - getEtherDefense(i2)) * randomRange(40, 50)) * 10;
        if (i4 < 0) {
            i4 = 0;
        }
        i3 = i4 / 100;
        // Integer maths truncates at each step: 90 with status 10 gives 67. Then status 11 gives
        // 83, and attacker status 12 doubles the result to 166. The order of these steps changes
        // the rounding.
        if (hasStatus(i2, 10)) {
            i3 = (i3 * 75) / 100;
        }
        if (hasStatus(i2, 11)) {
            i3 = (i3 * 125) / 100;
        }
        if (hasStatus(i, 12)) {
            i3 *= 2;
        }
        return i3;
    }
    
    public void tickVibration() {
        // vibrationState[0] marks the vibrator as active and vibrationState[1] counts the frames
        // left. Each tick while active uses one frame and turns the vibrator off at zero.
        if (vibrationState[0] == 1) {
            vibrationState[1]--;
            if (vibrationState[1] <= 0) {
                this.stopVibration();
            }
        }
    }
    
    public void startVibration(int vibrationFrames) {
        // With vibration off (setting 1 == 0), the vibrator is never turned on and the state is cleared.
        if (getSetting(1) == 0) {
            vibrationState[0] = 0;
            vibrationState[1] = 0;
            return;
        }
        vibrationState[0] = 1;
        vibrationState[1] = vibrationFrames;
        PhoneSystem.setAttribute(1, 1);
    }
    
    public void stopVibration() {
        try {
            PhoneSystem.setAttribute(1, 0);
            vibrationState[0] = 0;
            vibrationState[1] = 0;
        } catch (Exception e) {
            vibrationState[0] = 1;
            vibrationState[1] = 0;
        }
    }
    
    public void setBacklight(boolean b) {
        if (b) {
            PhoneSystem.setAttribute(0, 1);
            return;
        }
        PhoneSystem.setAttribute(0, 0);
    }
    
    public void initPrimitives() {
        fadeState = new int[4];
        // fadeState[0] = state (0=idle, 1=starting, 2=fading, 3=held)
        // fadeState[1] = fade type
        // fadeState[2] = fade level (0-255)
        // fadeState[3] = step per frame
        fadeState[0] = 0;
        fadeState[1] = 0;
        fadeState[2] = 0;
        fadeState[3] = 16;
        fadeQuad = new PrimitiveArray(4, 1024, 1);
        // The quad's vertex array holds x, y, z per corner (stride 3), so indices 2, 5, 8 and 11
        // are the z values left unset. The corners sit at plus or minus 1024, which spans the
        // whole screen once drawFadeAndOverlays centres it.
        primitiveArray = new PrimitiveArray(5, 12288, 128);
        fadeQuad.getVertexArray()[0] = -1024;
        fadeQuad.getVertexArray()[1] = -1024;
        fadeQuad.getVertexArray()[3] = 1024;
        fadeQuad.getVertexArray()[4] = -1024;
        fadeQuad.getVertexArray()[6] = 1024;
        fadeQuad.getVertexArray()[7] = 1024;
        fadeQuad.getVertexArray()[9] = -1024;
        fadeQuad.getVertexArray()[10] = 1024;
    }

    public void startFade(int fadeCode) {
        this.setFadeState(fadeCode, 16);
    }

    /**
     * Codes 2, 5 and 9 jump straight to the held state (3) at full level with types 1, 4 and 7, so
     * no ramp is shown. Code 6 clears to idle. Any other code starts a ramp of that type from
     * level 0.
     */
    public void setFadeState(int fadeCode, int fadeStep) {
        if (fadeCode == 2) {
            fadeState[0] = 3;
            fadeState[1] = 1;
            fadeState[2] = 255;
            fadeState[3] = fadeStep;
        } else if (fadeCode == 5) {
            fadeState[0] = 3;
            fadeState[1] = 4;
            fadeState[2] = 255;
            fadeState[3] = fadeStep;
        } else if (fadeCode == 9) {
            fadeState[0] = 3;
            fadeState[1] = 7;
            fadeState[2] = 255;
            fadeState[3] = fadeStep;
        } else if (fadeCode == 6) {
            fadeState[0] = 0;
            fadeState[1] = 0;
            fadeState[2] = 0;
            fadeState[3] = fadeStep;
        } else {
            fadeState[0] = 1;
            fadeState[1] = fadeCode;
            fadeState[2] = 0;
            fadeState[3] = fadeStep;
        }
    }
    
    /**
     * Fade state machine, stepped once per frame: 1 (starting) becomes 2 with level 0; 2 adds the
     * step each frame. With step 16 the level goes 0, 16, ... 256, so it reaches 255 on the 16th
     * frame. Types 1, 4 and 7 then stay held at exactly 255; every other type ends and returns to
     * idle.
     */
    public void updateFade() {
        if (fadeState[0] == 1) {
            fadeState[0] = 2;
            fadeState[2] = 0;
            this.running = true;
        } else if (fadeState[0] == 2) {
            fadeState[2] += fadeState[3];
            // The level can pass 255 (for example 256). It is clamped only for held types; ended
            // fades drop to idle, and idle is never drawn.
            if (fadeState[2] >= 255) {
                if ((fadeState[1] == 1) || (fadeState[1] == 4) || (fadeState[1] == 7)) {
                    fadeState[0] = 3;
                    fadeState[2] = 255;
                } else {
                    fadeState[0] = 0;
                }
            }
            this.running = true;
        }
    }
    
    public void drawFadeAndOverlays(Graphics g) {
        try {
            g3d = (Graphics3D) g;
        } catch (Exception e) {
            return;
        }
        int i = 0;
        if (fadeState[0] == 2 || fadeState[0] == 3) {
            if (fadeState[1] == 0 || fadeState[1] == 3 || fadeState[1] == 8) {
                // Types 0, 3 and 8 invert the level, so they go from full to none while the others
                // go from none to full. The same fadeState[2] drives both directions.
                i = 255 - fadeState[2];
            } else {
                i = fadeState[2];
            }
            g3d.setScreenCenter(this.getWidth()/2, this.getHeight()/2);
            g3d.enableSemiTransparent(true);
            // Packs the level into equal R, G and B bytes: level 128 gives 0x808080.
            fadeQuad.getColorArray()[0] = (i << 16) | (i << 8) | i;
            if (fadeState[1] == 0 || fadeState[1] == 1) {
                g3d.renderPrimitives(this.fadeQuad, 96);
            } else if (fadeState[1] == 3 || fadeState[1] == 4) {
                g3d.renderPrimitives(this.fadeQuad, 64);
            } else if (fadeState[1] == 8 || fadeState[1] == 7) {
                if (fadeState[0] == 3) {
                    // Types 7 and 8, once held, cover the 240x240 area with solid red, not the
                    // quad. While ramping they tint the quad red only.
                    this.setColorRgb(g, 255 << 16);
                    this.fillRectOffset(g, 0, 0, 240, 240);
                } else {
                    fadeQuad.getColorArray()[0] = (i << 16) | (0 << 8) | (0);
                    g3d.renderPrimitives(this.fadeQuad, 64);
                }
            }
            g3d.flush();
        }
        // Only one overlay is drawn per frame. In stage 11 with flag 31 set, the method returns
        // right after the overlay.
        if ((this.stage == 9) && (this.state.flags[38] == 1)) {
            this.drawScreenMask(g);
            drawMessageBox(g);
        } else if ((this.sceneNumber != 6) && (this.stage == 11) && (this.state.flags[31] == 1)) {
            this.drawScreenMask(g);
            return;
        } else if ((this.sceneNumber == 6) && (this.stage != 9) && (this.state.flags[79] == 1)) {
            this.drawImageAligned(g, sceneImages[0], 0, this.state.sceneY, 0);
            drawSceneText(g);
        }
    }
    
    public int getFadeStatus() {
        if (fadeState[0] == 3) {
            return 3;
        }
        if (fadeState[0] != 0) {
            return 2;
        }
        return 0;
    }

    public int getFadeType() {
        // When idle this returns 6, the same code that setFadeState treats as a clear. Otherwise
        // it returns the current fade type.
        if (this.getFadeStatus() == 0) {
            return 6;
        }
        return fadeState[1];
    }
    
    public void shakeScreen() {
        // Mode 1 shakes both axes by 0 to 3 pixels and mode 2 shakes x only. Any other non-zero
        // mode keeps the last offsets but still requests a redraw.
        if (this.shakeMode == 0) {
            return;
        } else if (this.shakeMode == 1) {
            this.shakeX = randomRange(0, 3);
            this.shakeY = randomRange(0, 3);
        } else if (this.shakeMode == 2) {
            this.shakeX = randomRange(0, 3);
            this.shakeY = 0;
        }
        this.running = true;
        this.refresh = true;
    }

    public synchronized void drawAtCamera(Graphics g, int x, int y) {
        int index = 0;
        // Splits the pixel scroll into a tile index and an offset within the tile. x = 37 gives
        // tile 2, offset 5, and 16 columns. x = 32 gives offset 0, and one column fewer is drawn
        // because no partial tile shows.
        int tileX = x / 16;
        int tileY = y / 16;
        int x3 = x % 16;
        int y2 = y % 16;
        int i = x3 == 0 ? 15 : 16;
        int i2 = y2 == 0 ? 15 : 16;
        this.setColorRgb(g, 0 << 16 | 0 << 8);
        g.fillRect(0, 0, 240, 240);
        try {
            this.g3d = (Graphics3D) g;
        } catch (Exception e) {
            return;
        }
        this.g3d.setScreenCenter(0, 0);
        this.g3d.setPrimitiveTextureArray(this.bgTexture);
        this.g3d.setPrimitiveTexture(0);
        this.g3d.enableSemiTransparent(true);
        for (int i3 = 0; i3 < i2; i3++) {
            for (int index2 = 0; index2 < i; index2++) {
                if (tileX + index2 < this.mapWidth && tileY + i3 < this.mapRows) {
                    // Adding 256 and masking turns the signed Java byte into a tile id from 0 to
                    // 255. Ids at or above tileCount are skipped and draw nothing.
                    int tileId = (this.mapTiles[((tileY + i3)*this.mapWidth)+(tileX+index2)]+256) & 255;
                    if (tileId < this.tileCount) {
                        // The atlas has 15 tiles per row on a 17-pixel pitch (16 pixels plus a
                        // 1-pixel gap). Tile 20 is column 5, row 1, so u runs from 85 to 101 and v
                        // from 17 to 33.
                        int atlasColumn = tileId % 15;
                        int atlasRow = tileId / 15;
                        // Adding 8 places the sprite's centre in the middle of the 16-pixel cell.
                        // The shake offsets move every tile alike.
                        int i8 = (((index2 * 16) - x3) + 8) + this.shakeX;
                        int i9 = (((i3 * 16) - y2) + 8) + this.shakeY;
                        if (0 <= i8 + 16 && 0 <= i9 + 16 && i8 <= x + 256 && i9 <= y + 256) {
                            // Each sprite takes 3 vertex slots and 8 point-sprite slots, both
                            // indexed by the batch counter, so both arrays must advance together.
                            this.primitiveArray.getVertexArray()[0 + (index * 3)] = i8;
                            this.primitiveArray.getVertexArray()[1 + (index * 3)] = i9;
                            this.primitiveArray.getVertexArray()[2 + (index * 3)] = 0;
                            this.primitiveArray.getPointSpriteArray()[0 + (index * 8)] = 16;
                            this.primitiveArray.getPointSpriteArray()[1 + (index * 8)] = 16;
                            this.primitiveArray.getPointSpriteArray()[2 + (index * 8)] = 0;
                            this.primitiveArray.getPointSpriteArray()[3 + (index * 8)] = atlasColumn * 17;
                            this.primitiveArray.getPointSpriteArray()[4 + (index * 8)] = atlasRow * 17;
                            this.primitiveArray.getPointSpriteArray()[5 + (index * 8)] = (atlasColumn * 17) + 16;
                            this.primitiveArray.getPointSpriteArray()[6 + (index * 8)] = (atlasRow * 17) + 16;
                            this.primitiveArray.getPointSpriteArray()[7 + (index * 8)] = 1;
                            index++;
                        }
                    }
                }
            }
            // Render the upper half of the rows as a separate batch
            if (i3 == (i2 / 2) - 1 && index > 0) {
                try {
                    this.g3d.renderPrimitives(this.primitiveArray, 0, index, 0);
                    index = 0;
                } catch (IllegalArgumentException e) {
                    return;
                }
            }
        }
        // Draws whatever is left of the lower rows. A render error abandons the frame without a
        // flush.
        if (index > 0) {
            try {
                this.g3d.renderPrimitives(this.primitiveArray, 0, index, 0);
            } catch (IllegalArgumentException e2) {
                return;
            }
        }
        try {
            this.g3d.flush();
        } catch (Exception e3) {
        }
    }
    
    public void drawPrimitiveLayer(Graphics g) {
        for (int i = 0; i < this.state.recordCount; i++) {
            int recordScreenX = this.state.recordCoords[i][0] - this.cameraX;
            int recordScreenY = this.state.recordCoords[i][1] - this.cameraY;
            if (recordScreenX >= -16 && recordScreenX + 16 <= 256 && recordScreenY >= -16 && recordScreenY + 16 <= 256) {
                switch (this.state.recordIds[i]) {
                case 0:
                    this.drawImageAligned(g, this.formationImages[81], recordScreenX, recordScreenY, 0);
                    break;
                case 3:
                    this.drawImageAligned(g, this.formationImages[84], recordScreenX, recordScreenY, 0);
                    break;
                case 4:
                    if (this.stageId == 0 || this.stageId == 7) {
                        this.drawImageAligned(g, this.formationImages[85], recordScreenX, recordScreenY, 0);
                        break;
                    }
                    break;
                case 5:
                    if (this.stageId == 0 || this.stageId == 7) {
                        this.drawImageAligned(g, this.formationImages[86], recordScreenX, recordScreenY, 0);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public void drawPartyStatus2(Graphics g) {
        int cursorX = this.playerX - this.cameraX;
        int cursorY = (this.playerY - this.cameraY) - 24;
        // When the marker would fall above the screen it is moved down 32 pixels. Case 0 moves it
        // a further 8 pixels when it is still near the top.
        if (cursorY <= 0) {
            cursorY += 32;
        }

        switch (this.lostPower) {
        case 0:
            if ((cursorY - 32) <= 0) {
                cursorY += 8;
            }
            this.drawImageAligned(g, this.armorImages[44], cursorX - 8, cursorY - 16, 0);
            break;
        case 3:
            this.drawNumber(g, 10, cursorX - 3, cursorY - 8, 1, 1, false, 2);
            break;
        case 4:
            this.drawNumber(g, 30, cursorX, cursorY - 8, 1, 1, false, 2);
            break;
        case 5:
            this.drawNumber(g, 60, cursorX, cursorY - 8, 1, 1, false, 2);
            break;
        }
    }

    public void startWave() {
        running = true;
        if (this.backBuffer != null) {
            setFontSize(backGraphics, 0);
            backGraphics.setClip(0, 0, 240, 240);
            renderScreen(this.backGraphics, false);
        }
        waveMode = 1;
        waveAmplitude = 0;
        if (waveKind == 2) {
            waveAmplitude = 100;
        }
    }
    
    public void clearWave() {
        waveMode = 0;
        waveAmplitude = 0;
        System.gc();
    }
    
    public void drawWave(Graphics g) {
        if (waveMode == 0) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        try {
            for (int i = 0; i < 240; i++) {
                // Uses the j3d fixed-point sine, scaled by 4096, so each row shifts by up to
                // waveAmplitude pixels. Each row's phase steps by 64 units per row and per turn.
                int sine = com.nttdocomo.opt.ui.j3d.Math.sin(((this.tickCount + i) * 4) * 16) * waveAmplitude / 4096;
                drawImageRegion(g, backBuffer, 0, i, 240, 1, 0, sine, i, 0);
            }
        } catch (Exception e) {
            waveMode = 0;
        }
    }
    
    public void beginTransition() {
        transitionPhase = 1;
        flipCounter = 0;
    }
    
    public void resetTransition() {
        transitionPhase = 0;
        flipCounter = 0;
        for (int i = 0; i < 4; i++) {
            bannerRect[i] = 0;
        }
    }
    
    public void setBannerRect(int row) {
        bannerRect[0] = 0;
        bannerRect[1] = row * 16;
        bannerRect[2] = 240;
        bannerRect[3] = 48;  // 240/5 == 48
    }
    
    public void setSpriteRect(int col, int row) {
        bannerRect[0] = col * 16;
        bannerRect[1] = row * 16;
        bannerRect[2] = 48;
        bannerRect[3] = 48;
    }
    
    public void beginClose() {
        if (transitionPhase == 0) {
            return;
        }
        this.transitionPhase = 3;
    }
    
    public void updateTransition() {
        if (transitionPhase == 0) {
            return;
        }
        // State 1 opens flipCounter from 0 to 32 and then holds at 2. State 3 closes it back to 0
        // and then goes idle. beginClose only acts while a transition is active.
        if (transitionPhase == 1) {
            this.flipCounter++;
            if (flipCounter >= 32) {
                flipCounter = 32;
                transitionPhase = 2;
                return;
            }
        } else if (transitionPhase == 3) {
            this.flipCounter--;
            if (flipCounter <= 0) {
                running = true;
                refresh = true;
                flipCounter = 0;
                transitionPhase = 0;
                System.gc();
            }
        }
    }
    
    public void drawBanner(Graphics g) {
        if (transitionPhase == 0) {
            return;
        }
        if (backBuffer == null) {
            return;
        }
        int x = bannerRect[0] - cameraX;
        int y = bannerRect[1] - cameraY;
        int width = bannerRect[2];
        int height = bannerRect[3];
        running = true;
        refresh = true;
        redraw = true;
        try {
            // The clip is widened by 16 pixels on each side so shifted rows are not cut at the
            // rectangle's edge. It is always restored to the full 240x240, even after an error.
            g.setClip(x - 16, y, width + 32, height);
            // The distortion tapers from 0 at the edges to flipCounter at the middle row. With
            // height 48, row 12 gives 16 and row 24 gives 32 when fully open.
            for (int i = 0; i < height; i++) {
                int flip;
                if (i <= height/2) {
                    flip = (flipCounter * (100 * i / (height/2))) / 100;
                } else {
                    flip = (flipCounter * (100 * (height - i) / (height/2))) / 100;
                }
                int sine = com.nttdocomo.opt.ui.j3d.Math.sin(((i * 4) + tickCount) * 64) * flip / 4096;
                drawImageRegion(g, backBuffer, 0 + x, i + y, width, 1, 0, x + sine, y + i, 0);
            }
            g.setClip(0, 0, 240, 240);
        } catch (Exception e) {
            g.setClip(0, 0, 240, 240);
            transitionPhase = 0;
            return;
        }
    }



  public String messageText;
  public String titleText;
  public int[] moveParams;
  public int[][] codePositions;
  public int codeFrame; //0 = code animation off, otherwise its current frame
  public int[] map4;
  public String[] messages;
  public boolean[] stateFlags;

  public void drawEffect(Graphics g) {
    if ( effectType == 0 )
      return;
    int i = actionArray[0] - cameraX;
    int j = actionArray[1] - cameraY;
    int k = actionArray[2] - cameraX;
    int l = actionArray[3] - cameraY;
    if ( effectType == 1 ) {
      setColorRgb(g, 0xff0000);
      drawLineOffset(g, i - 1, j, k - 1, l);
      drawLineOffset(g, i + 1, j, k + 1, l);
      setColorRgb(g, 0xffff00);
      drawLineOffset(g, i, j, k, l);
      return;
    }
    if ( effectType == 2 ) {
      setColorRgb(g, 0xffffff);
      int i1 = actionArray[2] + randomRange(-2, 2);
      // The random jitter can push the diameter below zero, so it is clamped before drawing.
      if ( i1 < 0 )
        i1 = 0;
      fillArcOffset(g, i - i1 / 2, j - i1 / 2, i1, i1, 0, 360);
      for ( int j1 = 0; j1 < 20; j1++ )
        if ( grenadeTable[j1][0] != 0 && grenadeTable[j1][1] != 0 && grenadeTable[j1][3] != 0 )
          fillArcOffset(g, i + grenadeTable[j1][0], j + grenadeTable[j1][1], 2, 2, 0, 360);
    }
  }

  public void updateEffect() {
    if ( effectType == 0 )
      return;
    running = true;
    battleFlag = true;
    if ( effectType == 1 ) {
      moveParams[4]++;
      int i = actionArray[0];
      int j = actionArray[1];
      int k;
      int l;
      // The segment grows by one step per update for four updates; on update 5 it jumps to the
      // stored target, and on update 6 the effect ends.
      if ( moveParams[4] >= 5 ) {
        k = moveParams[0];
        l = moveParams[1];
        if ( moveParams[4] >= 6 )
          effectType = 0;
      } else {
        k = i + moveParams[2] * moveParams[4];
        l = j + moveParams[3] * moveParams[4];
      }
      actionArray[2] = k;
      actionArray[3] = l;
      return;
    }
    if ( effectType == 2 ) {
      boolean flag = false;
      int i1 = 0;
      // Slots with x and y both 0 count as free; a particle whose computed offset rounds to 0 on
      // either axis is neither moved nor drawn.
      for ( i1 = 0; i1 < 20; i1++ )
        if ( grenadeTable[i1][0] == 0 && grenadeTable[i1][1] == 0 && !flag ) {
          //spawn at most one new particle per update
          grenadeTable[i1][2] = randomRange(0, 359);
          grenadeTable[i1][3] = 24;
          // The angle in degrees times 11 gives the argument for the j3d cos and sin, whose
          // results are scaled by 4096; radius 24 at angle 0 gives x = 24.
          grenadeTable[i1][0] = com.nttdocomo.opt.ui.j3d.Math.cos(grenadeTable[i1][2] * 11) * grenadeTable[i1][3] / 4096;
          grenadeTable[i1][1] = com.nttdocomo.opt.ui.j3d.Math.sin(grenadeTable[i1][2] * 11) * grenadeTable[i1][3] / 4096;
          flag = true;
        } else if ( grenadeTable[i1][0] != 0 && grenadeTable[i1][1] != 0 && grenadeTable[i1][3] != 0 ) {
          grenadeTable[i1][0] = com.nttdocomo.opt.ui.j3d.Math.cos(grenadeTable[i1][2] * 11) * grenadeTable[i1][3] / 4096;
          grenadeTable[i1][1] = com.nttdocomo.opt.ui.j3d.Math.sin(grenadeTable[i1][2] * 11) * grenadeTable[i1][3] / 4096;
          // Each particle shrinks its radius by one per update and its slot is cleared once the
          // radius reaches 0.
          grenadeTable[i1][3]--;
          if ( grenadeTable[i1][3] <= 0 ) {
            grenadeTable[i1][0] = 0;
            grenadeTable[i1][1] = 0;
            grenadeTable[i1][2] = 0;
            grenadeTable[i1][3] = 0;
          }
        }

      // After setup, actionArray[2] holds the flash diameter; it grows by one per update up to a
      // cap of 16.
      actionArray[2]++;
      if ( actionArray[2] >= 16 )
        actionArray[2] = 16;
    }
  }

  public void drawCodes(Graphics g) {
    if ( codeFrame == 0 )
      return;
    // On frame 1 only code 0 is drawn, because the others still sit at their start positions.
    if ( codeFrame == 1 ) {
      int i = codePositions[0][0];
      int j = codePositions[0][1];
      drawImageAligned(g, formationImages[87], i, j, 0);
    } else if ( codeFrame <= 5 ) {
      for ( int k = 0; k < 6; k++ ) {
        int i1 = codePositions[k][0];
        int k1 = codePositions[k][1];
        drawImageAligned(g, formationImages[87], i1, k1, 0);
      }

    }
    if ( codeFrame > 4 && codeFrame <= 8 ) {
      for ( int l = 6; l < 10; l++ ) {
        int j1 = codePositions[l][0];
        int l1 = codePositions[l][1];
        drawImageAligned(g, formationImages[87], j1, l1, 0);
      }

    }
  }

  public void animateCodes() {
    if ( codeFrame == 0 )
      return;
    // Each step is based on a 32-pixel unit divided by 8, so i and j are both 4; codes move 8, 4
    // or 2 pixels per axis.
    int i = 32 / 8;
    int j = 32 / 8;
    running = true;
    battleFlag = true;
    // Codes 0 to 5 move on frames 2 to 5 and codes 6 to 9 on frames 5 to 8, so both groups move on
    // frame 5.
    if ( codeFrame > 1 && codeFrame <= 5 ) {
      codePositions[0][0] -= i * 2;
      codePositions[0][1] -= j / 2;
      codePositions[1][0] -= i * 1;
      codePositions[1][1] -= j * 1;
      codePositions[2][0] -= i / 2;
      codePositions[2][1] -= j * 2;
      codePositions[3][0] += i / 2;
      codePositions[3][1] -= j * 2;
      codePositions[4][0] += i * 1;
      codePositions[4][1] -= j * 1;
      codePositions[5][0] += i * 2;
      codePositions[5][1] -= j / 2;
    }
    if ( codeFrame > 4 && codeFrame <= 8 ) {
      codePositions[6][0] -= i * 2;
      codePositions[6][1] -= j * 1;
      codePositions[7][0] -= i * 1;
      codePositions[7][1] -= j * 2;
      codePositions[8][0] += i * 1;
      codePositions[8][1] -= j * 2;
      codePositions[9][0] += i * 2;
      codePositions[9][1] -= j * 1;
    }
    // After frame 8 the counter returns to 0, which turns the animation off.
    codeFrame++;
    if ( codeFrame > 8 )
      codeFrame = 0;
  }

  public boolean isDownloadComplete() {
    // Scratchpad int 16 counts stored chunks; four or more means every chunk is present.
    if ( readScratchInt(16) < 4 )
      return false;
    return true;
  }

  //Downloads one data chunk and stores it in the scratchpad; returns 0 on success, an error code otherwise.
  public int downloadChunk(int chunk) {
    HttpConnection h = null;
    byte abyte0[] = null;
    // Chunks are stored back to back in scratchpad 0, each slot 102400 bytes wide starting at
    // offset 1542; chunk 2 lands at 1542 + 204800 = 206342.
    int sp = 1542 + 102400 * chunk;
    String s = CacheLauncherApp.sourceUrl + CacheLauncherApp.extraData + "xenosagapp" + 4 + "_" + CacheLauncherApp.cacheName + "_0" + chunk + ".dat" + "?uid=NULLGWDOCOMO";
    // Only chunk 3 has a shorter expected length; every other chunk must arrive as exactly 102400
    // bytes or the result is 3.
    int k = chunk != 3 ? 102400 : 47244;
    ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream(5120);
    int i1 = 0;
    byte abyte1[] = new byte[32];
    int ret;
    try {
      h = (HttpConnection) Connector.open(s, 1, true);
      try {
        h.setRequestMethod("GET");
        h.connect();
        int httpStatus = h.getResponseCode();
        if ( httpStatus < 200 || 300 <= httpStatus )
          throw new Exception("response error:" + httpStatus);
        InputStream inputstream = h.openInputStream();
        try {
          int reqCnt;
          while ( (reqCnt = inputstream.read(abyte1)) >= 0 ) {
            byteoutputstream.write(abyte1, 0, reqCnt);
            i1 += reqCnt;
          }
          inputstream.close();
          byteoutputstream.close();
          abyte0 = byteoutputstream.toByteArray();
          // A body of any other length is rejected before anything touches the scratchpad, so a
          // partial transfer never overwrites stored data.
          if ( i1 == k ) {
            int first = abyte0[0];
            if ( first < 0 )
              first += 256;
            int last = abyte0[i1 - 1];
            if ( last < 0 )
              last += 256;
            ret = 0;
          } else {
            ret = 3;
          }
        } catch ( Exception exception ) {
          try { inputstream.close(); } catch ( Exception exception2 ) { }
          ret = 4;
        }
      } catch ( Exception exception ) {
        ret = 6;
      }
    } catch ( Exception exception ) {
      ret = 7;
    } finally {
      if ( h != null ) {
        try { h.close(); } catch ( Exception exception ) { }
      }
    }
    // The scratchpad is written only after a full, correctly sized body was read; a failed write
    // returns -1 rather than one of the download codes.
    if ( ret == 0 ) {
      OutputStream outputstream = null;
      try {
        outputstream = Connector.openOutputStream("scratchpad:///0;pos=" + sp);
        outputstream.write(abyte0, 0, abyte0.length);
        outputstream.close();
      } catch ( Exception exception1 ) {
        if ( outputstream != null ) {
          try { outputstream.close(); } catch ( Exception exception2 ) { }
        }
        return -1;
      }
    }
    return ret;
  }

  public void runStateMachine() {
    switch ( getSubState() ) {
    case 0:
      resetBattleData();
      resetReadFlags();
      dirty = true;
      setSubState(1);
      running = true;
      break;
    case 1:
      if ( isDownloadComplete() ) {
        running = true;
        battleState[3] = 0;
        battleState[4] = 229;
        battleState[5] = 0;
        setSubState(9);
      } else {
        running = true;
        battleState[0] = 0;
        battleState[1] = readScratchInt(16); //chunks already downloaded
        battleState[2] = 4; //chunks in total
        forceSubState(2);
      }
      break;
    case 2:
      if ( battleState[0] == 0 )
        battleState[0] = 1;
      if ( battleState[0] == 1 ) {
        int i = downloadChunk(battleState[1]);
        if ( i == 0 ) {
          battleState[1]++;
          // The count is saved after each chunk, so an interrupted download resumes at the next
          // missing chunk instead of restarting.
          writeScratchInt(16, battleState[1]);
          if ( battleState[1] >= battleState[2] )
            battleState[0] = 2;
        } else if ( i == 2 ) {
          updateSoftLabels(4);
          setSubState(4);
        } else {
          updateSoftLabels(8);
          setSubState(3);
        }
      }
      if ( battleState[0] == 2 ) {
        resetBattleData();
        battleState[3] = 0;
        battleState[4] = 229;
        battleState[5] = 0;
        setSubState(9);
      }
      running = true;
      break;
    case 3:
      if ( readFlags[1] ) {
        resetReadFlags();
        updateSoftLabels(4);
        forceSubState(2);
      }
      break;
    case 4:
      break;
    case 9:
      //battleState[5] selects the resource group being loaded, battleState[1] the entry within it
      if ( battleState[0] == 0 ) {
        resetState(true);
        battleState[0] = 1;
        battleState[1] = 0;
        // Group 3 builds its texture from loadArchiveEntry(0) and never reads rawData, so the buffer
        // from group 2 is left as it is.
        if ( battleState[5] != 3 ) {
          rawData = null;
          System.gc();
        }
        if ( battleState[5] == 0 ) {
          rawData = loadArchiveEntry(36);
          battleState[2] = 99;
        } else if ( battleState[5] == 1 ) {
          rawData = loadArchiveEntry(9);
          battleState[2] = 28;
        } else if ( battleState[5] == 2 ) {
          rawData = loadArchiveEntry(1);
          battleState[2] = 64;
        } else if ( battleState[5] == 3 )
          battleState[2] = 1;
        else if ( battleState[5] == 4 ) {
          rawData = loadArchiveEntry(54);
          battleState[2] = 17;
        } else if ( battleState[5] == 5 ) {
          rawData = loadArchiveEntry(55);
          battleState[2] = 6;
        } else {
          // Groups 6 to 19 each hold one sound effect read from resources 40 to 53; group 6 uses
          // 40 and group 19 uses 53.
          rawData = loadArchiveEntry(40 + battleState[5] - 6);
          battleState[2] = 1;
        }
      }
      if ( battleState[0] == 1 ) {
        int j = battleState[1];
        int ai[];
        // Group 5 shares its record numbering with group 4, so its entries start at record 17 and
        // fill sounds[17] to sounds[22].
        if ( battleState[5] < 5 )
          ai = findIntRecord(rawData, j);
        else if ( battleState[5] == 5 )
          ai = findIntRecord(rawData, j + 17);
        else
          ai = findIntRecord(rawData, 0);
        int l = ai[0];
        int j1 = ai[1];
        if ( battleState[5] == 0 )
          boostImages[j] = decodeImage(rawData, l, j1);
        else if ( battleState[5] == 1 )
          actionImages[j] = decodeImage(rawData, l, j1);
        else if ( battleState[5] == 2 )
          armorImages[j] = decodeImage(rawData, l, j1);
        else if ( battleState[5] == 3 ) {
          bgTexture = new Texture(loadArchiveEntry(0), false);
        } else if ( battleState[5] == 4 ) {
          byte abyte0[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte0, 0, ai[1]);
          try {
            sounds[j] = loadSound(rawData, l, j1);
          } catch ( Exception exception1 ) { }
        } else if ( battleState[5] == 5 ) {
          byte abyte1[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte1, 0, ai[1]);
          try {
            sounds[j + 17] = loadSound(rawData, l, j1);
          } catch ( Exception exception3 ) { }
        } else {
          byte abyte2[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte2, 0, ai[1]);
          try {
            soundEffects[battleState[5] - 6] = loadSound(rawData, l, j1);
          } catch ( Exception exception5 ) { }
        }
        // battleState[3] counts every entry loaded across all groups; on completion it is set to
        // battleState[4], which is 229.
        battleState[3]++;
        battleState[1]++;
        if ( battleState[1] >= battleState[2] ) {
          battleState[0] = 0;
          battleState[5]++;
          // Only after the last group is the raw buffer released and the state machine moved on to
          // 10.
          if ( battleState[5] >= 20 ) { // groups 0 to 19
            rawData = null;
            System.gc();
            resetState(false);
            battleState[3] = battleState[4];
            setSubState(10);
          }
        }
      }

      break;
    case 10:
      // frameWait receives CacheLauncherApp.frameWait here, so the field always holds that value on
      // entering state 11.
      frameWait = CacheLauncherApp.frameWait;
      resetBattleData();
      setSubState(11);
      break;
    case 11:
      dirty = false;
      setState(12);
      break;
    }
  }

  public void drawPlayer(Graphics g) {
    int k = playerX - cameraX;
    int l = playerY - cameraY;
    // The player is drawn only within the visible window, with a 16-pixel margin on the left for
    // the sprite's 8-pixel offset.
    if ( -16 < k && k < 272 && 0 < l && l < 276 ) {
      if ( (playerFrame & 0x8000) != 0 ) { //bit 15 set: draw through drawImageRegion
        // Bit 15 is masked off before it is added to stageId, so the flag never changes the image
        // index.
        drawImageRegion(g, formationImages[stageId + (playerFrame & ~0x8000)], 0, 0, 16, 24, 1, k - 8, l - 24, 0);
      } else {
        drawImageAligned(g, formationImages[stageId + playerFrame], k - 8, l - 24, 0);
      }
    }
  }

  public void drawMapObjects(Graphics g, boolean flag) {
    int i = playerX - cameraX;
    int j = playerY - cameraY;
    for ( int k = 0; k < state.blockCount; k++ ) {
      boolean flag1 = false;
      int l = state.blocks[k][0] - cameraX;
      int i1 = state.blocks[k][1] - cameraY;
      // Links of 65534 in column 0 or 65535 in column 1 mark blocks that are skipped; off-screen
      // blocks are skipped as well.
      if ( state.blockFrames[k][0] == 65534 || state.blockFrames[k][1] == 65535 || -16 >= l || l >= 272 || 0 >= i1 || i1 >= 296 )
        continue;
      //flag false: objects up to the player's row, flag true: objects below it
      if ( !flag ) {
        if ( i1 <= j )
          flag1 = true;
      } else if ( i1 > j )
        flag1 = true;
      if ( flag1 == true ) {
        // With bit 15 set, the whole image is drawn through drawImageRegion with argument 1
        // instead of drawImageAligned.
        if ( (state.blockFrames[k][1] & 0x8000) != 0 ) {
          int j1 = state.blockFrames[k][1] & ~0x8000;
          int k1 = formationImages[j1].getWidth();
          int l1 = formationImages[j1].getHeight();
          drawImageRegion(g, formationImages[j1], 0, 0, k1, l1, 1, l - 8, i1 - 24, 0);
        } else {
          drawImageAligned(g, formationImages[state.blockFrames[k][1]], l - 8, i1 - 24, 0);
        }
      }
    }
  }

	/** Effect type 3: particles move upward */
	static final int EFFECT_UP_RAIN = 3;
	/** Effect type 4: particles move downward */
	static final int EFFECT_DOWN_RAIN = 4;
	/** Active effect type (0: none, 1 to 4) */
	public int						effectType2;
	/** Images used in place of formationImages while getState() is 9 */
	/** Camera X (scroll) */
	/** Camera Y (scroll) */
	/** Cursor X in map coordinates */
	/** Cursor Y in map coordinates */
	/** Sprite image table */
	/**
	 * Particle table of the active effect.
	 * [slot][0: X, 1: Y, 2: value that depends on the effect, 3: remaining frames]
	 */
	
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
		for(int i=0;i < state.panelCount;i++){
			if((state.panelStates[i] == 2) || (state.panelFrames[i] == 254) || (state.panelFrames[i] == 255))
			{
				// type 2 objects are drawn only where they lie in the area beside the player
				if ((state.panelStates[i] == 2) && (state.panelFrames[i] != 254) && (state.panelFrames[i] != 255) && (index == 0)
						&& ((stageId == 28) || (stageId == 35))) {
					int x = state.panels[i][0];
					int y = state.panels[i][1];
					// Objects whose 16x16 box contains the player's point are skipped entirely. Only
					// the other type 2 objects are considered for the strip drawing below.
					if (((x <= playerX) && (playerX <= x + 16) && ((y <= playerY - 1) && (playerY - 4 <= y + 16))) != true) {
						cx = playerX - cameraX;
						cy = playerY - cameraY;
						c = state.panelFrames[i];
						srcX = 0;
						srcY = 0;
						srcW = 16;
						srcH = 16;
						dx = state.panels[i][0] - cameraX;
						dy = state.panels[i][1] - cameraY;
						if((playerFrame == 0x8001) || (playerFrame ==  1) || (playerFrame ==  0)) {
							// area below the player
							if(((cx - 24 - 16 <= dx) && (dx + 16 <= cx + 24 + 16)
									&& (cy <= dy) && (dy + 16 <= cy + 48 + 16)) == true){
								// Clips the 16x16 tile to the 48-pixel-wide strip centred on the
								// player. For example, with cx = 100 and dx = 70, srcX = 100 - 24
								// - 70 = 6, so columns 6 to 15 are drawn at 76, which is cx - 24.
								// The width passed on is always srcW - srcX, so srcW holds the
								// right edge rather than a width.
								if(cx-24 > dx){srcX = cx - 24 - dx;}else if(dx+16 > cx+24){srcW = 16 - (dx+16 - (cx+24));}
								if(dy+16 > cy+48){srcH = 16 - (dy+16 - (cy+48));}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((playerFrame ==  4) || (playerFrame ==  3) || (playerFrame ==  2)) {
							// area right of the player
							if(((cx <= dx) && (dx + 16 <= cx + 56 + 16)
									&& (cy - 24 - 16 <= dy) && (dy + 16 <= cy + 24 + 16)) == true){
								if(cy-24 > dy){srcY = cy - 24 - dy;}else if(dy+16 > cy+24){srcH = 16 - (dy+16 - (cy+24));}
								if(dx+16 > cx+56){srcW = 16 - (dx+16 - (cx+56));}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((playerFrame ==  0x8006) || (playerFrame == 6) || (playerFrame == 5)) {
							// area above the player
							if(((cx - 24 - 16 <= dx) && (dx + 16 <= cx + 24 + 16)
								&& (cy - 48 - 16 <= dy) && (dy + 16 <= cy)) == true){
								if(cx-24 > dx){
									srcX = cx - 24 - dx;
								}
								else if(dx+16 > cx+24){
									srcW = 16 - (dx+16 - (cx+24));
								}
								if(cy-48 > dy){
									srcY = cy - 48 - dy;
								}
								drawImageRegion(g,formationImages[c],srcX,srcY,srcW-srcX,srcH-srcY,0,dx+srcX,dy+srcY,0);
							}
						}
						else if((playerFrame ==  0x8004) || (playerFrame ==  0x8003) || (playerFrame ==  0x8002)) {
							// area left of the player
							if(((cx - 56 - 16 <= dx) && (dx + 16 <= cx)
								&& (cy - 24 - 16 <= dy) && (dy + 16 <= cy + 24 + 16)) == true){
								if(cy-24 > dy){
									srcY = cy - 24 - dy;
								}
								else if(dy+16 > cy+24){
									srcH = 16 - (dy+16 - (cy+24));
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
				dx = state.panels[i][0] - cameraX;
				dy = state.panels[i][1] - cameraY;
				drawSprite(g,dx,dy,0,state.panelFrames[i],index);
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
	 * @param flg 0: layer chosen by position against the player, 1: always layer 0, 2: always layer 1
	 * @param c Image index; bit 0x8000 draws it through drawImageRegion with mode 1
	 * @param index Layer being drawn: 0 behind the player, 1 in front of it, other values draw every sprite
	 */
	public void drawSprite(Graphics g,int x,int y,int flg, int c,int index) {
		boolean disp = false;
		// While getState() is 9 the sprite comes from sceneImages and is shifted by state.sceneY.
		boolean bKick = false;
		// While getState() is 9, sceneImages must hold every index that formationImages is given
		// here.
		if(getState() == 9){bKick = true;}
		int bx = playerX - cameraX;
		int by = playerY - cameraY;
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
			w = sceneImages[n].getWidth();
			h = sceneImages[n].getHeight();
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
			// Layer 0 takes sprites whose bottom edge is at or above the player's row, and layer 1
			// takes the rest. This lets the player sprite be drawn between the two layers.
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
				int cutPixels = randomRange(4,8);
				// A new cut is picked on every frame, so the sprite's bottom edge flickers.
				drawImageRegion(g,formationImages[n],0,0,w,h-cutPixels,1,x,y,0);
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
				drawImageRegion(g,sceneImages[n],0,0,w,h,1,x,y + state.sceneY,0);
			}
			else
			{
				drawImageAligned(g,sceneImages[n],x,y + state.sceneY,0);
			}
		}
	}
	/**
	 * Draws a map sprite with part of it cut off and spawns particles of the active effect at the cut line.
	 * @param g Graphics context
	 * @param x X coordinate (adjusted for camera)
	 * @param y Y coordinate (adjusted for camera)
	 * @param flg 0: layer chosen by position against the player, 1: always layer 0, 2: always layer 1
	 * @param c Image index; bit 0x8000 draws it through drawImageRegion with mode 1, bit 0x10000 marks a clipped sprite
	 * @param _clipSize Number of pixels used by the cut
	 * @param _flags Selects which part of the image is drawn
	 * @param index Layer being drawn: 0 behind the player, 1 in front of it, other values draw every sprite
	 */
	public void drawSpriteClipped(Graphics g,int x,int y,int flg, int c,int _clipSize,int _flags,int index) {
		boolean disp = false;
		boolean bKick = false;
		if(getState() == 9){bKick = true;}
		int bx = playerX - cameraX;
		int by = playerY - cameraY;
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
			w = sceneImages[n].getWidth();
			h = sceneImages[n].getHeight();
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
				drawImageRegion(g,sceneImages[n],0,h - _clipSize,w,_clipSize,1,x,(y + (h - _clipSize) + state.sceneY),0);
			}
			else
			{
				drawImageRegion(g,sceneImages[n],0,h - _clipSize,w,_clipSize,0,x,y + (h - _clipSize) + state.sceneY,0);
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
					// Particles get the same sceneY shift as sprites, but only while
					// getState() is 9.
					int c = state.sceneY;if((getState() != 9)){c = 0;}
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
						int c = state.sceneY;if((getState() != 9)){c = 0;}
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
							int c = state.sceneY;if((getState() != 9)){c = 0;}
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
							int c = state.sceneY;if((getState() != 9)){c = 0;}
							fillArcOffset(g,fx,fy + c,fw,fh,0,360);
						}
					}
				}
			}
		}
	}


	public int stepCount;
	public boolean screenDrawn;
	public boolean pending;
	public boolean active;
	public int progress;
	public int blinkCounter;
	public long internalEventTime;
	public int[] windowState;
	public int level;
	public int[][] itemCounts;
	public int[][][] fieldData;



	public void drawScreen(Graphics g)
	{
		int[] a = new int[2];
		int[] b = new int[2];
		
		// The whole screen is cleared first, because the sliding windows leave uncovered areas.
		setColorRgb(g, 0x000000);	fillRectOffset(g, 0, 0, getWidth(), getHeight());
		
		// a[0] is the current menu mode and a[1] the previous one; index c is passed on as the window index, so 0
		// means the active window and 1 the outgoing one.
		a[0] = getSubState();	a[1] = windowState[2];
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
					drawEtherList(g, b[c], c);
				}
				else if(a[c] == 18 || a[c] == 19 || a[c] == 13)
				{		
					drawEquipMenu(g, b[c], c);
				}
				else if(a[c] == 20)
				{		
					drawOptionMenu(g, b[c], c);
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
	 * windowIndex == 1 draws the list all grey and without the cursor, as the inactive window.
	 */
	private void drawItemList(Graphics g, int x, int windowIndex)
	{
		// The box height grows with the entry count; for example, 8 entries give 8*12+8 = 104.
		drawFramedBox(g, x, 80, 216, menuNames.length*12+8);
		for (int i=0; i<menuNames.length; i++){
			// entries 1 and 7 stay grey while they are disabled
			if(i!= cursor2[0] || windowIndex==1 || ( i == 7 && extraFlag == 0 ) || ( i == 1 && !chapterFlag ) )
				setColorRgb(g, 0x808080);
			else
				setColorRgb(g, 0xFFFFFF);
			drawText(g, menuNames[i], x+108, 84+i*12, 1);
		}
		
		if(windowIndex==0){
			drawImageAligned(g, boostImages[42], x+8 , 86+cursor2[0]*12, 0);
		}
	}

	private void drawItemWindow(Graphics g, int x, int windowIndex)
	{
		drawFramedBox(g, x, 66, 216, 128);
		drawFramedBox(g, x, 206, 216, 14);
		// menuCount == 0 shows the empty-list message and hides the cursor further down.
		if(menuCount == 0){
			setColorRgb(g, 0xFFFFFF);
			drawText(g, "\u4f7f\u3048\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u3042\u308a\u307e\u305b\u3093", x+108, 66+4, 1);  
		}
		
		else{
			// cursor2[1] is the first visible row, cursor2[0] the selected entry
			for (int i=0; i<10; i++ ){
				int itemId = menuSelectIndex[i+cursor2[1]];
				// 255 marks an empty slot
				if(itemId == 255){
					continue;
				}
				// These rows use grey or white by selection; every other item is drawn green.
				if( (getItemParam(itemId,2) & 0x4) == 0 && (getItemParam(itemId,2) & 0x1) == 0  || (getItemParam(itemId,2) & 0x2) != 0){
					if(windowIndex==1 || i != cursor2[0] - cursor2[1]){
						setColorRgb(g, 0x808080);
					} else {
						setColorRgb(g, 0xFFFFFF);
					}
				}
				else {
					setColorRgb(g, 0x208020);
				}
				drawText(g, labelText[i+cursor2[1]], x + 16+8, 66+2+i*12, 0);
				drawText(g, "x" + itemCounts[itemId][0], x + 196-16, 66+2+i*12, 0);
			}
			// The description line shows the selected entry and appears only in the active window.
			int itemId = menuSelectIndex[cursor2[0]];
			if(itemId != 255 ){
				if(windowIndex == 0 ){
					setColorRgb(g, 0xFFFFFF);
					drawText(g, getItemText(itemId, 1), x + 16+8, 206+1, 0);
				}
			}
		}
		
		if(windowIndex==0 && menuCount != 0)
			drawImageAligned(g, boostImages[42], x+8 , 66+4+( cursor2[0] - cursor2[1])*12, 0);
		
	}		
	
	private void drawPartySlots(Graphics g, int x, int windowIndex)
	{
		int[] modes = new int[2];
		modes[0] = getSubState();
		modes[1] = windowState[2];

		
		int a;	
		int b =0;
		// b counts only occupied slots, so empty positions (0xFF) leave no gap in the 59-pixel
		// rows.
		for ( int i=0 ; i<4 ; i++ ) {
			a = getPosition(i);
			if(a == 0xFF) continue;

			drawImageAligned(g, armorImages[56],  x + 12, 4 + b*59 + 3, 0);			drawImageAligned(g, armorImages[a+0+1],  x + 12 + 4, 4 + b*59 + 8, 0);	
			// The stored parameter is shown plus one.
			String str3 = "" + (getUnitParam(a,0) +1) ;
			setColorRgb( g ,0xFFFFFF);
			drawText(g, str3,  (x + 12) + 128-2, 4 + b*59 + 4, 0);		
			drawText(g, characterNames[a],  (x + 12 ) + 32 + 3, 4 + b*59 + 4, 0);			
			setColorRgb( g ,0x3D3D3D);
			fillRectOffset(g, (x + 12 ) + 126+12, 4 + b*59 + 20, 50, 18);
			setColorRgb( g ,0x5A5A5A);
			fillRectOffset(g, (x + 12 ) + 126+12, 4 + b*59 + 42, 50, 18);
			setColorRgb( g ,0xFFFF00);
			drawText(g, (b==3)?"Reserve"  :"Attacker" , (x + 12 ) + 126+12 + 42, 4 + b*59 + 44, 2);	
			if(b==0)
				drawText(g, "\u79fb\u52d5\uff77\uff6c\uff97", (x + 12 ) + 126+12 + 42 , 4 + b*59 + 23, 2);	
			drawNumber( g,getUnitParam(a,2), x + 12 + 38+12, 4 + b*59 + 20,0,2, false, 2*2);		   	 
			drawNumber( g,getUnitParam(a,3), x + 12 + 68+12, 4 + b*59 + 20,0,0, false, 2*2);		   	 
			
			drawNumber( g,getUnitParam(a,4), x + 12 + 38+12, 4 + b*59 + 30,0,2, false, 2*2);		   	 
			drawNumber( g,getUnitParam(a,5), x + 12 + 68+12, 4 + b*59 + 30,0,0, false, 2*2);		   	 
			drawNumber( g,getUnitParam(a,15), x + 12 + 74+12, 4 + b*59 + 41,0,2, false, 5);		   	 
			drawNumber( g,getUnitParam(a,14), x + 12 + 68+12, 4 + b*59 + 50,0,2, false, 6);		   	 
			b++;
		}
		if(modes[windowIndex] == 11){
			drawFramedBox(g, x+12, 107, 192, 26);
			setColorRgb( g ,0xFFFFFF);
			drawText(g, "\u4f7f\u7528\u3057\u3066\u3082\u52b9\u679c\u304c\u306a\u3044" , 120, 115, 1);	
		}
		else if(modes[windowIndex] == 12){
			drawFramedBox(g, x+12, 107, 192, 26);
			setColorRgb( g ,0xFFFFFF);
			drawText(g, "\u4f7f\u7528\u3057\u3066\u3082\u52b9\u679c\u304c\u306a\u3044" , 120, 115, 1);	
		}
		else if(modes[windowIndex] == 15 && windowIndex ==0|| modes[windowIndex] == 16 && windowIndex ==0 ){			boolean flag = false;
			if(modes[windowIndex] == 15 ){						if(getItemParam(windowState[4], 1) == 5){		flag = true;		}
			} else if(modes[windowIndex] == 16){				if(getEtherValue(windowState[5], windowState[6], 1) == 3){		flag = true;		}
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
						drawNumber( g,windowState[9+a], x2, y2+(3-windowState[13]  )*2 , 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawNumber( g,getUnitParam(a,5), x2+20 , y2+(3-windowState[13] )*2, 3, 1, false,2*2);           
					}else if(windowState[13] < 8) {
						drawNumber( g,windowState[9+a], x2, y2+(windowState[13]-4 )*2, 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawNumber( g,getUnitParam(a,5), x2+20 , y2+(windowState[13]-4 )*2, 3, 1, false,2*2);           
					}else{
						drawNumber( g,windowState[9+a], x2, y2+6, 3, 1, false,2*2);          
						if(windowState[4] == 16)
							drawNumber( g,getUnitParam(a,5), x2+20 , y2+6, 3, 1, false,2*2);           
					}
					b++;
				}
			}
			else if(windowState[7] != 0xFFFF)
			{
				
				int x2 = (x+12+12);
				int y2 = 4 + cursor2[0]*59 + 45;
				a = getPosition(cursor2[0]);
				if(windowState[13] < 4)
				{
					drawNumber( g,windowState[7], x2, y2+(3-windowState[13] )*2, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawNumber( g,getUnitParam(a,5), x2+20 , y2+(3-windowState[13])*2, 3, 1, false,2*2);           
				}
				else if(windowState[13] < 8)
				{
					drawNumber( g,windowState[7], x2, y2+(windowState[13]-4 )*2, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawNumber( g,getUnitParam(a,5), x2+20 , y2+(windowState[13]-4 )*2, 3, 1, false,2*2);           
				}else
				{
					drawNumber( g,windowState[7], x2, y2+6, 3, 1, false,2*2);          
					if(windowState[4] == 8)
						drawNumber( g,getUnitParam(a,5), x2+20 , y2+6, 3, 1, false,2*2);           
				}
			}			
		}
		
		// Cursor markers are drawn only in the active window; effects on the whole party mark
		// every occupied, eligible slot.
		if(windowIndex ==0){
			if(windowState[3] == 8){
				if(getItemParam(windowState[4], 1) != 5){
					drawImageAligned(g, boostImages[42], x+6 , 4 + cursor2[0]*59+26, 0);	    		
				} else {
					for ( int i=0 ; i<4 ; i++ ){
						a = getPosition(i);
						if(a == 0xFF) continue;
						if( getUnitParam(a,20) == 2 ) continue;
						drawImageAligned(g, boostImages[42], x+6 , 4 + i*59+26, 0);	    		
					}
				}
			} else if(windowState[3] == 9){
				if(getEtherValue(windowState[5], windowState[6], 1) != 3){
					drawImageAligned(g, boostImages[42], x+6 , 4 + cursor2[0]*59+26, 0);	    		
				} else {
					for ( int i=0 ; i<4 ; i++ ){
						a = getPosition(i);
						if(a == 0xFF) continue;
						if( getUnitParam(a,20) == 2 ) continue; 
						drawImageAligned(g, boostImages[42], x+6 , 4 + i*59+26, 0);	    		
					}
				}
			} else if(windowState[3] == 7 && windowState[4] == 17 && windowState[5] != 0xFF){
				// blinking marker on the second selected slot
				if(blinkCounter % 2 == 1)
					drawImageAligned(g, boostImages[42], x+6 , 4 + windowState[5]*59 + 34, 0);	    		
				drawImageAligned(g, boostImages[42], x+6 , 4 + cursor2[0]*59+26, 0);	    		
			} else {
				drawImageAligned(g, boostImages[42], x+6 , 4 + cursor2[0]*59+26, 0);	    		
			}
		}

	}




    public int gameMode;
    public boolean checkBusy;
    public boolean checkBusyState;
    public boolean initialized;
    public int gamePhase;
    public int[] battleTempStats;
    public int etherPage;
    public int[] menuSelectIndex;
    public int menuCount;

    private void drawEtherList(Graphics g, int x, int focus) {
        int[] pageIds = new int[2];
        pageIds[0] = getSubState();
        pageIds[1] = battleTempStats[2];
        this.drawFramedBox(g, x, 66, 216, 128);
        this.drawFramedBox(g, x, 206, 216, 14);
        String text;
        if (this.menuCount == 0) {
            this.setColorRgb(g, 16777215);
            text = "\u4f7f\u3048\u308b\u30a8\u30fc\u30c6\u30eb\u304c\u3042\u308a\u307e\u305b\u3093";
            this.drawText(g, text, x + 108, 68, 1);
        } else {
            int row = 0;

            while(row < 10) {
                // windowPos[1] is the first visible row and windowPos[0] is the absolute cursor
                // index. menuSelectIndex must therefore hold at least windowPos[1] + 10 entries.
                // Slots holding 255 are empty and are skipped.
                if (this.menuSelectIndex[this.windowPos[1] + row] != 255) {
                    int unit = battleTempStats[5];
                    int etherId = this.menuSelectIndex[this.windowPos[1] + row];
                    // The order of these checks sets which colour wins. The flag test (bit 1 set,
                    // bit 2 clear) comes before the EP check, so a flagged entry is never drawn in
                    // the EP-shortage colour even when its cost is too high.
                    if ((this.getEtherValue(unit, etherId, 7) & 1) != 0 && (this.getEtherValue(unit, etherId, 7) & 2) == 0) {
                        this.setColorRgb(g, 2129952);
                    } else if (this.getEtherValue(unit, etherId, 0) > this.getUnitParam(unit, 4)) {
                        // not enough EP
                        this.setColorRgb(g, 16719904);
                    } else if (focus != 1 && row == this.windowPos[0] - this.windowPos[1]) {
                        this.setColorRgb(g, 16777215);
                    } else {
                        this.setColorRgb(g, 8421504);
                    }

                    int index = this.windowPos[1] + row;
                    text = this.labelText[index];
                    this.drawText(g, text, x + 24, 68 + row * 12, 0);
                    // The cost is split into a tens part and a ones part so that a single digit
                    // gets a leading zero. For example, 7 gives "EP:07" and 23 gives "EP:23". A
                    // cost of 123 gives tens 12, so it prints as "EP:123".
                    int tens = this.getEtherValue(unit, this.menuSelectIndex[index], 0) / 10;
                    int ones = this.getEtherValue(unit, this.menuSelectIndex[index], 0) % 10;
                    text = "EP:" + tens + ones;
                    this.drawText(g, text, x + 168, 68 + row * 12, 0);
                }
                ++row;
            }

            int selectedUnit = battleTempStats[5];
            int selectedId = this.menuSelectIndex[this.windowPos[0]];
            // The description uses the cursor's absolute index, not the loop row. It is shown only
            // while focus is 0 and the slot is not empty (255).
            if (selectedId != 255 && focus == 0) {
                this.setColorRgb(g, 16777215);
                this.drawText(g, this.stringTables[6][selectedUnit][selectedId], x + 24, 207, 0);
            }

            // focus must be 0 or 1, since it indexes the two-entry pageIds array. Slot 0 comes
            // from getSubState() and slot 1 from battleTempStats[2].
            if (pageIds[focus] == 10) {
                this.drawFramedBox(g, x + 12, 113, 192, 14);
                this.setColorRgb(g, 16777215);
                text = "EP\u304c\u8db3\u308a\u306a\u3044\uff01";
                this.drawText(g, text, 120, 114, 1);
            }
        }

        if (focus == 0 && this.menuCount != 0) {
            // The cursor's y position is relative to the scroll offset. For example, cursor 12
            // with offset 10 is drawn at 70 + 2 * 12 = 94.
            this.drawImageAligned(g, this.boostImages[42], x + 8, 70 + (this.windowPos[0] - this.windowPos[1]) * 12, 0);
        }

    }

    // appends the value as three digits
    private String formatStat(String label, int value) {
        // Only the last three digits are kept. For example, 1234 gives "234" and 5 gives "005". A
        // negative value gives a minus sign in each digit.
        int h = value / 100 % 10;
        int t = value / 10 % 10;
        int o = value % 10;
        return label + h + t + o;
    }

    private void drawEquipMenu(Graphics g, int x, int focus) {
        // one bit per party member
        int[] unitBits = new int[]{1, 2, 4, 8};
        int[] pageIds = new int[2];
        pageIds[0] = getSubState();
        pageIds[1] = this.battleTempStats[2];
        int unit = this.battleTempStats[5];

        this.drawImageAligned(g, this.armorImages[56], x + 12, 23, 0);
        this.drawImageAligned(g, this.armorImages[1 + unit], x + 12 + 4, 28, 0);
        // The stored level is zero-based and shown one higher. A stored 0 displays as "1".
        String levelText = "" + (this.getUnitParam(unit, 0) + 1);
        this.setColorRgb(g, 16777215);
        this.drawText(g, levelText, x + 12 + 126, 24, 0);
        this.drawText(g, this.characterNames[unit], x + 12 + 35, 24, 0);
        this.setColorRgb(g, 4013373);
        this.fillRectOffset(g, x + 12 + 138, 40, 50, 18);
        this.setColorRgb(g, 5921370);
        this.fillRectOffset(g, x + 12 + 138, 62, 50, 18);
        if (this.getUnitParam(unit, 20) == 1) {
            this.setColorRgb(g, 16776960);
            levelText = "Reserve";
            this.drawText(g, levelText, x + 12 + 138 + 42, 62, 2);
        }

        this.drawNumber(g, this.getUnitParam(unit, 2), x + 12 + 50, 41, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 3), x + 12 + 80, 41, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 4), x + 12 + 50, 51, 0, 2, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 5), x + 12 + 80, 51, 0, 0, false, 4);
        this.drawNumber(g, this.getUnitParam(unit, 15), x + 12 + 86, 62, 0, 2, false, 5);
        this.drawNumber(g, this.getUnitParam(unit, 14), x + 12 + 80, 71, 0, 2, false, 6);
        String text;
        int itemId;
        // Page 18 shows the two equipped slots, page 19 the candidate list, and page 13 six fixed
        // rows. Any other page draws only the header and stats.
        if (pageIds[focus] == 18) {
            this.drawFramedBox(g, x + 12, 120, 123, 14);
            this.setColorRgb(g, 16777215);
            text = "\u6b66\u5668";
            this.drawText(g, text, x + 12, 105, 0);
            itemId = this.getUnitParam(unit, 21);
            // 255 in the equip slot means nothing is equipped, so no name is drawn.
            if (itemId != 255) {
                text = this.getItemText(itemId, 0);
                this.drawText(g, text, x + 24, 121, 0);
            }

            this.drawFramedBox(g, x + 12, 160, 123, 14);
            this.setColorRgb(g, 16777215);
            text = "\u9632\u5177";
            this.drawText(g, text, x + 12, 145, 0);
            itemId = this.getUnitParam(unit, 22);
            if (itemId != 255) {
                text = this.getItemText(itemId, 0);
                this.drawText(g, text, x + 24, 161, 0);
            }
        } else {
            if (pageIds[focus] == 19) {
                this.drawFramedBox(g, x + 12, 90, 123, 124);
                this.drawFramedBox(g, x + 12, 220, 192, 14);
                if (this.menuCount == 0) {
                    this.setColorRgb(g, 8421504);
                    text = "\u88c5\u5099\u3067\u304d\u308b\u7269\u304c";
                    this.drawText(g, text, x + 36, 92, 0);
                    text = "\u3042\u308a\u307e\u305b\u3093";
                    this.drawText(g, text, x + 36, 105, 0);
                } else {
                    for(int i = 0; i < 10; i++) {
                        if (this.menuSelectIndex[this.windowPos[1] + i] != 255) {
                            int rowColor;
                            int entryId = this.menuSelectIndex[this.windowPos[1] + i];
                            // Entry 128 is handled before the skillTable lookup. It never indexes
                            // skillTable and only gets the focus or grey colour.
                            if (entryId == 128) {
                                rowColor = (focus != 1) && (i == this.windowPos[0] - this.windowPos[1])?16777215:8421504;
                            } else if ((this.skillTable[entryId][1] & unitBits[unit]) != 0) {
                                rowColor = 16777088;
                            } else if (focus != 1 && i == this.windowPos[0] - this.windowPos[1]) {
                                rowColor = 16777215;
                            } else {
                                rowColor = 8421504;
                            }

                            this.setColorRgb(g, rowColor);
                            text = this.labelText[this.windowPos[1] + i];
                            this.drawText(g, text, x + 36, 92 + i * 12, 0);
                            // This reads the cursor's entry, not row i, so every pass of the loop
                            // draws the same description at the same spot.
                            if (focus == 0) {
                                int selectedId = this.menuSelectIndex[this.windowPos[0]];
                                // Item text is fetched only for ids below 66. The special entry
                                // 128 and the empty marker 255 are excluded.
                                if (selectedId != 128 && selectedId != 255 && selectedId < 66) {
                                    this.setColorRgb(g, 16777215);
                                    text = this.getItemText(selectedId, 1);
                                    this.drawText(g, text, x + 24, 222, 0);
                                }
                            }
                        }
                    }
                }
            } else if (pageIds[focus] == 13) {
                // The six rows are always framed, even when their slot is empty. Only the label
                // depends on the slot not being 255.
                for(int i = 0; i < 6; i++) {
                    this.drawFramedBox(g, x + 12, 100 + i * 16, 192, 14);
                    if (this.menuSelectIndex[i] != 255) {
                        this.setColorRgb(g, 16777215);
                        text = this.labelText[i];
                        this.drawText(g, text, x + 12 + 42, 101 + i * 16 + 1, 0);
                    }
                }

                this.drawImageAligned(g, this.armorImages[23], x + 14, 101, 0);
                this.drawImageAligned(g, this.armorImages[24], x + 14, 117, 0);
                this.drawImageAligned(g, this.armorImages[23], x + 14, 133, 0);
                this.drawImageAligned(g, this.armorImages[23], x + 14 + 14, 133, 0);
                this.drawImageAligned(g, this.armorImages[23], x + 14, 149, 0);
                this.drawImageAligned(g, this.armorImages[24], x + 14 + 14, 149, 0);
                this.drawImageAligned(g, this.armorImages[24], x + 14, 165, 0);
                this.drawImageAligned(g, this.armorImages[23], x + 14 + 14, 165, 0);
                this.drawImageAligned(g, this.armorImages[24], x + 14, 181, 0);
                this.drawImageAligned(g, this.armorImages[24], x + 14 + 14, 181, 0);
                this.drawFramedBox(g, x + 12, 212, 192, 14);
                // The description text is indexed by the cursor position itself, because this page
                // has no scrolling.
                if (this.menuSelectIndex[this.windowPos[0]] != 255) {
                    int selectedUnit = this.battleTempStats[5];
                    this.setColorRgb(g, 16777215);
                    text = this.stringTables[4][selectedUnit][this.windowPos[0]];
                    this.drawText(g, text, x + 12 + 12, 213, 0);
                }
            }
        }

        if (pageIds[focus] == 18 || pageIds[focus] == 19) {
            this.drawFramedBox(g, x + 12 + 123 + 12, 100, 57, 95);
            int y = 103;
            String statText;
            int statValue;
            // yellow when the new value is higher, red when lower
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[15];
                if (this.battleTempStats[8] < this.battleTempStats[15]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[8] > this.battleTempStats[15]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[8];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("STR:", statValue);
            this.drawText(g, statText, x + 12 + 123 + 12 + 9, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[16];
                if (this.battleTempStats[9] < this.battleTempStats[16]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[9] > this.battleTempStats[16]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[9];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("VIT:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[17];
                if (this.battleTempStats[10] < this.battleTempStats[17]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[10] > this.battleTempStats[17]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[10];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("EATK:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 3, y, 0);
            y += 13;
            if (pageIds[focus] == 19) {
                statValue = this.battleTempStats[18];
                if (this.battleTempStats[11] < this.battleTempStats[18]) {
                    this.setColorRgb(g, 16776960);
                } else if (this.battleTempStats[11] > this.battleTempStats[18]) {
                    this.setColorRgb(g, 16711680);
                } else {
                    this.setColorRgb(g, 16777215);
                }
            } else {
                statValue = this.battleTempStats[11];
                this.setColorRgb(g, 16777215);
            }

            statText = this.formatStat("EDEF:", statValue);
            this.drawText(g, statText, x + 12 + 130 + 5 + 3, y, 0);
            y += 13;
            // DEX, EVA and AGL are never compared, so they are always drawn in white from the
            // current values.
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("DEX:", this.battleTempStats[12]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("EVA:", this.battleTempStats[13]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
            this.setColorRgb(g, 16777215);
            statText = this.formatStat("AGL:", this.battleTempStats[14]);
            this.drawText(g, statText, x + 12 + 130 + 5 + 9, y, 0);
            y += 13;
        }

        if (focus == 0) {
            if (pageIds[focus] == 18) {
                // The step of 40 matches the gap between the two slot boxes at y 120 and 160.
                this.drawImageAligned(g, this.boostImages[42], x + 6, 120 + this.windowPos[0] * 40 + 4, 0);
            } else if (pageIds[focus] == 19) {
                if (this.menuCount != 0) {
                    // The cursor is drawn only when the list has entries; otherwise it would point
                    // at the empty-list message.
                    this.drawImageAligned(g, this.boostImages[42], x + 18, 94 + (this.windowPos[0] - this.windowPos[1]) * 12, 0);
                }
            } else if (pageIds[focus] == 13) {
                // The step of 16 matches the row spacing of the six framed boxes.
                this.drawImageAligned(g, this.boostImages[42], x + 6, 98 + this.windowPos[0] * 16 + 6, 0);
            }
        }

    }

    private void drawOptionMenu(Graphics g, int x, int focus) {
        String text;
        String[] onOffLabels = new String[]{"\uff2f\uff26\uff26", "\uff2f\uff2e"};
        String[] volumeLabels = new String[]{"\u7121\u97f3", "\u5c0f", "\u6700\u5927"};
        this.drawFramedBox(g, x, 92, 216, 52);

        int color;
        for(int i = 0; i < 4; i++) {
            // The highlight is white (0xFFFFFF) and the others are grey (0x808080). With focus 1
            // no row is highlighted.
            if (focus != 1 && i == this.windowPos[0]) {
                color = 16777215;
                this.setColorRgb(g, color);
            } else {
                color = 8421504;
                this.setColorRgb(g, color);
            }
            text = this.stringTables[1][i][0];
            this.drawText(g, text, x + 12, 93 + i * 12, 0);
            // the first option is the volume, the others are on/off switches
            if (i == 0) {
                // getSetting(0) must return 0..2 and getSetting(1..3) must return 0..1. Any
                // other value throws ArrayIndexOutOfBoundsException.
                text = volumeLabels[this.getSetting(i)];
                this.drawText(g, text, x + 168, 93 + i * 12, 0);
            } else {
                text = onOffLabels[this.getSetting(i)];
                this.drawText(g, text, x + 168, 93 + i * 12, 0);
            }
        }

        this.drawFramedBox(g, x, 182, 216, 14);
        // The bound keeps the stringTables[1] lookup within the four option rows.
        if (focus == 0 && this.windowPos[0] < 4) {
            color = 16777215;
            this.setColorRgb(g, color);
            text = this.stringTables[1][this.windowPos[0]][1];
            this.drawText(g, text, x + 12, 183, 0);
        }

        if (focus == 0) {
            this.drawImageAligned(g, this.boostImages[42], x + 2, 94 + this.windowPos[0] * 12 + 4, 0);
        }

    }

    public static boolean saveFailed = false;

    public long lastTick;
    public int health;
    public int softLabelType;
    public int[] listCells;
    public boolean eventFlag;
    public int bonusCount;
    public int commandRowCount;
    public int[][][] mapLayers;

    /**
     * Save prompt: a white question with "yes"/"no" rows 16 px apart. In mode 1 both choices are
     * greyed and no pointer is drawn; in mode 0 the pointer sits at 116 + cursor2[1] * 16 + 4,
     * e.g. 120 for yes and 136 for no.
     */
    private void drawChoiceDialog(Graphics g, int windowX, int mode) {
        drawFramedBox(g, windowX, 110, 216, 40);
        setColorRgb(g, 16777215);
        drawText(g, "セーブしますか？", windowX + 12, 117, 0);
        // Only the choice under cursor2[1] is white (16777215 is 0xFFFFFF); the other is grey
        // 8421504 (0x808080).
        if (cursor2[1] == 0 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "はい", windowX + 168, 117, 0);
        if (cursor2[1] == 1 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "いいえ", windowX + 168, 133, 0);
        if (mode == 0) {
            drawImageAligned(g, boostImages[42], windowX + 148,
                    116 + cursor2[1] * 16 + 4, 0);
        }
    }

    /**
     * slot picks which value is tested: 0 uses getSubState(), 1 uses battleData[2]. Any other
     * slot throws ArrayIndexOutOfBoundsException.
     */
    private void drawResultMessage(Graphics g, int windowX, int slot) {
        int[] items = new int[2];
        items[0] = getSubState();
        items[1] = battleData[2];
        drawFramedBox(g, windowX, 120, 216, 20);
        setColorRgb(g, 16777215);
        // 23 shows "saving"; otherwise saveFailed picks the failure or completed text, so
        // saveFailed must be set before the value leaves 23.
        if (items[slot] == 23) {
            drawText(g, "セーブ中です。", 120, 124, 1);
        } else if (saveFailed) {
            drawText(g, "セーブに失敗しました。", 120, 124, 1);
        } else {
            drawText(g, "セーブが完了しました。", 120, 124, 1);
        }
    }

    /**
     * Same layout and cursor rules as drawChoiceDialog, with the load question.
     */
    private void drawConfirmDialog(Graphics g, int windowX, int mode) {
        drawFramedBox(g, windowX, 110, 216, 40);
        setColorRgb(g, 16777215);
        drawText(g, "ロードしますか？", windowX + 12, 117, 0);
        if (cursor2[1] == 0 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "はい", windowX + 168, 117, 0);
        if (cursor2[1] == 1 && mode != 1) {
            setColorRgb(g, 16777215);
        } else {
            setColorRgb(g, 8421504);
        }
        drawText(g, "いいえ", windowX + 168, 133, 0);
        if (mode == 0) {
            drawImageAligned(g, boostImages[42], windowX + 148,
                    116 + cursor2[1] * 16 + 4, 0);
        }
    }

    private void drawProgressMessage(Graphics g, int windowX, int slot) {
        int[] items = new int[2];
        items[0] = getSubState();
        items[1] = battleData[2];
        drawFramedBox(g, windowX, 120, 216, 20);
        setColorRgb(g, 16777215);
        // Here 27 means "loading in progress"; any other value shows the load as complete.
        if (items[slot] == 27) {
            drawText(g, "ロード中です。", 120, 124, 1);
        } else {
            drawText(g, "ロードが完了しました。", 120, 124, 1);
        }
    }

    // Moves toward the given map pixel where the tiles allow it; returns whether the position changed.
    public boolean moveTo(int pixelX, int pixelY) {
        // Targets outside [0, size*16] are refused. The bound is inclusive, so x == mapCols *
        // 16 still reaches getPlayerCollisionAt.
        if (pixelX < 0 || mapCols * 16 < pixelX || pixelY < 0
                || mapRows * 16 < pixelY) {
            return false;
        }

        // These keep the old playerX and playerY, compared at the end to
        // detect movement.
        int prevPlayerX = playerX;
        int prevPlayerY = playerY;
        byte cellAtDestination = getPlayerCollisionAt(pixelX, pixelY);
        // Tile 0 is passable. Each sideways branch probes the leading edge (12 px left or 8 px
        // right of the player) at the body height, then above (-8) and below (+4).
        if (cellAtDestination == 0) {
            if (playerX > pixelX) {
                byte cellLeftAbove, cellLeftBelow, cellRightAbove, cellRightBelow;
                cellAtDestination = getPlayerCollisionAt(playerX - 12, pixelY);
                if (cellAtDestination == 0) {
                    cellLeftAbove = getPlayerCollisionAt(playerX - 12, pixelY - 8);
                    cellLeftBelow = getPlayerCollisionAt(playerX - 12, pixelY + 4);
                    cellRightAbove = getPlayerCollisionAt(playerX, pixelY - 8);
                    cellRightBelow = getPlayerCollisionAt(playerX, pixelY + 4);
                    if (cellLeftAbove == 0) {
                        playerX = pixelX;
                    } else if (cellLeftAbove == 1 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        // Steps down onto a lip when only the upper-left probe is 1. Y snaps to a
                        // multiple of 4 then adds 4: pixelY 50 gives (54/4)*4+4 = 56.
                        playerY = (pixelY + 4) / 4 * 4 + 4;
                    }
                } else if (cellAtDestination != 15) {
                    cellLeftAbove = getPlayerCollisionAt(playerX - 12, pixelY - 9);
                    cellLeftBelow = getPlayerCollisionAt(playerX - 12, pixelY - 13);
                    cellRightAbove = getPlayerCollisionAt(playerX, pixelY - 9);
                    cellRightBelow = getPlayerCollisionAt(playerX, pixelY - 13);
                    if (cellLeftAbove == 0 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        // Step-up snap, e.g. pixelY 50 gives (41/4)*4+4 = 44.
                        playerY = (pixelY - 9) / 4 * 4 + 4;
                    }
                }
            } else if (playerX < pixelX) {
                byte cellLeftAbove, cellLeftBelow, cellRightAbove, cellRightBelow;
                cellAtDestination = getPlayerCollisionAt(playerX + 8, pixelY);
                if (cellAtDestination == 0) {
                    cellLeftAbove = getPlayerCollisionAt(playerX + 8, pixelY - 8);
                    cellLeftBelow = getPlayerCollisionAt(playerX + 8, pixelY + 4);
                    cellRightAbove = getPlayerCollisionAt(playerX, pixelY - 8);
                    cellRightBelow = getPlayerCollisionAt(playerX, pixelY + 4);
                    if (cellLeftAbove == 0) {
                        playerX = pixelX;
                    } else if (cellLeftAbove == 1 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        playerY = (pixelY + 4) / 4 * 4 + 4;
                    }
                } else if (cellAtDestination != 15) {
                    cellLeftAbove = getPlayerCollisionAt(playerX + 8, pixelY - 9);
                    cellLeftBelow = getPlayerCollisionAt(playerX + 8, pixelY - 13);
                    cellRightAbove = getPlayerCollisionAt(playerX, pixelY - 9);
                    cellRightBelow = getPlayerCollisionAt(playerX, pixelY - 13);
                    if (cellLeftAbove == 0 && cellLeftBelow == 0
                            && cellRightAbove == 0 && cellRightBelow == 0) {
                        playerY = (pixelY - 9) / 4 * 4 + 4;
                    }
                }
            } else if (playerY > pixelY) {
                byte cellLeft, cellRight;
                cellAtDestination = getPlayerCollisionAt(pixelX, playerY - 12);
                if (cellAtDestination == 0) {
                    cellLeft = getPlayerCollisionAt(pixelX - 8, playerY - 12);
                    cellRight = getPlayerCollisionAt(pixelX + 4, playerY - 12);
                    if (cellLeft == 0 && cellRight == 0) {
                        playerY = pixelY;
                    } else if (cellLeft == 0 && cellRight != 15) {
                        // E.g. pixelX 30 gives (26/4)*4 = 24. Integer division truncates toward
                        // zero, so negative inputs round differently; that cannot happen after the
                        // bounds check.
                        playerX = (pixelX - 4) / 4 * 4;
                    } else if (cellLeft != 15 && cellRight == 0) {
                        playerX = (pixelX + 4) / 4 * 4;
                    }
                }
            } else {
                byte cellLeft, cellRight;
                cellLeft = getPlayerCollisionAt(pixelX - 8, pixelY);
                cellRight = getPlayerCollisionAt(pixelX + 4, pixelY);
                if (cellLeft == 0 && cellRight == 0) {
                    playerY = pixelY;
                } else if (cellLeft == 0 && cellRight != 15) {
                    playerX = (pixelX - 4) / 4 * 4;
                } else if (cellLeft != 15 && cellRight == 0) {
                    playerX = (pixelX + 4) / 4 * 4;
                }
            }
        } else if (playerY < pixelY
                && getPlayerCollisionAt(pixelX, pixelY - 1) == 0) {
            byte cellLeft, cellRight;
            cellLeft = getPlayerCollisionAt(pixelX - 8, pixelY - 1);
            cellRight = getPlayerCollisionAt(pixelX + 4, pixelY - 1);
            if (cellLeft == 0 && cellRight == 0) {
                playerY = pixelY - 1;
            }
        }

        boolean moved;
        // Scroll, grenade check and step counter run only on a real position change, so blocked
        // moves do not count toward encounters.
        if (playerX != prevPlayerX || playerY != prevPlayerY) {
            moved = true;
            checkDamageFloor();
            clampScroll();
            // The counter does not decrease when gameMode is 7 and state.flags[79] is 1.
            if (gameMode != 7 || state.flags[79] != 1) {
                encounterSteps--;
            }
            running = true;
        } else {
            moved = false;
        }
        return moved;
    }

    public void updateOpenRange() {
        if (stageId == 14 || stageId == 21) {
            // Stages 14 and 21 allow a longer walk before the next encounter: 135–165 steps
            // against 80–100.
            encounterSteps = randomRange(135, 165);
        } else {
            encounterSteps = randomRange(80, 100);
        }
    }

    /**
     * Centres a 240x240 view on the player, clamped to the map. The lower clamp runs last, so maps
     * smaller than 15 tiles pin the camera at 0.
     */
    public void clampScroll() {
        cameraX = playerX - 120;
        if (cameraX > mapCols * 16 - 240) {
            cameraX = mapCols * 16 - 240;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraY = playerY - 120;
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Same clamping as clampScroll, but for an explicit top-left corner.
     */
    public void setScroll(int x, int y) {
        cameraX = x;
        if (cameraX > mapCols * 16 - 240) {
            cameraX = mapCols * 16 - 240;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        cameraY = y;
        if (cameraY > mapRows * 16 - 240) {
            cameraY = mapRows * 16 - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Uses up one charge of unit param 17 and records the actor in pendingActor. Units use ids 0–3.
     */
    public void startUnitAction(int unit) {
        setUnitParam(unit, 17, getUnitParam(unit, 17) - 1);
        flags[0] = false;
        flags[1] = true;
        flags[2] = false;
        pendingActor = unit;
    }

    /**
     * Bars use ids offset by 4 in pendingActor and in the queue, so bar 0 is id 4.
     */
    public void startEnemyAction(int bar) {
        setStat(bar, 36, getStat(bar, 36) - 1);
        flags[0] = false;
        flags[1] = true;
        flags[2] = false;
        animating = true;
        pendingActor = bar + 4;
        updateSoftLabels(0);
    }

    /**
     * Unless param 19 is set, pushes the actor onto the front of the turn list. Shifting starts
     * at the end so no entry is overwritten; listCount must stay under the list capacity of 8.
     */
    public void advanceUnitQueue() {
        if (getUnitParam(pendingActor, 19) != 0) {
            pendingActor = 0;
            flags[0] = false;
            flags[1] = false;
        } else {
            for (int j = listCount; j >= 1; j--) {
                setTurnEntry(j, getTurnEntry(j - 1));
            }
            setTurnEntry(0, pendingActor);
            listCount++;
            flags[0] = false;
            flags[1] = false;
        }
    }

    public void advanceQueue() {
        if (getStat(pendingActor - 4, 34) != 0) {
            pendingActor = 0;
            flags[0] = false;
            flags[1] = false;
            animating = false;
        } else {
            for (int j = listCount; j >= 1; j--) {
                setTurnEntry(j, getTurnEntry(j - 1));
            }
            setTurnEntry(0, pendingActor);
            listCount++;
            flags[0] = false;
            flags[1] = false;
            animating = false;
        }
    }

    /**
     * An id may appear only once in the queue, and it also needs charges left (param 17 > 0) with
     * param 19 clear.
     */
    public boolean canQueue(int id) {
        for (int j = 0; j < listCount; j++) {
            if (getTurnEntry(j) == id) {
                return false;
            }
        }

        if (getUnitParam(id, 17) <= 0 || getUnitParam(id, 19) != 0) {
            return false;
        }
        return true;
    }

    /**
     * flags[2] is true when at least one of units 0–3 is eligible and not already queued.
     */
    public void updateSlots() {
        int j = 0;
        for (int k = 0; k < 4; k++) {
            if (getUnitParam(k, 20) == 0
                    && getUnitParam(k, 19) == 0
                    && getUnitParam(k, 17) >= 1) {
                int l = 0;
                for (int i1 = 0; i1 < listCount; i1++) {
                    if (getTurnEntry(i1) == k) {
                        l = 1;
                    }
                }
                if (l == 0) {
                    j++;
                }
            }
        }
        if (j >= 1) {
            flags[2] = true;
        } else {
            flags[2] = false;
        }
    }

    public boolean canQueueBar(int slot) {
        for (int i = 0; i < listCount; i++) {
            if (getTurnEntry(i) == slot + 4) {
                return false;
            }
        }
        if (getStat(slot, 36) <= 0) {
            return false;
        }
        if (getStat(slot, 34) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Stat 23 gates the roll (5: the battle reel value getMode() is 1, 4: at most one live bar, 3:
     * HP at or below half of stat 38, 2: at or below a fifth). Stat 22 sets a 1-in-r chance, e.g.
     * 1 gives 1 in 5. Any other value never triggers.
     */
    public boolean rollSpecialAction(int id) {
        if (getStat(id, 3) <= 0) {
            return false;
        }
        int enemyMode = getStat(id, 23);
        if (enemyMode == 5) {
            if (getMode() != 1) {
                return false;
            }
        } else if (enemyMode == 4) {
            int count = 0;
            for (int i = 0; i < enemyCount; i++) {
                if (getStat(i, 34) == 0) {
                    count++;
                }
            }
            if (count > 1) {
                return false;
            }
        } else if (enemyMode == 3) {
            if (getStat(id, 3) > getStat(id, 38) / 2) {
                return false;
            }
        } else if (enemyMode == 2) {
            if (getStat(id, 3) > getStat(id, 38) / 5) {
                return false;
            }
        }

        int chanceLevel = getStat(id, 22);
        int r;
        if (chanceLevel == 1) {
            r = 5;
        } else if (chanceLevel == 2) {
            r = 8;
        } else if (chanceLevel == 3) {
            r = 10;
        } else if (chanceLevel == 4) {
            r = 15;
        } else {
            r = 0;
        }
        if (r != 0) {
            if (randomRange(1, r) == 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Builds the turn order. listCount is half the live actors, rounded up, e.g. 5 actors give 3
     * slots.
     */
    public void rebuildQueue() {
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            int pos = getPosition(i);
            if (pos != 255 && getUnitParam(pos, 19) == 0
                    && getUnitParam(pos, 20) == 0) {
                idx++;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (getStat(i, 34) == 0) {
                idx++;
            }
        }

        if (idx % 2 == 0) {
            listCount = idx / 2;
        } else {
            listCount = idx / 2 + 1;
        }

        boolean busy = true;
        int i = 0;
        // Repeats until someone can act. resetUnitTurns must clear params 23/37 to
        // non-zero-blocking values, or this loop never ends.
        do {
            for (int j = 0; j < 4; j++) {
                int pos = getPosition(j);
                if (pos != 255 && getUnitParam(pos, 19) == 0
                        && getUnitParam(pos, 20) == 0
                        && getUnitParam(pos, 23) == 0) {
                    setTurnEntry(i, pos);
                    i++;
                }
            }
            for (int j = 0; j < enemyCount; j++) {
                if (getStat(j, 34) != 0 || getStat(j, 37) != 0) {
                    continue;
                }
                setTurnEntry(i, j + 4);
                i++;
            }
            if (i == 0) {
                resetUnitTurns();
            } else {
                busy = false;
            }
        } while (busy);

        // When there are fewer fresh actors than slots, the fastest actor that already acted
        // (marker 1) is chosen to fill the last slot; 255 means none.
        int bestIdx = 255;
        if (i < listCount) {
            if (listCount - i > 1) {
                listCount--;
            }
            int bestScore = -1000;
            for (int j = 0; j < 4; j++) {
                int pos = getPosition(j);
                if (pos != 255 && getUnitParam(pos, 23) == 1
                        && getUnitParam(pos, 19) == 0
                        && getUnitParam(pos, 20) == 0) {
                    int score = priorityOf(pos);
                    if (bestScore < score) {
                        bestScore = score;
                        bestIdx = pos;
                    }
                }
            }
            for (int j = 0; j < enemyCount; j++) {
                if (getStat(j, 34) != 0 || getStat(j, 37) != 1) {
                    continue;
                }
                int score = timeOfBar(j);
                if (bestScore < score) {
                    bestScore = score;
                    bestIdx = j + 4;
                }
            }
        }

        // Order the queued entries by descending priority.
        for (int j = 0; j < i - 1; j++) {
            int id = getTurnEntry(j);
            int score;
            if (id < 4) {
                score = priorityOf(id);
            } else {
                score = timeOfBar(id - 4);
            }
            int bestIdx_ = j;
            int bestScore_ = score;
            for (int k = j + 1; k < i; k++) {
                id = getTurnEntry(k);
                if (id < 4) {
                    score = priorityOf(id);
                } else {
                    score = timeOfBar(id - 4);
                }
                if (bestScore_ < score) {
                    bestScore_ = score;
                    bestIdx_ = k;
                }
            }
            if (bestIdx_ != j) {
                int tmp = getTurnEntry(j);
                setTurnEntry(j, getTurnEntry(bestIdx_));
                setTurnEntry(bestIdx_, tmp);
            }
        }

        if (bestIdx != 255) {
            setTurnEntry(listCount - 1, bestIdx);
        }

        // Marks the queued actors as having acted: units get 2 if they are the refill pick and 1
        // otherwise, and bars get stat 37 = 1.
        for (int j = 0; j < listCount; j++) {
            int id = getTurnEntry(j);
            int score = 0;
            if (id < 4) {
                if (id == bestIdx) {
                    setUnitParam(id, 23, 2);
                } else {
                    setUnitParam(id, 23, 1);
                }
                score = priorityOf(id);
            } else if (id != 255) {
                setStat(id - 4, 37, 1);
                score = timeOfBar(id - 4);
            }

        }

        // Slots past listCount up to the fixed size 8 are filled with 255 meaning empty.
        for (int j = listCount; j < 8; j++) {
            setTurnEntry(j, 255);
        }
    }

    public void removeFromQueue(int id) {
        for (int i = 0; i < listCount; i++) {
            if (getTurnEntry(i) == id) {
                for (int j = i; j < listCount - 1; j++) {
                    setTurnEntry(j, getTurnEntry(j + 1));
                }
                listCount--;
                return;
            }
        }
    }

    /**
     * Speed less param 24, scaled by param 0 + 1, e.g. (30-6)*(2+1) = 72.
     */
    public int priorityOf(int unit) {
        return (getSpeed(unit) - getUnitParam(unit, 24)) * (getUnitParam(unit, 0) + 1);
    }

    public int timeOfBar(int i) {
        return getSpeed(i + 4);
    }

    /**
     * Speed (AGL): param 13 for units, stat 10 for bars (id - 4). Status 45 raises it by 25%, e.g.
     * 30 gives 37.
     */
    public int getSpeed(int id) {
        int spd;
        if (id < 4) {
            spd = getUnitParam(id, 13);
        } else {
            spd = getStat(id - 4, 10);
        }
        if (hasStatus(id, 45)) {
            spd = spd * 125 / 100;
        }
        return spd;
    }

    /**
     * Wraps to the previous live bar (stat 34 == 0). It stops after a full circle, so the index
     * stays put if none are live.
     */
    public void selectPrev() {
        int oldIndex = cursor2[1];
        boolean cont = true;
        do {
            if (cursor2[1] == 0) {
                cursor2[1] = enemyCount - 1;
            } else {
                cursor2[1]--;
            }
            if (getStat(cursor2[1], 34) == 0) {
                cont = false;
            } else if (oldIndex == cursor2[1]) {
                cont = false;
            }
        } while (cont);
    }

    public void selectNext() {
        int oldIndex = cursor2[1];
        boolean cont = true;
        do {
            if (cursor2[1] == enemyCount - 1) {
                cursor2[1] = 0;
            } else {
                cursor2[1]++;
            }
            if (getStat(cursor2[1], 34) == 0) {
                cont = false;
            } else if (oldIndex == cursor2[1]) {
                cont = false;
            }
        } while (cont);
    }

    /**
     * Wraps within commandRowCount entries and keeps a four-row window starting at cursor2[2];
     * wrapping to the end shows the last four rows.
     */
    public void moveCursorUp() {
        if (cursor2[0] == 0) {
            cursor2[0] = commandRowCount - 1;
        } else {
            cursor2[0]--;
        }
        if (cursor2[2] <= cursor2[0] && cursor2[0] <= cursor2[2] + 3) {
            // selection still inside the four visible rows
        } else if (cursor2[0] == commandRowCount - 1) {
            cursor2[2] = cursor2[0] - 3;
        } else {
            cursor2[2] = cursor2[0];
        }
    }

    public void moveCursorDown() {
        if (cursor2[0] == commandRowCount - 1) {
            cursor2[0] = 0;
        } else {
            cursor2[0]++;
        }
        if (cursor2[2] <= cursor2[0] && cursor2[0] <= cursor2[2] + 3) {
            // selection still inside the four visible rows
        } else if (cursor2[0] == 0) {
            cursor2[2] = 0;
        } else {
            cursor2[2] = cursor2[0] - 3;
        }
    }




   public boolean markTargetDefeated() {
      // The value 65535 in battleData[0] marks an action aimed at every slot, so each slot is
      // checked. Otherwise only the slot under cursor2[1] is checked.
      if (this.battleData[0] == 65535) {
         return this.markDefeatedEnemies();
      } else if (this.getStat(this.cursor2[1], 3) <= 0) {
         // When stat 3 has reached 0 or below, flag 34 is set to 2 on the slot. Slots carrying
         // this flag are skipped by updateAllStats and markDefeatedEnemies.
         this.setStat(this.cursor2[1], 34, 2);
         return true;
      }
      return false;
   }


   public void updateAllStats() {
      for(int slot = 0; slot < this.enemyCount; slot++) {
         if (this.getStat(slot, 34) == 0) {
            // Slot indexes are shifted by 4 when passed to applyDamage. The per-slot damage
            // lives at battleData[9 + slot].
            this.applyDamage(slot + 4, this.battleData[9 + slot]);
         }
      }

   }

   public boolean markDefeatedEnemies() {
      boolean opened = false;

      for(int slot = 0; slot < this.enemyCount; slot++) {
         // The check on stat 34 keeps a slot from being flagged twice, so the method reports true
         // only when a new slot changed.
         if (this.getStat(slot, 3) <= 0 && this.getStat(slot, 34) == 0) {
            this.setStat(slot, 34, 2);
            opened = true;
         }
      }

      return opened;
   }


   public void beginUnitTurn(int unit) {
      int value;
      // The value is raised by 4 and capped at 6. For example, 1 becomes 5, and 3 becomes 6 rather
      // than 7.
      if ((value = this.getUnitParam(unit, 6)) + 4 >= 6) {
         this.setUnitParam(unit, 6, 6);
      } else {
         this.setUnitParam(unit, 6, value + 4);
      }

      this.setGuardState(unit, 0);
      // Setting menuState to -1 returns the menu to its top level, and setting commandRowCount to 0
      // empties the visible list.
      this.menuState = -1;
      this.commandRowCount = 0;
   }

   public void buildUnitMenu(int unit) {
      int count;
      for(count = 0; count < 4; ++count) {
         this.setLabel(count, "");
         this.setMenuValue(count, 0, -1);
         this.setMenuValue(count, 1, -1);
      }

      this.commandRowCount = 0;
      count = 0;

      int skill;
      for(skill = 0; skill < 6; ++skill) {
         // A skill is listed only when its field 5 matches the current menuState and unit param 6
         // is at least 2.
         if (this.getSkill(unit, skill, 5) == this.menuState && this.getUnitParam(unit, 6) >= 2) {
            this.setLabel(count, this.getSkillName(unit, skill));
            this.setMenuValue(count, 0, skill);
            this.setMenuValue(count, 1, this.getSkill(unit, skill, 6));
            ++count;
         }
      }

      for(skill = 0; skill < 6; ++skill) {
         // A skill is listed only when unit param 0 + 1 falls in the half-open range [field 8,
         // field 9).
         if (this.getTechniqueValue(unit, skill, 10) == this.menuState && this.getUnitParam(unit, 6) >= 2 && this.getTechniqueValue(unit, skill, 8) <= this.getUnitParam(unit, 0) + 1 && this.getUnitParam(unit, 0) + 1 < this.getTechniqueValue(unit, skill, 9)) {
            this.setLabel(count, this.getTechniqueName(unit, skill));
            // Offsetting the value by 16 keeps these entries apart from the plain skill indexes 0
            // to 5 above.
            this.setMenuValue(count, 0, 16 + skill);
            this.setMenuValue(count, 1, 2);
            ++count;
         }
      }

      // A trailing entry is added only when at least one skill was listed. At the top level it is
      // the menu entry (144); in a submenu it is the exit entry (128).
      if (count != 0 && this.menuState == -1) {
         this.setLabel(count, "ﾒﾆｭｰ");
         this.setMenuValue(count, 0, 144);
         this.setMenuValue(count, 1, -1);
         ++count;
      } else if (count != 0 && this.menuState != -1) {
         this.setLabel(count, "終了");
         this.setMenuValue(count, 0, 128);
         this.setMenuValue(count, 1, -1);
         ++count;
      }

      // commandRowCount holds the number of visible menu rows, and cursor2[0] and cursor2[2] are reset
      // so the cursor starts at the first row.
      this.commandRowCount = count;
      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildSkillMenu(int unit) {
      boolean hasFlaggedUnit = false;

      int index;
      for(index = 0; index < 10; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      for(index = 0; index < 4; ++index) {
         if (this.getUnitParam(index, 19) != 0) {
            hasFlaggedUnit = true;
         }
      }

      this.commandRowCount = 0;
      int count = 0;
      int skillCount = this.etherCounts[unit];

      for(int skill = 0; skill < skillCount; ++skill) {
         boolean usable = true;
         if (this.getEtherValue(unit, skill, 6) <= this.getUnitParam(unit, 0) + 1 && (this.getEtherValue(unit, skill, 7) & 1) != 0) {
            // When the skill type is 7 and no party unit has param 19 set, the skill is hidden.
            if (this.getEtherValue(unit, skill, 1) == 7 && !hasFlaggedUnit) {
               usable = false;
            }

            if (usable) {
               this.setLabel(count, this.getEtherName(unit, skill));
               int length = this.labels[count].length();

               // pad the name so the cost column lines up
               for(int pad = 0; pad < 11 - length; ++pad) {
                  this.labels[count] = this.labels[count] + " ";
               }

               int multiplier = 1;
               if (this.hasStatus(unit, 25)) {
                  multiplier = 2;
               }

               // Because 0 * multiplier is always 0, column 0 is read whether or not status 25 is
               // present. The cost is shown as two digits, so 7 appears as "07"; a cost of 100 or
               // more would print three or more digits.
               int tens = this.getEtherValue(unit, skill, 0 * multiplier) / 10;
               int ones = this.getEtherValue(unit, skill, 0 * multiplier) % 10;
               this.labels[count] = this.labels[count] + "EP:" + tens + ones;
               this.setMenuValue(count, 0, skill);
               this.setMenuValue(count, 1, -1);
               ++count;
            }
         }
      }

      this.setLabel(count, "戻る");
      this.setMenuValue(count, 0, 128);
      this.setMenuValue(count, 1, -1);
      ++count;
      // With four rows or fewer, the rows before "戻る" are bound to key commands 0, 1 and 2 so that
      // selectByKey can jump to them.
      if (count <= 4) {
         for(index = 0; index < count - 1; ++index) {
            this.setMenuValue(index, 1, 0 + index);
         }
      }

      this.commandRowCount = count;
      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildBattleList() {
      boolean hasFlaggedUnit = false;

      for(int index = 0; index < 66; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      for(int unit = 0; unit < 4; ++unit) {
         if (this.getUnitParam(unit, 19) != 0) {
            hasFlaggedUnit = true;
         }
      }

      this.commandRowCount = 0;

      for(int item = 0; item < 66; ++item) {
         boolean usable = true;
         // An item is listed only when table column 0 is 0, flag bit 1 is set in column 2, and the
         // owned count is nonzero.
         if (0 == this.getItemParam(item, 0) && (this.getItemParam(item, 2) & 1) != 0 && this.skillTable[item][0] != 0) {
            if (this.getItemParam(item, 1) == 7 && !hasFlaggedUnit) {
               usable = false;
            }

            if (usable) {
               this.setLabel(this.commandRowCount, this.getItemText(item, 0));
               this.setMenuValue(this.commandRowCount, 0, item);
               this.setMenuValue(this.commandRowCount, 1, -1);
               int length = this.labels[this.commandRowCount].length();

               // pad the name so the count column lines up
               for(int pad = 0; pad < 13 - length; ++pad) {
                  this.labels[this.commandRowCount] = this.labels[this.commandRowCount] + " ";
               }

               // The count is shown as two digits. A count of 100 or more widens the label.
               int tens = this.skillTable[item][0] / 10;
               int ones = this.skillTable[item][0] % 10;
               this.labels[this.commandRowCount] = this.labels[this.commandRowCount] + "x" + tens + ones;
               ++this.commandRowCount;
            }
         }
      }

      this.setLabel(this.commandRowCount, "戻る");
      this.setMenuValue(this.commandRowCount, 0, 128);
      this.setMenuValue(this.commandRowCount, 1, -1);
      ++this.commandRowCount;
      if (this.commandRowCount <= 4) {
         for(int index = 0; index < this.commandRowCount - 1; ++index) {
            this.setMenuValue(index, 1, 0 + index);
         }
      }

      this.cursor2[0] = 0;
      this.cursor2[2] = 0;
   }

   public void buildMainMenu() {
      for(int index = 0; index < 10; ++index) {
         this.setLabel(index, "");
         this.setMenuValue(index, 0, -1);
         this.setMenuValue(index, 1, -1);
      }

      // Column 1 binds the first three entries to key commands 0 to 2. "戻る" gets -1, so no key
      // selects it.
      this.setLabel(0, "ＥＴＨＥＲ");
      this.setMenuValue(0, 0, 0);
      this.setMenuValue(0, 1, 0);
      this.setLabel(1, "ＩＴＥＭ");
      this.setMenuValue(1, 0, 1);
      this.setMenuValue(1, 1, 1);
      this.setLabel(2, "ＧＵＡＲＤ");
      this.setMenuValue(2, 0, 2);
      this.setMenuValue(2, 1, 2);
      this.setLabel(3, "戻る");
      this.setMenuValue(3, 0, 3);
      this.setMenuValue(3, 1, -1);
      this.commandRowCount = 4;
   }

   public int menuState;
   public static boolean noneFlag = false;
   public int pendingCount;
   public int openCount;
   public int[] slots;
   public int dropCount;
   public int requestFlag;
   public int buttonHandled;


   public String getLabel(int index) {
      // Indexes outside 0 to 65 read as an empty string and are ignored on write, which matches
      // the 66-row label buffer.
      return index >= 0 && index < 66 ? this.labels[index] : "";
   }

   public void setLabel(int index, String text) {
      if (index >= 0 && index < 66) {
         this.labels[index] = text;
      }

   }

   public String getItemText(int item, int column) {
      return item >= 0 && item < 66 ? (column >= 0 && column < 2 ? this.stringTables[8][item][column] : "") : "";
   }

   public int getMenuValue(int index, int column) {
      return index >= 0 && index < 66 ? (column >= 0 && column < 2 ? this.labelLinks[index][column] : 0) : 0;
   }

   public void setMenuValue(int index, int column, int value) {
      if (index >= 0 && index < 66 && column >= 0 && column < 2) {
         this.labelLinks[index][column] = value;
      }

   }

   public boolean selectByKey() {
      byte command = -1;
      // The key bits are checked in order 256, 512, 1024, and the first match wins. With no match
      // the command stays -1, which would select any of the first four rows whose column 1 is -1.
      if ((this.keyState & 256) != 0) {
         command = 0;
      } else if ((this.keyState & 512) != 0) {
         command = 1;
      } else if ((this.keyState & 1024) != 0) {
         command = 2;
      }

      for(int index = 0; index < 4; ++index) {
         if (this.getMenuValue(index, 1) == command) {
            this.cursor2[0] = index;
            return true;
         }
      }

      return false;
   }

   public void advanceMenuState(int choice) {
      // From the top level (-1), choices 0 and 1 open substates 0 and 1. Each substate then maps
      // to 2/3 or 4/5. Any other choice, or any deeper state, goes to 6.
      if (this.menuState == -1) {
         if (choice == 0) {
            this.menuState = 0;
         } else if (choice == 1) {
            this.menuState = 1;
         } else {
            this.menuState = 6;
         }
      } else if (this.menuState == 0) {
         if (choice == 0) {
            this.menuState = 2;
         } else if (choice == 1) {
            this.menuState = 3;
         } else {
            this.menuState = 6;
         }
      } else if (this.menuState == 1) {
         if (choice == 0) {
            this.menuState = 4;
         } else if (choice == 1) {
            this.menuState = 5;
         } else {
            this.menuState = 6;
         }
      } else {
         this.menuState = 6;
      }

   }

   /**
    * This fills unitIds with eligible party units ordered by the given stat and returns how many
    * there are (0 to 4). pickWeightedUnit reads that prefix.
    */
   public int sortPartyByStat(int stat, int order) {
      for(int index = 0; index < 4; ++index) {
         // Slots are reset to 255 first so that entries past count never hold a stale unit.
         this.unitIds[index] = 255;
      }

      int position;
      int count = position = 0;

      int unit;
      while(position < 4) {
         unit = this.getPosition(position);
         // A unit is kept only when it holds a real position (not 255) and both param 19 and param
         // 20 are zero.
         if (unit != 255 && this.getUnitParam(unit, 19) == 0 && this.getUnitParam(unit, 20) == 0) {
            this.unitIds[count] = unit;
            ++count;
         }

         ++position;
      }

      // selection sort: ascending when order is 0, descending otherwise
      for(position = 0; position < count - 1; ++position) {
         int best = position;
         int bestValue = this.getUnitParam(this.unitIds[position], stat);

         for(int other = position + 1; other < count; ++other) {
            int value = this.getUnitParam(this.unitIds[other], stat);
            if (order == 0) {
               if (bestValue > value) {
                  bestValue = value;
                  best = other;
               }
            } else if (bestValue < value) {
               bestValue = value;
               best = other;
            }
         }

         if (best != position) {
            int swap = this.unitIds[position];
            this.unitIds[position] = this.unitIds[best];
            this.unitIds[best] = swap;
         }
      }

      return count;
   }

   public int pickWeightedUnit(int stat, int order) {
      // The value 0 is returned when count is 0 or when every weight is exhausted by truncation.
      int picked = 0;
      int count = this.sortPartyByStat(stat, order);
      int totalWeight = 0;

      for(int index = 0; index < count; ++index) {
         // The weights run from count down to 1. Their total is count*(count+1)/2, which is 10 for
         // four units.
         totalWeight += index + 1;
      }

      // weighted random pick: entries earlier in the sorted list are more likely
      int roll = this.randomRange(0, 98);
      int accumulated = 0;

      for(int index = 0; index < count; ++index) {
         // Each weight is the entry's share of 100 in integer arithmetic. With count 3 the total
         // weight is 6, so the weights are 50, 33 and 16 and the cumulative bounds are 50, 83 and
         // 99.
         int weight = (count + 1 - (index + 1)) * 100 / totalWeight;
         if (roll < weight + accumulated) {
            picked = this.unitIds[index];
            break;
         }

         accumulated += weight;
      }

      return picked;
   }

   public void compactList() {
      for(int index = 0; index < this.listCount; index++) {
         // This shifts every entry down by one and drops index 0. The last step reads
         // getTurnEntry(listCount), one past the live range, which becomes the new tail before
         // listCount is decremented.
         this.setTurnEntry(index, this.getTurnEntry(index + 1));
      }

      --this.listCount;
      // The message queue is advanced only when flags[1] is set. pendingActor below 4 takes the
      // advanceUnitQueue path.
      if (this.flags[1]) {
         if (this.pendingActor < 4) {
            this.advanceUnitQueue();
         } else {
            this.advanceQueue();
         }
      }

      this.dropCount = 0;

      for(int index = 0; index < 4; ++index) {
         this.frameGuard[index] = 0;
      }

   }

   public void spendActionPoints(int unit, int amount) {
      // The result is clamped at 0, so the param never goes negative.
      int result = this.getUnitParam(unit, 6) - amount;
      if (result <= 0) {
         result = 0;
      }

      this.setUnitParam(unit, 6, result);
   }

   public void spendEp(int unit, int amount) {
      int current = this.getUnitParam(unit, 4);
      int multiplier = 1;
      if (this.hasStatus(unit, 25)) {
         multiplier = 2;
      }

      // Status 25 doubles the amount taken from param 4, and the result is clamped at 0.
      int result = current - amount * multiplier;
      if (result <= 0) {
         result = 0;
      }

      this.setUnitParam(unit, 4, result);
   }

   public void applyDamage(int id, int amount) {
      // Ids 0-3 lose param 2 (HP), ids of 4 and up lose stat 3 of enemy row id - 4. The result is
      // clamped at 0.
      int result;
      if (id < 4) {
         result = this.getUnitParam(id, 2) - amount;
         if (result <= 0) {
            result = 0;
         }

         this.setUnitParam(id, 2, result);
      } else {
         result = this.getStat(id - 4, 3) - amount;
         if (result <= 0) {
            result = 0;
         }

         this.setStat(id - 4, 3, result);
      }
   }

   public boolean markEtherTargetsDefeated() {
      boolean opened = false;
      // Effect 48 applies to every slot that holds an id; effect 47 applies only to the slot in
      // battleData[4]. Any other effect changes nothing.
      int effectType = this.getEtherValue(this.battleData[2], this.battleData[3], 3);
      if (effectType == 48) {
         for(int slot = 0; slot < this.enemyCount; ++slot) {
            if (this.battleData[9 + slot] != 65535 && this.getStat(slot, 34) == 0 && this.getStat(slot, 3) <= 0) {
               this.setStat(slot, 34, 2);
               opened = true;
            }
         }
      } else if (effectType == 47) {
         // battleData[4] stores the target with the same +4 offset, so subtracting 4 gives the
         // slot index.
         int slot = this.battleData[4] - 4;
         if (this.getStat(slot, 3) <= 0) {
            this.setStat(slot, 34, 2);
            opened = true;
         }
      }

      return opened;
   }

   public boolean allSlotsUsed() {
      int used = 0;

      for(int slot = 0; slot < this.enemyCount; ++slot) {
         if (this.getStat(slot, 34) != 0) {
            ++used;
         }
      }

      // This is true only when every one of the enemyCount slots has flag 34 set. It is also true
      // when enemyCount is 0.
      return used >= this.enemyCount ? true : false;
   }

   public void updateTargetStat() {
      this.applyDamage(this.cursor2[1] + 4, this.battleData[0]);
   }

   public void applyEtherDamage() {
      int effectType = this.getEtherValue(this.battleData[2], this.battleData[3], 3);
      if (effectType == 48) {
         for(int slot = 0; slot < this.enemyCount; ++slot) {
            if (this.battleData[9 + slot] != 65535 && this.getStat(slot, 34) == 0) {
               this.applyDamage(slot + 4, this.battleData[9 + slot]);
            }
         }
      } else if (effectType == 47) {
         int slot = this.battleData[4] - 4;
         if (this.battleData[9] != 65535) {
            this.applyDamage(slot + 4, this.battleData[9]);
         }
      }

   }



    public boolean saveState;
    public boolean resetMenuState;
    public int logoTimer;
    public int soundState;
    public int selectedSlot;
    public int unitState;
    public int statusTicks;
    public int[][] enemyStats;
    public int battleVariation;
    public int itemState;
    public int commandQueueLength;
    public int playbackState;
    public int openState;
    public boolean nextChapterState;
    public Image[] effectImages;
    public int[][] progressTable;
    public int[][][] systemData;

    // Battle logic: enemy turn. Choose action and target, then calculate the result
    public void decideEnemyAction() {
    	int actionType = 0;
    	// Turn-order entries 0-3 are party slots and 4 and up are enemies, so subtracting 4 gives
    	// the enemyStats row; the same offset is added back for hasStatus.
    	int unit = getTurnEntry(0) - 4;

    	final int standardActionRate = getStat(unit, 20);
    	final int targetRule = getStat(unit, 21);
    	int rand = randomRange(0, 9);

    	// Below this threshold the unit's standard action (field 11) is used
    	int threshold = 0;
    	// Field 20 sets how often the standard action is used: 0 always, 1 for rolls 0-6 (70%), 2
    	// for 0-4 (50%), 3 for 0-2 (30%); any other value keeps 0, so the action is always random.
    	switch (standardActionRate) {
    	case 0:
    		threshold = 10;
    		break;

    	case 1:
    		threshold = 7;
    		break;

    	case 2:
    		threshold = 5;
    		break;

    	case 3:
    		threshold = 3;
    		break;
    	}

    	switch (getStat(unit, 23)) {
    	case 1:
    		if (getStat(unit, 36) < 1)
    			threshold = 10;
    		break;

    	case 2:
    		// With a limit of 200 in field 38, the standard action is forced while field 3 is
    		// above 40.
    		if (getStat(unit, 3) > getStat(unit, 38) / 5)
    			threshold = 10;
    		break;

    	case 3:
    		// With a limit of 200 in field 38, the standard action is forced while field 3 is
    		// above 100.
    		if (getStat(unit, 3) > getStat(unit, 38) / 2)
    			threshold = 10;
    		break;

    	case 4:{
    		int count = 0;
    		for (int i = 0; i < enemyCount; i++) {
    			if (getStat(i, 34) == 0)
    				count++;
    		}

    		// Counts enemies whose field 34 is 0; the standard action is forced while more than
    		// one of them remains.
    		if (count > 1)
    			threshold = 10;
    		}
    		break;

    	case 5:
    		if (getMode() != 1)
    			threshold = 10;
    		break;
    	}

    	if (hasStatus(unit + 4, 22))
    		threshold = 10;

    	// A roll at or above the threshold, or no standard action in field 11 (-1), picks a random
    	// filled slot from fields 13-18; with threshold 10 the roll (0-9) never reaches it, so the
    	// standard action is forced unless field 11 is -1.
    	if (rand >= threshold || enemyStats[unit][11] == -1) {
    		// Select random action
    		int count = 0;
    		for (int i = 0; i < 6; i++) {
    			// 13-18, action slots
    			if (getStat(unit, 13 + i) != -1)
    				count++;
    		}
    		// Slot ids are offset by 48 so an enemyActionId of 48 or more marks a slot action and lower
    		// values a standard action; getSystemCell is called with enemyActionId - 48 to undo the
    		// offset.
    		enemyActionId = getStat(unit, 13 + randomRange(0, count - 1)) + 48;
    		actionType = getSystemCell(enemyActionId - 48, 6);

    		// A slot action whose type (field 6) is above 25 is swapped for the standard action
    		// while field 3 equals field 38, e.g. a unit at 40 of 40.
    		if (getSystemCell(enemyActionId - 48, 6) > 25 && getStat(unit, 3) == getStat(unit, 38))
    			enemyActionId = getStat(unit, 11);
    	}
    	else
    		// Or select standard action
    		enemyActionId = getStat(unit, 11);

    	// Select a target
    	if (targetRule == 0)
    		windowPos[1] = pickWeightedUnit(2, 0);
    	else if (targetRule == 1)
    		windowPos[1] = pickWeightedUnit(2, 1);
    	else if (targetRule == 2)
    		windowPos[1] = pickWeightedUnit(13, 1);
    	else if (targetRule == 3)
    		windowPos[1] = pickWeightedUnit(13, 0);
    	else if (targetRule == 4)
    		windowPos[1] = pickWeightedUnit(7, 1);
    	else if (targetRule == 5)
    		windowPos[1] = pickWeightedUnit(9, 1);
    	else {
    		int target;
    		// Repeats until the roll lands on an occupied position (not 255) whose unit has fields
    		// 20 and 19 both 0; if no such unit exists this never ends.
    		do {
    			rand = 1;
    			target = getPosition(randomRange(0, 3));

    			if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    				rand = 0;
    		} while (rand != 0);
    		windowPos[1] = target;
    	}

    	if (enemyActionId >= 48) {
    		// A status action (type 13-25 but not 22) against a target that already has that
    		// status falls back to the standard action, so the turn is not spent on it again.
    		if (getSystemCell(enemyActionId - 48, 5) != 0
    				&& actionType >= 13 && actionType <= 25 && actionType != 22)
    			if (hasStatus(windowPos[1], actionType))
    				enemyActionId = getStat(unit, 11);
    	}

    	windowPos[0] = 1; // 1 = party member target / 0 = enemy-side target
    	// Status 22 on the acting unit overrides the chosen target with a random live unit on
    	// either side; it also forced the standard action above.
    	if (hasStatus(unit + 4, 22)) {
    		int target;
    		do { // Random target on either side
    			rand = 1;
    			windowPos[0] = randomRange(0, 1);

    			if (windowPos[0] == 0) {
    				// randomRange(0, enemyCount - 1) never returns 255, so that check only matters
    				// for the party side; an enemy is accepted while its field 34 is 0.
    				target = randomRange(0, enemyCount - 1);
    				if (target != 255 && getStat(target, 34) == 0)
    					rand = 0;
    			}
    			else {
    				target = getPosition(randomRange(0, 3));
    				if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    					rand = 0;
    			}

    		} while (rand != 0);
    		windowPos[1] = target;
    	}

    	// windowPos[0] picks the formula: 0 means an enemy hits its own side, 1 means it hits the
    	// party.
    	if (windowPos[0] == 0)
    		battleState[0] = calcEnemyToEnemyDamage(windowPos[1], unit);
    	else
    		battleState[0] = calcHitDamage(windowPos[1], unit);

    	battleState[1] = 0;
    }

    // Battle logic: ally turn with a random target on either side, calculate the result
    public void decideAllyAction() {
    	final int turn = getTurnEntry(0);

    	// chosenCommand is rolled as 0 or 1 before the target is chosen.
    	chosenCommand = randomRange(0, 1);
    	int rand = 1;
    	int target;
    	// Same target search as for a confused enemy: repeats until a live unit on either side is
    	// hit, and never ends if there is none.
    	do {
    		rand = 1;
    		windowPos[0] = randomRange(0, 1);

    		if (windowPos[0] == 0) {
    			target = randomRange(0, enemyCount - 1);
    			if (target != 255 && getStat(target, 34) == 0)
    				rand = 0;
    		}
    		else {
    			target = getPosition(randomRange(0, 3));
    			if (target != 255 && getUnitParam(target, 20) == 0 && getUnitParam(target, 19) == 0)
    				rand = 0;
    		}
    	} while (rand != 0);
    	windowPos[1] = target;

    	if (windowPos[0] == 0)
    		battleState[0] = calcAttackDamage(turn, windowPos[1]);
    	else
    		battleState[0] = calcPartyToPartyDamage(turn, windowPos[1]);

    	battleState[1] = 0;
    }

    public boolean checkPartyWiped(int unit) {
    	// Applies the damage in battleState[0] before the HP check, so the check sees the new
    	// value.
    	applyDamage(unit, battleState[0]);

    	if (getUnitParam(unit, 2) <= 0) {
    		// Status 43 revives the unit once at 1 HP and is used up; without it HP is clamped to
    		// 0, field 19 is set, all 49 statuses are cleared and the unit leaves the queue.
    		if (hasStatus(unit, 43)) { // Resurrected
    			setUnitParam(unit, 2, 1);
    			setUnitParam(unit, 19, 0);
    			clearStatus(unit, 43);
    			refreshStatusIcon(unit);
    		}
    		else {
    			setUnitParam(unit, 2, 0);
    			setUnitParam(unit, 19, 1);

    			for (int i = 0; i < 49; i++)
    				clearStatus(unit, i);

    			setUnitParam(unit, 25, 255);
    			removeFromQueue(unit);
    		}
    	}

    	int total = 0;
    	int dead = 0;
    	for (int i = 0; i < 4; i++) {
    		if (getUnitParam(i, 20) != 0)
    			continue;
    		else
    			total++;

    		if (getUnitParam(i, 19) != 0) // dead
    			dead++;
    	}

    	// Only slots with field 20 at 0 are counted; if all are excluded, 0 == 0 and the party
    	// counts as wiped.
    	if (dead == total)
    		return true;
    	else
    		return false;
    }

    public boolean checkBattleOver() {
    	for (int i = 0; i < 4; i++) {
    		final int target = getPosition(i);
    		if (target == 255 || getUnitParam(target, 19) != 0 || getUnitParam(target, 20) != 0)
    			continue;

    		// Each live member's damage is read from battleState[10 + unit index], so battleState
    		// needs at least 14 entries.
    		applyDamage(target, battleState[10 + target]);

    		if (getUnitParam(target, 2) <= 0) {
    			if (hasStatus(target, 43)) { // Resurrected
    				setUnitParam(target, 2, 1);
    				setUnitParam(target, 19, 0);
    				clearStatus(target, 43);
    				refreshStatusIcon(target);
    			}
    			else {
    				setUnitParam(target, 2, 0);
    				setUnitParam(target, 19, 1);

    				for (int j = 0; j < 49; j++)
    					clearStatus(target, j);

    				setUnitParam(target, 25, 255);
    				removeFromQueue(target);
    			}
    		}
    	}
        int total = 0;
        int dead = 0;
        for (int i = 0; i < 4; i++) {
            if (getUnitParam(i, 20) != 0)
                continue;
            else
                total++;

            if (getUnitParam(i, 19) != 0) // dead
                dead++;
        }

        if (dead == total)
            return true;
        else
            return false;
    }

    public void resetUnitTurns() {
    	for (int i = 0; i < 4; i++)
    		setUnitParam(i, 23, 0);

    	for (int i = 0; i < enemyCount; i++)
    		setStat(i, 37, 0);
    }

    public void clearSetFlags() {
        for (int i = 0; i < 5; i++)
            panelDirty[i] = false;
    }

    public void restoreSetFlags() {
        for (int i = 0; i < 5; i++)
            panelDirty[i] = pendingPanelDirty[i];
    }

    public void clearFlagsBuffer() {
        for (int i = 0; i < 5; i++)
            pendingPanelDirty[i] = false;
    }

    public void setFlag(int index) {
        panelDirty[index] = true;
    }

    public void markFlag(int index) {
        pendingPanelDirty[index] = true;
    }

    public int getTurnEntry(int idx) {
        if (idx >= 0 && idx < 8)
            return intTables[1][idx];
        return 0;
    }

    public void setTurnEntry(int idx, int value) {
        if (idx >= 0 && idx < 8)
            intTables[1][idx] = value;
    }

    public int getPosition(int index) {
        if (index >= 0 && index < 4)
            return intTables[0][index];
        return 255; // empty
    }

    public void setPosition(int index, int value) {
        if (index >= 0 && index < 4) {
            // Only unit indexes 0-3 or 255 (empty) are stored; any other value is dropped without
            // notice.
            if ((value >= 0 && value < 4) || value == 255)
                intTables[0][index] = value;
        }
    }

    // Next party slot (0..3) that the script's slot-fill opcode sets; it wraps after slot 3.
    public int cycleIndex;

    public int getUnitParam(int unit, int field) {
        if (unit < 0 || unit >= 4)
            return 0;
        if (field < 0 || field >= 26)
            return 0;
        return unitParams[unit][field];
    }

    public void setUnitParam(int unit, int field, int val) {
        if (unit < 0 || unit >= 4)
            return;
        if (field < 0 || field >= 26)
            return;
        unitParams[unit][field] = val;
    }

    public int getStat(int enemyIdx, int field) {
        if (enemyIdx < 0 || enemyIdx >= enemyCount)
            return 0;
        if (field < 0 || field >= 40)
            return 0;
        return enemyStats[enemyIdx][field];
    }

    /**
     * These variants bound the row by 4 instead of enemyCount, so they reach rows 0-3 even when
     * fewer enemies are in use.
     */
    public int getStatChecked(int enemyIdx, int field) {
        if (enemyIdx < 0 || enemyIdx >= 4)
            return 0;
        if (field < 0 || field >= 40)
            return 0;
        return enemyStats[enemyIdx][field];
    }

    public void setStat(int enemyIdx, int field, int val) {
        if (enemyIdx < 0 || enemyIdx >= enemyCount)
            return;
        if (field < 0 || field >= 40)
            return;
        enemyStats[enemyIdx][field] = val;
    }

    public void setStatChecked(int enemyIdx, int field, int val) {
        if (enemyIdx < 0 || enemyIdx >= 4)
            return;
        if (enemyIdx < 0 || field >= 40)
            return;
        enemyStats[enemyIdx][field] = val;
    }

    public int getSkill(int partner, int skillId, int field) {
        if (partner < 0 || partner >= 4)
            return 0;
        if (skillId < 0 || skillId >= 6)
            return 0;
        if (field < 0 || field >= 9)
            return 0;
        return skillParams[partner][skillId][field];
    }

    public String getSkillName(int partner, int skillId) {
        if (partner < 0 || partner >= 4)
            return "";
        if (skillId < 0 || skillId >= 6)
            return "";
        return stringTables[2][partner][skillId];
    }

    public int getTechniqueValue(int partner, int techIdx, int techField) {
        if (partner < 0 || partner >= 4)
            return 0;
        if (techIdx < 0 || techIdx >= 6)
            return 0;
        if (techField < 0 || techField >= 12)
            return 0;
        return specialMoveParams[partner][techIdx][techField];
    }

    public String getTechniqueName(int unitNo, int index) {
        if (unitNo < 0 || unitNo >= 4)
            return "";
        if (index < 0 || index >= 6)
            return "";
        return stringTables[3][unitNo][index];
    }

    public int getEtherValue(int partner, int etherIdx, int field) {
        if (partner < 0 || partner >= 4)
            return 0;
        int etherCount = etherCounts[partner];
        // The valid range is per member, taken from etherCounts.
        if (etherIdx < 0 || etherIdx >= etherCount)
            return 0;
        if (field < 0 || field >= 8)
            return 0;
        return etherParams[partner][etherIdx][field];
    }

    public String getEtherName(int partner, int index) {
        if (partner < 0 || partner >= 4)
            return "";
        int etherCount = etherCounts[partner];
        if (index < 0 || index >= etherCount)
            return "";
        return stringTables[5][partner][index];
    }

    public int getItemParam(int itemNo, int type) {
        if (itemNo < 0 || itemNo >= 66)
            return 0;
        if (type < 0 || type >= 4)
            return 0;
        return numTables[4][itemNo][type];
    }

    public String getEnemyName(int index) {
        if (index < 0 || index >= 7)
            return "";
        return enemyNames[index];
    }

    public int getPartyValue(int index, int field) {
        if (index < 0 || index >= 7)
            return 0;
        if (field < 0 || field >= 6)
            return 0;
        return numTables[2][index][field];
    }

    public int getSystemCell(int index, int field) {
        if (index < 0 || index >= 10)
            return 0;
        if (field < 0 || field >= 7)
            return 0;
        return numTables[3][index][field];
    }

    public String getActionInfoText(int actionIdx, int act) {
        if (actionIdx < 0 || actionIdx >= 10)
            return "";
        if (act < 0 || act >= 4)
            return "";
        return stringTables[7][actionIdx][act];
    }

    public void initBattle() {
        // Image loading is wrapped in resetState(true)/resetState(false); rawData is dropped
        // afterwards and System.gc() at the end frees the buffers.
        resetState(true);

        enemyImages = new Image[7];
        int[] offsetSize;

                rawData = loadArchiveEntry(8);

                for (int i = 0; i < 7; i++) {
                    offsetSize = findIntRecord(rawData, i);

                    int offset = offsetSize[0];
                    int size = offsetSize[1];
                    enemyImages[i] = decodeImage(rawData, offset, size);
                }

                // Background depends on the stage
                if(4 <= stage && stage <= 5)
                	rawData = loadArchiveEntry(2);
                else if(6 <= stage && stage <= 7)
                	rawData = loadArchiveEntry(3);
                else
                	rawData = loadArchiveEntry(4);

                offsetSize = findIntRecord(rawData, 0);

                int offset = offsetSize[0];
                int size = offsetSize[1];
                battleBackground = decodeImage(rawData, offset, size);

                rawData = null;

                resetState(false);

        battleVariation = randomRange(0, 3);
        scrollY = 0;
        
        for (int i = 0; i < 4; i++) {
            setUnitParam(i, 17, 0);
            setUnitParam(i, 16, 0);
            setUnitParam(i, 6, 0);
            setUnitParam(i, 24, 0);
            // Field 25 is reset to 255, the same value a defeated unit gets.
            setUnitParam(i, 25, 255);
            setGuardState(i, 0);
        }

        clearAllStatus();

        // Every turn-order entry starts at 255, i.e. empty.
        for (int i = 0; i < 8; i++)
            setTurnEntry(i, 255);

        listCount = 0;
        // The reward pool that collectBonus fills starts empty in each battle.
        expPool = 0;
        flags[0] = false;
        flags[1] = false;

        animating = false;
        pendingActor = 0;
        launchState = 0;

        // A frameCounter of 0 or 1 picks background mode 2 or 3 and slot 3 before the stage is
        // checked.
        if (frameCounter == 0)
            setupBattle(2);
        else if (frameCounter == 1)
            setupBattle(3);
        else if (4 <= stage && stage <= 7)
            setupBattle(0);
        else
            setupBattle(1);

        clearSetFlags();
        clearFlagsBuffer();

        commandQueueLength = 0;

        for (int i = 0; i < 4; i++)
            colorTable[i] = -1;

        stopAllSound();

        if (frameCounter == 0 || frameCounter == 1)
            setMusic(3);
        else
            setMusic(2);

        playMusic();

        resetKeyState();
        setState(3);

        System.gc();
    }


   public static boolean suspended = false;
   public int selectedStat;
   public boolean fillMode;
   public boolean skipTurn;
   public boolean cardKeyFlag;
   public int logoFrame;
   public int posCount;
   public int softKeyState;
   public String textureName;
   public int[] resultValues;
   public int lineCount;
   public boolean[] softKeys;
   public int actionCount;
   public int[] queueOrder;
   public int[][] vanishTable;
   public int areaIndex;
   public int queueSize;
   public boolean jumpFlag;
   public String[] backLabels;
   public AudioPresenter sePlayer;
   public AudioPresenter bgmPlayer;
   public int inputDelay;
   public int[][] timerTable;
   public int[] choiceValues;
   public int[][][] systemTable;

   // Advances the battle state machine by one frame.
   public void runStep()
   {
      // Both buffer resets come before the switch, so the setFlag calls made by the current state
      // are the only ones that count for this frame.
      restoreSetFlags();
      clearFlagsBuffer();
      switch(getSubState()) {
         case 0:
            resetReadFlags();
            stopVibration();
            dirty = true;
            resetUnitTurns();
            resetQueue();
            resetBattleData();
            setSubState(1);
            startFade(0);
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 1:
            if (getFadeStatus() == 0)
            {
               setSubState(2);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 2:
            rebuildQueue();
            actionCount = 0;
            for (int i = 0; i < 4; i++)
            {
               frameGuard[i] = 0;
            }
            battleState[0] = battleState[1] = 0;
            // Actors numbered 0..3 go to command input (state 3). Higher numbers go to the enemy
            // turn (state 27), which uses getTurnEntry(0) - 4 as its side-relative index.
            if (getTurnEntry(0) <= 3)
            {
               setSubState(3);
            }
            else
            {
               setSubState(27);
            }
            break;
         case 3:
            // A unit with status 19 loses its turn. Its timers still tick and the queue moves on
            // through state 11.
            if (hasStatus(getTurnEntry(0), 19))
            {
               tickTimers(getTurnEntry(0));
               setSubState(11);
               break;
            }
            // Status 22 makes the unit act on its own through decideAllyAction. It always pays the
            // 2 action points and 10 meter.
            if (hasStatus(getTurnEntry(0), 22))
            {
               setFlag(0);
               setFlag(3);
               setFlag(4);
               decideAllyAction();
               beginUnitTurn(getTurnEntry(0));
               accumulatePartyMeter(10);
               spendActionPoints(getTurnEntry(0), 2);
               // windowPos[0] equal to 0 after decideAllyAction takes the attack path through
               // state 46. battleState[15] starts at 0 when the chosen member's frameGuard is 2,
               // and at 1 otherwise. Any other choice shakes the screen through state 44.
               if (windowPos[0] == 0)
               {
                  if (frameGuard[windowPos[1]] == 2)
                  {
                     battleState[15] = 0;
                  }
                  else
                  {
                     battleState[15] = 1;
                  }
                  setSubState(46);
                  break;
               }
               startVibration(30);
               setSubState(44);
               break;
            }
            softKeys[0] = false;
            // Selection restarts at member 0. If that member has stat 34 set, selectNext
            // moves the cursor off it.
            windowPos[1] = 0;
            if (getStat(windowPos[1], 34) != 0)
            {
               selectNext();
            }
            beginUnitTurn(getTurnEntry(0));
            buildUnitMenu(getTurnEntry(0));
            updateSlots();
            if (!flags[0])
            {
               updateSoftLabels(0);
            }
            softLabelType = 0;
            setSubState(4);
            setFlag(0);
            setFlag(3);
            setFlag(4);
            break;
         case 4:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            runQueuedCommand();
            setFlag(0);
            setFlag(2);
            setFlag(4);
            break;
         case 5:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[0] = calcAttackDamage(getTurnEntry(0), windowPos[1]);
            battleState[1] = 0;
            // Values below 16 are the plain attack path, which resolves against windowPos[1]
            // alone.
            if (chosenCommand >= 16)
            {
               accumulatePartyMeter(20);
               battleState[15] = 1;
               setSubState(6);
               // chosenCommand values of 16 and up are special moves, and chosenCommand - 16 is their
               // index. For example, 18 reads entry 2. Kinds 2, 3, 6, 7, 12 and 15 turn the attack
               // into an all-target hit.
               int enemyKind = getTechniqueValue(getTurnEntry(0), chosenCommand - 16, 11);
               if (enemyKind == 2 || enemyKind == 3 || enemyKind == 6 || enemyKind == 7 || enemyKind == 12 || enemyKind == 15)
               {
                  // 65535 in battleState[0] marks a hit on every target rather than a damage
                  // figure. States 9, 10, 29/31, 41, 43 and 45 test for it to choose
                  // updateAllStats, the party-wide status roll or checkBattleOver.
                  battleState[0] = 65535;
                  calcAllAttackDamage(getTurnEntry(0));
               }
            }
            else
            {
               accumulatePartyMeter(10);
               // frameGuard equal to 2 starts the two-phase animation in state 8 at phase 0, so it
               // plays twice. Any other value starts at phase 1 and plays once.
               if (frameGuard[windowPos[1]] == 2)
               {
                  battleState[15] = 0;
               }
               else
               {
                  battleState[15] = 1;
               }
               setSubState(8);
            }
            setFlag(2);
            setFlag(0);
            setFlag(4);
            break;
         case 6:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // The windup runs 32 frames before the hit resolves in state 7.
            if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               battleState[15] = 0;
               setSubState(7);
            }
            setFlag(2);
            setFlag(0);
            setFlag(4);
            break;
         case 7:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // The windup length comes from getEffectLength for the special move, so it varies per
            // move and is not fixed like the 32 frames in state 6.
            if (battleState[1] >= getEffectLength(getTurnEntry(0), chosenCommand - 16))
            {
               battleState[1] = 0;
               battleState[15] = 0;
               setSubState(9);
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 8:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            // playAttackSound fires on the first frame of each 5-frame phase. For unit 3 using
            // chosenCommand 2 or 3, it also fires on every frame from the second on. Two phases take
            // 10 frames, so the path from phase 0 is 10 frames and the path from phase 1 is 5
            // frames.
            if (battleState[1] == 1)
            {
               playAttackSound();
            }
            if (battleState[1] >= 2 && getTurnEntry(0) == 3 && (chosenCommand == 2 || chosenCommand == 3))
            {
               playAttackSound();
            }
            if (battleState[1] >= 5)
            {
               battleState[1] = 0;
               battleState[15]++;
               if (battleState[15] >= 2)
               {
                  battleState[15] = 0;
                  setSubState(9);
               }
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 9:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            // The counter advances by 2 per frame while under 16, then by 1 until it reaches 32.
            // From 0 that is 8 frames to reach 16, then 16 more to reach 32, so the result lands
            // on the 24th frame. Values 17 to 31 fall through with nothing but animation.
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] >= 32
                    && battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               // Party members are addressed as member + 4 for status checks, while member indexes
               // windowPos, pending events and card keys directly.
               int member = windowPos[1];
               // There is a 15% chance per resolution (a roll under 15 on 0..99) that status 22 is
               // lifted from the member who was hit.
               if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
               {
                  clearStatus(member + 4, 22);
               }
               // A counter spawn starts only when the member has no status 19, no animation is
               // running, and the member has both a pending event and a card key.
               if (!hasStatus(member + 4, 19) && !animating && rollSpecialAction(member) && canQueueBar(member))
               {
                  playEffect(4);
                  startEnemyAction(member);
                  setFlag(3);
               }
               if (chosenCommand >= 16)
               {
                  clearBonus(getTurnEntry(0));
                  // The bonus for a special move is computed from its entry. Units with
                  // param 23 equal to 2 also get a flat bonus of 10 on top of it.
                  addComputedBonus(getTurnEntry(0), chosenCommand - 16, 0);
                  if (getUnitParam(getTurnEntry(0), 23) == 2)
                  {
                     addBonus(getTurnEntry(0), 10);
                  }
                  if (markTargetDefeated())
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(10);
                  }
                  else if (randomRange(0, 99) < 30 && getStat(windowPos[1], 0) >= 0 && getStat(windowPos[1], 0) <= 3
                          && getTechniqueValue(getTurnEntry(0), chosenCommand - 16, 5) == 19)
                  {
                     battleState[1] = 0;
                     battleState[4] = windowPos[1] + 4;
                     battleState[8] = 52;
                     setSubState(42);
                  }
                  else if (battleState[0] == 65535
                          && getTechniqueValue(getTurnEntry(0), chosenCommand - 16, 5) == 22)
                  {
                     // Effect 22 from an all-target hit gives each living member (stat 34 equal to
                     // 0) its own 30% roll. battleState[4 + j] holds the per-member hit flag, so
                     // indexes 4 to 4 + enemyCount - 1 must stay free for it.
                     battleState[1] = 0;
                     battleState[4] = 0;
                     int count = 0;
                     for (int j = 0; j < enemyCount; j++)
                     {
                        if (getStat(j, 34) == 0 && randomRange(0, 99) < 30)
                        {
                           battleState[4 + j] = 1;
                           count++;
                        }
                     }
                     if (count != 0)
                     {
                        // Code 40 tells state 42 to apply status 22 to every flagged member. If no
                        // member was flagged, the turn ends the usual way.
                        battleState[8] = 40;
                        setSubState(42);
                     }
                     else if (hasStatus(getTurnEntry(0), 17))
                     {
                        // Status 17 deals a fifth of unit param 3 (integer division) through state
                        // 30. For example, 47 gives 9 and anything under 5 gives 0. windowPos[1]
                        // is pointed at the acting unit so the later states read it as the target.
                        battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                        battleState[1] = 0;
                        windowPos[1] = getTurnEntry(0);
                        setSubState(30);
                     }
                     else
                     {
                        tickTimers(getTurnEntry(0));
                        setSubState(11);
                     }
                  }
                  else if (hasStatus(getTurnEntry(0), 17))
                  {
                     battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getTurnEntry(0);
                     setSubState(30);
                  }
                  else
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else if (commandQueueLength < 1 && commandRowCount < 1)
               {
                  clearBonus(getTurnEntry(0));
                  if (getUnitParam(getTurnEntry(0), 23) == 2)
                  {
                     addBonus(getTurnEntry(0), 10);
                  }
                  if (markTargetDefeated())
                  {
                     setSubState(10);
                  }
                  else if (hasStatus(getTurnEntry(0), 17))
                  {
                     battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getTurnEntry(0);
                     setSubState(30);
                  }
                  else
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else
               {
                  setSubState(4);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 10:
            // The defeat sound plays on frame 1, and the follow-up runs on frame 17.
            battleState[1]++;
            if (battleState[1] == 1)
            {
               playEffect(11);
            }
            if (battleState[1] > 16)
            {
               collectBonus();
               // An effect-22 all-target hit that defeats an enemy still makes its party-wide
               // status roll here, using the same logic as state 9.
               if (allSlotsUsed())
               {
                  updateSoftLabels(4);
                  startFade(1);
                  setSubState(39);
               }
               else if (battleState[0] == 65535 && chosenCommand >= 16 && getTechniqueValue(getTurnEntry(0), chosenCommand - 16, 5) == 22)
               {
                  battleState[1] = 0;
                  battleState[4] = 0;
                  int count = 0;
                  for (int j = 0; j < enemyCount; j++)
                  {
                     if (getStat(j, 34) == 0 && randomRange(0, 99) < 30)
                     {
                        battleState[4 + j] = 1;
                        count++;
                     }
                  }
                  if (count != 0)
                  {
                     battleState[8] = 40;
                     setSubState(42);
                  }
                  else if (hasStatus(getTurnEntry(0), 17))
                  {
                     battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                     battleState[1] = 0;
                     windowPos[1] = getTurnEntry(0);
                     setSubState(30);
                  }
                  else
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(2);
            break;
         case 11:
            resetQueue();
            // scrollY steps 4 per frame through 0..28, so it takes 8 frames to wrap.
            // battleVariation then advances one step through 0..3 and the queue moves on.
            scrollY = (scrollY + 4) % 32;
            if (scrollY == 0)
            {
               battleVariation = (battleVariation + 1) % 4;
               setSubState(12);
            }
            setFlag(2);
            setFlag(3);
            break;
         case 12:
            compactList();
            battleState[0] = battleState[1] = 0;
            // When no actors remain, the queue is rebuilt in state 2 before anyone else acts.
            if (listCount <= 0)
            {
               setSubState(2);
            }
            else if (getTurnEntry(0) <= 3)
            {
               setSubState(3);
            }
            else
            {
               setSubState(27);
            }
            setFlag(3);
            break;
         case 13:
            if (!flags[0])
            {
               // Up (bit 1) and down (bit 2) are tested before anything else, so holding either
               // one suppresses both confirm and cancel.
               if ((keyState & 1) != 0)
               {
                  moveCursorUp();
               }
               else if ((keyState & 2) != 0)
               {
                  moveCursorDown();
               }
               else if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
               {
                  if (softKeys[0])
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     updateSoftLabels(0);
                     softLabelType = 0;
                     buildUnitMenu(getTurnEntry(0));
                     if (getStat(windowPos[1], 34) != 0)
                     {
                        selectNext();
                     }
                     setSubState(4);
                  }
               }
               else
               {
                  // Keys 0x100, 0x200 and 0x400 pick a menu row directly through selectByKey. The
                  // confirm bits 0x1010 keep the row the cursor is already on.
                  if ((keyState & 0x1010) == 0)
                  {
                     selectByKey();
                  }
                  if (windowPos[0] == 0)
                  {
                     // Row 0 (skills) is refused with the error sound when chapterFlag is off or
                     // the unit has status 24. The early return also skips the auto-mode handling
                     // for this frame.
                     if (!chapterFlag)
                     {
                        playEffect(5);
                        return;
                     }
                     if (hasStatus(getTurnEntry(0), 24))
                     {
                        playEffect(5);
                        return;
                     }
                     buildSkillMenu(getTurnEntry(0));
                     setSubState(14);
                  }
                  else if (windowPos[0] == 1)
                  {
                     buildBattleList();
                     setSubState(22);
                  }
                  else if (windowPos[0] == 2)
                  {
                     // Row 2 ends the turn with no action. It pays 2 action points and sets the
                     // guard state to 1 before the normal turn-end checks.
                     spendActionPoints(getTurnEntry(0), 2);
                     setGuardState(getTurnEntry(0), 1);
                     softKeys[0] = false;
                     updateSoftLabels(0);
                     softLabelType = 0;
                     clearBonus(getTurnEntry(0));
                     if (getUnitParam(getTurnEntry(0), 23) == 2)
                     {
                        addBonus(getTurnEntry(0), 10);
                     }
                     if (hasStatus(getTurnEntry(0), 17))
                     {
                        battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                        battleState[1] = 0;
                        windowPos[1] = getTurnEntry(0);
                        setSubState(30);
                     }
                     else
                     {
                        tickTimers(getTurnEntry(0));
                        setSubState(11);
                     }
                  }
                  else if (windowPos[0] == 3)
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     updateSoftLabels(0);
                     softLabelType = 0;
                     buildUnitMenu(getTurnEntry(0));
                     if (getStat(windowPos[1], 34) != 0)
                     {
                        selectNext();
                     }
                     setSubState(4);
                  }
               }
            }
            setFlag(4);
            break;
         case 14:
            if (!flags[0])
            {
               if ((keyState & 1) != 0)
               {
                  moveCursorUp();
               }
               else if ((keyState & 2) != 0)
               {
                  moveCursorDown();
               }
               else if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
               {
                  if (softKeys[0])
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     updateSoftLabels(1);
                     softLabelType = 1;
                     buildMainMenu();
                     setSubState(13);
                  }
               }
               else
               {
                  if ((keyState & 0x1010) == 0)
                  {
                     selectByKey();
                  }
                  // A menu value of 128 marks the back entry. Choosing it returns to the main
                  // command menu instead of using a skill.
                  if (getMenuValue(windowPos[0], 0) == 128)
                  {
                     windowPos[0] = 0;
                     softKeys[0] = false;
                     updateSoftLabels(1);
                     softLabelType = 1;
                     buildMainMenu();
                     setSubState(13);
                  }
                  else
                  {
                     softKeys[0] = false;
                     battleState[0] = battleState[1] = 0;
                     battleState[2] = getTurnEntry(0);
                     battleState[3] = getMenuValue(windowPos[0], 0);
                     // Status 25 doubles the skill's cost before it is compared with unit param 4.
                     // For example, a cost of 12 becomes 24 and is refused when param 4 is 20. The
                     // refusal shows state 36 for 30 frames and then returns to state 14.
                     int costFactor = 1;
                     if (hasStatus(battleState[2], 25))
                     {
                        costFactor = 2;
                     }
                     if (getEtherValue(battleState[2], battleState[3], 0) * costFactor > getUnitParam(battleState[2], 4))
                     {
                        updateSoftLabels(1);
                        softLabelType = 1;
                        battleState[16] = 14;
                        battleState[17] = 0;
                        setSubState(36);
                        return;
                     }
                     // Skill type 41 skips target selection and needs frameCounter to equal 255.
                     // Every other type goes to target selection in state 21.
                     if (getEtherValue(battleState[2], battleState[3], 3) != 41)
                     {
                        if (getEtherValue(battleState[2], battleState[3], 1) != 0)
                        {
                           // Target type 7 starts the cursor on the first slot whose unit has
                           // param 19 equal to 1 and param 20 equal to 0. If there is none, it
                           // stays on whichever slot was chosen before. Other non-zero types start
                           // on the caster's own slot. Type 0 starts on the first member that
                           // selectNextMember finds.
                           if (getEtherValue(battleState[2], battleState[3], 1) == 7)
                           {
                              for (int j = 0; j < 4; j++)
                              {
                                 if (getUnitParam(getPosition(j), 19) == 1 && getUnitParam(getPosition(j), 20) == 0)
                                 {
                                    windowPos[0] = j;
                                    break;
                                 }
                              }
                              windowPos[1] = 0;
                           }
                           else
                           {
                              windowPos[0] = 0;
                              windowPos[1] = 0;
                              for (int j = 0; j < 4; j++)
                              {
                                 if (getPosition(j) == battleState[2])
                                 {
                                    windowPos[0] = j;
                                    break;
                                 }
                              }
                           }
                        }
                        else
                        {
                           windowPos[0] = 0;
                           windowPos[1] = 0;
                           selectNextMember();
                        }
                        updateSoftLabels(1);
                        softLabelType = 1;
                        setSubState(21);
                        markFlag(4);
                        return;
                     }
                     // If frameCounter is not 255, the skill is refused through state 35 and the
                     // caster returns to state 14 after 30 frames, with no cost paid.
                     if (frameCounter != 255)
                     {
                        updateSoftLabels(1);
                        softLabelType = 1;
                        battleState[16] = 14;
                        battleState[17] = 0;
                        setSubState(35);
                        return;
                     }
                     // The successful path pays 4 action points and the skill's EP cost,
                     // clears grenades and moves to state 33, which fades out of the battle.
                     spendActionPoints(getTurnEntry(0), 4);
                     spendEp(getTurnEntry(0), getEtherValue(battleState[2], battleState[3], 0));
                     setFlag(0);
                     clearGrenades();
                     playEffect(4);
                     setSubState(33);
                     windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  }
               }
            }
            setFlag(4);
            break;
         case 15:
            battleState[1]++;
            // This is a 16-frame lead-in before the skill effect. resetGrenades takes the effect
            // mode from battleState[6].
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               resetGrenades(battleState[6]);
               setSubState(16);
            }
            setFlag(2);
            break;
         case 16:
            {
               battleState[1]++;
               int skillType = getEtherValue(battleState[2], battleState[3], 3);
               // Skill types 47 and 48 never call playSkillSound. Types 44, 47 and 48 finish when
               // isSkillEffectDone says so, and every other type finishes on isModeEffectDone.
               if (battleState[1] == 1 && skillType != 47 && skillType != 48)
               {
                  playSkillSound(getEtherValue(battleState[2], battleState[3], 3));
               }
               if (skillType != 44 && skillType != 47 && skillType != 48)
               {
                  // While the effect is not finished, battleState[6] selects the per-frame visual.
                  // Mode 2 uses updateGhosts, mode 1 updateVanish and mode 0 updateOrbit. Other values
                  // draw nothing extra.
                  if (isModeEffectDone(battleState[1], battleState[6]))
                  {
                     battleState[1] = 0;
                     computeEtherResult(battleState[2], battleState[3], battleState[4]);
                     setSubState(17);
                  }
                  else if (battleState[6] == 2)
                  {
                     updateGhosts();
                  }
                  else if (battleState[6] == 1)
                  {
                     updateVanish();
                  }
                  else if (battleState[6] == 0)
                  {
                     updateOrbit();
                  }
               }
               else if (isSkillEffectDone(battleState[1], skillType))
               {
                  // Resetting the counter lines it up with the isModeEffectDone path, so state 17
                  // waits its full 16 frames.
                  battleState[1] = 0;
                  computeEtherResult(battleState[2], battleState[3], battleState[4]);
                  setSubState(17);
               }
               setFlag(0);
               setFlag(2);
               break;
            }
         case 17:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               // The skill is paid for only once its effect has played. Param 23 equal to 2 gives
               // the flat bonus of 10 in place of the computed skill bonus.
               markFlag(0);
               markFlag(2);
               clearBonus(getTurnEntry(0));
               if (getUnitParam(getTurnEntry(0), 23) == 2)
               {
                  addBonus(getTurnEntry(0), 10);
               }
               else
               {
                  addComputedBonus(getTurnEntry(0), battleState[3], 1);
               }
               spendActionPoints(getTurnEntry(0), 4);
               spendEp(getTurnEntry(0), getEtherValue(battleState[2], battleState[3], 0));
               // When useEther reports a follow-up result, skill types 44, 46 and 47/48 show
               // states 18, 19 and 20 before the turn ends.
               if (useEther(battleState[2], battleState[3], battleState[4]))
               {
                  int skillType = getEtherValue(battleState[2], battleState[3], 3);
                  if (skillType == 44)
                  {
                     setSubState(18);
                  }
                  else if (skillType == 46)
                  {
                     setSubState(19);
                  }
                  else if (skillType == 47 || skillType == 48)
                  {
                     setSubState(20);
                  }
               }
               else if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 18:
            // Result screens wait for confirm (0x1010) or the soft key. Auto mode (flags[0]) never
            // dismisses them here.
            if (!flags[0] && ((keyState & 0x1010) != 0 || softKeys[0]))
            {
               softKeys[0] = false;
               markFlag(2);
               if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(2);
            break;
         case 19:
            if (!flags[0] && ((keyState & 0x1010) != 0 || softKeys[0]))
            {
               softKeys[0] = false;
               battleState[1] = 0;
               markFlag(2);
               if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(2);
            break;
         case 20:
            battleState[1]++;
            // This uses the same 24-frame timing as state 9. markEtherTargetsDefeated succeeding counts as a
            // victory and goes to state 10.
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] >= 32
                    && battleState[1] >= 32)
            {
               battleState[1] = 0;
               applyEtherDamage();
               if (markEtherTargetsDefeated())
               {
                  setSubState(10);
               }
               else if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 21:
            // Holding up or down disables every other key in target selection. Only target type 6
            // reacts, by stepping through members with selectNextMember.
            if ((keyState & 1) == 0 && (keyState & 2) == 0)
            {
               if ((keyState & 4) != 0)
               {
                  // Left and right cycle targets only for target types 0, 2, 6 and 7. For other
                  // types the target stays fixed, and the frame ends without setting flags 0 or 2.
                  if (getEtherValue(battleState[2], battleState[3], 1) != 0
                          && getEtherValue(battleState[2], battleState[3], 1) != 2
                          && getEtherValue(battleState[2], battleState[3], 1) != 7
                          && getEtherValue(battleState[2], battleState[3], 1) != 6)
                  {
                     break;
                  }
                  moveTargetPrev(0);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 8) != 0)
               {
                  if (getEtherValue(battleState[2], battleState[3], 1) != 0
                          && getEtherValue(battleState[2], battleState[3], 1) != 2
                          && getEtherValue(battleState[2], battleState[3], 1) != 7
                          && getEtherValue(battleState[2], battleState[3], 1) != 6)
                  {
                     break;
                  }
                  moveTargetNext(0);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 0x1010) != 0)
               {
                  battleState[0] = battleState[1] = 0;
                  // windowPos[0] values 0..3 are party slots and are resolved through getPosition.
                  // Values of 4 and above are used directly as the target id.
                  if (windowPos[0] < 4)
                  {
                     battleState[4] = getPosition(windowPos[0]);
                  }
                  else
                  {
                     battleState[4] = windowPos[0];
                  }
                  // When canUseSkillOn reports false, the skill is refused through state 38 and
                  // control comes back to target selection after 30 frames. No cost is paid.
                  if (!canUseSkillOn(battleState[4], battleState[2], battleState[3]))
                  {
                     updateSoftLabels(1);
                     softLabelType = 1;
                     battleState[16] = 21;
                     battleState[17] = 0;
                     setSubState(38);
                     return;
                  }
                  // battleState[5] keeps the target type and battleState[6] keeps the effect mode.
                  // States 15 to 17 read both.
                  battleState[5] = getEtherValue(battleState[2], battleState[3], 1);
                  battleState[6] = getEtherValue(battleState[2], battleState[3], 2);
                  setFlag(0);
                  markFlag(4);
                  playEffect(12);
                  setSubState(15);
                  break;
               }
               if (softKeys[0])
               {
                  windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  softKeys[0] = false;
                  buildSkillMenu(getTurnEntry(0));
                  markFlag(0);
                  markFlag(2);
                  setSubState(14);
               }
               break;
            }
            if (getEtherValue(battleState[2], battleState[3], 1) == 6)
            {
               selectNextMember();
               setFlag(0);
               setFlag(2);
            }
            break;
         case 22:
            if (!flags[0])
            {
               // Item menu movement also reacts to keysTriggered, so a tap registers even when the
               // key is no longer held. Up is tested before down.
               if ((keyState & 1) == 0 && (keysTriggered & 1) == 0)
               {
                  if ((keyState & 2) == 0 && (keysTriggered & 2) == 0)
                  {
                     if ((keyState & 0x100) == 0 && (keyState & 0x200) == 0 && (keyState & 0x400) == 0 && (keyState & 0x1010) == 0)
                     {
                        if (softKeys[0])
                        {
                           windowPos[0] = 0;
                           softKeys[0] = false;
                           updateSoftLabels(1);
                           softLabelType = 1;
                           buildMainMenu();
                           setSubState(13);
                        }
                     }
                     else
                     {
                        if ((keyState & 0x1010) == 0)
                        {
                           selectByKey();
                        }
                        if (getMenuValue(windowPos[0], 0) == 128)
                        {
                           windowPos[0] = 0;
                           softKeys[0] = false;
                           updateSoftLabels(1);
                           softLabelType = 1;
                           buildMainMenu();
                           setSubState(13);
                        }
                        else
                        {
                           softKeys[0] = false;
                           battleState[0] = battleState[1] = 0;
                           battleState[2] = getTurnEntry(0);
                           battleState[3] = getMenuValue(windowPos[0], 0);
                           // Item 15 skips target selection. It needs frameCounter to equal 255
                           // and is refused through state 34 otherwise. When used, it consumes one
                           // item and fades out through state 33, just like skill type 41.
                           if (battleState[3] == 15)
                           {
                              if (frameCounter != 255)
                              {
                                 updateSoftLabels(1);
                                 softLabelType = 1;
                                 battleState[16] = 22;
                                 battleState[17] = 0;
                                 setSubState(34);
                                 return;
                              }
                              spendActionPoints(getTurnEntry(0), 3);
                              removeItem(battleState[3], 1);
                              setFlag(0);
                              clearGrenades();
                              playEffect(4);
                              setSubState(33);
                           }
                           else
                           {
                              // Item target type 7 starts the cursor the same way skill type 7
                              // does in state 14. Every other item starts on the user's own slot.
                              if (getItemParam(battleState[3], 1) == 7)
                              {
                                 for (int i = 0; i < 4; i++)
                                 {
                                    if (getUnitParam(getPosition(i), 19) == 1 && getUnitParam(getPosition(i), 20) == 0)
                                    {
                                       windowPos[0] = i;
                                       break;
                                    }
                                 }
                                 windowPos[1] = 0;
                              }
                              else
                              {
                                 windowPos[0] = 0;
                                 windowPos[1] = 0;
                                 for (int i = 0; i < 4; i++)
                                 {
                                    if (getPosition(i) == battleState[2])
                                    {
                                       windowPos[0] = i;
                                       break;
                                    }
                                 }
                              }
                              battleState[0] = battleState[1] = 0;
                              updateSoftLabels(1);
                              softLabelType = 1;
                              setSubState(26);
                              markFlag(4);
                           }
                        }
                     }
                  }
                  else
                  {
                     moveCursorDown();
                  }
               }
               else
               {
                  moveCursorUp();
               }
            }
            setFlag(4);
            break;
         case 23:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               resetGrenades(battleState[6]);
               setSubState(24);
            }
            setFlag(2);
            break;
         case 24:
            battleState[1]++;
            if (battleState[1] == 1)
            {
               startItemEffect(battleState[3]);
            }
            // Unlike state 16, the visual for the mode keeps running on the frame the effect
            // finishes.
            if (isModeEffectDone(battleState[1], battleState[6]))
            {
               battleState[1] = 0;
               applyItem(battleState[3], battleState[4]);
               setSubState(25);
            }
            if (battleState[6] == 2)
            {
               updateGhosts();
            }
            else if (battleState[6] == 1)
            {
               updateVanish();
            }
            else if (battleState[6] == 0)
            {
               updateOrbit();
            }
            setFlag(0);
            setFlag(2);
            break;
         case 25:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               battleState[1] = 0;
               markFlag(0);
               markFlag(2);
               // The status effect is applied before clearBonus, so turn-end processing already
               // sees it.
               applyStatusEffect(battleState[3], battleState[4]);
               clearBonus(getTurnEntry(0));
               if (getUnitParam(getTurnEntry(0), 23) == 2)
               {
                  addBonus(getTurnEntry(0), 10);
               }
               if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 26:
            if ((keyState & 1) == 0 && (keyState & 2) == 0)
            {
               if ((keyState & 4) != 0)
               {
                  moveTargetPrev(1);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 8) != 0)
               {
                  moveTargetNext(1);
                  setFlag(0);
                  setFlag(2);
                  break;
               }
               if ((keyState & 0x1010) != 0)
               {
                  battleState[0] = battleState[1] = 0;
                  if (windowPos[0] < 4)
                  {
                     battleState[4] = getPosition(windowPos[0]);
                  }
                  else
                  {
                     battleState[4] = windowPos[0];
                  }
                  // When canUseItemOn reports false, the item is refused through state 37 and
                  // the item is not consumed.
                  if (!canUseItemOn(battleState[4], battleState[3]))
                  {
                     updateSoftLabels(1);
                     softLabelType = 1;
                     battleState[16] = 26;
                     battleState[17] = 0;
                     setSubState(37);
                     return;
                  }
                  // Item use always records target type 6. The item is removed here, before its
                  // effect plays, so cancelling is not possible after this point.
                  battleState[5] = 6;
                  battleState[6] = getItemParam(battleState[3], 3);
                  spendActionPoints(getTurnEntry(0), 3);
                  removeItem(battleState[3], 1);
                  setFlag(0);
                  markFlag(4);
                  setSubState(23);
                  break;
               }
               if (softKeys[0])
               {
                  windowPos[0] = windowPos[1] = windowPos[2] = 0;
                  softKeys[0] = false;
                  buildBattleList();
                  markFlag(0);
                  markFlag(2);
                  setSubState(22);
               }
               break;
            }
            if (getItemParam(battleState[3], 1) == 6)
            {
               selectNextMember();
               setFlag(0);
               setFlag(2);
            }
            break;
         case 27:
            if (hasStatus(getTurnEntry(0), 19))
            {
               tickTimers(getTurnEntry(0));
               setSubState(11);
               break;
            }
            // The enemy's action is chosen only on the first frame of this state. Later frames
            // only count.
            if (battleState[1] == 0)
            {
               updateSlots();
               if (!flags[0])
               {
                  updateSoftLabels(3);
               }
               softLabelType = 3;
               decideEnemyAction();
               // enemyActionId values of 48 and up refer to special action entry enemyActionId - 48. They fill
               // 20 meter and wait 30 frames. Plain attacks fill 10 and wait 8 frames.
               if (enemyActionId >= 48)
               {
                  accumulateEnemyMeter(20);
               }
               else
               {
                  accumulateEnemyMeter(10);
               }
               setFlag(0);
               setFlag(2);
               setFlag(3);
               setFlag(4);
            }
            battleState[1]++;
            if (enemyActionId >= 48)
            {
               if (battleState[1] > 30)
               {
                  // A special action whose field 5 is 0 is resolved by its type: 0 is a single hit
                  // and 1 is a party-wide hit. Any other type waits in this state indefinitely. A
                  // non-zero field 5 runs prepareActionEffect through state 32.
                  if (getSystemCell(enemyActionId - 48, 5) == 0)
                  {
                     int actionType = getSystemCell(enemyActionId - 48, 3);
                     if (actionType == 0)
                     {
                        if (windowPos[0] == 1)
                        {
                           startVibration(30);
                        }
                        battleState[1] = 0;
                        setSubState(28);
                        break;
                     }
                     if (actionType == 1)
                     {
                        if (windowPos[0] == 1)
                        {
                           startVibration(30);
                        }
                        battleState[1] = 0;
                        // Party-wide enemy hits precompute per-member damage. Unit slots with
                        // param 19 or 20 set get 65535 so they take no hit.
                        battleState[0] = 65535;
                        if (windowPos[0] == 0)
                        {
                           for (int i = 0; i < enemyCount; i++)
                           {
                              if (getStat(i, 34) == 0)
                              {
                                 battleState[9 + i] = calcEnemyToEnemyDamage(i, getTurnEntry(0) - 4);
                              }
                           }
                        }
                        else
                        {
                           for (int i = 0; i < 4; i++)
                           {
                              if (getUnitParam(i, 19) == 0 && getUnitParam(i, 20) == 0)
                              {
                                 battleState[10 + i] = calcHitDamage(i, getTurnEntry(0) - 4);
                              }
                              else
                              {
                                 battleState[10 + i] = 65535;
                              }
                           }
                        }
                        setSubState(28);
                     }
                     break;
                  }
                  battleState[1] = 0;
                  prepareActionEffect();
                  setSubState(32);
               }
               break;
            }
            if (battleState[1] > 8)
            {
               if (windowPos[0] == 1)
               {
                  startVibration(30);
               }
               battleState[1] = 0;
               setSubState(28);
            }
            break;
         case 28:
         case 30:
            // The screen shakes only when the target is in mode 1. The shake lasts 5 frames, and
            // both offsets stay in 0..2.
            if (windowPos[0] == 1)
            {
               shakeX = randomRange(0, 2);
               shakeY = randomRange(0, 2);
            }
            battleState[1]++;
            if (battleState[1] > 4)
            {
               shakeY = 0;
               shakeX = 0;
               battleState[1] = 0;
               stopVibration();
               // States 28 and 30 share their body. 30 comes from the status-17 damage and leads
               // to 31. 28 leads to 41 for target mode 0 and to 29 otherwise.
               if (getSubState() == 30)
               {
                  setSubState(31);
               }
               else if (windowPos[0] == 0)
               {
                  setSubState(41);
               }
               else
               {
                  setSubState(29);
               }
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 29:
         case 31:
            battleState[1]++;
            if (battleState[1] > 16)
            {
               battleState[1] = 0;
               if (battleState[0] == 65535)
               {
                  // An all-target enemy hit ends the battle through state 40 when checkBattleOver
                  // reports true. Only state 29, not 31, runs the 15% status-22 recovery for each
                  // living slot.
                  if (checkBattleOver())
                  {
                     updateSoftLabels(4);
                     startFade(1);
                     setSubState(40);
                  }
                  else if (getSubState() == 29)
                  {
                     for (int i = 0; i < 4; i++)
                     {
                        int unit = getPosition(i);
                        if (unit != 255 && getUnitParam(unit, 19) == 0 && getUnitParam(unit, 20) == 0
                                && hasStatus(unit, 22) && randomRange(0, 99) < 15)
                        {
                           clearStatus(unit, 22);
                           refreshStatusIcon(unit);
                        }
                     }
                     // An enemy special action with a non-zero field 6 gets its extra action after
                     // the hit. Effect 19 succeeds only on a 30% roll.
                     if (enemyActionId >= 48
                             && getSystemCell(enemyActionId - 48, 5) == 0
                             && getSystemCell(enemyActionId - 48, 6) != 0
                             && (getSystemCell(enemyActionId - 48, 6) != 19 || randomRange(0, 99) < 30))
                     {
                        prepareActionEffect();
                        setSubState(32);
                     }
                     else
                     {
                        tickTimers(getTurnEntry(0));
                        setSubState(11);
                     }
                  }
                  else
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else if (checkPartyWiped(windowPos[1]))
               {
                  updateSoftLabels(4);
                  startFade(1);
                  setSubState(40);
               }
               else if (getSubState() == 29 && getUnitParam(windowPos[1], 19) == 0)
               {
                  if (hasStatus(windowPos[1], 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(windowPos[1], 22);
                     refreshStatusIcon(windowPos[1]);
                  }
                  if (enemyActionId >= 48 && getSystemCell(enemyActionId - 48, 5) == 0
                          && getSystemCell(enemyActionId - 48, 6) != 0)
                  {
                     if (getSystemCell(enemyActionId - 48, 6) != 19)
                     {
                        prepareActionEffect();
                        setSubState(32);
                     }
                     else if (randomRange(0, 99) < 30 && getSystemCell(enemyActionId - 48, 6) == 19)
                     {
                        prepareActionEffect();
                        setSubState(32);
                     }
                     else
                     {
                        tickTimers(getTurnEntry(0));
                        setSubState(11);
                     }
                  }
                  else
                  {
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(0);
            break;
         case 32:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               // Target type 1 heals battleState[4] by the amount in battleState[6]. Any other
               // type applies a status.
               if (battleState[5] == 1)
               {
                  healCharacter(battleState[4], battleState[6]);
               }
               else
               {
                  applyStatus();
               }
               markFlag(0);
               markFlag(2);
               tickTimers(getTurnEntry(0));
               setSubState(11);
            }
            setFlag(0);
            setFlag(2);
            break;
         case 33:
            updateGrenadeArc(1);
            // Phase 0 waits 32 frames before starting the fade-out. Phase 1 waits for fade status
            // 3 and then leaves for menu 4.
            if (battleState[0] == 0)
            {
               battleState[1]++;
               if (battleState[1] >= 32)
               {
                  battleState[0] = 1;
                  battleState[1] = 0;
                  updateSoftLabels(4);
                  startFade(1);
               }
            }
            else if (getFadeStatus() == 3)
            {
               stopAllSound();
               resetBattleData();
               setState(4);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 34:
         case 35:
            // Refusal messages stay on screen for 30 frames. battleState[16] names the state to
            // return to, and battleState[17] counts the frames.
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setSubState(battleState[16]);
               markFlag(2);
            }
            break;
         case 36:
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setSubState(battleState[16]);
               markFlag(2);
            }
            break;
         case 37:
         case 38:
            battleState[17]++;
            if (battleState[17] >= 30)
            {
               resetReadFlags();
               battleState[17] = 0;
               setSubState(battleState[16]);
               markFlag(2);
            }
            break;
         case 39:
            if (getFadeStatus() == 3)
            {
               stopAllSound();
               setState(4);
            }
            break;
         case 40:
            if (getFadeStatus() == 3)
            {
               // 65535 is stored in pendingPc before the battle images are dropped and collected.
               // This frees their memory before menu 5 loads.
               state.pendingPc = 65535;
               stopAllSound();
               enemyImages = null;
               battleBackground = null;
               System.gc();
               setState(5);
            }
            break;
         case 41:
            tickCommandDelay();
            if (!flags[0])
            {
               handleInput();
            }
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] < 32)
            {
               // On frame 31, one frame before the hit resolves, the defender gets its status-22
               // recovery roll and the counter-spawn check.
               if (battleState[1] == 31)
               {
                  int member = windowPos[1];
                  if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(member + 4, 22);
                  }
                  if (!hasStatus(member + 4, 19) && !animating && rollSpecialAction(member)
                          && canQueueBar(member))
                  {
                     playEffect(4);
                     startEnemyAction(member);
                     setFlag(3);
                  }
               }
            }
            else if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               // The turn timers tick and the queue advance is requested before the victory check.
               // On victory the later request for state 10 replaces state 11, and battleState[0]
               // is cleared.
               tickTimers(getTurnEntry(0));
               setSubState(11);
               if (markTargetDefeated())
               {
                  battleState[0] = 0;
                  setSubState(10);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 42:
            battleState[1]++;
            if (battleState[1] >= 16)
            {
               // Code 52 gives status 19 a value of 5 on the single target. Any other code gives
               // status 22 a value of 5 on each living member flagged in battleState[4 + i].
               if (battleState[8] == 52)
               {
                  enemyStatus[windowPos[1]][19] = 5;
               }
               else
               {
                  for (int i = 0; i < enemyCount; i++)
                  {
                     if (getStat(i, 34) == 0
                             && battleState[4 + i] != 0)
                     {
                        enemyStatus[i][22] = 5;
                     }
                  }
               }
               markFlag(0);
               markFlag(2);
               if (hasStatus(getTurnEntry(0), 17))
               {
                  battleState[0] = getUnitParam(getTurnEntry(0), 3) / 5;
                  battleState[1] = 0;
                  windowPos[1] = getTurnEntry(0);
                  setSubState(30);
               }
               else
               {
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(0);
            setFlag(2);
            break;
         case 43:
            battleState[1]++;
            if (battleState[1] < 16)
            {
               battleState[1]++;
            }
            else if (battleState[1] < 32)
            {
               if (battleState[1] == 31)
               {
                  int member = windowPos[1];
                  if (hasStatus(member + 4, 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(member + 4, 22);
                  }
                  if (!hasStatus(member + 4, 19) && !animating && rollSpecialAction(member)
                          && canQueueBar(member))
                  {
                     playEffect(4);
                     startEnemyAction(member);
                     setFlag(3);
                  }
               }
            }
            else if (battleState[1] >= 32)
            {
               battleState[1] = 0;
               if (battleState[0] != 65535)
               {
                  updateTargetStat();
               }
               else
               {
                  updateAllStats();
               }
               tickTimers(getTurnEntry(0));
               setSubState(11);
               if (markTargetDefeated())
               {
                  setSubState(10);
               }
            }
            setFlag(2);
            setFlag(4);
            break;
         case 44:
            // This shake always plays, unlike states 28/30. After 5 frames it moves to state 45.
            shakeX = randomRange(0, 2);
            shakeY = randomRange(0, 2);
            battleState[1]++;
            if (battleState[1] > 4)
            {
               shakeY = 0;
               shakeX = 0;
               battleState[1] = 0;
               stopVibration();
               setSubState(45);
            }
            setFlag(0);
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         case 45:
            battleState[1]++;
            if (battleState[1] > 16)
            {
               battleState[1] = 0;
               if (battleState[0] == 65535)
               {
                  if (checkBattleOver())
                  {
                     updateSoftLabels(4);
                     startFade(1);
                     setSubState(40);
                  }
                  else
                  {
                     // Unlike state 29, an all-target hit here never leads to an extra enemy
                     // action.
                     for (int i = 0; i < 4; i++)
                     {
                        int unit = getPosition(i);
                        if (unit != 255 && getUnitParam(unit, 19) == 0 && getUnitParam(unit, 20) == 0
                                && hasStatus(unit, 22) && randomRange(0, 99) < 15)
                        {
                           clearStatus(unit, 22);
                           refreshStatusIcon(unit);
                        }
                     }
                     tickTimers(getTurnEntry(0));
                     setSubState(11);
                  }
               }
               else if (checkPartyWiped(windowPos[1]))
               {
                  updateSoftLabels(4);
                  startFade(1);
                  setSubState(40);
               }
               else
               {
                  if (hasStatus(windowPos[1], 22) && randomRange(0, 99) < 15)
                  {
                     clearStatus(windowPos[1], 22);
                     refreshStatusIcon(windowPos[1]);
                  }
                  tickTimers(getTurnEntry(0));
                  setSubState(11);
               }
            }
            setFlag(0);
            break;
         case 46:
            battleState[1]++;
            if (battleState[1] == 1)
            {
               playAttackSound();
            }
            // This has the same two-phase timing as state 8, but it ends in state 43, which
            // resolves a unit acting on its own.
            if (battleState[1] >= 2 && getTurnEntry(0) == 3
                    && (chosenCommand == 2 || chosenCommand == 3))
            {
               playAttackSound();
            }
            if (battleState[1] >= 5)
            {
               battleState[1] = 0;
               battleState[15]++;
               if (battleState[15] >= 2)
               {
                  battleState[15] = 0;
                  setSubState(43);
               }
            }
            setFlag(2);
            setFlag(3);
            setFlag(4);
            break;
         default:
            break;
      }
      // Soft key toggles auto mode; in auto mode a direction key hands control back to a member.
      if (getSubState() != 0 && getSubState() <= 32)
      {
         if (softKeys[1] && !flags[1])
         {
            if (flags[0])
            {
               flags[0] = false;
               updateSoftLabels(softLabelType);
            }
            else if (flags[2])
            {
               flags[0] = true;
               updateSoftLabels(2);
            }
            setFlag(3);
         }
         // The soft-key press is consumed here even when flags[1] blocked the toggle, so a press
         // is never carried into a later frame.
         softKeys[1] = false;
         if (!flags[1] && flags[0])
         {
            int selected = 0;
            // If flags[2] drops while auto mode is on, auto mode is cancelled outright and the
            // normal soft keys come back.
            if (!flags[2])
            {
               flags[0] = false;
               flags[1] = false;
               updateSoftLabels(softLabelType);
               setFlag(3);
               return;
            }
            // Key bit 4 picks slot 0, bit 1 picks slot 1 and bit 8 picks slot 2. Only the first
            // set bit in that order counts, and slot 3 cannot be picked this way.
            int target = 0;
            if ((keyState & 4) != 0)
            {
               target = 0;
               selected = 1;
            }
            else if ((keyState & 1) != 0)
            {
               target = 1;
               selected = 1;
            }
            else if ((keyState & 8) != 0)
            {
               target = 2;
               selected = 1;
            }
            if (selected == 1)
            {
               int slot = 0;
               // Every slot except the chosen one is skipped. The chosen one is also skipped if it
               // is empty (255), if unit param 20 is non-zero, or if canQueue refuses it. In those
               // cases nothing is released, but the frame still ends with setFlag(3).
               while (slot < 4)
               {
                  int unit = getPosition(slot);
                  if (unit == 255 || getUnitParam(unit, 20) != 0 || !canQueue(unit)
                          || slot != target)
                  {
                     slot++;
                     continue;
                  }
                  // A member with status 19 or 23 cannot take control back. The error sound plays
                  // and the flag update is skipped.
                  if (hasStatus(unit, 19) || hasStatus(unit, 23))
                  {
                     playEffect(5);
                     return;
                  }
                  playEffect(4);
                  startUnitAction(unit);
                  updateSoftLabels(softLabelType);
                  break;
               }
               setFlag(3);
               return;
            }
         }
      }
   }

   // Works out what an ether will do once its animation ends (battle state 16, field sub-state
   // 16), for the display that follows; useEther applies it afterwards, so nothing changes here.
   // battleState[7] takes the single-target amount and battleState[9 + unit] the per-member
   // amounts of a party-wide ether (target type 3), 65535 where there is none. Types 47 and 48
   // put their damage in battleState[9] (the target) or battleState[9 + enemy], which state 20
   // applies. battleState[8] takes the status icon of a status ether, or 65535.
   public void computeEtherResult(int caster, int skill, int target)
   {
      int type = getEtherValue(caster, skill, 3);
      int power = getEtherValue(caster, skill, 4);
      battleState[7] = 65535;
      battleState[8] = 65535;
      for (int i = 0; i < 4; i++)
      {
         battleState[9 + i] = 65535;
      }
      if (type == 26 || type == 27 || type == 35)
      {
         // The heal is the ether's power plus the caster's ether attack, scaled by 4 to 5 like
         // the ether attack, then by status 10 (-25%) and 11 (+25%) of the member healed, and it
         // never goes past the member's maximum HP. In battle a party-wide heal skips members
         // with param 19 or 20 set, as canUseSkillOn does.
         boolean partyWide = getEtherValue(caster, skill, 1) == 3;
         for (int i = 0; i < 4; i++)
         {
            int unit = getPosition(i);
            if (unit == 255)
            {
               continue;
            }
            if (partyWide)
            {
               if (getState() == 3 && (getUnitParam(unit, 19) != 0 || getUnitParam(unit, 20) != 0))
               {
                  continue;
               }
            }
            else if (unit != target)
            {
               continue;
            }
            int amount = calcPlainDamage(caster, power) * randomRange(40, 50) / 10;
            if (hasStatus(unit, 10))
            {
               amount = amount * 75 / 100;
            }
            if (hasStatus(unit, 11))
            {
               amount = amount * 125 / 100;
            }
            if (amount > getUnitParam(unit, 3) - getUnitParam(unit, 2))
            {
               amount = getUnitParam(unit, 3) - getUnitParam(unit, 2);
            }
            if (partyWide)
            {
               battleState[9 + unit] = amount;
            }
            else
            {
               battleState[7] = amount;
            }
         }
      }
      else if (type == 47)
      {
         battleState[9] = calcAttackDamage(caster, target, power);
      }
      else if (type == 48)
      {
         for (int i = 0; i < enemyCount; i++)
         {
            if (getStat(i, 34) == 0)
            {
               battleState[9 + i] = calcAttackDamage(caster, i + 4, power);
            }
         }
      }
      else if (type <= 25 || type == 43 || type == 45)
      {
         battleState[8] = statusIcons[type];
      }
   }

   // Applies an ether after its display, with the amounts computeEtherResult stored. The caller pays the
   // cost. Returns true for the types that show a result next: 44 (scan), 46 (steal) and 47/48
   // (attack, applied in state 20); false for every other type.
   public boolean useEther(int caster, int skill, int target)
   {
      int type = getEtherValue(caster, skill, 3);
      if (type == 26 || type == 27 || type == 35)
      {
         if (getEtherValue(caster, skill, 1) == 3)
         {
            for (int i = 0; i < 4; i++)
            {
               if (battleState[9 + i] != 65535)
               {
                  healCharacter(i, battleState[9 + i]);
               }
            }
         }
         else
         {
            // Type 35 also lifts the knocked-out flag before the HP comes back.
            if (type == 35)
            {
               setUnitParam(target, 19, 0);
            }
            if (battleState[7] != 65535)
            {
               healCharacter(target, battleState[7]);
            }
         }
      }
      else if (type == 37)
      {
         // Clears the statuses that canUseSkillOn requires for this type.
         for (int j = 1; j <= 25; j++)
         {
            clearStatus(target, j);
         }
         clearStatus(target, 43);
         clearStatus(target, 45);
         if (target < 4)
         {
            refreshStatusIcon(target);
         }
      }
      else if (type == 40)
      {
         setUnitParam(target, 17, getUnitParam(target, 17) + 1);
      }
      else if (type == 44 || type == 47)
      {
         return true;
      }
      else if (type == 46)
      {
         // Each of the enemy's two drop entries (stats 26-28 and 29-31) is rolled at its drop
         // rate class, as buildDropTable does, and the first success is stolen: one of the item
         // goes into the inventory, battleState[9] keeps the item and battleState[10] the count.
         // Both stay -1 when nothing is stolen.
         battleState[9] = -1;
         battleState[10] = -1;
         for (int j = 0; j < 2 && battleState[9] == -1; j++)
         {
            int rate = getStat(target - 4, 26 + j * 3);
            int chance = 0;
            if (rate == 0)
            {
               chance = 10;
            }
            else if (rate == 1)
            {
               chance = 20;
            }
            else if (rate == 2)
            {
               chance = 100;
            }
            if (getStat(target - 4, 27 + j * 3) != -1 && randomRange(0, 99) < chance)
            {
               battleState[9] = getStat(target - 4, 28 + j * 3);
               battleState[10] = 1;
               addItem(battleState[9], 1);
            }
         }
         return true;
      }
      else if (type == 48)
      {
         // The refresh part of type 48 clears the same statuses as type 37 on every enemy still
         // standing; the damage itself is applied in state 20.
         for (int i = 0; i < enemyCount; i++)
         {
            if (getStat(i, 34) == 0)
            {
               for (int j = 1; j <= 25; j++)
               {
                  clearStatus(i + 4, j);
               }
               clearStatus(i + 4, 43);
               clearStatus(i + 4, 45);
            }
         }
         return true;
      }
      else if (type <= 25 || type == 43 || type == 45)
      {
         // Durations follow applyStatus: 255 (until cured) for the statuses it gives 255, and for
         // 43, which lasts until it is used; 5 turns for the others. A party member shows it.
         int value = 5;
         if ((type >= 13 && type <= 18) || type == 20 || type == 21 || (type >= 23 && type <= 25)
                 || type == 43)
         {
            value = 255;
         }
         setStatus(target, type, value);
         if (target < 4)
         {
            setUnitParam(target, 25, type);
         }
      }
      return false;
   }

   // Applies an item's HP and EP recovery (battle state 24, field sub-state 15) and keeps the
   // amount restored in battleState[7], the EP amount for items 4-7, 65535 for an item without
   // one. Items 0-3 restore a quarter, half, three quarters or all of the maximum HP (param 3),
   // items 4-7 the same of the maximum EP (param 5), item 8 both in full, and the revive items 9
   // and 10 a quarter or all of the HP; never past the maximum. The whole-party item (table
   // column 1 == 5) fills HP and EP of each member, with its amount in battleState[9 + unit]; in
   // battle only members with params 19 and 20 clear. applyStatusEffect does the rest of items
   // 9-14.
   public void applyItem(int item, int target)
   {
      battleState[7] = 65535;
      for (int i = 0; i < 4; i++)
      {
         battleState[9 + i] = 65535;
      }
      if (getItemParam(item, 1) == 5)
      {
         for (int i = 0; i < 4; i++)
         {
            int unit = getPosition(i);
            if (unit == 255
                    || (getState() == 3 && (getUnitParam(unit, 19) != 0 || getUnitParam(unit, 20) != 0)))
            {
               continue;
            }
            battleState[9 + unit] = getUnitParam(unit, 3) - getUnitParam(unit, 2);
            setUnitParam(unit, 2, getUnitParam(unit, 3));
            setUnitParam(unit, 4, getUnitParam(unit, 5));
         }
         return;
      }
      int hp = 0;
      int ep = 0;
      if (item <= 3)
      {
         hp = getUnitParam(target, 3) * (item + 1) / 4;
      }
      else if (item <= 7)
      {
         ep = getUnitParam(target, 5) * (item - 3) / 4;
      }
      else if (item == 8)
      {
         hp = getUnitParam(target, 3);
         ep = getUnitParam(target, 5);
      }
      else if (item == 9)
      {
         hp = getUnitParam(target, 3) / 4;
      }
      else if (item == 10)
      {
         hp = getUnitParam(target, 3);
      }
      else
      {
         return;
      }
      if (hp > getUnitParam(target, 3) - getUnitParam(target, 2))
      {
         hp = getUnitParam(target, 3) - getUnitParam(target, 2);
      }
      if (ep > getUnitParam(target, 5) - getUnitParam(target, 4))
      {
         ep = getUnitParam(target, 5) - getUnitParam(target, 4);
      }
      setUnitParam(target, 2, getUnitParam(target, 2) + hp);
      setUnitParam(target, 4, getUnitParam(target, 4) + ep);
      if (item >= 4 && item <= 7)
      {
         battleState[7] = ep;
      }
      else
      {
         battleState[7] = hp;
      }
   }

   // The battle-only part of an item, run after its amount has been shown: items 9 and 10 lift
   // the knocked-out flag, 11 cures statuses 13-25, 12 only 13-19 and 13 only 20-25 (the ranges
   // canUseItemOn tests), and 14 adds one boost (param 17).
   public void applyStatusEffect(int item, int target)
   {
      if (item == 9 || item == 10)
      {
         setUnitParam(target, 19, 0);
      }
      else if (item >= 11 && item <= 13)
      {
         for (int j = 13; j <= 25; j++)
         {
            if (item == 11 || (item == 12 && j <= 19) || (item == 13 && j >= 20))
            {
               clearStatus(target, j);
            }
         }
         refreshStatusIcon(target);
      }
      else if (item == 14)
      {
         setUnitParam(target, 17, getUnitParam(target, 17) + 1);
      }
   }

   // Heals a unit by amount, never past its maximum: an enemy (4 and up) in stat 3 up to stat 38,
   // a party member in param 2 up to param 3.
   public void healCharacter(int unit, int amount)
   {
      if (unit >= 4)
      {
         int hp = getStat(unit - 4, 3) + amount;
         if (hp > getStat(unit - 4, 38))
         {
            hp = getStat(unit - 4, 38);
         }
         setStat(unit - 4, 3, hp);
      }
      else
      {
         int hp = getUnitParam(unit, 2) + amount;
         if (hp > getUnitParam(unit, 3))
         {
            hp = getUnitParam(unit, 3);
         }
         setUnitParam(unit, 2, hp);
      }
   }

   // Keeps a party member's status icon (param 25) right after a status is cleared early: when it
   // names a status the member no longer has, it falls back to the lowest status held at 255, or
   // to 255 for none, the rule tickTimers uses.
   public void refreshStatusIcon(int unit)
   {
      if (getUnitParam(unit, 25) != 255 && !hasStatus(unit, getUnitParam(unit, 25)))
      {
         setUnitParam(unit, 25, 255);
      }
      if (getUnitParam(unit, 25) == 255)
      {
         for (int a = 0; a < 49; a++)
         {
            if (partyStatusTimers[unit][a] == 255)
            {
               setUnitParam(unit, 25, a);
               break;
            }
         }
      }
   }


    public int icicleSword;
    public int astralSuit;
    public boolean subFlag;
    public byte[] spaceTentData;
    public int[] selfData;
    public int coldValue;
    public int[][] gaistTable;
    public Image[] valkyrieImages;
    public int terminate;
    public boolean lg19Flag;
    public int commandDelay;
    public int expPool;
    public int[][] vanishingCannon;
    public int ishi_a_alley;
    public int commandValue;
    public int numberValue;
    public int zetaGist;
    public AudioPresenter append;
    public MediaSound[] aquaGistSounds;
    public int[][][] burningRushData;
    public int[] hitTable;
    public int[][][] networkData;
    public String[] textLines;

    public boolean canUseSkillOn(int target, int caster, int skill) {
        // Indices 4 and above are always allowed, so only party slots 0 to 3 are
        // checked further.
        if (target >= 4) {
            return true;
        }
        int skillType = getEtherValue(caster, skill, 3);
        // Area type 26 is open only when unit parameters 2 and 3 are equal; any other outcome
        // falls through to true at the end.
        if (skillType == 26) {
            if (getUnitParam(target, 2) == getUnitParam(target, 3)) {
                return false;
            }
        } else if (skillType == 27) {
            for (int j = 0; j < 4; j++) {
                if (getPosition(j) != 255) {
                    // When getState() is 3, units with parameter 19 or 20 set are skipped, so
                    // only units free of both can unblock this.
                    if (getState() == 3) {
                        if (getUnitParam(getPosition(j), 20) != 0 || getUnitParam(getPosition(j), 19) != 0 || getUnitParam(getPosition(j), 2) == getUnitParam(getPosition(j), 3)) {
                            continue;
                        }
                        return true;
                    }
                    if (getUnitParam(getPosition(j), 2) != getUnitParam(getPosition(j), 3)) {
                        return true;
                    }
                }
            }
            return false;
        } else if (skillType == 37) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            for (int j = 1; j <= 12; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            if (hasStatus(target, 43)) {
                return true;
            }
            if (hasStatus(target, 45)) {
                return true;
            }
            return false;
        } else if (skillType == 40) {
            if (getUnitParam(target, 17) >= 3) {
                return false;
            }
        } else if (skillType == 43) {
            if (hasStatus(target, 43)) {
                return false;
            }
        }
        return true;
    }

    public boolean canUseItemOn(int target, int item) {
        if (target >= 4) {
            return true;
        }
        // Items 0 to 3 compare parameters 2 and 3, items 4 to 7 compare parameters
        // 4 and 5, and 8 requires both pairs to be equal.
        if (item <= 3) {
            if (getUnitParam(target, 2) == getUnitParam(target, 3)) {
                return false;
            }
        } else if (item <= 7) {
            if (getUnitParam(target, 4) == getUnitParam(target, 5)) {
                return false;
            }
        } else if (item == 8) {
            if (getUnitParam(target, 2) != getUnitParam(target, 3)) {
                return true;
            }
            if (getUnitParam(target, 4) != getUnitParam(target, 5)) {
                return true;
            }
            return false;
        } else if (item == 11) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            return false;
        } else if (item == 12) {
            for (int j = 13; j <= 19; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            return false;
        } else if (item == 13) {
            for (int j = 20; j <= 25; j++) {
                if (hasStatus(target, j)) {
                    return true;
                }
            }
            return false;
        } else if (item == 14) {
            if (getUnitParam(target, 17) >= 3) {
                return false;
            }
        } else if (item == 16) {
            for (int j = 0; j < 4; j++) {
                // Here getPosition returns a unit index that feeds getUnitParam, and 255 marks an
                // empty slot.
                int unit = getPosition(j);
                if (unit != 255) {
                    if (getUnitParam(unit, 2) != getUnitParam(unit, 3)) {
                        return true;
                    }
                    if (getUnitParam(unit, 4) != getUnitParam(unit, 5)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public void prepareActionEffect() {
        // enemyActionId is offset by 48, so a character code such as '3' (51) gives param 3.
        int param = enemyActionId - 48;
        battleData[2] = getSystemCell(param, 3);
        battleData[3] = getSystemCell(param, 6);
        battleData[4] = 0;
        battleData[8] = 0;
        battleData[5] = 0;
        battleData[6] = 0;
        // Target kind 4 uses the current unit. Values above 25 of battleData[3] skip the statusIcons
        // lookup and set battleData[5] to 1, so statusIcons is only indexed from 0 to 25 on this path.
        if (battleData[2] == 4) {
            battleData[4] = getTurnEntry(0);
            if (battleData[3] <= 25) {
                battleData[8] = statusIcons[battleData[3]];
                battleData[5] = 0;
            } else {
                battleData[5] = 1;
                battleData[6] = calcActionHeal(getTurnEntry(0), param, getTurnEntry(0));
            }
        } else if (battleData[2] == 0) {
            battleData[4] = windowPos[1];
            battleData[8] = statusIcons[battleData[3]];
            battleData[5] = 0;
        } else {
            // Every live party member that qualifies (neither unit parameter 19 nor 20 set) writes
            // the same values, so battleData[4] becomes 255 when at least one does.
            for (int i = 0; i < 4; i++) {
                int pos = getPosition(i);
                if (pos != 255 && getUnitParam(pos, 19) == 0 && getUnitParam(pos, 20) == 0) {
                    battleData[4] = 255;
                    battleData[8] = statusIcons[battleData[3]];
                    battleData[5] = 0;
                }
            }
        }
    }

    // HP healed by an enemy's healing special action: the action's power (column 4) plus the
    // caster's ether attack, scaled as in the ether branch of calcHitDamage, with no defence taken
    // off. healCharacter caps the result at the target's maximum.
    public int calcActionHeal(int caster, int action, int target) {
        return (getSystemCell(action, 4) + getStat(caster - 4, 6)) * randomRange(40, 50) * 10 / 100;
    }

    public void applyStatus() {
        int duration = 5;
        // Cases 13 to 18, 20, 21 and 23 to 25 pass 255 to setStatus instead of the default 5.
        switch (battleData[3]) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
                duration = 255;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 22:
            default:
                break;
        }
        // Only kind 4 writes without recording parameter 25; kinds 0 and 1 also store the status
        // id in parameter 25 of each affected unit.
        if (battleData[2] == 4) {
            if (battleData[3] <= 25) {
                setStatus(battleData[4], battleData[3], duration);
            }
        } else if (battleData[2] == 0) {
            setStatus(windowPos[1], battleData[3], duration);
            setUnitParam(windowPos[1], 25, battleData[3]);
        } else if (battleData[2] == 1) {
            for (int i = 0; i < 4; i++) {
                int pos = getPosition(i);
                if (pos != 255 && getUnitParam(pos, 19) == 0 && getUnitParam(pos, 20) == 0) {
                    setStatus(pos, battleData[3], duration);
                    setUnitParam(pos, 25, battleData[3]);
                }
            }
        }
    }

    public void playAttackSound() {
        int actor = getTurnEntry(0);
        int p = chosenCommand;
        // The track depends on the current unit's value from getTurnEntry(0) and on chosenCommand.
        // Combinations not listed, including values above 3, play nothing.
        if (actor == 0) {
            if (p == 3) {
                playEffect(19);
            } else if (p >= 0 && p <= 1 || p == 5) {
                playEffect(8);
            } else {
                playEffect(9);
            }
        } else if (actor == 1) {
            playEffect(20);
        } else if (actor == 2) {
            if (p == 0) {
                playEffect(8);
            } else if (p == 1 || p == 5) {
                playEffect(10);
            } else if (p == 2) {
                playEffect(18);
            } else if (p == 3) {
                playEffect(17);
            } else if (p == 4) {
                playEffect(9);
            }
        } else if (actor == 3) {
            if (p == 0) {
                playEffect(8);
            } else if (p == 1) {
                playEffect(10);
            } else if (p == 2 || p == 3) {
                playEffect(20);
            } else if (p == 4) {
                playEffect(17);
            } else if (p == 5) {
                playEffect(19);
            }
        }
    }

    public void resetGrenades(int mode) {
        clearGrenades();
        if (mode == 0) {
            for (int j = 0; j < 6; j++) {
                grenadeTable[j][0] = 0;
                grenadeTable[j][1] = 0;
                // Six entries are spaced 60 apart, covering 0 to 300 in steps around a full 360.
                grenadeTable[j][2] = j * 60;
                grenadeTable[j][3] = 24;
            }
        }
    }

    public void updateGhosts() {
        boolean flag = false;
        for (int j = 0; j < 16; j++) {
            // At most one free slot is seeded per call, the first one found; the rest keep
            // animating.
            if (grenadeTable[j][0] == 0 && !flag) {
                grenadeTable[j][0] = 32;
                grenadeTable[j][1] = randomRange(0, 359);
                grenadeTable[j][2] = randomRange(4, 8);
                flag = true;
            } else if (grenadeTable[j][0] != 0) {
                grenadeTable[j][0] -= 4;
                grenadeTable[j][2] -= randomRange(0, 1);
                // Size is held at a minimum of 2 while the entry fades by 4 per call, so a start
                // of 32 lasts 8 calls.
                if (grenadeTable[j][2] < 2) {
                    grenadeTable[j][2] = 2;
                }
                if (grenadeTable[j][0] <= 0) {
                    // The chained assignment zeros all four fields, which marks the slot as free
                    // for reuse.
                    grenadeTable[j][3] = (grenadeTable[j][2] = grenadeTable[j][1] = grenadeTable[j][0] = 0);
                }
            }
        }
    }

    public void updateVanish() {
        boolean flag = false;
        for (int j = 0; j < 16; j++) {
            // A slot counts as free only when fields 2 and 3 are both 0; a new entry lives for 10
            // calls, moving 6 per call.
            if (grenadeTable[j][2] == 0 && grenadeTable[j][3] == 0 && !flag) {
                grenadeTable[j][0] = randomRange(-20, 20);
                grenadeTable[j][1] = 0;
                grenadeTable[j][2] = -10;
                grenadeTable[j][3] = 10;
                flag = true;
            } else if (grenadeTable[j][3] != 0) {
                grenadeTable[j][1] += 6;
                grenadeTable[j][2] += 6;
                grenadeTable[j][3]--;
                if (grenadeTable[j][3] <= 0) {
                    grenadeTable[j][3] = (grenadeTable[j][2] = grenadeTable[j][1] = grenadeTable[j][0] = 0);
                }
            }
        }
    }

    public void updateOrbit() {
        int i = battleData[1];
        for (int j = 0; j < 6; j++) {
            // Thresholds on battleData[1] are 8, 16 and 23; above 23 nothing changes.
            if (i <= 8) {
                grenadeTable[j][2] += 24;
            } else if (i <= 16) {
                grenadeTable[j][2] += 24;
                grenadeTable[j][3] -= 3;
            } else if (i <= 23) {
                grenadeTable[j][3] += 5;
            }
        }
    }

    public boolean isSkillEffectDone(int frame, int skillType) {
        // Skill types 44, 47 and 48 all require a value of at least 14; other types are never done.
        if (skillType == 44) {
            if (frame >= 14) {
                return true;
            }
        } else if (skillType == 47) {
            if (frame >= 14) {
                return true;
            }
        } else if (skillType == 48 && frame >= 14) {
            return true;
        }
        return false;
    }

    public boolean isModeEffectDone(int frame, int effectMode) {
        // Mode 2 requires 16, mode 1 requires 26 and mode 0 requires 24.
        if (effectMode == 2) {
            if (frame >= 16) {
                return true;
            }
        } else if (effectMode == 1) {
            if (frame >= 26) {
                return true;
            }
        } else if (effectMode == 0 && frame >= 24) {
            return true;
        }
        return false;
    }

    public void playSkillSound(int skillType) {
        switch(skillType) {
            case 26:
            case 27:
            case 35:
            case 37:
            case 43:
                playEffect(0);
                break;
            case 1:
            case 10:
            case 11:
            case 13:
            case 40:
            case 44:
            case 45:
            case 46:
                playEffect(7);
                break;
            case 47:
                playEffect(10);
                break;
            case 48:
                playEffect(20);
                break;
        }
    }

    public void startItemEffect(int item) {
        switch(item) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
                playEffect(0);
                break;
            case 14:
                playEffect(7);
                break;
            case 15:
                playEffect(4);
                break;
        }
    }

    public int getEffectLength(int unit, int entry) {
        return intTables[6][getTechniqueValue(unit, entry, 11)];
    }

    public void collectBonus() {
        for (int j = 0; j < enemyCount; j++) {
            if (getStat(j, 34) == 2) {
                // Stat 34 is set to 1 before the reward is paid, so the same entry is not
                // collected twice.
                setStat(j, 34, 1);
                int reward;
                // When mapOrder[battleVariation] is 3 the reward is raised by half using integer math, so 25
                // becomes 37.
                if (getMode() == 3) {
                    reward = getStat(j, 25) * 150 / 100;
                } else {
                    reward = getStat(j, 25);
                }
                expPool += reward;
                // Queue entries for these indices are offset by 4, past the four party slots.
                removeFromQueue(j + 4);
            }
        }
    }

    public int getMode() {
        return mapOrder[battleVariation];
    }

    public void resetQueue() {
        commandQueueLength = 0;
        for (int j = 0; j < 4; j++) {
            colorTable[j] = -1;
        }
        commandDelay = -1;
    }

    // Appends a command to the four-slot input queue; false when it is full or the command is -1.
    public boolean enqueue(int command, int choice) {
        if (command == -1) {
            return false;
        }
        // Four slots exist in colorTable, so indices 0 to 3 are the only valid write positions.
        if (commandQueueLength <= 3) {
            colorTable[commandQueueLength] = command;
            commandQueueLength++;
            // A second argument of -1 enqueues silently without calling advanceMenuState.
            if (choice != -1) {
                advanceMenuState(choice);
            }
            return true;
        } else {
            return false;
        }
    }

    // Takes the oldest command off the queue, or -1 when it is empty.
    public int dequeue() {
        if (commandQueueLength <= 0) {
            return -1;
        }
        int j = colorTable[0];
        commandQueueLength--;
        // The queue keeps its oldest entry at index 0, so removal shifts the remaining entries
        // left by one; the slot past the new count keeps a stale copy that enqueue later
        // overwrites.
        for (int k = 0; k < commandQueueLength; k++) {
            colorTable[k] = colorTable[k + 1];
        }
        return j;
    }

    public void tickCommandDelay() {
        // commandDelay counts down once per call after a selection; only when it reaches 0 is the
        // unit menu rebuilt, and -1 means idle.
        if (commandDelay > 0) {
            commandDelay--;
            return;
        }
        if (commandDelay == 0) {
            if (menuState == 6) {
                commandRowCount = -1;
                commandDelay = -1;
                return;
            }
            buildUnitMenu(getTurnEntry(0));
            commandDelay = -1;
        }
    }

    public void handleInput() {
        if (commandRowCount == -1) {
            return;
        }
        // Input is ignored while the post-selection countdown in commandDelay is running.
        if (commandDelay >= 0) {
            return;
        }
        // Bits 256, 512 and 1024 route to selectByKey instead of the cursor and confirm handling
        // below; the branches are checked in order, so only one key acts per call.
        if ((keyState & 256) == 0 && (keyState & 512) == 0 && (keyState & 1024) == 0) {
            if (menuState == -1 && (keyState & 4) != 0) {
                if (commandRowCount > 0) {
                    selectPrev();
                    setFlag(4);
                }
            } else if (menuState == -1 && (keyState & 8) != 0) {
                if (commandRowCount > 0) {
                    selectNext();
                    setFlag(4);
                }
            } else if ((keyState & 1) != 0) {
                if (commandRowCount > 0) {
                    moveCursorUp();
                    setFlag(4);
                }
            } else if ((keyState & 2) != 0) {
                if (commandRowCount > 0) {
                    moveCursorDown();
                    setFlag(4);
                }
            } else if ((keyState & 4112) != 0 && commandRowCount > 0) {
                if (getMenuValue(windowPos[0], 0) == 128) {
                    if (enqueue(128, -1)) {
                        commandRowCount = -1;
                        markFlag(4);
                    }
                } else if (getMenuValue(windowPos[0], 0) == 144) {
                    if (enqueue(144, -1)) {
                        commandRowCount = -1;
                        markFlag(4);
                    }
                } else if (enqueue(getMenuValue(windowPos[0], 0), getMenuValue(windowPos[0], 1))) {
                    commandDelay = 3;
                    spendActionPoints(getTurnEntry(0), 2);
                    if (commandRowCount == 0) {
                        setFlag(4);
                    } else {
                        markFlag(4);
                    }
                    if (!flags[0]) {
                        updateSoftLabels(0);
                    }
                    softLabelType = 0;
                }
            } else {
                // Under readFlags[0], a 144 entry is queued when menuState is -1, otherwise a 128
                // entry, and then the flag is cleared.
                if (readFlags[0] && menuState == -1) {
                    readFlags[0] = false;
                    commandRowCount = -1;
                    enqueue(144, -1);
                    setFlag(4);
                } else if (readFlags[0] && menuState != -1) {
                    if (commandRowCount > 0) {
                        readFlags[0] = false;
                        commandRowCount = -1;
                        enqueue(128, -1);
                        setFlag(4);
                    }
                }
            }
        } else if (selectByKey()) {
            if (enqueue(getMenuValue(windowPos[0], 0), getMenuValue(windowPos[0], 1))) {
                commandDelay = 3;
                spendActionPoints(getTurnEntry(0), 2);
                if (commandRowCount == 0) {
                    setFlag(4);
                } else {
                    markFlag(4);
                }
                if (!flags[0]) {
                    updateSoftLabels(0);
                }
                softLabelType = 0;
            }
        }
    }

    // The meter (param 16) carries over into a charge (param 17) until 3 charges, after which it is
    // held at 100.
    public void accumulatePartyMeter(int amount) {
        // The gain is tripled when the value at mapOrder[battleVariation] is 2, before it is added to the
        // meter.
        int gain = amount;
        if (getMode() == 2) {
            gain *= 3;
        }
        int meter = getUnitParam(getTurnEntry(0), 16) + gain;
        setUnitParam(getTurnEntry(0), 16, meter);
        if (meter >= 100) {
            int charges = getUnitParam(getTurnEntry(0), 17);
            if (charges < 3) {
                charges++;
                setUnitParam(getTurnEntry(0), 17, charges);
                // Only one charge is gained per call; a surplus of 250 becomes 50 here, not two
                // extra charges.
                meter %= 100;
                setUnitParam(getTurnEntry(0), 16, meter);
            } else {
                // At 3 charges the meter is clamped to 100 rather than wrapped, so it
                // never exceeds 100 once capped.
                setUnitParam(getTurnEntry(0), 16, 100);
            }
        }
    }

    public boolean updated;
    public int phase;
    public int total;
    // [0] cursor index, [1] cursor row
    public int delay;
    public boolean[] enabled;
    public int[] params;
    public int offset;
    public PrimitiveArray primitives;
    public int[][] grid;
    public int[][][] layers;

    public void accumulateEnemyMeter(int number) {
        int total;
        if (this.getMode() == 2) {
            number *= 3;
        }
        int slot = this.getTurnEntry(0) - 4;
        total = this.getStat(slot, 35) + number;
        this.setStat(slot, 35, total);
        if (total >= 100) {
            int charges = this.getStat(slot, 36);
            int newbal = 0;
            if (charges < 3) {
                newbal = charges + 1;
                this.setStat(slot, 36, newbal);
                newbal = total % 100;
                this.setStat(slot, 35, newbal);
            }
            else
            {
                this.setStat(slot, 35, 100);
            }
        }
    }

    public void runQueuedCommand() {
        int input = this.dequeue();
        if (input == -1) {
            return;
        }
        this.chosenCommand = input;
        if (input == 128) {
            this.readFlags[0] = false;
            clearBonus(this.getTurnEntry(0));
            if (this.getUnitParam(this.getTurnEntry(0), 23) == 2) {
                addBonus(this.getTurnEntry(0), 10);
            }
            if (this.markTargetDefeated()) {
                this.setSubState(10);
            } else if (this.hasStatus(getTurnEntry(0), 17)) {
                this.battleState[0] = this.getUnitParam(this.getTurnEntry(0), 3) / 5;
                this.battleState[1] = 0;
                this.windowPos[1] = getTurnEntry(0);
                this.setSubState(30);
            } else {
                tickTimers(getTurnEntry(0));
                this.setSubState(11);
            }
            this.resetQueue();
            return;
        }
        if (input == 144) {
            this.windowPos[0] = 0;
            this.readFlags[0] = false;
            if (!this.flags[0]) {
                this.updateSoftLabels(1);
            }
            this.softLabelType = 1;
            this.buildMainMenu();
            this.setSubState(13);
            this.resetQueue();
            return;
        }
        this.setSubState(5);
    }

    public void tickTimers(int unit) {
        if (unit >= 4) {
            for(int a = 0; a < 49;a++) {
                if (enemyStatus[unit-4][a] != 0 && enemyStatus[unit-4][a] != 255) {
                    enemyStatus[unit-4][a]--;
                    if (enemyStatus[unit-4][a] <= 0) {
                        enemyStatus[unit-4][a] = 0;
                    }
                }
            }
        } else {
            int firstPermanent = 255;
            for(int a = 0; a < 49;a++) {
                if (partyStatusTimers[unit][a] != 0) {
                    if (partyStatusTimers[unit][a]==255) {
                        if (firstPermanent > a) {
                            firstPermanent = a;
                        }
                    } else {
                        partyStatusTimers[unit][a]--;
                        if (partyStatusTimers[unit][a] <= 0) {
                            partyStatusTimers[unit][a] = 0;
                            if (this.getUnitParam(unit, 25)==a) {
                                this.setUnitParam(unit, 25, 255);
                            }
                        }
                    }
                }
            }
            if (unit < 4 && 
            this.getUnitParam(unit, 25) == 255 && firstPermanent !=255) {
                this.setUnitParam(unit, 25, firstPermanent);
            }
        }
    }

    public void addComputedBonus(int unit, int entry, int fromSkill) {
        int mod;
        if (fromSkill == 0) {
            mod = getTechniqueValue(unit, entry, 7);
        } else {
            mod = getEtherValue(unit, entry, 5);
        }
        setUnitParam(unit, 24, getUnitParam(unit, 24) + mod);
    }

    public void addBonus(int unit, int amount) {
        setUnitParam(unit, 24, getUnitParam(unit, 24) + amount);
    }

    public void clearBonus(int unit) {
        setUnitParam(unit, 24, 0);
    }

    public void updateGrenadeArc(int number) {
        int spawnedYet = 0;
        for (int a = 0; a < 20; a++) {
            if (number == 0) {
                if (this.grenadeTable[a][2] == 0 && this.grenadeTable[a][3] == 0 && spawnedYet == 0) {
                    this.grenadeTable[a][0] = this.randomRange(-20, 20);
                    this.grenadeTable[a][1] = 0;
                    this.grenadeTable[a][2] = this.randomRange(8, 16);
                    this.grenadeTable[a][3] = this.randomRange(3, 6);
                    spawnedYet = 1;
                } else if (this.grenadeTable[a][2] != 0 || this.grenadeTable[a][3] != 0) {
                    this.grenadeTable[a][1] -= this.grenadeTable[a][3];
                    this.grenadeTable[a][2]--;
                    if (this.grenadeTable[a][2] <= 0) {
                        this.grenadeTable[a][3] = 0;
                        this.grenadeTable[a][2] = 0;
                    }
                }
            } else if (this.grenadeTable[a][2] == 0 && this.grenadeTable[a][3] == 0 && spawnedYet == 0) {
                this.grenadeTable[a][0] = this.randomRange(0, 239);
                this.grenadeTable[a][1] = 180;
                this.grenadeTable[a][2] = this.randomRange(8, 16);
                this.grenadeTable[a][3] = this.randomRange(3, 6);
                spawnedYet = 1;
            } else if (this.grenadeTable[a][2] != 0 || this.grenadeTable[a][3] != 0) {
                this.grenadeTable[a][1] -= this.grenadeTable[a][3];
                this.grenadeTable[a][2]++;
                if (this.grenadeTable[a][1] <= 95) {
                    this.grenadeTable[a][3] = 0;
                    this.grenadeTable[a][2] = 0;
                }
            }
        }
    }
    
    public void selectNextMember() {
        boolean gotnext = true;
        if (this.windowPos[1] == 0) {
            this.windowPos[0] = 4;
            this.windowPos[1] = 1;
            do {
                if (this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    gotnext = false;
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                    if (this.windowPos[0] == this.enemyCount + 4) {
                        this.windowPos[0] = 4;
                        gotnext = false;
                    } else {
                        gotnext = true;
                    }
                }
            } while (gotnext);
        } else {
            this.windowPos[0] = 0;
            this.windowPos[1] = 0;
            do {
                int unit = this.getPosition(this.windowPos[0]);
                if (unit != 255) {
                    int unlock = this.getUnitParam(unit, 19);
                    int unlock2 = this.getUnitParam(unit, 20);
                    if (unlock == 0 && unlock2 == 0) {
                        gotnext = false;
                    } else {
                        this.windowPos[0] = this.windowPos[0] + 1;
                        if (this.windowPos[0] == 4) {
                            this.windowPos[0] = 0;
                            gotnext = false;
                        } else {
                            gotnext = true;
                        }
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                    if (this.windowPos[0] == 4) {
                        this.windowPos[0] = 0;
                        gotnext = false;
                    } else {
                        gotnext = true;
                    }
                }
            } while (gotnext);
        }
    }

    public void moveTargetPrev(int forItem) {
        int startPos = this.windowPos[0];
        int startSide = this.windowPos[1];
        int caster = this.battleState[2];
        int entry = this.battleState[3];
        int targetType;
        if (forItem == 0) {
            targetType = this.getEtherValue(caster, entry, 1);
        } else {
            targetType = this.getItemParam(entry, 1);
        }
        boolean searching = true;
        do {
            if (this.windowPos[1] == 0) {
                if (this.windowPos[0] == 0) {
                    boolean crossSides = false;
                    if (targetType == 6) {
                        crossSides = true;
                    }
                    if (crossSides) {
                        this.windowPos[0] = this.enemyCount - 1 + 4;
                        this.windowPos[1] = 1;
                    } else {
                        this.windowPos[0] = 3;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] - 1;
                }
            } else if (this.windowPos[0] == 4) {
                boolean crossSides = false;
                if (targetType == 6) {
                    crossSides = true;
                }
                if (crossSides) {
                    this.windowPos[0] = 3;
                    this.windowPos[1] = 0;
                } else {
                    this.windowPos[0] = this.enemyCount - 1 + 4;
                }
            } else {
                this.windowPos[0] = this.windowPos[0] - 1;
            }
            if (this.windowPos[1] == 0) {
                if (targetType == 7) {
                    int unit = this.getPosition(this.windowPos[0]);
                    if (unit != 255 && this.getUnitParam(unit, 19) == 1 && 
                    this.getUnitParam(unit, 20) == 0) {
                        searching = false;
                    }
                } else {
                    int unit = this.getPosition(this.windowPos[0]);
                    if (unit != 255 && this.getUnitParam(unit, 19) == 0 && 
                    this.getUnitParam(unit, 20) == 0) {
                        searching = false;
                    }
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] >= 4 && 
                this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    searching = false;
                }
            }
            if (startPos == this.windowPos[0] && 
            startSide == this.windowPos[1]) {
                searching = false;
            }
        } while (searching);
    }

    public void moveTargetNext(int forItem) {
        int startPos = this.windowPos[0];
        int startSide = this.windowPos[1];
        int caster = this.battleState[2];
        int entry = this.battleState[3];
        int targetType;
        if (forItem == 0) {
            targetType = this.getEtherValue(caster, entry, 1);
        } else {
            targetType = this.getItemParam(entry, 1);
        }
        boolean searching = true;
        do {
            if (this.windowPos[1] == 0) {
                if (this.windowPos[0] == 3) {
                    boolean crossSides = false;
                    if (targetType == 6) {
                        crossSides = true;
                    }
                    if (crossSides) {
                        this.windowPos[0] = 4;
                        this.windowPos[1] = 1;
                    } else {
                        this.windowPos[0] = 0;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] == this.enemyCount - 1 + 4) {
                    boolean crossSides = false;
                    if (targetType == 6) {
                        crossSides = true;
                    }
                    if (crossSides) {
                        this.windowPos[0] = 0;
                        this.windowPos[1] = 0;
                    } else {
                        this.windowPos[0] = 4;
                    }
                } else {
                    this.windowPos[0] = this.windowPos[0] + 1;
                }
            }
            if (this.windowPos[1] == 0) {
                if (targetType == 7) {
                    int unit = this.getPosition(this.windowPos[0]);
                    if (unit != 255 && this.getUnitParam(unit, 19) == 1 && 
                    this.getUnitParam(unit, 20) == 0) {
                        searching = false;
                    }
                } else {
                    int unit = this.getPosition(this.windowPos[0]);
                    if (unit != 255 && this.getUnitParam(unit, 19) == 0 && 
                    this.getUnitParam(unit, 20) == 0) {
                        searching = false;
                    }
                }
            } else if (this.windowPos[1] == 1) {
                if (this.windowPos[0] >= 4 && 
                this.getStat(this.windowPos[0] - 4, 34) == 0) {
                    searching = false;
                }
            }
            if (startPos == this.windowPos[0] && 
            startSide == this.windowPos[1]) {
                searching = false;
            }
        } while (searching);
    }

    public boolean needsRepaint;
    public int scene;
    public int subScene;
    public Image[] charImages;
    public int waitTimer;
    public int[] workValues;
    public int[] stepValues;
    public int selectIndex;
    public int[][] partyTable;
    public int keyRepeat;
    public int messageIndex;
    public int battleTurn;
    public int loadProgress;
    public int textOffset;
    public String[] messageLines;

    public void updateVictory() {
        boolean bl;
        int n;
        int n1;
        switch (this.getSubState()) {
            case 0: {
                this.clearAllStatus();
                this.resetReadFlags();
                this.stopVibration();
                this.dirty = true;
                this.updateSoftLabels(4);
                this.setFadeState(0, 32);
                this.setSubState(1);
                this.resetKeyState();
                this.battleState[0] = this.expPool;
                int shareCount = 0;
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255 || this.getUnitParam(n, 19) != 0) continue;
                    ++shareCount;
                }
                int[] fArray = this.battleState;
                // Split the pooled experience evenly among party slots whose param 19 is zero. If
                // every occupied slot has a nonzero param 19, shareCount stays 0 and this division throws
                // ArithmeticException.
                fArray[0] = fArray[0] / shareCount;
                for (n1 = 0; n1 < 4; ++n1) {
                    this.battleState[2 + n1] = -1;
                    this.battleState[6 + n1] = -1;
                    this.battleState[10 + n1] = -1;
                    this.battleState[14 + n1] = -1;
                }
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255) continue;
                    this.battleState[2 + n] = -1;
                    this.battleState[6 + n] = -1;
                    this.battleState[10 + n] = this.getUnitParam(n, 3);
                    this.battleState[14 + n] = this.getUnitParam(n, 5);
                    // Units with param 20 set to 1 take 75% of the per-unit share up front, not a
                    // tick at a time. With a share of 40, each such unit gains 30 at once. Units
                    // already at the level cap of 40 are skipped.
                    if (this.getUnitParam(n, 20) != 1 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                    int n3 = this.battleState[0] * 75 / 100;
                    this.setUnitParam(n, 14, this.getUnitParam(n, 14) + n3);
                    this.setUnitParam(n, 15, this.getUnitParam(n, 15) - n3);
                    // Loop because one lump sum can cross several thresholds. The overshoot below
                    // zero (n3) carries into the next threshold after applyLevel reloads param 15
                    // for the new level. battleState[19 + n] counts the levels gained.
                    do {
                        // The continue here goes to the while test. When param 15 is still
                        // positive, the loop ends without a level up.
                        if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                        int n4 = n;
                        this.battleState[19 + n4] = this.battleState[19 + n4] + 1;
                        n3 = this.getUnitParam(n, 15) * -1;
                        this.applyLevel(n, this.getUnitParam(n, 0) + 1);
                        if (this.getUnitParam(n, 0) + 1 >= 40) continue;
                        this.setUnitParam(n, 15, this.getUnitParam(n, 15) - n3);
                    } while (this.getUnitParam(n, 15) <= 0);
                }
                // Keep the per-unit share in slot 18. Slot 0 is counted down to zero during the
                // tally in state 3.
                this.battleState[18] = this.battleState[0];
                this.buildDropTable();
                break;
            }
            case 1: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.stopAllSound();
                this.playEffect(15);
                this.setSubState(2);
                break;
            }
            case 2: {
                int[] fArray = this.battleState;
                fArray[1] = fArray[1] + 1;
                if (this.battleState[1] < 8) break;
                this.battleState[1] = 0;
                this.setSubState(3);
                break;
            }
            case 3: {
                this.running = true;
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255 || this.getUnitParam(n, 20) != 0 || this.getUnitParam(n, 19) != 0) continue;
                    // Only units with param 20 and param 19 both zero gain one point per frame
                    // while the pool lasts. Each level up records the stat gains into slots 2..5
                    // and 6..9 so they can be shown counting up.
                    if (this.battleState[0] > 0 && this.getUnitParam(n, 0) + 1 < 40) {
                        this.setUnitParam(n, 14, this.getUnitParam(n, 14) + 1);
                        this.setUnitParam(n, 15, this.getUnitParam(n, 15) - 1);
                    }
                    if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                    int n5 = n;
                    this.battleState[19 + n5] = this.battleState[19 + n5] + 1;
                    this.applyLevel(n, this.getUnitParam(n, 0) + 1);
                    // The pending gain is the new param 3 minus the value already shown in slot 10
                    // + n. The display then moves toward it by one per frame below.
                    this.battleState[2 + n] = this.getUnitParam(n, 3) - this.battleState[10 + n];
                    this.battleState[6 + n] = this.getUnitParam(n, 5) - this.battleState[14 + n];
                }
                if (this.battleState[0] > 0) {
                    int[] fArray = this.battleState;
                    int n6 = 0;
                    fArray[n6] = fArray[n6] - 1;
                }
                for (n1 = 0; n1 < 4; ++n1) {
                    n = this.getPosition(n1);
                    if (n == 255) continue;
                    if (this.battleState[2 + n] > 0) {
                        int n7 = n;
                        this.battleState[2 + n7] = this.battleState[2 + n7] - 1;
                        int n8 = n;
                        this.battleState[10 + n8] = this.battleState[10 + n8] + 1;
                    }
                    if (this.battleState[6 + n] <= 0) continue;
                    int n9 = n;
                    this.battleState[6 + n9] = this.battleState[6 + n9] - 1;
                    int n10 = n;
                    this.battleState[14 + n10] = this.battleState[14 + n10] + 1;
                }
                // nine counters in total: the shared pool plus two per party slot
                int doneCount = 0;
                if (this.battleState[0] <= 0) {
                    ++doneCount;
                }
                n1 = 0;
                while (n1 < 4) {
                    if (this.battleState[2 + n1] <= 0) {
                        ++doneCount;
                    }
                    if (this.battleState[6 + n1] <= 0) {
                        ++doneCount;
                    }
                    ++n1;
                }
                // The confirm keys (mask 4112) skip the tally. The rest of the pool is applied all
                // at once, using the same per-tick rules as the step above, and the tally ends.
                if ((this.keyState & 4112) != 0) {
                    while (this.battleState[0] > 0) {
                        for (n1 = 0; n1 < 4; ++n1) {
                            n = this.getPosition(n1);
                            if (n == 255 || this.getUnitParam(n, 20) != 0 || this.getUnitParam(n, 19) != 0) continue;
                            if (this.getUnitParam(n, 0) + 1 < 40) {
                                this.setUnitParam(n, 14, this.getUnitParam(n, 14) + 1);
                                this.setUnitParam(n, 15, this.getUnitParam(n, 15) - 1);
                            }
                            if (this.getUnitParam(n, 15) > 0 || this.getUnitParam(n, 0) + 1 >= 40) continue;
                            int n11 = n;
                            this.battleState[19 + n11] = this.battleState[19 + n11] + 1;
                            this.applyLevel(n, this.getUnitParam(n, 0) + 1);
                            this.battleState[2 + n] = this.getUnitParam(n, 3) - this.battleState[10 + n];
                            this.battleState[6 + n] = this.getUnitParam(n, 5) - this.battleState[14 + n];
                        }
                        int[] fArray = this.battleState;
                        int n12 = 0;
                        fArray[n12] = fArray[n12] - 1;
                    }
                    this.setSubState(4);
                }
                // State 4 is entered only when all nine counters have reached zero. If the pool is
                // empty and no stat gains are pending, that is 1 + 4 * 2 = 9.
                if (doneCount != 9) break;
                this.setSubState(4);
                break;
            }
            case 4: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setSubState(5);
                break;
            }
            case 5: {
                if (this.getFadeStatus() != 3) break;
                n1 = 0;
                for (n = 0; n < 4; ++n) {
                    if (this.battleState[19 + n] == 0) continue;
                    ++n1;
                }
                if (n1 == 0) {
                    this.setFadeState(0, 32);
                    this.setSubState(6);
                    break;
                }
                // battleState[23] scans slots 0..3 for the first unit with a level-up count still
                // pending. If it reaches 4, no entry is left and all counts are cleared.
                this.battleState[23] = 0;
                do {
                    bl = false;
                    if (this.battleState[19 + this.battleState[23]] != 0) {
                        bl = true;
                        continue;
                    }
                    int[] fArray = this.battleState;
                    int n13 = 23;
                    fArray[n13] = fArray[n13] + 1;
                    if (this.battleState[23] < 4) continue;
                    bl = true;
                } while (!bl);
                if (this.battleState[23] >= 4) {
                    for (n = 0; n < 4; ++n) {
                        this.battleState[19 + n] = 0;
                    }
                    break;
                }
                // Show the new technique or special for this unit if one unlocks at its new level.
                // Otherwise clear its entry so the next pass moves to the next unit.
                if (this.findUnlockedSkills(this.battleState[23])) {
                    this.setFadeState(0, 32);
                    this.setSubState(9);
                    break;
                }
                // No unlock was found, so this unit is done. The next frame in state 5 rescans for
                // the next unit.
                this.battleState[19 + this.battleState[23]] = 0;
                break;
            }
            case 6: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.resetKeyState();
                this.setSubState(7);
                break;
            }
            case 7: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setSubState(8);
                break;
            }
            case 8: {
                if (this.getFadeStatus() != 3) break;
                this.reviveDownedUnits();
                this.resetKeyState();
                this.enemyImages = null;
                this.battleBackground = null;
                System.gc();
                this.setState(6);
                break;
            }
            case 9: {
                this.running = true;
                if (this.getFadeStatus() != 0) break;
                this.setSubState(10);
                break;
            }
            case 10: {
                if ((this.keyState & 4112) == 0) break;
                this.setFadeState(1, 32);
                this.setSubState(11);
                break;
            }
            case 11: {
                this.running = true;
                if (this.getFadeStatus() != 3) break;
                // Clear the unit whose unlock was just shown before scanning for the next unit.
                this.battleState[19 + this.battleState[23]] = 0;
                n1 = 0;
                for (n = 0; n < 4; ++n) {
                    if (this.battleState[19 + n] == 0) continue;
                    ++n1;
                }
                if (n1 == 0) {
                    this.setFadeState(0, 32);
                    this.setSubState(6);
                    break;
                }
                this.battleState[23] = 0;
                do {
                    bl = false;
                    if (this.battleState[19 + this.battleState[23]] != 0) {
                        bl = true;
                        continue;
                    }
                    this.battleState[23] = this.battleState[23] + 1;
                    if (this.battleState[23] < 4) continue;
                    bl = true;
                } while (!bl);
                if (this.battleState[23] >= 4) {
                    for (n = 0; n < 4; ++n) {
                        this.battleState[19 + n] = 0;
                    }
                    break;
                }
                if (this.findUnlockedSkills(this.battleState[23])) {
                    this.setFadeState(0, 32);
                    this.setSubState(9);
                    break;
                }
                this.battleState[19 + this.battleState[23]] = 0;
                this.battleState[23] = 0;
            }
        }
    }

    /**
     * Finds the first technique (of 6) and the first ether whose unlock level equals the unit's
     * level plus one. 255 marks none found. Both are packed as tech << 8 | ether into
     * battleState[19 + unitNo]. Returns false only when both are 255 (0xFFFF), so at least one match is
     * needed.
     */
    public boolean findUnlockedSkills(int unitNo) {
        int n1;
        int newTech = 255;
        for (n1 = 0; n1 < 6; ++n1) {
            // Param 0 is stored zero-based, so the displayed level is param 0 + 1.
            if (this.getTechniqueValue(unitNo, n1, 8) != this.getUnitParam(unitNo, 0) + 1) continue;
            newTech = n1;
            break;
        }
        int newEther = 255;
        n1 = this.etherCounts[unitNo];
        for (int i = 0; i < n1; ++i) {
            if (this.getEtherValue(unitNo, i, 6) != this.getUnitParam(unitNo, 0) + 1) continue;
            newEther = i;
            break;
        }
        n1 = newTech << 8 | newEther;
        if (n1 == 65535) {
            return false;
        }
        this.battleState[19 + unitNo] = n1;
        return true;
    }

    public void reviveDownedUnits() {
        for (int i = 0; i < 4; ++i) {
            if (this.getUnitParam(i, 19) == 0) continue;
            this.setUnitParam(i, 19, 0);
            this.setUnitParam(i, 2, 1);
        }
    }

    /**
     * Rolls up to two drops per defeated enemy (stat 34 nonzero) into at most 8 distinct items.
     * The quantities of matching item ids are merged. Each item's label and name are set, and its
     * quantity is added through addItem.
     */
    public void buildDropTable() {
        this.dropCount = 0;
        for (int i = 0; i < 8; ++i) {
            this.dropTable[i][0] = 255;
            this.dropTable[i][1] = 0;
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.getStat(i, 34) == 0) continue;
            for (int j = 0; j < 2; ++j) {
                int n;
                int dropItem;
                int dropMax;
                if (j == 0) {
                    dropItem = this.getStat(i, 28);
                    dropMax = this.getStat(i, 27);
                    n = this.getStat(i, 26);
                } else {
                    dropItem = this.getStat(i, 31);
                    dropMax = this.getStat(i, 30);
                    n = this.getStat(i, 29);
                }
                if (dropMax == -1) continue;
                int dropRoll = this.randomRange(0, 99);
                int dropChance = 0;
                // Drop rate class 0 gives 10%, 1 gives 20% and 2 gives 100%. -1 or any other value
                // gives 0%, so the drop never happens.
                if (n != -1) {
                    if (n == 0) {
                        dropChance = 10;
                    } else if (n == 1) {
                        dropChance = 20;
                    } else if (n == 2) {
                        dropChance = 100;
                    }
                }
                if (dropRoll >= dropChance) continue;
                // entryIndex starts at dropCount, meaning a new entry. It is replaced if this item id is
                // already in the table.
                int entryIndex = this.dropCount;
                for (int k = 0; k < this.dropCount; ++k) {
                    if (this.dropTable[k][0] != dropItem) continue;
                    entryIndex = k;
                    break;
                }
                // The maximum quantity dropMax gives a random count from 1 to dropMax. A maximum of 1 always
                // gives exactly 1.
                int dropQty = dropMax == 1 ? 1 : this.randomRange(1, dropMax);
                int[] nArray = this.dropTable[entryIndex];
                nArray[1] = nArray[1] + dropQty;
                if (entryIndex != this.dropCount) continue;
                this.dropTable[entryIndex][0] = dropItem;
                ++this.dropCount;
            }
        }
        for (int i = 0; i < this.dropCount; ++i) {
            int itemNo = this.dropTable[i][0];
            int dropTotal = this.dropTable[i][1];
            this.setLabel(i, this.getItemText(itemNo, 0));
            // Tens and units digits. A total of 7 shows as "x07". Totals of 100 or more show a
            // tens digit above 9.
            int n = dropTotal / 10;
            int n10 = dropTotal % 10;
            // count shown as two digits after "x"
            this.labelText[i] = "x".concat(String.valueOf(n).concat(String.valueOf(n10)));
            this.addItem(itemNo, dropTotal);
        }
    }

    public void updateBattleExit() {
        switch (this.getSubState()) {
            case 0: {
                this.resetReadFlags();
                this.dirty = true;
                this.startFade(0);
                this.setSubState(1);
                this.updateSoftLabels(4);
                // Both slots are reused as a frame counter here. Slot 1 waits 16 frames in state 2
                // before fading out.
                this.battleState[0] = this.battleState[1] = 0;
                break;
            }
            case 1: {
                if (this.getFadeStatus() != 0) break;
                this.playEffect(16);
                this.setSubState(2);
                break;
            }
            case 2: {
                int[] fArray = this.battleState;
                fArray[1] = fArray[1] + 1;
                if (this.battleState[1] < 16) break;
                this.battleState[1] = 0;
                this.startFade(1);
                this.setSubState(3);
                break;
            }
            case 3: {
                if (this.getFadeStatus() != 3) break;
                this.setState(14);
            }
        }
    }

    /**
     * Fills labelText and labelValues with up to 66 entries. Categories 0..3 are equipment of
     * type listKind. Category 4 is the ethers known by unit unitNo. Category 5 is techniques. For
     * categories 0..4, menuCount is the number of entries shown. For category 5 it is always 6,
     * and blank slots hold 255.
     */
    public void buildChoices(int listKind, int unitNo) {
        int[] nArray = new int[]{1, 2, 4, 8};
        for (int i = 0; i < 66; ++i) {
            this.labelText[i] = "";
            this.labelValues[i] = 255;
        }
        this.menuCount = 0;
        if (listKind <= 3) {
            for (int i = 0; i < 66; ++i) {
                if (listKind != this.getItemParam(i, 0) || this.skillTable[i][0] < 1) continue;
                boolean bl = false;
                if (listKind == 0) {
                    bl = true;
                } else if ((this.getItemParam(i, 1) & nArray[unitNo]) != 0) {
                    int equippedByOthers = 0;
                    for (int j = 0; j < 4; ++j) {
                        if ((this.skillTable[i][1] & nArray[j]) == 0 || j == unitNo) continue;
                        ++equippedByOthers;
                    }
                    if (equippedByOthers < this.skillTable[i][0]) {
                        bl = true;
                    }
                }
                if (!bl) continue;
                this.labelText[this.menuCount] = this.getItemText(i, 0);
                this.labelValues[this.menuCount] = i;
                ++this.menuCount;
            }
        } else if (listKind == 4) {
            for (int i = 0; i < this.etherCounts[unitNo]; ++i) {
                if (this.getEtherValue(unitNo, i, 6) > this.getUnitParam(unitNo, 0) + 1) continue;
                this.labelText[this.menuCount] = this.getEtherName(unitNo, i);
                this.labelValues[this.menuCount] = i;
                ++this.menuCount;
            }
        } else if (listKind == 5) {
            for (int i = 0; i < 6; ++i) {
                // A technique is usable only while the unit's level is at least its start level
                // (param 8) and below its end level (param 9). The slot position is kept, so index
                // i matches the technique number.
                if (this.getTechniqueValue(unitNo, i, 8) <= this.getUnitParam(unitNo, 0) + 1 && this.getUnitParam(unitNo, 0) + 1 < this.getTechniqueValue(unitNo, i, 9)) {
                    this.labelText[i] = this.getTechniqueName(unitNo, i);
                    this.labelValues[i] = i;
                } else {
                    this.labelText[i] = "";
                    this.labelValues[i] = 255;
                }
                ++this.menuCount;
            }
        }
    }

    /**
     * Moves the cursor windowPos[0] up by one, wrapping from the top to the last of entryCount items. The
     * first visible row windowPos[1] is kept so a window of visibleRows rows shows the cursor. With entryCount == 0
     * the cursor is reset and no sound plays.
     */
    public void moveCursorWrapBack(int visibleRows, int entryCount) {
        if (entryCount == 0) {
            this.windowPos[0] = 0;
            return;
        }
        this.playEffect(2);
        if (this.windowPos[0] == 0) {
            this.windowPos[0] = entryCount - 1;
        } else {
            int[] nArray = this.windowPos;
            nArray[0] = nArray[0] - 1;
        }
        // When wrapping to the last item, the window is shown with its bottom row at the end. With
        // entryCount = 10 and visibleRows = 4, the first visible row becomes 6.
        if (this.windowPos[1] > this.windowPos[0] || this.windowPos[0] > this.windowPos[1] + (visibleRows - 1)) {
            if (this.windowPos[0] == entryCount - 1) {
                this.windowPos[1] = this.windowPos[0] - (visibleRows - 1);
            } else {
                int[] nArray = this.windowPos;
                nArray[1] = nArray[0];
            }
        }
    }

    /**
     * Moves the cursor down by one, wrapping from the last item back to the first. When the cursor
     * leaves the window, the window is scrolled so the cursor is on its bottom row, or back to the
     * top after wrapping.
     */
    public void moveCursorWrap(int visibleRows, int entryCount) {
        if (entryCount == 0) {
            this.windowPos[0] = 0;
            return;
        }
        this.playEffect(2);
        if (this.windowPos[0] == entryCount - 1) {
            this.windowPos[0] = 0;
        } else {
            int[] nArray = this.windowPos;
            nArray[0] = nArray[0] + 1;
        }
        if (this.windowPos[1] > this.windowPos[0] || this.windowPos[0] > this.windowPos[1] + (visibleRows - 1)) {
            if (this.windowPos[0] == 0) {
                this.windowPos[1] = 0;
            } else {
                this.windowPos[1] = this.windowPos[0] - (visibleRows - 1);
            }
        }
    }

    /**
     * Equips item newItem in unit unitNo's slot equipParam. The previous item's ownership bit for this unit is
     * cleared first so its copy counts as free in buildChoices. newItem == 128 means unequip and stores
     * 255.
     */
    public void equipItem(int unitNo, int equipParam, int newItem) {
        int oldItem = this.getUnitParam(unitNo, equipParam);
        int[] nArray = new int[]{1, 2, 4, 8};
        if (oldItem != 255) {
            this.skillTable[oldItem][1] = this.skillTable[oldItem][1] & (nArray[unitNo] ^ 0xFFFFFFFF);
        }
        if (newItem == 128) {
            this.setUnitParam(unitNo, equipParam, 255);
        } else {
            this.setUnitParam(unitNo, equipParam, newItem);
            this.skillTable[newItem][1] = this.skillTable[newItem][1] | nArray[unitNo];
        }
    }


  public boolean changing;
  // 敵側(unitId - 4)の状態テーブル
  public int enemyStatus[][];
  public int areaId;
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
  public int calcHit(int unitId, int enemy, int baseHit) {
	    // The result can be negative when the target's evasion exceeds the attacker's total; no
	    // clamping is done here.
	    return baseHit + getHitBonus(unitId) + randomRange(-10, 10) - getEvasion(enemy);
  }

  // 命中補正(器用さ): プレイヤーはパラメータ11、敵はステータス8 (unitId - 4)
  public int getHitBonus(int unitId) {
	    if (unitId < 4) {    // プレイヤー
	      return getUnitParam(unitId, 11);
	    }
	    return getStat(unitId - 4, 8);
  }

  // unitId: 0-3 はプレイヤー、4 以上は敵 (unitId - 4)
  public void setStatus(int unitId, int type, int value) {
    // Ids 0-3 index partyStatusTimers directly; any id of 4 or more maps to enemyStatus row unitId - 4, so
    // id 4 is enemy row 0.
    if (unitId < 4) {
      partyStatusTimers[unitId][type] = value;
    } else {
      enemyStatus[unitId - 4][type] = value;
    }
  }

  public void clearStatus(int unitId, int type) {
    if (unitId < 4) {
      partyStatusTimers[unitId][type] = 0;
    } else {
      enemyStatus[unitId - 4][type] = 0;
    }
  }

  public boolean hasStatus(int unitId, int type) {
    if (unitId < 4) {
      // Any nonzero value counts as active, so setStatus with 0 is the same as clearStatus.
      return partyStatusTimers[unitId][type] != 0;
    } else {
      return enemyStatus[unitId - 4][type] != 0;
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
      return getItemParam(itemno, 2);
    } else {
      return getItemParam(itemno, 3);
    }
  }

  // 装備アイテム(パラメータ22)の効果値を取得、0xff は未装備
  public int getDefenseItemValue(int unitId, boolean strong) {
    int itemno = getUnitParam(unitId, 22);
    if (itemno == 0xff) {
      return 0;
    }
    if (!strong) {
      return getItemParam(itemno, 2);
    } else {
      return getItemParam(itemno, 3);
    }
  }

  /**
   * Players keep this value in unit parameter 18, enemies in stat 39; setGuardState writes to the same
   * places.
   */
  public int getGuardState(int unitId) {
    if (unitId < 4) {
      return getUnitParam(unitId, 18);
    } else {
      return getStat(unitId - 4, 39);
    }
  }

  public void setGuardState(int unitId, int value) {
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
    boolean useAltFrames = !(0 <= stage && stage <= 3);
    if (unitId == 0) {
      if (!useAltFrames) {
        stageId = 0;
      } else {
        stageId = 0 + 7;
      }
    } else if (unitId == 1) {
      if (!useAltFrames) {
        stageId = 7 + 7;
      } else {
        stageId = 7 + 14;
      }
    } else if (unitId == 2) {
      if (!useAltFrames) {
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



   
   
   
   
   
   
   public boolean settingFlag;
   
   
   
   
   
   
   
   public int displayMode;
   public int encounterSteps;
   
   
   
   
   public int stackDepth;
   
   
   
   public int[] statusValues;
   
   
   
   public int offsetX;
   
   public int closeTimer;
   
   
   
   
   public int coolTimerTarget;
   
   
   
   
   public boolean[] inputFlags;
   
   
   public int[] mapValues;
   
   
   
   public boolean bgmStopped;
   
   
   
   
   public int backlightTimer;
   
   
   
   
   public int launchMode;
   
   
   public int pendingIndex;
   
   public int timeCounter;
   
   public int modeIndex;
   
   
   
   
   
   
   
   
   public boolean cancelledMenu;
   
   
   
   
   
   
   
   public int exitFlag;
   
   
   
   
   public String[] mapNames;
	
	   // Advances the field/menu state machine by one frame.
	   public void fieldScene() {
	      // The switch value is the sub-state set by setSubState; every case that leaves its state
	      // calls setSubState with the next state number, and cases that only wait simply fall to
	      // break and run again next frame.
	      switch(this.getSubState()) {
	      case 0:
	         this.resetReadFlags();
	         this.dirty = true;
	         this.inputFlags[1] = this.inputFlags[0] = false;
	         this.resetKeyState();
	         state.resetState();
	         if(this.getFadeStatus() == 3) {
	            if(this.getFadeType() == 4) {
	               this.startFade(5);
	            }else if(this.getFadeType() == 7) {
	               this.startFade(9);
	            }else {
	               this.startFade(2);
	            }
	         }else {
	            this.startFade(2);
	         }

	         this.checkFacingPanelTrigger();
	         this.updateSoftLabels(4);
	         if(this.stage == 0 && state.flags[0] != 1) {
	            this.updateSoftLabels(6);
	         }

	         this.setSubState(1);
	         this.running = true;
	         break;
	      case 1:
	         state.execute();
	         this.moveBlocks();
	         this.updateEffects();
	         // When the script can no longer continue, control passes to sub-state 3 with labels 5;
	         // the skip check below still runs this frame and can reset the script again.
	         if(!state.canContinue()) {
	            this.inputFlags[1] = this.inputFlags[0] = false;
	            this.checkFacingPanelTrigger();
	            this.updateSoftLabels(5);
	            this.setSubState(3);
	         }

	         // Skip: only on stage 0 before flag 0 is set, when the second input flag is raised
	         // and the script holds a forward jump target (65535 means none). The program counter
	         // jumps to state.skipTarget and the interpreter is reset as on a fresh start, so skipTarget
	         // must be cleared to 65535 to keep the skip from firing twice.
	         if(this.stage == 0 && state.flags[0] != 1 && this.inputFlags[1] && state.skipTarget != 65535 && state.skipTarget > state.pc) {
	            this.inputFlags[1] = false;
	            state.pc = state.skipTarget;
	            state.skipTarget = 65535;
	            this.stopBgm();
	            state.branchDepth = -1;
	            this.updateSoftLabels(4);
	            this.clearEffect();
	            state.clearRegisters();
	            state.messageCount = 0;
	            state.running = true;
	            this.messageBoxStep = 0;
	            this.endFlag = false;
	            state.faceIndex = 255;
	         }
	         break;
	      case 2:
	         if(this.getFadeStatus() == 0) {
	            this.resetReadFlags();
	            this.checkFacingPanelTrigger();
	            this.setSubState(3);
	         }
	         break;
	      case 3:
	         this.updatePlayer();
	         this.moveBlocks();
	         this.updateEffects();
	         // Rotates the party order one place when no key is held: slot 1 moves to slot 0, slot
	         // 2 to 1, slot 3 to 2, and the old leader goes to the last filled slot. With slots
	         // A,B,C,D the result is B,C,D,A; with A,B,C and slot 3 empty (255) it is B,C,A.
	         if(this.keyState == 0 && this.inputFlags[1] && this.getPosition(2) != 255) {
	            int i = this.getPosition(0);
	            if(this.getPosition(1) != 255) {
	               this.setPosition(0, this.getPosition(1));
	            }

	            if(this.getPosition(2) != 255) {
	               this.setPosition(1, this.getPosition(2));
	            }else {
	               this.setPosition(1, i);
	            }

	            if(this.getPosition(3) != 255) {
	               this.setPosition(2, this.getPosition(3));
	               this.setPosition(3, i);
	            }else {
	               this.setPosition(2, i);
	            }

	            // Parameter 20 marks the unit standing in slot 3; it is cleared on all four slots
	            // first so exactly one unit, or none, keeps the mark after the reorder.
	            for(int slot = 0; slot < 4; ++slot) {
	               this.setUnitParam(slot, 20, 0);
	            }

	            if(this.getPosition(3) != 255) {
	               this.setUnitParam(this.getPosition(3), 20, 1);
	            }

	            this.setFrameOffset(this.getPosition(0));
	            this.running = true;
	            this.inputFlags[1] = false;
	         }

	         // Leaving the field is only possible once coolTimer has reached its target and
	         // fullRecoverFlag matches the enemy check; the cancel input opens the menu path
	         // (state 6), otherwise an expired encounterSteps may start the encounter (state 4).
	         if(this.coolTimer == this.coolTimerTarget && this.fullRecoverFlag == this.enemyCheck) {
	            if(this.inputFlags[0]) {
	               this.scrollIndex = 0;
	               this.lostPower = 255;
	               this.stopVibration();
	               this.resetKeyState();
	               this.inputFlags[0] = false;
	               this.startFade(1);
	               this.setSubState(6);
	               return;
	            }

	            if(this.encounterSteps <= 0) {
	               this.frameCounter = 255;
	               this.updateOpenRange();
	               if(this.stageHasEncounters) {
	                  this.scrollIndex = 0;
	                  this.lostPower = 255;
	                  this.stopVibration();
	                  this.updateSoftLabels(4);
	                  this.stopAllSound();
	                  this.playEffect(3);
	                  this.startWave();
	                  this.setSubState(4);
	                  return;
	               }
	            }
	         }
	         break;
	      case 4:
	         this.running = true;
	         // waveKind 2 counts waveAmplitude down by 2 each frame; on reaching zero it is clamped
	         // and the script resumes in state 1. Any other waveKind counts up, by 2 for waveKind 1 and
	         // by 10 otherwise, so the rise from 0 to 100 takes 50 or 10 frames.
	         if(this.waveKind == 2) {
	            this.waveAmplitude -= 2;
	            if(this.waveAmplitude < 0) {
	               this.waveAmplitude = 0;
	               this.clearWave();
	               this.waveKind = 0;
	               state.running = true;
	               this.setSubState(1);
	               return;
	            }
	            break;
	         }

	         if(this.waveKind == 1) {
	            this.waveAmplitude += 2;
	         }else {
	            this.waveAmplitude += 10;
	         }

	         // waveAmplitude is clamped to 100 before the fade so the next frame in state 5 sees the
	         // final value.
	         if(this.waveAmplitude >= 100) {
	            this.waveAmplitude = 100;
	            this.setFadeState(1, 64);
	            this.setSubState(5);
	            return;
	         }
	         break;
	      case 5:
	         if(this.getFadeStatus() == 3) {
	            this.clearWave();
	            // waveKind 1 returns to the script; any other value leaves for the battle (state 2).
	            if(this.waveKind == 1) {
	               this.waveKind = 0;
	               state.running = true;
	               this.setSubState(1);
	               return;
	            }

	            this.setState(2);
	            return;
	         }
	         break;
	      case 6:
	         if(this.getFadeStatus() == 3) {
	            this.updateSoftLabels(7);
	            this.startFade(6);
	            this.resetKeyState();
	            // battleData fields as used here: [0] direction flag of the menu transition, [1]
	            // input delay in frames, [2] state the menu came from, [3] previous menu kind, [4]
	            // chosen action or item, [5] chosen unit, [6] chosen skill or slot, [13] use
	            // animation counter, [16] message timer.
	            this.battleData[0] = 0;
	            this.battleData[1] = 8;
	            this.battleData[2] = 255;
	            this.cursor2[1] = this.cursor2[0] = 0;
	            this.setSubState(7);
	         }
	         break;
	      case 7:
	         // Each menu ignores input for battleData[1] frames (8 when set here) and keeps
	         // clearing the cancel flag meanwhile, so a held key from the previous screen cannot
	         // act at once.
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            this.battleData[1] = 0;
	            // Bits 1 and 2 of the key state move the cursor back and forward; only when
	            // neither is held or triggered are confirm (mask 4112) and cancel examined.
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     // Top menu entries 0 to 8 map to the next state; entries 1 and 7 are
	                     // refused with sound 5 while chapterFlag or extraFlag is not set, and
	                     // entry 4 starts a two step party swap with no unit picked yet (255).
	                     if(this.cursor2[0] == 0) {
	                        this.playEffect(0);
	                        this.buildChoices(0, 0);
	                        this.setSubState(8);
	                     }else if(this.cursor2[0] == 1) {
	                        if(!this.chapterFlag) {
	                           this.playEffect(5);
	                           return;
	                        }

	                        this.playEffect(0);
	                        this.battleData[4] = 9;
	                        this.setSubState(14);
	                     }else if(this.cursor2[0] == 2) {
	                        this.playEffect(0);
	                        this.battleData[4] = 13;
	                        this.setSubState(14);
	                     }else if(this.cursor2[0] == 3) {
	                        this.playEffect(0);
	                        this.battleData[4] = 18;
	                        this.setSubState(14);
	                     }else if(this.cursor2[0] == 4) {
	                        this.playEffect(0);
	                        this.battleData[4] = 17;
	                        this.battleData[5] = 255;
	                        this.setSubState(14);
	                     }else if(this.cursor2[0] == 5) {
	                        this.playEffect(0);
	                        this.setSubState(20);
	                     }else if(this.cursor2[0] == 6) {
	                        this.playEffect(0);
	                        this.setSubState(22);
	                     }else if(this.cursor2[0] == 7) {
	                        if(this.extraFlag != 1) {
	                           this.playEffect(5);
	                           return;
	                        }

	                        this.playEffect(0);
	                        this.setSubState(26);
	                     }else if(this.cursor2[0] == 8) {
	                        this.playEffect(0);
	                        this.exitFlag = 1;
	                        this.setFadeState(1, 32);
	                        this.setSubState(31);
	                     }

	                     // The menu timing and cursor are reset after every entry, even when the
	                     // entry moved to state 8 or 31.
	                     this.battleData[0] = 0;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 7;
	                     this.battleData[3] = 7;
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                  }else if(this.inputFlags[0]) {
	                     this.cancelledMenu = true;
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.startFade(1);
	                     this.setSubState(29);
	                  }
	               }else {
	                  this.moveCursorWrap(9, 9);
	               }
	            }else {
	               this.moveCursorWrapBack(9, 9);
	            }
	         }
	         break;
	      case 8:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     // menuCount is used as the number of entries in the current list; an
	                     // empty list refuses confirm.
	                     if(this.menuCount <= 0) {
	                        this.playEffect(5);
	                        return;
	                     }

	                     if(this.menuSelectIndex[this.cursor2[0]] != 255) {
	                        // An item whose system flags include bit 4 or bit 1 can be chosen here
	                        // only if bit 2 is also set.
	                        if((this.getItemParam(this.menuSelectIndex[this.cursor2[0]], 2) & 4) != 0 || (this.getItemParam(this.menuSelectIndex[this.cursor2[0]], 2) & 1) != 0) {
	                           if((this.getItemParam(this.menuSelectIndex[this.cursor2[0]], 2) & 2) == 0) {
	                              this.playEffect(5);
	                              return;
	                           }
	                        }

	                        this.playEffect(0);
	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 8;
	                        this.battleData[3] = 8;
	                        this.battleData[4] = this.menuSelectIndex[this.cursor2[0]];
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setSubState(14);
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 8;
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                     this.setSubState(7);
	                  }
	               }else {
	                  this.moveCursorWrap(10, this.menuCount);
	               }
	            }else {
	               this.moveCursorWrapBack(10, this.menuCount);
	            }
	         }
	         break;
	      case 9:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     if(this.menuCount == 0) {
	                        this.playEffect(5);
	                        return;
	                     }

	                     int i = this.menuSelectIndex[this.cursor2[0]];
	                     // A skill with flag bit 1 but not bit 2 is refused. A skill is usable
	                     // only when its cost (param 0) does not exceed the unit's parameter 4;
	                     // otherwise state 10 shows a message for up to 40 frames.
	                     if((this.getEtherValue(this.battleData[5], i, 7) & 1) != 0 && (this.getEtherValue(this.battleData[5], i, 7) & 2) == 0) {
	                        this.playEffect(5);
	                        return;
	                     }

	                     if(this.getEtherValue(this.battleData[5], i, 0) <= this.getUnitParam(this.battleData[5], 4)) {
	                        this.playEffect(0);
	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 9;
	                        this.battleData[3] = 9;
	                        this.battleData[6] = this.menuSelectIndex[this.cursor2[0]];
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setSubState(14);
	                     }else if(this.getEtherValue(this.battleData[5], i, 0) > this.getUnitParam(this.battleData[5], 4)) {
	                        this.battleData[16] = 0;
	                        this.setSubState(10);
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 9;

	                     // On cancel, the cursor is put back on the slot of the unit the list
	                     // belonged to so the unit select screen resumes there.
	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setSubState(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorWrap(10, this.menuCount);
	               }
	            }else {
	               this.moveCursorWrapBack(10, this.menuCount);
	            }
	         }
	         break;
	      case 10:
	         ++this.battleData[16];
	         // The message closes after 40 frames or on a confirm key, whichever comes first.
	         if(this.battleData[16] >= 40 || (this.keyState & 4112) != 0) {
	            this.setSubState(9);
	         }
	         break;
	      case 11:
	      case 12:
	         ++this.battleData[16];
	         if(this.battleData[16] >= 40 || (this.keyState & 4112) != 0) {
	            this.setSubState(14);
	         }
	         break;
	      case 13:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 13;

	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setSubState(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorWrap(6, 6);
	               }
	            }else {
	               this.moveCursorWrapBack(6, 6);
	            }
	         }
	         break;
	      case 14:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            // During the input delay an empty slot (255) under the cursor is skipped by
	            // stepping forward modulo 4, so the cursor settles on a filled slot.
	            if(this.getPosition(this.cursor2[0]) == 255) {
	               this.cursor2[0] = (this.cursor2[0] + 1) % 4;
	            }

	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playEffect(0);
	                     // battleData[3] tells why units are being selected: 8 to use an item, 9
	                     // to use a skill, 7 for a top menu action that needs a unit.
	                     if(this.battleData[3] == 8) {
	                        // When the target check fails, a refusal message is shown in state 12
	                        // (items) or state 11 (skills) instead of using the item or skill.
	                        if(!this.canUseItemOn(this.getPosition(this.cursor2[0]), this.battleData[4])) {
	                           this.battleData[16] = 0;
	                           this.setSubState(12);
	                           return;
	                        }

	                        this.battleData[13] = 0;
	                        this.beginItemUse(this.battleData[4], this.getPosition(this.cursor2[0]));
	                        this.setSubState(15);
	                        return;
	                     }

	                     if(this.battleData[3] == 9) {
	                        if(!this.canUseSkillOn(this.getPosition(this.cursor2[0]), this.battleData[5], this.battleData[6])) {
	                           this.battleData[16] = 0;
	                           this.setSubState(11);
	                           return;
	                        }

	                        this.battleData[13] = 0;
	                        this.computeEtherResult(this.battleData[5], this.battleData[6], this.getPosition(this.cursor2[0]));
	                        this.setSubState(16);
	                        return;
	                     }

	                     if(this.battleData[3] == 7) {
	                        if(this.battleData[4] == 17) {
	                           // Swap needs two picks: the first confirm stores the cursor slot in
	                           // battleData[5], the second exchanges the two slots and clears it
	                           // back to 255.
	                           if(this.battleData[5] == 255) {
	                              this.battleData[5] = this.cursor2[0];
	                              return;
	                           }

	                           int swapped = this.getPosition(this.battleData[5]);
	                           this.setPosition(this.battleData[5], this.getPosition(this.cursor2[0]));
	                           this.setPosition(this.cursor2[0], swapped);

	                           // Marks are rebuilt after the swap because the unit in slot 3 may
	                           // have changed.
	                           for(int slot = 0; slot < 4; ++slot) {
	                              this.setUnitParam(slot, 20, 0);
	                           }

	                           if(this.getPosition(3) != 255) {
	                              this.setUnitParam(this.getPosition(3), 20, 1);
	                           }

	                           if(this.getPosition(0) != 255) {
	                              this.setFrameOffset(this.getPosition(0));
	                           }

	                           this.battleData[5] = 255;
	                           return;
	                        }

	                        this.battleData[0] = 0;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.battleData[3] = 14;
	                        this.battleData[5] = this.getPosition(this.cursor2[0]);
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        // battleData[4] holds the target state (9 skills, 13 status, 18
	                        // equipment), so it is used directly as the next state number.
	                        this.setSubState(this.battleData[4]);
	                        if(this.battleData[4] == 9) {
	                           this.buildChoices(4, this.battleData[5]);
	                           return;
	                        }

	                        if(this.battleData[4] == 13) {
	                           this.buildChoices(5, this.battleData[5]);
	                           return;
	                        }
	                     }
	                     break;
	                  }

	                  if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 14;
	                     if(this.battleData[3] == 7) {
	                        if(this.battleData[4] == 9) {
	                           this.cursor2[0] = 1;
	                        }else if(this.battleData[4] == 13) {
	                           this.cursor2[0] = 2;
	                        }else if(this.battleData[4] == 18) {
	                           this.cursor2[0] = 3;
	                        }else if(this.battleData[4] == 17) {
	                           this.cursor2[0] = 4;
	                        }
	                     }else if(this.battleData[3] == 9) {
	                        this.buildChoices(4, this.battleData[5]);
	                        this.battleData[0] = 1;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.setSubState(9);
	                     }else if(this.battleData[3] == 8) {
	                        this.buildChoices(0, 0);
	                        this.battleData[0] = 1;
	                        this.battleData[1] = 8;
	                        this.battleData[2] = 14;
	                        this.cursor2[1] = this.cursor2[0] = 0;
	                        this.battleData[11] = 0;
	                        this.setSubState(8);
	                     }else {
	                        this.cursor2[0] = 0;
	                     }

	                     this.cursor2[1] = 0;
	                     this.setSubState(this.battleData[3]);
	                     return;
	                  }
	                  break;
	               }

	               // Cursor movement repeats until it lands on a filled slot; when the item or
	               // skill targets everything (type 5 or 3) the cursor does not move, since no
	               // single target is chosen. This loop would not end if the cursor stays on an
	               // empty slot.
	               do {
	                  if(this.battleData[3] == 8) {
	                     if(this.getItemParam(this.battleData[4], 1) != 5) {
	                        this.moveCursorWrap(4, 4);
	                     }
	                  }else if(this.battleData[3] == 9) {
	                     if(this.getEtherValue(this.battleData[5], this.battleData[6], 1) != 3) {
	                        this.moveCursorWrap(4, 4);
	                     }
	                  }else {
	                     this.moveCursorWrap(4, 4);
	                  }
	               }while(this.getPosition(this.cursor2[0]) == 255);

	               return;
	            }

	            do {
	               if(this.battleData[3] == 8) {
	                  if(this.getItemParam(this.battleData[4], 1) != 5) {
	                     this.moveCursorWrapBack(4, 4);
	                  }
	               }else if(this.battleData[3] == 9) {
	                  if(this.getEtherValue(this.battleData[5], this.battleData[6], 1) != 3) {
	                     this.moveCursorWrapBack(4, 4);
	                  }
	               }else {
	                  this.moveCursorWrapBack(4, 4);
	               }
	            }while(this.getPosition(this.cursor2[0]) == 255);

	            return;
	         }
	         break;
	      case 15:
	         ++this.battleData[13];
	         if(this.battleData[13] > 16) {
	            // The item takes effect after more than 16 frames of animation; when its count
	            // drops below 1 the list is rebuilt and the item list is shown again.
	            this.applyItem(this.battleData[4], this.getPosition(this.cursor2[0]));
	            this.removeItem(this.battleData[4], 1);
	            if(this.bannerTable[this.battleData[4]][0] < 1) {
	               this.buildChoices(0, 0);
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 14;
	               this.cursor2[1] = this.cursor2[0] = 0;
	               this.battleData[13] = 0;
	               this.setSubState(this.battleData[3]);
	               return;
	            }

	            this.battleData[13] = 0;
	            this.setSubState(14);
	         }
	         break;
	      case 16:
	         ++this.battleData[13];
	         if(this.battleData[13] > 16) {
	            this.useEther(this.battleData[5], this.battleData[6], this.getPosition(this.cursor2[0]));
	            // After paying the cost, the same skill can be used again only if parameter 4
	            // still covers its cost; otherwise control returns to the skill list.
	            this.spendEp(this.battleData[5], this.getEtherValue(this.battleData[5], this.battleData[6], 0));
	            if(this.getUnitParam(this.battleData[5], 4) >= this.getEtherValue(this.battleData[5], this.battleData[6], 0)) {
	               this.battleData[13] = 0;
	               this.setSubState(14);
	               return;
	            }

	            this.buildChoices(4, this.battleData[5]);
	            this.battleData[0] = 1;
	            this.battleData[1] = 8;
	            this.battleData[2] = 14;
	            this.battleData[3] = 14;
	            this.cursor2[1] = this.cursor2[0] = 0;
	            this.battleData[13] = 0;
	            this.setSubState(9);
	         }
	         break;
	      case 17:
	         break;
	      case 18:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            // The unit's stats are recomputed once, on the frame when the delay reaches 7.
	            if(this.battleData[1] == 7) {
	               this.updateStatusValues();
	            }

	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playEffect(0);
	                     if(this.cursor2[0] == 0) {
	                        this.buildChoices(1, this.battleData[5]);
	                     }else {
	                        this.buildChoices(2, this.battleData[5]);
	                     }

	                     this.battleData[0] = 0;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 18;
	                     this.battleData[3] = 18;
	                     this.battleData[6] = this.cursor2[0];
	                     this.cursor2[1] = this.cursor2[0] = 0;
	                     this.updateEquipPreview();
	                     this.setSubState(19);
	                  }else if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 18;

	                     for(int slot = 0; slot < 4; ++slot) {
	                        if(this.getPosition(slot) == this.battleData[5]) {
	                           this.cursor2[0] = slot;
	                           break;
	                        }
	                     }

	                     this.cursor2[1] = 0;
	                     this.setSubState(14);
	                     this.battleData[3] = 7;
	                  }
	               }else {
	                  this.moveCursorWrap(2, 2);
	               }
	            }else {
	               this.moveCursorWrapBack(2, 2);
	            }
	         }
	         break;
	      case 19:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playEffect(0);
	                     if(this.menuCount != 0) {
	                        // Equipment slot index is the chosen category plus 21.
	                        this.equipItem(this.battleData[5], this.battleData[6] + 21, this.menuSelectIndex[this.cursor2[0]]);
	                        this.updateStatusValues();
	                     }
	                  }else if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 19;
	                     this.cursor2[0] = this.battleData[6];
	                     this.cursor2[1] = 0;
	                     this.setSubState(18);
	                     this.battleData[3] = 14;
	                  }
	               }else if(this.menuCount != 0) {
	                  this.moveCursorWrap(10, this.menuCount);
	                  this.updateEquipPreview();
	               }
	            }else if(this.menuCount != 0) {
	               this.moveCursorWrapBack(10, this.menuCount);
	               this.updateEquipPreview();
	            }
	         }
	         break;
	      case 20:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) == 0 && (this.keysTriggered & 1) == 0) {
	               if((this.keyState & 2) == 0 && (this.keysTriggered & 2) == 0) {
	                  if((this.keyState & 4112) != 0) {
	                     this.playEffect(0);
	                     if(this.cursor2[0] == 0) {
	                        // Option 0 cycles 2, 1, 0 downward with wrap; other options flip
	                        // between 0 and 1. Settings are saved after every change.
	                        if(this.settings[0] == 0) {
	                           this.settings[0] = 2;
	                        }else {
	                           --this.settings[0];
	                        }
	                     }else if(this.getSetting(this.cursor2[0]) == 1) {
	                        this.settings[this.cursor2[0]] = 0;
	                     }else {
	                        this.settings[this.cursor2[0]] = 1;
	                     }

	                     if(this.cursor2[0] == 3) {
	                        if(this.getSetting(3) == 0) {
	                           this.setBacklight(false);
	                        }else {
	                           this.setBacklight(true);
	                        }
	                     }else if(this.cursor2[0] == 0) {
	                        // Sound option 0 stops all sound; any other value starts playback or
	                        // resumes BGM depending on whether BGM is already playing.
	                        if(this.getSetting(0) == 0) {
	                           this.stopAllSound();
	                        }else if(this.getSetting(0) == 1) {
	                           if(!this.isMusicPlaying()) {
	                              this.playMusic();
	                           }else {
	                              this.applyVolume();
	                           }
	                        }else if(!this.isMusicPlaying()) {
	                           this.playMusic();
	                        }else {
	                           this.applyVolume();
	                        }
	                     }

	                     this.saveParty();
	                  }else if(this.inputFlags[0]) {
	                     this.playEffect(1);
	                     this.inputFlags[0] = false;
	                     this.battleData[0] = 1;
	                     this.battleData[1] = 8;
	                     this.battleData[2] = 20;
	                     this.cursor2[0] = 5;
	                     this.cursor2[1] = 0;
	                     this.setSubState(7);
	                  }
	               }else {
	                  this.moveCursorWrap(4, 4);
	               }
	            }else {
	               this.moveCursorWrapBack(4, 4);
	            }
	         }
	         break;
	      case 21:
	      default:
	         break;
	      case 22:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            // In a yes/no prompt both cursor keys toggle cursor2[1] between 0 (yes) and 1
	            // (no).
	            if((this.keyState & 1) != 0 || (this.keysTriggered & 1) != 0 || (this.keyState & 2) != 0 || (this.keysTriggered & 2) != 0) {
	               this.playEffect(2);
	               this.cursor2[1] = (this.cursor2[1] + 1) % 2;
	               return;
	            }

	            if((this.keyState & 4112) != 0) {
	               this.playEffect(0);
	               if(this.cursor2[1] != 0) {
	                  this.inputFlags[0] = false;
	                  this.battleData[0] = 1;
	                  this.battleData[1] = 8;
	                  this.battleData[2] = 22;
	                  this.cursor2[0] = 6;
	                  this.cursor2[1] = 0;
	                  this.setSubState(7);
	               }else {
	                  this.battleData[16] = 0;
	                  this.setSubState(23);
	               }
	            }else if(this.inputFlags[0]) {
	               this.playEffect(1);
	               this.inputFlags[0] = false;
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 22;
	               this.cursor2[0] = 6;
	               this.cursor2[1] = 0;
	               this.setSubState(7);
	            }
	         }
	         break;
	      case 23:
	         // The first frame only sets the flag and returns so the screen can draw the message
	         // before the blocking save in the next frame.
	         if(this.battleData[16] == 0) {
	            this.battleData[16] = 1;
	            return;
	         }

	         this.battleData[16] = 0;
	         this.sendSaveData();
	         this.inputFlags[0] = false;
	         this.setSubState(24);
	         break;
	      case 24:
	         ++this.battleData[16];
	         // The result message stays up to 60 frames or until confirm or cancel; afterwards
	         // extraFlag is set to 1, which unlocks top menu entry 7.
	         if(this.battleData[16] < 60 && (this.keyState & 4112) == 0 && !this.inputFlags[0]) {
	            break;
	         }

	         this.inputFlags[0] = false;
	         this.extraFlag = 1;
	         this.saveParty();
	         this.battleData[16] = 0;
	         this.setSubState(22);
	         break;
	      case 26:
	         if(this.battleData[1] > 0) {
	            this.inputFlags[0] = false;
	            --this.battleData[1];
	         }

	         if(this.battleData[1] <= 0) {
	            if((this.keyState & 1) != 0 || (this.keysTriggered & 1) != 0 || (this.keyState & 2) != 0 || (this.keysTriggered & 2) != 0) {
	               this.playEffect(2);
	               this.cursor2[1] = (this.cursor2[1] + 1) % 2;
	               return;
	            }

	            if((this.keyState & 4112) != 0) {
	               this.playEffect(0);
	               if(this.cursor2[1] != 0) {
	                  this.inputFlags[0] = false;
	                  this.battleData[0] = 1;
	                  this.battleData[1] = 8;
	                  this.battleData[2] = 26;
	                  this.cursor2[0] = 7;
	                  this.cursor2[1] = 0;
	                  this.setSubState(7);
	               }else {
	                  this.battleData[16] = 0;
	                  this.setSubState(27);
	               }
	            }else if(this.inputFlags[0]) {
	               this.playEffect(1);
	               this.inputFlags[0] = false;
	               this.battleData[0] = 1;
	               this.battleData[1] = 8;
	               this.battleData[2] = 26;
	               this.cursor2[0] = 7;
	               this.cursor2[1] = 0;
	               this.setSubState(7);
	            }
	         }
	         break;
	      case 27:
	         // As in state 23, one frame is left to draw the message before the save is loaded.
	         if(this.battleData[16] == 0) {
	            this.battleData[16] = 1;
	            return;
	         }

	         this.battleData[16] = 0;
	         this.loadSave();
	         this.setSubState(28);
	         break;
	      case 28:
	         ++this.battleData[16];
	         if(this.battleData[16] >= 60 || (this.keyState & 4112) != 0) {
	            this.resetKeyState();
	            this.startFade(1);
	            this.setSubState(30);
	         }
	         break;
	      case 29:
	         if(this.getFadeStatus() == 3) {
	            this.updateSoftLabels(5);
	            this.startFade(0);
	            this.setSubState(2);
	            this.running = true;
	         }
	         break;
	      case 30:
	         if(this.getFadeStatus() == 3) {
	            this.dirty = false;
	            // The garbage collector is run before the map is loaded again (state 6), once the fade
	            // is complete.
	            System.gc();
	            this.setState(6);
	         }
	         break;
	      case 31:
	         if(this.getFadeStatus() == 3) {
	            this.dirty = false;
	            System.gc();
	            this.helpPage = 0;
	            this.helpDepth = 0;
	            this.cursor2[0] = 0;
	            // cursor2[1] starts at -1 for the help screen (state 16).
	            this.cursor2[1] = -1;
	            this.setState(16);
	         }
	      }

	   }

	   // Prepares the use animation of sub-state 15 and changes no stat (applyItem does that
	   // after 16 frames): the amount the item restores goes where drawPartySlots pops it up,
	   // battleData[7] for one unit, or battleData[9 + unit] for every unit when the item works on
	   // the whole party (column 1 of its system row is 5). 0xFFFF shows no number.
	   public void beginItemUse(int item, int unit) {
	      this.battleData[7] = 0xFFFF;
	      for(int u = 0; u < 4; ++u) {
	         // Small, medium and large restore a quarter, a half and three quarters of the
	         // maximum (HP param 3, EP param 5), the max items all of it. Items 8 and 16 show the
	         // HP amount here and drawPartySlots draws the EP maximum beside it.
	         int amount = 0xFFFF;
	         if(item <= 3) {
	            amount = this.getUnitParam(u, 3) * (item + 1) / 4;
	         }else if(item <= 7) {
	            amount = this.getUnitParam(u, 5) * (item - 3) / 4;
	         }else if(item == 9) {
	            amount = this.getUnitParam(u, 3) / 4;
	         }else if(item == 8 || item == 10 || item == 16) {
	            amount = this.getUnitParam(u, 3);
	         }

	         if(this.getItemParam(item, 1) == 5) {
	            this.battleData[9 + u] = amount;
	         }else if(u == unit) {
	            this.battleData[7] = amount;
	         }
	      }
	   }

	   // Stops the background music only; sound effects keep playing. playingMusic goes to -1 so
	   // that isMusicPlaying and resumeGame no longer take the music as playing.
	   public void stopBgm() {
	      try {
	         this.musicPresenter.stop();
	         this.playingMusic = -1;
	         return;
	      } catch (Exception e) {
	         return;
	      }
	   }
	

    public static int defaultLevel = 100;
    public boolean repaintRequested;
    public Image[] systemImages;
    public int[] partyMembers;
    public String message;
    public Image[] faceImages;
    public int[] flagValues;
    public int money;
    public int scrollX;
    public Image backgroundImage;
    public int[] work;
    public boolean[] itemFlags;
    public int fadeLevel;
    public int fadeType;
    public int[][] enemyData;
    public int playTime;
    public boolean chapterCleared;
    public int[][] skillData;
    // One level for each of the 25 help pages, so any chain of links that visits a page once fits.
    public int[] pageStack = new int[25];
    public int[][] cursorStack = new int[25][2];
    public int[] charaParams;
    public int[][] effectData;
    public String[] names;

    // 選択中キャラクターの能力値を現在の装備で計算する
    private void updateStatusValues() {
        // work[5] holds the chosen character. The results go in work[8..14], in the same order
        // that updateEquipPreview uses for work[15..21].
        int chara = work[5];
        work[8] = getUnitParam(chara, 7) + getItemValue(chara, false);
        work[9] = getUnitParam(chara, 8) + getDefenseItemValue(chara, false);
        work[10] = getUnitParam(chara, 9) + getItemValue(chara, true);
        work[11] = getUnitParam(chara, 10) + getDefenseItemValue(chara, true);
        work[12] = getUnitParam(chara, 11);
        work[13] = getUnitParam(chara, 12);
        work[14] = getUnitParam(chara, 13);
    }

    // カーソル位置のアイテムを装備した場合の能力値を計算する
    private void updateEquipPreview() {
        int chara = work[5];
        int slot = work[6];
        // menuSelectIndex is read before the menuCount check; that is safe because empty slots
        // hold 255.
        int itemId = menuSelectIndex[cursor2[0]];
        int attack;
        // Only the stat for the slot being changed uses the highlighted item; slot 0 affects
        // attack values and slot 1 affects defense values. Every other stat keeps the bonus from
        // the current equipment, so the preview can be compared with the values from
        // updateStatusValues.
        if (menuCount != 0 && slot == 0) {
            // 128 と 255 はアイテムなしの項目
            if (itemId != 128 && itemId != 255) {
                attack = getUnitParam(chara, 7) + getItemParam(itemId, 2);
            } else {
                attack = getUnitParam(chara, 7);
            }
        } else {
            attack = getUnitParam(chara, 7) + getItemValue(chara, false);
        }
        work[15] = attack;
        int defense;
        if (menuCount != 0 && slot == 1) {
            if (itemId != 128 && itemId != 255) {
                defense = getUnitParam(chara, 8) + getItemParam(itemId, 2);
            } else {
                defense = getUnitParam(chara, 8);
            }
        } else {
            defense = getUnitParam(chara, 8) + getDefenseItemValue(chara, false);
        }
        work[16] = defense;
        int etherAttack;
        if (menuCount != 0 && slot == 0) {
            if (itemId != 128 && itemId != 255) {
                etherAttack = getUnitParam(chara, 9) + getItemParam(itemId, 3);
            } else {
                etherAttack = getUnitParam(chara, 9);
            }
        } else {
            etherAttack = getUnitParam(chara, 9) + getItemValue(chara, true);
        }
        work[17] = etherAttack;
        int etherDefense;
        if (menuCount != 0 && slot == 1) {
            if (itemId != 128 && itemId != 255) {
                etherDefense = getUnitParam(chara, 10) + getItemParam(itemId, 3);
            } else {
                etherDefense = getUnitParam(chara, 10);
            }
        } else {
            etherDefense = getUnitParam(chara, 10) + getDefenseItemValue(chara, true);
        }
        work[18] = etherDefense;
        work[19] = getUnitParam(chara, 11);
        work[20] = getUnitParam(chara, 12);
        work[21] = getUnitParam(chara, 13);
    }

    public void scriptScene() {
        switch (getSubState()) {
            case 0:
                resetReadFlags();
                resetKeyState();
                dirty = true;
                state.resetState();
                if (sceneNumber == 1) {
                    startFade(5);
                } else {
                    startFade(2);
                }
                updateSoftLabels(6);
                if (sceneNumber == 1) {
                    updateSoftLabels(4);
                }
                setSubState(1);
                return;
            case 1:
                // 先のページへの移動要求があればスクリプトの状態を初期化して移動する
                if (softKeys[1] && state.skipTarget != 65535 && state.skipTarget > state.pc) {
                    softKeys[1] = false;
                    state.pc = state.skipTarget;
                    state.skipTarget = 65535;
                    stopBgm();
                    state.branchDepth = -1;
                    updateSoftLabels(4);
                    clearEffect();
                    state.clearRegisters();
                    state.messageCount = 0;
                    state.running = true;
                    for (int i = 0; i < 5; i++) {
                        state.branchTaken[i] = false;
                    }
                    for (int i = 0; i < 24; i++) {
                        state.messages[i] = "";
                        state.messageCount = 0;
                        state.messageYs[i] = 0;
                    }
                }
                // After a jump the skip target equals the pc, so the skip soft key stays
                // replaced.
                if (state.skipTarget == state.pc) {
                    updateSoftLabels(4);
                }
                state.execute();
                updateEffects();
                if (!state.canContinue()) {
                    // Only a script that ends without asking for another state fades out and picks
                    // the next scene by the scene number in sceneNumber; otherwise the scene ends at once
                    // without a fade.
                    if (nextState == currentState) {
                        resetKeyState();
                        if (sceneNumber == 1) {
                            startFade(4);
                        } else {
                            startFade(1);
                        }
                        setSubState(2);
                        return;
                    }
                    dirty = false;
                    releaseImages();
                    return;
                }
                break;
            case 2:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    releaseImages();
                    if (sceneNumber == 1) {
                        stage = 3;
                        setState(6);
                        return;
                    }
                    if (sceneNumber == 10) {
                        setState(15);
                        return;
                    }
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    public void titleScene() {
        switch (getSubState()) {
            case 0:
                resetReadFlags();
                dirty = true;
                cursor2[1] = 0;
                // The cursor starts on Continue when continue data exists, and on New Game
                // otherwise.
                if (extraFlag == 1) {
                    cursor2[0] = 1;
                } else {
                    cursor2[0] = 0;
                }
                resetKeyState();
                startFade(0);
                updateSoftLabels(10);
                setSubState(1);
                resetBattleData();
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((lastKeyTrg & 1) != 0) {
                    playEffect(2);
                    work[0] = 0;
                    // Moving up from the top entry wraps to the last entry, which is 2 if the
                    // extra menu is present and 1 otherwise.
                    if (cursor2[0] == 0) {
                        if (transferCount == 1) {
                            cursor2[0] = 2;
                            return;
                        }
                        cursor2[0] = 1;
                        return;
                    }
                    cursor2[0]--;
                    return;
                }
                if ((lastKeyTrg & 2) != 0) {
                    playEffect(2);
                    work[0] = 0;
                    // The cursor wraps from the last entry to the first. Without the extra menu
                    // the last entry is 1; with it, the last entry is 2.
                    if (transferCount == 0 && cursor2[0] == 1 || cursor2[0] == 2) {
                        cursor2[0] = 0;
                        return;
                    }
                    cursor2[0]++;
                    return;
                }
                if ((lastKeyTrg & 0x1010) != 0) {
                    if (cursor2[0] == 0) {
                        playEffect(0);
                        releaseResources();
                        updateSoftLabels(4);
                        startFade(1);
                        setSubState(3);
                        return;
                    }
                    if (cursor2[0] == 1) {
                        if (extraFlag == 1) {
                            updateSoftLabels(4);
                            playEffect(0);
                            loadSave();
                            startFade(1);
                            setSubState(5);
                            return;
                        }
                        playEffect(5);
                        return;
                    }
                    if (cursor2[0] == 2) {
                        setFadeState(1, 32);
                        setSubState(6);
                        return;
                    }
                    break;
                }
                if (softKeys[1]) {
                    updateSoftLabels(4);
                    resetKeyState();
                    setFadeState(1, 32);
                    setSubState(4);
                    return;
                }
                break;
            case 3:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    backgroundImages = null;
                    System.gc();
                    stage = 0;
                    setState(6);
                    // When the PP03 application parameter is present, this second scene change
                    // replaces the one just made to 6.
                    if (IApplication.getCurrentApp().getParameter("PP03") != null) {
                        setState(19);
                        return;
                    }
                }
                break;
            case 4:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    System.gc();
                    exitFlag = 0;
                    helpPage = 0;
                    helpDepth = 0;
                    cursor2[0] = 0;
                    cursor2[1] = -1;
                    setState(16);
                    return;
                }
                break;
            case 5:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    backgroundImages = null;
                    System.gc();
                    setState(6);
                    return;
                }
                break;
            case 6:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    backgroundImages = null;
                    System.gc();
                    setState(22);
                }
                break;
            default:
                break;
        }
    }

    public void logoScene() {
        switch (getSubState()) {
            case 0:
                resetKeyState();
                dirty = true;
                startFade(0);
                updateSoftLabels(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    resetBattleData();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                work[0]++;
                // The logo stays on screen for 40 frames after the fade-in completes.
                if (work[0] >= 40) {
                    resetBattleData();
                    startFade(1);
                    setSubState(3);
                    return;
                }
                break;
            case 3:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    logoImage = null;
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    public void continueScene() {
        switch (getSubState()) {
            case 0:
                resetKeyState();
                dirty = true;
                cursor2[0] = 0;
                startFade(0);
                updateSoftLabels(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    resetBattleData();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((lastKeyTrg & 1) == 0 && (lastKeyTrg & 2) == 0) {
                    if ((lastKeyTrg & 0x1010) != 0) {
                        startFade(1);
                        if (cursor2[0] == 0) {
                            setSubState(3);
                            return;
                        }
                        setSubState(4);
                        return;
                    }
                    break;
                }
                // With only two entries, pressing up or down toggles the cursor between them.
                cursor2[0] = (cursor2[0] + 1) % 2;
                return;
            case 3:
                if (getFadeStatus() == 3) {
                    // 状態値を再開用の値に置き換える
                    if (playerFrame != 32769 && playerFrame != 1) {
                        if (playerFrame != 4 && playerFrame != 3) {
                            if (playerFrame != 32774 && playerFrame != 6) {
                                if (playerFrame == 32772 || playerFrame == 32771) {
                                    playerFrame = 32770;
                                }
                            } else {
                                playerFrame = 5;
                            }
                        } else {
                            playerFrame = 2;
                        }
                    } else {
                        playerFrame = 0;
                    }
                    dirty = false;
                    // The backed-up stage and position are put back first; then HP and EP are
                    // refilled and the inventory is restored.
                    restoreBackup();
                    restoreParty();
                    restoreInventory();
                    System.gc();
                    setState(6);
                    return;
                }
                break;
            case 4:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    System.gc();
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    // The items are read back from the main save block (loadSave's layout: the 66x2 item table
    // starts at offset 460 of the block at scratchpad offset 52).
    public void restoreInventory() {
        byte[] data = this.readScratchBytes(52 + 460, 66 * 2 * 4);
        if (data != null) {
            for (int row = 0; row < 66; ++row) {
                for (int column = 0; column < 2; ++column) {
                    this.bannerTable[row][column] = readIntBE(data, (row * 2 + column) * 4);
                }
            }
        }
    }

    public void saveScene() {
        switch (getSubState()) {
            case 0:
                resetKeyState();
                hasRecovery();
                dirty = true;
                startFade(6);
                updateSoftLabels(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    resetBattleData();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((lastKeyTrg & 0x1010) != 0) {
                    work[0] = 0;
                    softKeys[0] = false;
                    softKeys[1] = false;
                    updateSoftLabels(9);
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
                    resetBattleData();
                    if (!saveRecovery() || writeFailed) {
                        softKeys[0] = false;
                        softKeys[1] = false;
                        updateSoftLabels(9);
                        setSubState(5);
                        return;
                    }
                    setSubState(6);
                    return;
                }
                break;
            case 4:
                if (softKeys[0]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 5:
                if (softKeys[0]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 6:
                work[0]++;
                // The result stays on screen until 120 frames pass or the decide key is pressed,
                // whichever comes first.
                if (work[0] < 120 && (lastKeyTrg & 0x1010) == 0) {
                    break;
                }
                resetBattleData();
                setFadeState(1, 32);
                setSubState(7);
                return;
            case 7:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    public void exportScene() {
        switch (getSubState()) {
            case 0:
                resetKeyState();
                hasRecovery();
                dirty = true;
                startFade(6);
                updateSoftLabels(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    resetBattleData();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((lastKeyTrg & 0x1010) != 0) {
                    work[0] = 0;
                    softKeys[0] = false;
                    softKeys[1] = false;
                    updateSoftLabels(9);
                    setSubState(4);
                    return;
                }
                break;
            case 3:
                work[0]++;
                if (work[0] >= 2) {
                    resetBattleData();
                    // A result of 1 (the next chapter's application was not found) waits for the
                    // decide key; any other result (the launch failed) shows retry or cancel.
                    if (launchJam() == 1) {
                        setSubState(5);
                        return;
                    }
                    softKeys[0] = false;
                    softKeys[1] = false;
                    updateSoftLabels(9);
                    setSubState(6);
                    return;
                }
                break;
            case 4:
                if (softKeys[0]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 5:
                if ((lastKeyTrg & 0x1010) != 0) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 6:
                if (softKeys[0]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(7);
                    return;
                }
                break;
            case 7:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    setState(10);
                }
                break;
            default:
                break;
        }
    }

    public void loadScene() {
        switch (getSubState()) {
            case 0:
                hasRecovery();
                dirty = true;
                startFade(6);
                updateSoftLabels(4);
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    softKeys[0] = false;
                    softKeys[1] = false;
                    resetBattleData();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                updateSoftLabels(9);
                if (softKeys[0]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setSubState(3);
                    return;
                }
                if (softKeys[1]) {
                    resetKeyState();
                    updateSoftLabels(4);
                    setFadeState(1, 32);
                    setSubState(5);
                    return;
                }
                break;
            case 3:
                work[0]++;
                // Waits two frames so the screen updates before the blocking read.
                if (work[0] >= 2) {
                    resetBattleData();
                    parseAppParameters();
                    restoreBackup();
                    setSubState(4);
                    return;
                }
                break;
            case 4:
                work[0]++;
                if (work[0] < 120 && (lastKeyTrg & 0x1010) == 0) {
                    break;
                }
                resetBattleData();
                setFadeState(1, 32);
                setSubState(5);
                return;
            case 5:
                if (getFadeStatus() == 3) {
                    dirty = false;
                    stage = 0;
                    setState(6);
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
                8830, 9720, 10471, 10737, 11054, 11333, 11622, 11780, 12429})[helpPage];
        for (int i = 0; i < 50; i++) {
            text[i] = 0;
        }
        byte[] data = loadArchiveEntry(10);
        for (int i = 0; i < 66; i++) {
            labelText[i] = "";
            menuSelectIndex[i] = 255;
        }
        // Bytes are signed in Java; adding 256 and masking with 0xff turns each byte into its
        // unsigned value 0–255, so a stored count of 200 reads as 200 rather than -56. The count
        // must not exceed 66, the number of slots cleared above.
        menuCount = data[0 + base] + 256 & 0xff;
        // 各項目は 4 バイト: リンク先 1, 文字列位置 2, 文字列長 1
        for (int i = 0; i < menuCount; i++) {
            // The link is the page opened when this item is chosen; 255 marks an item that cannot
            // be entered and is skipped by the cursor search below.
            int link = data[i * 4 + 1 + base] + 256 & 0xff;
            // The text offset is relative to the page start, so the label bytes sit at base +
            // textOffset.
            short textOffset = readShortLE(data, i * 4 + 2 + base);
            // The length must be 50 or less, because the label is copied into the fixed 50-byte
            // buffer and a longer value overruns it.
            int length = data[i * 4 + 4 + base] + 256 & 0xff;
            // The buffer is cleared for every item so a short label never carries bytes from a
            // longer one before it, although only the first length bytes are turned into the
            // string.
            for (int j = 0; j < 50; j++) {
                text[j] = 0;
            }
            menuSelectIndex[i] = link;
            if (length == 0) {
                labelText[i] = "";
            } else {
                for (int j = 0; j < length; j++) {
                    text[j] = data[textOffset + j + base];
                }
                labelText[i] = new String(text, 0, length);
                labelText[i] = state.decodeSpecialChars(labelText[i]);
            }
        }
        // -1: 最初の有効な項目を選ぶ, -2: 上の階層で選んでいた項目に戻す
        if (cursor2[1] == -1) {
            // If no item has a link other than 255, cursor2[1] stays -1, and the list scene then
            // ignores the decide key.
            for (int i = 0; i < menuCount; i++) {
                if (menuSelectIndex[i] != 255) {
                    cursor2[1] = i;
                    break;
                }
            }
        } else if (cursor2[1] == -2) {
            // Restores the item cursor that was pushed when this level was entered, so returning
            // up the tree lands on the same item.
            cursor2[1] = cursorStack[helpDepth][1];
        }
        setState(17);
    }

    public void listScene() {
        switch (getSubState()) {
            case 0:
                resetReadFlags();
                resetKeyState();
                dirty = true;
                updateSoftLabels(7);
                // The fade-in only starts when arriving from a finished fade-out, so moving
                // between pages does not fade again.
                if (getFadeStatus() == 3) {
                    setFadeState(0, 32);
                }
                setSubState(1);
                return;
            case 1:
                if (getFadeStatus() == 0) {
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                if ((lastKeyTrg & 1) == 0 && (lastKeyRest & 1) == 0) {
                    if ((lastKeyTrg & 2) == 0 && (lastKeyRest & 2) == 0) {
                        if ((lastKeyTrg & 0x1010) != 0) {
                            // 下の階層へ移動
                            if (cursor2[1] != -1 && cursor2[1] != menuCount && menuSelectIndex[cursor2[1]] != 255) {
                                // The page and both cursor values are pushed at the current depth
                                // before the depth grows; the return path pops them in reverse
                                // order. pageStack and cursorStack must be as deep as the deepest
                                // link chain.
                                pageStack[helpDepth] = helpPage;
                                cursorStack[helpDepth][0] = cursor2[0];
                                cursorStack[helpDepth][1] = cursor2[1];
                                helpDepth++;
                                helpPage = menuSelectIndex[cursor2[1]];
                                cursor2[0] = 0;
                                cursor2[1] = -1;
                                setState(16);
                                return;
                            }
                            break;
                        }
                        if (softKeys[0]) {
                            // 上の階層へ戻る
                            if (helpDepth > 0) {
                                helpDepth--;
                                helpPage = pageStack[helpDepth];
                                cursor2[0] = cursorStack[helpDepth][0];
                                // -2 tells loadListPage to take the item cursor from cursorStack
                                // after the page reloads, because the page data has to be read
                                // again first.
                                cursor2[1] = -2;
                                setState(16);
                                return;
                            }
                            setFadeState(1, 32);
                            setSubState(3);
                            return;
                        }
                        break;
                    }
                    // cursor2[0] is the first visible row; with 16 rows shown, it only advances
                    // while rows remain below the window. For example, with menuCount 20 it stops
                    // at 4.
                    if (!selectNextEntry() && cursor2[0] + 16 < menuCount) {
                        cursor2[0]++;
                        return;
                    }
                    break;
                }
                if (!selectPrevEntry() && cursor2[0] > 0) {
                    cursor2[0]--;
                    return;
                }
                break;
            case 3:
                if (getFadeStatus() == 3) {
                    // List mode 0 sets state and sub-state 11/0, and list mode 1 sets 7/6, with
                    // both the next and current values kept equal.
                    if (exitFlag == 0) {
                        currentState = 11;
                        nextState = 11;
                        subState = 0;
                        nextSubState = 0;
                        return;
                    }
                    if (exitFlag == 1) {
                        currentState = 7;
                        nextState = 7;
                        subState = 6;
                        nextSubState = 6;
                    }
                }
                break;
            default:
                break;
        }
    }






	public int close;



	// [0] = first slot of the current page, [1] = selected slot (-1 or menuCount when none)

	// Moves the selection to the previous used slot of the page, wrapping to the page end.
	public boolean selectPrevEntry() {
		int start = cursor2[0];
		int end;
		if (cursor2[1] != -1 && cursor2[1] != menuCount)
			end = cursor2[1] - 1;
		else
			end = cursor2[0] + 16 < menuCount ? (cursor2[0] + 15) : (menuCount - 1);
		for (int i = end; i >= start; i--) {
			// An id of 255 marks an empty slot, so the scan skips it.
			if (menuSelectIndex[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		// The second pass runs only when something was selected. It wraps to the page end, so the
		// current slot can be chosen again if it is the only used one.
		if (cursor2[1] != -1 && cursor2[1] != menuCount)
			end = cursor2[0] + 16 < menuCount ? (cursor2[0] + 15) : (menuCount - 1);
		for (int i = end; i >= start; i--) {
			if (menuSelectIndex[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		return false;
	}

	// Moves the selection to the next used slot of the page, wrapping to the page start.
	public boolean selectNextEntry() {
		int start;
		if (cursor2[1] != -1 && cursor2[1] != menuCount)
			start = cursor2[1] + 1;
		else
			start = cursor2[0];
		// This end is exclusive. With first slot 32 and 40 items, the scan stops before 40.
		int end = cursor2[0] + 16 < menuCount ? (cursor2[0] + 16) : menuCount;
		for (int i = start; i < end; i++) {
			if (menuSelectIndex[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		// This wraps to the page start. When nothing was selected, the loop repeats the same
		// range.
		if (cursor2[1] != -1 && cursor2[1] != menuCount)
			start = cursor2[0];
		for (int i = start; i < end; i++) {
			if (menuSelectIndex[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		return false;
	}

	public void moveBlocks() {
		// Nothing moves while the interpreter can continue.
		if (state.canContinue()) {
			return;
		}
		for (int i = 0; i < state.blockCount; i++) {
			int flag = state.blockDirections[i];
			// A flag of zero means the block is left alone.
			if (flag != 0) {
				moveEnemy(flag, i);
			}
		}
	}



    public int maxHP;
    public int attackCounter;
    public AudioPresenter bgm11;

    ////////////////////////////////////////////////////////////////
    // Movement / AI
    ////////////////////////////////////////////////////////////////

    /**
     * NPC movement AI.
     * Direction: 1 = stand, 2 = left, 3 = right, 4 = up, 5 = down.
     */
    private void moveEnemy(int direction, int enemy) {
        // fromX and fromY hold the position before the step; the collision test probes that
        // position plus the step.
        int fromX, fromY;
        if (direction != 1) {
            if (direction == 2) {
                // running and battleFlag are set on every move attempt, including blocked ones,
                // and are never cleared here.
                running = true;
                battleFlag = true;
                fromX = state.blocks[enemy][0];
                fromY = state.blocks[enemy][1];
                // While flags[18] is set and flags[26] is not, the NPC steps 4 pixels instead of
                // 2. A blocked step adds one back to the countdown, which the decrement below
                // cancels, so the countdown waits until the path is clear.
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    // getCollisionAt returning 0 means the target cell is free; on any other value
                    // the NPC stays in place.
                    if (getCollisionAt(fromX - 4, fromY, enemy) == 0)
                        state.blocks[enemy][0] = fromX - 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(fromX - 2, fromY, enemy) == 0)
                    state.blocks[enemy][0] = fromX - 2;
                // Each walking direction alternates between two frame values, blockFrames[enemy][0]
                // plus an offset and plus that offset with 0x8000 added, switching after 4 calls;
                // here the pair is 0x8003 and 0x8004. Any other current frame is reset to the
                // first of the pair with the counter at zero.
                if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 0x8003) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8004;
                    }
                } else if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 0x8004) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8003;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8003;
                }
            } else if (direction == 3) {
                running = true;
                battleFlag = true;
                fromX = state.blocks[enemy][0];
                fromY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(fromX + 4, fromY, enemy) == 0)
                        state.blocks[enemy][0] = fromX + 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(fromX + 2, fromY, enemy) == 0)
                    state.blocks[enemy][0] = fromX + 2;
                // Moving right alternates frames at base + 3 and base + 4, switching every 4
                // calls, so a full cycle takes 8 calls.
                if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 3) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 4;
                    }
                } else if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 4) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 3;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 3;
                }
            } else if (direction == 4) {
                running = true;
                battleFlag = true;
                fromX = state.blocks[enemy][0];
                fromY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(fromX, fromY - 4, enemy) == 0)
                        state.blocks[enemy][1] = fromY - 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(fromX, fromY - 2, enemy) == 0)
                    state.blocks[enemy][1] = fromY - 2;
                // Moving up alternates base + 6 and base + 0x8006 every 4 calls.
                if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 6) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8006;
                    }
                } else if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 0x8006) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 6;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 6;
                }
            } else if (direction == 5) {
                running = true;
                battleFlag = true;
                fromX = state.blocks[enemy][0];
                fromY = state.blocks[enemy][1];
                if (state.flags[18] == 1 && state.flags[26] != 1) {
                    if (getCollisionAt(fromX, fromY + 4, enemy) == 0)
                        state.blocks[enemy][1] = fromY + 4;
                    else
                        state.blockParams[enemy][0]++;
                } else if (getCollisionAt(fromX, fromY + 2, enemy) == 0)
                    state.blocks[enemy][1] = fromY + 2;
                // Moving down alternates base + 1 and base + 0x8001 every 4 calls.
                if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 1) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8001;
                    }
                } else if (state.blockFrames[enemy][1] == state.blockFrames[enemy][0] + 0x8001) {
                    state.blockParams[enemy][1]++;
                    if (state.blockParams[enemy][1] >= 4) {
                        state.blockParams[enemy][1] = 0;
                        state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 1;
                    }
                } else {
                    state.blockParams[enemy][1] = 0;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 1;
                }
            }
        }
        // The step countdown in blockParams[enemy][0] drops by one on every call, including
        // standing and blocked steps; a new direction is chosen only once it reaches zero or
        // below.
        state.blockParams[enemy][0]--;
        if (state.blockParams[enemy][0] <= 0) {
            // Scripted loop for flags[18] without flags[20]: the NPC circles the rectangle x
            // 440..568, y 368..400. Each edge test picks the heading for the next leg and sets its
            // standing frame. If the NPC is off every edge the old heading is kept.
            if (state.flags[18] == 1 && state.flags[20] != 1) {
                if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] > 368) {
                    state.blockDirections[enemy] = 4;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 5;
                } else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568) {
                    state.blockDirections[enemy] = 3;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                } else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] < 400) {
                    state.blockDirections[enemy] = 5;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0;
                } else if (state.blocks[enemy][1] == 400 && state.blocks[enemy][0] > 440) {
                    state.blockDirections[enemy] = 2;
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8002;
                }
                // A scripted leg always restarts with a countdown of 4 and the frame counter at
                // zero, so the route is checked again every 4 calls. With 4-pixel steps that is 16
                // pixels per check, which matches the 16-pixel grid of the corner coordinates.
                state.blockParams[enemy][0] = 4;
                state.blockParams[enemy][1] = 0;
                return;
            }
            // With flags[21] set and flags[23] clear, the NPC follows a fixed route only while
            // flags[28] is set. Otherwise it is parked facing base + 2 with heading 1, and the
            // countdown is left at zero or below, so this branch runs again on the next call.
            if (state.flags[21] == 1 && state.flags[23] != 1) {
                if (state.flags[28] == 1) {
                    if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 424)
                        state.blockDirections[enemy] = 3;
                    else if (state.blocks[enemy][0] == 424 && state.blocks[enemy][1] > 240)
                        state.blockDirections[enemy] = 4;
                    else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] < 616
                             && state.blocks[enemy][0] != 200)
                        state.blockDirections[enemy] = 3;
                    else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                        state.blockDirections[enemy] = 4;
                    else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 376)
                        state.blockDirections[enemy] = 2;
                    else if (state.blocks[enemy][0] == 376 && state.blocks[enemy][1] < 176)
                        state.blockDirections[enemy] = 5;
                    else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 264)
                        state.blockDirections[enemy] = 2;
                    else if (state.blocks[enemy][0] == 264 && state.blocks[enemy][1] > 160)
                        state.blockDirections[enemy] = 4;
                    else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 88)
                        state.blockDirections[enemy] = 2;
                    else if (state.blocks[enemy][0] == 88 && state.blocks[enemy][1] < 192)
                        state.blockDirections[enemy] = 5;
                    else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                        state.blockDirections[enemy] = 3;
                    else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                        state.blockDirections[enemy] = 5;
                    else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                        state.blockDirections[enemy] = 2;
                    else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                        state.blockDirections[enemy] = 5;
                    // The heading is mapped to its standing frame: 1 and 5 give base + 0, 2 gives
                    // base + 0x8002, 3 gives base + 2, and 4 gives base + 5. A value outside 1..5
                    // leaves the frame unchanged.
                    switch (state.blockDirections[enemy]) {
                        case 1:
                        case 5:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0;
                            break;

                        case 2:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8002;
                            break;

                        case 3:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                            break;

                        case 4:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 5;
                            break;
                    }
                    state.blockParams[enemy][0] = 4;
                    state.blockParams[enemy][1] = 0;
                    return;
                }
                state.blockDirections[enemy] = 1;
                state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                return;
            }
            // With flags[24] set and flags[26] clear, the NPC follows one of three routes chosen
            // by blockParams[enemy][2]. A new route is drawn only at the junction (184, 336), so
            // the NPC keeps the same route for a whole lap.
            if (state.flags[24] == 1 && state.flags[26] != 1) {
                if (state.flags[28] == 1) {
                    if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] == 336)
                        state.blockParams[enemy][2] = randomRange(0, 2);
                    switch (state.blockParams[enemy][2]) {
                        case 0:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 456)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 456 && state.blocks[enemy][1] < 368
                                     && state.blocks[enemy][1] != 176)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] > 352)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 352 && state.blocks[enemy][0] < 632)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 632 && state.blocks[enemy][1] > 240)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] > 616)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 472)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] < 176)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 312)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 312 && state.blocks[enemy][1] > 160)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 152)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 152 && state.blocks[enemy][1] > 128
                                     && state.blocks[enemy][1] != 192)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 24)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 24 && state.blocks[enemy][1] < 192)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockDirections[enemy] = 5;
                            break;

                        case 1:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 456)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 456 && state.blocks[enemy][1] < 368
                                     && state.blocks[enemy][1] != 256)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 368 && state.blocks[enemy][0] < 568)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 568 && state.blocks[enemy][1] > 352)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 352 && state.blocks[enemy][0] < 632)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 632 && state.blocks[enemy][1] > 240)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 240 && state.blocks[enemy][0] > 616)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 616 && state.blocks[enemy][1] > 128)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 472)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] < 256)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 256 && state.blocks[enemy][0] > 440)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] < 304)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 328)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 328 && state.blocks[enemy][1] < 320)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 320 && state.blocks[enemy][0] > 232)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 232 && state.blocks[enemy][1] > 304)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockDirections[enemy] = 5;
                            break;

                        case 2:
                            if (state.blocks[enemy][1] == 336 && state.blocks[enemy][0] < 232)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 232 && state.blocks[enemy][1] > 320)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 320 && state.blocks[enemy][0] < 328
                                     && state.blocks[enemy][0] != 184)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 328 && state.blocks[enemy][1] > 304)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] < 440
                                     && state.blocks[enemy][0] > 200)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 440 && state.blocks[enemy][1] > 256)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 256 && state.blocks[enemy][0] < 472
                                     && state.blocks[enemy][0] != 200)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 472 && state.blocks[enemy][1] > 128)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 128 && state.blocks[enemy][0] > 344)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 344 && state.blocks[enemy][1] < 176)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 176 && state.blocks[enemy][0] > 264)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 264 && state.blocks[enemy][1] > 160)
                                state.blockDirections[enemy] = 4;
                            else if (state.blocks[enemy][1] == 160 && state.blocks[enemy][0] > 88)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 88 && state.blocks[enemy][1] < 192)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 192 && state.blocks[enemy][0] < 200)
                                state.blockDirections[enemy] = 3;
                            else if (state.blocks[enemy][0] == 200 && state.blocks[enemy][1] < 304)
                                state.blockDirections[enemy] = 5;
                            else if (state.blocks[enemy][1] == 304 && state.blocks[enemy][0] > 184)
                                state.blockDirections[enemy] = 2;
                            else if (state.blocks[enemy][0] == 184 && state.blocks[enemy][1] < 336)
                                state.blockDirections[enemy] = 5;
                            break;
                    }
                    switch (state.blockDirections[enemy]) {
                        case 1:
                        case 5:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0;
                            break;

                        case 2:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8002;
                            break;

                        case 3:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                            break;

                        case 4:
                            state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 5;
                            break;
                    }
                    state.blockParams[enemy][0] = 4;
                    state.blockParams[enemy][1] = 0;
                    return;
                }
                // With flags[28] clear, the NPC is parked the same way as in the flags[21] branch
                // and is checked again on every call.
                state.blockDirections[enemy] = 1;
                state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                return;
            }
            // Free wandering: a random heading 1..5 is chosen for 8..16 calls. Standing (heading
            // 1) adds another 8..16 calls, giving 16..32, and keeps a standing frame that faces
            // the direction of the last move.
            state.blockDirections[enemy] = randomRange(1, 5);
            state.blockParams[enemy][0] = randomRange(8, 16);
            state.blockParams[enemy][1] = 0;
            if (state.blockDirections[enemy] == 1) {
                state.blockParams[enemy][0] += randomRange(8, 16);
                // The facing after a stop is taken from the direction argument of this call. When
                // that is 1 or unknown, the frame is left as it was.
                if (direction == 2) {
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8002;
                    return;
                }
                if (direction == 3) {
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                    return;
                }
                if (direction == 4) {
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 5;
                    return;
                }
                if (direction == 5) {
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0;
                    return;
                }
            } else {
                // Keep wandering NPCs within 16 pixels of their home position
                if (state.blockDirections[enemy] == 2) {
                    if (state.blocks[enemy][0] <= state.blocks[enemy][2] - 16) {
                        state.blockDirections[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    // The standing frame for the picked heading is set even when that heading was
                    // just replaced by standing, so the NPC keeps facing that way.
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0x8002;
                    return;
                }
                if (state.blockDirections[enemy] == 3) {
                    if (state.blocks[enemy][0] >= state.blocks[enemy][2] + 16) {
                        state.blockDirections[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 2;
                    return;
                }
                if (state.blockDirections[enemy] == 4) {
                    if (state.blocks[enemy][1] <= state.blocks[enemy][3] - 16) {
                        state.blockDirections[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 5;
                    return;
                }
                if (state.blockDirections[enemy] == 5) {
                    if (state.blocks[enemy][1] >= state.blocks[enemy][3] + 16) {
                        state.blockDirections[enemy] = 1;
                        state.blockParams[enemy][0] += randomRange(8, 16);
                    }
                    state.blockFrames[enemy][1] = state.blockFrames[enemy][0] + 0;
                }
            }
        }
    }


	public boolean messageBoxVisible;
	public int stackMap;
	public int flagTable[];
	public int rowFlags[];
	public int getCounter;
	public int walkFrameTimer;
	public int damageFloorIndex;
	public boolean skipNextTrigger;

	public void updateEffects() {
		// The interpreter's stack position, registers and five entry slots are saved here because
		// each sprite script below runs on the shared interpreter; they are put back after the
		// loop so the main script resumes where it was.
		int prevPc = this.state.pc;
		int prevOpcode = this.state.opcode;
		boolean prevExecuting = this.state.running;
		byte prevBranchDepth = this.state.branchDepth;
		boolean[] prevBranchTaken = new boolean[5];
		for (int i = 0; i < 5; i++) {
			prevBranchTaken[i] = this.state.branchTaken[i];
		}
		
		int numSprites = this.state.spriteCount;
		for (int i = 0; i < numSprites; i++) {
			this.state.currentSprite = i;

			// Only sprites whose recall index is 0 run their script this frame; each sprite keeps
			// its own label, data and executing flag, swapped in before execute() and stored back
			// after.
			if (this.state.spriteStates[i] == 0) {
				this.state.resumeAt(this.state.spritePcs[i]);
				this.state.opcode = this.state.spriteOpcodes[i];
				this.state.running = this.state.spriteRunning[i];
				this.state.execute();
				this.state.spritePcs[i] = this.state.pc;
				this.state.spriteOpcodes[i] = this.state.opcode;
				this.state.spriteRunning[i] = this.state.running;
			}

			// counts down, then switches between the two alternating values
			if (this.state.spriteFrameCycles[i][0] != 0xffff) {
				this.state.spriteFrameCycles[i][3]--;
				if (this.state.spriteFrameCycles[i][3] <= 0) {
					if (this.state.spriteFrames[i] == this.state.spriteFrameCycles[i][0]) {
						this.state.spriteFrames[i] = this.state.spriteFrameCycles[i][1];
					} else {
						this.state.spriteFrames[i] = this.state.spriteFrameCycles[i][0];
					}
					this.state.spriteFrameCycles[i][3] = this.state.spriteFrameCycles[i][2];
					// Setting running asks for a redraw because the sprite's angle changed.
					this.running = true;
				}
			}
		}

		this.state.pc = prevPc;
		this.state.opcode = prevOpcode;
		this.state.running = prevExecuting;
		this.state.branchDepth = prevBranchDepth;
		for (int i = 0; i < 5; i++) {
			this.state.branchTaken[i] = prevBranchTaken[i];
		}

		// The count is read again because the scripts run above may have changed it.
		numSprites = this.state.spriteCount;
		// Walking backwards lets each removal shift the later entries down one place without
		// skipping an entry still to be checked. Every sprite with recall index 1 is dropped and
		// all of its parallel arrays are kept in step.
		for (int i = numSprites - 1; i >= 0; i--) {
			if (this.state.spriteStates[i] == 1) {
				for (int slot = i; slot < numSprites - 1; slot++) {
					for (int k = 0; k < 2; k++) {
						this.state.spritePositions[slot][k] = this.state.spritePositions[slot + 1][k];
					}
					for (int k = 0; k < 4; k++) {
						this.state.spriteTargets[slot][k] = this.state.spriteTargets[slot + 1][k];
					}
					this.state.spriteFrames[slot] = this.state.spriteFrames[slot + 1];
					this.state.spritePcs[slot] = this.state.spritePcs[slot + 1];
					this.state.spriteStates[slot] = this.state.spriteStates[slot + 1];
					this.state.spriteOpcodes[slot] = this.state.spriteOpcodes[slot + 1];
					this.state.spriteRunning[slot] = this.state.spriteRunning[slot + 1];
					for (int k = 0; k < 4; k++) {
						this.state.spriteFrameCycles[slot][k] = this.state.spriteFrameCycles[slot + 1][k];
					}
				}
				this.state.spriteCount--;
			}
		}
	}
	
	// returns an object index, a block index + 48, or -1 when nothing is in front of the player
	public int findTargetAt() {
		int newY = 0;
		int newX = 0;
		int originX = playerX; //X
		int originY = playerY;//current Y

		// The probe point lies 12 pixels ahead in the facing direction. Codes that differ only by
		// 0x8000 are the two walking frames of the same direction, so they map alike; an unknown
		// code probes the player's own position.
		switch (playerFrame) {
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
		for (int i = 0; i < this.state.blockCount; i++) {
			// Objects marked 0xfffe are skipped as targets.
			if (this.state.blockFrames[i][0] != 0xfffe) {
				int objectX = this.state.blocks[i][0];
				int objectY = this.state.blocks[i][1];

				// An object is hit when the probe lies within 8 pixels of its position on both
				// axes, a 17 by 17 box. Objects are checked before blocks, so an object wins where
				// both overlap.
				if (objectX - 8 <= newX && newX <= objectX + 8 && objectY - 8 <= newY
						&& newY <= objectY + 8) {
					return i;
				}
			}
		}
		for (int i = 0; i < this.state.panelCount; i++) {
			// Only live blocks of type 5 can be targeted; a state of 255 removes a block.
			if (this.state.panelFrames[i] != 255 && this.state.panelTypes[i] == 5) {
				int blockLeft = this.state.panels[i][0];
				int blockTop = this.state.panels[i][1];

				if (this.state.panelStates[i] == 255
						|| this.state.panelStates[i] == 2 && (stageId == 28 || stageId == 35)
						|| this.state.panelStates[i] == 3 && stageId == 42) {
					if (this.state.panelStates[i] == 2) {
						// Alive state 2 counts only when stageId is 28 or 35, and only while
						// the player stands outside the block (with Y allowing 1 to 4 pixels of
						// slack) but the probe lands inside its 16 pixel cell.
						if ((stageId == 28 || stageId == 35)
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
	public void checkFacingPanelTrigger() {
		switch (playerFrame) {
		case 1:
		case 32769:
		case 0:
			checkPanelTrigger(2);
			return;
		case 4:
		case 3:
		case 2:
			checkPanelTrigger(4);
			return;
		case 6:
		case 32774:
		case 5:
			checkPanelTrigger(1);
			return;
		case 32772:
		case 32771:
		case 32770:
			checkPanelTrigger(3);
			return;
		default:
			return;
		}
	}

	public void updatePlayer() {
		// Bits 0x1 to 0x8 of tmpKeyNow are up, down, left and right, tested in that order, so only
		// one direction is handled per frame. Holding one flips between its two walk frames every
		// 4 frames; a blocked 4 pixel step sets the standing frame instead.
		if ((tmpKeyNow & 0x1) != 0) {
			if (playerFrame == 6) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 32774;
				}
			} else if (playerFrame == 32774) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 6;
				}
			} else {
				walkFrameTimer = 0;
				playerFrame = 6;
			}
			if (!moveTo(playerX, playerY - 4)) {
				walkFrameTimer = 0;
				if (playerFrame != 5) {
					playerFrame = 5;
					running = true;
				}
			}
			checkPanelTrigger(1);
		} else if ((tmpKeyNow & 0x2) != 0) {
			if (playerFrame == 1) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 32769;
				}
			} else if (playerFrame == 32769) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 1;
				}
			} else {
				walkFrameTimer = 0;
				playerFrame = 1;
			}
			if (!moveTo(playerX, playerY + 4)) {
				walkFrameTimer = 0;
				if (playerFrame != 0) {
					playerFrame = 0;
					running = true;
				}
			}
			checkPanelTrigger(2);
		} else if ((tmpKeyNow & 0x4) != 0) {
			if (playerFrame == 32771) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 32772;
				}
			} else if (playerFrame == 32772) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 32771;
				}
			} else {
				walkFrameTimer = 0;
				playerFrame = 32771;
			}
			if (!moveTo(playerX - 4, playerY)) {
				walkFrameTimer = 0;
				if (playerFrame != 32770) {
					playerFrame = 32770;
					running = true;
				}
			}
			checkPanelTrigger(3);
		} else if ((tmpKeyNow & 0x8) != 0) {
			if (playerFrame == 3) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 4;
				}
			} else if (playerFrame == 4) {
				walkFrameTimer++;
				if (walkFrameTimer >= 4) {
					walkFrameTimer = 0;
					playerFrame = 3;
				}
			} else {
				walkFrameTimer = 0;
				playerFrame = 3;
			}
			if (!moveTo(playerX + 4, playerY)) {
				walkFrameTimer = 0;
				if (playerFrame != 2) {
					playerFrame = 2;
					running = true;
				}
			}
			checkPanelTrigger(4);
		} else if ((keyState & 4112) != 0) {
			int faceOffset = 0;
			int targetIndex = findTargetAt();
			if (targetIndex != -1 && targetIndex < 48) {
				// the object turns to face the player
				switch (playerFrame) {
				case 1:
				case 32769:
				case 0:
					faceOffset = 5;
					break;
				case 4:
				case 3:
				case 2:
					faceOffset = 32770;
					break;
				case 6:
				case 32774:
				case 5:
					faceOffset = 0;
					break;
				case 32772:
				case 32771:
				case 32770:
					faceOffset = 2;
					break;
				default:
					break;
				}
				if (this.state.blockFrames[targetIndex][0] == 0xffff) {
					this.state.blockFrames[targetIndex][1] = 0xffff;
				} else {
					this.state.blockFrames[targetIndex][1] = this.state.blockFrames[targetIndex][0] + faceOffset;
				}
				this.state.blockIndex = targetIndex;
				this.state.beginScript(this.state.blockScripts[targetIndex]);
				updateSoftLabels(4);
				setSubState(1);
				running = true;
			} else if (targetIndex != -1) {
				targetIndex -= 48;
				this.state.panelIndex = targetIndex;
				this.state.beginScript(this.state.panelScripts[targetIndex]);
				updateSoftLabels(4);
				setSubState(1);
				running = true;
			}
		} else {
			// Releasing every key drops any walk frame back to the standing frame of the same
			// direction.
			walkFrameTimer = 0;
			if (playerFrame == 1 || playerFrame == 32769) {
				playerFrame = 0;
				running = true;
			} else if (playerFrame == 6 || playerFrame == 32774) {
				playerFrame = 5;
				running = true;
			} else if (playerFrame == 32771 || playerFrame == 32772) {
				playerFrame = 32770;
				running = true;
			} else if (playerFrame == 3 || playerFrame == 4) {
				playerFrame = 2;
				running = true;
			}
		}
		// lostPower holds the active pickup tag, 255 meaning none; scrollIndex counts its frames
		// down, and when it goes below zero the effect is stopped.
		if (lostPower != 255) {
			scrollIndex--;
			if (scrollIndex < 0) {
				stopVibration();
				lostPower = 255;
				running = true;
			}
		}
		checkAreaTrigger();
	}
	public void checkAreaTrigger() {
		int originX = playerX; //X
		int originY = playerY;//current Y
		for (int i = 0; i < this.state.areaCount; i++) {
			int areaX = this.state.areaOrigins[i][0];
			int areaY = this.state.areaOrigins[i][1];
			int areaWidth = this.state.areaSizes[i][0];
			int areaHeight = this.state.areaSizes[i][1];
			int requiredFlag = this.state.areaFlags[i];

			// A required flag of -1 means the area is always active. The area spans width and
			// height in 16 pixel tiles from its origin, so a width of 2 covers X to X+32
			// inclusive.
			if ((requiredFlag == -1 || this.state.flags[requiredFlag] == 1)
					&& (originX >= areaX && originX <= areaX + areaWidth * 16 && originY >= areaY
					&& originY <= areaY + areaHeight * 16)) {
				this.state.beginFastScript(this.state.areaScripts[i]);
				updateSoftLabels(4);
				setSubState(1);
				return;
			}
		}
	}
	
	public void checkPanelTrigger(int direction) {
		// skipNextTrigger suppresses exactly one block trigger check, then clears itself.
		if (skipNextTrigger == true) {
			skipNextTrigger = false;
			return;
		}
		int originX = playerX; //X
		int originY = playerY;//current Y
		for (int i = 0; i < this.state.panelCount; i++) {
			int doorX = this.state.panels[i][0];
			int doorY = this.state.panels[i][1];
			// Type 6 and type 0 blocks fire from any direction; other types fire only when their
			// type equals the direction given.
			if (this.state.panelTypes[i] != 6 && this.state.panelTypes[i] != 0 && this.state.panelTypes[i] != direction) {
				continue;
			}
			if (originX >= doorX && originX <= doorX + 16 && originY >= doorY && originY <= doorY + 16) {
				// A type 0 block runs its script at once without switching mode.
				if (this.state.panelTypes[i] == 0) {					
					this.state.beginScript(this.state.panelScripts[i]);
					this.state.execute();
					return;
				}
				this.state.beginScript(this.state.panelScripts[i]);
				updateSoftLabels(4);
				setSubState(1);
				return;
			}
		}
	}

	public void checkDamageFloor() {
		int originX = playerX; //X
		int originY = playerY;//current Y
		// The damage-floor record the player still stands on is remembered so its effect is not started again
		// each frame; the index goes back to 255 once the player leaves its 16 pixel cell.
		if (damageFloorIndex != 255) {
			int itemX = this.state.recordCoords[damageFloorIndex][0];
			int itemY = this.state.recordCoords[damageFloorIndex][1];
			if (itemX > originX || originX > itemX + 16 || itemY > originY
					|| originY > itemY + 16) {
				damageFloorIndex = 255;
			}
		}
		if (damageFloorIndex == 255) {
			for (int i = 0; i < this.state.recordCount; i++) {
				int itemX = this.state.recordCoords[i][0];
				int itemY = this.state.recordCoords[i][1];
				if (originX >= itemX && originX <= itemX + 16 && originY >= itemY
						&& originY <= itemY + 16) {
					damageFloorIndex = i;
					lostPower = this.state.recordIds[i];
					// Tag 2 does not reload the effect countdown.
					if (lostPower != 2) {
						scrollIndex = 15;
					}
					switch (this.state.recordIds[i]) {
					case 0:
						for (int unit = 0; unit < 4; unit++) {
							// Tag 0 sets each unit's stat to a fifth of its parameter 3, so a
							// parameter of 50 gives 10.
							applyDamage(unit, getUnitParam(unit, 3) / 5);
						}
						playEffect(8);
						startVibration(15);
						break;
					case 3:
						for (int unit = 0; unit < 4; unit++) {
							applyDamage(unit, 10);
						}
						playEffect(8);
						startVibration(15);
						break;
					case 4:
						for (int unit = 0; unit < 4; unit++) {
							applyDamage(unit, 30);
						}
						playEffect(8);
						startVibration(15);
						break;
					case 5:
						for (int unit = 0; unit < 4; unit++) {
							applyDamage(unit, 60);
						}
						playEffect(8);
						startVibration(15);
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
		if (getState() == 9) {
			if (i >= sceneImageCounts[loadedIndex]) {
				return 0;
			}
			return sceneImages[i].getHeight();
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
		if (getState() == 9) {
			if (i >= sceneImageCounts[loadedIndex]) {
				return 0;
			}
			return sceneImages[i].getWidth();
		} 
		if(i >= this.formationCount) {
			return 0;
		} 
		return formationImages[i].getWidth();
	}
	
	public void drawMessageBox(Graphics g) {
		// When the box is hidden it still draws if messageBoxStep is nonzero and endFlag is set.
		if (messageBoxVisible == false && (messageBoxStep == 0 || !endFlag)) {
			return;
		}
		if (messageBoxStep == 0) {
			return;
		}
		// messageBoxStep values 1 to 4 draw a growing box, 16 pixels taller per step and centred on the
		// full box; messageBoxStep of 4 gives a 64 pixel box starting 9 pixels below state.windowY.
		if (messageBoxStep < 5) {
			drawWindow(g, 0, state.windowY + 41 - (messageBoxStep * 16) / 2, 239, messageBoxStep * 16);
			return;
		}

		int textY = state.windowY + 4;
		int textX = 6;
		drawWindow(g, 0, state.windowY, 239, 75);
		if (state.isMenuChoiceOp()) {
			setColorRgb(g, 16777215);
			drawTextAligned(g, "はい", textX + 12, textY, 0, false);
			drawTextAligned(g, "いいえ", textX + 12, textY + 12, 0, false);
			// The choice cursor sits 12 pixels per line beside the yes/no options, following
			// cursor2[0].
			g.drawImage(boostImages[42], textX + 2, textY + this.cursor2[0] * 12 + 4);
			return;
		}
		if (this.state.faceIndex != 255) {
			g.drawImage(actionImages[state.faceIndex], 2, state.windowY + 6 + 9);
			textX += 24;
		}
		setColorRgb(g, 16777215);
		if (this.state.currentText != "") {
			drawTextAligned(g, this.state.currentText, textX, textY, 0, false);
			textY += 13;
		}
		if (!this.state.isWaitOp() && !soundOn) {
			if (this.state.isTextOp()) {
				for (int line = 0; line < this.state.messageCount - 1; line++) {
					setColorRgb(g, 16777215);
					drawTextAligned(g, this.state.messages[line], textX, textY, 0, false);
					textY += 13;
				}
				// The last line shows only registers[2] characters, so text appears one character
				// at a time.
				String string = this.state.messages[this.state.messageCount - 1].substring(0, this.state.registers[2]);
				setColorRgb(g, 16777215);
				drawTextAligned(g, string, textX, textY, 0, false);
			}
		} else {
			for (int line = 0; line < this.state.messageCount; line++) {
				setColorRgb(g, 16777215);
				drawTextAligned(g, this.state.messages[line], textX, textY, 0, false);
				textY += 13;
			}
		}
		if (this.state.isKeyPromptOp() && endFlag) {
			// promptBobCount % 4 bobs the prompt image up and down by 0 to 3 pixels.
			g.drawImage(boostImages[43], 232, state.windowY + 66 + promptBobCount % 4);
		}
	}
	public void drawSceneText(Graphics g) {
		if (this.state.isNotScrollingSceneText()) {
			for (int i = 0; i < this.state.messageCount; i++) {
				setColorRgb(g, 16777215);
				// Scene 1 draws the text in black instead of white.
				if (sceneNumber == 1) {
					setColorRgb(g, 0);
				}
				drawText(g, this.state.messages[i], 2, this.state.messageYs[i], 0);
			}
		} else if (this.state.isScrollingSceneTextOp()) {
			for (int i = 0; i < this.state.messageCount - 1; i++) {
				setColorRgb(g, 16777215);
				if (sceneNumber == 1) {
					setColorRgb(g, 0);
				}
				drawText(g, this.state.messages[i], 2, this.state.messageYs[i], 0);
			}
			String string = this.state.messages[this.state.messageCount - 1].substring(0, this.state.registers[2]);
			setColorRgb(g, 16777215);
			if (sceneNumber == 1) {
				setColorRgb(g, 0);
			}

			drawText(g, string, 2, this.state.messageYs[this.state.messageCount - 1], 0);
		}
		if (this.state.isClearMessagesOp()) {
			g.drawImage(boostImages[43], 230, this.state.messageYs[this.state.messageCount - 1] + 12 + promptBobCount % 4);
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
		byte[] saveBytes = null;
		saveBytes = buildSaveBytes();
		writeScratchBytes(52, saveBytes, saveBytes.length);
	}

  // Set when the last scratchpad byte write failed.
  public static boolean writeFailed = false;
  public int partySavedFlag;
  public int savedStage;
  public int backupCameraY;
  public int backupPlayerX;
  public int backupPlayerY;
  public boolean[] boolFlags;
  public int parseCount;
  public int saveCount;
  public String[] houseNames;


  /**
   * Layout, 1368 bytes used of 1370: 4 positions (16), 4×26 unit params (416), 7 view ints (28),
   * 66×2 banner cells (528), 80 script flags (320), 5 backup ints (20), then version, timestamp
   * and a trailing 3 (40). loadSave reads the same order back, so the two methods must change
   * together.
   */
  protected byte[] buildSaveBytes() {
    byte[] data = new byte[1370];
    int offset = 0;

    for(int i = 0; i < 1370; ++i) {
      data[i] = 0;
    }

    for(int member = 0; member < 4; ++member) {
      writeIntBigEndian(data, offset, this.getPosition(member));
      offset += 4;
    }

    for(int member = 0; member < 4; ++member) {
      for(int param = 0; param < 26; ++param) {
        writeIntBigEndian(data, offset, this.getUnitParam(member, param));
        offset += 4;
      }
    }

    writeIntBigEndian(data, offset, this.stage);
    offset += 4;
    writeIntBigEndian(data, offset, this.cameraX);
    offset += 4;
    writeIntBigEndian(data, offset, this.cameraY);
    offset += 4;
    writeIntBigEndian(data, offset, this.playerFrame);
    offset += 4;
    writeIntBigEndian(data, offset, this.stageId);
    offset += 4;
    writeIntBigEndian(data, offset, this.playerX);
    offset += 4;
    writeIntBigEndian(data, offset, this.playerY);
    offset += 4;

    for(int row = 0; row < 66; ++row) {
      for(int column = 0; column < 2; ++column) {
        writeIntBigEndian(data, offset, this.bannerTable[row][column]);
        offset += 4;
      }
    }

    for(int flag = 0; flag < 80; ++flag) {
      writeIntBigEndian(data, offset, state.flags[flag]);
      offset += 4;
    }

    writeIntBigEndian(data, offset, this.savedStage);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupCameraX);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupCameraY);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupPlayerX);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupPlayerY);
    offset += 4;
    // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH (0-based), DAY_OF_MONTH, HOUR_OF_DAY,
    // MINUTE and SECOND.
    Calendar calendar = Calendar.getInstance();
    // The version string is split into three ints: "1.0.0" gives major 1, minor 0 and patch 0.
    char[] version = "1.0.0".toCharArray();
    String digits = "";

    for(int i = 0; i < version.length && version[i] != '.'; ++i) {
      digits = "" + digits + version[i];
    }

    int major = Integer.parseInt(digits);
    String minorDigits = "";
    int dots = 0;

    // Keeps the digits between the first and second dots. Each dot resets the buffer, and the
    // second dot stops the scan.
    for(int i = 0; i < version.length; ++i) {
      if (version[i] == '.') {
        ++dots;
        if (dots == 2) {
          break;
        }

        minorDigits = "";
      } else {
        minorDigits = "" + minorDigits + version[i];
      }
    }

    int minor = Integer.parseInt(minorDigits);
    String patchDigits = "";

    // Every dot resets the buffer, so only the digits after the last dot remain.
    for(int i = 0; i < version.length; ++i) {
      if (version[i] == '.') {
        patchDigits = "";
      } else {
        patchDigits = "" + patchDigits + version[i];
      }
    }

    int patch = Integer.parseInt(patchDigits);
    // Stored as years since 1900, so a year of 2000 is saved as 100.
    int year = calendar.get(1) - 1900;
    int month = calendar.get(2);
    int day = calendar.get(5);
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int second = calendar.get(13);
    writeIntBigEndian(data, offset, major);
    offset += 4;
    writeIntBigEndian(data, offset, minor);
    offset += 4;
    writeIntBigEndian(data, offset, patch);
    offset += 4;
    writeIntBigEndian(data, offset, year);
    offset += 4;
    writeIntBigEndian(data, offset, month);
    offset += 4;
    writeIntBigEndian(data, offset, day);
    offset += 4;
    writeIntBigEndian(data, offset, hour);
    offset += 4;
    writeIntBigEndian(data, offset, minute);
    offset += 4;
    writeIntBigEndian(data, offset, second);
    offset += 4;
    writeIntBigEndian(data, offset, 3);
    offset += 4;
    return data;
  }

  /**
   * Reads the block written from buildSaveBytes at scratchpad offset 52. It ends at 52 + 1370 =
   * 1422, where the recovery block begins. If the read fails, nothing is changed.
   */
  protected void loadSave() {
    byte[] data = this.readScratchBytes(52, 1370);
    int offset = 0;
    if (data != null) {
      for(int member = 0; member < 4; ++member) {
        this.setPosition(member, readIntBE(data, offset));
        offset += 4;
      }

      for(int member = 0; member < 4; ++member) {
        for(int param = 0; param < 26; ++param) {
          this.setUnitParam(member, param, readIntBE(data, offset));
          offset += 4;
        }
      }

      this.stage = readIntBE(data, offset);
      offset += 4;
      this.cameraX = readIntBE(data, offset);
      offset += 4;
      this.cameraY = readIntBE(data, offset);
      offset += 4;
      this.playerFrame = readIntBE(data, offset);
      offset += 4;
      this.stageId = readIntBE(data, offset);
      offset += 4;
      this.playerX = readIntBE(data, offset);
      offset += 4;
      this.playerY = readIntBE(data, offset);
      offset += 4;

      for(int row = 0; row < 66; ++row) {
        for(int column = 0; column < 2; ++column) {
          this.bannerTable[row][column] = readIntBE(data, offset);
          offset += 4;
        }
      }

      for(int flag = 0; flag < 80; ++flag) {
        state.flags[flag] = readIntBE(data, offset);
        offset += 4;
      }

      this.savedStage = readIntBE(data, offset);
      offset += 4;
      this.backupCameraX = readIntBE(data, offset);
      offset += 4;
      this.backupCameraY = readIntBE(data, offset);
      offset += 4;
      this.backupPlayerX = readIntBE(data, offset);
      offset += 4;
      this.backupPlayerY = readIntBE(data, offset);
      offset += 4;
      // In stage 7, a saved position on one of three spots is moved up by 9.
      if (this.stage == 7 && state.flags[27] != 1) {
        int x = this.playerX;
        int y = this.playerY;
        if (376 - 8 <= x && x <= 376 + 8 && 560 - 8 <= y && y <= 560 + 8) {
          this.playerY = 551;
        }

        if (360 - 8 <= x && x <= 360 + 8 && 576 - 8 <= y && y <= 576 + 8) {
          this.playerY = 567;
        }

        if (392 - 8 <= x && x <= 392 + 8 && 576 - 8 <= y && y <= 576 + 8) {
          this.playerY = 567;
        }
      }
    }

  }

  protected static synchronized int readScratchInt(int pos) {
    int value = 0;

    try {
      StringBuffer param = new StringBuffer();
      param.append("pos=").append(pos);
      DataInputStream stream = Connector.openDataInputStream("scratchpad:///0;" + param.toString());
      value = stream.readInt();
      stream.close();
    } catch (Exception e) {
    }

    return value;
  }

  /**
   * Reads in 32-byte chunks until at least length bytes arrive, so the array can be longer than
   * length. For example, 24 requested returns 32 if the store holds that many. Returns null on any
   * failure.
   */
  protected synchronized byte[] readScratchBytes(int pos, int length) {
    byte[] result = null;

    try {
      StringBuffer param = new StringBuffer();
      param.append("pos=").append(pos);
      InputStream stream = Connector.openDataInputStream("scratchpad:///0;" + param.toString());
      int total = 0;
      byte[] buffer = new byte[32];
      ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);

      while(true) {
        int read = stream.read(buffer);
        if (read < 0) {
          break;
        }

        out.write(buffer, 0, read);
        total += read;
        if (total >= length) {
          break;
        }
      }

      stream.close();
      out.close();
      return out.toByteArray();
    } catch (Exception e) {
    }

    return result;
  }

  protected static synchronized void writeScratchInt(int pos, int value) {
    try {
      StringBuffer param = new StringBuffer();
      param.append("pos=").append(pos);
      DataOutputStream stream = Connector.openDataOutputStream("scratchpad:///0;" + param.toString());
      stream.writeInt(value);
      stream.close();
    } catch (Exception e) {
    }

  }

  /**
   * Always clears writeFailed first, so the flag only reflects this call.
   */
  protected static synchronized void writeScratchBytes(int pos, byte[] data, int length) {
    writeFailed = false;

    try {
      StringBuffer param = new StringBuffer();
      param.append("pos=").append(pos);
      OutputStream stream = Connector.openOutputStream("scratchpad:///0;" + param.toString());
      stream.write(data, 0, length);
      stream.close();
    } catch (Exception e) {
      writeFailed = true;
    }

  }

  /**
   * Bytes 20..43 hold the party block. The int at offset 20 inside it is partySavedFlag, which
   * saveParty always sets to 1. After one save, later runs take the load path.
   */
  protected void restoreProgress() {
    if (readIntBE(this.readScratchBytes(20, 24), 20) == 1) {
      this.loadParty();
      this.applySettings();
    } else {
      this.saveParty();
      this.sendSaveData();
    }

  }

  /**
   * Order must match buildPartyBytes: 4 settings, then extraFlag, then partySavedFlag, 24 bytes in
   * all.
   */
  protected void loadParty() {
    int offset = 0;
    byte[] data = this.readScratchBytes(20, 24);

    for(int i = 0; i < 4; ++i) {
      this.settings[i] = readIntBE(data, offset);
      offset += 4;
    }

    this.extraFlag = readIntBE(data, offset);
    offset += 4;
    this.partySavedFlag = readIntBE(data, offset);
    offset += 4;
  }

  /**
   * partySavedFlag is set before building the bytes so that the stored block marks the party as saved
   * for restoreProgress.
   */
  protected void saveParty() {
    Object buffer = null;
    this.partySavedFlag = 1;
    byte[] data = this.buildPartyBytes();
    writeScratchBytes(20, data, data.length);
  }

  protected byte[] buildPartyBytes() {
    int offset = 0;
    byte[] data = new byte[24];

    for(int i = 0; i < 20; ++i) {
      data[i] = 0;
    }

    for(int i = 0; i < 4; ++i) {
      writeIntBigEndian(data, offset, this.settings[i]);
      offset += 4;
    }

    writeIntBigEndian(data, offset, this.extraFlag);
    offset += 4;
    writeIntBigEndian(data, offset, this.partySavedFlag);
    offset += 4;
    return data;
  }

  public void backupState() {
    this.savedStage = this.stage;
    this.backupCameraX = this.cameraX;
    this.backupCameraY = this.cameraY;
    this.backupPlayerX = this.playerX;
    this.backupPlayerY = this.playerY;
  }

  /**
   * A savedStage of 65535 means no backup is held, and the current position is kept.
   */
  public void restoreBackup() {
    if (this.savedStage != 65535) {
      this.stage = this.savedStage;
      this.cameraX = this.backupCameraX;
      this.cameraY = this.backupCameraY;
      this.playerX = this.backupPlayerX;
      this.playerY = this.backupPlayerY;
    }
  }

  /**
   * writeScratchBytes catches its own errors, so this returns true even when the write fails.
   * Failure shows only in writeFailed.
   */
  protected boolean saveRecovery() {
    Object buffer = null;

    try {
      byte[] data = this.buildRecoveryBytes();
      writeScratchBytes(1422, data, data.length);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Layout, 108 of 120 bytes: a marker byte of 1, then for each member id (1 byte), params 14 and
   * 15 (4 bytes each), and params 21 and 22 (1 byte each), then 63 banner values of 1 byte each.
   * Values are cut to a byte.
   */
  protected byte[] buildRecoveryBytes() {
    byte[] data = new byte[120];
    int offset = 0;

    for(int i = 0; i < 120; ++i) {
      data[i] = 0;
    }

    this.transferCount = 1;
    data[offset++] = 1;

    for(int member = 0; member < 4; ++member) {
      data[offset++] = (byte)this.getUnitParam(member, 0);
      writeIntBigEndian(data, offset, this.getUnitParam(member, 14));
      offset += 4;
      writeIntBigEndian(data, offset, this.getUnitParam(member, 15));
      offset += 4;
      data[offset++] = (byte)this.getUnitParam(member, 21);
      data[offset++] = (byte)this.getUnitParam(member, 22);
    }

    for(int row = 0; row < 63; ++row) {
      data[offset++] = (byte)this.bannerTable[row][0];
    }

    return data;
  }

  /**
   * Checks only the marker byte at 1422, which buildRecoveryBytes sets to 1.
   */
  protected boolean hasRecovery() {
    if (this.readScratchBytes(1422, 1)[0] == 1) {
      this.transferCount = 1;
      return true;
    }

    return false;
  }

  /**
   * Returns 0 when launched, 1 on a SecurityException, and 2 on any other failure.
   */
  protected int launchJam() {
    String[] args = new String[3];
    args[0] = CacheLauncherApp.sourceUrl + "xenosagapp" + 5 + "_" + CacheLauncherApp.cacheName + ".jam";
    args[1] = "PP04";
    args[2] = "" + this.readCodeString();

    try {
      IApplication.getCurrentApp().launch(3, args);
      return 0;
    } catch (SecurityException e) {
      return 1;
    } catch (Exception e) {
      return 2;
    }
  }

  // Builds the zero-padded decimal string handed to the launched application.
  protected String readCodeString() {
    String code = "";
    int offset = 0;
    byte[] data = this.readScratchBytes(1422, 120);
    // Skips the marker byte.
    offset++;

    for(int member = 0; member < 4; ++member) {
      byte id = data[offset++];
      if (id < 10) {
        code = code + "0" + id;
      } else {
        code = code + id;
      }

      int value = readIntBE(data, offset);
      offset += 4;
      if (value >= 100000) {
        code = code + value;
      } else if (value >= 10000) {
        code = code + "0" + value;
      } else if (value >= 1000) {
        code = code + "00" + value;
      } else if (value >= 100) {
        code = code + "000" + value;
      } else if (value >= 10) {
        code = code + "0000" + value;
      } else {
        code = code + "00000" + value;
      }

      value = readIntBE(data, offset);
      offset += 4;
      if (value >= 10000) {
        code = code + value;
      } else if (value >= 1000) {
        code = code + "0" + value;
      } else if (value >= 100) {
        code = code + "00" + value;
      } else if (value >= 10) {
        code = code + "000" + value;
      } else {
        code = code + "0000" + value;
      }

      if (data[offset] < 10) {
        code = code + "0";
      }
      code = code + data[offset++];
      if (data[offset] < 10) {
        code = code + "0";
      }
      code = code + data[offset++];
    }

    for(int row = 0; row < 63; ++row) {
      byte value = data[offset++];
      if (value < 10) {
        code = code + "0" + value;
      } else {
        code = code + value;
      }
    }

    return code;
  }

  /**
   * Reads the PP03 string with the fixed widths 2, 6, 5, 2 and 2 per member, then 63 fields of 2
   * digits each. Any exception while getting the parameter leaves everything unchanged.
   */
  protected void parseAppParameters() {
    int offset = 0;

    String param;
    int member;
    try {
      param = IApplication.getCurrentApp().getParameter("PP03");
      member = 0;
    } catch (Exception e) {
      return;
    }

    for(; member < 4; ++member) {
      this.setUnitParam(member, 0, Integer.parseInt(param.substring(offset, offset + 2)));
      offset += 2;
      // The slot is loaded before params 14 and 15 are set, so the values from the string are not
      // overwritten by the slot data.
      this.applyLevel(member, this.getUnitParam(member, 0));
      this.setUnitParam(member, 14, Integer.parseInt(param.substring(offset, offset + 6)));
      offset += 6;
      this.setUnitParam(member, 15, Integer.parseInt(param.substring(offset, offset + 5)));
      offset += 5;
      this.equipItem(member, 21, Integer.parseInt(param.substring(offset, offset + 2)));
      offset += 2;
      this.equipItem(member, 22, Integer.parseInt(param.substring(offset, offset + 2)));
      offset += 2;
    }

    for(int row = 0; row < 63; ++row) {
      this.bannerTable[row][0] = Integer.parseInt(param.substring(offset, offset + 2));
      offset += 2;
    }

    this.addItem(0, 10);
    this.addItem(1, 10);
    this.addItem(4, 5);
    this.addItem(5, 5);
    this.addItem(15, 5);
    this.addItem(16, 5);
    this.addItem(14, 1);
  }

  /**
   * Entries are packed one after another from offset 1542, the end of the recovery block. An
   * entry's position is 1542 plus the stored lengths of all earlier entries. Returns null on any
   * failure.
   */
  protected byte[] loadArchiveEntry(int index) {
    byte[] result = null;
    int pos = 1542;
    if (index != 0) {
      for(int i = 0; i < index; ++i) {
        pos += this.archiveEntrySizes[i][1];
      }
    }

    int size;
    int length;
    String name;
    // Entry 55 takes its size, length and name from numTables, but its position still comes from
    // the sums in archiveEntrySizes.
    if (index == 55) {
      size = this.numTables[0][3][0];
      length = this.numTables[0][3][1];
      name = "se_SH.dat";
    } else {
      size = this.archiveEntrySizes[index][0];
      length = this.archiveEntrySizes[index][1];
      StringBuffer entryName = new StringBuffer();
      entryName.append(this.stringTables[0][index][0]).append(this.stringTables[0][index][1]);
      name = entryName.toString();
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);
      byte[] buffer = new byte[1024];
      StringBuffer url = new StringBuffer();
      url.append("scratchpad:///0;pos=").append(pos).append(",length=").append(length);
      InputStream scratch = Connector.openDataInputStream(url.toString());
      JarInflater inflater = new JarInflater(scratch);
      InputStream entry = inflater.getInputStream(name);
      int total = 0;

      while(true) {
        int read = entry.read(buffer);
        if (read < 0) {
          break;
        }

        out.write(buffer, 0, read);
        total += read;
        // size bounds the bytes kept, and reading stops once it is reached.
        if (total >= size) {
          break;
        }
      }

      scratch.close();
      entry.close();
      inflater.close();
      out.close();
      return out.toByteArray();
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * The scratchpad ints at 0, 4, 8 and 12 hold the last call time, the start of the current
   * interval, the call count and the retry count. Times are seconds since the epoch.
   */
  public int updateTimer() {
    int result = 1;
    int now = (int)(System.currentTimeMillis() / 1000L);
    int lastTime = this.readIntAt(0);
    int startTime = this.readIntAt(4);
    int count = this.readIntAt(8);
    int retries = this.readIntAt(12);
    // A lastTime of 0 means a first run or a failed read, since readIntAt returns 0 on error. The
    // counters restart.
    if (lastTime > 0) {
      // The server is checked when the count reaches cacheSize, when the clock has not moved
      // forward since the last call, or when threshold seconds have passed.
      if (count >= CacheLauncherApp.cacheSize || lastTime >= now || now - startTime >= CacheLauncherApp.threshold) {
        result = this.checkServerStatus();
        if (result == -1) {
          // After more than 3 failed retries, -1 is returned and the stored state is not updated.
          if (retries > 3) {
            return result;
          }

          ++retries;
          // Setting count to cacheSize forces a new check on the next call.
          count = CacheLauncherApp.cacheSize;
          result = 1;
        } else if (result == 0) {
          count = CacheLauncherApp.cacheSize;
        } else if (result > 0) {
          count = 0;
          retries = 0;
          startTime = now;
        }
      } else {
        ++count;
      }
    } else {
      count = 0;
      retries = 0;
      startTime = now;
    }

    // Written last, so a call that returns early leaves the previous values in place.
    this.writeIntAt(now, 0);
    this.writeIntAt(startTime, 4);
    this.writeIntAt(count, 8);
    this.writeIntAt(retries, 12);
    return result;
  }

  private boolean writeIntAt(int value, int pos) {
    try {
      StringBuffer url = new StringBuffer();
      url.append("scratchpad:///0;pos=").append(pos);
      DataOutputStream stream = Connector.openDataOutputStream(url.toString());
      stream.writeInt(value);
      stream.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private int readIntAt(int pos) {
    try {
      StringBuffer url = new StringBuffer();
      url.append("scratchpad:///0;pos=").append(pos);
      DataInputStream stream = Connector.openDataInputStream(url.toString());
      int value = stream.readInt();
      stream.close();
      return value;
    } catch (Exception e) {
      return 0;
    }
  }


    private void drawStartScreen(Graphics g)
    {
        setColorRgb(g, 0x000000);
        fillRectOffset(g, 0, 0, getWidth(), getHeight());
        setColorRgb(g, 0xFFFFFF);
        if(startupStatus == 100 || startupStatus == 1) {
            drawText(g, "起動中", 12, 72, 0);
        }
        else {
            final String[][] text = { 
                { "通信に失敗しました。", "現在通信できない状況にあるか",
                 "通信が許可されていません。",
                 "ご確認下さい。"},
                { "ユーザー登録に誤りがあるか", "登録がされていません。",
                 "ご確認下さい。", ""},
                { "登録情報が確認されました。", "", "", ""},
                { "登録情報が確認されました。", "アプリをバージョンアップをします。",
                 "決定キーを押して下さい。", ""}};
            for (int i = 0; i < 4; i++) {
                // The row is the status plus one, so -1 picks row 0 (connection failed) and 2
                // picks row 3 (update, press select). Any value outside -1..2 other than 100
                // throws ArrayIndexOutOfBoundsException.
                drawText(g, text[startupStatus + 1][i], 12, 90+(i*15), 0);
            }
        }
    }
    
    private void launchApp()
    {
        IApplication.getCurrentApp().launch(2, null);
    }
    
    private void terminateApp()
    {
        IApplication.getCurrentApp().terminate();
    }

    // Returns 2 if the server answers 'U', 0 if it answers 'N', 1 otherwise, -1 on failure.
    public int checkServerStatus() {
        int status = 1;
        int response = 0;
        try {
            // The third argument asks the connection to throw on timeout, so a stalled request
            // ends up as -1.
            HttpConnection hc = (HttpConnection)Connector.open(CacheLauncherApp.sourceUrl + CacheLauncherApp.cacheKey, Connector.READ, true);
            hc.setRequestMethod(HttpConnection.GET);
            hc.connect();
            InputStream is = hc.openInputStream();
            if (is != null) {
                // Only the first byte is checked. An empty body reads -1 and leaves status at 1.
                response = is.read();
                is.close();
            }
            hc.close();
            if (response == 'U') {
                status = 2;
            } else if (response == 'N') {
                status = 0;
            }
        } catch(Exception e) {
            status = -1;
        }
        return status;
    }

}
