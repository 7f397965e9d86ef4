package com.albevik.gpscoordinatesplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.albevik.gpscoordinatesplus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would (location permission granted, GPS on, one fix, the Play
 * Store's billing stand-in bound), prints the cards' texts and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host host = new Host(true);
        MainActivity activity = host.start();
        host.fix(-33.8688, 151.2093);
        for (int i = 0; i < host.list().getChildCount(); i++) {
            System.out.println("Card " + i + ":\n" + Host.texts(host.list().getChildAt(i)));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
