/*
 * Wraps a jcodec H.264 decoder that keeps state across calls, so access units must reach one
 * instance in stream order. A single YUV 4:2:0 buffer, with both sides rounded up to multiples of
 * 16, is allocated once and reused by every decode, which then converts the planes to packed ARGB
 * in the caller's array.
 */
package com.solnovik.toreba.widget.h264;

import java.nio.ByteBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * H.264（Annex-B）のアクセスユニットをARGBにデコードする（jcodecによるソフトウェアデコード）
 */
public class H264Decoder {

	private final int width;
	private final int height;
	private final org.jcodec.codecs.h264.H264Decoder decoder = new org.jcodec.codecs.h264.H264Decoder();
	/** YUV格納バッファ（マクロブロック単位に切り上げたサイズ） */
	private final byte[][] yuv;

	/**
	 * コンストラクタ
	 * 
	 * @param width
	 *            映像横幅
	 * @param height
	 *            映像縦幅
	 */
	public H264Decoder(int width, int height) {
		this.width = width;
		this.height = height;
		yuv = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
	}

	/**
	 * 1アクセスユニットをデコードし、width x height のARGB（不透明）を書き込む
	 * 
	 * @return true:画像を書き込んだ false:画像なし
	 */
	public boolean decode(byte[] data, int off, int len, int[] argb) {
		Picture pic = decoder.decodeFrame(ByteBuffer.wrap(data, off, len), yuv);
		if (pic == null) {
			return false;
		}
		// jcodec stores samples as value - 128, so Y + 128 is the luma and U, V are already centred.
		byte[] y = pic.getPlaneData(0);
		byte[] u = pic.getPlaneData(1);
		byte[] v = pic.getPlaneData(2);
		int ys = pic.getPlaneWidth(0);
		int cs = pic.getPlaneWidth(1);
		int w = Math.min(width, pic.getCroppedWidth());
		int h = Math.min(height, pic.getCroppedHeight());
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int l = y[j * ys + i] + 128;
				// Each chroma sample covers a 2x2 block of luma pixels, so pixel (5,3) reads
				// chroma at row 1, column 2.
				int c = (j >> 1) * cs + (i >> 1);
				int cb = u[c];
				int cr = v[c];
				int r = l + ((91881 * cr) >> 16);
				int g = l - ((22554 * cb + 46802 * cr) >> 16);
				int b = l + ((116130 * cb) >> 16);
				// argb uses a row stride of width and must hold width*height values; pixels beyond
				// the cropped size are left as they were.
				argb[j * width + i] = 0xFF000000 | (clip(r) << 16) | (clip(g) << 8) | clip(b);
			}
		}
		return true;
	}

	private static int clip(int x) {
		return x < 0 ? 0 : (x > 255 ? 255 : x);
	}
}
