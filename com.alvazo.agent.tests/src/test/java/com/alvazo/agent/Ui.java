package com.alvazo.agent;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.alvazo.agent.core.AgentEngine;
import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.OllamaClient;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Test helpers: the event loop, the control tree, dialogs, workspace projects and the model server stand-in. */
public final class Ui {

	private static String endpoint;

	private Ui() {}

	public static IPreferenceStore prefs() {
		return Activator.getDefault().getPreferenceStore();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Runs the event loop until {@code done} holds (20 s at most). */
	public static void waitFor(BooleanSupplier done) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Runs the event loop for a moment. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static <T extends Widget> List<T> find(Composite root, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) out.add(type.cast(c));
			if (c instanceof Composite k) out.addAll(find(k, type));
		}
		return out;
	}

	public static Button button(Composite root, String text) {
		// Mnemonics aside: "&Yes" is Yes, "Build && Fix" is Build & Fix.
		return find(root, Button.class).stream().filter(b -> b.getText().replaceAll("&(.)", "$1").equals(text)).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** Fires a Selection on {@code w}, as a click does (a check box flips first). */
	public static void click(Widget w) {
		if (w instanceof Button b && (b.getStyle() & SWT.CHECK) != 0) b.setSelection(!b.getSelection());
		w.notifyListeners(SWT.Selection, new Event());
	}

	/** The texts of every label under {@code root}, one per line. */
	public static String labels(Composite root) {
		StringBuilder sb = new StringBuilder();
		for (Label l : find(root, Label.class)) sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	/**
	 * Once a shell titled {@code title} opens (also inside a modal loop), hands it to {@code action}; the
	 * returned list receives its labels' text.
	 */
	public static List<String> onShell(String title, Consumer<Shell> action) {
		List<String> seen = new ArrayList<>();
		Display display = Display.getCurrent();
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && s.getText().startsWith(title)) {
						seen.add(labels(s));
						action.accept(s);
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, poll);
		return seen;
	}

	/** Presses the button labelled {@code label} in the next shell titled {@code title}. */
	public static List<String> answer(String title, String label) {
		return onShell(title, s -> click(button(s, label)));
	}

	public static String readFile(IFile f) throws Exception {
		try (java.io.InputStream in = f.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An unsigned JWT with the given payload. */
	public static String jwt(String payload) {
		java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
	}

	/** A new open project with the given path/content pairs. */
	public static IProject project(String name, String... files) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists()) p.delete(true, true, null);
		p.create(null);
		p.open(null);
		for (int i = 0; i < files.length; i += 2) write(p.getFile(files[i]), files[i + 1]);
		return p;
	}

	public static void write(IFile f, String text) throws Exception {
		if (f.getParent() instanceof IFolder d && !d.exists()) d.create(true, true, null);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (f.exists()) f.setContents(in, true, false, null);
		else f.create(in, true, null);
	}

	/** A server on a free loopback port that answers every request with {@code status} and {@code body}. */
	public static String httpServer(int status, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** An agent listener that ignores what it hears. */
	public static final AgentEngine.Listener QUIET = new AgentEngine.Listener() {
		@Override public void onAssistantToken(String token) {}
		@Override public void onAssistantTurnEnd() {}
		@Override public void onToolNote(String note) {}
		@Override public void onProposal(EditProposal proposal) {}
		@Override public void onSkillSuggested(String title, String body) {}
		@Override public void onDone(String summary) {}
		@Override public void onError(String message) {}
	};

	/** A model client that answers with the given replies in turn and records what it was sent. */
	public static class ScriptedClient extends OllamaClient {
		public final List<List<OllamaClient.Message>> sent = new ArrayList<>();
		private final List<String> replies;
		public String doneReason = "stop";
		public int thinking;

		public ScriptedClient(String... replies) {
			super("http://127.0.0.1:1", "m1", 1, 1, 0.2, 8192, "ollama", 100);
			this.replies = List.of(replies);
		}

		@Override
		public String chat(List<OllamaClient.Message> messages, java.util.function.Consumer<String> onToken) {
			sent.add(messages);
			String reply = replies.get(Math.min(sent.size(), replies.size()) - 1);
			onToken.accept(reply);
			return reply;
		}

		@Override
		public String lastDoneReason() {
			return doneReason;
		}

		@Override
		public int lastThinkingChars() {
			return thinking;
		}
	}

	/** The model server stand-in from stubs/, started once, serving models m1 and m2. */
	public static synchronized String stub() throws Exception {
		if (endpoint == null) {
			String java = System.getProperty("java.home") + "/bin/java";
			Process p = new ProcessBuilder(java, System.getProperty("stub.server"), "0", "m1", "m2")
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			endpoint = line.substring(line.indexOf("http"));
		}
		return endpoint;
	}
}
