/*
 * Runs downloads one at a time on a single background thread: enqueue pushes a task onto a shared
 * stack and wakes the worker, which pops tasks and hands each to SyncFiles.Download. The stack's
 * monitor guards pushes and pops and carries the wait/notify signal. Being a stack, the most
 * recently queued pending task is taken first.
 */
package com.norrarix.bike.utils;

import com.norrarix.bike.resources.SyncFiles;

import java.util.Stack;

public class DownloadQueue {
    private PendingQueue pendingQueue = new PendingQueue();
    private Thread workerThread = new Thread(new DownloadWorker());

    public DownloadQueue() {
        // 4 is just below Thread.NORM_PRIORITY (5).
        workerThread.setPriority(4);
    }

    public void enqueue(DownloadTask downloadTask) {
        // Duplicates are matched by url against tasks still pending, so a task already popped can
        // be queued again.
        synchronized (pendingQueue.items) {
            if (pendingQueue.contains(downloadTask)) {
                return;
            }
            pendingQueue.items.push(downloadTask);
            pendingQueue.items.notifyAll();
        }

        // The worker starts on the first enqueue and only once, since start is called only while
        // the thread is NEW.
        if (workerThread.getState() == Thread.State.NEW) {
            workerThread.start();
        }
    }

    private class DownloadWorker implements Runnable {
        @Override
        public void run() {
            try {
                // Ends when the thread is interrupted; any exception escapes the loop and ends the
                // thread.
                do {
                    synchronized (pendingQueue.items) {
                        if (pendingQueue.items.size() == 0) {
                            pendingQueue.items.wait();
                        }
                    }
                    if (pendingQueue.items.size() != 0) {
                        DownloadTask downloadTask;
                        synchronized (pendingQueue.items) {
                            downloadTask = pendingQueue.items.pop();
                        }
                        SyncFiles.Download(downloadTask);
                    }
                } while (!Thread.interrupted());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class DownloadTask {
        public String url;
        public Callback callback;

        public DownloadTask(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        public interface Callback {
            public void onDone();

            public void onFail();

        }
    }

    private class PendingQueue {
        private Stack<DownloadTask> items = new Stack<>();

        public Boolean contains(DownloadQueue.DownloadTask downloadTask) {
            if (items.size() == 0) {
                return false;
            }
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).url.equals(downloadTask.url)) {
                    return true;
                }
            return false;
        }
    }

}
