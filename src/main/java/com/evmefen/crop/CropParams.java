/*
 * Holds the settings and results of one image crop and resize job. Callers set the file type, the
 * tool path and its argument array, JPEG quality, upscaling, metadata and output-path options, and
 * a ResizeMode with its dimension. They then read back the result code, the processed flag and the
 * dimension that code in this package computes. The nested ResizeMode enum turns string spellings
 * into modes. All fields are plain mutable state with no validation.
 */
package com.evmefen.crop;

import java.awt.geom.Dimension2D;
import java.util.HashMap;
import java.util.Map;

public class CropParams {

    public enum ResizeMode {

        RM_PIXELS_WIDTH,
        RM_PIXELS_HEIGHT,
        RM_PIXELS_SQUARE_SIDE,
        RM_PERCENTAGE_OF_CROP,
        RM_PIXELS,
        RM_SOURCE_FRAME,
        RM_SOURCE_FRAME_CROPPED,
        RM_SIDE_ADAPTED,
        RM_SIDE_ADAPTED_CENTERED;
        /**
         * Lookup table from string spellings to constants; both "" and null map to
         * RM_SOURCE_FRAME_CROPPED, which works because HashMap accepts a null key.
         */
        private static final Map<String, ResizeMode> resizeModes = new HashMap<String, ResizeMode>();

        static {
            resizeModes.put("pixelsWidth", RM_PIXELS_WIDTH);
            resizeModes.put("pixelsHeight", RM_PIXELS_HEIGHT);
            resizeModes.put("pixelsSquareSide", RM_PIXELS_SQUARE_SIDE);
            resizeModes.put("percentageOfCrop", RM_PERCENTAGE_OF_CROP);
            resizeModes.put("pixels", RM_PIXELS);
            resizeModes.put("sourceFrame", RM_SOURCE_FRAME);
            resizeModes.put("sourceFrameCropped", RM_SOURCE_FRAME_CROPPED);
            resizeModes.put("sideAdapted", RM_SIDE_ADAPTED);
            resizeModes.put("sideAdaptedCentered", RM_SIDE_ADAPTED_CENTERED);
            resizeModes.put("", RM_SOURCE_FRAME_CROPPED);
            resizeModes.put(null, RM_SOURCE_FRAME_CROPPED);
        }

        /**
         * Returns null for any string not in the table, so only "" and null fall back to a default
         * mode.
         */
        public static ResizeMode getResizeMode(String value) {
            return resizeModes.get(value);
        }
    };
    // private variables
    private String fileType;
    /**
     * Executable name used as given unless setImgtoolPath replaces it.
     */
    private String imgtoolPath = "imgtool";
    private String[] imgtoolArray;
    private int jpegQuality = 75;
    private boolean upscale;
    private boolean keepImageMetadata;
    private String outputFilePath;
    private int resultCode;
    /**
     * getResizeMode(null) looks up the null key, so the default mode is RM_SOURCE_FRAME_CROPPED.
     */
    private ResizeMode resizeMode = ResizeMode.getResizeMode(null);
    /**
     * Holds either a single resize value in its width with height 0, or a width and height pair;
     * whichever setter was called last wins.
     */
    private Dimension2D resizeDimension;
    /**
     * Filled only through the package-private setter and kept apart from the requested
     * resizeDimension.
     */
    private Dimension2D computedResizeDimension;
    // Indicates if the outputFilePath extension should be overwritten with the new image type.
    private boolean replaceOutputExtension = true;
    // Whether the image has been processed
    private boolean processed;

    public String getFileType() {
        return fileType;
    }

    /**
     * Returns the path of the 'imgtool' executable.
     */
    public String getImgtoolPath() {
        return imgtoolPath;
    }

    /**
     * Returns the array of command line arguments.
     */
    public String[] getImgtoolArray() {
        return imgtoolArray;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Says if the image metadata has to be kept.
     */
    public boolean getKeepImageMetadata() {
        return keepImageMetadata;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public boolean getProcessed() {
        return processed;
    }

    public ResizeMode getResizeMode() {
        return resizeMode;
    }

    /**
     * Reads the width of resizeDimension, so after setResizeDimension(300, 200) it returns 300;
     * returns 0 when nothing was set.
     */
    public double getResizeValue() {
        if (resizeDimension != null) {
            return resizeDimension.getWidth();
        }
        return 0;
    }

    public void setResizeValue(double value) {
        // Height 0 marks a single-value setting; this replaces any width and height given earlier.
        resizeDimension = new CropInfo.Dimension2Dd(value, 0);
    }

    public void setResizeDimension(int width, int height) {
        resizeDimension = new CropInfo.Dimension2Dd(width, height);
    }

    public Dimension2D getResizeDimension() {
        return resizeDimension;
    }

    /*
     * The computed resize dimension
     */
    public Dimension2D getComputedResizeDimension() {
        return computedResizeDimension;
    }

    /**
     * Package-private, so only code in com.evmefen.crop can record the computed size.
     */
    void setComputedResizeDimension(Dimension2D newValue) {
        computedResizeDimension = newValue;
    }

    /**
     * Returns the result code of the image processing.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Says if the image may be enlarged.
     */
    public boolean getUpscale() {
        return upscale;
    }

    public void setFileType(String value) {
        fileType = value;
    }

    public void setImgtoolPath(String value) {
        imgtoolPath = value;
    }

    public void setImgtoolArray(String[] value) {
        imgtoolArray = value;
    }

    public void setJpegQuality(int value) {
        jpegQuality = value;
    }

    public void setKeepImageMetadata(boolean value) {
        keepImageMetadata = value;
    }

    public void setOutputFilePath(String value) {
        outputFilePath = value;
    }

    public void setProcessed(boolean value) {
        processed = value;
    }

    public void setResizeMode(ResizeMode value) {
        resizeMode = value;
    }

    public void setResultCode(int value) {
        resultCode = value;
    }

    public void setUpscale(boolean value) {
        upscale = value;
    }

    public boolean getReplaceOutputExtension() {
        return replaceOutputExtension;
    }

    public void setReplaceOutputExtension(boolean value) {
        replaceOutputExtension = value;
    }
}
