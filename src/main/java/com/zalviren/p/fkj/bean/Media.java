/*
 * Attachment kinds; Attachment.getMedia matches them by name.
 */
package com.zalviren.p.fkj.bean;

/**
 * Kind of an attachment; Attachment.type holds the name, e.g. "IMAGE".
 */
public enum Media {
    IMAGE,
    PICTURE,
    AUDIO,
    VIDEO,
    MUSIC
}
