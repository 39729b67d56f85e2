import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite has two drawing modes: a grid of equal cells from one image (draw with a cell), or sequences of
 * frames built from image regions (draw, update).
 */
public class AnimPlayer {
    private Image image;
    private QuestTable[] regionGroups;
    public Cell sequences[] = null;
    private Image[] images = null;
    private short sequenceIndex = 0;
    private int frameTicks = 0;
    protected byte frameIndex = 0x00;
    public final boolean looping = true, flipped = false;
    private boolean repeat, playing, mirrored;
    private int positionX, positionY;
    private int frameWidth = 0, frameHeight = 0, columns = 0, rows = 0, anchorX = 0, anchorY = 0;

    public AnimPlayer(Image i, int w, int h) {
        this(w, h);
        this.setImage(i);
    }

    public AnimPlayer(int w, int h) {
        this.frameWidth = w;
        this.frameHeight = h;
    }

    public AnimPlayer(Cell[] sequences, QuestTable[] regionGroups, Image[] images) {
        this.sequences = sequences;
        this.regionGroups = regionGroups;
        this.images = images;
    }

    public AnimPlayer() {
        sequences = null;
        sequences = new Cell[103];
        for (int i = 0; i < this.sequences.length; i++) {
            this.sequences[i] = null;
        }
    }

    private void setImage(Image i) {
        if (image != null) {
            image = null;
        }
        image = i;
        // Integer division drops a partial last column or row; frameWidth and frameHeight must be
        // non-zero, so the two-int constructor must have been used.
        columns = image.getWidth() / frameWidth;
        rows = image.getHeight() / frameHeight;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    protected void drawFrame(Graphics g, int x, int y, int sx, int sy, int transform) {
        if (transform == 0) {
            GraphicsUtil.drawImageClipped(g, x, y, frameWidth, frameHeight, sx * frameWidth, sy * frameHeight, image);
        } else {
            GraphicsUtil.drawImageTransformed(g, x, y, frameWidth, frameHeight, sx * frameWidth, sy * frameHeight, image, transform);
        }
    }

    public void draw(Graphics g, int x, int y, int index) {
        // The index runs row by row: with 4 columns, index 6 is column 2, row 1.
        drawFrame(g, x - anchorX, y - anchorY, index % columns, index / columns, 0);
    }

    public void draw(Graphics g, int x, int y) {
        drawElements(g, sequences[sequenceIndex].frames[frameIndex].elementCount, sequences[sequenceIndex].frames[frameIndex], regionGroups[sequences[sequenceIndex].imageGroup], x - anchorX, y - anchorY);
    }

    public void update() {
        if (playing && sequences[sequenceIndex].frameCount > 1) {
            frameTicks++;
            // A frame ends when ticks*25 reaches duration*10-50. For duration 20 that is 150,
            // reached on tick 6; a duration of 5 or less ends the frame on the first tick.
            if ((frameTicks * 25) >= (sequences[sequenceIndex].frames[frameIndex].duration * 10 - 50)) {
                if (frameIndex < sequences[sequenceIndex].frameCount - 1) {
                    frameIndex++;
                    frameTicks = 0;
                } else {
                    frameIndex = 0;
                    frameTicks = 0;
                    // At the last frame the sequence wraps to 0 and keeps playing only if repeat
                    // is set, so a non-repeating sequence stops on frame 0.
                    playing = repeat;
                }

            }
        }
    }

    /**
     * Turning repeat on restarts the sequence from frame 0; turning it off lets the current pass
     * finish.
     */
    public void setLooping(boolean repeat) {
        this.repeat = repeat;
        if (repeat) {
            playing = true;
            frameIndex = 0x00;
            frameTicks = 0;
        }
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;

    }

    public byte getFrame() {
        return frameIndex;
    }

    public void setFrame(byte frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Frame index is reset but frameTicks is not, so leftover ticks carry into the new sequence's
     * first frame.
     */
    public void setAnimation(short sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
        this.setFrame((byte) 0);
    }

    public short getAnimation() {
        return sequenceIndex;
    }

    public byte getFrameCount() {
        return sequences[sequenceIndex].frameCount;
    }

    private void drawElements(Graphics g, int count, Grid frame, QuestTable regions, int dtx, int dty) {
        int region = 0,
                kind = 0, dx = 0, dy = 0;

        for (int i = 0; i < count; i++) {
            kind = frame.elements[i].kind;
            region = frame.elements[i].region;
            // Element offsets are stored relative to a fixed origin of 125, 115, which is
            // subtracted here.
            dx = frame.elements[i].posX + dtx - 125;
            dy = frame.elements[i].posY + dty - 115;
            // Kind picks the transform passed to drawImageTransformed: unmirrored 0, 1, 4;
            // mirrored 1, 0, 2. Kinds other than 0 to 2 are not drawn.
            if (this.mirrored == false) {
                switch (kind) {
                    case 0:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 0);
                        break;
                    case 1:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 1);
                        break;
                    case 2:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 4);
                        break;
                }
            } else {
                switch (kind) {
                    case 0:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 1);
                        break;
                    case 1:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 0);
                        break;
                    case 2:
                        GraphicsUtil.drawImageTransformed(g, dx, dy, regions.entries[region].width, regions.entries[region].height, regions.entries[region].left, regions.entries[region].top, images[sequences[sequenceIndex].imageGroup], 2);
                        break;
                }
            }
        }
    }

    public void setReferencePoint(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    public void move(int x, int y) {
        positionX += x;
        positionY += y;
    }

    public int getX() {
        return positionX;
    }

    public int getY() {
        return positionY;
    }
}
