package com.alvazo.agent.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Streams one chat request to a model server: Ollama's {@code /api/chat}
 * (JSON lines) or an OpenAI-compatible {@code /v1/chat/completions}
 * (server-sent events). Visible content goes to the token callback; hidden
 * thinking is only counted.
 */
public class OllamaClient {

	/** One conversation message; role is "system", "user" or "assistant". */
	public record Message(String role, String content) {}

	private final HttpClient http;
	private final String endpoint;
	private final String model;
	private final int responseTimeoutMin;
	private final double temperature;
	private final int numCtx;
	private final String apiStyle;
	private final int maxTokens;
	private String authToken;

	private volatile boolean cancelled;
	private volatile CompletableFuture<?> inFlight;
	private volatile InputStream body;
	private volatile String doneReason;
	private volatile int thinkingChars;

	public OllamaClient(String endpoint, String model, int connectTimeoutSec, int responseTimeoutMin,
			double temperature, int numCtx, String apiStyle, int maxTokens) {
		this.http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(Math.max(1, connectTimeoutSec))).build();
		this.endpoint = endpoint == null ? "" : endpoint.trim().replaceAll("/+$", "");
		this.model = model;
		this.responseTimeoutMin = Math.max(1, responseTimeoutMin);
		this.temperature = temperature;
		this.numCtx = numCtx;
		this.apiStyle = apiStyle;
		this.maxTokens = maxTokens;
	}

	/** Sends {@code token} as a bearer token; a blank one sends no header. */
	public OllamaClient withAuthToken(String token) {
		this.authToken = token;
		return this;
	}

	/** done_reason / finish_reason of the last chat, or null. */
	public String lastDoneReason() {
		return doneReason;
	}

	/** Characters of hidden thinking received in the last chat. */
	public int lastThinkingChars() {
		return thinkingChars;
	}

	/** Ends the request in flight at once; callable from any thread. */
	public void cancel() {
		cancelled = true;
		CompletableFuture<?> f = inFlight;
		if (f != null) f.cancel(true);
		InputStream in = body;
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignore) {
				// the reader sees the close either way
			}
		}
	}

	/** One streamed request; returns the whole visible content. */
	public String chat(List<Message> messages, Consumer<String> onToken) throws IOException, InterruptedException {
		boolean ollama = "ollama".equalsIgnoreCase(apiStyle);
		String path = ollama ? "/api/chat" : "/v1/chat/completions";
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(endpoint + path))
				.timeout(Duration.ofMinutes(responseTimeoutMin))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(requestBody(messages, ollama), StandardCharsets.UTF_8));
		if (authToken != null && !authToken.isBlank()) {
			req.header("Authorization", "Bearer " + authToken.trim());
		}
		doneReason = null;
		thinkingChars = 0;
		CompletableFuture<HttpResponse<InputStream>> f = http.sendAsync(req.build(),
				HttpResponse.BodyHandlers.ofInputStream());
		inFlight = f;
		if (cancelled) f.cancel(true);
		HttpResponse<InputStream> response;
		try {
			response = f.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException io) throw io;
			if (cause instanceof RuntimeException re) throw re;
			throw new IOException(cause);
		}
		body = response.body();
		if (cancelled) cancel();
		StringBuilder visible = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
			if (response.statusCode() / 100 != 2) {
				StringBuilder err = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) err.append(line).append('\n');
				throw new IOException("HTTP " + response.statusCode() + " from " + path + ": " + err.toString().trim());
			}
			for (String line; (line = reader.readLine()) != null;) {
				if (!ollama) {
					if (!line.startsWith("data:")) continue;
					line = line.substring(5).trim();
					if (line.equals("[DONE]")) break;
				}
				if (line.isBlank()) continue;
				String error = Json.extractString(line, "error");
				if (error != null) throw new IOException("Error from " + path + ": " + error);
				String content = Json.extractString(line, "content");
				String thinking = Json.extractString(line, ollama ? "thinking" : "reasoning_content");
				if (thinking == null && !ollama) thinking = Json.extractString(line, "reasoning");
				String reason = Json.extractString(line, ollama ? "done_reason" : "finish_reason");
				if (thinking != null) thinkingChars += thinking.length();
				if (reason != null) doneReason = reason;
				if (content != null && !content.isEmpty()) {
					visible.append(content);
					onToken.accept(content);
				}
			}
		} catch (IOException e) {
			if (cancelled) throw new CancellationException("Stopped");
			throw e;
		}
		if (cancelled) throw new CancellationException("Stopped");
		return visible.toString();
	}

	private String requestBody(List<Message> messages, boolean ollama) {
		StringBuilder sb = new StringBuilder("{\"model\":").append(Json.quote(model == null ? "" : model))
				.append(",\"messages\":[");
		for (int i = 0; i < messages.size(); i++) {
			Message m = messages.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"role\":").append(Json.quote(m.role()))
					.append(",\"content\":").append(Json.quote(m.content())).append('}');
		}
		sb.append("],\"stream\":true,");
		if (ollama) {
			sb.append("\"options\":{\"temperature\":").append(temperature).append(",\"num_ctx\":").append(numCtx)
					.append(",\"num_predict\":").append(maxTokens).append('}');
		} else {
			sb.append("\"temperature\":").append(temperature).append(",\"max_tokens\":").append(maxTokens);
		}
		return sb.append('}').toString();
	}
}
