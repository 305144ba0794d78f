/*
 * Single-method callback interface that hands an untyped Object to the implementer.
 */
package unnamed;

public interface ItemListener {
	
	public void accept(Object data);
	
}
