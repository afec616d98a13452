package unnamed;

import okhttp3.OkHttpClient;

/**
 * Stand-in for React Native's OkHttpClientProvider: the network module asks it for its client,
 * made by the factory the app set.
 */
public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory clientFactory) {
        factory = clientFactory;
    }

    public static OkHttpClient createClient() {
        // Without a factory, this gives a default client, while React Native's builds one with no
        // timeouts and its cookie jar.
        return factory != null ? factory.createNewNetworkModuleClient() : new OkHttpClient();
    }
}
