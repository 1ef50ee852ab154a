/*
 * Shows one bitmap full-screen, taken from the static GetSingleImage.bitmaps array at the index
 * passed in the intent.
 */
package com.miveria.planner1Lite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class ViewImagenCompleta extends AppCompatActivity {

    private ImageView imageView;
    private FingerActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_full_image);

        // Missing extra gives index 0; the index must lie within GetSingleImage.bitmaps.
        int position = this.getIntent().getIntExtra("BITMAP_ID",0);

        imageView = (ImageView)findViewById(R.id.imageViewFull);
        imageView.setImageBitmap(GetSingleImage.bitmaps[position]);
    }


}
