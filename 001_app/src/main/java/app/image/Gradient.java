package app.image;

/**
 * This is a class which represents the gradient tool. Up to 10 points can be plotted
 * on the creation of a gradient
 *
 */
public class Gradient
{
	/**
	 * The colours of the points on the gradient line
	 */
	private int[] points = new int[10];

	/**
	 * The computed gradient colours
	 */
	private int[] colours;

	/**
	 * The number of points currently on the gradient line
	 */
	private int pointCount = 0;

	/**
	 * A simple constructor that simply resets the gradient tool
	 */
	public Gradient ()
	{
		reset();
	}

	/**
	 * Adds a point (colour) to the gradient
	 *
	 * @param point The point (colour) to add
	 */
	public void addPoint (int point)
	{
		if (pointCount >= 10)
		{
			throw new IllegalArgumentException ("Only 10 points allowed");
		}

		points[pointCount++] = point;
	}

	/**
	 * Resets the gradient tool
	 */
	public void reset ()
	{
		pointCount = 0;
	}

	/**
	 * Creates a gradient using the inbuilt 256 colours
	 */
	public void createGradient ()
	{
		createGradient(256);
	}

	/**
	 * Creates a gradient using the specified number of colours
	 *
	 * @param colourDepth The number of colours to use
	 */
	public void createGradient (int colourDepth)
	{
		// Needs at least two points; one point divides by zero. Segments share the depth evenly,
		// so 256 colours over 3 points gives 128 each.
		int colourFrequency = colourDepth / (pointCount-1);
		int i, j, k = 0;

		// c1 carries its value across segments; each segment's step is based on its own endpoints.
		double[] c1 = new double[4];
		c1[0] = ImageUtils.acolor(points[0],'r');
		c1[1] = ImageUtils.acolor(points[0],'g');
		c1[2] = ImageUtils.acolor(points[0],'b');
		c1[3] = ImageUtils.acolor(points[0],'a');

		// When the depth does not divide evenly, the trailing entries take the last point's colour;
		// for example, 256 over 4 points computes 255 and the last entry is points[3].
		this.colours = new int[colourDepth];

		for (i=0;i<pointCount-1;i++)
		{
			int startColour = points[i];
			int endColour = points[i+1];

			double[] cDiff = new double[4]
    			                        ;cDiff[0] = (double)(ImageUtils.acolor(endColour,'r') -
					ImageUtils.acolor(startColour,'r')) / colourFrequency;

			cDiff[1] = (double)(ImageUtils.acolor(endColour,'g') -
					ImageUtils.acolor(startColour,'g')) / colourFrequency;

			cDiff[2] = (double)(ImageUtils.acolor(endColour,'b') -
					ImageUtils.acolor(startColour,'b')) / colourFrequency;

			cDiff[3] = (double)(ImageUtils.acolor(endColour,'a') -
    					ImageUtils.acolor(startColour,'a')) / colourFrequency;

			// The first stored colour is already one step past points[0].
			for (j=0;j<colourFrequency;j++)
			{
				c1[0] = c1[0] + cDiff[0];
				c1[1] = c1[1] + cDiff[1];
				c1[2] = c1[2] + cDiff[2];
				c1[3] = c1[3] + cDiff[3];

				// Only the upper bound is clamped; the values cannot fall below 0 because they
				// move toward the next endpoint.
				if (c1[0] > 255)
				{
					c1[0] = 255;
				}

				if (c1[1] > 255)
				{
					c1[1] = 255;
				}

				if (c1[2] > 255)
				{
					c1[2] = 255;
				}

				if (c1[3] > 255)
				{
					c1[3] = 255;
				}

				colours[k++] = ImageUtils.color((int)ImageUtils.round(c1[3]),
						(int)ImageUtils.round(c1[0]),
						(int)ImageUtils.round(c1[1]),
						(int)ImageUtils.round(c1[2]));
			}
		}
		for (;k<colourDepth;k++)
		{
			colours[k] = points[pointCount-1];
		}
	}

	/**
	 * Returns a colour of this gradient given its index.
	 * If the colourIndex value is greater than the gradient
	 * buffer then the last index value is returned. With
	 * standard 256 point gradients, no problem will occur
	 *
	 * @param colourIndex The index of the colour to return
	 * @return The colour at the specified index
	 */
	public int getColour (int colourIndex)
	{
		// Negative indexes are not clamped.
		if (colourIndex >= colours.length)
		{
			colourIndex = colours.length - 1;
		}

		return colours[colourIndex];
	}

	/**
	 * Returns the gradient buffer
	 *
	 * @return The gradient buffer
	 */
	public int[] getGradient ()
	{
		return colours;
	}
}
