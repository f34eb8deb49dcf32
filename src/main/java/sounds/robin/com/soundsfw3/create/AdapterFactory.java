/*
 * Builds the adapter for the progress timeline when invoked, pairing timestamp models with the
 * timeline list-item layout and divider models with the divider layout, and starting with an empty
 * item list.
 */
package sounds.robin.com.soundsfw3.create;

import android.content.Context;

import app.bindable.BindableAdapter;

import progress.DividerItemModel;
import progress.TimestampItemModel;

import com.robinvanrodeman.goat.R;

import java.util.ArrayList;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AdapterFactory extends Lambda<BindableAdapter> implements Function0<BindableAdapter>
{
	AdapterFactory(final Context context)
	{
		// Arity 0 matches Function0, since invoke takes no arguments.
		super(0);
		this.context = context;
	}

	@Override public BindableAdapter invoke()
	{
		return new BindableAdapter(context, MapsKt.mapOf(TuplesKt.to(TimestampItemModel.class, R.layout.view_progress_timeline_listitem), TuplesKt.to(DividerItemModel.class, R.layout.view_progress_timeline_listitem_divider)), new ArrayList<>());
	}

	final Context context;
}
