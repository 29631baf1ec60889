package io.telnerio.app.service.models;

parcelable NotificationParams;
