/*
 * Converts a bound service's IBinder into IRemoteInterface through the AIDL Stub, packaged as a
 * reusable (IBinder) -> IRemoteInterface function object.
 */
package app.vpn

import android.os.IBinder
import io.telnerio.app.service.IRemoteInterface

internal object RemoteInterfaceConverter : Function1<IBinder, IRemoteInterface> {
    override fun invoke(binder: IBinder): IRemoteInterface {
        return IRemoteInterface.Stub.asInterface(binder)
    }
}
