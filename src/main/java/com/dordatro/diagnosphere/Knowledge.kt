/*
 * Parses the bundled knowledge.json asset into an immutable Knowledge snapshot through load. Local
 * helpers turn JSON arrays into string lists, catalog items, condition definitions and medication
 * definitions, with medications and known diseases sharing one parser. A missing required key or
 * wrong type throws a JSONException out of load, so no partial Knowledge is returned.
 */
package com.dordatro.diagnosphere

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

data class Knowledge(
    val symptoms: List<CatalogItem>,
    val regions: List<String>,
    val conditions: List<ConditionDef>,
    val medications: List<MedDef>,
    val knownDiseases: List<MedDef>,
    val sources: List<SourceMeta>,
) {
    companion object {
        fun load(context: Context): Knowledge {
            // use closes the asset stream even if reading fails, and the whole text is read before
            // parsing.
            val json = context.assets.open("knowledge.json").bufferedReader().use { it.readText() }
            val o = JSONObject(json)

            // A null array, such as an absent optional "aliases" key, becomes an empty list rather
            // than an error.
            fun strings(arr: JSONArray?) = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }
            fun catalog(arr: JSONArray): List<CatalogItem> = (0 until arr.length()).map {
                val x = arr.getJSONObject(it)
                CatalogItem(x.getString("id"), x.getString("label"), strings(x.optJSONArray("aliases")))
            }

            val conditions = (0 until o.getJSONArray("conditions").length()).map {
                val c = o.getJSONArray("conditions").getJSONObject(it)
                val symptoms = mutableMapOf<String, Double>()
                val obj = c.getJSONObject("symptoms")
                // Each key of the condition's "symptoms" object becomes a map entry with its
                // number, e.g. {"fever":0.8} gives fever→0.8, and a non-numeric value throws.
                obj.keys().forEach { k -> symptoms[k] = obj.getDouble(k) }
                // "urgent" defaults to false when absent, while "plain" and "prior" are required.
                ConditionDef(
                    c.getString("id"), c.getString("label"), strings(c.optJSONArray("aliases")),
                    c.getString("plain"), c.getDouble("prior"), c.optBoolean("urgent", false), symptoms
                )
            }

            fun med(arr: JSONArray): List<MedDef> = (0 until arr.length()).map {
                val m = arr.getJSONObject(it)
                val boosts = mutableListOf<Boost>()
                // An absent "boosts" array counts as empty, so the item gets no boosts, and an
                // absent "when" likewise becomes an empty list.
                val b = m.optJSONArray("boosts") ?: JSONArray()
                for (i in 0 until b.length()) {
                    val x = b.getJSONObject(i)
                    boosts.add(Boost(x.getString("conditionId"), x.getDouble("log"), strings(x.optJSONArray("when"))))
                }
                MedDef(CatalogItem(m.getString("id"), m.getString("label"), strings(m.optJSONArray("aliases"))), boosts)
            }

            val sources = (0 until o.getJSONArray("sources").length()).map {
                val x = o.getJSONArray("sources").getJSONObject(it)
                SourceMeta(x.getString("id"), x.getString("name"), x.getString("tier"), x.getString("blurb"))
            }

            return Knowledge(
                symptoms = catalog(o.getJSONArray("symptoms")),
                regions = strings(o.getJSONArray("regions")),
                conditions = conditions,
                medications = med(o.getJSONArray("medications")),
                knownDiseases = med(o.getJSONArray("knownDiseases")),
                sources = sources,
            )
        }
    }
}
