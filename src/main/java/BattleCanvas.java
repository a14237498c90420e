import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleCanvas extends BaseCanvas {
	private static final int RG1 = 144;

	private static final int MAX_BALLS = 64;

	private static final int HUGE_DIST = 1000000;

	private GameApp app;

	private boolean exitPending = false;

	private int tickCounter = 0;

	private boolean animating = false;

	private boolean collided;

	private int screenState = -1;

	private int stateTimer = 0;

	private int phase;

	private int gameMode;

	private boolean initialized = false;

	private int difficulty;

	private int nextPlayer;

	private int[] sinTable;

	private int chargeLevel;

	private boolean allowMerge;

	private boolean allowSplit;

	private int deathX;

	private int deathY;

	private int deathTimer;

	private int lastPowerA;

	private boolean hasBonus2;

	private Font font;

	private int[] spawnTimers = new int[100];

	private int cycleCount;

	private int energy;

	private int count;

	private int scrollSpeed;

	private int spawnCount = 0;

	private String[] labels = new String[100];

	private int lineOffset;

	private int sweepTick;

	private int directionStep;

	private boolean active = false;

	private short[] frameData1 = null;

	private short[] altSpriteMap = null;

	private short[] frameData2 = null;

	private short[] highlightTable = null;

	private short[] frameData = null;

	private int messageIndex;

	private int counter = 0;

	private int shotTimer = 0;

	private int kickStep;

	private int tick;

	private int iconHeight;

	private boolean hasBonus = false;

	private int cameraX, cameraY, velocityX, velocityY, targetX, targetY;

	private int gameState;

	private int selectTimer;

	private int elapsedMs;

	private int[] leaderIndices;

	private int lineupCount;

	private boolean[] alive, occupiedFlags;

	private int kickX, cameraOffset, hitDelay;

	private int centerY, cursorX, eventType, cursorTimer, ballXFine, kickDirX, horizontalWait, ballYFine, iconRowOffset;

	private int ballWidth, ballHeight;

	private boolean finished;

	private int controlledPlayer, actionStep, controlMode, boostTimer, maxSpeed, cooldownTimer, cooldownTicks, tackleTimer;

	private int kickX2, lastPassX, timestampMs;

	private int[] carXs, carYs, sideSpeeds, cellX, carIds, hitTimers, ratings, boostLevels, spinRates, fallTimer;

	private int[] health, maxHealth, animFrames, cooldown, blockTimer, cooldowns, bumpTimers, accelX, accelY;

	private int[] moveDelays, attackDelays, laneIndices, directions, turnAccum, animTimers;

	private boolean[] hasBall;

	private int[] ballX, ballY, ballVx, ballVy;

	private boolean[] drawn;

	private int viewWidth, viewHeight;

	private int[] eventX, cooldowns2, eventKind;

	private int eventIndex = 0;

	private int roundTimer, maxRounds;

	private boolean isDisabled = false;

	private boolean continueFlagCopy = false;

	private int clockAccumulator = 0;

	private int frame = 0;

	private boolean[] hasGoalSignal;

	private int[] attackTargets, ballTrailY;

	private boolean[] canTurnLeft, isMovingLeft, checked, downBlocked, aheadBlocked, shootButton, clearButton, backBlocked;

	private int bonus, base, cupBonus, lapPhase, commentaryText;

	private int[] lapCounts;

	private int firstTurn, halfCounter, minuteCounter, secondAccumulator, focusCar;

	private boolean[] movingFlags;

	private int[] aiModes;

	private boolean[] needsRepath;

	private boolean done;

	private int idleTicks, carDepth, delay;

	private static Random random;

	private Image menuBallImage = null;

	private Image backgroundImage = null;

	private Image background = null;

	private Image fontImage = null;

	private Image glyphImage = null;

	private Image[] icons;

	private Image[] cupIcons;

	private int activePlayer = 0;

	private boolean menuReady = false;

	private int aiMode;

	private int elapsedTotal;

	private List list = null;

	public static Command okCommand;

	private int[] speedSettings, animFrames2, cooldowns3, moveTimes, pathX, fouledTimers;

	public void initGame(Object obj) throws Exception {
		super.initGame(obj);
		app = (GameApp) obj;

		BattleCanvas.random = new Random(System.currentTimeMillis());
		icons = new Image[8];
		cupIcons = new Image[3];
		initState();
		// A failed save is ignored and setup continues.
		try {
			saveGame("CupSave");
		}
		catch (Exception e) { }
		if (isDisabled) {
			collided = true;
			continueFlagCopy = true;
		}
		else {
			collided = false;
			continueFlagCopy = false;
		}
		carDepth = 127 - getFrameHeight(51);
		sinTable = new int[91];
		hasGoalSignal = new boolean[4];
		attackTargets = new int[4];
		ballTrailY = new int[4];
		drawn = new boolean[6];
		leaderIndices = new int[6];
		// Per-player arrays have six entries. Slots 0..2 form team 0 and slots 3..5 form team 1,
		// matching how countActive indexes them.
		sideSpeeds = new int[6];
		spinRates = new int[6];
		boostLevels = new int[6];
		fallTimer = new int[6];
		movingFlags = new boolean[6];
		hitTimers = new int[6];
		alive = new boolean[6];
		occupiedFlags = new boolean[6];
		canTurnLeft = new boolean[6];
		isMovingLeft = new boolean[6];
		checked = new boolean[6];
		downBlocked = new boolean[6];
		aheadBlocked = new boolean[6];
		shootButton = new boolean[6];
		clearButton = new boolean[6];
		backBlocked = new boolean[6];
		aiModes = new int[6];
		needsRepath = new boolean[6];
		carXs = new int[6];
		carYs = new int[6];
		bumpTimers = new int[6];
		hasBall = new boolean[MAX_BALLS];
		ballX = new int[MAX_BALLS];
		ballY = new int[MAX_BALLS];
		ballVx = new int[MAX_BALLS];
		ballVy = new int[MAX_BALLS];
		ratings = new int[6];
		health = new int[6];
		maxHealth = new int[6];
		animFrames = new int[6];
		cooldown = new int[6];
		blockTimer = new int[6];
		cooldowns = new int[6];
		cellX = new int[6];
		carIds = new int[6];
		moveDelays = new int[6];
		attackDelays = new int[6];
		accelX = new int[6];
		accelY = new int[6];
		animTimers = new int[6];
		laneIndices = new int[6];
		directions = new int[6];
		turnAccum = new int[6];
		moveTimes = new int[6];
		cooldowns3 = new int[6];
		pathX = new int[6];
		fouledTimers = new int[6];
		animFrames2 = new int[2];
		speedSettings = new int[2];
		lapCounts = new int[2];
		eventKind = new int[2];
		cooldowns2 = new int[2];
		eventX = new int[2];
		okCommand = new Command(getString(5), Command.BACK, 2);

		// fixed-point sine table, one entry per degree from 0 to 90
		long kx = 2L * 32768 * 31415L / 360 / 10000;
		// y holds the sine and y2 the cosine, both scaled so that 32768 is 1.0.
		int y = 0;
		int y2 = 32768;
		for (int r = 0; r <= 90; r++) {
			// The value is stored before the step, so entry r is the sine of r degrees. The shift
			// by 7 rescales 1.0 to 256, giving sinTable[0] = 0 and sinTable[90] close to 256.
			sinTable[r] = y >> 7;
			// The cosine is updated first and the sine then uses the new cosine. This order keeps
			// the amplitude from drifting over the 90 steps.
			y2 -= (y * kx) >> 15;
			y += (y2 * kx) >> 15;
		}

	}

	public void onTimerHalf(int timerCount) {
		if (chargeLevel == 0) {

			if (allowMerge) {
				Sound.playWinJingle();
			}
			else {
				Sound.playLoseJingle();
			}
		}
		else {
			if (timerCount == 30) {
				// A failed load leaves the image null, so a later step with the same check tries
				// again.
				if (menuBallImage == null)
					try {
						menuBallImage = Image.createImage("/menu_ball.png");
					}
					catch (Exception e) { }
			}
		}
	}

	public void onTimerHalfMenu(int timerCount) {
		if (chargeLevel != 0) {
			if (timerCount == 30) {
				if (menuBallImage == null)
					try {
						menuBallImage = Image.createImage("/menu_ball.png");
					}
					catch (Exception e) { }
			}
		}
	}

	public void onTimerEvent(int timerCount) {
		switch (timerCount) {
			case 0:
				maxRounds++;
				nextPlayer = maxRounds;
				// The index equal to difficulty is skipped, so difficulty 2 with maxRounds 2 gives
				// nextPlayer 3.
				if (nextPlayer >= difficulty)
				{
					nextPlayer++;
				}

				roundTimer = 6000;
				break;
			case 30:

				for (int index = 0; index < 9; index++) {
					try {
						if (fontImage == null) {
							fontImage = Image.createImage("/shirt_icons.png");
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

					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/vs.png");
					}
				}
				catch (Exception e) { }
				break;
		}
	}

	public void onTimerPhase(int timerCount) {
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

	public synchronized void tick(int elapsedTime, int key) {
		// These wrap into a 2 s cycle and a 1 s cycle.
		counter = (counter + elapsedTime) % 2000;
		shotTimer = (shotTimer + elapsedTime) % 1000;
		onTick();

		stateTimer += elapsedTime;
		// Capped at 40 s so a long stay in one state cannot overflow it.
		if (stateTimer > 40000) {
			stateTimer = 40000;

		}

		switch (screenState) {

			case 0:

				delay = decayToZero(delay, elapsedTime);
				if (aiMode == 2) {
					for (int slot = 0; slot < lineupCount; slot++)
						updateEntity(elapsedTime, slot);
					updateTimers(elapsedTime);

				}
				else {
					updateMatch(elapsedTime);
				}

				break;

			case 1:

				// While phase is 0, each 10-point step of chargeLevel waits until stateTimer
				// reaches chargeLevel * 30 ms, so step 50 waits for 1500 ms. Other phases advance
				// one step per tick.
				if (stateTimer < chargeLevel * 30 && phase == 0) {
					break;
				}
				// Handlers get chargeLevel as timerCount, which only takes the values 0, 10, ...,
				// 100. Each case on one of those values therefore runs once per load.
				switch (phase) {
					case 0:
						onPhaseZero(chargeLevel);
						break;
					case 2:
						onTimerSteps(chargeLevel, 2);
						break;
					case 3:
						onTimerSteps(chargeLevel, 3);
						break;
					case 4:
						onTimerSteps(chargeLevel, 4);
						break;
					case 5:
						onTimerPhase(chargeLevel);
						break;
					case 6:
						onTimerEvent(chargeLevel);
						break;
					case 7:
						onTimerHalf(chargeLevel);
						break;
					case 8:
						onTimerHalfMenu(chargeLevel);
						break;
				}

				// The handler has already run for 100 before the switch to the target state, and
				// stateTimer restarts there.
				if (chargeLevel >= 100) {
					chargeLevel = 100;
					screenState = phase;
					stateTimer = 0;
				}
				else {
					chargeLevel += 10;
				}
				break;

			case 5:
				onPhaseFive(elapsedTime);
				break;

			case 6:

				onPhaseSix(elapsedTime);
				break;

			case 7:
				onPhaseSeven(elapsedTime);
				break;

			case 8:
				onPhaseEight(elapsedTime);
				break;
		}

	}

	public void onPhaseEight(int timerCount) {

	}

	public void onPhaseFive(int timerCount) {

	}

	public void onPhaseSeven(int timerCount) {

	}

	public void updateTarget() {
		boolean switchAway = finished && isHome(controlledPlayer) && activePlayer != controlledPlayer;
		boolean needNew = !isAlive(activePlayer);
		boolean changed = getPlayerSlot(activePlayer) == 0 && !isSelected(activePlayer);
		boolean doBest = false;
		int bestSlot = activePlayer;
		// Another slot must rank more than 24 below the active player to be taken. The switch also
		// happens only once the active player's rank is above 36, so control does not flicker
		// between close players.
		int bestRank = getSlotRank(activePlayer) - 24;
		if (controlMode == 0) {
			for (int slot = 0; slot < 3; slot++) {
				if (slot == activePlayer || !isAlive(slot))
					continue;
				if (getSlotRank(slot) < bestRank) {
					bestRank = getSlotRank(slot);
					bestSlot = slot;
				}
			}
			if (getSlotRank(activePlayer) > 36 && bestSlot != activePlayer)
				doBest = true;
		}
		if (needNew || changed || doBest || switchAway) {
			selectPlayer(true);
		}
	}

	public void selectPlayer(boolean forCurSelection) {
		int selectedSlot = activePlayer;
		int bestSlot = activePlayer;
		int bestRank = HUGE_DIST;
		if (!forCurSelection && finished && controlledPlayer == activePlayer) {
			selectedSlot = controlledPlayer;
		}
		else if (!forCurSelection || !finished || !isHome(controlledPlayer)) {
			// Only slots 1 and 2 are candidates, so slot 0 is never picked here. The
			// !isAlive(bestSlot) test lets the first alive slot replace a dead starting choice.
			for (int slot = 1; slot < 3; slot++) {
				if (slot == activePlayer && !forCurSelection)
					continue;
				if (!isAlive(slot))
					continue;
				if (getSlotRank(slot) < bestRank || !isAlive(bestSlot)) {
					bestRank = getSlotRank(slot);
					bestSlot = slot;
				}
			}
			selectedSlot = bestSlot;

		}
		else {
			selectedSlot = controlledPlayer;
		}

		done = false;
		// In screen state 2 the choice is made, but control does not move.
		if (screenState != 2) {
			if (selectedSlot != activePlayer) {
				menuReady = false;

				activePlayer = selectedSlot;
				if (isSelected(activePlayer)) {
					startPlayer(activePlayer);
					if (getPlayerSlot(controlledPlayer) == 0) {
						moveDelays[controlledPlayer] = 0;
						attackDelays[controlledPlayer] = 0;
						accelX[controlledPlayer] = 0;
						accelY[controlledPlayer] = 0;
						directions[controlledPlayer] = 0;
					}
				}
				else {
					moveTo(activePlayer, randomSpan(), getBallCenterY());
					updateDirection(activePlayer, 200);
					chooseDirection(activePlayer, 200);
					resetPlayer(activePlayer);
					if (getPlayerSlot(controlledPlayer) == 0) {
						moveDelays[activePlayer] = 0;
						attackDelays[activePlayer] = 0;
						accelX[activePlayer] = 0;
						accelY[activePlayer] = 0;
					}
				}
			}
		}
	}

	public void startPlayer(int id) {
		resetPlayer(id);

		checked[id] = true;
		chooseDirection(id, 200);
		resetPlayer(id);
	}

	public void spawnRandom(int elapsedTime) {
		int chance;

		// Keeps the division below from seeing a zero-length frame.
		if (elapsedTime == 0)
			elapsedTime = 1;

		// The odds scale with frame length so the rate per second stays about 1 in 50 per slot.
		// With 50 ms frames that is 1 in 1000 per frame.
		chance = 50000 / elapsedTime;
		for (int slot = 0; slot < 4; slot++) {

			if (hasGoalSignal[slot] || randomInt(chance) != 0)
				continue;

			// pick positions until one is clear of every player
			int passItem = 0;
			// Positions fall in x 24..167 and y 72..335. A candidate is rejected when any of the
			// six players is closer than RG1 / 6 = 24.
			while (passItem == 0) {
				passItem = 1;
				attackTargets[slot] = 24 + randomInt(RG1);
				ballTrailY[slot] = 72 + randomInt(264);
				hasGoalSignal[slot] = true;
				for (int otherItem = 0; otherItem < 6 && passItem != 0; otherItem++) {
					if (distance(getRawX(otherItem) - attackTargets[slot], getRawY(otherItem) - ballTrailY[slot]) < (RG1 / 6))
						passItem = 0;
				}
			}
		}
	}

	public int findSentOffPlayer() {
		// Setting slot to 6 ends the loop, so the lowest matching slot is returned, or -1 when
		// there is none.
		int sentOffPlayer = -1;
		for (int slot = 0; slot < 6; slot++)
			if (!isAlive(slot) && drawn[slot]) {
				sentOffPlayer = slot;
				slot = 6;
			}
		return sentOffPlayer;
	}

	public void decreaseCooldowns(int elapsedTime) {
		for (int item = 0; item < 2; item++) {
			if (cooldowns2[item] > 0) {
				cooldowns2[item] -= elapsedTime;
				if (cooldowns2[item] < 0)
					cooldowns2[item] = 0;
			}
		}
	}

	public void updateMatch(int elapsedTime) {

		int item;


		decreaseCooldowns(elapsedTime);
		deathTimer = decayToZero(deathTimer, elapsedTime);
		if (eventType != 0) {
			clockAccumulator = (clockAccumulator + elapsedTime) % 4000;
		}

		if (done) {
			selectPlayer(false);
		}
		if (aiMode != 6 && findSentOffPlayer() != -1) {
			selectKicker(findSentOffPlayer());
			setMatchState(6);
		}
		if (!(eventType != 0) && aiMode == 0) {
			spawnRandom(elapsedTime);
			secondAccumulator += elapsedTime;
			// Each full second takes one from minuteCounter. Nothing is taken once both counters
			// are zero, so the clock stops at 0:00.
			while (secondAccumulator >= 1000) {
				if (halfCounter > 0 || minuteCounter > 0) {
					minuteCounter--;
					delay = 0;
				}

				secondAccumulator -= 1000;
			}

			// Borrows 60 from halfCounter when minuteCounter goes negative, so 1 and 0 become 0
			// and 59 after one second.
			while (minuteCounter < 0) {
				if (halfCounter > 0) {
					halfCounter--;
					delay = 0;
				}

				minuteCounter += 60;
			}

			if (minuteCounter == 0 && halfCounter == 0) {
				Sound.playWhistle();

				if (firstTurn == 0) {
					setMatchState(4);

				}
				else {
					if (lapCounts[0] > lapCounts[1]) {
						allowMerge = true;
						allowSplit = false;

					}
					else if (lapCounts[0] < lapCounts[1]) {
						allowMerge = false;
						allowSplit = true;

					}

					// Equal lapCounts leave both flags at their earlier values. The lineup below
					// is built only when the flags are still equal.
					if (allowMerge != allowSplit) {
						setMatchState(5);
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
						for (idx = 0; idx < 3; idx++) {
							if (isAlive(idx))
								aHpTotal += health[idx];
							if (isAlive(6 - 3 + idx))
								bHpTotal += health[6 - 3 + idx];

						}
						// The total is divided by 3 whatever the number of alive players, then
						// floored at 1. Every alive player of that team gets this same health.
						aHpAvg = aHpTotal / (6 - 3);
						bHpAvg = bHpTotal / (6 - 3);
						if (aHpAvg < 1) {
							aHpAvg = 1;
						}
						if (bHpAvg < 1)
							bHpAvg = 1;
						lineupCount = 0;
						// Pairs alive slots of team 0 (0..2) with alive slots of team 1 (3..5) in
						// order, and lineupCount counts only complete pairs. With 0 and 2 alive
						// against 3, 4 and 5, the pairs are (0,3) and (2,4). Slot 5 is still
						// written at leaderIndices[4], and lineupCount ends at 4.
						loop2: for (idx = 0; idx < 3; idx++) {
							while (aSlot < 3 && !isAlive(aSlot))
								aSlot++;
							if (aSlot < 3) {
								leaderIndices[currentSlots] = aSlot;
								health[aSlot] = aHpAvg;
								currentSlots++;
							}
							while (bSlot < 6 && !isAlive(bSlot))
								bSlot++;
							if (bSlot < 6) {
								leaderIndices[currentSlots] = bSlot;
								health[bSlot] = bHpAvg;
								currentSlots++;
							}
							if (aSlot >= 3 || bSlot >= 6) {
								break loop2;
							}
							lineupCount += 2;
							aSlot++;
							bSlot++;
						}

						setMatchState(1);
					}
				}
			}
		}

		if (aiMode == 6)
			updatePenalty(elapsedTime);

		// Clamped at 20 s so the sum cannot overflow. The 4 s check below only needs the early
		// range.
		if (elapsedTotal < 20 * 1000) {
			elapsedTotal += elapsedTime;
			if (elapsedTotal > 20 * 1000) {
				elapsedTotal = 20 * 1000;

			}
		}
		// Cleared before updateMotion so that only players moved this frame keep the flag.
		// moveTimes below resets for all the others.
		for (item = 0; item < 6; item++)
			movingFlags[item] = false;
		if (aiMode != 2)
			updateMotion(elapsedTime);
		if (aiMode != 3 && aiMode != 2) {
			if (!animating) {
				System.out.println("playerAI + playerUpdate");
				animating = true;
			}

			for (int unit = 0; unit < 6; unit++) {
				if (!isAlive(unit))
					continue;
				if (activePlayer == unit && !isInputBlocked()) {
					chooseDirection(unit, elapsedTime);
				}
				else {
					if (cooldowns3[unit] == 0 && cooldown[unit] == 0 && isAlive(unit)) {
						if (animFrames[unit] == 0) {
							chooseDirection(unit, elapsedTime);
							updateUnit(unit, elapsedTime);

							if (getPlayerSlot(unit) != 0) {
								cooldowns3[unit] = randomInt(2 * speedSettings[getTeam(unit)]);
							}
						}
					}
				}
				if (aiMode != 3 && aiMode != 2)
					updateCar(unit, elapsedTime);
			}
		}

		for (item = 0; item < 6; item++) {
			cellX[item] = getPlayerX(item);
			carIds[item] = getPlayerY(item);
			if (movingFlags[item]) {
				moveTimes[item] += elapsedTime;
				// Capped at 10 s of continuous movement.
				if (moveTimes[item] > 1000 * 10) {
					moveTimes[item] = 1000 * 10;
				}
			}
			else
				moveTimes[item] = 0;
		}
		updateCamera(elapsedTime);
		updateFlags();
		if (aiMode == 1 && elapsedTotal > 4 * 1000) {
			setMatchState(2);
			beginPlay();
		}
	}

	public void handleTackles(int elapsedTime) {
		if (eventType != 0)
			return;
		for (int victim = 0; victim < 6; victim++) {
			if (finished && controlledPlayer == victim)
				continue;
			if (!isAlive(victim))
				continue;
			if (cooldown[victim] != 0)
				continue;
			if (canSelect(victim)) {

				if (getPlayerSlot(victim) == 0) {
					// Slot 0 players get a 4 s bump and block timer, while others get a 2 s bump
					// only.
					bumpTimers[victim] = 4 * 1000;
					blockTimer[victim] = 4 * 1000;
				}
				else {
					bumpTimers[victim] = 2 * 1000;
				}

				idleTicks = 0;

				controlledPlayer = victim;

				finished = true;
				cooldownTimer = 0;
				cooldownTicks = 0;
				if (controlledPlayer == activePlayer && !menuReady) {
					startPlayer(activePlayer);
					if (getPlayerSlot(activePlayer) == 0) {
						moveDelays[activePlayer] = 0;
						attackDelays[activePlayer] = 0;
					}
				}
				if (getPlayerSlot(victim) == 0) {
					cooldownTicks = 0;
				}
				continue;
			}

			if (isReachable(victim)) {
				int diffPow;

				int oldMoveX = this.kickDirX;
				int oldMoveY = horizontalWait;

				int moveAbsX = abs(this.kickDirX), moveAbsY = abs(horizontalWait);

				int angle = randomInt(5) - 2;
				// Each contact drains 400 from cooldownTicks, floored at 0. The damage below
				// applies only if the value was above 800 before the drain.
				diffPow = cooldownTicks - 400;
				if (diffPow < 0)
					diffPow = 0;
				cooldownTicks = diffPow;
				// Both components are halved, and the smaller one is then skewed by angle (-2..2)
				// times half the larger.
				if (moveAbsX > moveAbsY) {
					this.kickDirX /= 2;
					horizontalWait /= 2;
					horizontalWait += (angle * this.kickDirX / 2);
				}
				else {
					this.kickDirX /= 2;
					horizontalWait /= 2;
					this.kickDirX += (angle * horizontalWait / 2);
				}

				if (angle != 0)
					kickX2 = lastPassX = 0;

				if (cooldownTicks > 400) {
					damagePlayer(victim, 10);

				}
			}
		}
	}

	public void updateFlags() {
		for (int team = 0; team < 2; team++) {
			if (finished) {
				// The team in control gets level 2 while the ball is above y 288 for team 0 or
				// below y 120 for team 1. Every other case gets 1. Values stay unchanged while
				// finished is false.
				if (getTeam(controlledPlayer) == team && ((getBallCenterY() < 288 && team == 0) || (getBallCenterY() > 120 && team == 1))) {
					animFrames2[team] = 2;
				}
				else {
					animFrames2[team] = 1;
				}
			}
		}
	}

	public void updatePenalty(int elapsedTime) {
		// Positions use fixed point with 7 fraction bits, so 128 units make one pixel.
		int offset = ((getFrameWidth(10) / 2 + getFrameWidth(11) - viewWidth) / 2) << 7;

		if (hitDelay != 0 && kickX + offset > carXs[focusCar]) {
			hitDelay -= elapsedTime;
			if (hitDelay < 0)
				hitDelay = 0;
		}
		else {
			// Advances 24 pixels per 600 ms. A 50 ms frame adds (24 * 50 << 7) / 600 = 256, which
			// is 2 pixels.
			kickX += ((24 * elapsedTime) << 7) / 600;
			if (hitDelay == 0 && kickX + offset >= carXs[focusCar]) {

				carXs[focusCar] = kickX + offset;
				carYs[focusCar] = cameraOffset - 7 * ((getFrameHeight(10) / 10) << 7);
			}
		}
		// The run ends once kickX reaches pixel 192.
		if ((kickX >> 7) >= 192) {
			checkHalfTime();
		}
	}

	public void checkHalfTime() {
		int team = getTeam(focusCar);
		// Cleared first so that findSentOffPlayer moves on to the next waiting player.
		drawn[focusCar] = false;

		if (findSentOffPlayer() != -1) {
			selectKicker(findSentOffPlayer());
			setMatchState(6);

		}
		else if (allowMerge || allowSplit) {
			setMatchState(5);

		}
		else {
			setMatchState(3);
			startRound(0);

		}
		// Players still marked drawn count as remaining. numPlayersLeft covers slots 3..5 and
		// numComputersLeft covers slots 0..2. When one side has none left, state 5 is set last and
		// overrides the choice above.
		int numPlayersLeft = countActive(1);
		int numComputersLeft = countActive(0);
		for (int i = 0; i < 3; i++) {
			if (drawn[i])
				numComputersLeft += 1;
			if (drawn[i + 3])
				numPlayersLeft += 1;

		}

		if (numPlayersLeft == 0 || numComputersLeft == 0) {
			if (numPlayersLeft == 0 && numComputersLeft > 0) {
				allowMerge = true;
				allowSplit = false;

			}
			else if (numPlayersLeft > 0 && numComputersLeft == 0) {
				allowMerge = false;
				allowSplit = true;

			}

			setMatchState(5);
		}
	}

	/**
	 * Counts alive players in slots 1 and 2 of the given team; slot 0 is left out.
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

	public int chooseAction(int player) {
		int level = animFrames2[getTeam(player)];
		int action = 0;
		int opponents = countOpponents(getTeam(player));
		int rank = 0;

		// rank counts alive teammates in the outfield slots below this one. Slots 0 and 1 of a
		// team always get rank 0.
		for (int i = 1; i < player % 3; i++) {
			if (isAlive(i + getTeam(player) * 3))
				rank++;

		}

		// A slot 0 player gets a non-zero action only when no outfield teammate is alive.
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
					if (randomInt(2) == 0) {
						action = 6;
					}
					else {
						action = 4;
					}
					break;
				case 1:
					if (randomInt(2) == 0) {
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

}
