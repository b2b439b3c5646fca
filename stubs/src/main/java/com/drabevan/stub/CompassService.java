package com.drabevan.stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The survey side of the stand-in (LumiCompass): login, survey list, survey sections, quotas and the
 * segmented answer upload, all from the content folder's compass/ part (format in content/README.md)
 * and from what the app sends.
 */
final class CompassService {

	interface Sender {
		void send(byte[] packet) throws IOException;
	}

	private static final Pattern SURVEY_RESOURCE = Pattern.compile("__lc_survey\\(([^,()]*),.*\\)");
	private static final Pattern QUOTA_MESSAGE = Pattern.compile("__msg\\(__getupdatedquota\\((.*)\\)\\)");
	private static final Pattern ASSIGN_MESSAGE = Pattern.compile("__msg\\(__lc_assign_survey\\(([0-9]+),.*\\)\\)");

	private final Re4ctorStubServer server;
	private final Path compass;
	/** connection number -> logged-in user line (userid, password, respondent id, survey ids). */
	private final Map<Integer, String[]> sessions = new HashMap<>();
	/** uploadId/answerId -> {bytes so far (byte[total]), progress (long[1])}. */
	private final Map<String, Object[]> uploads = new HashMap<>();
	/** userid -> survey ids assigned through links (__lc_assign_survey), added to the user's list. */
	private final Map<String, String> assigned = new HashMap<>();
	private final PasswordReset passwords = new PasswordReset();

	CompassService(Re4ctorStubServer server, Path content) {
		this.server = server;
		this.compass = content.resolve("compass");
	}

	/** content/compass/surveys/<survey id>.txt for a resource "__lc_survey(id,last_modified,lang)", else null. */
	Path surveySection(String resourceId) {
		Matcher m = SURVEY_RESOURCE.matcher(resourceId);
		return m.matches() ? surveyFile(m.group(1)) : null;
	}

	private Path surveyFile(String surveyId) {
		Path dir = compass.resolve("surveys"), p = dir.resolve(surveyId + ".txt").normalize();
		return p.startsWith(dir) && Files.isRegularFile(p) ? p : null;
	}

	/** Handles what belongs to surveys; false for anything else. */
	boolean handle(Map<String, Object> m, int connection, Sender out) throws IOException {
		switch ((Integer) m.get("type")) {
		case Wire.CLIENT_INFO: {
			Object rid = ((Map<?, ?>) m.get("properties")).get("respondent_id");
			return rid != null && knownRespondent(connection, rid.toString(), out);
		}
		case Wire.PROPERTY: {
			String name = (String) m.get("property"), value = (String) m.get("value");
			if ("sysprop respondent_id".equals(name)) return knownRespondent(connection, value, out);
			if (!"message".equals(name)) return false;
			Matcher q = QUOTA_MESSAGE.matcher(value), as = ASSIGN_MESSAGE.matcher(value);
			if (as.matches() && sessions.containsKey(connection) && surveyFile(as.group(1)) != null) {
				assigned.merge(sessions.get(connection)[0], as.group(1), (a, b) -> a + "," + b);
				sendSurveyList(sessions.get(connection), out);
			} else if (q.matches()) {
				sendQuota(q.group(1), out);
			} else if (value.equals("__msg(__lc_update_survey_list)") && sessions.containsKey(connection)) {
				sendSurveyList(sessions.get(connection), out);
			} else {
				return false;
			}
			return true;
		}
		case Wire.FORM_ANSWER:
			return login(m, connection, out) || passwords.handle(m, users(), out);
		case Wire.BINARY: {
			String t = (String) m.get("binaryType");
			byte[] data = m.containsKey("base64") ? Base64.getDecoder().decode((String) m.get("base64"))
					: ((String) m.get("text")).getBytes(StandardCharsets.UTF_8);
			if ("compassAnswerPart".equals(t)) answerPart(data, out);
			else if ("compass-survey-resources-check".equals(t)) resourcesCheck(new String(data, StandardCharsets.UTF_8), out);
			else return false;
			return true;
		}
		}
		return false;
	}

	/** compass/users.txt: "userid password respondentId surveyId,surveyId... [name]" per line. */
	private List<String[]> users() throws IOException {
		List<String[]> r = new ArrayList<>();
		Path f = compass.resolve("users.txt");
		if (!Files.exists(f)) return r;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (!t.isEmpty() && !t.startsWith("#")) r.add(t.split("\\s+", 5));
		}
		return r;
	}

	private boolean knownRespondent(int connection, String respondentId, Sender out) throws IOException {
		for (String[] u : users()) {
			if (u[2].equals(respondentId)) {
				if (sessions.put(connection, u) != u) sendSurveyList(u, out);
				return true;
			}
		}
		return false;
	}

	/**
	 * The SayUI login form answer (login.userid, login.password). Accepted: a section update adding
	 * text box lc_user (user_id, user_data_property = compass/samples/<userid>.json or {email, name},
	 * respondent_state), an event running
	 * __lc_save_user_id on it, the event "login_ok", then the user's survey list. Refused: "login_failed".
	 */
	private boolean login(Map<String, Object> m, int connection, Sender out) throws IOException {
		Map<String, String> a = new HashMap<>();
		for (Object o : (List<?>) m.get("answers")) {
			Map<?, ?> x = (Map<?, ?>) o;
			if (x.get("text") != null) a.put((String) x.get("answerId"), (String) x.get("text"));
		}
		if (!a.containsKey("login.userid")) return false;
		String section = (String) m.get("section");
		for (String[] u : users()) {
			if (u[0].equals(a.get("login.userid")) && passwords.password(u).equals(a.get("login.password"))) {
				sessions.put(connection, u);
				Path samples = compass.resolve("samples").resolve(u[0] + ".json");
				String userData = Files.isRegularFile(samples) ? Files.readString(samples)
						: Wire.json(Map.of("email", u[0], "name", u.length > 4 ? u[4] : u[0]));
				byte[] box = Wire.packet(Wire.CONTENT_OBJECT, o -> {
					o.writeShort(2);
					o.writeUTF("lc_user");
					o.writeUTF("");
					o.writeUTF(u.length > 4 ? u[4] : u[0]);
					o.writeShort(0);
					o.writeUTF("");
					o.writeUTF("");
					String[][] props = { { "user_id", u[2] }, { "user_data_property", userData }, { "respondent_state", "{}" } };
					o.writeShort(props.length);
					for (String[] p : props) {
						o.writeUTF(p[0]);
						o.writeUTF(p[1]);
					}
				});
				out.send(Wire.packet(Wire.SECTION, o -> {
					o.writeUTF(section);
					o.writeByte(1);
					o.writeInt(1);
					o.write(box);
				}));
				out.send(Wire.event(section, "__lc_save_user_id(lc_user,user_id,respondent_state)", 0, ""));
				out.send(Wire.event(section, "login_ok", 0, ""));
				sendSurveyList(u, out);
				server.log("compass: user " + u[0] + " logged in as respondent " + u[2]);
				return true;
			}
		}
		out.send(Wire.event(section, "login_failed", 0, ""));
		server.log("compass: login refused for " + a.get("login.userid"));
		return true;
	}

	static byte[] binary(String type, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return Wire.packet(Wire.BINARY, o -> {
			o.writeUTF(type);
			o.writeInt(b.length);
			o.write(b);
		});
	}

	/**
	 * compass-survey-list for the user: one entry per listed survey whose file exists, from the
	 * root element of its compasssurvey object: id (survey), name, description, icon, type (of the
	 * survey element); last_modified = the file's time; lang = the root's lang; and the folders.
	 */
	private void sendSurveyList(String[] user, Sender out) throws IOException {
		for (String[] now : users()) {
			if (now[0].equals(user[0])) user = now; // users.txt as it is now
		}
		List<Object> surveys = new ArrayList<>();
		String ids = user[3] + (assigned.containsKey(user[0]) ? "," + assigned.get(user[0]) : "");
		for (String id : ids.split(",")) {
			Path f = surveyFile(id);
			if (f == null) continue;
			Element root = null, survey = null;
			for (SectionFile.Obj o : SectionFile.parse(f)) {
				if ("compasssurvey".equals(o.kind)) root = xml(o.s("xml"));
			}
			if (root == null) continue;
			survey = (Element) root.getElementsByTagName("survey").item(0);
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("id", root.getAttribute("survey"));
			s.put("last_modified", String.valueOf(Files.getLastModifiedTime(f).toMillis()));
			s.put("lang", root.getAttribute("lang"));
			s.put("name", survey.getAttribute("name"));
			s.put("description", survey.getAttribute("description"));
			s.put("icon", survey.getAttribute("icon"));
			s.put("type", survey.getAttribute("type"));
			NamedNodeMap extra = survey.getAttributes();
			for (int i = 0; i < extra.getLength(); i++) {
				if (extra.item(i).getNodeName().startsWith("list-"))
					s.put(extra.item(i).getNodeName().substring(5), extra.item(i).getNodeValue());
			}
			surveys.add(s);
		}
		Map<String, Object> list = new LinkedHashMap<>();
		list.put("surveys", surveys);
		list.put("folders", folders());
		out.send(binary("compass-survey-list", Wire.json(list)));
		server.log("compass: sent survey list of " + surveys.size() + " to respondent " + user[2]);
	}

	/** compass/folders.txt: "folderid parentid name" per line (parent 0 = top level), as folder entries. */
	private List<Object> folders() throws IOException {
		List<Object> r = new ArrayList<>();
		Path f = compass.resolve("folders.txt");
		if (!Files.exists(f)) return r;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			String[] x = line.trim().split("\\s+", 3);
			if (x.length < 3 || x[0].startsWith("#")) continue;
			Map<String, Object> folder = new LinkedHashMap<>();
			folder.put("type", "folder");
			folder.put("folderid", Integer.valueOf(x[0]));
			folder.put("folderparentid", Integer.valueOf(x[1]));
			folder.put("foldername", x[2]);
			r.add(folder);
		}
		return r;
	}

	private static Element xml(String text) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad survey xml: " + e.getMessage(), e);
		}
	}

	/** compassquota from compass/quotas/<survey id>.json (a JSON object), with survey_id added. */
	private void sendQuota(String surveyId, Sender out) throws IOException {
		Path f = compass.resolve("quotas").resolve(surveyId + ".json").normalize();
		if (!f.startsWith(compass.resolve("quotas")) || !Files.isRegularFile(f)) return;
		String body = Files.readString(f).trim();
		out.send(binary("compassquota", "{\"survey_id\":" + Wire.json(surveyId) + "," + body.substring(1)));
	}

	/**
	 * compass-survey-resources-check {survey_id, resources:[{id, mod?}]}: answers
	 * compass-survey-resources-to-update with those resources (content/resources/<id>) that are newer
	 * than the client's "mod" or that it lacks, each with its size.
	 */
	private void resourcesCheck(String json, Sender out) throws IOException {
		Map<?, ?> req = (Map<?, ?>) Json.parse(json);
		List<Object> update = new ArrayList<>();
		for (Object o : (List<?>) req.get("resources")) {
			Map<?, ?> r = (Map<?, ?>) o;
			Path f = server.resourceFile((String) r.get("id"));
			if (f == null) continue;
			long mod = r.get("mod") == null ? -1 : Long.parseLong(r.get("mod").toString());
			if (Files.getLastModifiedTime(f).toMillis() > mod) {
				update.add(Map.of("id", r.get("id"), "size", Files.size(f)));
			}
		}
		out.send(binary("compass-survey-resources-to-update",
				Wire.json(Map.of("survey_id", req.get("survey_id"), "resources", update))));
	}

	/**
	 * One compassAnswerPart: UTF uploadId, UTF answerId, i64 total, i64 offset, i64 length, bytes.
	 * A part that continues the answer is taken (receipt "OK"); any other offset gets "InvalidPart"
	 * with the progress so far. A complete answer (one packet, header included) is decoded and
	 * recorded as COMPASS_ANSWER.
	 */
	private void answerPart(byte[] data, Sender out) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String uploadId = in.readUTF(), answerId = in.readUTF();
		long total = in.readLong(), offset = in.readLong(), len = in.readLong();
		byte[] part = in.readAllBytes();
		String key = uploadId + "/" + answerId;
		Object[] u;
		synchronized (uploads) {
			u = uploads.computeIfAbsent(key, k -> new Object[] { new byte[(int) total], new long[1] });
		}
		long[] progress = (long[]) u[1];
		String response = "OK";
		if (offset != progress[0] || part.length != len || offset + len > total) {
			response = "InvalidPart";
		} else {
			System.arraycopy(part, 0, (byte[]) u[0], (int) offset, part.length);
			progress[0] += len;
		}
		Map<String, Object> receipt = new LinkedHashMap<>();
		receipt.put("upload_id", uploadId);
		receipt.put("answer_id", answerId);
		receipt.put("offset", offset);
		receipt.put("segment_size", len);
		receipt.put("response", response);
		receipt.put("progress", progress[0]);
		out.send(binary("compassAnswerPartReceipt", Wire.json(receipt)));
		if ("OK".equals(response) && progress[0] == total) {
			synchronized (uploads) {
				uploads.remove(key);
			}
			Object[] p = Wire.read(new DataInputStream(new ByteArrayInputStream((byte[]) u[0])));
			Map<String, Object> answer = Wire.decode((Integer) p[0], (byte[]) p[1], server::saveBlob);
			answer.put("name", "COMPASS_ANSWER");
			answer.put("uploadId", uploadId);
			answer.put("uploadAnswerId", answerId);
			server.record(answer);
		}
	}
}
