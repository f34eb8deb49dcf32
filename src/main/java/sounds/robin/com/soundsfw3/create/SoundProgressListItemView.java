/*
 * Renders one histogram bar. After inflation it finds the child with id progress and loads the
 * enabled and disabled colors from resources. Each bind then sets that child's height and tint
 * from a HistogramItem. onFinishInflate must have run before bind, because bind reads
 * progressChild and both colors.
 */
package sounds.robin.com.soundsfw3.create;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.bindable.BindModel;
import app.bindable.BindableView;

import progress.HistogramItem;

import com.robinvanrodeman.goat.R;

public final class SoundProgressListItemView extends FrameLayout implements BindableView
{
	public SoundProgressListItemView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SoundProgressListItemView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override public void bind(final BindModel model)
	{
		// This cast is unchecked, so any model that is not a HistogramItem throws
		// ClassCastException.
		bindModel((HistogramItem) model);
	}

	public void bindModel(final HistogramItem model)
	{
		// Mutates the child's existing layout params in place rather than assigning new ones, so
		// the child must already have params.
		getProgressChild().getLayoutParams().height = model.getHeight();
		// A disabled item takes the disabled color; otherwise the normal color is used.
		getProgressChild().setBackgroundTintList(ColorStateList.valueOf(model.isDisabled() ? bgColorDisabled : bgColor));
	}

	public int getBgColor()
	{
		return bgColor;
	}

	public int getBgColorDisabled()
	{
		return bgColorDisabled;
	}

	public View getProgressChild()
	{
		return progressChild;
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();

		setProgressChild(findViewById(R.id.progress));
		bgColor = getContext().getResources().getColor(R.color.bg_sound_progress_listitem);
		bgColorDisabled = getContext().getResources().getColor(R.color.bg_sound_progress_listitem_disabled);
	}

	public void setBgColor(final int bgColor)
	{
		this.bgColor = bgColor;
	}

	public void setBgColorDisabled(final int bgColorDisabled)
	{
		this.bgColorDisabled = bgColorDisabled;
	}

	public void setProgressChild(final View progressChild)
	{
		this.progressChild = progressChild;
	}

	/*
	Dependencies
	 */
	private int bgColor;

	private int bgColorDisabled;

	public View progressChild;
}
