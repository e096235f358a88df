package lane.net;

/**
 * 通信路を受け付けたことを通知するリスナ。
 *
 * @see Lane
 */
public interface LaneAcceptor {

  /**
   * 通信路がオープンされたときに受け付けたことを通知するメソッド。
   * 
   * @param lane 受け付けた通信路
   */
  public void onLaneAccepted(Lane lane);
}
