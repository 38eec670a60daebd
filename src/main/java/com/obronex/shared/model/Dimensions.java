/*
 * Holds an immutable width and height; the constructor throws IllegalArgumentException unless both
 * are multiples of 15, zero and negatives included.
 */
package com.obronex.shared.model;

public class Dimensions {

	public final int width;
	public final int height;

	/**
	* 
	* @param width
	* @param height
	*            Dimensions are mod 15
	*/
	public Dimensions(int width, int height) {
		if (width % 15 != 0 || height % 15 != 0) {
			throw new IllegalArgumentException("mod 15");
		}
		this.width = width;
		this.height = height;
	}

}
