/*
 * Keeps server-provided tags, genres and links in properties backed by sp under
 * TABLE_REMOTE_CONFIG; sync() fetches them and overwrites all three on each result.
 */
package me.syrara.app.support

import io.reactivex.rxkotlin.subscribeBy

object RemoteConfig {

    const val SEP = "-=[%%]=-"

    var tags: List<String>? by sp("KEY_TAGS", emptyList<String>(), "TABLE_REMOTE_CONFIG")
    var genres: List<String>? by sp("KEY_GENRES", emptyList<String>(), "TABLE_REMOTE_CONFIG")
    var links: List<String>? by sp("KEY_LINKS", emptyList<String>(), "TABLE_REMOTE_CONFIG")

    /**
     * A null list from the server sets tags to null, but genres and links become empty lists;
     * links missing text or url are dropped.
     */
    fun sync() {
        API.getTags()
            .enqueue()
            .retry(5)
            .subscribeBy(
                onError = { errorlog(it) },
                onNext = {
                    tags = it.tags?.filterNot(String?::isNullOrEmpty)
                    genres = it.genres?.mapNotNull { it.name }?.filterNot(String?::isNullOrEmpty) ?: emptyList()
                    links = it.links?.filterNot { it.text.isNullOrBlank() || it.url.isNullOrBlank() }?.map { "${it.text}$SEP${it.url}" } ?: emptyList()
                }
            )
    }
}
