/*
 * Runs AssemblyInfoFactory.main against the assemblyinfos directory twice. The first run uses two
 * known names and checks the title written into each AssemblyInfo.java. The second puts an unknown
 * name in the middle and checks that main throws, names it in the message and writes nothing after
 * it. The finally block puts the directory back as it was found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the tool in the working directory (the project root) and removes what it wrote.
 */
public class AssemblyInfoFactoryTest {

	private static String title(String dll) throws IOException {
		File file = new File("assemblyinfos/" + dll + "/AssemblyInfo.java");
		assertTrue(file + " missing", file.isFile());
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// 35 is the length of the marker AssemblyTitleAttribute.Annotation(" including its quote,
		// so start is the first character of the title, which runs up to the next quote.
		int start = text.indexOf("AssemblyTitleAttribute.Annotation(\"") + 35;
		return text.substring(start, text.indexOf('"', start));
	}

	/**
	 * Children are removed first because File.delete does not remove a directory that still has
	 * entries.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Test
	public void writesKnownNamesAndStopsAtUnknownOne() throws IOException {
		File root = new File("assemblyinfos");
		boolean rootExisted = root.exists();
		File jbig2 = new File(root, "jbig2/AssemblyInfo.java");
		boolean jbig2Existed = jbig2.exists();
		try {
			AssemblyInfoFactory.main(new String[] {"pdfc", "jbig2"});
			assertEquals("Northwind Reports - PDFC", title("pdfc"));
			assertEquals("Northwind Reports - jbig2", title("jbig2"));

			// jbig2 is removed so that its absence after the failing run shows that main stopped
			// at the unknown name.
			jbig2.delete();
			try {
				AssemblyInfoFactory.main(new String[] {"pdfc", "no-such-dll", "jbig2"});
				fail("unknown name accepted");
			}
			catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().contains("no-such-dll"));
			}
			assertEquals("Northwind Reports - PDFC", title("pdfc"));
			assertFalse("name after the unknown one was written", jbig2.exists());
		}
		finally {
			// A directory that existed before keeps its other content; only what this test may
			// have added is removed, and jbig2 is written again if it was there before.
			if (!rootExisted) {
				delete(root);
			}
			else {
				delete(new File(root, "no-such-dll"));
				if (jbig2Existed) {
					AssemblyInfoFactory.main(new String[] {"jbig2"});
				}
			}
		}
	}
}
