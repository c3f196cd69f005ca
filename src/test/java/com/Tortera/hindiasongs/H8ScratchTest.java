package com.Tortera.hindiasongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class H8ScratchTest
{
	@Test
	public void scratch()
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		Audio483909 screen = Robolectric.buildActivity(Audio483909.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView rv = (RecyclerView) screen.findViewById(R.id.recycler);
		View row = rv.findViewHolderForAdapterPosition(1).itemView;
		System.out.println("H8 attached=" + row.isAttachedToWindow() + " longClickable=" + row.isLongClickable() + " parent=" + row.getParent());
		boolean r = row.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("H8 longclick=" + r + " dialog=" + ShadowDialog.getLatestDialog() + " shown=" + ShadowDialog.getShownDialogs());
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("H8 showing=" + d.isShowing() + " list=" + d.getListView() + " count=" + d.getListView().getCount() + " children=" + d.getListView().getChildCount() + " item0=" + d.getListView().getAdapter().getItem(0));
		boolean r2 = row.showContextMenu();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("H8 showContextMenu=" + r2 + " dialog=" + ShadowDialog.getLatestDialog());
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) { if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1); shadowOf(Looper.getMainLooper()).idle(); }
		for (int k = 0; k < 8; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			System.out.println("H8 t=" + android.os.SystemClock.uptimeMillis() + " pos=" + service.getPosition() + " label=" + ((TextView) screen.findViewById(R.id.time_current)).getText());
		}
	}
}
