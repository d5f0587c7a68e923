/*
 * Callback that receives the previous and new scan status on each change.
 */
package com.dralezo.facerecog.client.scan;

public interface IScanStatusChangeListener {
    void onScanStatusChanged(FaceScanProgress.ScanStatus oldStatus, FaceScanProgress.ScanStatus newStatus);
}
