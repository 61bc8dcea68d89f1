package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsPrices() throws Exception {
        MainActivity activity = main().get();

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getMenu().findItem(R.id.main_menu_statistics));
        assertEquals(string(R.string.info_credit_to_fuelprices_fmt, 12), toast());
        assertEquals(13, MainActivity.srvPois.size());
        LastAccessDB cached = new DataSQLHelper(app).getLastAccess();
        assertEquals(1, cached.fuelTypeId);
        assertEquals(1797314400L, cached.serverTstamp);

        View root = activity.getWindow().getDecorView();
        System.out.println("size " + root.getWidth() + "x" + root.getHeight() + " map " + activity.findViewById(R.id.map).getWidth() + "x" + activity.findViewById(R.id.map).getHeight());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
