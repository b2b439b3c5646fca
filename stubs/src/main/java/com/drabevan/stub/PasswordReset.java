package com.drabevan.stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SayUI password forms' answers, for the users of compass/users.txt (content/README.md).
 * "forgot_password" (forgot_password.userid) of a known user: a section update adding text box
 * set_pass_user_id_textbox (property set_pass_user_id_property = the user id), then the event
 * "forgot_password_ok"; otherwise "forgot_password_failed". "set_password" (set_password.userid,
 * set_password.password) of a known user replaces that user's password for later logins and gets
 * "set_password_ok"; otherwise "set_password_failed".
 */
final class PasswordReset {

	/** userid -> password set through set_password. */
	private final Map<String, String> passwords = new HashMap<>();

	/** The user's password now: a set one, else the one in users.txt. */
	String password(String[] user) {
		return passwords.getOrDefault(user[0], user[1]);
	}

	/** Handles a password form answer; false for any other form answer. */
	boolean handle(Map<String, Object> m, List<String[]> users, CompassService.Sender out) throws IOException {
		String form = (String) m.get("answerId"), section = (String) m.get("section");
		if (!"forgot_password".equals(form) && !"set_password".equals(form)) return false;
		Map<String, String> a = new HashMap<>();
		for (Object o : (List<?>) m.get("answers")) {
			Map<?, ?> x = (Map<?, ?>) o;
			if (x.get("text") != null) a.put((String) x.get("answerId"), (String) x.get("text"));
		}
		String userId = a.get(form + ".userid");
		boolean known = users.stream().anyMatch(u -> u[0].equals(userId));
		if (known && form.equals("forgot_password")) {
			byte[] box = Wire.packet(Wire.CONTENT_OBJECT, o -> {
				o.writeShort(2);
				o.writeUTF("set_pass_user_id_textbox");
				o.writeUTF("");
				o.writeUTF(userId);
				o.writeShort(0);
				o.writeUTF("");
				o.writeUTF("");
				o.writeShort(1);
				o.writeUTF("set_pass_user_id_property");
				o.writeUTF(userId);
			});
			out.send(Wire.packet(Wire.SECTION, o -> {
				o.writeUTF(section);
				o.writeByte(1);
				o.writeInt(1);
				o.write(box);
			}));
		} else if (known) {
			passwords.put(userId, a.get("set_password.password"));
		}
		out.send(Wire.event(section, form + (known ? "_ok" : "_failed"), 0, ""));
		return true;
	}
}
