/*
 * Routes host hook calls to one ZXingBarcodeScanner, using the passed map both for inputs and for
 * writing results back. initPlugin must run first, because initBarcode takes the stored
 * application's context to build the scanner. initBarcode creates the scanner, the start, pause
 * and stop hooks drive its camera, and getBarcode copies the last decoded text and format out.
 */
package com.privanix.zxingbarcodelib;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.Map;

public class AugaZXingBarcodeScannerPlugin extends Re4ctorPlugin {
    /**
     * Null before initBarcode and after barcodeScannerStop; in that state start and pause are
     * ignored and getBarcode reports null text and format.
     */
    ZXingBarcodeScanner barcodeScanner;
    Re4ctorApplication reactorApplication;
    ReactorController reactorController;

    @Override // com.dorvovik.plugin.Re4ctorPlugin
    public void initPlugin(Re4ctorApplication reactorApplication) {
        this.reactorApplication = reactorApplication;
        this.reactorController = reactorApplication.getController();
    }

    @Override // com.dorvovik.plugin.Re4ctorPlugin
    public void handleHook(String hookName, Map<String, Object> map) {
        // initBarcode stops any existing scanner before replacing it. The preview view
        // is returned in the map under barcode_view for the caller to display.
        if (hookName.equals("initBarcode")) {
            if (this.barcodeScanner != null) {
                this.barcodeScanner.stopBarcodeScanner();
            }
            this.barcodeScanner = new ZXingBarcodeScanner(this.reactorApplication.getApplicationContext());
            map.put("barcode_view", this.barcodeScanner.getZXingCamerPreview());
            return;
        }
        if (hookName.equals("barcodeScannerStart")) {
            if (this.barcodeScanner != null) {
                // Precondition: the map must hold a Boolean under scan_for_barcode; true asks the
                // scanner to decode frames, false only shows the preview.
                boolean booleanValue = ((Boolean) map.get("scan_for_barcode")).booleanValue();
                this.barcodeScanner.startBarcodeScanner(booleanValue);
                return;
            }
            return;
        }
        if (hookName.equals("barcodeScannerStop")) {
            if (this.barcodeScanner != null) {
                this.barcodeScanner.stopBarcodeScanner();
                // Dropping the reference means a later start is ignored until initBarcode builds a
                // new scanner.
                this.barcodeScanner = null;
                return;
            }
            return;
        }
        if (hookName.equals("barcodeScannerPause")) {
            if (this.barcodeScanner != null) {
                this.barcodeScanner.pauseBarcodeScanner();
                return;
            }
            return;
        }
        if (hookName.equals("getBarcode")) {
            String barcodeText = null;
            String barcodeFormat = null;
            if (this.barcodeScanner != null) {
                barcodeText = this.barcodeScanner.getScannedBarcodeText();
                barcodeFormat = this.barcodeScanner.getScannedBarcodeFormat();
            }
            map.put("scanned_barcode_text", barcodeText);
            map.put("scanned_barcode_format", barcodeFormat);
        }
    }
}
