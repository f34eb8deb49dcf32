/*
 * Turns an integer into a divider model built from that integer times 10000. The timeline view
 * passes it to ListJoiner.intersperse to make the separators between timestamps.
 */
package sounds.robin.com.soundsfw3.create;

import app.bindable.BindModel;

import progress.DividerItemModel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HistogramItemMapper extends Lambda<BindModel> implements Function1<Integer, BindModel>
{
	public static final HistogramItemMapper INSTANCE = new HistogramItemMapper();

	HistogramItemMapper()
	{
		super(1);
	}

	public BindModel create(final int index)
	{
		// For example, 3 yields a divider built from 30000.
		return new DividerItemModel(index * 10000);
	}

	@Override public BindModel invoke(final Integer index)
	{
		return create(index.intValue());
	}
}
