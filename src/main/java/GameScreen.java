/*
 * Runs one play session of a vertically scrolling shooter. init loads images and sprite sets while
 * stepping a loading bar, initLevel works out sizes and builds the soft-key buttons, and loadLevel
 * reads a tile map and puts the camera at its bottom edge so that the view then climbs toward row
 * 0. Each frame, update calls the world steps in a fixed order: player, enemy shots, particles,
 * player shots, special weapon, camera, map-row spawns, enemies, effects, pickups, wingmen, texts,
 * chain, hazards, breakable tiles and beams. render then draws the same objects back to front.
 * Every kind of object lives in a fixed-size int array in which one column marks a free slot, and
 * most positions are 16.16 fixed point. Dialogs, the pause menu, the results box and the game end
 * all set suspended, which freezes the world step while panels keep reacting; the public static
 * saved fields hold a snapshot that saveState takes on quitting, and restoreState applies it in a
 * later instance built with continueSaved.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends Scene {

	public byte difficulty = 2;
	/**
	 * Backdrop image index for stages flagged in randomBackdrop. -1 means none has been picked
	 * yet, so loadLevel draws a random one once and keeps it when the same stage is reloaded;
	 * nextLevel and a finished game set it back to -1, and saveState stores it with the snapshot.
	 */
	public static int backdropIndex = -1;
	/**
	 * Selected pilot. It must be set before a GameScreen is built, because several final field
	 * initializers below read it: the steering and speed values, maxEnergy, fireInterval and the
	 * dialog portrait table are all fixed at construction.
	 */
	public static byte pilot = 0;
	/**
	 * One row per pilot: [0] raises maxEnergy, [1] the steering acceleration, [2] the top
	 * horizontal speed, and [3] shortens fireInterval. For pilot 1 this gives maxEnergy 160 + 30 *
	 * 5 = 310 and fireInterval 10 - 2 = 8.
	 */
	public static final byte		pilotStats[][]	=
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

	/**
	 * Speed added per tick while a direction key is held, in 16.16: 26214 (0.4) plus an eighth of
	 * stat [1] shifted into 16.16. Stat 3 gives 26214 + 196608 / 8 = 50790, about 0.78 px per
	 * tick.
	 */
	private final int		verticalStep	=  26214 + ( pilotStats[pilot][1] << 16) / 8;

	/**
	 * Top horizontal speed of 2 plus stat [2] pixels per tick; stat 2 gives 0x40000, 4 px per
	 * tick. It is copied into maxSpeedX, whose whole-pixel part becomes cameraStep.
	 */
	private final int		pilotSpeed = 0x20000 + (pilotStats[pilot][2] << 16);
	/**
	 * Vertical speed cap of 0.3 px per tick in 16.16. Because verticalStep is larger, one held
	 * tick already reaches the cap, and the 19660 friction in updatePlayer brings the speed back
	 * to zero on the same tick, so holding up or down moves the ship 0.3 px per tick with no
	 * coasting.
	 */
	private final int		maxSpeedY = 0x4CCC;
	/**
	 * Horizontal steering step. Being final, it is assigned once in the constructor, where it is
	 * set equal to verticalStep.
	 */
	private final int		lateralStep;
	/**
	 * Extra upward speed in 16.16, added to the 2 px per tick that an enemy on pattern 13 climbs
	 * once it has spotted the ship.
	 */
	private final int		escapeBoost = 0x4CCC;
	private final int		maxSpeedX = pilotSpeed;

	/**
	 * Whole-pixel part of maxSpeedX. updateMovement moves the camera toward the ship by at most
	 * this many pixels per tick, so the camera keeps up with the fastest horizontal flight.
	 */
	private final short		cameraStep = (short)(maxSpeedX >> 16);
	/**
	 * Full energy: 160 plus 30 per point of stat [0], e.g. 250 for stat 3. damagePlayer refills
	 * energy to this value when a life is lost, and collectPickup refills to it for pickup 4.
	 */
	private final short		maxEnergy = (short)(160 + 30 * pilotStats[pilot][0]);

	// fixed-point (16.16) position and velocity
    private int heroX;
    private int heroY;
    
    /**
     * Horizontal velocity in 16.16 pixels per tick, added to heroX each tick; positive moves
     * right. velY works the same way for heroY, with positive moving down the map.
     */
    private int	velX;
    private int	velY;

    /**
     * Player box size in pixels, read from region 1 of the player sprite sheet in initLevel. Every
     * collision test, and the centring of shots, beams, wingmen and effects on the ship, uses
     * these two values.
     */
    private short playerWidth;
	private short playerHeight;
	
	/**
	 * 0 flying, 1 just hit (one hit animation, then back to 0), 2 destroyed and waiting on the
	 * timer, 3 respawning and immune. damagePlayer ignores hits in states 2 and 3, and the digit
	 * is the second character of the player animation name.
	 */
	private byte			playerState;
	
    /**
     * 'u', 'l' or 'r'. It is the first character of the player animation name, so "r1" is the hit
     * animation while steering right and "u0" level flight.
     */
    private char			facing = 'u';

	private short			energy;

	/**
	 * Filled height of the energy bar in pixels; damagePlayer keeps it equal to energyBarHeight *
	 * energy / maxEnergy.
	 */
	private short			energyBarFill;

    private short			energyBarHeight;
    
    /**
     * Toggled every 5 ticks while energy is below a quarter of maxEnergy, and forced off above it;
     * drawScoreBar then swaps the energy icon for its warning version.
     */
    private boolean 		blinkVisible;
    
	private boolean			gameOver;

	private boolean			gameWon;

	/**
	 * Set when the ship's top corners hit solid tiles. While set, updatePlayer stops refreshing
	 * savedX and savedY and stops carrying the ship up with the scroll, so it is not pushed back
	 * into the wall; checkCollision clears it on the first tick without contact.
	 */
	private boolean			hitWall;

    /**
     * Set when respawning ends. The first collisions afterwards still cost energy but do not push
     * or bounce the ship, and the flag clears on the first tick without a collision.
     */
    private boolean			justRespawned;

    /**
     * Index of the life icon drawn highlighted. drawScoreBar steps it every third render through
     * 0..30, so the highlight passes over the few real icons and then stays off for the rest of
     * the cycle.
     */
    private byte 			blinkPhase = 0;

	/**
	 * [0] is the pilot's own portrait, loaded in init and kept for the whole session; [1] is the
	 * other speaker of a dialog and is dropped again when the dialog closes.
	 */
	private Image[]			portraits = new Image[2];
	
	private byte			portraitWidth;
	
	private byte			portraitHeight;

	private byte			lifeIconWidth;

    private byte			cursorY;

    private byte			bgId;

    private byte 			energyIconHeight;

    /**
     * Bottom edge of the play area on the canvas, fixed when the object is built from the screen
     * origin and height; the special-weapon box and the energy bar are drawn upward from it.
     */
    private short 			barY = (short)(originY + height);

	/**
	 * Right edge of the play area; drawScoreBar lays the life icons out leftward from here.
	 */
	private short 			viewRight = (short)(originX + width);

	/**
	 * Score last rendered into backBuffer. The digits are redrawn only when score differs from it,
	 * which keeps per-frame drawing to one image blit.
	 */
	private long			drawnScore;

	private int				bulletCount;

	private int 			tempCount;

    /**
     * Medal pickups taken this level. showStatus turns each into 2000 bonus points, drawLevelStats
     * shows them in five slots, and recordBest keeps the best count per stage.
     */
    private byte 			medals;

	/**
	 * Enemies shot down since the player was last damaged. Once it has reached 10, the next kill
	 * adds 1000 points and the bonus label and starts it again from 0; damagePlayer clears it on
	 * any energy loss.
	 */
	private byte			killStreak;
	
	/**
	 * Level tiles read from the .ctm file. tiles[0][row][col] holds tile id + 1 with 0 empty;
	 * stored values below zero are object markers that readMapRow spawns and erases, and ids of 64
	 * and above are drawn as id - 64 while also spawning enemy type 5.
	 */
	private MapData			tileMap;

	/**
	 * Map size in tiles; levelWidth and levelHeight hold the same in pixels, at 32 px per tile.
	 */
	private short			mapCols;

	private short			mapRows;

	private int					levelWidth;

	private int 				levelHeight;

    /**
     * Top-left of the view in world pixels. cameraY starts at levelHeight and falls by 2 per tick
     * while the scroll runs, so the view climbs toward row 0 and phase 2 starts when it reaches 0.
     */
    private int					cameraX = 0;
    
    private int cameraY = 0;

    /**
     * Pixel offset of the view inside its top-left tile, used to place tiles on screen and to put
     * spawned objects on the 32 px grid.
     */
    private int		cameraOffsetX;

    private int 	cameraOffsetY;

	/**
	 * Size of the visible tile grid including one spare row and column, from worldWidth and
	 * worldHeight divided by 32; drawTileMap and updateBreakableTiles work within it.
	 */
	private byte			tileCols;

    private byte			gridRows;

    /**
     * Size of the background image tileImage, which drawGround repeats to fill the screen and
     * which the parallax offsets wrap at.
     */
    private short 			tileHeight;
    
    private short tileWidth;

	private short			tileCountY;

	private short			tileCountX;

	/**
	 * Parallax offsets of the background in pixels; each wraps back to 0 once it passes a full
	 * background tile.
	 */
	private short			scrollTileX;

	private short			scrollTileY;

	/**
	 * Screen size rounded up to whole 32 px tiles plus one spare tile, set in initLevel.
	 */
	private short			worldWidth;

    private short worldHeight;

    /**
     * Tile sheet of the current theme, 8 tiles of 32 px per row. From phase 2 it is replaced by
     * the gate image, whose top 33 px render draws over the scene and whose rest drawGround draws
     * under it.
     */
    private Image			tilesetImage;

	/**
	 * Offscreen copy of the score box with the score digits drawn in, so drawScoreBar blits one
	 * image instead of drawing each digit every frame.
	 */
	private Image backBuffer;

	private Image scoreBoxImage;

	private Graphics		backGraphics;

    private Image shieldImage;

    /**
     * Prebuilt soft-key labels: [0] is shown at bottom right during play, [1] and [2] at bottom
     * left and right while the pause menu is open.
     */
    private Image[]			buttonImages = new Image[3];
    
	/**
	 * Tile theme per stage, 15 entries. loadLevel loads the tiles "/<theme+1>.png" and background
	 * "/b<theme+1>.png", and setPhase the gate "/gate<theme+1>.png".
	 */
	private static final byte[] levelThemes = { 0, 2, 0, 1, 2, 0, 2, 2, 2, 0, 0, 1, 1, 2, 0};

	/**
	 * Per stage: true means a random "/bi" backdrop that follows the camera at full speed and
	 * scrolls 2 px per tick; false means the theme background at half camera speed and 1 px per
	 * tick.
	 */
	private static final boolean[] randomBackdrop = { false, true, false, true, false, false, true, true, false, false, false, true, true, false, false};

	private static final int[] keys = { 41923, 10812, 29005};

	/**
	 * Eight facing directions in degrees, with 0 up, 90 left and 180 down as the signs in
	 * fireAtAngle show. An enemy's column [13] indexes this table and also ends its animation
	 * name.
	 */
	private static final short[] angleTable = { 180, 135, 90, 45, 0, 225, 270, 315};

	/**
	 * Player bullets: [0] shot type (negative = free), [1]/[2] position in 16.16, [3] sideways
	 * speed subtracted from x each tick, [4] upward speed subtracted from y. shotTypes also holds
	 * [2] damage, [3] volley period, [5] launch speed in pixels and [6] speed gained per tick.
	 */
	private int[][]			shots = new int[50][5];

	/**
	 * Selects the volley fired in updatePlayer. Upgrade pickups raise it, losing a life lowers it
	 * by one down to 1, and addPickup stops dropping upgrades once it is above 19.
	 */
	private byte 			weaponLevel = 1;

	/**
	 * Ticks between volleys: 10 minus stat [3], e.g. 7 for stat 3. updatePlayer fires when more
	 * than this many ticks have passed since the last volley, so a volley comes every fireInterval
	 * + 1 ticks.
	 */
	private final byte fireInterval = (byte)(10 - pilotStats[pilot][3]);

	/**
	 * One counter per shot type, stepped before each volley and wrapped at shotTypes[type][3].
	 * playerShoot fires a type only on volleys where its counter is 0, so type 2 with period 7
	 * joins one volley in seven, type 1 with period 2 every other one.
	 */
	private byte[]			shotCooldown = new byte[6];

	// [i][0]: width, [1]: height, [4]: sheet region
	private static final int[][]	shotTypes		= {
    { 3, 8, 10, 1, 7, 8, 0},
		{5,7,15,2,6,6,0},
		{10,14,90,7,17,0,13107},
		{8,5,30,2,18,2,0},
		{8,5,30,2,19,2,0},
		{5,15,15,1,53,8,0}
	};

	// [i][0]: sheet region, [1]: width, [2]: height
	private static final short[][] enemyShotTypes = {
		{5,6,6,10},
		{30,6,6,10},
		{45,10,17,25},
		{47,3,7,15},
		{52,5,15,15},
		{51,10,13,200},
	};

	/**
	 * Tick of the last volley, compared with tickCount - fireInterval.
	 */
	private long lastShotTime;

	private boolean			canShoot = true;

	/**
	 * Enemy projectiles: [0] enemyShotTypes row (negative = free), [1] launch delay in ticks, [2]
	 * firing enemy slot, [3]/[4] position in 16.16, [5] added to x and [6] to y each tick, [7]
	 * ticks in flight, [8] which gun of a multi-gun enemy fires it.
	 */
	private int[][]		movers = new int[50][9];

	/**
	 * Busy flag per particle group. Being static, the 20 groups are shared by every GameScreen.
	 */
	private static final boolean[] slotUsed			= new boolean[20];

	/**
	 * 20 groups of up to 50 particles: [0] type (0 = dead), [1]/[2] position, [3]/[4] velocity,
	 * [5]..[7] red, green, blue, [8] ticks left, [9] diameter, [10] sheet region, where 0 means a
	 * plain circle.
	 */
	private int[][][] particles = new int[20][50][11];

	/**
	 * Per type: [0]/[1] max and min x speed, [2]/[3] max and min y speed, [4]/[5] speed multiplier
	 * per tick (none when [5] is 0), [6]/[7] max and min life, [8]..[13] base and random range of
	 * each colour, [14]/[15] regions for even and odd particles (0 = circles), [16]/[17] min and
	 * max size, [18] count, [19] spread (0 box, 1 random angle, else even angles), [20] outline
	 * colour or -1. Type 4 flies 8 to 10 px per tick at a random angle, keeping 19/20 of its speed
	 * each tick.
	 */
	private int[][] particleTypes = {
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

	/**
	 * Origin of the play area kept aside. The missile's screen shake moves originX and originY,
	 * and both the shake's end and every clip reset use these copies.
	 */
	private final int clipX = originX;

    private final int clipY = originY;

	/**
	 * Enemy slots: [0] type (unitStats row), [1]/[2] top-left in 16.16, [3] hit points (0 = free),
	 * [5] ticks between attacks, [6]/[7] velocity, [8] movement pattern, [9] pattern stage, [10]
	 * attack counter, [11] sway centre x, [12] sway angle, [13] facing index, [14] parent slot or
	 * -1, [16] stage timer, [17]/[18] target point for moveEnemy.
	 */
	private int[][]	enemies = new int[25][19];

	/**
	 * Per enemy type: [0] max hit points, [1]/[2] width and height, [3] score, [4] attack kind (0
	 * none), [5]/[6] min and max ticks between attacks, [7] aim cone in degrees (0 fires along the
	 * facing), [8] draw tier, [9] sprite set, [10] death effect kind; then up to four attached
	 * parts as type, x and y offset triples starting at [11].
	 */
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

	/**
	 * Map row handled last by readMapRow, so the objects of each row are processed once as the
	 * view climbs.
	 */
	private int lastMapRow;

	/**
	 * Marker number to spawn entry: {enemy type, movement pattern}. readMapRow indexes it with the
	 * marker number taken from the map.
	 */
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

	/**
	 * Effect animations: [0] kind, which is also the animation name (0 or below = free), [1]/[2]
	 * position in world pixels, [3] vertical drift per tick. Static, so shared between instances.
	 */
	private final static short[][] effectSlots = new short[10][4];

	/**
	 * When true the camera tracks the ship horizontally and the ship is kept within the level;
	 * when false the camera stays put and the ship is kept within the screen.
	 */
	private boolean cameraFollows = true;

	/**
	 * Stops the vertical scroll. Since a running scroll lowers cameraY by 2 each tick, enemies,
	 * shots, pickups, effects and particles add 2 px per tick downward while this is set, so their
	 * motion on screen looks the same either way.
	 */
	private boolean			scrollPaused;

	private boolean curtainClosing;

	private boolean curtainOpening;

	/**
	 * Height in pixels of the black band covering the view, stepped by 8 per tick between 0 and
	 * height by updateCurtain.
	 */
	private short curtainHeight;

	/**
	 * Screen y of the gate image in phase 2. It starts above the view and slides down 2 px per
	 * tick until 0; the ship only climbs out once it is 0.
	 */
	private short gateY;

	/**
	 * True when the last enemy pass found no live enemy; updateMovement ends a scroll pause once
	 * it is set.
	 */
	private boolean noEnemies;

	private boolean resultsShown;

	private short enemiesSpawned;

	private short kills;

	/**
	 * Enemies destroyed by ramming or by any other non-shot means; the results count escaped
	 * enemies as spawned minus kills minus rammed.
	 */
	private short rammed;

	private long levelScore;

	/**
	 * Extra lives. collectPickup stops adding at 5, and the game ends when a loss has taken it
	 * below 0 and the death timer runs out.
	 */
	private byte lives = 3;
  
	private StringBuffer[] resultTexts;
  
	private StringBuffer[] labels;

	/**
	 * 0 while scrolling, 2 once the top of the map is reached and the gate shows, 3 for the ending
	 * credits.
	 */
	private byte phase;

	/**
	 * Stage 1..15, used minus one to index the per-stage tables.
	 */
	private byte currentStage = 1;

	/**
	 * While set, moveHeroTowards flies the ship to autoTargetX/autoTargetY instead of the keys,
	 * and clears it on exact arrival.
	 */
	private boolean autoPilot;

	private short autoTargetX;
  
	private short autoTargetY;

	/**
	 * Pickup slots: [0] type, which is also the sheet region drawn (0 = free), [1]/[2] position in
	 * world pixels, [3]..[6] the spots of its two sparkles.
	 */
	private short[][] pickups = new short[14][7];

	/**
	 * Held special weapon: -1 none, 0 laser, 1 missile. specialAmmo counts the uses left, and
	 * triggerSpecial drops the weapon when it reaches 0.
	 */
	private byte specialWeapon = -1;

	private byte specialAmmo = 0;

	/**
	 * X of the special-weapon box in the score bar, slid between -20 (hidden) and 12 by
	 * drawScoreBar.
	 */
	private int specialBoxX = -20;

	/**
	 * Running special attack: [0] type (-1 none); for the missile [1]/[2] position, [3]/[4]
	 * velocity, [5] stage (flight, shake, blast), [7] shake ticks.
	 */
	private int[] specialShot = new int[8];

	private boolean missileFlashed;

	/**
	 * Set on the laser's first enemy hit; later ticks of the same burst animate without dealing
	 * damage.
	 */
	private boolean laserHit;

	/**
	 * Per special weapon: [0]/[1] hit box size, [2] damage, [3] HUD icon region, [4] uses per
	 * pickup.
	 */
	private static final int[][] attackParams = {
		{ 15, 24, 300, 16, 5},
		{ 250, 250, 500, 28, 1}
	};

	/**
	 * Floating score texts: [0] ticks left (20 when spawned, 0 = free), [1]/[2] position in world
	 * pixels.
	 */
	private int[][] floatingTexts = new int[5][4];

	private StringBuffer[] floatingTextStrings = new StringBuffer[5];

	/**
	 * Dialog panel width, seven eighths of the play area.
	 */
	private final int panelWidth = width - width / 8;

	/**
	 * Lines of the current scripted dialog already shown; compared with dialogLengths to tell when
	 * the dialog ends.
	 */
	private byte dialogLinesShown;

	private byte dialogIndex;
  
	/**
	 * Next entry of levelTexts. It advances through the whole level across dialogs, and readMapRow
	 * opens the entry it points at.
	 */
	private int levelTextIndex;

    private boolean panelVisible;
  
	/**
	 * Current panel height, grown by 8 per tick to panelMaxHeight before text is shown.
	 */
	private int panelHeight;

	/**
	 * Text scroll offset, 0 or a negative multiple of the line height.
	 */
	private int panelScroll;
  
	/**
	 * Room for three text lines.
	 */
	private final short panelTextHeight = (short)(3 * darkFont.getLineHeight());

	private final short panelMaxHeight = (short)(8 + panelTextHeight + 4);

	/**
	 * Speaker of the open dialog: the pilot number shows portraits[0], 97 an animated portrait,
	 * other values the image "/f<value>.png", and 99 also blinks an overlay. -1 makes the next
	 * dialog load its portrait whatever it is.
	 */
	private byte portraitType = -1;
  
	private StringBuffer[] levelTexts;

	private StringBuffer panelText;

	/**
	 * Line count of each scripted dialog, indexed [pilot][stage][dialogIndex]; empty arrays belong
	 * to stages without scripted dialogs.
	 */
	private final static byte[][][] dialogLengths = {
		{ { 4, 3}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}},
		{ { 4, 2}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 15}}
	};

	/**
	 * Speaker of each levelTexts line, indexed [pilot][stage][line]. It is built per instance
	 * because its entries read the pilot value at construction.
	 */
	private byte[][][] levelTextPortraits = {
		{{99, pilot, pilot, 3, 97, pilot, 3, 99},
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0],
		{99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
		{{0, pilot, pilot, 0, 97, pilot, 0},
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0],
		{99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
		{{0, pilot, 0, pilot, 97, pilot, 0},
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0],
		{99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}},
		{{0, pilot, 0, pilot, 97, pilot, 0},
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0], new byte[0], new byte[0], new byte[0],
		new byte[0],
		{99, 0, 99, 2, 1, 3, 0, 99, 0, 2, 1, 97, 0, 99, 3}}
		};

	private StringBuffer[] dialogTexts;

	private StringBuffer[] pilotReplies;

	/**
	 * Enemy types already introduced. 0 marks a free entry, so type 0 always counts as seen and
	 * never opens a dialog.
	 */
	private byte[] seenEnemyTypes = new byte[unitStats.length];
  
	/**
	 * Types whose first appearance opens a warning dialog; the position in this list is the
	 * dialogTexts index used.
	 */
	private byte[] warningEnemyTypes = {13, 2, 6, 17, 18, 19, 20, 21};

	/**
	 * Highlighted pause menu item, from 0 to the item count minus one.
	 */
	private byte menuSelection;

	public static StringBuffer[] pauseMenuTexts;

	/**
	 * Freezes the world step in update. Dialogs, the results box, the pause menu and the game end
	 * set it; enemy and effect animations also stop advancing while it is set.
	 */
	private boolean suspended;

	private boolean helpOpen;

	/**
	 * Scroll offset of the help text, and in the ending the y of the credits text.
	 */
	private int menuScroll;

	private StringBuffer textBuffer;

	/**
	 * resetTimer and updateTimer keep one delay: timerDone turns true after timerDelay ms, not
	 * counting the last pause unless the timer was started while suspended.
	 */
	private boolean timerDone;

	private long timerStartTime;
  
	private int timerDelay;
  
	private long suspendStartTime;

	private long suspendDuration;

	private boolean timerStartedSuspended;

	/**
	 * Wingman sprite size, the width of sheet region 9.
	 */
	private byte wingmanSize;

	/**
	 * Orbiting wingmen: [0] hits left (0 = free), [1]/[2] position in 16.16, [3] orbit angle in
	 * degrees, [4] degrees per tick (+10 or -10), [5]..[10] the last three positions, drawn as a
	 * trail.
	 */
	private int[][]			wingmen = new int[6][11];

	/**
	 * Set by tileCollision when the ship touches an armed hazard tile. updateHazards applies 6
	 * damage on the next tick and clears it, so several such tiles cost one hit per tick.
	 */
	private boolean hazardHit;

	/**
	 * Hazard tiles are armed while this is set: on for 20 ticks, then off for 50, both timed from
	 * blinkTime.
	 */
	private boolean blinkOn;

	private long blinkTime;

	/**
	 * Per beam type: [0] charge ticks, [1] firing ticks.
	 */
	private static final short[][] beamStats = {
		{ 30, 40, 20},
		{ 50, 100, 20}
	};

	/**
	 * Enemy beams: [0] type, [1] owner enemy slot, [2]/[3] muzzle offset from the owner in pixels,
	 * [4]/[5] aimed end in 16.16, [6] charge ticks left, [7] firing ticks left (0 = free), [8]/[9]
	 * drawn end, cut at the ship when it is hit.
	 */
	private int[][] beams = new int[2][10];

	/**
	 * Breakable tiles being tracked: [0] hit points (50 when added, 0 = free), [1] column, [2]
	 * row.
	 */
	private short[][] breakableTiles = new short[16][3];

	/**
	 * Chain segments: [0]/[1] top-left in 16.16, [2]/[3] the tail point the next segment follows,
	 * [5] hit points (0 = destroyed).
	 */
	private int[][] segments = new int[10][6];

	/**
	 * Enemy slot the chain hangs from; chainAttached stays true while that enemy lives.
	 */
	private byte chainHead;

	private byte segmentCount;
  
	private byte segmentRegion;

	private byte segmentRadius;

	private boolean chainActive;

	private boolean chainAttached;

	private SpriteAnimation playerSprite;

	private SpriteAnimation laserSprite;

	private SpriteAnimation effectSprite;

	private SpriteAnimation aiSprite;

	private SpriteAnimation sparkleSprite;

	private AnimationPlayer playerActor = new AnimationPlayer();

	private AnimationPlayer laserActor = new AnimationPlayer();

	/**
	 * One player per effect slot, one per enemy slot and two per pickup slot, so indexes line up
	 * with effectSlots, enemies and pickups.
	 */
	private AnimationPlayer[] effectSprites = new AnimationPlayer[10];

	private AnimationPlayer[] spriteViews = new AnimationPlayer[25];

	private AnimationPlayer[] pickupSparkles = new AnimationPlayer[28];

	private short[][] collisionBoxes = new short[28][3];

	private Image footerImage;

	private static boolean initDone = false;

	/**
	 * Sprite set currently loaded into aiSprite (-1 none); only one set is held at a time.
	 */
	private byte aiKind = -1;

	/**
	 * Medal points still to be counted into the score on the results screen.
	 */
	private int medalBonus;

	/**
	 * Fire cycle of bosses 20 and 21: 0 idle, 1 wind-up animation playing, 2 beam column firing.
	 * Being one field, it is shared by every such boss on screen.
	 */
	private byte bossPhase;

        /**
         * Last ship position taken outside a top-wall contact; checkCollision moves the ship back
         * here when it hits a tile.
         */
        int savedX;
        int savedY;

	/**
	 * Shared once-in-a-while flag: updateParticles sets it every 8 ticks and the later
	 * updateEnemies overwrites it for every 30 ticks, so each reads its own value only because of
	 * the call order in update.
	 */
	boolean periodicTick;

	private boolean shieldedEnemyInView;

	private SpriteAnimation portraitSprite;

	private AnimationPlayer portraitActor;

	private boolean scriptedDialog;

    /**
     * State of the blinking overlay on portrait 99, flipped every fourth render.
     */
    private boolean blinkState;

	boolean[] cornerHits = new boolean[4];

	/**
	 * Shield layers. While above 0 each hit removes one layer instead of energy, and drawShield
	 * flickers more slowly as it falls.
	 */
	private int shieldStrength;

	private int shieldWidth;

	/**
	 * Crossing point left by segmentHitsLine, in 16.16; updateBeams cuts the drawn beam there.
	 */
	private int hitX;

	private int hitY;

    /**
     * Set by the constructor; initLevel then restores the saved snapshot and opens the pause menu.
     */
    private boolean continueSaved;

    /**
     * Snapshot of a quit game, static so it outlives this screen. saveState writes it,
     * restoreState reads it, and exitToMenu clears hasSavedGame when the game ended instead.
     */
    public static boolean hasSavedGame;
    public static byte savedStage;
    public static byte savedPilot;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int savedLevelTextIndex;
    public static byte savedDialogLinesShown;
    public static byte savedDialogIndex;
    public static byte savedPhase;
    public static byte savedPlayerState;
    public static int savedHeroX;
    public static int savedHeroY;
    public static byte savedLives;
    public static long savedLevelScore;
    public static long savedScore;
    public static short savedEnergy;
    public static byte savedWeaponLevel;
    public static byte savedSpecialWeapon;
    public static byte savedSpecialAmmo;
    public static int savedShieldStrength;
    public static boolean savedScrollPaused;
    public static byte savedAiKind;
    public static boolean savedCameraFollows;
    public static boolean savedAutoPilot;
    public static short savedAutoTargetX;
    
    public static short savedAutoTargetY;
    
    public static short[][] savedBreakableTiles = new short[16][3];

	public static int[][] savedEnemies = new int[25][19];

    public static short[][] savedPickups = new short[14][7];

	public static byte[] savedWingmen = new byte[6];

    public static int[][] savedSegments = new int[10][6];

    public static byte savedChainHead;
    public static byte savedSegmentCount;
    public static byte savedSegmentRegion;
    public static byte savedSegmentRadius;

    public static boolean savedChainActive;

    public static boolean savedChainAttached;

    public static byte savedMedals;

    public static short savedKills;

    public static short savedRammed;

   public static short savedEnemiesSpawned;

    public static int savedBackdropIndex;

    public static byte[] savedSeenEnemyTypes;

    /**
     * Loads the resources of the game screen, advancing the loading progress after each step.
     */
    public void init() {
        // Twelve loading steps; render shows the loading screen and bar while progress is above 0
        // and below progressMax.
        progressMax = 12;
        progress = 0;
        gameController.advanceLoading();
        // Memory is freed before the large image and sprite loads, and again after them.
        freeMemory();
        // Any failed load leaves its field null and skips the loads after it; initLevel later
        // reads portraits[0] and shieldImage without checks.
        try {
			portraits[0] = Image.createImage("/f" + pilot + ".png");
			if (layoutMode == 0) {
				// Only the loading screen shows it: initLevel sets it back to null once the level
				// is loaded.
				footerImage = Image.createImage("/gr.png");
			}
			gameController.advanceLoading();
			// Shared sheet holding HUD, shot, pickup, sparkle and digit regions, used by most draw
			// calls.
			levelSheet = new SpriteSheet("/g.csp", true);
			gameController.advanceLoading();
			playerSprite = new SpriteAnimation("/c" + pilot + ".csa2", true);
			playerActor.setAnimations(playerSprite);
			gameController.advanceLoading();
			laserSprite = new SpriteAnimation("w.csa2", true);
			laserActor.setAnimations(laserSprite);
			gameController.advanceLoading();
			tempCount = levelSheet.getRegionHeight(35);
			scoreBoxImage = Image.createImage("/sc.png");

			// Same size as the score box; drawDigits draws into it only when the score changes.
			backBuffer = Image.createImage(scoreBoxImage.getWidth(), scoreBoxImage.getHeight());

			backGraphics = backBuffer.getGraphics();
			gameController.advanceLoading();
			sparkleSprite = new SpriteAnimation("/spkl.csa2", true);
			// Two sparkle players per pickup slot, all sharing one sprite set.
			for (int i = 0; i < pickupSparkles.length; i++) {
				pickupSparkles[i] = new AnimationPlayer();
				pickupSparkles[i].setAnimations(sparkleSprite);
			}
			// Enemy views get their sprite set later, in loadAiSprites, once the type on screen is
			// known.
			for (int i = 0; i < spriteViews.length; i++) {
				spriteViews[i] = new AnimationPlayer();
			}
			gameController.advanceLoading();
			effectSprite = new SpriteAnimation("/e.csa2", true);
			for (int i = 0; i < effectSprites.length; i++) {
				effectSprites[i] = new AnimationPlayer();
				effectSprites[i].setAnimations(effectSprite);
			}

			laserSprite = new SpriteAnimation("w.csa2", true);
			laserActor.setAnimations(laserSprite);
			gameController.advanceLoading();
			shieldImage = Image.createImage("/shld.png");
			gameController.advanceLoading();
		} catch (Exception e) {
		}
		freeMemory();
		gameController.advanceLoading();

		// Text tables come from numbered "/m" resources; the pilot replies come from the table
		// numbered 9 plus the pilot.
		pauseMenuTexts = loadTexts("/m", 5);
		textBuffer = new StringBuffer();

		resultTexts = loadTexts("/m", 6);

		labels = loadTexts("/m", 7);
		panelText = new StringBuffer();
		dialogTexts = loadTexts("/m", 8);
		pilotReplies = loadTexts("/m", 9 + pilot);
		gameController.advanceLoading();
		// Runs last because it reads the sheets, images and fonts loaded above.
		initLevel();
		gameController.advanceLoading();
	}

    /**
     * Called when a new level is started. Initializes level-specific state.
     */
    public void initLevel() {
        // Starts the running score from 0; restoreState puts the saved score back when a quit game
        // is continued.
        score  = 0;
        musicPlayer.playTrack(1, -1);

        // Shot sizes are taken from their sheet regions, overwriting the widths and heights
        // written in the tables; the tables are static, so this updates them for every instance.
        for (int i = 0; i < shotTypes.length; i++) {
            shotTypes[i][0] = levelSheet.getRegionWidth(shotTypes[i][4]);
            shotTypes[i][1] = levelSheet.getRegionHeight(shotTypes[i][4]);
        }
        for (int i = 0; i < enemyShotTypes.length; i++) {
            enemyShotTypes[i][1] = (short) levelSheet.getRegionWidth(enemyShotTypes[i][0]);
            enemyShotTypes[i][2] = (short) levelSheet.getRegionHeight(enemyShotTypes[i][0]);
        }
        if (!initDone) {
            initDone = true;
        }

        wingmanSize = (byte) levelSheet.getRegionWidth(9);
        shieldWidth = shieldImage.getWidth();

        for (int i = 0; i < floatingTextStrings.length; i++) {
            floatingTextStrings[i] = new StringBuffer();
        }

        // screen size rounded up to whole 32-pixel tiles, plus one spare tile
        worldWidth = (short) (width - width % 32);
        // For a 176 px width: 176 - 16 = 160, which is below 176 so it becomes 192, and the spare
        // tile makes 224, giving tileCols 7.
        if (worldWidth < width)
            worldWidth += 32;
        worldWidth += 32;
        worldHeight = (short) (height - height % 32);
        if (worldHeight < height)
            worldHeight += 32;
        worldHeight += 32;

        tileCols = (byte) (worldWidth / 32);
        gridRows = (byte) (worldHeight / 32);
        bgId = (byte) levelSheet.getRegionHeight(11);

        portraitWidth = (byte) portraits[0].getWidth();
        portraitHeight = (byte) portraits[0].getHeight();

        lifeIconWidth = (byte) levelSheet.getRegionWidth(10);
        cursorY = (byte) levelSheet.getRegionHeight(10);
        energyIconHeight = (byte) levelSheet.getRegionHeight(25);

        // The score box is drawn into backBuffer once here; drawDigits redraws it under the digits
        // on each change.
        backGraphics.drawImage(scoreBoxImage,  0, 0, 0);

        // Region 1 of the player sheet fixes the collision box for the whole session.
        playerHeight = (byte) playerActor.getSheet().getRegionHeight(1);
        playerWidth = (byte) playerActor.getSheet().getRegionWidth(1);

        // Three soft-key images of one style, each a label from barLabels padded by 2 px on an
        // orange fill with a darker border: labels 11, 0 and 2.
        buttonImages[0] = Image.createImage(font.getStringWidth(barLabels[11]) + 4,  font.getLineHeight() + 4);
        Graphics g= buttonImages[0].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, buttonImages[0].getWidth(), buttonImages[0].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, buttonImages[0].getWidth() - 1, buttonImages[0].getHeight() - 1);
        drawText(g, barLabels[11],
																								2, 2, 0, font, darkFont, true);

        buttonImages[1] = Image.createImage(font.getStringWidth(barLabels[0]) + 4, font.getLineHeight() + 4);
         g= buttonImages[1].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, buttonImages[1].getWidth() - 1, buttonImages[1].getHeight() - 1);
        drawText(g, barLabels[0],
																								2, 2, 0, font, darkFont, true);

        buttonImages[2] = Image.createImage(font.getStringWidth(barLabels[2]) + 4, font.getLineHeight() + 4);
         g= buttonImages[2].getGraphics();
        g.setColor(243, 126, 1);
        g.fillRect(0, 0, buttonImages[2].getWidth(), buttonImages[2].getHeight());
        g.setColor(255, 85, 0);
        g.drawRect(0, 0, buttonImages[2].getWidth() - 1, buttonImages[2].getHeight() - 1);
        drawText(g, barLabels[2],
																							2, 2, 0, font, darkFont, true);

        System.gc();

        // Loads the map and resets camera, ship, energy and counters for the stage.
        loadLevel(currentStage);

        footerImage = null;

        // Starts the music and clears any suspension left over from loading.
        closePauseMenu();

        // Continuing a quit game: the fresh level state is overwritten by the snapshot and play
        // begins inside the pause menu.
        if (continueSaved){
          restoreState();
          openPauseMenu();
        }
    }

    /**
     * Loads (or reloads) the tile map graphics and terrain data for
     * the specified level number.
	 * @param level
     */
    public void loadLevel( int level) {
		// Frees memory before loading the map and images.
		freeMemory();

		try {
			// Look up the texture index from the level layout table
			byte tileIndex = levelThemes[level - 1];

			tileMap = new MapData();
			// Map file named by the level number, e.g. "/3.ctm".
			tileMap.load("/" + level + ".ctm");

			tilesetImage = Image.createImage("/" + (tileIndex + 1) + ".png");
			// Reads currentStage rather than level; every caller passes currentStage.
			if (randomBackdrop[currentStage - 1]) {
				// Keeps a backdrop already chosen, so reloading the same stage shows the same one.
				if (backdropIndex == -1)
					backdropIndex = randomInt(3);
				tileImage = Image.createImage("/bi" + backdropIndex + ".png");
			} else
				tileImage = Image.createImage("/b" + (tileIndex + 1) + ".png");

			// Dialog lines of this stage for this pilot; readMapRow and updateDialog walk them by
			// levelTextIndex.
			levelTexts = loadTexts("/g" + pilot, currentStage);
		} catch (Exception e) {
		}
        // Compute tile grid dimensions based on the tile image size
        tileHeight = (short) tileImage.getHeight();
        
        // Background rows needed to cover the screen, rounded up: a 208 px screen and a 64 px
        // image give 3 with a remainder, so 4.
        tileCountY = (short) (height / tileHeight);
        
        if (height % tileHeight > 0)

            tileCountY++;

        tileWidth = (short) tileImage.getWidth();
        tileCountX = (short) (width / tileWidth);
        if (width % tileWidth > 0)

            tileCountX++;

        // Cache map dimensions in tile units for camera bounds calculations
        mapCols = tileMap.width;
        
        mapRows = tileMap.height;

        // 32 px per tile: a 20 x 100 map is 640 x 3200 px.
        levelWidth = mapCols << 5;
        
        levelHeight = mapRows << 5;

        // Centre the camera horizontally and place it at the bottom of the map
        cameraX = levelWidth / 2 - width / 2;

        // The view starts with its top at the map's bottom edge; readMapRow ignores rows past the
        // map until the scroll brings row mapRows - 1 to the top of the view.
        cameraY = levelHeight;

        // Ship centred in the view, 5 px above its bottom; updatePlayer's clamp lifts it fully on
        // screen on the first tick.
        heroX = (cameraX + (width / 2 - playerWidth /
                                             2)) << 16;
        
        heroY = (cameraY + height - 5) << 16;
        
        velX = 0;
		
        velY = 0;
		
        noEnemies = false;

      	// Scrolling phase.
      	setPhase((byte)0);
        energy = maxEnergy;
        playerState = 0;
        // Full bar height from region 24.
        energyBarHeight = (short) levelSheet.getRegionHeight(24);
        
        energyBarFill = energyBarHeight;
      dialogIndex = 0;
        levelTextIndex = 0;
      
        enemiesSpawned = 0;
        kills = 0;
        rammed = 0;
	    levelScore = 0;
        
        medals = 0;
        
        cameraFollows = true;
        
        scrollPaused = false;
        
        portraitType =-1;

        medals = 0;

        // Drops keys held during loading so they do not act on the first frame.
        resetInput();
			freeMemory();

    }

    /**
     * Main logic update, called each frame.
     */
    public void update() {
        // World step order matters: the ship moves before shots and enemies are tested against it,
        // updateMovement moves the camera before readMapRow reads the row it reached, and
        // updateParticles runs before updateEnemies because both set periodicTick.
        if (!gameOver) {
            if (!suspended) {
                updatePlayer();
                clearHook();
                // updatePlayer may end the game on the last life; nothing else runs that tick.
                if (gameOver) return;
                updateMovers();
                updateParticles();
                updateProjectiles();
                updateAttack();
                updateMovement();
                readMapRow();
                updateEnemies();
                updateEffects();
                updatePickups();
                updateWingmen();
                updateFloatingTexts();
                updateSegments();
                updateHazards();
                updateBreakableTiles();
                updateBeams();
            } else {
                // While suspended, only the dialog and the results screen take input.
                if (panelVisible)  updateDialog();

                if (resultsShown && !pauseMenuOpen) handleStatsInput();
            }
            // The pause menu is handled even while suspended; the 131072 key opens it here and
            // closes it in handlePauseMenu.
            if (pauseMenuOpen) {
                if (helpOpen) {
                    handleScrollKeys();
                } else {
                    handlePauseMenu();
                }
            } else if (isKeyDown(131072)) openPauseMenu();

            // The curtain keeps moving while suspended, so the results screen can close into the
            // next level.
            if (curtainOpening || curtainClosing) updateCurtain();
        } else if (phase == 3) {
        	updateEnding();
        } else if (timerDone) {
            if (gameWon) startEnding();
			else exitToMenu(true);
            return;
        }

        // Runs each frame so that timers also finish during dialogs and pauses.
        updateTimer();
  }

      private void exitToMenu(boolean gameEnded) {
          // A finished game discards the snapshot and the backdrop choice; quitting mid-game saves
          // a snapshot instead.
          if (gameEnded) {
              hasSavedGame = false;
              backdropIndex = -1;
          } else saveState();
          // Best results are stored either way.
          recordBest();
          // Menu 22 follows only a finished game with a high score; otherwise menu 0.
          if (gameEnded && GameScreen2.isHighScore(score)) {
                   gameController.switchToMenu((byte)22);
          } else gameController.switchToMenu((byte) 0);
	}

    private void loadAiSprites( byte kind) {
        // The wanted set is already loaded: nothing to do.
        if (aiKind == kind && aiSprite != null) {
            return;
        }
        // Enemies still on screen use the old set, so they are all removed first, each counting as
        // rammed in the results.
        destroyAllEnemies();
        if (aiSprite != null) {
            aiSprite.release();
            aiSprite = null;
        }
        freeMemory();
		
        try {
            // Sprite set file "/ai_<kind>.csa2"; a failure leaves aiSprite null.
            aiSprite = new SpriteAnimation("/ai_" + kind +
											".csa2", true);
        } catch (Exception e) {
        }

        // All 25 enemy views share this one set, which is why only one set can be on screen at a
        // time.
        for (int i = 0; i < spriteViews.length; i++) 
            spriteViews[i].setAnimations(aiSprite) ;

        aiKind = kind;
    }

    /**
     * Sets the game phase; phase 2 clears the field and loads the gate image.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
		// Phase 2 begins the end of the level: the ship is flown to the level centre, half a
		// screen plus its height below the view top, and scrolling stops.
		if (phase==2) {
			setTarget((short) (levelWidth>>1), (short) (cameraY + (height>>1) + playerHeight));
			// Pickups still on the field are collected and their rewards given.
			for (int i=0; i<pickups.length;i++) {
				if(pickups[i][0]>0) collectPickup(i);
				}
			// No more enemies are spawned, so their sprites are released to make room for the gate
			// image.
			if (aiSprite !=null) {
				aiSprite.release() ;
				aiSprite = null;
			}
			tilesetImage=null;
			freeMemory();
      // The gate image replaces the tile sheet; a failure leaves tilesetImage null for the next
      // line.
      try {tilesetImage=Image.createImage("/gate"+(levelThemes[currentStage-1]+1)+".png");

      } catch (Exception e) {
   }

    // Starts the gate fully above the view: with height 208 and a 100 px gate, -208 + 69 - 100 =
    // -239; updateMovement then slides it down 2 px per tick.
    gateY = (short) (-height + (height / 3) - tilesetImage.getHeight());
					 scrollPaused=true;
		}
        
    }

    /**
     * Enters the end-of-level menu and shows the rating message.
     */
    private void showStatus() {
        // Suspends the world and shows the results box and the rating.
        suspended = true;
        resultsShown= true;
        // 2000 points per medal, counted up by handleStatsInput.
        medalBonus = 2000 * medals;
        textBuffer.setLength( 0);
        // Rating from kills against spawned enemies: with 30 spawned, under 10 kills picks text 6,
        // under 15 text 7, under 20 text 8, otherwise text 9. The last stage gets no rating.
        if (currentStage < 15) {
            if (kills < enemiesSpawned / 3) textBuffer.append(resultTexts[6]);
            else if (kills < enemiesSpawned / 2) textBuffer.append(resultTexts[7]);
            else if (kills < enemiesSpawned - (enemiesSpawned / 3 )) {
                textBuffer.append(resultTexts[8]);
            }
            else textBuffer.append(resultTexts[9]);
           openDialog(textBuffer, (byte)99, true);
        }

    }

    private void introduceEnemy( byte type) {

        // Each type is introduced only once per game.
        for (int i = 0; i < seenEnemyTypes.length ; i++) {
            if (seenEnemyTypes[i] == type) return;
        }

    // Recorded in the first free entry.
    for (int i = 0; i < seenEnemyTypes.length ; i++) {
        if (seenEnemyTypes[i] != 0) continue;
        seenEnemyTypes[i] = type; break;
    }

        // Only warning types open a dialog; type 18 uses the animated portrait 97 and the others
        // portrait 98, and being unscripted these dialogs get the pilot's reply on confirm.
        for (int i = 0; i < warningEnemyTypes.length; i++){
            if (type != warningEnemyTypes[i]) continue;

            if (type == 18) {
            openDialog(dialogTexts[i], (byte)97, false);

            } else {
            openDialog(dialogTexts[i], (byte)98, false);
            }
            break;
        }

    }

  private void handleStatsInput() {
    // Counts the medal bonus into both scores at 40 per frame; 2000 per medal is always a multiple
    // of 40, so it reaches 0 exactly, e.g. 3 medals take 150 frames.
    if (medalBonus > 0) {
      medalBonus -= 40;
      levelScore += 40L;
      score += 40L;
    }

    // Confirm first skips the count by adding what is left; once counted, a further confirm either
    // announces an unlocked pilot or starts the curtain to the next stage.
    if (isKeyDown(GameCanvas.FIRE_PRESSED) || isKeyDown(65536)) {
      if (medalBonus == 0) {
        // Finishing stage 5 unlocks pilot 2 and stage 10 pilot 3, each only while still locked,
        // after which saveData is called.
        if (currentStage == 5 && pilotLocked[2]) {
          textBuffer.setLength(0);
          textBuffer.append(resultTexts[12]);
          openDialog(textBuffer, (byte) 99, true);
          pilotLocked[2] = false;
          saveData();
        } else if (currentStage == 10 && pilotLocked[3]) {
          textBuffer.setLength(0);
          textBuffer.append(resultTexts[13]);
          openDialog(textBuffer, (byte) 99, true);
          pilotLocked[3] = false;
          saveData();
        } else {
          resultsShown = false;
          // updateCurtain calls nextLevel once the view is covered.
          curtainClosing = true;
          panelVisible = false;
        }
      } else {
        levelScore += medalBonus;
        score += medalBonus;
        medalBonus = 0;
      }
    }
  }

  private void drawLevelStats(Graphics g) {
    final int lineHeight = darkFont.getLineHeight();
    final int pad = 3;

    // Box three quarters of the width, tall enough for a title, a blank line and five rows,
    // centred and moved down 21 px, 8 more on screens up to 195 px tall.
    final int boxWidth = width - (width >> 2);
    final int boxHeight = pad + lineHeight * 7;
    final int boxX = originX + (width >> 1) - (boxWidth >> 1);
    int boxY = originY + ((height - boxHeight) >> 1) + 21;

    if (height <= 195) {
      boxY += 8;
    }

    // Outer brown frame, then an inner white box, each outlined in black.
    drawGradientBox(g, boxX - pad, boxY - pad, boxWidth + (pad << 1), boxHeight + (pad << 1),
        0xb2, 0x72, 0x30, -6, -6, -6);

    g.setColor(0x000000);
    g.drawRect(boxX - pad, boxY - pad, boxWidth + (pad << 1), boxHeight + (pad << 1));

    drawGradientBox(g, boxX, boxY, boxWidth, boxHeight, 0xff, 0xff, 0xff, -8, -8, -6);
    g.setColor(0x000000);
    g.drawRect(boxX, boxY, boxWidth, boxHeight);

    final int x = boxX + pad;
    int y = boxY + pad;

    textBuffer.setLength(0);
    textBuffer.append(resultTexts[0] + " " + currentStage);
    // Title centred: results text 0 and the stage number.
    darkFont.drawString(g, textBuffer, originX + (width >> 1), y, Graphics.HCENTER);
    y += lineHeight << 1;

    darkFont.drawString(g, resultTexts[1], x, y, 0);
    textBuffer.setLength(0);
    textBuffer.append(kills);
    // Numbers are right-aligned by subtracting their width from the inner right edge.
    darkFont.drawString(g, textBuffer, x + boxWidth - (pad << 1) - darkFont.getStringWidth(textBuffer), y, 0);
    y += lineHeight;

    darkFont.drawString(g, resultTexts[2], x, y, 0);
    textBuffer.setLength(0);
    // Escaped enemies: spawned minus kills minus rammed, e.g. 40 - 25 - 3 = 12.
    textBuffer.append(enemiesSpawned - kills - rammed);
    darkFont.drawString(g, textBuffer, x + boxWidth - (pad << 1) - darkFont.getStringWidth(textBuffer), y, 0);
    y += lineHeight;

    darkFont.drawString(g, resultTexts[3], x, y, 0);
    textBuffer.setLength(0);
    textBuffer.append(rammed);
    darkFont.drawString(g, textBuffer, x + boxWidth - (pad << 1) - darkFont.getStringWidth(textBuffer), y, 0);
    y += lineHeight;

    darkFont.drawString(g, resultTexts[4], x, y, 0);
    textBuffer.setLength(0);
    textBuffer.append(levelScore);
    darkFont.drawString(g, textBuffer, x + boxWidth - (pad << 1) - darkFont.getStringWidth(textBuffer), y, 0);
    y += lineHeight;

    darkFont.drawString(g, resultTexts[5], x, y, 0);

    // Five empty medal slots (region 50) right-aligned, then a filled medal (region 22) drawn over
    // one slot per medal, starting from the right.
    final int offx = levelSheet.getRegionWidth(22);
    for (int i = 0; i < 5; i++) {
      levelSheet.drawRegion(g, 50, x + boxWidth - pad - (i + 1) * (offx + 1), y);
    }

    for (int i = 0; i < medals; i++) {
      levelSheet.drawRegion(g, 22, x + boxWidth - pad - (i + 1) * (offx + 1), y);
    }
  }

  private void damagePlayer(int damage) {
    // No damage while destroyed or respawning.
    if (playerState != 2 && playerState != 3) {
      // A shield layer absorbs the whole hit, however large.
      if (shieldStrength > 0) {
        weakenShield();
      } else {
        if (killStreak > 0) {
          killStreak = 0;
        }

        // Plays the hit animation once; updatePlayer returns to state 0 when it ends.
        playerState = 1;

        // Negative damage raises energy; collectPickup uses this to refill it.
        energy -= damage;
        // Running out costs a life and refills energy for the next one.
        if (energy <= 0) {
          energy = maxEnergy;
          loseLife();
        }

        // Bar height scales with energy: with a 40 px bar, 155 of 310 energy fills 20 px.
        energyBarFill = (short) ((energyBarHeight * energy) / maxEnergy);
      }
    }
  }

  private void loseLife() {
    // Lives may reach -1; updatePlayer ends the game when the death timer runs out with lives
    // below 0.
    lives--;
    playerState = 2;

    // Explosion at the ship's centre, drifting 4 px per tick upward.
    spawnEffect((byte) 1, (short) ((heroX >> 16) + (playerWidth >> 1)), (short) ((heroY >> 16) + (playerHeight >> 1)), (short) -4);

    // One second in state 2; updatePlayer then starts 3 s of state 3.
    resetTimer(1000);
    // Losing a life costs one weapon level, never below 1.
    weaponLevel--;
    if (weaponLevel < 1) {
      weaponLevel = 1;
    }
  }

  // Opens or closes the curtain between levels; once closed, the next level starts

  private void updateCurtain() {
    if (curtainOpening) {
      // Opening shrinks the band by 8 px per tick until it is gone.
      if (curtainHeight <= 0) {
        curtainHeight = 0;
        curtainOpening = false;
      } else {
        curtainHeight -= 8;
      }
    } else if (curtainClosing) {
      // Closing grows it until it covers the height, then loads the next level behind it.
      if (curtainHeight >= height) {
        nextLevel();
      } else {
        curtainHeight += 8;
      }
    }
  }

  private void nextLevel() {
    // A new stage gets a new random backdrop.
    backdropIndex = -1;

    // Stores this stage's bests before currentStage moves on.
    recordBest();
    curtainClosing = false;
    // The curtain opens again over the new level.
    curtainOpening = true;
    resultsShown = false;
    // Drops the old map and images before init loads new ones.
    releaseRefs();

    currentStage++;
    // Records the reached stage in GameScreen2.unlockedLevel before the range check below.
    GameScreen2.unlockedLevel = currentStage;

    // Past stage 15 the game is won.
    if (currentStage > 15) {
      currentStage = 15;
      showGameEnd(true);
    } else {
      continueSaved = false;
      // init reloads every resource and runs initLevel, which already loads the level; loadLevel
      // then resets it once more.
      init();
      loadLevel(currentStage);
      // Restarts the ship animation from facing and state, e.g. "u0".
      playerActor.play("" + facing + playerState);
    }
  }

  private void updateAttack() {
    // No special attack running.
    if (specialShot[0] < 0) {
      return;
    }

    // Hit box of this tick; stages that do not strike leave it 0 x 0 at the origin, which meets
    // only objects reaching into negative coordinates.
    int i, x1 = 0, y1 = 0, w1 = 0, h1 = 0;

    switch (specialShot[0]) {
      case 0:
        // The laser lasts as long as its animation.
        if (laserActor.isFinished()) {
          specialShot[0] = -1;
          return;
        }
        laserActor.advance();
        // Only the first 8 frames of the laser deal damage.
        if (laserActor.currentIndex() >= 8) {
          return;
        }
        // One laser burst hits once; later frames only animate.
        if (laserHit) {
          return;
        }
        // Laser box: width from attackParams, height from frame point 2 down to the ship plus 24
        // px, x at the ship's middle plus the frame's x offset.
        w1 = attackParams[specialShot[0]][0];
        h1 = -laserActor.getY(2) + attackParams[specialShot[0]][1];
        x1 = (heroX >> 16) + (playerWidth >> 1) + laserActor.getX(2);
        y1 = (heroY >> 16) + (playerWidth >> 1) - h1;
        break;
      case 1:
        switch (specialShot[5]) {
          case 0:
            // Missile flight: velocity is added, and 2 px per tick subtracted while scrolling so
            // it keeps pace with the climbing camera.
            specialShot[1] += specialShot[3];
            specialShot[2] += specialShot[4];
            if (!scrollPaused) {
              specialShot[2] -= (2 << 16);
            }
            // Smoke trail every fifth tick, spawned to the right of the missile and rising.
            if (tickCount % 5L == 0L) {
              spawnParticles((specialShot[1] >> 16) + levelSheet.getRegionWidth(29), specialShot[2] >> 16, 17, 0, -2);
            }
            // Detonates when it crosses the line a third of the way down the screen in its
            // direction of travel, the point triggerSpecial aimed it at; three explosion particle
            // types burst and the shake stage starts.
            if (specialShot[4] < 0 && (specialShot[2] >> 16) - cameraY < height / 3 ||
                specialShot[4] > 0 && (specialShot[2] >> 16) - cameraY > height / 3) {
              spawnParticles(specialShot[1] >> 16, specialShot[2] >> 16, 4, 0, 0);
              spawnParticles(specialShot[1] >> 16, specialShot[2] >> 16, 5, 0, 0);
              spawnParticles(specialShot[1] >> 16, specialShot[2] >> 16, 6, 0, 0);
              specialShot[5]++;
            }
            break;
          case 1:
            // Screen shake
            if (tickCount % 2L == 0L) {
              originX++;
              originY--;
            } else {
              originX--;
              originY++;
            }
            // After 20 shake ticks the origin is put back and the blast stage runs.
            specialShot[7]++;
            if (specialShot[7] > 20) {
              specialShot[5]++;
              originX = clipX;
              originY = clipY;
            }
            break;
          case 2:
            // Blast: a 250 x 250 box centred on the missile, dealing 500 damage on this single
            // tick.
            w1 = attackParams[specialShot[0]][0];
            h1 = attackParams[specialShot[0]][1];
            x1 = (specialShot[1] >> 16) - (w1 >> 1);
            y1 = (specialShot[2] >> 16) - (w1 >> 1);
            specialShot[5]++;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // Enemies must be horizontally on screen and overlap the box.
    for (i = 0; i < enemies.length; i++) {
      if (enemies[i][3] != 0 && enemies[i][1] >> 16 <= width + cameraX && (enemies[i][1] >> 16) + unitStats[enemies[i][0]][1] >= cameraX
          && overlaps(x1, y1, w1, h1, enemies[i][1] >> 16, enemies[i][2] >> 16, unitStats[enemies[i][0]][1], unitStats[enemies[i][0]][2])) {
        damageEnemy(i, attackParams[specialShot[0]][2]);
        // The laser marks its hit and sprays sparks at the top centre of its box.
        if (specialShot[0] == 0) {
          laserHit = true;
          spawnParticles(x1 + (w1 >> 1), y1, 15, 0, 0);
        }
      }
    }

    for (i = 0; i < breakableTiles.length; i++) {
      // Breakable tiles are 32 px squares at their column and row.
      if (breakableTiles[i][0] != 0 && overlaps(x1, y1, w1, h1, breakableTiles[i][1] * 32, breakableTiles[i][2] * 32, 32, 32)) {
        damageTile(breakableTiles[i][1], breakableTiles[i][2], attackParams[specialShot[0]][2]);
      }
    }

    if (chainActive) {
      // Live chain segments on screen take the same damage.
      for (i = 0; i < segmentCount; i++) {
        if (segments[i][5] != 0 && segments[i][0] >> 16 <= width + cameraX && (segments[i][0] >> 16) + (segmentRadius << 1) >= cameraX
            && overlaps(x1, y1, w1, h1, segments[i][0] >> 16, segments[i][1] >> 16, segmentRadius << 1, segmentRadius << 1)) {
          damageSegment(i, attackParams[specialShot[0]][2]);
        }
      }
    }
  }

  private void updateMovement() {
    // Old camera x, for the background parallax.
    int offsetX = cameraX;

    // && binds tighter, so the camera follows when cameraFollows is set, or on autopilot outside
    // phase 2.
    if (cameraFollows || autoPilot && phase != 2) {
      int targetX = (heroX >> 16) + (playerWidth >> 1) - (width >> 1);
      // Moves at most cameraStep per tick toward centring the ship: with cameraStep 4 and the
      // target 10 px right, the camera moves 4; within 4 it snaps onto the target.
      if (cameraX - targetX < -cameraStep) {
        cameraX += cameraStep;
      } else if (cameraX - targetX > cameraStep) {
        cameraX -= cameraStep;
      } else {
        cameraX = targetX;
      }
    }

    // Clamped to the level; the parallax only moves on ticks when the camera is inside the limits.
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX > levelWidth - width) {
      cameraX = levelWidth - width;
    } else {
      // Random backdrops move one pixel per camera pixel, theme backgrounds half as much.
      if (randomBackdrop[currentStage - 1]) {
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
        // Scrolling climbs 2 px per tick unless paused; reaching the top of the map starts phase
        // 2.
        if (!scrollPaused) {
          cameraY -= 2;
        }
        if (cameraY <= 0) {
          setPhase((byte) 2);
        }
        break;

      case 2:
        // The gate waits until the autopilot has brought the ship to its spot, then slides down 2
        // px per tick to 0.
        if (gateY != 0) {
          if (!autoPilot) {
            gateY += 2;
            if (gateY > 0) {
              gateY = 0;
            }
          }
          break;
        }
        // Once the gate is in place and the ship has flown more than its own height above the
        // view, the results are shown; the curtain check stops this from repeating.
        if (!curtainClosing && (heroY >> 16) - cameraY < -playerHeight) {
          showStatus();
        }
        break;
      default:
        break;
    }

    // The background stops scrolling vertically once the gate is in place; otherwise random
    // backdrops move 2 px per tick and theme backgrounds 1.
    if (phase == 2 && gateY == 0) {
      if (!randomBackdrop[currentStage - 1]) {
        scrollTileY -= 0;
      }
      if (scrollTileY >= tileHeight) {
        scrollTileY = 0;
      }
    } else {
      if (randomBackdrop[currentStage - 1]) {
        scrollTileY += 2;
      } else {
        scrollTileY++;
      }
      if (scrollTileY >= tileHeight) {
        scrollTileY = 0;
      }
    }

    // A scroll pause lasts until no enemy is left; if the camera had been locked, it follows again
    // and the ship is flown to the level centre, a quarter of the screen down.
    if (scrollPaused && noEnemies) {
      scrollPaused = false;
      if (!cameraFollows) {
        cameraFollows = true;
        setTarget((short) (levelWidth >> 1), (short) (cameraY + (height >> 2)));
      }
    }
  }

  private void setTarget(short x, short y) {
    autoPilot = true;

    autoTargetX = x;
    autoTargetY = y;

    // Starting an autopilot move clears every enemy shot.
    for (int i = 0; i < movers.length; i++) {
      movers[i][0] = -1;
    }
  }

  private byte addWingman() {
    byte chosen = -1;
    // Counting down leaves the lowest free slot chosen; -1 is returned when all six are in use.
    for (byte i = 6; --i >= 0; ) {
      if (wingmen[i][0] == 0) {
        chosen = i;
      }
    }

    if (chosen >= 0) {
      // Five hits; angle 90 puts it straight above the ship, since cos 90 = 0 and -sin 90 = -1
      // times playerHeight.
      wingmen[chosen][0] = 5;
      wingmen[chosen][3] = 90;
      // ((playerWidth - wingmanSize) << 15) is half the size difference in 16.16, centring the
      // wingman on the ship's box.
      wingmen[chosen][1] = playerHeight * cosFixed(wingmen[chosen][3]) + (heroX) + ((playerWidth - wingmanSize) << 15);
      wingmen[chosen][2] = playerHeight * -sinFixed(wingmen[chosen][3]) + (heroY) + ((playerHeight - wingmanSize) << 15);
      // Even slots orbit at +10 degrees per tick and odd slots at -10, so pairs circle in opposite
      // directions.
      if (chosen % 2 == 0) {
        wingmen[chosen][4] = 10;
      } else {
        wingmen[chosen][4] = -10;
      }
      // The trail starts on the current position.
      wingmen[chosen][5] = wingmen[chosen][1];
      wingmen[chosen][6] = wingmen[chosen][2];
      wingmen[chosen][7] = wingmen[chosen][1];
      wingmen[chosen][8] = wingmen[chosen][2];
      wingmen[chosen][9] = wingmen[chosen][1];
      wingmen[chosen][10] = wingmen[chosen][2];
    }

    return chosen;
  }

  private void updateWingmen() {
    for (int i = wingmen.length; --i >= 0; ) {
      if (wingmen[i][0] == 0) {
        continue;
      }

      // Angle kept within 0..359 after each step.
      wingmen[i][3] += wingmen[i][4];
      if (wingmen[i][3] > 359) {
        wingmen[i][3] -= 359;
      } else if (wingmen[i][3] < 0) {
        wingmen[i][3] = 359 + wingmen[i][3];
      }

      // The trail shifts back one step before the new position is computed.
      wingmen[i][9] = wingmen[i][7];
      wingmen[i][10] = wingmen[i][8];

      wingmen[i][7] = wingmen[i][5];
      wingmen[i][8] = wingmen[i][6];

      wingmen[i][5] = wingmen[i][1];
      wingmen[i][6] = wingmen[i][2];

      // Orbit radius is playerWidth here, while addWingman placed it at playerHeight.
      wingmen[i][1] = playerWidth * cosFixed(wingmen[i][3]) + (heroX) + ((playerWidth - wingmanSize) << 15);
      wingmen[i][2] = playerWidth * -sinFixed(wingmen[i][3]) + (heroY) + ((playerHeight - wingmanSize) << 15);

      // A wingman touching a live on-screen segment deals 35 damage to it and loses a hit.
      if (chainActive) {
        for (int j = 0; j < segmentCount; j++) {
          if (segments[j][5] == 0 || segments[j][0] >> 16 > width + cameraX || (segments[j][0] >> 16) + (segmentRadius << 1) < cameraX) {
            continue;
          }

          if (wingmen[i][0] == 0) {
            continue;
          }
          if (overlaps(wingmen[i][1] >> 16, wingmen[i][2] >> 16, wingmanSize, wingmanSize, segments[j][0] >> 16, segments[j][1] >> 16, segmentRadius << 1, segmentRadius << 1)) {
            damageSegment(j, 35);
            hitWingman(i);
          }
        }
      }
    }
  }

  private void drawWingmen(Graphics g) {
    for (byte i = 6; --i >= 0; ) {
      if (wingmen[i][0] != 0) {
        g.setColor(0xffffff);
        // The oldest position is drawn as the smallest ring, then larger rings, then the sprite at
        // the current position.
        g.drawArc(originX + (wingmen[i][9] >> 16) - cameraX, originY + (wingmen[i][10] >> 16) - cameraY, wingmanSize - 6, wingmanSize - 6, 0, 360);
        g.drawArc(originX + (wingmen[i][7] >> 16) - cameraX, originY + (wingmen[i][8] >> 16) - cameraY, wingmanSize - 4, wingmanSize - 4, 0, 360);
        g.drawArc(originX + (wingmen[i][5] >> 16) - cameraX, originY + (wingmen[i][6] >> 16) - cameraY, wingmanSize - 2, wingmanSize - 2, 0, 360);
        levelSheet.drawRegion(g, 9, originX + (wingmen[i][1] >> 16) - cameraX, originY + (wingmen[i][2] >> 16) - cameraY);
      }
    }
  }

  // Returns true when the move is finished, otherwise false.

  private boolean moveEnemy(int enemyIdx) {

    // The horizontal test uses the enemy's centre and the vertical its top edge; both must equal
    // the target exactly to finish.
    int x = (enemies[enemyIdx][1] >> 16) + (unitStats[enemies[enemyIdx][0]][1] >> 1);
    int y = enemies[enemyIdx][2] >> 16;

    int destX = enemies[enemyIdx][17];
    int destY = enemies[enemyIdx][18];

    // Quick exit if already at destination
    if (y == destY && x == destX) {
      // Clears the target so callers see it as reached.
      if (enemies[enemyIdx][18] != 0) {
        enemies[enemyIdx][18] = 0;
      }

      if (enemies[enemyIdx][17] != 0) {
        enemies[enemyIdx][17] = 0;
      }

      return true;
    }

    // accelX is the speed divided by the braking step (ratioFixed divides in 16.16), the ticks
    // needed to stop; times the speed again it estimates the stopping distance, e.g. 2 px per tick
    // gives 20 ticks and an estimate of 40 px.
    int accelX = ratioFixed(enemies[enemyIdx][6], 6553) >> 16; // 6553 = 0.1, the braking step per tick
    int accelY = ratioFixed(enemies[enemyIdx][7], 6553) >> 16; // 6553 = 0.1, the braking step per tick

    //-- Horizontal movement --
    if (enemies[enemyIdx][6] > 0 && x + (accelX * enemies[enemyIdx][6] >> 16) > destX || enemies[enemyIdx][6] < 0 && x - (accelX * enemies[enemyIdx][6] >> 16) < destX) {
      // Stopping would overshoot: the speed is brought 0.1 toward zero, never past it.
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
      // Otherwise the speed grows 0.1 toward the target.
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

    // Speed capped at 3 px per tick each way.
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

  // Used on autopilot: moves the player towards a point rather than by a fixed distance.

  private void moveHeroTowards(int x, int y) {
    int targetX = x, targetY = y;

    int accelX, destX, destY;
    int accelY;

    // Ship centre x and top y, compared exactly with the target.
    x = (heroX >> 16) + (playerWidth >> 1);
    y = heroY >> 16;

    // Quick exit if already at destination
    if (y == targetY && x == targetX) {
      // Arrival ends the autopilot with the ship at rest and facing up.
      facing = 'u';
      autoPilot = false;
      velX = 0;
      velY = 0;

      return;
    }

    destX = targetX;
    destY = targetY;

    accelX = ratioFixed(velX, 19660) >> 16; // 19660 = 0.3, the braking step per tick
    accelY = ratioFixed(velY, 19660) >> 16; // 19660 = 0.3, the braking step per tick

    //-- Horizontal movement --
    if (velX > 0 && x + (accelX * velX >> 16) > destX || velX < 0 && x - (accelX * velX >> 16) < destX) {
      // Same braking as moveEnemy but with a 0.3 step, never past zero.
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
        // Accelerates with the pilot's own steering step.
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
        velY -= verticalStep;
      } else {
        velY += verticalStep;
      }
    }

    // Same caps as manual flight.
    if (velX > maxSpeedX) {
      velX = maxSpeedX;
    } else if (velX < -maxSpeedX) {
      velX = -maxSpeedX;
    }

    if (velY > maxSpeedY) {
      velY = maxSpeedY;
    } else if (velY < -maxSpeedY) {
      velY = -maxSpeedY;
    }

    // Apply move
    heroX += velX;
    heroY += velY;

    // Player facing from the horizontal speed
    if (velX > 0) {
      facing = 'r';
    } else if (velX < 0) {
      facing = 'l';
    } else {
      facing = 'u';
    }
  }

    private void updatePlayer() {
      // savedX/savedY keep the last position outside a top-wall contact, for checkCollision to
      // return to.
      if (!hitWall) {
        savedX = heroX;
        savedY = heroY;
      }
        if (!autoPilot) {
          // Manual control only outside phase 2; in phase 2 the ship climbs 4 px per tick once the
          // gate is in place, or follows the autopilot.
          if (phase != 2) {
            // Up and down, and right and left, each take the first held key; releasing a side key
            // faces up again.
            if (isKeyHeld(GameCanvas.UP_PRESSED))
              velY -= verticalStep;
            else if (isKeyHeld(GameCanvas.DOWN_PRESSED))
              velY += verticalStep;
            if (isKeyHeld(GameCanvas.RIGHT_PRESSED)) {
              velX += lateralStep;
              facing = 'r';
            } else if (isKeyHeld(GameCanvas.LEFT_PRESSED)) {
              velX -= lateralStep;
              facing = 'l';
            } else if (wasReleased(GameCanvas.RIGHT_PRESSED) || wasReleased(GameCanvas.LEFT_PRESSED))
              facing = 'u';
            // The fire key triggers the special weapon; ordinary shots fire on their own.
            if (isKeyDown(GameCanvas.FIRE_PRESSED) || isKeyDown(65536))
              triggerSpecial(specialWeapon);
            if (velY > maxSpeedY)
              velY = maxSpeedY;
            else if (velY < -maxSpeedY)
              velY = -maxSpeedY;
            if (velX > maxSpeedX)
              velX = maxSpeedX;
            else if (velX < -maxSpeedX)
              velX = -maxSpeedX;
            // Confinement uses the position before this tick's move, so the ship can stand past an
            // edge by one step for a tick.
            if (cameraFollows) {
              if (heroX < 0) {
                heroX = 0;
              } else if ((heroX >> 16) + playerWidth > levelWidth) {
                heroX = levelWidth - playerWidth << 16;
              }
            } else if (heroX >> 16 < cameraX) {
              heroX = cameraX << 16;
            } else if ((heroX >> 16) + playerWidth > cameraX + width) {
              heroX = cameraX + width - playerWidth << 16;
            }
            if ((heroY >> 16) - cameraY > height - playerHeight) {
              heroY = cameraY + height - playerHeight << 16;
            } else if ((heroY >> 16) - cameraY < 0) {
              heroY = cameraY << 16;
            }
            heroY += velY;
            heroX += velX;
            // The scroll carries the ship up 2 px per tick with the camera, except while paused or
            // against a top wall.
            if (!scrollPaused && !hitWall) {
              heroY -= 0x20000;
            }
            // Friction of 0.3 px per tick on each axis, stopping at zero.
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
            // Collision runs after the move and may put the ship back.
            checkCollision();
            // Automatic fire every fireInterval + 1 ticks while not destroyed.
            if (canShoot && playerState != 2 && lastShotTime < tickCount - fireInterval) {
              lastShotTime = tickCount;
              // Cooldowns advance before the volley, so a type fires when its counter has just
              // wrapped to 0.
              for (int shotType = 0; shotType < shotCooldown.length; shotType++) {
                shotCooldown[shotType]++;
                if (shotCooldown[shotType] >= shotTypes[shotType][3]) {
                  shotCooldown[shotType] = 0;
                }
              }
              // Volley per weapon level; each call gives x and y offsets from the ship's centre, a
              // sideways speed and a shot type. A positive speed moves left, so (-6, 0, 65536, 1)
              // leaves left of centre drifting 1 px per tick left, and types with longer periods
              // join only some volleys.
              switch (weaponLevel) {
                  case 1:
                    playerShoot(0, 0, 0, 0);
                    break;
                  case 2:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    break;
                  case 3:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(0, -3, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    break;
                  case 4:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    playerShoot(0, 0, 0, 1);
                    break;
                  case 5:
                    playerShoot(0, 0, 0, 0);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 6:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 7:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    playerShoot(0, -2, 0, 0);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 8:
                    playerShoot(-6, -2, 0, 1);
                    playerShoot(6, -2, 0, 1);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 9:
                    playerShoot(-6, 0, 0, 1);
                    playerShoot(6, 0, 0, 1);
                    playerShoot(0, -2, 0, 1);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 10:
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    playerShoot(0, -4, 0, 2);
                    break;
                  case 11:
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    playerShoot(0, -4, 0, 2);
                    break;
                  case 12:
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    playerShoot(-6, 0, 0, 0);
                    playerShoot(6, 0, 0, 0);
                    playerShoot(0, -4, 0, 2);
                    break;
                  case 13:
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 0, 5);
                    break;
                  case 14:
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    break;
                  case 15:
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 16:
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    playerShoot(-6, 0, 65536, 1);
                    playerShoot(6, 0, -65536, 1);
                    break;
                  case 17:
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    playerShoot(-5, 6, 458752, 4);
                    playerShoot(5, 6, -458752, 3);
                    break;
                  case 18:
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    playerShoot(-5, 6, 458752, 4);
                    playerShoot(5, 6, -458752, 3);
                    playerShoot(-5, 12, 458752, 4);
                    playerShoot(5, 12, -458752, 3);
                    break;
                  case 19:
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-5, 0, 32768, 1);
                    playerShoot(5, 0, -32768, 1);
                    playerShoot(0, -4, 0, 1);
                    break;
                  // Level 20 and above uses the full twelve-shot volley.
                  default:
                    playerShoot(-6, 0, 0, 5);
                    playerShoot(0, -3, 0, 5);
                    playerShoot(6, 0, 0, 5);
                    playerShoot(-5, 0, 32768, 1);
                    playerShoot(5, 0, -32768, 1);
                    playerShoot(0, -4, 0, 1);
                    playerShoot(2, -4, -65536, 2);
                    playerShoot(-2, -4, 65536, 2);
                    playerShoot(-5, 5, 458752, 4);
                    playerShoot(5, 5, -458752, 3);
                    playerShoot(-5, 10, 458752, 4);
                    playerShoot(5, 10, -458752, 3);
                    break;
              }
            }
          } else if (gateY == 0)
            heroY -= 0x40000;
        } else
          moveHeroTowards(autoTargetX, autoTargetY);
        // Below a quarter of maxEnergy the warning icon toggles every 5 ticks; above it, it is
        // switched off.
        if (energy < maxEnergy >> 2) {
          if (tickCount % 5L == 0L) {
            blinkVisible = !blinkVisible;
          }
        } else if (blinkVisible) {
          blinkVisible = false;
        }
        // After the 1 s death timer: state 3 for 3 s, or the end of the game when no life is left.
        if (playerState == 2 && timerDone) {
          playerState = 3;
          resetTimer(3000);
          if (lives < 0) {
            try {
              Thread.sleep(2000L);
            } catch (Exception exception) {
            }
            showGameEnd(false);
            return;
          }
        } else if (playerState == 3 && timerDone) {
          playerState = 0;
          justRespawned = true;
        }
        if (playerActor.isFinished()) {
          playerActor.play(new StringBuffer().append(facing).append(playerState).toString());
          if (playerState == 1) {
            playerState = 0;
          }
        }
        playerActor.advance();
    }

    private void spawn(int type, int spawnX, int spawnY, int pattern) {
        spawnEnemy(type, spawnX, spawnY, pattern, -1);
    }

    private void spawnEnemy(int type, int spawnX, int spawnY, int pattern, int parent) {
        if (parent < 0) {
            loadAiSprites((byte)unitStats[type][9]);
        }
        enemiesSpawned++;
        int idx = -1;
        for (int slot = 0; slot < enemies.length; slot++) {
            if (enemies[slot][3] == 0) {
                idx = slot;
                break;
            }
        }
        if (idx == -1) return;
        switch (pattern) {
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
        enemies[idx][0] = type;
        enemies[idx][1] = spawnX << 16;
        enemies[idx][2] = spawnY << 16;
        enemies[idx][3] = unitStats[type][0];
        enemies[idx][8] = pattern;
        enemies[idx][9] = 0;
        enemies[idx][10] = unitStats[type][5] >> 1;
        enemies[idx][16] = 0;
        enemies[idx][11] = spawnX << 16;
        enemies[idx][12] = 0;
        enemies[idx][13] = 0;
        enemies[idx][18] = 0;
        enemies[idx][17] = 0;
        if (unitStats[type][4] != 0) {
            enemies[idx][5] = unitStats[type][5] + randomInt(unitStats[type][6] - unitStats[type][5]);
        }
        spriteViews[idx].loop(new StringBuffer().append(type).append(enemies[idx][13]).toString());
        switch (pattern) {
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
        if (parent >= 0) {
            enemies[idx][14] = parent;
            enemies[idx][6] = enemies[parent][6];
            enemies[idx][7] = enemies[parent][7];
        } else {
            enemies[idx][14] = -1;
        }
        // attached parts are spawned with this sprite as their reference
        if (unitStats[type][11] != 0) {
            spawnEnemy(unitStats[type][11], spawnX + unitStats[type][12], spawnY + unitStats[type][13], 14, idx);
            if (unitStats[type].length > 14 && unitStats[type][14] != 0) {
                spawnEnemy(unitStats[type][14], spawnX + unitStats[type][15], spawnY + unitStats[type][16], 23, idx);
                if (unitStats[type].length > 17 && unitStats[type][17] != 0) {
                    spawnEnemy(unitStats[type][17], spawnX + unitStats[type][18], spawnY + unitStats[type][19], 24, idx);
                    if (unitStats[type].length > 20 && unitStats[type][20] != 0) {
                        spawnEnemy(unitStats[type][20], spawnX + unitStats[type][21], spawnY + unitStats[type][19], 25, idx);
                    }
                }
            }
        }
        if (!chainActive && type == 6) {
            spawnChain(idx, 0, 7, 3, true);
        }
    }

    private void attackPattern(int enIndex) {
        if (!autoPilot && (enemies[enIndex][17] == 0 || enemies[enIndex][17] == 0)) {
            int heroAngle;
            if (unitStats[enemies[enIndex][0]][7] == 0) {
                heroAngle = angleTable[enemies[enIndex][13]];
            } else {
                int angleFixed = angleBetween((heroX >> 16) + (playerWidth >> 1), heroY >> 16, (enemies[enIndex][1] >> 16) + (unitStats[enemies[enIndex][0]][1] >> 1), (enemies[enIndex][2] >> 16) + unitStats[enemies[enIndex][0]][2]);
                heroAngle = angleFixed >> 16;
                if (Math.abs(heroAngle - angleTable[enemies[enIndex][13]]) > unitStats[enemies[enIndex][0]][7]) {
                    return;
                }
            }
            int dirX;
            int dirY;
            switch (unitStats[enemies[enIndex][0]][4]) {
                case 1: {
                    dirX = cosFixed(heroAngle);
                    dirY = sinFixed(heroAngle);
                    int speed = 2;
                    launch(enIndex, -(speed * dirX), -(speed * dirY), 1, 0);
                    return;
                }
                case 3: {
                    int spread = heroAngle - 15;
                    int speed = 131072;
                    fireAtAngle(enIndex, 0, 1, spread, speed, 0);
                    fireAtAngle(enIndex, 0, 1, heroAngle + 15, speed, 0);
                    fireAtAngle(enIndex, 1, 30, heroAngle - 30, speed, 0);
                    fireAtAngle(enIndex, 1, 30, heroAngle + 30, speed, 0);
                    return;
                }
                case 4: {
                    dirX = cosFixed(heroAngle);
                    dirY = sinFixed(heroAngle);
                    int speed = 3;
                    launch(enIndex, -(speed * dirX), -(speed * dirY), 1, 0);
                    return;
                }
                case 5:
                    int offsetX = unitStats[enemies[enIndex][0]][1] >> 1;
                    int offsetY = unitStats[enemies[enIndex][0]][2] - 5;
                    spawnBeam(enIndex, offsetX, offsetY, 1);
                    return;
                case 7: {
                    int speed = 131072;
                    spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                    fireAtAngle(enIndex, 2, 23, heroAngle, speed, 0);
                    return;
                }
                case 8:
                    spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                    launch(enIndex, 262144, 0, 2, 5);
                    return;
                case 9: {
                    spawnEnemy(0, (enemies[enIndex][1] >> 16) + (unitStats[enemies[enIndex][0]][1] >> 1), (enemies[enIndex][2] >> 16) + (unitStats[enemies[enIndex][0]][2] >> 1), 4, enIndex);
                    spawnEnemy(0, (enemies[enIndex][1] >> 16) + (unitStats[enemies[enIndex][0]][1] >> 1), (enemies[enIndex][2] >> 16) + (unitStats[enemies[enIndex][0]][2] >> 1), 5, enIndex);
                    int spread = heroAngle - 10;
                    int speed = 196608;
                    fireAtAngle(enIndex, 0, 0, spread, speed, 0);
                    fireAtAngle(enIndex, 0, 0, heroAngle - 40, speed, 0);
                    fireAtAngle(enIndex, 0, 0, heroAngle + 10, speed, 0);
                    fireAtAngle(enIndex, 0, 0, heroAngle + 40, speed, 0);
                    fireAtAngle(enIndex, 0, 30, heroAngle, speed, 0);
                    fireAtAngle(enIndex, 0, 30, heroAngle - 25, speed, 0);
                    fireAtAngle(enIndex, 0, 30, heroAngle + 25, speed, 0);
                    return;
                }
                case 10:
                    switch (randomInt(6)) {
                        case 0:
                        case 1:
                        case 2:
                            spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                            for (int step = 0; step < 10; step++) {
                                spawnMover(enIndex, 327680, 0, 4, step << 1, (byte) 4);
                                spawnMover(enIndex, 327680, 0, 4, step << 1, (byte) 5);
                            }
                            return;
                        case 3:
                            spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f3").toString());
                            spawnBeam(enIndex, spriteViews[enIndex].getX(4) + 5, 10 + spriteViews[enIndex].getY(4), 0);
                            return;
                        case 4:
                        case 5:
                            spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f2").toString());
                            spawnMover(enIndex, 262144, 0, 2, 45, (byte) 0);
                            spawnMover(enIndex, 262144, 0, 2, 25, (byte) 1);
                            spawnMover(enIndex, 262144, 0, 2, 25, (byte) 2);
                            spawnMover(enIndex, 262144, 0, 2, 45, (byte) 3);
                            return;
                        default:
                            return;
                    }
                case 11:
                    switch (randomInt(3)) {
                        case 0:
                            spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                            launch(enIndex, 131072, 0, 5, 5);
                            return;
                        case 1:
                        case 2:
                            for (int step = 0; step < 20; step += 2) {
                                spawnMover(enIndex, 196608, 0, 4, step << 1, (byte) 1);
                                spawnMover(enIndex, 196608, 0, 4, step << 1, (byte) 2);
                            }
                            return;
                        default:
                            return;
                    }
                case 12: {
                    int spread = heroAngle + 30;
                    int speed = 131072;
                    fireAtAngle(enIndex, 0, 0, spread, speed, 0);
                    fireAtAngle(enIndex, 0, 2, spread, speed, 0);
                    fireAtAngle(enIndex, 0, 4, spread, speed, 0);
                    fireAtAngle(enIndex, 0, 0, heroAngle - 30, speed, 0);
                    fireAtAngle(enIndex, 0, 2, heroAngle - 30, speed, 0);
                    fireAtAngle(enIndex, 0, 4, heroAngle - 30, speed, 0);
                    return;
                }
                case 13:
                    switch (randomInt(2)) {
                        case 0:
                            spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                            bossPhase = 1;
                            return;
                        case 1:
                            spriteViews[enIndex].loop(new StringBuffer().append(enemies[enIndex][0]).append("f1").toString(), 3);
                            for (int step = 0; step < 20; step += 2) {
                                spawnMover(enIndex, 196608, 0, 4, step << 1, (byte) 1);
                                spawnMover(enIndex, 196608, 0, 4, step << 1, (byte) 2);
                            }
                            return;
                        default:
                            return;
                    }
                case 14:
                    spriteViews[enIndex].play(new StringBuffer().append(enemies[enIndex][0]).append("f").toString());
                    bossPhase = 1;
                    return;
                case 15: {
                    int spread = heroAngle;
                    int speed = 196608;
                    fireAtAngle(enIndex, 3, 0, spread, speed, 0);
                    fireAtAngle(enIndex, 3, 2, spread, speed, 0);
                    fireAtAngle(enIndex, 3, 4, spread, speed, 0);
                    return;
                }
                default:
            }
        }
    }

    private void spawnBeam(int enemy, int offsetX, int offsetY, int type) {
        int idx = -1;
        for (int slot = 0; slot < beams.length; slot++) {
            if (beams[slot][7] == 0) {
                idx = slot;
                break;
            }
        }
        if (idx == -1) return;
        beams[idx][0] = type;
        beams[idx][1] = enemy;
        beams[idx][2] = offsetX;
        beams[idx][3] = offsetY;
        switch (type) {
            case 0:
                beams[idx][4] = heroX + (playerWidth >> 1 << 16);
                beams[idx][5] = heroY + (playerHeight >> 1 << 16);
                break;
            case 1:
                beams[idx][4] = heroX;
                beams[idx][5] = cameraY + height - 8 << 16;
                break;
        }
        beams[idx][6] = beamStats[type][0];
        beams[idx][7] = beamStats[type][1];
        beams[idx][8] = beams[idx][4];
        beams[idx][9] = beams[idx][5];
    }

    private void updateBeams() {
        int idx;
        for (idx = 0; idx < beams.length; idx++) {
            if (beams[idx][7] != 0) {
                if (enemies[beams[idx][1]][3] > 0) {
                    if (beams[idx][6] > 0) {
                        beams[idx][6]--;
                        if (tickCount % 5L == 0L) {
                            spawnParticles((enemies[beams[idx][1]][1] >> 16) + beams[idx][2], (enemies[beams[idx][1]][2] >> 16) + beams[idx][3], 13, 0, -2);
                        }
                    } else {
                        switch (beams[idx][0]) {
                            case 1:
                                if (beams[idx][4] < heroX + (playerWidth << 15)) {
                                    beams[idx][4] += 65536;
                                } else if (beams[idx][4] > heroX + (playerWidth << 15)) {
                                    beams[idx][4] -= 65536;
                                }
                                if (beams[idx][4] >> 16 < cameraX + playerWidth || beams[idx][4] >> 16 > cameraX + width - playerWidth) {
                                    if (beams[idx][5] < heroY) {
                                        beams[idx][5] += 65536;
                                    } else {
                                        beams[idx][5] -= 65536;
                                    }
                                }
                                break;
                        }
                        beams[idx][7]--;
                        if (tickCount % 5L == 0L) {
                            spawnParticles(beams[idx][8] >> 16, beams[idx][9] >> 16, 12, 0, -2);
                        }
                        if (segmentHitsBox(enemies[beams[idx][1]][1] + (beams[idx][2] << 16), enemies[beams[idx][1]][2] + (beams[idx][3] << 16),
                                beams[idx][4], beams[idx][5], heroX, heroY, playerWidth << 16, playerHeight << 16)) {
                            damagePlayer(6);
                            beams[idx][8] = hitX;
                            beams[idx][9] = hitY;
                        } else {
                            beams[idx][8] = beams[idx][4];
                            beams[idx][9] = beams[idx][5];
                        }
                    }
                } else {
                    beams[idx][7] = 0;
                }
            }
        }
    }

    private void drawBeams(Graphics g) {
        for (int idx = 0; idx < beams.length; idx++) {
            if (beams[idx][7] != 0 && beams[idx][6] == 0) {
                int startX = originX + (enemies[beams[idx][1]][1] >> 16) + beams[idx][2] - cameraX;
                int startY = originY + (enemies[beams[idx][1]][2] >> 16) + beams[idx][3] - cameraY;
                int endX = originX + (beams[idx][8] >> 16) - cameraX;
                int endY = originY + (beams[idx][9] >> 16) - cameraY;
                switch (beams[idx][0]) {
                    case 0:
                        drawBeam(g, startX, startY, endX, endY, 4, true, true, 255, 0, 0, 0, 70, 70);
                        break;
                    case 1:
                        if (renderCount % 2L == 0L) {
                            drawBeam(g, startX, startY, endX, endY, 4, true, true, 155, 0, 0, 0, 70, 70);
                        } else {
                            drawBeam(g, startX, startY, endX, endY, 4, true, true, 255, 0, 0, 0, 70, 70);
                        }
                        break;
                }
            }
        }
    }

    // beam of parallel 1-px lines from (x1,y1) to (x2,y2), colour stepped per line like drawGradientBox
    private void drawBeam(Graphics g, int x1, int y1, int x2, int y2, int thickness, boolean shiftX, boolean shiftY,
            int red, int green, int blue, int dRed, int dGreen, int dBlue) {
        int half = thickness >> 1;
        for (int line = 0; line < thickness; line++) {
            int dx = shiftX ? line - half : 0;
            int dy = shiftY ? line - half : 0;
            g.setColor(Math.max(0, Math.min(255, red + dRed * line)), Math.max(0, Math.min(255, green + dGreen * line)),
                    Math.max(0, Math.min(255, blue + dBlue * line)));
            g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }
    }

	private void addBreakableTile(int col, int row) {
		int slot = -1;
		for (int idx = 0; idx < breakableTiles.length; idx++)
			if (breakableTiles[idx][0] == 0) {
				slot = idx;
				break;
			}
		if (slot == -1)
			return;
		breakableTiles[slot][0] = 50;
		breakableTiles[slot][1] = (short) col;
		breakableTiles[slot][2] = (short) row;
	}

	private boolean isRowClear(int col, int row) {
		for (int c = col - 1; c >= 0; c--) {
			int tile = tileMap.tiles[0][row][c] - 1;
			if (tile == 5 || tile == 13 || tile == 6)
				return false;
			if (tile == -1 || tile == 14 || tile == 15)
				continue;
			break;
		}
		for (int c = col + 1; c < mapCols; c++) {
			int tile = tileMap.tiles[0][row][c] - 1;
			if (tile == 5 || tile == 13 || tile == 6)
				return false;
			if (tile == -1 || tile == 14 || tile == 15)
				continue;
			break;
		}
		return true;
	}

	private void damageTile(int col, int row, int damage) {
		int found = -1;
		for (int k = 0; k < breakableTiles.length; k++)
			if (breakableTiles[k][0] != 0 && breakableTiles[k][1] == col && breakableTiles[k][2] == row) {
				found = k;
				break;
			}
		if (found != -1) {
			breakableTiles[found][0] -= damage;
			if (breakableTiles[found][0] <= 0) {
				breakableTiles[found][0] = 0;
				short x = (short) (col * 0x20 + 0x10);
				short y = (short) (row * 0x20 + 0x10);
				spawnEffect((byte) 1, x, y, (short) 0);
				spawnParticles(x, y, 18, 0, -2);
				spawnFloatingText(x, y, 100);
				levelScore += 100;
				score += 100;
				switch (tileMap.tiles[0][row][col] - 1) {
				case 5:
					tileMap.tiles[0][row][col] = 0;
					break;
				case 6:
					tileMap.tiles[0][row][col] = 16;
					break;
				case 13:
					tileMap.tiles[0][row][col] = 15;
					break;
				}
				if (isRowClear(col, row)) {
					levelScore += 1000;
					score += 1000;
					spawnFloatingText(x, y + font.getLineHeight(), -7);
					spawnParticles(x, y, 19, 0, 0);
				}
			}
		}
	}

	private void updateBreakableTiles() {
		for (int i = 0; i < breakableTiles.length; i++) {
			if (breakableTiles[i][0] == 0)
				continue;
			if (breakableTiles[i][2] > (cameraY >> 5) + gridRows)
				breakableTiles[i][0] = 0;
			for (int j = wingmen.length; --j >= 0;) {
				if (wingmen[j][0] != 0 && overlaps(wingmen[j][1] >> 16, wingmen[j][2] >> 16, wingmanSize, wingmanSize, breakableTiles[i][1] * 0x20,
						breakableTiles[i][2] * 0x20, 0x20, 0x20)) {
					hitWingman(j);
					damageTile(breakableTiles[i][1], breakableTiles[i][2], 35);
				}
			}
		}
	}

	// Processes the objects encoded in the map row that the camera has just reached.
	private void readMapRow() {
		int row = cameraY >> 5;
		if (row == lastMapRow || row < 0 || row > mapRows - 1)
			return;
		lastMapRow = row;
		cameraOffsetX = cameraX % 0x20;
		cameraOffsetY = cameraY % 0x20;
		int col, spawnX, spawnY, pattern, tileID;
		col = mapCols;
		while (--col >= 0) {
			tileID = tileMap.tiles[0][row][col];
			tileID--;
			if (tileID < -1) {
				spawnX = col << 5;
				spawnY = cameraY;
				spawnY -= cameraOffsetY;
				tileMap.tiles[0][row][col] = 0;
				tileID &= 0x7f;
				switch (tileID) {
				case 4:
				case 5:
				case 11:
				case 24:
					scrollPaused = true;
					break;
				case 9:
				case 22:
				case 27:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 53:
				case 54:
					scrollPaused = true;
					cameraFollows = false;
					setTarget((short) (levelWidth >> 1), (short) (cameraY + height - playerHeight));
					break;
				}
				switch (tileID) {
				case 119:
					addPickup((byte) 21, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 120:
					addPickup((byte) 28, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 121:
					addPickup((byte) 16, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 122:
					addPickup((byte) 9, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 123:
					addPickup((byte) 4, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 124:
					addPickup((byte) 1, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 125:
					addPickup((byte) 2, (short) (spawnX + 16 - 6), (short) (spawnY + 16 - 6));
					continue;
				case 126:
					openDialog(levelTexts[levelTextIndex], levelTextPortraits[pilot][currentStage - 1][levelTextIndex], true);
					continue;
				}
				switch (tileID) {
				case 9:
				case 11:
				case 22:
				case 27:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
					introduceEnemy(spawnTable[tileID][0]);
				}
				pattern = spawnTable[tileID][1];
				spawn(spawnTable[tileID][0], spawnX + 16 - (unitStats[spawnTable[tileID][0]][1] >> 1), spawnY + 32 - unitStats[spawnTable[tileID][0]][2],
						pattern);
			} else if (tileID >= 64) {
				spawn(5, (col << 5) + 16, cameraY - cameraOffsetY + 16, 8);
			} else if (tileID == 5 || tileID == 6 || tileID == 13) {
				addBreakableTile(col, row);
			}
		}
	}

	private void hitWingman(int index) {
		wingmen[index][0]--;
		if (wingmen[index][0] <= 0) {
			spawnEffect((byte) 1, (short) (wingmen[index][1] >> 16), (short) (wingmen[index][2] >> 16), (short) -4);
		}
		wingmen[index][4] = -wingmen[index][4];
	}

	// Moves every active enemy by its movement pattern and removes those that leave the screen.
	private void updateEnemies() {
		periodicTick = this.tickCount % 30L == 0L;
		if (!this.noEnemies) {
			this.noEnemies = true;
		}

		for (int pos = 0; pos < this.enemies.length; ++pos) {
			if (this.enemies[pos][3] != 0) {
				if (this.noEnemies) {
					this.noEnemies = false;
				}

				if ((this.enemies[pos][1] >> 16) + this.unitStats[this.enemies[pos][0]][1] > this.cameraX
						&& this.enemies[pos][1] >> 16 < this.cameraX + this.width) {

					// Checks if an enemy hits the player's ship
					if (this.touchesPlayer(pos)) {
						this.damagePlayer(10);
						if (this.unitStats[this.enemies[pos][0]][0] < 500) {
							this.destroyEnemy(pos, false);
						}
					}

					// Checks if an enemy is hit by player's bullets
					this.checkShotHits(pos);

					for (int m = this.wingmen.length; --m >= 0; ) {
						if (this.wingmen[m][0] != 0
								&& this.overlaps(this.wingmen[m][1] >> 16, this.wingmen[m][2] >> 16,
										this.wingmanSize, this.wingmanSize, this.enemies[pos][1] >> 16,
										this.enemies[pos][2] >> 16, this.unitStats[this.enemies[pos][0]][1],
										this.unitStats[this.enemies[pos][0]][2]
												- (this.unitStats[this.enemies[pos][0]][2] >> 2))) {
							this.damageEnemy(pos, 35);
							this.hitWingman(m);
						}
					}

					++this.enemies[pos][10];

					if (this.unitStats[this.enemies[pos][0]][4] != 0
							&& this.enemies[pos][10] >= this.enemies[pos][5]) {
						this.enemies[pos][10] = 0;
						this.attackPattern(pos);
					}

					if (this.periodicTick && this.enemies[pos][0] == 5) {
						int i = this.angleBetween((this.heroX >> 16) + (this.playerWidth >> 1), this.heroY >> 16,
								(this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1),
								(this.enemies[pos][2] >> 16) + (this.unitStats[this.enemies[pos][0]][2] >> 1)) >> 16;
						int k = this.enemies[pos][13];

						for (int index = 0; index < this.angleTable.length; ++index) {
							if (Math.abs(i - this.angleTable[index]) < 23) {
								this.enemies[pos][13] = index;
								break;
							}
						}

						if (k != this.enemies[pos][13]) {
							this.spriteViews[pos]
									.play(new StringBuffer().append(this.enemies[pos][0]).append(
											this.enemies[pos][13]).toString());
						}
					}
					if (this.enemies[pos][0] == 20 || this.enemies[pos][0] == 21) {
						if (this.bossPhase != 2) {
							if (this.bossPhase == 1 && this.spriteViews[pos].isFinished()) {
								this.bossPhase = 2;
								this.spriteViews[pos].loop(
										new StringBuffer().append(this.enemies[pos][0]).append("f2").toString(), 10);
							}
						} else {
							if (this.overlaps(this.heroX >> 16, this.heroY >> 16, this.playerWidth, this.playerHeight,
									(this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1) - 10,
									(this.enemies[pos][2] >> 16) + this.unitStats[this.enemies[pos][0]][2], 20,
									this.height)) {
								this.damagePlayer(6);
							}

							if (this.spriteViews[pos].isFinished()) {
								this.bossPhase = 0;
								this.spriteViews[pos]
										.play(new StringBuffer().append(this.enemies[pos][0]).append("0").toString());
							}
						}
					}

					if (!this.shieldedEnemyInView && this.enemies[pos][0] == 7) {
						this.shieldedEnemyInView = true;
					}
				} else if (this.shieldedEnemyInView && this.enemies[pos][0] == 7) {
					this.shieldedEnemyInView = false;
				}

				if (this.enemies[pos][0] == 6) {
					int i = angleOf(this.enemies[pos][6], this.enemies[pos][7]) >> 16;
					i -= 180;
					if (i < 0) {
						i = 360 + i;
					}

					int k = this.enemies[pos][13];

					for (int index = 0; index < this.angleTable.length; ++index) {
						if (Math.abs(i - this.angleTable[index]) < 23) {
							this.enemies[pos][13] = index;
							break;
						}
					}

					if (k != this.enemies[pos][13]) {
						this.spriteViews[pos].play(new StringBuffer().append(this.enemies[pos][0])
								.append(this.enemies[pos][13]).toString());
					}
				} else if (this.enemies[pos][0] == 13
						&& (this.enemies[pos][10] == this.enemies[pos][5] - 20
								|| this.enemies[pos][10] == this.enemies[pos][5] - 10)) {
					this.spawnParticles((this.enemies[pos][1] >> 16)
							+ (this.unitStats[this.enemies[pos][0]][1] >> 1),
							(this.enemies[pos][2] >> 16) + this.unitStats[this.enemies[pos][0]][2], 20, 0, 0);
				}

				if (this.scrollPaused) {
					this.enemies[pos][2] += 131072;
				}
				boolean checkTop = false;
				boolean checkBottom = false;
				boolean checkLeft = false;
				boolean checkRight = false;
				switch (this.enemies[pos][8]) {
					case 0 :
						this.enemies[pos][12] += 5;
						this.enemies[pos][1] = this.enemies[pos][11] + 50 * this.sinFixed(this.enemies[pos][12]);
						checkTop = true;
						break;
					case 1 :
						this.enemies[pos][12] += 3;
						this.enemies[pos][1] = this.enemies[pos][11] + 60 * this.sinFixed(this.enemies[pos][12]);
						this.enemies[pos][2] -= 111411;
						checkTop = true;
						break;
					case 2 :
						this.enemies[pos][6] += 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] > 196608) {
							this.enemies[pos][6] = 196608;
						}

						if (this.enemies[pos][7] < -65536) {
							this.enemies[pos][7] = -65536;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkRight = true;
						checkTop = true;
						break;
					case 3 :
						this.enemies[pos][6] -= 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] < -196608) {
							this.enemies[pos][6] = -196608;
						}

						if (this.enemies[pos][7] < -65536) {
							this.enemies[pos][7] = -65536;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkLeft = true;
						checkTop = true;
						break;
					case 4 :
					case 5 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][8] == 4) {
									this.enemies[pos][6] += this.ratioFixed(26214, 65536);
									if (this.enemies[pos][6] > this.ratioFixed(196608, 65536)) {
										this.enemies[pos][6] = this.ratioFixed(196608, 65536);
									}
								} else {
									this.enemies[pos][6] -= this.ratioFixed(26214, 65536);
									if (this.enemies[pos][6] < -this.ratioFixed(196608, 65536)) {
										this.enemies[pos][6] = -this.ratioFixed(196608, 65536);
									}
								}

								this.enemies[pos][7] -= this.ratioFixed(13107, 65536);
								if (this.enemies[pos][7] < -this.ratioFixed(196608, 65536)) {
									this.enemies[pos][9]++;
								}
							break;
							case 1 :
								this.enemies[pos][7] += this.ratioFixed(26214, 65536);
								this.enemies[pos][6] = 0;
								break;
							default :
								break;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkTop = true;
						break;
					case 6 :
						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						if ((this.enemies[pos][2] >> 16) - this.cameraY < 0) {
							this.enemies[pos][2] += 65536;
						}

						checkRight = true;
						break;
					case 7 :
					case 27 :
						this.enemies[pos][2] += this.enemies[pos][7];
					case 8 :
					case 15 :
					case 16 :
					case 17 :
					case 18 :
						checkTop = true;
						break;
					case 9 :
						this.enemies[pos][6] += 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] > 131072) {
							this.enemies[pos][6] = 131072;
						}

						if (this.enemies[pos][7] < -163840) {
							this.enemies[pos][7] = -163840;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkRight = true;
						checkBottom = true;
						break;
					case 10 :
						this.enemies[pos][6] -= 6553;
						this.enemies[pos][7] -= 6553;
						if (this.enemies[pos][6] < -131072) {
							this.enemies[pos][6] = -131072;
						}

						if (this.enemies[pos][7] < -163840) {
							this.enemies[pos][7] = -163840;
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += this.enemies[pos][7];
						checkLeft = true;
						checkBottom = true;
						break;
					case 28 :
					case 11 :
						switch (this.enemies[pos][9]) {
							case 0 :
							case 1 :
								if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										> this.cameraX + (this.width >> 1)) {
									this.enemies[pos][1] -= this.ratioFixed(32768, 65536);
								} else if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										< this.cameraX + (this.width >> 1)) {
									this.enemies[pos][1] += this.ratioFixed(32768, 65536);
								}
							default :
								break;
						}

						switch (this.enemies[pos][9]) {
							case 0 :
								if ((this.enemies[pos][2] >> 16) - this.cameraY > 0) {
									this.enemies[pos][9] = 1;
								}
								break;
							case 1 :
								if ((this.enemies[pos][1] >> 16) + (this.unitStats[this.enemies[pos][0]][1] >> 1)
										== this.cameraX + (this.width >> 1)) {
									this.enemies[pos][9] = 2;
									this.enemies[pos][11] = this.enemies[pos][1];
								}

								this.enemies[pos][2] -= 131072;
								break;
							case 2 :
								this.enemies[pos][12] += 2;
								this.enemies[pos][1] = this.enemies[pos][11] + 30 * this.sinFixed(this.enemies[pos][12]);
								this.enemies[pos][2] -= 131072;
								if (this.periodicTick && this.enemies[pos][8] == 28
										&& this.randomInt(12) == 0) {
									this.enemies[pos][17] = this.heroX >> 16;
									this.enemies[pos][18] = this.heroY >> 16;
									this.enemies[pos][9] = 3;
									this.bossPhase = 0;
									this.spriteViews[pos]
											.play(new StringBuffer().append(this.enemies[pos][0]).append("0").toString());
								}
								break;
							case 3 :
								this.enemies[pos][2] -= 131072;
								if (this.moveEnemy(pos)) {
									this.enemies[pos][18] = this.cameraY;
									this.enemies[pos][17] = this.cameraX + (this.width >> 1);
									this.enemies[pos][9] = 4;
								}
							break;
							case 4 :
								this.enemies[pos][2] -= 131072;
								if (this.moveEnemy(pos)) {
									this.enemies[pos][7] = 0;
									this.enemies[pos][7] = 0;
									this.enemies[pos][11] = 0;
									this.enemies[pos][12] = 0;
									this.enemies[pos][9] = 0;
								}
								break;
							default :
								break;
						}

						break;
					case 12 :
						int oldX = this.enemies[pos][1];
						int oldY = this.enemies[pos][2];
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.heroX < this.enemies[pos][1]) {
									this.enemies[pos][11] -= 65536;
								} else if (this.heroX > this.enemies[pos][1]) {
									this.enemies[pos][11] += 65536;
								}

								this.enemies[pos][12] += 4;
								this.enemies[pos][1] = this.enemies[pos][11] + 60 * this.sinFixed(this.enemies[pos][12]);
								this.enemies[pos][7] -= 6553;
								if (this.enemies[pos][7] < -98304) {
									this.enemies[pos][7] = -98304;
								}

								if ((this.enemies[pos][2] >> 16) - this.cameraY > this.height) {
									this.enemies[pos][9] = 1;
								}

								this.enemies[pos][2] += this.enemies[pos][7];
								break;
							case 1 :
								this.enemies[pos][7] -= 6553;
								if (this.enemies[pos][7] < -262144) {
									this.enemies[pos][7] = -262144;
								}

								this.enemies[pos][2] += this.enemies[pos][7];
								if (this.enemies[pos][1] < this.heroX) {
									this.enemies[pos][6] += 13107;
									if (this.enemies[pos][6] > 393216) {
										this.enemies[pos][6] = 393216;
									}
								} else if (this.enemies[pos][1] > this.heroX) {
									this.enemies[pos][6] -= 13107;
									if (this.enemies[pos][6] < -393216) {
										this.enemies[pos][6] = -393216;
									}
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								if (this.enemies[pos][2] >> 16 < this.cameraY) {
									this.enemies[pos][9] = 2;
								}
								break;
							case 2 :
								if (this.enemies[pos][1] > this.heroX) {
									this.enemies[pos][6] -= 19660;
								} else if (this.enemies[pos][1] < this.heroX) {
									this.enemies[pos][6] += 19660;
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								this.enemies[pos][2] += this.enemies[pos][7];
								if (this.enemies[pos][6] >> 16 == 0) {
									if (this.randomInt(2) == 0) {
										this.enemies[pos][12] = 0;
										this.enemies[pos][11] = this.enemies[pos][1];
										this.enemies[pos][9] = 0;
										break;
									}

									this.enemies[pos][9] = 3;
								}
								break;
							case 3 :
								if (this.enemies[pos][1] < this.heroX) {
									this.enemies[pos][6] += 13107;
									if (this.enemies[pos][6] > 393216) {
										this.enemies[pos][6] = 393216;
									}
								} else if (this.enemies[pos][1] > this.heroX) {
									this.enemies[pos][6] -= 13107;
									if (this.enemies[pos][6] < -393216) {
										this.enemies[pos][6] = -393216;
									}
								}

								if (this.enemies[pos][2] < this.heroY) {
									this.enemies[pos][7] += 6553;
									if (this.enemies[pos][7] > 196608) {
										this.enemies[pos][7] = 196608;
									}
								}

								this.enemies[pos][1] += this.enemies[pos][6];
								this.enemies[pos][2] += this.enemies[pos][7];
								if ((this.enemies[pos][2] >> 16) - this.cameraY > this.height) {
									this.enemies[pos][9] = 1;
								}
							default :
								break;
						}

						this.enemies[pos][7] = this.enemies[pos][2] - oldY;
						this.enemies[pos][6] = this.enemies[pos][1] - oldX;
						break;
					case 13 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if ((this.enemies[pos][2] >> 16) - this.cameraY > this.height >> 2) {
									this.enemies[pos][9] = 1;
								}
								break;
							case 1 :
								this.enemies[pos][2] -= 131072;
								this.enemies[pos][12] += 2;
								this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.sinFixed(this.enemies[pos][12]);
								if (this.overlaps((this.heroX >> 16) - this.playerWidth, (this.heroY >> 16) - this.playerHeight,
										this.playerWidth * 3, this.playerHeight * 3, this.enemies[pos][1] >> 16,
										this.enemies[pos][2] >> 16, this.unitStats[this.enemies[pos][0]][1],
										this.unitStats[this.enemies[pos][0]][2])) {
									this.enemies[pos][9] = 2;
								}
								break;
							case 2 :
								this.enemies[pos][2] -= 131072 + this.escapeBoost;
								checkBottom = true;
							default :
								break;
						}

						break;
					case 14 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][12] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][13] << 16);
						break;
					case 19 :
						this.enemies[pos][12] += 4;
						this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.sinFixed(this.enemies[pos][12]);
						this.enemies[pos][2] -= 65536;
						checkTop = true;
						break;
					case 20 :
						if (this.enemies[pos][1] + (this.unitStats[this.enemies[pos][0]][1] << 15)
								< this.heroX + (this.playerWidth << 15) && this.enemies[pos][6] < 262144) {
							this.enemies[pos][6] += 13107;
							if (this.enemies[pos][6] > 262144) {
								this.enemies[pos][6] = 262144;
							}
						} else if (this.enemies[pos][6] > -262144) {
							this.enemies[pos][6] -= 13107;
							if (this.enemies[pos][6] < -262144) {
								this.enemies[pos][6] = -262144;
							}
						}

						this.enemies[pos][1] += this.enemies[pos][6];
						this.enemies[pos][2] += 32768;
						checkTop = true;
						break;
					case 21 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][2] >> 16 >= this.cameraY + this.unitStats[this.enemies[pos][0]][2]
										+ 10) {
									this.enemies[pos][9] = 1;
								}
							break;
							case 1 :
								this.enemies[pos][2] -= 131072;
								break;
							default :
								break;
						}

						checkTop = true;
						break;
					case 23 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][15] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][16] << 16);
						break;
					case 24 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][18] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][19] << 16);
						break;
					case 25 :
						this.enemies[pos][1] = this.enemies[this.enemies[pos][14]][1]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][21] << 16);
						this.enemies[pos][2] = this.enemies[this.enemies[pos][14]][2]
								+ (this.unitStats[this.enemies[this.enemies[pos][14]][0]][22] << 16);
						break;
					case 26 :
						switch (this.enemies[pos][9]) {
							case 0 :
								if (this.enemies[pos][2] >> 16 > this.cameraY + (this.height >> 2)) {
									this.enemies[pos][9] = 1;
								}
							break;
							case 1 :
								if (this.enemies[pos][7] <= -131072) {
									this.enemies[pos][7] = -131072;
									this.enemies[pos][9] = 2;
								} else {
									this.enemies[pos][7] -= 6553;
								}
								break;
							case 2 :
								++this.enemies[pos][16];
								if (this.enemies[pos][16] >= 70) {
									this.enemies[pos][9] = 3;
								}
								break;
							case 3 :
								if (this.enemies[pos][1] < this.heroX) {
									this.enemies[pos][1] += 65536;
								} else if (this.enemies[pos][1] > this.heroX) {
									this.enemies[pos][1] -= 65536;
								}

								this.enemies[pos][7] -= 32768;
								checkBottom = true;
								break;
							default :
								break;
						}

						this.enemies[pos][12] += 5;
						this.enemies[pos][1] += this.enemies[pos][6] + 2 * this.sinFixed(this.enemies[pos][12]);
						this.enemies[pos][2] += this.enemies[pos][7];
						break;
					case 29 :
						this.enemies[pos][12] += 8;
						this.enemies[pos][1] = this.enemies[pos][11] + 20 * this.sinFixed(this.enemies[pos][12]);
						this.enemies[pos][2] += this.enemies[pos][7];
						checkTop = true;
					default :
						break;
				}

				if (checkLeft && this.enemies[pos][1] >> 16 < -this.unitStats[this.enemies[pos][0]][1]) {
					this.removeEnemy(pos);
				}

				if (checkRight && this.enemies[pos][1] >> 16 > this.levelWidth) {
					this.removeEnemy(pos);
				}

				if ((checkBottom || this.phase != 0)
						&& this.enemies[pos][2] >> 16 < this.cameraY - this.unitStats[this.enemies[pos][0]][2]) {
					this.removeEnemy(pos);
				}

				if (checkTop) {
					if (this.enemies[pos][0] == 5) {
						if ((this.enemies[pos][2] >> 16) - this.unitStats[this.enemies[pos][0]][2] > this.cameraY
								+ this.height) {
							this.removeEnemy(pos);
						}
					} else if (this.enemies[pos][2] >> 16 > this.cameraY + this.height) {
						this.removeEnemy(pos);
					}
				}

			}
		}

	}

	// Puts the sprite into the first free slot; does nothing when all slots are taken.
	private void spawnEffect(byte kind, short x, short y, short driftY) {
		int slot = -1;

		for (int index = 0; index < this.effectSlots.length; ++index) {
			if (this.effectSlots[index][0] <= 0) {
				slot = index;
				break;
			}
		}

		if (slot != -1) {
			this.effectSlots[slot][0] = kind;
			this.effectSlots[slot][1] = x;
			this.effectSlots[slot][2] = y;
			this.effectSlots[slot][3] = driftY; // updateEffects moves the effect by [3] (vertical drift)
			this.effectSprites[slot].play(new StringBuffer().append(kind).toString());
		}
	}

    

    private void destroyEnemy(int enIndex, boolean shotDown) {
        short cX = (short) ((this.enemies[enIndex][1] >> 16) + (unitStats[this.enemies[enIndex][0]][1] >> 1));
        short cY = (short) ((this.enemies[enIndex][2] >> 16) + (unitStats[this.enemies[enIndex][0]][2] >> 1));
        if (this.killStreak < 10) {
            switch (unitStats[this.enemies[enIndex][0]][10]) {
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
                    spawnEffect((byte) 1, cX, cY, (short) -4);
                    break;
            }
        }
        if (shotDown) {
            int enScore = unitStats[this.enemies[enIndex][0]][3];
            if (this.killStreak >= 10) {
                // a full hit streak earns a bonus
                this.killStreak = 0;
                enScore += 1000;
                spawnFloatingText(cX, cY + this.font.getLineHeight(), -7);
                spawnParticles(cX, cY, 19, 0, 0);
            } else {
                this.killStreak++;
            }
            spawnFloatingText(cX, cY, enScore);
            this.kills++;
            this.levelScore += enScore;
            this.score += enScore;
        } else {
            this.rammed++;
            spawnParticles(cX, cY, 3, 0, -4);
        }
        randomInt(100);
        if (unitStats[this.enemies[enIndex][0]][0] >= 1000) {
            int pickupType;
            switch (randomInt(12)) {
                case 0:
                    pickupType = 9;
                    break;
                case 1:
                    pickupType = 1;
                    break;
                case 2:
                    pickupType = 4;
                    break;
                case 3:
                    pickupType = 2;
                    break;
                case 4:
                    pickupType = 16;
                    break;
                case 5:
                    pickupType = 28;
                    break;
                default:
                    pickupType = -1;
                    break;
            }
            if (pickupType > 0) {
                addPickup((byte) pickupType, cX, cY);
            }
        }
        removeEnemy(enIndex);
    }

    private void destroyAllEnemies() {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][3] > 0) {
                destroyEnemy(i, false);
                if (this.enemies[i][3] > 0) removeEnemy(i);
            }
        }
    }

    private void removeEnemy(int enIndex) {
        if (this.enemies[enIndex][0] == 7) {
            addPickup((byte) 55, (short) (this.enemies[enIndex][1] >> 16), (short) (this.enemies[enIndex][2] >> 16));
        }
        this.enemies[enIndex][3] = 0;
        // enemies attached to this one go with it
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][3] > 0 && this.enemies[i][14] == enIndex) {
                destroyEnemy(i, false);
            }
        }
        if (this.chainAttached && this.chainHead == enIndex) {
            this.chainAttached = false;
        }
    }

    private void updateEffects() {
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] != 0) {
                effectSlots[i][2] += effectSlots[i][3];
                if (this.scrollPaused) {
                    effectSlots[i][2] += 2;
                }
                if (this.effectSprites[i].isFinished()) {
                    effectSlots[i][0] = 0;
                }
            }
        }
    }

    private void checkShotHits(int enIndex) {
        // set when other enemies are still attached to this one
        boolean partsAttached;
        if (this.enemies[enIndex][0] == 3 || this.enemies[enIndex][0] == 12 || this.enemies[enIndex][0] == 4) {
            partsAttached = false;
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i][3] > 0 && this.enemies[i][14] == enIndex) {
                    if (this.enemies[enIndex][0] != 4) {
                        partsAttached = true;
                    } else {
                        return;
                    }
                }
            }
        } else {
            partsAttached = false;
        }
        int j = this.shots.length;
        while (true) {
            int j2 = j - 1;
            if (j2 >= 0) {
                if (this.shots[j2][0] >= 0) {
                    boolean hit = false;
                    switch (this.enemies[enIndex][0]) {
                        case 2:
                        case 13:
                            if (overlaps(this.shots[j2][1] >> 16, this.shots[j2][2] >> 16, shotTypes[this.shots[j2][0]][0], shotTypes[this.shots[j2][0]][1], this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1], unitStats[this.enemies[enIndex][0]][2] - (unitStats[this.enemies[enIndex][0]][2] >> 2))) {
                                hit = true;
                                break;
                            }
                            break;
                        case 3:
                        case 12:
                            if (partsAttached) {
                                if (overlaps(this.shots[j2][1] >> 16, this.shots[j2][2] >> 16, shotTypes[this.shots[j2][0]][0], shotTypes[this.shots[j2][0]][1], this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][12] - unitStats[9][1], unitStats[this.enemies[enIndex][0]][2]) || overlaps(this.shots[j2][1] >> 16, this.shots[j2][2] >> 16, shotTypes[this.shots[j2][0]][0], shotTypes[this.shots[j2][0]][1], (this.enemies[enIndex][1] >> 16) + unitStats[this.enemies[enIndex][0]][21] + (unitStats[9][1] << 1), this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1] - (unitStats[this.enemies[enIndex][0]][21] + (unitStats[9][1] << 1)), unitStats[this.enemies[enIndex][0]][2])) {
                                    hit = true;
                                    break;
                                }
                            } else if (overlaps(this.shots[j2][1] >> 16, this.shots[j2][2] >> 16, shotTypes[this.shots[j2][0]][0], shotTypes[this.shots[j2][0]][1], this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1], unitStats[this.enemies[enIndex][0]][2])) {
                                hit = true;
                                break;
                            }
                            break;
                        case 7:
                            int dX = (this.shots[j2][1] >> 16) + (shotTypes[this.shots[j2][0]][0] >> 1) - ((this.enemies[enIndex][1] >> 16) + (unitStats[this.enemies[enIndex][0]][1] >> 1));
                            int dY = (this.shots[j2][2] >> 16) + (shotTypes[this.shots[j2][0]][1] >> 1) - ((this.enemies[enIndex][2] >> 16) + (unitStats[this.enemies[enIndex][0]][2] >> 1));
                            if (sqrtInt((dX * dX) + (dY * dY)) <= (this.shieldImage.getWidth() >> 1)) {
                                this.shots[j2][0] = -1;
                                break;
                            }
                            break;
                        default:
                            if (overlaps(this.shots[j2][1] >> 16, this.shots[j2][2] >> 16, shotTypes[this.shots[j2][0]][0], shotTypes[this.shots[j2][0]][1], this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1], unitStats[this.enemies[enIndex][0]][2])) {
                                hit = true;
                                break;
                            }
                            break;
                    }
                    if (hit) {
                        damageEnemy(enIndex, shotTypes[this.shots[j2][0]][2]);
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
        switch (this.shots[shotIndex][0]) {
            case 0:
            case 1:
            case 5:
                spawnParticles(this.shots[shotIndex][1] >> 16, this.shots[shotIndex][2] >> 16, 10, 0, -3);
                break;
            case 2:
                spawnParticles(this.shots[shotIndex][1] >> 16, this.shots[shotIndex][2] >> 16, 9, 0, -4);
                break;
        }
        this.shots[shotIndex][0] = -1;
    }

    private boolean touchesPlayer(int enIndex) {
        switch (this.enemies[enIndex][0]) {
            case 2:
            case 13:
                return overlaps(this.heroX >> 16, this.heroY >> 16, this.playerWidth, this.playerHeight, this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1], unitStats[this.enemies[enIndex][0]][2] - (unitStats[this.enemies[enIndex][0]][2] >> 2));
            case 7:
                return false;
            default:
                return overlaps(this.heroX >> 16, this.heroY >> 16, this.playerWidth, this.playerHeight, this.enemies[enIndex][1] >> 16, this.enemies[enIndex][2] >> 16, unitStats[this.enemies[enIndex][0]][1], unitStats[this.enemies[enIndex][0]][2]);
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
            angle2 = angle2 - 360;
        }
        int cosValue = cosFixed(angle2);
        int sinValue = sinFixed(angle2);
        int vX = -mulFixed(speed, sinValue);
        int vY = -mulFixed(speed, cosValue);
        launch(from, vY, vX, type, timer);
    }

    private void launch(int from, int vY, int vX, int type, int timer) {
        spawnMover(from, vY, vX, type, timer, (byte) 0);
    }

    private void spawnMover(int from, int vY, int vX, int type, int timer, byte subtype) {
        byte index = -1;
        for (int i = 0; i < this.movers.length; i++) {
            if (index == -1 && this.movers[i][0] < 0) {
                index = (byte) i;
                break;
            }
        }
        if (index != -1) {
            this.movers[index][0] = type;
            this.movers[index][1] = timer;
            this.movers[index][2] = from;
            placeMover(index, from);
            this.movers[index][5] = vX;
            this.movers[index][6] = vY;
            this.movers[index][7] = 0;
            this.movers[index][8] = subtype;
            if (this.enemies[from][0] == 5) {
                this.movers[index][5] += this.enemies[from][6];
                this.movers[index][6] += this.enemies[from][7];
            }
        }
    }

    private void updateMovers() {
        int i = this.movers.length;
        while (true) {
            i--;
            if (i >= 0) {
                if (this.movers[i][0] >= 0) {
                    // movers outside the view are dropped
                    if (this.movers[i][3] >> 16 >= this.cameraX && this.movers[i][3] >> 16 <= this.cameraX + this.width && this.movers[i][4] >> 16 >= this.cameraY && this.movers[i][4] >> 16 <= this.cameraY + this.height) {
                        if (this.movers[i][1] > 0) {
                            // still waiting to be launched
                            this.movers[i][1]--;
                            if (this.movers[i][1] == 0) {
                                placeMover(i, this.movers[i][2]);
                            }
                        } else {
                            this.movers[i][7]++;
                            this.movers[i][3] += this.movers[i][5];
                            this.movers[i][4] += this.movers[i][6];
                            if (this.scrollPaused) {
                                this.movers[i][4] += 131072;
                            }
                            if (this.movers[i][3] >> 16 >= this.cameraX && this.movers[i][3] >> 16 <= this.cameraX + this.width) {
                                if (overlaps(this.heroX >> 16, this.heroY >> 16, this.playerWidth, this.playerHeight, this.movers[i][3] >> 16, this.movers[i][4] >> 16, enemyShotTypes[this.movers[i][0]][1], enemyShotTypes[this.movers[i][0]][2])) {
                                    damagePlayer(enemyShotTypes[this.movers[i][0]][3]);
                                    this.movers[i][0] = -1;
                                    if (this.shieldStrength <= 0) {
                                        spawnParticles(this.movers[i][3] >> 16, this.movers[i][4] >> 16, 2, 0, 0);
                                    }
                                } else {
                                    byte j = 6;
                                    while (true) {
                                        j--;
                                        if (j < 0) {
                                            break;
                                        } else if (this.wingmen[j][0] != 0 && overlaps(this.wingmen[j][1] >> 16, this.wingmen[j][2] >> 16, this.wingmanSize, this.wingmanSize, this.movers[i][3] >> 16, this.movers[i][4] >> 16, enemyShotTypes[this.movers[i][0]][1], enemyShotTypes[this.movers[i][0]][2])) {
                                            this.movers[i][0] = -1;
                                            this.wingmen[j][0]--;
                                            if (this.wingmen[j][0] <= 0) {
                                                spawnEffect((byte) 1, (short) (this.wingmen[j][1] >> 16), (short) (this.wingmen[j][2] >> 16), (short) -4);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.movers[i][0] = -1;
                    }
                }
            } else {
                return;
            }
        }
    }

    private void placeMover(int movID, int enIndex) {
        switch (this.enemies[enIndex][0]) {
            case 5:
                this.movers[movID][3] = this.enemies[enIndex][1] - ((enemyShotTypes[this.movers[movID][0]][1] >> 1) << 16);
                this.movers[movID][4] = this.enemies[enIndex][2] - ((enemyShotTypes[this.movers[movID][0]][2] >> 1) << 16);
                break;
            case 9:
                this.movers[movID][3] = this.enemies[enIndex][1] + ((enemyShotTypes[this.movers[movID][0]][1] >> 1) << 16);
                this.movers[movID][4] = this.enemies[enIndex][2] - ((enemyShotTypes[this.movers[movID][0]][2] >> 1) << 16);
                break;
            case 17:
                switch (this.movers[movID][8]) {
                    case 0:
                        this.movers[movID][3] = this.enemies[enIndex][1] + (((unitStats[this.enemies[enIndex][0]][1] >> 1) - (enemyShotTypes[this.movers[movID][0]][1] >> 1)) << 16);
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((20 + unitStats[this.enemies[enIndex][0]][2]) << 16);
                        break;
                    case 1:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 524288;
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - 15) << 16);
                        break;
                    case 2:
                        this.movers[movID][3] = this.enemies[enIndex][1] + ((unitStats[this.enemies[enIndex][0]][1] - 12) << 16);
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - 15) << 16);
                        break;
                }
                break;
            case 18:
                switch (this.movers[movID][8]) {
                    case 0:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 1310720;
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - 12) << 16);
                        break;
                    case 1:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 2621440;
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] + 3) << 16);
                        break;
                    case 2:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 3932160;
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] + 3) << 16);
                        break;
                    case 3:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 4915200;
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - 12) << 16);
                        break;
                    case 4:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 2162688;
                        this.movers[movID][4] = this.enemies[enIndex][2] + (unitStats[this.enemies[enIndex][0]][2] << 15) + (unitStats[this.enemies[enIndex][0]][2] << 12);
                        break;
                    case 5:
                        this.movers[movID][3] = this.enemies[enIndex][1] + 4587520;
                        this.movers[movID][4] = this.enemies[enIndex][2] + (unitStats[this.enemies[enIndex][0]][2] << 15) + (unitStats[this.enemies[enIndex][0]][2] << 12);
                        break;
                }
                break;
            case 20:
                switch (this.movers[movID][8]) {
                    case 0:
                        this.movers[movID][3] = this.enemies[enIndex][1] + (((unitStats[this.enemies[enIndex][0]][1] >> 1) - (enemyShotTypes[this.movers[movID][0]][1] >> 1)) << 16);
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((20 + unitStats[this.enemies[enIndex][0]][2]) << 16);
                        break;
                    case 1:
                        this.movers[movID][3] = this.enemies[enIndex][1] + ((unitStats[this.enemies[enIndex][0]][1] >> 2) << 16);
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - (unitStats[this.enemies[enIndex][0]][2] >> 2)) << 16);
                        break;
                    case 2:
                        this.movers[movID][3] = this.enemies[enIndex][1] + ((unitStats[this.enemies[enIndex][0]][1] - (unitStats[this.enemies[enIndex][0]][1] >> 2)) << 16);
                        this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - (unitStats[this.enemies[enIndex][0]][2] >> 2)) << 16);
                        break;
                }
                break;
            default:
                this.movers[movID][3] = this.enemies[enIndex][1] + (((unitStats[this.enemies[enIndex][0]][1] >> 1) - (enemyShotTypes[this.movers[movID][0]][1] >> 1)) << 16);
                this.movers[movID][4] = this.enemies[enIndex][2] + ((unitStats[this.enemies[enIndex][0]][2] - (enemyShotTypes[this.movers[movID][0]][2] >> 1)) << 16);
                break;
        }
    }

    private void playerShoot(int px, int py, int speedX, int type) {
        byte index = -1;
        if (this.shotCooldown[type] != 0) {
            return;
        }
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i][0] < 0) {
                index = (byte) i;
                break;
            }
        }
        if (index != -1) {
            // positions are 16.16 fixed point, centred on the player sprite
            this.shots[index][0] = type;
            this.shots[index][1] = this.heroX + (((this.playerWidth >> 1) - (shotTypes[type][0] >> 1)) << 16) + (px << 16);
            this.shots[index][2] = this.heroY + (py << 16);
            this.shots[index][3] = speedX;
            this.shots[index][4] = shotTypes[type][5] << 16;
        }
    }

    private void openDialog(StringBuffer text, byte portrait, boolean scripted) {
        this.scriptedDialog = scripted;
        this.suspended = true;
        this.suspendStartTime = System.currentTimeMillis();
        this.panelVisible = true;
        this.panelHeight = 0;
        if (portrait != this.portraitType) {
            this.portraitType = portrait;
            if (this.portraitType != pilot) {
                try {
                    if (portrait == 97) {
                        this.portraits[1] = null;
                        this.portraitSprite = new SpriteAnimation("/f97.csa2", true);
                        this.portraitActor = new AnimationPlayer(this.portraitSprite);
                        this.portraitActor.loop("0");
                    } else {
                        if (this.portraitSprite != null) {
                            this.portraitSprite = null;
                            this.portraitActor = null;
                        }
                        this.portraits[1] = Image.createImage("/f" + this.portraitType + ".png");
                    }
                } catch (Exception e2) {
                }
            }
        }
        this.panelText.setLength(0);
        this.panelText.append(text);
        this.panelScroll = 0;
        darkFont.resetLineCount();
    }

    private void updateDialog() {
        if (this.panelVisible && !this.pauseMenuOpen) {
            if (this.panelHeight < this.panelMaxHeight) {
                // panel is still opening
                this.panelHeight += 8;
                if (this.panelHeight > this.panelMaxHeight) {
                    this.panelHeight = this.panelMaxHeight;
                }
            } else if (!isKeyDown(GameCanvas.FIRE_PRESSED) && !isKeyDown(65536) || this.phase == 2) {
                if (isKeyDown(GameCanvas.DOWN_PRESSED)) {
                    if (this.panelScroll > (-darkFont.getLineHeight()) * (darkFont.getTotalLines() - (this.panelTextHeight / darkFont.getLineHeight()))) {
                        this.panelScroll -= darkFont.getLineHeight();
                    }
                } else if (isKeyDown(GameCanvas.UP_PRESSED) && this.panelScroll < 0) {
                    this.panelScroll += darkFont.getLineHeight();
                }
            } else if (this.scriptedDialog) {
                this.levelTextIndex++;
                this.dialogLinesShown++;
                if (this.levelTextIndex - 1 >= this.levelTexts.length || this.dialogLinesShown >= dialogLengths[pilot][this.currentStage - 1][this.dialogIndex]) {
                    this.dialogLinesShown = 0;
                    this.dialogIndex++;
                    this.panelVisible = false;
                    this.suspended = false;
                    this.facing = 'u';
                    if (this.portraits[1] != null) {
                        this.portraits[1] = null;
                    }
                    if (this.portraitSprite != null) {
                        this.portraitActor = null;
                        this.portraitSprite = null;
                    }
                } else {
                    openDialog(this.levelTexts[this.levelTextIndex], this.levelTextPortraits[pilot][this.currentStage - 1][this.levelTextIndex], true);
                }
            } else if (this.portraitType == pilot) {
                this.panelVisible = false;
                this.suspended = false;
                this.facing = 'u';
                if (this.portraits[1] != null) {
                    this.portraits[1] = null;
                }
                if (this.portraitSprite != null) {
                    this.portraitActor = null;
                    this.portraitSprite = null;
                }
            } else {
                openDialog(this.pilotReplies[0], pilot, false);
            }
        }
    }

    private void drawPanel(Graphics g) {
        if (this.panelVisible) {
            int panelX = this.originX + ((this.width - this.panelWidth) >> 1);
            int panelY = this.originY + 17 + (this.panelMaxHeight - (this.panelHeight >> 1)) - (this.panelMaxHeight >> 1);
            int panelH = this.panelHeight + 14;
            drawGradientBox(g, panelX, panelY, this.panelWidth, panelH, 255, 255, 255, 0, 0, -16);
            g.setColor(0);
            g.drawRect(panelX, panelY, this.panelWidth, panelH);
            int iconW = this.panelWidth / 5;
            if (this.portraitType == pilot && this.portraits[0] != null) {
                g.drawImage(this.portraits[0], panelX + 4 + iconW - this.portraitWidth, panelY + (panelH >> 1) - (this.portraitHeight >> 1), 0);
            } else if (this.portraitType == 97 && this.portraitActor != null) {
                if (!this.pauseMenuOpen) {
                    this.portraitActor.advance();
                }
                this.portraitActor.draw(g, panelX + 4 + iconW - this.portraits[0].getWidth(), panelY + (panelH >> 1) - (this.portraits[0].getHeight() >> 1));
            } else {
                if (this.portraits[1] != null) {
                    g.drawImage(this.portraits[1], panelX + 4 + iconW - this.portraits[1].getWidth(), panelY + (panelH >> 1) - (this.portraits[1].getHeight() >> 1), 0);
                }
                if (this.portraitType == 99 && !this.pauseMenuOpen) {
                    if (this.renderCount % 4L == 0L) {
                        this.blinkState = !this.blinkState;
                    }
                    if (this.blinkState) {
                        levelSheet.drawRegion(g, 46, panelX + 4 + iconW - (this.portraits[1].getWidth() / 3), panelY + (panelH >> 1) - (this.portraits[1].getHeight() >> 1));
                    }
                }
            }
            if (this.panelHeight == this.panelMaxHeight) {
                g.setClip(this.clipX, panelY + 7 + ((this.panelHeight - this.panelTextHeight) >> 1) + 1, this.width, this.panelTextHeight);
                darkFont.resetLineCount();
                darkFont.drawWrappedText(g, this.panelText, panelX + 8 + iconW, panelY + 7 + ((this.panelHeight - this.panelTextHeight) >> 1) + this.panelScroll + 1, this.panelWidth - (12 + iconW));
                g.setClip(this.clipX, this.clipY, this.width, this.height);
            }
            // scroll arrows
            if (this.panelScroll != 0) {
                levelSheet.drawRegion(g, 15, this.originX + (this.width >> 1) - 7, panelY + 4);
            }
            if (darkFont.getTotalLines() >= this.panelTextHeight / darkFont.getLineHeight() && this.panelScroll != (-darkFont.getLineHeight()) * (darkFont.getTotalLines() - (this.panelTextHeight / darkFont.getLineHeight()))) {
                levelSheet.drawRegion(g, 14, this.originX + (this.width >> 1) - 7, panelY + panelH + 1 - 11);
            }
        }
    }

    

    private void resetTimer(int delay) {
        timerDone = false;
        timerStartTime = System.currentTimeMillis();
        suspendDuration = 0L;
        timerDelay = delay;
        timerStartedSuspended = pauseMenuOpen || suspended;
    }

    private void updateTimer() {
        if (timerStartedSuspended) {
            if (!timerDone && System.currentTimeMillis() - timerStartTime >= timerDelay) {
                timerDone = true;
            }
        } else if (!pauseMenuOpen && !suspended && !timerDone && System.currentTimeMillis() - timerStartTime >= timerDelay + suspendDuration) {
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
                laserActor.play("" + type);
                laserHit = false;
                break;
            case 1:
                {
                    specialShot[1] = heroX + (playerWidth << 15) - (levelSheet.getRegionWidth(29) >> 1);
                    specialShot[2] = heroY + (playerHeight << 15);
                    int angle = angleBetween(width >> 1, height / 3, (heroX >> 16) + (playerWidth >> 1) - cameraX, (heroY >> 16) - cameraY) >> 16;
                    int cos = cosFixed(angle);
                    int sin = sinFixed(angle);
                    int speed = 3;
                    int vx = -(speed * sin);
                    int vy = -(speed * cos);
                    specialShot[3] = vx;
                    specialShot[4] = vy;
                    specialShot[5] = 0;
                    specialShot[6] = 0;
                    specialShot[7] = 0;
                    missileFlashed = false;
                    break;
                }
            default:
                break;
        }
        specialAmmo--;
        if (specialAmmo == 0) {
            specialWeapon = -1;
        }
    }

    private void updateProjectiles() {
        int found = -1;
        int n = shots.length;
        while (--n >= 0) {
            int type = shots[n][0];
            if (type < 0) {
                continue;
            }
            // only bullets inside the visible area stay alive
            if ((shots[n][2] >> 16) + shotTypes[type][1] >= cameraY && shots[n][2] >> 16 <= cameraY + height
                    && shots[n][1] >> 16 <= cameraX + width && (shots[n][1] >> 16) + shotTypes[type][0] >= cameraX) {
                if (shotTypes[type][6] != 0) {
                    shots[n][4] += shotTypes[type][6];
                }
                shots[n][1] -= shots[n][3];
                shots[n][2] -= shots[n][4];
                if (scrollPaused) {
                    shots[n][2] += 131072;
                }
                int row = shots[n][2] >> 16 >> 5;
                int col = shots[n][1] >> 16 >> 5;
                if (row > mapRows - 1) {
                    continue;
                }
                if (col >= 0 && col <= mapCols - 1) {
                    if (row > 0) {
                        int tile = tileMap.tiles[0][row][col] - 1;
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
                                    damageTile(col, row, shotTypes[shots[n][0]][2]);
                                    shots[n][0] = -1;
                                    continue;
                                default:
                                    shots[n][0] = -1;
                                    continue;
                            }
                        }
                    }
                    if (shots[n][0] == 2 && tickCount % 3L == 0L) {
                        spawnParticles((shots[n][1] >> 16) + (shotTypes[2][0] >> 1), (shots[n][2] >> 16) + shotTypes[2][1], 7, 0, 0);
                    }
                    if (chainActive) {
                        for (int k = 0; k < segmentCount; k++) {
                            if (segments[k][5] != 0 && segments[k][0] >> 16 <= width + cameraX && (segments[k][0] >> 16) + (segmentRadius << 1) >= cameraX
                                    && overlaps(shots[n][1] >> 16, shots[n][2] >> 16, shotTypes[shots[n][0]][0],
                                    shotTypes[shots[n][0]][1], segments[k][0] >> 16, segments[k][1] >> 16, segmentRadius << 1, segmentRadius << 1)) {
                                damageSegment(k, shotTypes[shots[n][0]][2]);
                                removeShot(n);
                                break;
                            }
                        }
                    }
                    continue;
                }
                shots[n][0] = -1;
                continue;
            }
            shots[n][0] = -1;
        }
    }

    private void damageSegment(int index, int damage) {
        segments[index][5] -= damage;
        if (segments[index][5] <= 0) {
            segments[index][5] = 0;
            spawnEffect((byte) 1, (short) ((segments[index][0] >> 16) + segmentRadius), (short) ((segments[index][1] >> 16) + segmentRadius), (short) -4);
        }
    }

    private void damageEnemy(int index, int damage) {
        enemies[index][3] -= damage;
        if (enemies[index][3] <= 0) {
            destroyEnemy(index, true);
        }
    }

    private void spawnFloatingText(int x, int y, int value) {
        int slot = -1;
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][0] == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        floatingTexts[slot][0] = 20;
        floatingTexts[slot][1] = x;
        floatingTexts[slot][2] = y;
        floatingTextStrings[slot].setLength(0);
        if (value > 0) {
            floatingTextStrings[slot].append(value);
        } else {
            // negative values are drop types, mapped to their item name
            int index = -value;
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
            floatingTextStrings[slot].append(labels[index]);
        }
    }

    private void updateFloatingTexts() {
        int n = floatingTexts.length;
        while (--n >= 0) {
            if (floatingTexts[n][0] == 0) {
                continue;
            }
            floatingTexts[n][0]--;
            if (floatingTexts[n][0] < 0) {
                floatingTexts[n][0] = 0;
            }
            floatingTexts[n][2] -= 3;
            if (scrollPaused) {
                floatingTexts[n][2] += 2;
            }
        }
    }

    private void addPickup(byte type, short x, short y) {
        if (weaponLevel > 19 && type == 2 || lives == 5 && type == 1) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i][0] == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        pickups[slot][0] = type;
        pickups[slot][1] = x;
        pickups[slot][2] = y;
    }

    private void updateHazards() {
        if (hazardHit) {
            damagePlayer(6);
            hazardHit = false;
        }
        if (blinkOn) {
            if (tickCount - blinkTime >= 20L) {
                blinkTime = tickCount;
                blinkOn = false;
            }
        } else if (tickCount - blinkTime >= 50L) {
            blinkTime = tickCount;
            blinkOn = true;
        }
    }

    private void updatePickups() {
        int n = pickups.length;
        while (--n >= 0) {
            if (pickups[n][0] == 0) {
                continue;
            }
            // each drop has two sparkle animations placed at random spots
            if (pickupSparkles[n << 1].isFinished()) {
                pickups[n][3] = (short) (pickups[n][1] + randomInt(levelSheet.getRegionWidth(pickups[n][0])));
                pickups[n][4] = (short) (pickups[n][2] + randomInt(levelSheet.getRegionHeight(pickups[n][0])));
                pickupSparkles[n << 1].play("1");
            }
            if (pickupSparkles[(n << 1) + 1].isFinished()) {
                pickups[n][5] = (short) (pickups[n][1] + randomInt(levelSheet.getRegionWidth(pickups[n][0])));
                pickups[n][6] = (short) (pickups[n][2] + randomInt(levelSheet.getRegionHeight(pickups[n][0])));
                pickupSparkles[(n << 1) + 1].play("1");
            }
            pickupSparkles[n << 1].advance();
            pickupSparkles[(n << 1) + 1].advance();
            if (overlaps(heroX >> 16, heroY >> 16, playerWidth, playerHeight, pickups[n][1], pickups[n][2], levelSheet.getRegionWidth(pickups[n][0]),
                    levelSheet.getRegionHeight(pickups[n][0]))) {
                collectPickup(n);
            }
            if (pickups[n][2] > cameraY + height) {
                pickups[n][0] = 0;
            }
            if (scrollPaused) {
                pickups[n][2] += 2;
            }
        }
    }

    private void collectPickup(int index) {
        switch (pickups[index][0]) {
            case 1:
                if (lives < 5) {
                    lives++;
                }
                break;
            case 2:
                weaponLevel++;
                break;
            case 4:
                damagePlayer(energy - maxEnergy);
                break;
            case 9:
                {
                    addWingman();
                    break;
                }
            case 16:
                activatePowerUp((byte) 0);
                break;
            case 21:
                medals++;
                break;
            case 28:
                activatePowerUp((byte) 1);
                break;
            case 55:
                destroyAllEnemies();
                break;
            default:
                break;
        }
        spawnFloatingText(pickups[index][1], pickups[index][2], -pickups[index][0]);
        pickups[index][0] = 0;
        spawnParticles(pickups[index][1], pickups[index][2] - 2, 8, 0, 0);
    }

    private void activatePowerUp(byte type) {
        specialWeapon = type;
        specialAmmo = (byte) attackParams[specialWeapon][4];
        specialBoxX = -20;
    }

    private boolean checkCollision() {
        if (playerState == 3) {
            return false;
        }
        int left = (heroX >> 16) + 12 >> 5;
        int right = (heroX >> 16) + playerWidth - 12 >> 5;
        int top = (heroY >> 16) + 12 >> 5;
        int bottom = (heroY >> 16) + playerHeight - 12 >> 5;
        if (right > mapCols - 1) {
            right = mapCols - 1;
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
            if (!justRespawned) {
                if (cornerHits[0] && cornerHits[1]) {
                    if (!hitWall) {
                        hitWall = true;
                    }
                    heroY = savedY + 131072;
                    velY = -velY;
                } else if (cornerHits[0] && cornerHits[2] || cornerHits[1] && cornerHits[3]) {
                    heroX = savedX;
                    velX = -velX;
                } else if (cornerHits[2] && cornerHits[3]) {
                    heroY = savedY;
                    velY = -velY;
                } else {
                    heroX = savedX;
                    heroY = savedY;
                    velX = -velX;
                    velY = -velY;
                    if (cornerHits[0]) {
                        if (!hitWall) {
                            hitWall = true;
                        }
                        velX += 131072;
                        velY += 262144;
                    } else if (cornerHits[1]) {
                        if (!hitWall) {
                            hitWall = true;
                        }
                        velX -= 131072;
                        velY += 262144;
                    } else if (cornerHits[2]) {
                        velX += 131072;
                        velY -= 131072;
                    } else if (cornerHits[3]) {
                        velX -= 131072;
                        velY -= 131072;
                    }
                }
            }
            damagePlayer(8);
            return true;
        }
        if (hitWall) {
            hitWall = false;
        }
        if (justRespawned) {
            justRespawned = false;
        }
        return false;
    }

    private byte tileCollision(int corner, int col, int row) {
        if (col >= 0 && col <= mapCols - 1 && row >= 0 && row <= mapRows - 1) {
            int tile = tileMap.tiles[0][row][col] - 1;
            if (tile >= 0 && tile <= 32) {
                switch (tile) {
                    case 4:
                    case 23:
                    case 30:
                    case 31:
                        // hazard tiles hurt only while armed
                        if (!hazardHit && blinkOn && overlaps(heroX >> 16, heroY >> 16, playerWidth, playerHeight, col * 32, row * 32, 32, 32)) {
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
                                    x = (heroX >> 16) + 12;
                                    y = (heroY >> 16) + 12;
                                    break;
                                case 1:
                                    x = (heroX >> 16) + playerWidth - 12;
                                    y = (heroY >> 16) + 12;
                                    break;
                                case 2:
                                    x = (heroX >> 16) + 12;
                                    y = (heroY >> 16) + playerHeight - 12;
                                    break;
                                case 3:
                                    x = (heroX >> 16) + playerWidth - 12;
                                    y = (heroY >> 16) + playerHeight - 12;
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

    private void spawnParticles(int x, int y, int type, int dx, int dy) {
        byte group = -1;
        byte count = 50;
        if (particleTypes[type][18] < count) {
            count = (byte) particleTypes[type][18];
        }
        int i = slotUsed.length;
        while (--i >= 0) {
            if (!slotUsed[i]) {
                slotUsed[i] = true;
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
                if (particleTypes[type][19] == 0) {
                    particles[group][p][3] = particleTypes[type][1] + randomInt(particleTypes[type][0] - particleTypes[type][1]);
                    particles[group][p][4] = particleTypes[type][3] + randomInt(particleTypes[type][2] - particleTypes[type][3]);
                } else {
                    if (particleTypes[type][19] == 1) {
                        angle = randomInt(359);
                    } else {
                        angle += 360 / (count + 1);
                    }
                    particles[group][p][3] = cosFixed(angle) * (particleTypes[type][1] + randomInt(particleTypes[type][0] - particleTypes[type][1]) >> 16);
                    particles[group][p][4] = sinFixed(angle) * (particleTypes[type][3] + randomInt(particleTypes[type][2] - particleTypes[type][3]) >> 16);
                }
                particles[group][p][3] += dx << 16;
                particles[group][p][4] += dy << 16;
                if (particleTypes[type][14] > 0) {
                    if (p % 2 == 0) {
                        particles[group][p][10] = particleTypes[type][14];
                    } else {
                        particles[group][p][10] = particleTypes[type][15];
                    }
                } else {
                    particles[group][p][10] = 0;
                    particles[group][p][5] = particleTypes[type][8] + randomInt(particleTypes[type][9]);
                    particles[group][p][6] = particleTypes[type][10] + randomInt(particleTypes[type][11]);
                    particles[group][p][7] = particleTypes[type][12] + randomInt(particleTypes[type][13]);
                }
                particles[group][p][8] = particleTypes[type][7] + randomInt(particleTypes[type][6] - particleTypes[type][7]);
                particles[group][p][9] = particleTypes[type][16] + randomInt(particleTypes[type][17] - particleTypes[type][16]);
            }
        }
    }

    private void updateParticles() {
        periodicTick = tickCount % 8L == 0L;
        int group = particles.length;
        while (--group >= 0) {
            if (slotUsed[group]) {
                // the group stays active while any of its particles lives
                slotUsed[group] = false;
                int p = particles[group].length;
                while (--p >= 0) {
                    if (particles[group][p][0] == 0) {
                        continue;
                    }
                    if (!slotUsed[group]) {
                        slotUsed[group] = true;
                    }
                    particles[group][p][1] += particles[group][p][3];
                    particles[group][p][2] += particles[group][p][4];
                    if (scrollPaused) {
                        particles[group][p][2] += 131072;
                    }
                    particles[group][p][8]--;
                    if (particles[group][p][8] < 0) {
                        particles[group][p][0] = 0;
                    }
                    if (particleTypes[particles[group][p][0]][5] != 0) {
                        particles[group][p][3] = particles[group][p][3] * particleTypes[particles[group][p][0]][4]
                                / particleTypes[particles[group][p][0]][5];
                        particles[group][p][4] = particles[group][p][4] * particleTypes[particles[group][p][0]][4]
                                / particleTypes[particles[group][p][0]][5];
                    }
                    if (periodicTick) {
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
        if (progress < progressMax && progress > 0) {
            graphics.setColor(36, 140, 252);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            if (portraits[0] != null) {
                graphics.drawImage(portraits[0], originX + (width >> 1), originY + height / 3, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (layoutMode == 0 && footerImage != null) {
                graphics.drawImage(footerImage, originX + (width >> 1), originY + height - height / 3, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawLoading(graphics, progress * 100 / progressMax);
        } else if (phase == 3) {
            drawEnding(graphics);
        } else if (!gameOver) {
            if (curtainClosing || curtainOpening) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                if ((curtainClosing || curtainOpening) && curtainHeight >= height) {
                    return;
                }
                graphics.setClip(clipX, clipY + (curtainHeight >> 1), width, height - curtainHeight);
            } else {
                graphics.setClip(clipX, clipY, width, height);
            }
            drawGround(graphics);
            drawTileMap(graphics);
            drawSegments(graphics);
            drawUnits(graphics);
            drawBeams(graphics);
            drawWingmen(graphics);
            drawProjectiles(graphics);
            drawAttack(graphics);
            drawPickups(graphics);
            drawParticles(graphics);
            drawPlayer(graphics);
            drawShield(graphics);
            drawMovers(graphics);
            drawEffects(graphics);
            drawTexts(graphics);
            if (phase == 2) {
                int gateWidth = tilesetImage.getWidth();
                drawClipped(graphics, tilesetImage, 0, 0, gateWidth, 33, originX + (width >> 1) - (gateWidth >> 1), originY + gateY, 0);
            }
            if (!(curtainClosing || curtainOpening)) {
                drawScoreBar(graphics);
            }
            if (resultsShown && phase == 2) {
                drawLevelStats(graphics);
            }
            if (panelVisible) {
                drawPanel(graphics);
            }
            if (pauseMenuOpen && !helpOpen) {
                drawMenuList(graphics);
            } else if (helpOpen) {
                drawHelpPanel(graphics);
            }
        } else {
            drawBackdrop(graphics);
        }
    }

    private void drawDigits(Graphics graphics) {
        int x = 3;
        int y = 3;
        int count = 0;
        textBuffer.setLength(0);
        textBuffer.append(score);
        graphics.drawImage(scoreBoxImage, 0, 0, 0);
        for (int i = 0; i < textBuffer.length(); i++) {
            // digit glyphs start at frame 35
            int frame = textBuffer.charAt(i) - 48 + 35;
            levelSheet.drawRegion(graphics, frame, x, y);
            x += levelSheet.getRegionWidth(frame) - 1;
        }
        bulletCount = x;
    }

	private void drawScoreBar(Graphics g) {
		levelSheet.drawRegion(g, 0, originX, originY + 1);
		if (drawnScore != score) {
			textBuffer.setLength(0);
			textBuffer.append((int) score);
			drawnScore = score;
			drawDigits(backGraphics);
			bulletCount = backBuffer.getWidth();
		}
		g.drawImage(backBuffer, originX + 2 + levelSheet.getRegionWidth(0), originY, 0);
		if (specialWeapon >= 0 && specialBoxX < 12) {
			specialBoxX += 2;
			if (specialBoxX > 12) {
				specialBoxX = 12;
			}
		} else if (specialWeapon < 0 && specialBoxX > -20) {
			specialBoxX -= 2;
			if (specialBoxX < -20) {
				specialBoxX = -20;
			}
		}
		if (specialBoxX > -20) {
			g.setColor(0x8888);
			g.fillRect(originX + specialBoxX, barY - 20 - 2, 20, 20);
			g.setColor(0);
			g.drawRect(originX + specialBoxX, barY - 20 - 2, 20, 20);
			if (specialWeapon >= 0) {
				levelSheet.drawRegion(g, attackParams[specialWeapon][3], originX + specialBoxX + 10
				- (levelSheet.getRegionWidth(attackParams[specialWeapon][3]) >> 1),
				barY - 10 - 2 - (levelSheet.getRegionHeight(attackParams[specialWeapon][3]) >> 1));
			}
		}

		int iconY = barY - energyIconHeight + 1;
		if (energy == maxEnergy) {
			levelSheet.drawRegion(g, 23, originX + 2, iconY - energyBarHeight);
		} else {

			levelSheet.drawRegion(g, 24, originX + 2, iconY - energyBarHeight);
			g.setClip(originX, iconY - energyBarFill, width, energyBarFill);
			levelSheet.drawRegion(g, 23, originX + 2, iconY - energyBarHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(originX + 3, iconY - energyBarFill, 5, 1);
			g.setClip(clipX, clipY, width, height);
		}

		if (blinkVisible) {
			levelSheet.drawRegion(g, 26, originX + 1, barY - energyIconHeight);
		} else {
			levelSheet.drawRegion(g, 25, originX, barY - energyIconHeight);
		}

		int y = originY + 1;
		int x = viewRight;
		int i = lives;
		while (--i >= 0) {
			x -= 2 + lifeIconWidth;
			if (i == blinkPhase) {
				levelSheet.drawRegion(g, 11, x, y);
			} else {
				levelSheet.drawRegion(g, 10, x, y);
			}
		}

		if (renderCount % 3 == 0) {
			blinkPhase++;
			if (blinkPhase > 30) {
				blinkPhase = 0;
			}
		}

		int btnY = originY + height;
		if (pauseMenuOpen) {
			if (!helpOpen) {
				g.drawImage(buttonImages[1], originX, btnY, Graphics.BOTTOM | Graphics.LEFT);
			}
			g.drawImage(buttonImages[2], originX + width, btnY, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			if (panelVisible) {
				g.setColor(243, 126, 1);
				g.fillRect(originX, originY + height - buttonImages[1].getHeight(), font.getStringWidth(barLabels[13]) + 4,
				buttonImages[1].getHeight());
				g.setColor(255, 85, 0);
				g.drawRect(originX, originY + height - buttonImages[1].getHeight(), font.getStringWidth(barLabels[13]) + 3,
				buttonImages[1].getHeight() - 1);
				drawText(g, barLabels[13], originX + 2, originY + height - buttonImages[1].getHeight() + 2, 0, font, darkFont, true);
			}
			g.drawImage(buttonImages[0], originX + width, btnY, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void drawGround(Graphics g) {
		int baseY = scrollTileY - tileHeight;
		int startX = scrollTileX - tileWidth;

		// fills the screen column by column
		while (true) {
			if (baseY < height) {
				g.drawImage(tileImage, originX + startX, originY + baseY, 0);
				baseY += tileHeight;
				continue;
			}
			baseY = scrollTileY - tileHeight;
			startX += tileWidth;
			if (startX >= width) {
				if (phase == 2) {
					int ix = tilesetImage.getWidth();
					drawClipped(g, tilesetImage, 0, 33, ix, tilesetImage.getHeight() - 33, originX + (width >> 1) - (ix >> 1),
					originY + gateY + 33, 0);
				}
				return;
			}
		}
	}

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
						bgId = 4;

						int bx = (bgId % 8) << 5;
						int by = (bgId / 8) << 5;
						drawClipped(g, tilesetImage, bx, by, 32, 32, originX + (gx << 5) - cameraOffsetX,
						originY + (gy << 5) - cameraOffsetY, 0);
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
				drawClipped(g, tilesetImage, srcX, srcY, 32, 32, originX + (gx << 5) - cameraOffsetX,
				originY + (gy << 5) - cameraOffsetY, 0);
			}
		}

	}

	private void drawUnitHealth(Graphics g, int i) {
		int fillWidth = enemies[i][3] * 30 / unitStats[enemies[i][0]][0];
		int offsetY = 0;
		int baseY = originY + (enemies[i][2] >> 16) + (unitStats[enemies[i][0]][2] >> 1) - cameraY;
		int baseX;

		if (enemies[i][0] == 3 || enemies[i][0] == 12) {
			baseX = originX + (enemies[i][1] >> 16) + 20 - 15 - cameraX;
		} else {
			baseX = originX + (enemies[i][1] >> 16) + (unitStats[enemies[i][0]][1] >> 1) - 15 - cameraX;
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
				&& (enemies[i][1] >> 16) - unitStats[enemies[i][0]][1] - cameraX <= width
				: (enemies[i][1] >> 16) - cameraX + unitStats[enemies[i][0]][1] >= 0
				&& (enemies[i][1] >> 16) - cameraX <= width) {

					if (!suspended)
						spriteViews[i].advance();
					spriteViews[i].draw(g, originX + (enemies[i][1] >> 16) - cameraX, originY + (enemies[i][2] >> 16) - cameraY);
					if (scrollPaused && unitStats[enemies[i][0]][0] > 200 && enemies[i][0] != 10) {
						drawUnitHealth(g, i);
					}
					if (enemies[i][0] == 7)
						g.drawImage(shieldImage,
						originX + (enemies[i][1] >> 16) - cameraX + (unitStats[7][1] >> 1),
						originY + (enemies[i][2] >> 16) - cameraY + (unitStats[7][2] >> 1), Graphics.HCENTER | Graphics.VCENTER);
				}
			}

		}
	}

	private void drawEffects(Graphics g) {
		for (int i = 0; i < effectSlots.length; i++) {
			if (effectSlots[i][0] != 0) {
				if (!suspended)
					effectSprites[i].advance();
				effectSprites[i].draw(g, originX + effectSlots[i][1] - cameraX, originY + effectSlots[i][2] - cameraY);
			}
		}
	}

	private void drawPlayer(Graphics g) {
		int playerX = heroX >> 16;
		int playerY = heroY >> 16;
		playerActor.draw(g, originX + playerX - cameraX, originY + playerY - cameraY);
	}

	private void raiseShield() {
		shieldStrength = 6;
	}

	private void weakenShield() {
		if (--shieldStrength <= 0) {
			shieldStrength = 0;
		}
	}

	private void clearHook() {
	}

	private void drawShield(Graphics g) {
		if (shieldStrength > 0) {
			int pcx = originX + (heroX >> 16) - cameraX + (playerWidth >> 1);
			int pcy = originY + (heroY >> 16) - cameraY + (playerHeight >> 1);
			if (renderCount % (7 - shieldStrength) == 0) {
				g.drawImage(shieldImage, pcx, pcy, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private void drawPickups(Graphics g) {
		int i = pickups.length;
		while (--i >= 0) {
			if (pickups[i][0] == 0)
				continue;

			levelSheet.drawRegion(g, pickups[i][0], originX + pickups[i][1] - cameraX,
			originY + pickups[i][2] - cameraY);

			pickupSparkles[i << 1].draw(g, originX + pickups[i][3] - cameraX,
			originY + pickups[i][4] - cameraY);

			pickupSparkles[(i << 1) + 1].draw(g, originX + pickups[i][5] - cameraX,
			originY + pickups[i][6] - cameraY);
		}
	}

	private void drawTexts(Graphics g) {
		for (int i = floatingTexts.length; --i >= 0;) {
			if (floatingTexts[i][0] == 0) {
				continue;
			}
			font.drawString(g, floatingTextStrings[i], originX + floatingTexts[i][1] - cameraX,
			originY + floatingTexts[i][2] - cameraY, Graphics.HCENTER);
		}
	}

	private void drawAttack(Graphics g) {
		switch (specialShot[0]) {
		case 0:
			laserActor.draw(g, originX + (heroX >> 16) + (playerWidth >> 1) - cameraX,
			originY + (heroY >> 16) - cameraY);
			break;
		case 1:
			switch (specialShot[5]) {
			case 0:
				levelSheet.drawRegion(g, 29, originX + (specialShot[1] >> 16) - cameraX,
				originY + (specialShot[2] >> 16) - cameraY);
				break;
			case 1:
				if (!missileFlashed) {
					missileFlashed = true;
					g.setColor(0xFFFFFF);
					g.fillRect(clipX, clipY, width, height);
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

	private void drawProjectiles(Graphics g) {
		int i = shots.length;
		while (--i >= 0) {
			if (shots[i][0] < 0)
				continue;
			levelSheet.drawRegion(g, shotTypes[shots[i][0]][4], originX + (shots[i][1] >> 16) - cameraX,
			originY + (shots[i][2] >> 16) - cameraY);
		}
	}

	private void drawMovers(Graphics g) {
		for (int i = 0; i < movers.length; i++) {
			if (movers[i][0] < 0 || movers[i][1] > 0 || movers[i][7] < 8 && enemies[movers[i][2]][0] == 5)
				continue;
			levelSheet.drawRegion(g, enemyShotTypes[movers[i][0]][0], originX + (movers[i][3] >> 16) - cameraX,
			originY + (movers[i][4] >> 16) - cameraY);
		}
	}

	private void drawParticles(Graphics g) {
		for (int j = particles.length; --j >= 0;) {
			for (int i = particles[j].length; --i >= 0;) {
				if (particles[j][i][0] == 0)
					continue;
				int region = particles[j][i][10];
				if (region != 0) {
					levelSheet.drawRegion(g, region, originX + (particles[j][i][1] >> 16) - cameraX,
					originY + (particles[j][i][2] >> 16) - cameraY);
				} else {
					g.setColor(particles[j][i][5], particles[j][i][6], particles[j][i][7]);
					g.fillArc(originX + (particles[j][i][1] >> 16) - cameraX, originY + (particles[j][i][2] >> 16) - cameraY,
					particles[j][i][9], particles[j][i][9], 0, 360);
					if (particleTypes[particles[j][i][0]][20] >= 0) {
						g.setColor(particleTypes[particles[j][i][0]][20]);
						g.drawArc(originX + (particles[j][i][1] >> 16) - cameraX,
						originY + (particles[j][i][2] >> 16) - cameraY, particles[j][i][9], particles[j][i][9], 0, 360);
					}
				}

			}
		}
	}

	private void drawMenuList(Graphics g) {
		int lineHeight = darkFont.getLineHeight();
		int headerHeight = lineHeight;
		int visibleCount = pauseMenuTexts.length;
		int contentHeight = visibleCount * (lineHeight + 2);
		int margin = 3;
		int totalHeight = contentHeight + margin * 3;
		int panelWidth = (width >> 1);
		int panelX = originX + ((width - panelWidth) >> 1);
		int panelY = originY + ((height - totalHeight) >> 1);

		// panel
		{
			drawGradientBox(g, panelX, panelY + margin + headerHeight, panelWidth, totalHeight - margin - headerHeight,
			13, 139, 242, 4, 4, 4);
			drawGradientBox(g, panelX, panelY, panelWidth, margin + headerHeight, 255, 204, 26, -10, -10,
			-10);
			g.setColor(0x000000);
			g.drawRect(panelX, panelY, panelWidth, totalHeight);
			g.drawRect(panelX, panelY, panelWidth, margin + headerHeight);
			g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, margin + headerHeight - 2);
			darkFont.drawString(g, pauseMenuTexts[0], panelX + (panelWidth >> 1), panelY + margin, Graphics.TOP | Graphics.HCENTER);
		}
		int currentY = panelY + (margin * 3 + headerHeight);
		for (int i = 1; i < visibleCount; i++) {
			if ((i - 1) == menuSelection) {
				g.setColor(0x88C1FD);
				g.fillRect(panelX + (margin << 1), currentY, panelWidth - (margin << 2), lineHeight);
			}
			textBuffer.setLength(0);
			textBuffer.append(pauseMenuTexts[i]);
			if (i == 2) {
				if (musicPlayer.getMode() == 0) {
					textBuffer.append(new StringBuffer().append(": ")
					.append(barLabels[5]).toString());
				} else {
					textBuffer.append(new StringBuffer().append(": ")
					.append(barLabels[4]).toString());
				}
			}

			darkFont.drawString(g, textBuffer, panelX + (panelWidth >> 1), currentY, Graphics.TOP | Graphics.HCENTER);
			currentY += (lineHeight + 2);
		}
	}

	private void handlePauseMenu() {
		if (isKeyDown(GameCanvas.DOWN_PRESSED)) {
			menuSelection = (byte) ((menuSelection + (pauseMenuTexts.length - 1) + 1) % (pauseMenuTexts.length - 1));
		} else if (isKeyDown(GameCanvas.UP_PRESSED)) {
			menuSelection = (byte) ((menuSelection + (pauseMenuTexts.length - 1) - 1) % (pauseMenuTexts.length - 1));
		} else if (isKeyDown(131072)) {
			pauseMenuOpen = false;
			if (!panelVisible)
				closePauseMenu();
		} else if (isKeyDown(GameCanvas.FIRE_PRESSED) || isKeyDown(65536)) {
			switch (menuSelection) {
			case 0:
				pauseMenuOpen = false;
				if (!panelVisible)
					closePauseMenu();
				break;
			case 1:
				if (musicPlayer.getMode() == 0) {
					setMusic(true);
				} else {
					setMusic(false);
				}
				break;
			case 2:
				helpOpen = true;
				break;
			case 3:
				exitToMenu(false);
				break;
			default:
				break;
			}
		}
	}

	private void handleScrollKeys() {
		if (isKeyHeld(GameCanvas.UP_PRESSED)) {
			menuScroll += darkFont.getLineHeight();
			if (menuScroll > 0) {
				menuScroll = 0;
			}
		} else if (isKeyHeld(GameCanvas.DOWN_PRESSED)) {
			menuScroll -= darkFont.getLineHeight();
			if (menuScroll < -darkFont.getLineHeight() * (darkFont.getTotalLines() - 5)) {
				menuScroll = -darkFont.getLineHeight() * (darkFont.getTotalLines() - 5);
			}
		}
		if (isKeyDown(131072)) {
			helpOpen = false;
		}
	}

	private void drawHelpPanel(Graphics g) {
		int lineHeight = darkFont.getLineHeight();
		int headerHeight = lineHeight;

		int margin = 3;
		int totalHeight = (height >> 1) + (width >> 8);
		int panelWidth = (width >> 1) + (width >> 3);
		int panelX = originX + ((width - panelWidth) >> 1);
		int panelY = originY + ((height - totalHeight) >> 1);

		// panel
		{
			drawGradientBox(g, panelX, panelY + margin + headerHeight, panelWidth, totalHeight - margin - headerHeight,
			116, 173, 233, 4, 4, 4);
			drawGradientBox(g, panelX, panelY, panelWidth, margin + headerHeight, 255, 204, 26, -10, -10,
			-10);

			g.setColor(0x000000);
			g.drawRect(panelX, panelY, panelWidth, totalHeight);
			g.drawRect(panelX, panelY, panelWidth, margin + headerHeight);
			g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, margin + headerHeight - 2);
			darkFont.drawString(g, pauseMenuTexts[3], panelX + (panelWidth >> 1), panelY + margin, Graphics.TOP | Graphics.HCENTER);
		}
		if (menuScroll != 0) {

			levelSheet.drawRegion(g, 15, originX + (width >> 1) - 7, panelY + margin + headerHeight + 3);
		}
		if (menuScroll != -darkFont.getLineHeight() * (darkFont.getTotalLines() - 5)) {

			levelSheet.drawRegion(g, 14, originX + (width >> 1) - 7, panelY + totalHeight - margin - 8 + 1);
		}

		int contentY = panelY + ((margin << 1) + (headerHeight >> 1) + 14);
		int contentX = panelX + margin;
		int contentWidth = panelWidth - (margin << 1);
		int contentHeight = totalHeight - (margin * 3 + headerHeight + 14);
		int remainder = contentHeight % (lineHeight);
		int adjustedY = contentY + (remainder >> 1);
		int adjustedHeight = contentHeight - (remainder);
		darkFont.resetLineCount();

		g.setClip(contentX, adjustedY, contentWidth, adjustedHeight);
		darkFont.drawWrappedText(g, howToPlayText, contentX, adjustedY + menuScroll, contentWidth);
		g.setClip(clipX, clipY, width, height);
	}

	private void showGameEnd(boolean won) {
		suspended = true;
		suspendStartTime = System.currentTimeMillis();
		resetTimer(5000);
		gameOver = true;
		this.gameWon = won;
		release();

		try {
			if (!won) {
				tileImage = Image.createImage("/go.png");
			} else {
				tileImage = Image.createImage("/end.png");
			}
		} catch (Exception e) {
		}
	}

	private void recordBest() {
		byte level = pilot;
		int progress = phase == 2 ? 100 : (100 - cameraY * 100 / levelHeight);

		if (progress > bestResults[pilot][currentStage - 1][0]) {
			bestResults[pilot][currentStage - 1][0] = progress;
		}
		if ((int) levelScore > bestResults[pilot][currentStage - 1][1]) {
			bestResults[pilot][currentStage - 1][1] = (int) levelScore;
		}

		if (medals > bestResults[pilot][currentStage - 1][2])
			bestResults[pilot][currentStage - 1][2] = medals;

		if (weaponLevel > bestResults[pilot][currentStage - 1][3])
			bestResults[pilot][currentStage - 1][3] = weaponLevel;

		saveData();
	}

	private void drawBackdrop(Graphics g) {
		g.setClip(originX, originY, width, height);
		g.setColor(0x248CFC);
		g.fillRect(originX, originY, width, height);
		g.drawImage(tileImage, originX, originY, 0);
	}

	private void spawnChain(int headIndex, int region, int count, int offset, boolean followed) {
		chainHead = (byte) headIndex;
		segmentRegion = (byte) region;

		if (count > segments.length) {
			segmentCount = (byte) segments.length;
		} else {
			segmentCount = (byte) count;
		}

		segmentRadius = (byte) ((aiSprite.sheet.getRegionWidth(segmentRegion) >> 1) - offset);

		chainActive = true;

		chainAttached = followed;

		for (int i = 0; i < segmentCount; i++) {
			segments[i][0] = enemies[chainHead][1];
			segments[i][1] = enemies[chainHead][2];
			segments[i][5] = unitStats[enemies[chainHead][0]][0] / (segmentCount >> 2);
		}
	}

    // =========================================================================
    // Bullet-chain system
    // =========================================================================

    private void updateSegments() {
        if (!chainActive) return;

        boolean anyActive = false;
        for (int i = 0; i < segmentCount; i++) {
            if (segments[i][5] == 0) continue;
            anyActive = true;

            if (!chainAttached) segments[i][1] -= 0x40000;
            if (scrollPaused) segments[i][1] += 0x20000;

            int targetX, targetY;
            int first = 0;
            while (segments[first][5] == 0 && first < segments.length - 1) first++;

            if (i == first) {
                // The first active segment follows the head enemy, on the side opposite its heading
                int atan = angleOf(enemies[chainHead][6], enemies[chainHead][7]);
                int atan_i = atan >> 16;
                atan_i += 180;
                if (atan_i > 360) atan_i %= 360;
                targetX = enemies[chainHead][1]
                        + (unitStats[enemies[chainHead][0]][1] << 15)
                        + sinFixed(atan_i) * segmentRadius
                        - (segmentRadius << 16);
                targetY = enemies[chainHead][2]
                        + (unitStats[enemies[chainHead][0]][2] << 15)
                        + cosFixed(atan_i) * segmentRadius
                        - (segmentRadius << 16);
            } else {
                int pi = 1;
                while (i - pi > 0 && segments[i - pi][5] == 0) pi++;
                targetX = segments[i - pi][2];
                targetY = segments[i - pi][3];
            }

            int angle = angleBetween(segments[i][0] >> 16, segments[i][1] >> 16,
                                     targetX >> 16, targetY >> 16) >> 16;

            int dx = (targetX - segments[i][0]) >> 16;
            int dy = (targetY - segments[i][1]) >> 16;
            int dist = sqrtInt(dx * dx + dy * dy);
            segments[i][0] += sinFixed(angle) * (dist - segmentRadius);
            segments[i][1] += cosFixed(angle) * (dist - segmentRadius);

            angle += 180;
            if (angle > 360) angle %= 360;
            segments[i][2] = segments[i][0] + sinFixed(angle) * segmentRadius;
            segments[i][3] = segments[i][1] + cosFixed(angle) * segmentRadius;

            if (overlaps(heroX >> 16, heroY >> 16, playerWidth, playerHeight,
                         segments[i][0] >> 16, segments[i][1] >> 16,
                         segmentRadius << 1, segmentRadius << 1)) {
                damagePlayer(2);
            }
        }
        if (!anyActive) chainActive = false;
    }

    private void drawSegments(Graphics g) {
        if (!chainActive) return;
        SpriteSheet spriteSheet = aiSprite.sheet;
        for (int i = segmentCount; --i >= 0; ) {
            if (segments[i][5] == 0) continue;
            spriteSheet.drawRegion(g, segmentRegion,
                originX + (segments[i][0] >> 16) - cameraX,
                originY + (segments[i][1] >> 16) - cameraY);
        }
    }

    // =========================================================================
    // Geometry helpers (line–line intersection via cross products)
    // =========================================================================

    // Intersects segment (ax,ay)-(bx,by) with (cx,cy)-(dx,dy); the hit point goes to hitX/hitY.
    private boolean segmentHitsLine(int ax, int ay, int bx, int by,
                                    int cx, int cy, int dx, int dy) {
        int cross1 = ratioFixed(mulFixed(dx - cx, ay - cy) - mulFixed(dy - cy, ax - cx),
                             mulFixed(dy - cy, bx - ax) - mulFixed(dx - cx, by - ay));
        int cross2 = ratioFixed(mulFixed(bx - ax, ay - cy) - mulFixed(by - ay, ax - cx),
                             mulFixed(dy - cy, bx - ax) - mulFixed(dx - cx, by - ay));
        if (cross1 < 0 || cross1 > 0x10000 || cross2 < 0 || cross2 > 0x10000) return false;
        hitX = ax + mulFixed(cross1, bx - ax);
        hitY = ay + mulFixed(cross1, by - ay);
        return true;
    }

    private boolean segmentHitsBox(int ax, int ay, int bx, int by,
                                   int boxX, int boxY, int boxW, int boxH) {
        return  segmentHitsLine(ax, ay, bx, by, boxX, boxY, boxX + boxW, boxY)    ||
                segmentHitsLine(ax, ay, bx, by, boxX, boxY, boxX, boxY + boxH)    ||
                segmentHitsLine(ax, ay, bx, by, boxX + boxW, boxY, boxX + boxW, boxY + boxH) ||
                segmentHitsLine(ax, ay, bx, by, boxX, boxY + boxH, boxX + boxW, boxY + boxH);
    }

    // =========================================================================
    // Resource loading / unloading
    // =========================================================================

    private void startEnding() {
        release();
        gameOver = true;
        curtainClosing      = false;
        phase       = 3;
        try {
            levelSheet = new SpriteSheet("/all_p.csp", true);
            aiSprite     = new SpriteAnimation("/ai_1.csa2", true);
            spriteViews[0]     = new AnimationPlayer(aiSprite);
            tileImage       = Image.createImage("/b2.png");
        } catch (Exception e) {}
        scrollPaused = true;
        spriteViews[0].loop("70");
        menuScroll = height;
        if (textBuffer == null) textBuffer = new StringBuffer();
        textBuffer = loadText("/a", 2);
    }

    private void updateEnding() {
        scrollTileY += 2;
        if (scrollTileY >= tileHeight) scrollTileY = 0;
        if (isKeyHeld(GameCanvas.FIRE_PRESSED) || isKeyHeld(65536) || isKeyHeld(131072)) {
            exitToMenu(true);
        }
        menuScroll--;
    }

    private void drawEnding(Graphics g) {
        drawGround(g);
        spriteViews[0].advance();
        spriteViews[0].draw(g, originX + (width >> 1) - (unitStats[7][1] >> 1), originY + (height >> 2));
        int textHeight = originY + height - height / 5;
        levelSheet.drawRegion(g, 1, originX + 5,               textHeight - 20);
        levelSheet.drawRegion(g, 3, originX + (width >> 1) - levelSheet.getRegionWidth(3),   textHeight + 10);
        levelSheet.drawRegion(g, 0, originX + (width >> 1) - (levelSheet.getRegionWidth(0) >> 1), textHeight - levelSheet.getRegionHeight(0) - 10);
        levelSheet.drawRegion(g, 2, originX + width - 5 - levelSheet.getRegionWidth(2), textHeight);
        g.setClip(originX + 20, originY + 20, width - 40, height - 40);
        font.drawWrappedSimple(g, textBuffer, originX + (width >> 1), originY + menuScroll,
                width - 40, 2, true, true);
        g.setClip(originX, originY, width, height);
    }

    public void releaseRefs() {
        tileMap = null;
        tilesetImage = null;
        tileImage = null;
        levelTexts = null;
        freeMemory();
    }

    public void release() {
        if (playerSprite       != null) { playerSprite.release();       playerSprite       = null; }
        if (laserSprite      != null) { laserSprite.release();      laserSprite      = null; }
        if (effectSprite      != null) { effectSprite.release();      effectSprite      = null; }
        if (aiSprite       != null) { aiSprite.release();       aiSprite       = null; }
        if (levelSheet         != null) { levelSheet.release();         levelSheet         = null; }
        shieldImage         = null;
        int i = portraits.length;
        while (--i >= 0) portraits[i]  = null;
        playerActor       = null;
        laserActor = null;
        tileMap               = null;
        tilesetImage               = null;
        tileImage                  = null;
        footerImage                = null;
        for (i = 0; i < spriteViews.length; i++) spriteViews[i] = null;
        for (i = 0; i < effectSprites.length; i++) effectSprites[i] = null;
        levelTexts        = null;
        pauseMenuTexts        = null;
        freeMemory();
    }

    // =========================================================================
    // Lifecycle (pause menu open / close, pause / resume)
    // =========================================================================

    public void openPauseMenu() {
        musicPlayer.stopAll(true);
        suspended = true;
        pauseMenuOpen    = true;
        suspendStartTime    = System.currentTimeMillis();
    }

    public void closePauseMenu() {
        musicPlayer.playTrack(1, -1);
        suspended = false;
        pauseMenuOpen = false;
        suspendDuration = System.currentTimeMillis() - suspendStartTime;
    }

    public void pause() {
        openPauseMenu();
    }

    public void resume() {
        suspendDuration = System.currentTimeMillis() - suspendStartTime;
    }

    // =========================================================================
    // Constructor
    // =========================================================================

    public GameScreen(byte level, byte weaponLevel, boolean continueSaved) {
        lateralStep    = verticalStep;
        this.currentStage = level;
        this.weaponLevel = weaponLevel;
        this.continueSaved  = continueSaved;
    }

    // =========================================================================
    // Persistent state save / restore
    // =========================================================================

    private void saveState() {
        hasSavedGame  = true;
        savedStage = currentStage;
        savedPilot = pilot;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        savedLevelTextIndex = levelTextIndex;
        savedDialogLinesShown = dialogLinesShown;
        savedDialogIndex = dialogIndex;
        savedPhase = phase;
        savedPlayerState = playerState;
        savedHeroX = heroX;
        if (phase == 2) {
            savedHeroY = cameraY + (height >> 1) + playerHeight << 16;
        } else {
            savedHeroY = heroY;
        }
        savedLives = lives;
        savedLevelScore = levelScore;
        savedScore = score;
        savedEnergy = energy;
        savedWeaponLevel = weaponLevel;
        savedSpecialWeapon = specialWeapon;
        savedSpecialAmmo = specialAmmo;
        savedShieldStrength = shieldStrength;
        savedScrollPaused = scrollPaused;
        savedAiKind = aiKind;
        savedCameraFollows = cameraFollows;
        savedAutoPilot = autoPilot;
        savedAutoTargetX = autoTargetX;
        savedAutoTargetY = autoTargetY;
        for (int i = 0; i < breakableTiles.length; i++)
            for (int j = 0; j < breakableTiles[i].length; j++)
                savedBreakableTiles[i][j] = breakableTiles[i][j];
        for (int i = 0; i < enemies.length; i++)
            for (int j = 0; j < enemies[i].length; j++)
                savedEnemies[i][j] = enemies[i][j];
        for (int i = 0; i < pickups.length; i++)
            for (int j = 0; j < pickups[i].length; j++)
                savedPickups[i][j] = pickups[i][j];
        for (int i = 0; i < wingmen.length; i++)
            savedWingmen[i] = (byte)wingmen[i][0];
        for (int i = 0; i < savedSegments.length; i++)
            for (int j = 0; j < savedSegments[i].length; j++)
                savedSegments[i][j] = segments[i][j];
        savedChainHead    = chainHead;
        savedSegmentCount      = segmentCount;
        savedSegmentRegion      = segmentRegion;
        savedSegmentRadius    = segmentRadius;
        savedChainActive  = chainActive;
        savedChainAttached     = chainAttached;
        savedMedals      = medals;
        savedKills = kills;
        savedRammed     = rammed;
        savedEnemiesSpawned      = enemiesSpawned;
        savedBackdropIndex    = backdropIndex;
        saveSeenEnemies();
    }

    private void restoreState() {
        restoreSeenEnemies();
        if (hasSavedGame) {
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            levelTextIndex = savedLevelTextIndex;
            dialogLinesShown = savedDialogLinesShown;
            dialogIndex = savedDialogIndex;
            phase = savedPhase;
            playerState = savedPlayerState;
            heroX = savedHeroX;
            heroY = savedHeroY;
            lives = savedLives;
            levelScore = savedLevelScore;
            score = savedScore;
            energy = savedEnergy;
            weaponLevel = savedWeaponLevel;
            specialWeapon = savedSpecialWeapon;
            specialAmmo = savedSpecialAmmo;
            shieldStrength = savedShieldStrength;
            scrollPaused = savedScrollPaused;
            aiKind = savedAiKind;
            cameraFollows = savedCameraFollows;
            autoPilot = savedAutoPilot;
            autoTargetX = savedAutoTargetX;
            autoTargetY = savedAutoTargetY;
            for (int i = 0; i < breakableTiles.length; i++) {
                for (int j = 0; j < breakableTiles[i].length; j++)
                    breakableTiles[i][j] = savedBreakableTiles[i][j];
                // Put back the map tile changed at this position
                if (breakableTiles[i][0] == 0 && (breakableTiles[i][1] != 0 || breakableTiles[i][2] != 0)) {
                    short col = breakableTiles[i][1];
                    short row = breakableTiles[i][2];
                    switch (tileMap.tiles[0][row][col] - 1) {
                        case 5:
                            tileMap.tiles[0][row][col] = 0;
                            break;
                        case 6:
                            tileMap.tiles[0][row][col] = 16;
                            break;
                        case 13:
                            tileMap.tiles[0][row][col] = 15;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (scrollPaused) {
                lastMapRow = cameraY / 32;
            }
            for (int i = 0; i < savedEnemies.length; i++) {
                if (savedEnemies[i][3] > 0) {
                    if (savedEnemies[i][14] < 0) {
                        loadAiSprites((byte) unitStats[savedEnemies[i][0]][9]);
                    }
                    spriteViews[i].loop(savedEnemies[i][0] + "" + savedEnemies[i][13]);
                    for (int j = 0; j < savedEnemies[i].length; j++)
                        enemies[i][j] = savedEnemies[i][j];
                }
            }
            for (int i = 0; i < pickups.length; i++)
                for (int j = 0; j < pickups[i].length; j++)
                    pickups[i][j] = savedPickups[i][j];
            for (int i = 0; i < savedWingmen.length; i++) {
                if (savedWingmen[i] > 0) {
                    byte slot = addWingman();
                    wingmen[slot][0] = savedWingmen[i];
                }
            }
            for (int i = 0; i < segments.length; i++)
                for (int j = 0; j < segments[i].length; j++)
                    segments[i][j] = savedSegments[i][j];
            chainHead = savedChainHead;
            segmentCount = savedSegmentCount;
            segmentRegion = savedSegmentRegion;
            segmentRadius = savedSegmentRadius;
            chainActive = savedChainActive;
            chainAttached = savedChainAttached;
            medals = savedMedals;
            kills = savedKills;
            rammed = savedRammed;
            enemiesSpawned = savedEnemiesSpawned;
            backdropIndex = savedBackdropIndex;
            playerActor.play("" + facing + playerState);
            setPhase(phase);
        }
    }

    // Keeps what the slots above do not: the enemy types already introduced (seenEnemyTypes),
    // so that their dialogs are not shown again in the continued game.
    private void saveSeenEnemies() {
        savedSeenEnemyTypes = new byte[seenEnemyTypes.length];
        for (int i = 0; i < seenEnemyTypes.length; i++)
            savedSeenEnemyTypes[i] = seenEnemyTypes[i];
    }

    // Takes them back when a saved game is continued; otherwise clears them.
    private void restoreSeenEnemies() {
        for (int i = 0; i < seenEnemyTypes.length; i++)
            seenEnemyTypes[i] = (hasSavedGame && savedSeenEnemyTypes != null) ? savedSeenEnemyTypes[i] : 0;
    }

}
