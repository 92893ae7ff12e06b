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
		FileBuffer instance = new FileBuffer(file);
		return new PDFFile(instance, rangeSupported, persistent, file.getName(), password);
	}
}
