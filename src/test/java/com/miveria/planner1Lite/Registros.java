/*
 * Helpers shared by the tests. jpeg builds camera input in memory with ImageIO, and filas, fila,
 * ultima and tamano read what the server behind User.server() recorded. filas does all the
 * matching; fila and ultima take its first or last result, and tamano measures a stored image.
 */
package com.miveria.planner1Lite;


import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The pictures a run hands the camera, and what the server stand-in kept of the uploads. */
final class Registros {

    private Registros() {
    }

    /** A JPEG of this size, for {@link Dispositivos#foto(byte[])}. */
    static byte[] jpeg(int ancho, int alto) throws IOException {
        // Red follows the column and green the row, with blue fixed at 90; for width 640 the last
        // column gets 639*255/640 = 254, so components stay in 0..254. Both sizes must be positive
        // for the BufferedImage.
        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < ancho; x++) {
            for (int y = 0; y < alto; y++) {
                imagen.setRGB(x, y, new Color(x * 255 / ancho, y * 255 / alto, 90).getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(imagen, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** The stand-in's rows of this table that hold all these key / value pairs. */
    static List<Map<String, String>> filas(String tabla, String... claveValor) {
        List<Map<String, String>> filas = new ArrayList<>();
        for (Map<String, String> fila : User.server().rows(tabla)) {
            boolean todas = true;
            // claveValor holds key, value pairs. An odd count runs past the end of the array and a
            // null value fails on equals, while a key the row lacks just doesn't match.
            for (int i = 0; i < claveValor.length; i += 2) {
                // With &= the result stays true only if every pair matched; with no pairs at all,
                // every row of the table is returned.
                todas &= claveValor[i + 1].equals(fila.get(claveValor[i]));
            }
            if (todas) {
                filas.add(fila);
            }
        }
        return filas;
    }

    /** The stand-in's first row of this table whose key has this value. */
    static Map<String, String> fila(String tabla, String clave, String valor) {
        List<Map<String, String>> filas = filas(tabla, clave, valor);
        if (filas.isEmpty()) {
            // The message includes the whole table, so a failure shows what was there.
            throw new AssertionError("no " + tabla + " with " + clave + "=" + valor + ": " + User.server().rows(tabla));
        }
        return filas.get(0);
    }

    /** The stand-in's last row of this table holding these key / value pairs, or null. */
    static Map<String, String> ultima(String tabla, String... claveValor) {
        List<Map<String, String>> filas = filas(tabla, claveValor);
        // Same matching as filas, taking the last match in the server's row order.
        return filas.isEmpty() ? null : filas.get(filas.size() - 1);
    }

    /** "WIDTHxHEIGHT" of the image the stand-in stored under this key, or "" when there is none. */
    static String tamano(String foto) throws IOException {
        // An empty key skips the server call; both that and an unknown key give "", while a stored
        // image gives its size, for example "400x300".
        byte[] bytes = foto.isEmpty() ? null : User.server().image(foto);
        if (bytes == null) {
            return "";
        }
        BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(bytes));
        return imagen.getWidth() + "x" + imagen.getHeight();
    }
}
