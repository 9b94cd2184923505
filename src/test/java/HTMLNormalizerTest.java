/*
 * Tests HTMLNormalizer, which rewrites an HTML string for a given level and page file, escaping
 * stray angle brackets and quotes inside attribute values while passing comments through.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class HTMLNormalizerTest {

	private static String normalize(int level, String html) {
		return new HTMLNormalizer(level, new File("page.html"), html).getResult().toString();
	}

	@Test
	public void escapesStrayBracketsAndAttributeValues() {
		assertEquals("a &lt; b &gt; c <IMG ALT=\"x&lt;y&gt;\" TITLE='say &quot;hi&quot;'/>",
				normalize(0, "a < b > c <IMG ALT=\"x<y>\" TITLE='say \"hi\"'/>"));
	}

	@Test
	public void dropsHrefOnlyAboveTheArchive() {
		assertEquals("<A HREF=\"../in.html\">x</A><A >y</A>",
				normalize(1, "<A HREF=\"../in.html\">x</A><A HREF=\"../../out.html\">y</A>"));
	}

	@Test
	public void passesCommentsThrough() {
		assertEquals("<!-- a < b -->c &lt; d", normalize(0, "<!-- a < b -->c < d"));
		assertEquals("<!---->after &lt; x", normalize(0, "<!---->after < x"));
		// A comment closed by an extra dash still ends at the first "-->", so the following "<" is
		// escaped.
		assertEquals("<!-- a --->b &lt; c", normalize(0, "<!-- a --->b < c"));
	}
}
