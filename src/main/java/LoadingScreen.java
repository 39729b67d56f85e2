/*
 * Moves from one screen to another by releasing the old screen's resources and then loading the
 * new screen's, one per update call, while paint shows a spinner and a percentage. start counts
 * both lists and makes this the current screen. progress runs from 0 to sourceCount for releases,
 * then on to totalItems for loads, and finish then makes the target current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends BaseScreen {
	BaseScreen sourceState, targetState;
	private int totalItems = 0;
	private int sourceCount = 0;
	private int targetCount = 0;
	private int progress = 0;
	private Image progressImage = null;

	public LoadingScreen(GameCanvas game) {
		this.game = game;
	}

	public void load() {
	}

	public boolean start(BaseScreen sourceState,
			BaseScreen targetState) {
		/* initialize member values */
		if (targetState == null) return false;
		this.sourceState = sourceState;
		this.targetState = targetState;

		/* prepare source state for unloading */
		sourceCount = 0;
		if (sourceState != null) {
			sourceCount = sourceState.resources.size();
			// The source's own release() runs here, before its resources are handed back one by
			// one in update.
			sourceState.release();
		}

		/* get target items count */
		targetCount = targetState.resources.size();

		totalItems = sourceCount + targetCount;

		/* lazy-load loading screen image */
		if (progressImage == null) {
			progressImage = GameUtil.loadImage("/JJ3_loding_small.png");
		}

		// With nothing to move, the switch happens at once and this screen never becomes current.
		if (totalItems <= 0) {
			/* no items to load */
			finish();
		} else {
			/* go to custom loading screen */
			game.currentScreen = this;
			progress = 0;
		}
		return true;
	}

	private boolean loadTargetItem() {
		// Target items are indexed past the releases: with sourceCount 3 and targetCount 2,
		// progress 3 and 4 load items 0 and 1, and progress 5 returns false.
		if (progress - sourceCount < targetCount) {
			game.loadResource(targetState.resources.elementAt(progress - sourceCount));

			++progress;
			return true;
		}

		return false;
	}

	private boolean loadSourceItem() {
		if (sourceState == null) {
			return false;
		} else if (progress < sourceCount) {
			game.releaseResource(sourceState.resources.elementAt(progress));

			++progress;
			return true;
		}
		return false;
	}

	public void paint(Graphics g) {
		drawProgress(g,progress,totalItems);

	}

	public void release() {
	}

	public void handleInput() {
	}

	/** Draw the "loading..." graphic */
	private void drawProgress(Graphics g, int current, int total) {
		if (sourceState == null) return;
		g.setColor(0x0000000);
		g.fillRect(0, 0, 128, 160);

		// The frame comes from current % 8 across 20-pixel strips, so progress 10 picks x offset
		// 40.
		GameUtil.drawClipped(g,
				34,
				80,
				20,
				20,
				20 * (current % 8),
				0,
				progressImage);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtil.smallFont);
		// Integer percent, so 3 of 8 shows 37%.
		g.drawString(((current * 100 / total)) + "%", 64, 80, Graphics.BASELINE | Graphics.HCENTER);
	}

	private void finish() {
		/* transition to target state */
		if (targetState != null) {
			targetState.load();
			game.currentScreen = targetState;
			// Cleared so the next start loads the image again.
			progressImage = null;

			GameUtil.sleep(30);
		}
	}

	public void update() {
		// Releases come first, because loadTargetItem runs only once loadSourceItem returns false.
		if (!loadSourceItem() && !loadTargetItem()) {
			finish();
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
