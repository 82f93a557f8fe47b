package com.selvetix.group.model.event;

/**
 * Posted on the default EventBus by DeviceApp.switch_language_context after the app language
 * has been changed, so open screens can reload their texts.
 */
public class SwitchLanguageEvent {
}
