/*
 * Shows one timestamp label of the timeline. Bind writes the model's time text into the
 * txt_timestamp child and sets the view's width from the model, so each label spans the slot the
 * timeline view computed.
 */
package sounds.robin.com.soundsfw3.create;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bindable.BindModel;
import app.bindable.BindableView;

import progress.TimestampItemModel;

import com.robinvanrodeman.goat.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class SoundProgressTimelineListItemView extends LinearLayout implements BindableView
{
	/*
	Constructors
	 */
	public SoundProgressTimelineListItemView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	Implementation
	 */
	@Override public void bind(final BindModel model)
	{
		bindModel((TimestampItemModel) model);
	}

	public void bindModel(final TimestampItemModel model)
	{
		getTxtTime().setText(model.getTimestamp());
		// Needs existing layout params, since the width is changed in place on them.
		getLayoutParams().width = model.getWidth();
	}

	/*
	Dependencies
	 */
	private TextView getTxtTime()
	{
		return txtTimeLazy.getValue();
	}

	/**
	 * The child is looked up on first access and then cached for every later bind.
	 */
	private final Lazy<TextView> txtTimeLazy = LazyKt.lazy(new Function0<TextView>()
	{
		@Override public TextView invoke()
		{
			return findViewById(R.id.txt_timestamp);
		}
	});
}
