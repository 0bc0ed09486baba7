/*
 * Runs Agent Chat end to end against a local HTTP server, reading results from the chat's Text and
 * JSON tabs and, through reflection, from the view's private conversation list. The task text
 * doubles as the script: the checks rely on the server's replies following its lines, one action
 * per JSON line and a final plain line as the answer. The tests cover a multi-action task whose
 * edits are only queued, live font and colour changes, a follow-up turn, ignored blank input,
 * Stop, Build & Fix, and the messages shown for failures. restore() puts back every preference the
 * tests change.
 */
package com.alvazo.agent.ui;

import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.prefs;
import static com.alvazo.agent.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.OllamaClient;
import com.alvazo.agent.core.ProposalHub;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Agent Chat: a task end to end, Stop, Build & Fix and the error guidance, against the model server stand-in. */
class ChatViewTest {

	private static final String APP = "class App {\n  int a = 1;\n}\n";

	@AfterEach
	void restore() {
		for (String key : new String[] { "ollamaEndpoint", "apiStyle", "licenseKey", "chatFont", "chatAgentColor" }) {
			prefs().setToDefault(key);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<OllamaClient.Message> conversation(ChatView view) throws Exception {
		// The conversation field is private, so reflection reads it to check how many messages
		// were kept and what they hold.
		java.lang.reflect.Field f = ChatView.class.getDeclaredField("conversation");
		f.setAccessible(true);
		return (List<OllamaClient.Message>) f.get(view);
	}

	@Test
	void runsATaskAndQueuesEveryEdit() throws Exception {
		IProject p = Ui.project("chat", "src/App.java", APP, "src/Old.java", "class Old {}\n");
		Chat chat = new Chat("chat");
		int queued = ProposalHub.getInstance().getProposals().size();
		// Each action line drives one agent step: listing, reading and a case-different search,
		// then the four kinds of proposal.
		String script = String.join("\n", "{\"action\":\"list_files\"}",
				"{\"action\":\"read_file\",\"path\":\"src/App.java\"}",
				"{\"action\":\"search_files\",\"query\":\"INT A\"}",
				"{\"action\":\"propose_patch\",\"path\":\"src/App.java\",\"search\":\"a = 1\",\"replace\":\"a = 2\",\"rationale\":\"bump\"}",
				"{\"action\":\"propose_edit\",\"path\":\"src/New.java\",\"content\":\"class New {}\\n\",\"rationale\":\"add\"}",
				"{\"action\":\"propose_delete\",\"path\":\"src/Old.java\",\"rationale\":\"gone\"}",
				"{\"action\":\"propose_rename\",\"path\":\"src/App.java\",\"new_path\":\"src/b/App.java\",\"rationale\":\"move\"}",
				"All four are queued.");
		String out = chat.run(script);
		for (String line : new String[] { "Listing project files…", "Reading src/App.java…", "Searching for \"INT A\"…",
				"Proposed change queued: src/App.java  (click to compare)", "Proposed change queued: src/New.java",
				"Proposed change queued: src/Old.java", "Proposed change queued: src/App.java -> src/b/App.java",
				"All four are queued.\n" }) {
			assertTrue(out.contains(line), line + " in " + out);
		}
		// Raw action JSON shows up only in the JSON tab; after the agent header, the Text tab
		// shows the friendly progress lines.
		assertTrue(!out.substring(out.indexOf("Agent\n")).contains("\"action\"") && chat.json.getText().contains("{\"action\":\"search_files\",\"query\":\"INT A\"}"));
		// The four proposals are the last four hub entries, starting at the count taken before the
		// run.
		List<EditProposal> added = ProposalHub.getInstance().getProposals().subList(queued, queued + 4);
		// The patch turns its search/replace into the full new file content.
		assertEquals("class App {\n  int a = 2;\n}\n", added.get(0).getNewContent());
		assertTrue(added.get(1).isCreatesFile() && added.get(2).isDelete() && added.get(3).isRename());
		assertEquals(APP, Ui.readFile(p.getFile("src/App.java")), "nothing is written before approval");

		// Clicking the queued line for New.java: the line is scrolled into view, its pixel
		// position taken, and a left-button MouseUp sent 3 pixels inside it, which opens the
		// compare editor.
		int off = chat.text.getText().lastIndexOf("src/New.java");
		chat.text.setTopIndex(chat.text.getLineAtOffset(off));
		Point at = chat.text.getLocationAtOffset(off);
		Event up = new Event();
		up.button = 1;
		up.x = at.x + 3;
		up.y = at.y + 3;
		chat.text.notifyListeners(SWT.MouseUp, up);
		waitFor(() -> page().getActiveEditor() != null && page().getActiveEditor().getTitle().equals("AlvaZo: New.java"));
		page().closeAllEditors(false);

		int offAgent = chat.text.getText().lastIndexOf("All four");
		// Changing the colour and font preferences restyles the existing transcript while the view
		// is open, so both are polled.
		PreferenceConverter.setValue(prefs(), "chatAgentColor", new RGB(1, 2, 3));
		PreferenceConverter.setValue(prefs(), "chatFont", new FontData("Monospace", 15, SWT.NORMAL));
		waitFor(() -> new RGB(1, 2, 3).equals(chat.text.getStyleRangeAtOffset(offAgent).foreground.getRGB()));
		waitFor(() -> chat.text.getFont().getFontData()[0].getHeight() == 15);

		// A follow-up turn adds exactly two messages, one for the user and one for the agent, and
		// keeps the first task at index 1.
		int size = conversation(chat.view).size();
		assertTrue(chat.run("{\"action\":\"done\",\"summary\":\"Wrapped up.\"}").contains("Done: Wrapped up.\n"));
		List<OllamaClient.Message> conversation = conversation(chat.view);
		assertEquals(size + 2, conversation.size());
		assertEquals(script, conversation.get(1).content(), "the follow-up keeps the first task");

		int length = chat.text.getCharCount();
		// Input that is only spaces is ignored: nothing is sent, the field is not cleared and the
		// transcript does not grow.
		chat.input.setText("   ");
		click(chat.send);
		assertEquals("   ", chat.input.getText());
		assertEquals(length, chat.text.getCharCount());
	}

	@Test
	void stopEndsTheReplyAndTheChatGoesOn() throws Exception {
		Ui.project("stop");
		Chat chat = new Chat("stop");
		// A long task gives a reply that streams long enough for Stop to interrupt it partway.
		chat.input.setText("word ".repeat(600));
		click(chat.send);
		// Streaming has begun once the echoed words appear in the JSON tab.
		waitFor(() -> chat.json.getText().contains("word word"));
		click(chat.stop);
		// Stop takes effect at once: Send is enabled again and the transcript ends with the stop
		// notice.
		assertTrue(chat.send.isEnabled() && chat.text.getText().endsWith("Stopped.\n\n"));
		int length = chat.text.getCharCount();
		// After pending events settle, the length must not change, so no token arrives after Stop.
		Ui.settle();
		assertEquals(length, chat.text.getCharCount(), "no late tokens");
		assertTrue(chat.run("after the stop").contains("Agent\nafter the stop\n"));
	}

	@Test
	void buildAndFixHandsCompilerErrorsToTheAgent() throws Exception {
		// The source has a syntax error, and giving the project the Java nature and a classpath of
		// src plus the default JRE makes the build report it.
		IProject p = Ui.project("javafix", "src/A.java", "class A { int x = ; }\n");
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(d, null);
		JavaCore.create(p).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, p.getFullPath().append("bin"), null);
		Chat chat = new Chat("javafix");
		int before = chat.text.getCharCount();
		click(chat.buildFix);
		// The wait needs both the build result in the agent's output and Send enabled, meaning the
		// agent turn that follows the build has finished.
		waitFor(() -> chat.text.getText().substring(before).contains("Agent\nBUILD RESULT") && chat.send.isEnabled());
		String out = chat.text.getText().substring(before);
		assertTrue(out.contains("BUILD RESULT: the project was built and has 1 compiler error(s):\nsrc/A.java:1: "), out);

		// With the error fixed, a second Build & Fix reports a clean build.
		Ui.write(p.getFile("src/A.java"), "class A { int x = 1; }\n");
		click(chat.buildFix);
		waitFor(() -> chat.text.getText().endsWith("Build clean — no compiler errors.\n\n"));
	}

	/**
	 * Points the chat at the given endpoint, API style and model, sends "hi" and returns the reply
	 * text, which holds the error guidance.
	 */
	private static String failing(Chat chat, String endpoint, String style, String model) {
		prefs().setValue("ollamaEndpoint", endpoint);
		prefs().setValue("apiStyle", style);
		chat.model.setText(model);
		return chat.run("hi");
	}

	@Test
	void errorsComeWithGuidance() throws Exception {
		Ui.project("errors");
		Chat chat = new Chat("errors");
		String stub = Ui.stub();
		// An endpoint that cannot be reached gets a message naming the address it tried.
		assertTrue(failing(chat, "http://127.0.0.1:1", "ollama", "m1").contains("Cannot reach the local model server at http://127.0.0.1:1."));
		assertTrue(failing(chat, stub, "ollama", "nope").contains("The model \"nope\" is not installed on your Ollama server."));
		// Swapping the scheme to https against the plain HTTP test server gives the
		// protocol-mismatch hint.
		assertTrue(failing(chat, stub.replace("http:", "https:"), "ollama", "m1").contains("was contacted over https, but that port answers in plain HTTP."));
		assertTrue(failing(chat, Ui.httpServer(404, "404 page not found"), "ollama", "m1")
				.contains("does not provide the Ollama API path /api/chat."));
		// In openai style, the raw HTTP status and request path are reported.
		assertTrue(failing(chat, stub, "openai", "nope").contains("Error: HTTP 404 from /v1/chat/completions: "));

		// A key with three dot-separated parts; the server rejects it, which also prompts to open
		// the License panel.
		prefs().setValue("licenseKey", "a.b.c");
		// The handler answers Yes to that prompt, then registers Cancel for the License panel it
		// opens next.
		List<String> license = Ui.onShell("AlvaZo Agent \u2014 License", s -> {
			click(Ui.button(s, "Yes"));
			Ui.answer("AlvaZo Agent \u2014 License", "Cancel");
		});
		assertTrue(failing(chat, stub, "openai", "m1").contains("License: The AlvaZo license key was rejected by the server."));
		assertTrue(license.get(0).contains("Open the License panel now to paste a key?"));
		prefs().setValue("licenseKey", "");
		// With no key set, the license prompt is answered No, and a 402 response with
		// insufficient_funds is shown as being out of credit.
		Ui.answer("AlvaZo Agent \u2014 License", "No");
		assertTrue(failing(chat, Ui.httpServer(402, "{\"error\":\"insufficient_funds\"}"), "openai", "m1")
				.contains("License: Your AlvaZo account is out of credit."));
	}
}
