/*
 * Callback that the FileWatcher invokes to make a store re-read its file after a change.
 */
package com.torrotra.configuration.file;

@FunctionalInterface
public interface Reloadable {
  void reload();
}
