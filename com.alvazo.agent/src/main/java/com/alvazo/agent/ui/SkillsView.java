/*
 * Lists the SkillsManager's skills in a two-column table, lets the user add a skill through two
 * successive prompts and remove the selected row. After each change the table is rebuilt from the
 * manager. The view registers with ProposalHub when its controls are built and unregisters in
 * dispose. Hub notifications are queued onto the UI thread before the table is rebuilt. Removal
 * passes the table row index straight to the manager, which relies on refresh adding rows in
 * getSkills order.
 */
package com.alvazo.agent.ui;

import com.alvazo.agent.core.ProposalHub;
import com.alvazo.agent.core.SkillsManager;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The "Skills" panel (AlvaZo Agent / Skills).
 *
 * <p>Lists the agent's reusable rules — both ones it proposed and you approved
 * from a task outcome, and ones you added by hand. Add/remove rules here; new
 * ones can also be saved when a task suggests one (prompted in the chat view).</p>
 */
public class SkillsView extends ViewPart implements ProposalHub.HubListener {

    public static final String ID = "com.alvazo.agent.skillsView";

    private Table table;

    @Override
    public void createPartControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 6;
        layout.marginHeight = 6;
        root.setLayout(layout);

        Label hint = new Label(root, SWT.WRAP);
        hint.setText("Approved rules the agent follows on every task. The agent "
                + "proposes new ones when a task finishes well; you decide what stays.");
        hint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        table = new Table(root, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // Spans two rows so the Add and Remove buttons stack in the second column beside the
        // table.
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
        TableColumn colTitle = new TableColumn(table, SWT.LEFT);
        colTitle.setText("Skill");
        colTitle.setWidth(180);
        TableColumn colBody = new TableColumn(table, SWT.LEFT);
        colBody.setText("Rule");
        colBody.setWidth(360);

        Button addButton = new Button(root, SWT.PUSH);
        addButton.setText("Add…");
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        addButton.addListener(SWT.Selection, e -> addManually());

        Button removeButton = new Button(root, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        removeButton.addListener(SWT.Selection, e -> {
            // SWT returns -1 when nothing is selected, so Remove does nothing then.
            int i = table.getSelectionIndex();
            if (i >= 0) {
                // Single selection plus refresh keeping the manager's order means the row index is
                // the skill's index in the manager.
                SkillsManager.getInstance().removeSkill(i);
                refresh();
            }
        });

        // Registered only after the table exists, since a notification ends in refresh, which
        // reads the table.
        ProposalHub.getInstance().addListener(this);
        refresh();
    }

    private void addManually() {
        InputDialog titleDialog = new InputDialog(getSite().getShell(),
                "New skill", "Short name for the rule:", "", null);
        // Cancelling or leaving the name blank stops before the rule is asked for; on cancel,
        // getValue is never reached.
        if (titleDialog.open() != Window.OK || titleDialog.getValue().isBlank()) {
            return;
        }
        InputDialog bodyDialog = new InputDialog(getSite().getShell(),
                "New skill", "The rule itself (one or two sentences):", "", null);
        if (bodyDialog.open() != Window.OK || bodyDialog.getValue().isBlank()) {
            return;
        }
        // Title and rule are passed as typed, without trimming.
        SkillsManager.getInstance().addSkill(titleDialog.getValue(), bodyDialog.getValue());
        refresh();
    }

    private void refresh() {
        // A refresh queued by proposalsChanged can run after the view is closed, so a disposed
        // table is skipped.
        if (table.isDisposed()) {
            return;
        }
        // Rebuilds every row from scratch instead of patching, keeping row indexes aligned with
        // the manager's list.
        table.removeAll();
        for (SkillsManager.Skill s : SkillsManager.getInstance().getSkills()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, s.title());
            item.setText(1, s.body());
        }
    }

    @Override
    public void proposalsChanged() {
        // asyncExec runs refresh on the UI thread, whichever thread sends the notification.
        Display.getDefault().asyncExec(this::refresh);
    }

    @Override
    public void dispose() {
        // Unregistering stops further notifications; any refresh already queued is handled by the
        // disposed check.
        ProposalHub.getInstance().removeListener(this);
        super.dispose();
    }

    @Override
    public void setFocus() {
        table.setFocus();
    }
}
