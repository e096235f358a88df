/*
 * Decodes the digit sprite once and builds each number image by copying one cell per digit into a
 * new bitmap. The constructor fixes the cell size from the image size and the two divisors, and
 * getNumberBitmap reads only the top row of cells.
 */
package com.solnovik.toreba.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 数字画像の切り出し。画像を横 divideX、縦 divideY に分けた左上の行に 0 から 9 が並んでいるものとし、
 * 数の各桁をその枠から切り出して横に並べる。
 */
public class TrimmedBitmapLoader {

	private final Bitmap source;
	private final int digitWidth;
	private final int digitHeight;

	public TrimmedBitmapLoader(Resources resources, int drawableId, float divideX, float divideY) {
		source = BitmapFactory.decodeResource(resources, drawableId);
		// Cell sizes are truncated to whole pixels, so a 1000-pixel-wide image with divideX 10.0
		// gives cells 100 pixels wide.
		digitWidth = (int) (source.getWidth() / divideX);
		digitHeight = (int) (source.getHeight() / divideY);
	}

	/**
	 * For example 12 gives the "1" and "2" cells side by side, twice a cell wide.
	 */
	public Bitmap getNumberBitmap(int number) {
		String digits = String.valueOf(number);
		Bitmap bitmap = Bitmap.createBitmap(digitWidth * digits.length(), digitHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < digits.length(); i++) {
			int digit = digits.charAt(i) - '0';
			// Digit 3 reads x from 3*digitWidth to 4*digitWidth in the top row, and i places that
			// cell in the i-th slot of the output.
			Rect src = new Rect(digit * digitWidth, 0, (digit + 1) * digitWidth, digitHeight);
			Rect dst = new Rect(i * digitWidth, 0, (i + 1) * digitWidth, digitHeight);
			canvas.drawBitmap(source, src, dst, null);
		}
		return bitmap;
	}
}
