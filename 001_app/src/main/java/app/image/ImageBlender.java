/*
 * Blends two images pixel by pixel and returns the result as a new image. Both images are read
 * into ARGB arrays sized from the first image, so the second must be at least that large. For each
 * pixel, the mode picks a per-channel rule that works on the second image's pixel (foreground)
 * against the first's (background). Most modes then lay the result over the background at about
 * half opacity, while a few write the pixel directly.
 */
package app.image;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class ImageBlender {
	/**
	 * Keeps a channel inside 0..255, so 300 becomes 255 and -20 becomes 0.
	 */
	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	public Image combineImages(Image img1, Image img2, int blendMode) {
		int w = img1.getWidth();
		int h = img1.getHeight();
		
		// Both arrays use scanlength w, so index i is pixel (i % w, i / w) in each image.
		int[] rgb1 = new int[w * h];
		img1.getRGB(rgb1, 0, w, 0, 0, w, h);
		
		int[] rgb2 = new int[w * h];
		img2.getRGB(rgb2, 0, w, 0, 0, w, h);
		
		int[] xyRGB = new int[rgb1.length];
		
		for(int i=0; i < xyRGB.length; i++) {
			// pixels of the second image are laid over those of the first
			int fg = rgb2[i];
			int bg = rgb1[i];
			
			// At 127 this is about half: a fully opaque foreground (fa 255) ends up with dA = 127
			// in the compositing step.
			int opacity = 127;
			
			// Mode 0 copies the foreground pixel unchanged, alpha included, and skips compositing.
			if(blendMode == 0) {
				xyRGB[i] = fg;
				continue;
			}
			
			// Using >>> keeps alpha in 0..255 instead of sign-extending a negative pixel.
			int fa = fg >>> 24,
				fr = (fg >> 16) & 0xff,
				fg_ = (fg >> 8) & 0xff,
				fb = fg & 0xff;
			
			int ba = bg >>> 24,
				br = (bg >> 16) & 0xff,
				bg_ = (bg >> 8) & 0xff,
				bb = bg & 0xff;
			
			switch(blendMode) {
			case 2:
				fr = Math.min(fr, br);
				fg_ = Math.min(fg_, bg_);
				fb = Math.min(fb, bb);
			break;
			case 3:
				fr = Math.max(fr, br);
				fg_ = Math.max(fg_, bg_);
				fb = Math.max(fb, bb);
			break;
			case 4:
				fr = clamp(fr + br);
				fg_ = clamp(fg_ + bg_);
				fb = clamp(fb + bb);
			break;
			case 5:
				// Subtracts the foreground from the background, and negative results clamp to 0.
				fr = clamp(br - fr);
				fg_ = clamp(bg_ - fg_);
				fb = clamp(bb - fb);
			break;
			case 6:
				fr = clamp(Math.abs(fr - br));
				fg_ = clamp(Math.abs(fg_ - bg_));
				fb = clamp(Math.abs(fb - bb));
			break;
			case 7:
				// Multiplies the channels, so 128 and 128 give 16384 / 255 = 64.
				fr = clamp((fr * br) / 0xff);
				fg_ = clamp((fg_ * bg_) / 0xff);
				fb = clamp((fb * bb) / 0xff);
			break;
			case 8:
			case 9:
			case 10:
			case 11:
				// Modes 8 to 11 copy component 0, 1, 2, or 0 and 1 of the foreground's HSV triple
				// into the background's, then convert back to RGB.
				float[] fHSV = new float[3],
						bHSV = new float[3];
				
				ImageUtils.RGBtoHSV(fr,fg_,fb,fHSV);
				ImageUtils.RGBtoHSV(br,bg_,bb,bHSV);
				
				switch(blendMode) {
				case 8:
					bHSV[0] = fHSV[0];
				break;
				case 9:
					bHSV[1] = fHSV[1];
				break;
				case 10:
					bHSV[2] = fHSV[2];
				break;
				case 11:
					bHSV[0] = fHSV[0];
					bHSV[1] = fHSV[1];
				break;
				default:
				break;
				}
				
				int rgb = ImageUtils.HSVtoRGB(bHSV[0],bHSV[1],bHSV[2]);
				fr = (rgb >> 16) & 0xff;
				fg_ = (rgb >> 8) & 0xff;
				fb = rgb & 0xff;
			break;
			case 12:
				// Inverse multiply: 128 and 128 give 255 - 127*127/255 = 255 - 63 = 192.
				fr = (255 - (255 - fr) * (255 - br) / 0xff);
				fg_ = (255 - (255 - fg_) * (255 - bg_) / 0xff);
				fb = (255 - (255 - fb) * (255 - bb) / 0xff);
			break;
			case 13:
				fr = (fr + br) / 2;
				fg_ = (fg_ + bg_) / 2;
				fb = (fb + bb) / 2;
			break;
			case 14:
				// Weights the screen result by fr/255 and the multiply result by (255 - fr)/255.
				fr = (((255 - (255 - fr) * (255 - br) / 0xff) * fr) + ((fr * br / 0xff) * (0xff - fr))) / 0xff;
				fg_ = (((255 - (255 - fg_) * (255 - bg_) / 0xff) * fg_) + ((fg_ * bg_ / 0xff) * (0xff - fg_))) / 0xff;
				fb = (((255 - (255 - fb) * (255 - bb) / 0xff) * fb) + ((fb * bb / 0xff) * (0xff - fb))) / 0xff;
			break;
			case 15:
				fr = fg_ = fb = 0xff;
			break;
			case 17:
				// A fresh Random is made per pixel; the background colour replaces the foreground
				// with a chance of about (fa + 1)/256.
				if((new Random().nextInt() & 0xff) <= fa) {
					fr = br;
					fg_ = bg_;
					fb = bb;
				}
			break;
			case 18: {
				// Scales the background colour and alpha by the foreground alpha, written without
				// compositing.
				int r = clamp(br * fa / 0xff);
				int g = clamp(bg_ * fa / 0xff);
				int b = clamp(bb * fa / 0xff);
				int aA = clamp(ba * fa / 0xff);
				xyRGB[i] = (aA << 24) |
						   (r << 16) |
						   (g << 8) |
						   b;
				continue;
			}
			case 19: {
				// Keeps the background colour and multiplies the two alphas.
				int aA = fa * ba / 0xff;
				xyRGB[i] = (aA << 24) |
						   (br << 16) |
						   (bg_ << 8) |
						   bb;
				continue;
			}
			case 20: {
				// Writes a grey mask whose alpha is fa and whose grey level is 255 - fa.
				int irA = 0xff - fa;
				xyRGB[i] = (fa << 24) |
						   (irA << 16) |
						   (irA << 8) |
							irA;
				continue;
			}
			// Any other mode leaves the foreground channels as they are, so they are only
			// composited.
			default:
			break;
			}
			
			// Uses source-over. With fa = ba = 255, dA = 127 and nA = 128, so alpha is 255 and r =
			// (fr*127 + br*128)/255.
			int dA = fa * opacity / 0xff;
			int nA = (0xff - dA) * ba / 0xff;
			int r = clamp((fr * dA + br * nA) / 0xff);
			int g = clamp((fg_ * dA + bg_ * nA) / 0xff);
			int b = clamp((fb * dA + bb * nA) / 0xff);
			int aA = clamp(dA + nA);
			xyRGB[i] = (aA << 24) |
					   (r << 16) |
					   (g << 8) |
					   b;
		}
		
		// With processAlpha false, the alpha bytes computed above are ignored and every pixel is
		// treated as opaque.
		return Image.createRGBImage(xyRGB, w, h, false);
	}
}
