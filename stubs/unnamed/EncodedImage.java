package unnamed;

/**
 * Stand-in for Fresco's EncodedImage: the still encoded bytes of an image.
 */
public class EncodedImage {
    private final byte[] bytes;

    public EncodedImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
