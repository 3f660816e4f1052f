// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** Draws the PNG images the stand-in server hands out, with no fonts: digits come from a 3x5 grid. */
public class Images {
    // each digit is five rows of three bits, top row first
    private static final int[][] DIGITS = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}
    };

    public static byte[] plain(Store.Image image) throws IOException {
        BufferedImage picture = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(image.color.substring(1), 16);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) picture.setRGB(x, y, rgb);
        }
        return png(picture);
    }

    /** The code's digits, dark on light, 4 pixels to a grid cell, with a few noise dots. */
    public static byte[] code(String code) throws IOException {
        int cell = 4;
        BufferedImage picture = new BufferedImage(code.length() * 4 * cell + cell, 7 * cell, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) picture.setRGB(x, y, 0xF0F0F0);
        }
        for (int i = 0; i < code.length(); i++) {
            int[] rows = DIGITS[code.charAt(i) - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((rows[row] & (4 >> col)) == 0) continue;
                    int left = cell + i * 4 * cell + col * cell;
                    int top = cell + row * cell;
                    for (int y = top; y < top + cell; y++) {
                        for (int x = left; x < left + cell; x++) picture.setRGB(x, y, 0x202060);
                    }
                }
            }
        }
        Random random = new Random();
        for (int i = 0; i < 30; i++) {
            picture.setRGB(random.nextInt(picture.getWidth()), random.nextInt(picture.getHeight()), 0x808080);
        }
        return png(picture);
    }

    private static byte[] png(BufferedImage picture) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
