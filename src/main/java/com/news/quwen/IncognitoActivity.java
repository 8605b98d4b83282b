/*
 * A browser activity that reports itself as incognito, keeps the dark status bar style, and opens
 * MainActivity when a private tab is requested.
 */
package com.news.quwen;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;

/**
 * 隐私浏览
 */
public class IncognitoActivity extends BrowserActivity {

	@Override
	public boolean isDarkStatusBar() {
		return true;
	}

	@Override
	public boolean isIncognito() {
		return true;
	}

	@Override
	public void openPrivateTab() {
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
