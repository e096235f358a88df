/*
 * Shows a live video stream from a TCP socket on a SurfaceView. open creates the socket, and
 * setSource wraps its streams and restarts the render thread. While a surface exists, that thread
 * takes in the messages already buffered, decodes H.264 frames into the int pixel buffer
 * bitmapData, and draws the buffer scaled to the surface. setWidth switches between two fixed-size
 * decoders and makes decoding wait for the next SPS frame. connectChannel writes channel commands
 * back over the same socket.
 */
package com.solnovik.toreba.widget.h264;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solnovik.toreba.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class TBH264View extends SurfaceView implements
		SurfaceHolder.Callback, Serializable {

	/** ズームコマンド */
	public static final int TYPE_ZOOM = 2;
	/** 移動コマンド */
	public static final int TYPE_MOVE = 3;
	/** CH切り替えコマンド */
	public static final int TYPE_CONNECT = 4;
	public static final int TYPE_ENABLE_AUDIO = 5;
	public static final int TYPE_HALF_FPS = 6;
	public static final int TYPE_FULL_FPS = 7;
	public static final int TYPE_DISABLE_VIDEO = 8;

	public final static int POSITION_UPPER_RIGHT = 3;
	public final static int POSITION_LOWER_RIGHT = 6;
	public final static int POSITION_UPPER_LEFT = 9;
	public final static int POSITION_LOWER_LEFT = 12;
	public final static int SIZE_STANDARD = 1;
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;

	private Socket socket;
	private RenderThread thread;
	private H264Decoder dec640;
	private H264Decoder dec400;
	/**
	 * Points at dec640 or dec400. setWidth swaps it while the render thread decodes through it.
	 */
	private volatile H264Decoder dec;
	/**
	 * Sized for the larger 640x480 decoder. At width 400 only the first 400*300 entries are drawn,
	 * with a row stride of img_width.
	 */
	private int[] bitmapData;
	/**
	 * Frames longer than 102400 bytes are rejected in decodeFrame with an IOException, which ends
	 * playback.
	 */
	private byte[] h264Data;
	private DataInputStream dis;
	private DataOutputStream dos;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed. While it is false the render thread
	 * only sleeps in 50 ms steps.
	 */
	private volatile boolean surfaceDone = false;
	private volatile boolean isWaitSPS = false;
	private int img_width = 400;
	private int img_height = 300;
	/**
	 * Both stay 0 until setSurfaceSize is called, and the render thread draws nothing while the
	 * width is 0.
	 */
	private int sur_width = 0;
	private int sur_height = 0;

	/** コンストラクタ */
	public TBH264View(Context context) {
		super(context);
		init();
	}

	/** 初期化 */
	private void init() {
		Logger.logInfo("init");

		getHolder().addCallback(this);
		// ストリーミングデータ格納バッファ
		h264Data = new byte[102400];
		// Bitmapデータ格納バッファ
		bitmapData = new int[640 * 480];
		// デコーダ（640x480）
		dec640 = new H264Decoder(640, 480);
		// デコーダ（400x300）
		dec400 = new H264Decoder(400, 300);
		// 初期デコーダ
		dec = dec400;
	}

	/**
	 * ストリーミングサーバに接続する
	 * 
	 * @param host
	 *            host名
	 * @param port
	 *            ポート番号
	 * @return true:接続成功 false:接続失敗
	 */
	public boolean open(String host, int port) {
		boolean result = false;

		// A second open without close returns false and keeps the existing connection.
		if (socket != null) {
			Logger.logError("connected");
		} else {
			Logger.logInfo("open");

			// 接続
			try {
				socket = new Socket(host, port);
				setSource(socket);
				result = true;

			} catch (UnknownHostException e) {
				e.printStackTrace();
				Logger.logError(e.toString());

			} catch (IOException e) {
				e.printStackTrace();
				Logger.logError(e.toString());
			}
		}
		return result;
	}

	/** ストリーミングサーバとの接続を切断する */
	public boolean close() {
		boolean result = false;
		Logger.logInfo("close");

		if (socket == null) {
			Logger.logError("closed");

		} else {
			try {
				socket.close();
				// The render thread is not stopped here; it ends when its next read of the closed
				// socket throws an IOException.
				socket = null;

				result = true;

			} catch (IOException e) {
				e.printStackTrace();
				Logger.logError(e.toString());

			}
		}
		return result;
	}

	/** ストリーム用オブジェクトを設定する */
	private void setSource(Socket socket) throws IOException {
		Logger.logInfo("setSource");

		// Joins any running thread first, so the old thread no longer reads dis when dis is
		// replaced.
		stopPlayback();
		dis = new DataInputStream(new BufferedInputStream(
				socket.getInputStream(), 65536));
		dos = new DataOutputStream(socket.getOutputStream());
		startPlayback();
	}

	/**
	 * 映像横幅を設定する
	 * 
	 * @param width
	 *            横幅（640 or 400）
	 */
	public synchronized void setWidth(int width) {
		Logger.logInfo("setWidth");
		// 横幅変更なら
		if (width != img_width) {
			// グレーで埋める
			Arrays.fill(bitmapData, 0xFF444444);

			// Any width other than 640 or 400 keeps the current size and decoder but still fills
			// the buffer grey and waits for an SPS.
			if (width == 640) {
				img_width = 640;
				img_height = 480;
				dec = dec640;
			} else if (width == 400) {
				img_width = 400;
				img_height = 300;
				dec = dec400;
			}
			isWaitSPS = true;
		}
	}

	/**
	 * Not synchronized; the render thread copies these values in updateSize.
	 */
	public void setSurfaceSize(int width, int height) {
		sur_width = width;
		sur_height = height;
	}

	/**
	 * CH切り替えコマンドを送信する
	 * 
	 * @param channel
	 *            CH番号
	 */
	public void connectChannel(final int channel) {
		// The write runs off the calling thread. A NullPointerException is caught for the case
		// where dos is still unset before open.
		new AsyncTask<String, String, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					Logger.logDebug("channel : " + channel);
					// On the wire this is one byte 4 followed by the channel as a 4-byte
					// big-endian int.
					dos.writeByte(TYPE_CONNECT);
					dos.writeInt(channel);
					dos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
					Logger.logError(e.toString());
				}
				return null;
			}
		}.execute();
	}

	/** PlayBack開始する */
	public void startPlayback() {
		Logger.logInfo("startPlayback");

		if (thread == null) {
			thread = new RenderThread(getHolder());
			thread.start();
		}
	}

	/** PlayBackを停止する */
	public void stopPlayback() {
		Logger.logInfo("stopPlayback");

		if (thread != null) {
			// Blocks the caller until run has returned.
			thread.stopRendering();
			thread = null;
		}
	}

	/** サイズ変更時 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.logInfo("surfaceChanged");
		if (thread != null) {
			thread.updateSize();
		}
	}

	/** サーフェス破棄時 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logInfo("surfaceDestroyed");
		surfaceDone = false;
		stopPlayback();
	}

	/** サーフェス生成時 */
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logInfo("surfaceCreated");
		if (thread != null) {
			thread.updateSize();
		}
		surfaceDone = true;
	}

	/** 送信された映像データを読み込む */
	private void readCommands() throws IOException {
		// Only starts a message when bytes are already buffered, but once a type byte is read the
		// payload reads block until it fully arrives. Unknown types consume just their one byte.
		while (dis.available() > 0) {
			int type = dis.readByte();
			switch (type) {
			case 0: {
				decodeFrame();
			}
				break;
			case 1: {
				skipPayload();
			}
				break;
			default:
			}
		}
	}

	/** データの解凍（UI描画用に同期） */
	private synchronized boolean decodeFrame() throws IOException {
		// Synchronized with setWidth, so dec and the image size cannot change during a decode.
		int len = dis.readInt();
		if (len < 0 || len > h264Data.length) {
			throw new IOException("invalid frame length: " + len);
		}
		dis.readFully(h264Data, 0, len);
		boolean decode = true;
		if (isWaitSPS) {
			// The len > 4 check guards index 4, read as the NAL header after a 4-byte start code;
			// type 7 is an SPS. For example, after switching from 400 to 640, frames are read and
			// dropped until the first SPS frame, and decoding resumes with it.
			if (len > 4 && (h264Data[4] & 0x1F) == 0x07) {
				dec.decode(h264Data, 0, len, bitmapData);
				isWaitSPS = false;
			} else {
				decode = false;
			}
		} else {
			dec.decode(h264Data, 0, len, bitmapData);
		}
		return decode;
	}

	/** 長さ付きの不要データを読み飛ばす */
	private void skipPayload() throws IOException {
		// The length is one unsigned byte, so 0 to 255 payload bytes follow and are discarded.
		int size = dis.readUnsignedByte();
		dis.readFully(new byte[size]);
	}

	/** PlayBack用スレッド */
	public class RenderThread extends Thread {

		private final SurfaceHolder holder;
		private int viewWidth;
		private int viewHeight;
		/**
		 * Volatile so the false written by stopRendering on another thread is seen by run.
		 */
		private volatile boolean running = true;

		public RenderThread(SurfaceHolder surfaceHolder) {
			this.holder = surfaceHolder;
		}

		/** スレッド停止 */
		public void stopRendering() {
			running = false;

			boolean retry = true;
			// Retries the join on interrupt, so stopRendering never returns before the thread has
			// exited.
			while (retry) {
				try {
					this.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/** サイズ更新 */
		public void updateSize() {
			// Locks the same holder as the draw block, so the size cannot change between scaling
			// and drawing.
			synchronized (holder) {
				this.viewWidth = sur_width;
				this.viewHeight = sur_height;
			}
		}

		/** 処理 */
		public void run() {
			while (running) {
				if (surfaceDone) {
					Canvas canvas = null;
					try {
						// ストリーミングデータ読み込み
						Paint paint = new Paint();
						// A draw happens on every pass whether or not a new frame arrived.
						readCommands();
						updateSize();
						if (viewWidth == 0) {
							continue;
						}
						canvas = holder.lockCanvas();
						if (canvas != null) {
							synchronized (holder) {
								// For example, a 1080x810 surface showing a 400x300 image is
								// scaled by 2.7 on both axes.
								canvas.scale((float) viewWidth / img_width,
										(float) viewHeight / img_height);
								canvas.drawBitmap(bitmapData, 0, img_width, 0, 0,
										img_width, img_height, true, paint);
							}
						} else {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						// 読み込み失敗で再生終了
						break;
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError(e.toString());
						running = false;
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			running = false;
		}
	}
}
