package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.BasicStroke;
import java.awt.geom.Rectangle2D;

/**
 * Implements command to change stroke attributes: each one given replaces the current one
 */
public class PDFStrokeCmd extends PDFCmd {

	private Float width;
	private Integer cap;
	private Integer join;
	private Float miterLimit;
	private float[] dash;
	private Float dashPhase;

	/**
	 * Null arguments keep the current value; an empty dash array means a solid line.
	 */
	public PDFStrokeCmd(Float width, Integer cap, Integer join, Float miterLimit, float[] dash, Float dashPhase) {
		this.width = width;
		this.cap = cap;
		this.join = join;
		this.miterLimit = miterLimit;
		this.dash = dash;
		this.dashPhase = dashPhase;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		BasicStroke s = renderer.getCurrentState().getStroke();
		// A null dash keeps the current pattern. An empty one becomes null, which BasicStroke
		// draws as a solid line.
		float[] newDash = dash == null ? s.getDashArray() : dash.length == 0 ? null : dash;
		// The miter limit is raised to at least 1, because BasicStroke rejects a smaller limit
		// with miter joins.
		renderer.setStroke(new BasicStroke(width != null ? width : s.getLineWidth(),
				cap != null ? cap : s.getEndCap(), join != null ? join : s.getLineJoin(),
				miterLimit != null ? Math.max(1, miterLimit) : s.getMiterLimit(), newDash,
				dashPhase != null ? dashPhase : s.getDashPhase()));
		return null;
	}
}
