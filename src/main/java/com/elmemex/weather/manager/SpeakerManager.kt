/*
 * Plays text through Baidu's SpeechSynthesizer in online mode and keeps an optional frame
 * animation of a given ImageView in step with playback. The singleton sets up the synthesizer once
 * in init. speak either toggles pause and resume for the text already playing or stops and starts
 * new text. The listener's start, finish and error callbacks set the state flags and start or
 * reset the animation, while pause, resume and stop change the flags directly.
 */
package com.elmemex.weather.manager

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.elmemex.base.BaseConstant
import com.elmemex.weather.utils.Constant

/**
 * Wraps one SpeechSynthesizer. isSpeaker is true from speech start until finish, error or stop. isResume
 * is true while audio plays and false while paused.
 */
class SpeakerManager private constructor() {
    private var speakerText = ""
    private val speaker: SpeechSynthesizer = SpeechSynthesizer.getInstance()

    private var animation: AnimationDrawable? = null

    private var isSpeaker = false
    private var isResume = false

    private val speechListener = object : SpeechSynthesizerListener {
        override fun onSynthesizeStart(p0: String?) {

        }

        override fun onSpeechFinish(p0: String?) {
            animation?.selectDrawable(0)
            animation?.stop()
            isSpeaker = false
            isResume = false
        }

        override fun onSpeechStart(p0: String?) {
            isSpeaker = true
            isResume = true
            animation?.start()
        }

        override fun onSynthesizeDataArrived(p0: String?, p1: ByteArray?, p2: Int) {

        }

        override fun onSpeechProgressChanged(p0: String?, p1: Int) {

        }

        override fun onSynthesizeFinish(p0: String?) {

        }

        override fun onError(p0: String?, p1: SpeechError?) {
            animation?.selectDrawable(0)
            animation?.stop()
            isSpeaker = false
            isResume = false
        }

    }

    /**
     * auth and initTts both use ONLINE mode. The listener is attached last, after initTts.
     */
    init {
        speaker.setContext(BaseConstant.application)
        speaker.setAppId(Constant.TTS_APP_ID)
        speaker.setApiKey(Constant.TTS_APP_KEY, Constant.TTS_SECRET_KEY)
        //认证
        speaker.auth(TtsMode.ONLINE)
        speaker.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0")
        //在网络下合成 模式
        speaker.initTts(TtsMode.ONLINE)
        speaker.setSpeechSynthesizerListener(speechListener)
    }

    fun speak(text: String, imageView: ImageView? = null) {
        // isSpeaker turns true only in onSpeechStart. A second tap on the same text before audio
        // starts therefore falls to the else branch and restarts the speech instead of pausing it.
        if (text == speakerText && isSpeaker) {
            if (isResume) {
                pause()
            } else {
                resume()
            }
        } else {
            stop()
            // A null imageView leaves the previous animation attached, so it keeps driving the
            // last view given. A drawable that is not an AnimationDrawable sets animation to null.
            imageView?.let {
                animation = imageView.drawable as? AnimationDrawable
            }
            speaker.speak(text)
            // speakerText is recorded only after speak is issued, so the next call compares
            // against this text.
            speakerText = text
        }
    }

    fun pause() {
        animation?.stop()
        isResume = false
        speaker.pause()
    }

    fun resume() {
        animation?.start()
        isResume = true
        speaker.resume()
    }

    fun stop() {
        animation?.selectDrawable(0)
        animation?.stop()
        speaker.stop()
        isSpeaker = false
        isResume = false
    }

    fun release() {
        speaker.release()
    }

    companion object {
        val instance: SpeakerManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SpeakerManager()
        }
    }
}
