import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite has two drawing modes: a grid of equal cells from one image (drawCell), or sequences of
 * frames built from image regions (drawCurrentFrame, advance).
 */
public class AnimatedSprite {
    private Image image;
    private ImageRegions[] frameSets;
    public AnimationSequence sequences[] = null;
    private Image[] images = null;
    private short sequenceIndex = 0;
    private int frameTicks = 0;
    protected byte frameIndex = 0x00;
    public final boolean looping = true, flipped = false;
    private boolean repeat, playing;
    private int positionX, positionY;
    private int frameWidth = 0, frameHeight = 0, columns = 0, rows = 0, anchorX = 0, anchorY = 0;

    public AnimatedSprite(Image i, int w, int h) {
        this(w, h);
        this.setImage(i);
    }

    public AnimatedSprite(int w, int h) {
        this.frameWidth = w;
        this.frameHeight = h;
    }

    public AnimatedSprite(AnimationSequence[] sequences, ImageRegions[] frameSets, Image[] images) {
        this.sequences = sequences;
        this.frameSets = frameSets;
        this.images = images;
    }

    public AnimatedSprite() {
        sequences = null;
        sequences = new AnimationSequence[103];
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

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    protected void drawFrame(Graphics g, int x, int y, int sx, int sy, int transform) {
        if (transform == 0) {
            ImageUtil.drawRegion(g, x, y, frameWidth, frameHeight, sx * frameWidth, sy * frameHeight, image);
        } else {
            ImageUtil.drawRegionTransformed(g, x, y, frameWidth, frameHeight, sx * frameWidth, sy * frameHeight, image, transform);
        }
    }

    public void drawCell(Graphics g, int x, int y, int index) {
        // The index runs row by row: with 4 columns, index 6 is column 2, row 1.
        drawFrame(g, x - anchorX, y - anchorY, index % columns, index / columns, 0);
    }

    public void drawCurrentFrame(Graphics g, int x, int y) {
        drawElements(g, sequences[sequenceIndex].frames[frameIndex].elementCount, sequences[sequenceIndex].frames[frameIndex], frameSets[sequences[sequenceIndex].imageIndex], x - anchorX, y - anchorY);
    }

    public void advance() {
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
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        if (repeat) {
            playing = true;
            frameIndex = 0x00;
            frameTicks = 0;
        }
    }

    public void setSequenceFlag(boolean flag) {
        this.sequences[sequenceIndex].mirrored = flag;

    }

    public byte getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(byte frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Frame index is reset but frameTicks is not, so leftover ticks carry into the new sequence's
     * first frame.
     */
    public void setSequenceIndex(short sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
        this.setFrameIndex((byte) 0);
    }

    public short getSequenceIndex() {
        return sequenceIndex;
    }

    public byte getFrameCount() {
        return sequences[sequenceIndex].frameCount;
    }

    private void drawElements(Graphics g, int count, SpriteFrameList frame, ImageRegions regions, int dtx, int dty) {
        int t = 0,
                ti = 0, dx = 0, dy = 0;

        for (int i = 0; i < count; i++) {
            ti = frame.elements[i].kind;
            t = frame.elements[i].regionIndex;
            // Element offsets are stored relative to a fixed origin of 125, 115, which is
            // subtracted here.
            dx = frame.elements[i].dx + dtx - 125;
            dy = frame.elements[i].dy + dty - 115;
            // Kind picks the transform passed to drawRegionTransformed: unmirrored 0, 1, 4;
            // mirrored 1, 1, 5. Kinds other than 0 to 2 are not drawn.
            if (this.sequences[sequenceIndex].mirrored == false) {
                switch (ti) {
                    case 0:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 0);
                        break;
                    case 1:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 1);
                        break;
                    case 2:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 4);
                        break;
                }
            } else {
                switch (ti) {
                    case 0:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 1);
                        break;
                    case 1:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 1);
                        break;
                    case 2:
                        ImageUtil.drawRegionTransformed(g, dx, dy, regions.regions[t].width, regions.regions[t].height, regions.regions[t].srcX, regions.regions[t].srcY, images[sequences[sequenceIndex].imageIndex], 5);
                        break;
                }
            }
        }
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    public void translate(int x, int y) {
        positionX += x;
        positionY += y;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }
}
