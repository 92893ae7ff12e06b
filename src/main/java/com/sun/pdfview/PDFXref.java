package com.sun.pdfview;

/**
 * Object number and generation of an indirect object.
 */
public class PDFXref {

	private final int id;
	private final int generation;

	public PDFXref(int id, int generation) {
		this.id = id;
		this.generation = generation;
	}

	/**
	 * The object number.
	 */
	public int getID() {
		return id;
	}

	public int getGeneration() {
		return generation;
	}

	@Override
	public String toString() {
		// Written like an indirect reference, for example "12 0 R".
		return id + " " + generation + " R";
	}
}
