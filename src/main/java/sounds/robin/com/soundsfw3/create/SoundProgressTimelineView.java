/*
 * Hosts a horizontal timeline list of timestamp labels separated by dividers, which the user
 * cannot scroll. Only scrollByOffset or scrollToOffset move it. After inflation it sets up the
 * lst_timeline RecyclerView with a horizontal LinearLayoutManager and the lazily built
 * BindableAdapter. setHistogramItems derives the number of labels from the histogram size, builds
 * their models, intersperses dividers, prepends one more divider and submits everything to the
 * adapter.
 */
package sounds.robin.com.soundsfw3.create;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bindable.BindableAdapter;

import progress.DividerItemModel;
import progress.TimestampItemModel;

import com.robinvanrodeman.goat.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import util.device.ListJoiner;

public final class SoundProgressTimelineView extends FrameLayout
{
	/*
	Constructors
	 */
	public SoundProgressTimelineView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	Implementation
	 */
	private void setupList()
	{
		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		getLstTimeLine().setLayoutManager(manager);
		getLstTimeLine().setAdapter(getAdapter());
		getLstTimeLine().setOnTouchListener((final View v, final MotionEvent event) ->
		{
			// Consuming every touch blocks user scrolling, so the list moves only through the
			// offset methods.
			return true;
		});
	}

	public void setHistogramItems(final List<?> histogramItems)
	{
		final int targetItemCount = 12;
		// This is integer division: 50 items give 4, and fewer than 12 give 0, which still
		// produces 5 labels.
		final int itemsPerSecond = histogramItems.size() / targetItemCount;
		// Each label covers 12 items at 32 ms each, which is 384 ms.
		final long itemDurationMillis = (targetItemCount * 32L /* 32 msecs per histogram item */);
		// The width is 12 item widths minus one divider width, so a label plus its divider spans
		// 12 bars.
		final int itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.progress_listitemview_width) * targetItemCount - getContext().getResources().getDimensionPixelSize(R.dimen.progress_listitemview_divider_width);

		final List<TimestampItemModel> timeStampItems = new ArrayList<>();
		for (final int index : RangesKt.until(0, itemsPerSecond + 5))
		{
			// For label 3, 1152 ms gives msecs 152 / 10 = 15 and secs 1, so the label shows
			// "01:15".
			long currentPosition = (index * itemDurationMillis);
			final String msecs = String.format("%02d", currentPosition % 1000 / 10);
			final String secs = String.format("%02d", currentPosition / 1000 % 60);

			timeStampItems.add(new TimestampItemModel(index, secs + ":" + msecs, itemWidth));
		}

		final List timelineItems = CollectionsKt.toMutableList((Collection) ListJoiner.intersperse(timeStampItems, HistogramItemMapper.INSTANCE));

		// The leading divider is built from the list size taken before it is inserted.
		timelineItems.add(0, new DividerItemModel(timelineItems.size()));

		getAdapter().submitItems(timelineItems);
	}

	public void scrollByOffset(final int dx, final int dy)
	{
		getLstTimeLine().scrollBy(dx, dy);
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();

		setupList();
	}

	public void scrollToOffset(final int x, final int y)
	{
		getLstTimeLine().scrollTo(x, y);
	}


	/*
	Dependencies
	 */

	public BindableAdapter getAdapter()
	{
		return adapterLazy.getValue();
	}

	public RecyclerView getLstTimeLine()
	{
		return lstTimelineLazy.getValue();
	}

	private final Lazy<RecyclerView> lstTimelineLazy = LazyKt.lazy(new Function0<RecyclerView>()
	{
		@Override public RecyclerView invoke()
		{
			return findViewById(R.id.lst_timeline);
		}
	});

	/**
	 * getContext() is usable here because field initializers run after the super constructor has
	 * stored the context.
	 */
	private final Lazy<BindableAdapter> adapterLazy = LazyKt.lazy(new AdapterFactory(getContext()));

	public static final Companion Companion = new Companion();

	public static final class Companion
	{
		private Companion()
		{
		}
	}

}
