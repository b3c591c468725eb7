/*
 * Turns the numbered images in the app's internal image folder into a square slideshow that can be
 * previewed, captioned, set to music, saved as an MP4 and sent to another app. The preview plays
 * the images as an AnimationDrawable, with an optional MediaPlayer playing the chosen track from
 * the music slider's position. The per-image time in mDuration drives everything: the preview
 * frames, the description text, the music slider range, the audio cut and the per-image time given
 * to ffmpeg. Each of these lengths is computed the same way, as images times mDuration plus one
 * DEFAULT_TIME lead frame. Saving runs in an AsyncTask that draws the title and watermark onto
 * copies of the images, cuts the audio, builds the video and then shares it according to mType.
 */
package com.teltarix.instavideo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aviary.android.feather.headless.utils.IOUtils;
import com.teltarix.instavideo.soundfile.CheapSoundFile;
import com.teltarix.instavideo.util.SimpleBitmapCache;
import com.teltarix.instavideo.util.SongMetadataReader;
import com.teltarix.instavideo.util.ThumbBitmapUtils;
import com.teltarix.instavideo.util.Utility;
import com.teltarix.instavideo.view.MyProgressDialog;
import com.teltarix.instavideo.view.RemoveAllDialog;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.zalsario.instavine.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

/**
 * Implements AdListener so that the interstitial loaded in onCreate is shown as soon as it
 * arrives.
 */
public class EditActivity extends BaseActivity implements AdListener {

    private static final String TAG = "EditActivity";
    private static final int ANIMATION_DURATION = 250;
    private static final int mImageWidth = 640;
    /**
     * TYPE_SAVE, TYPE_FACEBOOK and TYPE_INSTAGRAM are the values of mType, which onPostExecute
     * reads to choose what happens after a successful save; TYPE_SAVE only saves.
     */
    private static final int TYPE_SAVE = 0;
    private static final int TYPE_FACEBOOK = 1;
    private static final int TYPE_INSTAGRAM = 2;
    private static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    private static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    /**
     * Time in ms of the lead frame added before the first image. It is also the default per-image
     * time, matching the speed slider's starting progress of 9.
     */
    private static final int DEFAULT_TIME = 1000;
    /**
     * Output names have minute resolution and come from the local clock.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm");
    private static final int DIALOG_ID = 99;
    private FfmpegController ffmpegController;
    private Utility mUtility;
    private ArrayList<File> mImageFiles;
    private AnimationDrawable mAnimationDrawable;
    private View mPreviousBar;
    private View mainBar;
    private View shareBar;
    private View mCurrentBar;
    private ImageView mImageView;
    private TextView mWaterMarkText;
    private TextView mTitleText;
    private EditText mWaterMarkEdit;
    private EditText mTitleEdit;
    private View captionBar;
    /**
     * Taken once at start-up and passed as the extra argument to getThumbBitmap for the animation
     * frames.
     */
    private long mTime;
    /**
     * Time in ms that each image is shown. It is set by the speed slider or, when auto time is
     * checked, by the fifteen-second fit.
     */
    private int mDuration;
    private TextView mDescription;
    private SeekBar mSpeedSeekBar;
    private ImageView mPlayImage;
    private CheckBox mCheckBoxAutoTime;
    private int mScreenWidth;
    /**
     * True while the share, caption or music bar replaces the main bar, so that Back swaps bars
     * instead of leaving the activity.
     */
    private boolean mIsSecondBar;

    private final int TEXT_TYPE_TITLE = 0;
    private final int TEXT_TYPE_WATERMARK = 1;
    private boolean mRunning = false;

    private Timer mPlayTimer;
    private Timer mTitleTimer;

    Handler mHandler = new Handler();
    private View musicBar;
    private SeekBar mMusicSeekBar;
    private String mFilename = null;
    private TextView mMusicTitle;
    private TextView mMusicStart;
    private TextView mMusicEnd;
    /**
     * Length of the chosen track in ms, as passed back by the music picker; 0 until a track is
     * picked.
     */
    private int mMusicDuration = 0;
    /**
     * Decoded track used to cut the audio. It stays null until the decoding thread in loadFromFile
     * succeeds.
     */
    private CheapSoundFile mSoundFile;
    private MyProgressDialog mLoadingMusicProgressDialog;
    private long mLoadingLastUpdateTime;
    /**
     * Returned by the decode progress listener; decoding continues while this is true.
     */
    private boolean mLoadingKeepGoing;
    private File mFile;
    /**
     * Preview player, assigned only after a background thread has prepared it, so it may still be
     * null right after a track is chosen.
     */
    private MediaPlayer mPlayer;
    /**
     * Background threads send error text here as msg.obj so that the alert is built on the main
     * thread.
     */
    private Handler mMessageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String error = (String)msg.obj;
            Crouton.makeText(EditActivity.this,error, Style.ALERT, R.id.alternate_view_group).show();
            return false;
        }
    });
    /**
     * Path of the last video written. Share taps reuse it once hasSaved is true.
     */
    private String mVideoPath;
    private int mType;
    /**
     * Set after the first successful conversion and not cleared in this class, so later share taps
     * send that file without converting again.
     */
    private boolean hasSaved = false;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_edit);
        // Order matters: initView wires the widgets that initContent, createAnim and
        // setDescription use. initImages must run before createAnim and setDescription, because
        // both read mImageFiles.
        initInstances();
        initView();
        initContent();

        initImages();
        createAnim();
        setDescription();

        interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest();
        // The listener is attached after loadAd; onReceiveAd shows the ad once it has loaded.
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(this);

    }

    private void initInstances() {
        mTime = new Date().getTime();
        mUtility = new Utility(this);
        try {
            // The controller gets the app's internal temp folder as its working directory. The
            // save task clears that folder with deleteTempFileToAppInternalStorage before each
            // conversion.
            ffmpegController = new FfmpegController(this, new File(mUtility.getTempPathOfAppInternalStorage()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Installs the bitmap cache used by every later getThumbBitmap call in this class.
        ThumbBitmapUtils.setBitmapCache(new SimpleBitmapCache());
        mDuration = DEFAULT_TIME;
    }

    private void initCaption() {
        captionBar = findViewById(R.id.bar_caption);
        mWaterMarkEdit = (EditText) findViewById(R.id.edit_watermark);
        // Mirrors each edit into the overlay TextView. drawText later reads that view's text, size
        // and height, so what is burned into the images matches the preview.
        mWaterMarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWaterMarkText.setText(mWaterMarkEdit.getText().toString());
            }
        });
        mTitleEdit = (EditText) findViewById(R.id.edit_title);
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mTitleText.setText(mTitleEdit.getText().toString());
            }
        });
    }

    private void initView() {
        musicBar = findViewById(R.id.bar_music);
        mMusicSeekBar = (SeekBar) musicBar.findViewById(R.id.seek_music);
        mMusicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the start point stops playback so that the next play seeks to the new
                // position; the start and end labels are then refreshed.
                stop();
                setMusicEnd();
            }
        });
        mMusicTitle = (TextView) musicBar.findViewById(R.id.music_title);
        mMusicStart = (TextView) musicBar.findViewById(R.id.music_start);
        mMusicEnd = (TextView) musicBar.findViewById(R.id.music_end);

        mainBar = findViewById(R.id.bar_main);
        shareBar = findViewById(R.id.bar_share);

        initCaption();

        View share = findViewById(R.id.btn_share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideAndShowBar(mainBar, shareBar);
                mIsSecondBar = true;
            }
        });
        View caption = findViewById(R.id.btn_caption);
        caption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideAndShowBar(mainBar, captionBar);
                mIsSecondBar = true;
            }
        });
        mWaterMarkText = (TextView) findViewById(R.id.txt_watermark);
        mTitleText = (TextView) findViewById(R.id.txt_title);
        mImageView = (ImageView) findViewById(R.id.img_content);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play icon is GONE only while playing, so a tap on the image toggles between
                // stop and play.
                if(mPlayImage.getVisibility()==View.GONE){
                    stop();
                }else{
                    play();
                }
            }

        });
        mPlayImage = (ImageView) findViewById(R.id.img_play);

        mDescription = (TextView) findViewById(R.id.txt_description);
        mSpeedSeekBar = (SeekBar) findViewById(R.id.seek_speed);
        // Progress 9 gives (1 + 9) / 10 = 1.0, so 1000 ms per image, the same as DEFAULT_TIME.
        mSpeedSeekBar.setProgress(9);
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stop();
                // setMusicSeek runs before setDuration, so it still uses the old mDuration; the
                // labels are refreshed from the new duration on the next setMusicSeek or
                // setMusicEnd call.
                setMusicSeek();
                setDuration(progress);
            }
        });
        mCheckBoxAutoTime = (CheckBox) findViewById(R.id.checkbox_auto_instagram);
        mCheckBoxAutoTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Fits the slideshow into 15 s: 14000 ms is split over the images and the lead
                    // frame adds 1000 ms. For example, 7 images give 2000 ms each and 7 × 2000 +
                    // 1000 = 15000 ms.
                    mDuration = (15 - 1) * 1000 / mImageFiles.size();
                    setDescription();
                    // The speed slider is disabled while auto time is on. Unchecking restores the
                    // time from the slider's last position.
                    mSpeedSeekBar.setEnabled(false);
                } else {
                    mSpeedSeekBar.setEnabled(true);
                    setDuration(mSpeedSeekBar.getProgress());
                }
                setMusicSeek();
                stop();
            }
        });
    }

    private void setDuration(int progress) {
        // Maps progress p to (p + 1) × 100 ms. Progress 0 gives 100 ms, and progress 19 would give
        // 2000 ms.
        float changeSpeed = (1 + progress) / 10.0f;
        mDuration = (int) (1000 * changeSpeed);
        setDescription();
    }

    @Override
    public void onBackPressed() {
        if (mIsSecondBar) {
            backMainBar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reverses the last hideAndShowBar using the bars it recorded. Like any transition, it does
     * nothing while another bar animation is still running.
     */
    public void backMainBar() {
        hideAndShowBar(mCurrentBar, mPreviousBar);
        mIsSecondBar = false;
    }

    public void play(View view) {
        play();
    }

    public void finish(View view) {
        finish();
    }

    private void play() {
        // The music restarts from the slider's start point only when a track is chosen and its
        // player is ready; otherwise only the images play.
        if (mPlayer != null && mFilename != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayer.seekTo(mMusicSeekBar.getProgress());
            mPlayer.start();
        }
        // The animation is rebuilt on each play so that frames pick up the current mDuration.
        createAnim();
        mAnimationDrawable.start();
        mPlayImage.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);

        mTitleTimer = new Timer();
        // Hides the title after the lead frame. Timer tasks run on their own thread, so the view
        // change is posted to the main handler.
        mTitleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        mTitleText.setVisibility(View.GONE);
                    }

                });
            }
        }, DEFAULT_TIME);

        mPlayTimer = new Timer();
        // Ends playback after the full length, images × mDuration plus the lead frame. Without
        // this, the AnimationDrawable would keep looping.
        mPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        stop();
                    }
                });
            }
        }, mDuration * mImageFiles.size() + DEFAULT_TIME);

    }

    private void stop() {
        // A stopped MediaPlayer cannot be started again until it is prepared, so it is reset,
        // given the same file and prepared at once, ready for the next play. This is done only
        // while it is playing.
        if (mPlayer != null && mPlayer.isPlaying() && mFile != null) {
            mPlayer.stop();
            mPlayer.reset();
            try {
                mPlayer.setDataSource(mFile.getAbsolutePath());
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        if (mTitleTimer != null) {
            mTitleTimer.cancel();
        }
        // Restores the idle state: the play icon and description reappear and the title is shown
        // again after play() hid it.
        if (mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }
        mPlayImage.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);
    }

    private void initImages() {
        mImageFiles = new ArrayList<File>();
        File imgPath = new File(mUtility.getImgPathOfAppInternalStorage());
        File[] imgFiles = imgPath.listFiles();
        // Only the count of files is used. Names are rebuilt by index as img000.JPEG, img001.JPEG
        // and so on, because CompressFormat.JPEG prints as JPEG. The list therefore follows index
        // order, not the order listFiles returns.
        for (int i = 0; i < imgFiles.length; i++) {
            String imgName = String.format("img%03d", i)
                    + "." + Bitmap.CompressFormat.JPEG;
            mImageFiles.add(new File(imgPath + File.separator + imgName));
        }
    }

    private void createAnim() {
        mAnimationDrawable = new AnimationDrawable();
        for (int i = 0; i < mImageFiles.size(); i++) {
            File file = mImageFiles.get(i);
            // The first image gets an extra lead frame of DEFAULT_TIME. That is the source of the
            // "+ DEFAULT_TIME" in every length computed in this class, and of the delay before
            // the title hides in play().
            if (i == 0) {
                // This lead-frame bitmap is fetched without the mTime argument that the regular
                // frames pass.
                Bitmap bitmap = ThumbBitmapUtils.getThumbBitmap(this, file.getAbsolutePath(), mImageWidth, mImageWidth);
                BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
                mAnimationDrawable.addFrame(frame, DEFAULT_TIME);
            }
            Bitmap bitmap = ThumbBitmapUtils.getThumbBitmap(this, file.getAbsolutePath(), mImageWidth, mImageWidth, mTime);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            mAnimationDrawable.addFrame(frame, mDuration);
        }
        mImageView.setBackgroundDrawable(mAnimationDrawable);
    }

    private void setDescription() {
        // Length is images times frame time plus DEFAULT_TIME for the first image, which
        // createAnim shows twice. For 5 images at 1000 ms this gives 6000 ms.
        long time = mDuration * mImageFiles.size() + DEFAULT_TIME;
        // The result reads as the photo count, a bar, and the length in toTime form. For example,
        // 5 photos at 1000 ms show the count 5 and 00:06.00.
        String descr = mImageFiles.size() + " " + getResources().getString(R.string.photos) + "|" + toTime(time);
        mDescription.setText(descr);
    }

    /**
     * Formats a length in ms as minutes, seconds and hundredths. Treating the length as a UTC
     * instant keeps the time zone from shifting it. SS prints milliseconds with at least two
     * digits, so a third digit is cut: 6500 ms gives 00:06.500, which is trimmed to 00:06.50. 6000
     * ms gives 00:06.00 directly.
     */
    private String toTime(long time) {
        Date dat = new Date(time);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(dat);
        SimpleDateFormat format = new SimpleDateFormat("mm:ss.SS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sb = format.format(gc.getTime());
        if (sb.length() > 8) {
            sb = sb.substring(0, sb.length() - 1);
        }
        return sb;
    }

    private void initContent() {
        RelativeLayout contentRelativeLayout = (RelativeLayout) findViewById(R.id.media_content);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScreenWidth = metric.widthPixels;
        // Makes the preview area square, as wide as the screen, to match the square 640-pixel
        // images and video.
        contentRelativeLayout.getLayoutParams().height = mScreenWidth;

    }

    /**
     * Uses a fixed folder on external storage when it is mounted and falls back to the app cache
     * folder otherwise. It creates the folder if needed, so callers can write into it at once.
     */
    private static File getMp4Dir(Context context) {
        File photoDir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            photoDir = new File(
                    Environment.getExternalStorageDirectory(),
                    File.separator + "InstaVine");
        } else {
            photoDir = context.getCacheDir();
        }
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        return photoDir;
    }

    private String createOutFileName() {
        String time = DATE_FORMATTER.format(new Date());
        String fileName = time + ".mp4";
        return fileName;
    }

    public void onClickConvertImg2Video(View view) {
        mType = TYPE_SAVE;
        onClickConvertImg2Video();
    }

    private void onClickConvertImg2Video() {
        AsyncTask asyncTask = new AsyncTask() {

            MyProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                if(mPlayImage.getVisibility()==View.GONE){
                    stop();
                }
                mProgressDialog = new MyProgressDialog(EditActivity.this);
                mProgressDialog.setCancelable(false);
                // Planned progress steps: one per image plus 4, with one more for a title and one
                // more for music. The dialog advances on each publishProgress call.
                int count = mImageFiles.size() + 4;
                if (!TextUtils.isEmpty(mTitleText.getText().toString())) {
                    count ++;
                }
                if (mFilename != null) {
                    count ++;
                }
                mProgressDialog.setAllCount(count);
                mProgressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                mProgressDialog.updateProgress();
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Clears ffmpeg's temp folder so that files from an earlier run are not mixed into
                // this video.
                mUtility.deleteTempFileToAppInternalStorage();
                ArrayList<File> imageFiles = mImageFiles;
                String title = mTitleText.getText().toString();
                if (!TextUtils.isEmpty(title)) {
                    // The title is drawn first and the watermark second, so the first and last
                    // frames carry both and their files end in _title_water.
                    imageFiles = makeTitle(imageFiles);
                    publishProgress();
                }
                String watermark = mWaterMarkText.getText().toString();
                if (!TextUtils.isEmpty(watermark)) {
                    imageFiles = makeWaterMark(imageFiles);
                }

                MediaDesc out = new MediaDesc();
                // The output path is stored in the field because onPostExecute and later share
                // taps read it after this task ends.
                mVideoPath = getMp4Dir(EditActivity.this).getAbsolutePath() + File.separator + createOutFileName();
                out.path = mVideoPath;
                out.width = mImageWidth;
                out.height = mImageWidth;

                ArrayList<MediaDesc> mImageArrayList = new ArrayList<MediaDesc>();
                for (File file : imageFiles) {
                    MediaDesc imageDesc = new MediaDesc();
                    imageDesc.path = file.getAbsolutePath();
                    imageDesc.width = mImageWidth;
                    imageDesc.height = mImageWidth;
                    imageDesc.mimeType = "image";
                    mImageArrayList.add(imageDesc);
                }

                MediaDesc mAudio = null;
                // A track that failed to decode, or is still decoding, has no sound file to cut,
                // so the video is made without music.
                if (mFilename != null && mSoundFile != null) {
                    mAudio = new MediaDesc();
                    File path = new File(mUtility.getAudioPathOfAppInternalStorage());
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    // The cut audio always goes to one fixed file, which is deleted and recreated
                    // on each save.
                    mAudio.path = mUtility.getAudioPathOfAppInternalStorage() + File.separator + "music.mp3";
                    mAudio.mimeType = "audio";
                    File outFile = new File(mAudio.path);
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    try {
                        outFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    double start = 0;
                    double end = 0;
                    // A disabled music slider means the track is too short to choose a window, so
                    // the whole track is used. Otherwise the window starts at the slider value and
                    // lasts the video length: a start of 3000 with 5 images at 1000 ms gives 3000
                    // to 9000 ms.
                    if (!mMusicSeekBar.isEnabled()) {
                        start = 0;
                        end = mMusicDuration;
                    } else {
                        start = mMusicSeekBar.getProgress();
                        end = start + mDuration * mImageArrayList.size() + DEFAULT_TIME;
                    }
                    try {
                        // Converts ms to seconds and then to the decoder's frame indexes.
                        // WriteFile takes a start frame and a frame count, not times.
                        int startFrames = secondsToFrames(start / 1000.0);
                        int endFrames = secondsToFrames(end / 1000.0);
                        int numFrames = endFrames - startFrames;
                        mSoundFile.WriteFile(outFile, startFrames, numFrames);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    publishProgress();
                }

                try {
                    // The slideshow has no separate lead frame, so the total length is spread over
                    // all images with integer division. For example, 5 images at 1000 ms give
                    // (5000 + 1000) / 5 = 1200 ms each.
                    int time = (mDuration * mImageArrayList.size() + DEFAULT_TIME) / mImageArrayList.size();
                    // mAudio is null when there is no usable track, and the video is then made
                    // without sound. The callback's processComplete also advances the progress
                    // dialog.
                    ffmpegController.createSlideshowFromImagesAndAudio(mImageArrayList, mAudio, out, time, new ShellUtils.ShellCallback() {

                        public void shellOut(String msg) {
                            Log.d(TAG, msg);
                        }

                        public void processComplete(int exitValue) {
                            publishProgress();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // No video was made, so there is nothing to save or share.
                    return e;
                }

                // Asks the media scanner to index the new file so that gallery apps can see it.
                updateMedia(out.path);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A non-null result is the exception from the ffmpeg step; the dialog is closed
                // and a failure alert is shown.
                if (o != null) {
                    mProgressDialog.dismiss();
                    Crouton.makeText(EditActivity.this, R.string.alert_title_failure, Style.ALERT, R.id.alternate_view_group).show();
                    return;
                }
                hasSaved = true;
                mProgressDialog.dismiss();
                showSaveSuccess();
                // After saving, mType chooses whether to hand the video to one share app. If that
                // app is not installed, a message is shown instead. TYPE_SAVE matches no case.
                switch (mType) {
                    case TYPE_INSTAGRAM:
                        try {
                            startActivity(getShareIntent(mVideoPath, PACKAGE_NAME_INSTAGRAM));
                        } catch (ActivityNotFoundException ex) {
                            Crouton.makeText(EditActivity.this, R.string.no_instagram, Style.ALERT, R.id.alternate_view_group).show();
                        }
                        break;
                    case TYPE_FACEBOOK:
                        try {
                            startActivity(getShareIntent(mVideoPath, PACKAGE_NAME_FACEBOOK));
                        } catch (ActivityNotFoundException ex) {
                            Crouton.makeText(EditActivity.this, R.string.no_facebook, Style.ALERT, R.id.alternate_view_group).show();
                        }
                        break;
                }
            }
        };
        asyncTask.execute();
    }

    private static Rect fromBitmap(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    private ArrayList<File> makeWaterMark(ArrayList<File> imageFiles) {
        ArrayList<File> waterFiles = new ArrayList<File>();
        for (File file : imageFiles) {
            File waterFile = drawText(mWaterMarkText, file, TEXT_TYPE_WATERMARK);
            waterFiles.add(waterFile);
        }
        return waterFiles;
    }

    /**
     * Renders the TextView's text onto a 640 × 640 copy of the image and returns the new JPEG. The
     * on-screen text size and positions are scaled by 640 / screen width. On a 1080-pixel-wide
     * screen the scale is about 0.593, so 48-pixel text is drawn at about 28 pixels.
     */
    private File drawText(TextView textView, File file, int type) {
        float margin = getResources().getDimensionPixelSize(R.dimen.water_margin);
        float scale = mImageWidth / (float) mScreenWidth;
        float textSize = scale * textView.getPaint().getTextSize();
        String text = textView.getText().toString();
        Bitmap bitmap = ThumbBitmapUtils.getThumbBitmap(this, file.getAbsolutePath(), mImageWidth, mImageWidth);
        float x;
        float y;
        String fileSubName = "";
        if (type == TEXT_TYPE_TITLE) {
            // A title is centred horizontally, with its baseline half the scaled view height below
            // the middle. A watermark is right-aligned and sits one scaled margin in from the
            // right and bottom edges.
            x = (mImageWidth - (textView.getPaint().measureText(text) * scale)) / 2;
            y = (mImageWidth + textView.getHeight() * scale) / 2;
            fileSubName = "_title";
        } else {
            x = mImageWidth - (textView.getPaint().measureText(text) * scale) - margin * scale;
            y = mImageWidth - margin * scale;
            fileSubName = "_water";
        }
        String newFileName;
        // Appends _title or _water before the extension. For example, img000.JPEG becomes
        // img000_title.JPEG, and the copy is written next to the original in the image folder.
        newFileName = file.getName().replaceFirst("." + Bitmap.CompressFormat.JPEG, "");
        newFileName += fileSubName + "." + Bitmap.CompressFormat.JPEG;
        File newFile = new File(mUtility.getImgPathOfAppInternalStorage() + File.separator + newFileName);
        Bitmap canvasBitmap = Bitmap.createBitmap(mImageWidth, mImageWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Rect destRect = new Rect(0, 0, mImageWidth, mImageWidth);
        Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The source bitmap is stretched to fill the whole square, whatever size getThumbBitmap
        // returned.
        canvas.drawBitmap(bitmap, fromBitmap(bitmap), destRect, backgroundPaint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, textPaint);
        saveBitmap(canvasBitmap, newFile);
        return newFile;
    }

    private ArrayList<File> makeTitle(ArrayList<File> imageFiles) {
        ArrayList<File> waterFiles = new ArrayList<File>();
        for (int i = 0; i < imageFiles.size(); i++) {
            File file = imageFiles.get(i);
            // Only the first and last images get a title copy; the others pass through unchanged.
            // With a single image, it is titled once.
            if (i == 0 || i == imageFiles.size() - 1) {
                file = drawText(mTitleText, file, TEXT_TYPE_TITLE);
            }
            waterFiles.add(file);
        }
        return waterFiles;
    }

    private void saveBitmap(Bitmap bitmap, File mImageFile) {
        // Uri.fromFile always sets the file scheme, so the stream is opened through the content
        // resolver. JPEG quality 100 is used. On an IOException the method returns silently, and
        // the stream is closed in every case.
        Uri saveUri = Uri.fromFile(mImageFile);
        OutputStream outputStream = null;
        try {
            String scheme = saveUri.getScheme();
            if (scheme == null) {
                outputStream = new FileOutputStream(saveUri.getPath());
            } else {
                outputStream = getContentResolver().openOutputStream(saveUri);
            }
            if (outputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
        } catch (IOException ex) {
            return;
        } finally {
            IOUtils.closeSilently(outputStream);
        }
    }

    /**
     * mRunning blocks a second transition while one is animating. It is cleared only when showBar's
     * animation ends. The bars are recorded so backMainBar can swap them back.
     */
    private void hideAndShowBar(final View hideView, final View showView) {
        if (!mRunning) {
            mRunning = true;
            mPreviousBar = hideView;
            mCurrentBar = showView;
            // The hidden bar slides down by its own height while fading out. Only when that ends
            // is it set to GONE and the next bar brought in.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            translateAnimation.setInterpolator(new DecelerateInterpolator(2f));
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(translateAnimation);
            animation.addAnimation(alphaAnimation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideView.setVisibility(View.GONE);
                    showBar(showView);
                }
            });
            animation.setDuration(ANIMATION_DURATION);
            hideView.startAnimation(animation);
        }
    }

    private void showBar(View view) {
        // The mirror of the hide animation: the new bar slides up from one height below while
        // fading in. When it ends, mRunning is cleared so that the next transition is allowed.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setInterpolator(new DecelerateInterpolator(2f));
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(translateAnimation);
        animation.addAnimation(alphaAnimation);
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRunning = false;
            }
        });
        view.setVisibility(View.VISIBLE);
    }

    private void updateMedia(String filepath) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { filepath }, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the track path and its length in ms under these keys; a cancelled
        // picker changes nothing.
        if (resultCode == RESULT_OK) {
            mFilename = data.getStringExtra("musci_uri");
            if (mFilename != null) {
                mMusicDuration = data.getIntExtra("musci_duration", 0);
                // Releases the player for the previous track before loadFromFile prepares a player
                // for the new one.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
                loadFromFile();
                // Sizes the music slider for this track and opens the music bar, so that Back
                // returns to the main bar.
                setMusicSeek();
                hideAndShowBar(mainBar, musicBar);
                mIsSecondBar = true;
            }
        }
    }

    public void changeMusic(View view) {
        // Preview playback is stopped before the picker opens, so the old track does not keep
        // playing behind it.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stop();
        }
        toSelect();
    }

    public void deleteMusic(View view) {
        final RemoveAllDialog dialog = new RemoveAllDialog(this);
        dialog.setTitle(getString(R.string.delete_music));
        dialog.setDialogEvent(new RemoveAllDialog.DialogEvent() {
            @Override
            public void yes() {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                // Clearing the file name makes later saves skip the audio and makes the music
                // button open the picker again.
                mFilename = null;
                backMainBar();
            }

            @Override
            public void no() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void selectMusic(View view) {
        // With no track chosen the picker opens; otherwise the music bar for the current track is
        // shown.
        if (mFilename == null) {
            toSelect();
        } else {
            hideAndShowBar(mainBar, musicBar);
            mIsSecondBar = true;
        }
    }

    private void toSelect() {
        Intent intent = new Intent(this, SelectMusicActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Builds the loading dialog only once and returns the same instance for any id. It has 100
        // progress steps and cannot be cancelled.
        if (mLoadingMusicProgressDialog == null) {
            mLoadingMusicProgressDialog = new MyProgressDialog(this);
            mLoadingMusicProgressDialog.setAllCount(100);
            mLoadingMusicProgressDialog.setCancelable(false);
        }
        return mLoadingMusicProgressDialog;
    }


    /**
     * Starts two independent background threads on the same file: one prepares the preview player,
     * the other decodes the file for cutting. Each one posts its own error alert, so a bad file
     * can show two alerts. The title label is filled at once from the file's metadata.
     */
    private void loadFromFile() {
        mFile = new File(mFilename);
        SongMetadataReader metadataReader = new SongMetadataReader(this, mFilename);

        mMusicTitle.setText(metadataReader.mTitle);

        mLoadingLastUpdateTime = System.currentTimeMillis();
        mLoadingKeepGoing = true;
        // Load the sound file in a background thread
        final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                return mLoadingKeepGoing;
            }

        };

        new Thread() {
            public void run() {
                try {
                    MediaPlayer mr = new MediaPlayer();
                    mr.setDataSource(mFile.getAbsolutePath());
                    mr.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mr.prepare();
                    // mPlayer is assigned only once preparation has finished, so play and stop
                    // never see a half-prepared player.
                    mPlayer = mr;
                } catch (IOException e) {
                    Message message = Message.obtain();
                    message.obj = getString(R.string.read_error);
                    mMessageHandler.sendMessage(message);
                }
            };
        }.start();

        new Thread() {
            public void run() {
                try {
                    mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), listener);
                    if (mSoundFile == null) {
                        // When no decoder handles the file, the alert names the file's extension
                        // after the last dot, or says that it has none.
                        String[] components = mFile.getName().toLowerCase().split("\\.");
                        String err;
                        if (components.length < 2) {
                            err = getResources().getString(R.string.no_extension_error);
                        } else {
                            err = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                        }
                        Message message = Message.obtain();
                        message.obj = err;
                        mMessageHandler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = Message.obtain();
                    message.obj = getString(R.string.read_error);
                    mMessageHandler.sendMessage(message);
                }

            };
        }.start();
    }

    private void setMusicSeek() {
        // The slider chooses where the video's window starts within the track. If the room left
        // after one video length is less than one video length, the slider is disabled and the
        // whole track is used. For example, a 10000 ms track with a 6000 ms video leaves 4000 ms,
        // so the slider is disabled. A 20000 ms track leaves 14000 ms, which becomes the slider's
        // maximum.
        int videoLong = mDuration * mImageFiles.size() + DEFAULT_TIME;
        int max = mMusicDuration - videoLong;
        if (max < videoLong) {
            mMusicSeekBar.setMax(mMusicDuration);
            mMusicSeekBar.setEnabled(false);
        } else {
            mMusicSeekBar.setMax(max);
            mMusicSeekBar.setEnabled(true);
        }
        setMusicEnd();
    }

    private void setMusicEnd() {
        // While enabled, the labels show the chosen window, start plus video length; otherwise
        // they show the whole track from 0.
        if (mMusicSeekBar.isEnabled()) {
            int musicLong = mDuration * mImageFiles.size() + DEFAULT_TIME;
            mMusicStart.setText(toTime(mMusicSeekBar.getProgress()));
            mMusicEnd.setText(toTime(mMusicSeekBar.getProgress() + musicLong));
        } else {
            mMusicStart.setText(toTime(0));
            mMusicEnd.setText(toTime(mMusicDuration));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels both timers so that no playback or posted stop outlives
        // the activity.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        if (mTitleTimer != null) {
            mTitleTimer.cancel();
        }
    }

    private int secondsToFrames(double seconds) {
        // Rounds seconds × sample rate / samples per frame to the nearest frame. For example, at
        // 44100 Hz with 1152 samples per frame, 6 s gives 229.69, which rounds to 230.
        return (int) (1.0 * seconds * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
    }

    private Intent getShareIntent(String savedFile, String packageName) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        try {
            // Puts a hashtag text on the clipboard so that the user can paste it in the target
            // app. Clipboard failures are only printed and do not stop the share.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText("Please follow #InstaVine");
        } catch (Exception e) {
            e.printStackTrace();
        }
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedFile)));
        share.putExtra(Intent.EXTRA_TEXT, "#InstaVine");
        share.setType("video/*");
        // With a package name the send goes straight to that app, and ActivityNotFoundException
        // reaches the caller when it is not installed.
        if (packageName != null) {
            share.setPackage(packageName);
            share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return share;
    }

    public void shareToInstagram(View view) {
        // Before the first save, this converts first and lets onPostExecute share using mType;
        // after that it shares the existing file directly.
        if (!hasSaved) {
            mType = TYPE_INSTAGRAM;
            onClickConvertImg2Video();
        } else {
            try {
                startActivity(getShareIntent(mVideoPath, PACKAGE_NAME_INSTAGRAM));
            } catch (ActivityNotFoundException ex) {
                Crouton.makeText(this, R.string.no_instagram, Style.ALERT, R.id.alternate_view_group).show();
            }
        }
    }

    public void shareToFacebook(View view) {
        if (!hasSaved) {
            mType = TYPE_FACEBOOK;
            onClickConvertImg2Video();
        } else {
            try {
                startActivity(getShareIntent(mVideoPath, PACKAGE_NAME_FACEBOOK));
            } catch (ActivityNotFoundException ex) {
                Crouton.makeText(this, R.string.no_facebook, Style.ALERT, R.id.alternate_view_group).show();
            }
        }
    }

    private void showSaveSuccess() {
        // Clears any earlier alerts so that the saved path is the message on screen.
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, getString(R.string.save_at, mVideoPath), Style.CONFIRM, R.id.alternate_view_group).show();
    }

    @Override
    public void onDismissScreen(Ad arg0) {
    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
    }

    @Override
    public void onLeaveApplication(Ad arg0) {
    }

    @Override
    public void onPresentScreen(Ad arg0) {
    }

    @Override
    public void onReceiveAd(Ad arg0) {
        interstitial.show();
    }

}
