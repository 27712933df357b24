/*
 * Each constant builds a Runnable that carries out one power action through root shell commands
 * and reports a single success flag to a RebootCommandCallback. Several actions first set a system
 * property and, only if that setprop call succeeds, wait 2.5 seconds before moving on to a reboot
 * tool through reboot(). The reported flag comes from that later step, not from setprop. execute()
 * runs the Runnable on a background thread and throws the flag away, so callers that need the
 * result pass their own callback to getCommand.
 */
package com.jrummyapps.android.roottools.commands;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.util.ThreadUtils;

/**
 * Commands for rebooting the device
 */
public enum RebootCommand {

    /**
     * Shutdown the system
     */
    SHUTDOWN_SYSTEM() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    // A successful setprop gets a pause so the system can act before the reboot
                    // tool runs; an interrupt only shortens the wait, and the reboot call still
                    // follows.
                    if (ShellCommand.setprop("sys.powerctl", "shutdown")) {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    callback.onCommandFinished(reboot("-p"));
                }
            };
        }
    },
    /**
     * Reboot into recovery mode
     */
    REBOOT_RECOVERY() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    if (ShellCommand.setprop("ctl.start", "pre-recovery")) {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    callback.onCommandFinished(reboot("recovery"));
                }
            };
        }
    },
    /**
     * Reboot the system
     */
    REBOOT_SYSTEM() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    if (ShellCommand.setprop("sys.powerctl", "reboot")) {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // A null argument makes reboot() run the bare tool path with nothing appended.
                    callback.onCommandFinished(reboot(null));
                }
            };
        }
    },
    /**
     * Restart the Zygote
     */
    RESTART_ZYGOTE() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    if (ShellCommand.setprop("ctl.restart", "zygote")) {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // The || short-circuits, so zygote is killed only when killing system_server
                    // fails; either kill counts as success.
                    boolean result = ShellCommand.killall("system_server") || ShellCommand.killall("zygote");
                    callback.onCommandFinished(result);
                }
            };
        }
    },
    /**
     * Reboot into the bootloader
     */
    REBOOT_BOOTLOADER() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    callback.onCommandFinished(reboot("bootloader"));
                }
            };
        }
    },
    /**
     * Restart the System UI
     */
    RESTART_SYSTEMUI() {
        @Override
        public Runnable getCommand(@NonNull final RebootCommandCallback callback) {
            return new Runnable() {
                @Override
                public void run() {
                    // Both commands go to one su invocation, and only its overall success is
                    // reported.
                    callback.onCommandFinished(Shell.SU.run("service call activity 42 s16 com.android.systemui", "am startservice -n com.android.systemui/.SystemUIService").isSuccessful());
                }
            };
        }
    };

    static boolean reboot(String arg) {
        // Tries each candidate reboot binary in turn and stops at the first that exits
        // successfully; an empty list returns false. Appending to the loop variable leaves the
        // list untouched, so each candidate gets the argument once: with "recovery", a tool path P
        // becomes "P recovery".
        for (String reboot : RootTools.getTools("reboot")) {
            if (!TextUtils.isEmpty(arg)) {
                reboot += " " + arg;
            }
            if (Shell.SU.run(reboot).isSuccessful()) {
                return true;
            }
        }
        return false;
    }

    public void execute() {
        // This callback ignores the result, so a failure here goes unreported.
        ThreadUtils.runOnBackgroundThread(getCommand(new RebootCommandCallback() {
            @Override
            public void onCommandFinished(boolean successful) {
            }
        }));
    }

    /**
     * The returned Runnable sleeps and waits on shell commands, so run it off the main thread.
     */
    public abstract Runnable getCommand(@NonNull RebootCommandCallback callback);

    public interface RebootCommandCallback {

        void onCommandFinished(boolean successful);
    }
}
