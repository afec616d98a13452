package unnamed;

import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for Fresco's LocalFetchProducer: the base of producers that read an image's bytes from
 * a local source.
 */
public abstract class BaseFetchProducer {
    protected final Executor executor;
    private final PooledByteBufferFactory pooledByteBufferFactory;

    protected BaseFetchProducer(Executor executor, PooledByteBufferFactory pooledByteBufferFactory) {
        this.executor = executor;
        this.pooledByteBufferFactory = pooledByteBufferFactory;
    }

    public abstract EncodedImage fetchEncodedImage(ImageRequest imageRequest) throws IOException;

    public abstract String getProducerName();

    /** Reads the whole stream, closing it, into an EncodedImage. */
    protected EncodedImage decodeStream(InputStream inputStream, int length) throws IOException {
        try (InputStream in = inputStream) {
            return new EncodedImage(pooledByteBufferFactory.newByteBuffer(in, length));
        }
    }
}
