/*
 * Runs the game on its own thread: it shows a splash image, opens the menu scene, then repeatedly
 * processes input, updates the current scene and renders it to the canvas, aiming for one frame
 * every frameDelay milliseconds. Each tick runs two input-and-update passes, and time lost to slow
 * frames is banked in accumulatedTime and repaid with up to five extra ticks before the next
 * render. Scene switches release the old scene before building and initialising the new one, and
 * request garbage collection around the allocations. stop and setPaused change volatile flags that
 * the loop thread reads on each pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLoop extends Engine implements Runnable {

    private GameScreen2 menuScene;
    private Scene gameScene;
    /**
     * Written by stop and setPaused and read by the loop thread, so volatile makes each change
     * visible to that thread.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private boolean transitioning, deferFlush;
    private Image splash;

    private int errorCount = 0;
    private int maxErrors = 0;

    /**
     * Target frame period in milliseconds; accumulatedTime starts one period below zero.
     */
    public static int frameDelay = 60;
    public static int accumulatedTime = -frameDelay;

    public GameLoop() {
        gameController = this;
    }

    public void startThread() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        releaseResources();
        musicPlayer.stopAll(true);
        running = false;
    }

    @Override
    public void run() {
        int updateCount = 0;
        try {
            splash = Image.createImage("/splash.png");
            canvas.graphics.setColor(0x000000);
            canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.graphics.drawImage(splash, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            canvas.flushGraphics();
            System.gc();
            Thread.sleep(2000);
            switchToMenu((byte) 29);
        } catch (Exception ex) {
            midlet.shutdown();
        }

        try {
            while (running) {
                while (paused) {
                    // suspend processing
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException me) {}
                }

                // start playing music if not started yet
                if (musicPlayer.trackIndex == -1 && !paused && !transitioning) {
                    musicPlayer.playTrack(1, -1);
                }

                long frameStart = System.currentTimeMillis();

                if (currentScene != null && !canvas.redrawNeeded) {
                    // update game logic for specified number of frames
                    while (running && accumulatedTime > frameDelay && updateCount < 5) {
                        tick();
                        accumulatedTime -= frameDelay;
                        updateCount++;
                    }

                    // advance frames
                    accumulatedTime = 0;
                    updateCount = 0;

                    tick();

                    // count rendered frames
                    if (!transitioning) renderCount++;

                    // If stop cleared running during the tick, the scenes are already released, so
                    // rendering is skipped.
                    if (!running) return;

                    currentScene.render(canvas.graphics);
                    if (!deferFlush) canvas.flushGraphics();
                }

                // get elapsed time
                int time = (int) (System.currentTimeMillis() - frameStart);

                // Overrun is banked only with the realtime time source; otherwise a slow frame
                // simply slows the game down.
                if (time < frameDelay) {
                    Thread.sleep(frameDelay - time);
                } else if (Engine.timeSource == Engine.timeRealtime) {
                    // update accumulator according to elapsed time
                    accumulatedTime += (time - frameDelay);
                }
            }
        } catch (Exception e) {
            errorCount++;

            // With maxErrors at zero, the first exception shuts the midlet down.
            if (errorCount < maxErrors)
            {
                try { Thread.sleep(100); } catch (Exception ex) { }
            }
            else
            {
                midlet.shutdown();
            }
        }
    }

    private void releaseResources() {
        splash = null;
        menuScene = null;
        gameScene = null;
    }

    private void setScene(Scene scene) {
        currentScene = scene;
    }

    // next loading step: the scene being loaded draws it, or the plain bar when none is current yet
    public void advanceLoading() {
        progress++;
        Graphics g = canvas.graphics;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (currentScene != null && progress < progressMax) {
            currentScene.render(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(36, 140, 252);
            g.fillRect(originX, originY, width, height);
            // A progressMax of zero shows 100 instead of dividing by zero; progress 3 of 12 draws
            // 25.
            drawLoading(g, progressMax > 0 ? progress * 100 / progressMax : 100);
        }
        canvas.flushGraphics();
    }

    // update core scene objects
    private void tick() {
        for (int i = 2; --i >= 0 && running; ) // loop count is 2
        {
            tickCount++;

            // process events
            processInput();

            // update game logic
            currentScene.update();
        }
    }

    // control the paused state
    public void setPaused(boolean state) {
        // resume runs while paused is still true, so the loop thread stays in its sleep loop until
        // the scene has resumed.
        if (!state && currentScene != null) {
            currentScene.resume();
        }

        this.paused = state;

        if (this.paused && currentScene != null) {
            currentScene.pause();
        }
    }

    // switch to map screen
    public void switchToGame(byte level, byte weaponLevel, boolean continueSaved) {
        if (menuScene != null) {
            menuScene.release();
            menuScene = null;
        }
        gameScene = new GameScreen(level, weaponLevel, continueSaved);
        // The scene becomes current before init, so any advanceLoading call made during init
        // renders this scene.
        setScene(gameScene);
        System.gc();
        Thread.yield();
        System.gc();
        currentScene.init();
        System.gc();
        Thread.yield();
        System.gc();
    }

    // switch to start screen
    public void switchToMenu(byte screenState) {
        musicPlayer.stopAll(true);
        // After switchToGame, menuScene is null, so this clears currentScene and the loop skips
        // update and render while the game scene is being released.
        setScene(menuScene);
        if (gameScene != null) {
            gameScene.release();
            gameScene = null;
        }
        // The paired gc and yield calls ask the VM to reclaim the released scene before the next
        // scene is allocated.
        System.gc();
        Thread.yield();
        System.gc();
        menuScene = new GameScreen2();
        menuScene.init();
        menuScene.changeScreen(screenState);
        setScene(menuScene);
        System.gc();
        Thread.yield();
        System.gc();
    }
}
