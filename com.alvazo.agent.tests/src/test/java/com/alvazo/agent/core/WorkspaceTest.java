/*
 * Tests ProjectContext's listing, reading, searching and project-type detection, and EditApplier's
 * apply and revert for modify, create, delete and rename proposals. It works on a fresh project
 * rebuilt before each test. EditApplier reports through a callback, so the run helper pumps the
 * event loop until a result arrives, then returns it as "ok message".
 */
package com.alvazo.agent.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ProjectContext and EditApplier on a real workspace project. */
class WorkspaceTest {

	private IProject project;
	private ProjectContext ctx;

	@BeforeEach
	void project() throws Exception {
		project = Ui.project("ws", "src/App.java", "class App {\n  int Total;\n}\n", "bin/App.class", "int total",
				"README", "total: 1\n", "pom.xml", "<project/>");
		// Marking bin derived keeps bin/App.class out of listings and searches, although its "int
		// total" would match.
		project.getFolder("bin").setDerived(true, null);
		ctx = new ProjectContext(project);
	}

	@Test
	void readsListsAndSearches() {
		// The listing is sorted, includes Eclipse's own .project and .settings files, and omits
		// the derived folder.
		assertEquals(List.of(".project", ".settings/org.eclipse.core.resources.prefs", "README", "pom.xml", "src/App.java"),
				ctx.listFiles());
		// A leading slash is accepted, and a missing file reads as null.
		assertEquals("total: 1\n", ctx.readFile("/README"));
		assertNull(ctx.readFile("src/None.java"));
		// A plain search ignores case, so "TOTAL" hits both files. Each hit is path:line: followed
		// by the line's text trimmed of indentation.
		assertEquals(List.of("README:1: total: 1", "src/App.java:2: int Total;"), ctx.searchFiles("TOTAL", false, 50));
		assertEquals(List.of("src/App.java:2: int Total;"), ctx.searchFiles("int \\w+;", true, 50));
		// A bad regex is reported as the first result entry instead of being thrown.
		assertTrue(ctx.searchFiles("(", true, 50).get(0).startsWith("Invalid regex"));
		// With a cap of 1, the list holds one match plus a trailer line saying more were hidden.
		List<String> capped = ctx.searchFiles("t", false, 1);
		assertEquals(2, capped.size());
		assertTrue(capped.get(1).startsWith("(more matches not shown"));
		assertEquals("Maven", ctx.describeProjectType());
	}

	private String run(EditProposal p, boolean revert) {
		List<String> result = new ArrayList<>();
		EditApplier.Callback cb = (proposal, ok, message) -> result.add(ok + " " + message);
		if (revert) new EditApplier().revert(ctx, p, cb);
		else new EditApplier().apply(ctx, p, cb);
		// The callback may not have fired yet when apply or revert returns, so the event loop is
		// run until it does.
		Ui.waitFor(() -> !result.isEmpty());
		return result.get(0);
	}

	private static EditProposal withBase(EditProposal p, String base) {
		// The base content is the snapshot that reverts of modify, delete and rename restore from.
		p.setBaseContent(base);
		return p;
	}

	@Test
	void appliesAndRevertsEachKind() {
		EditProposal modify = withBase(new EditProposal("src/App.java", "class App {}\n", "r", false), ctx.readFile("src/App.java"));
		assertEquals("true Applied", run(modify, false));
		assertEquals("class App {}\n", ctx.readFile("src/App.java"));
		assertEquals("true Reverted", run(modify, true));
		assertEquals("class App {\n  int Total;\n}\n", ctx.readFile("src/App.java"));

		// Creating a file makes the missing folders src/a/b on the way, and reverting removes the
		// file.
		EditProposal create = new EditProposal("src/a/b/New.java", "class New {}", "r", true);
		assertEquals("true Applied", run(create, false));
		assertEquals("class New {}", ctx.readFile("src/a/b/New.java"));
		assertEquals("true Reverted", run(create, true));
		assertFalse(ctx.getFile("src/a/b/New.java").exists());

		EditProposal delete = withBase(EditProposal.delete("README", "r"), "total: 1\n");
		assertEquals("true Deleted", run(delete, false));
		assertFalse(ctx.getFile("README").exists());
		assertEquals("true Reverted", run(delete, true));
		assertEquals("total: 1\n", ctx.readFile("README"));

		EditProposal rename = withBase(EditProposal.rename("README", "docs/READ.md", "moved", "r"), "total: 1\n");
		assertEquals("true Renamed", run(rename, false));
		assertEquals("moved", ctx.readFile("docs/READ.md"));
		assertEquals(EditProposal.Status.APPLIED, rename.getStatus());
		assertEquals("true Reverted", run(rename, true));
		assertEquals("total: 1\n", ctx.readFile("README"));
		assertFalse(ctx.getFile("docs/READ.md").exists());

		// Reverting the same rename twice fails, because the target was already moved back.
		assertEquals("false docs/READ.md no longer exists — cannot revert", run(rename, true));
		// A delete without a base snapshot cannot be reverted.
		EditProposal noSnapshot = EditProposal.delete("README", "r");
		assertEquals("false No snapshot of the deleted content — cannot revert", run(noSnapshot, true));
		// Renaming a missing source reports failure and marks the proposal FAILED.
		EditProposal missing = EditProposal.rename("nothing.txt", "x.txt", null, "r");
		assertTrue(run(missing, false).startsWith("false "));
		assertEquals(EditProposal.Status.FAILED, missing.getStatus());
	}
}
