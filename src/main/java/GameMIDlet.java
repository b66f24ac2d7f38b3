import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. startApp makes the one GameCanvas current and runs the frame loop: every frame
 * advances frameCounter, then repaints, and the game logic runs inside the canvas's paint.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    /** Milliseconds a frame lasts. */
    static final int FRAME_TIME = 80;
    static int frameCounter = 0;
    static GameMIDlet instance;
    GameCanvas canvas;
    Thread loop;

    protected void startApp() {
        instance = this;
        // A resume after pauseApp keeps the same canvas and only restarts the loop.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // pauseApp and destroyApp null loop, and a resume puts a new thread there, so an old
        // thread ends at its next check and only one loop runs.
        while (loop == self) {
            long start = System.currentTimeMillis();
            frameCounter++;
            canvas.repaint();
            // serviceRepaints waits for paint, so this frame's game logic is done before the rest
            // is measured.
            canvas.serviceRepaints();
            // Work over 80 ms starts the next frame at once; 30 ms of work leaves a 50 ms sleep.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static void exitGame() {
        // instance is set in startApp, so this needs startApp to have run.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
