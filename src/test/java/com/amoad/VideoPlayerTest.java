package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.amoad.server.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The inline video player (VideoView, NativeVideoPlayer) and the video buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    private final List<String> events = new ArrayList<>();
    private int starts;

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A prepared 3 s video, counting its starts. */
    private MediaPlayer player() throws Exception {
        DataSource source = DataSource.toDataSource("/sdcard/ad.mp4");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void start() {
                starts++;
                super.start();
            }
        };
        player.setDataSource("/sdcard/ad.mp4");
        player.prepare();
        return player;
    }

    private static void createSurface(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void videoViewPlaysInViewPausesOutMutesAndCompletes() throws Exception {
        FrameLayout screen = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        screen.addView(video, new FrameLayout.LayoutParams(320, 180));
        activity.setContentView(screen);
        screen.getViewRootImpl().dispatchAppVisibility(true);   // Robolectric leaves the window hidden
        video.setOnCompletionListener(new VideoView.OnCompletionListener() {
            public void onCompletion() {
                events.add("completed");
            }
        });
        // other music plays: the ad starts muted
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        MediaPlayer player = player();
        ShadowMediaPlayer shadow = shadowOf(player);
        video.setPlayer(player, false);
        tick(0);
        assertEquals(State.PAUSED, shadow.getState());          // no surface yet
        assertEquals(0f, shadow.getLeftVolume(), 0f);

        createSurface(video.getChildAt(0));
        tick(500);                                              // in view
        assertEquals(State.STARTED, shadow.getState());
        View sound = video.getChildAt(1);
        sound.performClick();
        assertEquals(1f, shadow.getLeftVolume(), 0f);

        screen.scrollTo(0, 100);                                // 44 % in view
        tick(500);
        assertEquals(State.PAUSED, shadow.getState());
        screen.scrollTo(0, 90);                                 // half
        tick(500);
        assertEquals(State.STARTED, shadow.getState());

        tick(3000);
        assertEquals(List.of("completed"), events);
        assertEquals(View.INVISIBLE, sound.getVisibility());
    }

    @Test
    public void nativePlayerPlaysPausesMutesAndCompletes() throws Exception {
        NativeVideoPlayer view = new NativeVideoPlayer(activity);
        view.setNativeVideoPlayerListener(new NativeVideoPlayer.NativeVideoPlayerListener() {
            public void onSurfaceCreated() {
            }

            public void onSurfaceDestroyed() {
            }

            public void onPlaybackCompleted() {
                events.add("completed");
            }

            public void onError() {
                events.add("error");
            }
        });
        MediaPlayer player = player();
        ShadowMediaPlayer shadow = shadowOf(player);
        view.setMediaPlayer(player);
        view.pause();                       // a prepared player is started to be paused
        assertEquals(State.PAUSED, shadow.getState());
        view.setVolume(.5f);
        view.setMuted(true);
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        view.setMuted(false);
        assertEquals(.5f, shadow.getLeftVolume(), 0f);

        view.play();
        tick(3000);
        assertEquals(List.of("completed"), events);

        // after an error, pause starts nothing
        view.play();
        shadow.invokeErrorListener(1, 0);
        int started = starts;
        view.pause();
        assertEquals(started, starts);
        assertEquals(List.of("completed", "error"), events);
    }

    @Test
    public void buttonsFetchTheirImagesFromTheSetHost() throws Exception {
        try (AdServer server = new AdServer(0)) {
            System.setProperty("com.amoad.imageServerUrl", server.imageServerUrl());
            AMoAdImageButton[] buttons = {new PlayButton(activity), new ReplayButton(activity), new SoundButton(activity)};
            AMoAdViewTest.await(() -> buttons[2].getImage(1) != null);
            for (AMoAdImageButton button : buttons) {
                assertEquals(80, button.getImage().getWidth());
                assertNotNull(button.getDrawable());
            }
            assertEquals(List.of("/creatives/shared/movie/play.png", "/creatives/shared/movie/replay.png",
                    "/creatives/shared/movie/sound_off.png", "/creatives/shared/movie/sound_on.png"),
                    server.requests().stream().sorted().toList());
        } finally {
            System.clearProperty("com.amoad.imageServerUrl");
        }
    }
}
