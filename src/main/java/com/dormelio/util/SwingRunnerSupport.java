package com.dormelio.util;

import javax.swing.SwingUtilities;

/**
 * Helpers for running code on the Swing event thread.
 */

public class SwingRunnerSupport
{
    /**
     * Runs a task later on the Swing event thread.
     *
     * @param r   The task to run.
     */
    public static void invokeLater(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }
}
