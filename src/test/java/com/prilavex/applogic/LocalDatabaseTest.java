/*
 * Breaks the first copy of the bundled database by swapping AppStrip.appContext for a wrapper
 * whose raw resources fail on the first read. It then checks, with the real context back, that
 * merchant tag lookups still find rows. The context is a shared static, so finally restores it
 * before the assertion and for the tests that follow.
 */
package com.prilavex.applogic;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.prilavex.uihelper.AppStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	/** The bundled database's first copy fails before a block is written: the next Open seeds it again. */
	@Test
	public void failedFirstCopyIsSeededAgainOnTheNextOpen() throws Exception {
		final Context app = AppStrip.appContext;
		final Resources real = app.getResources();
		AppStrip.appContext = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						// Every read throws, so the copy fails before a single byte is written, as
						// on a full disk.
						return new InputStream() {
							@Override
							public int read() throws IOException {
								throw new IOException("No space left on device");
							}
						};
					}
				};
			}
		};
		try {
			new SqliteHelper().Open();
		} catch (RuntimeException cannotOpen) {
		} finally {
			AppStrip.appContext = app;
		}
		// Runs with the real resources, so it passes only if the earlier failure left nothing that
		// stops the database from being seeded again.
		assertFalse(MerchantTagRepository.findTagList("tag_level=100").isEmpty());
	}
}
