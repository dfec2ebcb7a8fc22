// 百度语音合成 SDK 的替身（com.baidu.tts.client.SpeechSynthesizerListener）：合成和播放进度的回调。
package com.baidu.tts.client

interface SpeechSynthesizerListener {
    fun onSynthesizeStart(utteranceId: String?)
    fun onSynthesizeDataArrived(utteranceId: String?, data: ByteArray?, progress: Int)
    fun onSynthesizeFinish(utteranceId: String?)
    fun onSpeechStart(utteranceId: String?)
    fun onSpeechProgressChanged(utteranceId: String?, progress: Int)
    fun onSpeechFinish(utteranceId: String?)
    fun onError(utteranceId: String?, error: SpeechError?)
}
