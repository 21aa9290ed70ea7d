import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.opt.ui.j3d.Texture;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public class GameCanvas extends Canvas
  implements Runnable, MediaListener {

  public static CacheLauncherApp gameController = null;
  public static ScriptInterpreter state = null;

  public int ether;
  public int cursorIndex;
  public boolean running;
  public boolean drawFlag;
  public boolean battleFlag;
  public boolean soundOn;
  public boolean dirty;
  public boolean partyHealed;
  public long elapsedTicks;
  public long elapsedTime;
  public int op_demo;
  public int stage;
  public Image[] boostImages;
  public int[] downloadState;
  public byte[] rawData;
  public String messageText;
  public String titleText;
  public int loadCount;
  public Image[] actionImages;
  public int[] actionArray;
  public int[] moveParams;
  public int effectType;
  public int[][] codePositions;
  public int codeFrame; //0 = code animation off, otherwise its current frame
  public boolean[] readFlags;
  public Image[] armorImages;
  public int[] map4;
  public int[] paramTable;
  public int[] battleState;
  public String[] messages;
  public boolean[] stateFlags;
  public int escapeCount;
  public Texture bgTexture;
  public int cameraX; //camera x
  public int cameraY; //camera y
  public int cursorEx;
  public int curStageEx;
  public int currentRoom;
  public int stageId;
  public Image[] formationImages;
  public int subState;
  public int[][] grenadeTable;
  public MediaSound[] soundEffects;
  public MediaSound[] sounds;
  public int saveSlot;
  public int[][][] nextChapterData;
  public int[][][] burningData;
  public int[][][] networkConfig;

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
    byte byte0 = 32;
    byte byte1 = 32;
    int i = byte0 / 8;
    int j = byte1 / 8;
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
    java.lang.String s = (new StringBuffer()).append(CacheLauncherApp.sourceUrl).append(CacheLauncherApp.extraData).append("xenosagapp").append(4).append("_").append(CacheLauncherApp.name).append("_0").append(chunk).append(".dat").append("?uid=NULLGWDOCOMO").toString();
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
        int readCount = h.getResponseCode();
        if ( readCount < 200 || 300 <= readCount )
          throw new Exception((new StringBuffer()).append("response error:").append(readCount).toString());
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
        } catch ( java.lang.Exception exception ) {
          ret = 4;
        }
      } catch ( java.lang.Exception exception ) {
        ret = 6;
      }
    } catch ( java.lang.Exception exception ) {
      ret = 7;
    } finally {
      if ( h != null ) {
        try { h.close(); } catch ( java.lang.Exception exception ) { }
      }
    }
    // The scratchpad is written only after a full, correctly sized body was read; a failed write
    // returns -1 rather than one of the download codes.
    if ( ret == 0 ) {
      try {
        OutputStream outputstream = Connector.openOutputStream((new StringBuffer()).append("scratchpad:///0;pos=").append(sp).toString());
        outputstream.write(abyte0, 0, abyte0.length);
        outputstream.close();
      } catch ( java.lang.Exception exception1 ) {
        return -1;
      }
    }
    return ret;
  }

  public void runStateMachine() {
    switch ( getEnemyCheck() ) {
    case 0:
      map4();
      resetReadFlags();
      dirty = true;
      setHpEpFull(1);
      running = true;
      break;
    case 1:
      if ( isDownloadComplete() ) {
        running = true;
        battleState[3] = 0;
        battleState[4] = 229;
        battleState[5] = 0;
        setHpEpFull(9);
      } else {
        running = true;
        battleState[0] = 0;
        battleState[1] = readScratchInt(16); //chunks already downloaded
        battleState[2] = 4; //chunks in total
        setEnemyCheck(2);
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
          op_demo(4);
          setHpEpFull(4);
        } else {
          op_demo(8);
          setHpEpFull(3);
        }
      }
      if ( battleState[0] == 2 ) {
        map4();
        battleState[3] = 0;
        battleState[4] = 229;
        battleState[5] = 0;
        setHpEpFull(9);
      }
      running = true;
      break;
    case 3:
      if ( readFlags[1] ) {
        resetReadFlags();
        op_demo(4);
        setEnemyCheck(2);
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
        // Group 3 builds its texture from loadResource(0) and never reads rawData, so the buffer
        // from group 2 is left as it is.
        if ( battleState[5] != 3 ) {
          rawData = null;
          System.gc();
        }
        if ( battleState[5] == 0 ) {
          rawData = loadResource(36);
          battleState[2] = 99;
        } else if ( battleState[5] == 1 ) {
          rawData = loadResource(9);
          battleState[2] = 28;
        } else if ( battleState[5] == 2 ) {
          rawData = loadResource(1);
          battleState[2] = 64;
        } else if ( battleState[5] == 3 )
          battleState[2] = 1;
        else if ( battleState[5] == 4 ) {
          rawData = loadResource(54);
          battleState[2] = 17;
        } else if ( battleState[5] == 5 ) {
          rawData = loadResource(55);
          battleState[2] = 6;
        } else {
          // Groups 6 to 19 each hold one sound effect read from resources 40 to 53; group 6 uses
          // 40 and group 19 uses 53.
          rawData = loadResource(40 + battleState[5] - 6);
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
          bgTexture = new Texture(loadResource(0), false);
        } else if ( battleState[5] == 4 ) {
          byte abyte0[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte0, 0, ai[1]);
          try {
            sounds[j] = loadSound(rawData, l, j1);
          } catch ( java.lang.Exception exception1 ) { }
        } else if ( battleState[5] == 5 ) {
          byte abyte1[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte1, 0, ai[1]);
          try {
            sounds[j + 17] = loadSound(rawData, l, j1);
          } catch ( java.lang.Exception exception3 ) { }
        } else {
          byte abyte2[] = new byte[ai[1]];
          System.arraycopy(rawData, ai[0], abyte2, 0, ai[1]);
          try {
            soundEffects[battleState[5] - 6] = loadSound(rawData, l, j1);
          } catch ( java.lang.Exception exception5 ) { }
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
            setHpEpFull(10);
          }
        }
      }

      break;
    case 10:
      // op_demo receives CacheLauncherApp.limit here, so the field always holds that value on
      // entering state 11.
      op_demo = CacheLauncherApp.limit;
      map4();
      setHpEpFull(11);
      break;
    case 11:
      dirty = false;
      setMenuIndex(12);
      break;
    }
  }

  public void drawPlayer(Graphics g) {
    int k = cursorEx - cameraX;
    int l = curStageEx - cameraY;
    // The player is drawn only within the visible window, with a 16-pixel margin on the left for
    // the sprite's 8-pixel offset.
    if ( -16 < k && k < 272 && 0 < l && l < 276 ) {
      if ( (currentRoom & 0x8000) != 0 ) { //bit 15 set: draw through drawImageRegion
        // Bit 15 is masked off before it is added to stageId, so the flag never changes the image
        // index.
        int i1 = stageId + (currentRoom & ~0x8000);
        drawImageRegion(g, formationImages[i1], 0, 0, 16, 24, 1, k - 8, l - 24, 0);
      } else {
        int j1 = stageId + currentRoom;
        drawImageAligned(g, formationImages[j1], k - 8, l - 24, 0);
      }
    }
  }

  public void drawMapObjects(Graphics g, boolean flag) {
    int i = cursorEx - cameraX;
    int j = curStageEx - cameraY;
    for ( int k = 0; k < state.blockCount; k++ ) {
      boolean flag1 = false;
      int l = state.blocks[k][0] - cameraX;
      int i1 = state.blocks[k][1] - cameraY;
      // Links of 65534 in column 0 or 65535 in column 1 mark blocks that are skipped; off-screen
      // blocks are skipped as well.
      if ( state.blockLinks[k][0] == 65534 || state.blockLinks[k][1] == 65535 || -16 >= l || l >= 272 || 0 >= i1 || i1 >= 296 )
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
        if ( (state.blockLinks[k][1] & 0x8000) != 0 ) {
          int j1 = state.blockLinks[k][1] & ~0x8000;
          int k1 = formationImages[j1].getWidth();
          int l1 = formationImages[j1].getHeight();
          drawImageRegion(g, formationImages[j1], 0, 0, k1, l1, 1, l - 8, i1 - 24, 0);
        } else {
          drawImageAligned(g, formationImages[state.blockLinks[k][1]], l - 8, i1 - 24, 0);
        }
      }
    }
  }
}
