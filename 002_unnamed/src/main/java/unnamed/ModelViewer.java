/*
 * Shows a 3D figure, with optional texture and motion data, on a full-screen canvas, and lets keys
 * and commands rotate, move, scale, light and animate it. load must run before run, because it
 * creates the off-screen buffer, Graphics3D, figure, layout and transforms that the render loop
 * reuses. run redraws into the buffer every 100 ms from the current rotation, offset, scale and
 * toggle fields. keyPressed and commandAction change those fields from the UI thread, and paint
 * only copies the buffer to the screen. Some keys also pass the buffer to ImageSequenceWriter to
 * record or save a frame sequence.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ModelViewer extends Canvas implements Runnable, CommandListener {

  private Displayable returnTo;
  
  private Graphics3D renderer = null;
  public Image buffer = null;
  public Graphics bufferGraphics = null;

  private Figure model;
  private FigureLayout layout;
  private Texture texture;
  private Effect3D effect;

  private AffineTrans viewTrans;
  private AffineTrans modelTrans;
  private AffineTrans tempTrans;
  private int centerX;
  private int centerY;

  private ImageSequenceWriter imageSaver = new ImageSequenceWriter();

  /**
   * The camera looks from slightly above and in front, toward negative z. The up vector uses 4096
   * as the fixed-point unit length.
   */
  private static Vector3D cameraPos = new Vector3D(0, 120, 500);
  private static Vector3D cameraTarget = new Vector3D(0, 0, -2000);
  private static Vector3D cameraUp = new Vector3D(0, 4096, 0);

  /**
   * Model translation, written straight into the transform's last column on every frame.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private int offsetZ = 0;
  /**
   * Angles in micro3d units, where 4096 is a full turn.
   */
  private int rotX = 0;
  private int rotY = 0;

  /**
   * Set by keyRepeated just before it calls keyPressed. keyPressed reads them to choose a coarse
   * or fine step and then clears them.
   */
  public static boolean moveRepeating = false;
  public static int moveStep;

  /**
   * Fixed-point scale factors, where 4096 means 1.0.
   */
  private int scaleX = 4096;
  private int scaleY = 4096;
  private int scaleZ = 4096;

  public static boolean scaleRepeating = false;
  public static int scaleStep;

  private Light light;

  public boolean hasMotion = false;
  public boolean hasTexture = false;

  private boolean lightOn;
  private Vector3D lightDir = new Vector3D(-3511, 731, 878);

  public static final Command motionCommand = new Command(Strings.text[157], Command.OK, 2);
  public static final Command lightCommand = new Command(Strings.text[159], Command.EXIT, 1);
  public static final Command backCommand = new Command(Strings.text[3], Command.EXIT, 2);
  public static final Command perspectiveCommand = new Command(Strings.text[160], Command.SCREEN, 1);
  public static final Command captureCommand = new Command(Strings.text[20], Command.SCREEN, 1);

  static {
    new List(Strings.text[20], List.IMPLICIT);
  }

  private boolean perspective;
  private boolean animating;

  private ActionTable motionTable;
  private int frameIndex = 0;

  private int bgColor = 0x00333377;

  public ModelViewer() {
    setFullScreenMode(true);
  }

  public final void load(byte[] data, byte[] data_m, byte[] data_t, Displayable returnTo) {
    setFullScreenMode(true);
    
    this.returnTo = returnTo;
    
    // The buffer matches the canvas size at load time, and centerX and centerY below are taken
    // from the same size.
    buffer = Image.createImage(getWidth(), getHeight());
    bufferGraphics = buffer.getGraphics();

    if (data_m != null) {
      hasMotion = true;
    } else {
      hasMotion = false;
    }

    if (data_t != null) {
      hasTexture = true;
    } else {
      hasTexture = false;
    }

    renderer = new Graphics3D();

    // Figure data is required. The texture and motion arrays may be null, and only a non-null
    // array turns on its feature and, for motion, its command.
    model = new Figure(data);

    if (hasTexture) {
      texture = new Texture(data_t, true);
      model.setTexture(texture);
    }

    effect = new Effect3D(null, 0, true, null);

    layout = new FigureLayout();
    viewTrans = new AffineTrans();
    modelTrans = new AffineTrans();
    tempTrans = new AffineTrans();

    light = new Light(lightDir, 4096, 2048);

    addCommand(lightCommand);
    addCommand(perspectiveCommand);
    addCommand(captureCommand);
    if (hasMotion) addCommand(motionCommand);
    addCommand(backCommand);

    setCommandListener(this);

    // The motion table exists only when hasMotion is true, and the render loop checks hasMotion
    // before using it.
    if (hasMotion) motionTable = new ActionTable(data_m);

    centerX = this.getWidth() / 2;
    centerY = this.getHeight() / 2;
  }

  private volatile Thread runner;

  /**
   * Runs until a newer thread (each open starts one) takes over: each pass clears the buffer,
   * rebuilds the whole transform, renders, then asks for a repaint.
   */
  public final void run() {
    runner = Thread.currentThread();
    while (runner == Thread.currentThread()) {
      setFullScreenMode(true);
      bufferGraphics.setColor(bgColor);
      bufferGraphics.fillRect(0 ,0 , getWidth(), getHeight());
      renderer.bind(bufferGraphics);

      // Reset on each pass: lookAt rebuilds viewTrans and modelTrans goes back to identity, so the
      // mul calls below never accumulate across frames.
      this.updateCamera();

      if (lightOn) {
        effect.setLight(light);
      } else {
        effect.setLight(null);
      }

      layout.setCenter(centerX, centerY);

      if (perspective) {
        layout.setPerspective(1, 4096, 682);
      } else {
        layout.setParallelSize(800, 800);
      }

      // Composes a rotation about X, then about Y, then a diagonal scale matrix. Translation is
      // then written directly into m03, m13 and m23 rather than multiplied in.
      modelTrans.rotationX(rotX);
      tempTrans.setIdentity();
      tempTrans.rotationY(rotY);
      modelTrans.mul(tempTrans);
      tempTrans.set(scaleX, 0, 0, 0, 0, scaleY, 0, 0, 0, 0, scaleZ, 0);
      modelTrans.mul(tempTrans);
      modelTrans.m03 = offsetX;
      modelTrans.m13 = offsetY;
      modelTrans.m23 = offsetZ;
      // viewTrans already holds the camera from updateCamera, so the result is camera times model.
      viewTrans.mul(modelTrans);
      layout.setAffineTrans(viewTrans);

      if (hasMotion) {
        if (animating) {
          // Advances by a tenth of the clip on each 100 ms pass. For example, 50 frames step by 5
          // and wrap to 0 after frame 45; with fewer than 10 frames the step is 0 and the pose
          // stays fixed.
          frameIndex += (motionTable.getNumFrames(0) / 10);
          if (frameIndex >= motionTable.getNumFrames(0)) frameIndex = 0;
        }
        model.setPosture(motionTable, 0, frameIndex);
      }

      renderer.renderFigure(model, 0, 0, layout, effect);

      renderer.flush();
      // Release pairs with the bind above, and repaint then shows the finished buffer.
      renderer.release(bufferGraphics);
      this.repaint();

      try {
        Thread.sleep(100);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  private void updateCamera() {
    viewTrans.lookAt(cameraPos, cameraTarget, cameraUp);
    modelTrans.setIdentity();
  }

  public final void keyPressed(int keyCode) {
    // Repeated keys move 100 units per event and single presses move 20. The flag is cleared so
    // the next press starts fine again.
    if (moveRepeating) {
      moveStep = 100;
    } else {
      moveStep = 20;
    }
    moveRepeating = false;

    // The scale step follows the same rule: 256 (a sixteenth of the unit) while repeating, 64
    // otherwise.
    if (scaleRepeating) {
      scaleStep = 256;
    } else {
      scaleStep = 64;
    }
    scaleRepeating = false;

    switch (keyCode) {
      case -36: {
        // Adds the current rendered frame to ImageSequenceWriter with a 1000 ms delay. A vibration confirms
        // it.
        ImageSequenceWriter.writeValue(1000);
        ImageSequenceWriter.addImage(buffer);
        System.out.println("add");
        FtpMid.dsp.vibrate(100);
        return;
      }

      case KEY_NUM0: {
        // Starts a new sequence in ImageSequenceWriter with argument 10, confirmed by a short
        // vibration.
        ImageSequenceWriter.begin(10);
        FtpMid.dsp.vibrate(100);
        return;
      }

      case KEY_NUM1: {
        rotY -= moveStep;
        break;
      }

      case KEY_NUM2: {
        // Offsets change by a fixed 10, regardless of the repeat step.
        offsetY += 10;
        break;
      }

      case KEY_NUM3: {
        rotY += moveStep;
        break;
      }

      case KEY_NUM4: {
        offsetX -= 10;
        break;
      }

      case KEY_NUM5: {
        // Key 5, like FIRE and the back command, returns to the previous screen.
        FtpMid.dsp.setCurrent(returnTo);
        return;
      }

      case KEY_NUM6: {
        offsetX += 10;
        break;
      }

      case KEY_NUM7: {
        scaleX += scaleStep;
        scaleY += scaleStep;
        scaleZ += scaleStep;
        break;
      }

      case KEY_NUM8: {
        offsetY -= 10;
        break;
      }

      case KEY_NUM9: {
        scaleX -= scaleStep;
        scaleY -= scaleStep;
        scaleZ -= scaleStep;
        break;
      }

      case KEY_POUND: {
        rotX -= moveStep;
        break;
      }

      case KEY_STAR: {
        rotX += moveStep;
        break;
      }

      case -11: {
        FtpMid.dsp.setCurrent(returnTo);
        return;
      }

      case -8: {
        // Saved in the current folder under a timestamp name with a .gif extension. The longer
        // vibration marks the save.
        ImageSequenceWriter.saveToFile("file:///" + FtpMid.currentPath + FileOps.formatCurrentTimestamp() + ".gif");
        FtpMid.dsp.vibrate(200);
        return;
      }
      default: {

        // Other keys go through game actions, so the d-pad rotates the same way as the star,
        // pound, 1 and 3 keys.
        int action = this.getGameAction(keyCode);

        switch (action) {
          case UP: {
            rotX -= moveStep;
            break;
          }
          case LEFT: {
            rotY -= moveStep;
            break;
          }
          case RIGHT: {
            rotY += moveStep;
            break;
          }
          case DOWN: {
            rotX += moveStep;
            break;
          }
          case FIRE: {
            FtpMid.dsp.setCurrent(returnTo);
            break;
          }
        }

        // Only rotX is wrapped into 0..4095, and only on this game-action path. For example, 4110
        // becomes 14 and -20 becomes 4076.
        while (rotX >= 4096) {
          rotX = rotX - 4096;
        }
        while (rotX < 0) {
          rotX = rotX + 4096;
        }
      }
    }
  }

  public final void keyRepeated(int keyCode) {

    // Both flags are set so that keyPressed uses the coarse steps for this event.
    moveRepeating = true;
    scaleRepeating = true;
    keyPressed(keyCode);

  }

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == captureCommand) {
      // Hands the shared off-screen buffer itself to ImagePreview.
      FtpMid.dsp.setCurrent(new ImagePreview(this, buffer));
    } else if (cmd == lightCommand) {
      if (lightOn) {
        lightOn = false;
      } else {
        lightOn = true;
      }
    } else if (cmd == perspectiveCommand) {
      if (perspective) {
        perspective = false;
      } else {
        perspective = true;
      }
    } else if (cmd == motionCommand) {
      if (animating) {
        animating = false;
      } else {
        animating = true;
      }
    } else if (cmd == backCommand) {
      FtpMid.dsp.setCurrent(returnTo);
    }
  }

  public final void paint(Graphics g) {
    setFullScreenMode(true);
    // Only copies the buffer; all drawing happens in run.
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

}
