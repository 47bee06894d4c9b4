/*
 * Records microphone audio as 16-bit mono PCM into a WAV file on external storage, plays audio
 * files through MediaPlayer, and reports results to remote listeners over a binder interface.
 * Recording and playback commands from binder calls only post message codes: mHandler drives
 * recording and mPlayerHandler drives playback, while blocking setup runs on short worker threads
 * that post their outcome back. A recording goes START_RECORD, preparePCMRecorder,
 * PREPARED_RECORD, then the capture loop on mRecordThread. When the recorder is stopped, closeWAVE
 * patches the header sizes and STOP_RECORD_SUCCESS hands listeners the file path. The
 * SERVICE_PREFERENCES store keeps STATUS, FILE_PATH, SAMPLE_RATE and the byte limit, so a
 * recreated service can append to an interrupted recording.
 */
package com.brasara.android.pcmrecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder.AudioSource;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PCMRecordService extends Service{

	/**
	 * Resolved once when the class loads; every recording file is created in FILE_DIR under this
	 * root.
	 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String FILE_DIR = SD_PATH + "/PCMRECORDER/";
	/**
	 * Upper bound in bytes of audio data per recording, 2147483647; preparePCMRecorder lowers the
	 * limit to the free space when that is smaller.
	 */
	public static final long MAX_TIME_LENGTH = Integer.MAX_VALUE;	// MAX RECORDING SIZE(BYTE)
	/**
	 * Message codes for mHandler; START_RECORD_SUCCESS, STOP_RECORD_SUCCESS and ERROR are also
	 * passed to listeners as the callback code.
	 */
	private static final int START_RECORD = 10;
	private static final int PREPARED_RECORD = 11;
	private static final int START_RECORD_SUCCESS = 12;
	private static final int STOP_RECORD = 20;
	private static final int STOP_RECORD_SUCCESS = 21;
	private static final int ADD_RECORD = 40;
	private static final int PREPARED_ADD_RECORD = 41;
	private static final int ERROR = -100;
	/**
	 * Codes for mPlayerHandler and for playback callbacks to listeners; MEDIAPLAYER_ERROR is
	 * handled by mHandler instead.
	 */
	private static final int MEDIAPLAYER_START = 1000;
	private static final int MEDIAPLAYER_ON_PREPARED = 1001;
	private static final int MEDIAPLAYER_ON_START = 1002;
	private static final int MEDIAPLAYER_STOP = 1003;
	private static final int MEDIAPLAYER_ON_STOP = 1004;
	private static final int MEDIAPLAYER_COMPLETION = 1005;
	private static final int MEDIAPLAYER_ON_PAUSE = 1008;
	private static final int MEDIAPLAYER_TO_PLAY = 1009;
	private static final int MEDIAPLAYER_SEEK_CHANGE = 1010;
	private static final int MEDIAPLAYER_PAUSE = 1007;
	private static final int MEDIAPLAYER_ERROR = 1020;
	
	private Resources mRes = null;
	private Context mContext = null;
	/**
	 * Set once a listener is registered; addListener ignores further listeners until
	 * removeListener clears it.
	 */
	private boolean mIsRegiste = false;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Free bytes on the recording volume minus a 2048-byte margin, recomputed for each new
	 * recording.
	 */
	public long MAX_SD_LENGTH = 0;
	/**
	 * Byte limit for the current recording; it is persisted so a resumed recording keeps the same
	 * limit.
	 */
	public long MAX_RECORDING_LENGTH = MAX_TIME_LENGTH;
	/**
	 * MAX_RECORDING_LENGTH in whole seconds at 2 bytes per sample, reported to clients by getMAX.
	 */
	public long MAX_REC_TIME = 0;					// MAX RECORDING TIME(SEC)
	
	/**
	 * True while capture runs; prepareMediaPlayer checks it and refuses to build a player while it
	 * is set.
	 */
	private boolean isRecording = false;
	private AudioRecord mAR = null;
	private BufferedOutputStream mAudioData = null;
	
	/**
	 * Bytes requested per AudioRecord read; at 48000 Hz mono 16-bit, 512 bytes are 256 samples,
	 * about 5.3 ms.
	 */
	private int mFrameSize = 512;					//512byte
	private byte[] mByteAudioData;
	
	private String mFilePath = null;
	/**
	 * Despite the name, this counts bytes of audio, not samples; getTime divides it by bytes per
	 * second.
	 */
	private long mRawSamples = 0;
	
	private short mChannel = 1;						//Monaural 
	private int mSamplingRate = 16000;				//Sampling Rate 16000Hz 32000Hz 44100Hz 48000Hz
	/**
	 * Bytes per sample used for the header's byte rate and block align; with mChannel 1 this gives
	 * 2.
	 */
	private short mQntSize = 2;						//Monaural -> 2byte Stereo -> 4Byte
	/**
	 * Bits per sample, written at header offsets 34 and 35.
	 */
	private short mQntSize2 = 16;					//Quantization size 8bit or 16bit
	/**
	 * 44-byte WAV header template; preparePCMRecorder fills offsets 22 to 35 before writing it,
	 * and closeWAVE later patches the sizes at offsets 4 and 40 in the file, not in this array.
	 */
	byte[] mHeaderData = new byte[] {
			0x52, 0x49, 0x46, 0x46, 0x00, 0x00, 0x00, 0x00, // RIFF 
			0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, 0x74, 0x20, // WAVE fmt
			0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, // PCM, channels (set on recording)
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // sampling rate, byte/s (set on recording)
			0x00, 0x00, 0x00, 0x00, 0x64, 0x61, 0x74, 0x61, // block size, bits (set on recording), DATA
			0x00, 0x00, 0x00, 0x00 // ALL DATA
	};
	

	
	// media player 
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Stays true while paused; isPlayerPausing tells the two apart, and getStatus reports 11 for
	 * paused and 10 for playing.
	 */
	private boolean isPlayerPlaying = false;
	private boolean isPlayerPausing = false;
	/**
	 * Set by startPlay before MEDIAPLAYER_START is posted, then read by the preparing thread.
	 */
	private String mPlayMusicPath = null;
	/**
	 * Duration in milliseconds, taken when preparation finishes; it stays 0 until the first
	 * playback.
	 */
	private int mPlayMAXDuration = 0;
	/**
	 * Latest seek target from onProgressChanged; only the value present when the delayed
	 * MEDIAPLAYER_SEEK_CHANGE runs is applied.
	 */
	private int mSeekTo = 0;
	/**
	 * Kept so startPCMRecorder does not start a second capture loop and onDestroy can wait for the
	 * loop to end.
	 */
	private Thread mRecordThread = null;								// Recording Thread
	/**
	 * Capture loop for mRecordThread; it needs mAR, mAudioData and mByteAudioData already set up
	 * by preparePCMRecorder or addPCMRecorder.
	 */
	private Runnable mRecordRunnable = new Runnable() {					// Recording Worker
		public void run() {
			// boost the thread priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); //Android.OS
			int ret = 0;
			boolean hasErrors = false;
			try {
				mAR.startRecording();
				isRecording = true;
				// Listeners and the stored STATUS are updated only once startRecording has
				// returned without throwing.
				mHandler.sendEmptyMessage(START_RECORD_SUCCESS);
				for (;;) {
					// The loop ends only after something stops mAR: stopPCMRecorder, onDestroy or
					// the size check below. That stop is what sends this loop into the branch that
					// closes and finalizes the file.
					if (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						ret = mAR.read(mByteAudioData, 0, mFrameSize);
						// write Audio data
						mAudioData.write(mByteAudioData, 0, ret);
						// Flushing each frame keeps the on-disk length current, which
						// addPCMRecorder relies on when it resumes from the file length.
						mAudioData.flush();
						mRawSamples = mRawSamples + ret;
						// max recording size
						if(mRawSamples >= MAX_RECORDING_LENGTH - mFrameSize) {
							mAR.stop();
							isRecording = false;
						}
					}else {
						// recording stop
						mAudioData.flush();
						mAudioData.close();
						break;
					}
				}
			}catch (IllegalStateException e) {
				hasErrors = true;
			}catch (IOException e) {
				hasErrors = true;
			}finally {
				if(hasErrors) {
					mHandler.sendEmptyMessage(ERROR);
				}else {
					// Normal exit: patch the RIFF and data sizes, release the recorder and
					// schedule STOP_RECORD_SUCCESS.
					closeWAVE();
				}
			}
		}
	};
	
	
	// メッセージを受け取るハンドラ
	private final Handler mHandler = new Handler() {
		// Runs on the main thread; the worker threads and the recording thread report back by
		// posting codes here.
		public void handleMessage(Message msg) {
			if(msg.what == START_RECORD) {
				// stop media player
				stopMediaPlayer();
				// File creation and AudioRecord construction run off the main thread;
				// preparePCMRecorder answers with PREPARED_RECORD or ERROR.
				Thread t =  new Thread() {
					public void run() {
						preparePCMRecorder();
					}
				};
				t.start();
			}else if(msg.what == PREPARED_RECORD) {
				// Wake Lock
				if(!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
				// シェアードプリファレンス
				SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
				SharedPreferences.Editor editor = pref_service.edit();
				editor.putInt("SAMPLE_RATE", mSamplingRate);
				editor.putLong("MAX_RECORDING_LENGTH", MAX_RECORDING_LENGTH);
				editor.commit();
				// A fresh recording counts from zero; the resume path sets this from the file
				// length instead.
				mRawSamples = 0;
				// start recorder
				startPCMRecorder();
				// Notify 設定
				showMessageToStatusBar();
			}else if(msg.what == PREPARED_ADD_RECORD) {
				// Wake Lock
				if(!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
				// start recorder
				startPCMRecorder();
				// Notify 設定
				showMessageToStatusBar();
			}else if(msg.what == ADD_RECORD) {
				// Resume path posted from onCreate; addPCMRecorder answers with
				// PREPARED_ADD_RECORD, finalizes the file, or posts ERROR.
				Thread t =  new Thread() {
					public void run() {
						addPCMRecorder();
					}
				};
				t.start();
			}else if(msg.what == START_RECORD_SUCCESS) {
				// 録音設定終了
				SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
				SharedPreferences.Editor editor = pref_service.edit();
				// STATUS 1 together with FILE_PATH is what onCreate reads to resume an interrupted
				// recording.
				editor.putInt("STATUS", 1);
				editor.putString("FILE_PATH", mFilePath);
				editor.commit();
				// 録音開始ボードキャスト
				beginBroadcastToActivity("start", START_RECORD_SUCCESS);
			}else if(msg.what == STOP_RECORD) {
				// PCMレコーダーストップ
				SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
				SharedPreferences.Editor editor = pref_service.edit();
				editor.putInt("STATUS", 0);
				editor.commit();
				// The service leaves the foreground first; stopPCMRecorder then stops capture, and
				// the recording thread finalizes the file and posts STOP_RECORD_SUCCESS.
				cancelMessageToStatusBar();
				stopPCMRecorder();
			}else if(msg.what == STOP_RECORD_SUCCESS) {
				// The broadcast carries the finished file path as its message, and the wake lock
				// taken at start is released here.
				if(mListeners != null) {
					// ステータスを初期化
					SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
					SharedPreferences.Editor editor = pref_service.edit();
					editor.putInt("STATUS", 0);
					editor.commit();
					// 録音停止ボードキャスト
					beginBroadcastToActivity(mFilePath, STOP_RECORD_SUCCESS);
					// wake lock
					if(mWakeLock != null && mWakeLock.isHeld()) {
						mWakeLock.release();
					}
					cancelMessageToStatusBar();
				}
			}else if(msg.what == ERROR) {
				// error() releases the recorder, stream, wake lock and notification and clears
				// STATUS before listeners are told.
				error();
				if(mListeners != null) {
					beginBroadcastToActivity("error", ERROR);
				}
			}else if(msg.what == MEDIAPLAYER_ERROR) {
				// Comes from the player's error listener, from prepare failures, and from playback
				// requests made while recording. The notification is removed only when no
				// recording still needs it.
				isPlayerPlaying = false;
				isPlayerPausing = false;
				if(!isRecording) {
					cancelMessageToStatusBar();
				}
				if(mMediaPlayer != null) {
					mMediaPlayer.reset();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				beginBroadcastToActivity("error", MEDIAPLAYER_ERROR);
			}
		}
	};
	
	/**
	 * コンストラクタ 
	 */
	public PCMRecordService() {
		
	}
	
	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every client receives the same stub, so all clients share one set of listeners and one
		// recorder and player state.
		return mStub;
	}

	/*
	 * サービス再開時のイベント (非 Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/*
	 * サービス開始コマンド受信時のイベント (非 Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// resumes a recording left at STATUS 1.
		return START_STICKY;
	}

	/* 
	 * (非 Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// WAKE LOCK 解除
		if(mWakeLock != null) {
			if(mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		cancelMessageToStatusBar();
		// A running recording thread is stopped and waited for, so it closes the file itself.
		if (mAR != null && mRecordThread != null && mRecordThread.isAlive()) {
			mAR.stop();
			try {
				mRecordThread.join();
			} catch (InterruptedException e) {
			}
		}
		// Released only after the recording thread has finished; closeWAVE may already have
		// released it and set it to null.
		if (mAR != null) {
			mAR.release();
			mAR = null;
		}
		if(mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/*
	 * サービス生成時のイベント (非 Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mRes = getResources();
		PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
		// Partial wake lock keeps the CPU running for capture and playback with the screen off; it
		// is acquired when recording or playback starts and released on the stop, pause and
		// completion paths.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
		SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
		int status = pref_service.getInt("STATUS", 0);
		// STATUS 1 means the previous instance ended mid-recording, so its file and byte limit are
		// reloaded and capture resumes by appending.
		if(status == 1 && mRecordThread == null){
			mFilePath = pref_service.getString("FILE_PATH", "");
			// A default of 0 gives MAX_REC_TIME 0, so addPCMRecorder would only finalize the file.
			MAX_RECORDING_LENGTH = pref_service.getLong("MAX_RECORDING_LENGTH", 0);
			mHandler.sendEmptyMessage(ADD_RECORD);
		}
	}

	/*
	 * サービスに再接続時のイベント (非 Javadoc)
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	/*
	 * サービス切断時のイベント (非 Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		boolean rtnVal = super.onUnbind(intent);
		return rtnVal;
	}

	/**
	 * ステータスバーにメッセージ設定(録音)
	 */
	private void showMessageToStatusBar() {
		// Posts the recording notification and moves the service to the foreground; playback uses
		// the same id, so one notification replaces the other.
		Notification notification = new Notification(R.drawable.img_notify_rec, 
				mRes.getString(R.string.notify_recording_start), 
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent();
		// Tapping the notification opens the app's MainActivity in a new task.
		intent.setClassName("com.brasara.android.pcmrecorder", "com.brasara.android.pcmrecorder.MainActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 
				0, intent, 0);
		notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), 
				mRes.getString(R.string.notify_recording), contentIntent);
		startForeground(R.string.app_name, notification);
	}
	
	/**
	 * ステータスバーにメッセージ設定(再生)
	 */
	private void showMessagePlayToStatusBar() {
		Notification notification = new Notification(R.drawable.img_notify_play, 
				"", 
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent();
		intent.setClassName("com.brasara.android.pcmrecorder", "com.brasara.android.pcmrecorder.MainActivity");
		// The PLAY extra marks the launch as coming from the playback notification.
		intent.putExtra("PLAY", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 
				0, intent, 0);
		notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), 
				mRes.getString(R.string.notify_playing), contentIntent);
		startForeground(R.string.app_name, notification);
	}

	
	/**
	 * ステータスバーのメッセージを削除する 
	 */
	private void cancelMessageToStatusBar() {
		// Removes the notification as well, whether it was posted for recording or for playback.
		stopForeground(true);
	}
	
	/**
	 * 処理結果メッセージをActivityに転送する 
	 */
	private void beginBroadcastToActivity(String message, int code) {
		// RemoteCallbackList allows only one open beginBroadcast/finishBroadcast pair at a time;
		// both handlers call this from the main thread.
		int NumListeners = 0;
		NumListeners = mListeners.beginBroadcast();
		for(int j = 0; j < NumListeners; j++) {
			// A RemoteException from a dead client is swallowed so the remaining items are still
			// visited.
			try {
				mListeners.getBroadcastItem(0).receiveMessage(message, code);
			} catch (RemoteException e) {
				// リスナーが取れない場合はスキップ
			}
		}
		mListeners.finishBroadcast();
	}
	
	/**
	 * Holds client callbacks; RemoteCallbackList drops entries whose process dies.
	 */
	private RemoteCallbackList<IPCMRecordServiceListener> mListeners = new RemoteCallbackList<IPCMRecordServiceListener>();
	
	private IPCMRecordService.Stub mStub = new IPCMRecordService.Stub() {
		
		/*
		 * (非 Javadoc)
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#addListener(com.brasara.android.pcmrecorder.IPCMRecordServiceListener)
		 */
		@Override
		public void addListener(IPCMRecordServiceListener pListener) throws RemoteException {
			// Only the first listener is registered; later calls do nothing until removeListener
			// resets the flag.
			if(!mIsRegiste) {
				mListeners.register(pListener);
				mIsRegiste = true;
			}
		}
		
		/*
		 * リスナーセット解除
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#removeListener(com.brasara.android.pcmrecorder.IPCMRecordServiceListener)
		 */
		@Override
		public void removeListener(IPCMRecordServiceListener pListener) throws RemoteException {
			// The flag is cleared whatever unregister finds, so the next addListener registers
			// again.
			mListeners.unregister(pListener);
			mIsRegiste = false;
		}

		/*
		 * (非 Javadoc)
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#getTime()
		 */
		@Override
		public long getTime() throws RemoteException {
			// Seconds recorded, at 2 bytes per sample; for example, 960000 bytes at 48000 Hz give
			// 960000 / 96000 = 10 s, and the fraction is dropped.
			return mRawSamples / (mSamplingRate *2);
		}

		@Override
		public long getMAX() throws RemoteException {
			// Returns the value from the last prepare or resume, or 0 before any recording.
			return MAX_REC_TIME;
		}

		/*
		 * (非 Javadoc)
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#startRecord()
		 */
		@Override
		public void startRecord() throws RemoteException {
			// 録音開始イベントを呼び出す
			mHandler.sendEmptyMessage(START_RECORD);
		}

		/*
		 * (非 Javadoc)
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#stopRecord()
		 */
		@Override
		public void stopRecord() throws RemoteException {
			// 録音停止イベントを呼び出す
			mHandler.sendEmptyMessage(STOP_RECORD);
		}

		/*
		 * (非 Javadoc)
		 * @see com.brasara.android.pcmrecorder.IPCMRecordService#isStatus()
		 */
		@Override
		public int isStatus() throws RemoteException {
			return getStatus();
		}

		@Override
		public void startPlay(String path_name) throws RemoteException {
			// The path is stored before posting so that the preparing thread reads it.
			mPlayMusicPath = path_name;
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_START);
		}

		@Override
		public void stopPlay() throws RemoteException {
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_STOP);
		}

		@Override
		public void pausePlay() throws RemoteException {
			// Acts as a toggle: a paused player resumes through MEDIAPLAYER_TO_PLAY, any other
			// state pauses.
			if(!isPlayerPausing) {
				mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_PAUSE);
			}else {
				mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_TO_PLAY);
			}
		}

		@Override
		public long getDuration() throws RemoteException {
			return mPlayMAXDuration;
		}

		@Override
		public void onProgressChanged(long progress) throws RemoteException {
			// Debounced: each call cancels the pending seek and reschedules it 100 ms later, so a
			// fast drag ends in one seekTo with the last position.
			mSeekTo = (int) progress;
			mPlayerHandler.removeMessages(MEDIAPLAYER_SEEK_CHANGE);
			mPlayerHandler.sendEmptyMessageDelayed(MEDIAPLAYER_SEEK_CHANGE, 100);
		}

		@Override
		public long getCurrentPosition() throws RemoteException {
			// -1 means no player or not playing; a paused player still counts as playing and
			// returns its position, and 0 is returned if getCurrentPosition throws.
			long rtn = -1;
			long cPosition = 0;
			if(isPlayerPlaying){
				if(mMediaPlayer != null) {
					try {
						cPosition = mMediaPlayer.getCurrentPosition();
					}catch(IllegalStateException e) {}
					rtn = cPosition;
				}
			}
			return rtn;
		}
	};
	
	/**
	 * 現在のステータスを返す 0 idle 1 recording -1 not recording 10 playing 11 pausing
	 * @return status
	 */
	private int getStatus() {
		// Recorder state takes precedence whenever mAR exists; after preparation, mAR is set but
		// not yet recording, which gives -1.
		int rtn = -1;
		// status
		if(mAR == null) {
			if(mMediaPlayer != null) {
				if(isPlayerPausing) { rtn = 11;	
				}else if(isPlayerPlaying) { rtn = 10;
				}else rtn = 0;
			}else rtn = 0;
		}else {
			if(mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) rtn = 1;
			else  rtn = -1;
		}
		return rtn;
	}
	
	/**
	 * 録音前のセットアップ 
	 */
	private void preparePCMRecorder() {
		// AUDIORECORD
		if (mAR != null && mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			// If a capture is running, a start request only stops it, which finalizes that file;
			// no new recording is prepared.
			mAR.stop();
		}else{
			Calendar cal = Calendar.getInstance();
			// Names the file after the current local time to the second.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String fileName = formatter.format(cal.getTime());
			mFilePath = FILE_DIR + fileName + ".wav";
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				// The preference stores the rate as a string; a non-numeric value falls back to
				// 48000.
				mSamplingRate = Integer.parseInt(pref.getString("key_sampling_rate", "48000"));
			}catch (NumberFormatException e){
				mSamplingRate = 48000;
			}
			File f = new File(mFilePath);
			File p = f.getParentFile();
			if(!p.exists()) {
				if(!p.mkdirs()) {
					// ディレクトリの作成ができない場合
					mHandler.sendEmptyMessage(ERROR);
					return;
				}
			}
			// 空き容量からファイル容量を計算
			StatFs statFs = new StatFs(f.getParent());
			// The cast to long comes before the multiply so large volumes do not overflow int.
			MAX_SD_LENGTH = (long)statFs.getAvailableBlocks() * statFs.getBlockSize() - 2048;
			// The limit is the smaller of the available space and MAX_TIME_LENGTH, for each recording.
			MAX_RECORDING_LENGTH = Math.min(MAX_SD_LENGTH, MAX_TIME_LENGTH);
			// 最大録音時間を秒単位に変換
			MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / (mSamplingRate * 2));
			if(MAX_REC_TIME < 1) {
				// 最大録音時間が1秒未満の場合
				mHandler.sendEmptyMessage(ERROR);
				return;
			}
			try {
				// createNewFile leaves an existing file alone; the FileOutputStream below
				// truncates it in either case.
				f.createNewFile();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(ERROR);
				return;
			}
			if(mAudioData != null) mAudioData = null;
			try {
				mAudioData = new BufferedOutputStream(new FileOutputStream(f));
			}catch (FileNotFoundException e) {
				// ファイルが見つからない場合
				mHandler.sendEmptyMessage(ERROR);
				return;
			}catch (Exception e) {
				// その他の例外
				mHandler.sendEmptyMessage(ERROR);
				return;
			} 
			// wavヘッダ情報を書き込み
			mHeaderData[22] = (byte) (mChannel & 0xFF);
			mHeaderData[23] = (byte) ((mChannel & 0xFF00) >>> 8);
			mHeaderData[24] = (byte) (mSamplingRate & 0xFF);
			mHeaderData[25] = (byte) ((mSamplingRate & 0xFF00) >>> 8);
			mHeaderData[26] = (byte) ((mSamplingRate & 0xFF0000) >>> 16);
			mHeaderData[27] = (byte) ((mSamplingRate & 0xFF000000) >>> 24);
			// Byte rate: 48000 * 1 * 2 = 96000 = 0x17700, stored as the bytes 00 77 01 00.
			int data_v = mSamplingRate * mChannel * mQntSize;
			mHeaderData[28] = (byte) (data_v & 0xFF);
			mHeaderData[29] = (byte) ((data_v & 0xFF00) >>> 8);
			mHeaderData[30] = (byte) ((data_v & 0xFF0000) >>> 16);
			mHeaderData[31] = (byte) ((data_v & 0xFF000000) >>> 24);
			// Block align: 1 channel * 2 bytes = 2.
			short block_size = (short) (mChannel * mQntSize);
			mHeaderData[32] = (byte) (block_size & 0xFF);
			mHeaderData[33] = (byte) ((block_size & 0xFF00) >>> 8);
			mHeaderData[34] = (byte) (mQntSize2 & 0xFF);
			mHeaderData[35] = (byte) ((mQntSize2 & 0xFF00) >>> 8);
			try {
				// The header is written first so PCM data starts at offset 44; its size fields
				// stay zero until closeWAVE.
				mAudioData.write(mHeaderData);
				mAudioData.flush();
			}catch (IOException e) {
				// ヘッダ情報の書き込みに失敗した場合はメモリから開放してイベントキャンセル exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			} catch (Exception e) {
				// ヘッダ情報の書き込みに失敗した場合はメモリから開放してイベントキャンセル exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			}
			// The buffer multiplier runs 80, 40, 20, 10, 5, 2, 1, so at most seven constructions
			// are tried and the first one that initializes is kept.
			int i = 80;
			// A recorder left from an earlier recording is released before a new one is made.
			if(mAR != null) {
				mAR.release();
				mAR = null;
			}
			// Minimum buffer size the platform reports for this format; the loop requests
			// multiples of it.
			int buf_size = AudioRecord.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// バッファサイズを変えながらオブジェクトを作成
			while(i >= 1) {
				try {
					mAR = new AudioRecord(AudioSource.MIC, mSamplingRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 
							buf_size * i);
				}catch(IllegalArgumentException e){
					// コンストラクタの引数が正しくない場合
					releaseWAVE();
					mHandler.sendEmptyMessage(ERROR);
					return;
				}catch (Exception e) {
					// その他の例外
					releaseWAVE();
					mHandler.sendEmptyMessage(ERROR);
					return;
				}
				if(mAR != null) {
					// 問題なければここでbreak
					if(mAR.getState() == AudioRecord.STATE_INITIALIZED) break;
					else if(mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
						mAR.release();
						mAR = null;
					}
				}
				i = i / 2;
			}
			if(mAR == null) {
				// 作成できなかった場合 exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			}			if(mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
				mAR.release();
				mAR = null;
				//コンストラクタに失敗 exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			}
			if(mByteAudioData != null) mByteAudioData = null;
			// One frame buffer, reused by every read in the capture loop.
			mByteAudioData = new byte[mFrameSize];
			//录音前的设置完成后，启动录音控制线程
			mHandler.sendEmptyMessage(PREPARED_RECORD);
		}
	}
	
	/**
	 * 録音スレッドを開始する 
	 */
	private void startPCMRecorder() {
		// recorder thread
		if (mRecordThread != null) {
			// A live thread means capture is already running, so success is reported again instead
			// of starting a second loop.
			if (mRecordThread.isAlive()) {
				mHandler.sendEmptyMessage(START_RECORD_SUCCESS);
				return;
			}else {
				mRecordThread = null;
			}
		}
		// A new Thread is made each time because a finished Thread cannot be restarted.
		mRecordThread = new Thread(mRecordRunnable);
		mRecordThread.start();
	}
	
	/**
	 * Resume counterpart of preparePCMRecorder: it reopens mFilePath for append with the stored
	 * rate and limit, writes no header, and builds the recorder the same way.
	 */
	private void addPCMRecorder() {
		// AUDIORECORD
		if (mAR != null && mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			mAR.stop();
		}else{
			// シェアードプリファレンス
			SharedPreferences sharedPreferences = getSharedPreferences("SERVICE_PREFERENCES", 0);
			try {
				// Reads the int stored at PREPARED_RECORD, or 48000 when the key is absent.
				mSamplingRate = sharedPreferences.getInt("SAMPLE_RATE", 48000);
			}catch (NumberFormatException e){
				mSamplingRate = 48000;
			}
			File f = new File(mFilePath);
			File p = f.getParentFile();
			if(!p.exists()) {
				if(!p.mkdirs()) {
					// ディレクトリの作成ができない場合
					mHandler.sendEmptyMessage(ERROR);
					return;
				}
			}
			// The byte count restarts from the whole file length, header included, so getTime
			// continues from the earlier part.
			mRawSamples = f.length();
			// ファイル容量から最大時間を計算(秒)
			MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / (mSamplingRate * 2));
			if(MAX_REC_TIME < 1) {
				// 最大録音時間が1秒未満の場合は、編集終了からのファイル作成処理
				closeWAVE();
				return;
			}
			if(mAudioData != null) mAudioData = null;
			try {
				// Append mode keeps the header and the audio already captured.
				mAudioData = new BufferedOutputStream(new FileOutputStream(f, true));
			}catch (FileNotFoundException e) {
				// ファイルが見つからない場合
				mHandler.sendEmptyMessage(ERROR);
				return;
			}catch (Exception e) {
				// その他の例外
				mHandler.sendEmptyMessage(ERROR);
				return;
			} 
			int i = 80;
			if(mAR != null) {
				mAR.release();
				mAR = null;
			}
			int buf_size = AudioRecord.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// バッファサイズを変えながらオブジェクトを作成
			while(i >= 1) {
				try {
					mAR = new AudioRecord(AudioSource.MIC, mSamplingRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 
							buf_size * i);
				}catch(IllegalArgumentException e){
					// コンストラクタの引数が正しくない場合
					releaseWAVE();
					mHandler.sendEmptyMessage(ERROR);
					return;
				}catch (Exception e) {
					// その他の例外
					releaseWAVE();
					mHandler.sendEmptyMessage(ERROR);
					return;
				}
				if(mAR != null) {
					// 問題なければここでbreak
					if(mAR.getState() == AudioRecord.STATE_INITIALIZED) break;
					else if(mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
						mAR.release();
						mAR = null;
					}
				}
				i = i / 2;
			}
			if(mAR == null) {
				// 作成できなかった場合 exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			}			if(mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
				mAR.release();
				mAR = null;
				//コンストラクタに失敗 exception
				mHandler.sendEmptyMessage(ERROR);
				return;
			}
			if(mByteAudioData != null) mByteAudioData = null;
			mByteAudioData = new byte[mFrameSize];
			//录音前的设置完成后，启动录音控制线程
			mHandler.sendEmptyMessage(PREPARED_ADD_RECORD);
		}
	}
	
	/**
	 * When capture is running, stopping mAR is enough, because the recording thread then finalizes
	 * the file and posts STOP_RECORD_SUCCESS. Otherwise success is posted after 500 ms without
	 * touching the file, and with no recorder at all ERROR is posted.
	 */
	private void stopPCMRecorder() {
		if(mAR != null) {
			if (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAR.stop();
				isRecording = false;
			}else{
				isRecording = false;
				mHandler.sendEmptyMessageDelayed(STOP_RECORD_SUCCESS, 500);
			}
		}else {
			// レコーダーが作成されていない場合
			mHandler.sendEmptyMessage(ERROR);
		}
	}
	
	/**
	 * Runs on the recording thread after the stream is closed, or from addPCMRecorder when no more
	 * room is left.
	 */
	private void closeWAVE() {
		RandomAccessFile file;
		byte[] buf = new byte[4];
		boolean hasErrors = false;
		try {
			file = new RandomAccessFile(mFilePath, "rw");
		} catch (FileNotFoundException e) {
			mHandler.sendEmptyMessage(ERROR);
			return;
		}
		// シークして、データサイズを書き込む
		try {
			// The RIFF size excludes the 8-byte id and size field, and the data size excludes the
			// 44-byte header; a 96044-byte file gives 96036 and 96000.
			long file_size = file.length() - 8;
			long wave_size = file.length() - 44;
			// Low 32 bits, in little-endian order.
			buf[0] = (byte) (file_size & 0xFF);
			buf[1] = (byte) ((file_size & 0xFF00) >>> 8);
			buf[2] = (byte) ((file_size & 0xFF0000) >>> 16);
			buf[3] = (byte) ((file_size & 0xFF000000) >>> 24);
			// Offset 4 holds the RIFF chunk size and offset 40 the data chunk size in the 44-byte
			// header.
			file.seek(4);
			file.write(buf);
			buf[0] = (byte) (wave_size & 0xFF);
			buf[1] = (byte) ((wave_size & 0xFF00) >>> 8);
			buf[2] = (byte) ((wave_size & 0xFF0000) >>> 16);
			buf[3] = (byte) ((wave_size & 0xFF000000) >>> 24);
			file.seek(40);
			file.write(buf);
			file.close();
		}catch (IOException e) {
			hasErrors = true;
		} catch (Exception e) {
			hasErrors = true;
		}finally {
			// On failure the file is closed and ERROR is posted; on success the recorder and
			// stream are released and STOP_RECORD_SUCCESS follows after 500 ms.
			if(hasErrors) {
				try {
					file.close();
				} catch (IOException e) {
				}
				mHandler.sendEmptyMessage(ERROR);
			}else {
				releaseWAVE();
				mHandler.sendEmptyMessageDelayed(STOP_RECORD_SUCCESS, 500);
			}
		}
	}
	
	/**
	 * Both steps skip null fields, so a repeated call has no further effect.
	 */
	private void releaseWAVE() {
		if (mAR != null) {
			mAR.release();
			mAR = null;
		}
		if(mAudioData != null) {
			try {
				mAudioData.close();
			} catch (IOException e) {
			}
			mAudioData = null;
		}
	}
	
	/**
	 * Tears down recording after a failure and clears STATUS in the finally block, so onCreate
	 * will not try to resume this file.
	 */
	private void error() {
		try {
			isRecording = false;
			if(mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			cancelMessageToStatusBar();
			if (mAR != null) {
				mAR.release();
				mAR = null;
			}
			// Closing the buffered stream flushes it first; if that throws, the rest of the block
			// is skipped but STATUS is still cleared.
			if(mAudioData != null){
				mAudioData.close();
				mAudioData = null;
			}
			if(mByteAudioData != null) mByteAudioData = null;
		}catch(IOException e) {
			
		}catch(Exception e) {
			
		}finally {
			SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
			SharedPreferences.Editor editor = pref_service.edit();
			editor.putInt("STATUS", 0);
			editor.commit();
		}
	}
	
	/**
	 * Created on the main thread like mHandler; every playback command passes through here.
	 */
	private Handler mPlayerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// recorder state
			if((getStatus() == 1 || getStatus() == 2)) {
				if(msg.what == MEDIAPLAYER_START) {
					Toast.makeText(mContext, mRes.getString(R.string.warning_play_when_recording), Toast.LENGTH_SHORT).show();
				}
				mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
				return;
			}
			if(msg.what == MEDIAPLAYER_START){
				prepareMediaPlayer();
			}else if(msg.what == MEDIAPLAYER_ON_PREPARED){
				// The duration is read before start so getDuration can answer clients.
				mPlayMAXDuration = mMediaPlayer.getDuration();
				if(!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
				try {
					// This also resumes a paused player, because MEDIAPLAYER_TO_PLAY reposts this
					// same message.
					mMediaPlayer.start();
				}catch(IllegalStateException e) {
					mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
					return;
				}
				isPlayerPausing = false;
				isPlayerPlaying = true;
				showMessagePlayToStatusBar();
				SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", 0);
				SharedPreferences.Editor editor = pref_service.edit();
				editor.putString("PLAYING_FILE_PATH", mPlayMusicPath);
				editor.commit();
				// Listeners receive the same ON_START code for a fresh start and for a resume.
				beginBroadcastToActivity("start", MEDIAPLAYER_ON_START);
			}else if(msg.what == MEDIAPLAYER_STOP){
				cancelMessageToStatusBar();
				if(mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				// stopMediaPlayer posts MEDIAPLAYER_ON_STOP, which is what notifies listeners.
				stopMediaPlayer();
			}else if(msg.what == MEDIAPLAYER_ON_STOP){
				isPlayerPausing = false;
				isPlayerPlaying = false;
				if(mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				cancelMessageToStatusBar();
				beginBroadcastToActivity("stop", MEDIAPLAYER_ON_STOP);
			}else if(msg.what == MEDIAPLAYER_COMPLETION){
				if(mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				cancelMessageToStatusBar();
				if(mMediaPlayer != null) {
					// The player is discarded on completion, so the next play builds a new one.
					mMediaPlayer.reset();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				beginBroadcastToActivity("media", MEDIAPLAYER_COMPLETION);
			}else if(msg.what == MEDIAPLAYER_PAUSE){
				if(mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				// pauseMediaPlayer posts ON_PAUSE, or ON_STOP when there is no usable player.
				pauseMediaPlayer();
			}else if(msg.what == MEDIAPLAYER_ON_PAUSE){
				isPlayerPausing = true;
				// Paused counts as playing, so getCurrentPosition and seeks keep working.
				isPlayerPlaying = true;
				if(mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				beginBroadcastToActivity("pause", MEDIAPLAYER_ON_PAUSE);
			}else if(msg.what == MEDIAPLAYER_TO_PLAY){
				pauseToPlayMediaPlayer();
			}else if(msg.what == MEDIAPLAYER_SEEK_CHANGE){
				// A seek is applied only while a player is playing or paused; otherwise the target
				// is dropped.
				if(isPlayerPlaying){
					if(mMediaPlayer != null) {
						try {
							mMediaPlayer.seekTo(mSeekTo);
							beginBroadcastToActivity("seek", MEDIAPLAYER_SEEK_CHANGE);
						}catch(IllegalStateException e) {}
					}
				}
			}
		}
	};

	/**
	 * Builds and prepares a new player on a worker thread because prepare() blocks; success
	 * returns as MEDIAPLAYER_ON_PREPARED through the prepared listener, failures as
	 * MEDIAPLAYER_ERROR.
	 */
	public void prepareMediaPlayer() {
		Thread t =  new Thread() {
			public void run() {
				// While recording, any existing player is torn down, no new one is made, and
				// nothing is posted.
				if(isRecording) {
					if(mMediaPlayer != null){
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}else {
					isPlayerPlaying = false;
					isPlayerPausing = false;
					if(mMediaPlayer != null){
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnErrorListener(new OnErrorListener() {	
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							isPlayerPlaying = false;
							isPlayerPausing = false;
							mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
							// Returning true marks the error as handled, so the completion
							// listener is not called for it.
							return true;
						}
					});
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {	
						@Override
						public void onCompletion(MediaPlayer mp) {
							isPlayerPlaying = false;
							isPlayerPausing = false;
							mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_COMPLETION);
						}
					});
					mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_PREPARED);
						}
					});
					try {
						mMediaPlayer.setDataSource(mPlayMusicPath);
						// Synchronous prepare; the prepared listener then posts the message that
						// starts playback.
						mMediaPlayer.prepare();
					} catch (IllegalArgumentException e) {
						mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
					} catch (IllegalStateException e) {
						mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
					}
				}
			}
		};
		t.start();
	}
	
	/**
	 * Both branches end by posting MEDIAPLAYER_ON_STOP, so listeners hear a stop even when no
	 * player exists, including when START_RECORD calls this.
	 */
	public void stopMediaPlayer() {
		isPlayerPausing = false;
		isPlayerPlaying = false;
		if(mMediaPlayer == null){
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
		}else{
			try {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch(IllegalStateException e) {
				mMediaPlayer = null;
			}
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
		}
	}
	
	public void pauseMediaPlayer() {
		if(mMediaPlayer == null) {
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
		}else{
			try{
				// Pausing a player that is not playing changes nothing, but ON_PAUSE is still
				// posted.
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.pause();
					isPlayerPausing = true;
				}
			}catch(IllegalStateException e) {
				isPlayerPausing = false;
				isPlayerPlaying = false;
				mMediaPlayer.release();
				mMediaPlayer = null;
				mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
				return;
			}
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_PAUSE);
		}
	}
	
	/**
	 * Resume takes the same ON_PREPARED path as a first start, which calls start() again on the
	 * existing player.
	 */
	public void pauseToPlayMediaPlayer() {
		if(mMediaPlayer == null) {
			isPlayerPausing = false;
			isPlayerPlaying = false;
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
		}else{
			mPlayerHandler.sendEmptyMessage(MEDIAPLAYER_ON_PREPARED);
		}
	}

}
