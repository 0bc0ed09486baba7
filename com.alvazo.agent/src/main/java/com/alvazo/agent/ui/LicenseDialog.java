/*
 * Lets the user paste a license key into a resizable dialog and shows its decoded claims, expiry
 * and status. The details update on every edit, and Save stores the trimmed key under the
 * "licenseKey" preference. Each edit parses the text with License.parse and rewrites a column of
 * value labels. createDialogArea must create the key field and every value label before the first
 * refresh runs, because refresh writes to all of them. The field is filled from the same
 * preference, so reopening the dialog shows the last saved key.
 */
package com.alvazo.agent.ui;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.License;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Paste and review the AlvaZo license.
 *
 * <p>Shows the decoded payload of the JWT key (subject / name / email / company /
 * expiry) and its current status. The key itself is what gets sent to the
 * model proxy as the bearer token — the proxy validates it and enforces expiry
 * and quota. This dialog only *displays* the claims for review.</p>
 */
public class LicenseDialog extends Dialog {

    private Text keyText;
    private Label subjectVal;
    private Label userVal;
    private Label emailVal;
    private Label companyVal;
    private Label expiresVal;
    private Label statusVal;

    public LicenseDialog(Shell parent) {
        super(parent);
        // Adds resizing to the default dialog style; the key field takes any extra space the user
        // gives the window.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("AlvaZo Agent — License");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns, caption and value; the hint and the key field span both.
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 12;
        area.setLayout(layout);
        ((GridData) area.getLayoutData()).widthHint = 560;

        Label hint = new Label(area, SWT.WRAP);
        hint.setText("Paste your AlvaZo license key (JWT). It is sent to the model "
                + "proxy as a Bearer token; the proxy validates it and enforces expiry and quota.");
        hint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        keyText = new Text(area, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        keyText.setFont(JFaceResources.getTextFont());
        GridData kd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // Sets only the starting height; because the field grabs vertical space, it grows when the
        // dialog is enlarged.
        kd.heightHint = 90;
        keyText.setLayoutData(kd);
        keyText.setText(Activator.getDefault().getPreferenceStore().getString("licenseKey"));
        // The listener must be attached after setText: attached earlier, the preload would fire
        // refresh while the value labels are still null.
        keyText.addModifyListener(e -> refresh());

        subjectVal = row(area, "Subject:");
        userVal = row(area, "Username:");
        emailVal = row(area, "E-mail:");
        companyVal = row(area, "Company:");
        expiresVal = row(area, "Expires:");
        statusVal = row(area, "Status:");
        // Called last so all six value fields exist before they are first filled from the
        // preloaded key.
        statusVal.setFont(JFaceResources.getBannerFont());

        refresh();
        return area;
    }

    /**
     * Adds a caption and a value label as consecutive cells, so in the two-column grid each call
     * fills exactly one row; the value label is returned for refresh to update.
     */
    private Label row(Composite parent, String caption) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(caption);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        Label v = new Label(parent, SWT.NONE);
        v.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return v;
    }

    private void refresh() {
        License lic = License.parse(keyText.getText());
        subjectVal.setText(orDash(lic.subject));
        userVal.setText(orDash(lic.username));
        emailVal.setText(orDash(lic.email));
        companyVal.setText(orDash(lic.company));
        // The expiry date is asked for only when a license is present; otherwise a dash is shown.
        expiresVal.setText(lic.isPresent() ? lic.expiryDate() : "—");
        statusVal.setText(lic.statusLine());
        Display d = statusVal.getDisplay();
        // Gray when no license is present, red when it is expired, green otherwise; isExpired is
        // consulted only for a present license.
        statusVal.setForeground(!lic.isPresent() ? d.getSystemColor(SWT.COLOR_DARK_GRAY)
                : lic.isExpired() ? d.getSystemColor(SWT.COLOR_RED)
                : d.getSystemColor(SWT.COLOR_DARK_GREEN));
        // Re-lays out the rows because the new texts can be longer than the sizes the labels were
        // given.
        statusVal.getParent().layout(true);
    }

    private static String orDash(String s) {
        // For example, null or "   " becomes "—", while "Acme" is returned unchanged.
        return (s == null || s.isBlank()) ? "—" : s;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, "Save", true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        Activator.getDefault().getPreferenceStore()
                .setValue("licenseKey", keyText.getText().trim());
        super.okPressed();
    }
}
