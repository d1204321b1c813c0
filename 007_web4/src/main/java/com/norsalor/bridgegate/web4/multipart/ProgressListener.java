package com.norsalor.bridgegate.web4.multipart;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports the progress of a long job that moves no bytes (a migration) through the same session
 * entry as an upload: the job is counted in steps, and each step's label becomes the status.
 */
public class ProgressListener extends UploadListener
{
    public ProgressListener(HttpServletRequest request, long delay)
    {
        super(request, delay);
    }

    /** The job starts and will take this many steps. */
    public void startNoBytes(int steps)
    {
        // setTotal also clears bytesRead, so a job counts from zero. With 5 steps, after three
        // endStep calls the entry shows bytesRead 3 of totalSize 5.
        setTotal(steps);
        add(0, "start");
    }

    public void startStepNoBytes(String label)
    {
        add(0, label);
    }

    public void endStep(String label)
    {
        // Only here does the count move; startStepNoBytes changes the status label alone.
        add(1, label);
    }

    public void finishNoBytes()
    {
        finish();
    }
}
