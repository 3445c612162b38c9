import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {
	public static byte currentLevel = 0;

	private final static int[][] spriteInfo = { { 3, 8, 10, 1, 7, 8, 0 }, { 5, 7, 15, 2, 6, 6, 0 },
	{ 10, 14, 90, 7, 17, 0, 13107 }, { 8, 5, 30, 2, 18, 2, 0 }, { 8, 5, 30, 2, 19, 2, 0 },
	{ 5, 15, 15, 1, 53, 8, 0 } };

	private final static short[][] itemTable = { { 5, 6, 6, 10 }, { 30, 6, 6, 10 }, { 45, 10, 17, 25 }, { 47, 3, 7, 15 }, { 52, 5, 15, 15 },
	{ 51, 10, 13, 200 } };

	private final static short[][] effectSlots = new short[10][4];

	private final static int[][] attackParams = { { 15, 24, 300, 16, 5 }, { 250, 250, 500, 28, 1 } };

	public static StringBuffer[] helpTexts;

	private final int clipX;

	private final int clipY;

	private final int fixedOffset;

	private final short baseWidth, baseHeight;

	private short playerWidth, playerHeight;

	private MapData tileMap;

	private short mapCols, mapRows;

	private int scrollRange;

	private int cameraX, cameraY;

	private int cameraOffsetX, cameraOffsetY;

	private byte tileCols, gridRows;

	private short animFrameMax, tileWidth;

	private short scrollTileX, animFrame;

	private int[][][] mapData;

	private Image bgImage;

	private Image backBuffer;

	private Graphics backGraphics;

	private short blinkTimer;

	private short barHeight;

	private short barIconOffset;

	private boolean blinkVisible;

	private boolean gameOver;

	private boolean wonLevel;

	private byte barOffsetY;

	private short barY;

	private long lastScore;

	private byte bestWave;

	private byte bestScore;

	private StringBuffer scoreText;

	private Image flashImage;

	private int[][] movers;

	private int[][] collision;

	private int[][] enemies;

	private int spawnCounter;

	private short[][] bombState;

	private AnimationPlayer[] spriteViews;

	private SpriteAnimation aiSprite;

	private AnimationPlayer display;

	private AnimationPlayer playerIdleSprite;

	private AnimationPlayer[] effectSprites;

	private int[][] bullets2;

	private AnimationPlayer[] bombSprites;

	private int[][] markerState;

	private int[][] floatingTexts;

	private StringBuffer[] cacheTexts;

	private int[] animParams;

	private byte blinkStep;

	private short ammo;

	private byte lives;

	private byte blinkPhase;

	private short introOffsetY;

	private long distanceTravelled;

	private byte phase;

	private byte currentStage;

	private byte comboCount;

	private int menuSlide;

	private boolean panelVisible;

	private byte menuSelection;

	private boolean inMenu;

	private boolean confirmExit;

	private int menuScroll;

	private long loadStartTime;

	private boolean blinkOn;

	private byte chainHead;

	private byte bulletCount2;

	private byte selectedRow;

	private boolean bonusSpawned;

	private boolean chainLooped;

	private boolean airborne;

	private int bulletCount;

	private byte bulletRadius;

	private void drawScoreBar(Graphics g) {
		sprites.drawRegion(g, 0, screenX, screenY + 1);
		if (lastScore != score) {
			scoreText.setLength(0);
			scoreText.append((int) score);
			lastScore = score;
			drawDigits(backGraphics);
			bulletCount = backBuffer.getWidth();
		}
		g.drawImage(backBuffer, screenX + 2 + sprites.getRegionWidth(0), screenY, 0);
		if (comboCount >= 0 && menuSlide < 12) {
			menuSlide += 2;
			if (menuSlide > 12) {
				menuSlide = 12;
			}
		} else if (comboCount < 0 && menuSlide > -20) {
			menuSlide -= 2;
			if (menuSlide < -20) {
				menuSlide = -20;
			}
		}
		if (menuSlide > -20) {
			g.setColor(0x8888);
			g.fillRect(screenX + menuSlide, barY - 20 - 2, 20, 20);
			g.setColor(0);
			g.drawRect(screenX + menuSlide, barY - 20 - 2, 20, 20);
			if (comboCount >= 0) {
				sprites.drawRegion(g, attackParams[comboCount][3], screenX + menuSlide + 10
				- (sprites.getRegionWidth(attackParams[comboCount][3]) >> 1),
				barY - 10 - 2 - (sprites.getRegionHeight(attackParams[comboCount][3]) >> 1));
			}
		}

		int iconY = barY - barOffsetY + 1;
		if (blinkTimer == baseHeight) {
			sprites.drawRegion(g, 23, screenX + 2, iconY - barIconOffset);
		} else {

			sprites.drawRegion(g, 24, screenX + 2, iconY - barIconOffset);
			g.setClip(screenX, iconY - barHeight, screenWidth, barHeight);
			sprites.drawRegion(g, 23, screenX + 2, iconY - barIconOffset);
			g.setColor(0xFFFFFF);
			g.fillRect(screenX + 3, iconY - barHeight, 5, 1);
			g.setClip(clipX, clipY, screenWidth, screenHeight);
		}

		if (blinkVisible) {
			sprites.drawRegion(g, 26, screenX + 1, barY - barOffsetY);
		} else {
			sprites.drawRegion(g, 25, screenX, barY - barOffsetY);
		}

		int y = screenY + 1;
		int x = ammo;
		int i = lives;
		while (--i >= 0) {
			x -= 2 + blinkStep;
			if (i == blinkPhase) {
				sprites.drawRegion(g, 11, x, y);
			} else {
				sprites.drawRegion(g, 10, x, y);
			}
		}

		if (elapsedTime % 3 == 0) {
			blinkPhase++;
			if (blinkPhase > 30) {
				blinkPhase = 0;
			}
		}

		int btnY = screenY + screenHeight;
		if (finished) {
			if (!confirmExit) {
				g.drawImage(buttonImages[1], screenX, btnY, 36);
			}
			g.drawImage(buttonImages[2], screenX + screenWidth, btnY, 40);
		} else {
			if (panelVisible) {
				g.setColor(243, 126, 1);
				g.fillRect(screenX, screenY + screenHeight - buttonImages[1].getHeight(), font.getStringWidth(labels[13]) + 4,
				buttonImages[1].getHeight());
				g.setColor(255, 85, 0);
				g.drawRect(screenX, screenY + screenHeight - buttonImages[1].getHeight(), font.getStringWidth(labels[13]) + 3,
				buttonImages[1].getHeight() - 1);
				drawLabel(g, labels[13], screenX + 2, screenY + screenHeight - buttonImages[1].getHeight() + 2, 0, font, menuFont, true);
			}
			g.drawImage(buttonImages[0], screenX + screenWidth, btnY, 40);
		}
	}

	private void drawGround(Graphics g) {
		int baseY = animFrame - animFrameMax;
		int startX = scrollTileX - tileWidth;

		// fills the screen column by column
		while (true) {
			if (baseY < screenHeight) {
				g.drawImage(introImage, screenX + startX, screenY + baseY, 0);
				baseY += animFrameMax;
				continue;
			}
			baseY = animFrame - animFrameMax;
			startX += tileWidth;
			if (startX >= screenWidth) {
				if (phase == 2) {
					int ix = bgImage.getWidth();
					drawImageRegion(g, bgImage, 0, 33, ix, bgImage.getHeight() - 33, screenX + (screenWidth >> 1) - (ix >> 1),
					screenY + introOffsetY + 33, 0);
				}
				return;
			}
		}
	}

	private int camX, camY;

	private void drawTileMap(Graphics g) {
		int tileMapId = 0;
		int bgId = 0;
		int layer = 0;

		int startX = cameraX >> 5;
		int startY = cameraY >> 5;

		cameraOffsetX = cameraX % 32;
		cameraOffsetY = cameraY % 32;

		for (int gy = gridRows; --gy >= 0;) {
			if (gy + startY > mapRows - 1 || gy + startY < 0) {
				continue;
			}

			for (int gx = tileCols; --gx >= 0;) {
				if (gx + startX > mapCols - 1) {
					continue;
				}

				tileMapId = tileMap.tiles[layer][gy + startY][gx + startX] - 1;
				if (tileMapId < 0)
					continue;
				{
					if (blinkOn && (tileMapId == 31 || tileMapId == 30)) {
						int temp = tileMapId;

						bgId = 4;

						int bx = (bgId % 8) << 5;
						int by = (bgId / 8) << 5;
						drawImageRegion(g, bgImage, bx, by, 32, 32, screenX + (gx << 5) - cameraOffsetX,
						screenY + (gy << 5) - cameraOffsetY, 0);

						tileMapId = temp;
					}
					if (tileMapId == 23 && !blinkOn) {
						tileMapId = 22;
					}

					if (tileMapId >= 64)
						tileMapId -= 64;
					bgId = 0;
				}

				int srcX = 0;
				int srcY = 0;
				if (tileMapId < 1) {

				} else {
					srcX = (tileMapId % 8) << 5;
					srcY = (tileMapId / 8) << 5;
				}
				if (tileMapId == 4 && !blinkOn)
					continue;
				drawImageRegion(g, bgImage, srcX, srcY, 32, 32, screenX + (gx << 5) - cameraOffsetX,
				screenY + (gy << 5) - cameraOffsetY, 0);
			}
		}

	}

	private void drawUnitHealth(Graphics g, int i) {
		int fillWidth = enemies[i][3] * 30 / unitStats[enemies[i][0]][0];
		int offsetY = 0;
		int baseY = screenY + (enemies[i][2] >> 16) + (unitStats[enemies[i][0]][2] >> 1) - cameraY;
		int baseX;

		if (enemies[i][0] == 3 || enemies[i][0] == 12) {
			baseX = screenX + (enemies[i][1] >> 16) + 20 - 15 - cameraX;
		} else {
			baseX = screenX + (enemies[i][1] >> 16) + (unitStats[enemies[i][0]][1] >> 1) - 15 - cameraX;
			if (enemies[i][0] == 4) {
				baseY -= 20;
			}
		}

		g.setColor(0xBB0000);
		g.fillRect(baseX, baseY + offsetY, 30, 4);
		g.setColor(0x00FF00);
		g.fillRect(baseX, baseY + offsetY, fillWidth, 4);
		g.setColor(0x000000);
		g.drawRect(baseX, baseY + offsetY, 30, 4);
	}

	private void drawUnits(Graphics g) {
		for (int tier = 0; tier < 3; tier++) {
			int i = enemies.length;
			while (--i >= 0) {
				if (enemies[i][3] == 0 || unitStats[enemies[i][0]][8] != tier) {
					continue;
				}

				if (enemies[i][0] == 5 ? (enemies[i][1] >> 16) - cameraX + (unitStats[enemies[i][0]][1] << 1) >= 0
				&& (enemies[i][1] >> 16) - unitStats[enemies[i][0]][1] - cameraX <= screenWidth
				: (enemies[i][1] >> 16) - cameraX + unitStats[enemies[i][0]][1] >= 0
				&& (enemies[i][1] >> 16) - cameraX <= screenWidth) {

					if (!inMenu)
						spriteViews[i].advance();
					spriteViews[i].draw(g, screenX + (enemies[i][1] >> 16) - cameraX, screenY + (enemies[i][2] >> 16) - cameraY);
					if (airborne && unitStats[enemies[i][0]][0] > 200 && enemies[i][0] != 10) {
						drawUnitHealth(g, i);
					}
					if (enemies[i][0] == 7)
						g.drawImage(flashImage,
						screenX + (enemies[i][1] >> 16) - cameraX + (unitStats[7][1] >> 1),
						screenY + (enemies[i][2] >> 16) - cameraY + (unitStats[7][2] >> 1), 3);
				}
			}

		}
	}

	private void drawEffects(Graphics g) {
		for (int i = 0; i < effectSlots.length; i++) {
			if (effectSlots[i][0] != 0) {
				if (!inMenu)
					effectSprites[i].advance();
				effectSprites[i].draw(g, screenX + effectSlots[i][1] - cameraX, screenY + effectSlots[i][2] - cameraY);
			}
		}
	}

	private void drawPlayer(Graphics g) {
		int playerX = camX >> 16;
		int playerY = camY >> 16;
		display.draw(g, screenX + playerX - cameraX, screenY + playerY - cameraY);
	}

	private int flashTimer;

	private void resetFlash() {
		flashTimer = 6;
	}

	private void tickFlash() {
		if (--flashTimer <= 0) {
			flashTimer = 0;
		}
	}

	private void clearHook() {
	}

	private void drawFlash(Graphics g) {
		if (flashTimer > 0) {
			int pcx = screenX + (camX >> 16) - cameraX + (playerWidth >> 1);
			int pcy = screenY + (camY >> 16) - cameraY + (playerHeight >> 1);
			if (elapsedTime % (7 - flashTimer) == 0) {
				g.drawImage(flashImage, pcx, pcy, 3);
			}
		}
	}

	private void drawBombs(Graphics g) {
		int i = bombState.length;
		while (--i >= 0) {
			if (bombState[i][0] == 0)
				continue;

			sprites.drawRegion(g, bombState[i][0], screenX + bombState[i][1] - cameraX,
			screenY + bombState[i][2] - cameraY);

			bombSprites[i << 1].draw(g, screenX + bombState[i][3] - cameraX,
			screenY + bombState[i][4] - cameraY);

			bombSprites[(i << 1) + 1].draw(g, screenX + bombState[i][5] - cameraX,
			screenY + bombState[i][6] - cameraY);
		}
	}

	private void drawTexts(Graphics g) {
		for (int i = floatingTexts.length; --i >= 0;) {
			if (floatingTexts[i][0] == 0) {
				continue;
			}
			font.drawString(g, cacheTexts[i], screenX + floatingTexts[i][1] - cameraX,
			screenY + floatingTexts[i][2] - cameraY, 1);
		}
	}

	private void drawStateOverlay(Graphics g) {
		switch (animParams[0]) {
		case 0:
			playerIdleSprite.draw(g, screenX + (camX >> 16) + (playerWidth >> 1) - cameraX,
			screenY + (camY >> 16) - cameraY);
			break;
		case 1:
			switch (animParams[5]) {
			case 0:
				sprites.drawRegion(g, 29, screenX + (animParams[1] >> 16) - cameraX,
				screenY + (animParams[2] >> 16) - cameraY);
				break;
			case 1:
				if (!fadeIn) {
					fadeIn = true;
					g.setColor(0xFFFFFF);
					g.fillRect(clipX, clipY, screenWidth, screenHeight);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void drawMarkers(Graphics g) {
		int i = markerState.length;
		while (--i >= 0) {
			if (markerState[i][0] < 0)
				continue;
			sprites.drawRegion(g, spriteInfo[markerState[i][0]][4], screenX + (markerState[i][1] >> 16) - cameraX,
			screenY + (markerState[i][2] >> 16) - cameraY);
		}
	}

	private boolean fadeIn;

	private void drawTowers(Graphics g) {
		for (int i = 0; i < movers.length; i++) {
			if (movers[i][0] < 0 || movers[i][1] > 0 || movers[i][7] < 8 && enemies[movers[i][2]][0] == 5)
				continue;
			sprites.drawRegion(g, itemTable[movers[i][0]][0], screenX + (movers[i][3] >> 16) - cameraX,
			screenY + (movers[i][4] >> 16) - cameraY);
		}
	}

	private void drawParticles2(Graphics g) {
		for (int j = mapData.length; --j >= 0;) {
			for (int i = 50; --i >= 0;) {
				if (mapData[j][i][0] == 0)
					continue;
				int thatGraphic = mapData[j][i][10];
				if (thatGraphic != 0) {
					sprites.drawRegion(g, thatGraphic, screenX + (mapData[j][i][1] >> 16) - cameraX,
					screenY + (mapData[j][i][2] >> 16) - cameraY);
				} else {
					g.setColor(mapData[j][i][5], mapData[j][i][6], mapData[j][i][7]);
					g.fillArc(screenX + (mapData[j][i][1] >> 16) - cameraX, screenY + (mapData[j][i][2] >> 16) - cameraY,
					mapData[j][i][9], mapData[j][i][9], 0, 360);
					if (collision[mapData[j][i][0]][20] >= 0) {
						g.setColor(collision[mapData[j][i][0]][20]);
						g.drawArc(screenX + (mapData[j][i][1] >> 16) - cameraX,
						screenY + (mapData[j][i][2] >> 16) - cameraY, mapData[j][i][9], mapData[j][i][9], 0, 360);
					}
				}

			}
		}
	}

	private void drawMenuList(Graphics g) {
		int lineHeight = menuFont.getLineHeight();
		int headerHeight = lineHeight;
		int visibleCount = helpTexts.length;
		int contentHeight = visibleCount * (lineHeight + 2);
		int margin = 3;
		int totalHeight = contentHeight + margin * 3;
		int panelWidth = (screenWidth >> 1);
		int panelX = screenX + ((screenWidth - panelWidth) >> 1);
		int panelY = screenY + ((screenHeight - totalHeight) >> 1);

		// panel
		{
			drawPanelBox(g, panelX, panelY + margin + headerHeight, panelWidth, totalHeight - margin - headerHeight,
			13, 139, 242, 4, 4, 4);
			drawPanelBox(g, panelX, panelY, panelWidth, margin + headerHeight, 255, 204, 26, -10, -10,
			-10);
			g.setColor(0x000000);
			g.drawRect(panelX, panelY, panelWidth, totalHeight);
			g.drawRect(panelX, panelY, panelWidth, margin + headerHeight);
			g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, margin + headerHeight - 2);
			menuFont.drawString(g, helpTexts[0], panelX + (panelWidth >> 1), panelY + margin, Graphics.TOP | Graphics.HCENTER);
		}
		int currentY = panelY + (margin * 3 + headerHeight);
		for (int i = 1; i < visibleCount; i++) {
			if ((i - 1) == menuSelection) {
				g.setColor(0x88C1FD);
				g.fillRect(panelX + (margin << 1), currentY, panelWidth - (margin << 2), lineHeight);
			}
			scoreText.setLength(0);
			scoreText.append((Object) helpTexts[i]);
			if (i == 2) {
				if (musicPlayer.getMode() == 0) {
					scoreText.append(new StringBuffer().append(": ")
					.append((Object) labels[5]).toString());
				} else {
					scoreText.append(new StringBuffer().append(": ")
					.append((Object) labels[4]).toString());
				}
			}

			menuFont.drawString(g, scoreText, panelX + (panelWidth >> 1), currentY, Graphics.TOP | Graphics.HCENTER);
			currentY += (lineHeight + 2);
		}
	}

	private void handleSelectKeys() {
		if (isJustPressed(64)) {
			menuSelection = (byte) ((menuSelection + (helpTexts.length - 1) + 1) % (helpTexts.length - 1));
		} else if (isJustPressed(2)) {
			menuSelection = (byte) ((menuSelection + (helpTexts.length - 1) - 1) % (helpTexts.length - 1));
		} else if (isJustPressed(131072)) {
			finished = false;
			if (!panelVisible)
				stop();
		} else if (isJustPressed(256) || isJustPressed(65536)) {
			switch (menuSelection) {
			case 0:
				finished = false;
				if (!panelVisible)
					stop();
				break;
			case 1:
				if (musicPlayer.getMode() == 0) {
					startMusic(true, false);
				} else {
					stopMusic(false);
				}
				break;
			case 2:
				confirmExit = true;
				break;
			case 3:
				endStage(false);
				break;
			default:
				break;
			}
		}
	}

	private void handleScrollKeys() {
		if (isHeld(2)) {
			menuScroll += menuFont.getLineHeight();
			if (menuScroll > 0) {
				menuScroll = 0;
			}
		} else if (isHeld(64)) {
			menuScroll -= menuFont.getLineHeight();
			if (menuScroll < -menuFont.getLineHeight() * (menuFont.getTotalLines() - 5)) {
				menuScroll = -menuFont.getLineHeight() * (menuFont.getTotalLines() - 5);
			}
		}
		if (isJustPressed(131072)) {
			confirmExit = false;
		}
	}

	private void drawSideMenu(Graphics g) {
		int lineHeight = menuFont.getLineHeight();
		int headerHeight = lineHeight;

		int margin = 3;
		int totalHeight = (screenHeight >> 1) + (screenWidth >> 8);
		int panelWidth = (screenWidth >> 1) + (screenWidth >> 3);
		int panelX = screenX + ((screenWidth - panelWidth) >> 1);
		int panelY = screenY + ((screenHeight - totalHeight) >> 1);

		// panel
		{
			drawPanelBox(g, panelX, panelY + margin + headerHeight, panelWidth, totalHeight - margin - headerHeight,
			116, 173, 233, 4, 4, 4);
			drawPanelBox(g, panelX, panelY, panelWidth, margin + headerHeight, 255, 204, 26, -10, -10,
			-10);

			g.setColor(0x000000);
			g.drawRect(panelX, panelY, panelWidth, totalHeight);
			g.drawRect(panelX, panelY, panelWidth, margin + headerHeight);
			g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, margin + headerHeight - 2);
			menuFont.drawString(g, helpTexts[3], panelX + (panelWidth >> 1), panelY + margin, Graphics.TOP | Graphics.HCENTER);
		}
		if (menuScroll != 0) {

			sprites.drawRegion(g, 15, screenX + (screenWidth >> 1) - 7, panelY + margin + headerHeight + 3);
		}
		if (menuScroll != -menuFont.getLineHeight() * (menuFont.getTotalLines() - 5)) {

			sprites.drawRegion(g, 14, screenX + (screenWidth >> 1) - 7, panelY + totalHeight - margin - 8 + 1);
		}

		int contentY = panelY + ((margin << 1) + (headerHeight >> 1) + 14);
		int contentX = panelX + margin;
		int contentWidth = panelWidth - (margin << 1);
		int contentHeight = totalHeight - (margin * 3 + headerHeight + 14);
		int remainder = contentHeight % (lineHeight);
		int adjustedY = contentY + (remainder >> 1);
		int adjustedHeight = contentHeight - (remainder);
		menuFont.resetLineCount();

		g.setClip(contentX, adjustedY, contentWidth, adjustedHeight);
		menuFont.drawWrappedText(g, helpLines, contentX, adjustedY + menuScroll, contentWidth);
		g.setClip(clipX, clipY, screenWidth, screenHeight);
	}

	private void startLoading(boolean flag) {
		inMenu = true;
		loadStartTime = System.currentTimeMillis();
		resetTimer(5000);
		gameOver = true;
		this.wonLevel = flag;
		release();

		try {
			if (flag == false) {
				introImage = Image.createImage("/go.png");
			} else {
				introImage = Image.createImage("/end.png");
			}
		} catch (Exception e) {
		}
	}

	private void recordBest() {
		byte level = currentLevel;
		int progress = phase == 2 ? 100 : (100 - cameraY * 100 / scrollRange);

		if (progress > Records.bestResults[currentLevel][(int) currentStage - 1][0]) {
			Records.bestResults[currentLevel][(int) currentStage - 1][0] = progress;
		}
		if ((int) distanceTravelled > Records.bestResults[currentLevel][(int) currentStage - 1][1]) {
			Records.bestResults[currentLevel][(int) currentStage - 1][1] = (int) distanceTravelled;
		}

		if (bestWave > Records.bestResults[currentLevel][(int) currentStage - 1][2])
			Records.bestResults[currentLevel][(int) currentStage - 1][2] = bestWave;

		if (bestScore > Records.bestResults[currentLevel][(int) currentStage - 1][3])
			Records.bestResults[currentLevel][(int) currentStage - 1][3] = bestScore;

		saveRecords();
	}

	private void drawBackdrop(Graphics g) {
		g.setClip(screenX, screenY, screenWidth, screenHeight);
		g.setColor(0x248CFC);
		g.fillRect(screenX, screenY, screenWidth, screenHeight);
		g.drawImage(introImage, screenX, screenY, 0);
	}

	private void selectUnits(int startIndex, int rowIndex, int count, int offset, boolean followed) {
		chainHead = (byte) startIndex;
		selectedRow = (byte) rowIndex;

		if (count > bullets2.length) {
			bulletCount2 = (byte) bullets2.length;
		} else {
			bulletCount2 = (byte) count;
		}

		bulletRadius = (byte) ((aiSprite.sheet.getRegionWidth(selectedRow) >> 1) - offset);

		bonusSpawned = true;

		chainLooped = followed;

		for (int i = 0; i < bulletCount2; i++) {
			bullets2[i][0] = enemies[chainHead][1];
			bullets2[i][1] = enemies[chainHead][2];
			bullets2[i][5] = unitStats[enemies[chainHead][0]][0] / (bulletCount2 >> 2);
		}
	}

	private Image buttonImages[];

}
