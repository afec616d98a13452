package unnamed;

import okhttp3.OkHttpClient;

/**
 * Stand-in for React Native's OkHttpClientFactory: makes the network module's client.
 */
public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
