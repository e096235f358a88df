// Stand-in for the game's camera/video server: streams H.264 pictures drawn here to TBH264View.
package stubs.video;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Per connection: waits for the app's channel command (0x04, int32 channel), then sends about
 * 10 records a second, each 0x00, int32 length, one Annex-B access unit. A new channel command
 * restarts the stream at that channel's size with SPS, PPS and an IDR frame. The app sends
 * mode*4 + camera + base with mode 0 for 640x480 and 1 for 400x300; base is 0 on the play screen
 * and the machine's stmOffset on the spectate screen, taken here as a multiple of 8 (one block of
 * 8 channels a machine). So channels 1-4, 9-12, ... are 640x480 and 5-8, 13-16, ... 400x300.
 */
public class VideoStub {

	private final ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;

	/** Listens on port (0 picks a free one). */
	public VideoStub(int port) throws IOException {
		this.server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public VideoStub start() {
		daemon(this::acceptLoop, "video-accept-" + getPort()).start();
		return this;
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				clients.add(s);
				daemon(() -> serve(s), "video-client-" + s.getPort()).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			int channel = -1;
			H264Encoder enc = null;
			Picture pic = null;
			ByteBuffer buf = null;
			for (int frame = 0; running; frame++) {
				// Blocks until the first channel command; afterwards reads only what has arrived.
				while (channel < 0 || in.available() > 0) {
					int t = in.read();
					if (t < 0) {
						return;
					}
					if (t == 4) {
						channel = in.readInt();
						boolean high = Math.floorMod(channel - 1, 8) < 4;
						pic = Picture.create(high ? 640 : 400, high ? 480 : 300, ColorSpace.YUV420J);
						enc = H264Encoder.createH264Encoder();
						buf = ByteBuffer.allocate(enc.estimateBufferSize(pic));
						frame = 0;
					}
				}
				draw(pic, channel, frame);
				buf.clear();
				ByteBuffer au = enc.encodeFrame(pic, buf).getData();
				out.writeByte(0);
				out.writeInt(au.remaining());
				out.write(au.array(), au.arrayOffset() + au.position(), au.remaining());
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away or the stand-in stopped
		} finally {
			clients.remove(s);
		}
	}

	/** Background colour from the channel number, a white square moving left to right. */
	private static void draw(Picture pic, int channel, int frame) {
		int w = pic.getWidth(), h = pic.getHeight();
		int r = (channel * 97) & 0xFF, g = (channel * 57 + 80) & 0xFF, b = (channel * 151 + 160) & 0xFF;
		fill(pic, 0, 0, w, h, r, g, b);
		int side = h / 4;
		fill(pic, (frame * 8) % (w - side), (h - side) / 2, side, side, 255, 255, 255);
	}

	/** Fills a rectangle (even x, y, width, height) with an RGB colour in full-range YUV. */
	private static void fill(Picture pic, int x, int y, int w, int h, int r, int g, int b) {
		int yy = (77 * r + 150 * g + 29 * b) >> 8;
		int u = (-43 * r - 85 * g + 128 * b) >> 8;
		int v = (128 * r - 107 * g - 21 * b) >> 8;
		x &= ~1;
		y &= ~1;
		for (int p = 0; p < 3; p++) {
			int s = p == 0 ? 0 : 1, pw = pic.getPlaneWidth(p);
			byte val = (byte) (p == 0 ? yy - 128 : p == 1 ? u : v);
			byte[] d = pic.getPlaneData(p);
			for (int j = y >> s; j < (y + h) >> s; j++) {
				for (int i = x >> s; i < (x + w) >> s; i++) {
					d[j * pw + i] = val;
				}
			}
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Arguments: the ports to serve (for example the play and viewer video ports), one server each. */
	public static void main(String[] args) throws Exception {
		for (String a : args) {
			System.out.println("video stand-in on port " + new VideoStub(Integer.parseInt(a)).start().getPort());
		}
		Thread.currentThread().join();
	}
}
