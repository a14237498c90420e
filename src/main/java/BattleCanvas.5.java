import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends BaseCanvas {
	private int aiMode;
	private int scrollSpeed;
	private int rowGap;
	private int difficulty;
	private int nextPlayer;
	private int[] laneIndices;
	private int[] leadUnits;
	private int lineupCount;
	private boolean allowMerge;
	private boolean allowSplit;
	private boolean hasBonus2 = false;
	private short[] frameData = null;
	private boolean hasBonus;
	private short[] frameData2 = null;
	private short[] altSpriteMap = null;
	private short[] frameData1 = null;
	private short[] highlightTable = null;
	private boolean animating = false;
	private GameApp app;
	private int viewHeight;
	private int viewWidth;
	private int busyTimer;
	private int screenState;
	private boolean isDisabled = false;
	private int exitCode = -1;
	private Image backgroundImage = null;
	private int[] checked;
	private Image background = null;
	private boolean initialized = false;
	private Image fontImage = null;
	private int phase;
	private boolean[] hasGoalSignal;
	private int[] attackTargets;
	private int[] ballTrailY;
	private boolean[] canTurnLeft;
	private boolean[] selected;
	private int controlledPlayer;
	private int[] spinRates;
	private int[] boostLevels;
	private int[] sideSpeeds;
	private int[] fallTimer;
	private int[] carIds;
	private int[] cooldowns3;
	private int[] carYs;
	private int[] hitTimers;
	private int[] alertTimer;
	private int[] animFrames2;
	private int[] maxHealth;
	private int[] health;
	private int[] animFrames;
	private int[] animTimers;
	private int[] cooldown;
	private int counter = 0;
	private int ballWidth;
	private int ballHeight;
	private int cursorX;
	private int attackMode;
	private int carDepth;
	private int[] alertCooldown;
	private int idleTime;
	private boolean finished;
	private boolean paused;
	private boolean[] alive;
	private boolean[] isAlerted;

	public void drawUnit(Graphics g, int unit)
	{
		int px = getPlayerX(unit) - getScrollX();
		int py = getPlayerY(unit) - getScrollY();
		int healthBarWidth = viewWidth / 3;
		// Health is scaled as a percentage of a third of the view width. With viewWidth 24 and
		// health 50, that is 50*8/100 = 4 pixels filled.
		int healthBar = (health[unit] * healthBarWidth) / 100;
		int healthBarX = px + (viewWidth - healthBarWidth) / 2;
		int healthBarY = py + viewHeight + 2;
		int spriteIndex = laneIndices[unit];
		
		// A unit on cooldown or not alive is drawn lying down. Lanes 4 and up use sprite 24, lower
		// lanes use 25, and the sprite is pushed down by a third of frame 14's height.
		if (cooldown[unit] <= 0 && isAlive(unit))
		{
			if (aiMode == 2)
			{
				///draw special unit sprites///
				int special = cooldowns3[unit];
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
					if (isAlerted[unit])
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
						for (int i = 0; i < lineupCount && !isLead; i++)
						{
							if (leadUnits[i] == unit)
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
							// Slot-dependent blink window. Slot 0 shows sprite 26 for counter
							// 1..599 and slot 2 for 401..799. From slot 6 on, the lower bound
							// reaches the upper one (1200 vs 1200), so those slots always show 27.
							if (counter > getPlayerSlot(unit) * 200 && counter < getPlayerSlot(unit) * 100 + 600)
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
			else if ((attackMode == 1 && isHome(unit)) || (attackMode == 2 && isAway(unit)) || (aiMode == 5 && ((isHome(unit) && allowMerge) || (!isHome(unit) && allowSplit))))
			{
				if (counter > getPlayerSlot(unit) * 200 && counter < getPlayerSlot(unit) * 100 + 600)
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
				// Lane indices form rows of eight. Adding 16 or 8 picks the same lane's animation
				// or timed variant further down the sprite map.
				if (animFrames[unit] > 0)
				{
					spriteIndex += 16;
				}
				else if (animTimers[unit] >= 250)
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
		// altSpriteMap holds two shorts per sprite, an x and y draw offset, unlike the four-short
		// frame maps.
		int spriteX = px + altSpriteMap[spriteIndex * 2];
		int spriteY = py + altSpriteMap[spriteIndex * 2 + 1];
		
		if (aiMode == 2)
		{
			// The sprite is lifted by sideSpeeds/128 pixels, so 640 raises it 5 pixels.
			spriteY -= (sideSpeeds[unit] >> 7);
		}
		
		if ((spriteIndex == 24) || (spriteIndex == 25))
		{
			spriteY += (viewHeight / 8);
		}
		
		// The sprite index selects the team-colour rectangles. getLabelX picks the atlas frame
		// that is drawn over them.
		drawSegmentedBar(g, background, frameData1, spriteIndex, getLabelX(spriteIndex), spriteX, spriteY, unit);

		if (aiMode == 2 && hitTimers[unit] > 0)
		{
			px = getPlayerX(unit) - getScrollX() + (viewWidth - getFrameWidth(9));
			py = getPlayerY(unit) - getScrollY() + (viewHeight - getFrameHeight(9));
			setFieldClip(g);
			drawSpriteAt(g, background, frameData1, 9, px, py);
		}
		
		if ((cooldown[unit] == 0) && isAlive(unit) && aiMode != 2)
		{
			if (spinRates[unit] > 0 || fallTimer[unit] > 0)
			{
				setFieldClip(g);
				int marker = 13;
				// A spinning unit with boost level 1 gets marker 13, and any other boost level
				// gets 71. A falling unit always gets 13.
				if (spinRates[unit] > 0)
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
				px = getPlayerX(unit) - getScrollX() + (viewWidth - getFrameWidth(marker)) / 2;
				py = getPlayerY(unit) - getScrollY() - getFrameHeight(marker);
				drawSpriteAt(g, background, frameData1, marker, px, py);
			}
		}
		
		///draw health bar///
		setFieldClip(g);
		if (isAlive(unit))
		{
			// A living unit always shows at least one coloured pixel, even when the integer
			// division rounds its bar down to zero.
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

	private void drawSpriteAt(Graphics g, Image image, short[] map, int index, int drawX, int drawY)
	{
		int base = index * 4;
		int width = map[base + 2];
		int height = map[base + 3];
		drawSpriteClipped(g, image, map, index, drawX, drawY, width, height);
	}

	/**
	 * Each frame takes four shorts in the map: originX, originY, width and height inside the atlas
	 * image. Clipping to the target box and drawing the whole atlas shifted by the origin makes
	 * only that frame land at drawX, drawY.
	 */
	private void drawSpriteClipped(Graphics g, Image image, short[] map, int index, int drawX, int drawY, int clipWidth, int clipHeight)
	{
		if (!overlapsScreen(drawX, drawY, clipWidth, clipHeight))
		{
			return;
		}

		int base = index * 4;
		int originX = map[base];
		int originY = map[base + 1];
		// clipRect intersects with the current clip rather than replacing it, so every caller
		// resets the clip with setFieldClip before each sprite; skipping that reset would shrink
		// later draws to the previous sprite's box.
		g.clipRect(drawX, drawY, clipWidth, clipHeight);
		g.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
	}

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

	private void drawSpriteRegion(Graphics g, Image image, short[] map, int index, int clipLeft, int clipTop, int offsetX, int offsetY, int clipWidth, int clipHeight)
	{
		int base = index * 4;
		int originX = map[base];
		int originY = map[base + 1];
		g.clipRect(clipLeft, clipTop, clipWidth, clipHeight);
		g.drawImage(image, clipLeft - originX - offsetX, clipTop - originY - offsetY, Graphics.TOP | Graphics.LEFT);
	}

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
		return frameData1[index * 4 + 2];
	}

	private int getFrameHeight(int index)
	{
		return frameData1[index * 4 + 3];
	}
	
	private void drawSegmentedBar(Graphics g, Image image, short[] map, int segmentIndex, int spriteIndex, int drawX, int drawY, int unit)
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
			setTileColor(g, unit, 0);
		
		// Only indices below 100 have colour rectangles. Each table holds four shorts per index,
		// an x, y, width and height relative to the sprite's top-left corner.
		if (segmentIndex < 100)
		{
			g.fillRect(
				drawX + frameData[segmentIndex * 4],
				drawY + frameData[segmentIndex * 4 + 1],
				frameData[segmentIndex * 4 + 2],
				frameData[segmentIndex * 4 + 3]);

				setTileColor(g, unit, 1);
				g.fillRect(
				drawX + highlightTable[segmentIndex * 4],
				drawY + highlightTable[segmentIndex * 4 + 1],
				highlightTable[segmentIndex * 4 + 2],
				highlightTable[segmentIndex * 4 + 3]);
				
				setPaletteColor(g, unit, 0);
				
				g.fillRect(
				drawX + frameData2[segmentIndex * 4],
				drawY + frameData2[segmentIndex * 4 + 1],
				frameData2[segmentIndex * 4 + 2],
				frameData2[segmentIndex * 4 + 3]);
		}

		g.drawImage(image, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawTargets(Graphics g)
	{
		for (int i = 0; i < 4; i++)
		{
			if (this.hasGoalSignal[i] )
			{
				// Frame 75 is a grid of six columns by two rows. Targets 0-1 use the top row and
				// 2-3 the bottom row.
				int barW = getFrameWidth(75) / 6;
				int barH = getFrameHeight(75) / 2;
				int targetX = attackTargets[ i ] - getScrollX();
				int targetY = ballTrailY[ i ] - getScrollY();
				if (!overlapsScreen(targetX, targetY, barW, barH))
				{
					continue;
				}
				// Animation column from the counter: counter 700 gives 4200/2000 = 2, the third
				// column.
				int anim = (counter * 6) / 2000;
				int rowOffset = (i < 2) ? 0 : 1;
				int bgX = targetX - (barW / 2);
				int bgY = targetY - (getFrameHeight(8) / 2);
				setFieldClip(g);
				drawSpriteOffset(g, background, frameData1, 8, bgX, bgY, anim * barW, 0, barW, getFrameHeight(8));
				int srcX = targetX - (barW / 2);
				int srcY = targetY - ((3 * barH) / 2);
				setFieldClip(g);
				drawSpriteOffset(g, background, frameData1, 75, srcX, srcY, anim * barW, rowOffset * barH, barW, barH);
			}
		}
	}

	public void drawPlayerMarker(Graphics g)
	{
		if( aiMode == 2 )
			return;
		
		int sprite = 0;
		int posX = 0;
		int posY = 0;
		int rimW = ballWidth;
		int rimH = ballHeight;
		int markerIndex = 0;
		int animOffset = 0;
		
		if( finished )
		{
			sprite = controlledPlayer;
			
			posX = (getPlayerX(sprite) - getScrollX()) - ballWidth / 2;
			posY = (getPlayerY(sprite) - getScrollY()) - ballHeight / 2;

			// After the game ends, the marker sits beside the controlled player at a fraction of
			// the view size chosen by its lane. Lanes outside 0-7 keep the player-centred
			// position.
			switch( laneIndices[sprite] )
			{
				case 0:
					posX += 4 * viewWidth / 7;
					posY += 2 * viewHeight / 6;
					break;
				case 1:
					posX += 6 * viewWidth / 8;
					posY += 2 * viewHeight / 4;
					break;
				case 2:
					posX += 5 * viewWidth / 6;
					posY += 4 * viewHeight / 5;
					break;
				case 3:
					posX += 2 * viewWidth / 3;
					posY += 7 * viewHeight / 8;
					break;
				case 4:
					posX += viewWidth / 2;
					posY += 7 * viewHeight / 8;
					break;
				case 5:
					posX += viewWidth / 5;
					posY += 7 * viewHeight / 8;
					break;
				case 6:
					posX += 1 * viewWidth / 6;
					posY += 4 * viewHeight / 5;
					break;
				case 7:
					posX += 2 * viewWidth / 8;
					posY += 2 * viewHeight / 4;
					break;
			}
		}
		else
		{
			// The marker rises with idle time, capped at one view height. With viewHeight 16 and
			// idleTime 35000, it rises 8 pixels.
			int animFrame = this.idleTime * viewHeight / 70000;
			if( animFrame > viewHeight )
				animFrame = viewHeight;
			
			animOffset = animFrame;
			posX = getBallX() - getScrollX();
			posY = getBallY() - getScrollY();
			// The marker frame switches at 20000 and 40000 of idle time. Frames 0-2 are the three
			// stages.
			if( idleTime > 40000)
			{
				markerIndex = 2;
			}
			else if( idleTime > 20000 )
			{
				markerIndex = 1;
			}
		}
		
		if (!overlapsScreen(posX, posY, rimH, rimW))
		{
			return;
		}
		
		int rimX = posX - (getFrameWidth(3) - ballWidth) / 2 + 2;
		int rimY = posY - (getFrameHeight(3) - ballHeight) / 2 + 2;
		setFieldClip(g);
		drawSpriteAt(g, background, frameData1, 3, rimX, rimY);

		int markerX = posX - (getFrameWidth(markerIndex) - ballWidth) / 2;
		int markerY = posY - (getFrameHeight(markerIndex) - ballHeight) / 2 - animOffset;
		setFieldClip(g);
		drawSpriteAt(g, background, frameData1, markerIndex, markerX, markerY);
	}
	
	public void drawFrame(Graphics g)
	{
		fillArea(g, 0, 48, 192, 384, 124, 132, 148);
	}
	
	///draw the two tile rows at the top of the field///
	public void drawGrid(Graphics g)
	{
		int sc = getScrollY() / 24;
		int start = getScrollX() / 24;
		int ya = getScrollY() - sc * 24;
		int xa = getScrollX() - start * 24;
		int sc2 = 2;
		int stop = start + (5 + 1);
		
		// Tiles are 24 pixels wide. Six columns cover the 128-pixel view unless the scroll
		// remainder exceeds 16 pixels; for example xa 20 leaves 124, so a seventh column is added.
		int sr = (stop - start) * 24 - xa;
		if( sr < 128)
		{
			stop++;
		}
		
		if (sc < sc2)
		{
			for (int r=sc;r<sc2;r++)
			{
				for (int c=start;c<stop;c++)
				{
					int yT = (r - sc) * 24 - ya;
					int xT = (c - start) * 24 - xa;
					
					int t = -1;

					g.setClip(xT, yT, 24, 24);

					// Row 0 repeats tiles 7-9 around a centre piece at columns 3-4. Row 1 repeats
					// 10-12 but leaves columns 3 and 4 as plain fills.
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
						// Tile numbers start at frame 77 of frameData1.
						drawSpriteAt(g, background, frameData1, t + 77, xT, yT);
					}
					else
					{
						g.setColor(124, 132, 148);
						g.fillRect(xT, yT, 24, 24);
						g.setColor(0, 0, 0);
						g.fillRect(xT, yT, 24, 12);
						// Column 3 of row 1 gets a stepped edge of six 2-pixel strips, shrinking
						// from 12 to 2 pixels wide.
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

	public void setTileColor(Graphics g, int unit, int mode)
	{
		int pal;
		if( getTeam(unit) == 0 )
			pal = difficulty;
		else
			pal = nextPlayer;
		
		if( mode == 0 )
		{
			// Palettes outside 0-7 leave the current colour unchanged.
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
		
	public void setPaletteColor(Graphics g, int unit, int mode)
	{
		int pal;
		int hue = mode * 40;
		int s = unit;
			
		// Units 3 and up belong to the second side and are re-indexed from 0. With s 1 and
		// nextPlayer 2, (3*9)%5 = 2 gives the yellow variant.
		if( s >= 3 )
		{
			s -= 3;
			pal = ((s+nextPlayer) * 9) % 5;
		}
		else
		{
			pal = ((s+difficulty) * 9) % 5;
		}

		
		// A negative sum gives a negative remainder in Java, which matches no case and leaves the
		// colour unchanged.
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
	 * Takes world coordinates and clips them to the 128-wide view and carDepth height. Rectangles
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
		if (ny1 > carDepth)
		{
			ny1 = carDepth;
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
	
	public void drawTile(Graphics g, int x, int y,int t)
	{
		t += 77;
		int nx0 = x * 24;
		int ny0 = y * 24;
		nx0 -= getScrollX();
		ny0 -= getScrollY();
		setFieldClip(g);
		drawSpriteClipped(g, background, frameData1, t, nx0, ny0, 24, 24);
	}
	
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

	public void drawOverlays(Graphics g)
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
	public void drawHud(Graphics g)
	{
		int sc = getScrollY() / 24;
		int start = getScrollX() / 24;
		int ya = getScrollY() - sc * 24;
		int xa = getScrollX() - start * 24;
		// Enough rows to cover carDepth, plus one more when the partial top row leaves a gap at
		// the bottom.
		int sc2 = sc + carDepth / 24 + 1;
		int stop = start + (5 + 1);
		int sr = (sc2 - sc) * 24 - ya;
		if( sr < carDepth)
		{
			sc2++;
		}
		
		sr = (stop - start) * 24 - xa;
		if( sr < 128)
		{
			stop++;
		}

		// Only rows 13 and 14 get HUD tiles, whatever the scroll. Columns 3 and 4 stay open.
		if( sc < 13 )
			sc = 13;
		if( sc2 > 15 )
			sc2 = 15;
		
		if (sc < sc2)
		{
			for (int r=sc;r<sc2;r++)
			{
				for (int c=start;c<stop;c++)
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
		int sc = getScrollY() / 24;
		int start = getScrollX() / 24;
		int ya = getScrollY() - sc * 24;
		int xa = getScrollX() - start * 24;
		int sc2 = sc + carDepth / 24 + 1;
		int stop = start + (5 + 1);
		
		int sr = (sc2 - sc) * 24 - ya;
		if( sr < carDepth)
		{
			sc2++;
		}
		
		sr = (stop - start) * 24 - xa;
		if( sr < 128)
		{
			stop++;
		}

		// side pieces span two rows, so odd start rows are shifted up by one tile
		int shift = 0;
		if( sc % 2 == 1 )
			shift += 24;
		
		int w;
		int h;
		// Side pieces are drawn only when the view touches the left edge or column 8, the
		// 192-pixel right edge.
		if (start <= 0 || stop >= 8)
		{
			for (int r=sc;r<sc2+sc%2;r+=2)
			{
				if( r - sc % 2 > 13 )
					break;
				int yT = (r - sc) * 24 - ya - shift;
				h = 48;
				// The pair starting at row 12 is cut to one row so the pieces stop at row 13.
				if( r - sc % 2 == 12 )
				{
					h = 24;
				}
				
				if( start <= 0 )
				{
					w = getFrameWidth(72);
					setFieldClip(g);
					drawSpriteClipped(g, background, frameData1, 72, 0 - xa, yT, w, h);
				}
				if( stop >= 8)
				{
					w = getFrameWidth(73);
					setFieldClip(g);
					// This works out to 192 minus scrollX minus the frame width, so the piece's
					// right edge meets the field's right edge.
					drawSpriteClipped(g, background, frameData1, 73, (7 - start) * 24 - xa + 24 - getFrameWidth(73), yT, w, h);
				}
			}
		}
	}

	public void drawInfoPanel(Graphics g)
	{
		// The background is drawn only on the first call. Later calls repaint just the power bar
		// and panel.
		if (!initialized)
		{
			drawBackground(g);
			initialized = true;
		}
		
		paintPowerBar(g);
	
		if (phase == 0 && backgroundImage != null && fontImage != null)
		{
			// The font strip holds nine icon cells side by side.
			int cellW = fontImage.getWidth() / 9;
			int fh = fontImage.getHeight();
			int bgW = backgroundImage.getWidth();
			int bgH = backgroundImage.getHeight();
			int x1 = (32 - cellW / 2);
			int y1 = (127 - fh) / 2;
					
			useSmallFont(g);
			
			int nAi = 0;
			// nextPlayer 0-1, 2-4 and 5 up map to labels 55, 56 and 57.
			if( nextPlayer < 2 )
				nAi = 0;
			else if( nextPlayer < 5 )
				nAi = 1;
			else
				nAi = 2;
			
			setTopClip(g);
			drawOutlinedText(g, loadString(difficulty), x1, y1 - rowGap - 2, 0);
			drawIcon(g, x1, y1, difficulty);
			
			setTopClip(g);
			drawIcon(g, 96 - cellW / 2, y1, nextPlayer);
			setTopClip(g);
			// Right-aligned to the right edge of the icon drawn at 96.
			drawOutlinedText(g, loadString(nextPlayer), 96 + cellW / 2 - g.getFont().stringWidth(loadString(nextPlayer)), y1 + fh + 2, 0);
			setTopClip(g);
			drawOutlinedText(g, loadString(55 + nAi), 96 + cellW / 2 - g.getFont().stringWidth(loadString(55 + nAi)), y1 + fh + 2 + rowGap, 0);

			setTopClip(g);
			x1 = (128 - bgW) / 2;
			y1 = (127 - bgH) / 2;
			g.drawImage(backgroundImage, x1, y1, Graphics.TOP | Graphics.LEFT);
		}
	}

}
