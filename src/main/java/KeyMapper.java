/*
 * Turns a key code into the one-bit mask the screens test: digits 0-9 are bits 0-9, then up,
 * down, left, right, fire, left soft key and right soft key; any other code gives 0.
 */
public class KeyMapper {
	public static int mapKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		if (keyCode <= -1 && keyCode >= -7) {
			return 1 << (9 - keyCode);
		}
		return 0;
	}
}
