package com.callavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Stands for a missing profile picture: a tile in the colour GlobalData.pickColor gives the key,
 * with the first letter of the name on it.
 */
public class LetterTileProvider {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();

    public LetterTileProvider(Context context) {
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Bitmap getLetterTile(String displayName, String key, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(GlobalData.getInstance().pickColor(key));
        if (displayName != null && displayName.length() > 0) {
            String letter = displayName.substring(0, 1).toUpperCase();
            mPaint.setTextSize(height * 0.6f);
            mPaint.getTextBounds(letter, 0, 1, mBounds);
            canvas.drawText(letter, width / 2f, height / 2f + mBounds.height() / 2f, mPaint);
        }
        return bitmap;
    }
}
