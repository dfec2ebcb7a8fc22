/*
 * Every read calls getLanguage() again, so the value follows the current default locale.
 */
package com.elmemex.weather.ui.activity

val language: Language get() = getLanguage()
