package net.synoto.android.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.aircoach.mobile.R;

/**
 * The ticket's photo id full screen (from FlashPassFragment); a tap or back closes it.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        Intent intent = getIntent();
        Bitmap bitmap = intent.getParcelableExtra("bitmap");

        ImageView imageView = findViewById(R.id.photo_id_image);
        imageView.setImageBitmap(bitmap);
        imageView.getLayoutParams().width = (int) intent.getFloatExtra("activity-width-px", 0);
        imageView.setContentDescription(intent.getStringExtra("StyleAccessibilityLabel"));

        findViewById(R.id.photo_id_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
