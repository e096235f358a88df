/*
 * Tag whose identity is its concrete class name, like ClassKey: instances of one subclass are
 * equal and hash alike, and toString gives that name.
 */
package lane.net;

/**
 * トンネル標準のタグを表す。
 */
public class NameKey {

  int hash = getTypeName().hashCode();

  protected NameKey() {}

  public final boolean equals(Object obj) {
    return obj instanceof NameKey ?
           getTypeName().equals(((NameKey)obj).getTypeName()) : false;
  }

  public final int hashCode() {
    return hash;
  }

  /**
   * クラスの完全修飾名を返す。
   */  
  public final String getTypeName() {
    return this.getClass().getName();
  }
  
  public String toString() {
    return getTypeName();
  }
  
  /**
   * 指定された完全修飾名をもつNameKeyのインスタンスを作成する。
   * 
   * @param name NameKeyの完全修飾名
   * @return 引数のクラスのインスタンス。作成できない場合は {@code null}
   */
  public static NameKey createByName(String name) {
    try {
      // Loads and initializes the class through the context class loader and calls its no-argument
      // constructor. A missing class, a failed construction or a non-NameKey result each give
      // null.
      Object obj =
        Class.forName(name, true, Thread.currentThread().getContextClassLoader()).newInstance();
      return obj instanceof NameKey ? (NameKey)obj : null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }  
}
