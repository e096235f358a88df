package lane.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import oni.log.Log;

/**
 * 通信路を提供するクラス。
 */
public class Lane {
  /** ロガー */
  static final Log log = Log.getLogger(Lane.class);
  
  /** 通信路に対する処理要求を実装したクラス */
  private final LaneSendPart control;
  /** 通信路内のデータ本体 */
  private final LaneReceivePart channel;
  
  /** 通信路が閉じられたときに呼ばれるリスナ */
  private ClosedListener listener;
  
  /** このオブジェクトに関連付けられたプロパティ */
  private final Properties properties = new Properties();

  /** この通信路の情報を記憶する */
  private volatile LaneCore laneCore;
  
  /** core生成用Helper */
  private final LaneManager provider;
  
  /** ヘッダ部 */
  private final LaneAddress address;

  /**
   * このレーンマネージャに対してレーンを動的に作成する
   * 
   * @param address アドレス部
   * @param queue このレーンに関連づけるQueue
   * @param manager このレーンのプロバイダとなるレーンマネージャ
   */
  public Lane(LaneAddress address, MessageQueue queue, LaneManager manager) {
    // A null address is rejected; the core is attached later by open().
    if (address == null)
      throw new IllegalArgumentException("LaneAddress cannot be null");
    this.channel = new LaneReceivePart(this, queue);
    this.control = new LaneSendPart(this);
    this.address = address;
    this.provider = manager;
  }

  /**
   * 未接続の通信路を生成する。
   * 
   * @param addr 通信路のアドレス部
   * @param manager core生成用のファクトリ
   */
  public Lane(LaneAddress addr, LaneManager manager) {
    this(addr, new MessageQueue(), manager);
  }
  
  /**
   * @param manager プロバイダ
   */
  Lane(LaneCore core, LaneManager manager) {
    this(core, new MessageQueue(), manager);
    
  }

  /**
   * 基本処理
   */
  Lane() {
    // Leaves the queue, provider and address null.
    this.channel = new LaneReceivePart(this, null);
    this.control = new LaneSendPart(this);
    this.provider = null;
    this.address = null;
  }

  /**
   * @param queue このレーンに関連づけるQueue
   * @param manager このレーンのプロバイダとなるレーンマネージャ
   */
  Lane(LaneCore core, MessageQueue queue, LaneManager manager) {
    // Wraps a core that is already connected. The core gets a back reference, properties come from
    // the core's extra bytes, and the address holds the remote point with a null name.
    this.channel = new LaneReceivePart(this, queue);
    this.control = new LaneSendPart(this);
    this.laneCore = core;
    this.laneCore.setLane(this);
    loadProperties(laneCore.getExtra());
    this.provider = manager;
    this.address = new LaneAddress(laneCore.getRemoteAddress(), null);
  }
  
  /**
   * この通信路の接続を試みる。
   * <p>  接続に失敗した場合は例外が発行される。
   * 
   * @throws NetException 接続にかかわるエラー
   */
  public synchronized void open() throws NetException {
    // 0x4e20 (20000) is passed as the timeout.
    open(0x4e20);
  }

  /**
   * Does nothing when already open. laneCore is assigned only if connect returns, so a failure
   * leaves the lane closed. The receive and send parts are started before the open is announced.
   */
  public synchronized void open(int timeout) throws NetException {
    if (!isOpen()) {
      this.laneCore = provider.lookupLane(address.getInetPoint()).connect(address.getName(), serializeProperties(), this, timeout);
      this.channel.open();
      this.control.start();
      notifyOpened();
    }
  }

  /**
   * この通信路を閉じる。
   */
  public synchronized void close() {
    // The parts are stopped and laneCore is cleared in finally, so the lane counts as closed even
    // when closing fails; the return inside try still runs it.
    if (isOpen()) {
      try {
        laneCore.close();
        return;
      } catch (Exception e) {
        if (log.isWarnEnabled())
          log.warn("close failed", e);
      } finally {
        channel.flush();
        control.stop();
        laneCore = null;
      }
    }
  }

  /**
   * この通信路上でデータを送信する。
   * 
   * @param msg 交換される Messageオブジェクト
   */
  public void subscribe(Message msg) {
    control.send(msg);
  }

  /**
   * この通信路からデータを取り込む。
   * 
   * @return Messageオブジェクト
   */
  public Message receive() {
    return channel.take();
  }

  /**
   * この通信路のアドレス部を取得する。
   */
  public LaneAddress getAddress() {
    return address;
  }

  /**
   * この通信路が存在するローカルのポイントを返す。
   */
  public InetPoint getInetPoint() {
    return address.getInetPoint();
  }

  /**
   * この通信路が開かれているかチェックする。
   * 
   * @return 通信路が開かれている場合は{@code true}、さもなければ{@code false}
   */
  public boolean isOpen() {
    // laneCore is volatile, so this read needs no lock.
    return laneCore != null;
  }

  /**
   * この通信路が閉じられているかチェックする。
   * @return 通信路が開かれている場合は{@code false}、さもなければ{@code true}
   */
  public boolean isClosed() {
    return !isOpen();
  }

  /**
   * 通信路が閉じられたとき通知するハンドラを設定する。
   * 
   * @param listener 通信路が閉じられるときに呼ばれるリスナ
   */
  public void setListener(ClosedListener listener) {
    this.listener = listener;
  }

  /**
   * 通信路のQueueの設定
   */
  public void setQueue(MessageQueue queue) {
    channel.setQueue(queue);
  }
  
  /**
   * 通信先にデータを送る。
   * このメソッドの引数に test1 test2 test3 ... のようにMessageが渡された場合は、
   * <blockquote><pre>
   * a.send(test1);
   * a.send(test2);
   * a.send(test3);
   * </pre></blockquote>
   * のように順番に送信される。
   * 
   * @param msg 交換される Messageオブジェクト
   * @throws NetException
   */
  protected void send(Message msg) {        
    // Unlike sendAll, any failure, including the checked NetException, leaves undeclared through
    // sneakyThrow.
    try {
      LaneCore core = laneCore;
      if (core == null) throw new NetException("Lane is not connected");
      core.send(msg);
   } catch (Throwable t) {
     throw sneakyThrow(t);
   }    
  }

  /**
   * 通信先にデータを送る。（複数）
   * 
   * @param msgArr 交換される Messageオブジェクトの配列
   * @throws NetException
   */
  protected void sendAll(Message[] msgArr) throws NetException {
    LaneCore core = laneCore;
    if (core == null) throw new NetException("Lane is not connected");
    core.sendAll(msgArr);
  }

  /**
   * レーンのプロパティを設定する。
   * 
   * @param name プロパティの名
   * @param value プロパティの値
   */
  public void setProperty(String name, String value) {
    properties.setProperty(name, value);
  }

  /**
   * 与えられた名称に対するプロパティを返す。
   * 
   * @param name プロパティの名
   * @return プロパティの値
   */
  public String getProperty(String name) {
    return properties.getProperty(name);
  }
  
  /**
   * レーンのタイムアウトを設定する。
   */
  public void setTimeout(int millis) {
    channel.setLimit(millis);
  }

  /**
   * 自身のポイントを{@link LaneManager}に渡す。
   */
  public void unregister() {
    try {
      provider.addPoint(this.getInetPoint());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * このオブジェクトをString表現で返す。
   * 
   * @return String表現のレーン
   */
  public String toString() {
    try {
      return getInetPoint() + ": " + properties;
    } catch (Exception e) {
      // Fallback for when the point cannot be read, for example with a null address.
      return address + ": " + properties;
    }
  }

  /**
   * プロパティを保存した byteの配列を表すメソッド。
   * 
   * @return プロパティを保存したbyte配列
   */
  private byte[] serializeProperties() {
    // Properties.store adds the comment line and a timestamp line; an IOException yields an empty
    // array.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      properties.store(baos, "LANE PROPRETIES");
      baos.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      return new byte[0];
    }

  }

  /**
   * null means there are no properties; a read error keeps whatever was loaded before it.
   */
  private void loadProperties(byte[] propImage) {

    if (propImage == null)
      return ;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(propImage);
      properties.load(bais);
    } catch (IOException e) {
      ;
    }
  }

  /**
   * データを内部のQueueに登録する。
   */
  protected void enqueue(Message msg) {
    channel.dataReceived(msg);
  }

  void notifyOpened() {
    control.open();
  }

  /**
   * Clears the core before closing both parts; the listener is told last.
   */
  synchronized void onDisconnected() {
    laneCore = null;
    channel.close();
    control.close();
    if (listener != null)
      listener.closed(this);
  }

  /** 検査例外をそのまま呼び出し元へ投げる */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
