/*
 * Holds one font dictionary's private dictionary location and size, its local subroutine offset,
 * and the bias that turns subroutine numbers into indices.
 */
package com.sun.pdfview.font.cidcff;

public class FontDict {
	private int privatebase;
	private int privatesize;
	private int subroffset;
	private int bias;

	public void setSizeOfPrivateDict(int size) {
		privatesize = size;
	}

	public int getSizeOfPrivateDict() {
		return privatesize;
	}

	public void setLocationOfPrivateDict(int offset) {
		privatebase = offset;
	}

	public int getLocationOfPrivateDict() {
		return privatebase;
	}

	public void setSubrOffset(int offset) {
		subroffset = offset;
	}

	public int getSubrOffset() {
		return subroffset;
	}

	/**
	 * Bias depends on the subroutine count: under 1240 gives 107, under 33900 gives 1131, else
	 * 32768; e.g. with 500 subroutines, number -107 maps to index 0.
	 */
	public void setSubrBias(int Nsubr) {
		if (Nsubr < 1240)
			bias = 0x006B;// 107
		else if (Nsubr < 33900)
			bias = 0x0467;// 1131
		else
			bias = 0x08000;// 32768

	}

	/**
	 * Until setSubrBias is called the bias is 0 and i is returned unchanged.
	 */
	public int getSubrIndex(int i) {
		return i + bias;
	}
}
