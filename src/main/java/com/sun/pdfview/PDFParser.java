/*
 * Turns a decoded content stream into drawing commands on a PDFPage. parse reads objects,
 * collecting operands until a keyword arrives, then hands the operator to operator, which builds
 * the current path, records graphics-state, colour, image, form and text commands, or logs and
 * skips what it cannot handle. Path operators only grow path, pathRect and clipRule; a paint
 * operator turns them into shape and clip commands and starts a fresh path. Text commands wait in
 * textBlock until flushText hands the block to the page, and addCommand flushes first, so commands
 * reach the page in stream order. Form XObjects recurse into parse with their own resources, and
 * run always flushes the last text and calls page.finish, even when parsing fails.
 */
package com.sun.pdfview;

import com.sun.pdfview.colorspace.PDFColorSpace;
import com.sun.pdfview.command.PDFAlphaCmd;
import com.sun.pdfview.command.PDFClipCommand;
import com.sun.pdfview.command.PDFCmd;
import com.sun.pdfview.command.PDFDrawTextCmd;
import com.sun.pdfview.command.PDFDrawTextCmds;
import com.sun.pdfview.command.PDFFillPaintCmd;
import com.sun.pdfview.command.PDFImageCmd;
import com.sun.pdfview.command.PDFPathClipCmd;
import com.sun.pdfview.command.PDFPopCmd;
import com.sun.pdfview.command.PDFPushCmd;
import com.sun.pdfview.command.PDFShadeCmd;
import com.sun.pdfview.command.PDFShapeCmd;
import com.sun.pdfview.command.PDFStrokeCmd;
import com.sun.pdfview.command.PDFStrokePaintCmd;
import com.sun.pdfview.command.PDFTextModeCmd;
import com.sun.pdfview.command.PDFXformCmd;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;
import com.sun.pdfview.font.ttf.FontGenerationListener;
import com.sun.pdfview.pattern.PatternType1;
import com.sun.pdfview.pattern.PatternType2;

import inet.PDFDecrypter;
import inet.elements.TextWrapper;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Parses a content stream into the commands of a page. Text shown between BT and ET goes into
 * {@link PDFDrawTextCmds} blocks, one per run of text drawn with the same graphics state, font
 * and line (Tf and the text-positioning operators end a block). An
 * operator that cannot be carried out is logged and skipped.
 */
public class PDFParser {

    private static final Logger LOG = Logger.getLogger(PDFParser.class);
    /**
     * form refuses to draw once stack holds more than this many entries; q levels and nested forms
     * both count toward it.
     */
    private static final int MAX_FORM_DEPTH = 24;

    /** The parts of the graphics state the parser itself needs, saved by q and restored by Q. */
    private static class ParserState implements Cloneable {
        /**
         * Both colour spaces start as DeviceGray, so g, G, sc and SC work before any cs or CS.
         */
        PDFColorSpace fillSpace = PDFColorSpace.GRAY;
        PDFColorSpace strokeSpace = PDFColorSpace.GRAY;
        PDFTextFormat text = new PDFTextFormat();

        /**
         * The copy shares the colour space objects but gets its own text format, so Tc, Tf or Tm
         * changes after q do not reach the state that Q brings back.
         */
        @Override
        protected ParserState clone() {
            try {
                ParserState copy = (ParserState) super.clone();
                copy.text = text.clone();
                return copy;
            } catch (CloneNotSupportedException e) {
                // Cannot happen, because the class implements Cloneable.
                throw new IllegalStateException(e);
            }
        }
    }

    private final PDFPage page;
    private final byte[] stream;
    /**
     * The resources given to the constructor, used for the top-level stream; resources below holds
     * whichever dictionary the stream now being parsed uses.
     */
    private final Map<String, PDFObject> pageResources;
    private final FontGenerationListener listener;
    private final PDFDecrypter decrypter;
    /**
     * States saved by q and by form; Q restores the top one.
     */
    private final Deque<ParserState> stack = new ArrayDeque<ParserState>();
    /**
     * Forms whose content is being parsed right now, so a form that draws itself, directly or
     * through other forms, is skipped instead of recursing.
     */
    private final Set<PDFObject> formsInUse = new HashSet<PDFObject>();
    private ParserState state = new ParserState();
    private Map<String, PDFObject> resources;
    /**
     * OR-ed into the skip flag of every command and text block added from now on.
     */
    private boolean skip;

    /**
     * Built by m, l, c, v, y, h and re, and replaced by a new empty path after each paint
     * operator.
     */
    private GeneralPath path = new GeneralPath();
    /** The rectangle when the path is one re operation and nothing else. */
    private Rectangle2D pathRect;
    /**
     * Minus one means no W or W* is pending; otherwise the winding rule of the clip that the next
     * paint operator applies.
     */
    private int clipRule = -1;

    private PDFDrawTextCmds textBlock = new PDFDrawTextCmds();
    private int textBlockCount;
    /**
     * The render mode of every command in textBlock; a command with another mode starts a new
     * block.
     */
    private int textBlockMode;
    /**
     * Set when a block in the current BT/ET object used a clip render mode, so ET emits a text
     * mode command.
     */
    private boolean textClipUsed;

    /**
     * @param page the page the commands go to
     * @param stream the decoded content stream
     * @param resources the resources of the content, or null
     * @param listener told of the AWT fonts built for the page's fonts, or null
     */
    public PDFParser(PDFPage page, byte[] stream, Map<String, PDFObject> resources, FontGenerationListener listener) {
        this.page = page;
        this.stream = stream;
        this.pageResources = resources;
        this.listener = listener;
        // Passed to fonts, images, forms and patterns so they can read encrypted streams.
        this.decrypter = page.getDecrypter();
    }

    /**
     * Marks every command made from now on as not being page content (Type 3 glyphs, pattern
     * cells), so the elements they draw are not recorded.
     */
    public void setSkip(boolean skip) {
        // Affects only commands added after the call; commands already on the page keep their
        // flag.
        this.skip = skip;
    }

    /**
     * Parses in the caller's thread when synchronous is true, else on a background thread. The
     * page is told when the parse has finished.
     */
    public void go(boolean synchronous) {
        if (synchronous) {
            // Runs to the end, including page.finish, before returning.
            run();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    PDFParser.this.run();
                }
            }, "parse page " + (page.getPageIndex() + 1));
            // A daemon thread does not keep the JVM alive when a parse is still running at
            // shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void run() {
        try {
            // Exceptions from single operators are caught inside parse; this catch gets what
            // escapes it, such as a failure while reading objects.
            parse(stream, pageResources);
        } catch (Exception e) {
            LOG.error("Parsing page " + (page.getPageIndex() + 1) + " failed", e);
        } finally {
            // Text still buffered when the stream ends or fails must reach the page before it is
            // finished.
            flushText();
            page.finish();
        }
    }

    private void parse(byte[] data, Map<String, PDFObject> res) throws IOException {
        // Saves the caller's dictionary, so that after a form's content has been parsed, the
        // caller's operators look up names in their own resources again.
        Map<String, PDFObject> outer = resources;
        resources = res;
        PDFObjectReader reader = new PDFObjectReader(null, ArrayBuffer.wrap(data), false);
        List<PDFObject> operands = new ArrayList<PDFObject>();
        PDFObject obj;
        // Non-keyword objects pile up as operands; a keyword is the operator that consumes them.
        while ((obj = reader.readObject()) != null) {
            if (!obj.isKeyword()) {
                operands.add(obj);
                continue;
            }
            String op = obj.getStringValue();
            try {
                // An inline image's data is raw bytes, not objects, so it is read straight from
                // the reader's buffer instead of through operator.
                if ("BI".equals(op)) {
                    inlineImage(reader);
                } else {
                    operator(op, operands.toArray(new PDFObject[operands.size()]));
                }
            } catch (Exception e) {
                LOG.warn("Operator " + op + " on page " + (page.getPageIndex() + 1) + " failed: " + e);
            }
            // Cleared even after a failure, so stale operands never reach the next operator.
            operands.clear();
        }
        resources = outer;
    }

    private void addCommand(PDFCmd cmd) {
        // A pending text block is handed on first, so text shown before this command is drawn
        // before it.
        flushText();
        // OR keeps a skip flag the command already carries.
        cmd.setSkip(cmd.isSkip() || skip);
        page.addCommand(cmd);
    }

    /**
     * Converts args from index from up to but not including to; gives an empty array when to is
     * not greater than from.
     */
    private static float[] floats(PDFObject[] args, int from, int to) throws IOException {
        float[] values = new float[Math.max(0, to - from)];
        for (int i = from; i < to; i++) {
            values[i - from] = args[i].getFloatValue();
        }
        return values;
    }

    private static AffineTransform matrix(PDFObject[] args) throws IOException {
        // PDF's a b c d e f order matches AffineTransform's m00 m10 m01 m11 m02 m12, so x' = a*x +
        // c*y + e and y' = b*x + d*y + f.
        return new AffineTransform(floats(args, 0, 6));
    }

    private PDFObject resource(String category, PDFObject name) throws IOException {
        // Null when there are no resources or no sub-dictionary for the category; for "Font" and
        // /F1 this yields the /F1 entry of the Font dictionary.
        PDFObject dict = resources == null ? null : resources.get(category);
        return dict == null ? null : dict.getDictRef(name.getStringValue());
    }

    private void operator(String op, PDFObject[] args) throws IOException {
        int n = args.length;
        if ("q".equals(op)) {
            stack.push(state.clone());
            addCommand(new PDFPushCmd());
        } else if ("Q".equals(op)) {
            // A Q without a matching q is ignored and makes no pop command, so the renderer's push
            // and pop commands stay paired.
            if (!stack.isEmpty()) {
                state = stack.pop();
                addCommand(new PDFPopCmd());
            }
        } else if ("cm".equals(op)) {
            addCommand(new PDFXformCmd(matrix(args)));
        } else if ("w".equals(op)) {
            // PDFStrokeCmd takes width, cap, join, miter limit, dash array and dash phase; null
            // leaves that setting unchanged.
            addCommand(new PDFStrokeCmd(args[0].getFloatValue(), null, null, null, null, null));
        } else if ("J".equals(op)) {
            addCommand(new PDFStrokeCmd(null, args[0].getIntValue(), null, null, null, null));
        } else if ("j".equals(op)) {
            addCommand(new PDFStrokeCmd(null, null, args[0].getIntValue(), null, null, null));
        } else if ("M".equals(op)) {
            addCommand(new PDFStrokeCmd(null, null, null, args[0].getFloatValue(), null, null));
        } else if ("d".equals(op)) {
            addCommand(new PDFStrokeCmd(null, null, null, null, dash(args[0]), args[1].getFloatValue()));
        } else if ("gs".equals(op)) {
            extGState(resource("ExtGState", args[0]));
        } else if ("m".equals(op)) {
            path.moveTo(args[0].getFloatValue(), args[1].getFloatValue());
            // The path is no longer a lone rectangle, so a later clip cannot use the rectangle
            // form.
            pathRect = null;
        } else if ("l".equals(op)) {
            lineTo(args[0].getFloatValue(), args[1].getFloatValue());
        } else if ("c".equals(op)) {
            float[] v = floats(args, 0, 6);
            curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
        } else if ("v".equals(op)) {
            float[] v = floats(args, 0, 4);
            // For v the first control point is the current point, or the origin when there is
            // none.
            Point2D p = currentPoint();
            curveTo((float) p.getX(), (float) p.getY(), v[0], v[1], v[2], v[3]);
        } else if ("y".equals(op)) {
            float[] v = floats(args, 0, 4);
            // For y the second control point equals the end point.
            curveTo(v[0], v[1], v[2], v[3], v[2], v[3]);
        } else if ("h".equals(op)) {
            // h with no current point does nothing.
            if (path.getCurrentPoint() != null) {
                path.closePath();
            }
        } else if ("re".equals(op)) {
            rectangle(floats(args, 0, 4));
        } else if (isPaintOperator(op)) {
            paintPath(op);
        } else if ("W".equals(op)) {
            // W only records the rule; the clip takes effect at the next paint operator, which is
            // where PDF applies it.
            clipRule = GeneralPath.WIND_NON_ZERO;
        } else if ("W*".equals(op)) {
            clipRule = GeneralPath.WIND_EVEN_ODD;
        } else if ("g".equals(op) || "rg".equals(op) || "k".equals(op)) {
            // The operand count picks the space: one for gray, three for RGB, any other count for
            // CMYK; storing it makes a later sc read the same number of components.
            state.fillSpace = n == 1 ? PDFColorSpace.GRAY : n == 3 ? PDFColorSpace.RGB : PDFColorSpace.CMYK;
            addCommand(new PDFFillPaintCmd(state.fillSpace.getPaint(floats(args, 0, n))));
        } else if ("G".equals(op) || "RG".equals(op) || "K".equals(op)) {
            state.strokeSpace = n == 1 ? PDFColorSpace.GRAY : n == 3 ? PDFColorSpace.RGB : PDFColorSpace.CMYK;
            addCommand(new PDFStrokePaintCmd(state.strokeSpace.getPaint(floats(args, 0, n))));
        } else if ("cs".equals(op)) {
            // Setting a colour space also sets its initial colour, so a fill command is made at
            // once.
            state.fillSpace = PDFColorSpace.getColorSpace(args[0], resources);
            setColor(false, state.fillSpace.getInitialComponents(), null);
        } else if ("CS".equals(op)) {
            state.strokeSpace = PDFColorSpace.getColorSpace(args[0], resources);
            setColor(true, state.strokeSpace.getInitialComponents(), null);
        } else if ("sc".equals(op) || "scn".equals(op)) {
            // A trailing name is a pattern name and the numbers before it are the components, e.g.
            // 0.5 /P1 scn gives [0.5] and P1.
            setColor(false, colorOperands(args), n > 0 && args[n - 1].getType() == PDFObject.NAME ? args[n - 1] : null);
        } else if ("SC".equals(op) || "SCN".equals(op)) {
            setColor(true, colorOperands(args), n > 0 && args[n - 1].getType() == PDFObject.NAME ? args[n - 1] : null);
        } else if ("Do".equals(op)) {
            xObject(resource("XObject", args[0]));
        } else if ("sh".equals(op)) {
            shade(resource("Shading", args[0]));
        } else if (!textOperator(op, args)) {
            // marked content, compatibility sections, d0, d1, ri, i and unknown operators
            LOG.debug("Operator skipped: " + op);
        }
    }

    private static boolean isPaintOperator(String op) {
        // n paints nothing but is listed so that a pending W or W* still becomes a clip and the
        // path is reset.
        return "S".equals(op) || "s".equals(op) || "f".equals(op) || "F".equals(op) || "f*".equals(op)
                || "B".equals(op) || "B*".equals(op) || "b".equals(op) || "b*".equals(op) || "n".equals(op);
    }

    private static float[] dash(PDFObject array) throws IOException {
        PDFObject[] values = array.getArray();
        float[] dash = new float[values.length];
        boolean solid = true;
        for (int i = 0; i < values.length; i++) {
            dash[i] = values[i].getFloatValue();
            solid &= dash[i] == 0;
        }
        // An array of only zeros, or an empty one, becomes an empty array for a solid line; [0 0]
        // gives [], while [3 0] is kept.
        return solid ? new float[0] : dash;
    }

    private static float[] colorOperands(PDFObject[] args) throws IOException {
        // For 0.2 0.4 /P the name is left out and count is 2.
        int count = args.length > 0 && args[args.length - 1].getType() == PDFObject.NAME ? args.length - 1 : args.length;
        return floats(args, 0, count);
    }

    private void setColor(boolean stroke, float[] components, PDFObject patternName) throws IOException {
        PDFColorSpace space = stroke ? state.strokeSpace : state.fillSpace;
        PDFPaint paint;
        if (patternName != null) {
            paint = getPatternPaint(resource("Pattern", patternName), space, components);
        } else if (components.length < space.getNumComponents()) {
            return;
        } else {
            paint = space.getPaint(components);
        }
        addCommand(stroke ? new PDFStrokePaintCmd(paint) : new PDFFillPaintCmd(paint));
    }

    /**
     * The paint of a tiling or shading pattern selected in a Pattern colour space.
     */
    private PDFPaint getPatternPaint(PDFObject pattern, PDFColorSpace space, float[] components) throws IOException {
        if (pattern == null) {
            return null;
        }
        // Type 2 is a shading pattern; any other type is handled as a tiling pattern, which also
        // gets the current space and components.
        if (pattern.getDictRef("PatternType").getIntValue() == 2) {
            return PatternType2.getPattern(pattern, resources);
        }
        return PatternType1.getPattern(pattern, resources, space, components, page.getPageIndex(), decrypter, listener);
    }

    /** The sh operator: fills the clip area with a shading. */
    private void shade(PDFObject shading) throws IOException {
        PDFPaint paint = shading == null ? null : PatternType2.getShading(shading, resources);
        // A missing shading, or one that yields no paint, draws nothing.
        if (paint != null) {
            addCommand(new PDFShadeCmd(paint));
        }
    }

    private void extGState(PDFObject gs) throws IOException {
        if (gs == null) {
            return;
        }
        // Only LW, LC, LJ, ML, D, ca, CA and Font are read; other entries have no effect.
        PDFObject lw = gs.getDictRef("LW");
        PDFObject lc = gs.getDictRef("LC");
        PDFObject lj = gs.getDictRef("LJ");
        PDFObject ml = gs.getDictRef("ML");
        PDFObject d = gs.getDictRef("D");
        // All stroke entries found go into one command, with null for each that is absent.
        if (lw != null || lc != null || lj != null || ml != null || d != null) {
            addCommand(new PDFStrokeCmd(lw == null ? null : lw.getFloatValue(), lc == null ? null : lc.getIntValue(),
                    lj == null ? null : lj.getIntValue(), ml == null ? null : ml.getFloatValue(),
                    d == null ? null : dash(d.getAt(0)), d == null ? null : d.getAt(1).getFloatValue()));
        }
        PDFObject ca = gs.getDictRef("ca");
        if (ca != null) {
            // ca sets fill alpha and CA stroke alpha; the boolean says which.
            addCommand(new PDFAlphaCmd(ca.getFloatValue(), false));
        }
        PDFObject strokeAlpha = gs.getDictRef("CA");
        if (strokeAlpha != null) {
            addCommand(new PDFAlphaCmd(strokeAlpha.getFloatValue(), true));
        }
        PDFObject font = gs.getDictRef("Font");
        if (font != null) {
            // Font holds a font reference and a size; it changes the parser's text state directly
            // and makes no command.
            state.text.setFont(PDFFont.getFont(font.getAt(0), resources, decrypter, listener), font.getAt(1).getFloatValue());
        }
    }

    private Point2D currentPoint() {
        Point2D p = path.getCurrentPoint();
        // Falls back to the origin when the path has no point yet.
        return p != null ? p : new Point2D.Float();
    }

    private void lineTo(float x, float y) {
        // GeneralPath throws IllegalPathStateException on lineTo before any moveTo, so a line with
        // no current point starts a subpath at its end point instead.
        if (path.getCurrentPoint() == null) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
        pathRect = null;
    }

    private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (path.getCurrentPoint() == null) {
            // Same guard as lineTo: with no current point the curve starts at its first control
            // point.
            path.moveTo(x1, y1);
        }
        path.curveTo(x1, y1, x2, y2, x3, y3);
        pathRect = null;
    }

    private void rectangle(float[] r) {
        boolean empty = path.getCurrentPoint() == null;
        // Corners go from x y w h; 10 20 30 40 gives (10,20), (40,20), (40,60), (10,60).
        path.moveTo(r[0], r[1]);
        path.lineTo(r[0] + r[2], r[1]);
        path.lineTo(r[0] + r[2], r[1] + r[3]);
        path.lineTo(r[0], r[1] + r[3]);
        path.closePath();
        // The rectangle is remembered only when it is the first thing in the path, so a later clip
        // can use a plain rectangle clip; a second re or any other segment clears it.
        pathRect = empty ? new Rectangle2D.Float(r[0], r[1], r[2], r[3]) : null;
    }

    private void paintPath(String op) {
        // s, b and b* close the subpath before painting.
        boolean close = "s".equals(op) || "b".equals(op) || "b*".equals(op);
        if (close && path.getCurrentPoint() != null) {
            path.closePath();
        }
        // Filling is f, F, f*, B, B*, b and b*; stroking is S, s, B, B*, b and b*; n does neither,
        // so b* closes, fills even-odd and strokes.
        boolean fill = !"S".equals(op) && !"s".equals(op) && !"n".equals(op);
        boolean stroke = "S".equals(op) || "s".equals(op) || op.startsWith("B") || op.startsWith("b");
        path.setWindingRule(op.endsWith("*") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
        if (fill || stroke) {
            // A copy goes to the command because the same path object is still used below for the
            // clip.
            addCommand(new PDFShapeCmd((GeneralPath) path.clone(), fill, stroke));
        }
        // The clip is added after the shape, so it limits only what is drawn later, not this paint
        // itself.
        if (clipRule >= 0) {
            if (pathRect != null) {
                addCommand(new PDFClipCommand(pathRect));
            } else {
                GeneralPath clip = (GeneralPath) path.clone();
                clip.setWindingRule(clipRule);
                addCommand(new PDFPathClipCmd(clip));
            }
        }
        // Every paint operator ends the path and any pending clip, whether or not anything was
        // drawn.
        path = new GeneralPath();
        pathRect = null;
        clipRule = -1;
    }

    private void xObject(PDFObject xobj) throws IOException {
        if (xobj == null) {
            return;
        }
        PDFObject subtype = xobj.getDictRef("Subtype");
        String type = subtype == null ? null : subtype.getStringValue();
        if ("Image".equals(type)) {
            // The decoded image is cached on the XObject, so drawing the same image again with Do
            // reuses it.
            Object cached = xobj.getCache();
            PDFImage image = cached instanceof PDFImage ? (PDFImage) cached : PDFImage.createImage(xobj, resources, decrypter);
            xobj.setCache(image);
            addCommand(new PDFImageCmd(image, decrypter, page.getPageIndex()));
        } else if ("Form".equals(type)) {
            form(xobj);
        }
    }

    /**
     * Draws a form XObject: its content with its matrix, clipped to its box, inside q and Q.
     */
    private void form(PDFObject form) throws IOException {
        // Skips forms nested too deeply and any form already being parsed, which stops a form that
        // draws itself from recursing without end.
        if (stack.size() > MAX_FORM_DEPTH || !formsInUse.add(form)) {
            return;
        }
        try {
            ParserState saved = state;
            // The form runs on a copy of the state; colour and text changes inside it are undone
            // when saved is restored below.
            state = state.clone();
            addCommand(new PDFPushCmd());
            PDFObject matrix = form.getDictRef("Matrix");
            if (matrix != null) {
                // The form matrix goes after the push command, so the pop at the end undoes it.
                addCommand(new PDFXformCmd(matrix(matrix.getArray())));
            }
            PDFObject bbox = form.getDictRef("BBox");
            if (bbox != null) {
                // BBox clips the form's drawing in form space, since the matrix is already
                // applied.
                addCommand(new PDFClipCommand(PDFFile.parseRect(bbox)));
            }
            PDFObject formResources = form.getDictRef("Resources");
            // The entry makes the form count toward MAX_FORM_DEPTH while its content is parsed,
            // and is popped afterwards.
            stack.push(saved);
            parse(form.getStream(form.getRefValue(), decrypter),
                    formResources != null ? formResources.getDictionary() : resources);
            stack.pop();
            addCommand(new PDFPopCmd());
            state = saved;
        } finally {
            // Removal in finally lets the same form be drawn again later on the page, even when
            // its parse threw.
            formsInUse.remove(form);
        }
    }

    /**
     * Maps the short keys allowed in an inline image dictionary to the full keys the image code
     * reads.
     */
    private static final String[][] INLINE_KEYS = { { "W", "Width" }, { "H", "Height" },
            { "BPC", "BitsPerComponent" }, { "CS", "ColorSpace" }, { "D", "Decode" }, { "DP", "DecodeParms" },
            { "F", "Filter" }, { "IM", "ImageMask" }, { "I", "Interpolate" } };

    /**
     * Reads an inline image from BI to EI and draws it.
     */
    private void inlineImage(PDFObjectReader reader) throws IOException {
        // Keeps the keys in stream order.
        Map<String, PDFObject> dict = new LinkedHashMap<String, PDFObject>();
        PDFObject key;
        // Reads key and value pairs until the ID keyword, expanding short keys through
        // INLINE_KEYS.
        while ((key = reader.readObject()) != null && !PDFObjectReader.isKeyword(key, "ID")) {
            PDFObject value = reader.readObject();
            String name = key.getStringValue();
            for (String[] pair : INLINE_KEYS) {
                if (pair[0].equals(name)) {
                    name = pair[1];
                }
            }
            dict.put(name, value);
        }
        IDataBuffer buf = reader.getBuffer();
        // Steps over the one white-space byte that separates ID from the image data.
        if (buf.hasRemaining()) {
            buf.get();
        }
        int start = buf.position();
        PDFObject imageObj = new PDFObject(null, dict, new byte[0]);
        int length = -1;
        // Without a filter the data size follows from the dictionary, rows of whole bytes times
        // height; W 10, RGB, 8 bits, H 5 gives (240 + 7) / 8 = 30 bytes per row and 150 in all,
        // and a 10-wide mask gives 2 bytes per row.
        if (dict.get("Filter") == null) {
            PDFObject mask = dict.get("ImageMask");
            boolean isMask = mask != null && mask.getBooleanValue();
            PDFObject cs = dict.get("ColorSpace");
            int comps = isMask || cs == null ? 1 : PDFColorSpace.getColorSpace(cs, resources).getNumComponents();
            int bpc = isMask || dict.get("BitsPerComponent") == null ? 1 : dict.get("BitsPerComponent").getIntValue();
            length = (dict.get("Width").getIntValue() * comps * bpc + 7) / 8 * dict.get("Height").getIntValue();
        }
        // The search for EI starts after the expected data, so EI bytes inside raw image data are
        // not taken as the end; filtered data has length -1 and is searched from its start.
        int end = start + Math.max(0, length);
        while (end + 1 < buf.limit() && !isEndOfInlineImage(buf, end)) {
            end++;
        }
        // Takes the computed length, or else everything up to EI, never more than the buffer still
        // holds.
        byte[] data = new byte[Math.min(length >= 0 ? length : end - start, buf.limit() - start)];
        buf.get(data);
        // Continues after the EI keyword, or at the end of the buffer.
        buf.position(Math.min(buf.limit(), end + 2));
        imageObj = new PDFObject(null, dict, data);
        addCommand(new PDFImageCmd(PDFImage.createImage(imageObj, resources, decrypter), decrypter, page.getPageIndex()));
    }

    /** Whether "EI" stands at pos after white space and before white space or the end. */
    private static boolean isEndOfInlineImage(IDataBuffer buf, int pos) {
        if (buf.get(pos) != 'E' || buf.get(pos + 1) != 'I') {
            return false;
        }
        // The mask reads the byte as unsigned; EI at the very start or end of the buffer counts as
        // delimited on that side.
        boolean before = pos == 0 || PDFFile.isWhiteSpace(buf.get(pos - 1) & 0xff);
        boolean after = pos + 2 >= buf.limit() || PDFFile.isWhiteSpace(buf.get(pos + 2) & 0xff);
        return before && after;
    }

    /**
     * Carries out a text operator; false when op is none.
     */
    private boolean textOperator(String op, PDFObject[] args) throws IOException {
        PDFTextFormat tf = state.text;
        // The spaces around op make only whole names match, so T matches nothing here while T*
        // does.
        if (" Tf Td TD Tm T* ' \" ".contains(" " + op + " ")) {
            flushText(); // a block holds text of one font that continues on one line
        }
        if ("BT".equals(op)) {
            // BT starts a text object with fresh text matrices.
            tf.reset();
        } else if ("ET".equals(op)) {
            flushText();
            // When a block in this text object used a clip mode, a text mode command with the
            // current mode is emitted once at ET.
            if (textClipUsed) {
                addCommand(new PDFTextModeCmd(tf.getMode()));
                textClipUsed = false;
            }
        } else if ("Tc".equals(op)) {
            tf.setCharSpacing(args[0].getFloatValue());
        } else if ("Tw".equals(op)) {
            tf.setWordSpacing(args[0].getFloatValue());
        } else if ("Tz".equals(op)) {
            tf.setHorizontalScaling(args[0].getFloatValue());
        } else if ("TL".equals(op)) {
            tf.setLeading(args[0].getFloatValue());
        } else if ("Tf".equals(op)) {
            PDFObject fontDict = resource("Font", args[0]);
            tf.setFont(fontDict == null ? null : PDFFont.getFont(fontDict, resources, decrypter, listener),
                    args[1].getFloatValue());
        } else if ("Tr".equals(op)) {
            tf.setRenderMode(args[0].getIntValue());
        } else if ("Ts".equals(op)) {
            tf.setRise(args[0].getFloatValue());
        } else if ("Td".equals(op)) {
            tf.carriageReturn(args[0].getFloatValue(), args[1].getFloatValue());
        } else if ("TD".equals(op)) {
            // TD also sets leading to minus ty, so 0 -14 TD gives leading 14 for later T* lines.
            tf.setLeading(-args[1].getFloatValue());
            tf.carriageReturn(args[0].getFloatValue(), args[1].getFloatValue());
        } else if ("Tm".equals(op)) {
            tf.setMatrix(matrix(args));
        } else if ("T*".equals(op)) {
            tf.carriageReturn();
        } else if ("Tj".equals(op)) {
            showText(args, false);
        } else if ("TJ".equals(op)) {
            PDFObject[] elements = args[0].getArray();
            // True when the TJ array has at least one number, so showText records displacements.
            boolean displacements = false;
            for (PDFObject element : elements) {
                displacements |= element.getType() == PDFObject.NUMBER;
            }
            showText(elements, displacements);
        } else if ("'".equals(op)) {
            // ' moves to the next line and then shows its string, like T* then Tj.
            tf.carriageReturn();
            showText(args, false);
        } else if ("\"".equals(op)) {
            // " takes word spacing, character spacing and the string, in that order.
            tf.setWordSpacing(args[0].getFloatValue());
            tf.setCharSpacing(args[1].getFloatValue());
            tf.carriageReturn();
            showText(new PDFObject[] { args[2] }, false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes one text command per string shown (the strings of TJ each get their own, so they are
     * drawn where their displacements put them) and advances the text matrix.
     *
     * @param elements the strings, and for TJ the displacements between them
     * @param withKerning whether the operator was a TJ with displacements
     */
    private void showText(PDFObject[] elements, boolean withKerning) throws IOException {
        PDFTextFormat tf = state.text;
        PDFFont font = tf.getFont();
        if (font == null) {
            LOG.warn("Text shown without a font on page " + (page.getPageIndex() + 1));
            return;
        }
        // Type0 fonts take two-byte character codes, and word spacing then never applies.
        boolean twoBytes = font.getSubtype() == PDFFont.Subtype.Type0;
        float scaling = tf.getHorizontalScaling();
        double displacement = 0;
        PDFDrawTextCmd last = null;
        for (PDFObject element : elements) {
            if (element.getType() == PDFObject.NUMBER) {
                // TJ numbers are thousandths of text space and subtract from the position; -250 at
                // size 12 with scaling 1 gives d = 3, a move to the right.
                double d = -element.getDoubleValue() / 1000 * tf.getFontSize() * scaling;
                displacement += d;
                tf.advance(d);
                continue;
            }
            if (element.getType() != PDFObject.STRING) {
                continue;
            }
            TextWrapper wrapper = new TextWrapper(element.getStringValue(), false);
            if (twoBytes) {
                wrapper.transformToTwoByteText();
            }
            String text = wrapper.getText();
            // Glyphs come from the decoded text; the widths loop below assumes one glyph per
            // character.
            List<PDFGlyph> glyphs = font.getGlyphs(new TextWrapper(font.decodeText(text, twoBytes, true).content, twoBytes));
            double[] widths = new double[text.length()];
            double total = 0;
            for (int i = 0; i < widths.length; i++) {
                PDFGlyph glyph = i < glyphs.size() ? glyphs.get(i) : null;
                // A character with no glyph has width 0.
                double w = glyph == null ? 0 : glyph.getAdvance().getX();
                // Each width is glyph advance times font size plus character spacing, plus word
                // spacing for a single-byte space, times scaling; advance 0.5, size 10, Tc 1, Tw
                // 0, scaling 1 gives 6.
                widths[i] = (w * tf.getFontSize() + tf.getCharSpacing()
                        + (!twoBytes && text.charAt(i) == ' ' ? tf.getWordSpacing() : 0)) * scaling;
                total += widths[i];
            }
            double[] kerning = null;
            if (withKerning) {
                // Slot 0 holds the displacement gathered before this string, the last slot the one
                // after it; the slots between stay 0.
                kerning = new double[text.length() + 1];
                kerning[0] = displacement;
            }
            // Cleared so that the next string's leading displacement counts only numbers that
            // follow this string.
            displacement = 0;
            // The text format is cloned so the command keeps the matrix this string starts at;
            // mode 3 marks the text as invisible.
            last = new PDFDrawTextCmd(tf.clone(), wrapper, twoBytes, widths, kerning, tf.getRenderMode() != 3);
            addText(last, tf.getRenderMode());
            // Moves the text matrix past the string, so the next string or operator starts where
            // this one ends.
            tf.advance(total);
        }
        if (last != null && last.getKerning() != null) {
            // The numbers after the last string in a TJ array go into that string's last kerning
            // slot.
            last.getKerning()[last.getKerning().length - 1] = displacement;
        }
    }

    /**
     * Only a different render mode splits the block here; font and line changes are split earlier,
     * in textOperator.
     */
    private void addText(PDFDrawTextCmd cmd, int renderMode) {
        if (textBlockCount > 0 && renderMode != textBlockMode) {
            flushText();
        }
        if (textBlockCount == 0) {
            textBlockMode = renderMode;
            // A new block is preceded by a text mode command, so the renderer has the mode before
            // the block's text.
            addCommand(new PDFTextModeCmd(state.text.getMode()));
            textClipUsed |= (state.text.getMode() & PDFRenderer.TEXT_CLIP) != 0;
        }
        textBlock.addCommand(cmd);
        textBlockCount++;
    }

    /** Hands the text block on to the page. */
    private void flushText() {
        if (textBlockCount > 0) {
            // A block drawn in render mode 7, which only adds to the clip, is marked skip like
            // Type 3 or pattern content.
            textBlock.setSkip(skip || textBlockMode == 7);
            // Calls page.addCommand directly, because addCommand would call flushText again.
            page.addCommand(textBlock);
            textBlock = new PDFDrawTextCmds();
            textBlockCount = 0;
        }
    }
}
