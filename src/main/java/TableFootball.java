/*
 * Runs the game as a MIDlet. The first start builds a GameCanvas and one thread that calls update
 * and then repaint on it, sleeping to pace frames. The paused flag stops the inner loop. When
 * running drops to zero the thread leaves the outer loop and calls quit. destroyApp sets both
 * flags, so the thread stops and quit completes teardown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TableFootball extends MIDlet {

    public int running;
    public GameCanvas canvas;

    private int frameDelay=50;
    private long frameTime=50;
    
    

    private Thread gameThread;
    /**
     * This is volatile because the game thread reads it while the lifecycle callbacks write it
     * from another thread.
     */
    public volatile boolean paused = false;
    

    public void startApp() {
        paused = false;
        if(canvas == null) {
            running = 1;
            canvas = new GameCanvas(this);

            canvas.setScreen(1, -1);
            Display.getDisplay(this).setCurrent(canvas);
        } else
            Display.getDisplay(this).setCurrent(canvas);

        // The thread is created only once, so a resume after pauseApp reuses the existing loop
        // rather than starting a second one.
        if(gameThread == null) {
            gameThread = new Thread() {
                public void run() {
                    // keeps spinning while paused until running drops to zero
                    while(running > 0) {
                        while(!paused) {
                            long st = System.currentTimeMillis();
                            canvas.update();
                            canvas.repaint();
                            st = System.currentTimeMillis() - st;
                            try {
                                // This sleeps for the rest of the frame. An update that takes 12
                                // ms leaves a 38 ms sleep, and one that takes 50 ms or more skips
                                // the sleep.
                                if(st < frameTime)
                                    Thread.sleep(frameDelay - (int)st);
                            } catch(Exception e) {
                            }
                        }
                    }
                    quit();
                }
            };
            gameThread.start();
        }
    }

    public void destroyApp(boolean unconditional) {
       running = 0;
       paused = true;
       Display.getDisplay(this).setCurrent(null);
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void pauseApp() {
        paused = true;
    }

}
