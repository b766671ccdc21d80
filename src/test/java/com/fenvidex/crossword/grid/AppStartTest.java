/*
 * Finds the launcher activity through the package manager and runs it through create, start,
 * resume and visible. It then idles the main looper and draws the decor view into a bitmap.
 * collectTexts walks the view tree depth first and gathers every visible non-empty TextView text,
 * then does the same for a dialog if one is showing. The assertions check that the launcher is
 * PackListActivity and that the pack grid holds one item per pack.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start, as Android starts it: the launcher activity named by the manifest's MAIN and
 * LAUNCHER intent filter, through create, start and resume. What the screen shows is written to
 * target/start-screen.png and target/start-screen.txt. This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsOnThePackList() throws Exception {
        TestSupport.freshState();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the activity through the manifest's intent filter, rather than naming
        // PackListActivity, lets the class assertion below check what the manifest really
        // launches.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // visible() attaches the window, so the decor view has a width and height to draw.
        Activity activity = Robolectric.buildActivity(launcherClass, main).create().start().resume().visible().get();
        // Running queued main-looper work lets posted tasks finish before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder("Title: " + activity.getTitle() + "\n");
        collectTexts(screen, texts);
        // Only the most recent dialog is checked; its texts are written after a "Dialog:" line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("Dialog:\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        File txt = new File("target/start-screen.txt");
        Files.write(txt.toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Start screen: " + png.getAbsolutePath() + " and " + txt.getAbsolutePath());

        // This is the first assertion, so the image and text files are written even when it fails.
        assertEquals(PackListActivity.class, activity.getClass());
        assertEquals(AppConfig.packCount, ((GridView) activity.findViewById(ResId.packGrid)).getAdapter().getCount());
        // Expects the first pack's tile to give its name, the "Puzzles" label and 3 on consecutive
        // lines, in the child order collectTexts visits them.
        assertTrue(texts.toString().contains("Pack 1\nPuzzles\n3"));
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so they add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
