import com.nttdocomo.opt.ui.j3d.Graphics3D;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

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
    public int clawCount, unitCount, shakeX, shakeY, title, unlock, exitCode;
    public long elapsedTicks, elapsedTime;
    public int op_demo, chapterDownloadFlag, flipMode, stackMode;
    public int extraFlag, pointSpriteIndex, transferCount, accessSlot;
    public boolean noUsableItem;
    public long halfTickTime, messageTime;
    public Graphics3D directorDoorGraphics;
    public String statusText, infoText;
    public int indexA, backupW, indexB, indexC, indexD;
    public Image[] kickImages;
    public int bolteLevel;
    public int getFlag, coolTimer, enemyCheck, fullRecoverFlag;
    public boolean[] soundFlags, smallFlags;
    public byte[] byteBuffer, graphicsData;
    public int neutralEtherAttack;
    public Image[] formationImages;
    public int textWidth;
    public boolean animating2;
    public boolean chapterFlag;
    public int dxStage;
    public boolean bgm07Played, sha_house02;
    public Image[] backgroundImages;
    public Image rectImage;
    public AudioPresenter appendPresenter;
    public AudioPresenter bgmPresenter;
    public MediaSound[] soundClips;
    public MediaSound[] sounds;
    public int saveSlot, paramIndex, quick;
    public boolean epMidHeal;
    public int stageFlag, practiceCount, seIndex;
    public int currentApp;
    public boolean[][] menuFlags;
    public int[] acaLoads, yesFlags;
    public int[][] heatBlowTable;
    public String[] battleDownHealText;
    public int[][][] nextChapterData, dropRates;
    public int[] attackCounts;
    public int[][][] bai12Table;
    public int[] apCosts;
    public String[] hpTexts;
    public String[] elementNames;
    public String[][] attackInfo;
    public String[] noTexts;
    public int[][][] networkConfig;
    public String[] bgmNames;
    public String[][][] stringTables;
    public int[][][] numTables;
    /**
     * Only slots 2 to 7 are filled in the constructor. Slots 0 and 1 stay null, so any read of
     * them needs a guard or a later assignment.
     */
    public int[][] safetyLevels = new int[8][];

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
        neutralEtherAttack = -1;
        title = 0;
        op_demo = 30;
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
        bgm07Played = true;
        sha_house02 = false;
        paramIndex = -1;
        stackMode = 0;
        elapsedTime = 0L;
        elapsedTicks = 0L;
        seIndex = 0;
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
        indexD = 65535;
        indexC = 65535;
        indexB = 65535;
        backupW = 65535;
        indexA = 65535;
        coolTimer = 0;
        unitCount = 0;
        keyState = 0;
        getFlag = 0;
        stageFlag = 0;
        fullRecoverFlag = 0;
        animating2 = false;
        currentApp = 0;
        enemyCheck = 0;
        clawCount = 0;
        bolteLevel = 0;
        textWidth = -1;
        cursorIndex = 0;
        practiceCount = 0;
        dataInputIndex = 0;
        accessSlot = -1;
        running = false;
        noUsableItem = false;
        messageTime = 0L;
        ether = 0;
        chapterDownloadFlag = 0;
        flipMode = 0;
        pointSpriteIndex = 0;
        halfTickTime = 0L;
        // The graphics, image, audio and buffer references start null. Code that uses them must
        // create them first or test for null.
        directorDoorGraphics = null;
        kickImages = null;
        soundFlags = null;
        smallFlags = null;
        byteBuffer = null;
        graphicsData = null;
        formationImages = null;
        backgroundImages = null;
        rectImage = null;
        appendPresenter = null;
        bgmPresenter = null;
        soundClips = null;
        sounds = null;
        // safety3 and safety4 both have 5 entries.
        int[] safety3 = {22, 23, 24, 25, 26};
        safetyLevels[3] = safety3;
        int[] safety4 = {146, 93, 88, 125, 128};
        safetyLevels[4] = safety4;
        // safety2 has 12 entries, the same as safety5 and the number of rows in menuFlags.
        int[] safety2 =
        {
            0, 0, 0, 1, 2, 2, 3, 3, 4, 4, 4, 4
        };
        safetyLevels[2] = safety2;
        int[] safety5 =
        {
            30, 32, 31, 11, 12, 13, 14, 15, 16, 18, 17, 19
        };
        safetyLevels[5] = safety5;
        // 12 rows of two flags each. Row count matches safety2 and safety5. The second flag is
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
        // acaLoads and yesFlags are read in pairs, so both have 11 entries and must keep the same
        // length.
        acaLoads = new int[]
        {
            28, 33, 7, 6, 27, 5, 39, 38, 34, 35, 29
        };
        // Every entry is 1 except index 1, which is 0, and index 6, which is 3.
        yesFlags = new int[]
        {
            1, 0, 1, 1, 1, 1, 3, 1, 1, 1, 1
        };
        // Nine entries, written as Unicode escapes so the source file stays ASCII.
        bgmNames = new String[]
        {
            "\u30a2\u30a4\u30c6\u30e0", "\u30a8\u30fc\u30c6\u30eb", "\u5fc5\u6bba\u6280",
            "\u30ad\u30e3\u30e9\u30af\u30bf\u30fc", "\u30d0\u30c8\u30eb\u7de8\u6210",
            "\u30b2\u30fc\u30e0\u74b0\u5883", "\u30bb\u30fc\u30d6", "\u30ed\u30fc\u30c9", "\u30d8\u30eb\u30d7"
        };
        // Each row is a pair of ints. Most rows have the first value at least as large as the
        // second, but rows such as {230, 373} and {8, 148} do not, so code must not assume either
        // order.
        heatBlowTable = new int[][]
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
        String[][] mapFiles =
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
        stringTables[0] = mapFiles;
        // Four names, one for each of the four groups used by the tables that follow.
        battleDownHealText = new String[]
        {
            "ジャン", "メリス", "ラクティス", "バグス"
        };
        // Four rows of six strings each. Rows 0 and 2 use escaped text and rows 1 and 3 use ASCII.
        // bgNames and enemyTexts keep the same 4 by 6 shape, so one pair of indices selects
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
        // skillNames, bgNames and enemyTexts. Column 5 only holds -1, 0 or 1.
        nextChapterData = new int[][][]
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
        String[][] bgNames =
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
        stringTables[3] = bgNames;

        // Same 4 by 6 shape, stored as stringTables[4]. Each string joins three parts with a
        // middle dot, in the same order as the three-part rows of attackInfo.
        String[][] enemyTexts =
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
        stringTables[4] = enemyTexts;

        // Four groups, each holding six rows of twelve ints, in line with nextChapterData. Column
        // 10 counts 0 to 5 in each group, so it equals the row's own position. Column 9 is 99 in
        // every row.
        dropRates = new int[][][]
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

        // 16 entries, stored as safetyLevels[6].
        int[] safety6 =
        {
            13, 9, 14, 10, 9, 15, 7, 9, 5, 20, 22, 19, 7, 13, 19, 19
        };
        safetyLevels[6] = safety6;

        // Row lengths are 2, 4, 10 and 3. These match attackCounts and the group sizes of
        // healTexts and bai12Table, so a count taken from attackCounts[i] bounds an index into row
        // i of each.
        String[][] partyTexts =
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
        stringTables[5] = partyTexts;

        // Row lengths are 2, 4, 10 and 3, the same as partyTexts and attackCounts. The text is
        // written as Unicode escapes.
        String[][] healTexts =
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
        stringTables[6] = healTexts;

        // These counts equal the row lengths of partyTexts, healTexts and bai12Table. Changing any
        // one of those without the others breaks indexing by this count.
        attackCounts = new int[]
        {
            2, 4, 10, 3
        };

        // Four groups of 2, 4, 10 and 3 rows, each row with eight ints. The group sizes follow
        // attackCounts. Some rows appear in more than one group, for example {1, 5, 1, 41, 0, 1,
        // 1, 1} in groups 0 and 1.
        bai12Table = new int[][][]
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
        apCosts = new int[]
        {
            64, 43, 43, 43, 43, 43, 43, 51, 43, 43, 53, 36, 41, 42, 42, 42, 42, 44, 46, 52, 42, 48, 40,
            38, 38, 46, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 47, 64, 50, 64, 64, 64
        };

        // Seven entries, the same as the rows of table1, table2 and attackInfo. The last three
        // entries share a prefix and two of them are identical.
        hpTexts = new String[]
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
        // Seven rows of six ints, one row per entry of hpTexts. Column 2 is always -1 and column 5
        // is always 50.
        int[][] table2 =
        {
            {0, 1, -1, 0, 10, 50}, {1, 7, -1, 0, 12, 50}, {0, 1, -1, 0, 16, 50}, {0, 2, -1, 0, 20, 50},
            {0, 2, -1, 0, 25, 50}, {0, 2, -1, 0, 25, 50}, {0, 2, -1, 0, 30, 50}
        };
        numTables[2] = table2;

        // Seven rows of three strings, in step with table1, table2 and hpTexts. Every row uses the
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
        // Ten entries, the same as the rows of table3 and equipTexts. Some strings repeat at
        // different indices, so an index cannot be recovered from the text.
        noTexts = new String[]
        {
            "\u30df\u30b5\u30a4\u30eb", "\u30b7\u30e7\u30c3\u30c8\u30ac\u30f3",
            "\u30b0\u30ec\u30cd\u30fc\u30c9", "\u4fee\u7406\u4e2d", "\u7d05\u306e\u722a", "\u5fa9\u5143",
            "\u84bc\u306e\u722a", "\u5fa9\u5143", "\u7d05\u306e\u722a", "\u84bc\u306e\u722a"
        };

        // Ten rows of seven ints, in step with noTexts and equipTexts. -1 appears where a column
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
        String[][] equipTexts =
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
        stringTables[7] = equipTexts;

        // These values equal the group sizes of networkConfig, which are 4, 4, 1 and 1. They must
        // change together.
        int[] safety7 =
        {
            4, 4, 1, 1
        };
        safetyLevels[7] = safety7;

        // Four groups of 4, 4, 1 and 1 rows. Each row has 13 ints: a leading value, then up to
        // four triples. A triple whose first value is -1 is unused padding, so readers stop at the
        // first -1. The leading values rise to 99 inside each group, and every group ends with 99.
        networkConfig = new int[][][]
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
        String[][] recoverTexts =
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
        stringTables[8] = recoverTexts;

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
}
