import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/* Match canvas: player targeting helpers, cup save data and a scrolling text panel. */
public class BattleCanvas extends BaseCanvas {
    private GameApp app;
    private boolean exitPending = false;
    private int frame = 0;
    private boolean active = false;
    private boolean collided;
    private int state = -1;
    private int gameMode;
    private boolean animating = false;
    private int difficulty;
    private boolean allowMerge;
    private int maxLineWidth;
    private boolean balance;
    private Font font;
    private int[] fontColors = new int[100];
    private int canvasWidth;
    private int canvasHeight;
    private int canvasX;
    private int canvasY;
    private int lineCount = 0;
    private String[] wrappedLines = new String[100];
    private int linesPerPage;
    private int topLine;
    private int directionStep;
    private boolean initialized = false;
    private short[] frameData1 = null;
    private short[] altSpriteMap = null;
    private short[] frameData2 = null;
    private short[] highlightTable = null;
    private short[] frameData = null;
    private int messageIndex;
    private int lineHeight;
    private int counter;
    private boolean[] selected;
    private int timer;
    private int energy;
    private int scrollSpeed;
    private int movementDir;
    private boolean hasBonus2;
    private int power;
    private int[] posX;
    private int[] posY;
    private int[] speedX;
    private int[] speedY;
    private int[] cooldown;
    private int[] directions;
    private boolean[] alive;
    private int[] actions;
    private int[] targets;
    private int viewWidth;
    private int viewHeight;
    private int maxRounds;
    private boolean isDisabled = false;
    private boolean continueFlagCopy = false;
    private boolean[] hasGoalSignal;
    private int[] attackTargets;
    private int[] ballTrailY;
    private boolean[] visible;
    private int score;
    private int iconRowOffset;
    private int bonus;
    private int base;
    private int cupBonus;
    private boolean[] blocked;
    private int delay;
    private static Random random;
    private Image background = null;
    private Image backgroundImage = null;
    private Image glyphImage = null;
    private Image[] icons;
    private boolean hasBonus1 = false;
    private int difficultyImpl;
    private int[] alertTimer;

    public int num(int in) {
        if (in <= 0)
            return 0;
        int r = -1;
        // nextInt() can return a negative value, so a negative remainder is drawn again. The
        // result is always in 0..in-1, and 0 when in is zero or negative.
        while (r < 0)
            r = random.nextInt() % in;
        return r;
    }

  private void load() {
    // Each table is loaded once. A null from a failed read is retried on the next load().
    if (frameData1 == null)
      frameData1 = loadShortStream("/soccer.bin");
    if (altSpriteMap == null)
      altSpriteMap = loadByteData("/frames.bin", 36);
    if (frameData2 == null)
      frameData2 = loadShortData("/box1.bin", 36);
    if (highlightTable == null)
      highlightTable = loadShortData("/box2.bin", 36);
    if (frameData == null)
      frameData = loadShortData("/box3.bin", 36);
  }

  private short [] loadShortStream(String resource) {
    int slen = 93;

    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(resource));
      int i = 0;
      short v = 0;
      // A leading short is read and discarded before the values.
      in.readShort();
            // 93 * 4 = 372 values are read four per pass; i is also advanced inside the body, so
            // each pass fills four slots.
            short[] data = new short[slen * 4];
            for (i = 0; i < slen * 4; ++i) {
                // Each value is one signed byte. A negative first byte pulls in a second byte, and
                // the value becomes v & (127 + (second << 7)). For v = -1 and a second byte of 2
                // that is -1 & 383 = 383.
                v = (short) in.readByte();
                if (v < 0)
                    data[i] = (short) (v & (127 + ((short) in.readByte() << 7)));
                else
                    data[i] = v;

                i++;

                v = (short) in.readByte();


                if (v < 0)
                    data[i] = (short) (v & (127 + ((short) in.readByte() << 7)));
                else
                    data[i] = v;

                i++;

                v = (short) in.readByte();


                if (v < 0)
                    data[i] = (short) (v & (127 + ((short) in.readByte() << 7)));
                else
                    data[i] = v;

                i++;

                v = (short) in.readByte();

                if (v < 0)
                    data[i] = (short) (v & (127 + ((short) in.readByte() << 7)));
                else
                    data[i] = v;
            }
            System.out.println("Loaded " + i + " bounds ");
            in.close();
      return data;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private short[] loadByteData(String resource, int size) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(resource));
      short data[] = new short[size*2];
      for (int i=0; i<size*2; ++i) {
        // Each byte is sign-extended, so bytes above 127 come out negative. A size of 36 gives 72
        // entries.
        data[i] = (short)in.readByte();
      }
      in.close();
      return data;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    }

  public int playerDistance(int c0, int c1) {
    return distance(getPlayerX(c0)-getPlayerX(c1), getPlayerY(c0)-getPlayerY(c1));
  }

    public int distance(int dx, int dy) {
        dx = abs(dx);
        dy = abs(dy);
        // Longer side plus 2/5 of the shorter. For dx 10 and dy 5 that is 10 + 10/5 = 12, against
        // a true length of about 11.2.
        if (dx > dy)
            return dx + 2 * dy / 5;
        else
            return dy + 2 * dx / 5;
  }

    public int distanceToBall(int num) {
        return distance(getCenterX(num) - getBallCenterX(), getCenterY(num) - getBallCenterY());
    }

    public int findNearestAlly(int num) {
        int dist, best, mdist;
        int start, end;
        mdist = 12 * 12;
        start = 0;
        // Players 0-2 are team 0 and 3-5 team 1. Only the caller's team is searched, within a
        // limit of 144.
        end = 3;
        best = -1;
        if (getTeam(num) == 1) {
            start = 3;
            end = 6;
        }
        for (int i = start; i < end; i++) {
            if (i != num && isAlive(i)) {
                // A teammate on cooldown is still eligible when getPlayerSlot(num) is nonzero.
                if (cooldown[i] == 0 || getPlayerSlot(num) != 0) {
                    dist = playerDistance(num, i);
                    if (dist < mdist && inAdjacentCone(num, directions[num], getCenterX(i), getCenterY(i))) {
                    mdist = dist;
                    best = i;
                }
            }
        }
      }
    return best;
  }

    public int findNearestFree(int num) {
        int dist, best, mdist;
        mdist = 100000;
        best = -1;
        // This searches both teams and ignores isAlive; only cooldown and the facing cone filter.
        for (int i = 0; i < 6; i++)
            if (i != num && cooldown[i] == 0) {
                dist = playerDistance(num, i);
                if (dist < mdist && inCone(num, directions[num], getCenterX(i), getCenterY(i))) {
                    mdist = dist;
                    best = i;
                }
            }
        return best;
    }

    public int findBestPass(int num) {
        int dist, best, mdist;
        int dx, dy;
        mdist = 12 * 12;
        best = -1;
        for (int i = 0; i < 6; i++) {
            if (i != num && isAlive(i)) {
                if (cooldown[i] == 0 || getPlayerSlot(num) != 0) {
                    dx = getPlayerX(i) - getPlayerX(num);
                    dy = getPlayerY(i) - getPlayerY(num);
                    dist = playerDistance(num, i);
                    // A home player pays 3/2 for receivers with larger y, an away player for
                    // smaller y, and a receiver in the facing cone then gets 2/3. So 60 becomes
                    // 90, 40, or 60 with both. After weighting, only receivers in an adjacent cone
                    // within 144 are accepted.
                    if ((isHome(num) && dy > 0) || (!isHome(num) && dy < 0))
                        dist = dist * 3 / 2;
                    if (inCone(num, directions[num], getCenterX(i), getCenterY(i)))
                        dist = 2 * dist / 3;
                    if (dist < mdist && inAdjacentCone(num, directions[num], getCenterX(i), getCenterY(i))) {
                        mdist = dist;
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    public int findNearestTarget(int num) {
        int best, mdist, dist;
        mdist = 48;
        best = -1;
        for (int i = 0; i < 4; i++) {
            // Only flagged slots within 48 and inside the facing cone count; the result is -1 when
            // none do.
            if (hasGoalSignal[i]) {
                dist = distance(attackTargets[i] - getCenterX(num), ballTrailY[i] - getCenterY(num));
                if (dist < mdist && inCone(num, directions[num], attackTargets[i], ballTrailY[i])) {
                    mdist = dist;
                    best = i;
                }
            }
        }
        return best;
    }

  // Coordinates of the player's center rather than its top left corner.
  public int getCenterX(int num) { return getPlayerX(num) + viewWidth/2; }
  public int getCenterY(int num) { return getPlayerY(num) + viewHeight/2; }

  public boolean inCone(int num, int dir, int x, int y) {
      int x2, y2;
      int dx, dy;
      boolean result;
    x2 = getCenterX(num);
    y2 = getCenterY(num);
    result = false;
    dx = x-x2;
    dy = y-y2;
    dx = abs(dx);
    dy = abs(dy);
    // Directions run clockwise with y growing downward: 0 is up, 2 right, 4 down, 6 left, and odd
    // values are diagonals. Even directions cover a 90 degree wedge bounded by the diagonals,
    // since integer dy/dx >= 1 holds exactly when dy >= dx. Odd directions cover a whole quadrant.
    // A point at the player's own center always matches, and a dir outside 0..7 never does.
    switch (dir) {
    case 0:
      if ((y-y2) <= 0) {
          if (dx == 0)
              result = true;
          else if ((dy / dx) >= 1)
              result = true;
      }
      break;
      case 1:
          if ((y - y2) <= 0 && (x - x2) >= 0)
        result = true;
      break;
      case 2:
          if ((x - x2) >= 0) {
              if (dy == 0)
                  result = true;
              else if ((dx / dy) >= 1)
                  result = true;
          }
      break;
      case 3:
          if ((y - y2) >= 0 && (x - x2) >= 0)
        result = true;
      break;
      case 4:
          if ((y - y2) >= 0) {
              if (dx == 0)
                  result = true;
              else if ((dy / dx) >= 1)
                  result = true;
          }
      break;
      case 5:
          if ((y - y2) >= 0 && (x - x2) <= 0)
        result = true;
      break;
      case 6:
          if ((x - x2) <= 0) {
              if (dy == 0)
                  result = true;
              else if ((dx / dy) >= 1)
                  result = true;
          }
      break;
      case 7:
          if ((y - y2) <= 0 && (x - x2) <= 0)
        result = true;
      break;
    }
    return result;
  }

  public boolean inAdjacentCone(int num, int dir, int x, int y) {
    return
      inCone(num, (dir+1)%8, x, y) ||
      inCone(num, (dir+8-1)%8, x, y);
  }

    public void saveToStore(String store, boolean preventStaleness) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (!preventStaleness) {
            maxRounds = -1;
        }
        byte[] data = serializeState();
        // setRecord needs record 1 to exist already, and saveGame creates it. Passing false stores
        // maxRounds -1, which fails the 0..5 check in saveGame, so the next load discards the
        // record.
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    private byte[] serializeState() throws Exception {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] ret = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The record is four big-endian ints, 16 bytes, in this order. The third field is
            // written from iconRowOffset but read back into score.
            dos.writeInt(maxRounds);
            dos.writeInt(difficulty);
            dos.writeInt(iconRowOffset);
            dos.writeInt(messageIndex);
            ret = baos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (baos != null)
                baos.close();
            baos = null;
        }
        return ret;
    }

    public void saveGame(String store) throws Exception {
        RecordStore rs = null;
        boolean recover = false;

        try {
            rs = RecordStore.openRecordStore(store, true);
        } catch (Exception e) {
            // A store that cannot be opened is deleted and recreated empty.
            RecordStore.deleteRecordStore(store);
            rs = RecordStore.openRecordStore(store, true);
            recover = true;
        }

        if (rs.getNumRecords() != 0) {
            byte[] recDat = rs.getRecord(1);

            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new ByteArrayInputStream(recDat));

                maxRounds = dis.readInt();
                difficulty = dis.readInt();
                score = dis.readInt();
                messageIndex = dis.readInt();
                // Only maxRounds 0..5 is kept. Anything else, including the -1 written for a fresh
                // record, wipes the store.
                if (maxRounds < 0 || maxRounds > 5) {
                    dis.close();
                    dis = null;
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(store);
                    rs = RecordStore
                            .openRecordStore(store, true);
                    recover = true;
                } else {
                    dis.close();
                    dis = null;
                }
            } catch (Exception e) {
                // For an unreadable or short record the store is wiped and messageIndex cleared.
                // Fields read before the failure keep their new values.
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(store);
                rs = RecordStore.openRecordStore(store, true);
                messageIndex = 0;
                recover = true;
            } finally {
                if (dis != null)
                    dis.close();
                dis = null;
            }
        }

        // A fresh record is added only to an empty or just recreated store, which makes it record
        // 1 for saveToStore. isDisabled ends true only when a valid record was loaded.
        if (!(rs.getNumRecords() != 0 && !recover)) {
            isDisabled = false;
            maxRounds = -1;
            score = 0;
            iconRowOffset = 0;
            difficulty = 0;
            byte bytes[] = serializeState();
            rs.addRecord(bytes, 0, bytes.length);
        } else
            isDisabled = true;

        rs.closeRecordStore();
    }

  // Sets up the text panel area
    public void setArea(Graphics g, int x, int y, int width, int height, boolean balance) {
        int fontHeight;

        fontHeight = glyphImage.getHeight();

        this.balance = balance;
        initialized = false;
        font = g.getFont();
        canvasWidth = width;
        maxLineWidth = canvasWidth - 4;
        canvasHeight = height;
        canvasX = x;
        canvasY = y;
        // Room is left for the top and bottom arrow rows plus 2 pixels. For height 100, arrow
        // height 10 and lineHeight 12 that gives (100 - 22) / 12 = 6 lines. glyphImage must be
        // loaded first.
        linesPerPage = (canvasHeight - 2 * fontHeight - 2) / lineHeight;
        lineCount = 0;
        directionStep = 0;
        topLine = 0;
        // setText appends, so this reset is what starts a new text.
        for (int i = 0; i < 100; i++)
            wrappedLines[i] = null;
    }

    /**
     * Sets the panel text; lines are separated by newlines.
     */
    public void setText(String input, int color) {
        // Lines are appended after any from earlier calls. Both arrays hold 100 lines, and going
        // past that throws ArrayIndexOutOfBoundsException. A trailing newline yields a final empty
        // line, and empty input adds none.
        int start = 0;
        int end = 0;
        int i;
        String inline;
        String lineEnding = "\n";
        while (end < input.length()) {
            end = input.indexOf(lineEnding, start);
            // If no more lineEnding characters, then take rest of string
            if (end == -1)
                end = input.length();
            inline = input.substring(start, end);
            if (start == end) {
                wrappedLines[lineCount] = "";
                fontColors[lineCount] = color;
                ++lineCount;
            } else
                wrapLine(inline, color);
            start = end + lineEnding.length();
        }
        for (i = lineCount; i < wrappedLines.length; ++i)
            wrappedLines[i] = null;
        initialized = true;
    }

    /**
     * Lame word-wrapping algorithm that only wraps on spaces.
     */
    public void wrapLine(String input, int color) {
        int end = -1;
        int sliceStartIndex = 0;
        int searchFrom = 0;
        int start;
        int stringWidth;
        String slice;
        char space = ' ';

        while (sliceStartIndex < input.length()) {
            start = input.indexOf(space, searchFrom);
            if (start == -1)
                start = input.length();
            slice = input.substring(sliceStartIndex, start);
            stringWidth = font.stringWidth(slice);
            // Extending stops at the end of input, and a fitting final piece is emitted whole
            // below.
            if (stringWidth <= maxLineWidth && start != input.length()) {
                // Still fits, try to extend the line to the next space
                end = start;
                searchFrom = start + 1;
                continue;
            }
            // We've passed the end of the line
            if (sliceStartIndex < end) {
                // wrap at end
                if (start == input.length() && stringWidth <= maxLineWidth)
                    end = input.length();
                slice = input.substring(sliceStartIndex, end);
                wrappedLines[lineCount] = slice;
                fontColors[lineCount] = color;
                ++lineCount;
                // The space the line broke at is skipped.
                sliceStartIndex = end + 1;
                searchFrom = sliceStartIndex;
                continue;
            }
            // A word wider than the line can't be wrapped on a space,
            // so it gets a line of its own
            wrappedLines[lineCount] = slice;
            fontColors[lineCount] = color;
            ++lineCount;
            sliceStartIndex = start;
        }
    }

  /**
   * Paints the text panel with its scroll arrows.
   */
  public void paintText(Graphics g) {
    int x;
    int y;
    int height;
    int fontHeight;
    int lineNumber;
    int arrowWidth;

    x=canvasX;
    y=canvasY;
    // glyphImage is a strip of three equal cells. Drawing it shifted left by k cell widths inside
    // a one-cell clip shows cell k. Cell 1 goes at the top when scrolling up is possible; the
    // bottom shows cell 0 while more lines follow, else cell 2.
    arrowWidth=(glyphImage.getWidth()/3);
    fontHeight=glyphImage.getHeight();
    height=font.getHeight();

    g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
    g.setFont(font);
    if (balance) {
        final int rx = x;
        final int ry = y + fontHeight / 2;
        final int rw = canvasWidth ;
        final int rh = canvasHeight - fontHeight;
        g.setColor(0, 50, 95);
        g.fillRect(rx + 1, ry + 1, rw - 2, rh - 2);
        g.setColor(0xff, 0xff, 0xff);
        g.drawRect(rx, ry, rw - 1, rh - 1);
    }
    if(canScrollUp()) {
            int clipX, clipY;
            clipX = canvasX + (canvasWidth - arrowWidth) / 2;
            clipY = canvasY;
      // clipRect only narrows the clip, so the clip is reset to the panel first.
      g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
      g.clipRect(clipX,clipY,arrowWidth,fontHeight);
      g.drawImage(glyphImage,clipX-arrowWidth,clipY,Graphics.TOP|Graphics.LEFT);
    }
    {
        int slideY, slideX;
      int ga = canScrollDown() ? 0 : 2  ;
     slideY = canvasY+canvasHeight-fontHeight;
     slideX = canvasX+(canvasWidth-arrowWidth)/2;
      g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
      g.clipRect(slideX,slideY,arrowWidth,fontHeight);
      g.drawImage(glyphImage,slideX-arrowWidth*ga,slideY,Graphics.TOP|Graphics.LEFT);
    }
    g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
    // The block of linesPerPage rows is centred vertically, and each line horizontally.
    y = canvasY + (canvasHeight - (height * linesPerPage)) / 2;
    x = canvasX;
    for(lineNumber = 0; lineNumber < linesPerPage; lineNumber++) {
            int half;
      if(lineNumber+topLine < lineCount) {
        half = g.getFont().stringWidth(wrappedLines[lineNumber+topLine]);
        drawColoredText(g, wrappedLines[lineNumber+topLine], x + (canvasWidth -half)/2, y, fontColors[lineNumber+topLine]);
      }
      y += height;
    }
  }

    public boolean canScrollDown() {
        return (topLine + linesPerPage) < lineCount;
    }
    public boolean canScrollUp() {
        return topLine > 0;
    }
    public void scrollLines() {
        // Down
        if (directionStep > 0) {
            directionStep = 0;
            if (canScrollDown()) {
                // This scrolls a whole page, so the last page may show fewer lines. directionStep
                // is consumed on every call.
                topLine += linesPerPage;
            }
        }

        // Up
        if (directionStep < 0) {
            directionStep = 0;
            if (canScrollUp())
                topLine -= linesPerPage;
            if (topLine < 0)
                topLine = 0;
        }
  }

    public int getBonusScore() {
        if (gameMode != 0 || difficultyImpl != 5 || state != 0 || exitPending)
            return 0;
        // The bonus applies only in gameMode 0 with difficultyImpl 5, state 0 and no exit pending.
        // For 200 + 50 + 0 + 100, with allowMerge and countActive(1) at 0, the result is 1850.
        int result = score + cupBonus + bonus + base;
        if (allowMerge) {
            result += 1000;
            if (countActive(1) == 0)
                result += 500;
        }
        return result;
    }

    public boolean isMenuOpen() {
        return collided;
    }

    public boolean isExitRequested() {
        return exitPending;
    }

  public void loadGlyphImage() {
    if (glyphImage==null) {
      try {
        // On failure glyphImage stays null and the next call tries again; setArea and paintText
        // use it without a check.
        glyphImage = Image.createImage("/menu_arrows.png");
      } catch (Exception e) {
      }
    }
  }

  /**
   * Resets the match state and shows the game screen.
   */
  public void startGame() {
    score = 0;
    maxRounds = 0;
    exitPending = false;
    collided = false;
    frame = 0;
    // -1 means no state has been set yet.
    if(state != -1)
      enterState(state);
    loadGlyphImage();
    setScreen(2);
    super.startGame();
  }

  // Stops sound playback
  public void stop() {
    SoundPlayer.stopAll();
    super.stop();
  }

    public void resume() {
        delay = 0;
        animating = false;
        if (continueFlagCopy) {
            exitPending = false;
            gameMode = 0;
            try {
                // Save errors are ignored and the screen still changes. continueFlagCopy is
                // cleared, so this runs once per setting.
                saveGame("CupSave");
            } catch (Exception e) {
            }
            loadGlyphImage();
            collided = true;
            continueFlagCopy = false;
            setScreen(6);
        }
        super.resume();

    }

    // Store the current cup state before leaving
    public void saveAndExit() {
        // saveGame overwrites messageIndex from the stored record, so the current value is kept
        // aside and put back before writing.
        int tmpRow = messageIndex;
        try {
            super.app.saveManager.flush();
        } catch (Exception e) {
        }
        // try to save the game
        try {
            saveGame("CupSave");
            isDisabled = false;
            // After saveGame, score holds the stored value. Copying it into iconRowOffset keeps it
            // in the third field, which loads back into score.
            iconRowOffset = score;
            messageIndex = tmpRow;
            saveToStore("CupSave", true);
        } catch (Exception e) {
        }
        SoundPlayer.stopAll();
        super.saveAndExit();
    }

  public void refresh() {
  }

  // Pause the match when the canvas is hidden during play
  public void hideNotify() {
    // The game is paused only during play (state 0) and when not busy.
    if (state==0 && !isBusy()) {
      stop();
      pauseGame();
    }
  }

}
