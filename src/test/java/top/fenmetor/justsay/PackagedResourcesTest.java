package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources and the compiled manifest answer to R.java's ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackagedResourcesTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void resourcesResolveByTheCommittedIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("直接说", context.getString(R.string.app_name));
        assertEquals("设备标识：abc", context.getString(R.string.diagnostic_device_id, "abc"));
        assertNotEquals(
                ((BitmapDrawable) context.getDrawable(R.drawable.bottom_nav_home_selected)).getBitmap().getPixel(24, 24),
                ((BitmapDrawable) context.getDrawable(R.drawable.bottom_nav_home_unselected)).getBitmap().getPixel(24, 24));

        context.setTheme(R.style.AppTheme);
        TypedArray accent = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        assertEquals(context.getColor(R.color.icon_blue), accent.getColor(0, 0));
        accent.recycle();

        int config = context.getPackageManager().getServiceInfo(
                new ComponentName(context, "top.fenmetor.justsay.JustSayAccessibilityService"), PackageManager.GET_META_DATA)
                .metaData.getInt("android.accessibilityservice");
        assertEquals(R.xml.accessibility_service_config, config);
        XmlResourceParser xml = context.getResources().getXml(config);
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals(R.string.accessibility_description, xml.getAttributeResourceValue(ANDROID, "description", 0));
    }
}
