import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas
implements Runnable, MediaListener {

    public int monsterSortKey;
    public Image[] boostImages;
    public int[][] codeTable;
    public int turnCount;
    public int unitCount;
    public int[] windowPos;
    public int[] battleData;
    public boolean animating;
    public boolean running;
    public boolean partyHealed;
    public int powerStrike;
    public int[][] grenadeTable;
    public String[][][] textTable;

    public int shakeX;
    public int shakeY;

    public boolean soundOn;

    public int ether;

    /**
     * Draws one frame of a battle effect inside the battle area (y 85 to 180).
     * The effect type is looked up from the current power strike value; the frame
     * number is taken from battleData[1] and the target unit from windowPos[1].
     * @param paramGraphics Graphics
     */
    public void drawGrenadeEffect(Graphics paramGraphics) {
        // The clip 0,85 with height 95 limits every effect to rows 85 through 179; it is reset to
        // the full canvas at the end, so an early return before that line would leave later
        // drawing clipped.
        paramGraphics.setClip(0, 85, getWidth(), 95);
        // The effect type comes from the record of getLevel(0) at powerStrike minus 16, field 11;
        // a value outside 0 to 15 draws nothing and only resets the clip.
        int effectType = findRecordValue(getLevel(0), powerStrike - 16, 11);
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
              playSe(9);
            } else if (phase == 12) {
              playSe(18);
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
            playSe(20);
          } else if (phase == 4) {
            playSe(17);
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
            playSe(19);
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
            // Units at or past unitCount, or whose stat 34 is not zero, are skipped, so at most
            // the first four units are hit.
            if (unit < unitCount && getStat(unit, 34) == 0) {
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
                playSe(17);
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
            playSe(10);
          } else if (phase == 8) {
            playSe(19);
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
            if (phase == 8 || phase == 13)
              playSe(17);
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
            playSe(20);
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
            playSe(17);
          if (phase <= 4) {
            for (int j = 0; j < this.unitCount; j++) {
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
            for (int j = 0; j < this.unitCount; j++) {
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
            playSe(18);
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
            playSe(7);
          } else if (phase == 15) {
            playSe(8);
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
              fillArc(paramGraphics, x - size / 2, y - size / 2, size, size, 0, 360);
            int size2 = (phase - 2) * 4;
            if (0 < size2 && size2 <= 40)
              fillArc(paramGraphics, x - size2 / 2, y - size2 / 2, size2, size2, 0, 360);
            int size3 = (phase - 4) * 4;
            if (0 < size3 && size3 <= 40)
              fillArc(paramGraphics, x - size3 / 2, y - size3 / 2, size3, size3, 0, 360);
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
            playSe(9);
          } else if (phase == 16) {
            playSe(0);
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
            playSe(11);
          } else if (phase == 15) {
            playSe(19);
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
            playSe(20);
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
            playSe(10);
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
            playSe(7);
          } else if (phase == 9) {
            playSe(19);
          }

          if (phase <= 8) {
            setColorRgb(paramGraphics, 16777215);
            // eight hooked rays shrinking towards the target
            for (int j = 0; j < 8; j++) {
              int i = (8 - phase) * 5;
              // Each ray sits at j*512, one eighth of a turn apart, and the whole star rotates by
              // 128 (1/32 turn) per turnCount; i shrinks from 35 at phase 1 to 0 at phase 8, so
              // the rays collapse onto the target.
              int x1 = com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.turnCount * 128) * i / 4096;
              int y1 = com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.turnCount * 128) * i / 4096;
              int x2 = com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.turnCount * 128) * (i + 5) / 4096;
              int y2 = com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.turnCount * 128) * (i + 5) / 4096;
              drawLineOffset(paramGraphics, x1 + x, y1 + y, x2 + x, y2 + y);
              // The hook bends back by 64, 1/64 turn, and reaches 10 pixels beyond the inner end
              // of the ray.
              drawLineOffset(paramGraphics, x2 + x, y2 + y,
                  com.nttdocomo.opt.ui.j3d.Math.cos(j * 512 + this.turnCount * 128 - 64) * (i + 10) / 4096 + x,
                  com.nttdocomo.opt.ui.j3d.Math.sin(j * 512 + this.turnCount * 128 - 64) * (i + 10) / 4096 + y);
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
            playSe(18);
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
            for (int j = 0; j < this.unitCount; j++) {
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

}
