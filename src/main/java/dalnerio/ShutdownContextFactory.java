package dalnerio;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The global Rhino context factory of the program: it lets a running task script be stopped.
 * forceShutdown marks the context; the interpreter (tasks with a timeout run interpreted) then
 * reports its instruction count here, and the script ends. The interpreter decides whether it
 * counts instructions when a script starts, so every context counts from its creation on.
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

	protected Context makeContext() {
		Context cx = super.makeContext();
		cx.setInstructionObserverThreshold(10000);
		return cx;
	}

	protected void observeInstructionCount(Context cx, int instructionCount) {
		if (cx.getThreadLocal(KEY) != null)
			throw new Error("任务被强制终止");
	}
}
