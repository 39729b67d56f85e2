/**
 * Checks whether a tile's row and column fall inside a fixed screen area or inside a map's
 * interior; both checks reject row 0.
 */
public class Bounds {
	public static boolean isInsideScreen(int row, int column, int tileWidth, int tileHeight) {
		int originX = 0;
		int originY = 0;
		// Integer division: with tileWidth 16, 176 / 16 = 11, so columns 0 to 10 pass.
		boolean columnInside = column >= 0 && column < 176 / tileWidth;
		boolean rowInside = row > 0 && row < 184 / tileHeight + 1;
		return columnInside && rowInside;
	}

	public static boolean isInsideMap(int row, int column, int tileWidth, int tileHeight, int rowCount, int columnCount) {
		int originX = 0;
		int originY = 0;
		boolean columnInside = column >= 0 && column < columnCount - 2;
		boolean rowInside = row >= 1 && row < rowCount - 2;
		return columnInside && rowInside;
	}
}
