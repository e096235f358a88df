/*
 * Deserializes objects, resolving classes with Class.forName and proxy interfaces through this
 * class's own class loader. resolveClass parses array descriptors itself, resolving the component
 * type first and then deriving the array class. When a plain name is not a loadable class, it
 * falls back to a table of primitive type names.
 */
package backstage.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class CompatObjectInputStream extends ObjectInputStream {

  private static final Map PRIMITIVE_TYPES = new HashMap();

  static {
    PRIMITIVE_TYPES.put("boolean", Boolean.TYPE);
    PRIMITIVE_TYPES.put("byte", Byte.TYPE);
    PRIMITIVE_TYPES.put("char", Character.TYPE);
    PRIMITIVE_TYPES.put("double", Double.TYPE);
    PRIMITIVE_TYPES.put("float", Float.TYPE);
    PRIMITIVE_TYPES.put("int", Integer.TYPE);
    PRIMITIVE_TYPES.put("long", Long.TYPE);
    PRIMITIVE_TYPES.put("short", Short.TYPE);
    PRIMITIVE_TYPES.put("void", Void.TYPE);
  }

  public CompatObjectInputStream(InputStream in) throws IOException {
    super(in);
  }

  protected Class resolveClass(ObjectStreamClass osc) throws ClassNotFoundException {
    String name = osc.getName();

    // An array name has one '[' per dimension. For "[[Ljava.lang.String;" dimensions is 2, and the
    // component is the text between 'L' and the trailing ';'.
    if (name.startsWith("[")) {
      int dimensions = 1;
      while (name.charAt(dimensions) == '[') {
        dimensions++;
      }
      Class componentType;
      if (name.charAt(dimensions) == 'L') {
        componentType = Class.forName(name.substring(dimensions + 1, name.length() - 1));
      }
      else {
        // A primitive component must be the single last character, so "[[I" passes and yields int.
        if (name.length() != dimensions + 1) {
          throw new ClassNotFoundException(name);
        }
        componentType = primitiveForCode(name.charAt(dimensions));
      }
      int[] sizes = new int[dimensions];
      for (int i = 0; i < dimensions; i++) {
        sizes[i] = 0;
      }
      // A zero-length array of the right shape is created only to obtain its class, for example
      // int[0][0] for int[][].
      return Array.newInstance(componentType, sizes).getClass();
    }
    else {
      Class cls;

      try {
        cls = Class.forName(osc.getName());
      }
      catch (ClassNotFoundException e) {
        // Class.forName cannot load primitive names such as "int", so those come from
        // PRIMITIVE_TYPES. Any other failure rethrows the original exception.
        cls = (Class) PRIMITIVE_TYPES.get(osc.getName());
        if (cls == null)
          throw e;
      }
      return cls;
    }
  }

  /**
   * Each interface is loaded through this class's loader, and the proxy class is defined in that
   * same loader.
   */
  protected Class resolveProxyClass(String[] interfaces) throws ClassNotFoundException {
    ClassLoader loader = getClass().getClassLoader();
    Class[] cls = new Class[interfaces.length];

    for (int i = 0; i < cls.length; i++) {
      cls[i] = loader.loadClass(interfaces[i]);
    }
    return Proxy.getProxyClass(loader, cls);
  }

  private static final Class primitiveForCode(char code) {
    switch (code) {
      case 'Z':
        return Boolean.TYPE;
      case 'B':
        return Byte.TYPE;
      case 'C':
        return Character.TYPE;
      case 'D':
        return Double.TYPE;
      case 'F':
        return Float.TYPE;
      case 'I':
        return Integer.TYPE;
      case 'J':
        return Long.TYPE;
      case 'S':
        return Short.TYPE;
      default:
        return null;
    }
  }

}
