/*
 * Growable list of ints whose array and count are public: add appends and grows the array by 32
 * slots when full, removeRange shifts later items down, and indexOf scans from the front.
 */
package unnamed;

/**
 * Упрощенный вектор значений типа int
 */
public final class IntVector {
	/**
	 * Ссылка на массив значений
	 */
  public int[] values = new int[0];
  
  /**
   * Число элементов в векторе
   */
  public int size = 0;
  
  /**
   * Шаг увеличения массива
   */
  public final int growStep;

  public IntVector(){
    growStep = 32;
  }

  public final void removeRange(int start, int len){
    if(start<0||start>=size||len<=0) return;
    // A range that reaches the end just truncates; e.g. size 10, start 7, len 5 sets size to 7.
    if(start+len>=size) { size = start; return; }
    for(int i=start;i<size-len;i++){
      values[i] =values[i+len];
    }
    size -= len;
  }

  public final void add(int x){
    if(size>=values.length){
      int[] ar = new int[values.length+growStep];
      System.arraycopy(values,0,ar,0,values.length);
      values = ar;
    }
    values[size++] = x;
  }

  public final int get(int i){
    return values[i];
  }
  
  public final int indexOf(int b) {
      int i=0;
      while (i<size && values[i]!=b) {
	  i++;
      }
      if (i>=size) {
	  return -1;
      } else {
	  return i;
      }
  }
  
}
