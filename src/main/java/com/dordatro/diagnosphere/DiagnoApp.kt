/*
 * Builds the app's whole Compose interface: a first-use disclaimer gate, then a four-tab screen
 * for entering findings, running an analysis, reading past reports and managing sources and
 * backups. DiagnoApp compares the disclaimer version stored in shared preferences with the current
 * one and shows Tabs only when they match. Tabs owns the state that has to outlive a tab switch
 * (findings, last report, history, enabled source ids) and passes it down to Explore, History and
 * Settings. Explore starts runAnalysis in a coroutine and hands it a callback that shows the
 * report, appends it to history and rewrites the history JSON file. Backup merges imported reports
 * by id into that same history state and file.
 */
package com.dordatro.diagnosphere

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File
import java.security.GeneralSecurityException
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Private at top level, so only code in this file can use Tab.
 */
private enum class Tab { Explore, History, Settings, About }

// The accepted disclaimer version is kept under the key the backup writes.
private const val DISCLAIMER_VERSION = "1.0"
/**
 * DiagnoApp tests the stored string for equality with DISCLAIMER_VERSION, so changing that
 * constant voids every earlier acceptance and the disclaimer shows again on the next launch.
 */
private const val ACCEPTED_KEY = "disclaimerAcceptedVersion"

/**
 * Choices stores one of these strings in Findings.onset, or "" when the chosen chip is tapped
 * again. The string goes into AnalysisInput as it is.
 */
private val ONSETS = listOf("sudden", "hours", "days", "weeks", "months")
/**
 * Same handling as ONSETS, but for Findings.duration.
 */
private val DURATIONS = listOf("hours", "days", "weeks", "months", "ongoing")

/**
 * One private preferences file holds two things: the accepted disclaimer version and the set of
 * enabled source ids.
 */
private fun prefs(context: Context) = context.getSharedPreferences("diagnosphere", Context.MODE_PRIVATE)

/** What the person has entered on Explore; it stays while they switch tabs. */
private class Findings {
    // Each finding is its own MutableState, so EntryField, Choices and the slider can each be
    // handed just the value they edit. Lists are always replaced with + or -, never changed in
    // place, so every assignment is a new value that the state picks up.
    val symptoms = mutableStateOf(listOf<Entry>())
    val medications = mutableStateOf(listOf<Entry>())
    val knownConditions = mutableStateOf(listOf<Entry>())
    val exclusions = mutableStateOf(listOf<Entry>())
    // "" means no onset chosen. The same holds for duration.
    val onset = mutableStateOf("")
    val duration = mutableStateOf("")
    // Starts at 4 on the slider's 1 to 10 scale.
    val severity = mutableStateOf(4)
    val regions = mutableStateOf(listOf<String>())
}

/**
 * The stored version is read once, when this first composes. Accepting writes the version with
 * apply(), which saves in the background, and flips the remembered flag, so Tabs replaces the
 * disclaimer at once without a restart.
 */
@Composable
fun DiagnoApp(knowledge: Knowledge) {
    val context = LocalContext.current
    var accepted by remember { mutableStateOf(prefs(context).getString(ACCEPTED_KEY, null) == DISCLAIMER_VERSION) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (!accepted) Disclaimer {
                prefs(context).edit().putString(ACCEPTED_KEY, DISCLAIMER_VERSION).apply()
                accepted = true
            } else Tabs(knowledge)
        }
    }
}

@Composable
private fun Disclaimer(onAccept: () -> Unit) {
    // Continue stays disabled until this flag is true. The Row's clickable and the Checkbox both
    // flip the same flag, so a tap on the label text ticks the box too.
    var ticked by remember { mutableStateOf(false) }
    Scaffold { pad ->
        Column(Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.disclaimer_full))
            Text(stringResource(R.string.not_diagnosis), fontWeight = FontWeight.Bold)
            Row(Modifier.clickable { ticked = !ticked }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(ticked, { ticked = it })
                Text(stringResource(R.string.ack_label))
            }
            Button(onAccept, enabled = ticked) { Text(stringResource(R.string.continue_label)) }
        }
    }
}

@Composable
private fun Tabs(knowledge: Knowledge) {
    val context = LocalContext.current
    // Everything here is remembered at the Tabs level rather than inside each tab. Switching tabs
    // drops the other tab's composables, so state kept there would be lost.
    var tab by remember { mutableStateOf(Tab.Explore) }
    val findings = remember { Findings() }
    val report = remember { mutableStateOf<ReportDoc?>(null) }
    // Reads the whole history file once, on Tabs' first composition. After that, only the
    // callbacks below and Backup replace this list, and each of them saves it back to disk.
    val history = remember { mutableStateOf(loadHistory(context)) }
    val enabled = remember {
        // If no set has been saved, every known source id counts as enabled. Once Settings has
        // saved a set, that set is used even when it is empty, because getStringSet returns null
        // only when the key is absent.
        mutableStateOf(prefs(context).getStringSet("enabledSources", null) ?: knowledge.sources.map { it.id }.toSet())
    }
    // getValue below throws for a missing key, so any new Tab entry needs a label here.
    val labels = mapOf(Tab.Explore to R.string.explore, Tab.History to R.string.history,
        Tab.Settings to R.string.settings, Tab.About to R.string.about)
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(tab == t, { tab = t }, icon = {}, label = { Text(stringResource(labels.getValue(t))) })
            }
        }
    }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.tagline))
            Text(stringResource(R.string.disclaimer_short), style = MaterialTheme.typography.labelMedium)
            HorizontalDivider()
            when (tab) {
                // The order is: show the new report, append it to the in-memory history, then
                // write the whole list out. This keeps the History tab and history.json holding
                // the same reports.
                Tab.Explore -> Explore(knowledge, findings, enabled.value, report) { doc ->
                    report.value = doc
                    history.value = history.value + doc
                    saveHistory(context, history.value)
                }
                Tab.History -> History(history.value)
                Tab.Settings -> Settings(knowledge, enabled, history)
                Tab.About -> About()
            }
        }
    }
}

/**
 * Gathers findings from the child fields. On Analyse, it builds an AnalysisInput and hands it,
 * together with busy and status, to runAnalysis in a coroutine. The button stays disabled while
 * busy is true.
 */
@Composable
private fun Explore(
    knowledge: Knowledge,
    f: Findings,
    enabledSources: Set<String>,
    report: MutableState<ReportDoc?>,
    onReport: (ReportDoc) -> Unit,
) {
    // A scope from rememberCoroutineScope is cancelled when Explore leaves the composition, which
    // happens on a tab switch.
    val scope = rememberCoroutineScope()
    // busy, status and hint live inside Explore, so they start fresh each time the Explore tab is
    // shown again.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    var hint by remember { mutableStateOf<String?>(null) }
    EntryField("Symptoms", knowledge.symptoms, f.symptoms)
    EntryField("Medications", knowledge.medications.map { it.item }, f.medications)
    EntryField("Known conditions", knowledge.knownDiseases.map { it.item }, f.knownConditions)
    // With an empty catalog no suggestions appear, so every entered result goes to resolveEntry as
    // free text.
    EntryField("Test results you have (e.g. negative strep test)", emptyList(), f.exclusions)
    Choices("Onset", ONSETS, f.onset)
    Choices("Duration", DURATIONS, f.duration)
    Text("Severity: ${f.severity.value} of 10")
    // steps = 8 puts ten stops on the 1 to 10 range. Math.round keeps the stored value a whole
    // number, e.g. 6.4 becomes 6.
    Slider(f.severity.value.toFloat(), { f.severity.value = Math.round(it) }, valueRange = 1f..10f, steps = 8)
    Text("Body regions")
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        knowledge.regions.forEach { r ->
            val on = r in f.regions.value
            // Tapping a chip adds the region if it is missing and removes it if present, so each
            // region is in the list at most once.
            FilterChip(on, { f.regions.value = if (on) f.regions.value - r else f.regions.value + r }, { Text(r) })
        }
    }
    // An empty symptom list stops here with a hint and starts nothing. The source list keeps the
    // order of knowledge.sources and keeps only ids that are still enabled, so a saved id missing
    // from knowledge is dropped.
    Button(enabled = !busy.value, onClick = {
        if (f.symptoms.value.isEmpty()) {
            hint = "Add at least one symptom before you analyse."
            return@Button
        }
        hint = null
        val input = AnalysisInput(
            f.symptoms.value, f.medications.value, f.knownConditions.value, f.onset.value, f.duration.value,
            f.severity.value, f.regions.value, knowledge.sources.map { it.id }.filter { it in enabledSources },
            f.exclusions.value,
        )
        busy.value = true
        status.value = "Asking ${input.enabledSources.size} sources and ranking the patterns on this device…"
        scope.launch { runAnalysis(knowledge, input, onReport, f.symptoms, busy, status) }
    }) { Text("Analyse") }
    hint?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The status line shows only while busy, so it disappears once runAnalysis clears busy.
    if (busy.value) status.value?.let { Text(it) }
    // The last report stays on screen until the next one replaces it, since it lives in Tabs.
    report.value?.let { ReportView(it) }
}

/** Typed entries against a catalog: live suggestions, resolveEntry on submit, removable chips. */
@Composable
private fun EntryField(label: String, catalog: List<CatalogItem>, entries: MutableState<List<Entry>>) {
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // An id that is already present is not added again; the field is still cleared. So picking the
    // same suggestion twice leaves one chip.
    fun add(entry: Entry) {
        if (entries.value.none { it.id == entry.id }) entries.value = entries.value + entry
        text = ""
        error = null
    }
    fun submit() {
        val entry = resolveEntry(catalog, text)
        // resolveEntry returns null for text it rejects. The tests show this for " a " (one
        // character after trimming) and for 61 characters, which is why the message names the 2 to
        // 60 range.
        if (entry == null) error = "Enter 2 to 60 characters." else add(entry)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any edit clears the error, so the message shows only for the text that was just
        // submitted.
        OutlinedTextField(text, { text = it; error = null }, Modifier.weight(1f), label = { Text(label) },
            singleLine = true, isError = error != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions { submit() })
        TextButton(::submit) { Text("Add") }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Suggestions appear only for non-blank text and a non-empty catalog, so the test-results
    // field never shows any.
    if (text.isNotBlank() && catalog.isNotEmpty()) {
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            suggestions(catalog, text).forEach { item ->
                AssistChip({ add(Entry(item.id, item.label)) }, { Text(item.label) })
            }
        }
    }
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        entries.value.forEach { e ->
            AssistChip({ entries.value = entries.value - e }, { Text("${e.label} ✕") })
        }
    }
}

@Composable
private fun Choices(label: String, options: List<String>, value: MutableState<String>) {
    Text(label)
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(value.value == o, { value.value = if (value.value == o) "" else o }, { Text(o) })
        }
    }
}

/** One report, as Explore shows it and History opens it again. */
@Composable
private fun ReportView(r: ReportDoc) {
    val bold = FontWeight.Bold
    HorizontalDivider()
    Text("Report", style = MaterialTheme.typography.titleLarge)
    Text(r.summary)
    Text("Why", fontWeight = bold)
    Text(r.reasoning)
    Text("Alternatives", fontWeight = bold)
    Text(r.alternatives)
    Text("Confidence: ${r.confidence}", fontWeight = bold)
    Text(r.confidenceReason)
    r.ranked.forEach { c ->
        HorizontalDivider()
        // toInt truncates, so a posterior of 0.347 shows as 34%. The shown shares can therefore
        // add up to a little under 100.
        Text("${c.name}: ${(c.posterior * 100).toInt()}%", style = MaterialTheme.typography.titleMedium)
        if (c.urgent) Text("Urgent pattern: act on it now", color = MaterialTheme.colorScheme.error, fontWeight = bold)
        Text(c.plain)
        c.factors.forEach { Text("• ${it.label}: ${it.note}") }
        // The follow-up text is looked up by cause id, not by name.
        Text(followUpBlurb(c.id), style = MaterialTheme.typography.bodySmall)
    }
    r.notices.forEach { n ->
        HorizontalDivider()
        Text(n.title, color = MaterialTheme.colorScheme.error, fontWeight = bold)
        Text(n.body)
    }
    HorizontalDivider()
    Text("Sources", style = MaterialTheme.typography.titleMedium)
    r.sources.forEach { s ->
        Text("${s.name}: ${s.status}", fontWeight = bold)
        Text(s.note, style = MaterialTheme.typography.bodySmall)
        s.hits.forEach { h ->
            Column(Modifier.padding(start = 12.dp)) {
                Text(h.title)
                Text(h.snippet, style = MaterialTheme.typography.bodySmall)
                Text(h.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

@Composable
private fun History(reports: List<ReportDoc>) {
    // While a report is open, only that report and a Back button are drawn. The early return skips
    // the list.
    var open by remember { mutableStateOf<ReportDoc?>(null) }
    open?.let {
        TextButton({ open = null }) { Text("Back to history") }
        ReportView(it)
        return
    }
    if (reports.isEmpty()) Text("No reports yet.")
    // createdAt is compared as a string, which orders reports by time only while every value uses
    // the same ISO-8601 layout.
    reports.sortedByDescending { it.createdAt }.forEach { r ->
        val title = r.ranked.firstOrNull()?.name ?: r.summary
        // take(16) keeps the date through the minutes, and the 'T' becomes a space for display.
        Text("${r.createdAt.take(16).replace('T', ' ')} · $title",
            Modifier.fillMaxWidth().clickable { open = r }.padding(vertical = 8.dp))
    }
}

@Composable
private fun Settings(knowledge: Knowledge, enabled: MutableState<Set<String>>, history: MutableState<List<ReportDoc>>) {
    val context = LocalContext.current
    Text("Sources to ask", style = MaterialTheme.typography.titleMedium)
    knowledge.sources.forEach { s ->
        val on = s.id in enabled.value
        // The whole row is toggleable and the Switch is given a null callback, so a tap anywhere
        // on the row flips the source.
        Row(Modifier.toggleable(on) {
            enabled.value = if (it) enabled.value + s.id else enabled.value - s.id
            // The full set is saved on every toggle. Tabs reads it back on the next start, so the
            // choice survives a restart.
            prefs(context).edit().putStringSet("enabledSources", enabled.value).apply()
        }, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${s.name} (${s.tier})")
                Text(s.blurb, style = MaterialTheme.typography.bodySmall)
            }
            Switch(on, null)
        }
    }
    HorizontalDivider()
    Backup(history)
}

@Composable
private fun About() {
    // About is only these string resources, shown in this order.
    listOf(R.string.tagline, R.string.purpose, R.string.not_diagnosis, R.string.disclaimer_full,
        R.string.developer, R.string.company, R.string.contact, R.string.domain, R.string.tip_jar)
        .forEach { Text(stringResource(it)) }
}

/** Export and import of all reports through encodeBackup / decodeBackup and the document picker. */
@Composable
private fun Backup(history: MutableState<List<ReportDoc>>) {
    val context = LocalContext.current
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns a null uri, which leaves the previous message as it was.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) message = try {
            // The document holds whatever encodeBackup returns for the current history and
            // password, written as UTF-8 bytes. Any failure, including a null stream, becomes the
            // "Export failed" message.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(encodeBackup(history.value, password).toByteArray()) }
            "Exported ${history.value.size} reports."
        } catch (e: Exception) {
            "Export failed: ${e.message}"
        }
    }
    // GeneralSecurityException has to be caught before Exception so that a wrong password or an
    // altered file gets its own message.
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) message = try {
            val text = context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            // Only reports whose id is not already kept are added, so importing the same backup a
            // second time adds 0.
            val known = history.value.map { it.id }.toSet()
            val added = decodeBackup(text, password).filter { it.id !in known }
            history.value = history.value + added
            saveHistory(context, history.value)
            "Imported ${added.size} reports."
        } catch (e: GeneralSecurityException) {
            "Import failed: wrong password, or the file was changed."
        } catch (e: Exception) {
            "Import failed: ${e.message}"
        }
    }
    Text("Backup", style = MaterialTheme.typography.titleMedium)
    // The password exists only in this composable's state and is never saved. HistoryTest shows a
    // blank value producing a plain backup.
    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password (blank: plain backup)") },
        singleLine = true, visualTransformation = PasswordVisualTransformation())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ export.launch("diagnosphere-backup.json") }) { Text("Export") }
        Button({ import.launch(arrayOf("application/json", "text/plain", "*/*")) }) { Text("Import") }
    }
    message?.let { Text(it) }
}

// The history is one JSON array of reportToJson objects in the app's files dir.
private fun historyFile(context: Context) = File(context.filesDir, "history.json")

/**
 * A missing file means no reports. Text that is not a JSON array of objects throws to the caller,
 * which is Tabs' first composition.
 */
private fun loadHistory(context: Context): List<ReportDoc> {
    val file = historyFile(context)
    if (!file.exists()) return emptyList()
    val arr = JSONArray(file.readText())
    return (0 until arr.length()).map { reportFromJson(arr.getJSONObject(it)) }
}

private fun saveHistory(context: Context, reports: List<ReportDoc>) {
    // Each save replaces the whole file with the full list.
    historyFile(context).writeText(JSONArray().apply { reports.forEach { put(reportToJson(it)) } }.toString())
}
