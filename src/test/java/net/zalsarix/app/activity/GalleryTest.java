package net.zalsarix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.atinternet.tracker.ATInternet;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zalsarix.app.AppHost;
import net.zalsarix.app.R;
import net.zalsarix.app.fragment.FrgGalleryImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Text of a TextView in the given activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Glide decodes on its own threads, which the host's settle does not wait for. */
    private static ImageView loadedImage(AppHost host, int num) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds, before giving up with null.
        for (int i = 0; i < 100; i++) {
            for (Fragment fragment : ((ActGallery) host.top()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FrgGalleryImage && fragment.getArguments().getInt("num") == num) {
                    ImageView image = fragment.getView().findViewById(R.id.image);
                    if (image.getDrawable() != null) {
                        return image;
                    }
                }
            }
            Thread.sleep(100);
            host.settle();
        }
        return null;
    }

    @Test
    public void galleryByIdShowsItemsAndCounterFollowsPager() throws Exception {
        AppHost host = new AppHost();
        try {
            host.startMain();
            host.back(); // the start-access screen
            // The id names a gallery JSON stored in edition 102.
            host.nina("nina://gallery?id=102-gallery.json");

            Activity gallery = host.top();
            assertTrue(gallery instanceof ActGallery);
            // The counter is the one-based position over the item count.
            assertEquals("1 / 2", text(gallery, R.id.tvCounter));
            assertEquals("Picture one", text(gallery, R.id.tvName));
            assertEquals("First picture for \"New tram line opens\".", text(gallery, R.id.tvDesc));
            assertEquals("Mara Lind", text(gallery, R.id.tvAuthor));
            assertNotNull("first image shown", loadedImage(host, 0));
            // The last screen sent to the tracker is built from the edition and the article the
            // gallery belongs to, joined with pipes.
            assertEquals("Ausgabe|20240302|Front Front page|New tram line opens",
                    ATInternet.sentScreens.get(ATInternet.sentScreens.size() - 1).toString());

            ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1, false);
            host.settle();
            assertEquals("2 / 2", text(gallery, R.id.tvCounter));
            assertEquals("Picture two", text(gallery, R.id.tvName));
            assertEquals("Second picture.", text(gallery, R.id.tvDesc));
            assertNotNull("second image shown", loadedImage(host, 1));

            host.back();
            assertTrue(host.top() instanceof ActMain);

            // a url that cannot be read falls back to the id, whose images come from the edition
            String missingUrl = URLEncoder.encode(host.server.getBaseUrl() + "e/20240302/missing", "UTF-8");
            host.nina("nina://gallery?url=" + missingUrl + "&id=102-gallery.json");
            assertEquals("1 / 2", text(host.top(), R.id.tvCounter));
            assertNotNull("first image shown", loadedImage(host, 0));
        } finally {
            host.stop();
        }
    }

    @Test
    public void galleryThatCannotBeReadShowsError() throws Exception {
        AppHost host = new AppHost();
        try {
            // A gallery whose children array is empty.
            Files.write(new File(host.dataDir, "editions/102/102-empty.json").toPath(),
                    "{\"title\": \"Empty\", \"children\": []}".getBytes(StandardCharsets.UTF_8));
            host.startMain();
            host.back();
            String missingUrl = URLEncoder.encode(host.server.getBaseUrl() + "e/20240302/missing.json", "UTF-8");
            // not in the edition nor online; an unreadable url and no id; a gallery with no items
            for (String link : new String[] {"nina://gallery?id=missing.json", "nina://gallery?url=" + missingUrl,
                    "nina://gallery?id=102-empty.json"}) {
                host.nina(link);
                Activity gallery = host.top();
                assertTrue(link, gallery instanceof ActGallery);
                assertEquals(link, gallery.getString(R.string.error_data_not_available_in_gallery), text(gallery, R.id.tvDesc));
                assertEquals(link, View.VISIBLE, gallery.findViewById(R.id.boxBottom).getVisibility());
                assertEquals(link, View.GONE, gallery.findViewById(R.id.tvName).getVisibility());
                // Back returns to the main activity before the next link.
                host.back();
            }
        } finally {
            host.stop();
        }
    }
}
