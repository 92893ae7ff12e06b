/*
 * Creates a folder under "assemblyinfos" for each command-line argument and writes an
 * AssemblyInfo.java into it. That file holds assembly-level attribute annotations, using the
 * cli.System annotation types, placed on an empty interface named assembly. main looks each
 * argument up in DLL_TO_NAME and passes the display name to writeAssemblyInfo, which writes it
 * into the title. An unknown argument ends the run with an exception.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AssemblyInfoFactory {



	/**
	 * Lookup is exact and case-sensitive; for example "pdfc_simple" gives the title suffix
	 * "PDFC_simple".
	 */
	public static final Map<String, String> DLL_TO_NAME =
			new HashMap<String, String>() {{
				put("log4j-1.2.15", "log4j");
				put("jbig2", "jbig2");
				put("pdfc", "PDFC");
				put("pdfc_simple", "PDFC_simple");
				put("pdfparser", "PDFParser");
			}};


  public static void main(String[] args) throws IOException {

	  new File("assemblyinfos").mkdir();


	  for (String dll : args) {

		  new File("assemblyinfos/" + dll).mkdir();
		  File assemblyInfo = new File("assemblyinfos/" + dll + "/AssemblyInfo.java");
		  // The FileWriter creates or truncates the file before the name check, so an unknown
		  // argument leaves an empty AssemblyInfo.java behind.
		  BufferedWriter writer = new BufferedWriter(new FileWriter(assemblyInfo));
		  try {
			  String name = DLL_TO_NAME.get(dll);
			  if (name != null) {
				  writeAssemblyInfo(writer, name);
			  } else {
				  // The exception escapes the loop, so later arguments are not processed.
				  throw new IllegalArgumentException("Dll Name unknown: " + dll);
			  }

		  } finally {
			  // Closing in finally flushes the BufferedWriter even when the lookup throws.
			  writer.close();
		  }
	  }

  }

  /**
   * Only the title annotation depends on name, and the output ends without a trailing newline.
   */
  private static void writeAssemblyInfo(BufferedWriter writer, String name) throws IOException {

    writer.write(
			"@cli.System.Reflection.AssemblyCopyrightAttribute.Annotation(\n" +
		    "  \"Copyright (C) 2000-2013 Northwind Labs\"\n" +
		    ")\n" +
		    "@cli.System.Reflection.AssemblyTitleAttribute.Annotation(\"Northwind Reports - " + name + "\")\n" +
		    "@cli.System.Reflection.AssemblyProductAttribute.Annotation(\"Northwind Reports .NET\")\n" +
			"@cli.System.Reflection.AssemblyCompanyAttribute.Annotation(\"Northwind Labs\")\n" +
		    "@cli.System.Runtime.CompilerServices.InternalsVisibleToAttribute.Annotation(\"IKVM.Runtime, PublicKey=0024000004800000940000000602000000240000525341310004000001000100676aeedd7e7c20023c4d50c9d13d296127edf6b753e334611b7d3f3826ecdd9cb37c8e245bd1dfcbc129316a551c4767305fa602a06368325a977e88f3dc80ccdd2bceaed8fb75584d80e5bf981704764838ec96d96c1222fc2e29a0e6ed4c66ef4b7a76a21ae95a8ba6c9c3dd12cda563c035c4b81bc96dc75b59d142680ec9\")\n" +
			"@cli.System.Security.AllowPartiallyTrustedCallersAttribute.Annotation\n" +
		    "interface assembly {}"
	);


  }
}
