/*
 * Ranks teaching-catalog conditions against entered symptoms with Bayes-style log updates,
 * explains the ranking in sentences, and matches typed text to catalog items. infer is the entry
 * point. It builds log priors, shifts them with applyAdjustments, removes the conditions
 * droppedIds names, and keeps the conditions that explain the specific symptoms. It then applies
 * each finding through applyFinding: first as greedy splits chosen by gain, then as leftovers,
 * each weighted by cluePower. The caller computes mentionWeights first and passes them in. The log
 * map is normalized, at most five shares are rescaled and graded, and decisionSentence or
 * updateSentence plus rocNote build the text.
 */
package com.dordatro.diagnosphere

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Fallback likelihood: cap returns it for non-finite or non-positive input, and pFinding uses it
 * when a broad symptom has no weight on a condition.
 */
private const val DEFAULT_P = 0.07
/**
 * One threshold shared by explains, coverage, pFinding, factorsFor and the explainers map in
 * infer, so changing it changes what counts as listed everywhere at once.
 */
private const val FIT_MIN = 0.2

/**
 * Condition ids that droppedIds removes together when an exclusion says infection was ruled out.
 */
private val INFECTION = setOf(
    "viral_uri", "influenza", "covid19", "acute_sinusitis", "strep_throat", "acute_bronchitis",
    "pneumonia", "gastroenteritis", "uti", "otitis", "meningitis_pattern", "appendicitis_pattern",
)

/** A condition lists a symptom only when it clears this bar; otherwise it is not associated. */
private fun explains(condition: ConditionDef, symptomId: String): Boolean {
    // A missing symptom returns false, and a weight below FIT_MIN (for example 0.15) is treated
    // the same way.
    val w = condition.symptoms[symptomId] ?: return false
    return w >= FIT_MIN
}

/** How many conditions a symptom touches. Very broad symptoms (fever, cough) are uninformative. */
private fun coverage(knowledge: Knowledge): MutableMap<String, Int> {
    // Symptoms that no condition lists never get a key, so callers read a missing entry as 0. A
    // count of 6 or more marks a symptom as broad throughout the file.
    val out = mutableMapOf<String, Int>()
    for (c in knowledge.conditions) {
        for ((id, w) in c.symptoms) {
            if (w >= FIT_MIN) out[id] = (out[id] ?: 0) + 1
        }
    }
    return out
}

/**
 * On duplicate ids the first entered symptom's label wins; an id that is not in the input falls
 * back to itself.
 */
private fun labelOf(input: AnalysisInput, id: String) =
    input.symptoms.firstOrNull { it.id == id }?.label ?: id

/** A calm, specific sentence for "no catalog condition explains this." */
private fun noFitReason(knowledge: Knowledge, input: AnalysisInput, ids: List<String>): String {
    // Every entered id is named here, including custom ones, because the sentence describes the
    // whole entry.
    val names = ids.joinToString(", ") { labelOf(input, it) }
    val customs = ids.filter { it.startsWith("custom:") }
    // Custom ids can never be explained by a catalog condition, so only catalog ids are counted as
    // covered.
    val catalogIds = ids.filterNot { it.startsWith("custom:") }
    // Surface the closest partial matches so the person sees why none fits cleanly.
    val partial = knowledge.conditions.map { c ->
        val covered = catalogIds.count { explains(c, it) }
        // Custom ids always count as missing for every condition, along with any catalog id the
        // condition does not explain.
        val missing = ids.filter { !(!it.startsWith("custom:") && explains(c, it)) }
        // Conditions that cover at least one id but still miss something are kept, ordered by
        // coverage and then prior. For example, one covering 2 of 3 ids ranks ahead of one
        // covering 1, whatever their priors, and at most two are described.
        Triple(c, covered, missing)
    }.filter { it.second > 0 && it.third.isNotEmpty() }
        .sortedWith(compareByDescending<Triple<ConditionDef, Int, List<String>>> { it.second }
            .thenByDescending { it.first.prior })
        .take(2)
    val partialText = partial.joinToString(" ") { (c, _, missing) ->
        "${c.label} was set aside because it does not include " +
            missing.joinToString(" and ") { labelOf(input, it) } + "."
    }
    // The leading space lets this join the first sentence directly; one custom symptom takes "it",
    // several take "them".
    val customText = if (customs.isEmpty()) "" else {
        val labels = customs.joinToString(" and ") { labelOf(input, it) }
        " $labels is not in the teaching list, so no catalog condition can cover " +
            if (customs.size == 1) "it." else "them."
    }
    // The partial-match text is appended only when some condition passed the filter above.
    return "No pattern explains $names. A common condition is not added just because it is common." +
        customText + (if (partialText.isBlank()) "" else " $partialText")
}

/**
 * Keeps a likelihood within 0.02 to 0.92, so pow and ln in applyFinding stay finite and no finding
 * acts as certain. NaN, infinity, zero and negatives become DEFAULT_P. For example, 0.97 becomes
 * 0.92 and 0.01 becomes 0.02.
 */
private fun cap(p: Double): Double = if (!p.isFinite() || p <= 0) DEFAULT_P else p.coerceIn(0.02, 0.92)

/**
 * Ranks the catalog conditions that explain the entered symptoms.
 *
 * Priors are shifted by medications, known conditions, onset, body regions and symptom clusters.
 * Conditions that an entered result names in the negative are dropped. The most informative
 * findings are applied first as splits (at most three), the rest as ordinary updates, and the
 * top five are rescaled so their shares sum to one.
 */
fun infer(knowledge: Knowledge, input: AnalysisInput, mentionWeights: Map<String, Double>): Inference {
    val labelMap = knowledge.symptoms.associate { it.id to it.label }
    // Entered ids that are neither catalog symptoms nor custom entries are dropped here. Custom
    // ids stay in ids for the no-fit text but are left out of recognized.
    val ids = input.symptoms.map { it.id }.filter { it in labelMap || it.startsWith("custom:") }
    val recognized = ids.filter { labelMap.containsKey(it) }

    // applyAdjustments edits this map in place, so it has to run before logp is built from it
    // below. rocNote also reads these adjusted priors.
    val logPrior = knowledge.conditions.associate { it.id to ln(it.prior) }.toMutableMap()
    // Maps each dropped condition id to its reason; only the keys are used in this function.
    val knockouts = droppedIds(knowledge, input)
    // Notices tied to a dropped condition are hidden; notices with a blank conditionId are always
    // kept.
    val safetyPrompts = applyAdjustments(knowledge, input, logPrior)
        .filterNot { n -> n.conditionId.isNotBlank() && n.conditionId in knockouts }
    val cov = coverage(knowledge)

    // Specific symptoms (shared by fewer than six conditions) choose the candidates; broad ones
    // only when nothing specific was entered.
    val specific = recognized.filter { (cov[it] ?: 0) < 6 }
    val anchors = specific.ifEmpty { recognized }
    // Set when no condition covers every specific symptom. It forces Low confidence, widens the
    // shown list and selects the split reason text.
    var split = false
    // A condition becomes a candidate if it explains any anchor, not all of them.
    var candidates = knowledge.conditions.filter { c -> anchors.any { explains(c, it) } }
    if (specific.isNotEmpty()) {
        // Prefer conditions that explain every specific symptom; if none does, keep them all.
        val covering = candidates.filter { c -> specific.all { explains(c, it) } }
        // When covering is empty, candidates keeps every condition that explains at least one
        // specific symptom.
        if (covering.isEmpty()) split = true else candidates = covering
    }

    // Knockout: a result the person entered removes the condition.
    val viable = candidates.filter { it.id !in knockouts }
    // This early return happens either because nothing explained the symptoms or because every
    // explaining condition was dropped. The reason text tells the two apart.
    if (viable.isEmpty()) {
        val reason = if (candidates.isNotEmpty()) {
            "Every pattern that explained these symptoms was removed by a result you entered " +
                "(" + candidates.joinToString(", ") { it.label } + ")."
        } else noFitReason(knowledge, input, ids)
        return Inference(emptyList(), "Low", reason, safetyPrompts)
    }

    // Which conditions each symptom is listed for, across the whole catalog.
    val explainers = mutableMapOf<String, MutableSet<String>>()
    // Uses the same threshold as coverage, so explainers[id].size equals cov[id]. cluePower needs
    // the sets themselves to measure overlap between findings.
    for (c in knowledge.conditions) for ((id, w) in c.symptoms) if (w >= FIT_MIN) explainers.getOrPut(id) { mutableSetOf() }.add(c.id)

    // Restricting logp to viable conditions means normalization shares probability only among
    // them.
    val logp = viable.associate { it.id to (logPrior[it.id] ?: ln(it.prior)) }.toMutableMap()
    // Shares before any finding, later used by updateSentence as the "started at" value.
    val start = normalizeLog(logp)
    // Condition id to symptom id to likelihood ratio; factorsFor reads each condition's inner map
    // as its lifts.
    val factorLift = mutableMapOf<String, MutableMap<String, Double>>()
    val clueWeight = mutableMapOf<String, Double>()
    val trail = mutableListOf<UpdateStep>()
    val applied = mutableListOf<String>()
    // Findings not yet applied. Custom ids never enter the pool, so they never change beliefs.
    val pool = recognized.toMutableList()

    // cluePower is computed against applied before this id is appended, so each finding is weighed
    // only against earlier ones and the application order changes the weights.
    fun commit(id: String, tree: Boolean) {
        val power = cluePower(id, applied, cov, explainers)
        val step = applyFinding(logp, viable, id, power, cov)
        logp.clear()
        logp.putAll(step.logp)
        clueWeight[id] = power
        for ((cid, ratio) in step.lr) factorLift.getOrPut(cid) { mutableMapOf() }[id] = ratio
        trail += UpdateStep(id, step.after, step.lr, tree)
        applied += id
        pool.remove(id)
    }

    // Split on the finding with the widest likelihood-ratio spread, at most three times, and only
    // while that spread clears 0.35.
    while (pool.isNotEmpty()) {
        // At most three split steps, whatever the remaining gains.
        if (trail.count { it.tree } >= 3) break
        var best = ""
        var bestGain = -1.0
        for (id in pool) {
            // applyFinding does not touch logp, so every pool finding can be tried against the
            // same current beliefs.
            val trial = applyFinding(logp, viable, id, cluePower(id, applied, cov, explainers), cov)
            // A strict comparison, so on equal gains the earlier finding in the pool wins.
            if (trial.gain > bestGain) { bestGain = trial.gain; best = id }
        }
        // Gain is ln(max ratio) − ln(min ratio), so 0.35 needs a ratio spread of about 1.42. For
        // example, ratios from 0.8 to 1.2 give ln 1.5 ≈ 0.41, which qualifies as a split.
        if (best.isEmpty() || bestGain < 0.35) break
        commit(best, true)
    }
    // Leftover findings are applied as ordinary updates, specific ones first.
    val leftovers = pool.sortedBy { (if ((cov[it] ?: 0) >= 6) 100 else 0) + (cov[it] ?: 0) }
    for (id in leftovers) commit(id, false)

    // Conditions named in the mention sources get a small log boost.
    for (c in viable) {
        // The weight is capped at 1.5 and scaled by 0.22, so the largest boost is 0.33 in log
        // units, about 1.39 times the odds.
        val mention = min(1.5, mentionWeights[c.id] ?: 0.0)
        if (mention > 0.0) logp[c.id] = (logp[c.id] ?: 0.0) + mention * 0.22
    }
    // The mention boost enters only these final shares; it is not part of the trail's per-step
    // shares.
    val rank = normalizeLog(logp)
    val ordered = viable.map { c ->
        RankedCause(c.id, c.label, c.plain, rank[c.id] ?: 0.0,
            c.urgent, factorsFor(c, recognized, labelMap, cov, clueWeight, factorLift[c.id] ?: emptyMap()))
    }.sortedByDescending { it.posterior }
    val topCause = ordered.firstOrNull()
    // Needed for the split rule below, which asks which specific symptoms the leader does not
    // explain.
    val leaderDef = knowledge.conditions.firstOrNull { it.id == topCause?.id }

    // Besides the leader and anything at 4% or more, a split keeps a condition that explains a
    // specific symptom the leader does not.
    val show = ordered.filterIndexed { i, c ->
        i == 0 || c.posterior >= 0.04 ||
            (split && leaderDef != null && knowledge.conditions.firstOrNull { it.id == c.id }
                .let { cc -> specific.any { s -> cc != null && explains(cc, s) && !explains(leaderDef, s) } })
    }
    // Keeps at most five shown conditions and divides by their sum. For example, 0.5, 0.2 and 0.1
    // become 0.625, 0.25 and 0.125; a zero sum divides by 1.
    val ranked = show.take(5).let { r -> val s = r.sumOf { it.posterior }.let { if (it > 0.0) it else 1.0 }; r.map { it.copy(posterior = it.posterior / s) } }

    val top = ranked.getOrNull(0)?.posterior ?: 0.0
    val second = ranked.getOrNull(1)?.posterior ?: 0.0
    val margin = top - second
    // Sums every mention weight passed in, including those for conditions that were dropped or
    // never viable.
    val lowSignal = mentionWeights.values.sum() < 0.4
    // Confidence needs two or more recognized symptoms, a clear leader and a clear gap.
    // Breadth-only symptoms (fever+cough) stay "Low".
    val broadOnly = recognized.isNotEmpty() && recognized.all { (cov[it] ?: 0) >= 6 }
    // Counts specific recognized symptoms; for High it must be at least two.
    val informative = recognized.count { (cov[it] ?: 0) < 6 }
    // The Low test is checked first. For example, with three recognized symptoms, two of them
    // specific, and shares 0.40 and 0.20, the margin is 0.20, which gives High.
    var confidence = when {
        split || broadOnly || recognized.size < 2 || margin < 0.08 || top < 0.22 -> "Low"
        recognized.size >= 3 && informative >= 2 && margin >= 0.18 && top >= 0.34 -> "High"
        else -> "Moderate"
    }
    // One survivor with fewer than three specific symptoms, or weak mention signal, caps at Moderate.
    if (ranked.size == 1 && confidence == "High" && informative < 3) confidence = "Moderate"
    // Weak mention evidence can lower High to Moderate but never lowers Moderate.
    if (lowSignal && confidence == "High") confidence = "Moderate"

    // The branches are tried in order, so the split and broad-only texts take precedence over any
    // confidence-based text.
    val reason = when {
        split -> "No one pattern explains every specific symptom, so the differential " +
            "keeps the conditions that cover different findings."
        broadOnly -> "The symptoms are ones many conditions share, so the differential is broad and the order is uncertain."
        confidence == "High" -> "Each finding updated every pattern still on the list, then the shares were rescaled. One pattern is clearly ahead."
        confidence == "Moderate" && ranked.size == 1 -> "Only one pattern still explains the specific symptoms. That is the leading item, not a confirmed diagnosis."
        confidence == "Moderate" -> "More than one pattern still explains the specific symptoms. The others stay on the differential."
        else -> "There are few specific symptoms, or the remaining patterns are close."
    }
    // Returns text only when a split step happened. Otherwise updateSentence narrates the leader's
    // plain updates.
    val decision = if (topCause == null) "" else decisionSentence(trail, knowledge)
    val updates = if (decision.isEmpty() && topCause != null) updateSentence(topCause.id, start, trail, labelMap) else decision
    val shownDefs = ranked.mapNotNull { r -> knowledge.conditions.firstOrNull { it.id == r.id } }
    // rocNote works from the adjusted priors of the shown conditions, not from their final shares.
    val cut = if (ranked.isNotEmpty()) rocNote(ranked.first().id, shownDefs, logPrior, recognized, labelMap, cov) else ""
    // Each appended sentence starts with a space, so plain concatenation reads correctly.
    return Inference(ranked, confidence, reason + updates + cut, safetyPrompts)
}

/**
 * after holds normalized shares right after this finding; lr holds each condition's ratio against
 * the weighted rest.
 */
private data class UpdateStep(
    val symptomId: String,
    val after: Map<String, Double>,
    val lr: Map<String, Double>,
    val tree: Boolean,   // true = chosen as a split, false = applied afterwards as a leftover
)

/** Factors for one condition: evidence toward it, in plain language. */
private fun factorsFor(
    condition: ConditionDef,
    symptomIds: List<String>,
    labels: Map<String, String>,
    counts: Map<String, Int>,
    clueWeight: Map<String, Double>,
    lifts: Map<String, Double>,
): List<Factor> {
    /**
     * Example: with coverage 3, a fitting symptom, full weight and lift 2.0, the note is "strongly
     * supports". Lift 1.5 gives "supports", and a weight below 0.72 turns it into "less specific".
     * The list is sorted with the highest lift first.
     */
    return symptomIds.map { sym ->
        val w = condition.symptoms[sym]
        val fits = w != null && w >= FIT_MIN
        val lift = lifts[sym] ?: 1.0
        // Damped means cluePower weakened this finding, either for breadth or for overlap with
        // earlier findings.
        val damped = (clueWeight[sym] ?: 1.0) < 0.72
        val note = when {
            // Only specific symptoms are reported as "does not explain"; a broad unlisted symptom
            // falls through to "less specific".
            !fits && (counts[sym] ?: 0) < 6 -> "does not explain"
            (counts[sym] ?: 0) < 6 && fits && !damped && lift >= 1.15 ->
                if (lift >= 1.8) "strongly supports" else "supports"
            else -> "less specific"
        }
        Factor(sym, labels[sym] ?: sym, lift, note)
    }.sortedByDescending { it.lift }
}

/**
 * Additive log-prior shifts from medications, known conditions, onset, body regions and symptom
 * clusters, applied before any symptom update. Returns the safety notices, one per title.
 */
private fun applyAdjustments(knowledge: Knowledge, input: AnalysisInput, logPrior: MutableMap<String, Double>): List<SafetyNotice> {
    val notices = mutableListOf<SafetyNotice>()
    fun add(conditionId: String, delta: Double) {
        // An id absent from logPrior starts from ln(0.01), so adjustments to such ids still create
        // an entry.
        logPrior[conditionId] = (logPrior[conditionId] ?: ln(0.01)) + delta
    }
    // Matches any entered id, custom ones included, by exact id.
    fun has(id: String): Boolean = input.symptoms.any { it.id == id }

    // A medication's boost counts only when all of its trigger symptoms are present.
    for (rec in input.medications) {
        val def = knowledge.medications.firstOrNull { it.item.id == rec.id } ?: continue
        for (b in def.boosts) {
            // A boost with an empty trigger list always applies; otherwise one absent trigger
            // skips it.
            if (b.whenSymptoms.isNotEmpty() && b.whenSymptoms.any { !has(it) }) continue
            add(b.conditionId, b.log)
        }
    }
    // Known conditions apply all of their boosts.
    for (k in input.knownConditions) {
        // Unknown known-condition ids are skipped without error.
        val def = knowledge.knownDiseases.firstOrNull { it.item.id == k.id } ?: continue
        for (b in def.boosts) add(b.conditionId, b.log)
    }
    // Region names are matched exactly and with their case.
    val hasRegion = input.regions.toSet().let { { r: String -> it.contains(r) } }
    // Severity 7 or more counts as severe for the chest and breathing clusters.
    val severe = input.severity >= 7
    // Only "sudden" and "hours" onsets shift priors; any other value does nothing here.
    when (input.onset) {
        "sudden" -> { add("migraine", 0.22); add("cardiac_concern", 0.28); add("kidney_stone", 0.45); add("allergic_reaction", 0.15) }
        "hours" -> { add("influenza", 0.15); add("gastroenteritis", 0.12) }
    }
    // This stacks with the onset shifts. For example, onset "hours" with duration "months" gives
    // influenza 0.15 − 0.65 = −0.50.
    if (input.onset == "months" || input.duration == "months" || input.duration == "ongoing") {
        add("iron_deficiency", 0.55)
        add("hypothyroidism_pattern", 0.50)
        add("ibs", 0.40)
        add("tension_headache", 0.20)
        add("influenza", -0.65)
        add("gastroenteritis", -0.55)
        add("viral_uri", -0.35)
    }
    // Body regions shift the conditions tied to them.
    if (hasRegion("Chest")) { add("cardiac_concern", 0.18); add("gerd", 0.12); add("asthma_flare", 0.10); add("pneumonia", 0.08) }
    if (hasRegion("Pelvis")) add("uti", 0.35)
    if (hasRegion("Head")) { add("migraine", 0.12); add("tension_headache", 0.12); add("acute_sinusitis", 0.10) }
    if (hasRegion("Abdomen")) { add("gastroenteritis", 0.12); add("ibs", 0.10); add("appendicitis_pattern", 0.12) }
    if (hasRegion("Back")) add("kidney_stone", 0.18)
    // Ears carry the largest region shift, 0.55.
    if (hasRegion("Ears")) add("otitis", 0.55)
    if (hasRegion("Skin")) add("allergic_reaction", 0.35)
    if (hasRegion("Legs")) add("musculoskeletal", 0.12)

    // Symptom clusters add a larger shift and a notice on how the pattern is sorted.
    val cardiacCluster = has("chest_pain") &&
        (has("shortness_of_breath") || has("arm_pain") || has("sweating") || severe)
    // Chest pain with severity 7 or more is enough on its own, even without any companion symptom.
    if (cardiacCluster) {
        add("cardiac_concern", 1.55)
        // The conditionId ties this notice to cardiac_concern, so infer hides it when that
        // condition was dropped.
        notices += SafetyNotice("prompt", "How a chest-pain pattern is sorted",
            "Chest pain with trouble breathing, sweating, or pain in the arm or jaw is sorted by cardiology with an electrocardiogram (ECG) and a troponin blood test. Read MedlinePlus chest pain. An emergency physician reads those same tests when the pain is happening now.",
            conditionId = "cardiac_concern")
    }
    if (has("headache") && has("stiff_neck") && has("fever")) {
        // A shift of 2.5 multiplies the prior odds by about 12.2, the largest single shift in this
        // function.
        add("meningitis_pattern", 2.5)
        notices += SafetyNotice("prompt", "How a fever, headache, and stiff neck are sorted",
            "That trio is the meningitis teaching pattern. The studies used to sort it are blood cultures and a lumbar puncture, read by infectious disease or neurology. Read MedlinePlus meningitis. A normal white-blood-cell count does not replace the spinal-fluid test.",
            conditionId = "meningitis_pattern")
    }
    // Needs abdominal pain, plus fever or loss of appetite, plus nausea, vomiting or the Abdomen
    // region.
    if (has("abdominal_pain") && (has("fever") || has("loss_of_appetite")) &&
        (has("nausea") || has("vomiting") || hasRegion("Abdomen"))) {
        add("appendicitis_pattern", 1.05)
        notices += SafetyNotice("prompt", "How worsening belly pain is sorted",
            "Belly pain with fever, nausea, or loss of appetite is the appendicitis pattern. General surgery sorts it with a complete blood count and an abdominal ultrasound or CT. Read MedlinePlus appendicitis.",
            conditionId = "appendicitis_pattern")
    }
    // This notice has no conditionId, so the knockout filter in infer never removes it.
    if (has("blood_in_stool") || has("blood_in_urine") || has("weight_loss")) {
        notices += SafetyNotice("prompt", "Labs that sort blood or unplanned weight loss", "Blood in the stool is sorted by a gastroenterologist with a stool blood test and often a colonoscopy. Blood in the urine is sorted with a urinalysis and sometimes a CT. Unplanned weight loss is sorted by primary care with a complete blood count, a TSH, and a blood-sugar test.")
    }
    if ((has("shortness_of_breath") || has("wheezing")) && severe) {
        notices += SafetyNotice("prompt", "How hard breathing is measured", "Hard breathing at high severity is sorted with pulse oximetry and, when the cause is unclear, a chest X-ray or spirometry. Pulmonology reads the longer version of that workup. This app cannot measure oxygen.")
    }
    if (has("rash") && has("shortness_of_breath")) {
        add("allergic_reaction", 1.2)
        notices += SafetyNotice("prompt", "How a rash with breathing trouble is sorted", "A rash plus trouble breathing is the severe-allergy pattern. Allergy and emergency physicians sort it with an exam. A tryptase blood test is sometimes drawn around the episode, and skin or IgE testing is done later to name the trigger. Read MedlinePlus anaphylaxis.", conditionId = "allergic_reaction")
    }
    // Keeps the first notice for each title.
    return notices.distinctBy { it.title }
}

/** Explicit teaching exclusions that pull a condition out of the differential before scoring. */
private fun droppedIds(knowledge: Knowledge, input: AnalysisInput): Map<String, String> {
    val out = mutableMapOf<String, String>()
    // The first reason recorded for an id is kept; later matches do not overwrite it.
    fun knock(id: String, why: String) { if (id !in out) out[id] = why }
    for (f in input.exclusions) {
        // Matching is by lowercase substring, so one entry such as "strep negative, flu negative"
        // drops both conditions.
        val value = f.label.lowercase()
        val ruledOutInfection = listOf(
            "no infection", "not an infection", "negative for infection", "infection negative",
            "no sign of infection", "did not show infection", "does not show infection",
            "blood culture negative", "negative blood culture",
        ).any { it in value }
        if (ruledOutInfection) INFECTION.forEach { knock(it, "Testing did not show infection.") }

        if (listOf("negative strep", "strep negative", "not strep", "no strep").any { it in value }) {
            knock("strep_throat", "Negative strep test.")
        }
        if (listOf("flu negative", "negative flu", "not the flu", "no flu").any { it in value }) {
            knock("influenza", "Negative flu test.")
        }
        if (listOf("covid negative", "negative covid", "not covid", "no covid").any { it in value }) {
            knock("covid19", "Negative COVID test.")
        }
        if (listOf("no pneumonia", "chest x-ray clear", "chest xray clear", "chest x-ray normal")
                .any { it in value }) knock("pneumonia", "Chest imaging did not show pneumonia.")
        if (listOf("tsh normal", "normal tsh", "thyroid normal", "normal thyroid").any { it in value }) {
            knock("hypothyroidism_pattern", "Thyroid test was normal.")
        }
        if (listOf("not anemic", "no anemia", "ferritin normal", "iron normal").any { it in value }) {
            knock("iron_deficiency", "Iron studies were not low.")
        }
        if (listOf("urine culture negative", "no uti", "not a uti", "urinalysis negative")
                .any { it in value }) knock("uti", "Urine test did not show infection.")
        if (listOf("troponin negative", "negative troponin", "ecg normal", "ekg normal",
                "normal ekg", "normal ecg").any { it in value }) {
            knock("cardiac_concern", "ECG or troponin did not show heart injury.")
        }
        if (listOf("no appendicitis", "appendix normal").any { it in value }) {
            knock("appendicitis_pattern", "Imaging did not show appendicitis.")
        }
        if (listOf("no kidney stone", "no stone").any { it in value }) {
            knock("kidney_stone", "Imaging did not show a stone.")
        }

        // A negated result that names a condition (label or alias of four letters or more) drops it.
        val negation = Regex("\\b(no|not|negative|without|ruled out)\\b").containsMatchIn(value)
        // A negation word anywhere in the entry, together with any label or alias of four letters
        // or more anywhere in it, drops that condition. For example, "negative for influenza"
        // drops influenza.
        if (negation) {
            for (c in knowledge.conditions) {
                val words = (listOf(c.label) + c.aliases).any { s -> s.length >= 4 && value.contains(s.lowercase()) }
                if (words) knock(c.id, "The result names ${c.label} in the negative.")
            }
        }
    }
    return out
}

/** Reading and follow-up note for a condition; unknown ids get a generic note. */
fun followUpBlurb(conditionId: String): String = when (conditionId) {
    "migraine" -> "Read MedlinePlus Migraine. A neurologist sorts this with a headache diary. MRI is for a new or sudden pattern."
    "asthma_flare" -> "Read MedlinePlus Asthma. A pulmonologist or allergist sorts this with spirometry."
    "hypothyroidism_pattern" -> "Read MedlinePlus Hypothyroidism. Primary care or endocrinology sorts this with TSH and free T4."
    "uti" -> "Read MedlinePlus Urinary tract infection. Primary care or urology sorts this with a urinalysis and a urine culture."
    "gerd" -> "Read MedlinePlus GERD. A gastroenterologist sorts this. Endoscopy is for swallowing pain, bleeding, or weight loss."
    "kidney_stone" -> "Read MedlinePlus Kidney stones. Urology sorts this with a urinalysis and a CT or ultrasound."
    "allergic_rhinitis" -> "Read MedlinePlus Hay fever. An allergist sorts this with skin testing or a specific IgE blood test."
    "iron_deficiency" -> "Read MedlinePlus Iron. Primary care or hematology sorts this with a complete blood count and ferritin."
    "meningitis_pattern" -> "Read MedlinePlus Meningitis. Infectious disease or neurology sorts this with blood cultures and a lumbar puncture."
    "viral_uri" -> "Read MedlinePlus Common cold. Primary care sorts this. A throat, flu, or COVID swab is the test when the question is more than a cold."
    "pneumonia" -> "Read MedlinePlus Pneumonia. Primary care or pulmonology sorts this with a chest X-ray and pulse oximetry."
    "covid19" -> "Read MedlinePlus COVID-19. Primary care sorts this with an antigen or PCR swab."
    "appendicitis_pattern" -> "Read MedlinePlus Appendicitis. General surgery sorts this with a blood count and an ultrasound or CT."
    "influenza" -> "Read MedlinePlus Flu. Primary care sorts this with a flu swab and a COVID swab."
    "cardiac_concern" -> "Read MedlinePlus Chest pain. Cardiology sorts this with an ECG and a troponin blood test."
    "musculoskeletal" -> "Read MedlinePlus Sprains and strains. Orthopedics or primary care sorts this with an exam and sometimes an X-ray."
    else -> "Read the matching MedlinePlus topic. The follow-up is the specialty that owns that body system and the lab or study that separates look-alike patterns. This is not a treatment."
}

/** P(f | condition). Unlisted INFORMATIVE symptoms are mildly disfavored, not read as impossible. */
private fun pFinding(c: ConditionDef, fid: String, cov: Map<String, Int>): Double {
    // A listed weight of 0.6 gives 0.6 and 0.95 gives 0.92. An unlisted specific symptom gives a
    // fixed 0.035, which bypasses cap. A broad symptom weighted below FIT_MIN keeps its capped
    // weight, or DEFAULT_P if it is not listed at all.
    val w = c.symptoms[fid]
    return when {
        w != null && w >= FIT_MIN -> cap(w)
        (cov[fid] ?: 0) < 6 -> 0.035
        else -> cap(w ?: DEFAULT_P)
    }
}

/**
 * Subtracting the peak before exp prevents overflow. For example, {a: 0, b: −ln 2} gives a = 2/3
 * and b = 1/3. An empty map returns an empty map.
 */
private fun normalizeLog(logits: Map<String, Double>): Map<String, Double> {
    val peak = logits.values.maxOrNull() ?: return emptyMap()
    val exps = logits.mapValues { exp(it.value - peak) }
    val total = exps.values.sum().let { if (it > 0) it else 1.0 }
    return exps.mapValues { it.value / total }
}

/**
 * Evidence weight of a finding: halved for broad symptoms and reduced by how much its
 * explaining conditions overlap with those of findings already applied.
 */
private fun cluePower(
    sid: String,
    earlier: List<String>,
    counts: Map<String, Int>,
    explainers: Map<String, Set<String>>,
): Double {
    // A broad finding starts at 0.5. If this finding's explainers are {A, B, C} and an earlier
    // one's are {B, C, D}, the overlap is 2 of a union of 4, so the weight is multiplied by 1 −
    // 0.5 × 0.7 = 0.65. The result is clamped to 0.28 to 1.
    val mine = explainers[sid] ?: emptySet()
    var weight = if ((counts[sid] ?: 0) >= 6) 0.5 else 1.0
    for (prev in earlier) {
        val other = explainers[prev] ?: emptySet()
        val overlap = mine.count { it in other }
        // Clamping the union to at least 1 avoids dividing by zero when neither finding has
        // explainers.
        val union = (mine + other).size.coerceAtLeast(1)
        weight *= 1.0 - overlap.toDouble() / union * 0.7
    }
    return weight.coerceIn(0.28, 1.0)
}

/**
 * Applies one finding to the log beliefs without changing them. Each condition's likelihood
 * ratio is measured against the belief-weighted rest; the gain is the log spread of those ratios.
 */
private fun applyFinding(
    logp: Map<String, Double>,
    kept: List<ConditionDef>,
    symptomId: String,
    power: Double,
    counts: Map<String, Int>,
): FindingUpdate {
    // The shares before this finding weight the other conditions when the comparison likelihood is
    // computed.
    val current = normalizeLog(logp)
    // A power below 1 pulls likelihoods toward 1; for example, 0.2 raised to 0.5 is about 0.447.
    val powered = kept.associate { it.id to pFinding(it, symptomId, counts).pow(power) }
    val next = logp.toMutableMap()
    val lr = mutableMapOf<String, Double>()
    for (condition in kept) {
        val like = max(powered[condition.id] ?: 1e-6, 1e-6)
        var restMass = 0.0
        var restMix = 0.0
        for (other in kept) {
            if (other.id == condition.id) continue
            val share = current[other.id] ?: 0.0
            restMass += share
            restMix += (powered[other.id] ?: 0.0) * share
        }
        // Absent is the share-weighted mean likelihood of the other kept conditions. With no other
        // mass it equals like, so the ratio is 1.
        val absent = if (restMass > 1e-9) restMix / restMass else like
        // For example, like 0.8 against absent 0.2 gives 4. Ratios are clamped to 0.025 to 40 and
        // are used for reporting and gain only.
        lr[condition.id] = min(40.0, max(0.025, like / max(absent, 1e-6)))
        // The belief update adds ln(like) itself; the ratio does not enter the logits.
        next[condition.id] = (logp[condition.id] ?: 0.0) + ln(like)
    }
    val after = normalizeLog(next)
    val hi = lr.values.maxOrNull() ?: 1.0
    val lo = lr.values.minOrNull() ?: 1.0
    // Gain is the log spread between the most and least favoured conditions; a single kept
    // condition gives 0.
    return FindingUpdate(next, lr, after, ln(hi) - ln(max(lo, 1e-6)))
}

/**
 * For example, 12.7 prints as "12" and 3.14 as "3.1", using the default locale's decimal mark.
 */
private fun formatRatio(v: Double): String = if (v >= 10) v.toInt().toString() else "%.1f".format(v)

/**
 * logp holds unnormalized logits for the next step; after holds the normalized shares from them.
 */
private data class FindingUpdate(
    val logp: Map<String, Double>,
    val lr: Map<String, Double>,
    val after: Map<String, Double>,
    val gain: Double,
)

/**
 * For the leader against the other shown conditions: the finding with the best Youden index and
 * the finding with the best balance of precision and sensitivity.
 */
private fun rocNote(
    leaderId: String,
    shown: List<ConditionDef>,
    logPrior: Map<String, Double>,
    symptomIds: List<String>,
    labels: Map<String, String>,
    counts: Map<String, Int>,
): String {
    // Needs at least one competitor and one finding; otherwise there is no text.
    if (shown.size < 2 || symptomIds.isEmpty()) return ""
    val leader = shown.firstOrNull { it.id == leaderId } ?: return ""
    // Starting shares among the shown conditions only, taken from the adjusted priors.
    val prior = normalizeLog(shown.associate { it.id to (logPrior[it.id] ?: ln(it.prior)) })

    // Share-weighted chance of the finding among the other shown conditions.
    fun falseRate(sid: String, fallback: Double): Double {
        // Returns the fallback when the competitors carry no mass, which gives a Youden index of
        // 0.
        var mass = 0.0
        var mix = 0.0
        for (other in shown) {
            if (other.id == leaderId) continue
            val share = prior[other.id] ?: 0.0
            mass += share
            mix += pFinding(other, sid, counts) * share
        }
        return if (mass > 0.0) mix / mass else fallback
    }

    // For example, sensitivity 0.8 against a false-match rate of 0.3 gives an index of 0.5.
    val best = symptomIds.maxByOrNull { s ->
        val sens = pFinding(leader, s, counts)
        sens - falseRate(s, sens)
    } ?: return ""
    val sensitivity = pFinding(leader, best, counts)
    val fpr = falseRate(best, sensitivity)
    // An index below 0.08 gives only the short note, and the precision part is skipped.
    if (sensitivity - fpr < 0.08) return " No finding sits far above the coin-toss line."
    val name = labels[best] ?: best
    val index = "%.2f".format(sensitivity - fpr)
    val youdenLine = " $name is the strongest Youden cut (index $index). Caught " +
        (sensitivity * 100.0).toInt() + "% minus false matches " + (fpr * 100.0).toInt() + "%."

    val prevalence = prior[leaderId] ?: 0.0
    fun precisionOf(caught: Double, rate: Double): Double {
        // Bayes' rule. For example, caught 0.8, prevalence 0.25 and rate 0.2 give 0.2 / (0.2 +
        // 0.15) ≈ 0.571.
        val evidence = caught * prevalence + (1.0 - prevalence) * rate
        return if (evidence > 1e-6) min(1.0, caught * prevalence / evidence) else prevalence
    }
    val precise = symptomIds.maxByOrNull { s ->
        val caught = pFinding(leader, s, counts)
        val precision = precisionOf(caught, falseRate(s, caught))
        // F1 of precision and sensitivity. For example, 0.571 and 0.8 give about 0.667.
        if (precision + caught > 1e-6) precision * 2.0 * caught / (precision + caught) else 0.0
    } ?: best
    val caught = pFinding(leader, precise, counts)
    val precision = precisionOf(caught, falseRate(precise, caught))
    val preciseName = (labels[precise] ?: precise).lowercase()
    // The extra sentence appears only when the two criteria pick different findings.
    val differ = if (precise == best) "" else
        " Youden's index picks ${name.lowercase()}. Precision picks $preciseName."
    return youdenLine + " If only " + preciseName + " were used, about " + (precision * 100.0).toInt() +
        "% of the list would be this pattern, and it would still be found about " + (caught * 100.0).toInt() +
        "% of the time. Starting share " + (prevalence * 100.0).toInt() + "%." + differ
}

private fun updateSentence(topId: String, prior: Map<String, Double>, applied: List<UpdateStep>, labels: Map<String,
    String>): String {
    // The starting share is truncated, not rounded, like the other percentages here.
    val first = "started at ${((prior[topId] ?: 0.0) * 100).toInt()}%"
    val bits = mutableListOf(first)
    var prev = prior[topId] ?: 0.0
    for (step in applied) {
        val p = step.after[topId] ?: 0.0
        // Moves under 4 points are skipped, measured from the last reported value, so small steps
        // can add up to a reported one later.
        if (abs(p - prev) < 0.04) continue
        val bf = step.lr[topId] ?: 1.0
        val label = (labels[step.symptomId] ?: step.symptomId).lowercase()
        bits += "$label (likelihood ratio ${formatRatio(bf)}) moved it to ${(p * 100).toInt()}%"
        prev = p
        // The starting bit plus at most three reported steps.
        if (bits.size >= 4) break
    }
    // Returns empty when no finding moved the leader by 4 points or more.
    if (bits.size < 2) return ""
    return " Sequential likelihood ratios: " + bits.joinToString(", ") + "."
}

/** Report the splits that were actually chosen, each with the condition it favored most. */
private fun decisionSentence(trail: List<UpdateStep>, knowledge: Knowledge): String {
    // Only split steps are reported; leftover updates are left out.
    val splits = trail.filter { it.tree }
    if (splits.isEmpty()) return ""
    val parts = splits.take(3).map { step ->
        val branch = step.lr.entries.maxByOrNull { it.value }
        if (branch == null) "" else {
            val symptom = knowledge.symptoms.firstOrNull { it.id == step.symptomId }?.label?.lowercase()
                ?: step.symptomId
            val label = knowledge.conditions.firstOrNull { it.id == branch.key }?.label ?: branch.key
            val pct = ((step.after[branch.key] ?: 0.0) * 100).toInt()
            "$symptom split toward $label (likelihood ratio ${formatRatio(branch.value)}; " +
                "that pattern moved to $pct%)"
        }
    }
    return " Decision path: " + parts.joinToString(". ") + "."
}

/**
 * Adds each text's weight to every condition whose label or alias (four letters or more) appears
 * in it as a whole word, capped at 2.4 per condition.
 */
fun mentionWeights(knowledge: Knowledge, blobs: List<Pair<String, Double>>): Map<String, Double> {
    // Totals are summed across all texts, and each condition gets each text's weight at most once.
    val acc = mutableMapOf<String, Double>()
    for ((raw, w) in blobs) {
        val text = raw.lowercase()
        for (c in knowledge.conditions) {
            val needles = (listOf(c.label) + c.aliases).map { it.lowercase() }.filter { it.length >= 4 }
            // A boundary is anything other than a–z, so "influenza-like" matches "influenza".
            if (needles.any { n -> Regex("(?:^|[^a-z])" + Regex.escape(n) + "(?:[^a-z]|$)").containsMatchIn(text) }) {
                acc[c.id] = minOf(2.4, (acc[c.id] ?: 0.0) + w)
            }
        }
    }
    return acc
}

/**
 * Matches typed text to a catalog item, exactly by label or alias first, then loosely by
 * substring; otherwise returns a custom entry. Text shorter than 2 or longer than 60 gives null.
 */
fun resolveEntry(catalog: List<CatalogItem>, raw: String): Entry? {
    // Trimming and collapsing whitespace first means the length limits apply to the cleaned text.
    val text = raw.trim().replace(Regex("\\s+"), " ")
    if (text.length < 2 || text.length > 60) return null
    val q = text.lowercase()
    // The first exact match, ignoring case, in catalog order is returned.
    catalog.firstOrNull { item -> (listOf(item.label) + item.aliases).any { it.lowercase() == q } }
        ?.let { return Entry(it.id, it.label) }
    catalog.firstOrNull { item ->
        val label = item.label.lowercase()
        // Either containment direction counts for the label; for example, "bad headache" contains
        // "headache". Aliases match only when they contain the query.
        label.contains(q) || q.contains(label) || item.aliases.any { it.lowercase().contains(q) }
    }?.let { return Entry(it.id, it.label) }
    // Each run of characters other than letters and digits, in any script, becomes one underscore.
    // The result is trimmed at the ends and cut to 40 characters.
    val slug = q.replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_').take(40)
    // The third argument marks the entry as custom, and the displayed label keeps the cleaned
    // text's original case.
    return Entry("custom:$slug", text, true)
}

fun suggestions(catalog: List<CatalogItem>, query: String): List<CatalogItem> {
    val q = query.trim().lowercase()
    // An empty or blank query returns the first eight catalog items unranked.
    if (q.isEmpty()) return catalog.take(8)
    return catalog
        .mapNotNull { item ->
            val hay = (listOf(item.label) + item.aliases).map { it.lowercase() }
            // A prefix match ranks 3 and a substring match ranks 2. The sort is stable, so items
            // of equal rank stay in catalog order.
            val rank = when {
                hay.any { it.startsWith(q) } -> 3
                hay.any { it.contains(q) } -> 2
                else -> 0
            }
            if (rank > 0) item to rank else null
        }
        .sortedByDescending { it.second }
        .take(8)
        .map { it.first }
}
