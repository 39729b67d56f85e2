/*
 * Shows a startup splash: a black screen asking whether to turn sound on, then, after a key
 * choice, a two-stage animated logo that hands off to the menu through the loading screen. The
 * constructor queues two image paths, and load() takes the images back in that order with
 * game.nextImage(). In state -1 the screen waits for a key, and in state 0 update() counts frames
 * while paint() picks the logo stage from that count.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen
{
	 private Image logoLarge;
	 private Image logoSmall;
	 private int frame;

	 public SplashScreen(GameCanvas ga)
	 {
		  game = ga;
		  resources = new Vector();
		  // Listed in the order load() reads them back, large logo first.
		  resources.addElement("/logo176.png");
		  resources.addElement("/logo0.png");
	 }

	 public void load()
	 {
		 GraphicsUtil.logMessage("******Splash Create start*********");
		  logoLarge = game.nextImage();
		  logoSmall = game.nextImage();
		  GraphicsUtil.logMessage("******Splash Create finish*********");
	 }

	 public void paint(Graphics g)
	 {
		  switch(this.state)
		  {
		  case -1: 						//-1：声音
			   drawSoundPrompt(g);
			   break;
		  case 0: 						//0：logo
			   drawSplash(g);
			   break;
		   }
		  game.paintSoftKeys(g);
	 }

	 public void update()
	 {
		  switch(state)
		  {
		  case -1:
			   idleTick();
			   break;
		  case 0:
			   advanceFrame();
			   break;
		  }
	 }

	 public void handleInput()
	 {
		  switch(state)
		  {
		  case -1: 						//用户选择开启声音
			   // Two exact key values choose sound on or off, and the mask test turns sound on for
			   // any press sharing a bit with 16416; these values share no bits, so at most one
			   // branch runs.
			   if(game.pressedKeys == 32768)
			   {
					game.soundEnabled = true;
					gotoMenu();
			   }
			   if(game.pressedKeys == 65536)
			   {
					game.soundEnabled = false;
					gotoMenu();
			   }
			   if((game.pressedKeys & 16416) != 0)
			   {
					game.soundEnabled = true;
					gotoMenu();
			   }
			   break;
		  }
	 }

	 public void release()
	 {
		 GraphicsUtil.logMessage("******Splash Release start*********");
		  // Requests garbage collection, then sleeps 25 ms before returning.
		  System.gc();
		  try{  
				Thread.sleep(25);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
			GraphicsUtil.logMessage("******Splash Release finish*********");
	 }

	 private void idleTick()
	 {
	 }

	 private void drawSoundPrompt(Graphics g)
	 {
		  g.setClip(0, 0, 176, 220);
		  g.setColor(0);
		  g.fillRect(0, 0, 176,220);
		  g.setColor(0xffffff);
		  g.setFont(GraphicsUtil.smallFont);
		  g.drawString("是否开启声音？", 176/2, 220/2,Graphics.HCENTER | Graphics.TOP);
	 }

	 public void gotoMenu()
	 {
		  // Resetting the frame count makes the logo animation start from its first stage.
		  setState((byte)0);
		  game.setSoftKeys(-1, -1);
		  resetFrame();
		  GraphicsUtil.logMessage(" ***GotoMenuSpalsh***");
	 }

	 private void resetFrame()
	 {
		  frame = 0;
	 }

	 private void advanceFrame()
	 {
		  frame++;
	 }

	 private void drawSplash(Graphics g)//splash动画
	 {
		  // frame / 80 picks the stage: frames 0–79 wave the large logo, and frames 80–159 wave
		  // the small one with its wave restarted by frame % 80 (frame 95 passes 15). Frame 160
		  // starts the menu through the loading screen and drops both logos.
		  switch(frame / 80)
		  {
		  case 0: 
			   g.setColor(0xffffff);
			   g.fillRect(0, 0, 176, 220);
			   GraphicsUtil.drawWaveImage(g,frame,70,0,logoLarge, 176 / 2 - logoLarge.getWidth() / 2, 220 / 2 - logoLarge.getHeight() / 2, 5);
			   break;
		  case 1: 
			   g.setColor(0xffffff);
			   g.fillRect(0, 0, 176, 220);
			   GraphicsUtil.drawWaveImage(g,frame%80,70,0,logoSmall, 176 / 2 - logoSmall.getWidth() / 2, 220 / 2 - logoSmall.getHeight() / 2, 5);
			   break;
		  case 2:
				game.m_MenuScrn.exitMenu();
				game.m_LoadScrn.start(game.m_SplashSrcn, game.m_MenuScrn);
				logoSmall =null;
				logoLarge =null;
				break;
		}
	 }

	 public void onPause()
	 {
	 }

	 public void onResume()
	 {
	 }
}
