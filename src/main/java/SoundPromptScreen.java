/*
 * Shows a sound on/off prompt, then two logos in turn, and then hands off to the menu through the
 * load screen. The state field drives paint, update and handleInput. In state -1 the prompt is
 * drawn and keys are read. confirmSound switches to state 0, where each update advances a frame
 * counter that drawLogo maps to the logo sequence.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundPromptScreen extends BaseScreen {

    private Image logoImage;
    private Image logoImage2;
    private int frame;

    /**
     * The two paths are queued in this order, and load takes the images back from game.nextImage
     * in the same order, so the first path becomes logoImage.
     */
    public SoundPromptScreen(GameCanvas canvas) {
        this.game = canvas;
        this.resources = new Vector<String>();
        this.resources.addElement("/logo128.png");
        this.resources.addElement("/logo0.png");
    }

    public void load() {
        logoImage = game.nextImage();
        logoImage2 = game.nextImage();
    }

    public void paint(Graphics g) {
        switch (state) {
            case -1:
                drawPrompt(g);
                break;
            case 0:
                drawLogo(g);
                break;
        }
        game.paintSoftKeys(g);
    }

    public void update() {
        switch (state) {
            case -1:
                updatePrompt();
                break;
            case 0:
                advanceFrame();
                break;
        }
    }

    public void handleInput() {
        switch (state) {
            case -1:
                // Exact equality with 32768 or 65536 turns sound on or off, so these two match
                // only when that value alone is pressed; the 16416 test fires when any of its bits
                // is set.
                if (game.pressedKeys == 32768) {
                    game.soundEnabled = true;
                    confirmSound();
                }
                if (game.pressedKeys == 65536) {
                    game.soundEnabled = false;
                    confirmSound();
                }
                if ((game.pressedKeys & 16416) != 0) {
                    game.soundEnabled = true;
                    confirmSound();
                }
                break;
        }
    }

    public void release() {
        System.gc();
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void updatePrompt() {
    }

    private void drawPrompt(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.setFont(GameUtil.smallFont);
        // Anchor 17 is HCENTER plus TOP in MIDP Graphics, so the text is centred on x 64 of the
        // 128 px wide screen.
        g.drawString("是否开启声音？", 64, 80, 17);
    }

    public void confirmSound() {
        setState((byte) 0);
        game.setSoftKeys(-1, -1);
        resetFrame();
    }

    private void resetFrame() {
        frame = 0;
    }

    private void advanceFrame() {
        frame++;
    }

    private void drawLogo(Graphics g) {
        // frame / 80 picks the phase: frames 0–79 swipe in the first logo, and frames 80–159 swipe
        // in the second, with frame % 80 restarting its count at 0. From frame 160 on, each paint
        // starts the load screen toward the menu and drops both images.
        switch (frame / 80) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 160);
                GameUtil.drawSwipe(g, frame, 70, 0, logoImage, 64 - (logoImage.getWidth() / 2), 80 - (logoImage.getHeight() / 2), 5);
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 160);
                GameUtil.drawSwipe(g, frame % 80, 70, 0, logoImage2, 64 - (logoImage2.getWidth() / 2), 80 - (logoImage2.getHeight() / 2), 5);
                break;
            case 2:
                this.game.m_MenuScrn.exitMenu();
                this.game.m_LoadScrn.start(this.game.m_SplashSrcn, this.game.m_MenuScrn);
                this.logoImage2 = null;
                this.logoImage = null;
                break;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
