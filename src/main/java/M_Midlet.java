import javax.microedition.lcdui.Display;

public class M_Midlet extends BaseMidlet {

	public static M_Midlet instance;
	private Display display;
	public GameCanvas gameScreen;
	static boolean activated = false;
	//是否购买模式组
	static boolean purchased[] = { false, false, false }; //购买模式数组
	String[] descriptions = {
			"游戏正式版永久激活(wap.shop.example免费激活)，激活就赠送全部隐藏关卡，终极武器，付费后终身免费。",
			"获得大招保护*2(需2元),需发送1条短信，每条收取信息费2元(不含通信费)， 超爽全屏爆破，购买后一次性使用。客服电话：010-55501234",
			"获得永久功勋翻倍(需2元),需发送1条短信，每条收取信息费2元(不含通信费)，超快功勋获得，武器快速升级， 购买后反复使用。客服电话：010-55501234",
			"获得无限冲锋枪弹药(需2元),需发送1条短信，每条收取信息费2元(不含通信费)，连发子弹无限爽翻天,消灭敌人轻松加愉快,购买后反复使用。客服电话：010-55501234" };
	String[] itemNames = { "购游戏", "购大招", "购双倍经验", "购无限冲锋强" };
	private boolean purchasing = false;

	/**
	 * The canvas is created and started here rather than in startApp, which stays empty. 128x160
	 * matches the area LoadingScreen clears.
	 */
	public M_Midlet() {
		super(128, 160, -6, -7);
		instance = this;
		display = Display.getDisplay(this);

		// create the game View
		if (gameScreen == null) {
			gameScreen = new GameCanvas(this);
		}
		display.setCurrent(gameScreen);
		gameScreen.start();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitGame() {
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Tag 1 to 4 selects itemNames and descriptions at index tag - 1, and any other tag shows
	 * nothing. Each case passes its own follow-up screen, and tag 1 passes 3 where the others pass
	 * 1.
	 */
	public void purchase(int tag) {
		// Reset before the switch, so every dialog receives false.
		purchasing = false;
		switch (tag) {
		case 1:
			showDialog(itemNames[tag - 1],
					descriptions[tag - 1],
					gameScreen,
					"" + tag,
					tag,
					2,
					purchasing,
					3,
					new BlackScreenAlt(this));
			break;
		case 2:
			showDialog(itemNames[tag - 1],
					descriptions[tag - 1],
					gameScreen,
					"" + tag,
					tag,
					2,
					purchasing,
					1,
					new BlackScreenSecond(this));
			break;
		case 3:
			showDialog(itemNames[tag - 1],
					descriptions[tag - 1],
					gameScreen,
					"" + tag,
					tag,
					2,
					purchasing,
					1,
					new BlackScreen(this));
			break;
		case 4:
			showDialog(itemNames[tag - 1],
					descriptions[tag - 1],
					gameScreen,
					"" + tag,
					tag,
					2,
					purchasing,
					1,
					new BlackScreenAmmo(this));
			break;
		}
	}

	/**
	 * Tag 1 only logs. Tags 2 to 4 return to the main menu.
	 */
	public void cancelPurchase(int tag) {
		switch (tag) {
		case 1:
			System.out.println("run in cancel");

			break;
		case 2:
		case 3:
		case 4:
			gameScreen.hud.enterMainMenu();
			// Assigned after enterMainMenu() so that call cannot overwrite it.
			gameScreen.hud.menuState = 4;
			gameScreen.setSoftKeys(2, 3);
			break;
		}
	}

	/**
	 * Index 1 activates the game, and 3 and 4 set purchased[1] and purchased[2]. This method never
	 * sets purchased[0].
	 */
	public void grantItem(int index) {
		switch (index) {
		case 1:
			activated = true;
			gameScreen.soundManager.setEnabled(true);
			break;
		case 2:
			gameScreen.hud.hero.musicEnabled = true;
			gameScreen.hud.hero.speedBonus += 2;
			gameScreen.soundManager.setEnabled(false);
			break;
		case 3:
			purchased[1] = true;
			gameScreen.soundManager.setEnabled(false);
			break;
		case 4:
			purchased[2] = true;
			// The clip count is raised as well as the infiniteAmmo flag being set.
			gameScreen.hud.hero.weapons[1].clips = 9999999;
			gameScreen.hud.hero.infiniteAmmo = true;
			gameScreen.soundManager.setEnabled(false);
			break;
		}
	}
}
