/*
 * Serves the customer app's HTTP API from in-memory records. serve picks the first route whose
 * method matches and whose regex matches the whole path, keeps the match in the call's m and runs
 * that route's handler, whose return value is the response. me maps the call's token, issued by
 * login, to a customer or throws Fail 401, and rule turns a failed check into Fail 400 with its
 * message. Records are changed in place, seq gives every new id and upload name, and orderView
 * drops the PARTS keys from an order.
 */
package com.pritarel.stubs.backend

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID

/** The replacement's state (the seed's tables, log-in tokens, stored files) and its route table. */
class Backend(private val db: Rec) {
    private val tokens = HashMap<String, Long>()
    private var seq = 10_000L
    private val files = db.rec("files").mapValuesTo(HashMap()) { StoredFile("image/png", Base64.getDecoder().decode(it.value as String)) }
    private val customers get() = db.recs("customers")
    private val storesA get() = db.recs("storesA")
    private val orders get() = db.recs("orders")
    private val refunds get() = db.recs("refunds")

    private class Route(val method: String, pattern: String, val run: (Call) -> Any?) {
        val regex = Regex(pattern)
    }

    private val routes = listOf(
        Route("POST", "/api/auth/login") { login(it) },
        Route("GET", "/api/me") { c -> me(c).let { mapOf("user" to user(it), "profile" to profile(it)) } },
        Route("GET", "/api/d/profile") { c -> me(c).let { mapOf("profile" to profile(it), "addresses" to addressesOf(it)) } },
        Route("PUT", "/api/d/profile") { updateProfile(it) },
        Route("GET", "/api/d/addresses") { c -> mapOf("list" to addressesOf(me(c))) },
        Route("POST", "/api/d/addresses") { addAddress(it) },
        Route("DELETE", "/api/d/addresses/(\\d+)") { c ->
            db.recs("addresses").removeIf { it.l("id") == c.id() && it.l("customerId") == me(c).l("id") }
            mapOf("list" to addressesOf(me(c)))
        },
        Route("GET", "/api/d/stores") { c -> stores(c.query["keyword"].orEmpty().trim()) },
        Route("GET", "/api/d/stores/qr") { c -> storeQr(c.query["token"].orEmpty()) },
        Route("GET", "/api/d/stores/(\\d+)/token") { c -> mapOf("token" to storeA(c.id())["qrToken"]) },
        Route("GET", "/api/d/store-b/(\\d+)") { c -> storeBHome(c.id()) },
        Route("GET", "/api/d/reviews") { myReviews(it) },
        Route("POST", "/api/d/orders/(\\d+)/reviews") { submitReview(it) },
        Route("POST", "/api/d/orders/(\\d+)/follow-up") { followUp(it) },
        Route("GET", "/api/d/refunds") { c -> mapOf("list" to refunds.filter { it.l("customerId") == me(c).l("id") }) },
        Route("POST", "/api/d/refunds") { applyRefund(it) },
        Route("GET", "/api/d/orders/(\\d+)/logs") { c -> mapOf("list" to order(c).list("logs")) },
        Route("GET", "/api/d/orders/(\\d+)/location-change") { c -> mapOf("request" to order(c).recs("locationChanges").lastOrNull()) },
        Route("POST", "/api/d/orders/(\\d+)/location-change") { applyLocationChange(it) },
        Route("GET", "/api/d/confirm-notices") { mapOf("list" to db.recs("confirmNotices")) },
        Route("PUT", "/api/d/orders/(\\d+)/contact") { saveContact(it) },
        Route("POST", "/api/d/orders/(\\d+)/shoot-time") { appointShootTime(it) },
        Route("POST", "/api/d/orders/(\\d+)/withdraw") { withdraw(it) },
        Route("POST", "/api/d/orders/(\\d+)/confirm/(confirm_makeup|confirm_complete|confirm_retouch)") { confirm(it) },
        Route("POST", "/api/d/self-orders") { mapOf("order" to orderView(createStoreOrder(it))) },
        Route("POST", "/api/d/self-tickets") { c ->
            val b = c.body
            mapOf("order" to orderView(createTicket(c, b.l("storeAId"), b.l("onlinePackageId"), b.s("makeupTime"), b["evidence"])))
        },
        Route("PUT", "/api/d/self-tickets/(\\d+)") { c -> mapOf("order" to orderView(updateTicket(c, c.body.s("makeupTime"), c.body["evidence"]))) },
        // Reading a screenshot needs recognition the replacement doesn't have: it never matches.
        Route("POST", "/api/d/self-tickets/recognize") { c -> me(c); mapOf("matched" to false) },
        Route("POST", "/api/online-packages/match") { c -> me(c); mapOf("implemented" to false) },
        Route("GET", "/api/orders") { listOrders(it) },
        Route("GET", "/api/orders/(\\d+)") { detail(order(it)) },
        Route("POST", "/api/orders/(\\d+)/resubmit-verify") { c ->
            mapOf("orderId" to updateTicket(c, c.body.s("shootTime"), c.body["verifyEvidence"])["id"])
        },
        Route("POST", "/api/orders/d-redeem") { c ->
            val b = c.body
            mapOf("orderId" to createTicket(c, b.l("aStoreId"), b.l("packageId"), b.s("shootTime"), b["verifyEvidence"])["id"])
        },
        Route("GET", "/api/notifications") { c ->
            mapOf("list" to notificationsOf(c).filter { c.query["unread"] != "true" || !it.b("read") })
        },
        Route("GET", "/api/notifications/unread-count") { c -> mapOf("total" to notificationsOf(c).count { !it.b("read") }) },
        Route("GET", "/api/announcements") { c -> mapOf("list" to db.recs("announcements").filter { it.s("role") == c.query["role"] }) },
        Route("POST", "/api/consumer/redeem/preview") { redeemPreview(it) },
        Route("POST", "/api/upload") { c ->
            me(c)
            rule(c.raw.isNotEmpty(), "图片为空")
            mapOf("url" to save(c.query["kind"].orEmpty(), c.contentType.ifBlank { "image/jpeg" }, c.raw))
        },
        Route("GET", "/uploads/([\\w.-]+)") { c -> files[c.m.groupValues[1]] ?: throw Fail(404, "文件不存在") },
        // Shared screens: Messages (mark read), ResetPassword, Feedback, Agreement, Guide.
        Route("POST", "/api/notifications/(\\d+)/read") { c ->
            val mine = notificationsOf(c)
            mine.filter { it.l("id") == c.id() }.forEach { it["read"] = true }
            mapOf("total" to mine.count { !it.b("read") })
        },
        Route("POST", "/api/auth/password") { changePassword(it) },
        Route("POST", "/api/feedback") { c ->
            val u = me(c)
            rule(c.body.s("content").isNotBlank(), "请填写反馈内容")
            db.recs("feedbacks").add(linkedMapOf("id" to ++seq, "customerId" to u["id"], "content" to c.body.s("content").trim(), "createdAt" to iso()))
            mapOf("ok" to true)
        },
        Route("GET", "/api/agreements/(\\w+)") { c -> textDoc("agreements", "kind", c.m.groupValues[1]) },
        Route("GET", "/api/guides/(\\w+)") { c -> textDoc("guides", "role", c.m.groupValues[1]) },
    )

    fun serve(c: Call): Any? {
        val route = routes.firstOrNull { r -> r.method == c.method && r.regex.matchEntire(c.path)?.also { c.m = it } != null }
            ?: throw Fail(404, "接口不存在：${c.method} ${c.path}")
        return route.run(c)
    }

    // —— log-in, profile, addresses ——
    private fun me(c: Call): Rec = c.token?.let { tokens[it] }?.let { id -> customers.firstOrNull { it.l("id") == id } }
        ?: throw Fail(401, "登录已失效，请重新登录")

    private fun login(c: Call): Any {
        val u = customers.firstOrNull { it.s("phone") == c.body.s("phone") && it.s("password") == c.body.s("password") }
            ?: throw Fail(400, "手机号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.l("id")
        return mapOf("token" to token, "user" to user(u), "profile" to profile(u))
    }

    private fun user(u: Rec) = mapOf("id" to u["id"], "phone" to u["phone"], "name" to u["name"], "role" to "D", "dstoreId" to u["dstoreId"])
    private fun profile(u: Rec) = mapOf("phone" to u["phone"], "name" to u["name"], "avatar" to u["avatar"], "intro" to u["intro"])

    private fun updateProfile(c: Call): Any {
        val u = me(c)
        rule(c.body.s("name").isNotBlank(), "请填写昵称")
        u["name"] = c.body.s("name").trim()
        u["avatar"] = c.body.s("avatar")
        u["intro"] = c.body.s("intro").trim()
        return mapOf("profile" to profile(u))
    }

    private fun addressesOf(u: Rec) = db.recs("addresses").filter { it.l("customerId") == u.l("id") }

    private fun addAddress(c: Call): Any {
        val u = me(c)
        val b = c.body
        rule(b.s("name").isNotBlank(), "请填写收件人")
        rule(PHONE.matches(b.s("phone")), "请填写正确的手机号")
        rule(b.s("detail").isNotBlank(), "请填写详细地址")
        rule(addressesOf(u).size < 10, "最多保存 10 个地址")
        db.recs("addresses").add(linkedMapOf("id" to ++seq, "customerId" to u["id"], "name" to b.s("name"),
            "phone" to b.s("phone"), "region" to b.s("region"), "detail" to b.s("detail")))
        return mapOf("list" to addressesOf(u))
    }

    // —— stores ——
    private fun storeA(id: Long) = storesA.firstOrNull { it.l("id") == id } ?: throw Fail(404, "门店不存在")
    private fun storeByToken(token: String) = storesA.firstOrNull { token.isNotBlank() && it.s("qrToken") == token }
        ?: throw Fail(404, "门店二维码无效")

    private fun stores(keyword: String) = mapOf("stores" to storesA.filter { s ->
        listOf("name", "address", "locationName").any { s.s(it).contains(keyword, ignoreCase = true) }
    }.map { s ->
        val prices = s.recs("selfPackages").map { it.d("price") }
        mapOf("id" to s["id"], "name" to s["name"], "qrToken" to s["qrToken"], "avatar" to s["avatar"], "address" to s["address"],
            "locationName" to s["locationName"], "rating" to s["rating"], "reviewCount" to s["reviewCount"],
            "packageCount" to prices.size, "minPrice" to prices.minOrNull())
    })

    private fun storeQr(token: String): Any {
        val s = storeByToken(token)
        return mapOf("store" to mapOf("id" to s["id"], "name" to s["name"], "avatar" to s["avatar"]), "open" to s["open"],
            "selfPackages" to s["selfPackages"], "serviceTypes" to db["serviceTypes"], "packages" to s["onlinePackages"])
    }

    /** The scanned store's online packages, prices as text. */
    private fun redeemPreview(c: Call): Any {
        me(c)
        val s = storeByToken(c.body.s("token"))
        fun money(r: Rec) = String.format(Locale.ROOT, "%.2f", r.d("price"))
        return mapOf("store" to mapOf("id" to s["id"], "name" to s["name"], "open" to s["open"]),
            "packages" to s.recs("onlinePackages").map { p ->
                p + mapOf("price" to money(p), "channels" to p.recs("channels").map { ch -> ch + ("price" to money(ch)) })
            })
    }

    private fun storeBHome(id: Long): Any {
        val b = db.recs("storesB").firstOrNull { it.l("id") == id } ?: throw Fail(404, "门店不存在")
        return mapOf("store" to b.filterKeys { it != "packages" }, "rating" to b["rating"], "reviewCount" to b["reviewCount"], "packages" to b["packages"])
    }

    // —— orders ——
    private fun order(c: Call, id: Long = c.id()): Rec {
        val u = me(c)
        return orders.firstOrNull { it.l("id") == id && it.l("customerId") == u.l("id") } ?: throw Fail(404, "订单不存在")
    }

    private fun storeAOf(o: Rec) = storesA.firstOrNull { it.l("id") == o.l("storeAId") }
    private fun storeBOf(o: Rec) = db.recs("storesB").firstOrNull { it.l("id") == o.l("storeBId") }
    private fun photographerOf(o: Rec) = db.recs("photographers").firstOrNull { it.l("id") == o.l("photographerId") }

    /** An order as a list row: without its parts, with store names and album counts. */
    private fun orderView(o: Rec): Rec {
        val d = o.rec("deliveries")
        return LinkedHashMap(o.filterKeys { it !in PARTS }).apply {
            put("storeAName", storeAOf(o)?.get("name"))
            put("storeBName", storeBOf(o)?.get("name"))
            put("albumNegative", d.recs("negative").size)
            put("albumRetouched", d.recs("retouched").size)
            put("albumCover", (d.recs("retouched") + d.recs("negative")).firstOrNull()?.get("url"))
        }
    }

    private fun listOrders(c: Call): Any {
        val u = me(c)
        val mine = orders.filter { it.l("customerId") == u.l("id") }.sortedBy { it.s("createdAt") }
        return mapOf("list" to (if (c.query["sort"] == "asc") mine else mine.reversed()).map(::orderView))
    }

    private fun targets(o: Rec) = listOfNotNull(
        storeBOf(o)?.let { mapOf("type" to "B", "name" to it["name"], "label" to "摄影店") },
        storeAOf(o)?.let { mapOf("type" to "A", "name" to it["name"], "label" to "妆造店") },
        photographerOf(o)?.let { mapOf("type" to "C", "name" to it["name"], "label" to "摄影师") },
    )

    private fun detail(o: Rec): Any = mapOf(
        "order" to orderView(o),
        "deliveries" to o.rec("deliveries"),
        "storeA" to storeAOf(o)?.filterKeys { it != "selfPackages" && it != "onlinePackages" },
        "storeB" to storeBOf(o)?.filterKeys { it != "packages" },
        "packageInfo" to o["package"],
        "photographer" to photographerOf(o),
        "reviews" to o.list("reviews"),
        "confirmations" to o.list("confirmations"),
        "reviewInfo" to if (o.s("status") in REVIEWABLE) {
            mapOf("pending" to targets(o).filter { t -> o.recs("reviews").none { it.s("targetType") == t["type"] } })
        } else null,
        "services" to listOfNotNull(
            storeAOf(o)?.let { mapOf("role" to "A", "name" to it["name"], "wechat" to it["wechat"], "phone" to it["phone"]) },
            storeBOf(o)?.let { mapOf("role" to "B", "name" to it["name"], "wechat" to it["serviceWechat"], "phone" to it["phone"]) },
        ),
    )

    private fun newOrder(c: Call, store: Rec, status: String, fields: Map<String, Any?>): Rec {
        val u = me(c)
        val b = c.body
        rule(store.b("open"), "门店暂停接单")
        rule(b.s("customerName").isNotBlank(), "请填写您的姓名")
        val id = ++seq
        val o: Rec = linkedMapOf("id" to id, "orderNo" to "D" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + id,
            "customerId" to u["id"], "status" to status, "storeAId" to store["id"], "customerName" to b.s("customerName").trim(),
            "customerBackupPhone" to b.s("customerBackupPhone").trim(), "customerWechat" to b.s("customerWechat").trim(),
            "shootLocations" to b["shootLocations"], "createdAt" to iso())
        o.putAll(fields)
        orders.add(o)
        log(o, "create", "创建订单")
        return o
    }

    /** An order for one of the store's own packages; paid at the store. */
    private fun createStoreOrder(c: Call): Rec {
        val store = storeA(c.body.l("storeAId"))
        val pkg = store.recs("selfPackages").firstOrNull { it.l("id") == c.body.l("storeAPackageId") } ?: throw Fail(404, "套餐不存在或已下架")
        return newOrder(c, store, "pending_payment", mapOf("serviceType" to pkg["serviceType"], "packageName" to pkg["name"],
            "packageCover" to pkg["cover"], "amount" to pkg["price"], "makeupTime" to c.body.s("makeupTime"),
            "package" to mapOf("locations" to pkg["locations"], "includes" to pkg["includes"])))
    }

    /** A self-service order for an online (group-buy) package, by package or channel-binding id; the store verifies it. */
    private fun createTicket(c: Call, storeId: Long, packageId: Long, time: String, evidence: Any?): Rec {
        val store = storeA(storeId)
        val pkg = store.recs("onlinePackages").firstOrNull { p -> p.l("id") == packageId || p.recs("channels").any { it.l("id") == packageId } }
            ?: throw Fail(400, "请选择您购买的套餐")
        val priced = pkg.recs("channels").firstOrNull { it.l("id") == packageId } ?: pkg
        rule(hasEvidence(evidence), "请上传核验截图")
        return newOrder(c, store, "pending_verify", mapOf("verifyStatus" to "pending", "serviceType" to pkg.s("serviceType").ifBlank { "makeup" },
            "packageName" to pkg["name"], "packageCover" to pkg["coverUrl"], "amount" to priced["price"], "channel" to priced["channel"],
            "makeupTime" to time, "verifyEvidence" to evidence, "customerAccount" to c.body["customerAccount"], "aiMismatch" to c.body["aiMismatch"],
            "package" to mapOf("locations" to pkg["locations"], "includes" to pkg["description"])))
    }

    private fun updateTicket(c: Call, time: String, evidence: Any?): Rec {
        val o = order(c)
        val b = c.body
        rule(o.s("status") == "pending_verify", "订单已不在待核验状态，无法修改")
        rule(b.s("customerName").isNotBlank(), "请填写您的姓名")
        rule(hasEvidence(evidence), "请上传核验截图")
        o.putAll(mapOf("customerName" to b.s("customerName").trim(), "customerBackupPhone" to b.s("customerBackupPhone").trim(),
            "customerWechat" to b.s("customerWechat").trim(), "makeupTime" to time, "shootLocations" to b["shootLocations"],
            "verifyEvidence" to evidence, "verifyStatus" to "pending", "verifyRejectReason" to ""))
        log(o, "edit", "修改核验资料")
        return o
    }

    private fun hasEvidence(evidence: Any?) = (evidence as? List<*>).orEmpty().any { (it as? Map<*, *>)?.get("url")?.toString()?.isNotBlank() == true }

    private fun saveContact(c: Call): Any {
        val o = order(c)
        val phone = c.body.s("customerBackupPhone").trim()
        rule(phone.isEmpty() || PHONE.matches(phone), "请填写正确的备用手机号")
        o["customerWechat"] = c.body.s("customerWechat").trim()
        o["customerBackupPhone"] = phone
        log(o, "edit", "更新联系方式")
        return mapOf("order" to orderView(o))
    }

    private fun appointShootTime(c: Call): Any {
        val o = order(c)
        val mode = c.body.s("mode")
        val time = c.body.s("time")
        rule(o.s("status") in ACTIVE, "当前订单状态不可预约拍摄时间")
        rule(mode == "negotiate" || (mode == "specific" && Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$").matches(time)), "请选择拍摄日期与时间")
        if (mode == "specific") o["shootTime"] = time
        o["shootAppointedAt"] = iso()
        log(o, "shoot_time", if (mode == "specific") "预约拍摄时间 $time" else "与摄影师商议拍摄时间")
        return mapOf("order" to orderView(o))
    }

    private fun applyLocationChange(c: Call): Any {
        val o = order(c)
        val b = c.body
        rule(o.s("status") in ACTIVE, "当前订单状态不可更换拍摄地点")
        rule(o.recs("locationChanges").none { it.s("status") == "pending" }, "已有待处理的更换申请")
        rule(b.s("address").isNotBlank(), "请选择要更换的地点")
        val request = linkedMapOf("id" to ++seq, "status" to "pending", "name" to b["name"], "address" to b["address"],
            "lat" to b["lat"], "lng" to b["lng"], "reason" to b.s("reason"), "createdAt" to iso())
        o.recs("locationChanges").add(request)
        log(o, "location_change_apply", "申请更换拍摄地点：${b.s("name")}")
        return mapOf("request" to request)
    }

    private fun withdraw(c: Call): Any {
        val o = order(c)
        rule(o.s("status") == "pending_verify", "仅待核验的订单可撤回")
        o["status"] = "cancelled"
        log(o, "cancel", "撤回核验单")
        return mapOf("order" to orderView(o))
    }

    /** Signs one of the three confirmations; complete → pending_select, retouch → pending_review. */
    private fun confirm(c: Call): Any {
        val o = order(c)
        val step = c.m.groupValues[2]
        val b = c.body
        rule(b.b("readNotice") && b.b("agreed"), "请阅读并同意确认书")
        rule(b.s("signerName").isNotBlank(), "请填写签署人姓名")
        rule(b.s("signatureDataUri").isNotBlank(), "请先手写签名")
        rule(o.recs("confirmations").none { it.s("step") == step }, "该确认书已签署")
        when (step) {
            "confirm_makeup" -> rule(o.s("makeupStartedAt").isNotEmpty(), "妆造尚未开始")
            "confirm_complete" -> {
                rule(o.s("status") == "shooting", "当前状态不可签署该确认书")
                o["status"] = "pending_select"
            }
            else -> {
                rule(o.s("status") == "pending_retouch", "当前状态不可签署该确认书")
                o["status"] = "pending_review"
            }
        }
        val notice = db.recs("confirmNotices").firstOrNull { it.s("step") == step }
        o.recs("confirmations").add(linkedMapOf("step" to step, "signerName" to b.s("signerName").trim(), "signedAt" to minute(),
            "signatureImage" to saveDataUri(b.s("signatureDataUri"), "sign"), "noticeVersion" to notice?.get("version")))
        log(o, step, "签署《${notice?.s("title").orEmpty()}》")
        return mapOf("order" to orderView(o))
    }

    // —— reviews, follow-ups, refunds ——
    private fun myReviews(c: Call): Any {
        val u = me(c)
        val list = orders.filter { it.l("customerId") == u.l("id") }
            .flatMap { o -> o.recs("reviews").map { it + ("order" to orderView(o)) } }
            .sortedByDescending { it["createdAt"].toString() }
        return mapOf("list" to list, "count" to list.size)
    }

    private fun submitReview(c: Call): Any {
        val o = order(c)
        val names = targets(o).associate { it["type"] to it["name"] }
        val given = c.body.recs("targets")
        rule(o.s("status") in REVIEWABLE, "当前订单不可评价")
        rule(given.isNotEmpty(), "请至少为一个对象评分")
        for (t in given) {
            rule(t.s("targetType") in names, "评价对象不存在")
            rule(o.recs("reviews").none { it.s("targetType") == t.s("targetType") }, "该对象已评价")
            rule(t.l("stars") in 1..5, "请为评价对象打分")
        }
        for (t in given) {
            o.recs("reviews").add(linkedMapOf("id" to ++seq, "targetType" to t.s("targetType"), "targetName" to names[t.s("targetType")],
                "stars" to t.l("stars"), "subRatings" to t["subScores"], "hiddenDims" to emptyList<String>(), "content" to t.s("content").trim(),
                "images" to t.list("images").map { saveDataUri(it.toString(), "review") }, "reply" to "", "createdAt" to iso()))
        }
        if (o.s("status") == "pending_review") { o["status"] = "completed"; notice(o, "order_completed", "订单已完成", "感谢您的评价") }
        log(o, "review", "评价本次服务")
        return mapOf("order" to orderView(o))
    }

    private fun followUp(c: Call): Any {
        val o = order(c)
        val content = c.body.s("content").trim()
        rule(o.recs("reviews").isNotEmpty(), "请先评价后再追评")
        rule(o.s("followUp").isEmpty(), "已追评过")
        rule(content.isNotEmpty(), "请填写追评内容")
        o["followUp"] = content
        o["followUpAt"] = minute()
        return mapOf("order" to orderView(o))
    }

    private fun applyRefund(c: Call): Any {
        val o = order(c, c.body.l("orderId"))
        val reason = c.body.s("reason").trim()
        rule(o.s("status") in setOf("pending_dispatch", "pending_shoot"), "当前订单状态不可申请退款")
        rule(refunds.none { it.l("orderId") == o.l("id") }, "该订单已申请过退款")
        rule(reason.isNotEmpty(), "请填写退款原因")
        val v = orderView(o)
        refunds.add(linkedMapOf("id" to ++seq, "customerId" to o["customerId"], "orderId" to o["id"], "orderNo" to o["orderNo"],
            "amount" to o["amount"], "shootTime" to o["shootTime"], "customerName" to o["customerName"], "packageName" to o["packageName"],
            "storeBName" to v["storeBName"], "storeAName" to v["storeAName"], "reason" to reason, "status" to "pending", "createdAt" to minute()))
        log(o, "refund", "申请退款：$reason")
        return mapOf("list" to refunds.filter { it.l("customerId") == o.l("customerId") })
    }

    // —— password, agreements, guides (shared screens) ——
    /** Without oldPassword (the forced reset after log-in) only the new one is checked. */
    private fun changePassword(c: Call): Any {
        val u = me(c)
        val b = c.body
        rule(b["oldPassword"] == null || b.s("oldPassword") == u.s("password"), "原密码错误")
        rule(b.s("newPassword").isNotBlank(), "请输入新密码")
        u["password"] = b.s("newPassword")
        return mapOf("ok" to true)
    }

    private fun textDoc(table: String, key: String, value: String) =
        db.recs(table).firstOrNull { it.s(key) == value } ?: throw Fail(404, "内容不存在")

    // —— customer's own pages (home to-do): a review that completes the order leaves the customer a notice ——
    private fun notice(o: Rec, type: String, title: String, content: String) = db.recs("notifications").add(linkedMapOf("id" to ++seq,
        "customerId" to o["customerId"], "type" to type, "refId" to o["id"], "title" to title, "content" to content, "read" to false))

    // —— notifications, files, helpers ——
    private fun notificationsOf(c: Call) = me(c).let { u -> db.recs("notifications").filter { it.l("customerId") == u.l("id") } }

    private fun save(kind: String, type: String, bytes: ByteArray): String {
        val name = kind.filter { it.isLetterOrDigit() }.ifBlank { "image" } + "-" + (++seq) + "." +
            type.substringAfter('/').substringBefore(';').filter { it.isLetterOrDigit() }.ifBlank { "bin" }
        files[name] = StoredFile(type, bytes)
        return "/uploads/$name"
    }

    /** A data URI is kept as a file and replaced by its URL; anything else stays as it is. */
    private fun saveDataUri(v: String, kind: String): String =
        if (!v.startsWith("data:")) v
        else save(kind, v.removePrefix("data:").substringBefore(',').substringBefore(';'), Base64.getDecoder().decode(v.substringAfter(',')))

    private fun log(o: Rec, action: String, content: String) {
        val t = iso()
        o.list("logs").add(linkedMapOf("action" to action, "createdAt" to t, "operatorRole" to "D",
            "operatorName" to o.s("customerName"), "content" to content))
        o["updatedAt"] = t
    }

    private fun rule(ok: Boolean, message: String) {
        if (!ok) throw Fail(400, message)
    }

    private fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8))
    private fun iso() = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))
    private fun minute() = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    private companion object {
        val PHONE = Regex("^1\\d{10}$")
        val PARTS = setOf("customerId", "deliveries", "package", "confirmations", "logs", "reviews", "locationChanges")
        val ACTIVE = setOf("pending_dispatch", "pending_shoot", "arrived")
        val REVIEWABLE = setOf("pending_review", "completed")
    }
}
