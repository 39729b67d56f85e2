/*
 * Shows a full-screen text box for an SMS payment, paged by splitText, and lets the player page
 * through it, confirm to send, or go back. Key and touch input move the cursor over pages; on the
 * last page, confirming calls send(), which blocks input and asks the host to send. The host then
 * reports back through advance(). When pageCount is above one, progress through the messages is
 * kept in a one-record store, so a restart resumes at the saved message for the same item. A
 * background thread repaints every 30 ms until stop() is called.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// SMS payment notification screen
public class SmsFeeCanvas extends Canvas   implements Runnable {
    int menuState = -1;  // -1 = text view
    public String title;
    public String body;
    /**
     * Indexed first by the page shown (cursor) and then by line; each page holds at most the
     * number of rows that fit in textHeight.
     */
    public String[][] lines;  // wrapped text: [page][line]
    String backLabel;
    /**
     * Static, so it is shared by all instances and set by the most recent splitText call:
     * "Confirm" text when the text fits one page, "Next" otherwise.
     */
    static String actionLabel;
    BaseMidlet host;
    int cursor;
    int width;
    int height;
    int charHeight;
    int boxX;
    int boxY;
    int textWidth;
    int textHeight;
    int titleIndent;
    boolean running;
    int leftKey = -6;
    int rightKey = -7;
    boolean mirrored = false;
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
     */
    static Font font = Font.getFont(0,0,8);
    // record store for SMS payment progress
    private static RecordStore recordStore;
    /**
     * Also the number of times advance() must run before the host is told of success.
     */
    int pageCount = 1;  // Number of SMS messages to send
    Drawable backdrop;
    /**
     * Which message of the multi-message sequence is current; restored from and saved to the
     * "smsrecord" store.
     */
    int pageIndex = 0;

    public SmsFeeCanvas(BaseMidlet host, String title, String body, int left, int right,
              int width, int height, boolean mirror, int pageCount, Drawable backdrop) {
        setFullScreenMode(true);
        this.width = width;
        this.height = height;
        this.charHeight = font.getHeight();
        this.mirrored = mirror;
        this.leftKey = left;
        this.rightKey = right;
        // The box is laid out from the screen size: for 240x320, boxX=30, boxY=53, textWidth=180,
        // textHeight=160 and titleIndent=45.
        this.boxX = this.width / 8;
        this.boxY = this.height / 6;
        this.textWidth = this.width * 3 / 4;
        this.textHeight = this.height / 2;
        this.titleIndent = this.textWidth / 4;
        this.host = host;
        this.pageCount = pageCount;
        this.title = title;
        // Keeps the title inside the box: with textWidth 180 and a title 150 px wide, 180-1-150=29
        // is below 45, so titleIndent becomes 29.
        if (this.textWidth - 1 - font.stringWidth(this.title) < this.titleIndent) {
            this.titleIndent = this.textWidth - 1 - font.stringWidth(this.title);
        }
        this.body = body;
        this.backdrop = backdrop;

        if (pageCount > 1) {
            // Progress must be restored before formatting, because the wrapped text depends on
            // pageIndex.
            restoreProgress();
            formatSmsText();
        } else if (this.body != null) {
            // Rows per page come from one line height plus one pixel of spacing, e.g. 160 / (15+1)
            // = 10 rows.
            this.lines = wrapText(this.body, this.textWidth - 2, this.textHeight / (this.charHeight + 1));
        }
        this.cursor = 0;
        this.menuState = -1;
        this.running = true;
        this.backLabel = "\u8fd4\u56de"; // "Return"
        // Starts the repaint loop; it runs until stop() clears running.
        new Thread(this).start();
    }

    // Generate SMS text for current page
    private void formatSmsText() {
        String p1 = "\u5f53\u524d\u53d1\u9001\u7b2c\u4e00\u6761.\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100"; // "Sending 1st SMS. Customer service: 010-55550100"
        String p2 = "\u5f53\u524d\u53d1\u9001\u7b2c\u4e8c\u6761.\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100";   // "Sending 2nd SMS. Customer service: 010-55550100"
        String p3 = "\u5f53\u524d\u53d1\u9001\u7b2c\u4e09\u6761.\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100"; // "Sending 3rd SMS. Customer service: 010-55550100"
        if (this.body != null) {
            // Only indexes 0 to 2 have text; any other pageIndex leaves lines as they were.
            switch (this.pageIndex) {
                case 0:
                    this.lines = wrapText(this.body + p1, this.textWidth - 2, this.textHeight / (this.charHeight + 1));
                    break;
                case 1:
                    this.lines = wrapText(this.body + p2, this.textWidth - 2, this.textHeight / (this.charHeight + 1));
                    break;
                case 2:
                    this.lines = wrapText(this.body + p3, this.textWidth - 2, this.textHeight / (this.charHeight + 1));
                    break;
            }
        }
    }

    public void run() {
        System.out.println("start");
        while (this.running) {
            repaint();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        this.running = false;
    }

    public void advance() {
        this.pageIndex++;
        // Reaching pageCount means every message has gone out, so success is reported and the
        // index wraps to 0 for the next purchase.
        if (this.pageIndex == this.pageCount) {
            BaseMidlet.blockInput = false;
            this.host.onSendResult(true);
            this.pageIndex = 0;
        } else {
            BaseMidlet.blockInput = false;
            formatSmsText();
        }
        if (this.pageCount > 1) {
            // Stores the item id and page index as single bytes in record 1, so restoreProgress
            // can tell whether saved progress belongs to the current item.
            saveRecord("smsrecord", new byte[]{(byte) this.host.itemId, (byte) this.pageIndex});
        }
    }

    void send() {
        // Setting the flag first makes paint show the sending status and keyPressed ignore keys
        // until advance() clears it.
        BaseMidlet.blockInput = true;
        repaint();
        // Forces the status frame onto the screen now rather than waiting for the repaint thread.
        serviceRepaints();
        host.sendFee(0);
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setFont(font);
        // Eight copies offset by one pixel in the outline color form a border, and the fill-color
        // copy drawn last sits on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    public void drawLines(Graphics g, int y) {
        int i = 0;
        g.setColor(0);
        while (i < this.lines[this.cursor].length) {
            drawOutlinedText(g, this.lines[this.cursor][i], this.boxX + 2,
                           y + (this.charHeight + 1) * i + 2, 16777215, 0, 0);
            i++;
        }
    }

    public static String[][] wrapText(String text, int width, int rows) {
        System.out.println("len==" + width + "row==" + rows);
        return splitText(text, width, rows);
    }

    protected void paint(Graphics g) {
        if (this.backdrop != null) {
            this.backdrop.paint(g);
        }

        // Show "Sending..." status
        if (BaseMidlet.blockInput) {
            if (this.backdrop == null) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.width, this.height);
            }
            g.setColor(255, 255, 255);
            g.drawRect(this.boxX, this.boxY, this.textWidth, this.textHeight);
            g.setFont(font);
            drawOutlinedText(g, "\u53d1\u9001\u4e2d..", this.boxX + 2, this.boxY + 2, 16777215, 0, 0); // "Sending..."
            return;
        }

        if (this.backdrop == null) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.width, this.height);
        }
        g.setColor(255, 255, 255);
        g.drawRect(this.boxX, this.boxY, this.textWidth, this.textHeight);
        g.setFont(font);
        int top = this.boxY;
        if (this.menuState == -1) {
            drawLines(g, top);
            g.setColor(16777215);
        }
        if (this.menuState == -1) {
            if (actionLabel != null) {
                // Anchor 40 is bottom-right and 36 is bottom-left, so mirroring moves each label
                // to the other corner.
                drawOutlinedText(g, actionLabel, this.mirrored ? this.width - 2 : 2, this.height - 2,
                               16777215, 0, this.mirrored ? 40 : 36);
            }
            if (this.backLabel != null) {
                drawOutlinedText(g, this.backLabel, this.mirrored ? 2 : this.width - 2, this.height - 2,
                               16777215, 0, this.mirrored ? 36 : 40);
            }
        }
    }

    public void pointerPressed(int x, int y) {
        // Touches below y=290 act as soft keys: left of x=70 as leftKey, right of x=170 as
        // rightKey, and the middle does nothing.
        if (y > 290) {
            if (x < 70) {
                keyPressed(this.leftKey);
            } else if (x > 170) {
                keyPressed(this.rightKey);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        if (y > 290) {
            if (x < 70) {
                keyReleased(this.leftKey);
            } else if (x > 170) {
                keyReleased(this.rightKey);
            }
        }
    }

    protected void keyPressed(int key) {
        // Mirroring swaps which soft key confirms and which one returns.
        boolean next = (key == this.leftKey && !this.mirrored) || (key == this.rightKey && this.mirrored);
        boolean prev = (key == this.leftKey && this.mirrored) || (key == this.rightKey && !this.mirrored);

        if (BaseMidlet.blockInput) {
            return;
        }

        if (next) {
            // Next page of text, or send on the last page
            if (this.cursor < this.lines.length - 1) {
                this.cursor++;
            } else {
                switch (this.menuState) {
                    case -1:
                        if (!BaseMidlet.blockInput) {
                            // Reloads saved progress before sending so the message index matches
                            // the store.
                            restoreProgress();
                            send();
                        }
                        break;
                }
            }
            return;
        }

        if (prev) {
            // Return action
            switch (this.menuState) {
                case -1:
                    // Going back reports failure to the host.
                    this.host.onSendResult(false);
                    break;
                case 2:
                    this.menuState = -1;
                    break;
            }
            return;
        }

        // Game actions 2 and 5 are LEFT and RIGHT, which page back and forward without sending.
        int gameAction = getGameAction(key);
        if (gameAction == 2 && this.menuState == -1 && this.cursor > 0) {
            this.cursor--;
        }
        if (gameAction == 5 && this.menuState == -1 && this.cursor < this.lines.length - 1) {
            this.cursor++;
        }
    }

    // Split text into pages of lines that fit the given pixel width; "/n" ends a page
    static String[][] splitText(String text, int maxWidth, int linesPerPage) {
        Vector pages = new Vector();
        Vector currentPageLines = new Vector();

        // charIndex counts how many leading characters of the remaining text are being measured;
        // after each break it is reset to 0 and then incremented to 1.
        int charIndex = 1;
        while (charIndex <= text.length()) {
            // For "ab/ncd", at charIndex 4 the last two characters are "/n", so "ab" ends the page
            // and the text restarts as "cd".
            if (charIndex > 1 && text.substring(charIndex - 2, charIndex).equals("/n")) {
                currentPageLines.addElement(text.substring(0, charIndex - 2));
                pages.addElement(currentPageLines);
                currentPageLines = new Vector();
                text = text.substring(charIndex);
                charIndex = 0;
            }
            // When the first charIndex characters are too wide, the line keeps charIndex-1 of them
            // and the overflowing character starts the next line.
            if (charIndex != 0 && font.stringWidth(text.substring(0, charIndex)) > maxWidth) {
                String line = text.substring(0, charIndex - 1);
                // A page is closed after its linesPerPage-th line, so no page holds more rows than
                // fit.
                if (currentPageLines.size() < linesPerPage - 1) {
                    currentPageLines.addElement(line);
                } else {
                    currentPageLines.addElement(line);
                    pages.addElement(currentPageLines);
                    currentPageLines = new Vector();
                }
                text = text.substring(charIndex - 1);
                charIndex = 0;
            }
            charIndex++;
        }
        // Whatever is left after the loop becomes the final line and closes the last page; text
        // ending in "/n" leaves nothing extra.
        if (text.length() > 0) {
            currentPageLines.addElement(text);
            pages.addElement(currentPageLines);
        }

        String[][] result = new String[pages.size()][];
        for (int i = 0; i < result.length; i++) {
            Vector pageLines = (Vector) pages.elementAt(i);
            result[i] = new String[pageLines.size()];
            pageLines.copyInto(result[i]);
        }
        if (result.length == 1) {
            actionLabel = "\u786e\u5b9a"; // "Confirm"
        } else {
            actionLabel = "\u4e0b\u4e00\u6b65"; // "Next"
        }
        return result;
    }

    // Restore send progress from RMS
    public void restoreProgress() {
        byte[] data = loadRecord("smsrecord");
        // Progress saved for another item is ignored, and pageIndex keeps its current value.
        if (data != null && data[0] == this.host.itemId) {
            this.pageIndex = data[1];
        }
    }

    // Save progress to RMS
    public static void saveRecord(String storeName, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] saveData = data;
            // Only record 1 is ever used: a next ID of 1 means nothing has been added yet, so the
            // first save adds it and later saves overwrite it.
            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            // The store is opened and closed on each call, so the static field holds an open store
            // only during the call.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Load data from RMS
    public static byte[] loadRecord(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store gives null, the same result as an error, so callers cannot tell the
            // two apart.
            if (recordStore.getNextRecordID() == 1) {
                recordStore.closeRecordStore();
                recordStore = null;
                return null;
            }
            byte[] data = null;
            data = recordStore.getRecord(1);
            System.out.println("tmp.length==" + data.length);
            recordStore.closeRecordStore();
            recordStore = null;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
