/*
 * Opens a file through a buffered byte stream and a decoder set to REPORT, so malformed or
 * unmappable bytes make read throw a CharacterCodingException subclass instead of yielding
 * replacement characters; Decoder relies on this to reject a charset.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

// Buffered file reader whose decoder reports malformed or unmappable input
// instead of replacing it.
class FileReader extends InputStreamReader
{   FileReader(File input) throws IOException {this(input, null);}

    FileReader(File input, String charsetName) throws IOException {
        super(new BufferedInputStream(new FileInputStream(input)),
              decoder(charsetName));
    }

    private static CharsetDecoder decoder(String charsetName) {
        // A null name selects the platform default charset; an unknown name makes Charset.forName
        // throw.
        Charset charSet = charsetName == null ? Charset.defaultCharset()
                        : Charset.forName(charsetName);
        CharsetDecoder decoder = charSet.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder;
    }
}
