package com.dortavel.ipcbutlerframe.event.launcher;

/**
 * it is only a launcher description,
 * it is defined a launcher function
 */
public interface IEventLauncher {

    /**
     * launcher function
     */
    void launch();
}
