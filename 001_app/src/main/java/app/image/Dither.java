package app.image;

import javax.microedition.lcdui.Image;

public class Dither {

  /**
     * Adds a red, green or blue amount to the color component computed by the dither.
     * This Clamps the value so it does not fall off the color.
     */
    private static byte addClamped( byte a, int b )
    {
        // a is masked to read it as unsigned 0..255 before adding the error.
        if ( ( ( a & 0xff ) + b ) < 0 )
        {
            return 0;
        }
        else if ( ( ( a & 0xff ) + b ) > 255 )
        {
            return (byte)255;
        }
        else
        {
            return (byte)( a + b );
        }
    }

    /**
     * Floyd-Steinberg color dithering.  The weighting for dithered pixels
     * are as shown below.  X indicates the current pixel, the boxes have the
     * weights of any nearby pixels.
     * <pre>
     *                -  X  7/16
     *          3/16  5/16  1/16
     * </pre>
     *
     * @param pixels The source pixels as [row][column], starting at the top left;
     *               modified in place while the error is propagated.
     * @param palette The palette of the output image
     * @return A dithered byte[y][x] (row, col) array colour mapped using the palette.
     *         The byte values are indices into the palette array.
     */
	public static byte[][] floydSteinbergDither( Rgb[][] pixels, Rgb[] palette ) {
		byte result[][] = new byte[pixels.length][pixels[0].length];

		// Process each pixel left to right, top to bottom...
		// and put each pixel to the closest palette color, changing surrounding
		// pixels to be closer to this as we go...
		for ( int y = 0; y < pixels.length; y++ )
		{
			for ( int x = 0; x < pixels[y].length; x++ )
			{
				// Get the nearest color for this pixel...
				Rgb nearestColor = pixels[y][x];      // Nearest PC color...
				byte nearestColorIndex;
				// Get nearest color index and update the nearest color...
				{
					// 3*255^2 + 1 = 195076, so the first palette entry always wins.
					int d = 195076; // One more than the biggest distance possible...
					byte closest = 0; // first color is always fallback...

					// A byte index limits the palette to 127 entries.
					for ( byte i = 0; i < palette.length; i++ )
					{ // Iterate over all the colors...
						int ax = pixels[y][x].components[0] & 0xff;
						int bx = palette[i].components[0] & 0xff;
						int od = ( ax - bx ) * ( ax - bx );

						ax = pixels[y][x].components[1] & 0xff;
						bx = palette[i].components[1] & 0xff;
						od += ( ax - bx ) * ( ax - bx );

						ax = pixels[y][x].components[2] & 0xff;
						bx = palette[i].components[2] & 0xff;
						od += ( ax - bx ) * ( ax - bx );

						if ( od < d )
						{ // Better color fit found...
							closest = i;
							d = od;
							nearestColor = palette[i];
						}
					}

					nearestColorIndex = closest;
				}

				result[y][x] = nearestColorIndex;

				// Now we propograte the error to nearby pixels...
				// error = actual color - nearest color...
				int r = ( pixels[y][x].components[0] & 0xff ) - ( nearestColor.components[0] & 0xff );
				int g = ( pixels[y][x].components[1] & 0xff ) - ( nearestColor.components[1] & 0xff );
				int b = ( pixels[y][x].components[2] & 0xff ) - ( nearestColor.components[2] & 0xff );

				if ( ( x + 1 ) < pixels[0].length )
				{					pixels[y][x + 1].components[0] = addClamped( pixels[y][ x + 1].components[0], ( r * 7 ) >> 4 );
					pixels[y][x + 1].components[1] = addClamped( pixels[y][ x + 1].components[1], ( g * 7 ) >> 4 );
					pixels[y][x + 1].components[2] = addClamped( pixels[y][ x + 1].components[2], ( b * 7 ) >> 4 );
				}

				if ( ( y + 1 ) < pixels.length )
				{
					// The test is x-1 > 0, so column 0 never gets the 3/16 share.
					if ( ( x - 1 ) > 0 )
					{
						pixels[y + 1][x - 1].components[0] = addClamped( pixels[y + 1][x - 1].components[0], ( r * 3 ) >> 4 );
						pixels[y + 1][x - 1].components[1] = addClamped( pixels[y + 1][x - 1].components[1], ( g * 3 ) >> 4 );
						pixels[y + 1][x - 1].components[2] = addClamped( pixels[y + 1][x - 1].components[2], ( b * 3 ) >> 4 );
					}

					pixels[y + 1][x].components[0] = addClamped( pixels[y + 1][x].components[0], ( r * 5 ) >> 4 );
					pixels[y + 1][x].components[1] = addClamped( pixels[y + 1][x].components[1], ( g * 5 ) >> 4 );
					pixels[y + 1][x].components[2] = addClamped( pixels[y + 1][x].components[2], ( b * 5 ) >> 4 );

					if ( ( x + 1 ) < pixels[0].length )
					{
						pixels[y + 1][x + 1].components[0] = addClamped( pixels[y + 1][x + 1].components[0], r >> 4 );
						pixels[y + 1][x + 1].components[1] = addClamped( pixels[y + 1][x + 1].components[1], g >> 4 );
						pixels[y + 1][x + 1].components[2] = addClamped( pixels[y + 1][x + 1].components[2], b >> 4 );
					}
				}
			} // end for...
		} // end for...

		return result;
	}


    /**
     * Converts Image to black&white dithered Image
     *
     * @param src a source Image
     * @return black&white dithered Image
     */
    public static Image toDither(Image src){
    Image image = null;

    try
    {
      int width = src.getWidth();
      int height = src.getHeight();
      int pixels[] = new int[width * height];

      src.getRGB(pixels, 0, width, 0, 0, width, height);
      
      //split into r, g and b components per pixel
      //[height][width]
      System.gc();
      
			Rgb[][] rgbPixels = new Rgb[height][width];
			int index = 0;
		    for (int y=0;y< height; y++){
		    	for(int x=0; x< width; x++){
		    		rgbPixels[y][x] = new Rgb();
		    		// The alpha byte is dropped; only RGB is dithered.
		    		rgbPixels[y][x].components[0]=(byte)(pixels[index]>>16);
		    		rgbPixels[y][x].components[1]=(byte)(pixels[index]>>8);
		    		rgbPixels[y][x].components[2]=(byte)(pixels[index]);
		    		index++;
		    	}
		    }
		   
		    //PC-like black and white palette
		    System.gc();
		    Rgb[] quickPalette = new Rgb[] { new Rgb(0, 0, 0), new Rgb(255, 255, 255)};
		   
    		byte[][] bwPixels = floydSteinbergDither(rgbPixels,quickPalette);
    		pixels = new int[width*height];
    		index = 0;
    		for (int y=0;y< height; y++){
		    	for(int x=0; x< width; x++){
		    		// A palette component of 255 is stored as the signed byte -1. The shift
		    		// sign-extends it, so the result becomes 0xFFFFFFFF, and the OR merges the
		    		// components.
		    		pixels[index] = quickPalette[bwPixels[y][x]].components[0]<<16 |
	    			  					quickPalette[bwPixels[y][x]].components[1]<<8 |
	    								quickPalette[bwPixels[y][x]].components[2];
		    		index++;
    			}
    		}
      
      // Without alpha processing the high byte is ignored.
      image = Image.createRGBImage(pixels, width, height, false);

    }
    catch (Exception ex){return null;}
    // Catch it, don't crash...
    catch(OutOfMemoryError e){return null;}

    return image;
  }

}
