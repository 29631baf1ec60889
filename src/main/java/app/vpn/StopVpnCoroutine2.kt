package app.vpn

internal suspend fun stopVpnCoroutine2(controller: VpnManager, tag: String, mode: VpnState, timeoutMillis: Long): VpnOperationResult {
                            val aidlResult = VpnServiceClient.stopVpn(tag)
                            if (aidlResult.success) {
                                return VpnOperationResult(tag, "stop", "stopped", true, null, 0L)
                            }
                            // On failure the caller's mode, lowercased, is reported as the state,
                            // and timeoutMillis fills the field that start uses for runTime. An
                            // empty error code becomes VPN_STOP_FAILED.
                            return VpnOperationResult(tag, "stop", mode.name.lowercase(), false, if (aidlResult.errorCode.isNotEmpty()) aidlResult.errorCode else "VPN_STOP_FAILED", timeoutMillis)
                        }
