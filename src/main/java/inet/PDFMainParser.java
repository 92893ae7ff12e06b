/*
 * Opens a PDF file as a PDFFile backed by a FileBuffer over it, passing the file's name and a
 * password; the shorter overload passes null.
 */
package inet;

import com.sun.pdfview.FileBuffer;
import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.IOException;

public class PDFMainParser {

	public static PDFFile parseFile(File file, boolean rangeSupported, boolean persistent) throws IOException {
		return parseFile(file,rangeSupported, persistent, null);
	}
	public static PDFFile parseFile(File file, boolean rangeSupported, boolean persistent, String password) throws IOException {
		return new PDFFile(new FileBuffer(file), rangeSupported, persistent, file.getName(), password);
	}
}
