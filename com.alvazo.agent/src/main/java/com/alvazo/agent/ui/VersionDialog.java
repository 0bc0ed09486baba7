/*
 * Shows a JFace dialog of caption and value pairs covering the plugin bundle, the platform product
 * and version, the JVM, the OS, the stored endpoint, API style and model preferences, and the
 * license status. The same pairs are collected into a plain-text report. createDialogArea fills
 * the report field that the Copy button later puts on the clipboard. Copy leaves the dialog open,
 * while other buttons get the default Dialog handling.
 */
package com.alvazo.agent.ui;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.License;
import com.alvazo.agent.prefs.PreferenceInitializer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Shows environment / version details. The Copy button puts everything on the
 * clipboard.
 */
public class VersionDialog extends Dialog {

    /**
     * Offsetting from CLIENT_ID keeps this id apart from the standard JFace button ids such as OK.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;
    /**
     * Stays null until createDialogArea has run, and is rebuilt each time the dialog area is
     * created.
     */
    private String report;

    public VersionDialog(Shell parent) {
        super(parent);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("AlvaZo Agent — Version");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two unequal columns let each row() call fill one grid row, with the caption on the left
        // and the value on the right; the title spans both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 12;
        area.setLayout(layout);
        ((GridData) area.getLayoutData()).widthHint = 460;

        // Header — title in banner font.
        Label title = new Label(area, SWT.NONE);
        title.setText("AlvaZo Agent for Eclipse");
        title.setFont(JFaceResources.getBannerFont());
        title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        Bundle self = Activator.getDefault().getBundle();
        Bundle platform = Platform.getBundle("org.eclipse.platform");
        String eclipseVer = platform != null ? platform.getVersion().toString() : "unknown";
        String product = Platform.getProduct() != null ? Platform.getProduct().getName() : "Eclipse";

        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        License lic = License.current();

        StringBuilder sb = new StringBuilder();
        // The order of these row() calls sets both the on-screen order and the line order of the
        // copied report.
        row(area, sb, "Plugin version:", self.getVersion().toString());
        row(area, sb, "Plugin ID:",      self.getSymbolicName());
        row(area, sb, "Vendor:",         "Example Vendor");
        row(area, sb, "Eclipse:",        product + " " + eclipseVer);
        row(area, sb, "Java:",           System.getProperty("java.version") +
                                          " (" + System.getProperty("java.vendor") + ")");
        row(area, sb, "OS:",             System.getProperty("os.name") + " " +
                                          System.getProperty("os.version") + " " +
                                          System.getProperty("os.arch"));
        row(area, sb, "Endpoint:",       prefs.getString(PreferenceInitializer.P_ENDPOINT) +
                                          " (" + prefs.getString(PreferenceInitializer.P_API_STYLE) + ")");
        row(area, sb, "Model:",          prefs.getString(PreferenceInitializer.P_MODEL));
        // The company is appended only when a license is present and names one; otherwise the
        // status line stands alone.
        row(area, sb, "License:",        lic.statusLine() +
                                          (lic.isPresent() && lic.company != null ?
                                              " — " + lic.company : ""));

        report = sb.toString();
        return area;
    }

    private void row(Composite parent, StringBuilder sb, String caption, String value) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(caption);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        Label v = new Label(parent, SWT.WRAP);
        v.setText(value == null ? "—" : value);
        v.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Each row adds one report line made of the caption, a space and the value, for example
        // "Model: m1" followed by a newline.
        sb.append(caption).append(' ').append(value).append('\n');
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Copy is not the default button, so Enter triggers OK.
        createButton(parent, COPY_ID, "Copy", false);
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == COPY_ID) {
            // Clipboard holds native resources, so it is disposed in finally even if setContents
            // throws.
            Clipboard cb = new Clipboard(getShell().getDisplay());
            try {
                cb.setContents(new Object[] { report },
                        new Transfer[] { TextTransfer.getInstance() });
            } finally {
                cb.dispose();
            }
            // Returning early skips super.buttonPressed, so the dialog stays open after copying.
            return;
        }
        super.buttonPressed(buttonId);
    }
}
