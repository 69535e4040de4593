/*
 * Loads whole files or streams into one shared static byte array and can swap a size-dependent
 * number of bytes at each end. It can also check a file's first two bytes against a pair fixed per
 * type. Every loader and checkHeader reassign the static data field. Failures come back as null or
 * false rather than as exceptions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import upload.ByteStream;

public final class ByteFileReader
{
  /**
   * Last array produced by a loader; set to null when a load fails.
   */
  public static byte data[];
  
    /**
     * Returns the shared static buffer, so a later call to any load method replaces what an
     * earlier caller holds. On any exception it returns null.
     */
    public static byte[] loadReversed(String fileURL)
    {
        try
        {
            FileConnection fc=(FileConnection)Connector.open(fileURL,Connector.READ);                       
            data=new byte[(int) fc.fileSize()];
            DataInputStream is=fc.openDataInputStream();
            int size=data.length;
            int mixvalue=0;
            is.read(data,0,size);
            is.close();
            fc.close();
            // The swap count grows with the size band: a 150-byte file gives 50 + 150 % 20 = 60,
            // and a 1000-byte file gives 100 + 0 = 100.
            if (size<100)
              mixvalue=10+(size%10);
            else if (size < 200)
              mixvalue = 50 + (size % 20);
            else if (size < 300)
              mixvalue = 80 + (size % 20);
            else
              mixvalue = 100 + (size % 50);
            for (int i=0;i<mixvalue;i++)
            {
              // Swaps byte i with its mirror at size - i - 1, so the first mixvalue bytes change
              // places with the last ones in reverse order.
              int aux=data[i];
              data[i]=data[size-i-1];
              data[size-i-1]=(byte)aux;
            }
        }catch(Exception ex){             
          data=null;
        }
        return data;
    }
    public static byte[] loadFile(String fileURL)
    {
        try
        {
            FileConnection fc=(FileConnection)Connector.open(fileURL,Connector.READ);                       
            data=new byte[(int) fc.fileSize()];
            DataInputStream is=fc.openDataInputStream();
            int size=data.length;
            is.read(data,0,size);
            is.close();
            fc.close();
        }catch(Exception ex){             
          data=null;
        }
        return data;
    }
    /**
     * Returns true only when the first two bytes equal the pair fixed for "bmp", "mtra" or "mbac".
     * Any other type, a file shorter than two bytes (readByte throws), or any other exception
     * gives false.
     */
    public static boolean checkHeader(String fileURL, String type)
    {
      try
      {
        FileConnection fc=(FileConnection)Connector.open(fileURL,Connector.READ);                 
        data=new byte[2];
        DataInputStream is=fc.openDataInputStream();    
        byte b1=is.readByte(),
             b2=is.readByte();
        is.close();
        fc.close();
        if (type.equals("bmp"))
        {
          if (b1 == 66 && b2 == 77)
            return true;
          else
            return false;
        }
        else if (type.equals("mtra"))
        {
          if (b1 == 77 && b2 == 84)
            return true;
          else
            return false;
        }
        else if (type.equals("mbac"))
        {
          if (b1 == 77 && b2 == 66)
            return true;
          else
            return false;
        }
        return false;
      }catch(Exception ex){             
        return false;
      }
    }
    private static byte[] readStream(InputStream in)
    {
      try
      {
        // The result array is sized from what the ByteStream reports as available after wrapping
        // the stream, then filled by a single read.
        ByteStream is = new ByteStream(2048, in, false);
        byte[] data = new byte[is.available()];
        is.read(data);
        is.close();
        return data;
      }
      catch (java.io.IOException ex)
      {
        // On an I/O error the caller gets null; readReversed then fails on data.length and returns
        // null itself.
        System.out.println("Error in get");
        return null;
      }
    }
    /**
     * Same byte swap as loadReversed, with the size taken from the bytes read, as a stored zip
     * entry reports none available. On any exception it returns null.
     */
    public static byte[] readReversed(InputStream is)
    {
      try
      {
        int size;
        int mixvalue=0;
        data = readStream(is);
        size=data.length;
        if (size<100)
          mixvalue=10+(size%10);
        else if (size < 200)
          mixvalue = 50 + (size % 20);
        else if (size < 300)
          mixvalue = 80 + (size % 20);
        else
          mixvalue = 100 + (size % 50);
        for (int i=0;i<mixvalue;i++)
        {
          int aux=data[i];
          data[i]=data[size-i-1];
          data[size-i-1]=(byte)aux;
        }
        return(data);
      }
      catch (Exception ex)
      {
        System.out.println("Error in Uncode");
        return(null);
      }
    }
}
