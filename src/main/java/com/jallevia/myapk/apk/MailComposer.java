package com.jallevia.myapk.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's mail or share apps with a prepared text.
 */
public class MailComposer {

    /**
     * Shares body as plain text (e.g. the numbered list of Play-Store links) through any app
     * that takes text.
     */
    public void compose(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens a mail to mailAddress with the given subject and content, for the mail apps only.
     */
    public void send(Context context, String mailAddress, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailAddress));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
