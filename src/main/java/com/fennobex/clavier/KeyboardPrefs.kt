/*
 * Persists the keyboard's settings in one private SharedPreferences file and exposes each setting
 * as a property. Each getter reads the stored value on every call, and each setter writes it
 * through its own editor. Getters supply defaults when a key is absent, and the setters of the
 * nullable properties remove the key for null, so the absent-key result comes back. Writes use
 * apply(), so a later get in the same process sees the new value at once while the save to disk
 * happens in the background. Language pairs, quota state, clone language sets and device ids are
 * decoded or chosen by helper types that these properties call.
 */
package com.fennobex.clavier

import android.content.Context
import android.provider.Settings

import com.fennobex.clavier.translation.CloneLanguages
import com.fennobex.clavier.translation.DeviceIds
import com.fennobex.clavier.translation.Language
import com.fennobex.clavier.translation.LanguagePair
import com.fennobex.clavier.translation.TranslationMode

class KeyboardPrefs(
    context: Context,
) {
    private val prefs =
        context.getSharedPreferences(
            FILE,
            Context.MODE_PRIVATE,
        )

    /**
     * Stores the entry's name, and fromStored receives null when nothing has been saved. Renaming
     * a TranslationMode entry makes names written earlier differ from the new one.
     */
    var mode: TranslationMode
        get() =
            TranslationMode.fromStored(
                prefs.getString(KEY_MODE, null),
            )
        set(mode) {
            prefs
                .edit()
                .putString(
                    KEY_MODE,
                    mode.name,
                ).apply()
        }

    /**
     * The getter hands all three stored codes to LanguagePair.restore, and any of them may be
     * null. The setter writes source and target and removes the legacy partner key in the same
     * edit, so after a save restore sees null for legacyPartnerCode.
     */
    var pair: LanguagePair
        get() =
            LanguagePair.restore(
                sourceCode = prefs.getString(KEY_SOURCE, null),
                targetCode = prefs.getString(KEY_TARGET, null),
                legacyPartnerCode = prefs.getString(KEY_LEGACY_PARTNER, null),
            )
        set(value) {
            prefs
                .edit()
                .putString(
                    KEY_SOURCE,
                    value.source.code,
                ).putString(
                    KEY_TARGET,
                    value.target.code,
                ).remove(KEY_LEGACY_PARTNER)
                .apply()
        }

    /**
     * The default applies only when the key is missing; a stored empty string is returned as it
     * is.
     */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
        set(url) {
            prefs
                .edit()
                .putString(
                    KEY_SERVER_URL,
                    url,
                ).apply()
        }

    /** Empty until configured. */
    var clientToken: String
        get() = prefs.getString(KEY_CLIENT_TOKEN, null).orEmpty()
        set(token) {
            prefs
                .edit()
                .putString(
                    KEY_CLIENT_TOKEN,
                    token,
                ).apply()
        }

    /** Whether a translation is inserted into the text field automatically. On by default. */
    var insertsTranslation: Boolean
        get() = prefs.getBoolean(KEY_INSERTS_TRANSLATION, true)
        set(value) {
            prefs
                .edit()
                .putBoolean(
                    KEY_INSERTS_TRANSLATION,
                    value,
                ).apply()
        }

    /** A small tap on each key. On by default. */
    var keyVibration: Boolean
        get() = prefs.getBoolean(KEY_KEY_VIBRATION, true)
        set(value) {
            prefs
                .edit()
                .putBoolean(
                    KEY_KEY_VIBRATION,
                    value,
                ).apply()
        }

    /** Off until the user gives consent. */
    var voiceCloneConsent: Boolean
        get() = prefs.getBoolean(KEY_VOICE_CLONE_CONSENT, false)
        set(value) {
            prefs
                .edit()
                .putBoolean(
                    KEY_VOICE_CLONE_CONSENT,
                    value,
                ).apply()
        }

    /** Seconds of the user's enrolled voice, or null when none is stored. */
    var enrolledSeconds: Double?
        get() {
            // Float has no absent value, so -1 is the default read and any negative result means
            // unset. For example, nothing stored gives -1f and therefore null, while a stored 0
            // gives 0.0.
            val value = prefs.getFloat(KEY_ENROLLED_SECONDS, -1f)
            return if (value >= 0f) value.toDouble() else null
        }
        set(seconds) {
            // The first apply is Kotlin's scope function running the block on the editor, and the
            // trailing apply() saves. Storing as Float drops precision, so 12.3 reads back as
            // about 12.3000002.
            prefs
                .edit()
                .apply {
                    if (seconds == null) {
                        remove(KEY_ENROLLED_SECONDS)
                    } else {
                        // A negative value is stored as given but reads back as null because of
                        // the getter's sign check.
                        putFloat(KEY_ENROLLED_SECONDS, seconds.toFloat())
                    }
                }.apply()
        }

    /** The language the cloned voice is for, or null when none is stored. */
    var cloneLanguage: Language?
        get() = prefs.getString(KEY_CLONE_LANGUAGE, null)?.let { Language.fromCode(it) }
        set(language) {
            // Stores the language code, the same form the getter passes to Language.fromCode.
            prefs
                .edit()
                .apply {
                    if (language == null) remove(KEY_CLONE_LANGUAGE) else putString(KEY_CLONE_LANGUAGE, language.code)
                }.apply()
        }

    /** Every language the user has cloned the voice for; see [CloneLanguages]. */
    var cloneLanguages: Set<Language>
        get() = CloneLanguages.decode(prefs.getString(KEY_CLONE_LANGUAGES, null))
        set(languages) {
            // encode turns the whole set into one string, so each write replaces the set entirely.
            // When nothing is stored, the getter passes null to decode.
            prefs.edit().putString(KEY_CLONE_LANGUAGES, CloneLanguages.encode(languages)).apply()
        }

    /** The chosen voice id, or null when none is chosen. */
    var voiceChoice: String?
        get() = prefs.getString(KEY_VOICE_CHOICE, null)
        set(voiceId) {
            prefs
                .edit()
                .apply {
                    if (voiceId == null) remove(KEY_VOICE_CHOICE) else putString(KEY_VOICE_CHOICE, voiceId)
                }.apply()
        }

    /** On by default. */
    var videoForMessengers: Boolean
        get() = prefs.getBoolean(KEY_VIDEO_WHATSAPP, OutputPlan.VIDEO_FOR_MESSENGERS_DEFAULT)
        set(value) {
            // The key string differs from the property name. Changing KEY_VIDEO_WHATSAPP would
            // leave earlier values unread, and the getter would fall back to
            // OutputPlan.VIDEO_FOR_MESSENGERS_DEFAULT.
            prefs
                .edit()
                .putBoolean(
                    KEY_VIDEO_WHATSAPP,
                    value,
                ).apply()
        }

    /** Off by default. */
    var adImageCustom: Boolean
        get() = prefs.getBoolean(KEY_AD_IMAGE_CUSTOM, false)
        set(value) =
            prefs
                .edit()
                .putBoolean(
                    KEY_AD_IMAGE_CUSTOM,
                    value,
                ).apply()

    /** The chosen preset; empty until one is set. */
    var adImagePreset: String
        get() = prefs.getString(KEY_AD_IMAGE_PRESET, "").orEmpty()
        set(value) =
            prefs
                .edit()
                .putString(
                    KEY_AD_IMAGE_PRESET,
                    value,
                ).apply()

    /**
     * An unset day reaches restore as null, and an unset count as 0.
     */
    var voiceQuota: QuotaState
        get() =
            QuotaState.restore(
                day = prefs.getString(KEY_QUOTA_DAY, null),
                count = prefs.getInt(KEY_QUOTA_COUNT, 0),
            )
        set(value) {
            // Both fields go into one edit, so the saved day and count change together.
            prefs
                .edit()
                .putString(KEY_QUOTA_DAY, value.day)
                .putInt(KEY_QUOTA_COUNT, value.count)
                .apply()
        }

    var deviceSecret: String?
        get() = prefs.getString(KEY_DEVICE_SECRET, null)
        set(value) {
            prefs
                .edit()
                .apply {
                    if (value == null) remove(KEY_DEVICE_SECRET) else putString(KEY_DEVICE_SECRET, value)
                }.apply()
        }

    /**
     * Reads ANDROID_ID on every call and hands it, possibly null, to the overload below, which
     * does the choosing and storing.
     */
    fun deviceId(context: Context): String = deviceId(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

    /**
     * The id picked by [DeviceIds.choose]; it is stored only when it is neither the stored
     * one nor Android's id.
     */
    fun deviceId(androidId: String?): String {
        // The stored id is read first so that choose can weigh it against Android's id. newId runs
        // only if choose invokes the lambda.
        val stored = prefs.getString(KEY_DEVICE_ID, null)
        val id = DeviceIds.choose(androidId, stored) { DeviceIds.newId() }
        // For example, take androidId "a" with nothing stored. If choose returns "a", nothing is
        // written. If it returns a fresh "n", then "n" is saved, and the next call reads it back
        // as stored.
        if (id != stored && id != androidId) {
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * FILE and the KEY_ strings are the names on disk. Changing any of them leaves values saved
     * under the old name unread, and the getters then fall back to their defaults.
     */
    companion object {
        /**
         * serverUrl returns this whenever no URL is stored.
         */
        const val DEFAULT_SERVER_URL = "http://203.0.113.1:8102/translate"

        private const val FILE = "clavier_traducteur"
        private const val KEY_MODE = "mode"
        private const val KEY_SOURCE = "source_language"
        private const val KEY_TARGET = "target_language"
        private const val KEY_LEGACY_PARTNER = "partner_language"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_CLIENT_TOKEN = "client_token"
        private const val KEY_INSERTS_TRANSLATION = "inserts_translation"
        private const val KEY_KEY_VIBRATION = "key_vibration"
        private const val KEY_VOICE_CLONE_CONSENT = "voice_clone_consent"
        private const val KEY_ENROLLED_SECONDS = "voice_enrolled_seconds"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CLONE_LANGUAGE = "voice_clone_language"
        private const val KEY_CLONE_LANGUAGES = "voice_clone_languages"
        private const val KEY_VOICE_CHOICE = "voice_choice"
        private const val KEY_VIDEO_WHATSAPP = "video_whatsapp"
        private const val KEY_AD_IMAGE_CUSTOM = "ad_image_custom"
        private const val KEY_AD_IMAGE_PRESET = "ad_image_preset"
        private const val KEY_QUOTA_DAY = "quota_day"
        private const val KEY_QUOTA_COUNT = "quota_count"
        private const val KEY_DEVICE_SECRET = "device_secret"
    }
}
