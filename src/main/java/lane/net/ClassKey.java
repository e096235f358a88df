/*
 * Key subclasses compare equal and hash by their concrete runtime class name, so any two instances
 * of one subclass act as the same map key.
 */
package lane.net;

/**
 * 各種マネージャ用の事前定義キー
 */
public class ClassKey {

  int hash = getTypeName().hashCode();

  protected ClassKey() {}

  /**
   * すべてのキークラスの完全修飾名を返す。
   * キー間による登録情報を区別するためにこのメソッドを使用できる。
   */
  public final String getTypeName() {
    return this.getClass().getName();
  }
  
  public final int hashCode() {
    return hash;
  }

  public final boolean equals(Object obj) {
    return obj instanceof ClassKey ?
           getTypeName().equals(((ClassKey)obj).getTypeName()) : false;
  }
}
