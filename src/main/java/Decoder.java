/*
 * Decodes a file into text by trying candidate charsets through FileReader, whose strict decoder
 * makes bad bytes throw CharacterCodingException. The method treats that exception, and its own
 * check for stray control characters, as the signal to clear partial output and move to the next
 * name. One static char buffer is reused by every call and every attempt.
 */
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.util.StringTokenizer;

// Reads a file, trying each of the comma-separated charsets in turn. A charset
// is rejected on malformed input or on control characters other than tab, CR
// and LF. If every charset is rejected, the file is read as ISO8859_1 and any
// character outside printable ASCII (except tab, CR and LF) becomes '?'.
class Decoder {
    public static CharSequence decode(File input, String charsets)
            throws IOException {
        StringBuilder output
                = new StringBuilder(Math.max(10, (int) input.length()));
        StringTokenizer t = new StringTokenizer(charsets, ",");
        for (; ; ) {
            String charset;
            // The null case is reached only when the list holds no tokens, e.g. "" or ",", so the
            // platform default is tried once; with a non-empty list, failure of the last name goes
            // straight to the ISO8859_1 fallback.
            if (t.hasMoreTokens()) charset = t.nextToken().trim();
            else charset = null;
            try {
                Reader f = charset == null ? new FileReader(input)
                        : new FileReader(input, charset);
                try {
                    for (; ; ) {
                        // A chunk is fully checked before it is appended, so a rejected chunk
                        // never reaches output, though earlier chunks of the same attempt already
                        // have.
                        int n = f.read(buffer);
                        if (n < 0) return output;
                        for (int i = 0; i < n; i++) {
                            int c = buffer[i] & 0xFFFF;
                            switch (c) {
                                case '\n':
                                case '\r':
                                case '\t':
                                    break;
                                default: {
                                    // DEL and codes below 32 reject the charset just like a
                                    // decoding error.
                                    if ((c < 32) || (c == 127)) {
                                        throw new CharacterCodingException();
                                    }
                                }
                                break;
                            }
                        }
                        output.append(buffer, 0, n);
                    }
                } finally {
                    f.close();
                }
            } catch (CharacterCodingException x) {
                // Discards text kept from chunks that passed before the failure.
                output.delete(0, output.length());
                if (!t.hasMoreTokens()) {
                    System.err.println("warning: encoding undetected " + input);
                    // ISO8859_1 maps every byte to a char, so this pass cannot fail on decoding.
                    Reader f = new FileReader(input, "ISO8859_1");
                    try {
                        for (; ; ) {
                            int n = f.read(buffer);
                            if (n < 0) break;
                            for (int i = 0; i < n; i++) {
                                int c = buffer[i] & 0xFFFF;
                                switch (c) {
                                    case '\n':
                                    case '\r':
                                    case '\t':
                                        break;
                                    default: {
                                        // This also replaces 128 and up, e.g. byte 0xE9 becomes
                                        // '?'.
                                        if ((c < 32) || (127 <= c)) c = '?';
                                    }
                                    break;
                                }
                                output.append((char) c);
                            }
                        }
                    } finally {
                        f.close();
                    }
                    return output;
                }
            }
        }
    }
    private static char[] buffer = new char[1024];
}
