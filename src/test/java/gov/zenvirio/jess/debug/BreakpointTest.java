/*
 * Toggling a Jess line breakpoint by a double-click in the editor's ruler and by the Toggle
 * Breakpoint command (Ctrl+Shift+B), as the workbench runs them.
 */
package gov.zenvirio.jess.debug;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import junit.framework.TestCase;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Both tests make breakpoints the way the workbench would. The ruler path sends synthetic SWT
 * mouse events to the editor's ruler, and the command path runs the command id through the editor
 * site's handler service. Markers, annotations and the Breakpoints view change in later UI events,
 * not within the triggering call, so every check polls with TestHarness.waitFor for up to five
 * seconds. tearDown deletes every Jess breakpoint and closes all editors, so each test starts with
 * no breakpoints; assertBreakpointOn relies on this when it reads index 0.
 */
public class BreakpointTest extends TestCase {
	static final String SCRIPT = "(bind ?x 1)\n(bind ?y 2)\n(printout t ?x ?y crlf)\n";

	public void tearDown() throws Exception {
		// The true argument also deletes the breakpoints' markers, so no marker is left in the
		// file for the next test.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(JessDebugPlugin.getBreakpoints(), true);
		// false discards unsaved changes without a prompt, so no modal save dialog blocks the run.
		page().closeAllEditors(false);
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static ITextEditor open(IFile file) throws Exception {
		return (ITextEditor) IDE.openEditor(page(), file);
	}

	/**
	 * Double-clicks the ruler beside a line, 1-based, as the mouse does.
	 */
	static void doubleClickRuler(ITextEditor editor, int line) {
		// The events go to the first child of the ruler's composite, not to the composite itself.
		Control ruler = ((Composite) ((IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class)).getControl())
				.getChildren()[0];
		Event event = new Event();
		event.button = 1;
		event.x = 2;
		event.y = ((StyledText) editor.getAdapter(Control.class)).getLinePixel(line - 1) + 2;
		// Down and up come before the double-click, in the order SWT delivers them for a real
		// double-click.
		ruler.notifyListeners(SWT.MouseDown, event);
		ruler.notifyListeners(SWT.MouseUp, event);
		ruler.notifyListeners(SWT.MouseDoubleClick, event);
	}

	private void assertBreakpointOn(int line) throws Exception {
		// Exactly one breakpoint is expected, because tearDown left none.
		assertTrue(TestHarness.waitFor(() -> JessDebugPlugin.getBreakpoints().length == 1, 5000));
		IBreakpoint breakpoint = JessDebugPlugin.getBreakpoints()[0];
		assertTrue(breakpoint instanceof JessDebugLineBreakpoint);
		assertEquals(line, ((ILineBreakpoint) breakpoint).getLineNumber());
	}

	public void testRulerDoubleClickTogglesBreakpoint() throws Exception {
		ITextEditor editor = open(TestHarness.file("ruler.clp", SCRIPT));
		// Checks that the .clp file opened in the Jess editor and not a plain text editor; the
		// ruler clicks below depend on that.
		assertEquals("gov.zenvirio.jess.editor", editor.getSite().getId());
		doubleClickRuler(editor, 2);
		assertBreakpointOn(2);
		// It shows in the ruler and in the Breakpoints view.
		final IBreakpoint breakpoint = JessDebugPlugin.getBreakpoints()[0];
		final IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		// The breakpoint counts as shown in the ruler once the annotation model holds a
		// MarkerAnnotation on the breakpoint's own marker.
		assertTrue(TestHarness.waitFor(() -> {
			Iterator it = model.getAnnotationIterator();
			while (it.hasNext()) {
				Object annotation = it.next();
				if (annotation instanceof MarkerAnnotation
						&& ((MarkerAnnotation) annotation).getMarker().equals(breakpoint.getMarker()))
					return true;
			}
			return false;
		}, 5000));
		// Showing the Breakpoints view makes it the active part. For that reason the editor is
		// activated again before the second click.
		IDebugView view = (IDebugView) page().showView(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		final Tree tree = (Tree) view.getViewer().getControl();
		// One row in the view's tree for the one breakpoint.
		assertTrue(TestHarness.waitFor(() -> tree.getItemCount() == 1, 5000));
		page().activate(editor);
		// A second double-click on the same line removes the breakpoint, so both the manager and
		// the view drop back to zero.
		doubleClickRuler(editor, 2);
		assertTrue(TestHarness.waitFor(() -> JessDebugPlugin.getBreakpoints().length == 0, 5000));
		assertTrue(TestHarness.waitFor(() -> tree.getItemCount() == 0, 5000));
	}

	public void testToggleBreakpointCommand() throws Exception {
		PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE,
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		ITextEditor editor = open(TestHarness.file("command.clp", SCRIPT));
		editor.selectAndReveal(editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineOffset(2), 0);
		IHandlerService handlers = (IHandlerService) editor.getSite().getService(IHandlerService.class);
		handlers.executeCommand("org.eclipse.debug.ui.commands.ToggleBreakpoint", null);
		assertBreakpointOn(3);
		// Running the command again on the same caret line removes the breakpoint.
		handlers.executeCommand("org.eclipse.debug.ui.commands.ToggleBreakpoint", null);
		assertTrue(TestHarness.waitFor(() -> JessDebugPlugin.getBreakpoints().length == 0, 5000));
		// A file outside the workspace has no resource to hold a marker: the toggle sets nothing.
		File outside = File.createTempFile("outside", ".clp");
		Files.write(outside.toPath(), SCRIPT.getBytes());
		// Opens the temp file by URI with the same editor id as the first editor. The true
		// argument activates it, so the next command runs against this editor.
		IDE.openEditor(page(), outside.toURI(), editor.getSite().getId(), true);
		handlers.executeCommand("org.eclipse.debug.ui.commands.ToggleBreakpoint", null);
		// Checked at once, with no wait, since nothing is expected to appear.
		assertEquals(0, JessDebugPlugin.getBreakpoints().length);
	}
}
