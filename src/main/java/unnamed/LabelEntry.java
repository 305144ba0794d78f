/*
 * Mutable record of a label, a position and an index defaulting to -1.
 */
package unnamed;

public final class LabelEntry {
  public String label = "";
  public int position = 0;
  public int index = -1;
}
