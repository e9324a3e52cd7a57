/*
 * Builds the "Jess Application" launch configuration tab, where the user names a workspace
 * project, a Jess script path relative to that project, and the main class to run. initializeFrom
 * fills the three text fields from a configuration, and performApply writes them back under the
 * same attribute keys. Every edit goes through one shared modify listener, so the launch dialog
 * refreshes and re-validates through isValid. The two Browse buttons share one selection listener
 * that dispatches on the event source to the project or script picker. setDefaults seeds a new
 * configuration from the current workbench selection or active editor: it picks the default VM and
 * the project and, for a .clp file, the script path and configuration name.
 */
package gov.zenvirio.jess.debug.launching;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ResourceListSelectionDialog;

public class JessMainTab extends AbstractLaunchConfigurationTab {
	/**
	 * Holds the project name, the script path relative to that project and the main class name;
	 * these exist only after createControl has run, and both performApply and the update methods
	 * dereference them.
	 */
	private Text m_projText;
	private Button m_projButton;
	private Text m_scriptText;
	private Text m_classText;
	private Button m_scriptButton;
	/**
	 * Shared by all three text fields, so every change, typed or set in code, asks the launch
	 * dialog to refresh its buttons and messages.
	 */
	private ModifyListener m_modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			updateLaunchConfigurationDialog();
		}
	};
	/**
	 * One listener serves both Browse buttons, so it tells them apart by comparing the event
	 * source with the stored button fields; a selection from any other widget is ignored.
	 */
	private SelectionAdapter m_selectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			Object source = e.getSource();
			if (source == m_scriptButton)
				scriptButtonPressed();
			else if (source == m_projButton)
				projectButtonPressed();
		}
	};

	/**
	 * Lays out a two-column grid where each label spans both columns on its own row. The following
	 * row holds a text field in the first column and, for project and script, a Browse button in
	 * the second. The class field has no button, so its row leaves the second cell empty.
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();

		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setFont(font);

		makeLabel(font, composite, "Project:");

		m_projText = makeText(font, composite);

		m_projButton = createPushButton(composite, "Browse", null);
		m_projButton.addSelectionListener(m_selectionListener);

		// The spacer spans both columns, so it takes a full row between the project group and the
		// script group.
		createVerticalSpacer(composite, 2);

		makeLabel(font, composite, "Jess script:");

		m_scriptText = makeText(font, composite);

		m_scriptButton = createPushButton(composite, "Browse", null);
		m_scriptButton.addSelectionListener(m_selectionListener);

		makeLabel(font, composite, "Jess main class:");

		m_classText = makeText(font, composite);
	}

	/**
	 * Every field made here fills its column horizontally and is wired to the shared modify
	 * listener, so later setText calls also trigger a dialog refresh.
	 */
	private Text makeText(Font font, Composite composite) {
		Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(data);
		text.setFont(font);
		text.addModifyListener(m_modifyListener);
		return text;
	}

	/**
	 * A horizontalSpan of 2 makes the label fill a whole grid row, which pushes the field created
	 * next onto the row below.
	 */
	private void makeLabel(Font font, Composite composite, String text) {
		GridData gd = new GridData();
		Label label = new Label(composite, SWT.NONE);
		label.setText(text);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		label.setFont(font);
	}

	/**
	 * Each setText done by the update methods fires the modify listener, so loading a
	 * configuration also refreshes the dialog.
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		updateProjectFromConfig(config);
		updateScriptFromConfig(config);
		updateClassFromConfig(config);
	}

	/**
	 * Stores the raw field text, untrimmed, under the same keys the update methods read; an empty
	 * field is stored as an empty string rather than removed.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, m_projText.getText());
		config.setAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, m_scriptText.getText());
		config.setAttribute(JessLaunchConfigurationDelegate.JESS_CLASS_NAME, m_classText.getText());
	}

	/**
	 * A missing attribute yields empty text; if the read fails, the error is logged and the field
	 * is still set to empty text.
	 */
	private void updateProjectFromConfig(ILaunchConfiguration config) {
		String projectName = "";
		try {
			projectName = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		}
		catch (CoreException ce) {
			JessDebugPlugin.log(ce);
		}
		m_projText.setText(projectName);
	}

	private void updateClassFromConfig(ILaunchConfiguration config) {
		String className = "";
		try {
			// A configuration without this attribute shows jess.Main, but a failed read leaves the
			// field empty, which isValid then rejects.
			className = config.getAttribute(JessLaunchConfigurationDelegate.JESS_CLASS_NAME,
					JessLaunchConfigurationDelegate.DEFAULT_JESS_CLASS_NAME);
		}
		catch (CoreException ce) {
			JessDebugPlugin.log(ce);
		}
		m_classText.setText(className);
	}

	private void updateScriptFromConfig(ILaunchConfiguration config) {
		String scriptName = "";
		try {
			scriptName = config.getAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, "");
		}
		catch (CoreException ce) {
			JessDebugPlugin.log(ce);
		}
		m_scriptText.setText(scriptName);
	}

	/**
	 * Cancelling the chooser gives null, which leaves the current project text untouched.
	 */
	private void projectButtonPressed() {
		IProject proj = chooseProject();
		if (proj == null)
			return;
		String projName = proj.getName();
		m_projText.setText(projName);
	}

	private void scriptButtonPressed() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Object rootOrProject = root;
		// The file picker is rooted at the named project when the project field has text, and
		// otherwise at the whole workspace.
		if (m_projText.getText().length() > 0) {
			IProject proj = root.getProject(m_projText.getText());
			if (proj != null)
				rootOrProject = proj;
		}

		// The workspace root and a project are both IContainer, so the cast holds for either
		// branch; the dialog lists files only.
		ResourceListSelectionDialog dialog = new ResourceListSelectionDialog(getShell(), (IContainer) rootOrProject, IResource.FILE);
		dialog.open();

		Object results[] = dialog.getResult();
		if (results != null && results.length > 0 && results[0] instanceof IFile) {
			IFile iFile = (IFile) results[0];

			// The stored script path is relative to its project. So when the picker was rooted at
			// the workspace root, which never equals a project, the project field is switched to
			// the file's project. For example, picking rules/main.clp in project B from the root
			// stores "rules/main.clp" and sets the project to B.
			String s = iFile.getProjectRelativePath().toString();
			m_scriptText.setText(s);
			if (!iFile.getProject().equals(rootOrProject)) {
				m_projText.setText(iFile.getProject().getName());
			}
		}
	}

	/**
	 * Lists every workspace project and preselects the one named in the project field. It returns
	 * the first chosen element on OK and null on cancel.
	 */
	private IProject chooseProject() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();
		ILabelProvider labelProvider = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle("Choose Project");
		dialog.setMessage("Choose the project contaning the Jess script to run");
		dialog.setElements(projects);
		IProject project = getProjectFromControl();
		if (project != null)
			dialog.setInitialSelections(new Object[] {project});
		if (dialog.open() == Window.OK) {
			return (IProject) dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * Blank text after trimming gives null; otherwise the result is the workspace handle for that
	 * name, which need not exist.
	 */
	private IProject getProjectFromControl() {
		String name = m_projText.getText().trim();
		if (name.length() < 1)
			return null;

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		return root.getProject(name);
	}

	/**
	 * Checks project, then script, then class, and stops at the first failure with its message
	 * shown. A blank project is accepted, and only a non-blank name with no existing project is
	 * rejected. Script and class are checked only for being non-blank.
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		setMessage(null);
	
		String name = m_projText.getText().trim();
		if (name.length() > 0) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject proj = root.getProject(name);
			if (!proj.exists()) {
				setErrorMessage("The named project doesn't exist");
				return false;
			}
		}
	
		name = m_scriptText.getText().trim();
		if (name.length() == 0) {
			setErrorMessage("Jess script must be specified");
			return false;
		}
	
		name = m_classText.getText().trim();
		if (name.length() == 0) {
			setErrorMessage("Jess class name must be specified");
			// Besides failing, this puts the default class name back into the field; that setText
			// fires the modify listener, so the dialog refreshes again with the restored value.
			m_classText.setText(JessLaunchConfigurationDelegate.DEFAULT_JESS_CLASS_NAME);
			return false;
		}

		return true;
	}

	/**
	 * Sets the VM first, then the project, then the script; initializeScriptAndName may also
	 * rename the working copy.
	 */
	private void initializeDefaults(IProject project, ILaunchConfigurationWorkingCopy config) {
		initializeDefaultVM(config);
		initializeProject(project, config);
		initializeScriptAndName(config);
	}

	/**
	 * A null or nonexistent project stores a null project name.
	 */
	protected void initializeProject(IProject project, ILaunchConfigurationWorkingCopy config) {
		String projectName = null;
		if ((project != null) && project.exists()) {
			projectName = project.getName();
		}
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectName);
	}

	/**
	 * With no project context only the VM is set, so the script and class attributes stay unset
	 * until initializeFrom shows jess.Main through the attribute default.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		IProject project = getContext();
		if (project == null) {
			//initialize with nothing
			initializeDefaultVM(config);
		}
		else {
			initializeDefaults(project, config);
		}
	}


	/**
	 * Get the current context for this tab, used to
	 * initialize defaults.
	 * @return Return the <code>IProject</code> associated
	 *         with the current selection.
	 */
	protected IProject getContext() {
		// A structured selection uses only its first element: a Java element maps to its
		// Java project (a class in a library archive has no resource of its own), and a
		// resource maps to its own project. Other element
		// types, or an empty selection, give null without consulting the editor. Only a
		// non-structured selection, such as selected text, falls back to the active editor's file.
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) selection;
				if (!ss.isEmpty()) {
					Object obj = ss.getFirstElement();
					if (obj instanceof IJavaElement) {
						return ((IJavaElement) obj).getJavaProject().getProject();
					}
					else if (obj instanceof IResource) {
						return ((IResource) obj).getProject();
					}
				}
			}
			else {
				IFile file = getFileBeingEdited();
				if (file != null)
					return file.getProject();
			}
		}
		return null;
	}

	/**
	 * Gives a file only when the active editor's input is file-based; other input kinds, no editor
	 * or no page all give null.
	 */
	protected IFile getFileBeingEdited() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			IEditorPart part = page.getActiveEditor();
			if (part != null) {
				IEditorInput editorInput = part.getEditorInput();
				if (editorInput instanceof IFileEditorInput)
					return ((IFileEditorInput) editorInput).getFile();
			}
		}
		return null;
	}

	private IWorkbenchPage getActivePage() {
		try {
			// A null default plugin or no active workbench window shows up as the
			// NullPointerException caught below, so callers simply receive null.
			IWorkbenchWindow window = JessDebugPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
			return window.getActivePage();
		}
		// No active workbench window
		catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * When the active editor shows a .clp file (the extension is matched ignoring case), its
	 * project-relative path is stored as the script. The configuration is renamed after the file's
	 * base name, which the dialog makes unique. E.g. src/Rules.CLP stores "src/Rules.CLP" and
	 * names the configuration "Rules" or an unused variant of it. The class attribute is always
	 * set to jess.Main.
	 */
	private void initializeScriptAndName(ILaunchConfigurationWorkingCopy config) {
		IFile file = getFileBeingEdited();
		if (file != null) {
			IPath path = file.getProjectRelativePath();
			String fileName = path.toString();
			if ("clp".equalsIgnoreCase(path.getFileExtension())) {
				config.setAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME, fileName);
				fileName = path.lastSegment();
				int lastDot = fileName.lastIndexOf('.');
				// The extension check means the last segment contains a dot, so lastDot is not -1
				// here.
				fileName = fileName.substring(0, lastDot);
				fileName = getLaunchConfigurationDialog().generateName(fileName);
				config.rename(fileName);
			}
		}

		config.setAttribute(JessLaunchConfigurationDelegate.JESS_CLASS_NAME,
				JessLaunchConfigurationDelegate.DEFAULT_JESS_CLASS_NAME);
	}

	/**
	 * Records the default VM by name and by type id; when there is no default VM, both attributes
	 * are set to null.
	 */
	private void initializeDefaultVM(ILaunchConfigurationWorkingCopy config) {
		IVMInstall vm = JavaRuntime.getDefaultVMInstall();
		if (vm == null) {
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME, (String) null);
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, (String) null);
		}
		else {
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME, vm.getName());
			config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, vm.getVMInstallType().getId());
		}
	}

	/**
	 * Used as this tab's title in the launch dialog.
	 */
	public String getName() {
		return "Jess Application";
	}
}
