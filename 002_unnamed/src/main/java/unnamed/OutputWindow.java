package unnamed;

/**
 * Окно вывода для распаковки сжатых данных
 */
public final class OutputWindow {

  /**
   * Размер окна вывода
   */
  private static final int MAX_WINDOW_SIZE = 0x8000;

  /**
   * Маска для циклического перехода по окну
   */
  private static final int WINDOW_MASK = 0x7fff;

  /**
   * Собственно окно вывода
   */
  private byte[] window = new byte[MAX_WINDOW_SIZE];
  
  /**
   * Смещение для записи в окне вывода
   */
  private int writePos = 0;
  
  /**
   * Счетчик заполняемого окна
   */
  public int filled = 0;

  /**
   * Записать байт в окно вывода
   * @param b байт для записи
   */
  public final void writeByte(int b) {
    // Throws once 32768 bytes are waiting to be drained.
    if (filled++ == MAX_WINDOW_SIZE) {
      throw new IllegalStateException("Window full");
    }
    window[writePos++] = (byte) b;
    // Wraps around, so 32767 + 1 gives 0.
    writePos &= WINDOW_MASK;
  }    

  /**
   * Копировать порцию данных с переходом через границу окна
   * @param rep_dist начальная позиция копирования
   * @param length длина копируемого поля
   */
  private void copyWithinWindow(final int rep_dist, final int length) {
    int pos = writePos;
	int l = length;
    int dist = rep_dist;
    while (l-- > 0) {
      window[pos++] = window[dist++];
      pos &= WINDOW_MASK;
      dist &= WINDOW_MASK;
    }
    writePos = pos;
  }

  /**
   * Копировать найденное совпадение
   * @param length длина найденного совпадения
   * @param distance дистанция перемещения
   */
  public final void copyMatch(final int length, final int distance) {
    // filled is raised before the check, so the whole match must fit into the free space.
    if ((filled += length) > MAX_WINDOW_SIZE) {
      throw new IllegalStateException("Window full");
    }

    int windowMask = WINDOW_MASK;
    final int copy_end = MAX_WINDOW_SIZE - length;
    // Minus binds before the mask. For example, writePos 10 and distance 20 give 32758.
    int start_dist = writePos - distance & windowMask;

    // Fast path, taken when neither the source nor the destination crosses the end of the array.
    if (start_dist <= copy_end && writePos < copy_end) {
      // When the length exceeds the distance, the copy must re-read bytes it has just written.
      // Copying byte by byte repeats the pattern: distance 1 and length 5 repeat the last byte
      // five times, which arraycopy would not do.
      if (length <= distance) {
        System.arraycopy(window, start_dist, window, writePos, length);
        writePos += length;
      } else {
        final byte[] lwindow = window;
        int pos = writePos;
        int dist = start_dist;
        int len = length;
        while (len-- > 0)
          lwindow[pos++] = lwindow[dist++];
        writePos = pos;
      }
    } else
      copyWithinWindow(start_dist, length);
  }

  /**
   * Заполнить окно байтами из источника.
   * @param input источник для чтения
   * @param count количество байт для чтения
   * @return количество прочитанных байт (может быть меньше,
   * чем count, если окно заполнено или источник исчерпан.)
   */
  public final int fillFrom(final ByteSource input, final int count) {
    final int windowFree = MAX_WINDOW_SIZE - filled;
    
    int len, freeEnd, copied;
    // Reads no more than was asked, no more than fits, and no more than the input has available.
    len = Math.min(Math.min(count, windowFree), input.available());
    freeEnd = MAX_WINDOW_SIZE - writePos;
    
    // The read is split at the end of the array. The second part is read only if the first part
    // came in whole.
    if (len > freeEnd) {
      /* We can't copy all at once */
      if ((copied = input.read(window, writePos, freeEnd)) == freeEnd) {
         /* We copied it all, so we can copy more */
        copied += input.read(window, 0, len - freeEnd);
      }      
    } else {
      copied = input.read(window, writePos, len);
    }
    writePos = writePos + copied & WINDOW_MASK;
    filled += copied;
    return copied;
  }

  /**
   * Количество свободных байт в окне.
   * @return количество незаполненных байт в окне вывода
   */
  public final int remaining() {
    return MAX_WINDOW_SIZE - filled;
  }

  /**
   * Вывести то, что мы имеем, в распакованный вывод
   * @param output выходной массив байтов для записи
   * @param offs смещение вывода
   * @param len0 максимальное количество байтов для записи
   * @return количество записанных байт
   */
  public final int drainTo(final byte[] output, int offs, final int len0) {
    // Returns at most filled bytes, and fewer when len0 is smaller.
    int len = len0;
    int start = writePos;
     
    if (len > filled) {
      len = filled;
    } else
      start = writePos - filled + len & WINDOW_MASK;

    final int copy_end = len;
    
    int copy_len = copy_end - start;

   if (copy_len > 0) {
      System.arraycopy(window, MAX_WINDOW_SIZE - copy_len, output, offs, copy_len);
      offs += copy_len;
      len = start;
    }
    System.arraycopy(window, start - len, output, offs, len);
    filled -= copy_end;
    if (filled < 0)
      throw new IllegalStateException();
    return copy_end;
  }
  
}
