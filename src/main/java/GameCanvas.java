/*
 * Runs the game's single loop thread and routes every frame to whichever BaseScreen is current.
 * Each tick latches the keys gathered by the event callbacks, calls the screen's handleInput and
 * update, then forces a synchronous repaint that calls the screen's paint. Touch events are turned
 * into the same key codes the keypad produces, so screens only read the latched bitmasks. The
 * canvas also draws soft-key labels or arrows for the current game state. It keeps two fixed
 * 50-slot stacks, one of loaded images and one of other objects, that screens push, pop and cycle
 * through.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* 游戏画布类
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/** 主线程 */
	public boolean m_bGameLoop = false; // 线程运行flag
	/**
	 * startThread only starts a thread while this is null, so repeated showNotify calls never
	 * start a second loop; stopThread clears it.
	 */
	public Thread m_ActiveThread = null; // 线程引用
	public InputHandler inputHandler = null; // 玩家输入数据容器
	public SaveStore soundManager = null;
	/**
	 * Screen that receives input, update and paint on every tick; while it is null those three
	 * steps do nothing.
	 */
	public BaseScreen currentScreen = null;// 当前屏变量引用

	public LoadingScreen m_LoadScrn = null;// 读取画面
	
	public SplashScreen m_SplashSrcn = null;// 介绍（开始）画面

	public MenuScreen m_MenuScrn = null;// 主菜单画面

	public GameScreen gameData = null;// 游戏画面

	/**
	 * Set when the tick counter wraps back to 0, that is once every 1200 ticks.
	 */
	public boolean cycleReset = false;// 更新计数归零时置位

	/**
	 * Tick counter cycling through 0..1199; paintSoftKeys divides it by 12 to make the soft-key
	 * markers blink.
	 */
	public int frameCounter = 0;// 更新周期的变量

	// Thread Timing
	private M_Midlet m_App; // J2ME Application Handle
	/**
	 * Start and end of the current tick in milliseconds; their difference decides how long the
	 * loop sleeps.
	 */
	long m_lStartTime = 0;
	long m_lEndTime = 0;
	long m_lTickTime = 0;
	int m_iSkippedFrames = 0;

	// Key input
	public int pressedKeys = 0;// 以前按了的键
	/**
	 * These last-tick masks hold only the presses and releases latched on the latest tick, while
	 * m_iKeysDown keeps every key still held across ticks.
	 */
	public int releasedKeys = 0;// 以前释放了的键
	public int m_iKeysDown = 0;// 当前按了的键
	/**
	 * Written by the key callbacks on the event thread, then consumed and zeroed by latchKeys on
	 * the loop thread.
	 */
	int m_iPendingKeyDowns = 0;// 等待执行按键操作
	/** The key mask the latest touch pressed; pointerReleased releases it. */
	int m_iPointerKeys = 0;
	int m_iPendingKeyUps = 0;// 等待执行放开按键操作;

	public int m_iOffSetX = 0;// 背景偏移（上下左右都用到）
	public int m_iOffSetY = 0;// 背景偏移（上下用到）
	public boolean soundEnabled = true;// 声音开关
	public boolean vibrateEnabled = false;// 震动开关
	public boolean m_bPause = false;// 暂停开关
    /**
     * Last value passed to vibrate, stored even when vibration is switched off.
     */
    public int vibrateLevel = 0;
    /**
     * In text states this is an index into m_sSoftkeyArray, and in arrow states it selects a
     * column of m_imgArrow; -1 hides that side.
     */
    public int m_iLeftSoftKey=0;
    public int m_iRightSoftKey=0;
    public static final String m_sSoftkeyArray[]={"确定","返回","是","否","选择","退出","暂停","继续","跳过","武器","下一步","更改"};    
    /**
     * Loaded as a field initializer, so it exists before the constructor body builds the screens
     * that draw soft keys.
     */
    public Image  m_imgArrow = GraphicsUtil.loadImage("/JJ3_arrows01.png");
    /**
     * Each stack has 50 slots. The Curr counters say how many slots have been pushed, and the Next
     * counters are 1-based cursors used by nextImage and nextObject.
     */
    private Object[] m_objectStack;
    short m_iCurrobjectStackNum;
    short m_iNextObjectIdx;
    private Image[] m_imgStack;
    short m_iCurrStackNum;
    short m_iNextImageIdx;
	/**
	 * Every screen is created with this canvas before anything runs. The loading screen loads
	 * before the input handler and save store exist, and the splash screen is switched in from no
	 * previous screen. The loop thread starts last, after all of this setup.
	 */
	public GameCanvas(M_Midlet midlet) {
        m_iCurrStackNum=0;
        m_iNextImageIdx =0;
        m_iCurrobjectStackNum =0;
        m_iNextObjectIdx =0;
		m_App = midlet;
        m_imgStack = new Image[50];
        m_objectStack = new Object[50];
		m_SplashSrcn = new SplashScreen(this);// 每创建一个画面都要使该画面这个画布的引用，硬性要求
		m_MenuScrn = new MenuScreen(this);
		gameData = new GameScreen(this);
		m_LoadScrn = new LoadingScreen(this);
		m_LoadScrn.load();
		inputHandler = new InputHandler(this);
		soundManager = new SaveStore(this);
        m_SplashSrcn.gotoMenu();
        this.m_LoadScrn.start(null, m_SplashSrcn);
	}

	/**
	 * 所有的游戏画面会在这里被画出来
	 */
	public void paint(Graphics g) {
		if (currentScreen != null) {
			currentScreen.paint(g);
		}
	}

	private void updateScreen() {
		if (currentScreen != null) {
			currentScreen.update();
		}
	}

	// -----------

	public void run() {
		// Runs until stopThread clears m_bGameLoop. The flag is only read at the top of each pass,
		// so the current tick always finishes first. After the loop the current screen is released
		// and the MIDlet exits, so stopping the thread ends the game.
		while (m_bGameLoop) {
			m_lStartTime = System.currentTimeMillis();
			frameCounter++;
			// Wraps at 1200, so cycleReset becomes true on every 1200th tick, about every 30
			// seconds when ticks keep to 25 ms.
			if (frameCounter == 1200) {
				frameCounter = 0;
			}
			if (frameCounter == 0) {
				cycleReset = true;
			}
			try {
				// Input is latched and handled before update, and serviceRepaints blocks until
				// paint has run, so each frame shows the state from this very tick.
				this.latchKeys();
				this.updateScreen();
				this.repaint(0, 0, 240, 320);
				this.serviceRepaints();// api function for paint() to be called
			} catch (Exception e) {
				Alert al = new Alert("错误", "绘制Error", null, AlertType.ERROR);
				al.setTimeout(Alert.FOREVER);
			}
			// check how long this update took so we can work out if we need to
			// pause the thread
			m_lEndTime = System.currentTimeMillis();
			m_lTickTime = m_lEndTime - m_lStartTime;

			// Pads each tick to 25 ms: a tick that worked 10 ms sleeps 15 ms. A tick of 25 ms or
			// more does not sleep at all, so the game slows rather than skipping frames.
			if (m_lTickTime < 25) {
				try {
					Thread.sleep(25 - m_lTickTime);
				} catch (InterruptedException ex) {
				}
			}
		}
		// clean up any mess
		if (currentScreen != null) {
			currentScreen.release();
		}
		m_App.exitGame();
	}

	// 画布显示时
	protected void showNotify() {
		if (currentScreen != null) {
			currentScreen.onResume();
		}
		// Starts the loop when the canvas is shown (again); nothing happens if a thread is still
		// registered.
		this.startThread();
	}

	// 画布隐藏时
	protected void hideNotify() {
		if (currentScreen != null) {
			currentScreen.onPause();
		}
	}

	/**
	 * Moves the pending masks into the per-tick masks and updates the held mask, ORing in the
	 * downs and then clearing the ups. Example: held 0b01, pending down 0b10 and pending up 0b01
	 * give held 0b10. A key pressed and released within one tick ends up not held, but it still
	 * appears in both last-tick masks. handleInput runs only after all masks are set.
	 */
	void latchKeys() {
		pressedKeys = m_iPendingKeyDowns;
		releasedKeys = m_iPendingKeyUps;
		m_iKeysDown |= m_iPendingKeyDowns;
		m_iKeysDown &= ~m_iPendingKeyUps;
		m_iPendingKeyDowns = 0;
		m_iPendingKeyUps = 0;
		if (currentScreen != null) {
			currentScreen.handleInput();
		}
	}

	// Hardware Key event handlers
        public void pointerPressed(int x, int y){
          // Maps a touch to a synthetic key press, with hit areas chosen by the current game
          // state. -6 and -7 are the left and right soft-key codes a FullCanvas receives. They are
          // hit only left of x=70 or right of x=170, so the middle of each band does nothing.
          switch( currentScreen.state) {
              case 3:
                  // Five 38-pixel columns starting at x=25 map to keys 1, 3, 7, 9 and 0: x below
                  // 63, then 63..101, 101..139, 139..177 and 177..215, all with exclusive borders.
                  // A touch exactly on 63, or at 215 and beyond, hits nothing.
                  int width= 38;
                  int startX =25;
                  if(y>17&&y<47){//炼金术兵器印
                      if(x<startX+width)
                          keyPressed(Canvas.KEY_NUM1);
                      else if(x>startX+1*width&&x<startX+2*width)
                          keyPressed(Canvas.KEY_NUM3); 
                      else if(x>startX+2*width&&x<startX+3*width)
                          keyPressed(Canvas.KEY_NUM7); 
                      else if(x>startX+3*width&&x<startX+4*width)
                          keyPressed(Canvas.KEY_NUM9); 
                      else if(x>startX+4*width&&x<startX+5*width)
                          keyPressed(Canvas.KEY_NUM0); 
                  }
                  if(y>290){//确定
                         if(x<70)
                            keyPressed(-6);
                        else if(x>170)
                            keyPressed(-7);                           
                  }
                  break;
              case 8:
              case 13:
                  // The band is one arrow image tall and sits at the bottom of a dialog frame
                  // centred in the 320-pixel height; with a 200-pixel frame the band ends at
                  // y=260.
                  if(y>(320-this.gameData.dialogHeight)/2+this.gameData.dialogHeight-this.m_imgArrow.getHeight()&&y<(320-this.gameData.dialogHeight)/2+this.gameData.dialogHeight){
                        if(x<70)
                            keyPressed(-6);
                        else if(x>170)
                            keyPressed(-7);  
                  }
                  break;
              case 17:
                  // A fixed 200-pixel frame centred vertically, plus 24, puts the end of the band
                  // at y=284, with the band starting one arrow height above.
                  if(y>(320-200)/2+200+24-m_imgArrow.getHeight()&&y<(320-200)/2+200+24){
                      if(x<70)
                          keyPressed(-6);
                      else if(x>170)
                          keyPressed(-7);  
                  }
                  break;
              default:    
                  if(y>290){//确定
                         if(x<70)
                            keyPressed(-6);
                        else if(x>170)
                            keyPressed(-7);                          
                  }
                  break;
          }
          m_iPointerKeys = m_iPendingKeyDowns;
    }
       /**
        * Soft keys are released in the strip below y=290, and the key the touch pressed wherever it
        * lay, whatever the game state.
        */
       public void pointerReleased(int x, int y){
          if(y>290){//确定
                 if(x<70)
                    keyReleased(-6);
                 else if(x>170)
                    keyReleased(-7);                           
          }
          m_iPendingKeyUps |= m_iPointerKeys;
     }
    /**
     * The pending mask is reset before ORing, so when several keys are pressed between two ticks
     * only the last one is latched.
     */
    protected void keyPressed(int keyCode) {
		int iKey = KeyMapper.mapKey(keyCode);
		m_iPendingKeyDowns = 0;
		m_iPendingKeyDowns |= iKey;
	}

	/**
	 * As with presses, only the last release before a tick is kept.
	 */
	protected void keyReleased(int keyCode) {
		int iKey = KeyMapper.mapKey(keyCode);
		m_iPendingKeyUps = 0;
		m_iPendingKeyUps |= iKey;
	}

	protected void keyRepeated(int keyCode) {
		KeyMapper.mapKey(keyCode);
	}

	/**
	 * Only signals the loop. It exits after finishing its current pass, then releases the screen
	 * and exits the MIDlet from the loop thread.
	 */
	public void stopThread() {
		m_ActiveThread = null;
		m_bGameLoop = false;
		System.gc();
	}

	public void startThread() {
		if (m_ActiveThread == null) {
			m_bGameLoop = true;
			m_ActiveThread = new Thread(this);
			m_ActiveThread.start();
		}
	}
    /**
     * When vibration is enabled, starts it for 200 ms and then sleeps 200 ms on the calling
     * thread, so a call from the game loop stretches that tick by at least 200 ms.
     */
    public void vibrate(int i){
        vibrateLevel=i;
        if (this.vibrateEnabled) {
            DeviceControl.startVibra(60, 200);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }
    
    public void setSoftKeys(int softKeyLeft,int softKeyRight){
        m_iLeftSoftKey =softKeyLeft;
        m_iRightSoftKey =softKeyRight;
    }
    public void paintSoftKeys(Graphics g){
        // Resets the clip to the whole 240x320 screen so the markers are not cut off by a clip
        // left from earlier drawing.
        g.setClip(0, 0,240, 320);
        g.setColor(0xffffff);
        g.setFont(GraphicsUtil.smallFont);
        // Layout depends on the game state. In frameCounter/(25/2)%2 the integer 25/2 is 12, so
        // the term is 0 for ticks 0..11 and 1 for ticks 12..23, moving the marker one pixel every
        // 12 ticks as a blink. In arrow states the key index times 12 is passed as the horizontal
        // offset into m_imgArrow, picking a 12-pixel-wide column.
        switch( currentScreen.state) {
            case 1:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 18:
            case 21:
                if(this.m_iLeftSoftKey!=-1)
                    GraphicsUtil.drawImageClipped(g, 12, 320-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1), 12, this.m_imgArrow.getHeight(), 12*m_iLeftSoftKey, 0, this.m_imgArrow);
                if(this.m_iRightSoftKey!=-1)
                    GraphicsUtil.drawImageClipped(g, 216, 320-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1), 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey, 0, this.m_imgArrow);
                break;
            // In these states the arrows sit 2 pixels in from each edge (x=2 and x=226), and the
            // blink term is added to the image offset instead of the y position.
            case 3:
            case 12:
            case 14:
                if(this.m_iLeftSoftKey!=-1)
                    GraphicsUtil.drawImageClipped(g,2 , 320-this.m_imgArrow.getHeight(),12,this.m_imgArrow.getHeight(),12*m_iLeftSoftKey-(this.frameCounter/(25/2)%2==0?0:1), 0, this.m_imgArrow); 
                if(this.m_iRightSoftKey!=-1)
                    GraphicsUtil.drawImageClipped(g, 226, 320-this.m_imgArrow.getHeight(), 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey-(this.frameCounter/(25/2)%2==0?0:1), 0, this.m_imgArrow);              
                break;
            case 8:
                // Drawn only after the dialog has ended, inside a 210x200 frame centred on screen:
                // the arrows sit at x=29 and x=199, with their bottoms 8 pixels above the frame's
                // bottom edge at y=260.
                if(this.gameData.fadeDone){
                    if(this.m_iLeftSoftKey!=-1)
                        GraphicsUtil.drawImageClipped(g, (240-210)/2+12+2, (320-200)/2+200-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iLeftSoftKey, 0, this.m_imgArrow);
                    if(this.m_iRightSoftKey!=-1)
                        GraphicsUtil.drawImageClipped(g, (240-210)/2+210-24-2, (320-200)/2+200-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey, 0, this.m_imgArrow);                
                }
                break;
            case 13:
                // Same placement rule as state 8, but using the frame size currently held by the
                // game screen.
                if(this.gameData.fadeDone){
                    if(this.m_iLeftSoftKey!=-1)
                         GraphicsUtil.drawImageClipped(g,(240-this.gameData.dialogWidth)/2+12+2, (320-this.gameData.dialogHeight)/2+this.gameData.dialogHeight-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iLeftSoftKey, 0, this.m_imgArrow); 
                    if(this.m_iRightSoftKey!=-1)
                         GraphicsUtil.drawImageClipped(g, (240-this.gameData.dialogWidth)/2+this.gameData.dialogWidth-24-2, (320-this.gameData.dialogHeight)/2+this.gameData.dialogHeight-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey, 0, this.m_imgArrow);              
                 }
                break;            
            case 16:
                // Drawn only while the game screen reports its soft keys as shown.
                if(this.gameData.transitionDone){
                    if(this.m_iLeftSoftKey!=-1)
                        GraphicsUtil.drawImageClipped(g, 12, 320-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1), 12, this.m_imgArrow.getHeight(), 12*m_iLeftSoftKey, 0, this.m_imgArrow);
                    if(this.m_iRightSoftKey!=-1)
                        GraphicsUtil.drawImageClipped(g, 216, 320-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1), 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey, 0, this.m_imgArrow);
                }
                break;
            case 17:
                // The frame here is screen-wide and runs 224 pixels down from y=60, so the arrows
                // sit at x=14 and x=214 with their bottoms 8 pixels above y=284.
                if(this.gameData.fadeDone){
                    if(this.m_iLeftSoftKey!=-1)
                         GraphicsUtil.drawImageClipped(g,(240-240)/2+12+2, (320-200)/2+200+24-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iLeftSoftKey, 0, this.m_imgArrow); 
                    if(this.m_iRightSoftKey!=-1)
                         GraphicsUtil.drawImageClipped(g, (240-240)/2+240-24-2, (320-200)/2+200+24-this.m_imgArrow.getHeight()-(this.frameCounter/(25/2)%2==0?0:1)-8, 12, this.m_imgArrow.getHeight(), 12*m_iRightSoftKey, 0, this.m_imgArrow);              
                 }
                break;            
            default:
                // Other states draw text labels anchored to the bottom corners, so the key values
                // must be valid indices 0..11 into m_sSoftkeyArray.
                if(this.m_iLeftSoftKey!=-1)
                    g.drawString(m_sSoftkeyArray[m_iLeftSoftKey], 2, 320-(this.frameCounter/(25/2)%2==0?0:1), Graphics.BOTTOM |Graphics.LEFT);
                if(this.m_iRightSoftKey!=-1)
                    g.drawString(m_sSoftkeyArray[m_iRightSoftKey], 238, 320-(this.frameCounter/(25/2)%2==0?0:1), Graphics.BOTTOM |Graphics.RIGHT);
                break;
        }
    }
    /**
     * The argument's type chooses the stack, with a String meaning the image stack. The method
     * clears the top slot (count - 1), then steps both the count and the cursor back one.
     */
    protected void releaseResource(Object res){
        if (res instanceof String) { 
            m_imgStack[this.m_iCurrStackNum-1] =null;
            GraphicsUtil.logMessage("Releasem_iCurrStackNum="+m_iCurrStackNum);
            m_iCurrStackNum--;
            m_iNextImageIdx--;
        }else{
            this.m_objectStack[this.m_iCurrobjectStackNum-1] = null;
            GraphicsUtil.logMessage("Releasem_iCurrobjectStackNum="+m_iCurrobjectStackNum);
            this.m_iCurrobjectStackNum--;
            this.m_iNextObjectIdx--;
            
        }
        System.gc();
    }
    /**
     * A String is taken as an image path and the loaded image is pushed; anything else is pushed
     * as is. Each stack has 50 slots, so a 51st push without a release throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void loadResource(Object res){
        if (res instanceof String) { 
            m_imgStack[this.m_iCurrStackNum] = GraphicsUtil.loadImage((String)res);
            GraphicsUtil.logMessage("loadm_iCurrStackNum="+m_iCurrStackNum);
            m_iCurrStackNum++;
        }else{
            this.m_objectStack[this.m_iCurrobjectStackNum] = res;
            GraphicsUtil.logMessage("loadm_iCurrobjectStackNum="+m_iCurrobjectStackNum);
            m_iCurrobjectStackNum++;            
        }
    }
        
    /**
     * Advances a 1-based cursor and returns the slot just below it. The cursor runs from 1 to
     * count and then wraps to 1. It is shared with releaseResource, which steps it back on every
     * pop.
     */
    protected Image nextImage(){
        GraphicsUtil.logMessage(" m_iCurrStackNum="+m_iCurrStackNum);
        GraphicsUtil.logMessage(" m_iNextImageIdx="+m_iNextImageIdx);
          m_iNextImageIdx++;
          if(m_iNextImageIdx>m_iCurrStackNum)
             m_iNextImageIdx=1;
        return m_imgStack[m_iNextImageIdx-1];
    }
    /**
     * Same cycling rule as nextImage, applied to the object stack and its own cursor.
     */
    protected Object nextObject(){
          m_iNextObjectIdx++;
          if(m_iNextObjectIdx>m_iCurrobjectStackNum)
              m_iNextObjectIdx=1;
          return m_objectStack[m_iNextObjectIdx-1];
    }
}
