/**
 * Holds count Record entries; starts at zero with no array.
 */
public class MapData
{
    public MapData()
    {
        count = 0;
        entries = null;
    }

    public int count;
    public Record entries[];
}
