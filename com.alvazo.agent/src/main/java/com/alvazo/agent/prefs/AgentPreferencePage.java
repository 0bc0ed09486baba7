/*
 * Builds the agent settings page from JFace field editors bound to the plugin's preference store,
 * with custom checks for the endpoint URL and temperature text fields. Two custom editors feed one
 * shared live preview: the font editor writes previewFontData, and the colour selector's listener
 * writes previewRgb. Each then calls updatePreview, which rebuilds the StyledText's font and
 * colour and disposes the resources it replaces. A colour picked in the font dialog is also pushed
 * into the colour editor. Restore Defaults reloads the colour from the store's default, and
 * dispose releases the last font and colour.
 */
package com.alvazo.agent.prefs;

import com.alvazo.agent.Activator;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Workbench preference page: Preferences > AlvaZo Agent. */
public class AgentPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Same text on both preview lines, so only the agent line's colour and the shared font differ.
     */
    private static final String SAMPLE = "The quick brown fox";

    private AgentColorEditor agentColorEditor;
    private StyledText preview;
    /**
     * An empty array makes updatePreview build no font, so setFont(null) falls back to the
     * widget's default font.
     */
    private FontData[] previewFontData = new FontData[0];
    private RGB previewRgb;
    /**
     * previewFont and previewColor belong to this page: each updatePreview replaces both and
     * disposes the previous pair, and dispose releases the final pair.
     */
    private Font previewFont;
    private Color previewColor;

    public AgentPreferencePage() {
        super(GRID);
        // Set here so every editor added in createFieldEditors loads from and stores to the
        // plugin's store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Local agent settings. Model name is free text — any model your Ollama server has pulled will work "
                + "(the chat view dropdown lists the AlvaZo quantizations for convenience, but you can type anything there too).");
    }

    @Override
    public void createFieldEditors() {
        StringFieldEditor endpoint = new StringFieldEditor(
                PreferenceInitializer.P_ENDPOINT, "Ollama endpoint URL:", getFieldEditorParent()) {
            @Override
            protected boolean doCheckState() {
                String v = getStringValue().trim();
                if (v.isEmpty()) return false;
                if (!v.startsWith("http://") && !v.startsWith("https://")) return false;
                try {
                    // A URI such as "http:/localhost" parses but has a null host, so it fails
                    // here; malformed text throws and also fails.
                    return new URI(v).getHost() != null;
                } catch (URISyntaxException e) {
                    return false;
                }
            }
        };
        endpoint.setErrorMessage("Endpoint must be a valid http:// or https:// URL (check for a stray leading space)");
        endpoint.setEmptyStringAllowed(false);
        addField(endpoint);

        // Stores "ollama" or "openai"; the left-hand strings are labels only, laid out in two
        // columns inside a group.
        addField(new RadioGroupFieldEditor(PreferenceInitializer.P_API_STYLE, "API style:", 2,
                new String[][] {
                        { "Ollama (/api/chat)", "ollama" },
                        { "OpenAI-compatible (/v1/chat/completions)", "openai" } },
                getFieldEditorParent(), true));

        StringFieldEditor model = new StringFieldEditor(
                PreferenceInitializer.P_MODEL, "Default model name:", getFieldEditorParent());
        model.setEmptyStringAllowed(false);
        addField(model);

        IntegerFieldEditor connect = new IntegerFieldEditor(
                PreferenceInitializer.P_CONNECT_TIMEOUT, "Connect timeout (seconds):", getFieldEditorParent());
        // Inclusive range; non-integer or out-of-range text marks the page invalid. This field is
        // in seconds, while the next one is in minutes.
        connect.setValidRange(1, 300);
        addField(connect);

        IntegerFieldEditor response = new IntegerFieldEditor(
                PreferenceInitializer.P_RESPONSE_TIMEOUT, "Response timeout (minutes):", getFieldEditorParent());
        response.setValidRange(1, 120);
        addField(response);

        StringFieldEditor temp = new StringFieldEditor(
                PreferenceInitializer.P_TEMPERATURE, "Temperature (0.0–2.0):", getFieldEditorParent()) {
            @Override
            protected boolean doCheckState() {
                try {
                    double v = Double.parseDouble(getStringValue().trim());
                    return v >= 0.0 && v <= 2.0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
        temp.setErrorMessage("Temperature must be a number between 0.0 and 2.0");
        addField(temp);

        IntegerFieldEditor ctx = new IntegerFieldEditor(
                PreferenceInitializer.P_NUM_CTX, "Context window (num_ctx, tokens):", getFieldEditorParent());
        // 512 to 262144 tokens inclusive.
        ctx.setValidRange(512, 262144);
        addField(ctx);

        IntegerFieldEditor maxTok = new IntegerFieldEditor(
                PreferenceInitializer.P_MAX_TOKENS,
                "Max response tokens (must fit a full propose_edit body):", getFieldEditorParent());
        // 256 to 65536 tokens inclusive.
        maxTok.setValidRange(256, 65536);
        addField(maxTok);


        // When this editor loads or changes, it pushes its font into previewFontData through
        // showValue.
        addField(new FontPickEditor(PreferenceInitializer.P_CHAT_FONT, "Text tab font:", getFieldEditorParent()));
        agentColorEditor = new AgentColorEditor(
                PreferenceInitializer.P_CHAT_AGENT_COLOR, "Agent text color:", getFieldEditorParent());
        addField(agentColorEditor);
        // Only events from the colour selector reach this listener, which is why openDialog sets
        // previewRgb itself after calling setRgb.
        agentColorEditor.getColorSelector().addListener(event -> {
            Object v = event.getNewValue();
            // A null or non-RGB event value is ignored, and the preview keeps its last colour.
            if (v instanceof RGB) {
                previewRgb = (RGB) v;
                updatePreview();
            }
        });
        // The preview is added between the colour editor and the confirm checkbox, so it appears
        // at that position on the page.
        buildPreview();
        addField(new BooleanFieldEditor(PreferenceInitializer.P_ALWAYS_CONFIRM,
                "Always ask before applying file changes (recommended)", getFieldEditorParent()));

        IntegerFieldEditor iter = new IntegerFieldEditor(
                PreferenceInitializer.P_MAX_ITERATIONS, "Max agent iterations per task:", getFieldEditorParent());
        iter.setValidRange(1, 32);
        addField(iter);
    }

    /**
     * Live preview: a read-only StyledText that mimics the Text tab's
     * two-color transcript.
     */
    private void buildPreview() {
        org.eclipse.swt.widgets.Composite box = getFieldEditorParent();
        org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        box.setLayout(layout);
        Label caption = new Label(box, SWT.NONE);
        caption.setText("Preview:");
        preview = new StyledText(box, SWT.READ_ONLY | SWT.WRAP
                | SWT.BORDER);
        preview.setMargins(8, 6, 8, 6);
        // No caret, so no text cursor blinks in the read-only sample.
        preview.setCaret(null);
        preview.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));
        // The starting colour is read from the store, not from the editor.
        previewRgb = org.eclipse.jface.preference.PreferenceConverter.getColor(
                getPreferenceStore(), PreferenceInitializer.P_CHAT_AGENT_COLOR);
        updatePreview();
    }

    /**
     * Builds the new font and colour before touching the widget, and disposes the old pair only
     * after the widget has switched to the new ones, so the widget never holds a disposed
     * resource.
     */
    private void updatePreview() {
        // Returns early when there is no live widget, so callers don't need to check.
        if (preview == null || preview.isDisposed()) return;
        Font oldFont = previewFont;
        Color oldColor = previewColor;
        previewFont = previewFontData != null && previewFontData.length > 0
                ? new Font(preview.getDisplay(), previewFontData) : null;
        previewColor = previewRgb != null ? new Color(preview.getDisplay(), previewRgb) : null;
        String userLine = "You:  " + SAMPLE + "\n";
        String agentLine = "Agent: " + SAMPLE;
        preview.setFont(previewFont);
        // setText clears earlier style ranges, so only the range below is applied.
        preview.setText(userLine + agentLine);
        // The range starts just past the newline. "You:  " plus the 19-character sample plus "\n"
        // is 26 characters, so the agent colour covers offsets 26 to 51, which is the 26
        // characters of "Agent: " plus the sample.
        if (previewColor != null)
            preview.setStyleRange(new StyleRange(
                    userLine.length(), agentLine.length(), previewColor, null));
        if (oldFont != null && !oldFont.isDisposed()) oldFont.dispose();
        if (oldColor != null && !oldColor.isDisposed()) oldColor.dispose();
    }

    @Override
    protected void performDefaults() {
        // super reloads each editor's default, and the font editor refreshes the preview through
        // doLoadDefault; the colour is then taken straight from the store default.
        super.performDefaults();
        previewRgb = org.eclipse.jface.preference.PreferenceConverter.getDefaultColor(
                getPreferenceStore(), PreferenceInitializer.P_CHAT_AGENT_COLOR);
        updatePreview();
    }

    @Override
    public void dispose() {
        if (previewFont != null && !previewFont.isDisposed()) previewFont.dispose();
        if (previewColor != null && !previewColor.isDisposed()) previewColor.dispose();
        super.dispose();
    }

    @Override
    public void init(IWorkbench workbench) {}

    /** Color picker that lets us force a selection programmatically (font dialog's answer). */
    private static final class AgentColorEditor extends org.eclipse.jface.preference.ColorFieldEditor {
        AgentColorEditor(String name, String labelText, org.eclipse.swt.widgets.Composite parent) {
            super(name, labelText, parent);
        }

        /**
         * Ignores null. Clearing the presents-default flag makes the next store write this RGB
         * instead of resetting the key to its default.
         */
        void setRgb(RGB rgb) {
            if (rgb == null) return;
            getColorSelector().setColorValue(rgb);
            setPresentsDefaultValue(false);
        }
    }

    /** Preference field showing the chosen chat font with a "Change..." font dialog. */
    private final class FontPickEditor extends FieldEditor {
        private Label valueLabel;
        private Button changeButton;
        /**
         * Empty means no font chosen: it is shown as "(theme default)", and doStore writes nothing
         * for it.
         */
        private FontData[] value = new FontData[0];

        FontPickEditor(String name, String labelText, org.eclipse.swt.widgets.Composite parent) {
            // Repeats what the FieldEditor constructor does; init must come first because
            // createControl calls doFillIntoGrid, which builds the label from the text set here.
            init(name, labelText);
            createControl(parent);
        }

        @Override
        protected void adjustForNumColumns(int numColumns) {
            ((GridData) valueLabel.getLayoutData()).horizontalSpan = numColumns - 2;
        }

        @Override
        protected void doFillIntoGrid(org.eclipse.swt.widgets.Composite parent, int numColumns) {
            getLabelControl(parent);
            valueLabel = new Label(parent, SWT.LEFT);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = numColumns - 2;
            data.grabExcessHorizontalSpace = true;
            valueLabel.setLayoutData(data);

            changeButton = new Button(parent, SWT.PUSH);
            changeButton.setText("Change...");
            int widthHint = convertHorizontalDLUsToPixels(changeButton, 50);
            GridData buttonData = new GridData();
            // At least 50 horizontal dialog units wide, or the button's natural width if that is
            // larger.
            buttonData.widthHint = Math.max(widthHint, changeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
            changeButton.setLayoutData(buttonData);
            changeButton.addListener(SWT.Selection, e -> openDialog());
        }

        /**
         * Opens a font dialog seeded with the current font and preview colour. A null result from
         * open() means the dialog was cancelled and nothing changes. On accept, the editor marks
         * itself non-default, shows the new font, notifies listeners with VALUE, and then copies
         * the dialog's colour into the colour editor.
         */
        private void openDialog() {
            FontDialog dialog = new FontDialog(changeButton.getShell());
            if (value != null && value.length > 0) dialog.setFontList(value);
            if (previewRgb != null) dialog.setRGB(previewRgb);
            if (dialog.open() != null) {
                FontData[] old = value;
                value = dialog.getFontList();
                setPresentsDefaultValue(false);
                showValue();
                fireValueChanged(VALUE, old, value);
                // The font dialog's color selection is also applied to the
                // Agent text color field and shown in the preview.
                RGB chosen = dialog.getRGB();
                // Skipped when the colour is unchanged, so an untouched colour editor is not
                // marked as non-default.
                if (chosen != null && !chosen.equals(previewRgb) && agentColorEditor != null) {
                    agentColorEditor.setRgb(chosen);
                    previewRgb = chosen;
                    updatePreview();
                }
            }
        }

        @Override
        protected void doLoad() {
            value = org.eclipse.jface.preference.PreferenceConverter.getFontDataArray(getPreferenceStore(), getPreferenceName());
            showValue();
        }

        @Override
        protected void doLoadDefault() {
            // Reads the store's default font, which showValue also passes to the preview.
            value = org.eclipse.jface.preference.PreferenceConverter.getDefaultFontDataArray(getPreferenceStore(), getPreferenceName());
            showValue();
        }

        @Override
        protected void doStore() {
            // Nothing is written for an empty value, so the key keeps its previous stored value.
            if (value != null && value.length > 0) org.eclipse.jface.preference.PreferenceConverter.setValue(getPreferenceStore(), getPreferenceName(), value);
        }

        @Override
        public int getNumberOfControls() { return 3; }

        private void showValue() {
            if (valueLabel != null && !valueLabel.isDisposed()) valueLabel.setText(format(value));
            // Shares the array with the preview, then redraws it.
            previewFontData = value;
            updatePreview();
        }

        private String format(FontData[] data) {
            // Only the first FontData is described; for example, name "Monospace" with style BOLD
            // and height 11 gives "Monospace bold size 11".
            if (data == null || data.length == 0) return "(theme default)";
            FontData d = data[0];
            StringBuilder out = new StringBuilder(d.getName());
            if ((d.getStyle() & SWT.BOLD) != 0) out.append(" bold");
            if ((d.getStyle() & SWT.ITALIC) != 0) out.append(" italic");
            out.append(" size ").append(d.getHeight());
            return out.toString();
        }
    }
}
