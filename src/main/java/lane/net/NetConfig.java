/*
 * Keeps network settings as a key-value map, together with the factories that build tunnel
 * managers, tunnel providers and the channel provider. A static default instance is filled once at
 * class load, and callers take their own copy through copyDefault and change it with the setters.
 * The package-private getters then turn the registered factories into live objects by passing this
 * config to createFromConfig, so settings should be in place before those getters run.
 */
package lane.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oni.net.factory.ManagerFactory;
import oni.net.factory.ProcessorFactory;
import oni.net.factory.ReceiverFactory;
import oni.net.tunnel.ChannelProvider;
import oni.net.tunnel.TunnelManager;
import oni.net.tunnel.TunnelProvider;
import oni.net.type.TCPConnectionType;

/**
 * oni.netの設定情報をまとめるオブジェクトです。
 */
public class NetConfig {
  /**
   * Changes made to a copy from copyDefault do not reach this instance, because copy builds new
   * maps and lists.
   */
  static NetConfig instance = new NetConfig();
  
  private ObjectFactory transportFactory;
  private Map settings = new HashMap();
  private Map extraMap = new HashMap();
  private Map connectionTypes = new HashMap();
  private List tunnelFactories = new ArrayList();
  private List channelFactories = new ArrayList();
  
  static {
    instance.addChannelFactory(new ProcessorFactory());
    instance.setTransportFactory(new ReceiverFactory());
    instance.addTunnelFactory(new ManagerFactory());

    instance.setInt("TCPConnection.CONNECT_TIMEOUT", 5000);
    // Short.MAX_VALUE is 32767, so the send buffer default is 32767 and the receive buffer default
    // is 32767 / 2 = 16383 by integer division.
    instance.setInt("TCPConnection.SOCKET_SEND_BUFFER_SIZE", Short.MAX_VALUE);
    instance.setInt("TCPConnection.SOCKET_RECEIVE_BUFFER_SIZE", Short.MAX_VALUE / 2);
    instance.setInt("TCPConnection.SOCKET_RETRY_CONNECT_COUNT", 0);
    instance.setBoolean("TCPConnection.DONT_CHECK_BIDIRECTION", false);
    instance.setBoolean("TCPConnection.SOCKET_TCPNODELAY", true);
    instance.setConnectionType("tcp", new TCPConnectionType());
  
    instance.setInt("TCPConnectionServer.SERVERSOCKET_PORT", 16534);
    instance.setInt("TCPConnectionServer.SERVERSOCKET_PORT_RANGE", 100);
    instance.setInt("TCPConnectionServer.SERVERSOCKET_ACCEPT_TIMEOUT", 200);
  
    instance.setInt("PlainTunnel.RECEIVE_TIMEOUT", 200);
  
    instance.setInt("UDPTunnel.UDP_PORT", 16534);
    instance.setInt("UDPTunnel.UDP_PORT_RANGE", 100);
    instance.setInt("UDPTunnel.UDP_SEND_BUFFER_SIZE", 65535);
    instance.setInt("UDPTunnel.UDP_RECEIVE_BUFFER_SIZE", 65535);
    instance.setInt("UDPTunnel.UDP_TIMEOUT", 100);
    instance.setInt("UDPTunnel.MAX_PACKET_SIZE", Short.MAX_VALUE);
    instance.setInt("UDPTunnel.NEGOTIATION_TIMEOUT", 3000);
  }

  public void setInt(String key, int value) {
    settings.put(key, new Integer(value));
  }

  public void setBoolean(String key, boolean value) {
    settings.put(key, new Boolean(value));
  }
  
  /**
   * 設定情報を格納します。
   * @param key key
   * @param value value
   */
  public void set(String key, Object value) {
    settings.put(key, value);
  }
  
  /**
   * intタイプの設定情報を取得します。
   * @param key key
   * @return 設定されたint値、設定されていない場合は0を返します。
   */
  public int getInt(String key) {
    Object o = settings.get(key);
    // Any Number is accepted and truncated by intValue; e.g. a Long 5000000000 stored through set
    // yields 705032704, and a missing key or a non-number such as a Boolean yields 0.
    return o instanceof Number ? ((Number)o).intValue() : 0;
  }
  
  /**
   * booleanタイプの設定情報を取得します。
   * @param key key
   * @return 設定されたboolean値、設定されていない場合はfalseを返します。
   */
  public boolean getBoolean(String key) {
    Object o = settings.get(key);
    // Only a Boolean counts, so an Integer 1 stored under the key still yields false.
    return o instanceof Boolean ? ((Boolean)o).booleanValue() : false;
  }
  
  /**
   * 設定情報を取得します。
   * @param key key
   * @return 設定された値または、未設定の場合nullを返します。
   */
  public Object get(String key) {
    return settings.get(key);
  }
  
  public void addTunnelFactory(ObjectFactory factory) {
    tunnelFactories.add(factory);
  }

  public void addChannelFactory(ObjectFactory factory) {
    channelFactories.add(factory);
  }
  
  public void setTransportFactory(ObjectFactory factory) {
    this.transportFactory = factory;
  }

  public void setConnectionType(String name, ClassKey type) {
    connectionTypes.put(name, type);
  }
  
  /**
   * Types registered through setConnectionType come first; otherwise the name is tried as a fully
   * qualified class name with a public no-arg constructor, and a failure to load or instantiate
   * it, or an instance that is not a ClassKey, yields null.
   */
  ClassKey getConnectionType(String name) {
    ClassKey ct = (ClassKey)this.connectionTypes.get(name);
    if (ct == null) {
      try {
        Object o = Class.forName(name).newInstance();
        if (o instanceof ClassKey) {
          ct = (ClassKey)o;
        }
      } catch (Exception e) { }
    }
    return ct;
  }

  /**
   * Each call asks every tunnel factory, in the order added, for an object built from this config
   * and keeps only the TunnelManager results; anything else, null included, is dropped without
   * notice.
   */
  TunnelManager[] getTunnels() {
    ArrayList list = new ArrayList();
    for (Iterator i = tunnelFactories.iterator(); i.hasNext();) {
      ObjectFactory factory = (ObjectFactory)i.next();
      Object o = factory.createFromConfig(this);
      if (o instanceof TunnelManager) {
        list.add(o);
      }
    }
    return (TunnelManager[])list.toArray(new TunnelManager[list.size()]);
  }
  
  /**
   * Same pattern as getTunnels, over the channel factories, keeping only TunnelProvider results.
   */
  TunnelProvider[] getChannels() {
    ArrayList list = new ArrayList();
    for (Iterator i = channelFactories.iterator(); i.hasNext();) {
      ObjectFactory factory = (ObjectFactory)i.next();
      Object o = factory.createFromConfig(this);
      if (o instanceof TunnelProvider) {
        list.add(o);
      }
    }
    return (TunnelProvider[])list.toArray(new TunnelProvider[list.size()]);
  }

  /**
   * Yields null when no transport factory is set or when it produces something other than a
   * ChannelProvider.
   */
  ChannelProvider getTransport() {
    ChannelProvider tp = null;
    if (this.transportFactory != null) {
      Object o = this.transportFactory.createFromConfig(this);
      tp = (o instanceof ChannelProvider) ? (ChannelProvider)o : null;
    }
    return tp;
  }

  /**
   * Settings, factory lists and connection types go into new containers, so adding to or removing
   * from the copy leaves this instance alone, but both share the same factory and type objects.
   */
  public NetConfig copy() {
    NetConfig copy = new NetConfig();
    copy.settings = new HashMap(this.settings);
    copy.tunnelFactories = new ArrayList(this.tunnelFactories);
    copy.channelFactories = new ArrayList(this.channelFactories);
    copy.transportFactory = this.transportFactory;
    copy.connectionTypes = new HashMap(this.connectionTypes);
    return copy;
  }
  
  public static NetConfig copyDefault() {
    return instance.copy();
  }
}
