package com.melrolor.sdk.api.network;

import java.net.HttpURLConnection;

/**
 * Global setup applied before HttpJsonClient opens a connection. The platform's default TLS
 * checks stay in force.
 */
class ConnectionSetup {
    static void prepare() {
        HttpURLConnection.setFollowRedirects(true);
    }
}
