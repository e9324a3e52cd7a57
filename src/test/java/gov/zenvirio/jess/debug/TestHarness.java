/*
 * Test-only Eclipse application: it starts the workbench, runs every *Test class of the test
 * fragment with JUnit on the UI thread, prints "N passed, N failed" on a line of its own and closes
 * the workbench; it exits with 1 on a failure. The helpers let tests wait for the workbench and
 * answer its modal dialogs.
 */
package gov.zenvirio.jess.debug;

import java.util.ArrayList;
import java.util.Enumeration;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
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
	private static int s_failed = 1;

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
						PlatformUI.getWorkbench().close();
					}
				});
			}
		});
		return s_failed == 0 ? EXIT_OK : Integer.valueOf(1);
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
		s_failed = result.getFailureCount();
		System.out.println((result.getRunCount() - s_failed) + " passed, " + s_failed + " failed");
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
}
