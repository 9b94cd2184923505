/*
 * Tests Decoder.decode, which reads a file against a comma-separated list of charset names; each
 * case writes raw bytes to a temporary file and compares the decoded text.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecoderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String decode(String charsets, int... bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		// Each int is narrowed to a byte, so 0xE9 is stored as the same bit pattern even though it
		// exceeds Byte.MAX_VALUE.
		for (int i = 0; i < bytes.length; i ++) data[i] = (byte) bytes[i];
		File file = folder.newFile();
		Files.write(file.toPath(), data);
		return Decoder.decode(file, charsets).toString();
	}

	@Test
	public void firstCleanCharsetWins() throws Exception {
		// UTF-8: malformed; ISO8859_1: a NUL control character; UTF-16BE: e acute
		assertEquals("\u00e9", decode("UTF-8, ISO8859_1, UTF-16BE", 0x00, 0xE9));
	}

	@Test
	public void undecodableFallsBackToPrintableASCII() throws Exception {
		// The 0x01 control byte and the undecodable 0xE9 both become '?', while tab and newline
		// survive.
		assertEquals("?a\t?\n", decode("UTF-8", 0x01, 'a', '\t', 0xE9, '\n'));
	}
}
