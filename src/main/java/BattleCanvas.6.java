import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends BaseCanvas 
{
   private static final int BALL_MODE_ORDINARY = 0;
   private static final int BALL_MODE_PLAYER_FOCUS = 1;
   private static final int BALL_MODE_HAT_TRICK = 2;
   private static final int BALL_MODE_INTRO = 3;
   private static final int BALL_MODE_PLAYER_LEAD = 6;
   
   /**
    * Eight directions numbered clockwise from UP, so adding 2 mod DIR_MAX turns a quarter
    * clockwise and adding 6 turns a quarter counter-clockwise.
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
   
   private static final int MAX_VELOCITY = 192;
   private static final int ACCEL_MAX = 1400;
   private static final int SHOOT_CHARGE_MAX = 1200;

   private GameApp app;
   
   private boolean paused = false;
   private boolean menuOpen;
   private int screenState = -1;
   private int phase;
   
   private int[] yStarts;
   
   private int goalTimer;
   private int fieldSide;
   private boolean active = false;
   
   private short[] frameData2 = null;
   private short[] frameData = null;
   
   private int cameraX; // fixed point, 7 fractional bits
   private int cameraY; // fixed point, 7 fractional bits
   
   private int velocityX;
   private int velocityY;
   
   private int targetX;
   private int targetY;
  
   private int[] formationOrder;
   private boolean[] alive;
   
   /**
    * Same fixed point as the camera: 128 units per pixel.
    */
   private int ballXFine;
   private int ballYFine;
   
   private int attackMode;
   private int origNextXFine;
   private int origNextYFine;
   private int kickDirX;
   private int kickDirY;
   private int ballWidth;
   private int ballHeight;
   
   private int idleTime;
   private int hitDelay;
   
   private boolean finished;
   private int controlledPlayer; 
   private int boostTimer;
   private int controlMode;
   private int aiDelay; 
   private int aiPick;
   private int cooldownTimer;
   private int cooldownTicks;
   private int maxSpeed;
   
   private int kickX2;
   private int kickY;
   
   private int lapPhase;
   
   /**
    * Car positions use the same 7-bit fixed point.
    */
   private int[] carXs;
   private int[] carYs;
   private int[] health;
   private int[] maxHealth;
   private int[] sideSpeeds;
   private int[] boostLevels;
   private int[] spinRates;
   private int[] fallTimer;
   private int[] carIds;
   private int[] alertTimer;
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
   private int[] turnAccum;
   private int[] animTimers;

   private boolean hasGoalSignal[];
    
   private int viewWidth;
   private int viewHeight;
   
   private boolean isDisabled = false;
   private int clockAccumulator = 0;
   private int tickCounter = 0;
  
   private boolean drawn[];
   private int[] carStates;
   
   private boolean canTurnLeft[];
   private boolean isMovingLeft[];
   private boolean checked[];
   private boolean downBlocked[];
   private boolean aheadBlocked[];
   private boolean shootButton[];
   private boolean clearButton[];
   private boolean backBlocked[];
   
   private int cupBonus;
   private int[] lapCounts;

   private int halfCounter;
   private int minuteCounter;
   private int focusCar;
   
   private int[] aiModes;
   private boolean needsRepath[];
   
   private boolean done;
   private int idleTicks;
   private int carDepth;
   private int delay;
   
   private Image background = null;
   
   private int ballMode;
   private int ballModeTimer;
   
   private int[] attackTargets;
   private int[] menuCounts;
   private int[] pathX;
   private int[] fouledTimers;
  
  // orange backdrop with three vertical stripes of shrinking width
  public void paintBackdrop(Graphics graphics) 
  {
      prepareGraphics(graphics);
      graphics.setColor(243, 152, 24);
      graphics.fillRect(0, 0, 128, 127);
      for (int i = 0; i < 3; i++) 
      {
          // Stripe widths come out at 12, 8 and 4 pixels, with left edges at 4, 22 and 40.
          int width = (3 - i) * 128 / 10 / 3;
          int height = 123;
          int left = 10 + i * 128 / 8 - width / 2;
          graphics.setColor(249, 204 - 10 * i, 140 - 25 * i);
          graphics.fillRect(left, 2, width, height);
      }
  }
  
  private void clampCamera() 
  {
      if (getScrollX() < 0) cameraX = 0;
      // 8192 is 64 << 7. 64 is the 192-wide field minus the 128-wide view.
      if (getScrollX() > 64) cameraX = 8192;
      if (getScrollY() < 0) cameraY = 0;
      // Shift binds looser than minus: (384 - carDepth) << 7.
      if (getScrollY() > 384 - carDepth) cameraY = 384 - carDepth << 7;
  }
   
  private void updateCamera(int timeElapsed) 
  {
      int velocity = 3600;
      int accel = 80;
      int vx = 0, vy = 0;
      boolean noSmooth = false;
  
      if (ballMode == BALL_MODE_PLAYER_FOCUS || ballMode == BALL_MODE_HAT_TRICK) 
      {
          // The view is centred on the midpoint of the first two cars in formationOrder, then
          // raised by half the view height.
          vx = (carCenterX(formationOrder[0]) + carCenterX(formationOrder[1])) / 2;
          vy = (carCenterY(formationOrder[0]) + carCenterY(formationOrder[1])) / 2;
          vy -= viewHeight / 2;
      } 
      else if (ballMode == BALL_MODE_PLAYER_LEAD) 
      {
          vx = carCenterX(focusCar);
          vy = carCenterY(focusCar);
      } 
      else 
      {
          vx = getBallCenterX();
          vy = getBallCenterY();
          
          // slower camera while a home player holds the ball
          if (finished && isHome(controlledPlayer)) 
          {
              velocity /= 2; 
              accel = 30;
          } 
      }
  
      // These modes jump straight to the target with no easing.
      if (ballMode == BALL_MODE_INTRO || ballMode == BALL_MODE_PLAYER_LEAD || ballMode == BALL_MODE_HAT_TRICK) noSmooth = true;
      
      // Subtracting 64 centres the 128-pixel view on the point; vertically the offset is half of
      // carDepth.
      targetX = vx - 64;
      targetY = vy - carDepth / 2;
     
      if (noSmooth) 
      {  
          cameraX = targetX << 7;
          cameraY = targetY << 7;
      } 
      else 
      {
        // Speed changes by accel per 10 ms, e.g. 80 * 20 / 10 = 160 for a 20 ms frame. It is then
        // capped at the mode's velocity.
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
            // The * 24 / 24 cancels out. At velocity 3600 and 20 ms, the camera moves 3600 * 20 /
            // 192 = 375 fine units, just under 3 pixels. Overshooting the target snaps the camera
            // onto it.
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
      // Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
      return n >= 0 ? n : -n;
  }
  
  private boolean canSelect(int n) 
  {
      boolean found;
      boolean nearby = isCloseTo(n);
      boolean notCooldown = (aiPick != n || cooldownTimer == 0);
      
      found = nearby && notCooldown;
      // && binds tighter than ||, so energyCost is called only when cooldownTicks is non-zero and
      // the player's slot is 0.
      found = found && (cooldownTicks == 0 || (getPlayerSlot(n) == 0) && energyCost(4) > 0);
   
      return found;
  }
  
  private boolean isReachable(int n) 
  {
      boolean nearby = isCloseTo(n);
      boolean notCooldown = (aiPick != n || cooldownTimer == 0);
     
      return nearby && notCooldown;
  }
  
  /**
   * Measures from the ball's centre to a point halfway across the player and three quarters of the
   * way down. It is near within a quarter of the combined widths and a third of the combined
   * heights.
   */
  private boolean isCloseTo(int playerIdx) 
  {
      int deltaX, deltaY;
  
      deltaX = abs((getBallX() + ballWidth / 2) - (getPlayerX(playerIdx) + viewWidth / 2));
      deltaY = abs((getBallY() + ballHeight / 2) - (getPlayerY(playerIdx) + 3 * viewHeight / 4));
     
      return (deltaX < (viewWidth + ballWidth) / 4 && deltaY < (viewHeight + ballHeight) / 3);
  }
  
  private boolean handleBounds() 
  {
    boolean reset = false;
    boolean crossingLine = false;
 
    // ball between the goal posts
    if (getBallCenterX() > 72 && getBallCenterX() < 120)
    {
        if (getBallY() > 32 && getBallY() < 48)
        {
            if (getBallY() + ballHeight < 48)
            {
                // goal in the top net
                if (attackMode == 0 && ballMode == BALL_MODE_ORDINARY && (halfCounter > 0 || minuteCounter > 0))
                {
                    clockAccumulator = 0;
                    tickCounter = 2;
                    lapCounts[0]++;
                    
                    Sound.playGoal();
                    attackMode = 1;
                    delay = 0;
                    ballModeTimer = 0;
                         
                    queueEvent(68, -1);
                    cupBonus += 100;
                } 
                else 
                {
                    reset = true;
                }
            }
            else
            {
                // A ball straddling a goal line skips the wall bounce below, so it can pass into
                // the net.
                crossingLine = true;
            }
        }
        else if (getBallY() + ballHeight > 360 && getBallY() + ballHeight < 384)
        {    
            if (getBallY() > 360)
            {
                // goal in the bottom net
                if (attackMode == 0 && ballMode == BALL_MODE_ORDINARY && (halfCounter > 0 || minuteCounter > 0))
                {
                    clockAccumulator = 0;
                    tickCounter = 2;
                    lapCounts[1]++;
                    
                    Sound.playGoal();
                    attackMode = 2;
                    delay = 0;
                    ballModeTimer = 0;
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
        else if (attackMode != 0)
        {
            reset = true;
        }
    }
    else if (attackMode != 0) 
    {
        reset = true;
    }
    
    if (reset) 
    {
        idleTime = 0;
        hitDelay = 0;
        kickDirX = 0;
        kickDirY = 0;
        kickX2 = 0;
        kickY = 0;
        boostTimer = 0;
        reset = true;
    }
    
    // bounce off the walls
    if (attackMode == 0 && !crossingLine) 
    { 
        // Walls sit at x 12..180 and y 48..360. Positions are snapped back in fixed point (1536 is
        // 12 * 128, 6144 is 48 * 128) and the velocity and spin are mirrored.
        if (getBallX() < 12) 
        {
            reset = true;
            ballXFine = 1536;
            kickDirX = -kickDirX;
            kickX2 = -kickX2;
        }
        else if (getBallX() + ballWidth > 180) 
        {
            reset = true;
            // Shift binds looser than minus, so this is (180 - ballWidth) << 7.
            ballXFine = 180 - ballWidth << 7;
            kickDirX = -kickDirX;
            kickX2 = -kickX2;
        }    
        
        if (getBallY() < 48) 
        {     
            reset = true;
            ballYFine = 6144;
            kickDirY = -kickDirY;
            kickY = -kickY;
        } 
        else if (getBallY() > 360 - ballHeight) 
        {
            reset = true;    
            ballYFine = 360 - ballHeight << 7;
            kickDirY = -kickDirY;
            kickY = -kickY;
        }
        
        if (reset) 
        {
            Sound.playBounce();
        }
    }
    
    return reset;
  }
  
  // passes the ball towards where the given player will be shortly
  private void steerToward(int playerIdx) 
  {
      int diffX, diffY;
      int distX, distY;
      int speedToBall, ratio;
      speedToBall = relativeSpeed(playerIdx, controlledPlayer);
      
      // The aim leads the receiver by a fraction of its current speed, scaled by relativeSpeed.
      diffX = ((getPlayerX(playerIdx) + speedToBall * accelX[playerIdx] / 1024 / 5) - getPlayerX(controlledPlayer));
      diffY = ((getPlayerY(playerIdx) + speedToBall * accelY[playerIdx] / 1024 / 5) - getPlayerY(controlledPlayer));
      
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
            // The shorter axis is cut in steps of 64 until the longer/shorter ratio, scaled by
            // 1024, reaches that of the aim offset. The distY > 0 test both ends the loop and
            // keeps the division away from zero.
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
      
      // The sizes above were worked on magnitudes; the signs of the aim offset are put back here.
      if (diffX < 0) distX = -distX;
      if (diffY < 0) distY = -distY;
      
      applyImpulse(distX, distY, 0);
  }
  
  private void applyImpulse(int dx, int dy, int power) 
  {
      int dirX = 0;
      int dirY = 0;
      
      if (power > 0) 
      {
         int temp;
         int adjustedDir = directions[controlledPlayer];
         
         temp = adjustedDir;
         
         // the spin pushes sideways from the facing direction
         if (adjustedDir != UP && adjustedDir != DOWN) 
         {
            if (isHome(controlledPlayer)) 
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
            // For a straight up or down facing, the push goes towards the wider side: 96 is the
            // middle of the 192-wide field.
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
         
         // hitDelay feeds the rise-and-fall in updateMotion and is capped at 70000.
         hitDelay = power * 300 + energyCost(power * 700);
             
         if (hitDelay > 70000) hitDelay = 70000;
      }
      
      maxSpeed = distance(dx, dy);
      
      if (maxSpeed > 6 * dirXOffset(RIGHT)) 
      {
        maxSpeed = 6 * dirXOffset(RIGHT);
      }
      
      // At power 100 the spin is 16 times the direction offset; at power 50 it is 8 times.
      kickX2 = 16 * power * dirX / 100;
      kickY = 16 * power * dirY / 100;
      
      kickDirX = dx;
      kickDirY = dy;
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
  
    // A carrier who is no longer alive drops the ball.
    if (finished && !isAlive(controlledPlayer)) 
    {
        finished = false;
    }
    
    if (finished) 
    {
        controlMode = 0;
    }
    else 
    {
        controlMode = decayToZero(controlMode, timeElapsed);
    }
    updateBall();
  
    if (!finished) 
    {
        loop = true;
        nextXFine = ballXFine;
        nextYFine = ballYFine;
        
        idleTicks = 0;
        
        if (boostTimer > 0)
        { 
           // Both kicks in this class set aiDelay to the starting boostTimer, which is at least
           // 1500. So the side push builds up in proportion to the part of the flight elapsed, and
           // is clamped to plus or minus maxSpeed.
           kickDirX += kickX2 * timeElapsed / aiDelay;
           kickDirY += kickY * timeElapsed / aiDelay;
  
           if (kickDirX > maxSpeed)
           {
              kickDirX = maxSpeed;
           }
           if (kickDirX < -maxSpeed)
           {
              kickDirX = -maxSpeed;
           }
           
           if (kickDirY > maxSpeed)
           {
              kickDirY = maxSpeed;
           }
           if (kickDirY < -maxSpeed)
           {
              kickDirY = -maxSpeed;
           }
           
           nextXFine = ballXFine + getScaledPower() * timeElapsed * 24 / 24 / MAX_VELOCITY;
           nextYFine = ballYFine + getScaledMinPower() * timeElapsed * 24 / 24 / MAX_VELOCITY;
           
           boostTimer -= timeElapsed;
           
           if (boostTimer <= 0) 
           {
             boostTimer = 0;
             kickDirX = 0;
             kickDirY = 0;
           }
           
           // idleTime rises by hitDelay per second while hitDelay falls by 100 per ms, so idleTime
           // arcs up and back down. With hitDelay at the 70000 cap, the peak comes after 700 ms.
           // On landing, a fall faster than 10000 rebounds at a third of its speed; anything
           // slower comes to rest at 0.
           idleTime += hitDelay * timeElapsed / 1000;
           
           if (idleTime < 0) 
           {
              if (hitDelay < -10000) 
              {
                  hitDelay = -hitDelay / 3;
              }      
              idleTime = 0;
           }
                
           hitDelay -= timeElapsed * 100;
        } 
        else 
        {
            idleTime = 0;
            hitDelay = 0;
        }
        
        velX = kickDirX;
        velY = kickDirY;
        
        dx = (nextXFine >> 7) - getBallX();
        dy = (nextYFine >> 7) - getBallY();
        
        distX = (nextXFine >> 7) - getBallX();
        distY = (nextYFine >> 7) - getBallY();
        
        origDistX = distX;
        origDistY = distY;
        
        // step one pixel at a time along the longer axis so that wall hits are not skipped
        while (loop) 
        {
            // A frame with no movement (both distances 0) takes the else branch and ends after one
            // pass, so the loop always finishes.
            if (abs(origDistX) > abs(origDistY)) 
            {
                if (distX > 0) 
                {
                    ballXFine += 128;
                    distX--;
                
                    // Both axes advance together: each one-pixel step along the longer axis sets
                    // the other axis to a point between origNextYFine, where the last update
                    // ended, and the target. The divisor is never zero here, because a non-zero
                    // distX means origDistX is non-zero.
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
            
            // The walls and goal lines are checked at every pixel. A true result means a bounce or
            // a reset, and the rest of the step is dropped.
            if (handleBounds()) 
            {
                loop = false;
            }
            
           advancePhysics(timeElapsed);
          
           if (finished) 
           {
              loop = false;
           }
        }
    } 
    else 
    { 
        idleTime = 0;
        hitDelay = 0;
        
        // While held, the ball is centred on its carrier. carXs is already fine, so only the
        // centring offset is shifted.
        ballXFine = carXs[controlledPlayer] + ((viewWidth - ballWidth) / 2 << 7);
        ballYFine = carYs[controlledPlayer] + ((viewHeight - ballHeight) / 2 << 7);
         
        // release the ball
        if (aiModes[controlledPlayer] == 2) 
        {
            Sound.playShot();
         
            int closestOpp;
            int n, chargeRatio, pwr;
            int speedX, speedY;
        
            closestOpp = nearestOpponent(controlledPlayer);
            aiPick = controlledPlayer;
        
            finished = false;
        
            // A press released before 300 ms of charge counts as a pass, but only if
            // nearestOpponent finds someone (not -1).
            if (idleTicks < SHOOT_CHARGE_MAX / 4 && closestOpp != -1) 
            {
               // short press: pass to the nearest team mate
               idleTicks = SHOOT_CHARGE_MAX;
         
               // A pass forces a full charge: idleTicks 1200 gives boostTimer 3000 and
               // cooldownTimer 2400000 / 3000 = 800.
               boostTimer = 1500 + 1500 * idleTicks / SHOOT_CHARGE_MAX;
               aiDelay = boostTimer;
               // The kicker cannot take the ball back until cooldownTimer expires, and longer
               // flights lock out for less time: 1500 gives 1600 ms, 3000 gives 800 ms.
               cooldownTimer = 2400000 / boostTimer;
             
               controlMode = aiDelay; 
         
               steerToward(closestOpp);
              
               animFrames[controlledPlayer] = 500; 
               cooldowns[controlledPlayer] = 0;
               cooldownTicks = 0;
            } 
            else 
            { 
               // charged shot in the facing direction
               speedX = 5 * (idleTicks / 2 + 600) * dirXOffset(directions[controlledPlayer]) / SHOOT_CHARGE_MAX; 
               speedY = 5 * (idleTicks / 2 + 600) * dirYOffset(directions[controlledPlayer]) / SHOOT_CHARGE_MAX; 
               n = idleTicks - SHOOT_CHARGE_MAX / 4;
         
               boostTimer = 1500 + 1500 * idleTicks / SHOOT_CHARGE_MAX;
               aiDelay = boostTimer;
               cooldownTimer = 2400000 / boostTimer;
               cooldownTicks = boostTimer / 2;
         
               if (n < 0) n = 0;
               
               // The first 300 ms of charge give no spin. After that the power grows as a square:
               // idleTicks 750 gives n 450, ratio 50 and pwr 25; idleTicks 1200 gives exactly 100.
               chargeRatio = 100 * n / 900;
               pwr = chargeRatio * chargeRatio / 100;
               
               if (pwr > 100) pwr = 100;
         
               applyImpulse(speedX, speedY, pwr);
              
               animFrames[controlledPlayer] = 500; 
               cooldowns[controlledPlayer] = 0;
            }      
        } 
       
        // charging while the button is held
        if (aiModes[controlledPlayer] == 1) 
        {
            if (idleTicks < SHOOT_CHARGE_MAX)  
            {
               if (fallTimer[controlledPlayer] > 0) 
               {
                   // The charge builds twice as fast while fallTimer runs, and is capped at
                   // SHOOT_CHARGE_MAX.
                   idleTicks += 2 * timeElapsed;
               } 
               else 
               {
                   idleTicks += timeElapsed;
               }
            }
            
            if (idleTicks > SHOOT_CHARGE_MAX) idleTicks = SHOOT_CHARGE_MAX; 
        }
    }
    
    if (cooldownTimer > 0)
    { 
      cooldownTimer -= timeElapsed;
      if (cooldownTimer <= 0) 
      {
        cooldownTimer = 0;
      }  
    }
   
    if (cooldownTicks > 0) 
    {
      cooldownTicks -= timeElapsed;
      if (cooldownTicks <= 0) 
      {
        cooldownTicks = 0;
      }  
    }
    
    // This frame's final position becomes the starting point for next frame's interpolation.
    origNextXFine = ballXFine;
    origNextYFine = ballYFine;
  }
  
  private void clampPosition(int playerIndex) {
    // A car stays within x 0..192 - viewWidth and y 48 - viewHeight / 2 .. 354 - viewHeight.
    // Shifts bind looser than the arithmetic.
    if (getPlayerX(playerIndex) < 0) {
        carXs[playerIndex] = 0;
    }
    
    if (getPlayerX(playerIndex) > 192 - viewWidth) {
        carXs[playerIndex] = 192 - viewWidth << 7;
    }
    if (getPlayerY(playerIndex) < 48 - viewHeight / 2) {
        carYs[playerIndex] = 48 - viewHeight / 2 << 7;
    } 
    if (getPlayerY(playerIndex) > 354 - viewHeight) {
        carYs[playerIndex] = 360 - viewHeight - 6 << 7;
    }
  }
  
  private void clampPathPosition(int n) {
    if (pathX[n] < 0) pathX[n] = 0;
    if ((pathX[n] >> 7) > 192 - viewWidth) pathX[n] = 192 - viewWidth << 7;
    if ((fouledTimers[n] >> 7) < 48 - viewHeight / 2) fouledTimers[n] = 48 - viewHeight / 2 << 7;
    if ((fouledTimers[n] >> 7) > 354 - viewHeight) fouledTimers[n] = 354 - viewHeight << 7;
  }
  
  private void chooseDirection(int n, int t) 
  {
      int dir = -1;
      // shootButton counts as left and up, clearButton as right and down, aheadBlocked as right
      // and up, backBlocked as left and down.
      boolean left = isMovingLeft[n] || shootButton[n] || backBlocked[n];
      boolean right = canTurnLeft[n] || aheadBlocked[n] || clearButton[n];
      boolean up = checked[n] || shootButton[n] || aheadBlocked[n];
      boolean down = downBlocked[n] || clearButton[n] || backBlocked[n];
     
      if (animFrames[n] == 0 && cooldown[n] == 0) 
      {          
          // Opposite inputs cancel out. The direction is left unchanged while a dash or cooldown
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
    // -1 means no input: the direction and target speeds stay as they are.
    if (dir != -1) 
    {
        moveDelays[n] = scaledShotPower(dir, n);
        attackDelays[n] = scaledPassPower(dir, n);
    }
    if (dir != -1) directions[n] = dir;
  }
  
  /**
   * Counts a timer down by the elapsed time and never goes below 0.
   */
  private int decayToZero(int value, int elapsed) 
  {
      int diff = value - elapsed;
      if (diff > 0) return diff;
      return 0;
  }
  
  private void updateCar(int playerIndex, int timeElapsed) 
  {
    int usePower1;
    int n;
    spinRates[playerIndex] = decayToZero(spinRates[playerIndex], timeElapsed);
    menuCounts[playerIndex] = decayToZero(menuCounts[playerIndex], timeElapsed);
    spinRates[playerIndex] = decayToZero(spinRates[playerIndex], timeElapsed);
    blockTimer[playerIndex] = decayToZero(blockTimer[playerIndex], timeElapsed);
    bumpTimers[playerIndex] = decayToZero(bumpTimers[playerIndex], timeElapsed);
    
    if (fallTimer[playerIndex] > 0) 
    {
      fallTimer[playerIndex] = decayToZero(fallTimer[playerIndex], timeElapsed);
      
      // When the fall ends, the target speeds are recomputed for the current direction.
      if (fallTimer[playerIndex] == 0) 
      {
         setDirection(playerIndex, directions[playerIndex]);
      }
    }
    
    // Only the player holding the ball keeps a button state.
    if (!finished || playerIndex != controlledPlayer) 
    {
        aiModes[playerIndex] = 0;    
    }
    
    // While cooldown runs, the car's target speed is 0. When it ends, blockTimer starts at 2000 ms
    // and players in a non-zero slot resume their lane speed.
    if (cooldown[playerIndex] > 0) 
    {
        cooldown[playerIndex] -= timeElapsed;
        if (cooldown[playerIndex] <= 0) 
        {
            cooldown[playerIndex] = 0;
            animFrames[playerIndex] = 0;
            blockTimer[playerIndex] = 2000;
        
            if (getPlayerSlot(playerIndex) != 0) 
            {
                moveDelays[playerIndex] = scaledShotPower(laneIndices[playerIndex], playerIndex);
                attackDelays[playerIndex] = scaledPassPower(laneIndices[playerIndex], playerIndex);
            }
        } 
        else 
        {
            moveDelays[playerIndex] = 0;
            attackDelays[playerIndex] = 0;
        }
    } 
    else
    {
        if (animFrames[playerIndex] > 0) 
        {
            animFrames[playerIndex] -= timeElapsed;
            if (animFrames[playerIndex] < 0) 
            { 
                if (getPlayerSlot(playerIndex) == 0) 
                {
                    clearFlags(playerIndex);
                    moveDelays[playerIndex] = 0;
                    attackDelays[playerIndex] = 0;
                } 
                else 
                {
                    clearFlags(playerIndex);
                    moveDelays[playerIndex] = scaledShotPower(laneIndices[playerIndex], playerIndex);
                    attackDelays[playerIndex] = scaledPassPower(laneIndices[playerIndex], playerIndex);
                }
                   
                animFrames[playerIndex] = 0;
            }
            // A dash's speed fades in a straight line with its remaining time: at 700 of 1400 ms
            // left, the car moves at half the dash target.
            accelX[playerIndex] = animFrames[playerIndex] * moveDelays[playerIndex] / ACCEL_MAX;
            accelY[playerIndex] = animFrames[playerIndex] * attackDelays[playerIndex] / ACCEL_MAX;
        }
    }
    
    // start a dash in the current direction
    if (cooldown[playerIndex] == 0 && animFrames[playerIndex] == 0 && needsRepath[playerIndex]) 
    {
      // A dash starts only in ordinary play with no goal pending. The sound plays only when the
      // car is on screen.
      if (ballMode == BALL_MODE_ORDINARY && attackMode == 0) 
      {
        if (overlapsScreen(getPlayerX(playerIndex) - getScrollX(), getPlayerY(playerIndex) - getScrollY(), viewWidth, viewHeight))
        {
            Sound.playDash();
        }
        
       animFrames[playerIndex] = ACCEL_MAX;
       cooldowns[playerIndex] = 40;
       
       // 4 * x / 2 makes the dash target twice the normal speed for the direction.
       moveDelays[playerIndex] = 4 * scaledShotPower(directions[playerIndex], playerIndex) / 2;
       attackDelays[playerIndex] = 4 * scaledPassPower(directions[playerIndex], playerIndex) / 2; 

       laneIndices[playerIndex] = directions[playerIndex];
       needsRepath[playerIndex] = false;
      }
    }
  
    // turn the drawn direction one step at a time towards the wanted one
    if (animFrames[playerIndex] == 0 && cooldown[playerIndex] == 0) 
    {                         
        // animTimers loops through 0..499 ms while the car is moving.
        if (accelX[playerIndex] != 0 || accelY[playerIndex] != 0) 
        {
           animTimers[playerIndex] += timeElapsed; 
           animTimers[playerIndex] = animTimers[playerIndex] % 500;
        }
        
        // The drawn direction turns the short way round the eight-step circle. With directions 1
        // and lane 7, the difference is -6, below -4, so the lane steps forward 7, 0, 1: two steps
        // instead of six.
        if (directions[playerIndex] - laneIndices[playerIndex] < 0) 
        {
           if (directions[playerIndex] - laneIndices[playerIndex] < -4) turnAccum[playerIndex] += timeElapsed;
           else turnAccum[playerIndex] -= timeElapsed;
        }
        else if (laneIndices[playerIndex] - directions[playerIndex] < 0)
        {
           if (laneIndices[playerIndex] - directions[playerIndex] < -4) turnAccum[playerIndex] -= timeElapsed;
           else turnAccum[playerIndex] += timeElapsed;
        }
        else
        {
           turnAccum[playerIndex] = 0;
        }

        // One turn step is taken per full 120 ms accumulated; the remainder carries over to the
        // next frame.
        usePower1 = turnAccum[playerIndex] / 120; 
        turnAccum[playerIndex] -= usePower1 * 120;
        
        n = 0;
        if (usePower1 != 0) n = usePower1 / abs(usePower1);
       
        for(; usePower1 != 0 && laneIndices[playerIndex] != directions[playerIndex]; usePower1 -= n) 
        {
            laneIndices[playerIndex] += n;
            laneIndices[playerIndex] = (laneIndices[playerIndex] + DIR_MAX) % DIR_MAX;
        }
    }
    
    int modify = timeElapsed; 
 
    if (accelX[playerIndex] < moveDelays[playerIndex]) 
    {
        int factor;
      
        // Speed changes twice as fast while the car is stopped or moving against the target than
        // while it speeds up in the target's own direction, and twice as fast again while
        // fallTimer runs. The clamp after each change stops it at the target instead of
        // overshooting.
        if (accelX[playerIndex] > 0) 
        {
            factor = modify;     
        } 
        else 
        {
            factor = modify * 2;
        }
        
        if (fallTimer[playerIndex] > 0) 
        {
            factor = 2 * factor;
        }
        
        accelX[playerIndex] += factor;
        if (accelX[playerIndex] > moveDelays[playerIndex]) accelX[playerIndex] = moveDelays[playerIndex];
    }
    if (accelX[playerIndex] > moveDelays[playerIndex]) 
    {
        int factor;
        if (accelX[playerIndex] < 0) 
        {
            factor = modify;        
        }
        else
        {
            factor = modify * 2;
        }
        if (fallTimer[playerIndex] > 0) 
        {
            factor = 2 * factor;     
        }
       
        accelX[playerIndex] -= factor;
        if (accelX[playerIndex] < moveDelays[playerIndex]) accelX[playerIndex] = moveDelays[playerIndex];
    }
    if (accelY[playerIndex] < attackDelays[playerIndex]) 
    {
        int factor;
        if (accelY[playerIndex] > 0)
        {
            factor = modify;  
        }
        else
        {
            factor = modify * 2;
        }

        if (fallTimer[playerIndex] > 0) 
        {
            factor = 2 * factor;     
        }
        accelY[playerIndex] += factor;
        if (accelY[playerIndex] > attackDelays[playerIndex]) accelY[playerIndex] = attackDelays[playerIndex];
    }
    if (accelY[playerIndex] > attackDelays[playerIndex])
    {
        int factor;
        if (accelY[playerIndex] < 0) 
        {
            factor = modify;
        }
        else
        {
            factor = modify * 2;
        }
        if (fallTimer[playerIndex] > 0) 
        {
            factor = 2 * factor;
        }     
        accelY[playerIndex] -= factor;
        if (accelY[playerIndex] < attackDelays[playerIndex]) accelY[playerIndex] = attackDelays[playerIndex];
    }
    
    carXs[playerIndex] += accelX[playerIndex] * timeElapsed * 24 / 24 / MAX_VELOCITY;
    carYs[playerIndex] += accelY[playerIndex] * timeElapsed * 24 / 24 / MAX_VELOCITY;
    
    // Position is clamped before collisions and tackles are resolved.
    clampPosition(playerIndex);
    resolvePlayerCollision(playerIndex);
    resolveTackles(playerIndex);
  }

}
