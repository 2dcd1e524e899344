package it.htg.holosdrivers.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.htg.holosdrivers.utils.DLog;

/**
 * Mostra a schermo intero la foto il cui percorso assoluto arriva nell'extra "Uri". The view is
 * built in code, so the screen needs no layout; back closes it.
 */
public class ViewFotoActivity extends Activity {
    private final static String TAG = ViewFotoActivity.class.getSimpleName();

    /**
     * Extra con il percorso assoluto del file jpg da mostrare.
     */
    public static final String URI = "Uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);

        String path = getIntent().getStringExtra(URI);
        DLog.v(TAG, "onCreate foto " + path);

        // Camera pictures are much larger than the screen, so the file is decoded scaled down to
        // the display size instead of at full resolution.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bitmap = path != null ? decodeSampledBitmap(path, metrics.widthPixels, metrics.heightPixels) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // File mancante o non leggibile: non c'è niente da mostrare
            DLog.e(TAG, "onCreate impossibile leggere la foto " + path);
            finish();
        }
    }

    /**
     * Decodes the file with the largest power-of-two reduction that still keeps both sides at
     * least as big as the requested ones. Returns null when the file is not an image.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int inSampleSize = 1;
        while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
                && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
