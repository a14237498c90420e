/*
 * Runs a three-a-side football match, with fights, on a 128-pixel MIDP canvas, along with the
 * menu, briefing, cup and result screens around it. tick steps whatever screenState selects. State
 * 1 is a loader: it calls the load* handler for nextScreen at each 10-point step of loadProgress,
 * then switches to nextScreen. State 0 steps either the match through updateMatch or a fight
 * through stepFighter and updateFightClock. paintScreen draws by the same screenState, while keys
 * and list commands only set flags or call enterScreen, and the per-slot arrays (0..2 home, 3..5
 * away) carry the match state between them. Positions of players, ball, sparks and camera are kept
 * in 1/128 pixel, and cup progress goes to and from the record store "CupSave" through saveCup and
 * loadCup.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

/**
 * Match screen. It steers AI units, resolves charged hits and knock-outs, runs the match clock and
 * draws the briefing, message and result screens. Unit positions and targets are fixed point with
 * 7 fraction bits.
 * It also holds the menu lists, the shirt choice, the players' starting layout and the pitch
 * drawing, the player targeting helpers, the cup's save data and a scrolling text panel.
 */
public class BattleCanvas extends BaseCanvas {
	/**
	 * Width of the random x range used for items and by randomPitchX, which gives positions
	 * 24..167. spawnItems also keeps new items PITCH_X_RANGE / 6 = 24 pixels clear of every
	 * player.
	 */
	private static final int PITCH_X_RANGE = 144;

	/**
	 * Number of spark slots. spawnSparks gives each defender a block starting at defender * 64 / 6
	 * (0, 10, 21, 32, 42 or 53) and writes at most 10 slots, so defender 5 ends at slot 62.
	 */
	private static final int MAX_SPARKS = 64;

	/**
	 * Starting best distance for the search in selectPlayer. It is larger than any distance
	 * between points on the pitch, so the first alive candidate replaces it.
	 */
	private static final int HUGE_DIST = 1000000;

	private GameApp app;

	/**
	 * Set by the back command on the mode list. isExitRequested reports it, and getBonusScore
	 * returns 0 while it is set.
	 */
	private boolean exitPending = false;

	/**
	 * Effect type handed to drawWaveRows while a goal is being celebrated. handleBounds sets it to
	 * 2, the only type drawWaveRows draws.
	 */
	private int goalEffect = 0;

	/**
	 * Set after the first AI step prints its trace line, so the line prints once until resume
	 * clears the flag.
	 */
	private boolean animating = false;

	private boolean cupResumed;

	/**
	 * Screen being shown: -1 before startGame, 1 while loading, 0 the match, 2 the mode list, 3
	 * the shirt list, 4 the opponent list, 5 the briefing, 6 the cup screen, 7 the result and 8
	 * the cup-won screen.
	 */
	private int screenState = -1;

	/**
	 * Milliseconds since the current screen was entered, capped at 40000 by tick. The loader paces
	 * its steps with it.
	 */
	private int stateTimer = 0;

	/**
	 * Screen that the loader (screenState 1) switches to once loadProgress reaches 100.
	 */
	private int nextScreen;

	/**
	 * 0 for the cup and 1 for a one-off match. commandAction sets it from the mode list, and
	 * updateResult, drawResultScreen and getBonusScore branch on it.
	 */
	private int gameMode;

	private boolean backdropPainted = false;

	/**
	 * Shirt index 0..7 of the home side (slots 0..2). It picks colours, labels and the team cell,
	 * and it is stored in the cup record.
	 */
	private int ownTeam;

	/**
	 * Shirt index 0..7 of the away side (slots 3..5). In the cup, loadCupScreen derives it from
	 * cupRound; in a one-off match, the opponent list sets it.
	 */
	private int opponentTeam;

	/**
	 * Sine of 0..90 degrees, scaled so that 90 degrees is about 256. initGame builds it, and
	 * sinLookup reads it for every angle.
	 */
	private int[] sinTable;

	/**
	 * Loader progress, 0 to 100 in steps of 10. It is also the width in pixels of the load bar.
	 */
	private int loadProgress;

	/**
	 * Outcome flags. Both stay false until a winner is decided at full time, by a fight, or by one
	 * side running out of players.
	 */
	private boolean homeWon;

	private boolean awayWon;

	/**
	 * Screen point and remaining time (8000 ms at the start) of the mark left where a knocked-out
	 * fighter lands.
	 */
	private int knockoutMarkX;

	private int knockoutMarkY;

	private int knockoutMarkTimer;

	/**
	 * Font captured by setArea. wrapLine measures with it and paintText draws with it.
	 */
	private Font font;

	/**
	 * Pending scroll request for the text panel: -1 up or 1 down. handleKey sets it and
	 * scrollLines consumes it on the next tick.
	 */
	private int scrollStep;

	/**
	 * True once setText has filled the panel. setArea, enterScreen and setMatchState clear it, and
	 * the draw methods rebuild their text while it is false.
	 */
	private boolean textReady = false;

	/**
	 * Atlas frame table from /soccer.bin with four values per frame: source x, source y, width and
	 * height inside the atlas image.
	 */
	private short[] atlasFrames = null;

	/**
	 * Per-sprite x and y draw offsets, two signed bytes per sprite index, read from /frames.bin.
	 */
	private short[] spriteOffsets = null;

	/**
	 * Rectangles (x, y, w, h per sprite index) filled with the hair colour under each player
	 * sprite.
	 */
	private short[] hairBoxes = null;

	/**
	 * Rectangles per sprite index filled with the trim colour (setTeamColor mode 1) under each
	 * player sprite.
	 */
	private short[] trimBoxes = null;

	/**
	 * Rectangles per sprite index filled with the shirt colour under each player sprite; keepers
	 * get black here.
	 */
	private short[] shirtBoxes = null;

	/**
	 * Number of kick-off tips shown so far. drawOverlay advances it, and the cup record stores it.
	 */
	private int tipIndex;

	/**
	 * Free-running clocks that wrap at 2000 and 1000 ms. They drive sprite blinking, the goal
	 * wave, item animation and the cart frames.
	 */
	private int twoSecondClock = 0;

	private int oneSecondClock = 0;

	/**
	 * Width of atlas frame 77, the first pitch tile. layoutPlayers derives its side margin from
	 * it.
	 */
	private int tileWidth;

	private boolean hasBonus = false;

	/**
	 * Camera position in 1/128 pixel, its speed, and the target scroll position in pixels that
	 * updateCamera steers towards.
	 */
	private int cameraX, cameraY, velocityX, velocityY, targetX, targetY;

	/**
	 * Fight phase: 0 while waiting for fire, 1 while fighting, 2 once the fight is over.
	 */
	private int fightStage;

	/**
	 * Milliseconds since the fight ended, capped at FIGHT_DURATION_MS. The carry-off after a fight
	 * waits until it passes 5000.
	 */
	private int fightOverTime;

	/**
	 * Milliseconds fought so far. It counts only in fightStage 1 and is capped at
	 * FIGHT_DURATION_MS.
	 */
	private int fightTime;

	/**
	 * Fighter pairs built at a drawn full time. Even indices hold home slots and odd indices their
	 * away opponents, and fighters[0] is the fighter the keys control.
	 */
	private int[] fighters;

	/**
	 * Number of fighters[] entries that belong to complete pairs. It only grows by 2, so it is
	 * always even.
	 */
	private int fighterCount;

	/**
	 * Fight input per slot: a held fire key charges a punch, and a held down key guards.
	 */
	private boolean[] punchCharging, guarding;

	/**
	 * Cart position in 1/128 pixel during a carry-off. ballLiftSpeed is the ball's vertical speed
	 * in lift units per second.
	 */
	private int cartXFine, cartYFine, ballLiftSpeed;

	/**
	 * goalScored is 0, or 1 after a home goal in the top net, or 2 after an away goal in the
	 * bottom net. cartWait is the cart's pause beside the player. ballXFine and ballYFine are the
	 * ball's top-left corner in 1/128 pixel. savedScore is the score written to the cup record.
	 */
	private int centerY, cursorX, goalScored, cartWait, ballXFine, ballSpeedX, ballSpeedY, ballYFine, savedScore;

	private int ballWidth, ballHeight;

	private boolean ballHeld;

	/**
	 * Ball control and flight. passTimer blocks automatic player switching while a pass is in the
	 * air, flightTimer counts the flight down, ballMaxSpeed caps each speed axis, kickerLockout
	 * keeps lastKicker off the ball, and shotForce is the force left for hurting a player the ball
	 * hits.
	 */
	private int ballCarrier, actionStep, passTimer, flightTimer, ballMaxSpeed, kickerLockout, shotForce, tackleTimer;

	/**
	 * Sideways push that updateMotion spreads across a flight. kickBall sets it from the shot
	 * power.
	 */
	private int ballSwerveX, ballSwerveY, timestampMs;

	/**
	 * Per-slot arrays, six entries each. Positions are in 1/128 pixel, and timers are in
	 * milliseconds counting down to 0.
	 */
	private int[] playerXFine, playerYFine, knockoutHeights, lastX, lastY, hitFlashTimers, menuCounts, boostLevels, strengthTimers, speedTimers;

	/**
	 * health starts at maxHealth (150 for keepers, 100 for others). dashTimers and knockdownTimers
	 * count down dashes and knock-downs, shotDelays and holdTimers delay AI kick and chase
	 * decisions, hitPower is the damage a dash or punch deals, and playerSpeedX/Y are the current
	 * speeds.
	 */
	private int[] health, maxHealth, dashTimers, knockdownTimers, shotDelays, hitPower, holdTimers, playerSpeedX, playerSpeedY;

	/**
	 * targetSpeedX/Y are the speeds the current speeds ease towards. facings is the drawn
	 * direction and directions the wanted one; turnAccum gathers time to turn the first towards
	 * the second. runAnimTimers loops 0..499 for the run frames.
	 */
	private int[] targetSpeedX, targetSpeedY, facings, directions, turnAccum, runAnimTimers;

	/**
	 * Spark particles. Positions are in 1/128 pixel, and velocities are in 1/128 pixel per second.
	 */
	private boolean[] sparkActive;

	private int[] sparkX, sparkY, sparkVx, sparkVy;

	/**
	 * Cleared once a knocked-out player has been carried off. Drawing, collisions and item pickup
	 * skip players that are off the pitch.
	 */
	private boolean[] onPitch;

	/**
	 * Player box size in pixels, fixed by loadMatch at 27 by 24.
	 */
	private int playerWidth, playerHeight;

	/**
	 * Two pop-up slots used in turn. Each holds the player to show it above (-1 for the ball), the
	 * time left out of 1200 ms, and the atlas frame.
	 */
	private int[] popupPlayers, popupTimers, popupFrames;

	private int nextPopup = 0;

	/**
	 * slideTimer drives the shirt slide on the cup screen. cupRound is the cup round 0..5, or -1
	 * before the first one.
	 */
	private int slideTimer, cupRound;

	private boolean cupLoaded = false;

	private boolean resumeCup = false;

	private int goalClock = 0;

	private int frame = 0;

	/**
	 * Up to four items. Slots 0 and 1 are the speed and strength items, and 2 and 3 restore
	 * health; positions are in pixels.
	 */
	private boolean[] itemOnPitch;

	private int[] itemX, itemY;

	/**
	 * Direction flags per player. Keys set them for the controlled player and updateDirection sets
	 * them for AI players; chooseDirection turns them into a direction.
	 */
	private boolean[] moveRight, moveLeft, moveUp, moveDown, moveUpRight, moveUpLeft, moveDownRight, moveDownLeft;

	/**
	 * Points shown and summed on the result screen. opponentStrength scales AI reaction chances
	 * and sets the away speed floor.
	 */
	private int itemPoints, fightPoints, goalPoints, opponentStrength, commentaryText;

	/**
	 * Goals of home (index 0) and away (index 1).
	 */
	private int[] goals;

	/**
	 * halfIndex is 0 or 1. The clock counts minutes and seconds down, with clockMs holding the
	 * leftover milliseconds. carriedPlayer is the slot on the cart.
	 */
	private int halfIndex, clockMinutes, clockSeconds, clockMs, carriedPlayer;

	/**
	 * Set by resolvePlayerCollision for any player that has speed. updateMatch turns it into
	 * moveTimes.
	 */
	private boolean[] movingFlags;

	/**
	 * Kick state per player: 0 idle, 1 charging, 2 released on the next updateMotion.
	 */
	private int[] kickStates;

	private boolean[] dashRequested;

	private boolean reselectPending;

	/**
	 * shotCharge is the kick charge in milliseconds, 0..SHOOT_CHARGE_MAX. fieldHeight is the pitch
	 * view height above the scoreboard. drawScoreboard draws only while scoreboardDelay is 0; it
	 * is set to 2500 after each draw outside fights and cleared when the clock or score changes.
	 */
	private int shotCharge, fieldHeight, scoreboardDelay;

	/**
	 * Shared generator behind num(), reseeded by initGame from the current time.
	 */
	private static Random random;

	private Image menuBallImage = null;

	private Image vsImage = null;

	private Image atlas = null;

	private Image shirtStrip = null;

	private Image arrowsImage = null;

	private Image[] icons;

	private Image[] cupIcons;

	/**
	 * Home slot that the keys steer. selectPlayer moves it among slots 0..2.
	 */
	private int activePlayer = 0;

	/**
	 * Set by setStartingPlayers and cleared when selectPlayer switches players. While it is set,
	 * taking the ball does not restart the controlled player.
	 */
	private boolean kickoffControl = false;

	/**
	 * Current match state, MATCH_PLAY or one of the MATCH_* values. setMatchState is the only
	 * writer after the start value.
	 */
	private int matchState;

	/**
	 * Milliseconds since the last setMatchState or goal, capped at 20000.
	 */
	private int matchStateTime;

	/**
	 * Menu list built by loadList, or null after clearList.
	 */
	private List list = null;

	/**
	 * Back command attached to every list. commandAction compares against it before reading any
	 * selection.
	 */
	public static Command okCommand;

	/**
	 * speedFloors per team is the lowest speed the AI uses (home 800, away set by strength).
	 * attackLevels per team steers chooseAction. actionTimers delays AI rethinking and, in fights,
	 * times punches. moveTimes, pathX and pathY are the continuous movement time and the AI target
	 * in 1/128 pixel.
	 */
	private int[] speedFloors, attackLevels, actionTimers, moveTimes, pathX, pathY;

    private static final int FIGHT_DURATION_MS = 20000;

    private int score;

    /**
     * chooseAction results that assignFacing turns one step diagonal at kick-off.
     */
    private static final int ATK_OUT = 7;

    private static final int ATK_IN = 8;

    private boolean briefingOpen;

    private boolean loaded;

    private boolean imagesReady;

    private int tileHeight;

    /**
     * Set by a fire press on the text screens and cleared by the update method that acts on it.
     */
    private boolean firePressed = false;

    private int nonstarterCount;

    private int lineupIndex;

    private int ballAssignTimer;

    /**
     * Ball position at the start of the current updateMotion step. The per-pixel interpolation
     * starts from it.
     */
    private int origNextXFine;

    private int origNextYFine;

    /**
     * Full length of the current flight in milliseconds. The swerve build-up divides by it.
     */
    private int flightDuration;

    /**
     * Ball height in lift units. drawBall raises the ball by ballLift * playerHeight / 70000
     * pixels.
     */
    private int ballLift;

    private boolean settingsApplied = false;

    /**
     * Last player to kick or lose the ball. It cannot take or touch the ball again while
     * kickerLockout runs.
     */
    private int lastKicker;

    /**
     * Atlas frame numbers for the scoreboard, the bars and their icons.
     */
    static final int FRAME_SCORE_DASH = 64;

    static final int FRAME_CLOCK_COLON = 63;

    static final int FRAME_LIVES_A = 13;

    static final int FRAME_LIVES_B = 12;

    static final int FRAME_PLAYER = 65;

    static final int FRAME_TEAM_CELLS = 74;

    static final int FRAME_HUD_BG = 51;

    static final int FRAME_HUD_CELL = 52;

    static final int FRAME_BUTTON_SMALL = 76;

    /**
     * Match states besides MATCH_PLAY; only setMatchState stores them.
     */
    static final int MATCH_FIGHT_INTRO = 1;

    static final int MATCH_FIGHT = 2;

    static final int MATCH_KICKOFF = 3;

    static final int MATCH_HALF_TIME = 4;

    static final int MATCH_FULL_TIME = 5;

    static final int MATCH_CARRY_OFF = 6;

    /**
     * Number of entries depth-sorted by drawPlayers; the per-entry arrays it reads need at
     * least this many elements.
     */
    static final int PLAYER_COUNT = 6;

    private int lineHeight;

   private static final int MATCH_PLAY = 0;

   /**
    * Directions 0..7 run clockwise from up in 45-degree steps; dirXOffset and dirYOffset turn them
    * into unit vectors.
    */
   private static final int UP = 0;

   private static final int RIGHT_UP = 1;

   private static final int RIGHT = 2;

   private static final int RIGHT_DOWN = 3;

   private static final int DOWN = 4;

   private static final int LEFT_DOWN = 5;

   private static final int LEFT = 6;

   private static final int LEFT_UP = 7;

   private static final int DIR_MAX = 8;

   /**
    * Divisor that turns speed times milliseconds into 1/128 pixel. A speed of 1024 for 1000 ms
    * moves 5333 units, about 42 pixels.
    */
   private static final int MAX_VELOCITY = 192;

   /**
    * Length of a dash. Its speed fades linearly over this time.
    */
   private static final int DASH_MS = 1400;

   /**
    * Full kick charge in milliseconds. It is also the scale of the pass/shot split and of the shot
    * speed.
    */
   private static final int SHOOT_CHARGE_MAX = 1200;

    /**
     * Text panel geometry set by setArea. maxLineWidth is the panel width less 4, and framed draws
     * a box behind the text.
     */
    private int maxLineWidth;

    private boolean framed;

    /**
     * Palette index per wrapped line, indexed like wrappedLines; both hold up to 100 lines.
     */
    private int[] fontColors = new int[100];

    private int canvasWidth;

    private int canvasHeight;

    private int canvasX;

    private int canvasY;

    /**
     * Number of wrapped lines stored so far; setText and wrapLine append to it.
     */
    private int lineCount = 0;

    private String[] wrappedLines = new String[100];

    /**
     * Rows that fit on one page, and the first wrapped line shown.
     */
    private int linesPerPage;

    private int topLine;


	/**
	 * Sets the canvas up once: the random seed, any saved cup, the atlas tables and all per-slot
	 * arrays. load() has to run before fieldHeight is computed, because getFrameHeight reads
	 * atlasFrames.
	 */
	public void initGame(Object obj) throws Exception {
		super.initGame(obj);
		app = (GameApp) obj;

		BattleCanvas.random = new Random(System.currentTimeMillis());
		icons = new Image[8];
		cupIcons = new Image[3];
		load();
		// A failed load of the saved cup is ignored and setup continues.
		try {
			loadCup("CupSave");
		}
		catch (Exception e) { }
		// A valid cup record sets both resume flags, and resume() then opens the cup screen with
		// it.
		if (cupLoaded) {
			cupResumed = true;
			resumeCup = true;
		}
		else {
			cupResumed = false;
			resumeCup = false;
		}
		// The pitch view is the 127-pixel screen less the height of scoreboard frame 51.
		fieldHeight = 127 - getFrameHeight(51);
		sinTable = new int[91];
		itemOnPitch = new boolean[4];
		itemX = new int[4];
		itemY = new int[4];
		onPitch = new boolean[6];
		fighters = new int[6];
		knockoutHeights = new int[6];
		strengthTimers = new int[6];
		boostLevels = new int[6];
		speedTimers = new int[6];
		movingFlags = new boolean[6];
		hitFlashTimers = new int[6];
		punchCharging = new boolean[6];
		guarding = new boolean[6];
		moveRight = new boolean[6];
		moveLeft = new boolean[6];
		moveUp = new boolean[6];
		moveDown = new boolean[6];
		moveUpRight = new boolean[6];
		moveUpLeft = new boolean[6];
		moveDownRight = new boolean[6];
		moveDownLeft = new boolean[6];
		kickStates = new int[6];
		dashRequested = new boolean[6];
		playerXFine = new int[6];
		playerYFine = new int[6];
		holdTimers = new int[6];
		sparkActive = new boolean[MAX_SPARKS];
		sparkX = new int[MAX_SPARKS];
		sparkY = new int[MAX_SPARKS];
		sparkVx = new int[MAX_SPARKS];
		sparkVy = new int[MAX_SPARKS];
		menuCounts = new int[6];
		health = new int[6];
		maxHealth = new int[6];
		dashTimers = new int[6];
		knockdownTimers = new int[6];
		shotDelays = new int[6];
		hitPower = new int[6];
		lastX = new int[6];
		lastY = new int[6];
		targetSpeedX = new int[6];
		targetSpeedY = new int[6];
		playerSpeedX = new int[6];
		playerSpeedY = new int[6];
		runAnimTimers = new int[6];
		facings = new int[6];
		directions = new int[6];
		turnAccum = new int[6];
		moveTimes = new int[6];
		actionTimers = new int[6];
		pathX = new int[6];
		pathY = new int[6];
		attackLevels = new int[2];
		speedFloors = new int[2];
		goals = new int[2];
		popupFrames = new int[2];
		popupTimers = new int[2];
		popupPlayers = new int[2];
		okCommand = new Command(getText(5), Command.BACK, 2);

		// fixed-point sine table, one entry per degree from 0 to 90
		long kx = 2L * 32768 * 31415L / 360 / 10000;
		int y = 0;
		int y2 = 32768;
		// kx works out to 571. Each pass stores y >> 7 first, then turns the pair: y2 loses y * kx
		// >> 15 and y gains the new y2 * kx >> 15. y therefore follows a sine of amplitude 32768
		// one entry at a time, and the stored values end near 256.
		for (int r = 0; r <= 90; r++) {
			sinTable[r] = y >> 7;
			y2 -= (y * kx) >> 15;
			y += (y2 * kx) >> 15;
		}

	}

	/**
	 * Loader hook for the result screen. Step 0 starts a jingle chosen by homeWon. Step 30 loads
	 * the menu ball image unless it is already held; a failed load leaves it null.
	 */
	public void loadResultScreen(int timerCount) {
		if (loadProgress == 0) {

			if (homeWon) {
				Sound.playWinJingle();
			}
			else {
				Sound.playLoseJingle();
			}
		}
		else {
			if (timerCount == 30) {
				if (menuBallImage == null)
					try {
						menuBallImage = Image.createImage("/menu_ball.png");
					}
					catch (Exception e) { }
			}
		}
	}

	/**
	 * Loader hook for the cup-won screen. Only step 30 acts, loading the menu ball image if it is
	 * absent.
	 */
	public void loadCupWonScreen(int timerCount) {
		if (loadProgress != 0) {
			if (timerCount == 30) {
				if (menuBallImage == null)
					try {
						menuBallImage = Image.createImage("/menu_ball.png");
					}
					catch (Exception e) { }
			}
		}
	}

	/**
	 * Loader hook for the cup screen. Step 0 moves to the next round and picks its opponent, step
	 * 30 loads the shirt strip, and step 70 loads the menu ball and VS images. Load failures leave
	 * those fields null.
	 */
	public void loadCupScreen(int timerCount) {
		switch (timerCount) {
			case 0:
				// cupRound is -1 after a new cup is chosen, so the first pass makes it round 0. A
				// resumed cup continues from its saved round.
				cupRound++;
				opponentTeam = cupRound;
				// The index equal to ownTeam is skipped, so ownTeam 2 with cupRound 2 gives
				// opponentTeam 3.
				if (opponentTeam >= ownTeam)
				{
					opponentTeam++;
				}

				// updateCupScreen counts this down to 1000 * cupRound, so the shirts slide for
				// 6000 - 1000 * cupRound ms: 6000 in round 0 and 1000 in round 5.
				slideTimer = 6000;
				break;
			case 30:

				for (int index = 0; index < 9; index++) {
					try {
						if (shirtStrip == null) {
							shirtStrip = Image.createImage("/shirt_icons.png");
						}

					}
					catch (Exception e) { }
				}

				break;
			case 70:
				try {
					if (menuBallImage == null) {
						menuBallImage = Image.createImage("/menu_ball.png");
					}

					if (vsImage == null) {
						vsImage = Image.createImage("/vs.png");
					}
				}
				catch (Exception e) { }
				break;
		}
	}

	/**
	 * Loader hook for the briefing. Step 0 stops any sound and starts the title music; step 30
	 * loads the menu ball image.
	 */
	public void loadBriefing(int timerCount) {
		if (timerCount == 0) {
			Sound.stop();
			Sound.playTitleMusic();
		}
		else {
			if (timerCount == 30) {
				if (menuBallImage == null)
					try {
						menuBallImage = Image.createImage("/menu_ball.png");
					}
					catch (Exception e) { }

			}
		}
	}

	/**
	 * Main update, called with the milliseconds since the last call. Panel scrolling and the
	 * animation clocks run on every screen, and the switch then steps whichever screen is shown.
	 */
	public synchronized void tick(int elapsedTime, int key) {
		twoSecondClock = (twoSecondClock + elapsedTime) % 2000;
		oneSecondClock = (oneSecondClock + elapsedTime) % 1000;
		scrollLines();

		stateTimer += elapsedTime;
		if (stateTimer > 40000) {
			stateTimer = 40000;

		}

		// Screens 2..4 are Lists shown by the Display, so nothing is stepped for them here; their
		// input arrives through commandAction.
		switch (screenState) {

			case 0:

				scoreboardDelay = decayToZero(scoreboardDelay, elapsedTime);
				// During a fight only the fighters, sparks, camera and fight clock advance. The
				// rest of the match waits until updateFightClock or handleKey changes matchState.
				if (matchState == MATCH_FIGHT) {
					for (int slot = 0; slot < fighterCount; slot++)
						stepFighter(elapsedTime, slot);
					updateFightClock(elapsedTime);

				}
				else {
					updateMatch(elapsedTime);
				}

				break;

			case 1:

				// While nextScreen is 0, each 10-point step of loadProgress waits until stateTimer
				// reaches loadProgress * 30 ms, so step 50 waits for 1500 ms. Other phases advance
				// one step per tick.
				if (stateTimer < loadProgress * 30 && nextScreen == 0) {
					break;
				}
				// Handlers get loadProgress as timerCount, which only takes the values 0, 10, ...,
				// 100. Each case on one of those values therefore runs once per load.
				switch (nextScreen) {
					case 0:
						loadMatch(loadProgress);
						break;
					case 2:
						loadList(loadProgress, 2);
						break;
					case 3:
						loadList(loadProgress, 3);
						break;
					case 4:
						loadList(loadProgress, 4);
						break;
					case 5:
						loadBriefing(loadProgress);
						break;
					case 6:
						loadCupScreen(loadProgress);
						break;
					case 7:
						loadResultScreen(loadProgress);
						break;
					case 8:
						loadCupWonScreen(loadProgress);
						break;
				}

				// The handler has already run with step 100 here, so the new screen starts only
				// after its last load step.
				if (loadProgress >= 100) {
					loadProgress = 100;
					screenState = nextScreen;
					stateTimer = 0;
				}
				else {
					loadProgress += 10;
				}
				break;

			case 5:
				updateBriefing(elapsedTime);
				break;

			case 6:

				updateCupScreen(elapsedTime);
				break;

			case 7:
				updateResult(elapsedTime);
				break;

			case 8:
				updateCupWon(elapsedTime);
				break;
		}

	}

	// Cup won: fire ends the cup, clears its save and goes back to the mode list.
	public void updateCupWon(int elapsedTime) {
		if (firePressed) {
			firePressed = false;
			endCup();
		}
	}

	// Briefing: fire goes on to the match, or in the cup to the cup screen.
	public void updateBriefing(int elapsedTime) {
		if (firePressed) {
			firePressed = false;
			enterScreen(gameMode == 0 ? 6 : 0);
		}
	}

	// Result: a friendly goes back to the mode list. A won cup round is saved and leads to the
	// next round, or after the last round to the cup-won screen; a lost one ends the cup.
	public void updateResult(int elapsedTime) {
		if (firePressed) {
			firePressed = false;
			if (gameMode != 0) {
				enterScreen(2);
			}
			else if (!homeWon) {
				endCup();
			}
			else if (cupRound < 6) {
				// score was set to the result total when drawResultScreen built its rows, so this
				// stores the running cup total in the record's third field.
				savedScore = score;
				try {
					saveCup("CupSave", true);
				}
				catch (Exception e) { }
				enterScreen(6);
			}
			else {
				enterScreen(8);
			}
		}
	}

	/**
	 * Writes the record with cupRound -1, so the next loadCup discards it, then returns to the
	 * mode list. Save errors are ignored.
	 */
	public void endCup() {
		try {
			saveCup("CupSave", false);
		}
		catch (Exception e) { }
		enterScreen(2);
	}

	/**
	 * Decides whether the controlled home player should change. It switches when a home teammate
	 * holds the ball, when the controlled player is down, or when the keeper has control without
	 * the ball. With no pass in the air, it also switches when the controlled player is more than
	 * 36 from the ball and a teammate is more than 24 closer.
	 */
	public void updateControl() {
		boolean switchAway = ballHeld && isHome(ballCarrier) && activePlayer != ballCarrier;
		boolean needNew = !isAlive(activePlayer);
		boolean changed = getPlayerSlot(activePlayer) == 0 && !hasBall(activePlayer);
		boolean doBest = false;
		int bestSlot = activePlayer;
		// The 24 margin stops control from flickering between players at similar distances. With
		// the controlled player 60 away, a teammate must be under 36.
		int bestRank = distanceToBall(activePlayer) - 24;
		if (passTimer == 0) {
			for (int slot = 0; slot < 3; slot++) {
				if (slot == activePlayer || !isAlive(slot))
					continue;
				if (distanceToBall(slot) < bestRank) {
					bestRank = distanceToBall(slot);
					bestSlot = slot;
				}
			}
			if (distanceToBall(activePlayer) > 36 && bestSlot != activePlayer)
				doBest = true;
		}
		// selectPlayer(true) makes the final choice and may keep the same player, for example when
		// both outfield teammates are down.
		if (needNew || changed || doBest || switchAway) {
			selectPlayer(true);
		}
	}

	/**
	 * Picks the controlled home player. On a false call with the controlled player holding the
	 * ball, it keeps that player. On a true call with a home player holding the ball, it takes the
	 * carrier. Otherwise it takes the alive outfield player (slot 1 or 2) nearest the ball,
	 * skipping the current one on false calls.
	 */
	public void selectPlayer(boolean forCurSelection) {
		int selectedSlot = activePlayer;
		int bestSlot = activePlayer;
		int bestRank = HUGE_DIST;
		if (!forCurSelection && ballHeld && ballCarrier == activePlayer) {
			selectedSlot = ballCarrier;
		}
		else if (!forCurSelection || !ballHeld || !isHome(ballCarrier)) {
			for (int slot = 1; slot < 3; slot++) {
				if (slot == activePlayer && !forCurSelection)
					continue;
				if (!isAlive(slot))
					continue;
				// The second test lets a later alive slot replace a starting choice that is down,
				// even when that slot is farther away.
				if (distanceToBall(slot) < bestRank || !isAlive(bestSlot)) {
					bestRank = distanceToBall(slot);
					bestSlot = slot;
				}
			}
			selectedSlot = bestSlot;

		}
		else {
			selectedSlot = ballCarrier;
		}

		reselectPending = false;
		// On the mode list (screen 2), the choice is worked out but not applied.
		if (screenState != 2) {
			if (selectedSlot != activePlayer) {
				kickoffControl = false;

				activePlayer = selectedSlot;
				// A new controlled player holding the ball restarts facing up. One without the
				// ball is nudged towards a random x on the ball's row, and stands still while a
				// keeper holds the ball.
				if (hasBall(activePlayer)) {
					startPlayer(activePlayer);
					if (getPlayerSlot(ballCarrier) == 0) {
						targetSpeedX[ballCarrier] = 0;
						targetSpeedY[ballCarrier] = 0;
						playerSpeedX[ballCarrier] = 0;
						playerSpeedY[ballCarrier] = 0;
						directions[ballCarrier] = 0;
					}
				}
				else {
					moveTo(activePlayer, randomPitchX(), getBallCenterY());
					updateDirection(activePlayer, 200);
					chooseDirection(activePlayer, 200);
					clearMoveFlags(activePlayer);
					if (getPlayerSlot(ballCarrier) == 0) {
						targetSpeedX[activePlayer] = 0;
						targetSpeedY[activePlayer] = 0;
						playerSpeedX[activePlayer] = 0;
						playerSpeedY[activePlayer] = 0;
					}
				}
			}
		}
	}

	/**
	 * Points the player up with a one-shot key press: chooseDirection turns the flag into
	 * direction UP and its run speed, then the flags are cleared so no key stays held. Nothing
	 * changes while the player dashes or is knocked down.
	 */
	public void startPlayer(int id) {
		clearMoveFlags(id);

		moveUp[id] = true;
		chooseDirection(id, 200);
		clearMoveFlags(id);
	}

	/**
	 * Each empty item slot gets a 1 in 50000 / elapsedTime chance per call. At 50 ms per tick that
	 * is 1 in 1000, about once every 50 seconds per slot. An elapsedTime over 50000 makes the
	 * bound 0, and num(0) returns 0, so every empty slot fills.
	 */
	public void spawnItems(int elapsedTime) {
		int chance;

		if (elapsedTime == 0)
			elapsedTime = 1;

		chance = 50000 / elapsedTime;
		for (int slot = 0; slot < 4; slot++) {

			if (itemOnPitch[slot] || num(chance) != 0)
				continue;

			// pick positions until one is clear of every player
			int clear = 0;
			// Positions fall in x 24..167 and y 72..335. A candidate is rejected when any of the
			// six players is closer than PITCH_X_RANGE / 6 = 24.
			while (clear == 0) {
				clear = 1;
				itemX[slot] = 24 + num(PITCH_X_RANGE);
				itemY[slot] = 72 + num(264);
				itemOnPitch[slot] = true;
				for (int player = 0; player < 6 && clear != 0; player++) {
					if (distance(getCenterX(player) - itemX[slot], getCenterY(player) - itemY[slot]) < (PITCH_X_RANGE / 6))
						clear = 0;
				}
			}
		}
	}

	/**
	 * Returns the lowest slot that is down but still on the pitch, or -1. Such a player is waiting
	 * to be carried off.
	 */
	public int findKnockedOutPlayer() {
		int sentOffPlayer = -1;
		for (int slot = 0; slot < 6; slot++)
			if (!isAlive(slot) && onPitch[slot]) {
				sentOffPlayer = slot;
				slot = 6;
			}
		return sentOffPlayer;
	}

	public void decayPopups(int elapsedTime) {
		for (int item = 0; item < 2; item++) {
			if (popupTimers[item] > 0) {
				popupTimers[item] -= elapsedTime;
				if (popupTimers[item] < 0)
					popupTimers[item] = 0;
			}
		}
	}

	/**
	 * One match step outside fights, in this order: timers, the clock with its half-time and
	 * full-time decisions, the carry-off, ball and player movement, AI, then the camera and attack
	 * levels.
	 */
	public void updateMatch(int elapsedTime) {

		int player;


		decayPopups(elapsedTime);
		knockoutMarkTimer = decayToZero(knockoutMarkTimer, elapsedTime);
		// goalClock runs only while a goal is being celebrated, wrapping every 4 s.
		if (goalScored != 0) {
			goalClock = (goalClock + elapsedTime) % 4000;
		}

		if (reselectPending) {
			selectPlayer(false);
		}
		// A player down on the pitch starts a carry-off and overrides the current state;
		// endCarryOff later picks what follows.
		if (matchState != MATCH_CARRY_OFF && findKnockedOutPlayer() != -1) {
			startCarryOff(findKnockedOutPlayer());
			setMatchState(MATCH_CARRY_OFF);
		}
		// The clock and item spawning run only in open play with no goal pending, so goals,
		// kick-offs and carry-offs stop the clock.
		if (!(goalScored != 0) && matchState == MATCH_PLAY) {
			spawnItems(elapsedTime);
			clockMs += elapsedTime;
			// Each full second takes one from clockSeconds. Nothing is taken once both counters
			// are zero, so the clock stops at 0:00.
			while (clockMs >= 1000) {
				if (clockMinutes > 0 || clockSeconds > 0) {
					clockSeconds--;
					scoreboardDelay = 0;
				}

				clockMs -= 1000;
			}

			// Borrows 60 from clockMinutes when clockSeconds goes negative, so 1 and 0 become 0
			// and 59 after one second.
			while (clockSeconds < 0) {
				if (clockMinutes > 0) {
					clockMinutes--;
					scoreboardDelay = 0;
				}

				clockSeconds += 60;
			}

			// Reaching 0:00 ends the half. setMatchState leaves MATCH_PLAY, so this block runs
			// once per half.
			if (clockSeconds == 0 && clockMinutes == 0) {
				Sound.playWhistle();

				// After the first half, the fire key calls resetMatch(1) from handleKey to start
				// the second.
				if (halfIndex == 0) {
					setMatchState(MATCH_HALF_TIME);

				}
				else {
					if (goals[0] > goals[1]) {
						homeWon = true;
						awayWon = false;

					}
					else if (goals[0] < goals[1]) {
						homeWon = false;
						awayWon = true;

					}

					// Equal goals leave both flags at their earlier values. The lineup below
					// is built only when the flags are still equal.
					if (homeWon != awayWon) {
						setMatchState(MATCH_FULL_TIME);
					}
					else {
						int currentSlots = 0;
						int aSlot = 0;
						int bSlot = 3;
						int aHpTotal = 0;
						int bHpTotal = 0;
						int aHpAvg;
						int bHpAvg;
						int idx;
						// Team averages count dead players as 0 and divide by 3, so healths 90, 0
						// and 60 give 50. Every paired fighter then starts at its side's average,
						// floored at 1.
						for (idx = 0; idx < 3; idx++) {
							if (isAlive(idx))
								aHpTotal += health[idx];
							if (isAlive(6 - 3 + idx))
								bHpTotal += health[6 - 3 + idx];

						}
						aHpAvg = aHpTotal / (6 - 3);
						bHpAvg = bHpTotal / (6 - 3);
						if (aHpAvg < 1) {
							aHpAvg = 1;
						}
						if (bHpAvg < 1)
							bHpAvg = 1;
						fighterCount = 0;
						// Pairs alive slots of team 0 (0..2) with alive slots of team 1 (3..5) in
						// order, and fighterCount counts only complete pairs. With 0 and 2 alive
						// against 3, 4 and 5, the pairs are (0,3) and (2,4). Slot 5 is still
						// written at fighters[4], and fighterCount ends at 4.
						for (idx = 0; idx < 3; idx++) {
							while (aSlot < 3 && !isAlive(aSlot))
								aSlot++;
							if (aSlot < 3) {
								fighters[currentSlots] = aSlot;
								health[aSlot] = aHpAvg;
								currentSlots++;
							}
							while (bSlot < 6 && !isAlive(bSlot))
								bSlot++;
							if (bSlot < 6) {
								fighters[currentSlots] = bSlot;
								health[bSlot] = bHpAvg;
								currentSlots++;
							}
							if (aSlot >= 3 || bSlot >= 6) {
								break;
							}
							fighterCount += 2;
							aSlot++;
							bSlot++;
						}

						// The intro shows for 4 s; the check at the end of this method then starts
						// the fight.
						setMatchState(MATCH_FIGHT_INTRO);
					}
				}
			}
		}

		if (matchState == MATCH_CARRY_OFF)
			updateCarryOff(elapsedTime);

		if (matchStateTime < 20 * 1000) {
			matchStateTime += elapsedTime;
			if (matchStateTime > 20 * 1000) {
				matchStateTime = 20 * 1000;

			}
		}
		// movingFlags are rebuilt by resolvePlayerCollision inside updatePlayer during this step.
		for (player = 0; player < 6; player++)
			movingFlags[player] = false;
		if (matchState != MATCH_FIGHT)
			updateMotion(elapsedTime);
		if (matchState != MATCH_KICKOFF && matchState != MATCH_FIGHT) {
			if (!animating) {
				System.out.println("playerAI + playerUpdate");
				animating = true;
			}

			// During a goal, the fight intro or a carry-off, isInputBlocked sends the controlled
			// player to the else branch, so the AI steers it like the others.
			for (int unit = 0; unit < 6; unit++) {
				if (!isAlive(unit))
					continue;
				if (activePlayer == unit && !isInputBlocked()) {
					chooseDirection(unit, elapsedTime);
				}
				else {
					// An AI unit rethinks only when its actionTimers delay has run out and it is
					// neither knocked down nor dashing; updatePlayer counts the delay down.
					if (actionTimers[unit] == 0 && knockdownTimers[unit] == 0 && isAlive(unit)) {
						if (dashTimers[unit] == 0) {
							chooseDirection(unit, elapsedTime);
							// updateUnit receives elapsedTime as its speed and raises it to the
							// team's speedFloors entry. The floor, not the frame time, therefore
							// sets most AI rates.
							updateUnit(unit, elapsedTime);

							if (getPlayerSlot(unit) != 0) {
								// Outfield units wait a random 0..2 * floor ms before rethinking,
								// which is 0..1599 with floor 800. Keepers never get a delay, so
								// they rethink every step.
								actionTimers[unit] = num(2 * speedFloors[getTeam(unit)]);
							}
						}
					}
				}
				if (matchState != MATCH_KICKOFF && matchState != MATCH_FIGHT)
					updatePlayer(unit, elapsedTime);
			}
		}

		// moveTimes counts how long each player has moved without stopping, capped at 10 s.
		// updateUnit stops diverting to items after 1200 ms of it.
		for (player = 0; player < 6; player++) {
			lastX[player] = getPlayerX(player);
			lastY[player] = getPlayerY(player);
			if (movingFlags[player]) {
				moveTimes[player] += elapsedTime;
				if (moveTimes[player] > 1000 * 10) {
					moveTimes[player] = 1000 * 10;
				}
			}
			else
				moveTimes[player] = 0;
		}
		updateCamera(elapsedTime);
		updateAttackLevels();
		// layoutPlayers runs after matchState becomes MATCH_FIGHT, so its updateCamera(0) snaps
		// the view onto the fighters.
		if (matchState == MATCH_FIGHT_INTRO && matchStateTime > 4 * 1000) {
			setMatchState(MATCH_FIGHT);
			layoutPlayers();
		}
	}

	/**
	 * Runs after each pixel step of the ball while it is loose. An alive player that is not
	 * knocked down and can take the ball becomes the carrier; one that can only touch it deflects
	 * it.
	 */
	public void handleBallContact(int elapsedTime) {
		if (goalScored != 0)
			return;
		for (int victim = 0; victim < 6; victim++) {
			if (ballHeld && ballCarrier == victim)
				continue;
			if (!isAlive(victim))
				continue;
			if (knockdownTimers[victim] != 0)
				continue;
			if (canTakeBall(victim)) {

				// A keeper's holdTimers keeps AI units from chasing it for 4 s (updateUnit ignores
				// the hold for outfield carriers). shotDelays keeps the keeper from kicking on its
				// own for 4 s.
				if (getPlayerSlot(victim) == 0) {
					holdTimers[victim] = 4 * 1000;
					shotDelays[victim] = 4 * 1000;
				}
				else {
					holdTimers[victim] = 2 * 1000;
				}

				shotCharge = 0;

				// The loop goes on after a take, so a later slot that also qualifies in the same
				// call takes the ball over.
				ballCarrier = victim;

				ballHeld = true;
				kickerLockout = 0;
				shotForce = 0;
				if (ballCarrier == activePlayer && !kickoffControl) {
					startPlayer(activePlayer);
					if (getPlayerSlot(activePlayer) == 0) {
						targetSpeedX[activePlayer] = 0;
						targetSpeedY[activePlayer] = 0;
					}
				}
				if (getPlayerSlot(victim) == 0) {
					shotForce = 0;
				}
				continue;
			}

			if (canTouchBall(victim)) {
				int drained;

				int moveAbsX = abs(this.ballSpeedX), moveAbsY = abs(ballSpeedY);

				// angle is -2..2. The halved major speed times angle / 2 is added to the minor
				// axis, so speeds 800 and 0 with angle 2 become 400 and 400.
				int angle = num(5) - 2;
				// Each contact drains 400 from shotForce, floored at 0. The damage below
				// applies only if the value was above 800 before the drain.
				drained = shotForce - 400;
				if (drained < 0)
					drained = 0;
				shotForce = drained;
				if (moveAbsX > moveAbsY) {
					this.ballSpeedX /= 2;
					ballSpeedY /= 2;
					ballSpeedY += (angle * this.ballSpeedX / 2);
				}
				else {
					this.ballSpeedX /= 2;
					ballSpeedY /= 2;
					this.ballSpeedX += (angle * ballSpeedY / 2);
				}

				if (angle != 0)
					ballSwerveX = ballSwerveY = 0;

				if (shotForce > 400) {
					damagePlayer(victim, 10);

				}
			}
		}
	}

	public void updateAttackLevels() {
		for (int team = 0; team < 2; team++) {
			if (ballHeld) {
				// The team in control gets level 2 while the ball is above y 288 for team 0 or
				// below y 120 for team 1. Every other case gets 1. Values stay unchanged while
				// ballHeld is false.
				if (getTeam(ballCarrier) == team && ((getBallCenterY() < 288 && team == 0) || (getBallCenterY() > 120 && team == 1))) {
					attackLevels[team] = 2;
				}
				else {
					attackLevels[team] = 1;
				}
			}
		}
	}

	/**
	 * Moves the cart right at 24 pixels per 600 ms. Once the cart's centring point passes the
	 * carried player, the cart waits cartWait (1000 ms). It then drives on with the player placed
	 * on it, raised by seven tenths of frame 10's height.
	 */
	public void updateCarryOff(int elapsedTime) {
		// Offset in 1/128 pixel from the cart's left edge that centres a player on it.
		int offset = ((getFrameWidth(10) / 2 + getFrameWidth(11) - playerWidth) / 2) << 7;

		if (cartWait != 0 && cartXFine + offset > playerXFine[carriedPlayer]) {
			cartWait -= elapsedTime;
			if (cartWait < 0)
				cartWait = 0;
		}
		else {
			cartXFine += ((24 * elapsedTime) << 7) / 600;
			if (cartWait == 0 && cartXFine + offset >= playerXFine[carriedPlayer]) {

				playerXFine[carriedPlayer] = cartXFine + offset;
				playerYFine[carriedPlayer] = cartYFine - 7 * ((getFrameHeight(10) / 10) << 7);
			}
		}
		// The run ends once cartXFine reaches pixel 192.
		if ((cartXFine >> 7) >= 192) {
			endCarryOff();
		}
	}

	public void endCarryOff() {
		int team = getTeam(carriedPlayer);
		// Cleared first so that findKnockedOutPlayer moves on to the next waiting player.
		onPitch[carriedPlayer] = false;

		if (findKnockedOutPlayer() != -1) {
			startCarryOff(findKnockedOutPlayer());
			setMatchState(MATCH_CARRY_OFF);

		}
		else if (homeWon || awayWon) {
			setMatchState(MATCH_FULL_TIME);

		}
		else {
			// With nobody else down and no winner, play restarts with the home side kicking off.
			setMatchState(MATCH_KICKOFF);
			setStartingPlayers(0);

		}
		// Players still marked onPitch count as remaining. numPlayersLeft covers slots 3..5 and
		// numComputersLeft covers slots 0..2. When one side has none left, state 5 is set last and
		// overrides the choice above.
		int numPlayersLeft = countActive(1);
		int numComputersLeft = countActive(0);
		for (int i = 0; i < 3; i++) {
			if (onPitch[i])
				numComputersLeft += 1;
			if (onPitch[i + 3])
				numPlayersLeft += 1;

		}

		if (numPlayersLeft == 0 || numComputersLeft == 0) {
			if (numPlayersLeft == 0 && numComputersLeft > 0) {
				homeWon = true;
				awayWon = false;

			}
			else if (numPlayersLeft > 0 && numComputersLeft == 0) {
				homeWon = false;
				awayWon = true;

			}

			setMatchState(MATCH_FULL_TIME);
		}
	}

	/**
	 * Counts the alive outfield players (slots 1 and 2) of the given team; chooseAction passes the
	 * unit's own team.
	 */
	public int countOpponents(int team) {
		int count = 0;
		for (int i = 1; i < 3; i++) {
			if (isAlive(i + team * 3))
				count++;

		}
		return count;
	}

	public int countActive(int team) {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (isAlive(i + team * 3))
				count++;

		}
		return count;
	}

	/**
	 * Picks a post for the unit as an action 0..9 that getPostX and getPostY read. Actions 1, 4
	 * and 7 sit at x 132, actions 2, 5 and 8 at x 60, and actions 3, 6 and 9 at x 96. Actions 1..3
	 * lie 120 pixels from y 204 towards the goal the unit attacks, 4..6 lie 108 back, and 7..9 lie
	 * 24 back. Action 0 keeps a keeper in goal.
	 */
	public int chooseAction(int player) {
		int level = attackLevels[getTeam(player)];
		int action = 0;
		int opponents = countOpponents(getTeam(player));
		int rank = 0;

		// rank counts alive teammates in outfield slots below this one, so slot 1 has rank 0 and
		// slot 2 has rank 0 or 1.
		for (int i = 1; i < player % 3; i++) {
			if (isAlive(i + getTeam(player) * 3))
				rank++;

		}

		// A keeper joins the outfield rows only when both of its outfield teammates are down.
		if (getPlayerSlot(player) == 0) {
			if (opponents == 0) {
				if (level == 2)
					action = 3;
				else if (level == 1)
					action = 6;
				else
					action = 9;
			}
			else {
				action = 0;
			}

		}
		else if (level == 1) {
			switch (rank) {
				case 0:
					if (num(2) == 0) {
						action = 6;
					}
					else {
						action = 4;
					}
					break;
				case 1:
					if (num(2) == 0) {
						action = 6;
					}
					else {
						action = 5;
					}
					break;
				case 2:
					action = 9;
					break;
			}
		}
		else if (level == 2) {
			switch (rank) {
				case 0:
					if (opponents > 1)
						action = 1;
					else
						action = 3;
					break;
				case 1:
					action = 2;
					break;
				case 2:
					action = 9;
					break;
			}
		}
		else if (level == 0) {
			switch (rank) {
				case 0:
					if (opponents > 1)
						action = 7;
					else
						action = 9;
					break;
				case 1:
					action = 8;
					break;
				case 2:
					action = 6;
					break;
			}
		}

		return action;
	}


    public void updateUnit(int unit, int speed) {
        // The team's entry in speedFloors is the lowest speed used. The divisions below need the result to be
        // non-zero.
        int moveSpeed = speed;
        if (moveSpeed < this.speedFloors[getTeam(unit)]) {
            moveSpeed = this.speedFloors[getTeam(unit)];
        }
        int action = chooseAction(unit);
        // With a floor of 800, interval is 6000 / 800 = 7, so chanceB holds on about 1 call in 7.
        int interval = 6000 / moveSpeed;
        // The bound shrinks as opponentStrength and speed rise. opponentStrength 2 and speed 100 give 20000 / 6 /
        // 100 = 33.
        boolean chanceA = num(20000 / (this.opponentStrength + 4) / moveSpeed) == 0;
        boolean chanceB = num(interval) == 0;
        boolean chanceC = num(2 * interval) == 0;
        // In matchState 3 nothing is updated for the unit.
        if (this.matchState != MATCH_KICKOFF) {
            // During the fight intro, units level with the lead fighter step away from its row.
            // The target is the unit's own y plus the gap again, so a unit 10 pixels below moves
            // to 20 below.
            if (this.matchState == MATCH_FIGHT_INTRO) {
                int gap = getPlayerY(unit) - getPlayerY(this.fighters[0]);
                if (abs(gap) < this.playerHeight && unit != this.fighters[0] && unit != this.fighters[1]) {
                    // gap is in screen units and is shifted by 7 to match the fixed-point playerYFine.
                    int ty = this.playerYFine[unit] + (gap << 7);
                    moveTo(unit, this.playerXFine[unit], ty);
                    updateDirection(unit, speed);
                } else {
                    clearMoveFlags(unit);
                    this.targetSpeedX[unit] = 0;
                    this.targetSpeedY[unit] = 0;
                }
            } else if (this.matchState == MATCH_CARRY_OFF) {
                // cartYFine is fixed point, so >> 7 brings it to screen units before comparing.
                int gap = getPlayerY(unit) - (this.cartYFine >> 7);
                if (abs(gap) < this.playerHeight) {
                    int ty = this.playerYFine[unit] + (gap << 7);
                    moveTo(unit, this.playerXFine[unit], ty);
                    updateDirection(unit, speed);
                } else {
                    clearMoveFlags(unit);
                    this.targetSpeedX[unit] = 0;
                    this.targetSpeedY[unit] = 0;
                }
            } else if (this.goalScored == 0 && this.matchState != MATCH_HALF_TIME && this.matchState != MATCH_FULL_TIME) {
                if (action != 0) {
                    // An away carrier heads for (96, 384), the middle of the bottom edge. On
                    // chanceA it may pass to an outfield teammate within 96 pixels.
                    if (isAway(unit) && hasBall(unit)) {
                        int target = findBestPass(unit);
                        if (target != -1 && getPlayerSlot(target) != 0 && getTeam(target) == getTeam(unit) && chanceA && playerDistance(unit, target) < 96) {
                            this.shotCharge = 0;
                            this.kickStates[unit] = 2;
                        }
                        int homeX = 96;
                        int homeY = 384;
                        setPosition(unit, homeX, homeY);
                        updateDirection(unit, speed);
                        // The mode goes 0, then 1, then 2. From 1 it advances only on the exact
                        // tick shotCharge equals 1200 with a clear path.
                        if (this.kickStates[unit] == 1 && this.matchStateTime > 5000) {
                            if (this.shotCharge == 1200 && inCone(unit, this.directions[unit], homeX, homeY)) {
                                this.kickStates[unit] = 2;
                            }
                        } else if (this.kickStates[unit] == 0 && this.matchStateTime > 4000) {
                            int danger = getDangerScore(unit);
                            if (danger < 96 || (chanceB && danger < 120)) {
                                this.kickStates[unit] = 1;
                            }
                        }
                    } else if (isFrontmost(unit) && !hasBall(unit) && (!this.ballHeld || this.holdTimers[this.ballCarrier] == 0 || getPlayerSlot(this.ballCarrier) != 0)) {
                        // The team's standing player nearest the ball chases it, unless a keeper
                        // holding the ball still has hold time left. It aims ahead of the ball by
                        // offset, along the carrier's facing or along a loose ball's speed.
                        int spacing = distanceToBall(unit);
                        int ballCenterX = getBallCenterX();
                        int ballCenterY = getBallCenterY();
                        if (spacing > 48) {
                            spacing = 48;
                        }
                        // Example: opponentStrength 3, playerWidth 32 and spacing 48 give 3 * 32 * 48 / 24 /
                        // 2 / 6 = 16.
                        int offset = this.opponentStrength * this.playerWidth * spacing / 24 / 2 / 6;
                        int tx;
                        int ty;
                        if (this.ballHeld) {
                            if (offset > (2 * this.playerWidth) / 3) {
                                offset = (2 * this.playerWidth) / 3;
                            }
                            tx = ballCenterX + (dirXOffset(this.facings[this.ballCarrier]) * offset) / 1024;
                            ty = ballCenterY + (dirYOffset(this.facings[this.ballCarrier]) * offset) / 1024;
                        } else {
                            tx = ballCenterX + (getBallSpeedX() * offset) / 1024;
                            ty = ballCenterY + (getBallSpeedY() * offset) / 1024;
                        }
                        moveTo(unit, tx, ty);
                        updateDirection(unit, speed);
                    } else if (!isNearTarget(unit) && this.moveTimes[unit] <= 1200) {
                        // Otherwise, while still short of its target and moving for at most 1200
                        // ms, the unit may divert to an item in its facing cone: speed and
                        // strength items at any time, health items only when hurt.
                        int nearest = findNearestItem(unit);
                        if (nearest != -1 && (nearest < 2 || this.health[unit] < this.maxHealth[unit])) {
                            moveTo(unit, this.itemX[nearest], this.itemY[nearest]);
                        }
                        updateDirection(unit, speed);
                    } else {
                        // Once at its target, or after moving longer, the unit picks a new spot at
                        // its post, shifted -48..48 pixels in x. For actions 4, 5 and 6 the y
                        // shift is 0 or 24 pixels, upward for home and downward for away; other
                        // actions get -24, 0 or 24.
                        int bx = getPostX(unit, action) + ((num(5) - 2) * 24);
                        int dy;
                        if (action == 5 || action == 6 || action == 4) {
                            if (isHome(unit)) {
                                dy = -num(2);
                            } else {
                                dy = num(2);
                            }
                        } else {
                            dy = num(3) - 1;
                        }
                        moveTo(unit, bx, getPostY(unit, action) + (dy * 24));
                    }
                } else if (hasBall(unit)) {
                    // A keeper holding the ball faces down (4) while charging and releases once
                    // shotCharge passes 800. Otherwise it may pass to a teammate within 72 pixels
                    // (1 in 5), or start charging when shotDelays has run out or on the
                    // defendClose roll.
                    if (this.kickStates[unit] == 1) {
                        this.directions[unit] = 4;
                        if (this.shotCharge > 800) {
                            this.kickStates[unit] = 2;
                        }
                    } else {
                        int target = findBestPass(unit);
                        if (target != -1 && getTeam(target) == getTeam(unit) && playerDistance(unit, target) < 72 && num(5) == 0) {
                            this.shotCharge = 0;
                            this.kickStates[unit] = 2;
                        } else {
                            // This roll uses the raw speed argument, not the floored one. With
                            // elapsedTime 50 and opponentStrength 2, (6 * 100) / 50 gives 1 in 12.
                            boolean defendClose = num((4 + this.opponentStrength) * 100 / speed) == 0;
                            if ((this.shotDelays[unit] == 0 || defendClose) && this.kickStates[unit] == 0) {
                                this.kickStates[unit] = 1;
                            }
                        }
                    }
                    clearMoveFlags(unit);
                    this.targetSpeedX[unit] = 0;
                    this.targetSpeedY[unit] = 0;
                } else if (isInRange(unit) && !hasBall(unit)) {
                    // A keeper whose post is within range of the ball goes for it, aiming ahead of
                    // the ball like the chasers. It dashes when the target is in its facing cone,
                    // the ball is within 32 pixels, and the ball is loose or held by the other
                    // side.
                    int spacing = distanceToBall(unit);
                    int phase = this.opponentStrength;
                    int ballCenterX = getBallCenterX();
                    int ballCenterY = getBallCenterY();
                    // Below strength 6, phase is a random value from opponentStrength up to 6, so
                    // stronger sides aim farther ahead.
                    if (this.opponentStrength < 6) {
                        phase = this.opponentStrength + num(6 - this.opponentStrength + 1);
                    }
                    if (spacing > 48) {
                        spacing = 48;
                    }
                    int offset;
                    if (isAway(unit)) {
                        offset = (2 + phase) * spacing / 8;
                    } else {
                        offset = spacing / 2;
                    }
                    int tx;
                    int ty;
                    if (this.ballHeld) {
                        if (offset > (2 * this.playerWidth) / 3) {
                            offset = (2 * this.playerWidth) / 3;
                        }
                        tx = ballCenterX + (dirXOffset(this.facings[this.ballCarrier]) * offset) / 1024;
                        ty = ballCenterY + (dirYOffset(this.facings[this.ballCarrier]) * offset) / 1024;
                    } else {
                        tx = ballCenterX + (getBallSpeedX() * offset) / 1024;
                        ty = ballCenterY + (getBallSpeedY() * offset) / 1024;
                    }
                    if (inCone(unit, this.directions[unit], tx, ty) && distanceToBall(unit) < 32 && (!this.ballHeld || getTeam(this.ballCarrier) != getTeam(unit))) {
                        this.dashRequested[unit] = true;
                    }
                    moveTo(unit, tx, ty);
                    updateDirection(unit, speed);
                } else {
                    // Otherwise the keeper keeps to its post and leans towards the ball's x, by
                    // less the farther away the ball is. A ball at x 150 and 100 pixels away gives
                    // 24 * 54 / 100 / 3 = 4 pixels, clamped to 16. Once there, it faces up for
                    // home and down for away.
                    int offsetX = getBallCenterX() - 96;
                    int dyAbs = abs(getBallCenterY() - getPostY(unit, 0));
                    int limit = 16;
                    int baseX = getPostX(unit, 0);
                    int baseY = getPostY(unit, 0);
                    if (dyAbs != 0) {
                        offsetX = 24 * offsetX / dyAbs / 3;
                    }
                    if (offsetX > limit) {
                        offsetX = limit;
                    } else if (offsetX < -limit) {
                        offsetX = -limit;
                    }
                    moveTo(unit, baseX + offsetX, baseY);
                    updateDirection(unit, speed);
                    if (isNearTarget(unit)) {
                        clearMoveFlags(unit);
                        this.targetSpeedX[unit] = 0;
                        this.targetSpeedY[unit] = 0;
                        if (isHome(unit)) {
                            this.directions[unit] = 0;
                        } else {
                            this.directions[unit] = 4;
                        }
                    }
                }
            } else {
                clearMoveFlags(unit);
                this.targetSpeedX[unit] = 0;
                this.targetSpeedY[unit] = 0;
            }
        }
    }

    /**
     * True when the ball lies within 72 of the unit's action-0 post, with y distances counted one
     * and a half times.
     */
    public boolean isInRange(int unit) {
        if (distance(getPostX(unit, 0) + (this.playerWidth / 2) - getBallCenterX(), (3 * (getPostY(unit, 0) + (this.playerHeight / 2) - getBallCenterY())) / 2) < 72) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0..128 for the unit's distance to (96, 48) for home or (96, 360) for away, capped at
     * 312, so 156 pixels gives 64. updateUnit starts a charge below 96, which is 234 pixels.
     */
    public int getDangerScore(int unit) {
        int maxDanger = 312;
        int dx = getCenterX(unit) - 96;
        int dy = getCenterY(unit) - 48;
        if (isAway(unit)) {
            dy = getCenterY(unit) - 360;
        }
        int dist = distance(dx, dy);
        if (dist > maxDanger) {
            dist = maxDanger;
        }
        return (128 * dist) / maxDanger;
    }

    // Sine of an angle in degrees, from a quarter-wave table
    public int sinLookup(int angle) {
        // Adding 720 folds angles down to -720 into 0..359. -30 becomes 330 and returns
        // -sinTable[30]; 135 returns sinTable[45].
        int a = (angle + 720) % 360;
        if (a < 90) {
            return this.sinTable[a];
        }
        if (a < 180) {
            return this.sinTable[180 - a];
        }
        if (a < 270) {
            return -this.sinTable[a - 180];
        }
        return -this.sinTable[360 - a];
    }

    public boolean hasBall(int unit) {
        return this.ballHeld && this.ballCarrier == unit;
    }

    public boolean isFrontmost(int unit) {
        boolean frontmost = true;
        int first = 0;
        int ownValue = distanceToBall(unit);
        if (isAway(unit)) {
            first = 3;
        }
        // Only the unit's own block of three is scanned: 0 to 2, or 3 to 5 when away. Ties keep
        // the unit frontmost, and teammates still knocked down are ignored.
        for (int other = first; other < first + 3 && frontmost; other++) {
            if (other != unit && isAlive(other) && distanceToBall(other) < ownValue && this.knockdownTimers[other] == 0) {
                frontmost = false;
            }
        }
        return frontmost;
    }

    /**
     * True when the unit is within 768 units, 6 pixels, of its path target on both axes.
     */
    public boolean isNearTarget(int unit) {
        int limit = 768;
        int dxAbs = abs(this.pathX[unit] - this.playerXFine[unit]);
        return abs(this.pathY[unit] - this.playerYFine[unit]) < limit && dxAbs < limit;
    }

    /**
     * Sets the unit's move flags towards its path target, ignoring gaps of 4 pixels (512 units) or
     * less. It then looks for a player within 24 pixels in its facing cone; a blocker may trigger
     * a dash, or the direction turns one step clockwise and is checked again, up to three tries.
     * updateMatch runs chooseDirection before updateUnit, so these flags steer the unit's next
     * update.
     */
    public void updateDirection(int unit, int speed) {
        int moveSpeed = speed;
        if (moveSpeed < this.speedFloors[getTeam(unit)]) {
            moveSpeed = this.speedFloors[getTeam(unit)];
        }
        int limit = 512;
        int dxAbs = abs(this.pathX[unit] - this.playerXFine[unit]);
        int dyAbs = abs(this.pathY[unit] - this.playerYFine[unit]);
        // The base is 12000 - 1000 * opponentStrength below opponentStrength 2 and 8000 - 1000 * opponentStrength from 2
        // on. The bound therefore drops from 11000 at opponentStrength 1 to 6000 at opponentStrength 2, before
        // dividing by speed.
        int interval = this.opponentStrength < 2 ? (12000 - (this.opponentStrength * 1000)) / moveSpeed : (8000 - (this.opponentStrength * 1000)) / moveSpeed;
        boolean chance = num(interval) == 0;
        // Unit 0 uses its own roll on the raw speed: 4000 / 50 gives 1 in 80.
        if (unit == 0) {
            chance = num(4000 / speed) == 0;
        }
        clearMoveFlags(unit);
        if (dxAbs > limit) {
            if (this.pathX[unit] < this.playerXFine[unit]) {
                this.moveLeft[unit] = true;
            } else if (this.pathX[unit] > this.playerXFine[unit]) {
                this.moveRight[unit] = true;
            }
        }
        if (dyAbs > limit) {
            if (this.pathY[unit] < this.playerYFine[unit]) {
                this.moveUp[unit] = true;
            } else if (this.pathY[unit] > this.playerYFine[unit]) {
                this.moveDown[unit] = true;
            }
        }
        boolean valid = false;
        int tries = 0;
        while (!valid && tries < 3) {
            tries++;
            int near = findNearestFree(unit);
            if (near != -1 && playerDistance(unit, near) < 24) {
                // Only away units or keepers, without the ball and not already dashing, dash at an
                // opponent in the way.
                if ((isAway(unit) || getPlayerSlot(unit) == 0) && (!hasBall(unit)) && this.dashTimers[unit] == 0 && getTeam(near) != getTeam(unit) && chance) {
                    this.dashRequested[unit] = true;
                    near = -1;
                    valid = true;
                }
                if (near != -1) {
                    this.directions[unit] = (this.directions[unit] + 1) % 8;
                }
            } else {
                valid = true;
            }
        }
        // setDirection is applied only when a blocker turned the direction during the loop.
        if (tries > 1) {
            setDirection(unit, this.directions[unit]);
        }
    }

    public void moveTo(int unit, int x, int y) {
        setPosition(unit, x, y);
        clampPathPosition(unit);
    }

    // Targets are stored in fixed point (<< 7)
    public void setPosition(int unit, int x, int y) {
        // Targets are shifted by half the view width and three quarters of the view height before
        // scaling. With playerWidth 32, x = 96 stores (96 - 16) << 7 = 10240.
        int i3 = x - (this.playerWidth / 2);
        int i4 = y - ((3 * this.playerHeight) / 4);
        this.pathX[unit] = i3 << 7;
        this.pathY[unit] = i4 << 7;
        // The path is recomputed here only when getPlayerX exceeds 120 or getPlayerX plus
        // playerWidth is below 72. moveTo recomputes it either way.
        if (getPlayerX(unit) > 120 || getPlayerX(unit) + this.playerWidth < 72) {
            clampPathPosition(unit);
        }
    }

    /**
     * Moves each active spark by its velocity per second and adds 2.5 per ms of downward speed. A
     * spark dies once that speed passes 2000, about 1400 ms after the fastest upward start of
     * -1499.
     */
    public void updateSparks(int dt) {
        for (int p = 0; p < MAX_SPARKS; p++) {
            if (this.sparkActive[p]) {
                this.sparkX[p] += (dt * this.sparkVx[p]) / 1000;
                this.sparkY[p] += (dt * this.sparkVy[p]) / 1000;
                this.sparkVy[p] += (5 * dt) / 2;
                if (this.sparkVy[p] > 2000) {
                    this.sparkActive[p] = false;
                }
            }
        }
    }

    /**
     * Steps one fighter; its opponent is the other member of its pair. Sparks, pop-ups, the
     * knock-out mark and the camera are stepped here once per fighter slot, so with four fighters
     * they advance four times per tick.
     */
    public void stepFighter(int elapsed, int index) {
        int team = this.fighters[index];
        this.knockoutMarkTimer = decayToZero(this.knockoutMarkTimer, elapsed);
        int opponent = isHome(team) ? this.fighters[index + 1] : this.fighters[index - 1];
        decayPopups(elapsed);
        updateSparks(elapsed);
        updateCamera(elapsed);
        if (this.fightStage == 1) {
            resolveCombat(elapsed, team, opponent);
        } else if (this.fightStage != 0 && this.fightStage == 2) {
            updateDying(elapsed, team, opponent);
        }
    }

    public void resolveCombat(int dt, int attacker, int defender) {
        this.hitFlashTimers[attacker] = decayToZero(this.hitFlashTimers[attacker], dt);
        // actionTimers works as a phase timer. 0 is idle, 500 to 2000 is charging while punchCharging[]
        // stays set, and below 500 is the wind-down. Reaching 2000 fires at the full 34.
        if (this.punchCharging[attacker] && (this.actionTimers[attacker] < 2000 && this.actionTimers[attacker] >= 500)) {
            this.actionTimers[attacker] += dt;
            if (this.actionTimers[attacker] >= 2000) {
                this.hitPower[attacker] = 34;
                this.actionTimers[attacker] = 499;
                this.punchCharging[attacker] = false;
            }
        } else if (this.punchCharging[attacker] && this.actionTimers[attacker] == 0) {
            // Pressing from idle jumps the timer to 500, the start of the charge.
            this.actionTimers[attacker] = 500;
        } else if (!this.punchCharging[attacker] && this.actionTimers[attacker] >= 500) {
            // A punch released early grows with the square of the charge: 1250 ms gives 6 + 28 *
            // 750 * 750 / 1500 / 1500 = 13.
            this.hitPower[attacker] = 6 + ((28 * (this.actionTimers[attacker] - 500) * (this.actionTimers[attacker] - 500)) / 1500 / 1500);
            this.actionTimers[attacker] = 499;
        } else {
            if ((this.actionTimers[attacker] >= 250 && this.actionTimers[attacker] - dt < 250)) {
                int damage = this.hitPower[attacker];
                // A guard counts only while the defender is idle. It cuts the damage to 4 and
                // spawns no sparks.
                if (this.guarding[defender] && this.actionTimers[defender] == 0) {
                    damage = 4;
                } else {
                    spawnSparks(attacker, defender, damage);
                }
                if (this.health[defender] > 0 && this.health[attacker] > 0) {
                    // Only the lead pair loses health; other pairs swing without effect.
                    if (defender == this.fighters[0] || defender == this.fighters[1]) {
                        this.health[defender] -= damage;
                    }
                    // Pop-ups and fight points go to the controlled fighter only: 100 for a
                    // knock-out, 10 for more than 12 damage, and 5 for more than 4.
                    if (attacker == this.fighters[0]) {
                        if (!isAlive(defender)) {
                            showPopup(68, attacker);
                            this.fightPoints += 100;
                        } else if (damage > 12) {
                            showPopup(67, attacker);
                            this.fightPoints += 10;
                        } else if (damage > 4) {
                            showPopup(69, attacker);
                            this.fightPoints += 5;
                        }
                    }
                    Sound.playHitSound();
                }
                // A knocked-out fighter is sent flying up and away from its opponent, home
                // fighters to the left. updateDying plays out the arc.
                if (this.health[defender] <= 0) {
                    this.health[defender] = 0;
                    this.playerSpeedY[defender] = 1500;
                    this.playerSpeedX[defender] = 1000;
                    if (isHome(defender)) {
                        this.playerSpeedX[defender] = -this.playerSpeedX[defender];
                    }
                }
            }
            this.actionTimers[attacker] = decayToZero(this.actionTimers[attacker], dt);
        }
        updateFighterAi(dt, attacker, defender);
    }

    public void updateFightClock(int elapsed) {
        if (this.fightTime < FIGHT_DURATION_MS && this.fightStage == 1) {
            // No time is counted while halfIndex is 1 and both counters are zero.
            if (this.halfIndex != 1 || this.clockMinutes != 0 || this.clockSeconds != 0) {
                this.fightTime += elapsed;
            }
            // The outer check stops counting once the limit is reached, so the whistle plays once
            // until fightTime is lowered again.
            if (this.fightTime >= FIGHT_DURATION_MS) {
                this.fightTime = FIGHT_DURATION_MS;
                Sound.playWhistle();
            }
        }
        // fightOverTime is reset to 0 when the fight ends, so from then on it measures the time
        // since the end; the carry-off waits until it passes 5000.
        if (this.fightOverTime < FIGHT_DURATION_MS) {
            this.fightOverTime += elapsed;
            if (this.fightOverTime > FIGHT_DURATION_MS) {
                this.fightOverTime = FIGHT_DURATION_MS;
            }
        }
        if (this.fightStage == 2 && this.fightOverTime > 5000 && findKnockedOutPlayer() != -1) {
            startCarryOff(findKnockedOutPlayer());
            setMatchState(MATCH_CARRY_OFF);
        }
        if (this.fightStage == 1 && (this.fightTime == FIGHT_DURATION_MS || !isAlive(this.fighters[0]) || !isAlive(this.fighters[1]))) {
            // In this first-turn case the clock is frozen, so the round can only end here by a
            // leader going down. Which leader survived picks homeWon or awayWon.
            if (this.clockMinutes == 0 && this.clockSeconds == 0 && this.halfIndex == 1) {
                if (isAlive(this.fighters[0])) {
                    this.homeWon = true;
                    this.awayWon = false;
                } else {
                    this.awayWon = true;
                    this.homeWon = false;
                }
            }
            if (!isAlive(this.fighters[0])) {
                Sound.playLoseJingle();
            } else if (!isAlive(this.fighters[1])) {
                Sound.playWinJingle();
            }
            this.textReady = false;
            this.fightStage = 2;
            this.fightOverTime = 0;
        }
    }

    public void updateFighterAi(int dt, int unit, int other) {
        // The unit at fighters[0] never gets automatic alert or charge decisions.
        if (unit != this.fighters[0]) {
            if (dt == 0) {
                dt = 1;
            }
            // The bounds shrink as dt grows, so longer frames roll more often per call. At
            // opponentStrength 2 and dt 50 the fast roll's bound is (3000 - 800) / 50 = 44.
            boolean fastRoll = num((3000 - (this.opponentStrength * 400)) / dt) == 0;
            boolean slowRoll = num(800 / dt) == 0;
            boolean midRoll = num((1500 - (this.opponentStrength * 100)) / dt) == 0;
            // Guard while idle when the opponent has charged for more than 500 ms, that is, when
            // its timer is above 1000.
            if ((this.actionTimers[unit] == 0) && midRoll && (this.actionTimers[other] - 500 > 500)) {
                this.guarding[unit] = true;
            } else if (this.guarding[unit] && this.actionTimers[other] > 500 && this.actionTimers[other] - 500 < 500 || !this.guarding[unit] || this.actionTimers[other] == 0) {
                // Otherwise guarding drops, and an idle unit may attack on fastRoll. Two times in
                // three it throws a quick punch of power 6 that skips the charge; otherwise it
                // starts a charge, which slowRoll releases once the timer passes 1500.
                this.guarding[unit] = false;
                if (this.actionTimers[unit] == 0 && fastRoll) {
                    if (num(3) < 2) {
                        this.actionTimers[unit] = 499;
                        this.hitPower[unit] = 6;
                    } else {
                        this.punchCharging[unit] = true;
                    }
                } else if (this.actionTimers[unit] > 0 && this.actionTimers[unit] - 500 > 1000 && slowRoll) {
                    this.punchCharging[unit] = false;
                }
            }
        }
    }

    public void updateDying(int dt, int unit, int other) {
        this.hitFlashTimers[unit] = decayToZero(this.hitFlashTimers[unit], dt);
        this.actionTimers[unit] = decayToZero(this.actionTimers[unit], dt);
        if (!isAlive(unit)) {
            // knockoutHeights acts as height. It rises while playerSpeedY is positive, and playerSpeedY drops by 3
            // per ms while above 0. Falling below 0 ends the motion.
            if (this.playerSpeedY[unit] > 0 || this.knockoutHeights[unit] > 0) {
                // With speedY 1500 and a 50 ms step, the height rises 187 units and speedY drops
                // by 150, so the rise lasts 500 ms.
                this.playerXFine[unit] += (dt * this.playerSpeedX[unit]) / 400;
                this.knockoutHeights[unit] += (dt * this.playerSpeedY[unit]) / 400;
                if (this.knockoutHeights[unit] > 0) {
                    this.playerSpeedY[unit] -= 3 * dt;
                }
            }
            if (this.knockoutHeights[unit] < 0) {
                this.playerSpeedX[unit] = 0;
                this.playerSpeedY[unit] = 0;
                this.knockoutHeights[unit] = 0;
                // The mark is placed once per landing, and only while no other mark is showing.
                if (this.knockoutMarkTimer == 0) {
                    this.knockoutMarkX = getPlayerX(unit) + (this.playerWidth / 2);
                    this.knockoutMarkY = getPlayerY(unit) + ((10 * this.playerHeight) / 8);
                    this.knockoutMarkTimer = 8000;
                }
            }
        }
    }

    /**
     * The spark count is 10 * damage / 34, kept within 3..10: damage 34 gives 10 and damage 6
     * gives 3.
     */
    public void spawnSparks(int attacker, int defender, int damage) {
        int sparkCount = (10 * damage) / 34;
        int offsetX = 0;
        int offsetY = 0;
        if (sparkCount > 10) {
            sparkCount = 10;
        } else if (sparkCount < 3) {
            sparkCount = 3;
        }
        this.hitFlashTimers[defender] = 300;
        int start = defender * 8 * 8 / 6;
        int end = start + sparkCount;
        for (int p = start; p < end; p++) {
            this.sparkX[p] = this.playerXFine[defender] + ((this.playerWidth / 2) << 7);
            this.sparkY[p] = this.playerYFine[defender] + ((this.playerHeight / 6) << 7);
            // Horizontal speed grows with damage and is random up to double; sparks fly left when
            // the defender is on team 0. Vertical speed starts between -1499 and 500.
            this.sparkVx[p] = (4 + damage) * (1500 + num(1500)) / 30;
            if (getTeam(defender) == 0) {
                this.sparkVx[p] = -this.sparkVx[p];
            }
            this.sparkVy[p] = -num(2000) + 500;
            this.sparkActive[p] = true;
        }
    }

    /**
     * Draws the screen that tick is stepping. The List screens 2..4 are drawn by the Display, and
     * the default case draws nothing.
     */
    public synchronized void paintScreen(Graphics graphics) {
        switch (this.screenState) {
            case 0:
                paintGame(graphics);
                break;
            case 1:
                drawLoadingScreen(graphics);
                break;
            case 5:
                drawBriefingScreen(graphics);
                break;
            case 6:
                drawCupScreen(graphics);
                break;
            case 7:
                drawResultScreen(graphics);
                break;
            case 8:
                drawCupWonScreen(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Text from the inherited string table. loadString asks GameApp instead and prints a trace
     * line first.
     */
    public String getText(int id) {
        return super.stringTable.getString(id);
    }

    public String loadString(int id) {
        System.out.println(new StringBuffer().append("Try to load stringResource ").append(id).toString());
        return GameApp.getResourceString(id);
    }

    /**
     * Briefing screen. The text is built into the panel once per entry while textReady is false,
     * then the header and panel are drawn each frame. setArea reads arrowsImage, which startGame
     * loads beforehand.
     */
    public void drawBriefingScreen(Graphics graphics) {
        paintBackdrop(graphics);
        int headerHeight = getHeaderHeight();
        if (!this.textReady) {
            setArea(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            if (this.gameMode == 0) {
                setText(loadString(19), 0);
            } else {
                setText(loadString(26), 2);
                setText(loadString(18), 0);
            }
        }
        setTopClip(graphics);
        if (this.gameMode == 0) {
            drawHeader(graphics, loadString(12));
        } else {
            drawHeader(graphics, loadString(11));
        }
        paintText(graphics);
    }

    public void drawCupWonScreen(Graphics graphics) {
        paintBackdrop(graphics);
        int headerHeight = getHeaderHeight();
        if (!this.textReady) {
            setArea(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            setText(loadString(38), 2);
        }
        setTopClip(graphics);
        drawHeader(graphics, loadString(37));
        paintText(graphics);
    }

    public void drawResultScreen(Graphics graphics) {
        paintBackdrop(graphics);
        int headerHeight = getHeaderHeight();
        setTopClip(graphics);
        if (!this.textReady) {
            // total adds up the rows shown among 0..4, and row 5 writes it back into score. A home
            // cup win with 300, 100, 20 and 15 points plus the 1000 bonus gives 1435.
            int value = 0;
            int total = 0;
            setArea(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            setText(new StringBuffer().append("").append(this.goals[0]).append("-").append(this.goals[1]).toString(), 2);
            for (int row = 0; row < 6; row++) {
                // Mode 1 hides rows 0 and 4. Mode 0 shows row 4 only with homeWon, so row 4
                // never shows the previous row's value.
                if ((this.gameMode == 1 && row != 0 && row != 4) || (this.gameMode == 0 && (row != 4 || this.homeWon))) {
                    switch (row) {
                        case 0:
                            value = this.score;
                            break;
                        case 1:
                            value = this.goalPoints;
                            break;
                        case 2:
                            value = this.itemPoints;
                            break;
                        case 3:
                            value = this.fightPoints;
                            break;
                        case 4:
                            if (this.homeWon) {
                                value = 1000;
                                if (countActive(1) == 0) {
                                    value += 500;
                                }
                            }
                            break;
                        case 5:
                            this.score = total;
                            value = total;
                            break;
                        default:
                            break;
                    }
                    if (row < 5) {
                        total += value;
                    }
                    setText(new StringBuffer().append(loadString(row + 29)).append(": ").append(value).append(loadString(35)).toString(), 0);
                }
            }
            if (this.gameMode == 0 && this.hasBonus) {
                setText(loadString(54), 3);
            }
            if (this.gameMode == 0 && this.awayWon) {
                setText(loadString(39), 2);
                setText(loadString(16), 3);
            }
        }
        if (this.homeWon) {
            drawHeader(graphics, loadString(14));
        } else {
            drawHeader(graphics, loadString(15));
        }
        setTopClip(graphics);
        paintText(graphics);
    }

    public void drawFullScreenImage(Graphics g, Image img) {
        g.drawImage(img, 0, 0, 20);
    }

    public int getHeaderHeight() {
        return 21;
    }

    /**
     * Centres the header text in large bold within the 21-pixel band at the top. drawCenteredText
     * uses the lineHeight that useLargeFont has just set.
     */
    public void drawHeader(Graphics g, String text) {
        int y = (getHeaderHeight() / 2) + 2;
        int x = 64;
        useLargeFont(g);
        drawCenteredText(g, text, x, y, 0);
    }

    // Piirretään valikkoruudun tausta, otsikkokuva ja otsikkoteksti.
    public void drawTitleScreen(Graphics gc, String title) {
        int left = 0;
        int y = 0;
        int headerHeight = getHeaderHeight();
        int bodyHeight = 127 - headerHeight - 6;

        // Yläpalkki liukuvärillä
        setTopClip(gc);
        gc.setColor(255, 255, 128);
        gc.fillRect(left, y, 127, 2);
        for (int i = 0; i < headerHeight; i++)
        {
            // Dividing by headerHeight - 1 requires getHeaderHeight() to be at least 2; with 1 the division by
            // zero throws. Example: with headerHeight = 10, the last row is (191, 99, 0).
            int red = 255 - 64 * i / (headerHeight - 1);
            int green = 255 - 156 * i / (headerHeight - 1);
            gc.setColor(red, green, 0);
            gc.fillRect(0, i + 2, 127, 1);
        }
        gc.setColor(0, 0, 0);
        gc.fillRect(0, headerHeight + 2, 128, 2);
        gc.fillRect(127, 0, 1, headerHeight + 4);

        // Taustaväri
        gc.setColor(0, 156, 224);
        gc.fillRect(0, headerHeight + 4, 127, bodyHeight);
        gc.setColor(0, 0, 192);
        gc.fillRect(0, 125, 128, 2);
        gc.fillRect(127, headerHeight + 4, 1, 127 - headerHeight - 4);

        // Vaaleat palkit taustalla
        int stripeLeft = 10;
        int stripeWidth;
        int stripeHeight;
        int stripeX;
        // Three stripes, 12, 8 and 4 pixels wide, starting at x 4, 22 and 40.
        for (int i = 0; i < 3; i++)
        {
            stripeWidth = (3 - i) * 128 / 10 / 3;
            stripeHeight = bodyHeight - 4;
            stripeX = stripeLeft + i * 128 / 8 - stripeWidth / 2;
            gc.setColor(0, 208 - 16 * i, 255 - 8 * i);
            gc.fillRect(stripeX, headerHeight + 4 + 2, stripeWidth, stripeHeight);
        }

        // Otsikkokuva ja -teksti
        drawFullScreenImage(gc, menuBallImage);
        drawHeader(gc, title);
    }

    // Paitojen valintanäkymä: valittu paita, VS-kuva ja muut paidat.
    public void drawCupScreen(Graphics gc) {
        int shirt;
        int headerHeight = getHeaderHeight();
        // shirtStrip holds nine equal cells. Cell 8 is drawn over the shirts of rounds already
        // played.
        int shirtWidth = shirtStrip.getWidth() / 9;
        int shirtHeight = shirtStrip.getHeight();
        int vsWidth = vsImage.getWidth();
        int vsHeight = vsImage.getHeight();
        drawTitleScreen(gc, loadString(10));
        setTopClip(gc);

        // Valittu paita
        int x = 64 - vsWidth - shirtWidth - 4;
        // The own shirt sits up and left of centre; the VS image follows diagonally below-right of
        // it, and the queue of seven shirts continues along the same diagonal.
        int y = headerHeight + (127 - headerHeight - vsHeight) / 2 - shirtHeight - 4;
        if (x < 0) x = 0;
        if (y < headerHeight) y = headerHeight;
        drawShirt(gc, x, y, ownTeam);

        // VS-kuva
        setTopClip(gc);
        x += shirtWidth + 2;
        y += shirtHeight + 2;
        gc.drawImage(vsImage, x, y, 20);

        x += vsWidth + 2;
        y += vsHeight + 2;
        gc.setClip(0, headerHeight + 4, 128, 127 - headerHeight - 4);

        // Muut seitsemän paitaa liukuvat paikoilleen
        for (int i = 0; i < 7; i++) {
            shirt = i;
            // Shirt i sits at (x, y) when slideTimer equals 1000 * i and moves one shirt-step
            // per 1000 units. Example: with slideTimer 3000, shirt 1 is two steps left of x and
            // two steps below y.
            int x2 = x - (shirtWidth + 2) * (slideTimer - 1000 * i) / 1000;
            int y2 = y + (shirtHeight + 2) * (slideTimer - 1000 * i) / 1000;
            // The seven shirts skip ownTeam. With ownTeam 2, i = 0, 1, 2 draws shirts 0,
            // 1, 3.
            if (ownTeam <= i) shirt++;
            gc.setClip(0, headerHeight + 4, 128, 127 - headerHeight - 4);
            drawShirt(gc, x2, y2, shirt);
            // Rounds already played get cell 8 drawn over their shirt.
            if (i < cupRound) {
                gc.setClip(0, headerHeight + 4, 128, 127 - headerHeight - 4);
                drawShirt(gc, x2, y2, 8);
            }
        }
    }


    public void drawShirt(Graphics gc, int bx, int by, int n) {
        int shirtWidth = shirtStrip.getWidth() / 9;
        // clipRect only narrows the current clip, so every caller must reset the clip before
        // calling this. Otherwise the previous shirt's clip hides the next one. shirtStrip is a
        // strip of nine equal frames; shifting it left by n frame widths leaves only frame n
        // inside the clip.
        gc.clipRect(bx, by, shirtWidth, shirtStrip.getHeight());
        gc.drawImage(shirtStrip, bx - n * shirtWidth, by, 20);
    }

    public void updateCupScreen(int elapsed) {
        slideTimer = slideTimer - elapsed;
        // The timer never goes below 1000 * cupRound, so the slide stops with shirt
        // cupRound in the front position.
        if (slideTimer < 1000 * cupRound) {
            slideTimer = 1000 * cupRound;
        }
    }

    // Vapautetaan edellisen ruudun kuvat.
    public void releaseImages(int screen) {
        // Drops the images of the screen being left so they can be collected. Leaving a List
        // screen (2..4) makes this canvas current again.
        switch (screen) {
            case 0:
                atlas = null;
                break;
            case 2:
            case 3:
            case 4:
                showScreen();
                break;
            case 5:
                menuBallImage = null;
                break;
            case 6:
                shirtStrip = null;
                menuBallImage = null;
                vsImage = null;
                break;
            case 7:
                menuBallImage = null;
                break;
            default:
                break;
        }
    }

    // Siirrytään uuteen ruutuun ja vapautetaan edellisen ruudun kuvat.
    public void enterScreen(int screen) {
        // The old screenState is read before it is overwritten, so releaseImages frees the images of the
        // screen being left.
        int previous = screenState;
        loadProgress = 0;
        backdropPainted = false;
        textReady = false;
        // Screen 1 is the loader; from here tick steps loadProgress towards nextScreen.
        screenState = 1;
        nextScreen = screen;
        stateTimer = 0;
        if (screen == 5) {
            briefingOpen = true;
            settingsApplied = false;
        }
        releaseImages(previous);
    }

    // Asetellaan pelaajat kentälle aloitustilanteeseen.
    public void layoutPlayers() {
        int startX, startY;
        // With tileWidth 32 this gives 24 * 4 / 2 = 48 px, the margin the first pair is kept from
        // each side of the 192 px wide area.
        int margin = 24 * (128 / tileWidth) / 2;
        nonstarterCount = 0;
        lineupIndex = 0;
        ballAssignTimer = 0;
        // Sparks, pop-ups and any charge or guard left from an earlier fight are cleared first.
        for (int i = 0; i < MAX_SPARKS; i++) sparkActive[i] = false;
        for (int i = 0; i < 2; i++) popupTimers[i] = 0;
        for (int i = 0; i < 6; i++) {
            playerSpeedY[i] = 0;
            punchCharging[i] = false;
            guarding[i] = false;
            actionTimers[i] = 0;
            hitPower[i] = 0;
        }
        // Kokoonpanon kaksi ensimmäistä vierekkäin
        activePlayer = fighters[0];
        // Positions are in 1/128 pixel (shifted left by 7). Shift binds weaker than the
        // arithmetic, so with playerWidth 27 the partner sits 18 px right, stored as 2304.
        playerXFine[fighters[1]] = playerXFine[fighters[0]] + ((2 * playerWidth) / 3 << 7);
        playerYFine[fighters[1]] = playerYFine[fighters[0]];
        facings[fighters[0]] = 2;
        facings[fighters[1]] = 6;
        targetSpeedY[fighters[0]] = 0;
        targetSpeedY[fighters[1]] = 0;
        // The lead pair is pulled inside x margin..192 - margin and y 96..264, with both fighters
        // moved together.
        if (getPlayerX(fighters[0]) < margin) {
            playerXFine[fighters[0]] = margin << 7;
            playerXFine[fighters[1]] = playerXFine[fighters[0]] + ((2 * playerWidth) / 3 << 7);
        }
        if (getPlayerX(fighters[1]) > 192 - margin) {
            playerXFine[fighters[1]] = (192 - margin) << 7;
            playerXFine[fighters[0]] = playerXFine[fighters[1]] - ((2 * playerWidth) / 3 << 7);
        }
        if (getPlayerY(fighters[0]) < 96) {
            playerYFine[fighters[0]] = 96 << 7;
            playerYFine[fighters[1]] = 96 << 7;
        }
        if (getPlayerY(fighters[0]) > 264) {
            playerYFine[fighters[0]] = 264 << 7;
            playerYFine[fighters[1]] = 264 << 7;
        }
        // Asetellaan muut kokoonpanon parit
        int columnX = playerXFine[fighters[0]] - (3 * playerWidth << 7);
        int rowY = playerYFine[fighters[0]];
        // Other pairs are placed relative to columnX, three player widths left of the lead, but
        // never left of 24 pixels.
        if (columnX < 24 << 7) columnX = 24 << 7;
        // fighters[i + 1] is read, so fighterCount must be even and at most the array
        // length.
        for (int i = 2; i < fighterCount; i += 2) {
            int a = fighters[i];
            int b = fighters[i + 1];
            int bx = columnX;
            int by = rowY;
            if (i == 4) {
                startY = by + (2 * playerHeight << 7);
                playerYFine[a] = startY;
                playerYFine[b] = startY;
                startX = bx + playerWidth;
                playerXFine[a] = startX;
                startX += (2 * playerWidth / 3 << 7);
                playerXFine[b] = startX;
            } else {
                if (i == 2) {
                    startX = bx + (playerWidth * 4 << 7);
                    startY = by - ((5 * playerHeight) / 4 << 7);
                } else {
                    startX = bx + ((3 * playerWidth) / 2 << 7);
                    startY = by - ((3 * playerHeight) / 4 << 7);
                }
                startY += (3 * playerHeight) / 2;
                playerYFine[a] = startY;
                playerYFine[b] = startY;
                playerXFine[a] = startX;
                startX += (2 * playerWidth / 3 << 7);
                playerXFine[b] = startX;
            }
        }
        // Kokoonpanon ulkopuoliset pelaajat satunnaisiin paikkoihin
        int firstAway = 3;
        // Players 0–2 are spread below rowY and players 3–5 above it, one column per pass. Each
        // column is 2 * playerWidth = 54 px further right. Players already in the formation keep
        // their places.
        for (int i = 0; i < 3; i++) {
            boolean inFormation = false;
            actionTimers[i] = 0;
            for (int j = 0; j < fighterCount && !inFormation; j++) if (i == fighters[j]) inFormation = true;
            if (!inFormation) {
                // The shift covers the whole bracketed sum, so the vertical distance is 36 +
                // num pixels.
                playerYFine[i] = rowY + (((3 * playerHeight) / 2) + num(playerHeight) << 7);
                playerXFine[i] = columnX + (num(playerWidth) << 7);
                facings[i] = 0;
                clampPosition(i);
            }
            inFormation = false;
            for (int j = 0; j < fighterCount && !inFormation; j++) if (i + firstAway == fighters[j]) inFormation = true;
            if (!inFormation) {
                playerYFine[i + firstAway] = rowY - (((3 * playerHeight) / 2) - num(playerHeight) << 7);
                playerXFine[i + firstAway] = columnX + (num(playerWidth) << 7);
                facings[i + firstAway] = 4;
                clampPosition(i + firstAway);
            }
            columnX += (2 * playerWidth) << 7;
        }
        // The x path targets are reset to the new positions, so AI steering starts from where each
        // player now stands.
        for (int i = 0; i < 6; i++) pathX[i] = playerXFine[i];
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

    /**
     * Makes this canvas the current Displayable again.
     */
    public void showScreen() {
        Display d = Display.getDisplay(super.app);
        d.setCurrent(this);
    }

    // Koodi 50 rakentaa valikkolistan, koodi 100 näyttää sen.
    public void loadList(int step, int listType) {
        if (step == 50) {
            clearList();

            switch (listType) {
                case 2:
                    list = new List(loadString(13), List.IMPLICIT);
                    // The mode list uses the first two cells of the cup icon strip as its icons.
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
                    list = new List(loadString(9), List.IMPLICIT);
                    try {
                        // The opponent list reuses the shirt icons cut for list 3. enterScreen(4)
                        // is reached only from list 3, so the icons are already cut.
                        for (int i = 0; i < 8; i++)
                            if (ownTeam != i)
                                list.append(loadString(i), Image.createImage(icons[i]));
                    } catch (Exception err) {
                    }
                    break;
            }

            list.addCommand(okCommand);
        } else if (step == 100) {
            Display d = Display.getDisplay(super.app);
            d.setCurrent(list);
            // From here, commandAction receives the list's selections and its back command.
            list.setCommandListener(this);
        }
    }

    public synchronized void commandAction(Command command, Displayable d) {
        // Only valid while a List is current. okCommand is checked before any selection is
        // read.
        List current = (List) (Display.getDisplay(super.app)).getCurrent();

        if (screenState == 2) {
            if (command == okCommand) {
                exitPending = true;
                briefingOpen = false;
            } else {
                // Entry 0 sets gameMode 1 and entry 1 sets gameMode 0, the cup; both go on to the
                // shirt list.
                switch (current.getSelectedIndex()) {
                    case 0:
                        gameMode = 1;
                        enterScreen(3);
                        break;
                    case 1:
                        gameMode = 0;
                        enterScreen(3);
                        break;
                }
            }
        } else if (screenState == 3) {
            if (command == okCommand) {
                enterScreen(2);
            } else {
                ownTeam = current.getSelectedIndex();
                if (gameMode == 0) {
                    // cupRound -1 makes the first pass of loadCupScreen round 0.
                    cupRound = -1;
                    // opponentTeam is moved past ownTeam with the same skip rule as list 4.
                    if (ownTeam <= opponentTeam) opponentTeam++;
                    enterScreen(5);
                } else
                    enterScreen(4);
            }
        } else if (screenState == 4) {
            if (command == okCommand) enterScreen(3);
            else {
                int index;
                index = current.getSelectedIndex();
                // List type 4 leaves out ownTeam, so an index at or past it maps back one
                // slot higher. With ownTeam 2, index 2 means slot 3.
                if (ownTeam <= index) index++;
                opponentTeam = index;
                enterScreen(5);
            }
        }
        super.commandAction(command, d);
    }

    // Latausvaiheet ottelun alkuun.
    public void loadMatch(int step) {
        switch (step) {
            case 0:

                if (gameMode == 0) {
                    opponentStrength = cupRound;
                } else {
                    opponentStrength = opponentTeam;
                    // This turns opponentTeam into its index among the seven other shirts, using the
                    // same skip rule as the picker.
                    if (ownTeam <= opponentTeam) opponentStrength--;
                }
                speedFloors[0] = 800;
                // The second speed falls as opponentStrength rises: -1 gives 1200, 0 gives 1000, 1
                // gives 800, 2 gives 500, 3 gives 400, 4 gives 121, 6 gives 1.
                if (opponentStrength < 2) speedFloors[1] = 800 + (1 - opponentStrength) * 200;
                else if (opponentStrength < 4) speedFloors[1] = 400 + (3 - opponentStrength) * 100;
                else speedFloors[1] = 1 + (6 - opponentStrength) * 60;

                clearList();
                loaded = false;
                imagesReady = false;
                try {
                    if (vsImage == null) vsImage = Image.createImage("/vs.png");
                    if (shirtStrip == null) shirtStrip = Image.createImage("/shirt_icons.png");
                } catch (Exception err) {
                }
                break;
            // The VS card images are dropped at step 10, which tick runs once stateTimer reaches
            // 300 ms.
            case 10:
                vsImage = null;
                shirtStrip = null;
                break;
            case 20:
                // Ball and tile sizes come from atlas frames 0 and 77; the player box is a fixed
                // size.
                ballWidth = getFrameWidth(0);
                ballHeight = getFrameHeight(0);
                tileHeight = getFrameHeight(77);
                tileWidth = getFrameWidth(77);
                playerWidth = 27;
                playerHeight = 24;
                break;
            case 60:
                try {
                    if (atlas == null) {
                        atlas = Image.createImage("/soccer.png");
                    }
                } catch (Exception err) {
                    System.out.println("Exception loading soccer.png");
                }
                break;
            case 100:
                Sound.reset();
                // Step 100 starts the first half, and the loader then switches to screen 0.
                resetMatch(0);
                break;
        }
    }

    // Ottelun tai puoliajan aloitus; half == 0 nollaa myös pisteet.
    public void resetMatch(int half) {
        scoreboardDelay = 0;
        halfIndex = half;
        if (half == 0) {
            goals[0] = 0;
            goals[1] = 0;
            goalPoints = 0;
            fightPoints = 0;
            itemPoints = 0;
            homeWon = false;
            awayWon = false;
        }
        // Items are cleared every half; goals, points and outcome flags are cleared only on half
        // 0.
        for (int i = 0; i < 4; i++) itemOnPitch[i] = false;
        clockMinutes = 1;
        // clockMinutes is always 1 here, so clockSeconds is 30.
        clockSeconds = 90 - clockMinutes * 60;
        lastKicker = 0;
        for (int i = 0; i < 6; i++) {
            onPitch[i] = true;
            // Players in slot 0 start with 150 health, the others with 100. maxHealth keeps the
            // starting value.
            if (getPlayerSlot(i) == 0) maxHealth[i] = 150;
            else maxHealth[i] = 100;
            health[i] = maxHealth[i];
        }
        setMatchState(MATCH_KICKOFF);
        // Half 0 gives the kick-off to home and half 1 to away.
        setStartingPlayers(half);
    }

    // Valitaan pallollinen pelaaja ja keskitetään pallo hänen kohdalleen.
    public void placeBallCarrier(int kickOffTeam) {
        int homeKicker, awayKicker;

        homeKicker = 0;
        // Setting i to 3 ends the search. homeKicker is the first live player among 1 and 2, or 0 without
        // checking. awayKicker is the first among 4 and 5, or 3.
        for (int i = 1; i < 3; i++) if (isAlive(i)) {
            homeKicker = i;
            i = 3;
        }
        awayKicker = 3;
        for (int i = 1; i < 3; i++) if (isAlive(i + 3)) {
            awayKicker = i + 3;
            i = 3;
        }
        // The keys always take the home kicker, even when away kicks off.
        activePlayer = homeKicker;
        if (kickOffTeam == 0) ballCarrier = homeKicker;
        else ballCarrier = awayKicker;

        kickStates[ballCarrier] = 0;
        ballHeld = true;

        // Asetetaan pallo hahmon keskelle
        ballXFine = playerXFine[ballCarrier] + ((((playerWidth - ballWidth) / 2) << 7));
        ballYFine = playerYFine[ballCarrier] + ((((playerHeight - ballHeight) / 2) << 7));
        origNextXFine = ballXFine;        // alkuarvo
        origNextYFine = ballYFine;        // alkuarvo

        // The camera is placed on the ball at once, without easing.
        targetX = getBallCenterX() - 64;
        targetY = getBallCenterY() - (fieldHeight / 2);
        cameraX = targetX << 7;
        cameraY = targetY << 7;
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Sets the kick-off facing and direction. ATK_OUT faces home up-left (7) and away down-left
     * (5), ATK_IN faces home up-right (1) and away down-right (3), and everyone else faces home up
     * and away down.
     */
    public void assignFacing(int player) {
        int facing;
        if (chooseAction(player) == ATK_OUT) {
            if (isHome(player)) facing = 0 + 7;
            else facing = 4 + 1;
        } else if (chooseAction(player) == ATK_IN) {
            if (isHome(player)) facing = 0 + 1;
            else facing = 4 - 1;
        } else if (isHome(player)) facing = 0;
        else facing = 4;
        facings[player] = facing;
        directions[player] = facing;
    }

    // Nollataan pelitilanne ja asetetaan pelaajat aloituspaikoilleen.
    public void setStartingPlayers(int kickOffTeam) {
        knockoutMarkTimer = 0;
        passTimer = 0;
        flightDuration = 0;
        goalScored = 0;
        ballSpeedY = 0;
        ballSwerveX = 0;
        flightTimer = 0;
        kickerLockout = 0;
        shotForce = 0;
        ballLiftSpeed = 0;
        ballLift = 1000;
        ballSpeedX = 0;
        shotCharge = 0;
        ballSwerveY = 0;
        kickoffControl = true;

        // Attack levels start at 0, so chooseAction puts outfield players on the rows 24 pixels
        // behind mid-pitch. Home slot 1 with action 7 starts at x 132 - 13 and y 228 - 18.
        for (int i = 0; i < 2; i++) attackLevels[i] = 0;
        for (int i = 0; i < 2; i++) popupTimers[i] = 0;

        for (int i = 0; i < 6; i++) {
            playerXFine[i] = getPostX(i, chooseAction(i)) - (playerWidth / 2) << 7;        // Alkupisteet
            playerYFine[i] = getPostY(i, chooseAction(i)) - ((3 * playerHeight) / 4) << 7;
            playerSpeedY[i] = 0;
            playerSpeedX[i] = 0;
            assignFacing(i);
            // This must follow the playerXFine and playerYFine updates, because getPlayerX and getPlayerY
            // read them.
            lastX[i] = getPlayerX(i);    // Lasketaan kentän kohta
            lastY[i] = getPlayerY(i);
            dashTimers[i] = 0;
            targetSpeedX[i] = 0;
            targetSpeedY[i] = 0;
            knockdownTimers[i] = 0;
            runAnimTimers[i] = 0;
            turnAccum[i] = 0;
            menuCounts[i] = 0;
            shotDelays[i] = 0;
            holdTimers[i] = 0;
            strengthTimers[i] = 0;
            speedTimers[i] = 0;
            hitFlashTimers[i] = 0;
            moveTimes[i] = 0;
            // Path targets start at the players' own positions, so AI units do not steer off at
            // once.
            pathX[i] = playerXFine[i];
            pathY[i] = playerYFine[i];
            clearMoveFlags(i);
        }

        System.out.println("setStartingPlayers");
        // Called after the loop because it reads the fresh playerXFine and playerYFine.
        placeBallCarrier(kickOffTeam);
        System.out.println("setStartingPlayers ok");
        reselectPending = false;
    }

    // Merkit nousevat kohteen yläpuolelle ajastimen kuluessa.
    public void drawPopups(Graphics gc) {
        for (int i = 0; i < 2; i++) {
            if (popupTimers[i] > 0) {
                int xx, yy;
                if (popupPlayers[i] >= 0) {
                    xx = getCenterX(popupPlayers[i]) - getFrameWidth(popupFrames[i]) / 2;
                    yy = getPlayerY(popupPlayers[i]);
                } else {
                    xx = getBallCenterX() - getFrameWidth(popupFrames[i]) / 2;
                    yy = getBallY();
                }
                xx -= getScrollX();
                yy -= getScrollY();

                // The pop-up rises 24 pixels over its 1200 ms; with 600 ms left it sits 12 pixels
                // up.
                yy -= (((40 * 30) - popupTimers[i]) * 24) / (40 * 30);
                setFieldClip(gc);
                drawSpriteAt(gc, atlas, atlasFrames, popupFrames[i], xx, yy);
            }
        }
    }

    public void drawKnockoutMark(Graphics gc) {
        if (knockoutMarkTimer > 0) {
            int fade = 0;
            // Frames 4..7 step through in the first 1000 ms, one step every 333 ms, and frame 7
            // stays for the rest of the 8000 ms.
            fade = ((8000 - knockoutMarkTimer) * 24) / 8000;
            int xx = knockoutMarkX - getScrollX();
            int yy = knockoutMarkY - getScrollY();
            setFieldClip(gc);
            if (fade > 3) fade = 3;
            fade = 4 + fade;
            drawSpriteAt(gc, atlas, atlasFrames, fade, xx - getFrameWidth(fade) / 2, yy);
        }
    }

    /**
     * Draws back to front: the pitch, cursor, knock-out mark, items, depth-sorted players and
     * ball, drawHud's lower tiles, the charge bars, goal wave, pop-ups, off-screen arrow,
     * scoreboard, fight bar and message panel.
     */
    public void paintGame(Graphics gc) {
        // After 3 s of the fight intro, only a black field and the scoreboard are drawn.
        if (matchState == MATCH_FIGHT_INTRO && matchStateTime > 3000) {

            setTopClip(gc);
            gc.setColor(0, 0, 0);
            gc.fillRect(0, 0, 128, 128 - 1);
            drawScoreboard(gc);
        } else {
            drawPitch(gc);

            if (isAlive(activePlayer) && !isInputBlocked()) {
                drawCursor(gc);
            }

            drawKnockoutMark(gc);
            drawItems(gc);
            drawPlayers(gc);
            drawHud(gc);

            // The bars show while the controlled player's kick state is above 0 with the ball
            // held; updatePlayer clears kick states for everyone but the carrier.
            if (ballHeld && kickStates[activePlayer] > 0) {
                drawBattleBars(gc);
                drawShotChargeBar(gc);
            }

            if (goalScored == 1 || goalScored == 2) {
                drawWaveRows(gc, goalEffect, atlas, atlasFrames);
            }

            drawPopups(gc);
            if (isAlive(activePlayer) && !isInputBlocked()) {
                drawOffscreenArrow(gc);
            }

            drawScoreboard(gc);

            if (matchState == MATCH_FIGHT) {
                drawProgressBar(gc);
            }
            drawOverlay(gc);
        }
    }

    // Tyyppi 2 piirtää kuvan aaltoilevana, yhden pikselin levyisinä sarakkeina.
    public void drawWaveRows(Graphics gc, int fxType, Image img, short[] frames) {
        int frameBase = 200;
        // Entries 200..203 are frame 50's origin and size (four values per frame), so this draws
        // frame 50 column by column.
        int frameHeight = frames[frameBase + 3];
        int originX = frames[frameBase];
        int originY = frames[frameBase + 1];
        int fw = getFrameWidth(50);
        int fh = getFrameHeight(50);
        int cx = 64;
        int cy = 128 - 65;

        if (fxType == 2) {
            int x = cx - fw / 2;
            int y = cy - fh / 2;
            for (int i = 0; i < fw; i++) {
                // The time term adds 0–359 to the phase each 2000 ms of twoSecondClock, while 720 * i
                // / fw spans 0–720 across the width.
                int a1 = twoSecondClock % 2000;
                int a2 = 720 * i / fw;
                // A column shifts by up to a sixth of the frame height either way; with fh 30,
                // that is up to 5 pixels.
                int fx2 = fh * sinLookup(a2 + 360 * a1 / 2000) / 256 / 6;
                setFieldClip(gc);
                gc.clipRect(x + i, y + fx2, 1, frameHeight);
                gc.drawImage(img, x - originX, y - originY + fx2, 20);
            }
            return;
        }
    }

    // Kärry piirretään kolmesta palasta: vasen puolikas, keskiosa ja oikea puolikas.
    public void drawCart(Graphics gc) {
        int cartX = (cartXFine >> 7) - getScrollX();
        int yy = (cartYFine >> 7) - getScrollY();

        int width2 = getFrameWidth(10) / 4;
        int height2 = getFrameHeight(10);

        int cartFrame;
        // The cart frame switches every 250 ticks, but stays at frame 0 while cartWait is
        // between 0 and 1000.
        if (cartWait > 0 && cartWait < 1000) cartFrame = 0;
        else cartFrame = oneSecondClock % 500 / 250;

        setFieldClip(gc);
        // Frame 10 holds two cart frames, each two quarters wide. If frame 10 is 16 wide, frame 1 takes its
        // left cap from x 8 and its right cap from x 12.
        drawSpriteOffset(gc, atlas, atlasFrames, 10, cartX, yy, width2 * 2 * cartFrame, 0, width2, height2);
        setFieldClip(gc);

        drawSpriteAt(gc, atlas, atlasFrames, 11, cartX + width2, yy + height2 - getFrameHeight(11));

        setFieldClip(gc);
        drawSpriteOffset(gc, atlas, atlasFrames, 10, cartX + width2 + getFrameWidth(11), yy, width2 + width2 * 2 * cartFrame, 0, width2, height2);
    }

    public boolean hasMessage() {
        return (tipIndex >= 0 && tipIndex < 5);
    }


    /**
     * Picks up to 10 message lines by matchState while textReady is false and draws them in a panel; while
     * set it draws the status strip instead.
     */
    public void drawOverlay(Graphics graphics) {
        boolean shown = false;
        int line = 0;

        String[] lines = new String[10];
        if (!textReady) {
            if (matchState == MATCH_CARRY_OFF) {
                shown = true;
                lines[line] = loadString(40);
                line++;
            } else if (matchState == MATCH_FIGHT) {
                if (fightStage == 0) {
                    shown = true;

                    if (hasTipsLeft()) {
                        lines[line] = loadString(26);
                        line++;

                        lines[line] = loadString(27);
                        line++;

                        if (clockMinutes == 0 && clockSeconds == 0 && halfIndex == 1) {
                            lines[line] = loadString(61);
                            line++;
                        }

                        // setText turns a lone newline into two blank lines, which spaces the tips
                        // from the line that follows.
                        lines[line] = "\n";
                        line++;
                    }

                    lines[line] = loadString(36);
                    line++;
                } else if (fightStage == 2) {
                    shown = true;
                    if (isAlive(fighters[0]) && isAlive(fighters[1])) {
                        lines[line] = loadString(44);
                        line++;
                    } else if (!isAlive(fighters[0])) {
                        lines[line] = loadString(41);
                        line++;
                    } else if (!isAlive(fighters[1])) {
                        lines[line] = loadString(43);
                        line++;
                    }
                }
            } else if (matchState == MATCH_FIGHT_INTRO) {
                shown = true;
                if (clockMinutes == 0 && clockSeconds == 0 && halfIndex == 1) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(28);
                    line++;
                } else {
                    lines[line] = loadString(25);
                    line++;
                }
            } else if (matchState == MATCH_KICKOFF) {
                shown = true;
                // True only when clockMinutes * 60 + clockSeconds is exactly 90, e.g. 1 and 30, on
                // turn 0.
                if (clockMinutes * 60 + clockSeconds == 90 && halfIndex == 0 && hasTipsLeft()) {
                    if (tipIndex > 4) {
                        lines[line] = new StringBuffer().append(loadString(58 + tipIndex - 5)).append("\n").toString();
                    } else {
                        lines[line] = new StringBuffer().append(loadString(20 + tipIndex)).append("\n").toString();
                    }
                    line++;
                    tipIndex++;
                }
                lines[line] = loadString(36);
                line++;
            } else if (matchState == MATCH_HALF_TIME) {
                shown = true;
                lines[line] = loadString(51);
                line++;
            } else if (matchState == MATCH_FULL_TIME) {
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
                } else if (goals[0] > goals[1]) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(42);
                    line++;
                } else if (goals[0] < goals[1]) {
                    lines[line] = loadString(50);
                    line++;

                    lines[line] = loadString(41);
                    line++;
                } else if (awayWon) {
                    lines[line] = loadString(41);
                    line++;
                } else if (homeWon) {
                    lines[line] = loadString(42);
                    line++;
                }
            }
            if (shown) {
                int startY = 50;
                int startX = 124;
                // The panel is 124 wide and centred, and at least two arrow heights plus two text
                // lines plus 2 pixels tall.
                int w = this.arrowsImage.getHeight() * 2 + this.lineHeight * 2 + 2;
                useSmallFont(graphics);
                if (startY < w) {
                    startY = w;
                }

                setArea(graphics, (128 - startX) / 2, 0, startX, startY, true);
                for (int l = 0; l < line; l++) {
                    setText(lines[l], 2);
                }
            }
        }
        // The status strip is skipped during the carry-off until the carried player's Y equals
        // cartYFine, and in the fight while fightStage is 1.
        if (textReady && (matchState != MATCH_CARRY_OFF || playerYFine[carriedPlayer] == cartYFine) && (matchState != MATCH_FIGHT || fightStage != 1)) {
            setTopClip(graphics);
            paintText(graphics);
        }
    }

    /**
     * lineHeight has to follow the font in use, because drawCenteredText and setArea read it.
     */
    public void useSmallFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        this.lineHeight = graphics.getFont().getHeight();
    }

    public void useLargeFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.lineHeight = graphics.getFont().getHeight();
    }

    /**
     * Keepers and actions 3, 6 and 9 use x 96; actions 2, 5 and 8 use 60; actions 1, 4 and 7 use
     * 132. Away units share the same x values.
     */
    public int getPostX(int slot, int part) {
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
     * Home keepers sit at y 356 and away keepers at y 52. Home outfield rows are at 84, 312 and
     * 228 (actions 1..3, 4..6 and 7..9), mirrored around 204 for away; action 0 for an outfield
     * unit gives 204.
     */
    public int getPostY(int slot, int part) {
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

        if (isAway(slot)) {
            i = -i;
        }

        return i + 204;
    }

    /**
     * Palette 0 is white, 1 black, 2 yellow, 3 red and 4 blue; any other value keeps the current
     * colour.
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
     * Draws a black copy one pixel to the right, then the text in its colour. Text too wide for
     * the 128-pixel screen switches to the small font, and text that is still too wide is not
     * drawn.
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
            g.setColor(0, 0, 0);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            setPaletteColor(g, palette);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCenteredText(Graphics g, String text, int centreX, int centreY, int palette) {
        // centreX and centreY are the centre point. Vertical centring uses the lineHeight recorded by the
        // last useSmallFont or useLargeFont call.
        int x = centreX - (g.getFont().stringWidth(text) / 2);

        int y = centreY - (lineHeight / 2);

        drawOutlinedText(g, text, x, y, palette);
    }

    public void drawCursor(Graphics graphics) {
        int px = getPlayerX(activePlayer) - getScrollX();
        int py = getPlayerY(activePlayer) - getScrollY() + playerHeight;

        // Centres the player frame across the view width and vertically on the player's point,
        // shifted down by playerHeight.
        px = (px + ((playerWidth - getFrameWidth(FRAME_PLAYER)) / 2));
        py = (py - (getFrameHeight(FRAME_PLAYER) / 2));

        setFieldClip(graphics);
        drawSpriteAt(graphics, this.atlas, this.atlasFrames, FRAME_PLAYER, px, py);
    }

    /**
     * Draws the spark dots, both lead fighters' health bars with their team cells, then
     * drawLivesBar. The home bar fills from the left and the rival's from the right, so 50 of 100
     * fills the right 21 of 42 pixels.
     */
    public void drawBattleBars(Graphics g) {
        int lifeBarWidth = 42;

        setFieldClip(g);
        for (int i = 0; i < MAX_SPARKS; i++) {
            if (sparkActive[i]) {
                // Spark positions carry 7 fractional bits; shifting right by 7 gives pixels, so
                // 1280 is pixel 10. All MAX_SPARKS slots are scanned.
                int sx = (sparkX[i] >> 7) - getScrollX();
                int sy = (sparkY[i] >> 7) - getScrollY();

                g.setColor(0xC00000);
                g.fillRect(sx, sy, 2, 2);
            }
        }

        /*
         * Draw local player's health bar.
         */
        setFieldClip(g);
        int p = fighters[0];
        int maxHP = maxHealth[p];
        int hp = (health[p]);

        int barHeight = 6;
        int blockWidth = 64;

        int hy = 2;
        int hx = (blockWidth - lifeBarWidth) / 2;

        int localLifeBarWidth = lifeBarWidth * hp / maxHP;
        if ((localLifeBarWidth < 1) && (hp > 0)) {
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
        int m = fighters[1];
        maxHP = maxHealth[m];
        hp = (health[m]);

        hx = hx + 64;

        int rivalLifeBarWidth = lifeBarWidth * hp / maxHP;
        if ((rivalLifeBarWidth < 1) && (hp > 0)) {
            rivalLifeBarWidth = 1;
        }
        rivalLifeBarWidth = lifeBarWidth - rivalLifeBarWidth;

        g.setColor(0x000000);
        g.fillRect(hx - 1, hy - 1, lifeBarWidth + 2, barHeight + 2);
        setHealthColor(g, m);
        g.fillRect(hx + rivalLifeBarWidth, hy, lifeBarWidth - rivalLifeBarWidth, barHeight);

        // Width of one level cell in the strip.
        int ax = getFrameWidth(FRAME_TEAM_CELLS) / 8;

        int ay = getFrameHeight(FRAME_TEAM_CELLS);

        setTopClip(g);
        // Draw local player's level.
        int x = (blockWidth - lifeBarWidth) / 2;
        int y = hy + barHeight + 4;

        setFieldClip(g);
        // The level strip holds 8 cells side by side; ownTeam picks cell 0 to 7 as a source
        // offset.
        drawSpriteOffset(g, this.atlas, this.atlasFrames, FRAME_TEAM_CELLS, x, y, ownTeam * ax, 0, ax, ay);

        // Draw rival player's level.

        x = x + 64 + lifeBarWidth - ax;

        setFieldClip(g);
        drawSpriteOffset(g, this.atlas, this.atlasFrames, FRAME_TEAM_CELLS, x, y, opponentTeam * ax, 0, ax, ay);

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
        // The thresholds are thirds of maxHealth: for 150, red below 50 and yellow below 100.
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

    public void drawOffscreenArrow(Graphics graphics) {
        int px = getPlayerX(activePlayer);
        int py = getPlayerY(activePlayer);
        px = (px - getScrollX());
        py = (py - getScrollY());
        px = (px + (playerWidth / 2));
        py = py + (playerHeight / 2);
        // The arrow is drawn only when the player's point is off screen. It is clamped to an 8x8
        // spot at the nearest edge, with fieldHeight as the bottom edge.
        if (overlapsScreen(px, py, 0, 0) == false) {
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
            } else if ((py + sh) >= fieldHeight) {
                arrowDown = true;
                py = fieldHeight - sh;
            }

            // Each branch below draws a small yellow triangle, row by row, pointing towards the
            // edge or corner the player is beyond.
            setFieldClip(graphics);
            graphics.setColor(0xFFFF00);

            // Top Right.
            if (arrowUp && arrowRight) {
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
                for (int y = 0; y < 5; y++) {
                    graphics.fillRect(px + y, py + y, 1, 1 + ((4 - y) * 2));
                }
            }
            return;
        }
    }

    public void drawScoreboard(Graphics g) {
        // Runs only while scoreboardDelay is 0 or screenState is 2; outside the fight it resets scoreboardDelay to
        // 2500.
        if (scoreboardDelay == 0 || screenState == 2) {
            // Width of one level cell in the strip.
            int ax = getFrameWidth(FRAME_TEAM_CELLS) / 8;

            int ay = getFrameHeight(FRAME_TEAM_CELLS);

            int mx = getFrameWidth(FRAME_HUD_BG) / 2;
            int my = getFrameHeight(FRAME_HUD_BG);

            int mcx = getFrameWidth(FRAME_HUD_CELL);

            if (matchState != MATCH_FIGHT) {
                scoreboardDelay = 2500;
            }

            int x = 0;

            int y = 127 - my;

            setLowerClip(g);
            // The strip is the left half of frame 51, four copies of frame 52, then the right half
            // of frame 51, pulled left if it would pass x 128.
            drawSpriteRegion(g, this.atlas, this.atlasFrames, FRAME_HUD_BG, x, y, 0, 0, mx, my);

            for (int i = 0; i < 4; i++) {
                x = mx + (i * mcx);

                setLowerClip(g);
                drawSpriteRegion(g, this.atlas, this.atlasFrames, FRAME_HUD_CELL, x, y, 0, 0, mcx, my);
            }

            x = mx + (4 * mcx);
            x = (x + mx) > 128 ? 128 - mx : x;

            setLowerClip(g);
            drawSpriteRegion(g, this.atlas, this.atlasFrames, FRAME_HUD_BG, x, y, mx, 0, mx, my);

            // Outside fights, the two team cells sit just left and right of the centred score.
            if (matchState != MATCH_FIGHT) {
                // Draw first player's level.
                x = (128 - totalScoreWidth()) / 2 - (ax);

                y = 127 - getFrameHeight(FRAME_HUD_BG);

                y = y + ((getFrameHeight(FRAME_HUD_BG) - ay) / 2);

                setLowerClip(g);
                drawSpriteRegion(g, this.atlas, this.atlasFrames, FRAME_TEAM_CELLS, x, y, ownTeam * ax, 0, ax, ay);

                // Draw second player's level.
                x = (128 + totalScoreWidth()) / 2 + 1;

                setLowerClip(g);
                drawSpriteRegion(g, this.atlas, this.atlasFrames, FRAME_TEAM_CELLS, x, y, opponentTeam * ax, 0, ax, ay);
            }

            setLowerClip(g);
            drawScoreAndClock(g);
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

        // Zero with padChar 1 still gives one digit; 7 with padChar 2 adds the widths of "7" and
        // "0".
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
        int w = sumDigitWidths(goals[0], 1);
        w += sumDigitWidths(goals[1], 1);
        w += getFrameWidth(FRAME_SCORE_DASH);
        return w;
    }

    private int timeWidth() {
        int w = sumDigitWidths(clockMinutes, 1);
        w += sumDigitWidths(clockSeconds, 2);
        w += getFrameWidth(FRAME_CLOCK_COLON);
        return w;
    }

    private void drawScoreAndClock(Graphics graphics) {
        boolean noScores;
        if (matchState == MATCH_FIGHT) {
            noScores = (halfIndex == 1 && clockMinutes == 0 && clockSeconds == 0);
            if (!noScores) {
                /*
                 * Seconds counted down by the timer.
                 */
                int second_limit = 20;

                // A 20-second countdown from fightTime, clamped at 0 and drawn as two digits.
                int remaining = (second_limit) - fightTime / 1000;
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
            // Numbers are centred vertically between fieldHeight and y = 127, using the height of a
            // digit frame.
            int y = fieldHeight + (127 - fieldHeight) / 2;

            int x = w - (totalScoreWidth() / 2);
            y = y - (getFrameHeight(54) / 2);
            drawNumber(graphics, x, y, goals[0], 1);
            x += sumDigitWidths(goals[0], 1);

            drawFrame(graphics, x, y, FRAME_SCORE_DASH);
            x += getFrameWidth(FRAME_SCORE_DASH);
            drawNumber(graphics, x, y, goals[1], 1);

            // The clock is right-aligned to x 123, with the seconds padded to two digits.
            x = 123 - timeWidth();
            drawNumber(graphics, x, y, clockMinutes, 1);
            x += sumDigitWidths(clockMinutes, 1);

            drawFrame(graphics, x, y, FRAME_CLOCK_COLON);
            x += getFrameWidth(FRAME_CLOCK_COLON);
            drawNumber(graphics, x, y, clockSeconds, 2);

            // The sum of fightPoints, itemPoints and goalPoints is drawn at x = 5.
            drawNumber(graphics, 5, y, fightPoints + itemPoints + goalPoints, 1);
        }
    }

    private void drawFrame(Graphics graphics, int x, int y, int frameIndex) {
        graphics.setClip(0, 0, 128, 127);
        drawSpriteSized(graphics, this.atlas, this.atlasFrames, frameIndex, x, y);
    }

    private void drawNumber(Graphics graphics, int x, int y, int number, int digits) {
        /*
         * For right justification.
         */
        int r = 0;
        if (number < 0) {
            number = 0;
        }
        // x is moved to the rightmost digit's place, then digits are drawn right to left, each
        // step moving left by the next digit's width. For 12, "2" is drawn at x plus the width of
        // "1", and "1" at x.
        r = sumDigitWidths(number, digits);
        r -= sumDigitWidths(number % 10, 1);
        x += r;
        while ((number > 0) || (digits > 0)) {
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
            drawSpriteSized(graphics, this.atlas, this.atlasFrames, digitFrame(rightDigit), x, y);
            x -= getFrameWidth(digitFrame(nextFromRight));
            digits--;
        }
    }

    /**
     * Digits 0..9 are atlas frames 53..62.
     */
    private int digitFrame(int n) {
        return (53 + n);
    }

    public void drawLivesBar(Graphics g) {
        int barHeight = 3;

        int stepWidth = 2; /* Width of one segment. */
        int bw = 51; /* Total length of the bar. */
        int maxLifeBarUnits = (bw / (stepWidth + 1));
        // Segments scale linearly from 0 at an action timer of 500 to 17 at 2000 (51 / 3 = 17). At or
        // below 500 no bar is drawn; above 2000 nothing clamps the count, so it exceeds 17.
        int value = ((actionTimers[activePlayer] - 500) * maxLifeBarUnits) / 1500;

        int y = 127 - getFrameHeight(FRAME_LIVES_B) - 1;

        int startX = 1;

        /*
         * Draw frame.
         */
        setTopClip(g);
        drawSpriteSized(g, this.atlas, this.atlasFrames, FRAME_LIVES_B, 0 + 2, y + 2);
        setFieldClip(g);

        if (value > 0) {
            int barY = fieldHeight - barHeight - 3;

            int width = 1; /* Gap between segments. */
            startX = startX + getFrameWidth(FRAME_LIVES_B);

            startX += 2;

            g.setColor(0x000000);
            g.fillRect(startX, barY, value * (stepWidth + width) + 1, barHeight + 2);

            for (int item = 0; item < value; item++) {
                g.setColor(255, 255 - 255 * item / maxLifeBarUnits, 0);
                g.fillRect(
                        startX + width + (item * (stepWidth + width)),
                        barY + width,
                        stepWidth,
                        barHeight);
            }
        }
    }

    /**
     * The segment count grows with the square of the charge: shotCharge 600 gives 8 segments
     * before squaring and 64 / 17 = 3 after, while a full charge gives 17. The bar grows leftwards
     * from x 127 and darkens along its length.
     */
    public void drawShotChargeBar(Graphics g) {
        int barHeight = 3;

        int heightBase = barHeight;

        int startIndex = 127;
        int stepWidth = 2; /* Width of one segment. */
        int bw = 51 / (stepWidth + 1); /* Number of segments in a full bar. */
        int maxLifeBarUnits = bw;

        int value = (((shotCharge) * maxLifeBarUnits) / 1200);

        int x = startIndex;

        int y = 1;

        value = (value * (value)) / bw;
        if (value > 0) {
            setFieldClip(g);
            g.setColor(0x000000);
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

        x = (startIndex - getFrameWidth(FRAME_BUTTON_SMALL));

        y = 1 + (heightBase) + 3;
        drawSpriteAt(g, this.atlas, this.atlasFrames, FRAME_BUTTON_SMALL, x, y);
    }

    /**
     * Uses the same scale as the shot bar, but linear, growing rightwards from x 1 with frame 13
     * below it. Nothing is drawn while the value is 0.
     */
    public void drawProgressBar(Graphics g) {
        int barHeight = 3;

        int startIndex = 1;
        int stepWidth = 2; /* Width of one segment. */
        int bw = 51 / (stepWidth + 1); /* Number of segments in a full bar. */
        int maxLifeBarUnits = bw;

        int value = (((shotCharge) * maxLifeBarUnits) / 1200);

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

            drawSpriteAt(g, this.atlas, this.atlasFrames, FRAME_LIVES_A, x, y + barHeight + 3);
            return;
        }
    }

    public void drawPlayers(Graphics graphics) {
        int[] ranks = new int[PLAYER_COUNT];
        boolean markerDrawn = false;

        int slot = 0;
        while (slot < PLAYER_COUNT) {
            ranks[slot] = 0;
            slot++;
        }

        /*
         * Count, for each entry, how many entries are drawn before it.
         */
        slot = 0;
        while (slot < PLAYER_COUNT) {
            int p = 0;
            while (p < PLAYER_COUNT) {
                if (slot != p) {
                    int slotY = playerYFine[slot];
                    int otherY = playerYFine[p];

                    if (matchState == MATCH_CARRY_OFF) {
                        if (slot == carriedPlayer) {
                            // During the carry-off the carried player is sorted by cartYFine, shifted
                            // left 7 bits before it is compared with the playerYFine values.
                            slotY = cartYFine << 7;
                        } else if (p == carriedPlayer) {
                            otherY = cartYFine << 7;
                        }
                    }

                    // A down entry counts only down entries above it, so a body is ranked lower
                    // than its y alone would give and is drawn earlier. Entries with equal y count
                    // each other, can share a rank, and are then drawn in index order.
                    if (slotY <= otherY && (isAlive(p) || !isAlive(slot))) {
                        ranks[p]++;
                    }
                }
                p++;
            }
            slot++;
        }

        int rank = 0;
        while (rank < PLAYER_COUNT) {
            int entry = 0;
            while (entry < PLAYER_COUNT) {
                if (rank == ranks[entry]) {
                    // The marker goes in once: before the first entry whose Y lies past the ball's
                    // Y plus playerHeight, so those entries cover it. While the ball is held, it goes before
                    // the controlled player if its lane is at most 1 or exactly 7, otherwise right
                    // after that player.
                    if ((markerDrawn == false) && (ballHeld == false) && (getBallY() + playerHeight < playerYFine[entry])) {
                        markerDrawn = true;
                        drawBall(graphics);
                    } else if ((markerDrawn == false) && (ballHeld == true) && (ballCarrier == entry) &&
                            (facings[entry] <= 1 || facings[entry] == 7)) {
                        markerDrawn = true;
                        drawBall(graphics);
                    }

                    if (matchState == MATCH_CARRY_OFF && entry == carriedPlayer) {
                        drawCart(graphics);
                        drawPlayer(graphics, carriedPlayer);
                    } else if (onPitch[entry]) {
                        drawPlayer(graphics, entry);
                    }

                    if ((markerDrawn == false) && (ballHeld == true) && (ballCarrier == entry)) {
                        markerDrawn = true;
                        drawBall(graphics);
                    }
                }
                entry++;
            }
            rank++;
        }
        // If no entry placed the ball before this point, it is drawn last, on top of everyone.
        if (markerDrawn == false) {
            drawBall(graphics);
        }
    }

    /**
     * Atlas frame for sprite index index; player frames start at 14.
     */
    public int spriteFrame(int index) {
        return 14 + index;
    }

	public void drawPlayer(Graphics g, int unit)
	{
		int px = getPlayerX(unit) - getScrollX();
		int py = getPlayerY(unit) - getScrollY();
		int healthBarWidth = playerWidth / 3;
		// Health is scaled as a percentage of a third of the view width. With playerWidth 24 and
		// health 50, that is 50*8/100 = 4 pixels filled.
		int healthBar = (health[unit] * healthBarWidth) / 100;
		int healthBarX = px + (playerWidth - healthBarWidth) / 2;
		int healthBarY = py + playerHeight + 2;
		// Sprite indices: 0..7 standing by facing, plus 8 for the second half of the run cycle and
		// plus 16 for a dash. 24 and 25 are lying down, 26 and 27 alternate, 10 and 14 are lead
		// fighters at rest, and 28..35 are the punch and guard poses.
		int spriteIndex = facings[unit];
		
		// A unit knocked down or not alive is drawn lying down. Lanes 4 and up use sprite 24, lower
		// lanes use 25, and the sprite is pushed down by a third of frame 14's height.
		if (knockdownTimers[unit] <= 0 && isAlive(unit))
		{
			if (matchState == MATCH_FIGHT)
			{
				///draw special unit sprites///
				int special = actionTimers[unit];
				// In a fight the punch timer picks the pose: 500 and up while charging, 250..499
				// before the hit, below 250 after it. Home uses 32, 33 and 35, and away uses 29,
				// 30 and 31.
				if (special > 0)
				{
					if (special >= 500)
					{
						if (isHome(unit))
						{
							spriteIndex = 35;
						}
						else
						{
							spriteIndex = 31;
						}
					}
					else if (special >= 250)
					{
						if (isHome(unit))
						{
							spriteIndex = 32;
						}
						else
						{
							spriteIndex = 29;
						}
					}
					else
					{
						if (isHome(unit))
						{
							spriteIndex = 33;
						}
						else
						{
							spriteIndex = 30;
						}
					}
				}
				else
				{
					if (guarding[unit])
					{
						if (isHome(unit))
						{
							spriteIndex = 34;
						}
						else
						{
							spriteIndex = 28;
						}
					}
					else
					{
						boolean isLead = false;
						for (int i = 0; i < fighterCount && !isLead; i++)
						{
							if (fighters[i] == unit)
							{
								isLead = true;
							}
						}
						
						if (isLead)
						{
							if (isHome(unit))
							{
								spriteIndex = 10;
							}
							else
							{
								spriteIndex = 14;
							}
						}
						else
						{
							// Slot-dependent blink window. Slot 0 shows sprite 26 for twoSecondClock
							// 1..599 and slot 2 for 401..799. From slot 6 on, the lower bound
							// reaches the upper one (1200 vs 1200), so those slots always show 27.
							if (twoSecondClock > getPlayerSlot(unit) * 200 && twoSecondClock < getPlayerSlot(unit) * 100 + 600)
							{
								spriteIndex = 26;
							}
							else
							{
								spriteIndex = 27;
							}

						}
					}
				}
			}
			else if ((goalScored == 1 && isHome(unit)) || (goalScored == 2 && isAway(unit)) || (matchState == MATCH_FULL_TIME && ((isHome(unit) && homeWon) || (!isHome(unit) && awayWon))))
			{
				// The scoring side, and the winners at full time, alternate between poses 26 and
				// 27 with the same slot-based timing as resting fighters.
				if (twoSecondClock > getPlayerSlot(unit) * 200 && twoSecondClock < getPlayerSlot(unit) * 100 + 600)
				{
					spriteIndex = 26;
				}
				else
				{
					spriteIndex = 27;
				}
			}
			else
			{
				// In play a dash shows sprites 16..23, and the second half of each 500 ms run
				// cycle shows 8..15.
				if (dashTimers[unit] > 0)
				{
					spriteIndex += 16;
				}
				else if (runAnimTimers[unit] >= 250)
				{
					spriteIndex += 8;
				}
			}
		}
		else
		{
			if (spriteIndex >= 4)
			{
				spriteIndex = 24;
			}
			else
			{
				spriteIndex = 25;
			}
			py += (getFrameHeight(14) / 3);
		}
		
		setFieldClip(g);
		// spriteOffsets holds two shorts per sprite, an x and y draw offset, unlike the four-short
		// frame maps.
		int spriteX = px + spriteOffsets[spriteIndex * 2];
		int spriteY = py + spriteOffsets[spriteIndex * 2 + 1];
		
		if (matchState == MATCH_FIGHT)
		{
			// The sprite is lifted by knockoutHeights/128 pixels, so 640 raises it 5 pixels.
			spriteY -= (knockoutHeights[unit] >> 7);
		}
		
		if ((spriteIndex == 24) || (spriteIndex == 25))
		{
			spriteY += (playerHeight / 8);
		}
		
		// The sprite index selects the team-colour rectangles. spriteFrame picks the atlas frame
		// that is drawn over them.
		drawPlayerSprite(g, atlas, atlasFrames, spriteIndex, spriteFrame(spriteIndex), spriteX, spriteY, unit);

		if (matchState == MATCH_FIGHT && hitFlashTimers[unit] > 0)
		{
			px = getPlayerX(unit) - getScrollX() + (playerWidth - getFrameWidth(9));
			py = getPlayerY(unit) - getScrollY() + (playerHeight - getFrameHeight(9));
			setFieldClip(g);
			drawSpriteAt(g, atlas, atlasFrames, 9, px, py);
		}
		
		// Outside fights, a strength item shows frame 71 above the head (boostLevels 2, as
		// pickUpItem sets) and a speed item shows frame 13.
		if ((knockdownTimers[unit] == 0) && isAlive(unit) && matchState != MATCH_FIGHT)
		{
			if (strengthTimers[unit] > 0 || speedTimers[unit] > 0)
			{
				setFieldClip(g);
				int marker = 13;
				if (strengthTimers[unit] > 0)
				{
					if (boostLevels[unit] == 1)
					{
						marker = 13;
					}
					else
					{
						marker = 71;
					}
				}
				else 
				{
					marker = 13;
				}
				px = getPlayerX(unit) - getScrollX() + (playerWidth - getFrameWidth(marker)) / 2;
				py = getPlayerY(unit) - getScrollY() - getFrameHeight(marker);
				drawSpriteAt(g, atlas, atlasFrames, marker, px, py);
			}
		}
		
		///draw health bar///
		setFieldClip(g);
		// The health bar is scaled against 100, whatever maxHealth is, and shows at least 1 pixel
		// while the player is alive.
		if (isAlive(unit))
		{
			if (healthBar < 1)
			{
				healthBar = 1;
			}
			setHealthColor(g, unit);
			g.fillRect(healthBarX, healthBarY, healthBar, 2);
			g.setColor(0, 0, 0);
			g.fillRect(healthBarX + healthBar, healthBarY, healthBarWidth - healthBar, 2);
		}
	}

	/**
	 * Draws one atlas frame at (drawX, drawY), skipping it when it is off the pitch view. The
	 * atlas is placed so the frame's source corner lands on the draw point, and a clip of the
	 * frame's size hides the rest. clipRect narrows the caller's clip, so callers set one first.
	 */
	private void drawSpriteAt(Graphics g, Image image, short[] map, int index, int drawX, int drawY)
	{
		int base = index * 4;
		int width = map[base + 2];
		int height = map[base + 3];
		drawSpriteClipped(g, image, map, index, drawX, drawY, width, height);
	}

	private void drawSpriteClipped(Graphics g, Image image, short[] map, int index, int drawX, int drawY, int clipWidth, int clipHeight)
	{
		if (!overlapsScreen(drawX, drawY, clipWidth, clipHeight))
		{
			return;
		}

		int base = index * 4;
		int originX = map[base];
		int originY = map[base + 1];
		g.clipRect(drawX, drawY, clipWidth, clipHeight);
		g.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like drawSpriteClipped, but offsetX and offsetY pick a sub-cell inside the frame; strips of
	 * animation cells and the cart pieces use it.
	 */
	private void drawSpriteOffset(Graphics g, Image image, short[] map, int index, int drawX, int drawY, int offsetX, int offsetY, int clipWidth, int clipHeight)
	{
		if (!overlapsScreen(drawX, drawY, clipWidth, clipHeight))
		{
			return;
		}

		int base = index * 4;
		int originX = map[base];
		int originY = map[base + 1];
		g.clipRect(drawX, drawY, clipWidth, clipHeight);
		g.drawImage(image, drawX - originX - offsetX, drawY - originY - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like drawSpriteOffset without the on-screen test. The scoreboard draws at y fieldHeight and
	 * below, which overlapsScreen would reject.
	 */
	private void drawSpriteRegion(Graphics g, Image image, short[] map, int index, int clipLeft, int clipTop, int offsetX, int offsetY, int clipWidth, int clipHeight)
	{
		int base = index * 4;
		int originX = map[base];
		int originY = map[base + 1];
		g.clipRect(clipLeft, clipTop, clipWidth, clipHeight);
		g.drawImage(image, clipLeft - originX - offsetX, clipTop - originY - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a whole frame without the on-screen test, so digits and the lives frame can be drawn
	 * below the pitch view.
	 */
	private void drawSpriteSized(Graphics g, Image image, short[] map, int index, int drawX, int drawY)
	{
		int base = index * 4;
		int clipWidth = map[base + 2];
		int clipHeight = map[base + 3];
		int originX = map[base];
		int originY = map[base + 1];
		g.clipRect(drawX, drawY, clipWidth, clipHeight);
		g.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
	}

	private int getFrameWidth(int index)
	{
		return atlasFrames[index * 4 + 2];
	}

	private int getFrameHeight(int index)
	{
		return atlasFrames[index * 4 + 3];
	}
	
	/**
	 * Fills the shirt, trim and hair rectangles for this pose before drawing the frame over them,
	 * so the frame's see-through parts show the team colours. segmentIndex picks the rectangles
	 * and spriteIndex the frame.
	 */
	private void drawPlayerSprite(Graphics g, Image image, short[] map, int segmentIndex, int spriteIndex, int drawX, int drawY, int unit)
	{
		int base = spriteIndex * 4;
		int originX = map[base];
		int originY = map[base + 1];
		int clipWidth = map[base + 2];
		int clipHeight = map[base + 3];

		if (!overlapsScreen(drawX, drawY, clipWidth, clipHeight))
		{
			return;
		}

		g.clipRect(drawX, drawY, clipWidth, clipHeight);

		// fill the team-coloured parts before drawing the sprite over them
		if( getPlayerSlot(unit) == 0 )
			g.setColor(0,0,0);
		else
			setTeamColor(g, unit, 0);
		
		if (segmentIndex < 100)
		{
			g.fillRect(
				drawX + shirtBoxes[segmentIndex * 4],
				drawY + shirtBoxes[segmentIndex * 4 + 1],
				shirtBoxes[segmentIndex * 4 + 2],
				shirtBoxes[segmentIndex * 4 + 3]);

				setTeamColor(g, unit, 1);
				g.fillRect(
				drawX + trimBoxes[segmentIndex * 4],
				drawY + trimBoxes[segmentIndex * 4 + 1],
				trimBoxes[segmentIndex * 4 + 2],
				trimBoxes[segmentIndex * 4 + 3]);
				
				setHairColor(g, unit, 0);
				
				g.fillRect(
				drawX + hairBoxes[segmentIndex * 4],
				drawY + hairBoxes[segmentIndex * 4 + 1],
				hairBoxes[segmentIndex * 4 + 2],
				hairBoxes[segmentIndex * 4 + 3]);
		}

		g.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawItems(Graphics g)
	{
		for (int i = 0; i < 4; i++)
		{
			if (this.itemOnPitch[i] )
			{
				int barW = getFrameWidth(75) / 6;
				int barH = getFrameHeight(75) / 2;
				int targetX = itemX[ i ] - getScrollX();
				int targetY = itemY[ i ] - getScrollY();
				if (!overlapsScreen(targetX, targetY, barW, barH))
				{
					continue;
				}
				// Animation column from twoSecondClock: 700 gives 4200/2000 = 2, the third
				// column.
				int anim = (twoSecondClock * 6) / 2000;
				// Items 0 and 1 use the top row of frame 75 and items 2 and 3 the bottom row;
				// frame 8 is drawn first, beneath the item.
				int rowOffset = (i < 2) ? 0 : 1;
				int bgX = targetX - (barW / 2);
				int bgY = targetY - (getFrameHeight(8) / 2);
				setFieldClip(g);
				drawSpriteOffset(g, atlas, atlasFrames, 8, bgX, bgY, anim * barW, 0, barW, getFrameHeight(8));
				int srcX = targetX - (barW / 2);
				int srcY = targetY - ((3 * barH) / 2);
				setFieldClip(g);
				drawSpriteOffset(g, atlas, atlasFrames, 75, srcX, srcY, anim * barW, rowOffset * barH, barW, barH);
			}
		}
	}

	public void drawBall(Graphics g)
	{
		// No ball is drawn during a fight.
		if( matchState == MATCH_FIGHT )
			return;
		
		int sprite = 0;
		int posX = 0;
		int posY = 0;
		int rimW = ballWidth;
		int rimH = ballHeight;
		int markerIndex = 0;
		int animOffset = 0;
		
		if( ballHeld )
		{
			sprite = ballCarrier;
			
			posX = (getPlayerX(sprite) - getScrollX()) - ballWidth / 2;
			posY = (getPlayerY(sprite) - getScrollY()) - ballHeight / 2;

			// While the ball is held, the ball sits beside its carrier at a fraction of
			// the view size chosen by its lane. Lanes outside 0-7 keep the player-centred
			// position.
			switch( facings[sprite] )
			{
				case 0:
					posX += 4 * playerWidth / 7;
					posY += 2 * playerHeight / 6;
					break;
				case 1:
					posX += 6 * playerWidth / 8;
					posY += 2 * playerHeight / 4;
					break;
				case 2:
					posX += 5 * playerWidth / 6;
					posY += 4 * playerHeight / 5;
					break;
				case 3:
					posX += 2 * playerWidth / 3;
					posY += 7 * playerHeight / 8;
					break;
				case 4:
					posX += playerWidth / 2;
					posY += 7 * playerHeight / 8;
					break;
				case 5:
					posX += playerWidth / 5;
					posY += 7 * playerHeight / 8;
					break;
				case 6:
					posX += 1 * playerWidth / 6;
					posY += 4 * playerHeight / 5;
					break;
				case 7:
					posX += 2 * playerWidth / 8;
					posY += 2 * playerHeight / 4;
					break;
			}
		}
		else
		{
			// The ball is drawn higher as ballLift rises, capped at one player height. With playerHeight 16 and
			// ballLift 35000, it rises 8 pixels.
			int animFrame = this.ballLift * playerHeight / 70000;
			if( animFrame > playerHeight )
				animFrame = playerHeight;
			
			animOffset = animFrame;
			posX = getBallX() - getScrollX();
			posY = getBallY() - getScrollY();
			// The ball frame is picked by height: over 20000 gives frame 1, and over 40000 gives
			// frame 2.
			if( ballLift > 40000)
			{
				markerIndex = 2;
			}
			else if( ballLift > 20000 )
			{
				markerIndex = 1;
			}
		}
		
		if (!overlapsScreen(posX, posY, rimW, rimH))
		{
			return;
		}
		
		// Frame 3 stays at ground level, 2 pixels right and down, while the ball frame above it is
		// raised by animOffset.
		int rimX = posX - (getFrameWidth(3) - ballWidth) / 2 + 2;
		int rimY = posY - (getFrameHeight(3) - ballHeight) / 2 + 2;
		setFieldClip(g);
		drawSpriteAt(g, atlas, atlasFrames, 3, rimX, rimY);

		int markerX = posX - (getFrameWidth(markerIndex) - ballWidth) / 2;
		int markerY = posY - (getFrameHeight(markerIndex) - ballHeight) / 2 - animOffset;
		setFieldClip(g);
		drawSpriteAt(g, atlas, atlasFrames, markerIndex, markerX, markerY);
	}
	
	/**
	 * Fills the pitch area, x 0..192 and y 48..384, in grey.
	 */
	public void drawFrame(Graphics g)
	{
		fillArea(g, 0, 48, 192, 384, 124, 132, 148);
	}
	
	///draw the two tile rows at the top of the field///
	public void drawGrid(Graphics g)
	{
		int firstRow = getScrollY() / 24;
		int firstColumn = getScrollX() / 24;
		int rowOffset = getScrollY() - firstRow * 24;
		int columnOffset = getScrollX() - firstColumn * 24;
		int endRow = 2;
		int endColumn = firstColumn + (5 + 1);
		
		// Tiles are 24 pixels wide. Six columns cover the 128-pixel view unless the scroll
		// remainder exceeds 16 pixels; for example columnOffset 20 leaves 124, so a seventh column is added.
		int covered = (endColumn - firstColumn) * 24 - columnOffset;
		if( covered < 128)
		{
			endColumn++;
		}
		
		if (firstRow < endRow)
		{
			for (int r=firstRow;r<endRow;r++)
			{
				for (int c=firstColumn;c<endColumn;c++)
				{
					int yT = (r - firstRow) * 24 - rowOffset;
					int xT = (c - firstColumn) * 24 - columnOffset;
					
					int t = -1;

					g.setClip(xT, yT, 24, 24);

					// Outside columns 3 and 4, row 0 uses tiles 7..9 and row 1 uses tiles 10..12,
					// repeating from column 5. Row 0 of columns 3 and 4 is tile 13; row 1 there is
					// painted, with -2 adding a stepped black triangle and -1 only the black top
					// half.
					if (r == 0)
					{
						if (c < 3)
						{
							t = 7 + (c % 3);
						}
						else if (c < 5)
						{
							t = 13;
						}
						else
						{
							t = 7 + ((c - 5) % 3);
						}
					}
					else
					{
						if (c < 3)
						{
							t = 10 + (c % 3);
						}
						else if (c == 3)
						{
							t = -2;
						}
						else if (c == 4)
						{
							t = -1;
						}
						else
						{
							t = 10 + ((c - 5) % 3);
						}
					}
					
					setFieldClip(g);
					if (t >= 0)
					{
						// Tile numbers start at frame 77 of atlasFrames.
						drawSpriteAt(g, atlas, atlasFrames, t + 77, xT, yT);
					}
					else
					{
						g.setColor(124, 132, 148);
						g.fillRect(xT, yT, 24, 24);
						g.setColor(0, 0, 0);
						g.fillRect(xT, yT, 24, 12);
						if( t == -2 )
							for( int i = 0; i < 12; i+=2 )
							{
								g.fillRect(xT, yT + i + 12, 12 - i, 2);
							}
					}
				}
			}
		}
	}

	/**
	 * Mode 0 sets the shirt colour and mode 1 the trim colour, chosen by the side's shirt index;
	 * side 0 uses ownTeam. Other indices keep the current colour.
	 */
	public void setTeamColor(Graphics g, int unit, int mode)
	{
		int pal;
		if( getTeam(unit) == 0 )
			pal = ownTeam;
		else
			pal = opponentTeam;
		
		if( mode == 0 )
		{
			switch (pal)
			{
				case 0:
					g.setColor(8, 150, 228);
					break;
				case 1:
					g.setColor(255, 190, 0);
					break;
				case 2:
					g.setColor(150, 60, 140);
					break;
				case 3:
					g.setColor(0, 232, 0);
					break;
				case 4:
					g.setColor(255, 255, 255);
					break;
				case 5:
					g.setColor(190, 0, 210);
					break;
				case 6:
					g.setColor(0, 0, 255);
					break;
				case 7:
					g.setColor(120, 120, 120);
					break;
			}
		}
		else
		{
			switch (pal)
			{
				case 0:
					g.setColor(255, 255, 255);
					break;
				case 1:
					g.setColor(255, 190, 0);
					break;
				case 2:
					g.setColor(255, 255, 0);
					break;
				case 3:
					g.setColor(0, 232, 0);
					break;
				case 4:
					g.setColor(255, 0, 0);
					break;
				case 5:
					g.setColor(190, 0, 210);
					break;
				case 6:
					g.setColor(0, 0, 255);
					break;
				case 7:
					g.setColor(0, 0, 0);
					break;
			}
		}
	}
		
	public void setHairColor(Graphics g, int unit, int mode)
	{
		int pal;
		// The only call passes mode 0, so hue is 0 and the darkest variant of each colour is used.
		int hue = mode * 40;
		int slot = unit;
			
		// Units 3 and up belong to the second side and are re-indexed from 0. With slot 1 and
		// opponentTeam 2, (3*9)%5 = 2 gives the yellow variant.
		if( slot >= 3 )
		{
			slot -= 3;
			pal = ((slot+opponentTeam) * 9) % 5;
		}
		else
		{
			pal = ((slot+ownTeam) * 9) % 5;
		}

		
		switch( pal )
		{
			case 0:
				g.setColor(hue, hue, hue);
				break;
			case 1:
				g.setColor(255, hue, hue);
				break;
			case 2:
				g.setColor(255, 255, 21 + hue);
				break;
			case 3:
				g.setColor(168, 56, 0);
				break;
			case 4:
				g.setColor(242, 142 + hue, hue / 2);
				break;
		}
	}

	/**
	 * Takes world coordinates and clips them to the 128-wide view and fieldHeight height. Rectangles
	 * that fall wholly off-screen leave width or height at zero or below and draw nothing.
	 */
	public void fillArea(Graphics g, int x0, int y0, int x1, int y1, int r, int grn, int b)
	{
		int nx0 = x0 - getScrollX();
		int ny0 = y0 - getScrollY();
		int nx1 = x1 - getScrollX();
		int ny1 = y1 - getScrollY();
		if (nx0 < 0)
		{
			nx0 = 0;
		}
		if (nx1 > 128)
		{
			nx1 = 128;
		}
		if (ny0 < 0)
		{
			ny0 = 0;
		}
		if (ny1 > fieldHeight)
		{
			ny1 = fieldHeight;
		}
		
		int w = nx1 - nx0;
		int h = ny1 - ny0;
		if (w <= 0 || h <= 0)
		{
			return;
		}
		setFieldClip(g);
		g.setColor(r, grn, b);
		g.fillRect(nx0, ny0, w, h);
	}
	
	/**
	 * Draws tile t (atlas frame t + 77) at grid cell (x, y) of 24-pixel tiles, in world
	 * coordinates.
	 */
	public void drawTile(Graphics g, int x, int y,int t)
	{
		t += 77;
		int nx0 = x * 24;
		int ny0 = y * 24;
		nx0 -= getScrollX();
		ny0 -= getScrollY();
		setFieldClip(g);
		drawSpriteClipped(g, atlas, atlasFrames, t, nx0, ny0, 24, 24);
	}
	
	/**
	 * Draws 3-pixel markings in world coordinates: a line at y 202 outside x 72..120, short lines
	 * across x 72..120 at y 45 and 357, and two boxes 96 wide from x 48, one spanning y 48..96 and
	 * one y 309..357.
	 */
	public void drawWalls(Graphics g)
	{
		int top = 202;
		fillArea(g, 0, top, 72, top + 3, 202, 204, 208);
		fillArea(g, 120, top, 120 + 72, top + 3, 202, 204, 208);

		int upperY = 45;
		fillArea(g, 72, upperY, 72 + 48, upperY + 3, 202, 204, 208);
		int upperBoxY = upperY + 48;
		fillArea(g, 48, upperBoxY, 48 + 96, upperBoxY + 3, 202, 204, 208);
		fillArea(g, 48, 48, 48 + 3, 48 + 48, 202, 204, 208);
		fillArea(g, 48 + 96, 48, 48 + 96 + 3, 48 + 48, 202, 204, 208);

		int lowerY = 357;
		fillArea(g, 72, lowerY, 72 + 48, lowerY + 3, 202, 204, 208);
		int lowerBoxY = lowerY - 48;
		fillArea(g, 48, lowerBoxY, 48 + 96, lowerBoxY + 3, 202, 204, 208);
		fillArea(g, 48, lowerBoxY, 48 + 3, lowerBoxY + 48, 202, 204, 208);
		fillArea(g, 48 + 96, lowerBoxY, 48 + 96 + 3, lowerBoxY + 48, 202, 204, 208);
	}

	/**
	 * Pitch layers: the grey base, the top tile rows, the markings, then the four centre tiles
	 * 3..6 covering x 72..120 and y 168..216.
	 */
	public void drawPitch(Graphics g)
	{
		setFieldClip(g);
		drawFrame(g);
		drawGrid(g);
		drawWalls(g);

		drawTile(g, 3, 7, 3);
		drawTile(g, 4, 7, 4);
		drawTile(g, 3, 8, 5);
		drawTile(g, 4, 8, 6);
	}
	/**
	 * Paints tile rows 13 and 14 (y 312..359) outside columns 3 and 4, black side strips, two
	 * black bars across x 72..120, then the side pieces. paintGame calls it after the players, so
	 * these tiles cover them.
	 */
	public void drawHud(Graphics g)
	{
		int firstRow = getScrollY() / 24;
		int firstColumn = getScrollX() / 24;
		int rowOffset = getScrollY() - firstRow * 24;
		int columnOffset = getScrollX() - firstColumn * 24;
		// Enough rows to cover fieldHeight, plus one more when the partial top row leaves a gap at
		// the bottom.
		int endRow = firstRow + fieldHeight / 24 + 1;
		int endColumn = firstColumn + (5 + 1);
		int covered = (endRow - firstRow) * 24 - rowOffset;
		if( covered < fieldHeight)
		{
			endRow++;
		}
		
		covered = (endColumn - firstColumn) * 24 - columnOffset;
		if( covered < 128)
		{
			endColumn++;
		}

		if( firstRow < 13 )
			firstRow = 13;
		if( endRow > 15 )
			endRow = 15;
		
		if (firstRow < endRow)
		{
			for (int r=firstRow;r<endRow;r++)
			{
				for (int c=firstColumn;c<endColumn;c++)
				{
					if( c < 3 || c > 4 )
					{
						int t = -1;
						if( r == 13 )
						{
							t = 14;
							drawTile(g, c, r, t);
						}
						else
						{
							t = 15;
							drawTile(g, c, r, t);
						}
					}
				}
			}
		}
		
		fillArea(g, 0, 312, 5, 312 + 48, 0, 0, 0);
		fillArea(g, 192 -5, 312, 192, 312 + 48, 0, 0, 0);
		fillArea(g, 72, 312 + 2, 72 + 48, 312 + 2 + 3, 0, 0, 0);
		int off = 12;
		fillArea(g, 72, 312 + 2 + off, 72 + 48, 312 + 2 + 2 + off, 0, 0, 0);
		drawBackdrop(g);
	}

	public void drawBackdrop(Graphics g)
	{
		int firstRow = getScrollY() / 24;
		int firstColumn = getScrollX() / 24;
		int rowOffset = getScrollY() - firstRow * 24;
		int columnOffset = getScrollX() - firstColumn * 24;
		int endRow = firstRow + fieldHeight / 24 + 1;
		int endColumn = firstColumn + (5 + 1);
		
		int covered = (endRow - firstRow) * 24 - rowOffset;
		if( covered < fieldHeight)
		{
			endRow++;
		}
		
		covered = (endColumn - firstColumn) * 24 - columnOffset;
		if( covered < 128)
		{
			endColumn++;
		}

		// side pieces span two rows, so odd start rows are shifted up by one tile
		int shift = 0;
		if( firstRow % 2 == 1 )
			shift += 24;
		
		int w;
		int h;
		// Side pieces (frame 72 on the left, 73 on the right) are drawn only when the view reaches
		// column 0 or column 7. Each covers two rows down to row 13, and the piece starting at row
		// 12 is cut to one row.
		if (firstColumn <= 0 || endColumn >= 8)
		{
			for (int r=firstRow;r<endRow+firstRow%2;r+=2)
			{
				if( r - firstRow % 2 > 13 )
					break;
				int yT = (r - firstRow) * 24 - rowOffset - shift;
				h = 48;
				if( r - firstRow % 2 == 12 )
				{
					h = 24;
				}
				
				if( firstColumn <= 0 )
				{
					w = getFrameWidth(72);
					setFieldClip(g);
					drawSpriteClipped(g, atlas, atlasFrames, 72, 0 - columnOffset, yT, w, h);
				}
				if( endColumn >= 8)
				{
					w = getFrameWidth(73);
					setFieldClip(g);
					drawSpriteClipped(g, atlas, atlasFrames, 73, (7 - firstColumn) * 24 - columnOffset + 24 - getFrameWidth(73), yT, w, h);
				}
			}
		}
	}

	public void drawLoadingScreen(Graphics g)
	{
		// The backdrop is painted only on the first call. Later calls repaint just the load bar
		// and panel.
		if (!backdropPainted)
		{
			paintBackdrop(g);
			backdropPainted = true;
		}
		
		paintLoadBar(g);
	
		if (nextScreen == 0 && vsImage != null && shirtStrip != null)
		{
			int cellW = shirtStrip.getWidth() / 9;
			int fh = shirtStrip.getHeight();
			int bgW = vsImage.getWidth();
			int bgH = vsImage.getHeight();
			int x1 = (32 - cellW / 2);
			int y1 = (127 - fh) / 2;
					
			useSmallFont(g);
			
			int nAi = 0;
			// opponentTeam 0-1, 2-4 and 5 up map to labels 55, 56 and 57.
			if( opponentTeam < 2 )
				nAi = 0;
			else if( opponentTeam < 5 )
				nAi = 1;
			else
				nAi = 2;
			
			setTopClip(g);
			// The own name sits above the own shirt at x 32. The opponent's name and strength
			// label are right-aligned under its shirt at x 96, and the VS image is centred over
			// both.
			drawOutlinedText(g, loadString(ownTeam), x1, y1 - lineHeight - 2, 0);
			drawShirt(g, x1, y1, ownTeam);
			
			setTopClip(g);
			drawShirt(g, 96 - cellW / 2, y1, opponentTeam);
			setTopClip(g);
			drawOutlinedText(g, loadString(opponentTeam), 96 + cellW / 2 - g.getFont().stringWidth(loadString(opponentTeam)), y1 + fh + 2, 0);
			setTopClip(g);
			drawOutlinedText(g, loadString(55 + nAi), 96 + cellW / 2 - g.getFont().stringWidth(loadString(55 + nAi)), y1 + fh + 2 + lineHeight, 0);

			setTopClip(g);
			x1 = (128 - bgW) / 2;
			y1 = (127 - bgH) / 2;
			g.drawImage(vsImage, x1, y1, Graphics.TOP | Graphics.LEFT);
		}
	}


  // orange backdrop with three vertical stripes of shrinking width
  public void paintBackdrop(Graphics graphics) 
  {
      prepareGraphics(graphics);
      graphics.setColor(243, 152, 24);
      graphics.fillRect(0, 0, 128, 127);
      for (int i = 0; i < 3; i++) 
      {
          // Stripe widths are 12, 8 and 4 pixels at x 4, 22 and 40, as on the title screen.
          int width = (3 - i) * 128 / 10 / 3;
          int height = 123;
          int left = 10 + i * 128 / 8 - width / 2;
          graphics.setColor(249, 204 - 10 * i, 140 - 25 * i);
          graphics.fillRect(left, 2, width, height);
      }
  }
  
  /**
   * Keeps the scroll within x 0..64, which is the 192-pixel pitch seen through 128 pixels (8192 is
   * 64 << 7), and y 0..384 - fieldHeight.
   */
  private void clampCamera() 
  {
      if (getScrollX() < 0) cameraX = 0;
      if (getScrollX() > 64) cameraX = 8192;
      if (getScrollY() < 0) cameraY = 0;
      // Shift binds looser than minus: (384 - fieldHeight) << 7.
      if (getScrollY() > 384 - fieldHeight) cameraY = 384 - fieldHeight << 7;
  }
   
  private void updateCamera(int timeElapsed) 
  {
      int velocity = 3600;
      int accel = 80;
      int vx = 0, vy = 0;
      boolean noSmooth = false;
  
      if (matchState == MATCH_FIGHT_INTRO || matchState == MATCH_FIGHT) 
      {
          // The view is centred on the midpoint of the first two fighters, then
          // raised by half the view height.
          vx = (getCenterX(fighters[0]) + getCenterX(fighters[1])) / 2;
          vy = (getCenterY(fighters[0]) + getCenterY(fighters[1])) / 2;
          vy -= playerHeight / 2;
      } 
      else if (matchState == MATCH_CARRY_OFF) 
      {
          vx = getCenterX(carriedPlayer);
          vy = getCenterY(carriedPlayer);
      } 
      else 
      {
          vx = getBallCenterX();
          vy = getBallCenterY();
          
          // slower camera while a home player holds the ball
          if (ballHeld && isHome(ballCarrier)) 
          {
              velocity /= 2; 
              accel = 30;
          } 
      }
  
      // Kick-off, carry-off and the fight snap the camera onto its target; other states ease
      // towards it.
      if (matchState == MATCH_KICKOFF || matchState == MATCH_CARRY_OFF || matchState == MATCH_FIGHT) noSmooth = true;
      
      // Subtracting 64 centres the 128-pixel view on the point; vertically the offset is half of
      // fieldHeight.
      targetX = vx - 64;
      targetY = vy - fieldHeight / 2;
     
      if (noSmooth) 
      {  
          cameraX = targetX << 7;
          cameraY = targetY << 7;
      } 
      else 
      {
        // Speed grows by accel * ms / 10 towards the target and is capped. With accel 80 and 50 ms
        // it gains 400 per step, and at the 3600 cap it moves 3600 * 50 / 192 = 937 units, about 7
        // pixels, per step. Passing the target snaps onto it.
        if (getScrollX() < targetX) velocityX += accel * timeElapsed / 10; 
        if (getScrollX() > targetX) velocityX -= accel * timeElapsed / 10; 
        if (getScrollY() < targetY) velocityY += accel * timeElapsed / 10; 
        if (getScrollY() > targetY) velocityY -= accel * timeElapsed / 10; 
        
        if (velocityX > velocity) velocityX = velocity; 
        if (velocityX < -velocity) velocityX = -velocity; 
        if (velocityY > velocity) velocityY = velocity; 
        if (velocityY < -velocity) velocityY = -velocity; 
        
        if (velocityX > 0 && getScrollX() < targetX) 
        { 
            cameraX += velocityX * timeElapsed * 24 / 24 / MAX_VELOCITY;
            if (getScrollX() > targetX) cameraX = targetX << 7;
        }
        else if (velocityX < 0 && getScrollX() > targetX)
        { 
            cameraX += velocityX * timeElapsed * 24 / 24 / MAX_VELOCITY;
            if (getScrollX() < targetX) cameraX = targetX << 7;
        }
        
        if (velocityY > 0 && getScrollY() < targetY) 
        { 
            cameraY += velocityY * timeElapsed * 24 / 24 / MAX_VELOCITY;
            if (getScrollY() > targetY) cameraY = targetY << 7;
        }
        else if (velocityY < 0 && getScrollY() > targetY)
        { 
            cameraY += velocityY * timeElapsed * 24 / 24 / MAX_VELOCITY;
            if (getScrollY() < targetY) cameraY = targetY << 7; 
        }
      }
      clampCamera();
  }
  
  private int abs(int n) 
  {
      return n >= 0 ? n : -n;
  }
  
  private boolean canTakeBall(int n) 
  {
      boolean found;
      boolean nearby = isNearBall(n);
      // lastKicker cannot take or touch the ball until kickerLockout runs out.
      boolean notCooldown = (lastKicker != n || kickerLockout == 0);
      
      found = nearby && notCooldown;
      // && binds tighter than ||, so num is called only when shotForce is non-zero and
      // the player's slot is 0.
      found = found && (shotForce == 0 || (getPlayerSlot(n) == 0) && num(4) > 0);
   
      return found;
  }
  
  private boolean canTouchBall(int n) 
  {
      boolean nearby = isNearBall(n);
      boolean notCooldown = (lastKicker != n || kickerLockout == 0);
     
      return nearby && notCooldown;
  }
  
  /**
   * Compares the ball's centre with a point half way across and three quarters down the player.
   * For an 8 by 8 ball, that means less than 8 pixels across and less than 10 vertically.
   */
  private boolean isNearBall(int playerIdx) 
  {
      int deltaX, deltaY;
  
      deltaX = abs((getBallX() + ballWidth / 2) - (getPlayerX(playerIdx) + playerWidth / 2));
      deltaY = abs((getBallY() + ballHeight / 2) - (getPlayerY(playerIdx) + 3 * playerHeight / 4));
     
      return (deltaX < (playerWidth + ballWidth) / 4 && deltaY < (playerHeight + ballHeight) / 3);
  }
  
  /**
   * Checks the ball against the goals and walls after each pixel step. It returns true when the
   * ball stopped or bounced, which ends updateMotion's step loop.
   */
  private boolean handleBounds() 
  {
    boolean reset = false;
    boolean crossingLine = false;
 
    // ball between the goal posts
    if (getBallCenterX() > 72 && getBallCenterX() < 120)
    {
        // Top goal mouth: ball centre between x 72 and 120, and ball top between y 32 and 48. A
        // ball wholly above y 48 scores for home; one only partly past sets crossingLine, which
        // skips the wall bounce so the ball can go in.
        if (getBallY() > 32 && getBallY() < 48)
        {
            if (getBallY() + ballHeight < 48)
            {
                // goal in the top net
                if (goalScored == 0 && matchState == MATCH_PLAY && (clockMinutes > 0 || clockSeconds > 0))
                {
                    goalClock = 0;
                    goalEffect = 2;
                    goals[0]++;
                    
                    Sound.playGoal();
                    goalScored = 1;
                    scoreboardDelay = 0;
                    matchStateTime = 0;
                         
                    showPopup(68, -1);
                    goalPoints += 100;
                } 
                else 
                {
                    reset = true;
                }
            }
            else
            {
                crossingLine = true;
            }
        }
        else if (getBallY() + ballHeight > 360 && getBallY() + ballHeight < 384)
        {    
            if (getBallY() > 360)
            {
                // goal in the bottom net
                if (goalScored == 0 && matchState == MATCH_PLAY && (clockMinutes > 0 || clockSeconds > 0))
                {
                    goalClock = 0;
                    goalEffect = 2;
                    goals[1]++;
                    
                    Sound.playGoal();
                    goalScored = 2;
                    scoreboardDelay = 0;
                    matchStateTime = 0;
                } 
                else 
                {
                    reset = true;
                }
            }     
            else 
            {
               crossingLine = true; 
            }
        }
        else if (goalScored != 0)
        {
            reset = true;
        }
    }
    else if (goalScored != 0) 
    {
        reset = true;
    }
    
    if (reset) 
    {
        ballLift = 0;
        ballLiftSpeed = 0;
        ballSpeedX = 0;
        ballSpeedY = 0;
        ballSwerveX = 0;
        ballSwerveY = 0;
        flightTimer = 0;
        reset = true;
    }
    
    // bounce off the walls
    if (goalScored == 0 && !crossingLine) 
    { 
        if (getBallX() < 12) 
        {
            reset = true;
            ballXFine = 1536;
            ballSpeedX = -ballSpeedX;
            ballSwerveX = -ballSwerveX;
        }
        else if (getBallX() + ballWidth > 180) 
        {
            reset = true;
            ballXFine = 180 - ballWidth << 7;
            ballSpeedX = -ballSpeedX;
            ballSwerveX = -ballSwerveX;
        }    
        
        if (getBallY() < 48) 
        {     
            reset = true;
            ballYFine = 6144;
            ballSpeedY = -ballSpeedY;
            ballSwerveY = -ballSwerveY;
        } 
        else if (getBallY() > 360 - ballHeight) 
        {
            reset = true;    
            ballYFine = 360 - ballHeight << 7;
            ballSpeedY = -ballSpeedY;
            ballSwerveY = -ballSwerveY;
        }
        
        if (reset) 
        {
            Sound.playBounce();
        }
    }
    
    return reset;
  }
  
  // passes the ball towards where the given player will be shortly
  private void passTo(int playerIdx) 
  {
      int diffX, diffY;
      int distX, distY;
      int speedToBall, ratio;
      speedToBall = passLead(playerIdx, ballCarrier);
      
      // The aim leads the receiver by a fraction of its current speed, scaled by passLead.
      diffX = ((getPlayerX(playerIdx) + speedToBall * playerSpeedX[playerIdx] / 1024 / 5) - getPlayerX(ballCarrier));
      diffY = ((getPlayerY(playerIdx) + speedToBall * playerSpeedY[playerIdx] / 1024 / 5) - getPlayerY(ballCarrier));
      
      distX = 5 * dirXOffset(RIGHT);
      distY = 5 * dirXOffset(RIGHT);
      
      if (abs(diffX) > abs(diffY)) 
      {
         if (abs(diffY) == 0) 
         {
            distY = 0;
         } 
         else 
         {
            ratio = 1024 * (abs(diffX)) / abs(diffY);
            while (distY > 0 && (1024 * distX / distY) < ratio) {
              distY -= 64;
            }
         }
      } 
      else if (abs(diffX) < abs(diffY)) 
      {
         if (abs(diffX) == 0) 
         {
            distX = 0;
         } 
         else
         {
            ratio = 1024 * (abs(diffY)) / abs(diffX);
            while (distX > 0 && (1024 * distY / distX) < ratio) {
               distX -= 64;
            }
         }
      }
      
      if (diffX < 0) distX = -distX;
      if (diffY < 0) distY = -distY;
      
      kickBall(distX, distY, 0);
  }
  
  private void kickBall(int dx, int dy, int power) 
  {
      int dirX = 0;
      int dirY = 0;
      
      if (power > 0) 
      {
         int temp;
         int adjustedDir = directions[ballCarrier];
         
         temp = adjustedDir;
         
         // the spin pushes sideways from the facing direction
         if (adjustedDir != UP && adjustedDir != DOWN) 
         {
            if (isHome(ballCarrier)) 
            {
               if (adjustedDir > DOWN) 
               {
                  temp = (temp + 2) % DIR_MAX;
               } 
               else if (adjustedDir < DOWN) 
               {
                  temp = (temp + 6) % DIR_MAX;
               }
            } 
            else 
            {
               if (adjustedDir > DOWN) 
               {
                  temp = (temp + 6) % DIR_MAX;
               } 
               else if (adjustedDir < DOWN) 
               {
                  temp = (temp + 2) % DIR_MAX;
               }
            }
         } 
         else 
         {
            if (getBallX() + ballWidth / 2 < 96) 
            {
               temp = RIGHT;
            } 
            else 
            {
               temp = LEFT;
            }
         }
         
         adjustedDir = temp;
         
         dirX = dirXOffset(adjustedDir);
         dirY = dirYOffset(adjustedDir);
         
         // ballLiftSpeed feeds the rise-and-fall in updateMotion and is capped at 70000.
         ballLiftSpeed = power * 300 + num(power * 700);
             
         if (ballLiftSpeed > 70000) ballLiftSpeed = 70000;
      }
      
      ballMaxSpeed = distance(dx, dy);
      
      if (ballMaxSpeed > 6 * dirXOffset(RIGHT)) 
      {
        ballMaxSpeed = 6 * dirXOffset(RIGHT);
      }
      
      ballSwerveX = 16 * power * dirX / 100;
      ballSwerveY = 16 * power * dirY / 100;
      
      ballSpeedX = dx;
      ballSpeedY = dy;
  }
  
  private void updateMotion(int timeElapsed) 
  {
    int velX;
    int velY;
    int dx;
    int dy;
    int distX;
    int distY;
    int origDistX;
    int origDistY;
    boolean loop;
    int nextXFine;
    int nextYFine;
  
    if (ballHeld && !isAlive(ballCarrier)) 
    {
        ballHeld = false;
    }
    
    if (ballHeld) 
    {
        passTimer = 0;
    }
    else 
    {
        passTimer = decayToZero(passTimer, timeElapsed);
    }
    updateBall();
  
    if (!ballHeld) 
    {
        loop = true;
        nextXFine = ballXFine;
        nextYFine = ballYFine;
        
        shotCharge = 0;
        
        if (flightTimer > 0)
        { 
           // Both kicks in this class set flightDuration to the starting flightTimer, which is at least
           // 1500. So the side push builds up in proportion to the part of the flight elapsed, and
           // is clamped to plus or minus ballMaxSpeed.
           ballSpeedX += ballSwerveX * timeElapsed / flightDuration;
           ballSpeedY += ballSwerveY * timeElapsed / flightDuration;
  
           if (ballSpeedX > ballMaxSpeed)
           {
              ballSpeedX = ballMaxSpeed;
           }
           if (ballSpeedX < -ballMaxSpeed)
           {
              ballSpeedX = -ballMaxSpeed;
           }
           
           if (ballSpeedY > ballMaxSpeed)
           {
              ballSpeedY = ballMaxSpeed;
           }
           if (ballSpeedY < -ballMaxSpeed)
           {
              ballSpeedY = -ballMaxSpeed;
           }
           
           nextXFine = ballXFine + getBallSpeedX() * timeElapsed * 24 / 24 / MAX_VELOCITY;
           nextYFine = ballYFine + getBallSpeedY() * timeElapsed * 24 / 24 / MAX_VELOCITY;
           
           flightTimer -= timeElapsed;
           
           if (flightTimer <= 0) 
           {
             flightTimer = 0;
             ballSpeedX = 0;
             ballSpeedY = 0;
           }
           
           // ballLift rises by ballLiftSpeed per second while ballLiftSpeed falls by 100 per ms, so ballLift
           // arcs up and back down. With ballLiftSpeed at the 70000 cap, the peak comes after 700 ms.
           // On landing, a fall faster than 10000 rebounds at a third of its speed; anything
           // slower comes to rest at 0.
           ballLift += ballLiftSpeed * timeElapsed / 1000;
           
           if (ballLift < 0) 
           {
              if (ballLiftSpeed < -10000) 
              {
                  ballLiftSpeed = -ballLiftSpeed / 3;
              }      
              ballLift = 0;
           }
                
           ballLiftSpeed -= timeElapsed * 100;
        } 
        else 
        {
            ballLift = 0;
            ballLiftSpeed = 0;
        }
        
        velX = ballSpeedX;
        velY = ballSpeedY;
        
        dx = (nextXFine >> 7) - getBallX();
        dy = (nextYFine >> 7) - getBallY();
        
        distX = (nextXFine >> 7) - getBallX();
        distY = (nextYFine >> 7) - getBallY();
        
        origDistX = distX;
        origDistY = distY;
        
        // step one pixel at a time along the longer axis so that wall hits are not skipped
        while (loop) 
        {
            if (abs(origDistX) > abs(origDistY)) 
            {
                if (distX > 0) 
                {
                    ballXFine += 128;
                    distX--;
                
                    ballYFine = (origNextYFine * distX) / origDistX + (nextYFine * (origDistX - distX)) / origDistX;
                }
                
                if (distX < 0) 
                {
                    ballXFine -= 128;
                    distX++;
                    ballYFine = (origNextYFine * abs(distX)) / abs(origDistX) + (nextYFine * (abs(origDistX) - abs(distX))) / abs(origDistX);
                }
                
                if (distX == 0) 
                {
                    ballXFine = nextXFine;
                    ballYFine = nextYFine;
                    loop = false;
                }
            }
            else 
            {
                if (distY > 0) 
                {
                  ballYFine += 128;
                  distY--;
                  
                  ballXFine = (origNextXFine * distY) / origDistY + (nextXFine * (origDistY - distY)) / origDistY;
                }
                
                if (distY < 0) 
                {
                    ballYFine -= 128;
                    distY++;
                    
                    ballXFine = (origNextXFine * abs(distY)) / abs(origDistY) + (nextXFine * (abs(origDistY) - abs(distY))) / abs(origDistY);
                }
                
                if (distY == 0) 
                {
                    ballXFine = nextXFine;
                    ballYFine = nextYFine;
                  
                    loop = false;
                }
            }
            
            if (handleBounds()) 
            {
                loop = false;
            }
            
           handleBallContact(timeElapsed);
          
           if (ballHeld) 
           {
              loop = false;
           }
        }
    } 
    else 
    { 
        ballLift = 0;
        ballLiftSpeed = 0;
        
        // While held, the ball is centred on its carrier. playerXFine is already fine, so only the
        // centring offset is shifted.
        ballXFine = playerXFine[ballCarrier] + ((playerWidth - ballWidth) / 2 << 7);
        ballYFine = playerYFine[ballCarrier] + ((playerHeight - ballHeight) / 2 << 7);
         
        // release the ball
        if (kickStates[ballCarrier] == 2) 
        {
            Sound.playShot();
         
            int closestOpp;
            int n, chargeRatio, pwr;
            int speedX, speedY;
        
            closestOpp = findNearestAlly(ballCarrier);
            lastKicker = ballCarrier;
        
            ballHeld = false;
        
            // A press released before 300 ms of charge counts as a pass, but only if
            // findNearestAlly finds someone (not -1).
            if (shotCharge < SHOOT_CHARGE_MAX / 4 && closestOpp != -1) 
            {
               // short press: pass to the nearest team mate
               shotCharge = SHOOT_CHARGE_MAX;
         
               // A pass forces a full charge: shotCharge 1200 gives flightTimer 3000 and
               // kickerLockout 2400000 / 3000 = 800.
               flightTimer = 1500 + 1500 * shotCharge / SHOOT_CHARGE_MAX;
               flightDuration = flightTimer;
               // The kicker cannot take the ball back until kickerLockout expires, and longer
               // flights lock out for less time: 1500 gives 1600 ms, 3000 gives 800 ms.
               kickerLockout = 2400000 / flightTimer;
             
               passTimer = flightDuration; 
         
               passTo(closestOpp);
              
               dashTimers[ballCarrier] = 500; 
               hitPower[ballCarrier] = 0;
               shotForce = 0;
            } 
            else 
            { 
               // charged shot in the facing direction
               speedX = 5 * (shotCharge / 2 + 600) * dirXOffset(directions[ballCarrier]) / SHOOT_CHARGE_MAX; 
               speedY = 5 * (shotCharge / 2 + 600) * dirYOffset(directions[ballCarrier]) / SHOOT_CHARGE_MAX; 
               n = shotCharge - SHOOT_CHARGE_MAX / 4;
         
               flightTimer = 1500 + 1500 * shotCharge / SHOOT_CHARGE_MAX;
               flightDuration = flightTimer;
               kickerLockout = 2400000 / flightTimer;
               shotForce = flightTimer / 2;
         
               if (n < 0) n = 0;
               
               // The first 300 ms of charge give no spin. After that the power grows as a square:
               // shotCharge 750 gives n 450, ratio 50 and pwr 25; shotCharge 1200 gives exactly 100.
               chargeRatio = 100 * n / 900;
               pwr = chargeRatio * chargeRatio / 100;
               
               if (pwr > 100) pwr = 100;
         
               kickBall(speedX, speedY, pwr);
              
               dashTimers[ballCarrier] = 500; 
               hitPower[ballCarrier] = 0;
            }      
        } 
       
        // charging while the button is held
        if (kickStates[ballCarrier] == 1) 
        {
            if (shotCharge < SHOOT_CHARGE_MAX)  
            {
               if (speedTimers[ballCarrier] > 0) 
               {
                   // The charge builds twice as fast while speedTimers runs, and is capped at
                   // SHOOT_CHARGE_MAX.
                   shotCharge += 2 * timeElapsed;
               } 
               else 
               {
                   shotCharge += timeElapsed;
               }
            }
            
            if (shotCharge > SHOOT_CHARGE_MAX) shotCharge = SHOOT_CHARGE_MAX; 
        }
    }
    
    if (kickerLockout > 0)
    { 
      kickerLockout -= timeElapsed;
      if (kickerLockout <= 0) 
      {
        kickerLockout = 0;
      }  
    }
   
    if (shotForce > 0) 
    {
      shotForce -= timeElapsed;
      if (shotForce <= 0) 
      {
        shotForce = 0;
      }  
    }
    
    origNextXFine = ballXFine;
    origNextYFine = ballYFine;
  }
  
  private void clampPosition(int playerIndex) {
    // A player stays within x 0..192 - playerWidth and y 48 - playerHeight / 2 .. 354 - playerHeight.
    // Shifts bind looser than the arithmetic.
    if (getPlayerX(playerIndex) < 0) {
        playerXFine[playerIndex] = 0;
    }
    
    if (getPlayerX(playerIndex) > 192 - playerWidth) {
        playerXFine[playerIndex] = 192 - playerWidth << 7;
    }
    if (getPlayerY(playerIndex) < 48 - playerHeight / 2) {
        playerYFine[playerIndex] = 48 - playerHeight / 2 << 7;
    } 
    if (getPlayerY(playerIndex) > 354 - playerHeight) {
        playerYFine[playerIndex] = 360 - playerHeight - 6 << 7;
    }
  }
  
  private void clampPathPosition(int n) {
    if (pathX[n] < 0) pathX[n] = 0;
    if ((pathX[n] >> 7) > 192 - playerWidth) pathX[n] = 192 - playerWidth << 7;
    if ((pathY[n] >> 7) < 48 - playerHeight / 2) pathY[n] = 48 - playerHeight / 2 << 7;
    if ((pathY[n] >> 7) > 354 - playerHeight) pathY[n] = 354 - playerHeight << 7;
  }
  
  private void chooseDirection(int n, int t) 
  {
      int dir = -1;
      // moveUpLeft counts as left and up, moveDownRight as right and down, moveUpRight as right
      // and up, moveDownLeft as left and down.
      boolean left = moveLeft[n] || moveUpLeft[n] || moveDownLeft[n];
      boolean right = moveRight[n] || moveUpRight[n] || moveDownRight[n];
      boolean up = moveUp[n] || moveUpLeft[n] || moveUpRight[n];
      boolean down = moveDown[n] || moveDownRight[n] || moveDownLeft[n];
     
      if (dashTimers[n] == 0 && knockdownTimers[n] == 0) 
      {          
          // Opposite inputs cancel out. The direction is left unchanged while a dash or knock-down
          // runs.
          if (right == left) 
          {
              left = right = false;
          }
          if (up == down) 
          {
              up = down = false;
          }
          if (up) 
          {
              if (right) 
              {
                  dir = RIGHT_UP;
              } else if (left) 
              {
                  dir = LEFT_UP;
              } else 
              {
                  dir = UP;
              }
          } else if (down) 
          {
              if (right) 
              {
                  dir = RIGHT_DOWN;
              } else if (left) 
              {
                  dir = LEFT_DOWN;
              } else 
              {
                  dir = DOWN;
              }
          } else if (right) 
          {
              dir = RIGHT;
          } else if (left) 
          {
              dir = LEFT;
          }     
          
          setDirection(n, dir);  
      }   
  }
  
  private void setDirection(int n, int dir) 
  {
    if (dir != -1) 
    {
        targetSpeedX[n] = runSpeedX(dir, n);
        targetSpeedY[n] = runSpeedY(dir, n);
    }
    if (dir != -1) directions[n] = dir;
  }
  
  private int decayToZero(int value, int elapsed) 
  {
      int diff = value - elapsed;
      if (diff > 0) return diff;
      return 0;
  }
  
  private void updatePlayer(int playerIndex, int timeElapsed) 
  {
    int turnSteps;
    int turnStep;
    strengthTimers[playerIndex] = decayToZero(strengthTimers[playerIndex], timeElapsed);
    menuCounts[playerIndex] = decayToZero(menuCounts[playerIndex], timeElapsed);
    actionTimers[playerIndex] = decayToZero(actionTimers[playerIndex], timeElapsed);
    shotDelays[playerIndex] = decayToZero(shotDelays[playerIndex], timeElapsed);
    holdTimers[playerIndex] = decayToZero(holdTimers[playerIndex], timeElapsed);
    
    if (speedTimers[playerIndex] > 0) 
    {
      speedTimers[playerIndex] = decayToZero(speedTimers[playerIndex], timeElapsed);
      
      if (speedTimers[playerIndex] == 0) 
      {
         setDirection(playerIndex, directions[playerIndex]);
      }
    }
    
    if (!ballHeld || playerIndex != ballCarrier) 
    {
        kickStates[playerIndex] = 0;    
    }
    
    // While knockdownTimers runs, the player's target speed is 0. When it ends, shotDelays starts at 2000 ms
    // and players in a non-zero slot resume their lane speed.
    if (knockdownTimers[playerIndex] > 0) 
    {
        knockdownTimers[playerIndex] -= timeElapsed;
        if (knockdownTimers[playerIndex] <= 0) 
        {
            knockdownTimers[playerIndex] = 0;
            dashTimers[playerIndex] = 0;
            shotDelays[playerIndex] = 2000;
        
            if (getPlayerSlot(playerIndex) != 0) 
            {
                targetSpeedX[playerIndex] = runSpeedX(facings[playerIndex], playerIndex);
                targetSpeedY[playerIndex] = runSpeedY(facings[playerIndex], playerIndex);
            }
        } 
        else 
        {
            targetSpeedX[playerIndex] = 0;
            targetSpeedY[playerIndex] = 0;
        }
    } 
    else
    {
        if (dashTimers[playerIndex] > 0) 
        {
            dashTimers[playerIndex] -= timeElapsed;
            if (dashTimers[playerIndex] <= 0) 
            { 
                if (getPlayerSlot(playerIndex) == 0) 
                {
                    clearMoveFlags(playerIndex);
                    targetSpeedX[playerIndex] = 0;
                    targetSpeedY[playerIndex] = 0;
                } 
                else 
                {
                    clearMoveFlags(playerIndex);
                    targetSpeedX[playerIndex] = runSpeedX(facings[playerIndex], playerIndex);
                    targetSpeedY[playerIndex] = runSpeedY(facings[playerIndex], playerIndex);
                }
                   
                dashTimers[playerIndex] = 0;
            }
            // A dash's speed fades in a straight line with its remaining time: at 700 of 1400 ms
            // left, the player moves at half the dash target.
            playerSpeedX[playerIndex] = dashTimers[playerIndex] * targetSpeedX[playerIndex] / DASH_MS;
            playerSpeedY[playerIndex] = dashTimers[playerIndex] * targetSpeedY[playerIndex] / DASH_MS;
        }
    }
    
    // start a dash in the current direction
    if (knockdownTimers[playerIndex] == 0 && dashTimers[playerIndex] == 0 && dashRequested[playerIndex]) 
    {
      // A dash starts only in ordinary play with no goal pending. The sound plays only when the
      // player is on screen.
      if (matchState == MATCH_PLAY && goalScored == 0) 
      {
        if (overlapsScreen(getPlayerX(playerIndex) - getScrollX(), getPlayerY(playerIndex) - getScrollY(), playerWidth, playerHeight))
        {
            Sound.playDash();
        }
        
       dashTimers[playerIndex] = DASH_MS;
       hitPower[playerIndex] = 40;
       
       targetSpeedX[playerIndex] = 4 * runSpeedX(directions[playerIndex], playerIndex) / 2;
       targetSpeedY[playerIndex] = 4 * runSpeedY(directions[playerIndex], playerIndex) / 2; 

       facings[playerIndex] = directions[playerIndex];
       dashRequested[playerIndex] = false;
      }
    }
  
    // turn the drawn direction one step at a time towards the wanted one
    if (dashTimers[playerIndex] == 0 && knockdownTimers[playerIndex] == 0) 
    {                         
        // runAnimTimers loops through 0..499 ms while the player is moving.
        if (playerSpeedX[playerIndex] != 0 || playerSpeedY[playerIndex] != 0) 
        {
           runAnimTimers[playerIndex] += timeElapsed; 
           runAnimTimers[playerIndex] = runAnimTimers[playerIndex] % 500;
        }
        
        if (directions[playerIndex] - facings[playerIndex] < 0) 
        {
           if (directions[playerIndex] - facings[playerIndex] < -4) turnAccum[playerIndex] += timeElapsed;
           else turnAccum[playerIndex] -= timeElapsed;
        }
        else if (facings[playerIndex] - directions[playerIndex] < 0)
        {
           if (facings[playerIndex] - directions[playerIndex] < -4) turnAccum[playerIndex] -= timeElapsed;
           else turnAccum[playerIndex] += timeElapsed;
        }
        else
        {
           turnAccum[playerIndex] = 0;
        }

        turnSteps = turnAccum[playerIndex] / 120; 
        turnAccum[playerIndex] -= turnSteps * 120;
        
        turnStep = 0;
        if (turnSteps != 0) turnStep = turnSteps / abs(turnSteps);
       
        for(; turnSteps != 0 && facings[playerIndex] != directions[playerIndex]; turnSteps -= turnStep) 
        {
            facings[playerIndex] += turnStep;
            facings[playerIndex] = (facings[playerIndex] + DIR_MAX) % DIR_MAX;
        }
    }
    
 
    if (playerSpeedX[playerIndex] < targetSpeedX[playerIndex]) 
    {
        int factor;
      
        // Speed changes twice as fast while the player is stopped or moving against the target than
        // while it speeds up in the target's own direction, and twice as fast again while
        // speedTimers runs. The clamp after each change stops it at the target instead of
        // overshooting.
        if (playerSpeedX[playerIndex] > 0) 
        {
            factor = timeElapsed;     
        } 
        else 
        {
            factor = timeElapsed * 2;
        }
        
        if (speedTimers[playerIndex] > 0) 
        {
            factor = 2 * factor;
        }
        
        playerSpeedX[playerIndex] += factor;
        if (playerSpeedX[playerIndex] > targetSpeedX[playerIndex]) playerSpeedX[playerIndex] = targetSpeedX[playerIndex];
    }
    if (playerSpeedX[playerIndex] > targetSpeedX[playerIndex]) 
    {
        int factor;
        if (playerSpeedX[playerIndex] < 0) 
        {
            factor = timeElapsed;        
        }
        else
        {
            factor = timeElapsed * 2;
        }
        if (speedTimers[playerIndex] > 0) 
        {
            factor = 2 * factor;     
        }
       
        playerSpeedX[playerIndex] -= factor;
        if (playerSpeedX[playerIndex] < targetSpeedX[playerIndex]) playerSpeedX[playerIndex] = targetSpeedX[playerIndex];
    }
    if (playerSpeedY[playerIndex] < targetSpeedY[playerIndex]) 
    {
        int factor;
        if (playerSpeedY[playerIndex] > 0)
        {
            factor = timeElapsed;  
        }
        else
        {
            factor = timeElapsed * 2;
        }

        if (speedTimers[playerIndex] > 0) 
        {
            factor = 2 * factor;     
        }
        playerSpeedY[playerIndex] += factor;
        if (playerSpeedY[playerIndex] > targetSpeedY[playerIndex]) playerSpeedY[playerIndex] = targetSpeedY[playerIndex];
    }
    if (playerSpeedY[playerIndex] > targetSpeedY[playerIndex])
    {
        int factor;
        if (playerSpeedY[playerIndex] < 0) 
        {
            factor = timeElapsed;
        }
        else
        {
            factor = timeElapsed * 2;
        }
        if (speedTimers[playerIndex] > 0) 
        {
            factor = 2 * factor;
        }     
        playerSpeedY[playerIndex] -= factor;
        if (playerSpeedY[playerIndex] < targetSpeedY[playerIndex]) playerSpeedY[playerIndex] = targetSpeedY[playerIndex];
    }
    
    playerXFine[playerIndex] += playerSpeedX[playerIndex] * timeElapsed * 24 / 24 / MAX_VELOCITY;
    playerYFine[playerIndex] += playerSpeedY[playerIndex] * timeElapsed * 24 / 24 / MAX_VELOCITY;
    
    clampPosition(playerIndex);
    resolvePlayerCollision(playerIndex);
    resolveTackles(playerIndex);
  }


    public int num(int bound) {
        if (bound <= 0)
            return 0;
        int r = -1;
        // nextInt() can return a negative value, so a negative remainder is drawn again. The
        // result is always in 0..bound-1, and 0 when bound is zero or negative.
        while (r < 0)
            r = random.nextInt() % bound;
        return r;
    }

  private void load() {
    if (atlasFrames == null)
      atlasFrames = loadShortStream("/soccer.bin");
    if (spriteOffsets == null)
      spriteOffsets = loadByteData("/frames.bin", 36);
    if (hairBoxes == null)
      hairBoxes = loadShortData("/box1.bin", 36);
    if (trimBoxes == null)
      trimBoxes = loadShortData("/box2.bin", 36);
    if (shirtBoxes == null)
      shirtBoxes = loadShortData("/box3.bin", 36);
  }

  private short [] loadShortStream(String resource) {
    int slen = 93;

    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(resource));
      int i = 0;
      short v = 0;
      in.readShort();
            short[] data = new short[slen * 4];
            for (i = 0; i < slen * 4; ++i) {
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
        end = 3;
        best = -1;
        if (getTeam(num) == 1) {
            start = 3;
            end = 6;
        }
        for (int i = start; i < end; i++) {
            if (i != num && isAlive(i)) {
                // A knocked-down teammate is still eligible when getPlayerSlot(num) is nonzero.
                if (knockdownTimers[i] == 0 || getPlayerSlot(num) != 0) {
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
        // This searches both teams and ignores isAlive; only knockdownTimers and the facing cone filter.
        for (int i = 0; i < 6; i++)
            if (i != num && knockdownTimers[i] == 0) {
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
                if (knockdownTimers[i] == 0 || getPlayerSlot(num) != 0) {
                    dx = getPlayerX(i) - getPlayerX(num);
                    dy = getPlayerY(i) - getPlayerY(num);
                    dist = playerDistance(num, i);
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

    public int findNearestItem(int num) {
        int best, mdist, dist;
        mdist = 48;
        best = -1;
        for (int i = 0; i < 4; i++) {
            if (itemOnPitch[i]) {
                dist = distance(itemX[i] - getCenterX(num), itemY[i] - getCenterY(num));
                if (dist < mdist && inCone(num, directions[num], itemX[i], itemY[i])) {
                    mdist = dist;
                    best = i;
                }
            }
        }
        return best;
    }

  // Coordinates of the player's center rather than its top left corner.
  public int getCenterX(int num) { return getPlayerX(num) + playerWidth/2; }
  public int getCenterY(int num) { return getPlayerY(num) + playerHeight/2; }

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

    public void saveCup(String store, boolean keepCup) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (!keepCup) {
            cupRound = -1;
        }
        byte[] data = serializeState();
        // setRecord needs record 1 to exist already, and loadCup creates it. Passing false stores
        // cupRound -1, which fails the 0..5 check in loadCup, so the next load discards the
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
            // written from savedScore but read back into score.
            dos.writeInt(cupRound);
            dos.writeInt(ownTeam);
            dos.writeInt(savedScore);
            dos.writeInt(tipIndex);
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

    public void loadCup(String store) throws Exception {
        RecordStore rs = null;
        boolean recover = false;

        try {
            rs = RecordStore.openRecordStore(store, true);
        } catch (Exception e) {
            RecordStore.deleteRecordStore(store);
            rs = RecordStore.openRecordStore(store, true);
            recover = true;
        }

        if (rs.getNumRecords() != 0) {
            byte[] recDat = rs.getRecord(1);

            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new ByteArrayInputStream(recDat));

                cupRound = dis.readInt();
                ownTeam = dis.readInt();
                score = dis.readInt();
                tipIndex = dis.readInt();
                // Only cupRound 0..5 is kept. Anything else, including the -1 written for a fresh
                // record, wipes the store.
                if (cupRound < 0 || cupRound > 5) {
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
                // For an unreadable or short record the store is wiped and tipIndex cleared.
                // Fields read before the failure keep their new values.
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(store);
                rs = RecordStore.openRecordStore(store, true);
                tipIndex = 0;
                recover = true;
            } finally {
                if (dis != null)
                    dis.close();
                dis = null;
            }
        }

        // A fresh record is added only to an empty or just recreated store, which makes it record
        // 1 for saveCup. cupLoaded ends true only when a valid record was loaded.
        if (!(rs.getNumRecords() != 0 && !recover)) {
            cupLoaded = false;
            cupRound = -1;
            score = 0;
            savedScore = 0;
            ownTeam = 0;
            byte bytes[] = serializeState();
            rs.addRecord(bytes, 0, bytes.length);
        } else
            cupLoaded = true;

        rs.closeRecordStore();
    }

  // Sets up the text panel area
    public void setArea(Graphics g, int x, int y, int width, int height, boolean framed) {
        int arrowHeight;

        arrowHeight = arrowsImage.getHeight();

        this.framed = framed;
        textReady = false;
        font = g.getFont();
        canvasWidth = width;
        maxLineWidth = canvasWidth - 4;
        canvasHeight = height;
        canvasX = x;
        canvasY = y;
        // Room is left for the top and bottom arrow rows plus 2 pixels. For height 100, arrow
        // height 10 and lineHeight 12 that gives (100 - 22) / 12 = 6 lines. arrowsImage must be
        // loaded first.
        linesPerPage = (canvasHeight - 2 * arrowHeight - 2) / lineHeight;
        lineCount = 0;
        scrollStep = 0;
        topLine = 0;
        for (int i = 0; i < 100; i++)
            wrappedLines[i] = null;
    }

    /**
     * Sets the panel text; lines are separated by newlines.
     */
    public void setText(String input, int color) {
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
        textReady = true;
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
    int rowHeight;
    int arrowHeight;
    int lineNumber;
    int arrowWidth;

    x=canvasX;
    y=canvasY;
    // arrowsImage is a strip of three equal cells. Drawing it shifted left by k cell widths inside
    // a one-cell clip shows cell k. Cell 1 goes at the top when scrolling up is possible; the
    // bottom shows cell 0 while more lines follow, else cell 2.
    arrowWidth=(arrowsImage.getWidth()/3);
    arrowHeight=arrowsImage.getHeight();
    rowHeight=font.getHeight();

    g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
    g.setFont(font);
    if (framed) {
        final int rx = x;
        final int ry = y + arrowHeight / 2;
        final int rw = canvasWidth ;
        final int rh = canvasHeight - arrowHeight;
        g.setColor(0, 50, 95);
        g.fillRect(rx + 1, ry + 1, rw - 2, rh - 2);
        g.setColor(0xff, 0xff, 0xff);
        g.drawRect(rx, ry, rw - 1, rh - 1);
    }
    if(canScrollUp()) {
            int clipX, clipY;
            clipX = canvasX + (canvasWidth - arrowWidth) / 2;
            clipY = canvasY;
      g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
      g.clipRect(clipX,clipY,arrowWidth,arrowHeight);
      g.drawImage(arrowsImage,clipX-arrowWidth,clipY,Graphics.TOP|Graphics.LEFT);
    }
    {
        int arrowY, arrowX;
      int arrowCell = canScrollDown() ? 0 : 2  ;
     arrowY = canvasY+canvasHeight-arrowHeight;
     arrowX = canvasX+(canvasWidth-arrowWidth)/2;
      g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
      g.clipRect(arrowX,arrowY,arrowWidth,arrowHeight);
      g.drawImage(arrowsImage,arrowX-arrowWidth*arrowCell,arrowY,Graphics.TOP|Graphics.LEFT);
    }
    g.setClip(canvasX,canvasY,canvasWidth,canvasHeight);
    y = canvasY + (canvasHeight - (rowHeight * linesPerPage)) / 2;
    x = canvasX;
    for(lineNumber = 0; lineNumber < linesPerPage; lineNumber++) {
            int textWidth;
      if(lineNumber+topLine < lineCount) {
        textWidth = g.getFont().stringWidth(wrappedLines[lineNumber+topLine]);
        drawColoredText(g, wrappedLines[lineNumber+topLine], x + (canvasWidth -textWidth)/2, y, fontColors[lineNumber+topLine]);
      }
      y += rowHeight;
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
        if (scrollStep > 0) {
            scrollStep = 0;
            if (canScrollDown()) {
                // This scrolls a whole page, so the last page may show fewer lines. scrollStep
                // is consumed on every call.
                topLine += linesPerPage;
            }
        }

        // Up
        if (scrollStep < 0) {
            scrollStep = 0;
            if (canScrollUp())
                topLine -= linesPerPage;
            if (topLine < 0)
                topLine = 0;
        }
  }

    public int getBonusScore() {
        if (gameMode != 0 || matchState != MATCH_FULL_TIME || screenState != 0 || exitPending)
            return 0;
        // The bonus score applies only in gameMode 0 with matchState 5, screenState 0 and no exit pending.
        // For 200 + 50 + 0 + 100, with homeWon and countActive(1) at 0, the result is 1850.
        int result = score + goalPoints + itemPoints + fightPoints;
        if (homeWon) {
            result += 1000;
            if (countActive(1) == 0)
                result += 500;
        }
        return result;
    }

    public boolean isCupResumed() {
        return cupResumed;
    }

    public boolean isExitRequested() {
        return exitPending;
    }

  public void loadArrowsImage() {
    if (arrowsImage==null) {
      try {
        // On failure arrowsImage stays null and the next call tries again; setArea and paintText
        // use it without a check.
        arrowsImage = Image.createImage("/menu_arrows.png");
      } catch (Exception e) {
      }
    }
  }

  /**
   * Resets the match screenState and shows the game screen.
   */
  public void startGame() {
    score = 0;
    cupRound = 0;
    exitPending = false;
    cupResumed = false;
    frame = 0;
    // -1 means no screenState has been set yet.
    if(screenState != -1)
      releaseImages(screenState);
    loadArrowsImage();
    enterScreen(2);
    super.startGame();
  }

  // Stops sound playback
  public void stop() {
    Sound.stop();
    super.stop();
  }

    public void resume() {
        scoreboardDelay = 0;
        animating = false;
        if (resumeCup) {
            exitPending = false;
            gameMode = 0;
            try {
                // Load errors are ignored and the screen still changes. resumeCup is
                // cleared, so this runs once per setting.
                loadCup("CupSave");
            } catch (Exception e) {
            }
            loadArrowsImage();
            cupResumed = true;
            resumeCup = false;
            enterScreen(6);
        }
        super.resume();

    }

    // Store the current cup screenState before leaving
    public void saveAndExit() {
        // loadCup overwrites tipIndex from the stored record, so the current value is kept
        // aside and put back before writing.
        int tmpRow = tipIndex;
        try {
            super.app.saveManager.flush();
        } catch (Exception e) {
        }
        // reload the stored cup, then save it back with the current tip
        try {
            loadCup("CupSave");
            cupLoaded = false;
            // After loadCup, score holds the stored value. Copying it into savedScore keeps it
            // in the third field, which loads back into score.
            savedScore = score;
            tipIndex = tmpRow;
            saveCup("CupSave", true);
        } catch (Exception e) {
        }
        Sound.stop();
        super.saveAndExit();
    }

  public void refresh() {
  }

  // Pause the match when the canvas is hidden during play
  public void hideNotify() {
    // The game is paused only during play (screenState 0) and when not busy.
    if (screenState==0 && !isBusy()) {
      stop();
      pauseGame();
    }
  }

    // Positions of players, ball and camera are fixed point with 7 fraction bits.
    public int getPlayerX(int n) { return playerXFine[n] >> 7; }
    public int getPlayerY(int n) { return playerYFine[n] >> 7; }
    public int getBallX() { return ballXFine >> 7; }
    public int getBallY() { return ballYFine >> 7; }
    public int getBallCenterX() { return getBallX() + ballWidth / 2; }
    public int getBallCenterY() { return getBallY() + ballHeight / 2; }
    public int getScrollX() { return cameraX >> 7; }
    public int getScrollY() { return cameraY >> 7; }

    // Slots 0-2 are the home team (the human's, attacking the top net), 3-5 the away team.
    public int getTeam(int n) { return n < 3 ? 0 : 1; }
    public boolean isHome(int n) { return getTeam(n) == 0; }
    public boolean isAway(int n) { return !isHome(n); }

    /** 0 is the goalkeeper. */
    public int getPlayerSlot(int n) { return n % 3; }

    public boolean isAlive(int n) { return health[n] > 0; }

    // Direction 0 is up and they run clockwise; the offsets are scaled so that 1024 is 1.0.
    public int dirXOffset(int dir) { return 4 * sinLookup(dir * 45); }
    public int dirYOffset(int dir) { return -4 * sinLookup(dir * 45 + 90); }

    // The ball's current x and y speed.
    public int getBallSpeedX() { return ballSpeedX; }
    public int getBallSpeedY() { return ballSpeedY; }

    // A player's target speed going dir; a speed item (speedTimers) makes it half as fast again.
    public int runSpeedX(int dir, int n) { return dirXOffset(dir) * (speedTimers[n] > 0 ? 3 : 2) / 2; }
    public int runSpeedY(int dir, int n) { return dirYOffset(dir) * (speedTimers[n] > 0 ? 3 : 2) / 2; }

    /** How far passTo leads a receiver: the longer the pass, the longer it flies. */
    public int passLead(int n, int from) { return playerDistance(n, from); }

    /** An x on the pitch. */
    public int randomPitchX() { return 24 + num(PITCH_X_RANGE); }

    /** Whether a rectangle touches the field view, 128 wide and fieldHeight high. */
    public boolean overlapsScreen(int x, int y, int w, int h) {
        return x + w >= 0 && x < 128 && y + h >= 0 && y < fieldHeight;
    }

    public void setFieldClip(Graphics g) { g.setClip(0, 0, 128, fieldHeight); }
    public void setTopClip(Graphics g) { g.setClip(0, 0, 128, 128); }
    public void setLowerClip(Graphics g) { g.setClip(0, fieldHeight, 128, 128 - fieldHeight); }

    public void prepareGraphics(Graphics g) {
        setTopClip(g);
        useSmallFont(g);
    }

    /** No steering while a goal, kickoff, fight or carry-off runs. */
    public boolean isInputBlocked() {
        return goalScored != 0 || matchState == MATCH_KICKOFF || matchState == MATCH_FIGHT_INTRO || matchState == MATCH_FIGHT || matchState == MATCH_CARRY_OFF;
    }

    /** Clears the player's eight direction flags. */
    public void clearMoveFlags(int n) {
        moveUp[n] = moveDown[n] = moveLeft[n] = moveRight[n] = false;
        moveUpLeft[n] = moveUpRight[n] = moveDownLeft[n] = moveDownRight[n] = false;
    }

    /** Tables of 36 rectangles, x, y, w and h as big-endian shorts. */
    private short[] loadShortData(String resource, int size) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
            short[] data = new short[size * 4];
            for (int i = 0; i < size * 4; ++i) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The list icons are cells of image strips: eight team shirts, and the mode icons.
    public void loadShirtIcons() {
        cutIcons("/shirt_icons.png", icons, 9);
    }

    public void loadCupIcons() {
        cutIcons("/cup_icons.png", cupIcons, 3);
    }

    private void cutIcons(String resource, Image[] into, int cells) {
        try {
            Image strip = Image.createImage(resource);
            int w = strip.getWidth() / cells;
            for (int i = 0; i < into.length; i++) {
                if (into[i] == null)
                    into[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
            }
        } catch (Exception e) {
            System.out.println("Exception loading " + resource);
        }
    }

    /** Load progress, 0 to 100. */
    public void paintLoadBar(Graphics g) {
        setTopClip(g);
        g.setColor(0, 0, 0);
        g.fillRect(13, 114, 102, 6);
        g.setColor(255, 255, 0);
        g.fillRect(14, 115, loadProgress, 4);
    }

    /** A score pop-up over the player (or over the ball for -1), in the next of the two slots. */
    public void showPopup(int frame, int player) {
        popupFrames[nextPopup] = frame;
        popupPlayers[nextPopup] = player;
        popupTimers[nextPopup] = 1200;
        nextPopup = (nextPopup + 1) % 2;
    }

    public void damagePlayer(int n, int amount) {
        health[n] -= amount;
        if (health[n] < 0)
            health[n] = 0;
        Sound.playHitSound();
    }

    /** Starts the carry-off: the cart comes in from the left edge and waits a second at the player. */
    public void startCarryOff(int n) {
        carriedPlayer = n;
        cartYFine = playerYFine[n];
        cartXFine = -(getFrameWidth(10) / 2 + getFrameWidth(11)) << 7;
        cartWait = 1000;
    }

    /** Match state: its clock restarts and its message panel is set up anew. */
    public void setMatchState(int n) {
        matchState = n;
        matchStateTime = 0;
        textReady = false;
        if (n == MATCH_FIGHT) {
            fightStage = 0;
            fightTime = 0;
        }
    }

    /** Kick-off tips remain: texts 20-24, then 58-60. */
    public boolean hasTipsLeft() {
        return tipIndex < 8;
    }

    /** Players do not overlap: a player is pushed out of the others. Marks the players that moved. */
    public void resolvePlayerCollision(int n) {
        int w = (2 * playerWidth / 3) << 7;
        int h = (playerHeight / 3) << 7;
        movingFlags[n] = playerSpeedX[n] != 0 || playerSpeedY[n] != 0;
        for (int o = 0; o < 6; o++) {
            if (o == n || !isAlive(o) || !onPitch[o] || knockdownTimers[o] > 0 || knockdownTimers[n] > 0)
                continue;
            int dx = playerXFine[n] - playerXFine[o];
            int dy = playerYFine[n] - playerYFine[o];
            if (abs(dx) < w && abs(dy) < h) {
                if (w - abs(dx) < h - abs(dy))
                    playerXFine[n] = playerXFine[o] + (dx < 0 ? -w : w);
                else
                    playerYFine[n] = playerYFine[o] + (dy < 0 ? -h : h);
                clampPosition(n);
            }
        }
    }

    /** A dashing player knocks down an opponent it runs into, and knocks the ball loose. */
    public void resolveTackles(int n) {
        if (dashTimers[n] == 0 || hitPower[n] == 0 || !isAlive(n))
            return;
        for (int o = 0; o < 6; o++) {
            if (getTeam(o) == getTeam(n) || !isAlive(o) || !onPitch[o] || knockdownTimers[o] > 0 || strengthTimers[o] > 0)
                continue;
            if (abs(playerXFine[n] - playerXFine[o]) <= (2 * playerWidth / 3) << 7 && abs(playerYFine[n] - playerYFine[o]) <= (playerHeight / 3) << 7) {
                knockdownTimers[o] = 1500;
                dashTimers[o] = 0;
                damagePlayer(o, hitPower[n] / 2);
                hitPower[n] = 0;
                if (ballHeld && ballCarrier == o) {
                    ballHeld = false;
                    lastKicker = o;
                    kickerLockout = 1000;
                    kickBall(2 * dirXOffset(directions[n]), 2 * dirYOffset(directions[n]), 0);
                    flightTimer = 800;
                    flightDuration = flightTimer;
                }
                return;
            }
        }
    }

    /**
     * Each match step: a goal's celebration ends after 3 s and play restarts from kickoff with
     * the ball to the side that conceded; items are picked up; control follows the ball.
     */
    public void updateBall() {
        if (goalScored != 0 && matchStateTime > 3000) {
            int conceded = goalScored == 1 ? 1 : 0;
            setMatchState(MATCH_KICKOFF);
            setStartingPlayers(conceded);
        }
        for (int n = 0; n < 6; n++) {
            for (int i = 0; i < 4; i++) {
                if (itemOnPitch[i] && isAlive(n) && onPitch[n]
                        && distance(itemX[i] - getCenterX(n), itemY[i] - getCenterY(n)) < 12) {
                    pickUpItem(n, i);
                }
            }
        }
        updateControl();
    }

    // Items 0 and 1 start the speed and strength effects, items 2 and 3 restore health.
    private void pickUpItem(int n, int item) {
        itemOnPitch[item] = false;
        if (item == 0) {
            speedTimers[n] = 8000;
            setDirection(n, directions[n]);
        } else if (item == 1) {
            strengthTimers[n] = 8000;
            boostLevels[n] = 2;
        } else {
            health[n] = Math.min(maxHealth[n], health[n] + 50);
        }
        if (isHome(n)) {
            itemPoints += 10;
            showPopup(67, n);
        }
    }

    // Keys: 2/4/6/8 or the arrows steer, 1/3/7/9 the diagonals, 5 or fire kicks and confirms.
    protected synchronized void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        handleKey(keyCode, true);
    }

    protected synchronized void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        handleKey(keyCode, false);
    }

    private void handleKey(int keyCode, boolean down) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // UP, DOWN, LEFT and RIGHT stand for this class's directions; the keys are Canvas's.
        boolean fire = action == FIRE || keyCode == KEY_NUM5;
        boolean up = action == Canvas.UP || keyCode == KEY_NUM2;
        boolean dn = action == Canvas.DOWN || keyCode == KEY_NUM8;
        // Up and down scroll the text screens, and the match's messages while no one plays.
        boolean panel = screenState >= 5 && screenState <= 8 || screenState == 0 && matchState != MATCH_PLAY && fightStage != 1;
        if (panel && down && (up || dn)) {
            scrollStep = up ? -1 : 1;
        }
        if (screenState >= 5 && screenState <= 8) {
            if (down && fire && screenState == 6) {
                enterScreen(0);
            } else if (down && fire) {
                firePressed = true;
            }
        } else if (screenState == 0 && matchState == MATCH_FIGHT) {
            int me = fighters[0];
            if (fire && down && fightStage == 0) {
                fightStage = 1;
            } else if (fire && down && fightStage == 2 && findKnockedOutPlayer() == -1) {
                setMatchState(MATCH_FULL_TIME);
            } else if (fire && fightStage == 1) {
                punchCharging[me] = down;
                kickStates[me] = down ? 1 : 0;
            } else if (dn && fightStage == 1) {
                guarding[me] = down;
            }
        } else if (screenState == 0) {
            int p = activePlayer;
            if (fire && down && (matchState == MATCH_KICKOFF || matchState == MATCH_HALF_TIME || matchState == MATCH_FULL_TIME)) {
                if (matchState == MATCH_KICKOFF)
                    setMatchState(MATCH_PLAY);
                else if (matchState == MATCH_HALF_TIME)
                    resetMatch(1);
                else
                    enterScreen(7);
            } else if (fire) {
                if (ballHeld && ballCarrier == p && down)
                    kickStates[p] = 1;
                else if (ballHeld && ballCarrier == p && kickStates[p] == 1)
                    kickStates[p] = 2;
                else if (down)
                    dashRequested[p] = true;
            } else if (!panel || !down) {
                if (up) moveUp[p] = down;
                if (dn) moveDown[p] = down;
                if (action == Canvas.LEFT || keyCode == KEY_NUM4) moveLeft[p] = down;
                if (action == Canvas.RIGHT || keyCode == KEY_NUM6) moveRight[p] = down;
                if (keyCode == KEY_NUM1) moveUpLeft[p] = down;
                if (keyCode == KEY_NUM3) moveUpRight[p] = down;
                if (keyCode == KEY_NUM7) moveDownLeft[p] = down;
                if (keyCode == KEY_NUM9) moveDownRight[p] = down;
                if (!(moveUp[p] || moveDown[p] || moveLeft[p] || moveRight[p]
                        || moveUpLeft[p] || moveUpRight[p] || moveDownLeft[p] || moveDownRight[p])) {
                    targetSpeedX[p] = 0;
                    targetSpeedY[p] = 0;
                }
            }
        }
    }
}
