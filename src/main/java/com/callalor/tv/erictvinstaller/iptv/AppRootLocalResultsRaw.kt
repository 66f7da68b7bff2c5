package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.jvm.internal.Ref

// Search state captured from the app root global search effect by the raw local
// results lookup. Shared mutable values are held in refs so the lookup can update them.
internal class AppRootLocalResultsRaw(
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
    val mediaHint: AppRootAiSearchMediaHint?,
    val aiProgramSearchIntent: Ref.BooleanRef,
    val programResults: Ref.ObjectRef<List<SearchProgramResultUi>>,
    val aiIdentifiedTitle: Ref.ObjectRef<String>,
    val aiResponse: Ref.ObjectRef<AppRootAiSearchResponse>,
    val epgConfirmedResults: Ref.BooleanRef,
    val personHint: TmdbClient.TmdbCastMember?,
    val localPersonNeedle: String?,
    val aiGenre: Ref.ObjectRef<String>,
    val aiSearchSuggestions: Ref.ObjectRef<List<String>>,
    val popularityIntent: AppRootPopularitySearchIntent?,
    val prefs: SharedPreferences,
    val catalogDao: IptvDao,
    val activePlaylistId: String?,
    val contentVisibilityState: ContentVisibilityState,
    val localSearchResultLimit: Int,
    val aiPersonName: Ref.ObjectRef<String>,
    val possiblePersonName: String?,
    val classicPersonLookup: Boolean,
    val classicPersonMatches: Ref.ObjectRef<List<StreamEntity>>,
    val aiKeyedStreams: Ref.ObjectRef<List<StreamEntity>>,
    val likelyCatalogSearch: Boolean,
    val context: Context,
    val aiTimeWindow: Ref.ObjectRef<String>,
    val exactLocalTitle: Boolean,
)
