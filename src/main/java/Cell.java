/**
 * One animation of /Anim.data: level frames (Grid items), drawn from image group kind.
 */
public class Cell {
  public byte level;
  public byte kind;
  public Grid[] items;
}
