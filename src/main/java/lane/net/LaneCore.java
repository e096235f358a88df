/*
 * One local end of a lane, identified by myId and paired with a remote core through beyondId. It
 * links a Lane, which gets incoming messages through receive, with a LaneHub, which carries
 * outgoing ones through send and sendAll. Both links are held as weak references by default, so
 * once the Lane is collected getLane throws. close asks the hub to disconnect once, while
 * onDisconnected passes a disconnect on to the Lane.
 */
package lane.net;

import java.lang.ref.WeakReference;

import oni.log.Log;

/**
 * LaneCoreの処理を集約するクラス
 */
class LaneCore {

  /** ロガー */
  static final Log log = Log.getLogger(LaneCore.class);
  
  /** このcoreを保持している自分自身のID*/
  private final int myId;
  /** 相手先となるcoreのID */
  private int beyondId;
  /** beyondIdを確定したかどうかのフラグ */
  private boolean beyondIdResolved;
  /** closeされたフラグ */
  boolean closed;
  /**
   * Only stored and returned in this class.
   */
  private boolean refused;
  /** 相手先のアドレス */
  private InetPoint remoteAddress;
  
  /** Laneへのリファレンス */
  private Lane lane;
  /** LaneHubへのリファレンス */
  private LaneHub hub;
    
  /** Lane Reference. */
  private volatile WeakReference laneRef;
  /** LaneHub Reference. */
  private volatile WeakReference hubRef;
  
  /** 連結先のオブジェクトに持たせるバイト列 */
  private byte[] extra;
  
  /** リモート側の受け付け名 */
  private String name;
  /** 弱参照を使うかどうかのフラグ */
  private boolean useWeakRefs = true;
  
  /** closeの同期を取るためのオブジェクト */
  Object closeLock = new Object();
  
  public LaneCore(int myId) {
    this.myId = myId;
  }

  /** When lane is garbage collected, throw exception. */
  synchronized Lane getLane() throws NetException {
    // Null means no lane was ever set. A cleared or collected reference throws instead, which
    // LaneCoreManager.checkCores uses to evict cores.
    if (useWeakRefs) {
      if (laneRef == null) {
        // This LaneCore is not associated with a Lane.
        return null;
      } else {
        Lane retval = (Lane) laneRef.get();
        if (retval == null) {
          throw new NetException("lane is garbage collected...  InetPoint=" + remoteAddress + " myID=" + myId + " beyondID=" + beyondId + " name=" + name); 
        } else {
          return retval;
        }
      }
    } else {
      return lane;
    }
  }
  
  void setName(String name) {
    this.name = name;
  }

  /** When LaneHub is garbage collected, throw exception. */
  synchronized LaneHub getHub() throws NetException {
    if (useWeakRefs) {
      // With weak references, setHub must have run first.
      LaneHub hub = (LaneHub) hubRef.get();
    
      if (hub == null)
        throw new NetException("laneHub is garbage collected");
      else 
        return hub;
    } else {
      return hub;
    }
  }

  void send(Message dat) throws NetException {
    getHub().sendData(this, dat);
  }

  void sendAll(Message[] datArr) throws NetException {
    getHub().sendManyData(this, datArr);
  }
  
  void receive(Message dat) throws NetException {
    // Delivers into the lane's queue; without a lane the message is refused with NetException.
    final Lane la = getLane();
    if (la != null) {
      la.enqueue(dat);
    } else {
      if (log.isWarnEnabled())
        log.warn("[" + toString() + "#received] : The lane is closed.");
      throw new NetException("The lane is closed");
    }
  }
  
  /**
   * このcoreとendpoint間のPacketを切断する。
   *
   * @throws NetException
   */
  void close() throws NetException {
    // Only the first caller passes this check; every later call returns at once.
    synchronized (closeLock) {
      if (closed)
        return;
      this.closed = true;
    }

    try {
      getHub().disconnect(this);
    } finally {
      // Runs even if the hub disconnect fails. After the clear, getLane throws rather than
      // returning null, because laneRef stays set.
      lane = null;
      if (laneRef != null) {
        /* clear reference... */
        laneRef.clear();
      }
    }
  }

  int getMyId() {
    return myId;
  }

  void setExtra(byte[] extra) {
    this.extra = extra;
  }

  byte[] getExtra() {
    return extra;
  }
  
  /** 
   * 接続相手のlaneCoreオブジェクトのIDを取得する
   * 
   * @return beyondId
   */
  int getBeyondId() {
    return beyondId;
  }

  synchronized void setBeyondId(int beyondId) throws NetException {
    // The remote id can be set only once; a second call throws NetException.
    if (beyondIdResolved)
      throw new NetException("The beyond ID is aleready resolved");

    this.beyondId = beyondId;
    this.beyondIdResolved = true;
  }

  /** 相手先のIDが確定しているか */
  synchronized boolean isBeyondIdResolved() {
    return beyondIdResolved;
  }


  boolean isRefused() {
    return refused;
  }

  void setRefused(boolean refused) {
    this.refused = refused;
  }

  /**
   * 開いた通信路に対するオープンを通知する。
   */
  public void notifyOpened() throws NetException {
    final Lane la = getLane();
    if (la != null) {
      if (log.isDebugEnabled())
        log.debug("[" + toString() + "#opened] : success");
      la.notifyOpened();
    } else {
      if (log.isWarnEnabled())
        log.warn("[" + toString() + "#opened] : The lane is not set.");
      throw new NetException("The lane is closed");
    }
  }

  void onDisconnected() throws NetException {
    final Lane la = getLane();
    // A core without a lane ignores the disconnect.
    if (la != null) {
      if (log.isDebugEnabled())
        log.debug("[" + toString() + "#disconnected] : success");
      la.onDisconnected();
    }
  }
    
  /** Laneへの参照を設定する */
  synchronized void setLane(Lane lane) {
    if (useWeakRefs) {
      laneRef = new WeakReference(lane);
    } else {
      this.lane = lane;
    }
  }
  
  /** LaneHubへの参照を設定する */
  public synchronized void setHub(LaneHub hub) {
    // The hub's point becomes this core's remote address, which the Lane constructor reads to
    // build its address.
    remoteAddress = hub.getPoint();
    if (useWeakRefs) {
      hubRef = new WeakReference(hub);
    } else {
      this.hub = hub;
    }
  }
  
  public String toString() {
    return "<LaneCore srcID=" + myId + " dstID=" + beyondId + ">";
  }

  InetPoint getRemoteAddress() {
    return remoteAddress;
  }
}
