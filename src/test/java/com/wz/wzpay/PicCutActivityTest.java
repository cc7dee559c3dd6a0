package com.wz.wzpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PicCutActivityTest {

    /** PicCutActivity as MainActivity starts it. */
    static PicCutActivity startFromMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PicCutActivity.class, started).setup().get();
    }

    @Test
    public void startOpensPictureScreenWithDefaultOwner() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PicCutActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("1", started.intent.getStringExtra("ownerId"));
        assertEquals("UserInfo", started.intent.getStringExtra("ownerType"));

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
}
