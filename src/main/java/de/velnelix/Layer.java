package de.velnelix;

/**
 * One layer of a Model: lowidx is the index of its first line.
 */
public class Layer {

	public final int lowidx;

	public final float z;

	public Layer(int lowidx, float z) {
		this.lowidx = lowidx;
		this.z = z;
	}
}
