/*
 * Invokes methods reflectively on one fixed target and throws the method's own exception instead
 * of the reflective wrapper, so callers see exactly what the target threw.
 */
package remote.orb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class TargetInvoker {

	private final Object target;

	TargetInvoker(Object target) {
		this.target = target;
	}

	Object getTarget() {
		return this.target;
	}

	Object invoke(Method method, Object[] params) {
		try {
			return method.invoke(target, params);
		} catch (InvocationTargetException ex) {
			Throwable actual = ex.getTargetException();
			sneakyThrow(actual);
			// Never reached, because sneakyThrow always throws. It only satisfies the return type.
			return null;
		} catch (IllegalAccessException ex) {
			throw new IllegalAccessError(ex.getMessage());
		} 
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException
			sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
