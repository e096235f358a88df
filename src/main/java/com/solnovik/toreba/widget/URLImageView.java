/*
 * Extends ImageView to load its picture from a file path or a URL, showing a shared loading bitmap
 * until the real one is ready. URL loads check a process-wide LRU cache first; on a miss a new
 * thread downloads the bytes, decodes them, caches the result and posts it back through the view's
 * Handler. currentURL records the latest request so a slower download for an earlier request does
 * not replace a newer image. File loads decode on the calling thread and skip the cache.
 */
package com.solnovik.toreba.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ImageView の画像を URL にて指定可能にする拡張
 */
public class URLImageView extends ImageView {

	/** メモリキャッシュ: an eighth of the heap, the least recently used images going first */
	private static final LruCache<URL, Bitmap> bitmapCache = new LruCache<URL, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(URL url, Bitmap bitmap) {
			// Cache size is counted in bytes of pixel data, matching the heap-based limit.
			return bitmap.getByteCount();
		}
	};
	/** デフォルトのビットマップ */
	private static Bitmap placeholderBitmap;
	/** ハンドラ */
	private final Handler handler = new Handler();
	/** The URL last asked for; a download of another one no longer shows. */
	private URL currentURL;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public URLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The placeholder is decoded once and shared by every instance through the static field.
		if (placeholderBitmap == null) {
			placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
		}
		setImageBitmap(placeholderBitmap);
	}

	/**
	 * ファイルパスで画像をセット
	 * @param uri ファイルパス
	 */
	public void setURI(String uri) {
		Logger.logDebug("url : " + uri);

		File file = new File(uri);
		FileInputStream fis = null;
		try {
			// A missing file is logged and leaves fis null, and the close below is then skipped.
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Logger.logError("no such file");
			e.printStackTrace();
			fis = null;
		}

		final Bitmap bitmap = BitmapFactory.decodeStream(fis);
		try {
			if (fis != null) fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			Logger.logDebug("url : " + uri);
			// Setting the bitmap is posted to the handler so it runs on the thread that built the
			// view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(bitmap);
				}
			});
		} else {
			// 読み込めなければ読み込み中画像をセット
			Logger.logError("no such file");
			handler.post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(placeholderBitmap);
				}
			});
		}
	}

	/**
	 * URL の文字列でイメージをセット
	 * @param url イメージの URL
	 */
	public void setURL(String url) {
		try {
			Logger.logInfo("setURL");
			// A malformed string is only logged; the current image stays as it was.
			setURL(new URL(url));
		} catch (MalformedURLException e) {
			Logger.logError(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * URL オブジェクトでイメージをセット
	 * @param url イメージの URL
	 */
	private void setURL(final URL url) {

		Logger.logDebug("url : " + url.toString());
		// Recorded before any load so a download finishing later can tell whether it is still
		// wanted.
		currentURL = url;

		// キャッシュを確認、なければ urlからの読み込み開始
		final Bitmap bitmap = bitmapCache.get(url);
		if (bitmap != null) {
			Logger.logDebug("url : " + url.toString());
			handler.post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(bitmap);
				}
			});
		} else {
			// キャッシュになければ読み込み中画像をセット
			Logger.logError("no such file");
			handler.post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(placeholderBitmap);
				}
			});

			// バックグラウンドでダウンロード開始
			new Thread("LoadImageThread " + url) {
				@Override
				public void run() {
					loadImage(url);
				}
			}.start();
		}
	}

	/**
	 * 画像の読み込み処理
	 * @param url 読み込む画像の URL
	 */
	private void loadImage(final URL url) {

		try {
			int tryCount = 0;
			while (true) {

				InputStream inputStream = url.openStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				// The whole response is read into memory 1024 bytes at a time before decoding.
				byte[] work = new byte[1024];
				int size = 0;
				try {
					while ((size = inputStream.read(work)) != -1) {
						byteArrayOutputStream.write(work, 0, size);
					}
				} finally {
					inputStream.close();
				}

				final byte[] byteArray = byteArrayOutputStream.toByteArray();

				final Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

				// A failed decode repeats the whole download: tryCount goes 0, 1, 2, 3, giving
				// four downloads in all; after that the null result is still posted, clearing the
				// image if the request is current.
				if (bitmap == null && tryCount++ < 3) {
					continue;
				}

				if (bitmap != null) bitmapCache.put(url, bitmap);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Compares references, so only the exact URL object from the latest setURL
						// call is shown; a newer request, even for the same address, wins.
						if (url == currentURL) setImageBitmap(bitmap);
					}
				});

				break;
			}
		} catch (IOException e) {
			Logger.logError("no such file : " + e);
			return;
		}

	}

}
