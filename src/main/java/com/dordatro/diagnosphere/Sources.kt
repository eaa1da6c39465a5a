package com.dordatro.diagnosphere

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

private const val EMAIL = "contact@app-support.example"

private fun stripTags(value: String): String = value
    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
    .let { decoded ->
        var out = decoded
        repeat(3) { out = out.replace(Regex("<[^>]+>"), " ") }
        out
    }
    .replace(Regex("\\s+"), " ").trim()

private fun httpGet(url: String, accept: String = "application/json"): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        setRequestProperty("Accept", accept)
        setRequestProperty("User-Agent", "DiagnoSphere/1.0 (mailto:$EMAIL)")
    }
    val code = conn.responseCode
    val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
    if (code == 404) return text
    if (code >= 400) error("HTTP $code")
    return text
}

private fun httpPost(url: String, json: String): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("User-Agent", "DiagnoSphere/1.0 (mailto:$EMAIL)")
    }
    conn.outputStream.use { it.write(json.toByteArray()) }
    return conn.inputStream.bufferedReader().use { it.readText() }
}

internal fun cdc(term: String): List<Hit> {
    val root = JSONObject(httpGet("https://api.us.socrata.com/api/catalog/v1?domains=data.cdc.gov&only=datasets&limit=4&q=${URLEncoder.encode(term, "UTF-8")}"))
    val rows = root.optJSONArray("results") ?: return emptyList()
    val parts = term.lowercase().split(Regex("\\s+")).filter { it.length > 3 }
    return List(rows.length()) { row ->
        val item = rows.getJSONObject(row); val res = item.optJSONObject("resource")
        val names = res?.optJSONArray("columns_name")
        val fields = res?.optJSONArray("columns_field_name")
        val desc = res?.optJSONArray("columns_description")
        val useful = mutableListOf<String>()
        for (i in 0 until maxOf(names?.length() ?: 0, fields?.length() ?: 0)) {
            if (useful.size >= 4) break
            val publicName = names?.optString(i).orEmpty().ifBlank { fields?.optString(i).orEmpty() }
            if (publicName.isBlank()) continue
            val meaning = "$publicName ${fields?.optString(i).orEmpty()} ${desc?.optString(i).orEmpty()}".lowercase()
            if (parts.isEmpty() || parts.any { meaning.contains(it) }) useful += publicName
        }
        if (useful.isEmpty()) useful += List(minOf(4, names?.length() ?: 0)) { names?.optString(it).orEmpty() }.filter { it.isNotBlank() }
        val category = item.optJSONObject("classification")?.optString("domain_category").orEmpty()
        val updated = res?.optString("data_updated_at").orEmpty().take(10)
        val agency = res?.optString("attribution").orEmpty()
        val tags = listOf(category, agency, if (updated.isNotBlank()) "updated $updated" else "").filter { it.isNotBlank() }.joinToString(" · ")
        val columns = if (useful.isEmpty()) "" else "Columns: ${useful.joinToString(", ")}"
        val description = stripTags(res?.optString("description").orEmpty())
        Hit(
            title = stripTags(res?.optString("name").orEmpty()).ifBlank { "CDC open dataset" },
            url = item.optString("permalink").ifBlank { item.optString("link") }.ifBlank { "https://data.cdc.gov/" },
            snippet = listOf(tags, columns, description).filter { it.isNotBlank() }.joinToString(" — ").take(320)
                .ifBlank { "CDC open dataset" }
        )
    }
}

internal fun reporter(term: String, agency: String? = null): List<Hit> {
    val criteria = JSONObject()
        .put("advanced_text_search", JSONObject().put("operator", "and")
            .put("search_field", "projecttitle,abstracttext,terms").put("search_text", term.take(180)))
        .put("include_active_projects", true).put("exclude_subprojects", true)
    agency?.let { criteria.put("agencies", JSONArray().put(it)) }
    val include = JSONArray().put("ProjectTitle").put("ProjectNum").put("CoreProjectNum").put("AbstractText")
        .put("PhrText").put("AgencyIcAdmin").put("FiscalYear").put("AwardAmount").put("Organization")
    val root = JSONObject(httpPost("https://api.reporter.nih.gov/v2/projects/search", JSONObject()
        .put("criteria", criteria).put("include_fields", include).put("offset", 0).put("limit", 3).toString()))
    val projects = root.optJSONArray("results") ?: return emptyList()
    val coreProjects = JSONArray().also { array ->
        List(projects.length()) { projects.getJSONObject(it).optString("core_project_num") }
            .filter { it.isNotBlank() }.distinct().forEach(array::put)
    }
    val linked = mutableMapOf<String, MutableList<Int>>()
    if (coreProjects.length() > 0) runCatching {
        val pubs = JSONObject(httpPost("https://api.reporter.nih.gov/v2/publications/search", JSONObject()
            .put("criteria", JSONObject().put("core_project_nums", coreProjects)).put("offset", 0).put("limit", 12).toString()))
        val array = pubs.optJSONArray("results")
        if (array != null) for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val key = item.optString("coreproject"); val pmid = item.optInt("pmid")
            if (key.isNotBlank() && pmid != 0) linked.getOrPut(key) { mutableListOf() }.takeIf { it.size < 2 }?.add(pmid)
        }
    }
    return List(projects.length()) { row ->
        val item = projects.getJSONObject(row)
        val projectNumber = item.optString("project_num")
        val core = item.optString("core_project_num")
        val organization = item.optJSONObject("agency_ic_admin")?.optString("abbreviation").orEmpty()
        val institution = item.optJSONObject("organization")
        val where = listOf(institution?.optString("org_name").orEmpty(), institution?.optString("org_state").orEmpty())
            .filter { it.isNotBlank() }.joinToString(", ")
        val year = item.optInt("fiscal_year"); val budget = item.optLong("award_amount")
        val papers = linked[core].orEmpty().joinToString(", PMID ")
        val abstract = stripTags(item.optString("phr_text").ifBlank { item.optString("abstract_text") })
        val meta = listOf(organization, if (year > 0) "FY$year" else "", where, if (budget > 0) "$$budget" else "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        val paperText = if (papers.isBlank()) "" else "Linked papers PMID $papers"
        Hit(
            title = stripTags(item.optString("project_title")).ifBlank { "NIH research project" },
            url = if (projectNumber.isBlank()) "https://reporter.nih.gov/"
                    else "https://reporter.nih.gov/search/${URLEncoder.encode(projectNumber, "UTF-8")}/project-details",
            snippet = listOf(meta, paperText, abstract).filter { it.isNotBlank() }.joinToString(" — ").take(320)
                .ifBlank { "NIH RePORTER project" }
        )
    }
}

internal fun fda(term: String): List<Hit> {
    val safe = term.replace("\"", "").take(120)
    val query = URLEncoder.encode("indications_and_usage:\"$safe\"", "UTF-8")
    val body = httpGet("https://api.fda.gov/drug/label.json?limit=3&search=$query"); if (body.isBlank()) return emptyList()
    val rows = JSONObject(body).optJSONArray("results") ?: return emptyList()
    return List(rows.length()) { row ->
        val item = rows.getJSONObject(row); val open = item.optJSONObject("openfda")
        val names = open?.optJSONArray("brand_name"); val generic = open?.optJSONArray("generic_name")
        val name = names?.optString(0).orEmpty().ifBlank { generic?.optString(0).orEmpty() }.ifBlank { "FDA drug label" }
        val id = item.optString("set_id")
        val use = item.optJSONArray("indications_and_usage")?.optString(0).orEmpty()
        Hit(
            title = stripTags(name),
            url = if (id.isBlank()) "https://open.fda.gov/" else "https://dailymed.nlm.nih.gov/dailymed/drugInfo.cfm?setid=$id",
            snippet = stripTags(use).take(220).ifBlank { "FDA label via openFDA" }
        )
    }
}

internal fun pubmed(term: String): List<Hit> {
    val search = JSONObject(httpGet("https://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&retmode=json&retmax=4&sort=relevance&term=${URLEncoder.encode(term, "UTF-8")}&tool=diagnosphere&email=${URLEncoder.encode(EMAIL, "UTF-8")}"))
    val ids = search.optJSONObject("esearchresult")?.optJSONArray("idlist") ?: return emptyList()
    if (ids.length() == 0) return emptyList()
    val joined = List(ids.length()) { ids.getString(it) }.joinToString(",")
    val result = JSONObject(httpGet("https://eutils.ncbi.nlm.nih.gov/entrez/eutils/esummary.fcgi?db=pubmed&retmode=json&id=$joined")).optJSONObject("result")
    return List(ids.length()) { row ->
        val id = ids.getString(row); val item = result?.optJSONObject(id)
        Hit(stripTags(item?.optString("title").orEmpty()).ifBlank { "Untitled PubMed record" }, "https://pubmed.ncbi.nlm.nih.gov/$id/",
            listOf(item?.optString("source"), item?.optString("pubdate")).filter { !it.isNullOrBlank() }.joinToString(" · "))
    }
}

internal fun europePmc(term: String, extra: String): List<Hit> {
    val query = URLEncoder.encode("($term) AND ($extra)", "UTF-8")
    val root = JSONObject(httpGet("https://www.ebi.ac.uk/europepmc/webservices/rest/search?format=json&pageSize=4&resultType=lite&query=$query"))
    val rows = root.optJSONObject("resultList")?.optJSONArray("result") ?: return emptyList()
    return List(rows.length()) { row ->
        val item = rows.getJSONObject(row)
        val title = stripTags(item.optString("title")).ifBlank { "Untitled article" }
        val pmc = item.optString("pmcid"); val pm = item.optString("pmid")
        val url = when {
            pmc.isNotBlank() -> "https://europepmc.org/article/PMC/${pmc.removePrefix("PMC")}"
            pm.isNotBlank() -> "https://pubmed.ncbi.nlm.nih.gov/$pm/"
            else -> "https://europepmc.org/search?query=${URLEncoder.encode(title, "UTF-8")}"
        }
        val source = listOf(item.optString("journalTitle"), item.optString("pubYear")).filter { it.isNotBlank() }.joinToString(" · ")
        Hit(title, url, source)
    }
}

internal fun medline(term: String): List<Hit> {
    val xml = httpGet("https://wsearch.nlm.nih.gov/ws/query?db=healthTopics&retmax=4&term=${URLEncoder.encode(term, "UTF-8")}", "application/xml")
    return Regex("<document\\b[\\s\\S]*?</document>").findAll(xml).take(4).map { document ->
        val doc = document.value
        Hit(stripTags(Regex("<content name=\"title\">([\\s\\S]*?)</content>").find(doc)?.groupValues?.get(1) ?: "MedlinePlus topic"),
            Regex("\\burl=\"([^\"]+)\"").find(doc)?.groupValues?.get(1) ?: "https://medlineplus.gov/", "MedlinePlus health topic")
    }.toList()
}

internal fun jama(term: String): List<Hit> {
    val root = JSONObject(httpGet("https://api.crossref.org/works?rows=3&filter=container-title:JAMA%20Network%20Open&query=${URLEncoder.encode(term, "UTF-8")}"))
    val rows = root.optJSONObject("message")?.optJSONArray("items") ?: return emptyList()
    return List(rows.length()) { row ->
        val item = rows.getJSONObject(row)
        Hit(stripTags(item.optJSONArray("title")?.optString(0).orEmpty()).ifBlank { "JAMA Network Open article" },
            item.optString("URL").ifBlank { "https://jamanetwork.com/journals/jamanetworkopen" }, "JAMA Network Open metadata via Crossref")
    }
}

suspend fun retrieveAll(knowledge: Knowledge, term: String, enabled: List<String>): List<SourceResult> =
    withContext(Dispatchers.IO) {
        knowledge.sources
            .filter { enabled.isEmpty() || it.id in enabled }
            .map { meta -> async {
                val encoded = URLEncoder.encode(term, "UTF-8")
                // Sources without a usable API only get a search link.
                when (meta.id) {
                    "mayo" -> return@async link(meta, "https://www.mayoclinic.org/search/search-results?q=$encoded", "Mayo Clinic is linked, not scraped.")
                    "webmd" -> return@async link(meta, "https://www.webmd.com/search/search_results/default.aspx?query=$encoded", "WebMD is linked, not scraped.")
                    "hopkins" -> return@async link(meta, "https://www.hopkinsmedicine.org/search?q=$encoded", "Search link only. Page text was not downloaded.")
                    "who" -> return@async link(meta, "https://www.who.int/home/search-results?indexCatalogue=genericsearchindex1&searchQuery=$encoded&wordsMode=AnyWord", "WHO public search. Page text was not downloaded.")
                    "ahrq" -> return@async link(meta, "https://www.ahrq.gov/search.html?q=$encoded", "AHRQ public search. Page text was not downloaded.")
                    "cms" -> return@async link(meta, "https://www.cms.gov/search/cms?keys=$encoded", "CMS public search. Page text was not downloaded.")
                    "fsis" -> return@async link(meta, "https://www.fsis.usda.gov/search?keyword=$encoded", "USDA FSIS public search. Page text was not downloaded.")
                    "epa" -> return@async link(meta, "https://search.epa.gov/epasearch/?querytext=$encoded&typeofsearch=epa", "EPA public search. Page text was not downloaded.")
                    "hrsa" -> return@async link(meta, "https://www.hrsa.gov/search?keys=$encoded", "HRSA public search. Page text was not downloaded.")
                    "osha" -> return@async link(meta, "https://www.osha.gov/search/all?query=$encoded", "OSHA public search. Page text was not downloaded.")
                    "samhsa" -> return@async link(meta, "https://www.samhsa.gov/search?s=$encoded", "SAMHSA public search. Page text was not downloaded.")
                    "medengine" -> return@async SourceResult(meta.id, meta.name, meta.tier, "skipped", "No public login-free API. Skipped instead of scraped.", emptyList())
                }
                val outcome = withTimeoutOrNull(8000) {
                    runCatching {
                        when (meta.id) {
                            "pubmed" -> pubmed(term); "medlineplus" -> medline(term); "cdc" -> cdc(term); "fda" -> fda(term)
                            "nih" -> reporter(term); "oap" -> europePmc(term, "OPEN_ACCESS:Y"); "pmc" -> europePmc(term, "SRC:PMC"); "jama" -> jama(term); "niaid" -> reporter(term, "NIAID")
                            else -> emptyList()
                        }
                    }
                }
                when {
                    outcome == null -> SourceResult(meta.id, meta.name, meta.tier, "error", "Timed out after 8 seconds and was skipped.", emptyList())
                    outcome.isFailure -> SourceResult(meta.id, meta.name, meta.tier, "error", "Could not be reached. The on-device model continued without it.", emptyList())
                    outcome.getOrThrow().isEmpty() -> SourceResult(meta.id, meta.name, meta.tier, "empty", "The source responded, but nothing matched this wording.", emptyList())
                    else -> {
                        val hits = outcome.getOrThrow()
                        SourceResult(meta.id, meta.name, meta.tier, "ok", "${hits.size} public records matched the symptom wording.", hits)
                    }
                }
            } }.awaitAll()
    }

internal fun link(meta: SourceMeta, url: String, note: String): SourceResult =
    SourceResult(meta.id, meta.name, "link", "link_only", note, listOf(Hit("Search ${meta.name}", url, note)))

fun plainNarrative(input: AnalysisInput, inference: Inference, sources: List<SourceResult>): Triple<String, String, String> {
    val entered = input.symptoms.joinToString(", ") { it.label }.ifBlank { "no symptoms" }
    val top = inference.ranked.firstOrNull(); val percent = ((top?.posterior ?: 0.0) * 100).toInt()
    val medication = input.medications.joinToString(", ") { it.label }
    val knownConditions = input.knownConditions.joinToString(", ") { it.label }
    val context = buildString {
        if (medication.isNotBlank() || knownConditions.isNotBlank()) {
            append("The model also folded in ")
            if (medication.isNotBlank()) append("medicines ($medication)")
            if (medication.isNotBlank() && knownConditions.isNotBlank()) append(" and ")
            if (knownConditions.isNotBlank()) append("known conditions ($knownConditions)")
            append(" as extra clues, not as proof. ")
        }
    }
    val summary = buildString {
        append("You entered $entered. ")
        append(context)
        if (top == null) append("No pattern explains these symptoms, so no leading item is shown.")
        else append("The leading item on the differential is ${top.name}, about $percent% of the remaining list, with ${inference.confidence.lowercase()} confidence.")
    }
    val matches = top?.factors?.filterNot { it.note == "less specific" }?.take(3)?.joinToString(" and ") { it.label }
    val why = if (top == null) inference.confidenceReason
        else (if (matches.isNullOrBlank()) "The symptoms overlap a lot, so no single clue strongly favors ${top.name}."
            else "$matches line up with ${top.name} more than with the average condition in this set.") +
            " The model starts with how common each pattern is, multiplies by how well your symptom list fits, then nudges the odds if a medicine or a known condition makes one pattern more expected. " +
            "${top.name} ended on top." +
            sources.filter { it.status == "ok" }.joinToString(", ") { it.name }.let {
                if (it.isBlank()) " Live retrieval did not return article text, so this write-up uses the on-device model only." else " Live records came back from $it."
            } + " Confidence is ${inference.confidence.lowercase()}: ${inference.confidenceReason}"
    val second = inference.ranked.drop(1).take(3).joinToString("; ") { "${it.name} (about ${(it.posterior * 100).toInt()}%)" }
    val alternatives = when {
        top == null -> "No runner-up is shown. A pattern that left out one of your symptoms was discarded instead of being offered as a close alternative."
        second.isBlank() -> "No other pattern stays on the differential."
        else -> "Still on the differential: $second. A lower place means less likely, not ruled out."
    }
    return Triple(summary, why, alternatives)
}
