/*
 * Robolectric tests for playing an mp3 that is tapped in the main screen's file list. makeSong
 * writes the song and gives the shadow player its length, and tapSong taps that song and returns
 * the intent the tap started. Without the upgrade purchase recorded by Prefs, the tap asks another
 * app to view the file. With the purchase, the tap starts AudioActivity, which plays through the
 * static MainActivity.mediaPlayer and starts NotificationService. Prefs.setPurchased must
 * therefore run before tapSong for the player path.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import fm.cleao.MainActivity;
import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.services.NotificationService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Prefs;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    private File song;

    @Before
    public void makeSong() throws Exception {
        song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        // The content is 1024 zero bytes; the list only needs a file named song.mp3 to exist.
        FileUtils.writeByteArrayToFile(song, new byte[1024]);
        // The platform would read the length from the file; the shadow player is told it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /** Taps the song in the main screen's list. */
    private Intent tapSong() throws Exception {
        // Each tap builds a new MainScreen, so the returned intent comes from that screen's own
        // activity.
        MainScreen screen = new MainScreen();
        // Every position is scanned, and each item named song.mp3 is clicked; if none matches,
        // nothing is clicked and no intent is queued.
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && "song.mp3".equals(((IFile) item).getName())) {
                // There is no row view, and the position doubles as the item id.
                screen.list().performItemClick(null, i, i);
            }
        }
        // This takes the intent off the shadow's queue, so a later tap on another screen is not
        // confused with this one.
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    @Test
    public void tappingASongPlaysItWithTheUpgradeElseOpensItElsewhere() throws Exception {
        Intent view = tapSong();
        // Without the upgrade, the tap hands the file to an outside viewer as audio/mpeg.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());

        Prefs.setPurchased("android.clean.fm.flatmusicplayerupgrade", RuntimeEnvironment.getApplication());
        // After the purchase is recorded, the same tap yields the intent that starts the app's own
        // player.
        Intent player = tapSong();
        // setup() runs create, start and resume, so playback has begun when the asserts run.
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, player).setup().get();
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(song.getAbsolutePath(), MainActivity.pathCannotDelete);
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.audio_title)).getText().toString());
        // The shadow reported 65000 ms, which is 65 s, shown as 1 minute and 5 seconds: "1:05".
        assertEquals("1:05", ((TextView) activity.findViewById(R.id.audio_total_time)).getText().toString());
        Intent notification = MainScreen.startedService(NotificationService.class);
        assertEquals(AudioActivity.ACTION_START, notification.getAction());

        // The play button toggles playback, so pressing it while playing pauses.
        activity.findViewById(R.id.audio_play).performClick();
        assertFalse(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void theNotificationPausesAndResumes() throws Exception {
        Prefs.setPurchased("android.clean.fm.flatmusicplayerupgrade", RuntimeEnvironment.getApplication());
        // The activity has to be built so that playback starts and the notification service intent
        // is queued.
        Robolectric.buildActivity(AudioActivity.class, tapSong()).setup();
        // The service is built from the intent AudioActivity started, and its first command has
        // start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                MainScreen.startedService(NotificationService.class)).create().startCommand(0, 1);

        Intent play = new Intent(AudioActivity.ACTION_PLAY);
        // The same ACTION_PLAY intent toggles playback: the first command pauses and the next
        // resumes, with rising start ids 2 and 3.
        service.withIntent(play).startCommand(0, 2);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        service.withIntent(play).startCommand(0, 3);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }
}
