/*
 * Hosts the settings screen: it picks a theme from the launching intent, installs a toolbar and
 * puts a SettingsFragment into the container. The system back key, the toolbar home item and the
 * on-screen back button all go through popOrFinish. popOrFinish pops one back-stack entry and
 * closes the activity only when there is nothing left to pop.
 */
package com.news.quwen.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.DebouncedViewClickListener;
import app.prefs.SettingsFragment;
import app.util.Logger;

import com.news.quwen.BaseActivity;
import com.news.quwen.R;

public class SettingsActivity extends BaseActivity {
    private DebouncedViewClickListener backButtonClickListener = new DebouncedViewClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            popOrFinish();
        }
    };

    /**
     * Only logs resumed fragments. It is attached in onResume and detached in onPause, so it
     * reports only while this activity is in the foreground.
     */
    public FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
            super.onFragmentResumed(fm, fragment);
            Logger.info("fragment resumed: " + fragment.getClass());
        }
    };

    private void popOrFinish() {
        try {
            // popBackStackImmediate returns false when the back stack is empty, which is the one
            // case that finishes the activity.
            if (getSupportFragmentManager().popBackStackImmediate())
                return;
            finish();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            popOrFinish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        popOrFinish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // An intent without the "theme" extra yields 0, which falls back to the light theme.
        // setTheme runs before super.onCreate so the theme is in place before any view is built.
        int themeId = getIntent().getIntExtra("theme", 0);
        Logger.info("theme id: " + themeId);
        if (0 == themeId) {
            Logger.error("no theme id");
            themeId = R.style.Theme_LightTheme;
        }
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setFullscreenInit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment(R.id.settings_container))
                .commit();
        findViewById(R.id.settings_btn_back).setOnClickListener(backButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false registers only for this manager's own fragments, not their child
        // fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
    }

    @Override
    public void onPause() {
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        super.onPause();
    }

    @Override
    public boolean isDarkStatusBar() {
        try {
            // A missing extra reads as 0, which does not equal the dark theme id, so the status
            // bar is then not dark.
            return getIntent().getIntExtra("theme", 0) == R.style.Theme_DarkTheme;
        } catch (Throwable tr) {
            return false;
        }
    }
}
