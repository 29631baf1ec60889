package io.telnerio.app.service;

interface IResultInterface {
    void onResult(String operationId, boolean success, long runTime, String errorCode);
}
