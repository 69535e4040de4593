/*
 * Pixel-level image helpers built on MIDP Image and Graphics. Most image methods read every pixel
 * into a row-major ARGB int array with getRGB, change the packed values and build a new image with
 * Image.createRGBImage, leaving the source image as it was. The drawing methods paint gradients,
 * checkerboards, stroked lines and curves straight into a Graphics. The packing helpers color,
 * acolor and dcolor and the array helpers get, bgget, getPixels, Array1d and Array2d are shared by
 * the rest. The int[] overloads of changealphacolor, changecolor and colorreplace change the array
 * they are given, and only replacegradient reads the two static channel tables.
 */
package app.image;

import Main.P;

import app.cache.ColorQuantizer;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtils {

	/**
	 * Indexed 0 to 3 for alpha, red, green and blue: masking with channelMasks[k] and then
	 * shifting right unsigned by channelShifts[k] gives that channel as 0..255.
	 */
	private  static int channelShifts[] = { 24, 16, 8, 0 };
	  private  static int channelMasks[] = { 0xff000000, 0xff0000,
	      0xff00, 0xff };

	  /**
	   * Applies one of ten filters, chosen by value, to a copy of the pixels and returns a new
	   * image with alpha processing on. Value 5 is a 3x3 average with its own loop and an early
	   * return. Values 0-4 and 6-9 share the per-pixel loop, and any other value returns an
	   * unchanged copy.
	   */
	  public static Image effect(Image image,int value)
	  {
	   int w=image.getWidth();
	   int h=image.getHeight();
	   int[] color =new int[w*h];
	   int temp=-1;
	   byte[] nc=null;
	   // Value 9 first builds a 256-entry tone curve. Inputs below 192 map to themselves
	   // (i*192/192), while inputs from 192 up fall linearly: 192 gives 63*192/63 = 192, 220 gives
	   // 35*192/63 = 106 and 255 gives 0.
	   if(value==9){  
	     nc=new byte[256]; 
	    int max1=192,min1=192;
	    for(int i=0;i<min1;i++){
	     temp=(i*max1)/min1;
	     nc[i]=(byte)(temp>255?255:temp);
	    }
	    for(int i=min1;i<256;i++){
	     temp=((255-i)*max1)/(255-max1);
	     nc[i]=(byte)(temp>255?255:temp);
	    }
	   }
	   
	   Random rand = new Random();
	   image.getRGB(color,0,image.getWidth(),0,0,w,h);
	   if(value==5){
	    // Starting at w+1 and stopping before length-1-w keeps all eight neighbour indices, i-1-w
	    // through i+1+w, inside the array, so the first and last rows stay as read.
	    for(int i=w+1;i<color.length-1-w;i++){
	     int source=color[i];
	     int x0=0,x1=0,x2=0,x3=0,y0=0,y1=0,y2=0,y3=0,z0=0,z1=0,z2=0,z3=0;
	     x0=(color[i-1-w]>>16)&0xFF;
	     x1=(color[i-w]>>16)&0xFF;
	     x2=(color[i+1-w]>>16)&0xFF;
	     
	     x3=(color[i-1]>>16)&0xFF;
	     int x=(color[i]>>16)&0xFF;
	     int x4=(color[i+1]>>16)&0xFF;
	     
	     int x5=(color[i-1+w]>>16)&0xFF;
	     int x6=(color[i+w]>>16)&0xFF;
	     int x7=(color[i+1+w]>>16)&0xFF;
	     // Each channel is the truncated mean of the nine samples, e.g. a red sum of 1000 gives
	     // 111.
	     int r=(x0+x1+x2+x3+x+x4+x5+x6+x7)/9;
	     
	     
	     y0=(color[i-1-w]>>8)&0xFF;
	     y1=(color[i-w]>>8)&0xFF;
	     y2=(color[i+1-w]>>8)&0xFF;
	     
	     y3=(color[i-1]>>8)&0xFF;
	     int y=(color[i]>>8)&0xFF;
	     int y4=(color[i+1]>>8)&0xFF;
	     
	     int y5=(color[i-1+w]>>8)&0xFF;
	     int y6=(color[i+w]>>8)&0xFF;
	     int y7=(color[i+1+w]>>8)&0xFF;
	     int g=(y0+y1+y2+y3+y+y4+y5+y6+y7)/9;
	     
	     
	     z0=color[i-1-w]&0xFF;
	     z1=color[i-w]&0xFF;
	     z2=color[i+1-w]&0xFF;
	     
	     z3=color[i-1]&0xFF;
	     int z=color[i]&0xFF;
	     int z4=color[i+1]&0xFF;
	     
	     int z5=color[i-1+w]&0xFF;
	     int z6=color[i+w]&0xFF;
	     int z7=color[i+1+w]&0xFF;
	     int b=(z0+z1+z2+z3+z+z4+z5+z6+z7)/9;
	     // Alpha comes from the centre pixel alone, so transparency is not averaged.
	     int a=source>>>24;
	     color[i]=   (a<<24) |
	           (r<<16) |
	           (g<<8)  |
	           (b);
	    }
	    return Image.createRGBImage(color,image.getWidth(),image.getHeight(),true);
	   }
	   // Each branch tests a different value, so at most one changes the channels, and none of
	   // them touches alpha.
	   for(int i=0;i<color.length;i++){
	    int a=color[i]>>>24;
	    int r=(color[i]>>16)&0xff;
	    int g=(color[i]>>8)&0xff;
	    int b=color[i]&0xff;
	    // Grey by plain average, e.g. (200, 100, 30) becomes 110 in every channel.
	    if(value==0)
	     r=g=b=(r+g+b)/3;
	    if(value==1){
	     r=255-r; 
	     g=255-g;
	     b=255-b;
	    }
	    // Darken (2) and brighten (3) move every channel by 20 and clamp at 0 or 255, so 10
	    // darkens to 0 and 240 brightens to 255.
	    if(value==2){
	     r=(r-20)<0?0:(r-20);
	     g=(g-20)<0?0:(g-20);
	     b=(b-20)<0?0:(b-20);
	    }
	    if(value==3){
	     r=(r+20)>255?255:(r+20);
	     g=(g+20)>255?255:(g+20);
	     b=(b+20)>255?255:(b+20);
	    } 
	    if(value==4){
	     // Value 4 turns the pixel grey and then lifts red by 80 and green by 40. Only the top
	     // needs clamping because both only grow, so grey 200 becomes (255, 240, 200).
	     b=(r+g+b)/3;
	     r=b+80;
	     g=b+40;
	     if(r>255)r=255;
	     if(g>255)g=255;
	    } 
	    // rand.nextInt()>>>1 is non-negative, so the remainder is 0..9 and about 4 pixels in 10
	    // pass. The current colour is written over the previous slot and then read back unchanged,
	    // so both slots end with pixel i's colour; i>0 keeps i-1 inside the array.
	    if(value==6&&(rand.nextInt()>>>1)%10<4&&i>0){
	     color[i-1]=   (a<<24) |
	        (r<<16) |
	        (g<<8)  |
	        (b);
	     a=color[i-1]>>>24;
	     r=(color[i-1]>>16)&0xff;
	     g=(color[i-1]>>8)&0xff;
	     b=color[i-1]&0xff;
	    }
	    if(value==7){
	     // Value 7 thresholds the mean: above 128 is white, so a mean of exactly 128 goes black.
	     if(((r+g+b)/3)>128)
	      r=g=b=255;
	     else
	      r=g=b=0;
	    }
	    if(value==8){ 
	     // Value 8 drops each channel to a multiple of 32, e.g. 200 becomes 192, leaving 8 levels
	     // per channel.
	     r=r-(r%32);
	     g=g-(g%32);
	     b=b-(b%32);
	    } 
	    if(value==9){  
	     // nc holds bytes, so entries are masked back to 0..255 when read.
	     r=nc[r]&0xFF;
	     g=nc[g]&0xFF;
	     b=nc[b]&0xFF;
	    } 
	    color[i]=   
	      (a<<24) |
	      (r<<16) |
	      (g<<8 ) |
	      (b);
	   }
	   return Image.createRGBImage(color,image.getWidth(),image.getHeight(),true);
	  }
	  
	  
	   /**
	    * Rebuilds a row-major pixel array from the ColorQuantizer palette and creates the image
	    * with alpha processing off, so the result is drawn fully opaque.
	    */
	   public static Image Quantize(Image image,int maxColors){  
	    int sample[][] = getPixels(image);
	    // sample is turned into palette indices, the palette is returned
	    int palette[] = ColorQuantizer.quantizeImage(sample,maxColors);
	    // getPixels returns columns first, so the outer length is the width and each column's
	    // length is the height.
	    int  w = sample.length;
	    int  h = sample[0].length;
	    int pixels[] = new int[w * h];
	    for (int x = w; x-- > 0;)
	    {
	     for (int y = h; y-- > 0;)
	     {
	      // Converts the [x][y] sample back to row-major index y*w+x; the count-down loops still
	      // visit every cell.
	      pixels[y * w + x] = palette[sample[x][y]];
	     }
	    }
	    return Image.createRGBImage(pixels,image.getWidth(),image.getHeight(),false);
	   }

	   
	   /**
	    * Takes h in degrees and s, v as fractions 0..1 and returns 0xRRGGBB with a zero alpha
	    * byte. An s of 0 with an h of -1, the grey marker RGBtoHSV produces, gives a grey of 255*v
	    * truncated.
	    */
	   public static int HSVtoRGB(float h, float s, float v) {
	    int r = 0, g = 0, b = 0;
	    float f = 0.0F;
	    float p = 0.0F;
	    float q = 0.0F;
	    float t = 0.0F;

	    if (s == 0 && h == -1) {
	     r = (int) (255 * v);
	     g = (int) (255 * v);
	     b = (int) (255 * v);
	    } else {
	     // The sector 0..5 comes from h/60, with %6 sending 360 back to 0. f is the position
	     // inside the sector, p is the lowest level, q the falling one and t the rising one. For
	     // h=90, s=1, v=1 this gives i=1, f=0.5, p=0, q=0.5, so r=127, g=255, b=0.
	     int i = (int) ((h / 60) % 6);
	     f = (h / 60.0F) - (float) Math.floor(h / 60.0F);
	     p = v * (1 - s);
	     q = v * (1 - (f * s));
	     t = (float) (v * (1.0 - s * (1.0 - f)));
	     switch (i) {
	     case 0:
	      r = (int) (255 * v);
	      g = (int) (255 * t);
	      b = (int) (255 * p);
	      break;
	     case 1:
	      r = (int) (255 * q);
	      g = (int) (255 * v);
	      b = (int) (255 * p);
	      break;
	     case 2:
	      r = (int) (255 * p);
	      g = (int) (255 * v);
	      b = (int) (255 * t);
	      break;
	     case 3:
	      r = (int) (255 * p);
	      g = (int) (255 * q);
	      b = (int) (255 * v);
	      break;
	     case 4:
	      r = (int) (255 * t);
	      g = (int) (255 * p);
	      b = (int) (255 * v);
	      break;
	     case 5:
	      r = (int) (255 * v);
	      g = (int) (255 * p);
	      b = (int) (255 * q);
	      break;
	     }
	    }
	    return r << 16 | g << 8 | b;
	   }
	   /**
	    * Converts 0..255 channels to h in degrees and s, v in 0..1, writing into hsv when given or
	    * else into a new three-element array. For (255, 128, 0), red is the maximum and g >= b, so
	    * h = 60*0.502, about 30.1, with s = 1 and v = 1.
	    */
	   public static float[] RGBtoHSV(int r1, int g1, int b1, float hsv[]) {
	    if (hsv==null)hsv=new float[3];
	    float h = 0.0F;
	    float s = 0.0F;
	    float v = 0.0F;
	    float r = r1 / 255.0F;
	    float g = g1 / 255.0F;
	    float b = b1 / 255.0F;

	    float max = (r > g) ? r : g;
	    max = (b > max) ? b : max;
	    float min = (r < g) ? r : g;
	    min = (b < min) ? b : min;

	    if (max == min) {
	     h = 0;
	    }
	    // These tests are not chained with else, so when two channels tie for the maximum the
	    // later test wins; red equal to green uses the green formula. For greys max-min is 0 and
	    // the float division gives NaN rather than throwing, but s is then 0 and h is replaced by
	    // -1 below.
	    if (max == r && g >= b) {
	     h = 60 * ((g - b) / (max - min));
	    }
	    if (max == r && g < b) {
	     h = 60 * ((g - b) / (max - min)) + 360;
	    }
	    if (max == g) {
	     h = 60 * ((b - r) / (max - min)) + 120;
	    }
	    if (max == b) {
	     h = 60 * ((r - g) / (max - min)) + 240;
	    }

	    if (max == 0) {
	     s = 0;
	    } else {
	     s = (max - min) / max;
	    }
	    if (s == 0) {
	     h = -1;
	    }
	    v = max;
	    hsv[0] = h;
	    hsv[1] = s;
	    hsv[2] = v;
	    return hsv;
	   }
	   /**
	    * Takes red, green, blue and alpha as fractions in that order and reorders them for color.
	    * Each fraction is scaled by 255, truncated and clamped to 0..255, so 0.5 gives 127 and 1.2
	    * gives 255.
	    */
	   public static int dcolor(double r,double g,double b,double a){
	       return color(ImageUtils.clampChannel(0, 256, a * 255.0),
	              ImageUtils.clampChannel(0, 256, r * 255.0),
	              ImageUtils.clampChannel(0, 256, g * 255.0),
	              ImageUtils.clampChannel(0, 256, b * 255.0));

	     }
	   // clamps to 0..255; the bounds arguments are not used
	   private static int clampChannel(int low, int high, double value){
	    // The cast truncates toward zero, so -0.7 becomes 0 and 255.9 becomes 255.
	    int v=(int)value;
	    if(v<0)return 0;
	    if(v>=256)return 255;
	    return v;
	   }
	   /**
	    * 'a' uses an unsigned shift so alpha comes back as 0..255, not negative. Any other
	    * character returns rgb unchanged.
	    */
	   public static int acolor(int rgb,char channel){
	    if(channel=='a')return rgb>>>24;
	    else if (channel=='r')return (rgb>>16)&0xFF;
	    else if (channel=='g')return (rgb>>8)&0xFF;
	    else if (channel=='b')return rgb&0xFF;
	    else return rgb;
	   }
	   /**
	    * Channels are shifted without masking, so each must already be 0..255; an r of 256 would
	    * set the lowest alpha bit.
	    */
	   public static int color(int a,int r,int g,int b){
	    return   (a<<24) |
	      (r<<16) |
	      (g<<8) |
	      (b);
	   }
	   /**
	    * True when any pixel's alpha is below 0xFD, so nearly opaque pixels still count as opaque.
	    * An empty array gives false.
	    */
	   public static boolean checkAlpha(int arr[]){
	    for (int i=0;i<arr.length;i++){
	     if (acolor(arr[i],'a')<0xFD)return true;
	    }
	    return false;
	   }
	   /**
	    * Copies the whole image to set one pixel at row-major index y*width+x. x and y must lie
	    * inside the image, since an x past the width lands on the next row.
	    */
	   public static Image changePixel(Image image,int x,int y, int color){ 
	    int sample[] = new int[image.getWidth()*image.getHeight()];
	    image.getRGB(sample,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
	    sample[(y*image.getWidth())+x]=color;
	    return Image.createRGBImage(sample,image.getWidth(),image.getHeight(),true);
	   }
	   /**
	    * mode 0..3 picks alpha, red, green or blue, adds value and clamps to 0..255, so red 250
	    * plus 20 gives 255. Any other mode returns an unchanged copy.
	    */
	   public static Image change(Image image,int mode,int value){
	    int sample[] = new int[image.getWidth()*image.getHeight()];
	    image.getRGB(sample,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
	    for(int i=0;i<sample.length;i++){
	     int a=sample[i]>>>24;
	     int r=(sample[i]>>16)&0xff;
	     int g=(sample[i]>>8)&0xff;
	     int b=sample[i]&0xff; 
	     if(mode==0){ 
	      a+=value;
	      if(a>255)a=255;
	      if(a<0)a=0;
	     }
	     if(mode==1){ 
	      r+=value;
	      if(r>255)r=255;
	      if(r<0)r=0;
	     }
	     if(mode==2){ 
	      g+=value;
	      if(g>255)g=255;
	      if(g<0)g=0;
	     }
	     if(mode==3){ 
	      b+=value;
	      if(b>255)b=255;
	      if(b<0)b=0;
	     }
	     sample[i]=   
	        (a<<24) |
	        (r<<16) |
	        (g<<8 ) |
	        (b);
	    }
	    return Image.createRGBImage(sample,image.getWidth(),image.getHeight(),true);
	   } 
	   /**
	    * The result is indexed [x][y], column first, unlike Array2d, which builds [y][x].
	    */
	   public static int[][] getPixels ( Image image )
	    {
	     int w = image.getWidth();
	     int h = image.getHeight();
	     int pixels1D[] = new int[w * h];
	     image.getRGB(pixels1D, 0, w, 0, 0, w, h);
	     int pixels2D[][] = new int[w][h];
	     for (int x = w; x-- > 0;){
	      for (int y = h; y-- > 0;)
	      {
	       pixels2D[x][y] = pixels1D[y * w + x];
	      }
	     }
	     return pixels2D;
	    }  
	   
	   /**
	    * Reads a single pixel through a 1x1 getRGB region into a one-element array.
	    */
	   public static int get(Image img, int x, int y){
	    int arr[] = new int[1];
	    img.getRGB(arr,0,img.getWidth(),x,y,1,1);
	    return arr[0];
	   }
	   /**
	    * Row-major lookup with sw as the row stride and no bounds check.
	    */
	   public static int get(int color[],int sw,int x,int y){
	    return color[(y*sw)+x];
	   }
	   /**
	    * Returns defcolor for any coordinate outside iw by ih, so callers can sample past the
	    * edges.
	    */
	   public static int bgget(int pixels[],int iw,int ih,int x,int y, int defcolor){
	    if (y<0)return defcolor;
	    if (x<0)return defcolor;
	    if (y>=ih)return defcolor;
	    if (x>=iw)return defcolor;
	    return pixels[(y*iw)+x];
	   }
	   /**
	    * Replaces pixels whose RGB equals (r, g, b) exactly with (aa, ra, ga, ba). Fully
	    * transparent pixels are skipped, and the new values are not masked, so they must be
	    * 0..255.
	    */
	   public static Image changecolor(Image image,int r,int g, int b,int aa,int ra, int ga,int ba){
	    int sample[] = new int[image.getWidth()*image.getHeight()];
	    image.getRGB(sample,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
	    for(int i=0;i<sample.length;i++){
	     int a=sample[i]>>>24;
	     int r1=(sample[i]>>16)&0xff;
	     int g1=(sample[i]>>8)&0xff;
	     int b1=sample[i]&0xff;
	     if(r1==r && g1==g && b1==b&&a!=0){ 
	      a=aa;
	      r1=ra;
	      g1=ga;
	      b1=ba;
	     }
	     sample[i]= (a<<24) |
	        (r1<<16) |
	        (g1<<8 ) |
	        (b1);
	    }
	    return Image.createRGBImage(sample,image.getWidth(),image.getHeight(),true);
	   } 
	   /**
	    * Sets every pixel's alpha to the given value and keeps RGB. alpha is not masked, so it must be in
	    * 0..255.
	    */
	   public static Image changealphacolor(Image image,int alpha){
	    int sample[] = new int[image.getWidth()*image.getHeight()];
	    image.getRGB(sample,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
	    for(int i=0;i<sample.length;i++){
	     sample[i]= (alpha<<24) |
	        (((sample[i]>>16)&0xff)<<16) |
	        (((sample[i]>>8)&0xff)<<8 ) |
	        (sample[i]&0xff);
	    }
	    return Image.createRGBImage(sample,image.getWidth(),image.getHeight(),true);
	   }
	   /**
	    * Does the same as the Image form but writes into color1d itself and returns that array.
	    */
	   public static int[] changealphacolor(int color1d[],int alpha){
	    for(int i=0;i<color1d.length;i++){
	     color1d[i]= (alpha<<24) |
	        (((color1d[i]>>16)&0xff)<<16) |
	        (((color1d[i]>>8)&0xff)<<8 ) |
	        (color1d[i]&0xff);
	    }
	    return color1d;
	   }
	   /**
	    * Matches on RGB only, ignoring the alpha of both color and the pixel, and changes only the
	    * alpha of matches. color1d is modified in place and returned.
	    */
	   public static int[] changecolor(int color1d[],int color,int alpha){ 
	    int r=ImageUtils.acolor(color,'r');
	    int g=ImageUtils.acolor(color,'g');
	    int b=ImageUtils.acolor(color,'b');
	    for(int i=0;i<color1d.length;i++){
	     int a=color1d[i]>>>24;
	     int r1=(color1d[i]>>16)&0xff;
	     int g1=(color1d[i]>>8)&0xff;
	     int b1=color1d[i]&0xff;
	     if(r1==r && g1==g && b1==b){ 
	      a=alpha;
	     }
	     color1d[i]= (a<<24) |
	        (r1<<16) |
	        (g1<<8 ) |
	        (b1);
	    }
	    return color1d;
	   }
	   /**
	    * Swaps two exact ARGB values in three passes through a transparent sentinel: color becomes
	    * the sentinel, newcolor becomes color, then the sentinel becomes newcolor. A pixel that
	    * already equals the sentinel also ends as newcolor.
	    */
	   public static Image changecolor(Image image,int color, int newcolor){
	    int sample[] = new int[image.getWidth()*image.getHeight()];
	    image.getRGB(sample,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
	    int tempcolor = color(0,101,102,103);
	    sample=colorreplace(sample, color,tempcolor);
	    sample=colorreplace(sample, newcolor,color);
	    sample=colorreplace(sample, tempcolor,newcolor);
	    return Image.createRGBImage(sample,image.getWidth(),image.getHeight(),true);
	   }
	   /**
	    * Convolves the interior of a row-major ARGB array with a 3x3 kernel given row by row in
	    * mask. The result is divided by the weight sum, or by 1 when the weights sum to 0, so an
	    * all-ones mask gives a 9-pixel mean. Border pixels stay 0 in the new array, interior
	    * pixels get alpha 0xff, and mask may hold at most nine weights.
	    */
	   public static int[] BoxFiltering
	    (
	      int[] src,
	      final int width,
	      final int height,
	      float[] mask)
	    {


	     int[] dstPixels = new int[width * height];
	     float dr = 0, dg = 0, db = 0;
	     int r, g, b;
	     float sum;

	     // Offsets from the centre index to its 3x3 neighbourhood, in the same order as mask.
	     int[] xyPos =
	     {
	      -width - 1, -width, -width + 1,
	            -1, 0, 1,
	            +width - 1, +width, +width + 1
	     };

	     sum = 0;
	     for (int i = 0; i < mask.length; i++)
	     {
	      sum += mask[i];
	     }

	     if (sum == 0)
	     {
	      sum = 1;
	     }

	     for (int y = 1; y < height - 1; y++)
	     {
	      for (int x = 1; x < width - 1; x++)
	      {
	       dr = 0;
	       dg = 0;
	       db = 0;
	       final int currentIndex = (y * width + x);


	       for (int i = 0; i < mask.length; i++)
	       {
	        final int C = src[currentIndex + xyPos[i]];
	        dr += ((C >> 16) & 0xFF) * mask[i];
	        dg += ((C >> 8) & 0xFF) * mask[i];
	        db += (C & 0xFF) * mask[i];
	       }

	       // Negative weights can push a sum below 0 and large weights above 255, hence the clamps
	       // after truncation.
	       r = (int) (dr / sum);

	       g = (int) (dg / sum);

	       b = (int) (db / sum);

	       if (r > 255)
	       {
	        r = 255;
	       }
	       else if (r < 0)
	       {
	        r = 0;
	       }
	       if (g > 255)
	       {
	        g = 255;
	       }
	       else if (g < 0)
	       {
	        g = 0;
	       }
	       if (b > 255)
	       {
	        b = 255;
	       }
	       else if (b < 0)
	       {
	        b = 0;
	       }
	       final int a = 0xff;
	       dstPixels[y * width + x] = (a << 24) & 0xFF000000 |
	          (r << 16) & 0xff0000 |
	          (g << 8) & 0xFF00 |
	          b & 0xFF;
	      }
	     }
	     return dstPixels;
	    } 
	   /**
	    * Nearest-neighbour scale drawn row by row into a new mutable, opaque image. rgbData holds
	    * one source row, so xSize must not exceed the source width. A larger xSize makes the
	    * column copy index past rgbData and throw, and Resize(Image, int, int) catches that to try
	    * its next method.
	    */
	   public static Image createScaledImage(Image image, int  xSize, int ySize)
	   {
	     int width = image.getWidth();
	     int height = image.getHeight();
	     Image scaledImage = Image.createImage(xSize, ySize);
	     Graphics g = scaledImage.getGraphics();

	     int[] rgbData = new int[width];
	     int xMap[] = new int[xSize];
	     int xDst = 0;
	     // A Bresenham-style error term picks source columns: xPos gains xSize per source column,
	     // and each time it reaches half the width a destination column is assigned. For width 4
	     // and xSize 2, xMap becomes [0, 1].
	     int xPos = -(width >> 1); // Bresenham
	     for (int xSrc = 0; xSrc < width; ++xSrc)
	     {
	      xPos += xSize;
	      if ((xPos << 1) >= width)
	      {
	       if (++xDst == xSize)
	       {
	        break;
	       }
	       xMap[xDst] = xSrc;
	       xPos -= width;
	      }
	     }


	     for (int yDst = 0; yDst < ySize; ++yDst)
	     {
	      // The source row is yDst*height/ySize truncated, so height 100 to ySize 40 reads row 2
	      // for yDst 1.
	      image.getRGB
	         (rgbData, 0, width, 0, yDst * height / ySize, width, 1);
	      // The copy starts at 1 because xMap[0] is 0 and rgbData[0] already holds source column
	      // 0.
	      for (int x = 1; x < xSize; ++x)
	      {
	       rgbData[x] = rgbData[xMap[x]];
	      }
	      // drawRGB with processAlpha false writes the row opaque at destination row yDst.
	      g.drawRGB(rgbData, 0, xSize, 0, yDst, xSize, 1, false);
	     }
	     return scaledImage;
	   }
	   /**
	    * Nearest-neighbour scale that uses integer steps plus remainder carries instead of a
	    * division per pixel. For width 10 to 4 (xinit 2, xmod 2), it reads columns 0, 2, 5 and 7.
	    */
	   public static Image scaleImage( Image image,int targetWidth, int targetHeight, boolean alpha)
	    {
	     int pixels[] = new int[image.getHeight() * image.getWidth()];
	     image.getRGB(pixels, 0, image.getWidth(), 0, 0,
	                  image.getWidth(), image.getHeight());
	     int pix[] = new int[targetWidth * targetHeight];

	     // xPos is never reset. Over one output row it advances xinit*targetWidth plus xmod
	     // carries, exactly one source width, so yInc subtracts a width to land yPos+xPos on the
	     // next chosen row, height/targetHeight rows down.
	     int yInc  = (image.getHeight() / targetHeight) * image.getWidth() -
	                 image.getWidth();
	     int ymod = image.getHeight() % targetHeight;
	     int xinit = image.getWidth() / targetWidth;
	     int xmod  = image.getWidth() % targetWidth;
	     int yPos  = 0;
	     int xPos  = 0;
	     int pixCount = 0;

	     for (int j = targetHeight, yRem = 0; j > 0; --j)
	     {
	       for (int i = targetWidth, xrem = 0; i > 0; --i)
	       {
	         pix[pixCount++] = pixels[yPos + xPos];
	         xPos += xinit;
	         if ((xrem += xmod) >= targetWidth)
	         {
	           xrem -= targetWidth;
	           xPos++;
	         }
	       }
	       yPos += yInc;
	       // ymod carries add one extra source row whenever the remainder reaches targetHeight, as
	       // xmod does for columns.
	       if ((yRem += ymod) >= targetHeight)
	       {
	         yRem -= targetHeight;
	         yPos += image.getWidth();
	       }
	     }
	     return Image.createRGBImage(pix, targetWidth, targetHeight, alpha);
	   } 
	   /**
	    * Func 0 is nearest-neighbour by flooring scaled coordinates, and Func 1 delegates to
	    * resizeBilinear. Any other Func, or any exception, returns img itself.
	    */
	   public static Image Resize(Image img,int width,int height,byte Func){
	    Image nimg=img; 

	    try
	    { 
	     if(Func==0){ 
	        Image source=img;
	        int dstH=height;
	        int dstW=width;
	        int srcRGB[]=new int[source.getWidth()*source.getHeight()];
	        source.getRGB(srcRGB,0,source.getWidth(),0,0,source.getWidth(),source.getHeight());  
	        double wMixingFactor = (1.0 * source.getWidth() / dstW),
	        hMixingFactor = (1.0 * source.getHeight() / dstH),
	        newX, newY;
	        int dstRGB[]=new int[dstW*dstH]; 
	        for (int y = 0; y < dstH; y++) {
	            for (int x = 0; x < dstW; x++) {
	                // A 100-wide source scaled to 40 gives a factor of 2.5, so x=3 reads source
	                // column floor(7.5) = 7.
	                newX = Math.floor((1.0 * x) * wMixingFactor);
	                newY = Math.floor((1.0 * y) * hMixingFactor);
	                dstRGB[y * dstW + x] = srcRGB[(int) (newY * source.getWidth() + newX)];
	            }
	        }
	        nimg=Image.createRGBImage(dstRGB,dstW,dstH,false);
	     }    
	     if (Func==1)
	     nimg=resizeBilinear(img,width,height);
	
	    }
	    catch (Exception ex){}
	    return nimg;
	   }
	   /**
	    * Tries createScaledImage, then scaleImage, then resizeBilinear, each only when the one
	    * before threw. An exception from resizeBilinear reaches the caller. The first method
	    * returns a mutable image, the other two immutable ones.
	    */
	   public static Image Resize(Image img,int width,int height){
	    Image nimg=img;
	    try{
	     nimg=createScaledImage(img,width,height);
	    }
	    catch(Exception ex1){
	     try{
	      nimg=scaleImage(img,width,height,false);
	     }catch(Exception ex2){
	      nimg=resizeBilinear(img,width,height);
	     }
	    }
	    return nimg;
	   }
	   /**
	    * Bilinear resize. dX and dY use (w1-1) and (h1-1), so the right and bottom samples stay
	    * inside the image, though on the last source row srcIndex + w1 can still go past the array.
	    * Output alpha is always opaque.
	    */
	   public static Image resizeBilinear(Image img, int w2, int h2)
	   {
	      // Reads the whole source row-major; srcIndex below is D*w1+C into this array.
	      int w1 = img.getWidth(),h1 = img.getHeight(),data1[];
	      data1=new int[w1 * h1]; 
	      img.getRGB(data1,0,w1,0,0,w1,h1);

	           int j = w2 * h2, data2[]; 
	           data2 = new int[j]; 
	           // dX and dY are source steps per output pixel, e.g. w1 101 to w2 50 gives 100/50 =
	           // 2.0.
	           float dX = w1 - 1; 
	           dX /= w2; 
	           float dY = h1 - 1; 
	           dY /= h2; 
	           long k = 0, srcIndex = 0; 
	           float fX, fY, R, G, B, val1R, val1G, val1B, val2R, val2G, val2B,
	        val3R, val3G, val3B, val4R, val4G, val4B; 
	           for (int i = 0; i < h2; i++) 
	           { 
	               for (int ii = 0; ii < w2; ii++) 
	               { 
	                   // C and D are the top-left source sample, and fX, fY are the weights toward
	                   // the right and lower neighbours. At ii=3 with dX 2.5, that gives C 7 and
	                   // fX 0.5.
	                   int C = (int) ((dX * ii)); 
	                   int D = (int) ((dY * i)); 
	                   fX = dX * ii - C; 
	                   fY = dY * i - D; 
	                   srcIndex = w1 * D + C; 
	                   int val1 = data1[(int) srcIndex], val2 = data1[(int) srcIndex + 1], val3 = data1[(int) srcIndex + w1], val4 = data1[(int) srcIndex + w1 + 1]; 
	                   // Separate RGB values
	                   val1R = (val1 >> 16) & 0xff; 
	                   val1G = (val1 >> 8) & 0xff; 
	                   val1B = val1 & 0xff; 

	                   val2R = (val2 >> 16) & 0xff; 
	                   val2G = (val2 >> 8) & 0xff; 
	                   val2B = val2 & 0xff; 

	                   val3R = (val3 >> 16) & 0xff; 
	                   val3G = (val3 >> 8) & 0xff; 
	                   val3B = val3 & 0xff; 

	                   val4R = (val4 >> 16) & 0xff; 
	                   val4G = (val4 >> 8) & 0xff; 
	                   val4B = val4 & 0xff; 
	                   // Bilinear formula: Val = Val1*(1-fX)*(1-fY) + Val2*fX*(1-fY) + Val3*fY*(1-fX) + Val4*fX*fY
	                   R = val1R * (1 - fX) * (1 - fY) + val2R * fX * (1 - fY) + val3R * fY * (1 - fX) + (val4R) * (fX * fY); 
	                   G = val1G * (1 - fX) * (1 - fY) + val2G * fX * (1 - fY) + val3G * fY * (1 - fX) + (val4G) * (fX * fY); 
	                   B = val1B * (1 - fX) * (1 - fY) + val2B * fX * (1 - fY) + val3B * fY * (1 - fX) + (val4B) * (fX * fY);   

	                   data2[(int) k] = (0xff << 24) & 0xff000000 | ((((int) R) << 16) & 0x00ff0000) | ((((int) G) << 8)  & 0x0000ff00) | ((((int) B)) & 0x000000ff); 
	                   k++; 
	               } 
	           } 
	           return Image.createRGBImage(data2,w2,h2,false); 
	       }
	   /**
	    * Scales to the height argument while keeping the aspect of the region read, blending
	    * bilinearly in 8.8 fixed point. The width argument is subtracted from the image height to
	    * give the number of source rows read. For a 200x300 image with width 60 and height 120, it
	    * reads 240 rows, dst_width is 200*120/240 = 100 and scale is 0x100*240/120 = 512, two
	    * source rows per output row.
	    */
	   public static Image ResizeImg(Image img,int width,int height){
	    if (img==null)return null;
	    int vph;
	    vph=height;
	    int src_height=img.getHeight()-width;
	    int src_width=img.getWidth();
	    int dst_height=vph;
	    int dst_width=src_width*vph/src_height;
	    int scale=0x100 * src_height/dst_height;
	    int new_size=dst_width*dst_height;
	    int imageb[];
	    imageb  = new int[0];
	    try
	    {
	     int image[],pixel1,pixel2,pixel3,pixel4;
	     int src_area=src_width*src_height;
	     image  = new int[src_area];
	     imageb  = new int[new_size];
	     img.getRGB(image, 0, src_width, 0, 0, src_width, src_height);
	     int sh,sph,sw,spw,sph1;
	     for (int i=0; i<dst_height; i++)
	     {
	      // sh is the whole source row and sph its fraction in 1/256 steps, so i=3 at scale 512
	      // gives sh 6 and sph 0.
	      sh = min(i * scale >> 8, src_height);
	      sph = (i * scale) - (sh << 8);
	      for (int j=0; j<dst_width; j++)
	      {
	       sw = min(j * scale >> 8, src_width);
	       spw = (j * scale) - (sw << 8);
	       pixel1 = 0;
	       // The neighbour row and column are capped at the last index, so the right and bottom
	       // samples repeat the edge.
	       sph1 = min((sh + 1),(src_height-1));
	       pixel2 = image[(src_width)*(sh)+sw];
	       pixel3 = image[(src_width)*(sh)+min((sw + 1),(src_width-1))];
	       pixel4 = image[(src_width)*(sph1)+sw];
	       pixel1 += image[(src_width)*(sph1)+min((sw + 1),(src_width-1))];
	       imageb[dst_width*i+j] = 0;
	       // Interpolates blue, green and red at shifts 0, 8 and 16 with weights (255-frac) and
	       // frac, so the four-term sum is divided by 255*255. The alpha byte stays 0, and the
	       // image is built with alpha processing off.
	       for (int shift = 0; shift <= 16; shift += 8) 
	       {
	        int	pixel = (255 - sph) * (255 - spw) * (pixel2 >> shift&0xff)+(255 - sph) * spw * (pixel3 >> shift&0xff)+
	          sph * (255 - spw) * (pixel4 >> shift&0xff)+sph * spw * (pixel1 >> shift&0xff);
	         imageb[dst_width * i + j] += (pixel / 255/255) << shift;
	       }
	      }
	     }
	    }
	    catch(Throwable ex){} 
	    return Image.createRGBImage(imageb,dst_width,dst_height,false);
	   }

	   private static int min(int i, int j) { if (i > j) return j; return i; }

	   /**
	    * Shears the image horizontally by ang degrees into a wider image with alpha processing on.
	    * Row j is shifted right by j*tan, or by (h-j)*tan for negative angles, and the fractional
	    * part is blended for sub-pixel placement. For a 20x10 image at 45 degrees, tan is about 1
	    * and w2 is 30.
	    */
	   public static Image shearH(Image img, double ang) {
	    int i, j, w, h, w2, p, tt, pa, pr, pg, pb;
	    int newImage[];
	    double o, f, t, frac, rest;
	    // A zero angle is nudged to 0.0001 degrees, so it takes the positive-angle branch.
	    if (ang==0) ang=0.0001;
	    o=ang*Math.PI/180.0;
	    w=img.getWidth();
	    h=img.getHeight();
	    int data[];
	    data  = new int[w * h];
	    img.getRGB(data, 0, w, 0, 0, w, h);
	    f=Math.tan( o);
	    // Only the size of the tangent sets the output width; the sign of o chooses which edge
	    // gets the larger shift.
	    if (f<0) f=-f;
	    w2=(int)((double)h*f+(double)w+0.999999);

	    newImage=new int[h*w2];
	    for (j=0; j<h; j++) {
	     if (o>0.0) t=(double)(   j)*f;
	     else t=(double)(h-j)*f;
	     // tt is the whole-pixel shift and frac the part blended into the next pixel, so t 3.25
	     // gives tt 3, frac 0.25 and rest 0.75.
	     tt=(int)t;
	     frac=t-tt;
	     rest=1.0-frac;
	      for (i=0; i<w2; i++) newImage[j*w2+i]=0;
	      // each pixel is blended with its left neighbour by the fractional offset
	      pa=0;
	      // Starting with the row's first colour but alpha 0 makes the leading edge fade in
	      // opacity without taking on another colour.
	      pr=(data[j*w]>>16)&0xff;
	      pg=(data[j*w]>>8)&0xff;
	      pb=data[j*w]&0xff;
	      for (i=0; i<w; i++) {
	       p=data[j*w+i];
	       int a=p>>>24;
	       int r=(p>>16)&0xff;
	       int g=(p>>8)&0xff;
	       int b=p&0xff;
	       newImage[j*w2+tt+i]=(int)(frac*pa+rest*a)<<24|
	              (int)(frac*pr+rest*r)<<16|
	              (int)(frac*pg+rest*g)<<8 |
	              (int)(frac*pb+rest*b);
	       pa=a;
	       pr=r;
	       pg=g;
	       pb=b;
	      }

	            // The last source pixel's leftover fraction goes one slot past the row, with its
	            // alpha scaled by frac.
	            newImage[j*w2+w+tt]=(int)(frac*pa)<<24|pr<<16|pg<<8|pb; 
	    }
	    return Image.createRGBImage(newImage,w2,h,true);
	   }

	   /**
	    * Works like shearH along columns: column j is shifted down by j*tan, or by (w-j)*tan for
	    * negative angles, into an image h2 tall.
	    */
	   public static Image shearV(Image img, double ang) {
	    int i, j, w, h, h2, p, tt, pa, pr, pg, pb, newImage[];
	    double o, f, t, frac, rest;
	    if (ang==0) ang=0.0001;
	    o=ang*Math.PI/180.0;
	    w=img.getWidth();
	    h=img.getHeight();
	    int data[];
	    data  = new int[w * h];
	    img.getRGB(data, 0, w, 0, 0, w, h);
	    f=Math.tan( o);
	    if (f<0) f=-f;
	    h2=(int)((double)w*f+(double)h+0.999999);
	    newImage=new int[h2*w];
	    for (j=0; j<w; j++) {
	     if (o>0.0) t=(double)(   j)*f;
	     else t=(double)(w-j)*f;
	     tt=(int)t;
	     frac=t-tt;
	     rest=1.0-frac;
	          for (i=0; i<h2; i++) newImage[i*w+j]=0;
	      // each pixel is blended with its upper neighbour by the fractional offset
	      pa=0;
	      // The colour starts as the column's top pixel with alpha 0, so the top edge fades in as
	      // in shearH.
	      pr=(data[j]>>16)&0xff;
	      pg=(data[j]>>8)&0xff;
	      pb=data[j]&0xff;
	            for (i=0; i<h; i++) {
	             p=data[i*w+j];
	             int a=p>>>24;
	             int r=(p>>16)&0xff;
	             int g=(p>>8)&0xff;
	             int b=p&0xff;
	             newImage[(i+tt)*w+j]=(int)(frac*pa+rest*a)<<24|
	                    (int)(frac*pr+rest*r)<<16|
	                    (int)(frac*pg+rest*g)<<8 |
	                    (int)(frac*pb+rest*b);
	             pa=a;
	             pr=r;
	             pg=g;
	             pb=b;
	      }

	      newImage[(h+tt)*w+j]=(int)(frac*pa)<<24|pr<<16|pg<<8|pb; 
	    }
	    return Image.createRGBImage(newImage,w,h2,true);
	   }
	   /**
	    * Delegates to FloodFiller.FloodFill with the start point and max, then calls System.gc().
	    * If an exception is caught, it is printed and null is returned.
	    */
	   public static Image colorfloodfill(Image image,int ox,int oy,int min, int max,int reptcolor){
	    Image img=null;
	    try{
	     FloodFiller filter = new FloodFiller();
	     img=filter.FloodFill(image,ox,oy,max);
	     System.gc();
	    }
	    catch(Exception cr){
	     cr.printStackTrace();
	    }
	    return img;
	   }
	   /**
	    * Works like colorfloodfill but passes bgcolor and reptcolor, and returns the original
	    * image instead of null when an exception is caught.
	    */
	   public static Image colorbgmfill(Image image,int ox,int oy,int bgcolor,int reptcolor){
	    Image img=null;
	    try{
	     FloodFiller filter = new FloodFiller();
	     img=filter.FloodFill(image,ox,oy,bgcolor,reptcolor);
	     System.gc();
	    }
	    catch(Exception cr){
	     img=image;
	     cr.printStackTrace();
	    }
	    return img;
	   }
	   /**
	    * Replaces exact ARGB matches in place and returns the same array.
	    */
	   public static int[] colorreplace(int arr[],int color,int newcolor){
	    for(int i=0;i<arr.length;i++){
	     if(arr[i]==color)
	      arr[i]=newcolor;
	    }
	    return arr;
	   }

	   /**
	    * Fills rows from color1 at the top to color2 at the bottom. dx and dy become the exclusive
	    * right and bottom edges, rows are drawn bottom-up, and the divisor dy-dy+h-1 is h-1. When
	    * both colours are fully opaque, setColor and drawLine paint each row; otherwise each row
	    * goes through drawLine here so alpha is kept.
	    */
	   public static void drawVGradient(Graphics g,int color1,int color2,int dx,int dy,int w,int h){ 
	    int a1=ImageUtils.acolor(color1, 'a');
	    int a2=ImageUtils.acolor(color2, 'a');
	    int r1=ImageUtils.acolor(color1, 'r');
	    int r2=ImageUtils.acolor(color2, 'r');
	    int g1=ImageUtils.acolor(color1, 'g');
	    int g2=ImageUtils.acolor(color2, 'g');
	    int b1=ImageUtils.acolor(color1, 'b'); 
	    int b2=ImageUtils.acolor(color2, 'b'); 
	    if (a1==255&&a2==255){
	     try{
	      dx=w+dx;
	      dy=h+dy;
	      for(int vg=dy-1;vg>=dy-h;vg--)
	      { 
	       // At the bottom row the offset is 0, so the result is r1+(r2-r1) = r2; at the top row
	       // the offset 1-h gives r1. For h 3, r1 0 and r2 200, the rows bottom-up are 200, 100
	       // and 0. With h of 1 the divisor is 0, the ArithmeticException is swallowed and nothing
	       // is drawn.
	       int r=r1+(vg-dy+1)*(r2-r1)/(dy-dy+h-1)+(r2-r1);
	       int gg=g1+(vg-dy+1)*(g2-g1)/(dy-dy+h-1)+(g2-g1);
	       int b=b1+(vg-dy+1)*(b2-b1)/(dy-dy+h-1)+(b2-b1);
	       g.setColor(r,gg,b);
	       g.drawLine(dx-w,vg,dx-1,vg);
	      } 
	     }
	     catch(Exception e){}
	    }
	    else{
	     try{
	      dx=w+dx;
	      dy=h+dy;
	      for(int vg=dy-1;vg>=dy-h;vg--)
	      { 
	       int a=a1+(vg-dy+1)*(a2-a1)/(dy-dy+h-1)+(a2-a1);
	       int r=r1+(vg-dy+1)*(r2-r1)/(dy-dy+h-1)+(r2-r1);
	       int gg=g1+(vg-dy+1)*(g2-g1)/(dy-dy+h-1)+(g2-g1);
	       int b=b1+(vg-dy+1)*(b2-b1)/(dy-dy+h-1)+(b2-b1);
	       ImageUtils.drawLine(ImageUtils.color(a,r,gg,b),dx-w,vg,dx-1,vg,g);
	      }
	     }
	     catch(Exception e){}
	    }
	    
	 
	   }
	   /**
	    * Column form taking separate channel ends. Columns are drawn right to left, with the
	    * leftmost getting r1 and the rightmost r2 by the same formula, clamped to 0..255. A w of 1
	    * divides by zero and draws nothing.
	    */
	   public static void drawHGradient(Graphics g, int r1, int r2, int g1, int g2, int b1, int b2 , int dx, int dy, int w, int h){
	    try{
	     dx=w+dx;
	     dy=h+dy;
	     for(int vg=dx-1;vg>=dx-w;vg--)
	     { 
	      int r=r1+(vg-dx+1)*(r2-r1)/(dx-dx+w-1)+(r2-r1);
	      int gg=g1+(vg-dx+1)*(g2-g1)/(dx-dx+w-1)+(g2-g1);
	      int b=b1+(vg-dx+1)*(b2-b1)/(dx-dx+w-1)+(b2-b1);
	      if(r>255) r=255;
	      if(gg>255) gg=255;
	      if(b>255) b=255;
	      if(r<0) r=0; 
	      if(gg<0) gg=0;
	      if(b<0) b=0;
	      g.setColor(r,gg,b);
	      g.drawLine(vg,dy-h,vg,dy-1);
	     }
	    }
	    catch(Exception e){}
	   }
	   /**
	    * Builds a Gradient from points and fills each column with getColour(x2-vg), which runs
	    * from w at the left edge down to 1 at the right. Columns go through drawLine, so
	    * translucent colours keep their alpha.
	    */
	   public static void drawHGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(w);
	    int x2=w+dx;
	    int y2=h+dy;
	    for(int vg=dx;vg<x2;vg++){
	     drawLine(
	        gradient.getColour(x2-vg),vg,dy,vg,y2-1,g);
	    }
	    
	   }
	   /**
	    * Row form: row vg gets getColour(y2-vg), from h at the top down to 1 at the bottom.
	    */
	   public static void drawVGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(h);
	    int x2=w+dx;
	    int y2=h+dy;
	    for(int vg=dy;vg<y2;vg++){
	     drawLine(
	        gradient.getColour(y2-vg),dx,vg,x2-1,vg,g);
	    }
	    
	   }
	   /**
	    * Paints filled ellipses from the outside in, each inset one pixel per side, so inner ones
	    * cover outer ones. Each ellipse uses getColour of its larger remaining side, and a 10x6
	    * area paints 3 of them.
	    */
	   public static void drawRoundGradient(Graphics g,int points[],int dx,int dy,int w,int h){ 
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]); 
	    gradient.createGradient(w>h?w:h);
	    while(w>0&&h>0){ 
	     g.setColor(gradient.getColour(w>h?w:h));
	     g.fillArc(dx,dy,w,h,0,360); 
	     dx++;dy++;
	     w-=2;
	     h-=2; 
	    }
	   }
	   /**
	    * Uses the same stepping as drawRoundGradient with filled rectangles.
	    */
	   public static void drawRectGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    

	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(w>h?w:h);
	    while(w>0&&h>0){ 
	     g.setColor(gradient.getColour(w>h?w:h));
	     g.fillRect(dx,dy,w,h); 
	     dx++;dy++; 
	     w-=2;
	     h-=2; 
	    }
	   }
	   /**
	    * Only w shrinks, so every ellipse keeps the full height h while moving down a pixel per
	    * step. The colour index is w, and the loop ends once w reaches 0.
	    */
	   public static void drawLightGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(w>h?w:h); 
	            while(w>0&&h>0){ 
	             g.setColor(gradient.getColour(w));
	             g.fillArc(dx,dy,w,h,0,360); 
	             dx++;dy++;
	             w-=2;
	            }
	   }
	   /**
	    * Like drawLightGradient but with dy fixed, so the ellipses narrow toward the horizontal
	    * centre at a constant height.
	    */
	   public static void drawRadHIOIGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(w);
	    while(w>0&&h>0)
	    {    
	     g.setColor(gradient.getColour(w));
	     g.fillArc(dx,dy,w,h,0,360); 
	     dx++; 
	     w-=2;
	    }
	   }
	   /**
	    * Vertical form: the width stays w while dy moves down and h shrinks by 2, and colours are
	    * indexed by h.
	    */
	   public static void drawRadVIOIGradient(Graphics g,int points[],int dx,int dy,int w,int h){
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(h); 
	    while(h>0){ 
	     g.setColor(gradient.getColour(h));
	     g.fillArc(dx,dy,w,h,0,360); 
	     dy++;
	     h-=2;
	    }
	   }
	   /**
	    * Rectangle form of drawRadHIOIGradient: full-height bands narrowing by one pixel per side,
	    * coloured by w.
	    */
	   public static void drawHIOIGradient(Graphics g,int points[],int dx,int dy,int w,int h){ 
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(w); 
	    while(w>0)
	    { 
	     g.setColor(gradient.getColour(w));
	     g.fillRect(dx,dy,w,h); 
	     dx++; 
	     w-=2; 
	    }
	   }
	   /**
	    * Full-width bands shrinking by one pixel at the top and bottom, coloured by h.
	    */
	   public static void drawVIOIGradient(Graphics g,int points[],int dx,int dy,int w,int h){ 
	    Gradient gradient=new Gradient();
	    for(int i=0;i<points.length;i++)
	     gradient.addPoint(points[i]);
	    gradient.createGradient(h); 
	    while(h>0)
	    { 
	     g.setColor(gradient.getColour(h));
	     g.fillRect(dx,dy,w,h); 
	     dy++; 
	     h-=2; 
	    }
	   }
	   /**
	    * Packs the channels with color, so each must be 0..255.
	    */
	   public static void drawRGBrect(Graphics g,int a,int r,int gg,int b,int dx,int dy,int w,int h){
	    drawRGBrect(g,color(a,r,gg,b),dx,dy,w,h);
	   }
	   /**
	    * Drawn as an RGB image rather than with drawRGB: the host's drawRGB ignores the clip and
	    * the translation (and throws outside the target) and does not blend alpha.
	    */
	   public static void drawRGBrect(Graphics g, int color, int dx, int dy, int w, int h){
	    // Image.createRGBImage rejects non-positive sizes, so empty rectangles return early.
	    if(w<=0||h<=0) return;
	    int arr[] = new int[w*h];
	    for(int i=0;i<arr.length;i++)
	     arr[i]=color;
	    g.drawImage(Image.createRGBImage(arr,w,h,true),dx,dy,Graphics.TOP|Graphics.LEFT);
	   }
	   /**
	    * Draws a checkerboard of size-pixel cells clipped to the area. An empty colors array falls
	    * back to two dark greys; otherwise colors needs at least two entries. If any colour is
	    * translucent, each cell is drawn with drawRGBrect so it blends; otherwise the area is
	    * filled with colors[0] and only odd cells get colors[1].
	    */
	   public static void drawCells(Graphics g,int dx,int dy,int w,int h,int size,int colors[]){
	    if(colors.length==0)
	     colors=new int[]{0xFF222222,0xFF151515};
	    boolean ra=checkAlpha(colors);
	    int curxx=g.getClipX();
	    int curyy=g.getClipY();
	    int curww=g.getClipWidth();
	    int curhh=g.getClipHeight(); 
	    // The caller's clip is saved first and restored at the end, since setClip replaces it in
	    // between.
	    g.setClip(dx,dy,w,h);
	    if(!ra){
	     g.setColor(colors[0]);
	     g.fillRect(dx,dy,w,h);
	    }
	    // Width and height are rounded up and the grid starts one cell up and left, so partial
	    // cells cover every edge. For example, w 50 with size 16 becomes 66, giving 66/16+1 = 5
	    // columns from dx-16.
	    if (w/size*size!=w)
	     w+=size;
	    if (h/size*size!=h)
	     h+=size;
	    int hcount=(w)/size+1;
	    int vcount=(h)/size+1;
	    dx=dx-size;
	    dy=dy-size;
	    g.setColor(colors[1]);
	    for(int i=0;i<vcount;i++)
	    {
	     for(int j=0;j<hcount;j++)
	     { 
	      if(ra){
	       ImageUtils.drawRGBrect(g,colors[(i+j)%2],dx+j*size,dy+i*size,size,size);
	      }
	      else
	       if((i+j)%2==1)
	        g.fillRect(dx+j*size,dy+i*size,size,size);
	     }
	    }
	    g.setClip(curxx,curyy,curww,curhh);
	   }
	   /**
	    * Draws a dotted pattern in 0x999999 one pixel at a time over columns gw..w-1 and rows
	    * gh..gh+h-1.
	    */
	   public static void drawGrid(Graphics g,int gw,int gh,int w,int h){
	    
	    int hi=0;
	    int rowPhase=0;
	    for(int j=0;j<h;j++){
	     g.setColor(0x999999);
	     // Even rows restart hi at 0 while rowPhase is 0..3. At rowPhase 4 both are set to -4, so
	     // that row opens with a gap. Other rows continue hi from where the previous row ended.
	     if(j%2==0&&rowPhase<4&&rowPhase>=0) hi=0;
	     else if(j%2==0&&rowPhase>=4)
	     {rowPhase=hi=-4;}
	     // hi steps through 0..3, which are drawn, then 4 and -3..-1, which are skipped, giving
	     // runs of four pixels on and four off.
	     for(int i=gw; i<w;i++){ 
	      if(hi<4&&hi>=0)
	       g.drawLine(i,gh+j,i,gh+j); 
	      if(hi>=4)
	       hi=-4;  
	      hi++;
	     }
	     rowPhase++;
	    }
	   }
	   /**
	    * Replaces pixels exactly equal to c with a linear gradient from cs at (px1, py1) to ce at
	    * (px2, py2). Each pixel is projected on the direction (x2-x1, y2-y1), and d and r are the
	    * projections of the two end points, so the weights iw sum to 1 and run from 1 to 0 between
	    * them. Past the ends the weights leave 0..1, and dcolor clamps the result.
	    */
	   public static Image replacegradient(Image img,int c,int px1,int py1,int px2,int py2,int cs, int ce){
	    int icolor[] = new int[img.getWidth()*img.getHeight()];
	    int w=img.getWidth();
	    int h=img.getHeight();
	    img.getRGB(icolor,0,w,0,0,w,h);
	    int x1=px1;
	    int y1=py1;
	    int x2=px2;
	    int y2=py2;
	    int d=x1*(x2-x1)+y1*(y2-y1);
	    int r=x2*(x2-x1)+y2*(y2-y1);
	    int id[]=new int[]{cs,ce};
	    double iw[] = new double[2];
	    int x,y,i,xi;
	    for (y=0;y<h;y++){
	     for (x=0;x<w;x++){
	      if(get(icolor, w,x,y)==c){
	       i = (y)*w+(x);
	       // Ends (0,0) and (10,0) give d 0 and r 100; pixel x=5 projects to 50, so both weights
	       // are 0.5.
	       iw[0] = (double)(r-(x*(x2-x1)+y*(y2-y1)))/(double)(r-d);
	       iw[1] = (double)((x*(x2-x1)+y*(y2-y1))-d)/(double)(r-d);
	       double fr, fg, fb, fa, p, wa;
	       fr = fb = fg = fa = 0;
	       // Colours are blended weighted by alpha and then divided by the total alpha fa, so a
	       // transparent stop does not darken the mix. Opaque red and opaque blue at 0.5 each give
	       // fa 1 and dcolor(0.5, 0, 0.5, 1), which is 0xFF7F007F.
	       for (int j=0; j<iw.length; j++) {
	        xi = id[j];
	        p = iw[j];
	        // weight scaled by the stop's alpha
	        wa = p * ((xi & channelMasks[0]) >>> channelShifts[0]) / 255.0;
	        fa += wa;
	        fr += ((xi & channelMasks[1]) >>> channelShifts[1]) * wa / 255.0;
	        fg += ((xi & channelMasks[2]) >>> channelShifts[2]) * wa / 255.0;
	        fb += ((xi & channelMasks[3]) >>> channelShifts[3]) * wa / 255.0;
	       }
	       // An fa of 0 or less yields transparent black and avoids dividing by zero.
	       icolor[i] = (fa <= 0) ? color(0,0,0,0) :  dcolor(fr/fa, fg/fa, fb/fa, fa);
	      }
	     }
	    }
	    return Image.createRGBImage(icolor,w,h,true);
	   }
	    

	   /**
	    * ww and hh are end coordinates, not sizes. Axis-aligned lines use drawRGBrect to keep alpha,
	    * while slanted lines fall back to setColor, which ignores alpha.
	    */
	   public static void drawLine(int color,int x,int y,int ww,int hh,Graphics graphics){
	    // The ends are ordered so y <= hh and x <= ww.
	    if (hh<y){int q=hh;hh=y;y=q;}
	    if(ww<x){
	     int qq=ww;
	     ww=x;
	     x=qq;
	    }
	    // For axis-aligned lines the rectangle spans ww-x by hh-y, with a zero span raised to 1,
	    // so it covers x..ww-1; x 2 and ww 5 at one y fill 3 pixels.
	    if(x==ww||y==hh){
	     int f=(ww-x);
	     f=f==0?1:f;
	     int g=(hh-y);
	     g=g==0?1:g;
	     drawRGBrect(graphics,color,x,y,f,g);
	    }
	    else{
	     graphics.setColor(color);
	     graphics.drawLine(x,y,ww,hh);
	    }
	   }
	   /**
	    * Rounds half up through floor(d+0.5), so 2.5 gives 3 and -2.5 gives -2.
	    */
	   public static long round(double d)
	   {
	    d += 0.5;
	    return (long) Math.floor(d);
	   }
	   /**
	    * Draws a circle centred on (x, y) whose radius is the truncated distance to (xx, yy);
	    * (0,0) to (3,4) gives radius 5 and bounds (-5, -5, 10, 10).
	    */
	   public static void drawOval(Graphics g,int x,int y,int xx, int yy)
	   {
	    int w=xx-x;
	    int h=yy-y;
	    int r = (int)Math.sqrt((w * w) + (h * h));
	    g.drawArc(x-r,y-r,2*r,2*r, 0, 360);
	   }
	   /**
	    * Thickens an arc by drawing strlen arcs, each inset one pixel per side; ang1 and ang2 are
	    * drawArc's start and arc angles.
	    */
	   public static void drawStrokeOval(Graphics g, int x, int y,int w,int h, int ang1,int ang2,int strlen){
	    for (int i=0;i<strlen;i++){
	     g.drawArc(x+i,y+i,w-(i<<1),h-(i<<1), ang1, ang2);
	    }
	   }
	   /**
	    * Bresenham line from (x0, y0) to (x1, y1) that stamps a drawRect outline at each step,
	    * offset up and left by LineWeight/2. drawRect covers one pixel more than its size, so
	    * weight 4 stamps 3x3 and weights 0 and 1 stamp single pixels.
	    */
	   public static void drawStrokeLine(Graphics g,int x0,int y0,int x1,int y1,int LineWeight){
	    int dx=Math.abs(x1-x0);

	    int dy=Math.abs(y1-y0);
	    int height=LineWeight/2;
	    int width=LineWeight/2;
	    byte sx=(byte)(x1<x0?-1:1);
	    byte sy=(byte)(y1<y0?-1:1);
	    if(dy<=dx){  // Если прямая скорее, горизонтальная, то
	     // For (0,0) to (4,2): dx 4, dy 2, d starts at 0, d1 is 4 and d2 is -4. The stamps land at
	     // (0,0), (1,0), (2,1), (3,1) and (4,2), ending on the end point.
	     int d=(dy<<1)-dx;                  // Примерное отклонение
	     int d1=dy<<1;                       // Коэффициенты
	     int d2=(dy-dx)<<1;
	     g.drawRect(x0-height,y0-width,height,width);
	     int x=x0+sx;                      // Начальные значения
	     int y=y0;
	     for(int i=1;i<=dx;i++){ 
	      if(d>0){d+=d2;y+=sy;}          // Шаг по вертикали
	      else d+=d1;
	      g.drawRect(x-height,y-width,height,width);
	      x+=sx;                    // Шаг по горизонтали
	     }
	    }
	    else
	    {    // Если прямая скорее, вертикальная, то
	     // Same scheme with the axes swapped: y steps every time, and x steps when d is positive.
	     int d=(dx<<1)-dy;                  // Примерное отклонение
	     int d1=dx<<1;                       // Коэффициенты
	     int d2=(dx-dy)<<1;
	     g.drawRect(x0-height,y0-width,height,width);
	     int x=x0;                      // Начальные значения
	     int y=y0+sy;
	     for(int i=1;i<=dy;i++){ 
	      if(d>0){d+=d2;x+=sx;}          // Шаг по горизонтали
	      else d+=d1;
	      g.drawRect(x-height,y-width,height,width);
	      y+=sy;                    // Шаг по вертикали
	     }
	    }
	   }

	   /**
	    * Like drawStrokeLine, but stamps through drawRGBrect to keep alpha; each stamp covers the same
	    * (weight/2+1) square that drawRect covers there.
	    */
	   public static void drawAStrokeLine(Graphics g,int x0,int y0,int x1,int y1,int LineWeight,int strokecolor){
	    int dx=Math.abs(x1-x0);

	    int dy=Math.abs(y1-y0);
	    int height=LineWeight/2;
	    int width=LineWeight/2;
	    byte sx=(byte)(x1<x0?-1:1);
	    byte sy=(byte)(y1<y0?-1:1);
	    if(dy<=dx){      // Если прямая скорее, горизонтальная, то
	     int d=(dy<<1)-dx;                  // Примерное отклонение
	     int d1=dy<<1;                       // Коэффициенты
	     int d2=(dy-dx)<<1;
	     // height+1 and width+1 are at least 1 for any non-negative weight, so the size guard in
	     // drawRGBrect never skips a stamp.
	     drawRGBrect(g,strokecolor,x0-height,y0-width,height+1,width+1);
	     int x=x0+sx;                      // Начальные значения
	     int y=y0;
	     for(int i=1;i<=dx;i++){       

	      if(d>0){d+=d2;y+=sy;}          // Шаг по вертикали
	      else d+=d1;
	      drawRGBrect(g,strokecolor,x-height,y-width,height+1,width+1);
	      x+=sx;                    // Шаг по горизонтали
	     }
	    }
	    else
	    {    // Если прямая скорее, вертикальная, то
	     int d=(dx<<1)-dy;                  // Примерное отклонение
	     int d1=dx<<1;                       // Коэффициенты
	     int d2=(dx-dy)<<1;
	     drawRGBrect(g,strokecolor,x0-height,y0-width,height+1,width+1);
	     int x=x0;                      // Начальные значения
	     int y=y0+sy;
	     for(int i=1;i<=dy;i++){ 
	      if(d>0){d+=d2;x+=sx;}          // Шаг по горизонтали
	      else d+=d1;
	      drawRGBrect(g,strokecolor,x-height,y-width,height+1,width+1);
	      y+=sy;                    // Шаг по вертикали
	     }
	    }
	   }
	   /**
	    * Draws a cubic Bezier with control points x[0..3], y[0..3] as short stroked segments,
	    * passing P.lw as LineWeight. The expression expands x0(1-t)^3 + 3x1 t(1-t)^2 + 3x2
	    * t^2(1-t) + x3 t^3. Each point is truncated to int and joined to the previous one.
	    */
	   public static void drawBezierCurve(Graphics g,int x[],int y[])
	   { 
	    double dPixel=0.025;
	    int x1 = x[0];
	    int y1 = y[0];

	    // t is accumulated in steps of 0.025 from 0.025 and runs while it stays at or below 1.025.
	    for(double t=dPixel;t<=1+dPixel;t+=dPixel){

	     int xt = (int)(x[0]+t*(-x[0]*3+t*(3*x[0]-x[0]*t))
	          +t*(3*x[1]+t*(-6*x[1]+x[1]*3*t))
	          +t*t*(x[2]*3-x[2]*3*t)+x[3]*t*t*t);
	     int yt = (int)(y[0]+t*(-y[0]*3+t*(3*y[0]-y[0]*t))
	          +t*(3*y[1]+t*(-6*y[1]+y[1]*3*t))
	          +t*t*(y[2]*3-y[2]*3*t)+y[3]*t*t*t);
	     drawStrokeLine(g,x1,y1,xt,yt,P.lw);
	      x1=xt;
	      y1=yt;
	    }
	   }

	   /**
	    * Flattens a [row][column] array into row-major order, so pix needs at least height rows of
	    * width entries. This is not the [x][y] layout that getPixels returns.
	    */
	   public static int[] Array1d(int pix[][],int width,int height){
	    int data[]=new int[height*width];
	    for (int i=0;i<height;i++){
	     for (int j=0;j<width;j++)
	      data[i*width+j]=pix[i][j];
	    }
	    return data;
	   }
	   /**
	    * Inverse of Array1d: builds height rows of width entries from the row-major data.
	    */
	   public static int[][] Array2d(int data[],int width,int height){
	    int pix[][]=new int[height][width];
	    for (int i=0;i<pix.length;i++){
	     for (int j=0;j<pix[i].length;j++)
	      pix[i][j]=data[i*width+j];
	    }
	    return pix;
	   }
}
