package com.selvetix.group.model.dto;

/**
 * How this launch relates to the last one, from the stored app version (CorpEngine): the same
 * version, no stored version, or a different one.
 */
public enum AppStatus {
    Normal,
    NewInstall,
    Update
}
