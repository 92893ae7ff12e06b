/*
 * Scans font directories for .otf files, checks each for the OTTO signature and a CFF table, and
 * indexes its OTFInfo under every full name in its name table. init must run before getFontInfo
 * can find anything; both are synchronized on the class and share the static name map, so a later
 * file with the same name replaces the earlier entry. A file that throws while being read is
 * printed and skipped.
 */
package com.sun.pdfview.font.otf;

import com.sun.pdfview.FileBuffer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class OTFPool {
	private static final FilenameFilter OTF_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// dir is the directory being listed, so this accepts any name ending in .otf, ignoring
			// case.
			return dir.isDirectory() && name.toLowerCase().endsWith(".otf");
		}
	};

	private static final byte[] OTF_LABEL = new byte[] { 'O', 'T', 'T', 'O' };

	private static final Map<String, OTFInfo> fontInfos = new HashMap<>();

	public static synchronized void init(String[] fontsPaths) {
		for (String fontsPath : fontsPaths) {
			if (fontsPath == null || fontsPath.isEmpty())
				continue;
			// Adds a separator so file names can be appended directly.
			if (!fontsPath.endsWith("/") && !fontsPath.endsWith("\\"))
				fontsPath += "/";
			String[] fileNames = new File(fontsPath).list(OTF_FILTER);
			// File.list gives null when the path is not a directory or cannot be read.
			if (fileNames == null)
				continue;
			for (String fileName : fileNames) {
				FileBuffer buffer = null;
				String fontPath = fontsPath + fileName;
				try {
					buffer = new FileBuffer(new File(fontPath));
					OTFInfo fontInfo = readFontInfo(buffer, fontPath);
					if (fontInfo == null)
						continue;
					for (String name : fontInfo.getFontNames(buffer)) {
						if (name != null)
							fontInfos.put(name, fontInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The buffer is closed whether parsing succeeded or failed; errors from close
					// are ignored.
					if (buffer != null)
						try {
							buffer.close();
						} catch (Exception e) {
						}
				}
			}
		}
	}

	@Nullable
	private static OTFInfo readFontInfo(FileBuffer buf, String fontPath) throws IOException {
		byte[] tag = new byte[4];
		buf.get(tag);
		if (!Arrays.equals(tag, OTF_LABEL)) {
			// not a CFF based OpenType font
			if (Logger.getRootLogger().isDebugEnabled()) {
				Logger.getRootLogger().debug("Invalid signature of Open Type font: " + new String(tag));
			}
			return null;
		}
		OTFInfo info = new OTFInfo(fontPath);
		// After numTables, the 6 bytes of searchRange, entrySelector and rangeShift are skipped so
		// the table records come next.
		info.setNumberTables(buf.getShort());
		buf.position(buf.position() + 6);
		info.readTableRecords(buf);
		if (!info.isType1CFont())
			return null;
		return info;
	}

	@Nonnull
	static final synchronized OTFInfo getFontInfo(String fontName) {
		// Exact lookup by full name; a name not indexed by init gives null.
		return fontInfos.get(fontName);
	}
}
