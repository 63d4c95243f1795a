package com.pritarel.app.ui.nav

/**
 * Navigation destinations. Destinations without arguments are `data object`s,
 * destinations with arguments are `data class`es.
 */
sealed interface Route {

    // ── Authentication ────────────────────────────────────────
    data object Login : Route
    /**
     * Route is sealed, so adding a subtype breaks every exhaustive `when` over Route until that
     * subtype is handled.
     */
    data object Register : Route
    // Password reset; `force` defaults to true.
    data class ResetPassword(val force: Boolean = true) : Route

    data object Home : Route
    data object Mine : Route
    data object Messages : Route
    data object Orders : Route
    data object Refunds : Route
    data object NewOrder : Route
    /**
     * OrderDetail is a data class, so two instances with the same id are equal and hash alike.
     * Anything that compares routes sees OrderDetail(5) twice as the same destination.
     */
    data class OrderDetail(val id: Long) : Route

    // ── B side ───────────────────────────────────────────
    data object BHome : Route
    data object BOrders : Route
    data class BOrderDetail(val id: Long) : Route
    /**
     * BOrderDetail and BOrderTransfer both wrap a single id: Long, but they are distinct types, so
     * equality and `is` checks never mix them up.
     */
    data class BOrderTransfer(val id: Long) : Route
    data object BPhotographers : Route
    data class BPhotographerDetail(val photographerId: Long) : Route
    data object BMine : Route
    data object BReviews : Route
    data object BNewOrder : Route
    data object BDispatch : Route
    data object BMessages : Route
    data object BStoreEdit : Route

    // ── C side ──────────────────────────────────────────────────────
    data object CHome : Route
    data object CMyOrders : Route
    data object CMessages : Route
    data object CMine : Route

    data object CRetoucher : Route
    data object CRetoucherEarnings : Route
    data class CRetoucherTask(val orderId: Long) : Route
    data class COrderDetail(val id: Long) : Route
    data object CProfileEdit : Route
    data object CStoreManage : Route

    data object COrdersReviews : Route
    data object CBills : Route

    data object Cooperation : Route

    // ── D side ──────────────────────────────────────────────────────
    data object DHome : Route
    data object DMine : Route
    data object DAlbums : Route
    // Order list tab; defaults to "ongoing".
    data class DMyOrders(val tab: String = "ongoing") : Route
    data object DMyReviews : Route
    data object DAddresses : Route
    data object DAfterSales : Route
    data object DStoreHome : Route
    data class DOrderDetail(val id: Long) : Route
    /**
     * Both arguments are plain Longs, so swapping storeAId and storeAPackageId still compiles.
     * Pass them by name.
     */
    data class DStoreOrder(val storeAId: Long, val storeAPackageId: Long) : Route
    data class DStoreB(val id: Long) : Route
    data class DReview(val id: Long) : Route
    data object DProfileEdit : Route
    data object DScan : Route

    data class DAlbumDetail(val id: Long) : Route

    data object DCityPick : Route

    // ── A side ─────────────────────────────────────────────────
    data class AVerify(val openId: Long = 0L) : Route
    data object ANewOrders : Route
    data object AOnlineConfig : Route
    data object ASelfPackages : Route

    // ── Shared ───────────────────────────────────────────────────────
    data object StaffManage : Route
    data object Bills : Route
    // Agreement page identified by `kind`.
    data class Agreement(val kind: String) : Route

    data object Account : Route
    data object Feedback : Route
    data object Settings : Route
    /**
     * role is a free String that defaults to "A". This declaration does not restrict its values.
     */
    data class Guide(val role: String = "A") : Route

    /**
     * Map location picker; `initialJson` is optional and null when no initial location is given.
     */
    data class LocationPicker(val initialJson: String? = null) : Route
    /**
     * Location preview for a named point at the given coordinates.
     */
    data class LocationPreview(val name: String, val lat: Double, val lng: Double) : Route
    data class StoreDetail(val storeBId: Long) : Route
    /**
     * Generic approval list: items are loaded from `listPath` and approved or rejected
     * through `approvePath` / `rejectPath`; `reasonNeeded` tells whether a reason is required.
     */
    data class BApprovals(
        val title: String,
        val listPath: String,
        val approvePath: String,
        val rejectPath: String,
        val reasonNeeded: Boolean,
    ) : Route

    /**
     * Self-service order; all arguments are optional.
     */
    data class DSelfOrder(
        val storeAId: Long = 0,
        val editOrderId: Long = 0,
        val autoScan: Boolean = false,
        val token: String = "",
    ) : Route

    // Generic placeholder page with a title and a note.
    data class Placeholder(val title: String, val note: String) : Route
}
