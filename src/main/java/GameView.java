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

        super(false);

        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

    }

    protected void sizeChanged(int w, int h) {

        screenWidth = w;
        screenHeight = h;

    }

    public void initGraphics() {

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
    boolean leftPressed;
    boolean rightPressed;
    int latchedKeys; // soft keys pressed since the last tick (65536 left, 131072 right)

    protected void keyPressed(int keyCode) {

        // map the raw soft-key codes onto the device-specific soft-key codes in use
        if (Engine.leftKey == -202 && keyCode == -6) {

            keyCode = -202;

        } else if (Engine.rightKey == -203 && keyCode == -7) {

            keyCode = -203;

        } else if (Engine.leftKey == 21 && (keyCode == -6 || keyCode == -21)) {

            keyCode = 21;

        } else if (Engine.rightKey == 22 && (keyCode == -7 || keyCode == -22)) {

            keyCode = 22;

        } else if (Engine.leftKey == 57345 && keyCode == -6) {

            keyCode = 57345;

        } else if (Engine.rightKey == 57346 && keyCode == -7) {

            keyCode = 57346;

        } else if (Engine.leftKey == -42 && keyCode == -6) {

            keyCode = -42;

        } else if (Engine.rightKey == -35 && keyCode == -7) {

            keyCode = -35;

        }

        Engine.inputIdle = false;

        lastKeyPressed = keyCode;

        if (keyCode == Engine.leftKey) {

            leftPressed = true;
            latchedKeys |= 65536;

        } else if (keyCode == Engine.rightKey) {

            rightPressed = true;
            latchedKeys |= 131072;

        } else {

            super.keyPressed(keyCode);

        }

    }

    public void keyReleased(int keyCode) {

        // map the raw soft-key codes onto the device-specific soft-key codes in use
        if (Engine.leftKey == -202 && keyCode == -6) {

            keyCode = -202;

        } else if (Engine.rightKey == -203 && keyCode == -7) {

            keyCode = -203;

        } else if (Engine.leftKey == 21 && (keyCode == -6 || keyCode == -21)) {

            keyCode = 21;

        } else if (Engine.rightKey == 22 && (keyCode == -7 || keyCode == -22)) {

            keyCode = 22;

        } else if (Engine.leftKey == 57345 && keyCode == -6) {

            keyCode = 57345;

        } else if (Engine.rightKey == 57346 && keyCode == -7) {

            keyCode = 57346;

        } else if (Engine.leftKey == -42 && keyCode == -6) {

            keyCode = -42;

        } else if (Engine.rightKey == -35 && keyCode == -7) {

            keyCode = -35;

        }

        lastKeyReleased = keyCode;

        if (keyCode == Engine.leftKey) {

            leftPressed = false;

        } else if (keyCode == Engine.rightKey) {

            rightPressed = false;

        }

        super.keyReleased(keyCode);

    }

    public void keyRepeated(int keyCode) {

        super.keyRepeated(keyCode);

    }

    private final void resetKeys() {

        Engine.leftKey = -6;
        Engine.rightKey = -7;

    }

    public void pointerPressed(int x, int y) {

        if (y > Engine.originY + Engine.height - Engine.font.getLineHeight() - 4) {

            if (x < Engine.originX + Engine.width / 2) {

                leftPressed = true;
                latchedKeys |= 65536;

            } else {

                rightPressed = true;
                latchedKeys |= 131072;

            }

        }

    }

    public void pointerReleased(int x, int y) {

        leftPressed = false;
        rightPressed = false;

    }
}
