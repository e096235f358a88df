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
	 * Opens the connection, retrying a failed attempt while retryCount lasts.
	 */
	public void connect(int retryCount) throws ConnectionException;

	/**
	 * コネクションをクローズする．
	 */
	public void disconnect();

	/**
	 * コネクションの読み込み時のタイムアウト値をミリ秒で指定する．
	 */
	public void setReadTimeout(int millis);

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
