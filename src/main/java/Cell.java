/**
 * Plain holder for a byte x/y cell coordinate and a short value.
 */
public final class Cell {
  public byte cellX;
  public byte cellY;
  public short cellValue;
}
