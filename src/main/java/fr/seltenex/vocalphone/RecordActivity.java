/*
 * Records, plays back and edits a dictation and an optional spoken instruction, each kept as a
 * working WAV file ("dicttemp" or "insttemp"), then saves the dictation to the database as draft
 * or to-send. The flags shouldRecord and isPlaying together decide what the record, play, key and
 * touch handlers do, and flowTime and totalTime (milliseconds) drive the seek bar and the time
 * labels. When a track already holds audio, a new take is recorded into "inserttemp" and spliced
 * in at the cursor when recording stops. bind() expects dictee and the injected views to be set;
 * home() ends the session through a send, draft or cancel dialog; onDestroy() deletes the working
 * files.
 */
package fr.seltenex.vocalphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.MySqliteHelper;
import fr.seltenex.vocalphone.dao.SiteDao;
import fr.seltenex.vocalphone.dao.UserDao;
import fr.seltenex.vocalphone.dao.WorktypeDao;
import fr.seltenex.vocalphone.exceptions.AudioPlayerException;
import fr.seltenex.vocalphone.exceptions.FileHelperException;
import fr.seltenex.vocalphone.exceptions.WavFileHelperException;
import fr.seltenex.vocalphone.helper.AudioPlayerHelper;
import fr.seltenex.vocalphone.helper.AudioRecordHelper;
import fr.seltenex.vocalphone.helper.FileHelper;
import fr.seltenex.vocalphone.helper.LogHelper;
import fr.seltenex.vocalphone.helper.UiHelper;
import fr.seltenex.vocalphone.helper.WavFileHelper;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.Site;
import fr.seltenex.vocalphone.models.User;
import fr.seltenex.vocalphone.models.Worktype;
import fr.seltenex.vocalphone.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnCompletionListener so that a player reaching its end puts the screen back in Pause
 * and clears isPlaying.
 */
public class RecordActivity extends MyAppCompatActivity implements MediaPlayer.OnCompletionListener
{
    private static final String TAG = "RecordActivity";
    /**
     * Milliseconds added to totalTime and flowTime on each periodic notification from the
     * recorder, so four notifications count as one second in the labels.
     */
    private static final int UPDATE_TIME = 250;

    /**
     * Set by the transport actions; toogleIncDic switches tracks only when the state is neither
     * Recording nor Playing.
     */
    private enum State {Recording, Playing, StandBy, Pause}

    /**
     * Codes for the last SpeechAir key, stored only in psa_lastPressed; rewardSpeechAirThread
     * loops while it equals PSA_REWARD, and clickReward does not start a second rewind while it
     * does.
     */
    private static final int PSA_NONE       = -1;
    private static final int PSA_PLAY       = 1;
    private static final int PSA_REWARD     = 2;
    private static final int PSA_STAND_BY   = 3;
    private static final int PSA_RECORD     = 4;
    private static final int PSA_SMART_BTN  = 5;

    User user;
    Dictee dictee;

    SeekBar progressBar;
    VolumeBar volume;

    private State state;

    /**
     * True selects the dictation track ("dicttemp", blue backgrounds); false selects the
     * instruction track ("insttemp", green backgrounds).
     */
    private boolean isDictee;
    /**
     * Loop guards: rewardThread and advanceThread run while these are true, and stopReward or
     * stopAvance clears them to end the loop.
     */
    private boolean rewarding;
    private boolean advancing;

    /**
     * Length of the current track and cursor position, both in milliseconds.
     */
    private Integer totalTime = 0;
    private Integer flowTime = 0;

    private int psa_lastPressed = PSA_NONE;
    private boolean pushToTalk = false;

    /**
     * Cursor saved per track when toogleIncDic leaves it, and restored when it returns to that
     * track.
     */
    int tempPosDictee = 0;
    int tempPosInstruction = 0;
    /**
     * Step in milliseconds for each rewind or forward tick; it grows by 250 per tick and is reset
     * to 100 when the button is released.
     */
    float fastFactor = 1f;
    CutBarre cutbar = null;
    Pin pinOne = null;
    Pin pinTwo = null;

    /**
     * shouldRecord means record mode is armed and isPlaying means the transport runs; both true
     * means a recording is in progress, and both false means paused.
     */
    Boolean shouldRecord = false;
    Boolean isPlaying = false;
    /**
     * True once the track holds audio; from then on a new take goes to "inserttemp" and is spliced
     * into the track at positionInsert.
     */
    Boolean hasAlreadyDictateRecorded = false;
    Boolean hasAlreadyInstructionRecorded = false;

    /**
     * Seek-bar position (ms) taken when an insert take starts, passed to
     * WavFileHelper.insertWavFile when it stops.
     */
    int positionInsert = 0;
    /**
     * Keeps updateProgressBar from starting a second polling loop while one is running.
     */
    boolean updateProgressBarRunning = false;

    AudioRecordHelper audioRecordHelper;
    MediaPlayer mediaPlayer;

    /**
     * When true, bind opens the parameter screen at once.
     */
    Boolean showWorkflow = null;

    /**
     * Base name of the current track's file; getStreamFile appends ".wav".
     */
    String nameTempFile;

    @ViewById ImageView titleLeftCorner;
    @ViewById ImageView titleRightCorner;
    @ViewById Button btnEOL;
    @ViewById Button btnRecord;
    @ViewById Button btnPlay;
    @ViewById Button btnReward;
    @ViewById Button btnAvance;
    @ViewById Button btnInsDic;
    @ViewById AppCompatImageButton btnWorkflow;
    @ViewById AppCompatImageButton btnPriorite;
    @ViewById AppCompatImageButton flashcode;
    @ViewById TextView lbl_title;
    @ViewById TextView lbl_tempsRecord;
    @ViewById TextView lbl_posCursor;

    /**
     * Prepares the session: copies the stored audio into the working files, reads the track
     * length, loads the user, sets the priority look and title, and wires the workflow, scanner
     * and push-to-talk handlers.
     */
    void bind()
    {
        setupActionBar();
        getSupportActionBar().setElevation(0f);

        nameTempFile = "dicttemp";

        if (dictee == null)
        {
            // finish() does not end this method, so the return below is needed to keep later lines
            // from using the null dictee.
            finish();
            Log.e(TAG, "--->dictee is null");
            return;
        }

        // Copy audio clip if id is not null
        if (dictee.getId() != null && !dictee.getId().equals(0))
        {
            // Stored audio is named after the id, e.g. id 42 gives "42.wav", which is copied to
            // the working file so the stored one is left as is until saving.
            String dicteeFileName = dictee.getId().toString() + ".wav";
            try
            {
                FileHelper.copy(dicteeFileName, getStreamFile(nameTempFile).getAbsolutePath());
                // Only a copied file makes the next take go to "inserttemp" to be spliced in.
                hasAlreadyDictateRecorded = true;
            }
            catch (FileHelperException e)
            {
                Log.e(TAG, "--->tempFileName doesn't exist ? " + dicteeFileName);
                LogHelper.exception(e);
            }

            // The instruction file ("42-i.wav" for id 42) is copied only when a positive
            // instruction duration was stored.
            if (dictee.getDureeInstruction() != null && dictee.getDureeInstruction() > 0)
            {
                String instructionFileName = dictee.getId().toString() + "-i.wav";
                try
                {
                    FileHelper.copy(instructionFileName, getStreamFile("insttemp").getAbsolutePath());
                    hasAlreadyInstructionRecorded = true;
                }
                catch (FileHelperException e)
                {
                    LogHelper.exception(e);
                }
            }
        }

        // Configuration du MediaPlayer
        try
        {
            if (dictee.getId() != null && dictee.getId() > 0)
            {
                // The player is opened only to read the length; setting flowTime to totalTime puts
                // the cursor at the end of the existing audio, and the player is released right
                // after.
                MediaPlayer mMediaPlayer = AudioPlayerHelper.createMediaPlayer(getStreamFile(nameTempFile));
                totalTime = AudioPlayerHelper.getDuration(mMediaPlayer);
                flowTime = totalTime;
                progressBar.setMax(totalTime);
                AudioPlayerHelper.seekPlayingTo(mMediaPlayer, totalTime);
                AudioPlayerHelper.release(mMediaPlayer);
            }
        }
        catch (AudioPlayerException e)
        {
            e.printStackTrace();
        }

        // Récupère les informations utilisateur
        if (dictee.getIdUser() != null)
        {
            // The user is read once and the helper closed; saveDictation later uses this user as
            // the fallback secretary.
            MySqliteHelper dbHelper = MySqliteHelper.getInstance();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            UserDao userDao = new UserDao(db);
            user = userDao.findById(dictee.getIdUser());
            dbHelper.close();
        }

        // On regarde si dictee a une priorité sinon on met une priorité par défaut
        if (dictee.getPriorite() == null || dictee.getPriorite().length() == 0)
            dictee.setPriorite(getApplicationContext().getString(R.string.midPriority));

        updatePriorite();

        /*
         * Lancement des différents composants de l'interface
         */
        generateAutoTitle();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A session always starts on the dictation track and paused.
        isDictee = true;
        state = State.Pause;

        updateInterface();

        if (showWorkflow != null && showWorkflow)
            btnWorkflowSelected(null);

        btnWorkflow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                btnWorkflowSelected(v);
            }
        });

        if ( !MyApplication.shouldDisplayScanner() )
        {
            flashcode.setVisibility(View.GONE);
        }
        else
        {
            flashcode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    goFlash(view);
                }
            });
        }

        // Activer ou désactiver le mode pressing btnRecord et play
        pushToTalk = MyApplication.shouldUsePushToTalk();

        // In push-to-talk mode recording and playback follow the finger: pressing starts,
        // releasing stops. recordDictee and play return early in this mode, so clicks on these
        // buttons do nothing.
        if( pushToTalk )
        {
            btnRecord.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    switch (motionEvent.getAction() )
                    {
                        // Release or cancel stops the recorder (splicing an insert take), clears
                        // both flags and pauses any player.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                        case MotionEvent.ACTION_CANCEL:
                            stopRecording();
                            shouldRecord = false;
                            isPlaying = false;
                            if (mediaPlayer != null)
                                AudioPlayerHelper.pausePlaying(mediaPlayer);
                            state = State.Pause;
                            updateBtnRecordPlay();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // Starts only if not already recording; the player is paused and
                            // dropped so the next playback builds a new one on the updated file.
                            if(!isPlaying || !shouldRecord)
                            {
                                shouldRecord = true;
                                isPlaying = true;

                                if (mediaPlayer != null)
                                {
                                    AudioPlayerHelper.pausePlaying(mediaPlayer);
                                    mediaPlayer = null;
                                }
                                startRecording();
                            }
                            break;
                    }
                    return false; // Retourne false pour ne pas empêcher l'événement onClick
                }
            });


            btnPlay.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    // While recording is armed, touches on play are ignored.
                    if(shouldRecord)
                        return false;

                    switch (motionEvent.getAction() )
                    {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                        case MotionEvent.ACTION_CANCEL:
                            if (mediaPlayer != null)
                                AudioPlayerHelper.pausePlaying(mediaPlayer);
                            state = State.Pause;
                            updateBtnRecordPlay();
                            Log.d(TAG, "--->stop playing");
                            break;
                        case MotionEvent.ACTION_DOWN:
                            try
                            {
                                // The player is built on first press; it is moved to the seek-bar
                                // position unless that is within 1000 ms of the end, e.g. max
                                // 10000 and progress 9500 leave it where the new player starts.
                                if (mediaPlayer == null) {
                                    mediaPlayer = AudioPlayerHelper.startPlaying(getStreamFile(nameTempFile));
                                    if (progressBar.getMax() - progressBar.getProgress() > 1000)
                                        mediaPlayer.seekTo(progressBar.getProgress());
                                    mediaPlayer.setOnCompletionListener(RecordActivity.this);
                                    // updateProgressBar polls the player every 50 ms and refreshes
                                    // the labels until mediaPlayer is set to null.
                                    updateProgressBar();
                                }
                                else {
                                    AudioPlayerHelper.justPlay(mediaPlayer);
                                }

                                // The bar's maximum follows the player's duration, while the total
                                // label still shows totalTime.
                                progressBar.setMax(AudioPlayerHelper.getDuration(mediaPlayer));

                                lbl_tempsRecord.setText(getValueForTime(totalTime));

                                state = State.Playing;
                                updateBtnRecordPlay();
                                Log.d(TAG, "--->playing");
                            }
                            catch (AudioPlayerException e)
                            {
                                LogHelper.exception(e);
                                mediaPlayer = null;
                            }
                            break;
                    }
                    return false; // Retourne false pour ne pas empêcher l'événement onClick
                }
            });
        }
    }

    /**
     * Handles touches on the rewind button: down or move starts the rewind loop unless it is
     * already running or a SpeechAir rewind is active, and up or cancel stops it.
     */
    public void clickReward(MotionEvent event, View view)
    {
        if(checkNavigationNOK())
            return;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if(progressBar != null && psa_lastPressed != PSA_REWARD && !rewarding)
                    rewardThread();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopReward();
                break;
        }
    }

    /**
     * One rewind tick: steps back by fastFactor and clamps at zero. From a reset step of 100 and
     * flowTime 1000, ticks give 900, then 550 (step 350), then 0 (step 600, clamped).
     */
    private void reward()
    {
        flowTime -= (int) fastFactor;
        if(flowTime < 0)
            flowTime = 0;
        fastFactor += 250;
        updateInterface();
        AudioPlayerHelper.seekPlayingTo(mediaPlayer, flowTime);
    }

    /**
     * Restores the 100 ms step and clears the flag that rewardThread loops on.
     */
    private void stopReward()
    {
        fastFactor = 100;
        rewarding = false;
    }

    /**
     * Handles touches on the forward button the same way as clickReward, without the SpeechAir
     * check.
     */
    public void clickAvance(MotionEvent event, View view)
    {
        if(checkNavigationNOK())
            return;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if(progressBar != null && !advancing)
                    advanceThread();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopAvance();
                break;
        }
    }

    /**
     * One forward tick: steps ahead by fastFactor and clamps at the bar's maximum, e.g. max 5000
     * and flowTime 4800 with step 350 gives 5000.
     */
    private void avance()
    {
        flowTime += (int) fastFactor;
        if(flowTime > progressBar.getMax())
            flowTime = progressBar.getMax();
        fastFactor += 250;
        updateInterface();
        AudioPlayerHelper.seekPlayingTo(mediaPlayer, flowTime);
    }

    /**
     * Restores the 100 ms step and ends the advanceThread loop.
     */
    private void stopAvance()
    {
        fastFactor = 100;
        advancing = false;
    }

    /**
     * Returns true only while a recording is running, which blocks seeking; if recording is merely
     * armed it is disarmed to StandBy so navigation can proceed.
     */
    private boolean checkNavigationNOK()
    {
        // Regarde si le mode enregistrement est activé, car pour éditer la dictée il faut stopper l'enregistrement
        if(shouldRecord && isPlaying)
            return true;

        if(shouldRecord)
        {
            shouldRecord = false;
            state = State.StandBy;
            updateBtnRecordPlay();
        }
        return false;
    }

    /**
     * Applies the dictation's priority to the screen, or does nothing when it has none.
     */
    public void updatePriorite()
    {
        if (dictee != null && dictee.getPriorite() != null)
            setPriorite(dictee.getPriorite());
    }

    /**
     * Maps the flags to drawables: blue for dictation and green for instruction, a red border
     * while recording, and greyed rewind and forward buttons while recording runs.
     */
    private void updateBtnRecordPlay()
    {
        if (shouldRecord) {
            if (isDictee) {
                if (isPlaying)
                {
                    progressBar.setBackgroundResource(R.drawable.blue_rounded_bg_red_border);
                    volume.setVolume(0);
                }
                else
                    progressBar.setBackgroundResource(R.drawable.blue_rounded_bg);
            }
            else {
                if (isPlaying)
                {
                    progressBar.setBackgroundResource(R.drawable.green_rounded_bg_red_border);
                    volume.setVolume(0);
                }
                else
                    progressBar.setBackgroundResource(R.drawable.green_rounded_bg);
            }
            btnRecord.setBackgroundResource(R.drawable.record_btn_p);
        }
        else
        {
            if (isDictee)
            {
                progressBar.setBackgroundResource(R.drawable.blue_rounded_bg);
                btnRecord.setBackgroundResource(R.drawable.record_btn);
            }
            else
            {
                progressBar.setBackgroundResource(R.drawable.green_rounded_bg);
                btnRecord.setBackgroundResource(R.drawable.record_ins_btn);
            }
            volume.switchOff();
        }

        if (isPlaying) {
            btnPlay.setBackgroundResource(R.drawable.play_pause_btn_p);
        } else {
            btnPlay.setBackgroundResource(R.drawable.play_pause_btn);
        }

        if (shouldRecord && isPlaying) {
            btnReward.setBackgroundResource(R.drawable.btn_retour_d);
            btnAvance.setBackgroundResource(R.drawable.btn_avance_d);
        }
        else {
            btnReward.setBackgroundResource(R.drawable.btn_retour);
            btnAvance.setBackgroundResource(R.drawable.btn_avance);
        }
    }

    /**
     * Click handler that toggles record mode. Disarming stops and splices a running take; arming
     * while the transport runs switches from playback straight to recording.
     */
    public void recordDictee()
    {
        // Si pushToTalk, on ne doit pas activer le click sur btnRecord et btnPlay
        if( pushToTalk )
            return;

        shouldRecord = !shouldRecord;

        if ( !shouldRecord ) {
            if (audioRecordHelper != null) {
                stopRecording();
                volume.switchOff();
            }
        }

        if ( shouldRecord )
        {
            if (isPlaying)
            {
                if (mediaPlayer != null)
                {
                    AudioPlayerHelper.pausePlaying(mediaPlayer);
                    mediaPlayer = null;
                }
                startRecording();
            }
            state = State.StandBy;
            updateBtnRecordPlay();
        }
        else
        {
            state = State.Pause;
            isPlaying = false;
            updateBtnRecordPlay();
        }
        // The player is dropped in every branch so the next playback reopens the file, which
        // recording may have changed.
        mediaPlayer = null;
    }

    /**
     * Click handler that toggles isPlaying and picks one of four actions: start or stop recording
     * when armed, start or pause playback when not.
     */
    public void play()
    {
        // Si pushToTalk, on ne doit pas activer le click sur btnRecord et btnPlay
        if( pushToTalk )
            return;

        isPlaying = !isPlaying;

        if ( shouldRecord &&  isPlaying )
        {
            startRecording();
        }
        else if ( shouldRecord && !isPlaying )
        {
            stopRecording();
            state = State.StandBy;
            updateBtnRecordPlay();
            volume.switchOff();
        }
        else if ( !shouldRecord && isPlaying )
        {
            startPlay();
        }
        else if ( !shouldRecord && !isPlaying )
        {
            if (mediaPlayer != null)
            {
                AudioPlayerHelper.pausePlaying(mediaPlayer);
            }
            state = State.Pause;
            updateBtnRecordPlay();
        }
    }

    /**
     * Starts or resumes playback of the current track; if the player cannot be built, mediaPlayer
     * is left null and the state is not changed.
     */
    private void startPlay()
    {
        try
        {
            if (mediaPlayer == null)
            {
                mediaPlayer = AudioPlayerHelper.startPlaying(getStreamFile(nameTempFile));
                // Same rule as the push-to-talk handler: no seek when the cursor is within 1000 ms
                // of the end.
                if (progressBar.getMax() - progressBar.getProgress() > 1000)
                    mediaPlayer.seekTo(progressBar.getProgress());
                mediaPlayer.setOnCompletionListener(this);
                updateProgressBar();
            }
            else
            {
                AudioPlayerHelper.justPlay(mediaPlayer);
            }

            progressBar.setMax(AudioPlayerHelper.getDuration(mediaPlayer));
            lbl_tempsRecord.setText(getValueForTime(totalTime));

            state = State.Playing;
            updateBtnRecordPlay();
        }
        catch (AudioPlayerException e)
        {
            LogHelper.exception(e);
            mediaPlayer = null;
        }
    }

    /**
     * Starts a new take with a fresh AudioRecordHelper, writing to "inserttemp" when the track
     * already has audio and to the track file otherwise.
     */
    private void startRecording()
    {
        volume.setVolume(0);

        audioRecordHelper = new AudioRecordHelper();

        // Si dicttemp existe et l'étape est déjà enreistrée et que nous sommes en mode dictée ou si insttemp existe et qu'il est déjà enregistré et que nous sommes en mode instruction
        if ((hasAlreadyDictateRecorded && isDictee) || (hasAlreadyInstructionRecorded && !isDictee))
        {
            // The insert point is the cursor position at the start of the take; stopRecording
            // splices the take in there.
            positionInsert = progressBar.getProgress();
            audioRecordHelper.startRecording("inserttemp", new AudioRecord.OnRecordPositionUpdateListener()
            {
                @Override
                public void onPeriodicNotification(AudioRecord recorder)
                {
                    // Each periodic notification advances the counters by UPDATE_TIME.
                    updateProgressBarRecording();
                }

                @Override
                public void onMarkerReached(AudioRecord recorder){}
            });
        }
        else
        {
            audioRecordHelper.startRecording(nameTempFile, new AudioRecord.OnRecordPositionUpdateListener()
            {
                @Override
                public void onPeriodicNotification(AudioRecord recorder)
                {
                    updateProgressBarRecording();
                }

                @Override
                public void onMarkerReached(AudioRecord recorder){}
            });
        }

        // With mediaPlayer null at this point, the polling loop in updateProgressBar does not run.
        updateProgressBar();
        state = State.Recording;
        updateBtnRecordPlay();
    }

    /**
     * Advances length and cursor together while recording: from 0, eight notifications give 2000
     * ms for both and the labels read "00:02". During an insert both grow, since the take
     * lengthens the track.
     */
    public void updateProgressBarRecording()
    {
        totalTime += UPDATE_TIME;

        flowTime += UPDATE_TIME;

        progressBar.setMax(totalTime);
        progressBar.setProgress(flowTime);

        updateInterface();
    }

    /**
     * Formats milliseconds as minutes and seconds, dropping the remainder: 125400 gives 125 s,
     * i.e. "02:05"; minutes are not capped, so 6000000 gives "100:00".
     */
    private String getValueForTime(int progress)
    {
        int baseTime = (progress / 1000);
        int minutes = baseTime / 60;
        int secondes = baseTime % 60;
        return String.format(Locale.FRENCH, "%02d:%02d", minutes, secondes);
    }

    /**
     * Opens the parameter screen without sending afterwards.
     */
    @Click(R.id.btnWorkflow)
    public void btnWorkflowSelected(View view)
    {
        startDicteeParam(false);
    }

    /**
     * Opens the parameter screen with request code 1; onActivityResult takes its result, and
     * send_after true makes it save as to-send and finish.
     */
    private void startDicteeParam(boolean automaticallySendAfter)
    {
        User dicteeUser = dictee.getUser();

        // A null title gets the default dictation title before the dictation is passed on.
        if (dictee.getTitre() == null)
            dictee.setTitre( getApplicationContext().getString( R.string.titleDictation ) );

        Intent i = new Intent(RecordActivity.this, DicteeParamActivity_.class);
        i.putExtra("dictee", dictee);
        i.putExtra("user", dicteeUser);
        i.putExtra("send_after", automaticallySendAfter);

        startActivityForResult(i, 1);
    }

    /**
     * Toggles between mid and high priority; any other value becomes mid.
     */
    @Click(R.id.btnPriorite)
    public void btnPrioriteSelected()
    {
        if ( dictee.getPriorite() != null )
        {
            if (dictee.getPriorite().equals(getString(R.string.midPriority)))
            {
                dictee.setPriorite(getString(R.string.highPriority));
            }
            else
            {
                dictee.setPriorite(getString(R.string.midPriority));
            }
        }

        setPriorite(dictee.getPriorite());
    }

    /**
     * High priority paints the title, corners and action bar red; any other value uses the primary
     * color.
     */
    private void setPriorite(String priorite)
    {
        if(priorite.equals(getString(R.string.highPriority)))
        {
            btnPriorite.setImageResource(R.drawable.ic_attention_rouge);
            lbl_title.setBackgroundResource(R.drawable.top_rounded_title_high);

            int color = getResources().getColor(R.color.red);

            titleLeftCorner.setBackgroundColor(color);
            titleRightCorner.setBackgroundColor(color);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        else
        {
            btnPriorite.setImageResource(R.drawable.ic_attention_blanc);
            lbl_title.setBackgroundResource(R.drawable.top_rounded_title);

            int color = getResources().getColor(R.color.colorPrimary);

            titleLeftCorner.setBackgroundColor(color);
            titleRightCorner.setBackgroundColor(color);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Request code 0 is the barcode scanner from goFlash; any other code is the parameter screen
     * from startDicteeParam.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                // A non-empty scan result becomes the identifier and shows up at the front of the
                // title.
                String contents = intent.getStringExtra("SCAN_RESULT");
                if (contents != null && contents.length() > 0)
                {
                    dictee.setIndentValue(contents);
                    generateAutoTitle();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.scanErrorMessage), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            if (intent != null && intent.hasExtra("dictee"))
            {
                Bundle bundle = intent.getExtras();
                // The edited dictation and user returned by the parameter screen replace the ones
                // held here.
                dictee = (Dictee) bundle.getSerializable("dictee");
                user = (User) bundle.getSerializable("user");
                generateAutoTitle();

                if( bundle.containsKey("send_after") && bundle.getBoolean("send_after") )
                {
                    saveDictation(Dictee.TO_SEND);
                    finish();
                }
            }
        }
    }

    /**
     * Builds the window title as identifier and title, falling back to the app's job title, then
     * to the default string, and to the app's identifier. E.g. identifier "A12" and an empty title
     * with job title "Report" give "A12 / Report"; with no identifier the title stands alone.
     */
    private void generateAutoTitle()
    {
        if (dictee != null)
        {
            String title = dictee.getTitre();
            String ind = dictee.getIndentValue();
            if ((title == null) || (title.isEmpty()))
            {
                title = MyApplication.getJobTitle();
                if (title.isEmpty())
                    title = getString(R.string.dictee);
            }

            if ((ind == null) || (ind.isEmpty()))
                ind = MyApplication.getIdentifiant();

            if ( ! ind.isEmpty() )
                title = ind + " / " + title;

            this.setTitle(title);

            // The label under the bar shows the dictation's model, not the window title.
            lbl_title.setText(dictee.getModel());
        }
    }

    /**
     * Stops a running take (so it is spliced) before showing the end-of-session dialog.
     */
    @Click(R.id.btnEOL)
    public void onEOL()
    {
        if (isPlaying)
        {
            if (shouldRecord)
                stopRecording();
        }

        home();
    }

    /**
     * Switches between dictation and instruction only when idle: saves the cursor of the track
     * being left, selects the other file, and loads its length and saved cursor.
     */
    @Click(R.id.btnInsDic)
    public void toogleIncDic()
    {
        if (state != State.Recording && state != State.Playing)
        {
            if (isDictee)
                tempPosDictee = progressBar.getProgress();
            else
                tempPosInstruction = progressBar.getProgress();

            // The old player points at the other file, so it is dropped.
            mediaPlayer = null;
            isDictee = !isDictee;
            if (isDictee)
            {
                nameTempFile = "dicttemp";
                btnInsDic.setBackgroundResource(R.drawable.btn_insdic_dic);
            }
            else
            {
                nameTempFile = "insttemp";
                btnInsDic.setBackgroundResource(R.drawable.btn_insdic_ins);
            }


            // Configuration du MediaPlayer
            try
            {
                MediaPlayer media = AudioPlayerHelper.createMediaPlayer(getStreamFile(nameTempFile));
                totalTime = media.getDuration();
                flowTime = isDictee ? tempPosDictee : tempPosInstruction;
                AudioPlayerHelper.release(media);
            } catch (AudioPlayerException e)
            {
                // A track with no file yet shows as empty, with cursor and length at zero.
                flowTime = 0;
                totalTime = 0;
            }
            progressBar.setMax(totalTime);
            updateInterface();
            updateBtnRecordPlay();
        }
    }

    /**
     * Stores both track lengths in whole seconds (e.g. 65400 ms gives 65) on the dictation, then
     * asks whether to send, keep as draft or cancel.
     */
    void home()
    {
        MediaPlayer media_player = null;

        try {
            media_player = AudioPlayerHelper.createMediaPlayer(getStreamFile("dicttemp"));
            int dureeDictee = media_player.getDuration() / 1000;
            dictee.setDureeDictee(dureeDictee);
        } catch (AudioPlayerException e) {
        } finally {
            // Released in finally so the player is freed whether or not reading the duration
            // succeeded; a file that cannot be opened leaves that duration unchanged.
            AudioPlayerHelper.release(media_player);
        }

        try {
            media_player = AudioPlayerHelper.createMediaPlayer(getStreamFile("insttemp"));
            int dureeInstruction = media_player.getDuration() / 1000;
            dictee.setDureeInstruction(dureeInstruction);
        } catch (AudioPlayerException e) {
        } finally {
            AudioPlayerHelper.release(media_player);
        }

        if (dictee != null) {
            DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel deletes the stored dictation only when it already has an id and has
                    // not been sent.
                    if (dictee != null && dictee.getId() != null && !dictee.getId().equals(0) && !dictee.getEnvoi().equals(Dictee.SENT))
                        Utils.deleteDicte(dictee);

                    setResult(RESULT_OK);
                    finish();
                }
            };

            DialogInterface.OnClickListener draft_listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setResult(RESULT_OK);
                    saveDictation(Dictee.DRAFT);
                    finish();
                }
            };

            DialogInterface.OnClickListener send_listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setResult(RESULT_OK);
                    Log.d(TAG, "--->saveDictation");

                    // With the resume option on, saving is deferred: the parameter screen opens
                    // with send_after true and onActivityResult saves and finishes.
                    if (MyApplication.shouldDisplayResumeBeforeSend()) {
                        startDicteeParam(true);
                    }
                    else {
                        saveDictation(Dictee.TO_SEND);
                        finish();
                    }
                }
            };

            // With no recorded audio only cancel and draft are offered; otherwise send is offered
            // too.
            if (totalTime.equals(0))
                UiHelper.displayMessage(this, cancel_listener, getString(R.string.cancel_dictee), draft_listener, getString(R.string.pause_dictee));
            else {
                UiHelper.displayMessage("", getApplicationContext().getString(R.string.saveDictationMessage), this, send_listener, getString(R.string.send_dictee), cancel_listener, getString(R.string.cancel_dictee), draft_listener, getString(R.string.pause_dictee));
            }
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Deletes both working files plus files named for id 0 in the external storage root.
     */
    public void removeTempFile()
    {
        Log.d(TAG, "--->removeTempFile = dicttemp.wav");
        FileHelper.deleteFile( getStreamFile( "dicttemp") );
        FileHelper.deleteFile( getStreamFile( "insttemp") );
        FileHelper.deleteFile( new File(Environment.getExternalStorageDirectory(), "0.wav" ) );
        FileHelper.deleteFile( new File(Environment.getExternalStorageDirectory(), "0-i.wav") );
    }

    /**
     * Maps SpeechAir keys: F4 starts recording, F2 starts playback, F3 stops everything, F5 shows
     * a toast, F1 rewinds, and back opens the end-of-session dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Touches du SpeechAir
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_F4:
                // Recording starts only if not already armed; both flags are set first so the UI
                // shows recording.
                psa_lastPressed = PSA_RECORD;
                if(!shouldRecord)
                {
                    isPlaying = true;
                    shouldRecord = true;
                    startRecording();
                }
                Log.i("SpeechAir_SDK", "--->slider top keycode="+keyCode);
                return true;
            case KeyEvent.KEYCODE_F2:
                psa_lastPressed = PSA_PLAY;
                if(!isPlaying)
                {
                    isPlaying = true;
                    startPlay();
                }
                Log.i("SpeechAir_SDK", "--->slider above bottom keycode="+keyCode);
                return true;
            case KeyEvent.KEYCODE_F3:
                psa_lastPressed = PSA_STAND_BY;
                stopAll();
                Log.i("SpeechAir_SDK", "--->slider below top keycode="+keyCode);
                return true;
            case KeyEvent.KEYCODE_F5:
                psa_lastPressed = PSA_SMART_BTN;
                Toast.makeText(RecordActivity.this,"Smart Button",Toast.LENGTH_LONG).show();
                Log.i("SpeechAir_SDK", "--->smart button keycode="+keyCode);
                return true;
            case KeyEvent.KEYCODE_F1:
                // Rewinds in a loop until psa_lastPressed is changed by another key.
                rewardSpeechAirThread();
                Log.i("SpeechAir_SDK", "--->slider bottom keycode="+keyCode);
                return true;
            case KeyEvent.KEYCODE_BACK:
                psa_lastPressed = PSA_NONE;
                home();
                return true;
            default:
                Log.i("onKeyDown", "--->default keycode="+keyCode);
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Stops recording first, which also clears isPlaying so the playback block below is skipped;
     * when only playback runs, just the second block applies.
     */
    private void stopAll()
    {
        if (shouldRecord)
        {
            stopRecording();
            shouldRecord = false;
            isPlaying = false;
            if (mediaPlayer != null)
                AudioPlayerHelper.pausePlaying(mediaPlayer);
            state = State.Pause;
            updateBtnRecordPlay();
        }

        if (isPlaying)
        {
            isPlaying = false;
            if (mediaPlayer != null)
                AudioPlayerHelper.pausePlaying(mediaPlayer);
            state = State.Pause;
            updateBtnRecordPlay();
        }
    }

    /**
     * The action bar's up button opens the same end-of-session dialog as back; every item is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                home();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Saves the dictation with the given status: stamps the time, fills the title, secretary and
     * site, inserts or updates the row, then moves or copies the working audio to id-named files.
     */
    private void saveDictation(int envoi)
    {
        MySqliteHelper dbHelper = MySqliteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DicteeDao dicteeDao = new DicteeDao(db);

        // Time is stored as milliseconds since the epoch, as a double.
        dictee.setDateHeure((double) new Date().getTime());

        if (dictee.getTitre() == null)
            dictee.setTitre(getString(R.string.dictee));

        if (dictee.getWorktype() != null && (dictee.getSecretaire() == null || dictee.getSecretaire().length() == 0))
        {
            WorktypeDao worktypeDao = new WorktypeDao(db);
            List<Worktype> types = worktypeDao.getAll();
            // The loop does not stop at a match, so the last worktype with this name and a
            // secretary wins; without one, the user's login name is used.
            for (Worktype worktype : types)
            {
                if (worktype.getName().equals(dictee.getWorktype()) && (worktype.getSecretary() != null && worktype.getSecretary().length() > 0))
                    dictee.setSecretaire(worktype.getSecretary());
            }

            if ((dictee.getSecretaire() == null || dictee.getSecretaire().length() == 0) && user != null)
                dictee.setSecretaire(user.getLoginName());
        }

        if ( MyApplication.shouldLinkToDictation() )
        {
            SiteDao siteDao = new SiteDao(db);
            Site selectedSite = siteDao.getSelectedSite();
            if(selectedSite != null)
            {
                dictee.setIdSite(selectedSite.getId());
            }
        }

        // Si la dictée est déjà envoyée, on reset la dictée
        // cela permet de passer du status SENT à TO_SEND
        if( dictee.getEnvoi() != null && dictee.getEnvoi() == Dictee.SENT)
            dictee.reset(envoi);
        else
            dictee.setEnvoi(envoi);

        // Id 0 marks an unsaved dictation; after insert it is reloaded by the highest id to get
        // the id used in the file names.
        if (dictee.getId().equals(0))
        {
            dicteeDao.insert(dictee);
            dictee = dicteeDao.findById( dicteeDao.getHighestID() );
        }
        else
            dicteeDao.update(dictee);

        dbHelper.close();

        // To-send renames the working files to "<id>.wav" and "<id>-i.wav"; sent or draft copies
        // them, keeping the working files for further editing.
        if (dictee.getEnvoi() == null || dictee.getEnvoi() == Dictee.TO_SEND)
        {
            try
            {
                FileHelper.renameTo("dicttemp.wav", dictee.getId() + ".wav");
            }
            catch (FileHelperException e)
            {
                LogHelper.exception(e);
            }

            try
            {
                FileHelper.renameTo("insttemp.wav", dictee.getId() + "-i.wav");
            }
            catch (FileHelperException e)
            {
                LogHelper.exception(e);
            }
        }
        else if (dictee.getEnvoi() != null && (dictee.getEnvoi() == Dictee.SENT || dictee.getEnvoi() == Dictee.DRAFT))
        {
            try
            {
                FileHelper.copy("dicttemp.wav", dictee.getId() + ".wav");
            }
            catch (FileHelperException e)
            {
                Log.i("Record", e.getMessage());
            }

            try
            {
                FileHelper.copy("insttemp.wav", dictee.getId() + "-i.wav");
            }
            catch (FileHelperException e)
            {
                Log.i("Record", e.getMessage());
            }
        }
    }

    /**
     * Does nothing without an active recorder. Otherwise stops it and, for an insert take, splices
     * "inserttemp" into the track at positionInsert and renames the result over the track file;
     * the track is then marked as holding audio so the next take is an insert.
     */
    public void stopRecording()
    {
        if (audioRecordHelper != null)
        {
            audioRecordHelper.stopRecording();
            audioRecordHelper = null;

            // Si le fichier dicttemp existe et que l'étape dictée est déjà enregistrée et que nous sommes en mode enregistrement de la dictée
            // ou si le fichier insttemp existe et que l'étape instruction est déjà enregistrée et que nous sommes en mode enregistrement de l'instruction
            if ((hasAlreadyDictateRecorded && isDictee) || (hasAlreadyInstructionRecorded && !isDictee)) {
                // on insère le nouvel enregistrement dans le fichier temporaire courant à la position d'insertion
                try {
                    String result = WavFileHelper.insertWavFile(nameTempFile, "inserttemp", positionInsert);
                    try {
                        FileHelper.renameTo(result, nameTempFile + ".wav");
                    } catch (FileHelperException e) {
                        LogHelper.exception(e);
                    }
                } catch (WavFileHelperException e) {
                    LogHelper.exception(e);
                }
            }

            if (isDictee)
                hasAlreadyDictateRecorded = true;
            else
                hasAlreadyInstructionRecorded = true;
        }
    }

    /**
     * Moves the seek bar, which also triggers onProgressChangeOnSeekBar.
     */
    public void setCursorProgressBar(int progress)
    {
        progressBar.setProgress(progress);
    }

    /**
     * Refreshes the volume meter, cursor and labels from the current fields.
     */
    public void updateInterface()
    {
        // While recording, the volume is capped at 80 and scaled to 12 levels: 40 gives 6, 100
        // gives 12; if the recorder is not there yet the method returns before the labels are
        // updated.
        if(shouldRecord && isPlaying)
        {
            if(audioRecordHelper == null)
                return;

            // Volume borné à 80 puis ramené sur 12 niveaux
            volume.setVolume((int) (12.0 * Math.min(80, audioRecordHelper.getVolume()) / 80));
        }
        else
        {
            volume.switchOff();
        }

        if(flowTime != null)
        {
            setCursorProgressBar(flowTime);
            lbl_posCursor.setText(getValueForTime(flowTime));
        }

        if(totalTime != null)
        {
            lbl_tempsRecord.setText(getValueForTime(totalTime));
        }
    }

    /**
     * Polls the player every 50 ms, copying its duration and position into totalTime, flowTime and
     * the bar, until mediaPlayer is set to null; the flag makes a nested call return at once.
     */
    public void updateProgressBar()
    {
        if (updateProgressBarRunning) {
            return;
        }
        updateProgressBarRunning = true;

        while (mediaPlayer != null)
        {
            // get duration
            Integer duration = AudioPlayerHelper.getDuration(mediaPlayer);
            // When no duration is available (the player was just cleared), totalTime and the bar
            // maximum keep their last values.
            if (duration != null)
                totalTime = duration;

            if (duration != null)
                progressBar.setMax(duration);

            // progress position
            flowTime = AudioPlayerHelper.getCurrentPosition(mediaPlayer);

            // A missing position is shown as zero.
            if (flowTime == null)
                flowTime = 0;

            updateInterface();

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogHelper.exception(e);
            }
        }
        updateProgressBarRunning = false;
    }

    /**
     * A user drag with a player seeks it; without a player it sets flowTime, so the next playback
     * or insert uses that point. Changes made in code only re-apply the value and refresh the
     * display.
     */
    @SeekBarProgressChange(R.id.progressBar)
    void onProgressChangeOnSeekBar(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && mediaPlayer != null)
        {
            AudioPlayerHelper.seekPlayingTo(mediaPlayer, progress);
        }
        else if (!fromUser && mediaPlayer != null)
        {
            seekBar.setProgress(progress);
        }
        else if (fromUser && mediaPlayer == null)
        {
            seekBar.setProgress(progress);

            flowTime = progress;
            updateInterface();
        }
        else if (!fromUser && mediaPlayer == null)
        {
            seekBar.setProgress(progress);

            updateInterface();
        }
    }

    /**
     * Places a pin image above the seek bar at the player's position. E.g. bar width 1000 at left
     * 20, position 2500 of 10000 gives x 270; a 40 px pin gives a correction of 4 (integer
     * division), so the pin sits at 270 * 0.96 = 259.
     */
    void placePin(Pin pin)
    {
        Rect bounds = new Rect();
        progressBar.getHitRect(bounds);
        int progressBarWidth = bounds.right - bounds.left;

        //calculer quelle est la position en px sur la seekbar du curseur
        int thumbX =
                Math.round(
                        progressBarWidth * ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration())
                ) + bounds.left;
        int thumbY = bounds.top;

        float correction = pin.getWidth() * 100 / progressBarWidth;
        pin.setPosition((int) (thumbX * ((100-correction)/100)));
        AbsoluteLayout absoluteLayout = (AbsoluteLayout)this.findViewById(R.id.layoutTest);
        ImageView pinImage = new ImageView(this);
        pinImage.setBackgroundResource(R.drawable.boutonvert);
        absoluteLayout.addView(pinImage,new AbsoluteLayout.LayoutParams(pin.getWidth(), pin.getHeight(), pin.getPosition(), thumbY));
    }

    /**
     * Draws the red cut bar from the first pin to the second, or to the bar's right edge when
     * there is no second pin; if the second pin lies left of the first, the bar starts from the
     * second, and a zero width draws nothing.
     */
    void showCutBar(Pin one, Pin two)
    {
        AbsoluteLayout absoluteLayout = (AbsoluteLayout)this.findViewById(R.id.layoutCutBar);
        if (cutbar==null)
            cutbar = new CutBarre(this);


        if (progressBar != null)
        {
            Rect bounds = new Rect();
            progressBar.getHitRect(bounds);

            if (one!=null)
            {
                int posone = one.getPosition();
                int postwo;

                if (two!=null)
                {
                    postwo=two.getPosition();
                }
                else
                {
                    postwo = bounds.right;
                }
                int width = (postwo - posone);

                ImageView barImage = new ImageView(this);
                barImage.setBackgroundResource(R.drawable.barrerouge);
                cutbar.setImage(barImage);
                if (width > 0)
                {
                    absoluteLayout.addView(cutbar.getImage(), new AbsoluteLayout.LayoutParams(Math.abs(width), cutbar.getHeight(), (posone + one.getWidth() / 2), bounds.top + one.getHeight() / 4));
                }
                else if (width < 0)
                {
                    absoluteLayout.addView(cutbar.getImage(), new AbsoluteLayout.LayoutParams(Math.abs(width), cutbar.getHeight(), (postwo + two.getWidth() / 2), bounds.top + two.getHeight() / 4));
                }
            }
        }
    }

    /**
     * Cycles the pin button: the first press sets pin one, the second sets pin two and shows the
     * delete icon, the third removes both pins and the bar. A player on the current file is opened
     * first because placePin reads its position.
     */
    public void pinPosition()
    {
        if (progressBar != null)
        {
            try
            {
                // A fresh player is created on the current file. Its current position is what
                // placePin() reads to place the pin.
                mediaPlayer = AudioPlayerHelper.createMediaPlayer(getStreamFile(nameTempFile));

                // Same near-end rule as playback: no seek within 1000 ms of the end.
                if (progressBar.getMax() - progressBar.getProgress() > 1000)
                    mediaPlayer.seekTo(progressBar.getProgress());
                mediaPlayer.setOnCompletionListener(this);
                updateProgressBar();
            }
            catch (AudioPlayerException e)
            {
                return;
            }

            if (pinOne == null)
            {
                pinOne = new Pin(this);
                pinOne.setValue(progressBar.getProgress());
                placePin(pinOne);
                showCutBar(pinOne, pinTwo);

            }
            else if (pinOne != null && pinTwo == null)
            {
                removeCutBar();
                pinTwo = new Pin(this);
                pinTwo.setValue(progressBar.getProgress());
                placePin(pinTwo);
                showCutBar(pinOne, pinTwo);
                AppCompatImageView btnPin = (AppCompatImageView)findViewById(R.id.btnPin);
                btnPin.setImageResource(R.drawable.pin_del);
            }
            else if (pinOne != null && pinTwo != null)
            {
                removePins();
                removeCutBar();
                AppCompatImageView btnPin = (AppCompatImageView)findViewById(R.id.btnPin);
                btnPin.setImageResource(R.drawable.pin);
            }
        }
    }

    /**
     * Cuts audio from the current track between the two pin values, or from the single pin's value
     * when only one is set, renames the result over the track, then clears the pins and reloads
     * the length.
     */
    public void deleteAudio()
    {
        String result = null;

        if (pinOne != null)
        {
            if (pinTwo != null)
            {
                try {
                    result = WavFileHelper.deletePartOfFile(nameTempFile, (long) pinOne.getValue(), (long) pinTwo.getValue());
                } catch (WavFileHelperException e) {
                    LogHelper.exception(e);
                }
            }
            else
            {
                try {
                    result = WavFileHelper.deletePartOfFile(nameTempFile, (long) pinOne.getValue());
                } catch (WavFileHelperException e) {
                    LogHelper.exception(e);
                }
            }
        }

        if (result != null)
        {
            try {
                FileHelper.renameTo(result, nameTempFile + ".wav");
            } catch (FileHelperException e) {
                LogHelper.exception(e);
            }
            // The old player refers to the file before the cut, so it is dropped.
            mediaPlayer = null;
        }

        removePins();
        removeCutBar();

        // Configuration du MediaPlayer
        MediaPlayer media = null;
        try {
            media = isDictee ? AudioPlayerHelper.createMediaPlayer(getStreamFile("dicttemp")) : AudioPlayerHelper.createMediaPlayer(getStreamFile("insttemp"));

            // The cursor is put at the end of the edited track; totalTime comes from mediaPlayer
            // only if it is still set.
            flowTime = media.getDuration();
            if (mediaPlayer != null)
                totalTime = AudioPlayerHelper.getDuration(mediaPlayer);
            else
                totalTime = media.getDuration();

            progressBar.setProgress(flowTime);
            progressBar.setMax(totalTime);
            updateInterface();
        } catch (AudioPlayerException e) {
        } finally {
            AudioPlayerHelper.release(media);
        }
    }

    /**
     * Opens the barcode scanner with request code 0; onActivityResult reads its SCAN_RESULT.
     */
    public void goFlash( View view )
    {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
        startActivityForResult(intent, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        state = State.Pause;
        updateInterface();
        updateBtnRecordPlay();

        isPlaying = false;
    }

    /**
     * Removes every view in the pin layout and forgets both pins.
     */
    public void removePins()
    {
        AbsoluteLayout pinLayout = (AbsoluteLayout)this.findViewById(R.id.layoutTest);
        if (pinLayout != null)
        pinLayout.removeAllViews();
        pinOne = null;
        pinTwo = null;
    }

    /**
     * Removes every view in the cut-bar layout and forgets the bar, so showCutBar creates a new
     * one.
     */
    public void removeCutBar()
    {
        AbsoluteLayout cutBarLayout = (AbsoluteLayout)this.findViewById(R.id.layoutCutBar);
        if (cutBarLayout != null)
        cutBarLayout.removeAllViews();
        cutbar = null;
    }

    /**
     * Maps a base name to its WAV file, e.g. "dicttemp" to FileHelper.getFile("dicttemp.wav").
     */
    public static File getStreamFile(String name)
    {
        return FileHelper.getFile(name + ".wav");
    }

    @Override
    protected void onDestroy()
    {
        // Stopping comes first so a running take is closed and spliced before the working files
        // are deleted.
        stopAll();
        removeTempFile();

        super.onDestroy();
    }

    // Thread

    public void rewardSpeechAirThread() {
        // Marks rewind as last pressed and keeps stepping back every 50 ms until another key
        // changes psa_lastPressed.
        psa_lastPressed = PSA_REWARD;

        while( psa_lastPressed == PSA_REWARD ) {
            reward();
            SystemClock.sleep(50);
        }
        stopReward();
    }

    /**
     * Steps back every 50 ms until stopReward clears rewarding; a call while one runs returns at
     * once.
     */
    public void rewardThread() {
        if(rewarding)
            return;
        rewarding = true;

        while (rewarding) {
            reward();
            SystemClock.sleep(50);
        }
    }

    /**
     * Steps forward every 50 ms until stopAvance clears advancing; a call while one runs returns
     * at once.
     */
    public void advanceThread()
    {
        if(advancing)
            return;
        advancing = true;

        while (advancing)
        {
            avance();
            SystemClock.sleep(50);
        }
    }
}
