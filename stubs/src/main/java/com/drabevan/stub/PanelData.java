package com.drabevan.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Community-panel data on request: the client's __msg(__lc_lsr_update_rewards) and
 * __msg(__lc_lsr_update_profile) arrive as property "message"; the reply is a binary packet
 * "gtmlsr-panel-rewards" / "gtmlsr-panel-profile" carrying the JSON of content/resources/panel-rewards.json
 * or panel-profile.json. Without that file nothing is sent.
 */
final class PanelData {

	private PanelData() {
	}

	static void arrived(Re4ctorStubServer server, Map<String, Object> m, CompassAnswerParts.Sender out) throws IOException {
		if (!"message".equals(m.get("property"))) return;
		String value = String.valueOf(m.get("value")).trim(); // the whole macro: __msg(<server macro>)
		if (value.startsWith("__msg(") && value.endsWith(")")) value = value.substring(6, value.length() - 1);
		String kind = value.equals("__lc_lsr_update_rewards") ? "rewards"
				: value.equals("__lc_lsr_update_profile") ? "profile" : null;
		if (kind == null) return;
		Path f = server.resourceFile("panel-" + kind + ".json");
		if (f == null || !Files.exists(f)) {
			server.log("no panel-" + kind + ".json for " + value);
			return;
		}
		byte[] json = Files.readAllBytes(f);
		out.send(Wire.packet(Wire.BINARY, o -> {
			o.writeUTF("gtmlsr-panel-" + kind);
			o.writeInt(json.length);
			o.write(json);
		}));
		server.log("sent gtmlsr-panel-" + kind);
	}
}
