/*
 * MIDlet base that runs the SMS purchase dialog: showDialog puts an SmsFeeCanvas for an item on
 * the display, sendFee hands each fee message to the billing service, and onSendResult returns to
 * the screen the dialog was opened from and grants or cancels the item.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    /**
     * Set while a message is being sent; the dialog ignores keys until it is cleared.
     */
    static boolean blockInput = false;
    int itemId;
    SmsBilling billing = new SmsBilling();
    SmsFeeCanvas dialog;
    Displayable returnTo;
    int width;
    int height;
    int leftKey;
    int rightKey;

    public BaseMidlet(int width, int height, int leftKey, int rightKey) {
        this.width = width;
        this.height = height;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    /**
     * code and price are not used by the dialog.
     */
    public void showDialog(String title, String body, Displayable returnTo, String code, int itemId,
            int price, boolean mirror, int smsCount, Drawable backdrop) {
        this.returnTo = returnTo;
        this.itemId = itemId;
        dialog = new SmsFeeCanvas(this, title, body, leftKey, rightKey, width, height, mirror, smsCount, backdrop);
        Display.getDisplay(this).setCurrent(dialog);
    }

    /**
     * Sends one fee message; a sent message advances the dialog, an unsent one ends the purchase
     * as cancelled.
     */
    void sendFee(int message) {
        if (billing.send(message)) {
            dialog.advance();
        } else {
            blockInput = false;
            onSendResult(false);
        }
    }

    void onSendResult(boolean ok) {
        dialog.stop();
        Display.getDisplay(this).setCurrent(returnTo);
        if (ok) {
            grantItem(itemId);
        } else {
            cancelPurchase(itemId);
        }
    }

    public abstract void grantItem(int itemId);

    public abstract void cancelPurchase(int itemId);
}
