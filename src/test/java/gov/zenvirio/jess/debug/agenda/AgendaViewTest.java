/*
 * The Agenda view in a debug session, and its Configure action's dialog.
 */
package gov.zenvirio.jess.debug.agenda;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.JessDebugPlugin;
import gov.zenvirio.jess.debug.TestHarness;
import gov.zenvirio.jess.debug.model.DebugSessionTest;

import java.lang.reflect.Field;
import java.util.ArrayList;

import junit.framework.TestCase;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

/**
 * Each test debugs SCRIPT to a breakpoint and compares the view's tree, rendered as indented text,
 * with an expected string. setUp and tearDown borrow DebugSessionTest's. tearDown also resets
 * AGENDA_VIEW_COUNT, so the count of 2 set by testConfigureAction does not carry into later tests.
 * The tree helpers reach the view's private m_tree field by reflection. assertTree waits on the
 * top level only, then expands once and compares the whole tree.
 */
public class AgendaViewTest extends TestCase {
	public static final String SCRIPT = "(assert (person (name Ann) (age 30)))\n" //
			+ "(assert (person (name Bob) (age 40)))\n" //
			+ "(assert (pet (kind cat)))\n" //
			+ "(defrule greet\n  (person (name ?n))\n  =>\n  (printout t \"Hi \" ?n crlf))\n" //
			+ "(defrule feed\n  (pet (kind ?k))\n  =>\n  (printout t \"Feed the \" ?k crlf))\n" //
			+ "(bind ?done yes)\n" //
			+ "(bind ?done again)\n";

	protected void setUp() throws Exception {
		new DebugSessionTest().setUp();
	}

	protected void tearDown() throws Exception {
		new DebugSessionTest().tearDown();
		JessDebugPlugin.getDefault().getPluginPreferences().setToDefault(JessDebugPlugin.AGENDA_VIEW_COUNT);
	}

	/**
	 * The tree of a Jess view, its items' text each on a line, indented by depth; only the top
	 * level unless expanded.
	 */
	public static String tree(IViewPart view, boolean expand) throws Exception {
		// getDeclaredField looks only at the view's own class, not its superclasses. A view
		// without m_tree throws NoSuchFieldException.
		Field field = view.getClass().getDeclaredField("m_tree");
		field.setAccessible(true);
		TreeViewer viewer = (TreeViewer) field.get(view);
		// Expanding first makes the nested items exist before they are read.
		if (expand)
			viewer.expandAll();
		return items(viewer.getTree().getItems(), "", expand);
	}

	/**
	 * Each depth adds one space of indent: "MAIN::greet <Fact-1>" at depth 0, " <Fact-1>" at 1, "
	 * name = Ann" at 2.
	 */
	private static String items(TreeItem[] items, String indent, boolean deep) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < items.length; i++)
			text.append(indent).append(items[i].getText()).append('\n')
					.append(deep ? items(items[i].getItems(), indent + " ", deep) : "");
		return text.toString();
	}

	/**
	 * Waits for the view to show the top of the tree, then checks the whole. Expanding at each
	 * look would keep the display busy, and the view's own updates waiting.
	 */
	public static void assertTree(final IViewPart view, final String expected) throws Exception {
		// Drops every line that starts with a space, leaving the top level; GREET reduces to
		// "MAIN::greet <Fact-1>\nMAIN::greet <Fact-2>\n".
		final String top = expected.replaceAll("(?m)^ .*\n", "");
		// The wait's result is ignored. On timeout, the assertEquals below fails and shows the
		// actual tree.
		TestHarness.waitFor(() -> {
			try {
				// An exception, such as the tree not yet existing, counts as not ready.
				return tree(view, false).equals(top);
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		assertEquals(expected, tree(view, true));
	}

	/**
	 * The Agenda view's tree for the two greet activations of SCRIPT.
	 */
	static final String GREET = "MAIN::greet <Fact-1>\n MAIN::greet\n <Fact-1>\n  __head = person\n  name = Ann\n  age = 30\n"
			+ "MAIN::greet <Fact-2>\n MAIN::greet\n <Fact-2>\n  __head = person\n  name = Bob\n  age = 40\n";

	/**
	 * Runs the view menu's Configure... action.
	 */
	private static void configure(IViewPart view) {
		((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager()
				.find("gov.zenvirio.jess.debug.agenda.ConfigureAction")).getAction().run();
	}

	public void testAgendaAtSuspend() throws Exception {
		// The view is shown before debugging, so it is open when the session suspends.
		final IViewPart view = BreakpointTest.page().showView("gov.zenvirio.jess.debug.agenda.AgendaView");
		DebugSessionTest.debug("agenda.clp", SCRIPT, new int[] { 12 });
		assertTree(view, GREET + "MAIN::feed <Fact-3>\n MAIN::feed\n <Fact-3>\n  __head = pet\n  kind = cat\n");
	}

	public void testConfigureAction() throws Exception {
		final IViewPart view = BreakpointTest.page().showView("gov.zenvirio.jess.debug.agenda.AgendaView");
		// One-element array and list, so the dialog answer, which runs later from a timer, can
		// hand values back.
		final String[] shown = new String[1];
		final ArrayList errors = new ArrayList();
		// Registered before configure, because the modal dialog keeps configure from returning
		// until the answer closes it.
		TestHarness.answerDialog("Customize Agenda View", dialog -> {
			Text input = (Text) TestHarness.controls((Shell) dialog, Text.class).get(0);
			Text error = (Text) TestHarness.controls((Shell) dialog, Text.class).get(1);
			shown[0] = input.getText();
			// Values are typed in turn and the error text read after each. They are empty, not a
			// number, zero, too large for an int, and a valid 2. The valid 2 leaves the error
			// blank, which shows as the empty entry in the expected list.
			String[] values = { "", "ten", "0", "99999999999", "2" };
			for (int i = 0; i < values.length; i++) {
				input.setText(values[i]);
				errors.add(error.getText().trim());
			}
			// OK's enabled state is recorded after the last, valid value.
			errors.add(String.valueOf(TestHarness.button((Shell) dialog, "OK").getEnabled()));
			TestHarness.press((Shell) dialog, "OK");
		});
		configure(view);
		// 10 is the preference's default, since tearDown resets it after each test.
		assertEquals("10", shown[0]);
		assertEquals("[Empty string, Not an integer, Not positive, Invalid integer, , true]",
				errors.toString());
		assertEquals(2, JessDebugPlugin.getDefault().getPluginPreferences().getInt(JessDebugPlugin.AGENDA_VIEW_COUNT));

		// The next suspend asks for two activations.
		DebugSessionTest.debug("configured.clp", SCRIPT, new int[] { 12 });
		// With the count at 2, only the two greet activations come back, and feed's entry is gone.
		assertTree(view, GREET);

		// Cancel changes nothing.
		TestHarness.answerDialog("Customize Agenda View", dialog -> {
			((Text) TestHarness.controls((Shell) dialog, Text.class).get(0)).setText("5");
			// The value 5 is typed but Cancel is pressed, so the stored count stays 2.
			TestHarness.press((Shell) dialog, "Cancel");
		});
		configure(view);
		assertEquals(2, JessDebugPlugin.getDefault().getPluginPreferences().getInt(JessDebugPlugin.AGENDA_VIEW_COUNT));
	}
}
