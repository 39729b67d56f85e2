/**
 * Grid sizes as byte row and column counts, with a flat array of Spawn cells.
 */
public class Grid{
	public byte n_rows;
	public byte n_cols;
	public Spawn[] cells;
}
