/*
 * Shows the user-protocol consent screen. Two clickable ranges in the text open
 * ProtocolTextActivity with type 1 or 2. Accept stores the "agreement" flag, starts SplashActivity
 * and closes the screen. Refuse only closes it. onCreate inflates the layout, then initViews wires
 * the buttons and builds the spans.
 */
package com.news.quwen;

import androidx.annotation.Nullable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.prefs.PrefStore;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {

    public TextView protocolText;
    public Button acceptButton, refuseButton;

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URL, and this method
     * does not catch it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private void setProtocolSpans(String text,TextView tv){
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers exactly 11 characters starting at the first 《. For example, 《 at index 5
        // gives the range 5 to 16. The text must contain 《, or start becomes -1 and setSpan
        // throws.
        int start = text.indexOf("《");
        int end = start+11;
        builder.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProtocolActivity.this, ProtocolTextActivity.class).putExtra("type", 1));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red1));
                ds.setUnderlineText(true);
            }
        },start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The search includes the preceding 和, so the span starts one character later and covers
        // 15 characters. For example, 和《 at 20 gives the range 21 to 36.
        int start1 = text.indexOf("和《");
        int end2 = start1+16;
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProtocolActivity.this, ProtocolTextActivity.class).putExtra("type", 2));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red1));
                ds.setUnderlineText(true);
            }
        }, start1+1,end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight stops a tapped link from flashing a background colour.
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setText(builder);
        // ClickableSpan.onClick is only dispatched when the TextView uses LinkMovementMethod.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Compares only the language code of the primary configuration locale and ignores the region,
     * so Chinese variants such as zh-TW also return true.
     */
    public static boolean isChinese(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    @Override
    public boolean isDarkStatusBar() {
        return false;
    }

    public void initViews() {
        protocolText = findViewById(R.id.tv_protocol);
        acceptButton = findViewById(R.id.bt_accept);
        acceptButton.setOnClickListener(this);
        refuseButton = findViewById(R.id.bt_refuse);
        refuseButton.setOnClickListener(this);
        String content;
        content = getString(R.string.user_protocol_text);
        setProtocolSpans(content,protocolText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_accept:
                // The flag is written before SplashActivity starts, so the next screen can read
                // the acceptance.
                PrefStore.getDefault(this).edit().putBoolean("agreement",true).apply();
                startActivity(new Intent(this,SplashActivity.class));
                // accepting also closes this screen
            case R.id.bt_refuse:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableFullscreenLayout();
        setContentView(R.layout.activity_protocol);
        initViews();
    }
}
