/*
 * Menu action for the agenda view that edits the AGENDA_VIEW_COUNT preference. It opens an input
 * dialog preset to the current value and checked by PositiveIntegerValidator. If the user
 * confirms, the new text is stored and the plugin preferences are saved, and AgendaView uses the
 * value at its next suspend.
 */
package gov.zenvirio.jess.debug.agenda;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * Provides an action for the top-level menu of the
 * agenda view.  It asks the user for the number of
 * activations to display when spawning a new agenda
 * command.  TODO Provide a check-box for only
 * activations on the agenda for salient rules
 */

public class ConfigureAction implements IViewActionDelegate {

	public ConfigureAction() {
	}

	public void init(IViewPart view) {
	}

	public void run(IAction action) {
		//Get the current agenda view count preference value
		Preferences store = JessDebugPlugin.getDefault().getPluginPreferences();
		int count = store.getInt( JessDebugPlugin.AGENDA_VIEW_COUNT);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		InputDialog dialog = new InputDialog( shell,
			"Customize Agenda View", "Maximum activations to display", 
			String.valueOf( count), new PositiveIntegerValidator());
		dialog.open();
		// The value is null when the dialog is cancelled, so cancelling leaves the preference
		// unchanged.
		String result = dialog.getValue();
		// The validator enables OK only for positive integers, so the text stored here later
		// parses as an int when AgendaView calls getInt.
		if( result != null) {
			//TODO better error handling would be nice here
			store.setValue( JessDebugPlugin.AGENDA_VIEW_COUNT, result);
			//This saves out the properties to the plugin state directory
			JessDebugPlugin.getDefault().savePluginPreferences();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
