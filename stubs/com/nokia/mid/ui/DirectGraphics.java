// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws the flips and
// counter-clockwise turns through MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
            case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
            // Combined manipulations such as FLIP_HORIZONTAL | ROTATE_90 land here and draw
            // unturned in this stub, while the Nokia API applies both.
            default: transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
