/*
 * Keeps a three-layer tile map for the current stage, spawns its items, monsters and decorations,
 * and scrolls a camera over it. The visible area is cached in an off-screen image of exactly 11 by
 * 13 tiles that works as a ring buffer: map column c and row r always live in slot c % viewCols, r
 * % viewRows. create builds the buffer, and loadMapData or changeScene load the tile sheets and
 * layers. initDraw then fills the buffer once. Each frame, updateScroll or nudgeScroll move the
 * camera, updateVisibleRange and render redraw only the newly exposed column or row, and paint
 * copies the buffer to the screen in four wrapped pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLogic {

	/**
	 * Visible tile window in map cells, with exclusive end values; once computed it is always 11
	 * columns by 13 rows.
	 */
	private int firstCol, endCol, firstRow, endRow;

	/**
	 * Window last drawn into the buffer; render compares it with the current window to find the
	 * newly exposed strip, then copies the current window here.
	 */
	private int prevFirstCol, prevEndCol, prevFirstRow, prevEndRow;

	/**
	 * Map size in tiles of the current scene, read from mapData.
	 */
	public int rows, cols;

	/**
	 * Map size in pixels, cols * tileW and rows * tileH; scrollToward limits scrolling to this
	 * size minus the view size.
	 */
	public int pixelWidth = 0;
	public int pixelHeight = 0;

	/**
	 * Camera position in map pixels, kept between 0 and pixelWidth - viewWidth (or pixelHeight -
	 * viewHeight) when scrollToward clamps it.
	 */
	private int scrollX = 0;
	private int scrollY = 0;

	public boolean needsRedraw = false;

	/**
	 * Tile size in pixels; tile sheets are cut into frames of this size and every map-to-pixel
	 * step multiplies by it.
	 */
	public final int tileW = 24;
	public final int tileH = 24;

	/**
	 * 264 pixels is 11 tiles wide; the height starts at 360, but create replaces it with 312 (13
	 * tiles) before the buffer is built.
	 */
	private int viewWidth = 264;
	private int viewHeight = 360;

	private int frameCounter = 0;

	/**
	 * Scroll mode used by updateScroll; a mapStyle argument of 0 keeps the previous mode.
	 */
	public int mode = 0;

	public boolean shaking = false;

	private int shakeX = 0;
	private int shakeY = 0;

	/**
	 * Ring buffer of the visible tiles, created once at view size and reused across scenes until
	 * release drops it.
	 */
	private Image mapBuffer = null;
	private Graphics bufferGraphics = null;

	/**
	 * Tile layers indexed [row][col]. Layers 0, 1 and 2 are drawn in that order, itemLayer holds
	 * the spawn codes read by generateItems, and layer4 is only searched by the lookup methods.
	 */
	public byte layer0[][] = null;
	public byte layer1[][] = null;
	public byte layer2[][] = null;
	public byte layer4[][] = null;
	public byte itemLayer[][] = null;

	private MapData mapData = null;

	private AnimPlayer tileSprite0 = null;
	private AnimPlayer tileSprite1 = null;
	private AnimPlayer tileSprite2 = null;

	public Image tileImage0 = null;
	public Image tileImage1 = null;
	public Image tileImage2 = null;

	public GameCanvas game = null;

	/**
	 * Indexed by an item spawn code 0..10 to give the id passed to setItemId.
	 */
	public short[] itemTypes = { 4, -1, 6, 0, 2, 3, 1, 11, 8, 9, 10, 15 };

	public short[] monsterFrames = { 20, 23, 21, 21, 21, 21, 21 };

	public byte[] extraData = null;

	/**
	 * Ring slot of the leftmost visible column and topmost visible row, and how many slots remain
	 * to the buffer's right and bottom edges; paint sets these and repaintWalls reads them.
	 */
	private int tileOffsetX;
	private int tileOffsetY;
	private int tileRemainX;
	private int tileRemainY;

	public int viewRows;
	public int viewCols;

	/**
	 * Pixel widths and heights of the two parts that paint splits the wrapped buffer into.
	 */
	int partW1;
	int partW2;
	int partH1;
	int partH2;

	/**
	 * Grayscale copy of the buffer shown while the player is dead; it is built once and reused
	 * until release clears it.
	 */
	Image darkOverlay = null;

	/**
	 * Only stores the canvas; no images or layers exist until create and loadMapData run.
	 */
	public MapLogic(GameCanvas game) {
		this.game = game;
		GraphicsUtil.logMessage("******MapLogic*********");
	}

	public void create() {

		GraphicsUtil.logMessage("******MapLogic Create start*********");
		// 312 / 24 gives 13 rows and 264 / 24 gives 11 columns, so the buffer holds exactly one
		// window and the ring slots never overlap.
		viewWidth = 264;
		viewHeight = 312;
		viewRows = viewHeight / 24;
		viewCols = viewWidth / 24;

		// The view size must be set before this call, since createBuffer sizes the image from it
		// and never resizes an existing one.
		createBuffer();

		resetScroll();
		GraphicsUtil.logMessage("******MapLogic Create finish*********");
	}

	public void release() {

		GraphicsUtil.logMessage("******MapLogic Release start*********");

		// Drops references so the images and layer arrays can be collected; because mapBuffer
		// becomes null, the next create builds a fresh buffer.
		tileSprite0 = null;
		tileSprite1 = null;
		tileSprite2 = null;

		mapData = null;
		mapBuffer = null;

		layer0 = null;
		layer1 = null;
		layer2 = null;
		layer4 = null;
		itemLayer = null;

		darkOverlay = null;

		GraphicsUtil.pause(30);
		GraphicsUtil.logMessage("******MapLogic Release finish*********");
	}

	public void loadMapData() {

		GraphicsUtil.logMessage("******loadmapData start*********");

		// Loads the map archive, then builds the scene for the stage already stored in game data.
		mapData = new ResourceLoader().loadMapData("/map.data");
		changeScene(game.gameData.stageId);

		GraphicsUtil.logMessage("******loadmapData finish*********");

	}

	/**
	 * Swaps in the tile sheets and layers for a level, then spawns that level's objects. The level
	 * must be a valid index into mapData.entries; levels outside 0..11 leave all three tile sheets
	 * null.
	 */
	public void changeScene(int level) {
		GraphicsUtil.logMessage("******change_scene start*********");

		// Old sheets are dropped and a collection is requested, with a short sleep, before the new
		// images load, so the previous images can be collected first.
		tileSprite0 = null;
		tileSprite1 = null;
		tileSprite2 = null;

		tileImage0 = null;
		tileImage1 = null;
		tileImage2 = null;

		// Each scene change gives the existing player one extra bomb; this is skipped before a
		// player exists.
		if (game.gameData.player != null) {
			game.gameData.player.bombCount++;
		}

		System.out.println(" level=" + level);
		System.gc();

		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		// Each level picks three sheets for layers 0, 1 and 2, cut into 24 by 24 frames; several
		// levels share sheets, and levels 9 and 11 load the same three.
		switch (level) {
		case 0:
		case 1:
			tileImage0 = GraphicsUtil.loadImage("/map0.png");
			tileImage1 = GraphicsUtil.loadImage("/map1.png");
			tileImage2 = GraphicsUtil.loadImage("/map2.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 2:
			tileImage0 = GraphicsUtil.loadImage("/map4.png");
			tileImage1 = GraphicsUtil.loadImage("/map5.png");
			tileImage2 = GraphicsUtil.loadImage("/map6.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 3:
			tileImage0 = GraphicsUtil.loadImage("/map7.png");
			tileImage1 = GraphicsUtil.loadImage("/map9.png");
			tileImage2 = GraphicsUtil.loadImage("/map8.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 4:
			tileImage0 = GraphicsUtil.loadImage("/map4.png");
			tileImage1 = GraphicsUtil.loadImage("/map11.png");
			tileImage2 = GraphicsUtil.loadImage("/map10.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 5:
			tileImage0 = GraphicsUtil.loadImage("/map13.png");
			tileImage1 = GraphicsUtil.loadImage("/map14.png");
			tileImage2 = GraphicsUtil.loadImage("/map15.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 6:
			tileImage0 = GraphicsUtil.loadImage("/map16.png");
			tileImage1 = GraphicsUtil.loadImage("/map17.png");
			tileImage2 = GraphicsUtil.loadImage("/map18.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 7:
			tileImage0 = GraphicsUtil.loadImage("/map13.png");
			tileImage1 = GraphicsUtil.loadImage("/map11.png");
			tileImage2 = GraphicsUtil.loadImage("/map10.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 8:
			tileImage0 = GraphicsUtil.loadImage("/map16.png");
			tileImage1 = GraphicsUtil.loadImage("/map11.png");
			tileImage2 = GraphicsUtil.loadImage("/map15.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 9:
			tileImage0 = GraphicsUtil.loadImage("/map19.png");
			tileImage1 = GraphicsUtil.loadImage("/map20.png");
			tileImage2 = GraphicsUtil.loadImage("/map21.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 10:
			tileImage0 = GraphicsUtil.loadImage("/map4.png");
			tileImage1 = GraphicsUtil.loadImage("/map14.png");
			tileImage2 = GraphicsUtil.loadImage("/map10.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		case 11:
			tileImage0 = GraphicsUtil.loadImage("/map19.png");
			tileImage1 = GraphicsUtil.loadImage("/map20.png");
			tileImage2 = GraphicsUtil.loadImage("/map21.png");

			tileSprite0 = new AnimPlayer(tileImage0, tileW, tileH);
			tileSprite1 = new AnimPlayer(tileImage1, tileW, tileH);
			tileSprite2 = new AnimPlayer(tileImage2, tileW, tileH);
			break;
		default:
			break;
		}

		rows = mapData.entries[level].rows;
		cols = mapData.entries[level].cols;

		// For example, 40 columns give 40 * 24 = 960 pixels.
		pixelWidth = (1 * cols) * (tileW);
		pixelHeight = (1 * rows) * (tileH);

		layer0 = null;
		layer1 = null;
		layer2 = null;
		itemLayer = null;
		layer4 = null;

		// These assignments share the arrays held by mapData, so later writes to the layers change
		// the loaded map data too.
		layer0 = mapData.entries[level].target.sections[0].table;
		layer1 = mapData.entries[level].target.sections[1].table;
		layer2 = mapData.entries[level].target.sections[2].table;
		itemLayer = mapData.entries[level].target.sections[3].table;
		layer4 = mapData.entries[level].target.sections[4].table;

		// Adds objects to game data on every call; nothing here removes those of an earlier scene.
		generateItems();

		GraphicsUtil.logMessage("******change_scene finish*********");
	}

	private void createBuffer() {

		// Builds the image only the first time, so its size is fixed by the view size at that
		// moment.
		if (mapBuffer == null) {
			mapBuffer = Image.createImage(viewWidth, viewHeight);
			bufferGraphics = mapBuffer.getGraphics();
		}

	}

	/**
	 * Returns the camera to the top-left and zeroes both windows; the buffer contents are not
	 * touched, so initDraw refills it for the new position.
	 */
	public void resetScroll() {
		scrollX = 0;
		scrollY = 0;

		firstCol = 0;
		endCol = 0;
		firstRow = 0;
		endRow = 0;

		prevFirstCol = 0;
		prevEndCol = 0;
		prevFirstRow = 0;
		prevEndRow = 0;

		// Also restarts the scroll acceleration used by updateScroll.
		resetAnimation();
	}

	/**
	 * Refills the whole buffer for the current scroll position; it must run after a scene is
	 * loaded, because drawFullMap needs the tile sprites and layers.
	 */
	public void initDraw() {

		if (mapBuffer == null) {
			createBuffer();
		}
		GraphicsUtil.logMessage("******InitDraw*******");

		bufferGraphics.setClip(0, 0, mapBuffer.getWidth(),
				mapBuffer.getHeight());

		// Clears the whole buffer first so no tiles from an earlier scene remain under the new
		// ones.
		bufferGraphics.setColor(0, 255, 0);
		bufferGraphics.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

		bufferGraphics.setColor(255, 255, 255);

		drawFullMap(bufferGraphics);

		frameCounter = 0;

		scrolling = false;
	}

	/**
	 * Walks every cell of itemLayer row by row and turns its code into an object: 0..10 make
	 * items, 12..22 monsters and 23..40 decorations, while 11 and negative codes make nothing.
	 * Each object is centred on its cell, so column 3, row 2 gives (84, 60).
	 */
	public void generateItems() {

		GraphicsUtil
				.logMessage("******generateItemMonster start*********");

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (isItemType(getItemData(r * cols + c))) {
					ItemObject objItem = new ItemObject(game);
					objItem.createSprite();
					objItem.setItemId(itemTypes[getItemData(r * cols + c)]);
					// Both helpers use 24, so passing the column to centerY still gives the x
					// centre.
					objItem.setPosition(centerY(c), centerX(r));
					game.gameData.addItem(objItem);
				}

				if (isMonsterType(getItemData(r * cols + c))) {
					Enemy monster = new Enemy(game);
					monster.init();
					// getMonsterData picks the stat row for the code minus 12 from the current
					// stage's table.
					monster.setStats(getMonsterData(getItemData(r * cols + c)));
					monster.setPosition(centerY(c), centerX(r));
					game.gameData.addMonster(monster);

				}

				if (isTrapType(getItemData(r * cols + c))) {
					Decoration decoration = new Decoration(game);
					decoration.init();
					// Codes 28..40 pass isTrapType, but getTrapType gives them kind -1.
					decoration.setType(getTrapType(getItemData(r * cols + c)));
					decoration.setPosition(centerY(c), centerX(r));
					game.gameData.addDecoration(decoration);
				}

			}
		}

		GraphicsUtil
				.logMessage("******generateItemMonster finish*********");

	}

	/**
	 * The range checks work on the raw byte code, so negative codes are rejected by all three
	 * checks.
	 */
	public boolean isItemType(int tile) {
		if (tile < 0 || tile > 10)
			return false;
		return true;
	}

	public boolean isMonsterType(int tile) {

		if (tile < 12 || tile > 22)
			return false;
		return true;

	}

	public boolean isTrapType(int tile) {

		if (tile < 23 || tile > 40)
			return false;
		return true;

	}

	/**
	 * Maps monster codes 12..22 to columns 0..10 of monsterStats for the current stageId, so code
	 * 15 on stage 2 reads monsterStats[2][3]; any other code returns null.
	 */
	public int[] getMonsterData(int kind) {
		int[] stat = null;
		switch (kind) {
		case 12:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][0];
			break;
		case 13:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][1];
			break;
		case 14:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][2];
			break;
		case 15:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][3];
			break;
		case 16:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][4];
			break;
		case 17:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][5];
			break;
		case 18:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][6];
			break;
		case 19:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][7];
			break;
		case 20:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][8];
			break;
		case 21:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][9];
			break;
		case 22:
			stat = game.gameData.gameText.monsterStats[game.gameData.stageId][10];
			break;
		default:
			break;

		}
		return stat;
	}

	/**
	 * Maps decoration codes 23..27 to a kind, for example 24 to 0 and 23 to 3; every other code
	 * gives -1.
	 */
	public int getTrapType(int kind) {

		int type = -1;
		switch (kind) {
		case 23:
			type = 3;
			break;
		case 24:
			type = 0;
			break;
		case 25:
			type = 1;
			break;
		case 26:
			type = 2;
			break;
		case 27:
			type = 5;
			break;

		default:
			break;
		}

		return type;
	}

	public void renderToBuffer() {
		render(bufferGraphics, mapBuffer);
	}

	/**
	 * Draws only the strip that became visible since the last call, in all three layers: one
	 * column when endCol changed and one row when endRow changed. The window must move at most one
	 * tile per axis between calls, because only one strip is drawn.
	 */
	public void render(Graphics g, Image img) {

		// Moving right, the new column is prevEndCol, and its slot (firstCol - 1) % viewCols
		// equals prevEndCol % viewCols because the window is exactly viewCols wide. For example, a
		// window 0..11 moving to 1..12 draws column 11 into slot 0, the slot column 0 vacated.
		if (endCol > prevEndCol) {

			for (int r = firstRow; r < endRow; r++) {
				tileSprite0.draw(g, (firstCol - 1) % viewCols * tileW, r
						% viewRows * tileH, getLayer0((r * cols + prevEndCol)));
			}

			for (int r = firstRow; r < endRow; r++) {
				tileSprite1.draw(g, (firstCol - 1) % viewCols * tileW, r
						% viewRows * tileH, getLayer1((r * cols + prevEndCol)));
			}

			for (int r = firstRow; r < endRow; r++) {
				tileSprite2.draw(g, (firstCol - 1) % viewCols * tileW, r
						% viewRows * tileH, getLayer2((r * cols + prevEndCol)));
			}

		} else if (endCol < prevEndCol) {

			// Moving left, the new first column lands in its own slot firstCol % viewCols, over
			// the column that left on the right.
			for (int r = firstRow; r < endRow; r++) {
				tileSprite0.draw(g, firstCol % viewCols * tileW, r % viewRows
						* tileH, getLayer0((r * cols + firstCol)));
			}

			for (int r = firstRow; r < endRow; r++) {
				tileSprite1.draw(g, firstCol % viewCols * tileW, r % viewRows
						* tileH, getLayer1((r * cols + firstCol)));
			}

			for (int r = firstRow; r < endRow; r++) {
				tileSprite2.draw(g, firstCol % viewCols * tileW, r % viewRows
						* tileH, getLayer2((r * cols + firstCol)));
			}

		}

		// The same scheme applies vertically: moving down draws row prevEndRow into slot (firstRow
		// - 1) % viewRows, and moving up draws firstRow into its own slot.
		if (endRow > prevEndRow) {

			for (int c = firstCol; c < endCol; c++) {
				tileSprite0.draw(g, c % viewCols * tileW,
						(firstRow - 1) % viewRows * tileH,
						getLayer0(prevEndRow * cols + c));
			}
			for (int c = firstCol; c < endCol; c++) {
				tileSprite1.draw(g, c % viewCols * tileW,
						(firstRow - 1) % viewRows * tileH,
						getLayer1(prevEndRow * cols + c));
			}
			for (int c = firstCol; c < endCol; c++) {
				tileSprite2.draw(g, c % viewCols * tileW,
						(firstRow - 1) % viewRows * tileH,
						getLayer2(prevEndRow * cols + c));
			}

		} else if (endRow < prevEndRow) {
			GraphicsUtil.logMessage("startxtile= " + firstCol + "Mapcol="
					+ viewCols + "startytile=" + firstRow);
			for (int c = firstCol; c < endCol; c++) {
				tileSprite0.draw(g, c % viewCols * tileW, firstRow % viewRows
						* tileH, getLayer0(firstRow * cols + c));
			}
			for (int c = firstCol; c < endCol; c++) {
				tileSprite1.draw(g, c % viewCols * tileW, firstRow % viewRows
						* tileH, getLayer1(firstRow * cols + c));
			}
			for (int c = firstCol; c < endCol; c++) {
				tileSprite2.draw(g, c % viewCols * tileW, firstRow % viewRows
						* tileH, getLayer2(firstRow * cols + c));
			}

		}

		// Recording the drawn window means the next call draws nothing unless the window moves
		// again.
		prevFirstCol = firstCol;
		prevEndCol = endCol;
		prevFirstRow = firstRow;
		prevEndRow = endRow;

	}

	/**
	 * The layer getters take a flat index row * cols + col; with 30 columns, index 65 reads
	 * [2][5].
	 */
	public byte getLayer0(int tile) {
		return layer0[tile / cols][tile % cols];
	}

	public byte getLayer2(int tile) {
		return layer2[tile / cols][tile % cols];
	}

	public byte getLayer1(int tile) {
		return layer1[tile / cols][tile % cols];
	}

	public byte getLayer4(int tile) {
		return layer4[tile / cols][tile % cols];
	}

	/**
	 * Returns the row of a flat index, idx / cols; with 30 columns, 65 gives row 2.
	 */
	public int rowOf(int idx) {
		if (layer4[idx / cols][idx % cols] == idx)
			;
		return idx / cols;
	}

	/**
	 * Column part of a flat index; 65 with 30 columns gives 5.
	 */
	public int colOf(int idx) {
		return idx % cols;
	}

	/**
	 * Any exception, such as an index past the map or a null layer, is logged and 0 is returned, a
	 * code that isItemType accepts.
	 */
	public byte getItemData(int tile) {
		byte itemData = 0;
		try {
			itemData = itemLayer[tile / cols][tile % cols];
		} catch (Exception e) {
			GraphicsUtil
					.logMessage("********** get_monsterItemData Error*********");
		}

		return itemData;
	}

	/**
	 * Scans layer4 column by column, top to bottom, and returns the row of the first cell equal to
	 * id; a miss returns 0, the same as a match in row 0.
	 */
	public int findRowOf(int id) {
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				if (layer4[r][c] == id) {
					return r;
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the same scan as findRowOf, so both report the same first cell; a miss gives column 0.
	 */
	public int findColOf(int id) {
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				if (layer4[r][c] == id) {
					return c;
				}
			}
		}
		return 0;
	}

	/**
	 * Reads layer1 with a bounds check and returns -1 for any cell outside the map, so callers can
	 * probe neighbours at the edge.
	 */
	public byte getLayer1At(int row, int col) {
		if (col < 0 || col >= cols || row < 0 || row >= rows)
			return (byte) -1;
		return layer1[row][col];
	}

	/**
	 * Copies the ring buffer to the screen and adds shake, the death overlay and the stage 2 quest
	 * marker, repainting walls when asked. tileOffsetX and tileOffsetY are set here before
	 * repaintWalls uses them.
	 */
	public void paint(Graphics g) {

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, viewWidth, viewHeight);

		g.setClip(0, 0, viewWidth, viewHeight);

		// Sub-tile offset of the camera; Java's remainder keeps the sign, so scrollX 100 gives -4,
		// shifting the tiles 4 pixels left.
		int drawX = -scrollX % tileW;
		int drawY = -scrollY % tileH;

		// Each shaking frame uses up 25 of the canvas's vibrateLevel, so a level of 100 shakes for
		// 4 frames and anything under 25 does not shake.
		if ((game.vibrateLevel / 25) > 0) {
			game.vibrateLevel -= 25;
			shaking = true;
		} else {
			shaking = false;
		}

		if (shaking) {
			shakeX = GraphicsUtil.randomInRange(-3, 3);
			shakeY = GraphicsUtil.randomInRange(-3, 3);

		} else {
			shakeX = 0;
			shakeY = 0;
		}

		drawX = drawX + shakeX;
		drawY = drawY + shakeY;

		// With scrollX 100, the first visible column is 4 and sits in slot 4; 7 slots remain, so
		// partW1 is 168 pixels and partW2 is 96.
		tileOffsetX = (scrollX / tileW) % viewCols;
		tileOffsetY = (scrollY / tileH) % viewRows;

		tileRemainX = viewCols - tileOffsetX;
		tileRemainY = viewRows - tileOffsetY;

		partW1 = tileRemainX * tileW;
		partW2 = viewWidth - partW1;

		partH1 = tileRemainY * tileH;
		partH2 = viewHeight - partH1;

		// In the top-left piece the buffer is shifted left by partW2 and up by partH2, so slot 4
		// (buffer x 96) lands at drawX.
		g.setClip(drawX, drawY, partW1, partH1);

		g.drawImage(mapBuffer, drawX - partW2, drawY - partH2, 0);

		// The other pieces wrap round: the second puts the buffer's left columns to the right, the
		// third puts its top-left corner at the bottom-right, and the fourth puts its top rows at
		// the bottom.
		g.setClip(drawX + partW1, drawY - partH2, partW2, viewHeight);

		g.drawImage(mapBuffer, drawX + partW1, drawY - partH2, 0);

		g.setClip(drawX + partW1, drawY + partH1, partW2, partH2);

		g.drawImage(mapBuffer, drawX + partW1, drawY + partH1, 0);

		g.setClip(drawX - partW2, drawY + partH1, viewWidth, partH2);

		g.drawImage(mapBuffer, drawX - partW2, drawY + partH1, 0);

		g.setClip(0, 0, viewWidth, viewHeight);

		// Runs only after tileOffsetX and tileOffsetY are set above, because repaintWalls places
		// tiles by them.
		if (needsRedraw) {
			repaintWalls(bufferGraphics);
			needsRedraw = false;
		}

		// When the player is dead with questFailed set, paint returns at once, skipping the quest
		// marker and the final clip reset.
		if (!game.gameData.player.alive) {

			if (game.gameData.player.questFailed) {
				return;
			} else {

				if (darkOverlay == null) {
					// Built from the buffer as it is at the first dead frame and drawn at -drawX,
					// -drawY.
					darkOverlay = GraphicsUtil.toGrayscale(mapBuffer);
				}

				g.drawImage(darkOverlay, -drawX, -drawY, 0);
			}
		}

		// On stage 2 until quest 17 is done, this outlines a world rectangle at (121, 193) with
		// five nested outlines, each one pixel further in and two pixels smaller. screenX and
		// screenY move it with the camera, and every fifth game frame the outlines are redrawn in
		// a second colour, so they flicker.
		if (game.gameData.stageId == 2
				&& !game.gameData.questManager.isQuestDone(17)) {
			g.setColor(0xff0000);
			g.drawRect(screenX(121), screenY(193), 94, 142);
			g.drawRect(screenX(122), screenY(194), 92, 140);
			g.drawRect(screenX(123), screenY(195), 90, 138);
			g.drawRect(screenX(124), screenY(196), 88, 136);
			g.drawRect(screenX(125), screenY(197), 86, 134);

			if (game.frameCounter % 5 == 0) {
				g.setColor(0xff5436);
				g.drawRect(screenX(121), screenY(193), 94, 142);
				g.drawRect(screenX(122), screenY(194), 92, 140);
				g.drawRect(screenX(123), screenY(195), 90, 138);
				g.drawRect(screenX(124), screenY(196), 88, 136);
				g.drawRect(screenX(125), screenY(197), 86, 134);
			}
		}

		g.setClip(0, 0, viewWidth, viewHeight);

	}

	/**
	 * Redraws all three layers of the current window into the given graphics. The window is
	 * derived as in drawFullMap, but from the stored firstCol and firstRow, and the local endCol
	 * and endRow hide the fields of the same name. Cell positions depend on the tileOffsetX and
	 * tileOffsetY left by the last paint.
	 */
	public void repaintWalls(Graphics g) {
		GraphicsUtil
				.logMessage("********** repaintWallMap*********");

		// While scrollX is under one tile the window starts at column 0; otherwise it starts at
		// firstCol, clamped so 11 columns fit.
		int startCol = (scrollX / tileW > 0) ? firstCol : 0;
		startCol = (startCol < cols - 10 - 1) ? startCol : cols
				- 10 - 1;
		int endCol = startCol + 10 + 1;

		int startRow = (scrollY / tileH > 0) ? firstRow : 0;
		startRow = (startRow < rows - 12 - 1) ? startRow : rows - 12
				- 1;
		int endRow = startRow + 12 + 1;

		for (int r = startRow; r < endRow; r++)
			for (int c = startCol; c < endCol; c++) {

				if (c < tileOffsetX) {
					tileSprite0.draw(g, (c - startCol) * tileW, (r - startRow)
							* tileH, layer0[r][c]);

				} else {
					if (r < tileOffsetY) {
						tileSprite0.draw(g, (c - startCol) * tileW, (r
								- startRow) * tileH, layer0[r][c]);
					} else {
						tileSprite0.draw(g, (c - startCol + tileOffsetX)
								* tileW, (r - startRow + tileOffsetY) * tileH,
								layer0[r][c]);
					}
				}

			}

		for (int r = startRow; r < endRow; r++)
			for (int c = startCol; c < endCol; c++) {

				if (c < tileOffsetX) {
					tileSprite1.draw(g, (c - startCol) * tileW, (r - startRow)
							* tileH, layer1[r][c]);

				} else {
					if (r < tileOffsetY) {
						tileSprite1.draw(g, (c - startCol) * tileW, (r
								- startRow) * tileH, layer1[r][c]);
					} else {
						tileSprite1.draw(g, (c - startCol + tileOffsetX)
								* tileW, (r - startRow + tileOffsetY) * tileH,
								layer1[r][c]);
					}
				}

			}

		for (int r = startRow; r < endRow; r++)
			for (int c = startCol; c < endCol; c++) {

				if (c < tileOffsetX) {
					tileSprite2.draw(g, (c - startCol) * tileW, (r - startRow)
							* tileH, layer2[r][c]);

				} else {
					if (r < tileOffsetY) {
						tileSprite2.draw(g, (c - startCol) * tileW, (r
								- startRow) * tileH, layer2[r][c]);
					} else {
						tileSprite2.draw(g, (c - startCol + tileOffsetX)
								* tileW, (r - startRow + tileOffsetY) * tileH,
								layer2[r][c]);
					}
				}

			}

	}

	/**
	 * Pixel centre of a tile index, tile * 24 + 12; tile 3 gives 84.
	 */
	public int centerX(int tile) {
		return tile * tileW + (tileW / 2);
	}

	public int centerY(int tile) {
		return tile * tileH + (tileH / 2);
	}

	/**
	 * Converts a map pixel to a screen pixel; with scrollX 100, world x 121 shows at 21.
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
	 * Recomputes the window from the scroll position and paints all three layers into the buffer,
	 * always through bufferGraphics. The start is scroll / 24 clamped to 0..cols - 11 (rows
	 * 0..rows - 13), so scrollX 100 gives columns 4 to 15. A map needs at least 11 columns and 13
	 * rows, or the upper clamp goes negative.
	 */
	public void drawFullMap(Graphics g) {

		firstCol = scrollX / tileW;
		firstCol = (firstCol > 0) ? firstCol : 0;
		firstCol = (firstCol < cols - 10 - 1) ? firstCol : cols
				- 10 - 1;
		endCol = firstCol + 10 + 1;

		firstRow = scrollY / tileH;
		firstRow = (firstRow > 0) ? firstRow : 0;
		firstRow = (firstRow < rows - 12 - 1) ? firstRow : rows - 12
				- 1;
		endRow = firstRow + 12 + 1;

		// Setting the previous window equal to the new one makes the next render see no move, so
		// it does not draw a strip over the full paint.
		prevFirstCol = firstCol;
		prevEndCol = endCol;
		prevFirstRow = firstRow;
		prevEndRow = endRow;

		for (int r = firstRow; r < endRow; r++)
			for (int c = firstCol; c < endCol; c++) {
				tileSprite0.draw(bufferGraphics, c % viewCols * tileW,
						r % viewRows * tileH, layer0[r][c]);
			}

		for (int r = firstRow; r < endRow; r++)
			for (int c = firstCol; c < endCol; c++) {
				tileSprite1.draw(bufferGraphics, c % viewCols * tileW,
						r % viewRows * tileH, layer1[r][c]);
			}

		for (int r = firstRow; r < endRow; r++)
			for (int c = firstCol; c < endCol; c++) {
				tileSprite2.draw(bufferGraphics, c % viewCols * tileW,
						r % viewRows * tileH, layer2[r][c]);
			}

	}

	/**
	 * Scroll speed in hundredths of a pixel; it grows on each updateScroll call and is reset by
	 * resetAnimation.
	 */
	private int animValue;

	/**
	 * Must run after every scroll change, since render draws a strip only when the window computed
	 * here differs from the last one drawn.
	 */
	public void updateVisibleRange() {

		firstCol = scrollX / tileW;
		firstCol = (firstCol > 0) ? firstCol : 0;
		firstCol = (firstCol < cols - 10 - 1) ? firstCol : cols
				- 10 - 1;
		endCol = firstCol + 10 + 1;

		firstRow = scrollY / tileH;
		firstRow = (firstRow > 0) ? firstRow : 0;
		firstRow = (firstRow < rows - 12 - 1) ? firstRow : rows - 12
				- 1;
		endRow = firstRow + 12 + 1;

		renderToBuffer();
		return;
	}

	public void resetAnimation() {
		// In integer maths, 24 / 2 * 100 / 48 is 25, a quarter of a pixel.
		animValue = tileW / 2 * 100 / 48;
	}

	/**
	 * Follows the point (x, y) with an accelerating step: in modes 1..4 each call adds 25 to
	 * animValue and uses animValue / 100 as the step. From the reset value the steps go 0, 0, 1,
	 * 1, 1, 1, 2, growing by one pixel every four calls. Modes 1..3 aim at (120, 142) and mode 4
	 * at (120, 168); other modes move nothing but still refresh the window.
	 */
	public void updateScroll(int mapStyle, int x, int y, int eloop, int eblob) {
		if (mapStyle != 0)
			this.mode = mapStyle;
		switch (this.mode) {
		case 1:
			animValue += tileW / 2 * 100 / 48;
			scrollToward(x, y, 240 / 2, 142,
					(animValue / 100), animValue / 100);
			break;

		case 2:
			animValue += tileW / 2 * 100 / 48;
			scrollToward(x, y, 240 / 2, 142,
					(animValue / 100), animValue / 100);
			break;

		case 3:
			animValue += tileW / 2 * 100 / 48;
			scrollToward(x, y, 240 / 2, 142,
					(animValue / 100), animValue / 100);
			break;

		case 4:
			animValue += tileW / 2 * 100 / 48;

			scrollToward(x, y, 240 / 2, 168,
					(animValue / 100), animValue / 100);
			break;

		}
		updateVisibleRange();
		return;
	}

	/**
	 * Follows at a fixed 8 pixels per call (tileW - 16) toward (120, 142), without touching
	 * animValue.
	 */
	public void nudgeScroll(int manX, int manY, int eloop, int eblob) {
		scrollToward(manX, manY, 240 / 2, 142,
				tileW - 16, tileW - 16);
		updateVisibleRange();
	}

	/**
	 * True while scrollToward is moving by whole steps; false once the target is within one step.
	 */
	public boolean scrolling = false;

	/**
	 * Moves the scroll so that (manX, manY) approaches (mapTargetX, mapTargetY), treating each
	 * axis on its own. Farther than one step away, the scroll moves by the step and is clamped to
	 * 0..pixel size minus view size; within one step it moves by the exact difference. For
	 * example, with target 120 and step 2, manX 150 adds 2 to scrollX and manX 121 adds 1.
	 */
	void scrollToward(int manX, int manY, int mapTargetX, int mapTargetY,
			int stepX, int stepY) {
		if (manX <= mapTargetX) {

			if (manX < mapTargetX - stepX) {
				if (scrollX > 0) {

					scrollX -= stepX;
					scrolling = true;

					if (scrollX < 0) {
						scrollX = 0;
					}

				} else {
					scrollX = 0;
				}
			} else {

				if (scrollX > 0) {
					scrollX -= mapTargetX - manX;

				} else {
					scrollX = 0;
				}

				scrolling = false;

			}
		} else if (manX >= mapTargetX) {
			if (manX > mapTargetX + stepX) {

				// For 40 columns the limit is 960 - 264 = 696; at or past it, the scroll is pinned
				// there.
				if (scrollX < (pixelWidth) - viewWidth) {

					scrollX += stepX;
					scrolling = true;
					if (scrollX > (pixelWidth) - viewWidth) {
						scrollX = (pixelWidth) - viewWidth;
					}

				} else {

					scrollX = (pixelWidth) - viewWidth;
				}
			} else {
				if (scrollX < (pixelWidth) - viewWidth) {

					scrollX += manX - mapTargetX;
				} else {
					scrollX = (pixelWidth) - viewWidth;
				}
				scrolling = false;
			}
		}

		// The vertical axis follows the same rules, against pixelHeight - viewHeight.
		if (manY <= mapTargetY) {

			if (manY < mapTargetY - stepY) {
				if (scrollY > 0) {

					scrollY -= stepY;
					scrolling = true;

					if (scrollY < 0) {
						scrollY = 0;
					}

				} else {
					scrollY = 0;
				}

			} else {

				if (scrollY > 0) {
					scrollY -= mapTargetY - manY;
				} else {
					scrollY = 0;
				}

				scrolling = false;

			}
		} else if (manY >= mapTargetY) {
			if (manY > mapTargetY + stepY) {

				if (scrollY < (pixelHeight) - (viewHeight)) {

					scrollY += stepY;
					scrolling = true;
					if (scrollY > (pixelHeight) - (viewHeight)) {
						scrollY = (pixelHeight) - (viewHeight);
					}

				} else {
					scrollY = (pixelHeight) - (viewHeight);
				}

			} else {

				if (scrollY < (pixelHeight) - (viewHeight)) {
					scrollY += manY - mapTargetY;
				} else {
					scrollY = (pixelHeight) - (viewHeight);
				}

				scrolling = false;

			}
		}
	}
}
