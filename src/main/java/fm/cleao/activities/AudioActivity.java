/*
 * Plays audio files through one MediaPlayer shared in MainActivity.mediaPlayer and shows its state
 * on a screen that polls it. play() replaces the shared player, records the file in the static
 * playing field and starts NotificationService with it. step() finds the playing file's neighbour
 * in its folder and hands it to play(). registerControls() attaches, once per application context,
 * a receiver that routes the notification's broadcasts to step() and play(). Between onResume and
 * onPause the screen re-reads the player every UPDATE_INTERVAL milliseconds; because the player
 * and playing are static, playback outlives the screen.
 */
package fm.cleao.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.services.NotificationService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The audio player: the playing file's name, position and length, a seek bar, and previous, play
 * or pause, and next, which step through the audio files of the file's folder. The player itself
 * is MainActivity.mediaPlayer, which NotificationService's controls share; their broadcasts are
 * acted on here.
 */
public class AudioActivity extends AbstractRadiantFragmentActivity implements View.OnClickListener {

    /**
     * Key of the serializable IFile to play; openIntent reads it unless the intent's action is
     * ACTION_INIT.
     */
    public static final String EXTRA_FILE = "fm.cleao.activities.AudioActivity.EXTRA_FILE";
    /** The notification's tap: shows the player as it is. */
    public static final String ACTION_INIT = "com.marothiatechs.customnotification.action.init";
    public static final String ACTION_MAIN = "com.marothiatechs.customnotification.action.main";
    public static final String ACTION_PREV = "com.marothiatechs.customnotification.action.prev";
    public static final String ACTION_PLAY = "com.marothiatechs.customnotification.action.play";
    public static final String ACTION_NEXT = "com.marothiatechs.customnotification.action.next";
    /**
     * Sent to NotificationService, which gets the file as an extra under this same string used as
     * the key.
     */
    public static final String ACTION_START = "com.marothiatechs.customnotification.action.startforeground";
    public static final String ACTION_STOP = "com.marothiatechs.customnotification.action.stopforeground";
    /** A downloaded cloud audio file to play. */
    public static final String ACTION_OPEN_AUDIO = "fm.cleao.open.audio";

    /**
     * Milliseconds between screen refreshes, so the shown position trails the player by about half
     * a second at most.
     */
    private static final long UPDATE_INTERVAL = 500;

    /**
     * Set only after a start succeeds, so a failed play() leaves the previous file here; static so
     * the receiver, which has no screen, and a new screen both see it.
     */
    private static IFile playing;
    /** The application the controls' receiver is registered with. */
    private static Context controlsContext;

    private final Utils utils = new Utils();
    /**
     * Bound to the main looper so update always touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView title;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar seekBar;
    private ImageButton playButton;

    /**
     * Reposts itself after each refresh, so the single post in onResume keeps a loop going until
     * onPause removes it.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            showState();
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    /**
     * Plays the file from its start in the shared player, and shows the player's notification.
     */
    public static void play(Context context, IFile file) {
        // Safe to call on every play, since registerControls returns early once registered for
        // this application.
        registerControls(context);
        try {
            // The old player is released before its reference is replaced, so its resources are
            // not left held.
            if (MainActivity.mediaPlayer != null) {
                MainActivity.mediaPlayer.release();
            }
            MainActivity.mediaPlayer = new MediaPlayer();
            MainActivity.mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            MainActivity.mediaPlayer.prepare();
            MainActivity.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        playing = file;
        MainActivity.pathCannotDelete = file.getAbsolutePath();
        Intent service = new Intent(context, NotificationService.class);
        service.setAction(ACTION_START);
        // The cast throws ClassCastException if the file's class is not Serializable.
        service.putExtra(ACTION_START, (Serializable) file);
        context.startService(service);
    }

    /**
     * Plays the audio file before (step -1) or after (step 1) the playing one in its folder, by
     * name, going round at either end.
     */
    static void step(Context context, int step) {
        // With nothing played yet there is no folder to step through.
        if (playing == null) {
            return;
        }
        List<IFile> audios = new ArrayList<>();
        try {
            // If listing the folder throws, audios stays empty or partly filled and the index
            // search below decides whether anything plays.
            IFile[] files = IFile.getFile(playing.getParent(context)).getFiles(context);
            // Sorting ignores case, so "b.mp3" comes before "C.mp3", giving the same order in both
            // directions.
            Arrays.sort(files, new Comparator<IFile>() {
                @Override
                public int compare(IFile a, IFile b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (IFile file : files) {
                // Audio means a file whose MIME type contains "audio", such as "audio/mpeg";
                // folders and other files are skipped.
                if (file.isFile() && file.getMime() != null && file.getMime().contains("audio")) {
                    audios.add(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The match is by absolute path; if the playing file is gone from the folder, index stays
        // -1 and nothing plays.
        int index = -1;
        for (int i = 0; i < audios.size(); i++) {
            if (audios.get(i).getAbsolutePath().equals(playing.getAbsolutePath())) {
                index = i;
            }
        }
        if (index >= 0) {
            // Adding the size before the modulo keeps the index non-negative: with 5 files, index
            // 0 and step -1 give (0-1+5)%5 = 4, the last file, and index 4 and step 1 give
            // (4+1+5)%5 = 0.
            play(context, audios.get((index + step + audios.size()) % audios.size()));
        }
    }

    /**
     * Acts on the notification's controls and on downloaded audio, for the app's whole life.
     */
    public static void registerControls(Context context) {
        // The application context makes the receiver last as long as the app, not as long as the
        // calling activity.
        Context app = context.getApplicationContext();
        // Without this check every play() would add another receiver, and one notification tap
        // would step several times.
        if (controlsContext == app) {
            return;
        }
        controlsContext = app;
        BroadcastReceiver controlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_PREV.equals(action)) {
                    step(context, -1);
                } else if (ACTION_NEXT.equals(action)) {
                    step(context, 1);
                } else if (ACTION_OPEN_AUDIO.equals(action)) {
                    // The downloaded file arrives under the action string used as its extra key.
                    IFile file = (IFile) intent.getSerializableExtra(ACTION_OPEN_AUDIO);
                    play(context, file);
                    // NEW_TASK is needed because this context is the receiver's, not an activity.
                    context.startActivity(new Intent(context, AudioActivity.class)
                            .setAction(ACTION_INIT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (ACTION_MAIN.equals(action)) {
                    // SINGLE_TOP reuses a MainActivity already on top instead of stacking a second
                    // one.
                    context.startActivity(new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                // play and stopforeground: NotificationService has paused or resumed the player
                // itself; the player's screen shows the new state on its next update.
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_MAIN, ACTION_PREV, ACTION_PLAY, ACTION_NEXT, ACTION_STOP, ACTION_OPEN_AUDIO}) {
            filter.addAction(action);
        }
        // RECEIVER_NOT_EXPORTED, available from API 33, limits the receiver to this app's
        // broadcasts; older releases take the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(controlsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(controlsReceiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        title = (TextView) findViewById(R.id.audio_title);
        currentTime = (TextView) findViewById(R.id.audio_current_time);
        totalTime = (TextView) findViewById(R.id.audio_total_time);
        seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        playButton = (ImageButton) findViewById(R.id.audio_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.audio_prev).setOnClickListener(this);
        findViewById(R.id.audio_next).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // showState's setProgress also fires this callback; without the fromUser check
                // every refresh would seek the player to its own rounded position.
                if (fromUser && MainActivity.mediaPlayer != null) {
                    // progressToTimer turns the bar's progress and the track's length into the
                    // position passed to seekTo.
                    MainActivity.mediaPlayer.seekTo(utils.progressToTimer(progress, MainActivity.mediaPlayer.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Only on first creation; after a rotation the same intent would otherwise restart the
        // file from its beginning.
        if (savedInstanceState == null) {
            openIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest intent, not the one that first created
        // the screen.
        setIntent(intent);
        openIntent(intent);
    }

    /**
     * A file given by another screen is played; the notification's tap shows what plays.
     */
    private void openIntent(Intent intent) {
        IFile file = (IFile) intent.getSerializableExtra(EXTRA_FILE);
        // The notification's tap shows what already plays without restarting it; an intent without
        // a file also leaves the player alone.
        if (!ACTION_INIT.equals(intent.getAction()) && file != null) {
            play(this, file);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs showState at once, then every UPDATE_INTERVAL while the screen is visible.
        handler.post(update);
    }

    @Override
    protected void onPause() {
        // Stops the loop while hidden; otherwise update would keep reposting itself and touching
        // off-screen views.
        handler.removeCallbacks(update);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Previous and next work even while paused, since play() starts the neighbouring file.
        if (view.getId() == R.id.audio_prev) {
            step(this, -1);
        } else if (view.getId() == R.id.audio_next) {
            step(this, 1);
        } else if (view.getId() == R.id.audio_play && MainActivity.mediaPlayer != null) {
            if (MainActivity.mediaPlayer.isPlaying()) {
                MainActivity.mediaPlayer.pause();
            } else {
                MainActivity.mediaPlayer.start();
            }
        }
        // Refreshes at once instead of waiting up to UPDATE_INTERVAL for the button and times to
        // change.
        showState();
    }

    private void showState() {
        MediaPlayer player = MainActivity.mediaPlayer;
        title.setText(playing != null ? playing.getName() : "");
        boolean playingNow = false;
        int position = 0;
        int duration = 0;
        if (player != null) {
            // If any of these getters throws, the defaults of stopped, 0 and 0 are shown.
            try {
                playingNow = player.isPlaying();
                position = player.getCurrentPosition();
                duration = player.getDuration();
            } catch (IllegalStateException e) {
                // A released player shows as stopped.
            }
        }
        playButton.setImageResource(playingNow ? R.drawable.button_pause : R.drawable.button_play);
        currentTime.setText(utils.milliSecondsToTimer(position));
        totalTime.setText(utils.milliSecondsToTimer(duration));
        // A length of 0 (no player, or one that threw) sets the bar to 0 instead of computing a
        // percentage.
        seekBar.setProgress(duration > 0 ? utils.getProgressPercentage(position, duration) : 0);
    }
}
