/*
 * Supplies the front shot that ItemManager filters its objects against.
 */
package com.gardeza.CraftField.Geometry;

public interface Orientation {

	int getFrontShot();
	
}
