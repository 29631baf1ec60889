package io.telnerio.app.service;

interface IEventInterface {
    void onEvent(String id, in byte[] data, boolean isLast);
}
