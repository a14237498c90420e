import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen. It steers AI units, resolves charged hits and knock-outs, runs the match clock and
 * draws the briefing, message and result screens. Unit positions and targets are fixed point with
 * 7 fraction bits.
 */
public class BattleCanvas extends BaseCanvas {
    private static final int MATCH_DURATION_MS = 20000;
    private StringTable textTable;
    private int frame = 0;
    private boolean animating = false;
    private boolean menuOpen;
    private int screenState = -1;
    private int gameMode;
    private boolean initialized = false;
    private int difficulty;
    private int[] sinTable;
    private boolean allowMerge;
    private boolean allowSplit;
    private int deathX;
    private int deathY;
    private int deathTimer;
    private int[] spawnTimers = new int[100];
    private int energy;
    private int count;
    private int scrollSpeed;
    private boolean active = false;
    private short[] frameData1 = null;
    private short[] altSpriteMap = null;
    private short[] frameData2 = null;
    private boolean hasBonus = false;
    private int gameState;
    private int selectTimer;
    private int elapsedMs;
    private int[] leaderIndices;
    private boolean[] alive;
    private boolean[] isAlerted;
    private int cameraOffset;
    private int ballXFine;
    private int ballYFine;
    private int attackMode;
    private int centerY;
    private int cursorX;
    private int frameCount;
    private int ballWidth;
    private boolean finished;
    private int controlledPlayer;
    private int lapPhase;
    private int[] carXs;
    private int[] carYs;
    private int[] sideSpeeds;
    private int[] carRows;
    private int[] hitTimers;
    private int[] cooldowns3;
    private int[] health;
    private int[] maxHealth;
    private int[] animFrames;
    private int[] cooldown;
    private int[] blockTimer;
    private int[] cooldowns;
    private int[] bumpTimers;
    private int[] accelX;
    private int[] accelY;
    private int[] moveDelays;
    private int[] attackDelays;
    private int[] laneIndices;
    private int[] directions;
    private boolean[] hasBall;
    private int[] ballX;
    private int[] ballY;
    private int[] ballVx;
    private int[] ballVy;
    private boolean[] drawn;
    private int viewWidth;
    private int viewHeight;
    private boolean isDisabled = false;
    private int[] attackTargets;
    private int[] ballTrailY;
    private boolean[] canTurnLeft;
    private boolean[] isMovingLeft;
    private boolean[] checked;
    private boolean[] downBlocked;
    private boolean[] backBlocked;
    private int score;
    private int bonus;
    private int base;
    private int cupBonus;
    private int[] lapCounts;
    private int firstTurn;
    private int halfCounter;
    private int minuteCounter;
    private int[] aiModes;
    private boolean[] needsRepath;
    private int idleTicks;
    private Image backgroundImage = null;
    private Image background = null;
    private Image[] icons;
    private int aiMode;
    private int elapsedTotal;
    private int[] alertTimer;
    private int[] animFrames2;
    private int[] sightRanges;
    private int[] pathX;
    private int[] fouledTimers;

    public void updateUnit(int unit, int speed) {
        // The team's alertTimer floors the speed. The divisions below need the result to be
        // non-zero.
        int moveSpeed = speed;
        if (moveSpeed < this.alertTimer[getTeam(unit)]) {
            moveSpeed = this.alertTimer[getTeam(unit)];
        }
        int frames = this.animFrames2[getTeam(unit)];
        countOpponents(getTeam(unit));
        int action = chooseAction(unit);
        int interval = 6000 / moveSpeed;
        // The bound shrinks as lapPhase and speed rise. lapPhase 2 and speed 100 give 20000 / 6 /
        // 100 = 33.
        boolean chanceA = randomInt(20000 / (this.lapPhase + 4) / moveSpeed) == 0;
        boolean chanceB = randomInt(interval) == 0;
        boolean chanceC = randomInt(2 * interval) == 0;
        // In aiMode 3 nothing is updated for the unit.
        if (this.aiMode != 3) {
            if (this.aiMode == 1) {
                int gap = getPlayerY(unit) - getPlayerY(this.leaderIndices[0]);
                // Only non-leaders within one view height of leader 0 follow it vertically. The
                // others are reset.
                if (abs(gap) < this.viewHeight && unit != this.leaderIndices[0] && unit != this.leaderIndices[1]) {
                    // gap is in screen units and is shifted by 7 to match the fixed-point carYs.
                    int ty = this.carYs[unit] + (gap << 7);
                    moveTo(unit, this.carXs[unit], ty);
                    updateDirection(unit, speed);
                } else {
                    resetPlayer(unit);
                    this.moveDelays[unit] = 0;
                    this.attackDelays[unit] = 0;
                }
            } else if (this.aiMode == 6) {
                // cameraOffset is fixed point, so >> 7 brings it to screen units before comparing.
                int gap = getPlayerY(unit) - (this.cameraOffset >> 7);
                if (abs(gap) < this.viewHeight) {
                    int ty = this.carYs[unit] + (gap << 7);
                    moveTo(unit, this.carXs[unit], ty);
                    updateDirection(unit, speed);
                } else {
                    resetPlayer(unit);
                    this.moveDelays[unit] = 0;
                    this.attackDelays[unit] = 0;
                }
            } else if (this.attackMode == 0 && this.aiMode != 4 && this.aiMode != 5) {
                if (action != 0) {
                    if (isAway(unit) && isSelected(unit)) {
                        int target = findClosestUnit(unit);
                        if (target != -1 && getPlayerSlot(target) != 0 && getTeam(target) == getTeam(unit) && chanceA && unitDistance(unit, target) < 96) {
                            this.idleTicks = 0;
                            this.aiModes[unit] = 2;
                        }
                        int homeX = 96;
                        int homeY = 384;
                        // Because this uses setPosition rather than moveTo, the path is refreshed
                        // only by setPosition's own range check.
                        setPosition(unit, homeX, homeY);
                        updateDirection(unit, speed);
                        // The mode goes 0, then 1, then 2. From 1 it advances only on the exact
                        // tick idleTicks equals 1200 with a clear path.
                        if (this.aiModes[unit] == 1 && this.elapsedTotal > 5000) {
                            if (this.idleTicks == 1200 && checkPath(unit, this.directions[unit], homeX, homeY)) {
                                this.aiModes[unit] = 2;
                            }
                        } else if (this.aiModes[unit] == 0 && this.elapsedTotal > 4000) {
                            int danger = getDangerScore(unit);
                            // getDangerScore is 0 to 128. Below 96 the mode always switches; below
                            // 120 it switches only on chanceB.
                            if (danger < 96 || (chanceB && danger < 120)) {
                                this.aiModes[unit] = 1;
                            }
                        }
                    } else if (isFrontmost(unit) && !isSelected(unit) && (!this.finished || this.bumpTimers[this.controlledPlayer] == 0 || getPlayerSlot(this.controlledPlayer) != 0)) {
                        int spacing = distanceToBall(unit);
                        int ballCenterX = getBallCenterX();
                        int ballCenterY = getBallCenterY();
                        if (spacing > 48) {
                            spacing = 48;
                        }
                        // Example: lapPhase 3, viewWidth 32 and spacing 48 give 3 * 32 * 48 / 24 /
                        // 2 / 6 = 16.
                        int offset = this.lapPhase * this.viewWidth * spacing / 24 / 2 / 6;
                        int tx;
                        int ty;
                        if (this.finished) {
                            if (offset > (2 * this.viewWidth) / 3) {
                                offset = (2 * this.viewWidth) / 3;
                            }
                            tx = ballCenterX + (dirXOffset(this.laneIndices[this.controlledPlayer]) * offset) / 1024;
                            ty = ballCenterY + (dirYOffset(this.laneIndices[this.controlledPlayer]) * offset) / 1024;
                        } else {
                            tx = ballCenterX + (getScaledPower() * offset) / 1024;
                            ty = ballCenterY + (getScaledMinPower() * offset) / 1024;
                        }
                        moveTo(unit, tx, ty);
                        updateDirection(unit, speed);
                    } else if (!isNearTarget(unit) && this.sightRanges[unit] <= 1200) {
                        int nearest = findNearestItem(unit);
                        // Items 0 and 1 are always chased. The rest are chased only while the unit
                        // is below max health.
                        if (nearest != -1 && (nearest < 2 || this.health[unit] < this.maxHealth[unit])) {
                            moveTo(unit, this.attackTargets[nearest], this.ballTrailY[nearest]);
                        }
                        updateDirection(unit, speed);
                    } else {
                        int bx = getButtonX(unit, action) + ((randomInt(5) - 2) * 24);
                        int dy;
                        if (action == 5 || action == 6 || action == 4) {
                            // For actions 4 to 6 the vertical jitter goes one way only, chosen by
                            // the unit's side.
                            if (isHome(unit)) {
                                dy = -randomInt(2);
                            } else {
                                dy = randomInt(2);
                            }
                        } else {
                            dy = randomInt(3) - 1;
                        }
                        moveTo(unit, bx, getButtonY(unit, action) + (dy * 24));
                    }
                } else if (isSelected(unit)) {
                    if (this.aiModes[unit] == 1) {
                        this.directions[unit] = 4;
                        if (this.idleTicks > 800) {
                            this.aiModes[unit] = 2;
                        }
                    } else {
                        int target = findClosestUnit(unit);
                        if (target != -1 && getTeam(target) == getTeam(unit) && unitDistance(unit, target) < 72 && randomInt(5) == 0) {
                            this.idleTicks = 0;
                            this.aiModes[unit] = 2;
                        } else {
                            boolean defendClose = randomInt((4 + this.lapPhase) * 100 / speed) == 0;
                            if ((this.blockTimer[unit] == 0 || defendClose) && this.aiModes[unit] == 0) {
                                this.aiModes[unit] = 1;
                            }
                        }
                    }
                    // Clearing the move flags keeps the selected unit from being steered by the AI
                    // this call.
                    clearFlags(unit);
                    this.moveDelays[unit] = 0;
                    this.attackDelays[unit] = 0;
                } else if (isInRange(unit) && !isSelected(unit)) {
                    int spacing = distanceToBall(unit);
                    int phase = this.lapPhase;
                    int ballCenterX = getBallCenterX();
                    int ballCenterY = getBallCenterY();
                    if (this.lapPhase < 6) {
                        phase = this.lapPhase + randomInt(6 - this.lapPhase + 1);
                    }
                    if (spacing > 48) {
                        spacing = 48;
                    }
                    int offset;
                    if (isAway(unit)) {
                        // Away units hang further back as phase rises. With spacing 48, phase 2
                        // gives 24, the same as a home unit's 48 / 2, and phase 6 gives 48.
                        offset = (2 + phase) * spacing / 8;
                    } else {
                        offset = spacing / 2;
                    }
                    int tx;
                    int ty;
                    if (this.finished) {
                        if (offset > (2 * this.viewWidth) / 3) {
                            offset = (2 * this.viewWidth) / 3;
                        }
                        tx = ballCenterX + (dirXOffset(this.laneIndices[this.controlledPlayer]) * offset) / 1024;
                        ty = ballCenterY + (dirYOffset(this.laneIndices[this.controlledPlayer]) * offset) / 1024;
                    } else {
                        tx = ballCenterX + (getScaledPower() * offset) / 1024;
                        ty = ballCenterY + (getScaledMinPower() * offset) / 1024;
                    }
                    if (checkPath(unit, this.directions[unit], tx, ty) && distanceToBall(unit) < 32 && (!this.finished || getTeam(this.controlledPlayer) != getTeam(unit))) {
                        this.needsRepath[unit] = true;
                    }
                    moveTo(unit, tx, ty);
                    updateDirection(unit, speed);
                } else {
                    int offsetX = getBallCenterX() - 96;
                    int dyAbs = abs(getBallCenterY() - getButtonY(unit, 0));
                    int limit = 16;
                    int baseX = getButtonX(unit, 0);
                    int baseY = getButtonY(unit, 0);
                    if (dyAbs != 0) {
                        // Example: a ball 60 units right of 96 and 30 units off vertically gives
                        // 24 * 60 / 30 / 3 = 16, the clamp limit. With dyAbs 0 the raw offset goes
                        // straight to the clamp.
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
                        clearFlags(unit);
                        this.moveDelays[unit] = 0;
                        this.attackDelays[unit] = 0;
                        // On arrival, home units face direction 0 and away units direction 4.
                        if (isHome(unit)) {
                            this.directions[unit] = 0;
                        } else {
                            this.directions[unit] = 4;
                        }
                    }
                }
            } else {
                resetPlayer(unit);
                this.moveDelays[unit] = 0;
                this.attackDelays[unit] = 0;
            }
        }
    }

    public boolean isInRange(int unit) {
        // The vertical difference counts 3/2, so the range is shorter vertically. A purely
        // vertical gap of 48 already reaches 72 and is out of range.
        if (distance(getButtonX(unit, 0) + (this.viewWidth / 2) - getBallCenterX(), (3 * (getButtonY(unit, 0) + (this.viewHeight / 2) - getBallCenterY())) / 2) < 72) {
            return true;
        }
        return false;
    }

    public int getDangerScore(int unit) {
        int maxDanger = 312;
        int dx = getCenterX(unit) - 96;
        int dy = getCenterY(unit) - 48;
        // Away units measure from (96, 360) instead of (96, 48).
        if (isAway(unit)) {
            dy = getCenterY(unit) - 360;
        }
        int dist = distance(dx, dy);
        if (dist > maxDanger) {
            dist = maxDanger;
        }
        // Distance is capped at 312 and mapped to 0..128, so 156 gives 64.
        return (128 * dist) / maxDanger;
    }

    // Sine of an angle in degrees, from a quarter-wave table
    public int sinLookup(int angle) {
        // Adding 720 keeps the remainder non-negative for angles down to -720. Index 90 is read at
        // both 90 and 270, so the table needs 91 entries. For example, 150 reads sinTable[30] and
        // 200 reads -sinTable[20].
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

    public boolean isSelected(int unit) {
        return this.finished && this.controlledPlayer == unit;
    }

    public boolean isFrontmost(int unit) {
        boolean frontmost = true;
        int first = 0;
        int ownValue = distanceToBall(unit);
        if (isAway(unit)) {
            first = 3;
        }
        // Only the unit's own block of three is scanned: 0 to 2, or 3 to 5 when away. Ties keep
        // the unit frontmost, and teammates with a non-zero cooldown are ignored.
        for (int other = first; other < first + 3 && frontmost; other++) {
            if (other != unit && isAlive(other) && distanceToBall(other) < ownValue && this.cooldown[other] == 0) {
                frontmost = false;
            }
        }
        return frontmost;
    }

    public boolean isNearTarget(int unit) {
        // Targets and positions are fixed point, so 768 is 6 units on each axis.
        int limit = 768;
        int dxAbs = abs(this.pathX[unit] - this.carXs[unit]);
        return abs(this.fouledTimers[unit] - this.carYs[unit]) < limit && dxAbs < limit;
    }

    public void updateDirection(int unit, int speed) {
        int moveSpeed = speed;
        if (moveSpeed < this.alertTimer[getTeam(unit)]) {
            moveSpeed = this.alertTimer[getTeam(unit)];
        }
        // 512 is a 4-unit dead zone. Inside it, no move flag is set on that axis.
        int limit = 512;
        int dxAbs = abs(this.pathX[unit] - this.carXs[unit]);
        int dyAbs = abs(this.fouledTimers[unit] - this.carYs[unit]);
        // The base is 12000 - 1000 * lapPhase below lapPhase 2 and 8000 - 1000 * lapPhase from 2
        // on. The bound therefore drops from 11000 at lapPhase 1 to 6000 at lapPhase 2, before
        // dividing by speed.
        int interval = this.lapPhase < 2 ? (12000 - (this.lapPhase * 1000)) / moveSpeed : (8000 - (this.lapPhase * 1000)) / moveSpeed;
        boolean chance = randomInt(interval) == 0;
        // Unit 0 takes its bound from the raw speed, ignoring the team floor.
        if (unit == 0) {
            chance = randomInt(4000 / speed) == 0;
        }
        clearFlags(unit);
        if (dxAbs > limit) {
            if (this.pathX[unit] < this.carXs[unit]) {
                this.isMovingLeft[unit] = true;
            } else if (this.pathX[unit] > this.carXs[unit]) {
                this.canTurnLeft[unit] = true;
            }
        }
        if (dyAbs > limit) {
            if (this.fouledTimers[unit] < this.carYs[unit]) {
                this.checked[unit] = true;
            } else if (this.fouledTimers[unit] > this.carYs[unit]) {
                this.downBlocked[unit] = true;
            }
        }
        boolean valid = false;
        int tries = 0;
        // There are at most three tries. Each blocked try turns the unit one step of eight, unless
        // it may push through an opponent, in which case it is marked for repath instead.
        while (!valid && tries < 3) {
            tries++;
            int near = findBlockingUnit(unit);
            if (near != -1 && unitDistance(unit, near) < 24) {
                if ((isAway(unit) || getPlayerSlot(unit) == 0) && (!isSelected(unit)) && this.animFrames[unit] == 0 && getTeam(near) != getTeam(unit) && chance) {
                    this.needsRepath[unit] = true;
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
        // The direction is applied only when at least one retry happened.
        if (tries > 1) {
            setDirection(unit, this.directions[unit]);
        }
    }

    public void moveTo(int unit, int x, int y) {
        setPosition(unit, x, y);
        updatePath(unit);
    }

    // Targets are stored in fixed point (<< 7)
    public void setPosition(int unit, int x, int y) {
        // Targets are shifted by half the view width and three quarters of the view height before
        // scaling. With viewWidth 32, x = 96 stores (96 - 16) << 7 = 10240.
        int i3 = x - (this.viewWidth / 2);
        int i4 = y - ((3 * this.viewHeight) / 4);
        this.pathX[unit] = i3 << 7;
        this.fouledTimers[unit] = i4 << 7;
        // The path is recomputed here only when getPlayerX exceeds 120 or getPlayerX plus
        // viewWidth is below 72. moveTo recomputes it either way.
        if (getPlayerX(unit) > 120 || getPlayerX(unit) + this.viewWidth < 72) {
            updatePath(unit);
        }
    }

    public void updateParticles(int dt) {
        for (int p = 0; p < 64; p++) {
            if (this.hasBall[p]) {
                this.ballX[p] += (dt * this.ballVx[p]) / 1000;
                this.ballY[p] += (dt * this.ballVy[p]) / 1000;
                // Velocities are per second, since dt is in ms and divided by 1000. Gravity adds
                // 2.5 per ms, and a slot is freed once falling faster than 2000. A spark launched
                // at -1500 is freed after 1400 ms.
                this.ballVy[p] += (5 * dt) / 2;
                if (this.ballVy[p] > 2000) {
                    this.hasBall[p] = false;
                }
            }
        }
    }

    public void onTimerPhase(int elapsed, int index) {
        int team = this.leaderIndices[index];
        this.deathTimer = decayToZero(this.deathTimer, elapsed);
        // The opponent is the neighbouring leader slot: index + 1 for a home unit and index - 1
        // otherwise, so that neighbour must exist.
        int opponent = isHome(team) ? this.leaderIndices[index + 1] : this.leaderIndices[index - 1];
        decreaseCooldowns(elapsed);
        updateParticles(elapsed);
        updateEffects(elapsed);
        if (this.gameState == 1) {
            resolveCombat(elapsed, team, opponent);
        } else if (this.gameState != 0 && this.gameState == 2) {
            updateDying(elapsed, team, opponent);
        }
    }

    public void resolveCombat(int dt, int attacker, int defender) {
        this.hitTimers[attacker] = decayToZero(this.hitTimers[attacker], dt);
        // cooldowns3 works as a phase timer. 0 is idle, 500 to 2000 is charging while alive[]
        // stays set, and below 500 is the wind-down. Reaching 2000 fires at the full 34.
        if (this.alive[attacker] && (this.cooldowns3[attacker] < 2000 && this.cooldowns3[attacker] >= 500)) {
            this.cooldowns3[attacker] += dt;
            if (this.cooldowns3[attacker] >= 2000) {
                this.cooldowns[attacker] = 34;
                this.cooldowns3[attacker] = 499;
                this.alive[attacker] = false;
            }
        } else if (this.alive[attacker] && this.cooldowns3[attacker] == 0) {
            this.cooldowns3[attacker] = 500;
        } else if (!this.alive[attacker] && this.cooldowns3[attacker] >= 500) {
            // Releasing a charge early scales power with the square of the time held past 500 ms,
            // from 6 up to 34 at 2000 ms. For example, 1250 ms gives 6 + 28 * 750 * 750 / 1500 /
            // 1500 = 13. Setting the timer to 499 starts the wind-down in which the hit lands.
            this.cooldowns[attacker] = 6 + ((28 * (this.cooldowns3[attacker] - 500) * (this.cooldowns3[attacker] - 500)) / 1500 / 1500);
            this.cooldowns3[attacker] = 499;
        } else {
            // The hit lands once, on the step where the wind-down timer crosses 250.
            if ((this.cooldowns3[attacker] >= 250 && this.cooldowns3[attacker] - dt < 250)) {
                int damage = this.cooldowns[attacker];
                // An alerted defender that is idle itself takes a flat 4, and no sparks are
                // spawned.
                if (this.isAlerted[defender] && this.cooldowns3[defender] == 0) {
                    damage = 4;
                } else {
                    spawnSparks(attacker, defender, damage);
                }
                if (this.health[defender] > 0 && this.health[attacker] > 0) {
                    // Only the two leaders lose health here.
                    if (defender == this.leaderIndices[0] || defender == this.leaderIndices[1]) {
                        this.health[defender] -= damage;
                    }
                    if (attacker == this.leaderIndices[0]) {
                        if (!isAlive(defender)) {
                            queueEvent(68, attacker);
                            this.base += 100;
                        } else if (damage > 12) {
                            queueEvent(67, attacker);
                            this.base += 10;
                        } else if (damage > 4) {
                            queueEvent(69, attacker);
                            this.base += 5;
                        }
                    }
                    SoundPlayer.playHitSound();
                }
                // A knocked-out defender is launched with a negative x push when home and a
                // positive one otherwise.
                if (this.health[defender] <= 0) {
                    this.health[defender] = 0;
                    this.accelY[defender] = 1500;
                    this.accelX[defender] = 1000;
                    if (isHome(defender)) {
                        this.accelX[defender] = -this.accelX[defender];
                    }
                }
            }
            this.cooldowns3[attacker] = decayToZero(this.cooldowns3[attacker], dt);
        }
        updateAlertState(dt, attacker, defender);
    }

    public void updateTimers(int elapsed) {
        if (this.elapsedMs < MATCH_DURATION_MS && this.gameState == 1) {
            // No time is counted while firstTurn is 1 and both counters are zero.
            if (this.firstTurn != 1 || this.halfCounter != 0 || this.minuteCounter != 0) {
                this.elapsedMs += elapsed;
            }
            // The outer check stops counting once the limit is reached, so the whistle plays once
            // until elapsedMs is lowered again.
            if (this.elapsedMs >= MATCH_DURATION_MS) {
                this.elapsedMs = MATCH_DURATION_MS;
                SoundPlayer.playWhistleSound();
            }
        }
        if (this.selectTimer < MATCH_DURATION_MS) {
            this.selectTimer += elapsed;
            if (this.selectTimer > MATCH_DURATION_MS) {
                this.selectTimer = MATCH_DURATION_MS;
            }
        }
        // Five seconds into state 2, a sent-off player, if any, becomes the kicker and the match
        // moves to state 6.
        if (this.gameState == 2 && this.selectTimer > 5000 && findSentOffPlayer() != -1) {
            selectKicker(findSentOffPlayer());
            setMatchState(6);
        }
        if (this.gameState == 1 && (this.elapsedMs == MATCH_DURATION_MS || !isAlive(this.leaderIndices[0]) || !isAlive(this.leaderIndices[1]))) {
            // In this first-turn case the clock is frozen, so the round can only end here by a
            // leader going down. Which leader survived picks allowMerge or allowSplit.
            if (this.halfCounter == 0 && this.minuteCounter == 0 && this.firstTurn == 1) {
                if (isAlive(this.leaderIndices[0])) {
                    this.allowMerge = true;
                    this.allowSplit = false;
                } else {
                    this.allowSplit = true;
                    this.allowMerge = false;
                }
            }
            if (!isAlive(this.leaderIndices[0])) {
                SoundPlayer.playDefeatSound();
            } else if (!isAlive(this.leaderIndices[1])) {
                SoundPlayer.playVictorySound();
            }
            this.active = false;
            this.gameState = 2;
            this.selectTimer = 0;
        }
    }

    public void updateAlertState(int dt, int unit, int other) {
        // The unit at leaderIndices[0] never gets automatic alert or charge decisions.
        if (unit != this.leaderIndices[0]) {
            // The rolls divide by dt, so a zero step is raised to 1.
            if (dt == 0) {
                dt = 1;
            }
            // The bounds shrink as dt grows, so longer frames roll more often per call. At
            // lapPhase 2 and dt 50 the fast roll's bound is (3000 - 800) / 50 = 44.
            boolean fastRoll = randomInt((3000 - (this.lapPhase * 400)) / dt) == 0;
            boolean slowRoll = randomInt(800 / dt) == 0;
            boolean midRoll = randomInt((1500 - (this.lapPhase * 100)) / dt) == 0;
            if ((this.cooldowns3[unit] == 0) && midRoll && (this.cooldowns3[other] - 500 > 500)) {
                this.isAlerted[unit] = true;
            } else if (this.isAlerted[unit] && this.cooldowns3[other] > 500 && this.cooldowns3[other] - 500 < 500 || !this.isAlerted[unit] || this.cooldowns3[other] == 0) {
                this.isAlerted[unit] = false;
                if (this.cooldowns3[unit] == 0 && fastRoll) {
                    if (randomInt(3) < 2) {
                        this.cooldowns3[unit] = 499;
                        this.cooldowns[unit] = 6;
                    } else {
                        this.alive[unit] = true;
                    }
                } else if (this.cooldowns3[unit] > 0 && this.cooldowns3[unit] - 500 > 1000 && slowRoll) {
                    this.alive[unit] = false;
                }
            }
        }
    }

    public void updateDying(int dt, int unit, int other) {
        this.hitTimers[unit] = decayToZero(this.hitTimers[unit], dt);
        this.cooldowns3[unit] = decayToZero(this.hitTimers[unit], dt);
        if (!isAlive(unit)) {
            // sideSpeeds acts as height. It rises while accelY is positive, and accelY drops by 3
            // per ms while above 0. Falling below 0 ends the motion.
            if (this.accelY[unit] > 0 || this.sideSpeeds[unit] > 0) {
                this.carXs[unit] += (dt * this.accelX[unit]) / 400;
                this.sideSpeeds[unit] += (dt * this.accelY[unit]) / 400;
                if (this.sideSpeeds[unit] > 0) {
                    this.accelY[unit] -= 3 * dt;
                }
            }
            if (this.sideSpeeds[unit] < 0) {
                this.accelX[unit] = 0;
                this.accelY[unit] = 0;
                this.sideSpeeds[unit] = 0;
                // The death marker is placed only when none is showing, and it lasts 8000 ms.
                if (this.deathTimer == 0) {
                    this.deathX = getPlayerX(unit) + (this.viewWidth / 2);
                    this.deathY = getPlayerY(unit) + ((10 * this.viewHeight) / 8);
                    this.deathTimer = 8000;
                }
            }
        }
    }

    public void spawnSparks(int attacker, int defender, int damage) {
        // Damage 34 gives the 10-spark maximum. Damage up to 10 is raised to the 3-spark minimum.
        int sparkCount = (10 * damage) / 34;
        int offsetX = 0;
        int offsetY = 0;
        if (sparkCount > 10) {
            sparkCount = 10;
        } else if (sparkCount < 3) {
            sparkCount = 3;
        }
        this.hitTimers[defender] = 300;
        // Each defender owns a block of the 64 particle slots starting at defender * 64 / 6: 0,
        // 10, 21, 32, 42, 53. With at most 10 sparks the blocks never overlap, and defender 5 ends
        // at slot 62.
        int start = defender * 8 * 8 / 6;
        int end = start + sparkCount;
        for (int p = start; p < end; p++) {
            this.ballX[p] = this.carXs[defender] + ((this.viewWidth / 2) << 7);
            this.ballY[p] = this.carYs[defender] + ((this.viewHeight / 6) << 7);
            this.ballVx[p] = (4 + damage) * (1500 + randomInt(1500)) / 30;
            if (getTeam(defender) == 0) {
                this.ballVx[p] = -this.ballVx[p];
            }
            this.ballVy[p] = -randomInt(2000) + 500;
            this.hasBall[p] = true;
        }
    }

    /**
     * Synchronized with the other synchronized methods on this canvas. States without a case draw
     * nothing.
     */
    public synchronized void paintScreen(Graphics graphics) {
        switch (this.screenState) {
            case 0:
                drawMenuScreen(graphics);
                break;
            case 1:
                drawGameScreen(graphics);
                break;
            case 5:
                drawBriefingScreen(graphics);
                break;
            case 6:
                drawSelectionScreen(graphics);
                break;
            case 7:
                drawResultScreen(graphics);
                break;
            case 8:
                drawMessageScreen(graphics);
                break;
            default:
                break;
        }
    }

    public String getText(int id) {
        return super.stringTable.getString(id);
    }

    public String loadString(int id) {
        // Every load is logged to standard output.
        System.out.println(new StringBuffer().append("Try to load stringResource ").append(id).toString());
        return GameMIDlet.getResourceString(id);
    }

    public void drawBriefingScreen(Graphics graphics) {
        int headerHeight = getHeaderHeight();
        if (!this.active) {
            int textHeight = 127 - headerHeight - 6 - 4;
            clearBackground(graphics);
            drawPanel(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            if (this.gameMode == 0) {
                addTextLine(loadString(19), 0);
            } else {
                addTextLine(loadString(26), 2);
                addTextLine(loadString(18), 0);
            }
        }
        setTopClip(graphics);
        if (this.gameMode == 0) {
            drawTitle(graphics, loadString(12));
        } else {
            drawTitle(graphics, loadString(11));
        }
        drawFooter(graphics);
    }

    public void drawMessageScreen(Graphics graphics) {
        int headerHeight = getHeaderHeight();
        if (!this.active) {
            int textHeight = 127 - headerHeight - 6 - 4;
            clearBackground(graphics);
            drawPanel(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            addTextLine(loadString(38), 2);
        }
        setTopClip(graphics);
        drawTitle(graphics, loadString(37));
        drawFooter(graphics);
    }

    public void drawResultScreen(Graphics graphics) {
        int headerHeight = getHeaderHeight();
        if (this.allowMerge) {
            drawTitle(graphics, loadString(14));
        } else {
            drawTitle(graphics, loadString(15));
        }
        setTopClip(graphics);
        if (!this.active) {
            int value = 0;
            int total = 0;
            clearBackground(graphics);
            drawPanel(graphics, 0, headerHeight + 4, 128, 127 - headerHeight - 6, false);
            addTextLine(new StringBuffer().append("").append(this.lapCounts[0]).append("-").append(this.lapCounts[1]).toString(), 2);
            for (int row = 0; row < 6; row++) {
                // Mode 1 hides rows 0 and 4. Mode 0 shows row 4 only with allowMerge, so row 4
                // never shows the previous row's value.
                if ((this.gameMode == 1 && row != 0 && row != 4) || (this.gameMode == 0 && (row != 4 || this.allowMerge))) {
                    switch (row) {
                        case 0:
                            value = this.score;
                            break;
                        case 1:
                            value = this.cupBonus;
                            break;
                        case 2:
                            value = this.bonus;
                            break;
                        case 3:
                            value = this.base;
                            break;
                        case 4:
                            if (this.allowMerge) {
                                value = 1000;
                                // 500 extra is added when countActive(1) returns 0.
                                if (countActive(1) == 0) {
                                    value += 500;
                                }
                            }
                            break;
                        case 5:
                            // The last row is the sum of the rows shown above it, and it is
                            // written back to score.
                            this.score = total;
                            value = total;
                            break;
                        default:
                            break;
                    }
                    if (row < 5) {
                        total += value;
                    }
                    addTextLine(new StringBuffer().append(loadString(row + 29)).append(": ").append(value).append(loadString(35)).toString(), 0);
                }
            }
            if (this.gameMode == 0 && this.hasBonus) {
                addTextLine(loadString(54), 3);
            }
            if (this.gameMode == 0 && this.allowSplit) {
                addTextLine(loadString(39), 2);
                addTextLine(loadString(16), 3);
            }
        }
        setTopClip(graphics);
        drawFooter(graphics);
    }

    public void drawFullScreenImage(Graphics g, Image img) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
        // origin.
        g.drawImage(img, 0, 0, 20);
    }

    public int getHeaderHeight() {
        return 21;
    }

    public void drawHeader(Graphics g, String text) {
        // 21 / 2 + 2 = 12. x = 64 centres the text across the 128-wide panel width.
        int y = (getHeaderHeight() / 2) + 2;
        int x = 64;
        useLargeFont(g);
        drawCenteredText(g, text, x, y, 0);
    }
}
