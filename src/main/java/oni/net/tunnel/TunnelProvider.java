package oni.net.tunnel;

import lane.net.ClassKey;
import lane.net.InetPoint;

/**
 * Hands out a Connection for a given InetPoint.
 */
public interface TunnelProvider {
	ClassKey getType();

	/**
	 * 指定された InetPoint に対し Connection インスタンスを得る．
	 */
	Connection open(InetPoint point);
}
