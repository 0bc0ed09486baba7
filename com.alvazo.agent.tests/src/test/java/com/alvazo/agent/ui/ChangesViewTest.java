/*
 * Drives the Proposed Changes view through synthetic SWT events and checks what it shows and does
 * with proposals held in the shared ProposalHub singleton. Each test starts with an emptied hub
 * and a fresh project holding src/App.java and src/Old.java. propose() snapshots the file's disk
 * content as the base, binds the proposal to the project and registers it, then waits for the
 * table to catch up. select() and menu() stand in for a user picking a row or a menu entry.
 * Dialogs are answered before the click that opens them, and the list Ui.answer returns is then
 * read for the dialog's message.
 */
package com.alvazo.agent.ui;

import static com.alvazo.agent.Ui.button;
import static com.alvazo.agent.Ui.click;
import static com.alvazo.agent.Ui.find;
import static com.alvazo.agent.Ui.page;
import static com.alvazo.agent.Ui.prefs;
import static com.alvazo.agent.Ui.readFile;
import static com.alvazo.agent.Ui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.core.AgentEngine;
import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.EditProposal.Status;
import com.alvazo.agent.core.OllamaClient;
import com.alvazo.agent.core.ProjectContext;
import com.alvazo.agent.core.ProposalHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Proposed Changes, the compare editor and the revert note. */
class ChangesViewTest {

	private IProject project;
	private ProjectContext ctx;
	private Composite root;
	private Table table;
	private StyledText preview;

	@BeforeEach
	void open() throws Exception {
		// Every leftover proposal is marked REJECTED so that clearResolved drops all of them; the
		// table then starts empty and row 0 is the first proposal this test adds.
		ProposalHub hub = ProposalHub.getInstance();
		hub.getProposals().forEach(p -> p.setStatus(Status.REJECTED));
		hub.clearResolved();
		// Ui.project takes a name followed by path and content pairs, so App.java holds two lines
		// and Old.java holds one.
		project = Ui.project("chg", "src/App.java", "one\ntwo\n", "src/Old.java", "old\n");
		ctx = new ProjectContext(project);
		page().showView(ChangesView.ID);
		// The view's top composite sits two levels above the "Clear resolved" button; the table
		// and the preview are the first Table and StyledText found under it.
		root = button(page().getWorkbenchWindow().getShell(), "Clear resolved").getParent().getParent();
		table = find(root, Table.class).get(0);
		preview = find(root, StyledText.class).get(0);
	}

	@AfterEach
	void restore() {
		// One test turns alwaysConfirm off, so it is reset here and the others still get the Apply
		// confirmation.
		prefs().setToDefault("alwaysConfirm");
		// Closes the file and compare editors that the tests open, without saving.
		page().closeAllEditors(false);
	}

	/** A proposal made the way the agent makes it: base snapshot from disk, bound to the project. */
	private EditProposal propose(EditProposal p) {
		// The base is read from disk at the moment of proposing, so any later write to the file
		// counts as a change since the proposal.
		p.setBaseContent(ctx.readFile(p.getPath()));
		p.setContext(ctx);
		ProposalHub.getInstance().add(p);
		// The view fills its table after the hub changes, so the test waits; matching the hub's
		// size works only because open() emptied the hub.
		waitFor(() -> table.getItemCount() == ProposalHub.getInstance().getProposals().size());
		return p;
	}

	private void select(int row) {
		// Table.setSelection does not send a Selection event in SWT, so the event is fired by hand
		// to make the view refresh its preview and buttons.
		table.setSelection(row);
		table.notifyListeners(SWT.Selection, new Event());
	}

	private void menu(Menu menu, String label) {
		// The Show event lets the view set each item's enabled state before the lookup; a missing
		// label throws from orElseThrow, and a disabled item fails the assertion with its label.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(label)).findFirst().orElseThrow();
		assertTrue(item.isEnabled(), label);
		click(item);
		menu.notifyListeners(SWT.Hide, new Event());
	}

	private static String clipboard() {
		// Reads the system clipboard as plain text, which is how the copy actions are checked.
		return (String) new Clipboard(Display.getCurrent()).getContents(TextTransfer.getInstance());
	}

	@Test
	void previewApplyRevertRejectAndClear() throws Exception {
		// The edit changes "two" to "TWO"; a false last argument marks a change to an existing
		// file, as opposed to the true used for a new file in compareSidesForEachKind.
		EditProposal edit = propose(new EditProposal("src/App.java", "one\nTWO\n", "capitalise", false));
		EditProposal other = propose(EditProposal.delete("src/Old.java", "unused"));
		select(0);
		// The preview is a header (kind and path), the rationale, a blank line, then a unified
		// diff: hunk -1,2 +1,2 covers both lines, with " one" unchanged, "-two" removed and "+TWO"
		// added.
		assertEquals("MODIFY: src/App.java\nWhy: capitalise\n\n@@ -1,2 +1,2 @@\n one\n-two\n+TWO\n", preview.getText());
		// Added diff lines are coloured dark green; the check looks up the style at the offset of
		// "+TWO".
		assertEquals(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN),
				preview.getStyleRangeAtOffset(preview.getText().indexOf("+TWO")).foreground);

		List<String> confirm = Ui.answer("Apply change", "OK");
		// Apply finishes asynchronously, so the status and the first column of row 0 are polled
		// rather than checked right away.
		click(button(root, "Apply"));
		waitFor(() -> edit.getStatus() == Status.APPLIED && table.getItem(0).getText(0).equals("APPLIED"));
		assertTrue(confirm.get(0).contains("Overwrite src/App.java?"));
		assertEquals("one\nTWO\n", readFile(project.getFile("src/App.java")));

		List<OllamaClient.Message> conversation = new ArrayList<>(List.of(new OllamaClient.Message("system", "s")));
		ProposalHub.getInstance().setConversation(conversation);
		// The file is edited after Apply, so Revert must warn about the drift, and it still
		// restores the base content, discarding "three".
		Ui.write(project.getFile("src/App.java"), "one\nTWO\nthree\n");
		List<String> revert = Ui.answer("Revert change", "OK");
		click(button(root, "Revert"));
		// Revert adds one entry to the conversation registered with the hub, taking it from 1 to 2
		// entries.
		waitFor(() -> edit.getStatus() == Status.REVERTED && conversation.size() == 2);
		assertTrue(revert.get(0).contains("WARNING: src/App.java has changed since this proposal was applied"));
		assertEquals("one\ntwo\n", readFile(project.getFile("src/App.java")));

		Ui.ScriptedClient agent = new Ui.ScriptedClient("{\"action\":\"say\",\"text\":\"ok\"}");
		// The engine runs on the same conversation, so the revert note reaches the model in the
		// first request it sends.
		new AgentEngine(agent, ctx, 3).run("next task", conversation, Ui.QUIET);
		// Index 0 of that request is the system message "s"; index 1 carries the revert note
		// followed by the new task.
		assertEquals("[User reverted an applied change: restored the previous content of src/App.java. "
				+ "Re-read the file if you need its current content.]\nnext task", agent.sent.get(0).get(1).content());

		select(1);
		// Row 1 is the delete of Old.java; Reject takes effect at once, since its status is
		// checked without waiting.
		click(button(root, "Reject"));
		assertEquals(Status.REJECTED, other.getStatus());
		// Clear resolved drops both the REVERTED and the REJECTED rows, which leaves the table
		// empty.
		click(button(root, "Clear resolved"));
		waitFor(() -> table.getItemCount() == 0);
	}

	@Test
	void applyGoesAheadWithoutAskingWhenConfirmIsOff() throws Exception {
		// With confirmation off, Apply should write without asking; the scripted answer is Cancel,
		// so any dialog that did appear would both block the write and be recorded in asked.
		prefs().setValue("alwaysConfirm", false);
		EditProposal edit = propose(new EditProposal("src/New.java", "class New {}", "add", true));
		List<String> asked = Ui.answer("Apply change", "Cancel");
		select(0);
		click(button(root, "Apply"));
		waitFor(() -> edit.getStatus() == Status.APPLIED);
		assertEquals("class New {}", readFile(project.getFile("src/New.java")));
		// Lets pending UI events run, so a late dialog would show up before asked is checked.
		Ui.settle();
		assertTrue(asked.isEmpty());
	}

	@Test
	void applyAllWarnsAndReportsFailuresAndRejectAll() throws Exception {
		EditProposal edit = propose(new EditProposal("src/App.java", "ONE\ntwo\n", "caps", false));
		// The rename's source src/Gone.java does not exist, so this proposal must fail during
		// Apply All.
		EditProposal broken = propose(EditProposal.rename("src/Gone.java", "src/Moved.java", null, "move"));
		// App.java changes after its proposal took the base snapshot, which is what triggers the
		// drift warning in the confirmation.
		Ui.write(project.getFile("src/App.java"), "one\ntwo\nedited\n");
		List<String> confirm = Ui.answer("Apply All", "OK");
		click(button(root, "Apply All"));
		assertTrue(confirm.get(0).contains("Apply 2 changes to your files?"));
		assertTrue(confirm.get(0).contains("WARNING: this file has changed on disk since the agent proposed the change"));
		// The report is a second dialog with the same title, so a fresh answer is registered once
		// the confirmation has been handled.
		List<String> report = Ui.answer("Apply All", "OK");
		waitFor(() -> !report.isEmpty());
		// One of the two proposals succeeds; each failure is listed by its source path.
		assertTrue(report.get(0).contains("Applied 1 of 2. These changes could not be applied:\n\nsrc/Gone.java: "), report.get(0));
		// The failure does not undo the other change: the edit stays APPLIED while the rename is
		// FAILED.
		assertEquals(Status.APPLIED, edit.getStatus());
		assertEquals(Status.FAILED, broken.getStatus());

		EditProposal a = propose(new EditProposal("src/A.java", "a", "r", true));
		EditProposal b = propose(new EditProposal("src/B.java", "b", "r", true));
		Ui.answer("Reject All", "OK");
		// Reject All asks first, then marks both new-file proposals REJECTED before the click
		// returns.
		click(button(root, "Reject All"));
		assertEquals(Status.REJECTED, a.getStatus());
		assertEquals(Status.REJECTED, b.getStatus());
	}

	@Test
	void contextMenusAndCompareEditor() throws Exception {
		// A rename of Old.java into src/b/ that also carries new content.
		propose(EditProposal.rename("src/Old.java", "src/b/Old.java", "moved\n", "move"));
		select(0);
		// Copy Path gives the destination path, not the source.
		menu(table.getMenu(), "Copy Path");
		assertEquals("src/b/Old.java", clipboard());
		menu(table.getMenu(), "Copy Proposed Content");
		assertEquals("moved\n", clipboard());
		// Select All followed by Copy puts the whole preview text on the clipboard.
		menu(preview.getMenu(), "Select All");
		menu(preview.getMenu(), "Copy");
		assertEquals(preview.getText(), clipboard());
		menu(table.getMenu(), "Open File");
		assertEquals("Old.java", page().getActiveEditor().getTitle());

		// DefaultSelection, the double-click or Enter event, opens the compare editor, which is
		// told apart from a file editor by its CompareEditorInput.
		table.notifyListeners(SWT.DefaultSelection, new Event());
		waitFor(() -> page().getActiveEditor().getEditorInput() instanceof CompareEditorInput);
		assertEquals("AlvaZo: Old.java", page().getActiveEditor().getTitle());

		// The content equals the disk file except for CRLF line endings; Open Diff reports no
		// differences, so line endings are not treated as a change.
		propose(new EditProposal("src/App.java", "one\r\ntwo\r\n", "same", false));
		select(1);
		List<String> same = Ui.answer("AlvaZo Agent \u2014 Compare", "OK");
		menu(table.getMenu(), "Open Diff");
		assertTrue(same.get(0).contains("No differences: src/App.java on disk already matches this proposal."));
	}

	@Test
	void compareSidesForEachKind() {
		EditProposal created = new EditProposal("src/N.java", "n", "r", true);
		// Each result lists the left label, left text, right label, right text and file name; a
		// new file has empty left text.
		assertEquals("[src/N.java (does not exist yet), , src/N.java (proposed by AlvaZo Agent), n, N.java]", sides(created));
		EditProposal deleted = EditProposal.delete("src/Old.java", "r");
		// For a delete, the left side is the current disk content and the right side is empty.
		assertEquals("[src/Old.java (on disk now), old\n, src/Old.java (deleted by the proposal), , Old.java]", sides(deleted));
		EditProposal moved = EditProposal.rename("src/Old.java", "x/Y.java", null, "r");
		// A rename with null content shows the disk content unchanged on both sides, under the
		// destination path on the right.
		assertEquals("[src/Old.java (on disk now), old\n, x/Y.java (moved, content unchanged), old\n, Y.java]", sides(moved));
		EditProposal applied = new EditProposal("src/App.java", "one\n", "r", false);
		// Once a proposal is APPLIED, its left side is the stored base rather than the disk, since
		// the disk now holds the proposed text.
		applied.setBaseContent("before\n");
		applied.setStatus(Status.APPLIED);
		assertEquals("[src/App.java (before the change), before\n, src/App.java (proposed by AlvaZo Agent), one\n, App.java]",
				sides(applied));
	}

	private String sides(EditProposal p) {
		ProposalCompare.Sides s = ProposalCompare.sidesFor(p, ctx);
		// Joining the five parts with List.toString puts ", " between them, so an empty text
		// appears as two adjacent separators.
		return List.of(s.leftLabel(), s.left(), s.rightLabel(), s.right(), s.fileName()).toString();
	}

}
