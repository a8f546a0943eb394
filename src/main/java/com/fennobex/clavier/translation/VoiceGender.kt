/*
 * Lists the two voice genders, female and male.
 */
package com.fennobex.clavier.translation

enum class VoiceGender { FEMALE, MALE }
