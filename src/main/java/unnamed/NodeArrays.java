package unnamed;

/**
 * Four parallel arrays of one size: x, y, width and a child NodeArrays per slot.
 */
public final class NodeArrays {
  public int[] xs;
  public int[] ys;
  public int[] widths;
  public NodeArrays[] children;

  public NodeArrays(int size) {
    this.xs = new int[size];
    this.ys = new int[size];
    this.widths = new int[size];
    this.children = new NodeArrays[size];
  }
}
