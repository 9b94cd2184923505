/*
 * Wraps a file output stream in a buffer and an encoder; without a name the platform default
 * charset is used.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

// Buffered file writer.
class FileWriter extends OutputStreamWriter
{   FileWriter(File output) throws IOException {
        super(new BufferedOutputStream(new FileOutputStream(output)));
    }
    FileWriter(File output, String charsetName) throws IOException {
        // An unsupported name makes this constructor throw UnsupportedEncodingException.
        super(new BufferedOutputStream(new FileOutputStream(output)),
              charsetName);
    }
}
