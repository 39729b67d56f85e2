/*
 * Runs the title menu as a state machine keyed on the inherited state field: 1 is the main list, 5
 * help, 6 about, 9 options, 10 a black load screen, 11 exit confirmation and 18 mission slot
 * selection. The constructor only queues resource paths and a GameText, load pulls them back in
 * the same order through the canvas, and release drops them. handleInput, update and paint each
 * switch on state and read the canvas's pressedKeys bit set, while the goto methods set state,
 * soft keys and any text before the first paint of a screen. Help and about share the canvas's
 * gameData dialog, which showMessage fills and the input code scrolls or clears.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MainMenuScreen extends BaseScreen {

    /**
     * Action codes of the visible main-menu rows, in display order; initMainMenuItems fills 0, 3,
     * 4 and 5, which both index stringTable.menuNames and pick the branch in processMainMenu.
     */
    private int[] menuItems; // Menu
    /**
     * Indices into stringTable.settingNames for the option rows; drawOptions draws one row per
     * entry and shows the sound flag on row 0 and the vibrate flag on every other row.
     */
    private int[] optionIndices;
    /**
     * Length of menuItems, used for wrap-around navigation; initMainMenuItems sets it to 4.
     */
    private int itemCount;
    public GameText stringTable;
    public Image tileImage = null;

    public Image cursorImage = null;

    public Image backgroundImage = null;


    public Image animImage = null;

    public Image titleImage = null;

    public Image dotImage = null;


    /**
     * Highlighted main-menu row, 0 to itemCount-1; it also places the cursor image at y 56 + 27 *
     * selectedRow.
     */
    private int selectedRow = 0;
    /**
     * Advanced by 5 on each main-menu paint until it reaches the cursor image width minus 52, then
     * set back to 20; gotoMainMenu restarts it at 0.
     */
    private int scrollOffset = 0;
    /**
     * Counted only while state is 1, through update.
     */
    private int frameCounter = 0;

    int reserved = 0;  

    private byte unusedFlagA = 0;
    /**
     * Highlighted option row; drawOptions brightens it and handleOptionsKey toggles the setting it
     * names (0 sound, 1 vibrate).
     */
    private byte subSelected = 0;
    private byte unusedFlagB = 0;
    /**
     * Current mission slot, used to index missionDescriptions, missionNames and slotPositions;
     * countRecords resets it to 0.
     */
    public int selectedSlot = 0;
    /**
     * The selected slot's description split by GameUtil.wrapText at width 150; rebuilt whenever
     * selectedSlot changes.
     */
    private String[] wrappedLines = null; 
    /**
     * Number of selectable slots, taken from the record count, or 1 without a record store.
     */
    private int slotCount = 0;  


    /**
     * Screen point for each slot index; drawSlotSelect reads rows 0 to slotCount-1 and the row of
     * selectedSlot.
     */
    private int[][] slotPositions =   {{133, 87}, {124, 100}, {138, 112},
        {35,  94},
        {66,  104},
        {47,  110},
        {28,  45},
        {70,  75},
        {118, 69},
        {99,  106}
    };

    /**
     * Stores the canvas and fills resources; nothing is read here, the entries come back through
     * the canvas in load.
     */
    public MainMenuScreen(GameCanvas canvas) {


        this.game = canvas;    

        this.resources = new Vector();


        // load assigns the fields in the order tile, cursor, anim, title, dot, background
        // and then takes the GameText. Reordering this list changes which file each field
        // receives.
        this.resources.addElement("/JJ3_statusBar.png");    
        this.resources.addElement("/JJ3_menu_black.png");   
        this.resources.addElement("/JJ3_statusBar_F.png");  
        this.resources.addElement("/JJ3_missionUI.png");    
        this.resources.addElement("/JJ3_statusBar_J.png");  
        this.resources.addElement("/JJ3_menu_caption_A00.png"); 
        this.resources.addElement(new GameText()); 

    }

    /**
     * Must run before paint, since every drawing method dereferences these images and stringTable.
     * inputHandler is opened here because countRecords later reads its recordStore.
     */
    public void load() {
        GraphicsUtil.logMessage("******Menu Create start*********");


        this.tileImage = this.game.nextImage();
        this.cursorImage = this.game.nextImage();
        this.animImage = this.game.nextImage();
        this.titleImage = this.game.nextImage();
        this.dotImage = this.game.nextImage();
        this.backgroundImage = this.game.nextImage();



        // The GameText was queued last, so it is taken after the six images.
        this. stringTable = (GameText) this.game.nextObject();


        this.game.inputHandler.open();
        this.game.soundManager.openIfNeeded();
        this.game.soundManager.load(true);

        GraphicsUtil.logMessage("******Menu Create finish*********");
    }

    public void handleInput() {
  
        // Only states 1, 5, 6, 9, 10, 11 and 18 react; any other state ignores input.
        switch (state) {
            case 1://menu main
                processMainMenu();
                break;
            case 5://help

                // In help and about the 0x10000 bit returns to the menu and clears the dialog; the
                // switch below compares the whole key set, so only an exact 1024 or 2048 calls
                // scrollDialog with -1 or 1.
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
            case 6://about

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
            case 9://option

                handleOptionsKey();

          
                break;
            case 10://load
                // The load screen is left only through the 0x10000 bit.
                if ((game.pressedKeys & 0x10000) != 0) {
                    gotoMainMenu();
                }
                break;
            case 11://exit

                // Both bits are tested, so a pressedKeys with both returns to the menu and then stops
                // the game.
                if ((game.pressedKeys & 0x10000) != 0) {
                    gotoMainMenu();
                }
                if ((game.pressedKeys & 0x8000) != 0) {
                    game.stopThread();
                }
                break;
            case 18: // select

                this.handleSlotKey();

                break;

        }
    }

    /**
     * Drops every image and the string table so the heap can reclaim them; paint must not run
     * again until load has refilled them.
     */
    public void release() {
        GraphicsUtil.logMessage("******Menu Release start*********");

        this.tileImage = null;
        this.cursorImage = null;
        this.animImage = null;
        this.titleImage = null;
        this.dotImage = null;
        this.backgroundImage = null;


        this.stringTable = null;
        System.gc();
        GraphicsUtil.logMessage("******Menu Release finish*********");
    }

    /**
     * Draws the screen for the current state, then the canvas soft keys on top of it; an unlisted
     * state paints only the soft keys.
     */
    public void paint(Graphics graphics) {

        switch (state) {
            case 1:
                drawMainMenu(graphics);
                break;
            case 5:
                drawHelp(graphics);
                break;
            case 6:
                drawAbout(graphics);
                break;
            case 9:

                drawOptions(graphics);
                break;
            case 10:
                drawBlackScreen(graphics);
                break;
            case 11:
                drawExitConfirm(graphics);
                break;
            case 18:  // select
                drawSlotSelect(graphics);
                break;



        }


        game.paintSoftKeys(graphics);
    }

    /**
     * Only the main menu advances; other states leave frameCounter unchanged.
     */
    public void update() {

        switch (state) {
            case 1:
                advanceFrame();
                break;


        }
    }

    /**
     * Sets state first, then soft keys, then rebuilds menuItems, which also resets selectedRow and
     * scrollOffset, so returning from any screen starts at the top row.
     */
    public void gotoMainMenu() {

        setState((byte) 1);
        this.game.setSoftKeys(4, -1);
        initMainMenuItems();
        GraphicsUtil.logMessage(" ***GotoMenuMain***");
    }

    private void initMainMenuItems() {

        itemCount = 4;

        scrollOffset = 0;

        menuItems = new int[itemCount];

        int index = 0;

        menuItems[index++] = 0;	// start
        menuItems[index++] = 3;	// help
        menuItems[index++] = 4;	// about
        menuItems[index++] = 5;	// exit


        selectedRow = 0;

    }

    private void advanceFrame() {

        ++frameCounter;
    }

    private void processMainMenu() {

        //menu selected
        if (((game.pressedKeys & 0x4020) != 0)
                || ((game.pressedKeys & 0x8000) != 0)) {
            switch (menuItems[selectedRow]) {
                case 0:
                    // Starting a mission needs M_Midlet.purchased; without it the menu asks
                    // M_Midlet.instance to buy item 1 and stays in state 1.
                    if (M_Midlet.purchased) {
                        gotoSlotSelect();
                        
                    } else {
                        M_Midlet.instance.buyItem(1);
                    }
                    break;
                case 1:

                    gotoLoad();
                    break;
                case 3:

                    gotoHelp();
                    break;
                case 4:

                    gotoAbout();
                    break;
                case 5:

                    gotoExit();

                    break;
                default:
                    break;
            }
        } else {
            //navigate through menu items
            if ((game.pressedKeys & 0x900) != 0) {
                // Wraps around: with itemCount 4, moving down from row 3 goes to row 0, and moving
                // up from row 0 goes to row 3.
                if (selectedRow < itemCount - 1) {
                    ++selectedRow;
                } else {
                    selectedRow = 0;
                }
            } else {
                if ((game.pressedKeys & 0x404) != 0) {
                    if (selectedRow > 0) {
                        --selectedRow;
                    } else {
                        selectedRow = itemCount - 1;
                    }
                }
            }
        }
    }

    private void drawBackground(Graphics graphics) {


        // Anchor 0 is taken as top-left, so the image starts at the screen corner.
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    private void drawMainMenu(Graphics graphics) {

        graphics.setColor(0x000000);
        // Clears the 176 by 220 screen the layout assumes; x 88 below is its horizontal centre.
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xB8D4EC);
        graphics.setFont(GameUtil.font);


        drawBackground(graphics);
     // Text
        int baseY = 60;

        // Anchor 17 is HCENTER|TOP, so the cursor image is centred on x 88; for selectedRow 2 its
        // top is 60 - 4 + 54 = 110, four pixels above that row's base y of 114.
        graphics.drawImage(cursorImage, 88, baseY - 4 + 27 * selectedRow, 17);
        // Rows are drawn from the last upward; each text x is 88 minus half its width, which
        // centres it.
        for (int row = itemCount - 1; row >= 0; --row) {
            if (selectedRow == row) {
        
                // The highlighted row is drawn three times at its base y + 2, under clips whose
                // tops start 0, 9 and 11 pixels below that point, each pass in its own colour.
                graphics.setColor(0xFFFF00);
                graphics.setClip(0, baseY + 27 * row + 2, 176, baseY + 27 * row + 2 + 8);
                graphics.drawString(stringTable.menuNames[menuItems[row]], 88 - GameUtil.font.stringWidth(stringTable.menuNames[menuItems[row]]) / 2, baseY + 27 * row + 2, 20);


                graphics.setColor(0xC5FA0C);
                graphics.setClip(0, baseY + 27 * row + 2 + 9, 176, baseY + 27 * row + 2 + 10);
                graphics.drawString(stringTable.menuNames[menuItems[row]], 88 - GameUtil.font.stringWidth(stringTable.menuNames[menuItems[row]]) / 2, baseY + 27 * row + 2, 20);


                graphics.setColor(0x2CFF00);
                graphics.setClip(0, baseY + 27 * row + 2 + 11, 176, baseY + 27 * row + 2 + 18);
                graphics.drawString(stringTable.menuNames[menuItems[row]], 88 - GameUtil.font.stringWidth(stringTable.menuNames[menuItems[row]]) / 2, baseY + 27 * row + 2, 20);


            } else {
                // Other rows reset the clip to the full screen before drawing, which also undoes a
                // clip left by an earlier highlighted row.
                graphics.setColor(0xFFCCCC);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(stringTable.menuNames[menuItems[row]], 88 - GameUtil.font.stringWidth(stringTable.menuNames[menuItems[row]]) / 2, baseY + 27 * row, 20);


            }
        }

        // Scroller

        if (scrollOffset < cursorImage.getWidth() - 52) {
            scrollOffset += 5;
        } else {
            scrollOffset = 20;
        }
    }

    private void drawEmpty(Graphics graphics) {
    }

    /**
     * Enters state 10, whose paint is a black fill and whose only input is the 0x10000 return.
     */
    private void gotoLoad() {
        setState((byte) 10);
        this.game.setSoftKeys(0, 1);
        onLoadEntered();
        GraphicsUtil.logMessage(" ***GotoMenuLoad***");
    }

    private void onLoadEntered() {
    }

    private void drawBlackScreen(Graphics graphics) {

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 220);
        drawEmpty(graphics);
    }

    private void handleOptionsKey() {
       
        // Returning to the menu here does not stop the toggles below from running in the same
        // call.
        if ((game.pressedKeys & 0x10000) != 0) {
            gotoMainMenu();
        }
        
        if ((game.pressedKeys & 0x8000) != 0) {
            switch (subSelected) {
                case 0:
                
                    // Each branch flips the flag named by subSelected; turning vibration on also
                    // calls vibrate(100), while turning it off does not.
                    if (this.game.soundEnabled) {
                    
                        this.game.soundEnabled = false;
                    } else {
                        this.game.soundEnabled = true;
                    }
                    break;
                case 1: // Vibrate setting

                    if (this.game.vibrateEnabled) {
       
                        this.game.vibrateEnabled = false;
                    } else {
                        this.game.vibrateEnabled = true;
                
                        this.game.vibrate(100);
                    }
                    break;
             
                default:
                    break;
            }
        }

      
        // Each of the three key groups toggles on its own. A pressedKeys holding bits from two groups
        // flips the setting twice and leaves it unchanged.
        if ((game.pressedKeys & 0x1010) != 0) {

            switch (subSelected) {
                case 0:
                    if (this.game.soundEnabled) {
                        this.game.soundEnabled = false;
                    } else {
                        this.game.soundEnabled = true;
                    }
                    break;
                case 1: // Vibrate setting

                    if (this.game.vibrateEnabled) {
                    
                        this.game.vibrateEnabled = false;
                    } else {
                        this.game.vibrateEnabled = true;
                        this.game.vibrate(100);
                    }
                    break;
           
                default:
                    break;
            }
        }

       
        if ((game.pressedKeys & 0x2040) != 0) {

            switch (subSelected) {
                case 0:
                    if (this.game.soundEnabled) {
                        this.game.soundEnabled = false;
                    
                    } else {
                        this.game.soundEnabled = true;
                    }
                    break;
                case 1: // Vibrate setting
     
                    if (this.game.vibrateEnabled) {
                        this.game.vibrateEnabled = false;
                    } else {
                        this.game.vibrateEnabled = true;
                        this.game.vibrate(100);
                    }
                    break;
             
                default:
                    break;
            }
        }
    }

    private void drawOptions(Graphics graphics) {

        drawBackground(graphics);


  
        graphics.setColor(0xB8D4EC);

        graphics.setFont(GameUtil.font);
        // The heading is drawn with anchor 0 (top-left) at y 55, at x 88 minus half its width.
        graphics.drawString("选项", 88 - GameUtil.font.stringWidth("选项") / 2, 55, 0);
        graphics.setFont(GameUtil.font);
    

        graphics.setColor(0x00FF00);

        // Row y is 110 plus index times the font height, so row 1 sits one line below row 0.
        for (int index = 0; index < optionIndices.length; index++) {

            if (index == subSelected) {
                graphics.setColor(0xF9F9F4);
        
            } else {
                graphics.setColor(0xC2C2BE);
            }
       
            // The name is centred on a width measured with extra characters appended, so it starts
            // further left than plain centring would put it.
            graphics.drawString(stringTable.settingNames[optionIndices[index]], 88 - GameUtil.font.stringWidth(stringTable.settingNames[optionIndices[index]] + "哦我哦") / 2, 110 + index * GraphicsUtil.getFontHeight(), 20);
        

            graphics.setColor(0xffffff);
        
            // Shows onOffLabels[0] when the flag is on and onOffLabels[1] when it is off; its x is
            // the plain-centred name start plus one character width plus 50.
            if (index == 0) {
                graphics.drawString(stringTable.onOffLabels[(game.soundEnabled) ? 0 : 1], 88 - GameUtil.font.stringWidth(stringTable.settingNames[optionIndices[index]]) / 2 + GameUtil.font.stringWidth("开") + 50, 110 + index * GraphicsUtil.getFontHeight(), 20);
            } else {
                graphics.drawString(stringTable.onOffLabels[(game.vibrateEnabled) ? 0 : 1], 88 - GameUtil.font.stringWidth(stringTable.settingNames[optionIndices[index]]) / 2 + GameUtil.font.stringWidth("开") + 50, 110 + index * GraphicsUtil.getFontHeight(), 20);
            }
        }


    }



    /**
     * Enters help state 5 with soft keys -1 and 1, loading the dialog text before the first paint.
     */
    private void gotoHelp() {
        setState((byte) 5);
        this.game.setSoftKeys(-1, 1);
        startHelpText();
        GraphicsUtil.logMessage(" ***GotoMenuHelp***");
    }

    private void startHelpText() {
        // Help uses infoTexts[1] and about uses infoTexts[0]; both go through the shared gameData
        // dialog.
        showMessage(this.stringTable.infoTexts[1]);
        
    }


    private void drawHelp(Graphics graphics) {

        drawBackground(graphics);

        graphics.setColor(0xB8D4EC);
    
        graphics.setFont(GameUtil.font);
        graphics.drawString("帮助", 88 - GameUtil.font.stringWidth("帮助") / 2, 50, 0);

    
        // The dialog is drawn at x 20, y 70, with the current state passed on to drawDialog.
        this.game.gameData.drawDialog(graphics, 20, 70, state);

    
    }

    private void gotoAbout() {
        setState((byte) 6);
        this.game.setSoftKeys(-1, 1);
        startAboutText();
        GraphicsUtil.logMessage(" ***GotoMenuAbout***");
    }

    private void startAboutText() {
        this.showMessage(this.stringTable.infoTexts[0]); 
        
    }


    private void drawAbout(Graphics graphics) {


   
        drawBackground(graphics);

 
        graphics.setColor(0xB8D4EC);
    
        graphics.setFont(GameUtil.font);
        graphics.drawString("关于", 88 - GameUtil.font.stringWidth("关于") / 2, 55, 0);
      
         // Centres the dialog on x 88 using its wrapWidth, whereas help draws it at a fixed x 20.
         this.game.gameData.drawDialog(graphics, 88-this.game.gameData.wrapWidth/2, 75, state);

       
    }

    /**
     * State 11 paints a question; in handleInput 0x10000 returns to the menu and 0x8000 stops the
     * game thread.
     */
    private void gotoExit() {
        setState((byte) 11);
        this.game.setSoftKeys(2, 3);
        onExitEntered();
        GraphicsUtil.logMessage(" ***GotoMenuExit***");
    }

    private void onExitEntered() {
    }

    private void drawExitConfirm(Graphics graphics) {

        drawBackground(graphics);

        graphics.setColor(0xB8D4EC);

        graphics.setFont(GameUtil.font);
        graphics.drawString("退出游戏", 88 - GameUtil.font.stringWidth("退出游戏") / 2, 55, 0);

        graphics.setColor(0xFFFFFF);

        graphics.setFont(GameUtil.font);
        graphics.drawString("是否退出游戏？", 88 - GameUtil.font.stringWidth("是否退出游戏？") / 2, 140, 0);

    }

    public void onPause() {
    }

    public void onResume() {
    }


    /**
     * countRecords must run before wrapping: it resets selectedSlot to 0, so the description shown
     * first is always slot 0's, wrapped at 150 like the re-wraps in handleSlotKey.
     */
    private void gotoSlotSelect() {
        setState((byte) 18);
        this.game.setSoftKeys(4, 1);
        this.countRecords();
        this.wrappedLines = GameUtil.wrapText(stringTable.missionDescriptions[this.selectedSlot], 150, GameUtil.font);
        GraphicsUtil.logMessage(" ***GotoMenuExit***");
    }

    /**
     * Without a record store there is one slot. If getNumRecords throws, slotCount keeps its
     * previous value. Selection needs slotCount of at least 1: with 0, moving back sets
     * selectedSlot to -1 and the missionDescriptions lookup throws.
     */
    private void countRecords() {
        // Resetting here means each entry to slot selection starts at slot 0.
        this.selectedSlot = 0;

        try {
            if (this.game.inputHandler.recordStore == null) {
                this.slotCount = 1;
            } else {
                this.slotCount = this.game.inputHandler.recordStore.getNumRecords();
                System.out.println("selectnum= " + this.slotCount);

            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }

    }

    private void drawSlotSelect(Graphics graphics) {
        int top = 24;
        int centerX = 88;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);


        // Tiles the image down the screen: the loop runs to 220 / height inclusive, so a 30-pixel
        // tile gives 8 copies at y 0 to 210, covering all 220 pixels.
        for (int i = 0; i <= 220 / (tileImage.getHeight()); i++) {
            graphics.drawImage(tileImage, 0, i * tileImage.getHeight(), 0);
        }


        GraphicsUtil.drawOutlinedString(graphics, "任务选择", 88, 5, 0xFFFF00, 0, 17, GraphicsUtil.defaultFont);

        // The title image sits at y 24; the cursor image is centred under it, and the description
        // lines start below both.
        GraphicsUtil.drawImageClipped(graphics, 0, top, titleImage.getWidth(), titleImage.getHeight(), 0, 0, titleImage);

  
        GraphicsUtil.drawImageClipped(graphics, centerX - cursorImage.getWidth() / 2, 5 + top + titleImage.getHeight(), cursorImage.getWidth(), cursorImage.getHeight(), 0, 0, cursorImage);


        graphics.setColor(0x98CCFC);
    
        graphics.setFont(GameUtil.font);

        for (int i = 0; i < this.wrappedLines.length; i++) {
           
            graphics.drawString(this.wrappedLines[i], centerX - GameUtil.font.stringWidth(this.wrappedLines[0]) / 2, 5 + top + cursorImage.getHeight() + titleImage.getHeight() + i * GameUtil.font.getHeight(), 0);
            
        }
    

        for (int i = 0; i < this.slotCount; i++) {
            // Each slot's dot is drawn with half the dot image width and an offset of width/2; the
            // selected slot is drawn again below with offset 0, over its own dot.
            GraphicsUtil.drawImageClipped(graphics, this.slotPositions[i][0], this.slotPositions[i][1], dotImage.getWidth() / 2, dotImage.getHeight(), dotImage.getWidth() / 2, 0, dotImage);
        }


        // The mission name is centred (anchor 17) at the same y as the top of the cursor image.
        GraphicsUtil.drawOutlinedString(graphics, this.stringTable.missionNames[this.selectedSlot], centerX, 5 + top + titleImage.getHeight(), 0x2CFF00, 0, 17, GameUtil.font);

  
        GraphicsUtil.drawImageClipped(graphics, this.slotPositions[this.selectedSlot][0], this.slotPositions[this.selectedSlot][1], dotImage.getWidth() / 2, dotImage.getHeight(), 0, 0, dotImage);
    

        // The marker's offset alternates between 0 and half the image width every 6 ticks of the
        // canvas frameCounter (0 to 5 give 0, 6 to 11 give half); it is shifted up and left by a
        // quarter of the image size, then 2 pixels back right.
        GraphicsUtil.drawImageClipped(graphics, this.slotPositions[this.selectedSlot][0] - (animImage.getWidth() / 2) / 2 + 2, this.slotPositions[this.selectedSlot][1] - (animImage.getHeight() / 2) / 2, animImage.getWidth() / 2, animImage.getHeight(), animImage.getWidth() / 2 * ((this.game.frameCounter / 6) % 2 == 0 ? 0 : 1), 0, animImage);

    }

    private void handleSlotKey() {
   
        // This compares the whole pressedKeys, so a combination of key bits matches no case. The
        // menu's mask tests accept combinations.
        switch (this.game.pressedKeys) {
            default:
                break;
            case 64:
            case 256:
            case 2048:
            case 8192:
            
                // Next and previous both wrap: with slotCount 3, next from slot 2 gives 0 and
                // previous from slot 0 gives 2, and each change re-wraps that slot's description.
                if (this.selectedSlot < this.slotCount - 1) {
                    this.selectedSlot++;
                    this.wrappedLines = GameUtil.wrapText(stringTable.missionDescriptions[this.selectedSlot], 150, GameUtil.font);
                } else {
                    this.selectedSlot = 0;
                    this.wrappedLines = GameUtil.wrapText(stringTable.missionDescriptions[this.selectedSlot], 150, GameUtil.font);
                }
               
                break;
            case 4:
            case 16:
            case 1024:
            case 4096:
        
                if (this.selectedSlot > 0) {
                    this.selectedSlot--;
                    this.wrappedLines = GameUtil.wrapText(stringTable.missionDescriptions[this.selectedSlot], 150, GameUtil.font);
                } else {
                    this.selectedSlot = this.slotCount - 1;
                    this.wrappedLines = GameUtil.wrapText(stringTable.missionDescriptions[this.selectedSlot], 150, GameUtil.font);
                }
               
                break;
            case 32:
            case 16384:
            case 32768:

                    // Switches gameData to its animation first, then hands this screen and
                    // gameData to the canvas load screen.
                    this.game.gameData.gotoAnimate();

                    this.game.m_LoadScrn.start(this, this.game.gameData);

                break;
            case 65536:
                // 65536 is the same 0x10000 bit that returns to the menu in the other states.
                this.gotoMainMenu();
                break;
        }
        
    }

    private void showMessage(String string) {

        // Help and about text both pass through here with the same 150, 5 and 0 arguments to
        // showDialog.
        this.game.gameData.showDialog(string, 150, 5, 0);


    }
}
