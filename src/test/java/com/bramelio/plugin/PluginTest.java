package com.bramelio.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void permissionsAreCheckedAgainstTheManifest() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(PermissionChecker.hasRequiredPermissions(activity));

        String pkg = activity.getPackageName();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissions =
                new String[] {"android.permission.internet", "android.permission.ACCESS_NETWORK_STATE"};
        assertFalse(PermissionChecker.hasRequiredPermissions(activity));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissions = null;
        assertFalse(PermissionChecker.hasRequiredPermissions(activity));
    }

    @Test
    public void payChannelAndMainThreadChecks() throws Exception {
        HashMap<String, String> params = new HashMap<>();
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
        PluginState.initialized = false;
        PluginContext.setApplicationContext(context);
        assertSame(context, PluginContext.getApplicationContext());
        assertTrue(PluginState.initialized);
        assertTrue(PluginContext.payParamKeys.contains("payChannelType"));
    }

    @Test
    public void presentersHandTheResultOn() {
        List<TaskResult> seen = new ArrayList<>();
        BasePresenter presenter = seen::add;
        TaskResult first = new TaskResult();
        TaskResult second = new TaskResult();
        new ProgressPresenterImpl(presenter, null).onResult(first);
        new SimplePresenter(presenter).onResult(second);
        assertEquals(List.of(first, second), seen);
    }

    @Test
    public void nativeLibraryLoadsFromTheLibraryPath() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(NativeLoader.getInstance().setContext(context).loadNativeLibrary());
        // not carried in the assets, so nothing was extracted
        assertFalse(new File(context.getDir("lib", Context.MODE_PRIVATE), "libplugin_phone.so").exists());
    }
}
