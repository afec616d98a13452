package com.facebook.imagepipeline.request;

import java.io.File;

/**
 * Stand-in for Fresco's ImageRequest: a request for the image in a local file.
 */
public class ImageRequest {
    private final File sourceFile;

    /**
     * Fresco's ImageRequest has no public constructor; it offers ImageRequest.fromFile instead.
     */
    public ImageRequest(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public File getSourceFile() {
        return sourceFile;
    }
}
