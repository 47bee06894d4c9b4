package com.brasara.android.pcmrecorder;

import com.brasara.android.pcmrecorder.IPCMServiceListener;

// PCMService's binder interface, bound with this interface's name as the intent action.
interface IPCMService {
    int getServicePcmStatus();
    // [status, elapsed s, max recording time s, rate, volume]
    long[] getServiceRecordParams();
    void serviceRecordStart();
    void serviceRecordStop();
    void serviceAddListener(IPCMServiceListener listener);
    void serviceRemoveListener(IPCMServiceListener listener);

    void serviceSetPreferenceSaveAtSD(boolean saveAtSD, String uri);
    void serviceSetPreferenceUnlockAAC();
    void serviceSetPreferenceMicLevel(boolean micLevelOn, int level);
    void serviceSetPreferenceAllReset(String uri, boolean unlockAAC);
    void serviceSetPreferenceFormat(String format);
    void serviceSetPreferenceBitRate(String bitRate);
    void serviceSetPreferenceSampleRate(String sampleRate);
    void serviceSetPreferenceChannels(String channels);

    void serviceRebuildDBStart();
    void serviceRebuildDBStop();

    List<String> getServicePlayList();
    void serviceSetPlayList(in List<String> playList);
    void servicePlayerStart(int index);
    void servicePlayerStop();
    void servicePlayerAdd(int milliSec);
    void servicePlayerSeek(int milliSec);
    void servicePlayerSpeed();
    void servicePlayerLoop();
    String getServicePlayingPath();
    int getServicePlayerCurrentPosition();
    int getServicePlayerDuration();
}
