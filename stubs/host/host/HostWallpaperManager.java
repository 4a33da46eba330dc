package host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host stand-in: replaces Robolectric's own WallpaperManager shadow, which fails to load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
}
