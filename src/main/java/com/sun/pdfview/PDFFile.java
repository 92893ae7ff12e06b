/*
 * Reads the structure of a PDF from a buffer in a fixed order: it checks the header, finds the
 * last startxref, then walks the cross-reference sections along their /Prev chain, keeping the
 * newest trailer. It sets up the decrypter before the catalog and page tree are read, because
 * readIndirectAt applies decryption only when a decrypter exists. Objects are read on demand
 * through dereference and cached by object number; asking for one object of an object stream loads
 * all of its members. The page tree is flattened into a list of pages with inherited attributes,
 * and getPage builds a PDFPage for an index once and keeps it.
 */
package com.sun.pdfview;

import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.FontInfoCache;
import inet.PDFDecrypter;
import inet.PDFHintTable;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A PDF document read from a buffer: its cross-reference sections, trailer, encryption and page
 * tree. Objects are read when they are first asked for and kept.
 */
public class PDFFile {

	private static final Logger LOG = Logger.getLogger(PDFFile.class);

	/** Where an object is: at an offset of the file, or inside an object stream. */
	private static class XrefEntry {
		final int offset;
		final int generation;
		/**
		 * -1 for an object stored directly in the file. Otherwise this is the number of the object
		 * stream that holds it, and offset then holds the index given by the stream entry;
		 * readObjectStream does not use it.
		 */
		final int streamNumber;

		XrefEntry(int offset, int generation, int streamNumber) {
			this.offset = offset;
			this.generation = generation;
			this.streamNumber = streamNumber;
		}
	}

	/** A page dictionary with its inherited attributes resolved. */
	private static class PageInfo {
		final PDFObject page;
		final Rectangle2D box;
		final int rotation;
		final PDFObject resources;

		PageInfo(PDFObject page, Rectangle2D box, int rotation, PDFObject resources) {
			this.page = page;
			this.box = box;
			this.rotation = rotation;
			this.resources = resources;
		}
	}

	private final IDataBuffer buf;
	private final boolean persistent;
	private final String fileName;
	/**
	 * Keyed by object number. A null value marks a free or unusable entry and, like a real entry,
	 * blocks older sections from filling that number.
	 */
	private final Map<Integer, XrefEntry> xref = new HashMap<Integer, XrefEntry>();
	/**
	 * Cache of objects already read, keyed by object number.
	 */
	private final Map<Integer, PDFObject> objects = new HashMap<Integer, PDFObject>();
	private final List<PageInfo> pages = new ArrayList<PageInfo>();
	/**
	 * Pages already built by getPage, by 0-based index.
	 */
	private final Map<Integer, PDFPage> pageCache = new HashMap<Integer, PDFPage>();
	private final FontInfoCache fontCache;
	/**
	 * The trailer of the first section read, which is the newest one.
	 */
	private PDFObject trailer;
	private PDFObject root;
	private PDFDecrypter decrypter;
	private boolean isCrystalReportExport;
	private FontGenerationListener fontGenerationListener;

	/**
	 * Reads the structure of a PDF document.
	 *
	 * @param buf the bytes of the file
	 * @param rangeSupported whether the file may be read in parts, so the hint table of a
	 *            linearized file is read
	 * @param persistent whether the buffer stays open for the life of this object
	 * @param fileName the name of the file, for messages
	 * @param password the user password of an encrypted file, or null
	 */
	public PDFFile(IDataBuffer buf, boolean rangeSupported, boolean persistent, String fileName, String password) throws IOException {
		this.buf = buf;
		this.persistent = persistent;
		this.fileName = fileName;
		checkHeader();
		readXrefSections(findStartXref());
		if (trailer == null) {
			throw new PDFParseException("No trailer in " + fileName);
		}
		PDFObject encrypt = trailer.getDictRef("Encrypt");
		if (encrypt != null) {
			decrypter = createDecrypter(encrypt, password);
		}
		root = trailer.getDictRef("Root");
		if (root == null) {
			throw new PDFParseException("No document catalog in " + fileName);
		}
		// The visited set stops cycles in the page tree; no attributes are inherited at the root.
		readPageTree(root.getDictRef("Pages"), null, null, 0, null, new HashSet<PDFObject>());
		isCrystalReportExport = isCrystalReports(trailer.getDictRef("Info"));
		// One font cache is shared by every page of this file.
		fontCache = new FontInfoCache(isCrystalReportExport);
		if (rangeSupported) {
			// Failures while reading the hint table are logged and do not stop construction.
			readHintTable();
		}
	}

	private void checkHeader() throws IOException {
		byte[] start = new byte[Math.min(1024, buf.limit())];
		// A duplicate is read so the position of buf is not moved.
		buf.duplicate().position(0).get(start);
		// ISO-8859-1 maps each byte to one character, so string indexes equal byte offsets.
		if (!new String(start, "ISO-8859-1").contains("%PDF-")) {
			throw new PDFParseException("Not a PDF file: " + fileName);
		}
	}

	private int findStartXref() throws IOException {
		int end = buf.limit();
		int from = Math.max(0, end - 1024);
		byte[] tail = new byte[end - from];
		buf.duplicate().position(from).get(tail);
		// The last startxref is the one written by the newest update of the file.
		int index = new String(tail, "ISO-8859-1").lastIndexOf("startxref");
		if (index < 0) {
			throw new PDFParseException("No startxref in " + fileName);
		}
		// 9 is the length of "startxref"; the offset follows it.
		PDFObjectReader reader = new PDFObjectReader(this, buf.duplicate().position(from + index + 9), false);
		int offset = reader.readInteger();
		if (offset < 0 || offset >= end) {
			throw new PDFParseException("Bad startxref in " + fileName);
		}
		return offset;
	}

	/**
	 * Reads the cross-reference section at offset and the ones its trailer points to. Entries of
	 * newer sections win over older ones.
	 */
	private void readXrefSections(int offset) throws IOException {
		Set<Integer> seen = new HashSet<Integer>();
		// The seen set ends a /Prev chain that loops back to an offset already read.
		while (offset >= 0 && seen.add(offset)) {
			PDFObjectReader reader = new PDFObjectReader(this, buf.duplicate().position(offset), true);
			PDFObject first = reader.readObject();
			PDFObject sectionTrailer;
			// The offset holds either a classic "xref" table or an indirect cross-reference stream
			// object.
			if (PDFObjectReader.isKeyword(first, "xref")) {
				sectionTrailer = readXrefTable(reader);
				PDFObject xrefStm = sectionTrailer.getDictRef("XRefStm");
				if (xrefStm != null) {
					// In a hybrid file the table is read first, so its entries win over the stream
					// named by /XRefStm.
					readXrefStream(readIndirectAt(xrefStm.getIntValue()));
				}
			} else {
				sectionTrailer = readIndirectAt(offset);
				readXrefStream(sectionTrailer);
			}
			if (trailer == null) {
				trailer = sectionTrailer;
			}
			PDFObject prev = sectionTrailer.getDictRef("Prev");
			// A missing /Prev gives -1 and ends the walk.
			offset = prev == null ? -1 : prev.getIntValue();
		}
	}

	private PDFObject readXrefTable(PDFObjectReader reader) throws IOException {
		while (true) {
			PDFObject obj = reader.readObject();
			if (obj == null) {
				throw new PDFParseException("No trailer after the cross-reference table");
			}
			if (PDFObjectReader.isKeyword(obj, "trailer")) {
				// The dictionary after "trailer" is the result.
				return reader.readObject();
			}
			// Each subsection starts with its first object number and entry count.
			int start = obj.getIntValue();
			int count = reader.readInteger();
			for (int i = 0; i < count; i++) {
				int entryOffset = reader.readInteger();
				int generation = reader.readInteger();
				PDFObject kind = reader.readObject();
				// Only "n" entries are in use; an entry already set by a newer section is not
				// replaced.
				if (PDFObjectReader.isKeyword(kind, "n") && !xref.containsKey(start + i)) {
					xref.put(start + i, new XrefEntry(entryOffset, generation, -1));
				} else if (!xref.containsKey(start + i)) {
					xref.put(start + i, null);
				}
			}
		}
	}

	private void readXrefStream(PDFObject stream) throws IOException {
		if (stream.getType() != PDFObject.STREAM) {
			throw new PDFParseException("Bad cross-reference stream");
		}
		// cross-reference streams are never encrypted
		byte[] data = stream.getStream(null, null);
		PDFObject[] w = stream.getDictRef("W").getArray();
		int[] widths = { w[0].getIntValue(), w[1].getIntValue(), w[2].getIntValue() };
		PDFObject index = stream.getDictRef("Index");
		PDFObject[] ranges = index != null ? index.getArray()
				: new PDFObject[] { new PDFObject(this, PDFObject.NUMBER, 0.0), stream.getDictRef("Size") };
		int pos = 0;
		int entryLength = widths[0] + widths[1] + widths[2];
		for (int r = 0; r + 1 < ranges.length; r += 2) {
			int start = ranges[r].getIntValue();
			int count = ranges[r + 1].getIntValue();
			// Entries beyond the end of the data are ignored.
			for (int i = 0; i < count && pos + entryLength <= data.length; i++) {
				// A type field of width 0 means every entry is type 1.
				int type = widths[0] == 0 ? 1 : field(data, pos, widths[0]);
				int f2 = field(data, pos + widths[0], widths[1]);
				int f3 = field(data, pos + widths[0] + widths[1], widths[2]);
				pos += entryLength;
				if (xref.containsKey(start + i)) {
					continue;
				}
				if (type == 1) {
					// Type 1 gives a byte offset and a generation.
					xref.put(start + i, new XrefEntry(f2, f3, -1));
				} else if (type == 2) {
					// Type 2 gives the object stream number and the index within it.
					xref.put(start + i, new XrefEntry(f3, 0, f2));
				} else {
					// Type 0 and unknown types are marked free.
					xref.put(start + i, null);
				}
			}
		}
	}

	private static int field(byte[] data, int pos, int width) {
		int value = 0;
		for (int i = 0; i < width; i++) {
			// Fields are big-endian; bytes 0x01 0x2C in a 2-byte field give 300.
			value = (value << 8) | (data[pos + i] & 0xff);
		}
		return value;
	}

	/**
	 * Reads "n g obj ... endobj" at offset, decrypting its strings when the file is encrypted.
	 */
	private PDFObject readIndirectAt(int offset) throws IOException {
		PDFObjectReader reader = new PDFObjectReader(this, buf.duplicate().position(offset), true);
		int num = reader.readInteger();
		int gen = reader.readInteger();
		PDFObject keyword = reader.readObject();
		if (num < 0 || gen < 0 || !PDFObjectReader.isKeyword(keyword, "obj")) {
			throw new PDFParseException("No object at offset " + offset + " of " + fileName);
		}
		if (decrypter != null) {
			// Strings are decrypted with a key built from this object's number and generation.
			reader.setDecryption(decrypter, num, gen);
		}
		PDFObject obj = reader.readObject();
		if (obj == null || obj.isKeyword()) {
			// A keyword such as "endobj" right after "obj", or nothing at all, means an empty
			// object.
			obj = PDFObject.NULL_OBJECT;
		} else {
			// Records the reference so the object knows its own number.
			obj.setObjRef(new PDFXref(num, gen));
		}
		return obj;
	}

	/**
	 * The object a reference points to; the null object when it does not exist.
	 */
	synchronized PDFObject dereference(PDFXref ref) throws IOException {
		PDFObject obj = objects.get(ref.getID());
		if (obj != null) {
			// Cached objects are returned as the same instance each time.
			return obj;
		}
		XrefEntry entry = xref.get(ref.getID());
		if (entry == null) {
			return PDFObject.NULL_OBJECT;
		}
		if (entry.streamNumber < 0) {
			obj = readIndirectAt(entry.offset);
			objects.put(ref.getID(), obj);
		} else {
			// The call may reenter this synchronized method on the same thread, to read the stream
			// object itself.
			readObjectStream(entry.streamNumber);
			obj = objects.get(ref.getID());
		}
		return obj == null ? PDFObject.NULL_OBJECT : obj;
	}

	/**
	 * Reads every object of an object stream into the object cache.
	 */
	private void readObjectStream(int streamNumber) throws IOException {
		PDFObject stream = dereference(new PDFXref(streamNumber, 0));
		// N is the number of objects in the stream; First is where the first object starts.
		int count = stream.getDictRef("N").getIntValue();
		int first = stream.getDictRef("First").getIntValue();
		IDataBuffer data = ArrayBuffer.wrap(stream.getStream());
		PDFObjectReader header = new PDFObjectReader(this, data, false);
		int[] numbers = new int[count];
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			// The header lists pairs of object number and offset, with offsets counted from First.
			numbers[i] = header.readInteger();
			offsets[i] = header.readInteger();
		}
		for (int i = 0; i < count; i++) {
			XrefEntry entry = xref.get(numbers[i]);
			// Skips objects already cached and objects whose newest xref entry points somewhere
			// other than this stream.
			if (objects.containsKey(numbers[i]) || entry == null || entry.streamNumber != streamNumber) {
				continue;
			}
			PDFObjectReader reader = new PDFObjectReader(this, data.duplicate().position(first + offsets[i]), true);
			PDFObject obj = reader.readObject();
			if (obj != null) {
				// Objects inside object streams always have generation 0.
				obj.setObjRef(new PDFXref(numbers[i], 0));
				objects.put(numbers[i], obj);
			}
		}
	}

	private PDFDecrypter createDecrypter(PDFObject encrypt, String password) throws IOException {
		PDFObject filter = encrypt.getDictRef("Filter");
		// Only the Standard security handler is accepted.
		if (filter == null || !"Standard".equals(filter.getStringValue())) {
			throw new PDFParseException("Unsupported security handler: " + filter);
		}
		int version = intValue(encrypt, "V", 0);
		// Missing V, R and Length default to 0, 2 and 0.
		int revision = intValue(encrypt, "R", 2);
		int length = intValue(encrypt, "Length", 0);
		String cryptFilterMethod = null;
		String cryptFilterLength = null;
		String streamFilter = null;
		if (version == 4) {
			PDFObject stmF = encrypt.getDictRef("StmF");
			// StmF names the crypt filter for streams in /CF; without it, Identity is used.
			streamFilter = stmF == null ? "Identity" : stmF.getStringValue();
			PDFObject cf = encrypt.getDictRef("CF");
			PDFObject defaultFilter = cf == null ? null : cf.getDictRef(streamFilter);
			if (defaultFilter != null) {
				PDFObject cfm = defaultFilter.getDictRef("CFM");
				cryptFilterMethod = cfm == null ? null : cfm.getStringValue();
				PDFObject cfLength = defaultFilter.getDictRef("Length");
				if (cfLength != null) {
					cryptFilterLength = String.valueOf(cfLength.getIntValue());
					if (length == 0) {
						// writers give this length in bytes or in bits
						int bits = cfLength.getIntValue();
						// For example 16 gives 128 bits, while 128 is kept as is.
						length = bits <= 16 ? bits * 8 : bits;
					}
				}
			}
		}
		if (length == 0) {
			// 40 bits is used when no length was given anywhere.
			length = 40;
		}
		PDFObject owner = encrypt.getDictRef("O");
		PDFObject ids = trailer.getDictRef("ID");
		PDFObject id = ids == null ? null : ids.getAt(0);
		// When O was written in hex, O and the first file ID are both passed as "<...>" hex text.
		boolean hexForm = owner.isHexForm();
		String ownerKey = hexForm ? toHexForm(owner.getStringValue()) : owner.getStringValue();
		String idFirst = id == null ? null : hexForm ? toHexForm(id.getStringValue()) : id.getStringValue();
		PDFObject encryptMetadata = encrypt.getDictRef("EncryptMetadata");
		return PDFDecrypter.getDecrypter(password, ownerKey, intValue(encrypt, "P", 0), idFirst, length,
				version, revision, hexForm, cryptFilterMethod, cryptFilterLength, streamFilter,
				encryptMetadata == null || encryptMetadata.getBooleanValue());
	}

	private static String toHexForm(String bytes) {
		StringBuilder sb = new StringBuilder("<");
		for (int i = 0; i < bytes.length(); i++) {
			// Each character's low byte becomes two upper-case hex digits; characters 0x01 and
			// 0xFF give "<01FF>".
			sb.append(String.format("%02X", bytes.charAt(i) & 0xff));
		}
		return sb.append('>').toString();
	}

	private static int intValue(PDFObject dict, String key, int defaultValue) throws IOException {
		PDFObject obj = dict.getDictRef(key);
		// For example a /P of 4294967292 becomes -4.
		return obj == null ? defaultValue : (int) (long) obj.getDoubleValue(); // keeps the low 32 bits of an unsigned /P
	}

	/**
	 * Collects the pages below node, handing on the inheritable attributes.
	 */
	private void readPageTree(PDFObject node, PDFObject mediaBox, PDFObject cropBox, int rotation,
			PDFObject resources, Set<PDFObject> visited) throws IOException {
		if (node == null || !visited.add(node)) {
			return;
		}
		// A node's own attributes replace inherited ones; values are passed by parameter, so
		// siblings do not affect one another.
		if (node.getDictRef("MediaBox") != null) {
			mediaBox = node.getDictRef("MediaBox");
		}
		if (node.getDictRef("CropBox") != null) {
			cropBox = node.getDictRef("CropBox");
		}
		if (node.getDictRef("Rotate") != null) {
			rotation = node.getDictRef("Rotate").getIntValue();
		}
		if (node.getDictRef("Resources") != null) {
			resources = node.getDictRef("Resources");
		}
		PDFObject kids = node.getDictRef("Kids");
		PDFObject type = node.getDictRef("Type");
		// A node with /Kids that is not typed Page is an inner node, and its children are read in
		// order.
		if (kids != null && (type == null || !"Page".equals(type.getStringValue()))) {
			for (PDFObject kid : kids.getArray()) {
				readPageTree(kid, mediaBox, cropBox, rotation, resources, visited);
			}
			return;
		}
		Rectangle2D box = cropBox != null ? parseRect(cropBox)
				: mediaBox != null ? parseRect(mediaBox) : new Rectangle2D.Float(0, 0, 612, 792);
		// Rotation is brought to 0, 90, 180 or 270: -90 gives 270, and 100 or 450 give 90.
		int normalized = ((rotation % 360) + 360) % 360 / 90 * 90;
		pages.add(new PageInfo(node, box, normalized, resources));
	}

	private static boolean isCrystalReports(PDFObject info) throws IOException {
		if (info == null) {
			return false;
		}
		// Producer or Creator containing "Crystal Reports" marks the export.
		for (String key : new String[] { "Producer", "Creator" }) {
			PDFObject value = info.getDictRef(key);
			if (value != null && value.getStringValue() != null && value.getStringValue().contains("Crystal Reports")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the primary hint stream of a linearized file; a damaged table is logged.
	 */
	private void readHintTable() {
		try {
			// A linearized file keeps its linearization dictionary as the first object.
			PDFObject linearized = readIndirectAt(firstObjectOffset());
			if (linearized.getDictRef("Linearized") == null) {
				return;
			}
			// The first entry of /H is the offset of the primary hint stream.
			PDFObject hint = readIndirectAt(linearized.getDictRef("H").getAt(0).getIntValue());
			PDFHintTable table = new PDFHintTable(hint.getStream(), intValue(linearized, "N", 0),
					intValue(hint, "S", 0), intValue(hint, "O", 0), intValue(hint, "I", 0),
					intValue(hint, "L", 0), intValue(hint, "C", 0));
			table.parse();
		} catch (Exception e) {
			LOG.warn("Damaged hint table in " + fileName + ": " + e.getMessage());
		}
	}

	/** The offset of the first object after the header. */
	private int firstObjectOffset() throws IOException {
		PDFObjectReader reader = new PDFObjectReader(this, buf.duplicate().position(0), false);
		reader.skipWhiteSpace();
		// The reader's position after skipping from offset 0 is taken as the first object's
		// offset.
		return reader.getBuffer().position();
	}

	public int getNumPages() {
		return pages.size();
	}

	/**
	 * The page at the 0-based index, with its content parse started; null for an index out of
	 * range.
	 */
	public synchronized PDFPage getPage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return null;
		}
		// synchronized, so each page is built and parsed only once, even with concurrent callers.
		PDFPage page = pageCache.get(pageIndex);
		if (page == null) {
			PageInfo info = pages.get(pageIndex);
			page = new PDFPage(pageIndex, info.box, info.rotation, this, isCrystalReportExport, decrypter,
					info.page, fontCache);
			pageCache.put(pageIndex, page);
			byte[] content = null;
			Map<String, PDFObject> resources = null;
			try {
				content = readContents(info.page.getDictRef("Contents"));
				resources = info.resources == null ? null : info.resources.getDictionary();
			} catch (IOException e) {
				LOG.error("Cannot read the content of page " + (pageIndex + 1) + " of " + fileName, e);
			}
			page.setContent(content, resources);
			// The parser gets the listener current at build time, so setting it later does not
			// reach pages already cached.
			new PDFParser(page, content == null ? new byte[0] : content, resources, fontGenerationListener).go(false);
		}
		return page;
	}

	/**
	 * The decoded content of a page: one stream or the streams of an array, joined by a line
	 * break.
	 */
	private byte[] readContents(PDFObject contents) throws IOException {
		if (contents == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PDFObject part : contents.getArray()) {
			byte[] data = part.getStream();
			// Parts without stream data are skipped.
			if (data != null) {
				out.write(data);
				// The line break keeps tokens at the end of one part from joining those at the
				// start of the next.
				out.write('\n');
			}
		}
		return out.toByteArray();
	}

	/** The 0-based index of a page dictionary, -1 when it is not a page of this file. */
	public int getPageIndex(PDFObject page) throws IOException {
		PDFObject target = page.dereference();
		for (int i = 0; i < pages.size(); i++) {
			// The comparison is by identity, so only the same instance kept in the page list
			// matches.
			if (pages.get(i).page == target) {
				return i;
			}
		}
		return -1;
	}

	/** The document catalog. */
	public PDFObject getRoot() {
		return root;
	}

	/** The decrypter of an encrypted file, else null. */
	public PDFDecrypter getDecrypter() {
		return decrypter;
	}

	FontGenerationListener getFontGenerationListener() {
		return fontGenerationListener;
	}

	/** Told of every AWT font built for the fonts of pages read from now on. */
	public void setFontGenerationListener(FontGenerationListener listener) {
		this.fontGenerationListener = listener;
	}

	/**
	 * [x1 y1 x2 y2] as a rectangle with positive size.
	 */
	public static Rectangle2D.Float parseRect(PDFObject obj) throws IOException {
		if (obj == null || obj.getType() != PDFObject.ARRAY || obj.getArray().length < 4) {
			throw new PDFParseException("Rectangle expected: " + obj);
		}
		PDFObject[] corners = obj.getArray();
		float x1 = corners[0].getFloatValue();
		float y1 = corners[1].getFloatValue();
		float x2 = corners[2].getFloatValue();
		float y2 = corners[3].getFloatValue();
		// Corners may come in any order; [612 792 0 0] gives x 0, y 0, width 612, height 792.
		// Elements after the fourth are ignored.
		return new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * PDF white space: 0, 9, 10, 12, 13 and 32.
	 */
	public static boolean isWhiteSpace(int c) {
		return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
	}
}
