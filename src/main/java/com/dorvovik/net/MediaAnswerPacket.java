/*
 * Sends an answer whose value is a media file. For types 31, 35 and 36, the file's size and bytes
 * are streamed after the section and answer ids, followed by the content type. For local storage,
 * only the ids, file path and content type are kept, framed by an identifier, the packet type and
 * a payload length, and parseLocalFormat rebuilds the packet from that record. The file is
 * therefore read only at send time and must still exist then; a missing or empty file is logged at
 * each step.
 */
package com.dorvovik.net;

import com.dorvovik.ClientLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaAnswerPacket extends AnswerPacket {
    private static final String TAG = "MediaAnswerPacket";

    /**
     * Local format type identifier
     */
    public static final String LOCAL_FORMAT_TYPE_IDENTIFIER = "map";
	
	private String filePath;
	
	/**
	 * contentType is a field inherited from AnswerPacket and is set here because the superclass
	 * constructor does not take it.
	 */
	public MediaAnswerPacket(int type, String answerSection, String answerId, String filePath, String contentType) {
		super(type, answerSection, answerId);
		this.filePath = filePath;
		this.contentType = contentType;
	}

	/**
	 * Writes the packet to the output stream
	 */
	public void writePacketData(DataOutputStream outputStream) throws IOException{
		writePacketData(outputStream, false);
	}
	
	public void writePacketData(DataOutputStream outputStream, boolean skipSessionId) throws IOException{
		outputStream.writeUTF(answerSection);
		outputStream.writeUTF(answerId);
		
		// Other types write only the two ids, with no length, data or content type.
		switch (super.getType()) {
		case 31:
		case 35:
		case 36:
			File file = new File(filePath);
			if (file.exists()) {
				// The length is cast to int, and the whole file follows in chunks of up to 50000
				// bytes; a 120000-byte file goes out as 50000, 50000 and 20000.
				outputStream.writeInt((int) file.length());	
				
				if (file.length() == 0) {
				    ClientLogHelper.warn(TAG, "writePacketData: section: " + answerSection + " id: " + answerId + " file: " + filePath + " is empty");
				}
			    
				FileInputStream fis = new FileInputStream(file);
				byte[] data = new byte[50000];
				int read;
				
				while ((read = fis.read(data)) > 0) {
					outputStream.write(data, 0, read);
				}
				
				fis.close();
			} else {
			    ClientLogHelper.warn(TAG, "writePacketData: section: " + answerSection + " id: " + answerId + " file: " + filePath + " does not exist");
			    // A missing file is sent as a zero length with no data, so on the wire it looks
			    // the same as an empty file.
			    outputStream.writeInt(0);
			}
			outputStream.writeUTF(contentType);
			break;
		default:
			// not a media type
		}
	}
	
	@Override
	public void writeLocalFormat(DataOutputStream output) throws IOException {
	    output.writeUTF(LOCAL_FORMAT_TYPE_IDENTIFIER);
	    // The fields are buffered first so their byte count can be written ahead of them.
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream dao = new DataOutputStream(bao);
    
        dao.writeUTF(answerSection);
        dao.writeUTF(answerId);
        dao.writeUTF(filePath);
        dao.writeUTF(contentType);
        
        byte[] data = bao.toByteArray();
        // write the packet type and data size
		output.writeShort(getType());
		output.writeInt(data.length);
		output.write(data);
		
		// only the file path is stored; warn if the file is missing or empty
		File file = new File(filePath);
		if (!file.exists()) {
		    ClientLogHelper.warn(TAG, "writeLocalFormat: section: " + answerSection + " id: " + answerId + " file: " + filePath + " does not exist");
        } else if (file.length() == 0) {
            ClientLogHelper.warn(TAG, "writeLocalFormat: section: " + answerSection + " id: " + answerId + " file: " + filePath + " is empty");
        }
	}
	
	/**
	 * Expects the stream to be positioned just after the identifier string that writeLocalFormat
	 * puts first, because reading starts at the packet type.
	 */
	public static MediaAnswerPacket parseLocalFormat(DataInputStream inputStream) throws IOException {
	    // first read the packet type and the encoded data
	    short type = inputStream.readShort();
	    int payloadSize = inputStream.readInt();
	    byte bytes[] = new byte[payloadSize];
	    inputStream.readFully(bytes);
	    
	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
	    String section = dis.readUTF();
	    String id = dis.readUTF();
	    String filePath = dis.readUTF();
	    String type2 = dis.readUTF();

	    File file = new File(filePath);
	    if (!file.exists()) {
	        ClientLogHelper.warn(TAG, "parseLocalFormat: section: " + section + " id: " + id + " file: " + filePath + " does not exist");
	    } else if (file.length() == 0) {
	        ClientLogHelper.warn(TAG, "parseLocalFormat: section: " + section + " id: " + id + " file: " + filePath + " is empty");        
	    }
	    return new MediaAnswerPacket(type, section, id, filePath, type2);
	}

	public String getFilePath() {
		return filePath;
	}
}
