package com.talnotro.face.Demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
		ActivityApp app = Robolectric.buildActivity(ActivityApp.class).setup().get();
		shadowOf(app.getApplication()).grantPermissions(granted);
		return app;
	}

	@Test
	public void launchReachesResumed()
	{
		assertTrue(launch().isResumed());
	}

	@Test
	public void grantedPermissionsAreNotRequested()
	{
		ActivityApp app = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		assertTrue(app.isPermissionsGranted());
		assertNull(shadowOf(app).getLastRequestedPermission());
	}

	@Test
	public void missingPermissionIsRequestedAndAwaited() throws Exception
	{
		ActivityApp app = launch(Manifest.permission.CAMERA);
		// The native side calls from its own thread, which waits for the answer.
		FutureTask<Boolean> check = new FutureTask<>(app::isPermissionsGranted);
		Thread nativeThread = new Thread(check);
		nativeThread.setDaemon(true);
		nativeThread.start();

		ShadowActivity.PermissionsRequest request;
		while ((request = shadowOf(app).getLastRequestedPermission()) == null) Thread.yield();
		String[] missing = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(missing, request.requestedPermissions);
		Thread.sleep(50);
		assertFalse(check.isDone());

		app.onRequestPermissionsResult(request.requestCode, missing, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(check.get(10, TimeUnit.SECONDS));
	}
}
