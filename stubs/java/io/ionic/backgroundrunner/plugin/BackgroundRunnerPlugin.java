// Stand-in for the Capacitor Background Runner plugin (@capacitor/background-runner,
// io.ionic.backgroundrunner.plugin.BackgroundRunnerPlugin): a Capacitor Plugin whose context the
// app's runner code reads; its own plugin methods are not called by the app.
package io.ionic.backgroundrunner.plugin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundRunner")
public class BackgroundRunnerPlugin extends Plugin {}
