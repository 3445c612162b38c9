import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Scene {

	public byte difficulty = 2;
	public static int levelIndex = -1;
	public static byte currentLevel = 0;
	public static final byte		gateTable[][]	=
	{
		{
			3, 3, 3, 3
		},
		{
			5, 3, 2, 2
		},
		{
			1, 5, 5, 2
		},
		{
			5, 3, 3, 5
		}
	};

	private final int		baseScale	=  26214 + ( gateTable[currentLevel][1] << 16) / 8;

	private final int		baseX;
	private final int		baseY;
	private final int		lateralStep;
	private final int		marginY;
	private final int		cellSize;

	private final short		baseWidth;
	private final short		baseHeight;

	// fixed-point (16.16) position and velocity
    private int camX;
    private int camY;
    
    private int	velX;
    private int	velY;

    private short playerWidth;
	private short playerHeight;
	
	private byte			state;
	
    private char			facing;

	private short			blinkTimer;

	private short			barHeight;

    private short			barIconOffset;
    
    private boolean 		blinkVisible;
    
	private boolean			gameOver;

	private boolean			wonLevel;

	private boolean			hitWall;

    private boolean			bossActive;

    private byte 			blinkPhase;

	private Image[]			frames;
	
	private byte			frameWidth;
	
	private byte			frameHeight;

	private byte			blinkStep;

    private byte			cursorY;

    private byte			bgId;

    private byte 			barOffsetY;

    private short 			barY;

	private short 			ammo;

	private long			elapsedTime;

	private int				bulletCount;

	private int 			tempCount;

    private byte 			bestWave;

	private byte			hitCounter;
	
	private MapData			tileMap;

	private short			mapCols;

	private short			mapRows;

	private int					levelWidth;

	private int 				mapPixelW;

    private int					cameraX;
    
    private int cameraY;

    private int		cameraOffsetX;

    private int 	cameraOffsetY;

	private byte			tileCols;

    private byte			gridRows;

    private short 			animFrameMax;
    
    private short tileWidth;

	private short			tileCountY;

	private short			tileCountX;

	private short			scrollTileX;

	private short			animFrame;

	private short			worldWidth;

    private short worldHeight;

    private Image			bgImage;

	private Image backBuffer;

	private Image digitImage;

	private Graphics		backGraphics;

    private Image flashImage;

    private Image[]			buttonImages;
    
	private static final byte[] directions = { 0, 2, 0, 1, 2, 0, 2, 2, 2, 0, 0, 1, 1, 2, 0};

	private static final boolean[] flagTable = { false, true, false, true, false, false, true, true, false, false, false, true, true, false, false};

	private static final int[] keys = { 41923, 10812, 29005};

	private static final short[] angleTable = { 180, 135, 90, 45, 0, 225, 270, 315};

	private int[][]			markerState;

	private byte 			spawnMode;

	private final byte fireInterval;

	private byte[]			byteBuf;

	// [i][0]: width, [1]: height, [4]: sheet region
	private static final int[][]	spriteInfo		= {
    { 3, 8, 10, 1, 7, 8, 0},
		{5,7,15,2,6,6,0},
		{10,14,90,7,17,0,13107},
		{8,5,30,2,18,2,0},
		{8,5,30,2,19,2,0},
		{5,15,15,1,53,8,0}
	};

	// [i][0]: sheet region, [1]: width, [2]: height
	private static final short[][] itemTable = {
		{5,6,6,10},
		{30,6,6,10},
		{45,10,17,25},
		{47,3,7,15},
		{52,5,15,15},
		{51,10,13,200},
	};

	private long lastShotTime;

	private boolean			canShoot;

	private int[][]		movers;

	private static final boolean[] slotUsed			= new boolean[20];

	private int[][][] mapData;

	private int[][] collision;

	private final int clipX;

    private final int clipY;

	private int[][]	enemies;

	private static final int[][] unitStats = {
		{15, 13, 15, 200, 0, 0, 0, 0, 2, 1, 1, 0},
		{120, 35, 36, 1000, 1, 40, 50, 70, 2, 1, 2, 0},
		{1500, 86, 88, 5000, 5, 200, 210, 0, 2, 2, 3, 0},
		{ 2000, 276, 69, 10000, 0, 10, 30, 0, 0, 3, 3,10,80,21,9,115,23,9,147,23,9,179,23},
    {700, 60, 180, 10000, 0, 10, 30, 0, 0, 4, 3,5,30,89},
    {120, 22, 22, 1000, 4, 10, 20, 0,
			1, 1, 3, 0},
    {500, 24, 24, 5000, 0, 0, 0, 0,
			0, 5, 3, 0},
    {10,14,16,0,0, 0, 0, 0, 0 ,1,0,0},
		{1000, 20, 20, 0, 5, 100, 101, 0, 2, 3, 3, 0},
		{200,15,13,500,7,100,200,140,1,3,3,0},
		{300,20,35,500,8,50,100,0,1,1,3,0},
    {150,35,36,2000,3,60,80,0,2,1,2,0},
    {2000, 276, 69, 20000, 0, 10, 30, 0,  0, 3, 3,10,80,21,9,115,23,10,144,21,10,176,21},
    {1000,86,88,5000,9,90,100,0,2,2,3,0},
    {300,35,33,3000,15,50,60,0,2,1,2,0},
    {100,23,32,2000,1,30,40,70,2,1,2,0},
    {200,28,33,2500,15,40,50,0,2,1,2,0},
    {7000,75,38,25000,11,80,81,0,2,6,3,0},
    {10000,106,67,50000,10,80,81,0,2,7,3,0},
		{3500,65,74,20000,12,40,41,90,2,8,3,0},
		{4000,80,94,20000,13,80,81,0,2,9,3,0},
		{3000,66,75,10000,14,80,81,0,2,10,3,0},
		{60, 15, 28, 250, 0, 0, 0, 0, 2, 1, 1, 0},
		{100, 15, 28, 350, 0, 0, 0, 0, 2, 1, 1, 0},
		{170, 23, 32, 1000, 1, 30, 40, 70, 2, 1, 2, 0},
		{500, 35, 36, 3000, 3, 50, 60, 0, 2, 1, 3, 0}
	};

	private int pendingPickup;

	private final static byte[][] spawnTable = {
		{ 0, 3}, { 0, 2}, { 1, 0}, { 13, 1}, { 3, 6}, { 4, 27}, { 1, 7},{1,9},{1,10},{13,11},
		{ 0, 0}, { 6, 12}, { 7, 13},{5,15},{5,16},{5,17},{5,18},{1,19},
		{ 1, 1}, { 0, 9}, { 0, 10}, { 0,  20},
		{8,27},{11,1},{12,6},{11,26},{1,26}
		,{2,11}
		,{11,19}
		,{17,11},{18,11}
		,{19,28},{20,28},{21,28}
		,{11,27}
		,{16,26},{14,26},{15,26},{16,1},{15,20}
		,{16,19}
		,{15,29},{2,19},{14,19}
		,{24,29},{22,0},{23,29},{25,26},{23,27},{25,19}
		,{22,29},{23,0}
		,{15,27}
		,{2,28},{13,28}
	};

	private final static short[][] effectSlots = new short[10][4];

	private boolean autoScroll;

	private boolean			airborne;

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
  
	private StringBuffer[] labels;

	private byte phase;

	private byte currentStage;

	private boolean confirmed;

	private short bossX;
  
	private short bossY;

	private short[][] bombState;

	private byte comboCount;

	private byte comboLevel;

	private int menuSlide;

	private int[] counterValues;

	private boolean fadeIn;

	private boolean fadeOut;

	private static final int[][] attackParams = {
		{ 15, 24, 300, 16, 5},
		{ 250, 250, 500, 28, 1}
	};

	private int[][] floatingTexts;

	private StringBuffer[] cacheTexts;

	private final int panelWidth;

	private byte difficultyTier;

	private byte soundMode;
  
	private int bonus;

    private boolean panelVisible;
  
	private int deathY;

	private int deathTimer;
  
	private final short maxSteps;

	private final short panelMaxHeight;

	private byte lastPhase;
  
	private StringBuffer[] levelTexts;

	private StringBuffer logBuffer;

	private final static byte[][][] animData = {
		{ { 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}}
	};

	private byte[][][] levelData;

	private StringBuffer[] dialogTexts;

	private StringBuffer[] storyTexts;

	private byte[] pathFlags;
  
	private byte[] unlockKeys;

	private byte menuSelection;

	public static StringBuffer[] helpTexts;

	private boolean inMenu;

	private boolean confirmExit;

	private int menuScroll;

	private StringBuffer scoreText;

	private boolean exitPending;

	private long pauseTime;
  
	private int stageProgress;
  
	private long loadStartTime;

	private long elapsedTime2;

	private boolean fired;

	private byte attackSize;

	private int[][]			baseHealth;

	private boolean pendingSound;

	private boolean blinkOn;

	private long blinkTime;

	private static final short[][] bulletStats = {
		{ 30, 40, 20},
		{ 50, 100, 20}
	};

	private int[][] bullets;

	private short[][] bombs;

	private int[][] bullets2;

	private byte chainHead;

	private byte bulletCount2;
  
	private byte bulletDamage;

	private byte bulletRadius;

	private boolean bonusSpawned;

	private boolean chainLooped;

	private SpriteAnimation bgSprite;

	private SpriteAnimation wSprite;

	private SpriteAnimation eSprite;

	private SpriteAnimation aiSprite;

	private SpriteAnimation spriteSheet;

	private AnimationPlayer display;

	private AnimationPlayer playerIdleSprite;

	private AnimationPlayer[] effectSprites;

	private AnimationPlayer[] spriteViews;

	private AnimationPlayer[] bombSprites;

	private short[][] collisionBoxes;

	private Image footerImage;

	private static boolean initDone = false;

	private byte aiKind;

	private int counter;

	private byte bossPhase;

        int savedX;
        int savedY;

	boolean alertActive;

	private boolean alertActiveFlag;

	private SpriteAnimation extraSprite;

	private AnimationPlayer extraActor;

	private boolean autoPlay;

    private boolean blinkState;

	boolean[] buttonDown;

	private int alertCount;

	private int touchY;

	private int dragX;

	private int dragY;

    private boolean firstRun;

    public static boolean savedFlag;
    public static byte musicVolume;
    public static byte savedColor;
    public static int levelTimer;
    public static int maxLevel;
    public static int savedUnits;
    public static byte lastKey;
    public static byte keyPad;
    public static byte spawnCount;
    public static byte wave;
    public static int hiScore;
    public static int coinsTotal;
    public static byte ammoType;
    public static long playTime;
    public static long bestTime;
    public static short bossHp;
    public static byte weapon;
    public static byte armor;
    public static byte potions;
    public static int bulletSpeed;
    public static boolean cheat;
    public static byte speedLevel;
    public static boolean godMode;
    public static boolean noClip;
    public static short camLimitX;
    
    public static short camLimitY;
    
    public static short[][] itemSlots = new short[16][3];

	public static int[][] savedGrid = new int[25][19];

    public static short[][] enemyTable = new short[14][7];

	public static byte[] keysOwned = new byte[6];

    public static int[][] upgrades = new int[10][6];

    public static byte lifeUp;
    public static byte magicUp;
    public static byte savedChainTail;
    public static byte jumpUp;

    public static boolean ended;

    public static boolean savedChainLooped;

    public static byte rank;

    public static short startHpBonus;

    public static short dropRate;

   public static short maxCombo;

    public static int totalScore;

    /**
     * Loads the resources of the game screen, advancing the loading progress after each step.
     */
    public void init() {
        LoadingScreen.totalSteps = 12;
        LoadingScreen.step = 0;
        gameController.advanceLoading();
        freeMemory();
        try {
			frames[0] = Image.createImage("/f" + currentLevel + ".png");
			if (layoutMode == 0) {
				footerImage = Image.createImage("/gr.png");
			}
			gameController.advanceLoading();
			levelSheet = new SpriteSheet("/g.csp", true);
			gameController.advanceLoading();
			bgSprite = new SpriteAnimation("/c" + currentLevel + ".csa2", true);
			display.setLevel(bgSprite);
			gameController.advanceLoading();
			wSprite = new SpriteAnimation("w.csa2", true);
			playerIdleSprite.setLevel(wSprite);
			gameController.advanceLoading();
			tempCount = levelSheet.getRegionHeight(35);
			digitImage = Image.createImage("/sc.png");

			backBuffer = Image.createImage(digitImage.getWidth(), digitImage.getHeight());

			backGraphics = backBuffer.getGraphics();
			gameController.advanceLoading();
			spriteSheet = new SpriteAnimation("/spkl.csa2", true);
			for (int i = 0; i < bombSprites.length; i++) {
				bombSprites[i] = new AnimationPlayer();
				bombSprites[i].setLevel(spriteSheet);
			}
			for (int i = 0; i < spriteViews.length; i++) {
				spriteViews[i] = new AnimationPlayer();
			}
			gameController.advanceLoading();
			eSprite = new SpriteAnimation("/e.csa2", true);
			for (int i = 0; i < effectSprites.length; i++) {
				effectSprites[i] = new AnimationPlayer();
				effectSprites[i].setLevel(eSprite);
			}

			wSprite = new SpriteAnimation("w.csa2", true);
			playerIdleSprite.setLevel(wSprite);
			gameController.advanceLoading();
			flashImage = Image.createImage("/shld.png");
			gameController.advanceLoading();
		} catch (Exception e) {
		}
		freeMemory();
		gameController.advanceLoading();

		helpTexts = loadTexts("/m", 5);
		scoreText = new StringBuffer();

		hintTexts = loadTexts("/m", 6);

		labels = loadTexts("/m", 7);
		logBuffer = new StringBuffer();
		dialogTexts = loadTexts("/m", 8);
		storyTexts = loadTexts("/m", 9 + currentLevel);
		gameController.advanceLoading();
		initLevel();
		gameController.advanceLoading();
	}

    /**
     * Called when a new level is started. Initializes level-specific state.
     */
    public void initLevel() {
        sceneTime  = 0;
        musicPlayer.play(1, -1);

        for (int i = 0; i < (byte) spriteInfo.length; i++) {
            spriteInfo[i][0] = levelSheet.getRegionWidth(spriteInfo[i][4]);
            spriteInfo[i][1] = levelSheet.getRegionHeight(spriteInfo[i][4]);
        }
        for (int i = 0; i < (byte) itemTable.length; i++) {
            itemTable[i][1] = (short) levelSheet.getRegionWidth(itemTable[i][0]);
            itemTable[i][2] = (short) levelSheet.getRegionHeight(itemTable[i][0]);
        }
        if (!initDone) {
            initDone = true;
        }

        attackSize = (byte) levelSheet.getRegionWidth(9);
        touchY = flashImage.getWidth();

        for (int i = 0; i < cacheTexts.length; i++) {
            cacheTexts[i] = new StringBuffer();
        }

        // screen size rounded up to whole 32-pixel tiles, plus one spare tile
        worldWidth = (short) (screenWidth - screenWidth % 32);
        if (worldWidth < screenWidth)
            worldWidth += 32;
        worldWidth += 32;
        worldHeight = (short) (screenHeight - screenHeight % 32);
        if (worldHeight < screenHeight)
            worldHeight += 32;
        worldHeight += 32;

        tileCols = (byte) (worldWidth / 32);
        gridRows = (byte) (worldHeight / 32);
        bgId = (byte) levelSheet.getRegionHeight(11);

        frameWidth = (byte) frames[0].getWidth();
        frameHeight = (byte) frames[0].getHeight();

        blinkStep = (byte) levelSheet.getRegionWidth(10);
        cursorY = (byte) levelSheet.getRegionHeight(10);
        barOffsetY = (byte) levelSheet.getRegionHeight(25);

        backGraphics.drawImage(digitImage,  0, 0, 0);

        playerHeight = (short) (byte) display.getRenderer().getRegionHeight(1);
        playerWidth = (short) (byte) display.getRenderer().getRegionWidth(1);

        buttonImages[0] = Image.createImage(font.stringWidth(buttonLabels[11]) + 4,  font.getHeight() + 4);
        buttonImages[0].getGraphics();
        Graphics g= buttonImages[0].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, (int)buttonImages[0].getWidth(), (int)buttonImages[0].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, (int)buttonImages[0].getWidth() - 1, (int)buttonImages[0].getHeight() - 1);
        drawText(g, buttonLabels[11],
																								2, 2, 0, font, bitmapFont, true);

        buttonImages[1] = Image.createImage(font.stringWidth(buttonLabels[0]) + 4, font.getHeight() + 4);
        buttonImages[1].getGraphics();
         g= buttonImages[1].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, (int)buttonImages[1].getWidth(), (int)buttonImages[1].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, (int)buttonImages[1].getWidth() - 1, (int)buttonImages[1].getHeight() - 1);
        drawText(g, buttonLabels[0],
																								2, 2, 0, font, bitmapFont, true);

        buttonImages[2] = Image.createImage(font.stringWidth(buttonLabels[2]) + 4, font.getHeight() + 4);
        buttonImages[2].getGraphics();
         g= buttonImages[2].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, (int)buttonImages[2].getWidth(), (int)buttonImages[2].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, (int)buttonImages[2].getWidth() - 1, (int)buttonImages[2].getHeight() - 1);
        drawText(g, buttonLabels[2],
																							2, 2, 0, font, bitmapFont, true);

        System.gc();

        loadLevel(currentStage);

        footerImage = null;

        stop();

        if (firstRun){
          restoreState();
          start();
        }
    }

    /**
     * Loads (or reloads) the tile map graphics and terrain data for
     * the specified level number.
	 * @param level
     */
    public void loadLevel( int level) {
		freeMemory();

		try {
			// Look up the texture index from the level layout table
			byte tileIndex = directions[level - 1];

			tileMap = new MapData();
			tileMap.load("/" + level + ".ctm");

			bgImage = Image.createImage("/" + (tileIndex + 1) + ".png");
			if (flagTable[currentStage - 1]) {
				if (levelIndex == -1)
					levelIndex = randomInt(3);
				tileImage = Image.createImage("/bi" + levelIndex + ".png");
			} else
				tileImage = Image.createImage("/b" + (tileIndex + 1) + ".png");

			levelTexts = loadTexts("/g" + currentLevel, currentStage);
		} catch (Exception e) {
		}
        // Compute tile grid dimensions based on the tile image size
        animFrameMax = (short) tileImage.getHeight();
        
        tileCountY = (short) (screenHeight / (int) animFrameMax);
        
        if (screenHeight % (int) animFrameMax > 0)

            tileCountY++;

        tileWidth = (short) tileImage.getWidth();
        tileCountX = (short) (screenWidth / (int) tileWidth);
        if (screenWidth % (int) tileWidth > 0)

            tileCountX++;

        // Cache map dimensions in tile units for camera bounds calculations
        mapCols = tileMap.width;
        
        mapRows = tileMap.height;

        levelWidth = (int) mapCols << 5;
        
        mapPixelW = (int) mapRows << 5;

        // Centre the camera horizontally and place it at the bottom of the map
        cameraX = levelWidth / 2 - screenWidth / 2;

        cameraY = mapPixelW;

        camX = (cameraX + (screenWidth / 2 - playerWidth /
                                             2)) << 16;
        
        camY = (cameraY + screenHeight - 5) << 16;
        
        velX = 0;
		
        velY = 0;
		
        idleFlag = false;

      	setPhase((byte)0);
        blinkTimer = baseHeight;
        state = 0;
        barIconOffset = (short) levelSheet.getRegionHeight(24);
        
        barHeight = barIconOffset;
      soundMode = 0;
        bonus = 0;
      
        levelLength = 0;
        kills = 0;
        bonusPoints = 0;
	    distanceTravelled = 0;
        
        bestWave = 0;
        
        autoScroll = true;
        
        airborne = false;
        
        lastPhase =-1;

        bestWave = 0;

        resetInput();
			freeMemory();

    }

    /**
     * Main logic update, called each frame.
     */
    public void update() {
        if (!gameOver) {
            if (!inMenu) {
                updateState();
                clearHook();
                if (gameOver) return;
                updateMovers();
                updateParticles();
                updateProjectiles();
                updateAttack();
                updateMovement();
                updateTiles();
                updateSprites();
                updateEffects();
                updatePickups();
                updateParticles2();
                updateFloatingTexts();
                updateSegments();
                updateBlink();
                updateBombs();
                updateBullets();
            } else {
                if (panelVisible)  updateWave();

                if (pendingMove && !finished) handleInput();
            }
            if (finished) {
                if (confirmExit) {
                    handleScrollKeys();
                } else {
                    handleExitInput();
                }
            } else if (isKeyPressed(131072)) start();

            if (retracting || dead) updatePhase();
        } else if (phase == 3) {
        	tick();
        } else if (exitPending) {
            if (wonLevel) loadResources();
			else endStage(true);
            return;
        }

        updateTimer();
  }

      private void endStage(boolean won) {
          if (won) {
              savedFlag = false;
              levelIndex = -1;
          } else saveState();
          recordBest();
          if (won && HighScoreTable.isHighScore(sceneTime)) {
                   gameController.setScreen((byte)22);
          } else gameController.setScreen((byte) 0);
	}

    private void loadAiSprites( byte kind) {
        if (aiKind == kind && aiSprite != null) {
            return;
        }
        updateUnits();
        if (aiSprite != null) {
            aiSprite.release();
            aiSprite = null;
        }
        freeMemory();
		
        try {
            aiSprite = new SpriteAnimation("/ai_" + kind +
											".csa2", true);
        } catch (Exception e) {
        }

        for (int i = 0; i < (byte) spriteViews.length; i++) 
            spriteViews[i].setLevel(aiSprite) ;

        aiKind = kind;
    }

    /**
     * Sets the game phase; phase 2 clears the field and loads the gate image.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
		if (phase==2) {
			setTarget((short) (levelWidth>>1), (short) (cameraY + (screenHeight>>1) + playerHeight));
			for (int i=0; i<bombState.length;i++) {
				if(bombState[i][0]>0) collectPickup(i);
				}
			if (aiSprite !=null) {
				aiSprite.release() ;
				aiSprite = null;
			}
			bgImage=null;
			freeMemory();
      try {bgImage=Image.createImage("/gate"+(directions[currentStage-1]+1)+".png");

      } catch (Exception e) {
   }

    attackTimer = (short) (-screenHeight + (screenHeight / 3) - bgImage.getHeight());
					 airborne=true;
		}
        
    }

    /**
     * Enters the end-of-level menu and shows the rating message.
     */
    private void showStatus() {
        inMenu = true;
        pendingMove= true;
        counter = 2000 * bestWave;
        scoreText.setLength( 0);
        if (currentStage < 15) {
            if (kills < (short)(levelLength / 3)) scoreText.append(hintTexts[6]);
            else if (kills < (short) (levelLength / 2)) scoreText.append(hintTexts[7]);
            else if (kills < (short) (levelLength - (levelLength / 3 ))) {
                scoreText.append(hintTexts[8]);
            }
            else scoreText.append(hintTexts[9]);
           startLevel(scoreText, (byte)99, true);
        }

    }

    private void addUnlock( byte unlock) {

        for (int i = 0; i < pathFlags.length ; i++) {
            if (pathFlags[i] == unlock) return;
        }

    for (int i = 0; i < pathFlags.length ; i++) {
        if (pathFlags[i] != 0) continue;
        pathFlags[i] = unlock; break;
    }

        for (int i = 0; i < unlockKeys.length; i++){
            if ((int) unlock !=  (int) unlockKeys[i]) continue;

            if (unlock == 18) {
            startLevel(dialogTexts[i], (byte)97, false);

            } else {
            startLevel(dialogTexts[i], (byte)98, false);
            }
            break;
        }

    }

}
