/*
 * Watches the directory that holds a config file on a background daemon thread, and calls reload
 * on the store for each modify or create event seen there. Java registers watches on directories,
 * so a change to any file in that directory triggers a reload, not just a change to the target
 * file. startFileWatch must run first to create the executor, the service and the key. close
 * cancels the key, closes the service and shuts the executor down, which ends the loop through
 * ClosedWatchServiceException or the interrupt check.
 */
package com.torrotra.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcher.class);

  private final Reloadable store;
  private final File file;

  private ExecutorService executorService;
  private WatchService fileWatchService;
  private WatchKey fileWatchKey;

  public FileWatcher(final Reloadable store, final File file) {
    this.store = store;
    this.file = file;
  }

  /**
   * For a watch service that the caller has registered and closes; only {@link #watchFile()} is
   * used.
   */
  public FileWatcher(final WatchService fileWatchService, final Reloadable store) {
    this.store = store;
    this.file = null;
    this.fileWatchService = fileWatchService;
  }

  public void startFileWatch() {
    executorService =
        Executors.newSingleThreadExecutor(
            (r) -> {
              Thread t = new Thread(r, "FileConfigurationStore-Watcher");
              // A daemon thread never keeps the JVM alive at exit.
              t.setDaemon(true);
              return t;
            });

    try {
      // The parent directory is registered because a WatchService watches directories, not single
      // files; toAbsolutePath makes a bare relative name have a parent.
      final Path parentPath = file.toPath().toAbsolutePath().getParent();
      fileWatchService = parentPath.getFileSystem().newWatchService();
      fileWatchKey =
          parentPath.register(
              fileWatchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
      LOGGER.info("Registered file watch at path {}", parentPath);
      executorService.submit(this::watchFile);
    } catch (IOException e) {
      LOGGER.error("Could not create watch service for config file", e);
      // Both stores call this from their constructors, so a failure here aborts store
      // construction.
      throw new RuntimeException(e);
    }
  }

  public void watchFile() {
    while (true) {
      if (Thread.currentThread().isInterrupted()) {
        // Used to detect cancellation. If we leave this loop,
        // there is no live Future thread
        break;
      }
      try {
        // take blocks until a key is signalled; each event in the batch triggers its own reload,
        // so a burst of writes can reload several times.
        final WatchKey watchKey = fileWatchService.take();
        for (WatchEvent<?> watchEvent : watchKey.pollEvents()) {
          LOGGER.info(
              "Got file watch event {}, reloading file config store", watchEvent.kind().name());
          this.store.reload();
        }
        // Without reset the key is never re-queued, and no further events for the directory would
        // arrive.
        watchKey.reset();
      } catch (InterruptedException e) {
        LOGGER.error("Issue on event wait", e);
        // Restoring the flag makes the check at the top of the loop exit on the next pass.
        Thread.currentThread().interrupt();
      } catch (ClosedWatchServiceException e) {
        LOGGER.debug("File watch service has been terminated");
        break;
      }
    }
  }

  public void close() throws IOException {
    if (fileWatchKey != null && fileWatchKey.isValid()) {
      LOGGER.info("Cancelling watch key {}", fileWatchKey.toString());
      fileWatchKey.cancel();
    }
    if (fileWatchService != null) {
      LOGGER.info("Closing file watch service");
      fileWatchService.close();
    }
    // shutdownNow interrupts the watch thread in case it is not blocked in take.
    executorService.shutdownNow();
  }
}
