/*
 * Builds a new SWT popup menu on the active shell each time the command runs, and each item's
 * listener opens a preference page, a dialog, the registration page in an external browser, the
 * Welcome editor or the chat view. The menu is placed above the cursor using a fixed height and is
 * disposed after it hides, so no menu outlives one invocation.
 */
package com.alvazo.agent.ui;

import com.alvazo.agent.core.AlvaZoConfig;
import com.alvazo.agent.prefs.ModelsPreferencePage;

import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Pops up the AlvaZo status-bar menu: Settings…, Models…, License…, Registration…, Version…, then
 * (below a separator) Welcome, which opens the {@link WelcomeEditor}, and Open Agent Chat.
 */
public class StatusBarMenuHandler extends AbstractHandler {

	/** Menu entry count; the popup height below is a fixed estimate. */
	private static final int MENU_ITEM_COUNT = 7;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException when the event carries no active shell, so no menu is built in
		// that case.
		Shell shell = HandlerUtil.getActiveShellChecked(event);

		Menu menu = new Menu(shell, SWT.POP_UP);

		MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
		settingsItem.setText("Settings\u2026");
		settingsItem.addListener(SWT.Selection, ev -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					shell, "com.alvazo.agent.prefs", null, null);
			dialog.open();
		});

		MenuItem modelsItem = new MenuItem(menu, SWT.PUSH);
		modelsItem.setText("Models\u2026");
		modelsItem.addListener(SWT.Selection, ev -> {
			// The path lists both the root settings page and the Models page, so the dialog's tree
			// shows only those two, with Models selected.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					shell, ModelsPreferencePage.ID,
					new String[]{ "com.alvazo.agent.prefs", ModelsPreferencePage.ID }, null);
			dialog.open();
		});

		MenuItem licenseItem = new MenuItem(menu, SWT.PUSH);
		licenseItem.setText("License\u2026");
		licenseItem.addListener(SWT.Selection, ev -> new LicenseDialog(shell).open());

		MenuItem registrationItem = new MenuItem(menu, SWT.PUSH);
		registrationItem.setText("Registration\u2026");
		registrationItem.addListener(SWT.Selection, ev -> openRegistration(shell));

		MenuItem versionItem = new MenuItem(menu, SWT.PUSH);
		versionItem.setText("Version\u2026");
		versionItem.addListener(SWT.Selection, ev -> new VersionDialog(shell).open());

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem welcomeItem = new MenuItem(menu, SWT.PUSH);
		welcomeItem.setText("Welcome");
		welcomeItem.addListener(SWT.Selection, ev -> {
			// Guards against no active window; WelcomeEditor.open also returns false on a null
			// page, but getActivePage would otherwise be called on null.
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
				WelcomeEditor.open(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage());
			}
		});

		MenuItem openChatItem = new MenuItem(menu, SWT.PUSH);
		openChatItem.setText("Open Agent Chat");
		openChatItem.addListener(SWT.Selection, ev -> {
			// Any exception is swallowed here, including the NullPointerException when there is no
			// active window and a failure from showView.
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				if (page != null) {
					page.showView(ChatView.ID);
				}
			} catch (Exception e) {
				// No active window or the view could not be shown; ignore
			}
		});

		// Popup opens upward from the status-bar item: offset by the menu's estimated height so its
		// bottom edge sits at the cursor.
		Point cursor = Display.getCurrent().getCursorLocation();
		// Fixed estimate for the seven entries; it must change with the item list, or the menu's
		// bottom edge drifts away from the cursor.
		int menuHeight = 176;
		menu.setLocation(cursor.x, cursor.y - menuHeight);

		// Disposal is deferred because SWT.Hide can arrive before the chosen item's Selection
		// event, and disposing at once would lose that selection.
		menu.addListener(SWT.Hide, ev -> shell.getDisplay().asyncExec(menu::dispose));
		menu.setVisible(true);
		return null;
	}

	private void openRegistration(Shell shell) {
		String url = AlvaZoConfig.registrationUrl();
		try {
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			// A malformed URL or missing browser support lands in the catch, which shows the URL
			// as text instead.
			support.getExternalBrowser().openURL(new URL(url));
		} catch (Exception e) {
			// Fallback: show a message box with the URL
			MessageDialog.openInformation(shell, "AlvaZo Registration",
					"Could not open a browser automatically.\n\nPlease visit:\n" + url);
		}
	}
}
