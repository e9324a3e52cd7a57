/*
 * Test-only Eclipse application: it starts the workbench, runs every *Test class of the test
 * fragment with JUnit on the UI thread, prints "N passed, N failed" on a line of its own and ends
 * the process; it exits with 1 on a failure. The helpers let tests wait for the workbench and
 * answer its modal dialogs.
 */
package gov.zenvirio.jess.debug;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public class TestHarness implements IApplication {
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective";
			}
			public void postStartup() {
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						runTests();
					}
				});
			}
		});
		return EXIT_OK;
	}

	public void stop() {
	}

	private static void runTests() {
		ArrayList classes = new ArrayList();
		Enumeration entries = JessDebugPlugin.getDefault().getBundle().findEntries("gov", "*Test.class", true);
		while (entries.hasMoreElements()) {
			String path = ((URL) entries.nextElement()).getPath();
			try {
				classes.add(Class.forName(path.substring(1, path.length() - 6).replace('/', '.')));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			public void testStarted(Description description) {
				System.out.println("test " + description.getDisplayName());
			}
			public void testFailure(Failure failure) {
				System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
			}
		});
		Result result = core.run((Class[]) classes.toArray(new Class[classes.size()]));
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		// Launches or prompts that the tests leave may hold the workbench open: the run ends here.
		System.out.flush();
		Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
	}

	/**
	 * Runs the UI event loop until the condition holds or the time is up; gives the condition.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Once a shell with this title opens, hands it to the answer, which closes it, so a modal
	 * dialog does not hang the run.
	 */
	public static void answerDialog(final String title, final Consumer answer) {
		final Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if (shells[i].isVisible() && title.equals(shells[i].getText())) {
						answer.accept(shells[i]);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * The Java project "jess" of the test workspace, made on first use.
	 */
	public static IProject project() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("jess");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaRuntime.getDefaultJREContainerEntry() },
					project.getFullPath().append("bin"), null);
		}
		return project;
	}

	/**
	 * Writes a file of the project "jess".
	 */
	public static IFile file(String name, String contents) throws CoreException {
		IFile file = project().getFile(name);
		if (file.exists())
			file.setContents(new ByteArrayInputStream(contents.getBytes()), true, false, null);
		else
			file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
		return file;
	}

	/**
	 * The controls of a type below a control, in the order they were made.
	 */
	public static ArrayList controls(Control control, Class type) {
		ArrayList found = new ArrayList();
		if (type.isInstance(control))
			found.add(control);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++)
				found.addAll(controls(children[i], type));
		}
		return found;
	}

	/**
	 * Presses the button of a shell with that label.
	 */
	public static void press(Shell shell, String label) {
		button(shell, label).notifyListeners(SWT.Selection, null);
	}

	public static Button button(Shell shell, String label) {
		ArrayList buttons = controls(shell, Button.class);
		for (int i = 0; i < buttons.size(); i++)
			if (((Button) buttons.get(i)).getText().equals(label))
				return (Button) buttons.get(i);
		return null;
	}
}
