/*
 * Bundles raw file bytes with their MIME type and file extension.
 */
package com.solrovo.beta.data.model

data class UploadPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val extension: String,
)
