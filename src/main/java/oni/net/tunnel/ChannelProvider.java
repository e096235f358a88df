/*
 * Single-method source of Channel instances through getChannel.
 */
package oni.net.tunnel;

public interface ChannelProvider {

	/**
	 * Channel インスタンスを得る．
	 */
	Channel getChannel();
}
