import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 *
 *  Handle a flash like Animation
 */
public class Animation {
    /*
     * Animation frames
     */

    public Frame[] frames;
    /*
     * Sequency of frame for animations
     */
    private byte[] sequence; // Array of keyframes used for animation; defines which frames to play, and in what order
    private int frameIndex = 0; // Current frame index in the animation sequence
    public int x = 0; // X position of the animation on the screen
    public int y = 0; // Y position of the animation on the screen
    public boolean visible = true; // Determines whether the animation is currently visible on the screen
    public int cellWidth; // Width of a single animation frame or grid cell
    public int cellHeight; // Height of a single animation frame or grid cell
    private byte[][] sequenceTable; // Two-dimensional array storing different animation sequences
    public int offsetY; // Vertical offset used for bouncing effects
    private byte mode = 0; // Effect type: 0 = frames, 2/4 = particles, 3 = line, 5 = bouncing text, 6 = flash
    public int repeats = -1; // Remaining loops of the sequence; negative loops indefinitely
    private int timer; // Animation frame timer: increases by 50 on each update
    private int duration; // Duration of the current animation sequence or step
    private int stepX; // Horizontal step added to x on each update; its sign selects the direction of some effects
    private int stepY; // Vertical step added to y on each update
    private int speed; // Vertical speed applied to offsetY
    public boolean active = true; // Whether the animation is currently playing
    private boolean stopAfterRepeats; // If true, the animation stops once its repeats run out
    public boolean flagged;
	
    /*
     * Remaining updates of the shake effect
     */
    private int delay = -1;
	
	
    /*
     * Used to select font when displaying text
     */
    private String text;
    private int textStyle;
    /*
     * Used in particle effects
     * Stored positions, velocities and sizes of the particles*/
    private int[][] positions;
    private short[][] velocities;
    private int color = 0xFFE000;
    private byte[] sizes;
    private boolean[] enabled;

    /*
     * Initialize frames.
     * Parameters :
     * - name: The base filename of the sprite
     * - count: Number of frames
     * - mode: 0 = one image per frame with cell size, 1 = one image per frame, 2 = frames cut from a single sheet
     * - cellW: Width of a cell
     * - cellH: Height of a cell
     * - flag: Passed on when loading each image
     */
    public Animation(String name, byte count, boolean flag) {
        init(name, count, (byte) 1, (byte) 0, (byte) 0, flag);
    }

    public Animation(String name, byte count, byte mode, byte cellW, byte cellH, boolean flag) {
        init(name, count, mode, cellW, cellH, flag);
    }

    /**
     * Modes 0 and 1 load one image per frame, named name plus index, e.g. "hero0" and "hero1".
     * Mode 2 slices a single sheet.
     */
    private void init(String name, byte count, byte mode, byte cellW, byte cellH, boolean flag) {
        byte frameCount = count;
        frames = new Frame[frameCount];

        if (mode == 0) {
            this.cellWidth = cellW;
            this.cellHeight = cellH;

            Frame[] cells = new Frame[frameCount];
            // If a load throws, the loop ends there, and that cell and every later one stay null.
            try {
                for (int i = 0; i < frameCount; i++) {
                    cells[i] = new Frame(new StringBuffer(name).append(i).toString(), flag);
                }
            } catch (Exception ex) {
            }
            for (int i = 0; i < frameCount; i++) {
                frames[i] = new Frame(cells[i], 0);
            }
            // Modes 0 and 2 play their frames in stored order, 0 to count-1.
            sequence = new byte[frameCount];
            for (byte idx = 0; idx < frameCount; idx++) {
                sequence[idx] = idx;
            }

            return;
        }
        if (mode == 1) {
            Frame[] cells = new Frame[frameCount];
            try {
                for (int i = 0; i < frameCount; i++) {
                    cells[i] = new Frame(new StringBuffer(name).append(i).toString(), flag);
                }
            } catch (Exception ex) {
            }
            for (int i = 0; i < frameCount; i++) {
                frames[i] = new Frame(cells[i], 0);
            }
            // Mode 1 builds no sequence, so setSequence must run before drawSequence, nextFrame or
            // setFrame.
            return;
        }
        if (mode == 2) {
            this.cellWidth = cellW;
            this.cellHeight = cellH;

            Frame[] cells = new Frame[frameCount];
            Frame sheet = new Frame(name, flag);
            // Cells are cut row by row. For example, a 64x32 sheet with 16x16 cells gives 4
            // columns and 2 rows, and cells 4 to 7 form the second row. Cutting stops at count.
            int columns = sheet.width / this.cellWidth;
            int rows = sheet.height / this.cellHeight;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns && index < frameCount; col++) {
                    cells[index] = new Frame(sheet, col, row, this.cellWidth, this.cellHeight);
                    index++;
                }
            }

            for (int i = 0; i < frameCount; i++) {
                frames[i] = new Frame(cells[i], 0);
            }
            sequence = new byte[frameCount];
            for (byte idx = 0; idx < frameCount; idx++) {
                sequence[idx] = idx;
            }
            return;
        }
    }

    /*
     * Simple copy constructor
     */
    public Animation(Animation other) {
        // The arrays are shared, not copied, so changing their contents affects both animations.
        // Mode, repeats, timer, active and text keep their defaults.
        frames = other.frames;
        sequence = other.sequence;
        frameIndex = other.frameIndex;
        x = other.x;
        y = other.y;
        offsetY = other.offsetY;
        visible = other.visible;
        cellWidth = other.cellWidth;
        cellHeight = other.cellHeight;
        duration = other.duration;
        sequenceTable = other.sequenceTable;
    }

    private Animation(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    private Animation() {
    }

    /*
     * Set frame
     */
    public final void setFrame(int i) {
        // An out-of-range index is ignored and the current frame is kept.
        if (i < this.sequence.length) {
            this.frameIndex = (byte) i;
        }
    }

    /*
     * Set offset value
     */
    public final void setOffset(int x, int y) {
        // The casts to short wrap values outside -32768..32767.
        this.x = (short) x;
        this.y = (short) y;
    }

    /*
     * Advance to the next frame, wrapping to the first
     */
    public final void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }
    }

    /*
     * Set frame sequence
     */
    public final void setSequence(byte[] sequence) {
        this.sequence = sequence;
        this.frameIndex = 0;
        this.timer = 0;
    }

    /*
     * Draw current frame
     */
    public final void draw(Graphics graphics, int frame, int dx, int dy, int anchor) {
        // Effect modes draw through drawEffect and ignore both visible and the frame argument.
        if (this.mode == 2 || this.mode == 4 || this.mode == 3) {
            drawEffect(graphics, dx, dy);
            return;
        }
        if (visible) {
            int px = x + dx;
            int py = y + dy;
            frames[frame].draw(graphics, px, py, anchor);
        }
    }

    /*
     * Draw current frame
     */
    public final void drawFlipped(Graphics graphics, int frame, int dx, int dy, byte flip, int anchor) {
        int px = x + dx;
        int py = y + dy;
        // -1 mirrors the image and -2 turns it upside down.
        if (flip == -1) {
            graphics.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, Sprite.TRANS_MIRROR, px, py, anchor);
        } else if (flip == -2) {
            graphics.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, Sprite.TRANS_ROT180, px, py, anchor);
        } else {
            graphics.drawRegion(frames[frame].image, 0, 0, frames[frame].width, frames[frame].height, Sprite.TRANS_NONE, px, py, anchor);
        }
    }

    /*
     * Draw current frame sequency
     */
    public final void drawSequence(Graphics graphics, int dx, int dy, int anchor) {
        // frameIndex points into sequence, and the entry found there picks the frame.
        draw(graphics, this.sequence[this.frameIndex], dx, dy, anchor);
    }

    /*
     * Draw current frame, for special animation types
     */
    public void drawEffect(Graphics graphics, int dx, int dy) {
        try {
            if (this.mode == 2 || this.mode == 4) {
                graphics.setColor(color);
                // Positions are fixed point with 10 fractional bits. For example, 5120 >> 10 puts
                // the particle at pixel 5.
                for (int particle = 0; particle < 5; particle++) {
                    if (enabled[particle]) {
                        graphics.fillRect(
                                (positions[particle][0] >> 10) + dx + x,
                                (positions[particle][1] >> 10) + dy + y,
                                sizes[particle],
                                sizes[particle]);
                    }
                }
            } else if (this.mode == 6) {
                // update toggles frameIndex between 0 and 1 on every call, so the flash alternates
                // between the two colors.
                if (frameIndex == 0) {
                    graphics.setColor(0xEFD700);
                } else {
                    graphics.setColor(0xFFFFFF);
                }

                // A positive stepX puts the circle at x and runs the band to the right screen
                // edge. Otherwise the circle ends at x and the band runs from the left edge.
                if (stepX > 0) {
                    int split = x + 15;
                    graphics.fillArc(x, y - 15, 30, 30, 0, 360);
                    graphics.fillRect(split, y - 15, Screen.width - split, 30);
                } else {
                    graphics.fillArc(x - 30, y - 15, 30, 30, 0, 360);
                    graphics.fillRect(0, y - 15, x - 15, 30);

                }
            } else if (this.mode == 3) {
                // The line is drawn at x,y alone, and dx and dy are not applied.
                graphics.setColor(0);
                if (stepX > 0) {
                    graphics.drawLine(x, y, x + 4, y - 2);
                } else {
                    graphics.drawLine(x - 4, y - 2, x, y);
                }
            } else {
                if (!visible) {
                    return;
                }
                int textX = this.x + dx;
                int textY = this.y + dy;
                if (text != null) {
                    Screen.drawText(graphics, text, textX, textY, textStyle, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                // While delay is still positive, the frame is jittered on every draw to make a
                // shake.
                if (delay > 0) {
                    textX += Screen.random(-4, 5);
                    textY += Screen.random(-1, 2);
                }
                byte index = sequence[frameIndex];
                frames[index].draw(graphics, textX, textY);
            }
        } catch (Exception ex) {
            System.out.println("wore");
        }
    }

    /*
     * Create text
     */
    public static Animation createText(String text, int width, int height, byte style) {
        int textWidth = Screen.stringWidth(style, text);
        int textHeight = Screen.fontHeight(style);
        Animation anim = new Animation(textWidth, textHeight);
        anim.textStyle = style;
        anim.text = text;
        anim.stepX = 0;
        anim.speed = -4;
        anim.mode = 5;
        return anim;
    }

    public static Animation createFrom(Animation source, int stepX, int stepY, int i, int repeats, int duration,
            byte unusedByte) {
        Animation copy;
        if (source != null) {
            copy = new Animation(source);
        } else {
            copy = new Animation(0, 0);
        }
        // Mode 0 with stopAfterRepeats set stops after repeats full passes and holds the last frame.
        copy.mode = 0;
        copy.repeats = repeats;
        copy.duration = duration;
        copy.stepX = stepX;
        copy.stepY = stepY;
        copy.speed = 0;
        copy.stopAfterRepeats = true;
        return copy;
    }

    /*
     * Create an effect: 2 = fading, falling particles, 3 = moving line, 4 = particles slowing to a
     * stop, 6 = flash. Particles and the flash end after duration.
     */
    public static Animation createEffect(byte mode, int x, int y, int stepX, int stepY, int duration) {
        Animation anim = new Animation();
        anim.mode = mode;
        anim.x = x;
        anim.y = y;
        anim.stepX = stepX;
        anim.stepY = stepY;
        anim.duration = duration;
        if (mode == 2 || mode == 4) {
            anim.positions = new int[5][2];
            anim.velocities = new short[5][2];
            anim.sizes = new byte[5];
            anim.enabled = new boolean[5];
            // Velocities of up to 4 pixels per update, in the same fixed point as positions.
            for (int particle = 0; particle < 5; particle++) {
                anim.velocities[particle][0] = (short) (Screen.random(-4, 5) << 10);
                anim.velocities[particle][1] = (short) (Screen.random(-4, 5) << 10);
                anim.sizes[particle] = (byte) Screen.random(2, 5);
                anim.enabled[particle] = true;
            }
        }
        return anim;
    }

    /*
     * Shake the frames for the given number of updates
     */
    public final void shake(int updates) {
        this.delay = updates;
    }

    /*
     * Updates object position and properties
     */
    public void update() {
        if (this.active) {
            // The timer grows by 50 on each update. A duration of 200 therefore advances the
            // sequence every 4 updates.
            this.timer += 50;
            if (delay >= 0) {
                delay--;
            }

            switch (this.mode) {
                case 2:
                case 4:
                    if (this.mode != 4) {
                        // Red and green each drop by 4 per update. For example, 0xFFE000 becomes
                        // 0xD7B800 after 10 updates.
                        this.color -= 0x040400; // Fade the particle color
                    }

                    for (int particle = 0; particle < 5; particle++) {
                        if (this.enabled[particle]) {
                            if (this.mode == 4) {
                                this.positions[particle][0] += this.velocities[particle][0];
                                this.positions[particle][1] += this.velocities[particle][1];
                                // In mode 4, each velocity component moves 256 (a quarter pixel)
                                // toward zero per update, so particles slow down and stop.
                                if (this.velocities[particle][0] < 0) {
                                    this.velocities[particle][0] += 256;
                                } else if (this.velocities[particle][0] > 0) {
                                    this.velocities[particle][0] -= 256;
                                }

                                if (this.velocities[particle][1] < 0) {
                                    this.velocities[particle][1] += 256;
                                } else if (this.velocities[particle][1] > 0) {
                                    this.velocities[particle][1] -= 256;
                                }
                            } else {
                                this.positions[particle][0] += this.velocities[particle][0];
                                this.positions[particle][1] += this.velocities[particle][1];
                                // In mode 2, vertical velocity gains 256 per update, so particles
                                // fall faster.
                                this.velocities[particle][1] += 256;
                            }
                        }
                    }

                    if (this.timer >= this.duration) {
                        this.active = false;
                    }
                    break;
                case 3:
                    setOffset(x + this.stepX, y + this.stepY);
                    break;
                case 5:
                    if (this.repeats == -1) {
                        setOffset(x + this.stepX, y);
                        // offsetY rises while speed climbs toward positive, then lands at 0 and
                        // relaunches at half the landing speed. For example, a landing speed of 4
                        // relaunches at -2, then 1 gives -1, and 1/2 truncates to 0, which ends
                        // the bouncing.
                        if ((this.offsetY += this.speed) < 0) {
                            this.speed++;
                            break;
                        } else {
                            this.offsetY = 0;
                            this.speed = -this.speed / 2;
                            if (this.speed == 0) {
                                this.repeats = 1;
                                this.timer = 0;
                            }
                            break;
                        }
                    } else if (this.timer >= 400) {
                        this.active = false;
                        break;
                    }
                    break;
                case 6:
                    this.frameIndex = (this.frameIndex + 1) % 2;
                    if (this.timer >= this.duration) {
                        this.active = false;
                    }
                    break;
                default:
                    setOffset(x + this.stepX, y + this.stepY);
                    this.offsetY += this.speed;
                    // A repeats value of 0 freezes the frame, and a negative value cycles forever.
                    // The count drops only when nextFrame wraps to frame 0.
                    if (this.repeats != 0 && this.timer >= this.duration) {
                        nextFrame();
                        if (this.mode == 0 && this.frameIndex == 0 && this.repeats > 0) {
                            this.repeats--;
                            if (this.repeats <= 0) {
                                // Once the passes run out, the last frame of the sequence stays
                                // shown.
                                setFrame(this.sequence.length - 1);
                                if (this.stopAfterRepeats) {
                                    this.active = false;
                                }
                            }
                        }
                        this.timer = 0;
                    }
                    break;
            }
        }
    }

    /*
     * Draw sprite tile
     */
    public final void drawTiles(Graphics graphics, int[][] coords, int[][][] layouts, int[][][] pieceTable, byte row,
            byte col, int originX, int originY) {
        if (col < 0) {
            return;
        }
        // A negative col means an empty cell. Entry 1 of the piece table picks which layout group
        // to draw.
        int group = pieceTable[row][col][1];
        for (int k = 0; k < layouts[group].length; k++) {
            int[] piece = layouts[group][k];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int sx = coords[piece[0]][0];
            int sy = coords[piece[0]][1];
            int sw = coords[piece[0]][2];
            int sh = coords[piece[0]][3];
            // Each piece holds a coords index, an x offset, a y offset and an orientation. Only 1
            // and -1 draw anything.
            if (piece[3] == 1) {
                int dx = originX + piece[1];
                int dy = originY + piece[2];
                graphics.drawRegion(frames[0].image,
                        sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, 0);
            } else if (piece[3] == -1) {
                // A mirrored piece is shifted left by its width, so it ends at the offset instead
                // of starting there.
                int dx = originX + piece[1] - sw;
                int dy = originY + piece[2];
                graphics.drawRegion(frames[0].image,
                        sx, sy, sw, sh, Sprite.TRANS_MIRROR, dx, dy, 0);
            }
            // The clip is reset to the rectangle read before this piece was drawn.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
