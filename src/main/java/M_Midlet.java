import javax.microedition.lcdui.Display;

public class M_Midlet extends BaseMidlet {

	public static M_Midlet instance;
	private Display display;
	public GameCanvas canvas;
	static boolean purchased = false;
	//是否购买模式组
	static boolean purchasedItems[] = { false, false, false }; //购买模式数组
	String[] descriptions = {
			"游戏正式版永久激活(wap.shop.example免费激活)，激活就赠送全部隐藏关卡，终极武器，付费后终身免费。",
			"获得大招保护*2(需2元),需发送1条短信，每条收取信息费2元(不含通信费)， 超爽全屏爆破，购买后一次性使用。客服电话：010-55501234",
			"获得永久功勋翻倍(需2元),需发送1条短信，每条收取信息费2元(不含通信费)，超快功勋获得，武器快速升级， 购买后反复使用。客服电话：010-55501234",
			"获得无限冲锋枪弹药(需2元),需发送1条短信，每条收取信息费2元(不含通信费)，连发子弹无限爽翻天,消灭敌人轻松加愉快,购买后反复使用。客服电话：010-55501234" };
	String[] itemNames = { "购游戏", "购大招", "购双倍经验", "购无限冲锋强" };
	private boolean purchasing = false;

	/**
	 * The canvas is created and shown here rather than in startApp, which stays empty; its loop starts
	 * when it is shown (showNotify), once the emulator holds this MIDlet as current. 128x160
	 * matches the area LoadingScreen clears.
	 */
	public M_Midlet() {
		super(128, 160, -6, -7);
		instance = this;
		display = Display.getDisplay(this);

		// create the game View
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		display.setCurrent(canvas);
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
	public void buyItem(int tag) {
		// Reset before the switch, so every dialog receives false.
		purchasing = false;
		switch (tag) {
		case 1:
			showDialog(itemNames[tag - 1],
					descriptions[tag - 1],
					canvas,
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
					canvas,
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
					canvas,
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
					canvas,
					"" + tag,
					tag,
					2,
					purchasing,
					1,
					new BlackScreen2(this));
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
			canvas.gameData.openMenu();
			// Assigned after openMenu() so that call cannot overwrite it.
			canvas.gameData.subState = 4;
			canvas.setSoftKeys(2, 3);
			break;
		}
	}

	/**
	 * Index 1 activates the game, and 3 and 4 set purchasedItems[1] and purchasedItems[2]. This method never
	 * sets purchasedItems[0].
	 */
	public void grantItem(int index) {
		switch (index) {
		case 1:
			purchased = true;
			canvas.soundManager.save(true);
			break;
		case 2:
			canvas.gameData.player.invulnerable = true;
			canvas.gameData.player.bombCount += 2;
			canvas.soundManager.save(false);
			break;
		case 3:
			purchasedItems[1] = true;
			canvas.soundManager.save(false);
			break;
		case 4:
			purchasedItems[2] = true;
			// The ammo count is raised as well as the switchingWeapon flag being set.
			canvas.gameData.player.weapons[1].ammo = 9999999;
			canvas.gameData.player.switchingWeapon = true;
			canvas.soundManager.save(false);
			break;
		}
	}
}
