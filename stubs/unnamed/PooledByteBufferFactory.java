package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Fresco's PooledByteBufferFactory: reads a stream into one buffer, without Fresco's
 * native memory pool.
 */
public class PooledByteBufferFactory {
    /**
     * Returns a plain array, where Fresco returns a PooledByteBuffer that the caller must close.
     */
    public byte[] newByteBuffer(InputStream inputStream, int initialCapacity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(initialCapacity, 0));
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }
}
