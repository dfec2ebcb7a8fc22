// 百度语音合成 SDK 的替身（com.baidu.tts.client.SpeechSynthesizer）。这里没有百度的在线合成，也不出声：
// speak 在主线程 Handler 上报告开始，按字数算出的时长（每字 MS_PER_CHAR 毫秒）过后报告结束；
// pause 停住计时，resume 接着计，stop 作废当前这句。
package com.baidu.tts.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class SpeechSynthesizer private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var listener: SpeechSynthesizerListener? = null
    private var ready = false
    private var count = 0
    /** 正在说的这句的编号，没有就是 null */
    private var utteranceId: String? = null
    /** 暂停时还剩的毫秒数，在说时为 -1 */
    private var left = -1L
    private var endAt = 0L
    private val finish = Runnable {
        val id = utteranceId
        utteranceId = null
        listener?.onSynthesizeFinish(id)
        listener?.onSpeechFinish(id)
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * These setters ignore their arguments and return 0, and auth only checks for a context; the
     * real SDK applies them and checks the credentials online.
     */
    fun setAppId(appId: String): Int = 0

    fun setApiKey(apiKey: String, secretKey: String): Int = 0

    fun auth(mode: TtsMode): Boolean = context != null

    fun setParam(key: String, value: String): Int = 0

    fun initTts(mode: TtsMode): Int {
        ready = context != null
        return if (ready) 0 else -1
    }

    fun setSpeechSynthesizerListener(listener: SpeechSynthesizerListener?) {
        this.listener = listener
    }

    fun speak(text: String): Int {
        stop()
        val id = (++count).toString()
        if (!ready || text.isEmpty()) {
            handler.post { listener?.onError(id, SpeechError(-1, if (ready) "文本为空" else "未初始化")) }
            return -1
        }
        utteranceId = id
        left = -1
        endAt = SystemClock.uptimeMillis() + text.length * MS_PER_CHAR
        // Only start, finish and error are reported; the real SDK also sends audio data and
        // progress callbacks.
        handler.post {
            listener?.onSynthesizeStart(id)
            listener?.onSpeechStart(id)
        }
        handler.postAtTime(finish, endAt)
        return 0
    }

    fun pause(): Int {
        if (utteranceId == null || left >= 0) return -1
        handler.removeCallbacks(finish)
        left = endAt - SystemClock.uptimeMillis()
        return 0
    }

    fun resume(): Int {
        if (utteranceId == null || left < 0) return -1
        endAt = SystemClock.uptimeMillis() + left
        left = -1
        handler.postAtTime(finish, endAt)
        return 0
    }

    fun stop(): Int {
        handler.removeCallbacksAndMessages(null)
        utteranceId = null
        return 0
    }

    fun release() {
        stop()
        listener = null
        ready = false
    }

    companion object {
        const val PARAM_SPEAKER = "per"
        const val MS_PER_CHAR = 250L
        private var instance: SpeechSynthesizer? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SpeechSynthesizer = instance ?: SpeechSynthesizer().also { instance = it }
    }
}
