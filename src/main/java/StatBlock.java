/**
 * Plain holder of four public fields with no methods; callers read and write them directly.
 */
public class StatBlock {
    public int kind;
    public short[] levels;
    public int cost;
    public int amount;
}
