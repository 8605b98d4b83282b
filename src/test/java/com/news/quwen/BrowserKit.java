package com.news.quwen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import stub.StubServers;

/**
 * Starts the browser the way a user does on a new device: the launcher, the consent screen's
 * Accept, then MainActivity, with the stand-in servers running and the permissions the browser
 * asks for at its first start allowed.
 */
public final class BrowserKit {

    private BrowserKit() {
    }

    public static MainActivity startBrowser() {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        Activity consent = AppStartTest.follow(AppStartTest.launch());
        consent.findViewById(R.id.bt_accept).performClick();
        return (MainActivity) AppStartTest.follow(AppStartTest.follow(consent));
    }
}
