package de.velnelix;

/**
 * One layer of a Model: lowidx is the index of its first line.
 */
public class Layer {

	public final int lowidx;

	public Layer(int lowidx) {
		// Layer n covers the lines from its lowidx up to the next layer's lowidx minus one.
		this.lowidx = lowidx;
	}
}
