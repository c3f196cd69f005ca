/*
 * Checks three view-level pieces under Robolectric. AspectRatioImageView must size a 200 by 100
 * drawable from its fit, widthRatio and parentId attributes, DetachingRecyclerView must give up
 * its adapter when taken out of the window, and Glide must find the app's GlideConfiguration
 * through manifest metadata. image builds each view from an attribute set, and measure passes
 * exact specs so the view's own rules decide the final size.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private AspectRatioImageView image(String fit, String widthRatio)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit)
				.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/recycler").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 2:1 bitmap, so every expected height below is half the measured width.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static void measure(android.view.View view, int w, int h)
	{
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatioWithinItsLimits()
	{
		AspectRatioImageView both = image("width|height", "1");
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		// At 300 by 300 with both sides fittable, the width fills and the height follows the 2:1
		// ratio: 300 / 2 = 150.
		assertEquals(150, both.getMeasuredHeight());

		// Inside an ancestor with the parentId, half its 400 px width caps the image.
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView capped = image("width|height", "0.5");
		parent.addView(capped);
		measure(capped, 400, 400);
		// 400 × 0.5 gives 200 px of width, and so 100 px of height.
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		AspectRatioImageView width = image("width", "1");
		measure(width, 300, 50);
		// Fitting only the width, the height is 300 / 2 = 150 even though the spec offered 50.
		assertEquals(150, width.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter()
	{
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 3;
			}
		});
		activity.setContentView(recycler);
		// Replacing the content view detaches the recycler from the window, which is when the test
		// expects its adapter to have become null.
		activity.setContentView(new FrameLayout(activity));
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideFindsTheConfigurationThroughTheManifest()
	{
		// ManifestParser reads GlideModule entries from the application's manifest metadata;
		// exactly one is expected, and it must be GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(activity).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
