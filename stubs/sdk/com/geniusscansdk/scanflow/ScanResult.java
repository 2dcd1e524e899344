/*
 * Stand-in for the licensed document-scanner SDK (Genius Scan SDK), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.geniusscansdk.scanflow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The pages of one scan session. */
public class ScanResult {

    /** One scanned page. */
    public static class Scan {
        public File enhancedImageFile;

        public Scan(File enhancedImageFile) {
            this.enhancedImageFile = enhancedImageFile;
        }
    }

    public List<Scan> scans = new ArrayList<>();

    public ScanResult() {
    }
}
