/*
 * Holds a stage's tile layers and draws a scrolling view of them, nine tiles square, through two
 * off-screen images. loadLevel reads a stage's grids from the shared map data, loads its tile
 * sheets and spawns pickups and enemies from the codes in the fourth layer. scrollToward moves the
 * pixel scroll offsets toward a target screen point. updateView turns those offsets into a clamped
 * tile window and calls flipBuffer, which draws only the newly exposed edge into the hidden buffer
 * and swaps buffers. render then copies the front buffer to the screen, offset by the sub-tile
 * remainder and any shake.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * These hold the tile window now shown, with the start column and row inclusive and the end
     * exclusive, nine tiles apart after renderView or updateView. The prev fields hold the window
     * the front buffer was drawn for, which drawScroll compares against.
     */
    private int scrollCol, scrollColEnd;
    private int scrollRow, scrollRowEnd;
    private int prevScrollCol, prevScrollColEnd;
    private int prevScrollRow, prevScrollRowEnd;

    public int mapRows, mapCols;
    public int mapWidthPx = 0;
    public int mapHeightPx = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    public boolean needsRedraw = false;
    /**
     * init overwrites the view size to 144 by 144 before the buffers are made, and 144 px is nine
     * 16 px tiles.
     */
    private int viewWidth = 144;
    private int viewHeight = 176;
    /**
     * A value of 0 means bufferA is the front image shown by render, and 1 means bufferB;
     * flipBuffer draws into the other buffer and then toggles this value.
     */
    private int bufferIndex = 0;

    public int moveMode = 0;
    public boolean shaking = false;
    private int shakeX = 0;
    private int shakeY = 0;

    private Image bufferA = null;
    private Image bufferB = null;
    private Graphics gfxA = null;
    private Graphics gfxB = null;

    public byte[][] groundLayer = null;
    public byte[][] detailLayer = null;
    public byte[][] overlayLayer = null;
    public byte[][] objectLayer = null;
    public byte[][] collisionLayer = null;

    private MapData mapData = null;
    private AnimCursor groundTiles = null;
    private AnimCursor detailTiles = null;
    private AnimCursor overlayTiles = null;
    public Image groundImage = null;
    public Image detailImage = null;
    public Image overlayImage = null;

    public GameCanvas game = null;

    /**
     * This array is indexed by a pickup code 0–6 from the item layer and gives the type passed to
     * Npc.setType; for example, code 3 gives type 8.
     */
    public short[] itemTypes = new short[] { 2, 3, 1, 8, 9, 10, 4 };
    public short[] itemFrames = new short[] { 20, 23, 21, 21, 21, 21, 21 };

    public byte[] rawData = null;
    Image cachedImage = null;
    public boolean scrolling = false;

    public TileMap(GameCanvas canvas) {
        this.game = canvas;
    }

    /**
     * The buffers must exist before any drawing, and loadMap reads game.hud.stageId, so that must
     * already be set. resetScroll puts the view at the map's top-left corner, and clearBuffers,
     * through renderView, is what paints bufferA.
     */
    public void init() {
        viewWidth = 144;
        viewHeight = 144;
        createBuffers();
        loadMap();
        resetScroll();
    }

    /**
     * Drops the references to tile cursors, buffers and layers so they can be collected. Because
     * createBuffers builds only null buffers, the next init makes fresh ones.
     */
    public void release() {
        groundTiles = null;
        detailTiles = null;
        overlayTiles = null;
        mapData = null;
        bufferA = null;
        bufferB = null;
        groundLayer = null;
        detailLayer = null;
        overlayLayer = null;
        objectLayer = null;
        collisionLayer = null;
        cachedImage = null;
        GameUtil.sleep(30);
    }

    /**
     * Reads the whole map file on each call, then builds the stage named by game.hud.stageId.
     */
    public void loadMap() {
        AssetLoader assets = new AssetLoader();
        mapData = assets.loadFile("/map.data");
        loadLevel(game.hud.stageId);
    }

    /**
     * The old tile sheets are released and collection is requested, with a short pause, before the
     * next stage's images load. Stages 0–4 each have their own set of three sheets; any other
     * stage leaves the cursors null but still reads its grids from mapData.
     */
    public void loadLevel(int level) {
        groundTiles = null;
        detailTiles = null;
        overlayTiles = null;
        groundImage = null;
        detailImage = null;
        overlayImage = null;

        if (game.hud.hero != null) {
            game.hud.hero.levelChanges++;
        }

        System.out.println(" level=" + level);
        System.gc();

        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        switch (level) {
            case 0:
                groundImage = GameUtil.loadImage("/map0.png");
                detailImage = GameUtil.loadImage("/map4.png");
                overlayImage = GameUtil.loadImage("/map8.png");
                groundTiles = new AnimCursor(groundImage, 16, 16);
                detailTiles = new AnimCursor(detailImage, 16, 16);
                overlayTiles = new AnimCursor(overlayImage, 16, 16);
                break;
            case 1:
                groundImage = GameUtil.loadImage("/map1.png");
                detailImage = GameUtil.loadImage("/map5.png");
                overlayImage = GameUtil.loadImage("/map9.png");
                groundTiles = new AnimCursor(groundImage, 16, 16);
                detailTiles = new AnimCursor(detailImage, 16, 16);
                overlayTiles = new AnimCursor(overlayImage, 16, 16);
                break;
            case 2:
                groundImage = GameUtil.loadImage("/map2.png");
                detailImage = GameUtil.loadImage("/map6.png");
                overlayImage = GameUtil.loadImage("/map10.png");
                groundTiles = new AnimCursor(groundImage, 16, 16);
                detailTiles = new AnimCursor(detailImage, 16, 16);
                overlayTiles = new AnimCursor(overlayImage, 16, 16);
                break;
            case 3:
                groundImage = GameUtil.loadImage("/map3.png");
                detailImage = GameUtil.loadImage("/map7.png");
                overlayImage = GameUtil.loadImage("/map11.png");
                groundTiles = new AnimCursor(groundImage, 16, 16);
                detailTiles = new AnimCursor(detailImage, 16, 16);
                overlayTiles = new AnimCursor(overlayImage, 16, 16);
                break;
            case 4:
                groundImage = GameUtil.loadImage("/map12.png");
                detailImage = GameUtil.loadImage("/map13.png");
                overlayImage = GameUtil.loadImage("/map14.png");
                groundTiles = new AnimCursor(groundImage, 16, 16);
                detailTiles = new AnimCursor(detailImage, 16, 16);
                overlayTiles = new AnimCursor(overlayImage, 16, 16);
                break;
            default:
                break;
        }

        // Pixel size follows from 16 px tiles: a grid of 20 columns by 30 rows gives 320 by 480
        // px, and scrollToward uses these sizes as its clamp.
        mapRows = mapData.levels[level].rows;
        mapCols = mapData.levels[level].cols;
        mapWidthPx = mapCols * 16;
        mapHeightPx = mapRows * 16;

        groundLayer = null;
        detailLayer = null;
        overlayLayer = null;
        collisionLayer = null;
        objectLayer = null;

        // Layer slots by index are: 0 ground, 1 detail and 2 overlay, drawn in that order; 3 holds
        // the codes read by itemCodeAt, and 4 is the grid searched by findRow and findCol.
        groundLayer = mapData.levels[level].layerSet.layers[0].data;
        detailLayer = mapData.levels[level].layerSet.layers[1].data;
        overlayLayer = mapData.levels[level].layerSet.layers[2].data;
        collisionLayer = mapData.levels[level].layerSet.layers[3].data;
        objectLayer = mapData.levels[level].layerSet.layers[4].data;
        spawnObjects();
    }

    private void createBuffers() {
        // Only missing buffers are created, so a repeat call reuses them, while the Graphics
        // contexts are fetched again each time.
        if (bufferA == null) bufferA = Image.createImage(viewWidth, viewHeight);
        if (bufferB == null) bufferB = Image.createImage(viewWidth, viewHeight);
        gfxA = bufferA.getGraphics();
        gfxB = bufferB.getGraphics();
    }

    public void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        scrollCol = 0;
        scrollColEnd = 0;
        scrollRow = 0;
        scrollRowEnd = 0;
        prevScrollCol = 0;
        prevScrollColEnd = 0;
        prevScrollRow = 0;
        prevScrollRowEnd = 0;
    }

    /**
     * Recreates the buffers if they were released and clears both. It then draws the full current
     * window into bufferA and makes bufferA the front buffer, so the next flipBuffer builds from
     * it.
     */
    public void clearBuffers() {
        if (bufferA == null || bufferB == null) createBuffers();
        gfxA.setClip(0, 0, bufferA.getWidth(), bufferA.getHeight());
        gfxB.setClip(0, 0, bufferB.getWidth(), bufferB.getHeight());
        gfxA.setColor(0, 255, 0);
        gfxA.fillRect(0, 0, bufferA.getWidth(), bufferA.getHeight());
        gfxA.setColor(255, 255, 255);
        gfxB.fillRect(0, 0, bufferB.getWidth(), bufferB.getHeight());
        renderView(gfxA);
        bufferIndex = 0;
        scrolling = false;
    }

    /**
     * Walks every cell of layer 3 in row order. Codes 0–6 become Npc pickups and codes 7–17 become
     * enemies, each placed at the pixel centre of its cell and registered with the HUD. The two
     * ranges do not overlap, so a cell spawns at most one object.
     */
    public void spawnObjects() {
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                if (isPickup(itemCodeAt(y * mapCols + x))) {
                    Npc item = new Npc(game);
                    item.init();
                    item.setType(itemTypes[itemCodeAt(y * mapCols + x)]);
                    // centerY and centerX share one formula, so the column gives the x pixel and
                    // the row gives the y pixel; for example, column 3 and row 2 give (56, 40).
                    item.setPosition(centerY(x), centerX(y));
                    game.hud.addNpc(item);
                }
                if (isEnemy(itemCodeAt(y * mapCols + x))) {
                    Enemy enemy = new Enemy(game);
                    enemy.init();
                    enemy.setStats(enemyFrames(itemCodeAt(y * mapCols + x)));
                    enemy.setPosition(centerY(x), centerX(y));
                    game.hud.addMonster(enemy);
                }
            }
        }
    }

    public boolean isPickup(int t) {
        return t >= 0 && t <= 6;
    }

    public boolean isEnemy(int t) {
        return t >= 7 && t <= 17;
    }

    /**
     * Codes 7–17 pick entries 0–10 of the current stage's row in stringTable.table; for example,
     * code 9 on stage 2 returns table[2][2]. Any other code gives null.
     */
    public int[] enemyFrames(int t) {
        int[] f = null;
        switch (t) {
            case 7: return game.hud.stringTable.table[game.hud.stageId][0];
            case 8: return game.hud.stringTable.table[game.hud.stageId][1];
            case 9: return game.hud.stringTable.table[game.hud.stageId][2];
            case 10: return game.hud.stringTable.table[game.hud.stageId][3];
            case 11: return game.hud.stringTable.table[game.hud.stageId][4];
            case 12: return game.hud.stringTable.table[game.hud.stageId][5];
            case 13: return game.hud.stringTable.table[game.hud.stageId][6];
            case 14: return game.hud.stringTable.table[game.hud.stageId][7];
            case 15: return game.hud.stringTable.table[game.hud.stageId][8];
            case 16: return game.hud.stringTable.table[game.hud.stageId][9];
            case 17: return game.hud.stringTable.table[game.hud.stageId][10];
            default: return f;
        }
    }

    /**
     * Builds the hidden buffer from the front one. With A in front, B is drawn from A, and
     * bufferIndex then toggles so render shows B next.
     */
    public void flipBuffer() {
        if (bufferIndex == 0) {
            drawScroll(gfxB, bufferA);
        } else if (bufferIndex == 1) {
            drawScroll(gfxA, bufferB);
        }
        bufferIndex = 1 - bufferIndex;
    }

    // Draws the newly exposed column and row of tiles, then blits the previous buffer shifted by the scroll delta.
    public void drawScroll(Graphics g, Image src) {
        // This fill shows only where neither the new strip nor the shifted old image lands.
        g.setColor(255, 0, 0);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.fillRect(0, 0, viewWidth, viewHeight);

        // When the window moves right, the new right-most screen column at x 128 takes map column
        // prevScrollColEnd. Only one column is drawn; each scrollToward call moves at most 8 px
        // per axis, so the window shifts by at most one tile per update.
        if (scrollColEnd > prevScrollColEnd) {
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                groundTiles.draw(g, (scrollColEnd - scrollCol - 1) * 16, (y - scrollRow) * 16, groundTile(y * mapCols + prevScrollColEnd));
            }
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                detailTiles.draw(g, (scrollColEnd - scrollCol - 1) * 16, (y - scrollRow) * 16, detailTile(y * mapCols + prevScrollColEnd));
            }
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                overlayTiles.draw(g, (scrollColEnd - scrollCol - 1) * 16, (y - scrollRow) * 16, overlayTile(y * mapCols + prevScrollColEnd));
            }
        } else if (scrollColEnd < prevScrollColEnd) {
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                groundTiles.draw(g, (scrollCol - scrollCol) * 16, (y - scrollRow) * 16, groundTile(y * mapCols + scrollCol));
            }
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                detailTiles.draw(g, (scrollCol - scrollCol) * 16, (y - scrollRow) * 16, detailTile(y * mapCols + scrollCol));
            }
            for (int y = scrollRow; y < scrollRowEnd; y++) {
                overlayTiles.draw(g, (scrollCol - scrollCol) * 16, (y - scrollRow) * 16, overlayTile(y * mapCols + scrollCol));
            }
        }

        // Rows work the same way: moving down fills screen row 8 (y 128) from map row
        // prevScrollRowEnd.
        if (scrollRowEnd > prevScrollRowEnd) {
            for (int x = scrollCol; x < scrollColEnd; x++) {
                groundTiles.draw(g, (x - scrollCol) * 16, (scrollRowEnd - scrollRow - 1) * 16, groundTile(prevScrollRowEnd * mapCols + x));
            }
            for (int x = scrollCol; x < scrollColEnd; x++) {
                detailTiles.draw(g, (x - scrollCol) * 16, (scrollRowEnd - scrollRow - 1) * 16, detailTile(prevScrollRowEnd * mapCols + x));
            }
            for (int x = scrollCol; x < scrollColEnd; x++) {
                overlayTiles.draw(g, (x - scrollCol) * 16, (scrollRowEnd - scrollRow - 1) * 16, overlayTile(prevScrollRowEnd * mapCols + x));
            }
        } else if (scrollRowEnd < prevScrollRowEnd) {
            for (int x = scrollCol; x < scrollColEnd; x++) {
                groundTiles.draw(g, (x - scrollCol) * 16, (scrollRow - scrollRow) * 16, groundTile(scrollRow * mapCols + x));
            }
            for (int x = scrollCol; x < scrollColEnd; x++) {
                detailTiles.draw(g, (x - scrollCol) * 16, (scrollRow - scrollRow) * 16, detailTile(scrollRow * mapCols + x));
            }
            for (int x = scrollCol; x < scrollColEnd; x++) {
                overlayTiles.draw(g, (x - scrollCol) * 16, (scrollRow - scrollRow) * 16, overlayTile(scrollRow * mapCols + x));
            }
        }

        g.setClip(0, 0, viewWidth, viewHeight);
        // The old buffer is shifted by the tile delta. After one column to the right it is drawn
        // at x -16, so its columns 1–8 land at 0–127, beside the new strip at 128.
        g.drawImage(src, (prevScrollCol - scrollCol) * 16, (prevScrollRow - scrollRow) * 16, 0);

        // Recording the window just drawn lets the next call detect the next edge change.
        prevScrollCol = scrollCol;
        prevScrollColEnd = scrollColEnd;
        prevScrollRow = scrollRow;
        prevScrollRowEnd = scrollRowEnd;
    }

    /**
     * The flat index is row * mapCols + col; for example, with mapCols 20, idx 45 reads row 2,
     * column 5.
     */
    public byte groundTile(int idx) {
        return groundLayer[idx / mapCols][idx % mapCols];
    }

    public byte overlayTile(int idx) {
        return overlayLayer[idx / mapCols][idx % mapCols];
    }

    public byte detailTile(int idx) {
        return detailLayer[idx / mapCols][idx % mapCols];
    }

    public byte objectTile(int idx) {
        return objectLayer[idx / mapCols][idx % mapCols];
    }

    public int rowOf(int idx) {
        if (objectLayer[idx / mapCols][idx % mapCols] == idx) {
        }
        return idx / mapCols;
    }

    public int colOf(int idx) {
        return idx % mapCols;
    }

    /**
     * Any exception, such as an index outside the grid or a layer that is not loaded, yields 0,
     * which isPickup counts as a pickup code.
     */
    public byte itemCodeAt(int idx) {
        byte b = 0;
        try {
            b = collisionLayer[idx / mapCols][idx % mapCols];
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Scans column by column, top to bottom within each column, and returns the row of the first
     * cell in layer 4 equal to idx. It returns 0 when nothing matches, the same result as a match
     * in row 0.
     */
    public int findRow(int idx) {
        for (int x = 0; x < mapCols; x++) {
            for (int y = 0; y < mapRows; y++) {
                if (objectLayer[y][x] == idx) return y;
            }
        }
        return 0;
    }

    /**
     * Uses the same scan order as findRow but returns the column, again 0 when nothing matches.
     */
    public int findCol(int idx) {
        for (int x = 0; x < mapCols; x++) {
            for (int y = 0; y < mapRows; y++) {
                if (objectLayer[y][x] == idx) return x;
            }
        }
        return 0;
    }

    /**
     * Returns -1 for any cell outside the grid instead of throwing.
     */
    public byte detailAt(int row, int col) {
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
            return detailLayer[row][col];
        }
        return -1;
    }

    public void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setClip(0, 0, viewWidth, viewHeight);
        // The buffers start at a tile boundary, so only the sub-tile remainder is applied here;
        // for example, scrollX 37 draws the buffer 5 px to the left.
        int xPx = scrollX % 16;
        int yPx = scrollY % 16;
        // Screen shake while the counter still holds at least 25
        if (game.menuAction / 25 > 0) {
            // Each shaking frame spends 25 from the counter: a value of 60 shakes on two frames
            // (60, then 35) and leaves 10.
            game.menuAction -= 25;
            shaking = true;
        } else {
            shaking = false;
        }
        if (shaking) {
            // A random offset from GameUtil.randomInt(-3, 3) is added on both axes, which jitters
            // the whole view.
            shakeX = GameUtil.randomInt(-3, 3);
            shakeY = GameUtil.randomInt(-3, 3);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        xPx += shakeX;
        yPx += shakeY;
        if (bufferIndex == 0) {
            g.drawImage(bufferA, -xPx, -yPx, 0);
            // When needsRedraw is set, the front buffer is rebuilt in place by renderTiles rather
            // than through flipBuffer.
            if (needsRedraw) {
                renderTiles(gfxA);
                needsRedraw = false;
            }
            if (!game.hud.hero.dead) {
            }
        } else {
            g.drawImage(bufferB, -xPx, -yPx, 0);
            if (needsRedraw) {
                renderTiles(gfxB);
                needsRedraw = false;
            }
            if (!game.hud.hero.dead) {
            }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    public void renderTiles(Graphics g) {
        // The start is scrollCol only once scrollX reaches a full tile, and it is then clamped to
        // mapCols - 9 so nine columns fit; for example, mapCols 20 caps it at 11.
        int startX = scrollX / 16 > 0 ? scrollCol : 0;
        startX = startX < mapCols - 8 - 1 ? startX : mapCols - 8 - 1;
        int endX = startX + 8 + 1;
        int startY = scrollY / 16 > 0 ? scrollRow : 0;
        startY = startY < mapRows - 8 - 1 ? startY : mapRows - 8 - 1;
        int endY = startY + 8 + 1;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                groundTiles.draw(g, (x - startX) * 16, (y - startY) * 16, groundLayer[y][x]);
            }
        }
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                detailTiles.draw(g, (x - startX) * 16, (y - startY) * 16, detailLayer[y][x]);
            }
        }
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                overlayTiles.draw(g, (x - startX) * 16, (y - startY) * 16, overlayLayer[y][x]);
            }
        }
    }

    /**
     * Gives the pixel centre of a 16 px cell: column 3 gives 48 + 8 = 56.
     */
    public int centerX(int col) {
        return (col * 16) + (16 >> 1);
    }

    public int centerY(int row) {
        return (row * 16) + (16 >> 1);
    }

    /**
     * Converts world to screen by subtracting the scroll offset; for example, world x 200 at
     * scrollX 150 is screen x 50.
     */
    public int screenX(int worldX) {
        return -scrollX + worldX;
    }

    public int screenY(int worldY) {
        return -scrollY + worldY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /**
     * Computes the clamped nine-tile window from the pixel scroll, marks that window as already
     * drawn and paints all three layers into bufferA in full. For example, with mapCols 20,
     * scrollX 200 gives column 12, which is clamped to 11, so the window covers columns 11–19.
     */
    public void renderView(Graphics g) {
        scrollCol = scrollX / 16;
        scrollCol = scrollCol > 0 ? scrollCol : 0;
        scrollCol = scrollCol < mapCols - 8 - 1 ? scrollCol : mapCols - 8 - 1;
        scrollColEnd = scrollCol + 8 + 1;
        scrollRow = scrollY / 16;
        scrollRow = scrollRow > 0 ? scrollRow : 0;
        scrollRow = scrollRow < mapRows - 8 - 1 ? scrollRow : mapRows - 8 - 1;
        scrollRowEnd = scrollRow + 8 + 1;
        prevScrollCol = scrollCol;
        prevScrollColEnd = scrollColEnd;
        prevScrollRow = scrollRow;
        prevScrollRowEnd = scrollRowEnd;
        for (int y = scrollRow; y < scrollRowEnd; y++) {
            for (int x = scrollCol; x < scrollColEnd; x++) {
                groundTiles.draw(gfxA, (x - scrollCol) * 16, (y - scrollRow) * 16, groundLayer[y][x]);
            }
        }
        for (int y = scrollRow; y < scrollRowEnd; y++) {
            for (int x = scrollCol; x < scrollColEnd; x++) {
                detailTiles.draw(gfxA, (x - scrollCol) * 16, (y - scrollRow) * 16, detailLayer[y][x]);
            }
        }
        for (int y = scrollRow; y < scrollRowEnd; y++) {
            for (int x = scrollCol; x < scrollColEnd; x++) {
                overlayTiles.draw(gfxA, (x - scrollCol) * 16, (y - scrollRow) * 16, overlayLayer[y][x]);
            }
        }
    }

    /**
     * Uses the same window math as renderView but leaves the prev fields alone, so drawScroll,
     * through flipBuffer, sees the difference and draws only the new edge.
     */
    public void updateView() {
        scrollCol = scrollX / 16;
        scrollCol = scrollCol > 0 ? scrollCol : 0;
        scrollCol = scrollCol < mapCols - 8 - 1 ? scrollCol : mapCols - 8 - 1;
        scrollColEnd = scrollCol + 8 + 1;
        scrollRow = scrollY / 16;
        scrollRow = scrollRow > 0 ? scrollRow : 0;
        scrollRow = scrollRow < mapRows - 8 - 1 ? scrollRow : mapRows - 8 - 1;
        scrollRowEnd = scrollRow + 8 + 1;
        flipBuffer();
    }

    /**
     * A non-zero mode is stored, so passing 0 keeps the last mode. Modes 1–4 target the screen
     * points (96,62), (32,62), (64,93) and (64,48). Any other stored mode skips scrolling but
     * still refreshes the view.
     */
    public void moveWithMode(int mode, int x, int y, int p3, int p4) {
        if (mode != 0) moveMode = mode;
        switch (moveMode) {
            case 1:
                scrollToward(x, y, 96, 62, 8, 8);
                break;
            case 2:
                scrollToward(x, y, 32, 62, 8, 8);
                break;
            case 3:
                scrollToward(x, y, 64, 93, 8, 8);
                break;
            case 4:
                scrollToward(x, y, 64, 48, 8, 8);
                break;
        }
        updateView();
    }

    /**
     * Targets screen point (64, 62) with 8 px steps, then refreshes the view.
     */
    public void steerToward(int x, int y, int dx, int dy) {
        scrollToward(x, y, 64, 62, 8, 8);
        updateView();
    }

    // Scrolls so that (x, y) moves toward the target screen point, clamped to the map bounds.
    void scrollToward(int x, int y, int targetX, int targetY, int stepX, int stepY) {
        // x and y are screen positions compared with the target. Farther than one step away, the
        // scroll moves a full step; within a step, it moves by the exact gap. For example, with
        // targetX 64 and step 8, x 100 adds 8, x 68 adds 4 and x 60 subtracts 4.
        if (x <= targetX) {
            if (x < targetX - stepX) {
                if (scrollX > 0) {
                    scrollX -= stepX;
                    scrolling = true;
                    if (scrollX < 0) scrollX = 0;
                } else {
                    scrollX = 0;
                }
            } else {
                if (scrollX > 0) scrollX -= targetX - x;
                else scrollX = 0;
                if (scrollX < 0) scrollX = 0;
                scrolling = false;
            }
        } else if (x >= targetX) {
            if (x > targetX + stepX) {
                // scrollX is clamped to mapWidthPx - viewWidth so the view stops at the right
                // edge; for example, a 320 px wide map allows scrollX up to 176.
                if (scrollX < mapWidthPx - viewWidth) {
                    scrollX += stepX;
                    scrolling = true;
                    if (scrollX > mapWidthPx - viewWidth) scrollX = mapWidthPx - viewWidth;
                } else {
                    scrollX = mapWidthPx - viewWidth;
                }
            } else {
                if (scrollX < mapWidthPx - viewWidth) scrollX += x - targetX;
                else scrollX = mapWidthPx - viewWidth;
                if (scrollX > mapWidthPx - viewWidth) scrollX = mapWidthPx - viewWidth;
                scrolling = false;
            }
        }
        // The vertical axis follows the same rules, clamped to mapHeightPx - viewHeight.
        if (y <= targetY) {
            if (y < targetY - stepY) {
                if (scrollY > 0) {
                    scrollY -= stepY;
                    scrolling = true;
                    if (scrollY < 0) scrollY = 0;
                } else {
                    scrollY = 0;
                }
            } else {
                if (scrollY > 0) scrollY -= targetY - y;
                else scrollY = 0;
                if (scrollY < 0) scrollY = 0;
                scrolling = false;
            }
        } else if (y >= targetY) {
            if (y > targetY + stepY) {
                if (scrollY < mapHeightPx - viewHeight) {
                    scrollY += stepY;
                    scrolling = true;
                    if (scrollY > mapHeightPx - viewHeight) scrollY = mapHeightPx - viewHeight;
                } else {
                    scrollY = mapHeightPx - viewHeight;
                }
            } else {
                if (scrollY < mapHeightPx - viewHeight) scrollY += y - targetY;
                else scrollY = mapHeightPx - viewHeight;
                if (scrollY > mapHeightPx - viewHeight) scrollY = mapHeightPx - viewHeight;
                scrolling = false;
            }
        }
    }
}
