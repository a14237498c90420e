import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Pelin pääruutu: valikkolistat, paitojen valinta, pelaajien alkuasettelu ja kentän piirto.
public class BattleCanvas extends BaseCanvas
{
    private static final int ATK_OUT = 7;
    private static final int ATK_IN = 8;

    private GameApp app;
    private boolean exitPending = false;
    private boolean pausePending = false;
    private boolean SettingOpen;
    private int csi = -1;
    private int cst = 0;
    private int phase;
    private int gameMode;
    private boolean screenInitDone = false;
    private int selectedSlot;
    private int lastSlot;
    private int[] slotTable;
    private int timerA;
    private boolean loaded;
    private boolean imagesReady;
    private int deathX;
    private int deathY;
    private int goalFlashTimer;
    private boolean overlayVisible;
    private int[] eventQueue = new int[100];
    private int eventCount;
    private int gameTimer;
    private int frameTimer;
    private boolean screenPainted = false;
    private short[] soccerFrames = null;
    private short[] shirtFrames = null;
    private short[] titleFrames = null;
    private int messageIndex;
    private int tickCount = 0;
    private int animCounter = 0;
    private int iconWidth;
    private int iconHeight;
    private boolean keyHeld = false;
    private int ballXFine;
    private int ballYFine;
    private int velocityX;
    private int velocityY;
    private int ballX;
    private int ballYPos;
    private int nonstarterCount;
    private int lineupIndex;
    private int ballAssignTimer;
    private int[] formationOrder;
    private int lineupLength;
    private boolean[] superFlag;
    private boolean[] ownedBySide;
    private int ballPosX;
    private int ballPosY;
    private int cursorTimer;
    private int mapX;
    private int mapY;
    private int state;
    private int centerX;
    private int centerYOffset;
    private int aiDelay;
    private int blockTimerReset;
    private int iconSize;
    private int iconSizeB;
    private int idleTicks;
    private int holdTimer;
    private boolean finished;
    private int controlledPlayer;
    private int boostTimer;
    private int controlMode;
    private int idleTime;
    private int hitDelay;
    private int cooldownTimer;
    private int cooldownTicks;
    private int mode;
    private int formationTimer;
    private int[] cameraX;
    private int[] cameraY;
    private int[] jumpTable;
    private int[] cellX;
    private int[] cellY;
    private int[] passCounters;
    private int[] vibeCounters;
    private int[] ballDistArr;
    private int[] accelX;
    private int[] health;
    private int[] health2;
    private int[] moveDelays;
    private int[] jumpTypeTable;
    private int[] controlLevels;
    private int[] menuCounts;
    private int[] animTimers;
    private int[] turnAccum;
    private int[] aimTimers;
    private int[] kickTimers;
    private int[] laneIndices;
    private int[] directions;
    private int[] passTimers;
    private int[] tackleTimers;
    private boolean[] gotBall;
    private boolean[] inPlay;
    private int mapCols2;
    private int mapRows2;
    private int[] attackTargets;
    private int[] shootTimers;
    private int[] markerSizes;
    private int roundTimer;
    private int typeReadyCount;
    private boolean replayMode = false;
    private boolean settingsApplied = false;
    private int waveTick = 0;
    private int waveOffset = 0;
    private boolean[] BF_OK;
    private int[] teamStats;
    private int[] sideValues;
    private boolean[] sideFlags;
    private boolean[] keyStates;
    private boolean[] slotFlags;
    private int bonus;
    private int base;
    private int halfCounter;
    private int[] scoreArr;
    private int phaseIndex;
    private int dat3;
    private int sideShift;
    private int aiPick;
    private int[] carrierFlag;
    private boolean done;
    private int chargeLevel;
    private int ballSize;
    private int delay;
    private Image titleImage = null;
    private Image backgroundImage = null;
    private Image soccerImage = null;
    private Image fontImage = null;
    private Image[] icons;
    private Image[] cupIcons;
    private int activePlayer = 0;
    private boolean ballKicked = false;
    private int ballMode;
    private int elapsedTotal;
    private List list = null;
    public static Command restartCommand;
    private int[] speedSettings;
    private int[] animFrames2;
    private int[] recoverTimers;
    private int[] stunTimers;
    private int[] pathX;
    private int[] fouledTimers;


    // Piirretään valikkoruudun tausta, otsikkokuva ja otsikkoteksti.
    public void drawTitleScreen(Graphics gc, String shirt) {
        int b2 = 0;
        int y = 0;
        int y2 = getHudHeight();
        int height2 = 127 - y2 - 6;

        // Yläpalkki liukuvärillä
        setTopClip(gc);
        gc.setColor(255, 255, 128);
        gc.fillRect(b2, y, 127, 2);
        for (int i = 0; i < y2; i++)
        {
            // Dividing by y2 - 1 requires getHudHeight() to be at least 2; with 1 the division by
            // zero throws. Example: with y2 = 10, the last row is (191, 99, 0).
            int redFoo = 255 - 64 * i / (y2 - 1);
            int greenFoo = 255 - 156 * i / (y2 - 1);
            gc.setColor(redFoo, greenFoo, 0);
            gc.fillRect(0, i + 2, 127, 1);
        }
        gc.setColor(0, 0, 0);
        gc.fillRect(0, y2 + 2, 128, 2);
        gc.fillRect(127, 0, 1, y2 + 4);

        // Taustaväri
        gc.setColor(0, 156, 224);
        gc.fillRect(0, y2 + 4, 127, height2);
        gc.setColor(0, 0, 192);
        gc.fillRect(0, 125, 128, 2);
        gc.fillRect(127, y2 + 4, 1, 127 - y2 - 4);

        // Vaaleat palkit taustalla
        int b5 = 10;
        int x5;
        int y5;
        int x6;
        for (int i = 0; i < 3; i++)
        {
            // Widths are 12, 8 and 4 pixels, and their x positions come out as 4, 22 and 40.
            x5 = (3 - i) * 128 / 10 / 3;
            y5 = height2 - 4;
            x6 = b5 + i * 128 / 8 - x5 / 2;
            gc.setColor(0, 208 - 16 * i, 255 - 8 * i);
            gc.fillRect(x6, y2 + 4 + 2, x5, y5);
        }

        // Otsikkokuva ja -teksti
        drawFullImage(gc, titleImage);
        drawTitle(gc, shirt);
    }

    // Paitojen valintanäkymä: valittu paita, VS-kuva ja muut paidat.
    public void drawShirtPicker(Graphics gc) {
        int ii;
        int br = getHudHeight();
        int b2 = fontImage.getWidth() / 9;
        int y = fontImage.getHeight();
        int height = backgroundImage.getWidth();
        int b4 = backgroundImage.getHeight();
        drawTitleScreen(gc, loadString(10));
        setTopClip(gc);

        // Valittu paita
        int b1 = 64 - height - b2 - 4;
        int y1 = br + (127 - br - b4) / 2 - y - 4;
        if (b1 < 0) b1 = 0;
        if (y1 < br) y1 = br;
        drawShirt(gc, b1, y1, selectedSlot);

        // VS-kuva
        setTopClip(gc);
        b1 += b2 + 2;
        y1 += y + 2;
        gc.drawImage(backgroundImage, b1, y1, 20);

        b1 += height + 2;
        y1 += b4 + 2;
        gc.setClip(0, br + 4, 128, 127 - br - 4);

        // Muut seitsemän paitaa liukuvat paikoilleen
        for (int i = 0; i < 7; i++) {
            ii = i;
            // Shirt i sits at (b1, y1) when roundTimer equals 1000 * i and moves one shirt-step
            // per 1000 units. Example: with roundTimer 3000, shirt 1 is two steps left of b1 and
            // two steps below y1.
            int x2 = b1 - (b2 + 2) * (roundTimer - 1000 * i) / 1000;
            int y2 = y1 + (y + 2) * (roundTimer - 1000 * i) / 1000;
            // The seven shirts skip selectedSlot. With selectedSlot 2, i = 0, 1, 2 draws shirts 0,
            // 1, 3.
            if (selectedSlot <= i) ii++;
            // The clip is reset on every pass because drawShirt narrowed it on the pass before,
            // and again before frame 8 is drawn on top.
            gc.setClip(0, br + 4, 128, 127 - br - 4);
            drawShirt(gc, x2, y2, ii);
            if (i < typeReadyCount) {
                gc.setClip(0, br + 4, 128, 127 - br - 4);
                drawShirt(gc, x2, y2, 8);
            }
        }
    }


    public void drawShirt(Graphics gc, int bx, int by, int n) {
        int b2 = fontImage.getWidth() / 9;
        // clipRect only narrows the current clip, so every caller must reset the clip before
        // calling this. Otherwise the previous shirt's clip hides the next one. fontImage is a
        // strip of nine equal frames; shifting it left by n frame widths leaves only frame n
        // inside the clip.
        gc.clipRect(bx, by, b2, fontImage.getHeight());
        gc.drawImage(fontImage, bx - n * b2, by, 20);
    }

    public void reduceRoundTimer(int aika) {
        roundTimer = roundTimer - aika;
        // The timer never goes below 1000 * typeReadyCount, so the slide stops with shirt
        // typeReadyCount in the front position.
        if (roundTimer < 1000 * typeReadyCount) {
            roundTimer = 1000 * typeReadyCount;
        }
    }

    // Vapautetaan edellisen ruudun kuvat.
    public void releaseImages(int q) {
        switch (q) {
            case 0:
                soccerImage = null;
                break;
            // Leaving a list screen makes this canvas current again, so the List is no longer
            // shown.
            case 2:
            case 3:
            case 4:
                showScreen();
                break;
            case 5:
                titleImage = null;
                break;
            case 6:
                fontImage = null;
                titleImage = null;
                backgroundImage = null;
                break;
            case 7:
                titleImage = null;
                break;
            default:
                break;
        }
    }

    // Siirrytään uuteen ruutuun ja vapautetaan edellisen ruudun kuvat.
    public void enterScreen(int s2) {
        // The old csi is read before it is overwritten, so releaseImages frees the images of the
        // screen being left.
        int s1 = csi;
        cst = 0;
        screenInitDone = false;
        screenPainted = false;
        csi = 1;
        phase = s2;
        timerA = 0;
        if (s2 == 5) {
            SettingOpen = true;
            settingsApplied = false;
        }
        releaseImages(s1);
    }

    // Asetellaan pelaajat kentälle aloitustilanteeseen.
    public void layoutPlayers() {
        int startX, startY;
        // With iconHeight 32 this gives 24 * 4 / 2 = 48 px, the margin the first pair is kept from
        // each side of the 192 px wide area.
        int b2 = 24 * (128 / iconHeight) / 2;
        nonstarterCount = 0;
        lineupIndex = 0;
        ballAssignTimer = 0;
        for (int i = 0; i < 64; i++) gotBall[i] = false;
        for (int i = 0; i < 2; i++) shootTimers[i] = 0;
        for (int i = 0; i < 6; i++) {
            jumpTable[i] = 0;
            ownedBySide[i] = false;
            superFlag[i] = false;
            vibeCounters[i] = 0;
            passCounters[i] = 0;
        }
        // Kokoonpanon kaksi ensimmäistä vierekkäin
        activePlayer = formationOrder[0];
        // Positions are in 1/128 pixel (shifted left by 7). Shift binds weaker than the
        // arithmetic, so with mapCols2 27 the partner sits 18 px right, stored as 2304.
        cameraX[formationOrder[1]] = cameraX[formationOrder[0]] + ((2 * mapCols2) / 3 << 7);
        cameraY[formationOrder[1]] = cameraY[formationOrder[0]];
        laneIndices[formationOrder[0]] = 2;
        laneIndices[formationOrder[1]] = 6;
        jumpTypeTable[formationOrder[0]] = 0;
        jumpTypeTable[formationOrder[1]] = 0;
        if (getPlayerX(formationOrder[0]) < b2) {
            cameraX[formationOrder[0]] = b2 << 7;
            cameraX[formationOrder[1]] = cameraX[formationOrder[0]] + ((2 * mapCols2) / 3 << 7);
        }
        if (getPlayerX(formationOrder[1]) > 192 - b2) {
            cameraX[formationOrder[1]] = (192 - b2) << 7;
            cameraX[formationOrder[0]] = cameraX[formationOrder[1]] - ((2 * mapCols2) / 3 << 7);
        }
        if (getPlayerY(formationOrder[0]) < 96) {
            cameraY[formationOrder[0]] = 96 << 7;
            cameraY[formationOrder[1]] = 96 << 7;
        }
        if (getPlayerY(formationOrder[0]) > 264) {
            cameraY[formationOrder[0]] = 264 << 7;
            cameraY[formationOrder[1]] = 264 << 7;
        }
        // Asetellaan muut kokoonpanon parit
        int b3 = cameraX[formationOrder[0]] - (3 * mapCols2 << 7);
        int y3 = cameraY[formationOrder[0]];
        if (b3 < 24 << 7) b3 = 24 << 7;
        // formationOrder[i + 1] is read, so lineupLength must be even and at most the array
        // length.
        for (int i = 2; i < lineupLength; i += 2) {
            int a = formationOrder[i];
            int b = formationOrder[i + 1];
            int bx = b3;
            int by = y3;
            if (i == 4) {
                startY = by + (2 * mapRows2 << 7);
                cameraY[a] = startY;
                cameraY[b] = startY;
                startX = bx + mapCols2;
                cameraX[a] = startX;
                startX += (2 * mapCols2 / 3 << 7);
                cameraX[b] = startX;
            } else {
                if (i == 2) {
                    startX = bx + (mapCols2 * 4 << 7);
                    startY = by - ((5 * mapRows2) / 4 << 7);
                } else {
                    startX = bx + ((3 * mapCols2) / 2 << 7);
                    startY = by - ((3 * mapRows2) / 4 << 7);
                }
                startY += (3 * mapRows2) / 2;
                cameraY[a] = startY;
                cameraY[b] = startY;
                cameraX[a] = startX;
                startX += (2 * mapCols2 / 3 << 7);
                cameraX[b] = startX;
            }
        }
        // Kokoonpanon ulkopuoliset pelaajat satunnaisiin paikkoihin
        int b6 = 3;
        // Players 0–2 are spread below y3 and players 3–5 above it, one column per pass. Each
        // column is 2 * mapCols2 = 54 px further right. Players already in the formation keep
        // their places.
        for (int i = 0; i < 3; i++) {
            boolean aiOk = false;
            vibeCounters[i] = 0;
            for (int j = 0; j < lineupLength && !aiOk; j++) if (i == formationOrder[j]) aiOk = true;
            if (!aiOk) {
                // The shift covers the whole bracketed sum, so the vertical distance is 36 +
                // randomOffset pixels.
                cameraY[i] = y3 + (((3 * mapRows2) / 2) + randomOffset(mapRows2) << 7);
                cameraX[i] = b3 + (randomOffset(mapCols2) << 7);
                laneIndices[i] = 0;
                clampPosition(i);
            }
            aiOk = false;
            for (int j = 0; j < lineupLength && !aiOk; j++) if (i + b6 == formationOrder[j]) aiOk = true;
            if (!aiOk) {
                cameraY[i + b6] = y3 - (((3 * mapRows2) / 2) - randomOffset(mapRows2) << 7);
                cameraX[i + b6] = b3 + (randomOffset(mapCols2) << 7);
                laneIndices[i + b6] = 4;
                clampPosition(i + b6);
            }
            b3 += (2 * mapCols2) << 7;
        }
        // pathX is copied only after every position, including clamping, is final.
        for (int i = 0; i < 6; i++) pathX[i] = cameraX[i];
        System.out.println("Initfight + paikkojen määrittäminen ");
        updateCamera(0);
    }

    // Tyhjennetään valikkolista.
    public void clearList() {
        if (list != null) {
            while (list.size() > 0) {
                list.delete(0);
            }
        }
        list = null;
    }

    public void showScreen() {
        Display d = Display.getDisplay(super.app);
        d.setCurrent(this);
    }

    // Koodi 50 rakentaa valikkolistan, koodi 100 näyttää sen.
    public void updateList(int c, int typ) {
        if (c == 50) {
            clearList();

            switch (typ) {
                case 2:
                    list = new List(loadString(13), List.IMPLICIT);
                    loadCupIcons();
                    try {
                        list.append(loadString(11), Image.createImage(cupIcons[0]));
                        list.append(loadString(12), Image.createImage(cupIcons[1]));
                    } catch (Exception err) {
                    }
                    break;
                case 3:
                    list = new List(loadString(8), List.IMPLICIT);
                    loadShirtIcons();
                    try {
                        for (int i = 0; i < 8; i++)
                            list.append(loadString(i), Image.createImage(icons[i]));
                    } catch (Exception err) {
                    }
                    break;
                case 4:
                    // This reuses the icons loaded for type 3, so that list must have been built
                    // first. A failed image stops appending and keeps the entries added so far.
                    list = new List(loadString(9), List.IMPLICIT);
                    try {
                        for (int i = 0; i < 8; i++)
                            if (selectedSlot != i)
                                list.append(loadString(i), Image.createImage(icons[i]));
                    } catch (Exception err) {
                    }
                    break;
            }

            ((Displayable) list).addCommand(restartCommand);
        } else if (c == 100) {
            Display d = Display.getDisplay(super.app);
            d.setCurrent(list);
            ((Displayable) list).setCommandListener(this);
        }
    }

    public synchronized void commandAction(Command comm, Displayable d) {
        // Only valid while a List is current. restartCommand is checked before any selection is
        // read.
        List LCurrent = (List) (Display.getDisplay(super.app)).getCurrent();

        if (csi == 2) {
            if (comm == restartCommand) {
                exitPending = true;
                SettingOpen = false;
            } else {
                switch (LCurrent.getSelectedIndex()) {
                    case 0:
                        // The first entry sets gameMode 1 and leads to the opponent list. The
                        // second sets gameMode 0 and goes straight to screen 5.
                        gameMode = 1;
                        enterScreen(3);
                        break;
                    case 1:
                        gameMode = 0;
                        enterScreen(3);
                        break;
                }
            }
        } else if (csi == 3) {
            if (comm == restartCommand) {
                enterScreen(2);
            } else {
                selectedSlot = LCurrent.getSelectedIndex();
                if (gameMode == 0) {
                    typeReadyCount = -1;
                    // lastSlot is moved past selectedSlot with the same skip rule as list 4.
                    if (selectedSlot <= lastSlot) lastSlot++;
                    enterScreen(5);
                } else
                    enterScreen(4);
            }
        } else if (csi == 4) {
            if (comm == restartCommand) enterScreen(3);
            else {
                int im;
                im = LCurrent.getSelectedIndex();
                // List type 4 leaves out selectedSlot, so an index at or past it maps back one
                // slot higher. With selectedSlot 2, index 2 means slot 3.
                if (selectedSlot <= im) im++;
                lastSlot = im;
                enterScreen(5);
            }
        }
        super.commandAction(comm, d);
    }

    // Latausvaiheet ottelun alkuun.
    public void loadStep(int km3) {
        switch (km3) {
            case 0:

                if (gameMode == 0) {
                    formationTimer = typeReadyCount;
                } else {
                    formationTimer = lastSlot;
                    // This turns lastSlot into its index among the seven other shirts, using the
                    // same skip rule as the picker.
                    if (selectedSlot <= lastSlot) formationTimer--;
                }
                speedSettings[0] = 800;
                // The second speed falls as formationTimer rises: -1 gives 1200, 0 gives 1000, 1
                // gives 800, 2 gives 500, 3 gives 400, 4 gives 121, 6 gives 1.
                if (formationTimer < 2) speedSettings[1] = 800 + (1 - formationTimer) * 200;
                else if (formationTimer < 4) speedSettings[1] = 400 + (3 - formationTimer) * 100;
                else speedSettings[1] = 1 + (6 - formationTimer) * 60;

                clearList();
                loaded = false;
                imagesReady = false;
                try {
                    if (backgroundImage == null) backgroundImage = Image.createImage("/vs.png");
                    if (fontImage == null) fontImage = Image.createImage("/shirt_icons.png");
                } catch (Exception err) {
                }
                break;
            case 10:
                backgroundImage = null;
                fontImage = null;
                break;
            case 20:
                iconSize = getFrameWidth(0);
                iconSizeB = getFrameHeight(0);
                iconWidth = getFrameHeight(77);
                iconHeight = getFrameWidth(77);
                mapCols2 = 27;
                mapRows2 = 24;
                break;
            case 60:
                try {
                    if (soccerImage == null) {
                        soccerImage = Image.createImage("/soccer.png");
                    }
                } catch (Exception err) {
                    System.out.println("Exception loading soccer.png");
                }
                break;
            case 100:
                SoundPlayer.reset();
                resetMatch(0);
                break;
        }
    }

    // Ottelun tai puoliajan aloitus; km == 0 nollaa myös pisteet.
    public void resetMatch(int km) {
        delay = 0;
        phaseIndex = km;
        if (km == 0) {
            scoreArr[0] = 0;
            scoreArr[1] = 0;
            halfCounter = 0;
            base = 0;
            bonus = 0;
        }
        for (int i = 0; i < 4; i++) BF_OK[i] = false;
        dat3 = 1;
        // dat3 is always 1 here, so sideShift is 30.
        sideShift = 90 - dat3 * 60;
        aiPick = 0;
        for (int i = 0; i < 6; i++) {
            inPlay[i] = true;
            // Players in slot 0 start with 150 health, the others with 100. health2 keeps the
            // starting value.
            if (getPlayerSlot(i) == 0) health2[i] = 150;
            else health2[i] = 100;
            health[i] = health2[i];
        }
        setMatchState(3);
        setStartingPlayers(km);
    }

    // Valitaan pallollinen pelaaja ja keskitetään pallo hänen kohdalleen.
    public void placeBallCarrier(int km) {
        int i1, i2;

        i1 = 0;
        // Setting i to 3 ends the search. i1 is the first live player among 1 and 2, or 0 without
        // checking. i2 is the first among 4 and 5, or 3.
        for (int i = 1; i < 3; i++) if (isAlive(i)) {
            i1 = i;
            i = 3;
        }
        i2 = 3;
        for (int i = 1; i < 3; i++) if (isAlive(i + 3)) {
            i2 = i + 3;
            i = 3;
        }
        activePlayer = i1;
        if (km == 0) controlledPlayer = i1;
        else controlledPlayer = i2;

        carrierFlag[controlledPlayer] = 0;
        finished = true;

        // Asetetaan pallo hahmon keskelle
        mapX = cameraX[controlledPlayer] + ((((mapCols2 - iconSize) / 2) << 7));
        mapY = cameraY[controlledPlayer] + ((((mapRows2 - iconSizeB) / 2) << 7));
        centerX = mapX;        // alkuarvo
        centerYOffset = mapY;        // alkuarvo

        // Subtracting 64, half the 128 px screen, keeps the ball centred horizontally.
        ballX = getBallCenterX() - 64;
        ballYPos = getBallCenterY() - (ballSize / 2);
        ballXFine = ballX << 7;
        ballYFine = ballYPos << 7;
        velocityX = 0;
        velocityY = 0;
    }

    public void assignLane(int km) {
        int JT;
        if (chooseAction(km) == ATK_OUT) {
            // Home base lane 0 and away base lane 4 are mirrored: outward gives 7 and 5, inward
            // gives 1 and 3.
            if (isHome(km)) JT = 0 + 7;
            else JT = 4 + 1;
        } else if (chooseAction(km) == ATK_IN) {
            if (isHome(km)) JT = 0 + 1;
            else JT = 4 - 1;
        } else if (isHome(km)) JT = 0;
        else JT = 4;
        laneIndices[km] = JT;
        directions[km] = JT;
    }

    // Nollataan pelitilanne ja asetetaan pelaajat aloituspaikoilleen.
    public void setStartingPlayers(int km) {
        goalFlashTimer = 0;
        controlMode = 0;
        aiDelay = 0;
        state = 0;
        mode = 0;
        blockTimerReset = 0;
        boostTimer = 0;
        cooldownTimer = 0;
        cooldownTicks = 0;
        hitDelay = 0;
        idleTime = 1000;
        chargeLevel = 0;
        idleTicks = 0;
        holdTimer = 0;
        ballKicked = true;

        for (int i = 0; i < 2; i++) animFrames2[i] = 0;
        for (int i = 0; i < 2; i++) shootTimers[i] = 0;

        for (int i = 0; i < 6; i++) {
            // This evaluates as (x - 13) << 7, so the button point lies at the box's horizontal
            // centre and three quarters down.
            cameraX[i] = getButtonX(i, chooseAction(i)) - (mapCols2 / 2) << 7;        // Alkupisteet
            cameraY[i] = getButtonY(i, chooseAction(i)) - ((3 * mapRows2) / 4) << 7;
            jumpTable[i] = 0;
            accelX[i] = 0;
            assignLane(i);
            // This must follow the cameraX and cameraY updates, because getPlayerX and getPlayerY
            // read them.
            cellX[i] = getPlayerX(i);    // Lasketaan kentän kohta
            cellY[i] = getPlayerY(i);
            ballDistArr[i] = 0;
            moveDelays[i] = 0;
            jumpTypeTable[i] = 0;
            controlLevels[i] = 0;
            animTimers[i] = 0;
            turnAccum[i] = 0;
            menuCounts[i] = 0;
            aimTimers[i] = 0;
            kickTimers[i] = 0;
            tackleTimers[i] = 0;
            passTimers[i] = 0;
            stunTimers[i] = 0;
            recoverTimers[i] = 0;
            pathX[i] = cameraX[i];
            fouledTimers[i] = cameraY[i];
            resetPlayer(i);
        }

        System.out.println("setStartingPlayers");
        // Called after the loop because it reads the fresh cameraX and cameraY.
        placeBallCarrier(km);
        System.out.println("setStartingPlayers ok");
        done = false;
    }

    // Merkit nousevat kohteen yläpuolelle ajastimen kuluessa.
    public void drawGoalSignals(Graphics gc) {
        for (int i = 0; i < 2; i++) {
            if (shootTimers[i] > 0) {
                int xx, yy;
                if (attackTargets[i] >= 0) {
                    xx = playerRawX(attackTargets[i]) - getFrameWidth(markerSizes[i]) / 2;
                    yy = getPlayerY(attackTargets[i]);
                } else {
                    // With no target the marker sits above the ball.
                    xx = getBallCenterX() - getFrameWidth(markerSizes[i]) / 2;
                    yy = getBallY();
                }
                xx -= getScrollX();
                yy -= getScrollY();

                // The marker rises 24 px as the timer runs from 1200 to 0. At 600 it is 12 px up.
                yy -= (((40 * 30) - shootTimers[i]) * 24) / (40 * 30);
                setFieldClip(gc);
                drawSpriteAt(gc, soccerImage, soccerFrames, markerSizes[i], xx, yy);
            }
        }
    }

    public void drawGoalFlash(Graphics gc) {
        if (goalFlashTimer > 0) {
            int fade = 0;
            // Frames 4–6 play during the first 1000 units and frame 7 holds after that. At 7500
            // the value is 1, giving frame 5.
            fade = ((8000 - goalFlashTimer) * 24) / 8000;
            int xx = deathX - getScrollX();
            int yy = deathY - getScrollY();
            setFieldClip(gc);
            if (fade > 3) fade = 3;
            fade = 4 + fade;
            drawSpriteAt(gc, soccerImage, soccerFrames, fade, xx - getFrameWidth(fade) / 2, yy);
        }
    }

    public void paintGame(Graphics gc) {
        // After 3000 in ball mode 1, only a black field and the scoreboard are drawn.
        if (ballMode == 1 && elapsedTotal > 3000) {

            setTopClip(gc);
            gc.setColor(0, 0, 0);
            gc.fillRect(0, 0, 128, 128 - 1);
            paintScoreboard(gc);
        } else {
            // Draw order sets layering: later calls paint over earlier ones.
            updateTarget(gc);

            if (isAlive(activePlayer) && !isInputBlocked()) {
                drawCursor(gc);
            }

            drawGoalFlash(gc);
            drawTargets(gc);
            drawSortedEntries(gc);
            drawHud(gc);

            if (finished && carrierFlag[activePlayer] > 0) {
                drawBattleBars(gc);
                drawTimerBar(gc);
            }

            if (state == 1 || state == 2) {
                drawWaveRows(gc, waveOffset, soccerImage, soccerFrames);
            }

            drawGoalSignals(gc);
            if (isAlive(activePlayer) && !isInputBlocked()) {
                drawTargetMarker(gc);
            }

            paintScoreboard(gc);

            if (ballMode == 2) {
                drawProgressBar(gc);
            }
            drawOverlay(gc);
        }
    }

    // Tyyppi 2 piirtää kuvan aaltoilevana, yhden pikselin levyisinä sarakkeina.
    public void drawWaveRows(Graphics gc, int fxType, Image img, short[] frames) {
        int aimType = 200;
        int fx = frames[aimType + 2];
        int frameW = frames[aimType + 3];
        int xx = frames[aimType];
        int yy = frames[aimType + 1];
        int fw = getFrameWidth(50);
        int fh = getFrameHeight(50);
        int cx = 64;
        int cy = 128 - 65;

        // Only type 2 draws anything; other types return without drawing.
        if (fxType == 2) {
            int x = cx - fw / 2;
            int y = cy - fh / 2;
            for (int i = 0; i < fw; i++) {
                // The time term adds 0–359 to the phase each 2000 ticks of waveTick, while 720 * i
                // / fw spans 0–720 across the width.
                int a1 = waveTick % 2000;
                int a2 = 720 * i / fw;
                int fx2 = fh * sinLookup(a2 + 360 * a1 / 2000) / 256 / 6;
                setFieldClip(gc);
                gc.clipRect(x + i, y + fx2, 1, frameW);
                gc.drawImage(img, x - xx, y - yy + fx2, 20);
            }
            return;
        }
    }

    // Pallo piirretään kolmesta palasta: vasen puolikas, keskiosa ja oikea puolikas.
    public void drawBall(Graphics gc) {
        int width = (ballPosX >> 7) - getScrollX();
        int yy = (ballPosY >> 7) - getScrollY();

        int width2 = getFrameWidth(10) / 4;
        int height2 = getFrameHeight(10);

        int ballPic;
        // The ball frame switches every 250 ticks, but stays at frame 0 while cursorTimer is
        // between 0 and 1000.
        if (cursorTimer > 0 && cursorTimer < 1000) ballPic = 0;
        else ballPic = animCounter % 500 / 250;

        setFieldClip(gc);
        // Frame 10 holds two ball frames, each two quarters wide. With width 16, frame 1 takes its
        // left cap from x 8 and its right cap from x 12.
        drawSpriteOffset(gc, soccerImage, soccerFrames, 10, width, yy, width2 * 2 * ballPic, 0, width2, height2);
        setFieldClip(gc);

        drawSpriteAt(gc, soccerImage, soccerFrames, 11, width + width2, yy + height2 - getFrameHeight(11));

        setFieldClip(gc);
        drawSpriteOffset(gc, soccerImage, soccerFrames, 10, width + width2 + getFrameWidth(11), yy, width2 + width2 * 2 * ballPic, 0, width2, height2);
    }

    public boolean hasMessage() {
        // Valid message indices are 0 to 4.
        return (messageIndex >= 0 && messageIndex < 5);
    }

}
