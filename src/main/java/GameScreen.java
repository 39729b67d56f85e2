/*
 * Runs the in-game scene on a 240x320 screen. The constructor queues image paths and scene
 * objects, and load pulls them back in the same order to build the map, player, shot manager and
 * entity vectors. Each frame, the byte state inherited from BaseScreen routes input, update and
 * paint: 3 play, 8 pause menu, 12 stage loading, 13 message, 14 intro, 16 mission failed, 17
 * upgrades, 19 game over. Items, monsters, shots and decorations are copied into spriteOrder
 * behind the player in slot 0, then ordered by height and painted. Panels share panelHalf for
 * their open and close animation, and scripted endings move between states through the goto
 * methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景 — 管理地图、角色、怪物、道具、菜单和界面渲染
 */
public class GameScreen extends BaseScreen
{
    /**
     * Scene objects are taken from the resource queue by load, in the order the constructor queued
     * them. release calls each one's own release method and then sets the field to null, so none
     * of them may be used after release.
     */
    public MapLogic mapView = null;
    public QuestManager questManager = null;
    public GameText gameText = null;
    public PlayerCharacter player = null;
    public ShotManager shotManager = null;
    public ResourceLoader dataLoader;
    /**
     * Animation tables read from /Anim.data and /Animimage.data. animFrames holds one image per
     * entry of animImageData, and endingStart hands all three arrays to an AnimPlayer.
     */
    public Cell[] animData = null;
    public QuestTable[] animImageData = null;
    public Image[] animFrames = null;
    /**
     * Live entity lists, created again by every load. explosions holds Monster effect objects;
     * when one finishes, its state decides the follow-up in updateExplosions, such as the death
     * screen or an ending.
     */
    public Vector items = null;
    public Vector monsters = null;
    public Vector explosions = null;
    public Vector decorations = null;
    /**
     * Sound player. load preloads ids 1 to 4 and 7 to 9, other methods play ids 1 and 5 to 8, and
     * onPause stops ids 0 to 9.
     */
    public SoundManager sounds = null;
    /**
     * Cached arrays of the item and monster vectors. They are allocated only when null, at the
     * vector size of that moment, and reset to null at load steps 2 and 3 or after an item pickup.
     * spriteOrder has 200 slots: slot 0 is the player and the entities follow it.
     */
    public ItemObject[] itemArray = null;
    public Enemy[] monsterArray = null;
    public Widget[] spriteOrder = null;
    /**
     * While true, handleGameInput ignores every key except the two keys that close the dialog;
     * clearDialog resets it.
     */
    public boolean dialogOpen = false;
    public boolean textVisible;
    public int counter = 0;
    /**
     * resetState sets 11 on every load. The value 11 turns on the title intro and selects the
     * shorter pause menu and the retry index 0. The value 2 turns on a quest area and a damage
     * area, 10 blocks play input, and 0 makes load step 19 call player.reset.
     */
    public int stageId = 0;
    /**
     * Static value read at load step 17 and passed to mapView.findRowOf and findColOf to place the
     * player. The closing ending sets it to 25 before reloading.
     */
    public static int startMarker;
    public static int tickCounter = 0;
    public static int sessionFlag = 0;
    /**
     * Current row of messageTable and the position within it, advanced by nextMessageLine.
     */
    public int messageIndex = 0;
    public int messageStep = 0;
    /**
     * Animation ids set by the movement keys while player.state is 0. Pressing fire plays
     * pendingAction and releasing fire plays pendingParam, so a shot uses the animation of the
     * last direction walked. For example, key 4 sets 7 and 5.
     */
    public short pendingAction;
    public short pendingParam;
    /**
     * load fills these fields by calling game.nextImage 23 times, and the constructor queues
     * exactly 23 image paths ahead of the five scene objects. Keep the two lists the same length
     * and in the same order, or every later field, and the object casts, gets the wrong resource.
     */
    public Image imgPanel = null;
    public Image imgHudBar = null;
    public Image imgHudIcons = null;
    public Image imgHudFrame = null;
    public Image imgHudBg = null;
    public Image imgMenuBg = null;
    public Image imgNumbers = null;
    public Image imgIcon = null;
    public Image imgStatus = null;
    public Image imgButton = null;
    public Image imgFont = null;
    public Image imgBar = null;
    public Image imgBadge = null;
    public Image imgArrow = null;
    public Image imgSpark = null;
    public Image imgSlider = null;
    public Image imgSelect = null;
    public Image imgCursor = null;
    public Image imgGlow = null;
    public Image imgWarning = null;
    public Image imgEffect = null;
    public Image imgHero = null;
    public Image imgMap = null;
    public Image imgFlash = null;
    /**
     * Sheet players built in load: cursorAnim cuts imgHudBg into 16x16 tiles for panel borders,
     * barAnim cuts imgBadge into 14x14 cells for upgrade rows, and xpAnim cuts imgFont into 47x11
     * labels. effectAnim is built only by endingStart type 1.
     */
    public AnimPlayer cursorAnim = null;
    public AnimPlayer barAnim = null;
    public AnimPlayer xpAnim = null;
    public AnimPlayer endAnim = null;
    public AnimPlayer effectAnim = null;
    /**
     * Dialog table from DialogLoader. Rows are chosen by messageIndex and columns by messageStep.
     */
    public String[][] messageTable = (String[][])null;
    /**
     * Weapon slot numbers the player owns, rebuilt on each key 65536 press. slotIndex is the
     * position in this list that weapon switching returns to.
     */
    public byte[] slotOrder = new byte[8];
    public int slotIndex = 0;
    /**
     * Index into monsters and monsterArray of the enemy locked by weapon type 3; -1 means no
     * target. updateGame moves the camera toward it, and both fire and the aim overlay read it.
     */
    public int targetIndex = 0;
    Vector queue = new Vector<Object>(10);
    /**
     * dialogType picks how drawDialog draws the dialog: 0 plain lines, 1 framed, 2 framed with a
     * grow and shrink animation, and -1 none. drawWorld shows the short top-of-screen text only
     * while it is -1.
     */
    public boolean dialogActive = false;
    public int dialogType = -1;
    /**
     * Wrapped dialog lines. wrapText only appends to this list, so clearDialog must run before a
     * new text, or the new lines follow the old ones.
     */
    private Vector dialogLines = new Vector<Object>();
    /**
     * Number of paint calls left for the short text at the top of the screen; showDialogText sets
     * it to 30.
     */
    private int dialogTimer = 0;
    /**
     * Wrap width given to showDialog. Text is wrapped at this width minus 10, and framed dialogs
     * are this width plus 40.
     */
    public int wrapWidth = 156;
    private int lineHeight;
    private int linesPerPage = 0;
    /**
     * Index of the first dialog line shown. Paging adds linesPerPage, and arrow keys move it by
     * one line.
     */
    private int scrollOffset = 0;
    private final int cellSize = 20;
    private final int gridRows = 5;
    public int dialogWidth = 0;
    public int dialogHeight = 0;
    private String dialogText;
    private boolean dialogBox = false;
    /**
     * Loaded on first use. The left half of the image is the up marker and the right half is the
     * down marker.
     */
    Image triangleImage = null;
    /**
     * True from gotoAnimate until the intro ends; handleGameInput ignores play keys while it is
     * set.
     */
    private boolean animating;
    /**
     * Shared step counter: the reveal width of the title in intro state 0, the wipe step in intro
     * state 1 and in ending type 2, and the bar offset in intro states 3 and 4. Explosion state 10
     * resets it to 0 for the ending wipe.
     */
    private int animX;
    /**
     * Gray level of the intro title, counted down from 255 by 5 per frame.
     */
    private int fadeAlpha = 0;
    private int scrollY;
    private String[] introLines = null;
    /**
     * Intro phase: 0 title reveal and fade, 1 block wipe, 2 hand-over to play, 3 scrolling text
     * between black bars, 4 bars closing.
     */
    private byte animState = 0;
    private final byte stateIdle = 0;
    private final byte stateFirst = 1;
    private final byte stateSecond = 2;
    private final byte stateThird = 3;
    private final byte stateFourth = 4;
    /**
     * Step counter of the loader. Each step runs one loading action, and the value also drives the
     * progress bar; 100 ends the loading.
     */
    private int loadStep = 0;
    private String[] loadingLines = null;
    /**
     * True while the pause panel is open. Setting it false makes drawMenu shrink the panel and
     * then call gotoGame.
     */
    private boolean showMenu = false;
    public final int dialogPanelW = 210;
    public final int dialogPanelH = 200;
    /**
     * menuCount is the length of the main list (4 or 5). mainOptionCount is the length of the shop
     * list. Both arrays hold label indices into gameText.menuLabels.
     */
    private int menuCount = 0;
    private int mainOptionCount = 0;
    private int[] mainMenuItems;
    private int[] shopItems;
    /**
     * Cursor shared by the main list and the shop list. openMenu puts it on the first row.
     */
    int cursorIndex = 0;
    private int selectedIndex = 0;
    /**
     * Pause panel page: 0 main list, 1 sound and vibration settings, 2 help text, 3 quit prompt, 4
     * shop.
     */
    int subState = 0;
    private final int menuOptNone = 0;
    private final int menuOptA = 1;
    private final int menuOptB = 2;
    private final int menuOptC = 3;
    final int menuOptD = 4;
    /**
     * Entries of the settings page, as indices into gameText.optionNames; choiceCursor picks which
     * setting a key toggles.
     */
    private int[] slotChoices;
    private int choiceCount;
    private byte choiceCursor = 0;
    private byte choiceSelected = 0;
    public int idleTimer = 0;
    private int subTimer = 0;
    private final byte noneIndex = -1;
    private final byte kindA = 0;
    private final byte kindB = 1;
    /**
     * Kills per monster type, held as bytes and indexed by Enemy.type, so types must stay below
     * 26. Cleared on load and at load step 9, and per type when a kill-count quest fires.
     */
    public byte[] killCounts = new byte[26];
    /**
     * Position of the last monster that set off a type-6 quest trigger.
     */
    public int deathX = 0;
    public int deathY = 0;
    /**
     * Half-size of the square clip that drawFadeCircle grows or shrinks by 5 per frame. It is
     * shared by the pause menu, the upgrade panel and type-2 dialogs, so only one of them can
     * animate at a time.
     */
    private int panelHalf = 0;
    public boolean fadeDone = false;
    /**
     * State of drawTransition: the style used last and a step that counts to 120.
     */
    private int transitionType = 0;
    private int transitionStep = 0;
    private final int dirNone = 0;
    private final int dirUp = 1;
    private final int dirLeft = 2;
    private final int dirRight = 3;
    public boolean transitionDone = false;
    /**
     * Colour list passed to GraphicsUtil.drawColorBars for the bands on the mission-failed screen.
     */
    private static int[] gameOverColors = new int[] {6234145, 11944774, 6234145, 0, 3816501, 2829351, 2829351, 1381907, 1381907};
    private boolean upgradeOpen = false;
    public final int screenWidth = 240;
    public final int screenHeight = 200;
    public final int padding = 6;
    /**
     * Maps the six upgrade rows to stat indices 0, 2, 5, 6, 7 and 8. Indices of 5 and above are
     * weapon stats, and the weapon slot they change is the index minus 5.
     */
    public int[] upgradeOrder = null;
    public int upgradeSelected = 0;
    public String[] upgradeTexts =
    {
        "生命回复|当前回复值|下级回复值|下级升级所需经验|当前勋章数|",
        "生命强化|当前生命值|下级生命值|下级升级所需经验|当前勋章数|",
        "步枪强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|",
        "机枪强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|",
        "炸弹强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|",
        "火箭强化|当前攻击值|下级攻击值|下级升级所需经验|当前勋章数|"
    };
    /**
     * Wrapped description of the selected upgrade row and its vertical offset. The offset starts
     * at -80 so the text enters from below the clip window.
     */
    public String[] upgradeLines = null;
    public int textScroll = 0;
    /**
     * Scripted event state. endingType 0 is a countdown, 1 a sequence after the type-10 monster
     * dies, and 2 a closing text sequence. endingOffset holds the countdown digit for type 0 and
     * the height of the black bars for type 1.
     */
    public boolean endingActive = false;
    public int endingOffset = 0;
    public int fadeLevel = 0;
    public byte endingType = 0;
    public byte endingPhase = 0;
    /**
     * Cleared during ending type 2 to block play keys and the pause menu; set again when that
     * ending reloads the stage.
     */
    public boolean inputEnabled = true;
    /**
     * Position of the type-10 monster minus 60 on each axis. Later code adds 72 - 12 = 60 back to
     * reach the monster's position, and draws imgFlash with its top-left corner here.
     */
    public int deathAnchorX = 0;
    public int deathAnchorY = 0;
    private String[] endingLines = null;
    private byte lineIndex = 0;
    private boolean specialEvent = false;
    private int ticks = 0;
    public int scrollTime = 0;
    /**
     * Revealed pixel width of each ending line; the clip width grows 3 pixels per frame for the
     * line at lineIndex.
     */
    private int[] lineRevealWidths = null;
    public Image logoImage = null;
    /**
     * Frame counter of the game-over screen; scrolling and the return to the title both depend on
     * it.
     */
    public int gameOverTimer = 0;
    public String[] gameOverLines = null;

    /**
     * 构造函数 — 登记需要加载的图片和场景对象
     */
    public GameScreen(GameCanvas game)
    {
        // Keep the game reference before the scene objects below are built, since each of them is
        // given this.game.
        this.game = game;
        // Queue order matters: load reads the same entries back with game.nextImage and
        // game.nextObject and casts the objects to these exact types.
        resources = new Vector<Object>();
        resources.addElement("/font_1.png");
        resources.addElement("/JJ3_modeUI_A.png");
        resources.addElement("/JJ3_modeUI_B.png");
        resources.addElement("/face.png");
        resources.addElement("/JJ3_statusBar_A.png");
        resources.addElement("/JJ3_menu_black_2.png");
        resources.addElement("/JJ3_mun_1.png");
        resources.addElement("/JJ3_mun_2.png");
        resources.addElement("/gameover.png");
        resources.addElement("/JJ3_statusBar_B.png");
        resources.addElement("/JJ3_statusBar_C.png");
        resources.addElement("/JJ3_statusBar_D.png");
        resources.addElement("/JJ3_statusBar_E.png");
        resources.addElement("/JJ3_statusBar_F.png");
        resources.addElement("/JJ3_statusBar_G.png");
        resources.addElement("/JJ3_statusBar_H.png");
        resources.addElement("/JJ3_statusBar_I.png");
        resources.addElement("/JJ3_arrows03.png");
        resources.addElement("/JJ3_playFire.png");
        resources.addElement("/green_number_m.png");
        resources.addElement("/JJ3_modeUI_C.png");
        resources.addElement("/JJ3_menu_caption_E.png");
        resources.addElement("/JJ3_superFire.png");
        resources.addElement(new GameText());
        resources.addElement(new QuestManager(this.game));
        resources.addElement(new MapLogic(this.game));
        resources.addElement(new PlayerCharacter(this.game));
        resources.addElement(new ShotManager(this.game));
    }

    /**
     * 加载游戏数据 — 初始化地图、玩家、敌人等资源
     */
    public void load()
    {
        // Must run before any update or paint, as those methods use mapView, player, shotManager
        // and the vectors without null checks.
        GraphicsUtil.logMessage("******Game Create start*****");
        // Every load starts from stage 11 and an empty weapon-slot list.
        resetState();
        dataLoader = new ResourceLoader();
        // animImageData gets a fresh 103-slot array and is then replaced by the array the loader
        // returns, so the length used below comes from the data file.
        animData = dataLoader.loadAnimations("/Anim.data");
        animImageData = new QuestTable[103];
        animImageData = dataLoader.loadImageGroups("/Animimage.data");
        animFrames = new Image[animImageData.length];
        // Loads one /Anim<i>.png per image group; for example, i = 3 gives /Anim3.png.
        for (int i = 0; i < animImageData.length; i++)
        {
            if (i == 17)
            {
                animFrames[i] = GraphicsUtil.loadImage(new StringBuffer("/Anim").append(i).append(".png").toString());
            }
            else
            {
                animFrames[i] = GraphicsUtil.loadImage(new StringBuffer("/Anim").append(i).append(".png").toString());
            }
        }
        // Fresh vectors drop every entity left from an earlier load.
        items = new Vector();
        monsters = new Vector();
        explosions = new Vector();
        decorations = new Vector();
        // Takes images in queue order; the 23 calls match the 23 image paths the constructor
        // queued.
        imgPanel = game.nextImage();
        imgHudBar = game.nextImage();
        imgHudIcons = game.nextImage();
        imgHudFrame = game.nextImage();
        imgHudBg = game.nextImage();
        imgMenuBg = game.nextImage();
        imgNumbers = game.nextImage();
        imgIcon = game.nextImage();
        this.imgStatus = game.nextImage();
        imgButton = game.nextImage();
        imgFont = game.nextImage();
        imgBar = game.nextImage();
        imgBadge = game.nextImage();
        imgArrow = game.nextImage();
        imgSpark = game.nextImage();
        imgSlider = game.nextImage();
        imgSelect = game.nextImage();
        imgCursor = game.nextImage();
        imgGlow = game.nextImage();
        imgWarning = game.nextImage();
        imgMap = game.nextImage();
        imgFlash = game.nextImage();
        imgHero = game.nextImage();
        // The five objects come back in the order GameText, QuestManager, MapLogic,
        // PlayerCharacter, ShotManager. A different order makes these casts throw
        // ClassCastException.
        gameText = (GameText)game.nextObject();
        questManager = (QuestManager)game.nextObject();
        // Each object is created right after it is taken, so later objects can find the earlier
        // ones ready.
        questManager.startQuest();
        mapView = (MapLogic)game.nextObject();
        mapView.create();
        player = (PlayerCharacter)game.nextObject();
        player.create();
        shotManager = (ShotManager)game.nextObject();
        shotManager.create();
        // Cell sizes in pixels, which decide how each sheet is cut into frames.
        cursorAnim = new AnimPlayer(imgHudBg, 16, 16);
        barAnim = new AnimPlayer(imgBadge, 14, 14);
        xpAnim = new AnimPlayer(imgFont, 47, 11);
        // Kept across loads if already present. Its 200 slots must cover the player plus every
        // item, monster, shot and decoration index used by the sort and update code.
        if (spriteOrder == null)
        {
            spriteOrder = new Widget[200];
        }
        // Kill counts are cleared on each load.
        messageTable = new DialogLoader().loadDialogs();
        for (int i = 0; i < killCounts.length; i++)
        {
            killCounts[i] = 0;
        }
        // The stage progress record is loaded before the map and player setup and again after it,
        // so the saved player values outlast the setup.
        game.inputHandler.load();
        mapView.loadMapData();
        player.reset();
        mapView.initDraw();
        game.inputHandler.load();
        game.soundManager.load(true);
        // Preloads the sound ids that later code plays.
        sounds = new SoundManager(game);
        sounds.load(2);
        sounds.load(3);
        sounds.load(4);
        sounds.load(1);
        sounds.load(7);
        sounds.load(8);
        sounds.load(9);
        // Removes any shots or effects added while the objects were being created.
        shotManager.shots.removeAllElements();
        explosions.removeAllElements();
        GraphicsUtil.logMessage("******Game Create finish*********");
    }

    /**
     * 处理输入事件 — 按当前状态分发按键
     */
    public void handleInput()
    {
        // Routes keys by state. States 16 and 17 use updateLevelEnd and updateUpgrade, which read
        // pressedKeys even though their names say update; states 12, 14 and 19 ignore keys.
        switch (state)
        {
            case 3:
                handleGameInput();
                break;
            case 8:
                handleMenuInput();
                break;
            case 13:
                handleMessageInput();
                break;
            case 16:
                updateLevelEnd();
                break;
            case 17:
                updateUpgrade();
                break;
            default:
                break;
        }
    }

    /**
     * Expects load to have run: it calls release on mapView, player, shotManager, questManager and
     * sounds and empties the vectors without null checks. Drawing or updating after this call
     * would fail on the null fields.
     */
    public void release()
    {
        GraphicsUtil.logMessage("******Game Release start*********");
        System.out.println(" Game Release start");
        mapView.release();
        mapView = null;
        player.release();
        player = null;
        shotManager.release();
        shotManager = null;
        dataLoader = null;
        animData = null;
        animImageData = null;
        // Clears each frame slot before dropping the array.
        for (int i = 0; i < animFrames.length; i++)
        {
            animFrames[i] = null;
        }
        animFrames = null;
        items.removeAllElements();
        items = null;
        monsters.removeAllElements();
        monsters = null;
        itemArray = null;
        spriteOrder = null;
        questManager.release();
        questManager = null;
        imgHudBar = null;
        imgHudIcons = null;
        imgIcon = null;
        imgHudBg = null;
        imgMap = null;
        cursorAnim = null;
        imgHudFrame = null;
        imgNumbers = null;
        imgNumbers = null;
        gameText = null;
        this.imgStatus = null;
        explosions.removeAllElements();
        explosions = null;
        decorations.removeAllElements();
        decorations = null;
        imgPanel = null;
        imgCursor = null;
        imgMenuBg = null;
        imgButton = null;
        imgFont = null;
        imgBar = null;
        imgBadge = null;
        imgArrow = null;
        imgSpark = null;
        imgSlider = null;
        imgSelect = null;
        barAnim = null;
        xpAnim = null;
        monsterArray = null;
        imgWarning = null;
        imgGlow = null;
        imgFlash = null;
        effectAnim = null;
        imgHero = null;
        sounds.close2();
        sounds = null;
        imgEffect = null;
        // Short pause after the release, done before the finish log line.
        GraphicsUtil.pause(30);
        GraphicsUtil.logMessage("******Game Release finish*********");
    }

    /**
     * Each state paints the world first where one is needed, then its own overlay; paintSoftKeys
     * runs last so the soft-key labels stay on top.
     */
    public void paint(Graphics graphics)
    {
        switch (state)
        {
            case 3:
                drawWorld(graphics);
                break;
            case 8:
                drawWorld(graphics);
                drawMenu(graphics);
                break;
            case 12:
                drawLoading(graphics);
                break;
            case 13:
                drawWorld(graphics);
                // Centres the dialog on the 240x320 screen. A message dialog from nextMessageLine
                // has wrapWidth 210, so dialogWidth is 250 and x = (240 - 250) / 2 = -5.
                drawDialog(graphics, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2, state);
                break;
            case 14:
                // During the intro the player is not painted here. drawSortedSprites is not called
                // either, and drawIntroAnim paints the player only in intro states 3 and 4. Only
                // shots of type 12 are shown.
                mapView.paint(graphics);
                for (int i = 0; i < monsters.size(); i++)
                {
                    // Allocated at the monster count of the first frame that needs it.
                    if (monsterArray == null)
                    {
                        monsterArray = new Enemy[monsters.size()];
                    }
                    monsterArray[i] = (Enemy)monsters.elementAt(i);
                    monsterArray[i].paint(graphics);
                }
                for (int i = 0; i < shotManager.shots.size(); i++)
                {
                    if (((Actor)shotManager.shots.elementAt(i)).type == 12)
                    {
                        ((Actor)shotManager.shots.elementAt(i)).paint(graphics);
                    }
                }
                drawExplosions(graphics);
                drawDecorations(graphics);
                drawHud(graphics);
                drawIntroAnim(graphics);
                break;
            case 16:
                drawWorld(graphics);
                drawMissionFail(graphics);
                break;
            case 17:
                drawWorld(graphics);
                drawUpgrade(graphics);
                break;
            case 19:
                drawGameOver(graphics);
                break;
            default:
                break;
        }
        game.paintSoftKeys(graphics);
    }

    /**
     * State 13 only refreshes sprite slots, so the world stays still under a message. State 14
     * runs shots, items, effects and decorations, but not monsters or the player.
     */
    public void update()
    {
        switch (state)
        {
            case 3:
                updateGame();
                break;
            case 8:
                updateMenu();
                break;
            case 12:
                updateLoading();
                break;
            case 13:
                refreshSprites();
                break;
            case 14:
                shotManager.updateShots();
                updateItems();
                updateExplosions();
                updateDecorations();
                updateIntroAnim();
                break;
            case 17:
                updateUpgradeScroll();
                break;
            case 19:
                updateGameOver();
                break;
            default:
                break;
        }
    }

    /**
     * 重置武器槽顺序和关卡编号
     */
    public void resetState()
    {
        // Called from load, so every new game starts on stage 11.
        slotOrder = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        stageId = 11;
        sessionFlag = 0;
    }

    public void gotoGame()
    {
        // Shared way back to play, used after the intro, the loader, the menus and type-2 dialogs.
        setState((byte)3);
        game.setSoftKeys(6, 9);
        onEnterGame();
        GraphicsUtil.logMessage(" ***GotoGame***");
    }

    private void onEnterGame() {}

    /**
     * Draw order from back to front: map, lock-on markers, height-ordered sprites, the other
     * shots, effects, HUD, effects of state 1 above the HUD, the ending overlay, and last the
     * short top text.
     */
    private void drawWorld(Graphics graphics)
    {
        mapView.paint(graphics);
        // Shots of type 11 in phase 1 draw their secondSprite at the shot's target tile.
        // update runs inside paint, so the marker animates once per repaint.
        for (int i = 0; i < shotManager.shots.size(); i++)
        {
            if (((Actor)shotManager.shots.elementAt(i)).type == 11 && ((Actor)shotManager.shots
                    .elementAt(i)).phase == 1)
            {
                ((Actor)shotManager.shots.elementAt(i)).secondSprite.update();
                ((Actor)shotManager.shots.elementAt(i)).secondSprite
                .draw(graphics,
                      game.gameData.mapView.screenX(((Actor)shotManager.shots
                                                     .elementAt(i)).targetX),
                      game.gameData.mapView.screenY(((Actor)shotManager.shots
                                                     .elementAt(i)).targetY));
            }
        }
        drawSortedSprites(graphics);
        for (int i = 0; i < shotManager.shots.size(); i++)
        {
            // Type 7 shots are left out here because drawSortedSprites has already drawn them
            // beneath the sprites.
            if (((Actor)shotManager.shots.elementAt(i)).type != 7)
            {
                ((Actor)shotManager.shots.elementAt(i)).paint(graphics);
            }
        }
        drawExplosions(graphics);
        drawHud(graphics);
        for (int i = 0; i < explosions.size(); i++)
        {
            if (((Monster)explosions.elementAt(i)).state == 1)
            {
                ((Monster)explosions.elementAt(i)).paint(graphics);
            }
        }
        drawEnding(graphics);
        if (dialogType < 0)
        {
            drawDialogTitle(graphics);
        }
    }

    /**
     * Fills spriteOrder behind the player's slot 0 so the world can be drawn while updates are
     * paused. Layout: items from slot 1, then monsters, then one slot at 2 + items + monsters that
     * every type-7 shot overwrites, then decorations at 1 + items + monsters + all shots. With 2
     * items, 3 monsters and 4 shots, items use slots 1 and 2, monsters 3 to 5, the type-7 shot
     * slot 7, and the first decoration slot 10.
     */
    private void collectSprites()
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (itemArray == null)
            {
                itemArray = new ItemObject[items.size()];
            }
            itemArray[i] = (ItemObject)items.elementAt(i);
            spriteOrder[i + 1] = itemArray[i];
        }
        for (int i = 0; i < monsters.size(); i++)
        {
            if (monsterArray == null)
            {
                monsterArray = new Enemy[monsters.size()];
            }
            monsterArray[i] = (Enemy)monsters.elementAt(i);
            spriteOrder[i + 1 + items
                        .size()] = monsterArray[i];
        }
        for (int i = 0; i < shotManager.shots.size(); i++)
        {
            if (((Actor)shotManager.shots.elementAt(i)).type == 7)
            {
                spriteOrder[2 + items
                            .size() + monsters
                            .size()] = (Actor)shotManager.shots.elementAt(i);
            }
        }
        for (int i = 0; i < decorations.size(); i++)
        {
            spriteOrder[i + 1 + items
                        .size() + monsters
                        .size() + shotManager.shots
                        .size()] = (Decoration)decorations.elementAt(i);
        }
    }

    /**
     * 按纵坐标调整精灵顺序后依次绘制
     */
    private void drawSortedSprites(Graphics graphics)
    {
        // Slot 0 is set to the player every frame before sorting.
        spriteOrder[0] = player;
        // Type 7 shots are painted first, so they appear under every sprite.
        for (int i = 0; i < shotManager.shots.size(); i++)
        {
            if (((Actor)shotManager.shots.elementAt(i)).type == 7)
            {
                ((Actor)shotManager.shots.elementAt(i)).paint(graphics);
            }
        }
        // Visits slots 0 to items + monsters + shots + decorations: the player, the entities, the
        // shot slots and the decorations behind them.
        for (int i = 0; i < monsters
                .size() + items
                .size() + decorations
                .size() + shotManager.shots.size() + 1; i++)
        {
            // best becomes the last later slot whose sprite lies within 40 px horizontally of
            // sprite i and has a smaller originY than it. That sprite is swapped into slot i and
            // painted now. For example, if the player is at y 100 and a monster 20 px away is at y
            // 80, they swap, so the monster is drawn first and the player on top.
            int best = i;
            for (int j = i + 1; j < monsters
                    .size() + items
                    .size() + decorations
                    .size() + shotManager.shots.size() + 1; j++)
            {
                if (spriteOrder[i] != null && spriteOrder[j] != null &&
                        Math.abs(spriteOrder[i].originX - spriteOrder[j].originX) < 40 &&
                        spriteOrder[i].originY > spriteOrder[j].originY)
                {
                    best = j;
                }
            }
            // Swaps slots best and i; null slots move too but are skipped below.
            Widget widget = spriteOrder[best];
            spriteOrder[best] = null;
            spriteOrder[best] = spriteOrder[i];
            spriteOrder[i] = null;
            spriteOrder[i] = widget;
            if (spriteOrder[i] != null)
            {
                // During the intro the player is skipped here, so only drawIntroAnim paints it.
                if (state == 14)
                {
                    if (!spriteOrder[i].equals(player))
                    {
                        spriteOrder[i].paint(graphics);
                    }
                }
                else
                {
                    spriteOrder[i].paint(graphics);
                }
            }
        }
    }

    private void handleGameInput()
    {
        // 0x4020 combines key bits 0x4000 and 0x20, the same codes as the fire cases below.
        // Pressing either closes the dialog, and releasing either stops the player and its looping
        // animation.
        if (dialogOpen)
        {
            if ((game.pressedKeys & 0x4020) != 0)
            {
                clearDialog();
            }
            if ((game.releasedKeys & 0x4020) != 0)
            {
                player.setMoveCommand(0);
                player.sprite.setLooping(false);
            }
        }
        else
        {
            // No play input while dead, during the intro, in player state 2, during a scripted
            // ending, while auto-moving, or on stage 10.
            if (!player.alive || animating || player.state == 2 || !inputEnabled)
            {
                return;
            }
            if (player.autoMoving)
            {
                return;
            }
            if (stageId == 10)
            {
                return;
            }
            // Compares the whole key mask with single codes, so two keys held in one frame match
            // no case. Each movement pair (a low code and a high code) sets the move command 1 to
            // 4 in player state 0, or 7 to 10 in the other state.
            switch (game.pressedKeys)
            {
                // Key 1 opens the upgrade panel.
                case 1:
                    gotoCharacterUpgrade();
                    break;
                // Key 2 switches player.state between 0 (downgrade) and 1 (upgrade), but only
                // while the player is not moving.
                case 2:
                    if (player.state == 0)
                    {
                        if (player.moveCommand == 0)
                        {
                            player.state = 1;
                            player.startAction();
                        }
                        break;
                    }
                    if (player.moveCommand == 0)
                    {
                        player.state = 0;
                        player.endAction();
                    }
                    break;
                case 4:
                case 1024:
                    // With weapon type 3, the movement keys step the lock-on target instead of
                    // walking. Codes 4/1024 and 16/4096 pass 0 as the last argument, and 64/8192
                    // and 256/2048 pass 1.
                    if (player.weaponType == 3)
                    {
                        targetIndex = player.weapons[player.weaponType].findNextTarget(player.pixelX, player.pixelY, player.weapons[player.weaponType].range, targetIndex, 0);
                        break;
                    }
                    // In state 0 the key also records the fire and stop animations of this heading
                    // in pendingAction and pendingParam.
                    if (player.state == 0)
                    {
                        player.setMoveCommand(3);
                        player.setAction(3);
                        pendingAction = 7;
                        pendingParam = 5;
                        player.sprite.setAnimation((short)6);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(9);
                    player.setAction(3);
                    player.sprite.setAnimation((short)9);
                    player.sprite.setLooping(true);
                    break;
                // Key 8 enters or leaves weapon type 3 if slot 3 is owned. Entering clears the
                // target, so a release of key 65536 or a movement key is needed to pick one.
                // Leaving only works once shotManager.ready is set and returns to
                // slotOrder[slotIndex].
                case 8:
                    if (player.weaponSlots[3] != -1)
                    {
                        if (player.weaponType == 3)
                        {
                            if (shotManager.ready)
                            {
                                player.weaponType = slotOrder[slotIndex];
                            }
                            break;
                        }
                        targetIndex = -1;
                        player.weaponType = 3;
                    }
                    break;
                case 16:
                case 4096:
                    if (player.weaponType == 3)
                    {
                        targetIndex = player.weapons[player.weaponType].findNextTarget(player.pixelX, player.pixelY, player.weapons[player.weaponType].range, targetIndex, 0);
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(1);
                        player.setAction(1);
                        pendingAction = 12;
                        pendingParam = 10;
                        player.sprite.setAnimation((short)11);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(7);
                    player.setAction(1);
                    player.sprite.setAnimation((short)14);
                    player.sprite.setLooping(true);
                    break;
                case 32:
                case 16384:
                    try
                    {
                        // Fire inside tile rows 8 to 13 and columns 5 to 9 of stage 2 first asks
                        // the quest manager for trigger kind 1. If it fires, the shot is skipped.
                        // An exception is printed and firing continues.
                        if (player.tileRow > 7 && player.tileRow < 14 && player.tileCol > 4 && player.tileCol < 10
                                && stageId == 2
                                && game.gameData.questManager.checkQuest(game.gameData.stageId, 0, 1, 0, 1))
                        {
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println("quest Error");
                    }
                    // Ends with a top message if the current slot is empty or the magazine at that
                    // slot's weapon index is negative.
                    if (player.weaponSlots[player.weaponType] == -1)
                    {
                        showDialogText(gameText.weaponMessages[1]);
                        break;
                    }
                    if (player.weapons[player.weaponSlots[player.weaponType]].magazine < 0)
                    {
                        showDialogText(gameText.weaponMessages[4]);
                        break;
                    }
                    // Weapon type 3 fires only in state 0, with a positive magazine, a chosen
                    // target and shotManager.ready. The shot starts at the target's x and y 0, aims
                    // at the target, and clears shotManager.ready, so no second shot goes out until
                    // the shot manager sets it again.
                    if (player.weaponType == 3)
                    {
                        if (player.state == 0)
                        {
                            if (player.weapons[player.weaponType].magazine <= 0)
                            {
                                showDialogText(gameText.weaponMessages[3]);
                                break;
                            }
                            if (targetIndex != -1 && shotManager.ready)
                            {
                                shotManager.ready = false;
                                if (targetIndex != -1)
                                {
                                    shotManager.addShot(game.gameData.monsterArray[targetIndex].getX(), 0, 13, player.weapons[player.weaponType].damage, 2,
                                                  game.gameData.monsterArray[targetIndex].getX(),
                                                  game.gameData.monsterArray[targetIndex].getY(), 0, 0);
                                    player.weapons[player.weaponType].magazine--;
                                }
                            }
                        }
                        break;
                    }
                    if (player.state == 0)
                    {
                        // Out of ammo when the reserve is 0 or less and the magazine is 0 or less,
                        // or for weapon 2 below 0. Weapon 1 then opens purchase id 4 and the
                        // others show message 3.
                        if ((player.weaponType != 2 && player.weapons[player.weaponType].magazine <= 0
                                || player.weaponType == 2 && player.weapons[player.weaponType].magazine < 0)
                                && player.weapons[player.weaponType].ammo <= 0)
                        {
                            if (player.weaponType == 1)
                            {
                                M_Midlet.instance.buyItem(4);
                                break;
                            }
                            showDialogText(gameText.weaponMessages[3]);
                            break;
                        }
                        // Weapon 2 fires through move command 5 and keeps the current animation;
                        // the others switch to the recorded fire animation.
                        if (player.weaponType == 2)
                        {
                            player.setMoveCommand(5);
                            break;
                        }
                        player.setMoveCommand(5);
                        player.sprite.setAnimation(pendingAction);
                        player.sprite.setLooping(true);
                    }
                    break;
                case 64:
                case 8192:
                    if (player.weaponType == 3)
                    {
                        targetIndex = player.weapons[player.weaponType].findNextTarget(player.pixelX, player.pixelY, player.weapons[player.weaponType].range, targetIndex, 1);
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(2);
                        player.setAction(2);
                        pendingAction = 17;
                        pendingParam = 15;
                        player.sprite.setAnimation((short)16);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(8);
                    player.setAction(2);
                    player.sprite.setAnimation((short)19);
                    player.sprite.setLooping(true);
                    break;
                // Key 128 drops a bomb unless the lock-on weapon is active.
                case 128:
                    if (player.weaponType != 3)
                    {
                        player.dropBomb();
                    }
                    break;
                case 256:
                case 2048:
                    if (player.weaponType == 3)
                    {
                        targetIndex = player.weapons[player.weaponType].findNextTarget(player.pixelX, player.pixelY, player.weapons[player.weaponType].range, targetIndex, 1);
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(4);
                        player.setAction(4);
                        pendingAction = 2;
                        pendingParam = 0;
                        player.sprite.setAnimation((short)1);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(10);
                    player.setAction(4);
                    player.sprite.setAnimation((short)4);
                    player.sprite.setLooping(true);
                    break;
                // Key 512 switches weapon type 2 on or off if slot 2 is owned. Leaving returns to
                // slotOrder[slotIndex], and entering clears the target only when
                // shotManager.ready is set.
                case 512:
                    if (player.weaponSlots[2] != -1)
                    {
                        if (player.weaponType == 2)
                        {
                            player.weaponType = slotOrder[slotIndex];
                            break;
                        }
                        player.weaponType = 2;
                        if (shotManager.ready)
                        {
                            targetIndex = -1;
                        }
                    }
                    break;
                case 32768:
                    openMenu();
                    break;
                case 65536:
                {
                    // Collects owned slots from 0 to length - 3, so the last two slots are never
                    // cycled. For example, if slots 0 and 2 are owned, slotOrder starts 0, 2 and
                    // count is 2. The first press moves slotIndex to 1 (weapon 2), and the next
                    // press wraps to 0. Entries past count keep old values.
                    int count = 0;
                    for (int slot = 0; slot < player.weaponSlots.length - 2; slot++)
                    {
                        if (player.weaponSlots[slot] != -1)
                        {
                            slotOrder[count] = (byte)slot;
                            count++;
                        }
                    }
                    // With fewer than two owned weapons, only message 2 is shown and weaponType
                    // stays the same.
                    if (count > 1)
                    {
                        if (slotIndex < count - 1)
                        {
                            slotIndex++;
                            player.weaponType = slotOrder[slotIndex];
                        }
                        else
                        {
                            slotIndex = 0;
                            player.weaponType = slotOrder[slotIndex];
                        }
                    }
                    else if (count > 0)
                    {
                        showDialogText(gameText.weaponMessages[2]);
                    }
                    else
                    {
                        showDialogText(gameText.weaponMessages[2]);
                    }
                    // Clears the target once the selected weapon is no longer the lock-on type and
                    // shotManager.ready is set.
                    if (player.weaponType != 3 && shotManager.ready)
                    {
                        targetIndex = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            // Releasing a movement key stops the player. In state 0 it also plays the standing
            // animation of that heading (5, 10, 15 or 0); with the lock-on weapon it does nothing.
            switch (game.releasedKeys)
            {
                case 4:
                case 1024:
                    if (player.weaponType == 3)
                    {
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(0);
                        player.setAction(0);
                        player.sprite.setAnimation((short)5);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(0);
                    player.setAction(0);
                    break;
                case 16:
                case 4096:
                    if (player.weaponType == 3)
                    {
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(0);
                        player.setAction(0);
                        player.sprite.setAnimation((short)10);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(0);
                    player.setAction(0);
                    break;
                // Releasing fire plays the stop animation recorded by the last movement key.
                case 32:
                case 16384:
                    if (player.state == 0)
                    {
                        player.setMoveCommand(0);
                        player.sprite.setAnimation(pendingParam);
                        player.sprite.setLooping(true);
                    }
                    break;
                case 64:
                case 8192:
                    if (player.weaponType == 3)
                    {
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(0);
                        player.setAction(0);
                        player.sprite.setAnimation((short)15);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(0);
                    player.setAction(0);
                    break;
                case 256:
                case 2048:
                    if (player.weaponType == 3)
                    {
                        break;
                    }
                    if (player.state == 0)
                    {
                        player.setMoveCommand(0);
                        player.setAction(0);
                        player.sprite.setAnimation((short)0);
                        player.sprite.setLooping(true);
                        break;
                    }
                    player.setMoveCommand(0);
                    player.setAction(0);
                    break;
                // If the weapon cycle on key 65536 ended on the lock-on weapon, releasing the key
                // locks onto the nearest enemy and stops the player.
                case 65536:
                    if (player.weaponType == 3)
                    {
                        targetIndex = player.weapons[player.weaponType].findNearestTarget(player.pixelX, player.pixelY, player.weapons[player.weaponType].range);
                        player.setMoveCommand(0);
                        player.sprite.setAnimation(pendingParam);
                        player.sprite.setLooping(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateGame()
    {
        // Counter wraps back to 1 when it reaches 10000, so it never grows without limit.
        shotManager.shotIndex++;
        if (shotManager.shotIndex == 10000)
        {
            shotManager.shotIndex = 1;
        }
        // While a quest script runs and the player lives, only the quest advances and the world
        // stays still.
        if (game.gameData.questManager.active && player.alive)
        {
            questManager.advanceQuest(questManager.questId);
        }
        else
        {
            shotManager.updateShots();
            spriteOrder[0] = player;
            if (player.alive)
            {
                // With a lock-on target, the camera is nudged toward that enemy. Otherwise it
                // follows the player, unless an ending controls it.
                if (player.weaponType == 3 && targetIndex != -1)
                {
                    Enemy target = (Enemy)monsters.elementAt(targetIndex);
                    game.gameData.mapView.nudgeScroll(target.tileX, target.tileY, target.getX(), target.getY());
                }
                else if (!endingActive)
                {
                    mapView.updateScroll(player.currentAction, player.pixelX, player.pixelY, player
                                         .tileOffsetX, player
                                         .tileOffsetY);
                }
                // Position first, then tile events, then the player's own update, so events see
                // the new tile.
                player.updatePosition();
                player.updateMovement();
                player.update();
            }
            // updateMonsters may return early after a kill; the later steps still run every frame.
            updateItems();
            updateMonsters();
            updateExplosions();
            updateEnding();
            updateDecorations();
        }
    }

    /**
     * Switches to the message state and plays sound 5. The world keeps painting under the dialog
     * but stops updating.
     */
    public void gotoMessage()
    {
        setState((byte)13);
        game.setSoftKeys(10, 8);
        sounds.play(5);
        GraphicsUtil.logMessage("*******GotoMessage********");
    }

    private void refreshSprites()
    {
        collectSprites();
    }

    private void handleMessageInput()
    {
        // Fire and confirm codes page forward or close, 1024 and 2048 scroll by one line, and
        // 65536 closes. For a type-2 dialog, closing clears dialogActive, and drawDialog then
        // shrinks it and calls gotoGame.
        switch (game.pressedKeys)
        {
            case 32:
            case 16384:
            case 32768:
                scrollDialog(0);
                break;
            case 1024:
                scrollDialog(-1);
                break;
            case 2048:
                scrollDialog(1);
                break;
            case 65536:
                scrollDialog(2);
                break;
            default:
                break;
        }
        switch (game.releasedKeys)
        {
            default:
                return;
        }
    }

    /**
     * style is the caller's state; 8, the pause menu, uses fixed marker positions inside the
     * 210-wide panel. The markers bob by one pixel, switching every 8 frames through frameCounter
     * / 8 % 2.
     */
    public void drawDialog(Graphics graphics, int x, int y, int style)
    {
        switch (dialogType)
        {
            case 0:
                if (triangleImage == null)
                {
                    triangleImage = GraphicsUtil.loadImage("/sanjiao.png");
                }
                switch (style)
                {
                    case 8:
                        if (canScrollUp())
                        {
                            // The left half of the image is the up marker; below, the right half,
                            // taken from x = width / 2, is the down marker.
                            GraphicsUtil.drawImageClipped(graphics, x + 105 - 35, y - 10 - (game
                                                          .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                          .getWidth() / 2, triangleImage
                                                          .getHeight(), 0, 0, triangleImage);
                        }
                        if (canScrollDown())
                        {
                            GraphicsUtil.drawImageClipped(graphics, x + 105 - 35, y + 200 - 100 + (game
                                                          .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                          .getWidth() / 2, triangleImage
                                                          .getHeight(), triangleImage
                                                          .getWidth() / 2, 0, triangleImage);
                        }
                        break;
                    default:
                        if (canScrollUp())
                        {
                            GraphicsUtil.drawImageClipped(graphics, x + dialogWidth / 2, y - 10 - (game
                                                          .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                          .getWidth() / 2, triangleImage
                                                          .getHeight(), 0, 0, triangleImage);
                        }
                        if (canScrollDown())
                        {
                            GraphicsUtil.drawImageClipped(graphics, x + dialogWidth / 2, y + dialogHeight + 120 + (game
                                                          .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                          .getWidth() / 2, triangleImage
                                                          .getHeight(), triangleImage
                                                          .getWidth() / 2, 0, triangleImage);
                        }
                        break;
                }
                drawDialogLines(graphics, x, y);
                break;
            case 1:
                drawDialogFrame(graphics, x, y);
                drawDialogLines(graphics, x + 20, y + 5);
                break;
            // Type 2 grows its panel before drawing text, and once closed it shrinks. When the
            // shrink finishes, dialogType goes back to -1 and play resumes.
            case 2:
                if (dialogActive)
                {
                    if (drawFadeCircle(graphics, x, y, dialogWidth, dialogHeight, true))
                    {
                        drawDialogFrame(graphics, x, y);
                        drawDialogLines(graphics, x + 20, y + 5);
                    }
                    break;
                }
                if (drawFadeCircle(graphics, x, y, dialogWidth, dialogHeight, false))
                {
                    dialogType = -1;
                    gotoGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A new call replaces the text and restarts the 30-paint timer.
     */
    public void showDialogText(String text)
    {
        dialogTimer = 30;
        dialogText = text;
    }

    /**
     * Counts down once per paint, so the text stays for 30 repaints.
     */
    public void drawDialogTitle(Graphics graphics)
    {
        if (dialogTimer > 0)
        {
            if (dialogText != null)
            {
                graphics.setColor(16777215);
                graphics.setFont(GraphicsUtil.smallFont);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 120.
                graphics.drawString(dialogText, 120, 15, 17);
            }
            dialogTimer--;
            if (dialogTimer == 0)
            {
                dialogTimer = 0;
                dialogText = null;
            }
        }
    }

    /**
     * Wraps at width - 10, records the page size and computes the box size. With null text it
     * keeps the current lines and only lays them out again. Any earlier lines remain unless
     * clearDialog ran first.
     */
    public void showDialog(String text, int width, int lines, int type)
    {
        scrollOffset = 0;
        wrapWidth = width;
        linesPerPage = lines;
        if (text != null)
        {
            wrapText(text, width - 10);
        }
        dialogType = type;
        // The font height is read after wrapping; layoutDialog needs it for the box height.
        lineHeight = GraphicsUtil.getFontHeight();
        layoutDialog();
        GraphicsUtil.logMessage("*******setDialogMessage*******");
    }

    /**
     * Framed types add 40 to the width and two extra line rows to the height. With a font height
     * of 16 and 4 lines per page, the height is 4 * 17 + 10 + 2 * 17 = 112.
     */
    private void layoutDialog()
    {
        switch (dialogType)
        {
            case 0:
                dialogBox = false;
                break;
            case 1:
                dialogBox = true;
                dialogActive = true;
                dialogWidth = wrapWidth + 40;
                dialogHeight = linesPerPage * (lineHeight + 1) + 10 + 2 * (lineHeight + 1);
                break;
            case 2:
                dialogBox = true;
                dialogActive = true;
                dialogWidth = wrapWidth + 40;
                dialogHeight = linesPerPage * (lineHeight + 1) + 10 + 2 * (lineHeight + 1);
                // Type 2 starts its grow animation from size 0.
                panelHalf = 0;
                break;
            default:
                break;
        }
    }

    private void drawDialogFrame(Graphics graphics, int x, int y)
    {
        if (dialogBox)
        {
            // Tiles the border from 16x16 cells of cursorAnim around the full dialog size.
            GraphicsUtil.drawTileFrame(graphics, cursorAnim, dialogWidth, dialogHeight, 16, 16, x, y);
            drawDialogArrows(graphics, x, y);
        }
        else
        {
            drawDialogArrows(graphics, x, y);
        }
    }

    private void drawDialogArrows(Graphics graphics, int x, int y)
    {
        if (triangleImage == null)
        {
            triangleImage = GraphicsUtil.loadImage("/sanjiao.png");
        }
        switch (state)
        {
            case 8:
                if (canScrollUp())
                {
                    GraphicsUtil.drawImageClipped(graphics, x + 105 - 35, y - 10 - (game
                                                  .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                  .getWidth() / 2, triangleImage
                                                  .getHeight(), 0, 0, triangleImage);
                }
                if (canScrollDown())
                {
                    GraphicsUtil.drawImageClipped(graphics, x + 105 - 35, y + 200 - 100 + (game
                                                  .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                  .getWidth() / 2, triangleImage
                                                  .getHeight(), triangleImage
                                                  .getWidth() / 2, 0, triangleImage);
                }
                break;
            default:
                // Outside the pause menu, the markers sit inside the frame, 10 px below its top
                // and 20 px above its bottom.
                if (canScrollUp())
                {
                    GraphicsUtil.drawImageClipped(graphics, x + dialogWidth / 2, y + 10 - (game
                                                  .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                  .getWidth() / 2, triangleImage
                                                  .getHeight(), 0, 0, triangleImage);
                }
                if (canScrollDown())
                {
                    GraphicsUtil.drawImageClipped(graphics, x + dialogWidth / 2, y + dialogHeight - 20 + (game
                                                  .frameCounter / 8 % 2 == 0 ? 0 : 1), triangleImage
                                                  .getWidth() / 2, triangleImage
                                                  .getHeight(), triangleImage
                                                  .getWidth() / 2, 0, triangleImage);
                }
                break;
        }
    }

    private void drawDialogLines(Graphics graphics, int x, int y)
    {
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(255, 255, 255);
        for (int line = scrollOffset; line < (dialogLines
             .size() - scrollOffset < linesPerPage ? dialogLines
             .size() : (linesPerPage + scrollOffset)); line++)
        {
            if (dialogBox)
            {
                // Framed dialogs start one row lower, leaving the top row of the box empty.
                graphics.drawString((String)dialogLines.elementAt(line), x, y + (lineHeight + 1) * (line - scrollOffset) + (lineHeight + 1), 0);
            }
            else
            {
                graphics.drawString((String)dialogLines.elementAt(line), x, y + (
                                        lineHeight + 1) * (line - scrollOffset), 0);
            }
        }
    }

    /**
     * 按 "/n" 和宽度把文字拆成多行
     */
    private void wrapText(String text, int width)
    {
        // Grows a prefix one character at a time. Setting end to 0 lets the loop's increment
        // restart the scan at 1 on the rest of the text.
        for (int end = 1; end <= text.length(); end++)
        {
            // A literal two-character slash-n marker, not a newline character, ends a line and is
            // dropped. For example, "ab/ncd" gives "ab" and continues with "cd".
            if (end > 1 && text.substring(end - 2, end)
                .equals("/n"))
            {
                String line = text.substring(0, end - 2);
                dialogLines.addElement(line);
                text = text.substring(end);
                end = 0;
            }
            // When the prefix gets wider than width, the line ends before the last character and
            // that character starts the next line.
            if (end != 0 && GraphicsUtil.smallFont.stringWidth(text
                    .substring(0, end)) > width)
            {
                String line = text.substring(0, end - 1);
                dialogLines.addElement(line);
                text = text.substring(end - 1);
                end = 0;
            }
        }
        // Whatever is left after the last break becomes the final line.
        if (text.length() > 0)
        {
            dialogLines.addElement(text);
        }
    }

    private boolean canScrollUp()
    {
        return scrollOffset > 0;
    }

    private boolean canScrollDown()
    {
        // True while more than one page of lines remains from scrollOffset on.
        return dialogLines.size() - scrollOffset > linesPerPage;
    }

    public void scrollDialog(int direction)
    {
        switch (direction)
        {
            case -1:
                if (canScrollUp())
                {
                    scrollOffset--;
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                }
                break;
            // Pages forward while lines remain, otherwise closes. With 10 lines and 4 per page the
            // offset goes 0, 4, 8, and the next press closes.
            case 0:
                if (canScrollDown())
                {
                    scrollOffset += linesPerPage;
                    break;
                }
                clearDialog();
                break;
            case 1:
                if (canScrollDown())
                {
                    scrollOffset++;
                }
                break;
            case 2:
                clearDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the lines and clears both dialog flags. For type-2 dialogs, this is what starts the
     * closing animation.
     */
    public void clearDialog()
    {
        dialogLines.removeAllElements();
        dialogActive = false;
        dialogOpen = false;
    }

    /**
     * Starts a message row at step 0 and shows it at once.
     */
    public void showMessage(int index)
    {
        textVisible = true;
        messageIndex = index;
        messageStep = 0;
        nextMessageLine();
    }

    /**
     * Shows the current entry as a type-2 dialog, 210 wide with 4 lines per page. When messageStep
     * is 0 it then moves to 1. When messageStep is 1 it clears textVisible and stays at 1.
     */
    public void nextMessageLine()
    {
        if (messageStep < messageTable[messageIndex].length)
        {
            showDialog(messageTable[messageIndex][messageStep], 210, 4, 2);
        }
        if (messageStep == 1)
        {
            textVisible = false;
        }
        else
        {
            messageStep++;
        }
    }

    /**
     * Starts the intro state. animating blocks play input, and the soft keys are hidden until
     * gotoGame.
     */
    public void gotoAnimate()
    {
        setState((byte)14);
        animState = 0;
        animating = true;
        resetAnimState();
        game.setSoftKeys(-1, -1);
        GraphicsUtil.logMessage("***********GotoAnimate*********");
    }

    /**
     * Intro states 0 and 1 both start from a zero counter, zero scroll and full brightness.
     */
    private void resetAnimState()
    {
        switch (animState)
        {
            case 0:
                animX = 0;
                scrollY = 0;
                fadeAlpha = 255;
                break;
            case 1:
                animX = 0;
                scrollY = 0;
                fadeAlpha = 255;
                break;
            default:
                break;
        }
    }

    private void drawIntroAnim(Graphics graphics)
    {
        switch (animState)
        {
            case 0:
                // Black screen with the title in gray; the clip width animX reveals it from the
                // left. The full-screen clip is restored afterwards, so later drawing is not cut
                // off.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setGrayScale(fadeAlpha);
                graphics.setFont(GraphicsUtil.smallFont);
                graphics.setClip((240 - GraphicsUtil.smallFont
                                  .stringWidth(gameText
                                               .titles[0])) / 2, 80, animX, GraphicsUtil.smallFont
                                 .getHeight());
                graphics.drawString(gameText.titles[0], (240 - GraphicsUtil.smallFont
                                    .stringWidth(gameText.titles[0])) / 2, 80, 0);
                graphics.setClip(0, 0, 240, 320);
                break;
            case 1:
                // The block wipe uses 15 rows by 12 columns and moves to state 2 once every block
                // has shrunk away.
                if (drawWipe(graphics, 240, 320, 15, 12, 0, 10, false))
                {
                    animState = 2;
                }
                break;
            case 3:
                player.paint(graphics);
                graphics.setColor(0);
                // Black bars slide in from the top and bottom by animX. The text scrolls up
                // through the window from y 120 to y 200, starting at y 200.
                graphics.fillRect(0, -160 + animX, 240, 160);
                graphics.fillRect(0, 320 - animX, 240, 160);
                graphics.setColor(16777215);
                graphics.setFont(GraphicsUtil.smallFont);
                graphics.setClip(0, 120, 240, 80);
                for (int i = 0; i < introLines.length; i++)
                {
                    graphics.drawString(introLines[i], 120 - GraphicsUtil.smallFont.stringWidth(introLines[i]) / 2, 200 - scrollY + i * GraphicsUtil.smallFont
                                        .getHeight(), 0);
                }
                break;
            case 4:
                player.paint(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, -160 + animX, 240, 160);
                graphics.fillRect(0, 320 - animX, 240, 160);
                break;
            default:
                break;
        }
    }

    private void updateIntroAnim()
    {
        switch (animState)
        {
            case 0:
                // Only stage 11 plays the title. Other stages go straight to play.
                if (stageId == 11)
                {
                    // Reveal 3 px per frame across the title width, then fade 5 gray levels per
                    // frame, which is 51 frames from 255 to 0, then start the wipe.
                    if (animX < GraphicsUtil.smallFont.stringWidth(gameText.titles[0]))
                    {
                        animX += 3;
                    }
                    else if (fadeAlpha > 0)
                    {
                        fadeAlpha -= 5;
                    }
                    else
                    {
                        animState = 1;
                        resetAnimState();
                    }
                }
                else
                {
                    animating = false;
                    endAnim = null;
                    gotoGame();
                }
                // The camera follows the player while the title plays, so the map is in place when
                // the wipe uncovers it.
                mapView.updateScroll(player.currentAction, player.pixelX, player.pixelY, player
                                     .tileOffsetX, player
                                     .tileOffsetY);
                break;
            case 1:
                // One wipe step every 3 frames. With 20x21 blocks both steps are 1, so the blocks
                // vanish at animX 11, after about 33 frames.
                if (game.frameCounter % 3 == 0)
                {
                    animX++;
                }
                break;
            case 2:
                animating = false;
                endAnim = null;
                gotoGame();
                break;
            case 3:
                // Scrolls 1 px every 2 frames until the last line has passed the window plus an 80
                // px margin, then closes the bars one pixel per frame.
                if (scrollY < introLines.length * GraphicsUtil.smallFont.getHeight() + 80)
                {
                    if (game.frameCounter % 2 == 0)
                    {
                        scrollY++;
                    }
                    break;
                }
                animState = 4;
                break;
            case 4:
                if (animX > 0)
                {
                    animX--;
                    break;
                }
                animating = false;
                endAnim = null;
                gotoGame();
                break;
            default:
                break;
        }
    }

    /**
     * 方格擦除过场，全部盖满或全部露出时返回 true
     */
    private final boolean drawWipe(Graphics graphics, int screenW, int screenH, int rows, int cols, int color, int scale, boolean reverse)
    {
        graphics.setColor(color);
        // The screen is cut into cols by rows blocks. For 240x320 with 12 columns and 15 rows, a
        // block is 20x21 px. Each block's black rectangle changes by stepX and stepY per animX
        // unit on each side; steps are at least 1, so the wipe always ends.
        int cellW = screenW / cols;
        int cellH = screenH / rows;
        int stepX = cellW / (2 * scale);
        int stepY = cellH / (2 * scale);
        if (stepX < 1)
        {
            stepX = 1;
        }
        if (stepY < 1)
        {
            stepY = 1;
        }
        int startX;
        int startY;
        int rectW;
        int rectH;
        if (reverse)
        {
            // Reverse grows each rectangle out from its block centre and is done once it reaches
            // the block corner. For a 20x21 block that is at animX 10.
            startX = cellW / 2 - animX * stepX;
            startY = cellH / 2 - animX * stepY;
            rectW = 2 * animX * stepX;
            rectH = 2 * animX * stepY;
            if (startX <= 0 && startY <= 0)
            {
                return true;
            }
        }
        else
        {
            // Forward shrinks each rectangle toward its centre and is done when both sizes reach 0
            // or less.
            startX = animX * stepX;
            startY = animX * stepY;
            rectW = cellW - 2 * animX * stepX;
            rectH = cellH - 2 * animX * stepY;
            if (rectW <= 0 && rectH <= 0)
            {
                return true;
            }
        }
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                graphics.fillRect(startX + col * cellW, startY + row * cellH, rectW, rectH);
            }
        }
        return false;
    }

    /**
     * Enters the loading state with the counter at 0, stops the player, and picks a random tip,
     * wrapped to 220 px, to show while loading.
     */
    public void gotoGameLoad()
    {
        GraphicsUtil.logMessage("*******GotoGameLoad********");
        setState((byte)12);
        game.setSoftKeys(-1, -1);
        resetLoad();
        player.setMoveCommand(0);
        player.sprite.setAnimation((short)0);
        loadingLines = GraphicsUtil.wrapText(gameText.tips[GraphicsUtil.randomInRange(0, gameText.tips.length - 1)], 220, GraphicsUtil.smallFont);
        GraphicsUtil.logMessage("*******GAME_LOADING********");
    }

    private void resetLoad()
    {
        loadStep = 0;
    }

    private void drawLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(GraphicsUtil.smallFont);
        for (int i = 0; i < loadingLines.length; i++)
        {
            graphics.drawString(loadingLines[i], 120 - GraphicsUtil.smallFont.stringWidth(loadingLines[i]) / 2, 53 + i * GraphicsUtil.smallFont
                                .getHeight(), 0);
        }
        graphics.setColor(691340);
        graphics.fillRoundRect(49, 309, 142, 8, 6, 6);
        graphics.setColor(65535);
        graphics.fillRoundRect(50, 310, 140, 6, 6, 6);
        graphics.setColor(344385);
        graphics.fillRoundRect(48, 308, 144, 10, 6, 6);
        graphics.setColor(15728639);
        // The bar width is loadStep * 1.4 px, so step 100 fills all 140 px. Step 50 gives 50000 /
        // 100 = 500, then 500 * 140 / 1000 = 70 px.
        graphics.fillRoundRect(50, 310, loadStep * 1000 / 100 * 140 / 1000, 6, 6, 6);
    }

    /**
     * 每帧执行一步关卡加载
     */
    private void updateLoading()
    {
        try
        {
            // Each update runs one step. Unlisted steps such as 10 to 14 and 20 to 98 do nothing,
            // so the bar keeps moving until step 100 starts play.
            switch (loadStep)
            {
                case 0:
                    monsters.removeAllElements();
                    break;
                case 1:
                    items.removeAllElements();
                    break;
                case 2:
                    itemArray = null;
                    break;
                case 3:
                    monsterArray = null;
                    break;
                case 4:
                    decorations.removeAllElements();
                    break;
                case 5:
                    // The scene must change before the scroll reset and before initDraw at step
                    // 15.
                    mapView.changeScene(stageId);
                    break;
                case 6:
                    mapView.resetScroll();
                    break;
                case 7:
                    shotManager.shots.removeAllElements();
                    break;
                case 8:
                    explosions.removeAllElements();
                    break;
                case 9:
                    for (int i = 0; i < killCounts.length; i++)
                    {
                        killCounts[i] = 0;
                    }
                    break;
                case 15:
                    mapView.initDraw();
                    break;
                case 16:
                    // The player is reset before step 17 moves it to the tile that startMarker
                    // selects.
                    player.reset();
                    break;
                case 17:
                    game.gameData.player.moveToTile(game.gameData.mapView.findRowOf(startMarker), game.gameData.mapView.findColOf(startMarker));
                    player.updatePosition();
                    break;
                case 18:
                    // Applies downgrade again for state 0, or upgrade with state 1 otherwise, so
                    // the player's form matches its state after the reset.
                    if (player.state == 0)
                    {
                        player.state = 0;
                        player.endAction();
                        break;
                    }
                    player.state = 1;
                    player.startAction();
                    break;
                case 19:
                    if (stageId == 0)
                    {
                        player.reset();
                    }
                    break;
                case 99:
                    if (stageId == 0 && stageId == 11)
                    {
                        break;
                    }
                    // Saves the stage progress record.
                    game.inputHandler.save();
                    break;
                case 100:
                    gotoGame();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            // A failing step is only printed, and loadStep still advances, so loading never
            // stalls.
            System.out.println(new StringBuffer("updataGameLoad ERROR loadtime=")
                               .append(loadStep).toString());
        }
        loadStep++;
    }

    public void drawHud(Graphics graphics)
    {
        // The aim overlay is drawn for a weapon whose own type is 3, except in player state 2.
        // Errors are printed instead of stopping the frame.
        if (player.weapons[player.weaponType].type == 3)
        {
            try
            {
                if (player.state != 2)
                {
                    player.weapons[player.weaponType].paintAim(graphics, player
                            .weapons[player.weaponType].range, game.gameData.targetIndex, player.pixelX, player
                            .pixelY);
                }
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer("error in draw---").append(ex)
                                   .toString());
            }
        }
        // imgMap is drawn at the top-left corner, then damage numbers and monster sprite overlays.
        GraphicsUtil.drawImageClipped(graphics, 0, 0, imgMap.getWidth(), imgMap
                                      .getHeight(), 0, 0, imgMap);
        player.paintTimer(graphics);
        if (monsterArray != null)
        {
            for (int i = 0; i < monsterArray.length; i++)
            {
                monsterArray[i].paintHealthBar(graphics);
            }
        }
        GraphicsUtil.drawImageClipped(graphics, 0, 320 - imgHudBar.getHeight(), imgHudBar
                                      .getWidth(), imgHudBar.getHeight(), 0, 0, imgHudBar);
        GraphicsUtil.drawImageClipped(graphics, 22, 320 - imgHudBar
                                      .getHeight() + 10, imgHudFrame.getWidth(), imgHudFrame
                                      .getHeight(), 0, 0, imgHudFrame);
        // Health bar width scales with the limit at index 2. With health 50, a limit of 100 and an
        // 80 px image, 40 px are shown. The reload bar below uses the limit at index 3 the same
        // way.
        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                      .getHeight() + 15, player.health * imgHudIcons
                                      .getWidth() / player.limits[2], 8, 0, 29, imgHudIcons);
        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                      .getHeight() + 25, player.reload * imgHudIcons
                                      .getWidth() / player.limits[3], 6, 0, 43, imgHudIcons);
        GraphicsUtil.drawImageClipped(graphics, 180, 2 + (game
                                      .frameCounter / 8 % 2 == 0 ? -1 : 0), imgHero.getWidth(), imgHero
                                      .getHeight(), 0, 0, imgHero);
        GraphicsUtil.drawImageClipped(graphics, 200, 4, 7, 7, 42, 0, imgIcon);
        // While invulnerable, the bomb count is drawn only on frames where the timer is a multiple
        // of 5, so it blinks.
        if (player.invulnerable)
        {
            if (player.invulnerableTimer % 5 == 0)
            {
                GraphicsUtil.drawNumberImages(graphics, player.bombCount, 2, 215, 4, 7, 7, imgNumbers);
            }
        }
        else
        {
            GraphicsUtil.drawNumberImages(graphics, player.bombCount, 2, 215, 4, 7, 7, imgNumbers);
        }
        // An empty weapon slot shows no weapon section.
        if (player.weaponSlots[player.weaponType] == -1)
        {
            return;
        }
        switch (player.weaponType)
        {
            case 0:
                // While switching weapons, the weapon icon blinks the same way on the switch
                // timer.
                if (player.switchingWeapon)
                {
                    if (player.switchTimer % 5 == 0)
                    {
                        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                      .getHeight() + 3, 30, 10, 0, 11, imgHudIcons);
                    }
                }
                else
                {
                    GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                  .getHeight() + 3, 30, 10, 0, 11, imgHudIcons);
                }
                GraphicsUtil.drawImageClipped(graphics, 88, 320 - imgHudBar
                                              .getHeight() + 3, 61, 10, 59, 1, imgHudIcons);
                // The magazine bar is 61 px at full capacity. With 15 of 30 rounds, 15 * 61 / 30 =
                // 30 px are shown.
                GraphicsUtil.drawImageClipped(graphics, 88, 320 - imgHudBar
                                              .getHeight() + 3, player.weapons[player.weaponType].magazine * 61 / player
                                              .weapons[player.weaponType].capacity, 10, 59, 12, imgHudIcons);
                GraphicsUtil.drawImageClipped(graphics, 151, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, 42, 0, imgIcon);
                GraphicsUtil.drawImageClipped(graphics, 162, 320 - imgHudBar
                                              .getHeight() + 3, 17, 7, 49, 0, imgIcon);
                break;
            case 1:
                if (player.switchingWeapon)
                {
                    if (player.switchTimer % 5 == 0)
                    {
                        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                      .getHeight() + 3, 30, 10, 0, 11, imgHudIcons);
                    }
                }
                else
                {
                    GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                  .getHeight() + 3, 30, 10, 0, 11, imgHudIcons);
                }
                GraphicsUtil.drawImageClipped(graphics, 88, 320 - imgHudBar
                                              .getHeight() + 3, 61, 10, 59, 1, imgHudIcons);
                GraphicsUtil.drawImageClipped(graphics, 88, 320 - imgHudBar
                                              .getHeight() + 3, player.weapons[player.weaponType].magazine * 61 / player
                                              .weapons[player.weaponType].capacity, 10, 59, 12, imgHudIcons);
                GraphicsUtil.drawImageClipped(graphics, 151, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, 42, 0, imgIcon);
                // With purchased item 2, weapon 1 shows the same 17x7 icon as weapon 0 instead of
                // its ammo number.
                if (M_Midlet.purchasedItems[2])
                {
                    GraphicsUtil.drawImageClipped(graphics, 162, 320 - imgHudBar
                                                  .getHeight() + 3, 17, 7, 49, 0, imgIcon);
                    break;
                }
                GraphicsUtil.drawNumberImages(graphics, player.weapons[player.weaponType].ammo, 2, 162, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, imgNumbers);
                break;
            case 2:
                if (player.switchingWeapon)
                {
                    if (player.switchTimer % 5 == 0)
                    {
                        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                      .getHeight() + 3, 24, 14, 33, 7, imgHudIcons);
                    }
                }
                else
                {
                    GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                  .getHeight() + 3, 24, 14, 33, 7, imgHudIcons);
                }
                GraphicsUtil.drawImageClipped(graphics, 151, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, 42, 0, imgIcon);
                GraphicsUtil.drawNumberImages(graphics, player.weapons[player.weaponType].magazine, 2, 162, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, imgNumbers);
                break;
            case 3:
                if (player.switchingWeapon)
                {
                    if (player.switchTimer % 5 == 0)
                    {
                        GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                      .getHeight() + 3, 30, 10, 0, 0, imgHudIcons);
                    }
                }
                else
                {
                    GraphicsUtil.drawImageClipped(graphics, 50, 320 - imgHudBar
                                                  .getHeight() + 3, 30, 10, 0, 0, imgHudIcons);
                }
                GraphicsUtil.drawNumberImages(graphics, player.weapons[player.weaponType].magazine, 2, 162, 320 - imgHudBar
                                              .getHeight() + 3, 7, 7, imgNumbers);
                break;
            default:
                break;
        }
    }

    /**
     * 打开暂停菜单 — 准备主选项和商店选项
     */
    public void openMenu()
    {
        // panelHalf starts at 0 so the panel grows open. The shop always lists labels 10, 11 and
        // 12.
        setState((byte)8);
        game.setSoftKeys(0, 1);
        panelHalf = 0;
        int shopIndex = 0;
        mainOptionCount = 3;
        shopItems = new int[mainOptionCount];
        shopItems[shopIndex++] = 10;
        shopItems[shopIndex++] = 11;
        shopItems[shopIndex++] = 12;
        // On stage 11 label 9, the shop entry, is left out, so the main list has 4 rows instead of
        // 5.
        if (stageId == 11)
        {
            menuCount = 4;
        }
        else
        {
            menuCount = 5;
        }
        mainMenuItems = new int[menuCount];
        showMenu = true;
        int menuIndex = 0;
        mainMenuItems[menuIndex++] = 8;
        if (stageId != 11)
        {
            mainMenuItems[menuIndex++] = 9;
        }
        mainMenuItems[menuIndex++] = 2;
        mainMenuItems[menuIndex++] = 3;
        mainMenuItems[menuIndex++] = 7;
        cursorIndex = 0;
        subState = 0;
    }

    public void drawMenu(Graphics graphics)
    {
        // The panel is 210x200 at (15, 60), and its rows start at y 100, 30 px apart.
        int left = 15;
        int top = 60;
        int centerX = left + 105;
        int listTop = top + 40;
        if (showMenu)
        {
            // Panel content appears only once the grow animation has finished.
            if (drawFadeCircle(graphics, left, top, dialogPanelW, dialogPanelH, true))
            {
                GraphicsUtil.drawTileFrame(graphics, cursorAnim, dialogPanelW, dialogPanelH, 16, 16, left, top);
                switch (subState)
                {
                    case 0:
                        // The highlight bar sits behind the cursor row; the two cursor halves sit
                        // at its ends and move 1 px apart every 12 frames.
                        graphics.drawImage(imgMenuBg, 120 - imgMenuBg.getWidth() / 2, listTop + cursorIndex * 30, 0);
                        GraphicsUtil.drawImageClipped(graphics, 120 - imgMenuBg.getWidth() / 2 - (this.game.frameCounter / 12 % 2 == 0 ? 0 : 1), listTop + cursorIndex * 30, imgCursor
                                                      .getWidth() / 2, imgCursor
                                                      .getHeight(), 0, 0, imgCursor);
                        GraphicsUtil.drawImageClipped(graphics, 120 + imgMenuBg.getWidth() / 2 - imgCursor.getWidth() / 2 + (this.game.frameCounter / 12 % 2 == 0 ? 0 : 1), listTop + cursorIndex * 30, imgCursor
                                                      .getWidth() / 2, imgCursor
                                                      .getHeight(), imgCursor
                                                      .getWidth() / 2, 0, imgCursor);
                        for (int option = 0; option < mainMenuItems.length; option++)
                        {
                            if (option == cursorIndex)
                            {
                                graphics.setColor(16777215);
                                graphics.setFont(GraphicsUtil.smallFont);
                                graphics.drawString(gameText
                                                    .menuLabels[mainMenuItems[option]], centerX - GraphicsUtil.smallFont.stringWidth(gameText.menuLabels[mainMenuItems[option]]) / 2, listTop + option * 30 + 2, 0);
                            }
                            else
                            {
                                // When the shop entry is present it sits in row 1 and gets its own
                                // colour when not selected.
                                if (option == 1 && stageId != 11)
                                {
                                    graphics.setColor(6750003);
                                }
                                else
                                {
                                    graphics.setColor(7754036);
                                }
                                graphics.setFont(GraphicsUtil.smallFont);
                                graphics.drawString(gameText
                                                    .menuLabels[mainMenuItems[option]], centerX - GraphicsUtil.smallFont.stringWidth(gameText.menuLabels[mainMenuItems[option]]) / 2, listTop + option * 30, 0);
                            }
                        }
                        break;
                    case 1:
                        graphics.setFont(GraphicsUtil.smallFont);
                        graphics.setColor(65280);
                        for (int choice = 0; choice < slotChoices.length; choice++)
                        {
                            if (choice == choiceCursor)
                            {
                                graphics.setColor(16382452);
                            }
                            else
                            {
                                graphics.setColor(12763838);
                            }
                            // The width is measured with three extra characters appended, so the
                            // label starts left of centre and leaves room for the on/off value
                            // placed after it.
                            graphics.drawString(gameText
                                                .optionNames[slotChoices[choice]], 120 - GraphicsUtil.smallFont
                                                .stringWidth(new StringBuffer().append(gameText
                                                        .optionNames[slotChoices[choice]]).append("哦我哦").toString()) / 2, 140 + choice * GraphicsUtil.getFontHeight(), 20);
                            graphics.setColor(16777215);
                            if (choice == 0)
                            {
                                graphics.drawString(gameText
                                                    .onOffLabels[this.game.soundEnabled ? 0 : 1], 120 - GraphicsUtil.smallFont
                                                    .stringWidth(gameText.optionNames[slotChoices[choice]]) / 2 + GraphicsUtil.smallFont
                                                    .stringWidth("开") + 50, 140 + choice * GraphicsUtil.getFontHeight(), 20);
                            }
                            else
                            {
                                graphics.drawString(gameText
                                                    .onOffLabels[this.game.vibrateEnabled ? 0 : 1], 120 - GraphicsUtil.smallFont
                                                    .stringWidth(gameText.optionNames[slotChoices[choice]]) / 2 + GraphicsUtil.smallFont
                                                    .stringWidth("开") + 50, 140 + choice * GraphicsUtil.getFontHeight(), 20);
                            }
                        }
                        break;
                    case 2:
                        // Centres the help dialog in the panel. With wrapWidth 150, x = 15 + 105 -
                        // 75 = 45. Passing state 8 as the style puts the scroll markers at fixed
                        // panel positions.
                        drawDialog(graphics, left + (105 - wrapWidth / 2), top + (100 - linesPerPage * lineHeight / 2), state);
                        break;
                    case 3:
                        graphics.setColor(16777215);
                        graphics.setFont(GraphicsUtil.smallFont);
                        graphics.drawString("是否返回主菜单？", 120 - GraphicsUtil.smallFont
                                            .stringWidth("是否返回主菜单？") / 2, 160, 0);
                        break;
                    case 4:
                        graphics.drawImage(imgMenuBg, 120 - imgMenuBg.getWidth() / 2, listTop + cursorIndex * 30, 0);
                        GraphicsUtil.drawImageClipped(graphics, 120 - imgMenuBg.getWidth() / 2 - (this.game.frameCounter / 12 % 2 == 0 ? 0 : 1), listTop + cursorIndex * 30, imgCursor
                                                      .getWidth() / 2, imgCursor
                                                      .getHeight(), 0, 0, imgCursor);
                        GraphicsUtil.drawImageClipped(graphics, 120 + imgMenuBg.getWidth() / 2 - imgCursor.getWidth() / 2 + (this.game.frameCounter / 12 % 2 == 0 ? 0 : 1), listTop + cursorIndex * 30, imgCursor
                                                      .getWidth() / 2, imgCursor
                                                      .getHeight(), imgCursor
                                                      .getWidth() / 2, 0, imgCursor);
                        for (int option = 0; option < shopItems.length; option++)
                        {
                            if (option == cursorIndex)
                            {
                                M_Midlet midlet = M_Midlet.instance;
                                // Purchased items, and item 2 while weapon slot 1 is empty, are
                                // drawn in the dimmed colour.
                                if (M_Midlet.purchasedItems[option])
                                {
                                    graphics.setColor(14144980);
                                }
                                else
                                {
                                    graphics.setColor(16777215);
                                }
                                if (option == 2 && player.weaponSlots[1] == -1)
                                {
                                    graphics.setColor(14144980);
                                    graphics.setFont(GraphicsUtil.smallFont);
                                    graphics.drawString("捡到冲锋枪后", 120, listTop + 90, 17);
                                    graphics.drawString("才能购买此道具", 120, listTop + 90 + 17, 17);
                                }
                                graphics.setFont(GraphicsUtil.smallFont);
                                graphics.drawString(gameText
                                                    .menuLabels[shopItems[option]], centerX - GraphicsUtil.smallFont.stringWidth(gameText.menuLabels[shopItems[option]]) / 2, listTop + option * 30 + 2, 0);
                            }
                            else
                            {
                                M_Midlet midlet = M_Midlet.instance;
                                if (M_Midlet.purchasedItems[option])
                                {
                                    graphics.setColor(14144980);
                                }
                                else
                                {
                                    graphics.setColor(7754036);
                                }
                                if (option == 2 && player.weaponSlots[1] == -1)
                                {
                                    graphics.setColor(14144980);
                                }
                                graphics.setFont(GraphicsUtil.smallFont);
                                graphics.drawString(gameText
                                                    .menuLabels[shopItems[option]], centerX - GraphicsUtil.smallFont.stringWidth(gameText.menuLabels[shopItems[option]]) / 2, listTop + option * 30, 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        else if (drawFadeCircle(graphics, left, top, dialogPanelW, dialogPanelH, false))
        {
            gotoGame();
        }
    }

    public void updateMenu()
    {
        // Pause keeps the world still and only refreshes sprite slots.
        collectSprites();
    }

    public void handleMenuInput()
    {
        switch (subState)
        {
            case 0:
                switch (this.game.pressedKeys)
                {
                    case 4:
                    case 1024:
                        if (cursorIndex > 0)
                        {
                            cursorIndex--;
                            break;
                        }
                        cursorIndex = menuCount - 1;
                        break;
                    case 256:
                    case 2048:
                        if (cursorIndex < menuCount - 1)
                        {
                            cursorIndex++;
                            break;
                        }
                        cursorIndex = 0;
                        break;
                    case 16384:
                    case 32768:
                        // Acts on the label id of the selected row, not on its position, because
                        // the shop entry is missing on stage 11.
                        switch (mainMenuItems[cursorIndex])
                        {
                            // Opens the settings page with one entry, the sound toggle.
                            case 2:
                            {
                                choiceSelected = 0;
                                choiceCount = 1;
                                slotChoices = new int[choiceCount];
                                int index = 0;
                                slotChoices[index++] = 0;
                                subState = 1;
                                this.game.setSoftKeys(2, 1);
                                break;
                            }
                            case 3:
                                subState = 2;
                                this.game.setSoftKeys(-1, 1);
                                showDialog(gameText.helpTexts[1], 150, 5, 0);
                                break;
                            case 7:
                                subState = 3;
                                this.game.setSoftKeys(2, 3);
                                break;
                            case 8:
                                // Resume: clearing showMenu starts the closing animation, and
                                // drawMenu returns to play when it is done.
                                showMenu = false;
                                break;
                            case 9:
                                subState = 4;
                                cursorIndex = 0;
                                this.game.setSoftKeys(2, 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 65536:
                        showMenu = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // 0x10000 goes back. 0x8000, 0x1010 (4096 | 16) and 0x2040 (8192 | 64) each toggle
                // the setting under choiceCursor. Turning sound on plays sound 6, and turning
                // vibration on runs a 100 ms test.
                if ((this.game.pressedKeys & 0x10000) != 0)
                {
                    subState = 0;
                    this.game.setSoftKeys(0, 1);
                }
                if ((this.game.pressedKeys & 0x8000) != 0)
                {
                    switch (choiceCursor)
                    {
                        case 0:
                            if (this.game.soundEnabled)
                            {
                                this.game.soundEnabled = false;
                                break;
                            }
                            this.game.soundEnabled = true;
                            sounds.play(6);
                            break;
                        case 1:
                            if (this.game.vibrateEnabled)
                            {
                                this.game.vibrateEnabled = false;
                                break;
                            }
                            this.game.vibrateEnabled = true;
                            this.game.vibrate(100);
                            break;
                        default:
                            break;
                    }
                }
                if ((this.game.pressedKeys & 0x1010) != 0)
                {
                    switch (choiceCursor)
                    {
                        case 0:
                            if (this.game.soundEnabled)
                            {
                                this.game.soundEnabled = false;
                                break;
                            }
                            this.game.soundEnabled = true;
                            sounds.play(6);
                            break;
                        case 1:
                            if (this.game.vibrateEnabled)
                            {
                                this.game.vibrateEnabled = false;
                                break;
                            }
                            this.game.vibrateEnabled = true;
                            this.game.vibrate(100);
                            break;
                        default:
                            break;
                    }
                }
                if ((this.game.pressedKeys & 0x2040) != 0)
                {
                    switch (choiceCursor)
                    {
                        case 0:
                            if (this.game.soundEnabled)
                            {
                                this.game.soundEnabled = false;
                                break;
                            }
                            this.game.soundEnabled = true;
                            sounds.play(6);
                            break;
                        case 1:
                            if (this.game.vibrateEnabled)
                            {
                                this.game.vibrateEnabled = false;
                                break;
                            }
                            this.game.vibrateEnabled = true;
                            this.game.vibrate(100);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (this.game.pressedKeys)
                {
                    case 1024:
                        scrollDialog(-1);
                        break;
                    case 2048:
                        scrollDialog(1);
                        break;
                    // Closes the help text and returns to the main list.
                    case 65536:
                        scrollDialog(2);
                        dialogType = -1;
                        subState = 0;
                        this.game.setSoftKeys(0, 1);
                        break;
                    default:
                        break;
                }
                switch (this.game.releasedKeys)
                {
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.game.pressedKeys)
                {
                    case 16384:
                    case 32768:
                        // Confirm leaves for the main menu scene.
                        this.game.m_MenuScrn.gotoMainMenu();
                        this.game.m_LoadScrn.start(this.game.gameData, this.game.m_MenuScrn);
                        break;
                    case 65536:
                        subState = 0;
                        this.game.setSoftKeys(0, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (this.game.pressedKeys)
                {
                    case 4:
                    case 1024:
                        if (cursorIndex > 0)
                        {
                            cursorIndex--;
                            break;
                        }
                        cursorIndex = mainOptionCount - 1;
                        break;
                    case 256:
                    case 2048:
                        if (cursorIndex < mainOptionCount - 1)
                        {
                            cursorIndex++;
                            break;
                        }
                        cursorIndex = 0;
                        break;
                    case 16384:
                    case 32768:
                    {
                        // Already bought items, and item 2 while weapon slot 1 is empty, cannot be
                        // bought. Shop rows 0 to 2 buy ids 2 to 4, the same id range the
                        // out-of-ammo path uses.
                        M_Midlet midlet = M_Midlet.instance;
                        if (M_Midlet.purchasedItems[cursorIndex] || cursorIndex == 2 && player.weaponSlots[1] == -1)
                        {
                            break;
                        }
                        M_Midlet.instance.buyItem(cursorIndex + 2);
                        break;
                    }
                    case 65536:
                        subState = 0;
                        // Going back puts the cursor on row 1, where the shop entry sits when it
                        // is listed.
                        cursorIndex = 1;
                        this.game.setSoftKeys(0, 1);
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
     * 添加道具
     */
    public void addItem(ItemObject item)
    {
        GraphicsUtil.logMessage("*********item**********");
        items.addElement(item);
        itemArray = null;
        GraphicsUtil.logMessage("*********addItem**********");
    }

    public void updateItems()
    {
        // Moves each item and writes it to slot i + 1. An item the player touches applies its
        // effect and is removed, and the cache is cleared so it is rebuilt at the new size.
        for (int i = 0; i < items.size(); i++)
        {
            if (itemArray == null)
            {
                itemArray = new ItemObject[items.size()];
            }
            itemArray[i] = (ItemObject)items.elementAt(i);
            itemArray[i].updatePosition();
            spriteOrder[i + 1] = itemArray[i];
            if (itemArray[i].isAt(player))
            {
                itemArray[i].applyItemEffect();
                items.removeElementAt(i);
                itemArray = null;
                GraphicsUtil
                .logMessage(new StringBuffer(" removeElementAt item+ ")
                            .append(i).toString());
            }
        }
    }

    public void addMonster(Enemy enemy)
    {
        GraphicsUtil.logMessage("*********monster**********");
        monsters.addElement(enemy);
        GraphicsUtil.logMessage("*********addMonster**********");
    }

    public void updateMonsters()
    {
        // Updates each monster and writes it to slot 1 + items + i. At most one death is handled
        // per frame, because that branch returns. Whenever the count changed, the cache is rebuilt
        // holding every monster, so the slots after a death's return are not left empty.
        for (int i = 0; i < monsters.size(); i++)
        {
            if (monsterArray == null || monsterArray.length != monsters.size())
            {
                monsterArray = new Enemy[monsters.size()];
                monsters.copyInto(monsterArray);
            }
            monsterArray[i] = (Enemy)monsters.elementAt(i);
            monsterArray[i].update();
            spriteOrder[i + 1 + items.size()] = monsterArray[i];
            if (monsterArray[i].health <= 0)
            {
                // Counts the kill for the monster's type; the counter is a byte.
                killCounts[monsterArray[i].type]++;
                System.out.println(new StringBuffer("monsdeadnum= ").append(killCounts[monsterArray[i].type]).append("monster_type= ").append(monsterArray[i].type).toString());
                // Type 10 leaves an effect of state 8, which starts ending type 1 when it
                // finishes. The anchor is stored 60 px up and left: a monster at (200, 300) gives
                // (140, 240). Monsters, shots and items are then cleared.
                if (monsterArray[i].type == 10)
                {
                    Monster monster = new Monster(this.game);
                    monster.initSprite();
                    monster.setState((short)8);
                    monster.setPosition(monsterArray[i].getX(), monsterArray[i].getY());
                    this.game.gameData.addExplosion(monster);
                    deathAnchorX = monsterArray[i].getX() - 72 + 12;
                    deathAnchorY = monsterArray[i].getY() - 72 + 12;
                    monsters.removeAllElements();
                    targetIndex = -1;
                    shotManager.shots.removeAllElements();
                    items.removeAllElements();
                    this.game.vibrate(1000);
                    return;
                }
                // An effect of state 2 with sound 1 plus an effect of state 1 at speed factor 3.
                // Purchased item 1 adds a second state-1 effect 10 px up and left.
                Monster monsterA = new Monster(this.game);
                monsterA.initSprite();
                monsterA.setState((short)2);
                monsterA.setPosition(monsterArray[i].getX(), monsterArray[i].getY());
                this.game.gameData.addExplosion(monsterA);
                this.game.gameData.sounds.play(1);
                Monster monsterB = new Monster(this.game);
                monsterB.initSprite();
                monsterB.setState((short)1);
                monsterB.setPosition(monsterArray[i].getX(), monsterArray[i].getY());
                monsterB.setSpeedFactor(3);
                this.game.gameData.addExplosion(monsterB);
                if (M_Midlet.purchasedItems[1])
                {
                    Monster monsterC = new Monster(this.game);
                    monsterC.initSprite();
                    monsterC.setState((short)1);
                    monsterC.setPosition(monsterArray[i].getX() - 10, monsterArray[i]
                                         .getY() - 10);
                    monsterC.setSpeedFactor(3);
                    this.game.gameData.addExplosion(monsterC);
                }
                try
                {
                    // Quest kind 5 gets the kill count for this type and resets the count when it
                    // fires. Kind 6 records where the monster died. Errors are printed.
                    if (questManager.checkQuest(stageId, monsterArray[i].type, killCounts[monsterArray[i].type], 0, 5))
                    {
                        killCounts[monsterArray[i].type] = 0;
                        System.out.println("doTheQuest111");
                    }
                    if (questManager.checkQuest(stageId, monsterArray[i].type, 0, 0, 6))
                    {
                        deathX = monsterArray[i].getX();
                        deathY = monsterArray[i].getY();
                        System.out.println("doTheQuest222");
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // The reward is read from the cached array after the vector removal; purchased
                // item 1 doubles it.
                monsters.removeElementAt(i);
                // The lock-on target is dropped with its monster; a later target moves down one.
                if (targetIndex >= i)
                {
                    targetIndex = targetIndex == i ? -1 : targetIndex - 1;
                }
                M_Midlet midlet = M_Midlet.instance;
                if (M_Midlet.purchasedItems[1])
                {
                    player.addGold(monsterArray[i].reward * 2);
                }
                else
                {
                    player.addGold(monsterArray[i].reward);
                }
                return;
            }
            // Monsters that are no longer alive without losing their health are removed without a
            // reward.
            if (!monsterArray[i].alive)
            {
                monsters.removeElementAt(i);
            }
        }
    }

    public void addExplosion(Monster explosion)
    {
        GraphicsUtil.logMessage("*********explosion**********");
        explosions.addElement(explosion);
        GraphicsUtil.logMessage("*********addExplosion**********");
    }

    public void updateExplosions()
    {
        for (int i = 0; i < explosions.size(); i++)
        {
            // When an effect finishes, its state sets the follow-up: 4 or 6 open the
            // mission-failed screen, 5 damages the player by 100 inside stage 2 tile rows 8 to 13
            // and columns 5 to 7, 7 lets the type-1 ending draw its flash, 8 starts that ending
            // and puts the player in state 2, and 10 moves ending type 2 into its wipe.
            if (!((Monster)explosions.elementAt(i)).updateState())
            {
                switch (((Monster)explosions.elementAt(i)).state)
                {
                    case 4:
                    case 6:
                        shotManager.shots.removeAllElements();
                        explosions.removeAllElements();
                        gotoDeathScreen();
                        return;
                    case 5:
                        if (player.tileRow > 7 && player.tileRow < 14 && player.tileCol > 4 && player.tileCol < 8 && stageId == 2)
                        {
                            player.takeHit(100);
                        }
                        break;
                    case 7:
                        specialEvent = true;
                        break;
                    case 8:
                        endingStart((byte)1);
                        player.state = 2;
                        break;
                    case 10:
                        endingPhase = 1;
                        monsters.removeAllElements();
                        shotManager.shots.removeAllElements();
                        animX = 0;
                        break;
                    default:
                        break;
                }
                explosions.removeElementAt(i);
            }
        }
    }

    public void drawExplosions(Graphics graphics)
    {
        // State 1 effects are skipped here; drawWorld draws them after the HUD.
        for (int i = 0; i < explosions.size(); i++)
        {
            if (((Monster)explosions.elementAt(i)).state != 1)
            {
                ((Monster)explosions.elementAt(i)).paint(graphics);
            }
        }
    }

    public void addDecoration(Decoration decoration)
    {
        decorations.addElement(decoration);
        GraphicsUtil.logMessage("*****addDeco******");
    }

    public void updateDecorations()
    {
        // Each decoration goes to slot 1 + items + monsters + shots + i, is updated, and is
        // dropped once not alive.
        for (int i = 0; i < decorations.size(); i++)
        {
            spriteOrder[i + 1 + items
                        .size() + monsters
                        .size() + shotManager.shots
                        .size()] = (Decoration)decorations.elementAt(i);
            ((Decoration)decorations.elementAt(i)).update();
            if (!((Decoration)decorations.elementAt(i)).alive)
            {
                decorations.removeElementAt(i);
            }
        }
    }

    public void drawDecorations(Graphics graphics)
    {
        for (int i = 0; i < decorations.size(); i++)
        {
            ((Decoration)decorations.elementAt(i)).paint(graphics);
        }
    }

    /**
     * 以屏幕中心展开或收起面板，完成时返回 true
     */
    public boolean drawFadeCircle(Graphics graphics, int x, int y, int w, int h, boolean grow)
    {
        // The clip is a square centred on (120, 160) with half-size panelHalf, and it grows by 5
        // per frame while w/2 is not yet reached. For w = 210 it takes 21 frames (0 to 100) before
        // true is returned, and then the caller draws the real frame. Closing shrinks it back to 0
        // the same way.
        if (grow)
        {
            if (panelHalf < w / 2)
            {
                graphics.setClip(120 - panelHalf, 160 - panelHalf, panelHalf * 2, panelHalf * 2);
                graphics.setColor(327987);
                graphics.fillRect(x, y, w, h);
                graphics.setColor(0);
                graphics.drawRect(x, y, w, h);
                graphics.setClip(0, 0, 240, 320);
                panelHalf += 5;
                fadeDone = false;
            }
            else
            {
                fadeDone = true;
            }
        }
        else if (panelHalf > 0)
        {
            graphics.setClip(120 - panelHalf, 160 - panelHalf, panelHalf * 2, panelHalf * 2);
            graphics.setColor(327987);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(0);
            graphics.drawRect(x, y, w, h);
            graphics.setClip(0, 0, 240, 320);
            panelHalf -= 5;
            fadeDone = false;
        }
        else
        {
            fadeDone = true;
        }
        return fadeDone;
    }

    public void resetTransition()
    {
        transitionStep = 0;
    }

    public boolean drawTransition(Graphics graphics, int type)
    {
        // Type 0 opens: four black bars move out from the centre by transitionStep. Type 1 closes:
        // the bars slide in from the edges and cover the screen at step 120.
        transitionType = type;
        switch (transitionType)
        {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(-transitionStep, 0, 120, 320);
                graphics.fillRect(transitionStep + 120, 0, 120, 320);
                graphics.fillRect(0, -transitionStep - 16, 240, 160);
                graphics.fillRect(0, 160 + transitionStep + 16, 240, 160);
                break;
            case 1:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(-120 + transitionStep, 0, 120, 320);
                graphics.fillRect(-transitionStep + 240, 0, 120, 320);
                graphics.fillRect(0, -120 + transitionStep, 240, 160);
                graphics.fillRect(0, 320 - transitionStep, 240, 160);
                break;
            default:
                break;
        }
        // Returns true from step 120 on. The step stays there until resetTransition.
        if (transitionStep < 120)
        {
            transitionStep++;
            transitionDone = false;
        }
        else
        {
            transitionDone = true;
        }
        return transitionDone;
    }

    /**
     * Mission-failed state with sound 7; the closing transition restarts.
     */
    public void gotoDeathScreen()
    {
        setState((byte)16);
        game.setSoftKeys(2, 3);
        sounds.play(7);
        resetTransition();
    }

    public void updateLevelEnd()
    {
        // 32768 retries the stage: index 0 on stage 11, otherwise the current stage, through the
        // intro state. 65536 goes to the main menu.
        switch (this.game.pressedKeys)
        {
            case 32768:
                if (stageId == 11)
                {
                    this.game.m_MenuScrn.selectedPage = 0;
                }
                else
                {
                    this.game.m_MenuScrn.selectedPage = stageId;
                }
                this.game.gameData.gotoAnimate();
                this.game.m_LoadScrn.start(this.game.gameData, this.game.gameData);
                break;
            case 65536:
                this.game.m_MenuScrn.gotoMainMenu();
                this.game.m_LoadScrn.start(this.game.gameData, this.game.m_MenuScrn);
                break;
            default:
                break;
        }
    }

    public void drawMissionFail(Graphics graphics)
    {
        // The result screen appears only after the closing transition has covered the screen.
        if (drawTransition(graphics, 1))
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            GraphicsUtil.drawColorBars(graphics, 0, 15, true, 240, gameOverColors);
            graphics.setColor(16777215);
            graphics.setFont(GraphicsUtil.smallFont);
            // Text starts one font height above the centre, so the two lines straddle y 160.
            graphics.drawString("任务失败", (240 - GraphicsUtil.smallFont
                                .stringWidth("任务失败")) / 2, 160 - GraphicsUtil.smallFont
                                .getHeight() * 2 / 2, 0);
            graphics.drawString("重试关卡/返回主菜单？", (240 - GraphicsUtil.smallFont
                                .stringWidth("重试关卡/返回主菜单？")) / 2, 160 - GraphicsUtil.smallFont
                                .getHeight() * 2 / 2 + GraphicsUtil.smallFont
                                .getHeight(), 0);
            GraphicsUtil.drawColorBars(graphics, 0, 295, false, 240, gameOverColors);
        }
    }

    public void gotoCharacterUpgrade()
    {
        // Enters the upgrade state with the panel growing from size 0 and row 0 selected.
        setState((byte)17);
        game.setSoftKeys(0, 1);
        upgradeOpen = true;
        panelHalf = 0;
        upgradeSelected = 0;
        upgradeOrder = new int[6];
        int index = 0;
        upgradeOrder[index++] = 0;
        upgradeOrder[index++] = 2;
        upgradeOrder[index++] = 5;
        upgradeOrder[index++] = 6;
        upgradeOrder[index++] = 7;
        upgradeOrder[index++] = 8;
        upgradeLines = GraphicsUtil.wrapText(upgradeTexts[0], 200, GraphicsUtil.smallFont);
        textScroll = -80;
        GraphicsUtil.logMessage("******GotoCharacterUpgrade****");
    }

    public void updateUpgradeScroll()
    {
        // Sprites are refreshed while the description scrolls up 1 px per frame; after the last
        // line plus 80 px it restarts at -80.
        collectSprites();
        if (textScroll < upgradeLines.length * GraphicsUtil.smallFont.getHeight() + 80)
        {
            textScroll++;
        }
        else
        {
            textScroll = -80;
        }
    }

    public void updateUpgrade()
    {
        switch (game.pressedKeys)
        {
            // Up and down wrap through rows 0 to 5, and each move rewraps that row's description
            // and restarts its scroll.
            case 4:
            case 1024:
                if (upgradeSelected <= 0)
                {
                    upgradeSelected = 5;
                }
                else
                {
                    upgradeSelected--;
                }
                upgradeLines = GraphicsUtil.wrapText(upgradeTexts[upgradeSelected], 200, GraphicsUtil.smallFont);
                textScroll = -80;
                break;
            case 32:
            case 16384:
            case 32768:
                // The cost is costs[stat][level]. If gold covers it and the level is below the
                // last index, the cost is paid and the level rises; at the last index the level is
                // only clamped. For example, stat 5 at level 1 pays costs[5][1], reaches level 2,
                // and calls setAttributes on weapons[0] with weaponTable[2][0].
                if (player.gold >= gameText.costs[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]]])
                {
                    if (player.upgradeLevels[upgradeOrder[upgradeSelected]] >= gameText.costs[upgradeOrder[upgradeSelected]].length - 1)
                    {
                        player.upgradeLevels[upgradeOrder[upgradeSelected]] = gameText.costs[upgradeOrder[upgradeSelected]].length - 1;
                    }
                    else
                    {
                        player.gold -= gameText.costs[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]]];
                        player.upgradeLevels[upgradeOrder[upgradeSelected]]++;
                    }
                    // The player's limit for the stat is set to the value table entry for the new
                    // level, and defence is recomputed after every purchase.
                    player.limits[upgradeOrder[upgradeSelected]] = game.gameData.gameText.statValues[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]]];
                    if (upgradeOrder[upgradeSelected] >= 5 && player.weaponSlots[upgradeOrder[upgradeSelected] - 5] != -1)
                    {
                        System.out.println(new StringBuffer("upgradeN[upGuadeId]-5=").append(upgradeOrder[upgradeSelected] - 5).toString());
                        player.weapons[upgradeOrder[upgradeSelected] - 5].setAttributes(game.gameData.gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]]][upgradeOrder[upgradeSelected] - 5]);
                    }
                    player.updateDefence();
                }
                upgradeLines = GraphicsUtil.wrapText(upgradeTexts[upgradeSelected], 200, GraphicsUtil.smallFont);
                textScroll = -80;
                break;
            case 256:
            case 2048:
                if (upgradeSelected < 5)
                {
                    upgradeSelected++;
                }
                else
                {
                    upgradeSelected = 0;
                }
                upgradeLines = GraphicsUtil.wrapText(upgradeTexts[upgradeSelected], 200, GraphicsUtil.smallFont);
                textScroll = -80;
                break;
            case 65536:
                // Closing clears upgradeOpen, and drawUpgrade then shrinks the panel and returns
                // to play.
                upgradeOpen = false;
                break;
            default:
                break;
        }
    }

    public void drawUpgrade(Graphics graphics)
    {
        int left = 0;
        int top = 84;
        int colX = 16;
        int rowY = top + 16;
        // The panel is 240x200 at y 84, and its rows are barAnim cells, 14 px apart, from y 100.
        if (upgradeOpen)
        {
            if (drawFadeCircle(graphics, left, top, 240, 200, true))
            {
                GraphicsUtil.drawTileFrame(graphics, cursorAnim, 240, 200, 16, 16, left, top);
                for (int row = 0; row < 6; row++)
                {
                    barAnim.draw(graphics, colX, rowY + row * barAnim.getHeight(), row);
                    xpAnim.draw(graphics, colX + barAnim.getWidth() + 6, rowY + row * barAnim.getHeight(), row);
                    GraphicsUtil.drawImageClipped(graphics, colX + 75, rowY + row * barAnim.getHeight(), imgBar.getWidth() - 6, imgBar
                                                  .getHeight(), 6, 0, imgBar);
                    // One 6 px mark per level already bought.
                    for (int level = 0; level < player.upgradeLevels[upgradeOrder[row]]; level++)
                    {
                        GraphicsUtil.drawImageClipped(graphics, colX + 75 + level * 6, rowY + 8 + row * barAnim
                                                      .getHeight(), 6, 2, 0, 8, imgBar);
                    }
                    // Stats below 5 read current and next values from statValues. Weapon stats
                    // read element 7 of their weaponTable entry. At the top level both columns
                    // show the current value.
                    if (upgradeOrder[row] < 5)
                    {
                        if (player.upgradeLevels[upgradeOrder[row]] + 1 > gameText.costs[upgradeOrder[row]].length - 1)
                        {
                            GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]], 3, colX + 75, rowY + row * barAnim
                                                          .getHeight() - 2, 7, 7, imgNumbers);
                            GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]], 3, colX + 105, rowY + row * barAnim
                                                          .getHeight() - 2, 7, 7, imgNumbers);
                        }
                        else
                        {
                            GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]], 3, colX + 75, rowY + row * barAnim
                                                          .getHeight() - 2, 7, 7, imgNumbers);
                            GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]] + 1], 3, colX + 105, rowY + row * barAnim
                                                          .getHeight() - 2, 7, 7, imgNumbers);
                        }
                    }
                    else if (player.upgradeLevels[upgradeOrder[row]] + 1 > gameText.costs[upgradeOrder[row]].length - 1)
                    {
                        switch (upgradeOrder[row])
                        {
                            case 5:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][0][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][0][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 6:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][1][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][1][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 7:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][2][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][2][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 8:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][3][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][3][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            default:
                                GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                        }
                    }
                    else
                    {
                        switch (upgradeOrder[row])
                        {
                            case 5:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][0][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]] + 1][0][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 6:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][1][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]] + 1][1][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 7:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][2][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]] + 1][2][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            case 8:
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]]][3][7], 3, colX + 75, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                GraphicsUtil.drawNumberImages(graphics, gameText.weaponTable[player.upgradeLevels[upgradeOrder[row]] + 1][3][7], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                            default:
                                GraphicsUtil.drawNumberImages(graphics, gameText.statValues[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]] + 1], 3, colX + 105, rowY + row * barAnim
                                                              .getHeight() - 2, 7, 7, imgNumbers);
                                break;
                        }
                    }
                    GraphicsUtil.drawImageClipped(graphics, colX + 147, rowY + row * barAnim
                                                  .getHeight(), 7, 7, 0, 0, imgIcon);
                    // Cost column: 0 at the top level, else the price of the next level.
                    if (player.upgradeLevels[upgradeOrder[row]] + 1 > gameText.costs[upgradeOrder[row]].length - 1)
                    {
                        GraphicsUtil.drawNumberImages(graphics, 0, 3, colX + 147 + 7, rowY + row * barAnim
                                                      .getHeight(), 7, 7, imgNumbers);
                    }
                    else
                    {
                        GraphicsUtil.drawNumberImages(graphics, gameText.costs[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]], 3, colX + 147 + 7, rowY + row * barAnim
                                                      .getHeight(), 7, 7, imgNumbers);
                    }
                    GraphicsUtil.drawImageClipped(graphics, colX + 147 + 28, rowY + row * barAnim
                                                  .getHeight(), 7, 7, 7, 0, imgIcon);
                    // barAnim frame 6 marks a level that can be bought now; frame 7 marks one that
                    // is too costly or already at the top.
                    if (player.gold >= gameText.costs[upgradeOrder[row]][player.upgradeLevels[upgradeOrder[row]]])
                    {
                        if (player.upgradeLevels[upgradeOrder[row]] >= gameText.costs[upgradeOrder[row]].length - 1)
                        {
                            barAnim.draw(graphics, colX + 193, rowY + row * barAnim
                                         .getHeight(), 7);
                        }
                        else
                        {
                            barAnim.draw(graphics, colX + 193, rowY + row * barAnim
                                         .getHeight(), 6);
                        }
                    }
                    else
                    {
                        barAnim.draw(graphics, colX + 193, rowY + row * barAnim
                                     .getHeight(), 7);
                    }
                }
                // The selection arrow switches between the two halves of its image every 8 frames;
                // the spark cycles through 5 frames.
                GraphicsUtil.drawImageClipped(graphics, colX + 193 - 1, rowY - 1 + barAnim.getHeight() * upgradeSelected, imgArrow.getWidth() / 2, imgArrow
                                              .getHeight(), game.frameCounter / 8 % 2 * (imgArrow
                                                      .getWidth() / 2), 0, imgArrow);
                GraphicsUtil.drawImageClipped(graphics, 184, 275, imgButton.getWidth(), imgButton
                                              .getHeight(), 0, 0, imgButton);
                GraphicsUtil.drawImageClipped(graphics, 201, 278, imgSpark.getWidth() / 5, imgSpark
                                              .getHeight(), game.frameCounter % 5 * (imgSpark
                                                      .getWidth() / 5), 0, imgSpark);
                GraphicsUtil.drawImageClipped(graphics, 222, 301, imgSlider.getWidth(), imgSlider
                                              .getHeight() / 4, 0, imgSlider.getHeight() / 4, imgSlider);
                GraphicsUtil.drawImageClipped(graphics, 222, 309, imgSlider.getWidth(), imgSlider
                                              .getHeight() / 4, 0, 0, imgSlider);
                GraphicsUtil.drawNumberImages(graphics, player.gold, 3, 200, 295, 7, 7, imgNumbers);
                // The description is clipped to a 200x60 window at (40, 205). Line y = 195 + line
                // * height - textScroll, so at -80 the first line sits at y 275, below the window,
                // and scrolls up into it.
                graphics.setClip(40, 205, 200, 60);
                graphics.setFont(GraphicsUtil.smallFont);
                graphics.setColor(16777215);
                for (int line = 0; line < upgradeLines.length; line++)
                {
                    switch (line)
                    {
                        case 0:
                            graphics.drawString(upgradeLines[line], 120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2,
                                                195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                            break;
                        case 1:
                            switch (upgradeOrder[upgradeSelected])
                            {
                                case 5:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]]][0][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    // continue moves on to the next line, so the value cases never
                                    // fall through into the cases below.
                                    continue;
                                case 6:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]]][1][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                case 7:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]]][2][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                case 8:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]]][3][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                default:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.statValues[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]]]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                            }
                        case 2:
                            if (player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1 > gameText.costs[upgradeOrder[upgradeSelected]].length - 1)
                            {
                                graphics.drawString("此属性升级满",
                                                    120 - GraphicsUtil.smallFont.stringWidth("此属性升级满") / 2,
                                                    195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                break;
                            }
                            switch (upgradeOrder[upgradeSelected])
                            {
                                case 5:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1][0][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                case 6:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1][1][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                case 7:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1][2][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                case 8:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.weaponTable[player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1][3][7]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                                default:
                                    graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                        .append(gameText.statValues[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1]).toString(),
                                                        120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                    continue;
                            }
                        case 3:
                            if (player.upgradeLevels[upgradeOrder[upgradeSelected]] + 1 > gameText.costs[upgradeOrder[upgradeSelected]].length - 1)
                            {
                                graphics.drawString(new StringBuffer().append(upgradeLines[line]).append("0").toString(),
                                                    120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                                break;
                            }
                            graphics.drawString(new StringBuffer().append(upgradeLines[line])
                                                .append(gameText.costs[upgradeOrder[upgradeSelected]][player.upgradeLevels[upgradeOrder[upgradeSelected]]]).toString(),
                                                120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                            break;
                        case 4:
                            graphics.drawString(new StringBuffer().append(upgradeLines[line]).append(player.gold).toString(),
                                                120 - GraphicsUtil.smallFont.stringWidth(upgradeLines[line]) / 2, 195 + line * GraphicsUtil.smallFont.getHeight() - textScroll, 0);
                            break;
                        default:
                            break;
                    }
                }
                graphics.setClip(0, 0, 240, 320);
            }
        }
        else if (drawFadeCircle(graphics, left, top, 240, 200, false))
        {
            gotoGame();
        }
    }

    /**
     * 开始剧情事件 — 倒计时、首领死亡或结局演出
     */
    public void endingStart(byte type)
    {
        // Every ending restarts its scroll and tick counters and clears the flash flag.
        endingActive = true;
        this.endingType = type;
        scrollTime = 0;
        ticks = 0;
        specialEvent = false;
        switch (this.endingType)
        {
            // Type 0 counts down from 5.
            case 0:
                endingOffset = 5;
                fadeLevel = 0;
                break;
            case 1:
                endingPhase = 0;
                endingOffset = 0;
                // Type 1 uses animation 91 from the shared tables, looping, and hides the soft
                // keys.
                effectAnim = new AnimPlayer(game.gameData.animData, game.gameData.animImageData, game.gameData.animFrames);
                effectAnim.setAnimation((short)91);
                effectAnim.setLooping(true);
                game.setSoftKeys(-1, -1);
                break;
            case 2:
            {
                // Type 2 blocks input and drops an effect of state 10 at (120, 216). When that
                // effect finishes, updateExplosions starts phase 1.
                inputEnabled = false;
                endingPhase = 0;
                Monster monster = new Monster(game);
                monster.initSprite();
                monster.setState((short)10);
                monster.setPosition(120, 216);
                game.gameData.sounds.play(1);
                game.gameData.addExplosion(monster);
                game.vibrate(1000);
                fadeLevel = 255;
                break;
            }
            default:
                break;
        }
    }

    public void drawEnding(Graphics graphics)
    {
        if (endingActive)
        {
            switch (endingType)
            {
                case 0:
                    graphics.setColor(12978184);
                    graphics.setFont(GraphicsUtil.smallFont);
                    // The countdown digit is cut from imgWarning as one of 10 equal-width cells.
                    // The warning text blinks every 10 frames and ends at x 120.
                    GraphicsUtil.drawNumberImages(graphics, endingOffset, 2, 120, 140, imgWarning
                                                  .getWidth() / 10, imgWarning
                                                  .getHeight(), imgWarning);
                    if (game.frameCounter / 10 % 2 == 0)
                    {
                        graphics.drawString("危险!!", 120 - GraphicsUtil.smallFont
                                            .stringWidth("危险!!"), 135, 0);
                    }
                    break;
                case 1:
                    switch (endingPhase)
                    {
                        case 0:
                            graphics.setColor(0);
                            // Black bars grow from the top and bottom by endingOffset; at 80 each
                            // bar covers 80 px.
                            graphics.fillRect(0, endingOffset - 160, 240, 160);
                            graphics.fillRect(0, 320 - endingOffset, 240, 160);
                            break;
                        case 1:
                            graphics.setColor(0);
                            graphics.fillRect(0, endingOffset - 160, 240, 160);
                            graphics.fillRect(0, 320 - endingOffset, 240, 160);
                            graphics.setColor(16777215);
                            graphics.setFont(GraphicsUtil.smallFont);
                            graphics.setClip(0, 120, 240, 80);
                            for (int i = 0; i < endingLines.length; i++)
                            {
                                graphics.drawString(endingLines[i], 120 - GraphicsUtil.smallFont.stringWidth(endingLines[i]) / 2, 200 - scrollTime + i * GraphicsUtil.smallFont
                                                    .getHeight(), 0);
                            }
                            break;
                        case 2:
                            // After the state-7 effect finishes, a flash image is drawn at the
                            // anchor. From tick 20, the player sprite is drawn while above the
                            // monster position and the looping effect once the player is below it.
                            if (specialEvent)
                            {
                                graphics.drawImage(imgFlash, mapView.screenX(deathAnchorX), mapView.screenY(deathAnchorY), 0);
                                if (ticks >= 20)
                                {
                                    if (player.originY <= deathAnchorY + 72 - 12)
                                    {
                                        player.sprite.update();
                                        player.sprite.draw(graphics, mapView.screenX(player.originX), mapView
                                                           .screenY(player.originY));
                                    }
                                    else
                                    {
                                        effectAnim.update();
                                        effectAnim.draw(graphics, mapView
                                                        .screenX(deathAnchorX + 72 - 12), mapView
                                                        .screenY(deathAnchorY + 72 - 12));
                                    }
                                }
                            }
                            graphics.setColor(0);
                            graphics.fillRect(0, endingOffset - 160, 240, 160);
                            graphics.fillRect(0, 320 - endingOffset, 240, 160);
                            break;
                        case 3:
                            graphics.drawImage(imgFlash, mapView.screenX(deathAnchorX), mapView
                                               .screenY(deathAnchorY), 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, endingOffset - 160, 240, 160);
                            graphics.fillRect(0, 320 - endingOffset, 240, 160);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (endingPhase)
                    {
                        case 1:
                            // The reverse wipe covers the screen, then the lines of titles[1] are
                            // wrapped and their reveal widths reset.
                            if (drawWipe(graphics, 240, 320, 15, 12, 0, 10, true))
                            {
                                endingPhase = 2;
                                endingLines = GraphicsUtil.wrapText(gameText.titles[1], 200, GraphicsUtil.smallFont);
                                lineRevealWidths = null;
                                lineRevealWidths = new int[endingLines.length];
                                for (int i = 0; i < lineRevealWidths.length; i++)
                                {
                                    lineRevealWidths[i] = 0;
                                }
                                game.setSoftKeys(-1, -1);
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setGrayScale(fadeLevel);
                            graphics.setFont(GraphicsUtil.smallFont);
                            for (int i = 0; i < endingLines.length; i++)
                            {
                                // Each line is clipped to its reveal width, so it appears from the
                                // left in gray fadeLevel.
                                graphics.setClip(20, 80 + GraphicsUtil.smallFont.getHeight() * i, lineRevealWidths[i], GraphicsUtil.smallFont
                                                 .getHeight());
                                graphics.drawString(endingLines[i], 20, 80 + GraphicsUtil.smallFont.getHeight() * i, 0);
                            }
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.setGrayScale(fadeLevel);
                            graphics.setFont(GraphicsUtil.smallFont);
                            for (int i = 0; i < endingLines.length; i++)
                            {
                                graphics.setClip(20, 160 + GraphicsUtil.smallFont.getHeight() * i, lineRevealWidths[i], GraphicsUtil.smallFont
                                                 .getHeight());
                                graphics.drawString(endingLines[i], 20, 160 + GraphicsUtil.smallFont.getHeight() * i, 0);
                            }
                            graphics.setClip(0, 0, 240, 320);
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

    public void updateEnding()
    {
        if (endingActive)
        {
            switch (endingType)
            {
                case 0:
                    // One countdown tick every 40 frames: 5 to 0 takes 200 frames. The next tick
                    // ends the countdown and drops an effect of state 5 at (144, 192) with sound
                    // and vibration.
                    if (game.frameCounter % 40 == 0)
                    {
                        if (endingOffset > 0)
                        {
                            endingOffset--;
                        }
                        else
                        {
                            endingActive = false;
                            Monster monster = new Monster(game);
                            monster.initSprite();
                            monster.setState((short)5);
                            monster.setPosition(144, 192);
                            game.gameData.sounds.play(1);
                            game.gameData.addExplosion(monster);
                            game.vibrate(1000);
                        }
                    }
                    if (fadeLevel < 255)
                    {
                        fadeLevel++;
                        break;
                    }
                    fadeLevel = 255;
                    break;
                case 1:
                    switch (endingPhase)
                    {
                        case 0:
                            // Bars grow 1 px per frame; past 80 the ending text starts, wrapped to
                            // 160 px.
                            endingOffset++;
                            if (endingOffset > 80)
                            {
                                endingPhase = 1;
                                game.vibrate(1000);
                                endingLines = GraphicsUtil.wrapText(gameText.endingText, 160, GraphicsUtil.smallFont);
                            }
                            break;
                        case 1:
                            // After the text scrolls out, an effect of state 7 plays at the
                            // monster position. The player's sprite is placed 96 px above that
                            // point in units of 1/100 px.
                            if (scrollTime > endingLines.length * GraphicsUtil.smallFont.getHeight() + 80)
                            {
                                scrollTime = 0;
                                endingPhase = 2;
                                game.vibrate(500);
                                Monster monster = new Monster(game);
                                monster.initSprite();
                                monster.setState((short)7);
                                monster.setPosition(deathAnchorX + 72 - 12, deathAnchorY + 72 - 12);
                                game.gameData.addExplosion(monster);
                                player.sprite.setAnimation((short)4);
                                player.setAction(4);
                                player.sprite.setLooping(true);
                                player.sprite.setPosition((deathAnchorX + 72 - 12) * 100, (deathAnchorY + 72 - 12 - 96) * 100);
                                break;
                            }
                            if (game.frameCounter % 2 == 0)
                            {
                                scrollTime++;
                            }
                            break;
                        case 2:
                            // For 60 ticks the camera follows the player. The player then moves
                            // down at moveSpeed until below the monster position, and phase 3
                            // waits for the effect's last frame.
                            if (ticks < 60)
                            {
                                ticks++;
                                mapView.updateScroll(player.currentAction, player.pixelX, player.pixelY, player
                                                     .tileOffsetX, player
                                                     .tileOffsetY);
                                break;
                            }
                            if (player.originY <= deathAnchorY + 72 - 12)
                            {
                                player.sprite.move(0, player.moveSpeed);
                                break;
                            }
                            if (effectAnim.getFrame() == effectAnim.getFrameCount() - 1)
                            {
                                endingPhase = 3;
                            }
                            break;
                        case 3:
                            endingOffset++;
                            // Bars grow until they cover the screen at 160, then the game-over
                            // screen starts.
                            if (endingOffset > 160)
                            {
                                endingActive = false;
                                gotoGameOver();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (endingPhase)
                    {
                        case 1:
                            // One reverse wipe step every 3 frames; explosion state 10 has reset
                            // animX to 0.
                            if (game.frameCounter % 3 == 0)
                            {
                                animX++;
                            }
                            break;
                        case 2:
                            if (lineRevealWidths[lineIndex] < GraphicsUtil.smallFont.stringWidth(endingLines[lineIndex]))
                            {
                                lineRevealWidths[lineIndex] += 3;
                                break;
                            }
                            if (lineIndex >= endingLines.length - 1)
                            {
                                if (fadeLevel > 0)
                                {
                                    fadeLevel -= 5;
                                    break;
                                }
                                endingPhase = 3;
                                fadeLevel = 255;
                                for (int i = 0; i < lineRevealWidths.length; i++)
                                {
                                    lineRevealWidths[i] = 0;
                                }
                                endingLines = GraphicsUtil.wrapText(gameText.titles[2], 200, GraphicsUtil.smallFont);
                                lineIndex = 0;
                                break;
                            }
                            lineIndex++;
                            break;
                        case 3:
                            if (lineRevealWidths[lineIndex] < GraphicsUtil.smallFont.stringWidth(endingLines[lineIndex]))
                            {
                                lineRevealWidths[lineIndex] += 3;
                                break;
                            }
                            if (lineIndex >= endingLines.length - 1)
                            {
                                if (fadeLevel > 0)
                                {
                                    fadeLevel -= 5;
                                    break;
                                }
                                // At the end the game reloads at stage 0: startMarker 25 places
                                // the player at load step 17, stage 0 makes step 19 call
                                // reset, and input comes back.
                                endingActive = false;
                                startMarker = 25;
                                game.gameData.stageId = 0;
                                game.gameData.player.reset();
                                game.gameData.gotoGameLoad();
                                inputEnabled = true;
                                break;
                            }
                            lineIndex++;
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
     * Game-over state with the logo, wrapped text and sound 8.
     */
    private void gotoGameOver()
    {
        setState((byte)19);
        game.setSoftKeys(-1, -1);
        logoImage = GraphicsUtil.loadImage("/logo0.png");
        gameOverTimer = 0;
        gameOverLines = GraphicsUtil.wrapText(gameText.gameOverText, 220, GraphicsUtil.smallFont);
        sounds.play(8);
        GraphicsUtil.logMessage(" ***gotoGameOver***");
    }

    private void drawGameOver(Graphics graphics)
    {
        graphics.setColor(14867933);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.setFont(GraphicsUtil.smallFont);
        for (int i = 0; i < gameOverLines.length; i++)
        {
            // The text rises 1 px per frame from y 160. The logo starts 600 px below the centre
            // and reaches it when the timer reaches 600.
            graphics.drawString(gameOverLines[i], 120 - GraphicsUtil.smallFont.stringWidth(gameOverLines[i]) / 2, 160 - gameOverTimer + i * GraphicsUtil.smallFont
                                .getHeight(), 0);
        }
        graphics.drawImage(logoImage, 120 - logoImage.getWidth() / 2, 160 - logoImage
                           .getHeight() / 2 - gameOverTimer + 600, 0);
    }

    private void updateGameOver()
    {
        gameOverTimer++;
        // After 600 frames the game goes to the main menu and resets the timer.
        if (gameOverTimer > 600)
        {
            this.game.m_MenuScrn.gotoMainMenu();
            this.game.m_LoadScrn.start(this.game.gameData, this.game.m_MenuScrn);
            gameOverTimer = 0;
        }
    }

    public boolean isOnScreen(int x, int y, int w, int h)
    {
        // Accepts rectangles that touch the 240x320 screen widened by 20 px on each side. For
        // example, x = -30 with w = 15 reaches -15, which is past -20, so it counts as on screen.
        if (x + w > -20 && x < 260 && y + h > -20 && y < 340)
        {
            return true;
        }
        return false;
    }

    public void onPause()
    {
        // Pausing in play opens the pause menu and stops sound ids 0 to 9. Scripted endings with
        // input blocked are not paused.
        if (state == 3)
        {
            if (!inputEnabled)
            {
                return;
            }
            openMenu();
            if (sounds != null)
            {
                sounds.stop2(0);
                sounds.stop2(1);
                sounds.stop2(2);
                sounds.stop2(3);
                sounds.stop2(4);
                sounds.stop2(5);
                sounds.stop2(6);
                sounds.stop2(7);
                sounds.stop2(8);
                sounds.stop2(9);
            }
        }
    }

    public void onResume()
    {
        if (state == 3) {}
    }
}
