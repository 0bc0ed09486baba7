package com.alvazo.agent.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Drives the agent loop: builds the system prompt (with skills), asks the model,
 * services the read-only list_files/read_file/search_files actions, and emits
 * proposals to the UI.
 *
 * Safety contract: read actions are executed automatically; edits, patches,
 * deletes and renames are NEVER applied here — each is queued as an
 * {@link EditProposal} for the user to approve.
 */
public class AgentEngine {

	public interface Listener {
		/** Streamed assistant tokens. */
		void onAssistantToken(String token);

		/** Called after each model reply has arrived, before its action is handled. */
		void onAssistantTurnEnd();

		/** A short status note, e.g. "Reading src/App.java…" */
		void onToolNote(String note);

		/** A proposed change awaiting user approval. */
		void onProposal(EditProposal proposal);

		/** The model offered a reusable skill learned from this task. */
		void onSkillSuggested(String title, String body);

		/** Final summary, or {@code null} when the model ended its turn with say. */
		void onDone(String summary);

		/** Fatal error. */
		void onError(String message);

		/** The user pressed Stop. Defaults to onDone("Stopped."). */
		default void onStopped() {
			onDone("Stopped.");
		}
	}

	private static final String STOPPED_NOTE = "(Stopped by the user before this step finished.)";
	private static final String FAILED_NOTE = "(This step was interrupted by an error.)";

	private final OllamaClient client;
	private final ProjectContext context;
	private final int maxIterations;

	/** Set by {@link #stop()}; checked by the loop before each step and proposal. */
	private volatile boolean stopped;
	/** Guards {@link #stopped} and {@link #activeHistory} between stop() and run(). */
	private final Object stateLock = new Object();
	/** The history of the turn in flight, so stop() can close it with a marker. */
	private List<OllamaClient.Message> activeHistory;
	/** True from the moment a user turn is appended until it is closed. */
	private boolean turnOpen;

	/** Newest N bulk tool results keep their full content; older ones are elided. */
	private static final int KEEP_FULL_TOOL_RESULTS = 6;

	public AgentEngine(OllamaClient client, ProjectContext context, int maxIterations) {
		this.client = client;
		this.context = context;
		this.maxIterations = maxIterations;
	}

	/**
	 * Requests a stop — callable from another thread while a turn runs: cancels
	 * the client's request, closes the open turn with a note, and makes the loop
	 * exit before its next proposal.
	 */
	public void stop() {
		List<OllamaClient.Message> history;
		synchronized (stateLock) {
			// stopped is set before the request is cancelled, so a chat() that returns because of
			// the cancel already sees stopped == true and its reply is discarded.
			stopped = true;
			history = activeHistory;
		}
		client.cancel();
		if (history != null) {
			// Holding the history's lock keeps the closing note from interleaving with post() or
			// with the run loop's trim-and-snapshot step.
			synchronized (history) {
				closeTurn(history, STOPPED_NOTE);
			}
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/** Appends a message unless stopped; false means stop() already closed this turn. */
	private boolean post(List<OllamaClient.Message> history, OllamaClient.Message message) {
		// Checking stopped under the same lock stop() takes for closeTurn guarantees that nothing
		// is appended after the stop marker.
		synchronized (history) {
			if (stopped) {
				return false;
			}
			history.add(message);
			return true;
		}
	}

	/**
	 * If a user turn is still waiting for its assistant reply, appends the note
	 * as an assistant say action. Does nothing once the turn is closed.
	 */
	private void closeTurn(List<OllamaClient.Message> history, String note) {
		// Every caller holds the history's lock. turnOpen makes a second close a no-op, so the
		// stop, step-limit and error paths can never add two markers.
		if (!turnOpen) {
			return;
		}
		turnOpen = false;
		// The list cannot be empty here, because turnOpen is only set right after a user message
		// is appended.
		OllamaClient.Message last = history.get(history.size() - 1);
		// A note is added only when the last message is from the user, so user and assistant
		// messages keep alternating. If the assistant reply was already posted, nothing is added.
		if ("user".equals(last.role())) {
			history.add(new OllamaClient.Message("assistant",
					"{\"action\":\"say\",\"text\":" + Json.quote(note) + "}"));
		}
	}

	/**
	 * Runs one user turn through the loop with a throwaway history.
	 */
	public void run(String userTask, Listener listener) {
		run(userTask, null, listener);
	}

	/**
	 * Runs one user turn through the loop using a caller-owned, persistent history.
	 *
	 * The history list carries prior turns across calls, so follow-ups and
	 * corrections have context. It is mutated in place — the caller holds it and
	 * reuses it for the next turn.
	 *
	 * @param userTask the new user message for this turn.
	 * @param sharedHistory persistent conversation list, or {@code null} for a one-off.
	 * @param listener receiver of streamed tokens, notes, proposals and completion.
	 */
	public void run(String userTask, List<OllamaClient.Message> sharedHistory, Listener listener) {
		// A null history gives a throwaway, non-persistent conversation.
		List<OllamaClient.Message> history =
				sharedHistory != null ? sharedHistory : new ArrayList<>();
		// The history is registered only while not stopped, so a stop() that already ran leaves
		// activeHistory unset and never closes a turn this call has not opened yet.
		synchronized (stateLock) {
			// Register the history so stop() can close this turn.
			if (!stopped) {
				activeHistory = history;
			}
		}

		// Skills may have changed between turns, so the system message is refreshed
		// every turn — always at index 0. Replace it in place rather than appending,
		// otherwise stale system prompts accumulate and crowd out the conversation.
		String system = systemPrompt();
		synchronized (history) {
			if (stopped) {
				// stop() won the race before our first append: no user turn was
				// opened, so closeTurn could not have closed one for this task.
				listener.onStopped();
				return;
			}
			// This assumes that a non-empty shared history always holds the system message at
			// index 0. This method is what puts it there.
			if (history.isEmpty()) {
				history.add(new OllamaClient.Message("system", system));
			} else {
				history.set(0, new OllamaClient.Message("system", system));
			}
			// Absorb every consecutive trailing user message that starts with '['
			// into THIS task, so the model gets one user message instead of
			// several stacked ones.
			StringBuilder task = new StringBuilder();
			// The loop stops at size 1, so the system message is never absorbed. For example,
			// [system, "[a]", "[b]"] with task "x" becomes [system, "[a]\n[b]\nx"].
			while (history.size() > 1) {
				OllamaClient.Message last = history.get(history.size() - 1);
				if (!"user".equals(last.role()) || !last.content().startsWith("[")) {
					break;
				}
				// Each message is prepended because the scan runs newest-first, so the oldest
				// message ends up first.
				task.insert(0, last.content() + "\n"); // keep queued order, oldest first
				history.remove(history.size() - 1);
			}
			history.add(new OllamaClient.Message("user", task.append(userTask).toString()));
			turnOpen = true;
		}

		// Accumulates proposed content per path so a later propose_patch or
		// read_file of the same file builds on earlier proposals instead of
		// the file on disk.
		Map<String, String> pendingContent = new HashMap<>();

		// The streak counts consecutive replies with no extractable action. Any reply that has an
		// action resets it, including an unknown action. The first two failures get a nudge, and
		// the third ends the turn.
		int noActionStreak = 0;
		try {
			for (int i = 0; i < maxIterations && !stopped; i++) {
				// Trim and snapshot atomically so stop() can never mutate the list
				// mid-request; the client never sees intermediate trimming.
				List<OllamaClient.Message> snapshot;
				synchronized (history) {
					// Trimming rewrites older entries in place, so it must run under the same lock
					// that stop() uses for its append.
					trimHistory(history);
					snapshot = new ArrayList<>(history);
				}
				String reply = client.chat(snapshot, listener::onAssistantToken);
				// stop() may have cancelled the request, or closed the turn, while chat() was
				// blocked.
				if (stopped) {
					break; // a reply may have arrived after stop(); discard it
				}
				listener.onAssistantTurnEnd();
				if (!post(history, new OllamaClient.Message("assistant", reply))) {
					break; // stopped while the HTTP call was in flight
				}

				String action = firstAction(reply);
				// Shown on every TOOL RESULT/nudge so the model can manage its
				// remaining steps.
				String budget = " [steps left this turn: " + (maxIterations - i - 1) + "]";
				if (action == null) {
					// No single action could be executed. Work out WHY before
					// telling the model what to do — a thinking model that spent
					// its output budget still planning leaves "content" empty
					// (all its text in the thinking channel), which is a
					// different failure than plain prose and needs different
					// advice.
					String reason = client.lastDoneReason();
					int thought = client.lastThinkingChars();
					boolean blank = reply == null || reply.isBlank();
					// A done reason of "length" means the model hit its output-token limit.
					// Combined with a blank reply, it means all output went to thinking.
					boolean cutOff = "length".equalsIgnoreCase(reason);

					// Give up after three replies in a row without a usable action.
					if (++noActionStreak > 2) {
						listener.onDone("\u26a0 STOPPED \u2014 the model gave no usable action "
								+ noActionStreak + " times in a row (last reply: "
								+ (blank ? "empty" : "prose")
								+ (cutOff ? ", cut off at the output limit" : "")
								+ (thought > 0 ? ", " + thought + " chars of thinking" : "")
								+ "). "
								+ (cutOff
										? "Raise \"Max output tokens\" in Settings, or ask for a smaller step."
										: "Try rephrasing the task as a smaller, concrete step."));
						return;
					}

					String nudge;
					if (blank && cutOff) {
						// The worst case: the budget went to hidden thinking and
						// no visible action exists at all.
						listener.onToolNote("Reply was cut off before any action (spent "
								+ thought + " chars thinking) \u2014 asking for a smaller step\u2026");
						nudge = "Your previous reply was EMPTY: you used the whole output budget"
								+ " thinking and never wrote an action. Do NOT plan the whole task."
								+ " Reply NOW with exactly ONE small JSON action (e.g. propose_edit"
								+ " for a single file). Break the task into several short steps.";
					} else if (blank) {
						listener.onToolNote("Empty reply \u2014 asking again\u2026");
						nudge = "Your previous reply was EMPTY. Reply with exactly ONE JSON action.";
					} else if (cutOff) {
						listener.onToolNote("Reply was cut off mid-action \u2014 asking for a smaller step\u2026");
						// A reply cut off mid-JSON is not prose; ask for a smaller action.
						nudge = "Your previous reply was CUT OFF at the output limit, so its JSON"
								+ " was incomplete and ignored. Reply with a SMALLER action: propose one"
								+ " file at a time, and keep each file short.";
					} else {
						listener.onToolNote("Reply had no action \u2014 asking for JSON\u2026");
						nudge = "Your previous reply was prose, not an action, so it was ignored."
								+ " Reply with exactly ONE JSON object. If you want to talk to the"
								+ " user, use {\"action\":\"say\",\"text\":\"...\"}.";
					}
					// The return value is ignored. If stop() won the race, the loop condition ends
					// the loop on the next check.
					post(history, new OllamaClient.Message("user", nudge + budget));
					continue;
				}
				noActionStreak = 0;

				switch (action) {
				case "say": {
					// Pure conversation: answer and END the turn so the user can
					// reply.
					listener.onDone(null);
					return;
				}
				case "read_file": {
					String path = Json.extractString(reply, "path");
					listener.onToolNote("Reading " + path + "…");
					// Proposals are never written before approval, so the file has to be read back
					// from pendingContent to show earlier proposals from this turn.
					boolean pending = path != null && pendingContent.containsKey(path);
					String content = path == null ? null
							: pending ? pendingContent.get(path) : context.readFile(path);
					post(history, new OllamaClient.Message("user",
							content == null ? ("TOOL RESULT read_file: FILE NOT FOUND: " + path + budget)
									// The result reflects the agent's own in-flight
									// proposal, not the file on disk (nothing is
									// written before approval) — say so, or the model
									// will report its own patch as existing code.
									: ("TOOL RESULT read_file " + path + ":" + budget
											+ (pending ? " (includes your not-yet-applied proposal from this turn)"
													: "") + "\n" + content)));
					break;
				}
				case "search_files": {
					String query = Json.extractString(reply, "query");
					Boolean asRegex = Json.extractBoolean(reply, "regex");
					// A missing or non-boolean "regex" field means a plain-text search.
					boolean regex = asRegex != null && asRegex;
					if (query == null || query.isEmpty()) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT search_files: MALFORMED — need a non-empty query."));
						break;
					}
					listener.onToolNote("Searching for " + (regex ? "/" + query + "/" : "\"" + query + "\"") + "…");
					// At most 50 hits are requested, which keeps one search from flooding the
					// prompt.
					List<String> hits = context.searchFiles(query, regex, 50);
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT search_files " + Json.quote(query) + ":" + budget + "\n"
									+ (hits.isEmpty() ? "(no matches)" : String.join("\n", hits))));
					break;
				}
				case "list_files": {
					listener.onToolNote("Listing project files…");
					List<String> files = context.listFiles();
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT list_files:" + budget + "\n" + String.join("\n", files)));
					break;
				}
				case "propose_edit": {
					String path = Json.extractString(reply, "path");
					String content = Json.extractString(reply, "content");
					String rationale = Json.extractString(reply, "rationale");
					if (path == null || content == null) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_edit: MALFORMED — need both path and content."));
						break;
					}
					// Snapshot the file now so the diff shows what would be replaced.
					String diskContent = context.readFile(path);
					// A file that cannot be read is treated as a new file.
					boolean isNew = diskContent == null;
					EditProposal p = new EditProposal(path, content, rationale, isNew);
					p.setBaseContent(diskContent);
					// This is recorded before the stopped check, but pendingContent is local to
					// this call, so a stopped turn leaves nothing behind.
					pendingContent.put(path, content); // later edits build on this
					if (stopped) {
						break; // no UI mutations after stop
					}
					// Give the proposal a resolver so the UI can work with the
					// file under review by path.
					p.setContext(context);
					listener.onProposal(p);
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT propose_edit: queued for user approval." + budget
									+ " Continue with the next step or finish with done."));
					break;
				}
				case "propose_patch": {
					// Partial workspace edit: {path, search, replace}. The base is
					// the in-flight proposal if the file was already touched this
					// turn (so several patches stack), else the file on disk. A
					// missing/ambiguous search is bounced back to the model with the
					// reason so it can retry with a correct fragment — never queue an
					// unapplyable change.
					String path = Json.extractString(reply, "path");
					String search = Json.extractString(reply, "search");
					String replace = Json.extractString(reply, "replace");
					String rationale = Json.extractString(reply, "rationale");
					if (path == null || search == null || replace == null) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_patch: MALFORMED — need path, search and replace."));
						break;
					}
					// Basing the patch on the pending content is what lets several patches to one
					// file stack within a turn.
					String base = pendingContent.containsKey(path)
							? pendingContent.get(path) : context.readFile(path);
					if (base == null) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_patch: FILE NOT FOUND: " + path
										+ " — use propose_edit to create new files." + budget));
						break;
					}
					String patched = applyPatch(base, search, replace);
					if (patched == null) {
						// Diagnose the failure so the model adjusts instead of
						// retrying blindly.
						int hits = countOccurrences(normalizeEol(base), normalizeEol(search));
						String why = hits == 0
								? "SEARCH NOT FOUND in " + path
										+ ". Copy the fragment VERBATIM from read_file output (same whitespace and indentation)."
								: "AMBIGUOUS — search matches " + hits + " places in " + path
										+ ". Include more surrounding lines so it matches exactly once.";
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_patch: " + why + budget));
						break;
					}
					EditProposal p = new EditProposal(path, patched, rationale, false);
					// The diff base is the disk copy, not the stacked base, so the user sees the
					// combined effect of every patch to this file in this turn.
					p.setBaseContent(context.readFile(path)); // diff against the file on disk
					pendingContent.put(path, patched); // later patches/edits build on this
					if (stopped) {
						break; // no UI mutations after stop
					}
					p.setContext(context);
					listener.onProposal(p);
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT propose_patch: queued for user approval." + budget
									+ " Continue with the next step or finish with done."));
					break;
				}
				case "propose_delete": {
					String path = Json.extractString(reply, "path");
					String rationale = Json.extractString(reply, "rationale");
					if (path == null) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_delete: MALFORMED — need path."));
						break;
					}
					// Snapshot content so the user can see exactly what is removed
					// in the diff before approving.
					EditProposal p = EditProposal.delete(path, rationale);
					p.setBaseContent(context.readFile(path));
					if (stopped) {
						break; // no UI mutations after stop
					}
					p.setContext(context);
					listener.onProposal(p);
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT propose_delete: queued for user approval." + budget
									+ " Continue with the next step or finish with done."));
					break;
				}
				case "propose_rename": {
					// Move/rename a file in one approvable change.
					String path = Json.extractString(reply, "path");
					String newPath = Json.extractString(reply, "new_path");
					// The content is optional and may be null, in which case the file is only
					// moved.
					String content = Json.extractString(reply, "content"); // optional body
					String rationale = Json.extractString(reply, "rationale");
					if (path == null || newPath == null) {
						post(history, new OllamaClient.Message("user",
								"TOOL RESULT propose_rename: MALFORMED — need both path and new_path."));
						break;
					}
					EditProposal p = EditProposal.rename(path, newPath, content, rationale);
					// Snapshot the original file for the diff.
					p.setBaseContent(context.readFile(path));
					if (stopped) {
						break; // no UI mutations after stop
					}
					p.setContext(context);
					listener.onProposal(p);
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT propose_rename: queued for user approval." + budget
									+ " Continue with the next step or finish with done."));
					break;
				}
				case "done": {
					String summary = Json.extractString(reply, "summary");
					String skillTitle = Json.extractString(reply, "skill_title");
					String skillBody = Json.extractString(reply, "skill_body");
					// A skill is offered only when both the title and the body are non-blank. The
					// summary falls back to a default.
					if (skillTitle != null && skillBody != null
							&& !skillTitle.isBlank() && !skillBody.isBlank()) {
						listener.onSkillSuggested(skillTitle, skillBody);
					}
					listener.onDone(summary == null ? "Task finished." : summary);
					return;
				}
				default:
					post(history, new OllamaClient.Message("user",
							"TOOL RESULT: unknown action '" + action
									+ "'. Valid: list_files, read_file, search_files, propose_edit, propose_patch, propose_delete, propose_rename, say, done."));
				}
			}
			// This is reached either when the loop exits on stopped or after the last allowed
			// iteration.
			if (stopped) {
				listener.onStopped();
				return;
			}
			// Step budget spent before the task was finished. Report the
			// incompletion plainly and close the open turn so the persistent
			// history stays valid for a follow-up "continue".
			synchronized (history) {
				// If stop() ran after the check above, it has already closed the turn, and
				// turnOpen would block a second note anyway.
				if (!stopped) {
					closeTurn(history, "(Stopped at the step limit before finishing.)");
				}
			}
			listener.onDone("⚠ INCOMPLETE — stopped at the iteration limit (" + maxIterations
					+ ") before the task was finished. The queued proposals may be only PART of"
					+ " the plan: review them carefully before applying. Raise the limit in"
					+ " Preferences → AlvaZo Agent, then ask me to continue.");
		} catch (Exception e) {
			// A failure racing stop(), or a CancellationException, is reported
			// as a quiet stop, not an error.
			if (stopped || e instanceof CancellationException) {
				listener.onStopped();
				return;
			}
			// Close the open turn like the iteration-limit path does, or the next
			// run() appends a second consecutive user message.
			synchronized (history) {
				closeTurn(history, FAILED_NOTE);
			}
			// Some exceptions carry no message, so the exception's type and text are used instead.
			listener.onError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private String firstAction(String json) {
		return Json.extractString(json, "action");
	}

	/**
	 * Applies a search/replace to {@code base}. Matching is line-ending agnostic
	 * (a CRLF file still matches an LF model fragment), and a file containing
	 * CRLF gets CRLF line endings in the result. The {@code search} fragment must
	 * occur EXACTLY ONCE — otherwise the edit is ambiguous and rejected (returns
	 * {@code null}) rather than guessing which occurrence to change.
	 *
	 * @return the patched content, or {@code null} if there is no unique match
	 */
	static String applyPatch(String base, String search, String replace) {
		// If any CRLF is present, the whole result gets CRLF. For example, "a\r\nb\r\n" with
		// search "a\n" and replace "x\n" gives "x\r\nb\r\n". A file with only bare CR comes back
		// with LF.
		boolean crlf = base.contains("\r\n");
		String nb = normalizeEol(base);
		String ns = normalizeEol(search);
		String nr = normalizeEol(replace);
		// Requiring exactly one match means an empty search, or one that appears twice, never
		// changes the file.
		if (ns.isEmpty() || countOccurrences(nb, ns) != 1) {
			return null; // none, a blank fragment, or ambiguous — refuse rather than guess
		}
		int at = nb.indexOf(ns);
		String out = nb.substring(0, at) + nr + nb.substring(at + ns.length());
		return crlf ? out.replace("\n", "\r\n") : out;
	}

	/** Collapses \r\n / \r to \n so content compares independent of line endings. */
	static String normalizeEol(String s) {
		// The order matters. Replacing a lone '\r' first would turn every "\r\n" into "\n\n".
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Non-overlapping occurrence count of {@code needle} in {@code hay}. */
	static int countOccurrences(String hay, String needle) {
		// indexOf with an empty needle always matches at `from`, so the loop below would never
		// end.
		if (needle.isEmpty()) {
			return 0;
		}
		int count = 0;
		// The scan skips past each match, so "aaaa" with needle "aa" counts 2, not 3.
		for (int from = 0; (from = hay.indexOf(needle, from)) >= 0; from += needle.length()) {
			count++;
		}
		return count;
	}

	/**
	 * Keeps old bulk lookups out of the prompt. Bulk tool results older than
	 * the last {@link #KEEP_FULL_TOOL_RESULTS} are collapsed to a one-line stub.
	 * Only these heavy lookups are dropped: action replies, verdicts and control
	 * nudges are small and carry the state the model needs. The system prompt at
	 * index 0 is never touched.
	 */
	static void trimHistory(List<OllamaClient.Message> history) {
		int bulkCount = 0;
		// Walking newest-first means the first KEEP_FULL_TOOL_RESULTS bulk results found are the
		// ones kept. With 8 bulk results, only the 2 oldest become stubs.
		for (int k = history.size() - 1; k >= 0; k--) {
			OllamaClient.Message m = history.get(k);
			// Only user messages are checked, and a stub still starts with its bulk prefix, so
			// stubs keep counting toward the kept six.
			if (!"user".equals(m.role()) || !isBulkToolResult(m.content())) {
				continue;
			}
			if (++bulkCount <= KEEP_FULL_TOOL_RESULTS) {
				continue; // newest ones keep full content
			}
			// The first line keeps the tool name, the path or query, and the step budget of that
			// result, so the model still knows what was looked up.
			String firstLine = m.content().split("\n", 2)[0];
			if (firstLine.contains(" (elided)")) {
				continue; // already trimmed on an earlier pass
			}
			history.set(k, new OllamaClient.Message("user",
					firstLine + " (elided) — re-read/re-search if you need the content again."));
		}
	}

	/** True for the read_file/search_files/list_files results that carry bulk content. */
	private static boolean isBulkToolResult(String content) {
		// The prefixes end in a space or a colon so that MALFORMED and FILE NOT FOUND results,
		// which are short, are never elided.
		return content.startsWith("TOOL RESULT read_file ")
				|| content.startsWith("TOOL RESULT search_files ")
				|| content.startsWith("TOOL RESULT list_files:");
	}

	/**
	 * This is rebuilt every turn, and the skills block comes last, so skills added between turns
	 * take effect on the next run().
	 */
	private String systemPrompt() {
		StringBuilder sb = new StringBuilder();
		sb.append("You are AlvaZo Agent, a coding agent inside the Eclipse IDE.\n")
				.append("Project: ").append(context.getProject().getName())
				.append(" | Type: ").append(context.describeProjectType()).append('\n')
				.append("You must reply to EVERY turn with exactly ONE JSON object and nothing else. Actions:\n")
				.append("{\"action\":\"list_files\"} — get the project file list.\n")
				.append("{\"action\":\"read_file\",\"path\":\"<project-relative>\"} — read one file.\n")
				.append("{\"action\":\"search_files\",\"query\":\"text\",\"regex\":false} — find every ")
				.append("line matching the query across the project; returns path:line: text. ")
				.append("Plain text is case-insensitive; set regex:true for a Java regex.\n")
				.append("{\"action\":\"propose_edit\",\"path\":\"...\",\"rationale\":\"one line\",")
				.append("\"content\":\"FULL new file content\"} — create a NEW file or fully rewrite one; ")
				.append("the user must approve it.\n")
				.append("{\"action\":\"propose_patch\",\"path\":\"...\",\"rationale\":\"one line\",")
				.append("\"search\":\"exact existing fragment\",\"replace\":\"new fragment\"} — change part ")
				.append("of an EXISTING file. search must be copied VERBATIM from read_file output (same ")
				.append("indentation) and must match exactly once — include neighbouring lines to make it ")
				.append("unique. Several patches to one file stack; the user must approve the result.\n")
				.append("{\"action\":\"propose_delete\",\"path\":\"...\",\"rationale\":\"one line\"} — ")
				.append("propose removing an existing file; the user must approve it.\n")
				.append("{\"action\":\"propose_rename\",\"path\":\"old\",\"new_path\":\"new\",")
				.append("\"rationale\":\"one line\",\"content\":\"OPTIONAL full new content\"} — ")
				.append("atomically move/rename a file; include content ONLY if the file body must ")
				.append("also change (e.g. its package declaration); the user must approve it.\n")
				.append("{\"action\":\"say\",\"text\":\"...\"} — reply to the user or ask a question; ")
				.append("this ENDS your turn, the user answers next. Never use say to narrate progress.\n")
				.append("{\"action\":\"done\",\"summary\":\"...\",")
				.append("\"skill_title\":\"optional\",\"skill_body\":\"optional reusable rule\"} — finish.\n")
				.append("Work step by step: inspect before you edit. Propose the smallest correct change. ")
				.append("For a large task (a new service, several classes) do NOT design everything ")
				.append("before acting: propose ONE file per reply, keep each file focused, and think ")
				.append("briefly — your output budget per reply is limited and an empty reply wastes a step. ")
				.append("Never assume file contents you have not read. ")
				.append("For a concrete task, act — do not ask for permission you already have. ")
				.append("For greetings or unclear requests, use one say to ask what is needed. ")
				.append("To rename/move a class or file, use ONE propose_rename (with content when ")
				.append("the body must change too, e.g. the package line) — never an edit+delete pair.\n")
				.append("You have a limited number of steps per turn; every TOOL RESULT tells you how ")
				.append("many are left. BUDGET THEM: a rename of N files costs N propose_rename steps; ")
				.append("other tasks cost roughly one proposal per file plus reads plus done. ")
				.append("PREFER propose_patch for any change to an existing file; use propose_edit only ")
				.append("for new files or when most of the file changes. Never retype an entire file ")
				.append("to change a few lines.\n")
				.append("list_files already shows EVERY file name in the project — never use ")
				.append("search_files to check whether a file such as pom.xml, .classpath or ")
				.append("build.gradle exists; search_files is for file CONTENTS only. Call ")
				.append("list_files at most once per task.\n")
				.append("When you add or convert a project to Maven, Eclipse needs BOTH: the ")
				.append("org.eclipse.m2e.MAVEN2_CLASSPATH_CONTAINER entry in .classpath (attribute ")
				.append("maven.pomderived=true) AND the org.eclipse.m2e.core.maven2Nature nature plus ")
				.append("org.eclipse.m2e.core.maven2Builder in .project — propose both, or the IDE ")
				.append("will not resolve dependencies or re-sync when pom.xml changes.\n")
				.append("Before changing a name, signature, or package, use search_files to find ")
				.append("EVERY usage — do not read files one by one to hunt for references. ")
				.append("Do not re-read files already shown earlier ")
				.append("in this conversation. For mechanical multi-file changes (e.g. a package rename) ")
				.append("read a file once, then propose all edits and deletes. If the remaining steps ")
				.append("cannot cover the full plan, STOP and use say to report what remains instead of ")
				.append("leaving a half-proposed change set.\n")
				.append("When you write an HTTP proxy/relay/gateway that copies headers between an ")
				.append("incoming request and an outgoing request (or between an upstream response and ")
				.append("the outgoing response), NEVER copy hop-by-hop headers verbatim: exclude at least ")
				.append("host, content-length, transfer-encoding, and connection in both directions — the ")
				.append("servlet container (or HTTP client) sets these itself, and a duplicated or ")
				.append("conflicting Transfer-Encoding/Content-Length will corrupt or hang responses, ")
				.append("especially for streaming/chunked replies.\n")
				.append(SkillsManager.getInstance().asPromptBlock());
		return sb.toString();
	}
}
