/*
 * Provider that hands back the same non-null object, fixed at creation through of(), from every
 * get() call.
 */
package inject;

import dagger.internal.Preconditions;

public final class InstanceProvider<T> implements Provider<T> {
  private static final InstanceProvider<Object> NULL_INSTANCE = new InstanceProvider<Object>(null);

  private final T instance;

  private InstanceProvider(T instance) {
    this.instance = instance;
  }

  public static <T> Provider<T> of(T instance) {
    // of() rejects null through checkNotNull before the object is stored.
    return new InstanceProvider<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
  }

  /**
   * Provides an instance
   *
   * @return instance of type {@code T}
   */
  @Override
  public T get() {
    return instance;
  }
}
