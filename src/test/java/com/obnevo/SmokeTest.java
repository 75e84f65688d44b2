package com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("Сканворды", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void patternsMatchAnswersAndNamesAndAtlasesKeepTheirCropSizes() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertTrue("ёлка".matches(r.getString(R.string.word_regexp)));
        assertFalse("ёлка 2".matches(r.getString(R.string.word_regexp)));
        assertTrue("Игрок_Pro-7".matches(r.getString(R.string.word_regexp_all)));
        assertFalse("Игрок 7".matches(r.getString(R.string.word_regexp_all)));
        int[][] atlases = { { R.drawable.sbuttons, 1024, 512 }, { R.drawable.splash, 1024, 1024 },
                { R.drawable.tiles, 1024, 512 }, { R.drawable.big_tilecross, 1024, 1024 },
                { R.drawable.browser, 1024, 1024 } };
        for (int[] a : atlases) {
            Bitmap b = BitmapFactory.decodeResource(r, a[0]);
            assertEquals(a[1], b.getWidth());
            assertEquals(a[2], b.getHeight());
        }
    }
}
