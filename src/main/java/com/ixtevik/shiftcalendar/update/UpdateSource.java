package com.ixtevik.shiftcalendar.update;

/** Where app updates come from; the label is shown in the source choice and the update centre. */
public enum UpdateSource {
    ASK("انتخاب در اولین اجرا"),
    DIRECT("دریافت مستقیم از سایت برنامه"),
    BAZAAR("بازار"),
    MYKET("مایکت"),
    GALAXY("Galaxy Store"),
    GOOGLE_PLAY("گوگل‌پلی");

    public final String label;

    UpdateSource(String label) {
        this.label = label;
    }
}
