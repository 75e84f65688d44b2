/*
 * Supplies Context.getExternalCacheDir as the CacheDirectory base; when that call returns null,
 * getAdCacheDirectory returns null too.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;

@TargetApi(value = Build.VERSION_CODES.FROYO)
public final class ExternalCacheDirectory extends CacheDirectory {
    ExternalCacheDirectory(Context context) {
        super(context);
    }

    @Override
    protected final File resolveBaseDirectory() {
        return this.context.getExternalCacheDir();
    }
}
