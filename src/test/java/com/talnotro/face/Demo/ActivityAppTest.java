/*
 * Robolectric tests for ActivityApp: it reaches the resumed state, and its permission check
 * requests only missing permissions and blocks the calling thread until the result comes in. They
 * also check that asset extraction copies into the files folder, keyed by assets_version, and
 * retries after a failed copy, and that unZip unpacks archives into the external files folder.
 * Each test builds a fresh activity, grants permissions through the application shadow, then calls
 * the app's methods directly.
 */
package com.talnotro.face.Demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppTest
{
	private ActivityApp launch(String... granted)
	{
		// setup() drives the activity through create, start and resume before any permission is
		// granted, so startup code runs with none granted.
		ActivityApp app = Robolectric.buildActivity(ActivityApp.class).setup().get();
		shadowOf(app.getApplication()).grantPermissions(granted);
		return app;
	}

	private static final String[] BOTH = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

	/**
	 * Compares the packaged asset byte for byte with its copy at the same relative path under
	 * getFilesDir, using the asset name as the failure message.
	 */
	private static void assertCopied(ActivityApp app, String asset) throws IOException
	{
		try (InputStream in = app.getAssets().open(asset))
		{
			assertArrayEquals(asset, in.readAllBytes(), Files.readAllBytes(new File(app.getFilesDir(), asset).toPath()));
		}
	}

	private static FutureTask<Boolean> checkFromNativeThread(ActivityApp app)
	{
		// The native side calls from its own thread, which waits for the answer.
		FutureTask<Boolean> check = new FutureTask<>(app::isPermissionsGranted);
		// A daemon thread does not keep the test JVM alive if the check stays blocked, and the
		// FutureTask lets the test read the answer with a timeout.
		Thread nativeThread = new Thread(check);
		nativeThread.setDaemon(true);
		nativeThread.start();
		return check;
	}

	private static ShadowActivity.PermissionsRequest awaitRequest(ActivityApp app)
	{
		// The request is made on the background thread, so this spins until the activity's shadow
		// has recorded one.
		ShadowActivity.PermissionsRequest request;
		while ((request = shadowOf(app).getLastRequestedPermission()) == null) Thread.yield();
		return request;
	}

	/** Puts a plain file where the conf folder goes once extraction has begun, so copying into it fails. */
	public static class ConfBlockedApp extends ActivityApp
	{
		/**
		 * While true, the next getAssets call creates a one-byte file named conf if none exists.
		 */
		boolean blockConf;

		@Override
		public AssetManager getAssets()
		{
			File conf = new File(getFilesDir(), "conf");
			try
			{
				// The file is left behind once blockConf goes false, so the retry test passes only
				// if extractAssets clears it.
				if (blockConf && !conf.exists()) Files.write(conf.toPath(), new byte[] {1});
			}
			catch (IOException e)
			{
				// getAssets cannot throw checked exceptions, so the IOException is wrapped.
				throw new AssertionError(e);
			}
			return super.getAssets();
		}
	}

	@Test
	public void launchReachesResumed()
	{
		assertTrue(launch().isResumed());
	}

	@Test
	public void grantedPermissionsAreNotRequested()
	{
		ActivityApp app = launch(BOTH);
		assertTrue(app.isPermissionsGranted());
		assertNull(shadowOf(app).getLastRequestedPermission());
	}

	@Test
	public void missingPermissionIsRequestedAndAwaited() throws Exception
	{
		ActivityApp app = launch(Manifest.permission.CAMERA);
		FutureTask<Boolean> check = checkFromNativeThread(app);
		ShadowActivity.PermissionsRequest request = awaitRequest(app);
		String[] missing = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(missing, request.requestedPermissions);
		// The 50 ms pause gives the check a chance to return early; a task still not done shows it
		// is waiting for the result.
		Thread.sleep(50);
		assertFalse(check.isDone());

		// Answering with the recorded request code and a granted result should release the waiting
		// thread with true.
		app.onRequestPermissionsResult(request.requestCode, missing, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(check.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void deniedPermissionEndsTheWaitWithFalse() throws Exception
	{
		ActivityApp app = launch(Manifest.permission.CAMERA);
		FutureTask<Boolean> check = checkFromNativeThread(app);
		ShadowActivity.PermissionsRequest request = awaitRequest(app);
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(check.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void extractAssetsCopiesIntoFreshFilesFolder() throws IOException
	{
		ActivityApp app = launch(BOTH);
		app.extractAssets();
		assertCopied(app, "assets_version");
		assertCopied(app, "conf/facerec.conf");
		assertCopied(app, "share/facerec.dat");
	}

	@Test
	public void extractAssetsReplacesOtherVersion() throws IOException
	{
		ActivityApp app = launch(BOTH);
		File stray = new File(app.getFilesDir(), "stray");
		Files.write(stray.toPath(), new byte[] {1});
		// A version file holding "0" does not match the packaged one, so extraction clears the
		// folder, removing stray, and copies again.
		Files.write(new File(app.getFilesDir(), "assets_version").toPath(), "0\n".getBytes());
		app.extractAssets();
		assertFalse(stray.exists());
		assertCopied(app, "assets_version");
		assertCopied(app, "conf/facerec.conf");
	}

	@Test
	public void extractAssetsKeepsMatchingVersion() throws IOException
	{
		ActivityApp app = launch(BOTH);
		app.extractAssets();
		File kept = new File(app.getFilesDir(), "kept");
		Files.write(kept.toPath(), new byte[] {1});
		// With the version matching, the second call leaves unrelated files alone.
		app.extractAssets();
		assertTrue(kept.exists());
	}

	@Test
	public void extractAssetsRetriesAfterFailedCopy() throws IOException
	{
		ConfBlockedApp app = Robolectric.buildActivity(ConfBlockedApp.class).setup().get();
		shadowOf(app.getApplication()).grantPermissions(BOTH);
		// With conf blocked by a plain file, copying into conf fails and leaves no facerec.conf.
		app.blockConf = true;
		app.extractAssets();
		assertFalse(new File(app.getFilesDir(), "conf/facerec.conf").exists());
		app.blockConf = false;
		app.extractAssets();
		assertCopied(app, "conf/facerec.conf");
	}

	@Test
	public void unZipExtractsArchiveIntoExternalFilesFolder() throws IOException
	{
		ActivityApp app = launch();
		// placeholder.zip unpacks into a folder named placeholder, keeping nested paths such as
		// nested/model.txt.
		app.unZip("models/placeholder.zip");
		File dir = new File(app.getExternalFilesDir(null), "placeholder");
		assertEquals("Placeholder model file.\n", new String(Files.readAllBytes(new File(dir, "model.txt").toPath())));
		assertEquals("Placeholder nested model file.\n", new String(Files.readAllBytes(new File(dir, "nested/model.txt").toPath())));
	}

	@Test
	public void unZipOfMissingAssetWritesNothing() throws IOException
	{
		ActivityApp app = launch();
		app.unZip("models/missing.zip");
		try (Stream<Path> paths = Files.walk(app.getExternalFilesDir(null).toPath()))
		{
			// Only regular files are counted, so empty folders left behind do not fail the test.
			assertEquals(0, paths.filter(Files::isRegularFile).count());
		}
	}
}
