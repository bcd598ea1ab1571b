import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 *
 *  Game engine: a full screen canvas whose loop updates and draws the animations
 */
public class Screen extends Canvas implements Runnable {
    /*
     * Width of the screen, read by the flash effect
     */
    public static int width;
    /*
     * Animations run by the engine; the game code adds and removes them
     */
    public static Vector animations;
    private static final Random generator = new Random();
    private volatile boolean running = true; // Cleared by stop to end the loop

    public Screen(MIDlet midlet) {
        setFullScreenMode(true);
        width = getWidth();
        animations = new Vector();
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /*
     * Game loop: a tick every 50 ms, as Animation.update adds 50 to its timer per call
     */
    public void run() {
        while (running) {
            synchronized (animations) {
                for (int i = 0; i < animations.size(); i++) {
                    ((Animation) animations.elementAt(i)).update();
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    /*
     * End the loop
     */
    public void stop() {
        running = false;
    }

    protected void paint(Graphics graphics) {
        // A blue background, so that the black line, the white and yellow flash and the text
        // all show.
        graphics.setColor(0x3060A0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        synchronized (animations) {
            for (int i = 0; i < animations.size(); i++) {
                Animation anim = (Animation) animations.elementAt(i);
                anim.drawEffect(graphics, 0, anim.offsetY);
            }
        }
    }

    /*
     * Draw text in white with the font of the given style
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int style, int anchor) {
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font(style));
        graphics.drawString(text, x, y, anchor);
    }

    public static int stringWidth(byte style, String text) {
        return font(style).stringWidth(text);
    }

    public static int fontHeight(byte style) {
        return font(style).getHeight();
    }

    /*
     * Style is a Font style, e.g. 1 = bold
     */
    private static Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    /*
     * Random number from min, included, to max, left out
     */
    public static int random(int min, int max) {
        return min + generator.nextInt(max - min);
    }
}
