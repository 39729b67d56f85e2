/**
 * One animation frame: a byte duration and byte element count, with its array of Spawn elements.
 */
public class Grid{
	public byte duration;
	public byte elementCount;
	public Spawn[] elements;
}
