/*
 * Serializable payload that pairs a list of TemplateItem entries with a tier string.
 */
package app.milavia.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class TemplatesResponse(
    val templates: List<TemplateItem>,
    val tier: String,
)
