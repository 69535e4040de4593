package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import upload.Encoding;

/**
 * Edits the ID3v1 tag, the last 128 bytes of an MP3 file. The tag is kept in a static buffer and
 * written back over the same bytes.
 */
public final class TagEditForm extends Form implements CommandListener
{
	public Displayable returnScreen;
	public static byte[] tagBuffer = null;
	/**
	 * Byte position where the tag is written on save. It is the start of an existing tag, or the
	 * file length when a new tag must be appended.
	 */
	public int tagOffset = 0;
	public String  filePath = "";
	public static String charset = "windows-1251";
	
	public TextField titleField;
	public TextField artistField;
	public TextField albumField;
	public TextField yearField;
	public TextField commentField;
	public TextField trackField;

	public TagEditForm(String filePath, Displayable returnScreen) throws IOException
	{
		super(Strings.text[113]);

		int track = 1;
		this.filePath = filePath;
		this.returnScreen = returnScreen;

		InputConnection fc = (InputConnection) Connector.open
				("file:///"+filePath, Connector.READ);
		
		InputStream is = fc.openInputStream();

		// Only files longer than 128 bytes are checked for a tag. For shorter files the offset
		// is the file length.
		if (is.available() > 128)
		{		
			// A file of 1000 bytes gives an offset of 872, the start of the last 128 bytes.
			tagOffset = is.available() - 128;
			is.skip(tagOffset);
			tagBuffer = new byte[128];
			is.read(tagBuffer);
			
			if (tagBuffer[0] == 'T' &&
				tagBuffer[1] == 'A' &&
				tagBuffer[2] == 'G')
			{
				// The track number is in byte 126 (ID3v1.1). Masking reads it as 0..255 rather
				// than a signed byte.
				track = tagBuffer[126] & 0xFF;
				
				// Zero bytes in the text fields become spaces so decoding sees plain padding.
				// Bytes 125..127 (zero marker, track, genre) are left as they are.
				for (int i=0x3; i<125; i++) // remove all NULL's
				{
					if (tagBuffer[i] == 0)
					{
						tagBuffer[i] = 32;
					}
				}
	
			}
			else // not MP3 tag
			{
				tagBuffer = null;
				// With no tag present, the new tag is appended after the file's last byte. For a
				// 1000-byte file the offset becomes 1000.
				tagOffset += 128;
			}
		}
		else // too short for a tag: a new one is appended, as above
		{
			tagBuffer = null;
			tagOffset = is.available();
		}
		
		is.close();
		fc.close();
		
		// Field offsets follow ID3v1: title at 3, artist at 33, album at 63, year at 93 and
		// comment at 97. The comment is 28 bytes because it leaves room for the track bytes.
		titleField   = new TextField(Strings.text[114], 	decodeText(tagBuffer, 0x03, 30), 30, TextField.ANY);
		artistField  = new TextField(Strings.text[115], decodeText(tagBuffer, 0x21, 30), 30, TextField.ANY);
		albumField   = new TextField(Strings.text[116], 	decodeText(tagBuffer, 0x3F, 30), 30, TextField.ANY);
		yearField    = new TextField(Strings.text[117], 	decodeText(tagBuffer, 0x5D, 4 ), 4,  TextField.NUMERIC);
		trackField   = new TextField(Strings.text[119], String.valueOf(track), 3, TextField.NUMERIC);
		commentField = new TextField(Strings.text[118], decodeText(tagBuffer, 0x61, 28), 28, TextField.ANY);

		append(titleField);
		append(artistField);
		append(albumField);
		append(yearField);
		append(trackField);
		append(commentField);

		addCommand(new Command(Strings.text[20], Command.OK, 1));
		addCommand(new Command(Strings.text[41], Command.CANCEL, 2));
		setCommandListener(this);
	}
	
	/**
	 * Read text value from tag buffer.
	 */
	private static String decodeText(byte[] tag, int offset, int count)
	{
		if (tag != null)
		{
			// Trailing spaces and zeros are trimmed from the field. A field holding only padding
			// gives an empty string.
			int last = offset+count-1;
			
			// remove all unnecessary spaces and NULL's
			while (last >= offset && (tag[last] == 32 || tag[last] == 0)) last--; 

			// Decoding errors give an empty field rather than stopping the form from opening.
			try
			{			
				String s = Encoding.decode(tag, offset, last - offset + 1, charset);
				System.out.println(s.length());
				return s;
			} 
			catch (Exception e) 
			{}
 
			return "";
		}
		return "";
	}
	
	/**
	 * Write string value into the tag buffer, padding with zeros.
	 */
	private static void encodeText(byte[] tag, String val, int offset, int count)
	{
		if (tag != null)
		{
			try
			{
				// Text longer than the field is cut to count bytes, and shorter text is
				// zero-padded. Neighbouring fields are never overwritten.
				byte[] bb = Encoding.encode(val, charset);
				int i=0;
				for (; i<bb.length && i<count; i++)
				{
					tag[offset+i] = bb[i];
				}
				for (;i<count; i++)
				{
					tag[offset + i] = 0;
				}
			} 
			catch (Exception e) {}
		}
	}
	
	public final void commandAction(Command c, Displayable d) 
	{	
		int ct = c.getCommandType();

		if (ct == Command.OK)		// save to source file
		{
			// Without an existing tag, a fresh zeroed buffer is used. Any byte not set below stays
			// zero.
			if (tagBuffer == null)	// if no MP3 tag found, create it at end of file.
				tagBuffer = new byte[128];

			tagBuffer[0] = 'T';		// TAG prefix
			tagBuffer[1] = 'A';
			tagBuffer[2] = 'G';

			tagBuffer[0x7f] = 20;	// genre = 20

			// A zero at 125 followed by a track byte marks the comment as 28 bytes with a track
			// number (ID3v1.1).
			tagBuffer[0x7d] = 0;	// zero byte before the track number

			encodeText(tagBuffer, titleField.getString(),   3, 30); // Title
			encodeText(tagBuffer, artistField.getString(), 33, 30); // Artist
			encodeText(tagBuffer, albumField.getString(),  63, 30); // Album
			encodeText(tagBuffer, yearField.getString(),   93,  4); // Year
			
			encodeText(tagBuffer, commentField.getString(), 0x61,28); // Comment
			
			// A cleared track field stores 0, which ID3v1.1 reads as no track number.
			int tn = 0;
			try
			{
				tn = Integer.parseInt(trackField.getString());
			}
			catch (NumberFormatException e) {}
			
			// Only the low 8 bits are kept, so 300 is stored as 44.
			tagBuffer[0x7e] = (byte) tn;						// write TrackNo (byte type)

			try
			{
				FileConnection fc = (FileConnection) Connector.open
						("file:///"+filePath);

				// Writing starts at tagOffset, so an existing tag is overwritten in place and a
				// new one extends the file.
				OutputStream os = fc.openOutputStream(tagOffset);
				os.write(tagBuffer);
				
				os.close();
				fc.close();
	
				FtpMid.dsp.setCurrent(returnScreen); // successful write
			} 
			catch (Exception e)
			{
				Alert alert = new Alert(Strings.text[22], 
						e.getClass().getName() + ": " + e.getMessage(), null, AlertType.ERROR);
				alert.setTimeout(3000);
				FtpMid.dsp.setCurrent(alert, returnScreen);
			}
		} 
		else
		{
			FtpMid.dsp.setCurrent(returnScreen);
		}
	}
}
