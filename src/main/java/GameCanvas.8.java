import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

    public int mode;
    public int subMode;
    public boolean running;
    public boolean showMessage;
    public boolean ready;
    public boolean busy;
    public Image[] images;
    public byte[] data;
    public int counter;
    public int actorCount;
    public int[] actionInfo;
    public int[] battleState;
    public int[][] valueTable;
    public int timer;
    public boolean[] settings;
    public boolean[] switches;
    public int effectType;
    public int[] values;
    public String[] elementNames;
    public String[][][] texts;

    // Message bar with the name of the item in use
    public void drawItemMessage(Graphics g) {
        // Drawn only while settings[2] or showMessage is set; otherwise the bar is left off this
        // frame. battleState[3] holds the item id being used.
        if (settings[2] || showMessage) {
            int itemId = battleState[3];
            setColor(g, 16777215);
            fillBox(g, 0, 123, 240, 14);
            setColor(g, 255);
            drawString(g, getItemName(itemId, 0), 120, 124, 1);
        }
    }

    // Message bar with the result of a steal
    public void drawStealMessage(Graphics g) {
        if (settings[2] || showMessage) {
            int itemId = -1;
            // A steal counts as a success only when both battleState[9] and [10] are not -1; the
            // item id comes from slot 9, and either being -1 shows the failure text.
            if (battleState[9] != -1 && battleState[10] != -1)
                itemId = battleState[9];
            String message;
            if (itemId != -1)
                message = new StringBuffer().append(getItemName(itemId, 0)).append("を盗んだ！").toString();
            else
                message = "何も盗めなかった";
            setColor(g, 16777215);
            fillBox(g, 0, 123, 240, 14);
            setColor(g, 255);
            drawString(g, message, 120, 124, 1);
        }
    }

    public void drawPartyMenu(Graphics g) {
        if (settings[2] || showMessage) {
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
            setColor(g, 74);
            fillRoundRect(g, x, y, width, height, 8, 8);
            setColor(g, 204);
            drawRoundRect(g, x, y, width, height, 8, 8);
            x += 3;
            y++;
            y++;
            setColor(g, 16777215);
            drawString(g, getHelpText(getStat(target, 0)), x, y, 0);
            y += 12;
            drawString(g, new StringBuffer().append("ＨＰ: ").append(getStat(target, 3)).append(" / ").append(getStat(target, 38)).toString(), x, y, 0);
            y += 12;
            // Stat 19 indexes elementNames directly, so it must lie within that array's bounds.
            drawString(g, new StringBuffer().append("弱点: ").append(elementNames[getStat(target, 19)]).toString(), x, y, 0);
        }
    }

    public void drawBattleEffects(Graphics g) {
        // Effects are clipped to the band y = 85..163; anything drawn outside it is cut. The clip
        // is not restored here.
        g.setClip(0, 85, getWidth(), 79);
        int frame = getSpriteFrame(battleState[2], battleState[3], 3);
        // Sprite frame 48 plays the burst on every actor at once, frame 47 the falling hit on a
        // single target.
        if (frame == 48) {
            for (int actor = 0; actor < actorCount; actor++) {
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
                        drawImage(g, images[47], x - 10, y - 10, 0);
                    if (battleState[1] >= 4 && battleState[1] < 16)
                        drawImage(g, images[47], x + 20, y - 20, 0);
                    if (battleState[1] >= 6 && battleState[1] < 16)
                        drawImage(g, images[47], x - 20, y + 20, 0);
                    if (battleState[1] >= 8 && battleState[1] < 16)
                        drawImage(g, images[47], x + 10, y + 10, 0);
                    // On each tick where a copy appears, a wait is started for the current sprite
                    // frame.
                    if (battleState[1] == 2)
                        startWait(getSpriteFrame(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 4)
                        startWait(getSpriteFrame(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 6)
                        startWait(getSpriteFrame(battleState[2], battleState[3], 3));
                    else if (battleState[1] == 8)
                        startWait(getSpriteFrame(battleState[2], battleState[3], 3));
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
        } else if (frame == 47) {
            int target = battleState[4] - 4;
            if (battleState[9] != 65535) {
                int x = getStat(target, 32);
                int y = getStat(target, 33) - 10;
                x -= 19;
                y -= 78;
                y -= 80;
                // Three copies fall 20 pixels per tick from 158 above the target's base y; the
                // outer two trail the middle one by 20.
                drawImage(g, images[51], x - 10, y + battleState[1] * 20 - 20, 0);
                drawImage(g, images[51], x + 10, y + battleState[1] * 20 - 20, 0);
                drawImage(g, images[51], x, y + battleState[1] * 20, 0);
                if (battleState[1] == 2)
                    startWait(getSpriteFrame(battleState[2], battleState[3], 3));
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
        // actionInfo[1] is the actor index; effectType selects which image and offset are used.
        int actor = actionInfo[1];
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
                drawImage(g, images[47], x, y, 0);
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
                drawImage(g, images[48], x, y, 0);
        } else if (effectType == 2) {
            x -= 19;
            y -= 78;
            y = y - 80;
            // Same falling image as the frame-47 hit, 20 pixels lower per tick and drawn at every
            // tick.
            drawImage(g, images[51], x, y + battleState[1] * 20, 0);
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
            drawImage(g, images[52], x, y, 0);
        } else if (effectType == 4) {
            if (getStat(actor, 2) == 0)
                y -= 24;
            else if (getStat(actor, 2) == 1)
                y -= 32;
            else if (getStat(actor, 2) == 2)
                y -= 32;
            x -= 24;
            y -= 24;
            drawImage(g, images[49], x, y, 0);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
