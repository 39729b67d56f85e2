/*
 * Runs the in-game screen of a 128 by 160 action game. load unpacks the assets the constructor
 * queued. After that, every frame routes input, update and paint through the state number kept by
 * the base screen. Play moves the hero from key codes and updates shots, pickups, enemies and
 * effects, then sorts actors into drawOrder for painting. From play it hands off to the pause
 * menu, upgrade shop, text bubbles, loading steps, the stage-10 cutscene, game over and credits.
 * The panels that zoom share fadeStep through zoomPanel, and load must run before any other call
 * because every update and paint path uses objects it creates.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * battle screen; every frame, handleInput, update and paint dispatch on state: 3 play, 8
 * pause menu, 12 loading, 13 text bubble, 14 cutscene, 16 game over, 17 upgrade menu, 19 credits
 */
public class BattleScreen extends BaseScreen {
    /**
     * Shared game canvas. It is the source of the pressedKeys and releasedKeys codes, the
     * frameCounter used for blinking and pacing, soft-key labels, vibration and the asset queue
     * read in load. It also holds gameData, through which several paths reach the map, the player,
     * the monster array and addExplosion.
     */
    public GameCanvas canvas;
    public MapLogic mapView = null;
    public QuestManager questManager = null;
    /**
     * Text and number tables taken from the queue in load: weapon messages, menu labels, tips,
     * help text, ending text, upgrade costs, stat values and the weapon table all come from here.
     */
    public GameText stringTable = null;
    public PlayerCharacter hero = null;
    public ShotManager shotManager = null;
    public ResourceLoader assetLoader;
    /**
     * Filled in load from the two data files. animFrames gets one image per entry of
     * animImageSets, so both arrays share indexes.
     */
    public Cell[] animData = null;
    public QuestTable[] animImageSets = null;
    public Image[] animFrames = null;
    /**
     * npcList holds ItemObject entries that are applied and removed on contact with the hero,
     * monsterList holds Enemy entries and effectList holds Monster effects. The arrays below are
     * caches of the first two.
     */
    public Vector npcList = null;
    public Vector monsterList = null;
    public Vector effectList = null;
    /**
     * Caches rebuilt lazily from npcList and monsterList. Whenever an entry is added through
     * addNpc or addEnemy, the cache is set to null, and the next loop that finds it null allocates
     * one sized to the list before copying entries in.
     */
    public ItemObject[] npcArray = null;
    public Enemy[] monsterArray = null;
    /**
     * Painter list reused every frame. Slot 0 is the hero, then the NPCs, then the enemies, then
     * the shots. Its 200 slots must hold all of them plus the hero, or the index writes in
     * drawActors and the update loops go past its end.
     */
    public Widget[] drawOrder = null;
    /**
     * While true, play input looks only at the fire keys, which close the bubble. closeBubble
     * clears it.
     */
    public boolean menuOpen = false;
    public boolean messageScrolling;
    public int tickCounter = 0;
    public int stageId = 0;
    /**
     * Tile id read at loading step 17: the player is moved to the row and column the map reports
     * for it, so it must be set before startLoading reaches that step.
     */
    public static int loadTarget;
    public static int spareCounter = 0;
    public static int globalFrame = 0;
    public int messageIndex = 0;
    public int messageLine = 0;
    /**
     * Set per facing by the last direction key pressed in mode 0 (hero.state 0). A fire press
     * plays fireAnimation and a fire release returns to idleAnimation.
     */
    public short fireAnimation;
    public short idleAnimation;
    /**
     * Images filled in load in queue order. imgIcons and imgGlow serve as digit strips for
     * drawScore, and imgTiles gives both the panel frame cells and the status bar edge pieces.
     */
    public Image imgHud = null;
    public Image imgStatusBar = null;
    public Image imgTiles = null;
    public Image imgIcons = null;
    public Image imgSmallIcons = null;
    public Image imgBar = null;
    public Image imgCard = null;
    public Image imgBanner = null;
    public Image imgBack = null;
    public Image imgFrame = null;
    public Image imgSlot = null;
    public Image imgGlow = null;
    public Image imgSpare = null;
    /**
     * frameTiles and optionSprite are created in load. effectSprite exists only from cutscene
     * phase 1's end until the cutscene returns to play.
     */
    public AnimPlayer frameTiles = null;
    public AnimPlayer optionSprite = null;
    public AnimPlayer effectSprite = null;
    public AnimPlayer pager = null;
    /**
     * Indexed as hintTexts[textID][line] by showHint and nextHint.
     */
    public String[][] hintTexts = null;
    /**
     * Weapon type ids of the filled weapon slots in cycling order, rebuilt by the cycle key. Only
     * the first count entries are fresh, and resetProgress zeroes all eight.
     */
    public byte[] slotOrder = new byte[8];
    /**
     * Position in slotOrder of the cycled weapon. The weapon 2 and weapon 3 toggles use it to
     * return to that weapon.
     */
    public int slotCursor = 0;
    /**
     * Index into monsterList of the lock-on target for weapon 3, or -1 for none. updateEnemies
     * clears it or shifts it down when monsters are removed.
     */
    public int targetIndex = 0;
    /**
     * True while a framed bubble is open. closeBubble clears it, which makes a mode-2 bubble
     * shrink away in drawBubble.
     */
    public boolean bubbleShown = false;
    /**
     * -1 means no bubble and lets drawMessage run. 0 draws plain scrollable lines with arrows, 1 a
     * framed box, and 2 a framed box that zooms open and shut.
     */
    public int bubbleMode = -1;
    /**
     * Wrapped lines of the bubble text. showText appends to it and closeBubble is the one place
     * that empties it.
     */
    private Vector bubbleLines = new Vector();
    /**
     * Counts down by one per drawMessage call from the 30 set by setMessage. The text is dropped
     * when it reaches 0.
     */
    private int bubbleTimer = 0;
    public int bubbleTextWidth = 156;
    /**
     * lineHeight comes from GameUtil.getFontHeight in showText, linesPerPage is the row count of
     * one page, and scrollOffset is the index of the first line shown.
     */
    private int lineHeight;
    private int linesPerPage = 0;
    private int scrollOffset = 0;
    private final int bubbleOffsetX = 20;
    private final int bubbleOffsetY = 0;
    public int bubbleW = 20;
    public int bubbleH = 0;
    private String bubbleText;
    /**
     * Set for modes 1 and 2. The tile frame is drawn and the text starts one line lower, matching
     * the two spare rows layoutBubble adds to bubbleH.
     */
    private boolean bubbleInverted = false;
    Image imgArrow = null;
    /**
     * While true, play input is ignored. The cutscene clears it when it hands back to play.
     */
    private boolean skipInput;
    /**
     * Pixels each black curtain reaches into the screen: 0 when open and 40 when closed. It is
     * static, so it keeps its value across screen instances.
     */
    private static int curtainOffset;
    /**
     * Scroll distance of the ending text in cutscene phase 3. It grows on even frames until the
     * text has passed the band.
     */
    private static int creditScrollLimit;
    private static String[] creditLines = null;
    /**
     * Cutscene phase, 0 to 4. updateCutscene advances it and drawCutscene reads it.
     */
    private byte endingPhase = 0;
    private final byte modeNone = 0;
    private final byte modeFirst = 1;
    private final byte modeSecond = 2;
    private final byte modeThird = 3;
    private final byte modeFourth = 4;
    /**
     * Loading step, one per update. The bar in drawLoading fills as it goes from 0 to 100.
     */
    private int loadStep = 0;
    private String[] loadingLines = null;
    /**
     * Height of the bottom panel. On the 160-pixel screen it covers rows 128 to 159.
     */
    public static int statusBarHeight = 32;
    private boolean pauseMenuOpen = false;
    public final int screenWidth = 128;
    public final int screenHeight = 128;
    private int mainMenuCount = 0;
    private int pauseMenuCount = 0;
    private int mainCursor = 0;
    private int subCursor = 0;
    /**
     * Pause menu page: 0 main list, 1 sound and vibration options, 2 help text, 3 return-to-menu
     * confirmation, 4 shop.
     */
    int menuState = 0;
    private final int kindZero = 0;
    private final int kindOne = 1;
    private final int kindTwo = 2;
    private final int kindThree = 3;
    final int kindFour = 4;
    /**
     * Entries hold indexes into stringTable.menuLabels. The id under the cursor decides the action
     * in handlePauseMenuInput.
     */
    private int[] mainMenuIds = null;
    private int[] pauseMenuIds = null;
    private int[] subMenuIds = null;
    private int subMenuCount = 0;
    private byte subMenuCursor = 0;
    private byte subMenuSelected = 0;
    /**
     * Kills per enemy type, indexed by Enemy.type, so every type must be below 26. It is cleared
     * by load and by loading step 9, and one type's count restarts when its kill-count quest check
     * succeeds.
     */
    public byte[] monsterKillCounts = new byte[26];
    public int lastKillX = 0;
    public int lastKillY = 0;
    /**
     * Half-size of the zoom square in zoomPanel, shared by the pause menu, the upgrade menu and
     * the mode-2 bubble. Each of their openers sets it to 0.
     */
    private int fadeStep = 0;
    public boolean fadeDone = false;
    /**
     * drawTransition state: kind 0 opens the bars and kind 1 closes them, while transitionStep
     * runs from 0 to 64, one per call.
     */
    private int transitionKind = 0;
    private int transitionStep = 0;
    private final int alignLeft = 0;
    private final int alignCenter = 1;
    private final int alignRight = 2;
    private final int alignFull = 3;
    public boolean transitionDone = false;
    private boolean upgradeMenuOpen = false;
    public final int mapWidth = 128;
    public final int mapHeight = 128;
    public final int scrollSpeed = 7;
    /**
     * Maps the seven upgrade rows to upgrade ids 0, 2, 4, 5, 6, 7 and 8. Ids 5 to 8 also stand for
     * weapons 0 to 3 as id - 5, and each id indexes costs, statValues, limits and upgradeLevels.
     */
    public int[] upgradeIndices = null;
    public int upgradeCursor = 0;
    public String[] upgradeTitles = new String[]{"生命回复|当前回复值|下级回复值|下级升级所需经验|当前勋章数|", "生命强化|当前生命值|下级生命值|下级升级所需经验|当前勋章数|", "防御强化|当前防御值|下级防御值|下级升级所需经验|当前勋章数|", "步枪强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|", "机枪强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|", "炸弹强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|", "火箭强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|"};
    public String[] upgradeLines = null;
    public String tipText = null;
    public int upgradeScroll = 0;
    /**
     * Overlay state. Kind 0 is a countdown that uses deathTimer as the count. Kind 1 is the ending
     * sequence, where deathTimer is the curtain height and overlayPhase its step.
     */
    public boolean deathActive = false;
    public int deathTimer = 0;
    public int deathAlpha = 0;
    public byte overlayKind = 0;
    public byte overlayPhase = 0;
    /**
     * Set when an enemy of type 10 dies, to its position minus 60 on each axis. updateOverlay adds
     * the 60 back to place the hero and the closing effect.
     */
    public int respawnX = 0;
    public int respawnY = 0;
    private String[] overlayLines = null;
    private boolean pauseFlag = false;
    private int overlayTimer = 0;
    public int overlayScroll = 0;
    public Image imgLogo = null;
    /**
     * creditScroll moves the credits up one pixel per update, and creditText is the ending text
     * wrapped to 120 pixels.
     */
    public int creditScroll = 0;
    public String[] creditText = null;

    /**
     * load reads these back with canvas.nextImage() and canvas.nextObject() in this exact order
     * and casts each object, so adding, removing or reordering an entry here means changing load
     * the same way
     */
    public BattleScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.resources = new Vector();
        this.resources.addElement("/font_1.png");
        this.resources.addElement("/JJ3_modeUI_B.png");
        this.resources.addElement("/JJ3_statusBar_A.png");
        this.resources.addElement("/JJ3_mun_1.png");
        this.resources.addElement("/JJ3_mun_2.png");
        this.resources.addElement("/JJ3_statusBar_D.png");
        this.resources.addElement("/JJ3_statusBar_E.png");
        this.resources.addElement("/JJ3_statusBar_F.png");
        this.resources.addElement("/JJ3_statusBar_G.png");
        this.resources.addElement("/JJ3_statusBar_I.png");
        this.resources.addElement("/JJ3_playFire.png");
        this.resources.addElement("/green_number_m.png");
        this.resources.addElement(new GameText());
        this.resources.addElement(new QuestManager(this.canvas));
        this.resources.addElement(new MapLogic(this.canvas));
        this.resources.addElement(new PlayerCharacter(this.canvas));
        this.resources.addElement(new ShotManager(this.canvas));
    }

    /**
     * Builds everything the other methods use, so it must run before handleInput, update, paint or
     * release. Animation data comes first, then the queued images and objects in queue order, with
     * each object's start or create call made right after it is taken. Then come the shared
     * sprites, the draw list and the hint texts.
     */
    public void load() {
        this.resetProgress();
        this.assetLoader = new ResourceLoader();
        this.animData = this.assetLoader.loadAnimations("/Anim.data");
        this.animImageSets = new QuestTable[51];
        this.animImageSets = this.assetLoader.loadImageGroups("/Animimage.data");
        // One frame image per image set, loaded from /Anim0.png, /Anim1.png and so on, so the
        // image files must match the set count in /Animimage.data.
        this.animFrames = new Image[this.animImageSets.length];

        for (int i = 0; i < this.animImageSets.length; ++i) {
            this.animFrames[i] = GameUtil.loadImage("/Anim" + i + ".png");
        }

        this.npcList = new Vector();
        this.monsterList = new Vector();
        this.effectList = new Vector();
        // The twelve queued paths come back in order: the first becomes imgHud and the twelfth
        // imgGlow.
        this.imgHud = this.canvas.nextImage();
        this.imgStatusBar = this.canvas.nextImage();
        this.imgTiles = this.canvas.nextImage();
        this.imgIcons = this.canvas.nextImage();
        this.imgSmallIcons = this.canvas.nextImage();
        this.imgBar = this.canvas.nextImage();
        this.imgCard = this.canvas.nextImage();
        this.imgBanner = this.canvas.nextImage();
        this.imgBack = this.canvas.nextImage();
        this.imgFrame = this.canvas.nextImage();
        this.imgSlot = this.canvas.nextImage();
        this.imgGlow = this.canvas.nextImage();
        this.canvas.soundManager.load(true);
        // the queued objects follow the images in constructor order: GameText, QuestManager,
        // MapLogic, PlayerCharacter, ShotManager
        this.stringTable = (GameText) this.canvas.nextObject();
        this.questManager = (QuestManager) this.canvas.nextObject();
        // Each object is set up as soon as it is taken from the queue, so the quest manager starts
        // before the map, hero and shot manager are read.
        this.questManager.startQuest();
        this.mapView = (MapLogic) this.canvas.nextObject();
        this.mapView.create();
        this.hero = (PlayerCharacter) this.canvas.nextObject();
        this.hero.create();
        this.shotManager = (ShotManager) this.canvas.nextObject();
        this.shotManager.create();
        // Panel frame cut in 16-pixel cells from imgTiles, and 14-pixel upgrade icons from
        // imgCard. drawUpgradeMenu uses the optionSprite height as its row height.
        this.frameTiles = new AnimPlayer(this.imgTiles, 16, 16);
        this.optionSprite = new AnimPlayer(this.imgCard, 14, 14);
        // Allocated once. release sets it to null, so a later load makes a new one.
        if (this.drawOrder == null) {
            this.drawOrder = new Widget[200];
        }

        this.hero.reset();
        this.mapView.initDraw();
        this.hintTexts = (new DialogLoader()).loadDialogs();

        // Kill counters restart at 0 on each load, so quest kill counts do not carry over from an
        // earlier session.
        for (int i = 0; i < this.monsterKillCounts.length; ++i) {
            this.monsterKillCounts[i] = 0;
        }

        this.canvas.inputHandler.load();
    }

    /**
     * Play, pause menu, dialog, game over and upgrade states read keys. Loading, cutscene and
     * credits have no case and ignore input.
     */
    public void handleInput() {
        switch (this.state) {
            case 3:
                this.handlePlayInput();
                break;
            case 8:
                this.handlePauseMenuInput();
                break;
            case 13:
                this.handleDialogInput();
                break;
            case 16:
                this.handleGameOverInput();
                break;
            case 17:
                this.handleUpgradeInput();
        }

    }

    /**
     * Calls each subsystem's own release before dropping it, empties the three lists and nulls the
     * images and sprites. load must run again before this screen is used.
     */
    public void release() {
        this.mapView.release();
        this.mapView = null;
        this.hero.release();
        this.hero = null;
        this.shotManager.release();
        this.shotManager = null;
        this.assetLoader = null;
        this.animData = null;
        this.animImageSets = null;
        this.animFrames = null;
        this.npcList.removeAllElements();
        this.npcList = null;
        this.monsterList.removeAllElements();
        this.monsterList = null;
        this.npcArray = null;
        this.drawOrder = null;
        this.questManager.release();
        this.questManager = null;
        this.imgStatusBar = null;
        this.imgTiles = null;
        this.frameTiles = null;
        this.imgIcons = null;
        this.imgIcons = null;
        this.effectList.removeAllElements();
        this.effectList = null;
        this.imgHud = null;
        this.imgBar = null;
        this.imgCard = null;
        this.imgBanner = null;
        this.imgBack = null;
        this.imgFrame = null;
        this.optionSprite = null;
        this.monsterArray = null;
        this.imgGlow = null;
        this.imgSlot = null;
        this.pager = null;
        this.imgSpare = null;
        GameUtil.sleep(30);
    }

    /**
     * The pause, dialog, game over and upgrade states paint the full play field first and lay
     * their panel over it, while loading and credits paint alone. The cutscene state paints a
     * reduced field: map, enemies, only type-12 shots, effects and the status bar, with the hero
     * left to drawCutscene. Soft keys are painted last in every state.
     */
    public void paint(Graphics g) {
        switch (this.state) {
            case 3:
                this.drawPlayField(g);
                break;
            case 8:
                this.drawPlayField(g);
                this.drawPauseMenu(g);
                break;
            case 12:
                this.drawLoading(g);
                break;
            case 13:
                this.drawPlayField(g);
                // Centres the bubble on the 128 by 160 screen and raises it 5 pixels. A hint
                // bubble 138 wide gets x = (128 - 138) / 2 = -5.
                this.drawBubble(g, (128 - this.bubbleW) / 2, (160 - this.bubbleH) / 2 - 5);
                break;
            case 14:
                System.out.println("game animate");
                this.mapView.paint(g);

                int i;
                for (i = 0; i < this.monsterList.size(); ++i) {
                    if (this.monsterArray == null) {
                        // Lazy cache rebuild, as in updateEnemies, here done only for painting.
                        this.monsterArray = new Enemy[this.monsterList.size()];
                    }

                    this.monsterArray[i] = (Enemy) this.monsterList.elementAt(i);
                    this.monsterArray[i].paint(g);
                }

                for (i = 0; i < this.shotManager.shots.size(); ++i) {
                    if (((Actor) this.shotManager.shots.elementAt(i)).type == 12) {
                        ((Actor) this.shotManager.shots.elementAt(i)).paint(g);
                    }
                }

                this.drawEffects(g);
                this.drawStatusBar(g);
                this.drawCutscene(g);
                break;
            case 16:
                this.drawPlayField(g);
                this.drawGameOver(g);
                break;
            case 17:
                this.drawPlayField(g);
                this.drawUpgradeMenu(g);
                break;
            case 19:
                this.drawCredits(g);
        }

        this.canvas.paintSoftKeys(g);
    }

    /**
     * The pause menu update is empty, so its panel animates only through paint. Game over has no
     * case here, and its transition advances in paint. In the cutscene state the hero is not
     * updated; only shots, NPCs, enemies, effects and the cutscene are.
     */
    public void update() {
        switch (this.state) {
            case 3:
                this.updatePlay();
                break;
            case 8:
                this.updatePauseMenu();
                break;
            case 12:
                this.updateLoading();
                break;
            case 13:
                this.updateDialog();
                break;
            case 14:
                this.shotManager.updateShots();
                this.updateNpcs();
                this.updateEnemies();
                this.updateEffects();
                this.updateCutscene();
                break;
            case 17:
                this.updateUpgradeMenu();
                break;
            case 19:
                this.updateCredits();
                break;
            default:
                break;
        }

    }

    /**
     * Called at the start of load: the weapon cycling order, stage and global frame counter start
     * again from zero.
     */
    public void resetProgress() {
        this.slotOrder = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        this.stageId = 0;
        globalFrame = 0;
    }

    /**
     * Returns to play with the play soft keys. Loading, the mode-2 bubble, both menus and the
     * cutscene all end through it.
     */
    public void enterPlay() {
        this.setState((byte) 3);
        this.canvas.setSoftKeys(6, 9);
        this.onPlayStart();
    }

    private void onPlayStart() {
    }

    /**
     * Layers from bottom to top are the map, the sorted actors, shots other than type 7 again,
     * effects other than state 1, the status bar, state-1 effects, the overlay, and then the timed
     * message when no bubble mode is set. Kill debris is spawned in state 1, so it passes over the
     * status bar.
     */
    private void drawPlayField(Graphics g) {
        this.mapView.paint(g);
        this.drawActors(g);

        int i;
        for (i = 0; i < this.shotManager.shots.size(); ++i) {
            if (((Actor) this.shotManager.shots.elementAt(i)).type != 7) {
                ((Actor) this.shotManager.shots.elementAt(i)).paint(g);
            }
        }

        this.drawEffects(g);
        this.drawStatusBar(g);

        for (i = 0; i < this.effectList.size(); ++i) {
            if (((Monster) this.effectList.elementAt(i)).state == 1) {
                ((Monster) this.effectList.elementAt(i)).paint(g);
            }
        }

        this.drawOverlay(g);
        if (this.bubbleMode < 0) {
            this.drawMessage(g);
        }

    }

    /**
     * Fills drawOrder from the hero and the current lists, then orders and paints it in one pass.
     * The outer loop settles slot i by swapping in any later nearby actor whose originY is not
     * greater, then paints slot i. Each actor is therefore painted once, in its final place.
     */
    private void drawActors(Graphics g) {
        this.drawOrder[0] = this.hero;

        int i;
        for (i = 0; i < this.npcList.size(); ++i) {
            if (this.npcArray == null) {
                this.npcArray = new ItemObject[this.npcList.size()];
            }

            this.npcArray[i] = (ItemObject) this.npcList.elementAt(i);
            this.drawOrder[i + 1] = this.npcArray[i];
        }

        for (i = 0; i < this.monsterList.size(); ++i) {
            if (this.monsterArray == null) {
                this.monsterArray = new Enemy[this.monsterList.size()];
            }

            this.monsterArray[i] = (Enemy) this.monsterList.elementAt(i);
            this.drawOrder[i + 1 + this.npcList.size()] = this.monsterArray[i];
        }

        for (i = 0; i < this.shotManager.shots.size(); ++i) {
            this.drawOrder[i + 1 + this.npcList.size() + this.monsterList.size()] = (Actor) this.shotManager.shots.elementAt(i);
        }

        // actors close to each other horizontally are drawn back to front by their foot position
        for (i = 0; i < this.monsterList.size() + this.npcList.size() + this.shotManager.shots.size() + 1; ++i) {
            for (int j = i + 1; j < this.monsterList.size() + this.npcList.size() + this.shotManager.shots.size() + 1; ++j) {
                // Example: the hero at originY 100 in slot 0 and an enemy at originY 80 in slot 2,
                // 10 pixels apart, swap, so the enemy is painted first and the hero over it. Equal
                // originY also swaps. Actors 40 or more pixels apart keep list order whatever
                // their heights.
                if (this.drawOrder[i] != null && this.drawOrder[j] != null && Math.abs(this.drawOrder[i].originX - this.drawOrder[j].originX) < 40 && this.drawOrder[i].originY >= this.drawOrder[j].originY) {
                    Widget temp = null;
                    temp = this.drawOrder[j];
                    this.drawOrder[j] = null;
                    this.drawOrder[j] = this.drawOrder[i];
                    this.drawOrder[i] = null;
                    this.drawOrder[i] = temp;
                }
            }

            // In the cutscene state the hero is skipped here because drawCutscene paints it in the
            // phases that show it.
            if (this.drawOrder[i] != null) {
                if (this.state == 14) {
                    if (!this.drawOrder[i].equals(this.hero)) {
                        this.drawOrder[i].paint(g);
                    }
                } else {
                    this.drawOrder[i].paint(g);
                }
            }
        }

    }

    /**
     * Handles this frame's presses and then its releases, both in the same call. The switches
     * compare whole values, so a frame in which two key bits are set together matches no case.
     * Each action accepts two codes, such as 4 and 1024.
     */
    private void handlePlayInput() {
        if (this.menuOpen) {
            // 16416 is 32 plus 16384, the two fire codes used below. Either fire key closes an
            // open bubble, and its release sets the hero to action 0 and stops sprite looping.
            if ((this.canvas.pressedKeys & 16416) != 0) {
                this.closeBubble();
            }

            if ((this.canvas.releasedKeys & 16416) != 0) {
                this.hero.setAction(0);
                this.hero.sprite.setLooping(false);
            }
        } else if (this.hero.alive && !this.skipInput && this.hero.state != 2 && !this.hero.autoMoving) {
            switch (this.canvas.pressedKeys) {
                case 1:
                    this.openUpgradeMenu();
                    break;
                // mode 0 and 1 switch only while hero.state is 0
                case 2:
                    // The mode toggle needs moveCommand 0, so the hero cannot switch while a move
                    // key is held. startAction and endAction apply the new mode.
                    if (this.hero.state == 0) {
                        if (this.hero.moveCommand == 0) {
                            this.hero.state = 1;
                            this.hero.startAction();
                        }
                    } else if (this.hero.moveCommand == 0) {
                        this.hero.state = 0;
                        this.hero.endAction();
                    }
                    break;
                // in mode 0 each direction stores fireAnimation = walk animation + 4 and
                // idleAnimation = walk animation - 4; here walk 5 gives fireAnimation 9 and
                // idleAnimation 1, which is the standing animation this key's release sets
                case 4:
                case 1024:
                    // With weapon 3 the direction keys step the lock-on through targets in range
                    // instead of moving. This pair and the 16/4096 pair pass 0 as the last
                    // argument, and the other two pairs pass 1.
                    if (this.hero.weaponType == 3) {
                        this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX, this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 0);
                    } else if (this.hero.state == 0) {
                        this.hero.setMoveCommand(3);
                        this.hero.setAction(3);
                        this.fireAnimation = 9;
                        this.idleAnimation = 1;
                        this.hero.sprite.setAnimation((short) 5);
                        this.hero.sprite.setLooping(true);
                    } else {
                        // Mode 1 uses actions 7 to 10 and leaves fireAnimation and idleAnimation
                        // as the last mode-0 key set them.
                        this.hero.setAction(9);
                        this.hero.setMoveCommand(3);
                        this.hero.sprite.setAnimation((short) 5);
                        this.hero.sprite.setLooping(true);
                    }
                    break;
                // switching into weapon 3 clears the target; leaving it only works while
                // shotManager.ready is true and returns to the weapon under slotCursor
                case 8:
                    // weaponSlots[3] of -1 means weapon 3 is not held, and the key does nothing.
                    if (this.hero.weaponSlots[3] != -1) {
                        if (this.hero.weaponType == 3) {
                            if (this.shotManager.ready) {
                                this.hero.weaponType = this.slotOrder[this.slotCursor];
                            }
                        } else {
                            this.targetIndex = -1;
                            this.hero.weaponType = 3;
                        }
                    }
                    break;
                case 16:
                case 4096:
                    if (this.hero.weaponType == 3) {
                        this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX, this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 0);
                    } else if (this.hero.state == 0) {
                        this.hero.setMoveCommand(1);
                        this.hero.setAction(1);
                        this.fireAnimation = 10;
                        this.idleAnimation = 2;
                        this.hero.sprite.setAnimation((short) 6);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setAction(7);
                        this.hero.setMoveCommand(1);
                        this.hero.sprite.setAnimation((short) 6);
                        this.hero.sprite.setLooping(true);
                    }
                    break;
                case 32:
                case 16384:
                    // Checks run in order. An empty slot for the current weapon gives message 1,
                    // and a negative magazine in weapons[weaponSlots[weaponType]] gives message 4.
                    // After those, weapon 3 and the other weapons fire only in mode 0.
                    if (this.hero.weaponSlots[this.hero.weaponType] == -1) {
                        this.setMessage(this.stringTable.weaponMessages[1]);
                    } else if (this.hero.weapons[this.hero.weaponSlots[this.hero.weaponType]].magazine < 0) {
                        this.setMessage(this.stringTable.weaponMessages[4]);
                    } else if (this.hero.weaponType == 3) {
                        if (this.hero.state == 0) {
                            if (this.hero.weapons[this.hero.weaponType].magazine <= 0) {
                                this.setMessage(this.stringTable.weaponMessages[3]);
                            } else if (this.targetIndex != -1 && this.shotManager.ready) {
                                this.shotManager.ready = false;
                                if (this.targetIndex != -1) {
                                    this.shotManager.addShot(this.canvas.gameData.monsterArray[this.targetIndex].getX(), 0, 13, this.hero.weapons[this.hero.weaponType].damage, 2, this.canvas.gameData.monsterArray[this.targetIndex].getX(), this.canvas.gameData.monsterArray[this.targetIndex].getY(), 0, 0);
                                    this.hero.weapons[this.hero.weaponType].magazine--;
                                }
                            }
                        }
                    } else if (this.hero.state == 0) {
                        // Weapon 2 fires with a magazine of 0 or more, and other weapons need a
                        // magazine above 0; any weapon also fires while ammo is above 0. Example:
                        // weapon 0 with magazine 0 and ammo 0 falls through to message 3, while
                        // weapon 1 in the same case calls buyItem(4).
                        if ((this.hero.weaponType == 2 || this.hero.weapons[this.hero.weaponType].magazine > 0) && (this.hero.weaponType != 2 || this.hero.weapons[this.hero.weaponType].magazine >= 0) || this.hero.weapons[this.hero.weaponType].ammo > 0) {
                            // Weapon 2 keeps its current sprite animation when firing, while the
                            // others switch to fireAnimation.
                            if (this.hero.weaponType == 2) {
                                this.hero.setAction(5);
                            } else {
                                this.hero.setAction(5);
                                // fireAnimation was stored by the last direction key, so firing plays
                                // the attack animation for the current facing
                                this.hero.sprite.setAnimation(this.fireAnimation);
                                this.hero.sprite.setLooping(true);
                            }
                        } else if (this.hero.weaponType == 1) {
                            M_Midlet.instance.buyItem(4);
                        } else {
                            this.setMessage(this.stringTable.weaponMessages[3]);
                        }
                    }
                    break;
                case 64:
                case 8192:
                    if (this.hero.weaponType == 3) {
                        this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX, this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 1);
                    } else if (this.hero.state == 0) {
                        this.hero.setMoveCommand(2);
                        this.hero.setAction(2);
                        this.fireAnimation = 11;
                        this.idleAnimation = 3;
                        this.hero.sprite.setAnimation((short) 7);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setAction(8);
                        this.hero.setMoveCommand(2);
                        this.hero.sprite.setAnimation((short) 7);
                        this.hero.sprite.setLooping(true);
                    }
                    break;
                case 128:
                    // The press drops a bomb unless weapon 3 is held. The release of the same key
                    // calls triggerMine at the hero's tileRow2 and tileCol2, whatever the weapon.
                    if (this.hero.weaponType != 3) {
                        this.hero.dropBomb();
                    }
                    break;
                case 256:
                case 2048:
                    if (this.hero.weaponType == 3) {
                        this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX, this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 1);
                    } else if (this.hero.state == 0) {
                        this.hero.setMoveCommand(4);
                        this.hero.setAction(4);
                        this.fireAnimation = 8;
                        this.idleAnimation = 0;
                        this.hero.sprite.setAnimation((short) 4);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setAction(10);
                        this.hero.setMoveCommand(4);
                        this.hero.sprite.setAnimation((short) 4);
                        this.hero.sprite.setLooping(true);
                    }
                    break;
                // toggles weapon 2 when its slot is filled; leaving returns to the weapon under
                // slotCursor, entering clears the target only while shotManager.ready is true
                case 512:
                    if (this.hero.weaponSlots[2] != -1) {
                        if (this.hero.weaponType == 2) {
                            this.hero.weaponType = this.slotOrder[this.slotCursor];
                        } else {
                            this.hero.weaponType = 2;
                            if (this.shotManager.ready) {
                                this.targetIndex = -1;
                            }
                        }
                    }
                    break;
                case 32768:
                    // 32768 pressed in play opens the pause menu, as onPause does when the app is
                    // paused during play.
                    this.openPauseMenu();
                    break;
                case 65536: {
                    int count = 0;

                    // Rebuilds slotOrder from each filled slot except the last two entries of
                    // weaponSlots, then steps slotCursor. Example: with slots 0 and 2 filled,
                    // slotOrder becomes {0, 2} and count 2, so from slotCursor 0 the weapon
                    // becomes 2 and the next press wraps to weapon 0. One filled slot gives
                    // message 3, and none gives message 2.
                    for (int i = 0; i < this.hero.weaponSlots.length - 2; ++i) {
                        if (this.hero.weaponSlots[i] != -1) {
                            this.slotOrder[count] = (byte) i;
                            ++count;
                        }
                    }

                    if (count > 1) {
                        if (this.slotCursor < count - 1) {
                            ++this.slotCursor;
                            this.hero.weaponType = this.slotOrder[this.slotCursor];
                        } else {
                            this.slotCursor = 0;
                            this.hero.weaponType = this.slotOrder[this.slotCursor];
                        }
                    } else if (count > 0) {
                        this.setMessage(this.stringTable.weaponMessages[3]);
                    } else {
                        this.setMessage(this.stringTable.weaponMessages[2]);
                    }

                    // Leaving the lock-on weapon drops the target, but only while
                    // shotManager.ready is true.
                    if (this.hero.weaponType != 3 && this.shotManager.ready) {
                        this.targetIndex = -1;
                    }
                    break;
                }
                default:
                    break;
            }

            // With weapon 3, the direction releases return at once, since those keys only moved
            // the lock-on.
            switch (this.canvas.releasedKeys) {
                case 4:
                case 1024:
                    if (this.hero.weaponType == 3) {
                        return;
                    }

                    if (this.hero.state == 0) {
                        // Mode 0 releases set the standing animation for that facing: 1, 2, 3 or 0
                        // for the four key pairs, the same values idleAnimation stores on press.
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                        this.hero.sprite.setAnimation((short) 1);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                    }
                    break;
                case 16:
                case 4096:
                    if (this.hero.weaponType == 3) {
                        return;
                    }

                    if (this.hero.state == 0) {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                        this.hero.sprite.setAnimation((short) 2);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                    }
                    break;
                case 32:
                case 16384:
                    if (this.hero.state == 0) {
                        this.hero.setAction(0);
                        // idleAnimation equals the standing animation of the last direction, so
                        // releasing fire returns to standing in that facing
                        this.hero.sprite.setAnimation(this.idleAnimation);
                        this.hero.sprite.setLooping(true);
                    }
                    break;
                case 64:
                case 8192:
                    if (this.hero.weaponType == 3) {
                        return;
                    }

                    if (this.hero.state == 0) {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                        this.hero.sprite.setAnimation((short) 3);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                    }
                    break;
                case 128:
                    this.shotManager.triggerMine(this.hero.tileRow2, this.hero.tileCol2);
                    break;
                case 256:
                case 2048:
                    if (this.hero.weaponType == 3) {
                        return;
                    }

                    if (this.hero.state == 0) {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                        this.hero.sprite.setAnimation((short) 0);
                        this.hero.sprite.setLooping(true);
                    } else {
                        this.hero.setMoveCommand(0);
                        this.hero.setAction(0);
                    }
                    break;
                case 65536:
                    if (this.hero.weaponType == 3) {
                        // Releasing the cycle key with weapon 3 locks onto the nearest enemy in
                        // range and stands the hero in the last facing.
                        this.targetIndex = this.hero.weapons[this.hero.weaponType].findNearestTarget(this.hero.pixelX, this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range);
                        this.hero.setAction(0);
                        this.hero.sprite.setAnimation(this.idleAnimation);
                        this.hero.sprite.setLooping(true);
                    }
            }
        }

    }

    /**
     * one frame of play; while the quest manager reports done and the hero is active only the
     * quest queue runs, so shots, hero, NPCs, enemies and effects freeze that frame
     */
    private void updatePlay() {
        // shotIndex counts play updates from 1 to 9999 and wraps back to 1, so it is not 0 again
        // after the first wrap.
        ++this.shotManager.shotIndex;
        if (this.shotManager.shotIndex == 10000) {
            this.shotManager.shotIndex = 1;
        }

        if (this.canvas.gameData.questManager.active && this.hero.alive) {
            this.questManager.advanceQuest(this.questManager.questId);
        } else {
            this.shotManager.updateShots();
            // Slot 0 of drawOrder is refreshed before the NPC and enemy updates fill the slots
            // after it.
            this.drawOrder[0] = this.hero;
            if (this.hero.alive) {
                // With weapon 3 and a target, the camera is nudged toward the target's tile and
                // position instead of following the hero. Otherwise it follows the hero unless an
                // overlay of either kind is active.
                if (this.hero.weaponType == 3 && this.targetIndex != -1) {
                    Enemy target = (Enemy) this.monsterList.elementAt(this.targetIndex);
                    this.canvas.gameData.mapView.nudgeScroll(target.tileX, target.tileY, target.getX(), target.getY());
                } else if (!this.deathActive) {
                    this.mapView.updateScroll(this.hero.currentAction, this.hero.pixelX, this.hero.pixelY, this.hero.tileOffsetX, this.hero.tileOffsetY);
                }

                // The camera above used the hero's values from before this frame's move. The hero
                // then refreshes its position, applies movement and runs its own update, in that
                // order.
                this.hero.updatePosition();
                this.hero.updateMovement();
                this.hero.update();
            }

            // NPCs, enemies, effects and the overlay keep running while the hero is dead, so death
            // effects and the game-over trigger in updateEffects still advance.
            this.updateNpcs();
            this.updateEnemies();
            this.updateEffects();
            this.updateOverlay();
        }

    }

    /**
     * Sets the dialog soft keys. Within this class, state 13 ends when drawBubble finds a mode-2
     * bubble fully zoomed shut.
     */
    public void enterDialog() {
        this.setState((byte) 13);
        this.canvas.setSoftKeys(10, 8);
    }

    private void updateDialog() {
    }

    /**
     * Both fire codes and 32768 turn the page, closing on the last page. 1024 and 2048 scroll one
     * line back or forward, and 65536 closes at once.
     */
    private void handleDialogInput() {
        switch (this.canvas.pressedKeys) {
            case 32:
            case 16384:
            case 32768:
                this.scrollBubble(0);
                break;
            case 1024:
                this.scrollBubble(-1);
                break;
            case 2048:
                this.scrollBubble(1);
                break;
            case 65536:
                this.scrollBubble(2);
        }

        switch (this.canvas.releasedKeys) {
        }

    }

    /**
     * Mode 0 draws only the arrows and lines at (x, y): in state 8 the arrows sit at x, elsewhere
     * at the box centre, and the down arrow is pinned at y 118. Mode 2 draws just the growing
     * panel until zoomPanel reports it fully open, then the frame and text. Once closeBubble
     * clears bubbleShown, the panel shrinks and, when done, bubbleMode is cleared and play
     * resumes.
     */
    public void drawBubble(Graphics g, int x, int y) {
        switch (this.bubbleMode) {
            case 0:
                // The arrow image is loaded on first use and kept. Its left half is the up arrow
                // and its right half the down arrow, as the source x of 0 and width / 2 select.
                if (this.imgArrow == null) {
                    try {
                        this.imgArrow = Image.createImage("/sanjiao.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                switch (this.state) {
                    case 8:
                        if (this.canScrollUp()) {
                            // The arrows bob by one pixel: frameCounter / 8 % 2 flips every 8
                            // frames, moving the up arrow up and the down arrow down.
                            GameUtil.drawClipped(g, x, y - 10 - (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), 0, 0, this.imgArrow);
                        }

                        if (this.canScrollDown()) {
                            GameUtil.drawClipped(g, x, 118 + (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), this.imgArrow.getWidth() / 2, 0, this.imgArrow);
                        }
                        break;
                    default:
                        if (this.canScrollUp()) {
                            GameUtil.drawClipped(g, x + this.bubbleW / 2, y - 10 - (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), 0, 0, this.imgArrow);
                        }

                        if (this.canScrollDown()) {
                            GameUtil.drawClipped(g, x + this.bubbleW / 2, 118 + (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), this.imgArrow.getWidth() / 2, 0, this.imgArrow);
                        }
                }

                this.drawBubbleLines(g, x, y);
                break;
            case 1:
                this.drawBubbleFrame(g, x, y);
                this.drawBubbleLines(g, x + 20, y + 0);
                break;
            case 2:
                if (this.bubbleShown) {
                    if (this.zoomPanel(g, x, y, this.bubbleW, this.bubbleH, true)) {
                        this.drawBubbleFrame(g, x, y);
                        this.drawBubbleLines(g, x + 20, y + 0);
                    }
                } else if (this.zoomPanel(g, x, y, this.bubbleW, this.bubbleH, false)) {
                    this.bubbleMode = -1;
                    this.enterPlay();
                }
        }

    }

    /**
     * Shows msg for 30 paints at the top centre. A second call restarts the count and replaces the
     * text.
     */
    public void setMessage(String msg) {
        this.bubbleTimer = 30;
        this.bubbleText = msg;
    }

    public void drawMessage(Graphics g) {
        if (this.bubbleTimer > 0) {
            if (this.bubbleText != null) {
                g.setColor(16777215);
                g.setFont(GameUtil.smallFont);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 64
                // with its top at y 15.
                g.drawString(this.bubbleText, 64, 15, 17);
            }

            // The timer runs in paint, so the message lasts 30 drawn frames, and it counts down
            // only while drawPlayField calls this with no bubble mode set.
            --this.bubbleTimer;
            if (this.bubbleTimer == 0) {
                this.bubbleTimer = 0;
                this.bubbleText = null;
            }
        }

    }

    /**
     * Wraps s to width - 10 pixels, so a width of 98 wraps at 88. Lines are added to any still in
     * bubbleLines until closeBubble empties it. A null s keeps the current lines and only resets
     * scrolling and layout.
     */
    public void showText(String s, int width, int rows, int mode) {
        this.scrollOffset = 0;
        this.bubbleTextWidth = width;
        this.linesPerPage = rows;
        if (s != null) {
            this.wrapLines(s, width - 10);
        }

        this.bubbleMode = mode;
        this.lineHeight = GameUtil.getFontHeight();
        this.layoutBubble();
    }

    /**
     * Modes 1 and 2 size the box as text width plus 40 by (rows + 2) steps of lineHeight + 1.
     * Example: width 98, 4 rows and a 12-pixel font give 138 by 78. Mode 2 also zeroes fadeStep so
     * the panel zooms open from nothing, and mode 0 leaves the size as it was.
     */
    private void layoutBubble() {
        switch (this.bubbleMode) {
            case 0:
                this.bubbleInverted = false;
                break;
            case 1:
                this.bubbleInverted = true;
                this.bubbleShown = true;
                this.bubbleW = this.bubbleTextWidth + 40;
                this.bubbleH = this.linesPerPage * (this.lineHeight + 1) + 0 + 2 * (this.lineHeight + 1);
                break;
            case 2:
                this.bubbleInverted = true;
                this.bubbleShown = true;
                this.bubbleW = this.bubbleTextWidth + 40;
                this.bubbleH = this.linesPerPage * (this.lineHeight + 1) + 0 + 2 * (this.lineHeight + 1);
                this.fadeStep = 0;
        }

    }

    /**
     * Inverted bubbles get the 16-pixel tile frame sized to the box before the arrows, while the
     * others get arrows only.
     */
    private void drawBubbleFrame(Graphics g, int x, int y) {
        if (this.bubbleInverted) {
            GraphicsUtil.drawTileFrame(g, this.frameTiles, this.bubbleW, this.bubbleH, 16, 16, x, y);
            this.drawScrollArrows(g, x, y);
        } else {
            this.drawScrollArrows(g, x, y);
        }

    }

    /**
     * Uses the same lazy arrow load as drawBubble. In state 8 the arrows sit 29 pixels right of x,
     * with the down arrow 28 below y. Otherwise they are centred on the box, 7 pixels below its
     * top and 17 above its bottom.
     */
    private void drawScrollArrows(Graphics g, int x, int y) {
        if (this.imgArrow == null) {
            try {
                this.imgArrow = Image.createImage("/sanjiao.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        switch (this.state) {
            case 8:
                if (this.canScrollUp()) {
                    GameUtil.drawClipped(g, x + 64 - 35, y - 10 - (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), 0, 0, this.imgArrow);
                }

                if (this.canScrollDown()) {
                    GameUtil.drawClipped(g, x + 64 - 35, y + 128 - 100 + (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), this.imgArrow.getWidth() / 2, 0, this.imgArrow);
                }
                break;
            default:
                if (this.canScrollUp()) {
                    GameUtil.drawClipped(g, x + this.bubbleW / 2, y + 7 - (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), 0, 0, this.imgArrow);
                }

                if (this.canScrollDown()) {
                    GameUtil.drawClipped(g, x + this.bubbleW / 2, y + this.bubbleH - 17 + (this.canvas.frameCounter / 8 % 2 == 0 ? 0 : 1), this.imgArrow.getWidth() / 2, this.imgArrow.getHeight(), this.imgArrow.getWidth() / 2, 0, this.imgArrow);
                }
        }

    }

    private void drawBubbleLines(Graphics g, int x, int y) {
        g.setFont(GameUtil.smallFont);
        g.setColor(255, 255, 255);

        for (int i = this.scrollOffset; i < (this.bubbleLines.size() - this.scrollOffset < this.linesPerPage ? this.bubbleLines.size() : this.linesPerPage + this.scrollOffset); ++i) {
            if (this.bubbleInverted) {
                g.drawString((String) this.bubbleLines.elementAt(i), x, y + (this.lineHeight + 1) * (i - this.scrollOffset) + (this.lineHeight + 1), 0);
            } else {
                g.drawString((String) this.bubbleLines.elementAt(i), x, y + (this.lineHeight + 1) * (i - this.scrollOffset), 0);
            }
        }

    }

    // splits the text into lines at "/n" markers and wherever a line gets wider than width
    private void wrapLines(String line, int width) {
        // i counts characters of the remaining text. After each cut the rest becomes the new text
        // and i restarts at 0, so the loop bound follows the shortened string.
        int i = 1;

        String temp;
        for (temp = line; i <= line.length(); ++i) {
            // The marker is the two characters slash and n, not a newline. Example: "ab/ncd"
            // reaches i = 4, adds "ab" and carries on with "cd", which is added after the loop.
            if (i > 1 && line.substring(i - 2, i).equals("/n")) {
                temp = line.substring(0, i - 2);
                this.bubbleLines.addElement(temp);
                line = line.substring(i);
                i = 0;
            }

            // When the first i characters are wider than width, the first i - 1 go out as a line
            // and the last character starts the next one.
            if (i != 0 && GameUtil.smallFont.stringWidth(line.substring(0, i)) > width) {
                temp = line.substring(0, i - 1);
                this.bubbleLines.addElement(temp);
                line = line.substring(i - 1);
                i = 0;
            }
        }

        // Whatever is left after the last cut is added, and an empty remainder adds nothing.
        if (line.length() > 0) {
            this.bubbleLines.addElement(line);
        }

    }

    private boolean canScrollUp() {
        return this.scrollOffset > 0;
    }

    /**
     * True while lines remain below the current page.
     */
    private boolean canScrollDown() {
        return this.bubbleLines.size() - this.scrollOffset > this.linesPerPage;
    }

    /**
     * -1 and 1 move one line, 0 turns a page or closes on the last page, and 2 closes. Example
     * with 10 lines and 4 per page: paging goes 0, 4, 8, and at 8 only 2 lines remain, so the next
     * page press closes. Line steps stop at offset 6, where the page ends on the last line.
     */
    public void scrollBubble(int direction) {
        switch (direction) {
            case -1:
                if (this.canScrollUp()) {
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case 0:
                if (this.canScrollDown()) {
                    this.scrollOffset += this.linesPerPage;
                } else {
                    this.closeBubble();
                }
                break;
            case 1:
                if (this.canScrollDown()) {
                    ++this.scrollOffset;
                }
                break;
            case 2:
                this.closeBubble();
        }

    }

    /**
     * Empties the lines and clears bubbleShown and menuOpen. bubbleMode stays as it is, so a
     * mode-2 bubble then zooms shut in drawBubble, and the help page sets bubbleMode to -1 itself.
     */
    public void closeBubble() {
        this.bubbleLines.removeAllElements();
        this.bubbleShown = false;
        this.menuOpen = false;
    }

    /**
     * Starts hint textID at its first line and sets messageScrolling until the second line is
     * shown.
     */
    public void showHint(int textID) {
        this.messageScrolling = true;
        this.messageIndex = textID;
        this.messageLine = 0;
        this.nextHint();
    }

    public void nextHint() {
        if (this.messageLine < this.hintTexts[this.messageIndex].length) {
            this.showText(this.hintTexts[this.messageIndex][this.messageLine], 98, 4, 2);
        }

        if (this.messageLine == 1) {
            this.messageScrolling = false;
        } else {
            ++this.messageLine;
        }

    }

    /**
     * Each phase draws two 80-pixel black bars, one from the top and one from the bottom, reaching
     * curtainOffset pixels in; at the full 40 they leave a band from y 40 to 120. Phase 2 adds the
     * falling effect sprite and phases 3 and 4 the hero. Phase 3 also scrolls the text up through
     * the band from y 60 to 100.
     */
    private void drawCutscene(Graphics g) {
        switch (this.endingPhase) {
            case 0:
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, -80 + curtainOffset, 128, 80);
                g.fillRect(0, 160 - curtainOffset, 128, 80);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, -80 + curtainOffset, 128, 80);
                g.fillRect(0, 160 - curtainOffset, 128, 80);
                break;
            case 2:
                this.effectSprite.update();
                this.effectSprite.draw(g, this.effectSprite.getX(), this.effectSprite.getY());
                g.setColor(0);
                g.fillRect(0, -80 + curtainOffset, 128, 80);
                g.fillRect(0, 160 - curtainOffset, 128, 80);
                break;
            case 3:
                this.hero.paint(g);
                g.setColor(0);
                g.fillRect(0, -80 + curtainOffset, 128, 80);
                g.fillRect(0, 160 - curtainOffset, 128, 80);
                g.setColor(16777215);
                g.setFont(GameUtil.smallFont);
                g.setClip(0, 60, 128, 40);

                for (int i = 0; i < creditLines.length; ++i) {
                    // Lines start at y 100 and rise one pixel per creditScrollLimit step, one font
                    // height apart, so only what falls inside the clip band shows.
                    g.drawString(creditLines[i], 64 - GameUtil.smallFont.stringWidth(creditLines[i]) / 2, 100 - creditScrollLimit + i * GameUtil.smallFont.getHeight(), 0);
                }
                break;
            case 4:
                this.hero.paint(g);
                g.setColor(0);
                g.fillRect(0, -80 + curtainOffset, 128, 80);
                g.fillRect(0, 160 - curtainOffset, 128, 80);
        }

    }

    /**
     * Phase 0 closes the curtain one pixel per frame on stage 10; other stages go straight back to
     * play. Phase 1 waits for a type-12 shot near the end of its lifetime, and phase 2 moves the
     * effect sprite down until it passes the centre row of tile id 25. Phase 3 scrolls the text,
     * and phase 4 opens the curtain and returns to play.
     */
    private void updateCutscene() {
        switch (this.endingPhase) {
            case 0:
                if (this.stageId == 10) {
                    if (curtainOffset < 40) {
                        ++curtainOffset;
                    } else {
                        this.endingPhase = 1;
                        // The hero's bomb is dropped as the curtain finishes closing, and phase 1
                        // then watches the shot list for a type-12 shot.
                        this.hero.dropBomb();
                    }
                } else {
                    this.skipInput = false;
                    this.effectSprite = null;
                    this.enterPlay();
                }
                break;
            case 1:
                for (int i = 0; i < this.shotManager.shots.size(); ++i) {
                    boolean advanced = ((Actor) this.shotManager.shots.elementAt(i)).update(this.shotManager);
                    System.out.println("a=" + advanced);
                    // When a type-12 shot reaches lifetime 1 or less, the effect sprite is built
                    // from gameData's animation data. It is placed at the x centre of the column
                    // that holds tile id 25, at y 0.
                    if (((Actor) this.shotManager.shots.elementAt(i)).type == 12 && ((Actor) this.shotManager.shots.elementAt(i)).lifetime <= 1) {
                        this.effectSprite = new AnimPlayer(this.canvas.gameData.animData, this.canvas.gameData.animImageData, this.canvas.gameData.animFrames);
                        this.effectSprite.setPosition(this.canvas.gameData.mapView.centerX(this.canvas.gameData.mapView.findColOf(25)), 0);
                        this.effectSprite.setLooping(true);
                        this.endingPhase = 2;
                    }
                }
                break;
            case 2:
                if (this.effectSprite.getY() > this.canvas.gameData.mapView.centerY(this.canvas.gameData.mapView.findRowOf(25))) {
                    this.endingPhase = 3;
                    // The game-over text is wrapped to 48 pixels when phase 3 begins, so
                    // creditLines is null until then and phase 3 cannot be drawn earlier.
                    creditLines = GameUtil.wrapText(this.stringTable.gameOverText, 48, GameUtil.smallFont);
                } else {
                    this.effectSprite.move(0, 1);
                }
                break;
            case 3:
                // The text scrolls one pixel every second frame until it has moved its own height
                // plus 40, enough for it to leave the band after starting at y 100.
                if (creditScrollLimit < creditLines.length * GameUtil.smallFont.getHeight() + 40) {
                    if (this.canvas.frameCounter % 2 == 0) {
                        ++creditScrollLimit;
                    }
                } else {
                    this.endingPhase = 4;
                }
                break;
            case 4:
                if (curtainOffset > 0) {
                    --curtainOffset;
                } else {
                    // Uses the same exit as the non-ending path: input is unblocked and the effect
                    // sprite dropped before returning to play.
                    this.skipInput = false;
                    this.effectSprite = null;
                    this.enterPlay();
                }
        }

    }

    /**
     * Hides the soft keys, restarts the step counter and stands the hero still. It then picks a
     * random tip and wraps it to 118 pixels for drawLoading.
     */
    public void startLoading() {
        this.setState((byte) 12);
        this.canvas.setSoftKeys(-1, -1);
        this.resetLoading();
        this.hero.setAction(0);
        this.hero.sprite.setAnimation((short) 0);
        this.loadingLines = GameUtil.wrapText(this.stringTable.tips[GameUtil.randomInt(0, this.stringTable.tips.length - 1)], 118, GameUtil.smallFont);
    }

    private void resetLoading() {
        this.loadStep = 0;
    }

    /**
     * Tip lines are centred from y 26, spaced two pixels tighter than the font height. The bar
     * fill is loadStep * 1000 / 100 * 140 / 1000 pixels, starting at x -6: step 50 gives 70 and
     * step 100 the full 140.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.setFont(GameUtil.smallFont);

        for (int i = 0; i < this.loadingLines.length; ++i) {
            g.drawString(this.loadingLines[i], 64 - GameUtil.smallFont.stringWidth(this.loadingLines[i]) / 2, 26 + i * (GameUtil.smallFont.getHeight() - 2), 0);
        }

        g.setColor(691340);
        g.fillRoundRect(-7, 149, 142, 8, 6, 6);
        g.setColor(65535);
        g.fillRoundRect(-6, 150, 140, 6, 6, 6);
        g.setColor(344385);
        g.fillRoundRect(-8, 148, 144, 10, 6, 6);
        g.setColor(15728639);
        g.fillRoundRect(-6, 150, this.loadStep * 1000 / 100 * 140 / 1000, 6, 6, 6);
    }

    /**
     * Runs one step per update in numeric order, so the bar moves every frame while unlisted steps
     * do nothing. A step that throws is printed and skipped, and the counter still advances. Lists
     * are cleared before the scene changes, initDraw runs after it, and the hero is reset before
     * being moved to the tile found for loadTarget.
     */
    private void updateLoading() {
        try {
            switch (this.loadStep) {
                case 0:
                    this.monsterList.removeAllElements();
                    break;
                case 1:
                    this.npcList.removeAllElements();
                    break;
                case 2:
                    this.npcArray = null;
                    break;
                case 3:
                    this.monsterArray = null;
                    break;
                case 5:
                    this.mapView.changeScene(this.stageId);
                    break;
                case 6:
                    this.mapView.resetScroll();
                    break;
                case 7:
                    this.shotManager.shots.removeAllElements();
                    break;
                case 8:
                    this.effectList.removeAllElements();
                    break;
                case 9:
                    for (int i = 0; i < this.monsterKillCounts.length; ++i) {
                        this.monsterKillCounts[i] = 0;
                    }
                    break;
                case 15:
                    this.mapView.initDraw();
                    break;
                case 16:
                    this.hero.reset();
                    break;
                case 17:
                    this.canvas.gameData.player.moveToTile(this.canvas.gameData.mapView.findRowOf(loadTarget), this.canvas.gameData.mapView.findColOf(loadTarget));
                    this.hero.updatePosition();
                    break;
                case 18:
                    // Re-applies the hero's mode after reset. State 0 runs endAction, and any
                    // other state is set to 1 and runs startAction.
                    if (this.hero.state == 0) {
                        this.hero.state = 0;
                        this.hero.endAction();
                    } else {
                        this.hero.state = 1;
                        this.hero.startAction();
                    }
                    break;
                case 99:
                    // Progress is saved at step 99 for every stage but 0, one step before play
                    // resumes at 100.
                    if (this.stageId != 0) {
                        this.canvas.inputHandler.save();
                        System.out.println("9999999999");
                    }
                    break;
                case 100:
                    this.enterPlay();
            }
        } catch (Exception e) {
            System.out.println("updataGameLoad ERROR loadtime=" + this.loadStep);
        }

        ++this.loadStep;
    }

    /**
     * Draws the lock-on aim for weapon type 3 first, then the bottom panel over the field. The
     * panel has a black fill from y 128, edge pieces at x 0 and 118, the gold count, health and
     * reload bars, the bomb count at the top right, and the current weapon's icon with its
     * magazine count.
     */
    public void drawStatusBar(Graphics g) {
        if (this.hero.weapons[this.hero.weaponType].type == 3) {
            try {
                if (this.hero.state != 2) {
                    // Errors in drawing the aim are printed and ignored, so the rest of the panel
                    // still draws.
                    this.hero.weapons[this.hero.weaponType].paintAim(g, this.hero.weapons[this.hero.weaponType].range, this.canvas.gameData.targetIndex, this.hero.pixelX, this.hero.pixelY);
                }
            } catch (Exception e) {
                System.out.println("error in draw---" + e);
            }
        }

        g.setColor(0);
        g.fillRect(0, 160 - statusBarHeight, 128, 160);
        GameUtil.drawClipped(g, 0, 160 - statusBarHeight, 10, statusBarHeight, 0, 8, this.imgTiles);
        GameUtil.drawClipped(g, 118, 160 - statusBarHeight, 10, statusBarHeight, 38, 8, this.imgTiles);
        GameUtil.drawClipped(g, 76, 160 - statusBarHeight, 39, 17, 63, 0, this.imgStatusBar);
        GameUtil.drawScore(g, this.hero.gold, 3, 89, 160 - statusBarHeight + 6, 7, 7, this.imgIcons);
        int i = 16;

        // bar width is health * image width / limits[2]: a 60 px image at 30 of 50 gives 36 px;
        // limits[2] and limits[3] must not be 0
        GameUtil.drawClipped(g, 16, 146, this.hero.health * this.imgStatusBar.getWidth() / this.hero.limits[2], 7, 0, 17, this.imgStatusBar);
        GameUtil.drawClipped(g, 16, 153, this.hero.reload * this.imgStatusBar.getWidth() / this.hero.limits[3], 7, 0, 24, this.imgStatusBar);
        if (this.hero.invulnerable) {
            // while invincible the icon shows only on frames where invulnerableTimer % 5 is 0
            if (this.hero.invulnerableTimer % 5 == 0) {
                GameUtil.drawScore(g, this.hero.bombCount, 2, 113, 4, 7, 7, this.imgIcons);
            }
        } else {
            GameUtil.drawScore(g, this.hero.bombCount, 2, 113, 4, 7, 7, this.imgIcons);
        }

        // Nothing more is drawn when the current weapon's slot is empty. Each case cuts its icon
        // from imgStatusBar at a different source x and width, and weapon 3 draws no small ammo
        // icon.
        if (this.hero.weaponSlots[this.hero.weaponType] != -1) {
            switch (this.hero.weaponType) {
                case 0:
                    if (this.hero.switchingWeapon) {
                        // switchTimer % 5 == 0 shows the icon one frame in five while the weapon
                        // switches, which makes it blink.
                        if (this.hero.switchTimer % 5 == 0) {
                            GameUtil.drawClipped(g, 16, 160 - statusBarHeight + 3, 14, 14, 20, 4, this.imgStatusBar);
                        }
                    } else {
                        GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 14, 14, 20, 4, this.imgStatusBar);
                    }

                    GameUtil.drawClipped(g, i + 30, 160 - statusBarHeight + 6, 7, 7, 42, 0, this.imgSmallIcons);
                    GameUtil.drawScore(g, this.hero.weapons[this.hero.weaponType].magazine, 2, i + 30 + 8, 160 - statusBarHeight + 6, 7, 7, this.imgIcons);
                    break;
                case 1:
                    if (this.hero.switchingWeapon) {
                        if (this.hero.switchTimer % 5 == 0) {
                            GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 20, 14, 0, 4, this.imgStatusBar);
                        }
                    } else {
                        GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 20, 14, 0, 4, this.imgStatusBar);
                    }

                    GameUtil.drawClipped(g, i + 30, 160 - statusBarHeight + 6, 7, 7, 42, 0, this.imgSmallIcons);
                    GameUtil.drawScore(g, this.hero.weapons[this.hero.weaponType].magazine, 2, i + 30 + 8, 160 - statusBarHeight + 6, 7, 7, this.imgIcons);
                    break;
                case 2:
                    if (this.hero.switchingWeapon) {
                        if (this.hero.switchTimer % 5 == 0) {
                            GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 13, 14, 50, 4, this.imgStatusBar);
                        }
                    } else {
                        GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 13, 14, 50, 4, this.imgStatusBar);
                    }

                    GameUtil.drawClipped(g, i + 30, 160 - statusBarHeight + 3, 7, 7, 42, 0, this.imgSmallIcons);
                    GameUtil.drawScore(g, this.hero.weapons[this.hero.weaponType].magazine, 2, i + 30 + 8, 160 - statusBarHeight + 6, 7, 7, this.imgIcons);
                    break;
                case 3:
                    if (this.hero.switchingWeapon) {
                        if (this.hero.switchTimer % 5 == 0) {
                            GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 17, 14, 34, 4, this.imgStatusBar);
                        }
                    } else {
                        GameUtil.drawClipped(g, i, 160 - statusBarHeight + 3, 17, 14, 34, 4, this.imgStatusBar);
                    }

                    GameUtil.drawScore(g, this.hero.weapons[this.hero.weaponType].magazine, 2, i + 30 + 8, 160 - statusBarHeight + 6, 7, 7, this.imgIcons);
            }
        }

    }

    /**
     * Main entries are ids 8, 9, 3 and 7 in that order, with 9 left out on stage 11. The shop ids
     * 10, 11 and 12 are set up on every open. fadeStep is zeroed so the panel zooms open again.
     */
    public void openPauseMenu() {
        this.setState((byte) 8);
        this.canvas.setSoftKeys(0, 1);
        this.fadeStep = 0;
        this.pauseMenuCount = 3;
        this.pauseMenuIds = new int[this.pauseMenuCount];
        this.pauseMenuIds[0] = 10;
        this.pauseMenuIds[1] = 11;
        this.pauseMenuIds[2] = 12;
        if (this.stageId == 11) {
            this.mainMenuCount = 3;
        } else {
            this.mainMenuCount = 4;
        }

        this.mainMenuIds = new int[this.mainMenuCount];
        this.pauseMenuOpen = true;
        int i = 0;
        this.mainMenuIds[i++] = 8;
        if (this.stageId != 11) {
            this.mainMenuIds[i++] = 9;
        }

        this.mainMenuIds[i++] = 3;
        this.mainMenuIds[i++] = 7;
        this.mainCursor = 0;
        this.menuState = 0;
    }

    /**
     * The panel is 128 by 128 at y 16 and zooms in before any content is drawn. Items sit 17
     * pixels apart from y 46, centred on x 64, and the selected one is white and 2 pixels lower.
     * When pauseMenuOpen is cleared the panel zooms shut and play resumes.
     */
    public void drawPauseMenu(Graphics g) {
        int ox = 0;
        int oy = 16;
        int x = ox + 64;
        int y = oy + 30;
        if (this.pauseMenuOpen) {
            if (this.zoomPanel(g, ox, oy, 128, 128, true)) {
                GraphicsUtil.drawTileFrame(g, this.frameTiles, 128, 128, 16, 16, ox, oy);
                int i;
                switch (this.menuState) {
                    case 0:
                        for (i = 0; i < this.mainMenuIds.length; ++i) {
                            if (i == this.mainCursor) {
                                g.setColor(16777215);
                                g.setFont(GameUtil.smallFont);
                                g.drawString(this.stringTable.menuLabels[this.mainMenuIds[i]], x - GameUtil.smallFont.stringWidth(this.stringTable.menuLabels[this.mainMenuIds[i]]) / 2, y + i * 17 + 2, 0);
                            } else {
                                // Index 1 is the shop entry whenever the stage is not 11, so it
                                // gets its own colour when not selected.
                                if (i == 1 && this.stageId != 11) {
                                    g.setColor(6750003);
                                } else {
                                    g.setColor(7754036);
                                }

                                g.setFont(GameUtil.smallFont);
                                g.drawString(this.stringTable.menuLabels[this.mainMenuIds[i]], x - GameUtil.smallFont.stringWidth(this.stringTable.menuLabels[this.mainMenuIds[i]]) / 2, y + i * 17, 0);
                            }
                        }
                        break;
                    case 1:
                        g.setFont(GameUtil.smallFont);
                        g.setColor(65280);

                        for (i = 0; i < this.subMenuIds.length; ++i) {
                            if (i == this.subMenuCursor) {
                                g.setColor(16382452);
                            } else {
                                g.setColor(12763838);
                            }

                            // The option name is centred as if a fixed three-character string
                            // followed it. The on or off label sits at the name's start plus 50
                            // and the width of a one-character string.
                            g.drawString(this.stringTable.optionNames[this.subMenuIds[i]], 64 - GameUtil.smallFont.stringWidth(this.stringTable.optionNames[this.subMenuIds[i]] + "哦我哦") / 2, 60 + i * GameUtil.getFontHeight(), 20);
                            g.setColor(16777215);
                            if (i == 0) {
                                g.drawString(this.stringTable.onOffLabels[this.canvas.soundEnabled ? 0 : 1], 64 - GameUtil.smallFont.stringWidth(this.stringTable.optionNames[this.subMenuIds[i]]) / 2 + GameUtil.smallFont.stringWidth("开") + 50, 60 + i * GameUtil.getFontHeight(), 20);
                            } else {
                                g.drawString(this.stringTable.onOffLabels[this.canvas.vibrateEnabled ? 0 : 1], 64 - GameUtil.smallFont.stringWidth(this.stringTable.optionNames[this.subMenuIds[i]]) / 2 + GameUtil.smallFont.stringWidth("开") + 50, 60 + i * GameUtil.getFontHeight(), 20);
                            }
                        }
                        break;
                    case 2:
                        g.setColor(12113132);
                        g.setFont(GameUtil.smallFont);
                        g.drawString("帮助", 64 - GameUtil.smallFont.stringWidth("帮助") / 2, 10, 0);
                        this.drawBubble(g, 20, 30);
                        break;
                    case 3:
                        g.setColor(16777215);
                        g.setFont(GameUtil.smallFont);
                        g.drawString("是否返回主菜单？", 64 - GameUtil.smallFont.stringWidth("是否返回主菜单？") / 2, 80, 0);
                        break;
                    case 4:
                        for (i = 0; i < this.pauseMenuIds.length; ++i) {
                            if (i == this.mainCursor) {
                                // Shop rows use purchasedItems by row index. Bought rows, and row
                                // 2 while weapon slot 1 is empty, are drawn grey. Selecting that
                                // locked row also shows a two-line note below the list.
                                if (M_Midlet.purchasedItems[i]) {
                                    g.setColor(14144980);
                                } else {
                                    g.setColor(16777215);
                                }

                                if (i == 2 && this.hero.weaponSlots[1] == -1) {
                                    g.setColor(14144980);
                                    g.setFont(GameUtil.smallFont);
                                    g.drawString("捡到冲锋枪后", 64, y + 51, 17);
                                    g.drawString("才能购买此道具", 64, y + 51 + 17, 17);
                                }

                                g.setFont(GameUtil.smallFont);
                                g.drawString(this.stringTable.menuLabels[this.pauseMenuIds[i]], x - GameUtil.smallFont.stringWidth(this.stringTable.menuLabels[this.pauseMenuIds[i]]) / 2, y + i * 17 + 2, 0);
                            } else {
                                if (M_Midlet.purchasedItems[i]) {
                                    g.setColor(14144980);
                                } else {
                                    g.setColor(7754036);
                                }

                                if (i == 2 && this.hero.weaponSlots[1] == -1) {
                                    g.setColor(14144980);
                                }

                                g.setFont(GameUtil.smallFont);
                                g.drawString(this.stringTable.menuLabels[this.pauseMenuIds[i]], x - GameUtil.smallFont.stringWidth(this.stringTable.menuLabels[this.pauseMenuIds[i]]) / 2, y + i * 17, 0);
                            }
                        }
                }
            }
        } else if (this.zoomPanel(g, ox, oy, 128, 128, false)) {
            this.enterPlay();
        }

    }

    public void updatePauseMenu() {
    }

    /**
     * Handles input per page. On the main list the back and forward key pairs wrap the cursor, the
     * select keys act on the entry id under it, and 65536 starts the close zoom.
     */
    public void handlePauseMenuInput() {
        switch (this.menuState) {
            case 0:
                switch (this.canvas.pressedKeys) {
                    case 4:
                    case 1024:
                        if (this.mainCursor > 0) {
                            --this.mainCursor;
                        } else {
                            this.mainCursor = this.mainMenuCount - 1;
                        }
                        break;
                    case 256:
                    case 2048:
                        if (this.mainCursor < this.mainMenuCount - 1) {
                            ++this.mainCursor;
                        } else {
                            this.mainCursor = 0;
                        }
                        break;
                    case 16384:
                    case 32768:
                        switch (this.mainMenuIds[this.mainCursor]) {
                            case 2: {
                                this.subMenuSelected = 0;
                                this.subMenuCount = 1;
                                this.subMenuIds = new int[this.subMenuCount];
                                int i = 0;
                                this.subMenuIds[i++] = 0;
                                this.menuState = 1;
                                this.canvas.setSoftKeys(11, 1);
                                break;
                            }
                            case 3:
                                this.menuState = 2;
                                this.canvas.setSoftKeys(-1, 1);
                                // The help page reuses the bubble: help text 1 goes into a
                                // 100-wide, 5-row mode-0 bubble that drawPauseMenu draws at (20,
                                // 30).
                                this.showText(this.stringTable.helpTexts[1], 100, 5, 0);
                                break;
                            case 7:
                                this.menuState = 3;
                                this.canvas.setSoftKeys(2, 3);
                                break;
                            case 8:
                                // Clearing pauseMenuOpen does not change the state. drawPauseMenu
                                // zooms the panel shut and then calls enterPlay.
                                this.pauseMenuOpen = false;
                                break;
                            case 9:
                                this.menuState = 4;
                                this.mainCursor = 0;
                                this.canvas.setSoftKeys(2, 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 65536:
                        this.pauseMenuOpen = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // On the options page 65536 returns to the main list. 32768, or any code in masks
                // 4112 (16 and 4096) and 8256 (64 and 8192), toggles the setting under
                // subMenuCursor. Turning vibration on also runs vibrate(100).
                if ((this.canvas.pressedKeys & 65536) != 0) {
                    this.menuState = 0;
                    this.canvas.setSoftKeys(0, 1);
                }

                if ((this.canvas.pressedKeys & 32768) != 0) {
                    switch (this.subMenuCursor) {
                        case 0:
                            if (this.canvas.soundEnabled) {
                                this.canvas.soundEnabled = false;
                            } else {
                                this.canvas.soundEnabled = true;
                            }
                            break;
                        case 1:
                            if (this.canvas.vibrateEnabled) {
                                this.canvas.vibrateEnabled = false;
                            } else {
                                this.canvas.vibrateEnabled = true;
                                this.canvas.vibrate(100);
                            }
                    }
                }

                if ((this.canvas.pressedKeys & 4112) != 0) {
                    switch (this.subMenuCursor) {
                        case 0:
                            if (this.canvas.soundEnabled) {
                                this.canvas.soundEnabled = false;
                            } else {
                                this.canvas.soundEnabled = true;
                            }
                            break;
                        case 1:
                            if (this.canvas.vibrateEnabled) {
                                this.canvas.vibrateEnabled = false;
                            } else {
                                this.canvas.vibrateEnabled = true;
                                this.canvas.vibrate(100);
                            }
                    }
                }

                if ((this.canvas.pressedKeys & 8256) != 0) {
                    switch (this.subMenuCursor) {
                        case 0:
                            if (this.canvas.soundEnabled) {
                                this.canvas.soundEnabled = false;
                            } else {
                                this.canvas.soundEnabled = true;
                            }
                            break;
                        case 1:
                            if (this.canvas.vibrateEnabled) {
                                this.canvas.vibrateEnabled = false;
                            } else {
                                this.canvas.vibrateEnabled = true;
                                this.canvas.vibrate(100);
                            }
                    }
                }
                break;
            case 2:
                switch (this.canvas.pressedKeys) {
                    case 1024:
                        this.scrollBubble(-1);
                        break;
                    case 2048:
                        this.scrollBubble(1);
                        break;
                    case 65536:
                        // Leaving help closes the bubble and clears bubbleMode, since closeBubble
                        // leaves the mode set.
                        this.scrollBubble(2);
                        this.bubbleMode = -1;
                        this.menuState = 0;
                        this.canvas.setSoftKeys(0, 1);
                        break;
                    default:
                        break;
                }

                switch (this.canvas.releasedKeys) {
                }
                break;
            case 3:
                switch (this.canvas.pressedKeys) {
                    case 16384:
                    case 32768:
                        // Confirming switches to the main menu and starts the load screen with
                        // this game data and the menu screen.
                        this.canvas.m_MenuScrn.gotoMainMenu();
                        this.canvas.m_LoadScrn.start(this.canvas.gameData, this.canvas.m_MenuScrn);
                        break;
                    case 65536:
                        this.menuState = 0;
                        this.canvas.setSoftKeys(0, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (this.canvas.pressedKeys) {
                    case 4:
                    case 1024:
                        if (this.mainCursor > 0) {
                            --this.mainCursor;
                        } else {
                            this.mainCursor = this.pauseMenuCount - 1;
                        }
                        break;
                    case 256:
                    case 2048:
                        if (this.mainCursor < this.pauseMenuCount - 1) {
                            ++this.mainCursor;
                        } else {
                            this.mainCursor = 0;
                        }
                        break;
                    case 16384:
                    case 32768:
                        // Select is ignored for an item already bought, and for row 2 while weapon
                        // slot 1 is empty. Otherwise buyItem gets the row plus 2, so rows 0 to 2
                        // buy items 2 to 4.
                        if (M_Midlet.purchasedItems[this.mainCursor] || this.mainCursor == 2 && this.hero.weaponSlots[1] == -1) {
                            break;
                        }

                        M_Midlet.instance.buyItem(this.mainCursor + 2);
                        break;
                    case 65536:
                        this.menuState = 0;
                        // Back from the shop puts the cursor on entry 1, where the shop entry sits
                        // in the main list.
                        this.mainCursor = 1;
                        this.canvas.setSoftKeys(0, 1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Dropping the cache makes the next loop rebuild it at the new size.
     */
    public void addNpc(ItemObject npc) {
        this.npcList.addElement(npc);
        this.npcArray = null;
    }

    /**
     * Refreshes each NPC's position and drawOrder slot, and applies and removes any NPC the hero
     * touches. After a removal the index still advances, so the entry that moved into that index
     * waits until the next frame.
     */
    public void updateNpcs() {
        for (int i = 0; i < this.npcList.size(); ++i) {
            if (this.npcArray == null) {
                this.npcArray = new ItemObject[this.npcList.size()];
            }

            this.npcArray[i] = (ItemObject) this.npcList.elementAt(i);
            this.npcArray[i].updatePosition();
            this.drawOrder[i + 1] = this.npcArray[i];
            if (this.npcArray[i].isAt(this.hero)) {
                this.npcArray[i].applyItemEffect();
                this.npcList.removeElementAt(i);
                this.npcArray = null;
            }
        }

    }

    public void addEnemy(Enemy enemy) {
        this.monsterList.addElement(enemy);
        this.monsterArray = null;
    }

    /**
     * Updates each enemy and its drawOrder slot after the NPC slots. At most one kill is handled
     * per call, since the method returns after it. Enemies that stop being alive without a kill
     * are removed without a reward.
     */
    public void updateEnemies() {
        for (int i = 0; i < this.monsterList.size(); ++i) {
            if (this.monsterArray == null) {
                this.monsterArray = new Enemy[this.monsterList.size()];
            }

            this.monsterArray[i] = (Enemy) this.monsterList.elementAt(i);
            this.monsterArray[i].update();
            this.drawOrder[i + 1 + this.npcList.size()] = this.monsterArray[i];
            if (this.monsterArray[i].health <= 0) {
                this.monsterKillCounts[this.monsterArray[i].type]++;
                System.out.println("monsdeadnum= " + this.monsterKillCounts[this.monsterArray[i].type] + "monster_type= " + this.monsterArray[i].type);
                // Type 10 is handled apart: it gets the state-8 explosion, whose end starts the
                // ending overlay in updateEffects. The enemy, shot and NPC lists are emptied and
                // the target dropped.
                if (this.monsterArray[i].type == 10) {
                    Monster bossExplosion = new Monster(this.canvas);
                    bossExplosion.reset();
                    bossExplosion.setState((short) 8);
                    bossExplosion.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                    this.canvas.gameData.addExplosion(bossExplosion);
                    // Example: a type-10 enemy at (200, 150) stores (140, 90), and updateOverlay
                    // adds 60 back to each when placing the hero.
                    this.respawnX = this.monsterArray[i].getX() - 72 + 12;
                    this.respawnY = this.monsterArray[i].getY() - 72 + 12;
                    this.monsterList.removeAllElements();
                    this.targetIndex = -1;
                    this.shotManager.shots.removeAllElements();
                    this.npcList.removeAllElements();
                    this.canvas.vibrate(1000);
                    return;
                }

                // A normal kill spawns a state-2 explosion and a state-1 piece with speed factor 3
                // at the enemy's position.
                Monster explosion = new Monster(this.canvas);
                explosion.reset();
                explosion.setState((short) 2);
                explosion.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                this.canvas.gameData.addExplosion(explosion);
                Monster debris = new Monster(this.canvas);
                debris.reset();
                debris.setState((short) 1);
                debris.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                debris.setSpeedFactor(3);
                this.canvas.gameData.addExplosion(debris);

                try {
                    // Quest mode 5 receives the type's kill count, and when it returns true that
                    // type's count restarts at 0. Mode 6 records where the kill happened.
                    // Exceptions from either check are printed and the kill is still processed.
                    if (this.questManager.checkQuest(this.stageId, this.monsterArray[i].type, this.monsterKillCounts[this.monsterArray[i].type], 0, 5)) {
                        this.monsterKillCounts[this.monsterArray[i].type] = 0;
                        System.out.println("doTheQuest111");
                    }

                    if (this.questManager.checkQuest(this.stageId, this.monsterArray[i].type, 0, 0, 6)) {
                        this.lastKillX = this.monsterArray[i].getX();
                        this.lastKillY = this.monsterArray[i].getY();
                        System.out.println("doTheQuest222");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.monsterList.removeElementAt(i);
                // the lock-on target is dropped with its monster; a later target moves down one
                if (this.targetIndex >= i) {
                    this.targetIndex = this.targetIndex == i ? -1 : this.targetIndex - 1;
                }
                // purchasedItems[1] doubles the gold reward. monsterArray[i] still holds the
                // removed enemy, so its reward can be read after removal.
                if (M_Midlet.purchasedItems[1]) {
                    this.hero.addGold(this.monsterArray[i].reward * 2);
                } else {
                    this.hero.addGold(this.monsterArray[i].reward);
                }
                return;
            }

            if (!this.monsterArray[i].alive) {
                this.monsterList.removeElementAt(i);
            }
        }

    }

    public void addEffect(Monster effect) {
        this.effectList.addElement(effect);
    }

    /**
     * Advances each effect. When updateState returns false the effect has finished, and its state
     * picks the follow-up before it is removed: 4 or 6 goes to game over, 7 sets pauseFlag, and 8
     * starts the ending overlay and puts the hero in state 2, which blocks play input.
     */
    public void updateEffects() {
        for (int i = 0; i < this.effectList.size(); ++i) {
            if (!((Monster) this.effectList.elementAt(i)).updateState()) {
                switch (((Monster) this.effectList.elementAt(i)).state) {
                    case 4:
                    case 6:
                        this.enterGameOver();
                        break;
                    case 7:
                        this.pauseFlag = true;
                        break;
                    case 8:
                        this.startOverlay((byte) 1);
                        this.hero.state = 2;
                        break;
                    default:
                        break;
                }

                this.effectList.removeElementAt(i);
            }
        }

    }

    /**
     * State-1 effects are skipped here and painted later by drawPlayField, above the status bar.
     */
    public void drawEffects(Graphics g) {
        for (int i = 0; i < this.effectList.size(); ++i) {
            if (((Monster) this.effectList.elementAt(i)).state != 1) {
                ((Monster) this.effectList.elementAt(i)).paint(g);
            }
        }

    }

    /**
     * Zooms a panel in or out through a square clip centred on (64, 80), fadeStep pixels to each
     * side, moving 5 per call. It returns true once the movement has finished. Opening a 128-wide
     * panel draws at 0, 5 up to 60 and reports done at 65 on the fourteenth call. Closing from 65
     * draws down to 5 and returns true on the call that finds 0.
     */
    public boolean zoomPanel(Graphics g, int ox, int oy, int width, int height, boolean opening) {
        if (opening) {
            if (this.fadeStep < width / 2) {
                g.setClip(64 - this.fadeStep, 80 - this.fadeStep, this.fadeStep * 2, this.fadeStep * 2);
                g.setColor(327987);
                g.fillRect(ox, oy, width, height);
                g.setColor(0);
                g.drawRect(ox, oy, width, height);
                g.setClip(0, 0, 128, 160);
                this.fadeStep += 5;
                this.fadeDone = false;
            } else {
                this.fadeDone = true;
            }
        } else if (this.fadeStep > 0) {
            g.setClip(64 - this.fadeStep, 80 - this.fadeStep, this.fadeStep * 2, this.fadeStep * 2);
            g.setColor(327987);
            g.fillRect(ox, oy, width, height);
            g.setColor(0);
            g.drawRect(ox, oy, width, height);
            g.setClip(0, 0, 128, 160);
            this.fadeStep -= 5;
            this.fadeDone = false;
        } else {
            this.fadeDone = true;
        }

        return this.fadeDone;
    }

    public void resetTransition() {
        this.transitionStep = 0;
    }

    /**
     * Draws black bars offset by transitionStep and advances it by one per call up to 64. Kind 1
     * closes in: at step 64 the left bar covers x 0 to 63 and the right bar x 64 to 127, so the
     * screen is black. Kind 0 moves the bars outward. It returns true from the call that finds
     * step 64.
     */
    public boolean drawTransition(Graphics g, int kind) {
        this.transitionKind = kind;
        switch (this.transitionKind) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(-this.transitionStep, 0, 64, 160);
                g.fillRect(this.transitionStep + 64, 0, 64, 160);
                g.fillRect(0, -this.transitionStep - 16, 128, 80);
                g.fillRect(0, 80 + this.transitionStep + 16, 128, 80);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(-64 + this.transitionStep, 0, 64, 160);
                g.fillRect(-this.transitionStep + 128, 0, 64, 160);
                g.fillRect(0, -64 + this.transitionStep, 128, 80);
                g.fillRect(0, 160 - this.transitionStep, 128, 80);
        }

        if (this.transitionStep < 64) {
            ++this.transitionStep;
            this.transitionDone = false;
        } else {
            this.transitionDone = true;
        }

        return this.transitionDone;
    }

    /**
     * The game-over panel closes over the field through drawTransition and then shows centred
     * text. Only 65536 leaves it, to the main menu.
     */
    public void enterGameOver() {
        this.setState((byte) 16);
        this.canvas.setSoftKeys(-1, 5);
        this.resetTransition();
    }

    public void handleGameOverInput() {
        switch (this.canvas.pressedKeys) {
            case 65536:
                this.canvas.m_MenuScrn.gotoMainMenu();
                this.canvas.m_LoadScrn.start(this.canvas.gameData, this.canvas.m_MenuScrn);
                break;
            default:
                break;
        }
    }

    /**
     * Anchor 17 centres the text on x 64 with its top at y 80.
     */
    public void drawGameOver(Graphics g) {
        if (this.drawTransition(g, 1)) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(16777215);
            g.setFont(GraphicsUtil.defaultFont);
            g.drawString("游 戏 结 束", 64, 80, 17);
        }

    }

    /**
     * The cursor starts on the first row, and that row's title is wrapped to 200 pixels for the
     * scrolling description.
     */
    public void openUpgradeMenu() {
        this.setState((byte) 17);
        this.canvas.setSoftKeys(0, 1);
        this.upgradeMenuOpen = true;
        this.fadeStep = 0;
        this.upgradeCursor = 0;
        this.upgradeIndices = new int[7];
        int i = 0;
        this.upgradeIndices[i++] = 0;
        this.upgradeIndices[i++] = 2;
        this.upgradeIndices[i++] = 4;
        this.upgradeIndices[i++] = 5;
        this.upgradeIndices[i++] = 6;
        this.upgradeIndices[i++] = 7;
        this.upgradeIndices[i++] = 8;
        this.upgradeLines = GameUtil.wrapText(this.upgradeTitles[0], 200, GameUtil.smallFont);
        this.upgradeScroll = 0;
    }

    /**
     * Scrolls the description one pixel per update until it has moved its line count plus one line
     * heights, then starts again from 0.
     */
    public void updateUpgradeMenu() {
        if (this.upgradeScroll < this.upgradeLines.length * GameUtil.smallFont.getHeight() + GameUtil.smallFont.getHeight()) {
            ++this.upgradeScroll;
        } else {
            this.upgradeScroll = 0;
        }

    }

    /**
     * The back and forward pairs move the cursor with wrap over rows 0 to 6 and restart the
     * description. The select keys try to buy. 65536 starts the closing zoom, after which
     * drawUpgradeMenu returns to play.
     */
    public void handleUpgradeInput() {
        switch (this.canvas.pressedKeys) {
            case 4:
            case 1024:
                if (this.upgradeCursor <= 0) {
                    this.upgradeCursor = 6;
                } else {
                    --this.upgradeCursor;
                }

                this.upgradeLines = GameUtil.wrapText(this.upgradeTitles[this.upgradeCursor], 200, GameUtil.smallFont);
                this.upgradeScroll = 0;
                break;
            case 32:
            case 16384:
            case 32768:
                // the cost is read at the current level, and the top level is
                // costs[k].length - 1; at the top level no gold is spent and the level is
                // only held there, but the stats below are still re-applied
                if (this.hero.gold >= this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]]) {
                    if (this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] >= this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]].length - 1) {
                        this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] = this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]].length - 1;
                    } else {
                        this.hero.gold -= this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]];
                        this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]++;
                    }

                    // statValues[k] needs an entry for every level up to the top level
                    this.hero.limits[this.upgradeIndices[this.upgradeCursor]] = this.canvas.gameData.gameText.statValues[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]];
                    // Weapon ids 5 to 8 also reload weapon id - 5 from weaponTable at the new
                    // level when that weapon slot is filled. Example: id 7 updates weapon 2 only
                    // if weaponSlots[2] is not -1.
                    if (this.upgradeIndices[this.upgradeCursor] >= 5 && this.hero.weaponSlots[this.upgradeIndices[this.upgradeCursor] - 5] != -1) {
                        System.out.println("upgradeN[upGuadeId]-5=" + (this.upgradeIndices[this.upgradeCursor] - 5));
                        this.hero.weapons[this.upgradeIndices[this.upgradeCursor] - 5].setAttributes(this.canvas.gameData.gameText.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]][this.upgradeIndices[this.upgradeCursor] - 5]);
                    }

                    // Runs after every attempt that passed the gold check, whatever the row.
                    this.hero.updateDefence();
                }

                this.upgradeLines = GameUtil.wrapText(this.upgradeTitles[this.upgradeCursor], 200, GameUtil.smallFont);
                this.upgradeScroll = 0;
                break;
            case 256:
            case 2048:
                if (this.upgradeCursor < 6) {
                    ++this.upgradeCursor;
                } else {
                    this.upgradeCursor = 0;
                }

                this.upgradeLines = GameUtil.wrapText(this.upgradeTitles[this.upgradeCursor], 200, GameUtil.smallFont);
                this.upgradeScroll = 0;
                break;
            case 65536:
                this.upgradeMenuOpen = false;
                break;
            default:
                break;
        }

    }

    /**
     * Each row is the optionSprite height tall, starting at y 6. It has the icon at x 13, the bar
     * at x 33 with one 6-pixel pip per level from x 40, the current value at x 33, the next value
     * at x 57, the cost at x 81, and a marker after the bar. At the top level both values show the
     * current one and the cost shows 0.
     */
    public void drawUpgradeMenu(Graphics g) {
        int ox = 0;
        int oy = 6;
        int x = 13;
        int y = oy;
        int space = 20;
        int ty = 0;
        if (this.upgradeMenuOpen) {
            if (this.zoomPanel(g, ox, oy, 128, 128, true)) {
                GraphicsUtil.drawTileFrame(g, this.frameTiles, 128, 180, 16, 16, 0, -10);

                for (int i = 0; i < 7; ++i) {
                    this.optionSprite.draw(g, x, y + i * this.optionSprite.getHeight(), i);
                    GameUtil.drawClipped(g, x + space, y + i * this.optionSprite.getHeight(), this.imgBar.getWidth() - 6, this.imgBar.getHeight(), 0, 0, this.imgBar);

                    for (int j = 0; j < this.hero.upgradeLevels[this.upgradeIndices[i]]; ++j) {
                        GameUtil.drawClipped(g, x + space + 7 + j * 6, y + 8 + i * this.optionSprite.getHeight(), 6, 2, 0, 8, this.imgBar);
                    }

                    if (this.upgradeIndices[i] < 5) {
                        // Rows below id 5 read statValues[id][level], and weapon rows read entry 7
                        // of weaponTable[level][weapon]. A row is at the top level when level + 1
                        // exceeds costs[id].length - 1.
                        if (this.hero.upgradeLevels[this.upgradeIndices[i]] + 1 > this.stringTable.costs[this.upgradeIndices[i]].length - 1) {
                            GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                            GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                        } else {
                            GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                            GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]] + 1], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                        }
                    } else if (this.hero.upgradeLevels[this.upgradeIndices[i]] + 1 > this.stringTable.costs[this.upgradeIndices[i]].length - 1) {
                        switch (this.upgradeIndices[i]) {
                            case 5:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][0][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][0][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 6:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][1][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][1][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 7:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][2][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][2][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 8:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][3][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][3][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            default:
                                GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                        }
                    } else {
                        switch (this.upgradeIndices[i]) {
                            case 5:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][0][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]] + 1][0][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 6:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][1][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]] + 1][1][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 7:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][2][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]] + 1][2][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            case 8:
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]]][3][7], 2, x + space, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                GameUtil.drawScore(g, this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[i]] + 1][3][7], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                                break;
                            default:
                                GameUtil.drawScore(g, this.stringTable.statValues[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]] + 1], 2, x + space + 24, y + i * this.optionSprite.getHeight() - ty, 7, 7, this.imgIcons);
                        }
                    }

                    if (this.hero.upgradeLevels[this.upgradeIndices[i]] + 1 > this.stringTable.costs[this.upgradeIndices[i]].length - 1) {
                        GameUtil.drawScore(g, 0, 2, x + space + 48, y + i * this.optionSprite.getHeight(), 7, 7, this.imgIcons);
                    } else {
                        GameUtil.drawScore(g, this.stringTable.costs[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]], 2, x + space + 48, y + i * this.optionSprite.getHeight(), 7, 7, this.imgIcons);
                    }

                    // Marker frame 7 shows an affordable upgrade below the top level. Frame 8
                    // shows one that is unaffordable or at the top.
                    if (this.hero.gold >= this.stringTable.costs[this.upgradeIndices[i]][this.hero.upgradeLevels[this.upgradeIndices[i]]]) {
                        if (this.hero.upgradeLevels[this.upgradeIndices[i]] >= this.stringTable.costs[this.upgradeIndices[i]].length - 1) {
                            this.optionSprite.draw(g, x + space + this.imgBar.getWidth() + 6, y + i * this.optionSprite.getHeight(), 8);
                        } else {
                            this.optionSprite.draw(g, x + space + this.imgBar.getWidth() + 6, y + i * this.optionSprite.getHeight(), 7);
                        }
                    } else {
                        this.optionSprite.draw(g, x + space + this.imgBar.getWidth() + 6, y + i * this.optionSprite.getHeight(), 8);
                    }
                }

                // The selection marker uses one half of imgBanner, switching halves every 8
                // frames.
                GameUtil.drawClipped(g, x + space + this.imgBar.getWidth() + 6, y - 1 + this.optionSprite.getHeight() * this.upgradeCursor, this.imgBanner.getWidth() / 2, this.imgBanner.getHeight(), this.canvas.frameCounter / 8 % 2 * (this.imgBanner.getWidth() / 2), 0, this.imgBanner);
                int textY = 18 - GameUtil.smallFont.getHeight();
                int textYY = 48 - GameUtil.smallFont.getHeight();
                g.setClip(10, 112, 108, GameUtil.smallFont.getHeight());
                g.setFont(GameUtil.smallFont);
                g.setColor(16777215);

                for (int i = 0; i < this.upgradeLines.length; ++i) {
                    switch (i) {
                        case 0:
                            g.drawString(this.upgradeLines[i], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                            break;
                        case 1:
                            switch (this.upgradeIndices[this.upgradeCursor]) {
                                case 5:
                                    g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]][0][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                    break;
                                case 6:
                                    g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]][1][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                    break;
                                case 7:
                                    g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]][2][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                    break;
                                case 8:
                                    g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]][3][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                    break;
                                default:
                                    g.drawString(this.upgradeLines[i] + this.stringTable.statValues[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                            }
                            break;
                        case 2:
                            if (this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1 > this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]].length - 1) {
                                g.drawString("此属性升级满", 64 - GameUtil.smallFont.stringWidth("此属性升级满") / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                            } else {
                                switch (this.upgradeIndices[this.upgradeCursor]) {
                                    case 5:
                                        g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1][0][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                        break;
                                    case 6:
                                        g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1][1][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                        break;
                                    case 7:
                                        g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1][2][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                        break;
                                    case 8:
                                        g.drawString(this.upgradeLines[i] + this.stringTable.weaponTable[this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1][3][7], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                        break;
                                    default:
                                        g.drawString(this.upgradeLines[i] + this.stringTable.statValues[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                                }
                            }
                            break;
                        case 3:
                            if (this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]] + 1 > this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]].length - 1) {
                                g.drawString(this.upgradeLines[i] + "0", 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                            } else {
                                g.drawString(this.upgradeLines[i] + this.stringTable.costs[this.upgradeIndices[this.upgradeCursor]][this.hero.upgradeLevels[this.upgradeIndices[this.upgradeCursor]]], 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                            }
                            break;
                        case 4:
                            g.drawString(this.upgradeLines[i] + this.hero.gold, 64 - GameUtil.smallFont.stringWidth(this.upgradeLines[i]) / 2, 160 - textYY + i * GameUtil.smallFont.getHeight() - this.upgradeScroll, 0);
                    }
                }

                g.setClip(0, 0, 128, 160);
            }
        } else if (this.zoomPanel(g, ox, oy, 128, 128, false)) {
            this.enterPlay();
        }

    }

    /**
     * Kind 0 starts a countdown from 5. Kind 1 starts the ending sequence from an open curtain and
     * hides the soft keys. Both mark the overlay active, which stops the camera from following the
     * hero.
     */
    public void startOverlay(byte kind) {
        this.deathActive = true;
        this.overlayKind = kind;
        this.overlayScroll = 0;
        this.overlayTimer = 0;
        this.pauseFlag = false;
        switch (this.overlayKind) {
            case 0:
                this.deathTimer = 5;
                break;
            case 1:
                this.overlayPhase = 0;
                this.deathTimer = 0;
                this.canvas.setSoftKeys(-1, -1);
        }

    }

    public void drawOverlay(Graphics g) {
        if (this.deathActive) {
            switch (this.overlayKind) {
                case 0:
                    // The kind 0 text is placed so its right edge ends at x 64. The count is drawn
                    // from imgGlow as ten equal digit cells and shows on alternate 20-frame spans.
                    g.setColor(65280 + this.deathAlpha << 16);
                    g.setFont(GameUtil.smallFont);
                    g.drawString("危险!!", 64 - GameUtil.smallFont.stringWidth("危险!!"), 55, 0);
                    if (this.canvas.frameCounter / 20 % 2 == 0) {
                        GameUtil.drawScore(g, this.deathTimer, 2, 64, 60, this.imgGlow.getWidth() / 10, this.imgGlow.getHeight(), this.imgGlow);
                    }
                    break;
                case 1:
                    // Kind 1 uses deathTimer as the curtain height; at 40 the bars leave the band
                    // from y 40 to 120. Phase 1 scrolls the ending text through the window from y
                    // 60 to 100.
                    switch (this.overlayPhase) {
                        case 0:
                            g.setColor(0);
                            g.fillRect(0, this.deathTimer - 80, 128, 80);
                            g.fillRect(0, 160 - this.deathTimer, 128, 80);
                            break;
                        case 1:
                            g.setColor(0);
                            g.fillRect(0, this.deathTimer - 80, 128, 80);
                            g.fillRect(0, 160 - this.deathTimer, 128, 80);
                            g.setColor(16777215);
                            g.setFont(GameUtil.smallFont);
                            g.setClip(0, 60, 128, 40);

                            for (int i = 0; i < this.overlayLines.length; ++i) {
                                g.drawString(this.overlayLines[i], 64 - GameUtil.smallFont.stringWidth(this.overlayLines[i]) / 2, 100 - this.overlayScroll + i * GameUtil.smallFont.getHeight(), 0);
                            }
                            break;
                        case 2:
                            g.setColor(0);
                            g.fillRect(0, this.deathTimer - 80, 128, 80);
                            g.fillRect(0, 160 - this.deathTimer, 128, 80);
                            break;
                        case 3:
                            g.setColor(0);
                            g.fillRect(0, this.deathTimer - 80, 128, 80);
                            g.fillRect(0, 160 - this.deathTimer, 128, 80);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Kind 0 takes one off the count every 40 frames. At 0 it ends the overlay, spawns a state-5
     * effect at (144, 192) and vibrates. Example: from 5 the effect fires on the sixth 40-frame
     * tick. deathAlpha rises by one per frame up to 255.
     */
    public void updateOverlay() {
        if (this.deathActive) {
            switch (this.overlayKind) {
                case 0:
                    if (this.canvas.frameCounter % 40 == 0) {
                        if (this.deathTimer > 0) {
                            --this.deathTimer;
                        } else {
                            this.deathActive = false;
                            Monster effect = new Monster(this.canvas);
                            effect.reset();
                            effect.setState((short) 5);
                            effect.setPosition(144, 192);
                            this.canvas.gameData.addExplosion(effect);
                            this.canvas.vibrate(1000);
                        }
                    }

                    if (this.deathAlpha < 255) {
                        ++this.deathAlpha;
                    } else {
                        this.deathAlpha = 255;
                    }
                    break;
                case 1:
                    switch (this.overlayPhase) {
                        case 0:
                            // Phase 0 closes the curtain one pixel per frame. Past 40 it vibrates
                            // and wraps the ending text to 48 pixels for phase 1.
                            ++this.deathTimer;
                            if (this.deathTimer > 40) {
                                this.overlayPhase = 1;
                                this.canvas.vibrate(1000);
                                this.overlayLines = GameUtil.wrapText(this.stringTable.endingText, 48, GameUtil.smallFont);
                            }
                            break;
                        case 1:
                            // Phase 1 scrolls the text on even frames until it has moved its
                            // height plus 40. It then ends the overlay, goes to credits, and
                            // places the closing effect and hero pose at the stored position plus
                            // 60. Hero sprite coordinates are those pixel values times 100, with
                            // the hero 96 pixels above that point.
                            if (this.overlayScroll > this.overlayLines.length * GameUtil.smallFont.getHeight() + 40) {
                                this.overlayScroll = 0;
                                this.deathActive = false;
                                this.enterCredits();
                                this.canvas.vibrate(500);
                                Monster effect = new Monster(this.canvas);
                                effect.reset();
                                effect.setState((short) 7);
                                effect.setPosition(this.respawnX + 72 - 12, this.respawnY + 72 - 12);
                                this.canvas.gameData.addExplosion(effect);
                                this.hero.sprite.setAnimation((short) 4);
                                this.hero.setMoveCommand(4);
                                this.hero.sprite.setLooping(true);
                                this.hero.sprite.setPosition((this.respawnX + 72 - 12) * 100, (this.respawnY + 72 - 12 - 96) * 100);
                                break;
                            }

                            if (this.canvas.frameCounter % 2 == 0) {
                                ++this.overlayScroll;
                            }
                            break;
                        case 2:
                            // Phase 2 lets the camera follow for 60 frames. It then moves the hero
                            // down by moveSpeed until originY passes the stored position plus 60,
                            // and then waits for pager's last frame before phase 3.
                            if (this.overlayTimer < 60) {
                                ++this.overlayTimer;
                                this.mapView.updateScroll(this.hero.currentAction, this.hero.pixelX, this.hero.pixelY, this.hero.tileOffsetX, this.hero.tileOffsetY);
                            } else if (this.hero.originY <= this.respawnY + 72 - 12) {
                                this.hero.sprite.move(0, this.hero.moveSpeed);
                            } else if (this.pager.getFrame() == this.pager.getFrameCount() - 1) {
                                this.overlayPhase = 3;
                            }
                            break;
                        case 3:
                            ++this.deathTimer;
                            // Past 80 the two 80-pixel bars cover the whole 160-pixel screen, and
                            // the credits start.
                            if (this.deathTimer > 80) {
                                this.deathActive = false;
                                this.enterCredits();
                            }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Credits show the ending text again, wrapped to 120 pixels, on a light background with the
     * logo below it. A failed logo load is printed.
     */
    private void enterCredits() {
        this.setState((byte) 19);
        this.canvas.setSoftKeys(-1, -1);

        try {
            this.imgLogo = Image.createImage("/logo0.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.creditScroll = 0;
        this.creditText = GameUtil.wrapText(this.stringTable.endingText, 120, GameUtil.smallFont);
    }

    /**
     * Text starts at y 80 and rises one pixel per update. The logo sits 600 pixels below its final
     * spot, so at creditScroll 600 it is centred on y 80, the middle of the screen.
     */
    private void drawCredits(Graphics g) {
        g.setColor(14867933);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0);
        g.setFont(GameUtil.smallFont);

        for (int i = 0; i < this.creditText.length; ++i) {
            g.drawString(this.creditText[i], 64 - GameUtil.smallFont.stringWidth(this.creditText[i]) / 2, 80 - this.creditScroll + i * GameUtil.smallFont.getHeight(), 0);
        }

        g.drawImage(this.imgLogo, 64 - this.imgLogo.getWidth() / 2, 80 - this.imgLogo.getHeight() / 2 - this.creditScroll + 600, 0);
    }

    /**
     * The credits end on the update that takes creditScroll to 601, returning to the main menu
     * through the load screen.
     */
    private void updateCredits() {
        ++this.creditScroll;
        if (this.creditScroll > 600) {
            this.canvas.m_MenuScrn.gotoMainMenu();
            this.canvas.m_LoadScrn.start(this.canvas.gameData, this.canvas.m_MenuScrn);
            this.creditScroll = 0;
        }

    }

    /**
     * Culling test for a box at (x, y) of the given size. It counts as visible when it overlaps
     * the area from x -20 to 148 and y 0 to 160, or x -20 to 260 and y 0 to 320 on stage 10.
     * Example: x -30 with width 15 ends at -15, past -20, so it is visible.
     */
    public boolean isOnScreen(int x, int y, int width, int height) {
        if (this.stageId == 10) {
            if (x + width > -20 && x < 260 && y + height > 0 && y < 320) {
                return true;
            }
        } else if (x + width > -20 && x < 148 && y + height > 0 && y < 160) {
            return true;
        }

        return false;
    }

    /**
     * Interrupts only during play; other states keep their own screen when paused.
     */
    public void onPause() {
        if (this.state == 3) {
            this.openPauseMenu();
        }

    }

    /**
     * Resuming in play re-applies the play state and its soft keys.
     */
    public void onResume() {
        if (this.state == 3) {
            this.enterPlay();
        }

    }
}
