/*
 * List item view for the drawer. Its child views are bound through ViewBinder after inflation.
 * Through the BindableListItemView contract it receives each model along with its position.
 */
package sounds.robin.com.soundsfw3.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.bindable.BindModel;
import app.bindable.BindableListItemView;

import drawermodel.DrawerItemModel;

import viewbinder.ViewBinder;

public class DrawerListitemView extends LinearLayout implements
	BindableListItemView
{
	public DrawerListitemView(
		final Context context,
		final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override public void bind(final BindModel model, final int position)
	{
		// Class.cast throws ClassCastException if the model is not a DrawerItemModel.
		bindModel(DrawerItemModel.class.cast(model), position);
	}

	public void bindModel(final DrawerItemModel model, final int position)
	{
		throw null;
	}

	@Override protected void onFinishInflate()
	{
		super.onFinishInflate();

		ViewBinder.bind(this);
	}
}
