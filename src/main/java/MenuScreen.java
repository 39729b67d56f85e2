/*
 * Runs the game's front-end menu as a state machine keyed on the inherited state byte.
 * handleInput, update and paint each switch on the same values: 1 main list, 5 help, 6 about, 9
 * sound, 10 blank, 11 exit confirm, 18 mission select, 20 press-to-continue and 21 story. The
 * constructor queues image paths and a GameText object, and load() must take them back from
 * game.nextImage and nextObject in exactly that order. Each goto method sets the state, the soft
 * keys and that state's data. Mission select and the story end by resetting game.gameData and
 * handing control to it through m_LoadScrn.start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MenuScreen extends BaseScreen {
	/**
	 * Queue order is a contract with load(): the n-th entry here becomes the n-th field assigned
	 * there, so inserting or reordering a path silently swaps which image every draw method uses.
	 */
	public MenuScreen(GameCanvas canvas) {
		game = canvas;
		resources = new Vector();
		resources.addElement("/menu_back.png");
		resources.addElement("/menu.png");
		resources.addElement("/JJ3_menu_black.png");
		resources.addElement("/JJ3_menu_black_arrow.png");
		resources.addElement("/menu_DX.png");
		resources.addElement("/JJ3_menu_black_1.png");
		resources.addElement("/JJ3_menu_caption_A.png");
		resources.addElement("/JJ3_statusBar_F.png");
		resources.addElement("/JJ3_missionUI.png");
		resources.addElement("/JJ3_statusBar_J.png");
		resources.addElement("/JJ3_arrows03.png");
		resources.addElement("/JJ3_menu_black_2.png");
		resources.addElement("/JJ3_menu_caption_A00.png");
		resources.addElement("/JJ3FP.png");
		resources.addElement("/scren_line.png");
		// The text object is queued after the fifteen paths, and load() reads it with nextObject
		// only after fifteen nextImage calls.
		resources.addElement(new GameText());
	}
	
	/**
	 * Loads in a fixed order: the queued images and texts, then the animation tables and their
	 * images, then the AnimPlayer (animation 102, looping). It then opens input, enables sound and
	 * starts menu track 0, which onPause, onResume and the sound screen later stop and restart.
	 */
	public void load() {
		GraphicsUtil.logMessage("******Menu Create start*********");
		// Each nextImage call consumes the next queued entry, so these assignments must stay in
		// the same order as the constructor's list.
		scrollTile = game.nextImage();
		backgroundImage = game.nextImage();
		cursorImage = game.nextImage();
		arrowImage = game.nextImage();
		bottomBarImage = game.nextImage();
		bannerImage = game.nextImage();
		menuTitleImage = game.nextImage();
		pointerImage = game.nextImage();
		logoImage = game.nextImage();
		dotImage = game.nextImage();
		wingImage = game.nextImage();
		frameImage = game.nextImage();
		highlightImage = game.nextImage();
		menuBackImage = game.nextImage();
		storyBorderImage = game.nextImage();
		texts = (GameText) game.nextObject();
		animLoader = new ResourceLoader();
		anims = animLoader.loadAnimations("/Anim.data");
		// The 103-slot array is replaced by whatever loadImageGroups returns, and animImages is
		// sized from that returned length, not from 103.
		animFrames = new QuestTable[103];
		animFrames = animLoader.loadImageGroups("/Animimage.data");
		animImages = new Image[animFrames.length];
		// One image per group, named by index; for example, group 5 loads "/Anim5.png".
		for (int i = 0; i < animFrames.length; i++) {
			if (i == 17) {
				animImages[i] = GraphicsUtil.loadImage("/Anim"+i+".png");
			} else {
				animImages[i] = GraphicsUtil.loadImage("/Anim"+i+".png");
			}
		}
		animPlayer = new AnimPlayer(anims, animFrames, animImages);
		animPlayer.setAnimation((short) 102);
		animPlayer.setLooping(true);
		// loadRecordCount later reads game.inputHandler.recordStore, and it treats a null store as
		// having no saved records.
		game.inputHandler.open();
		game.soundManager.openIfNeeded();
		game.soundManager.load(true);
		// soundMenu exists only between load and release; onPause and onResume null-check it for that
		// reason.
		soundMenu = new SoundManager(game);
		soundMenu.load(0);
		soundMenu.play(0);
		GraphicsUtil.logMessage("******Menu Create finish*********");
	}
	
	/**
	 * Routes game.pressedKeys, a bitmask, to the handler for the current state; states missing
	 * from this switch ignore input.
	 */
	public void handleInput() {
		switch (state) {
		case 1:
			handleMainInput();
			break;
		case 5:
			// Bit 0x10000 leaves help and clears the gameData text. The scroll cases below compare
			// the whole mask for equality, so they fire only when that single value is pressed
			// alone.
			if ((game.pressedKeys & 0x10000) != 0) {
				gotoMainMenu();
				game.gameData.clearDialog();
			}
			switch (game.pressedKeys) {
			case 1024:
				game.gameData.scrollDialog(-1);
				break;
			case 2048:
				game.gameData.scrollDialog(1);
				break;
			}
			break;
		case 6:
			if ((game.pressedKeys & 0x10000) != 0) {
				gotoMainMenu();
				game.gameData.clearDialog();
			}
			switch (game.pressedKeys) {
			case 1024:
				game.gameData.scrollDialog(-1);
				break;
			case 2048:
				game.gameData.scrollDialog(1);
				break;
			}
			break;
		case 9:
			handleSoundInput();
			break;
		case 10:
			if ((game.pressedKeys & 0x10000) != 0) {
				gotoMainMenu();
			}
			break;
		case 11:
			if ((game.pressedKeys & 0x10000) != 0) {
				gotoMainMenu();
			}
			// Both bits are tested independently; if both are set, the menu state is set and then
			// stopThread is called.
			if ((game.pressedKeys & 0x8000) != 0) {
				game.stopThread();
			}
			break;
		case 18:
			handleSelectInput();
			break;
		case 20:
			// The press-to-continue screen accepts any bit in 0x4020 and returns to the main list.
			if ((game.pressedKeys & 0x4020) != 0) {
				gotoMainMenu();
			}
			break;
		case 21:
			handleStoryInput();
			break;
		}
	}
	
	/**
	 * Only the main list (cursor slide) and the story (scroll, fade, auto-advance) have per-frame
	 * logic; other states change only through input or counters advanced in paint.
	 */
	public void update() {
		switch (state) {
		case 1:
			updateMainSelection();
			break;
		case 21:
			updateStoryScroll();
			break;
		}
	}
	/**
	 * Draws the current state's screen and then always overlays the soft keys, so every state must
	 * have set its soft keys on entry.
	 */
	public void paint(Graphics g) {
		switch (state) {
		case 1:
			drawMainMenu(g);			
			break;
		case 5:
			drawHelpMenu(g);
			break;
		case 6:
			drawAboutMenu(g);
			break;
		case 9:
			drawSoundMenu(g);
			break;
		case 10:
			drawBlackScreen(g);
			break;
		case 11:
			drawExitConfirm(g);
			break;
		case 18:
			drawSaveMenu(g);
			break;
		case 20:
			// frameTick advances only while this screen is painted. frameTick/2%2 swaps the colour
			// every two frames (ticks 0–1 first colour, 2–3 second). The prompt shows for 10
			// frames and hides for 10, based on game.frameCounter/10%2.
			frameTick++;
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on (120,160).
			g.drawImage(menuBackImage, 120, 160, 3);
			if (frameTick / 2 % 2 == 0) {
				g.setColor(15201548);
			}else{
				g.setColor(7992851);
			}
			g.setFont(GraphicsUtil.smallFont);
			if (game.frameCounter / 10 % 2 == 0) {
				g.drawString("按确认键继续", 120, 300, 33);
			}
			break;
		case 21:
			drawStory(g);
			break;
		}
		game.paintSoftKeys(g);
	}
	/**
	 * Switches to the press-to-continue screen with both soft keys cleared (-1).
	 */
	public void exitMenu() {
		setState((byte) 20);
		game.setSoftKeys(-1, -1);
	}
	/**
	 * Rebuilds the item table on every return, so the cursor always comes back on the first row
	 * and idle.
	 */
	public void gotoMainMenu() {
		setState((byte) 1);
		game.setSoftKeys(4, -1);
		initMainItems();
		GraphicsUtil.logMessage(" ***GotoMenuMain***");
	}
	
	/**
	 * menuItems maps a row to an action id. That id both picks the label texts.menuNames[id] and
	 * selects the case in handleMainInput; for example, row 1 holds id 2, which opens the sound
	 * screen.
	 */
	private void initMainItems() {
		menuCount = 5;
		pulseX = 26;
		int i = 0;
		menuItems = new int[menuCount];
		//开始游戏
		menuItems[i++] = 0;
		//声音与震动
		menuItems[i++] = 2;
		//帮助	
		menuItems[i++] = 3;
		//关于
		menuItems[i++] = 4;
		//退出游戏
		menuItems[i++] = 5;
		selectedIndex = 0;
		// -1 marks the cursor idle; handleMainInput accepts selection or a new move only while
		// idle.
		moveDirection = -1;
	}
	
	/**
	 * Animates a cursor move in hundredths of a pixel. moveProgress rises by 300 per frame, and
	 * once it reaches 3000 the index changes and the cursor goes idle. Starting from 0, that takes
	 * 10 frames plus one frame to commit, and drawMainMenu shifts the cursor by moveProgress/100,
	 * so 0 to 30 pixels, which matches the 30-pixel row pitch.
	 */
	private void updateMainSelection() {
		frameCount++;
		switch (moveDirection) {
		case 0:
			// The bounds check keeps selectedIndex inside 0..menuCount-1 even if a direction was
			// left set at an edge.
			if (selectedIndex > 0) {
				if (moveProgress < 3000) {
					moveProgress += 300;
				}else{
					moveProgress = 0;
					selectedIndex--;
					moveDirection = -1;
				}
			}
			break;
		case 1:
			if (selectedIndex < menuCount - 1) {
				if (moveProgress < 3000) {
					moveProgress += 300;
				}else{
					moveProgress = 0;
					selectedIndex++;
					moveDirection = -1;
				}
			}
			break;
		}
	}
	
	/**
	 * A confirm bit (0x4020 or 0x8000) acts on the selected row only when the cursor is idle.
	 * Otherwise, bits 0x900 start a move toward a higher index and bits 0x404 toward a lower one.
	 * Moves never wrap: at the first or last row the direction is simply kept idle.
	 */
	private void handleMainInput() {
		if (((game.pressedKeys & 0x4020) != 0) || ((game.pressedKeys & 0x8000) != 0)) {
			if (moveDirection == -1) {
				switch (menuItems[selectedIndex]) {
				case 0:
					// Starting play requires M_Midlet.purchased; without it, buyItem(1) is
					// requested and the menu stays on the main list.
					if (M_Midlet.purchased) {
						gotoSaveSlots();
					}else {
						M_Midlet.instance.buyItem(1);
					}
					break;
				case 1:
					gotoLoadMenu();
					break;
				case 2:
					gotoSoundMenu();
					break;
				case 3:
					gotoHelpMenu();
					break;
				case 4:
					gotoAboutMenu();
					break;
				case 5:
					gotoExitMenu();
					break;
				}	
			}
		}else{
			if (((game.pressedKeys & 0x900) != 0) && (moveDirection == -1)) {
				if (selectedIndex < menuCount - 1) {
					moveDirection = 1;
					moveProgress = 0;
				}else{
					moveDirection = -1;
				}
			} else if (((game.pressedKeys & 0x404) != 0) && (moveDirection == -1)) {
				if (selectedIndex > 0) {
					moveDirection = 0;
					moveProgress = 0;
				}else{
					moveDirection = -1;
				}
			}
		}
	}
	
	private void drawBackground(Graphics graphics) {
		graphics.drawImage(backgroundImage, 120, 160, 3);
	}
	
	/**
	 * Tiles scrollTile down two 10-pixel-wide strips at the left and right edges. scrollY is in
	 * hundredths of a pixel and grows by 50 per call (half a pixel per frame), wrapping once it
	 * reaches the tile height times 100. The first tile starts one tile above the screen, so there
	 * is no gap at the top while it slides down; for example, with a 64-pixel tile, six tiles run
	 * from y = -64 + scrollY/100.
	 */
	private void drawScrollingBg(Graphics graphics) {
		int j = 0;
		int height = 10;
		for (int i = 0; i < 320 / scrollTile.getHeight() + 1; i++) {
			GraphicsUtil.drawImageTransformed(graphics, j, 0 + (i - 1) * scrollTile.getHeight() + scrollY / 100, height, scrollTile.getHeight(), 0, 0, scrollTile, 0);
			GraphicsUtil.drawImageTransformed(graphics, j + 240 - height, 0 + (i - 1) * scrollTile.getHeight() + scrollY / 100, height, scrollTile.getHeight(), 0, 0, scrollTile, 1);
		}
		if (scrollY < scrollTile.getHeight() * 100) {
			scrollY += 50;
		}else{
			scrollY = 0;
		}
	}
	
	/**
	 * Draws nothing despite taking a Graphics object; it only advances the shared moveProgress by
	 * 100 when isActive and resets it to 0 once it reaches the tile height times 100. The main
	 * list passes false, so there it can only reset the value.
	 */
	private void updateSlide(Graphics g, boolean isActive) {
		if (moveProgress < scrollTile.getHeight() * 100) {
			if (isActive) {
				moveProgress += 100;
			}
		} else {
			moveProgress = 0;
		}
	}
	
	/**
	 * Paints the main list: background, animated bottom bar, sliding cursor with arrows, then the
	 * labels. It also advances bottomBarOffset and pulseX, so those animations run at the paint
	 * rate.
	 */
	private void drawMainMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
		g.setColor(0xb8d4ec);
		g.setFont(GraphicsUtil.smallFont);
		drawBackground(g);
		
		updateSlide(g, false);
		
		// bottomBarImage is a strip of 14 equal frames, and the frame index is bottomBarOffset/14.
		// Frames 0–8 sit at the bottom edge, and frames 9–13 rise by 3 pixels per offset step past
		// 112. For example, offset 126 gives frame 9 drawn 12 pixels above the rest position
		// (126-112=14, 14*3-30=12).
		if (bottomBarOffset / 14 < 9) {
			GraphicsUtil.drawImageTransformed(g, 0, 320 - bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14, bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14 * (bottomBarOffset / 14), 0, bottomBarImage, 0);
		}else if (bottomBarOffset / 14 < 14) {
			GraphicsUtil.drawImageTransformed(g, 0, 320 - bottomBarImage.getHeight() - (bottomBarOffset - 112) * 3 + 30, bottomBarImage.getWidth() / 14, bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14 * (bottomBarOffset / 14), 0, bottomBarImage, 0);
		}
		// The right-hand piece plays the same sequence eight frame indices later (source frame
		// index-8) and rises once the offset passes 224.
		if (bottomBarOffset / 14 < 17 && bottomBarOffset / 14 >= 8) {
			GraphicsUtil.drawImageTransformed(g, 240 - bottomBarImage.getWidth() / 14, 320 - bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14, bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14 * (bottomBarOffset / 14 - 8), 0, bottomBarImage, 0);
		} else if (bottomBarOffset / 14 < 22 && bottomBarOffset / 14 >= 17) {
			GraphicsUtil.drawImageTransformed(g, 240 - bottomBarImage.getWidth() / 14, 320 - bottomBarImage.getHeight() - (bottomBarOffset - 112 - 112) * 3 + 30, bottomBarImage.getWidth() / 14, bottomBarImage.getHeight(), bottomBarImage.getWidth() / 14 * (bottomBarOffset / 14 - 8), 0, bottomBarImage, 0);
		}
		// The cursor sits at title height + 35 + 30*selectedIndex, shifted up (direction 0) or
		// down (direction 1) by moveProgress/100 during a move. The two arrows are the left and
		// right halves of arrowImage, and they jitter by moveProgress/100%4 while moving.
		switch (moveDirection) {
		case 0:
			g.drawImage(cursorImage, 120 - cursorImage.getWidth() / 2, menuTitleImage.getHeight() + 35 + 30 * selectedIndex - moveProgress / 100, 0);
			GraphicsUtil.drawImageTransformed(g, 120 - cursorImage.getWidth() / 2 - 8 + moveProgress / 100 % 4, menuTitleImage.getHeight() + 42 + 30 * selectedIndex - moveProgress / 100, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 0, arrowImage, 0);
			GraphicsUtil.drawImageTransformed(g, 120 + cursorImage.getWidth() / 2 - 8 - moveProgress / 100 % 4, menuTitleImage.getHeight() + 42 + 30 * selectedIndex - moveProgress / 100, arrowImage.getWidth() / 2, arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage, 0);
			break;
		case 1:
			g.drawImage(cursorImage, 120 - cursorImage.getWidth() / 2, menuTitleImage.getHeight() + 35 + 30 * selectedIndex + moveProgress / 100, 0);
			GraphicsUtil.drawImageTransformed(g, 120 - cursorImage.getWidth() / 2 - 8 + moveProgress / 100 % 4, menuTitleImage.getHeight() + 42 + 30 * selectedIndex + moveProgress / 100, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 0, arrowImage, 0);
			GraphicsUtil.drawImageTransformed(g, 120 + cursorImage.getWidth() / 2 - 8 - moveProgress / 100 % 4, menuTitleImage.getHeight() + 42 + 30 * selectedIndex + moveProgress / 100, arrowImage.getWidth() / 2, arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage, 0);
			break;
		default:
			g.drawImage(cursorImage, 120 - cursorImage.getWidth() / 2, menuTitleImage.getHeight() + 35 + 30 * selectedIndex, 0);
			GraphicsUtil.drawImageTransformed(g, 120 - cursorImage.getWidth() / 2 - 8, menuTitleImage.getHeight() + 42 + 30 * selectedIndex, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 0, arrowImage, 0);
			GraphicsUtil.drawImageTransformed(g, 120 + cursorImage.getWidth() / 2 - 8, menuTitleImage.getHeight() + 42 + 30 * selectedIndex, arrowImage.getWidth() / 2, arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage, 0);
			break;
		}
		// Rows are drawn from last to first. The idle selected row is drawn three times under
		// clips starting 0, 9 and 11 pixels below its top, which gives three colour bands.
		// Unselected rows reset the clip to the full screen first.
		for (int i = menuCount - 1; i >= 0; i--) {
			if ((selectedIndex == i) && (moveDirection == -1)) {
				g.setColor(0xffff00);
				g.setClip(0, menuTitleImage.getHeight() + 40 + 30 * i + 2, 240, menuTitleImage.getHeight() + 40 + 30 * i + 2 + 8);
				g.drawString(texts.menuNames[menuItems[i]], 120 - GraphicsUtil.smallFont.stringWidth(texts.menuNames[menuItems[i]]) / 2, menuTitleImage.getHeight() + 40 + 30 * i + 2,  20);
				g.setColor(0xc5fa0c);
				g.setClip(0, menuTitleImage.getHeight() + 40 + 30 * i + 2 + 9, 240, menuTitleImage.getHeight() + 40 + 30 * i + 2 + 10);
				g.drawString(texts.menuNames[menuItems[i]], 120 - GraphicsUtil.smallFont.stringWidth(texts.menuNames[menuItems[i]]) / 2, menuTitleImage.getHeight() + 40 + 30 * i + 2,  20);
				g.setColor(0x2cff00);
				g.setClip(0, menuTitleImage.getHeight() + 40 + 30 * i + 2 + 11, 240, menuTitleImage.getHeight() + 40 + 30 * i + 2 + 18);
				g.drawString(texts.menuNames[menuItems[i]], 120 - GraphicsUtil.smallFont.stringWidth(texts.menuNames[menuItems[i]]) / 2, menuTitleImage.getHeight() + 40 + 30 * i + 2,  20);
			}else{
				g.setColor(0xffcccc);
				g.setClip(0, 0, 240, 320);
				g.drawString(texts.menuNames[menuItems[i]], 120 - GraphicsUtil.smallFont.stringWidth(texts.menuNames[menuItems[i]]) / 2, menuTitleImage.getHeight() + 40 + 30 * i,  20);
			}
		}
		// bottomBarOffset steps by 7 up to 308 and then restarts, so the frame index cycles 0..22,
		// each frame lasting two paints.
		if (bottomBarOffset < 308) {
			bottomBarOffset += 7;
		}else {
			bottomBarOffset = 0;
		}
		// pulseX climbs by 8 until cursorImage width minus 66 and then restarts at 26.
		if (pulseX < cursorImage.getWidth() - 52 - 14) {
			pulseX += 8;
		} else {
			pulseX = 26;
		}
	}
	
	/**
	 * The load state paints a black screen and only leaves through bit 0x10000.
	 */
	private void gotoLoadMenu() {
		setState((byte) 10);
		game.setSoftKeys(0, 1);
		enterLoadMenu();
		GraphicsUtil.logMessage(" ***GotoMenuLoad***");
	}
	

	private void enterLoadMenu() {
	
	}
	
	private void drawBlackScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}
	
	/**
	 * The sound screen uses soft keys 2 and 1 and rebuilds its single settings row.
	 */
	private void gotoSoundMenu() {
		setState((byte) 9);
		game.setSoftKeys(2, 1);
		initSoundItems();
		GraphicsUtil.logMessage(" ***GotoMenuSound***");
	}
	
	/**
	 * soundRow is the focused row on the sound screen; resetting it to 0 makes every toggle
	 * act on the sound setting. Only one row (setting name 0) is built.
	 */
	private void initSoundItems() {
		int i = 0;
		soundRow = 0;
		menuAnimProgress = 0;
		menuAnimDirection = 0;
		soundCount = 1;
		soundItems = new int[soundCount];
		//声音
		soundItems[i++] = 0;
	}
	
	/**
	 * Bit 0x10000 returns to the main list. Each of the bit groups 0x8000, 0x1010 and 0x2040 is
	 * tested separately and toggles the focused setting. Row 0 flips game.soundEnabled and stops
	 * or restarts track 0. Row 1 flips game.vibrateEnabled and vibrates for 100 as feedback when
	 * it is turned on.
	 */
	private void handleSoundInput() {
		//退出
		if ((game.pressedKeys & 0x10000) != 0) {
			gotoMainMenu();
		}
		if ((game.pressedKeys & 0x8000) != 0) {
			switch (soundRow) {
			case 0:
				if (game.soundEnabled) {
					game.soundEnabled = false;
					soundMenu.stop2(0);
				}else{
					game.soundEnabled = true;
					soundMenu.play(0);
				}
				break;
			case 1:
				if (game.vibrateEnabled) {
					game.vibrateEnabled = false;
				}else{
					game.vibrateEnabled = true;
					game.vibrate(100);
				}
				break;
			}
		}
		if (((game.pressedKeys & 0x1010) != 0)) {
			switch (soundRow) {
			case 0:
				if (game.soundEnabled) {
					game.soundEnabled = false;
					soundMenu.stop2(0);
				}else{
					game.soundEnabled = true;
					soundMenu.play(0);
				}
				break;
			case 1:
				if (game.vibrateEnabled) {
					game.vibrateEnabled = false;
				}else{
					game.vibrateEnabled = true;
					game.vibrate(100);
				}
				break;
			}
		}
		if (((game.pressedKeys & 0x2040) != 0)) {
			switch (soundRow) {
			case 0:
				if (game.soundEnabled) {
					game.soundEnabled = false;
					soundMenu.stop2(0);
				}else{
					game.soundEnabled = true;
					soundMenu.play(0);
				}
				break;
			case 1:
				if (game.vibrateEnabled) {
					game.vibrateEnabled = false;
				}else{
					game.vibrateEnabled = true;
					game.vibrate(100);
				}
				break;
			}
		}
	}
	
	/**
	 * The label is centred as if a fixed three-character suffix were appended, which moves it left
	 * and leaves room for the value. The value is texts.onOffLabels[0] when enabled and [1] when
	 * disabled, drawn one character width plus 50 pixels to the right.
	 */
	private void drawSoundMenu(Graphics graphics) {
		drawBackground(graphics);
		updateSlide(graphics, true);
		
		graphics.setColor(0xb8d4ec);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString("选项", 120 - GraphicsUtil.smallFont.stringWidth("选项") / 2, 105, 0);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.setColor(0x00ff00);
		for (int i = 0; i < soundItems.length; i++) {
			if (i == soundRow) {
				graphics.setColor(0xf9f9f4);
			}else{
				graphics.setColor(0xc2c2be);
			}
			graphics.drawString(texts.settingNames[soundItems[i]], 120 - GraphicsUtil.smallFont.stringWidth(texts.settingNames[soundItems[i]] + "哦我哦") / 2, 160 + i * GraphicsUtil.getFontHeight(), 20);
			graphics.setColor(0xffffff);
			if (i == 0) {
				graphics.drawString(texts.onOffLabels[(game.soundEnabled) ? 0 : 1], 
						120 - GraphicsUtil.smallFont.stringWidth(texts.settingNames[soundItems[i]]) / 2 + 
						GraphicsUtil.smallFont.stringWidth("开") + 50, 160 + i * GraphicsUtil.getFontHeight(), 20);
			}else {
				graphics.drawString(texts.onOffLabels[(game.vibrateEnabled) ? 0 : 1], 
						120 - GraphicsUtil.smallFont.stringWidth(texts.settingNames[soundItems[i]]) / 2 + 
						GraphicsUtil.smallFont.stringWidth("开") + 50, 160 + i * GraphicsUtil.getFontHeight(), 20);
			}
		}
	}
	
	/**
	 * The help state shows texts.infoTexts[1] through game.gameData, which handleInput scrolls and
	 * clears on exit.
	 */
	private void gotoHelpMenu() {
		setState((byte) 5);
		game.setSoftKeys(-1, 1);
		initHelpText();
		GraphicsUtil.logMessage(" ***GotoMenuHelp***");
	}
	
	private void initHelpText() {
		showHint(texts.infoTexts[1]);
	}
	
	private void drawHelpMenu(Graphics graphics) {
		drawBackground(graphics);
		updateSlide(graphics, true);
		
		graphics.setColor(0xb8d4ec);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString("帮助", 120 - GraphicsUtil.smallFont.stringWidth("帮助") / 2, 105, 0);
		// Centred from game.gameData.wrapWidth; the current state is passed along to drawDialog.
		game.gameData.drawDialog(graphics, 120 - game.gameData.wrapWidth / 2, 125, state);
	}
	
	/**
	 * The about screen reuses the help screen's text machinery with texts.infoTexts[0].
	 */
	private void gotoAboutMenu() {
		setState((byte) 6);
		game.setSoftKeys(-1, 1);
		initAboutText();
		GraphicsUtil.logMessage(" ***GotoMenuAbout***");
	}
	
	private void initAboutText() {
		showHint(texts.infoTexts[0]);
	}
	
	private void drawAboutMenu(Graphics graphics) {
		drawBackground(graphics);
		updateSlide(graphics, true);
		
		graphics.setColor(0xb8d4ec);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString("关于", 120 - GraphicsUtil.smallFont.stringWidth("关于") / 2, 105, 0);
		game.gameData.drawDialog(graphics, 120 - game.gameData.wrapWidth / 2, 125, state);
	}
	
	/**
	 * In the exit-confirm state, bit 0x8000 quits the game and bit 0x10000 returns to the main
	 * list.
	 */
	private void gotoExitMenu() {
		setState((byte) 11);
		game.setSoftKeys(2, 3);
		enterExitMenu();
		GraphicsUtil.logMessage(" ***GotoMenuExit***");
	}
	
	private void enterExitMenu() {}
	
	private void drawExitConfirm(Graphics graphics) {
		drawBackground(graphics);
		updateSlide(graphics, true);
		graphics.setColor(0xb8d4ec);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString("退出游戏", 120 - GraphicsUtil.smallFont.stringWidth("退出游戏") / 2, 105, 0);
		graphics.setColor(0xffffff);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString("是否退出游戏？", 120 - GraphicsUtil.smallFont.stringWidth("是否退出游戏？") / 2, 190, 0);
	}
	
	
	
	/**
	 * Drops every reference taken by load() so the images can be collected, and closes the menu
	 * sound. It dereferences animFrames, animImages and soundMenu without checks, so it must only
	 * follow a completed load().
	 */
	public void release() {
		GraphicsUtil.logMessage("******Menu Release start*********");
		bottomBarImage = null;
		arrowImage = null;
		scrollTile = null;
		cursorImage = null;
		bannerImage = null;
		menuTitleImage = null;
		pointerImage = null;
		logoImage = null;
		dotImage = null;
		wingImage = null;
		frameImage = null;
		menuBackImage = null;
		highlightImage = null;
		storyImage = null;
		storyBorderImage = null;
		animLoader = null;
		anims = null;
		texts = null;
		for (int i = 0; i < animFrames.length; i++) {
			animFrames[i] = null;
		}
		animFrames = null;
		for (int i = 0; i < animImages.length; i++) {
			animImages[i] = null;
		}
		animImages = null;
		animPlayer = null;
		soundMenu.close2();
		soundMenu = null;
		System.gc();
		GraphicsUtil.logMessage("******Menu Release finish*********");
	}
	
	//Private Methods Declare for game select
	private void gotoSaveSlots()
	{
		// Entering mission select counts the available pages, resets to page 0 and pre-wraps that
		// page's description to 150 pixels for drawSaveMenu.
		setState((byte) 18);
		game.setSoftKeys(4, 1);
		loadRecordCount();
		wrappedLines = GraphicsUtil.wrapText(texts.missionDescriptions[selectedPage], 150, GraphicsUtil.smallFont);
		GraphicsUtil.logMessage(" ***GotoMenuExit***");
	}
	
	/**
	 * pageCount is the number of stored records plus one, or 1 when no record store is open; for
	 * example, 3 records give pages 0..3. If the store reports it is not open, the exception is
	 * printed and pageCount keeps its previous value.
	 */
	private void loadRecordCount()
	{
		selectedPage = 0;
		try {
			int i;
			if (game.inputHandler.recordStore == null) {
				i = 1;
			} else {
				i = game.inputHandler.recordStore.getNumRecords() + 1;
				System.out.println("selectnum= " + i);
			}
			pageCount = i;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Layers the mission screen: black fill, edge strips, title, logo, the mission frame with
	 * wings, the description, one dot per page, and the selected page's name, dot and pointer.
	 */
	private void drawSaveMenu(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		updateSlide(g, true);
		drawScrollingBg(g);
		
		GraphicsUtil.drawOutlinedString(g, "任务选择", 120, 15, 0xcb9a96, 0x1d1d1d, 17, GraphicsUtil.defaultFont);
		
		GraphicsUtil.drawImageClipped(g, 0, 45, logoImage.getWidth(), logoImage.getHeight(), 0, 0, logoImage);
		
		GraphicsUtil.drawImageClipped(g, 120 - frameImage.getWidth() / 2, 195, frameImage.getWidth(), frameImage.getHeight(), 0, 0, frameImage);
		// The wings move one pixel outward on alternate 12-frame periods, from
		// game.frameCounter/12%2.
		GraphicsUtil.drawImageClipped(g, 120 - frameImage.getWidth() / 2- (game.frameCounter / 12 % 2 == 0 ? 0 : 1), 195, wingImage.getWidth() / 2, wingImage.getHeight(), 0, 0, wingImage);
		GraphicsUtil.drawImageClipped(g, 120 + frameImage.getWidth() / 2 - wingImage.getWidth() / 2 + (game.frameCounter / 12 % 2 == 0 ? 0 : 1), 195, wingImage.getWidth() / 2, wingImage.getHeight(), wingImage.getWidth() / 2, 0, wingImage);

		g.setColor(0x98ccfc);
		g.setFont(GraphicsUtil.smallFont);
		for (int i = 0; i < wrappedLines.length; i++) {
			g.drawString(wrappedLines[i], 120 - GraphicsUtil.smallFont.stringWidth(wrappedLines[0]) / 2, 240 + i * GraphicsUtil.smallFont.getHeight(), 0);
		}
		// Every available page gets the right half of dotImage at its menuPositions entry; the
		// selected page is then redrawn with the left half, and the pointer alternates between
		// halves of pointerImage every 6 frames.
		for (int i = 0; i < pageCount; i++) {
			GraphicsUtil.drawImageClipped(g, menuPositions[i][0], menuPositions[i][1], dotImage.getWidth() / 2, dotImage.getHeight(), dotImage.getWidth() / 2, 0, dotImage);
		}
		
		GraphicsUtil.drawOutlinedString(g, texts.missionNames[selectedPage], 120 - frameImage.getWidth() / 2 + (frameImage.getWidth() / 2 - GraphicsUtil.smallFont.stringWidth(texts.missionNames[selectedPage]) / 2), 195,
				0xcb9a96, 0x1d1d1d, 17, GraphicsUtil.smallFont);
		
		GraphicsUtil.drawImageClipped(g, menuPositions[selectedPage][0], menuPositions[selectedPage][1], dotImage.getWidth() / 2, dotImage.getHeight(), 0, 0, dotImage);
		
		GraphicsUtil.drawImageClipped(g, menuPositions[selectedPage][0] - pointerImage.getWidth() / 2 / 2 + 2, menuPositions[selectedPage][1] - pointerImage.getHeight() / 2 / 2, pointerImage.getWidth() / 2, pointerImage.getHeight(), pointerImage.getWidth() / 2 * (game.frameCounter / 6 % 2 == 0 ? 0 : 1), 0, pointerImage);
	}
	
	/**
	 * Matches pressedKeys exactly against groups of single values. Back and forward wrap around,
	 * so with pageCount 4, back from page 0 goes to 3 and forward from 3 goes to 0. The
	 * description is re-wrapped on every move. Confirming page 0 plays the story; any other page
	 * resets game.gameData and switches to it. Value 65536 returns to the main list.
	 */
	private void handleSelectInput()
	{
		switch (game.pressedKeys) {
		case 4:
		case 16:
		case 1024:
		case 4096:
			if (selectedPage > 0) {
				--selectedPage;
				wrappedLines = GraphicsUtil.wrapText(texts.missionDescriptions[selectedPage], 150, GraphicsUtil.smallFont);
			} else {
				selectedPage = pageCount - 1;
				wrappedLines = GraphicsUtil.wrapText(texts.missionDescriptions[selectedPage], 150, GraphicsUtil.smallFont);
			}
			break;
		case 32:
		case 16384:
		case 32768:
			if (selectedPage == 0) {
				gotoStory();
			}else{
				game.gameData.gotoAnimate();
				game.m_LoadScrn.start(this, game.gameData);
			}
			break;
		case 64:
		case 256:
		case 2048:
		case 8192:
			if (selectedPage < pageCount - 1) {
				++selectedPage;
				wrappedLines = GraphicsUtil.wrapText(texts.missionDescriptions[selectedPage], 150, GraphicsUtil.smallFont);
			} else {
				selectedPage = 0;
				wrappedLines = GraphicsUtil.wrapText(texts.missionDescriptions[selectedPage], 150, GraphicsUtil.smallFont);
			}
			break;
		case 65536:
			gotoMainMenu();
			break;
		}
	}
	
	//动画系统
	private Image[] animImages = null;
	/**
	 * One group per animation image; this array is index-aligned with animImages.
	 */
	private QuestTable[] animFrames = null;
	private AnimPlayer animPlayer = null;
	public Image pointerImage = null;
	private SoundManager soundMenu = null;
	/**
	 * Focused row on the sound screen, read by both handleSoundInput and drawSoundMenu.
	 */
	private byte soundRow = 0;
	private ResourceLoader animLoader;
	public Cell[] anims = null;
	int frameTick = 0;
	public int scrollOffset = 0;
	/**
	 * Vertical offset of the edge strips in hundredths of a pixel.
	 */
	public int scrollY = 0;
	/**
	 * Hundredths of a pixel, shared by the cursor slide and updateSlide; 3000 equals one 30-pixel
	 * row.
	 */
	public int moveProgress = 0;
	private int pulseX = 0;
	/**
	 * Runs 0..308 in steps of 7; /14 gives the bottom-bar frame index.
	 */
	private int bottomBarOffset = 0;
	private int menuItems[];	//name table
	private int selectedIndex = 0;
	private int soundItems[];		//sound setting's name items
	/**
	 * -1 idle, 0 moving toward a lower index, 1 toward a higher index.
	 */
	private int moveDirection = 0;
	private final byte stateNone = -1;
	private final byte stateFirst = 0;
	private final byte stateSecond = 1;
	int subState = 0;
	private byte menuAnimProgress;
	private byte menuAnimDirection;
	//图片
	public Image scrollTile = null;
	public Image backgroundImage = null;//Background
	public Image cursorImage = null;	//Menu cursor button
	public Image bannerImage = null;
	public Image arrowImage = null; 	//箭头
	public Image bottomBarImage = null;
	public Image menuTitleImage = null;//Menu title
	public Image highlightImage = null;
	public Image logoImage = null;//Logo Image
	public Image dotImage = null;//Menu dot image
	public Image wingImage = null;//Choose wing image
	public Image frameImage = null;//Mission frame image
	public Image menuBackImage = null;//press any key back image
	public Image storyBorderImage = null;//story border image
	public GameText texts;
	private int soundCount;

	//Variables Declare for game select
	public int selectedPage = 0;
	private int pageCount = 0;
	private int menuCount = 0;
	private int frameCount = 0;
	private String[] wrappedLines = null;
	/**
	 * Screen (x, y) of each mission dot, indexed by page. There are 11 entries, so pageCount must
	 * not exceed 11 or drawSaveMenu indexes past the table.
	 */
	private int[][] menuPositions = {
			{144, 110},
			{134, 124},
			{61, 139},
			{149, 136},
			{82, 129},
			{37, 157},
			{38, 67},
			{116, 152},
			{202, 126},
			{88, 112},
			{199, 49}
	};
	//Variables Declare for story image
	public Image storyImage = null;
	/**
	 * Story page 0..3; selects both "/scren_N.png" and texts.storyTexts[N].
	 */
	public byte storyPage = 0;
	/**
	 * Frames spent on the current story page; drives the border reveal and the auto-advance.
	 */
	public int storyScroll = 0;
	public final byte stateLast = 4;
	public final int storyScrollLimit = 200;
	
	public final byte kindNone = 0;
	public final byte kindOne = 1;
	public final byte kindTwo = 2;
	public final byte kindThree = 3;
	
	private String[] storyLines = null;
	public int storyFrame = 0;
	/**
	 * Grey level of the story text, rising from 0 toward 255.
	 */
	private int storyFade = 0;
	

	
	
	private void gotoStory()
	{
		// The story always starts at page 0 with soft keys 10 and 1.
		setState((byte) 21);
		game.setSoftKeys(10, 1);
		storyPage = 0;
		loadStoryPage();
		GraphicsUtil.logMessage(" ***GotoStory***");
	}
	
	/**
	 * Resets the page counters, then loads the page image by number (page 2 loads "/scren_2.png")
	 * and wraps its text to 220 pixels.
	 */
	private void loadStoryPage()
	{
		storyFrame = 0;
		storyFade = 0;
		storyScroll = 0;
		storyImage = null;
		storyImage = GraphicsUtil.loadImage("/scren_" + storyPage + ".png");
		storyLines = null;
		storyLines = GraphicsUtil.wrapText(texts.storyTexts[storyPage], 220, GraphicsUtil.smallFont);
	}
	
	/**
	 * The null guard skips drawing until loadStoryPage has supplied an image. While storyScroll is
	 * below half the image height, the two borders part from the image's middle row, one pixel
	 * each per frame. For example, with a 100-pixel image at scroll 20, the top border ends at
	 * y=110 and the bottom border starts at y=150. After that they rest at the image's top and
	 * bottom edges.
	 */
	private void drawStory(Graphics g)
	{
		if (storyImage == null) {
			return;
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		if (storyScroll < storyImage.getHeight() / 2) {
			GraphicsUtil.drawWaveImage(g, storyScroll, 40, 0, storyImage, 0, 80, 42);
			GraphicsUtil.drawImageTransformed(g, 0, 80 + (storyImage.getHeight() - storyImage.getHeight()/2) + storyScroll, storyBorderImage.getWidth(), storyBorderImage.getHeight(), 0, 0, storyBorderImage, 2);
			g.drawImage(storyBorderImage, 0, 80 - storyBorderImage.getHeight() + (storyImage.getHeight() / 2) - storyScroll, 0);
		} else {
			GraphicsUtil.drawWaveImage(g, storyScroll, 40, 0, storyImage, 0, 80, 42);
			GraphicsUtil.drawImageTransformed(g, 0, 80 + storyImage.getHeight(), storyBorderImage.getWidth(), storyBorderImage.getHeight(), 0, 0, storyBorderImage, 2);
			g.drawImage(storyBorderImage, 0, 80 - storyBorderImage.getHeight(), 0);
		}
	
		g.setFont(GraphicsUtil.smallFont);
		// setGrayScale drives the fade-in: 0 draws the text black, and 255 draws it white.
		g.setGrayScale(storyFade);
		for (int i = 0; i < storyLines.length; i++) {
			g.drawString(storyLines[i], 20, 210 + i * GraphicsUtil.smallFont.getHeight(), 0);
		}
	}
	
	/**
	 * Confirm values advance a page; after page 3 the game data is reset and shown. Value 65536
	 * skips the rest of the story straight to the game.
	 */
	private void handleStoryInput()
	{
		switch (game.pressedKeys) {
		case 32:
		case 16384:
		case 32768:
			if (storyPage < 3) {
				storyPage++;
				loadStoryPage();
			} else {
				storyPage = 0;
				storyImage = null;
				game.gameData.gotoAnimate();
				game.m_LoadScrn.start(this, game.gameData);
			}
			break;
		case 65536:
			game.gameData.gotoAnimate();
			game.m_LoadScrn.start(this, game.gameData);
			break;
		}
	}
	
	/**
	 * Each page lasts half the image height plus 200 frames; for example, a 120-pixel image gives
	 * 260 frames. The text fades in by 5 grey levels per frame, reaching 255 after 51 frames and
	 * then holding. Afterward the next page loads, or the game starts after page 3. storyImage
	 * must already be loaded, since its height is read without a check.
	 */
	private void updateStoryScroll()
	{
		if (storyScroll < storyImage.getHeight() / 2 + 200) {
			storyScroll += 1;
			if (storyFade < 255) {
				storyFade += 5;
			} else {
				storyFade = 255;
			}
		} else if (storyPage < 3) {
			storyPage++;
			loadStoryPage();
		} else {
			storyPage = 0;
			game.gameData.gotoAnimate();
			game.m_LoadScrn.start(this, game.gameData);
		}
	}
	
	/**
	 * Hands the text to game.gameData with a 150-pixel width and the fixed arguments 5 and 0.
	 */
	private void showHint(String text) {game.gameData.showDialog(text, 150, 5, 0);}

	/**
	 * onPause stops menu track 0, and onResume restarts it; both are no-ops before load() and after
	 * release(), when soundMenu is null.
	 */
	public void onPause() {
		if (soundMenu != null) {
			soundMenu.stop2(0);
		}
	}
	
	public void onResume() {
		if (soundMenu != null) {
			soundMenu.play(0);
		}
	}
}
