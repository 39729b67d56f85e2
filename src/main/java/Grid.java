/**
 * Grid sizes as byte row and column counts, with a flat array of Spawn cells.
 */
public class Grid{
	public byte rows;
	public byte cols;
	public Spawn[] cells;
}
