/*
 * Shows the agent's proposed file edits in a table whose rows mirror ProposalHub's proposal list
 * index for index, with a read-only, colour-coded diff preview of the selected row beside it.
 * Buttons, and context menus rebuilt on each opening, call the single or bulk actions. These
 * either mark proposals rejected directly or hand them to an EditApplier, and then fire the hub.
 * Every hub change reaches proposalsChanged, which schedules refresh on the UI thread; refresh
 * rebuilds the rows and re-runs showSelected, which updates the preview and the button states. The
 * bulkRunning flag blocks every apply, reject and revert path while an Apply All run is in
 * progress.
 */
package com.alvazo.agent.ui;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.EditApplier;
import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.EditProposal.Status;
import com.alvazo.agent.core.ProjectContext;
import com.alvazo.agent.core.ProposalHub;
import com.alvazo.agent.prefs.PreferenceInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the EditProposals the agent created and lets the user review (diff preview) and
 * apply/reject/revert them. Nothing touches the workspace until a change is applied. Supports
 * apply/reject-all and right-click actions.
 */
public class ChangesView extends ViewPart implements ProposalHub.HubListener {

    public static final String ID = "com.alvazo.agent.changesView";

    /**
     * Shown in the preview whenever no row is selected; showSelected also clears any leftover diff
     * colouring when it sets this text.
     */
    private static final String EMPTY_HINT =
            "Select a change to preview it here.\n\n"
          + "Double-click a change (or press Enter) to open a side-by-side diff.\n"
          + "Right-click a change for Apply, Reject, Revert, Open File and Copy.\n"
          + "Apply All and Reject All act on every pending change at once.";

    /**
     * Row i describes ProposalHub.getProposals().get(i), and selectedProposal depends on that
     * ordering, so rows must only be filled by refresh.
     */
    private Table table;
    private StyledText preview;

    private Button applyButton;
    private Button rejectButton;
    private Button clearButton;
    private Button revertButton;
    private Button applyAllButton;
    private Button rejectAllButton;

    /**
     * True from the moment Apply All starts until its finished callback runs on the UI thread;
     * while set, updateButtons, the table menu and each action method refuse to start another
     * change.
     */
    private boolean bulkRunning;

    /**
     * Kept so dispose can release the menus this view created.
     */
    private MenuManager tableMenu;
    private MenuManager previewMenu;

    /**
     * One applier serves single apply, revert and Apply All; each of its callbacks is wrapped in
     * asyncExec so hub events and dialogs run on the UI thread.
     */
    private final EditApplier applier = new EditApplier();

    @Override
    public void createPartControl(Composite parent) {
        // Left: change list with the action buttons below it. Right: preview.
        SashForm sash = new SashForm(parent, SWT.HORIZONTAL);

        Composite left = new Composite(sash, SWT.NONE);
        // Three equal columns: the table spans all three, and the six buttons fill two rows of
        // three in creation order.
        GridLayout leftLayout = new GridLayout(3, true);
        leftLayout.marginWidth = 6;
        leftLayout.marginHeight = 6;
        left.setLayout(leftLayout);

        table = new Table(left, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        table.setLayoutData(tableData);

        TableColumn colStatus = new TableColumn(table, SWT.LEFT);
        colStatus.setText("Status");
        colStatus.setWidth(80);
        TableColumn colPath = new TableColumn(table, SWT.LEFT);
        colPath.setText("File");
        colPath.setWidth(260);
        TableColumn colWhy = new TableColumn(table, SWT.LEFT);
        colWhy.setText("Rationale");
        colWhy.setWidth(240);

        table.addListener(SWT.Selection, e -> showSelected());
        // DefaultSelection fires on double-click or Enter, matching what the hint text promises.
        table.addListener(SWT.DefaultSelection, e -> openDiffSelected());

        applyButton = button(left, "Apply", null);
        applyButton.addListener(SWT.Selection, e -> applySelected());
        rejectButton = button(left, "Reject", null);
        rejectButton.addListener(SWT.Selection, e -> rejectSelected());
        revertButton = button(left, "Revert",
                "Undo an applied change using the snapshot taken when it was proposed");
        revertButton.addListener(SWT.Selection, e -> revertSelected());

        applyAllButton = button(left, "Apply All",
                "Apply every pending change, in the order the agent proposed them");
        applyAllButton.addListener(SWT.Selection, e -> applyAll());
        rejectAllButton = button(left, "Reject All",
                "Reject every pending change; nothing is written to disk");
        rejectAllButton.addListener(SWT.Selection, e -> rejectAll());
        clearButton = button(left, "Clear resolved",
                "Remove applied, rejected, failed and reverted changes from the list");
        clearButton.addListener(SWT.Selection, e -> ProposalHub.getInstance().clearResolved());

        preview = new StyledText(sash, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        preview.setMargins(8, 8, 8, 8);
        preview.setFont(JFaceResources.getTextFont());

        // Gives the list 45 percent and the preview 55 percent of the width.
        sash.setWeights(new int[] {45, 55});

        createContextMenus();

        // Registered only after every widget exists, since the hub may call proposalsChanged at
        // any time; the matching removal is in dispose.
        ProposalHub.getInstance().addListener(this);
        // Fills the table and shows the hint or the current selection at once, rather than waiting
        // for the first hub event.
        refresh();
    }

    // -- context menus -----------------------------------------------------------------

    private void createContextMenus() {
        tableMenu = new MenuManager("#AlvaZoChangesMenu");
        // The menu is emptied and refilled on every opening, so enablement reflects the selection
        // and bulkRunning at that moment.
        tableMenu.setRemoveAllWhenShown(true);
        tableMenu.addMenuListener(this::fillTableMenu);
        table.setMenu(tableMenu.createContextMenu(table));

        previewMenu = new MenuManager("#AlvaZoPreviewMenu");
        previewMenu.setRemoveAllWhenShown(true);
        previewMenu.addMenuListener(this::fillPreviewMenu);
        preview.setMenu(previewMenu.createContextMenu(preview));
    }

    private void fillTableMenu(IMenuManager menu) {
        EditProposal p = selectedProposal();
        // Apply and Reject only make sense for PENDING and Revert only for APPLIED; all three are
        // disabled during a bulk run.
        boolean pending = !bulkRunning && p != null && p.getStatus() == Status.PENDING;
        boolean applied = !bulkRunning && p != null && p.getStatus() == Status.APPLIED;
        IFile existing = p == null ? null : existingFile(p);

        menu.add(action("Open Diff", p != null, this::openDiffSelected));
        menu.add(action("Open File", existing != null, () -> openInEditor(existing)));
        menu.add(new Separator());
        menu.add(action("Apply…", pending, this::applySelected));
        menu.add(action("Reject", pending, this::rejectSelected));
        menu.add(action("Revert…", applied, this::revertSelected));
        menu.add(new Separator());
        // The lambda captures p as it was when the menu opened; it can only run when p was
        // non-null, because the action is disabled otherwise.
        Action copyPath = action("Copy Path", p != null, () -> copy(p.getTargetPath()));
        copyPath.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        menu.add(copyPath);
        menu.add(action("Copy Proposed Content",
                p != null && p.getNewContent() != null && !p.getNewContent().isEmpty(),
                () -> copy(p.getNewContent())));
        menu.add(new Separator());
        // Clear Resolved is offered only if at least one proposal has left PENDING; the matching
        // button does not check this.
        boolean anyResolved = ProposalHub.getInstance().getProposals().stream()
                .anyMatch(x -> x.getStatus() != Status.PENDING);
        menu.add(action("Clear Resolved", anyResolved && !bulkRunning,
                () -> ProposalHub.getInstance().clearResolved()));
    }

    private void fillPreviewMenu(IMenuManager menu) {
        EditProposal p = selectedProposal();
        menu.add(action("Open Diff", p != null, this::openDiffSelected));
        menu.add(new Separator());
        // Enabled only when text is selected in the preview; the copied text is read when the
        // action runs.
        Action copy = action("Copy", preview.getSelectionCount() > 0,
                () -> copy(preview.getSelectionText()));
        copy.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        menu.add(copy);
        menu.add(action("Select All", preview.getCharCount() > 0, preview::selectAll));
    }

    /**
     * Wraps a Runnable in a JFace Action whose enabled state is fixed at creation, which suits
     * menus rebuilt on each show.
     */
    private static Action action(String text, boolean enabled, Runnable body) {
        Action result = new Action(text) {
            @Override
            public void run() {
                body.run();
            }
        };
        result.setEnabled(enabled);
        return result;
    }

    private void openDiffSelected() {
        EditProposal p = selectedProposal();
        if (p != null) {
            ProposalCompare.open(getSite().getPage(), getSite().getShell(), p);
        }
    }

    /**
     * Tries the target path first and then getPath, returning the first one that resolves to an
     * existing workspace file. Returns null when the proposal has no project context or neither
     * file exists.
     */
    private static IFile existingFile(EditProposal p) {
        ProjectContext ctx = ProposalCompare.contextFor(p);
        if (ctx == null) {
            return null;
        }
        for (String path : new String[] {p.getTargetPath(), p.getPath()}) {
            if (path != null) {
                IFile file = ctx.getFile(path);
                if (file != null && file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    private void openInEditor(IFile file) {
        if (file == null) {
            return;
        }
        try {
            // A failure to open the editor is reported in an error dialog rather than propagated.
            IDE.openEditor(getSite().getPage(), file);
        } catch (PartInitException e) {
            MessageDialog.openError(getSite().getShell(), "Open File",
                    "Could not open " + file.getFullPath() + ":\n" + e.getMessage());
        }
    }

    private void copy(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // The clipboard holds native resources, so it is disposed in finally even if setting the
        // contents throws; null or empty text returns before one is created.
        Clipboard clipboard = new Clipboard(table.getDisplay());
        try {
            clipboard.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
        } finally {
            clipboard.dispose();
        }
    }

    // -- selection ---------------------------------------------------------------------

    private EditProposal selectedProposal() {
        // Maps the selected row back to the hub list by position; an index past the end of the
        // list yields null rather than an exception.
        int i = table.getSelectionIndex();
        List<EditProposal> all = ProposalHub.getInstance().getProposals();
        return (i >= 0 && i < all.size()) ? all.get(i) : null;
    }

    private void showSelected() {
        EditProposal p = selectedProposal();
        updateButtons(p);
        if (p == null) {
            preview.setText(EMPTY_HINT);
            preview.setStyleRanges(new StyleRange[0]);
            return;
        }
        ProjectContext ctx = ProposalCompare.contextFor(p);
        // The preview is built from the file's current content at getPath, or from null when the
        // proposal has no project context.
        String oldContent = ctx == null ? null : ctx.readFile(p.getPath());
        preview.setText(p.preview(oldContent));
        // Must run after setText, since it computes style offsets from the text now in the widget.
        colorizeDiff();
    }

    private void updateButtons(EditProposal p) {
        boolean idle = !bulkRunning;
        applyButton.setEnabled(idle && p != null && p.getStatus() == Status.PENDING);
        rejectButton.setEnabled(idle && p != null && p.getStatus() == Status.PENDING);
        revertButton.setEnabled(idle && p != null && p.getStatus() == Status.APPLIED);
        // Apply All and Reject All depend on the whole list, not on the selection, so they stay
        // enabled with nothing selected as long as anything is pending.
        boolean anyPending = !pendingProposals().isEmpty();
        applyAllButton.setEnabled(idle && anyPending);
        rejectAllButton.setEnabled(idle && anyPending);
        // Clear resolved is enabled whenever no bulk run is active, even when there is nothing to
        // clear; ProposalHub decides what gets removed.
        clearButton.setEnabled(idle);
    }

    private static Button button(Composite parent, String text, String tooltip) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return button;
    }

    // -- bulk actions ------------------------------------------------------------------

    private static List<EditProposal> pendingProposals() {
        // Returns a new list, so applyAll and rejectAll keep a fixed snapshot of what was pending
        // when they started.
        return ProposalHub.getInstance().getProposals().stream()
                .filter(x -> x.getStatus() == Status.PENDING).collect(Collectors.toList());
    }

    private void applyAll() {
        if (bulkRunning) {
            return;
        }
        List<EditProposal> pending = pendingProposals();
        if (pending.isEmpty()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        // The prompt is built even when confirmation is turned off, in which case it is never
        // shown. One change reads "Apply 1 change"; three read "Apply 3 changes".
        msg.append("Apply ").append(pending.size()).append(pending.size() == 1 ? " change" : " changes")
                .append(" to your files?\n\n").append(listing(pending));
        // Warns about files edited since the agent read them, because applying writes the proposed
        // content over those edits.
        List<String> changed = changedOnDisk(pending);
        if (!changed.isEmpty()) {
            msg.append("\n\nWARNING: ").append(changed.size() == 1 ? "this file has" : "these files have")
                    .append(" changed on disk since the agent proposed the change, and applying will ")
                    .append("overwrite those edits:\n");
            for (String path : changed) {
                msg.append("    ").append(path).append('\n');
            }
        }
        msg.append("\n\nA Local History snapshot is kept for every file, so each change can be reverted.");
        // With the "always confirm" preference off, the dialog is skipped and the run starts
        // straight away.
        if (alwaysConfirm() && !MessageDialog.openConfirm(getSite().getShell(), "Apply All", msg.toString())) {
            return;
        }

        // Set before starting the applier and pushed to the buttons at once, so a second click
        // cannot begin an overlapping run.
        bulkRunning = true;
        updateButtons(selectedProposal());
        applier.applyAll(pending, new EditApplier.BulkCallback() {
            @Override
            public void progress(EditProposal proposal, boolean success, String message) {
                // Each progress report only re-fires the hub so the table picks up the proposal's
                // new status; the success flag and message are not used here.
                Display.getDefault().asyncExec(() -> ProposalHub.getInstance().fire());
            }

            @Override
            public void finished(int applied, List<String> failures, boolean cancelled) {
                Display.getDefault().asyncExec(() -> {
                    // Cleared before firing, so the refresh that firing triggers re-enables the
                    // buttons.
                    bulkRunning = false;
                    ProposalHub.getInstance().fire();
                    // The view may have been closed during the run; the hub is still notified, but
                    // no dialog is shown for a disposed part.
                    if (table.isDisposed()) {
                        return;
                    }
                    // Failures take priority: a run that both failed and was cancelled reports
                    // only the failures. Counts use the snapshot size, so 4 applied out of 6
                    // pending, with 2 failures, reads "Applied 4 of 6".
                    if (!failures.isEmpty()) {
                        StringBuilder err = new StringBuilder();
                        err.append("Applied ").append(applied).append(" of ").append(pending.size())
                                .append(". These changes could not be applied:\n\n");
                        for (String f : failures) {
                            err.append(f).append('\n');
                        }
                        MessageDialog.openError(getSite().getShell(), "Apply All", err.toString());
                    } else if (cancelled) {
                        MessageDialog.openInformation(getSite().getShell(), "Apply All",
                                "Cancelled after " + applied + " of " + pending.size()
                                + " changes. The rest are still pending.");
                    }
                });
            }
        });
    }

    private void rejectAll() {
        if (bulkRunning) {
            return;
        }
        List<EditProposal> pending = pendingProposals();
        if (pending.isEmpty()) {
            return;
        }
        // Unlike Apply All, this confirmation is shown whatever the preference, because a
        // rejection cannot be applied later.
        boolean ok = MessageDialog.openConfirm(getSite().getShell(), "Reject All",
                "Reject " + pending.size() + (pending.size() == 1 ? " change" : " changes")
                        + "?\n\n" + listing(pending)
                        + "\n\nNothing is written to disk. Rejected changes cannot be applied later; "
                        + "ask the agent again if you change your mind.");
        if (!ok) {
            return;
        }
        for (EditProposal p : pending) {
            // Re-checks each status, so a proposal that left PENDING after the snapshot was taken
            // is not overwritten.
            if (p.getStatus() == Status.PENDING) {
                p.setStatus(Status.REJECTED);
            }
        }
        // One fire after the whole loop, so the table is rebuilt once rather than once per
        // proposal.
        ProposalHub.getInstance().fire();
    }

    /** Human-readable list of the pending changes, capped to keep dialogs short. */
    private static String listing(List<EditProposal> proposals) {
        StringBuilder sb = new StringBuilder();
        // At most 12 entries are listed; with 15 proposals the output is 12 lines and then "…and 3
        // more". stripTrailing drops the final newline so the caller controls spacing.
        int limit = 12;
        for (int i = 0; i < proposals.size() && i < limit; i++) {
            EditProposal p = proposals.get(i);
            sb.append("    ");
            // Rename is tested first, then delete, then creation, so a proposal matching more than
            // one kind is labelled by the first match.
            if (p.isRename()) {
                sb.append("move  ").append(p.getPath()).append(" -> ").append(p.getNewPath());
            } else if (p.isDelete()) {
                sb.append("delete  ").append(p.getPath());
            } else if (p.isCreatesFile()) {
                sb.append("new  ").append(p.getPath());
            } else {
                sb.append("edit  ").append(p.getPath());
            }
            sb.append('\n');
        }
        if (proposals.size() > limit) {
            sb.append("    …and ").append(proposals.size() - limit).append(" more\n");
        }
        return sb.toString().stripTrailing();
    }

    /**
     * Files among {@code proposals} whose on-disk content differs from what the proposal
     * was generated against (or that now exist for a proposed new file).
     */
    private static List<String> changedOnDisk(List<EditProposal> proposals) {
        List<String> out = new ArrayList<>();
        for (EditProposal p : proposals) {
            ProjectContext ctx = ProposalCompare.contextFor(p);
            if (ctx == null) {
                continue;
            }
            String onDisk = ctx.readFile(p.getPath());
            String base = p.getBaseContent();
            boolean changed;
            // For a new file, any existing file at the path counts as a conflict. For an edit,
            // both the base snapshot and the current file must exist and differ after line-ending
            // normalisation, so a file that has since vanished is not listed.
            if (p.isCreatesFile()) {
                changed = onDisk != null;
            } else {
                changed = base != null && onDisk != null && !normalize(onDisk).equals(normalize(base));
            }
            if (changed) {
                out.add(p.getPath());
            }
        }
        return out;
    }

    // -- single actions ----------------------------------------------------------------

    private void applySelected() {
        if (bulkRunning) {
            return;
        }
        EditProposal p = selectedProposal();
        // A context is looked up only when a proposal is selected; without one, or when the status
        // is not PENDING, the method returns without a message.
        ProjectContext ctx = p == null ? null : ProposalCompare.contextFor(p);
        if (p == null || ctx == null || p.getStatus() != Status.PENDING) {
            return;
        }
        // For example, a pending new file src/A.java gives "Create new file src/A.java", and an
        // edit to it gives "Overwrite src/A.java".
        String verb = p.isRename() ? "Rename " + p.getPath() + " -> " + p.getNewPath()
                : p.isDelete() ? "Delete " + p.getPath()
                : (p.isCreatesFile() ? "Create new file " : "Overwrite ") + p.getPath();
        String title = p.isRename() ? "Rename file" : p.isDelete() ? "Delete file" : "Apply change";
        // Short-circuits: with the preference off, openConfirm is never called.
        boolean confirmed = !alwaysConfirm() || MessageDialog.openConfirm(getSite().getShell(), title,
                verb + "?\n\nA Local History snapshot is kept, so this can be reverted.");
        if (!confirmed) {
            return;
        }
        // The outcome is not shown to the user here; only the hub is re-fired on the UI thread, so
        // the row shows the new status.
        applier.apply(ctx, p, (proposal, success, message) ->
                Display.getDefault().asyncExec(() -> ProposalHub.getInstance().fire()));
    }

    /** The Settings page's "Always ask before applying file changes". */
    private static boolean alwaysConfirm() {
        return Activator.getDefault().getPreferenceStore().getBoolean(PreferenceInitializer.P_ALWAYS_CONFIRM);
    }

    private void revertSelected() {
        if (bulkRunning) {
            return;
        }
        EditProposal p = selectedProposal();
        ProjectContext ctx = p == null ? null : ProposalCompare.contextFor(p);
        if (p == null || ctx == null || p.getStatus() != Status.APPLIED) {
            return;
        }

        // Stays empty for deletions, which have no content to compare; for renames the file at the
        // new path is checked, because the applied content lives there.
        String warning = "";
        if (!p.isDelete()) {
            String checkPath = p.isRename() ? p.getNewPath() : p.getPath();
            String onDisk = ctx.readFile(checkPath);
            String expected = p.getNewContent();
            // Compares against the content written when the change was applied; a mismatch means
            // later edits would be lost, so the user is warned before confirming.
            if (expected != null && onDisk != null && !normalize(onDisk).equals(normalize(expected))) {
                warning = "\n\nWARNING: " + checkPath + " has changed since this proposal was applied "
                        + "(later edits or later applied proposals). Reverting will discard those changes too.";
            }
        }
        String verb = p.isRename() ? "Move " + p.getNewPath() + " back to " + p.getPath()
                : p.isDelete() ? "Recreate " + p.getPath()
                : p.isCreatesFile() ? "Delete the created file " + p.getPath()
                : "Restore the previous content of " + p.getPath();
        // Revert always asks, whatever the confirmation preference says.
        boolean confirmed = MessageDialog.openConfirm(getSite().getShell(), "Revert change",
                verb + "?" + warning + "\n\nA Local History snapshot of the current state is kept.");
        if (!confirmed) {
            return;
        }
        // The callback runs on the UI thread through asyncExec. A failure shows the applier's
        // message; a success adds a note to the conversation.
        applier.revert(ctx, p, (proposal, success, message) -> Display.getDefault().asyncExec(() -> {
            ProposalHub.getInstance().fire();
            if (!success) {
                MessageDialog.openError(getSite().getShell(), "Revert failed", message);
            } else {
                // Tell the agent the file was reverted so it re-reads it before editing again.
                String what = proposal.isRename()
                        ? "moved " + proposal.getNewPath() + " back to " + proposal.getPath()
                        : proposal.isDelete() ? "recreated " + proposal.getPath()
                        : proposal.isCreatesFile() ? "deleted the created file " + proposal.getPath()
                        : "restored the previous content of " + proposal.getPath();
                ProposalHub.getInstance().noteToConversation("User reverted an applied change: "
                        + what + ". Re-read the file if you need its current content.");
            }
        }));
    }

    private static String normalize(String s) {
        // Only CRLF is mapped to LF, so files that differ just in Windows versus Unix line endings
        // compare as equal.
        return s.replace("\r\n", "\n");
    }

    private void rejectSelected() {
        if (bulkRunning) {
            return;
        }
        EditProposal p = selectedProposal();
        if (p != null && p.getStatus() == Status.PENDING) {
            p.setStatus(Status.REJECTED);
            ProposalHub.getInstance().fire();
        }
    }

    /**
     * Colours each line by its first characters: "+" green, "-" red except "---" headers, and "@@"
     * bold blue. "+++" headers come out green, since only "---" is excluded.
     */
    private void colorizeDiff() {
        String text = preview.getText();
        List<StyleRange> ranges = new ArrayList<>();
        int pos = 0;
        Display display = preview.getDisplay();
        Color add = display.getSystemColor(SWT.COLOR_DARK_GREEN);
        Color del = display.getSystemColor(SWT.COLOR_DARK_RED);
        Color hunk = display.getSystemColor(SWT.COLOR_DARK_BLUE);

        // The -1 limit keeps trailing empty strings, so every line break is counted and the
        // offsets stay aligned. For "@@ -1 +1 @@\n-a\n+b" the ranges are start 0 length 11, start
        // 12 length 2 and start 15 length 2, because pos advances by each line's length plus one.
        for (String line : text.split("\n", -1)) {
            if (!line.isEmpty()) {
                Color color = null;
                if (line.startsWith("+")) {
                    color = add;
                } else if (line.startsWith("-") && !line.startsWith("---")) {
                    color = del;
                } else if (line.startsWith("@@")) {
                    color = hunk;
                }
                if (color != null) {
                    StyleRange range = new StyleRange();
                    range.start = pos;
                    range.length = line.length();
                    range.foreground = color;
                    if (color == hunk) {
                        range.fontStyle = SWT.BOLD;
                    }
                    ranges.add(range);
                }
            }
            pos += line.length() + 1;
        }
        preview.setStyleRanges(ranges.toArray(new StyleRange[0]));
    }

    private void refresh() {
        // Guards against the asyncExec from proposalsChanged running after the view was closed.
        if (table.isDisposed()) {
            return;
        }
        // The selection is restored by position, not by proposal, so after items are removed the
        // same row index may show a different proposal.
        int selected = table.getSelectionIndex();
        table.removeAll();
        for (EditProposal p : ProposalHub.getInstance().getProposals()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, p.getStatus().name());
            // The prefix marks the kind: "> " for a move, "- " for a delete, "+ " for a new file
            // and none for an edit.
            item.setText(1, p.isRename() ? "> " + p.getPath() + " -> " + p.getNewPath()
                    : (p.isDelete() ? "- " : (p.isCreatesFile() ? "+ " : "")) + p.getPath());
            item.setText(2, p.getRationale() == null ? "" : p.getRationale());
        }
        if (selected >= 0 && selected < table.getItemCount()) {
            table.setSelection(selected);
        }
        // Also runs when the list is empty, which resets the preview to the hint and updates the
        // buttons.
        showSelected();
    }

    @Override
    public void proposalsChanged() {
        // asyncExec moves the rebuild onto the UI thread, whatever thread fired the event.
        Display.getDefault().asyncExec(this::refresh);
    }

    @Override
    public void dispose() {
        // Removed first, so no further hub events queue refreshes for this view.
        ProposalHub.getInstance().removeListener(this);
        if (tableMenu != null) {
            tableMenu.dispose();
        }
        if (previewMenu != null) {
            previewMenu.dispose();
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        table.setFocus();
    }
}
