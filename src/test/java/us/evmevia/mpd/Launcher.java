package us.evmevia.mpd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.dsi.ant.channel.AntRadioStandIn;

/**
 * The start (README): MainActivity under Robolectric with two simulated devices in range and a
 * GPS fix; prints each tab's texts and saves each tab's screen as target/screen-TAB.png.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws IOException
    {
        MainActivity activity = AppHost.start().get();
        AntRadioStandIn.putInRange(1001, 3.9);
        AntRadioStandIn.putInRange(1002, 3.1);
        AppHost.run(3000);
        AppHost.gpsFix(40.4461, -79.9822);
        for (String tab : new String[] { "mpd", "files", "legend", "soiltype", "options" })
        {
            AppHost.showTab(activity, tab);
            AppHost.run(500);
            View screen = activity.getWindow().getDecorView();
            System.out.println("==== " + tab + " ====\n" + AppHost.texts(screen));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen-" + tab + ".png")))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
