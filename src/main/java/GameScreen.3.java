import javax.microedition.lcdui.Graphics;

public class GameScreen extends Scene {

    private final int baseScale = 0x6666 + (gateTable[currentLevel][1] << 16) / 8;
    private final int baseY;
    private final int lateralStep;
    private final int cellSize;
    private final short baseWidth;
    private final short baseHeight;

    // positions and velocities are 16.16 fixed point
    private int camX;
    private int camY;
    private int velX;
    private int velY;
    private short playerWidth;
    private short playerHeight;
    private byte state;
    private char facing;
    private short blinkTimer;
    private boolean blinkVisible;
    private boolean hitWall;
    private boolean bossActive;
    private long elapsedTime;
    private int levelWidth;
    private int cameraX;
    private int cameraY;
    private static final byte[] directions;
    private static final short[] angleTable;
    private byte pattern;
    private final byte fireInterval;
    private byte[] byteBuf;
    private static final int[][] spriteInfo;
    private long lastShotTime;
    private boolean canShoot;
    private int[][] enemies;
    private boolean autoScroll;
    private boolean airborne;
    private short attackTimer;
    private short levelLength;
    private byte lives;
    private byte phase;
    private boolean confirmed;
    private short bossX;
    private short bossY;
    private byte comboCount;
    private boolean exitPending;
    private static final short[][] bulletStats;
    private int[][] bullets;
    private boolean bonusSpawned;
    private AnimationPlayer display;
    private AnimationPlayer[] spriteViews;
    int savedX;
    int savedY;
    private byte bossPhase;
    private int dragX;
    private int dragY;

    static {
      directions = new byte[]{0, 2, 0, 1, 2, 0, 2, 2, 2, 0, 0, 1, 1, 2, 0};
        angleTable = new short[]{
          180, 135, 90, 45, 0, 225, 270, 315};
        spriteInfo = new int[][]{{3, 8, 10, 1, 7, 8, 0}, {5, 7, 15, 2, 6, 6, 0}, {10, 14, 90, 7, 17, 0, 13107}, {8, 5, 30, 2, 18, 2, 0}, {8, 5, 30, 2, 19, 2, 0}, {5, 15, 15, 1, 53, 8, 0}};
        bulletStats = new short[][]{{30, 40, 20}, {50, 100, 20}};
    }

    private void updateState() {
      if (!hitWall) {
        savedX = camX;
        savedY = camY;
      }
        if (!confirmed) {
          if (phase != 2) {
            if (isHeld(2))
              velY -= baseScale;
            else if (isHeld(64))
              velY += baseScale;
            if (isHeld(32)) {
              velX += lateralStep;
              facing = 'r';
            } else if (isHeld(4)) {
              velX -= lateralStep;
              facing = 'l';
            } else if (wasReleased(32) || wasReleased(4))
              facing = 'u';
            if (wasPressed(256) || wasPressed(65536))
              applyAction(comboCount);
            if (velY > baseY)
              velY = baseY;
            else if (velY < -baseY)
              velY = -baseY;
            if (velX > cellSize)
              velX = cellSize;
            else if (velX < -cellSize)
              velX = -cellSize;
            if (autoScroll) {
              if (camX < 0) {
                camX = 0;
              } else if ((camX >> 16) + playerWidth > levelWidth) {
                camX = levelWidth - playerWidth << 16;
              }
            } else if (camX >> 16 < cameraX) {
              camX = cameraX << 16;
            } else if ((camX >> 16) + playerWidth > cameraX + viewWidth) {
              camX = cameraX + viewWidth - playerWidth << 16;
            }
            if ((camY >> 16) - cameraY > viewHeight - playerHeight) {
              camY = cameraY + viewHeight - playerHeight << 16;
            } else if ((camY >> 16) - cameraY < 0) {
              camY = cameraY << 16;
            }
            camY += velY;
            camX += velX;
            if (!airborne && !hitWall) {
              camY -= 0x20000;
            }
            if (velY > 0) {
              velY -= 19660;
              if (velY < 0) {
                velY = 0;
              }
            } else if (velY < 0) {
              velY += 19660;
              if (velY > 0) {
                velY = 0;
              }
            }
            if (velX > 0) {
              velX -= 19660;
              if (velX < 0) {
                velX = 0;
              }
            } else if (velX < 0) {
              velX += 19660;
              if (velX > 0) {
                velX = 0;
              }
            }
            resolveCollision();
            if (canShoot && state != 2 && lastShotTime < ticks - fireInterval) {
              lastShotTime = ticks;
              for (int byteBuf_idx = 0; byteBuf_idx < byteBuf.length; byteBuf_idx++) {
                byteBuf[byteBuf_idx]++;
                if (byteBuf[byteBuf_idx] >= spriteInfo[byteBuf_idx][3]) {
                  byteBuf[byteBuf_idx] = 0;
                }
              }
              switch (pattern) {
                  case 1:
                    spawnShot(0, 0, 0, 0);
                    break;
                  case 2:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    break;
                  case 3:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(0, -3, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    break;
                  case 4:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    spawnShot(0, 0, 0, 1);
                    break;
                  case 5:
                    spawnShot(0, 0, 0, 0);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 6:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 7:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    spawnShot(0, -2, 0, 0);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 8:
                    spawnShot(-6, -2, 0, 1);
                    spawnShot(6, -2, 0, 1);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 9:
                    spawnShot(-6, 0, 0, 1);
                    spawnShot(6, 0, 0, 1);
                    spawnShot(0, -2, 0, 1);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 10:
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    spawnShot(0, -4, 0, 2);
                    break;
                  case 11:
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    spawnShot(0, -4, 0, 2);
                    break;
                  case 12:
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    spawnShot(-6, 0, 0, 0);
                    spawnShot(6, 0, 0, 0);
                    spawnShot(0, -4, 0, 2);
                    break;
                  case 13:
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 0, 5);
                    break;
                  case 14:
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    break;
                  case 15:
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 16:
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    spawnShot(-6, 0, 65536, 1);
                    spawnShot(6, 0, -65536, 1);
                    break;
                  case 17:
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    spawnShot(-5, 6, 458752, 4);
                    spawnShot(5, 6, -458752, 3);
                    break;
                  case 18:
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    spawnShot(-5, 6, 458752, 4);
                    spawnShot(5, 6, -458752, 3);
                    spawnShot(-5, 12, 458752, 4);
                    spawnShot(5, 12, -458752, 3);
                    break;
                  case 19:
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-5, 0, 32768, 1);
                    spawnShot(5, 0, -32768, 1);
                    spawnShot(0, -4, 0, 1);
                    break;
                  default:
                    spawnShot(-6, 0, 0, 5);
                    spawnShot(0, -3, 0, 5);
                    spawnShot(6, 0, 0, 5);
                    spawnShot(-5, 0, 32768, 1);
                    spawnShot(5, 0, -32768, 1);
                    spawnShot(0, -4, 0, 1);
                    spawnShot(2, -4, -65536, 2);
                    spawnShot(-2, -4, 65536, 2);
                    spawnShot(-5, 5, 458752, 4);
                    spawnShot(5, 5, -458752, 3);
                    spawnShot(-5, 10, 458752, 4);
                    spawnShot(5, 10, -458752, 3);
                    break;
              }
            }
          } else if (attackTimer == 0)
            camY -= 0x40000;
        } else
          moveHeroTowards(bossX, bossY);
        if (blinkTimer < baseHeight >> 2) {
          if (frames % 5L == 0L) {
            blinkVisible = !blinkVisible;
          }
        } else if (blinkVisible) {
          blinkVisible = false;
        }
        if (state == 2 && exitPending) {
          state = 3;
          resetTimer(3000);
          if (lives < 0) {
            try {
              Thread.sleep(2000L);
            } catch (Exception exception) {
            }
            startLoading(false);
            return;
          }
        } else if (state == 3 && exitPending) {
          state = 0;
          bossActive = true;
        }
        if (display.isFinished()) {
          display.play(new StringBuffer().append("").append(facing).append(state).toString());
          if (state == 1) {
            state = 0;
          }
        }
        display.advance();
    }

    private void spawn(int index, int spawnX, int spawnY, int flags) {
        spawnSprite(index, spawnX, spawnY, flags, -1);
    }

    private void spawnSprite(int index, int spawnX, int spawnY, int flags, int reference) {
        if (reference < 0) {
            loadAiSprites((byte)unitStats[index][9]);
        }
        levelLength++;
        int idx = -1;
        for (int slot = 0; slot < enemies.length; slot++) {
            if (enemies[slot][3] == 0) {
                idx = slot;
                break;
            }
        }
        if (idx == -1) return;
        switch (flags) {
            case 15:
                spawnY += 8;
                spawnX -= 8;
                break;
            case 16:
                spawnY += 8;
                spawnX += 32;
                break;
            case 17:
                spawnY -= 16;
                spawnX += 8;
                break;
            case 18:
                spawnY += 16;
                spawnX += 8;
                break;
        }
        enemies[idx][0] = index;
        enemies[idx][1] = spawnX << 16;
        enemies[idx][2] = spawnY << 16;
        enemies[idx][3] = unitStats[index][0];
        enemies[idx][8] = flags;
        enemies[idx][9] = 0;
        enemies[idx][10] = unitStats[index][5] >> 1;
        enemies[idx][16] = 0;
        enemies[idx][11] = spawnX << 16;
        enemies[idx][12] = 0;
        enemies[idx][13] = 0;
        enemies[idx][18] = 0;
        enemies[idx][17] = 0;
        if (unitStats[index][4] != 0) {
            enemies[idx][5] = unitStats[index][5] + randomBelow(unitStats[index][6] - unitStats[index][5]);
        }
        spriteViews[idx].loop(new StringBuffer().append(index).append("").append(enemies[idx][13]).toString());
        switch (flags) {
            case 26:
                enemies[idx][7] = -65536;
                enemies[idx][6] = 0;
                break;
            case 27:
                enemies[idx][6] = 0;
                enemies[idx][7] = -32768;
                break;
            case 2:
            case 3:
                enemies[idx][6] = 0;
                enemies[idx][7] = 262144;
                break;
            case 6:
                enemies[idx][6] = 32768;
                enemies[idx][7] = -131072;
                break;
            case 7:
                enemies[idx][6] = 0;
                enemies[idx][7] = -98304;
                break;
            case 9:
            case 10:
                enemies[idx][6] = 0;
                enemies[idx][7] = 196608;
                break;
            case 29:
                enemies[idx][6] = 0;
                enemies[idx][7] = 98304;
                break;
            default:
                enemies[idx][6] = 0;
                enemies[idx][7] = 0;
        }
        if (reference >= 0) {
            enemies[idx][14] = reference;
            enemies[idx][6] = enemies[reference][6];
            enemies[idx][7] = enemies[reference][7];
        } else {
            enemies[idx][14] = -1;
        }
        // attached parts are spawned with this sprite as their reference
        if (unitStats[index][11] != 0) {
            spawnSprite(unitStats[index][11], spawnX + unitStats[index][12], spawnY + unitStats[index][13], 14, idx);
            if (unitStats[index].length > 14 && unitStats[index][14] != 0) {
                spawnSprite(unitStats[index][14], spawnX + unitStats[index][15], spawnY + unitStats[index][16], 23, idx);
                if (unitStats[index].length > 17 && unitStats[index][17] != 0) {
                    spawnSprite(unitStats[index][17], spawnX + unitStats[index][18], spawnY + unitStats[index][19], 24, idx);
                    if (unitStats[index].length > 20 && unitStats[index][20] != 0) {
                        spawnSprite(unitStats[index][20], spawnX + unitStats[index][21], spawnY + unitStats[index][19], 25, idx);
                    }
                }
            }
        }
        if (!bonusSpawned && index == 6) {
            selectUnits(idx, 0, 7, 3, true);
        }
    }

    private void attackPattern(int sprite) {
        if (!confirmed && (enemies[sprite][17] == 0 || enemies[sprite][17] == 0)) {
            int heroAngle;
            if (unitStats[enemies[sprite][0]][7] == 0) {
                heroAngle = angleTable[enemies[sprite][13]];
            } else {
                int angleFixed = angleTo((camX >> 16) + (playerWidth >> 1), camY >> 16, (enemies[sprite][1] >> 16) + (unitStats[enemies[sprite][0]][1] >> 1), (enemies[sprite][2] >> 16) + unitStats[enemies[sprite][0]][2]);
                heroAngle = angleFixed >> 16;
                if (Math.abs(heroAngle - angleTable[enemies[sprite][13]]) > unitStats[enemies[sprite][0]][7]) {
                    return;
                }
            }
            int dirX;
            int dirY;
            switch (unitStats[enemies[sprite][0]][4]) {
                case 1: {
                    dirX = dirX(heroAngle);
                    dirY = dirY(heroAngle);
                    int speed = 2;
                    launch(sprite, -(speed * dirX), -(speed * dirY), 1, 0);
                    return;
                }
                case 3: {
                    int spread = heroAngle - 15;
                    int speed = 131072;
                    launchAtAngle(sprite, 0, 1, spread, speed, 0);
                    launchAtAngle(sprite, 0, 1, heroAngle + 15, speed, 0);
                    launchAtAngle(sprite, 1, 30, heroAngle - 30, speed, 0);
                    launchAtAngle(sprite, 1, 30, heroAngle + 30, speed, 0);
                    return;
                }
                case 4: {
                    dirX = dirX(heroAngle);
                    dirY = dirY(heroAngle);
                    int speed = 3;
                    launch(sprite, -(speed * dirX), -(speed * dirY), 1, 0);
                    return;
                }
                case 5:
                    int offsetX = unitStats[enemies[sprite][0]][1] >> 1;
                    int offsetY = unitStats[enemies[sprite][0]][2] - 5;
                    spawnBullet(sprite, offsetX, offsetY, 1);
                    return;
                case 7: {
                    int speed = 131072;
                    spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                    launchAtAngle(sprite, 2, 23, heroAngle, speed, 0);
                    return;
                }
                case 8:
                    spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                    launch(sprite, 262144, 0, 2, 5);
                    return;
                case 9: {
                    spawnSprite(0, (enemies[sprite][1] >> 16) + (unitStats[enemies[sprite][0]][1] >> 1), (enemies[sprite][2] >> 16) + (unitStats[enemies[sprite][0]][2] >> 1), 4, sprite);
                    spawnSprite(0, (enemies[sprite][1] >> 16) + (unitStats[enemies[sprite][0]][1] >> 1), (enemies[sprite][2] >> 16) + (unitStats[enemies[sprite][0]][2] >> 1), 5, sprite);
                    int spread = heroAngle - 10;
                    int speed = 196608;
                    launchAtAngle(sprite, 0, 0, spread, speed, 0);
                    launchAtAngle(sprite, 0, 0, heroAngle - 40, speed, 0);
                    launchAtAngle(sprite, 0, 0, heroAngle + 10, speed, 0);
                    launchAtAngle(sprite, 0, 0, heroAngle + 40, speed, 0);
                    launchAtAngle(sprite, 0, 30, heroAngle, speed, 0);
                    launchAtAngle(sprite, 0, 30, heroAngle - 25, speed, 0);
                    launchAtAngle(sprite, 0, 30, heroAngle + 25, speed, 0);
                    return;
                }
                case 10:
                    switch ((byte) randomBelow(6)) {
                        case 0:
                        case 1:
                        case 2:
                            spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                            for (int step = 0; step < 10; step++) {
                                spawnMover(sprite, 327680, 0, 4, step << 1, (byte) 4);
                                spawnMover(sprite, 327680, 0, 4, step << 1, (byte) 5);
                            }
                            return;
                        case 3:
                            spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f3").toString());
                            spawnBullet(sprite, spriteViews[sprite].getX(4) + 5, 10 + spriteViews[sprite].getY(4), 0);
                            return;
                        case 4:
                        case 5:
                            spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f2").toString());
                            spawnMover(sprite, 262144, 0, 2, 45, (byte) 0);
                            spawnMover(sprite, 262144, 0, 2, 25, (byte) 1);
                            spawnMover(sprite, 262144, 0, 2, 25, (byte) 2);
                            spawnMover(sprite, 262144, 0, 2, 45, (byte) 3);
                            return;
                        default:
                            return;
                    }
                case 11:
                    switch ((byte) randomBelow(3)) {
                        case 0:
                            spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                            launch(sprite, 131072, 0, 5, 5);
                            return;
                        case 1:
                        case 2:
                            for (int step = 0; step < 20; step += 2) {
                                spawnMover(sprite, 196608, 0, 4, step << 1, (byte) 1);
                                spawnMover(sprite, 196608, 0, 4, step << 1, (byte) 2);
                            }
                            return;
                        default:
                            return;
                    }
                case 12: {
                    int spread = heroAngle + 30;
                    int speed = 131072;
                    launchAtAngle(sprite, 0, 0, spread, speed, 0);
                    launchAtAngle(sprite, 0, 2, spread, speed, 0);
                    launchAtAngle(sprite, 0, 4, spread, speed, 0);
                    launchAtAngle(sprite, 0, 0, heroAngle - 30, speed, 0);
                    launchAtAngle(sprite, 0, 2, heroAngle - 30, speed, 0);
                    launchAtAngle(sprite, 0, 4, heroAngle - 30, speed, 0);
                    return;
                }
                case 13:
                    switch ((byte) randomBelow(2)) {
                        case 0:
                            spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                            bossPhase = 1;
                            return;
                        case 1:
                            spriteViews[sprite].loop(new StringBuffer().append(enemies[sprite][0]).append("f1").toString(), 3);
                            for (int step = 0; step < 20; step += 2) {
                                spawnMover(sprite, 196608, 0, 4, step << 1, (byte) 1);
                                spawnMover(sprite, 196608, 0, 4, step << 1, (byte) 2);
                            }
                            return;
                        default:
                            return;
                    }
                case 14:
                    spriteViews[sprite].play(new StringBuffer().append(enemies[sprite][0]).append("f").toString());
                    bossPhase = 1;
                    return;
                case 15: {
                    int spread = heroAngle;
                    int speed = 196608;
                    launchAtAngle(sprite, 3, 0, spread, speed, 0);
                    launchAtAngle(sprite, 3, 2, spread, speed, 0);
                    launchAtAngle(sprite, 3, 4, spread, speed, 0);
                    return;
                }
                default:
            }
        }
    }

    private void spawnBullet(int enemy, int offsetX, int offsetY, int type) {
        int idx = -1;
        for (int slot = 0; slot < bullets.length; slot++) {
            if (bullets[slot][7] == 0) {
                idx = slot;
                break;
            }
        }
        if (idx == -1) return;
        bullets[idx][0] = type;
        bullets[idx][1] = enemy;
        bullets[idx][2] = offsetX;
        bullets[idx][3] = offsetY;
        switch (type) {
            case 0:
                bullets[idx][4] = camX + (playerWidth >> 1 << 16);
                bullets[idx][5] = camY + (playerHeight >> 1 << 16);
                break;
            case 1:
                bullets[idx][4] = camX;
                bullets[idx][5] = cameraY + viewHeight - 8 << 16;
                break;
        }
        bullets[idx][6] = bulletStats[type][0];
        bullets[idx][7] = bulletStats[type][1];
        bullets[idx][8] = bullets[idx][4];
        bullets[idx][9] = bullets[idx][5];
    }

    private void updateBullets() {
        int idx;
        for (idx = 0; idx < bullets.length; idx++) {
            if (bullets[idx][7] != 0) {
                if (enemies[bullets[idx][1]][3] > 0) {
                    if (bullets[idx][6] > 0) {
                        bullets[idx][6]--;
                        if (ticks % 5L == 0L) {
                            spawnParticles((enemies[bullets[idx][1]][1] >> 16) + bullets[idx][2], (enemies[bullets[idx][1]][2] >> 16) + bullets[idx][3], 13, 0, -2);
                        }
                    } else {
                        switch (bullets[idx][0]) {
                            case 1:
                                if (bullets[idx][4] < camX + (playerWidth << 15)) {
                                    bullets[idx][4] += 65536;
                                } else if (bullets[idx][4] > camX + (playerWidth << 15)) {
                                    bullets[idx][4] -= 65536;
                                }
                                if (bullets[idx][4] >> 16 < cameraX + playerWidth || bullets[idx][4] >> 16 > cameraX + viewWidth - playerWidth) {
                                    if (bullets[idx][5] < camY) {
                                        bullets[idx][5] += 65536;
                                    } else {
                                        bullets[idx][5] -= 65536;
                                    }
                                }
                                break;
                        }
                        bullets[idx][7]--;
                        if (ticks % 5L == 0L) {
                            spawnParticles(bullets[idx][8] >> 16, bullets[idx][9] >> 16, 12, 0, -2);
                        }
                        if (segmentHitsBox(enemies[bullets[idx][1]][1] + (bullets[idx][2] << 16), enemies[bullets[idx][1]][2] + (bullets[idx][3] << 16),
                                bullets[idx][4], bullets[idx][5], camX, camY, playerWidth << 16, playerHeight << 16)) {
                            tickTimer(6);
                            bullets[idx][8] = dragX;
                            bullets[idx][9] = dragY;
                        } else {
                            bullets[idx][8] = bullets[idx][4];
                            bullets[idx][9] = bullets[idx][5];
                        }
                    }
                } else {
                    bullets[idx][7] = 0;
                }
            }
        }
    }

    private void drawBullets(Graphics g) {
        for (int idx = 0; idx < bullets.length; idx++) {
            if (bullets[idx][7] != 0 && bullets[idx][6] == 0) {
                int startX = screenOffsetX + (enemies[bullets[idx][1]][1] >> 16) + bullets[idx][2] - cameraX;
                int startY = screenOffsetY + (enemies[bullets[idx][1]][2] >> 16) + bullets[idx][3] - cameraY;
                int endX = screenOffsetX + (bullets[idx][8] >> 16) - cameraX;
                int endY = screenOffsetY + (bullets[idx][9] >> 16) - cameraY;
                switch (bullets[idx][0]) {
                    case 0:
                        drawBulletSprite(g, startX, startY, endX, endY, 4, true, true, 255, 0, 0, 0, 70, 70);
                        break;
                    case 1:
                        if (frames % 2L == 0L) {
                            drawBulletSprite(g, startX, startY, endX, endY, 4, true, true, 155, 0, 0, 0, 70, 70);
                        } else {
                            drawBulletSprite(g, startX, startY, endX, endY, 4, true, true, 255, 0, 0, 0, 70, 70);
                        }
                        break;
                }
            }
        }
    }
}
