package com.dortavel.ipcbutlerframe.serve.launcher;

/**
 * it is only a launcher description,
 * it is defined a launcher function for the serve tasks
 */
public interface IServeLauncher {

    /**
     * launcher function
     */
    void launch();
}
