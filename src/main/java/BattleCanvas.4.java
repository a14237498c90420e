import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends BaseCanvas {
    static final int FRAME_FONT1 = 64;
    static final int FRAME_TIME1 = 63;
    static final int FRAME_LIVES_A = 13;
    static final int FRAME_LIVES_B = 12;
    static final int FRAME_PLAYER = 65;
    static final int FRAME_DIFFICULTY = 74;
    static final int FRAME_HUD_BG = 51;
    static final int FRAME_HUD_CELL = 52;
    static final int FRAME_BUTTON_SMALL = 76;
    static final int MODE_PAUSED = 1;
    static final int MODE_MENU = 2;
    static final int MODE_RESULTS = 3;
    static final int MODE_SELECT = 4;
    static final int MODE_INTRO = 5;
    static final int MODE_FREECAM = 6;
    /**
     * Number of entries depth-sorted by drawSortedEntries; the per-entry arrays it reads need at
     * least this many elements.
     */
    static final int OVERLAY_SLOTS = 6;
    private GameApp app;
    private int frame = 0;
    private boolean animating = false;
    private int screenState = -1;
    private int difficulty;
    private int nextPlayer;
    private int[] sinTable;
    private boolean allowMerge;
    private boolean allowSplit;
    private boolean hasBonus2;
    private int count;
    private boolean active = false;
    private short[] spriteData = null;
    private short[] altSpriteMap = null;
    private short[] frameData2 = null;
    private int messageIndex;
    private int counter = 0;
    private int fontHeight;
    private boolean hasBonus = false;
    private int formationCount;
    private int formationIndex;
    private int elapsedMs;
    private int[] formationOrder;
    private boolean[] alive;
    private boolean[] isAlerted;
    private int cameraOffset;
    private int attackMode;
    private int cursorX;
    private int ballHeight;
    private boolean finished;
    private int controlledPlayer;
    private int[] carXs;
    private int[] carYs;
    private int[] carIds;
    private int[] cooldowns3;
    private int[] health;
    private int[] maxHealth;
    private int[] cooldowns;
    private int[] attackDelays;
    private int[] laneIndices;
    private boolean[] hasBall;
    private int[] ballX;
    private int[] ballY;
    private boolean[] drawn;
    private int viewWidth;
    private int viewHeight;
    private boolean isDisabled = false;
    private boolean continueFlagCopy = false;
    private boolean[] hasGoalSignal;
    private int[] attackTargets;
    private boolean[] canTurnLeft;
    private boolean[] checked;
    private int score;
    private int iconRowOffset;
    private int bonus;
    private int base;
    private int cupBonus;
    private int[] lapCounts;
    private int firstTurn;
    private int halfCounter;
    private int minuteCounter;
    private int focusCar;
    private boolean done;
    private int idleTicks;
    private int carDepth;
    private int delay;
    private Image background = null;
    private Image glyphImage = null;
    private Image[] icons;
    private int activePlayer = 0;
    private int aiMode;
    private int[] alertTimer;
    private int[] animFrames2;

    /**
     * Picks up to 10 message lines by aiMode while not active and draws them in a panel; while
     * active it draws the status strip instead.
     */
    public void drawOverlay(Graphics graphics) {
        boolean shown = false;
        int line = 0;

        String[] lines = new String[10];
        if (!active) {
            if (aiMode == MODE_FREECAM) {
                shown = true;
                lines[line] = loadString(40);
                line++;
            } else if (aiMode == MODE_MENU) {
                if (formationCount == 0) {
                    shown = true;

                    if (isReady()) {
                        lines[line] = loadString(26);
                        line++;

                        lines[line] = loadString(27);
                        line++;

                        if (halfCounter == 0 && minuteCounter == 0 && firstTurn == 1) {
                            lines[line] = loadString(61);
                            line++;
                        }

                        lines[line] = "\n";
                        line++;
                    }

                    lines[line] = loadString(36);
                    line++;
                } else if (formationCount == 2) {
                    shown = true;
                    if (isAlive(formationOrder[0]) && isAlive(formationOrder[1])) {
                        lines[line] = loadString(44);
                        line++;
                    } else if (!isAlive(formationOrder[0])) {
                        lines[line] = loadString(41);
                        line++;
                    } else if (!isAlive(formationOrder[1])) {
                        lines[line] = loadString(43);
                        line++;
                    }
                }
            } else if (aiMode == MODE_PAUSED) {
                shown = true;
                if (halfCounter == 0 && minuteCounter == 0 && firstTurn == 1) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(28);
                    line++;
                } else {
                    lines[line] = loadString(25);
                    line++;
                }
            } else if (aiMode == MODE_RESULTS) {
                shown = true;
                // True only when halfCounter * 60 + minuteCounter is exactly 90, e.g. 1 and 30, on
                // turn 0.
                if (halfCounter * 60 + minuteCounter == 90 && firstTurn == 0 && isReady()) {
                    if (messageIndex > 4) {
                        lines[line] = new StringBuffer().append(loadString(58 + messageIndex - 5)).append("\n").toString();
                    } else {
                        lines[line] = new StringBuffer().append(loadString(20 + messageIndex)).append("\n").toString();
                    }
                    line++;
                    // This advances on every call that passes the check, so each redraw shows the
                    // next message. Index 0 to 4 reads strings 20 to 24; index 5 and up reads 58
                    // onward.
                    messageIndex++;
                }
                lines[line] = loadString(36);
                line++;
            } else if (aiMode == MODE_SELECT) {
                shown = true;
                lines[line] = loadString(51);
                line++;
            } else if (aiMode == MODE_INTRO) {
                int lives_a = countActive(1);
                int lives_b = countActive(0);
                shown = true;
                if (lives_a == 0) {
                    lines[line] = loadString(45);
                    line++;
                    lines[line] = loadString(42);
                    line++;
                } else if (lives_b == 0) {
                    lines[line] = loadString(46);
                    line++;
                    lines[line] = loadString(41);
                    line++;
                } else if (lapCounts[0] > lapCounts[1]) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(42);
                    line++;
                } else if (lapCounts[0] < lapCounts[1]) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(41);
                    line++;
                } else if (allowSplit) {
                    lines[line] = loadString(41);
                    line++;
                } else if (allowMerge) {
                    lines[line] = loadString(42);
                    line++;
                }
            }
            if (shown) {
                int startY = 50;
                int startX = 124;
                // The panel is at least 50 pixels tall and grows to fit two glyph heights plus two
                // font heights plus 2.
                int w = this.glyphImage.getHeight() * 2 + this.fontHeight * 2 + 2;
                useSmallFont(graphics);
                if (startY < w) {
                    startY = w;
                }

                // A 124-pixel panel on the 128-pixel screen starts at x = 2.
                drawPanel(graphics, (128 - startX) / 2, 0, startX, startY, true);
                for (int l = 0; l < line; l++) {
                    drawMessage(lines[l], 2);
                }
            }
        }
        // The status strip is skipped in free-camera mode until the focus car's Y equals
        // cameraOffset, and in menu mode while formationCount is 1.
        if (active && (aiMode != MODE_FREECAM || carYs[focusCar] == cameraOffset) && (aiMode != MODE_MENU || formationCount != 1)) {
            setTopClip(graphics);
            drawStatus(graphics);
        }
    }

    /**
     * The font height is recorded because the centring and panel sizing read it.
     */
    public void useSmallFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.fontHeight = graphics.getFont().getHeight();
    }

    public void useLargeFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.fontHeight = graphics.getFont().getHeight();
    }

    /**
     * Parts 1, 4 and 7 go to x = 132 and parts 2, 5 and 8 to x = 60. Parts 3, 6 and 9, any other
     * part, and player slot 0 stay at 96.
     */
    public int getButtonX(int slot, int part) {
        int spacing = 36;

        int i = 0;

        if ((getPlayerSlot(slot) == 0) || (part == 3) || (part == 6) || (part == 9)) {
            i = 0;
        } else if ((part == 2) || (part == 5) || (part == 8)) {
            i = -spacing;
        } else if ((part == 1) || (part == 4) || (part == 7)) {
            i = spacing;
        }

        return i + 96;
    }

    /**
     * Offsets around y = 204: parts 1 to 3 sit 120 above, 4 to 6 sit 108 below and 7 to 9 sit 24
     * below. Other parts stay at 204, and player slot 0 sits 152 below.
     */
    public int getButtonY(int slot, int part) {
        int i = 0;
        if (getPlayerSlot(slot) != 0) {
            switch (part) {
                case 5:
                case 6:
                case 4:
                    i = 108;
                    break;
                case 1:
                case 3:
                case 2:
                    i = -120;
                    break;
                case 7:
                case 9:
                case 8:
                    i = 24;
                    break;
            }
        } else {
            i = 152;
        }

        // An away slot mirrors the offset about 204, so part 1 moves from 84 to 324.
        if (isAway(slot)) {
            i = -i;
        }

        return i + 204;
    }

    /**
     * Only palettes 0 to 4 change the colour; any other value keeps the current one.
     */
    private void setPaletteColor(Graphics graphics, int palette) {
        switch (palette) {
            default:
                break;
            case 0:
                graphics.setColor(255, 255, 255);
                break;
            case 1:
                graphics.setColor(0, 0, 0);
                break;
            case 2:
                graphics.setColor(255, 255, 0);
                break;
            case 3:
                graphics.setColor(255, 0, 0);
                break;
            case 4:
                graphics.setColor(0, 0, 255);
                break;
        }
    }

    private void drawColoredText(Graphics graphics, String text, int x, int y, int palette) {
        setPaletteColor(graphics, palette);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * x is clamped to 0. Text running past the 128-pixel right edge is retried in the small font,
     * which stays set on g afterwards; if it still overflows, nothing is drawn.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int palette) {
        boolean clipped = false;
        if (x < 0) {
            x = 0;
        }
        if ((x + g.getFont().stringWidth(text)) > 128) {
            useSmallFont(g);
            if ((x + g.getFont().stringWidth(text)) > 128) {
                clipped = true;
            }
        }
        if (!clipped) {
            // A black copy 1 pixel to the right goes first, then the coloured text over it,
            // leaving a shadow on the right.
            g.setColor(0, 0, 0);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            setPaletteColor(g, palette);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCenteredText(Graphics g, String text, int slot, int fx, int palette) {
        // slot and fx are the centre point. Vertical centring uses the fontHeight recorded by the
        // last useSmallFont or useLargeFont call.
        int x = slot - (g.getFont().stringWidth(text) / 2);

        int y = fx - (fontHeight / 2);

        drawOutlinedText(g, text, x, y, palette);
    }

    public void drawCursor(Graphics graphics) {
        int px = getPlayerX(activePlayer) - getScrollX();
        int py = getPlayerY(activePlayer) - getScrollY() + viewHeight;

        // Centres the player frame across the view width and vertically on the player's point,
        // shifted down by viewHeight.
        px = (px + ((viewWidth - getFrameWidth(FRAME_PLAYER)) / 2));
        py = (py - (getFrameHeight(FRAME_PLAYER) / 2));

        setFieldClip(graphics);
        drawSpriteAt(graphics, this.background, this.spriteData, FRAME_PLAYER, px, py);
    }

    public void drawBattleBars(Graphics g) {
        int lifeBarWidth = 42;

        setFieldClip(g);
        for (int i = 0; i < 64; i++) {
            if (hasBall[i]) {
                // Ball positions carry 7 fractional bits; shifting right by 7 gives pixels, so
                // 1280 is pixel 10. Only the first 64 slots are scanned.
                int sx = (ballX[i] >> 7) - getScrollX();
                int sy = (ballY[i] >> 7) - getScrollY();

                g.setColor(0xC00000);
                g.fillRect(sx, sy, 2, 2);
            }
        }

        /*
         * Draw local player's health bar.
         */
        setFieldClip(g);
        int p = formationOrder[0];
        int midHP = maxHealth[p];
        int localHP = (health[p]);

        int barHeight = 6;
        int blockWidth = 64;

        int hy = 2;
        // The 42-pixel bar is centred in a 64-pixel half: x = 11 for the local bar, 75 for the
        // rival's.
        int hx = (blockWidth - lifeBarWidth) / 2;

        // The fill is proportional: 30 of 100 HP gives 42 * 30 / 100 = 12 pixels. Any HP left
        // still shows at least one pixel. maxHealth must be non-zero or the division throws.
        int localLifeBarWidth = lifeBarWidth * localHP / midHP;
        if ((localLifeBarWidth < 1) && (localHP > 0)) {
            localLifeBarWidth = 1;
        }
        g.setColor(0x000000);
        g.fillRect(hx - 1, hy - 1, lifeBarWidth + 2, barHeight + 2);

        setHealthColor(g, p);
        g.fillRect(hx, hy, localLifeBarWidth, barHeight);

        /*
         * Draw rival player's health bar.
         */
        setFieldClip(g);
        int m = formationOrder[1];
        midHP = maxHealth[m];
        localHP = (health[m]);

        hx = hx + 64;

        int rivalLifeBarWidth = lifeBarWidth * localHP / midHP;
        if ((rivalLifeBarWidth < 1) && (localHP > 0)) {
            rivalLifeBarWidth = 1;
        }
        // The rival width now holds the empty part, and the fill is drawn after it, so the bar
        // drains toward its right end. With 12 pixels of health it fills x = 105 to 116.
        rivalLifeBarWidth = lifeBarWidth - rivalLifeBarWidth;

        g.setColor(0x000000);
        g.fillRect(hx - 1, hy - 1, lifeBarWidth + 2, barHeight + 2);
        setHealthColor(g, m);
        g.fillRect(hx + rivalLifeBarWidth, hy, lifeBarWidth - rivalLifeBarWidth, barHeight);

        // Width of one level cell in the strip.
        int ax = getFrameWidth(FRAME_DIFFICULTY) / 8;

        int ay = getFrameHeight(FRAME_DIFFICULTY);

        setTopClip(g);
        // Draw local player's level.
        int x = (blockWidth - lifeBarWidth) / 2;
        int y = hy + barHeight + 4;

        setFieldClip(g);
        // The level strip holds 8 cells side by side; difficulty picks cell 0 to 7 as a source
        // offset.
        drawSpriteOffset(g, this.background, this.spriteData, FRAME_DIFFICULTY, x, y, difficulty * ax, 0, ax, ay);

        // Draw rival player's level.

        x = x + 64 + lifeBarWidth - ax;

        // The rival's level cell ends flush with the right end of the rival health bar.
        setFieldClip(g);
        drawSpriteOffset(g, this.background, this.spriteData, FRAME_DIFFICULTY, x, y, nextPlayer * ax, 0, ax, ay);

        drawLivesBar(g);
    }

    /**
     * This method sets a health bar color depending on the amount of remaining health a player
     * has.
     *
     * @param g          The graphics context.
     * @param healthType The health type.
     */
    public void setHealthColor(Graphics g, int healthType) {
        // Calculate the remaining health.
        int value = health[healthType];
        // Calculate the maximum health.
        int maxHP = maxHealth[healthType];
        // With maxHP 100 the bar is red below 33, yellow from 33 to 65 and green from 66 up.
        if (value < (maxHP / 3)) {
            // Color = Red
            g.setColor(0xFF0000);
        } else if (value < ((2 * maxHP) / 3)) {
            // Color = Yellow
            g.setColor(0xFFFF00);
        } else {
            // Color = Green
            g.setColor(0x00FF00);
        }
    }

    public void drawTargetMarker(Graphics graphics) {
        int px = getPlayerX(activePlayer);
        int py = getPlayerY(activePlayer);
        px = (px - getScrollX());
        py = (py - getScrollY());
        px = (px + (viewWidth / 2));
        py = py + (viewHeight / 2);
        // The arrow is drawn only when the player's point is off screen. It is clamped to an 8x8
        // spot at the nearest edge, with carDepth as the bottom edge.
        if (overlapsScreen(px, py, 0, 0) == false) {
            int startX = 0xFFFFFFFF;

            int startY = 0xFFFFFFFF;

            int sw = 8;
            int sh = 8;
            boolean arrowUp = false;
            boolean arrowDown = false;
            boolean arrowLeft = false;
            boolean arrowRight = false;

            if (px <= 0) {
                arrowLeft = true;
                px = 0;
            } else if ((px + sw) >= 128) {
                arrowRight = true;
                px = 128 - sw;
            }

            if (py <= 0) {
                arrowUp = true;
                py = 0;
            } else if ((py + sh) >= carDepth) {
                arrowDown = true;
                py = carDepth - sh;
            }

            setFieldClip(graphics);
            graphics.setColor(0xFFFF00);

            // Top Right.
            if (arrowUp && arrowRight) {
                // Corner cases are tested before single edges, so a point off two edges gets a
                // diagonal arrow.
                for (int x = 0; x < 7; x++) {
                    graphics.fillRect(px + x, py + x, 7 - x, 1);
                }
            }

            // Top Left.
            else if (arrowUp && arrowLeft) {
                for (int y = 0; y < 7; y++) {
                    graphics.fillRect(px, py + y, 7 - y, 1);
                }
            }

            // Top.
            else if (arrowUp) {
                // A 5-row triangle 1, 3, 5, 7 and 9 pixels wide, centred on px + 4, with its tip
                // at the top.
                for (int y = 0; y < 5; y++) {
                    graphics.fillRect(px + 4 - y, py + y, 1 + (y * 2), 1);
                }
            }

            // Bottom Right.
            else if (arrowDown && arrowRight) {
                for (int x = 0; x < 7; x++) {
                    graphics.fillRect(px + (7 - 1) - x, py + x, 1 + x, 1);
                }
            }

            // Bottom Left.
            else if (arrowDown && arrowLeft) {
                for (int x = 0; x < 7; x++) {
                    graphics.fillRect(px, py + x, 1 + x, 1);
                }
            }

            // Bottom.
            else if (arrowDown) {
                for (int y = 0; y < 5; y++) {
                    graphics.fillRect(px + y, py + y, 1 + ((4 - y) * 2), 1);
                }
            }

            // Left.
            else if (arrowLeft) {
                for (int y = 0; y < 5; y++) {
                    graphics.fillRect(px + (4 - y), py + y, 1, 1 + ((4 - y) * 2));
                }
            } else {
                // Only the right edge remains here, so the triangle points right.
                for (int y = 0; y < 5; y++) {
                    graphics.fillRect(px + y, py + y, 1, 1 + ((4 - y) * 2));
                }
            }
            return;
        }
    }

    public void drawScoreboard(Graphics g) {
        // Runs only while delay is 0 or screenState is 2; outside menu mode it resets delay to
        // 2500.
        if (delay == 0 || screenState == 2) {
            // Width of one level cell in the strip.
            int ax = getFrameWidth(FRAME_DIFFICULTY) / 8;

            int ay = getFrameHeight(FRAME_DIFFICULTY);

            int mx = getFrameWidth(FRAME_HUD_BG) / 2;
            int my = getFrameHeight(FRAME_HUD_BG);

            int mcx = getFrameWidth(FRAME_HUD_CELL);

            if (aiMode != MODE_MENU) {
                delay = 2500;
            }

            int x = 0;

            int y = 127 - my;

            setLowerClip(g);
            // Left half of FRAME_HUD_BG, then four cells, then the right half, bottom-aligned to y
            // = 127.
            drawSpriteRegion(g, this.background, this.spriteData, FRAME_HUD_BG, x, y, 0, 0, mx, my);

            for (int i = 0; i < 4; i++) {
                x = mx + (i * mcx);

                setLowerClip(g);
                drawSpriteRegion(g, this.background, this.spriteData, FRAME_HUD_CELL, x, y, 0, 0, mcx, my);
            }

            x = mx + (4 * mcx);
            // The right cap is pulled back so it never runs past x = 128.
            x = (x + mx) > 128 ? 128 - mx : x;

            setLowerClip(g);
            drawSpriteRegion(g, this.background, this.spriteData, FRAME_HUD_BG, x, y, mx, 0, mx, my);

            if (aiMode != MODE_MENU) {
                // Draw first player's level.
                x = (128 - totalScoreWidth()) / 2 - (ax);

                y = 127 - getFrameHeight(FRAME_HUD_BG);

                y = y + ((getFrameHeight(FRAME_HUD_BG) - ay) / 2);

                setLowerClip(g);
                // The level cells frame the centred score: the first ends at the score's left
                // edge, the second starts 1 pixel past its right edge.
                drawSpriteRegion(g, this.background, this.spriteData, FRAME_DIFFICULTY, x, y, difficulty * ax, 0, ax, ay);

                // Draw second player's level.
                x = (128 + totalScoreWidth()) / 2 + 1;

                setLowerClip(g);
                drawSpriteRegion(g, this.background, this.spriteData, FRAME_DIFFICULTY, x, y, nextPlayer * ax, 0, ax, ay);
            }

            setLowerClip(g);
            drawHud2(g);
            return;
        }
    }

    /*
     * Width of a number drawn with at least padChar digits.
     */
    private int sumDigitWidths(int value, int padChar) {
        int w = 0;
        if (value < 0) {
            value = 0;
        }

        // Loops until the value is used up and the padding is met, so 7 with padChar 2 measures as
        // "07". A value of 0 with padChar 0 measures as 0 wide.
        while ((value > 0) || (padChar > 0)) {
            /*
             * Right-most digit.
             */
            int rightDigit = value % 10;
            value /= 10;

            w += getFrameWidth(digitFrame(rightDigit));
            padChar--;
        }

        return w;
    }

    private int totalScoreWidth() {
        int w = sumDigitWidths(lapCounts[0], 1);
        w += sumDigitWidths(lapCounts[1], 1);
        w += getFrameWidth(FRAME_FONT1);
        return w;
    }

    private int timeWidth() {
        int w = sumDigitWidths(halfCounter, 1);
        w += sumDigitWidths(minuteCounter, 2);
        w += getFrameWidth(FRAME_TIME1);
        return w;
    }

    private void drawHud2(Graphics graphics) {
        boolean noScores;
        if (aiMode == MODE_MENU) {
            // The countdown is hidden at the very start: turn 1 with both counters at 0.
            noScores = (firstTurn == 1 && halfCounter == 0 && minuteCounter == 0);
            if (!noScores) {
                /*
                 * Seconds counted down by the timer.
                 */
                int second_limit = 20;

                // A 20-second countdown from elapsedMs, clamped at 0 and drawn as two digits.
                int remaining = (second_limit) - elapsedMs / 1000;
                if (remaining < 0) {
                    remaining = 0;
                }
                int x = (128 - sumDigitWidths(remaining, 2)) / 2;
                drawNumber(graphics, x, 2, remaining, 2);
            }
        } else {
            /*
             * Draw centered scores and time bars.
             */
            int w = 128 / 2;
            // Numbers are centred vertically between carDepth and y = 127, using the height of a
            // digit frame.
            int y = carDepth + (127 - carDepth) / 2;

            int x = w - (totalScoreWidth() / 2);
            y = y - (getFrameHeight(54) / 2);
            drawNumber(graphics, x, y, lapCounts[0], 1);
            x += sumDigitWidths(lapCounts[0], 1);

            drawFrame(graphics, x, y, FRAME_FONT1);
            x += getFrameWidth(FRAME_FONT1);
            drawNumber(graphics, x, y, lapCounts[1], 1);

            // The time ends at x = 123, with minutes padded to two digits.
            x = 123 - timeWidth();
            drawNumber(graphics, x, y, halfCounter, 1);
            x += sumDigitWidths(halfCounter, 1);

            drawFrame(graphics, x, y, FRAME_TIME1);
            x += getFrameWidth(FRAME_TIME1);
            drawNumber(graphics, x, y, minuteCounter, 2);

            // The sum of base, bonus and cupBonus is drawn at x = 5.
            drawNumber(graphics, 5, y, base + bonus + cupBonus, 1);
        }
    }

    private void drawFrame(Graphics graphics, int x, int y, int frameIndex) {
        graphics.setClip(0, 0, 128, 127);
        drawSpriteSized(graphics, this.background, this.spriteData, frameIndex, x, y);
    }

    private void drawNumber(Graphics graphics, int x, int y, int number, int e) {
        /*
         * For right justification.
         */
        int r = 0;
        if (number < 0) {
            number = 0;
        }
        // Start at the left edge of the rightmost digit, which is the padded width minus that
        // digit's width. Each step then moves left by the width of the next digit.
        r = sumDigitWidths(number, e);
        r -= sumDigitWidths(number % 10, 1);
        x += r;
        // Digits come out right to left, padded with zeros up to e digits. For example, 5 with e =
        // 2 draws "05", and 0 with e = 0 draws nothing.
        while ((number > 0) || (e > 0)) {
            /*
             * Right-most digit.
             */
            int rightDigit = number % 10;
            number /= 10;

            /*
             * Next from right.
             */
            int nextFromRight = number % 10;
            graphics.setClip(0, 0, 128, 127);
            drawSpriteSized(graphics, this.background, this.spriteData, digitFrame(rightDigit), x, y);
            x -= getFrameWidth(digitFrame(nextFromRight));
            e--;
        }
    }

    /**
     * Digits 0 to 9 map to frames 53 to 62; n must stay in that range.
     */
    private int digitFrame(int n) {
        return (53 + n);
    }

    public void drawLivesBar(Graphics g) {
        int barHeight = 3;

        int stepWidth = 2; /* Width of one segment. */
        int bw = 51; /* Total length of the bar. */
        int maxLifeBarUnits = (bw / (stepWidth + 1));
        // Segments scale linearly from 0 at a cooldown of 500 to 17 at 2000 (51 / 3 = 17). At or
        // below 500 no bar is drawn; above 2000 nothing clamps the count, so it exceeds 17.
        int value = ((cooldowns3[activePlayer] - 500) * maxLifeBarUnits) / 1500;

        int y = 127 - getFrameHeight(FRAME_LIVES_B) - 1;

        int startX = 1;

        /*
         * Draw frame.
         */
        setTopClip(g);
        drawSpriteSized(g, this.background, this.spriteData, FRAME_LIVES_B, 0 + 2, y + 2);
        setFieldClip(g);

        if (value > 0) {
            int barY = carDepth - barHeight - 3;

            int width = 1; /* Gap between segments. */
            startX = startX + getFrameWidth(FRAME_LIVES_B);

            startX += 2;

            g.setColor(0x000000);
            g.fillRect(startX, barY, value * (stepWidth + width) + 1, barHeight + 2);

            for (int item = 0; item < value; item++) {
                // Colour runs from yellow at the first segment toward red at the last.
                g.setColor(255, 255 - 255 * item / maxLifeBarUnits, 0);
                g.fillRect(
                        startX + width + (item * (stepWidth + width)),
                        barY + width,
                        stepWidth,
                        barHeight);
            }
        }
    }

    public void drawTimerBar(Graphics g) {
        int barHeight = 3;

        int heightBase = barHeight;

        int startIndex = 127;
        int stepWidth = 2; /* Width of one segment. */
        int bw = 51 / (stepWidth + 1); /* Number of segments in a full bar. */
        int maxLifeBarUnits = bw;

        int value = (((idleTicks) * maxLifeBarUnits) / 1200);

        int x = startIndex;

        int y = 1;

        // Squaring over 17 makes the bar grow slowly at first: 600 idle ticks give 8, then 64 / 17
        // = 3 segments; 1200 ticks give the full 17.
        value = (value * (value)) / bw;
        if (value > 0) {
            setFieldClip(g);
            g.setColor(0x000000);
            // This bar is anchored at x = 127 and grows leftward.
            g.fillRect(x - (value * (stepWidth + 1)) - 1, y, value * (stepWidth + 1) + 1, barHeight + 2);

            for (int item = 0; item < value; item++) {
                int shade = (128 * item) / bw;

                int red = 0xC0 - shade;
                int green = 0xC0 - shade;
                int blue = 0xFF - shade / 2;

                g.setColor(red, green, blue);

                g.fillRect(startIndex - ((item + 1) * (stepWidth + 1)), y + 1, stepWidth, barHeight);
            }
        }

        // The button icon is drawn whether or not any segment shows, under the bar at y = 7.
        x = (startIndex - getFrameWidth(FRAME_BUTTON_SMALL));

        y = 1 + (heightBase) + 3;
        drawSpriteAt(g, this.background, this.spriteData, FRAME_BUTTON_SMALL, x, y);
    }

    public void drawProgressBar(Graphics g) {
        int barHeight = 3;

        int startIndex = 1;
        int stepWidth = 2; /* Width of one segment. */
        int bw = 51 / (stepWidth + 1); /* Number of segments in a full bar. */
        int maxLifeBarUnits = bw;

        // Linear: 8 segments at 600 idle ticks, 17 at 1200, growing rightward from x = 1; past
        // 1200 the count exceeds 17.
        int value = (((idleTicks) * maxLifeBarUnits) / 1200);

        int x = startIndex;

        int y = 1;

        if (value > 0) {
            setFieldClip(g);
            g.setColor(0x000000);
            g.fillRect(x, y, value * (stepWidth + 1) + 1, barHeight + 2);

            for (int item = 0; item < value; item++) {
                g.setColor(255, 255 - 255 * item / maxLifeBarUnits, 0);

                g.fillRect(startIndex + (item * (stepWidth + 1)) + 1, y + 1, stepWidth, barHeight);
            }

            // The icon under the bar appears only while at least one segment shows.
            drawSpriteAt(g, this.background, this.spriteData, FRAME_LIVES_A, x, y + barHeight + 3);
            return;
        }
    }

    public void drawSortedEntries(Graphics graphics) {
        int[] list = new int[OVERLAY_SLOTS];
        boolean markerDrawn = false;

        int slot = 0;
        while (slot < OVERLAY_SLOTS) {
            list[slot] = 0;
            slot++;
        }

        /*
         * Count, for each entry, how many entries are drawn before it.
         */
        slot = 0;
        // Each entry's draw rank is the number of other entries at or above its Y. A dead entry is
        // ranked only against other dead entries, a living one against all. Ranks fall in 0 to 5.
        // With equal Y each counts the other, so both share a rank, one rank value goes unused,
        // and the tied entries draw in index order.
        while (slot < OVERLAY_SLOTS) {
            int p = 0;
            while (p < OVERLAY_SLOTS) {
                if (slot != p) {
                    int xSum = carYs[slot];
                    int ySum = carYs[p];

                    if (aiMode == MODE_FREECAM) {
                        if (slot == focusCar) {
                            // In free-camera mode the focus car is sorted by cameraOffset, shifted
                            // left 7 bits before it is compared with the carYs values.
                            xSum = cameraOffset << 7;
                        } else if (p == focusCar) {
                            ySum = cameraOffset << 7;
                        }
                    }

                    if (xSum <= ySum && (isAlive(p) || !isAlive(slot))) {
                        list[p]++;
                    }
                }
                p++;
            }
            slot++;
        }

        int z = 0;
        // Walks ranks in order; the inner scan visits every entry holding the current rank, so
        // each of the six entries is visited exactly once.
        while (z < OVERLAY_SLOTS) {
            int ch = 0;
            while (ch < OVERLAY_SLOTS) {
                if (z == list[ch]) {
                    // The marker goes in once: before the first entry whose Y lies past the ball's
                    // Y plus viewHeight, so those entries cover it. When finished, it goes before
                    // the controlled player if its lane is at most 1 or exactly 7, otherwise right
                    // after that player.
                    if ((markerDrawn == false) && (finished == false) && (getBallY() + viewHeight < carYs[ch])) {
                        markerDrawn = true;
                        drawPlayerMarker(graphics);
                    } else if ((markerDrawn == false) && (finished == true) && (controlledPlayer == ch) &&
                            (laneIndices[ch] <= 1 || laneIndices[ch] == 7)) {
                        markerDrawn = true;
                        drawPlayerMarker(graphics);
                    }

                    if (aiMode == MODE_FREECAM && ch == focusCar) {
                        drawTackleMark(graphics);
                        drawUnit(graphics, focusCar);
                    } else if (drawn[ch]) {
                        drawUnit(graphics, ch);
                    }

                    if ((markerDrawn == false) && (finished == true) && (controlledPlayer == ch)) {
                        markerDrawn = true;
                        drawPlayerMarker(graphics);
                    }
                }
                ch++;
            }
            z++;
        }
        // Nothing triggered the marker, so it is drawn last, over every entry.
        if (markerDrawn == false) {
            drawPlayerMarker(graphics);
        }
    }

    public int getLabelX(int index) {
        return 14 + index;
    }
}
