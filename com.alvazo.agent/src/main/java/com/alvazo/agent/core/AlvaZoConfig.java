package com.alvazo.agent.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * External configuration for the agent — endpoints, registration URL,
 * support email, default model, and the model list. Reads from
 * external sources first and falls back to a built-in default so the
 * plugin starts even when the properties file is absent.
 *
 * Lookup precedence (highest wins):
 * <ol>
 *   <li>Java system property {@code alvazo.<key>}.</li>
 *   <li>Environment variable {@code ALVAZO_<KEY>} (dots and dashes
 *       become underscores, uppercased).</li>
 *   <li>{@code config/alvazo.properties} in the bundle (or on the
 *       classpath outside OSGi).</li>
 *   <li>Built-in defaults below — used when none of the above is
 *       present, so the plugin always has working values.</li>
 * </ol>
 *
 * Properties file syntax is standard {@link java.util.Properties}, so
 * a line may be folded with a trailing backslash to share a long URL
 * across multiple lines. Lines starting with {@code #} are comments.
 *
 * The file is loaded once and cached. Hand-editing the file works but
 * must be followed by {@link #reload()} (or a plugin restart) for new
 * settings to take effect — the file is not watched for changes.
 */
public final class AlvaZoConfig {

	// Keys — single source of truth so misspelled lookups don't silently fall through.
	public static final String K_REGISTRATION_URL    = "registration.url";
	/** Base URL of the account/billing service. */
	public static final String K_BILLING_BASE_URL    = "billing.base.url";
	public static final String K_SUPPORT_EMAIL        = "support.email";
	public static final String K_ENDPOINT_URL         = "ollama.endpoint.url";
	public static final String K_API_STYLE_DEFAULT    = "api.style.default";
	public static final String K_MODELS_LIST          = "models.list";
	public static final String K_MODELS_DEFAULT_IDX   = "models.default.index";
	public static final String K_CHAT_FONT_NAME       = "chat.font.name";
	public static final String K_CHAT_FONT_SIZE       = "chat.font.size";
	/** Color for agent (model) output in the chat, as {@code "r,g,b"}. Blank = default rendering. */
	public static final String K_CHAT_AGENT_COLOR     = "chat.agent.color";

	private static final String DEFAULT_REGISTRATION_URL = "https://account.vendor.example";
	private static final String DEFAULT_BILLING_BASE_URL = "https://account.vendor.example";
	private static final String DEFAULT_SUPPORT_EMAIL = "support@vendor.example";
	private static final String DEFAULT_ENDPOINT_URL   = "http://10.0.0.14:8000";
	private static final String DEFAULT_API_STYLE      = "openai";

	private static final String[] DEFAULT_MODELS = {
		"examplepublisher/AlvaZoDeltaNet_27b-q2-reasoning",
		"examplepublisher/AlvaZoDeltaNet_27b-q3-reasoning",
		"examplepublisher/AlvaZoDeltaNet_27b-q4-reasoning",
		"examplepublisher/AlvaZoDeltaNet_27b-q6-reasoning",
		"examplepublisher/AlvaZoDeltaNet_27b-q8-reasoning",
		"examplepublisher/AlvaZoDeltaNet_27b-reasoning"
	};
	/**
	 * This is an index into whatever list modelsList returns. If a custom list has fewer than 3
	 * entries and no index is set, defaultModel falls back to index 0.
	 */
	private static final int DEFAULT_MODELS_INDEX = 2; // ..._27b-q4-reasoning

	// Empty = use the chat widget's own default font.
	private static final String DEFAULT_CHAT_FONT_NAME = "";
	/**
	 * Any value outside 5..72 also reads as unset; see chatFontSize.
	 */
	private static final int DEFAULT_CHAT_FONT_SIZE = 0; // 0 = unset

	private static final String CONFIG_RESOURCE = "config/alvazo.properties";

	/**
	 * volatile is required for the double-checked locking in properties().
	 */
	private static volatile Properties cached;

	private AlvaZoConfig() {}

	public static String registrationUrl() {
		return httpUrl(K_REGISTRATION_URL, DEFAULT_REGISTRATION_URL);
	}

	public static String billingBaseUrl() {
		return httpUrl(K_BILLING_BASE_URL, DEFAULT_BILLING_BASE_URL);
	}

	public static String supportEmail() {
		return get(K_SUPPORT_EMAIL, DEFAULT_SUPPORT_EMAIL);
	}

	public static String defaultEndpointUrl() {
		return httpUrl(K_ENDPOINT_URL, DEFAULT_ENDPOINT_URL);
	}

	public static String defaultApiStyle() {
		String v = get(K_API_STYLE_DEFAULT, DEFAULT_API_STYLE);
		// Case-insensitive match, so "OLLAMA" becomes "ollama"; any other value becomes "openai".
		return ("openai".equalsIgnoreCase(v) || "ollama".equalsIgnoreCase(v))
				? v.trim().toLowerCase()
				: "openai";
	}

	/** True when the default API style is the OpenAI-compatible one. */
	static boolean defaultApiStyleIsOpenAi() {
		return "openai".equals(defaultApiStyle());
	}

	public static String[] modelsList() {
		String raw = get(K_MODELS_LIST, null);
		// A clone is returned so callers cannot change the shared default array.
		if (isBlank(raw)) return DEFAULT_MODELS.clone();
		// Blank entries are dropped: "a, ,b," yields [a, b]. A list that is all blanks falls back
		// to the defaults.
		String[] parts = raw.split(",");
		List<String> models = new ArrayList<>();
		for (String part : parts) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				models.add(trimmed);
			}
		}
		return models.isEmpty() ? DEFAULT_MODELS.clone() : models.toArray(new String[0]);
	}

	public static String defaultModel() {
		String[] models = modelsList();
		int idx = DEFAULT_MODELS_INDEX;
		try {
			String raw = get(K_MODELS_DEFAULT_IDX, String.valueOf(DEFAULT_MODELS_INDEX)).trim();
			idx = Integer.parseInt(raw);
		} catch (NumberFormatException ignore) {
			idx = DEFAULT_MODELS_INDEX;
		}
		// An out-of-range index selects the first model, not DEFAULT_MODELS_INDEX.
		if (idx < 0 || idx >= models.length) idx = 0;
		return models[idx];
	}

	/** Empty = chat widget's own default font. */
	public static String chatFontName() {
		return get(K_CHAT_FONT_NAME, DEFAULT_CHAT_FONT_NAME);
	}

	/** 0 = chat widget's own default size. */
	public static int chatFontSize() {
		try {
			int size = Integer.parseInt(get(K_CHAT_FONT_SIZE, String.valueOf(DEFAULT_CHAT_FONT_SIZE)).trim());
			return (size >= 5 && size <= 72) ? size : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Agent (model) output color as {@code "r,g,b"} (0..255 each), or blank for
	 * the default rendering. No default is bundled. Anything not matching that
	 * form yields blank.
	 */
	public static String chatAgentColor() {
		String v = get(K_CHAT_AGENT_COLOR, "").trim();
		if (v.isEmpty()) return "";
		String[] parts = v.split(",");
		if (parts.length != 3) return "";
		try {
			for (String p : parts) {
				int c = Integer.parseInt(p.trim());
				if (c < 0 || c > 255) return "";
			}
			// The original text is returned, inner spaces included; "10, 20, 30" comes back as
			// written.
			return v;
		} catch (NumberFormatException ex) {
			return "";
		}
	}

	/** Low-level reader following the lookup precedence above. */
	public static String get(String key, String fallback) {
		// A blank value at any level counts as absent, so an empty system property does not hide
		// the environment variable.
		String v = System.getProperty("alvazo." + key);
		if (isBlank(v)) v = System.getenv(envName(key));
		if (isBlank(v)) v = properties().getProperty(key);
		// A found value is trimmed; the fallback is returned as given.
		return isBlank(v) ? fallback : v.trim();
	}

	/**
	 * Read a URL setting and return it only when it's a usable {@code http(s)}
	 * URL; otherwise the fallback. Trailing slashes are stripped either way.
	 */
	private static String httpUrl(String key, String fallback) {
		String v = get(key, fallback);
		return isHttpUrl(v) ? stripTrailingSlash(v) : stripTrailingSlash(fallback);
	}

	/** True iff {@code value} parses as an absolute {@code http(s)://host[...]} URL. */
	static boolean isHttpUrl(String value) {
		if (isBlank(value)) return false;
		try {
			// Text without a scheme is rejected: "host:8000" parses with scheme "host" and no
			// host.
			URI uri = new URI(value.trim());
			String scheme = uri.getScheme();
			return uri.isAbsolute()
					&& uri.getHost() != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
		} catch (Exception ex) {
			return false;
		}
	}

	/** Drop trailing slashes so callers can append {@code /path} safely. */
	private static String stripTrailingSlash(String url) {
		String s = url.trim();
		while (s.endsWith("/") && s.length() > 1) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private static String envName(String key) {
		// For example, "ollama.endpoint.url" becomes "ALVAZO_OLLAMA_ENDPOINT_URL".
		return "ALVAZO_" + key.toUpperCase().replace('.', '_').replace('-', '_');
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Properties properties() {
		Properties p = cached;
		if (p == null) {
			synchronized (AlvaZoConfig.class) {
				// A second read inside the lock stops two threads that both saw null from loading
				// twice.
				p = cached;
				if (p == null) {
					p = load();
					cached = p;
				}
			}
		}
		return p;
	}

	private static Properties load() {
		Properties p = new Properties();
		Bundle bundle = FrameworkUtil.getBundle(AlvaZoConfig.class);
		// A null bundle means no OSGi runtime is present.
		if (bundle == null) {
			// Outside an OSGi runtime — read through the classloader instead.
			try (InputStream in = AlvaZoConfig.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
				if (in != null) p.load(in);
			} catch (IOException ignore) {
				// defaults apply
			}
			return p;
		}
		try {
			// find returns null when the bundle has no such entry.
			URL url = FileLocator.find(bundle, new Path(CONFIG_RESOURCE), null);
			if (url != null) {
				try (InputStream in = url.openStream()) {
					p.load(in);
				}
				// Record in the error log where the config was read from.
				log(bundle, IStatus.INFO, "config loaded from " + url + " (" + p.size() + " keys)");
			} else {
				log(bundle, IStatus.WARNING, "config/alvazo.properties not found in bundle "
						+ bundle.getSymbolicName() + " at " + bundle.getLocation()
						+ " — built-in defaults are in effect."
						+ " If you edited the file, check bin.includes and restart (the config is read once per session).");
			}
		} catch (IOException e) {
			// File present but unreadable — defaults apply
			log(bundle, IStatus.WARNING, "config/alvazo.properties exists but could not be read: "
					+ e.getMessage() + " — built-in defaults are in effect.");
		}
		return p;
	}

	/** Best-effort error-log line; never lets logging break config loading. */
	private static void log(Bundle bundle, int severity, String message) {
		try {
			Platform.getLog(bundle).log(new Status(severity, bundle.getSymbolicName(), message));
		} catch (RuntimeException ignore) {
			// logging unavailable — silent
		}
	}

	/** Drop the cached file contents; the next accessor call reloads them. */
	public static void reload() {
		// Only the file is cached; system properties and environment variables are read on every
		// call.
		cached = null;
	}
}
