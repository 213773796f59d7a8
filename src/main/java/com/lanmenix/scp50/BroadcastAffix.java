/*
 * Streams the attachment straight into a file while counting progress. onCreate reads the extras,
 * shows the name and size and picks the target file. onCommunication runs on Utility's worker
 * thread, opens the file and runs the download, and HttpRequest hands each block to
 * onReadProgress, which writes it and updates the bar. The outcome, including any write error,
 * decides between onSucceed, which shows the open button, and onFailed, which deletes the file.
 */
package com.lanmenix.scp50;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnReadProgressListener;
import com.lanmenix.util.Command;
import com.lanmenix.util.HttpRequest;
import com.lanmenix.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a notice's attachment (extras FileID, AffixName, AffixLength) through DownloadFile
 * into the app's download folder, showing the progress, then offers to open it.
 */
public class BroadcastAffix extends BaseActivity implements OnCommunicationListener,
        OnReadProgressListener, View.OnClickListener {
    private Utility utility;
    private String fileID;
    private File file;
    private OutputStream outputStream;
    /**
     * Set by onReadProgress when a block can't be written; it turns a finished download into a
     * failure.
     */
    private boolean writeFailed;
    private long totalSize;
    private long currentSize;
    private ProgressBar progressBar;
    private TextView stateTV;
    private View openBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_affix);
        setTitleParams(getString(R.string.broadcast_affix_title));
        utility = new Utility(this);
        Intent intent = getIntent();
        fileID = intent.getStringExtra("FileID");
        String name = intent.getStringExtra("AffixName");
        String length = intent.getStringExtra("AffixLength");
        // Without AffixLength the total is 0, and the bar only moves when the download ends.
        totalSize = length == null ? 0 : Long.parseLong(length);
        ((TextView) findViewById(R.id.broadcast_affix_name)).setText(name);
        ((TextView) findViewById(R.id.broadcast_affix_size)).setText(Formatter.formatFileSize(this, totalSize));
        progressBar = (ProgressBar) findViewById(R.id.broadcast_affix_progress);
        stateTV = (TextView) findViewById(R.id.broadcast_affix_state);
        openBtn = findViewById(R.id.broadcast_affix_open);
        openBtn.setOnClickListener(this);
        // getExternalFilesDir returns null when external storage is not available; the app's
        // internal files folder is used then.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Only the last part of the name, so the file stays in the folder.
        file = new File(dir == null ? getFilesDir() : dir, new File(name == null ? fileID : name).getName());
        utility.startThread(this);
    }

    @Override
    public boolean onCommunication(int requestCode) {
        HttpRequest request = new HttpRequest(this, "DownloadFile");
        request.setReadProgressListener(this);
        // FileOutputStream replaces any file of the same name, and the stream is closed when the
        // download ends, whatever the outcome.
        try (OutputStream out = new FileOutputStream(file)) {
            // Shared with onReadProgress, which writes each block through it.
            outputStream = out;
            return request.downLoadFile(Command.downloadFileCommand(fileID)) && !writeFailed;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onReadProgress(byte[] data, int size) {
        try {
            outputStream.write(data, 0, size);
        } catch (IOException e) {
            writeFailed = true;
            return;
        }
        currentSize += size;
        if (totalSize > 0) {
            // Computed in long: 300 KB of 1200 KB gives 25, and the int cast comes only after the
            // division.
            progressBar.setProgress((int) (currentSize * 100 / totalSize));
        }
    }

    @Override
    public void onSucceed(int requestCode) {
        progressBar.setProgress(100);
        stateTV.setText(R.string.broadcast_affix_done);
        openBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailed(int requestCode) {
        // Removes whatever was written, complete or not.
        file.delete();
        stateTV.setText(R.string.download_error);
    }

    @Override
    public void onClick(View v) {
        // The authority must be the one the manifest gives to the FileProvider.
        Uri uri = FileProvider.getUriForFile(this,
                "com.lanmenix.scp50.lanzhouwenlixueyuan.provider", file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this type.
            utility.showToast(getString(R.string.broadcast_affix_no_app));
        }
    }
}
