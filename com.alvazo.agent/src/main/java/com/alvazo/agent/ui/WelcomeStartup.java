package com.alvazo.agent.ui;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Runs at startup and opens {@link WelcomeEditor} in the active (or first) window once per
 * installed version of the feature.
 */
public class WelcomeStartup implements IStartup {

	@Override
	public void earlyStartup() {
		// Nothing to show - decided without touching the Display.
		try {
			// The preference check comes first, so nothing is queued on the UI thread when there
			// is nothing to show.
			if (!WelcomeEditor.shouldShowOnStartup()) {
				return;
			}
		} catch (RuntimeException e) {
			return; // Preferences unavailable; the status-bar Welcome item still opens the page
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// earlyStartup runs on a background thread, so opening the editor goes through the
		// Display.
		workbench.getDisplay().asyncExec(() -> {
			// The workbench may have begun shutting down before this runnable ran.
			if (workbench.isClosing()) {
				return;
			}
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			// The active window can be null during startup; the first open window is used instead.
			if (window == null && workbench.getWorkbenchWindowCount() > 0) {
				window = workbench.getWorkbenchWindows()[0];
			}
			if (window == null) {
				return; // no window yet; not marked shown, so the next start tries again
			}
			// Mark it only once the page really opened, so a failed open is retried on the next start.
			if (WelcomeEditor.open(window.getActivePage())) {
				WelcomeEditor.markShown();
			}
		});
	}
}
