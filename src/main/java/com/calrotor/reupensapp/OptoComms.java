/*
 * Drives a USB device, sending commands as control transfers and reading replies from a bulk
 * endpoint. Each public operation sends one framed command through sendCommand, then reads frames
 * through readDataUntilData. That method skips status frames, which only update mCts, and stops at
 * the first data frame, a timeout or a malformed frame. Replies come in two shapes: single
 * CRC-checked frames, read with the flag true, and the barcode upload. For the upload,
 * readBarcodeData joins raw chunks and readBarcodes checks one CRC over the whole stream. Every
 * call blocks, and each read waits up to two seconds.
 */
package com.calrotor.reupensapp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class OptoComms {
    /**
     * Each value is written as the first byte of a command frame, so changing a number changes
     * what the device receives.
     */
    enum CommandCode {
        INTERROGATE(1),
        CLEAR_BARCODES(2),
        DOWNLOAD_PARAMETERS(3),
        SPECIAL(4),
        POWER_DOWN(5),
        UPLOAD_BARCODES(7),
        UPLOAD_PARAMETERS(8),
        SET_TIME(9),
        GET_TIME(10);

        public final int value;
        CommandCode(int v){ value = v; }
    }

    /**
     * These values go out as the bRequest of a vendor control transfer.
     */
    enum RequestType {
        COMMAND(1),
        CONTROL_RTS(2),
        RESEND_CTS(3);

        public final int value;
        RequestType(int v){ value = v; }
    }

    /**
     * A data frame yields dataRead true with its payload; a status frame yields dataRead false and
     * null data.
     */
    private class ReadDataResult {
        public final byte[] data;
        public final boolean dataRead;

        public ReadDataResult(byte[] data, boolean dataRead) {
            this.data = data;
            this.dataRead = dataRead;
        }
    }

    private final UsbDeviceConnection mConnection;
    private final UsbEndpoint mEndpoint;
    /**
     * Holds the third byte of the last status frame, one starting 0,1; it stays -1 until such a
     * frame arrives.
     */
    private short mCts = -1;

    public OptoComms(UsbDeviceConnection mConnection, UsbEndpoint mEndpoint) {
        this.mConnection = mConnection;
        this.mEndpoint = mEndpoint;
        // Reads once at construction and discards the result, so a frame already waiting on the
        // endpoint is used up before the first command; this blocks up to two seconds when nothing
        // is pending.
        this.readData(false);
    }

    /**
     * A frame is the command code, the byte 0x02, the payload, then a CRC over all earlier bytes,
     * high byte first; a generic INTERROGATE becomes 1, 2, 0, crcHigh, crcLow.
     */
    private void sendCommand(CommandCode commandCode, byte[] comPacket) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write((byte)(commandCode.value & 0xff));
        baos.write((byte)(0x02));
        baos.write(comPacket, 0, comPacket.length);

        int crc = CRC16Opto.calcCRC16Opto(baos.toByteArray());

        baos.write((byte)(crc >>> 8));
        baos.write((byte)(crc & 0xff));

        // 0x41 marks a host-to-device vendor request addressed to an interface; the timeout is
        // 2000 ms.
        mConnection.controlTransfer(0x41, RequestType.COMMAND.value, 0x00, 0 , baos.toByteArray(), baos.size(), 2000);
    }

    private void sendGenericCommand(CommandCode commandCode) {
        sendCommand(commandCode, new byte[] {0});
    }

    /**
     * Sends a single byte, the low eight bits of value, so 0x101 goes out as 1.
     */
    private void sendGenericRequest(RequestType requestType, int value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write((byte)(value & 0xff));
        mConnection.controlTransfer(0x41, requestType.value, 0x00, 0 , baos.toByteArray(), baos.size(), 2000);
    }

    private void clearRts() {
        sendGenericRequest(RequestType.CONTROL_RTS, 0);
    }

    private void resendCts() {
        sendGenericRequest(RequestType.RESEND_CTS, 1);
    }


    /**
     * Two header bytes open each frame: 0,0 marks data and 0,1 marks a status frame. A frame with
     * any other header, a read of two bytes or fewer, or a negative bulkTransfer result gives
     * null.
     */
    private ReadDataResult readData(boolean sendCts) {
        byte buffer[] = new byte[100];
        ReadDataResult result = null;
        short cts = -1;
        int length = mConnection.bulkTransfer(mEndpoint, buffer, buffer.length, 2000);
        if (length > 2 && buffer[0] == 0 && buffer[1] == 0) {
            if (sendCts) {
                // In checked mode the frame needs more than six bytes and 0x06 at offset 2. The
                // CRC covers offset 2 up to the last two bytes, and the payload starts at offset
                // 4, so a 24-byte frame gives an 18-byte payload at offsets 4 to 21.
                if (length > 6 && buffer[2] == 0x06) {
                    int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(buffer, 2, length - 2));
                    // A CRC mismatch leaves result null, which ends the caller's read loop rather
                    // than retrying.
                    if (buffer[length - 2] == (byte) (crc >>> 8) && buffer[length - 1] == (byte) (crc & 0xff)) {
                        result = new ReadDataResult(Arrays.copyOfRange(buffer, 4, length - 2),true);
                    }
                }
            }
            else {
                // Unchecked mode keeps everything after the two header bytes, including any
                // trailing CRC bytes.
                result = new ReadDataResult(Arrays.copyOfRange(buffer, 2, length),true);
            }
        } else if (length > 2 && buffer[0] == 0 && buffer[1] == 1) {
            cts = buffer[2];
            this.mCts = cts;
            result = new ReadDataResult(null, false);
        }
        return result;
    }

    private ReadDataResult readDataUntilData() {
        return readDataUntilData(true);
    }

    /**
     * Loops only past status frames; a null read ends the loop at once, so callers get either a
     * data result or null.
     */
    private ReadDataResult readDataUntilData(boolean sendCts) {
        ReadDataResult result = readData(sendCts);
        while (result != null && result.dataRead == false) {
            result = readData(sendCts);
        }
        return result;
    }

    public class InterrogateResult {
        public final int protocolVersion;
        public final int systemStatus;
        public final byte[] serialNumber;
        public final byte[] swVersion;

        public InterrogateResult (int protocolVersion, int systemStatus, byte[] serialNumber, byte[] swVersion) {
            this.protocolVersion = protocolVersion;
            this.systemStatus = systemStatus;
            this.serialNumber = serialNumber;
            this.swVersion = swVersion;
        }
    }

    public InterrogateResult interrogate() {
        sendGenericCommand(CommandCode.INTERROGATE);
        ReadDataResult result = readDataUntilData();
        if (result == null || result.dataRead == false)
            return null;
        // The payload holds protocol version, system status, eight serial bytes and eight software
        // version bytes. Version and status are signed bytes widened to int, so 0xFF reads as -1.
        if (result.data.length < 18)
            return null;
        return new InterrogateResult(result.data[0],
                                     result.data[1],
                                     Arrays.copyOfRange(result.data, 2, 10),
                                     Arrays.copyOfRange(result.data, 10, 18));
    }

    public boolean clearBarcodes() {
        sendGenericCommand(CommandCode.CLEAR_BARCODES);
        ReadDataResult result = readDataUntilData();
        if (result == null || result.dataRead == false)
            return false;
        return true;
    }

    public boolean setTime(Calendar cal) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The payload is a leading byte 6, then seconds, minutes, hour, day, month and two-digit
        // year, then 0; Calendar months start at 0, hence the +1, so March is sent as 3.
        baos.write(6);
        baos.write(cal.get(Calendar.SECOND));
        baos.write(cal.get(Calendar.MINUTE));
        baos.write(cal.get(Calendar.HOUR_OF_DAY));
        baos.write(cal.get(Calendar.DAY_OF_MONTH));
        baos.write(cal.get(Calendar.MONTH) + 1);
        baos.write(cal.get(Calendar.YEAR) % 100);
        baos.write(0);

        sendCommand(CommandCode.SET_TIME, baos.toByteArray());
        ReadDataResult result = readDataUntilData();
        if (result == null || result.dataRead == false)
            return false;
        return true;
    }

    public Calendar getTime() {
        sendGenericCommand(CommandCode.GET_TIME);
        ReadDataResult result = readDataUntilData();
        if (result == null || result.dataRead == false)
            return null;
        if (result.data.length < 7)
            return null;
        // The reply repeats the setTime order at offsets 1 to 6 behind 0x06; a month byte of 3
        // becomes Calendar month 2, and the year byte is added to 2000.
        if (result.data[0] != 0x06)
            return null;
        Calendar ret = Calendar.getInstance();
        ret.set(result.data[6] + 2000,
                result.data[5] - 1,
                result.data[4],
                result.data[3],
                result.data[2],
                result.data[1]);
        return ret;
    }

    /**
     * Collects the upload chunk by chunk in unchecked mode. A chunk that is empty or begins with 0
     * is appended and then ends the loop; a null read also ends it, keeping whatever arrived so
     * far.
     */
    private byte[] readBarcodeData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ReadDataResult result;

        do {
            result = readDataUntilData(false);
            if (result != null && result.data != null)
                baos.write(result.data, 0, result.data.length);
        } while (result != null && (!result.dataRead || (result.data.length > 0 && result.data[0] != 0)));

        return baos.toByteArray();
    }

    class ReadBarcodesResult {
        final ArrayList<Barcode> barcodes;
        final byte[] serialNumber;

        public ReadBarcodesResult(ArrayList<Barcode> barcodes, byte[] serialNumber) {
            this.barcodes = barcodes;
            this.serialNumber = serialNumber;
        }
    }

    public class Barcode {
        final int symbology;
        final byte[] barcode;
        final int timestamp;

        /**
         * Unpacks a 32-bit field, low bits first: bits 0-5 hold years after 2000, 6-9 the month
         * counted from 1, 10-14 day, 15-19 hour, 20-25 minute and 26-31 second. Bits 6-9 holding 3
         * give Calendar month 2.
         */
        Calendar timestampToCalendar()
        {
            Calendar ret = Calendar.getInstance();
            int ts = this.timestamp;
            ret.set(
            /* year */    2000 + (ts & 0x3f),
                            ((ts & 0x3c0) >>> 6) - 1,
                            (ts & 0x7c00) >>> 10,
                            (ts & 0xf8000) >>> 15,
                            (ts & 0x3f00000) >>> 20,
                            (ts & 0xfc000000) >>> 26);
            return ret;
        }

        Barcode(int symbology, byte[] barcode, int timestamp) {
            this.symbology = symbology;
            this.barcode = barcode;
            this.timestamp = timestamp;
        }
    }

    /**
     * After the CRC check, the stream holds two skipped bytes and eight serial bytes, then
     * records. Each record starts with a length byte n covering one symbology byte, n-5 barcode
     * bytes and a four-byte big-endian timestamp, so n = 13 carries an 8-byte barcode.
     */
    ReadBarcodesResult readBarcodes() throws Exception {
        sendGenericCommand(CommandCode.UPLOAD_BARCODES);
        byte serialNumberAndBarcodeDataRead[] = readBarcodeData();
        ByteArrayInputStream bais = new ByteArrayInputStream(serialNumberAndBarcodeDataRead);

        if (serialNumberAndBarcodeDataRead == null)
            return null;

        // The last two bytes of the joined stream are a CRC over everything before them, high byte
        // first; a mismatch returns null.
        int crc = CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(serialNumberAndBarcodeDataRead, 0, serialNumberAndBarcodeDataRead.length - 2));

        if (serialNumberAndBarcodeDataRead[serialNumberAndBarcodeDataRead.length - 2] != (byte) (crc >>> 8) || serialNumberAndBarcodeDataRead[serialNumberAndBarcodeDataRead.length - 1] != (byte) (crc & 0xff))
            return null;

        byte serialNumberData[] = new byte[8];

        bais.skip(2);
        bais.read(serialNumberData);

        ArrayList<Barcode> barcodes = new ArrayList<Barcode>();

        int numBytes;
        do {
            numBytes = bais.read();
            // Length bytes 1 to 5 are skipped as records without a barcode; 0, or -1 at the end of
            // the stream, stops the loop.
            if (numBytes <= 5)
                continue;
            byte barcodeData[] = new byte[numBytes - 5];
            int symbologyType = bais.read();
            bais.read(barcodeData);
            byte timestamp[] = new byte[4];
            bais.read(timestamp);

            barcodes.add(new Barcode(symbologyType, barcodeData, TetherClicker.bytesToInt(timestamp[0], timestamp[1], timestamp[2], timestamp[3])));
        } while (numBytes > 0);

        return new ReadBarcodesResult(barcodes, serialNumberData);
    }
}
