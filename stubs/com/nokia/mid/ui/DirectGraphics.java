/*
 * Stand-in for the phone's Nokia UI API: flipped images, ARGB4444 pixel blocks and polygons in
 * ARGB colours, drawn through the MIDP 2.0 Graphics it wraps. Fills honour the colour's alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * The alpha byte is dropped, so outlines drawn through drawPolygon come out opaque, whereas the
   * Nokia API keeps alpha in the colour.
   */
  public void setARGBColor(int argb) {
    g.setColor(argb & 0xffffff);
  }

  /** Draws the image with 8192 flipping it horizontally, 16384 vertically and 24576 both ways. */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform = Sprite.TRANS_NONE;
    // Only the two flip bits are read. Rotation values of the Nokia API, such as ROTATE_90, are
    // ignored here instead of rotating the image.
    switch(manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
      case FLIP_HORIZONTAL:
        transform = Sprite.TRANS_MIRROR;
        break;
      case FLIP_VERTICAL:
        transform = Sprite.TRANS_MIRROR_ROT180;
        break;
      case FLIP_HORIZONTAL | FLIP_VERTICAL:
        transform = Sprite.TRANS_ROT180;
        break;
      default:
        break;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /**
   * Draws 16-bit ARGB4444 pixels, mirrored when 8192 is set; with transparency, pixels whose
   * alpha is 0 are left out.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format) {
    if(width <= 0 || height <= 0) {
      return;
    }
    // Only the horizontal flip is applied, and format is never read, so every array is treated as
    // ARGB4444. The Nokia API also flips vertically, rotates, and accepts its other pixel formats.
    boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
    int[] rgb = new int[width * height];
    for(int row = 0; row < height; ++row) {
      for(int col = 0; col < width; ++col) {
        int p = pixels[offset + row * scanlength + col] & 0xffff;
        int argb = ((p >> 12) & 0xf) * 0x11000000 | ((p >> 8) & 0xf) * 0x110000
            | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
        if(!transparency) {
          argb |= 0xff000000;
        }
        rgb[row * width + (mirror ? width - 1 - col : col)] = argb;
      }
    }
    drawRGB(rgb, x, y, width, height, transparency);
  }

  public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argb) {
    setARGBColor(argb);
    for(int i = 0; i < nPoints; ++i) {
      int j = (i + 1) % nPoints;
      g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + j],
          yPoints[yOffset + j]);
    }
  }

  /** Fills by even-odd scanlines, blending the colour's alpha over what is already drawn. */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argb) {
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE,
        bottom = Integer.MIN_VALUE;
    for(int i = 0; i < nPoints; ++i) {
      left = Math.min(left, xPoints[xOffset + i]);
      right = Math.max(right, xPoints[xOffset + i]);
      top = Math.min(top, yPoints[yOffset + i]);
      bottom = Math.max(bottom, yPoints[yOffset + i]);
    }
    left = Math.max(left, g.getClipX());
    top = Math.max(top, g.getClipY());
    right = Math.min(right, g.getClipX() + g.getClipWidth());
    bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
    int w = right - left;
    int h = bottom - top;
    if(w <= 0 || h <= 0) {
      return;
    }
    int[] rgb = new int[w * h];
    double[] cross = new double[nPoints];
    for(int row = 0; row < h; ++row) {
      double sy = top + row + 0.5;
      int n = 0;
      for(int i = 0; i < nPoints; ++i) {
        int j = (i + 1) % nPoints;
        double y0 = yPoints[yOffset + i], y1 = yPoints[yOffset + j];
        if((y0 <= sy) != (y1 <= sy)) {
          double x0 = xPoints[xOffset + i], x1 = xPoints[xOffset + j];
          cross[n++] = x0 + (sy - y0) * (x1 - x0) / (y1 - y0);
        }
      }
      java.util.Arrays.sort(cross, 0, n);
      for(int k = 0; k + 1 < n; k += 2) {
        int from = Math.max(0, (int)Math.ceil(cross[k] - 0.5) - left);
        int to = Math.min(w, (int)Math.ceil(cross[k + 1] - 0.5) - left);
        for(int col = from; col < to; ++col) {
          rgb[row * w + col] = argb;
        }
      }
    }
    drawRGB(rgb, left, top, w, h, true);
  }

  /** Goes through an RGB image, so that clip, translation and alpha apply as for any image. */
  private void drawRGB(int[] rgb, int x, int y, int width, int height, boolean alpha) {
    g.drawImage(Image.createRGBImage(rgb, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
    drawPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argb);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
    fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argb);
  }
}
