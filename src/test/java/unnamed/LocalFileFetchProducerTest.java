/*
 * Checks that LocalFileFetchProducer, running on a single-thread executor with a
 * PooledByteBufferFactory, returns a local file's bytes unchanged and reports its producer name.
 * It also checks that a missing file ends in FileNotFoundException, and that a ValueTriple prints
 * its three parts in parentheses, with null written out.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.Test;

public class LocalFileFetchProducerTest {
    private final LocalFileFetchProducer producer =
            new LocalFileFetchProducer(Executors.newSingleThreadExecutor(), new PooledByteBufferFactory());

    @Test
    public void fetchesExactlyTheFilesBytes() throws Exception {
        File file = File.createTempFile("image", ".png");
        byte[] bytes = new byte[20000];
        // The fixed seed gives the same 20000 bytes on every run, so a failure can be reproduced.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, producer.fetchEncodedImage(new ImageRequest(file)).getBytes());
        assertEquals("LocalFileFetchProducer", producer.getProducerName());
    }

    @Test
    public void missingFileThrows() {
        assertThrows(FileNotFoundException.class,
                () -> producer.fetchEncodedImage(new ImageRequest(new File("/nonexistent/image.png"))));
    }

    @Test
    public void valueTripleRendersItsParts() {
        assertEquals("(a, null, 3)", new ValueTriple("a", null, 3).toString());
    }
}
