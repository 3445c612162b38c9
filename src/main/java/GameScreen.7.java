import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {
    private final int levelSpeed = 26214 + (levelTable[level][1] << 16) / 8;
    private final short baseSize;
    private final short basePower;
    // player position and velocity in 16.16 fixed point
    private int playerX;
    private int playerY;
    private int velocityX;
    private int velocityY;
    private short playerWidth;
    private short playerHeight;
    private byte playerState;
    private short power;
    private short powerMax;
    private boolean animToggle;
    private boolean sceneDone;
    private boolean hitCeiling;
    private boolean bounceLocked;
    private Image[] loadingImages;
    private long lastTime;
    private int scoreTextEnd;
    private int hudOffset;
    private byte specialCount;
    private MapData world;
    private short mapTilesX;
    private short mapTilesY;
    private int mapWidth;
    private int mapHeight;
    private int cameraX;
    private int cameraY;
    private int endTimer;
    private int endScore;
    private Image bannerImage;
    private Image scoreBackground;
    private int[][] bullets;
    private byte stockCount;
    private static final int[][] bulletDefs = {{3, 8, 10, 1, 7, 8, 0}, {5, 7, 15, 2, 6, 6, 0}, {10, 14, 90, 7, 17, 0, 13107},
            {8, 5, 30, 2, 18, 2, 0}, {8, 5, 30, 2, 19, 2, 0}, {5, 15, 15, 1, 53, 8, 0}};
    private static final boolean[] groupActive = new boolean[20];
    private int[][][] particles;
    private int[][] particleDefs;
    private final int clipX;
    private final int clipY;
    private int[][] enemies;
    private boolean scrolling;
    private boolean closing;
    private short closeProgress;
    private short bannerY;
    private boolean hintsVisible;
    private byte lives;
    private StringBuffer[] itemNames;
    private byte gameState;
    private short[][] drops;
    private byte powerUpType;
    private byte powerUpCharges;
    private int powerUpTimer;
    private int[] specialShot;
    private boolean shotSpent;
    private boolean animSpent;
    private static final int[][] powerUps = {{15, 24, 300, 16, 5}, {250, 250, 500, 28, 1}};
    private int[][] popups;
    private StringBuffer[] popupTexts;
    private boolean panelVisible;
    private boolean suspended;
    private boolean sideMenuOpen;
    private StringBuffer scoreText;
    private boolean timerDone;
    private long timerStart;
    private int timerDelay;
    private long timerExtra;
    private boolean timerStrict;
    private boolean hazardHit;
    private boolean hazardArmed;
    private long hazardTime;
    private int[][] targets;
    private byte targetCount;
    private byte targetRadius;
    private boolean targetsEnabled;
    private AnimaSprite stateAnim;
    private AnimaSprite[] dropAnims;
    private Image loadingHint;
    int savedX;
    int savedY;
    boolean eighthFrame;
    boolean[] cornerHits;

    private void startTimer(int delay) {
        timerDone = false;
        timerStart = System.currentTimeMillis();
        timerExtra = 0L;
        timerDelay = delay;
        timerStrict = paused || suspended;
    }

    private void updateTimer() {
        if (timerStrict) {
            if (!timerDone && System.currentTimeMillis() - timerStart >= timerDelay) {
                timerDone = true;
            }
        } else if (!paused && !suspended && !timerDone && System.currentTimeMillis() - timerStart >= timerDelay + timerExtra) {
            timerDone = true;
        }
    }

    private void triggerSpecial(int type) {
        if (type == -1) {
            return;
        }
        specialShot[0] = type;
        switch (type) {
            case 0:
                stateAnim.play("" + type);
                animSpent = false;
                break;
            case 1:
                {
                    specialShot[1] = playerX + (playerWidth << 15) - (sheet.getRegionWidth(29) >> 1);
                    specialShot[2] = playerY + (playerHeight << 15);
                    int angle = angleTo(viewW >> 1, viewH / 3, (playerX >> 16) + (playerWidth >> 1) - cameraX, (playerY >> 16) - cameraY) >> 16;
                    int cos = cosOf(angle);
                    int sin = sinOf(angle);
                    int speed = 3;
                    int vx = -(speed * sin);
                    int vy = -(speed * cos);
                    specialShot[3] = vx;
                    specialShot[4] = vy;
                    specialShot[5] = 0;
                    specialShot[6] = 0;
                    specialShot[7] = 0;
                    shotSpent = false;
                    break;
                }
            default:
                break;
        }
        powerUpCharges--;
        if (powerUpCharges == 0) {
            powerUpType = -1;
        }
    }

    private void updateBullets() {
        int found = -1;
        int n = bullets.length;
        while (--n >= 0) {
            int type = bullets[n][0];
            if (type < 0) {
                continue;
            }
            // only bullets inside the visible area stay alive
            if ((bullets[n][2] >> 16) + bulletDefs[type][1] >= cameraY && bullets[n][2] >> 16 <= cameraY + viewH
                    && bullets[n][1] >> 16 <= cameraX + viewW && (bullets[n][1] >> 16) + bulletDefs[type][0] >= cameraX) {
                if (bulletDefs[type][6] != 0) {
                    bullets[n][4] += bulletDefs[type][6];
                }
                bullets[n][1] -= bullets[n][3];
                bullets[n][2] -= bullets[n][4];
                if (scrolling) {
                    bullets[n][2] += 131072;
                }
                int row = bullets[n][2] >> 16 >> 5;
                int col = bullets[n][1] >> 16 >> 5;
                if (row > mapTilesY - 1) {
                    continue;
                }
                if (col >= 0 && col <= mapTilesX - 1) {
                    if (row > 0) {
                        int tile = world.map[0][row][col] - 1;
                        if (tile >= 0 && tile < 32) {
                            switch (tile) {
                                case 4:
                                case 14:
                                case 15:
                                case 30:
                                case 31:
                                case 64:
                                    break;
                                case 5:
                                case 6:
                                case 13:
                                    hitTile(col, row, bulletDefs[bullets[n][0]][2]);
                                    bullets[n][0] = -1;
                                    continue;
                                default:
                                    bullets[n][0] = -1;
                                    continue;
                            }
                        }
                    }
                    if (bullets[n][0] == 2 && frameCount % 3L == 0L) {
                        addParticles((bullets[n][1] >> 16) + (bulletDefs[2][0] >> 1), (bullets[n][2] >> 16) + bulletDefs[2][1], 7, 0, 0);
                    }
                    if (targetsEnabled) {
                        for (int k = 0; k < targetCount; k++) {
                            if (targets[k][5] != 0 && targets[k][0] >> 16 <= viewW + cameraX && (targets[k][0] >> 16) + (targetRadius << 1) >= cameraX
                                    && overlaps(bullets[n][1] >> 16, bullets[n][2] >> 16, bulletDefs[bullets[n][0]][0],
                                    bulletDefs[bullets[n][0]][1], targets[k][0] >> 16, targets[k][1] >> 16, targetRadius << 1, targetRadius << 1)) {
                                damageTarget(k, bulletDefs[bullets[n][0]][2]);
                                removeBullet(n);
                                break;
                            }
                        }
                    }
                    continue;
                }
                bullets[n][0] = -1;
                continue;
            }
            bullets[n][0] = -1;
        }
    }

    private void damageTarget(int index, int damage) {
        targets[index][5] -= damage;
        if (targets[index][5] <= 0) {
            targets[index][5] = 0;
            spawnEffect((byte) 1, (short) ((targets[index][0] >> 16) + targetRadius), (short) ((targets[index][1] >> 16) + targetRadius), (short) -4);
        }
    }

    private void damageEnemy(int index, int damage) {
        enemies[index][3] -= damage;
        if (enemies[index][3] <= 0) {
            killEnemy(index, true);
        }
    }

    private void addPopup(int x, int y, int value) {
        int slot = -1;
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        popups[slot][0] = 20;
        popups[slot][1] = x;
        popups[slot][2] = y;
        popupTexts[slot].setLength(0);
        if (value > 0) {
            popupTexts[slot].append(value);
        } else {
            // negative values are drop types, mapped to their item name
            int index = 0 - value;
            switch (index) {
                case 1:
                    index = 2;
                    break;
                case 2:
                    index = 3;
                    break;
                case 4:
                    index = 1;
                    break;
                case 9:
                    index = 0;
                    break;
                case 16:
                    index = 4;
                    break;
                case 21:
                    index = 6;
                    break;
                case 28:
                    index = 5;
                    break;
                case 55:
                    index = 8;
                    break;
                default:
                    break;
            }
            popupTexts[slot].append(itemNames[index]);
        }
    }

    private void updatePopups() {
        int n = popups.length;
        while (--n >= 0) {
            if (popups[n][0] == 0) {
                continue;
            }
            popups[n][0]--;
            if (popups[n][0] < 0) {
                popups[n][0] = 0;
            }
            popups[n][2] -= 3;
            if (scrolling) {
                popups[n][2] += 2;
            }
        }
    }

    private void addDrop(byte type, short x, short y) {
        if (stockCount > 19 && type == 2 || lives == 5 && type == 1) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i][0] == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        drops[slot][0] = (short) type;
        drops[slot][1] = x;
        drops[slot][2] = y;
    }

    private void updateHazard() {
        if (hazardHit) {
            playSound(6);
            hazardHit = false;
        }
        if (hazardArmed) {
            if (frameCount - hazardTime >= 20L) {
                hazardTime = frameCount;
                hazardArmed = false;
            }
        } else if (frameCount - hazardTime >= 50L) {
            hazardTime = frameCount;
            hazardArmed = true;
        }
    }

    private void updateDrops() {
        int n = drops.length;
        while (--n >= 0) {
            if (drops[n][0] == 0) {
                continue;
            }
            // each drop has two sparkle animations placed at random spots
            if (dropAnims[n << 1].isFinished()) {
                drops[n][3] = (short) (drops[n][1] + randomInt(sheet.getRegionWidth(drops[n][0])));
                drops[n][4] = (short) (drops[n][2] + randomInt(sheet.getRegionHeight(drops[n][0])));
                dropAnims[n << 1].play("1");
            }
            if (dropAnims[(n << 1) + 1].isFinished()) {
                drops[n][5] = (short) (drops[n][1] + randomInt(sheet.getRegionWidth(drops[n][0])));
                drops[n][6] = (short) (drops[n][2] + randomInt(sheet.getRegionHeight(drops[n][0])));
                dropAnims[(n << 1) + 1].play("1");
            }
            dropAnims[n << 1].nextFrame();
            dropAnims[(n << 1) + 1].nextFrame();
            if (overlaps(playerX >> 16, playerY >> 16, playerWidth, playerHeight, drops[n][1], drops[n][2], sheet.getRegionWidth(drops[n][0]),
                    sheet.getRegionHeight(drops[n][0]))) {
                collectDrop(n);
            }
            if (drops[n][2] > cameraY + viewH) {
                drops[n][0] = 0;
            }
            if (scrolling) {
                drops[n][2] += 2;
            }
        }
    }

    private void collectDrop(int index) {
        switch (drops[index][0]) {
            case 1:
                if (lives < 5) {
                    lives++;
                }
                break;
            case 2:
                stockCount++;
                break;
            case 4:
                playSound(power - basePower);
                break;
            case 9:
                {
                    collectBonus();
                    break;
                }
            case 16:
                activatePowerUp((byte) 0);
                break;
            case 21:
                specialCount++;
                break;
            case 28:
                activatePowerUp((byte) 1);
                break;
            case 55:
                triggerBomb();
                break;
            default:
                break;
        }
        addPopup(drops[index][1], drops[index][2], -drops[index][0]);
        drops[index][0] = 0;
        addParticles(drops[index][1], drops[index][2] - 2, 8, 0, 0);
    }

    private void activatePowerUp(byte type) {
        powerUpType = type;
        powerUpCharges = (byte) powerUps[powerUpType][4];
        powerUpTimer = -20;
    }

    private boolean checkCollision() {
        if (playerState == 3) {
            return false;
        }
        int left = (playerX >> 16) + 12 >> 5;
        int right = (playerX >> 16) + playerWidth - 12 >> 5;
        int top = (playerY >> 16) + 12 >> 5;
        int bottom = (playerY >> 16) + playerHeight - 12 >> 5;
        if (right > mapTilesX - 1) {
            right = mapTilesX - 1;
        }
        int col = 0;
        int row = 0;
        int collided = -1;
        int hit = 0;
        // test the four corners of the player box
        for (byte corner = 0; corner < 4; corner++) {
            switch (corner) {
                case 0:
                    col = left;
                    row = top;
                    break;
                case 1:
                    col = right;
                    row = top;
                    break;
                case 2:
                    col = left;
                    row = bottom;
                    break;
                case 3:
                    col = right;
                    row = bottom;
                    break;
                default:
                    break;
            }
            cornerHits[corner] = false;
            if (tileCollision(corner, col, row) >= 0) {
                if (hit == 0) {
                    hit = 1;
                }
                cornerHits[corner] = true;
            }
        }
        if (hit != 0) {
            if (!bounceLocked) {
                if (cornerHits[0] && cornerHits[1]) {
                    if (!hitCeiling) {
                        hitCeiling = true;
                    }
                    playerY = savedY + 131072;
                    velocityY = -velocityY;
                } else if (cornerHits[0] && cornerHits[2] || cornerHits[1] && cornerHits[3]) {
                    playerX = savedX;
                    velocityX = -velocityX;
                } else if (cornerHits[2] && cornerHits[3]) {
                    playerY = savedY;
                    velocityY = -velocityY;
                } else {
                    playerX = savedX;
                    playerY = savedY;
                    velocityX = -velocityX;
                    velocityY = -velocityY;
                    if (cornerHits[0]) {
                        if (!hitCeiling) {
                            hitCeiling = true;
                        }
                        velocityX += 131072;
                        velocityY += 262144;
                    } else if (cornerHits[1]) {
                        if (!hitCeiling) {
                            hitCeiling = true;
                        }
                        velocityX -= 131072;
                        velocityY += 262144;
                    } else if (cornerHits[2]) {
                        velocityX += 131072;
                        velocityY -= 131072;
                    } else if (cornerHits[3]) {
                        velocityX -= 131072;
                        velocityY -= 131072;
                    }
                }
            }
            playSound(8);
            return true;
        }
        if (hitCeiling) {
            hitCeiling = false;
        }
        if (bounceLocked) {
            bounceLocked = false;
        }
        return false;
    }

    private byte tileCollision(int corner, int col, int row) {
        if (col >= 0 && col <= mapTilesX - 1 && row >= 0 && row <= mapTilesY - 1) {
            int tile = world.map[0][row][col] - 1;
            if (tile >= 0 && tile <= 32) {
                switch (tile) {
                    case 4:
                    case 23:
                    case 30:
                    case 31:
                        // hazard tiles hurt only while armed
                        if (!hazardHit && hazardArmed && overlaps(playerX >> 16, playerY >> 16, playerWidth, playerHeight, col * 32, row * 32, 32, 32)) {
                            hazardHit = true;
                        }
                        return -1;
                    case 14:
                    case 15:
                        return -1;
                    default:
                        {
                            int x = 0;
                            int y = 0;
                            switch (corner) {
                                case 0:
                                    x = (playerX >> 16) + 12;
                                    y = (playerY >> 16) + 12;
                                    break;
                                case 1:
                                    x = (playerX >> 16) + playerWidth - 12;
                                    y = (playerY >> 16) + 12;
                                    break;
                                case 2:
                                    x = (playerX >> 16) + 12;
                                    y = (playerY >> 16) + playerHeight - 12;
                                    break;
                                case 3:
                                    x = (playerX >> 16) + playerWidth - 12;
                                    y = (playerY >> 16) + playerHeight - 12;
                                    break;
                                default:
                                    break;
                            }
                            // sloped tiles only collide on their solid half
                            switch (tile) {
                                case 2:
                                    if (x - col * 32 > 32 - (y - row * 32)) {
                                        return (byte) tile;
                                    }
                                    break;
                                case 3:
                                    if (32 - (x - col * 32) > 32 - (y - row * 32)) {
                                        return (byte) tile;
                                    }
                                    break;
                                case 10:
                                    if (x - col * 32 > y - row * 32) {
                                        return (byte) tile;
                                    }
                                    break;
                                case 11:
                                    if (x - col * 32 < 32 - (y - row * 32)) {
                                        return (byte) tile;
                                    }
                                    break;
                                default:
                                    return (byte) tile;
                            }
                            return -1;
                        }
                }
            }
            return -1;
        }
        return -1;
    }

    private void addParticles(int x, int y, int type, int dx, int dy) {
        byte group = -1;
        byte count = 50;
        if (particleDefs[type][18] < count) {
            count = (byte) particleDefs[type][18];
        }
        int i = 20;
        while (--i >= 0) {
            if (!groupActive[i]) {
                groupActive[i] = true;
                group = (byte) i;
                break;
            }
        }
        if (group != -1) {
            int angle = 0;
            int p = count;
            while (--p >= 0) {
                particles[group][p][0] = type;
                particles[group][p][1] = x << 16;
                particles[group][p][2] = y << 16;
                if (particleDefs[type][19] == 0) {
                    particles[group][p][3] = particleDefs[type][1] + randomInt(particleDefs[type][0] - particleDefs[type][1]);
                    particles[group][p][4] = particleDefs[type][3] + randomInt(particleDefs[type][2] - particleDefs[type][3]);
                } else {
                    if (particleDefs[type][19] == 1) {
                        angle = randomInt(359);
                    } else {
                        angle += 360 / (count + 1);
                    }
                    particles[group][p][3] = cosOf(angle) * (particleDefs[type][1] + randomInt(particleDefs[type][0] - particleDefs[type][1]) >> 16);
                    particles[group][p][4] = sinOf(angle) * (particleDefs[type][3] + randomInt(particleDefs[type][2] - particleDefs[type][3]) >> 16);
                }
                particles[group][p][3] += dx << 16;
                particles[group][p][4] += dy << 16;
                if (particleDefs[type][14] > 0) {
                    if (p % 2 == 0) {
                        particles[group][p][10] = particleDefs[type][14];
                    } else {
                        particles[group][p][10] = particleDefs[type][15];
                    }
                } else {
                    particles[group][p][10] = 0;
                    particles[group][p][5] = particleDefs[type][8] + randomInt(particleDefs[type][9]);
                    particles[group][p][6] = particleDefs[type][10] + randomInt(particleDefs[type][11]);
                    particles[group][p][7] = particleDefs[type][12] + randomInt(particleDefs[type][13]);
                }
                particles[group][p][8] = particleDefs[type][7] + randomInt(particleDefs[type][6] - particleDefs[type][7]);
                particles[group][p][9] = particleDefs[type][16] + randomInt(particleDefs[type][17] - particleDefs[type][16]);
            }
        }
    }

    private void updateParticles() {
        eighthFrame = frameCount % 8L == 0L;
        int group = particles.length;
        while (--group >= 0) {
            if (groupActive[group]) {
                // the group stays active while any of its particles lives
                groupActive[group] = false;
                int p = 50;
                while (--p >= 0) {
                    if (particles[group][p][0] == 0) {
                        continue;
                    }
                    if (!groupActive[group]) {
                        groupActive[group] = true;
                    }
                    particles[group][p][1] += particles[group][p][3];
                    particles[group][p][2] += particles[group][p][4];
                    if (scrolling) {
                        particles[group][p][2] += 131072;
                    }
                    particles[group][p][8]--;
                    if (particles[group][p][8] < 0) {
                        particles[group][p][0] = 0;
                    }
                    if (particleDefs[particles[group][p][0]][5] != 0) {
                        particles[group][p][3] = particles[group][p][3] * particleDefs[particles[group][p][0]][4]
                                / particleDefs[particles[group][p][0]][5];
                        particles[group][p][4] = particles[group][p][4] * particleDefs[particles[group][p][0]][4]
                                / particleDefs[particles[group][p][0]][5];
                    }
                    if (eighthFrame) {
                        if (particles[group][p][0] == 4) {
                            if (particles[group][p][4] > 0) {
                                if (particles[group][p][9] > 2) {
                                    particles[group][p][9]--;
                                }
                                continue;
                            }
                            particles[group][p][9]++;
                            continue;
                        }
                        if (particles[group][p][0] == 5) {
                            if (particles[group][p][3] > 0) {
                                if (particles[group][p][9] > 2) {
                                    particles[group][p][9]--;
                                }
                                continue;
                            }
                            particles[group][p][9]++;
                        }
                    }
                }
            }
        }
    }

    public void render(Graphics graphics) {
        if (loadProgress < loadTotal && loadProgress > 0) {
            graphics.setColor(36, 140, 252);
            graphics.fillRect(0, 0, screenW, screenH);
            if (loadingImages[0] != null) {
                graphics.drawImage(loadingImages[0], originX + (viewW >> 1), originY + viewH / 3, 3);
            }
            if (loadStage == 0 && loadingHint != null) {
                graphics.drawImage(loadingHint, originX + (viewW >> 1), originY + viewH - viewH / 3, 3);
            }
            drawLoadingBar(graphics, loadProgress * 100 / loadTotal);
        } else if (gameState == 3) {
            drawMessage(graphics);
        } else if (!sceneDone) {
            if (closing) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenW, screenH);
                if (closing && closeProgress >= viewH) {
                    return;
                }
                graphics.setClip(clipX, clipY + (closeProgress >> 1), viewW, viewH - closeProgress);
            } else {
                graphics.setClip(clipX, clipY, viewW, viewH);
            }
            drawGround(graphics);
            drawTileMap(graphics);
            drawSegments(graphics);
            drawUnits(graphics);
            drawBullets(graphics);
            drawParticles(graphics);
            drawMarkers(graphics);
            drawStateOverlay(graphics);
            drawBombs(graphics);
            drawParticles2(graphics);
            drawPlayer(graphics);
            drawFlash(graphics);
            drawTowers(graphics);
            drawEffects(graphics);
            drawTexts(graphics);
            if (gameState == 2) {
                int width = bannerImage.getWidth();
                drawBanner(graphics, bannerImage, 0, 0, width, 33, originX + (viewW >> 1) - (width >> 1), originY + bannerY, 0);
            }
            if (!closing) {
                drawScoreBar(graphics);
            }
            if (hintsVisible && gameState == 2) {
                drawHints(graphics);
            }
            if (panelVisible) {
                drawPanel(graphics);
            }
            if (menuOpen && !sideMenuOpen) {
                drawMenuList(graphics);
            } else if (sideMenuOpen) {
                drawSideMenu(graphics);
            }
        } else {
            drawBackdrop(graphics);
        }
    }

    private void drawScore(Graphics graphics) {
        int x = 3;
        int y = 3;
        int count = 0;
        scoreText.setLength(0);
        scoreText.append(score);
        graphics.drawImage(scoreBackground, 0, 0, 0);
        for (int i = 0; i < scoreText.length(); i++) {
            // digit glyphs start at frame 35
            int frame = scoreText.charAt(i) - 48 + 35;
            sheet.drawFrame(graphics, frame, x, y);
            x += sheet.getRegionWidth(frame) - 1;
        }
        scoreTextEnd = x;
    }
}
