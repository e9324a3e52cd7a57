/*
 * The tabs of a "Jess Application" launch configuration: the Jess main tab, the Java arguments
 * tab for the program and VM arguments that the delegate reads, and the common tab.
 */
package gov.zenvirio.jess.debug.launching;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;

public class JessTabGroup extends AbstractLaunchConfigurationTabGroup {
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] {
			new JessMainTab(), new JavaArgumentsTab(), new CommonTab() });
	}
}
