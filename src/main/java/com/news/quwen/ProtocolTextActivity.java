/*
 * Shows one bundled text asset in full, chosen by the intent extra "type". The value 1 selects
 * agreement.txt; any other value, including the missing-extra default of 0, selects
 * privacy_terms.txt.
 */
package com.news.quwen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProtocolTextActivity extends AppCompatActivity {

    /**
     * Reads the whole asset as UTF-8 line by line and appends a newline after each line, so CRLF
     * endings become LF and non-empty output always ends with a newline. An IOException, such as a
     * missing asset, is printed and yields an empty string.
     */
    public static String readAsset(Context context, String filename) {
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(filename);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            StringBuilder content = new StringBuilder();
            while ((line = br.readLine()) != null) {
                content.append(line+"\n");
            }
            br.close();
            isr.close();
            is.close();
            return content.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public int type;
    public String content;
    public TextView contentView;

    private void initContent(){
        type = getIntent().getIntExtra("type",0);
        contentView = findViewById(R.id.text_protocol);
        // Type 2 and an absent extra both land here.
        String file = (type == 1) ? "agreement.txt" : "privacy_terms.txt";
        content = readAsset(this, file);
        contentView.setText(content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_text);
        initContent();
    }
}
