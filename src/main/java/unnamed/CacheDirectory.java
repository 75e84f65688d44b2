/*
 * Builds cache folders on external storage. Subclasses supply a base directory through
 * resolveBaseDirectory. getAdCacheDirectory creates an "ad" folder under that base and a named
 * folder under it, but only while the storage state reports MEDIA_MOUNTED. getCacheDirectory
 * returns the base itself, and createAssetsDirectory adds an "assets" folder beneath any given
 * parent.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class CacheDirectory {
    protected Context context;

    CacheDirectory(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the storage state is anything but MEDIA_MOUNTED, read-only included, or
     * when the subclass gives a null base. mkdir results are ignored, so the returned File may not
     * exist. For name "x" the path becomes base/ad/x.
     */
    public final File getAdCacheDirectory(String name) {
        File directory = null;
        boolean mounted = false;
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            mounted = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            mounted = false;
        }

        if(mounted) {
            directory = this.resolveBaseDirectory();
            if(directory != null) {
                directory.mkdir();
                File adDirectory = new File(directory.getPath() + File.separator + "ad");
                adDirectory.mkdir();
                directory = new File(adDirectory + File.separator + name);
                directory.mkdir();
            }
        }

        return directory;
    }

    public static File createAssetsDirectory(File parent) {
        File assetsDirectory = new File(parent + File.separator + "assets");
        assetsDirectory.mkdir();
        return assetsDirectory;
    }

    public final File getCacheDirectory() {
        return this.resolveBaseDirectory();
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            mounted = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            mounted = false;
        }

        return mounted;
    }

    protected abstract File resolveBaseDirectory();
}
