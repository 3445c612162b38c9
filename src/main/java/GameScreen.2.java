import javax.microedition.lcdui.Graphics;

public class GameScreen extends Scene {

  public static int levelIndex = -1;

  private final int baseScale = 26214 + (gateTable[currentLevel][1] << 16) / 8;
  private final int baseX;
  private final int baseY;
  private final int lateralStep;
  private final int cellSize;
  private final short baseWidth;
  private final short baseHeight;

  private int camX;
  private int camY;
  private int velX;
  private int velY;
  private short playerWidth; // Ширина игрока
  private short playerHeight;//Высота игрока

  private byte state;
  private char facing;

  private short blinkTimer;
  private short barHeight;
  private short barIconOffset;

  private long elapsedTime;
  private byte bestWave;

  private byte hitCounter;

  private int levelWidth; //Ширина текущего уровня

  private int cameraX; //позиция экрана
  private int cameraY; //позиция экрана

  private short animFrameMax;
  private short tileWidth;
  private short scrollTileX; //Плавное перемещение фонового изображения
  private short animFrame;   //Кадр анимации

  private static final boolean[] flagTable = new boolean[]{
      false, true, false, true, false, false, true, true, false, false, false, true, true, false, false,
  };

  private byte bestScore;
  private byte[] byteBuf;
  private static final int[][] unitStats = new int[][]{
      {3, 8, 10, 1, 7, 8, 0},
      {5, 7, 15, 2, 6, 6, 0},
      {10, 14, 90, 7, 17, 0, 13107},
      {8, 5, 30, 2, 18, 2, 0},
      {8, 5, 30, 2, 19, 2, 0},
      {5, 15, 15, 1, 53, 8, 0}
  };
  private int[][] movers;

  private final int clipX;
  private final int clipY;

  private int[][] enemies;

  private boolean autoScroll;

  private boolean airborne;
  private boolean dead;

  private boolean retracting;
  private short phaseCounter;
  private short attackTimer;

  private boolean idleFlag;
  private boolean pendingMove;

  private short levelLength;
  private short kills;
  private short bonusPoints;
  private long distanceTravelled;
  private byte lives;

  private StringBuffer[] hintTexts;
  private byte phase;

  private byte currentStage;
  private boolean confirmed;

  private short bossX;
  private short bossY;
  private int[] animParams;
  private boolean collided;

  private static final int[][] attackParams = new int[][]{
      {15, 24, 300, 16, 5},
      {250, 250, 500, 28, 1}
  };

  private final int panelWidth;

  private boolean panelVisible;

  private StringBuffer logBuffer;
  private StringBuffer scoreText;
  private byte attackSize;
  private int[][] baseHealth;

  private short[][] bombs;

  private int[][] bullets2;

  private byte bulletCount2;
  private byte bulletRadius;
  private boolean bonusSpawned;

  private AnimationPlayer playerIdleSprite;
  private int counter;
  private int alertCount;

  private void handleInput() {
    if (counter > 0) {
      counter -= 40;
      distanceTravelled += 40L;
      playTime += 40L;
    }

    if (isKeyPressed(256) || isKeyPressed(65536)) {
      if (counter == 0) {
        if (currentStage == 5 && Settings.pendingHints[2]) {
          scoreText.setLength(0);
          scoreText.append(hintTexts[12]);
          startLevel(scoreText, (byte) 99, true);
          pendingHints[2] = false;
          openMessage();
        } else if (currentStage == 10 && Settings.pendingHints[3]) {
          scoreText.setLength(0);
          scoreText.append(hintTexts[13]);
          startLevel(scoreText, (byte) 99, true);
          pendingHints[3] = false;
          openMessage();
        } else {
          pendingMove = false;
          dead = true;
          panelVisible = false;
        }
      } else {
        distanceTravelled += (long) counter;
        playTime += (long) counter;
        counter = 0;
      }
    }
  }

  private void drawHud(Graphics g) {
    final int lineHeight = BitmapFont.getLineHeight();
    final int pad = 3;

    final int boxWidth = viewWidth - (viewWidth >> 2);
    final int boxHeight = pad + lineHeight * 7;
    final int boxX = viewX + (viewWidth >> 1) - (boxWidth >> 1);
    int boxY = viewY + ((viewHeight - boxHeight) >> 1) + 21;

    if (viewHeight <= 195) {
      boxY += 8;
    }

    fillGradientRect(g, boxX - pad, boxY - pad, boxWidth + (pad << 1), boxHeight + (pad << 1),
        0xb2, 0x72, 0x30, -6, -6, -6);

    g.setColor(0x000000);
    g.drawRect(boxX - pad, boxY - pad, boxWidth + (pad << 1), boxHeight + (pad << 1));

    fillGradientRect(g, boxX, boxY, boxWidth, boxHeight, 0xff, 0xff, 0xff, -8, -8, -6);
    g.setColor(0x000000);
    g.drawRect(boxX, boxY, boxWidth, boxHeight);

    final int x = boxX + pad;
    int y = boxY + pad;

    scoreText.setLength(0);
    scoreText.append(hintTexts[0] + " " + currentStage);
    BitmapFont.drawString(g, scoreText, viewX + (viewWidth >> 1), y, 1);
    y += lineHeight << 1;

    BitmapFont.drawString(g, hintTexts[1], x, y, 0);
    scoreText.setLength(0);
    scoreText.append(kills);
    BitmapFont.drawString(g, scoreText, x + boxWidth - (pad << 1) - BitmapFont.getStringWidth(scoreText), y, 0);
    y += lineHeight;

    BitmapFont.drawString(g, hintTexts[2], x, y, 0);
    scoreText.setLength(0);
    scoreText.append(levelLength - kills - bonusPoints);
    BitmapFont.drawString(g, scoreText, x + boxWidth - (pad << 1) - BitmapFont.getStringWidth(scoreText), y, 0);
    y += lineHeight;

    BitmapFont.drawString(g, hintTexts[3], x, y, 0);
    scoreText.setLength(0);
    scoreText.append(bonusPoints);
    BitmapFont.drawString(g, scoreText, x + boxWidth - (pad << 1) - BitmapFont.getStringWidth(scoreText), y, 0);
    y += lineHeight;

    BitmapFont.drawString(g, hintTexts[4], x, y, 0);
    scoreText.setLength(0);
    scoreText.append(distanceTravelled);
    BitmapFont.drawString(g, scoreText, x + boxWidth - (pad << 1) - BitmapFont.getStringWidth(scoreText), y, 0);
    y += lineHeight;

    BitmapFont.drawString(g, hintTexts[5], x, y, 0);

    final int offx = spriteSheet.frameWidth(22);
    for (int i = 0; i < 5; i++) {
      spriteSheet.drawFrame(g, 50, x + boxWidth - pad - (i + 1) * (offx + 1), y);
    }

    for (int i = 0; i < bestWave; i++) {
      spriteSheet.drawFrame(g, 22, x + boxWidth - pad - (i + 1) * (offx + 1), y);
    }
  }

  private void tickTimer(int dt) {
    if (state != 2 && state != 3) {
      if (alertCount > 0) {
        tickFlash();
      } else {
        if (hitCounter > 0) {
          hitCounter = 0;
        }

        state = 1;

        blinkTimer -= dt;
        if (blinkTimer <= 0) {
          blinkTimer = baseHeight;
          fire();
        }

        barHeight = (short) ((barIconOffset * blinkTimer) / baseHeight);
      }
    }
  }

  private void fire() {
    lives--;
    state = 2;

    spawnSprite((byte) 1, (short) ((camX >> 16) + (playerWidth >> 1)), (short) ((camY >> 16) + (playerHeight >> 1)), (short) -4);

    spawnFloatingText(1000);
    bestScore--;
    if (bestScore < 1) {
      bestScore = 1;
    }
  }

  //Перемещение меню паузы

  private void updatePhase() {
    if (retracting) {
      if (phaseCounter <= 0) {
        phaseCounter = 0;
        retracting = false;
      } else {
        phaseCounter -= 8;
      }
    } else if (dead) {
      if (phaseCounter >= viewHeight) {
        nextLevel();
      } else {
        phaseCounter += 8;
      }
    }
  }

  private void nextLevel() {
    levelIndex = -1;

    recordBest();
    dead = false;
    retracting = true;
    pendingMove = false;
    releaseRefs();

    currentStage++;
    Progress.unlockedLevel = currentStage;

    if (currentStage > 15) {
      currentStage = 15;
      startLoading(true);
    } else {
      init();
      loadLevel(currentStage);
    }
  }

  private void updateAttack() {
    if (animParams[0] < 0) {
      return;
    }

    int i, x1 = 0, y1 = 0, w1 = 0, h1 = 0;

    switch (animParams[0]) {
      case 0:
        if (playerIdleSprite.isFinished()) {
          animParams[0] = -1;
          return;
        }
        playerIdleSprite.update();
        if (playerIdleSprite.getFrame() >= 8) {
          return;
        }
        if (collided) {
          return;
        }
        w1 = attackParams[animParams[0]][0];
        h1 = -playerIdleSprite.getOffsetY(2) + attackParams[animParams[0]][1];
        x1 = (camX >> 16) + (playerWidth >> 1) + playerIdleSprite.getOffsetX(2);
        y1 = (camY >> 16) + (playerWidth >> 1) - h1;
        break;
      case 1:
        switch (animParams[5]) {
          case 0:
            animParams[1] += animParams[3];
            animParams[2] += animParams[4];
            if (!airborne) {
              animParams[2] -= (2 << 16);
            }
            if (frameCounter % 5L == 0L) {
              spawnParticles((animParams[1] >> 16) + spriteSheet.frameWidth(29), animParams[2] >> 16, 17, 0, -2);
            }
            if (animParams[4] < 0 && (animParams[2] >> 16) - cameraY < viewHeight / 3 ||
                animParams[4] > 0 && (animParams[2] >> 16) - cameraY > viewHeight / 3) {
              spawnParticles(animParams[1] >> 16, animParams[2] >> 16, 4, 0, 0);
              spawnParticles(animParams[1] >> 16, animParams[2] >> 16, 5, 0, 0);
              spawnParticles(animParams[1] >> 16, animParams[2] >> 16, 6, 0, 0);
              animParams[5]++;
            }
            break;
          case 1:
            // Тряска экрана
            if (frameCounter % 2L == 0L) {
              viewX++;
              viewY--;
            } else {
              viewX--;
              viewY++;
            }
            animParams[7]++;
            if (animParams[7] > 20) {
              animParams[5]++;
              viewX = clipX;
              viewY = clipY;
            }
            break;
          case 2:
            w1 = attackParams[animParams[0]][0];
            h1 = attackParams[animParams[0]][1];
            x1 = (animParams[1] >> 16) - (w1 >> 1);
            y1 = (animParams[2] >> 16) - (w1 >> 1);
            animParams[5]++;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    for (i = 0; i < enemies.length; i++) {
      if (enemies[i][3] != 0 && enemies[i][1] >> 16 <= viewWidth + cameraX && (enemies[i][1] >> 16) + enemyTypes[enemies[i][0]][1] >= cameraX
          && overlaps(x1, y1, w1, h1, enemies[i][1] >> 16, enemies[i][2] >> 16, enemyTypes[enemies[i][0]][1], enemyTypes[enemies[i][0]][2])) {
        damageEnemy(i, attackParams[animParams[0]][2]);
        if (animParams[0] == 0) {
          collided = true;
          spawnParticles(x1 + (w1 >> 1), y1, 15, 0, 0);
        }
      }
    }

    for (i = 0; i < bombs.length; i++) {
      if (bombs[i][0] != 0 && overlaps(x1, y1, w1, h1, bombs[i][1] * 32, bombs[i][2] * 32, 32, 32)) {
        reduceBombTimer(bombs[i][1], bombs[i][2], attackParams[animParams[0]][2]);
      }
    }

    if (bonusSpawned) {
      for (i = 0; i < bulletCount2; i++) {
        if (bullets2[i][5] != 0 && bullets2[i][0] >> 16 <= viewWidth + cameraX && (bullets2[i][0] >> 16) + (bulletRadius << 1) >= cameraX
            && overlaps(x1, y1, w1, h1, bullets2[i][0] >> 16, bullets2[i][1] >> 16, bulletRadius << 1, bulletRadius << 1)) {
          damageBullet(i, attackParams[animParams[0]][2]);
        }
      }
    }
  }

  private void updateMovement() {
    int offsetX = cameraX;

    if (autoScroll || confirmed && phase != 2) {
      int targetX = (camX >> 16) + (playerWidth >> 1) - (viewWidth >> 1);
      if (cameraX - targetX < -baseWidth) {
        cameraX += baseWidth;
      } else if (cameraX - targetX > baseWidth) {
        cameraX -= baseWidth;
      } else {
        cameraX = targetX;
      }
    }

    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX > levelWidth - viewWidth) {
      cameraX = levelWidth - viewWidth;
    } else {
      if (flagTable[currentStage - 1]) {
        scrollTileX -= cameraX - offsetX;
      } else {
        scrollTileX -= cameraX - offsetX >> 1;
      }
      if (scrollTileX > tileWidth) {
        scrollTileX = 0;
      }
    }

    switch (phase) {
      case 0:
        if (!airborne) {
          cameraY -= 2;
        }
        if (cameraY <= 0) {
          changePhase((byte) 2);
        }
        break;

      case 2:
        if (attackTimer != 0) {
          if (!confirmed) {
            attackTimer += 2;
            if (attackTimer > 0) {
              attackTimer = 0;
            }
          }
          break;
        }
        if (!dead && (camY >> 16) - cameraY < -playerHeight) {
          onFallOut();
        }
        break;
      default:
        break;
    }

    if (phase == 2 && attackTimer == 0) {
      if (!flagTable[currentStage - 1]) {
        animFrame -= 0;
      }
      if (animFrame >= animFrameMax) {
        animFrame = 0;
      }
    } else {
      if (flagTable[currentStage - 1]) {
        animFrame += 2;
      } else {
        animFrame++;
      }
      if (animFrame >= animFrameMax) {
        animFrame = 0;
      }
    }

    if (airborne && idleFlag) {
      airborne = false;
      if (!autoScroll) {
        autoScroll = true;
        setTarget((short) (levelWidth >> 1), (short) (cameraY + (viewHeight >> 2)));
      }
    }
  }

  private void setTarget(short x, short y) {
    confirmed = true;

    bossX = x;
    bossY = y;

    for (int i = 0; i < movers.length; i++) {
      movers[i][0] = -1;
    }
  }

  private byte spawnParticle() {
    byte chosen = -1;
    for (byte i = 6; --i >= 0; ) {
      if (baseHealth[i][0] == 0) {
        chosen = i;
      }
    }

    if (chosen >= 0) {
      baseHealth[chosen][0] = 5;
      baseHealth[chosen][3] = 90;
      baseHealth[chosen][1] = playerHeight * fixedCos(baseHealth[chosen][3]) + (camX) + ((playerWidth - attackSize) << 15);
      baseHealth[chosen][2] = playerHeight * -fixedSin(baseHealth[chosen][3]) + (camY) + ((playerHeight - attackSize) << 15);
      if (chosen % 2 == 0) {
        baseHealth[chosen][4] = 10;
      } else {
        baseHealth[chosen][4] = -10;
      }
      baseHealth[chosen][5] = baseHealth[chosen][1];
      baseHealth[chosen][6] = baseHealth[chosen][2];
      baseHealth[chosen][7] = baseHealth[chosen][1];
      baseHealth[chosen][8] = baseHealth[chosen][2];
      baseHealth[chosen][9] = baseHealth[chosen][1];
      baseHealth[chosen][10] = baseHealth[chosen][2];
    }

    return chosen;
  }

  private void updateParticles2() {
    for (int i = 6; --i >= 0; ) {
      if (baseHealth[i][0] == 0) {
        continue;
      }

      baseHealth[i][3] += baseHealth[i][4];
      if (baseHealth[i][3] > 359) {
        baseHealth[i][3] -= 359;
      } else if (baseHealth[i][3] < 0) {
        baseHealth[i][3] = 359 + baseHealth[i][3];
      }

      baseHealth[i][9] = baseHealth[i][7];
      baseHealth[i][10] = baseHealth[i][8];

      baseHealth[i][7] = baseHealth[i][5];
      baseHealth[i][8] = baseHealth[i][6];

      baseHealth[i][5] = baseHealth[i][1];
      baseHealth[i][6] = baseHealth[i][2];

      baseHealth[i][1] = playerWidth * fixedCos(baseHealth[i][3]) + (camX) + ((playerWidth - attackSize) << 15);
      baseHealth[i][2] = playerWidth * -fixedSin(baseHealth[i][3]) + (camY) + ((playerHeight - attackSize) << 15);

      if (bonusSpawned) {
        for (int j = 0; j < bulletCount2; j++) {
          if (bullets2[j][5] == 0 || bullets2[j][0] >> 16 > viewWidth + cameraX || (bullets2[j][0] >> 16) + (bulletRadius << 1) < cameraX) {
            continue;
          }

          if (baseHealth[i][0] == 0) {
            continue;
          }
          if (overlaps(baseHealth[i][1] >> 16, baseHealth[i][2] >> 16, attackSize, attackSize, bullets2[j][0] >> 16, bullets2[j][1] >> 16, bulletRadius << 1, bulletRadius << 1)) {
            damageBullet(j, 35);
            removeOrbiter(i);
          }
        }
      }
    }
  }

  private void drawParticles(Graphics g) {
    for (byte i = 6; --i >= 0; ) {
      if (baseHealth[i][0] != 0) {
        g.setColor(0xffffff);
        g.drawArc(viewX + (baseHealth[i][9] >> 16) - cameraX, viewY + (baseHealth[i][10] >> 16) - cameraY, attackSize - 6, attackSize - 6, 0, 360);
        g.drawArc(viewX + (baseHealth[i][7] >> 16) - cameraX, viewY + (baseHealth[i][8] >> 16) - cameraY, attackSize - 4, attackSize - 4, 0, 360);
        g.drawArc(viewX + (baseHealth[i][5] >> 16) - cameraX, viewY + (baseHealth[i][6] >> 16) - cameraY, attackSize - 2, attackSize - 2, 0, 360);
        spriteSheet.drawFrame(g, 9, viewX + (baseHealth[i][1] >> 16) - cameraX, viewY + (baseHealth[i][2] >> 16) - cameraY);
      }
    }
  }

  //Возвращает: 'true' если движение закончено, иначе 'false'.

  private boolean moveEnemy(int enemyIdx) {

    int x = (enemies[enemyIdx][1] >> 16) + (enemyTypes[enemies[enemyIdx][0]][1] >> 1);
    int y = enemies[enemyIdx][2] >> 16;

    int destX = enemies[enemyIdx][17];
    int destY = enemies[enemyIdx][18];

    // Quick exit if already at destination
    if (y - destY >= 0 && y - destY <= 0 && x - destX >= 0 && x - destX <= 0) {
      if (enemies[enemyIdx][18] != 0) {
        enemies[enemyIdx][18] = 0;
      }

      if (enemies[enemyIdx][17] != 0) {
        enemies[enemyIdx][17] = 0;
      }

      return true;
    }

    int accelX = fixedDiv(enemies[enemyIdx][6], 6553) >> 16; // 6553 = 0.1 порог торможения
    int accelY = fixedDiv(enemies[enemyIdx][7], 6553) >> 16; // 6553 = 0.1 порог торможения

    //-- Horizontal movement --
    if (enemies[enemyIdx][6] > 0 && x + (accelX * enemies[enemyIdx][6] >> 16) > destX || enemies[enemyIdx][6] < 0 && x - (accelX * enemies[enemyIdx][6] >> 16) < destX) {
      if (x > destX) {
        enemies[enemyIdx][6] += 6553;
        if (enemies[enemyIdx][6] > 0) {
          enemies[enemyIdx][6] = 0;
        }
      } else {
        enemies[enemyIdx][6] -= 6553;
        if (enemies[enemyIdx][6] < 0) {
          enemies[enemyIdx][6] = 0;
        }
      }
    } else {
      if (x > destX) {
        enemies[enemyIdx][6] -= 6553;
      } else if (x < destX) {
        enemies[enemyIdx][6] += 6553;
      }
    }

    //-- Vertical movement --
    if (enemies[enemyIdx][7] > 0 && y + (accelY * enemies[enemyIdx][7] >> 16) > destY || enemies[enemyIdx][7] < 0 && y - (accelY * enemies[enemyIdx][7] >> 16) < destY) {
      if (y > destY) {
        enemies[enemyIdx][7] += 6553;
        if (enemies[enemyIdx][7] > 0) {
          enemies[enemyIdx][7] = 0;
        }
      } else {
        enemies[enemyIdx][7] -= 6553;
        if (enemies[enemyIdx][7] < 0) {
          enemies[enemyIdx][7] = 0;
        }
      }
    } else {
      if (y > destY) {
        enemies[enemyIdx][7] -= 6553;
      } else {
        enemies[enemyIdx][7] += 6553;
      }
    }

    if (enemies[enemyIdx][6] > 196608) {
      enemies[enemyIdx][6] = 196608;
    } else if (enemies[enemyIdx][6] < -196608) {
      enemies[enemyIdx][6] = -196608;
    }

    if (enemies[enemyIdx][7] > 196608) {
      enemies[enemyIdx][7] = 196608;
    } else if (enemies[enemyIdx][7] < -196608) {
      enemies[enemyIdx][7] = -196608;
    }

    // Apply move
    enemies[enemyIdx][1] += enemies[enemyIdx][6];
    enemies[enemyIdx][2] += enemies[enemyIdx][7];

    return false;
  }

  // Используется в режиме полета, двигаемся к точке, а не на фиксированное расстояние.

  private void moveHeroTowards(int x, int y) {
    int x_backup = x, y_backup = y;

    int accelX, destX, destY;
    int accelY;

    x = (camX >> 16) + (playerWidth >> 1);
    y = camY >> 16;

    // Quick exit if already at destination
    if (y - y_backup >= 0 && y - y_backup <= 0 && x - x_backup >= 0 && x - x_backup <= 0) {
      facing = 'u';
      confirmed = false;
      velX = 0;
      velY = 0;

      return;
    }

    destX = x_backup;
    destY = y_backup;

    accelX = fixedDiv(velX, 19660) >> 16; // 19660 = 0.3 порог торможения
    accelY = fixedDiv(velY, 19660) >> 16; // 19660 = 0.3 порог торможения

    //-- Horizontal movement --
    if (velX > 0 && x + (accelX * velX >> 16) > destX || velX < 0 && x - (accelX * velX >> 16) < destX) {
      if (x > destX) {
        velX += 19660;
        if (velX > 0) {
          velX = 0;
        }
      } else {
        velX -= 19660;
        if (velX < 0) {
          velX = 0;
        }
      }
    } else {
      if (x > destX) {
        velX -= lateralStep;
      } else if (x < destX) {
        velX += lateralStep;
      }
    }

    //-- Vertical movement --
    if (velY > 0 && y + (accelY * velY >> 16) > destY || velY < 0 && y - (accelY * velY >> 16) < destY) {
      if (y > destY) {
        velY += 19660;
        if (velY > 0) {
          velY = 0;
        }
      } else {
        velY -= 19660;
        if (velY < 0) {
          velY = 0;
        }
      }
    } else {
      if (y > destY) {
        velY -= baseScale;
      } else {
        velY += baseScale;
      }
    }

    if (velX > cellSize) {
      velX = cellSize;
    } else if (velX < -cellSize) {
      velX = -cellSize;
    }

    if (velY > baseY) {
      velY = baseY;
    } else if (velY < -baseY) {
      velY = -baseY;
    }

    // Apply move
    camX += velX;
    camY += velY;

    // Направление игрока по горизонтальной скорости
    if (velX > 0) {
      facing = 'r';
    } else if (velX < 0) {
      facing = 'l';
    } else {
      facing = 'u';
    }
  }
}
