/*
 * Stand-in for zxing's Android CaptureActivity, which is not served. The camera scanner is a
 * device and is not rebuilt: this is a plain Activity that holds no camera. Whatever plays the
 * camera hands a decoded Result to handleDecode, which subclasses override.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.Result;

public class CaptureActivity extends Activity {

    /**
     * Empty here; zxing's version handles the result and shows it.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    }
}
