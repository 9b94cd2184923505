/*
 * Builds one input tree in a class-wide temporary folder and runs the converter into a sibling out
 * folder before any test. Each test then reads a generated file as UTF-8 and checks the project
 * file, the contents tree, the keyword index or the copied pages. The inputs mix a Shift_JIS page,
 * ASCII pages, an index page of Javadoc-style entries and a binary file, so every test relies on
 * the state that convert sets up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs Main once on a tiny Javadoc-like tree and checks each file it makes.
public class MainTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File in;
	private static File out;
	/**
	 * convert fills this with each value from 0 to 255 in order, so convertedCopy can check that
	 * data.bin was copied unchanged.
	 */
	private static final byte[] DATA = new byte[256];

	@BeforeClass
	public static void convert() throws Exception {
		in = folder.newFolder("in");
		// Only the path is made here; the out folder is left for Main to create.
		out = new File(folder.getRoot(), "out");
		new File(in, "sub").mkdir();
		// The META charset, the spaced anchor name, "1 < 2" and the ../up.html link are what
		// convertedCopy checks are stripped, extended, escaped and dropped.
		write("index.html", "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
				+ "<TITLE>Top</TITLE></HEAD><BODY>\u65e5\u672c <A NAME=\"a b\"></A> 1 < 2"
				+ " <A HREF=\"../up.html\">up</A></BODY></HTML>", Charset.forName("Shift_JIS"));
		write("sub/index.html", "<HTML><HEAD><TITLE>Sub</TITLE></HEAD><BODY></BODY></HTML>", StandardCharsets.US_ASCII);
		// The entries cover two ArrayList constructors, size() from two java/util classes and from
		// an unknown path, and one field, giving the groupings keywordIndex expects.
		write("sub/index-1.html", "<HTML><BODY><DL>\n"
				+ "<DT><A HREF=\"../java/util/ArrayList.html\"><B>ArrayList</B></A> - Class\n"
				+ "<DT><A HREF=\"../java/util/ArrayList.html#ArrayList()\"><B>ArrayList()</B></A> - Constructor\n"
				+ "<DT><A HREF=\"../java/util/ArrayList.html#ArrayList(int)\"><B>ArrayList(int)</B></A> - Constructor\n"
				+ "<DT><A HREF=\"../java/util/AbstractCollection.html#size()\"><B>size()</B></A> - Method\n"
				+ "<DT><A HREF=\"../java/util/ArrayList.html#size()\"><B>size()</B></A> - Method\n"
				+ "<DT><A HREF=\"../no/such/Thing.html#size()\"><B>size()</B></A> - Method\n"
				+ "<DT><A HREF=\"../java/lang/Integer.html#MAX_VALUE\"><B>MAX_VALUE</B></A> - Field\n"
				+ "</DL></BODY></HTML>", StandardCharsets.US_ASCII);
		for (int i = 0; i < DATA.length; i ++) DATA[i] = (byte) i;
		Files.write(new File(in, "data.bin").toPath(), DATA);
		// The encoding list names Shift_JIS after UTF-8, because index.html was written in
		// Shift_JIS.
		new Main("api", "Demo <API>", in, out, "UTF-8,Shift_JIS");
	}

	private static void write(String name, String text, Charset charset) throws IOException {
		Files.write(new File(in, name).toPath(), text.getBytes(charset));
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
	}

	private static final Pattern NAME = Pattern.compile("name=\"Name\" value=\"([^\"]*)\"");

	// The names of the entries and the <UL> nesting of a sitemap file.
	private static String outline(String name) throws IOException {
		StringBuilder result = new StringBuilder();
		for (String line : read(name).split("\n")) {
			Matcher m = NAME.matcher(line);
			// Lines ending in "UL>" are kept verbatim so the nesting shows; for toc.hhc this
			// yields "<UL>\nTop\n<UL>\nSub\n</UL>\n</UL>\n".
			if (line.endsWith("UL>")) result.append(line).append('\n');
			else if (m.find()) result.append(m.group(1)).append('\n');
		}
		return result.toString();
	}

	@Test
	public void usageExitsWithTwo() throws Exception {
		// Main runs in a separate JVM with the same java.home and class path, so the usage path
		// can exit with its own status without ending the test run.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "Main", "a", "b")
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read in full before waitFor, so the child cannot block on a full pipe.
		assertEquals(2, process.waitFor());
		assertTrue(output, output.startsWith("usage: html2winhelp <short name> <title> <input dir> <output dir> <input-html-encodings>"));
	}

	@Test
	public void projectFile() throws Exception {
		String hhp = read("winhelp.hhp");
		assertTrue(hhp, hhp.contains("Compiled file=api.chm\n"));
		assertTrue(hhp, hhp.contains("Title=Demo <API>\n"));
		// The title stays raw on the Title line but is escaped to &lt; and &gt; inside the quoted
		// Main entry.
		assertTrue(hhp, hhp.contains("Main=\"Demo &lt;API&gt;\",\"toc.hhc\""));
		assertTrue(hhp, hhp.endsWith("[FILES]\nindex.html\nsub/index-1.html\n"));
	}

	@Test
	public void contents() throws Exception {
		assertEquals("<UL>\nTop\n<UL>\nSub\n</UL>\n</UL>\n", outline("toc.hhc"));
		assertTrue(read("toc.hhc").contains("<param name=\"Local\" value=\"sub/index.html\">"));
	}

	@Test
	public void keywordIndex() throws Exception {
		// Constructors nest under their class as "()" and "(int)"; other members get " - " plus
		// the class from the link path, and the two java/util size() entries nest together while
		// the no/such one stands alone.
		assertEquals("<UL>\nArrayList\n<UL>\n()\n(int)\n</UL>\nMAX_VALUE - Integer\n"
				+ "size() - AbstractCollection\n<UL>\n- ArrayList\n</UL>\nsize() - Thing\n</UL>\n",
				outline("index.hhk"));
		String hhk = read("index.hhk");
		// Index links gain a "sub/" prefix because the index page sits in that folder.
		assertTrue(hhk, hhk.contains("value=\"sub/../java/util/ArrayList.html#ArrayList(int)\""));
		assertTrue(hhk, hhk.contains("value=\"sub/../no/such/Thing.html#size()\""));
	}

	@Test
	public void convertedCopy() throws Exception {
		String page = read("index.html");
		// The Japanese text survives, the anchor "a b" gets a space-free twin "ab", "<" is
		// escaped, and the HREF above the input root is removed.
		assertTrue(page, page.contains("<TITLE>Top</TITLE></HEAD><BODY>\u65e5\u672c <A NAME=\"a b\"><A NAME=\"ab\"></A> 1 &lt; 2 <A >up</A>"));
		assertFalse(page, page.contains("charset"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(out, "data.bin").toPath()));
	}
}
