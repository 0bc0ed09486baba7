/*
 * Curates an ordered list of model names in the models field, which is the single source for the
 * SWT List widget. Every add, edit, remove or move changes models first, then refresh rebuilds the
 * widget items, reselects an index and updates the count label and button states. The list is read
 * from the newline-separated P_MODELS value through PreferenceInitializer.splitModels and written
 * back with joinModels only in performOk. Adding and editing go through an InputDialog whose
 * validator refuses blank names, names with whitespace and duplicates.
 */
package com.alvazo.agent.prefs;

import com.alvazo.agent.Activator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page where the Model dropdown list is curated.
 * Names must match the model on the server exactly
 * ({@code ollama list} for an Ollama endpoint, or the id an OpenAI-compatible
 * server serves). The default model stays on the main AlvaZo Agent page.
 */
public class ModelsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "com.alvazo.agent.prefs.models";

    /**
     * The widget's items are always rebuilt from this list, so a selection index from the widget
     * maps directly onto it.
     */
    private final List<String> models = new ArrayList<>();

    private org.eclipse.swt.widgets.List list;
    private Button editButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;
    private Label countLabel;

    @Override
    public void init(IWorkbench workbench) {
        // Runs before createContents, which reads the store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Models offered in the Model dropdown of Agent Chat. "
                + "You can still type any other model name there.");
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        root.setLayout(layout);

        list = new org.eclipse.swt.widgets.List(root,
                SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.heightHint = 280;
        listData.widthHint = 360;
        list.setLayoutData(listData);
        list.addListener(SWT.Selection, e -> updateButtons());
        // Double-click edits the selected entry.
        list.addListener(SWT.DefaultSelection, e -> editSelected());
        list.addListener(SWT.KeyDown, e -> {
            // The Delete key removes the selected entry, as the Remove button does.
            if (e.keyCode == SWT.DEL) removeSelected();
        });

        Composite buttons = new Composite(root, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        GridLayout buttonsLayout = new GridLayout(1, true);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttons.setLayout(buttonsLayout);

        button(buttons, "Add\u2026").addListener(SWT.Selection, e -> addModel());
        editButton = button(buttons, "Edit\u2026");
        editButton.addListener(SWT.Selection, e -> editSelected());
        removeButton = button(buttons, "Remove");
        removeButton.addListener(SWT.Selection, e -> removeSelected());
        upButton = button(buttons, "Move Up");
        ((GridData) upButton.getLayoutData()).verticalIndent = 12;
        upButton.addListener(SWT.Selection, e -> move(-1));
        downButton = button(buttons, "Move Down");
        downButton.addListener(SWT.Selection, e -> move(1));

        countLabel = new Label(root, SWT.NONE);
        countLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        Label hint = new Label(root, SWT.WRAP);
        hint.setText("Names must match the model on the server exactly: for Ollama the name shown by "
                + "\"ollama list\" (for example llama3:8b), for a AlvaZo or other OpenAI-compatible server "
                + "the model id it serves. The default model is set on the AlvaZo Agent page.");
        GridData hintData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        hintData.widthHint = 360;
        hintData.verticalIndent = 6;
        hint.setLayoutData(hintData);

        // Fills models and the widget from the stored value and selects the first entry, if there
        // is one.
        load(getPreferenceStore().getString(PreferenceInitializer.P_MODELS));
        return root;
    }

    private Button button(Composite parent, String text) {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(text);
        setButtonLayoutData(b);
        return b;
    }

    /**
     * Inserts the trimmed name just after the selection, or at the end when nothing is selected;
     * for example, with index 2 selected among 5 items the name goes to index 3. validator(null)
     * makes every existing name count as a duplicate.
     */
    private void addModel() {
        InputDialog dialog = new InputDialog(getShell(), "Add Model",
                "Model name:", "", validator(null));
        if (dialog.open() != Window.OK) return;
        String name = dialog.getValue().trim();
        int at = list.getSelectionIndex();
        int index = at >= 0 ? at + 1 : models.size();
        models.add(index, name);
        refresh(index);
    }

    private void editSelected() {
        int i = list.getSelectionIndex();
        if (i < 0) return;
        String old = models.get(i);
        InputDialog dialog = new InputDialog(getShell(), "Edit Model",
                "Model name:", old, validator(old));
        if (dialog.open() != Window.OK) return;
        models.set(i, dialog.getValue().trim());
        refresh(i);
    }

    private void removeSelected() {
        int i = list.getSelectionIndex();
        if (i < 0) return;
        models.remove(i);
        // Keeps the selection at the same position, or at the new last item; for example, removing
        // index 4 of 5 selects 3, and removing the only item passes -1, so nothing is selected.
        refresh(Math.min(i, models.size() - 1));
    }

    private void move(int delta) {
        int i = list.getSelectionIndex();
        int j = i + delta;
        // Swaps with the neighbour; a move past either end, or with no selection, returns without
        // changing anything.
        if (i < 0 || j < 0 || j >= models.size()) return;
        String m = models.get(i);
        models.set(i, models.get(j));
        models.set(j, m);
        refresh(j);
    }

    /** Rejects blank names, names containing whitespace and duplicates. */
    private IInputValidator validator(String current) {
        // Names are trimmed first, so surrounding spaces are allowed and dropped on save, while
        // inner whitespace is refused.
        return text -> {
            String name = text.trim();
            // An empty message is still non-null, so OK stays disabled without showing any error
            // text.
            if (name.isEmpty()) return "";
            if (name.chars().anyMatch(Character::isWhitespace))
                return "Model names cannot contain spaces.";
            // While adding, current is null, so any name already in the list is refused.
            if (!name.equals(current) && models.contains(name))
                return "\"" + name + "\" is already in the list.";
            return null;
        };
    }

    private void load(String stored) {
        models.clear();
        // splitModels drops blank lines and duplicates and keeps the order, so the page never
        // starts with a repeated name.
        models.addAll(Arrays.asList(PreferenceInitializer.splitModels(stored)));
        refresh(models.isEmpty() ? -1 : 0);
    }

    /**
     * An out-of-range index leaves nothing selected after setItems.
     */
    private void refresh(int select) {
        list.setItems(models.toArray(new String[0]));
        if (select >= 0 && select < models.size()) {
            list.setSelection(select);
            list.showSelection();
        }
        countLabel.setText(models.isEmpty()
                ? "The list is empty: the Model dropdown will only accept typed names."
                : models.size() == 1 ? "1 model" : models.size() + " models");
        // Re-layout so the status label fits its new text.
        countLabel.getParent().layout(true);
        // Called directly because setting the selection in code does not fire the Selection
        // listener.
        updateButtons();
    }

    private void updateButtons() {
        int i = list.getSelectionIndex();
        editButton.setEnabled(i >= 0);
        removeButton.setEnabled(i >= 0);
        // Move Up is disabled on the first item, and Move Down on the last item or when nothing is
        // selected.
        upButton.setEnabled(i > 0);
        downButton.setEnabled(i >= 0 && i < models.size() - 1);
    }

    @Override
    protected void performDefaults() {
        // Changes only the in-memory list and widget; the store is written only when OK is
        // pressed.
        load(getPreferenceStore().getDefaultString(PreferenceInitializer.P_MODELS));
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        // Writes the joined list every time, even if nothing changed, and always reports success.
        getPreferenceStore().setValue(PreferenceInitializer.P_MODELS,
                PreferenceInitializer.joinModels(models));
        return true;
    }
}
