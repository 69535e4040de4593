/*
 * Shows a text file as a scrollable page on a canvas, and lets the user edit a byte range of it,
 * search it and write it back to the file. Bytes come from an InputStream into a ByteStream buffer
 * and are decoded by a CharReader. fillPage, readLine and readLineBack cut the decoded characters
 * into lines that fit the screen width and record each line's starting byte offset in lineOffsets;
 * pageStart and pageEnd bound the visible page. After each navigation step the buffer position is
 * left at pageEnd, and scrollDown and refreshPage read on from there. Edits replace bytes in the
 * buffer and set modified, so leaving the viewer first asks whether to save.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import upload.ByteStream;
import upload.CharReader;
import upload.Encoding;

public final class FileViewer extends BaseScreen implements CommandListener
{
    
    //внутренние переменные
    public Displayable previous;

    /**
     * Holds the file's bytes and a read cursor; page offsets, searches and edits are all byte
     * positions in it.
     */
    public ByteStream buffer = null; //буфер ввода
    /**
     * Decodes characters from buffer in the current encoding; readLine steps it forward and
     * readLineBack steps it backward.
     */
    public CharReader reader = null; //文件阅读器
    /**
     * Passed as the size argument of each new ByteStream, and added to the text box capacity so
     * the user can type that many more characters than the loaded text has.
     */
    public static int maxLength = 2048; //最大长度的读取缓冲区
    /**
     * Charset name used to decode the page, encode search text and re-encode edits; detectEncoding
     * fills it when no encoding is given at open.
     */
    public String encoding = null;

    //当前页首尾的偏移量
    public int pageStart;
    /**
     * Byte offset just past the last shown line; fillPage sets it equal to
     * lineOffsets[linesPerPage].
     */
    public int pageEnd;

    //всякие параметры
    public int fontIndex = 1;
    public String fileName;
    /**
     * Number of text rows on the page; lines has this length and lineOffsets one more, so its last
     * entry marks where the next page begins.
     */
    private int linesPerPage;

    public int width;
    public int height;
    public Font font;
    public int lineHeight;
    /**
     * Width lookup for the current font, used to measure each character while lines are wrapped;
     * replaced whenever the font changes.
     */
    public app.cache.FontWidthCache charWidths;
    public String[] lines;
    /**
     * lineOffsets[i] is the byte offset where lines[i] starts; the scroll methods shift this array
     * together with lines so the pairs stay matched.
     */
    public int[] lineOffsets;
    public boolean wrapLines = true;

    //true - полноэкранный режим без полей
    public boolean fullScreen;
    /**
     * Pixels reserved above the text: 20 in windowed mode and 0 in full screen; the scroll bar and
     * header drawing use it as well.
     */
    public int topMargin;
    public int bottomMargin;

    //переменные для режима выделения
    public int selectionStart;
    /**
     * Byte range that was loaded into the editor; saveEdit replaces bytes starting at selectFrom.
     */
    public int selectFrom;
    public int selectTo;

    //переменные для редактора
    public String editText = null;
    public TextBox editBox;
    public TextBox searchBox;

    public Command cmdOk = new Command(Strings.text[13], Command.BACK, 2);
    public Command cmdClear = new Command(Strings.text[21], Command.ITEM, 3);
    public Command cmdToCyrillic = new Command("Abc->Абц", Command.ITEM, 4);
    public Command cmdToLatin = new Command("Абц->Abc", Command.ITEM, 5);
    private Alert alert;
    public static String currentPath;
    /**
     * Set at open time; it adds the "..." marker in windowed mode and makes the editor's search
     * command write the edit into the buffer.
     */
    private boolean truncated;
    public FileConnection fileConnection;
    /**
     * Set by detectEncoding for names ending in "cdf"; the buffer is then converted by
     * convertEncoding after opening and again before saving.
     */
    private boolean cdfMode;
    /**
     * Encoded form of the last search; releasing key 9 searches for it again, and it stays null
     * until a search is made.
     */
    private byte[] searchBytes;
    private String searchText = "";
    /**
     * In the search box this starts a search; in the editor of a truncated view it writes the edit
     * back into the buffer.
     */
    public Command cmdSearch = new Command(Strings.text[40], Command.ITEM, 1);
    public Command cmdYes = new Command(Strings.text[18], Command.ITEM, 2);
    public Command cmdNo = new Command(Strings.text[19], Command.BACK, 1);
    /**
     * When true, closing the viewer goes to WaitScreen instead of the previous screen.
     */
    public boolean inArchive = false;
    /**
     * Set by saveEdit; the exit keys check it to decide whether to ask about saving.
     */
    public boolean modified = false;

    //конструктор
    public FileViewer()
    {
        inArchive=false;

        // Full-screen canvas mode is switched on before width and height are read, so they cover
        // the whole display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        //определяем размеры и шрифты
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        lineHeight = font.getHeight();
        charWidths = app.cache.FontWidthCache.getCache(font);
        // Temporary count; setFullScreen(false) below recomputes it with the margins. With height
        // 320 and font height 16: (320-30)/16-1 = 18-1 = 17.
        linesPerPage = (height - 30) / font.getHeight() - 1;

        lines = new String[linesPerPage];
        lineOffsets = new int[linesPerPage+1];

        selectionStart = -1; //не установлено начало выделения
        buffer = null;
        reader = null;
        
        // fullScreen is set to true first so that setFullScreen(false) sees a change and runs its
        // body; without this the margins would stay 0 and the arrays would not be sized for
        // windowed mode.
        fullScreen = true;
        setFullScreen(false); //инициализация в режиме с полями
    }

    /**
     * Recomputes the metrics and arrays after a font change, then drops back to windowed mode.
     * Because buffer is set by then, setFullScreen refills the page from pageStart with the new
     * font.
     */
    private void relayout()
    {
        lineHeight = font.getHeight();
        charWidths = app.cache.FontWidthCache.getCache(font);
        
        linesPerPage = (height - 30) / font.getHeight() - 1;

        lines = new String[linesPerPage];
        lineOffsets = new int[linesPerPage+1];

        selectionStart = -1; //не установлено начало выделения
        
        fullScreen = true;
        setFullScreen(false); //инициализация в режиме с полями
    }

    private void setFullScreen(boolean full)
    {
        if (fullScreen!=full)
        {
            fullScreen = full;

            if (!fullScreen)
            {
                 topMargin=20;
                 bottomMargin=8;
             }
             else
             {
                 topMargin=bottomMargin=0;
             }
             // Each row takes lineHeight+1 pixels in paint, and one row is kept in reserve. With
             // height 320, font height 16 and margins 20+8: (320-28-2)/16-1 = 18-1 = 17 rows; in
             // full screen, (320-2)/16-1 = 18 rows.
             linesPerPage = (height -topMargin-bottomMargin - 2) / font.getHeight() - 1; //перевычислим количество строк на страницу

            lines = new String[linesPerPage];
            lineOffsets = new int[linesPerPage+1];

            // The new arrays are empty, so the page is read again from pageStart; the seek is
            // needed because the buffer position sits at the old pageEnd. Any exception is ignored
            // and leaves the page blank.
            if (buffer != null)
            {
                try
                {
                    buffer.seek(pageStart);
                    fillPage(wrapLines);
                }
                catch (Exception e)
                {
                }

            }
        

            repaint();
        }
    }

    public final boolean openStream(InputStream in, String enc)
    {
        return openStreamWithMode(in,enc,false);
    }

       /**
        * Loads a stream into a new ByteStream, picks the encoding when enc is null, builds the
        * reader, shows the first page and makes this canvas current. Returns true on success; if
        * any step throws, the exception is printed and false is returned.
        */
       public final boolean openStreamWithMode(InputStream in, String enc,boolean isTruncated)
    {
        this.truncated=isTruncated;

        selectionStart = -1; //выключим выделение
        clearPage();

        if (buffer != null)
        {
            buffer = null;
        }

        try
        {
            buffer = new ByteStream(this.maxLength, in,isTruncated);
            
            // A null encoding means auto-detect; detectEncoding writes the field, which is then
            // copied into enc.
            if (enc == null)
            {
            	detectEncoding();
            	enc = encoding;
            }

            this.encoding = enc;

				reader = new CharReader(buffer, this.encoding);
            // The FileConnection opened by openPath is closed here, once the ByteStream has been
            // built from its stream.
            if(fileConnection!=null)
            {
                try {
                    fileConnection.close();
                }
                catch (IOException ioe){

                }
                fileConnection=null;
            }
            
            // The cdf conversion rewrites buffer.data, so it has to run before the first page is
            // read.
            if (cdfMode)
            {
            	convertEncoding(true);
            }

            // With no stream, as openFile passes, no page is read; openFile goes straight to the
            // editor instead.
            if (in != null)
            {
            	fillPage(wrapLines);
                repaint();
            }

           FtpMid.dsp.setCurrent(this);
			
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Defaults to windows-1251. A UTF-8 byte-order mark at the start selects UTF-8 and returns 3,
     * its length; otherwise UTF-8 is chosen when the name ends in "class" or containsCyrillic
     * finds a match. A name ending in "cdf" overrides this with windows-1251 and cdfMode. Needs
     * fileName set beforehand.
     */
    private int detectEncoding() throws IOException
    {
    	int res = 0;
    	encoding = "windows-1251";
    	if ((buffer.length() >= 3)
    			&& (buffer.data[0] == (byte) 0xef)
    			&& (buffer.data[1] == (byte) 0xbb)
    			&& (buffer.data[2] == (byte) 0xbf))
    	{
    		encoding = "UTF-8";
    		res = 3;
    	}
        else 
        {
        	// The non-short-circuit | means containsCyrillic runs even when the name already ends
        	// in "class".
        	if ((containsCyrillic()) | (fileName.endsWith("class")))
        	{
        	   encoding = "UTF-8";
        	}
        }
        
    	if (fileName.endsWith("cdf"))
        {
			encoding = "windows-1251";
			cdfMode = true;
	    }
		return res ;
    }

    /**
     * Searches the buffer for the UTF-8 bytes of each of these 18 Cyrillic letters and returns
     * true if at least one is found. An empty buffer returns false without searching.
     */
    private boolean containsCyrillic()
    {
    	if (buffer.available() <= 0)
        {
    		return false;
    	}
    	String letters = "АЕИЙОУЭЮЯаеийоуэюя";
    	int count = 0;
        for (int i=0; i < letters.length(); i++) 
        {
        	try
        	{
				if (buffer.find(Encoding.encode("" + letters.charAt(i), "UTF-8")))
				{
					++count;
				}
			}
        	catch (UnsupportedEncodingException e)
        	{
				e.printStackTrace();
			}
        	// Each search moves the cursor, so it is reset to 0 and the next letter is searched
        	// from the start.
        	buffer.cursor = 0;
		}
        
        if (count != 0)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }

    /**
     * Opens a file by path without reading a stream: the buffer is built from a null stream in
     * truncated mode, and the editor is opened on the empty range 0..0.
     */
    public final void openFile(String currentFilePath, String codePage){
        currentPath=currentFilePath;
        encoding=codePage;

        inArchive=true;
        fileName=currentPath.substring(currentPath.lastIndexOf('/') + 1);
        openStreamWithMode(null, encoding,true);
        openEditor(0, 0);
    }

    public final void openPath(final String path)
    {
    	currentPath=path;

        fileName=currentPath.substring(currentPath.lastIndexOf('/') + 1);


        Thread opener=new Thread(new Runnable(){
            public final void run()
            {
                try
                {

                    int pos=FileOps.findPathPrefixEnd(currentPath);
                    if(pos>=0)
                    {
                        InputStream in = FileOps.openArchiveEntry(currentPath.substring(pos));
                        openStream(in, null);
                    }
                    else
                    {
                        try
                        {
                            fileConnection = (FileConnection) Connector.open("file:///"+currentPath);
                            
                            InputStream in = fileConnection.openInputStream();
                            
                            openStreamWithMode(in, null,true);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                	System.out.println("Exception with message: "+e.getMessage());
 				e.printStackTrace();
                }
            }
            });

        opener.start();
    	
    	
    	}

    /**
     * Releases the buffer and returns to the screen that should follow. An archive view goes to
     * WaitScreen; otherwise the saved previous screen is shown and then cleared so it is not
     * reused; failing both, the file selector is shown.
     */
    private void closeView()
    {
        cdfMode = false;
    	if(buffer!=null){
            try
            {
                buffer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            buffer=null;
        }
        if(inArchive)
        {
            WaitScreen.show();
            inArchive=false;
            return;
        }
        if(previous!=null)
        {
            FtpMid.dsp.setCurrent(previous);
            previous=null;
            return;
        }
        FtpMid.dsp.setCurrent(FtpMid.FileSelect);
        return;
    }

    /**
     * Reads characters from the current position until a line feed, the end of data (0xFFFF), or
     * until the summed widths reach width-7; carriage returns are dropped. Returns null when
     * nothing is left. On a wrap it ends the line after its last space and moves the position back
     * so the cut characters begin the next line.
     */
    private String readLine(boolean doWrap)
    {
        String s = "";

        int maxWidth = width - 7;

        int checkPos = 0;
        int nextChar = 0xFFFF;
        int lastSpace = -1;
        int cut = 0;
        int charWidth=0;
        int textWidth=0;

        try
        {
            if ((buffer == null) || (buffer.available() <= 0))
            {
                return null;
            }
            while (true)
            {
                nextChar = reader.next();
                if ((nextChar != 0xFFFF) && (nextChar != 0x0D))
                {
                    s += (char)nextChar;
                    charWidth=charWidths.charWidth((char)nextChar);
                    textWidth+=charWidth;
                }
                if ((nextChar == 0xFFFF) || (nextChar == 0x0A))
                {
                    doWrap = false;
                    break;
                }
                if (nextChar == 0x20)
                {
                    // lastSpace counts the characters read after the most recent space, so it is
                    // exactly how many characters must be cut to break at that space.
                    lastSpace=0;
                } else if(lastSpace>=0) lastSpace++;
                if (textWidth >= maxWidth)
                {
                    break;
                }
            }

            //переносим по последнему пробелу или отрезаем не влезший символ
            if (doWrap && (lastSpace >= 0))
            {
                cut += lastSpace;
            }
            else if ((textWidth > maxWidth) && (nextChar != 0x20))
            {
                cut += 1;
            }
            if (cut>0)
            {
                s = s.substring(0, s.length() - cut);
                // The seek treats every encoding other than UTF-8 as one byte per character; UTF-8
                // characters have varying byte lengths, so the reader steps back one character at
                // a time instead.
                if (encoding.compareTo("UTF-8") != 0)
                {
                    buffer.seek(buffer.position() - cut);
                }
                else
                {
                    for (int j=0; j<cut; j++)
                    {
                        reader.prev();
                    }
                }
            }

            return s;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Reads one line backward from the current position, putting characters in front of s, and
     * leaves the position at the start of the returned line. The line feed just before the
     * position is taken in first (s has length 1 then); the next line feed ends the loop and is
     * cut off.
     */
    private String readLineBack(boolean doWrap)
    {
        String s = "";

        int maxWidth = width - 7;

        int nextChar = 0xFFFF;
        int checkPos = -1;
        int lastSpace=-1;
        int cut = 0;
        int charWidth=0;
        int textWidth=0;

        try
        {
            if ((buffer == null) || (buffer.position() <= 0))
            {
                return null;
            }
            while (true)
            {
                nextChar = reader.prev();
                if ((nextChar != 0xFFFF) && (nextChar != 0x0D))
                {
                    s = (char)nextChar+s;
                    charWidth=charWidths.charWidth((char)nextChar);
                    textWidth+=charWidth;
                }
                // && binds tighter than ||, so this stops at the end of data, or at a line feed
                // once s has more than one character.
                if ((nextChar == 0xFFFF) || (nextChar == 0x0A ) && (s.length()>1))
                {
                    doWrap = false;
                    break;
                }
                // Reading backward, lastSpace is the count from the start of s through the most
                // recent space, so cutting it drops the leading characters and the space itself; a
                // line feed resets it to 0.
                if (nextChar == ' ') lastSpace=1;
                else if(nextChar == 0x0A) lastSpace=0;
                else if(lastSpace>=0)lastSpace++;

                if (textWidth >= maxWidth) break;
            }

            // Example: buffer "ab\ncd\n" with position 6. The reads give "\n", "d\n", "cd\n" and
            // "\ncd\n"; that stops the loop, cut is 1, the result is "cd\n", and the position
            // moves forward to 3.
            if (doWrap && (lastSpace >= 0) && (s.length()>lastSpace))
            {
                cut += lastSpace;
            }
            else if (((textWidth > maxWidth) && (nextChar != 0x20)) || ((nextChar==0x0A) && (s.length()>1)))
            {
                cut += 1;
            }
            if (cut>0)
            {
                s = s.substring(cut,s.length());
                if(encoding.compareTo("UTF-8") != 0)
                {
                    buffer.seek(buffer.position() + cut);
                }
                else
                {
                    for (int j=0; j<cut; j++)
                    {
                        reader.next();
                    }
                }
            }

            return s;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    //заполняем страницу строками до конца экрана
    private void fillPage(boolean doWrap)
    {
        // Reads linesPerPage lines from the current buffer position, so callers seek first. Rows
        // past the end of the data get null. pageStart and pageEnd are taken from the recorded
        // offsets, and the position is left at pageEnd.
        try {
            for (int i=0; i<linesPerPage; ++i) {
                lineOffsets[i] = buffer.position();
                lines[i] = readLine(doWrap);
            }
            lineOffsets[linesPerPage] = buffer.position();
            
            pageStart = lineOffsets[0];
            pageEnd = lineOffsets[linesPerPage];
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the page arrays without moving the buffer.
     */
    private void clearPage()
    {
        for (int i = 0; i < linesPerPage; ++i)
        {
            lineOffsets[i] = 0;
            lines[i] = null;
        }
        lineOffsets[linesPerPage] = 0;
    }

    /**
     * Moves the page up one line: the last row is dropped, the others shift down, and one line is
     * read backward from pageStart into row 0. Nothing happens at the top of the file.
     */
    private void scrollUp()
    {
        try
        {
            if (pageStart>0)
            {
                buffer.seek(pageStart);

                // The old start of the last row becomes the new page end, because that row drops
                // off the page.
                pageEnd=lineOffsets[linesPerPage]=lineOffsets[linesPerPage-1];

                for (int i = linesPerPage - 1; i > 0; --i)
                {
                    lines[i] = lines[i - 1];
                    lineOffsets[i] = lineOffsets[i - 1];
                }
                
                lines[0] = readLineBack(wrapLines);

                pageStart=lineOffsets[0]=buffer.position();
                // The position goes back to pageEnd so that a following scrollDown reads on from
                // the page end.
                buffer.seek(pageEnd);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Moves the page down one line while text remains past pageEnd. The top row is dropped and one
     * line is read from the current position, which the other navigation steps leave at pageEnd.
     */
    private void scrollDown()
    {
        try
        {
            if (pageEnd < buffer.length())
            {
                pageStart=lineOffsets[1];

                for (int i = 0; i < linesPerPage - 1; ++i)
                {
                    lines[i] = lines[i + 1];
                    lineOffsets[i]=lineOffsets[i+1];
                }
                lineOffsets[linesPerPage-1]=lineOffsets[linesPerPage];
                lines[linesPerPage - 1] = readLine(wrapLines);
                pageEnd=lineOffsets[linesPerPage]=buffer.position();
            }
        }
        catch (IOException e)
        {
        }

    }

    /**
     * Seeks to pageStart, steps back linesPerPage lines with no wrapping at spaces, then refills
     * forward with wrapping. The rows can wrap differently in the two passes, so the new page may
     * not end exactly at the old pageStart. At the top of the file readLineBack returns null
     * without moving, so the page starts at 0.
     */
    private void pageBack()
    {
    	try
    	{
    		buffer.seek(pageStart);
    		for (int i = 0; i < linesPerPage; ++i)
    		{
    			readLineBack(false);
    		}
    		fillPage(wrapLines);
    	}
    	catch (Exception e)
    	{
    		return;
    	}
    }
    
    /**
     * Shows the next page: the fill reads on from the current position, which is pageEnd. It does
     * nothing once the page already reaches the end of the data.
     */
    private void refreshPage()
    {
        try
        {
            if (pageEnd < buffer.length())
            {
            	fillPage(wrapLines);
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Decodes the bytes in [from, to) and shows them in an editable TextBox titled with the file
     * name and encoding. Example: from 100 to 612 reads 512 bytes, and the box allows the text
     * length plus maxLength characters. If the read or decode throws, editText becomes null and no
     * editor opens.
     */
    private void openEditor(int from, int to)
    {
        selectFrom = from;
        selectTo = to;

        try {
        	buffer.seek(selectFrom);

            byte[] bytes = new byte[selectTo - selectFrom];
            int num = buffer.read(bytes);
            editText = Encoding.decode(bytes,0,num,encoding);
        }
        catch (Exception e)
        {
            editText = null;
            return;
        }

        editBox = new TextBox(fileName + "   " + encoding, editText, editText.length() + maxLength, TextField.ANY);

        editBox.addCommand(cmdOk);
        editBox.addCommand(cmdSearch);
        editBox.addCommand(cmdClear);

		if (Flags.cyrillicCommands)
        {
        	editBox.addCommand(cmdToCyrillic);
	        editBox.addCommand(cmdToLatin);
		}
        editBox.setCommandListener(this);
		FtpMid.dsp.setCurrent(editBox);
    }

    /**
     * Writes the editor's text back into the buffer in place of the original range and refills the
     * page from there. The number of old bytes comes from re-encoding editText rather than from
     * selectTo: with selectFrom 100 and editText encoding to 40 bytes, bytes 100..139 are replaced
     * by the encoded new text.
     */
    private void saveEdit()
    {
    	// modified is set before the null check, so the exit keys ask about saving even if no
    	// editor was open.
    	modified = true;
        byte[] text = null;
    	if (editBox == null)
    	{
    		return;
    	}
    	String newText = editBox.getString();
    	
        int startPos, newEnd, oldEnd;
        
        try
        {
            startPos = selectFrom;
            oldEnd = startPos + Encoding.byteLength(editText, encoding);
            newEnd = startPos + Encoding.byteLength(newText, encoding);
        }
        catch (UnsupportedEncodingException e1)
        {
            return;
        }

        try 
        {
			text = Encoding.encode(newText, encoding);
		}
        catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

        buffer.replace(selectFrom, oldEnd - selectFrom, text);

        try
        {
        	buffer.seek(selectFrom);
        }
        catch (Exception e1)
        {
			e1.printStackTrace();
		}

        // After the replace, the whole backing array is treated as content, and limit and size are
        // set to its length.
        buffer.limit = buffer.size = buffer.data.length;

        fillPage(wrapLines);
    }

    /**
     * Returns to the viewer and drops both text boxes; it does nothing when neither box is open.
     */
    private void closeEditor()
    {
        if (editBox == null)
        {
            if (searchBox == null)
            {
                return;
            }
        }

        FtpMid.dsp.setCurrent(this);
        repaint();

        editBox = null;
        searchBox = null;
        editText = null;
    }

    /**
     * Draws the rows, the header and footer in windowed mode, and a scroll bar at the right edge.
     * Row i is drawn at topMargin+2+i*(lineHeight+1). Byte offsets map to bar pixels in proportion
     * to the buffer length: with 292 pixels, pageStart 1000, pageEnd 1500 and length 4000, the bar
     * runs from topMargin+73 to topMargin+109.
     */
    public final void paint(Graphics g)
	{
		// очищаем экран
		g.setColor(Colors.themeBackColor);		
		g.fillRect(0, 0, width, height);
        
		g.setColor(Colors.themeForeColor);
		g.setFont(font);
		for (int i = 0; i < linesPerPage; ++i)
        {
        	if (lines[i] != null)
        	{
                g.drawString(lines[i], 2, topMargin+2+i*(lineHeight+1) , Graphics.TOP | Graphics.LEFT);
        	}
        }
        if (!fullScreen)
        {
            //верхняя панель: значок и имя файла
            Sprites.draw(g, 4, (topMargin-16)/2, (topMargin-16)/2);

            g.setColor(Colors.themeForeColor);
            g.drawString(fileName, (topMargin+16)/2+2, (topMargin-lineHeight)/2, Graphics.TOP | Graphics.LEFT);

            g.drawLine(0,topMargin-1,width,topMargin-1);

            g.drawLine(0,height-bottomMargin,width,height-bottomMargin); //margin bottom

            //крестик в правом нижнем углу
            g.setColor(Colors.themeForeColor);
            g.drawLine(width-bottomMargin+2,height-bottomMargin+2,width-bottomMargin+6,height-bottomMargin+6);
            g.drawLine(width-bottomMargin+6,height-bottomMargin+2,width-bottomMargin+2,height-bottomMargin+6);
            
            if (truncated){
                g.drawString("...", 3, height-lineHeight-1, Graphics.TOP | Graphics.LEFT);	
            }
        }
        //анализ положения страницы
        g.drawLine(width-3,topMargin,width-3,height-bottomMargin);

        int sizePix = height-topMargin-bottomMargin;
        int beginPix=0;
        int endPix=0;

        //для положения всего файла берется полный размер файла
        try
        {
            // A null buffer or zero length throws here; the exception ends the paint before the
            // bar and the selection are drawn.
            beginPix+=topMargin+sizePix*pageStart/buffer.length();
            endPix+=topMargin+sizePix*pageEnd/buffer.length();

            if (endPix> height-bottomMargin) endPix= height-bottomMargin;

        }
        catch (Exception e)
        {
            return;
        }

        g.drawLine(width-2,beginPix,width-2,endPix);
        g.drawLine(width-4,beginPix,width - 4,endPix);


        //анализируем положение выделения
        if (selectionStart>=0)
        {
            // The selection runs from where star was pressed to the current page end, swapped if
            // the user scrolled back past its start, and is drawn over the bar in the error color.
            int from=selectionStart;
            int to=pageEnd;

            if (to<from)
            {
                int tt=from;from=to;to=tt;
            }

            beginPix=endPix=0;

            //для положения всего файла берется полный размер файла
            try
            {
                beginPix+=topMargin+sizePix*from/buffer.length();
                endPix+=topMargin+sizePix*to/buffer.length();

                if (endPix> height-bottomMargin) endPix= height-bottomMargin;

            }
            catch (Exception e)
            {
                return;
            }

            g.setColor(Colors.themeErrorColor);
            g.drawLine(width-2,beginPix,width-2,endPix);
            g.drawLine(width-4,beginPix,width - 4,endPix);
        }
	}
    
    //обработчик комманд
    public final void commandAction(Command c, Displayable d)
    {
    	// Handles commands by source screen. In the search box, OK closes it, and the search
    	// command encodes the text in the current encoding and calls find from the position
    	// openSearch set. On a match the page is filled from where find leaves the cursor and the
    	// box closes; with no match the box stays open.
    	if (d == searchBox)
    	{
    		if (c == cmdOk)
    		{
    			closeEditor();
    		}
    		else
    		{
    			searchText = searchBox.getString();
    			if ((searchText != "") & (c == cmdSearch))
    			{
	    			try 
	    			{
	    				searchBytes = Encoding.encode(searchText, encoding);
	    				if (buffer.find(searchBytes))
	    				{
	    					fillPage(true);
	    					closeEditor();
	    				}
	    			} 
	    			catch (UnsupportedEncodingException e) 
	    			{
	    				e.printStackTrace();
	    			}
    			}
    		}
    		
    		if (c == cmdToCyrillic)
    		{
				// searchText was just read from the box in the branch above, so the
				// transliteration works on what the user typed.
				searchBox.setString(transliterate (true, searchText));
    		}
    		if (c == cmdToLatin)
    		{
				searchBox.setString(transliterate (false, searchText));
    		}
    	}
    
    	if (d == editBox)
    	{
    		// The editor's OK closes it without touching the buffer, and the search command writes
    		// the edit back only in a truncated view; in other views that command is not handled
    		// here.
    		if ((c == cmdSearch) && truncated)
    		{
                saveEdit();
                closeEditor();
    		}
            else if (c == cmdOk)
            {
                closeEditor();
            }
            else
            if (c == cmdClear)
            {
            	editBox.setString("");
            }
            
            
            else 
            	if (c == cmdToCyrillic)
            	{
            		editBox.setString(transliterate (true, editBox.getString()));
            	}
            	else 
            		if (c == cmdToLatin)
            		{
            			editBox.setString(transliterate (false, editBox.getString()));
            		}
    	}
    	// No leaves the viewer without writing anything.
    	if (c == cmdNo)
        {
            closeView();
        }
        // Yes writes buffer.data to currentPath. A cdf view is first converted back, and edited
        // keeps the array from before the conversion so that a failed save can restore what the
        // view showed.
        if (c == cmdYes)
        {
        	byte[] edited = buffer.data;
        	if (cdfMode)
        	{
        		convertEncoding(false);
        	}
        	if (saveFile(currentPath, buffer.data))
        	{
            closeView();        	
        	}
        	else
        	{
        		// A failed save keeps the edited text in the view, and leaving asks again.
        		buffer.data = edited;
        		buffer.limit = buffer.size = edited.length;
        		modified = true;
        		alert = new Alert("", Strings.text[22], null, AlertType.ERROR);
        		alert.setTimeout(3000);
        		FtpMid.dsp.setCurrent(alert, this);
        	}
        }
    }
    
    //обработчики нажатий
    public final void keyPressed(int keyCode)
    {
        // Key 1 jumps to the start of the data by setting the cursor directly and refilling the
        // page.
        if (keyCode == Canvas.KEY_NUM1)
        {
            buffer.cursor = 0;
            pageStart = 0;
            fillPage(wrapLines);
            repaint();
            return;
        }
        else if (keyCode == Canvas.KEY_NUM3)
        {
            // Key 3 cycles through six fonts (small, medium and large, each plain then bold) and
            // lays the page out again with each one.
            ++fontIndex;
            if (fontIndex > 6)
            {
                fontIndex = 1;
            }

            switch (fontIndex)
            {
                case 1:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    relayout();
                    break;
                case 2:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    relayout();
                    break;
                case 3:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    relayout();
                    break;
                case 4:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    relayout();
                    break;
                case 5:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    relayout();
                    break;
                case 6:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    relayout();
                    break;
            }
            
            repaint();

            return;
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            // Places the cursor three bytes before the end (or at the start of a shorter text),
            // so the page shows the tail of the text.
            buffer.cursor = Math.max(0, buffer.size-3);
			fillPage(wrapLines);
			repaint();
            return;
        }
        else if ((keyCode == keyUp) || (keyCode == Canvas.KEY_NUM2))
        {
            scrollUp();
            repaint();
            return;
        }
        else if ((keyCode == keyDown) || (keyCode == Canvas.KEY_NUM8))
        {
            scrollDown();	
            repaint();
            return;
        }
        else if ((keyCode == keyRight) || (keyCode == Canvas.KEY_NUM6))
        {
            refreshPage();
			repaint();
            return;
        }
        else if ((keyCode == keyLeft) || (keyCode == Canvas.KEY_NUM4))
        {
        	pageBack();
			repaint();
            return;
        }
        else if (keyCode == Canvas.KEY_STAR)
        {
            // Star marks the current page start as the selection start, or clears a selection that
            // is already set.
            if (selectionStart<0) selectionStart=pageStart; else selectionStart=-1;

            repaint();

            return;
        }
        else if (keyCode == Canvas.KEY_POUND)
        {
            setFullScreen(!fullScreen); //переключаем полноэкранный режим
            return;
        }
        else if (keyCode == -6)
        {
            if (selectionStart<0)
            {
            	openEditor(pageStart, pageEnd);
            } 
            else
            {
            	int from = selectionStart;
            	int to = pageEnd;
            	selectionStart = -1;
            	
            	if (to < from)
            	{
            		int temp = from;
            		from = to;
            		to = temp;
            	}
            	if (to <= from)
            	{
            		repaint();
            		return;
            	}
            	openEditor(from, to);
            }
        }
        else if ((keyCode == -7)|| (keyCode == -11))
        {

            // modified is cleared before the dialog is shown; Yes and No are handled in
            // commandAction, and a failed save sets it again.
            if(modified)
            {
                modified = false;
                alert=new Alert("", ""+Strings.text[20]+" ?", null, AlertType.INFO);
                alert.addCommand(cmdYes);
                alert.addCommand(cmdNo);
                alert.setCommandListener(this);
                FtpMid.dsp.setCurrent(alert);
                return;
            }
            closeView();
        }
    }

    /**
     * Holding an arrow or 2/4/6/8 repeats the scroll or page step; holding 9 opens the search box.
     */
    public final void keyRepeated(int keyCode)
    {
        if ((keyCode == keyUp) || (keyCode == Canvas.KEY_NUM2))
        {
            scrollUp();
            repaint();
            return;
        }
        else if ((keyCode == keyDown) || (keyCode == Canvas.KEY_NUM8))
        {
            scrollDown();
            repaint();
            return;
        }
        else if ((keyCode == keyRight) || (keyCode == Canvas.KEY_NUM6))
        {
            refreshPage();
			repaint();
            return;
        }
        else if ((keyCode == keyLeft) || (keyCode == Canvas.KEY_NUM4))
        {
        	pageBack();
			repaint();
            return;
        }
        else if (keyCode == Canvas.KEY_NUM9)
        {
			openSearch();
        }
    }    
    
    //обработчики отпусканий
    public final void keyReleased(int keyCode)
    {
        // Before the first search there is nothing to repeat.
        if ((keyCode == Canvas.KEY_NUM9) && (searchBytes != null))
        {
        	// Releasing 9 searches again for the last search bytes, starting from the top of the
        	// current page, and moves the page to the match if one is found.
        	buffer.seek(pageStart);
        	if (buffer.find(searchBytes))
        	{
        		fillPage(wrapLines);
        	}
            repaint();
        }
    }

    //пишем массив в файл
    private static boolean saveFile(String fname, byte[] bytes)
    {
        // Deletes any existing file and creates it again, then writes the whole array. Any
        // exception makes it return false, which commandAction reports with an alert.
        try
        {
        	FileConnection file = (FileConnection) Connector.open("file:///"+fname);
            if (file.exists())
            {
                file.delete();
            }
            file.create();

            OutputStream str = file.openOutputStream();
           str.write(bytes);
            str.close();
            file.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Converts text between Cyrillic and a Latin transliteration using the two parallel tables:
     * index j in cyrillic matches latin[j], and each table has 66 entries. Characters without a
     * match are copied unchanged.
     */
    private static String transliterate(boolean cyr, String text)
    {
    	String converted = "";
    	String bigramm = "";
    	
    	String[] cyrillic = {"а","б","в","г","д","э", "е","ё","ж","з","и","й","х",
        		           "к","л","м","н","о","п","р","ш","с","т","у","ф","ч","ц",
        		           "щ","ъ","ы","ь","ю","я", "А","Б","В","Г","Д","Э", "Е","Ё","Ж","З",
        		           "И","Й","Х","К","Л","М","Н","О","П","Р","Ш","С","Т","У",
        		           "Ф","Ч","Ц","Щ","Ъ","Ы","Ь","Ю","Я"};
    	String[] latin = {"a","b","v","g","d","eh","e","jo","zh","z","i","jj","kh","k",
		           "l","m","n","o","p","r","sh","s","t","u","f","ch","c","hh",
                   "''","y","\'","ju","ja", "A","B","V","G","D","EH","E","JO","ZH","Z",
		           "I","JJ","KH","K","L","M","N","O","P","R","SH","S","T","U",
                   "F","CH","C","HH","''","Y","\'","JU","JA"};
        int i;
        for (i=0; i<text.length(); i++)
        {
        	int j;
        	if (cyr) //если нужно транслитерировать в кириллицу
        	{
        	   try
        	   {
        	      // At the last character the two-character substring throws, and the catch uses
        	      // that single character instead.
        	      bigramm = text.substring(i, i+2);
			   }
        	   catch (Exception e) 
			   {
				   if (i == text.length() - 1) 
				   {
				   	   bigramm = text.substring(i, i+1);
				   }
			   }
				//проверяем сначала биграммы, потом униграммы
        		   for (j=0; j<latin.length; j++)
        		   {
        			   if (bigramm.equals(latin[j]))
        			   {
        				   converted += cyrillic[j];
        				   i++;
        				   break;
        			   }
        			   else 
        			   {
        				   if (text.substring(i, i+1).equals(latin[j]))
        				   {
        					   converted += cyrillic[j];
        					   break;
        				   }
        			   }
        		   }
        	}
        	else //если нужно транслитерировать в латиницу
        	{
        		for (j=0; j<cyrillic.length; j++)
        		{
        			bigramm = text.substring(i, i+1);
        			if (bigramm.equals(cyrillic[j]))
        			{
        				converted += latin[j];
        				break;
        			}
        		}
        	}
        	// The loop index reaches the table length only when nothing matched; both tables have
        	// the same length, so this check also serves the Latin-to-Cyrillic loop.
        	if (j == cyrillic.length)
        	{
        		converted += text.substring(i, i+1);
        	}
        }
        return converted;
	}
    
    /**
     * Seeks to the page start first, so the search command searches from the top of the visible
     * page. The ticker shows the encoding the search text will be encoded in.
     */
    private void openSearch()
    {
    	buffer.seek(pageStart);
        searchBox = new TextBox("Поиск", searchText, searchText.length() + maxLength, TextField.ANY);

        searchBox.addCommand(cmdOk);
        searchBox.addCommand(cmdSearch);
    	
        if (Flags.cyrillicCommands)
        {
        	searchBox.addCommand(cmdToCyrillic);
	        searchBox.addCommand(cmdToLatin);
		}
        
        searchBox.setCommandListener(this);
        searchBox.setTicker(new Ticker(encoding));
        FtpMid.dsp.setCurrent(searchBox);
	}
    
    /**
     * Converts buffer.data between a two-byte little-endian form and the single-byte encoding.
     * With toUnicode, the first two bytes are skipped, every zero byte is dropped and each other
     * byte becomes a char from 0 to 255; the string is then encoded in the current encoding.
     * Example: {FF,FE,41,00,42,00} becomes "AB".
     */
    private boolean convertEncoding(boolean toUnicode)
    {
    	StringBuffer str = new StringBuffer(1024);
    	if (toUnicode)
    	{
    		int n;
    		for (int i=2; i<buffer.data.length; i++)
    		{
    			n = buffer.data[i] & 0xFF;
    			if (n != 0)
    			{
    				str.append((char) n);
    			}
    		}
    		try 
			{
				buffer.data = Encoding.encode(str.toString(), encoding);
			} 
    		catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
    	}
    	else
    	{
        	// The reverse direction writes the marker bytes FF FE and then each byte followed by a
        	// zero: n bytes become 2+2n, so {41,42} becomes {FF,FE,41,00,42,00}.
        	byte[] resBytes = new byte[2 + buffer.data.length * 2];
        	int resPos = 0;
            resBytes[resPos++] = (byte) 0xFF;
            resBytes[resPos++] = (byte) 0xFE;
        	
        	for (int i=0; i<buffer.data.length; ++i)
            {
                resBytes[resPos++] = buffer.data[i];
                resBytes[resPos++] = 0;
            }
        	buffer.data = resBytes;
    	}
    	// The replaced array becomes the whole content, so limit and size are reset to its length.
    	buffer.limit = buffer.size = buffer.data.length;
    	return true;
    }
}
