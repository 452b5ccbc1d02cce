// Stands in for the QR scanner activity (com.google.zxing.activity.CaptureActivity): no camera here, so it returns RESULT_CANCELED at once.
// Result contract the app reads: resultCode 161 (0xA1) with the scanned text in the String extra "qr_scan_result".
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "无法打开相机扫码", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
