/*
 * Decides where the app starts. Without the stored agreement flag it hands off to the protocol
 * screen; otherwise it registers itself as AdLoader's callback, requests the config and waits.
 * Both callbacks, success and failure, end in openBrowser, so a config that fails to arrive or
 * parse never blocks the start. The switches only change when AppConfig.load succeeds.
 */
package com.news.quwen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ads.config.AdCallback;
import app.ads.config.AdLoader;
import app.prefs.PrefStore;
import app.util.AppConfig;
import app.util.Logger;

import java.io.IOException;

import okhttp3.Response;

/**
 * 启动页: a user who has not agreed yet goes to ProtocolActivity, one who has to MainActivity once
 * the feature switches of the config are kept for AppConfig (or could not be fetched).
 */
public class SplashActivity extends Activity implements AdCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read with false as the default, so a fresh install always sees the protocol
        // screen first.
        if (PrefStore.getDefault(this).getBoolean("agreement", false)) {
            AdLoader.setCallback(this);
            AdLoader.fetchConfigJson();
        } else {
            startActivity(new Intent(this, ProtocolActivity.class));
            finish();
        }
    }

    /** Goes on to the browser once, on the main thread; answers after that change nothing. */
    private void openBrowser() {
        // runOnUiThread moves the start onto the main thread from whatever thread the callback ran
        // on. isFinishing is true after the first finish, so later answers do nothing.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    public void handleResponse(Response response, String host) {
        try {
            // Ad answers can arrive here too: ReadingHomeFragment fetches its ad before it sets
            // its own callback.
            if ("BDD_JSON".equals(host)) {
                // Reading or parsing the body can throw. The catch logs it, and the browser still
                // opens with the switches as they were.
                AppConfig.load(response.body().string());
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        openBrowser();
    }

    @Override
    public void handleFailure(IOException e) {
        Logger.error(e);
        openBrowser();
    }
}
