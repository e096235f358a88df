package oni.net.tunnel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-way byte link. TunnelProvider.open returns these, and TunnelManager wraps them into tunnels.
 */
public interface Connection {

	/**
	 * コネクションをオープンする．
	 */
	public void connect() throws ConnectionException;

	/**
	 * コネクションの読み込み時のタイムアウト値をミリ秒で指定する．
	 */
	public void setTimeout(int timeout) throws ConnectionException;

	/**
	 * コネクションをクローズする．
	 */
	public void disconnect();

	/**
	 * 読み込み書き込み時に使用するバッファのサイズをバイトで指定する．
	 */
	public void setBufferSize(int size);

	/**
	 * コネクションからデータを受信するためのInputStreamを取得する．
	 */
	public InputStream getInputStream();

	/**
	 * コネクションにデータを送信するためのOutputStreamを取得する．
	 */
	public OutputStream getOutputStream();

	public String getName();
}
