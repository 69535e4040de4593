package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Класс с формой, визуально отображающей прогресс
 */
public final class ProgressCanvas extends Canvas {

  /**
   * Текущее количество 
   */
  private int progress;
  
  /**
   * Ширина экрана
   */
  private int width = getWidth();
  
  /**
   * Максимальное значение 
   */
  private int maximum;
  
  /**
   * Значение, отображаемое над полосой процесса 
   */
  private String label;
  
  /**
   * Высота экрана
   */
  private int height = getHeight();
  
  /**
   * Отступ от верха формы для полосы прогресса
   */
  private int barTop;
  
  /**
   * Функция, вызываемая для отображения формы
   */
  public final void paint(Graphics g) {
    g.setColor(Colors.themeBackColor);
    g.fillRect(0, 0, width, height);

    // For example, progress 30, maximum 100 and width 240 give 72. setProgress must run before the
    // first paint, because maximum starts at 0 and dividing by it throws.
    int barWidth = progress * width / maximum;
    barTop = height/2 + 20;

    Colors.setFillColor(g, Colors.themeHighlightColor);
    Colors.setStrokeColor(g, Colors.themeTitleColor);
      
    Sprites.drawBar(g, 
                    Colors.fillRed, Colors.strokeRed, Colors.fillGreen, Colors.strokeGreen, Colors.fillBlue, Colors.strokeBlue, 
                    0, barTop + 20, barWidth, 20);   
    
    g.setColor(Colors.themeForeColor);
    g.drawString(
      label,  
      width / 2, 
      height / 2, 
      Graphics.HCENTER | Graphics.TOP
    );
    
    g.drawString( 
      " " + String.valueOf(progress) + "%", 
      width / 2, 
      barTop + 20, 
      Graphics.LEFT | Graphics.TOP
    ); 
  }
  
  /**
   * Обновить значение прогресса
   * @param aProgress текущее количество
   * @param aMax максимальное количество
   * @param aLabel текстовое представление
   */
  public final void setProgress(final int aProgress, final int aMax, final String aLabel) {
    maximum = aMax;
    progress = aProgress;
    label = aLabel;
    System.out.println(aLabel);
    
    // Repaints the label at half height as well as the bar below it, since either may change.
    repaint();
    // Blocks until the repaint is done, so progress shows even while the caller's thread keeps
    // working.
    serviceRepaints();
  }
  
}
