/*
 * A new "Jess Application" configuration made in the launch configuration dialog, with
 * JessMainTab as the tab group hands it on: its defaults, Browse buttons, isValid and Apply.
 */
package gov.zenvirio.jess.debug.launching;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.TestHarness;

import java.util.ArrayList;

import junit.framework.TestCase;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

public class JessMainTabTest extends TestCase {
	private Dialog m_dialog;

	/**
	 * The dialog of Run > Run Configurations…, with its New button at hand.
	 */
	static class Dialog extends LaunchConfigurationsDialog {
		Dialog() {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), DebugUIPlugin.getDefault()
					.getLaunchConfigurationManager().getLaunchGroup(IDebugUIConstants.ID_RUN_LAUNCH_GROUP));
		}

		void newConfiguration() {
			TestHarness.waitFor(() -> getNewAction().isEnabled(), 5000);
			getNewAction().run();
			TestHarness.waitFor(() -> getTabs() != null, 5000);
		}
	}

	protected void tearDown() throws Exception {
		m_dialog.close();
		new LaunchShortcutTest().tearDown();
	}

	/**
	 * Answers the next picker that the dialog opens: types the filter and presses OK once the
	 * picker has a choice, or closes it when none comes.
	 */
	private void choose(final String filter) {
		final Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			public void run() {
				Shell[] shells = m_dialog.getShell().getShells();
				if (shells.length == 0) {
					display.timerExec(200, this);
					return;
				}
				((Text) TestHarness.controls(shells[0], Text.class).get(0)).setText(filter);
				if (TestHarness.waitFor(() -> TestHarness.button(shells[0], "OK").isEnabled(), 5000))
					TestHarness.press(shells[0], "OK");
				else
					shells[0].close();
			}
		});
	}

	/**
	 * Opens the dialog on the Jess Application type and presses New; gives the new configuration's tabs.
	 */
	private ILaunchConfigurationTab[] newConfiguration() {
		m_dialog = new Dialog();
		m_dialog.setOpenMode(LaunchConfigurationsDialog.LAUNCH_CONFIGURATION_DIALOG_OPEN_ON_SELECTION);
		m_dialog.setInitialSelection(new StructuredSelection(DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("gov.zenvirio.jess.debug.launching.Main")));
		m_dialog.setBlockOnOpen(false);
		m_dialog.open();
		m_dialog.newConfiguration();
		return m_dialog.getTabs();
	}

	public void testNewConfiguration() throws Exception {
		IFile file = TestHarness.file("rules.clp", "(printout t \"hi\" crlf)\n");
		TestHarness.file("other.clp", "(printout t \"other\" crlf)\n");
		BreakpointTest.open(file);
		ILaunchConfigurationTab[] tabs = newConfiguration();
		assertTrue(tabs[1] instanceof JavaArgumentsTab);
		assertTrue(tabs[2] instanceof CommonTab);
		JessMainTab tab = (JessMainTab) tabs[0];
		ArrayList texts = TestHarness.controls(tab.getControl(), Text.class);
		final Text project = (Text) texts.get(0);
		final Text script = (Text) texts.get(1);
		Text mainClass = (Text) texts.get(2);
		// Defaults from the open editor, which the dialog shows once it has loaded them.
		TestHarness.waitFor(() -> project.getText().length() > 0, 5000);
		assertEquals("jess", project.getText());
		assertEquals("rules.clp", script.getText());
		assertEquals("jess.Main", mainClass.getText());
		assertTrue(tab.isValid(null));

		// isValid stops at the first fault, with its message.
		project.setText("nowhere");
		assertFalse(tab.isValid(null));
		assertEquals("The named project doesn't exist", tab.getErrorMessage());
		project.setText("");
		script.setText(" ");
		assertFalse(tab.isValid(null));
		assertEquals("Jess script must be specified", tab.getErrorMessage());
		// The Browse buttons fill the project and the script from their pickers.
		ArrayList buttons = TestHarness.controls(tab.getControl(), Button.class);
		assertEquals(2, buttons.size());
		choose("jess");
		((Button) buttons.get(0)).notifyListeners(SWT.Selection, null);
		assertEquals("jess", project.getText());
		choose("other");
		((Button) buttons.get(1)).notifyListeners(SWT.Selection, null);
		assertEquals("other.clp", script.getText());
		// An empty class fails, and the dialog's check at once puts jess.Main back.
		mainClass.setText("");
		assertEquals("jess.Main", mainClass.getText());
		assertTrue(tab.isValid(null));

		// Apply stores what the delegate reads.
		ILaunchConfiguration configuration = m_dialog.getTabViewer().handleApplyPressed();
		assertEquals("rules", configuration.getName());
		assertEquals("jess", configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
		assertEquals("other.clp", configuration.getAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, ""));
		assertEquals("jess.Main", configuration.getAttribute(JessLaunchConfigurationDelegate.JESS_CLASS_NAME, ""));
	}

	public void testDefaultsFromLibraryClass() throws Exception {
		// A class of a library archive has no resource; the project is still its Java project's.
		IType type = JavaCore.create(TestHarness.project()).findType("java.lang.String");
		((ISetSelectionTarget) BreakpointTest.page().showView(JavaUI.ID_PACKAGES))
				.selectReveal(new StructuredSelection(type));
		final Text project = (Text) TestHarness.controls(newConfiguration()[0].getControl(), Text.class).get(0);
		TestHarness.waitFor(() -> project.getText().length() > 0, 5000);
		assertEquals("jess", project.getText());
	}
}
