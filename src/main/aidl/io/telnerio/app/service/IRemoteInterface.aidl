package io.telnerio.app.service;

import io.telnerio.app.service.ICallbackInterface;
import io.telnerio.app.service.IEventInterface;
import io.telnerio.app.service.IResultInterface;
import io.telnerio.app.service.models.NotificationParams;
import io.telnerio.app.service.models.VpnOptions;

interface IRemoteInterface {
    void invokeAction(String data, ICallbackInterface callback);
    void startService(String operationId, in VpnOptions options, long runTime, IResultInterface callback);
    void stopService(String operationId, IResultInterface callback);
    void updateNotificationParams(in NotificationParams params);
    void setEventListener(IEventInterface listener);
    long getRunTime();
    void setEnabled(boolean enabled);
    void send(String key, IEventInterface listener);
    void setCrashlytics(boolean enabled);
}
