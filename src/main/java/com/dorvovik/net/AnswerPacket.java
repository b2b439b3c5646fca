/*
 * Holds one user answer for a section and object, and reads or writes it on a stream, with the
 * integer packet type deciding which fields are used. Every layout starts with the section and
 * object id as UTF strings. writePacketData and readPacketData then branch on the type and must
 * keep the same field order. Form answers (type 37) nest further packets; in local format each
 * nested entry carries a string tag so the reader can choose the right parser. The query helpers
 * read the same fields back as selections, text or counts, and getProcessedImageData turns an
 * image file into resized JPEG bytes.
 */
package com.dorvovik.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.DateInput;
import com.dorvovik.io.DataInputWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class AnswerPacket extends ReactorPacket {
	
	// local format identifier for reactor packets
	public static final String LOCAL_FORMAT_TYPE_IDENTIFIER_REACTOR_PACKET = "rp";
	
	public String answerSection;
	public String answerId;
	
	public String inputAnswer; // type = 9
	
	public int answerNumber; // type = 10 or 11
	
	// type = 31, 35, 36 (Multimedia answer)
	public byte[] answerBuffer = null;

	// type = 45
	public int[] answerIds;
	/**
	 * Parallel to answerIds: index i tells whether answer id i is selected, so both arrays must
	 * have equal length for writing and for the query helpers.
	 */
	public boolean[] answerSelects;
	
	// type = 37 (form answer)
	public ReactorPacket[] ansPackets = null;
	
	// type = 38 (date answer)
	public Date dateAnswer;

	String contentType;
	/**
	 * Empty rather than null because writePacketData writes both with writeUTF for multimedia
	 * types, and writeUTF does not accept null.
	 */
	String resourceName = ""; 
	String resourceFolder = "";

	/**
	 * Copy constructor, form answers are copied deeply
	 */
	public AnswerPacket(AnswerPacket src) 
	{
		super(src.getType());
		this.answerSection = src.answerSection;
		this.answerId = src.answerId;
		// The byte buffer, the date and the selection arrays are shared with the source, so
		// changing their contents affects both objects; only nested AnswerPacket entries of a form
		// answer get their own copies.
		this.answerBuffer = src.answerBuffer;
		this.contentType = src.contentType;
		this.resourceName = src.resourceName;
		this.resourceFolder = src.resourceFolder;
		this.answerNumber = src.answerNumber;
		this.dateAnswer = src.dateAnswer;
		if(src.ansPackets != null) {
			this.ansPackets = new ReactorPacket[src.ansPackets.length];
			for(int i=0; i<this.ansPackets.length; i++) {
				if(src.ansPackets[i] instanceof AnswerPacket) {
					this.ansPackets[i] = new AnswerPacket((AnswerPacket) src.ansPackets[i]);
				} else {
					// Entries that are not AnswerPacket are kept by reference.
					this.ansPackets[i] = src.ansPackets[i];
				}
			}
		}
		this.answerIds = src.answerIds;
		this.answerSelects = src.answerSelects;
		this.inputAnswer = src.inputAnswer;
	}
	
	/**
	 * The input text answer
	 */
	public AnswerPacket(String answerSection, String answerId, String inputAnswer) {
		super(9);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.inputAnswer = inputAnswer;
	}
	
	/**
	 * Multiple choice answer
	 */
	public AnswerPacket(String answerSection, String answerId, int[] answerIds, boolean[] answerSelects) {
		super(45);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.answerIds = answerIds;
		this.answerSelects = answerSelects;
	}
	
	/**
	 * Form answer
	 */
	public AnswerPacket(String answerSection, String answerId, ReactorPacket[] ansPackets) {
		super(37);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.ansPackets = ansPackets;
	}
	
	/**
	 * Date answer
	 */
	public AnswerPacket(String answerSection, String answerId, Date dateAnswer) {
		super(38);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.dateAnswer = dateAnswer;
	}
	
	/**
	 * Choice or numeric answer
	 */
	public AnswerPacket(int packetType, String answerSection, String answerId, int answerNumber) {
		super(packetType);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.answerNumber = answerNumber;
	}
	
	/**
	 * multimedia answer
	 */
	public AnswerPacket(int packetType, String answerSection, String answerId, byte[] ansBuf, String contentType) {
		super(packetType);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.answerBuffer = ansBuf;
		// A null content type becomes "" because multimedia types write it with writeUTF.
		this.contentType = contentType == null ? "" : contentType;
	}
	
	/**
	 * Answer carrying only section and object id
	 */
	public AnswerPacket(int packetType, String answerSection, String answerId) {
		super(packetType);
		this.answerSection = answerSection;
		this.answerId = answerId;
	}	

	/**
	 * Text answer with a content type
	 */
	public AnswerPacket(String answerSection, String answerId, String inputAnswer, String contentType) {
		super(9);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.inputAnswer = inputAnswer;
		this.contentType = contentType;
	}
	
	/**
	 * Read AnswerPacket packet from stream
	 */
	public AnswerPacket(int packetType, DataInputWrapper in) throws IOException {
		super(packetType);
		readPacketData(in);
	}
	
	/**
	 * Read AnswerPacket packet from stream
	 */
	public AnswerPacket(int packetType, DataInputWrapper in, boolean localFormat) throws IOException {
		super(packetType);
		readPacketData(in, localFormat);
	}
	
	/**
	 * Numbered answer including text
	 */
	public AnswerPacket(int packetType, String answerSection, String answerId, int answerNumber, String inputAnswer) {
		super(packetType);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.answerNumber = answerNumber;
		this.inputAnswer = inputAnswer;
	}
	
	/**
	 * Selection Answer including text
	 */
	public AnswerPacket(int packetType, String answerSection, String answerId, int[] answerIds, boolean[] answerSelects, String inputAnswer) {
		super(packetType);
		this.answerSection = answerSection;
		this.answerId = answerId;
		this.answerIds = answerIds;
		this.answerSelects = answerSelects;
		this.inputAnswer = inputAnswer;
	}

	
	/**
	 * Decodes only the image bounds, so outWidth and outHeight are filled without allocating
	 * pixels; an OutOfMemoryError is logged and the options are returned anyway.
	 */
	private BitmapFactory.Options getBitmapOptions(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		try {
			BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return options;
	}

	/**
	 * Resize an image file to the requested size and quality
	 * (argument format: path|width|height|quality)
	 */
	public byte[] getProcessedImageData(String imageFilePathResizeQualityPrefix) {
		byte[] result = null;
		// The argument is split on '|': part 0 is the file path, parts 1 and 2 are sizes and the
		// larger becomes the limit, and part 3 is the JPEG quality.
		String[] dataPart = imageFilePathResizeQualityPrefix.split("\\|");
		if(dataPart != null && dataPart.length >= 3) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			final BitmapFactory.Options options = getBitmapOptions(dataPart[0]);
			Bitmap bitmap = null;
			try {
				int maxSize = Integer.parseInt(dataPart[1]); // The maximum image size of both the width and height dimensions
				if(maxSize < Integer.parseInt(dataPart[2])) {
					maxSize = Integer.parseInt(dataPart[2]);
				}
				int compress = Integer.parseInt(dataPart[3]);
				options.inJustDecodeBounds = false;
				// Example: a 4000x3000 file with limit 1000 gives inSampleSize min(4,3)=3 for the
				// decode, while scaleFactor becomes min(0.25,0.333)=0.25, so the target is
				// 1000x750, computed from the original bounds rather than from the subsampled
				// bitmap. A limit of 0 turns off both subsampling and scaling and avoids division
				// by zero.
				options.inSampleSize = maxSize == 0? 1: Math.min(options.outWidth / maxSize, options.outHeight / maxSize);
				float scaleFactor = 1.0f;
				if(maxSize != 0 && (options.outWidth > maxSize || options.outHeight > maxSize)) {
					scaleFactor = Math.min(maxSize / (float)options.outWidth, maxSize / (float)options.outHeight);
				}
				if(scaleFactor > 1) {
					scaleFactor = 1;
				}
				int targetWidth = (int) (options.outWidth * scaleFactor);
				int targetHeight = (int) (options.outHeight * scaleFactor);
				bitmap = BitmapFactory.decodeFile(dataPart[0], options);
				if(bitmap != null) {
					if(scaleFactor != 1.0f) {
						// Scales the decoded bitmap straight to the target size; the unscaled
						// bitmap is recycled at once because its reference is replaced.
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
						bitmap.recycle();
						bitmap = scaled;
					}
					// Runs even when no scaling was needed, so every successful call re-encodes
					// the image as JPEG at the given quality.
					bitmap.compress(Bitmap.CompressFormat.JPEG, compress, os);
					result = os.toByteArray();
					Console.println("new processed image size: " + result.length);
				}
			} catch (Throwable e) {
				Console.println("Could not scale image");
			} finally {
				try {
					os.close();
					// Frees the final bitmap once its JPEG bytes have been copied out.
					if(bitmap != null) {
						bitmap.recycle();
					}
				} catch (IOException e) {
					Console.println("Could not close stream: " + e.getMessage());
				}
			}
		}

		return result;
	}

	@Override
	public void writePacketData(DataOutputStream out) throws IOException {		
		// Uses the non-local format, so form entries are written without tags.
		writePacketData(out, false);
	}

	@Override
	public void writePacketData(DataOutputStream out, boolean localFormat) throws IOException {
		out.writeUTF(answerSection);
		out.writeUTF(answerId);
		// Each case must mirror the matching case in readPacketData; types outside the switch
		// write only the section and the id.
		switch(super.getType()) {
		case 9:
			out.writeUTF(inputAnswer);
			break;
		case 10:
			// Type 10 keeps only the low 16 bits of answerNumber, so 70000 reads back as 4464.
			out.writeShort(answerNumber);
			break;
		case 11:
			out.writeInt(answerNumber);
			break;
		case 31:
		case 35:
		case 36:
			// The length comes before the raw bytes so the reader knows how many to take before
			// the three UTF strings.
			out.writeInt(answerBuffer.length);
			out.write(answerBuffer);
			out.writeUTF(contentType);
			out.writeUTF(resourceName);
			out.writeUTF(resourceFolder);
			break;
		case 37:
			// Counts are written as shorts; more than 32767 entries would read back as a negative
			// count and be rejected by readPacketData.
			out.writeShort(ansPackets.length);
			for(int i=0; i<ansPackets.length; i++) {
				// In local format, media entries write their own layout, while every other entry
				// gets the "rp" tag before its normal packet encoding.
				if(ansPackets[i] instanceof MediaAnswerPacket && localFormat) {
					((MediaAnswerPacket)ansPackets[i]).writeLocalFormat(out);
				} else {
					if(localFormat) {
						out.writeUTF(LOCAL_FORMAT_TYPE_IDENTIFIER_REACTOR_PACKET);
						ansPackets[i].writePacket(out);
					} else {
						ansPackets[i].writePacket(out);
					}
				}
			}
			break;
		case 45:
			out.writeShort(answerIds.length);
			for (int i=0;i<answerIds.length;i++) {
				out.writeShort(answerIds[i]);
				out.writeBoolean(answerSelects[i]);
			}
			break;
		case 38:
			out.writeLong(dateAnswer.getTime());
			// A config flag decides whether a formatted date string or an empty placeholder
			// follows the timestamp; either way the string slot is present, followed by the
			// device's default time zone id.
			if(Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
				out.writeUTF(DateInput.dateToString(dateAnswer));
			} else {
				out.writeUTF("");
			}
			out.writeUTF(TimeZone.getDefault().getID());
			break;
		}
	}
	
	public void readPacketData(DataInputWrapper in) throws IOException
	{
		readPacketData(in, false);
	}

	public void readPacketData(DataInputWrapper in, boolean localFormat) throws IOException 
	{
		// Must follow the order writePacketData uses; the switch below reads only the fields of
		// this packet's type.
		answerSection = in.readUTF();
		answerId = in.readUTF();
		switch(super.getType()) {
		case 9:
			inputAnswer = in.readUTF();
			break;
		case 10:
			answerNumber = in.readShort();
			break;
		case 11:
			answerNumber = in.readInt();
			break;
		case 31:
		case 35:
		case 36:
			int len = in.readInt();
			// Rejects a negative length from a corrupt stream before allocating.
			if(len < 0) {
				throw new IOException("Invalid answer data length: " + len);
			}
			answerBuffer = in.readByteArray(len);
			contentType = in.readUTF();
			resourceName = in.readUTF();
			resourceFolder = in.readUTF();
			break;
		case 37:
			len = in.readShort();
			if(len < 0) {
				throw new IOException("Invalid form answer count: " + len);
			}
			ansPackets = new AnswerPacket[len];
			for(int i=0; i<len; i++) {
				if(localFormat) {
					// Each local-format entry starts with its tag; an unknown tag leaves that slot
					// null.
					String rawFormatType = in.readUTF();
					if(rawFormatType.equals(LOCAL_FORMAT_TYPE_IDENTIFIER_REACTOR_PACKET)) {
						ansPackets[i] = ReactorPacket.readParsePacket(in);
					} else if (rawFormatType.equals("map")) {
						ansPackets[i] = MediaAnswerPacket.parseLocalFormat(in.dataIn);
					}
				} else {
					ansPackets[i] = ReactorPacket.readParsePacket(in);
				}
			}
			break;
		case 45:
			int size = in.readShort();
			if(size < 0) {
				throw new IOException("Invalid selection count: " + size);
			}
			// Both arrays get the same size, so the parallel-index rule holds after reading.
			answerIds = new int[size];
			answerSelects = new boolean[size];
			for (int i=0;i<size;i++) {
				answerIds[i] = in.readShort();
				answerSelects[i] = in.readBoolean();
			}
			break;
		case 38:
			dateAnswer = new Date(in.readLong());
			break;
		}
	}
		
	/**
	 * Type 10 compares the single chosen number. Type 45 returns the flag stored for the id and
	 * false for unknown ids. Type 9 uses the selection arrays when present, then falls back to
	 * answerNumber. Other types are never selected.
	 */
	public boolean isSelected(int id) {
		if (getType()==10) return (answerNumber==id);
		else if (getType()==45) {
			for (int i=0;i<answerIds.length;i++) {
				if (answerIds[i]==id) return answerSelects[i];
			}
		} else if (getType()==9){
			if(answerIds!=null&&answerIds.length>0){
				for (int i=0;i<answerIds.length;i++) {
					if (answerIds[i]==id) return answerSelects[i];
				}
			}
			return (answerNumber==id);
		}
		return false;
	}
	
	/**
	 * Matches on object id only, returns the first match or null, and casts every entry to
	 * AnswerPacket.
	 */
	public AnswerPacket getAnswerPacketWithObjectId(String objectId) {
		if(ansPackets == null) {
			return null;
		}
		for(int i=0; i<ansPackets.length; i++) {
			if(((AnswerPacket)ansPackets[i]).answerId.equals(objectId)) {
				return (AnswerPacket) ansPackets[i];
			}
		}
		return null;
	}
		
	public AnswerPacket getLastAnswerPacket() {
        if (ansPackets != null) {
            return (AnswerPacket) ansPackets[ansPackets.length - 1];
        }
		return null;
	}
	
	/**
	 * Replaces the form answer with the same section and object id, or adds it
	 */
	public void setFormAnswer(AnswerPacket partAnsPacket) {
		// Requires ansPackets to be non-null; the first entry with the same section and object id
		// is replaced in place, otherwise the answer is appended.
		for(int i=0; i<ansPackets.length; i++) {
			AnswerPacket p = (AnswerPacket) ansPackets[i];
			if(p.answerSection.equals(partAnsPacket.answerSection) && p.answerId.equals(partAnsPacket.answerId)) {
				ansPackets[i] = partAnsPacket;
				return;
			}
		}
		addFormAnswer(partAnsPacket);
	}

	/**
	 * Appends an answer to the form answer
	 */
	public void addFormAnswer(AnswerPacket partAnsPacket) {
		// The array grows by exactly one element per call and copies all existing entries, so each
		// addition costs a full copy.
		ReactorPacket[] newAnsPackets = new AnswerPacket[ansPackets.length + 1];
		System.arraycopy(ansPackets, 0, newAnsPackets, 0, ansPackets.length);
		newAnsPackets[ansPackets.length] = partAnsPacket;
		ansPackets = newAnsPackets;
	}
	
	public void printRecursive() {
		Console.println(toString());
	}
	
	@Override
	public String toString() {
		StringBuffer ans = new StringBuffer();
		switch(getType()) {
		case 31:
		case 35:
		case 36:
			ans.append("MULTIMEDIAANSWER sec=").append(answerSection).append(", obj=").append(answerId)
			.append(", type=").append(getType()).append(", len=").append((answerBuffer == null? "-": String.valueOf(answerBuffer.length)))
			.append(", content_type=").append(contentType);
			break;
		case 45:
			ans.append("MULTICHOICEANSWER sec="+answerSection+", obj="+answerId+", len="+answerIds.length+" selected=");
			// start marks where the selected ids begin, so a comma goes only between ids and
			// "none" is appended when no flag is set.
			int start = ans.length();
			for (int j=0;j<answerIds.length;j++) {
				if (answerSelects[j]) {
					if (ans.length()>start) ans.append(',');
					ans.append(answerIds[j]);
				}
			}
			if (start==ans.length()) ans.append("none");
			break;
			
		case 9:
			ans.append("TEXTANSWER sec="+answerSection+", obj="+answerId+", ans="+inputAnswer);
			break;
			
		case 10:
			ans.append("CHOICEANSWER sec="+answerSection+", obj="+answerId+", num="+answerNumber);
			break;

		case 11:
			ans.append("NUMERICANSWER sec="+answerSection+", obj="+answerId+", num="+answerNumber);
			break;
		case 37:
			ans.append("FORMANSWER sec="+answerSection+", obj="+answerId+", len="+ansPackets.length+" {");
			ans.append('\n');
			for (int i=0;i<ansPackets.length;i++) {
				ans.append('\t');
				// Nested entries are printed through their own toString, one per tab-indented
				// line.
				ans.append(((AnswerPacket)ansPackets[i]).toString());
				ans.append('\n');
			}
			ans.append("} sec="+answerSection+", obj="+answerId);
			break;
		case 38:
			ans.append("DATEANSWER sec="+answerSection+", obj="+answerId+", date="+dateAnswer.getTime());
			break;
		default:
			ans.append("?");
		}
		return ans.toString();
	}
	
	/**
	 * textual answer as entered by the user
	 */
	public String asString() {
		// For type 45, ids {3,5,7} with flags {true,false,true} give "3,7"; types without a case
		// give "".
		switch(getType()) {
		case 9:
			return inputAnswer;
		case 10:
			return String.valueOf(answerNumber);
		case 11:
			return String.valueOf(answerNumber);
		case 45:
			StringBuffer r = new StringBuffer();
			for (int i=0;i<answerIds.length;i++) {
				if (!answerSelects[i]) continue;
				if (r.length()>0) r.append(",");
				r.append(answerIds[i]);
			}
			return r.toString();
		}
		return "";
	}
	
	public int[] getSelectedAnswers() {
		if (getType()==45) {
			// The array is sized by the count of set flags, so j ends exactly at its length; the
			// same example yields {3,7}.
			int[] selected = new int[getAmountOfAnsweredSelections()];
			for(int i = 0, j = 0; i < answerIds.length; i++) {
				if(answerSelects[i]) {
					selected[j] = answerIds[i];
					j++;
				}
			}
			return selected;
		} else if (getType()==10) {
			return new int[] { answerNumber };
		} else {
			Console.println("getSelectedAnswers() does not work on packet type: " + getType());
		}
		return new int[0];
	}

	public String[] getSelectedStringAnswerIds() {
		Console.println("getSelectedStringAnswerIds... is textanswer? " + String.valueOf(getType() == 9) + ", type is " + getType());
		// Text answers are treated as comma-separated ids, so "2,4" gives {"2","4"}; a null or
		// empty text gives the shared empty array.
		if (getType() == 9) {
			if (inputAnswer == null || inputAnswer.length() == 0) {
				return ReactorController.EMPTY_STRING_ARRAY;
			}
			Console.println("inputAnswer: " + inputAnswer);
			return inputAnswer.split(",");
		}

		int[] selectedAnswers = getSelectedAnswers();
		if (selectedAnswers.length > 0) {
			String[] ids = new String[selectedAnswers.length];
			for(int i = 0; i < ids.length; i++) {
				ids[i] = String.valueOf(selectedAnswers[i]);
			}
			return ids;
		} else {
			return ReactorController.EMPTY_STRING_ARRAY;
		}
	}

	public int getAmountOfAnsweredSelections() {
		if (getType()==45) {
			int count = 0;
			for (int i=0;i<answerSelects.length;i++) {
				if (answerSelects[i]) {
					count++;
				}
			}
			return count;
		} else {
			return 0;
		}
	}
	
	public void writeLocalFormat(DataOutputStream out) throws IOException {
		// The tag comes before the packet so readLocalFormat can tell it apart from the "map"
		// layout.
		out.writeUTF(LOCAL_FORMAT_TYPE_IDENTIFIER_REACTOR_PACKET);
		writePacket(out, true);
	}
	
	public static AnswerPacket readLocalFormat(DataInputStream dataIn) throws IOException {
		// An unknown tag returns null instead of throwing.
		String formatId = dataIn.readUTF();
		if(formatId.equals(LOCAL_FORMAT_TYPE_IDENTIFIER_REACTOR_PACKET)) {
			return (AnswerPacket) ReactorPacket.readParsePacket(dataIn, true);
		} else if(formatId.equals("map")) {
			return MediaAnswerPacket.parseLocalFormat(dataIn);
		}
		return null;
	}

	/**
	 * The same set of types that the serialization switches handle.
	 */
	public static boolean isAnswerPacketType(int type) {
		switch(type) {
		case 9:
		case 10:
		case 11:
		case 31:
		case 35:
		case 36:
		case 45:
		case 37:
		case 38:
			return true;
		}
		return false;
	}

	public byte[] getAnswerData() {
		return answerBuffer;
	}
	
	public int getChoiceAnswerId() {
		return answerNumber;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Depends only on whether a buffer is present, not on the packet type.
	 */
	public boolean isMultimedia() {
		return answerBuffer != null;
	}
	
}
