/*
 * Stand-in for libsuperuser's Shell (eu.chainfire:libsuperuser), which no registry here serves.
 * It holds only the members this app calls and runs real shells ("sh", or "su" for the superuser)
 * through ProcessBuilder.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedList;
import java.util.List;

public class Shell {

    /**
     * Runs the command in the shell and returns its standard output as lines, or null when the
     * shell cannot be run.
     */
    static List<String> run(String shell, String command) {
        try {
            Process process = new ProcessBuilder(shell)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            OutputStream stdin = process.getOutputStream();
            stdin.write((command + "\nexit\n").getBytes("UTF-8"));
            stdin.close();
            List<String> lines = new LinkedList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            process.waitFor();
            return lines;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", command);
        }
    }

    public static class SU {
        public static List<String> run(String command) {
            return Shell.run("su", command);
        }
    }

    public static class Builder {
        private String shell = "sh";
        private boolean wantSTDERR = false;
        private final List<String> commands = new LinkedList<>();

        public Builder addCommand(String command) {
            commands.add(command);
            return this;
        }

        public Builder setWantSTDERR(boolean wantSTDERR) {
            this.wantSTDERR = wantSTDERR;
            return this;
        }

        /**
         * The flag is ignored in this stub, whereas libsuperuser uses minimal logging to cut down
         * its own debug output about the shell.
         */
        public Builder setMinimalLogging(boolean minimalLogging) {
            return this;
        }

        public Builder useSH() {
            shell = "sh";
            return this;
        }

        public Builder useSU() {
            shell = "su";
            return this;
        }

        public Interactive open() {
            return new Interactive(shell, commands, wantSTDERR);
        }
    }

    /**
     * A shell that stays open after its commands. Threads waiting on this object are notified once
     * the commands have run or the shell has ended, and again while it stays idle.
     */
    public static class Interactive {
        private static final String DONE = "--commands-done--";
        private final Process process;
        private boolean idle = false;

        Interactive(String shell, List<String> commands, boolean wantSTDERR) {
            ProcessBuilder builder = new ProcessBuilder(shell);
            if (wantSTDERR) {
                builder.redirectErrorStream(true);
            } else {
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            try {
                process = builder.start();
                StringBuilder script = new StringBuilder();
                for (String command : commands) {
                    script.append(command).append('\n');
                }
                script.append("echo ").append(DONE).append('\n');
                process.getOutputStream().write(script.toString().getBytes("UTF-8"));
                process.getOutputStream().flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                        for (String line = out.readLine(); line != null && !line.equals(DONE); line = out.readLine()) {
                            // Output is not kept
                        }
                    } catch (IOException e) {
                        // The shell ended
                    }
                    // Idle from now on: a thread that starts waiting later is notified too.
                    do {
                        synchronized (Interactive.this) {
                            idle = true;
                            Interactive.this.notifyAll();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } while (process.isAlive());
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public boolean isRunning() {
            return process.isAlive();
        }

        public synchronized boolean waitForIdle() {
            try {
                while (!idle) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            return true;
        }

        public void close() {
            try {
                process.getOutputStream().write("exit\n".getBytes("UTF-8"));
                process.getOutputStream().close();
                process.waitFor();
            } catch (IOException e) {
                kill();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void kill() {
            process.destroy();
        }
    }
}
