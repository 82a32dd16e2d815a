/*
 * Holds optional share title, subject and text, each possibly null; ShareManager adds only the
 * non-null ones as intent extras.
 */
package com.altelix.android.util;

/**
 * Provides a DataSource for Sharing Images
 */
public final class ShareData {
    public final String title;
    public final String subject;
    public final String text;

    public ShareData() {
        this(null, null, null);
    }

    public ShareData(final String title, final String subject, final String text) {
        this.title = title;
        this.subject = subject;
        this.text = text;
    }
}
