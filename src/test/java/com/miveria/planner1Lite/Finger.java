/*
 * Turns an image file, a seeded drawing or "none" into a greyscale byte frame for the Fingerprint
 * module, and can empty one of its pages. Every image goes through the private
 * place(BufferedImage), which flattens each pixel to one byte.
 */
package com.miveria.planner1Lite;

import com.rscja.deviceapi.Fingerprint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** Puts fingers on the sensor of the fingerprint module stand-in. */
public class Finger {

    /** Places the image in this file, read as grey, on the sensor; "none" lifts the finger. */
    public static void place(String file) {
        if (file.equals("none")) {
            Fingerprint.liftFinger();
            return;
        }
        try {
            BufferedImage image = ImageIO.read(new File(file));
            // ImageIO.read gives null when no reader knows the format, so raising here makes a bad
            // file fail the same way a missing one does.
            if (image == null) {
                throw new IOException("not an image: " + file);
            }
            place(image);
        } catch (IOException e) {
            // Wrapped as unchecked so that calling tests need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** Empties page n of the module, as on a handheld where that template was never stored. */
    public static void erase(int page) {
        Fingerprint module = Fingerprint.getInstance();
        module.init();
        module.deletChar(page, 1);
    }

    /** Places made-up finger number n: ridges whose core, spacing and twist follow from n. */
    public static void place(int n) {
        place(draw(n));
    }

    public static BufferedImage draw(int n) {
        // Seeding with n makes the same number draw the same finger on every run, so a test can
        // enrol with it and later match it.
        Random random = new Random(n);
        int w = 256, h = 288;
        // The core falls within x 80 to 175 and y 90 to 197. The period is 7 to just under 11
        // pixels, and the twist is an integer from -2 to 2.
        double cx = 80 + random.nextInt(96), cy = 90 + random.nextInt(108);
        double period = 7 + 4 * random.nextDouble(), twist = random.nextInt(5) - 2;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                // With twist 0 this gives rings around the core, and otherwise spirals. The phase
                // turns once for every period pixels outward, plus twist turns once around the
                // core.
                double ridge = Math.sin(2 * Math.PI * Math.hypot(dx, dy) / period + twist * Math.atan2(dy, dx));
                // An ellipse with semi-axes of 115.2 by about 135.4 pixels frames the print.
                // Inside it, ridge values from -1 to 1 give grey from 28 to 228; outside, the
                // pixel is white.
                boolean inside = Math.pow((x - w / 2.0) / (w * 0.45), 2) + Math.pow((y - h / 2.0) / (h * 0.47), 2) < 1;
                int grey = inside ? (int) (128 + 100 * ridge) : 255;
                image.getRaster().setSample(x, y, 0, grey);
            }
        }
        return image;
    }

    private static void place(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] grey = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                // Integer luma with weights 0.299, 0.587 and 0.114. White gives 255, stored as the
                // byte 0xFF, which Java reads as -1.
                grey[y * w + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
            }
        }
        Fingerprint.placeFinger(w, h, grey);
    }
}
