/*
 * The non-incognito browser screen, with a light status bar; opening a private tab starts
 * IncognitoActivity instead of adding a tab here.
 */
package com.news.quwen;

import android.content.Intent;

/**
 * 普通浏览
 */
public class MainActivity extends BrowserActivity {

	@Override
	public boolean isDarkStatusBar() {
		return false;
	}

	@Override
	public boolean isIncognito() {
		return false;
	}

	@Override
	public void openPrivateTab() {
		startActivity(new Intent(this, IncognitoActivity.class));
	}
}
