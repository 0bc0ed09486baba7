/*
 * Checks skills from both sources: one typed through the view's two input dialogs and one offered
 * by the agent in its done action and accepted. It also checks that skills are stored in the
 * plugin's preference file, appended to the system prompt of a later agent run, and removed from
 * both the table and SkillsManager.
 */
package com.alvazo.agent.ui;

import static com.alvazo.agent.Ui.button;
import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.find;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.core.AgentEngine;
import com.alvazo.agent.core.ProjectContext;
import com.alvazo.agent.core.SkillsManager;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Skills: added by hand or accepted from the agent, kept, and sent in every system prompt. */
class SkillsViewTest {

	/**
	 * Answers the next dialog with this title by typing into its first text field and pressing OK,
	 * then runs next so a follow-up dialog can be answered the same way.
	 */
	private static void type(String title, String value, Runnable next) {
		Ui.onShell(title, s -> {
			find(s, Text.class).get(0).setText(value);
			click(button(s, "OK"));
			next.run();
		});
	}

	@Test
	void skillsAreAddedKeptAndPrompted() throws Exception {
		SkillsManager skills = SkillsManager.getInstance();
		while (!skills.getSkills().isEmpty()) skills.removeSkill(0);
		page().showView(SkillsView.ID);
		Composite root = button(page().getWorkbenchWindow().getShell(), "Add\u2026").getParent();
		Table table = find(root, Table.class).get(0);

		// Add… asks for the title and then the body, so the two answers are chained and registered
		// before the click.
		type("New skill", "Tabs", () -> type("New skill", "Indent with tabs.\nAlways.", () -> {}));
		click(button(root, "Add\u2026"));
		assertEquals("Tabs", table.getItem(0).getText(0));
		assertEquals(List.of(new SkillsManager.Skill("Tabs", "Indent with tabs.\nAlways.")), skills.getSkills());
		// The skills are written to the plugin's preference file in the workspace metadata, where
		// the next start reads them.
		String stored = Files.readString(ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.alvazo.agent.prefs").toFile().toPath());
		assertTrue(stored.contains("Indent with tabs."), "saved for the next start");

		Ui.project("skills");
		Chat chat = new Chat("skills");
		List<String> offer = Ui.answer("Save this skill?", "Yes");
		// A done action carrying skill_title and skill_body makes the view offer the skill;
		// answering Yes adds it as the second row.
		chat.run("{\"action\":\"done\",\"summary\":\"ok\",\"skill_title\":\"Names\",\"skill_body\":\"Use camelCase.\"}");
		assertTrue(offer.get(0).contains("Names\nUse camelCase."));
		waitFor(() -> table.getItemCount() == 2 && table.getItem(1).getText(1).equals("Use camelCase."));

		Ui.ScriptedClient agent = new Ui.ScriptedClient("{\"action\":\"say\",\"text\":\"ok\"}");
		// A new engine on another project still gets both skills: the system prompt ends with
		// them, and the body's newline becomes a space.
		new AgentEngine(agent, new ProjectContext(Ui.project("skills2")), 2).run("hi", Ui.QUIET);
		assertTrue(agent.sent.get(0).get(0).content().endsWith("Approved skills: the user approved these rules; "
				+ "follow them on every task.\n- Tabs: Indent with tabs. Always.\n- Names: Use camelCase.\n"));

		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		// Removing the selected first row leaves "Names" at the top and one skill in the manager.
		click(button(root, "Remove"));
		assertEquals("Names", table.getItem(0).getText(0));
		assertEquals(1, skills.getSkills().size());
	}
}
