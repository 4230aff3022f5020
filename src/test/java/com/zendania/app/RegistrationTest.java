/*
 * Reads the app's plugin registration asset and checks that each listed plugin resolves to a
 * uni-app module class named after its simple class name, and that exactly the two expected names
 * appear in order.
 */
package com.zendania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides an Android application, so the asset can be opened on the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Test
    public void theAppsAssetsRegisterBothModulesUnderTheirClassNames() throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first native plugin group is inspected.
            JSONArray plugins = registration.getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins");
            for (int i = 0; i < plugins.size(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                // Class.forName throws if the registered class cannot be loaded, failing the test
                // before the type checks.
                Class<?> module = Class.forName(plugin.getString("class"));
                assertEquals("module", plugin.getString("type"));
                assertTrue(UniModule.class.isAssignableFrom(module));
                assertEquals(module.getSimpleName(), plugin.getString("name"));
                names.add(plugin.getString("name"));
            }
        }
        // List equality is order-sensitive, so the asset must list the modules in this order.
        assertEquals(Arrays.asList("ElevatorModule", "PayUtilsForJava"), names);
    }
}
