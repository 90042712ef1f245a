package com.brivofen.android.ottplayer.leanback;

import android.util.Pair;

/**
 * A provider for user readable error messages.
 *
 * @param <T> The type of exception targeted by the provider.
 */
public interface ErrorMessageProvider<T extends Exception> {
  /**
   * Returns a pair consisting of a user readable error code and an explanatory error message
   * corresponding to a given input exception.
   *
   * @param exception The input exception.
   * @return The corresponding message.
   */
  Pair<Integer, String> getErrorMessage(T exception);
}
