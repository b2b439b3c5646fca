package com.drabevan.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Server macros the client asks for with __msg(...) (property "message"), answered with a binary
 * packet carrying a JSON file of the content: __lc_lsr_update_rewards / __lc_lsr_update_profile →
 * "gtmlsr-panel-rewards" / "gtmlsr-panel-profile" from resources/panel-rewards.json / panel-profile.json;
 * __lc_update_survey_list → "compass-survey-list" from resources/compass-survey-list.json;
 * __lc_lsr_get_perks_url(<fail target>) → "gtmlsr-panel-perks-url" from resources/panel-perks-url.json.
 * Without the file nothing is sent.
 */
final class MessageReplies {

	private static final Map<String, String[]> REPLIES = Map.of(
			"__lc_lsr_update_rewards", new String[] { "gtmlsr-panel-rewards", "panel-rewards.json" },
			"__lc_lsr_update_profile", new String[] { "gtmlsr-panel-profile", "panel-profile.json" },
			"__lc_update_survey_list", new String[] { "compass-survey-list", "compass-survey-list.json" },
			"__lc_lsr_get_perks_url", new String[] { "gtmlsr-panel-perks-url", "panel-perks-url.json" });

	private MessageReplies() {
	}

	static void arrived(Re4ctorStubServer server, Map<String, Object> m, CompassService.Sender out) throws IOException {
		if (!"message".equals(m.get("property"))) return;
		String value = String.valueOf(m.get("value")).trim(); // the whole macro: __msg(<server macro>)
		if (value.startsWith("__msg(") && value.endsWith(")")) value = value.substring(6, value.length() - 1);
		String[] reply = REPLIES.get(value.startsWith("__lc_lsr_get_perks_url(") ? "__lc_lsr_get_perks_url" : value);
		if (reply == null) return;
		Path f = server.resourceFile(reply[1]);
		if (f == null) {
			server.log("no " + reply[1] + " for " + value);
			return;
		}
		byte[] json = Files.readAllBytes(f);
		out.send(Wire.packet(Wire.BINARY, o -> {
			o.writeUTF(reply[0]);
			o.writeInt(json.length);
			o.write(json);
		}));
		server.log("sent " + reply[0]);
	}
}
