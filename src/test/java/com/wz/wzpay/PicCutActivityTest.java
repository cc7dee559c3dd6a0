/*
 * Robolectric tests that start PicCutActivity the way MainActivity does, drive it through its
 * buttons, its storage-permission answer and the results of the gallery and crop activities it
 * starts, and check what it shows, starts, saves and returns. UploadTest reuses startFromMain and
 * pickFromGallery. Started activities are read off the shadow's queue in order, so a test takes
 * off any entry it does not check before asserting that nothing more was started. The request
 * codes seen are 1 for the launch, 2 for the gallery and 3 for the crop.
 */
package com.wz.wzpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PicCutActivityTest {

    /** PicCutActivity as MainActivity starts it. */
    static PicCutActivity startFromMain() {
        return startFromMain("UserInfo");
    }

    /** PicCutActivity as MainActivity starts it, for another owner type. */
    static PicCutActivity startFromMain(String ownerType) {
        // setup() runs create, start and resume, so MainActivity's onCreate has already queued its
        // intent for PicCutActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // putExtra returns the same Intent, so ownerId stays "1" and only ownerType is replaced
        // before PicCutActivity is built from it.
        Intent started = shadowOf(main).getNextStartedActivity().putExtra("ownerType", ownerType);
        return Robolectric.buildActivity(PicCutActivity.class, started).setup().get();
    }

    /** With the storage permission held, the image button's gallery answers with picked. */
    static void pickFromGallery(PicCutActivity activity, Uri picked) {
        // With the permission already held, the click is expected to open the gallery at once, so
        // the next started activity is the picker and not a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imgBtn).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void startOpensPictureScreenWithDefaultOwner() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PicCutActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("1", started.intent.getStringExtra("ownerId"));
        assertEquals("UserInfo", started.intent.getStringExtra("ownerType"));

        // RESULT_CANCELED is used on purpose, because MainActivity finishes on its request code
        // alone.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void screenShowsImageAndBothButtons() {
        PicCutActivity activity = startFromMain();
        assertNotNull(activity.findViewById(R.id.imgBtn).getBackground());
        assertEquals("上传", ((Button) activity.findViewById(R.id.btnUpload)).getText().toString());
        assertEquals("取消", ((Button) activity.findViewById(R.id.btnCancel)).getText().toString());
    }

    @Test
    public void cancelClosesWithResultCanceled() {
        PicCutActivity activity = startFromMain();
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getResultIntent().getComponent().getClassName());
    }

    @Test
    public void imageButtonAsksForStorageThenOpensGallery() {
        PicCutActivity activity = startFromMain();
        activity.findViewById(R.id.imgBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, and reading it here takes it off the queue so the next read
        // finds the gallery.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // The user's answer is simulated by calling the callback directly with the code and
        // permissions that were asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(2, gallery.requestCode);
    }

    @Test
    public void refusedStorageToastsAndOpensNothing() {
        PicCutActivity activity = startFromMain();
        activity.findViewById(R.id.imgBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Takes the permission request off the queue, so the assertNull below only sees what the
        // denial itself started.
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请允许打操作SDCard！！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void userInfoPickIsCroppedThenScaledShownAndSaved() {
        PicCutActivity activity = startFromMain();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        pickFromGallery(activity, picked);
        // After a UserInfo pick a crop comes next, with request code 3, the picked Uri as its data
        // and activity.imageUri as the file it writes.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(3, crop.requestCode);
        assertEquals(360, crop.intent.getIntExtra("outputX", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.imageUri, output);

        // The crop activity writes a 1080x1080 picture to its output.
        ByteArrayOutputStream cropped = new ByteArrayOutputStream();
        // The PNG registered behind the output Uri is what the activity reads when the crop result
        // arrives, and the empty result Intent shows that the picture is expected through that Uri
        // and not in the result's data.
        Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cropped);
        shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(cropped.toByteArray()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // 1080x1080 shown as 720x720 is a scale of 720/1080 = 2/3 on each side, and a non-empty
        // tempFile shows that the scaled picture was also written out.
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.imgBtn).getBackground()).getBitmap();
        assertEquals(720, shown.getWidth());
        assertEquals(720, shown.getHeight());
        assertTrue(activity.tempFile.length() > 0);
    }

    @Test
    public void cropThatWroteNothingLeavesThePictureAsItWas() {
        PicCutActivity activity = startFromMain();
        pickFromGallery(activity, Uri.parse("content://media/external/images/media/7"));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop activity comes back without writing its output file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // Nothing is registered for the output Uri, so the button is expected to keep its first
        // background, isFromCut to stay false and the screen to stay open.
        assertFalse(activity.findViewById(R.id.imgBtn).getBackground() instanceof BitmapDrawable);
        assertFalse(activity.isFromCut);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherOwnerTypeShowsWidePictureTurnedAndScaled() {
        PicCutActivity activity = startFromMain("Send");
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // ShadowBitmapFactory decodes the picked Uri as a 1000x800 bitmap, which gives a wide
        // picture without any real image bytes.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 1000, 800);
        pickFromGallery(activity, picked);

        // Other owner types are expected to skip the crop, so nothing is started after the
        // gallery.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.imgBtn).getBackground()).getBitmap();
        // Turning 1000x800 gives 800x1000, and scaling that by 720/1000 gives 576x720.
        assertEquals(576, shown.getWidth());
        assertEquals(720, shown.getHeight());
        assertEquals(picked, activity.imageUri);
    }

    @Test
    public void sdcardOnlyWhenMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(PicCutActivity.hasSdcard());
        // Only MEDIA_MOUNTED counts, so a read-only mount reports no SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(PicCutActivity.hasSdcard());
    }
}
