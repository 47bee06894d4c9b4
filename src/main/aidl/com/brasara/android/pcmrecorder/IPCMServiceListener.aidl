package com.brasara.android.pcmrecorder;

// PCMService reports a status or error code, with an optional text, to each registered listener.
interface IPCMServiceListener {
    void serviceReceiveMessage(int code, String message);
}
