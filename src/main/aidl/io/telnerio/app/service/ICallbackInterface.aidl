package io.telnerio.app.service;

interface ICallbackInterface {
    void onResult(in byte[] data, boolean isFinal);
    void onError(String errorCode);
}
