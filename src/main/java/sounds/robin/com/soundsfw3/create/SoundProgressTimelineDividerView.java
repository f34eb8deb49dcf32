/*
 * Shows the divider between timeline timestamps. Binding only casts the model to DividerItemModel
 * and reads nothing from it, so the divider's look comes entirely from its layout.
 */
package sounds.robin.com.soundsfw3.create;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.bindable.BindModel;
import app.bindable.BindableView;

import progress.DividerItemModel;

public final class SoundProgressTimelineDividerView extends FrameLayout implements BindableView
{
	/*
	Constructors
	 */
	public SoundProgressTimelineDividerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	Implementation
	 */
	@Override public void bind(final BindModel model)
	{
		bindModel((DividerItemModel) model);
	}

	public void bindModel(final DividerItemModel model)
	{
	}
}
