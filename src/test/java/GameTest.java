/*
 * Drives the game end to end with JUnit. A class-level setup boots the emulator once and waits
 * until the MIDlet shows its Screen. Each test then builds Animation objects from the hero images
 * and checks them by drawing into off-screen images and comparing pixels. Tests that need the
 * engine loop add an animation to the shared Screen.animations vector and sleep, and most remove
 * it again because that vector outlives a single test. The others call update themselves, one call
 * per tick, so they run without waiting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// Runs the real MIDlet in the emulator without a window, then the engine and the animations it
// holds. Images are read back pixel by pixel; hero0.png is 2x2 red, green over
// blue, white; hero1.png is 1x1; hero2.png is missing.
public class GameTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, BLACK = 0;
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Boots the emulator only when no MIDlet instance exists yet. It then polls every 10 ms, up to
     * 500 times (about 5 seconds), until both the instance and a current displayable are present.
     * On timeout the loop simply ends without raising an error.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        if (GameMidlet.instance == null) {
            // Set before the emulator starts, so that AWT works without a real display.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        }
        for (int i = 0; i < 500 && !(GameMidlet.instance != null && engine() != null); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Casts the MIDlet's current displayable, so every test that uses it expects the Screen to be
     * the one shown.
     */
    static Screen engine() {
        return (Screen) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static Image black(int width, int height) {
        // A new mutable image starts white and its Graphics starts with black, so this fill gives
        // an all-black background.
        Image image = Image.createImage(width, height);
        image.getGraphics().fillRect(0, 0, width, height);
        return image;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte so that pixels compare directly with the 24-bit colour
            // constants.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(Image image, int x, int y) {
        // Pixels are stored row by row; for example, (1, 1) in a 2x2 image is index 1 * 2 + 1 = 3.
        return pixels(image)[y * image.getWidth() + x];
    }

    static Animation hero() {
        // As drawsHideMirrorAndTurn checks, frame 0 of this animation is the 2x2 hero0 image.
        return new Animation("hero", (byte) 1, (byte) 0, (byte) 2, (byte) 2, false);
    }

    // The four pixels of hero0.png as single-pixel frames: red, green, blue, white.
    static Animation sheet() {
        return new Animation("hero0", (byte) 4, (byte) 2, (byte) 1, (byte) 1, false);
    }

    // The colour of the current frame of a sequence.
    static int shown(Animation anim) {
        Image image = Image.createImage(1, 1);
        // Offsetting by minus the position puts the frame's top-left pixel on the single pixel,
        // wherever the animation has moved.
        anim.drawSequence(image.getGraphics(), -anim.x, -anim.y, TOP_LEFT);
        return pixel(image, 0, 0);
    }

    @Test
    public void startShowsTheEngine() {
        assertTrue(engine().isShown());
        assertEquals(engine().getWidth(), Screen.width);
    }

    @Test
    public void pauseAndResumeKeepTheEngine() {
        Screen screen = engine();
        Vector held = Screen.animations;
        GameMidlet.instance.pauseApp();
        GameMidlet.instance.startApp();
        // Pause and resume must keep both the Screen and its vector, since a new Screen would
        // replace Screen.animations with an empty one.
        assertSame(screen, engine());
        assertSame(held, Screen.animations);
    }

    @Test
    public void exitStopsTheLoopAndALaterStartBuildsAFreshEngine() throws Exception {
        GameMidlet midlet = GameMidlet.instance;
        Screen old = engine();
        Animation moving = Animation.createFrom(hero(), 1, 0, 0, 0, 50, (byte) 0);
        Screen.animations.addElement(moving);
        midlet.destroyApp(true);
        assertNull(GameMidlet.instance);
        // After the destroy, the first sleep lets any tick in progress finish. The value must then
        // stay put through the next 200 ms, four 50 ms ticks, which shows the loop has stopped.
        Thread.sleep(100);
        int x = moving.x;
        Thread.sleep(200);
        assertEquals(x, moving.x);
        midlet.startApp();
        // The restart may show the new Screen a little later, so this polls for up to about a
        // second until the displayable changes.
        for (int i = 0; i < 100 && engine() == old; i++) {
            Thread.sleep(10);
        }
        assertNotSame(old, engine());
        // The fresh engine's new, empty vector no longer holds the animation added above.
        assertTrue(Screen.animations.isEmpty());
    }

    @Test
    public void engineUpdatesAndDrawsWhatItHolds() throws Exception {
        Animation moving = Animation.createFrom(hero(), 1, 0, 0, 0, 50, (byte) 0);
        Screen.animations.addElement(moving);
        // 300 ms is about six ticks. The check below asks for only 3 pixels at one pixel per
        // update, which leaves room for slow scheduling.
        Thread.sleep(300);
        moving.active = false;
        Thread.sleep(100);
        assertTrue(moving.x >= 3);
        Image image = Image.createImage(Screen.width, 2);
        // paint fills the background and then draws each held animation at its offset. Red at the
        // current x, with a non-red pixel to its left, shows the hero drawn where it has moved.
        engine().paint(image.getGraphics());
        Screen.animations.removeElement(moving);
        assertEquals(RED, pixel(image, moving.x, 0));
        assertFalse(RED == pixel(image, moving.x - 1, 0));
    }

    @Test
    public void framesLoadOneImageEachAndAMissingOneStaysEmpty() {
        // Both modes are expected to load one file per frame (hero0, hero1, hero2), leaving the
        // frame for the missing hero2 without an image.
        for (byte mode = 0; mode < 2; mode++) {
            Animation anim = new Animation("hero", (byte) 3, mode, (byte) 2, (byte) 2, false);
            assertEquals(2, anim.frames[0].width);
            assertEquals(1, anim.frames[1].height);
            assertNull(anim.frames[2].image);
        }
        Animation three = new Animation("hero", (byte) 2, false);
        assertEquals(2, three.frames[0].width);
        assertEquals(1, three.frames[1].height);
    }

    @Test
    public void sheetIsCutRowByRow() {
        Animation sheet = sheet();
        Image image = Image.createImage(4, 1);
        // Draws each of the four frames one pixel further right, so the row reads them in sheet
        // order.
        for (int frame = 0; frame < 4; frame++) {
            sheet.draw(image.getGraphics(), frame, frame, 0, TOP_LEFT);
        }
        assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, pixels(image));
        // A sheet with more cells than the count gives the first cells.
        Animation firstTwo = new Animation("hero0", (byte) 2, (byte) 2, (byte) 1, (byte) 1, false);
        assertEquals(2, firstTwo.frames.length);
        assertEquals(GREEN, pixel(firstTwo.frames[1].image, 0, 0));
    }

    @Test
    public void sequencePlaysItsRepeatsThenHoldsItsLastFrame() {
        Animation sheet = sheet();
        sheet.setSequence(new byte[] {3, 1});
        sheet.setFrame(2);
        // After setFrame(2) the sequence shows frame 3 (white); nextFrame then goes to frame 1
        // (green) and back to frame 3.
        assertEquals(WHITE, shown(sheet));
        sheet.nextFrame();
        assertEquals(GREEN, shown(sheet));
        sheet.nextFrame();
        assertEquals(WHITE, shown(sheet));
        // The copy constructor is expected to share the frames array itself rather than a copy of
        // it.
        assertSame(sheet.frames, new Animation(sheet).frames);

        // A frame every 2 updates, 2 passes of 2 frames: 8 updates, moving 1 right and 2 down each.
        Animation played = Animation.createFrom(sheet, 1, 2, 0, 2, 100, (byte) 0);
        int updates = 0;
        // The cap of 20 stops the loop if the animation never ends.
        while (played.active && updates < 20) {
            played.update();
            updates++;
        }
        assertEquals(8, updates);
        assertEquals(8, played.x);
        assertEquals(16, played.y);
        // Green is frame 1, the last entry of the sequence {3, 1}, which stays shown once playing
        // ends.
        assertEquals(GREEN, shown(played));
    }

    @Test
    public void drawsHideMirrorAndTurn() {
        Animation hero = hero();
        Image image = Image.createImage(2, 2);
        hero.draw(image.getGraphics(), 0, 0, 0, TOP_LEFT);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, pixels(image));
        // The pixel orders show that -1 mirrors left to right and -2 turns the image by half a
        // turn.
        hero.drawFlipped(image.getGraphics(), 0, 0, 0, (byte) -1, TOP_LEFT);
        assertArrayEquals(new int[] {GREEN, RED, WHITE, BLUE}, pixels(image));
        hero.drawFlipped(image.getGraphics(), 0, 0, 0, (byte) -2, TOP_LEFT);
        assertArrayEquals(new int[] {WHITE, BLUE, GREEN, RED}, pixels(image));
        hero.visible = false;
        image = black(2, 2);
        hero.draw(image.getGraphics(), 0, 0, 0, TOP_LEFT);
        // new int[4] is all zeros, meaning the black image is left untouched when the animation is
        // hidden.
        assertArrayEquals(new int[4], pixels(image));
    }

    @Test
    public void textBouncesHoldsThenEnds() {
        Animation text = Animation.createText("Go", 0, 0, (byte) 1);
        // Style 1 is bold, so the cell is exactly as wide as "Go" in the bold font.
        assertEquals(Screen.stringWidth((byte) 1, "Go"), text.cellWidth);
        int highest = 0;
        int updates = 0;
        while (text.active && updates < 40) {
            text.update();
            // Upward offsets are negative, so the minimum is the highest point of the bounce.
            highest = Math.min(highest, text.offsetY);
            updates++;
        }
        // 17 updates of shrinking bounces, then 8 held at rest (400 ms).
        assertEquals(-10, highest);
        assertEquals(0, text.offsetY);
        assertEquals(25, updates);

        // Drawn bottom centred on its place.
        Image image = black(40, 40);
        text.setOffset(20, 30);
        text.drawEffect(image.getGraphics(), 0, 0);
        int[] rgb = pixels(image);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == WHITE) {
                lit++;
                // i / 40 is the row; every lit pixel lies above row 30, so the text's bottom edge
                // sits at its y.
                assertTrue(i / 40 < 30);
            }
        }
        assertTrue(lit > 0);
    }

    @Test
    public void tilesDrawPlainAndMirroredPieces() {
        Image image = Image.createImage(6, 1);
        int[][] coords = {{0, 0, 2, 1}}; // the top row of hero0: red, green
        // Entry 1 of the piece picks group 1: the row plain at 1, and mirrored to end at 6.
        int[][][] layouts = {{{0, 0, 0, 1}}, {{0, 1, 0, 1}, {0, 6, 0, -1}}};
        hero().drawTiles(image.getGraphics(), coords, layouts, new int[][][] {{{0, 1}}}, (byte) 0, (byte) 0, 0, 0);
        // Columns 0 and 3 stay white because no piece covers them in the fresh image.
        assertArrayEquals(new int[] {WHITE, RED, GREEN, WHITE, GREEN, RED}, pixels(image));
    }

    // Mode 2: 40 updates, each fading and pulling the particles down.
    @Test
    public void fallingBurstFadesAndEnds() throws Exception {
        Animation burst = Animation.createEffect((byte) 2, 200, 10, 0, 0, 2000);
        Screen.animations.addElement(burst);
        // Waits up to 10 s for the engine to end the effect, checking once per tick.
        for (int i = 0; i < 200 && burst.active; i++) {
            Thread.sleep(50);
        }
        Screen.animations.removeElement(burst);
        assertFalse(burst.active);
        Image image = Image.createImage(400, 400);
        burst.drawEffect(image.getGraphics(), 0, 0);
        int[] rgb = pixels(image);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The image starts white, so any non-white pixel is a particle.
            if (rgb[i] != WHITE) {
                lit++;
                // The expected colour is 0xFFE000 with 40 steps of 0x040400 removed, which is
                // 0x5F4000.
                assertEquals(0xFFE000 - 40 * 0x040400, rgb[i]);
                // Every particle lies below row 10, its start y, because the fall has pulled them
                // down.
                assertTrue(i / 400 > 10);
            }
        }
        assertTrue(lit > 0);
    }

    // Mode 4: speeds of up to 4 pixels lose a quarter pixel an update, so all stop by 16.
    @Test
    public void slowingBurstStops() {
        Animation burst = Animation.createEffect((byte) 4, 100, 100, 0, 0, 5000);
        int[][] drawn = new int[18][];
        for (int i = 0; i < 18; i++) {
            Image image = Image.createImage(200, 200);
            burst.drawEffect(image.getGraphics(), 0, 0);
            drawn[i] = pixels(image);
            burst.update();
        }
        // The first update must move something, while the draws after updates 16 and 17 must match
        // exactly, showing that everything has stopped.
        assertFalse(java.util.Arrays.equals(drawn[0], drawn[1]));
        assertArrayEquals(drawn[16], drawn[17]);
    }

    @Test
    public void lineMovesByItsStepsAndDrawsBlack() {
        Animation line = Animation.createEffect((byte) 3, 10, 10, 2, 1, 0);
        line.update();
        line.update();
        // Two updates with steps 2 and 1 move the line from (10, 10) to (14, 12).
        assertEquals(14, line.x);
        assertEquals(12, line.y);
        Image image = Image.createImage(20, 20);
        line.drawEffect(image.getGraphics(), 0, 0);
        assertEquals(BLACK, pixel(image, 14, 12));
        assertEquals(BLACK, pixel(image, 18, 10));
    }

    @Test
    public void flashAlternatesReachesTheEdgeOnItsSideAndEnds() {
        // edge is the last column of a screen-wide image.
        int edge = Screen.width - 1;
        Animation right = Animation.createEffect((byte) 6, 40, 20, 1, 0, 100);
        right.update();
        Image image = black(Screen.width, 40);
        right.drawEffect(image.getGraphics(), 0, 0);
        assertEquals(WHITE, pixel(image, edge, 20));
        assertEquals(BLACK, pixel(image, 0, 20));
        right.update();
        right.drawEffect(image.getGraphics(), 0, 0);
        // The second update is expected to draw the colour 0xEFD700 at the edge and to end the
        // effect.
        assertEquals(0xEFD700, pixel(image, edge, 20));
        assertFalse(right.active);

        Animation left = Animation.createEffect((byte) 6, 40, 20, -1, 0, 100);
        image = black(Screen.width, 40);
        // A negative direction is expected to draw at the left edge even before any update,
        // leaving the right edge black.
        left.drawEffect(image.getGraphics(), 0, 0);
        assertEquals(0xEFD700, pixel(image, 0, 20));
        assertEquals(BLACK, pixel(image, edge, 20));
    }

    @Test
    public void shakenFrameJittersUntilTheShakeEnds() {
        Animation hero = hero();
        hero.setOffset(10, 10);
        hero.shake(2);
        boolean moved = false;
        // The jitter is random, so 20 draws are taken and only one of them has to be off the rest
        // position.
        for (int i = 0; i < 20; i++) {
            Image image = black(24, 24);
            hero.drawEffect(image.getGraphics(), 0, 0);
            moved |= pixel(image, 10, 10) != RED || pixel(image, 11, 11) != WHITE;
        }
        assertTrue(moved);
        // Two updates use up shake(2), so the frame is then drawn at rest again with red at (10,
        // 10) and white at (11, 11).
        hero.update();
        hero.update();
        Image image = black(24, 24);
        hero.drawEffect(image.getGraphics(), 0, 0);
        assertEquals(RED, pixel(image, 10, 10));
        assertEquals(WHITE, pixel(image, 11, 11));
    }
}
