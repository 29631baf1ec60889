package app.vpn

internal suspend fun serviceGatewayCoroutine() {
                                // This only resets the service client's event listener. It does
                                // not stop the VPN.
                                VpnServiceClient.setEventListener(null)
                            }
