import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {

    public static int  levelIndex    = -1;
    public static byte currentLevel  =  0;   // which of the 4 level variants

    // Level variant parameters, one row per level
    public static final byte[][] gateTable = {
        {3, 3, 3, 3},   // level 0
        {5, 3, 2, 2},   // level 1
        {1, 5, 5, 2},   // level 2
        {5, 3, 3, 5}    // level 3
    };

    // ── Fixed-point constants ────────────────────────────────────────────────
    private final int baseScale    = 0x6666 + (gateTable[currentLevel][1] << 16) / 8;
    private final int baseY        = 0x4CCC;              // 0.3 in fixed-point
    private final int baseX        = 0x20000 + (gateTable[currentLevel][2] << 16);
    private final int lateralStep;
    private final int marginY      = 0x4CCC;
    private final int cellSize     = baseX;
    private final short baseWidth  = (short)(cellSize >> 16);
    private final short baseHeight = (short)(160 + 30 * gateTable[currentLevel][0]);

    // ── Player ───────────────────────────────────────────────────────────────
    private int playerX, playerY;   // 16.16 fixed point
    private short playerWidth, playerHeight;
    private byte playerDir;
    private char animPrefix = 'u';
    private short progress;
    private boolean running;
    private boolean releaseFlag;
    private boolean locked = false;
    private byte counter = 0;
    private Image[] frames = new Image[2];
    private short bottomEdge = (short)(originY + height);
    private short rightEdge  = (short)(originX + width);
    private long lastTick;
    private byte unlockKeys2;

    private TileMap tileMap;
    private int cameraX = 0;
    private int cameraY = 0;
    private short animFrameMax;
    private short animFrame;
    private Image bgImage;
    private Image   flashImage;
    private Image[] buttonImages = new Image[3];
    private int[][] markerState = new int[50][5];
    private byte stage = 1;
    private final byte reloadTime = (byte)(10 - gateTable[currentLevel][3]);
    private byte[] slotCounts = new byte[6];
    private boolean firstFrame = true;
    private int[][] movers = new int[50][9];
    private int[][][] mapData = new int[20][50][11];

    private int[][] collision = {
        {65536, -65536, 65536, -65536, 0, 0, 15, 5, 190, 10, 160, 30, 25, 5, 0, 0, 2, 4, 10, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 10, 4, 225, 30, 225, 30, 0, 1, 0, 0, 2, 4, 10, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 15, 5, 220, 30, 220, 30, 0, 1, 0, 0, 2, 4, 10, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 20, 10, 254, 1, 254, 1, 254, 1, 0, 0, 5, 10, 20, 0, 8947848},
        {655360, 524288, 131072, 65536, 19, 20, 40, 30, 200, 10, 230, 10, 254, 1, 0, 0, 3, 6, 50, 1, -1},
        {131072, 65536, 655360, 524288, 19, 20, 40, 30, 200, 10, 230, 10, 254, 1, 0, 0, 3, 6, 50, 1, -1},
        {393216, 327680, 393216, 327680, 19, 20, 40, 30, 240, 15, 240, 10, 10, 1, 0, 0, 2, 6, 50, 1, -1},
        {32768, -32768, 65536, -65536, 0, 0, 10, 8, 254, 1, 254, 1, 254, 1, 0, 0, 2, 7, 5, 0, 8947848},
        {262144, 196608, 262144, 196608, 19, 20, 40, 30, 240, 15, 240, 10, 10, 1, 3, 3, 2, 6, 15, 1, -1},
        {131072, -131072, 131072, -131072, 0, 0, 15, 5, 253, 1, 0, 254, 0, 1, 31, 32, 2, 5, 20, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 10, 5, 254, 1, 254, 1, 254, 1, 0, 0, 2, 4, 10, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 10, 5, 0, 1, 0, 1, 254, 1, 0, 0, 3, 5, 10, 0, -1},
        {65536, -65536, 65536, -65536, 0, 0, 10, 5, 254, 1, 254, 1, 0, 255, 0, 0, 2, 4, 15, 0, -1},
        {131072, -131072, 131072, -131072, 0, 0, 5, 0, 254, 1, 0, 1, 0, 1, 0, 0, 2, 4, 15, 0, -1},
        {131072, -131072, 131072, -131072, 0, 0, 15, 10, 253, 1, 0, 254, 0, 1, 27, 27, 2, 5, 8, 0, -1},
        {131072, -131072, 131072, -131072, 0, 0, 20, 10, 253, 1, 0, 254, 0, 1, 34, 34, 2, 5, 8, 0, -1},
        {196608, 131072, 196608, 131072, 0, 0, 20, 19, 0, 1, 0, 1, 0, 1, 33, 33, 0, 1, 8, 2, -1},
        {65536, -65536, 65536, -65536, 0, 0, 50, 40, 254, 1, 254, 1, 100, 55, 0, 0, 2, 4, 3, 0, -1},
        {65536, -65536, 0, 131072, 0, 0, 40, 30, 220, 30, 220, 30, 0, 1, 48, 49, 2, 4, 20, 0, -1},
        {196608, 131072, 196608, 131072, 0, 0, 20, 19, 0, 1, 0, 1, 0, 1, 54, 54, 0, 1, 8, 2, -1},
        {131072, -131072, 131072, -131072, 0, 0, 5, 0, 254, 1, 254, 1, 0, 1, 0, 0, 2, 4, 15, 0, -1}
    };

    private final int clipX = originX;
    private final int clipY = originY;

    // ── Enemies ──────────────────────────────────────────────────────────────
    private int[][] enemies = new int[25][19];
    private int scrollRow;
    private boolean alive = true;
    private boolean airborne;
    private boolean b2Flag;
    private short maxComboTop;
    private short startHp;
    private short dropRate2;
    private long stageTime;
    private byte lives = 3;
    private byte phase;
    private byte mode = 1;
    private boolean triggered;
    private short limitX;
    private short limitY;
    private short[][] bombState = new short[14][7];
    private byte targetIndex = -1;
    private byte targetState = 0;
    private int slideOffset = -20;
    private int[] counters = new int[8];
    private int[][] textBoxes = new int[5][4];
    private StringBuffer[] lines = new StringBuffer[5];
    private final int textWidth = width - width / 8;
    private byte menuIndex;
    private byte menuTop;
    private int score;
    private int displayedScore;
    private int targetScore;

    private final short maxSteps       = (short)(3 * BitmapFont.getLineHeight());
    private final short panelMaxHeight = (short)(8 + maxSteps + 4);
    private byte selectedItem = -1;

    private StringBuffer[] levelTexts;

    // ── Level data ───────────────────────────────────────────────────────────
    private byte[][][] levelData = {
        {{99, currentLevel, currentLevel, 3, 97, currentLevel, 3, 99},
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0],
         {99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
        {{0, currentLevel, currentLevel, 0, 97, currentLevel, 0},
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0],
         {99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
        {{0, currentLevel, 0, currentLevel, 97, currentLevel, 0},
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0],
         {99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
        {{0, currentLevel, 0, currentLevel, 97, currentLevel, 0},
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0], new byte[0], new byte[0], new byte[0],
         new byte[0],
         {99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}}
    };

    private byte[] pathFlags = new byte[unitStats.length];
    private byte[] unlockKeys = {13, 2, 6, 17, 18, 19, 20, 21};

    public static StringBuffer[] helpTexts;
    private boolean inMenu;
    private int menuScroll;
    private StringBuffer scoreText;
    private int textOffset;

    // ── Game state timing ────────────────────────────────────────────────────
    private long loadStartTime;
    private long elapsedTime2;

    private int[][]      baseHealth = new int[6][11];
    private int[][]   bullets     = new int[2][10];
    private short[][] bombs       = new short[16][3];
    private int[][]   bullets2  = new int[10][6];
    private byte chainHead;
    private byte bulletCount2;
    private byte selectedRow;
    private byte bulletRadius;
    private boolean bonusSpawned;
    private boolean chainLooped;

    // ── Asset library ────────────────────────────────────────────────────────
    private SpriteData    bgSprite;
    private SpriteData    wSprite;
    private SpriteData    eSprite;
    private SpriteData    aiSprite;

    // ── Sprite slots ─────────────────────────────────────────────────────────
    private AnimatedSprite   display = new AnimatedSprite();
    private AnimatedSprite  playerIdleSprite = new AnimatedSprite();
    private AnimatedSprite[] effectSprites = new AnimatedSprite[10];
    private AnimatedSprite[] spriteViews = new AnimatedSprite[25];
    private AnimatedSprite[] bombSprites  = new AnimatedSprite[28];
    private short[][] collisionBoxes = new short[28][3];
    private Image footerImage;
    private byte aiKind = -1;

    boolean[] buttonDown      = new boolean[4];
    private int bulletTimer;
    private int dragX;
    private int dragY;
    private boolean firstRun;

    // ── Static persistent save data (across screens) ──────────────────────────
    public static boolean savedFlag;
    public static byte    musicVolume;
    public static byte    savedColor;
    public static int     levelTimer;
    public static int     maxLevel;
    public static int     savedUnits;
    public static byte    lastKey;
    public static byte    keyPad;
    public static byte    spawnCount;
    public static byte    wave;
    public static int     hiScore;
    public static int     coinsTotal;
    public static byte    ammoType;
    public static long    playTime;
    public static long    bestTime;
    public static short   bossHp;
    public static byte    weapon;
    public static byte    armor;
    public static byte    potions;
    public static int     bulletSpeed;
    public static boolean cheat;
    public static byte    speedLevel;
    public static boolean godMode;
    public static boolean noClip;
    public static short camLimitX;
    public static short camLimitY;
    public static short[][] itemSlots = new short[16][3];
    public static int[][]   savedGrid = new int[25][19];
    public static short[][] enemyTable = new short[14][7];
    public static byte[]    keysOwned = new byte[6];
    public static int[][]   upgrades = new int[10][6];
    public static byte    savedChainHead;
    public static byte    magicUp;
    public static byte    savedChainTail;
    public static byte    jumpUp;
    public static boolean ended;
    public static boolean savedChainLooped;
    public static byte    rank;
    public static short   startHpBonus;
    public static short   dropRate;
    public static short   maxCombo;
    public static int     totalScore;

    // =========================================================================
    // Bullet-chain system
    // =========================================================================

    private void updateSegments() {
        if (!bonusSpawned) return;

        boolean anyActive = false;
        for (int i = 0; i < bulletCount2; i++) {
            if (bullets2[i][5] == 0) continue;
            anyActive = true;

            if (!chainLooped) bullets2[i][1] -= 0x40000;
            if (airborne) bullets2[i][1] += 0x20000;

            int targetX, targetY;
            int first = 0;
            while (bullets2[first][5] == 0 && first < bullets2.length - 1) first++;

            if (i == first) {
                // The first active segment follows the head enemy, on the side opposite its heading
                int atan = angleOf(enemies[chainHead][6], enemies[chainHead][7]);
                int atan_i = atan >> 16;
                atan_i += 180;
                if (atan_i > 360) atan_i %= 360;
                targetX = enemies[chainHead][1]
                        + (unitStats[enemies[chainHead][0]][1] << 15)
                        + cosFixed(atan_i) * bulletRadius
                        - (bulletRadius << 16);
                targetY = enemies[chainHead][2]
                        + (unitStats[enemies[chainHead][0]][2] << 15)
                        + sinFixed(atan_i) * bulletRadius
                        - (bulletRadius << 16);
            } else {
                int pi = 1;
                while (i - pi > 0 && bullets2[i - pi][5] == 0) pi++;
                targetX = bullets2[i - pi][2];
                targetY = bullets2[i - pi][3];
            }

            int angle = angleBetween(bullets2[i][0] >> 16, bullets2[i][1] >> 16,
                                     targetX >> 16, targetY >> 16) >> 16;

            int dx = (targetX - bullets2[i][0]) >> 16;
            int dy = (targetY - bullets2[i][1]) >> 16;
            int dist = sqrtFixed(dx * dx + dy * dy);
            bullets2[i][0] += cosFixed(angle) * (dist - bulletRadius);
            bullets2[i][1] += sinFixed(angle) * (dist - bulletRadius);

            angle += 180;
            if (angle > 360) angle %= 360;
            bullets2[i][2] = bullets2[i][0] + cosFixed(angle) * bulletRadius;
            bullets2[i][3] = bullets2[i][1] + sinFixed(angle) * bulletRadius;

            if (overlaps(playerX >> 16, playerY >> 16, playerWidth, playerHeight,
                         bullets2[i][0] >> 16, bullets2[i][1] >> 16,
                         bulletRadius << 1, bulletRadius << 1)) {
                tickTimer(2);
            }
        }
        if (!anyActive) bonusSpawned = false;
    }

    private void drawSegments(Graphics g) {
        if (!bonusSpawned) return;
        SpriteSheet spriteSheet = aiSprite.sheet;
        int count = bulletCount2;
        for (int i = count; --i >= 0; ) {
            if (bullets2[i][5] == 0) continue;
            int frameToDraw = selectedRow;
            spriteSheet.drawRegion(g, frameToDraw,
                originX + (bullets2[i][0] >> 16) - cameraX,
                originY + (bullets2[i][1] >> 16) - cameraY);
        }
    }

    // =========================================================================
    // Geometry helpers (line–line intersection via cross products)
    // =========================================================================

    // Intersects segment (ax,ay)-(bx,by) with (cx,cy)-(dx,dy); the hit point goes to dragX/dragY.
    private boolean segmentHitsLine(int ax, int ay, int bx, int by,
                                    int cx, int cy, int dx, int dy) {
        int cross1 = ratioFixed(mulFixed(dx - cx, ay - cy) - mulFixed(dy - cy, ax - cx),
                             mulFixed(dy - cy, bx - ax) - mulFixed(dx - cx, by - ay));
        int cross2 = ratioFixed(mulFixed(bx - ax, ay - cy) - mulFixed(by - ay, ax - cx),
                             mulFixed(dy - cy, bx - ax) - mulFixed(dx - cx, by - ay));
        if (cross1 < 0 || cross1 > 0x10000 || cross2 < 0 || cross2 > 0x10000) return false;
        dragX = ax + mulFixed(cross1, bx - ax);
        dragY = ay + mulFixed(cross1, by - ay);
        return true;
    }

    private boolean segmentHitsBox(int m1x, int m1y, int m2x, int m2y,
                                   int t1x, int t1y, int t2x, int t2y) {
        return  segmentHitsLine(m1x, m1y, m2x, m2y, t1x, t1y, t1x + t2x, t1y)    ||
                segmentHitsLine(m1x, m1y, m2x, m2y, t1x, t1y, t1x, t1y + t2y)    ||
                segmentHitsLine(m1x, m1y, m2x, m2y, t1x + t2x, t1y, t1x + t2x, t1y + t2y) ||
                segmentHitsLine(m1x, m1y, m2x, m2y, t1x, t1y + t2y, t1x + t2x, t1y + t2y);
    }

    // =========================================================================
    // Resource loading / unloading
    // =========================================================================

    private void loadResources() {
        release();
        releaseFlag = true;
        b2Flag      = false;
        phase       = 3;
        try {
            hudSheet = new SpriteSheet("/all_p.csp", true);
            aiSprite     = new SpriteData("/ai_1.csa2", true);
            spriteViews[0]     = new AnimatedSprite(aiSprite);
            b2Image       = Image.createImage("/b2.png");
        } catch (Exception e) {}
        airborne = true;
        spriteViews[0].loop("70");
        menuScroll = height;
        if (scoreText == null) scoreText = new StringBuffer();
        scoreText = loadText("/a", 2);
    }

    private void tick() {
        animFrame += 2;
        if (animFrame >= animFrameMax) animFrame = 0;
        if (isKeyHeld(256) || isKeyHeld(65536) || isKeyHeld(131072)) {
            endStage(true);
        }
        menuScroll--;
    }

    private void drawMessage(Graphics g) {
        drawGround(g);
        spriteViews[0].advance();
        spriteViews[0].draw(g, originX + (width >> 1) - (unitStats[7][1] >> 1), originY + (height >> 2));
        int textHeight = originY + height - height / 5;
        hudSheet.drawRegion(g, 1, originX + 5,               textHeight - 20);
        hudSheet.drawRegion(g, 3, originX + (width >> 1) - hudSheet.getRegionWidth(3),   textHeight + 10);
        hudSheet.drawRegion(g, 0, originX + (width >> 1) - (hudSheet.getRegionWidth(0) >> 1), textHeight - hudSheet.getRegionHeight(0) - 10);
        hudSheet.drawRegion(g, 2, originX + width - 5 - hudSheet.getRegionWidth(2), textHeight);
        g.setClip(originX + 20, originY + 20, width - 40, height - 40);
        font.drawWrapped(g, scoreText, originX + (width >> 1), originY + menuScroll,
                width - 40, 2, true, true);
        g.setClip(originX, originY, width, height);
    }

    public void releaseRefs() {
        tileMap = null;
        bgImage = null;
        b2Image = null;
        levelTexts = null;
        clearCaches();
    }

    public void release() {
        if (bgSprite       != null) { bgSprite.release();       bgSprite       = null; }
        if (wSprite      != null) { wSprite.release();      wSprite      = null; }
        if (eSprite      != null) { eSprite.release();      eSprite      = null; }
        if (aiSprite       != null) { aiSprite.release();       aiSprite       = null; }
        if (hudSheet         != null) { hudSheet.release();         hudSheet         = null; }
        flashImage         = null;
        int i = frames.length;
        while (--i >= 0) frames[i]  = null;
        display       = null;
        playerIdleSprite = null;
        tileMap               = null;
        bgImage               = null;
        b2Image                  = null;
        footerImage                = null;
        for (i = 0; i < spriteViews.length; i++) spriteViews[i] = null;
        for (i = 0; i < effectSprites.length; i++) effectSprites[i] = null;
        levelTexts        = null;
        helpTexts        = null;
        clearCaches();
    }

    // =========================================================================
    // Lifecycle (stop / start / pause / resume)
    // =========================================================================

    public void start() {
        sound.pause(true);
        inMenu = true;
        finished    = true;
        loadStartTime    = System.currentTimeMillis();
    }

    public void stop() {
        sound.playTrack(1, -1);
        inMenu = false;
        finished = false;
        elapsedTime2 = System.currentTimeMillis() - loadStartTime;
    }

    public void show() {
        start();
    }

    public void hide() {
        elapsedTime2 = System.currentTimeMillis() - loadStartTime;
    }

    // =========================================================================
    // Constructor
    // =========================================================================

    public GameScreen(byte mode, byte stage, boolean firstRun) {
        lateralStep    = baseScale;
        this.mode      = mode;
        this.stage     = stage;
        this.firstRun  = firstRun;
    }

    // =========================================================================
    // Persistent state save / restore
    // =========================================================================

    private void saveState() {
        savedFlag  = true;
        musicVolume = mode;
        savedColor = currentLevel;
        levelTimer = cameraX;
        maxLevel = cameraY;
        savedUnits = score;
        lastKey = menuIndex;
        keyPad = menuTop;
        spawnCount = phase;
        wave = playerDir;
        hiScore = playerX;
        if (phase == 2) {
            coinsTotal = cameraY + (height >> 1) + playerHeight << 16;
        } else {
            coinsTotal = playerY;
        }
        ammoType = lives;
        playTime = stageTime;
        bestTime = timeElapsed;
        bossHp = progress;
        weapon = stage;
        armor = targetIndex;
        potions = targetState;
        bulletSpeed = bulletTimer;
        cheat = airborne;
        speedLevel = aiKind;
        godMode = alive;
        noClip = triggered;
        camLimitX = limitX;
        camLimitY = limitY;
        for (int i = 0; i < bombs.length; i++)
            for (int j = 0; j < bombs[i].length; j++)
                itemSlots[i][j] = bombs[i][j];
        for (int i = 0; i < enemies.length; i++)
            for (int j = 0; j < enemies[i].length; j++)
                savedGrid[i][j] = enemies[i][j];
        for (int i = 0; i < bombState.length; i++)
            for (int j = 0; j < bombState[i].length; j++)
                enemyTable[i][j] = bombState[i][j];
        for (int i = 0; i < baseHealth.length; i++)
            keysOwned[i] = (byte)baseHealth[i][0];
        for (int i = 0; i < upgrades.length; i++)
            for (int j = 0; j < upgrades[i].length; j++)
                upgrades[i][j] = bullets2[i][j];
        savedChainHead    = chainHead;
        magicUp      = bulletCount2;
        savedChainTail      = selectedRow;
        jumpUp    = bulletRadius;
        ended  = bonusSpawned;
        savedChainLooped     = chainLooped;
        rank      = unlockKeys2;
        startHpBonus = startHp;
        dropRate     = dropRate2;
        maxCombo      = maxComboTop;
        totalScore    = levelIndex;
        storeExtras();
    }

    private void restoreState() {
        clearExtras();
        if (savedFlag) {
            cameraX = levelTimer;
            cameraY = maxLevel;
            score = savedUnits;
            menuIndex = lastKey;
            menuTop = keyPad;
            phase = spawnCount;
            playerDir = wave;
            playerX = hiScore;
            playerY = coinsTotal;
            lives = ammoType;
            stageTime = playTime;
            timeElapsed = bestTime;
            progress = bossHp;
            stage = weapon;
            targetIndex = armor;
            targetState = potions;
            bulletTimer = bulletSpeed;
            airborne = cheat;
            aiKind = speedLevel;
            alive = godMode;
            triggered = noClip;
            limitX = camLimitX;
            limitY = camLimitY;
            for (int i = 0; i < bombs.length; i++) {
                for (int j = 0; j < bombs[i].length; j++)
                    bombs[i][j] = itemSlots[i][j];
                // Put back the map tile changed at this position
                if (bombs[i][0] == 0 && (bombs[i][1] != 0 || bombs[i][2] != 0)) {
                    short col = bombs[i][1];
                    short row = bombs[i][2];
                    switch (tileMap.layers[0][row][col] - 1) {
                        case 5:
                            tileMap.layers[0][row][col] = 0;
                            break;
                        case 6:
                            tileMap.layers[0][row][col] = 16;
                            break;
                        case 13:
                            tileMap.layers[0][row][col] = 15;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (airborne) {
                scrollRow = cameraY / 32;
            }
            for (int i = 0; i < savedGrid.length; i++) {
                if (savedGrid[i][3] > 0) {
                    if (savedGrid[i][14] < 0) {
                        preloadSprite((byte) unitStats[savedGrid[i][0]][9]);
                    }
                    spriteViews[i].loop(savedGrid[i][0] + "" + savedGrid[i][13]);
                    for (int j = 0; j < savedGrid[i].length; j++)
                        enemies[i][j] = savedGrid[i][j];
                }
            }
            for (int i = 0; i < bombState.length; i++)
                for (int j = 0; j < bombState[i].length; j++)
                    bombState[i][j] = enemyTable[i][j];
            for (int i = 0; i < keysOwned.length; i++) {
                if (keysOwned[i] > 0) {
                    byte slot = nextBaseSlot();
                    baseHealth[slot][0] = keysOwned[i];
                }
            }
            for (int i = 0; i < bullets2.length; i++)
                for (int j = 0; j < bullets2[i].length; j++)
                    bullets2[i][j] = upgrades[i][j];
            chainHead = savedChainHead;
            bulletCount2 = magicUp;
            selectedRow = savedChainTail;
            bulletRadius = jumpUp;
            bonusSpawned = ended;
            chainLooped = savedChainLooped;
            unlockKeys2 = rank;
            startHp = startHpBonus;
            dropRate2 = dropRate;
            maxComboTop = maxCombo;
            levelIndex = totalScore;
            display.play("" + animPrefix + playerDir);
            enterPhase(phase);
        }
    }

}
