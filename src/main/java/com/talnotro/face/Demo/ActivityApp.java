package com.talnotro.face.Demo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ActivityApp extends QtActivity
{
	/**
	 * Loaded when the class initialises, before any instance exists.
	 */
	static
	{
		System.loadLibrary("facerec");
	}
	    
	private volatile boolean isPermissionsGranted = false;
	private volatile boolean isPermissionsAnswered = false;
	private boolean isCopyFailed = false;
	private String targetDir = "";
	

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);    
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
    	// Any single denied permission clears the flag, and so does an empty result array from a
    	// cancelled dialog. Either answer ends the wait in isPermissionsGranted.
    	for (int i = 0; i < grantResults.length; i++)
    	{
    		if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
    		{
    			isPermissionsGranted = false;
    			isPermissionsAnswered = true;
    			return;
    		}
    	}
    	
    	isPermissionsGranted = grantResults.length > 0;
    	isPermissionsAnswered = true;
    }
    
    // extractAssets - копирует в файловую систему приложения файлы конфигов, фронтальных классификаторов и других ресурсов.
    // Чтобы сделать дополнительные файлы, добавляемые в assets, доступными для библиотеки facerec,
    // нужно дописать вызов метода copyFileOrDir с именем папки
    public void extractAssets() {
    	try {
	    	// проверяем разрешения на запись в файловую систему
    		if (!isPermissionsGranted()) return;

	    	// получаем полный путь, куда поместить файлы конфигов, классификаторов и пр.
	    	targetDir = getFilesDir().getAbsolutePath() + "/";

			if (!isAssetsVersionMatch()) {
				// если скопированный ранее файл версии отсутствует или не совпадает с файлом в assets,
				// копируем ресурсы заново вместе с файлом версии
				Log.d("tag", "assets version non match, extract assets");
				// Clears the old contents first so files dropped from newer assets do not remain.
				deleteDirectoryContent(targetDir);
				// The version file is copied after the resources, and only when they all copied, so
				// the next launch finds a match and skips extraction only after a complete copy.
				isCopyFailed = false;
				copyFileOrDir("conf");
				copyFileOrDir("share");
				if (!isCopyFailed) copyFile("assets_version");
			}
    	} catch (IOException ie) {
			Log.e("tag","extractAssets IOException: ", ie);
		}
    }

	private void deleteDirectoryContent(String path) {
		File rootDir = new File(path);
		try {
			if (rootDir.isDirectory()) {
				// listFiles can return null, and the resulting exception is caught below.
				for (File child : rootDir.listFiles())
					deleteRecursive(child);
			}
		} catch (NullPointerException e) {
			Log.e("tag","deleteDirectoryContent exc: ", e);
		}
	}

	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}

		// A directory is deleted only after its children, because File.delete does not remove a
		// non-empty directory.
		fileOrDirectory.delete();
	}

	private boolean isAssetsVersionMatch() throws IOException {
		AssetManager assetManager = this.getAssets();
		String assetVersionFileName = "assets_version";
		try (InputStream in1 = assetManager.open(assetVersionFileName)) {
			File file = new File(targetDir, assetVersionFileName);
			if (!file.exists()) {
				return false;
			} else try (FileInputStream in2 = new FileInputStream(file)) {
				int r1, r2;
				// Compares the two version files byte by byte until both streams end. A length
				// difference also fails, because -1 is compared against a real byte.
				do {
					r1 = in1.read();
					r2 = in2.read();
					if (r1 != r2) return false;
				} while (r1 != -1);
			}
		} catch(IOException e) {
			Log.d("tag", "isAssetsVersionMatch read error: " + e.getMessage());
			// Rethrown so extractAssets skips copying and logs the error in its own catch.
			throw e;
		}
		return true;
	}

	
	private void copyFileOrDir(String path) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			// An empty listing is treated as a single file, since list returns no children for a
			// file.
			if (assets.length == 0) {
				copyFile(path);
			} else {
				String fullPath = targetDir + path;
				File dir = new File(fullPath);
				if (!dir.exists()) {
					// mkdir creates one level only. It works because the recursion creates each
					// parent before descending into it.
					dir.mkdir();
				}
				for (int i = 0; i < assets.length; ++i) {
					copyFileOrDir(path + "/" + assets[i]);
				}
			}
		} catch (IOException ex) {
			isCopyFailed = true;
			Log.e("tag", "I/O Exception", ex);
		}
	}
	
	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;

		try {

			in = assetManager.open(filename);
			// targetDir ends with "/", so plain concatenation forms the path.
			String newFileName = targetDir +  filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

		} catch (Exception e) {
			isCopyFailed = true;
			Log.e("tag", e.getMessage());
		} finally {
			// Both streams are null after a complete copy; an error leaves them open until here.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.e("tag", e.getMessage());
			}
		}

	}

	public void unZip(String fileName) {
		AssetManager assetManager = this.getAssets();
		String unzipDir = getExternalFilesDir(null).getAbsolutePath();
		// topDir[0] is the first path segment; for "models/a.zip" it is "models".
		String topDir[] = fileName.split("/");
		File zipDirFile = new File(unzipDir + "/" + topDir[0]);
		if (!zipDirFile.exists()) zipDirFile.mkdir();
		Log.v("AssetsHandler.unZip", "Destination output: " + unzipDir);
		try	{
			InputStream is;
			ZipInputStream zis;
			String filename;
			Log.v("AssetsHandler retrieval nam", fileName);
			is = new BufferedInputStream(assetManager.open(fileName));
			zis = new ZipInputStream(is);          
			ZipEntry ze;
			byte[] buffer = new byte[4096];
			int count;

			while ((ze = zis.getNextEntry()) != null)
			{
				filename = ze.getName();
				File ff = new File(unzipDir + File.separator + filename);
				Log.v("AssetsHandler.unZip", "File unzip: "+ ff.getAbsolutePath());
				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (filename.endsWith("/")){
					ff.mkdirs();
					continue;
				}
				File dir = ff.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}
				// Output stream
				FileOutputStream fout = new FileOutputStream(ff);
				while ((count = zis.read(buffer)) > 0) 
				{
					fout.write(buffer, 0, count);
					fout.flush();
				}
				fout.close();
		         
			}
			is.close();
			zis.closeEntry();
			zis.close();
		}
		catch(IOException e)
		{
			Log.v("AssetsHandler.unZip EX", e.toString() );
		}

	}

    public boolean isPermissionsGranted()
    {
    	boolean success = true;
    	Log.d("tag", "isPermissionsGranted");
    	
    	List<String> permissionsRequired = new ArrayList<String>();
    	String permissionsList[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    	for (int i = 0; i < permissionsList.length; i++) {
            if (getApplicationContext().checkCallingOrSelfPermission(permissionsList[i]) != PackageManager.PERMISSION_GRANTED) {
                success = false;
                Log.d("tag", permissionsList[i] + " not granted");
                permissionsRequired.add(permissionsList[i]);
            } else Log.d("tag", permissionsList[i] + " granted");
    	}
    	
        if (!success) {
        	// показываем пользователю запрос на выдачу недостающих разрешений и ждём ответа
    		String[] permsReqs = new String [permissionsRequired.size()];
    		permissionsRequired.toArray(permsReqs);
        	isPermissionsAnswered = false;
        	// The request code 1 is not checked in onRequestPermissionsResult.
        	ActivityCompat.requestPermissions(this, permsReqs, 1);
        	
        	// Returns only after onRequestPermissionsResult has answered, polling every 100 ms
        	// with no timeout, and reports whether the user granted the request.
        	while (isPermissionsAnswered == false) {
        		Log.d("tag", "permissions not granted, wait 100ms...");
        		SystemClock.sleep(100);
        	}
        	success = isPermissionsGranted;
        }

    	return success;
    }  
   
}
