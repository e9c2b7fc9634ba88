package dalnerio;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The global Rhino context factory of the program: it lets a running task script be stopped.
 * forceShutdown marks the context; the interpreter (tasks with a timeout run interpreted) then
 * reports its instruction count here, and the script ends.
 */
public class ShutdownContextFactory extends ContextFactory {

	private static final Object KEY = ShutdownContextFactory.class;

	public static synchronized void install() {
		if (!(ContextFactory.getGlobal() instanceof ShutdownContextFactory) && !ContextFactory.hasExplicitGlobal())
			ContextFactory.initGlobal(new ShutdownContextFactory());
	}

	public static void forceShutdown(Context cx) {
		cx.putThreadLocal(KEY, Boolean.TRUE);
		cx.setInstructionObserverThreshold(1);
	}

	protected void observeInstructionCount(Context cx, int instructionCount) {
		if (cx.getThreadLocal(KEY) != null)
			throw new Error("任务被强制终止");
	}
}
