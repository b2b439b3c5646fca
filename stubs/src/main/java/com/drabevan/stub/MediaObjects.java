package com.drabevan.stub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * More section-file kinds (content/README.md): media inputs, video player, barcode input, platform
 * request, SMS and audio/video resource objects, encoded as the client's DataInputWrapper
 * constructors read them (content/ImageInput, VideoInput, VideoPlayer, AudioInput, BarcodeInput,
 * PlatformRequest, SMS, ResourceObject).
 */
final class MediaObjects {

	static final Map<String, Integer> TYPES = Map.of("audioresource", 11, "platformrequest", 12, "sms", 13,
			"imageinput", 15, "videoinput", 16, "videoresource", 17, "videoplayer", 18, "audioinput", 19,
			"barcodeinput", 39);

	private MediaObjects() {
	}

	static void encode(int type, SectionFile.Obj x, DataOutputStream o) throws IOException {
		switch (type) {
		case 11: // audio resource: resourceId, contentType, preload, mayCache, duration, fs, directFs, priority
		case 17: // video resource: resourceId, contentType, preload, mayCache, w, h, duration, fs, directFs, priority
			o.writeUTF(x.s("resource"));
			o.writeUTF(x.get("contenttype", type == 11 ? "audio/3gpp" : "video/mp4"));
			o.writeBoolean(Boolean.parseBoolean(x.get("preload", "false")));
			o.writeBoolean(true);
			if (type == 17) {
				o.writeInt(x.i("width", 0));
				o.writeInt(x.i("height", 0));
			}
			o.writeLong(x.i("duration", -1));
			o.writeBoolean(false);
			o.writeBoolean(false);
			o.writeShort(0);
			SectionFile.props(x, o);
			break;
		case 12: // PlatformRequest: url, alwaysExit
			o.writeUTF(x.s("url"));
			o.writeBoolean(Boolean.parseBoolean(x.get("exit", "false")));
			break;
		case 13: // SMS: number, text, success target, fail target
			o.writeUTF(x.s("number"));
			o.writeUTF(x.s("text"));
			o.writeUTF(x.s("success"));
			o.writeUTF(x.s("fail"));
			break;
		case 15: // ImageInput: cmds, title, locator, imageType, alt locators, alt types, style, defaultCmd, props
			SectionFile.cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("locator"));
			o.writeUTF(x.get("imagetype", "image/jpeg"));
			o.writeShort(0);
			o.writeShort(0);
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			break;
		case 16: // VideoInput / AudioInput: cmds, title, sizeLimit, locator, alt locators, style, defaultCmd, props
		case 19:
			SectionFile.cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeInt(x.i("sizelimit", 0));
			o.writeUTF(x.s("locator"));
			o.writeShort(0);
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			break;
		case 18: // VideoPlayer: cmds, title, video resource id, style, defaultCmd, props
			SectionFile.cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("video"));
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			break;
		case 39: // BarcodeInput: cmds, title, locator, barcodeType, encodings, alt locators, alt types, style, defaultCmd, props, items
			SectionFile.cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("locator"));
			o.writeUTF(x.s("barcodetype"));
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			o.writeShort(x.all("barcodeitem").size()); // items: id, status, label, text
			for (String item : x.all("barcodeitem")) {
				String[] f = (item + " | | | ").split("\\|", -1);
				for (int i = 0; i < 4; i++) o.writeUTF(f[i].trim());
			}
			break;
		}
	}
}
