/**
 * One animation of /Anim.data: frameCount frames (Grid), drawn from image group imageGroup.
 */
public class Cell {
  public byte frameCount;
  public byte imageGroup;
  public Grid[] frames;
}
