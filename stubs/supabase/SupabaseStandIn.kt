// Stands in for the Supabase backend (auth, PostgREST tables and RPCs, storage, edge function, realtime),
// which can't be had on this machine: in-memory state served over HTTPS and WSS on localhost by mockwebserver3.
package stubs.supabase

import mockwebserver3.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.*
import okio.Buffer
import org.json.*
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.MICROS
import java.util.UUID

class SupabaseStandIn(private val apiKey: String) : Closeable {
    @Volatile var confirmEmail = false
    /** A path that answers 503, as a failing service does. */
    @Volatile var down: String? = null

    private class User(val id: String, val email: String, val password: String, val confirmed: Boolean)
    private class Sub(val ws: WebSocket, val joinRef: String, val conversation: String)
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val server = MockWebServer()
    private val lock = Any()
    private val users = mutableListOf<User>()
    private val access = HashMap<String, String>()
    private val refresh = HashMap<String, String>()
    private val db = COLUMNS.keys.associateWith { mutableListOf<JSONObject>() }
    private val buckets = listOf("avatars", "banners", "post-media", "chat-media").associateWith { HashMap<String, ByteArray>() }
    private val signed = HashMap<String, String>()
    private val lastRead = HashMap<String, String>()
    private val subs = mutableListOf<Sub>()
    private val recovered = mutableListOf<JSONObject>()
    private var clock = Instant.EPOCH

    val recoveries: List<JSONObject> get() = synchronized(lock) { recovered.map { JSONObject(it.toString()) } }
    fun rows(table: String): List<JSONObject> = synchronized(lock) { t(table).map { JSONObject(it.toString()) } }
    fun objects(bucket: String): Map<String, ByteArray> = synchronized(lock) { buckets[bucket].orEmpty().mapValues { it.value.copyOf() } }
    fun signUp(email: String, password: String, username: String): String = synchronized(lock) { createUser(email, password, username, username, true).id }

    fun start(port: Int) {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { handle(request) }
        }
        server.start(InetAddress.getByName("localhost"), port)
    }

    override fun close() = server.close()

    private fun handle(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        return try {
            if (path == down) fail(503, "Service unavailable")
            // Public and signed object links are opened without headers, like real storage links.
            if (r.headers["apikey"] != apiKey && !(r.method == "GET" && path.startsWith("/storage/"))) fail(401, "Invalid API key")
            val uid = r.headers["Authorization"]?.let { access[it.removePrefix("Bearer ")] ?: fail(401, "Invalid JWT") }
            val q = r.target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val body = r.body?.utf8().orEmpty()
            val seg = r.url.pathSegments
            when {
                // Frames are read as arrays: only the 2.0.0 serializer is served here.
                path == "/realtime/v1/websocket" && q["vsn"] == "2.0.0" -> MockResponse.Builder().webSocketUpgrade(listener).build()
                path.startsWith("/auth/v1/") -> reply(200, auth(seg[2], q, json(body), uid))
                path.startsWith("/rest/v1/rpc/") -> reply(200, rpc(seg[3], json(body), uid))
                path.startsWith("/rest/v1/") -> rest(r.method, seg[2], q, body, mine(uid), r.headers["Prefer"].orEmpty())
                path.startsWith("/storage/v1/object/") -> storage(r, seg.drop(3), q, uid)
                path == "/functions/v1/delete-account" -> reply(200, JSONObject().also { deleteAccount(mine(uid)) })
                else -> fail(404, "Not found")
            }
        } catch (e: Exception) {
            reply((e as? Refusal)?.code ?: 400, JSONObject().put(if (path.startsWith("/auth/")) "msg" else "message", e.message ?: e.toString()))
        }
    }

    private fun auth(endpoint: String, q: Map<String, String>, input: JSONObject, uid: String?): JSONObject? = when (endpoint) {
        "signup" -> {
            val data = input.optJSONObject("data") ?: JSONObject()
            val user = createUser(input.optString("email"), input.optString("password"), data.optString("username"), data.optString("display_name"), !confirmEmail)
            if (user.confirmed) session(user) else user.json()
        }
        "token" -> session(when (param(q, "grant_type")) {
            "password" -> users.find { it.email == input.optString("email").trim().lowercase() && it.password == input.optString("password") }
                ?.also { if (!it.confirmed) fail(400, "Email not confirmed") } ?: fail(400, "Invalid login credentials")
            "refresh_token" -> refresh.remove(input.optString("refresh_token"))?.let { id -> users.first { it.id == id } }
                ?: fail(400, "Invalid Refresh Token: Refresh Token Not Found")
            else -> fail(400, "Unsupported grant_type")
        })
        "logout" -> mine(uid).let { me -> access.values.removeAll { it == me }; refresh.values.removeAll { it == me }; null }
        "recover" -> JSONObject().also { recovered += obj("email" to input.optString("email"), "redirect_to" to param(q, "redirect_to")) }
        else -> fail(404, "Not found")
    }

    private fun createUser(email: String, password: String, username: String, displayName: String, confirmed: Boolean): User {
        val mail = email.trim().lowercase()
        if (users.any { it.email == mail }) fail(422, "User already registered")
        if (!usernameFree(username)) fail(422, "Database error saving new user")
        val user = User(uuid(), mail, password, confirmed).also { users += it }
        insert("profiles", obj("id" to user.id, "username" to username, "display_name" to displayName.trim().ifEmpty { null }), null, "")
        return user
    }

    /**
     * Tokens are random UUIDs looked up in memory, not the signed JWTs Supabase issues, so a
     * client cannot decode claims from them.
     */
    private fun session(user: User) = obj("access_token" to uuid().also { access[it] = user.id },
        "refresh_token" to uuid().also { refresh[it] = user.id }, "user" to user.json())

    private fun rest(method: String, table: String, q: Map<String, String>, body: String, me: String, prefer: String): MockResponse {
        if (table !in OWNER) fail(404, "relation public.$table does not exist")
        var rows = t(table).filter { row ->
            (table != "messages" || member(row.str("conversation_id"), me)) && (table != "blocks" || row.str("blocker_id") == me) &&
                q.all { (k, v) -> k in setOf("select", "order", "limit") || cond(table, row, k, v) }
        }
        val changed = when (method) {
            "GET" -> {
                // Sorts by each value's text and puts nulls first when ascending. PostgREST sorts
                // by the column's type and puts nulls last ascending and first descending. So "10"
                // sorts before "9" here, and the order of nulls is reversed.
                param(q, "order")?.let { o -> rows = rows.sortedBy { it.str(o.substringBefore('.')) }.let { if (o.endsWith(".desc")) it.reversed() else it } }
                param(q, "limit")?.let { rows = rows.take(it.toInt()) }
                return reply(200, JSONArray(rows.map { r -> param(q, "select")?.let { project(table, r, it) } ?: r }))
            }
            "POST" -> listOfNotNull(insert(table, JSONObject(body), me, prefer))
            "PATCH" -> {
                val input = JSONObject(body)
                input.keys().forEach { if (table != "profiles" || it !in EDITABLE) fail(403, "permission denied for $table.$it") }
                rows.onEach { own(table, it, me) }.onEach { row -> input.keys().forEach { row.put(it, input.get(it)) } }
            }
            "DELETE" -> rows.onEach { own(table, it, me) }.onEach { remove(table, it) }
            else -> fail(405, "Method not allowed")
        }
        return reply(if (method == "POST") 201 else 200, if ("return=representation" in prefer) JSONArray(changed) else null)
    }

    private fun own(table: String, row: JSONObject, me: String) {
        if (row.str(OWNER.getValue(table)) != me || row.has("conversation_id") && !member(row.str("conversation_id"), me)) rls()
    }

    private fun cond(table: String, row: JSONObject, col: String, opValue: String): Boolean {
        if (col == "or") return opValue.removeSurrounding("(", ")").split(',').any { cond(table, row, it.substringBefore('.'), it.substringAfter('.')) }
        if (col !in COLUMNS.getValue(table)) fail(400, "column $table.$col does not exist")
        val x = row.str(col)
        val v = dec(opValue.substringAfter('.'))
        // Only eq, neq and ilike are understood, along with or(...) groups. PostgREST operators
        // such as gt, lt, in or is get a 400 here.
        return when (opValue.substringBefore('.')) {
            "eq" -> x == v
            "neq" -> x != null && x != v
            "ilike" -> x != null && Regex(v.lowercase().split('*').joinToString(".*") { Regex.escape(it) }).matches(x.lowercase())
            else -> fail(400, "unsupported filter $col")
        }
    }

    // select=a,b,alias:table!hint(c,d): columns and many-to-one embeds through the foreign keys below.
    private fun project(table: String, row: JSONObject, select: String): JSONObject {
        val out = JSONObject()
        // Only named columns and embeds are accepted. "*" fails as an unknown column, whereas
        // PostgREST returns every column for select=*.
        for (item in select.split(Regex(",(?![^(]*\\))"))) {
            val open = item.indexOf('(')
            if (open < 0) {
                if (item !in COLUMNS.getValue(table)) fail(400, "column $table.$item does not exist")
                out.put(item, row.opt(item))
                continue
            }
            val head = item.substring(0, open)
            val target = head.substringAfter(':').substringBefore('!')
            val fk = FKS.find { it.ref == target && "${table}_${it.col}_fkey" == head.substringAfter('!') && it.table == table }
                ?: fail(400, "no relationship $head")
            val ref = t(target).find { it.str("id") == row.str(fk.col) }
            out.put(head.substringBefore(':', target), ref?.let { project(target, it, item.substring(open + 1, item.length - 1)) } ?: JSONObject.NULL)
        }
        return out
    }

    private fun insert(table: String, input: JSONObject, me: String?, prefer: String): JSONObject? {
        val cols = COLUMNS.getValue(table)
        input.keys().forEach { if (it !in cols) fail(400, "column $table.$it does not exist") }
        val row = JSONObject()
        cols.forEach { row.put(it, input.opt(it) ?: JSONObject.NULL) }
        if (cols[0] == "id" && row.isNull("id")) row.put("id", uuid())
        row.put("created_at", now())
        if (me != null) own(table, row, me)
        val key = if (cols[0] == "id") listOf("id") else cols.take(2)
        val existing = t(table).find { e -> key.all { e.str(it) == row.str(it) } }
        return when {
            existing == null -> row.also { t(table) += it; if (table == "messages") push(it) }
            "resolution=merge-duplicates" in prefer -> existing.also { e -> input.keys().forEach { e.put(it, input.get(it)) } }
            "resolution=ignore-duplicates" in prefer -> null
            else -> fail(409, "duplicate key value violates unique constraint \"${table}_pkey\"")
        }
    }

    private fun remove(table: String, row: JSONObject) {
        t(table).remove(row)
        val id = row.str("id") ?: return
        for (fk in FKS.filter { it.ref == table }) {
            t(fk.table).filter { it.str(fk.col) == id }.forEach { remove(fk.table, it) }
        }
    }

    private fun rpc(name: String, a: JSONObject, uid: String?): Any? {
        if (name == "is_username_available") return obj("available" to usernameFree(a.optString("candidate")))
        val me = mine(uid)
        return when (name) {
            "change_my_username" -> {
                val candidate = a.optString("candidate").trim().lowercase()
                val profile = profile(me)
                if (candidate != profile.str("username") && !usernameFree(candidate)) fail(409, "Username is taken or invalid")
                profile.put("username", candidate).put("username_changed_at", now())
            }
            "accept_ugc_terms" -> { profile(me).put("ugc_terms_version", a.getString("requested_version")).put("ugc_terms_accepted_at", now()); null }
            "list_cat_chat_feed" -> posts(me) { !a.optBoolean("p_following_only") || follows(me, it.str("author_id")) }
            "list_profile_posts" -> {
                val p = a.getString("p_profile_id")
                if (a.optBoolean("p_saved_only")) posts(me) { p == me && has("saved_posts", it.str("id"), me) } else posts(me) { it.str("author_id") == p }
            }
            "get_profile_stats" -> {
                val p = a.getString("p_profile_id")
                val ids = t("posts").filter { it.str("author_id") == p }.map { it.str("id") }
                obj("followers_count" to t("follows").count { it.str("followed_id") == p }, "following_count" to t("follows").count { it.str("follower_id") == p },
                    "likes_count" to t("post_likes").count { it.str("post_id") in ids }, "posts_count" to ids.size)
            }
            "list_my_conversations" -> conversations(me, false)
            "list_my_hidden_conversations" -> conversations(me, true)
            "get_or_create_direct_conversation" -> {
                val other = profile(a.getString("other_id")).str("id")!!
                val (x, y) = listOf(me, other).sorted()
                val c = t("conversations").find { it.str("user_a") == x && it.str("user_b") == y } ?: insert("conversations", obj("user_a" to x, "user_b" to y), null, "")!!
                obj("id" to c.str("id"))
            }
            "mark_conversation_read" -> {
                val c = a.getString("p_conversation_id")
                if (!member(c, me)) rls()
                lastRead["$c/$me"] = now()
                null
            }
            else -> fail(404, "function public.$name does not exist")
        }
    }

    private fun posts(me: String, keep: (JSONObject) -> Boolean) = JSONArray(
        t("posts").filter { !blocked(me, it.str("author_id")) && keep(it) }.sortedByDescending { it.str("created_at") }.map { p ->
            val author = profile(p.str("author_id")!!)
            val id = p.str("id")
            JSONObject(p.toString()).apply { AUTHOR.forEach { put(it, author.opt(it)) } }.put("likes_count", t("post_likes").count { it.str("post_id") == id })
                .put("comments_count", t("post_comments").count { it.str("post_id") == id }).put("liked_by_me", has("post_likes", id, me))
                .put("saved_by_me", has("saved_posts", id, me)).put("following_author", follows(me, p.str("author_id")))
        })

    private fun conversations(me: String, hidden: Boolean) = JSONArray(
        t("conversations").filter { c -> member(c.str("id"), me) && has("conversation_hides", c.str("id"), me, "conversation_id") == hidden }.map { c ->
            val id = c.str("id")
            val other = profile(c.str(if (c.str("user_a") == me) "user_b" else "user_a")!!)
            val messages = t("messages").filter { it.str("conversation_id") == id }
            val last = messages.lastOrNull()
            val read = lastRead["$id/$me"].orEmpty()
            (last ?: c).str("created_at")!! to obj("id" to id, "other_user_id" to other.opt("id"), "last_message" to last?.opt("body"),
                "last_message_at" to last?.opt("created_at"), "unread_count" to messages.count { it.str("sender_id") != me && it.str("created_at")!! > read })
                .apply { AUTHOR.forEach { put(it, other.opt(it)) } }
        }.sortedByDescending { it.first }.map { it.second })

    // Objects sit in the writer's folder: {user}/... or, in chat-media, {conversation}/{user}/...
    private fun storage(r: RecordedRequest, seg: List<String>, q: Map<String, String>, uid: String?): MockResponse {
        val link = seg[0] == "public" || seg[0] == "sign"
        val bucket = seg[if (link) 1 else 0]
        val path = seg.drop(if (link) 2 else 1)
        val key = path.joinToString("/")
        val store = buckets[bucket] ?: fail(404, "Bucket not found")
        val o = store[key]
        if (r.method == "GET") {
            val open = if (seg[0] == "public") bucket != "chat-media" else param(q, "token")?.let { signed[it] } == "$bucket/$key"
            return MockResponse.Builder().body(Buffer().write(o?.takeIf { open } ?: fail(404, "Object not found"))).build()
        }
        val me = mine(uid)
        val mayRead = bucket != "chat-media" || member(path[0], me)
        val mayWrite = mayRead && path.size > 1 && path[if (bucket == "chat-media") 1 else 0] == me
        when {
            r.method == "POST" && link && o != null && mayRead ->
                return reply(200, obj("signedURL" to r.url.encodedPath.removePrefix("/storage/v1") + "?token=" + uuid().also { signed[it] = "$bucket/$key" }))
            r.method == "PUT" && !link && mayWrite && (o == null || r.headers["x-upsert"] == "true") ->
                store[key] = r.body?.toByteArray() ?: ByteArray(0)
            r.method == "DELETE" && !link && mayWrite && o != null -> store.remove(key)
            else -> fail(if (o == null && r.method != "PUT") 404 else 403, "Object not found or not yours")
        }
        return reply(200, obj("Key" to "$bucket/$key"))
    }

    private fun deleteAccount(me: String) {
        buckets.forEach { (bucket, store) -> store.keys.removeAll { it.split('/')[if (bucket == "chat-media") 1 else 0] == me } }
        access.values.removeAll { it == me }
        refresh.values.removeAll { it == me }
        users.removeAll { it.id == me }
        remove("profiles", profile(me))
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(lock) { runCatching { frame(webSocket, JSONArray(text)) } } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    private fun drop(ws: WebSocket) = synchronized(lock) { subs.removeAll { it.ws === ws }; Unit }

    private fun frame(ws: WebSocket, f: JSONArray) {
        fun answer(status: String, response: JSONObject) =
            ws.send(JSONArray(f.toString()).put(3, "phx_reply").put(4, obj("status" to status, "response" to response)).toString())
        when (f.optString(3)) {
            "heartbeat" -> answer("ok", JSONObject())
            "phx_join" -> {
                val payload = f.optJSONObject(4) ?: JSONObject()
                val me = access[payload.optString("access_token")]
                val change = payload.optJSONObject("config")?.optJSONArray("postgres_changes")?.optJSONObject(0)
                val conversation = change?.optString("filter")?.removePrefix("conversation_id=eq.")
                when {
                    me == null -> answer("error", obj("reason" to "Invalid JWT"))
                    conversation == null || f.optString(2) != TOPIC || !member(conversation, me) ->
                        answer("error", obj("reason" to "Not a participant of this conversation"))
                    else -> { subs += Sub(ws, f.optString(0), conversation); answer("ok", obj("postgres_changes" to JSONArray().put(change))) }
                }
            }
        }
    }

    private fun push(message: JSONObject) = subs.filter { it.conversation == message.str("conversation_id") }.forEach { s ->
        val data = obj("table" to "messages", "type" to "INSERT", "record" to JSONObject(message.toString()))
        s.ws.send(JSONArray().put(s.joinRef).put(null).put(TOPIC).put("postgres_changes").put(obj("data" to data)).toString())
    }

    /**
     * The user object carries only id and email. Supabase's also includes fields such as role and
     * created_at.
     */
    private fun User.json() = obj("id" to id, "email" to email)
    private fun t(table: String) = db.getValue(table)
    private fun uuid() = "${UUID.randomUUID()}"
    private fun usernameFree(name: String) = Regex("[a-z0-9_]{3,24}").matches(name) && t("profiles").none { it.str("username") == name }
    private fun profile(id: String) = t("profiles").find { it.str("id") == id } ?: fail(404, "Profile not found")
    private fun member(conversation: String?, me: String) =
        t("conversations").any { it.str("id") == conversation && (it.str("user_a") == me || it.str("user_b") == me) }
    private fun follows(a: String, b: String?) = t("follows").any { it.str("follower_id") == a && it.str("followed_id") == b }
    private fun blocked(a: String, b: String?) =
        t("blocks").any { it.str("blocker_id") == a && it.str("blocked_id") == b || it.str("blocker_id") == b && it.str("blocked_id") == a }
    private fun has(table: String, id: String?, me: String, col: String = "post_id") = t(table).any { it.str(col) == id && it.str("user_id") == me }
    private fun rls(): Nothing = fail(403, "new row violates row-level security policy")
    private fun mine(uid: String?) = uid ?: fail(401, "Not signed in")
    private fun fail(code: Int, message: String): Nothing = throw Refusal(code, message)
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    private fun json(body: String) = JSONObject(body.ifBlank { "{}" })
    private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
    private fun param(q: Map<String, String>, key: String) = q[key]?.let(::dec)
    private fun JSONObject.str(c: String): String? = if (isNull(c)) null else get(c).toString()

    /**
     * Each call returns a time at least one microsecond after the previous one, so no two rows
     * share created_at. Postgres now() gives no such guarantee.
     */
    private fun now(): String {
        val now = Instant.now().truncatedTo(MICROS)
        clock = if (now > clock) now else clock.plus(1, MICROS)
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC).format(clock)
    }

    private fun reply(code: Int, body: Any?) = MockResponse.Builder().code(if (body == null && code == 200) 204 else code)
        .apply { if (body != null) setHeader("Content-Type", "application/json").body(body.toString()) }.build()
}

private class ForeignKey(val table: String, val col: String, val ref: String)

private const val TOPIC = "realtime:public:messages"
// Each table's columns (all also have created_at): '*' marks the column naming the row's writer (tables served
// under /rest/v1), '>' a foreign key: deleting the referenced row deletes this one.
private val SCHEMA = """
    profiles id* username display_name bio avatar_url banner_url username_changed_at premium_until ugc_terms_accepted_at ugc_terms_version
    follows follower_id*>profiles followed_id>profiles
    blocks blocker_id*>profiles blocked_id>profiles
    posts id author_id*>profiles content media_path media_type
    post_likes post_id>posts user_id*>profiles
    saved_posts post_id>posts user_id*>profiles
    post_comments id post_id>posts author_id*>profiles body
    content_reports id reporter_id*>profiles target_type target_user_id post_id reason details
    conversations id user_a>profiles user_b>profiles
    conversation_hides conversation_id>conversations user_id*>profiles
    messages id conversation_id>conversations sender_id*>profiles body message_type media_path shared_post_id
    """.trimIndent().lines().associate { line -> line.substringBefore(' ') to line.split(' ').drop(1) }
private fun name(spec: String) = spec.takeWhile { it.isLetter() || it == '_' }
private val COLUMNS = SCHEMA.mapValues { (_, specs) -> specs.map(::name) + "created_at" }
private val OWNER = SCHEMA.mapNotNull { (table, specs) -> specs.find { '*' in it }?.let { table to name(it) } }.toMap()
private val FKS = SCHEMA.flatMap { (table, specs) ->
    specs.filter { '>' in it }.map { ForeignKey(table, name(it), it.substringAfter('>')) }
}
private val EDITABLE = setOf("display_name", "bio", "avatar_url", "banner_url")
private val AUTHOR = listOf("username", "display_name", "avatar_url")

// One certificate per JVM: trust may be initialised only once, and each Robolectric sandbox reloads this class.
@Synchronized
private fun certificate(): HeldCertificate {
    System.getProperty("supabase.standin.pem")?.let { return HeldCertificate.decode(it) }
    val held = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    val keyStore = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("localhost", held.certificate) }
    val file = File.createTempFile("supabase-standin", ".jks").apply { deleteOnExit() }
    file.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
    System.setProperty("supabase.standin.pem", held.certificatePem() + held.privateKeyPkcs8Pem())
    return held
}
