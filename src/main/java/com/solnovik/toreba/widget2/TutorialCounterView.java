/*
 * Tutorial counter made of two image views in a RelativeLayout: an icon drawn from
 * tutorial_count_portrait and a number bitmap from TrimmedBitmapLoader laid over it. The
 * constructor picks the loader arguments and the number's offset from the screen density and the
 * icon bitmap's size, then shows the initial count and the icon. setCount can redraw the number
 * later.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TrimmedBitmapLoader;

/**
 * チュートリアルのカウント表示部品
 *
 */
public class TutorialCounterView extends RelativeLayout {

    private ImageView iconView = null;
    private ImageView countView = null;

    private TrimmedBitmapLoader counter = null;

    public TutorialCounterView(Context context, int counterNum) {
        super(context);
        Logger.logInfo("TBTutorialCounterView");
        // 画像構成 ================

        // 表示基準サイズ取得
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Screens with a density above 3 pass 80/7 (about 11.43) to the loader instead of 10.
        if (metrics.density > 3) {
            counter = new TrimmedBitmapLoader(resources, R.drawable.number, 80.0f / 7, 1.0f);
        } else {
            counter = new TrimmedBitmapLoader(resources, R.drawable.number, 10, 1.0f);
        }

        // アイコンの表示
        iconView = new ImageView(context);
        addView(iconView);

        Bitmap bitmap;
        // The getDrawable overload that takes a theme exists from Lollipop on; older versions use
        // the single-argument form. Both branches assume the drawable is a BitmapDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bitmap = ((BitmapDrawable) (getResources().getDrawable(R.drawable.tutorial_count_portrait, null))).getBitmap();
        }else{
            bitmap = ((BitmapDrawable) (getResources().getDrawable(R.drawable.tutorial_count_portrait))).getBitmap();
        }

        // The offsets are fractions of the icon bitmap's pixel size. For example, a 200 by 100
        // bitmap places the count at 129, 25, and at a density of exactly 2.0 it moves to 125, 17.
        float countX = bitmap.getWidth() * 0.645f;
        float countY = bitmap.getHeight() * 0.25f;
        // densityで判別
        if (metrics.density == 2.0) {
            countX = (bitmap.getWidth() * 0.625f);
            countY = bitmap.getHeight() * 0.17f;
        }

        // カウントの表示
        countView = new ImageView(context);
        addView(countView);

        // The count is positioned by translation alone; both children otherwise keep the layout's
        // default top-left position.
        countView.setTranslationX(countX);
        countView.setTranslationY(countY);
        Logger.logDebug("w : " + countX);
        Logger.logDebug("h : " + countY);

        // 表示 ====================

        // カウントをセット
        setCount(counterNum);
        updateIcon();
    }

    /**
     * カウント画像の表示を変更する。
     *
     * @param count 表示するカウント
     */
    public void setCount(int count) {

        Logger.logInfo("setCount");
        Bitmap bitmap = counter.getNumberBitmap(count);
        countView.setImageBitmap(bitmap);
    }

    /**
     * アイコン画像をセットする。
     *
     */
    public void updateIcon() {

        Logger.logInfo("setOrientation");
        // Always uses the portrait drawable, the same image the constructor measured to place the
        // count.
        int id = R.drawable.tutorial_count_portrait;
        iconView.setImageResource(id);
    }

}
