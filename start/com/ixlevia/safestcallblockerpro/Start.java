/*
 * Brings the app up as a user would see it. setUpPhone backs the call-log and contacts authorities
 * with PhoneProvider and grants every permission the manifest asks for. start then builds
 * MainActivity and drains the main looper. It prints each visible text depth-first and saves a
 * drawing of the window's decor view.
 */
package com.ixlevia.safestcallblockerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlevia.safestcallblockerpro.UserInterface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import phone.PhoneProvider;

/**
 * The start: runs the app as its host does, under Robolectric. The phone's call log and contacts
 * are the stand-in providers from stubs/, and the user has granted the manifest's permissions.
 * MainActivity is started; the texts of its visible views are printed and the screen is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Registers the call-log and contacts providers and grants the manifest's permissions.
     */
    public static Application setUpPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(PhoneProvider.class).create(CallLog.AUTHORITY);
        // Each authority gets its own PhoneProvider instance.
        Robolectric.buildContentProvider(PhoneProvider.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    @Test
    public void start() throws Exception {
        setUpPhone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted work, such as database listener calls, runs here, so the lists are filled before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The size comes from layout; a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and a missing target folder makes the
        // stream throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void print(View view) {
        // A hidden or fully clipped view ends the walk for its whole subtree, which drops the
        // off-screen pager page.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Switches, check boxes and other CompoundButtons are TextViews too, and get ' [on]'
            // or ' [off]' after their text.
            String checked = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + checked);
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
