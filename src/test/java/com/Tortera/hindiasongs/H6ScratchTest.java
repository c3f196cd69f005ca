package com.Tortera.hindiasongs;

import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class H6ScratchTest {
    @Test
    public void scratch() throws Exception {
        Audio483050 a = Robolectric.buildActivity(Audio483050.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView r = a.findViewById(R.id.recycler);
        System.out.println("H6 children " + r.getChildCount());
        View row = r.getChildAt(0);
        System.out.println("H6 longclick " + row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("H6 dialog " + d + " " + ShadowDialog.getShownDialogs());
    }
}
