/*
 * Tests the agent loop by running AgentEngine with a ScriptedClient that plays back fixed replies,
 * over a freshly created project holding a two-line src/App.java. A recording listener turns tool
 * notes, skill suggestions, completions and errors into strings in events and collects proposals.
 * Each test then checks the order of those callbacks and the message lists the client was sent.
 * The static helpers applyPatch and trimHistory are also called directly.
 */
package com.alvazo.agent.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.Ui.ScriptedClient;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The agent loop's rules, with a scripted model. */
class AgentEngineTest {

	/**
	 * JUnit creates a new test instance for each test method by default, so events and proposals
	 * start empty in every test.
	 */
	private ProjectContext ctx;
	private final List<String> events = new ArrayList<>();
	private final List<EditProposal> proposals = new ArrayList<>();

	@BeforeEach
	void project() throws Exception {
		// Ui.project deletes any existing project of that name first, so every test starts from
		// the same content on disk.
		IProject p = Ui.project("engine", "src/App.java", "int a = 1;\nint b = 2;\n");
		ctx = new ProjectContext(p);
	}

	private AgentEngine.Listener listener() {
		return new AgentEngine.Listener() {
			@Override public void onAssistantToken(String token) {}
			@Override public void onAssistantTurnEnd() {}
			// Each kind of callback gets its own prefix, so one list keeps their relative order;
			// tokens and turn ends are ignored.
			@Override public void onToolNote(String note) { events.add("note " + note); }
			@Override public void onProposal(EditProposal p) { proposals.add(p); }
			@Override public void onSkillSuggested(String title, String body) { events.add("skill " + title + "/" + body); }
			@Override public void onDone(String summary) { events.add("done " + summary); }
			@Override public void onError(String message) { events.add("error " + message); }
		};
	}

	@Test
	void patchNeedsOneMatchAndKeepsCrlf() {
		// The search "a\n" still matches "a\r\n", and the result keeps the file's CRLF endings; a
		// null result means no edit, whether the search matches twice, never matches or is blank.
		assertEquals("x\r\nb\r\n", AgentEngine.applyPatch("a\r\nb\r\n", "a\n", "x\n"));
		assertNull(AgentEngine.applyPatch("a a", "a", "b"), "ambiguous");
		assertNull(AgentEngine.applyPatch("a", "z", "b"), "not found");
		assertNull(AgentEngine.applyPatch("a", "", "b"), "blank");
	}

	@Test
	void patchesStackAndReadsSeeThePendingContent() {
		// The third patch searches "int", which occurs twice in the file and is therefore
		// rejected; the read that follows must see both pending edits.
		ScriptedClient client = new ScriptedClient(
				"{\"action\":\"propose_patch\",\"path\":\"src/App.java\",\"search\":\"a = 1\",\"replace\":\"a = 10\"}",
				"{\"action\":\"propose_patch\",\"path\":\"src/App.java\",\"search\":\"b = 2\",\"replace\":\"b = 20\"}",
				"{\"action\":\"propose_patch\",\"path\":\"src/App.java\",\"search\":\"int\",\"replace\":\"long\"}",
				"{\"action\":\"read_file\",\"path\":\"src/App.java\"}",
				"{\"action\":\"done\",\"summary\":\"ok\",\"skill_title\":\"T\",\"skill_body\":\"B\"}");
		new AgentEngine(client, ctx, 10).run("go", listener());
		assertEquals(2, proposals.size());
		// The second proposal builds on the first, so both values changed: the patches stack.
		assertEquals("int a = 10;\nint b = 20;\n", proposals.get(1).getNewContent());
		// The base content stays the original disk content rather than the content left by the
		// first proposal.
		assertEquals("int a = 1;\nint b = 2;\n", proposals.get(1).getBaseContent(), "diffs against the disk");
		// Index 4 is the fifth request, the one answered by "done". Its third-from-last message is
		// the ambiguity result, and its last message is the read result.
		List<OllamaClient.Message> last = client.sent.get(4);
		assertTrue(last.get(last.size() - 3).content().startsWith("TOOL RESULT propose_patch: AMBIGUOUS — search matches 2 places"));
		assertTrue(last.get(last.size() - 1).content().contains("(includes your not-yet-applied proposal from this turn)\nint a = 10;"));
		// Proposals and the ambiguous patch raise no tool note; only the read does, and the skill
		// suggestion arrives before done.
		assertEquals(List.of("note Reading src/App.java…", "skill T/B", "done ok"), events);
	}

	@Test
	void repliesWithoutActionAreNudgedThenStopped() {
		// doneReason and thinking apply to every reply, so all three count as cut off at the
		// output limit with 500 thinking chars.
		ScriptedClient client = new ScriptedClient("Let me think.", "", "more prose");
		client.doneReason = "length";
		client.thinking = 500;
		new AgentEngine(client, ctx, 10).run("go", listener());
		assertEquals("note Reply was cut off mid-action \u2014 asking for a smaller step\u2026", events.get(0));
		assertEquals("note Reply was cut off before any action (spent 500 chars thinking) \u2014 asking for a smaller step\u2026",
				events.get(1));
		assertTrue(events.get(2).startsWith("done \u26a0 STOPPED \u2014 the model gave no usable action 3 times in a row "
				+ "(last reply: prose, cut off at the output limit, 500 chars of thinking). Raise"), events.get(2));
		// In the second request, the nudge follows system, the user task and the first assistant
		// reply, which puts it at index 3.
		assertTrue(client.sent.get(1).get(3).content().startsWith("Your previous reply was CUT OFF"));

		events.clear();
		// With the default "stop" reason the nudges are worded differently, and the say action
		// that follows the two misses ends the run with a null summary.
		ScriptedClient plain = new ScriptedClient("prose", "", "{\"action\":\"say\",\"text\":\"hi\"}");
		new AgentEngine(plain, ctx, 10).run("go", listener());
		assertEquals(List.of("note Reply had no action \u2014 asking for JSON\u2026", "note Empty reply \u2014 asking again\u2026",
				"done null"), events);
	}

	@Test
	void stepLimitClosesTheTurnForAFollowUp() {
		List<OllamaClient.Message> history = new ArrayList<>();
		// ScriptedClient repeats its last reply once the script runs out, so list_files keeps
		// coming until the limit of 2 steps stops it.
		ScriptedClient client = new ScriptedClient("{\"action\":\"list_files\"}");
		new AgentEngine(client, ctx, 2).run("go", history, listener());
		assertTrue(events.get(events.size() - 1).startsWith("done \u26a0 INCOMPLETE — stopped at the iteration limit (2)"));
		// The closing say message is appended so that the saved history ends on an assistant reply
		// before the follow-up turn.
		assertEquals("{\"action\":\"say\",\"text\":\"(Stopped at the step limit before finishing.)\"}",
				history.get(history.size() - 1).content());
		assertTrue(history.get(3).content().contains("[steps left this turn: 1]\n.project\n"));

		// Reusing the same history must not add a second system message; the new user text lands
		// just before the new reply.
		new AgentEngine(new ScriptedClient("{\"action\":\"say\",\"text\":\"ok\"}"), ctx, 2).run("continue", history, listener());
		assertEquals("system", history.get(0).role());
		assertEquals(1, history.stream().filter(m -> m.role().equals("system")).count());
		assertEquals("continue", history.get(history.size() - 2).content());
	}

	@Test
	void oldBulkResultsAreElided() {
		List<OllamaClient.Message> history = new ArrayList<>();
		// This message is a system message that carries the same prefix, and it must never be
		// elided.
		history.add(new OllamaClient.Message("system", "TOOL RESULT read_file s:\nkeep"));
		for (int i = 0; i < 8; i++) {
			history.add(new OllamaClient.Message("user", "TOOL RESULT read_file f" + i + ": [steps]\nbody"));
			history.add(new OllamaClient.Message("user", "TOOL RESULT read_file: FILE NOT FOUND: x"));
		}
		// The second call checks that trimming an already trimmed history changes nothing.
		AgentEngine.trimHistory(history);
		AgentEngine.trimHistory(history);
		// Of the eight successful reads, f0 and f1 are cut down to their header line, while f2
		// through f7 stay whole. The FILE NOT FOUND results are left alone.
		assertEquals("TOOL RESULT read_file f0: [steps] (elided) — re-read/re-search if you need the content again.",
				history.get(1).content());
		assertTrue(history.get(3).content().endsWith("(elided) — re-read/re-search if you need the content again."));
		assertEquals("TOOL RESULT read_file f2: [steps]\nbody", history.get(5).content());
		assertEquals("TOOL RESULT read_file: FILE NOT FOUND: x", history.get(2).content());
		assertEquals("TOOL RESULT read_file s:\nkeep", history.get(0).content());
	}
}
