/*
 * A mutable point with public x, y and z; updatePos overwrites all three coordinates at once.
 */
package de.velnelix;

public class PositionXYZ {

	public float x, y, z;

	public PositionXYZ(float x, float y, float z) {
		updatePos(x, y, z);
	}

	public void updatePos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public String toString() {
		return "X:" + x + " Y:" + y + " Z:" + z;
	}
}
