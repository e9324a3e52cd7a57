package gov.zenvirio.jess.debug.launching;

import gov.zenvirio.jess.JessPlugin;
import gov.zenvirio.jess.debug.model.JessDebugTarget;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Launch configuration delegate for Jess
 * 
 *         This delegate is used to launch Jess programs. The delegate 
 *         verifies the VM and the Jess script, builds the classpath, and 
 *         in debug mode attaches a Jess debug target to the launched process.
 */
public class JessLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate
{
	/** Name of the main jess file. */
	public static final String JESS_FILE_NAME = "gov.zenvirio.jess.editor.launching.jessFileName"; //$NON-NLS-1$

	/**
	 * Attribute naming the main class to run. When it is unset, jess.Main is used; the value is
	 * trimmed.
	 */
	public static final String JESS_CLASS_NAME = "gov.zenvirio.jess.editor.launching.jessClassName"; //$NON-NLS-1$

	/** Default main class of the jess engine */
	static final String DEFAULT_JESS_CLASS_NAME = "jess.Main"; //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org
	 * .eclipse.debug.core.model.ILaunchConfiguration,
	 * org.eclipse.debug.core.ILaunch,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch( ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor )
			throws CoreException
	{
		// Get VM install and runner
		if( configuration == null )
		{
			// abort throws CoreException, so the code after each abort never runs with a missing
			// value.
			abort( "No launch configuration specified", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_LAUNCH_CONFIG );
		}
		IVMInstall vm = verifyVMInstall( configuration );

		File workingDir = verifyWorkingDirectory( configuration );
		String workingDirName = workingDir == null ? null : workingDir.getAbsolutePath();

		// The runner is always taken in run mode, even for debug launches. Debugging goes through
		// the ports passed as -debugPorts, not a Java debug connection.
		IVMRunner runner = vm.getVMRunner( ILaunchManager.RUN_MODE );
		if( runner == null )
		{
			abort( "VM runner does not exist", null, IJavaLaunchConfigurationConstants.ERR_VM_RUNNER_DOES_NOT_EXIST );
		}

		// Set up the class path
		String[] classpath = getClasspath( configuration );

		String className = configuration.getAttribute( JESS_CLASS_NAME, DEFAULT_JESS_CLASS_NAME).trim();

		VMRunnerConfiguration runConfig = new VMRunnerConfiguration( className, classpath );
		runConfig.setWorkingDirectory( workingDirName );
		runConfig.setBootClassPath( getBootpath( configuration ) );
		Map vmAttributesMap = getVMSpecificAttributesMap( configuration );
		runConfig.setVMSpecificAttributesMap( vmAttributesMap );

		addVMArguments(runConfig, configuration );	
		
		// Ports must be chosen before the VM starts because they travel on its command line. The
		// same array goes to JessDebugTarget so both ends agree. It is null in run mode.
		int[] ports = addProgramArguments(runConfig, configuration, mode );

		runner.run( runConfig, launch, monitor );

		IProcess[] processes = launch.getProcesses();

		if( processes.length < 1 )
		{
			abort( "Couldn't start VM", null, -1 );
		}

		if( ILaunchManager.DEBUG_MODE.equals( mode ) )
		{
			try
			{
				// Only the first process gets a debug target.
				IProcess process = processes[ 0 ];
				IDebugTarget target = new JessDebugTarget( launch, process, ports );
				launch.addDebugTarget( target );
			}
			catch( IOException ioe )
			{
				abort( "Can't connect to debugged process:" + ioe.getMessage(), ioe, -1 ); //$NON-NLS-1$
			}
		}

		monitor.done();
	}

	private int[] addProgramArguments( VMRunnerConfiguration runConfig, ILaunchConfiguration configuration, String mode ) throws CoreException
	{
		// The script is checked first, so a missing script aborts before any ports are picked.
		String jessFileName = verifyJessScript( configuration );

		ArrayList arguments = new ArrayList();
		
		// Resulting order is the debug ports, then user arguments, then the script path last, e.g.
		// -debugPorts 50123 50124 a b /abs/rules.clp.
		int[] ports = addDebugArguments( arguments, mode );
		
		addProgramArguments( arguments, configuration );

		arguments.add( jessFileName );
				
		runConfig.setProgramArguments((String [])arguments.toArray(new String[arguments.size()]));
		
		return ports;
	}

	/**
	 * Get the classpath elements for the program to run.
	 * <p>
	 * The Jess and JSR-94 jars, where available, are added to the elements
	 * returned by the superclass.
	 * </p>
	 * 
	 * @param configuration
	 *            Application launch configuration
	 * @return A list of strings representing the classpath elements required
	 *         to run the application
	 * @throws CoreException
	 *             if unable to build the path
	 */
	public String[] getClasspath( ILaunchConfiguration configuration ) throws CoreException
	{
		// Plugin jars are appended after the project classpath, so project entries come first. A
		// jar that isn't found is skipped without error.
		ArrayList list = new ArrayList( Arrays.asList( super.getClasspath( configuration ) ) );

		URL url = JessPlugin.getDefault().getJarFile( "jess.jar" );
		if( url != null )
		{
			list.add( url.getPath() );
		}

		url = JessPlugin.getDefault().getJarFile( "jsr94.jar" );
		if( url != null )
		{
			list.add( url.getPath() );
		}

		return (String[]) list.toArray( new String[ list.size() ] );
	}

	private void addVMArguments( VMRunnerConfiguration runConfig, ILaunchConfiguration configuration ) throws CoreException
	{
		// Handle VM arguments.  Allow for variable substitution.
		String vmArguments = getVMArguments( configuration );                                
		// Variables are substituted before parsing, so a variable that expands to several words
		// becomes several arguments.
		vmArguments = 
			VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(vmArguments);
		String[] parsedArguments = DebugPlugin.parseArguments(vmArguments);
		
		runConfig.setVMArguments(parsedArguments);		
	}

	private void addProgramArguments( ArrayList arguments, ILaunchConfiguration configuration ) throws CoreException
	{
		// Handle program arguments.  Allow for variable substitution.
		String programArguments = configuration.getAttribute( IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "" ).trim();
		// Empty or whitespace-only program arguments skip substitution and add nothing.
		if( programArguments.length() > 0 )
		{
			programArguments = 
				VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(programArguments);
			String[] parsedArguments = DebugPlugin.parseArguments(programArguments);
			arguments.addAll( Arrays.asList( parsedArguments ) );
		}
	}

	/**
	 * Verify the Jess program or script exists.
	 * 
	 * @param configuration
	 *            launch configuration
	 * @return absolute path of the script file
	 * @throws CoreException
	 *             if the file does not exist or is not specified
	 */
	private String verifyJessScript( ILaunchConfiguration configuration ) throws CoreException
	{
		// The null default detects an unset attribute. getJessScriptResource reads it again with a
		// "" default only after this check has passed.
		String jessFileName = configuration.getAttribute( JESS_FILE_NAME, (String) null );
		if( jessFileName == null )
		{
			abort( "Jess script file not specified", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE );
		}

		IResource resource = getJessScriptResource( configuration );

		IPath path = resource.getLocation();
		File file = path.toFile();
		String absolutePath = null;
		// The file may be in the workspace yet missing on disk; that also aborts.
		if( file.exists() )
		{
			absolutePath = file.getAbsolutePath();
		}
		else
		{
			abort( "Jess script file not found in filesystem", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE );
		}
		return absolutePath;
	}

	/**
	 * Find the Jess script file in the configured project.
	 * 
	 * @param configuration
	 *            launch configuration
	 * @throws CoreException
	 *             if the project or the file is not found
	 */
	private IFile getJessScriptResource( ILaunchConfiguration configuration ) throws CoreException
	{
		String jessFileName = configuration.getAttribute( JESS_FILE_NAME, "" );

		IJavaProject project = getJavaProject( configuration );
		if( project == null )
		{
			abort( "Project not specified", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_PROJECT );
		}
		IProject p = project.getProject();

		IFile result = (IFile) p.findMember( jessFileName );
		if( result == null )
		{
			abort( "Jess script file not found in project", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE );
		}
		return result;
	}	
	
	/**
	 * In debug mode, find two free TCP ports and add them to the arguments.
	 * One port is for the debug connection.  The other is for the event
	 * callback connection.
	 * 
	 * @return the two port numbers, or null if not in debug mode
	 * @exception CoreException if no two free ports are found
	 */
	int[] addDebugArguments( ArrayList arguments, String mode ) throws CoreException
	{
		// Outside debug mode nothing is added and null is returned.
		if( ILaunchManager.DEBUG_MODE.equals( mode ) )
		{
			int[] ports = findPorts();
			
			arguments.add( "-debugPorts" );
			arguments.add( String.valueOf( ports[ 0 ] ) );
			arguments.add( String.valueOf( ports[ 1 ] ) );
			
			return ports;
		}
		return null;
	}
	
	private int[] findPorts() throws CoreException
	{
		ServerSocket debugSocket;
		ServerSocket eventSocket;
		try
		{
			// if both of these constructors return successfully
			// the two ports should be free to use.
			debugSocket = new ServerSocket( 0 );
			eventSocket = new ServerSocket( 0 );
			try
			{
				int [] out = new int[2];
				out[0] = debugSocket.getLocalPort();
				out[1] = eventSocket.getLocalPort();
				return out;
			}
			finally
			{
				// Both sockets are closed before returning so the launched process can bind the
				// ports.
				debugSocket.close();
				eventSocket.close();
			}
		}
		catch( IOException ex )
		{
			abort( "Can't find free TCP ports for connection to debugged process.", ex, -1 );
			// Not reached, because abort throws; the return only satisfies the compiler.
			return null;
		}		
	}
}
