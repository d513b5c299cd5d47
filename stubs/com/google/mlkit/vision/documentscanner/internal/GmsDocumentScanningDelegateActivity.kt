// Stand-in for ML Kit's document scanner delegate activity: keeps the result code it reports.
package com.google.mlkit.vision.documentscanner.internal

import android.app.Activity
import unnamed.ScanResultCode

class GmsDocumentScanningDelegateActivity : Activity() {
    @JvmField
    var reported: ScanResultCode? = null

    fun p(code: ScanResultCode, pageCount: Int) {
        reported = code
    }
}
