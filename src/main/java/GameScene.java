/*
 * Runs the in-game screens as one state machine: handleInput, update and paint each switch on the
 * inherited state value and pass the frame to the battle, pause-menu, loading, message,
 * transition, failure, upgrade or closing-scroll code. The constructor only queues image paths and
 * subsystem objects. load() takes them back, reads the animation data and initialises the hero,
 * map, quest and shot managers, and release() drops them again. In battle the hero, items,
 * monsters and shots share the sprites array, which is depth-sorted and painted each frame. The
 * items, monsters and explosions vectors are updated each frame, and removals from them feed kill
 * counts, gold rewards, quest checks and scene changes. The goto and open methods switch state and
 * soft keys, while the dialog, wipe, fade and letterbox helpers keep their progress in shared
 * fields, so each screen that starts a wipe or fade resets wipeOffset or fadeStep first.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclass of BaseScreen, which supplies the state field, setState() and the resources vector used
 * here. The state values handled are 3 for battle, 8 for the pause menu opened by openShop, 12 for
 * loading, 13 for messages, 14 for transition phases, 16 for failure, 17 for the upgrade screen
 * and 19 for the closing scroll. handleInput, update and paint each handle only some of these
 * values.
 */
public class GameScene extends BaseScreen {
    public GameCanvas gameScreen;
    public MapLogic battleMap = null;
    public QuestManager questManager = null;
    public GameText stringTable = null;
    public PlayerCharacter hero = null;
    public ShotManager combat = null;
    public ResourceLoader resourceLoader;
    /**
     * Animation tables filled by load(): animFrames comes from /Anim.data and animImageData from
     * /Animimage.data. animImages holds one image per group, loaded as /Anim0.png, /Anim1.png and
     * so on. drawHud cuts the weapon icons from animImages[4].
     */
    public Cell[] animFrames = null;
    public QuestTable[] animImageData = null;
    public Image[] animImages = null;
    public Vector items = null;
    public Vector monsters = null;
    public Vector explosions = null;
    public SoundManager sounds = null;
    /**
     * Cached array views of the items and monsters vectors. Each is allocated at the vector's
     * current size when null. addItem, addMonster, item pickups and loading steps 2 and 3 set them
     * back to null, so the next pass allocates them at the new size.
     */
    public ItemObject[] itemArray = null;
    public Enemy[] monsterArray = null;
    /**
     * Draw list for the depth sort: index 0 is the hero, followed by the items, then the monsters,
     * then the shots. updateItems and updateMonsters also write their entries here, using the same
     * offsets.
     */
    public Widget[] sprites = null;
    public boolean menuOpen = false;
    /**
     * True from startTextSequence until advanceTextSequence has shown the page's second line.
     */
    public boolean textPending;
    public int shopCursorRow = 0;
    public int stage = 0;
    /**
     * Map value read by loading step 17, which moves the hero to the row and column that
     * mapView.findRowOf and findColOf return for it. It must therefore be set before the loading
     * sequence reaches that step. The field is static, so every instance shares it.
     */
    public static int loadTarget;
    public static int currentSlot = 0;
    public static int saveSlot = 0;
    public int textPage = 0;
    public int textLine = 0;
    public short fireAnimation, idleAnimation;
    public Image imgFont = null;
    public Image imgStatusBar = null;
    public Image imgNumbers = null;
    public Image imgCoin = null;
    public Image imgBullet = null;
    public Image imgIcon = null;
    public Image imgCursor = null;
    public Image imgPanel = null;
    public Image imgDanger = null;
    public Image imgBackdrop = null;
    public AnimPlayer spriteSheetMenu = null;
    public AnimPlayer spriteSheetList = null;
    public AnimPlayer transitionSprite = null;
    public AnimPlayer rollSprite = null;
    public String[][] levelText = null;
    /**
     * The list of owned weapon slot numbers, which is filled by the weapon-cycle key.
     */
    public byte[] slotOrder = new byte[8];
    public int slotCursor = 0;
    /**
     * -1 means there is no lock-on target. Otherwise updateBattle uses it as an index into
     * monsters, and the missile launch uses it as an index into gameData.monsterArray.
     */
    public int targetIndex = 0; // 锁定怪物索引
    public boolean dialogOpen = false;
    /**
     * -1 when no dialog is shown. Mode 0 draws bare text with scroll arrows, mode 1 adds the tiled
     * frame, and mode 2 adds the frame plus an opening and closing wipe that returns to battle
     * once closed.
     */
    public int dialogMode = -1; // 显示模式
    /**
     * Wrapped dialog lines. wrapText only appends and only clearDialog empties the list, so text
     * from an earlier dialog stays unless clearDialog ran first.
     */
    private Vector dialogLines = new Vector();
    /**
     * Frames left for the transient message; drawTransientText counts it down on each painted
     * frame.
     */
    private int messageTimer = 0;
    /**
     * Pixel width available to dialog text. showDialog sets it and wraps 10 px narrower, and
     * layoutDialog makes the box 40 px wider.
     */
    public int dialogWidth = 156; // 文本窗口宽
    private int fontLineHeight;
    /**
     * Number of lines visible at once, not a pixel height; line scrolling and paging both count in
     * these rows.
     */
    private int dialogLineHeight = 0; // 文本窗口行
    /**
     * Index of the first visible dialog line; showDialog resets it to 0.
     */
    private int dialogScroll = 0;
    private final int dialogTop = 0; // 文本窗口上边位置
    private final int dialogLeft = 20; // 文本窗口左边位置
    /**
     * The dialog box's width and height, set by layoutDialog.
     */
    public int dialogBoxWidth = 20;
    public int dialogBoxHeight = 0;
    private String transientText;
    private boolean dialogArrowFlag = false;
    Image arrowImage = null;
    /**
     * While true, handleBattleInput returns before reading any key; updateTransition clears it
     * when a transition ends.
     */
    private boolean sceneLocked;
    /**
     * Height in pixels of each black letterbox bar during the transition, from 0 up to 55. It is
     * static, so all instances share it.
     */
    private static int fadeValue;
    /**
     * How far the transition text has scrolled up through its strip; it grows by one pixel every
     * second frame.
     */
    private static int fadeTextOffset;
    /**
     * gameOverText wrapped at 96 px, read by transition phase 3.
     */
    private static String[] endingLines = null;
    /**
     * Transition phase 0 to 4, advanced by updateTransition and drawn by drawTransition while the
     * state is 14.
     */
    private byte transitionState = 0;
    private final byte modeA = 0;
    private final byte modeB = 1;
    private final byte modeC = 2;
    private final byte modeD = 3;
    private final byte modeE = 4;
    /**
     * Loading step counter, 0 to 100, advanced once per update. drawLoading also reads it as the
     * bar's percentage.
     */
    private int loadProgress = 0;
    private String[] loadingText = null;
    /**
     * The HUD strip is this tall and starts at y = 220 - 32 = 188. The health bar, energy bar and
     * weapon strip are placed inside it.
     */
    public static int hudBarHeight = 32;
    private boolean shopOpen = false;
    /**
     * Used as the width and height of the pause-menu panel and its wipe in drawShop.
     */
    public final int screenWidth = 176; // 屏幕宽
    public final int screenHeight = 150;
    private int shopRowCount = 0;
    private int shopItemCount = 0;
    /**
     * Option-name indexes for the pause-menu rows and for the purchase rows. shopRow is the
     * selected row in whichever of the two lists the current submode shows.
     */
    private int[] shopRowIds;
    private int[] shopItemIds;
    private int shopRow = 0;
    private int shopScroll = 0;
    /**
     * Pause-menu submode: 0 is the row list, 1 the toggle page, 2 the help text, 3 the quit
     * confirmation and 4 the purchase list.
     */
    int shopSubMode = 0;
    private final int modeAConst = 0;
    private final int modeBConst = 1;
    private final int modeCConst = 2;
    private final int modeDConst = 3;
    final int modeEConst = 4;
    /**
     * Option-name indexes and cursor for the toggle page of submode 1. toggleShopOption acts on
     * the entry at shopDetailCursor.
     */
    private int[] shopDetailIds;
    private int shopDetailCount;
    private byte shopDetailCursor; // 指针
    private byte shopDetailSubCursor;
    /**
     * Kills per monster type since load() or the last loading step 9. updateMonsters passes each
     * count to questManager.checkQuest.
     */
    public byte[] killCounts = new byte[26]; // 打死的怪物
    /**
     * Position of the last monster whose death made checkQuest pass in mode 6.
     */
    public int stageStartX;
    public int stageStartY;
    /**
     * Half the side of the square wipe clip, changed by 5 on each drawWipe call. The pause menu,
     * mode 2 dialogs and the upgrade screen share it, and each sets it to 0 when opening.
     */
    private int wipeOffset = 0;
    /**
     * Result of the latest drawWipe call: true once the wipe is fully open or fully closed.
     */
    public boolean transitionDone = false;
    private int fadeMode = 0;
    /**
     * Bar offset for drawFade, 0 to 88, advanced by one per call and reset by resetWipe.
     */
    private int fadeStep = 0;
    private final int configA = 0;
    private final int configB = 1;
    private final int configC = 2;
    private final int configD = 3;
    public boolean fadeDone = false;
    /**
     * Open flag of the upgrade screen. While true, drawCharacterUpgrade shows the panel; once
     * false, it wipes the panel closed and returns to battle.
     */
    private boolean endingActive = false;
    /**
     * Width and height of the upgrade-screen panel and of its wipe.
     */
    public final int screenWidthMirror = 176;
    public final int screenHeightMirror = 160;
    public final int ceilingMirror = 6;
    /**
     * Stat ids for the six upgrade rows, filled by gotoCharacterUpgrade. Ids 5 and up also name
     * the weapon at index id - 5.
     */
    public int[] upgradeIds = null;
    public int upgradeCursor = 0;
    public String[] upgradeTexts;
    public String[] upgradeTitles;
    public String[] upgradeWrapped;
    public String creditsText;
    /**
     * Upward scroll of the upgrade description text. It runs from -50 up to lines × font height +
     * 80 and then wraps back to -50.
     */
    public int creditsScroll;
    /**
     * State of the sequence started by startDangerSequence: dangerType 0 is a countdown and 1 is a
     * letterbox scene. dangerTimer counts steps for type 0 and bar height for type 1, dangerRed
     * ramps the warning colour, and dangerPhase steps through type 1.
     */
    public boolean dangerActive;
    public int dangerTimer;
    public int dangerRed;
    public byte dangerType;
    public byte dangerPhase;
    /**
     * The boss position minus 60 on each axis, saved when the type 10 monster dies. updateSequence
     * adds the 60 back to place the follow-up explosion and the hero.
     */
    public int revealX;
    public int revealY;
    /**
     * Ending text wrapped at 96 px for phase 1 of danger type 1.
     */
    private String[] dangerLines;
    /**
     * Set when an explosion in state 7 finishes; startDangerSequence clears it.
     */
    private boolean explosionFlag;
    private int dangerAux;
    /**
     * Upward scroll of the danger text, one pixel every second frame.
     */
    public int dangerScroll;
    /**
     * Logo, scroll distance and wrapped text of the state 19 screen, all set by hideDanger.
     */
    public Image gameOverImage;
    public int gameOverScroll;
    public String[] gameOverLines;

    public GameScene(GameCanvas gameScreen) {
        // Indexed by upgradeCursor 0 to 5, so the order must follow the rows in upgradeIds.
        this.upgradeTexts = new String[] { "\u751f\u547d\u56de\u590d|\u5f53\u524d\u56de\u590d\u503c|\u4e0b\u7ea7\u56de\u590d\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|",
                "\u751f\u547d\u5f3a\u5316|\u5f53\u524d\u751f\u547d\u503c|\u4e0b\u7ea7\u751f\u547d\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|",
                "\u9632\u5fa1\u5f3a\u5316|\u5f53\u524d\u9632\u5fa1\u503c|\u4e0b\u7ea7\u9632\u5fa1\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|",
                "\u6b65\u67aa\u5f3a\u5316|\u5f53\u524d\u653b\u51fb\u503c|\u4e0b\u7ea7\u653b\u51fb\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|",
                "\u673a\u67aa\u5f3a\u5316|\u5f53\u524d\u653b\u51fb\u503c|\u4e0b\u7ea7\u653b\u51fb\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|",
                "\u706b\u7bad\u5f3a\u5316|\u5f53\u524d\u653b\u51fb\u503c|\u4e0b\u7ea7\u653b\u51fb\u503c|\u4e0b\u7ea7\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c|\u5f53\u524d\u52cb\u7ae0\u6570|" };
        this.upgradeTitles = new String[] { "生命回复", "生命强化", "防御强化", "步枪强化", "机枪强化", "火箭强化" };
        this.upgradeWrapped = null;
        this.creditsText = null;
        this.creditsScroll = 0;
        this.dangerActive = false;
        this.dangerTimer = 0;
        this.dangerRed = 0;
        this.dangerType = 0;
        this.dangerPhase = 0;
        this.revealX = 0;
        this.revealY = 0;
        this.dangerLines = null;
        this.explosionFlag = false;
        this.dangerAux = 0;
        this.dangerScroll = 0;
        this.gameOverImage = null;
        this.gameOverScroll = 0;
        this.gameOverLines = null;
        this.gameScreen = gameScreen;
        this.resources = new Vector();
        // The order of this list is a contract with create(). The nine image paths come first,
        // then GameText, QuestManager, MapLogic, PlayerCharacter and ShotManager, matching the sequence
        // of nextImage() and nextObject() calls there.
        this.resources.addElement("/font_1.png");
        this.resources.addElement("/JJ3_statusBar_A.png");
        this.resources.addElement("/JJ3_mun_1.png");
        this.resources.addElement("/JJ3_mun_2.png");
        this.resources.addElement("/JJ3_statusBar_D.png");
        this.resources.addElement("/JJ3_statusBar_E.png");
        this.resources.addElement("/JJ3_statusBar_F.png");
        this.resources.addElement("/JJ3_playFire.png");
        this.resources.addElement("/green_number_m.png");
        this.resources.addElement(new GameText());
        this.resources.addElement(new QuestManager(this.gameScreen));
        this.resources.addElement(new MapLogic(this.gameScreen));
        this.resources.addElement(new PlayerCharacter(this.gameScreen));
        this.resources.addElement(new ShotManager(this.gameScreen));
    }

    /**
     * Builds the battle scene, and release() undoes it. paint and update dereference the fields
     * set here, so this must run first. Each subsystem object is initialised right after it is
     * taken, before hero.reset() and battleMap.initDraw() run near the end.
     */
    public void load() {
        GraphicsUtil.logMessage("******Game Create start*****");
        resetBattleState();
        this.resourceLoader = new ResourceLoader();
        this.animFrames = this.resourceLoader.loadAnimations("/Anim.data");
        this.animImageData = new QuestTable[51];
        this.animImageData = this.resourceLoader.loadImageGroups("/Animimage.data");
        this.animImages = new Image[this.animImageData.length];
        // One image per group listed in /Animimage.data, named by its index.
        for (int i = 0; i < this.animImageData.length; ++i) {
            this.animImages[i] = GameUtil.loadImage("/Anim" + i + ".png");
        }

        this.items = new Vector();
        this.monsters = new Vector();
        this.explosions = new Vector();

        this.imgFont = this.gameScreen.nextImage();
        this.imgStatusBar = this.gameScreen.nextImage();
        this.imgNumbers = this.gameScreen.nextImage();
        this.imgCoin = this.gameScreen.nextImage();
        this.imgBullet = this.gameScreen.nextImage();
        this.imgIcon = this.gameScreen.nextImage();
        this.imgCursor = this.gameScreen.nextImage();
        this.imgPanel = this.gameScreen.nextImage();
        this.imgDanger = this.gameScreen.nextImage();
        this.gameScreen.inputHandler.load();

        this.stringTable = (GameText) this.gameScreen.nextObject();
        this.questManager = (QuestManager) this.gameScreen.nextObject();
        // The quest is started as soon as its manager is taken, before the map and hero are
        // created.
        this.questManager.startQuest();
        this.battleMap = (MapLogic) this.gameScreen.nextObject();
        this.battleMap.create();
        this.hero = (PlayerCharacter) this.gameScreen.nextObject();
        this.hero.create();
        this.combat = (ShotManager) this.gameScreen.nextObject();
        this.combat.create();
        // 16 × 16 cells of the status-bar image build the tiled dialog and panel frames. 14 × 14
        // cells of the icon image are the upgrade-row icons and markers.
        this.spriteSheetMenu = new AnimPlayer(this.imgStatusBar, 16, 16);
        this.spriteSheetList = new AnimPlayer(this.imgIcon, 14, 14);
        // sortAndDrawSprites writes the hero, every item, every monster and every shot into this
        // array, so their total must stay within 200. An array kept from an earlier load is
        // reused.
        if (this.sprites == null) {
            this.sprites = new Widget[200];
        }

        this.hero.reset();
        this.battleMap.initDraw();
        this.levelText = new DialogLoader().loadDialogs();

        // Kill counts start at zero on each load, the same as in loading step 9.
        for (int i = 0; i < this.killCounts.length; ++i) {
            this.killCounts[i] = 0;
        }

        this.gameScreen.inputHandler.load();
        this.gameScreen.soundManager.load(true);
        GraphicsUtil.logMessage("******Game Create finish*********");
    }

    /**
     * Routes keys by state. Only states 3, 8, 13, 16 and 17 read keys, so loading, transitions and
     * the closing scroll do not react to input here.
     */
    public void handleInput() {
        switch (this.state) {
        case 3:
            this.handleBattleInput();
            break;
        case 8:
            this.updateShop();
            break;
        case 13:
            this.updateMenuInput();
            break;
        case 16:
            this.onEndingInput();
            break;
        case 17:
            this.updateCharacterUpgrade();
            break;
        default:
            break;
        }
    }

    /**
     * Releases the map, hero, shot manager and quest manager, then nulls the references and
     * images. paint and update would dereference null fields until load() runs again. slotOrder is
     * also nulled; resetBattleState rebuilds it at the start of load().
     */
    public void release() {
        GraphicsUtil.logMessage("******Game Release start*********");
        this.battleMap.release();
        this.battleMap = null;
        this.hero.release();
        this.hero = null;
        this.combat.release();
        this.combat = null;
        this.resourceLoader = null;

        for (int i = 0; i < this.animImageData.length; ++i) {
            this.animImages[i] = null;
        }
        this.animFrames = null;
        this.animImageData = null;
        this.animImages = null;
        this.items.removeAllElements();
        this.items = null;
        this.monsters.removeAllElements();
        this.monsters = null;
        this.itemArray = null;
        this.sprites = null;
        this.questManager.release();
        this.questManager = null;
        this.transitionSprite = null;
        this.imgStatusBar = null;
        this.spriteSheetMenu = null;
        this.imgNumbers = null;
        this.imgNumbers = null;
        this.explosions.removeAllElements();
        this.explosions = null;
        this.imgFont = null;
        this.imgBullet = null;
        this.imgIcon = null;
        this.imgCursor = null;
        this.spriteSheetList = null;
        this.monsterArray = null;
        this.imgDanger = null;
        this.imgPanel = null;
        this.rollSprite = null;
        this.imgCoin = null;
        this.imgBackdrop = null;
        this.stringTable = null;
        this.levelText = null;
        this.slotOrder = null;
        GameUtil.sleep(30);
        GraphicsUtil.logMessage("******Game Release finish*********");
    }

    /**
     * Draws the current state and then the soft keys on top. The overlay states 8, 13, 16 and 17
     * draw the battle underneath first, while states 12 and 19 fill the whole screen themselves.
     */
    public void paint(Graphics g) {
        switch (this.state) {
        case 3:
            this.drawBattle(g);
            break;
        case 8:
            this.drawBattle(g);
            this.drawShop(g);
            break;
        case 12:
            this.drawLoading(g);
            break;
        case 13:
            this.drawBattle(g);
            // dialogBoxWidth and dialogBoxHeight hold the box's width and height, so
            // this centres the box on a 176 x 220 screen. For example, a width of 146 gives
            // dialogBoxWidth 186 and x = (176 - 186) / 2 = -5.
            this.drawDialog(g, (176 - this.dialogBoxWidth) / 2, (220 - this.dialogBoxHeight) / 2, true);
            break;
        case 14:
            // Transition state 14 draws the map, monsters, type-12 shots, explosions and HUD
            // directly, without the depth-sorted pass. Items do not appear, and the hero appears
            // only where drawTransition paints it.
            this.battleMap.paint(g);
            for (int i = 0; i < this.monsters.size(); ++i) {
                if (this.monsterArray == null) {
                    this.monsterArray = new Enemy[this.monsters.size()];
                }

                this.monsterArray[i] = (Enemy) this.monsters.elementAt(i);
                this.monsterArray[i].paint(g);
            }

            for (int i = 0; i < this.combat.shots.size(); ++i) {
                if (((Actor) this.combat.shots.elementAt(i)).type == 12) {
                    ((Actor) this.combat.shots.elementAt(i)).paint(g);
                }
            }

            this.drawExplosions(g);
            this.drawHud(g);
            this.drawTransition(g);
            break;
        case 16:
            this.drawBattle(g);
            this.drawEnding(g);
            break;
        case 17:
            this.drawBattle(g);
            this.drawCharacterUpgrade(g);
            break;
        case 19:
            this.drawGameOver(g);
            break;
        default:
            break;
        }

        this.gameScreen.paintSoftKeys(g);
    }

    /**
     * Advances one frame for the current state. States 8 and 13 call empty hooks, so the pause
     * menu and messages do no per-frame work. State 14 keeps shots, items, monsters and explosions
     * moving during the transition.
     */
    public void update() {
        switch (this.state) {
        case 3:
            this.updateBattle();
            break;
        case 8:
            this.onShopIdle();
            break;
        case 12:
            this.updateLoading();
            break;
        case 13:
            this.onMessageTick();
            break;
        case 14:
            this.combat.updateShots();
            this.updateItems();
            this.updateMonsters();
            this.updateExplosions();
            this.updateTransition();
            break;
        case 17:
            this.updateCredits();
            break;
        case 19:
            this.updateGameOver();
            break;
        default:
            break;
        }
    }

    /**
     * Called first by load(). It zeroes the stage and the static saveSlot, which every instance
     * shares.
     */
    public void resetBattleState() {
        // slotOrder stores the list of owned weapon slots used for weapon cycling. Its 8
        // entries limit how many slots can be listed.
        this.slotOrder = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        this.stage = 0;
        saveSlot = 0;
    }

    /**
     * Returns to battle state 3 with soft keys 6 and 9. Loading step 100, the end of a transition,
     * the close of a mode 2 dialog, the pause-menu and upgrade wipe-outs, and onResume all come
     * back through here.
     */
    public void gotoGame() {
        this.setState((byte) 3);
        this.gameScreen.setSoftKeys(6, 9);
        this.onGameEnter();
        GraphicsUtil.logMessage(" ***GotoGame***");
    }

    private void onGameEnter() {
    }

    /**
     * Draws the battle in layer order: the map, then the depth-sorted sprites, then every shot
     * except type 7 drawn again on top. Next come the explosions other than debris, the HUD, the
     * debris explosions above the HUD and the danger overlay. The transient message comes last,
     * only while no dialog is shown.
     */
    private void drawBattle(Graphics g) {
        try {
            // A failing map paint is printed, and the rest of the frame still draws.
            this.battleMap.paint(g);
        } catch (Exception e) {
            System.out.println("e==" + e);
        }

        this.sortAndDrawSprites(g);

        for (int i = 0; i < this.combat.shots.size(); ++i) {
            if (((Actor) this.combat.shots.elementAt(i)).type != 7) {
                ((Actor) this.combat.shots.elementAt(i)).paint(g);
            }
        }

        this.drawExplosions(g);
        this.drawHud(g);

        for (int i = 0; i < this.explosions.size(); ++i) {
            if (((Monster) this.explosions.elementAt(i)).state == 1) {
                ((Monster) this.explosions.elementAt(i)).paint(g);
            }
        }

        this.drawSequence(g);
        if (dialogMode < 0) {
            this.drawTransientText(g);
        }
    }

    /**
     * Fills sprites as hero, items, monsters and shots, then settles each position i in turn. Any
     * later sprite less than 40 px away horizontally whose originY is not greater is swapped into
     * position i, and sprites[i] is painted at once, so higher sprites are drawn first and lower
     * ones overlap them. Example: hero at (50, 100), monster at (60, 80). Then |50 - 60| = 10 < 40
     * and 100 >= 80, so they swap and the monster is drawn before the hero. Sprites 40 px or more
     * apart keep list order.
     */
    private void sortAndDrawSprites(Graphics g) {
        this.sprites[0] = this.hero;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemArray == null) {
                this.itemArray = new ItemObject[this.items.size()];
            }
            this.itemArray[i] = (ItemObject) this.items.elementAt(i);
            this.sprites[i + 1] = this.itemArray[i];
        }
        for (int i = 0; i < this.monsters.size(); ++i) {
            if (this.monsterArray == null) {
                this.monsterArray = new Enemy[this.monsters.size()];
            }
            this.monsterArray[i] = (Enemy) this.monsters.elementAt(i);
            this.sprites[i + 1 + this.items.size()] = this.monsterArray[i];
        }
        for (int i = 0; i < this.combat.shots.size(); ++i) {
            this.sprites[i + 1 + this.items.size() + this.monsters.size()] =
                    (Actor) this.combat.shots.elementAt(i);
        }

        // One more than the count of items, monsters and shots, to include the hero in slot 0.
        // Entries past this count are left over from earlier frames and are not drawn.
        int maxElements =
                (this.monsters.size() + this.items.size() + this.combat.shots.size()) + 1;
        Widget swap = null;

        // 排序
        for (int i = 0; i < maxElements; ++i) {
            for (int j = i + 1; j < maxElements; ++j) {
                if (this.sprites[i] != null && this.sprites[j] != null
                        && Math.abs(this.sprites[i].originX - this.sprites[j].originX) < 40
                        && this.sprites[i].originY >= this.sprites[j].originY) {
                    swap = this.sprites[j];
                    this.sprites[j] = null;
                    this.sprites[j] = this.sprites[i];
                    this.sprites[i] = null;
                    this.sprites[i] = swap;
                }
            }
            if (this.sprites[i] != null) {
                if (this.state == 14) {
                    if (!this.sprites[i].equals(this.hero)) {
                        this.sprites[i].paint(g);
                    }
                } else {
                    this.sprites[i].paint(g);
                }
            }
        }
    }

    /**
     * Reads battle keys. pressedKeys and releasedKeys are each matched with == in two switches
     * that run one after the other. A mask holding two codes at once therefore matches no case,
     * and a press and a release can both act in the same frame.
     */
    private void handleBattleInput() {
        if (menuOpen) {
            // 16416 is 32 | 16384, the two codes that fire in battle. Pressing either closes the
            // open dialog, which also clears menuOpen.
            if ((this.gameScreen.pressedKeys & 16416) != 0) {
                this.clearDialog();
            }
            // Releasing those codes stops movement and the hero's looping animation.
            if ((this.gameScreen.releasedKeys & 16416) != 0) {
                this.hero.setMoveCommand(0);
                this.hero.sprite.setLooping(false);
            }
        } else {
            // Input is ignored until the hero is ready, while the scene is locked, while hero.state
            // is 2, and while the hero is locked.
            if (!this.hero.alive || this.sceneLocked || this.hero.state == 2) {
                return;
            }
            if (this.hero.autoMoving) {
                return;
            }

            switch (this.gameScreen.pressedKeys) {
            case 1:
                // Code 1 opens the upgrade screen.
                this.gotoCharacterUpgrade();
                break;
            case 2:
                // Code 2 toggles hero.state between 0 and 1, but only while no move command is
                // active. Going from 0 to 1 calls startAction(), and going from 1 to 0 calls
                // stopMove().
                if (this.hero.state == 0) {
                    if (this.hero.moveCommand == 0) {
                        this.hero.state = 1;
                        this.hero.startAction();
                    }
                    break;
                }
                if (this.hero.moveCommand == 0) {
                    this.hero.state = 0;
                    this.hero.stopMove();
                }
                break;
            case 4:
            case 1024:
                // In lock-on mode (weaponType 3) the direction codes cycle targets instead of
                // moving. The 4 and 16 groups pass 0 as findNextTarget's last argument, and the 64
                // and 256 groups pass 1.
                if (this.hero.weaponType == 3) {
                    this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX,
                            this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 0);
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(3);
                    this.hero.setAction(3);
                    // fireAnimation is the firing mover state for the last direction and
                    // idleAnimation is the matching idle state. Firing applies the first and
                    // releasing fire applies the second. The pairs are 4→(9,1), 16→(10,2),
                    // 64→(11,3) and 256→(8,0), so the firing state is always the idle state plus
                    // 8.
                    this.fireAnimation = 9;
                    this.idleAnimation = 1;
                    this.hero.sprite.setAnimation((short) 5);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                // When hero.state is not 0, stances 7–10 are used in place of 1–4, and
                // fireAnimation and idleAnimation keep their previous values.
                this.hero.setMoveCommand(9);
                this.hero.setAction(3);
                this.hero.sprite.setAnimation((short) 5);
                this.hero.sprite.setLooping(true);
                break;
            // Toggles lock-on slot 3. Entering it sets the lock to -1, so missiles cannot launch
            // until a direction code or the release of 65536 picks a target.
            case 8:
                // 锁定
                if (this.hero.weaponSlots[3] != -1) {
                    if (this.hero.weaponType == 3) {
                        if (this.combat.ready) {
                            // slotOrder holds the owned-slot list built by the 65536 cycle
                            // key, so leaving slot 3 returns to the slot last picked there.
                            // Leaving is only allowed while combat.ready is set.
                            this.hero.weaponType = this.slotOrder[this.slotCursor];
                        }
                        break;
                    }
                    this.targetIndex = -1;
                    this.hero.weaponType = 3;
                }
                break;
            case 16:
            case 4096:
                if (this.hero.weaponType == 3) {
                    this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX,
                            this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 0);
                    break;
                }
                if (this.hero.state == 0) {
                    // Same pattern as the 4 group: move command 1, or 7 outside state 0, action 1,
                    // sprite animation 6 and the fire pair 10 and 2.
                    this.hero.setMoveCommand(1);
                    this.hero.setAction(1);
                    this.fireAnimation = 10;
                    this.idleAnimation = 2;
                    this.hero.sprite.setAnimation((short) 6);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(7);
                this.hero.setAction(1);
                this.hero.sprite.setAnimation((short) 6);
                this.hero.sprite.setLooping(true);
                break;
            // Firing checks come in order. An empty slot shows weapon message 1 and negative ammo
            // shows message 4. Lock-on mode is then handled before the normal weapons.
            case 32:
            case 16384:
                // 攻击
                if (this.hero.weaponSlots[this.hero.weaponType] == -1) {
                    this.showTransientText(this.stringTable.weaponMessages[1]);
                    break;
                }
                if (this.hero.weapons[this.hero.weaponSlots[this.hero.weaponType]].ammo < 0) {
                    this.showTransientText(this.stringTable.weaponMessages[4]);
                    break;
                }
                if (this.hero.weaponType == 3) {
                    // 锁定攻击
                    if (this.hero.state == 0) {
                        if (this.hero.weapons[this.hero.weaponType].ammo <= 0) {
                            this.showTransientText(this.stringTable.weaponMessages[3]);
                            break;
                        }
                        // combat.ready is consumed here, so each ready cycle of the combat manager
                        // launches at most one missile. The shot uses the locked monster's
                        // coordinates and costs one ammo.
                        if (this.targetIndex != -1 && this.combat.ready) {
                            this.combat.ready = false;
                            if (this.targetIndex != -1) {
                                this.combat.addShot(
                                        this.gameScreen.gameData.monsterArray[this.targetIndex].getX(), 0,
                                        13, this.hero.weapons[this.hero.weaponType].damage, 2,
                                        this.gameScreen.gameData.monsterArray[this.targetIndex].getX(),
                                        this.gameScreen.gameData.monsterArray[this.targetIndex].getY(), 0, 0);
                                this.hero.weapons[this.hero.weaponType].ammo--;
                            }
                        }
                    }
                    break;
                }
                if (this.hero.state == 0) {
                    // For weapons other than 2 the whole test reduces to ammo <= 0; for weapon 2
                    // it is ammo < 0, so weapon 2 still fires at 0 ammo. Weapon 0 at 0 ammo shows
                    // message 3. An empty weapon 1 calls buyItem(4) instead, the same item the
                    // pause menu's third purchase row buys.
                    if ((this.hero.weaponType != 2 && this.hero.weapons[this.hero.weaponType].ammo <= 0
                            || this.hero.weaponType == 2 && this.hero.weapons[this.hero.weaponType].ammo < 0)
                            && this.hero.weapons[this.hero.weaponType].ammo <= 0) {
                        if (this.hero.weaponType == 1) {
                            M_Midlet.instance.buyItem(4);
                            break;
                        }
                        this.showTransientText(this.stringTable.weaponMessages[3]);
                        break;
                    }
                    // Weapon 2 fires without changing the sprite animation. The other weapons
                    // switch to the firing pose chosen by the last direction.
                    if (this.hero.weaponType == 2) {
                        this.hero.setMoveCommand(5);
                        break;
                    }
                    this.hero.setMoveCommand(5);
                    this.hero.sprite.setAnimation(this.fireAnimation);
                    this.hero.sprite.setLooping(true);
                }
                break;
            case 64:
            case 8192:
                if (this.hero.weaponType == 3) {
                    this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX,
                            this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 1);
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(2);
                    this.hero.setAction(2);
                    this.fireAnimation = 11;
                    this.idleAnimation = 3;
                    this.hero.sprite.setAnimation((short) 7);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(8);
                this.hero.setAction(2);
                this.hero.sprite.setAnimation((short) 7);
                this.hero.sprite.setLooping(true);
                break;
            case 128:
                // Pressing code 128 drops a bomb outside lock-on mode. Its release, handled below,
                // triggers a mine at the hero's tileRow2 and tileCol2 in any mode.
                if (this.hero.weaponType != 3) {
                    this.hero.dropBomb();
                }
                break;
            case 256:
            case 2048:
                if (this.hero.weaponType == 3) {
                    this.targetIndex = this.hero.weapons[this.hero.weaponType].findNextTarget(this.hero.pixelX,
                            this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range, this.targetIndex, 1);
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(4);
                    this.hero.setAction(4);
                    this.fireAnimation = 8;
                    this.idleAnimation = 0;
                    this.hero.sprite.setAnimation((short) 4);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(10);
                this.hero.setAction(4);
                this.hero.sprite.setAnimation((short) 4);
                this.hero.sprite.setLooping(true);
                break;
            case 512:
                // Code 512 toggles slot 2 when the hero owns it. Leaving returns to the slot last
                // picked by the 65536 cycle, and entering clears the lock only while combat.ready
                // is set.
                if (this.hero.weaponSlots[2] != -1) {
                    if (this.hero.weaponType == 2) {
                        this.hero.weaponType = this.slotOrder[this.slotCursor];
                        break;
                    }
                    this.hero.weaponType = 2;
                    if (this.combat.ready) {
                        this.targetIndex = -1;
                    }
                }
                break;
            case 32768:
                // Code 32768 opens the pause menu, as onPause also does during battle.
                this.openShop();
                break;
            case 65536: {
                // 在已有武器间轮换
                int ownedCount = 0;
                // The loop only checks the first hero.weaponSlots.length - 2 slots. It writes the owned
                // slot numbers into slotOrder[0..ownedCount-1], so that count must not exceed
                // the buffer's 8 entries.
                for (int slot = 0; slot < this.hero.weaponSlots.length - 2; ++slot) {
                    if (this.hero.weaponSlots[slot] != -1) {
                        this.slotOrder[ownedCount] = (byte) slot;
                        ownedCount++;
                    }
                }
                // For example, with slots 0 and 2 owned the buffer is [0, 2]. One press moves
                // slotCursor from 0 to 1 and selects slot 2, and the next press wraps back to
                // slot 0. A stale index at or past the last entry also wraps to 0.
                if (ownedCount > 1) {
                    if (this.slotCursor < ownedCount - 1) {
                        this.slotCursor++;
                        this.hero.weaponType = this.slotOrder[this.slotCursor];
                    } else {
                        this.slotCursor = 0;
                        this.hero.weaponType = this.slotOrder[this.slotCursor];
                    }
                } else if (ownedCount > 0) {
                    this.showTransientText(this.stringTable.weaponMessages[3]);
                } else {
                    this.showTransientText(this.stringTable.weaponMessages[2]);
                }

                // Unless the cycle landed on slot 3, the lock is cleared, but only while
                // combat.ready is set.
                if (this.hero.weaponType != 3 && this.combat.ready) {
                    this.targetIndex = -1;
                }
                break;
            }
            default:
                break;
            }

            // Releasing a direction code outside lock-on mode stops movement. In hero.state 0 it
            // also sets the idle pose 1, 2, 3 or 0, matching the idle half of that direction's
            // fire pair.
            switch (this.gameScreen.releasedKeys) {
            case 4:
            case 1024:
                if (this.hero.weaponType == 3) {
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(0);
                    this.hero.setAction(0);
                    this.hero.sprite.setAnimation((short) 1);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(0);
                this.hero.setAction(0);
                break;
            case 16:
            case 4096:
                if (this.hero.weaponType == 3) {
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(0);
                    this.hero.setAction(0);
                    this.hero.sprite.setAnimation((short) 2);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(0);
                this.hero.setAction(0);
                break;
            case 32:
            case 16384:
                // Releasing a fire code restores the idle pose saved by the last direction, so the
                // hero stops firing in the same facing.
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(0);
                    this.hero.sprite.setAnimation(this.idleAnimation);
                    this.hero.sprite.setLooping(true);
                }
                break;
            case 64:
            case 8192:
                if (this.hero.weaponType == 3) {
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(0);
                    this.hero.setAction(0);
                    this.hero.sprite.setAnimation((short) 3);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(0);
                this.hero.setAction(0);
                break;
            case 128:
                this.combat.triggerMine(this.hero.tileRow2, this.hero.tileCol2);
                break;
            case 256:
            case 2048:
                if (this.hero.weaponType == 3) {
                    break;
                }
                if (this.hero.state == 0) {
                    this.hero.setMoveCommand(0);
                    this.hero.setAction(0);
                    this.hero.sprite.setAnimation((short) 0);
                    this.hero.sprite.setLooping(true);
                    break;
                }
                this.hero.setMoveCommand(0);
                this.hero.setAction(0);
                break;
            case 65536:
                // If the 65536 cycle left weapon 3 selected, its release locks onto the nearest
                // target in range and stops the hero in its idle pose.
                if (this.hero.weaponType == 3) {
                    this.targetIndex = this.hero.weapons[this.hero.weaponType].findNearestTarget(this.hero.pixelX,
                            this.hero.pixelY, this.hero.weapons[this.hero.weaponType].range);
                    this.hero.setMoveCommand(0);
                    this.hero.sprite.setAnimation(this.idleAnimation);
                    this.hero.sprite.setLooping(true);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs one battle tick. shotIndex counts up and wraps from 10000 back to 1. While the quest
     * manager reached through gameData is active and the hero is alive, only the quest advances,
     * so shots, items, monsters and explosions stay frozen.
     */
    private void updateBattle() {
        ++this.combat.shotIndex;
        if (this.combat.shotIndex == 10000) {
            this.combat.shotIndex = 1;
        }

        if (this.gameScreen.gameData.questManager.active && this.hero.alive) {
            this.questManager.advanceQuest(this.questManager.questId);
        } else {
            this.combat.updateShots();
            // The hero takes slot 0 before the item and monster passes fill the slots after it.
            this.sprites[0] = this.hero;
            if (this.hero.alive) {
                if (this.hero.weaponType == 3 && this.targetIndex != -1) {
                    // 镜头跟随锁定的怪物
                    Enemy target = (Enemy) this.monsters.elementAt(this.targetIndex);
                    this.gameScreen.gameData.mapView.nudgeScroll(target.tileX, target.tileY, target.getX(),
                            target.getY());
                } else if (!this.dangerActive) {
                    this.battleMap.updateScroll(this.hero.currentAction, this.hero.pixelX, this.hero.pixelY,
                            this.hero.tileOffsetX, this.hero.tileOffsetY);
                }

                this.hero.updatePosition();
                this.hero.updateMovement();
                this.hero.update();
            }

            // Items, monsters, explosions and the danger sequence keep updating after the hero
            // dies; only the camera and the hero's own updates stop.
            this.updateItems();
            this.updateMonsters();
            this.updateExplosions();
            this.updateSequence();
        }
    }

    /**
     * Enters message state 13 with soft keys 10 and 8. paint then draws whatever dialogMode and
     * dialogLines hold, centred using dialogBoxWidth and dialogBoxHeight.
     */
    public void gotoMessage() {
        this.setState((byte) 13);
        this.gameScreen.setSoftKeys(10, 8);
        GraphicsUtil.logMessage("*******GotoMessage********");
    }

    private void onMessageTick() {
    }

    /**
     * Maps keys to scrollDialog. Codes 32, 16384 and 32768 page on, or close at the end; 1024
     * moves up a line, 2048 moves down a line and 65536 closes. Closing a mode 2 dialog starts its
     * closing wipe on the next paint, which then returns to battle.
     */
    private void updateMenuInput() {
        switch (this.gameScreen.pressedKeys) {
        case 32:
        case 16384:
        case 32768:
            this.scrollDialog(0);
            break;
        case 1024:
            this.scrollDialog(-1);
            break;
        case 2048:
            this.scrollDialog(1);
            break;
        case 65536:
            this.scrollDialog(2);
            break;
        default:
            break;
        }

        switch (this.gameScreen.releasedKeys) {
        default:
            return;
        }
    }

    /**
     * Draws the dialog at (x, y) according to dialogMode. Mode 0 has no frame, and compact only
     * moves its down arrow from y + 110 to y + 100. The arrow image is loaded once from
     * /sanjiao.png. Its left half marks more text above, its right half marks more text below, and
     * both shift by 1 px every 8 frames.
     */
    public void drawDialog(Graphics g, int x, int y, boolean compact) {
        switch (this.dialogMode) {
        case 0:
            if (arrowImage == null) {
                try {
                    arrowImage = Image.createImage("/sanjiao.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (compact) {
                if (this.canScrollUp()) {
                    GraphicsUtil.drawImageClipped(g, x, y - 10
                            - (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                            arrowImage.getHeight(), 0, 0, arrowImage);
                }
                if (this.canScrollDown()) {
                    GraphicsUtil.drawImageClipped(g, x, y + 100
                            + (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                            arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage);
                }
            } else {
                if (this.canScrollUp()) {
                    GraphicsUtil.drawImageClipped(g, x, y - 10
                            - (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                            arrowImage.getHeight(), 0, 0, arrowImage);
                }
                if (this.canScrollDown()) {
                    GraphicsUtil.drawImageClipped(g, x, y + 110
                            + (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                            arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage);
                }
            }
            this.drawDialogText(g, x, y);
            break;
        case 1:
            this.drawDialogFrame(g, x, y);
            this.drawDialogText(g, x + 20, y + 0);
            break;
        // Mode 2 grows the wipe while dialogOpen is true and draws the box only once the wipe is
        // fully open. After clearDialog it shrinks the wipe; when closed, it sets dialogMode to -1
        // and returns to battle.
        case 2:
            if (this.dialogOpen) {
                if (this.drawWipe(g, x, y, this.dialogBoxWidth, this.dialogBoxHeight, true)) {
                    this.drawDialogFrame(g, x, y);
                    this.drawDialogText(g, x + 20, y + 0);
                }
                break;
            }
            if (this.drawWipe(g, x, y, this.dialogBoxWidth, this.dialogBoxHeight, false)) {
                this.dialogMode = -1;
                this.gotoGame();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows text at the top centre for 30 painted frames. A new call replaces the text and
     * restarts the count.
     */
    public void showTransientText(String text) {
        this.messageTimer = 30;
        this.transientText = text;
    }

    /**
     * Counts down only while drawn, and drawBattle draws it only while dialogMode is below 0, so
     * the message waits while a dialog is open. Anchor 17 is Graphics.HCENTER | Graphics.TOP,
     * which centres the text on x = 88.
     */
    public void drawTransientText(Graphics g) {
        if (this.messageTimer > 0) {
            if (this.transientText != null) {
                g.setColor(16777215);
                g.setFont(GameUtil.font);
                g.drawString(this.transientText, 88, 15, 17);
            }
            --this.messageTimer;
            if (this.messageTimer == 0) {
                this.messageTimer = 0;
                this.transientText = null;
            }
        }
    }

    /**
     * Sets up a dialog with length px of text width and row visible lines in the given mode. The
     * text is wrapped 10 px narrower and appended to dialogLines; null text keeps the current
     * lines. For example, advanceTextSequence passes 146, 4 and 2, so lines wrap at 136 px and the
     * box is 186 wide.
     */
    public void showDialog(String text, int length, int row, int mode) {
        this.dialogScroll = 0;
        this.dialogWidth = length;
        this.dialogLineHeight = row;
        if (text != null) {
            this.wrapText(text, length - 10);
        }

        this.dialogMode = mode;
        this.fontLineHeight = GameUtil.getFontHeight();
        this.layoutDialog();
        GraphicsUtil.logMessage("*******setDialogMessage*******");
    }

    /**
     * Sizes the box for the framed modes. The width is the text width plus 40, and the height is
     * (rows + 2) × (font height + 1), which leaves one spare line above and below the text. With 4
     * rows and a 12 px font that is 6 × 13 = 78. Mode 2 also restarts the wipe from 0, while mode
     * 0 leaves the box size and wipe as they were.
     */
    private void layoutDialog() {
        switch (this.dialogMode) {
        case 0:
            this.dialogArrowFlag = false;
            break;
        case 1:
            this.dialogArrowFlag = true;
            this.dialogOpen = true;
            this.dialogBoxWidth = this.dialogWidth + 40;
            this.dialogBoxHeight = this.dialogLineHeight * (this.fontLineHeight + 1) + 0 + 2
                    * (this.fontLineHeight + 1);
            break;
        case 2:
            this.dialogArrowFlag = true;
            this.dialogOpen = true;
            this.dialogBoxWidth = this.dialogWidth + 40;
            this.dialogBoxHeight = this.dialogLineHeight * (this.fontLineHeight + 1) + 0 + 2
                    * (this.fontLineHeight + 1);
            this.wipeOffset = 0;
            break;
        default:
            break;
        }
    }

    /**
     * When dialogArrowFlag is set (modes 1 and 2), the box gets a frame tiled from 16 × 16 cells
     * of spriteSheetMenu. The arrows are drawn in both cases.
     */
    private void drawDialogFrame(Graphics g, int leftOx, int leftOy) {
        if (this.dialogArrowFlag) {
            GraphicsUtil.drawTileFrame(g, this.spriteSheetMenu, this.dialogBoxWidth, this.dialogBoxHeight, 16, 16, leftOx, leftOy);
            this.drawDialogArrows(g, leftOx, leftOy);
        } else {
            this.drawDialogArrows(g, leftOx, leftOy);
        }
    }

    /**
     * Scroll arrows for framed dialogs. In the pause menu (state 8) they sit at fixed offsets: x +
     * 53, with y - 10 for up and y + 50 for down. Elsewhere they are centred on the box, 10 px
     * below its top and 20 px above its bottom.
     */
    private void drawDialogArrows(Graphics g, int leftOx, int leftOy) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/sanjiao.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        switch (this.state) {
        case 8:
            if (this.canScrollUp()) {
                GraphicsUtil.drawImageClipped(g, leftOx + 88 - 35, leftOy - 10
                        - (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                        arrowImage.getHeight(), 0, 0, arrowImage);
            }
            if (this.canScrollDown()) {
                GraphicsUtil.drawImageClipped(g, leftOx + 88 - 35, leftOy + 150 - 100
                        + (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                        arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage);
            }
            break;
        default:
            if (this.canScrollUp()) {
                GraphicsUtil.drawImageClipped(g, leftOx + this.dialogBoxWidth / 2, leftOy + 10
                        - (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                        arrowImage.getHeight(), 0, 0, arrowImage);
            }
            if (this.canScrollDown()) {
                GraphicsUtil.drawImageClipped(g, leftOx + this.dialogBoxWidth / 2, leftOy + this.dialogBoxHeight - 20
                        + (this.gameScreen.frameCounter / 8 % 2 == 0 ? 0 : 1), arrowImage.getWidth() / 2,
                        arrowImage.getHeight(), arrowImage.getWidth() / 2, 0, arrowImage);
            }
            break;
        }
    }

    private void drawDialogText(Graphics g, int leftOx, int leftOy) {
        g.setFont(GameUtil.font);
        g.setColor(255, 255, 255);
        for (int lineIndex = this.dialogScroll; lineIndex < (this.dialogLines.size()
                - this.dialogScroll < this.dialogLineHeight ? this.dialogLines.size()
                        : this.dialogLineHeight + this.dialogScroll); ++lineIndex) {
            if (this.dialogArrowFlag) {
                g.drawString((String) this.dialogLines.elementAt(lineIndex), leftOx,
                        leftOy + (this.fontLineHeight + 1) * (lineIndex - this.dialogScroll)
                                + (this.fontLineHeight + 1),
                        0);
            } else {
                g.drawString((String) this.dialogLines.elementAt(lineIndex), leftOx,
                        leftOy + (this.fontLineHeight + 1) * (lineIndex - this.dialogScroll), 0);
            }
        }
    }

    // 按 "/n" 与宽度拆分文本
    private void wrapText(String text, int width) {
        // Grows a prefix one character at a time. A prefix ending in the two characters '/' and
        // 'n' (not a newline) is emitted without them. A prefix wider than width is emitted minus
        // its last character, which starts the next line. Setting i to 0 makes the loop's ++i
        // restart at 1. For example, "AB/nCD" emits "AB" at i = 4 and then "CD" after the loop.
        for (int i = 1; i <= text.length(); ++i) {
            if (i > 1 && text.substring(i - 2, i).equals("/n")) {
                String line = text.substring(0, i - 2);
                this.dialogLines.addElement(line);
                text = text.substring(i);
                i = 0;
            }

            if (i != 0 && GameUtil.font.stringWidth(text.substring(0, i)) > width) {
                String line = text.substring(0, i - 1);
                this.dialogLines.addElement(line);
                text = text.substring(i - 1);
                i = 0;
            }
        }

        if (text.length() > 0) {
            this.dialogLines.addElement(text);
        }
    }

    private boolean canScrollUp() {
        return this.dialogScroll > 0;
    }

    /**
     * True while lines remain below the visible window.
     */
    private boolean canScrollDown() {
        return this.dialogLines.size() - this.dialogScroll > this.dialogLineHeight;
    }

    public void scrollDialog(int direction) {
        switch (direction) {
        case -1:
            if (this.canScrollUp()) {
                --this.dialogScroll;
                if (this.dialogScroll < 0) {
                    this.dialogScroll = 0;
                }
            }
            break;
        case 0:
            if (this.canScrollDown()) {
                this.dialogScroll += this.dialogLineHeight;
                break;
            }
            this.clearDialog();
            break;
        case 1:
            if (this.canScrollDown()) {
                ++this.dialogScroll;
            }
            break;
        case 2:
            this.clearDialog();
            break;
        default:
            break;
        }
    }

    /**
     * Empties the lines and clears both dialogOpen and menuOpen. dialogMode is left as it is, so a
     * mode 2 dialog then runs its closing wipe.
     */
    public void clearDialog() {
        this.dialogLines.removeAllElements();
        this.dialogOpen = false;
        this.menuOpen = false;
    }

    /**
     * Starts showing the lines of levelText[page] as mode 2 dialogs.
     */
    public void startTextSequence(int page) {
        this.textPending = true;
        this.textPage = page;
        this.textLine = 0;
        this.advanceTextSequence();
    }

    public void advanceTextSequence() {
        if (this.textLine < this.levelText[this.textPage].length) {
            this.showDialog(this.levelText[this.textPage][this.textLine], 146, 4, 2);
        }
        if (this.textLine == 1) {
            this.textPending = false;
        } else {
            ++this.textLine;
        }
    }

    /**
     * Draws the current transition phase. Each phase paints two black bars: the top bar spans y
     * fadeValue - 110 to fadeValue, and the bottom bar starts at 220 - fadeValue. At 55, only the
     * strip from 55 to 165 stays open. Phase 2 adds the falling transitionSprite, phases 3 and 4
     * add the hero, and phase 3 scrolls the wrapped lines up through the strip at y 82 to 137.
     */
    private void drawTransition(Graphics g) {
        switch (this.transitionState) {
        case 0:
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, -110 + fadeValue, 176, 110);
            g.fillRect(0, 220 - fadeValue, 176, 110);
            break;
        case 1:
            g.setColor(0);
            g.fillRect(0, -110 + fadeValue, 176, 110);
            g.fillRect(0, 220 - fadeValue, 176, 110);
            break;
        case 2:
            this.transitionSprite.update();
            this.transitionSprite.draw(g, this.transitionSprite.getX(), this.transitionSprite.getY());
            g.setColor(0);
            g.fillRect(0, -110 + fadeValue, 176, 110);
            g.fillRect(0, 220 - fadeValue, 176, 110);
            break;
        case 3:
            this.hero.paint(g);
            g.setColor(0);
            g.fillRect(0, -110 + fadeValue, 176, 110);
            g.fillRect(0, 220 - fadeValue, 176, 110);
            g.setColor(16777215);
            g.setFont(GameUtil.font);
            g.setClip(0, 82, 176, 55);
            for (int i = 0; i < endingLines.length; ++i) {
                g.drawString(endingLines[i], 88 - GameUtil.font.stringWidth(endingLines[i]) / 2,
                        137 - fadeTextOffset + i * GameUtil.font.getHeight(), 0);
            }
            break;
        case 4:
            this.hero.paint(g);
            g.setColor(0);
            g.fillRect(0, -110 + fadeValue, 176, 110);
            g.fillRect(0, 220 - fadeValue, 176, 110);
            break;
        default:
            break;
        }
    }

    /**
     * Phase 0 closes the bars to 55 px on stage 10, drops a bomb and moves on; any other stage
     * returns to battle at once. Phase 1 runs the shots until a type-12 shot's health is 1 or
     * less, then places transitionSprite at y 0 over the column that findColOf(25) returns. Phase
     * 2 moves the sprite down 1 px per update past that row's centre. Phase 3 scrolls the text,
     * and phase 4 opens the bars before unlocking the scene and returning to battle.
     */
    private void updateTransition() {
        switch (this.transitionState) {
        case 0:
            if (this.stage == 10) {
                if (fadeValue < 55) {
                    ++fadeValue;
                    break;
                }
                this.transitionState = 1;
                this.hero.dropBomb();
                break;
            }
            this.sceneLocked = false;
            this.transitionSprite = null;
            this.gotoGame();
            break;
        case 1:
            for (int i = 0; i < this.combat.shots.size(); ++i) {
                ((Actor) this.combat.shots.elementAt(i)).update(this.combat);
                if (((Actor) this.combat.shots.elementAt(i)).type == 12
                        && ((Actor) this.combat.shots.elementAt(i)).health <= 1) {
                    this.transitionSprite = new AnimPlayer(this.gameScreen.gameData.animData,
                            this.gameScreen.gameData.animImageData, this.gameScreen.gameData.animFrames);
                    this.transitionSprite.setPosition(
                            this.gameScreen.gameData.mapView.centerX(this.gameScreen.gameData.mapView.findColOf(25)),
                            0);
                    this.transitionSprite.setLooping(true);
                    this.transitionState = 2;
                }
            }
            break;
        case 2:
            if (this.transitionSprite.getY() <= this.gameScreen.gameData.mapView
                    .centerY(this.gameScreen.gameData.mapView.findRowOf(25))) {
                this.transitionSprite.move(0, 1);
                break;
            }
            this.transitionState = 3;
            endingLines = GameUtil.wrapText(this.stringTable.gameOverText, 96, GameUtil.font);
            break;
        case 3:
            // The text has left the strip once the offset passes the total line height plus the 55
            // px strip. With 3 lines of 12 px that is 91 px, about 182 frames at one pixel every
            // second frame.
            if (fadeTextOffset < endingLines.length * GameUtil.font.getHeight() + 55) {
                if (this.gameScreen.frameCounter % 2 == 0) {
                    ++fadeTextOffset;
                }
                break;
            }
            this.transitionState = 4;
            break;
        case 4:
            if (fadeValue > 0) {
                --fadeValue;
                break;
            }
            this.sceneLocked = false;
            this.transitionSprite = null;
            this.gotoGame();
            break;
        default:
            break;
        }
    }

    /**
     * Enters loading state 12 with soft keys -1 and -1, restarts the step counter and stops the
     * hero. It also picks a random tip, wrapped at 166 px for drawLoading. stage and loadTarget
     * must already be set, since steps 5 and 17 read them.
     */
    public void gotoGameLoad() {
        GraphicsUtil.logMessage("*******GotoGameLoad********");
        this.setState((byte) 12);
        this.gameScreen.setSoftKeys(-1, -1);
        this.resetLoadProgress();
        this.hero.setMoveCommand(0);
        this.hero.sprite.setAnimation((short) 0);
        this.loadingText = GameUtil.wrapText(
                stringTable.tips[GameUtil.randomInt(0, stringTable.tips.length - 1)], 166,
                GameUtil.font);
        GraphicsUtil.logMessage("*******GAME_LOADING********");
    }

    private void resetLoadProgress() {
        this.loadProgress = 0;
    }

    /**
     * Fills the screen black and draws the centred tip lines from y 36, followed by a rounded
     * progress bar. The fill width is loadProgress × 1000 / 100 × 140 / 1000, which is 1.4 px per
     * step rounded down. A value of 50 gives 500 × 140 / 1000 = 70 px, half the 140 px track, and
     * 100 fills it.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.setFont(GameUtil.font);
        for (int i = 0; i < this.loadingText.length; ++i) {
            g.drawString(this.loadingText[i],
                    88 - GameUtil.font.stringWidth(this.loadingText[i]) / 2,
                    36 + i * (GameUtil.font.getHeight() - 2), 0);
        }

        g.setColor(691340);
        g.fillRoundRect(17, 209, 142, 8, 6, 6);
        g.setColor(65535);
        g.fillRoundRect(18, 210, 140, 6, 6, 6);
        g.setColor(344385);
        g.fillRoundRect(16, 208, 144, 10, 6, 6);
        g.setColor(15728639);
        g.fillRoundRect(18, 210, this.loadProgress * 1000 / 100 * 140 / 1000, 6, 6, 6);
    }

    // 分帧加载，每帧执行一步
    private void updateLoading() {
        // Steps without a case do nothing, so the 101 steps from 0 to 100 take 101 updates and
        // pace the bar. A failing step is printed with its number and the counter still advances,
        // so one failure does not stop the sequence. Step 99 saves through inputHandler only when
        // stage is not 0.
        try {
            switch (this.loadProgress) {
            case 0:
                this.monsters.removeAllElements();
                break;
            case 1:
                this.items.removeAllElements();
                break;
            case 2:
                this.itemArray = null;
                break;
            case 3:
                this.monsterArray = null;
                break;
            case 5:
                // Loads the map for the current stage number.
                this.battleMap.changeScene(this.stage);
                break;
            case 6:
                this.battleMap.resetScroll();
                break;
            case 7:
                this.combat.shots.removeAllElements();
                break;
            case 8:
                this.explosions.removeAllElements();
                break;
            case 9:
                for (int i = 0; i < this.killCounts.length; ++i) {
                    this.killCounts[i] = 0;
                }
                break;
            case 15:
                this.battleMap.initDraw();
                break;
            case 16:
                // The hero is reset before step 17 places it at the centre of the map cell chosen
                // by loadTarget.
                this.hero.reset();
                break;
            case 17:
                this.gameScreen.gameData.player.moveToTile(this.gameScreen.gameData.mapView.findRowOf(loadTarget),
                        this.gameScreen.gameData.mapView.findColOf(loadTarget));
                this.hero.updatePosition();
                break;
            case 18:
                // This reapplies the hero's move state after the reset: 0 calls stopMove(), and
                // any other value becomes 1 and calls startAction().
                if (this.hero.state == 0) {
                    this.hero.state = 0;
                    this.hero.stopMove();
                    break;
                }
                this.hero.state = 1;
                this.hero.startAction();
                break;
            case 99:
                if (this.stage != 0) {
                    this.gameScreen.inputHandler.save();
                }
                break;
            case 100:
                this.gotoGame();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            System.out.println("updataGameLoad ERROR loadtime=" + this.loadProgress);
        }

        ++this.loadProgress;
    }

    /**
     * Draws the lock-on aim when the current weapon's type is 3, except while hero.state is 2. It
     * then draws the HUD strip: gold with its label, the health and energy bars, the bomb count at
     * the top right, and the current weapon's icon and ammo. A failing aim paint is printed, and
     * the HUD still draws.
     */
    public void drawHud(Graphics g) {
        if (this.hero.weapons[this.hero.weaponType].type == 3) {
            try {
                if (this.hero.state != 2) {
                    this.hero.weapons[this.hero.weaponType].paintAim(g, this.hero.weapons[this.hero.weaponType].range,
                            this.gameScreen.gameData.targetIndex, this.hero.pixelX, this.hero.pixelY);
                }
            } catch (Exception e) {
                System.out.println("error in draw---" + e);
            }
        }

        // 状态栏
        g.setColor(0);
        // Clears the strip to black from y 188 down. The 10 px end pieces come from imgStatusBar
        // at source (0, 8) and (38, 8).
        g.fillRect(0, 220 - hudBarHeight, 176, 220);
        GraphicsUtil.drawImageClipped(g, 0, 220 - hudBarHeight, 10, hudBarHeight, 0, 8, this.imgStatusBar);
        GraphicsUtil.drawImageClipped(g, 166, 220 - hudBarHeight, 10, hudBarHeight, 38, 8, this.imgStatusBar);

        g.setColor(16769041);
        g.setFont(GameUtil.font);
        g.drawString("奖章：", 101, 220 - hudBarHeight, 20);
        // Gold digits go at x 137, 6 px below the top of the strip.
        GraphicsUtil.drawNumberImages(g, this.hero.gold, 3, 137, 220 - hudBarHeight + 6, 7, 7, this.imgNumbers);
        int barWidth = 115;
        for (int line = 0; line < 7; ++line) {
            if (line < 4) {
                g.setColor(255 - line * 25, 13, 13);
            } else {
                g.setColor(105 + (line - 4) * 25, 13, 13);
            }
            g.drawLine(21, 206 + line, 21 + this.hero.health * barWidth / this.hero.limits[2], 206 + line); // 血
        }

        // Energy bar: 6 lines at y 213 to 218, in cyan darkening by 20 per line. Its width is
        // reload × 115 / limits[3].
        for (int line = 0; line < 6; ++line) {
            g.setColor(0, 255 - line * 20, 255 - line * 20);
            g.drawLine(21, 213 + line, 21 + this.hero.reload * barWidth / this.hero.limits[3], 213 + line); // 能量
        }

        // While hero.invulnerable is set, the bomb count shows only on frames where invulnerableTimer is a
        // multiple of 5, so it blinks.
        if (this.hero.invulnerable) {
            if (this.hero.invulnerableTimer % 5 == 0) {
                GraphicsUtil.drawNumberImages(g, this.hero.bombCount, 2, 151, 4, 7, 7, this.imgNumbers);
            }
        } else {
            GraphicsUtil.drawNumberImages(g, this.hero.bombCount, 2, 151, 4, 7, 7, this.imgNumbers);
        }

        // 武器条
        if (this.hero.weaponSlots[this.hero.weaponType] == -1) {
            // Nothing of the weapon strip is drawn while the current slot is empty.
            return;
        }
        // Icons go at x 35, the coin at 65 and the ammo digits at 75. While hero.switchingWeapon
        // is set, the icon shows only on multiples of 5 of switchTimer. Slot 2 has no icon and
        // draws its coin 6 px higher.
        int iconX = 15;
        switch (this.hero.weaponType) {
        case 0:
            if (this.hero.switchingWeapon) {
                if (this.hero.switchTimer % 5 == 0) {
                    GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 14, 17, 16, 0, this.animImages[4]);
                }
            } else {
                GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 14, 17, 16, 0, this.animImages[4]);
            }
            GraphicsUtil.drawImageClipped(g, 80 - iconX, 220 - hudBarHeight + 6, 7, 7, 42, 0, this.imgCoin);
            GraphicsUtil.drawNumberImages(g, this.hero.weapons[this.hero.weaponType].ammo, 2, 90 - iconX,
                    220 - hudBarHeight + 6, 7, 7, this.imgNumbers);
            break;
        case 1:
            if (this.hero.switchingWeapon) {
                if (this.hero.switchTimer % 5 == 0) {
                    GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 16, 18, 30, 0, this.animImages[4]);
                }
            } else {
                GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 16, 18, 30, 0, this.animImages[4]);
            }
            GraphicsUtil.drawImageClipped(g, 80 - iconX, 220 - hudBarHeight + 6, 7, 7, 42, 0, this.imgCoin);
            GraphicsUtil.drawNumberImages(g, this.hero.weapons[this.hero.weaponType].ammo, 2, 90 - iconX,
                    220 - hudBarHeight + 6, 7, 7, this.imgNumbers);
            break;
        case 2:
            GraphicsUtil.drawImageClipped(g, 80 - iconX, 220 - hudBarHeight, 7, 7, 42, 0, this.imgCoin);
            GraphicsUtil.drawNumberImages(g, this.hero.weapons[this.hero.weaponType].ammo, 2, 90 - iconX,
                    220 - hudBarHeight + 6, 7, 7, this.imgNumbers);
            break;
        case 3:
            if (this.hero.switchingWeapon) {
                if (this.hero.switchTimer % 5 == 0) {
                    GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 17, 17, 46, 0, this.animImages[4]);
                }
            } else {
                GraphicsUtil.drawImageClipped(g, 50 - iconX, 220 - hudBarHeight, 17, 17, 46, 0, this.animImages[4]);
            }
            GraphicsUtil.drawNumberImages(g, this.hero.weapons[this.hero.weaponType].ammo, 2, 90 - iconX,
                    220 - hudBarHeight + 6, 7, 7, this.imgNumbers);
            break;
        default:
            break;
        }
    }

    /**
     * Opens the pause menu (state 8, soft keys 0 and 1) and restarts its wipe. The purchase list
     * always holds option ids 10, 11 and 12. The main rows are ids 8, 9, 3 and 7, but stage 11
     * drops 9, leaving three rows. updateShop maps 8 to resume, 9 to the purchase list, 3 to help
     * and 7 to the quit confirmation.
     */
    public void openShop() {
        this.setState((byte) 8);
        this.gameScreen.setSoftKeys(0, 1);
        this.wipeOffset = 0;
        int itemIndex = 0;
        this.shopItemCount = 3;
        this.shopItemIds = new int[this.shopItemCount];
        this.shopItemIds[itemIndex++] = 10;
        this.shopItemIds[itemIndex++] = 11;
        this.shopItemIds[itemIndex++] = 12;
        if (this.stage == 11) {
            this.shopRowCount = 3;
        } else {
            this.shopRowCount = 4;
        }

        // shopRow goes back to the first row each time the shop opens.
        this.shopRow = 0;
        this.shopRowIds = new int[this.shopRowCount];
        this.shopOpen = true;
        int rowIndex = 0;
        this.shopRowIds[rowIndex++] = 8;
        if (this.stage != 11) {
            this.shopRowIds[rowIndex++] = 9;
        }

        this.shopRowIds[rowIndex++] = 3;
        this.shopRowIds[rowIndex++] = 7;
        this.shopScroll = 0;
        this.shopSubMode = 0;
    }

    /**
     * Draws the pause-menu panel at y 35 behind a 176 × 150 wipe; the content appears only once
     * the wipe is fully open. When shopOpen is false it shrinks the wipe instead and returns to
     * battle once closed.
     */
    public void drawShop(Graphics g) {
        int x = 0;
        int y = 35;
        int centerX = x + 88;
        int textY = y + 21;
        if (this.shopOpen) {
            if (this.drawWipe(g, x, y, this.screenWidth, this.screenHeight, true)) {
                GraphicsUtil.drawTileFrame(g, this.spriteSheetMenu, this.screenWidth, this.screenHeight, 16, 16, x, y);

                switch (this.shopSubMode) {
                case 0:
                    // Rows are 27 px apart starting at y 56, and the selected row is white and
                    // raised 2 px. Row 1 gets its own colour unless stage is 11, where row 1 is
                    // help rather than the purchase entry.
                    for (int row = 0; row < this.shopRowIds.length; ++row) {
                        if (row == this.shopRow) {
                            g.setColor(16777215);
                            g.setFont(GameUtil.font);
                            g.drawString(this.stringTable.optionNames[this.shopRowIds[row]],
                                    centerX - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopRowIds[row]]) / 2,
                                    textY + row * 27 + 2, 0);
                        } else {
                            if (row == 1 && this.stage != 11) {
                                g.setColor(6750003);
                            } else {
                                g.setColor(7754036);
                            }

                            g.setFont(GameUtil.font);
                            g.drawString(this.stringTable.optionNames[this.shopRowIds[row]],
                                    centerX - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopRowIds[row]]) / 2,
                                    textY + row * 27, 0);
                        }
                    }

                    // shopScroll cycles from 0 to 80 in steps of 5, one step per painted frame.
                    if (this.shopScroll < 80) {
                        this.shopScroll += 5;
                        break;
                    }
                    this.shopScroll = 0;
                    break;
                case 1:
                    g.setFont(GameUtil.font);
                    g.setColor(65280);
                    // Toggle page: each option name is shifted left by half the width of the name
                    // plus a padding string, and its on/off label follows. Row 0 shows the sound
                    // setting and the other rows show the vibration setting.
                    for (int row = 0; row < this.shopDetailIds.length; ++row) {
                        if (row == this.shopDetailCursor) {
                            g.setColor(16382452);
                        } else {
                            g.setColor(12763838);
                        }
                        g.drawString(this.stringTable.optionNames[this.shopDetailIds[row]], 88
                                - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopDetailIds[row]] + "哦我哦") / 2,
                                90 + row * GameUtil.getFontHeight(), 20);

                        g.setColor(16777215);
                        if (row == 0) {
                            g.drawString(this.stringTable.onOffLabels[this.gameScreen.soundEnabled ? 0 : 1], 88
                                    - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopDetailIds[row]]) / 2
                                    + GameUtil.font.stringWidth("开") + 50, 90 + row * GameUtil.getFontHeight(), 20);
                        } else {
                            g.drawString(this.stringTable.onOffLabels[this.gameScreen.vibrateEnabled ? 0 : 1], 88
                                    - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopDetailIds[row]]) / 2
                                    + GameUtil.font.stringWidth("开") + 50, 90 + row * GameUtil.getFontHeight(), 20);
                        }
                    }
                    break;
                case 2:
                    g.setColor(12113132);
                    g.setFont(GameUtil.font);
                    g.drawString("帮助", 88 - GameUtil.font.stringWidth("帮助") / 2, y + 7, 0);
                    // The help text is the mode 0 dialog set up by updateShop, drawn at (20, 55)
                    // with compact arrows.
                    this.drawDialog(g, 20, y + 20, true);
                    break;
                case 3:
                    g.setColor(16777215);
                    g.setFont(GameUtil.font);
                    g.drawString("是否返回主菜单？", 88 - GameUtil.font.stringWidth("是否返回主菜单？") / 2, 110, 0);
                    break;
                case 4:
                    // Purchase rows are greyed when M_Midlet.purchasedItems[row] is set, and row 2
                    // is also greyed while the hero lacks weapon slot 1. Selecting that row also
                    // shows a two-line hint below the list.
                    for (int row = 0; row < this.shopItemIds.length; ++row) {
                        if (row == this.shopRow) {
                            // 已购买的道具置灰
                            if (M_Midlet.purchasedItems[row]) {
                                g.setColor(14144980);
                            } else {
                                g.setColor(16777215);
                            }
                            // 无冲锋枪
                            if (row == 2 && this.hero.weaponSlots[1] == -1) {
                                g.setColor(14144980);
                                g.setFont(GameUtil.font);
                                g.drawString("\u6361\u5230\u51b2\u950b\u67aa\u540e", 88, textY + 81, 17);
                                g.drawString("才能购买此道具", 88, textY + 81 + 17, 17);
                            }
                            g.setFont(GameUtil.font);
                            g.drawString(this.stringTable.optionNames[this.shopItemIds[row]], centerX
                                    - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopItemIds[row]]) / 2,
                                    textY + row * 27 + 2, 0);
                        } else {
                            if (M_Midlet.purchasedItems[row]) {
                                g.setColor(14144980);
                            } else {
                                g.setColor(7754036);
                            }
                            // 无冲锋枪
                            if (row == 2 && this.hero.weaponSlots[1] == -1) {
                                g.setColor(14144980);
                            }
                            g.setFont(GameUtil.font);
                            g.drawString(this.stringTable.optionNames[this.shopItemIds[row]], centerX
                                    - GameUtil.font.stringWidth(this.stringTable.optionNames[this.shopItemIds[row]]) / 2,
                                    textY + row * 27, 0);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } else if (this.drawWipe(g, x, y, this.screenWidth, this.screenHeight, false)) {
            this.gotoGame();
        }
    }

    public void onShopIdle() {
    }

    /**
     * Handles pause-menu input by submode. In the row list, up and down wrap around, 16384 or
     * 32768 choose, and 65536 clears shopOpen. The wipe-out in drawShop then does the actual
     * return to battle.
     */
    public void updateShop() {
        switch (this.shopSubMode) {
        case 0:
            switch (this.gameScreen.pressedKeys) {
            case 4:
            case 1024:
                if (this.shopRow > 0) {
                    --this.shopRow;
                    break;
                }
                this.shopRow = this.shopRowCount - 1;
                break;
            case 256:
            case 2048:
                if (this.shopRow < this.shopRowCount - 1) {
                    ++this.shopRow;
                    break;
                }
                this.shopRow = 0;
                break;
            case 16384:
            case 32768:
                // Chooses by the row's option id rather than its position, since stage 11 removes
                // a row. Id 2 builds a one-entry toggle page whose entry 0 is the sound setting.
                switch (this.shopRowIds[this.shopRow]) {
                case 2: {
                    // 声效
                    this.shopDetailSubCursor = 0;
                    this.shopDetailCount = 1;
                    this.shopDetailIds = new int[this.shopDetailCount];
                    int detailIndex = 0;
                    this.shopDetailIds[detailIndex++] = 0;
                    this.shopSubMode = 1;
                    this.gameScreen.setSoftKeys(11, 1);
                    break;
                }
                case 3:
                    // 帮助
                    this.shopSubMode = 2;
                    this.gameScreen.setSoftKeys(-1, 1);
                    this.showDialog(this.stringTable.helpTexts[1], 150, 5, 0);
                    break;
                case 7:
                    this.shopSubMode = 3;
                    this.gameScreen.setSoftKeys(2, 3);
                    break;
                case 8:
                    this.shopOpen = false;
                    break;
                case 9:
                    // 商店
                    this.shopSubMode = 4;
                    this.shopRow = 0;
                    this.gameScreen.setSoftKeys(2, 3);
                    break;
                default:
                    break;
                }
                break;
            case 65536:
                this.shopOpen = false;
                break;
            default:
                break;
            }
            break;
        case 1:
            // On the toggle page, 65536 goes back. Code 32768, or either code of the 16 or 64
            // groups, toggles the entry at shopDetailCursor.
            if ((this.gameScreen.pressedKeys & 0x10000) != 0) {
                this.shopSubMode = 0;
                this.gameScreen.setSoftKeys(0, 1);
            }
            if ((this.gameScreen.pressedKeys & 0x8000) != 0) {
                this.toggleShopOption();
            }
            if ((this.gameScreen.pressedKeys & 0x1010) != 0) {
                this.toggleShopOption();
            }
            if ((this.gameScreen.pressedKeys & 0x2040) != 0) {
                this.toggleShopOption();
            }
            break;
        case 2:
            switch (this.gameScreen.pressedKeys) {
            case 1024:
                this.scrollDialog(-1);
                break;
            case 2048:
                this.scrollDialog(1);
                break;
            // Closing help clears the dialog lines and sets dialogMode to -1, so the battle no
            // longer treats a dialog as shown.
            case 65536:
                this.scrollDialog(2);
                this.dialogMode = -1;
                this.shopSubMode = 0;
                this.gameScreen.setSoftKeys(0, 1);
                break;
            default:
                break;
            }
            switch (this.gameScreen.releasedKeys) {
            default:
                break;
            }
            break;
        case 3:
            switch (this.gameScreen.pressedKeys) {
            case 16384:
            case 32768:
                // Confirming quit switches to the main menu and starts the load screen with the
                // scene data and the menu.
                this.gameScreen.m_MenuScrn.gotoMainMenu();
                this.gameScreen.m_LoadScrn.start(this.gameScreen.gameData, this.gameScreen.m_MenuScrn);
                break;
            case 65536:
                this.shopSubMode = 0;
                this.gameScreen.setSoftKeys(0, 1);
                break;
            default:
                break;
            }
            break;
        case 4:
            switch (this.gameScreen.pressedKeys) {
            case 4:
            case 1024:
                if (this.shopRow > 0) {
                    --this.shopRow;
                    break;
                }
                this.shopRow = this.shopItemCount - 1;
                break;
            case 256:
            case 2048:
                if (this.shopRow < this.shopItemCount - 1) {
                    ++this.shopRow;
                    break;
                }
                this.shopRow = 0;
                break;
            case 16384:
            case 32768:
                // A purchase is skipped when already bought, or for row 2 while weapon slot 1 is
                // empty. Rows 0, 1 and 2 buy items 2, 3 and 4. purchasedItems is indexed by row
                // here, and updateMonsters doubles rewards while entry 1 is set.
                if (M_Midlet.purchasedItems[this.shopRow] || this.shopRow == 2 && this.hero.weaponSlots[1] == -1) {
                    break;
                }
                M_Midlet.instance.buyItem(this.shopRow + 2);
                break;
            case 65536:
                this.shopSubMode = 0;
                // Backing out puts the cursor on row 1, which is the purchase entry of the main
                // list when stage is not 11.
                this.shopRow = 1;
                this.gameScreen.setSoftKeys(0, 1);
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
     * Flips the setting at shopDetailCursor: 0 is sound and 1 is vibration. Turning vibration on
     * calls gameScreen.vibrate(100) as a sample.
     */
    private void toggleShopOption() {
        switch (this.shopDetailCursor) {
        case 0:
            if (this.gameScreen.soundEnabled) {
                // 声效关
                this.gameScreen.soundEnabled = false;
                break;
            }
            // 声效开
            this.gameScreen.soundEnabled = true;
            // Turning sound on also calls sounds.play(6). Turning the menu flag on queues selection
            // 100.
            this.sounds.play(6);
            break;
        case 1:
            if (this.gameScreen.vibrateEnabled) {
                this.gameScreen.vibrateEnabled = false;
                break;
            }
            this.gameScreen.vibrateEnabled = true;
            this.gameScreen.vibrate(100);
            break;
        default:
            break;
        }
    }

    /**
     * Appends an item and drops the cached itemArray, so the next pass allocates it at the new
     * size. addMonster follows the same rule for monsterArray.
     */
    public void addItem(ItemObject item) {
        GraphicsUtil.logMessage("*********item**********");
        this.items.addElement(item);
        this.itemArray = null;
        GraphicsUtil.logMessage("*********addItem**********");
    }

    /**
     * Moves each item and records it in sprites after the hero. When isAt(hero) is true, it
     * applies the item's effect, removes the item and drops itemArray.
     */
    public void updateItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.itemArray == null) {
                this.itemArray = new ItemObject[this.items.size()];
            }

            this.itemArray[i] = (ItemObject) this.items.elementAt(i);
            this.itemArray[i].updatePosition();
            this.sprites[i + 1] = this.itemArray[i];
            if (this.itemArray[i].isAt(this.hero)) {
                this.itemArray[i].applyItemEffect();
                this.items.removeElementAt(i);
                this.itemArray = null;
                GraphicsUtil.logMessage(" removeElementAt item+ " + i);
            }
        }
    }

    public void addMonster(Enemy monster) {
        GraphicsUtil.logMessage("*********monster**********");
        this.monsters.addElement(monster);
        this.monsterArray = null;
        GraphicsUtil.logMessage("*********addMonster**********");
    }

    /**
     * Updates each monster and records it in sprites after the items. At most one death is handled
     * per call, since that branch returns, and any others wait for the next frame. A monster whose
     * alive flag is cleared before its health reaches 0 is removed with no reward, explosion or
     * kill count.
     */
    public void updateMonsters() {
        for (int i = 0; i < this.monsters.size(); ++i) {
            if (this.monsterArray == null) {
                this.monsterArray = new Enemy[this.monsters.size()];
            }
            this.monsterArray[i] = (Enemy) this.monsters.elementAt(i);
            this.monsterArray[i].update();
            this.sprites[i + 1 + this.items.size()] = this.monsterArray[i];
            if (this.monsterArray[i].health <= 0) {
                // killCounts has 26 entries, so a monster type must be in 0..25. The counts are bytes
                // and wrap past 127 unless questManager.checkQuest reports a reset.
                ++this.killCounts[this.monsterArray[i].type];
                // Type 10 ends the fight. A state 8 explosion goes at its position, the reveal
                // point is saved, and monsters, shots, items and the lock are cleared before a
                // vibrate(1000). For a boss at (200, 150), revealX and revealY become 140 and 90.
                if (this.monsterArray[i].type == 10) {
                    // final boss
                    Monster bossExplosion = new Monster(this.gameScreen);
                    bossExplosion.initSprite();
                    bossExplosion.setState((short) 8);
                    bossExplosion.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                    this.gameScreen.gameData.addExplosion(bossExplosion);
                    this.revealX = this.monsterArray[i].getX() - 72 + 12;
                    this.revealY = this.monsterArray[i].getY() - 72 + 12;
                    this.monsters.removeAllElements();
                    this.targetIndex = -1;
                    this.combat.shots.removeAllElements();
                    this.items.removeAllElements();
                    this.gameScreen.vibrate(1000);
                    return;
                }
                // A normal death adds a state 2 explosion and a state 1 debris actor with speed
                // factor 3, both at the monster's position.
                Monster explosion = new Monster(this.gameScreen);
                explosion.initSprite();
                explosion.setState((short) 2);
                explosion.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                this.gameScreen.gameData.addExplosion(explosion);
                Monster debris = new Monster(this.gameScreen);
                debris.initSprite();
                debris.setState((short) 1);
                debris.setPosition(this.monsterArray[i].getX(), this.monsterArray[i].getY());
                debris.setSpeedFactor(3);
                this.gameScreen.gameData.addExplosion(debris);
                try {
                    // Quest mode 5 receives the type's kill count and resets it when the check
                    // passes. Mode 6 stores the monster's position in stageStartX and stageStartY.
                    // A failing check is printed, and the reward is still paid.
                    if (this.questManager.checkQuest(this.stage, this.monsterArray[i].type,
                            this.killCounts[this.monsterArray[i].type], 0, 5)) {
                        this.killCounts[this.monsterArray[i].type] = 0;
                    }
                    if (this.questManager.checkQuest(this.stage, this.monsterArray[i].type, 0, 0, 6)) {
                        this.stageStartX = this.monsterArray[i].getX();
                        this.stageStartY = this.monsterArray[i].getY();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.monsters.removeElementAt(i);
                // The lock-on target is dropped with its monster; a later target moves down one.
                if (this.targetIndex >= i) {
                    this.targetIndex = this.targetIndex == i ? -1 : this.targetIndex - 1;
                }
                // Gold is doubled while purchasedItems[1] is set.
                if (M_Midlet.purchasedItems[1]) {
                    this.hero.addGold(this.monsterArray[i].reward * 2);
                } else {
                    this.hero.addGold(this.monsterArray[i].reward);
                }
                return;
            }
            if (!this.monsterArray[i].alive) {
                this.monsters.removeElementAt(i);
            }
        }
    }

    /**
     * Elements are read back as Monster in updateExplosions, drawExplosions and drawBattle, so
     * only Monster objects may be added here; anything else makes those casts throw
     * ClassCastException.
     */
    public void addExplosion(Actor explosion) {
        GraphicsUtil.logMessage("*********explosion**********");
        this.explosions.addElement(explosion);
        GraphicsUtil.logMessage("*********addExplosion**********");
    }

    public void updateExplosions() {
        for (int i = 0; i < this.explosions.size(); ++i) {
            // An actor is removed once advance() returns false. Its state decides what follows: 4
            // or 6 switches to the failure scene, 7 sets explosionFlag, and 8 starts danger
            // sequence 1 and sets hero.state to 2, which blocks battle input.
            if (!((Monster) this.explosions.elementAt(i)).updateState()) {
                switch (((Monster) this.explosions.elementAt(i)).state) {
                case 4:
                case 6:
                    this.gotoFailure();
                    break;
                case 7:
                    explosionFlag = true;
                    break;
                case 8:
                    startDangerSequence((byte) 1);
                    this.hero.state = 2;
                    break;
                default:
                    break;
                }
                this.explosions.removeElementAt(i);
            }
        }
    }

    /**
     * Skips debris (state 1), which drawBattle paints after the HUD.
     */
    public void drawExplosions(Graphics g) {
        for (int i = 0; i < this.explosions.size(); ++i) {
            if (((Monster) this.explosions.elementAt(i)).state != 1) {
                ((Monster) this.explosions.elementAt(i)).paint(g);
            }
        }
    }

    /**
     * Uses a square clip centred at (88, 110) whose half-side is wipeOffset, and fills and
     * outlines (x, y, width, height) inside it. With flag true it grows by 5 per call until
     * wipeOffset reaches width / 2; with flag false it shrinks to 0. Either way it returns true
     * once done. For width 176, offsets 0 to 85 take 18 frames, and the 19th call, at 90, returns
     * true.
     */
    public boolean drawWipe(Graphics g, int x, int y, int width, int height, boolean flag) {
        if (flag) {
            if (this.wipeOffset < width / 2) {
                g.setClip(88 - this.wipeOffset, 110 - this.wipeOffset, this.wipeOffset * 2, this.wipeOffset * 2);
                g.setColor(327987);
                g.fillRect(x, y, width, height);
                g.setColor(0);
                g.drawRect(x, y, width, height);
                g.setClip(0, 0, 176, 220);
                this.wipeOffset += 5;
                this.transitionDone = false;
            } else {
                this.transitionDone = true;
            }
        } else if (this.wipeOffset > 0) {
            g.setClip(88 - this.wipeOffset, 110 - this.wipeOffset, this.wipeOffset * 2, this.wipeOffset * 2);
            g.setColor(327987);
            g.fillRect(x, y, width, height);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            g.setClip(0, 0, 176, 220);
            this.wipeOffset -= 5;
            this.transitionDone = false;
        } else {
            this.transitionDone = true;
        }

        return this.transitionDone;
    }

    /**
     * Restarts drawFade only; wipeOffset is separate.
     */
    public void resetWipe() {
        this.fadeStep = 0;
    }

    /**
     * Draws four black bars. Place 0 moves them outward from a closed screen, and place 1 moves
     * them inward until they meet. fadeStep grows by one per call up to 88, and the result is true
     * once it gets there. For place 1 at 88, the side bars cover x 0 to 88 and 88 to 176, so the
     * screen is black.
     */
    public boolean drawFade(Graphics g, int place) {
        this.fadeMode = place;
        switch (this.fadeMode) {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(-this.fadeStep, 0, 88, 220);
            g.fillRect(this.fadeStep + 88, 0, 88, 220);
            g.fillRect(0, -this.fadeStep - 16, 176, 110);
            g.fillRect(0, 110 + this.fadeStep + 16, 176, 110);
            break;
        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(-88 + this.fadeStep, 0, 88, 220);
            g.fillRect(-this.fadeStep + 176, 0, 88, 220);
            g.fillRect(0, -88 + this.fadeStep, 176, 110);
            g.fillRect(0, 220 - this.fadeStep, 176, 110);
            break;
        default:
            break;
        }

        if (this.fadeStep < 88) {
            ++this.fadeStep;
            this.fadeDone = false;
        } else {
            this.fadeDone = true;
        }

        return this.fadeDone;
    }

    /**
     * Enters failure state 16 with soft keys -1 and 5, and restarts the fade that drawEnding
     * closes.
     */
    public void gotoFailure() {
        this.setState((byte) 16);
        this.gameScreen.setSoftKeys(-1, 5);
        this.resetWipe();
    }

    /**
     * Only 65536 leaves the failure screen, going to the main menu through the load screen.
     */
    public void onEndingInput() {
        switch (this.gameScreen.pressedKeys) {
        case 65536:
            this.gameScreen.m_MenuScrn.gotoMainMenu();
            this.gameScreen.m_LoadScrn.start(this.gameScreen.gameData, this.gameScreen.m_MenuScrn);
            break;
        default:
            break;
        }
    }

    /**
     * Closes the bars over the battle in 88 frames, then shows a black screen with the large-font
     * message centred at (88, 110).
     */
    public void drawEnding(Graphics g) {
        if (this.drawFade(g, 1)) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(0xFFFFFF);
            g.setFont(GraphicsUtil.largeFont);
            g.drawString("游 戏 结 束", 88, 110, 17);
        }
    }

    /**
     * Opens the upgrade screen (state 17) with its wipe restarted, the cursor on row 0 and the
     * first description wrapped at 200 px. endingActive serves as this screen's open flag.
     */
    public void gotoCharacterUpgrade() {
        this.setState((byte) 17);
        this.gameScreen.setSoftKeys(0, 1);
        this.endingActive = true;
        this.wipeOffset = 0;
        this.upgradeCursor = 0;
        this.upgradeIds = new int[6];
        int index = 0;
        this.upgradeIds[index++] = 0;
        this.upgradeIds[index++] = 2;
        this.upgradeIds[index++] = 4;
        this.upgradeIds[index++] = 5;
        this.upgradeIds[index++] = 6;
        // Row 5 uses id 8, which is weapon index 3; drawCharacterUpgrade likewise uses icon frame
        // 6 for that row.
        this.upgradeIds[index++] = 8;
        this.upgradeWrapped = GameUtil.wrapText(this.upgradeTexts[0], 200, GameUtil.font);
        this.creditsScroll = 0;
        GraphicsUtil.logMessage("******GotoCharacterUpgrade****");
    }

    /**
     * Scrolls the description up one pixel per update and restarts it at -50 after lines × font
     * height + 80. For 5 lines of 12 px, the restart comes at 140.
     */
    public void updateCredits() {
        if (this.creditsScroll < this.upgradeWrapped.length * GameUtil.font.getHeight() + 80) {
            ++this.creditsScroll;
        } else {
            this.creditsScroll = -50;
        }
    }

    /**
     * Up and down wrap the cursor over the six rows and re-wrap the chosen text, restarting its
     * scroll. 65536 closes the screen through its wipe.
     */
    public void updateCharacterUpgrade() {
        switch (this.gameScreen.pressedKeys) {
        case 4:
        case 1024:
            if (this.upgradeCursor <= 0) {
                this.upgradeCursor = 5;
            } else {
                this.upgradeCursor--;
            }
            this.upgradeWrapped = GameUtil.wrapText(this.upgradeTexts[this.upgradeCursor], 200, GameUtil.font);
            this.creditsScroll = -50;
            break;
        case 32:
        case 16384:
        case 32768: {
            // 确定键属性等级升级
            int id = this.upgradeIds[this.upgradeCursor];
            // Upgrades are charged at the cost for the current level. At the last index of
            // costs[id], the level is held there and no gold is taken. For example, 5 cost
            // entries give levels 0..4, with 4 as the maximum.
            if (this.hero.gold >= this.stringTable.costs[id][this.hero.upgradeLevels[id]]) {
                if (this.hero.upgradeLevels[id] >= this.stringTable.costs[id].length - 1) {
                    this.hero.upgradeLevels[id] = this.stringTable.costs[id].length - 1;
                } else {
                    this.hero.gold -= this.stringTable.costs[id][this.hero.upgradeLevels[id]];
                    this.hero.upgradeLevels[id]++;
                }
                // Sets the stat limit from statValues at the new level. For ids 5 and up, the
                // matching owned weapon also takes weaponTable[level][id - 5], and updateDefence()
                // runs afterwards. limits[2] scales the HUD health bar.
                this.hero.limits[id] = this.gameScreen.gameData.gameText.statValues[id][this.hero.upgradeLevels[id]];
                if (id >= 5 && this.hero.weaponSlots[id - 5] != -1) {
                    this.hero.weapons[id - 5].setAttributes(
                            this.gameScreen.gameData.gameText.weaponTable[this.hero.upgradeLevels[id]][id - 5]);
                }
                this.hero.updateDefence();
            }
            this.upgradeWrapped = GameUtil.wrapText(this.upgradeTexts[this.upgradeCursor], 200, GameUtil.font);
            this.creditsScroll = -50;
            break;
        }
        case 256:
        case 2048:
            if (this.upgradeCursor < 5) {
                this.upgradeCursor++;
            } else {
                this.upgradeCursor = 0;
            }
            this.upgradeWrapped = GameUtil.wrapText(this.upgradeTexts[this.upgradeCursor], 200, GameUtil.font);
            this.creditsScroll = -50;
            break;
        case 65536:
            this.endingActive = false;
            break;
        default:
            break;
        }
    }

    /**
     * Draws the upgrade panel. Each row shows its icon, a level strip with one 8 × 2 pip per
     * level, the current and next values, the cost and a marker. At the top level the next value
     * repeats the current one and the cost shows 0.
     */
    public void drawCharacterUpgrade(Graphics g) {
        int x = 0;
        int y = 30;
        int textX = 18;
        int textY = y + 6;
        int spacing = 30;
        if (this.endingActive) {
            if (this.drawWipe(g, x, y, this.screenWidthMirror, this.screenHeightMirror, true)) {
                GraphicsUtil.drawTileFrame(g, this.spriteSheetMenu, this.screenWidthMirror,
                        this.screenHeightMirror, 16, 16, x, y - 8);
                for (int row = 0; row < 6; ++row) {
                    int id = this.upgradeIds[row];
                    int level = this.hero.upgradeLevels[id];
                    int rowY = textY + row * this.spriteSheetList.getHeight();
                    if (row == 5) {
                        this.spriteSheetList.draw(g, textX, rowY, row + 1);
                    } else {
                        this.spriteSheetList.draw(g, textX, rowY, row);
                    }

                    GraphicsUtil.drawImageClipped(g, textX + spacing + 9, rowY, this.imgBullet.getWidth() - 10,
                            this.imgBullet.getHeight(), 9, 0, this.imgBullet);
                    for (int pip = 0; pip < level; ++pip) {
                        GraphicsUtil.drawImageClipped(g, textX + spacing + 9 + pip * 8, textY + 8 + row
                                * this.spriteSheetList.getHeight(), 8, 2, 0, 8, this.imgBullet);
                    }
                    // Ids below 5 show values from statValues. Ids 5–8 show entry 7 of that
                    // weapon's weaponTable row. At the maximum level, both columns show the
                    // current value and the cost shows 0.
                    if (id < 5) {
                        if (level + 1 > this.stringTable.costs[id].length - 1) {
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level], 3, textX + spacing,
                                    rowY - 2, 7, 7, this.imgNumbers);
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level], 3,
                                    textX + spacing + 24, rowY - 2, 7, 7, this.imgNumbers);
                        } else {
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level], 3, textX + spacing,
                                    rowY - 2, 7, 7, this.imgNumbers);
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level + 1], 3,
                                    textX + spacing + 30, rowY - 2, 7, 7, this.imgNumbers);
                        }
                    } else if (level + 1 > this.stringTable.costs[id].length - 1) {
                        switch (id) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            GraphicsUtil.drawNumberImages(g, this.stringTable.weaponTable[level][id - 5][7], 3,
                                    textX + spacing, rowY - 2, 7, 7, this.imgNumbers);
                            GraphicsUtil.drawNumberImages(g, this.stringTable.weaponTable[level][id - 5][7], 3,
                                    textX + spacing + 30, rowY - 2, 7, 7, this.imgNumbers);
                            break;
                        default:
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level], 3,
                                    textX + spacing + 30, rowY - 2, 7, 7, this.imgNumbers);
                            break;
                        }
                    } else {
                        switch (id) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            GraphicsUtil.drawNumberImages(g, this.stringTable.weaponTable[level][id - 5][7], 3,
                                    textX + spacing, rowY - 2, 7, 7, this.imgNumbers);
                            GraphicsUtil.drawNumberImages(g, this.stringTable.weaponTable[level + 1][id - 5][7], 3,
                                    textX + spacing + 30, rowY - 2, 7, 7, this.imgNumbers);
                            break;
                        default:
                            GraphicsUtil.drawNumberImages(g, this.stringTable.statValues[id][level + 1], 3,
                                    textX + spacing + 30, rowY - 2, 7, 7, this.imgNumbers);
                            break;
                        }
                    }
                    if (level + 1 > this.stringTable.costs[id].length - 1) {
                        GraphicsUtil.drawNumberImages(g, 0, 3, textX + spacing + 60, rowY, 7, 7, this.imgNumbers);
                    } else {
                        GraphicsUtil.drawNumberImages(g, this.stringTable.costs[id][level], 3, textX + spacing + 60,
                                rowY, 7, 7, this.imgNumbers);
                    }
                    // Marker frame 7 means affordable and below the top level; frame 8 means too
                    // expensive or already at the top.
                    if (this.hero.gold >= this.stringTable.costs[id][level]) {
                        if (level >= this.stringTable.costs[id].length - 1) {
                            this.spriteSheetList.draw(g, textX + spacing + this.imgBullet.getWidth() + 5, rowY, 8);
                        } else {
                            this.spriteSheetList.draw(g, textX + spacing + this.imgBullet.getWidth() + 5, rowY, 7);
                        }
                    } else {
                        this.spriteSheetList.draw(g, textX + spacing + this.imgBullet.getWidth() + 5, rowY, 8);
                    }
                }
                // The cursor alternates between the two halves of imgCursor every 8 frames.
                GraphicsUtil.drawImageClipped(g, textX + spacing + this.imgBullet.getWidth() + 5,
                        textY - 1 + this.spriteSheetList.getHeight() * this.upgradeCursor,
                        this.imgCursor.getWidth() / 2, this.imgCursor.getHeight(),
                        this.gameScreen.frameCounter / 8 % 2 * (this.imgCursor.getWidth() / 2), 0, this.imgCursor);
                g.setClip(-24, 140, 200, 30);
                g.setFont(GameUtil.font);
                g.setColor(16777215);
                int bottomOffset = 90;
                int id = this.upgradeIds[this.upgradeCursor];
                int level = this.hero.upgradeLevels[id];

                for (int line = 0; line < this.upgradeWrapped.length; ++line) {
                    int lineX = 88 - GameUtil.font.stringWidth(this.upgradeWrapped[line]) / 2;
                    int lineY = 220 - bottomOffset + line * GameUtil.font.getHeight() - this.creditsScroll;
                    switch (line) {
                    case 0:
                        g.drawString(this.upgradeWrapped[line], lineX, lineY, 0);
                        break;
                    case 1:
                        switch (id) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            g.drawString(this.upgradeWrapped[line] + this.stringTable.weaponTable[level][id - 5][7],
                                    lineX, lineY, 0);
                            break;
                        default:
                            g.drawString(this.upgradeWrapped[line] + this.stringTable.statValues[id][level],
                                    lineX, lineY, 0);
                            break;
                        }
                        break;
                    case 2:
                        if (level + 1 > this.stringTable.costs[id].length - 1) {
                            g.drawString("此属性升级满", 88 - GameUtil.font.stringWidth("此属性升级满") / 2, lineY, 0);
                            break;
                        }
                        switch (id) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            g.drawString(this.upgradeWrapped[line]
                                    + this.stringTable.weaponTable[level + 1][id - 5][7], lineX, lineY, 0);
                            break;
                        default:
                            g.drawString(this.upgradeWrapped[line] + this.stringTable.statValues[id][level + 1],
                                    lineX, lineY, 0);
                            break;
                        }
                        break;
                    case 3:
                        if (level + 1 > this.stringTable.costs[id].length - 1) {
                            g.drawString(this.upgradeWrapped[line] + "0", lineX, lineY, 0);
                            break;
                        }
                        g.drawString(this.upgradeWrapped[line] + this.stringTable.costs[id][level], lineX,
                                lineY, 0);
                        break;
                    case 4:
                        g.drawString(this.upgradeWrapped[line] + this.hero.gold, lineX,
                                130 + line * GameUtil.font.getHeight() - this.creditsScroll, 0);
                        break;
                    default:
                        break;
                    }
                }

                g.setClip(0, 0, 176, 220);
            }
        } else if (this.drawWipe(g, x, y, this.screenWidthMirror, this.screenHeightMirror, false)) {
            this.gotoGame();
        }
    }

    /**
     * Type 0 is a countdown starting at 5. Type 1 is the letterbox ending and sets soft keys -1
     * and -1.
     */
    public void startDangerSequence(byte type) {
        this.dangerActive = true;
        this.dangerType = type;
        this.dangerScroll = 0;
        this.dangerAux = 0;
        this.explosionFlag = false;
        switch (this.dangerType) {
        case 0:
            this.dangerTimer = 5;
            break;
        case 1:
            this.dangerPhase = 0;
            this.dangerTimer = 0;
            this.gameScreen.setSoftKeys(-1, -1);
            break;
        default:
            break;
        }
    }

    /**
     * In the type 0 colour, + binds tighter than <<, so the value is (65280 + dangerRed) << 16.
     * setColor keeps only the low 24 bits, leaving red at intensity dangerRed, so 128 gives
     * 0x800000. The text ends at x 88, and the countdown digits, cut from imgDanger as ten
     * equal-width cells, show for 20 frames and hide for 20.
     */
    public void drawSequence(Graphics g) {
        if (this.dangerActive) {
            switch (this.dangerType) {
            case 0:
                g.setColor(65280 + this.dangerRed << 16);
                g.setFont(GameUtil.font);
                g.drawString("危险!!", 88 - GameUtil.font.stringWidth("危险!!"), 85, 0);
                if (this.gameScreen.frameCounter / 20 % 2 == 0) {
                    GraphicsUtil.drawNumberImages(g, this.dangerTimer, 2, 88, 90, this.imgDanger.getWidth() / 10,
                            this.imgDanger.getHeight(), this.imgDanger);
                }
                break;
            case 1:
                switch (this.dangerPhase) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, this.dangerTimer - 110, 176, 110);
                    g.fillRect(0, 220 - this.dangerTimer, 176, 110);
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, this.dangerTimer - 110, 176, 110);
                    g.fillRect(0, 220 - this.dangerTimer, 176, 110);
                    g.setColor(16777215);
                    g.setFont(GameUtil.font);
                    g.setClip(0, 82, 176, 55);
                    for (int i = 0; i < this.dangerLines.length; ++i) {
                        g.drawString(this.dangerLines[i],
                                88 - GameUtil.font.stringWidth(this.dangerLines[i]) / 2,
                                137 - this.dangerScroll + i * GameUtil.font.getHeight(), 0);
                    }
                    break;
                case 2:
                    g.setColor(0);
                    g.fillRect(0, this.dangerTimer - 110, 176, 110);
                    g.fillRect(0, 220 - this.dangerTimer, 176, 110);
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(0, this.dangerTimer - 110, 176, 110);
                    g.fillRect(0, 220 - this.dangerTimer, 176, 110);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Type 0 counts dangerTimer down on each frameCounter multiple of 40. Starting from 5 it needs
     * six such frames, 201 to 240 frames in all, then ends and adds a state 5 explosion at (144,
     * 192). dangerRed ramps up by one per update to 255. Type 1 phase 0 grows the bars 1 px per
     * update to 56, then vibrates, wraps the ending text at 96 px and starts phase 1.
     */
    public void updateSequence() {
        if (this.dangerActive) {
            switch (this.dangerType) {
            case 0:
                if (this.gameScreen.frameCounter % 40 == 0) {
                    if (this.dangerTimer > 0) {
                        --this.dangerTimer;
                    } else {
                        this.dangerActive = false;
                        Monster explosion = new Monster(this.gameScreen);
                        explosion.initSprite();
                        explosion.setState((short) 5);
                        explosion.setPosition(144, 192);
                        this.gameScreen.gameData.addExplosion(explosion);
                        this.gameScreen.vibrate(1000);
                    }
                }
                if (this.dangerRed < 255) {
                    ++this.dangerRed;
                    break;
                }
                this.dangerRed = 255;
                break;
            case 1:
                switch (this.dangerPhase) {
                case 0:
                    ++this.dangerTimer;
                    if (this.dangerTimer > 55) {
                        this.dangerPhase = 1;
                        this.gameScreen.vibrate(1000);
                        this.dangerLines = GameUtil.wrapText(this.stringTable.endingText, 96, GameUtil.font);
                    }
                    break;
                case 1:
                    // Once the text has scrolled past the strip, hideDanger switches to scene 19.
                    // The boss position is rebuilt from revealX and revealY, and the hero is sent
                    // 96 px above it, with both coordinates scaled by 100 for sprite.setPosition().
                    if (this.dangerScroll > this.dangerLines.length * GameUtil.font.getHeight() + 55) {
                        this.dangerScroll = 0;
                        this.hideDanger();
                        this.gameScreen.vibrate(500);
                        Monster explosion = new Monster(this.gameScreen);
                        explosion.initSprite();
                        explosion.setState((short) 7);
                        explosion.setPosition(this.revealX + 72 - 12, this.revealY + 72 - 12);
                        this.gameScreen.gameData.addExplosion(explosion);
                        this.hero.sprite.setAnimation((short) 4);
                        this.hero.setAction(4);
                        this.hero.sprite.setLooping(true);
                        this.hero.sprite.setPosition((this.revealX + 72 - 12) * 100,
                                (this.revealY + 72 - 12 - 96) * 100);
                        break;
                    }
                    if (this.gameScreen.frameCounter % 2 == 0) {
                        ++this.dangerScroll;
                    }
                    break;
                case 3:
                    ++this.dangerTimer;
                    if (this.dangerTimer > 110) {
                        this.dangerActive = false;
                        this.hideDanger();
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Switches to state 19 with soft keys -1 and -1, loads /logo0.png and wraps gameOverText at
     * 220 px for drawGameOver.
     */
    private void hideDanger() {
        this.setState((byte) 19);
        this.gameScreen.setSoftKeys(-1, -1);
        try {
            this.gameOverImage = Image.createImage("/logo0.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.gameOverScroll = 0;
        this.gameOverLines = GameUtil.wrapText(this.stringTable.gameOverText, 220, GameUtil.font);
        GraphicsUtil.logMessage(" ***gotoGameOver***");
    }

    /**
     * The text starts at y 110 and scrolls up with gameOverScroll. The logo starts 600 px lower
     * and is centred at y 110 when the scroll reaches 600.
     */
    private void drawGameOver(Graphics g) {
        g.setColor(14867933);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0);
        g.setFont(GameUtil.font);
        for (int i = 0; i < this.gameOverLines.length; ++i) {
            g.drawString(this.gameOverLines[i],
                    88 - GameUtil.font.stringWidth(this.gameOverLines[i]) / 2,
                    110 - this.gameOverScroll + i * GameUtil.font.getHeight(), 0);
        }
        g.drawImage(this.gameOverImage, 88 - this.gameOverImage.getWidth() / 2,
                110 - this.gameOverImage.getHeight() / 2 - this.gameOverScroll + 600, 0);
    }

    /**
     * Once the scroll passes 600, control goes to the main menu through the load screen.
     */
    private void updateGameOver() {
        ++this.gameOverScroll;
        if (this.gameOverScroll > 600) {
            this.gameScreen.m_MenuScrn.gotoMainMenu();
            this.gameScreen.m_LoadScrn.start(this.gameScreen.gameData, this.gameScreen.m_MenuScrn);
            gameOverScroll = 0;
        }
    }

    /**
     * True when the rectangle overlaps the visible area with 20 px to spare on the left and right:
     * x from -20 to 196 and y from 0 to 220, or x from -20 to 260 and y from 0 to 320 on stage 10.
     * For example, x -30 with width 15 gives -15 > -20, so it counts as visible.
     */
    public boolean isOnScreen(int x, int y, int width, int height) {
        if (this.stage == 10) {
            if (x + width > -20 && x < 260 && y + height > 0 && y < 320) {
                return true;
            }
        } else if (x + width > -20 && x < 196 && y + height > 0 && y < 220) {
            return true;
        }

        return false;
    }

    /**
     * Pausing during battle opens the pause menu; other states are left unchanged.
     */
    public void onPause() {
        if (this.state == 3) {
            this.openShop();
        }
    }

    /**
     * Resuming in battle reapplies gotoGame's state and soft keys.
     */
    public void onResume() {
        if (this.state == 3) {
            this.gotoGame();
        }
    }
}
