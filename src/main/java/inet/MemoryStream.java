package inet;

import java.io.ByteArrayOutputStream;

/**
 * Growable in-memory byte output; a byte written is widened to write(int).
 */
public class MemoryStream extends ByteArrayOutputStream {
}
