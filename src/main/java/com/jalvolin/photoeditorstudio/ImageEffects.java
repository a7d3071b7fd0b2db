package com.jalvolin.photoeditorstudio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.Random;

/**
 * Every effect reads the pixels of the source bitmap, leaves it untouched and returns a new one.
 */
public class ImageEffects {

	private static final Random random = new Random();

	// calcula cada pixel de una copia del bitmap a partir de los pixeles del original
	private static abstract class Filter {
		abstract int filter(int[] pixels, int width, int height, int x, int y);

		Bitmap apply(Bitmap src) {
			int width = src.getWidth();
			int height = src.getHeight();
			int[] pixels = getPixels(src);
			int[] result = new int[pixels.length];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					result[y * width + x] = filter(pixels, width, height, x, y);
				}
			}
			return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
		}
	}

	// calcula cada pixel solo de su propio color
	private static abstract class PixelFilter extends Filter {
		abstract int filter(int color);

		int filter(int[] pixels, int width, int height, int x, int y) {
			return filter(pixels[y * width + x]);
		}
	}

	// cambia el matiz, la saturacion y el valor de cada pixel
	private static abstract class HsvFilter extends PixelFilter {
		abstract void filter(float[] hsv);

		int filter(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			filter(hsv);
			return Color.HSVToColor(Color.alpha(color), hsv);
		}
	}

	private static int[] getPixels(Bitmap src) {
		int[] pixels = new int[src.getWidth() * src.getHeight()];
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return pixels;
	}

	// color con el alfa de color y los canales dados, limitados a 0..255
	private static int rgb(int color, double red, double green, double blue) {
		return Color.argb(Color.alpha(color), limit(red), limit(green), limit(blue));
	}

	private static int limit(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}

	private static int luminance(int color) {
		return limit(0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
	}

	public static Bitmap doColorFilter(Bitmap src, final double red, final double green, final double blue) {
		return new PixelFilter() {
			int filter(int c) {
				return rgb(c, Color.red(c) * red, Color.green(c) * green, Color.blue(c) * blue);
			}
		}.apply(src);
	}

	public static Bitmap doInvert(Bitmap src) {
		return new PixelFilter() {
			int filter(int c) {
				return rgb(c, 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
			}
		}.apply(src);
	}

	public static Bitmap doGreyScale(Bitmap src) {
		return new PixelFilter() {
			int filter(int c) {
				int grey = luminance(c);
				return rgb(c, grey, grey, grey);
			}
		}.apply(src);
	}

	public static Bitmap doBrightness(Bitmap src, final int value) {
		return new PixelFilter() {
			int filter(int c) {
				return rgb(c, Color.red(c) + value, Color.green(c) + value, Color.blue(c) + value);
			}
		}.apply(src);
	}

	public static Bitmap createSepiaToningEffect(Bitmap src, final int depth, final double red, final double green, final double blue) {
		return new PixelFilter() {
			int filter(int c) {
				int grey = luminance(c);
				return rgb(c, grey + depth * red, grey + depth * green, grey + depth * blue);
			}
		}.apply(src);
	}

	// value en porcentaje: 0 deja el contraste igual
	public static Bitmap createContrast(Bitmap src, double value) {
		return contrast(src, (float) Math.pow((100 + value) / 100, 2));
	}

	// factor 1 deja la imagen igual
	public static Bitmap contrast(Bitmap src, final float factor) {
		return new PixelFilter() {
			int filter(int c) {
				return rgb(c, (Color.red(c) - 128) * factor + 128, (Color.green(c) - 128) * factor + 128, (Color.blue(c) - 128) * factor + 128);
			}
		}.apply(src);
	}

	// factor 1 deja la imagen igual, 0 la deja en grises
	public static Bitmap saturation(Bitmap src, final float factor) {
		return new PixelFilter() {
			int filter(int c) {
				double grey = 0.213 * Color.red(c) + 0.715 * Color.green(c) + 0.072 * Color.blue(c);
				return rgb(c, grey + (Color.red(c) - grey) * factor, grey + (Color.green(c) - grey) * factor, grey + (Color.blue(c) - grey) * factor);
			}
		}.apply(src);
	}

	// pesos del tinte por canal: cada canal se acerca a 255 segun su peso, todos 0 dejan la imagen igual
	public static Bitmap color(Bitmap src, final double red, final double green, final double blue) {
		return new PixelFilter() {
			int filter(int c) {
				return rgb(c, Color.red(c) + (255 - Color.red(c)) * red / 2, Color.green(c) + (255 - Color.green(c)) * green / 2, Color.blue(c) + (255 - Color.blue(c)) * blue / 2);
			}
		}.apply(src);
	}

	public static Bitmap saturationFilter(Bitmap src, final int level) {
		return new HsvFilter() {
			void filter(float[] hsv) {
				hsv[1] = Math.min(1f, hsv[1] * level);
			}
		}.apply(src);
	}

	public static Bitmap hueFilter(Bitmap src, final int level) {
		return new HsvFilter() {
			void filter(float[] hsv) {
				hsv[0] = (hsv[0] + level) % 360;
			}
		}.apply(src);
	}

	// pixeles al azar de colores al azar
	public static Bitmap noise(Bitmap src) {
		return new PixelFilter() {
			int filter(int c) {
				if (random.nextInt(10) == 0) {
					return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
				}
				return c;
			}
		}.apply(src);
	}

	// los pixeles mas claros que un umbral al azar quedan blancos
	public static Bitmap snow(Bitmap src) {
		return new PixelFilter() {
			int filter(int c) {
				int threshold = random.nextInt(256);
				if (Color.red(c) > threshold && Color.green(c) > threshold && Color.blue(c) > threshold) {
					return Color.WHITE;
				}
				return c;
			}
		}.apply(src);
	}

	public static Bitmap engrave(Bitmap src) {
		return convolution(src, new int[] { -2, 0, 0, 0, 2, 0, 0, 0, 0 }, 95);
	}

	public static Bitmap emboss(Bitmap src) {
		return convolution(src, new int[] { -1, 0, -1, 0, 4, 0, -1, 0, -1 }, 127);
	}

	// convolucion 3x3 por canal mas offset; los bordes repiten el pixel mas cercano
	private static Bitmap convolution(Bitmap src, final int[] kernel, final int offset) {
		return new Filter() {
			int filter(int[] pixels, int width, int height, int x, int y) {
				double red = offset, green = offset, blue = offset;
				for (int k = 0; k < 9; k++) {
					int px = Math.max(0, Math.min(width - 1, x + k % 3 - 1));
					int py = Math.max(0, Math.min(height - 1, y + k / 3 - 1));
					int c = pixels[py * width + px];
					red += kernel[k] * Color.red(c);
					green += kernel[k] * Color.green(c);
					blue += kernel[k] * Color.blue(c);
				}
				return rgb(pixels[y * width + x], red, green, blue);
			}
		}.apply(src);
	}

	// type 1 voltea vertical, 2 horizontal
	public static Bitmap flip(Bitmap src, final int type) {
		return new Filter() {
			int filter(int[] pixels, int width, int height, int x, int y) {
				if (type == 1) {
					return pixels[(height - 1 - y) * width + x];
				}
				return pixels[y * width + width - 1 - x];
			}
		}.apply(src);
	}

	// la imagen con su reflejo debajo, que se desvanece
	public static Bitmap reflection(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int half = height / 2;
		int[] pixels = getPixels(src);
		int[] result = new int[width * (height + half)];
		System.arraycopy(pixels, 0, result, 0, pixels.length);
		for (int y = 0; y < half; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[(height - 1 - y) * width + x];
				int alpha = Color.alpha(c) * (half - y) / half;
				result[(height + y) * width + x] = (c & 0x00FFFFFF) | (alpha << 24);
			}
		}
		return Bitmap.createBitmap(result, width, height + half, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap rotate(Bitmap src, int grades) {
		Matrix matrix = new Matrix();
		matrix.postRotate(grades);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}
}
