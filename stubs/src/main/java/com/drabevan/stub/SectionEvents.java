package com.drabevan.stub;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Events a section file has the server push once it has sent that section: each section key
 * "event: <delay ms> <target>" becomes an EventPacket (0x11) for that section with objectId = target,
 * atWhen -1 and no eventTarget, so the client runs section.invokeTarget(target) after the delay
 * (ReactorController.incomingEvent / trigEvent). This is how a server makes the client act on its
 * own, e.g. schedule a localnotification text box or save the user id after a login.
 */
final class SectionEvents {

	static List<byte[]> of(String sectionId, Path file) throws IOException {
		List<byte[]> packets = new ArrayList<>();
		for (String e : SectionFile.parse(file).get(0).all("event")) {
			String[] p = e.trim().split("\\s+", 2);
			int delay = Integer.parseInt(p[0]);
			packets.add(Wire.event(sectionId, p[1], delay, ""));
		}
		return packets;
	}
}
