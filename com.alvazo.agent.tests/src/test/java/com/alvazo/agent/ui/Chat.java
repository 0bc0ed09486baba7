/*
 * Opens Agent Chat in the agent perspective, pointed at the local test server in ollama API style
 * with no license key, then finds the view's widgets by their position and selects the given
 * project and model m1. run() types a task, sends it and returns only the text the agent wrote in
 * reply.
 */
package com.alvazo.agent.ui;

import static com.alvazo.agent.Ui.button;
import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.find;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.prefs;
import static com.alvazo.agent.Ui.waitFor;

import com.alvazo.agent.Ui;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/** Agent Chat as the user sees it, pointed at the model server stand-in (Ollama style, model m1). */
public final class Chat {

	final ChatView view;
	final Combo project;
	public final Combo model;
	final StyledText text;
	final StyledText json;
	final Text input;
	final Button send;
	final Button stop;
	final Button buildFix;

	public Chat(String projectName) throws Exception {
		prefs().setValue("ollamaEndpoint", Ui.stub());
		prefs().setValue("apiStyle", "ollama");
		prefs().setValue("licenseKey", "");
		page().getWorkbenchWindow().getShell().setSize(1400, 900);
		PlatformUI.getWorkbench().showPerspective(AgentPerspective.ID, page().getWorkbenchWindow());
		view = (ChatView) page().showView(ChatView.ID);
		buildFix = button(page().getWorkbenchWindow().getShell(), "Build & Fix");
		// The view's root is three levels above the Build & Fix button; the widgets below are
		// picked by index in the order find returns them: project and model combos, then the Text
		// and JSON tabs.
		Composite root = buildFix.getParent().getParent().getParent();
		project = find(root, Combo.class).get(0);
		model = find(root, Combo.class).get(1);
		text = find(root, StyledText.class).get(0);
		json = find(root, StyledText.class).get(1);
		input = find(root, Text.class).get(0);
		send = button(root, "Send");
		stop = button(root, "Stop");
		// The project combo fills asynchronously, so the constructor waits for the named project
		// before selecting it.
		waitFor(() -> project.indexOf(projectName) >= 0);
		project.select(project.indexOf(projectName));
		model.setText("m1");
	}

	/** Sends {@code task} and waits for the agent to finish; returns what the Text tab gained. */
	String run(String task) {
		// Remembering the character count lets the method return only what this task added, not
		// the earlier transcript.
		int before = text.getCharCount();
		input.setText(task);
		click(send);
		// Send stays disabled while the agent is working, so waiting for it to be enabled again
		// waits for the whole run.
		waitFor(send::isEnabled);
		return text.getText().substring(before);
	}
}
