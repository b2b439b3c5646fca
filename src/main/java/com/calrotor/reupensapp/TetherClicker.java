/*
 * Finds one USB device by vendor and product id, gets permission, opens it and hands the
 * connection to OptoComms. It then uploads the device's barcodes into ClickerBarcode objects and
 * reports progress to a TetherClickerPlugin. initClicker starts the work; Android grants USB
 * permission asynchronously, so the broadcast receiver finishes opening the device and starts the
 * read once permission arrives or the device is attached. After a non-empty upload, the plugin
 * decides whether the device is cleared and its clock reset. Results reach the plugin as
 * setSuccessVariable codes, a serial number and a cleared time, and cleanupUsb drops all device
 * state on detach.
 */
package com.calrotor.reupensapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.survey.TetherClickerPlugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TetherClicker {

    private UsbManager mManager;
    private UsbDevice mDevice = null;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpoint;
    private BroadcastReceiver mUsbReceiver = null;
    private List<ClickerBarcode> storedBarcodes;

    private TetherClickerPlugin tetherClickerPlugin;
    private OptoComms mOptoComms;



    /**
     * Declared before mPermissionIntent because field initializers run in order and that intent
     * needs the activity; both run when a TetherClicker is constructed, so the root activity must
     * exist by then.
     */
    private Re4ctorActivity reactorActivity = ReactorController.reactorController.rootActivity;

    private static final String ACTION_USB_PERMISSION = "com.drabevan.lc.USB_PERMISSION";
    /**
     * FLAG_MUTABLE lets the system add the device and permission extras that the receiver reads,
     * and setPackage keeps the broadcast inside this app.
     */
    private PendingIntent mPermissionIntent = PendingIntent.getBroadcast(reactorActivity.getBaseContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(reactorActivity.getPackageName()), PendingIntent.FLAG_MUTABLE);



    /**
     * Stores the plugin first, since every later step reports to it. When OptoComms is already
     * open the read happens at once; otherwise the receiver is registered before the scan, so the
     * permission answer has a listener.
     */
    public void initClicker(TetherClickerPlugin tetherClickerPlugin) {
        this.tetherClickerPlugin = tetherClickerPlugin;
        if (tryReadingBarcodes())
            return;

        if (mManager == null)
            mManager = (UsbManager) reactorActivity.getSystemService(Context.USB_SERVICE);


        registerReceiver();
        if (mDevice == null) {
            // The permission answer opens the device, in mUsbReceiverFinal.
            refreshDevice();
        } else if (mManager.hasPermission(mDevice) && getClicker()) {
            tryReadingBarcodes();
        }
    }

    /**
     * The scan stops at the first matching device; true means a device is recorded, not that
     * permission was granted, since that request is answered later by broadcast.
     */
    private boolean refreshDevice() {
        if (this.mDevice == null) {
            HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (device.getVendorId() == 1626  && device.getProductId() == 9) {   //found device with TetherClicker parameters (vendor id 1626 product id 9)

                    mDevice = device;
                    //request permissions
                    mManager.requestPermission(device, mPermissionIntent);
                    break;

                }
            }
        }
        return (this.mDevice != null);
    }

    /**
     * Returns true at once if OptoComms already exists, so repeated broadcasts do not reopen the
     * device. Only interface 0 and its first endpoint are used, and a failed open reports success
     * code 4.
     */
    private boolean getClicker() {
        if (mDevice != null) {
            if (isOptoValid())
                return true;
            if (mDevice.getInterfaceCount() > 0) {
                mInterface = mDevice.getInterface(0);
                if (mDevice.getInterface(0).getEndpointCount() > 0) {
                    mEndpoint = mInterface.getEndpoint(0);
                    //device has interface and endpoint, so try to open it
                    this.mConnection = mManager.openDevice(mDevice);
                    if (this.mConnection == null) {
                        tetherClickerPlugin.setSuccessVariable(4);
                        return false;
                    }
                    // The true argument forces the claim, detaching any kernel driver bound to the
                    // interface.
                    this.mConnection.claimInterface(mInterface, true);
                    // The OptoComms constructor does a blocking read of up to two seconds on this
                    // thread.
                    mOptoComms = new OptoComms(mConnection, mEndpoint);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Registers at most once; mUsbReceiver doubles as the registered flag, which
     * unregisterReceiver resets.
     */
    private void registerReceiver() {
        if (mUsbReceiver == null) {
            mUsbReceiver = mUsbReceiverFinal;

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            reactorActivity.registerReceiver(mUsbReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (mUsbReceiver != null) {
            reactorActivity.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }



    /**
     * Each branch locks on the receiver object itself. A permission grant opens mDevice, not the
     * device in the intent, which only has to be non-null.
     */
    private final BroadcastReceiver mUsbReceiverFinal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null ){
                            //call method to set up device communication
                            if (getClicker()) {
                                tryReadingBarcodes();
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only a detach of the recorded device tears things down; cleanupUsb also
                    // unregisters this receiver, so later attach events go unheard until
                    // initClicker runs again.
                    if (device != null && device.equals(mDevice)) {
                        cleanupUsb();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    // An attach with no recorded device starts a new scan and permission request;
                    // with a known device that already has permission, it opens and reads straight
                    // away.
                    if (mDevice == null)
                        refreshDevice();
                    else if (mManager.hasPermission(mDevice) && getClicker()) {
                        tryReadingBarcodes();
                    }
                }
            }
        }
    };

    /**
     * Releases the interface before closing the connection. Clearing mOptoComms makes isOptoValid
     * false, so clearBarcodes, setTime, getTime and getSerialNo return false, 0 or "0" until the
     * device is opened again.
     */
    public void cleanupUsb() {
        unregisterReceiver();
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mInterface = null;
            mConnection.close();
            mConnection = null;
        }
        mDevice = null;
        mOptoComms = null;
    }

    /**
     * Returns true whenever OptoComms is open, whatever the read outcome; false tells initClicker
     * to go on and open the device. The serial number comes from a separate interrogate command
     * sent before the upload.
     */
    private boolean tryReadingBarcodes() {
        if (isOptoValid()) {
            tetherClickerPlugin.setSerialNo(getSerialNo());
            int result = readBarcodesFromClicker();
            if (this.storedBarcodes != null && this.storedBarcodes.size() > 0) {
                // Clear Clicker and set time only if the barcodes are stored successfully.
                if (tetherClickerPlugin.onClickerBarcodesOK(this)) {
                    if (!clearBarcodes())
                    {
                        tetherClickerPlugin.setSuccessVariable(2);
                        tetherClickerPlugin.setClearedTime(0);
                    }
                    else {
                        long now = setTime();
                        tetherClickerPlugin.setClearedTime(now);
                    }
                }
            }
            else {
                // With no stored barcodes, result 2, an empty upload, reports code 3; result 0, a
                // failed read, reports nothing here.
                if (result == 1)
                    tetherClickerPlugin.setSuccessVariable(1);
                if (result == 2)
                    tetherClickerPlugin.setSuccessVariable(3);
            }
            return true;
        }
        return false;
    }

    /**
     * Return codes are 0 for a failed upload, 2 for an upload with no barcodes and 1 otherwise.
     * storedBarcodes is always a fresh non-null list afterwards, emptied when an exception is
     * caught.
     */
    private int readBarcodesFromClicker() {
        this.storedBarcodes = null;
        this.storedBarcodes = new ArrayList<>();
        try {
            OptoComms.ReadBarcodesResult result = mOptoComms.readBarcodes();
            if (result == null)
                return 0;
            if (result.barcodes.size() == 0)
                return 2;
            for (OptoComms.Barcode b : result.barcodes) {
                String readBarcode = bytesToString(b.barcode);
                // Milliseconds since the epoch for the device's field values read in the default
                // time zone.
                long timestamp = b.timestampToCalendar().getTime().getTime();
                ClickerBarcode barcode = new ClickerBarcode(-1, readBarcode, timestamp);
                storedBarcodes.add(barcode);
            }
        }
        catch (Exception e) {
            storedBarcodes.clear();
            return 0;
        }
        return 1;
    }

    public boolean clearBarcodes() {
        if (isOptoValid()) {
            return mOptoComms.clearBarcodes();
        }
        return false;
    }

    /**
     * Writes the phone's current local time, then reads the clock back; the returned milliseconds
     * come from the device, not from cal, and 0 means some step failed.
     */
    public long setTime() {
        if (isOptoValid()) {
            Calendar cal = Calendar.getInstance();
            if (mOptoComms.setTime(cal)) {
                Calendar readTime = mOptoComms.getTime();
                if (readTime != null) {
                    return readTime.getTime().getTime();
                }
            }
        }
        return 0;
    }

    public long getTime() {
        if (isOptoValid()) {
            Calendar readTime = mOptoComms.getTime();
            if (readTime != null) {
                return readTime.getTime().getTime();
            }
        }
        return 0;
    }

    /**
     * Returns the eight serial bytes as sixteen uppercase hex characters, or "0" when the device
     * is not open or interrogate fails.
     */
    public String getSerialNo() {
        if (isOptoValid()) {
            OptoComms.InterrogateResult result = mOptoComms.interrogate();
            if (result != null) {
                String serialNo = bytesToHex(result.serialNumber);
                return serialNo;
            }
        }
        return "0";
    }

    /**
     * ISO-8859-1 maps each byte to the char with the same code, so byte 0xE9 becomes 'é' and the
     * string is as long as the array.
     */
    public static String bytesToString(byte[] bytes) {
        String s = new String("");
        try {
            s = new String(bytes,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Writes two uppercase digits per byte, high nibble first, so {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian: bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304. Masking each byte with 0xFF stops
     * sign extension, so 0xFF adds 255, not -1.
     */
    public static int bytesToInt(byte b1,byte b2,byte b3,byte b4) {
        return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
    }



    /**
     * Null until the first read attempt. Each later read assigns a new list, so lists handed out
     * earlier stay as they were.
     */
    public List<ClickerBarcode> getStoredBarcodes() {
        return this.storedBarcodes;
    }



    boolean isOptoValid() {
        return mOptoComms != null;
    }
}
