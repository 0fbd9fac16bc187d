package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (no installation is seeded), prints what the screen shows and writes it
 * as target/start-screen.png. Left out of the normal test run; run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        SetupHost host = new SetupHost();
        host.screen().forEach(System.out::println);
        View screen = host.activity.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(image));
        File png = new File(System.getProperty("build.dir", "target"), "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        host.close();
    }
}
