/*
 * Drives the plugin's preference dialog, opened without blocking on either the Settings or the
 * Models page, by setting widget values and firing events directly. It checks validation, storing
 * through Apply and Close, Restore Defaults and list curation through the Add and Edit dialogs. It
 * also checks that a Chat's model combo follows the stored "models" preference. After each test
 * the dialog is closed and the touched keys are reset.
 */
package com.alvazo.agent.prefs;

import static com.alvazo.agent.Ui.button;
import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.find;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.prefs;
import static com.alvazo.agent.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.ui.Chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Settings and Models preference pages. */
class PreferencePagesTest {

	private PreferenceDialog dialog;

	private Composite open(String id) {
		// The dialog is limited to the plugin's two pages and opens on the page given by id.
		dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(), id,
				new String[] { "com.alvazo.agent.prefs", ModelsPreferencePage.ID }, null);
		// Without blocking, open returns at once, so the test keeps running on the UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (Composite) ((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl();
	}

	@AfterEach
	void restore() {
		// The shell is null once Apply and Close has already closed the dialog.
		if (dialog.getShell() != null) dialog.close();
		for (String key : new String[] { "ollamaEndpoint", "apiStyle", "temperature", "models" }) prefs().setToDefault(key);
	}

	/** Typing: the fields check their value as a key is released. */
	private static void type(Text field, String value) {
		field.setText(value);
		// Setting the text alone does not trigger validation; the fields check their value on
		// KeyUp.
		field.notifyListeners(SWT.KeyUp, new Event());
	}

	@Test
	void settingsValidateRestoreAndStore() {
		Composite page = open("com.alvazo.agent.prefs");
		AgentPreferencePage settings = (AgentPreferencePage) dialog.getSelectedPage();
		List<Text> fields = find(page, Text.class);
		// Fields are picked by position on the page, so a layout change moves these indexes.
		Text endpoint = fields.get(0);
		Text temperature = fields.get(4);
		// A non-http scheme, an empty value and a scheme without a host are each rejected.
		for (String bad : new String[] { "ftp://h.test", "", "http://" }) {
			type(endpoint, bad);
			assertFalse(settings.isValid(), bad);
		}
		type(endpoint, "http://127.0.0.1:9");
		assertTrue(settings.isValid());
		// The page rejects 2.5 and accepts 1.5.
		type(temperature, "2.5");
		assertFalse(settings.isValid());
		type(temperature, "1.5");
		assertTrue(settings.isValid());
		StyledText preview = find(page, StyledText.class).get(0);
		assertEquals(PreferenceConverter.getColor(prefs(), "chatAgentColor"),
				preview.getStyleRangeAtOffset(preview.getText().indexOf("Agent:")).foreground.getRGB());

		// The button sits in the dialog's button bar, not in the page, so it is looked up from the
		// dialog shell.
		click(button(dialog.getShell(), "Apply and Close"));
		assertEquals("http://127.0.0.1:9", prefs().getString("ollamaEndpoint"));
		assertEquals("1.5", prefs().getString("temperature"));

		page = open("com.alvazo.agent.prefs");
		// Restore Defaults refills the field with the default value; the check reads the widget,
		// not the store.
		click(button(page, "Restore Defaults"));
		assertEquals(prefs().getDefaultString("ollamaEndpoint"), find(page, Text.class).get(0).getText());
	}

	/** Opens Add… or Edit…, tries each name (collecting the error shown), and presses OK with the last. */
	private static List<String> enter(Composite page, String button, String... names) {
		List<String> errors = new ArrayList<>();
		// The poll is registered before the click, because the Add or Edit dialog opens a modal
		// loop inside click and returns only after OK is pressed.
		Ui.onShell(button.startsWith("Add") ? "Add Model" : "Edit Model", s -> {
			Text name = find(s, Text.class).get(0);
			for (String n : names) {
				name.setText(n);
				// The second Text holds the error message, which is read after each name is typed;
				// a blank name shows no error.
				errors.add(find(s, Text.class).get(1).getText().trim());
			}
			click(button(s, "OK"));
		});
		click(button(page, button));
		return errors;
	}

	@Test
	void modelsAreCuratedAndFeedTheChat() throws Exception {
		Ui.project("models");
		// The empty project is created just before, and the Chat takes its name.
		Combo chatModels = new Chat("models").model;
		prefs().setValue("models", "a\nb\nc");
		// The combo follows the preference change asynchronously, so the test waits until it holds
		// 3 items.
		waitFor(() -> chatModels.getItemCount() == 3);

		Composite page = open(ModelsPreferencePage.ID);
		org.eclipse.swt.widgets.List list = find(page, org.eclipse.swt.widgets.List.class).get(0);
		assertEquals(List.of("", "Model names cannot contain spaces.", "\"b\" is already in the list.", ""),
				enter(page, "Add\u2026", " ", "x y", "b", "n"));
		// The entry "n" goes in at index 1, right after the row "a".
		assertEquals("[a, n, b, c]", Arrays.toString(list.getItems()), "added after the selected row");
		// Moving the last row up swaps b and c; Edit then renames the still-selected c to c2.
		list.setSelection(3);
		click(button(page, "Move Up"));
		assertEquals("[a, n, c, b]", Arrays.toString(list.getItems()));
		enter(page, "Edit\u2026", "c2");
		list.setSelection(0);
		click(button(page, "Remove"));
		assertEquals("[n, c2, b]", Arrays.toString(list.getItems()));
		click(button(dialog.getShell(), "Apply and Close"));
		// The list is stored as names joined by newlines, and the chat's combo picks up that
		// order.
		assertEquals("n\nc2\nb", prefs().getString("models"));
		waitFor(() -> Arrays.asList(chatModels.getItems()).equals(List.of("n", "c2", "b")));
	}

}
