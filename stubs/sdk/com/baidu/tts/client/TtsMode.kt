// 百度语音合成 SDK 的替身（com.baidu.tts.client.TtsMode）。
package com.baidu.tts.client

enum class TtsMode { ONLINE }
