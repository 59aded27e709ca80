/*
 * Vibrates the MIDlet's display only while enabled. Disabling calls vibrate(0) before clearing the
 * flag, so a running vibration stops.
 */
import javax.microedition.lcdui.Display;

public final class VibrationHelper {
	public boolean enabled;

	public final void vibrate(int millis) {
		if( this.enabled ) {
			Display.getDisplay(TrickState.shared.midlet).vibrate(millis);
		}
	}

	public final void setEnabled(boolean enable) {
		if( this.enabled == enable ) return;
		if( !enable ) this.vibrate(0);
		this.enabled = enable;
	}
}
