/*
 * Checks the app against a local CaltedorBackend that is built before each test on the port of the
 * settings' base URL and stopped after it. Each test adds modules to the backend before the
 * activity starts. update() then plays the page's date answer and waits until the web view is sent
 * the call that shows the backgrounds. The assertions read the files under backgroundImages, the
 * lastUpdate preference, the activity's log and the devices and request paths the backend
 * recorded.
 */
package com.caltedor.proprete29services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltedor.backend.CaltedorBackend;
import com.caltedor.proprete29services.utilities.HTTPUtil;
import com.caltedor.proprete29services.utilities.Settings;
import com.caltedor.proprete29services.utilities.WSException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The device registered at start, the background images brought up to date
@RunWith(RobolectricTestRunner.class)
public class BackendTest
{
	/**
	 * Application id that modules are added under and that the update and registration requests
	 * must carry.
	 */
	private static final String APP_ID = Settings.getInstance().getCaltedorAppId();
	/**
	 * Modules 0 and 1 get distinct byte contents, so each saved file can be matched byte for byte
	 * to its module: module 0 is expected as accueil.png and module 1 as flyer.png.
	 */
	private static final byte[] ACCUEIL = { 1, 2, 3 };
	private static final byte[] FLYER = { 4, 5 };
	
	private CaltedorBackend backend;
	/**
	 * Module date in seconds. moduleAlreadyHeldIsSkipped stores it times 1000 under Accueil, so
	 * the held date in milliseconds equals module 0's date exactly.
	 */
	private long insertDate = System.currentTimeMillis() / 1000;
	
	@Before
	public void startBackend() throws Exception
	{
		// A fresh backend per test, so modules, devices and requests from one test never reach
		// another.
		backend = Screen.backend();
	}
	
	@After
	public void stopBackend()
	{
		// Frees the port for the next test's backend.
		backend.stop();
	}
	
	private SharedPreferences preferences()
	{
		// The same preferences file the activity uses, so values written here before update() are
		// the ones it reads, and values it writes are read back here.
		return RuntimeEnvironment.getApplication().getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
	}
	
	// Starts the app, plays the page's answer to returnGlobalDynamicVar("g_MajDate") and waits for the page to be told
	private File update(String majDate) throws Exception
	{
		// setup() runs create, start and resume, so the activity's start-up work has begun before
		// the page's answer is played.
		final CaltedorActivity activity = Robolectric.buildActivity(CaltedorActivity.class).setup().get();
		((CaltedorActivity.WebAppInterface) shadowOf(Screen.webView(activity)).getJavascriptInterface("Android")).GetGlobalDinamicVar(majDate);
		// The files and preferences are read only after this call reaches the web view. waitFor
		// gives up after about 10 s, and the assertion then fails.
		assertTrue(Screen.waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return "javascript:SavePathAndShowBackGroundOnIndex()".equals(Screen.lastLoaded(activity));
			}
		}));
		return new File(activity.getFilesDir(), "backgroundImages");
	}
	
	@Test
	public void startRegistersDevice() throws Exception
	{
		// Only the start matters here, so the activity is not kept.
		Robolectric.buildActivity(CaltedorActivity.class).setup();
		assertTrue(Screen.waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Polled through waitFor, which idles the main looper between checks, until the
				// backend has received a device.
				return !backend.devices.isEmpty();
			}
		}));
		assertEquals(APP_ID, backend.devices.get(0).get("applicationID"));
		assertEquals("ANDROID", backend.devices.get(0).get("type"));
	}
	
	@Test
	public void changedModulesLandAsImages() throws Exception
	{
		// Both modules carry the current date. With nothing held and an empty date answer, both
		// are expected to be downloaded.
		backend.addModule(APP_ID, 0, insertDate, ACCUEIL);
		backend.addModule(APP_ID, 1, insertDate, FLYER);
		
		File images = update("");
		assertArrayEquals(ACCUEIL, Files.readAllBytes(new File(images, "accueil.png").toPath()));
		assertArrayEquals(FLYER, Files.readAllBytes(new File(images, "flyer.png").toPath()));
		// A successful update stores lastUpdate; 0 is only the default when the key is absent.
		assertTrue(preferences().getLong("lastUpdate", 0) > 0);
	}
	
	@Test
	public void moduleAlreadyHeldIsSkipped() throws Exception
	{
		// Accueil is held with a date equal to module 0's date in milliseconds, so that module is
		// expected to be neither saved nor fetched. Flyer has no held date and is downloaded.
		preferences().edit().putLong("Accueil", insertDate * 1000).commit();
		backend.addModule(APP_ID, 0, insertDate, ACCUEIL);
		backend.addModule(APP_ID, 1, insertDate, FLYER);
		
		File images = update("2000/01/01");
		assertFalse(new File(images, "accueil.png").exists());
		assertTrue(new File(images, "flyer.png").exists());
		// The page's date is sent URL-encoded: each slash of 2000/01/01 becomes %2F.
		assertTrue(backend.requests.contains("/Services/GetModulesUpdates.aspx?MajDate=2000%2F01%2F01&ApplicationID=" + APP_ID));
		// Module 0's image path must never have been asked for.
		assertFalse(backend.requests.contains("/Images/" + APP_ID + "/0.png"));
	}
	
	@Test
	public void missingImageMakesUpdateNotOk() throws Exception
	{
		// A known lastUpdate of 1000, so the test can see that it is left unchanged.
		preferences().edit().putLong("lastUpdate", 1000).commit();
		// Module 0 has no image data. The other module is still saved, but the update as a whole
		// is not OK, so lastUpdate stays at 1000.
		backend.addModule(APP_ID, 0, insertDate, null);
		backend.addModule(APP_ID, 1, insertDate, FLYER);
		
		File images = update("");
		assertFalse(new File(images, "accueil.png").exists());
		assertTrue(new File(images, "flyer.png").exists());
		assertEquals(1000, preferences().getLong("lastUpdate", 0));
	}
	
	@Test
	public void failedRequestOrSaveMakesUpdateNotOk() throws Exception
	{
		// The backend holds no modules for the application yet: it answers 404
		update("");
		// The first log entry under the activity's tag must match exactly, including its double
		// space and spelling.
		assertEquals("Download  compleate NON OK!", ShadowLog.getLogsForTag("CaltedorActivity").get(0).msg);
		
		// The files folder, then only the images folder, can't be written to: a plain file stands in its place
		preferences().edit().putLong("lastUpdate", 1000).commit();
		backend.addModule(APP_ID, 0, insertDate, ACCUEIL);
		// Replacing the files folder with a plain file makes creating backgroundImages inside it
		// fail.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(files.delete() && files.createNewFile());
		update("");
		// The folder exists again, but backgroundImages is now a plain file, so saving into it
		// fails.
		assertTrue(files.delete() && files.mkdir() && new File(files, "backgroundImages").createNewFile());
		update("");
		// Neither failing update moved lastUpdate.
		assertEquals(1000, preferences().getLong("lastUpdate", 0));
	}
	
	@Test
	public void errorStatusOrNoServerThrowsWSException() throws Exception
	{
		String url = Settings.getInstance().getBaseUrl() + "/Services/Unknown.aspx";
		// On the first pass the backend is up but answers an error status for this path. After
		// stop, the second pass finds no server. Both passes must end in WSException.
		for(int i = 0; i < 2; i++)
		{
			try
			{
				// The raw HashMap cast makes the null pick the HashMap overload of postData.
				HTTPUtil.postData((HashMap) null, url);
				fail();
			}
			catch (WSException expected)
			{
			}
			backend.stop();
		}
	}
}
