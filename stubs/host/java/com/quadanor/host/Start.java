/*
 * The start command's runner (host side, not product code): starts the stand-ins (the cloud, and a
 * printer on 127.0.0.1 that the phone's Wi-Fi can discover), launches the manifest's launcher
 * activity on Robolectric and prints the texts the screen shows.
 * Run it with: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quadanor.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.quadanor.standin.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startCloud(app);
        PrinterStandIn printer = Host.startPrinter(app, "QN-00A0B1C2D3E4", "Workshop Replicator", "platypus", "1.8.0");
        Host.joinWifi(app);
        // Printer setup: the printer's hotspot is in range, and the printer sees the lab's network.
        WifiRadio.start(app, "QuadaNor Lab", "QuadaNor-QN-00A0B1C2D3E4");
        printer.accessPoints.put("QuadaNor Lab", "printit-wifi");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        Host.waitFor(() -> false, 500);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
