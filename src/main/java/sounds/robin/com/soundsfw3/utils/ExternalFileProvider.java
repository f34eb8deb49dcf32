package sounds.robin.com.soundsfw3.utils;

import androidx.core.content.FileProvider;

/**
 * Content provider that serves this app's files to other apps.
 */
public final class ExternalFileProvider extends FileProvider
{
	/**
	 * Has no members. Every behaviour of the provider comes from FileProvider.
	 */
	public static final class Companion
	{
		private Companion()
		{
		}
	}

	public static final Companion Companion = new Companion();
}
