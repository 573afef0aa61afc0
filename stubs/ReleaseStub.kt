/*
 * Stands in for the release API that domain/Updates reads (Prefs.updateRepoUrl = `<url>/<owner>/<repo>`):
 * GET /api/v1/repos/<owner>/<repo>/releases/latest — the newest release that is neither draft nor
 * prerelease — and the asset downloads its `browser_download_url`s point at. A plain in-memory
 * stand-in, not the real product. Releases are put in as on a Gitea-style forge: POST
 * /api/v1/repos/<owner>/<repo>/releases {tag_name, body, draft, prerelease}, then POST
 * …/releases/<id>/assets?name=<file> with the file's bytes as the raw body (or [publish] in-process).
 * Downloads and reads need no token; uploads need the token when one is given.
 */
package stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject

class ReleaseStub(token: String? = null) : StubServer(token) {
    val releases = mutableListOf<Rec>()
    val files = mutableMapOf<Long, ByteArray>()
    private var nextId = 1L

    override fun public(c: Call) = c.method == "GET"

    override fun route(c: Call): Any? {
        c.on("POST", "/api/v1/repos/([^/]+/[^/]+)/releases") { (repo) -> return js(release(repo, c.json)) }
        c.on("POST", "/api/v1/repos/([^/]+/[^/]+)/releases/(\\d+)/assets") { (repo, id) ->
            val r = releases.find { it["repo"].s() == repo && it["id"].l() == id.toLong() } ?: notFound(c)
            return js(asset(r, c.query["name"] ?: throw Fail(422, "no_name", "brak name"), c.bytes))
        }
        c.on("GET", "/api/v1/repos/([^/]+/[^/]+)/releases/latest") { (repo) ->
            return js(releases.lastOrNull { it["repo"].s() == repo && it["draft"].b() != true && it["prerelease"].b() != true } ?: notFound(c))
        }
        c.on("GET", "/attachments/(\\d+)") { (id) ->
            return Reply(200, files[id.toLong()] ?: notFound(c), "application/vnd.android.package-archive")
        }
        notFound(c)
    }

    /** Publishes a release of `owner/repo` with one asset; returns the release as served. */
    @Synchronized
    fun publish(repo: String, tag: String, notes: String, fileName: String, bytes: ByteArray): Rec =
        release(repo, obj("tag_name" to tag, "body" to notes)).also { asset(it, fileName, bytes) }

    private fun release(repo: String, b: JsonObject): Rec {
        if (b["tag_name"] == null) throw Fail(422, "no_tag", "brak tag_name")
        val r = rec("draft" to false, "prerelease" to false, "body" to "")
        r += b
        r += rec("id" to nextId++, "repo" to repo, "created_at" to Instant.now().toString(), "assets" to emptyList<Any>())
        releases += r
        return r
    }

    private fun asset(r: Rec, name: String, bytes: ByteArray): Rec {
        val id = nextId++
        files[id] = bytes
        val a = rec("id" to id, "name" to name, "size" to bytes.size, "browser_download_url" to "$url/attachments/$id")
        r["assets"] = js(r["assets"].a() + js(a))
        return a
    }
}
