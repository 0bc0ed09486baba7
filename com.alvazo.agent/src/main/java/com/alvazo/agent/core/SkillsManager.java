/*
 * Keeps the user's approved skills as title and body pairs in the plug-in preference store and
 * renders them as a block for the system prompt. No list is cached: every read parses the stored
 * string again. addSkill and removeSkill read that list, change it and write the whole list back
 * through save. They hold the instance lock throughout, so two edits cannot overwrite each other.
 * save writes one JSON object per skill, each ending in a newline.
 */
package com.alvazo.agent.core;

import com.alvazo.agent.Activator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The user's approved skills: reusable rules that go into every task's
 * system prompt. Kept in the plug-in's preference store, one JSON object
 * per line.
 */
public final class SkillsManager {

	public record Skill(String title, String body) {}

	private static final String KEY = "skills";
	private static final SkillsManager INSTANCE = new SkillsManager();

	private SkillsManager() {}

	public static SkillsManager getInstance() {
		return INSTANCE;
	}

	/** The skills in stored order. */
	public synchronized List<Skill> getSkills() {
		List<Skill> out = new ArrayList<>();
		for (String line : store().getString(KEY).split("\n")) {
			String title = Json.extractString(line, "title");
			String body = Json.extractString(line, "body");
			// A line where either field cannot be extracted is skipped instead of failing the
			// whole read.
			if (title != null && body != null) out.add(new Skill(title, body));
		}
		return out;
	}

	public synchronized void addSkill(String title, String body) {
		List<Skill> skills = getSkills();
		skills.add(new Skill(title, body));
		save(skills);
	}

	public synchronized void removeSkill(int index) {
		List<Skill> skills = getSkills();
		// An index outside the list throws here, before save, so the stored value is left
		// unchanged.
		skills.remove(index);
		save(skills);
	}

	/** The system prompt's closing block: empty without skills. */
	public String asPromptBlock() {
		List<Skill> skills = getSkills();
		if (skills.isEmpty()) return "";
		StringBuilder sb = new StringBuilder("Approved skills: the user approved these rules; follow them on every task.\n");
		for (Skill s : skills) {
			// Line breaks inside a title or body become spaces, so each skill stays on one bullet
			// line of the prompt.
			sb.append("- ").append(s.title().replaceAll("\\R", " ")).append(": ")
					.append(s.body().replaceAll("\\R", " ")).append('\n');
		}
		return sb.toString();
	}

	private void save(List<Skill> skills) {
		StringBuilder sb = new StringBuilder();
		for (Skill s : skills) {
			sb.append("{\"title\":").append(Json.quote(s.title()))
					.append(",\"body\":").append(Json.quote(s.body())).append("}\n");
		}
		IPreferenceStore store = store();
		store.setValue(KEY, sb.toString());
		// Only a persistent store is written to disk. A failed save is logged as a warning, and
		// the value set above stays in the store.
		if (store instanceof IPersistentPreferenceStore persistent) {
			try {
				persistent.save();
			} catch (IOException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
						"Could not save the AlvaZo skills", e));
			}
		}
	}

	private static IPreferenceStore store() {
		return Activator.getDefault().getPreferenceStore();
	}
}
