package com.alvazo.agent.ui;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.AlvaZoConfig;
import com.alvazo.agent.prefs.ModelsPreferencePage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.EditorPart;
import org.osgi.framework.Version;

/**
 * Getting-started content opened as an editor, from {@link StatusBarMenuHandler}'s <em>Welcome</em>
 * item or at startup by {@link WelcomeStartup}.
 *
 * Every word-wrapped label is pinned to the width of a content column, and that column is sized to
 * the editor area ({@link #relayout}), between a minimum and a maximum width.
 *
 * Opening on startup is remembered per installed version; {@link #releaseVersion} leaves out the
 * bundle version's qualifier.
 */
public class WelcomeEditor extends EditorPart {

	public static final String ID = "com.alvazo.agent.welcome";
	/** Where the page points. */
	static final String SITE_URL = "https://agent-vendor.example";
	/** The Eclipse Marketplace listing, for the review link. */
	static final String MARKETPLACE_URL = "https://marketplace.eclipse.org/content/alvazo-coding-agent";

	/**
	 * Stored in configuration scope, so the values are shared by every workspace run from this
	 * installation.
	 */
	private static final String KEY_SHOWN_VERSION = "welcome.shownVersion";
	private static final String KEY_SHOW_AFTER_UPDATE = "welcome.showAfterUpdate";

	private LocalResourceManager resources;
	private ScrolledComposite scroller;
	private Composite page;
	private GridData columnData;

	private static IEclipsePreferences state() {
		return ConfigurationScope.INSTANCE.getNode(Activator.PLUGIN_ID);
	}

	/** The bundle version as major.minor.micro, without the qualifier. */
	static String releaseVersion() {
		Version v = Activator.getDefault().getBundle().getVersion();
		// Dropping the qualifier keeps a rebuild of the same release from reopening the page:
		// "1.2.3.qualifier" gives "1.2.3".
		return v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
	}

	/** True for a first run, and for a later version the page has not been shown for yet - unless the
	 *  user has turned that off on the page. */
	static boolean shouldShowOnStartup() {
		IEclipsePreferences s = state();
		String shown = s.get(KEY_SHOWN_VERSION, null);
		// With no version recorded, the page is shown even when the opt-out box was cleared.
		if (shown == null) {
			return true;
		}
		// Any stored version that differs, older or newer, counts as an update; the opt-out
		// defaults to true.
		return !shown.equals(releaseVersion()) && s.getBoolean(KEY_SHOW_AFTER_UPDATE, true);
	}

	/** Remember the shown version - called only once the page really opened, so a failed open tries again next start. */
	static void markShown() {
		IEclipsePreferences s = state();
		s.put(KEY_SHOWN_VERSION, releaseVersion());
		flush(s);
	}

	private static boolean showAfterUpdate() {
		return state().getBoolean(KEY_SHOW_AFTER_UPDATE, true);
	}

	private static void setShowAfterUpdate(boolean show) {
		IEclipsePreferences s = state();
		s.putBoolean(KEY_SHOW_AFTER_UPDATE, show);
		flush(s);
	}

	/**
	 * A failed flush is only logged; the value already set stays in effect for this session.
	 */
	private static void flush(IEclipsePreferences s) {
		try {
			s.flush();
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
					"Could not save the AlvaZo Welcome page state", e));
		}
	}

	/** Opens the page in {@code page}. Returns whether it opened. */
	public static boolean open(IWorkbenchPage page) {
		// Returns false rather than failing, so callers do not record the page as shown.
		if (page == null) {
			return false;
		}
		try {
			// The singleton input lets the workbench find an already open editor with an equal
			// input and activate it, instead of opening a second copy.
			page.openEditor(Input.INSTANCE, ID, true);
			return true;
		} catch (PartInitException e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Could not open the AlvaZo Welcome page", e));
			return false;
		}
	}

	/** A word-wrapped label and the amount of horizontal space the text shares its parent with. */
	private record Wrap(Label label, int inset) {
	}

	/**
	 * Every wrapped label registered here gets its width hint recomputed on each relayout.
	 */
	private final List<Wrap> wrapping = new ArrayList<>();
	/** The content column never gets wider than this. */
	private static final int MAX_COLUMN = 760;
	/**
	 * The column never gets narrower than this; a smaller editor area scrolls horizontally
	 * instead.
	 */
	private static final int MIN_COLUMN = 360;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName("Welcome to AlvaZo Agent");
		setTitleToolTip("Getting started with AlvaZo Agent");
	}

	@Override
	public void createPartControl(Composite parent) {
		// Fonts and images created through this manager are released when parent is disposed.
		resources = new LocalResourceManager(JFaceResources.getResources(), parent);
		// The title font scales with the workbench's header font.
		Font titleFont = resources.create(
				FontDescriptor.createFrom(JFaceResources.getHeaderFont()).increaseHeight(8));
		// This is the shared JFace font, not created here, so it is not disposed with the page.
		Font headingFont = JFaceResources.getHeaderFont();

		scroller = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scroller.setExpandHorizontal(true);
		// The page fills the scroller; scrollbars appear only once setMinSize in relayout exceeds
		// the client area.
		scroller.setExpandVertical(true);

		page = new Composite(scroller, SWT.NONE);
		GridLayout pageLayout = new GridLayout(1, false);
		pageLayout.marginWidth = 24;
		pageLayout.marginHeight = 28;
		page.setLayout(pageLayout);

		// The content column: horizontally centred, capped in width so lines stay readable however
		// wide the window is dragged.
		Composite column = new Composite(page, SWT.NONE);
		columnData = new GridData(SWT.CENTER, SWT.TOP, true, false);
		// This is a starting value only; relayout replaces it before the page is shown at its real
		// width.
		columnData.widthHint = MAX_COLUMN;
		column.setLayoutData(columnData);
		GridLayout columnLayout = new GridLayout(1, false);
		columnLayout.marginWidth = 0;
		columnLayout.marginHeight = 0;
		columnLayout.verticalSpacing = 10;
		column.setLayout(columnLayout);

		// Header: the logo and the title.
		Composite header = new Composite(column, SWT.NONE);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 0;
		headerLayout.horizontalSpacing = 16;
		header.setLayout(headerLayout);

		Label logo = new Label(header, SWT.NONE);
		ImageDescriptor logoDescriptor = Activator.imageDescriptorFromPlugin(
				Activator.PLUGIN_ID, "icons/welcome-logo.png");
		// If the image cannot be found, the logo label simply stays empty.
		if (logoDescriptor != null) {
			logo.setImage(resources.create(logoDescriptor));
		}
		logo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Composite titles = new Composite(header, SWT.NONE);
		titles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout titlesLayout = new GridLayout(1, false);
		titlesLayout.marginWidth = 0;
		titlesLayout.marginHeight = 0;
		titles.setLayout(titlesLayout);

		Label title = new Label(titles, SWT.NONE);
		title.setText("Welcome to AlvaZo Agent");
		title.setFont(titleFont);

		// Subtitle with the version, then the introductory paragraph.
		Label subtitle = new Label(titles, SWT.NONE);
		subtitle.setText("AI coding agent for Eclipse  \u00b7  version " + releaseVersion() + "  \u00b7  Example Labs");
		paragraph(column,
				"AlvaZo Agent works on your project from a chat inside Eclipse. It reads the code, plans "
				+ "the change and proposes edits, and nothing touches your files until you approve it.");

		// Quick actions as buttons.
		Composite actions = new Composite(column, SWT.NONE);
		actions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		GridLayout actionsLayout = new GridLayout(3, false);
		actionsLayout.marginWidth = 0;
		actionsLayout.marginTop = 4;
		actions.setLayout(actionsLayout);
		Button perspective = new Button(actions, SWT.PUSH);
		perspective.setText("Open AlvaZo Agent Perspective");
		perspective.addListener(SWT.Selection, e -> openPerspective());
		Button settings = new Button(actions, SWT.PUSH);
		settings.setText("Settings\u2026");
		settings.addListener(SWT.Selection, e -> openSettings());
		Button license = new Button(actions, SWT.PUSH);
		license.setText("License Key\u2026");
		license.addListener(SWT.Selection, e -> new LicenseDialog(shell()).open());

		heading(column, "Get started", headingFont);
		step(column, "1.", "Connect a model. Open Settings and choose the API style: OpenAI-compatible to "
				+ "use the AlvaZo server (needs a license key), or Ollama to run a model on your own machine.");
		step(column, "2.", "Open the AlvaZo Agent perspective: the button above, or Window \u2192 Perspective \u2192 "
				+ "Open Perspective \u2192 Other\u2026 \u2192 AlvaZo Agent.");
		step(column, "3.", "In Agent Chat, pick a project at the top, describe the task and press Enter. "
				+ "Stop ends a task at once.");
		step(column, "4.", "Review in Proposed Changes. Double-click a change to see it side by side with "
				+ "your code, then Apply or Reject it, or use Apply All and Reject All for the whole list. "
				+ "Right-click a change for more. Revert puts a file back the way it was before the change.");

		heading(column, "Good to know", headingFont);
		step(column, "\u2022", "Build && Fix compiles the project and hands any compiler errors to the agent.");
		step(column, "\u2022", "The JSON tab in Agent Chat shows exactly what the model sent, which helps when "
				+ "something misbehaves.");
		step(column, "\u2022", "Skills are rules the agent suggests after a task. Once you approve one, the agent "
				+ "follows it in every future task.");
		step(column, "\u2022", "The AlvaZo button in the status bar at the bottom of the window has Settings, "
				+ "License, Registration, Version and this page.");

		Link links = new Link(column, SWT.NONE);
		links.setText("<a href=\"" + SITE_URL + "\">agent-vendor.example</a>"
				+ "     <a href=\"" + AlvaZoConfig.registrationUrl() + "\">Get a license key</a>"
				+ "     <a href=\"" + MARKETPLACE_URL + "\">Rate AlvaZo Agent on Eclipse Marketplace</a>");
		GridData linksData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		linksData.verticalIndent = 14;
		links.setLayoutData(linksData);
		// e.text is the href of the clicked link.
		links.addListener(SWT.Selection, e -> openUrl(shell(), e.text));

		Button again = new Button(column, SWT.CHECK);
		again.setText("Show this page again after AlvaZo Agent is updated");
		again.setSelection(showAfterUpdate());
		// Saved as soon as the box changes; the editor itself never becomes dirty.
		again.addListener(SWT.Selection, e -> setShowAfterUpdate(again.getSelection()));
		GridData againData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		againData.verticalIndent = 10;
		again.setLayoutData(againData);

		scroller.setContent(page);
		scroller.addListener(SWT.Resize, e -> relayout());
		// The first call may run before the scroller has a size; relayout falls back to the widest
		// column.
		relayout();
	}

	/**
	 * Sizes the content column to the scroller's width, pins each wrapped label to that column, and
	 * recomputes the scrollable size.
	 */
	private void relayout() {
		if (scroller == null || scroller.isDisposed()) {
			return;
		}
		int width = scroller.getClientArea().width;
		if (width <= 0) {
			// Not sized yet: assume the widest column; the resize listener corrects it.
			width = MAX_COLUMN + 48;
		}
		// 48 is the page's left and right margin, 24 each. A 1000-pixel area gives a 760 column, a
		// 500-pixel area 452, and a 300-pixel area 360 with horizontal scrolling. The fallback
		// width of 808 gives 760.
		int column = Math.max(MIN_COLUMN, Math.min(MAX_COLUMN, width - 48));
		columnData.widthHint = column;
		for (Wrap w : wrapping) {
			((GridData) w.label().getLayoutData()).widthHint = Math.max(80, column - w.inset());
		}
		page.layout(true, true);
		// The minimum size is computed at the current width, or at the column and its margins when
		// those are wider, so the height accounts for the wrapped lines.
		scroller.setMinSize(page.computeSize(Math.max(width, column + 48), SWT.DEFAULT));
	}

	private void heading(Composite parent, String text, Font font) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		l.setFont(font);
		GridData d = new GridData(SWT.LEFT, SWT.TOP, false, false);
		d.verticalIndent = 14;
		l.setLayoutData(d);
	}

	/** A wrapped paragraph. SWT.WRAP without a hint does not shrink, so the hint is tracked for relayout. */
	private void paragraph(Composite parent, String text) {
		Label l = new Label(parent, SWT.WRAP);
		l.setText(text);
		l.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		wrapping.add(new Wrap(l, 0));
	}

	/** A step or bullet: the marker in its own fixed-width column beside the wrapped text. */
	private void step(Composite parent, String marker, String text) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 6;
		row.setLayout(layout);
		Label m = new Label(row, SWT.NONE);
		m.setText(marker);
		GridData md = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// The fixed width keeps the text aligned across "1." and bullet rows.
		md.widthHint = 18;
		m.setLayoutData(md);
		Label body = new Label(row, SWT.WRAP);
		body.setText(text);
		body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The inset is derived from the same width and spacing, so changing either keeps
		// relayout's arithmetic right.
		wrapping.add(new Wrap(body, md.widthHint + layout.horizontalSpacing));
	}

	private Shell shell() {
		return getSite().getShell();
	}

	private void openPerspective() {
		try {
			PlatformUI.getWorkbench().showPerspective(AgentPerspective.ID, getSite().getWorkbenchWindow());
		} catch (WorkbenchException e) {
			MessageDialog.openError(shell(), "AlvaZo Agent",
					"Could not open the AlvaZo Agent perspective:\n" + e.getMessage());
		}
	}

	private void openSettings() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(),
				"com.alvazo.agent.prefs",
				new String[]{ "com.alvazo.agent.prefs", ModelsPreferencePage.ID }, null);
		dialog.open();
	}

	static void openUrl(Shell shell, String url) {
		try {
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			support.getExternalBrowser().openURL(new URL(url));
		} catch (Exception e) {
			MessageDialog.openInformation(shell, "AlvaZo Agent",
					"Could not open a browser automatically.\n\nPlease visit:\n" + url);
		}
	}

	@Override
	public void setFocus() {
		if (scroller != null && !scroller.isDisposed()) {
			scroller.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Nothing to save.
	}

	@Override
	public void doSaveAs() {
		// Not applicable.
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/** The single input for the page; there is no file behind it. */
	static final class Input implements IEditorInput {
		static final Input INSTANCE = new Input();

		private Input() {
		}

		@Override public boolean exists() { return false; }
		@Override public ImageDescriptor getImageDescriptor() {
			return Activator.imageDescriptorFromPlugin(Activator.PLUGIN_ID, "icons/alvazo.png");
		}
		@Override public String getName() { return "Welcome to AlvaZo Agent"; }
		@Override public IPersistableElement getPersistable() { return null; }
		@Override public String getToolTipText() { return "Getting started with AlvaZo Agent"; }
		@Override public <T> T getAdapter(Class<T> adapter) { return null; }
	}
}
