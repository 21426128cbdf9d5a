/*
 * Starts the app through MainActivityTest's startApp, after first setting the site as the proxy.
 * It then shows each page in turn: it switches the pager, prints the page title and rows using the
 * test's helpers, and draws the window into a PNG. The site is stopped only after both pages have
 * been saved.
 */
package com.dravolix.pokemongo_onlineoffline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import webpages.StandInSite;

/**
 * Runs the app under Robolectric, its host here, against the stand-in site serving the data files
 * in stubs/: prints what each page shows and saves its screen as target/page-N.png. Not a test:
 * `mvn test` leaves it out, `mvn test -Dtest=ShowApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class ShowApp {

    @Test
    public void show() throws Exception {
        // The stubs folder is resolved against the working directory, so the run has to start from
        // the module root.
        StandInSite site = new StandInSite(Paths.get("stubs"));
        site.useAsProxy();
        MainActivity activity = MainActivityTest.startApp();
        ViewPager pager = activity.findViewById(R.id.pager);

        pager.setCurrentItem(0, false);
        System.out.println("== " + pager.getAdapter().getPageTitle(0));
        ServerStatusFragment servers = MainActivityTest.page(activity, ServerStatusFragment.class);
        for (String row : MainActivityTest.rows(servers.recyclerView)) {
            System.out.println(row.replace("|", ", "));
        }
        save(activity, 1);

        pager.setCurrentItem(1, false);
        // Runs the work that the page change posted before the second page is read.
        shadowOf(getMainLooper()).idle();
        System.out.println("== " + pager.getAdapter().getPageTitle(1));
        CountriesAvailableFragment countries = MainActivityTest.page(activity, CountriesAvailableFragment.class);
        List<String> names = MainActivityTest.rows(countries.recyclerView);
        List<Boolean> available = MainActivityTest.icons(countries);
        for (int i = 0; i < names.size(); i++) {
            // names and available line up by index, because both walk the list's laid-out children
            // in the same order.
            System.out.println(names.get(i) + ", " + (available.get(i) ? "available" : "not available"));
        }
        save(activity, 2);
        site.stop();
    }

    static void save(MainActivity activity, int page) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view's size follows the configured 360 by 760 dp screen, and drawing it
        // captures the page currently shown.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target folder does not exist, and PNG compression ignores
        // the quality value of 100.
        try (OutputStream out = new FileOutputStream("target/page-" + page + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/page-" + page + ".png");
    }
}
