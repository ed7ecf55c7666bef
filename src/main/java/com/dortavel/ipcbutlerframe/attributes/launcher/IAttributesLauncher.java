/*
 * Declares a single no-argument launch() step with no result.
 */
package com.dortavel.ipcbutlerframe.attributes.launcher;

public interface IAttributesLauncher {

    void launch();
}
