/*
 * The one base of every screen the canvas runs: it holds the canvas, the screen state and the
 * queue of resources the loading screen pushes before load() and pops after release().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public GameCanvas game;
	public byte state;
	public Vector resources;

	public void setState(byte s) {
		state = s;
	}

	public abstract void load();

	public abstract void release();

	public abstract void handleInput();

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void onPause();

	public abstract void onResume();
}
