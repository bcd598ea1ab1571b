import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 *
 *  Holds one image of an animation: a loaded file, a cell of a sheet or a transformed copy
 */
public class Frame {
    public Image image; // Null when no image was loaded; such a frame draws nothing
    public int width;
    public int height;

    /*
     * Load the image resource /name.png; a missing image throws.
     * The flag has no use here.
     */
    public Frame(String name, boolean flag) {
        try {
            setImage(Image.createImage("/" + name + ".png"));
        } catch (IOException ex) {
            throw new RuntimeException(name);
        }
    }

    /*
     * The cell under a MIDP transform, e.g. 0 = none; a null cell gives an empty frame
     */
    public Frame(Frame cell, int transform) {
        if (cell != null) {
            setImage(Image.createImage(cell.image, 0, 0, cell.width, cell.height, transform));
        }
    }

    /*
     * The cell at column col, row row of a sheet
     */
    public Frame(Frame sheet, int col, int row, int cellWidth, int cellHeight) {
        setImage(Image.createImage(sheet.image, col * cellWidth, row * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE));
    }

    private void setImage(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public void draw(Graphics graphics, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
