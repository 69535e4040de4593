package app.image;

import java.util.Stack;

import javax.microedition.lcdui.Image;

/**
 * This is a class which represents the flood filling routines.
 *
 * The class operates on a set of integer image data.
 */
public class FloodFiller
{
	private int minX, minY, maxX, maxY;

	private int imageWidth;

	/**
	 * The boundary colour when useTarget is set. The filled colour itself is found at the seed in
	 * fillFrom.
	 */
	private int targetColour;

	private boolean useTarget;

	private Stack spanStack;

	private int[] pixels;

	/**
	 * Flood-fills a region of the image. The node of the routine is specified
	 * by coordinates within the image.
	 *
	 * @param src The source image where the fill will take place
	 * @param x The x-coord to start the fill from
	 * @param y The y-coord to start the fill from
	 * @param fillColour The colour to fill the region
	 * @return A new image which has been filled with the fillColour colour at
	 *  the specified position
	 */
	public Image FloodFill (Image src, int x, int y, int fillColour) {
		loadPixels(src);

		useTarget = false;

		fillFrom(x, y, fillColour);

		// Alpha is processed, so transparent pixels keep their transparency.
		return Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
	}

	/**
	 * Flood-fills a region of the image. The node of the routine is specified
	 * by coordinates within the image. The fill stops at pixels of the
	 * specified target colour.
	 *
	 * @param src The source image where the fill will take place
	 * @param x The x-coord to start the fill from
	 * @param y The y-coord to start the fill from
	 * @param fillColour The colour to fill the region
	 * @param target The colour of the pixels bounding the fill
	 */
	public Image FloodFill (Image src, int x, int y, int fillColour, int target) {
		loadPixels(src);

		targetColour = target;

		useTarget = true;

		fillFrom(x, y, fillColour);

		return Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
	}

	private void loadPixels(Image src){
		imageWidth = src.getWidth();

		minX = 0;
		minY = 0;
		maxX = imageWidth - 1;
		maxY = src.getHeight() - 1;

		pixels = new int[imageWidth * (src.getHeight())];

		src.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, src.getHeight());
	}

	private void fillFrom (int x, int y, int useColour){
		spanStack = new Stack();
		// Read before the bounds check, so a seed outside the image throws rather than returning.
		int targetColour = pixelAt(x, y);
		if (useTarget) {
			if (targetColour == this.targetColour
					|| x < minX || x > maxX || y < minY || y > maxY)
				return;
		} else {
			// Nothing is done if the seed already has the fill colour; without this check the fill
			// would loop.
			if (targetColour == useColour || x < minX || x > maxX || y < minY || y > maxY)
				return;
		}

		// Spans are Rect(row, left, right, direction): x is the row, y and width are the column
		// range, and height is +1 or -1.
		pushSpan(y, x, x, 1);
		pushSpan(y + 1, x, x, -1);

		spanLoop:
		while (!spanStack.empty()) {
			Rect rect = (Rect) spanStack.pop();

			int direction = rect.height;
			// A popped span describes the row before newY; the scan runs on the next row in its
			// direction.
			int newY = rect.x + direction;

			int iLine, lineMinX;

			lineMinX = rect.y;

			if (useTarget) {
				// Walks left from the span start while the pixels belong to the region.
				for (iLine = lineMinX; iLine >= minX
						&& (targetColour = pixelAt(iLine, newY)) != this.targetColour
						&& targetColour != useColour; iLine--) {
					setPixel(iLine, newY, useColour);
				}
			} else {
				for (iLine = lineMinX; iLine >= minX
						&& pixelAt(iLine, newY) == targetColour; iLine--) {
					setPixel(iLine, newY, useColour);
				}
			}

			if (iLine >= lineMinX) {
				while (true) {
					if (useTarget) {
						for (iLine++; iLine <= rect.width
								&& ((targetColour = pixelAt(iLine, newY)) == this.targetColour
								|| targetColour == useColour); iLine++);
					} else {
						for (iLine++; iLine <= rect.width
								&& pixelAt(iLine, newY) != targetColour; iLine++);
					}

					lineMinX = iLine;

					if (iLine > rect.width) {
						continue spanLoop;
					} else if (useTarget) {
						for (; iLine <= maxX
								&& (targetColour = pixelAt(iLine, newY)) != this.targetColour
								&& targetColour != useColour; iLine++) {
							setPixel(iLine, newY, useColour);
						}
					} else {
						for (; iLine <= maxX
								&& pixelAt(iLine, newY) == targetColour; iLine++) {
							setPixel(iLine, newY, useColour);
						}
					}

					// The newly filled run is pushed to keep moving in the same direction.
					pushSpan(newY, lineMinX, iLine - 1, direction);

					if (iLine > rect.width + 1) {
						// A run that goes past the parent span's right end must also be checked
						// back toward the parent.
						pushSpan(newY, rect.width + 1, iLine - 1, -direction);
					}
				}
			}

			// A run that extends left of the parent must likewise be checked back toward the
			// parent.
			if (iLine < lineMinX - 1) {
				pushSpan(newY, iLine + 1, lineMinX - 1, -direction);
			}

			lineMinX = iLine + 1;
			iLine = rect.y + 1;

			do {
				if (useTarget) {
					for (; iLine <= maxX
							&& (targetColour = pixelAt(iLine, newY)) != this.targetColour
							&& targetColour != useColour; iLine++) {
						setPixel(iLine, newY, useColour);
					}
				} else {
					for (; iLine <= maxX
							&& pixelAt(iLine, newY) == targetColour; iLine++) {
						setPixel(iLine, newY, useColour);
					}
				}

				pushSpan(newY, lineMinX, iLine - 1, direction);

				if (iLine > rect.width + 1) {
					pushSpan(newY, rect.width + 1, iLine - 1, -direction);
				}

				if (useTarget) {
					for (iLine++; iLine <= rect.width
							&& ((targetColour = pixelAt(iLine, newY)) == this.targetColour
								|| targetColour == useColour); iLine++);
				} else {
					for (iLine++; iLine <= rect.width
							&& pixelAt(iLine, newY) != targetColour; iLine++);
				}

				lineMinX = iLine;

			} while (iLine <= rect.width);
		}
	}

	private void pushSpan(int row, int left, int right, int direction) {
		// Only spans whose next row is inside the image are kept.
		if (row + direction >= minY
				 && row + direction <= maxY) {
			spanStack.push(new Rect(row, left, right, direction));
		}
	}

	private int pixelAt(int x, int y){
		return pixels[y * imageWidth + x];
	}

	private void setPixel(int x, int y, int useColour){
		pixels[y * imageWidth + x] = useColour;
	}
}
