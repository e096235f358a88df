/*
 * Builds a dynamic proxy that implements RemoteObject plus every interface the requester targets,
 * with the requester handling each call.
 */
package remote.orb;

import java.lang.reflect.Proxy;

class ProxyFactory {

	Proxy createProxy(Requester requester) throws ORBException {
		Class[] requesterInterfaces = requester.getTargetInterfaces();
		Class[] combinedInterfaces = 
				new Class[requesterInterfaces.length + 1];
		// RemoteObject takes slot 0, so its class loader defines the proxy. Two target interfaces
		// give a three-slot array.
		combinedInterfaces[0] = RemoteObject.class;
		for (int i=0; i<requesterInterfaces.length; i++) {
			combinedInterfaces[i + 1] = requesterInterfaces[i];
		}
		return (Proxy) Proxy.newProxyInstance(
				combinedInterfaces[0].getClassLoader(),
				combinedInterfaces,
				requester);
	}
}
