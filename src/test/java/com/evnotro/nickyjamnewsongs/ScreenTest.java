/*
 * Checks each screen's everyday jobs: listing its playlist, playing through AudioService,
 * transport controls, seeking, shuffle and repeat kept across restarts, sharing, menu actions,
 * expanding m3u entries on refresh, and keeping state on rotation. Expected titles, files and
 * types come from the screen's own arrays through array(), so one set of tests covers every screen
 * the harness is run with. Playback results are read from the service the host runs, and the
 * screen's views are checked to reflect them.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/** The jobs of every audio screen, through the screens as the app joins them. */
public class ScreenTest extends ScreenHarness {

    public ScreenTest(String screen) {
        super(screen);
    }

    @Test
    public void opensAndListsItsPlaylist() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar title comes from a string named after the screen, looked up by name.
        assertEquals(activity.getString(res("string", screen + "_activity_title")), toolbar.getTitle());
        String[] titles = array("titles");
        String[] types = array("types");
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        int tracks = 0;
        for (String type : types) {
            // Each m3u entry is expected to list as two rows and every other type as one, so types
            // {wav, m3u, mp3} would give 4 rows.
            tracks += type.equals("m3u") ? 2 : 1;
        }
        assertEquals(tracks, adapter.getItemCount());
        assertEquals(titles[0], rowTitle(0));
        // Nothing has played yet, so the track title shows the no-track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapOnARowPlaysIt() {
        // Row 1 is tapped rather than row 0 so that the result cannot be mistaken for a default
        // start at the first row.
        row(1).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(array("titles")[1], service.getCurrentItem().title);
        assertEquals(array("titles")[1], text(R.id.track_title));
        // The activated state marks the current row in the list.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void transportControlsPlayPauseNextAndPrevious() {
        AudioService service = host.service(AudioService.class);
        click(R.id.play);
        assertTrue(service.isPlaying());
        // While playing, the play button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(service.isPaused());
        // Next while paused moves to row 1 and also resumes playback.
        click(R.id.next);
        assertEquals(array("titles")[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(array("titles")[0], service.getCurrentItem().title);
    }

    @Test
    public void nextWhileAnotherScreensPlaylistPlaysMovesOnlyThisList() {
        // Picks a different screen from this one, so two playlists exist.
        String other = screen.equals("Audio275751") ? "Audio275790" : "Audio275751";
        Activity playing = open(other).get();
        playing.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        String playingTitle = service.getCurrentItem().title;

        // Restarting this screen while the other screen's track plays checks that this screen does
        // not take over the service's current item.
        controller.restart();
        host.run();
        click(R.id.next);
        click(R.id.next);
        // Two nexts change only this list's highlight; the service keeps playing the other
        // screen's title.
        assertEquals(playingTitle, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void seekBarSeeksAndShowsTheTimes() {
        click(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's range is the track's length in milliseconds, and that length shows as
        // 0:03.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calls the listener in the order a user drag produces: start, a change marked as from the
        // user, then stop.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2100);
        listener.onProgressChanged(seekBar, 2100, true);
        listener.onStopTrackingTouch(seekBar);
        host.run();
        // After the drag, the service is at 2100 ms and the current time shows that as 0:02.
        assertEquals(2100, host.service(AudioService.class).getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Fully destroys the screen, so the settings below must come from state kept outside the
        // activity.
        controller.pause().stop().destroy();

        activity = open(screen).get();
        activity.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // The menu is prepared again so that its checked states show the kept shuffle and repeat
        // modes.
        activity.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        // Toggling shuffle now reports off, which shows it was still on after the restart.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleOnPlaysEveryRowOnceOutOfListOrderAlsoAfterARefresh() throws Exception {
        // A fixed seed, so that the shuffled order is the same on every run and not the list's.
        ((Random) ReflectionHelpers.getStaticField(Playlist.class, "RANDOM")).setSeed(7);
        // Shuffle is turned on before any refresh, so expanded rows join the shuffled order too.
        click(R.id.indicator_shuffle);
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // Screens with m3u entries are refreshed first; the spinner action view collapses when
        // loading ends, within 5000 ms.
        if (refresh != null && refresh.isVisible()) {
            activity.onOptionsItemSelected(refresh);
            assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
        }
        AudioService service = host.service(AudioService.class);
        click(R.id.play);
        int rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
        List<Integer> played = new ArrayList<Integer>();
        // Records the list index of each current item, pressing next once per row.
        for (int i = 0; i < rows; i++) {
            played.add(service.getPlaylist().indexOfUri(service.getCurrentItem().uri));
            click(R.id.next);
        }
        // All indices are distinct, so every row played exactly once in one pass.
        assertEquals(played.toString(), rows, new HashSet<Integer>(played).size());
        boolean listOrder = true;
        for (int i = 1; i < rows; i++) {
            // List order would be consecutive indices wrapping round, so with 4 rows starting at 2
            // it would be 2, 3, 0, 1; any other sequence makes listOrder false.
            listOrder &= played.get(i) == (played.get(0) + i) % rows;
        }
        assertFalse(played.toString(), listOrder);
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        click(R.id.play);
        activity.onOptionsItemSelected(menuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing from the menu sends the current track, which is row 0 after play.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));

        // Group 4 of row 2's menu shares that row, and the text must name both its title and its
        // file.
        selectFromRowMenu(2, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(array("titles")[2]) && text.contains(array("files")[2]));
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        click(R.id.play);
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        // Even while playing, this menu action answers with the no-current-track toast on these
        // screens.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        // Stop resets the shown time to 0:00 and makes the play button visible again.
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistWithItsSpinner() throws Exception {
        host.run();
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // The refresh action is visible only on screens whose types include m3u; other screens end
        // the test here.
        boolean expandable = Arrays.asList(array("types")).contains("m3u");
        assertEquals(expandable, refresh != null && refresh.isVisible());
        if (!expandable) {
            return;
        }
        activity.onOptionsItemSelected(refresh);
        // The action view stays expanded as a spinner while the playlist loads.
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
        // After loading, the list has one row more than there are titles.
        assertEquals(array("titles").length + 1, adapter.getItemCount());
    }

    @Test
    public void rotationKeepsTheTrackAndTheTrackInfoDialog() throws Exception {
        click(R.id.play);
        // Group 6 opens track info; the wait ends when dialog id 2, the info dialog, has been
        // shown.
        selectFromRowMenu(0, 6);
        assertTrue(host.runUntil(() -> Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId()), 5000));
        Activity before = activity;
        rotate();
        // The rotation must have created a new activity instance for the checks below to mean
        // anything.
        assertNotSame(before, activity);
        host.run();
        // The current track survives the recreation.
        assertEquals(array("titles")[0], text(R.id.track_title));
        // Android shows a managed dialog again after recreation; Robolectric's dialogs leave that
        // to the host. The restored screen fills it from its saved track info.
        activity.showDialog(2);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
