/*
 * Wraps the local-search suspend block as a two-argument coroutine lambda that takes a
 * CoroutineScope and a continuation. A call to invoke casts the untyped arguments, create builds a
 * fresh copy that holds the same captured values and the new continuation, and that copy's
 * invokeSuspend runs the block. The Ref fields are mutable boxes, so the copy shares them with the
 * code that built this object, and anything the block writes into them is seen there. The Suppress
 * annotation lets the file extend the internal SuspendLambda base and make the unchecked
 * continuation casts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Suspend block of the global search effect that loads the raw local search results.
// It holds the state captured from the search effect.
internal class LocalResultsRawLambda(
    val aiTypeRestricted: Ref.BooleanRef,
    val aiFilteredSearchTypes: Ref.ObjectRef<List<ContentType>>,
    val searchTypes: List<ContentType>,
    val aiSearchQuery: Ref.ObjectRef<String>,
    val fastSearchQuery: String,
    val fastLocalResults: List<StreamEntity>,
    val requestQuery: String,
    val aiSearchKeywords: Ref.ObjectRef<List<String>>,
    val globalSearchAiMode: Boolean,
    val _norm: String,
    val mediaHint: AppRootAiSearchMediaHint,
    val aiProgramSearchIntent: Ref.BooleanRef,
    val programResults: Ref.ObjectRef<List<SearchProgramResultUi>>,
    val aiIdentifiedTitle: Ref.ObjectRef<String>,
    val aiResponse: Ref.ObjectRef<AppRootAiSearchResponse>,
    val epgConfirmedResults: Ref.BooleanRef,
    val personHint: TmdbClient.TmdbCastMember,
    val localPersonNeedle: String,
    val aiGenre: Ref.ObjectRef<String>,
    val aiSearchSuggestions: Ref.ObjectRef<List<String>>,
    val popularityIntent: AppRootPopularitySearchIntent,
    val prefs: SharedPreferences,
    val catalogDao: IptvDao,
    val activePlaylistId: String,
    val contentVisibilityState: ContentVisibilityState,
    val localSearchResultLimit: Int,
    val aiPersonName: Ref.ObjectRef<String>,
    val possiblePersonName: String,
    val classicPersonLookup: Boolean,
    val classicPersonMatches: Ref.ObjectRef<List<StreamEntity>>,
    val aiKeyedStreams: Ref.ObjectRef<List<StreamEntity>>,
    val likelyCatalogSearch: Boolean,
    val context: Context,
    val aiTimeWindow: Ref.ObjectRef<String>,
    val exactLocalTitle: Boolean,
    continuation: Continuation<in LocalResultsRawLambda>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {

    // The value argument, normally the CoroutineScope, is not stored. Only completion differs
    // between copies, so each run gets its own continuation and state while reading the same
    // captured fields.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LocalResultsRawLambda(
            aiTypeRestricted,
            aiFilteredSearchTypes, searchTypes, aiSearchQuery, fastSearchQuery, fastLocalResults,
            requestQuery, aiSearchKeywords, globalSearchAiMode, _norm, mediaHint, aiProgramSearchIntent,
            programResults, aiIdentifiedTitle, aiResponse, epgConfirmedResults, personHint, localPersonNeedle,
            aiGenre, aiSearchSuggestions, popularityIntent, prefs, catalogDao, activePlaylistId,
            contentVisibilityState, localSearchResultLimit, aiPersonName, possiblePersonName,
            classicPersonLookup, classicPersonMatches, aiKeyedStreams, likelyCatalogSearch, context,
            aiTimeWindow, exactLocalTitle, completion as Continuation<in LocalResultsRawLambda>
        )
    }

    // This is the untyped entry point from Function2. A first argument that is not a
    // CoroutineScope throws ClassCastException here, before any work starts.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke(p1 as CoroutineScope, p2 as Continuation<List<StreamEntity>>)
    }

    // A new instance runs instead of this one, so every call starts the block from its beginning.
    // The return value is either the result list or the coroutine suspension marker; after a
    // suspension, the list later arrives through continuation.
    fun invoke(scope: CoroutineScope, continuation: Continuation<List<StreamEntity>>): Any? {
        return (create(scope, continuation) as LocalResultsRawLambda).invokeSuspend(Unit)
    }
}
