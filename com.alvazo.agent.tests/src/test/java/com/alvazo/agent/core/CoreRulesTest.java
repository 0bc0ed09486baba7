package com.alvazo.agent.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvazo.agent.Ui;
import com.alvazo.agent.prefs.PreferenceInitializer;

import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Json, PlainTextFilter, DiffUtil, License, AlvaZoConfig and the models list. */
class CoreRulesTest {

	@AfterEach
	void clearProperties() {
		for (String key : new String[] { "support.email", "ollama.endpoint.url", "models.list", "models.default.index",
				"chat.agent.color", "api.style.default" }) {
			System.clearProperty("alvazo." + key);
		}
	}

	@Test
	void jsonQuotesAndExtracts() {
		String raw = "say \"hi\"\\\n\t\u0001";
		assertEquals("\"say \\\"hi\\\"\\\\\\n\\t\\u0001\"", Json.quote(raw));
		String reply = "Sure:\n```json\n{\"text\":\"a \\\"path\\\": x\", \"path\" : " + Json.quote(raw)
				+ ", \"u\":\"\\u00e9\\/\", \"n\":3, \"regex\": true}\n```";
		assertEquals(raw, Json.extractString(reply, "path"), "an escaped key inside a value must not match");
		assertEquals("\u00e9/", Json.extractString(reply, "u"));
		assertNull(Json.extractString(reply, "n"));
		assertNull(Json.extractString(reply, "missing"));
		assertNull(Json.extractString("{\"text\":\"cut off", "text"));
		assertEquals(Boolean.TRUE, Json.extractBoolean(reply, "regex"));
		assertNull(Json.extractBoolean(reply, "u"));
	}

	@Test
	void plainTextFilterShowsSayTextAndProseWhateverTheSplit() {
		String reply = "Sure.\n```json\n{\"action\":\"say\",\"text\":\"Hi \\u00e9\\n\\\"x\\\"\",\"path\":\"no\"}\n```\n"
				+ "{\"action\":\"done\",\"summary\":\"the \\\"text\\\": hidden\"}";
		String expected = "Sure.\nHi \u00e9\n\"x\"\n";
		PlainTextFilter filter = new PlainTextFilter();
		assertEquals(expected, filter.feed(reply) + filter.endTurn());
		StringBuilder out = new StringBuilder();
		for (char c : reply.toCharArray()) out.append(filter.feed(String.valueOf(c)));
		assertEquals(expected, out + filter.endTurn());
		assertEquals("a `b` c", filter.feed("a `b` c") + filter.endTurn());
	}

	@Test
	void diffHasHunksWithContext() {
		String old = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\n";
		assertEquals("@@ -2,7 +2,7 @@\n b\n c\n d\n-e\n+E\n f\n g\n h\n",
				DiffUtil.unified(old, old.replace("e", "E")));
		assertEquals("", DiffUtil.unified(old, old.replace("\n", "\r\n")));
		assertEquals("@@ -0,0 +1,2 @@\n+x\n+y\n", DiffUtil.unified(null, "x\ny"));
		assertEquals("@@ -1,4 +1,4 @@\n-a\n+A\n b\n c\n d\n@@ -7,4 +7,4 @@\n g\n h\n i\n-j\n+J\n",
				DiffUtil.unified(old, old.replace("a", "A").replace("j", "J")));
	}

	@Test
	void licenseParsesClaimsAndStatus() {
		long in10Days = Instant.now().getEpochSecond() + 10 * 86400 + 3600;
		License lic = License.parse(" " + Ui.jwt("{\"sub\":\"u1\",\"username\":\"ann\",\"email\":\"a@x.test\","
				+ "\"company\":\"Old\",\"company_name\":\"Acme\",\"exp\":" + in10Days + "}") + " ");
		assertEquals("u1 ann a@x.test Acme", lic.subject + " " + lic.username + " " + lic.email + " " + lic.company);
		assertEquals("License active \u2014 10 days left", lic.statusLine());
		assertTrue(License.parse(Ui.jwt("{\"exp\":" + (Instant.now().getEpochSecond() - 5) + "}")).statusLine()
				.startsWith("License EXPIRED on "));
		assertEquals("License active (no expiry)", License.parse(Ui.jwt("{\"sub\":\"x\"}")).statusLine());
		assertEquals("Not a JWT (expected header.payload.signature)", License.parse("abc").statusLine());
		assertEquals("No license key set", License.parse("  ").statusLine());
		assertEquals("Payload is not valid base64url", License.parse("a.b*c.d").statusLine());
	}

	@Test
	void configPrecedenceAndChecks() {
		// The test run sets ALVAZO_SUPPORT_EMAIL (see the tests' pom).
		assertEquals("env@alvazo.test", AlvaZoConfig.supportEmail());
		System.setProperty("alvazo.support.email", "  ");
		assertEquals("env@alvazo.test", AlvaZoConfig.supportEmail(), "a blank property counts as absent");
		System.setProperty("alvazo.support.email", " prop@alvazo.test ");
		assertEquals("prop@alvazo.test", AlvaZoConfig.supportEmail());

		String builtIn = AlvaZoConfig.defaultEndpointUrl();
		System.setProperty("alvazo.ollama.endpoint.url", "http://127.0.0.1:9//");
		assertEquals("http://127.0.0.1:9", AlvaZoConfig.defaultEndpointUrl());
		System.setProperty("alvazo.ollama.endpoint.url", "127.0.0.1:9");
		assertEquals(builtIn, AlvaZoConfig.defaultEndpointUrl(), "no scheme: the built-in default applies");

		int builtInCount = AlvaZoConfig.modelsList().length;
		System.setProperty("alvazo.models.list", " , ,");
		assertEquals(builtInCount, AlvaZoConfig.modelsList().length);
		System.setProperty("alvazo.models.list", "a, ,b,");
		assertArrayEquals(new String[] { "a", "b" }, AlvaZoConfig.modelsList());
		System.setProperty("alvazo.models.default.index", "1");
		assertEquals("b", AlvaZoConfig.defaultModel());
		System.setProperty("alvazo.models.default.index", "7");
		assertEquals("a", AlvaZoConfig.defaultModel());

		System.setProperty("alvazo.chat.agent.color", "10, 20, 30");
		assertEquals("10, 20, 30", AlvaZoConfig.chatAgentColor());
		System.setProperty("alvazo.chat.agent.color", "300,0,0");
		assertEquals("", AlvaZoConfig.chatAgentColor());
		System.setProperty("alvazo.api.style.default", "OLLAMA");
		assertEquals("ollama", AlvaZoConfig.defaultApiStyle());
		System.setProperty("alvazo.api.style.default", "grpc");
		assertEquals("openai", AlvaZoConfig.defaultApiStyle());
		assertFalse(AlvaZoConfig.isHttpUrl("host:8000"));
		assertTrue(AlvaZoConfig.isHttpUrl("HTTPS://h.test/x"));
	}

	@Test
	void storedModelListDropsBlanksAndDuplicates() {
		assertArrayEquals(new String[] { "a", "b", "c" }, PreferenceInitializer.splitModels("a\r\nb\n\n a \nc"));
		assertEquals(0, PreferenceInitializer.splitModels(null).length);
	}
}
