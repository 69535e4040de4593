package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * Moves a gauge along as bytes are written.
 */
public final class ProgressListener {
    public Gauge gauge;

    public ProgressListener(Gauge gauge) {
        this.gauge = gauge;
    }

    public void setMax(int max) {
        // A non-interactive gauge needs a maximum above 0.
        gauge.setMaxValue(max > 0 ? max : 1);
    }

    public void setValue(int value) {
        gauge.setValue(value);
    }

    public void advance(int count) {
        // The gauge holds values past its maximum at the maximum.
        gauge.setValue(gauge.getValue() + count);
    }
}
