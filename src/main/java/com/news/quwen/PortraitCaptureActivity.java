/*
 * Subclasses the barcode scanner's CaptureActivity and adds no behaviour of its own.
 */
package com.news.quwen;

import com.journeyapps.barcodescanner.CaptureActivity;

public class PortraitCaptureActivity extends CaptureActivity {

}
