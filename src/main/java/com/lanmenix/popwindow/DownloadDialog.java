/*
 * Downloads an update package into the external cache directory while showing progress, then hands
 * the file to the system installer. The file ID and total size are read from stored version info
 * when the dialog is built. show starts a one-shot background task that asks HttpRequest for the
 * file. Each received chunk comes back through onReadProgress, which writes it to disk and
 * publishes the running total. onProgressUpdate turns that total into a percentage and size text,
 * and onPostExecute closes the dialog and then either launches the installer or shows an error
 * toast.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanmenix.interfaces.OnReadProgressListener;
import com.lanmenix.scp50.R;
import com.lanmenix.util.Command;
import com.lanmenix.util.HttpRequest;
import com.lanmenix.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class DownloadDialog extends BaseDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener
{
    private static final String FILE_NAME = "scp50.apk";
    private String fileID;
    private long totalSize;
    private TextView currentSizeTV;
    private ProgressBar progressBar;
    private Context context;
    private Utility utility;
    private DownloadTask task;
    private File apkFile;

    public DownloadDialog(Context context)
    {
        super(context);
        utility = new Utility(context);
        fileID = utility.getBasicField("GetVersionInfo", "FileID");
        // FileSize must parse as a long or this throws; it later divides the progress percentage,
        // so it must also be non-zero.
        totalSize = Long.parseLong(utility.getBasicField("GetVersionInfo",
                "FileSize"));
        this.context = context;
        // One task per dialog, because an AsyncTask can execute only once; calling show a second
        // time on the same dialog throws IllegalStateException.
        this.task = new DownloadTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_dialog);
        // Neither back nor an outside tap closes the dialog, so it stays up until onPostExecute
        // dismisses it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        TextView totalTV = findViewById(R.id.download_dialog_total);
        currentSizeTV = findViewById(R.id.download_dialog_current);
        progressBar = findViewById(R.id.download_dialog_progress);
        totalTV.setText(changeSize(totalSize));
        Window window = getWindow();
        // Without a window only the width change is skipped; the views above are already bound.
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void show()
    {
        super.show();
        // super.show runs onCreate first, so the progress views exist before any progress update
        // arrives.
        task.execute();
    }

    /**
     * Uses K below 1 MB, M below 1 GB and G above, each with two decimals: 512000 gives 500.00 K,
     * 5242880 gives 5.00 M and 1073741824 gives 1.00 G.
     */
    private String changeSize(long size)
    {
        long MB = 1024 * 1024;
        long GB = 1024 * MB;
        DecimalFormat format = new DecimalFormat("0.00");
        if (size / MB == 0)
        {
            double result = size / (double) 1024;
            return format.format(result) + " K";
        } else if (size / GB == 0)
        {
            double result = size / (double) MB;
            return format.format(result) + " M";
        } else
        {
            double result = size / (double) GB;
            return format.format(result) + " G";
        }
    }

    private class DownloadTask extends AsyncTask<Void, Long, Boolean>
            implements OnReadProgressListener
    {
        /**
         * Opened in doInBackground and written from onReadProgress; it stays null if the file
         * cannot be opened.
         */
        private OutputStream outputStream;
        private long currentSize = 0;
        /**
         * Last percentage shown, so the views change at most once per whole percent.
         */
        private int lastProgress = 0;
        /**
         * Set by any failed chunk write; the download goes on, but the task then reports failure.
         */
        private boolean writeFailed = false;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // createFile returns null when no usable cache directory exists, which ends the task
            // with failure.
            apkFile = createFile();
            if (apkFile == null)
                return false;
            try
            {
                // FileOutputStream truncates any scp50.apk left by an earlier download.
                outputStream = new FileOutputStream(apkFile);
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            if (outputStream == null)
                return false;
            String xml = Command.downloadFileCommand(fileID);
            HttpRequest request = new HttpRequest(context, "DownloadFile");
            // Bytes reach the file only through onReadProgress, registered here as the listener.
            request.setReadProgressListener(this);
            boolean result = request.downLoadFile(xml);
            try
            {
                outputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            // Success needs the request to succeed, the stream to close and every chunk write to
            // work.
            return result && !writeFailed;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // The dialog goes away first, so the installer or the error toast is not covered by
            // it.
            dismiss();
            if (aBoolean)
                installApk();
            else
                utility.showToast(Utility.getResString(R.string.download_error));
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            long current = values[0];
            // current is a long, so current*100 cannot overflow for large files; with totalSize
            // 2000000 and current 30000 this gives 3000000/2000000 = 1 percent.
            int temp = (int) (current * 100 / totalSize);
            // only refresh the views when the percentage grows
            if (temp > lastProgress)
            {
                String text = changeSize(current);
                currentSizeTV.setText(text);
                progressBar.setProgress(temp);
                lastProgress = temp;
            }
        }

        @Override
        public void onReadProgress(byte[] data, int size)
        {
            try
            {
                // The total grows before the write, so a failed write still advances the published
                // size.
                currentSize += size;
                // Only the first size bytes of data belong to this chunk.
                outputStream.write(data, 0, size);
                publishProgress(currentSize);
            } catch (Exception e)
            {
                e.printStackTrace();
                writeFailed = true;
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // cancel(true) interrupts a running task; on a task that has finished it has no effect.
        task.cancel(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        task.cancel(true);
    }

    private File createFile()
    {
        // getExternalCacheDir returns null when shared storage is not available.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null)
        {
            utility.showToast(Utility.getResString(R.string.sd_card_read_error));
            return null;
        }
        String dirPath = cacheDir.getPath();
        File dir = new File(dirPath);
        // Goes on if the directory exists or can be made; mkdirs also creates any missing parents.
        if (!(dir.exists() || dir.mkdirs()))
        {
            utility.showToast(Utility.getResString(R.string.download_error));
            return null;
        }
        // The name never changes, so each download replaces the previous package.
        return new File(dirPath + "/" + FILE_NAME);
    }

    private void installApk()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context,
                    "com.lanmenix.scp50.lanzhouwenlixueyuan.provider", apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else
        {
            Uri uri = Uri.fromFile(apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        // addFlags keeps the read-permission flag set above, and NEW_TASK lets a context that is
        // not an activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
