/*
 * Common base for the elements of the Jess debug model, each keeping the debug target it belongs
 * to and taking its launch from that target. All elements report one model identifier. Subclasses
 * use the helpers to fire single debug events through the platform debug plugin and to raise
 * failures as DebugException. getAdapter answers IDebugElement with the element itself and passes
 * every other type to the platform adapter manager.
 */
package gov.zenvirio.jess.debug.model;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class JessDebugElement implements IDebugElement, IAdaptable {
	/**
	 * Set once at construction; getLaunch dereferences it, so a null target makes getLaunch throw.
	 */
	protected JessDebugTarget m_target;

	public JessDebugElement(JessDebugTarget target) {
		m_target = target;
	}

	public IDebugTarget getDebugTarget() {
		return m_target;
	}

	public ILaunch getLaunch() {
		return m_target.getLaunch();
	}

	public Object getAdapter(Class adapter) {
		if (adapter == IDebugElement.class) {
			return this;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * Every element returns this same string, so all of them belong to one debug model.
	 */
	public String getModelIdentifier() {
		return JessDebugTarget.DEBUG_MODEL_ID;
	}

	/**
	 * Wrapper for fireDebugEvent which handles the
	 * DebugPlugin.getDefault().fireDebugEventSet(DebugEvent array) idiocy
	 */
	protected void fireDebugEvent(Object source, int kind) {
		DebugEvent[] evts = new DebugEvent[1];
		evts[0] = new DebugEvent(source, kind);
		DebugPlugin.getDefault().fireDebugEventSet(evts);
	}

	/**
	 * Wrapper for fireDebugEvent which handles the
	 * DebugPlugin.getDefault().fireDebugEventSet(DebugEvent array) idiocy
	 */
	protected void fireDebugEvent(Object source, int kind, int dtl) {
		// Same as the two-argument form, but the event also carries the detail code dtl.
		DebugEvent[] evts = new DebugEvent[1];
		evts[0] = new DebugEvent(source, kind, dtl);
		DebugPlugin.getDefault().fireDebugEventSet(evts);
	}

	public abstract String getName();

	/**
	 * Throws a DebugException carrying the given message and cause.
	 */
	protected void abort(String message, Throwable e) throws DebugException {
		// The status has error severity, this plugin's bundle symbolic name, the internal error code
		// and e as its cause; the method never returns normally.
		String pluginId = JessDebugPlugin.getDefault().getBundle().getSymbolicName();

		throw new DebugException(new Status(IStatus.ERROR, pluginId, DebugPlugin.INTERNAL_ERROR, message, e));
	}
}
