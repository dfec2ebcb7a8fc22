// 百度语音合成 SDK 的替身（com.baidu.tts.client.SpeechSynthesizerListener）：合成和播放进度的回调。
// 参数依次是这句的编号（utteranceId）和各回调的数据、进度或错误。
package com.baidu.tts.client

interface SpeechSynthesizerListener {
    fun onSynthesizeStart(p0: String?)
    fun onSynthesizeDataArrived(p0: String?, p1: ByteArray?, p2: Int)
    fun onSynthesizeFinish(p0: String?)
    fun onSpeechStart(p0: String?)
    fun onSpeechProgressChanged(p0: String?, p1: Int)
    fun onSpeechFinish(p0: String?)
    fun onError(p0: String?, p1: SpeechError?)
}
