/*
 * Parses one update manifest into a version, an optional experiment label and an absolute bundle
 * URL, then downloads that URL into a folder named after the version. The constructor throws
 * JSONException when the version is missing or the URL cannot be resolved, so every RemoteBundle
 * has a usable URL. download returns an Info that holds the version folder, not the file; the
 * bundle itself is always BUNDLE_FILE inside that folder.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bundle that the update manifest names: its version, experiment and where to download it.
 */
public class RemoteBundle {
    public static final String BUNDLE_FILE = "main.jsbundle";

    private final int version;
    private final String experiment;
    private final HttpUrl bundleUrl;

    /** The manifest's bundle URL may be relative to the manifest. */
    public RemoteBundle(JSONObject manifest, HttpUrl manifestUrl) throws JSONException {
        version = manifest.getInt("version");
        // isNull is true both for a missing key and for a JSON null, so either case leaves
        // experiment null.
        experiment = manifest.isNull("experiment") ? null : manifest.getString("experiment");
        bundleUrl = manifestUrl.resolve(manifest.getString("bundleUrl"));
        if (bundleUrl == null) {
            throw new JSONException("Bad bundle URL: " + manifest.getString("bundleUrl"));
        }
    }

    /** Downloads the bundle to {@code <bundlesDir>/<version>/main.jsbundle}. */
    public Info download(OkHttpClient client, File bundlesDir) throws IOException {
        File folder = new File(bundlesDir, String.valueOf(version));
        // An existing folder for the same version is reused, so downloading that version again
        // overwrites its file.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        try (Response response = client.newCall(new Request.Builder().url(bundleUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Bundle download failed with " + response.code() + ": " + bundleUrl);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(folder, BUNDLE_FILE)))) {
                sink.writeAll(response.body().source());
            }
        }
        return new Info(version, experiment, folder.getPath());
    }

    /** A downloaded bundle: its folder holds main.jsbundle. */
    public static class Info {
        private final int version;
        private final String experiment;
        private final String path;

        public Info(int version, String experiment, String path) {
            this.version = version;
            this.experiment = experiment;
            this.path = path;
        }

        public int getVersion() {
            return version;
        }

        public String getExperiment() {
            return experiment;
        }

        public String getPath() {
            return path;
        }
    }
}
