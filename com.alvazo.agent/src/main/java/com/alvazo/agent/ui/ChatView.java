package com.alvazo.agent.ui;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.AgentEngine;
import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.AlvaZoConfig;
import com.alvazo.agent.core.OllamaClient;
import com.alvazo.agent.core.PlainTextFilter;
import com.alvazo.agent.core.ProjectContext;
import com.alvazo.agent.core.ProposalHub;
import com.alvazo.agent.core.SkillsManager;
import com.alvazo.agent.prefs.ModelsPreferencePage;
import com.alvazo.agent.prefs.PreferenceInitializer;

import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

/**
 * Main chat panel: target-project selector, model selector (editable),
 * transcript (streamed tokens), and the run button. All UI mutations are
 * marshalled onto the SWT thread via {@link #ui(Runnable)}.
 */
public class ChatView extends ViewPart {

    public static final String ID = "com.alvazo.agent.chatView";

    private Combo projectCombo;
    private Combo modelCombo;
    private StyledText transcript;
    /** Raw, verbatim record of everything the model sent — the JSON debug tab. */
    private StyledText rawLog;
    /** Font created from the chat-font preference; null when none is stored. */
    private org.eclipse.swt.graphics.Font chatFont;
    /** Colour for agent speech, from the preferences; null if it could not be read. */
    private org.eclipse.swt.graphics.Color agentColor;
    /** Char ranges of agent speech, so a recolour can reapply to all of them. */
    private final java.util.List<int[]> agentRanges = new java.util.ArrayList<>();
    private IPropertyChangeListener prefListener;
    private Text input;
    private Button sendButton;
    private Button stopButton;
    private Button buildFixButton;
    /** Non-null while the task is running; checked by the engine-bound listener. */
    private volatile AgentEngine runningEngine;
    private IResourceChangeListener projectListListener;

    /** Char range of one proposal link in the transcript, plus its target. */
    private record ProposalLink(int start, int length, EditProposal proposal) {}

    /** Proposal links in the transcript, in insertion (≈ offset) order. */
    private final java.util.List<ProposalLink> proposalLinks = new java.util.ArrayList<>();
    /** True while the mouse hovers a proposal link — drives the hand cursor. */
    private boolean overLink;

    @Override
    public void createPartControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        GridLayout rootLayout = new GridLayout(1, false);
        rootLayout.marginWidth = 6;
        rootLayout.marginHeight = 6;
        rootLayout.verticalSpacing = 6;
        root.setLayout(rootLayout);

        // --- header: project + model --------------------------------------
        Composite header = new Composite(root, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout headerLayout = new GridLayout(4, false);
        headerLayout.marginWidth = 0;
        headerLayout.marginHeight = 0;
        header.setLayout(headerLayout);

        new Label(header, SWT.NONE).setText("Project:");
        projectCombo = new Combo(header, SWT.READ_ONLY);
        projectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        refreshProjectList();

        // Keep the selector fresh as Project Explorer items come and go.
        projectListListener = event -> {
            // Workspace listeners can run off the UI thread. That is why the refresh is posted to
            // the display and re-checks disposal when it runs.
            if (event.getType() != IResourceChangeEvent.POST_CHANGE) return;
            IResourceDelta delta = event.getDelta();
            if (delta == null || !affectsProjects(delta)) return;
            Display.getDefault().asyncExec(() -> {
                if (projectCombo != null && !projectCombo.isDisposed()) refreshProjectList();
            });
        };
        ResourcesPlugin.getWorkspace().addResourceChangeListener(projectListListener,
                IResourceChangeEvent.POST_CHANGE);

        new Label(header, SWT.NONE).setText("Model:");
        modelCombo = new Combo(header, SWT.DROP_DOWN);
        modelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        modelCombo.setItems(PreferenceInitializer.models(prefs()));
        // The stored model is shown even when it is not in the list, since the combo is editable.
        modelCombo.setText(prefs().getString(PreferenceInitializer.P_MODEL));
        modelCombo.setToolTipText("Pick a model or type any name. "
                + "Edit this list in Settings → AlvaZo Agent → Models.");

        // --- center: two tabs — pretty reading vs raw JSON debug -----------
        // The tab folder is the chat's centerpiece: the readable transcript
        // on one tab, the verbatim protocol log (JSON) on the other.
        CTabFolder tabs = new CTabFolder(root, SWT.TOP | SWT.FLAT);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabs.setSimple(false);
        tabs.setBorderVisible(false);
        tabs.setMRUVisible(false);

        transcript = new StyledText(tabs, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        transcript.setMargins(8, 8, 8, 8);
        CTabItem textTab = new CTabItem(tabs, SWT.NONE);
        textTab.setText("Text");
        textTab.setToolTipText("What the agent said, as readable text");
        textTab.setControl(transcript);

        // Read-only text view: selectable and scrollable, but not editable.
        rawLog = new StyledText(tabs, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        rawLog.setMargins(8, 8, 8, 8);
        CTabItem jsonTab = new CTabItem(tabs, SWT.NONE);
        jsonTab.setText("JSON");
        jsonTab.setToolTipText("Everything the model sent, verbatim — for debugging");
        jsonTab.setControl(rawLog);

        tabs.setSelection(textTab);
        // These three calls read transcript and rawLog, so they must come after both tabs are
        // created.
        installProposalLinks();
        applyChatFont();
        applyAgentColor();

        // Settings change → re-populate the model list (add/remove reflected
        // at once), and refresh the chat font or agent colour when changed.
        prefListener = event -> {
            String p = event.getProperty();
            if (PreferenceInitializer.P_MODELS.equals(p)) {
                // Preference events may fire off the UI thread, so the refresh is posted to the
                // display.
                Display.getDefault().asyncExec(this::refreshModelItems);
            } else if (PreferenceInitializer.P_CHAT_FONT.equals(p)
                    || PreferenceInitializer.P_CHAT_AGENT_COLOR.equals(p)) {
                Display.getDefault().asyncExec(() -> {
                    if (transcript == null || transcript.isDisposed()) return;
                    if (PreferenceInitializer.P_CHAT_FONT.equals(p)) applyChatFont();
                    else applyAgentColor();
                });
            }
        };
        prefs().addPropertyChangeListener(prefListener);

        // --- bottom: input + send -----------------------------------------
        Composite inputRow = new Composite(root, SWT.NONE);
        inputRow.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        GridLayout inputLayout = new GridLayout(2, false);
        inputLayout.marginWidth = 0;
        inputLayout.marginHeight = 0;
        inputRow.setLayout(inputLayout);

        input = new Text(inputRow, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData inputData = new GridData(SWT.FILL, SWT.FILL, true, false);
        inputData.heightHint = 54;
        input.setLayoutData(inputData);
        input.setMessage("Describe the task… (Enter to send, Shift+Enter for a new line)");
        input.addListener(SWT.KeyDown, e -> {
            // Plain Enter, main or keypad, sends. With Shift held the key passes through and
            // inserts a newline.
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                    && (e.stateMask & SWT.SHIFT) == 0) {
                e.doit = false; // swallow the Return
                send();
            }
        });

        Composite buttons = new Composite(inputRow, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
        GridLayout buttonsLayout = new GridLayout(1, true);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttons.setLayout(buttonsLayout);

        sendButton = new Button(buttons, SWT.PUSH);
        sendButton.setText("Send");
        sendButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        sendButton.addListener(SWT.Selection, e -> send());

        stopButton = new Button(buttons, SWT.PUSH);
        stopButton.setText("Stop");
        stopButton.setEnabled(false);
        stopButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stopButton.addListener(SWT.Selection, e -> stopRunning());

        buildFixButton = new Button(buttons, SWT.PUSH);
        buildFixButton.setText("Build && Fix");
        buildFixButton.setToolTipText("Build the project; if there are compiler errors, "
                + "hand them to the agent to fix.");
        buildFixButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        buildFixButton.addListener(SWT.Selection, e -> buildAndFix());

        // --- welcome text ---
        appendMeta("AlvaZo Agent ready. Pick a project, describe a task, and review "
                + "every change in the Proposed Changes view before it touches your code.\n");

        contributeToolbarActions();
    }

    /**
     * Adds the view-toolbar action that opens the plugin's preference pages.
     */
    private void contributeToolbarActions() {
        Action openSettings = new Action("AlvaZo Agent Settings") {
            @Override
            public void run() {
                PreferencesUtil.createPreferenceDialogOn(
                        getSite().getShell(), "com.alvazo.agent.prefs",
                        new String[] { "com.alvazo.agent.prefs", ModelsPreferencePage.ID },
                        null).open();
            }
        };
        openSettings.setToolTipText("Open AlvaZo Agent settings (endpoint, model, timeouts…)");
        // Gear icon; platform default as fallback.
        org.eclipse.jface.resource.ImageDescriptor gear =
                Activator.imageDescriptorFromPlugin(
                        Activator.PLUGIN_ID, "icons/settings.png");
        // If the plugin icon cannot be found, a shared workbench image is used instead.
        if (gear == null) {
            gear = org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages()
                    .getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJ_ELEMENT);
        }
        openSettings.setImageDescriptor(gear);
        org.eclipse.jface.action.IToolBarManager toolbar = getViewSite()
                .getActionBars().getToolBarManager();
        toolbar.add(openSettings);
        getViewSite().getActionBars().updateActionBars();
    }

    // -------------------------------------------------------------------------
    // Send / stop
    // -------------------------------------------------------------------------

    private void send() {
        String task = input.getText().trim();
        // Blank or whitespace-only input is ignored and left in the box.
        if (task.isEmpty()) return;
        input.setText("");
        startTask(task);
    }

    /**
     * Builds the selected project and, if the build reports compiler errors,
     * hands them to the agent as a fix task. A clean build just logs
     * a confirmation.
     */
    private void buildAndFix() {
        if (runningEngine != null) return; // a task is already running
        if (projectCombo.getSelectionIndex() < 0) {
            MessageDialog.openInformation(getSite().getShell(), "AlvaZo Agent", //$NON-NLS-1$
                    "Open a project first — the agent needs a project to work in."); //$NON-NLS-1$
            return;
        }
        final IProject project = ResourcesPlugin.getWorkspace().getRoot()
                .getProject(projectCombo.getText());
        final ProjectContext ctx = new ProjectContext(project);
        appendMeta("Building " + project.getName() + "…\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // The button and the project selector stay disabled until the build job reports back on
        // the UI thread, so the errors go to the project that was built.
        buildFixButton.setEnabled(false);
        projectCombo.setEnabled(false);

        org.eclipse.core.resources.WorkspaceJob job =
                new org.eclipse.core.resources.WorkspaceJob("AlvaZo Agent: build " //$NON-NLS-1$
                        + project.getName()) {
            @Override
            public IStatus runInWorkspace(
                    IProgressMonitor monitor) {
                try {
                    java.util.List<String> errors = ctx.buildAndCollectErrors(monitor);
                    ChatView.this.ui(() -> {
                        // The button is re-enabled only when no agent run is active. When errors
                        // are found, startTask below disables it again through setBusy.
                        buildFixButton.setEnabled(runningEngine == null);
                        projectCombo.setEnabled(runningEngine == null);
                        if (errors.isEmpty()) {
                            appendMeta("Build clean — no compiler errors.\n\n"); //$NON-NLS-1$
                        } else {
                            StringBuilder task = new StringBuilder();
                            task.append("BUILD RESULT: the project was built and has ")
                                    .append(errors.size())
                                    .append(" compiler error(s):\n");
                            for (String err : errors) task.append(err).append('\n');
                            task.append("Fix these errors. Read the affected files first if you have ")
                                    .append("not seen their current content this conversation.");
                            // This runs on the UI thread, so startTask's own checks (running
                            // engine, selected project) apply at this moment, not at build start.
                            ChatView.this.startTask(task.toString());
                        }
                    });
                } catch (Exception e) {
                    ChatView.this.ui(() -> {
                        buildFixButton.setEnabled(true);
                        projectCombo.setEnabled(runningEngine == null);
                        appendMeta("Build failed to run: " + e.getMessage() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    });
                }
                // The job always reports OK, so a failed build shows only in the transcript, never
                // as a job error.
                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /** Runs one agent task for {@code task}, reusing the shared conversation. */
    private void startTask(String task) {
        if (runningEngine != null) return; // a task is already running

        if (projectCombo.getSelectionIndex() < 0) {
            MessageDialog.openInformation(getSite().getShell(), "AlvaZo Agent",
                    "Open a project first — the agent needs a project to work in.");
            return;
        }

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectCombo.getText());
        ProjectContext ctx = new ProjectContext(project);
        ProposalHub.getInstance().setActiveContext(ctx);

        // One conversation per project: switching projects starts fresh.
        if (!project.getName().equals(conversationProject)) {
            conversation.clear();
            conversationProject = project.getName();
        }
        // Share the live conversation with the proposal hub.
        ProposalHub.getInstance().setConversation(conversation);

        String model = modelCombo.getText().trim();
        String endpoint = prefs().getString(PreferenceInitializer.P_ENDPOINT);
        int maxIter = prefs().getInt(PreferenceInitializer.P_MAX_ITERATIONS);
        int connectSec = prefs().getInt(PreferenceInitializer.P_CONNECT_TIMEOUT);
        int responseMin = prefs().getInt(PreferenceInitializer.P_RESPONSE_TIMEOUT);
        int numCtx = prefs().getInt(PreferenceInitializer.P_NUM_CTX);
        int maxTokens = prefs().getInt(PreferenceInitializer.P_MAX_TOKENS);
        double temperature;
        try {
            // An empty or non-numeric value falls back to 0.2.
            temperature = Double.parseDouble(
                    prefs().getString(PreferenceInitializer.P_TEMPERATURE).trim());
        } catch (NumberFormatException e) {
            temperature = 0.2;
        }

        // The "Agent" header is written before the job starts, so streamed tokens land under it.
        appendRole("You");
        appendText(task + "\n");
        appendRaw(task + "\n");
        appendRole("Agent");

        OllamaClient client = new OllamaClient(endpoint, model, connectSec,
                responseMin, temperature, numCtx, prefs().getString(PreferenceInitializer.P_API_STYLE),
                maxTokens)
                .withAuthToken(prefs().getString("licenseKey"));
        AgentEngine engine = new AgentEngine(client, ctx, maxIter);
        PlainTextFilter filter = new PlainTextFilter();

        // This is set before the job starts, so the listener and the finally backstop can compare
        // against this engine. setBusy then disables Send, both selectors and Build && Fix until
        // finish().
        runningEngine = engine;
        setBusy(true);

        Job job = new Job("AlvaZo Agent task") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    engine.run(task, conversation, listenerFor(engine, filter));
                } catch (Throwable t) {
                    Activator.getDefault().getLog().log(
                            new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                    "AlvaZo Agent task crashed", t)); //$NON-NLS-1$
                } finally {
                    // Backstop: if neither onDone/onStopped/onError arrived
                    // (the engine died without notifying), unstick the panel.
                    ui(() -> {
                        // The finally block posts after every listener callback the engine already
                        // posted, and asyncExec runs in order. So by now onDone, onStopped or
                        // onError has cleared runningEngine if one arrived, and a Stop or a newer
                        // task has also changed it. Only a run that ended silently reaches
                        // finish() here.
                        if (runningEngine != engine) return; // already finished normally
                        appendMeta("The agent stopped without a result. See the JSON tab and the Error Log for details.\n\n"); //$NON-NLS-1$
                        finish();
                    });
                }
                return Status.OK_STATUS;
            }
        };
        // A system job stays out of the Progress view. The build job is a user job and does show
        // there.
        job.setSystem(true);
        job.schedule();
    }

    private AgentEngine.Listener listenerFor(AgentEngine engine, PlainTextFilter filter) {
        return new AgentEngine.Listener() {
            /** Marshal UI work onto the SWT thread, but only for the engine currently running. */
            private void forCurrent(Runnable r) {
                ui(() -> {
                    // Callbacks from an engine that was stopped or replaced are dropped here. A
                    // late token, or a second "Stopped.", from an old run never lands in the
                    // transcript or flips the buttons of the current one.
                    if (runningEngine == engine) r.run();
                });
            }

            @Override
            public void onAssistantToken(String token) {
                // feed() runs on the job thread for every token, even one whose UI update is later
                // dropped, so the filter sees the whole stream in order. asyncExec keeps the
                // appends in that same order.
                String visible = filter.feed(token);
                forCurrent(() -> {
                    appendRaw(token); // verbatim protocol log
                    if (!visible.isEmpty()) appendAgentText(visible);
                });
            }

            @Override
            public void onAssistantTurnEnd() {
                // Whatever the filter still returns at turn end is appended before the turn's
                // closing newline.
                String tail = filter.endTurn();
                forCurrent(() -> {
                    appendRaw("\n");
                    if (!tail.isEmpty()) appendAgentText(tail);
                    appendText("\n");
                });
            }

            @Override
            public void onToolNote(String note) {
                forCurrent(() -> {
                    appendMeta(note + "\n");
                    appendRaw("[note] " + note + "\n");
                });
            }

            @Override
            public void onProposal(EditProposal proposal) {
                // Drop a proposal the user already stopped (or that slipped in
                // after the loop ended), so it never splices into the live hub.
                if (runningEngine != engine || engine.isStopped()) return;
                // This add runs on the job thread, outside forCurrent, so the guard above is the
                // only thing gating it. Only the transcript link is marshalled to the UI thread.
                ProposalHub.getInstance().add(proposal);
                forCurrent(() -> appendProposalLink(proposal));
            }

            @Override
            public void onSkillSuggested(String title, String body) {
                forCurrent(() -> offerSkill(title, body));
            }

            @Override
            public void onDone(String summary) {
                forCurrent(() -> {
                    finish();
                    if (summary != null) appendMeta("Done: " + summary + "\n");
                    appendText("\n");
                });
            }

            @Override
            public void onStopped() {
                forCurrent(() -> {
                    finish();
                    appendMeta("Stopped.\n\n");
                });
            }

            @Override
            public void onError(String message) {
                forCurrent(() -> {
                    // finish() comes first, so the buttons are usable again before
                    // reportLicenseProblem blocks on its modal question.
                    finish();
                    appendRaw("[error] " + message + "\n");
                    // A config problem deserves an actionable explanation,
                    // not just the raw transport error text.
                    if (isLicenseError(message) && isBillingMode()) {
                        reportLicenseProblem(message);
                    } else if (isConnectionError(message) && !isBillingMode()) {
                        reportOllamaDown(message);
                    } else if (isModelMissingError(message) && !isBillingMode()) {
                        reportModelMissing(message);
                    } else if (isSslMismatch(message)) {
                        reportSslMismatch();
                    } else if (isWrongApiStyle(message) && !isBillingMode()) {
                        reportWrongApiStyle();
                    } else {
                        appendMeta("Error: " + message + "  (Check Preferences > AlvaZo Agent.)\n\n");
                    }
                });
            }
        };
    }

    private void stopRunning() {
        AgentEngine engine = runningEngine;
        if (engine == null) return;
        engine.stop();
        // finish() clears runningEngine at once, so the engine's own onStopped is later filtered
        // out by forCurrent. "Stopped." is printed once, from here.
        finish();
        appendText("\n");
        appendMeta("Stopped.\n\n");
        appendRaw("\n[stopped by user]\n");
    }

    /** Recognises a "server not running / not reachable" transport failure. */
    private static boolean isConnectionError(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("connection refused")
                || m.contains("connect timed out")
                || m.contains("failed to connect")
                || m.contains("no route to host")
                || m.contains("connectexception")
                || m.contains("unknownhostexception")
                || m.contains("unresolved");
    }

    /**
     * Recognises the symptom of an https:// address in front of a
     * plain-HTTP socket: the TLS handshake fails
     * ("Unrecognized SSL message, plaintext connection?", sometimes a
     * bogus record-version complaint).
     */
    private static boolean isSslMismatch(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("unrecognized ssl message")
                || m.contains("plaintext connection")
                || m.contains("record: version");
    }

    private void reportSslMismatch() {
        String endpoint = prefs().getString(PreferenceInitializer.P_ENDPOINT).trim();
        appendMeta("The address " + endpoint + " was contacted over https, but "
                + "that port answers in plain HTTP.\n"
                + "Change https:// to http:// in Preferences > AlvaZo Agent, "
                + "or point the endpoint at the TLS port if the server has one.\n\n");
    }

    /**
     * Recognises a 404 on the Ollama API paths — a sign that the API-style
     * setting does not match the server. Requires "404" AND the specific
     * path so an unrelated 404 does not trigger this.
     */
    private static boolean isWrongApiStyle(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("404")
                && (m.contains("/api/chat") || m.contains("/api/generate"));
    }

    private void reportWrongApiStyle() {
        appendMeta("The server at this address answered, but it does not provide the Ollama API "
                + "path /api/chat.\n"
                + "That usually means the endpoint is a AlvaZo or other OpenAI-compatible server "
                + "while API style is still set to Ollama.\n"
                + "Set API style to OpenAI-compatible in Preferences > AlvaZo Agent, or point the "
                + "endpoint at a real Ollama server (http://localhost:11434).\n\n");
    }

    /**
     * Recognises a "model not found" error, matching a small set of
     * phrasings ("not found", "try pulling", "do not have", "does not exist").
     */
    private static boolean isModelMissingError(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        boolean saysModel = m.contains("model")
                && (m.contains("not found") || m.contains("try pulling")
                        || m.contains("do not have"));
        // This catches the phrasing where "model" is quoted and "not found" does not appear.
        return saysModel || m.contains("\"model\" does not exist");
    }

    /** Explains why the chosen Ollama model is unavailable and how to fix it. */
    private void reportModelMissing(String message) {
        String model = modelCombo.getText().trim();
        // With an empty model field, the command shows a placeholder instead of a bare "ollama
        // pull".
        String cmd = model.isEmpty() ? "ollama pull <model-name>" : "ollama pull " + model;
        appendMeta("The model \"" + model + "\" is not installed on your Ollama server.\n"
                + "Install it first, then try again. Run this in a terminal:\n"
                + "    " + cmd + "\n"
                + "See https://ollama.com/library for the full list of available models.\n\n");
    }

    /**
     * Explains an unreachable local Ollama server in plain language and how
     * to get it running.
     */
    private void reportOllamaDown(String message) {
        String endpoint = prefs().getString(PreferenceInitializer.P_ENDPOINT).trim();
        appendMeta("Cannot reach the local model server at " + endpoint + ".\n"
                + "In Ollama mode the plugin talks to Ollama running on your own machine, "
                + "so Ollama has to be installed and started first.\n"
                + "1. Install it from https://ollama.com/download\n"
                + "2. Pull a model, e.g. run:  ollama pull llama3\n"
                + "3. Make sure it is running (it listens on http://localhost:11434), "
                + "then set that as the endpoint in Preferences > AlvaZo Agent.\n"
                + "Or switch API style to OpenAI-compatible to use the AlvaZo server instead.\n\n");
    }

    /** True when the plugin is wired to the hosted AlvaZo billing server (OpenAI style). */
    private boolean isBillingMode() {
        return "openai".equalsIgnoreCase(prefs().getString(PreferenceInitializer.P_API_STYLE));
    }

    /** Recognises a server-emitted AlvaZo licensing error in an OpenAI-style failure. */
    private static boolean isLicenseError(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("no_license")
                || m.contains("invalid_license")
                || m.contains("license_expired")
                || m.contains("insufficient_funds")
                || m.contains("http 401")
                || m.contains("http 402");
    }

    /**
     * Explains a licensing failure in plain language and offers to open the License
     * panel to fix it.
     */
    private void reportLicenseProblem(String message) {
        // isLicenseError already rejects null, but this method stays null-safe on its own.
        String m = message == null ? "" : message.toLowerCase(Locale.ROOT);
        String what;
        // Order matters here. Credit problems win over expiry, and expiry wins over rejection. A
        // bare 401 or no_license is worded by whether a key is stored.
        if (m.contains("insufficient_funds") || m.contains("http 402")) {
            what = "Your AlvaZo account is out of credit.";
        } else if (m.contains("license_expired")) {
            what = "Your AlvaZo license key has expired.";
        } else if (m.contains("invalid_license")) {
            what = "The AlvaZo license key was rejected by the server.";
        } else {
            boolean hasKey = !prefs().getString("licenseKey").trim().isEmpty();
            what = hasKey ? "The server did not accept the AlvaZo license key."
                          : "No AlvaZo license key is set.";
        }
        appendMeta("License: " + what + "\n"
                + "Get or renew a key at " + AlvaZoConfig.registrationUrl() + "\n"
                + "Then paste it via the AlvaZo menu in the status bar > License.\n\n");

        boolean open = MessageDialog.openQuestion(getSite().getShell(),
                "AlvaZo Agent — License",
                what + "\n\nGet or renew a key at:\n" + AlvaZoConfig.registrationUrl()
                        + "\n\nOpen the License panel now to paste a key?");
        if (open) {
            new LicenseDialog(getSite().getShell()).open();
        }
    }

    /** Re-enables Send and clears the run state. */
    private void finish() {
        runningEngine = null;
        setBusy(false);
    }

    private void offerSkill(String title, String body) {
        // This blocks the callback until the user answers. Nothing is saved on No.
        boolean accept = MessageDialog.openQuestion(getSite().getShell(),
                "Save this skill?",
                "The agent suggests remembering this rule for future tasks:\n\n"
                        + title + "\n" + body + "\n\nSave it to your skills?");
        if (accept) {
            SkillsManager.getInstance().addSkill(title, body);
            appendMeta("Skill saved: " + title + "\n");
            // Notify the hub's listeners.
            ProposalHub.getInstance().fire();
        }
    }

    private void setBusy(boolean busy) {
        sendButton.setEnabled(!busy);
        stopButton.setEnabled(busy);
        if (buildFixButton != null && !buildFixButton.isDisposed()) buildFixButton.setEnabled(!busy);
        projectCombo.setEnabled(!busy);
        modelCombo.setEnabled(!busy);
    }

    // -------------------------------------------------------------------------
    // Transcript rendering — plain text only, bold role labels.
    // -------------------------------------------------------------------------

    private void appendRole(String role) {
        String line = role + "\n";
        int start = transcript.getCharCount();
        transcript.append(line);
        // The bold style covers the role name only, not its newline.
        StyleRange bold = new StyleRange(start, role.length(), null, null, SWT.BOLD);
        transcript.setStyleRange(bold);
        scrollToEnd();
        appendRaw("\n=== " + role + " ===\n");
    }

    private void appendText(String text) {
        transcript.append(text);
        scrollToEnd();
    }

    /** Agent speech in the configured colour. */
    private void appendAgentText(String text) {
        if (text.isEmpty()) return;
        int start = transcript.getCharCount();
        transcript.append(text);
        if (agentColor != null) {
            transcript.setStyleRange(new StyleRange(start, text.length(), agentColor, null));
        }
        // The range is recorded even when no colour is set, so a later colour change can still
        // paint it.
        agentRanges.add(new int[] { start, text.length() });
        scrollToEnd();
    }

    /** (Re)reads the agent colour preference, repainting existing agent text. */
    private void applyAgentColor() {
        // The new colour is created and applied to every recorded range before the old one is
        // disposed, so no range ever refers to a disposed Color. With a null colour the ranges go
        // back to the default foreground.
        org.eclipse.swt.graphics.Color previous = agentColor;
        try {
            org.eclipse.swt.graphics.RGB rgb =
                    PreferenceConverter.getColor(prefs(),
                            PreferenceInitializer.P_CHAT_AGENT_COLOR);
            agentColor = new org.eclipse.swt.graphics.Color(transcript.getDisplay(), rgb);
        } catch (RuntimeException e) {
            agentColor = null; // fall back to the default foreground
        }
        for (int[] r : agentRanges) {
            transcript.setStyleRange(new StyleRange(r[0], r[1], agentColor, null));
        }
        if (previous != null && !previous.isDisposed()) previous.dispose();
    }

    private void appendMeta(String text) {
        int start = transcript.getCharCount();
        transcript.append(text);
        StyleRange dim = new StyleRange();
        dim.start = start;
        dim.length = text.length();
        // A system colour belongs to the Display and must not be disposed, unlike agentColor.
        dim.foreground = transcript.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
        transcript.setStyleRange(dim);
        scrollToEnd();
    }

    /** Appends "Proposed change queued: &lt;target&gt;" with a clickable link after it. */
    private void appendProposalLink(EditProposal proposal) {
        String label = proposal.isRename()
                ? proposal.getPath() + " -> " + proposal.getNewPath()
                : proposal.getPath();
        appendMeta("Proposed change queued: ");
        // The offset is taken after the meta prefix, so the link range covers only the label.
        int start = transcript.getCharCount();
        transcript.append(label);
        StyleRange link = new StyleRange();
        link.start = start;
        link.length = label.length();
        link.underline = true;
        link.underlineStyle = SWT.UNDERLINE_LINK;
        link.foreground = linkColor();
        transcript.setStyleRange(link);
        // Stored offsets stay valid because this class only ever appends to the transcript.
        proposalLinks.add(new ProposalLink(start, label.length(), proposal));
        appendMeta("  (click to compare)\n");
    }

    /** The link colour: the theme's hyperlink colour when JFace exposes one. */
    private org.eclipse.swt.graphics.Color linkColor() {
        org.eclipse.swt.graphics.Color c = JFaceColors.getHyperlinkText(transcript.getDisplay());
        // Both candidates are owned elsewhere, so nothing here disposes the returned colour.
        return c != null ? c : transcript.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND);
    }

    /** Hand cursor + click-to-compare over proposal links. */
    private void installProposalLinks() {
        transcript.addListener(SWT.MouseMove, e -> {
            boolean over = linkAt(e.x, e.y) != null;
            // The cursor is changed only on enter and leave transitions, not on every move.
            if (over == overLink) return;
            overLink = over;
            transcript.setCursor(over
                    ? transcript.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
        });
        transcript.addListener(SWT.MouseExit, e -> {
            if (overLink) {
                overLink = false;
                transcript.setCursor(null);
            }
        });
        transcript.addListener(SWT.MouseUp, e -> {
            if (e.button != 1) return;
            // Releasing the mouse after a drag-selection must not open a compare.
            if (transcript.getSelectionCount() > 0) return; // a text selection, not a click
            ProposalLink link = linkAt(e.x, e.y);
            if (link != null) {
                ProposalCompare.open(getSite().getPage(), getSite().getShell(), link.proposal());
            }
        });
    }

    /** The proposal link under the mouse position, or null. */
    private ProposalLink linkAt(int x, int y) {
        if (proposalLinks.isEmpty()) return null;
        // StyledText returns -1 when the point is not over a character, for example below the last
        // line.
        int offset = transcript.getOffsetAtPoint(new org.eclipse.swt.graphics.Point(x, y));
        if (offset < 0) return null;
        for (ProposalLink l : proposalLinks) {
            // This is a half-open range. With start 120 and length 14, offsets 120 to 133 hit and
            // 134 does not.
            if (offset >= l.start() && offset < l.start() + l.length()) return l;
        }
        return null;
    }

    /** Mirrors incoming protocol text verbatim into the JSON debug tab. */
    private void appendRaw(String text) {
        if (rawLog == null || rawLog.isDisposed() || text == null || text.isEmpty()) return;
        rawLog.append(text);
        // This keeps the last line in view after each append.
        rawLog.setTopIndex(rawLog.getLineCount() - 1);
    }

    /**
     * (Re)reads the chat-font preference and applies it to the transcript.
     * Without a stored font the transcript reverts to its default font; the
     * JSON tab always uses the workbench text font.
     */
    private void applyChatFont() {
        org.eclipse.swt.graphics.Font previous = chatFont;
        try {
            org.eclipse.swt.graphics.FontData[] data =
                    PreferenceConverter.getFontDataArray(prefs(), PreferenceInitializer.P_CHAT_FONT);
            if (data != null && data.length > 0) {
                // As with the colour, the new font is set on the widget before the old one is
                // disposed.
                chatFont = new org.eclipse.swt.graphics.Font(transcript.getDisplay(), data);
                transcript.setFont(chatFont);
            } else {
                chatFont = null;
                transcript.setFont(null); // back to the default font
            }
        } catch (RuntimeException e) {
            chatFont = null; // unparseable stored font — fall back to the default
            transcript.setFont(null);
        }
        if (previous != null && !previous.isDisposed()) previous.dispose();
        if (rawLog != null && !rawLog.isDisposed()) {
            // The JFace registry owns this font. It is not kept in chatFont and is not disposed
            // here.
            rawLog.setFont(JFaceResources.getTextFont());
        }
    }

    private void scrollToEnd() {
        transcript.setTopIndex(transcript.getLineCount() - 1);
    }

    // -------------------------------------------------------------------------
    // Plumbing
    // -------------------------------------------------------------------------

    /** The full conversation, kept across tasks. */
    private final java.util.List<OllamaClient.Message> conversation = new java.util.ArrayList<>();

    /** The project {@link #conversation} belongs to; switching projects starts fresh. */
    private String conversationProject;

    /** Runs {@code r} on the SWT thread unless the transcript widget is disposed. */
    private void ui(Runnable r) {
        // Called from the job thread too, where the view may already be closed, so the display is
        // not taken from the widget. The disposal check covers the view closing before it runs.
        Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(() -> {
                if (!transcript.isDisposed()) r.run();
            });
        }
    }

    private IPreferenceStore prefs() {
        return Activator.getDefault().getPreferenceStore();
    }

    /** Re-lists the configured models, keeping whatever is typed in the combo. */
    private void refreshModelItems() {
        if (modelCombo == null || modelCombo.isDisposed()) return;
        String current = modelCombo.getText();
        modelCombo.setItems(PreferenceInitializer.models(prefs()));
        // The typed text is saved and restored, so a model name that is not in the list survives a
        // list refresh.
        modelCombo.setText(current);
    }

    private void refreshProjectList() {
        // A read-only combo's text is meaningful only while an item is selected.
        String selected = projectCombo.getSelectionIndex() >= 0 ? projectCombo.getText() : null;
        projectCombo.removeAll();
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (p.isOpen()) {
                projectCombo.add(p.getName());
            }
        }
        // The previous choice is kept while its project is still open; otherwise the first open
        // project is chosen. With no open projects nothing is selected, and startTask and
        // buildAndFix treat that as "open a project first".
        if (selected != null && projectCombo.indexOf(selected) >= 0) {
            projectCombo.select(projectCombo.indexOf(selected));
        } else if (projectCombo.getItemCount() > 0) {
            projectCombo.select(0);
        }
    }

    /** True when the delta changed which projects exist or are open. */
    private static boolean affectsProjects(IResourceDelta delta) {
        // Only direct children of the workspace delta are checked, and at that level they are
        // projects. The OPEN flag covers a project being opened or closed.
        for (IResourceDelta child : delta.getAffectedChildren()) {
            int kind = child.getKind();
            if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) return true;
            if ((child.getFlags() & IResourceDelta.OPEN) != 0) return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        // Listeners are removed first, so no late workspace or preference event posts work for a
        // closed view.
        if (projectListListener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectListListener);
            projectListListener = null;
        }
        if (prefListener != null) {
            prefs().removePropertyChangeListener(prefListener);
            prefListener = null;
        }
        // Only chatFont and agentColor are created by this view. System colours and the JFace text
        // font are left to their owners.
        if (chatFont != null && !chatFont.isDisposed()) {
            chatFont.dispose();
            chatFont = null;
        }
        if (agentColor != null && !agentColor.isDisposed()) {
            agentColor.dispose();
            agentColor = null;
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        input.setFocus();
    }
}
