/*
 * Device stand-in for the phone's Gauge, with the members the app and the emulator's Alert and
 * Display call. MicroEmulator 2.0.4's own Gauge leaves the preferred size that Alert.setIndicator
 * checks at 0 instead of -1 (unlocked), so no gauge can be an alert's indicator there. This one
 * comes before the emulator on the classpath.
 */
package javax.microedition.lcdui;

public class Gauge extends Item {

    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_RUNNING = 2;

    /** The preferred size, unlocked; Alert.setIndicator reads it. */
    int prefWidth = -1, prefHeight = -1;

    private final boolean interactive;
    private final int maxValue;
    private int value;

    public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
        super(label);
        if (maxValue <= 0 && (interactive || maxValue != INDEFINITE)) {
            throw new IllegalArgumentException("maxValue " + maxValue);
        }
        this.interactive = interactive;
        this.maxValue = maxValue;
        setValue(initialValue);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = hasIndefiniteRange() ? value : Math.max(0, Math.min(maxValue, value));
        repaint();
    }

    boolean hasIndefiniteRange() {
        return maxValue == INDEFINITE;
    }

    /** A bar, filled as far as the value reaches. */
    int paint(Graphics g) {
        int top = super.getHeight();
        int width = getMaximumWidth() - 1;
        super.paintContent(g);
        g.drawRect(0, top, width, 8);
        if (!hasIndefiniteRange()) {
            g.fillRect(0, top, width * value / maxValue, 8);
        }
        return top + 9;
    }
}
