// Stand-in for the handheld's fingerprint module (com.rscja.deviceapi.Fingerprint, a device): 1000
// template pages, two character buffers B1/B2 and an image buffer. The run places a finger image on
// the sensor (placeFinger / liftFinger); getImage captures it and genChar derives a template from it,
// so the same finger matches and another one does not. Templates travel as hex strings
// (upChar/downChar); upImage writes the captured image as an 8-bit grey BMP.
package com.rscja.deviceapi;

import java.io.FileOutputStream;
import java.io.IOException;

public class Fingerprint {

    public enum BufferEnum {
        B1(1), B2(2);

        private final int value;

        BufferEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Template pages 0..PAGES-1. */
    static final int PAGES = 1000;
    /** Sample points of a template: a COLS x ROWS lattice over the image, one signed byte each. */
    static final int COLS = 16, ROWS = 32, SIZE = COLS * ROWS;
    /** Lowest score (100 = same template) that counts as a match. */
    static final int MATCH = 40;
    /** Half side of the window whose mean is taken away from each sample (removes the silhouette). */
    static final int WINDOW = 4;
    /** Ridge contrast (grey levels, RMS) below which an image holds no finger detail. */
    static final double MIN_CONTRAST = 4;

    private static Fingerprint instance;
    // What lies on the sensor now (null: nothing).
    private static byte[] finger;
    private static int fingerWidth, fingerHeight;

    private final String chipSN = "FPM-3C7A1905";
    private final byte[][] pages = new byte[PAGES][];
    private final byte[][] buffers = new byte[2][];
    private byte[] image;
    private int imageWidth, imageHeight;
    private boolean open;

    private Fingerprint() {
    }

    public static synchronized Fingerprint getInstance() {
        if (instance == null) {
            instance = new Fingerprint();
        }
        return instance;
    }

    /** Puts a finger on the sensor: width x height grey levels (0 black .. 255 white), row by row. */
    public static synchronized void placeFinger(int width, int height, byte[] grey) {
        if (grey.length != width * height) {
            throw new IllegalArgumentException("grey must hold width*height values");
        }
        finger = grey.clone();
        fingerWidth = width;
        fingerHeight = height;
    }

    /** Takes the finger off the sensor. */
    public static synchronized void liftFinger() {
        finger = null;
    }

    public synchronized boolean init() {
        open = true;
        return true;
    }

    /** Closes the module; the buffers are lost, the pages are kept. */
    public synchronized boolean free() {
        open = false;
        buffers[0] = buffers[1] = null;
        image = null;
        return true;
    }

    public synchronized String readChipSN() {
        return open ? chipSN : null;
    }

    /** Captures what lies on the sensor into the image buffer; false when no finger is there. */
    public synchronized boolean getImage() {
        synchronized (Fingerprint.class) {
            if (!open || finger == null) {
                return false;
            }
            image = finger.clone();
            imageWidth = fingerWidth;
            imageHeight = fingerHeight;
        }
        return true;
    }

    /** Derives a template from the captured image into the buffer; false without finger detail. */
    public synchronized boolean genChar(BufferEnum buffer) {
        if (!open || image == null) {
            return false;
        }
        double[] samples = new double[SIZE];
        double sum = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = (2 * c + 1) * imageWidth / (2 * COLS);
                int y = (2 * r + 1) * imageHeight / (2 * ROWS);
                double s = grey(x, y) - windowMean(x, y);
                samples[r * COLS + c] = s;
                sum += s * s;
            }
        }
        double rms = Math.sqrt(sum / SIZE);
        if (rms < MIN_CONTRAST) {
            return false;
        }
        byte[] template = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            template[i] = (byte) Math.max(-127, Math.min(127, Math.round(samples[i] / rms * 40)));
        }
        buffers[buffer.ordinal()] = template;
        return true;
    }

    /** Merges B1 and B2 into one template (kept in both); false when they are not the same finger. */
    public synchronized boolean regModel() {
        byte[] a = buffers[0], b = buffers[1];
        if (!open || a == null || b == null || score(a, b) < MATCH) {
            return false;
        }
        byte[] merged = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            merged[i] = (byte) ((a[i] + b[i]) / 2);
        }
        buffers[0] = merged;
        buffers[1] = merged.clone();
        return true;
    }

    public synchronized boolean storChar(BufferEnum buffer, int pageId) {
        byte[] template = buffers[buffer.ordinal()];
        if (!open || template == null || pageId < 0 || pageId >= PAGES) {
            return false;
        }
        pages[pageId] = template.clone();
        return true;
    }

    /** Loads the template of a page into the buffer; false when the page is empty. */
    public synchronized boolean loadChar(BufferEnum buffer, int pageId) {
        if (!open || pageId < 0 || pageId >= PAGES || pages[pageId] == null) {
            return false;
        }
        buffers[buffer.ordinal()] = pages[pageId].clone();
        return true;
    }

    /** The template in the buffer as upper-case hex, or null when the buffer is empty. */
    public synchronized String upChar(BufferEnum buffer) {
        byte[] template = buffers[buffer.ordinal()];
        if (!open || template == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(SIZE * 2);
        for (byte b : template) {
            hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return hex.toString();
    }

    /** Puts a template given as hex (as upChar writes it) into the buffer; false when it is not one. */
    public synchronized boolean downChar(BufferEnum buffer, String hex) {
        if (!open || hex == null || hex.length() != SIZE * 2) {
            return false;
        }
        byte[] template = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return false;
            }
            template[i] = (byte) (hi << 4 | lo);
        }
        buffers[buffer.ordinal()] = template;
        return true;
    }

    /**
     * Compares the buffer with the pages startPage..startPage+pageNum-1 and returns {page, score} of
     * the best one that matches, or null when none does.
     */
    public synchronized int[] search(BufferEnum buffer, int startPage, int pageNum) {
        byte[] template = buffers[buffer.ordinal()];
        if (!open || template == null) {
            return null;
        }
        int best = -1, bestScore = MATCH - 1;
        for (int p = Math.max(0, startPage); p < Math.min(PAGES, startPage + pageNum); p++) {
            if (pages[p] != null) {
                int s = score(template, pages[p]);
                if (s > bestScore) {
                    best = p;
                    bestScore = s;
                }
            }
        }
        return best < 0 ? null : new int[]{best, bestScore};
    }

    /** Writes the captured image to the file as a BMP; returns its size in bytes, -1 on failure. */
    public synchronized int upImage(int mode, String fileName) {
        if (!open || image == null) {
            return -1;
        }
        int rowSize = (imageWidth + 3) & ~3;
        int offset = 14 + 40 + 256 * 4;
        int size = offset + rowSize * imageHeight;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        le(bmp, 2, size);
        le(bmp, 10, offset);
        le(bmp, 14, 40);
        le(bmp, 18, imageWidth);
        le(bmp, 22, imageHeight);
        bmp[26] = 1;
        bmp[28] = 8;
        le(bmp, 34, rowSize * imageHeight);
        le(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            bmp[54 + 4 * i] = bmp[55 + 4 * i] = bmp[56 + 4 * i] = (byte) i;
        }
        for (int y = 0; y < imageHeight; y++) {
            System.arraycopy(image, (imageHeight - 1 - y) * imageWidth, bmp, offset + y * rowSize, imageWidth);
        }
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(bmp);
        } catch (IOException e) {
            return -1;
        }
        return size;
    }

    /** Empties count pages from pageId on. */
    public synchronized boolean deletChar(int pageId, int count) {
        if (!open || pageId < 0 || count < 1 || pageId + count > PAGES) {
            return false;
        }
        for (int p = pageId; p < pageId + count; p++) {
            pages[p] = null;
        }
        return true;
    }

    private int grey(int x, int y) {
        return image[y * imageWidth + x] & 0xFF;
    }

    private double windowMean(int x, int y) {
        double sum = 0;
        int n = 0;
        for (int j = Math.max(0, y - WINDOW); j <= Math.min(imageHeight - 1, y + WINDOW); j++) {
            for (int i = Math.max(0, x - WINDOW); i <= Math.min(imageWidth - 1, x + WINDOW); i++) {
                sum += grey(i, j);
                n++;
            }
        }
        return sum / n;
    }

    /** Correlation of two templates as 0..100. */
    private static int score(byte[] a, byte[] b) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < SIZE; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return aa == 0 || bb == 0 ? 0 : (int) Math.max(0, Math.round(100 * ab / Math.sqrt(aa * bb)));
    }

    private static void le(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
