/*
 * Runs every test once per screen name read from home.xml. Each run opens its screen through a
 * fresh AppHost, with the playback service bindable and the remote stubs served. openTheScreen
 * also builds the expected rows from the screen's own resource arrays, and every assertion
 * compares what the screen shows or plays against those rows. Each user-action helper calls
 * host.deliverStarted() after acting, so assertions come only after that step. Track info lookups
 * run on a paused executor that the test drains itself.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every job of every screen on the home screen's list, each run from the home screen as the user
 * runs it. A screen joins this test by joining the home screen's list (home_screens in
 * res/values/home.xml). The screens differ in code, not in behaviour: the test finds views by the
 * common ids, options by the common menu ids and a track's context menu items by their titles.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /** The tags of the sample audio files (src/main/assets/audio), which Robolectric's retriever is fed. */
    private static final String[][] SAMPLE_TAGS = {
            {"sunrise.mp3", "The Sample Players", "Morning Sketches", "2017"},
            {"daylight.mp3", "Ada Lindqvist", "Morning Sketches", "2018"},
            {"nightfall.mp3", "The Sample Players", "Late Hours", "2020"},
    };

    /** Every sample track lasts a minute and a half. */
    private static final int DURATION = 90_000;

    /**
     * The parameter name {0} labels each run with its screen name, so a failing screen shows up by
     * name in the report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        // The XML is parsed straight from the source tree, so the test must run with the module
        // folder as its working directory; a missing file fails every run before any test starts.
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/home.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            // Every string-array named home_screens contributes and other arrays are ignored;
            // items are trimmed, so whitespace around a name in the XML does not matter.
            if (array.getAttribute("name").equals("home_screens")) {
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    screens.add(new Object[]{items.item(j).getTextContent().trim()});
                }
            }
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets its own AppHost and carries no host
     * state over from earlier tests.
     */
    private final AppHost host = new AppHost();
    /**
     * restart and recreate replace controller and activity, so the helpers read the current
     * activity through these fields each time rather than keeping their own reference.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The instance returned by host.bindable; tests read playback state from it directly.
     */
    private AudioService service;
    /** The rows the screen's arrays make once expanded: title, description and uri of each. */
    private final List<AudioItem> tracks = new ArrayList<>();

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openTheScreen() throws Exception {
        AppHost.serveRemoteHost();
        // Every media source reports DURATION as its length with no preparation delay, which the
        // seek bar test relies on for bar.getMax().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // An asset's descriptor is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The screens bind the playback service only (Robolectric hands every bindService one binder).
        service = host.bindable(AudioService.class);
        // The stubs and the service are set up first, so they already exist when the screen opens.
        controller = host.open(screen);
        activity = controller.get();
        // readTracks runs after the activity exists because it reads the screen's arrays through
        // the activity's resources.
        readTracks();
    }

    @Test
    public void theListShowsTheTracks() {
        // The title resource is looked up by name: screen Audio283007 gives
        // Audio283007_activity_title.
        assertEquals(activity.getString(id("string", "_activity_title")), activity.getTitle().toString());
        // Expanded podcast episodes count as rows here, so a screen with one feed of three
        // episodes has two more rows than its arrays.
        assertEquals(tracks.size(), list().getAdapter().getItemCount());
        for (int i = 0; i < tracks.size(); i++) {
            assertEquals(tracks.get(i).title, text(row(i), android.R.id.text1));
            assertEquals(tracks.get(i).description, text(row(i), android.R.id.text2));
        }
    }

    @Test
    public void aTapPlaysTheTrack() {
        // Uses the second row, so every screen needs at least two tracks; afterwards that row must
        // be the activated one and pause must be shown.
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals(tracks.get(1).title, service.getNowPlayingText());
        assertEquals(tracks.get(1).title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(1).isActivated());
        assertShown(R.id.pause);
    }

    @Test
    public void playPauseAndStop() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertShown(R.id.pause);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShown(R.id.play);

        click(R.id.play);
        assertTrue(service.isPlaying());

        // Stop is reached through the options menu rather than a button; after it, play is shown
        // again.
        chooseOption(R.id.stop);
        assertTrue(service.isStopped());
        assertShown(R.id.play);
    }

    @Test
    public void previousAndNext() {
        tap(0);
        // Next from row 0 must reach row 1, and previous must return to row 0 and activate it
        // again.
        click(R.id.next);
        assertEquals(tracks.get(1).title, service.getNowPlayingText());
        click(R.id.prev);
        assertEquals(tracks.get(0).title, service.getNowPlayingText());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void theSeekBarMovesThePlayback() {
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, bar.getMax());
        // The user moves the bar on (a key press moves it by a twentieth).
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        host.deliverStarted();

        // The player goes on from there (Robolectric's clock moves a little with each frame drawn).
        assertTrue(service.getPosition() >= DURATION / 20 && service.getPosition() < DURATION / 20 + 1000);
        // With DURATION 90000, a twentieth is 4500 ms, so the position must lie from 4500 to 5499
        // and the current time label must show TimeFormatter.format(4500).
        assertEquals(TimeFormatter.format(DURATION / 20), text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAreKeptAcrossARestart() {
        // Repeat is clicked twice, and all tracks is expected after the second click; a single
        // click is not checked here.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertModes(R.id.shuffle_mode_on, Playlist.ShuffleMode.SHUFFLE, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);

        // The modes must survive destroying the activity and reopening it from the home screen, in
        // the menu's checks and in the service alike.
        restart();
        assertModes(R.id.shuffle_mode_on, Playlist.ShuffleMode.SHUFFLE, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() {
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);
        assertModes(R.id.shuffle_mode_on, Playlist.ShuffleMode.SHUFFLE, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);

        // Shuffle is turned off before the restart, so the test checks that both a changed mode
        // and an unchanged one are kept.
        chooseOption(R.id.shuffle_mode_off);
        restart();
        assertModes(R.id.shuffle_mode_off, Playlist.ShuffleMode.SEQUENTIAL, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The first asset row; rowOf fails the test if the screen has none.
        int row = rowOf(AudioItem.TrackType.ASSET);
        String[] tags = tagsOf(tracks.get(row).uri);
        // Assets are listed from the root and matched by the suffix /uri, so a track uri
        // daylight.mp3 matches audio/daylight.mp3; an asset at the root would never match.
        for (String asset : assets("")) {
            if (asset.endsWith("/" + tracks.get(row).uri)) {
                try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                    // Tags are keyed by the descriptor's data source, which the transform in
                    // openTheScreen turns into asset@ plus the start offset.
                    feedTags(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()), tags);
                }
            }
        }

        View info = trackInfo(row);
        // The title is not among the fed tags; the dialog must show the row's own title.
        assertEquals(tracks.get(row).title, text(info, R.id.title_text));
        assertEquals(tags[1], text(info, R.id.artist_text));
        assertEquals(tags[2], text(info, R.id.album_text));
        assertEquals(tags[3], text(info, R.id.year_text));
    }

    @Test
    public void aRotationDuringTheTrackInfoOfAnAssetKeepsTheScreen() {
        // The paused executor is never drained here, so the lookup never runs and the progress
        // dialog is still up when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        chooseFromContextMenu(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
        int progressId = shadowOf(activity).getLastShownDialogId();

        // The controller now holds the new activity, and the field must pick it up before any
        // helper uses it.
        controller.recreate();
        activity = controller.get();
        // Android brings the progress dialog back before the playlist, which loads in the
        // background; Robolectric keeps shown dialogs apart and brings none back itself.
        activity.showDialog(progressId);
        host.deliverStarted();
        // The recreated screen must show the same title and rows as before.
        theListShowsTheTracks();
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        int row = rowOf(AudioItem.TrackType.REMOTE_FILE);
        String[] tags = tagsOf(tracks.get(row).uri);
        // A remote file's tags are keyed by its uri string, and the tag row is found by the file
        // name the uri ends with; only artist, album and year are checked.
        feedTags(DataSource.toDataSource(tracks.get(row).uri), tags);

        View info = trackInfo(row);
        assertEquals(tags[1], text(info, R.id.artist_text));
        assertEquals(tags[2], text(info, R.id.album_text));
        assertEquals(tags[3], text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersMetadata() {
        int row = rowOf(AudioItem.TrackType.LIVE_STREAM);

        View info = trackInfo(row);
        // The sample stream server's status page (stubs/remote/7.html).
        assertTrue(text(info, R.id.title_text).startsWith(tracks.get(row).title));
        // The title must begin with the row's own title and end with the stream's current song;
        // the status and a bitrate of 128 must appear through the app's own strings.
        assertTrue(text(info, R.id.title_text).endsWith("The Sample Players - Sun & Moon, Live"));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtoneThroughTheWriteSettingsScreen() {
        // Storage is mounted and the storage permission is granted, so the only thing the screen
        // must ask for is write settings, which starts out denied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        chooseFromContextMenu(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_ringtone);
        // The positive answer to the screen's question must start the write settings screen for a
        // result.
        answer(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Allowing the app op before RESULT_OK is delivered lets the screen find canWrite true
        // when the result arrives, so it can go on to set the sound.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.deliverStarted();

        assertSoundSet(Settings.System.RINGTONE);
    }

    @Test
    public void setsATrackAsNotificationSoundAfterTheRationale() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale due for the storage permission, the screen must show its dialog first;
        // the positive answer leads to the permission request, which is then granted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseFromContextMenu(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_notification_sound);
        answer(DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(true);

        assertSoundSet(Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void setsATrackAsAlarmSoundOnceThePermissionIsGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_alarm_sound);
        // A denial must leave the alarm setting unset; choosing again must ask again, and only the
        // grant leads to the sound being set.
        answerPermissionRequest(false);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));

        chooseFromContextMenu(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_alarm_sound);
        answerPermissionRequest(true);

        assertSoundSet(Settings.System.ALARM_ALERT);
    }

    @Test
    public void sharesWhatPlaysFromTheMenu() {
        tap(0);
        // A track is tapped first so something plays; the shared text must begin with listening_to
        // formatted with that track's title.
        chooseOption(R.id.share);

        String text = sharedText();
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, tracks.get(0).title)));
    }

    @Test
    public void sharesATrackFromItsContextMenu() {
        int row = rowOf(AudioItem.TrackType.REMOTE_FILE);
        // Shared from a remote file's context menu, the text must contain both the track's title
        // and its uri.
        chooseFromContextMenu(row, R.string.audio_context_menu_share);

        String text = sharedText();
        assertTrue(text, text.contains(tracks.get(row).title) && text.contains(tracks.get(row).uri));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Only an expandable playlist offers refresh.
        if (!Playlist.isExpandable(activity, id("array", "_track_types"), id("array", "_track_files"))) {
            assertNull(refresh);
            return;
        }
        Object shown = adapter().getItem(0);
        // Refresh must start a service whose action ends with .action.EXPAND and must show an
        // action view on the item until deliverStarted has run.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".action.EXPAND"));

        host.deliverStarted();
        assertNull(refresh.getActionView());
        // After expansion the first item must be a new object, so the adapter was refilled, while
        // the rows must still match the expected tracks.
        assertNotSame(shown, adapter().getItem(0));
        theListShowsTheTracks();
    }

    @Test
    public void upGoesToTheHomeScreen() {
        // The action bar must show the up option; pressing it must start HomeActivity and finish
        // this screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The rows of the screen's arrays, each podcast feed replaced by its episodes (stubs/remote). */
    private void readTracks() throws Exception {
        // All four arrays are read at index i of files, so titles, descriptions and types must be
        // at least as long as files.
        String[] files = array("_track_files");
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        String[] types = array("_track_types");
        for (int i = 0; i < files.length; i++) {
            // A podcast row is replaced by its episodes in feed order, so the positions of later
            // rows shift by the episode count minus one.
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST) {
                NodeList episodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File("stubs/remote", new URL(files[i]).getPath())).getElementsByTagName("item");
                for (int j = 0; j < episodes.getLength(); j++) {
                    Element episode = (Element) episodes.item(j);
                    // Each episode takes its first title, its first description and its first
                    // enclosure's url, and is added as a remote file.
                    tracks.add(new AudioItem(child(episode, "title"), child(episode, "description"),
                            ((Element) episode.getElementsByTagName("enclosure").item(0)).getAttribute("url"), AudioItem.TrackType.REMOTE_FILE));
                }
            } else {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i])));
            }
        }
    }

    private static String child(Element element, String tag) {
        // Returns the text of the first descendant with that tag; if the tag is missing, item(0)
        // is null and the call throws.
        return element.getElementsByTagName(tag).item(0).getTextContent();
    }

    private int id(String type, String suffix) {
        // Resource names are the screen name plus a suffix: Audio283007 with _track_files looks up
        // the array Audio283007_track_files, and a missing name gives 0.
        return activity.getResources().getIdentifier(screen + suffix, type, activity.getPackageName());
    }

    private String[] array(String suffix) {
        // A zero id makes getStringArray throw, which fails the test for a screen that lacks that
        // array.
        return activity.getResources().getStringArray(id("array", suffix));
    }

    private int rowOf(AudioItem.TrackType type) {
        // Returns the first row of that type among the expanded rows, so the position already
        // accounts for podcast episodes.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).type == type) {
                return i;
            }
        }
        throw new AssertionError(screen + " has no track of type " + type);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /** The row of that track, scrolled into view. */
    private View row(int position) {
        // RecyclerView binds only rows near the visible area, so the list is scrolled and the
        // looper idled before asking for the holder; otherwise findViewHolderForAdapterPosition
        // can return null.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        // Throws if the view has no child with that id or the child is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void assertShown(int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    private void tap(int position) {
        // Every user-action helper ends with host.deliverStarted(), and assertions come only after
        // it.
        row(position).performClick();
        host.deliverStarted();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliverStarted();
    }

    /** The options menu as the user opens it: built and prepared anew. */
    private Menu optionsMenu() {
        // Invalidating and then idling makes the activity rebuild and prepare its menu, so checked
        // states and visible items reflect the current modes rather than an earlier menu.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu();
    }

    private void chooseOption(int id) {
        assertNotNull(optionsMenu().findItem(id));
        // getOptionsMenu returns the menu that optionsMenu() just prepared, so the item checked
        // above is the one performed.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        host.deliverStarted();
    }

    /** Long-presses the track's row and chooses the item with that title from its context menu. */
    private void chooseFromContextMenu(int position, int titleId) {
        // The long press must be handled; the context menu is then the latest alert dialog, whose
        // list items are MenuItems.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are compared as resource strings, so the match needs exact text in the test's
            // locale.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                host.deliverStarted();
                return;
            }
        }
        fail("No " + activity.getString(titleId) + " in the context menu of " + tracks.get(position).title);
    }

    /** Answers the dialog that asks the user (a rationale, the write-settings question). */
    private void answer(int button) {
        // Takes the latest alert dialog, so the screen's question must be the last dialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.deliverStarted();
    }

    /** The user answers the system's permission request; the answer reaches the screen as Android delivers it. */
    private void answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so a grant leaves the results
        // as they are, while a denial fills them with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting also marks the permissions as held by the app, so checks the screen makes
            // later agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The who tag is the one Activity uses for permission results, so the answer is routed to
        // onRequestPermissionsResult with the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        host.deliverStarted();
    }

    /** Settings.System.canWrite follows the app's WRITE_SETTINGS app op. */
    private void allowWriteSettings(boolean allowed) {
        // A denial uses MODE_ERRORED, so canWrite reports false until the test allows the op.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertSoundSet(String setting) {
        // The setting name doubles as the failure message. The last broadcast must be
        // RINGTONE_SET; with no broadcast at all, get(-1) throws and the test fails.
        assertNotNull(setting, Settings.System.getString(app.getContentResolver(), setting));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private String sharedText() {
        // getNextStartedActivity takes the oldest started activity not yet taken, so the share
        // must be the first one started since the last check.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The checked shuffle and repeat items of the menu, and the modes the service plays by. */
    private void assertModes(int shuffleItem, Playlist.ShuffleMode shuffleMode, int repeatItem, Playlist.RepeatMode repeatMode) {
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
        // The service is checked as well as the menu, so a menu that shows a mode the player does
        // not use fails the test.
        assertEquals(shuffleMode, service.getShuffleMode());
        assertEquals(repeatMode, service.getRepeatMode());
    }

    /** Closes the screen and opens it again from the home screen. */
    private void restart() {
        // The lifecycle runs in order down to destroy before reopening, so the modes must outlive
        // the activity, not just a pause.
        controller.pause().stop().destroy();
        host.deliverStarted();
        // The old controller is dropped, and both fields now hold the newly opened screen.
        controller = host.open(screen);
        activity = controller.get();
    }

    /**
     * Chooses track info from the track's context menu: a progress dialog shows while the lookup
     * runs in the background, then the info dialog takes its place.
     */
    private View trackInfo(int position) {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        chooseFromContextMenu(position, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Right after the choice, the progress dialog must be the latest dialog and showing, since
        // the paused executor has not run the lookup yet.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        int progressId = shadowOf(activity).getLastShownDialogId();

        // runAll returns how many tasks it ran, so exactly one lookup must be queued; the looper
        // is then idled so its result reaches the screen.
        assertEquals(1, background.runAll());
        ShadowLooper.idleMainLooper();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != progress && info.isShowing());
        // Robolectric's removeDialog forgets a dialog without dismissing it: the screen removed it.
        assertNull(shadowOf(activity).getDialogById(progressId));
        // Returns the info dialog's scroll view, where the text views the tests read are found.
        return info.findViewById(R.id.scrollview);
    }

    private static String[] tagsOf(String uri) {
        for (String[] tags : SAMPLE_TAGS) {
            // The first tag row whose file name ends the uri wins: a uri ending in sunrise.mp3
            // gives The Sample Players, Morning Sketches and 2017.
            if (uri.endsWith(tags[0])) {
                return tags;
            }
        }
        throw new AssertionError("No sample tags for " + uri);
    }

    private static void feedTags(DataSource source, String[] tags) {
        // Index 0 is the file name and is not fed; indexes 1, 2 and 3 become the artist, album and
        // year for that source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[2]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[3]);
    }

    /** The app's asset files under that folder, by their paths. */
    private List<String> assets(String folder) throws IOException {
        List<String> files = new ArrayList<>();
        String[] names = app.getAssets().list(folder);
        for (String name : names) {
            // Paths are built from the root down: folder audio and name sunrise.mp3 give
            // audio/sunrise.mp3.
            String path = folder.isEmpty() ? name : folder + "/" + name;
            List<String> inside = assets(path);
            // A name whose own listing is empty is taken as a file, so an empty folder is listed
            // as a file too.
            if (inside.isEmpty()) {
                files.add(path);
            } else {
                files.addAll(inside);
            }
        }
        return files;
    }
}
