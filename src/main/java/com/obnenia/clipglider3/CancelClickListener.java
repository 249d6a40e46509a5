/*
 * Dialog button handler whose click only cancels its dialog; FileDownloader's blocked-download
 * warning uses it as the OK button.
 */
package com.obnenia.clipglider3;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    CancelClickListener(FileDownloader fileDownloader) {
        this.downloader = fileDownloader;
    }

    final  FileDownloader downloader;
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
