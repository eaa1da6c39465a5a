/*
 * Converts report documents to and from a nested JSON shape and packs a list of them into a backup
 * envelope, either as plain JSON or as AES-GCM ciphertext under a key derived from a password with
 * PBKDF2. reportToJson walks a ReportDoc's input, ranked causes with their factors, safety notices
 * and sources with their hits. reportFromJson reads the same keys back. encodeBackup runs each
 * report through reportToJson and then either embeds the data object or encrypts its compact
 * string, storing a fresh salt and IV next to the ciphertext. decodeBackup checks the envelope,
 * reverses whichever path its "encrypted" flag names, and maps each entry through reportFromJson.
 * keyFrom must derive the same key on both sides, so changing its salt handling, iteration count
 * or key length makes earlier encrypted backups unreadable.
 */
package com.dordatro.diagnosphere

import android.util.Base64
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

// Report JSON shape and encrypted-backup encoding.

// ---------- Report <-> JSON ----------
fun reportToJson(report: ReportDoc): JSONObject {
    // appVersion, narrativeSource, elapsedMs and mentionWeights are written as fixed values and
    // are never read back by reportFromJson.
    val o = JSONObject()
    o.put("id", report.id)
    o.put("createdAt", report.createdAt)
    o.put("appVersion", "1.0.0")
    o.put("executiveSummary", report.summary)
    o.put("reasoning", report.reasoning)
    o.put("alternativesNote", report.alternatives)
    o.put("narrativeSource", "template")
    o.put("confidence", report.confidence)
    o.put("confidenceReason", report.confidenceReason)
    // The input keys match the ones reportFromJson reads back into AnalysisInput. regions and
    // enabledSources become plain string arrays.
    o.put("input", JSONObject().apply {
        put("symptoms", entries(report.input.symptoms))
        put("medications", entries(report.input.medications))
        put("knownConditions", entries(report.input.knownConditions))
        put("exclusions", entries(report.input.exclusions))
        put("onset", report.input.onset)
        put("duration", report.input.duration)
        put("severity", report.input.severity)
        put("regions", JSONArray(report.input.regions))
        put("enabledSources", JSONArray(report.input.enabledSources))
    })
    // Causes are written in list order, and reading walks indexes from zero upward, so the ranking
    // order survives a round trip.
    o.put("ranked", JSONArray().apply {
        report.ranked.forEach { c ->
            put(JSONObject().apply {
                put("id", c.id); put("name", c.name); put("plain", c.plain)
                put("posterior", c.posterior); put("urgent", c.urgent)
                put("factors", JSONArray().apply {
                    c.factors.forEach { f ->
                        put(JSONObject().apply {
                            put("symptomId", f.symptomId); put("label", f.label)
                            put("lift", f.lift); put("note", f.note)
                        })
                    }
                })
            })
        }
    })
    o.put("safetyNotices", JSONArray().apply {
        report.notices.forEach { s ->
            put(JSONObject().apply {
                put("level", s.level); put("title", s.title); put("body", s.body)
            })
        }
    })
    o.put("sources", JSONArray().apply {
        report.sources.forEach { s ->
            put(JSONObject().apply {
                put("id", s.id); put("name", s.name); put("tier", s.tier)
                put("status", s.status); put("elapsedMs", 0); put("note", s.note)
                put("hits", JSONArray().apply {
                    s.hits.forEach { h ->
                        put(JSONObject().apply {
                            put("title", h.title); put("url", h.url); put("snippet", h.snippet)
                        })
                    }
                })
            })
        }
    })
    o.put("mentionWeights", JSONObject())
    return o
}

/**
 * getString and getJSONObject throw JSONException when id, createdAt or input is missing. Every
 * other key falls back to an opt default: an empty string, NaN for doubles, false for booleans,
 * "Low" for confidence and 4 for severity.
 */
fun reportFromJson(o: JSONObject): ReportDoc {
    val input = o.getJSONObject("input")
    return ReportDoc(
        id = o.getString("id"),
        createdAt = o.getString("createdAt"),
        summary = o.optString("executiveSummary"),
        reasoning = o.optString("reasoning"),
        alternatives = o.optString("alternativesNote"),
        confidence = o.optString("confidence", "Low"),
        confidenceReason = o.optString("confidenceReason"),
        input = AnalysisInput(
            symptoms = entries(input.optJSONArray("symptoms")),
            medications = entries(input.optJSONArray("medications")),
            knownConditions = entries(input.optJSONArray("knownConditions")),
            onset = input.optString("onset"),
            duration = input.optString("duration"),
            severity = input.optInt("severity", 4),
            regions = jsonStrings(input.optJSONArray("regions")),
            enabledSources = jsonStrings(input.optJSONArray("enabledSources")),
            exclusions = entries(input.optJSONArray("exclusions")),
        ),
        ranked = (o.optJSONArray("ranked") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { i ->
                val c = arr.getJSONObject(i)
                // Each cause must have id and name, so one incomplete cause makes the whole report
                // fail to load.
                RankedCause(
                    id = c.getString("id"), name = c.getString("name"), plain = c.optString("plain"),
                    posterior = c.optDouble("posterior"), urgent = c.optBoolean("urgent"),
                    factors = (c.optJSONArray("factors") ?: JSONArray()).let { fa ->
                        (0 until fa.length()).map { j ->
                            val f = fa.getJSONObject(j)
                            // The Factor arguments are positional, in the same order the factor
                            // objects are written: symptomId, label, lift, note.
                            Factor(f.optString("symptomId"), f.optString("label"),
                                f.optDouble("lift"), f.optString("note"))
                        }
                    },
                )
            }
        },
        notices = (o.optJSONArray("safetyNotices") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                SafetyNotice(s.optString("level"), s.optString("title"), s.optString("body"))
            }
        },
        sources = (o.optJSONArray("sources") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                SourceResult(
                    id = s.optString("id"), name = s.optString("name"), tier = s.optString("tier"),
                    status = s.optString("status"), note = s.optString("note"),
                    hits = (s.optJSONArray("hits") ?: JSONArray()).let { ha ->
                        (0 until ha.length()).map { j ->
                            val h = ha.getJSONObject(j)
                            Hit(h.optString("title"), h.optString("url"), h.optString("snippet"))
                        }
                    },
                )
            }
        },
    )
}

/**
 * Writes each Entry as an object holding id, label and custom; an empty list gives an empty array.
 */
private fun entries(items: List<Entry>) = JSONArray().apply {
    items.forEach { put(JSONObject().apply { put("id", it.id); put("label", it.label); put("custom", it.custom) }) }
}
/**
 * An absent key gives a null array and so an empty list, but every element that is present must be
 * an object, or getJSONObject throws.
 */
private fun entries(a: JSONArray?): List<Entry> = buildList {
    a?.let { for (i in 0 until it.length()) {
        val o = it.getJSONObject(i); add(Entry(o.optString("id"), o.optString("label"), o.optBoolean("custom")))
    } }
}
/**
 * optString turns any non-string element into its string form, so numbers in these arrays load as
 * text.
 */
private fun jsonStrings(a: JSONArray?): List<String> = buildList { a?.let { for (i in 0 until it.length()) add(it.optString(i)) } }

// ---------- Encrypted backup (AES-GCM + PBKDF2) ----------
fun encodeBackup(reports: List<ReportDoc>, password: String?): String {
    // This object is the payload that gets encrypted. settings is always written empty and the
    // disclaimer version is fixed.
    val data = JSONObject().apply {
        put("reports", JSONArray().apply { reports.forEach { put(reportToJson(it)) } })
        put("settings", JSONObject())
        put("disclaimerAcceptedVersion", "1.0")
    }
    // The envelope stays in clear text even when the payload is encrypted, so decodeBackup can
    // check format, version and the flag before it needs a password.
    val env = JSONObject().apply {
        put("format", "diagnosphere-backup"); put("version", 1); put("appVersion", "1.0.0")
        put("exportedAt", Instant.now().toString()); put("encrypted", !password.isNullOrBlank())
    }
    // A null or blank password skips encryption and embeds data as an object; toString(2)
    // pretty-prints it with a two-space indent.
    if (password.isNullOrBlank()) { env.put("data", data); return env.toString(2) }

    // A new salt and IV are drawn for each export. GCM must never reuse an IV under the same key,
    // and the new salt also yields a different key each time.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The 128-bit tag is appended by doFinal, so the ciphertext is sixteen bytes longer than the
    // plaintext, for example 1000 bytes of JSON become 1016.
    cipher.init(Cipher.ENCRYPT_MODE, keyFrom(password, salt), GCMParameterSpec(128, iv))
    val ct = cipher.doFinal(data.toString().toByteArray(Charsets.UTF_8))
    env.put("crypto", JSONObject().apply {
        put("salt", b64(salt)); put("iv", b64(iv)); put("ciphertext", b64(ct))
    })
    return env.toString(2)
}

/**
 * Throws IllegalStateException for an unknown format or version, or when a password is needed but
 * missing. A wrong password or altered ciphertext fails in doFinal with AEADBadTagException.
 */
fun decodeBackup(text: String, password: String?): List<ReportDoc> {
    val top = JSONObject(text)
    if (top.optString("format") != "diagnosphere-backup" || top.optInt("version") != 1)
        throw IllegalStateException("Unrecognized backup format or version.")
    // optBoolean gives false when the flag is absent, so such a file is treated as plain and must
    // contain "data".
    val data = if (!top.optBoolean("encrypted")) {
        top.getJSONObject("data")
    } else {
        if (password.isNullOrBlank()) throw IllegalStateException("This backup is encrypted. Enter its password.")
        val crypto = top.getJSONObject("crypto")
        val salt = b64d(crypto.getString("salt")); val iv = b64d(crypto.getString("iv"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keyFrom(password, salt), GCMParameterSpec(128, iv))
        val pt = cipher.doFinal(b64d(crypto.getString("ciphertext")))
        JSONObject(String(pt, Charsets.UTF_8))
    }
    // A payload with no reports array decodes to an empty list instead of failing.
    val arr = data.optJSONArray("reports") ?: JSONArray()
    return (0 until arr.length()).map { reportFromJson(arr.getJSONObject(it)) }
}

/**
 * PBKDF2 with HMAC-SHA256 at 120,000 iterations produces 256 bits, which are used as an AES-256
 * key; the same password and salt always give the same key.
 */
private fun keyFrom(password: String, salt: ByteArray): SecretKeySpec {
    val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
    val secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
    return SecretKeySpec(secret.encoded, "AES")
}
/**
 * NO_WRAP keeps each Base64 value on a single line, with no inserted newlines, and b64d decodes
 * with the same flag.
 */
private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
private fun b64d(s: String) = Base64.decode(s, Base64.NO_WRAP)
