package com.normelor.receive;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.taldenia.normelor.R;

/**
 * Shows one saved picture, whose file path comes in the extra "path".
 */
public class PreviewPhotoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photo);
        ImageView iv_preview_photo = findViewById(R.id.iv_preview_photo);
        // A file that cannot be decoded gives null, and the view then shows no picture.
        iv_preview_photo.setImageBitmap(BitmapUtil.getBitmapFromSDCard(getIntent().getStringExtra("path")));
    }
}
