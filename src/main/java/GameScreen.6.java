import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {

    public static byte currentLevel = 0;
    private final short baseWidth;
    private int p_x;
    private int p_y;
    private int p_vX;
    private int p_vY;
    private short sprW;
    private short sprH;
    private char wpnDir;
    private Image[] ppIcons;
    private byte ppIconW;
    private byte ppIconH;
    private long wpnCd;
    private int ppBulletCount;
    private byte ppHitStreak;
    private int scrollX;
    private int scrollY;
    private Image sfxImg;
    private static final boolean[] unitFlags = {false, true, false, true, false, false, true, true, false, false, false, true, true, false, false};
    private int[][] ppFirePoints;
    private byte[] spriteIds;
    private static final int[][] ppShotInfos = {{3, 8, 10, 1, 7, 8, 0}, {5, 7, 15, 2, 6, 6, 0}, {10, 14, 90, 7, 17, 0, 13107}, {8, 5, 30, 2, 18, 2, 0}, {8, 5, 30, 2, 19, 2, 0}, {5, 15, 15, 1, 53, 8, 0}};
    private static final short[][] pickupInfo = {{5, 6, 6, 10}, {30, 6, 6, 10}, {45, 10, 17, 25}, {47, 3, 7, 15}, {52, 5, 15, 15}, {51, 10, 13, 200}};
    private int[][] ppMovers;
    private final int clipX;
    private final int clipY;
    private int[][] particles;
    private static final short[][] shockWaves = new short[10][4];
    private boolean isJumping;
    private short killCount;
    private short chainCount;
    private long levelScore;
    private StringBuffer[] dialogLines;
    private byte controlMode;
    private byte difficulty;
    private final int panelWidth;
    private byte dialogPage;
    private byte dialogIndex;
    private int storyLine;
    private boolean s_open;
    private int s_curH;
    private int s_scrollY;
    private final short textAreaHeight;
    private final short panelMaxHeight;
    private byte s_type;
    private StringBuffer[] storyText;
    private StringBuffer s_text;
    private byte[][][] storyPortraits;
    private StringBuffer[] introText;
    private boolean pause;
    private long s_time;
    private byte bossInfoSize;
    private int[][] bossInfos;
    private byte bossInfoIdx;
    private boolean s_deactivated;
    private AnimationPlayer[] e_animPlayer;
    private SpriteAnimation cinAnimParts;
    private AnimationPlayer cinAnim;
    private boolean cinSkip;
    private boolean blink;
    private int ppHp;

    private void destroyEnemy(int enIndex, boolean shotDown) {
        short cX = (short) ((this.particles[enIndex][1] >> 16) + (unitStats[this.particles[enIndex][0]][1] >> 1));
        short cY = (short) ((this.particles[enIndex][2] >> 16) + (unitStats[this.particles[enIndex][0]][2] >> 1));
        if (this.ppHitStreak < 10) {
            switch (unitStats[this.particles[enIndex][0]][10]) {
                case 0:
                    return;
                case 1:
                    if (shotDown) {
                        spawnParticles(cX, cY, 14, 0, 0);
                    }
                    spawnParticles(cX, cY, 16, 0, 0);
                    break;
                case 2:
                    if (shotDown) {
                        spawnParticles(cX, cY, 15, 0, 0);
                    }
                    spawnParticles(cX, cY, 16, 0, 0);
                    break;
                default:
                    spawnSprite((byte) 1, cX, cY, (short) -4);
                    break;
            }
        }
        if (shotDown) {
            int enScore = unitStats[this.particles[enIndex][0]][3];
            if (this.ppHitStreak >= 10) {
                // a full hit streak earns a bonus
                this.ppHitStreak = 0;
                enScore += 1000;
                spawnFloatingText(cX, cY + this.font.getLineHeight(), -7);
                spawnParticles(cX, cY, 19, 0, 0);
            } else {
                this.ppHitStreak++;
            }
            spawnFloatingText(cX, cY, enScore);
            this.killCount++;
            this.levelScore += (long) enScore;
            this.totalScore += (long) enScore;
        } else {
            this.chainCount++;
            spawnParticles(cX, cY, 3, 0, -4);
        }
        nextRandom(100);
        if (unitStats[this.particles[enIndex][0]][0] >= 1000) {
            int cEn;
            switch (nextRandom(12)) {
                case 0:
                    cEn = 9;
                    break;
                case 1:
                    cEn = 1;
                    break;
                case 2:
                    cEn = 4;
                    break;
                case 3:
                    cEn = 2;
                    break;
                case 4:
                    cEn = 16;
                    break;
                case 5:
                    cEn = 28;
                    break;
                default:
                    cEn = -1;
                    break;
            }
            if (cEn > 0) {
                addPickup((byte) cEn, cX, cY);
            }
        }
        removeEnemy(enIndex);
    }

    private void clearEnemies() {
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i][3] > 0) {
                removeEnemy(i);
                destroyEnemy(i, false);
            }
        }
    }

    private void removeEnemy(int enIndex) {
        if (this.particles[enIndex][0] == 7) {
            addPickup((byte) 55, (short) (this.particles[enIndex][1] >> 16), (short) (this.particles[enIndex][2] >> 16));
        }
        this.particles[enIndex][3] = 0;
        // enemies attached to this one go with it
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i][3] > 0 && this.particles[i][14] == enIndex) {
                destroyEnemy(i, false);
            }
        }
        if (this.s_deactivated && this.bossInfoIdx == enIndex) {
            this.s_deactivated = false;
        }
    }

    private void updateShockWaves() {
        for (int i = 0; i < shockWaves.length; i++) {
            if (shockWaves[i][0] != 0) {
                shockWaves[i][2] += shockWaves[i][3];
                if (this.isJumping) {
                    shockWaves[i][2] += 2;
                }
                if (this.e_animPlayer[i].isFinished()) {
                    shockWaves[i][0] = 0;
                }
            }
        }
    }

    private void checkShotHits(int enIndex) {
        // set when other enemies are still attached to this one
        boolean boolOk;
        if (this.particles[enIndex][0] == 3 || this.particles[enIndex][0] == 12 || this.particles[enIndex][0] == 4) {
            boolOk = false;
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i][3] > 0 && this.particles[i][14] == enIndex) {
                    if (this.particles[enIndex][0] != 4) {
                        boolOk = true;
                    } else {
                        return;
                    }
                }
            }
        } else {
            boolOk = false;
        }
        int j = this.ppFirePoints.length;
        while (true) {
            int j2 = j - 1;
            if (j2 >= 0) {
                if (this.ppFirePoints[j2][0] >= 0) {
                    boolean hit = false;
                    switch (this.particles[enIndex][0]) {
                        case 2:
                        case 13:
                            if (overlaps(this.ppFirePoints[j2][1] >> 16, this.ppFirePoints[j2][2] >> 16, ppShotInfos[this.ppFirePoints[j2][0]][0], ppShotInfos[this.ppFirePoints[j2][0]][1], this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1], unitStats[this.particles[enIndex][0]][2] - (unitStats[this.particles[enIndex][0]][2] >> 2))) {
                                hit = true;
                                break;
                            }
                            break;
                        case 3:
                        case 12:
                            if (boolOk) {
                                if (overlaps(this.ppFirePoints[j2][1] >> 16, this.ppFirePoints[j2][2] >> 16, ppShotInfos[this.ppFirePoints[j2][0]][0], ppShotInfos[this.ppFirePoints[j2][0]][1], this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][12] - unitStats[9][1], unitStats[this.particles[enIndex][0]][2]) || overlaps(this.ppFirePoints[j2][1] >> 16, this.ppFirePoints[j2][2] >> 16, ppShotInfos[this.ppFirePoints[j2][0]][0], ppShotInfos[this.ppFirePoints[j2][0]][1], (this.particles[enIndex][1] >> 16) + unitStats[this.particles[enIndex][0]][21] + (unitStats[9][1] << 1), this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1] - (unitStats[this.particles[enIndex][0]][21] + (unitStats[9][1] << 1)), unitStats[this.particles[enIndex][0]][2])) {
                                    hit = true;
                                    break;
                                }
                            } else if (overlaps(this.ppFirePoints[j2][1] >> 16, this.ppFirePoints[j2][2] >> 16, ppShotInfos[this.ppFirePoints[j2][0]][0], ppShotInfos[this.ppFirePoints[j2][0]][1], this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1], unitStats[this.particles[enIndex][0]][2])) {
                                hit = true;
                                break;
                            }
                            break;
                        case 7:
                            int dX = (this.ppFirePoints[j2][1] >> 16) + (ppShotInfos[this.ppFirePoints[j2][0]][0] >> 1) - ((this.particles[enIndex][1] >> 16) + (unitStats[this.particles[enIndex][0]][1] >> 1));
                            int dY = (this.ppFirePoints[j2][2] >> 16) + (ppShotInfos[this.ppFirePoints[j2][0]][1] >> 1) - ((this.particles[enIndex][2] >> 16) + (unitStats[this.particles[enIndex][0]][2] >> 1));
                            if (sqrt((dX * dX) + (dY * dY)) <= (this.sfxImg.getWidth() >> 1)) {
                                this.ppFirePoints[j2][0] = -1;
                                break;
                            }
                            break;
                        default:
                            if (overlaps(this.ppFirePoints[j2][1] >> 16, this.ppFirePoints[j2][2] >> 16, ppShotInfos[this.ppFirePoints[j2][0]][0], ppShotInfos[this.ppFirePoints[j2][0]][1], this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1], unitStats[this.particles[enIndex][0]][2])) {
                                hit = true;
                                break;
                            }
                            break;
                    }
                    if (hit) {
                        damageEnemy(enIndex, ppShotInfos[this.ppFirePoints[j2][0]][2]);
                        removeShot(j2);
                    }
                }
                j = j2;
            } else {
                return;
            }
        }
    }

    private void removeShot(int shotIndex) {
        switch (this.ppFirePoints[shotIndex][0]) {
            case 0:
            case 1:
            case 5:
                spawnParticles(this.ppFirePoints[shotIndex][1] >> 16, this.ppFirePoints[shotIndex][2] >> 16, 10, 0, -3);
                break;
            case 2:
                spawnParticles(this.ppFirePoints[shotIndex][1] >> 16, this.ppFirePoints[shotIndex][2] >> 16, 9, 0, -4);
                break;
        }
        this.ppFirePoints[shotIndex][0] = -1;
    }

    private boolean touchesPlayer(int enIndex) {
        switch (this.particles[enIndex][0]) {
            case 2:
            case 13:
                return overlaps(this.p_x >> 16, this.p_y >> 16, this.sprW, this.sprH, this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1], unitStats[this.particles[enIndex][0]][2] - (unitStats[this.particles[enIndex][0]][2] >> 2));
            case 7:
                return false;
            default:
                return overlaps(this.p_x >> 16, this.p_y >> 16, this.sprW, this.sprH, this.particles[enIndex][1] >> 16, this.particles[enIndex][2] >> 16, unitStats[this.particles[enIndex][0]][1], unitStats[this.particles[enIndex][0]][2]);
        }
    }

    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    private void fireAtAngle(int from, int type, int timer, int angle, int speed, int subtype2) {
        int angle2 = angle;
        if (angle2 < 0) {
            angle2 = 360 + angle2;
        } else if (angle2 > 360) {
            angle2 = 0 + (angle2 - 360);
        }
        int cosValue = cos(angle2);
        int sinValue = sin(angle2);
        int s = speed;
        int vX = -fixedMul(s, sinValue);
        int vY = -fixedMul(s, cosValue);
        launch(from, vY, vX, type, timer);
    }

    private void launch(int from, int vY, int vX, int type, int timer) {
        spawnMover(from, vY, vX, type, timer, (byte) 0);
    }

    private void spawnMover(int from, int vY, int vX, int type, int timer, byte subtype) {
        byte index = -1;
        for (int i = 0; i < this.ppMovers.length; i++) {
            if (index == -1 && this.ppMovers[i][0] < 0) {
                index = (byte) i;
                break;
            }
        }
        if (index != -1) {
            this.ppMovers[index][0] = type;
            this.ppMovers[index][1] = timer;
            this.ppMovers[index][2] = from;
            placeMover(index, from);
            this.ppMovers[index][5] = vX;
            this.ppMovers[index][6] = vY;
            this.ppMovers[index][7] = 0;
            this.ppMovers[index][8] = subtype;
            if (this.particles[from][0] == 5) {
                this.ppMovers[index][5] += this.particles[from][6];
                this.ppMovers[index][6] += this.particles[from][7];
            }
        }
    }

    private void updateMovers() {
        int i = this.ppMovers.length;
        while (true) {
            i--;
            if (i >= 0) {
                if (this.ppMovers[i][0] >= 0) {
                    // movers outside the view are dropped
                    if (this.ppMovers[i][3] >> 16 >= this.scrollX && this.ppMovers[i][3] >> 16 <= this.scrollX + this.viewWidth && this.ppMovers[i][4] >> 16 >= this.scrollY && this.ppMovers[i][4] >> 16 <= this.scrollY + this.viewHeight) {
                        if (this.ppMovers[i][1] > 0) {
                            // still waiting to be launched
                            this.ppMovers[i][1]--;
                            if (this.ppMovers[i][1] == 0) {
                                placeMover(i, this.ppMovers[i][2]);
                            }
                        } else {
                            this.ppMovers[i][7]++;
                            this.ppMovers[i][3] += this.ppMovers[i][5];
                            this.ppMovers[i][4] += this.ppMovers[i][6];
                            if (this.isJumping) {
                                this.ppMovers[i][4] += 131072;
                            }
                            if (this.ppMovers[i][3] >> 16 >= this.scrollX && this.ppMovers[i][3] >> 16 <= this.scrollX + this.viewWidth) {
                                if (overlaps(this.p_x >> 16, this.p_y >> 16, this.sprW, this.sprH, this.ppMovers[i][3] >> 16, this.ppMovers[i][4] >> 16, pickupInfo[this.ppMovers[i][0]][1], pickupInfo[this.ppMovers[i][0]][2])) {
                                    tickTimer(pickupInfo[this.ppMovers[i][0]][3]);
                                    this.ppMovers[i][0] = -1;
                                    if (this.ppHp <= 0) {
                                        spawnParticles(this.ppMovers[i][3] >> 16, this.ppMovers[i][4] >> 16, 2, 0, 0);
                                    }
                                } else {
                                    byte j = 6;
                                    while (true) {
                                        j--;
                                        if (j < 0) {
                                            break;
                                        } else if (this.bossInfos[j][0] != 0 && overlaps(this.bossInfos[j][1] >> 16, this.bossInfos[j][2] >> 16, this.bossInfoSize, this.bossInfoSize, this.ppMovers[i][3] >> 16, this.ppMovers[i][4] >> 16, pickupInfo[this.ppMovers[i][0]][1], pickupInfo[this.ppMovers[i][0]][2])) {
                                            this.ppMovers[i][0] = -1;
                                            this.bossInfos[j][0]--;
                                            if (this.bossInfos[j][0] <= 0) {
                                                spawnSprite((byte) 1, (short) (this.bossInfos[j][1] >> 16), (short) (this.bossInfos[j][2] >> 16), (short) -4);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.ppMovers[i][0] = -1;
                    }
                }
            } else {
                return;
            }
        }
    }

    private void placeMover(int movID, int enIndex) {
        switch (this.particles[enIndex][0]) {
            case 5:
                this.ppMovers[movID][3] = this.particles[enIndex][1] - ((pickupInfo[this.ppMovers[movID][0]][1] >> 1) << 16);
                this.ppMovers[movID][4] = this.particles[enIndex][2] - ((pickupInfo[this.ppMovers[movID][0]][2] >> 1) << 16);
                break;
            case 9:
                this.ppMovers[movID][3] = this.particles[enIndex][1] + ((pickupInfo[this.ppMovers[movID][0]][1] >> 1) << 16);
                this.ppMovers[movID][4] = this.particles[enIndex][2] - ((pickupInfo[this.ppMovers[movID][0]][2] >> 1) << 16);
                break;
            case 17:
                switch (this.ppMovers[movID][8]) {
                    case 0:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + (((unitStats[this.particles[enIndex][0]][1] >> 1) - (pickupInfo[this.ppMovers[movID][0]][1] >> 1)) << 16);
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((20 + unitStats[this.particles[enIndex][0]][2]) << 16);
                        break;
                    case 1:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 524288;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - 15) << 16);
                        break;
                    case 2:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + ((unitStats[this.particles[enIndex][0]][1] - 12) << 16);
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - 15) << 16);
                        break;
                }
                break;
            case 18:
                switch (this.ppMovers[movID][8]) {
                    case 0:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 1310720;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - 12) << 16);
                        break;
                    case 1:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 2621440;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] + 3) << 16);
                        break;
                    case 2:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 3932160;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] + 3) << 16);
                        break;
                    case 3:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 4915200;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - 12) << 16);
                        break;
                    case 4:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 2162688;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + (unitStats[this.particles[enIndex][0]][2] << 15) + (unitStats[this.particles[enIndex][0]][2] << 12);
                        break;
                    case 5:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + 4587520;
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + (unitStats[this.particles[enIndex][0]][2] << 15) + (unitStats[this.particles[enIndex][0]][2] << 12);
                        break;
                }
                break;
            case 20:
                switch (this.ppMovers[movID][8]) {
                    case 0:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + (((unitStats[this.particles[enIndex][0]][1] >> 1) - (pickupInfo[this.ppMovers[movID][0]][1] >> 1)) << 16);
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((20 + unitStats[this.particles[enIndex][0]][2]) << 16);
                        break;
                    case 1:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + ((unitStats[this.particles[enIndex][0]][1] >> 2) << 16);
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - (unitStats[this.particles[enIndex][0]][2] >> 2)) << 16);
                        break;
                    case 2:
                        this.ppMovers[movID][3] = this.particles[enIndex][1] + ((unitStats[this.particles[enIndex][0]][1] - (unitStats[this.particles[enIndex][0]][1] >> 2)) << 16);
                        this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - (unitStats[this.particles[enIndex][0]][2] >> 2)) << 16);
                        break;
                }
                break;
            default:
                this.ppMovers[movID][3] = this.particles[enIndex][1] + (((unitStats[this.particles[enIndex][0]][1] >> 1) - (pickupInfo[this.ppMovers[movID][0]][1] >> 1)) << 16);
                this.ppMovers[movID][4] = this.particles[enIndex][2] + ((unitStats[this.particles[enIndex][0]][2] - (pickupInfo[this.ppMovers[movID][0]][2] >> 1)) << 16);
                break;
        }
    }

    private void playerShoot(int px, int py, int timer, int type) {
        byte index = -1;
        if (this.spriteIds[type] != 0) {
            return;
        }
        for (int i = 0; i < this.ppFirePoints.length; i++) {
            if (this.ppFirePoints[i][0] < 0) {
                index = (byte) i;
                break;
            }
        }
        if (index != -1) {
            // positions are 16.16 fixed point, centred on the player sprite
            this.ppFirePoints[index][0] = type;
            this.ppFirePoints[index][1] = this.p_x + (((this.sprW >> 1) - (ppShotInfos[type][0] >> 1)) << 16) + (px << 16);
            this.ppFirePoints[index][2] = this.p_y + (py << 16);
            this.ppFirePoints[index][3] = timer;
            this.ppFirePoints[index][4] = ppShotInfos[type][5] << 16;
        }
    }

    private void startLevel(StringBuffer text, byte type, boolean cin) {
        this.cinSkip = cin;
        this.pause = true;
        this.s_time = System.currentTimeMillis();
        this.s_open = true;
        this.s_curH = 0;
        if (type != this.s_type) {
            this.s_type = type;
            if (this.s_type != currentLevel) {
                try {
                    if (type == 97) {
                        this.ppIcons[1] = null;
                        this.cinAnimParts = new SpriteAnimation("/f97.csa2", true);
                        this.cinAnim = new AnimationPlayer(this.cinAnimParts);
                        this.cinAnim.loop("0");
                    } else {
                        if (this.cinAnimParts != null) {
                            this.cinAnimParts = null;
                            this.cinAnim = null;
                        }
                        this.ppIcons[1] = Image.createImage("/f" + this.s_type + ".png");
                    }
                } catch (Exception e2) {
                }
            }
        }
        this.s_text.setLength(0);
        this.s_text.append((Object) text);
        this.s_scrollY = 0;
        BitmapFont.resetLineCount();
    }

    private void updateDialog() {
        if (this.s_open && !this.mState) {
            if (this.s_curH < this.panelMaxHeight) {
                // panel is still opening
                this.s_curH += 8;
                if (this.s_curH > this.panelMaxHeight) {
                    this.s_curH = this.panelMaxHeight;
                }
            } else if (!isKeyPressed(256) && !isKeyPressed(65536) || this.controlMode == 2) {
                if (isKeyPressed(64)) {
                    if (this.s_scrollY > (-BitmapFont.getLineHeight()) * (BitmapFont.getTotalLines() - (this.textAreaHeight / BitmapFont.getLineHeight()))) {
                        this.s_scrollY -= BitmapFont.getLineHeight();
                    }
                } else if (isKeyPressed(2) && this.s_scrollY < 0) {
                    this.s_scrollY += BitmapFont.getLineHeight();
                }
            } else if (this.cinSkip) {
                this.storyLine++;
                this.dialogPage++;
                if (this.storyLine - 1 >= this.storyText.length || this.dialogPage >= animData[currentLevel][this.difficulty - 1][this.dialogIndex]) {
                    this.dialogPage = 0;
                    this.dialogIndex++;
                    this.s_open = false;
                    this.pause = false;
                    this.wpnDir = 'u';
                    if (this.ppIcons[1] != null) {
                        this.ppIcons[1] = null;
                    }
                    if (this.cinAnimParts != null) {
                        this.cinAnim = null;
                        this.cinAnimParts = null;
                    }
                } else {
                    startLevel(this.storyText[this.storyLine], this.storyPortraits[currentLevel][this.difficulty - 1][this.storyLine], true);
                }
            } else if (this.s_type == currentLevel) {
                this.s_open = false;
                this.pause = false;
                this.wpnDir = 'u';
                if (this.ppIcons[1] != null) {
                    this.ppIcons[1] = null;
                }
                if (this.cinAnimParts != null) {
                    this.cinAnim = null;
                    this.cinAnimParts = null;
                }
            } else {
                startLevel(this.introText[0], currentLevel, false);
            }
        }
    }

    private void drawPanel(Graphics g) {
        if (this.s_open) {
            int panelX = this.viewX + ((this.viewWidth - this.panelWidth) >> 1);
            int panelY = this.viewY + 17 + (this.panelMaxHeight - (this.s_curH >> 1)) - (this.panelMaxHeight >> 1);
            int panelH = this.s_curH + 14;
            drawBox(g, panelX, panelY, this.panelWidth, this.s_curH + 14, 255, 255, 255, 0, 0, -16);
            g.setColor(0);
            g.drawRect(panelX, panelY, this.panelWidth, panelH);
            int iconW = this.panelWidth / 5;
            if (this.s_type == currentLevel && this.ppIcons[0] != null) {
                g.drawImage(this.ppIcons[0], panelX + 4 + iconW - this.ppIconW, panelY + (panelH >> 1) - (this.ppIconH >> 1), 0);
            } else if (this.s_type == 97 && this.cinAnim != null) {
                if (!this.mState) {
                    this.cinAnim.advance();
                }
                this.cinAnim.draw(g, panelX + 4 + iconW - this.ppIcons[0].getWidth(), panelY + (panelH >> 1) - (this.ppIcons[0].getHeight() >> 1));
            } else {
                if (this.ppIcons[1] != null) {
                    g.drawImage(this.ppIcons[1], panelX + 4 + iconW - this.ppIcons[1].getWidth(), panelY + (panelH >> 1) - (this.ppIcons[1].getHeight() >> 1), 0);
                }
                if (this.s_type == 99 && !this.mState) {
                    if (this.frameCount % 4L == 0L) {
                        this.blink = !this.blink;
                    }
                    if (this.blink) {
                        spriteSheet.drawRegion(g, 46, panelX + 4 + iconW - (this.ppIcons[1].getWidth() / 3), panelY + (panelH >> 1) - (this.ppIcons[1].getHeight() >> 1));
                    }
                }
            }
            if (this.s_curH == this.panelMaxHeight) {
                g.setClip(this.clipX, panelY + 7 + ((this.s_curH - this.textAreaHeight) >> 1) + 1, this.viewWidth, this.textAreaHeight);
                BitmapFont.resetLineCount();
                BitmapFont.drawWrappedText(g, this.s_text, panelX + 8 + iconW, panelY + 7 + ((this.s_curH - this.textAreaHeight) >> 1) + this.s_scrollY + 1, this.panelWidth - (12 + iconW));
                g.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
            }
            // scroll arrows
            if (this.s_scrollY != 0) {
                spriteSheet.drawRegion(g, 15, this.viewX + (this.viewWidth >> 1) - 7, panelY + 4);
            }
            if (BitmapFont.getTotalLines() >= this.textAreaHeight / BitmapFont.getLineHeight() && this.s_scrollY != (-BitmapFont.getLineHeight()) * (BitmapFont.getTotalLines() - (this.textAreaHeight / BitmapFont.getLineHeight()))) {
                spriteSheet.drawRegion(g, 14, this.viewX + (this.viewWidth >> 1) - 7, panelY + panelH + 1 - 11);
            }
        }
    }

}
