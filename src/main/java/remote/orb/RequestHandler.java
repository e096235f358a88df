/*
 * Serves one remote binding over one lane. Each incoming message lands in a HandlerQueue whose put
 * schedules this handler on the thread pool, and run then reads and processes messages until none
 * is left. A request is decoded through the method table into parameters, and the target is
 * invoked reflectively. The result or error is sent back unless the method is one-way. The queue
 * is built on the same lock that guards the running flag. Lane failures close the lane and
 * unregister the handler from the broker.
 */
package remote.orb;

import java.io.IOException;
import java.lang.reflect.Method;

import backstage.util.ThreadPool;
import oni.log.Log;
import lane.net.InterruptedNetException;
import lane.net.Lane;
import lane.net.MessageQueue;
import lane.net.NetException;

class RequestHandler implements Runnable {

	private static final Log log = Log.getLogger(RequestHandler.class);

	/**
	 * Holds a decoded call so that the broker can run it later through addPending, against this
	 * handler's target and lane.
	 */
	public class PendingCall implements Runnable {
		private final MethodInfo call;
		private final Object[] args;
		PendingCall(MethodInfo call, Object[] args) {
			this.call = call;
			this.args = args;
		}
		public void run() {
			invokeMethod(call, args);
		}
	}

	private final Object lock = new Object();
	private final ThreadPool executor;

	private final Class[] interfaces;
	private TargetInvoker target;
	private final Dispatcher dispatcher;
	private final MethodTable callTable;
	private final TypeCache typeCache;
	private final Lane connection;
	/**
	 * Set and cleared only under lock, so schedule submits at most one run loop at a time.
	 */
	private volatile boolean running;
	private final ObjectRequestBroker orb;

	RequestHandler(ObjectRegistry.Binding binding, 
			Lane connection,
			ObjectRequestBroker orb,
			ThreadPool executor) {		
		this.executor = executor;
		this.orb = orb;
		this.connection = connection;
		this.interfaces = binding.getTypes();
		this.target = new TargetInvoker(binding.get());
		this.dispatcher = new Dispatcher(orb);
		this.callTable = orb.getMethodTable(interfaces);
		this.typeCache = new TypeCache();
		this.connection.setQueue(new HandlerQueue());
	}

	public void schedule() {
		synchronized (lock) {
			// If a loop is already active, the new message is left for that loop's next read
			// instead of starting another task.
			if (!running) {
				this.running = true;
				executor.execute(this);
			}
		}
	}

	@Override
	public void run() {
		boolean doClose = false;
		while (true) {
			Message message = null;
			synchronized (lock) {
				try {
					try {
						message = dispatcher.readMessage(connection);
					} catch (InterruptedNetException ex) {
						// interrupted: stop without closing the connection
					} catch (NetException ex) {
						doClose = true;
					} catch (Exception ex) {
						if (log.isErrorEnabled()) {
							log.error(
								"[RequestHandler#run] fatal error ocureed at receive lane data", ex);
						}
						doClose = true;
					}
				} catch (Throwable ex) {
					// any other failure stops the handler without closing
				}
				// no message read: stop running, closing only on a lane failure
				if (message == null) {
					// Running is cleared inside the same lock that found no message, so a later
					// schedule call sees false and starts a fresh loop.
					running = false;
					break;
				}
			}
			// Processing happens outside the lock, so schedule calls are not blocked while a
			// request runs.
			processMessage(message);
		}
		if (doClose) {
			close();
		}
	}
	
	private void processMessage(Message message) {
		try {
			// Kind 5 answers with the bound interfaces and kind 0 is a method call. Other kinds
			// are ignored.
			switch (message.getKind()) {
			case 5: {
				dispatcher.sendInterfaces(interfaces, connection);
				break;
			}
			case 0: {
				handleRequest(message);
				break;
			}
			default:
				break;
			}
		} catch (NetException ex) {
			close();
		} catch (Exception ex) {
			// target is null once close has run, so failures after closing go unlogged.
			if (target != null) {
				if (log.isErrorEnabled()) {
					log.error(
						"[RequestHandler#run] fatal error ocurred at process request ", ex);
				}
				ex.printStackTrace();
			}
		}
	}

	private void handleRequest(Message message) throws IOException {
		int methodId = message.readInt();
		
		MethodInfo theCall = this.callTable.getInfoById(methodId);
		Object[] parameters = null;
		if (!theCall.isNoArgs()) {
			Params paramHolder = null;
			// The compress flag picks the parameter decoder here and later picks the return
			// encoder.
			if (theCall.isCompress()) {
				paramHolder = new CompressParams(
						theCall.getParameterTypes(),
						null,
						typeCache);				
			} else {
				paramHolder = new Params(
						theCall.getParameterTypes(),
						null,
						typeCache);
			}

			try {
			    message.readInto(paramHolder);
				parameters = paramHolder.getParams();
			} catch (Throwable ex) {
				FatalRemoteException fatal = new FatalRemoteException(ex);
				dispatcher.sendError(fatal, connection);
				return;
			}
			
		}
		// Invoke-later calls are handed to the broker instead of running on this read loop.
		if (theCall.isInvokeLater()) {
			PendingCall pending = new PendingCall(theCall, parameters);
			orb.addPending(pending);
		} else {
			invokeMethod(theCall, parameters);
		}
	}

	void invokeMethod(MethodInfo theCall, Object[] parameters) {
		try {
			Object ret = null;
			Throwable err = null;
			Params retHolder = null;
			
			// The caller's address is visible through the broker only during the invoke, and
			// finally clears it even when the target throws.
			orb.setCurrentPoint(connection.getInetPoint());
			try {
				Method theMethod = theCall.getMethod();
				ret = target.invoke(theMethod, parameters);
				if (ret != null) {
					ret = dispatcher.wrapRemote(theMethod.getReturnType(), ret);
				}
			} catch (Error ex) {
				err = new RemoteException(ex);
			} catch (RuntimeException ex) {
				err = new RemoteException(ex);
			} catch (Throwable e) {
				err = e;
			} finally {
				orb.clearCurrentPoint();
			}
			
			// One-way calls send nothing back, so their failures go to the log and to each broker
			// error handler, along with the target object.
			if (!theCall.isOneway()) {
				if (err != null) {
					dispatcher.sendError(err, connection);
				} else {
					if (!theCall.isVoid()) {
						if (theCall.isCompress()) {
							retHolder = new CompressParams(
									theCall.getReturnTypes(),
									new Object[]{ret}, 
									typeCache);
						} else {
							retHolder = new Params(theCall.getReturnTypes(),
									new Object[]{ret}, 
									typeCache);
						}
					}
					// A lane failure is rethrown so that processMessage closes the handler. Any
					// other failure in sendResult is reported to the caller as a RemoteException.
					try {
						dispatcher.sendResult(theCall, retHolder, connection);					
					} catch(NetException e) {
					  throw e;
					} catch (Throwable e) {
						RemoteException error = new RemoteException(e);
						dispatcher.sendError(error, connection);
					}
				} 
			} else if(err != null) {
				if(log.isErrorEnabled())
				   log.error("[RequestHandler#invokeMethodCall] oneway method ocuured exception: ", err);
				ObjectRequestBroker.ErrorHandler[] handlers = orb.getErrorHandlers();
				for (int i = 0; i < handlers.length; i++) {
					handlers[i].handleError(err, target.getTarget());
				}
			}
		} catch (Throwable t) {
			// Rethrows the throwable unchanged, so a NetException still reaches the close branch
			// in processMessage even though this method declares none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * This can run after a failure in processMessage or run, and also from onLaneClosed.
	 */
	void close() {
		connection.close();
		this.target = null;
		orb.removeHandler(this);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException
			sneakyThrow(Throwable t) throws T {
		// The cast to T is unchecked, so t is thrown as is while Java's checked-exception rules
		// treat it as unchecked. The return type lets callers write throw.
		throw (T) t;
	}

	private class HandlerQueue extends MessageQueue {

		HandlerQueue() {
			// Builds the queue on the handler's lock, which the run loop also holds while reading.
			super(lock);
			setClosed(true);
		}

		@Override
		public void put(lane.net.Message packet) {
			super.put(packet);
			// Every put schedules the handler, so each queued message gets a loop to drain it.
			RequestHandler.this.schedule();
		}

		@Override
		public void onLaneClosed(Lane lane) {
			// When the lane reports that it closed, the handler tears itself down.
			RequestHandler.this.close();
		}
	}
}
