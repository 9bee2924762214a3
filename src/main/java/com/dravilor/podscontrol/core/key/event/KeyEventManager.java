/*
 * Lets headphone button presses trigger user-chosen actions in another app's player. The manager
 * creates an active media session that claims media buttons, then prepares a raw silence clip and
 * moves the session's playback state through buffering, playing and paused. Button events from the
 * session go to KeyEventHandler, which counts taps and sends the chosen action's key code to the
 * player that ControllersHandler currently tracks. When that handler reports that active sessions
 * have changed, Listener runs getKeyEventControl again to rebuild the silent player. Call close()
 * when finished so the session and player are released.
 */
package com.dravilor.podscontrol.core.key.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.R;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.core.util.Logger;
import com.dravilor.podscontrol.struct.Action;

import java.io.FileDescriptor;
import java.io.IOException;

@SuppressLint("NewApi")
public class KeyEventManager implements AutoCloseable {
    /**
     * Created in setupSession and set to null in close(); getKeyEventControl creates it again if
     * it is null.
     */
    private MediaSessionCompat session;
    /**
     * Supplies the target player's controller for each button event and calls Listener when active
     * sessions change.
     */
    private ControllersHandler controllersHandler;
    private KeyEventHandler handler;
    /**
     * Set by close() so that later session-change callbacks no longer take getKeyEventControl's
     * main branch.
     */
    private boolean isClosed = false;
    /**
     * Static, so every instance shares one player; each getKeyEventControl call replaces it, and
     * close() on any instance releases it.
     */
    public static MediaPlayer player;

    /**
     * Общий конструктор
     */
    public KeyEventManager() {
        // The session must exist before getKeyEventControl runs at the end of the constructor,
        // otherwise that call would only recreate the session and would not prepare the player.
        setupSession();
        // ControllersHandler chooses its initial target player during construction but only calls
        // Listener on later session changes.
        controllersHandler = new ControllersHandler(new Listener());
        handler = new KeyEventHandler();
        getKeyEventControl();
    }

    /**
     * Метод уничтожения
     */
    @Override
    public void close() {
        // Set before anything is released so that a session-change callback arriving during
        // shutdown sees the closed flag.
        isClosed = true;
        controllersHandler.close();
        if (session != null) {
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Дейтсвие поменялось на другое
     * */
    public void setUserAction(Action newAction, boolean isDouble){
        Logger.log("Действие поменялось на " + newAction.toString() + ". Двойное действие? " + isDouble);
        // true replaces the action run after a single press with no follow-up; false replaces the
        // action run when a second press arrives within the wait window.
        if(isDouble) {
            handler.doubleAction = newAction;
        }else {
            handler.quadAction = newAction;
        }
    }

    /**
     * Создаётся сессия для возможности обработки ключей наушников
     */
    @SuppressLint("WrongConstant")
    private void setupSession() {
        session = new MediaSessionCompat(App.getInstance(), "Service.KeyEventManager");
        session.setCallback(new ButtonsCallback());
        // These flags let the session receive headphone button events and transport commands.
        session.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        // Playback is reported on the music stream, so the session is treated as local music
        // playback.
        session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        // The session starts as CONNECTING, and getKeyEventControl later advances this state.
        session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_CONNECTING));
        session.setMediaButtonReceiver(null);
    }

    /**
     * Проигрывает аудиофайл из ресурсов и обновляет состояние сессии.
     * Если сессии нет - создаёт её заново
     */
    @SuppressLint("WrongConstant")
    private void getKeyEventControl() {
        // Main path for an open manager with a live session: build the silent player and report
        // BUFFERING.
        if (!isClosed && session != null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
            // Opens the silence clip from raw resources; the player reads it by descriptor, start
            // offset and length because a raw resource sits inside the package file.
            AssetFileDescriptor descriptor =
                    App.getInstance().getResources().openRawResourceFd(R.raw.silence);
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            long startOffset = descriptor.getStartOffset();
            long length = descriptor.getLength();
            try {
                player.setDataSource(fileDescriptor, startOffset, length);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_BUFFERING));
            player.setOnPreparedListener(new OnPreparedListenerImpl());
            player.setOnCompletionListener(new OnCompletionListenerImpl());
        } else {
            // Reached when the manager is closed but the session still exists; the setup is the
            // same except that it reports STOPPED.
            if (session != null) {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build());
                AssetFileDescriptor descriptor =
                        App.getInstance().getResources().openRawResourceFd(R.raw.silence);
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                long startOffset = descriptor.getStartOffset();
                long length = descriptor.getLength();
                try {
                    player.setDataSource(fileDescriptor, startOffset, length);
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_STOPPED));
                player.setOnPreparedListener(new OnPreparedListenerImpl());
                player.setOnCompletionListener(new OnCompletionListenerImpl());

            } else {
                // With no session there is nothing to report state to, so only the session is
                // rebuilt and no player is created on this call.
                setupSession();
                Logger.log("Не удалось проиграть музыку, " + this);
            }
        }
    }


    /**
     * Слушатель событий придёт в OnPrepared,когда готов к проиграванию
     */
    class OnPreparedListenerImpl implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Logger.log("OnPrepared!");
            // The silence is started, and PLAYING reported, only while a session exists.
            if (session != null) {
                mediaPlayer.start();
                session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PLAYING));
            }
        }
    }


    /**
     * Слушатель событий придёт из OnCompletion, когда закончен плеер
     * */
    class OnCompletionListenerImpl implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Logger.log("OnCompletion!");
            if (session != null) {
                // The finished player is released, so the next session change must create a new
                // one in getKeyEventControl.
                mediaPlayer.reset();
                mediaPlayer.release();
                session.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PAUSED));
            }
        }
    }

    /**
     * Возвращает состояние плеера с заданным кодом состояния
     */
    @SuppressLint("WrongConstant")
    private PlaybackStateCompat buildPlaybackState(int state) {
        // Every state is built with the same set of supported actions, position 0 and speed 1.0;
        // only the state code changes.
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE) // Вот эти строчки включают возможность обрабатывать ключи миеддиа сессий
                .setState(state, 0L, 1.0f)
                .build();
    }

    /**
     * Наш класс, который нужен только переопределения метода onMediaButtonEvent,
     * который будет вызываться при нажатии кнопок наушников
     * */
    class ButtonsCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            // Returns false when the intent has no key event or no other app's player is tracked,
            // and true otherwise.
            return handler.process(intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT), controllersHandler.getCurrentController());
        }
    }

    /**
     * Обрабатывает сообщения нажатий от сессии
     * */
    private static class KeyEventHandler {

        /**
         * Read from Settings once, when the handler is created; later changes arrive through
         * setUserAction.
         */
        private Action doubleAction = Settings.getUserAction(true);
        private Action quadAction = Settings.getUserAction(false);
        /**
         * Shared between the button callback and the timer thread; true means one press is waiting
         * for a second press.
         */
        private boolean wasFirstTap = false;

        /**
         * Основной метод обработки кода нажатия
         * @param keyEvent код нажатия, полученный от сессии
         * @param currentController текущий плеер в музыкальной сессии
         * @return обработана ли команда
         */
        private boolean process(KeyEvent keyEvent, MediaController currentController) {
            if (keyEvent != null && currentController != null) {
                Logger.log("Получена команда: " + keyEvent);
                // Only key presses (ACTION_DOWN) are counted. Key releases are ignored, but they
                // still return true below.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Example: presses at 0 ms and 400 ms run quadAction at 400 ms, and the timer
                    // that wakes at 700 ms finds the flag cleared and does nothing.
                    if (wasFirstTap) {
                        wasFirstTap = false;
                        doUserQuadAction(currentController);
                    } else {
                        wasFirstTap = true;
                        // Ждём второго нажатия; если его не было - выполняем двойное действие
                        new Thread(() -> {
                            // A single press at 0 ms with no second press by 700 ms runs
                            // doubleAction when this thread wakes.
                            SystemClock.sleep(700);
                            // The thread checks and clears the flag under the handler's lock, so
                            // the pending press is consumed once.
                            synchronized (KeyEventHandler.this) {
                                if (wasFirstTap) {
                                    wasFirstTap = false;
                                    doUserAction(currentController);
                                }
                            }
                        }).start();
                    }
                }
                return true;
            } else {
                Logger.log("Кнопка нажата, но действие не обработалось: " + keyEvent);
                return false;
            }
        }

        /**
         * Метод получает один из четырёх возможных действий - двойное нажатие
         * */
        private void doUserAction(MediaController currentController) {
            Logger.log("Сработало Двойное нажатие");
            // Action.None means the press is consumed but nothing is sent to the player.
            if (!doubleAction.equals(Action.None)) {
                doAction(doubleAction.getCode(), currentController);
            }
        }

        /**
         * Метод получает один из четырёх возможных действий - четверное нажатие
         * */
        private void doUserQuadAction(MediaController currentController) {
            Logger.log("Сработало Четверное нажатие");
            if (!quadAction.equals(Action.None)) {
                doAction(quadAction.getCode(), currentController);
            }
        }

        /**
         * Отправляет текущему плееру нажатие и отпускание кнопки с кодом действия
         * @param keyCode код действия
         * @param currentController текущий плеер в музыкальной сессии
         * */
        private void doAction(int keyCode, MediaController currentController) {
            // A press and then a release of the same key code are sent, so the target player
            // receives a complete button event.
            currentController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            currentController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /**
     * Этот класс нужен всего одному методу: onSessionChanged()
     * */
    class Listener {
        /**
         * Called by ControllersHandler after it has chosen a new target, and rebuilds the silent
         * player for this session.
         */
        void onSessionChanged() {
            getKeyEventControl();
        }
    }
}
