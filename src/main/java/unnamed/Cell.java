/*
 * Mutable holder pairing a NodeArrays reference with an int index.
 */
package unnamed;

public final class Cell {

	public NodeArrays item;

	public int index;
	
}
