/**
 * Bytecode interpreter for event scripts. execute() runs opcodes until one yields for the frame.
 * An opcode that leaves running false is fetched again on the next call, so its state is kept in
 * registers and in spriteTargets.
 */
public class ScriptInterpreter {

  public static GameCanvas context        = null;
  public byte[]   romCode                 = null;  // ROM code
  public int      pc;                              // Program Counter
  public int      savedPc;                         // Subroutine return address
  /**
   * 0xffff means no restart address; resetState() then starts from 0.
   */
  public int      pendingPc;                       // Program Counter to restart from (0xffff: none)
  public boolean  running;                         // Running flag
  public boolean  hasPendingJump;
  public boolean  halted;                          // Interpreter halted (opcode 02)
  public int      opcode;
  public int      lastEvent;
  /**
   * Scratch state of the current multi-frame opcode. registers[0] is its phase, and 0 means not
   * started yet. Every opcode clears these registers when it finishes, so the next one starts in
   * phase 0.
   */
  public int[]    registers;                       // Local registers of the current operation
  public String[] messages;                        // On-screen messages (queued)
  public String   currentText;                     // Text from recent readString() call
  public int      messageCount;                    // Number of queued messages
  /**
   * One entry per nesting level, five levels in all. branchDepth indexes this array and is -1
   * outside any branch.
   */
  public boolean  branchTaken[];                   // Branch taken for this depth
  public boolean  branchSeen[];
  public byte     branchDepth;                     // Branch nesting level
  public byte     branchBase;
  public boolean  skipRequested;                   // Confirm key pressed while text is shown
  public int      skipTarget;                      // Address the skip key jumps to (0xffff: none)
  public int[]    flags;                           // Event flags
  public int      faceIndex;
  public byte[]   ramCode                 = null;  // RAM code
  public int[]    messageYs;                       // Queued message y positions
  public int      backdropScroll;                  // Backdrop scroll (opcodes 18, 19, 25)
  public int      backdropIndex;                   // Argument of opcode 17
  public int      sceneY;
  public int      windowY;                         // Message window top (y)
  public byte[]   textBuffer;                      // Temporary buffer for loading text
  public int[][]  blocks;                          // Map blocks {x, y, x, y}
  public int[][]  blockFrames;                     // Block frames {base, shown}
  public int[]    blockDirections;
  public int[]    blockScripts;
  public int      blockCount;                      // Number of blocks
  public int      blockIndex;                      // Block whose script runs; opcode 55 sets its frames
  public int[][]  blockParams;
  public int[][]  spritePositions;                 // Sprite positions {x, y}
  /**
   * The frame values below 0x8000 pick an image. 0x8000 marks a mirrored frame, 0x10000 marks a
   * frame that is under a size effect, and 0xff means no frame.
   */
  public int[]    spriteFrames;                    // Sprite frames (0x8000: flipped)
  public int[]    spritePcs;
  public int[]    spriteStates;
  public int[]    spriteOpcodes;
  public int[][]  spriteFrameCycles;
  public int[]    spriteFlags;
  public boolean[] spriteRunning;
  /**
   * Per-sprite scratch state for a movement or effect opcode. Index 0 holding 0xffff means the
   * opcode has not read its arguments yet.
   */
  public int[][]  spriteTargets;                   // Action targets of the sprites
  public int      spriteCount;                     // Sprite counter
  public int      currentSprite;                   // Current sprite
  public int[][]  panels;                          // Panel positions {x, y}
  public int[]    panelScripts;
  public int[]    panelTypes;
  public int[]    panelFrames;
  public int      panelCount;                      // Number of panels
  public int      panelIndex;                      // Current panel index
  public int[][]  recordCoords;                    // Recorded coordinates {x, y}
  public int[]    recordIds;                       // Recorded ids
  public int      recordCount;                     // Recorded coords/ids counter
  public int[][]  areaOrigins;                     // Area origins {x, y}
  public int[][]  areaSizes;
  public int[]    areaFlags;
  public int[]    areaScripts;
  public int      areaCount;                       // Number of areas
  public boolean  fastMode;                        // Fast mode
  public int[]    panelStates;

  //----------------------------------------------------------------------------
  // Constructor
  //----------------------------------------------------------------------------

  protected ScriptInterpreter(GameCanvas c) {
    // Set game context
    context = c;
    // Allocate tables and variables
    flags = new int[80];
    // flags must be allocated before clearFlags() runs, because it writes all 80 entries.
    clearFlags();
    registers = new int[8];
    // registers must exist before clearRegisters() runs.
    clearRegisters();
    faceIndex = 255;
    textBuffer = new byte[60];
    messages = new String[24];
    // This array runs in parallel with messages, so both share one index and one capacity.
    messageYs = new int[messages.length];
    messageCount = 0;
    branchTaken = new boolean[5];
    branchSeen = new boolean[5];
    // -1 means no open branch; pushBranch and branchIf increment the depth before they index the
    // arrays.
    branchDepth = -1;
    branchBase = -1;
    for (int i = 0; i < branchTaken.length; i++) branchTaken[i] = false;
    skipRequested = false;
    pendingPc = 0xffff;
    // Map
    blocks = new int[48][4];
    blockFrames = new int[48][2];
    blockDirections = new int[48];
    blockScripts = new int[48];
    blockParams = new int[48][4];
    blockCount = 0;
    // Panels
    panels = new int[24][2];
    panelScripts = new int[24];
    panelTypes = new int[24];
    panelFrames = new int[24];
    panelStates = new int[24];
    panelCount = 0;
    // Sprite tables
    spritePositions = new int[64][2];
    spriteTargets = new int[64][4];
    spriteFrames = new int[64];
    spritePcs = new int[64];
    spriteStates = new int[64];
    spriteOpcodes = new int[64];
    spriteFrameCycles = new int[64][4];
    spriteRunning = new boolean[64];
    spriteFlags = new int[64];
    spriteCount = 0;
    // 0xff stands for no current sprite. resetSlotTarget and the sprite opcodes index
    // spriteTargets with this value directly, so it has to be set before they are used.
    currentSprite = 0xff;
    // Recorded Coordinates
    recordCoords = new int[32][2];
    recordIds = new int[32];
    recordCount = 0;
    // Trigger area tables
    areaOrigins = new int[6][2];
    areaSizes = new int[6][2];
    areaFlags  = new int[6];
    areaScripts = new int[6];
    areaCount = 0;
    // Script mode (normal)
    fastMode = false;
  }

  //----------------------------------------------------------------------------
  // Clear flag table
  //----------------------------------------------------------------------------
  public void clearFlags() {
    for (int i = 0; i < 80; i++) flags[i] = 0;
  }
  
  //----------------------------------------------------------------------------
  // Clear local registers
  //----------------------------------------------------------------------------
  public void clearRegisters() {
    for (int i = 0; i < 8; i++) registers[i] = 0;
  }
  
  //----------------------------------------------------------------------------
  // Reset the target of the current sprite
  //---------------------------------------------------------------------------
  public void resetSlotTarget() {
    // Putting 0xffff into slot 0 makes the next sprite opcode reread its arguments from the
    // script.
    for (int j = 0; j < 4; j++) spriteTargets[currentSprite][j] = 0xffff;
  }

  //-------------------------------------------------------------------------
  // Read one byte from the current code and advance code pointer
  //-------------------------------------------------------------------------
  public byte readByte() {
    byte i;
    // A result of 7 selects the ROM code; anything else reads from the RAM copy. pc is an offset
    // into whichever array is selected.
    if (context.getState() == 7) i = romCode[pc];
    else i = ramCode[pc];
    pc++;
    return i;
  }

  //-------------------------------------------------------------------------
  // Read one short (16-bit, signed) from the current code and advance code pointer
  //-------------------------------------------------------------------------
  public short readShort() {
    short s;
    // The value is little-endian and signed. Addresses of 0x8000 and above therefore come back
    // negative.
    if (context.getState() == 7) s = GameCanvas.readShortLE(romCode, pc);
    else s = GameCanvas.readShortLE(ramCode, pc);
    pc += 2;
    return s;
  }

  //-------------------------------------------------------------------------
  // Read one byte from pointer address
  //-------------------------------------------------------------------------
  public byte readByteAt(int addr) {
    byte i;
    if (context.getState() == 7) i = romCode[addr];
    else i = ramCode[addr];
    return i;
  }

  //-------------------------------------------------------------------------
  // Add map block, check against collision to avoid overlapping
  //-------------------------------------------------------------------------
  public void addBlock(int left, int top, int baseFrame, int moveDirection, int scriptPc) {
    // The table holds 48 blocks. Further blocks are dropped without any signal.
    if (blockCount < 48) {
      // Set position
      blocks[blockCount][2] = left;
      blocks[blockCount][0] = left;
      blocks[blockCount][3] = top;
      blocks[blockCount][1] = top;
      blockFrames[blockCount][0] = baseFrame;
      blockFrames[blockCount][1] = baseFrame;
      // In map mode 7 the block sits 8 pixels lower. Both y copies are moved together.
      if (context.stage == 7) blocks[blockCount][3] = blocks[blockCount][1] = top + 8;
      blockDirections[blockCount] = moveDirection;
      blockScripts[blockCount] = scriptPc;
      // Clear params
      for (int j = 0; j < 4; j++) blockParams[blockCount][j] = 0xffff;
      blockParams[blockCount][0] = 16;
      // Collision checking
      while (0 != context.getCollisionAt(left, top, blockCount)) left++;
      blocks[blockCount][2] = left;
      blocks[blockCount][0] = left;
      // Increase blocks counter
      blockCount++;
    }
  }
  
  //-------------------------------------------------------------------------
  // Add map block without collision checking
  //-------------------------------------------------------------------------
  public void addBlockUnchecked(int left, int top, int baseFrame, int shownFrame, int scriptPc) {
    // This works like addBlock but stores separate base and shown frames and does no collision search.
    // The move direction is always 0.
    if (blockCount < 48) {
      blocks[blockCount][2] = left;
      blocks[blockCount][0] = left;
      blocks[blockCount][3] = top;
      blocks[blockCount][1] = top;
      blockFrames[blockCount][0] = baseFrame;
      blockFrames[blockCount][1] = shownFrame;
      blockDirections[blockCount] = 0;
      blockScripts[blockCount] = scriptPc;
      // Clear params
      for (int j = 0; j < 4; j++) blockParams[blockCount][j] = 0xffff;
      blockCount++;
    }
  }
  
  //-------------------------------------------------------------------------
  // Add sprite to context table
  //-------------------------------------------------------------------------
  public void addSprite(int left, int top, int scriptPc) {
    // The table holds 64 sprites and extra ones are dropped. The third argument goes into
    // spritePcs; the frame starts at 0xff, which means nothing is drawn.
    if (spriteCount < 64) {
      // Add sprite to context table
      spritePositions[spriteCount][0] = left;
      spritePositions[spriteCount][1] = top;
      for (int j = 0; j < 4; j++) spriteTargets[spriteCount][j] = 0xffff;
      spriteFrames[spriteCount] = 0xff;    // No frame
      spritePcs[spriteCount] = scriptPc;
      spriteStates[spriteCount] = 0;
      spriteOpcodes[spriteCount] = 0xff;
      spriteRunning[spriteCount] = true;
      spriteFlags[spriteCount] = 0;
      for (int v = 0; v < 4; v++) spriteFrameCycles[spriteCount][v] = 0xffff;
      // Increase sprite counter
      spriteCount++;
    }
  }
  
  //----------------------------------------------------------------------------
  // Add panel data to context table
  //----------------------------------------------------------------------------
  public void addPanel(int col, int row, int frame, int panelType, int scriptPc) {
    // The table holds 24 panels and extra ones are dropped.
    if (panelCount < 24) {
      // Add panel to context table
      panels[panelCount][0] = col;
      panels[panelCount][1] = row;
      panelFrames[panelCount] = frame;
      panelTypes[panelCount] = panelType;
      panelScripts[panelCount] = scriptPc;
      panelStates[panelCount] = 0xff;
      // Increase panels counter
      panelCount++;
    }
  }
  
  //----------------------------------------------------------------------------
  // Add recorded coordinates and id
  //----------------------------------------------------------------------------
  public void addRecord(int col, int row, int id) {
    // The table holds 32 records and extra ones are dropped.
    if (recordCount < 32) {
      // Add record to context table
      recordCoords[recordCount][0] = col;
      recordCoords[recordCount][1] = row;
      recordIds[recordCount] = id;
      // Increase records counter
      recordCount++;
    }
  }
  
  //----------------------------------------------------------------------------
  // Add a trigger area
  //----------------------------------------------------------------------------
  public void addArea(int col, int row, int widthTiles, int heightTiles, int flagIndex, int scriptPc) {
    // The table holds 6 areas and extra ones are dropped.
    if (areaCount < 6) {
      // Add data to context table
      areaOrigins[areaCount][0] = col;
      areaOrigins[areaCount][1] = row;
      areaSizes[areaCount][0] = widthTiles;
      areaSizes[areaCount][1] = heightTiles;
      areaFlags[areaCount] = flagIndex;
      areaScripts[areaCount] = scriptPc;
      // Increase areas counter
      areaCount++;
    }
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is the menu choice operation (#3b)
  //-------------------------------------------------------------------------
  public boolean isMenuChoiceOp() {
    if (opcode == 0x3b) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is a wait operation (#15, #1f, #22, #24,
  // #5f, #66, #68, #69, or #04 before its text is loaded)
  //-------------------------------------------------------------------------
  public boolean isWaitOp() {
    // These opcodes stay active across frames while they wait. Opcode 04 counts here only before
    // its text is loaded, that is, while registers[0] is 0.
    if (opcode == 0x15 ||
        opcode == 0x1f ||
        opcode == 0x22 ||
        opcode == 0x24 ||
        opcode == 0x5f ||
        opcode == 0x66 ||
        opcode == 0x68 ||
        opcode == 0x69 ||
       (opcode == 0x04 && registers[0] == 0x00)) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Return false only for #1a and #07 once their text is loaded
  //-------------------------------------------------------------------------
  public boolean isNotScrollingSceneText() {
    // The whole test reduces to this: false only when the opcode is 0x1a or 0x07 and registers[0]
    // is not 0. Every other opcode yields true.
    if (opcode != 0x15 &&
        opcode != 0x1b &&
       (opcode == 0x1a || opcode == 0x07) &&
       (opcode != 0x1a && opcode != 0x07 || registers[0] != 0x00)) return false;
    else return true;
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is #15, #1f, or #5f waiting for a key
  //-------------------------------------------------------------------------
  public boolean isKeyPromptOp() {
    // Opcode 5f counts only once it has reached phase 2 or later, when it is querying keys or
    // hiding the box.
    if (opcode == 0x15 ||
        opcode == 0x1f ||
       (opcode == 0x5f && registers[0] >= 0x02)) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is #54
  //-------------------------------------------------------------------------
  public boolean isClearMessagesOp() {
    if (opcode == 0x54) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is a text display operation
  //-------------------------------------------------------------------------
  public boolean isTextOp() {
    if (opcode == 0x04) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Return true if current operation is #1a or #07
  //-------------------------------------------------------------------------
  public boolean isScrollingSceneTextOp() {
    if (opcode == 0x1a ||
        opcode == 0x07) return true;
    else return false;
  }

  //-------------------------------------------------------------------------
  // Decode special characters
  //-------------------------------------------------------------------------
  public String decodeSpecialChars(String s) {
    // Three Roman numeral characters are remapped into the private-use range at 0xe6e2 to 0xe6e4.
    return
    s.replace('\u2160',(char)(0xe600 | 0xe2)).
      replace('\u2161',(char)(0xe600 | 0xe3)).
      replace('\u2162',(char)(0xe600 | 0xe4));
  }

  //-------------------------------------------------------------------------
  // Reset context tables
  //-------------------------------------------------------------------------
  public void resetTables() {
    // Reset sprite context table
    spriteCount = 0;
    // All 64 entries are cleared, not just the used ones. The positions, targets and frame cycles go
    // back to their "unset" values.
    for (int i = 0; i < 64; i++) {
      for (int j = 0; j < 2; j++) spritePositions[i][j] = 0;
      for (int j = 0; j < 4; j++) spriteTargets[i][j] = 0xffff;
      spriteFrames[i] = 0xff;
      spritePcs[i] = 0;
      spriteStates[i] = 0;
      spriteFlags[i] = 0;
      for (int v = 0; v < 4; v++) spriteFrameCycles[i][v] = 0xffff;
    }
    // Reset panels data table
    panelCount = 0;
    for (int i = 0; i < 24; i++) {
      for (int j = 0; j < 2; j++) panels[i][j] = 0;
      panelScripts[i] = 0;
      panelTypes[i] = 0;
      // The index here is panelCount, which was set to 0 above, not i.
      panelStates[panelCount] = 0xff;
    }
    // Reset recorded coords/ids table
    recordCount = 0;
    for (int i = 0; i < 32; i++) {
      for (int j = 0; j < 2; j++) recordCoords[i][j] = 0;
      recordIds[i] = 0;
    }
    // Reset trigger area table
    areaCount = 0;
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 2; j++) {
        areaOrigins[i][j] = 0;
        areaSizes[i][j] = 0;
      }
      areaFlags[i] = 0;
      areaScripts[i] = 0;
    }
    // Clear script mode (normal)
    fastMode = false;
  }

  //-------------------------------------------------------------------------
  // Reset interpreter state
  //-------------------------------------------------------------------------
  public void resetState() {
    // Reset program counter to deferred PC if set, or to zero (script start).
    // The deferred PC is set by startEncounter().
    if (pendingPc != 0xffff) pc = pendingPc;
    else pc = 0;
    pendingPc = 0xffff;
    running = true;
    halted = false;
    savedPc = 0;
    skipTarget = 0xffff;
    clearRegisters();
    for (int i = 0; i < messages.length; i++) { messages[i] = ""; }
    messageCount = 0;
    branchDepth = -1;
    for (int i = 0; i < branchTaken.length; i++) branchTaken[i] = false;
    blockCount = 0;
    // The block tables are cleared before resetTables(). The block params are left as they are;
    // addBlock and addBlockUnchecked overwrite them when a slot is used.
    for (int i = 0; i < 48; i++) {
      for (int j = 0; j < 4; j++) blocks[i][j] = 0;
      blockFrames[i][0] = 0;
      blockFrames[i][1] = 0;
      blockDirections[i] = 0;
      blockScripts[i] = 0;
    }
    resetTables();
    // The default scene y is 0x45, and backdropIndex -1 means no argument from opcode 17.
    sceneY = 0x45;
    backdropIndex = -1;
    windowY = 164;
    currentText = "";
    // Flags 0 to 47 survive a reset. Only flags 48 to 79 are cleared.
    for (int i = 48; i < 80; i++) flags[i] = 0; // extra flags
  }

  //-------------------------------------------------------------------------
  // Start or restart script interpreter from the specified address
  //-------------------------------------------------------------------------
  public void beginScript(int startPc) {
    // Set Program Counter
    pc = startPc;
    // Reset variables
    running = true;
    halted = false;
    savedPc = 0;
    // When the player is 160 pixels or more below the camera top, the message window goes to the
    // top at y 0. Otherwise it is drawn at 164.
    if (context.playerY - context.cameraY >= 160) windowY = 0;
    else windowY = 164;
    clearRegisters();
    for (int i2 = 0; i2 < messages.length; i2++) {
      messages[i2] = "";
    }
    messageCount = 0;
    branchDepth = -1;
    for (int i3 = 0; i3 < branchTaken.length; i3++) {
      branchTaken[i3] = false;
    }
    currentText="";
  }

  //-------------------------------------------------------------------------
  // Resume interpreter at the specified address
  //-------------------------------------------------------------------------
  public void resumeAt(int startPc) {
    // Set Program Counter
    pc = startPc;
    // Reset branch state
    branchDepth = -1;
    for (int i3 = 0; i3 < branchTaken.length; i3++) {
      branchTaken[i3] = false;
    }
  }

  //----------------------------------------------------------------------------
  // Start or re-start script in fast mode
  //----------------------------------------------------------------------------
  public void beginFastScript(int startPc) {
    // Set Program Counter
    pc = startPc;
    // Reset variables
    running = true;
    halted = false;
    savedPc = 0;
    // Fast mode stays on until resetTables clears it. While it is on, setFrame is ignored and the
    // walk animations skip straight to their standing frames.
    fastMode = true;
    // Choose message window position
    if (context.playerY - context.cameraY >= 160) {
      windowY = 0;
      return;
    }
    windowY = 164;
  }
  
  //-------------------------------------------------------------------------
  // Returns true if the interpreter can continue its execution
  //-------------------------------------------------------------------------
  public boolean canContinue() {
    if (halted) { return false; }
    else return true;
  }

  //-------------------------------------------------------------------------
  // Execute script
  //-------------------------------------------------------------------------
  public void execute() {
    // The loop keeps fetching opcodes within one call until an opcode makes the frame yield.
    boolean exec_current = true;
    // Execute bytecode until flag is reset
    do {
      // While running is false the previous opcode is executed again without reading, so a
      // multi-frame opcode keeps its pc position.
      if (running) opcode = readByte();
      switch (opcode) {
      case 0x00:
        readBlock();
        break;
      case 0x01:
        readEntry();
        break;
      case 0x02:
        halt();
        exec_current = false;
        break;
      case 0x03:
        dispatchCommand();
        if (!running) exec_current = false;
        break;
      case 0x04:
        // A confirm key, or setting 2 equal to 1, skips the text scroll. The key bits are
        // consumed so the next opcode does not see the same press.
        if ((context.keyState & 0x1010) != 0 ||
        context.getSetting(2) == 1) {
          context.keyState &= ~0x1010;
          skipRequested = true;
        }
        showText();
        // If the confirm key was pressed, this opcode finishes and the loop moves on in the same
        // frame. Otherwise the frame yields.
        if (skipRequested) exec_current = true;
        else exec_current = false;
        break;
      case 0x05:
        setFlag();
        break;
      case 0x06:
        clearFlag();
        break;
      case 0x07:
        if ((context.keyState & 0x1010) != 0 ||
        context.getSetting(2) == 1) {
          context.keyState &= ~0x1010;
          skipRequested = true;
        }
        showSceneText();
        if (skipRequested) exec_current = true;
        else exec_current = false;
        break;
      case 0x0b:
        branchIf();
        break;
      case 0x0c:
        branchElseIf();
        break;
      case 0x0d:
        pushBranch();
        break;
      case 0x0e:
        popBranch();
        break;
      case 0x0f:
        startEncounter();
        exec_current = false;
        break;
      case 0x10:
        playScene();
        exec_current = false;
        break;
      case 0x11:
        jump();
        break;
      case 0x12:
        callSub();
        break;
      case 0x13:
        returnFromSub();
        break;
      case 0x14:
        readString();
        break;
      case 0x15:
        waitForInput();
        // The skip request is consumed here so that it does not carry over to the next text.
        skipRequested = false;
        exec_current = false;
        break;
      case 0x17:
        setBackdrop();
        break;
      case 0x18:
        setBackdropScroll();
        break;
      case 0x19:
        scrollBackdrop();
        break;
      case 0x1a:
        showSceneText();
        exec_current = false;
        break;
      case 0x1b:
        showSceneText();
        exec_current = false;
        break;
      case 0x1c:
        closeMessage();
        skipRequested = false;
        if (!running) exec_current = false;
        break;
      case 0x1d:
        setWait();
        exec_current = false;
        break;
      case 0x1e:
        setSceneY();
        break;
      case 0x1f:
        closeDialog();
        skipRequested = false;
        exec_current = false;
        break;
      case 0x20:
        setFaceIndex();
        break;
      case 0x21:
        setWindowY();
        break;
      case 0x22:
      case 0x66:
        waitText();
        skipRequested = false;
        if (!running) exec_current = false;
        break;
      case 0x23:
        setCameraTile();
        break;
      case 0x24:
        showChoice();
        exec_current = false;
        break;
      case 0x25:
        scrollBackdropTo();
        exec_current = false;
        break;
      case 0x26:
        exec_current = false;
        break;
      case 0x27:
        setFrame();
        break;
      case 0x28:
        slideSprite();
        exec_current = false;
        break;
      case 0x29:
        slideSpriteY();
        exec_current = false;
        break;
      case 0x2a:
        addSpriteHere();
        exec_current = true;
        // This forces fetching back on, since addSprite never changes running.
        running = true;
        break;
      case 0x2b:
        removeSprite();
        exec_current = false;
        break;
      case 0x2c:
        countdown();
        exec_current = false;
        break;
      case 0x2d:
        running = false;
        // This stops the interpreter with no way back inside this class. Only beginScript,
        // beginFastScript or resetState set running to true again.
        exec_current = false;
        break;
      case 0x2e:
        animateSpriteX();
        exec_current = false;
        break;
      case 0x2f:
        animateSpriteY();
        exec_current = false;
        break;
      case 0x30:
        setPlayerTile();
        break;
      case 0x31:
        panCameraX();
        exec_current = false;
        break;
      case 0x32:
        panCameraY();
        exec_current = false;
        break;
      case 0x33:
        setFrameCycle();
        break;
      case 0x34:
        changeStage();
        exec_current = false;
        break;
      case 0x35:
        spawnSprite();
        break;
      case 0x36:
        animateRow();
        exec_current = false;
        break;
      case 0x37:
        animateColumn();
        exec_current = false;
        break;
      case 0x38:
        setPlayerPixel();
        break;
      case 0x39:
        clearTables();
        break;
      case 0x3a:
        addBlockAtPixel();
        break;
      case 0x3b:
        runMenuChoice();
        exec_current = false;
        break;
      case 0x3c:
        playSound();
        break;
      case 0x3d:
        setPlayerFrame();
        break;
      case 0x3e:
        addPanelNoFrame();
        break;
      case 0x3f:
        setPriority();
        break;
      case 0x40:
        startBannerTransition();
        break;
      case 0x41:
        endTransition();
        break;
      case 0x42:
        setBank();
        break;
      case 0x43:
        fillPartySlot();
        break;
      case 0x44:
        giveItem();
        break;
      case 0x45:
        setPanelFrame();
        break;
      case 0x46:
        addPanelEntry();
        break;
      case 0x47:
        startShakeX();
        exec_current = false;
        break;
      case 0x48:
        startLineEffect();
        exec_current = false;
        break;
      case 0x49:
        runSizeEffect();
        exec_current = false;
        break;
      case 0x4a:
        startTileTransition();
        break;
      case 0x4b:
        interpolateSprite();
        exec_current = false;
        break;
      case 0x4c:
        beginVibration();
        break;
      case 0x4d:
        endVibration();
        break;
      case 0x4e:
        startCircleEffect();
        break;
      case 0x4f:
        stopLineOrCircleEffect();
        break;
      case 0x50:
        startShake();
        break;
      case 0x51:
        stopShake();
        break;
      case 0x52:
        setSkipTarget();
        break;
      case 0x53:
        clearPartySlots();
        break;
      case 0x54:
        clearMessages();
        skipRequested = false;
        exec_current = false;
        break;
      case 0x55:
        setBlockFrames();
        break;
      case 0x56:
        moveAlongX();
        exec_current = false;
        break;
      case 0x57:
        moveAlongY();
        exec_current = false;
        break;
      case 0x58:
        playSoundEffect();
        break;
      case 0x59:
        switchMusic();
        break;
      case 0x5a:
        stopAllAudio();
        break;
      case 0x5b:
        stopSoundEffect();
        break;
      case 0x5c:
        stopMusic();
        break;
      case 0x5d:
        saveStates();
        break;
      case 0x5e:
        restoreStates();
        break;
      case 0x5f:
        waitOnFlag();
        skipRequested = false;
        if (!running) exec_current = false;
        break;
      case 0x60:
      // Opcodes 0x60 and 0x70 share one handler. loadSceneImages picks between a bank and a stacked
      // bank using the opcode.
      case 0x70:
        loadSceneImages();
        break;
      case 0x63:
        addRecordEntry();
        break;
      case 0x64:
        addPanelWithState();
        break;
      case 0x65:
        addAreaEntry();
        break;
      case 0x67:
        setScrollOffset();
        break;
      case 0x68:
      case 0x69:
        waitFlagThenContinue();
        skipRequested = false;
        if (!running) exec_current = false;
        break;
      case 0x6c:
        // Enable sound
        context.soundOn = true;
        break;
      case 0x6d:
        // Disable sound
        context.soundOn = false;
        break;
      case 0x77:
        addPanelFromStream();
        break;
      case 0x78:
        setSpriteFrame();
        // An opcode with no case does nothing and does not yield; the next opcode is fetched in
        // the same call.
        break;
      }
    } while (exec_current);
  }

  //-------------------------------------------------------------------------
  // Load a block
  //-------------------------------------------------------------------------
  private void readBlock() {
    // Get params then call addBlock()
    byte col = readByte();
    byte row = readByte();
    short baseFrame = readShort();
    byte moveDirection = readByte();
    short scriptPc = readShort();
    // The column and row are tile indexes, and each tile is 16 pixels. The pixel offset is 8
    // across and 24 down. For example, column 2 and row 1 give left 40 and top 40. Bytes of 0x80
    // and above are negative and give negative positions.
    int left = col * 16;
    left += 8;
    int top = row * 16;
    top += 24;
    addBlock(left, top, baseFrame, moveDirection, scriptPc);
  }

  //-------------------------------------------------------------------------
  // Load a sprite
  //-------------------------------------------------------------------------
  private void readEntry() {
    // Java evaluates the arguments left to right, so the script order is column, row, then the
    // 16-bit value.
    addSprite(readByte() * 16, readByte() * 16, readShort());
  }

  //-------------------------------------------------------------------------
  // Halt
  //-------------------------------------------------------------------------
  private void halt() {
    // The argument byte is read only to step past it.
    readByte();
    halted = true;
  }

  //-------------------------------------------------------------------------
  // Call external task
  //-------------------------------------------------------------------------
  private void dispatchCommand() {
    // Reset running state
    running = false;
    // The script yields from the first frame on. registers[0] then records which fade status to
    // wait for: 1 waits for status 0 and 2 waits for status 3.
    context.running = true;
    // Call external task
    if (registers[0] == 0) {
      byte cmd = readByte();
      if (cmd == 0x00) {
        context.startFade(0);
        registers[0] = 1;
        return;
      }
      if (cmd == 0x01) {
        context.startFade(1);
        registers[0] = 2;
        return;
      }
      if (cmd == 0x02) {
        context.startFade(2);
        registers[0] = 2;
        return;
      }
      if (cmd == 0x03) {
        context.startFade(3);
        registers[0] = 1;
        return;
      }
      if (cmd == 0x04) {
        context.startFade(4);
        registers[0] = 2;
        return;
      }
      if (cmd == 0x05) {
        context.startFade(5);
        registers[0] = 2;
        return;
      }
      if (cmd == 0x06) {
        context.startFade(6);
        registers[0] = 1;
        return;
      }
      if (cmd == 0x07) {
        // Commands 07 and 08 never set registers[0], so running stays false. The interpreter then
        // waits on this opcode until it is restarted from outside.
        context.waveKind = 1;
        context.startWave();
        context.setSubState(4);
        return;
      }
      if (cmd == 0x08) {
        context.waveKind = 2;
        context.setFadeState(0, 64);
        context.startWave();
        context.setSubState(4);
        return;
      }
      if (cmd == 0x09) {
        context.startFade(7);
        registers[0] = 2;
        return;
      }
      if (cmd == 0x0a) {
        context.startFade(8);
        registers[0] = 1;
        return;
      }
      if (cmd == 0x0b) {
        context.startFade(9);
        registers[0] = 2;
        return;
      }
    }
    // Wait until external task returns
    else if (registers[0] == 1) {
      // Phase 1 ends when the fade status is 0.
      if (context.getFadeStatus() == 0) {
        clearRegisters();
        running = true;
      }
    } else if (registers[0] == 2) {
      // Phase 2 ends when the fade status is 3.
      if (context.getFadeStatus() == 3) {
        clearRegisters();
        running = true;
      }
    }
  }

  //-------------------------------------------------------------------------
  // Show text window
  // Variables used: 0: Program state, 2: Text counter, 3: String length
  //-------------------------------------------------------------------------
  private void showText() {
    // Loading text
    if (registers[0] == 0) {
      // Reset buffer
      for (int j = 0; j < 60; j++) textBuffer[j] = 0;
      // Clear local registers
      clearRegisters();
      registers[2] = 0;
      // Load pointer and read the text until a double ZERO
      int ptr = readShort();
      boolean done = false;
      int o = 0;
      int len = 0;
      do {
        byte b1b = readByteAt(ptr);
        ptr++;
        if (b1b == 0x00) {
          // Read second byte and stop if ZERO
          byte b2b = readByteAt(ptr);
          ptr++;
          // Only two zero bytes in a row end the text. A single zero followed by another byte is
          // kept as two characters.
          if (b2b == 0x00) done = true;
          // ... otherwise continue filling the buffer
          else {
            textBuffer[o] += b1b;
            o++;
            len++;
            textBuffer[o] += b2b;
            o++;
            len++;
          }
        }
        // Single byte character
        else if (0x80 > b1b && b1b > -1) {
          textBuffer[o] += b1b;
          o++;
          len++;
        }
        // Double byte character
        else {
          textBuffer[o] += b1b;
          o++;
          byte b2b = readByteAt(ptr);
          ptr++;
          textBuffer[o] += b2b;
          o++;
          // A two-byte character counts once toward len, so len counts characters, not bytes. For
          // example, "AB" followed by one two-byte character gives len 3 and fills 4 buffer bytes.
          len++;
        }
      } while (!done);
      // Queue the loaded text
      if (messageCount >= 23) {
        // Shift array of texts
        for (int i = 0; i < 22; i++) messages[i] = messages[i + 1];
        // ... and put the next text in the last counted slot
        messages[messageCount - 1] = new String(textBuffer);
        // Decode special characters
        messages[messageCount - 1] = decodeSpecialChars(messages[messageCount - 1]);
        //Text length
        registers[3] = len;
      }
      // Otherwise just append next text to the end of the array
      else {
        // new String decodes the whole 60-byte buffer, so any trailing zero bytes become part of
        // the string.
        messages[messageCount] = new String(textBuffer);
        // Decode special characters
        messages[messageCount] = decodeSpecialChars(messages[messageCount]);
        registers[3] = len;
        messageCount += 1;
      }
      running = false;
      if (!context.endFlag) {
        // ... prepare to reveal box in a few frames before text scrolling.
        context.endFlag = true;
        context.messageBoxStep = 0;
        // When the box was closed, it opens over 5 frames, counted by messageBoxStep, before the
        // scrolling starts.
        registers[0] = 1;
      } else {
        // Otherwise the box is already open so start scrolling text
        registers[0] = 2;
      }
      // Force drawing to proceed
      context.running = true;
      return;
    }
    // Reveal box
    else if (registers[0] == 1) {
      context.messageBoxStep++;
      // The box is fully revealed after 5 frames.
      if (context.messageBoxStep >= 5) {
        registers[0]++;
      }
      context.running = true;
      return;
    }
    // Scroll text
    else if (registers[0] == 2) {
      // Check user input flag
      if (skipRequested) {
        // A skip request ends the text at once, without scrolling the rest.
        clearRegisters();
        running = true;
        // Force drawing to proceed
        context.running = true;
        return;
      }
      // Continue scrolling text...
      else {
        context.running = true;
        registers[2]++;
        // Check if this is the end of current text
        if (registers[2] >= registers[3]) {
          clearRegisters();
          running = true;
          return;
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set flag
  //-------------------------------------------------------------------------
  private void setFlag() {
    // The byte is signed, so only flag indexes 0 to 79 are valid here.
    flags[readByte()] = 1;
  }

  //-------------------------------------------------------------------------
  // Clear flag
  //-------------------------------------------------------------------------
  private void clearFlag() {
    flags[readByte()] = 0;
  }

  //-------------------------------------------------------------------------
  // Parse an IF condition and read its two jump offsets.
  // Type 0 tests an event flag, type 1 tests the zone.
  //-------------------------------------------------------------------------
  private boolean checkCondition(int[] off) {
    // The operand layout is: type, index, operator, state, a false offset, and an end offset. All
    // six are always read, so pc ends up past the condition whatever the result.
    byte condType = readByte();
    byte condIndex = readByte();
    byte op = readByte();
    byte state = readByte();
    off[0] = readShort();
    off[1] = readShort();
    if (condType == 0) {
      int status;
      // A state of 0 tests for the flag being set (1). Any other state tests for it being clear
      // (0).
      if (state == 0) status = 1; else status = 0;
      // An operator of 0 tests for equality; any other operator tests for inequality.
      if (op == 0) {
        if (flags[condIndex] == status) return true;
        else return false;
      }
      else {
        if (flags[condIndex] != status) return true;
        else return false;
      }
    }
    else if (condType == 1) {
      int zoneId = 0;
      // When the index is 0, the zone is derived from stageId in steps of 7: 0 and 7 give
      // zone 0, 14 and 21 give zone 1, 28 and 35 give zone 2, and 42 gives zone 3. Any other
      // index, or a base not in the list, gives zone 0.
      if (condIndex == 0) {
        switch(context.stageId) {
          case 0: zoneId = 0; break;
          case 7: zoneId = 0; break;
          case 14: zoneId = 1; break;
          case 21: zoneId = 1; break;
          case 28: zoneId = 2; break;
          case 35: zoneId = 2; break;
          case 42: zoneId = 3; break;
        }
      }
      if (op == 0) {
        if (zoneId == state)
        return true;
      }
      else {
        // For zone tests only operators 0 and 1 can succeed. Any other operator is always false.
        if (op == 1) {
          if (zoneId != state)
          return true;
        }
      }
      return false;
    }
    return false;
  }

  //-------------------------------------------------------------------------
  // If
  //-------------------------------------------------------------------------
  private void branchIf() {
    // Read true and false offsets
    int[] off = new int[2];
    // Check condition
    if (checkCondition(off)) {
      // A true condition opens a new nesting level and marks it as taken, so that a later else or
      // else-if skips to its end.
      branchDepth++;
      branchTaken[branchDepth] = true;
    } else {
      if (branchDepth != -1) branchTaken[branchDepth] = false;
      // Jump to false condition offset
      pc = off[0];
    }
  }
  
  //-------------------------------------------------------------------------
  // Else if
  //-------------------------------------------------------------------------
  private void branchElseIf() {
    // Read true and false offsets
    int[] off = new int[2];
    boolean testResult = checkCondition(off);
    // Execute this branch
    if (branchDepth == -1) {
      if (testResult) {
        branchDepth++;
        branchTaken[branchDepth] = true;
      } else {
        if (branchDepth != -1) branchTaken[branchDepth] = false;
        // Jump to false condition offset
        pc = off[0];
      }
    } else {
      // Jump to the end offset (a previous condition has been
      // taken already)
      if (branchTaken[branchDepth]) {
        // An earlier alternative at this level already ran, so this one is skipped by jumping to
        // its end offset.
        pc = off[1];
      } else {
        if (testResult) {
          branchDepth++;
          branchTaken[branchDepth] = true;
        } else {
          if (branchDepth != -1) branchTaken[branchDepth] = false;
          // Jump to false condition offset
          pc = off[0];
        }
      }
    }
  }
  
  //-------------------------------------------------------------------------
  // Else
  //-------------------------------------------------------------------------
  private void pushBranch() {
    // Read local offset
    short offset = readShort();
    if (branchDepth == -1) {
      branchDepth++;
      branchTaken[branchDepth] = true;
    } else {
      if (!branchTaken[branchDepth]) {
        branchDepth++;
        branchTaken[branchDepth] = true;
      } else pc = offset;
    }
  }
  
  //-------------------------------------------------------------------------
  // End branch
  //-------------------------------------------------------------------------
  private void popBranch() {
    // Current branch is completed, go back to parent
    if (branchDepth != -1) {
      // The flag is cleared before leaving so that the level starts fresh the next time it is
      // entered.
      branchTaken[branchDepth] = false;
      branchDepth -= 1;
    }
  }

  //-------------------------------------------------------------------------
  // Start encounter (type 2 only at a 20% chance)
  //-------------------------------------------------------------------------
  private void startEncounter() {
    byte i = readByte();
    // Type 2 goes ahead only when randomRange gives 0 to 19, which is 20 of the 100 values. All
    // other types always go ahead.
    if ((i == 0x02) && ((i != 0x02) || (context.randomRange(0,99) >= 20)));
    else {
      // Restart the script from the next instruction afterwards
      pendingPc = pc;
      context.frameCounter = i;
      context.stopAllSound();
      context.playEffect(3);
      context.startWave();
      context.setSubState(4);
    }
  }

  //-------------------------------------------------------------------------
  // Play an event scene
  //-------------------------------------------------------------------------
  private void playScene() {
    context.sceneNumber = readByte();
    context.setState(8);
  }

  //-------------------------------------------------------------------------
  // Jump
  //-------------------------------------------------------------------------
  private void jump() {
    // Read GLOBAL offset and reset branch state
    pc = readShort();
    // A jump leaves any open branches, so the nesting state is dropped.
    branchDepth = -1;
    for (int i = 0; i < branchTaken.length; i++) branchTaken[i] = false;
  }

  //-------------------------------------------------------------------------
  // Call subroutine
  //-------------------------------------------------------------------------
  private void callSub() {
    // Read subroutine call offset
    short offset = readShort();
    // Save return address and jump
    savedPc = pc;
    pc = offset;
  }

  //-------------------------------------------------------------------------
  // Return from subroutine
  //-------------------------------------------------------------------------
  private void returnFromSub() {
    pc = savedPc;
  }

  //-------------------------------------------------------------------------
  // Load text only
  //-------------------------------------------------------------------------
  private void readString() {
    // Reset buffer
    for (int j = 0; j < 60; j++) textBuffer[j] = 0;
    // Clear last loaded string
    currentText = "";
    // Load pointer and read the text until a double ZERO
    int ptr = readShort();
    boolean done = false;
    int o = 0;
    do {
      byte b1b = readByteAt(ptr);
      ptr++;
      if (b1b == 0x00) {
        // Read second byte and stop if ZERO
        byte b2b = readByteAt(ptr);
        ptr++;
        if (b2b == 0x00) done = true;
        // ... otherwise continue filling the buffer
        else {
          textBuffer[o] += b1b;
          o++;
          textBuffer[o] += b2b;
          o++;
        }
      }
      // Single byte character
      else if (0x80 > b1b && b1b > -1) {
        textBuffer[o] += b1b;
        o++;
      }
      // Double byte character
      else {
        textBuffer[o] += b1b;
        o++;
        byte b2b = readByteAt(ptr);
        ptr++;
        textBuffer[o] += b2b;
        o++;
      }
    } while (!done);
    // Create text string
    currentText = new String(textBuffer);
  }

  //-------------------------------------------------------------------------
  // Wait for user input
  //-------------------------------------------------------------------------
  private void waitForInput() {
    running = false;
    // Phase 0 polls for a confirm key each frame. Phase 1, on the next frame, empties the queue
    // and resumes. The message strings are left as they are; only the count is reset.
    if (registers[0] == 0) {
      // Query keys
      context.running = true;
      if ((context.keyState & 0x1010) != 0) {
        registers[0] += 1;
        return;
      }
    }
    // Clear text queue
    else if (registers[0] == 1) {
      clearRegisters();
      messageCount = 0;
      // Resume scripter
      running = true;
    }
  }

  //-------------------------------------------------------------------------
  // Set the scene backdrop picture
  //-------------------------------------------------------------------------
  private void setBackdrop() {
    backdropIndex = readByte();
    // Force drawing to proceed
    context.running = true;
  }

  //-------------------------------------------------------------------------
  // Set the backdrop scroll
  //-------------------------------------------------------------------------
  private void setBackdropScroll() {
    backdropScroll = readByte();
    // Force drawing to proceed
    context.running = true;
  }

  //-------------------------------------------------------------------------
  // Scroll the backdrop by one
  //-------------------------------------------------------------------------
  private void scrollBackdrop() {
    backdropScroll++;
    // Force drawing to proceed
    context.running = true;
  }

  //-------------------------------------------------------------------------
  // Show a scene text line at a given y
  //-------------------------------------------------------------------------
  private void showSceneText() {
    // Loading text
    if (registers[0] == 0) {
      // Reset buffer
      for (int j = 0; j < 60; j++) textBuffer[j] = 0;
      clearRegisters();
      // Read the line's y and reset counter
      registers[1] = readShort();
      registers[2] = 0;
      // Load pointer and read the text until a double ZERO
      int ptr = readShort();
      boolean done = false;
      int o = 0;
      int len = 0;
      do {
        byte b1b = readByteAt(ptr);
        ptr++;
        if (b1b == 0x00) {
          // Read second byte and stop if ZERO
          byte b2b = readByteAt(ptr);
          ptr++;
          if (b2b == 0x00) done = true;
          // ... otherwise continue filling the buffer
          else {
            textBuffer[o] += b1b;
            o++;
            len++;
            textBuffer[o] += b2b;
            o++;
            len++;
          }
        }
        // Single byte character
        else if (0x80 > b1b && b1b > -1) {
          textBuffer[o] += b1b;
          o++;
          len++;
        }
        // Double byte character
        else {
          textBuffer[o] += b1b;
          o++;
          byte b2b = readByteAt(ptr);
          ptr++;
          textBuffer[o] += b2b;
          o++;
          len++;
        }
      } while (!done);
      // Queue the loaded text
      if (messageCount >= 23) {
        // Shift array of texts
        for (int i = 0; i < 22; i++) messages[i] = messages[i + 1];
        // ... and put the next text in the last counted slot
        messages[messageCount - 1] = new String(textBuffer);
        // Decode special characters
        messages[messageCount - 1] = decodeSpecialChars(messages[messageCount - 1]);
        // Text y position
        messageYs[messageCount - 1] = registers[1];
        // Text length
        registers[3] = len;
      } else {
        messages[messageCount] = new String(textBuffer);
        // Decode special characters
        messages[messageCount] = decodeSpecialChars(messages[messageCount]);
        messageYs[messageCount] = registers[1];
        registers[3] = len;
        messageCount += 1;
      }
      // Force drawing to proceed
      context.running = true;
      running = false;
      registers[0] = 1;
      return;
    }
    // Scroll text
    else if (registers[0] == 1) {
      context.running = true;
      // Check user input flag
      if (skipRequested || opcode == 0x1b) {
        clearRegisters();
        running = true;
      } else {
        registers[2]++;
        // Check if this is the end of current text
        if (registers[2] >= registers[3]) {
          clearRegisters();
          running = true;
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Close message box
  //-------------------------------------------------------------------------
  private void closeMessage() {
    // When setting 2 is 1, the box stays up for 60 more frames before the queue is cleared.
    // Otherwise the queue is cleared at once.
    if (context.getSetting(2) == 1) {
      running = false;
      if (registers[0] == 0) {
        registers[0] = 1;
        registers[1] = 60;
        return;
      }
      // Wait box delay
      else if (registers[0] == 1) {
        registers[1] -= 1;
        if (registers[1] <= 0) {
          registers[0] = 2;
          registers[1] = 0;
          return;
        }
      }
      else if (registers[0] == 2) {
        clearRegisters();
        // Clear text queue
        for (int i = 0; i < 24; i++) {
          messages[i] = "";
          messageCount = 0;
          messageYs[i] = 0;
        }
        // Force drawing to proceed
        context.running = true;
        // Reenable interpreter
        running = true;
        return;
      }
    } else {
      // Clear text queue
      for (int i = 0; i < 24; i++) {
        messages[i] = "";
        messageCount = 0;
        messageYs[i] = 0;
      }
      // Force drawing to proceed
      context.running = true;
      // Reenable interpreter
      running = true;
    }
  }

  //-------------------------------------------------------------------------------------------------------------
  // Wait specified time
  //-------------------------------------------------------------------------------------------------------------
  private void setWait() {
    // The interpreter waits for the number of frames given by the operand. An operand of 0 or 1
    // finishes on the next frame.
    if (registers[0] == 0) {
      registers[0] = 1;
      registers[1] = 0;
      registers[2] = readShort();
      running = false;
      return;
    }
    // Increment timer until wait time is reached
    else if (registers[0] == 1) {
      registers[1]++;
      if (registers[1] >= registers[2]) {
        clearRegisters();
        running = true;
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set the scene y
  //-------------------------------------------------------------------------
  private void setSceneY() {
    // This stores the 16-bit operand as the scene y with no range check.
    sceneY = readShort();
  }

  //-------------------------------------------------------------------------
  // Close text window
  //-------------------------------------------------------------------------
  private void closeDialog() {
    running = false;
    // Phase 0 waits for a confirm key. Phase 1 closes the box over as many frames as messageBoxStep
    // holds, which is 5 after a full reveal.
    if (registers[0] == 0) {
      // Query keys
      context.running = true;
      if ((context.keyState & 0x1010) != 0) {
        registers[0]++;
        return;
      }
    }
    // Hide box
    else if (registers[0] == 1) {
      context.running = true;
      context.messageBoxStep--;
      if (context.messageBoxStep <= 0) {
        clearRegisters();
        context.messageBoxStep = 0;
        context.endFlag = false;
        // No face picture
        faceIndex = 255;
        // Clear text queue
        messageCount = 0;
        running = true;
        // Clear last loaded string
        currentText = "";
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set face picture
  //-------------------------------------------------------------------------
  private void setFaceIndex() {
    // Read face picture index
    byte i = readByte();
    // 0xff, read as -1, means no face, 255. Other bytes with the high bit set are stored as
    // negative numbers.
    if (i == -1) {
      faceIndex = 255;
    } else faceIndex = i;
  }

  //-------------------------------------------------------------------------
  // Set text window top
  //-------------------------------------------------------------------------
  private void setWindowY() {
    windowY = readShort();
    // The top is capped at 164, the default low window position. Values below 164 are kept, and
    // so are negative ones.
    if (windowY >= 164) windowY = 164;
  }

  //-------------------------------------------------------------------------
  // Wait the given time, then close the text
  // (60 more frames if setting 2 is 1)
  //-------------------------------------------------------------------------
  private void waitText() {
    running = false;
    if (registers[0] == 0) {
      // Read wait time
      registers[0] = 1;
      registers[1] = readShort();
      // When setting 2 is 1, a nonzero wait gets 0x3c more frames. For example, a wait of 30
      // becomes 90.
      if ((context.getSetting(2) == 1) && (registers[1] != 0)) {
        registers[1] += 0x3c;
        return;
      }
    }
    // Count down
    else if (registers[0] == 1) {
      // A wait of 0 also ends here, after one frame.
      registers[1]--;
      if (registers[1] <= 0) {
        registers[0] = 2;
        registers[1] = 0;
        return;
      }
    }
    else if (registers[0] == 2) {
      context.running = true;
      if (opcode == 0x22) {
        clearRegisters();
        // Clear text queue
        messageCount = 0;
        running = true;
      }
      // #66 also hides the box
      else if (opcode == 0x66) {
        context.messageBoxStep--;
        if (context.messageBoxStep <= 0) {
          clearRegisters();
          context.messageBoxStep = 0;
          context.endFlag = false;
          // No face picture
          faceIndex = 255;
          // Clear text queue
          messageCount = 0;
          running = true;
          // Clear last loaded string
          currentText = "";
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set scroll position
  //-------------------------------------------------------------------------
  private void setCameraTile() {
    // The operands are tile coordinates and are converted to pixels at 16 per tile.
    int col = readByte() * 16;
    int row = readByte() * 16;
    context.setScroll(col, row);
    // Force drawing to proceed
    context.running = true;
  }

  //-------------------------------------------------------------------------
  // Show choice window
  //-------------------------------------------------------------------------
  private void showChoice() {
    // Loading text
    if (registers[0] == 0) {
      // Reset buffer
      for (int j = 0; j < 60; j++) textBuffer[j] = 0;
      // Clear local registers
      clearRegisters();
      // Load pointer and read the text until a double ZERO
      int ptr = readShort();
      boolean done = false;
      int o = 0;
      int len = 0;
      do {
        byte b1b = readByteAt(ptr);
        ptr++;
        if (b1b == 0x00) {
          // Read second byte and stop if ZERO
          byte b2b = readByteAt(ptr);
          ptr++;
          if (b2b == 0x00) done = true;
          // ... otherwise continue filling the buffer
          else {
            textBuffer[o] += b1b;
            o++;
            len++;
            textBuffer[o] += b2b;
            o++;
            len++;
          }
        }
        // Single byte character
        else if (0x80 > b1b && b1b > -1) {
          textBuffer[o] += b1b;
          o++;
          len++;
        }
        // Double byte character
        else {
          textBuffer[o] += b1b;
          o++;
          byte b2b = readByteAt(ptr);
          ptr++;
          textBuffer[o] += b2b;
          o++;
          len++;
        }
      } while (!done);
      // Queue the loaded text
      if (messageCount >= 23) {
        // Shift array of texts
        for (int i = 0; i < 22; i++) messages[i] = messages[i + 1];
        // ... and put the next text in the last counted slot
        messages[messageCount - 1] = new String(textBuffer);
        // Decode special characters
        messages[messageCount - 1] = decodeSpecialChars(messages[messageCount - 1]);
        // Text length
        registers[3] = len;
      } else {
        messages[messageCount] = new String(textBuffer);
        // Decode special characters
        messages[messageCount] = decodeSpecialChars(messages[messageCount]);
        registers[3] = len;
        messageCount += 1;
      }
      running = false;
      if (!context.endFlag) {
        // ... prepare to reveal box in a few frames.
        context.endFlag = true;
        context.messageBoxStep = 0;
        registers[0] = 1;
      } else {
        registers[0] = 2;
      }
      // Force drawing to proceed
      context.running = true;
      return;
    }
    // Reveal choice window
    else if (registers[0] == 1) {
      context.messageBoxStep++;
      if (context.messageBoxStep >= 5) {
        registers[0]++;
      } // Force drawing to proceed
      context.running = true;
      return;
    }
    // Resume script
    else if (registers[0] == 2) {
      clearRegisters();
      running = true;
    }
  }

  //-------------------------------------------------------------------------
  // Step the backdrop scroll towards the given value
  //-------------------------------------------------------------------------
  private void scrollBackdropTo() {
    // The operand is read once. After that the scroll moves by 1 each frame until it equals the
    // operand. For example, going from 3 to 6 takes 3 frames plus one more to finish.
    running = false;
    if (registers[0] == 0) {
      registers[0] = 1;
      registers[1] = readShort();
      return;
    }
    // Change the scroll by one until it reaches the argument
    else if (registers[0] == 1) {
      if (backdropScroll == registers[1]) {
        clearRegisters();
        running = true;
      } else if (backdropScroll < registers[1]) backdropScroll++;
      else if (backdropScroll > registers[1]) backdropScroll--;
      // Force drawing to proceed
      context.running = true;
    }
  }

  //-------------------------------------------------------------------------
  // Set frame of current sprite
  //-------------------------------------------------------------------------
  private void setFrame() {
    short v = readShort();
    // The operand is read even when the opcode is ignored, so pc stays aligned.
    if (fastMode || flags[37] != 0); // Ignored in fast mode or while flag 37 is set
    else {
      // Set frame (keep flip bit if negative)
      if (v < 0) {
        // A negative short is turned back into its unsigned 16-bit value. For example, -1 (0xffff)
        // gives 0x7fff, which the OR then makes 0xffff, so bit 15 survives as the flip bit.
        spriteFrames[currentSprite] = (v + 0x8000);
        spriteFrames[currentSprite] |= 0x8000;
      }
      else spriteFrames[currentSprite] = v;
    }
    // Force drawing to proceed
    context.running = true;
    context.battleFlag = true;
  }

  //-------------------------------------------------------------------------
  // Move sprite horizontally to a column
  //-------------------------------------------------------------------------
  private void slideSprite() {
    // This runs across frames. The first call reads the target column and speed, and each later
    // call moves the sprite by speed pixels along x.
    running = false;
    context.running = true;
    context.battleFlag = true;
    // Read target and speed
    if (spriteTargets[currentSprite][0] == 0xffff) {
      spriteTargets[currentSprite][0] = readByte();
      spriteTargets[currentSprite][1] = readByte();
      spriteTargets[currentSprite][0] *= 16;
      return;
    }
    else {
      context.running = true;
      // Test if target reached
      if (spritePositions[currentSprite][0] == spriteTargets[currentSprite][0]) {
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Move sprite to the right
        if (spritePositions[currentSprite][0] < spriteTargets[currentSprite][0]) {
          spritePositions[currentSprite][0] += spriteTargets[currentSprite][1];
          if (spritePositions[currentSprite][0] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][0] = spriteTargets[currentSprite][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Move sprite to the left
          if (spritePositions[currentSprite][0] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][0] -= spriteTargets[currentSprite][1];
            if (spritePositions[currentSprite][0] < spriteTargets[currentSprite][0]) {
              spritePositions[currentSprite][0] = spriteTargets[currentSprite][0];
              resetSlotTarget();
              running = true;
              return;
            }
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Move sprite vertically to a row
  //-------------------------------------------------------------------------
  private void slideSpriteY() {
    running = false;
    context.running = true;
    context.battleFlag = true;
    // Read target and speed
    if (spriteTargets[currentSprite][0] == 0xffff) {
      // This is the y version of slideSprite and shares its layout. The target row goes into slot
      // 0 and the speed into slot 1.
      spriteTargets[currentSprite][0] = readByte();
      spriteTargets[currentSprite][1] = readByte();
      spriteTargets[currentSprite][0] *= 16;
      return;
    }
    else {
      context.running = true;
      // Test if target reached
      if (spritePositions[currentSprite][1] == spriteTargets[currentSprite][0]) {
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Move sprite down
        if (spritePositions[currentSprite][1] < spriteTargets[currentSprite][0]) {
          spritePositions[currentSprite][1] += spriteTargets[currentSprite][1];
          if (spritePositions[currentSprite][1] >= spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][1] = spriteTargets[currentSprite][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Move sprite up
          if (spritePositions[currentSprite][1] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][1] -= spriteTargets[currentSprite][1];
            if (spritePositions[currentSprite][1] <= spriteTargets[currentSprite][0]) {
              spritePositions[currentSprite][1] = spriteTargets[currentSprite][0];
              resetSlotTarget();
              running = true;
              return;
            }
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Add a sprite at the position of the current sprite
  //-------------------------------------------------------------------------
  private void addSpriteHere() {
    // The new sprite copies the current sprite's position. The operand is passed as the third
    // argument to addSprite.
    addSprite(spritePositions[currentSprite][0], spritePositions[currentSprite][1], readShort());
  }

  //-------------------------------------------------------------------------
  // Set state of current sprite
  //-------------------------------------------------------------------------
  private void removeSprite() {
    // This only sets the state to 1; spriteRunning is not touched.
    spriteStates[currentSprite] = 1;
    // Force drawing to proceed
    context.running = true;
  }

  //-------------------------------------------------------------------------
  // Timed loop
  //-------------------------------------------------------------------------
  private void countdown() {
    running = false;
    // Read countdown parameter
    if (spriteTargets[currentSprite][0] == 0xffff) {
      spriteTargets[currentSprite][0] = 0;
      spriteTargets[currentSprite][1] = readShort();
      return;
    }
    else {
      // Count down unless flag 37 is set
      if (flags[37] == 0) {
        spriteTargets[currentSprite][1]--;
        if (spriteTargets[currentSprite][1] <= 0) {
          resetSlotTarget();
          running = true;
          return;
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Walk sprite horizontally
  //-------------------------------------------------------------------------
  private void animateSpriteX() {
    int idx = currentSprite;
    context.battleFlag = true;
    running = false;
    // Read frame base, target column and speed
    if (spriteTargets[idx][0] == 0xffff) {
      // The layout is: slot 2 holds the frame base, slot 0 the target x in pixels (column * 16),
      // slot 1 the speed, and slot 3 the animation tick.
      spriteTargets[idx][2] = readShort();
      spriteTargets[idx][0] = readByte();
      spriteTargets[idx][1] = readByte();
      spriteTargets[idx][3] = 0;
      // The standing frames are base+2 facing east and base+2 mirrored facing west. The walking
      // frames alternate between base+3 and base+4.
      spriteTargets[idx][0] = spriteTargets[idx][0] * 16;
      return;
    }
    // With flag 37 set and fast mode off, the opcode only yields, so the sprite waits where it is.
    if (!fastMode && flags[37] == 0) {
      context.running = true;
      // Check if target reached
      if (spritePositions[idx][0] == spriteTargets[idx][0]) {
        spriteFrames[idx] = spriteTargets[idx][2] + 2;
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Walk east
        if (spritePositions[idx][0] < spriteTargets[idx][0]) {
          // Alternate walking frames
          if (spriteFrames[idx] == spriteTargets[idx][2] + 3) {
            spriteTargets[idx][3]++;
            // The walking frame switches every 16/speed calls, which is about once per 16 pixels
            // moved. For example, speed 4 switches every 4 frames. A speed above 16 gives 0 and
            // switches every frame.
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 4;
            }
          }
          else if (spriteFrames[idx] == spriteTargets[idx][2] + 4) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 3;
            }
          }
          else {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 3;
          }
          spritePositions[idx][0] += spriteTargets[idx][1];
          if (spritePositions[idx][0] >= spriteTargets[idx][0]) {
            spriteFrames[idx] = spriteTargets[idx][2] + 2;
            spritePositions[idx][0] = spriteTargets[idx][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Walk west
          if (spritePositions[idx][0] > spriteTargets[idx][0]) {
            // Alternate walking frames
            if (spriteFrames[idx] == spriteTargets[idx][2] + 32771) {
              spriteTargets[idx][3]++;
              if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
                spriteTargets[idx][3] = 0;
                spriteFrames[idx] = spriteTargets[idx][2] + 32772;
              }
            }
            else if (spriteFrames[idx] == spriteTargets[idx][2] + 32772) {
              spriteTargets[idx][3]++;
              if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
                spriteTargets[idx][3] = 0;
                spriteFrames[idx] = spriteTargets[idx][2] + 32771;
              }
            }
            else {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 32771;
            }
            spritePositions[idx][0] -= spriteTargets[idx][1];
            if (spritePositions[idx][0] <= spriteTargets[idx][0]) {
              spriteFrames[idx] = spriteTargets[idx][2] + 32770;
              spritePositions[idx][0] = spriteTargets[idx][0];
              resetSlotTarget();
              running = true;
              return;
            }
          }
        }
      }
    }
    // Fast mode: only set the standing frame
    else if (fastMode) {
      // In fast mode the sprite snaps to its standing frame and does not move, and the target is
      // not cleared. The cases below make certain sprites face the player in map modes 1 and 2.
      if (context.stage == 2 && idx == 0 && spritePositions[idx][0] == 0x60) ;
      else spriteFrames[idx] = spriteTargets[idx][2] + 2;
      if (context.stage == 1 && idx == 1) {
        if (context.playerX <= spritePositions[idx][0]) spriteFrames[idx] = (spriteTargets[idx][2] + 32770);
      }
      else if (context.stage == 2 && idx == 2) {
        if (context.playerX < spritePositions[idx][0]) spriteFrames[idx] = (spriteTargets[idx][2] + 32770);
      }
    }
  }

  //-------------------------------------------------------------------------
  // Walk sprite vertically
  //-------------------------------------------------------------------------
  private void animateSpriteY() {
    int idx = currentSprite;
    context.battleFlag = true;
    running = false;
    // Read frame base, target row and speed
    if (spriteTargets[idx][0] == 0xffff) {
      // The layout is the same as animateSpriteX, but for the y axis. The standing frame facing
      // south is base and facing north is base+5. The walking frames are base+1 and its mirror, or
      // base+6 and its mirror.
      spriteTargets[idx][2] = readShort();
      spriteTargets[idx][0] = readByte();
      spriteTargets[idx][1] = readByte();
      spriteTargets[idx][3] = 0;
      spriteTargets[idx][0] = spriteTargets[idx][0] * 16;
      return;
    }
    if (!fastMode && flags[37] == 0) {
      context.running = true;
      // Check if target reached
      if (spritePositions[idx][1] == spriteTargets[idx][0]) {
        spriteFrames[idx] = spriteTargets[idx][2];
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Walk south
        if (spritePositions[idx][1] < spriteTargets[idx][0]) {
          // Alternate walking frames
          if (spriteFrames[idx] == spriteTargets[idx][2] + 1) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 32769;
            }
          }
          else if (spriteFrames[idx] == spriteTargets[idx][2] + 32769) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 1;
            }
          }
          else {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 1;
          }
          spritePositions[idx][1] += spriteTargets[idx][1];
          if (spritePositions[idx][1] >= spriteTargets[idx][0]) {
            spriteFrames[idx] = spriteTargets[idx][2];
            spritePositions[idx][1] = spriteTargets[idx][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Walk north
          if (spritePositions[idx][1] > spriteTargets[idx][0]) {
            // Alternate walking frames
            if (spriteFrames[idx] == spriteTargets[idx][2] + 6) {
              spriteTargets[idx][3]++;
              if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
                spriteTargets[idx][3] = 0;
                spriteFrames[idx] = spriteTargets[idx][2] + 32774;
              }
            }
            else if (spriteFrames[idx] == spriteTargets[idx][2] + 32774) {
              spriteTargets[idx][3]++;
              if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
                spriteTargets[idx][3] = 0;
                spriteFrames[idx] = spriteTargets[idx][2] + 6;
              }
            }
            else {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 6;
            }
            spritePositions[idx][1] -= spriteTargets[idx][1];
            if (spritePositions[idx][1] <= spriteTargets[idx][0]) {
              spriteFrames[idx] = spriteTargets[idx][2] + 5;
              spritePositions[idx][1] = spriteTargets[idx][0];
              resetSlotTarget();
              running = true;
              return;
            }
          }
        }
      }
    }
    // Fast mode: only set the standing frame
    else if (fastMode) spriteFrames[idx] = spriteTargets[idx][2];
  }

  //-------------------------------------------------------------------------
  // Set player position (tiles)
  //-------------------------------------------------------------------------
  private void setPlayerTile() {
    // These are tile coordinates. The player position becomes tile*16 plus 8 across and plus 16
    // down.
    byte tileCol = readByte();
    byte tileRow = readByte();
    // Convert to pixels
    int colPixels = tileCol * 16;
    int rowPixels = tileRow * 16;
    context.playerX = colPixels + 8;
    context.playerY = rowPixels + 16;
  }

  //-------------------------------------------------------------------------
  // Pan camera horizontally to the given column
  //-------------------------------------------------------------------------
  private void panCameraX() {
    // Force drawing to proceed
    context.running = true;
    running = false;
    // Read target and speed
    if (registers[0] == 0) {
      // Phase 0 reads the target column and speed. Phase 1 moves cameraX by speed each frame until
      // it reaches or passes the target, and then clamps to it.
      registers[0] = 1;
      registers[1] = readByte();
      registers[2] = readByte();
      registers[1] *= 16;
      // In map mode 2, the pan is skipped when sprite 0 is already at or right of the camera.
      if (context.stage == 2 && spritePositions[0][0] >= context.cameraX) {
        clearRegisters();
        running = true;
        return;
      }
    } else {
      // Test if target reached
      if (context.cameraX == registers[1]) {
        clearRegisters();
        running = true;
        return;
      } else {
        // Pan to the right
        if (context.cameraX < registers[1]) {
          context.cameraX += registers[2];
          if (context.cameraX >= registers[1]) {
            context.cameraX = registers[1];
            clearRegisters();
            running = true;
            return;
          }
        } else {
          // Pan to the left
          if (context.cameraX > registers[1]) {
            context.cameraX -= registers[2];
            if (context.cameraX <= registers[1]) {
              context.cameraX = registers[1];
              clearRegisters();
              running = true;
            }
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Pan camera vertically to the given row
  //-------------------------------------------------------------------------
  private void panCameraY() {
    // Force drawing to proceed
    context.running = true;
    running = false;
    // Read target and speed
    if (registers[0] == 0) {
      // This is the y version of panCameraX, without the map mode 2 shortcut.
      registers[0] = 1;
      registers[1] = readByte();
      registers[2] = readByte();
      registers[1] *= 16;
      return;
    }
    // Test if target reached
    if (context.cameraY == registers[1]) {
      clearRegisters();
      running = true;
      return;
    } else {
      // Pan down
      if (context.cameraY < registers[1]) {
        context.cameraY += registers[2];
        if (context.cameraY >= registers[1]) {
          context.cameraY = registers[1];
          clearRegisters();
          running = true;
          return;
        }
      } else {
        // Pan up
        if (context.cameraY > registers[1]) {
          context.cameraY -= registers[2];
          if (context.cameraY <= registers[1]) {
            context.cameraY = registers[1];
            clearRegisters();
            running = true;
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set the frame cycle of the current sprite
  //-------------------------------------------------------------------------
  private void setFrameCycle() {
    // The two frames are stored as unsigned 16-bit values with the flip bit kept, the same way as in
    // setFrame. Slot 2 and slot 3 both start from the same byte.
    short i = readShort();
    if (i < 0) {
      spriteFrameCycles[currentSprite][0] = (i + 0x8000);
      spriteFrameCycles[currentSprite][0] |= 0x8000;
    } else {
      spriteFrameCycles[currentSprite][0] = i;
    }
    short j = readShort();
    if (j < 0) {
      spriteFrameCycles[currentSprite][1] = (j + 0x8000);
      spriteFrameCycles[currentSprite][1] |= 0x8000;
    } else {
      spriteFrameCycles[currentSprite][1] = j;
    }
    spriteFrameCycles[currentSprite][2] = readByte();
    spriteFrameCycles[currentSprite][3] = spriteFrameCycles[currentSprite][2];
    // Show first value as frame
    spriteFrames[currentSprite] = spriteFrameCycles[currentSprite][0];
  }

  //-------------------------------------------------------------------------
  // Change stage
  //-------------------------------------------------------------------------
  private void changeStage() {
    // The map is marked as not ready before the stage changes.
    context.dirty = false;
    // Read stage
    context.stage = readByte();
    context.setState(6);
  }

  //-------------------------------------------------------------------------
  // Add sprite at pixel position
  //-------------------------------------------------------------------------
  private void spawnSprite() {
    // Each coordinate is made of a tile byte and a pixel offset byte. For example, bytes 2 and 5
    // give 37 pixels.
    addSprite((readByte() * 16) + readByte(), (readByte() * 16) + readByte(), readShort());
  }

  //-------------------------------------------------------------------------
  // Walk sprite horizontally to a pixel position
  //-------------------------------------------------------------------------
  private void animateRow() {
    int idx = currentSprite;
    context.battleFlag = true;
    running = false;
    // Read frame base, target and speed
    if (spriteTargets[idx][0] == 0xffff) {
      // This works like animateSpriteX, but the target is given as tile*16 plus a pixel offset.
      // Fast mode and flag 37 are not checked here.
      spriteTargets[idx][2] = readShort();
      spriteTargets[idx][0] = readByte();
      spriteTargets[idx][0] = (spriteTargets[idx][0] * 16) + readByte();
      spriteTargets[idx][1] = readByte();
      spriteTargets[idx][3] = 0;
      return;
    }
    // Force drawing to proceed
    context.running = true;
    // Check if target reached
    if (spritePositions[idx][0] == spriteTargets[idx][0]) {
      spriteFrames[idx] = spriteTargets[idx][2] + 2;
      resetSlotTarget();
      running = true;
      return;
    } else {
      // Walk east
      if (spritePositions[idx][0] < spriteTargets[idx][0]) {
        // Alternate walking frames
        if (spriteFrames[idx] == spriteTargets[idx][2] + 3) {
          spriteTargets[idx][3]++;
          if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 4;
          }
        }
        else if (spriteFrames[idx] == spriteTargets[idx][2] + 4) {
          spriteTargets[idx][3]++;
          if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 3;
          }
        }
        else {
          spriteTargets[idx][3] = 0;
          spriteFrames[idx] = spriteTargets[idx][2] + 3;
        }
        spritePositions[idx][0] += spriteTargets[idx][1];
        if (spritePositions[idx][0] >= spriteTargets[idx][0]) {
          spriteFrames[idx] = spriteTargets[idx][2] + 2;
          spritePositions[idx][0] = spriteTargets[idx][0];
          resetSlotTarget();
          running = true;
          return;
        }
      } else {
        // Walk west
        if (spritePositions[idx][0] > spriteTargets[idx][0]) {
          // Alternate walking frames
          if (spriteFrames[idx] == spriteTargets[idx][2] + 32771) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 32772;
            }
          }
          else if (spriteFrames[idx] == spriteTargets[idx][2] + 32772) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 32771;
            }
          }
          else {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 32771;
          }
          spritePositions[idx][0] -= spriteTargets[idx][1];
          if (spritePositions[idx][0] <= spriteTargets[idx][0]) {
            spriteFrames[idx] = spriteTargets[idx][2] + 32770;
            spritePositions[idx][0] = spriteTargets[idx][0];
            resetSlotTarget();
            running = true;
            return;
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Walk sprite vertically to a pixel position
  //-------------------------------------------------------------------------
  private void animateColumn() {
    // This works like animateSpriteY with a pixel-precise target, and it ignores fast mode and
    // flag 37.
    int idx = currentSprite;
    context.battleFlag = true;
    running = false;
    // Read frame base, target and speed
    if (spriteTargets[idx][0] == 0xffff) {
      spriteTargets[idx][2] = readShort();
      spriteTargets[idx][0] = readByte();
      spriteTargets[idx][0] = (spriteTargets[idx][0] * 16) + readByte();
      spriteTargets[idx][1] = readByte();
      spriteTargets[idx][3] = 0;
      return;
    }
    // Force drawing to proceed
    context.running = true;
    // Check if target reached
    if (spritePositions[idx][1] == spriteTargets[idx][0]) {
      spriteFrames[idx] = spriteTargets[idx][2];
      resetSlotTarget();
      running = true;
      return;
    } else {
      // Walk south
      if (spritePositions[idx][1] < spriteTargets[idx][0]) {
        // Alternate walking frames
        if (spriteFrames[idx] == spriteTargets[idx][2] + 1) {
          spriteTargets[idx][3]++;
          if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 32769;
          }
        }
        else if (spriteFrames[idx] == spriteTargets[idx][2] + 32769) {
          spriteTargets[idx][3]++;
          if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 1;
          }
        }
        else {
          spriteTargets[idx][3] = 0;
          spriteFrames[idx] = spriteTargets[idx][2] + 1;
        }
        spritePositions[idx][1] += spriteTargets[idx][1];
        if (spritePositions[idx][1] >= spriteTargets[idx][0]) {
          spriteFrames[idx] = spriteTargets[idx][2];
          spritePositions[idx][1] = spriteTargets[idx][0];
          resetSlotTarget();
          running = true;
          return;
        }
      } else {
        // Walk north
        if (spritePositions[idx][1] > spriteTargets[idx][0]) {
          // Alternate walking frames
          if (spriteFrames[idx] == spriteTargets[idx][2] + 6) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 32774;
            }
          }
          else if (spriteFrames[idx] == spriteTargets[idx][2] + 32774) {
            spriteTargets[idx][3]++;
            if (spriteTargets[idx][3] >= (16 / spriteTargets[idx][1])) {
              spriteTargets[idx][3] = 0;
              spriteFrames[idx] = spriteTargets[idx][2] + 6;
            }
          }
          else {
            spriteTargets[idx][3] = 0;
            spriteFrames[idx] = spriteTargets[idx][2] + 6;
          }
          spritePositions[idx][1] -= spriteTargets[idx][1];
          if (spritePositions[idx][1] <= spriteTargets[idx][0]) {
            spriteFrames[idx] = spriteTargets[idx][2] + 5;
            spritePositions[idx][1] = spriteTargets[idx][0];
            resetSlotTarget();
            running = true;
            return;
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set player position (pixels)
  //-------------------------------------------------------------------------
  private void setPlayerPixel() {
    // The pixel position is tile*16 plus an offset. Then 8 is added across and 24 down, which
    // differs from setPlayerTile's 16 down.
    int col = (readByte() * 16) + readByte();
    int row = (readByte() * 16) + readByte();
    context.playerX = col + 8;
    context.playerY = row + 24;
  }

  //-------------------------------------------------------------------------
  // Reset all tables
  //-------------------------------------------------------------------------
  private void clearTables() {
    resetTables();
  }

  //-------------------------------------------------------------------------
  // Add map block without collision checking at pixel position
  //-------------------------------------------------------------------------
  private void addBlockAtPixel() {
    // Set position
    int x = readByte() * 16 + readByte();
    x += 8;
    int y = readByte() * 16 + readByte();
    y += 24;
    int baseFrame = readShort();
    if (baseFrame < 0) baseFrame = (baseFrame + 0x8000) | 0x8000;
    int shownFrame = readShort();
    if (shownFrame < 0) shownFrame = (shownFrame + 0x8000) | 0x8000;
    addBlockUnchecked(x, y, baseFrame, shownFrame, readShort());
  }

  //-------------------------------------------------------------------------
  // Two-way choice, jumps to the chosen address
  //-------------------------------------------------------------------------
  private void runMenuChoice() {
    // Phases: 0 reads both target addresses, 1 reveals the box, 2 moves the cursor between two
    // entries, and 3 hides the box and jumps.
    running = false;
    if (registers[0] == 0) {
      registers[0] = 1;
      // Address of first choice
      registers[1] = readShort();
      // Address of second choice
      registers[2] = readShort();
      // Reset cursor
      context.cursor2[0] = 0;
      if (!context.endFlag) {
        // ... prepare to reveal box in a few frames.
        context.endFlag = true;
        context.messageBoxStep = 0;
        registers[0] = 1;
      } else {
        registers[0] = 2;
      }
      // Force drawing to proceed
      context.running = true;
      return;
    }
    // Reveal box
    else if (registers[0] == 1) {
      context.messageBoxStep++;
      if (context.messageBoxStep >= 5) {
        registers[0]++;
      }
      context.running = true;
      return;
    }
    // Query keys
    else if (registers[0] == 2) {
      // Toggle cursor
      if (((context.keyState & 1) != 0) ||
      ((context.keyState & 2) != 0)) {
        // Either direction key toggles the cursor between 0 and 1.
        context.cursor2[0] = (context.cursor2[0] + 1) % 2;
        context.playEffect(0x02);
      }
      // Confirm
      else if ((context.keyState & 0x1010) != 0) {
        registers[0] = 3;
        context.playEffect(0x00);
      }
      // Force drawing to proceed
      context.running = true;
      return;
    }
    // Hide box
    else if (registers[0] == 3) {
      context.running = true;
      context.messageBoxStep--;
      if (context.messageBoxStep <= 0) {
        // The jump uses registers[1] or registers[2] as chosen by the cursor, and it must happen
        // before clearRegisters wipes them.
        pc = registers[1 + context.cursor2[0]];
        clearRegisters();
        context.messageBoxStep = 0;
        context.endFlag = false;
        // No face picture
        faceIndex = 255;
        // Clear text queue
        messageCount = 0;
        running = true;
        // Clear last loaded string
        currentText = "";
      }
    }
  }

  //-------------------------------------------------------------------------
  // Play the selected music
  //-------------------------------------------------------------------------
  private void playSound() {
    context.playMusic();
  }

  //-------------------------------------------------------------------------
  // Set player frame
  //-------------------------------------------------------------------------
  private void setPlayerFrame() {
    short m = readShort();
    if (m < 0) {
      // The frame is stored as an unsigned 16-bit value, so 0x8000 and above keep their high bit.
      // setSpriteFrame relies on this.
      context.playerFrame = (m + 0x8000);
      context.playerFrame |= 0x8000;
    } else {
      context.playerFrame = m;
    }
  }

  //-------------------------------------------------------------------------
  // Add panel with no frame
  //-------------------------------------------------------------------------
  private void addPanelNoFrame() {
    // A frame of 255 means no frame. The arguments are read in this order: column, row, type byte,
    // script short.
    addPanel(readByte() * 16, readByte() * 16, 255, readByte(), readShort());
  }

  //-------------------------------------------------------------------------
  // Set flags of current sprite
  //-------------------------------------------------------------------------
  private void setPriority() {
    spriteFlags[currentSprite] = readByte();
  }

  //-------------------------------------------------------------------------
  // Draw banner
  //-------------------------------------------------------------------------
  private void startBannerTransition() {
    byte t = readByte();
    context.resetTransition();
    context.setBannerRect(t);
    context.beginTransition();
  }

  //-------------------------------------------------------------------------
  // Begin closing
  //-------------------------------------------------------------------------
  private void endTransition() {
    context.beginClose();
  }

  //-------------------------------------------------------------------------
  // Set frame offset
  //-------------------------------------------------------------------------
  private void setBank() {
    context.setFrameOffset(readByte());
  }

  //-------------------------------------------------------------------------
  // Set the next of four unit slots in turn
  //-------------------------------------------------------------------------
  private void fillPartySlot() {
    // The four slots are filled one per call in turn. Slot 0 also sets the frame offset and slot 3
    // sets one more unit parameter, and after slot 3 the cycle goes back to 0.
    byte b = readByte();
    context.setPosition(context.cycleIndex, b);
    context.setUnitParam(b, 20, 0);
    if (context.cycleIndex == 0) context.setFrameOffset(b);
    else if (context.cycleIndex == 3) context.setUnitParam(b, 20, 1);
    context.cycleIndex++;
    if (context.cycleIndex >= 4) context.cycleIndex = 0;
  }

  //-------------------------------------------------------------------------
  // Give one of an item
  //-------------------------------------------------------------------------
  private void giveItem() {
    context.addItem(readByte(), 1);
  }

  //-------------------------------------------------------------------------
  // Set frame of current panel
  //-------------------------------------------------------------------------
  private void setPanelFrame() {
    // This writes to the panel at panelIndex, and panelIndex is not set anywhere in this class.
    short m = readShort();
    // Keep high bit if negative
    if (m < 0) {
      panelFrames[panelIndex] = (m + 0x8000);
      panelFrames[panelIndex] |= 0x8000;
    } else panelFrames[panelIndex] = m;
    // Force drawing to proceed
    context.running = true;
    context.battleFlag = true;
  }

  //-------------------------------------------------------------------------
  // Add panel data to context table
  //-------------------------------------------------------------------------
  private void addPanelEntry() {
    addPanel(readByte() * 16, readByte() * 16, readShort(), readByte(), readShort());
  }

  //-------------------------------------------------------------------------
  // Shake x only and start the vibrator
  //-------------------------------------------------------------------------
  private void startShakeX() {
    context.shakeMode = 2;
    context.startVibration(0xffff);
  }

  //-------------------------------------------------------------------------
  // Set value range and start stepping towards the targets in 5 steps
  //-------------------------------------------------------------------------
  private void startLineEffect() {
    context.actionArray[0] = readShort();
    context.actionArray[1] = readShort();
    context.actionArray[2] = context.actionArray[0];
    context.actionArray[3] = context.actionArray[1];
    context.moveParams[0] = readShort();
    context.moveParams[1] = readShort();
    // The step is one fifth of the distance, using integer division. For example, going from 10 to
    // 110 gives a step of 20. A distance of 4 or less gives a step of 0.
    context.moveParams[2] = (context.moveParams[0] - context.actionArray[0]) / 5;
    context.moveParams[3] = (context.moveParams[1] - context.actionArray[1]) / 5;
    context.moveParams[4] = 0;
    context.effectType = 1;
    context.playEffect(0x0a);
  }

  //-------------------------------------------------------------------------
  // Run a size effect on the current sprite
  //-------------------------------------------------------------------------
  private void runSizeEffect() {
    int sprite = currentSprite;
    context.running = true;
    context.battleFlag = true;
    running = false;
    // Phases are kept in slot 0: 0xffff means start, 1 means resize, 2 means an 8-frame hold. Slot
    // 1 holds the current size, slot 3 the limit, and slot 2 the effect type.
    if (spriteTargets[sprite][0] == 0xffff) {
      // Skip the effect if the sprite has no frame
      if (spriteFrames[sprite] == 0xff) {
        readByte();
        context.clearEffect();
        resetSlotTarget();
        running = true;
        return;
      }
      // Start from the size of the current frame
      spriteTargets[sprite][0] = 1;
      spriteTargets[sprite][1] = context.getImageHeight(spriteFrames[sprite]);
      spriteTargets[sprite][3] = context.getImageWidth(spriteFrames[sprite]);
      // Bit 0x10000 marks the frame as being under the effect. It is cleared when the effect ends,
      // or the frame is removed entirely.
      spriteFrames[sprite] |= 0x10000;
      // Read effect type
      byte fx = readByte();
      context.setEffectType(fx);
      // Effects 2, 3 and 5 grow from 0 up to the height. Effects 6 and 8 start at 0, and 7 and 9
      // start from the width.
      if (fx == 0x02 || fx == 0x03 || fx == 0x05) {
        spriteTargets[sprite][3] = spriteTargets[sprite][1];
        spriteTargets[sprite][1] = 0;
      } else if (fx == 0x06 || fx == 0x07 || fx == 0x08 || fx == 0x09) {
        if (fx == 0x06 || fx == 0x08) spriteTargets[sprite][1] = 0;
        else spriteTargets[sprite][1] = spriteTargets[sprite][3];
      }
      spriteTargets[sprite][2] = fx;
      return;
    }
    // Change size until the limit is reached
    else if (spriteTargets[sprite][0] == 1) {
      // Shrink by 2
      if (spriteTargets[sprite][2] == 0x01 || spriteTargets[sprite][2] == 0x07 || spriteTargets[sprite][2] == 0x09) {
        spriteTargets[sprite][1] -= 2;
        if (spriteTargets[sprite][1] <= 0) {
          spriteTargets[sprite][0] = 2;
          spriteTargets[sprite][1] = 0;
          spriteTargets[sprite][3] = 0;
          return;
        }
      }
      // Grow by 2
      else if (spriteTargets[sprite][2] == 0x02 || spriteTargets[sprite][2] == 0x06 || spriteTargets[sprite][2] == 0x08) {
        spriteTargets[sprite][1] += 2;
        if (spriteTargets[sprite][1] >= spriteTargets[sprite][3]) {
          spriteTargets[sprite][0] = 2;
          spriteTargets[sprite][1] = spriteTargets[sprite][3];
          spriteTargets[sprite][3] = 0;
          return;
        }
      }
      // Grow by 1
      else if (spriteTargets[sprite][2] == 0x03) {
        spriteTargets[sprite][1] += 1;
        if (spriteTargets[sprite][1] >= spriteTargets[sprite][3]) {
          spriteTargets[sprite][0] = 2;
          spriteTargets[sprite][1] = spriteTargets[sprite][3];
          spriteTargets[sprite][3] = 0;
          return;
        }
      }
      // Shrink by 1
      else if (spriteTargets[sprite][2] == 0x04) {
        spriteTargets[sprite][1] -= 1;
        if (spriteTargets[sprite][1] <= 0) {
          spriteTargets[sprite][0] = 2;
          spriteTargets[sprite][1] = 0;
          spriteTargets[sprite][3] = 0;
          return;
        }
      }
      // Grow by 1
      else if (spriteTargets[sprite][2] == 0x05) {
        spriteTargets[sprite][1] += 1;
        if (spriteTargets[sprite][1] >= spriteTargets[sprite][3]) {
          spriteTargets[sprite][0] = 2;
          spriteTargets[sprite][1] = spriteTargets[sprite][3];
          spriteTargets[sprite][3] = 0;
          return;
        }
      }
      // No effect
      else if (spriteTargets[sprite][2] == 0x00) {
        if (context.stage == 6) spriteFrames[sprite] &= ~0x10000;
        else spriteFrames[sprite] = 0xff;
        resetSlotTarget();
        running = true;
        return;
      }
    // Wait 8 frames then finish the effect
    } else if (spriteTargets[sprite][0] == 2) {
      spriteTargets[sprite][3]++;
      if (spriteTargets[sprite][3] >= 8) {
        // After the hold, effects 1, 3, 6 and 8 remove the frame. Effects 2, 4, 5, 7 and 9 keep it
        // and drop the effect bit.
        if (spriteTargets[sprite][2] == 1 || spriteTargets[sprite][2] == 3 || spriteTargets[sprite][2] == 6 || spriteTargets[sprite][2] == 8) {
          spriteFrames[sprite] = 0xff;
        } else if (spriteTargets[sprite][2] == 2 || spriteTargets[sprite][2] == 4 || spriteTargets[sprite][2] == 5 || spriteTargets[sprite][2] == 7 || spriteTargets[sprite][2] == 9) {
          spriteFrames[sprite] &= ~0x10000;
        }
        // Clear effect
        context.clearEffect();
        resetSlotTarget();
        running = true;
      }
    }
  }

  //-------------------------------------------------------------------------
  // Set transition rectangle at a tile
  //-------------------------------------------------------------------------
  private void startTileTransition() {
    byte b1 = readByte();
    byte b2 = readByte();
    context.resetTransition();
    context.setSpriteRect(b1, b2);
    context.beginTransition();
  }

  //-------------------------------------------------------------------------
  // Interpolate sprite position
  //-------------------------------------------------------------------------
  private void interpolateSprite() {
    int sprite = currentSprite;
    context.running = true;
    context.battleFlag = true;
    running = false;
    // Read target and number of steps
    if (spriteTargets[sprite][0] == 0xffff) {
      // The target is given as tile*16 plus an offset, followed by a step count.
      spriteTargets[sprite][0] = 1;
      int x = (readByte() * 16) + readByte();
      int y = (readByte() * 16) + readByte();
      byte steps = readByte();
      spriteTargets[sprite][1] = x;
      spriteTargets[sprite][2] = y;
      spriteTargets[sprite][3] = steps;
      return;
    }
    // Move sprite one step towards the target
    else if (spriteTargets[sprite][0] == 1) {
      // Each step covers the remaining distance divided by the steps left, and the last step snaps
      // to the target. For example, going from 0 to 100 in 4 steps moves 25 each time.
      int dx = (spriteTargets[sprite][1] - spritePositions[sprite][0]) / spriteTargets[sprite][3];
      int dy = (spriteTargets[sprite][2] - spritePositions[sprite][1]) / spriteTargets[sprite][3];
      spriteTargets[sprite][3]--;
      spritePositions[sprite][0] += dx;
      spritePositions[sprite][1] += dy;
      if (spriteTargets[sprite][3] <= 0) {
        spritePositions[sprite][0] = spriteTargets[sprite][1];
        spritePositions[sprite][1] = spriteTargets[sprite][2];
        resetSlotTarget();
        running = true;
        return;
      }
    }
  }

  //-------------------------------------------------------------------------
  // Start the vibrator
  //-------------------------------------------------------------------------
  private void beginVibration() {
    context.startVibration(0xffff);
  }

  //-------------------------------------------------------------------------
  // Stop the vibrator
  //-------------------------------------------------------------------------
  private void endVibration() {
    context.stopVibration();
  }

  //-------------------------------------------------------------------------
  // Set value range in mode 2
  //-------------------------------------------------------------------------
  private void startCircleEffect() {
    // Mode 2 takes two values and resets the third to 0.
    context.clearGrenades();
    context.effectType = 2;
    context.actionArray[0] = readShort();
    context.actionArray[1] = readShort();
    context.actionArray[2] = 0;
  }
  
  //-------------------------------------------------------------------------
  // Clear value range
  //-------------------------------------------------------------------------
  private void stopLineOrCircleEffect() {
    context.clearGrenades();
    context.effectType = 0;
    context.actionArray[2] = 0;
    context.actionArray[1] = 0;
    context.actionArray[0] = 0;
  }
  
  //-------------------------------------------------------------------------
  // Shake both axes and start the vibrator
  //-------------------------------------------------------------------------
  private void startShake() {
    context.shakeMode = 1;
    context.startVibration(0xffff);
  }
  
  //-------------------------------------------------------------------------
  // Stop shaking and the vibrator
  //-------------------------------------------------------------------------
  private void stopShake() {
    context.shakeMode = 0;
    context.shakeX = context.shakeY = 0;
    context.stopVibration();
  }
  
  //-------------------------------------------------------------------------
  // Set the skip target address
  //-------------------------------------------------------------------------
  private void setSkipTarget() {
    skipTarget = readShort();
  }
  
  //-------------------------------------------------------------------------
  // Reset the four unit slots
  //-------------------------------------------------------------------------
  private void clearPartySlots() {
    context.cycleIndex = 0;
    for (int i = 0; i < 4; i++) {
      context.setPosition(i, 0xff);
      context.setUnitParam(i, 20, 2);
    }
  }
  
  //-------------------------------------------------------------------------
  // Clear text queue after a key press
  //-------------------------------------------------------------------------
  private void clearMessages() {
    running = false;
    if (registers[0] == 0) {
      // Query keys
      context.running = true;
      if ((context.keyState & 0x1010) != 0) {
        registers[0] = 1;
        return;
      }
    }
    else if (registers[0] == 1) {
      // Clear text queue
      for (int i = 0; i < 24; i++) {
        messages[i] = "";
        messageCount = 0;
        messageYs[i] = 0;
      }
      // End block
      clearRegisters();
      messageCount = 0;
      running = true;
    }
  }
  
  //-------------------------------------------------------------------------
  // Set frames of the selected block
  //-------------------------------------------------------------------------
  private void setBlockFrames() {
    // The frames go to the block at blockIndex, which this class never changes from its default of
    // 0.
    int baseFrame=readShort();
    if (baseFrame < 0) baseFrame = (baseFrame + 0x8000) | 0x8000;
    int shownFrame=readShort();
    if (shownFrame < 0) shownFrame = (shownFrame + 0x8000) | 0x8000;
    blockFrames[blockIndex][0] = baseFrame;
    blockFrames[blockIndex][1] = shownFrame;
  }
  
  //-------------------------------------------------------------------------
  // Move sprite horizontally to a pixel position
  //-------------------------------------------------------------------------
  private void moveAlongX() {
    running = false;
    context.running = true;
    context.battleFlag = true;
    // Read target and speed
    if (spriteTargets[currentSprite][0] == 0xffff) {
      // The target is tile*16 plus an offset, followed by the speed. The rest matches slideSprite.
      spriteTargets[currentSprite][0] = readByte();
      spriteTargets[currentSprite][0] *= 16;
      spriteTargets[currentSprite][0] += readByte();
      spriteTargets[currentSprite][1] = readByte();
      return;
    }
    else {
      context.running = true;
      // Test if target reached
      if (spritePositions[currentSprite][0] == spriteTargets[currentSprite][0]) {
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Move sprite to the right
        if (spritePositions[currentSprite][0] < spriteTargets[currentSprite][0]) {
          spritePositions[currentSprite][0] += spriteTargets[currentSprite][1];
          if (spritePositions[currentSprite][0] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][0] = spriteTargets[currentSprite][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Move sprite to the left
          if (spritePositions[currentSprite][0] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][0] -= spriteTargets[currentSprite][1];
            if (spritePositions[currentSprite][0] < spriteTargets[currentSprite][0]) {
              spritePositions[currentSprite][0] = spriteTargets[currentSprite][0];
              resetSlotTarget();
              running = true;
            }
          }
        }
      }
    }
  }
    
  //-------------------------------------------------------------------------
  // Move sprite vertically to a pixel position
  //-------------------------------------------------------------------------
  private void moveAlongY() {
    running = false;
    context.running = true;
    context.battleFlag = true;
    // Read target and speed
    if (spriteTargets[currentSprite][0] == 0xffff) {
      // The target is tile*16 plus an offset, followed by the speed. The rest matches
      // slideSpriteY.
      spriteTargets[currentSprite][0] = readByte();
      spriteTargets[currentSprite][0] *= 16;
      spriteTargets[currentSprite][0] += readByte();
      spriteTargets[currentSprite][1] = readByte();
      return;
    }
    else {
      context.running = true;
      // Test if target reached
      if (spritePositions[currentSprite][1] == spriteTargets[currentSprite][0]) {
        resetSlotTarget();
        running = true;
        return;
      } else {
        // Move sprite down
        if (spritePositions[currentSprite][1] < spriteTargets[currentSprite][0]) {
          spritePositions[currentSprite][1] += spriteTargets[currentSprite][1];
          if (spritePositions[currentSprite][1] >= spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][1] = spriteTargets[currentSprite][0];
            resetSlotTarget();
            running = true;
            return;
          }
        } else {
          // Move sprite up
          if (spritePositions[currentSprite][1] > spriteTargets[currentSprite][0]) {
            spritePositions[currentSprite][1] -= spriteTargets[currentSprite][1];
            if (spritePositions[currentSprite][1] <= spriteTargets[currentSprite][0]) {
              spritePositions[currentSprite][1] = spriteTargets[currentSprite][0];
              resetSlotTarget();
              running = true;
            }
          }
        }
      }
    }
  }
  
  //-------------------------------------------------------------------------
  // Start effect
  //-------------------------------------------------------------------------
  private void playSoundEffect() {
    context.playEffect(readByte());
  }
  
  //-------------------------------------------------------------------------
  // Select slot and make sure playback runs
  //-------------------------------------------------------------------------
  private void switchMusic() {
    byte slot = readByte();
    // Switch slot
    if (!context.isMusic(slot)) {
      context.stopAllSound();
      context.setMusic(slot);
    }
    if (!context.isMusicPlaying()) {
      context.playMusic();
    }
  }
  
  //-------------------------------------------------------------------------
  // Stop all sound
  //-------------------------------------------------------------------------
  private void stopAllAudio() {
    context.stopAllSound();
  }
  
  //-------------------------------------------------------------------------
  // Stop sound effect
  //-------------------------------------------------------------------------
  private void stopSoundEffect() {
    context.stopSound();
  }
  
  //-------------------------------------------------------------------------
  // Stop background music
  //-------------------------------------------------------------------------
  private void stopMusic() {
    context.stopBgm();
  }
  
  //-------------------------------------------------------------------------
  // Save the four unit slots
  //-------------------------------------------------------------------------
  private void saveStates() {
    for (int i = 0; i < 4; i++) {
      // These pairs are written back by restoreStates (opcode 5e), and slot 0 also restores the
      // frame offset.
      context.savedSlots[i][0] = context.getPosition(i);
      context.savedSlots[i][1] = context.getUnitParam(i, 20);
    }
  }
  
  //-------------------------------------------------------------------------
  // Restore the four unit slots
  //-------------------------------------------------------------------------
  private void restoreStates() {
    for (int i = 0; i < 4; i++) {
      context.setPosition(i, context.savedSlots[i][0]);
      context.setUnitParam(i, 20, context.savedSlots[i][1]);
    }
    context.setFrameOffset(context.savedSlots[0][0]);
  }
  
  //-------------------------------------------------------------------------
  // Wait for flag, then for a key, then hide the box
  //-------------------------------------------------------------------------
  private void waitOnFlag() {
    running = false;
    // Phases: 0 reads the flag and skips ahead if it is already set, 1 waits for it, 2 waits for a
    // confirm key, and 3 hides the box.
    if (registers[0] == 0) {
      // Read flag and skip waiting if already set
      byte test_flag = readByte();
      registers[1] = test_flag;
      context.running = true;
      // The flag index is a signed byte, so it must be within 0 to 79.
      if (flags[test_flag] != 0) {
        registers[0] = 2;
        return;
      }
      else {
        registers[0] = 1;
      }
    }
    // Wait until flag is set
    else if (registers[0] == 1) {
      context.running = true;
      if (flags[registers[1]] != 0) {
        registers[0] = 2;
        return;
      }
    }
    // Query keys
    else if (registers[0] == 2) {
      context.running = true;
      if ((context.keyState & 0x1010) != 0) {
        registers[0] = 3;
        return;
      }
    }
    // Hide box
    else if (registers[0] == 3) {
      context.running = true;
      context.messageBoxStep--;
      if (context.messageBoxStep <= 0) {
        clearRegisters();
        context.messageBoxStep = 0;
        context.endFlag = false;
        // No face picture
        faceIndex = 255;
        // Clear text queue
        messageCount = 0;
        running = true;
        // Clear last loaded string
        currentText = "";
      }
    }
  }
  
  //-------------------------------------------------------------------------
  // Load scene image bank
  //-------------------------------------------------------------------------
  private void loadSceneImages() {
    byte b = readByte();
    // The same handler serves both opcodes. The opcode alone picks between a bank and a bank
    // stacked on the last one.
    if (opcode == 0x60) context.loadPartialImages(b);
    else if (opcode == 0x70) context.loadStackedImages(b);
  }
  
  //-------------------------------------------------------------------------
  // Add recorded coordinates
  //-------------------------------------------------------------------------
  private void addRecordEntry() {
    addRecord(readByte() * 16, readByte() * 16, readByte());
  }
  
  //-------------------------------------------------------------------------
  // Add panel with state
  //-------------------------------------------------------------------------
  private void addPanelWithState() {
    addPanel(readByte() * 16, readByte() * 16, readShort(), readByte(), readShort());
    // panelCount - 1 is the panel just added. If the table was full, this overwrites the state of
    // the last panel.
    panelStates[panelCount -1] = readByte();
  }
  
  //------------------------------------------------------------------------------------
  // Fill the code table with a screen position
  //------------------------------------------------------------------------------------
  private void setScrollOffset() {
    // The position is tile*16 plus an offset, shifted by -4 across and +8 down, and made relative
    // to the camera. All 10 entries get the same point.
    int col = (readByte() * 16) + readByte();
    col -= 4;
    int screenX = col - context.cameraX;
    int row = (readByte() * 16) + readByte();
    row += 8;
    int screenY = row - context.cameraY;
    for (int i = 0; i < 10; i++) {
      context.codeTable[i][0] = screenX;
      context.codeTable[i][1] = screenY;
    }
    context.codeFrame = 1;
  }
  
  //------------
  // Add trigger area entry
  //------------
  private void addAreaEntry() {
    // The arguments are read in this order: column and row in tiles, width and height in tiles, a
    // flag byte (-1: always) and the script address.
    addArea(readByte() * 16, readByte() * 16, readByte(), readByte(), readByte(), readShort());
  }
    
  //-------------------------------------------------------------------------
  // Wait for flag, then continue (#69) or hide the box (#68)
  //-------------------------------------------------------------------------
  private void waitFlagThenContinue() {
    running = false;
    // This works like waitOnFlag but with no key phase. Opcode 69 resumes as soon as the flag is
    // set. Opcode 68 first hides the box.
    if (registers[0] == 0) {
      // Read flag and skip waiting if already set
      byte test_flag = readByte();
      registers[1] = test_flag;
      context.running = true;
      if (flags[test_flag] != 0) {
        registers[0] = 2;
        return;
      }
      else {
        registers[0] = 1;
      }
    }
    // Wait until flag is set
    else if (registers[0] == 1) {
      context.running = true;
      if (flags[registers[1]] != 0) {
        registers[0] = 2;
        return;
      }
    }
    else if (registers[0] == 2) {
      context.running = true;
      if (opcode == 0x69) {
        clearRegisters();
        // Clear text queue
        messageCount = 0;
        running = true;
        return;
      }
      // Hide box
      context.messageBoxStep--;
      if (context.messageBoxStep <= 0) {
        clearRegisters();
        context.messageBoxStep = 0;
        context.endFlag = false;
        // No face picture
        faceIndex = 255;
        // Clear text queue
        messageCount = 0;
        running = true;
        // Clear last loaded string
        currentText = "";
      }
    }
  }
    
  //-------------------------------------------------------------------------
  // Add panel with no frame at pixel position
  //-------------------------------------------------------------------------
  private void addPanelFromStream() {
    // The panel is placed at a pixel position of tile*16 plus an offset, with frame 255 meaning no
    // frame.
    addPanel(readByte() * 16 + readByte(), readByte() * 16 + readByte(), 255, readByte(), readShort());
  }
  
  //-------------------------------------------------------------------------
  // Set frame of current sprite relative to the character base
  // (0xff: standing frame matching context.playerFrame)
  //-------------------------------------------------------------------------
  private void setSpriteFrame() {
    int m = readShort();
    // 0xff picks a standing frame from the player's frame. Frames 0 and 1 and 0x8001 give 0, frames
    // 2 to 4 give 2, frames 5 and 6 and 0x8006 give 5, and 0x8002 to 0x8004 give 0x8002. Any other frame is
    // used as it is.
    if (m == 0xff) {
      m = context.playerFrame;
      if (m == 0x8001 || m == 1 || m == 0) m = 0;
      else if (m == 4 || m == 3 || m == 2) m = 2;
      else if (m == 0x8006 || m == 6 || m == 5) m = 5;
      else if (m == 0x8004 || m == 0x8003 || m == 0x8002) m = 0x8002;
    }
    // The frame is relative to stageId. For example, base 14 with a value of 2 gives frame
    // 16.
    m += (context.stageId);
    // Keep flip bit if negative
    if (m < 0) {
      spriteFrames[currentSprite] = (m + 0x8000);
      spriteFrames[currentSprite] |= 0x8000;
    } else spriteFrames[currentSprite] = m;
    // Force drawing to proceed
    context.running = true;
    context.battleFlag = true;
  }
    
}
