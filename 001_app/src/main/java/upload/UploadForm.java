/*
 * Shows a form that encodes the current saved image once, when constructed, and uploads it to a
 * web gallery with the entered user name and password. The constructor picks an encoder from
 * P.saveformat, and the encoder stores the bytes, MIME subtype and extension in fields.
 * commandAction later reads these fields to build a MultipartUpload and shows the server reply in
 * resultField. A reply that starts with "http" is treated as the uploaded image's link, and
 * resultText carries that state to the back and site commands. Config.user and Config.pass are
 * overwritten from the fields on each upload.
 */
package upload;

import Main.L;
import Main.P;
import Main.PPM;
import Main.Config;

import app.image.ImageUtils;

import app.gif.GifEncoder;
import util.Globals;

import image.IndexedPngEncoder;
import image.PngEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class UploadForm extends Form
  implements CommandListener
{
  private Displayable returnScreen;
  private String resultText = "";

  /**
   * These are the defaults kept if no encoder runs. Each encode method sets both together, so the
   * MIME subtype and the file extension stay matched.
   */
  private String imageType = "png";
  private String fileExtension = "png";

  /**
   * Stays empty when P.saveformat matches no case, or when an encoder fails before assigning it;
   * an empty file part is then uploaded.
   */
  private byte[] imageData = new byte[0];

  private Command siteCommand = new Command(L.str[121], Command.HELP, 2);
  private Command backCommand = new Command(L.str[L.Back], Command.BACK, 3);
  private Command uploadCommand = new Command(L.str[L.Ok], Command.OK, 1);
  private TextField userField = new TextField(L.str[L.user], Config.user, 30, TextField.ANY);

  private TextField passField = new TextField(L.str[L.pass], Config.pass, 30, TextField.PASSWORD);

  private TextField resultField = new TextField("", L.str[L.rega] + "\nThanks to night_coder\n" + Globals.anm1 + String.valueOf(83) + ".example", 1024, 0);

  public UploadForm(Displayable d)
  {
    super(L.str[L.gal]);
    this.returnScreen = d;
    // Formats 3 and 4 both produce GIF. Formats 1, 2 and 5 produce PNG, with quality below 20
    // choosing PngEncoder and anything higher the indexed encoder. For example, saveformat 2 with
    // quality 50 runs encodePngStream.
    switch (P.saveformat) {
    case 0:
      encodeJpeg(P.saveimage, P.savequality );
      break;
    case 4:
      encodeGif(P.saveimage, P.savequality );
      break;
    case 3:
      encodeGif(P.saveimage, P.savequality );
      break;

    case 1:case 2:case 5:
      if (P.savequality < 20) {
        encodePng(P.saveimage);
      }
      else
       encodePngStream(P.saveimage);
    }

    // Runs after encoding, so the count is the final size, and any encoder error text already
    // placed in the field stays above it.
    resultField.setString(resultField.getString() + "\n" + imageData.length + " bytes");
    append(this.userField);
    append(this.passField);
    append(this.resultField);
    addCommand(this.uploadCommand);
    addCommand(this.backCommand);
    addCommand(this.siteCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d)
  {
    // The command checks are separate ifs rather than one chain. After a successful upload, Back
    // goes to the midlet's ed screen instead of the screen that opened the form.
    if ((c == this.backCommand) && (this.resultText.startsWith("http"))) {
      PPM.dsp.setCurrent(PPM.midlet.ed);
    } else if (c == this.backCommand) {
      PPM.dsp.setCurrent(this.returnScreen);
    }

    if (c == this.siteCommand) {
      try {
        // The link from the last reply is opened only when both stored credentials are longer than
        // one character and the upload succeeded. Otherwise the site's root page is requested.
        if ((Config.user.length() > 1) && (Config.pass.length() > 1) && (this.resultText.startsWith("http")))
          PPM.midlet.platformRequest(this.resultText);
        else
          PPM.midlet.platformRequest("http://" + Globals.anm1 + String.valueOf(83) + ".example/");
      }
      catch (ConnectionNotFoundException exception) {
        // If the platform cannot handle the request, the form stays shown.
        PPM.dsp.setCurrent(this);
      }
    }

    if ((c == this.uploadCommand) || (c == List.SELECT_COMMAND)) {
      // Only commands fired on this form start an upload.
      if (d == this)
        try {
          Config.user = this.userField.getString();
          Config.pass = this.passField.getString();

          Hashtable params = new Hashtable();
          // Only the user name is transliterated; the password is sent as typed.
          params.put("user", transliterate(Config.user));
          params.put("pass", Config.pass);
          params.put("ppm_value", Globals.p7 + Globals.p7 + "7m7");
          // The file part is named fail, and its filename and Content-Type follow whichever
          // encoder ran in the constructor.
          MultipartUpload up = new MultipartUpload("https://" + Globals.anm1 + String.valueOf(83) + ".example/gallery/mup.php", params, "fail", "original_filename." + this.fileExtension, "image/" + this.imageType, this.imageData);

          // Try every send mode until the server answers with a link
          for (int i = 0; i <= 7; i++) {
            this.resultText = up.send((byte)i);
            if (this.resultText.startsWith("http"))
              i = 8;
          }
          // If all eight modes fail, the last reply, including any error text from send, is shown
          // with the not-uploaded message appended.
          if (!this.resultText.startsWith("http"))
            this.resultText += L.str[L.fnu];
          this.resultField.setString(this.resultText);
        }
        catch (Exception ex) {
          this.resultField.setString(ex.toString() + this.resultText);
          ex.printStackTrace();
        }
    }
  }

  /**
   * Replaces each character found in the from table with the string at the same index in to,
   * copies any other character unchanged, and lowercases the whole result. The two arrays must
   * stay aligned index for index. For example, "Иван" becomes "Ivan" and then "ivan". Matching is
   * a linear scan of the table for each input character.
   */
  private static String transliterate(String stringIn)
  {
    String stringOut = "";
    String[] from = { "а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ь", "ы", "э", "ю", "я", "А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ь", "Ы", "Э", "Ю", "Я" };

    String[] to = { "a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "w", "sh", "", "", "y", "x", "yu", "ya", "A", "B", "v", "G", "D", "E", "YO", "ZH", "Z", "I", "J", "K", "L", "M", "N", "O", "P", "R", "S", "T", "U", "F", "H", "C", "CH", "w", "SH", "", "", "Y", "X", "YU", "YA" };

    for (int i = 0; i < stringIn.length(); i++)
    {
      int j = 0;
      for (; j < from.length; j++) {
        String s = stringIn.substring(i, i + 1);
        if (s.equals(from[j])) {
          stringOut += to[j];
          break;
        }
      }
      // j reaching from.length means the inner loop ended without a break, so no table entry
      // matched.
      if (j == from.length)
        stringOut += stringIn.substring(i, i + 1);
    }
    return stringOut.toLowerCase();
  }
  
  private void encodeJpeg(Image image, int quality)
  {
    try {
      this.imageType = "jpeg";
      this.fileExtension = "jpg";
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      // The encoder is used only for its construction, which writes into bs; the bytes are read
      // from bs afterwards.
      new JpegEncoder(image, quality, bs);
      bs.flush();
      this.imageData = bs.toByteArray();
      bs.close();
      System.gc();
    }
    catch (Throwable ex) {
      // Catching Throwable also covers OutOfMemoryError on large images. The error text goes to
      // resultField, and imageData keeps its previous value.
      this.resultField.setString(ex.toString());
    }
  }
  
  private void encodeGif(Image image, int quality)
  {
    try {
      this.imageType = "gif";
      this.fileExtension = "gif";
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      GifEncoder encoder = new GifEncoder();
      encoder.start(output);
      encoder.setQuality(quality);
      encoder.setTransparent(ImageUtils.color(255, 101, 216, 33));
      // The frame handed to the encoder has every pixel either opaque or replaced by one fixed
      // colour, so no partial alpha reaches it.
      encoder.addFrame(thresholdAlpha(image));
      encoder.finish();
      this.imageData = output.toByteArray();
      output.flush();
      output.close();
    }
    catch (Throwable ex)
    {
      this.resultField.setString(ex.toString());
    }
  }
  
  private void encodePng(Image image)
  {
    try {
      this.imageType = "png";
      this.fileExtension = "png";

      // The second argument is true only when savequality is 0; this encoder is reached only for
      // qualities below 20.
      PngEncoder encoder = new PngEncoder(image, P.savequality == 0);
      this.imageData = encoder.pngEncode();

      System.gc();
    }
    catch (Throwable ex) {
      this.resultField.setString(ex.toString());
    }
  }
  
  private void encodePngStream(Image image)
  {
    try {
      this.imageType = "png";
      this.fileExtension = "png";
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      IndexedPngEncoder encoder = new IndexedPngEncoder();

      DataOutputStream dataOut = new DataOutputStream(output);

      // Closing the DataOutputStream before reading output makes sure any buffered bytes have been
      // written through to it.
      encoder.encode(image, dataOut);
      dataOut.close();
      this.imageData = output.toByteArray();
      output.close();

      System.gc();
    }
    catch (Throwable ex) {
      this.resultField.setString(ex.toString());
    }
  }
  
  // Pixels with alpha up to 128 become the GIF transparent key colour, the rest turn opaque
  private static Image thresholdAlpha(Image image)
  {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixels = new int[w * h];

    // Reads the whole image as packed ARGB ints with a row stride of w.
    image.getRGB(pixels, 0, w, 0, 0, w, h);

    for (int i = 0; i < pixels.length; i++) {
      // The unsigned shift keeps alpha in 0..255. For example, alpha 0x80 (128) is replaced, while
      // 0x81 keeps its RGB and has alpha forced to 255.
      int a = pixels[i] >>> 24;
      int r = pixels[i] >> 16 & 0xFF;
      int g = pixels[i] >> 8 & 0xFF;
      int b = pixels[i] & 0xFF;

      if (a <= 128)
      {
        pixels[i] = -10102751;
      }
      else
        pixels[i] = (0xFF000000 | r << 16 | g << 8 | b);
    }
    // With processAlpha false the alpha bytes are ignored, so the replacement colour is the only
    // marker of formerly transparent pixels.
    return Image.createRGBImage(pixels, w, h, false);
  }
}
