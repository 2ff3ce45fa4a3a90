/*
 * Drives the app's whole UI state from one MutableStateFlow. Startup reads a stored license for
 * this device and, if there is none, waits for product-key activation. With a license in hand, it
 * installs the offline library and opens a DictionaryRepository over the prepared file. Once
 * ready, the dictionary runs as a chain: a query search, then a chosen match loads its aliases and
 * first page of result groups. The first group's evidence loads on its own, and a chosen evidence
 * record can open its stored source context. Each stage has its own Job and version counter, and
 * starting a stage cancels it and every stage below it. Results compare their captured version
 * before writing, so late answers from replaced loads are dropped.
 */
package com.solsavan.drugdictionary

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every change goes through update, whose retrying read-modify-write stops concurrent copies
     * from losing each other's fields; the UI only sees the read-only view below.
     */
    private val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()

    private val identity = DeviceIdentity(application)
    /**
     * Built on first use, which happens inside the startup or activation coroutine rather than at
     * construction.
     */
    private val licenseStore by lazy { LicenseStore(application) }
    private val installer = LibraryInstaller(application)
    /**
     * Stays null until prepareLibrary succeeds. Every dictionary loader returns early while it is
     * null, so dictionary calls made before READY do nothing.
     */
    private var repository: DictionaryRepository? = null

    /**
     * Shared by retryStartup, activate and retryLibrary; each cancels the previous job first, so
     * only one licensing or library flow runs at a time.
     */
    private var startupJob: Job? = null
    private var searchJob: Job? = null
    private var entryJob: Job? = null
    private var groupsJob: Job? = null
    private var evidenceJob: Job? = null
    private var contextJob: Job? = null

    // Each load remembers the version it started with; results from superseded loads are dropped.
    private var searchVersion = 0L
    private var entryVersion = 0L
    private var groupsVersion = 0L
    private var evidenceVersion = 0L
    private var contextVersion = 0L

    /**
     * Startup begins as soon as the view model is constructed.
     */
    init {
        retryStartup()
    }

    fun retryStartup() {
        // Ignored while an activation request is in flight, so a retry cannot cancel that request
        // halfway.
        if (mutableState.value.activation.submitting) return
        startupJob?.cancel()
        startupJob = viewModelScope.launch {
            mutableState.update { it.copy(stage = AppStage.CHECKING_LICENSE) }
            try {
                // The device id is stored in the activation state before the license is read, so
                // activate() has it even when no license exists.
                val deviceId = identity.getDeviceId()
                mutableState.update {
                    it.copy(activation = it.activation.copy(deviceId = deviceId, failure = null))
                }
                // A null result means no valid license for this device, so the flow stops at the
                // activation screen without an error.
                val verified = licenseStore.read(deviceId)
                if (verified == null) {
                    mutableState.update { it.copy(stage = AppStage.ACTIVATION_REQUIRED) }
                    return@launch
                }
                prepareLibrary(verified)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                mutableState.update {
                    it.copy(
                        stage = AppStage.ACTIVATION_REQUIRED,
                        activation = it.activation.copy(
                            submitting = false,
                            failure = failure(exception, "Your saved activation could not be read. Enter the original product key again."),
                        ),
                    )
                }
            }
        }
    }

    fun setProductKey(value: String) {
        if (mutableState.value.activation.submitting) return
        // Input is cut to 80 characters, and any earlier failure message is cleared as the user
        // edits.
        mutableState.update { it.copy(activation = it.activation.copy(productKey = value.take(80), failure = null)) }
    }

    fun activate() {
        val snapshot = mutableState.value
        // Accepted only on the activation screen with no request already running, so repeated taps
        // send one request.
        if (snapshot.stage != AppStage.ACTIVATION_REQUIRED || snapshot.activation.submitting) return
        // The device id comes from retryStartup; if that never stored one, nothing is sent.
        val deviceId = snapshot.activation.deviceId ?: return
        startupJob?.cancel()
        startupJob = viewModelScope.launch {
            mutableState.update {
                it.copy(activation = it.activation.copy(submitting = true, failure = null))
            }
            try {
                // Uses the key from the snapshot taken before launch. setProductKey refuses edits
                // while submitting, so the key cannot change mid-request.
                val receipt = ActivationClient().activate(snapshot.activation.productKey, deviceId)
                val verified = licenseStore.activate(receipt, deviceId)
                mutableState.update {
                    // The key is cleared only on success; on failure it stays in the field for
                    // another attempt.
                    it.copy(activation = it.activation.copy(productKey = "", submitting = false))
                }
                prepareLibrary(verified)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                mutableState.update {
                    it.copy(
                        stage = AppStage.ACTIVATION_REQUIRED,
                        activation = it.activation.copy(
                            submitting = false,
                            failure = failure(exception, "Activation could not be completed. Retry on this device."),
                        ),
                    )
                }
            }
        }
    }

    fun retryLibrary() {
        // Reuses the license kept in state so that licensing is skipped. Without a license it
        // falls back to the full startup path.
        val license = mutableState.value.license
        if (license == null) {
            retryStartup()
            return
        }
        startupJob?.cancel()
        startupJob = viewModelScope.launch { prepareLibrary(license) }
    }

    /**
     * Resets progress and error, then streams installer progress into state. The license stays in
     * state even when installation fails, which is what retryLibrary relies on.
     */
    private suspend fun prepareLibrary(license: VerifiedLicense) {
        mutableState.update {
            it.copy(
                stage = AppStage.PREPARING_LIBRARY,
                license = license,
                importProgress = ImportProgress(),
                libraryError = null,
            )
        }
        try {
            val prepared = installer.install { progress ->
                mutableState.update { it.copy(importProgress = progress) }
            }
            // Assigned before the stage turns READY, so any dictionary call prompted by READY
            // finds a repository.
            repository = DictionaryRepository(prepared.file)
            mutableState.update {
                it.copy(
                    stage = AppStage.READY,
                    importProgress = ImportProgress(message = "Offline library ready", fraction = 1f),
                    libraryReport = prepared.report,
                    libraryError = null,
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            mutableState.update {
                it.copy(
                    stage = AppStage.LIBRARY_FAILED,
                    libraryError = failure(exception, "The offline library could not be prepared."),
                )
            }
        }
    }

    fun setQuery(query: String) {
        // The comparison uses the truncated text, so typing past MAX_SEARCH_LENGTH changes nothing
        // and starts no search.
        val trimmed = query.take(AppConfig.MAX_SEARCH_LENGTH)
        val current = dictionary()
        if (trimmed == current.query) return
        cancelDictionaryWork()
        // Replaces the whole dictionary state and keeps only mode and query, which drops any
        // selected match, groups, evidence and context.
        updateDictionary { DictionaryUiState(mode = current.mode, query = trimmed) }
        startSearch(offset = 0, debounce = true)
    }

    fun searchNow() = startSearch(offset = 0, debounce = false)

    fun searchPage(offset: Int) = startSearch(offset = offset, debounce = false)

    private fun startSearch(offset: Int, debounce: Boolean) {
        val currentRepository = repository ?: return
        searchJob?.cancel()
        // Bumped before the blank check too, so clearing the query also makes any running search
        // drop its result.
        val version = ++searchVersion
        val snapshot = dictionary()
        // A blank query empties the match list without calling the repository.
        if (snapshot.query.isBlank()) {
            updateDictionary { it.copy(matches = Page(), matchesLoading = false, matchesError = null) }
            return
        }
        updateDictionary {
            it.copy(
                matches = Page(offset = offset.coerceAtLeast(0)),
                matchesLoading = true,
                matchesError = null,
                showMatches = true,
            )
        }
        searchJob = viewModelScope.launch {
            try {
                // The debounce runs inside the job, so the next keystroke's cancel aborts the
                // delay. Only the last keystroke within SEARCH_DEBOUNCE_MS reaches searchAll.
                if (debounce) delay(AppConfig.SEARCH_DEBOUNCE_MS)
                val result = currentRepository.searchAll(snapshot.query, offset = offset.coerceAtLeast(0))
                if (searchVersion == version) {
                    updateDictionary { it.copy(matches = result, matchesLoading = false) }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (searchVersion == version) {
                    updateDictionary {
                        it.copy(
                            matchesLoading = false,
                            matchesError = failure(exception, "The index could not be searched."),
                        )
                    }
                }
            }
        }
    }

    fun toggleMatches() {
        updateDictionary { it.copy(showMatches = !it.showMatches) }
    }

    fun selectMatch(match: NameMatch) {
        // The match must be on the current match page, with the same mode and id; anything else is
        // ignored.
        if (dictionary().matches.items.none { it.mode == match.mode && it.id == match.id }) return
        // Cancels the search as well, so a late match list cannot reopen over the chosen entry.
        cancelDictionaryWork()
        updateDictionary {
            it.copy(
                mode = match.mode,
                selectedMatch = match,
                matchesLoading = false,
                showMatches = false,
                details = null,
                detailsError = null,
                groups = Page(),
                groupsLoading = false,
                selectedGroup = null,
                evidence = Page(),
                evidenceLoading = false,
                selectedEvidence = null,
                evidenceError = null,
                context = null,
                contextLoading = false,
                contextError = null,
                section = if (match.mode == LookupMode.DISEASES) EvidenceSection.DISEASES else EvidenceSection.MEDICINES,
                pane = DictionaryPane.RESULTS,
            )
        }
        // Aliases and groups load side by side under separate jobs and versions.
        loadAliases(0)
        groupsPage(0)
    }

    fun loadAliases(offset: Int) {
        val currentRepository = repository ?: return
        val match = dictionary().selectedMatch ?: return
        entryJob?.cancel()
        val version = ++entryVersion
        entryJob = viewModelScope.launch {
            try {
                val details = currentRepository.entryDetails(match, aliasOffset = offset.coerceAtLeast(0))
                // On failure the earlier details stay as they are. detailsError is the same field
                // that groupsPage uses for its failures.
                if (version == entryVersion) updateDictionary { it.copy(details = details) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version == entryVersion) {
                    updateDictionary {
                        it.copy(detailsError = failure(exception, "Formulation and indexed names could not be loaded."))
                    }
                }
            }
        }
    }

    fun selectSection(section: EvidenceSection) {
        val snapshot = dictionary()
        // Switching sections applies only to a selected non-disease match.
        if (snapshot.selectedMatch == null || snapshot.mode == LookupMode.DISEASES) return
        // Reselecting the current section reloads only when its group page is empty.
        if (snapshot.section == section && snapshot.groups.items.isNotEmpty()) return
        updateDictionary { it.copy(section = section, pane = DictionaryPane.RESULTS) }
        groupsPage(0)
    }

    fun retryResults() {
        loadAliases(0)
        // Aliases restart from the first page, but groups reload at the page currently shown.
        groupsPage(dictionary().groups.offset)
    }

    fun groupsPage(offset: Int) {
        val currentRepository = repository ?: return
        val snapshot = dictionary()
        val match = snapshot.selectedMatch ?: return
        groupsJob?.cancel()
        val version = ++groupsVersion
        // A new group page invalidates evidence and context, because both belong to the previous
        // group selection.
        cancelEvidenceWork()
        updateDictionary {
            it.copy(
                groups = Page(offset = offset.coerceAtLeast(0)),
                groupsLoading = true,
                detailsError = null,
                evidence = Page(),
                evidenceLoading = false,
                selectedEvidence = null,
                evidenceError = null,
                context = null,
                contextLoading = false,
                contextError = null,
                selectedGroup = null,
                pane = DictionaryPane.RESULTS,
            )
        }
        groupsJob = viewModelScope.launch {
            try {
                val result = currentRepository.groups(
                    match = match,
                    section = snapshot.section,
                    offset = offset.coerceAtLeast(0),
                )
                // Returns before auto-loading evidence, so a replaced groups load cannot start
                // evidence work either.
                if (version != groupsVersion) return@launch
                updateDictionary { it.copy(groups = result, groupsLoading = false) }
                // The first group is selected without leaving RESULTS; an empty page leaves
                // selectedGroup null.
                result.items.firstOrNull()?.let { loadEvidence(it, offset = 0, navigate = false) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version == groupsVersion) {
                    updateDictionary {
                        it.copy(
                            groupsLoading = false,
                            detailsError = failure(exception, "The recorded restrictions could not be loaded."),
                        )
                    }
                }
            }
        }
    }

    fun selectGroup(group: ResultGroup) {
        if (dictionary().groups.items.none { it.key == group.key }) return
        // Tapping the group that is already loaded only navigates; no reload happens.
        if (dictionary().selectedGroup?.key == group.key && dictionary().evidence.items.isNotEmpty()) {
            updateDictionary { it.copy(pane = DictionaryPane.EVIDENCE) }
            return
        }
        loadEvidence(group, offset = 0, navigate = true)
    }

    fun evidencePage(offset: Int) {
        val group = dictionary().selectedGroup ?: return
        loadEvidence(group, offset, navigate = true)
    }

    private fun loadEvidence(group: ResultGroup, offset: Int, navigate: Boolean) {
        val currentRepository = repository ?: return
        val match = dictionary().selectedMatch ?: return
        cancelEvidenceWork()
        // cancelEvidenceWork has just bumped evidenceVersion, so reading it without incrementing
        // captures this load's own version.
        val version = evidenceVersion
        updateDictionary {
            it.copy(
                selectedGroup = group,
                evidence = Page(offset = offset.coerceAtLeast(0), totalCount = group.sourceRecordCount),
                evidenceLoading = true,
                evidenceError = null,
                selectedEvidence = null,
                context = null,
                contextLoading = false,
                contextError = null,
                pane = if (navigate) DictionaryPane.EVIDENCE else it.pane,
            )
        }
        evidenceJob = viewModelScope.launch {
            try {
                val result = currentRepository.evidence(
                    match = match,
                    key = group.key,
                    offset = offset.coerceAtLeast(0),
                ).copy(totalCount = group.sourceRecordCount)
                if (version == evidenceVersion) {
                    updateDictionary {
                        it.copy(
                            evidence = result,
                            evidenceLoading = false,
                            selectedEvidence = result.items.firstOrNull(),
                        )
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version == evidenceVersion) {
                    updateDictionary {
                        it.copy(
                            evidenceLoading = false,
                            evidenceError = failure(exception, "The source evidence could not be loaded."),
                        )
                    }
                }
            }
        }
    }

    fun selectEvidence(record: EvidenceRecord) {
        if (dictionary().evidence.items.none { it.stableId == record.stableId }) return
        // Bumping the version also stops a context load that is already past its suspension from
        // writing over the new selection.
        contextJob?.cancel()
        contextVersion++
        updateDictionary {
            it.copy(
                selectedEvidence = record,
                context = null,
                contextLoading = false,
                contextError = null,
                pane = DictionaryPane.EVIDENCE,
            )
        }
    }

    fun openContext() {
        val currentRepository = repository ?: return
        // Context is always loaded for the evidence record currently selected.
        val record = dictionary().selectedEvidence ?: return
        contextJob?.cancel()
        val version = ++contextVersion
        updateDictionary {
            it.copy(
                contextLoading = true,
                context = null,
                contextError = null,
                pane = DictionaryPane.SOURCE_CONTEXT,
            )
        }
        contextJob = viewModelScope.launch {
            try {
                val context = currentRepository.context(record)
                if (version == contextVersion) updateDictionary { it.copy(context = context, contextLoading = false) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version == contextVersion) {
                    updateDictionary {
                        it.copy(
                            contextLoading = false,
                            contextError = failure(exception, "The stored source context could not be loaded."),
                        )
                    }
                }
            }
        }
    }

    fun goBack() {
        updateDictionary {
            it.copy(
                pane = when (it.pane) {
                    DictionaryPane.SOURCE_CONTEXT -> DictionaryPane.EVIDENCE
                    DictionaryPane.EVIDENCE -> DictionaryPane.RESULTS
                    DictionaryPane.RESULTS, DictionaryPane.SEARCH -> DictionaryPane.SEARCH
                },
                showMatches = if (it.pane == DictionaryPane.RESULTS) true else it.showMatches,
            )
        }
    }

    fun showLibraryInformation(show: Boolean) {
        mutableState.update { it.copy(showLibraryInformation = show) }
    }

    /**
     * Context depends on the selected evidence, so both are invalidated together.
     */
    private fun cancelEvidenceWork() {
        evidenceJob?.cancel()
        evidenceVersion++
        contextJob?.cancel()
        contextVersion++
    }

    /**
     * Cancels every dictionary load and bumps each counter. Results are written only after a
     * version check, so the counters also block any load that escapes cancellation.
     */
    private fun cancelDictionaryWork() {
        searchJob?.cancel()
        searchVersion++
        entryJob?.cancel()
        entryVersion++
        groupsJob?.cancel()
        groupsVersion++
        cancelEvidenceWork()
    }

    private fun dictionary() = mutableState.value.dictionary

    /**
     * Applies the transform inside update, so the nested dictionary copy is read and written in
     * one step.
     */
    private fun updateDictionary(transform: (DictionaryUiState) -> DictionaryUiState) {
        mutableState.update { it.copy(dictionary = transform(it.dictionary)) }
    }

    /**
     * ActivationException brings its own UiError. A receipt validation failure shows its message,
     * or the fallback, with the extra value invalid_receipt. An IllegalStateException shows at
     * most 600 characters of its message. Any other exception shows only the fallback text.
     */
    private fun failure(exception: Exception, fallback: String): UiError = when (exception) {
        is ActivationException -> exception.failure
        is ReceiptValidationException -> UiError(exception.message ?: fallback, "invalid_receipt")
        is IllegalStateException -> UiError(exception.message?.take(600) ?: fallback)
        else -> UiError(fallback)
    }
}
