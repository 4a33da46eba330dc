package host;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Host stand-in: the screen is on, so a shown wallpaper is reported visible.
 */
@Implements(Display.class)
public class HostDisplay extends ShadowDisplay {

	@Implementation
	protected int getCommittedState() {
		// Always STATE_ON, where Android reports the display's actual committed state.
		return Display.STATE_ON;
	}
}
