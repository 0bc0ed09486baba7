/*
 * Checks the plugin's workbench parts: defaults set at start, the Welcome editor and its
 * show-once-per-version rule, the agent perspective, the status-bar menu, and the License and
 * Version dialogs. Dialogs are answered or closed by handlers registered before the action that
 * opens them. Welcome state lives in the configuration-scope preference node, which the tests
 * clear or edit to force each case.
 */
package com.alvazo.agent.ui;

import static com.alvazo.agent.Ui.button;
import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.find;
import static com.alvazo.agent.Ui.labels;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.prefs;
import static com.alvazo.agent.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Activator;
import com.alvazo.agent.Ui;
import com.alvazo.agent.core.AlvaZoConfig;
import com.alvazo.agent.prefs.ModelsPreferencePage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Start, Welcome page, perspective, status-bar menu, License, Version and Registration. */
class WorkbenchPartsTest {

	/**
	 * The Welcome editor counts as open if any editor reference on the page has its ID.
	 */
	private static boolean welcomeOpen() {
		return Arrays.stream(page().getEditorReferences()).map(IEditorReference::getId).anyMatch(WelcomeEditor.ID::equals);
	}

	@Test
	void startSetsDefaultsAndShowsWelcomeOncePerVersion() throws Exception {
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		// Each preference default comes from AlvaZoConfig; the model list is stored as one string
		// with a line per entry.
		assertEquals(AlvaZoConfig.defaultEndpointUrl(), prefs().getDefaultString("ollamaEndpoint"));
		assertEquals(AlvaZoConfig.defaultModel(), prefs().getDefaultString("model"));
		assertEquals(String.join("\n", AlvaZoConfig.modelsList()), prefs().getDefaultString("models"));
		assertEquals(AlvaZoConfig.defaultApiStyle(), prefs().getDefaultString("apiStyle"));

		// Clearing the configuration node forgets which version last showed Welcome, so the next
		// start must show it.
		ConfigurationScope.INSTANCE.getNode("com.alvazo.agent").clear();
		page().closeAllEditors(false);
		// WelcomeStartup must be registered as an org.eclipse.ui.startup extension, or the
		// workbench would never call it.
		assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.anyMatch(e -> WelcomeStartup.class.getName().equals(e.getAttribute("class"))));
		new WelcomeStartup().earlyStartup();
		waitFor(WorkbenchPartsTest::welcomeOpen);
		page().closeAllEditors(false);
		// A second start for the same version must not reopen Welcome; settle gives it the chance
		// to try before the check.
		new WelcomeStartup().earlyStartup();
		Ui.settle();
		assertFalse(welcomeOpen(), "shown once for this version");
		// A stored version different from the running one makes Welcome show again.
		ConfigurationScope.INSTANCE.getNode("com.alvazo.agent").put("welcome.shownVersion", "0.9.0");
		assertTrue(WelcomeEditor.shouldShowOnStartup(), "a new version shows it again");
	}

	@Test
	void welcomePageButtonsAndOptOut() throws Exception {
		assertTrue(WelcomeEditor.open(page()));
		Composite root = (Composite) find(page().getWorkbenchWindow().getShell(), Link.class).stream()
				.filter(l -> l.getText().contains("Get a license key")).findFirst().orElseThrow().getParent();
		assertTrue(labels(root).contains("Other\u2026 \u2192 AlvaZo Agent."));

		// Clicking the checkbox clears the show-after-update flag, and with it off even a changed
		// stored version keeps Welcome closed.
		click(button(root, "Show this page again after AlvaZo Agent is updated"));
		assertFalse(ConfigurationScope.INSTANCE.getNode("com.alvazo.agent").getBoolean("welcome.showAfterUpdate", true));
		ConfigurationScope.INSTANCE.getNode("com.alvazo.agent").put("welcome.shownVersion", "0.9.0");
		assertFalse(WelcomeEditor.shouldShowOnStartup());

		// The Preferences shell holds its PreferenceDialog as its data, which is how the handler
		// closes it.
		List<String> settings = Ui.onShell("Preferences", s -> ((PreferenceDialog) s.getData()).close());
		click(button(root, "Settings\u2026"));
		assertEquals(1, settings.size());
		List<String> license = Ui.answer("AlvaZo Agent \u2014 License", "Cancel");
		click(button(root, "License Key\u2026"));
		assertEquals(1, license.size());
		List<String> link = Ui.answer("AlvaZo Agent", "OK");
		// Selecting the link with the site address as the event text makes the page show that
		// address in a message.
		Event e = new Event();
		e.text = WelcomeEditor.SITE_URL;
		find(root, Link.class).get(0).notifyListeners(SWT.Selection, e);
		assertTrue(link.get(0).contains(WelcomeEditor.SITE_URL), "no browser opens here, so the page shows the address");
		click(button(root, "Open AlvaZo Agent Perspective"));
		assertEquals(AgentPerspective.ID, page().getPerspective().getId());
	}

	@Test
	void perspectiveLaysOutTheViews() throws Exception {
		PlatformUI.getWorkbench().showPerspective(AgentPerspective.ID, page().getWorkbenchWindow());
		// Resetting restores the layout the perspective defines, so views closed by other tests
		// are back for the check.
		page().resetPerspective();
		for (String id : new String[] { IPageLayout.ID_PROJECT_EXPLORER, ChatView.ID, ChangesView.ID, SkillsView.ID,
				IPageLayout.ID_PROBLEM_VIEW }) {
			assertNotNull(page().findViewReference(id), id);
		}
		assertEquals("Agent Chat", PlatformUI.getWorkbench().getViewRegistry().find(ChatView.ID).getLabel());
		assertTrue(Arrays.asList(page().getShowViewShortcuts()).containsAll(List.of(ChatView.ID, ChangesView.ID, SkillsView.ID)));
	}

	@Test
	void statusBarMenuOpensEachPart() throws Exception {
		Display display = Display.getCurrent();
		List<Menu> shown = new ArrayList<>();
		// The status-bar menu is not reachable from the widget tree, so a display filter catches
		// the first Menu shown and is removed once it has been found.
		Listener capture = e -> {
			if (e.widget instanceof Menu m) shown.add(m);
		};
		display.addFilter(SWT.Show, capture);
		Shell window = page().getWorkbenchWindow().getShell();
		window.forceActive();
		Ui.settle();
		ToolItem button = find(window, ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
				.filter(i -> i.getText().equals("AlvaZo")).findFirst().orElseThrow();
		click(button);
		waitFor(() -> !shown.isEmpty());
		display.removeFilter(SWT.Show, capture);
		MenuItem[] items = shown.get(0).getItems();
		// Index 5 is the separator; 7 opens Agent Chat, 6 Welcome, 4 Version, 3 Registration and 1
		// Models.
		assertEquals("[Settings\u2026, Models\u2026, License\u2026, Registration\u2026, Version\u2026, , Welcome, Open Agent Chat]",
				Arrays.stream(items).map(MenuItem::getText).toList().toString());

		page().hideView(page().findView(ChatView.ID));
		click(items[7]);
		assertNotNull(page().findView(ChatView.ID));
		page().closeAllEditors(false);
		click(items[6]);
		assertTrue(welcomeOpen());
		List<Object> pages = new ArrayList<>();
		Ui.onShell("Preferences", s -> {
			pages.add(((PreferenceDialog) s.getData()).getSelectedPage());
			s.close();
		});
		// Models… opens Preferences on the models page, which the handler records before closing
		// the shell.
		click(items[1]);
		assertTrue(pages.get(0) instanceof ModelsPreferencePage);
		List<String> version = Ui.answer("AlvaZo Agent \u2014 Version", "OK");
		click(items[4]);
		assertTrue(version.get(0).contains("Plugin version:"));
		// The system property sets the registration address, so the dialog shows it; the property
		// is cleared right after the click.
		System.setProperty("alvazo.registration.url", "http://127.0.0.1:9/register");
		List<String> registration = Ui.answer("AlvaZo Registration", "OK");
		click(items[3]);
		System.clearProperty("alvazo.registration.url");
		assertTrue(registration.get(0).contains("http://127.0.0.1:9/register"), "no browser opens here");
		// Hides the menu the filter caught, so it does not stay open for later tests.
		shown.get(0).setVisible(false);
	}

	@Test
	void licenseDialogDecodesAsYouTypeAndSaves() {
		LicenseDialog dialog = new LicenseDialog(page().getWorkbenchWindow().getShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		Text key = find(dialog.getShell(), Text.class).get(0);
		// The token expires 3 days plus 600 seconds from now, so the seconds that pass during the
		// test do not drop the count below 3 days.
		String jwt = Ui.jwt("{\"sub\":\"u1\",\"username\":\"ann\",\"email\":\"a@x.test\","
				+ "\"company\":\"Acme\",\"exp\":" + (Instant.now().getEpochSecond() + 3 * 86400 + 600) + "}");
		// Surrounding spaces are added to show they are ignored: the fields decode on each change,
		// and Save stores the trimmed key.
		key.setText(" " + jwt + " ");
		assertTrue(labels(dialog.getShell()).contains("u1\nUsername:\nann\nE-mail:\na@x.test\nCompany:\nAcme\nExpires:\n"));
		assertTrue(labels(dialog.getShell()).contains("License active \u2014 3 days left"));
		key.setText("abc");
		// Text without the header.payload.signature shape gets a format error instead of fields.
		assertTrue(labels(dialog.getShell()).contains("Not a JWT (expected header.payload.signature)"));
		key.setText(" " + jwt + " ");
		click(button(dialog.getShell(), "Save"));
		assertEquals(jwt, prefs().getString("licenseKey"));
		prefs().setValue("licenseKey", "");
	}

	@Test
	void versionDialogCopiesItsLines() {
		// A set endpoint shows up in the copied text followed by the API style in parentheses, and
		// with no key the License line reads that none is set.
		prefs().setValue("ollamaEndpoint", "http://127.0.0.1:9");
		VersionDialog dialog = new VersionDialog(page().getWorkbenchWindow().getShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		String shown = labels(dialog.getShell());
		for (String caption : new String[] { "Plugin version:", "Eclipse:", "Java:", "OS:", "Endpoint:", "Model:", "License:" }) {
			assertTrue(shown.contains(caption), caption);
		}
		click(button(dialog.getShell(), "Copy"));
		String copied = (String) new Clipboard(Display.getCurrent()).getContents(TextTransfer.getInstance());
		assertTrue(copied.contains("Endpoint: http://127.0.0.1:9 (" + prefs().getString("apiStyle") + ")\n"), copied);
		assertTrue(copied.contains("License: No license key set\n"));
		dialog.close();
		prefs().setToDefault("ollamaEndpoint");
	}
}
