/*
 * Writes a sort title key, computed by mediaPosterSortTitle from each row's name, onto every
 * listed stream row of the given type, with one DAO update per row.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.mediaPosterSortTitle

internal suspend fun ensureMediaSortKeys(
    missing: List<StreamSortTitleRow>,
    repository: XtreamRoomRepository,
    type: ContentType
)
{

            for (row in missing) {
                repository.dao.updateStreamSortTitleKey(
                    type = type.name,
                    id = row.id,
                    sortTitleKey = mediaPosterSortTitle(row.name),
                )
            }

    }
