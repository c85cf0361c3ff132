/*
 * The start command (README "Start"), no test: its name is outside surefire's default includes, so `mvn test` skips it.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It does what a phone does when the app's icon is tapped: starts the host stand-ins (Broker, CloudServer, GatewayUdp,
 * GatewayStandIn), points the UDP target at 127.0.0.1, and under Robolectric (the Android host here, native graphics)
 * has MyApplication created from the manifest and launches the launcher activity, following every screen the app opens
 * until it settles. Then it prints the screen reached with its visible texts and saves its screenshot as
 * target/start-screen.png.
 */
package com.lorralix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lorralix.meribee.AppSettings;
import com.lorralix.meribee.MyApplication;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** The app has settled when no screen was opened for this long. */
    private static final long QUIET_MS = 3000;
    private static final long MAX_MS = 60000;

    @Test
    public void start() throws Exception {
        Broker.start();
        CloudServer.start();
        GatewayUdp.start();
        GatewayStandIn.start();
        AppSettings.INSTANCE.setUdpTarget("127.0.0.1");
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("start: application " + app.getClass().getName()
                    + (app == MyApplication.application ? " created" : " (not the app's class)"));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
            Activity reached = settle(app, launch);
            System.out.println("start: reached " + reached.getClass().getName());
            for (String text : visibleTexts(reached.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println("start:   " + text);
            }
            File png = new File("target/start-screen.png");
            screenshot(reached, png);
            System.out.println("start: screenshot " + png.getAbsolutePath());
        } finally {
            MyApplication.application.stopMqttConnect();
            GatewayStandIn.stop();
            GatewayUdp.stop();
            CloudServer.stop();
            Broker.stop();
        }
    }

    /** Launches [intent] and every screen started after it, as the system would, until nothing new opens. */
    private static Activity settle(Application app, Intent intent) throws Exception {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        long end = System.currentTimeMillis() + MAX_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start: opening " + type.getName());
                screens.add(Robolectric.buildActivity(type, intent).setup());
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                    screens.remove(c);
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && System.currentTimeMillis() - quietSince > QUIET_MS) break;
            if (intent == null) Thread.sleep(50);
        }
        if (screens.isEmpty()) throw new IllegalStateException("every screen closed");
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        if (!top.get().isDestroyed()) top.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return top.get();
    }

    private static List<String> visibleTexts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0) out.add(t.getText().toString());
            else if (t.getHint() != null && t.getHint().length() > 0) out.add("[" + t.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
        return out;
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
