/*
 * Stand-in for the licensed document-scanner SDK (Genius Scan SDK), not the real library.
 * The real SDK is not available to this build; this file keeps only the members the app calls.
 */
package com.geniusscansdk.scanflow;

import java.util.EnumSet;

/** Options of one scan session, set through public fields. */
public class ScanConfiguration {

    public enum Source { CAMERA, IMAGE, LIBRARY }

    public enum PdfPageSize { FIT, A4, LETTER }

    public enum Action { ROTATE, EDIT_FILTER }

    public enum FlashMode { AUTO, ON, OFF }

    public enum Filter { NONE, BLACK_WHITE, MONOCHROME, COLOR, PHOTO }

    public Source source = Source.CAMERA;
    public boolean multiPage = true;
    public PdfPageSize pdfPageSize = PdfPageSize.FIT;
    public int pdfMaxScanDimension;
    public int jpegQuality = 60;
    public EnumSet<Action> postProcessingActions = EnumSet.allOf(Action.class);
    public boolean flashButtonHidden;
    public FlashMode defaultFlashMode = FlashMode.AUTO;
    public int backgroundColor;
    public int foregroundColor;
    public int highlightColor;
    public Filter defaultFilter;

    public ScanConfiguration() {
    }
}
