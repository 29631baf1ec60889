/*
 * Holds one operation's outcome, with run time and error code optional.
 */
package io.telnerio.app.service

data class ServiceOperationResult(
    val operationId: String,
    val success: Boolean,
    val runTime: Long = 0,
    val errorCode: String = "",
)
