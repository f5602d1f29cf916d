/*
 * Robolectric tests of the plugin's helpers. They cover the manifest permission check, the pay
 * channel and main thread checks, the plugin context's initialized flag, and how both presenters
 * forward a result. They also cover how NativeLoader finds its library, either on the library path
 * or in the app's assets. The native tests share the lib directory in app storage and the
 * NativeLoader singleton, which withAsset points at a context whose assets come from a temporary
 * zip.
 */
package com.bramelio.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Build;

import com.bramelio.plugin.Presenter.base.BasePresenter;
import com.bramelio.plugin.c.nativeloader.NativeLoader;
import com.bramelio.plugin.params.PluginContext;
import com.bramelio.plugin.params.PluginState;
import com.bramelio.plugin.permission.PermissionChecker;
import com.bramelio.plugin.permission.model.task.TaskResult;
import com.bramelio.plugin.progress.ProgressPresenterImpl;
import com.bramelio.plugin.progress.SimplePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void permissionsAreCheckedAgainstTheManifest() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The test activity's manifest already satisfies the check.
        assertTrue(PermissionChecker.hasRequiredPermissions(activity));

        String pkg = activity.getPackageName();
        // Swapping in only these two permissions makes the check fail, and a null list also fails
        // instead of throwing.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissions =
                new String[] {"android.permission.internet", "android.permission.ACCESS_NETWORK_STATE"};
        assertFalse(PermissionChecker.hasRequiredPermissions(activity));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissions = null;
        assertFalse(PermissionChecker.hasRequiredPermissions(activity));
    }

    @Test
    public void payChannelAndMainThreadChecks() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // A missing payChannelType counts as supported, "13" is accepted and "12" is rejected.
        assertTrue(PermissionChecker.isPayChannelSupported(params));
        params.put("payChannelType", "13");
        assertTrue(PermissionChecker.isPayChannelSupported(params));
        params.put("payChannelType", "12");
        assertFalse(PermissionChecker.isPayChannelSupported(params));

        // the thread's name decides
        boolean[] seen = new boolean[2];
        Thread main = new Thread(() -> seen[0] = PermissionChecker.isMainThread(), "main");
        Thread worker = new Thread(() -> seen[1] = PermissionChecker.isMainThread(), "worker");
        main.start();
        worker.start();
        main.join();
        worker.join();
        assertTrue(seen[0]);
        assertFalse(seen[1]);
    }

    @Test
    public void pluginContextMarksThePluginInitialized() {
        Context context = RuntimeEnvironment.getApplication();
        // The static flag is cleared first, so the assertion shows that setApplicationContext sets
        // it.
        PluginState.initialized = false;
        PluginContext.setApplicationContext(context);
        assertSame(context, PluginContext.getApplicationContext());
        assertTrue(PluginState.initialized);
        assertTrue(PluginContext.payParamKeys.contains("payChannelType"));
    }

    @Test
    public void presentersHandTheResultOn() {
        List<TaskResult> seen = new ArrayList<>();
        // The method reference works because BasePresenter has a single abstract method taking the
        // result, and the list records each call in order.
        BasePresenter presenter = seen::add;
        TaskResult first = new TaskResult();
        TaskResult second = new TaskResult();
        // A null second argument is accepted here. The asserted list shows each presenter forwards
        // its result exactly once, in call order.
        new ProgressPresenterImpl(presenter, null).onResult(first);
        new SimplePresenter(presenter).onResult(second);
        assertEquals(List.of(first, second), seen);
    }

    @Test
    public void nativeLibraryLoadsFromTheLibraryPath() {
        Context context = RuntimeEnvironment.getApplication();
        // With no library in the assets, loading succeeds from java.library.path.
        assertTrue(NativeLoader.getInstance().setContext(context).loadNativeLibrary());
        // not carried in the assets, so nothing was extracted
        assertFalse(new File(context.getDir("lib", Context.MODE_PRIVATE), "libplugin_phone.so").exists());
    }

    /** The loader on a context whose assets carry this library file for the device's ABI. */
    private NativeLoader withAsset(Context context, byte[] so) throws Exception {
        // The temporary file in the cache directory is added as an asset path, so its entry under
        // assets/so/<ABI>/ shows up as an asset.
        File apk = File.createTempFile("assets", ".apk", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/so/" + Build.CPU_ABI + "/libplugin_phone.so");
            CRC32 crc = new CRC32();
            crc.update(so);
            entry.setMethod(ZipEntry.STORED); // as an apk keeps its libraries
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws ZipException.
            entry.setSize(so.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(so);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden, so getDir, getApplicationInfo and every other lookup still
        // reach the real application.
        return NativeLoader.getInstance().setContext(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }

    @Test
    public void nativeLibraryFromTheAssetsIsExtractedAndLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File lib = new File(context.getDir("lib", Context.MODE_PRIVATE), "libplugin_phone.so");
        // Asset bytes that are not a real library make the load fail.
        assertFalse(withAsset(context, "not a library".getBytes()).loadNativeLibrary());

        // the app updated since that extraction carries a good library
        byte[] so = Files.readAllBytes(new File(System.getProperty("java.library.path"), "libplugin_phone.so").toPath());
        // Dating the extracted file 1000 ms before the app's source file marks it as older than
        // the install. The loader then extracts the real library from the assets again instead of
        // reusing the old file, and the last assert checks that the file now holds exactly those
        // bytes.
        lib.setLastModified(new File(context.getApplicationInfo().sourceDir).lastModified() - 1000);
        assertTrue(withAsset(context, so).loadNativeLibrary());
        assertArrayEquals(so, Files.readAllBytes(lib.toPath()));
    }
}
