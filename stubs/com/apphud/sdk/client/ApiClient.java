// Stand-in for the Apphud SDK API client (com.apphud.sdk.client.ApiClient). It keeps the host it
// is given; the stand-in SDK sends no request to it or anywhere else.
package com.apphud.sdk.client;

public final class ApiClient {

    public static final ApiClient INSTANCE = new ApiClient();

    private volatile String host;

    private ApiClient() {
    }

    public void setHost(String host) {
        this.host = host;
    }
}
