// 百度语音合成 SDK 的替身（com.baidu.tts.client.SpeechError）：出错时交给监听器的错误码和说明。
package com.baidu.tts.client

class SpeechError(@JvmField val code: Int, @JvmField val description: String?)
