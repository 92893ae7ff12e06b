package com.sun.pdfview.pattern;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFRenderer;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;

/**
 * The paint of a shading pattern, placed in the page's default space by the pattern's /Matrix,
 * or of the sh operator, placed in the current space. {@link #getPaint()} is the
 * {@link ShaderPaint} in default space (pattern) or shading space (sh).
 */
public class PatternType2 extends PDFPaint {

    private final ShaderPaint shader;
    private final AffineTransform matrix;
    private final boolean inDefaultSpace;

    private PatternType2(ShaderPaint shader, AffineTransform matrix, boolean inDefaultSpace) {
        // The base paint is the shading placed by matrix alone, without any device transform.
        super(shader.transform(matrix));
        this.shader = shader;
        this.matrix = matrix;
        this.inDefaultSpace = inDefaultSpace;
    }

    /** The paint of a shading pattern, null when its shading is not drawn. */
    public static PDFPaint getPattern(PDFObject pattern, Map<String, PDFObject> resources) throws IOException {
        ShaderPaint shader = ShaderPaint.getShaderPaint(pattern.getDictRef("Shading"), resources);
        // A pattern is placed by its /Matrix in the page's default space.
        return shader == null ? null : new PatternType2(shader, PatternType1.matrix(pattern), true);
    }

    /** The paint of the sh operator, null when the shading is not drawn. */
    public static PDFPaint getShading(PDFObject shading, Map<String, PDFObject> resources) throws IOException {
        ShaderPaint shader = ShaderPaint.getShaderPaint(shading, resources);
        // The sh operator uses the identity, so the shading follows the current transform.
        return shader == null ? null : new PatternType2(shader, new AffineTransform(), false);
    }

    @Override
    public Paint getDevicePaint(PDFRenderer renderer) {
        // A pattern is fixed to the page's initial transform; sh follows the current transform.
        AffineTransform at = inDefaultSpace ? renderer.getInitialTransform() : renderer.getTransform();
        at.concatenate(matrix);
        return shader.transform(at);
    }
}
