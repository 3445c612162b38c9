/*
 * Holds the static state that the game loop, the scenes and the players share, with helpers for
 * input, text loading, drawing, music, saving and 16.16 fixed-point math. start builds the canvas,
 * sizes the viewport to the whole canvas and then starts the GameLoop thread. initEngine creates
 * the fonts and the music player before loading saved data. Once per tick, processInput turns the
 * canvas's key state into held, pressed and released masks, which isKeyDown, isKeyHeld and
 * wasReleased then read. saveData and loadData both go through transfer, which writes or reads
 * every persisted field in one fixed order, depending on which of dataOut and dataIn is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// shared state and helpers of the game loop, the scenes and the players
public abstract class Engine {

    // the MIDlet, the canvas, the loop and the scene it runs
    public static MID midlet;
    public static GameView canvas;
    public static GameLoop gameController;
    public static Scene currentScene;
    public static SoundPlayer musicPlayer;

    // viewport inside the canvas, and the whole canvas
    public static int originX, originY, width, height;
    /**
     * start sets both the canvas size and the viewport to the full canvas, with the origin at 0,
     * 0.
     */
    public static int canvasWidth, canvasHeight;

    // update ticks (two per frame) and rendered frames
    public static int tickCount, renderCount;

    // loading: progress of progressMax steps; initLoading starts them at step loadingFirstStep of loadingStepCount
    public static int progress, progressMax;
    public static int loadingStepCount, loadingFirstStep;
    public static int layoutMode; // 0 = show the loading hint

    // fonts: light text, and dark text (also the outline of the light one)
    public static BitmapFont font, darkFont;

    // texts of the current language
    public static byte languageId;
    public static StringBuffer[] barLabels;
    public static StringBuffer howToPlayText;

    // shared sheets and images
    public static SpriteSheet menuSheet, levelSheet;
    public static Image brandImage, pressImage, tileImage;

    // menu mascot: x, y, vx, vy, ax, ay (16.16)
    public static int[] physics = new int[6];

    // pause menu open
    public static boolean pauseMenuOpen;

    // results: score of the running game, the high score table, per character and level
    // [0] percent done, [1] level score, [2] stars, [3] weapon level
    public static long score;
    /**
     * Six entries, matched by index with highScoreNames; transfer stores each name followed by its
     * score.
     */
    public static long[] highScores = new long[6];
    public static StringBuffer[] highScoreNames = {new StringBuffer(), new StringBuffer(), new StringBuffer(),
            new StringBuffer(), new StringBuffer(), new StringBuffer()};
    /**
     * Set only after a save succeeds or after a load finds a record.
     */
    public static boolean scoresLoaded;
    public static byte topScorePilot;
    /**
     * transfer walks this array's first dimension for pilotLocked as well, so pilotLocked needs at
     * least four entries.
     */
    public static int[][][] bestResults = new int[4][15][4];
    public static boolean[] pilotLocked = {false, false, true, true}; // true = still locked

    // soft keys, key masks of this tick
    public static int leftSoftKey = -6, rightSoftKey = -7;
    public static boolean inputIdle = true;
    /**
     * Bit masks built by processInput: keys held this tick, keys newly pressed and keys just
     * released.
     */
    private static int keysHeld, keysDown, keysUp;

    // frame timing of GameLoop
    public static final int timeRealtime = 1;
    public static int timeSource = timeRealtime;

    private static final Random random = new Random();
    private static final int[] SIN = new int[360];
    /**
     * During transfer only one of these is non-null, and io chooses between reading and writing by
     * testing dataOut for null.
     */
    private static DataInputStream dataIn;
    private static DataOutputStream dataOut;

    static {
        for (int i = 0; i < 360; i++) {
            // Each whole degree's sine scaled by 65536, so 90 degrees gives 65536, 270 gives
            // -65536, and the cast truncates toward zero.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
    }

    // fonts, music player and the saved data; MID calls it before start (Scene.init() is the scenes' own)
    public static void initEngine() {
        // The same font resource is loaded in white and in black; drawText uses the black one as
        // the outline. musicPlayer has to exist before loadData because transfer reads and sets
        // its mode.
        font = new BitmapFont("10", 0xFFFFFF);
        darkFont = new BitmapFont("10", 0x000000);
        musicPlayer = new SoundPlayer();
        loadData();
    }

    public static void start(MID m) {
        midlet = m;
        canvas = new GameView();
        canvas.initGraphics();
        Display.getDisplay(m).setCurrent(canvas);
        canvasWidth = width = canvas.getWidth();
        canvasHeight = height = canvas.getHeight();
        originX = originY = 0;
        // The loop thread starts last, so it first runs with the canvas current and the sizes
        // already set.
        new GameLoop().startThread();
    }

    // input: the canvas's key states plus the soft keys GameView catches
    public static void processInput() {
        // Joins polled key states, keys the canvas latched since the last tick, and the two soft
        // keys as bits 65536 and 131072. Clearing the latch right after means a latched key counts
        // in one tick only.
        int held = canvas.getKeyStates() | canvas.latchedKeys | (canvas.leftSoftHeld ? 65536 : 0) | (canvas.rightSoftHeld ? 131072 : 0);
        canvas.latchedKeys = 0;
        // Edge masks: if the previous mask was 0110 and the current one is 0011, then keysDown is
        // 0001 and keysUp is 0100.
        keysDown = held & ~keysHeld;
        keysUp = keysHeld & ~held;
        keysHeld = held;
    }

    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean wasReleased(int mask) {
        return (keysUp & mask) != 0;
    }

    public static void resetInput() {
        // keysHeld is left alone, so a key that is still held does not register as pressed again
        // until it is released and pressed once more.
        keysDown = keysUp = 0;
    }

    // texts: resource path + "." + language; section n runs from the line "#n" to the next "#" line
    public static StringBuffer[] loadTexts(String path, int index) {
        Vector lines = new Vector();
        try {
            // The file name is the path plus the language id, so "/m" in language 2 reads "/m.2".
            // A missing resource makes the read throw, the catch swallows it, and the result is an
            // empty array.
            InputStream in = Engine.class.getResourceAsStream(path + "." + languageId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            in.close();
            String s = new String(bytes.toByteArray(), "UTF-8");
            boolean inside = false;
            for (int i = 0, j; i < s.length(); i = j + 1) {
                j = s.indexOf('\n', i);
                if (j < 0) j = s.length();
                // Drops a trailing carriage return so CRLF files give the same lines as LF files.
                String line = s.substring(i, j > i && s.charAt(j - 1) == '\r' ? j - 1 : j);
                if (line.startsWith("#")) {
                    // Any "#" line ends the current section; only a header that trims to exactly
                    // "#" + index starts collecting, so "#13" never matches section 1.
                    inside = line.trim().equals("#" + index);
                } else if (inside) {
                    lines.addElement(new StringBuffer(line));
                }
            }
        } catch (Exception e) {
        }
        StringBuffer[] texts = new StringBuffer[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    /**
     * Joins the section's lines with newlines and adds no trailing newline; an empty or missing
     * section gives an empty buffer.
     */
    public static StringBuffer loadText(String path, int index) {
        StringBuffer[] lines = loadTexts(path, index);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return text;
    }

    // drawing
    public static void drawClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        // Saves the clip, narrows it to the w by h destination, and draws the whole image shifted
        // so that pixel (srcX, srcY) lands at (x, y). The old clip is restored afterwards so later
        // drawing is not cut.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // text in fill, with a one-pixel outline in outline around it
    public static void drawText(Graphics g, StringBuffer text, int x, int y, int anchor, BitmapFont fill, BitmapFont outline, boolean outlined) {
        for (int i = 0; outlined && i < 4; i++) {
            // The four passes are offset by (-1, 0), (+1, 0), (0, -1) and (0, +1); the fill is
            // drawn last so it sits on top.
            outline.drawString(g, text, x + (i < 2 ? 2 * i - 1 : 0), y + (i < 2 ? 0 : 2 * i - 5), anchor);
        }
        fill.drawString(g, text, x, y, anchor);
    }

    public static void drawWrappedSimple(Graphics g, StringBuffer text, int x, int y, BitmapFont fill, BitmapFont outline, boolean outlined, int wrapWidth, boolean centered) {
        drawWrappedSimple(g, text, x, y, fill, outline, outlined, wrapWidth, centered, true);
    }

    // draw false only counts the lines (fill.getTotalLines())
    public static void drawWrappedSimple(Graphics g, StringBuffer text, int x, int y, BitmapFont fill, BitmapFont outline, boolean outlined, int wrapWidth, boolean centered, boolean draw) {
        // The outline passes run only when draw is true, so a counting call never paints the
        // outline.
        for (int i = 0; draw && outlined && i < 4; i++) {
            outline.drawWrappedSimple(g, text, x + (i < 2 ? 2 * i - 1 : 0), y + (i < 2 ? 0 : 2 * i - 5), wrapWidth, 0, true, centered);
        }
        fill.drawWrappedSimple(g, text, x, y, wrapWidth, 0, draw, centered);
    }

    // box in 8 bands from the top, the colour stepping by (dr, dg, db) each band
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int r, int gr, int b, int dr, int dg, int db) {
        for (int i = 0; i < 8; i++) {
            g.setColor(clamp(r + dr * i), clamp(gr + dg * i), clamp(b + db * i));
            // Each band's height is the difference of two rounded offsets, so the bands add up to
            // exactly h. With h = 10 the bands start at 0, 1, 2, 3, 5, 6, 7, 8 and their heights
            // are 1, 1, 1, 2, 1, 1, 1, 2. Each colour channel is clamped to 0 to 255.
            g.fillRect(x, y + h * i / 8, w, h * (i + 1) / 8 - h * i / 8);
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }

    // loading bar at percent, in the lower part of the viewport
    public static void drawLoading(Graphics g, int percent) {
        // The bar is 3/4 of the viewport wide, starts 1/8 in from the left and sits 1/8 up from
        // the bottom. With a 176 by 208 viewport it is 132 wide at x 22 and y 182, and 50 percent
        // fills 66 pixels.
        int w = width - (width >> 2), x = originX + (width >> 3), y = originY + height - (height >> 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x - 2, y - 2, w + 3, 9);
        g.setColor(0xFFCC1A);
        g.fillRect(x, y, w * Math.min(percent, 100) / 100, 6);
    }

    public static void initLoading() {
        // Loading resumes at step loadingFirstStep, out of loadingStepCount steps in total.
        progressMax = loadingStepCount;
        progress = loadingFirstStep;
    }

    public static void freeMemory() {
        System.gc();
        Thread.yield();
    }

    public static void releaseImages() {
        // Only these two images are dropped; tileImage and the sheets are kept.
        brandImage = null;
        pressImage = null;
        System.gc();
    }

    // music
    public static void startMusic() {
        musicPlayer.playTrack(1, -1);
    }

    public static void setMusic(boolean on) {
        if (on) {
            musicPlayer.setMode(1);
            startMusic();
        } else {
            musicPlayer.setMode(0);
        }
        // The mode change is persisted because transfer writes musicPlayer.getMode().
        saveData();
    }

    // persistence: one record of the record store "data", written and read by transfer()
    public static void saveData() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytes);
            // The whole record is built in memory before the store is opened.
            transfer();
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore("data", true);
            // The first save adds the store's only record, which in a fresh MIDP store gets id 1;
            // every later save overwrites record 1. scoresLoaded is set only when no exception
            // occurred.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            scoresLoaded = true;
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
        }
        // Clearing dataOut sends any later transfer back to the read direction.
        dataOut = null;
    }

    public static void loadData() {
        RecordStore rs = null;
        try {
            // Opening with create set to true makes an empty store on first run, and then every
            // field keeps its default. If a short record throws partway through, the fields read
            // before the throw keep their loaded values.
            rs = RecordStore.openRecordStore("data", true);
            if (rs.getNumRecords() > 0) {
                dataIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                transfer();
                scoresLoaded = true;
            }
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
        }
        dataIn = null;
    }

    // writes each value to dataOut, or reads it back from dataIn, in one order
    private static void transfer() throws IOException {
        // This order is the record format: fields that are added, removed or reordered make
        // existing records read shifted values. Every number and flag takes 8 bytes as a long,
        // with flags stored as 0 or 1.
        languageId = (byte) io(languageId);
        musicPlayer.setMode((int) io(musicPlayer.getMode()));
        for (int i = 0; i < highScores.length; i++) {
            if (dataOut != null) {
                dataOut.writeUTF(highScoreNames[i].toString());
            } else {
                // The existing StringBuffer objects are refilled rather than replaced, so any
                // reference other code holds to them stays valid.
                highScoreNames[i].setLength(0);
                highScoreNames[i].append(dataIn.readUTF());
            }
            highScores[i] = io(highScores[i]);
        }
        topScorePilot = (byte) io(topScorePilot);
        for (int i = 0; i < bestResults.length; i++) {
            // Each pilot's lock flag comes just before that pilot's 15 by 4 block of results.
            pilotLocked[i] = io(pilotLocked[i] ? 1 : 0) != 0;
            for (int j = 0; j < bestResults[i].length; j++)
                for (int k = 0; k < bestResults[i][j].length; k++)
                    bestResults[i][j][k] = (int) io(bestResults[i][j][k]);
        }
        GameScreen2.unlockedLevel = (byte) io(GameScreen2.unlockedLevel);
        // the saved game (GameScreen.saveState / restoreState)
        GameScreen.hasSavedGame = io(GameScreen.hasSavedGame ? 1 : 0) != 0;
        GameScreen.savedStage = (byte) io(GameScreen.savedStage);
        GameScreen.savedPilot = (byte) io(GameScreen.savedPilot);
        GameScreen.savedCameraX = (int) io(GameScreen.savedCameraX);
        GameScreen.savedCameraY = (int) io(GameScreen.savedCameraY);
        GameScreen.savedLevelTextIndex = (int) io(GameScreen.savedLevelTextIndex);
        GameScreen.savedDialogLinesShown = (byte) io(GameScreen.savedDialogLinesShown);
        GameScreen.savedDialogIndex = (byte) io(GameScreen.savedDialogIndex);
        GameScreen.savedPhase = (byte) io(GameScreen.savedPhase);
        GameScreen.savedPlayerState = (byte) io(GameScreen.savedPlayerState);
        GameScreen.savedHeroX = (int) io(GameScreen.savedHeroX);
        GameScreen.savedHeroY = (int) io(GameScreen.savedHeroY);
        GameScreen.savedLives = (byte) io(GameScreen.savedLives);
        GameScreen.savedLevelScore = io(GameScreen.savedLevelScore);
        GameScreen.savedScore = io(GameScreen.savedScore);
        GameScreen.savedEnergy = (short) io(GameScreen.savedEnergy);
        GameScreen.savedWeaponLevel = (byte) io(GameScreen.savedWeaponLevel);
        GameScreen.savedSpecialWeapon = (byte) io(GameScreen.savedSpecialWeapon);
        GameScreen.savedSpecialAmmo = (byte) io(GameScreen.savedSpecialAmmo);
        GameScreen.savedShieldStrength = (int) io(GameScreen.savedShieldStrength);
        GameScreen.savedScrollPaused = io(GameScreen.savedScrollPaused ? 1 : 0) != 0;
        GameScreen.savedAiKind = (byte) io(GameScreen.savedAiKind);
        GameScreen.savedCameraFollows = io(GameScreen.savedCameraFollows ? 1 : 0) != 0;
        GameScreen.savedAutoPilot = io(GameScreen.savedAutoPilot ? 1 : 0) != 0;
        GameScreen.savedAutoTargetX = (short) io(GameScreen.savedAutoTargetX);
        GameScreen.savedAutoTargetY = (short) io(GameScreen.savedAutoTargetY);
        for (int i = 0; i < GameScreen.savedBreakableTiles.length; i++)
            for (int j = 0; j < GameScreen.savedBreakableTiles[i].length; j++)
                GameScreen.savedBreakableTiles[i][j] = (short) io(GameScreen.savedBreakableTiles[i][j]);
        for (int i = 0; i < GameScreen.savedEnemies.length; i++)
            for (int j = 0; j < GameScreen.savedEnemies[i].length; j++)
                GameScreen.savedEnemies[i][j] = (int) io(GameScreen.savedEnemies[i][j]);
        for (int i = 0; i < GameScreen.savedPickups.length; i++)
            for (int j = 0; j < GameScreen.savedPickups[i].length; j++)
                GameScreen.savedPickups[i][j] = (short) io(GameScreen.savedPickups[i][j]);
        for (int i = 0; i < GameScreen.savedWingmen.length; i++)
            GameScreen.savedWingmen[i] = (byte) io(GameScreen.savedWingmen[i]);
        for (int i = 0; i < GameScreen.savedSegments.length; i++)
            for (int j = 0; j < GameScreen.savedSegments[i].length; j++)
                GameScreen.savedSegments[i][j] = (int) io(GameScreen.savedSegments[i][j]);
        GameScreen.savedChainHead = (byte) io(GameScreen.savedChainHead);
        GameScreen.savedSegmentCount = (byte) io(GameScreen.savedSegmentCount);
        GameScreen.savedSegmentRegion = (byte) io(GameScreen.savedSegmentRegion);
        GameScreen.savedSegmentRadius = (byte) io(GameScreen.savedSegmentRadius);
        GameScreen.savedChainActive = io(GameScreen.savedChainActive ? 1 : 0) != 0;
        GameScreen.savedChainAttached = io(GameScreen.savedChainAttached ? 1 : 0) != 0;
        GameScreen.savedMedals = (byte) io(GameScreen.savedMedals);
        GameScreen.savedKills = (short) io(GameScreen.savedKills);
        GameScreen.savedRammed = (short) io(GameScreen.savedRammed);
        GameScreen.savedEnemiesSpawned = (short) io(GameScreen.savedEnemiesSpawned);
        GameScreen.savedBackdropIndex = (int) io(GameScreen.savedBackdropIndex);
        // A length prefix: null is written as 0 and read back as null, and n elements follow.
        int n = (int) io(GameScreen.savedSeenEnemyTypes == null ? 0 : GameScreen.savedSeenEnemyTypes.length);
        // On read, the array is allocated at the stored length before its elements are filled.
        if (dataOut == null) GameScreen.savedSeenEnemyTypes = n > 0 ? new byte[n] : null;
        for (int i = 0; i < n; i++)
            GameScreen.savedSeenEnemyTypes[i] = (byte) io(GameScreen.savedSeenEnemyTypes[i]);
    }

    /**
     * On write it returns the value unchanged, so each assignment in transfer leaves the field as
     * it was; on read the argument is ignored.
     */
    private static long io(long value) throws IOException {
        if (dataOut == null) {
            return dataIn.readLong();
        }
        dataOut.writeLong(value);
        return value;
    }

    // numbers
    public static int randomInt(int n) {
        // Returns 0 to n - 1, or 0 when n is zero or negative.
        return n > 0 ? random.nextInt(n) : 0;
    }

    // 16.16 sine and cosine of an angle in degrees
    public static int sinFixed(int deg) {
        // Wraps negative and large angles: -30 gives 330, and 390 gives 30.
        return SIN[(deg % 360 + 360) % 360];
    }

    public static int cosFixed(int deg) {
        return sinFixed(deg + 90);
    }

    // direction from point 1 to point 2 in degrees << 16: (sin a, cos a) points at point 2, 180 = above
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) (x2 - x1) * SIN[a] + (long) (y2 - y1) * SIN[(a + 90) % 360];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best << 16;
    }

    public static int angleOf(int vx, int vy) {
        return angleBetween(0, 0, vx, vy);
    }

    public static int mulFixed(int a, int b) {
        // A 16.16 product, 1.5 times 0.5 for example: 196608 * 32768 >> 16 = 98304.
        return (int) (((long) a * b) >> 16);
    }

    public static int ratioFixed(int a, int b) {
        // A 16.16 quotient, so 3.0 / 2.0 gives 98304 (1.5). A zero divisor returns
        // Integer.MAX_VALUE whatever the sign of a.
        return b == 0 ? Integer.MAX_VALUE : (int) (((long) a << 16) / b);
    }

    // integer square root
    public static int sqrtInt(int n) {
        // Starts from the floating-point root and then steps r down or up until r*r <= n <
        // (r+1)*(r+1). Zero and negative n give 0.
        int r = n > 0 ? (int) Math.sqrt(n) : 0;
        while (r > 0 && r * r > n) r--;
        while ((long) (r + 1) * (r + 1) <= n) r++;
        return r;
    }
}
