/*
 * Builds the CacheDirectory base by hand under the external storage root as Android/data/<package
 * name>/cache.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class PackageCacheDirectory extends CacheDirectory {
    PackageCacheDirectory(Context context) {
        super(context);
    }

    @Override
    protected final File resolveBaseDirectory() {
        // Each level gets its own mkdir call because mkdir creates only the last path element.
        // Results are ignored, so the cache path is returned even if a level could not be made.
        File storageDirectory = Environment.getExternalStorageDirectory();
        storageDirectory.mkdir();
        File androidDirectory = new File(storageDirectory.getPath() + File.separator + "Android");
        androidDirectory.mkdir();
        File dataDirectory = new File(androidDirectory.getPath() + File.separator + "data");
        dataDirectory.mkdir();
        String packageName = this.getPackageName();
        File packageDirectory = new File(dataDirectory.getPath() + File.separator + packageName);
        packageDirectory.mkdir();
        File cacheDirectory = new File(packageDirectory.getPath() + File.separator + "cache");
        cacheDirectory.mkdir();
        return cacheDirectory;
    }

    private String getPackageName() {
        return this.context.getApplicationContext().getPackageName();
    }
}
