/*
 * Opens the stock capture screen but has its barcode view build a CameraQrDecoder for each decoder
 * it needs, ignoring the supplied hints.
 */
package com.talnelor.remote;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class CameraQrScanActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DecoratedBarcodeView barcodeView = findViewById(
                com.google.zxing.client.android.R.id.zxing_barcode_scanner
        );
        barcodeView.getBarcodeView().setDecoderFactory(hints -> new CameraQrDecoder());
    }
}
