/*
 * Caches facts about one remote method, all computed once in the constructor from its reflection
 * data. It records whether the method returns void, whether it takes arguments, and whether its
 * parameters and return type fit the plain data stream. Name suffixes and prefixes set the oneway,
 * compress and invokeLater flags. Dispatcher reads these flags to choose the stream for calls and
 * results.
 */
package remote.orb;

import java.lang.reflect.Method;

final class MethodInfo{
	private boolean oneway;
	private boolean compress;
	private boolean noArgs;
	private boolean invokeLater;
	private boolean oniReturn;
	private boolean oniParams;
	private final int id;
	private final Method method;
	private final Class[] parameterTypes;
	private final Class[] returnTypes;
	private final boolean isVoid;
	MethodInfo(int id,Method method){
		if(method==null){
			throw new NullPointerException("can't set null method");
		}
		this.id=id;
		this.method=method;
		this.parameterTypes=method.getParameterTypes();
		this.returnTypes=new Class[1];
		this.returnTypes[0]=method.getReturnType();
		isVoid=method.getReturnType().equals(Void.TYPE);
		computeOneway();
		computeCompress();
		computeNoArgs();
		computeInvokeLater();
		computeOniParams();
		computeOniReturn();
	}
	/**
	 * Oneway needs all three conditions: a name ending in ONEWAY in any case, a void return and no
	 * declared exceptions. A void sendOneway() qualifies; the same method declaring IOException
	 * does not.
	 */
	private void computeOneway(){
		oneway=method.getName().toUpperCase().endsWith("ONEWAY")&&
				method.getReturnType().equals(Void.TYPE)&&
				method.getExceptionTypes().length==0;
	}
	private void computeCompress(){
		compress=method.getName().toUpperCase().endsWith("COMPRESS");
	}
	private void computeNoArgs(){
		noArgs=(method.getParameterTypes().length==0);
	}
	private void computeInvokeLater(){
		invokeLater=method.getName().toUpperCase().startsWith("INVOKELATER");
	}
	/**
	 * Only the return type's own interfaces are checked, so a class that gets OniExternalizable
	 * only through a superclass does not count. Void counts as primitive here.
	 */
	private void computeOniReturn(){
		if(returnTypes[0].isPrimitive()||returnTypes[0]==byte[].class){
			oniReturn=true;
		}else{
			Class[] interfaces=returnTypes[0].getInterfaces();
			for(int i=0;i<interfaces.length;i++){
				if(interfaces[i]==OniExternalizable.class){
					oniReturn=true;
				}
			}
		}
	}
	/**
	 * Starts true and turns false at the first parameter that is not primitive, not byte[] and not
	 * a direct OniExternalizable implementer. With no parameters it stays true.
	 */
	private void computeOniParams(){
		oniParams=true;
		for(int i=0;i<parameterTypes.length;i++){
			if(parameterTypes[i].isPrimitive()||parameterTypes[i]==byte[].class){
				continue;
			}else{
				boolean found=false;
				Class[] interfaces=parameterTypes[i].getInterfaces();
				for(int j=0;j<interfaces.length;j++){
					if(interfaces[j]==OniExternalizable.class){
						found=true;
					}
				}
				if(!found){
					oniParams=false;
					return ;
				}
			}
		}
	}
	int getId(){
		return id;
	}
	Method getMethod(){
		return method;
	}
	Class[] getParameterTypes(){
		return parameterTypes;
	}
	Class[] getReturnTypes(){
		return returnTypes;
	}
	boolean isOniParams(){
		return oniParams;
	}
	boolean isOniReturn(){
		return oniReturn;
	}
	boolean isVoid(){
		return isVoid;
	}
	boolean isOneway(){
		return oneway;
	}
	boolean isCompress(){
		return compress;
	}
	boolean isNoArgs(){
		return noArgs;
	}
	boolean isInvokeLater(){
		return invokeLater;
	}
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append("MethodInfo ");
		sb.append(method);
		sb.append(" [void=");
		sb.append(isVoid);
		sb.append(",oneway=");
		sb.append(oneway);
		sb.append(",isOniRet=");
		sb.append(oniReturn);
		sb.append("]");
		return sb.toString();
	}
}
