import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen
{
	 private Image logoLarge;
	 private Image logoSmall;

	 public SplashScreen(GameScreen ga)
	 {
		  game = ga;
		  resourcePaths = new Vector();
		  // Listed in the order create() reads them back, large logo first.
		  resourcePaths.addElement("/logo176.png");
		  resourcePaths.addElement("/logo0.png");
	 }

	 public void create()
	 {
		 Util.log("******Splash Create start*********");
		  logoLarge = game.nextImage();
		  logoSmall = game.nextImage();
		  Util.log("******Splash Create finish*********");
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
			   // The first two keys must be pressed alone to match exactly. Any bit of mask 16416
			   // also turns sound on. Several matches in one frame call gotoMenu more than once,
			   // and the last one decides active.
			   if(game.keysPressed == 32768)
			   {
					game.active = true;
					gotoMenu();
			   }
			   if(game.keysPressed == 65536)
			   {
					game.active = false;
					gotoMenu();
			   }
			   if((game.keysPressed & 16416) != 0)
			   {
					game.active = true;
					gotoMenu();
			   }
			   break;
		  }
	 }

	 public void release()
	 {
		 Util.log("******Splash Release start*********");
		  System.gc();
		  try{  
				Thread.sleep(25);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
			Util.log("******Splash Release finish*********");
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
		  g.setFont(Util.font);
		  g.drawString("是否开启声音？", 176/2, 220/2,Graphics.HCENTER | Graphics.TOP);
	 }

	 public void gotoMenu()
	 {
		  // This moves to state 0, the logo animation, with the frame counter restarted.
		  switchState((byte)0);
		  game.setSoftKeys(-1, -1);
		  resetFrame();
		  Util.log(" ***GotoMenuSpalsh***");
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
		  // Each phase lasts 80 frames: the large logo, then the small one with its frame count
		  // restarted via %80, then the transition for frames 160–239.
		  switch(frame / 80)
		  {
		  case 0: 
			   g.setColor(0xffffff);
			   g.fillRect(0, 0, 176, 220);
			   Util.drawAnimatedImage(g,frame,70,0,logoLarge, 176 / 2 - logoLarge.getWidth() / 2, 220 / 2 - logoLarge.getHeight() / 2, 5);
			   break;
		  case 1: 
			   g.setColor(0xffffff);
			   g.fillRect(0, 0, 176, 220);
			   Util.drawAnimatedImage(g,frame%80,70,0,logoSmall, 176 / 2 - logoSmall.getWidth() / 2, 220 / 2 - logoSmall.getHeight() / 2, 5);
			   break;
		  case 2: // '\002'
				game.playerData.prepare();
				game.transitionManager.startTransition(game.gameMap, game.playerData);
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
