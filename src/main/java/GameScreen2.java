/*
 * Runs the game's front end as a state machine keyed by screenId: update() reads keys once per
 * tick and moves between screens, and render() draws whichever screen is current. Every screen
 * switch goes through changeScreen, which records the previous screen, resets selection and scroll
 * state, then calls onScreenChanged to set up that screen's scene. The screens share the inherited
 * physics array (mascot position and velocity in 16.16 fixed point), the scenery array of drifting
 * sky sprites and one textBuffer that every draw method overwrites. A non-negative lockNotice puts
 * a text overlay on top and replaces normal input with scroll-and-dismiss. init must run before
 * update or render, since it loads the language texts, sprite sheets and background and scales the
 * layout table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen ids handled here are 0 to 5, 20 to 28 and 30; id 29 is redirected to 4 in
 * onScreenChanged, and any id not listed in a switch draws only the blue fill and soft-key row.
 */
public class GameScreen2 extends Scene
{
		public byte menuIndex = 1;
		private StringBuffer textBuffer = new StringBuffer();
		/**
		 * Starts at -1, which matches no case in update or render, so until something sets a
		 * screen only the background fill and empty soft keys are drawn.
		 */
		public byte screenId = -1;
		/**
		 * Read by the default Back branch, by screen 23 after confirming, and by drawSoftKeyLabels
		 * to choose the right label on screens 21 and 22.
		 */
		private byte previousScreenId = 0;
		private static byte LINE_SPACING = 50;
		public static boolean langSelectPending = true;
		public static boolean langMenuEnabled = true;
		public static boolean paused = false;
		public static boolean exitRequested = false;
		/**
		 * Reference coordinates for a 1760 by 2080 layout; applyScreenScale divides them by a
		 * rounded integer ratio to the real screen, e.g. 10 for a 176 by 208 screen.
		 */
		private int baseWidth = 1760;
		private int baseHeight = 2080;
		private int baseSpacing = 200;
		private int baseOffset = 380;
		/**
		 * Divided by the vertical scale factor in applyScreenScale along with the other base
		 * values.
		 */
		private int[] baseOffsets =
		{
				1200, 300
		};
		/**
		 * Stops applyScreenScale from running twice, which would divide the layout table a second
		 * time.
		 */
		private boolean scaled = false;
		/*** start y, end y, x offset, item count, first label index ***/
		private int[][] screenLayouts =
		{
				{
						1200, 1700, 0, 5, 0
				},
				{
						1250, 1500, 0, 3, 5
				},
				{
						200, 350, 0, 1, 8
				},
				{
						200, 350, 0, 1, 9
				},
				{
						1200, 1700, 0, 5, 10
				},
				{
						1250, 1400, 0, 2, 15
				},
		};
		/**
		 * Label arrays are refilled by loadLanguage; menuLabels is indexed by a layout row's
		 * first-label column plus the item index, and entry 2 also serves as the high-score title.
		 */
		private StringBuffer[] menuLabels;
		private StringBuffer[] headerLabels;
		private StringBuffer[] statLabels;
		private StringBuffer aboutText;
		private StringBuffer[] lockNotices;
		/**
		 * -1 means no overlay; values 0 to lockNotices.length - 1 show that notice, and any value
		 * of 0 or more diverts update to the overlay's own input.
		 */
		private int lockNotice = -1;
		/**
		 * Index of the highlighted row, kept in 0 to count - 1 by the modulo arithmetic in update;
		 * screen 4 also uses it as the language id.
		 */
		private byte selectedOption = 0;
		private boolean firstRun = true;
		/**
		 * Pilot index 0 to 3 shown on the selection screen; it wraps at both ends while sliding
		 * and indexes pilotLocked, pilotStats and sprite regions.
		 */
		private int shownPilot;
		/**
		 * Vertical text scroll in pixels, always 0 or negative; a negative value draws the text
		 * higher so later lines come into view.
		 */
		private int scrollOffset;

		/**
		 * Loads resources in a fixed order and advances the loading bar after each group. Labels
		 * must exist before reinitialize, because loadDefaultScores and later drawing read them,
		 * and scaling must finish before any layout row is drawn.
		 */
		public void init()
		{
				// Five steps, matching the five advanceLoading calls below.
				Engine.loadingStepCount = 5;
				Engine.loadingFirstStep = 0;
				initLoading();
				gameController.advanceLoading();
				loadLanguage(languageId);
				gameController.advanceLoading();
				gameController.advanceLoading();
				// Any exception aborts the rest of this block silently, so a missing resource
				// leaves that field and all later ones null until they are first used.
				try
				{
						menuSheet = new SpriteSheet("/menu.csp", true);
						mascotAnimation = new SpriteAnimation("/p.csa2", true);
						animator = new AnimationPlayer(mascotAnimation);
						titleSprites = new SpriteSheet("/s.csp", true);
						backgroundImage = Image.createImage("/t.png");
				} catch (Exception e)
				{
				}
				gameController.advanceLoading();
				if (!scaled)
						applyScreenScale();
				// Randomizes the mascot, seeds default scores if none are loaded, and starts track
				// 1.
				reinitialize();
				gameController.advanceLoading();
				startMusic();
		}

		// focus handling (info overlay)
		private void showLockNotice(int notice)
		{
				// The overlay scrolls with handleScrollKeys through the same scrollOffset as the
				// text screens, so it must open at the top.
				scrollOffset = 0;
				lockNotice = notice;
		}

		// cleanup
		public void release()
		{
				// Drops the label arrays and sprite objects; mascotAnimation has no null check, so
				// release assumes init loaded it.
				menuLabels = null;
				headerLabels = null;
				statLabels = null;
				aboutText = null;
				menuSheet = null;
				mascotAnimation.release();
				mascotAnimation = null;
				animator = null;
				if (titleSprites != null)
				{
						titleSprites.release();
						titleSprites = null;
				}
				releaseImages();
		}

		// reset when returning to menu
		public void reinitialize()
		{
				// Called when returning to the menu: clears the highlight, shows the current pilot
				// and gives the mascot a random position and velocity.
				selectedOption = 0;
				shownPilot = GameScreen.pilot;
				// physics[0] and [1] hold x and y and [2] and [3] hold velocity, all shifted left
				// 16 bits, so a value of 65536 means one pixel.
				physics[0] = randomInt(width) << 16;
				physics[1] = randomInt(height) << 16;
				physics[2] = randomInt(3) << 16;
				physics[3] = randomInt(3) << 16;
				// scoresLoaded stops the six default entries from being inserted again on later
				// returns to the menu.
				if (!scoresLoaded)
						loadDefaultScores();
				releaseImages();
				// Track 1 is looped on every return; resume() restarts the same call.
				musicPlayer.playTrack(1, -1);
		}

		// render info overlay
		private void drawLockNotice(Graphics g)
		{
				// Out-of-range indexes, including the -1 no-overlay value, draw nothing instead of
				// indexing past lockNotices.
				if (lockNotice > lockNotices.length - 1 || lockNotice < 0)
						return;
				int w, h, x, y;
				// The panel is three quarters of the screen wide and five lines tall, centered;
				// e.g. width 176 gives w = 176 - 44 = 132 and x = originX + 88 - 66 = originX +
				// 22.
				w = width - (width >> 2);
				h = font.getLineHeight() * 5;
				x = originX + (width >> 1) - (w >> 1);
				y = originY + (height >> 1) - (h >> 1);
				drawTextPanel(g, lockNotices[lockNotice], x, y, w, h, true);
		}

		/**
		 * Picks new accelerations for the mascot, each a random step times 1 << 13, an eighth of a
		 * pixel per tick per tick in 16.16 units.
		 */
		private void randomizeAcceleration()
		{
				physics[4] = (randomInt(5) - 2) << 13;
				physics[5] = (randomInt(5) - 2) << 13;
		}

		/**
		 * Handles one tick of input and animation for the current screen. Back is handled before
		 * the OK switch, so when Back changes screenId the second switch sees the new screen in
		 * the same tick.
		 */
		public void update()
		{
				boolean keyLeft = isKeyDown(GameCanvas.LEFT_PRESSED);
				boolean keyUp = isKeyDown(GameCanvas.UP_PRESSED);
				boolean keyDown = isKeyDown(GameCanvas.DOWN_PRESSED);
				// OK accepts FIRE or the raw code 65536, and Back is only the raw code 131072;
				// handleLevelSelect repeats the same OK test itself.
				boolean keyOk = isKeyDown(GameCanvas.FIRE_PRESSED) || isKeyDown(65536);
				boolean keyBack = isKeyDown(131072);
				// The mascot moves only on these screens, the same list render uses to draw it.
				if (screenId == 0 || screenId == 1 || screenId == 23 || screenId == 20 || screenId == 30 || screenId == 5)
				{
						updateMascot();
				}
				if (lockNotice < 0)
				{ // normal menu input
						switch (screenId)
						{
								case 0:
								case 1:
								case 4:
								case 5:
										if (keyUp)
										{
												// Adding the count before subtracting keeps the
												// operand non-negative for %, so Up on item 0 of
												// five gives (0 + 5 - 1) % 5 = 4.
												selectedOption = (byte) ((selectedOption + screenLayouts[screenId][3] - 1) % screenLayouts[screenId][3]);
										} else if (keyDown)
										{
												// Down wraps the other way: from item 4 of five, (4
												// + 5 + 1) % 5 = 0.
												selectedOption = (byte) ((selectedOption + screenLayouts[screenId][3] + 1) % screenLayouts[screenId][3]);
										}
										break;
								default:
										break;
						}

						if (keyBack)
						{
								// screen-specific back navigation
								switch (screenId)
								{
										case 0:
												changeScreen((byte) 20);
												break;
										case 1:
												changeScreen((byte) 0);
												// changeScreen has reset selectedOption to 0, so
												// this reassignment puts the highlight back on the
												// item that opened the submenu.
												selectedOption = 1;
												break;
										case 2:
												changeScreen((byte) 0);
												break;
										case 3:
												changeScreen((byte) 2);
												break;
										case 4:
										case 26:
										case 27:
										case 28:
												break;
										case 5:
												changeScreen((byte) 0);
												break;
										case 21:
												changeScreen((byte) 0);
												selectedOption = 2;
												break;
										case 22:
												changeScreen((byte) 0);
												break;
										case 24:
												changeScreen((byte) 0);
												// howToPlayItem is 3 and aboutItem is 4, matching
												// the rows of the main menu.
												selectedOption = howToPlayItem;
												break;
										case 25:
												changeScreen((byte) 0);
												selectedOption = aboutItem;
												break;
										case 30:
												changeScreen((byte) 5);
												break;
										// Covers the remaining screens, such as 20 and 23, which
										// go back to whatever screen opened them.
										default:
												changeScreen(previousScreenId);
												break;
								} // end switch
						}
						switch (screenId)
						{
								case 0:
										if (keyOk)
										{
												switch (selectedOption)
												{
														case 0://PLAY GAME
																// A saved game leads to the resume-or-new prompt on
																// screen 5; otherwise straight to pilot selection on
																// screen 2.
																if (GameScreen.hasSavedGame)
																{
																		changeScreen((byte) 5);
																} else
																{
																		changeScreen((byte) 2);
																}
																break;
														case 1://SETTINGS
																changeScreen((byte) 1);
																break;
														case 2://HIGHSCORES
																changeScreen((byte) 21);
																break;
														case 3://HOWTOPLAY
																changeScreen((byte) 24);
																break;
														// Item 3 is handled by case 3 above, so in practice
														// only aboutItem (4) reaches this branch.
														default:
																if (selectedOption == howToPlayItem)
																{ //THIRD: HOWTOPLAY
																		changeScreen((byte) 24);
																} else if (selectedOption == aboutItem)
																{ //FOURTH: ABOUT
																		changeScreen((byte) 25);
																}
																break;
												}
										}
										break;
								case 1:
										if (keyOk)
										{
												switch (selectedOption)
												{
														case 0:
																// Toggles music from its current mode; drawMenuItems
																// shows the matching on or off label next to this
																// item.
																if (musicPlayer.getMode() == 0)
																		setMusic(true);
																else
																		setMusic(false);
																break;
														case 1:
																changeScreen((byte) 23);
																break;
														case 2:
																// Setting the flag makes screen 4 show the language
																// list instead of jumping back to the main menu
																// during render.
																langSelectPending = true;
																changeScreen((byte) 4);
																break;
														default:
																break;
												}
										}
										break;
								case 22:
										// The raw key code is consumed at the end of this case, so
										// each press reaches handleKeyDigit once.
										int key = canvas.lastKeyPressed;
										// changeScreen sets nameResetPending, so the first tick on
										// this screen wipes any earlier name and drops the key
										// that was pressed before arriving.
										if (nameResetPending)
										{ // reset name buffer if player did something after the score was achieved
												for (int i = 0; i < nameBuffer.length; i++)
												{
														nameBuffer[i] = 0;
												}
												nameCursor = 0;
												nameResetPending = false;
												key = 0;
												canvas.lastKeyPressed = 0;
										}
										// don't save an empty name
										if (keyOk && key - 48 != 5 && (nameBuffer[0] > 0 || pendingChar != 0))
										{
												// A letter still waiting in multi-tap is committed
												// into the cursor slot first, so a name ending in
												// that letter is saved whole; the check above
												// refuses an empty name and ignores OK when the raw
												// key is the digit 5.
												if (pendingChar != 0)
														nameBuffer[nameCursor] = (byte) pendingChar;
												// Inserts the name with the last score, saves, then
												// shows the table; insertScore itself drops a score
												// below the last entry.
												insertScore(nameBuffer, score);
												saveData();
												changeScreen((byte) 21);
										}
										// Left is ignored when the raw key is the digit 4, so that
										// digit reaches handleKeyDigit as a letter instead of
										// deleting.
										if (keyBack || (keyLeft && key - 48 != 4))
										{
												deleteChar();
										}
										handleKeyDigit(key);
										canvas.lastKeyPressed = 0;
										break;
								case 4:
										String str;
										// A default-lang application property selects the language
										// without showing the list, but only while the menu is
										// enabled and a choice is pending.
										if ((str = midlet.getAppProperty("default-lang")) != null && langMenuEnabled && langSelectPending)
										{ // pre-selected language in JAD
												loadLanguage(Integer.parseInt(midlet.getAppProperty("default-lang")));
												langSelectPending = false;
										} else if (langSelectPending && keyOk)
										{
												// The list rows are in language-id order, so the
												// highlighted index is stored directly and saved.
												languageId = selectedOption;
												loadLanguage(languageId);
												langSelectPending = false;
												saveData();
										}
										// Runs once after a language is chosen: it draws two
										// full-screen images straight to the canvas and flushes,
										// blocking this thread for about two seconds each instead
										// of going through render.
										if (langMenuEnabled && !langSelectPending)
										{
												try
												{
														// Languages 1 and 2 get one image and every other id
														// gets the other.
														if (languageId == 1 || languageId == 2)
																brandImage = Image.createImage("/brang.png");
														else
																brandImage = Image.createImage("/cn.png");
														pressImage = Image.createImage("/px.png");
												} catch (Exception e)
												{
												}
												canvas.graphics.setColor(0xFFFFFF);
												canvas.graphics.fillRect(originX, originY, width, height);
												canvas.graphics.drawImage(brandImage, originX + (width >> 1), originY + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
												canvas.flushGraphics();
												try
												{
														Thread.sleep(2000);
												} catch (Exception e)
												{
												}

												// Each image is released as soon as it has been
												// shown.
												brandImage = null;

												canvas.graphics.setColor(0);
												canvas.graphics.fillRect(originX, originY, width, height);

												canvas.graphics.drawImage(pressImage, originX + (width >> 1), originY + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
												canvas.flushGraphics();
												try
												{
														Thread.sleep(2000);
												} catch (Exception e)
												{
												}

												pressImage = null;
												releaseImages();

												// The direct drawing above bypassed render, so the
												// canvas's redraw flags are cleared before normal
												// frames resume.
												canvas.redrawNeeded = false;
												canvas.dirty = false;

												startMusic();
												// Goes to the music question on screen 28, and
												// langMenuEnabled = false stops this sequence from
												// running again.
												changeScreen((byte) 28);
												langMenuEnabled = false;
										}
										break;
								case 23:
										if (keyOk)
										{
												// Wipes scores and progress, then returns to the
												// screen that asked the question.
												clearHighScores();
												changeScreen(previousScreenId);
										}
										break;
								case 20:
										if (keyOk)
										{
												exitGame();
										}
										break;
								case 28:
										if (keyOk)
										{
												// Both answers lead to the chase scene on screen 27
												// and differ only in the music setting.
												setMusic(true);
												changeScreen((byte) 27);
										} else if (keyBack)
										{
												setMusic(false);
												changeScreen((byte) 27);
										}
										break;
								case 26:
										if (keyOk)
										{
												changeScreen((byte) 0);
										}
										// The crash animation advances every tick whether or not
										// OK was pressed.
										updateCrashScene();
										break;
								case 27:
										if (keyOk)
										{
												changeScreen((byte) 26);
										}
										updateChaseScene();
										break;
								case 5:
										if (keyOk)
										{
												switch (selectedOption)
												{
														case 0:
																// Restores the saved pilot, stage and weapon level;
																// the true argument marks a resumed game, while
																// startGame passes false.
																GameScreen.pilot = GameScreen.savedPilot;
																gameController.switchToGame(GameScreen.savedStage, GameScreen.savedWeaponLevel, true);
																break;
														case 1:
																changeScreen((byte) 30);
																break;
														default:
																break;
												}
										}
										break;
								case 2:
										if (keyOk)
										{
												// Only pilots 2 and 3 have notices (0 and 1); OK on
												// another locked pilot does nothing.
												if (pilotLocked[shownPilot])
												{
														if (shownPilot == 2)
																showLockNotice(0);
														else if (shownPilot == 3)
																showLockNotice(1);
												} else
												{
														// Selecting a pilot stores it globally before level
														// selection, which reads GameScreen.pilot for
														// portraits and best results.
														GameScreen.pilot = (byte) (shownPilot);
														changeScreen((byte) 3);
												}
										}
										// The sliding and bobbing animation runs after the OK
										// check every tick.
										updatePilotSelect();
										break;
								case 3:
										handleLevelSelect();
										break;
								case 25:
								case 24:
										handleScrollKeys();
										break;
								case 30:
										if (keyOk)
										{
												// Starting a new game discards the saved one before
												// pilot selection.
												GameScreen.hasSavedGame = false;
												changeScreen((byte) 2);
										}
										break;
								default:
										break;
						}//end switch
				} else
				{
						// With the overlay open, Up and Down scroll its text and OK closes it;
						// nothing else reacts.
						handleScrollKeys();
						if (keyOk)
								lockNotice = -1;
				}
		}

		/**
		 * Places the sky band, the centered plane and three random clouds for the pilot screen.
		 * For height 208, skyTop is 208 / 3 - 20 = 49 and skyHeight is 52 + 10 = 62.
		 */
		private void initPilotSelect()
		{
				if (height <= 180)
				{
						skyTop = height / 3 - 25;
				} else
				{
						skyTop = height / 3 - 20;
				}
				skyHeight = (height >> 2) + 10;
				// planeX is a plain pixel x, centered on the current pilot's sprite width.
				planeX = (width >> 1) - (menuSheet.getRegionWidth(shownPilot) >> 1);
				planeY = 0;
				planeSpeedY = 0;
				bobbingUp = false;
				for (int i = scenery.length; --i >= 0;)
				{
						// Each scenery row is sprite region (8 to 10 when randomInt(3) returns 0
						// to 2), x, y within the sky band, and leftward speed.
						scenery[i][0] = 8 + randomInt(3);
						scenery[i][1] = i * (width / 3);
						// The y range is the band height minus half the sprite height, so a sprite
						// can hang at most half below the band, where the clip cuts it.
						scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) / 2));
						scenery[i][3] = 1 + randomInt(3);
				}
				// Gauges are a third of the screen wide, split into five segments by drawGauge.
				gaugeWidth = width / 3;
		}
		private int gaugeWidth;
		/**
		 * Three scenery sprites, each a row of four ints as described in initPilotSelect, shared
		 * by the pilot, chase and crash scenes.
		 */
		private int[][] scenery = new int[3][4];
		/**
		 * skyTop and skyHeight are pixels relative to originY; planeY, planeSpeedY and crashPlaneX
		 * are 16.16 fixed point.
		 */
		private int skyTop, skyHeight, planeY, crashPlaneX, planeSpeedY;
		private boolean bobbingUp;

		/**
		 * Scrolls one line per tick while Up or Down is held. The lower bound keeps the last
		 * visible line at the bottom, e.g. 20 lines, 8 visible and a 12 pixel line height give
		 * -144. It relies on visibleLines and getTotalLines from the previous drawTextPanel call.
		 */
		private void handleScrollKeys()
		{
				if (isKeyHeld(GameCanvas.DOWN_PRESSED))
				{
						scrollOffset -= darkFont.getLineHeight();
						if (scrollOffset < -(darkFont.getTotalLines() - visibleLines) * darkFont.getLineHeight())
						{
								scrollOffset = -(darkFont.getTotalLines() - visibleLines) * darkFont.getLineHeight();
						}
						// When the text is shorter than the window the lower bound is positive, so
						// this clamp keeps the offset at 0.
						if (scrollOffset > 0)
								scrollOffset = 0;
				} else if (isKeyHeld(GameCanvas.UP_PRESSED))
				{
						scrollOffset += darkFont.getLineHeight();
						if (scrollOffset > 0)
								scrollOffset = 0;
				}
		}

		/**
		 * Resets the table, score, top pilot and all best results, reseeds the defaults, relocks
		 * pilots 2 and 3 and drops the saved game before saving.
		 */
		private void clearHighScores()
		{
				for (int i = 0; i < highScoreNames.length; i++)
				{
						highScoreNames[i].setLength(0);
						highScores[i] = 0;
				}
				score = 0;
				topScorePilot = 0;
				// reset the pilots' best results
				for (int i = 0; i < bestResults.length; i++)
				{
						// The inner loop lengths come from index 0, so every pilot and level row
						// is taken to have the same shape.
						for (int j = 0; j < bestResults[0].length; j++)
						{
								for (int k = 0; k < bestResults[0][0].length; k++)
										bestResults[i][j][k] = 0;
						}
				}
				// The table is empty at this point, so every default entry lands in a vacant slot.
				loadDefaultScores();
				pilotLocked[0] = false;
				pilotLocked[1] = false;
				pilotLocked[2] = true;
				pilotLocked[3] = true;
				GameScreen.hasSavedGame = false;
				saveData();
		}

		/**
		 * Moves the mascot one tick: velocity gains acceleration, is clamped to ±196608 (3 << 16,
		 * three pixels per tick), then is added to the position.
		 */
		private void updateMascot()
		{
				physics[2] += physics[4];
				physics[3] += physics[5];
				// cap speed to ±3
				if (physics[2] > (196608))

						physics[2] = (196608);
				else if (physics[2] < (-196608))

						physics[2] = (-196608);
				if (physics[3] > (196608))

						physics[3] = (196608);
				else if (physics[3] < (-196608))

						physics[3] = (-196608);
				// apply
				physics[0] += physics[2];
				// Positions wrap: past the right or bottom edge they restart at 0, and once 28
				// pixels past the left or 24 past the top they restart at the far edge.
				physics[1] += physics[3];
				// wrap around screen horizontally
				if ((physics[0] >> 16) > width)
						physics[0] = 0;
				else if (((physics[0] >> 16) + 28) < 0)

						physics[0] = width << 16;
				// wrap around screen vertically
				if ((physics[1] >> 16) > height)
						physics[1] = 0;
				else if (((physics[1] >> 16) + 24) < 0)

						physics[1] = height << 16;
				// randomly perturb motion every 8 ticks
				if (tickCount % 8 == 0)
				{
						// On every eighth tick, when randomInt(3) returns 0, the acceleration is
						// re-rolled.
						if (randomInt(3) == 0)
								randomizeAcceleration();
				}
				// flip direction based on horizontal velocity
				if (!facingLeft && physics[2] < 0)
				{
						// The loop switches only when the sign of the x velocity changes, so the
						// animation is not restarted every tick and zero velocity keeps the
						// current facing.
						facingLeft = true;
						animator.loop("l");
				} else if (facingLeft && physics[2] > 0)
				{
						facingLeft = false;
						animator.loop("r");
				}
		}

		/**
		 * Converts the 16.16 position to pixels relative to the screen origin.
		 */
		private void drawMascot(Graphics g)
		{
				animator.draw(g, originX + (physics[0] >> 16), originY + (physics[1] >> 16));
		}
		private AnimationPlayer animator;
		private boolean facingLeft;
		SpriteAnimation mascotAnimation;
		private SpriteSheet titleSprites;
		private Image backgroundImage;
		// pilot of the cached portrait
		private byte portraitPilot = -1;
		/**
		 * Cached by loadPortrait and drawn by drawScoreTable and drawLevelInfo.
		 */
		private Image portraitImage;
		private byte leftPressFrames; // how many game ticks to show LEFT arrow
		private byte rightPressFrames; // how many game ticks to show RIGHT arrow
		/**
		 * levelNumber runs 1 to 15 in handleLevelSelect, and worldNumber is derived from it by
		 * updateLevelLock as 1 to 3.
		 */
		private byte levelNumber = 1;
		private byte worldNumber = 1;
		/**
		 * Any level up to this value is selectable regardless of best results.
		 */
		public static byte unlockedLevel = 1;
		private boolean levelLocked;

		/**
		 * Animates pilot switching: a slide runs until the plane leaves the screen, the pilot
		 * index changes and the new plane enters from the other side until its center reaches the
		 * screen center. Arrow keys are only read when no slide is running. Clouds, bobbing and
		 * gauges update every tick.
		 */
		private void updatePilotSelect()
		{
				final int slideSpeed = 7;
				if (slidingRight)
				{
						planeX += slideSpeed;
						// Only once the plane is fully past the right edge does the pilot change,
						// wrapping from 3 to 0.
						if (planeX > width)
						{

								wrapped = true;
								shownPilot += 1;
								if (shownPilot > 3)

										shownPilot = 0;
								// The new pilot starts one sprite width left of the screen so it
								// slides in from the left.
								planeX = -menuSheet.getRegionWidth(shownPilot);
						} else if (wrapped && planeX + (menuSheet.getRegionWidth(shownPilot) >> 1) >= (width >> 1))
						{

								// The wrapped test stops the slide only after the switch; at the
								// start the plane is already centered and would otherwise stop at
								// once.
								slidingRight = false;
								wrapped = false;
						}
				} else if (slidingLeft)
				{
						planeX -= slideSpeed;

						// Leaving to the left is the mirror case: the index wraps from 0 to 3 and
						// GameScreen.pilot follows it.
						if (planeX + menuSheet.getRegionWidth(shownPilot) < 0)
						{
								wrapped = true;
								shownPilot -= 1;
								if (shownPilot < 0)
										shownPilot = 3;
								GameScreen.pilot = (byte) (shownPilot);
								planeX = width;
						} else if (wrapped && planeX + (menuSheet.getRegionWidth(shownPilot) >> 1) <= (width >> 1))
						{

								slidingLeft = false;
								wrapped = false;
						}
				} else if (isKeyDown(GameCanvas.LEFT_PRESSED))
				{

						// Starting a slide also lights the pressed arrow, and drawSideArrows
						// counts its frames down.
						leftPressFrames = 5; // show LEFT indicator for 5 frames
						rightPressFrames = 0;
						slidingLeft = true;
						slidingRight = false;
				} else if (isKeyDown(GameCanvas.RIGHT_PRESSED))
				{

						leftPressFrames = 0;
						rightPressFrames = 5; // show RIGHT indicator for 5 frames
						slidingRight = true;
						slidingLeft = false;
				} // bob the plane up and down
				// Bobbing: the vertical speed ramps by 3276 (about 0.05 pixel) per tick and
				// reverses direction once its size exceeds one pixel per tick, so planeY swings
				// smoothly up and down.
				if (planeSpeedY > (1 << 16) || planeSpeedY < (-1 * (1 << 16)))

						bobbingUp = !bobbingUp;
				if (bobbingUp)
						planeSpeedY -= 3276;
				else
						planeSpeedY += 3276;

				planeY += planeSpeedY;
				for (int i = scenery.length; --i >= 0;)
				{
						// A cloud fully past the left edge is recycled at the right edge with a
						// new sprite, height and speed.
						if (scenery[i][1] < (-menuSheet.getRegionWidth(scenery[i][0])))
						{
								scenery[i][0] = 8 + randomInt(3);
								scenery[i][1] = width;
								scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) / 2));
								scenery[i][3] = 1 + randomInt(3);
						} else
						{
								scenery[i][1] -= scenery[i][3];
								// During a slide the clouds move an extra 7 pixels per tick along
								// with the plane.
								if (slidingRight || slidingLeft)
										scenery[i][1] -= slideSpeed;
						}
				}
				// Each gauge moves 2 pixels per tick toward stat times (gaugeWidth / 5 + 1) and is
				// clamped so it stops on the target; e.g. width 176 gives gaugeWidth 58, a step of
				// 12 and a target of 36 for stat 3.
				for (int i = gaugeFill.length; --i >= 0;)
				{
						if (gaugeFill[i] < (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1)))
						{
								gaugeFill[i] = gaugeFill[i] + 2;
								if (gaugeFill[i] > (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1)))

										gaugeFill[i] = (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1));
						} else if (gaugeFill[i] > (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1)))
						{
								gaugeFill[i] = gaugeFill[i] - 2;
								if (gaugeFill[i] < (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1)))
								{

										gaugeFill[i] = (GameScreen.pilotStats[shownPilot][i] * ((gaugeWidth / 5) + 1));
								}
						}
				}
		}
		/**
		 * One fill value per pilot stat, sized from pilot 0's stats when this object is created.
		 */
		private int[] gaugeFill = new int[GameScreen.pilotStats[0].length];
		private boolean slidingRight;
		private boolean slidingLeft;
		/**
		 * Set when the pilot index changes mid-slide; the stop check is only active while it is
		 * true.
		 */
		private boolean wrapped;

		/**
		 * Draws the loading bar while loading is in progress, otherwise the current screen inside
		 * a clip of the play area, then the soft keys and mascot; the lock overlay is drawn last,
		 * above both cases.
		 */
		public void render(Graphics g)
		{
				// Loading is shown only strictly between 0 and progressMax; e.g. progress 3 of 5
				// gives 300 / 5 = 60 percent.
				if (progress < progressMax && progress > 0)
				{
						g.setColor(0);
						g.fillRect(0, 0, canvasWidth, canvasHeight);
						g.setColor(36, 140, 252);
						g.fillRect(originX, originY, width, height);
						drawLoading(g, ((progress * 100)) / (progressMax));
				} else
				{
						// The mascot animation advances once per rendered frame even on screens
						// that do not draw it.
						animator.advance();
						g.setClip(originX, originY, width, height);
						g.setColor(36, 140, 252);
						g.fillRect(originX, originY, width, height);
						switch (screenId)
						{

								case 0:
										// Drawing the main menu clears langSelectPending, so
										// render has this side effect on shared state.
										langSelectPending = false;
										drawMenuBackground(g);
										drawMenuItems(g, screenId);
										break;
								case 1:
										drawMenuBackground(g);
										drawMenuItems(g, screenId);
										break;
								case 4:
										if (langSelectPending)
										{
												drawMenuFrame(g, false);
												drawMenuItems(g, screenId);
										} else
										{
												// With no language choice pending, screen 4 falls
												// back to 0 by direct assignment, skipping
												// changeScreen and leaving previousScreenId
												// unchanged.
												screenId = 0;
										}
										break;
								case 23:
										drawQuestion(g, 2);
										break;
								case 20:
										drawQuestion(g, 0);
										break;
								case 2:
										drawMenuItems(g, screenId);
										drawPilotSelect(g);
										break;
								case 3:
										drawMenuItems(g, screenId);
										drawLevelInfo(g);
										break;
								case 22:
										drawScoreTable(g);
										drawNameInput(g);
										break;
								case 28:
										drawQuestion(g, 6);
										break;
								case 24:
										// The text screens copy their text into the shared buffer
										// every frame, because other draw methods overwrite it.
										textBuffer.setLength(0);
										textBuffer.append(howToPlayText);
										drawTextBox(g);
										break;
								case 25:
										textBuffer.setLength(0);
										textBuffer.append(aboutText);
										drawTextBox(g);
										break;
								case 21:
										drawHighScores(g);
										break;
								case 26:
										drawCrashScene(g);
										break;
								case 27:
										drawChaseScene(g);
										break;
								case 30:
										drawQuestion(g, 14);
										break;
								case 5:
										drawMenuBackground(g);
										drawMenuItems(g, screenId);
										break;
								default:
										break;
						}
						// Soft keys are drawn for every screen, then the mascot over them on the
						// screens where update moves it.
						drawSoftKeyLabels(g, screenId);
						if (screenId == 0 || screenId == 1 || screenId == 23 || screenId == 20 || screenId == 30 || screenId == 5)
								drawMascot(g);
				}
				if (lockNotice >= 0)
						drawLockNotice(g);
		}

		private void drawMenuBackground(Graphics g)
		{
				drawMenuFrame(g, true);
		}

		/**
		 * Centers the background horizontally at the top of the play area and, when asked, draws
		 * the title region for the current language at that language's offset from titleOffsets.
		 */
		private void drawMenuFrame(Graphics g, boolean withTitle)
		{
				int startIndex;
				startIndex = (width >> 1) - (backgroundImage.getWidth() >> 1);

				g.drawImage(backgroundImage, originX + startIndex, originY, 0);
				if (withTitle)
						titleSprites.drawRegion(g, languageId, originX + startIndex + titleOffsets[languageId][0], originY + titleOffsets[languageId][1]);
		}
		/**
		 * One x, y offset row per language id, so languageId must stay within 0 to 4 when the
		 * title is drawn.
		 */
		private int[][] titleOffsets =
		{
				{
						64, 64
				},
				{
						58, 67
				},
				{
						40, 70
				},
				{
						63, 66
				},
				{
						44, 70
				}
		};
		/**
		 * Set by drawTextPanel from the window height and read by handleScrollKeys for the lower
		 * scroll bound.
		 */
		private int visibleLines;

		private void drawHighScores(Graphics g)
		{

				int posX = originX + (width >> 1);
				int posY = originY + (height >> 3);
				textBuffer.setLength(0);
				textBuffer.append(menuLabels[2]);
				drawText(g, textBuffer, posX, posY, Graphics.HCENTER, font, darkFont, true);
				posY += (font.getLineHeight() >> 1);
				g.setColor(0);
				g.drawLine(originX, posY, originX + (width >> 1) - (font.getStringWidth(textBuffer) >> 1) - 6, posY); // lhs
				g.drawLine(originX + width, posY, originX + (width >> 1) + (font.getStringWidth(textBuffer) >> 1) + 6, posY); // rhs
				posY -= 2;
				g.drawLine(originX, posY, originX + (width >> 1) - (font.getStringWidth(textBuffer) >> 1) - 6, posY); // lhs
				g.drawLine(originX + width, posY, originX + (width >> 1) + (font.getStringWidth(textBuffer) >> 1) + 6, posY); // rhs
				drawScoreTable(g);
		}
		/*** textboxes ***/

		private void drawTextBox(Graphics g)
		{
				// Uses a margin of one line height on each side and reserves one more line at the
				// bottom, e.g. height 208 and line height 12 give h = 208 - 24 - 12 = 172, trimmed
				// to 168 by the next step.
				int margin = darkFont.getLineHeight();
				int w = width - (margin << 1);
				int h = height - (margin << 1) - darkFont.getLineHeight();
				// Trimming to a whole number of lines keeps the bottom line from being cut in
				// half.
				h = h - (h % darkFont.getLineHeight());
				int x = originX + margin;
				int y = originY + margin;
				drawTextPanel(g, textBuffer, x, y, w, h, false);
		}

		/**
		 * Draws a yellow gradient panel with a shadow and border, then the text scrolled by
		 * scrollOffset inside a padding of one line height. It also records visibleLines and shows
		 * arrow regions 28 and 27 when more text lies below or above.
		 */
		private void drawTextPanel(Graphics g, StringBuffer text, int x, int y, int w, int h, boolean centered)
		{
				int lineH = darkFont.getLineHeight();

				// The gradient goes first so the shadow strips and border are drawn over it.
				drawGradientBox(g, x, y, w, h, 255, 255, 100, 0, 0, 5);
				drawShadowBox(g, x, y, w, h, 2);
				g.setColor(0);
				g.drawRect(x, y, w, h); // border
				int innerX = x + lineH; // content start x plus padding
				int innerY = y + lineH; // content start y plus padding
				int innerW = w - (lineH << 1); // available width for text
				int innerH = h - (lineH << 1); // available height for text

				// The inner height is trimmed to whole lines, as in drawTextBox, so visibleLines
				// is exact.
				innerH -= (innerH % darkFont.getLineHeight());
				// Resetting the count means getTotalLines afterwards reflects only this text,
				// which the scroll bounds depend on.
				darkFont.resetLineCount();
				// The clip is widened by the padding on both sides but not vertically, so scrolled
				// lines disappear at the inner top and bottom.
				g.setClip(innerX - lineH, innerY, innerW + (lineH << 1), innerH);
				if (centered)
				{
						darkFont.drawWrappedSimple(g, text, innerX + (innerW >> 1), innerY + scrollOffset, innerW, 0, true, true);
				} else
				{
						darkFont.drawWrappedText(g, text, innerX, innerY + scrollOffset, innerW);
				}
				// The down arrow appears while the bottom of the scrolled text lies below the
				// inner height.
				g.setClip(originX, originY, width, height);
				// draw scroll indicators
				if (scrollOffset + darkFont.getTotalLines() * darkFont.getLineHeight() > innerH)

						menuSheet.drawRegion(g, 28, innerX + (innerW >> 1) - (menuSheet.getRegionWidth(28) >> 1), innerY + innerH + lineH - (menuSheet.getRegionHeight(28) + 1));
				// The up arrow appears whenever the text has been scrolled at all.
				if (scrollOffset < 0)

						menuSheet.drawRegion(g, 27, innerX + (innerW >> 1) - (menuSheet.getRegionWidth(28) >> 1), innerY + 2 - lineH);

				// Saved for handleScrollKeys; e.g. a 168 pixel panel with a 12 pixel line gives
				// 144 inner pixels, or 12 lines.
				visibleLines = (innerH / darkFont.getLineHeight());
		}

		/**
		 * Draws the wrapped prompt, a blue box under it, and one cell per name byte with an
		 * underscore, the committed letter and any pending multi-tap letter.
		 */
		private void drawNameInput(Graphics g)
		{
				int margin = 10;
				// The box is placed below the prompt using the line count from this wrap, so the
				// count must be reset first.
				font.resetLineCount();
				drawWrappedSimple(g, headerLabels[1], originX + (width >> 1), originY + margin, font, darkFont, true, width - (margin << 1), true);
				int rectW, rectH, rectY;
				int letterW, letterX;
				int cursorW;
				rectW = (width >> 1);
				rectH = (font.getLineHeight() << 1);
				rectY = originY + (margin << 1) + (font.getTotalLines() * font.getLineHeight());
				// Cells split half the screen width across the nine bytes plus 3 pixels; width 176
				// gives 88 / 9 + 3 = 12 pixels per cell.
				letterW = (rectW / nameBuffer.length) + 3; // space
				// The row is centered: 12 times 9 is 108, so the first cell starts at originX + 88
				// - 54 = originX + 34.
				letterX = originX + (width >> 1) - ((letterW * nameBuffer.length) >> 1);
				cursorW = rectW + (letterW * 3);
				drawGradientBox(g, originX + margin, rectY - (font.getLineHeight() >> 1), width - (margin << 1), rectH, 0, 110, 255, 10, 10, -10);
				g.setColor(0);
				g.drawRect(originX + margin, rectY - (font.getLineHeight() >> 1), width - (margin << 1), rectH);
				// blink the cursor every 8 frames
				if (renderCount % 8 == 0)

						cursorBlink = !cursorBlink;
				// center x offset of a character cell
				textBuffer.setLength(0);
				textBuffer.append('_');
				int centerXOfSymbol = font.getStringWidth(textBuffer) >> 1;
				// renderCount toggles the blink every eighth frame; only the cursor cell hides its
				// underscore while the blink is off.
				for (int i = 0; i < nameBuffer.length; i++)
				{
						if (i != nameCursor || cursorBlink)
						{ // cursor

								darkFont.drawChar(g, '_', letterX + (i * (letterW)), rectY + 2);
						}
						if (i == nameCursor && pendingChar != 0)
						{ // pending marker

								textBuffer.setLength(0);
								textBuffer.append(pendingChar);
								drawText(g, textBuffer, (letterX + ((i) * (letterW)) + centerXOfSymbol) - (font.getStringWidth(textBuffer) >> 1), rectY, 0, font, darkFont, true);
						}

						// At the cursor, a pending letter replaces the committed one so the two
						// are not drawn on top of each other.
						if (nameBuffer[i] != 0 && (nameCursor != i || pendingChar == 0))
						{ // character

								textBuffer.setLength(0);
								textBuffer.append((char) nameBuffer[i]);
								drawText(g, textBuffer, (letterX + ((i) * (letterW)) + centerXOfSymbol) - (font.getStringWidth(textBuffer) >> 1), rectY, 0, font, darkFont, true);
						}
				}
		}

		/**
		 * Multi-tap entry, called every tick with the raw key (0 when none). A pending letter is
		 * committed and the cursor advanced when more than 1000 ms have passed since the last
		 * digit or a different key arrives. The same digit within 1000 ms cycles through its row
		 * in keyDigits.
		 */
		private void handleKeyDigit(int key)
		{
				// Because idle ticks also call this with key 0, this timeout is what commits a
				// letter once typing pauses.
				boolean newChar = (System.currentTimeMillis() - lastKeyTime > 1000);
				if (newChar || (lastKey != key && key != 0))
				{ // time has expired or a new key was pressed
						// keyHandled stops the same pending letter from being committed twice;
						// only digit keys ever leave a pending letter.
						if (!keyHandled && lastKey - 48 >= 0 && lastKey - 48 <= 9)
						{ // place pending

								nameBuffer[nameCursor] = keyDigits[lastKey - 48][keyCycle];
								keyCycle = 0;
								pendingChar = 0;
								// On the last slot the cursor stays put, so later letters
								// overwrite it.
								if ((nameCursor < nameBuffer.length - 1))
										nameCursor += 1;
								keyHandled = true;
						}
				}
				if (key - 48 >= 0 && key - 48 <= 9)
				{ // new key so store the data and increment cycle counter

						keyHandled = false;
						if (lastKey != key)
								lastKeyTime -= 1000;
						// Example: digit 2 once gives pending 'a'; again within a second, keyCycle
						// becomes 1 and the pending letter 'b'.
						pendingChar = (char) keyDigits[key - 48][keyCycle];
						if (!newChar && lastKey == key)
						{ // increase keycycle

								keyCycle += 1;
								// Past the row's end the cycle wraps, so a fifth press of 2 shows
								// 'a' again.
								if (keyDigits[key - 48].length - 1 < keyCycle)

										keyCycle = 0;
								pendingChar = (char) keyDigits[key - 48][keyCycle];
						}
						lastKey = key;
						lastKeyTime = System.currentTimeMillis();

				}
		}

		/**
		 * Backspace: a pending letter is cleared in place, and otherwise the cursor steps back one
		 * slot and clears it. On the last slot a committed letter is cleared without moving.
		 */
		private void deleteChar()
		{

				if (nameCursor > 0)
						if ((nameCursor != nameBuffer.length - 1 && pendingChar == 0) || (nameBuffer[nameCursor] == 0 && pendingChar == 0))

								nameCursor -= 1;
				pendingChar = 0;
				// Clearing lastKey makes the next press of the same digit start a new letter
				// instead of continuing the old cycle.
				lastKey = 0;
				nameBuffer[nameCursor] = 0;
				if (nameCursor < 0)
						nameCursor = 0;
				nameBuffer[nameCursor] = 0;
		}

		/**
		 * Draws the table box anchored above the soft-key row, with the top pilot's portrait above
		 * it on screens at least 200 pixels tall.
		 */
		private void drawScoreTable(Graphics g)
		{

				int w = width - (width / 9);
				int h = scoreTableHeight;
				int x = originX + (width >> 1) - (w >> 1);
				// The box bottom sits 10 pixels plus one line above the screen bottom, leaving
				// room for the soft-key labels.
				int y = originY + height - 10 - h - font.getLineHeight();
				if (portraitImage != null && height >= 200)
				{
						g.drawImage(portraitImage, originX + (width >> 1), y - portraitImage.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
				}
				drawGradientBox(g, x, y, w, h, 0, 110, 255, 4, 4, -3);
				g.setColor(0);
				g.drawRect(x, y, w, h);
				x += 4; // padding
				y += 4;
				w -= 8;
				h -= 8;
				for (int i = 0; i < highScoreNames.length; i++)
				{

						// Rows stop at the first empty name, so unfilled slots draw nothing.
						if (highScoreNames[i].length() == 0)
								return;
						textBuffer.setLength(0);
						// The rank is right-aligned to end 7 pixels into the padded box, the name
						// starts at 10 pixels, and the score is right-aligned to the inner right
						// edge.
						textBuffer.append(i + 1);
						// number column
						drawText(g, textBuffer, x + 7 - font.getStringWidth(textBuffer), y + i * font.getLineHeight(), 0, font, darkFont, true);
						// name column
						drawText(g, highScoreNames[i], x + 10, y + i * font.getLineHeight(), 0, font, darkFont, true);
						// score column
						textBuffer.setLength(0);
						textBuffer.append(highScores[i]);
						drawText(g, textBuffer, x + w - font.getStringWidth(textBuffer), y + i * font.getLineHeight(), 0, font, darkFont, true);
				}
		}

		private boolean cursorBlink;
		private int nameCursor;
		private boolean nameResetPending;

		/**
		 * Draws the arrows, the clipped sky band with clouds and the current plane, then the
		 * pilot's name and one labelled gauge per stat below the band.
		 */
		private void drawPilotSelect(Graphics g)
		{

				int margin = 2;
				// statsY is the midpoint of the space between the sky band's bottom and the screen
				// bottom.
				int statsY = originY + (skyTop + skyHeight) + ((height - (skyTop + skyHeight)) >> 1);
				drawSideArrows(g, margin, statsY);
				g.setClip(originX, originY + skyTop, width, skyHeight);
				g.setColor(0x8bcaee);
				g.fillRect(originX, originY + skyTop, width, skyHeight);
				for (int i = scenery.length; --i >= 0;)
				{
						menuSheet.drawRegion(g, scenery[i][0], originX + scenery[i][1], originY + skyTop + scenery[i][2]);
				}
				// Locked pilots use regions 16 to 19 instead of 0 to 3.
				if (pilotLocked[shownPilot])
						menuSheet.drawRegion(g, 16 + shownPilot, originX + planeX, originY + skyTop + (planeY >> 16));
				else
						menuSheet.drawRegion(g, shownPilot, originX + planeX, originY + skyTop + (planeY >> 16));
				g.setClip(originX, originY, width, height);
				textBuffer.setLength(0);
				textBuffer.append(statLabels[shownPilot]);

				if (pilotLocked[shownPilot])
				{
						// A locked pilot's name gets statLabels[8] in parentheses.
						textBuffer.append(" (" + statLabels[8] + ")");
				}

				drawText(g, textBuffer, originX + (width >> 1), originY + skyTop + skyHeight + 5, Graphics.TOP | Graphics.HCENTER, font, darkFont, true);
				// The rows start two and a half line heights above the midpoint; each row is one
				// line plus 2 pixels below the last.
				statsY -= (font.getLineHeight() >> 1) * 5;
				for (int i = 0; i < gaugeFill.length; i++)
				{
						drawText(g, statLabels[4 + i], originX + (width >> 1) - font.getStringWidth(statLabels[4 + i]) - margin, statsY + i * (font.getLineHeight() + (margin)), 0, font, darkFont, true);
						// Labels end 2 pixels left of the screen center and gauges start 2 pixels
						// right of it.
						if (pilotLocked[shownPilot])
						{
								drawGauge(g, gaugeFill[i], 5, originX + (width >> 1) + margin, statsY + i * (font.getLineHeight() + (margin)), gaugeWidth, font.getLineHeight(), true);
						} else
						{
								drawGauge(g, gaugeFill[i], 5, originX + (width >> 1) + margin, statsY + i * (font.getLineHeight() + (margin)), gaugeWidth, font.getLineHeight(), false);
						}
				}
		}

		/**
		 * Draws segments the full gauge width but clips them to value - 1 pixels, so only the
		 * filled part shows. With step 255 / 5 = 51, unlocked segments run from red 255 green 64
		 * to red 51 green 255; locked ones are grays 64, 115, 166, 217 and 255.
		 */
		private void drawGauge(Graphics g, int value, int segments, int x, int y, int w, int h, boolean locked)
		{
				final int segWidth = (w / segments);
				final int colorStep = 0xff / segments;
				int sRed = 0x40;
				int sGreen = 0xff;
				g.setClip(x, y, value - 1, h);
				for (int i = 0; i < segments; i++)
				{

						if (!locked)
						{
								// The first argument is red, so sGreen is the red channel here and
								// sRed the green one.
								g.setColor(sGreen, sRed, 0);
						} else
						{
								g.setColor(sRed, sRed, sRed);
						}
						g.fillRect(x, y, segWidth, h);
						g.setColor(0);
						g.drawRect(x, y, segWidth - 1, h - 1);
						// Segments are segWidth apart plus a 1 pixel gap; width 58 gives 11 pixels
						// each.
						x += segWidth + 1;
						sGreen -= colorStep;
						sRed += colorStep;
						if (sRed > 255)
								sRed = 0xff;
						if (sGreen < 0)
								sGreen = 0;
				}
				g.setClip(originX, originY, width, height);
		}

		private void drawSoftKeyLabels(Graphics g, int screen)
		{

				// Left label: the overlay always gets barLabels[8], otherwise it depends on the
				// screen; the right label is hidden while the overlay is open.
				textBuffer.setLength(0);
				//left
				if (lockNotice >= 0)
				{
						textBuffer.append(barLabels[8]);
				} else
				{
						switch (screen)
						{
								case 0:
										textBuffer.append(barLabels[8]);
										break;
								case 1:
										textBuffer.append(barLabels[8]);
										break;
								case 2:
										textBuffer.append(barLabels[8]);
										break;
								case 3:
										textBuffer.append(barLabels[8]);
										break;
								case 4:
										textBuffer.append(barLabels[8]);
										break;
								case 5:
										textBuffer.append(barLabels[8]);
										break;
								case 20:
								case 23:
								case 28:
								case 30:
										textBuffer.append(barLabels[6]);
										break;
								case 22:
										// On name entry the left label stays blank until a letter
										// is committed or pending, matching the empty-name check
										// in update.
										if (nameBuffer[0] <= 0 && pendingChar == 0)
												break;
										textBuffer.append(barLabels[8]);
										break;
								case 26:
								case 27:
										textBuffer.append(barLabels[9]);
										break;
								default:
										break;
						}
				}
				drawText(g, textBuffer, originX + 5, originY + height - font.getLineHeight() - 2, 0, font, darkFont, true);
				if (lockNotice < 0)
				{
						//right
						textBuffer.setLength(0);

						switch (screen)
						{
								case 0:
										textBuffer.append(barLabels[1]);
										break;
								case 1:
								case 2:
								case 3:
								case 5:
								case 24:
								case 25:
										textBuffer.append(barLabels[2]);
										break;
								case 20:
								case 23:
								case 28:
								case 30:
										textBuffer.append(barLabels[7]);
										break;
								case 21:
								case 22:
										// The high-score screens label Back one way when opened
										// from the main menu and another way otherwise.
										if (previousScreenId == 0)
										{
												textBuffer.append(barLabels[2]);
										} else
										{
												textBuffer.append(barLabels[12]);
										}
										break;
								default:
										break;
						}
						drawText(g, textBuffer, originX + width - (font.getStringWidth(textBuffer)) - 5, originY + height - font.getLineHeight() - 2, 0, font, darkFont, true);
				}
		}

		/**
		 * Sets up the chase: a sky band in the lower half, clouds queued off the right edge at
		 * speed 6, the mascot at the band's vertical center on the left edge, and the plane 60
		 * pixels plus its own width behind it.
		 */
		private void initChaseScene()
		{

				skyHeight = (height >> 2) + 35;
				skyTop = (height >> 1) - 5;
				// The plane's y is relative to skyTop and centered in the band, and bobbing starts
				// at half a pixel per tick.
				planeY = ((skyHeight >> 1) - (menuSheet.getRegionHeight(0) >> 1)) << 16;
				planeSpeedY = (int) (0.500f * (1 << 16));
				for (int i = scenery.length; --i >= 0;)
				{
						scenery[i][0] = 8 + randomInt(3);
						scenery[i][1] = width + (i * (width / 3));
						scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) / 2));
						scenery[i][3] = 6;
				}
				// The mascot's y is absolute, at the middle of the band.
				physics[1] = (skyTop + (skyHeight >> 1)) << 16;
				physics[0] = 0 << 16;
				planeX = (physics[0] >> 16) - menuSheet.getRegionWidth(0) - 60;
				flipped = false;
				animator.loop("r");
		}

		/**
		 * Moves the clouds and bobbing plane, and the mascot and plane together 3 pixels per tick
		 * so their gap stays fixed. When the plane leaves one side both turn around and re-enter
		 * from that side with the mascot leading.
		 */
		private void updateChaseScene()
		{
				final int unitSpeed = 3;
				for (int i = scenery.length; --i >= 0;)
				{
						if (scenery[i][1] < (-menuSheet.getRegionWidth(scenery[i][0])))
						{
								scenery[i][0] = 8 + randomInt(3);
								scenery[i][1] = width;
								scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) >> 1));
								scenery[i][3] = 1 + randomInt(3);
						} else
						{

								scenery[i][1] -= scenery[i][3];
						}
				}

				// Same bobbing as the pilot screen, except the reversal triggers at exactly one
				// pixel per tick.
				if (planeSpeedY >= (1 << 16) || planeSpeedY <= (-1 * (1 << 16)))
				{
						bobbingUp = !bobbingUp;
				}
				if (bobbingUp)
				{
						planeSpeedY -= 3276;

				} else
				{
						planeSpeedY += 3276;

				}
				planeY += planeSpeedY;
				if (flipped)
				{
						planeX -= unitSpeed;
						physics[0] -= (unitSpeed * (1 << 16));
				} else
				{

						planeX += unitSpeed;
						physics[0] += (unitSpeed * (1 << 16));
				}
				// The plane is 60 pixels past the right edge: the mascot restarts at the right
				// edge facing left, with the plane 60 pixels plus its width behind it.
				if (!flipped && planeX > width + 60)
				{
						animator.loop("l");
						flipped = true;
						physics[0] = width << 16;
						planeX = (physics[0] >> 16) + 60 + menuSheet.getRegionWidth(0);
				} else if (flipped && planeX < (-menuSheet.getRegionWidth(0)) - 60)
				{
						animator.loop("r");
						flipped = false;
						// -1835008 is -28 << 16, placing the mascot 28 pixels off the left edge.
						physics[0] = -1835008;
						planeX = (physics[0] >> 16) - 60 - menuSheet.getRegionWidth(0);
				}
		}
		/**
		 * Selects plane region 20 (facing back) instead of 0 in the chase scene.
		 */
		private boolean flipped;
		/**
		 * Crash scene step 0 to 8, advanced by updateCrashScene and read by drawCrashScene.
		 */
		private int phase;
		/**
		 * Tick count when the current crash step started; steps compare tickCount against it.
		 */
		private long phaseStartTime;
		/**
		 * Flips every tick in crash steps 4, 5 and 7 to alternate the shake direction.
		 */
		private boolean shakeDown;

		/**
		 * The mascot is drawn inside the sky clip, so it is hidden outside the band.
		 */
		private void drawChaseScene(Graphics g)
		{
				drawMenuBackground(g);
				g.setClip(originX, originY + skyTop, width, skyHeight);
				g.setColor(0x8bcaee);
				g.fillRect(originX, originY + skyTop, width, skyHeight);
				for (int i = scenery.length; --i >= 0;)
				{

						menuSheet.drawRegion(g, scenery[i][0], originX + scenery[i][1], originY + skyTop + scenery[i][2]);
				}
				if (flipped)
				{

						menuSheet.drawRegion(g, 20, originX + planeX, originY + skyTop + (planeY >> 16));
				} else
				{

						menuSheet.drawRegion(g, 0, originX + planeX, originY + skyTop + (planeY >> 16));
				}
				drawMascot(g);
				g.setClip(originX, originY, width, height);
		}

		/**
		 * Draws one screen's menu rows from its screenLayouts row: start y, end y, item count and
		 * first label index. Rows are spaced evenly, e.g. scaled rows 120 to 170 with 5 items give
		 * 50 / 4 = 12 pixels, at 120, 132, 144, 156 and 168.
		 */
		private void drawMenuItems(Graphics g, int screen)
		{

				int startLabelPos = screenLayouts[screen][0];
				int spacing;
				// A single item gets spacing 0, avoiding a division by zero.
				if (screenLayouts[screen][3] > 1)
				{
						spacing = (screenLayouts[screen][1] - screenLayouts[screen][0]) / (screenLayouts[screen][3] - 1);
				} else
				{
						spacing = 0;
				}
				for (int i = 0; i < screenLayouts[screen][3]; i++)
				{

						// The music row of the settings screen gets a suffix: barLabels[5] when
						// the player mode is 0, otherwise barLabels[4].
						if (screen == 1 && i == 0)
						{
								textBuffer.setLength(0);
								textBuffer.append(menuLabels[screenLayouts[screen][4] + i]);
								if (musicPlayer.getMode() == 0)
								{
										textBuffer.append(": " + barLabels[5]);
								} else
								{
										textBuffer.append(": " + barLabels[4]);
								}

						} else if (screenId == 0)
						{

								if (i == 3)
								{

										textBuffer.setLength(0);
										textBuffer.append(menuLabels[screenLayouts[screen][4] + i]);
								} else if (i > 3)
								{

										textBuffer.setLength(0);

										textBuffer.append(menuLabels[screenLayouts[screen][4] + i]);
								} else
								{

										textBuffer.setLength(0);
										textBuffer.append(menuLabels[screenLayouts[screen][4] + i]);
								}
						} else
						{

								textBuffer.setLength(0);
								textBuffer.append(menuLabels[screenLayouts[screen][4] + i]);
						}

						// The highlighted row gets a dark blue bar 1 pixel above and 2 pixels
						// taller than a line, and text in selectedStyle.
						if (selectedOption == i)
						{

								g.setColor(0x1550b0);
								g.fillRect(originX + 10, originY + startLabelPos + spacing * i - 1, width - 20, font.getLineHeight() + 2);
								drawText(g, textBuffer, originX + (width >> 1), originY + startLabelPos + (spacing * i), Graphics.TOP | Graphics.HCENTER, selectedStyle, darkFont, true);
						} else
						{

								drawText(g, textBuffer, originX + (width >> 1), originY + startLabelPos + (spacing * i), Graphics.TOP | Graphics.HCENTER, font, darkFont, true);
						}
				}
		}

		/**
		 * Draws headerLabels[question] centered as a question; question 6 (music on screen 28)
		 * skips the menu background.
		 */
		private void drawQuestion(Graphics g, int question)
		{
				int headerY;
				if (question != 6)
						drawMenuBackground(g);
				if (question == 5)
				{

						headerY = originY + backgroundImage.getHeight() + (font.getLineHeight() << 1);

				} else
				{

						// The first wrap at y 0 with the extra false argument sets the font's line
						// count, which then places the text block.
						font.resetLineCount();
						drawWrappedSimple(g, headerLabels[question], originX + (width >> 1), 0, font, darkFont, true, width - (20), true, false);
						headerY = originY + height - (font.getLineHeight()) - (height - backgroundImage.getHeight() >> 1) - ((font.getTotalLines() >> 1) * font.getLineHeight());
				}
				drawWrappedSimple(g, headerLabels[question], originX + (width >> 1), headerY, font, darkFont, true, width - (20), true);
		}
		private static byte howToPlayItem = 3;
		private static byte aboutItem = 4;

		/**
		 * Turns the ratio of the reference size to the screen into a rounded integer and divides
		 * the layout values by it. Example 240 by 320: 1760 / 240 is 7 remainder 80, under 120, so
		 * 7; 2080 / 320 is 6 remainder 160, at least 160, so 7.
		 */
		private void applyScreenScale()
		{
				int scaleW = baseWidth / width;
				int scaleH = baseHeight / height;
				if ((baseWidth % width) >= (width / 2))

						scaleW++;
				if ((baseHeight % height) >= (height / 2))

						scaleH++;
				// Only start y, end y and x offset are scaled; the item count and label index
				// columns stay as they are.
				for (int i = 0; i < screenLayouts.length; i++)
				{

						screenLayouts[i][0] /= scaleH;

						screenLayouts[i][1] /= scaleH;
						screenLayouts[i][2] /= scaleW;
				}
				baseSpacing /= scaleW;
				baseOffset /= scaleH;
				baseOffsets[0] /= scaleH;
				baseOffsets[1] /= scaleH;
				scaled = true;
		}

		/**
		 * Replaces every label array with the texts for lang and adds a version line to the about
		 * text, so all screens switch language at once.
		 */
		private void loadLanguage(int lang)
		{
				languageId = (byte) lang;
				menuLabels = loadTexts("/m", 1);
				headerLabels = loadTexts("/m", 3);
				statLabels = loadTexts("/m", 4);
				aboutText = loadText("/a", 1);
				barLabels = loadTexts("/m", 2);
				howToPlayText = loadText("/h", 1);
				lockNotices = loadTexts("/m", 13);
				aboutText.append("\n1.0.3");
		}

		/**
		 * Records the screen being left before overwriting it, resets selection, scroll and arrow
		 * frames, flags the name buffer for clearing, then runs per-screen setup. Callers that
		 * want a different highlight set selectedOption after this returns.
		 */
		public void changeScreen(byte id)
		{
				firstRun = false;

				nameResetPending = true;
				previousScreenId = screenId;
				screenId = id;
				selectedOption = 0;
				scrollOffset = 0;
				leftPressFrames = 0;
				rightPressFrames = 0;

				onScreenChanged(id);
		}

		/**
		 * pause stops all music and resume restarts track 1 in a loop.
		 */
		@Override
		public void pause()
		{
				musicPlayer.stopAll(true);
		}
		@Override
		public void resume()
		{
				musicPlayer.playTrack(1, -1);
		}

		/**
		 * Per-screen setup on entry; screens not listed need none.
		 */
		private void onScreenChanged(int screenId)
		{

				switch (screenId)
				{
						case 2:

								initPilotSelect();
								break;
						// Level selection always opens on level 1 of world 1 with the chosen
						// pilot's portrait and a fresh lock state.
						case 3:
								levelNumber = 1;
								worldNumber = 1;
								loadPortrait(GameScreen.pilot);
								updateLevelLock();
								break;
						case 21:
						case 22:
								loadPortrait(topScorePilot);
								break;
						case 26:
								initCrashScene();
								break;
						case 27:
								initChaseScene();
								break;
						// Screen 29 immediately re-enters changeScreen for screen 4, so
						// previousScreenId ends up as 29.
						case 29:
								changeScreen((byte) 4);
								break;
						default:
								break;
				}
		}

		/**
		 * Inserts six fixed entries through addHighScore, then marks scores as loaded and saves.
		 * An entry below the current last score is skipped by insertScore.
		 */
		private void loadDefaultScores()
		{
				addHighScore("Dastardly", 200000);
				addHighScore("Muttley", 120000);
				addHighScore("Penelope", 60000);
				addHighScore("Hill Mob", 30000);
				addHighScore("Caveman", 10000);
				addHighScore("Doodl", 2000);
				scoresLoaded = true;
				saveData();
		}

		/**
		 * Nine bytes, one per letter, where 0 marks an empty slot.
		 */
		private byte[] nameBuffer = new byte[9];

		/**
		 * A score equal to the last entry still qualifies.
		 */
		public static boolean isHighScore(long score)
		{

				if (score < highScores[highScores.length - 1])
						return false;
				else
						return true;
		}

		/**
		 * Names longer than nine characters are dropped without inserting anything; each character
		 * is narrowed to a byte.
		 */
		private void addHighScore(String name, long score)
		{

				if (name.length() > 9)
						return; // maximum of 9 characters
				byte[] buff = new byte[9];
				for (int i = buff.length; --i >= 0;)
				{
						buff[i] = 0;
				}
				for (int i = 0; i < name.length(); i++)
						buff[i] = (byte) name.charAt(i);
				insertScore(buff, score);
		}

		/**
		 * Puts the name in the first empty slot, or else over the lowest score, then bubble-sorts
		 * the table in descending order. Example: 50000 into 200000, 120000, 60000, 30000, 10000,
		 * 2000 replaces 2000 and sorts up to index 3.
		 */
		private void insertScore(byte[] name, long score)
		{
				if (score < highScores[highScores.length - 1])
						return; // score is too low
				// Matching or beating the top score records the current GameScreen.pilot as the
				// top pilot, which picks the portrait on the score screens.
				if (score >= highScores[0])
						topScorePilot = GameScreen.pilot;
				StringBuffer tempStr = new StringBuffer();
				int index = 0;
				// Zero bytes are skipped, so gaps left by deleting in the middle do not reach the
				// stored name.
				for (int i = 0; i < name.length; i++)
				{
						if (name[i] != 0)
								tempStr.append((char) name[i]);
				}
				boolean placeIsVacant = false;
				// The search records only slots scoring below 999999, starting from index 0.
				long lowestScore = 999999;
				int lowestIndex = 0;
				for (int i = 0; i < highScores.length; i++)
				{

						if (highScores[i] < lowestScore)
						{
								//find the index where the score is the lowest

								lowestScore = highScores[i];
								lowestIndex = i;
						}
						// The scan stops at the first empty name, so a vacant slot is always used
						// before any lowest-score slot.
						if (highScoreNames[i].length() == 0)
						{

								placeIsVacant = true;
								index = i;
								break;
						}
				}
				if (placeIsVacant)
				{

						highScoreNames[index].append(tempStr);
						highScores[index] = score;
				} else
				{

						highScoreNames[lowestIndex].setLength(0);
						highScoreNames[lowestIndex].append(tempStr);
						highScores[lowestIndex] = score;
				}
				// Each pass bubbles a smaller score toward the end; names swap with their scores
				// through the reused tempStr.
				for (int n = highScores.length; --n >= 0;)
				{

						for (int i = 1; i <= n; i++)
						{
								if (highScores[i - 1] < highScores[i])
								{

										long t = highScores[i - 1];
										highScores[i - 1] = highScores[i];
										highScores[i] = t;
										tempStr.setLength(0);
										tempStr.append(highScoreNames[i - 1]);

										highScoreNames[i - 1].setLength(0);
										highScoreNames[i - 1].append(highScoreNames[i]);
										highScoreNames[i].setLength(0);
										highScoreNames[i].append(tempStr);
								}
						}
				}
		}

		/**
		 * Draws gray strips along the top and left edges, shifted up and left by size, as a shadow
		 * under the panel.
		 */
		private void drawShadowBox(Graphics g, int x, int y, int w, int h, int size)
		{
				g.setColor(0x545454);
				g.fillRect(x - size, y - size, size, h);
				g.fillRect(x - size, y - size, w, size);
		}
		private static final BitmapFont selectedStyle = new BitmapFont("10", 16252466);

		/**
		 * Sets up the crash: a sky band centered vertically, clouds queued off the right at speed
		 * 6, and the mascot near the screen center; step 0 begins at the current tick.
		 */
		private void initCrashScene()
		{

				skyHeight = (height >> 2) + 30;
				skyTop = (height >> 1) - (skyHeight >> 1);
				planeX = (width >> 1) - (menuSheet.getRegionWidth(shownPilot) >> 1);
				planeY = 0;
				planeSpeedY = 0;
				for (int i = scenery.length; --i >= 0;)
				{
						scenery[i][0] = 8 + randomInt(3);
						scenery[i][1] = width + (i * (width / 3));
						scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) / 2));
						scenery[i][3] = 6;
				}
				// The mascot starts at width / 2 - 14 and height / 2 - 10 in absolute pixels.
				physics[1] = ((height >> 1) - 10) << 16;
				physics[0] = ((width >> 1) - 14) << 16;
				animator.loop("r");
				phase = 0;
				phaseStartTime = tickCount;
		}

		/**
		 * Scrolls the clouds, then advances one crash step per tick, mostly timed in ticks from
		 * phaseStartTime.
		 */
		private void updateCrashScene()
		{
				for (int i = scenery.length; --i >= 0;)
				{

						if (scenery[i][1] < (-menuSheet.getRegionWidth(scenery[i][0])))
						{
								scenery[i][0] = 8 + randomInt(3);
								scenery[i][1] = width;
								scenery[i][2] = randomInt(skyHeight - (menuSheet.getRegionHeight(scenery[i][0]) >> 1));
						} else
						{
								scenery[i][1] -= scenery[i][3];
						}
				}
				switch (phase)
				{
						// Step 0 waits 40 ticks, then halves the cloud speed to 3 and lets the
						// mascot fly off.
						case 0:
								if (tickCount - phaseStartTime >= 40)
								{
										for (int i = scenery.length; --i >= 0;)
										{
												scenery[i][3] = 3;
										}
										phase = 1;
								}
								break;

						// The mascot moves right 3 pixels per tick; once past the right edge the
						// plane is queued one width off the left edge at the vertical center.
						case 1:

								physics[0] += (int) (3f * (1 << 16));

								if ((physics[0] >> 16) > width)
								{
										phase = 2;

										crashPlaneX = (-menuSheet.getRegionWidth(0)) << 16;
										planeY = ((height >> 1) - (menuSheet.getRegionHeight(0) >> 1)) << 16;
								}
								break;

						// The plane flies in at 3 pixels per tick and is clamped onto the center,
						// then clouds speed back up to 6 and the slowdown begins.
						case 2:

								if (((crashPlaneX >> 16) + (menuSheet.getRegionWidth(0) >> 1)) < (width >> 1))
								{
										crashPlaneX += (int) (3f * (1 << 16));
										// Clamping stops the last step from overshooting the
										// center.
										if (((crashPlaneX >> 16) + (menuSheet.getRegionWidth(0) >> 1)) > (width >> 1))

												crashPlaneX = (((width >> 1) - (menuSheet.getRegionWidth(0) >> 1)) << 16);

								} else
								{
										phaseStartTime = tickCount;
										phase = 3;
										for (int i = scenery.length; --i >= 0;)
										{
												scenery[i][3] = 6;
										}
								}
								break;

						// Every 30 ticks the clouds lose 2 speed, from 6 to 4 to 2 to 0, with a
						// shaking step 4 between each drop.
						case 3:

								if (tickCount - phaseStartTime > 30)
								{

										for (int i = scenery.length; --i >= 0;)
										{
												scenery[i][3] -= 2;
										}
										phaseStartTime = tickCount;
										// All clouds share one speed, so the first row decides; 0
										// moves on to the final shake.
										if (scenery[0][3] == 0)

												phase = 5;
										else

												phase = 4;
								}
								break;

						// Shakes the plane 2 pixels (1 << 17) up or down each tick and returns to
						// step 3 after 30 ticks.
						case 4:

								if (tickCount - phaseStartTime > 30)
								{
										phaseStartTime = tickCount;
										phase = 3;
								}
								if (shakeDown)
								{
										planeY += (1 << 17);
								} else
								{
										planeY -= (1 << 17);
								}
								shakeDown = !shakeDown;
								break;

						// The stopped plane shakes for 30 ticks, then step 6 begins.
						case 5:
								if (shakeDown)
								{
										planeY += (1 << 17);

								} else
								{
										planeY -= (1 << 17);

								}
								shakeDown = !shakeDown;
								if (tickCount - phaseStartTime > 30)
								{
										phaseStartTime = tickCount;
										phase = 6;
								}
								break;

						// After 30 more ticks the plane falls, gaining half a pixel per tick up to
						// 5 pixels per tick, until it is 30 pixels below the screen.
						case 6:

								if (tickCount - phaseStartTime > 30)
								{
										if (planeSpeedY < (5 << 16))
										{

												planeSpeedY += (int) (0.500f * (1 << 16));
												if (planeSpeedY > (5 << 16))
														planeSpeedY = (5 << 16);
										}

										planeY += planeSpeedY;
										if ((planeY >> 16) > (height + 30))
										{
												phaseStartTime = tickCount;
												phase = 7;
										}
								}
								break;

						// Shakes the sky band 2 pixels each tick for 15 ticks.
						case 7:
								if (shakeDown)
								{

										skyTop += 2;
								} else
								{

										skyTop -= 2;
								}
								shakeDown = !shakeDown;
								if (tickCount - phaseStartTime > 15)
								{
										phaseStartTime = tickCount;
										phase = 8;
								}
								break;

						case 8:
								if (tickCount - phaseStartTime > 25)
								{
										// After 25 more ticks the screen switches by direct
										// assignment, skipping changeScreen, so previousScreenId,
										// selectedOption and the other resets are not applied.
										screenId = 0;
								}
								break;
						default:
								break;
				}
		}

		/**
		 * Draws the sky band and clouds, the mascot in steps 0 and 1 or the plane in steps 2 to 6,
		 * then step-specific text above the band.
		 */
		private void drawCrashScene(Graphics g)
		{

				g.setClip(originX, originY + skyTop, width, skyHeight);
				g.setColor(0x8bcaee);
				g.fillRect(originX, originY + skyTop, width, skyHeight);
				for (int i = scenery.length; --i >= 0;)
				{
						menuSheet.drawRegion(g, scenery[i][0], originX + scenery[i][1], originY + skyTop + scenery[i][2]);
				}
				// In steps 7 and 8 neither the mascot nor the plane is drawn, only the shaking
				// band.
				switch (phase)
				{

						case 0:
						case 1:

								drawMascot(g); // start...
								break;

						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
								menuSheet.drawRegion(g, shownPilot, originX + (crashPlaneX >> 16), originY + (planeY >> 16));
								break;
						default:
								break;
				}
				g.setClip(originX, originY, width, height);
				// Steps 3 and 4 show headerLabels[4] wrapped two lines above the band; step 5
				// shows headerLabels[3] on one line.
				switch (phase)
				{

						case 3:
						case 4:
								textBuffer.setLength(0);
								textBuffer.append(headerLabels[4]);

								font.drawWrappedSimple(g, textBuffer, originX + (width >> 1), originY + skyTop - 10 - (font.getLineHeight() << 1), width - 20, 0, true, true);

								break;


						case 5:
								textBuffer.setLength(0);
								textBuffer.append(headerLabels[3]);

								font.drawString(g, textBuffer, originX + (width >> 1), originY + skyTop - 10 - font.getLineHeight(), Graphics.HCENTER);
								break;
						default:
								break;
				}
		}

		/**
		 * Reloads the portrait only when the pilot changes or no image is cached; a failed load
		 * leaves portraitImage null.
		 */
		private void loadPortrait(byte pilot)
		{
				if (portraitPilot != pilot || portraitImage == null)
				{
						try
						{
								portraitImage = null;
								portraitImage = Image.createImage("/f" + pilot + ".png");
						} catch (Exception e)
						{
						}
						// releaseImages runs after every reload attempt, and the pilot is recorded
						// even when the load failed.
						releaseImages();
						portraitPilot = pilot;
				}
		}

		/**
		 * Multi-tap state: last digit code, pending letter, time of the last digit, position in
		 * that digit's row, and whether the pending letter was already committed.
		 */
		private int lastKey;
		private char pendingChar;
		private long lastKeyTime;
		private int keyCycle;
		private boolean keyHandled;
		/**
		 * Rows are indexed by digit value (key - 48): letters first, then the digit itself; rows 0
		 * and 1 hold only their digit, and rows 7 and 9 have five entries.
		 */
		private static final byte[][] keyDigits =
		{
				{
						'0'
				},
				{
						'1'
				},
				{

						'a', 'b', 'c', '2'
				},
				{

						'd', 'e', 'f', '3'
				},
				{

						'g', 'h', 'i', '4'
				},
				{

						'j', 'k', 'l', '5'
				},
				{

						'm', 'n', 'o', '6'
				},
				{

						'p', 'q', 'r', 's', '7'
				},
				{

						't', 'u', 'v', '8'
				},
				{

						'w', 'x', 'y', 'z', '9'
				},
		};
		/**
		 * Six rows of text plus 4 pixels of padding, fixed when the class is first loaded.
		 */
		private static final int scoreTableHeight = ((6 * font.getLineHeight()) + 4);
		/**
		 * Plane x in whole pixels, while planeY is 16.16.
		 */
		private int planeX;

		/**
		 * Left and Right move between levels 1 and 15 and recompute the lock. OK on a locked level
		 * opens notice 2, otherwise the game starts.
		 */
		private void handleLevelSelect()
		{
				// navigate levels horizontally
				if (isKeyDown(GameCanvas.LEFT_PRESSED))
				{

						leftPressFrames = 5; // show LEFT indicator for 5 frames
						rightPressFrames = 0;
						// The level is clamped instead of wrapping.
						if (levelNumber > 1)
								levelNumber--;
						updateLevelLock();

				} else if (isKeyDown(GameCanvas.RIGHT_PRESSED))
				{

						leftPressFrames = 0;
						rightPressFrames = 5; // show RIGHT indicator for 5 frames
						if (levelNumber < 15)
								levelNumber++;
						updateLevelLock();

				} // confirm and start game
				// Tests the same OK keys as update, directly.
				if (isKeyDown(GameCanvas.FIRE_PRESSED) || isKeyDown(65536))
				{
						if (levelLocked)
						{

								if (levelNumber > 10)
								{

										showLockNotice(2);
								} else if (levelNumber > 5)
								{

										showLockNotice(2);
								} else
								{

										showLockNotice(2);

								}
						} else
						{

								startGame();

						}
				}
		}

		private void startGame()
		{

				byte weapon = 0x01;
				// The weapon level carries over from the best result of the previous level when it
				// is above 1, e.g. level 4 reads bestResults[pilot][2][3]; level 1 always starts
				// with 1.
				if (levelNumber > 1 && bestResults[GameScreen.pilot][levelNumber - 2][3] > 1)
				{
						weapon = (byte) (bestResults[GameScreen.pilot][levelNumber - 2][3]);
				}
				System.out.println("Start Game!\nLevel:" + levelNumber + "\nWeapon:" + weapon);
				gameController.switchToGame(levelNumber, weapon, false);
		}

		/**
		 * Recomputes the world and whether the level can be played for the current pilot.
		 */
		private void updateLevelLock()
		{
				// Five levels per world: level 7 gives (6 / 5) + 1 = 2.
				worldNumber = (byte) (((levelNumber - 1) / 5) + 1);

				levelLocked = true;

				// Unlocked when the level is 1 or within unlockedLevel, when the last level of its
				// world has a score of 100, or, for a world's first level, when the previous
				// world's last level does; e.g. level 6 checks index 9, then index 4.
				if (levelNumber == 1 || levelNumber <= unlockedLevel)
						levelLocked = false;
				else if (bestResults[GameScreen.pilot][(worldNumber * 5) - 1][0] == 100)

						levelLocked = false;
				else if (worldNumber > 1 && levelNumber % 5 == 1 && bestResults[GameScreen.pilot][((worldNumber - 1) * 5) - 1][0] == 100)

						levelLocked = false;
		}

		/**
		 * Draws the portrait, the level and world title between the side arrows, then either the
		 * locked message or the best-result rows for the current pilot.
		 */
		private void drawLevelInfo(Graphics g)
		{

				int margin = 2;
				// The portrait is bottom-anchored at y, so y is the row start plus its height plus
				// three lines; the portrait must already be loaded.
				int y = screenLayouts[screenId][0] + portraitImage.getHeight() + (font.getLineHeight() * 3);
				g.drawImage(portraitImage, originX + (width >> 1), originY + y, Graphics.BOTTOM
								| Graphics.HCENTER);
				drawSideArrows(g, margin, originY + y + font.getLineHeight() + (font.getLineHeight() >> 1));
				textBuffer.setLength(0);
				textBuffer.append(headerLabels[8] + " " + levelNumber + " (" + headerLabels[7] + " " + worldNumber + ")");
				// The title is wrapped only when it does not fit between the two arrow regions.
				if (font.getStringWidth(textBuffer) < width - (menuSheet.getRegionWidth(4) + menuSheet.getRegionWidth(5) + 2))
				{
						drawText(g, textBuffer, originX + (width >> 1), originY + y + font.getLineHeight(), Graphics.TOP | Graphics.HCENTER, font, darkFont, true);
				} else
				{
						drawWrappedSimple(g, textBuffer,
										originX + (width >> 1),
										originY + y + (font.getLineHeight() >> 1),
										font,
										darkFont,
										true,
										width - (menuSheet.getRegionWidth(4) + menuSheet.getRegionWidth(5) + 6),
										true);
				}
				// A locked level shows headerLabels[9] halfway between y and the screen bottom
				// instead of any results.
				if (levelLocked)
				{

						textBuffer.setLength(0);
						textBuffer.append(headerLabels[9]);
						drawText(g, textBuffer, originX + (width >> 1), originY + y + ((height - y) >> 1), Graphics.TOP | Graphics.HCENTER, font, darkFont, true);
				} else
				{

						y += font.getLineHeight() * 3;
						textBuffer.setLength(0);
						textBuffer.append(headerLabels[10]);
						drawText(g, textBuffer, originX + (width >> 1), originY + y, Graphics.TOP | Graphics.HCENTER, font, darkFont, true);
						y += (font.getLineHeight() << 1);
						// Labels are right-aligned to end at x1 and values start at x2, a
						// sixteenth of the width on each side of the center.
						int x1 = (width >> 1) - (width >> 4);
						int x2 = (width >> 1) + (width >> 4);
						// Language 2 shifts the labels 11 pixels right.
						if (languageId == 2)
						{

								x1 += 11;
						}
						textBuffer.setLength(0);
						textBuffer.append(headerLabels[11]);
						drawText(g, textBuffer, originX + x1 - font.getStringWidth(textBuffer), originY + y, 0, font, darkFont, true);
						// Five copies of region 26 form the row, then region 25 is drawn over the
						// first bestResults[...][2] positions.
						for (int i = 0; i < 5; i++)
						{
								menuSheet.drawRegion(g, 26, originX + x2 + (i * menuSheet.getRegionWidth(25)), originY + y - 2);
						}
						for (int i = 0; i < bestResults[GameScreen.pilot][levelNumber - 1][2]; i++)
						{

								menuSheet.drawRegion(g, 25, originX + x2 + (i * menuSheet.getRegionWidth(25)), originY + y - 2);
						}
						y += font.getLineHeight() + 2;
						textBuffer.setLength(0);
						textBuffer.append(headerLabels[12]);
						drawText(g, textBuffer, originX + x1 - font.getStringWidth(textBuffer), originY + y, 0, font, darkFont, true);
						textBuffer.setLength(0);
						textBuffer.append(bestResults[GameScreen.pilot][levelNumber - 1][1]);
						drawText(g, textBuffer, originX + x2, originY + y, 0, font, darkFont, true);
						y += font.getLineHeight() + 2;
						textBuffer.setLength(0);
						textBuffer.append(headerLabels[13]);
						drawText(g, textBuffer, originX + x1 - font.getStringWidth(textBuffer), originY + y, 0, font, darkFont, true);
						textBuffer.setLength(0);

						textBuffer.append(bestResults[GameScreen.pilot][levelNumber - 1][0] + " %");

						drawText(g, textBuffer, originX + x2, originY + y, 0, font, darkFont, true);
				}
		}

		/**
		 * Draws the left and right arrows at centerY. While a press counter is above 0 the pressed
		 * region (6 or 7) is drawn, centered within the normal one (4 or 5), and the counter drops
		 * by one per rendered frame.
		 */
		private void drawSideArrows(Graphics g, int margin, int centerY)
		{
				if (leftPressFrames > 0)
				{
						leftPressFrames--;
						menuSheet.drawRegion(g, 6, originX + margin + ((menuSheet.getRegionWidth(4) - menuSheet.getRegionWidth(6) >> 1)), centerY - (menuSheet.getRegionHeight(6) >> 1));
				} else
				{
						menuSheet.drawRegion(g, 4, originX + margin, centerY - (menuSheet.getRegionHeight(4) >> 1));
				}
				if (rightPressFrames > 0)
				{

						rightPressFrames--;
						menuSheet.drawRegion(g, 7, originX + width - margin - menuSheet.getRegionWidth(7) - (menuSheet.getRegionWidth(5) - menuSheet.getRegionWidth(7) >> 1), centerY - (menuSheet.getRegionHeight(7) >> 1));
				} else
				{
						menuSheet.drawRegion(g, 5, originX + width - margin - menuSheet.getRegionWidth(5), centerY - (menuSheet.getRegionHeight(5) >> 1));
				}
		}

		/**
		 * Saves before stopping music and shutting down the app.
		 */
		private void exitGame()
		{

				saveData();
				musicPlayer.stopAll(true);
				midlet.shutdown();
		}
}
