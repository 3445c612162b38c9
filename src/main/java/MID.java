/*
 * MIDlet entry point that sets up Engine when constructed and starts the game once. It then
 * pauses, resumes or shuts down Engine.gameController as the platform calls each lifecycle method.
 */
import javax.microedition.midlet.MIDlet;

public class MID extends MIDlet {

    private boolean started;

    public MID() {

        Engine.initEngine();

    }

    protected void startApp() {

        // startApp runs again after every resume, so the game starts only on the first call.
        if (!started) {

            started = true;
            startGame();

        }

        if (Engine.gameController != null) {

            Engine.gameController.setPaused(false);

        }

    }

    protected void pauseApp() {

        if (Engine.gameController != null) {

            if (Engine.currentScene.active) {

                // do nothing

            } else {

                Engine.gameController.setPaused(true);
                notifyPaused();

            }

        }

        System.gc();
        Thread.yield();

    }

    protected void destroyApp(boolean unconditional) {

        shutdown();

    }

    public void startGame() {

        try {

            Engine.start(this);

        } catch (Exception e) {

            shutdown();

        }

    }

    public void shutdown() {

        try {

            // Failures here are ignored, so notifyDestroyed still runs.
            Engine.gameController.stop();
            System.gc();
            Runtime.getRuntime().gc();
            Thread.yield();

        } catch (Exception e) {
        }

        notifyDestroyed();

    }

}
