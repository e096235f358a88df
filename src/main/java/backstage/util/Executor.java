/*
 * Minimal task-runner contract: execute runs tasks and shutdown stops the runner.
 */
package backstage.util;

public interface Executor {
	public void shutdown();
	public void execute(final Runnable runnable);
}
