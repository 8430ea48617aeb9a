package com.ixtevik.shiftcalendar.ui;

/** What the notebook list shows of a note; a private note shows neither its title nor its text. */
final class NotebookPrivacy {
    private NotebookPrivacy() {}

    static String listTitle(String title, boolean privateNote) {
        return privateNote ? "یادداشت خصوصی" : title;
    }

    /** "" means the list shows no preview row. */
    static String listPreview(String body, boolean privateNote) {
        return privateNote ? "" : body.trim();
    }
}
