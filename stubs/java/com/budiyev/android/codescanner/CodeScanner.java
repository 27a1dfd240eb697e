// Stand-in for code-scanner's CodeScanner: the camera is the device's, which hands each picture to decode(Bitmap); zxing reads it.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {
    private static CodeScanner current;

    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    /** The scanner whose preview was started last and is not yet released, or null. */
    public static CodeScanner current() {
        return current;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
        current = this;
    }

    public void releaseResources() {
        previewActive = false;
        if (current == this)
            current = null;
    }

    /**
     * Called by the device with a camera picture. A code found while the preview runs stops the preview
     * (one scan at a time) and goes to the DecodeCallback; returns whether one was found.
     */
    public boolean decode(Bitmap picture) {
        if (!previewActive)
            return false;
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        previewActive = false;
        if (decodeCallback != null)
            decodeCallback.onDecoded(result);
        return true;
    }
}
