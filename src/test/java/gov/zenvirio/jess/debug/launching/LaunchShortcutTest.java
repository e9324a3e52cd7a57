/*
 * Run As > Jess Application on an editor and on a selection, through the launch shortcut as
 * the Run As menu finds it; the script's output in the Console; the "Not a Jess program" error; and
 * the delegate's aborts.
 */
package gov.zenvirio.jess.debug.launching;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.TestHarness;

import java.util.ArrayList;
import java.util.Iterator;

import junit.framework.TestCase;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchShortcutExtension;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsole;

/**
 * The Jess shortcut is looked up among the registered launch shortcuts by id and driven with an
 * editor or a selection. The tests wait for the launch to end and read its console document.
 * tearDown closes editors, terminates and removes every launch and deletes every configuration.
 * This makes getLaunches()[0] the test's own launch and makes the shortcut create a fresh
 * configuration each time; JessMainTabTest reuses this tearDown. testDelegateAborts launches a
 * bare working copy and changes one attribute at a time to reach each abort message.
 */
public class LaunchShortcutTest extends TestCase {
	/**
	 * The script defines greet but never runs the engine, so only the two printouts reach the
	 * console, as "Hello Ann\n2 lines\n".
	 */
	static final String SCRIPT = "(bind ?name \"Ann\")\n(assert (person (name Ann)))\n"
			+ "(defrule greet\n  (person (name ?n))\n  =>\n  (printout t \"Hi \" ?n crlf))\n"
			+ "(printout t \"Hello \" ?name crlf)\n(printout t 2 \" lines\" crlf)\n";

	public void tearDown() throws Exception {
		BreakpointTest.page().closeAllEditors(false);
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunch[] launches = manager.getLaunches();
		for (int i = 0; i < launches.length; i++) {
			// Each launch is terminated before it is removed, so no process outlives the test.
			launches[i].terminate();
			manager.removeLaunch(launches[i]);
		}
		ILaunchConfiguration[] configurations = manager.getLaunchConfigurations();
		for (int i = 0; i < configurations.length; i++)
			configurations[i].delete();
	}

	/**
	 * The Jess shortcut, as Run As and Debug As find it.
	 */
	public static LaunchShortcutExtension shortcut() {
		// Returns null when no shortcut has the id, and the caller's launch call then throws.
		Iterator it = DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchShortcuts().iterator();
		while (it.hasNext()) {
			LaunchShortcutExtension shortcut = (LaunchShortcutExtension) it.next();
			if (shortcut.getId().equals("gov.zenvirio.jess.debug.launching.shortcut"))
				return shortcut;
		}
		return null;
	}

	/**
	 * Waits for the first launch to end and gives what its Console shows.
	 */
	public static String consoleText() {
		final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Up to 20 s for the first launch to terminate; the assertion fails otherwise.
		assertTrue(TestHarness.waitFor(() -> manager.getLaunches().length > 0 && manager.getLaunches()[0].isTerminated(),
				20000));
		final String[] text = new String[1];
		// The console document can fill after the process ends. The wait therefore lasts until it
		// contains "lines", from the script's last printout, and its result is ignored so the
		// caller's assertEquals reports the text.
		TestHarness.waitFor(() -> {
			org.eclipse.ui.console.IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
			for (int i = 0; i < consoles.length; i++)
				if (consoles[i] instanceof IConsole
						&& ((IConsole) consoles[i]).getProcess().getLaunch() == manager.getLaunches()[0])
					text[0] = ((TextConsole) consoles[i]).getDocument().get();
			return text[0] != null && text[0].contains("lines");
		}, 10000);
		return text[0];
	}

	public void testRunAsOnEditor() throws Exception {
		IFile file = TestHarness.file("rules.clp", SCRIPT);
		shortcut().launch(BreakpointTest.open(file), ILaunchManager.RUN_MODE);
		assertEquals("Hello Ann\n2 lines\n", consoleText());
		ILaunchConfiguration configuration = DebugPlugin.getDefault().getLaunchManager().getLaunches()[0]
				.getLaunchConfiguration();
		// The script is stored by its name within the project, not as a full path.
		assertEquals("rules.clp", configuration.getAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, ""));
		assertEquals("jess", configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
	}

	public void testRunAsOnSelection() throws Exception {
		// A .jess file is launched from a selection, with no editor open.
		IFile file = TestHarness.file("facts.jess", SCRIPT);
		shortcut().launch(new StructuredSelection(file), ILaunchManager.RUN_MODE);
		assertEquals("Hello Ann\n2 lines\n", consoleText());
	}

	/**
	 * Answers the next "Not a Jess program" dialog and gives its text.
	 */
	static String[] answerNotJess() {
		final String[] message = new String[1];
		// The dialog's label texts are concatenated and the shell closed, so the modal dialog does
		// not block the launch call.
		TestHarness.answerDialog("Not a Jess program", shell -> {
			ArrayList labels = TestHarness.controls((Shell) shell, Label.class);
			message[0] = "";
			for (int i = 0; i < labels.size(); i++)
				message[0] += ((Label) labels.get(i)).getText();
			((Shell) shell).close();
		});
		return message;
	}

	public void testNotJessProgram() throws Exception {
		IFile file = TestHarness.file("notes.txt", SCRIPT);
		IEditorPart editor = BreakpointTest.open(file);
		// The answer must be armed before the launch, which does not return while the dialog is
		// open.
		String[] message = answerNotJess();
		shortcut().launch(editor, ILaunchManager.RUN_MODE);
		assertEquals("The active editor is not a Jess language editor.", message[0]);
		message = answerNotJess();
		shortcut().launch(new StructuredSelection(file), ILaunchManager.RUN_MODE);
		assertEquals("The selection is not a Jess language program.", message[0]);
		// Neither rejected attempt left a launch behind.
		assertEquals(0, DebugPlugin.getDefault().getLaunchManager().getLaunches().length);
	}

	private static void assertAborts(ILaunchConfiguration configuration, String message) {
		try {
			configuration.launch(ILaunchManager.RUN_MODE, null);
			fail(message);
		} catch (CoreException e) {
			assertEquals(message, e.getMessage());
		}
	}

	public void testDelegateAborts() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("gov.zenvirio.jess.debug.launching.Main").newInstance(null, "aborts");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "jess");
		// The project now exists, so the first abort concerns the script and not the project.
		TestHarness.project();
		assertAborts(configuration, "Jess script file not specified");
		configuration.setAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, "missing.clp");
		assertAborts(configuration, "Jess script file not found in project");
		// With the script set but the project name removed, the abort is about the project.
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
		assertAborts(configuration, "Project not specified");
	}
}
