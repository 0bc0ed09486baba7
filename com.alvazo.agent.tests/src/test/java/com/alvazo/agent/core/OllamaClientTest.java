/*
 * Tests OllamaClient's streaming chat against the local model server started by Ui.stub() and
 * against a one-off server from Ui.httpServer. It covers both API styles, truncation at the token
 * cap with its done reason, counting of hidden thinking, HTTP errors surfacing as IOException, a
 * refused connection and cancellation in the middle of a stream.
 */
package com.alvazo.agent.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

/** The streamed model client against the model server stand-in. */
class OllamaClientTest {

	/**
	 * The user message mixes quotes, a newline and a JSON action so that request quoting is
	 * exercised; the expected replies echo its first line.
	 */
	private static final List<OllamaClient.Message> TASK = List.of(new OllamaClient.Message("system", "s"),
			new OllamaClient.Message("user", "Hello \"there\"\n{\"action\":\"list_files\"}"));

	private static OllamaClient client(String endpoint, String model, String style, int maxTokens) {
		// Only endpoint, model, style and the last argument vary. A last argument of 3 truncates
		// the reply with reason "length", so the tests treat it as the output cap.
		return new OllamaClient(endpoint, model, 5, 1, 0.2, 8192, style, maxTokens);
	}

	@Test
	void streamsBothApiStyles() throws Exception {
		for (String style : new String[] { "ollama", "openai" }) {
			StringBuilder tokens = new StringBuilder();
			// The trailing slash on the endpoint must not break the request path.
			OllamaClient c = client(Ui.stub() + "/", "m1", style, 8192);
			String reply = c.chat(TASK, tokens::append);
			assertEquals("{\"action\":\"say\",\"text\":\"Hello \\\"there\\\"\"}", reply, style);
			// Joining the streamed tokens must give exactly the returned reply.
			assertEquals(reply, tokens.toString());
			assertEquals("stop", c.lastDoneReason());

			c = client(Ui.stub(), "m1", style, 3);
			assertEquals("{\"action\":\"s", c.chat(TASK, t -> {}));
			assertEquals("length", c.lastDoneReason());
		}
	}

	@Test
	void countsHiddenThinking() throws Exception {
		// There are two newline-delimited chunks: thinking "hmm" with empty content, then the
		// final chunk with done_reason "length".
		String endpoint = Ui.httpServer(200, "{\"message\":{\"role\":\"assistant\",\"content\":\"\",\"thinking\":\"hmm\"},\"done\":false}\n"
				+ "{\"message\":{\"role\":\"assistant\",\"content\":\"\"},\"done\":true,\"done_reason\":\"length\"}\n");
		OllamaClient c = client(endpoint, "m1", "ollama", 10);
		assertEquals("", c.chat(TASK, t -> {}));
		// This is 3 because "hmm" has three characters; the thinking text is counted but kept out
		// of the returned reply.
		assertEquals(3, c.lastThinkingChars());
		assertEquals("length", c.lastDoneReason());
	}

	@Test
	void failuresKeepWhatTheChatRecognises() throws Exception {
		// For an unknown model, the message names the request path and keeps the server's error
		// body with its escaped quotes.
		IOException missing = assertThrows(IOException.class, () -> client(Ui.stub(), "nope", "ollama", 99).chat(TASK, t -> {}));
		assertTrue(missing.getMessage().startsWith("HTTP 404 from /api/chat: "), missing.getMessage());
		assertTrue(missing.getMessage().contains("nope\\\" not found, try pulling it first"));
		IOException licence = assertThrows(IOException.class,
				() -> client(Ui.stub(), "m1", "openai", 99).withAuthToken(" key ").chat(TASK, t -> {}));
		assertTrue(licence.getMessage().startsWith("HTTP 401 from /v1/chat/completions: ") && licence.getMessage().contains("invalid_license"));
		// A token that is only whitespace must send no header, so the request succeeds as it does
		// without auth.
		assertTrue(client(Ui.stub(), "m1", "openai", 99).withAuthToken(" ").chat(TASK, t -> {}).contains("Hello"),
				"a blank token sends no header");
		// Nothing is expected to listen on port 1, and the connect failure propagates as
		// ConnectException rather than being wrapped.
		assertThrows(ConnectException.class, () -> client("http://127.0.0.1:1", "m1", "ollama", 99).chat(TASK, t -> {}));
	}

	@Test
	void cancelEndsTheRequestAtOnce() throws Exception {
		OllamaClient c = client(Ui.stub(), "m1", "ollama", 8192);
		List<OllamaClient.Message> longTask = List.of(new OllamaClient.Message("user", "word ".repeat(2000)));
		StringBuilder got = new StringBuilder();
		long start = System.currentTimeMillis();
		// Once more than 40 chars have arrived, cancel runs on a separate thread while chat is
		// still reading. Later tokens may start further threads, and chat must throw
		// CancellationException well within 3 s.
		assertThrows(CancellationException.class, () -> c.chat(longTask, t -> {
			got.append(t);
			if (got.length() > 40) new Thread(c::cancel).start();
		}));
		assertTrue(System.currentTimeMillis() - start < 3000);
	}
}
