/*
 * Full-screen game canvas that keeps the screen size in static fields, turns key and pointer
 * events into soft-key state and passes other keys on to GameCanvas. Before any checks, keyPressed
 * and keyReleased rewrite a raw soft-key code into the code held in Engine.leftSoftKey or
 * Engine.rightSoftKey, so each press and release pair up. Presses also set bits in latchedKeys,
 * and nothing in this class clears those bits. Hiding and showing the canvas pause and resume
 * Engine.gameController when it exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    public Graphics graphics;
    public int lastKeyPressed = 0;
    public int lastKeyReleased = 0;

    public static boolean dirty = false;
    public static boolean redrawNeeded = false;

    public static int screenWidth = 100, screenHeight = 100;

    public GameView() {

        // False keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);

        setFullScreenMode(true);
        // These are read after the switch to full-screen, so the size covers the whole display;
        // sizeChanged keeps them current afterwards.
        screenWidth = getWidth();
        screenHeight = getHeight();

    }

    protected void sizeChanged(int w, int h) {

        screenWidth = w;
        screenHeight = h;

    }

    public void initGraphics() {

        // Call this before graphics is used; it also resets both soft-key codes to -6 and -7.
        graphics = getGraphics();
        resetKeys();

    }

    protected void hideNotify() {

        if (Engine.gameController != null) {

            Engine.gameController.setPaused(true);

        }

    }

    protected void showNotify() {

        if (Engine.gameController != null) {

            Engine.gameController.setPaused(false);

        }

    }
    boolean leftSoftHeld;
    boolean rightSoftHeld;
    int latchedKeys; // soft keys pressed since the last tick (65536 left, 131072 right)

    protected void keyPressed(int keyCode) {

        // map the raw soft-key codes onto the device-specific soft-key codes in use
        if (Engine.leftSoftKey == -202 && keyCode == -6) {

            keyCode = -202;

        } else if (Engine.rightSoftKey == -203 && keyCode == -7) {

            keyCode = -203;

        } else if (Engine.leftSoftKey == 21 && (keyCode == -6 || keyCode == -21)) {

            keyCode = 21;

        } else if (Engine.rightSoftKey == 22 && (keyCode == -7 || keyCode == -22)) {

            keyCode = 22;

        } else if (Engine.leftSoftKey == 57345 && keyCode == -6) {

            keyCode = 57345;

        } else if (Engine.rightSoftKey == 57346 && keyCode == -7) {

            keyCode = 57346;

        } else if (Engine.leftSoftKey == -42 && keyCode == -6) {

            keyCode = -42;

        } else if (Engine.rightSoftKey == -35 && keyCode == -7) {

            keyCode = -35;

        }

        // This is set for every press, soft keys included, before the soft-key checks.
        Engine.inputIdle = false;

        lastKeyPressed = keyCode;

        // Soft keys stop here and never reach GameCanvas. For example, with leftSoftKey 21 a raw
        // -21 becomes 21, which sets leftSoftHeld and ORs in 65536.
        if (keyCode == Engine.leftSoftKey) {

            leftSoftHeld = true;
            latchedKeys |= 65536;

        } else if (keyCode == Engine.rightSoftKey) {

            rightSoftHeld = true;
            latchedKeys |= 131072;

        } else {

            super.keyPressed(keyCode);

        }

    }

    /**
     * This mapping must match keyPressed exactly, or a soft-key release would not clear the held
     * flag that its press set.
     */
    public void keyReleased(int keyCode) {

        // map the raw soft-key codes onto the device-specific soft-key codes in use
        if (Engine.leftSoftKey == -202 && keyCode == -6) {

            keyCode = -202;

        } else if (Engine.rightSoftKey == -203 && keyCode == -7) {

            keyCode = -203;

        } else if (Engine.leftSoftKey == 21 && (keyCode == -6 || keyCode == -21)) {

            keyCode = 21;

        } else if (Engine.rightSoftKey == 22 && (keyCode == -7 || keyCode == -22)) {

            keyCode = 22;

        } else if (Engine.leftSoftKey == 57345 && keyCode == -6) {

            keyCode = 57345;

        } else if (Engine.rightSoftKey == 57346 && keyCode == -7) {

            keyCode = 57346;

        } else if (Engine.leftSoftKey == -42 && keyCode == -6) {

            keyCode = -42;

        } else if (Engine.rightSoftKey == -35 && keyCode == -7) {

            keyCode = -35;

        }

        lastKeyReleased = keyCode;

        if (keyCode == Engine.leftSoftKey) {

            leftSoftHeld = false;

        } else if (keyCode == Engine.rightSoftKey) {

            rightSoftHeld = false;

        }

        // Unlike keyPressed, every release is passed on, soft keys included.
        super.keyReleased(keyCode);

    }

    public void keyRepeated(int keyCode) {

        super.keyRepeated(keyCode);

    }

    private final void resetKeys() {

        Engine.leftSoftKey = -6;
        Engine.rightSoftKey = -7;

    }

    public void pointerPressed(int x, int y) {

        // Taps in a band at the bottom of the engine area act as soft keys; the band is the font
        // line height plus 4 tall and is split at its horizontal middle. With originY 0, height
        // 320 and line height 12, y must exceed 304.
        if (y > Engine.originY + Engine.height - Engine.font.getLineHeight() - 4) {

            if (x < Engine.originX + Engine.width / 2) {

                leftSoftHeld = true;
                latchedKeys |= 65536;

            } else {

                rightSoftHeld = true;
                latchedKeys |= 131072;

            }

        }

    }

    public void pointerReleased(int x, int y) {

        // Any release clears both held flags wherever it lands, and the latched bits stay set.
        leftSoftHeld = false;
        rightSoftHeld = false;

    }
}
