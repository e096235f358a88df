/*
 * Keeps every registered core in an Inttable keyed by its own id, and all table access is
 * synchronized on the table. Ids come from IdCounter, which shares the table and skips ids in use.
 * checkCores evicts and closes cores whose lane is gone, and closeAll notifies each core of
 * disconnection before emptying the table.
 */
package lane.net;

import oni.log.Log;
import onix.util.Inttable;

/**
 * レーンコアの同期チェック用の排他制御を行っている。
 */
class LaneCoreManager {

  static final Log log = Log.getLogger(LaneCoreManager.class);

  /* central store of cores */
  private final Inttable cores;

  /* id counter */
  private final IdCounter idCounter;

  public LaneCoreManager() {
    this.cores = new Inttable();
    this.idCounter = new IdCounter(cores);
  }

  /*
   * create a core from id.
   */
  LaneCore createCore() {
    return new LaneCore(idCounter.next());
  }

  void addCore(LaneCore core) throws NetException {
    synchronized (cores) {
      if (cores.containsKey(core.getMyId())) {
        // A duplicate id is rejected, and the core already registered stays in place.
        throw new NetException();
      } else {

        cores.put(core.getMyId(), core);
      }
    }
  }

  void removeCore(LaneCore core) {
    synchronized (cores) {
      if (core != null) {
        cores.remove(core.getMyId());
      }
    }
  }

  LaneCore getCore(int id) throws NetException {
    synchronized (cores) {
      LaneCore lc = (LaneCore) cores.get(id);
      if (lc != null) {
        return lc;
      } else {
        throw new NetException("core is not found : " + id);
      }
    }
  }

  void checkCores() {
    LaneCore[] coreArr;
    int size;
    synchronized (cores) {
      // The snapshot is taken under the lock and processed outside it, so core close and lane
      // callbacks run without holding the table.
      coreArr = new LaneCore[cores.size()];
      size = cores.values(coreArr);
    }
    for (int i = 0; i < size; i++) {
      try {
        // Only a throwing getLane marks the lane as gone; a core whose lane was never set returns
        // null and stays.
        coreArr[i].getLane();
      } catch (NetException e) {
        removeCore(coreArr[i]);
        try {
          coreArr[i].close();
        } catch (Exception e2) {}
      }
    }
  }

  /**
   * 存在するすべての接続を切断する
   */
  void closeAll() {
    LaneCore[] coreArr;
    int size;
    synchronized (cores) {
      coreArr = new LaneCore[cores.size()];
      size = cores.values(coreArr);
    }

    for (int i = 0; i < size; i++) {
      try {
        coreArr[i].onDisconnected();
      } catch (NetException e) {
        if (log.isWarnEnabled()) {
          log.warn("close error", e);
        }
      }
    }
    synchronized (cores) {
      cores.clear();
    }
  }

  /** ID counter. */
  static class IdCounter {

    /* instance variabes */
    private volatile short value = 0;

    private final Inttable table;

    IdCounter(Inttable table) {
      this.table = table;
    }

    int next() {
      synchronized (table) {
        // value is a short, so it wraps from 32767 to -32768, and ids already in the table are
        // skipped: value 4 with 5 and 6 taken returns 7. The id is not reserved until addCore puts
        // the core.
        value++;

        while (table.containsKey(value)) {
          value++;
        }

        return value;
      }
    }
  }
}
