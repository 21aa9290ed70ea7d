import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.util.JarInflater;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;

public class GameCanvas extends Canvas implements Runnable, MediaListener {
  public static ScriptInterpreter state = null;
  // Set when the last scratchpad byte write failed.
  public static boolean writeFailed = false;
  public int ether;
  public int cursorIndex;
  public boolean running;
  public boolean busy;
  public boolean dirty;
  public boolean hasCardKey;
  public boolean partyHealed;
  public Random random;
  public Font defaultFont;
  public int clawCount;
  public int[] epBoosts;
  public long elapsedTicks;
  public int stage;
  public Image[] boostImages;
  public int extraFlag;
  public int spriteFlag;
  public int transferCount;
  public String textureName;
  public int savedStage;
  public int backupW;
  public int backupF;
  public int backupC;
  public int backupN;
  public int[][] codeTable;
  public int bolteLevel;
  public int fullRecoverFlag;
  public boolean[] boolFlags;
  public int cardKey;
  public int[] frameGuard;
  public String[] labels;
  public int parseCount;
  public int[] colorTable;
  public int[][] bannerTable;
  public int cameraX;
  public int cameraY;
  public int cursor;
  public int targetY;
  public int currentRoom;
  public int currentTime;
  public int stageId;
  public int saveCount;
  public Image[] formationImages;
  public MediaSound[] sounds;
  public int paramIndex;
  public int quick;
  public PrimitiveArray primitiveArray;
  public int currentApp;
  public int[][] heatBlowTable;
  public int[][][] burningData;
  public String[] houseNames;
  public String[] bgmNames;
  public String[][][] archiveNames;
  public int[][][] systemData;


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
    writeIntBigEndian(data, offset, this.currentRoom);
    offset += 4;
    writeIntBigEndian(data, offset, this.stageId);
    offset += 4;
    writeIntBigEndian(data, offset, this.cursor);
    offset += 4;
    writeIntBigEndian(data, offset, this.targetY);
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
    writeIntBigEndian(data, offset, this.backupW);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupF);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupC);
    offset += 4;
    writeIntBigEndian(data, offset, this.backupN);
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
        this.setPosition(member, readIntBigEndian(data, offset));
        offset += 4;
      }

      for(int member = 0; member < 4; ++member) {
        for(int param = 0; param < 26; ++param) {
          this.setUnitParam(member, param, readIntBigEndian(data, offset));
          offset += 4;
        }
      }

      this.stage = readIntBigEndian(data, offset);
      offset += 4;
      this.cameraX = readIntBigEndian(data, offset);
      offset += 4;
      this.cameraY = readIntBigEndian(data, offset);
      offset += 4;
      this.currentRoom = readIntBigEndian(data, offset);
      offset += 4;
      this.stageId = readIntBigEndian(data, offset);
      offset += 4;
      this.cursor = readIntBigEndian(data, offset);
      offset += 4;
      this.targetY = readIntBigEndian(data, offset);
      offset += 4;

      for(int row = 0; row < 66; ++row) {
        for(int column = 0; column < 2; ++column) {
          this.bannerTable[row][column] = readIntBigEndian(data, offset);
          offset += 4;
        }
      }

      for(int flag = 0; flag < 80; ++flag) {
        state.flags[flag] = readIntBigEndian(data, offset);
        offset += 4;
      }

      this.savedStage = readIntBigEndian(data, offset);
      offset += 4;
      this.backupW = readIntBigEndian(data, offset);
      offset += 4;
      this.backupF = readIntBigEndian(data, offset);
      offset += 4;
      this.backupC = readIntBigEndian(data, offset);
      offset += 4;
      this.backupN = readIntBigEndian(data, offset);
      offset += 4;
      // In stage 7, a saved position on one of three spots is moved up by 9.
      if (this.stage == 7 && state.flags[27] != 1) {
        int x = this.cursor;
        int y = this.targetY;
        if (376 - 8 <= x && x <= 376 + 8 && 560 - 8 <= y && y <= 560 + 8) {
          this.targetY = 551;
        }

        if (360 - 8 <= x && x <= 360 + 8 && 576 - 8 <= y && y <= 576 + 8) {
          this.targetY = 567;
        }

        if (392 - 8 <= x && x <= 392 + 8 && 576 - 8 <= y && y <= 576 + 8) {
          this.targetY = 567;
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
      ByteArrayOutputStream out = new ByteArrayOutputStream(10240);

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
   * Bytes 20..43 hold the party block. The int at offset 20 inside it is spriteFlag, which
   * saveParty always sets to 1. After one save, later runs take the load path.
   */
  protected void restoreProgress() {
    if (readIntBigEndian(this.readScratchBytes(20, 24), 20) == 1) {
      this.loadParty();
      this.handleKeyState();
    } else {
      this.saveParty();
      this.sendSaveData();
    }

  }

  /**
   * Order must match buildPartyBytes: 4 EP boosts, then extraFlag, then spriteFlag, 24 bytes in
   * all.
   */
  protected void loadParty() {
    int offset = 0;
    byte[] data = this.readScratchBytes(20, 24);

    for(int i = 0; i < 4; ++i) {
      this.epBoosts[i] = readIntBigEndian(data, offset);
      offset += 4;
    }

    this.extraFlag = readIntBigEndian(data, offset);
    offset += 4;
    this.spriteFlag = readIntBigEndian(data, offset);
    offset += 4;
  }

  /**
   * spriteFlag is set before building the bytes so that the stored block marks the party as saved
   * for restoreProgress.
   */
  protected void saveParty() {
    Object buffer = null;
    this.spriteFlag = 1;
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
      writeIntBigEndian(data, offset, this.epBoosts[i]);
      offset += 4;
    }

    writeIntBigEndian(data, offset, this.extraFlag);
    offset += 4;
    writeIntBigEndian(data, offset, this.spriteFlag);
    offset += 4;
    return data;
  }

  public void backupState() {
    this.savedStage = this.stage;
    this.backupW = this.cameraX;
    this.backupF = this.cameraY;
    this.backupC = this.cursor;
    this.backupN = this.targetY;
  }

  /**
   * A savedStage of 65535 means no backup is held, and the current position is kept.
   */
  public void restoreBackup() {
    if (this.savedStage != 65535) {
      this.stage = this.savedStage;
      this.cameraX = this.backupW;
      this.cameraY = this.backupF;
      this.cursor = this.backupC;
      this.targetY = this.backupN;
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
    args[0] = CacheLauncherApp.sourceUrl + "xenosagapp" + 5 + "_" + CacheLauncherApp.appCode + ".jam";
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

      int value = readIntBigEndian(data, offset);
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

      value = readIntBigEndian(data, offset);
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

      code = code + data[offset++];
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
      this.loadSlot(member, this.getUnitParam(member, 0));
      this.setUnitParam(member, 14, Integer.parseInt(param.substring(offset, offset + 6)));
      offset += 6;
      this.setUnitParam(member, 15, Integer.parseInt(param.substring(offset, offset + 5)));
      offset += 5;
      this.setUnitStatus(member, 21, Integer.parseInt(param.substring(offset, offset + 2)));
      offset += 2;
      this.setUnitStatus(member, 22, Integer.parseInt(param.substring(offset, offset + 2)));
      offset += 2;
    }

    for(int row = 0; row < 63; ++row) {
      this.bannerTable[row][0] = Integer.parseInt(param.substring(offset, offset + 2));
      offset += 2;
    }

    this.addStat(0, 10);
    this.addStat(1, 10);
    this.addStat(4, 5);
    this.addStat(5, 5);
    this.addStat(15, 5);
    this.addStat(16, 5);
    this.addStat(14, 1);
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
        pos += this.heatBlowTable[i][1];
      }
    }

    int size;
    int length;
    String name;
    // Entry 55 takes its size, length and name from systemData, but its position still comes from
    // the sums in heatBlowTable.
    if (index == 55) {
      size = this.systemData[0][3][0];
      length = this.systemData[0][3][1];
      name = "se_SH.dat";
    } else {
      size = this.heatBlowTable[index][0];
      length = this.heatBlowTable[index][1];
      StringBuffer entryName = new StringBuffer();
      entryName.append(this.archiveNames[0][index][0]).append(this.archiveNames[0][index][1]);
      name = entryName.toString();
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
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
      // forward since the last call, or when checkInterval seconds have passed.
      if (count >= CacheLauncherApp.cacheSize || lastTime >= now || now - startTime >= CacheLauncherApp.checkInterval) {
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
}
