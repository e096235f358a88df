/*
 * Accepts incoming connections on a transport server channel and opens tunnels to remote points.
 * Every connection starts with one kind byte. A tunnel byte hands the connection to TunnelRegistry
 * and the listener, a private check makes this side try to connect back to the caller and answer
 * with allocated ids, and an ack is simply closed. openConnection first runs a private-check
 * exchange through resolveRemoteId, which caches the id pair per remote point in remoteIds, and
 * then opens a second connection that sends the tunnel byte. Each accepted connection runs on a
 * new thread, and the shared timer bounds blocking steps until close cancels it.
 */
package lane.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import backstage.util.InterruptTask;
import backstage.util.ThreadPool;
import oni.net.tunnel.Channel;
import oni.net.tunnel.ChannelProvider;
import oni.net.tunnel.Connection;
import oni.net.tunnel.ConnectionException;
import oni.net.tunnel.ConnectionListener;
import oni.net.tunnel.Tunnel;
import oni.net.tunnel.TunnelException;
import oni.net.tunnel.TunnelListener;
import oni.net.tunnel.TunnelProvider;
import oni.log.Log;

/**
 * 他のPeerからのトンネル接続を非同期受付する。
 */
class ConnectionAcceptor {
  static final Log log = Log.getLogger(ConnectionAcceptor.class);

  /** コネクション種別: トンネル接続 */
  private static final int TUNNEL_CONNECT = 0;
  /** コネクション種別: NAT登録ポート取得 */
  private static final int CHECK_PRIVATE = 1;
  /** コネクション種別: 確認用の接続 */
  private static final int CHECK_PRIVATE_ACK = 2;

  /**
   * Receives accepted tunnels; while null, incoming tunnel connections are disconnected instead of
   * accepted.
   */
  private TunnelListener listener;

  /** コネクションサーバ */
  private Channel server;

  /** トンネル作成にかかわるコネクション処理 */
  private final Map<ClassKey, TunnelProvider> connectors = new HashMap<>();

  /** コネクションマネージャ */
  private final TunnelRegistry tunnelBuilder;

  /** コネクション受付スレッドの通知ハンドラ */
  private final ConnectionListener connectListener = new ConnectionHandler();

  /**
   * Source of negative instance ids handed to private peers in checkPrivate. It is read and
   * decremented only under lock and starts at -1, so the first id given out is -2.
   */
  private volatile int privateCounter = -1;
  private final Object lock = new Object();

  /**
   * Id pair learned for each remote point by resolveRemoteId; an entry is dropped and relearned
   * when the peer reports a remote id different from the cached one.
   */
  private final Map<InetPoint, IdPair> remoteIds = new HashMap<>();
  /**
   * Daemon timer shared by every guarded step in this class; once close cancels it, later schedule
   * calls throw IllegalStateException.
   */
  private final Timer timer = new Timer(true);

  /** NAT環境における相手側リモートポート情報を保持するクラス */
  private static class IdPair {
    /**
     * localId is what openConnection passes to createTunnel; remoteId is the id the peer
     * allocated, compared on later exchanges to detect a changed peer.
     */
    int localId, remoteId;
    IdPair(int localId, int remoteId) {
      this.localId = localId;
      this.remoteId = remoteId;
    }
  } // IdPair

  private final NetConfig config;
  private final int retryCount;
  private final boolean skipBidirectionCheck;

  /**
   * Static, so all acceptors share these two threads for delayed disconnects.
   */
  private static final ThreadPool closer = new ThreadPool(2, "SocketCloser");

  /**
   * Acceptorを作成する。
   */
  public ConnectionAcceptor(NetConfig config) {
    this.config = config;
    this.retryCount = config.getInt("TCPConnection.SOCKET_RETRY_CONNECT_COUNT");
    this.skipBidirectionCheck = config.getBoolean("TCPConnection.DONT_CHECK_BIDIRECTION");

    // Providers are keyed by their type, so a later provider with an equal type replaces an
    // earlier one.
    TunnelProvider[] chconn = config.getChannels();
    for (int i = 0; i < chconn.length; i++) {
      connectors.put(chconn[i].getType(), chconn[i]);
    }

    // tunnel builder
    this.tunnelBuilder = new TunnelRegistry(config);
    oni.net.tunnel.TunnelManager[] tmgrs = config.getTunnels();
    for (int i = 0; i < tmgrs.length; i++) {
      tunnelBuilder.registerTunnel(tmgrs[i]);
    }

    // Without a transport, or if connecting it fails, server stays null: getPort then returns -1
    // and resolveRemoteId never offers a callback port.
    final ChannelProvider factory = config.getTransport();
    if (factory != null) {
      server = factory.getChannel();
      try {
        server.connect();
        server.addListener(connectListener);
      } catch (ConnectionException e) {
        if (log.isWarnEnabled())
          log.warn("can't open connectionServer", e);
        server = null;
      }
    }
  }

  /**
   * コネクション受付用のサーバポートを取得する。
   */
  public int getPort() {
    return (server != null) ? server.getPort() : -1;
  }

  // ----------------------------------------------------
  // インタフェースの実装

  /**
   * トンネル接続を新しく確立するためにコネクションを開く。
   */
  public Tunnel openConnection(NameKey key, InetPoint remote) throws TunnelException {
    try {
      // The task bound to this thread covers both the id exchange and the tunnel open for up to 5
      // minutes, and it is cancelled in finally on success or failure.
      TimerTask task = new InterruptTask(Thread.currentThread());
      timer.schedule(task, 5 * 60 * 1000);
      try {
        // Uses its own connection before the tunnel connection, so each tunnel needs two
        // connections to the same remote.
        int localId = resolveRemoteId(remote);
        Connection conn = findConnectorByName(remote.getProtocolName()).open(remote);
        try {
          conn.connect(retryCount);
          // This first byte makes the peer's acceptConnection treat the connection as a tunnel.
          conn.getOutputStream().write(TUNNEL_CONNECT);
          return tunnelBuilder.createTunnel(key, conn, remote, localId);
        } catch (IOException | RuntimeException e) {
          // The connection is disconnected here only on failure; on success it belongs to the
          // returned tunnel.
          conn.disconnect();
          throw e;
        }
      } finally {
        try {
          task.cancel();
        } catch (Exception e) {}
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new TunnelException("Cannot open socket at: " + remote + " ex: " + e);
    } catch (IllegalArgumentException e) {
      throw new TunnelException("Cannot open socket... LaneManager at the point is don't have ServerSocket s" + remote);
    }
  }

  /**
   * 他のPeerからのトンネル接続を通知するリスナ  
   */
  public void setListener(TunnelListener listener) {
    this.listener = listener;
  }

  /** コネクション接続処理 */
  protected void acceptConnection(Connection conn) {
    if (log.isDebugEnabled())
      log.debug("accept connection: " + conn.getName());

    try {
      // A failed handshake is logged and the connection is dropped without reading a kind.
      conn.connect();
    } catch (Exception e) {
      if (log.isWarnEnabled())
        log.warn("exception at open connection: " + conn, e);
      conn.disconnect();
      return;
    }

    try {
      if (log.isDebugEnabled())
        log.debug("accept connection read kind start: " + conn.getName());
      int kind;
      TimerTask task = new InterruptTask(Thread.currentThread());
      // Reading the kind byte is bounded by a 60-second task. read returns -1 at end of stream,
      // which falls into the default branch and is rejected.
      timer.schedule(task, 60 * 1000);
      try {
        kind = conn.getInputStream().read();
      } finally {
        try {
          task.cancel();
        } catch (Exception e) {}
      }
      if (log.isDebugEnabled())
        log.debug("accept connection read kind end:" + kind + ": " + conn.getName());
      switch (kind) {      	
      case TUNNEL_CONNECT:
        if (log.isDebugEnabled())
          log.debug("accept connect tunnel start: " + conn.getName());
        connectTunnel(conn); // トンネル接続		
        if (log.isDebugEnabled())
          log.debug("accept connect tunnel end: " + conn.getName());
        break;
      case CHECK_PRIVATE:
        if (log.isDebugEnabled())
          log.debug("accept check private start: " + conn.getName());
        checkPrivate(conn);  // NAT登録ポート取得
        if (log.isDebugEnabled())
          log.debug("accept check private end: " + conn.getName());
        break;
      case CHECK_PRIVATE_ACK:
        if (log.isDebugEnabled())
        	log.debug("accept check private ack: " + conn.getName());
        // This is the byte written by the peer's checkPrivate after it connects back; it only
        // proves that the peer could reach this side, so nothing more is read.
        conn.disconnect();  // 相手側からのクローズ応答は無視する
        break;
      default:            
        conn.disconnect(); // 不正なコネクション
        if (log.isErrorEnabled())
          log.error("reject invalid connection. kind:" + kind + ", from:" + conn.getName());
        break;
      }
    } catch (Exception e) {
      // 異常な状態
      if (log.isWarnEnabled())
        log.warn("exception at accept connection: " + conn, e);
      conn.disconnect();
    }
  }

  /**
   * Disconnects 5 seconds later on the shared closer pool rather than on the caller's thread;
   * interruption or failure during the wait is swallowed.
   */
  private void closeLater(final Connection conn) {
    closer.execute(new Runnable() {
      public void run() {
        try {
          Thread.sleep(5 * 1000);
          conn.disconnect();
        } catch (Exception e) {}
      }
    });
  }
  
  /** リモート側とのIDの組を解決し、ローカル側のIDを返す */
  private int resolveRemoteId(InetPoint remote) throws IOException, ConnectionException {
    IdPair idPair = remoteIds.get(remote);
    Connection conn = findConnectorByName(remote.getProtocolName()).open(remote);
    try {
      conn.connect(retryCount);
      conn.setReadTimeout(60000);


      DataInputStream input = new DataInputStream(conn.getInputStream());
      DataOutputStream output = new DataOutputStream(conn.getOutputStream());
      output.writeByte(CHECK_PRIVATE);
      // First contact with a running server: sends this side's transport type name and port so the
      // peer can try to connect back. If the peer flags this side as private, localId is the
      // negative id it sends; otherwise localId is this server's own port, e.g. port 7000 and a
      // reachable callback give localId 7000.
      if (idPair == null && server != null) {
        // 初回接続時
        output.writeUTF(server.getType().getTypeName());
        output.writeInt(server.getPort());
        output.flush();
        int remoteId = input.readInt();
        boolean hasRemoteId = input.readBoolean();
        int localId = hasRemoteId ? input.readInt() : server.getPort();
        idPair = new IdPair(localId, remoteId);
        remoteIds.put(remote, idPair);
      } else {
        // Repeat contact, or no server: the empty name makes the peer skip the callback and answer
        // private, so a localId int always follows. Without a server the reply is cached each
        // time. With a server, a remoteId that differs from the cached one discards the entry and
        // reruns the exchange as first contact.
        output.writeUTF("");
        output.writeInt(idPair == null ? 0 : idPair.remoteId);
        output.flush();
        int remoteId = input.readInt();
        boolean hasRemoteId = input.readBoolean();
        int localId = input.readInt();
        if (server == null) {
          idPair = new IdPair(localId, remoteId);
          remoteIds.put(remote, idPair);
        } else if (idPair.remoteId != remoteId) {
          // 記憶していたポートと異なる場合は再度読みなおす
          remoteIds.remove(remote);
          try {
            // The stale connection is closed later, and the recursive call opens a fresh one.
            closeLater(conn);
          } catch (Exception e) {}
          return resolveRemoteId(remote);
        }
      }
    } catch (IOException | RuntimeException e) {
      // a failed exchange closes its connection at once
      conn.disconnect();
      throw e;
    }
    // On success the probe connection stays open another five seconds through closeLater before it
    // is disconnected.
    closeLater(conn);
    
    return idPair.localId;
  }

  private TunnelProvider findConnector(ClassKey key) {
    return connectors.get(key);
  }
  
  /**
   * Maps a protocol name to its ClassKey through config and then to the provider registered for
   * that key; the result is null when no provider is registered.
   */
  private TunnelProvider findConnectorByName(String name) {
    return findConnector(config.getConnectionType(name));
  }
  
  /** 受け付けたトンネルをリスナへ通知する。 */
  private void connectTunnel(Connection conn) {
    if (listener != null) {
      Tunnel tunnel = tunnelBuilder.acceptTunnel(conn);
      listener.onTunnel(tunnel);
    } else {
      conn.disconnect();  // リスナ未設定のため処理しない
    }
  }

  /** NAT登録ポート情報を取得してコネクションをクローズする */
  private void checkPrivate(Connection conn) throws IOException {
    if (log.isDebugEnabled())
      log.debug("check private start: " + conn.getName());
    DataInputStream input = new DataInputStream(conn.getInputStream());
    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
    // Reads what resolveRemoteId wrote after the kind byte: a transport type name, which is empty
    // on repeat contact, and a port.
    String protocolName = input.readUTF();
    int port = input.readInt();
    if (log.isDebugEnabled())
      log.debug("check private protocol=" + protocolName + " port=" + port);
    boolean isPrivate = false;
    if (!protocolName.equals("")) {
      String name = conn.getName();
      if (log.isDebugEnabled())
        log.debug("check private 1 hostName=" + name);
      Connection check = null;
      try {
        // 問題ないか確認する
        if (log.isDebugEnabled())
          log.debug("check private 2 open connection start hostName=" + name);
        // Connects back to the caller's host name at the announced port. Any failure, including an
        // unknown protocol, marks the caller private.
        check = findConnectorByName(protocolName).open(new InetPoint(name, port));
        check.connect();
        if (log.isDebugEnabled())
          log.debug("check private 3 open connection end and write hostName=" + name);
        check.getOutputStream().write(CHECK_PRIVATE_ACK);
        check.getOutputStream().flush();        
        if (log.isDebugEnabled())
          log.debug("check private 4 flush hostName=" + name);
        check.disconnect();
      } catch (Exception e) {
        // 接続できないため private とみなす
        isPrivate = true;
        if (check != null)
          check.disconnect();
      }
    } else {
      isPrivate = true;
    }
    if (log.isDebugEnabled())
      log.debug("check private 5 isPrivate=" + isPrivate);
    // 対になるIDを割り当て
    output.writeInt(LocalPortAllocator.allocateLocalPort());
    output.writeBoolean(isPrivate);
    if (isPrivate) {
      int remoteInstanceId;
      synchronized (lock) {
        // Counts downward: -1 gives -2, and the next call gives -3. If the decrement wraps past
        // Integer.MIN_VALUE to a positive value, both the id and the counter reset to -1.
        remoteInstanceId = --privateCounter;
        if (remoteInstanceId>0) {
          remoteInstanceId = -1;
          privateCounter = -1;
        }
      }      
      output.writeInt(remoteInstanceId);
    }
    output.flush();
    if (log.isDebugEnabled())
      log.debug("check private 6 flush");
    
    // クローズ
    conn.disconnect();
    if (log.isDebugEnabled())
      log.debug("check private 7 close");
  }

  /** 受け付けたコネクションを他のスレッドで処理する */
  private class AcceptTask implements Runnable {
    Connection connection;
    AcceptTask(Connection connection) { this.connection = connection; }
    public void run() {
      // If close has already cancelled the timer, schedule throws and this connection is not
      // processed.
      TimerTask task = new InterruptTask(Thread.currentThread());
      try {
        timer.schedule(task, 5 * 60 * 1000);
      } catch (IllegalStateException e) {
        return;
      }
      
      try {
        acceptConnection(connection);
      } catch (NullPointerException e) {
        
      } finally {
        try {
          task.cancel();
        } catch (Exception e) {}
      }
    }
  } // AcceptTask

  /** 接続受付ハンドラ */
  private class ConnectionHandler implements ConnectionListener {
    public void onConnection(Connection connection) {
      // Each accepted connection gets its own new thread, separate from the closer pool.
      new Thread(new AcceptTask(connection)).start();
    }
  } // ConnectionHandler
  
  /** 終了処理 */
  public synchronized void close() {
    // Closes the registry's tunnels, then the server channel, then the timer; after that
    // AcceptTask refuses new connections.
    if (tunnelBuilder != null) {
      tunnelBuilder.closeAll();
    }
    if (server != null) {
      server.close();
    }
    timer.cancel();
  }

  protected void finalize() throws Throwable {
    try {
    	close();
    } finally {
      super.finalize();
    }
  }
}
