/*
 * Robolectric tests of the game screen. Each test starts a game from the home screen and lets the
 * main looper run for set numbers of seconds. The shared table object then notifies goals, and the
 * test checks the clock digits, the score digits, the play/pause icon, the back button and the
 * last sound played. Goals only count with the table connected and the clock running, which the
 * playing helper sets up before any goal is sent.
 */
package com.velmeto.triumphairhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velmeto.triumphairhockey.fragment.GameFragment;
import com.velmeto.triumphairhockey.fragment.HomeFragment;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameTest extends AppTestBase {

    /**
     * Player one's two digit views come first and player two's last, so one goal by player 1 reads
     * "0100" and a further goal by player 2 reads "0101".
     */
    private String scores() {
        return digits(R.id.img_player1_score_0, R.id.img_player1_score_1,
                R.id.img_player2_score_0, R.id.img_player2_score_1);
    }

    /**
     * Home, the table connected, and a three-minute game whose clock runs.
     */
    private void playing() {
        launchToHome();
        connect();
        startGame(R.id.img_3min_overlay);
        // The clock starts only after a lead-in: the second test shows "0300" at 8.5 s and "0259"
        // one second later. At 9.5 s the clock is ticking, so goals sent afterwards are counted.
        idleFor(9.5);
    }

    @Test
    public void theChosenLengthIsOnTheGameClock() {
        launchToHome();
        startGame(R.id.img_5min_overlay);
        assertTrue(screen() instanceof GameFragment);
        // The table was never connected, yet the game screen opens and shows the chosen five
        // minutes.
        assertEquals("0500", clock());
    }

    @Test
    public void aGameStartsByItselfPausesResumesEndsAndRestarts() throws Exception {
        launchToHome();
        connect();
        startGame(R.id.img_3min_overlay);
        assertEquals(sound(R.raw.game_start), lastSound());
        idleFor(8.5);
        assertEquals("0300", clock());
        assertEquals(R.mipmap.img_pause, backgroundOf(R.id.img_play));
        assertFalse(view(R.id.img_back_overlay).isEnabled());
        idleFor(1);
        assertEquals("0259", clock());
        // This goal makes the final restart show that the scores go back to "0000".
        table.score(1);
        idle();

        // While paused the clock holds for 5 s, the icon turns to play and back becomes usable.
        click(R.id.img_play_overlay);
        idleFor(5);
        assertEquals("0259", clock());
        assertEquals(R.mipmap.img_play, backgroundOf(R.id.img_play));
        assertTrue(view(R.id.img_back_overlay).isEnabled());

        click(R.id.img_play_overlay);
        idleFor(1.5);
        assertEquals("0258", clock());
        // After 1.5 + 178 s the clock reads "0000" but the pause icon remains. One more second is
        // needed before the end sound plays and the icon turns to play.
        idleFor(178);
        assertEquals("0000", clock());
        assertEquals(R.mipmap.img_pause, backgroundOf(R.id.img_play));
        idleFor(1);
        assertEquals("0000", clock());
        assertEquals(sound(R.raw.game_end), lastSound());
        assertEquals(R.mipmap.img_play, backgroundOf(R.id.img_play));

        // After the end, play restarts at once without idling: full length, zero scores and the
        // start sound.
        click(R.id.img_play_overlay);
        assertEquals("0300", clock());
        assertEquals("0000", scores());
        assertEquals(sound(R.raw.game_start), lastSound());
        click(R.id.img_back_overlay);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void aGoalRaisesTheScorersScoreWithGoalSoundAndAnimationThenMusic() throws Exception {
        playing();
        // The scorer's recording exists, yet the goal sound stays R.raw.goal because this game was
        // not entered through the config screen.
        assertTrue(new File(TriumphUtils.SD_CARD_APP_RECORD, "record1.amr").createNewFile());

        table.score(1);
        idle();
        assertEquals("0100", scores());
        assertEquals(sound(R.raw.goal), lastSound());
        View animation = view(R.id.img_defense);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertEquals(R.drawable.goal, shadowOf(animation.getBackground()).getCreatedFromResId());

        table.score(2);
        idle();
        assertEquals("0101", scores());

        // One second after a goal, the last sound must be one of these organ tracks or the defense
        // sound.
        List<DataSource> music = new ArrayList<>();
        for (int raw : new int[]{R.raw.organ01, R.raw.organ02, R.raw.organ03, R.raw.organ04, R.raw.organ05,
                R.raw.organ06, R.raw.organ07, R.raw.organ08, R.raw.organ09, R.raw.organ10, R.raw.organ11,
                R.raw.organ12, R.raw.organ13, R.raw.defense}) {
            music.add(sound(raw));
        }
        idleFor(1);
        assertTrue(music.contains(lastSound()));
    }

    @Test
    public void goalsCountOnceOnlyWhilePlayingAndOnlyForPlayerOneOrTwo() {
        playing();
        // Player 3 is not a valid scorer, so this goal is ignored.
        table.score(3);
        idle();
        assertEquals("0000", scores());

        // Paused, so this goal is ignored.
        click(R.id.img_play_overlay);
        table.score(1);
        idle();
        assertEquals("0000", scores());

        // The activity is paused and resumed in between. Once play resumes, goals still count.
        controller.pause().resume();
        click(R.id.img_play_overlay);
        table.score(1);
        idle();
        assertEquals("0100", scores());
    }

    @Test
    public void theScorersOwnRecordingIsTheGoalSoundOnlyFromConfigAndWhenItExists() throws Exception {
        // Only player 1 has a recording, so player 2's goal further down falls back to the
        // standard goal sound.
        File cry = new File(TriumphUtils.SD_CARD_APP_RECORD, "record1.amr");
        launchToHome();
        assertTrue(cry.createNewFile());
        connect();
        // Entering through config and then choosing the length is what lets the recording be used
        // as the goal sound.
        click(R.id.img_config_overlay);
        click(R.id.img_enter_overlay);
        click(R.id.img_3min_overlay);
        idleFor(9.5);

        table.score(1);
        idle();
        assertEquals(DataSource.toDataSource(cry.getAbsolutePath()), lastSound());
        table.score(2);
        idle();
        assertEquals(sound(R.raw.goal), lastSound());
    }

    @Test
    public void playWithoutTheTableAsksToConnectIt() {
        launchToHome();
        startGame(R.id.img_3min_overlay);
        // The popup raised on entering without a table is dismissed, so the check after the click
        // sees the one that the play click raises.
        popup().dismiss();

        click(R.id.img_play_overlay);
        assertTrue(popup().isShowing());
        // Without a table, play does not start the clock, so the pause icon never appears.
        assertNotEquals(R.mipmap.img_pause, backgroundOf(R.id.img_play));
    }
}
