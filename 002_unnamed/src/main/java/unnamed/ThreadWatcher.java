package unnamed;

import ftpmid.FtpMid;

/**
 * Waits for the gzip worker, empties its queue and reports its result.
 */
public final class ThreadWatcher implements Runnable {
    public Thread worker;

    public ThreadWatcher(Thread worker) {
        this.worker = worker;
    }

    public void run() {
        // An interrupt is swallowed; the queue is still emptied and the result still shown after
        // it.
        try {
            worker.join();
        } catch (InterruptedException e) {
        }
        GzipForm.pendingFiles.removeAllElements();
        // No error message means success: the alert returns to the refreshed list by itself.
        FtpMid.dsp.setCurrent(new InfoAlert(GzipForm.compressTask.errorMessage));
    }
}
