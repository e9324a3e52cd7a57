/*
 * Launches a Jess program from the active editor or from the current selection. Either entry point
 * accepts only a file whose extension is clp or jess. doLaunch then creates and saves a new launch
 * configuration of the Jess type, named after the file and holding the project-relative file path
 * and the project name. It hands that configuration to DebugUITools in the requested mode. Any
 * other input, or a failure to create the configuration, is reported in an error dialog.
 */
package gov.zenvirio.jess.debug.launching;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * {@link ILaunchShortcut} for Jess
 * 
 */
public class JessApplicationLaunchShortcut implements ILaunchShortcut
{
	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.ui.IEditorPart, java.lang.String)
	 */
	public void launch( IEditorPart editor, String mode )
	{
		IEditorInput input = editor.getEditorInput();
		if( input instanceof IFileEditorInput )
		{
			IFileEditorInput fileInput = (IFileEditorInput) input;
			IFile target = fileInput.getFile();
			// getFileExtension gives the text after the last dot, or null when there is none.
			// Putting the literal first makes null simply fail the check: rules.clp launches,
			// while rules.txt or a file with no extension falls through to the error.
			if( "clp".equals( target.getFileExtension() ) || "jess".equals( target.getFileExtension() ) )
			{
				doLaunch( target, mode );
				return;
			}
		}

		error( "The active editor is not a Jess language editor." );
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.jface.viewers.ISelection, java.lang.String)
	 */
	public void launch( ISelection selection, String mode )
	{
		if( selection instanceof IStructuredSelection )
		{
			IStructuredSelection ss = (IStructuredSelection) selection;
			Object[] objects = ss.toArray();
			if( objects.length > 0 )
			{
				IAdapterManager adapterManager = Platform.getAdapterManager();
				// Only the first selected object is adapted to IFile.
				IFile target = (IFile) adapterManager.getAdapter( objects[ 0 ], IFile.class );
				// getAdapter returns null when the first selected object has no IFile adapter,
				// which leads to the error dialog.
				if (target != null) {
					if ("clp".equals(target.getFileExtension())
							|| "jess".equals(target.getFileExtension())) {
						doLaunch(target, mode);
						return;
					}
				}
			}
		}

		error( "The selection is not a Jess language program." );
	}


	private void doLaunch( IFile target, String mode )
	{
		ILaunchConfiguration config = getLaunchConfiguration( target );
		if( config != null )
		{
			DebugUITools.launch( config, mode );
		}
	}

	/**
	 * Creates and saves a new launch configuration for launching the
	 * specified Jess program file.
	 * 
	 * @param program the program file to create a configuration for
	 * @return the saved launch configuration, or null if it couldn't be created
	 */
	private ILaunchConfiguration getLaunchConfiguration( IFile program )
	{
		ILaunchConfiguration config = null;
		ILaunchConfigurationWorkingCopy wc = null;
		try
		{
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType configType = launchManager.getLaunchConfigurationType( "gov.zenvirio.jess.debug.launching.Main" );
			String name = program.getName();
			// A null container stores the configuration in the workspace metadata rather than in a
			// project file; its name is the file name, such as rules.clp.
			wc = configType.newInstance( null, name );
			
			// Set the jess file and the project
			IProject project = program.getProject();
			// JessLaunchConfigurationDelegate later resolves this relative path with findMember in
			// the named project, so the two attributes must match the same project.
			wc.setAttribute( JessLaunchConfigurationDelegate.JESS_FILE_NAME, program.getProjectRelativePath().toString() );
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
			
			// doSave persists the working copy and returns the saved configuration that
			// DebugUITools launches.
			config = wc.doSave();
			return config;
		}
		catch( CoreException ce )
		{
			// Returning null after the dialog makes doLaunch skip the launch.
			error("Couldn't create launch configuration");
			return null;
		}
	}
	
	private void error( String error )
	{
		// The dialog is parented to the active workbench window's shell.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		MessageDialog.openError( shell, "Not a Jess program", error );
	}
}
