package app.milavia.ui

/**
 * Sealed, so a when over the result needs no else branch.
 */
sealed class RedeemResult {
    data class Success(val periodEnd: String) : RedeemResult()
    data class Error(val message: String) : RedeemResult()
}
