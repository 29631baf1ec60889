package app.result

/**
 * What VpnController.startVpn decided under the lock: an answer at once, a start to join, or a
 * new start.
 */
abstract class StartResult
