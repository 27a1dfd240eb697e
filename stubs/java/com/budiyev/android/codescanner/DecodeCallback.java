// Stand-in for code-scanner's DecodeCallback: told of each code the scanner reads.
package com.budiyev.android.codescanner;

import android.support.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
