/*
 * Abstract payload carried over a lane: subclasses define stream reading and writing, a byte form
 * and a size, and equality compares the byte forms.
 */
package lane.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 通信路で交換されるデータを示す抽象クラス。
 */
public abstract class Message {

  private int size;
  private Lane lane;

  public abstract void readFrom(InputStream in, int size)throws IOException ;

  public abstract void writeTo(OutputStream out)throws IOException ;

  /**
   * データのbyte[]表現を返す。
   */
  public abstract byte[] toBytes() ;
  
  public abstract int getSize() ;

  public boolean equals(Object obj) {
    // An IOException while building the bytes yields false; any other exception is rethrown.
    try {
       if (obj instanceof Message) {
        return Arrays.equals(this.toBytes(), ((Message) obj).toBytes());
       }
    } catch (Exception e) {
      // toBytes() から投げられる IOException のみ無視する
      if (!(e instanceof IOException)) {
        throw e;
      }
    }
    return false;
  }

  protected void setSize(int size) {
    this.size = size;
  }

  protected void setLane(Lane lane) {
    this.lane = lane;
  }
  
}
