/*
 * Starts PicCutActivity once for owner "1" of type "UserInfo", then finishes as soon as the result
 * for that request comes back.
 */
package com.wz.wzpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the picture screen for the default owner and closes when it comes back.
 */
public class MainActivity extends Activity {
    private static final int PIC_CUT_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has a saved state, so only a fresh start launches the picture
        // screen and recreation starts no second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, PicCutActivity.class);
            intent.putExtra("ownerId", "1");
            intent.putExtra("ownerType", "UserInfo");
            startActivityForResult(intent, PIC_CUT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a cancel closes the launcher too.
        if (requestCode == PIC_CUT_REQUEST) {
            finish();
        }
    }
}
