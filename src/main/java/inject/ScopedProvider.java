/*
 * Wraps a javax.inject provider so that the result of its first get() is computed once and then
 * returned to every later call, using double-checked locking on volatile fields.
 */
package inject;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedProvider<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> provider;
  private volatile Object value = UNINITIALIZED;

  private ScopedProvider(Provider<T> provider) {
    this.provider = provider;
  }

  public static <P extends Provider<T>, T> Provider<T> wrap(P provider) {
    Preconditions.checkNotNull(provider);
    // Wrapping an existing ScopedProvider returns it unchanged, so a provider is never scoped
    // twice.
    if (provider instanceof ScopedProvider) {
      return provider;
    }
    return new ScopedProvider<T>(provider);
  }

  public static Object checkReentrancy(Object oldValue, Object newValue) {
    // If the wrapped provider called back into this get() on the same thread, the inner call has
    // already stored a value, and a different object from the outer call fails here.
    if (oldValue != UNINITIALIZED && oldValue != newValue) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + oldValue
              + " & "
              + newValue
              + ". This is likely due to a circular dependency.");
    }
    return newValue;
  }

  @Override
  public T get() {
    Object current = value;
    if (current == UNINITIALIZED) {
      synchronized (this) {
        current = value;
        if (current == UNINITIALIZED) {
          current = provider.get();
          value = checkReentrancy(value, current);

          // Null out provider to allow it to be garbage collected.
          provider = null;
        }
      }
    }

    @SuppressWarnings("unchecked") // guaranteed safe by locking and UNINITIALIZED check
    T result = (T) current;
    return result;
  }
}
