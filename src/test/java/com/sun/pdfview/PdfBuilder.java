package com.sun.pdfview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds small PDF files for the tests: numbered objects, a page tree, a catalog and a classic
 * cross-reference table.
 */
public class PdfBuilder {

	private final List<byte[]> objects = new ArrayList<byte[]>();
	private final List<Integer> pages = new ArrayList<Integer>();
	/**
	 * Object 1 is reserved here for the page tree, and toBytes fills it in once all pages are
	 * known. The objects list is declared above, so it already exists when this initializer runs.
	 */
	private final int pagesNum = add("");
	private String catalogExtra = "";
	private String trailerExtra = "";

	static byte[] bytes(String s) {
		// ISO-8859-1 turns each char up to U+00FF into exactly one byte, so strings can carry raw
		// binary data and lengths count bytes.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Adds an object and returns its number. */
	public int add(String body) {
		objects.add(bytes(body));
		// Object numbers are the list index plus one, so the first object is 1.
		return objects.size();
	}

	public void set(int num, String body) {
		objects.set(num - 1, bytes(body));
	}

	/** Adds a stream with the dictionary entries given (without /Length). */
	public int addStream(String dictEntries, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// /Length counts only the data, not the newline written before endstream.
		byte[] head = bytes("<< " + dictEntries + " /Length " + data.length + " >>\nstream\n");
		out.write(head, 0, head.length);
		out.write(data, 0, data.length);
		byte[] tail = bytes("\nendstream");
		out.write(tail, 0, tail.length);
		objects.add(out.toByteArray());
		return objects.size();
	}

	public int addStream(String dictEntries, String data) {
		return addStream(dictEntries, bytes(data));
	}

	/** Adds a page with the given media box, resources and content stream. */
	public int addPage(String mediaBox, String resources, String content) {
		int contents = addStream("", content);
		return addPage("/MediaBox " + mediaBox + " /Resources " + resources + " /Contents " + contents + " 0 R");
	}

	/** Adds a page dictionary with the given entries besides /Type and /Parent. */
	public int addPage(String entries) {
		int num = add("");
		pages.add(num);
		set(num, "<< /Type /Page /Parent " + pagesNum + " 0 R " + entries + " >>");
		return num;
	}

	public PdfBuilder catalog(String entries) {
		catalogExtra = entries;
		return this;
	}

	public PdfBuilder trailer(String entries) {
		trailerExtra = entries;
		return this;
	}

	public byte[] toBytes() {
		StringBuilder kids = new StringBuilder();
		for (int page : pages) {
			kids.append(page).append(" 0 R ");
		}
		set(pagesNum, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		int root = add("<< /Type /Catalog /Pages " + pagesNum + " 0 R " + catalogExtra + " >>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n");
			out.write(objects.get(i), 0, objects.get(i).length);
			write(out, "\nendobj\n");
		}
		int xref = out.size();
		// Each cross-reference entry is exactly 20 bytes, hence the CR LF. Entry 0 heads the free
		// list with generation 65535.
		write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f\r\n");
		for (int offset : offsets) {
			write(out, String.format("%010d 00000 n\r\n", offset));
		}
		write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root " + root + " 0 R " + trailerExtra
				+ " >>\nstartxref\n" + xref + "\n%%EOF\n");
		// The catalog added above is dropped again, so toBytes can run more than once without
		// piling up catalogs. The page tree is simply overwritten.
		objects.remove(objects.size() - 1);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = bytes(s);
		out.write(b, 0, b.length);
	}

	/** Writes the file to a temporary file that is deleted when the VM exits. */
	public File write() throws IOException {
		File file = File.createTempFile("test", ".pdf");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(toBytes());
		} finally {
			out.close();
		}
		return file;
	}
}
