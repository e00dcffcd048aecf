/*
 * Checks the saved-picture browser with files written through BitmapUtil into the app's files
 * folder. With no pictures the list shows its empty view. With two pictures, each row shows the
 * date, name, size and thumbnail. A tap opens PreviewPhotoActivity on that file's absolute path,
 * and a confirmed long press deletes only that file. The first test relies on the folder holding
 * no pictures when it runs.
 */
package com.normelor.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.normelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * NATIVE graphics mode makes compress and decode work on real pixels, which the thumbnail and
 * preview checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserPicActivityTest {
    @Test
    public void showsTheEmptyViewWithoutPictures() {
        // No files are written first, so the list has nothing to show.
        BrowserPicActivity activity = Robolectric.buildActivity(BrowserPicActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void listsOpensAndDeletesTheSavedPictures() {
        String folder = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A png and a jpg with the same stem: the png is opened and deleted, and the jpg stays.
        assertTrue(BitmapUtil.saveBitmapToSDCard(picture, folder + "/2026-12-01 10:20:30.png"));
        // saveBitmapToSDCard always compresses as JPEG, so both files hold JPEG data; only the
        // extension tells the two rows apart.
        assertTrue(BitmapUtil.saveBitmapToSDCard(picture, folder + "/2026-12-01 10:20:30.jpg"));
        BrowserPicActivity activity = Robolectric.buildActivity(BrowserPicActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_browser_pic);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // The list order is not asserted, so the png row is found by name: row 0 if its name ends
        // in .png, otherwise row 1.
        int first = name(list, 0).endsWith(".png") ? 0 : 1;
        View row = list.getAdapter().getView(first, null, list);
        // The date column shows the file's stem. The name column must show digits followed by .png
        // rather than the stem. The size column must show digits, a point, more digits and kb.
        assertEquals("2026-12-01 10:20:30", text(row, R.id.tv_date_item_browser_pic));
        assertTrue(text(row, R.id.tv_name_item_browser_pic).matches("\\d+\\.png"));
        assertTrue(text(row, R.id.tv_size_item_browser_pic).matches("\\d+\\.\\d+kb"));
        ImageView thumbnail = row.findViewById(R.id.iv_item_browser_pic);
        // The thumbnail keeps the saved picture's 64-pixel width, so it is decoded at full size.
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // The position is passed as the id too; the activity must start PreviewPhotoActivity with
        // the absolute file path in the extra "path".
        list.performItemClick(row, first, first);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(folder + "/2026-12-01 10:20:30.png", preview.getStringExtra("path"));
        // The captured intent is handed to a real PreviewPhotoActivity, so the path must lead to a
        // file that decodes into a bitmap.
        PreviewPhotoActivity photo = Robolectric.buildActivity(PreviewPhotoActivity.class, preview).setup().get();
        ImageView shown = photo.findViewById(R.id.iv_preview_photo);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());

        // The long-click listener is called directly and must raise a dialog carrying the
        // confirm_delete text.
        list.getOnItemLongClickListener().onItemLongClick(list, row, first, first);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_delete), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the positive button run before the file and
        // the list are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(folder, "2026-12-01 10:20:30.png").exists());
        // Only the long-pressed file is removed; the jpg with the same stem stays and is the one
        // row left.
        assertTrue(new File(folder, "2026-12-01 10:20:30.jpg").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(name(list, 0).endsWith(".jpg"));
    }

    private static String name(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.tv_name_item_browser_pic);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
