package com.telrovik.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovik.android.store.SkypePreferences;
import com.telrovik.gateway.GatewayStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the gateway stand-in (stubs/) on a free local port with a demo account, points the app's
 * server address at it, then starts the app under Robolectric the way the launcher does
 * (TelroVikApplication, then MainActivity), prints the screen's views with their texts and writes
 * target/screenshots/start.png. Its name matches none of surefire's default includes, so
 * 'mvn test' skips it; run it with
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0);
        gateway.seedDemo();
        SkypePreferences preferences = ((TelroVikApplication) RuntimeEnvironment.getApplication()).getPreferences();
        preferences.setSkypeHost(gateway.getBaseUrl());
        preferences.setDefaultSkypeHost(gateway.getBaseUrl());
        preferences.setBackupHost(gateway.getBaseUrl());
        preferences.store(RuntimeEnvironment.getApplication());
        System.out.println("Gateway stand-in on " + gateway.getBaseUrl()
                + ": accept the licence, then sign in as demouser / demo1234");

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName()
                + " in " + activity.getApplication().getClass().getName());
        View root = activity.getWindow().getDecorView();
        dump(root, "");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        gateway.stop();
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
