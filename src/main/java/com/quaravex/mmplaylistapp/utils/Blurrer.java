/*
 * Blurs a bitmap by first shrinking it with nearest-neighbour scaling and then averaging with
 * triangular weights in two passes, rows then columns. Each pass keeps running weighted sums per
 * colour channel and a circular stack of the div = 2*radius+1 samples in the window, so moving one
 * pixel costs the same work whatever the radius. The row pass stores its result in separate r, g
 * and b arrays; the column pass reads those and writes final colours back into the pixel array,
 * keeping each pixel's alpha.
 */
package com.quaravex.mmplaylistapp.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class Blurrer {

    public static Bitmap fastBlur(String aTag, Bitmap sentBitmap, float scale, int radius) {
        int width = Math.round(sentBitmap.getWidth() * scale);
        int height = Math.round(sentBitmap.getHeight() * scale);
        // With filter false the scaling is nearest-neighbour: scale 0.5 turns 400 by 300 into 200
        // by 150.
        sentBitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);

        // A mutable copy is required because setPixels is called on it at the end.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

        // A radius below 1 returns null instead of a bitmap, after the scaling and copy have
        // already run.
        if (radius < 1) {
            return (null);
        }

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        Log.d(aTag, "Blurrer -> fastBlur: copied bitmap is " + width + " " + height + " " + pixels.length);
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int widthMinusOne = width - 1;
        int heightMinusOne = height - 1;
        int pixelsCount = width * height;
        int div = radius + radius + 1;

        int[] r = new int[pixelsCount];
        int[] g = new int[pixelsCount];
        int[] b = new int[pixelsCount];

        int[] vMinRaw = new int[Math.max(width, height)];
        int[] vMinCol = new int[Math.max(width, height)];

        // divSum is the total of the triangular weights: for radius 2, div is 5, the weights are
        // 1,2,3,2,1, and ((5+1)>>1) squared is 9, their sum.
        int divSum = (div + 1) >> 1;
        divSum *= divSum;
        // Lookup table that turns a weighted channel sum into its average; the largest sum, 255 *
        // divSum, stays below the table size of 256 * divSum.
        int[] dv = new int[256 * divSum];
        for (int i = 0; i < 256 * divSum; i++) {
            dv[i] = (i / divSum);
        }

        int[][] stack = new int[div][3];

        int r1 = radius + 1;
        int rSum;
        int gSum;
        int bSum;
        int rInSum;
        int gInSum;
        int bInSum;
        int rOutSum;
        int gOutSum;
        int bOutSum;
        int p;
        int stackpointer;

        int yw = 0;
        int yi = 0;
        for (int y = 0; y < height; y++) {
            rSum = gSum = bSum = rInSum = gInSum = bInSum = rOutSum = gOutSum = bOutSum = 0;

            for (int i = -radius; i <= radius; i++) {
                // Samples past the row's left or right edge are clamped to the edge pixel, so the
                // window is full even at the borders.
                p = pixels[yi + Math.min(widthMinusOne, Math.max(i, 0))];
                int[] sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                int rbs = r1 - Math.abs(i);
                rSum += sir[0] * rbs;
                gSum += sir[1] * rbs;
                bSum += sir[2] * rbs;
                // Samples right of the centre go into the incoming sum, the centre and left ones
                // into the outgoing sum; these are what the weighted sum changes by when the
                // window moves.
                if (i > 0) {
                    rInSum += sir[0];
                    gInSum += sir[1];
                    bInSum += sir[2];
                } else {
                    rOutSum += sir[0];
                    gOutSum += sir[1];
                    bOutSum += sir[2];
                }
            }

            stackpointer = radius;

            for (int x = 0; x < width; x++) {
                r[yi] = dv[rSum];
                g[yi] = dv[gSum];
                b[yi] = dv[bSum];
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                // stackpointer - radius, modulo div, is the oldest slot: with radius 2 and
                // stackpointer 2, (2-2+5)%5 is 0, the leftmost sample, which leaves and is
                // refilled with the pixel entering on the right.
                int stackstar = stackpointer - radius + div;
                int[] sir = stack[stackstar % div];
                rOutSum -= sir[0];
                gOutSum -= sir[1];
                bOutSum -= sir[2];
                // The entering index depends only on x, so it is computed during the first row and
                // reused for all later rows.
                if (y == 0) {
                    vMinRaw[x] = Math.min(x + radius + 1, widthMinusOne);
                }
                p = pixels[yw + vMinRaw[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                rInSum += sir[0];
                gInSum += sir[1];
                bInSum += sir[2];
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                // Advancing the pointer makes the next slot the new centre, which moves from the
                // incoming half to the outgoing half.
                stackpointer = (stackpointer + 1) % div;
                sir = stack[(stackpointer) % div];
                rOutSum += sir[0];
                gOutSum += sir[1];
                bOutSum += sir[2];
                rInSum -= sir[0];
                gInSum -= sir[1];
                bInSum -= sir[2];
                yi++;
            }
            yw += width;
        }

        for (int x = 0; x < width; x++) {
            rInSum = gInSum = bInSum = rOutSum = gOutSum = bOutSum = rSum = gSum = bSum = 0;
            // Starts radius rows above the top; Math.max clamps those to row 0, and yp stops
            // advancing once i reaches heightMinusOne, clamping to the last row in images shorter
            // than the window.
            int yp = -radius * width;
            for (int i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                int[] sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                int rbs = r1 - Math.abs(i);
                rSum += r[yi] * rbs;
                gSum += g[yi] * rbs;
                bSum += b[yi] * rbs;
                if (i > 0) {
                    rInSum += sir[0];
                    gInSum += sir[1];
                    bInSum += sir[2];
                } else {
                    rOutSum += sir[0];
                    gOutSum += sir[1];
                    bOutSum += sir[2];
                }
                if (i < heightMinusOne) {
                    yp += width;
                }
            }
            yi = x;
            stackpointer = radius;
            for (int y = 0; y < height; y++) {
                // Keeps the pixel's alpha byte and replaces only the colour channels with the
                // column averages.
                pixels[yi] = (0xff000000 & pixels[yi]) | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                int stackstar = stackpointer - radius + div;
                int[] sir = stack[stackstar % div];

                rOutSum -= sir[0];
                gOutSum -= sir[1];
                bOutSum -= sir[2];

                if (x == 0) {
                    // Caches the offset of the row entering below, clamped to the last row, while
                    // the first column is processed.
                    vMinCol[y] = Math.min(y + r1, heightMinusOne) * width;
                }
                p = x + vMinCol[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rInSum += sir[0];
                gInSum += sir[1];
                bInSum += sir[2];
                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                rOutSum += sir[0];
                gOutSum += sir[1];
                bOutSum += sir[2];
                rInSum -= sir[0];
                gInSum -= sir[1];
                bInSum -= sir[2];

                yi += width;
            }
        }
        Log.d(aTag, "Blurrer -> fastBlur: blurred bitmap is " + width + " " + height + " " + pixels.length);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return (bitmap);
    }
}
