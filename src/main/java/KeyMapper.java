/*
 * Turns a key code into the one-bit mask the screens test: digits 0-9 are bits 0-9, then up,
 * down, left, right, fire, left soft key and right soft key; any other code gives 0.
 */
import javax.microedition.lcdui.Canvas;

public class KeyMapper {
	public static int mapKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << (keyCode - Canvas.KEY_NUM0);
		}
		if (keyCode <= -1 && keyCode >= -7) {
			return 1 << (9 - keyCode);
		}
		return 0;
	}
}
