/*
 * Holds named LaneAcceptor registrations in a map guarded by the map's own lock, and turns an
 * accepted LaneCore into a Lane handed to the chosen acceptor. Other code reaches it through the
 * AcceptorRegistry from getRegistry, which forwards lookups to getAcceptor and delivery to
 * deliver.
 */
package lane.net;

import java.util.HashMap;

import oni.log.Log;

/**
 * LaneAcceptorを保持する
 */
class LaneAcceptorManager {
  /** ロガー */
  static final Log log = Log.getLogger(LaneAcceptorManager.class);
  
  /** 通信路接続時に登録 */
  private final HashMap acceptors;
  
  private final LaneManager manager;
  
  private final AcceptorRegistry registry;
  
  public LaneAcceptorManager(LaneManager manager) {
    this.manager = manager;
    this.acceptors = new HashMap();
    this.registry = new ManagerRegistry(this);
  }
  
  /**
   * PeerKeyの登録と通信路のアドレスとの登録を行う。
   * 
   * @param name Peer に紐づく一意な名前
   * @param acceptor アクセプタ
   * @throws NetException すでにそのPeerKeyが登録されている場合
   */
  public void register(String name, LaneAcceptor acceptor) throws NetException {
    // The check and the put share one lock, so two registrations of the same name cannot both
    // succeed; the second gets NetException.
    synchronized (acceptors) {
      if (isRegistered(name)) {
        throw new NetException("[LaneAcceptorManager#register] name " +
                                     name + " is already registerd");
      }
      acceptors.put(name, acceptor);
    }
  }
  
  /**
   * PeerKeyが登録されているかチェックする。
   * 
   * @param name Peer に紐づく一意な名前
   * @return PeerKeyが登録されていれば {@code true}、されていなければ {@code false}
   */
  public boolean isRegistered(String name) {
    synchronized (acceptors) {
      return acceptors.containsKey(name);
    }
  }
  
  /**
   * 指定したPeerKeyからLaneAcceptorを取得
   * 
   * @param name Peer に紐づく一意な名前
   * @return LaneAcceptor または {@code null}
   */
  public LaneAcceptor getAcceptor(String name) {
    synchronized (acceptors) {
      // Returns null for a name that was never registered.
      return (LaneAcceptor)acceptors.get(name);
    }
  }

  /**
   * このマネージャを呼び出すためのInterfaceを返す
   */
  AcceptorRegistry getRegistry() {
    return registry;
  }
  
  /**
   * Gives holders of the registry only lookup and delivery, not registration.
   */
  private static class ManagerRegistry implements AcceptorRegistry {
    private LaneAcceptorManager owner;

    public ManagerRegistry(LaneAcceptorManager owner) {
      this.owner = owner;
    }

    public void deliver(LaneCore core, LaneAcceptor acceptor) {
      owner.deliver(core, acceptor);
    }

    public LaneAcceptor findAcceptor(String name) {
      return owner.getAcceptor(name);
    }
  }

  /**
   * 通信路の受信を受け付ける
   */
  void deliver(LaneCore core, LaneAcceptor acceptor) {
    // Holds the core's monitor while the new Lane binds itself to the core and the acceptor runs.
    // Other synchronized core methods, such as setLane, getLane and setBeyondId, wait until the
    // callback returns.
    synchronized (core) {
      acceptor.onLaneAccepted(new Lane(core, manager));
      if (log.isDebugEnabled())
        log.debug("[laneCoreAccept] core=" + core + ": " + acceptor);
    }
  }
}
