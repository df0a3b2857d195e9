/*
 * A thin suspend wrapper that lets UI code refresh entitlements through EntitlementsManager.
 */
package app.milavia.ui

import app.milavia.data.remote.EntitlementsManager

internal suspend fun refreshEntitlements() {
    EntitlementsManager.refresh()
}
