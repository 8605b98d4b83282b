/*
 * Callback for an ad or config fetch: either a tagged response or a failure.
 */
package app.ads.config;

import java.io.IOException;

import okhttp3.Response;

public interface AdCallback {
    void handleResponse(Response response, String host);
    void handleFailure(IOException e);
}
